/*
 * Starts the headset service, builds a screen of eleven gauges, a five-bar signal indicator in the
 * toolbar and an eight-axis radar chart, then updates them from local broadcasts. onCreate finds
 * every view and creates the receiver but does not register it. onResume registers it for the
 * listed actions and onPause unregisters it, with the registered flag keeping the two calls
 * paired. The receiver's onReceive dispatches on the action string: most actions move one gauge,
 * the signal action recolours the bars, and the raw-data action rescales eight band powers and
 * writes them onto the radar axes. Views are looked up once in onCreate and reused by every later
 * broadcast.
 */
package com.oblabex.affectlab.Activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dzaitsev.android.widget.RadarChartView;
import com.oblabex.affectlab.R;
import com.oblabex.affectlab.Services.MindWaveService;
import com.oblabex.affectlab.Views.CustomTextView;
import com.github.anastr.speedviewlib.PointerSpeedometer;
import com.github.mikephil.charting.data.RadarDataSet;
import com.github.mikephil.charting.data.RadarEntry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Shows live scores on gauges, signal strength on five toolbar bars and band powers on a radar
 * chart. All values arrive as broadcasts through LocalBroadcastManager, and only while the activity is
 * between onResume and onPause.
 */
public class RealTimeScoresActivity extends AppCompatActivity {
    /**
     * Created once in onCreate and reused for every register and unregister pair in onResume and
     * onPause, so the same instance is attached and detached each time.
     */
    private MindWaveReceiver receiver = null;
    /**
     * True only between the registration in onResume and the matching unregister in onPause. It
     * guards both calls, so a repeated onResume does not register twice and an onPause without a
     * prior registration does not unregister.
     */
    boolean registered = false;

    /**
     * Each gauge is moved only by its own action in MindWaveReceiver. Some read an int from the
     * "value" extra; others read a float from an extra named like the action's suffix.
     */
    PointerSpeedometer etSpeedometer;
    PointerSpeedometer yySpeedometer;
    PointerSpeedometer apSpeedometer;
    PointerSpeedometer meSpeedometer;
    PointerSpeedometer fSpeedometer;
    PointerSpeedometer attentionSpeedometer;
    PointerSpeedometer meditationSpeedometer;
    PointerSpeedometer blinkSpeedometer;
    PointerSpeedometer crSpeedometer;
    PointerSpeedometer alSpeedometer;
    PointerSpeedometer cpSpeedometer;

    Toolbar toolbar;
    CustomTextView backButton;
    CustomTextView activityNameText;
    CustomTextView seeMoreButton;

    /**
     * The five bars and their container sit inside the toolbar layout, so onCreate finds them
     * through toolbar.findViewById rather than on the whole activity layout.
     */
    LinearLayout signalLayout;
    View signalBar1;
    View signalBar2;
    View signalBar3;
    View signalBar4;
    View signalBar5;

    RadarChartView radarChart;
    /**
     * Latest scaled band powers. Each raw-data broadcast overwrites all eight before any is pushed
     * to the chart, so they only ever hold the most recent sample.
     */
    float alphaLow = 0, alphaHigh = 0, betaLow = 0,
            betaHigh = 0, gammaLow = 0, gammaHigh = 0,
            delta = 0, theta = 0;
    ArrayList<RadarEntry> entries = new ArrayList<>();
    RadarDataSet dataSet = new RadarDataSet(entries, "Raw Data");
    ArrayList<String> labels = new ArrayList<>();

    // Lower values mean a better signal, so more bars are lit
    private void setSignalQuality(int signalQuality) {
        // For 0 to 3 the number of dark bars is five minus the value: 0 gives five, 1 gives four,
        // 2 gives three, 3 gives two. For example, quality 2 darkens bars 1 to 3 and greys bars 4
        // and 5. Every case sets all five bars, so no colour from an earlier reading is left
        // behind.
        switch (signalQuality) {
            case 0:
                signalBar1.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                signalBar2.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                signalBar3.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                signalBar4.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                signalBar5.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                break;
            case 1:
                signalBar1.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                signalBar2.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                signalBar3.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                signalBar4.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                signalBar5.setBackgroundColor(getResources().getColor(R.color.colorGrey));
                break;
            case 2:
                signalBar1.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                signalBar2.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                signalBar3.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                signalBar4.setBackgroundColor(getResources().getColor(R.color.colorGrey));
                signalBar5.setBackgroundColor(getResources().getColor(R.color.colorGrey));
                break;
            case 3:
                signalBar1.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                signalBar2.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                signalBar3.setBackgroundColor(getResources().getColor(R.color.colorGrey));
                signalBar4.setBackgroundColor(getResources().getColor(R.color.colorGrey));
                signalBar5.setBackgroundColor(getResources().getColor(R.color.colorGrey));
                break;
            // Any value outside 0 to 3, including 4, larger numbers or negatives, greys all five
            // bars, so no bar is lit.
            default:
                signalBar1.setBackgroundColor(getResources().getColor(R.color.colorGrey));
                signalBar2.setBackgroundColor(getResources().getColor(R.color.colorGrey));
                signalBar3.setBackgroundColor(getResources().getColor(R.color.colorGrey));
                signalBar4.setBackgroundColor(getResources().getColor(R.color.colorGrey));
                signalBar5.setBackgroundColor(getResources().getColor(R.color.colorGrey));
                break;
        }
    }

    /**
     * Shows a modal message whose only labelled button has an empty handler. A button click
     * dismisses an AlertDialog by default, so pressing OK just closes it and the screen stays as
     * it was.
     */
    private void showContactDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage("Please reach out to Example Co (info@company.example) for more details").setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).setNegativeButton("", null);

        //Creating dialog box
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_real_time_scores);

        // Started before any view is set up. Calling startService on a service that is already
        // running does not create a second instance; it only delivers another start command.
        Intent intent = new Intent(this, MindWaveService.class);
        startService(intent);

        // The toolbar becomes the support action bar, and the back button, title and signal views
        // below are looked up inside it.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        backButton = (CustomTextView) toolbar.findViewById(R.id.ic_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back only finishes this activity; the lifecycle then calls onPause, which
                // unregisters the receiver.
                finish();
            }
        });

        activityNameText = (CustomTextView) toolbar.findViewById(R.id.activity_name_tv);
        activityNameText.setText("Real-time Scores");

        signalLayout = (LinearLayout) toolbar.findViewById(R.id.signal_layout);
        signalLayout.setVisibility(View.VISIBLE);

        signalBar1 = toolbar.findViewById(R.id.view1);
        signalBar2 = toolbar.findViewById(R.id.view2);
        signalBar3 = toolbar.findViewById(R.id.view3);
        signalBar4 = toolbar.findViewById(R.id.view4);
        signalBar5 = toolbar.findViewById(R.id.view5);

        seeMoreButton = findViewById(R.id.see_more_btn);
        seeMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showContactDialog();
            }
        });

        // Created here but registered only in onResume, which the lifecycle runs after onCreate
        // returns, so no broadcast can reach a receiver whose gauges and chart are not yet found.
        receiver = new MindWaveReceiver();

        etSpeedometer = findViewById(R.id.pointerSpeedometerEt);

        yySpeedometer = findViewById(R.id.pointerSpeedometerYy);

        apSpeedometer = findViewById(R.id.pointerSpeedometerAp);

        meSpeedometer = findViewById(R.id.pointerSpeedometerMe);

        fSpeedometer = findViewById(R.id.pointerSpeedometerF);

        attentionSpeedometer = findViewById(R.id.pointerSpeedometerAtt);

        meditationSpeedometer = findViewById(R.id.pointerSpeedometerMed);

        blinkSpeedometer = findViewById(R.id.pointerSpeedometerBlink);

        crSpeedometer = findViewById(R.id.pointerSpeedometerCr);

        alSpeedometer = findViewById(R.id.pointerSpeedometerAl);

        cpSpeedometer = findViewById(R.id.pointerSpeedometerCp);

        // LinkedHashMap keeps the eight keys in the order they are put, each starting at 0 so the
        // chart has axes before any raw data arrives. These same label strings are the ones passed
        // to addOrReplace in onReceive, so renaming one here means renaming it there too.
        Map<String, Float> data = new LinkedHashMap<>(8);

        data.put("High alpha", 0f);
        data.put("Low alpha", 0f);
        data.put("High beta", 0f);
        data.put("Low beta", 0f);
        data.put("High gamma", 0f);
        data.put("Low gamma", 0f);
        data.put("Delta", 0f);
        data.put("Theta", 0f);

        radarChart = findViewById(R.id.radar_chart);
        radarChart.setAxis(data);

        radarChart.setSmoothGradient(true);
        radarChart.setAutoSize(true);

        // View.post runs this on the UI thread after the chart is attached, when the window
        // manager can supply the display. The chart's minimum height becomes the display width;
        // any exception is printed and the chart keeps its layout height.
        radarChart.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Display display = getWindowManager().getDefaultDisplay();
                    radarChart.setMinimumHeight(display.getWidth());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // While paused, gauges stop updating. LocalBroadcastManager does not queue broadcasts for
        // an unregistered receiver, so values sent meanwhile are lost, and the screen shows the
        // last ones received until new ones arrive after onResume.
        if (registered) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
            registered = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each action here needs a matching branch in MindWaveReceiver to change the screen; an
        // action that is registered but not matched there is received and ignored.
        if (!registered) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("space.entropika.mindwavelive.et");
            intentFilter.addAction("space.entropika.mindwavelive.yy");
            intentFilter.addAction("space.entropika.mindwavelive.ap");
            intentFilter.addAction("space.entropika.mindwavelive.me");
            intentFilter.addAction("space.entropika.mindwavelive.f");
            intentFilter.addAction("space.entropika.mindwavelive.att");
            intentFilter.addAction("space.entropika.mindwavelive.med");
            intentFilter.addAction("space.entropika.mindwavelive.blink");
            intentFilter.addAction("space.entropika.mindwavelive.cr");
            intentFilter.addAction("space.entropika.mindwavelive.al");
            intentFilter.addAction("space.entropika.mindwavelive.cp");
            intentFilter.addAction("space.entropika.mindwavelive.bp");
            intentFilter.addAction("space.entropika.mindwavelive.sq");
            intentFilter.addAction("space.entropika.mindwavelive.rawdata.abgdt");

            LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);
            registered = true;
        }
    }

    /**
     * Broadcasts sent with LocalBroadcastManager's asynchronous sendBroadcast are delivered on the
     * main thread, which lets onReceive update views directly.
     */
    private class MindWaveReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // If the intent has no extras, getExtras returns null and the call on it throws. The
            // catch prints the trace instead of crashing the activity. A bundle missing the named
            // key yields 0 from getInt or getFloat, so that gauge moves to 0.
            try {
                // Actions are tested in a fixed chain; the first match wins, and an action that
                // matches no branch does nothing.
                if (intent.getAction().equals("space.entropika.mindwavelive.et")) {
                    etSpeedometer.speedTo(intent.getExtras().getInt("value"));
                } else if (intent.getAction().equals("space.entropika.mindwavelive.yy")) {
                    yySpeedometer.speedTo(intent.getExtras().getInt("value"));
                } else if (intent.getAction().equals("space.entropika.mindwavelive.ap")) {
                    apSpeedometer.speedTo(intent.getExtras().getInt("value"));
                } else if (intent.getAction().equals("space.entropika.mindwavelive.me")) {
                    meSpeedometer.speedTo(intent.getExtras().getFloat("me"));
                } else if (intent.getAction().equals("space.entropika.mindwavelive.f")) {
                    fSpeedometer.speedTo(intent.getExtras().getFloat("f"));
                } else if (intent.getAction().equals("space.entropika.mindwavelive.att")) {
                    attentionSpeedometer.speedTo(intent.getExtras().getInt("value"));
                } else if (intent.getAction().equals("space.entropika.mindwavelive.med")) {
                    meditationSpeedometer.speedTo(intent.getExtras().getInt("value"));
                } else if (intent.getAction().equals("space.entropika.mindwavelive.blink")) {
                    blinkSpeedometer.speedTo(intent.getExtras().getInt("value"));
                } else if (intent.getAction().equals("space.entropika.mindwavelive.cr")) {
                    crSpeedometer.speedTo(intent.getExtras().getFloat("cr"));
                } else if (intent.getAction().equals("space.entropika.mindwavelive.al")) {
                    alSpeedometer.speedTo(intent.getExtras().getFloat("al"));
                } else if (intent.getAction().equals("space.entropika.mindwavelive.cp")) {
                    cpSpeedometer.speedTo(intent.getExtras().getFloat("cp"));
                } else if (intent.getAction().equals("space.entropika.mindwavelive.sq")) {
                    setSignalQuality(intent.getExtras().getInt("sq"));
                } else if (intent.getAction().equals("space.entropika.mindwavelive.rawdata.abgdt")) {
                    // All eight bands are read and scaled into the fields before the chart is
                    // touched, so an exception while reading leaves the chart unchanged for this
                    // broadcast.
                    Bundle bundle = intent.getExtras();
                    // Divided as floats, so fractions are kept. For example, 250000 / 100000 gives
                    // 2.5 and 50000 gives 0.5.
                    alphaLow = bundle.getInt("tg_alpha_low") / 100000f;
                    alphaHigh = bundle.getInt("tg_alpha_high") / 100000f;
                    betaLow = bundle.getInt("tg_beta_low") / 100000f;
                    betaHigh = bundle.getInt("tg_beta_high") / 100000f;
                    gammaLow = bundle.getInt("tg_gamma_low") / 100000f;
                    gammaHigh = bundle.getInt("tg_gamma_high") / 100000f;
                    // Delta and theta use a divisor ten times larger. For example, 2500000 /
                    // 1000000 gives 2.5.
                    delta = bundle.getInt("tg_delta") / 1000000f;
                    theta = bundle.getInt("tg_theta") / 1000000f;

                    // Each value goes under the same label that onCreate passed to setAxis, so the
                    // chart keeps the same eight axes rather than gaining new ones.
                    radarChart.addOrReplace("High alpha", alphaHigh);
                    radarChart.addOrReplace("Low alpha", alphaLow);
                    radarChart.addOrReplace("High beta", betaHigh);
                    radarChart.addOrReplace("Low beta", betaLow);
                    radarChart.addOrReplace("High gamma", gammaHigh);
                    radarChart.addOrReplace("Low gamma", gammaLow);
                    radarChart.addOrReplace("Delta", delta);
                    radarChart.addOrReplace("Theta", theta);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
