/*
 * Runs a live headset recording session: it starts MindWaveService, listens for its local
 * broadcasts, keeps the latest value of each metric in fields, and drives four speedometer gauges,
 * a five-bar signal meter and a header connection status. The user starts and stops recording by
 * tapping the status icon. While recording, and while the stored state is "Running", each "et"
 * broadcast snapshots all cached fields into one sample, so that broadcast sets the sampling rate.
 * Stopping wraps the samples into an entry in contentAnalysis; Retake clears everything, and View
 * Results hands the serialized entries to ResultsActivity through preferences. The receiver is
 * registered in onResume and unregistered in onDestroy, with receiverRegistered keeping
 * registration to one per instance.
 */
package com.oblabex.affectlab.Activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.oblabex.affectlab.R;
import com.oblabex.affectlab.Services.MindWaveService;
import com.oblabex.affectlab.Views.CustomTextView;
import com.github.anastr.speedviewlib.PointerSpeedometer;


import org.json.JSONArray;
import org.json.JSONObject;

import utils.PrefsHelper;
import utils.TimeStamps;

/**
 * Metric fields are overwritten by each matching broadcast, never accumulated, so a sample holds
 * whatever arrived last for every metric, and 0 for metrics not yet received.
 */
public class NaturalActivity extends AppCompatActivity {
    RelativeLayout statusLayout;
    RelativeLayout iconLayout;
    ImageView statusIcon;
    CustomTextView statusText;
    CustomTextView timerText;
    RelativeLayout headsetStatusLayout;
    RelativeLayout headsetLayout;
    ImageView headsetIcon;
    CustomTextView headsetStatusText;
    LinearLayout buttonsLayout;
    CustomTextView retakeButton;
    CustomTextView viewResultsButton;
    Toolbar toolbar;
    LinearLayout signalLayout;
    View signalView1;
    View signalView2;
    View signalView3;
    View signalView4;
    View signalView5;

    PointerSpeedometer attentionSpeedometer;
    PointerSpeedometer activationSpeedometer;
    PointerSpeedometer engagementSpeedometer;
    PointerSpeedometer enjoyabilitySpeedometer;

    CustomTextView activityNameText;
    CustomTextView backButton;
    /**
     * Created in onCreate but registered only in onResume, so no broadcasts are handled before the
     * first resume.
     */
    MindWaveReceiver receiver = null;
    /**
     * Guards against registering the same receiver twice across repeated onResume calls and
     * against unregistering one that was never registered.
     */
    boolean receiverRegistered = false;

    //Variables
    int testId = 0;
    /**
     * Besides being sampled, this value drives the activation gauge, and its broadcast is what
     * triggers sampling.
     */
    int eyeTracking = 0;
    int yyLevel = 0;
    int apLevel = 0;
    float mentalEffort = 0.0f;
    float mentalEffortDiff = 0.0f;
    float mentalEffortMax = 0.0f;
    float mentalEffortMin = 0.0f;

    float mentalEffortTotal = 0.0f;
    float mentalEffortRate = 0.0f;
    float mentalEffortChangingRate = 0.0f;

    float fLevel = 0.0f;
    float fDiff = 0.0f;
    float fMax = 0.0f;
    float fMin = 0.0f;

    int f2ProgressLevel = 0;
    float f2Degree = 0.0f;

    int attention;
    int meditation;
    int blink;

    float creativity;
    int creativityType;
    boolean creativityValid;

    float cognitiveLevel;
    int cognitiveType;
    boolean cognitiveValid;

    float alLevel;
    boolean alBcqValid;
    int alType;

    float bandPower;
    float alphaPower;
    float betaPower;
    float gammaPower;
    float thetaPower;

    /**
     * Counts samples rather than wall-clock time: it starts at 1 and goes up by one after each
     * sample. It is stored as "second", shown in the timer, and reset to 1 by showStartButton.
     */
    int elapsedSeconds = 1;

    /**
     * Replaced with a new array on each raw-data broadcast rather than modified, so each sample
     * holds the array that was current when it was taken.
     */
    JSONArray rawData = new JSONArray();

    int tgAlphaLow = 0;
    int tgAlphaHigh = 0;
    int tgBetaLow = 0;
    int tgBetaHigh = 0;
    int tgGammaLow = 0;
    int tgGammaHigh = 0;

    int deltaWave = 0;
    int thetaWave = 0;

    /**
     * Toggled by the status icon. It gates sampling in the receiver and blocks back navigation
     * while true.
     */
    boolean testRunning = false;
    boolean statusReceived;
    /**
     * Set once when the instance is created. resetTest does not refresh it, so every recording on
     * this screen reports the same start time in content_upload and in the results intent.
     */
    String startTime = currentTimestamp();
    String stateText = "";
    /**
     * Defaults to true and is replaced by the "is_demo" extra in onCreate. When true, recording
     * stops itself after durationSeconds samples.
     */
    boolean isDemo = true;

    /**
     * Samples of the recording in progress. queueUpload moves them into contentAnalysis and starts
     * a new empty array.
     */
    JSONArray samples = new JSONArray();
    /**
     * Demo cap on samples. Because elapsedSeconds starts at 1, samples for seconds 1 to 60 are
     * kept, and the 61st qualifying "et" broadcast stops the test.
     */
    int durationSeconds = 60;
    /**
     * Makes the first "Running" headset report reveal the Start button once. Later reports leave
     * the status area alone, and resetTest shows the button itself.
     */
    boolean recordingStarted = false;

    /**
     * One entry per stopped recording, each holding its samples plus upload metadata. It is
     * serialized as a whole by openResults and cleared by resetTest.
     */
    JSONArray contentAnalysis = new JSONArray();

    /**
     * Snapshots every cached field into one JSON object and appends it to samples. Most values are
     * rescaled onto the gauges' 0..100 range. ET, AP: (v-1)*100/3, so 1 becomes 0 and 4 becomes
     * 100. YY, AL, CR, CP: (1+v)*50, mapping -1..1. YF, ME and their min, max and diff: (v+100)/2,
     * mapping -100..100.
     */
    private void addSampleRecord(){
        try {
            JSONObject sampleRecord = new JSONObject();
            sampleRecord.put("attention", attention);
            sampleRecord.put("meditation", meditation);
            sampleRecord.put("media_id", testId);
            sampleRecord.put("BP", bandPower);
            sampleRecord.put("ET", (-1 + eyeTracking) * (100f / 3));
            sampleRecord.put("YF", (fLevel + 100f) / 2);
            sampleRecord.put("Blink", blink);
            sampleRecord.put("YY", (1 + yyLevel) * (100f / 2));
            sampleRecord.put("AL", (1 + alLevel) * (100f / 2));
            sampleRecord.put("AP", (-1 + apLevel) * (100f / 3));
            sampleRecord.put("ME", (mentalEffort + 100f) / 2);
            sampleRecord.put("CR", (1 + creativity) * (100f / 2));
            sampleRecord.put("CP", (1 + cognitiveLevel) * (100f / 2));
            sampleRecord.put("second", elapsedSeconds);
            sampleRecord.put("al_type", alType);
            sampleRecord.put("al_bcq_valid", alBcqValid ? 1.0 : 0.0);
            sampleRecord.put("f2_degree", (f2Degree + 100f) / 2);
            // Scaled by 20, so a progress level of 5 becomes 100.
            sampleRecord.put("f2_progress_level", f2ProgressLevel * (100f / 5));
            sampleRecord.put("cr_type", creativityType);
            sampleRecord.put("cr_bcq_valid", creativityValid ? 1.0 : 0.0);
            sampleRecord.put("cp_type", cognitiveType);
            sampleRecord.put("cp_bcq_valid", cognitiveValid ? 1.0 : 0.0);
            sampleRecord.put("bp_theta_power", thetaPower);
            sampleRecord.put("bp_alpha_power", alphaPower);
            sampleRecord.put("bp_beta_power", betaPower);
            sampleRecord.put("bp_gamma_power", gammaPower);
            sampleRecord.put("yf_min", (fMin + 100f) / 2);
            sampleRecord.put("yf_max", (fMax + 100f) / 2);
            sampleRecord.put("yf_diff", (fDiff + 100f) / 2);
            sampleRecord.put("me_min", (mentalEffortMin + 100f) / 2);
            sampleRecord.put("me_max", (mentalEffortMax + 100f) / 2);
            sampleRecord.put("me_diff", (mentalEffortDiff + 100f) / 2);
            sampleRecord.put("me2_rate", (mentalEffortRate + 100f) / 2);
            // Divided by 14400 (60*60*4) rather than 2; for example, a total of 14300 gives 1.0.
            sampleRecord.put("me2_total", (mentalEffortTotal + 100f) / (60 * 60 * 4));
            // Divided by 4, so a rate of 100 becomes 50.
            sampleRecord.put("me2_changing_rate", (mentalEffortChangingRate + 100f) / 4);
            sampleRecord.put("timestamp", TimeStamps.now());
            // Stores the current rawData array. A later raw-data broadcast swaps the field to a
            // new array, so this sample keeps its own.
            sampleRecord.put("raw_data", rawData);
            sampleRecord.put("tg_alpha_low", tgAlphaLow);
            sampleRecord.put("tg_alpha_high", tgAlphaHigh);
            sampleRecord.put("tg_beta_low", tgBetaLow);
            sampleRecord.put("tg_beta_high", tgBetaHigh);
            sampleRecord.put("tg_gamma_low", tgGammaLow);
            sampleRecord.put("tg_gamma_high", tgGammaHigh);
            sampleRecord.put("tg_delta", deltaWave);
            sampleRecord.put("tg_theta", thetaWave);
            // Appended last, so if any put throws, for example on a NaN float, the whole sample is
            // dropped rather than half-built.
            samples.put(sampleRecord);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Bundles the pending samples with upload metadata and the stored user_id into one entry of
     * contentAnalysis. Nothing is sent from here; entries build up until openResults or resetTest.
     */
    private void queueUpload(){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("content_analysis", samples);

            JSONObject contentUpload = new JSONObject();
            contentUpload.put("file_name", "androidtest");
            // upload_date and endtime are both taken at stop time, so they differ by at most a few
            // milliseconds.
            contentUpload.put("upload_date", currentTimestamp());
            contentUpload.put("starttime", startTime);
            contentUpload.put("endtime", currentTimestamp());

            jsonObject.put("content_upload", contentUpload);
            jsonObject.put("user_id", PrefsHelper.getInt(this, "user_id"));

            contentAnalysis.put(jsonObject);
            // Reached only if every put succeeded. After an exception the old samples stay pending
            // and will be included in the next stop.
            samples = new JSONArray();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Static so the startTime field initializer can call it before the instance is fully built.
     */
    public static String currentTimestamp(){
        return TimeStamps.now();
    }

    /**
     * Prepares the status area for a new recording: shows it, clears the timer, resets the sample
     * counter to 1 and sets the Start look. testRunning is left for the icon's click handler to
     * change.
     */
    private void showStartButton(){
        statusLayout.setVisibility(View.VISIBLE);
        timerText.setText("");
        elapsedSeconds = 1;
        timerText.setVisibility(View.VISIBLE);
        statusIcon.setImageResource(R.drawable.start);
        statusText.setText("Start");
        iconLayout.setBackgroundResource(R.drawable.headset_connected_bg);
    }

    /**
     * Changes only the icon, label and background; callers set testRunning themselves.
     */
    private void showStopButton(){
        statusIcon.setImageResource(R.drawable.stop);
        statusText.setText("Stop");
        iconLayout.setBackgroundResource(R.drawable.headset_disconnected_bg);
    }

    /**
     * Queues the samples before switching the UI to the Retake and View Results buttons. Both
     * callers clear testRunning right after this returns.
     */
    private void stopTest(){
        queueUpload();
        statusLayout.setVisibility(View.GONE);
        timerText.setVisibility(View.GONE);
        headsetStatusLayout.setVisibility(View.GONE);
        buttonsLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Shows stateText, which the receiver has just set from the stored "state" preference.
     */
    private void updateHeadsetConnected(){
        headsetIcon.setImageResource(R.drawable.connected_headset);
        headsetLayout.setBackgroundResource(R.drawable.headset_connected_bg);
        headsetStatusText.setText(stateText);

        // Reveals the Start button only on the first "Running" report, so later broadcasts do not
        // reset the timer of a recording in progress.
        if(PrefsHelper.getString(this.getApplicationContext(), "state").contentEquals("Running") && !recordingStarted) {
            recordingStarted = true;
            showStartButton();
        }
    }

    private void updateHeadsetDisconnected(){
        headsetIcon.setImageResource(R.drawable.disconnected_headset);
        headsetLayout.setBackgroundResource(R.drawable.headset_disconnected_bg);
        // Reads the stored state directly instead of stateText.
        headsetStatusText.setText(PrefsHelper.getString(this.getApplicationContext(), "state"));
    }

    /**
     * Restores the recording UI and discards both pending samples and queued entries, so results
     * after a retake contain only new recordings. showStartButton also resets elapsedSeconds to 1.
     */
    private void resetTest(){
        statusLayout.setVisibility(View.VISIBLE);
        timerText.setVisibility(View.VISIBLE);
        headsetStatusLayout.setVisibility(View.VISIBLE);
        buttonsLayout.setVisibility(View.GONE);

        showStartButton();

        samples = new JSONArray();
        contentAnalysis = new JSONArray();
    }

    /**
     * Passes the queued entries through the "content_analysis_data" preference rather than as an
     * intent extra, along with the demo flag, start time and test id. It then finishes this
     * screen.
     */
    private void openResults(){
        PrefsHelper.putString(this, "content_analysis_data", contentAnalysis.toString());
        Intent intent = new Intent(this, ResultsActivity.class);
        intent.putExtra("is_demo", isDemo);
        intent.putExtra("starttime", startTime);
        intent.putExtra("testid", testId);
        startActivity(intent);
        finish();
    }

    /**
     * 0 is the best reading and colours all five bars dark; each step up greys one more bar from
     * the right, so 3 leaves two dark. 4, 5 or any other value greys all five; the receiver uses
     * these for connecting, disconnected, stopped and failed. No value leaves exactly one bar
     * dark.
     */
    private void updateSignalBars(int strength) {
        switch (strength){
            case 0:{
                signalView1.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                signalView2.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                signalView3.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                signalView4.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                signalView5.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                break;
            }
            case 1: {
                signalView1.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                signalView2.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                signalView3.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                signalView4.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                signalView5.setBackgroundColor(getResources().getColor(R.color.colorGrey));
                break;
            }
            case 2: {
                signalView1.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                signalView2.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                signalView3.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                signalView4.setBackgroundColor(getResources().getColor(R.color.colorGrey));
                signalView5.setBackgroundColor(getResources().getColor(R.color.colorGrey));
                break;
            }
            case 3: {
                signalView1.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                signalView2.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                signalView3.setBackgroundColor(getResources().getColor(R.color.colorGrey));
                signalView4.setBackgroundColor(getResources().getColor(R.color.colorGrey));
                signalView5.setBackgroundColor(getResources().getColor(R.color.colorGrey));
                break;
            }
            default: {
                signalView1.setBackgroundColor(getResources().getColor(R.color.colorGrey));
                signalView2.setBackgroundColor(getResources().getColor(R.color.colorGrey));
                signalView3.setBackgroundColor(getResources().getColor(R.color.colorGrey));
                signalView4.setBackgroundColor(getResources().getColor(R.color.colorGrey));
                signalView5.setBackgroundColor(getResources().getColor(R.color.colorGrey));
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back is refused while recording, so the sampling state cannot be abandoned halfway.
        if(testRunning) {
            AlertDialog.Builder dlgAlert;
            dlgAlert = new AlertDialog.Builder(this);
            dlgAlert.setTitle("Alert");
            dlgAlert.setMessage("You cant navigate back while test is running.");
            dlgAlert.setPositiveButton("OK", null);
            dlgAlert.show();
        }else if(viewResultsButton.isShown()){
            AlertDialog.Builder dlgAlert;
            dlgAlert  = new AlertDialog.Builder(this);
            dlgAlert.setTitle("Alert");
            dlgAlert.setMessage("Are you sure you want to exit with out uploading the data");
            dlgAlert.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
            dlgAlert.setNegativeButton("NO", null);
            dlgAlert.show();
        }else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_natural);

        // Toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Same three-way rule as onBackPressed, applied to the toolbar's back control.
        backButton = (CustomTextView) toolbar.findViewById(R.id.ic_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(testRunning) {
                    AlertDialog.Builder dlgAlert;
                    dlgAlert  = new AlertDialog.Builder(NaturalActivity.this);
                    dlgAlert.setTitle("Alert");
                    dlgAlert.setMessage("You cant navigate back while test is running.");
                    dlgAlert.setPositiveButton("OK", null);
                    dlgAlert.show();
                }else if(viewResultsButton.isShown()){
                    AlertDialog.Builder dlgAlert;
                    dlgAlert  = new AlertDialog.Builder(NaturalActivity.this);
                    dlgAlert.setTitle("Alert");
                    dlgAlert.setMessage("Are you sure you want to exit with out uploading the data");
                    dlgAlert.setPositiveButton("YES",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });
                    dlgAlert.setNegativeButton("NO", null);
                    dlgAlert.show();
                }else {
                    finish();
                }
            }
        });

        activityNameText = (CustomTextView) toolbar.findViewById(R.id.activity_name_tv);
        activityNameText.setText("Natural Environment");

        signalLayout = (LinearLayout) toolbar.findViewById(R.id.signal_layout);
        // The signal meter is hidden by default in the toolbar layout and is turned on for this
        // screen.
        signalLayout.setVisibility(View.VISIBLE);

        signalView1 = toolbar.findViewById(R.id.view1);
        signalView2 = toolbar.findViewById(R.id.view2);
        signalView3 = toolbar.findViewById(R.id.view3);
        signalView4 = toolbar.findViewById(R.id.view4);
        signalView5 = toolbar.findViewById(R.id.view5);

        attentionSpeedometer = (PointerSpeedometer) findViewById(R.id.pointerSpeedometerAtt);
        activationSpeedometer = (PointerSpeedometer) findViewById(R.id.pointerSpeedometerAct);
        engagementSpeedometer = (PointerSpeedometer) findViewById(R.id.pointerSpeedometerEng);
        enjoyabilitySpeedometer = (PointerSpeedometer) findViewById(R.id.pointerSpeedometerEnj);

        // Not registered here; onResume registers it, so broadcasts reach it only from the first
        // resume on.
        receiver = new MindWaveReceiver();

        startService(new Intent(this, MindWaveService.class));

        statusLayout = (RelativeLayout) findViewById(R.id.natural_activity_status_layout);
        iconLayout = (RelativeLayout) findViewById(R.id.icon_layout);
        // First tap starts sampling and shows Stop; the next tap queues the collected samples,
        // shows the result buttons and clears testRunning.
        iconLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(testRunning) {
                    stopTest();
                    testRunning = false;
                }else{
                    // Starting only flips the flag. Samples begin with the next "et" broadcast
                    // that arrives while the stored state is "Running".
                    testRunning = true;
                    showStopButton();
                }
            }
        });

        statusIcon = (ImageView) findViewById(R.id.ic_status);

        statusText = (CustomTextView) findViewById(R.id.natural_activity_status_text);

        timerText = (CustomTextView) findViewById(R.id.timer_tv);

        headsetStatusLayout = (RelativeLayout) findViewById(R.id.headset_status_layout);
        headsetLayout = (RelativeLayout) findViewById(R.id.headset_layout);

        headsetIcon = (ImageView) findViewById(R.id.ic_headset);

        headsetStatusText = (CustomTextView) findViewById(R.id.headset_status_text);

        buttonsLayout = (LinearLayout) findViewById(R.id.buttons_layout);
        retakeButton = (CustomTextView) findViewById( R.id.retake_btn);
        retakeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for confirmation because resetTest throws away every queued recording, not
                // only the last one.
                AlertDialog.Builder alert = new AlertDialog.Builder(NaturalActivity.this);
                alert.setTitle("Alert");
                alert.setMessage("Are you sure you want to retake the test?");
                alert.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        resetTest();
                    }
                });
                alert.setNegativeButton("NO", null);
                alert.show();
            }
        });

        viewResultsButton = (CustomTextView) findViewById(R.id.view_results_btn);
        viewResultsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openResults();
            }
        });

        // Missing extras keep the defaults: demo mode on and test id 0. A missing "test_id" also
        // reads as 0, since Bundle.getInt defaults to 0.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            isDemo = bundle.getBoolean("is_demo", true);
            testId = bundle.getInt("test_id");
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering is tied to onDestroy, so the receiver keeps updating fields and views
        // while the screen is paused.
        if (receiverRegistered) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
            receiverRegistered = false;
        }
        super.onDestroy();
    }

    /**
     * Dispatches on the broadcast action. Each branch copies its extras into the matching fields,
     * and only some branches update a gauge or the signal bars right away. Whatever the action,
     * the header is then refreshed from the stored "state" preference.
     */
    private class MindWaveReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // This action is the sampling clock: every recorded sample is taken here.
                if (intent.getAction().equals("space.entropika.mindwavelive.et")) {
                    Bundle bundle = intent.getExtras();
                    eyeTracking = bundle.getInt("value");
                    if(testRunning) {
                        // Sampling also requires the stored state to be "Running". A test started
                        // while the headset is paused or connecting takes no samples, and
                        // elapsedSeconds does not advance.
                        if (PrefsHelper.getString(getApplicationContext(), "state").contentEquals("Running")) {
                            if (isDemo) {
                                // Checked before sampling. With durationSeconds 60, broadcasts 1
                                // to 60 add samples and leave elapsedSeconds at 61, so broadcast
                                // 61 stops the test instead of sampling.
                                if (elapsedSeconds > durationSeconds) {
                                    stopTest();
                                    testRunning = false;
                                } else {
                                    addSampleRecord();
                                    timerText.setText(elapsedSeconds + " s");
                                    elapsedSeconds += 1;
                                }
                            } else {
                                addSampleRecord();
                                timerText.setText(elapsedSeconds + " s");
                                elapsedSeconds += 1;
                            }
                        }
                    }
                    // Runs whether or not a test is recording, so the activation gauge stays live
                    // between recordings.
                    activationSpeedometer.speedTo((-1 + eyeTracking) * (100f / 3));
                } else if (intent.getAction().equals("space.entropika.mindwavelive.yy")) {
                    Bundle bundle = intent.getExtras();
                    yyLevel = bundle.getInt("value");
                } else if (intent.getAction().equals("space.entropika.mindwavelive.att")) {
                    Bundle bundle = intent.getExtras();
                    attention = bundle.getInt("value");
                    attentionSpeedometer.speedTo(attention);
                } else if (intent.getAction().equals("space.entropika.mindwavelive.ap")) {
                    Bundle bundle = intent.getExtras();
                    apLevel = bundle.getInt("value");
                    // Same (v-1)*100/3 scaling as the stored AP value, so the gauge and the sample
                    // agree.
                    enjoyabilitySpeedometer.speedTo((-1 + apLevel) * (100f / 3));
                } else if (intent.getAction().equals("space.entropika.mindwavelive.me")) {
                    Bundle bundle = intent.getExtras();
                    mentalEffort = bundle.getFloat("me");
                    mentalEffortDiff = bundle.getFloat("me_diff");
                    mentalEffortMax = bundle.getFloat("me_max");
                    mentalEffortMin = bundle.getFloat("me_min");
                    // Maps mental effort from -100..100 onto the gauge's 0..100, the same as the
                    // "ME" sample field.
                    engagementSpeedometer.speedTo(((mentalEffort + 100f) / 2));
                }else if (intent.getAction().equals("space.entropika.mindwavelive.me2")){
                    Bundle bundle = intent.getExtras();
                    mentalEffortTotal = bundle.getFloat("me2_total");
                    mentalEffortRate = bundle.getFloat("me2_rate");
                    mentalEffortChangingRate = bundle.getFloat("me2_changing_rate");
                }else if (intent.getAction().equals("space.entropika.mindwavelive.f")) {
                    Bundle bundle = intent.getExtras();
                    fLevel = bundle.getFloat("f");
                    fDiff = bundle.getFloat("f_diff");
                    fMax = bundle.getFloat("f_max");
                    fMin = bundle.getFloat("f_min");
                }else if(intent.getAction().equals("space.entropika.mindwavelive.f2")){
                    Bundle bundle = intent.getExtras();
                    f2ProgressLevel = bundle.getInt("f2_pl");
                    f2Degree = bundle.getFloat("f2_degree");
                } else if (intent.getAction().equals("space.entropika.mindwavelive.med")) {
                    Bundle bundle = intent.getExtras();
                    meditation = bundle.getInt("value");
                } else if (intent.getAction().equals("space.entropika.mindwavelive.blink")) {
                    Bundle bundle = intent.getExtras();
                    blink = bundle.getInt("value");
                } else if(intent.getAction().equals("space.entropika.mindwavelive.cr")) {
                    Bundle bundle = intent.getExtras();
                    creativity = bundle.getFloat("cr");
                    creativityType = bundle.getInt("cr_type");
                    creativityValid = bundle.getBoolean("cr_bcq_valid");
                } else if(intent.getAction().equals("space.entropika.mindwavelive.al")){
                    Bundle bundle = intent.getExtras();
                    alLevel = bundle.getFloat("al");
                    alBcqValid = bundle.getBoolean("al_bcq_valid");
                    alType = bundle.getInt("al_type");
                } else if(intent.getAction().equals("space.entropika.mindwavelive.cp")){
                    Bundle bundle = intent.getExtras();
                    cognitiveLevel = bundle.getFloat("cp");
                    cognitiveType = bundle.getInt("cp_type");
                    cognitiveValid = bundle.getBoolean("cp_bcq_valid");
                } else if(intent.getAction().equals("space.entropika.mindwavelive.bp")){
                    Bundle bundle = intent.getExtras();
                    bandPower = bundle.getFloat("bp");
                    alphaPower = bundle.getFloat("bp_alpha");
                    betaPower = bundle.getFloat("bp_beta");
                    gammaPower = bundle.getFloat("bp_gamma");
                    thetaPower = bundle.getFloat("bp_theta");
                } else if (intent.getAction().equals("space.entropika.mindwavelive.signalquality")) {
                    // Only marks that a status arrived; the bars themselves are driven by the "sq"
                    // action.
                    statusReceived = true;
                } else if (intent.getAction().equals("space.entropika.mindwavelive.sq")) {
                    Bundle bundle = intent.getExtras();
                    int value = bundle.getInt("sq");
                    // Values 0 to 3 light bars; anything else greys them all.
                    updateSignalBars(value);
                } else if (intent.getAction().equals("space.entropika.mindwavelive.connecting")) {
                    stateText = "Connecting...";
                    statusReceived = true;
                    // 4 falls into updateSignalBars' default case and greys every bar.
                    updateSignalBars(4);
                } else if (intent.getAction().equals("space.entropika.mindwavelive.disconnected")) {
                    stateText = "Disconnected";
                    updateHeadsetDisconnected();
                    updateSignalBars(4);
                } else if (intent.getAction().equals("space.entropika.mindwavelive.running")) {
                    stateText = "Running";
                    statusReceived = true;
                } else if (intent.getAction().equals("space.entropika.mindwavelive.collectingdata")) {
                    stateText = "Collecting Data";
                    statusReceived = true;
                } else if (intent.getAction().equals("space.entropika.mindwavelive.paused")) {
                    stateText = "Paused";
                    statusReceived = true;
                } else if (intent.getAction().equals("space.entropika.mindwavelive.stopped")) {
                    stateText = "Stopped";
                    updateSignalBars(4);
                } else if (intent.getAction().equals("space.entropika.mindwavelive.fetching")) {
                    stateText = "Fetching data...";
                } else if (intent.getAction().equals("space.entropika.mindwavelive.failed")) {
                    stateText = "Failed to connect";
                    statusReceived = true;
                    // 5 also falls into the default case and greys every bar.
                    updateSignalBars(5);
                } else if (intent.getAction().equals("space.entropika.mindwavelive.rawdata")) {
                    Bundle bundle = intent.getExtras();
                    String data = bundle.getString("raw_data");
                    try {
                        // If parsing fails, the previous array stays in rawData and later samples
                        // keep using it.
                        rawData = new JSONArray(data);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                } else if(intent.getAction().equals("space.entropika.mindwavelive.rawdata.abgdt")){
                    Bundle bundle = intent.getExtras();
                    tgAlphaLow = bundle.getInt("tg_alpha_low");
                    tgAlphaHigh = bundle.getInt("tg_alpha_high");
                    tgBetaLow = bundle.getInt("tg_beta_low");
                    tgBetaHigh = bundle.getInt("tg_beta_high");
                    tgGammaLow = bundle.getInt("tg_gamma_low");
                    tgGammaHigh = bundle.getInt("tg_gamma_high");
                    deltaWave = bundle.getInt("tg_delta");
                    thetaWave = bundle.getInt("tg_theta");
                }
                // After any action, both the header text and stateText come from the stored state,
                // replacing the text the branches above assigned. "Running" or "Connected" selects
                // the connected look, which may also reveal the Start button; any other state
                // selects the disconnected look.
                headsetStatusText.setText(PrefsHelper.getString(getApplicationContext(), "state"));
                stateText = PrefsHelper.getString(getApplicationContext(), "state");
                if(stateText.contentEquals("Running") || stateText.contentEquals("Connected")){
                    updateHeadsetConnected();
                }else {
                    updateHeadsetDisconnected();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        headsetStatusText.setText(PrefsHelper.getString(this.getApplicationContext(), "state"));
        if (PrefsHelper.getString(this.getApplicationContext(), "state").contentEquals("Running")) {
            if(testRunning) {
                // The test is still running but the state is no longer "Running", so the status
                // icon is left as it was and only the disconnected header is shown.
                showStopButton();
            }
        } else {
            updateHeadsetDisconnected();
        }
        if (!receiverRegistered) {
            final IntentFilter filter = new IntentFilter();
            filter.addAction("space.entropika.mindwavelive.et");
            filter.addAction("space.entropika.mindwavelive.yy");
            filter.addAction("space.entropika.mindwavelive.ap");
            filter.addAction("space.entropika.mindwavelive.me");
            filter.addAction("space.entropika.mindwavelive.f");
            filter.addAction("space.entropika.mindwavelive.att");
            filter.addAction("space.entropika.mindwavelive.med");
            filter.addAction("space.entropika.mindwavelive.blink");
            filter.addAction("space.entropika.mindwavelive.cr");
            filter.addAction("space.entropika.mindwavelive.al");
            filter.addAction("space.entropika.mindwavelive.cp");
            filter.addAction("space.entropika.mindwavelive.bp");
            filter.addAction("space.entropika.mindwavelive.f2");
            filter.addAction("space.entropika.mindwavelive.me2");
            filter.addAction("space.entropika.mindwavelive.connecting");
            filter.addAction("space.entropika.mindwavelive.disconnected");
            filter.addAction("space.entropika.mindwavelive.stopped");
            filter.addAction("space.entropika.mindwavelive.paused");
            filter.addAction("space.entropika.mindwavelive.fetching");
            filter.addAction("space.entropika.mindwavelive.running");
            filter.addAction("space.entropika.mindwavelive.failed");
            filter.addAction("space.entropika.mindwavelive.collectingdata");
            filter.addAction("space.entropika.mindwavelive.signalquality");
            filter.addAction("space.entropika.mindwavelive.sq");
            filter.addAction("space.entropika.mindwavelive.rawdata");
            filter.addAction("space.entropika.mindwavelive.rawdata.abgdt");
            // Local broadcasts are delivered on the main thread, which lets onReceive update views
            // and fields without extra synchronization.
            LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
            receiverRegistered = true;
        }
    }
}
