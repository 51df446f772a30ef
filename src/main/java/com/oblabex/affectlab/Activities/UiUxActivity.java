/*
 * Runs a timed screen-recorded test while collecting headset metrics. A local BroadcastReceiver
 * stores each incoming metric in a field. Each "et" broadcast, while a run is active and the
 * "state" preference reads "Running", snapshots all fields into a JSON sample in dataBatch and
 * advances the seconds counter. Tapping the status icon starts recording: it checks storage
 * permission, then ScreenRecordHelper, and onActivityResult marks the run active. A second tap
 * stops recording, wraps the batch into an upload object in contentAnalysis and shows the retake
 * and results buttons. Notifications 0 and 1 tell the user about headset drops and reconnects
 * during a run.
 */
package com.oblabex.affectlab.Activities;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.oblabex.affectlab.R;
import com.oblabex.affectlab.Services.MindWaveService;
import com.oblabex.affectlab.Services.ScreenCaptureService;
import com.oblabex.affectlab.Views.CustomTextView;

import recording.ScreenRecordHelper;
import utils.PrefsHelper;
import utils.TimeStamps;


import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements ScreenCaptureService.OutputListener so the capture service can report the recorded
 * video path back through onOutputPath.
 */
public class UiUxActivity extends AppCompatActivity implements ScreenCaptureService.OutputListener {

    Toolbar toolbar;
    CustomTextView backIcon;
    CustomTextView activityNameText;
    LinearLayout signalLayout;
    View signalBar1, signalBar2, signalBar3, signalBar4, signalBar5;

    RelativeLayout naturalActivityStatusLayout, iconLayout;
    ImageView statusIcon;
    CustomTextView statusText;

    CustomTextView timerText;

    RelativeLayout headsetStatusLayout, headsetLayout;
    ImageView headsetIcon;
    CustomTextView headsetStatusText;

    LinearLayout buttonsLayout;
    CustomTextView retakeButton, viewResultsButton;

    /**
     * Holds the latest parsed "rawdata" broadcast; every sample appended before the next "rawdata"
     * broadcast carries this same array.
     */
    JSONArray rawData = new JSONArray();

    // batching
    JSONArray dataBatch = new JSONArray();

    // etc
    String statusMessage = "";
    /**
     * Defaults to true and is replaced in onCreate by the "is_demo" extra, which also defaults to
     * true; it is then forwarded to ResultsActivity.
     */
    boolean isDemo = true;
    /**
     * videoFilePath is filled by onOutputPath; projectName and testName come from the launch
     * extras and go into the capture service's start intent.
     */
    String videoFilePath = "", projectName = "", testName = "";
    /**
     * Read from the "test_id" extra, so it stays 0 when the extra is absent; it is written as
     * "media_id" in each sample and passed on as "testid".
     */
    int testId = 0;
    /**
     * One upload object per completed run, added by queueUpload; resetTest clears it and
     * openResults stores it in preferences as a string.
     */
    JSONArray contentAnalysis = new JSONArray();

    // Mindwave data
    int etValue;
    /**
     * These hold the most recent raw value from each metric broadcast; appendSample rescales them
     * only when it writes a sample, so the stored fields keep the broadcast's own scale.
     */
    int yyValue;
    int apValue;
    float meValue;
    float fValue;
    int attention;
    int meditation;
    int blink;
    float crValue;
    float alValue;
    float cpValue;
    int cpType;
    float bpValue;

    /**
     * Set only by a disconnect during a run and cleared on reconnect; each sample records it so
     * gaps in the data can be flagged.
     */
    boolean dataLoss = false;
    boolean signalActive;
    /**
     * True from a successful recording result in onActivityResult until the run is stopped; it
     * gates sampling, back navigation and both notifications.
     */
    boolean testRunning = false;
    /**
     * Latches after the first connected "Running" update so resetToStartState runs only once;
     * nothing in this class sets it back to false, so a retake does not run that first-connect
     * reset again.
     */
    boolean timerStarted = false;

    // BCQs
    float alphaPower, betaPower, gammaPower, thetaPower;

    /**
     * The validity flags and type codes below arrive with the cr, al and cp broadcasts and are
     * copied into every sample.
     */
    boolean alBcqValid;
    boolean crBcqValid;

    int alType;
    float f2Degree;
    int f2ProgressLevel;
    int crType;

    float fDiff, fMin, fMax;
    float meMin, meMax, meDiff, me2Total, me2Rate, me2ChangingRate;
    /**
     * restartNotified and runningNotified make each notification post once; they are cleared again
     * by the cancel methods, onPause and onResume, after which the next matching event posts
     * again.
     */
    boolean restartNotified, runningNotified, cpBcqValid;
    /**
     * Starts at 1, so the first sample of a run is labelled second 1; the receiver increments it
     * after each sample, and resetToStartState sets it back to 1.
     */
    int elapsedSeconds = 1;

    int tgAlphaLow, tgAlphaHigh, tgBetaLow, tgBetaHigh;
    int tgGammaLow, tgGammaHigh, tgDelta, tgTheta;

    /**
     * Initialised when the activity object is constructed, not when recording starts; resetTest
     * does not refresh it, so every upload from this activity shares one starttime.
     */
    String startTime = currentTimestamp();

    // notifications
    private void cancelRunningNotification(){
        // Cancels id 1, the id that showRunningNotification posts under, and re-arms the running
        // latch.
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(1);
        runningNotified = false;
    }

    /**
     * Cancels id 0, the id that showRestartNotification posts under, and re-arms the restart
     * latch.
     */
    private void cancelRestartNotification() {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(0);
        restartNotified = false;
    }

    // screen recording
    ScreenCaptureService screenCaptureService;
    /**
     * Guards unbindService, which throws IllegalArgumentException if the connection is not bound,
     * so unbindCaptureService can be called more than once.
     */
    boolean serviceBound;
    /**
     * Binding callbacks for ScreenCaptureService; the service reference set here is what the stop
     * paths later call stopRecording on.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName,
                                       IBinder iBinder) {
            // after binding service complete this method will call. Intialise the
            // screen capture service object here.
            Toast.makeText(UiUxActivity.this, "Screen recording started", Toast.LENGTH_SHORT).show();
            serviceBound = true;
            // The IBinder is cast to the service's LocalBinder to obtain the service instance
            // directly, and this activity is then handed to it through attachActivity.
            ScreenCaptureService.LocalBinder binder = (ScreenCaptureService.LocalBinder) iBinder;
            screenCaptureService = binder.getService();
            screenCaptureService.attachActivity(UiUxActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // set false flag here
            Toast.makeText(UiUxActivity.this,"Service is disconnected",Toast.LENGTH_SHORT).show();
            // Android calls this only when the service's process is lost, not after unbindService,
            // so a normal unbind leaves screenCaptureService set.
            serviceBound = false;
            screenCaptureService = null;
        }
    };

    /**
     * Builds one snapshot from the current field values, rescaling most metrics to a 0 to 100
     * style range, and appends it to dataBatch; it reads fields only and has no other side
     * effects.
     */
    private void appendSample() {
        try {
            JSONObject sample = new JSONObject();
            sample.put("attention", attention);
            sample.put("meditation", meditation);
            sample.put("media_id", testId);
            sample.put("BP", bpValue);
            // Maps etValue 1 to 0, 2 to 33.3, 3 to 66.7 and 4 to 100.
            sample.put("ET", (etValue-1) * 33.333333f);
            // (x + 100) / 2 maps -100 to 0, 0 to 50 and 100 to 100; the same formula is used for
            // ME, f2_degree and the min, max and diff fields below.
            sample.put("YF", (fValue + 100) / 2);
            sample.put("Blink", blink);

            // (x + 1) * 50 maps -1 to 0, 0 to 50 and 1 to 100; AL, CR and CP use the same formula.
            sample.put("YY", (yyValue + 1) * 50f);
            sample.put("AL", (alValue + 1) * 50);
            sample.put("AP", (apValue-1) * 33.333333f);
            sample.put("ME", (meValue + 100) / 2);
            sample.put("CR", (crValue + 1) * 50);
            sample.put("CP", (cpValue + 1) * 50);

            sample.put("second", elapsedSeconds);
            sample.put("al_type", alType);
            // The boolean BCQ flags are written as 1.0 or 0.0, while data_loss further down stays
            // a JSON boolean.
            sample.put("al_bcq_valid", alBcqValid ? 1.0 : 0.0);
            sample.put("f2_degree", (f2Degree+100)/2);
            // The level is multiplied by 20, so level 5 becomes 100.
            sample.put("f2_progress_level", f2ProgressLevel*20f);
            sample.put("cr_type", crType);
            sample.put("cr_bcq_valid", crBcqValid ? 1.0 : 0.0);
            sample.put("cp_type", cpType);
            sample.put("cp_bcq_valid", cpBcqValid ? 1.0 : 0.0);

            sample.put("bp_theta_power", thetaPower);
            sample.put("bp_alpha_power", alphaPower);
            sample.put("bp_beta_power", betaPower);
            sample.put("bp_gamma_power", gammaPower);
            sample.put("yf_min", (fMin+100) / 2);
            sample.put("yf_max", (fMax+100) / 2);
            sample.put("yf_diff", (fDiff+100) / 2);

            sample.put("me_min", (meMin+100) / 2);
            sample.put("me_max", (meMax+100) / 2);
            sample.put("me_diff", (meDiff+100) / 2);
            sample.put("me2_rate", (me2Rate+100) / 2);
            // me2_total is scaled differently from the others: 1340 gives (1340 + 100) / 14400 =
            // 0.1.
            sample.put("me2_total", (me2Total+100) / 14400f);
            // Divided by 4 rather than 2, so 100 gives 50 and -100 gives 0.
            sample.put("me2_changing_rate", (me2ChangingRate+100) / 4);

            sample.put("timestamp", TimeStamps.now());
            sample.put("raw_data", rawData);

            sample.put("tg_alpha_low", tgAlphaLow);
            sample.put("tg_alpha_high", tgAlphaHigh);
            sample.put("tg_beta_low", tgBetaLow);
            sample.put("tg_beta_high", tgBetaHigh);
            sample.put("tg_gamma_low", tgGammaLow);
            sample.put("tg_gamma_high", tgGammaHigh);
            sample.put("tg_delta", tgDelta);
            sample.put("tg_theta", tgTheta);

            sample.put("data_loss", dataLoss);

            // The put happens last inside the try, so if any earlier put throws, for example a NaN
            // float, which org.json rejects, the whole sample is dropped rather than stored
            // partly.
            dataBatch.put(sample);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps the current batch with upload metadata and the stored user_id into one entry of
     * contentAnalysis; upload_date and endtime are both taken now, and starttime is the activity's
     * construction time.
     */
    private void queueUpload() {
        JSONObject upload = new JSONObject();
        try {
            // dataBatch is only replaced after the upload object has been added, so if anything
            // before that throws, the samples remain and are included in the next upload.
            upload.put("content_analysis", dataBatch);

            JSONObject uploadData = new JSONObject();
            uploadData.put("file_name", "androidtest");
            uploadData.put("upload_date", currentTimestamp());
            uploadData.put("starttime", startTime);
            uploadData.put("endtime", currentTimestamp());
            upload.put("content_upload", uploadData);

            upload.put("user_id", PrefsHelper.getInt(UiUxActivity.this, "user_id"));

            contentAnalysis.put(upload);

            // empty data
            dataBatch = new JSONArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // recording
    private void startRecordingWithPermission() {
        // Runtime permission checks apply only above LOLLIPOP_MR1 (API 22); on older versions the
        // manifest grant is enough and recording starts at once.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                //Ask for permission
                String[] perm = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                // Request code 1234 is matched in onRequestPermissionsResult, which calls this
                // method again on grant; that second call passes the check and starts recording.
                requestPermissions(perm, 1234);
                // Returning here means nothing records until the permission dialog is answered.
                return;
            }
        }
        // start recording
        ScreenRecordHelper.startRecording(this);
    }

    /**
     * Static wrapper so the field initialiser for startTime and queueUpload share one timestamp
     * source.
     */
    public static String currentTimestamp() {
        return TimeStamps.now();
    }

    /**
     * Returns the status area to its pre-run look, with an empty timer and the counter at 1, so
     * the next run's samples count from 1 again.
     */
    private void resetToStartState() {
        naturalActivityStatusLayout.setVisibility(View.VISIBLE);
        timerText.setText("");
        elapsedSeconds = 1;
        timerText.setVisibility(View.VISIBLE);
        statusIcon.setImageResource(2131165332);
        statusText.setText("Start");
        iconLayout.setBackgroundResource(R.drawable.headset_connected_bg);
    }

    /**
     * Switches the status button to "Stop", which matches the icon click handler taking its stop
     * branch while testRunning is true.
     */
    private void showStopState() {
        statusIcon.setImageResource(2131165333);
        statusText.setText("Stop");
        iconLayout.setBackgroundResource(R.drawable.headset_disconnected_bg);
    }

    /**
     * queueUpload runs first so the finished batch is saved before the UI changes; showing
     * buttonsLayout is also what the back handlers check for through viewResultsButton's
     * visibility.
     */
    private void showCompletedState() {
        queueUpload();
        naturalActivityStatusLayout.setVisibility(View.GONE);
        timerText.setVisibility(View.GONE);
        headsetStatusLayout.setVisibility(View.GONE);
        buttonsLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Clears dataLoss on every call, but only acts on the timer and notification when the "state"
     * preference is "Running": the first time it resets the start UI, and during a run it posts
     * the running notification once per latch.
     */
    private void onHeadsetConnected() {
        dataLoss = false;
        headsetIcon.setImageResource(2131165303);
        headsetLayout.setBackgroundResource(R.drawable.headset_connected_bg);
        // statusMessage has just been overwritten from the "state" preference by the receiver, so
        // this shows the stored state.
        headsetStatusText.setText(statusMessage);

        if(PrefsHelper.getString(getApplicationContext(), "state").contentEquals("Running")){
            if(!timerStarted){
                timerStarted = true;
                resetToStartState();
            }

            if(testRunning) {
                if (!runningNotified) {
                    showRunningNotification();
                    runningNotified = true;
                }
            }
        }

    }

    /**
     * Marks data loss only while a run is active; the status text shows the stored state, and the
     * restart notification is posted at most once until its latch is cleared.
     */
    private void onHeadsetDisconnected() {
        if(testRunning){
            dataLoss = true;
        }
        headsetIcon.setImageResource(2131165305);
        headsetLayout.setBackgroundResource(R.drawable.headset_disconnected_bg);
        headsetStatusText.setText(PrefsHelper.getString(getApplicationContext(), "state"));
        if(testRunning) {
            if (!restartNotified) {
                showRestartNotification();
                restartNotified = true;
            }
        }
    }

    /**
     * Used by the retake dialog: it restores the run UI and empties both dataBatch and
     * contentAnalysis, so the completed run's upload is discarded.
     */
    private void resetTest() {
        // it will come to initial state

        // Show
        naturalActivityStatusLayout.setVisibility(View.VISIBLE);
        timerText.setVisibility(View.VISIBLE);
        headsetStatusLayout.setVisibility(View.VISIBLE);

        // Hide
        buttonsLayout.setVisibility(View.GONE);

        // initial state
        resetToStartState();

        // make all data to initial state
        dataBatch = new JSONArray();

        contentAnalysis = new JSONArray();
    }

    /**
     * The results travel through preferences as a JSON string rather than as an Intent extra;
     * finish removes this screen so back from the results does not return here.
     */
    private void openResults() {
        PrefsHelper.putString(UiUxActivity.this, "content_analysis_data",
                contentAnalysis.toString());

        Intent upload = new Intent(UiUxActivity.this, ResultsActivity.class);
        upload.putExtra("is_demo", isDemo);
        upload.putExtra("starttime", startTime);
        upload.putExtra("vid_file_path", videoFilePath);
        upload.putExtra("testid", testId);
        startActivity(upload);
        finish();
    }

    /**
     * A lower value lights more bars: 0 makes all five dark, 1 four, 2 three, 3 two, and any other
     * value, such as the 4 and 5 sent for connecting, disconnected, stopped and failed, greys out
     * all five.
     */
    private void updateSignalQuality(int signal) {
        switch (signal) {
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
     * Created in onCreate and registered with LocalBroadcastManager in onResume, guarded by
     * receiverRegistered.
     */
    MindWaveReceiver dataReceiver = null;

    /**
     * Each action stores its extras in the matching fields; only "et" triggers a sample. After
     * every action, the headset UI is recomputed from the "state" preference.
     */
    private class MindWaveReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // "et" broadcasts act as the sampling clock: one sample and one timer tick per
                // broadcast, so the seconds shown equal the number of "et" broadcasts received
                // during the run.
                if (intent.getAction().equals("space.entropika.mindwavelive.et")) {

                    Bundle bundle = intent.getExtras();
                    etValue = bundle.getInt("value");

                    // Both conditions must hold; otherwise the et value is still stored but no
                    // sample is taken and the timer does not move.
                    if (testRunning) {
                        if (PrefsHelper.getString(getApplicationContext(), "state").contentEquals("Running")){
                            if (isDemo) {
                                appendSample();
                                timerText.setText(elapsedSeconds + " s");
                                elapsedSeconds += 1;
                            } else {
                                appendSample();
                                timerText.setText(elapsedSeconds + " s");
                                elapsedSeconds += 1;
                            }
                        }
                    }

                } else if (intent.getAction().equals("space.entropika.mindwavelive.yy")) {
                    Bundle bundle = intent.getExtras();
                    yyValue = bundle.getInt("value");
                } else if (intent.getAction().equals("space.entropika.mindwavelive.att")) {
                    Bundle bundle = intent.getExtras();
                    attention = bundle.getInt("value");

                } else if (intent.getAction().equals("space.entropika.mindwavelive.ap")) {
                    Bundle bundle = intent.getExtras();
                    apValue = bundle.getInt("value");
                } else if (intent.getAction().equals("space.entropika.mindwavelive.me")) {
                    Bundle bundle = intent.getExtras();
                    // This action carries its value under "me", not "value", together with its
                    // min, max and diff.
                    meValue = bundle.getFloat("me");

                    meDiff = bundle.getFloat("me_diff");
                    meMax = bundle.getFloat("me_max");
                    meMin = bundle.getFloat("me_min");
                    
                } else if (intent.getAction().equals("space.entropika.mindwavelive.me2")) {
                    Bundle bundle = intent.getExtras();
                    
                    me2Total = bundle.getFloat("me2_total");
                    me2Rate = bundle.getFloat("me2_rate");
                    me2ChangingRate = bundle.getFloat("me2_changing_rate");

                }else if (intent.getAction().equals("space.entropika.mindwavelive.f")) {
                    Bundle bundle = intent.getExtras();
                    fValue = bundle.getFloat("f");

                    fDiff = bundle.getFloat("f_diff");
                    fMax = bundle.getFloat("f_max");
                    fMin = bundle.getFloat("f_min");
                }else if (intent.getAction().equals("space.entropika.mindwavelive.f2")) {
                    Bundle bundle = intent.getExtras();
                    // The progress level is read from "f2_pl"; appendSample multiplies it by 20.
                    f2ProgressLevel = bundle.getInt("f2_pl");
                    f2Degree = bundle.getFloat("f2_degree");

                } else if (intent.getAction().equals("space.entropika.mindwavelive.med")) {
                    Bundle bundle = intent.getExtras();
                    meditation = bundle.getInt("value");
                } else if (intent.getAction().equals("space.entropika.mindwavelive.blink")) {
                    Bundle bundle = intent.getExtras();
                    blink = bundle.getInt("value");
                } else if (intent.getAction().equals("space.entropika.mindwavelive.cr")) {
                    Bundle bundle = intent.getExtras();
                    crValue = bundle.getFloat("cr");
                    crType = bundle.getInt("cr_type");
                    crBcqValid = bundle.getBoolean("cr_bcq_valid");
                } else if (intent.getAction().equals("space.entropika.mindwavelive.al")) {
                    Bundle bundle = intent.getExtras();
                    alValue = bundle.getFloat("al");
                    alBcqValid = bundle.getBoolean("al_bcq_valid");
                    alType = bundle.getInt("al_type");
                } else if (intent.getAction().equals("space.entropika.mindwavelive.cp")) {
                    Bundle bundle = intent.getExtras();
                    cpValue = bundle.getFloat("cp");
                    cpType = bundle.getInt("cp_type");
                    cpBcqValid = bundle.getBoolean("cp_bcq_valid");

                } else if (intent.getAction().equals("space.entropika.mindwavelive.bp")) {
                    Bundle bundle = intent.getExtras();
                    bpValue = bundle.getFloat("bp");
                    
                    alphaPower = bundle.getFloat("bp_alpha");
                    betaPower = bundle.getFloat("bp_beta");
                    gammaPower = bundle.getFloat("bp_gamma");
                    thetaPower = bundle.getFloat("bp_theta");

                } else if (intent.getAction().equals("space.entropika.mindwavelive.signalquality")) {
                    signalActive = true;
                } else if (intent.getAction().equals("space.entropika.mindwavelive.sq")) {
                    Bundle bundle = intent.getExtras();
                    int signal = bundle.getInt("sq");
                    // The raw sq value goes straight to updateSignalQuality, where a lower number
                    // means more bars.
                    updateSignalQuality(signal);
                } else if (intent.getAction().equals("space.entropika.mindwavelive.connecting")) {
                    // These status strings do not last: statusMessage is replaced from the "state"
                    // preference right after this chain.
                    statusMessage = "Connecting...";
                    signalActive = true;
                    updateSignalQuality(4);
                } else if (intent.getAction().equals("space.entropika.mindwavelive.disconnected")) {
                    statusMessage = "Disconnected";
                    // The disconnect path can run twice for one broadcast, here and again below if
                    // the stored state is not Running or Connected; the restart latch keeps the
                    // notification to one.
                    onHeadsetDisconnected();
                    updateSignalQuality(4);
                } else if (intent.getAction().equals("space.entropika.mindwavelive.running")) {
                    statusMessage = "Running";
                    signalActive = true;
                } else if (intent.getAction().equals("space.entropika.mindwavelive.collectingdata")) {
                    statusMessage = "Collecting Data";
                    signalActive = true;
                } else if(intent.getAction().equals("space.entropika.mindwavelive.paused")) {
                    statusMessage = "Paused";
                    signalActive = true;
                } else if (intent.getAction().equals("space.entropika.mindwavelive.stopped")) {
                    statusMessage = "Stopped";
                    updateSignalQuality(4);
                } else if (intent.getAction().equals("space.entropika.mindwavelive.fetching")) {
                    statusMessage = "Fetching data...";
                } else if (intent.getAction().equals("space.entropika.mindwavelive.failed")) {
                    statusMessage = "Failed to connect";
                    signalActive = true;
                    // 5 falls into updateSignalQuality's default branch, so all bars turn grey.
                    updateSignalQuality(5);
                }else if (intent.getAction().equals("space.entropika.mindwavelive.rawdata")) {
                    String data = intent.getExtras().getString("raw_data");
                    try {
                        // If parsing fails, the previous rawData stays in place and later samples
                        // keep carrying it.
                        rawData = new JSONArray(data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else if (intent.getAction().equals("space.entropika.mindwavelive.rawdata.abgdt")) {
                    Bundle bundle = intent.getExtras();
                    tgAlphaLow = bundle.getInt("tg_alpha_low");
                    tgAlphaHigh = bundle.getInt("tg_alpha_high");
                    tgBetaLow = bundle.getInt("tg_beta_low");
                    tgBetaHigh = bundle.getInt("tg_beta_high");
                    tgGammaLow = bundle.getInt("tg_gamma_low");
                    tgGammaHigh = bundle.getInt("tg_gamma_high");
                    tgDelta = bundle.getInt("tg_delta");
                    tgTheta = bundle.getInt("tg_theta");
                }

                // headset status layout
                headsetStatusText.setText(PrefsHelper.getString(getApplicationContext(), "state"));
                // The preference, not the broadcast action, decides the connected or disconnected
                // path, so any broadcast, even a metric one, refreshes the headset status.
                statusMessage = PrefsHelper.getString(getApplicationContext(), "state");

                if (statusMessage.contentEquals("Running") || statusMessage.contentEquals("Connected")) {
                    onHeadsetConnected();
                } else {
                    onHeadsetDisconnected();
                }
            } catch (Exception e) {
                // Any failure in one broadcast, such as missing extras, is logged and that
                // broadcast is ignored; the next one is processed normally.
                e.printStackTrace();
            }

        }
    }

    // notification
    private void showRunningNotification() {
        // Tapping the notification brings this activity back with CLEAR_TOP; request codes 1 and 0
        // keep the running and restart PendingIntents separate.
        Intent intent = new Intent(this, UiUxActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 1 /* Request code */,
                intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(2131165269)
                .setContentTitle("Headset connected")
                .setContentText("Current test is running")
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Posting again under id 1 replaces any running notification already shown instead of
        // adding another.
        notificationManager.notify(1 /* ID of notification */, notificationBuilder.build());
    }

    private void showRestartNotification() {
        Intent intent = new Intent(this, UiUxActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(2131165269)
                .setContentTitle("Please restart the Test")
                .setContentText("There is a problem with headset connection. Please restart the test")
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Id 0 is the one cancelRestartNotification removes.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    @Override
    public void onOutputPath(String path) {
        // Stored until openResults passes it to ResultsActivity as "vid_file_path"; it stays empty
        // if the service never reports a path.
        videoFilePath = path;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Receiving the result of the screen recording request
        if (ScreenRecordHelper.handleResult(this, requestCode, resultCode, data)) {
            testRunning = true;
            showStopState();
        }
    }

    /**
     * Blocks leaving during a run; after a run (results button visible) it asks for confirmation
     * before dropping the unsent data; otherwise it simply finishes. The toolbar back icon repeats
     * this logic.
     */
    @Override
    public void onBackPressed() {
        if(testRunning){
            AlertDialog.Builder builder = new AlertDialog.Builder(UiUxActivity.this);
            builder.setTitle("Alert");
            builder.setMessage("You cant navigate back while test is running.");
            builder.setPositiveButton("OK", null);
            builder.show();
        } else {
            if(viewResultsButton.getVisibility() == View.VISIBLE){
                AlertDialog.Builder builder = new AlertDialog.Builder(UiUxActivity.this);
                builder.setTitle("Alert");
                builder.setMessage("Are you sure you want to exit with out uploading the data");
                builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                });
                builder.setNegativeButton("NO", null);
                builder.show();
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ui_ux);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        backIcon = toolbar.findViewById(R.id.ic_back);
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(testRunning){
                    AlertDialog.Builder builder = new AlertDialog.Builder(UiUxActivity.this);
                    builder.setTitle("Alert");
                    builder.setMessage("You cant navigate back while test is running.");
                    builder.setPositiveButton("OK", null);
                    builder.show();
                } else {
                    if(viewResultsButton.getVisibility() == View.VISIBLE){
                        AlertDialog.Builder builder = new AlertDialog.Builder(UiUxActivity.this);
                        builder.setTitle("Alert");
                        builder.setMessage("Are you sure you want to exit with out uploading the data");
                        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                finish();
                            }
                        });
                        builder.setNegativeButton("NO", null);
                        builder.show();
                    } else {
                        finish();
                    }
                }
            }
        });
        activityNameText = toolbar.findViewById(R.id.activity_name_tv);
        activityNameText.setText("UI/UX");
        signalLayout = toolbar.findViewById(R.id.signal_layout);
        signalLayout.setVisibility(View.VISIBLE);
        signalBar1 = toolbar.findViewById(R.id.view1);
        signalBar2 = toolbar.findViewById(R.id.view2);
        signalBar3 = toolbar.findViewById(R.id.view3);
        signalBar4 = toolbar.findViewById(R.id.view4);
        signalBar5 = toolbar.findViewById(R.id.view5);

        // The receiver is only created here; it starts receiving when onResume registers it.
        dataReceiver = new MindWaveReceiver();

        // start mindwave service
        startService(new Intent(UiUxActivity.this, MindWaveService.class));

        // start the recording
        naturalActivityStatusLayout = findViewById(R.id.natural_activity_status_layout);
        iconLayout = findViewById(R.id.icon_layout);
        // Toggles the run: the stop branch ends recording and queues the upload, and the start
        // branch goes through the permission check.
        iconLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (testRunning) {
                    // stop recording
                    unbindCaptureService();
                    screenCaptureService.stopRecording();
                    testRunning = false;
                    showCompletedState();

                    // Both notifications are removed once the run ends, so neither stays from a
                    // finished test.
                    cancelRestartNotification();
                    cancelRunningNotification();

                } else {
                    // start recording
                    startRecordingWithPermission();

                }
            }
        });

        // Screen recording needs Android 5.0+, so close the screen on older devices
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // finish does not return from onCreate, so the remaining view lookups still run before
            // the activity closes.
            Toast.makeText(this,"Your device doesn't support screen recording", Toast.LENGTH_SHORT).show();
            this.finish();
        }

        statusIcon = findViewById(R.id.ic_status);
        statusText = findViewById(R.id.natural_activity_status_text);

        timerText = findViewById(R.id.timer_tv);

        headsetStatusLayout = findViewById(R.id.headset_status_layout);
        headsetLayout = findViewById(R.id.headset_layout);
        headsetIcon = findViewById(R.id.ic_headset);
        headsetStatusText = findViewById(R.id.headset_status_text);

        buttonsLayout = findViewById(R.id.buttons_layout);
        retakeButton = findViewById(R.id.retake_btn);
        retakeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AlertDialog.Builder builder = new AlertDialog.Builder(UiUxActivity.this);
                builder.setTitle("Alert");
                builder.setMessage("Are you sure you want to retake the test?");
                builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // reset the test
                        resetTest();
                    }
                });
                builder.setNegativeButton("NO", null);
                builder.show();

            }
        });
        viewResultsButton = findViewById(R.id.view_results_btn);
        viewResultsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openResults();
            }
        });

        Bundle b = getIntent().getExtras();
        if (b != null) {
            // All four extras are read only when a Bundle exists; otherwise the defaults set in
            // the field declarations remain.
            isDemo = b.getBoolean("is_demo", true);
            testId = b.getInt("test_id");
            projectName = b.getString("project_name");
            testName = b.getString("test_name");
        }
    }

    @Override
    protected void onDestroy() {
        // The receiver stays registered across pause and stop and is only removed here, so
        // broadcasts keep updating fields while the screen is hidden.
        if (receiverRegistered) {
            LocalBroadcastManager.getInstance(UiUxActivity.this).unregisterReceiver(dataReceiver);
            receiverRegistered = false;
        }

        // If the activity is destroyed during a run, recording is stopped and notifications
        // cleared; any exception is only logged so super.onDestroy still runs.
        try {
            if (testRunning) {
                unbindCaptureService();
                screenCaptureService.stopRecording();
                testRunning = false;
                cancelRestartNotification();
                cancelRunningNotification();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Re-arms both latches without cancelling, so while paused the next connect or disconnect
        // during a run can post a new notification.
        restartNotified = false;
        runningNotified = false;
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request 1234 from startRecordingWithPermission is handled; on denial, recording
        // simply does not start.
        switch (requestCode) {
            case 1234:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // you now have permission
                    startRecordingWithPermission();
                } else {
                    // permission denied
                    // you should not record screen
                    Toast.makeText(this, "Please enable storage permissions", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Brings the headset area in line with the stored state, since broadcasts may have changed
        // it while the screen was hidden.
        headsetStatusText.setText(PrefsHelper.getString(getApplicationContext(), "state"));

        if (PrefsHelper.getString(getApplicationContext(), "state").contentEquals("Running")) {
            if(testRunning) {
                showStopState();
            }
        } else {
            onHeadsetDisconnected();
        }

        // cancel all previous notifications
        try {
            // Any visible notifications are removed because the user is back on this screen, and
            // the latches are re-armed.
            cancelRestartNotification();
            cancelRunningNotification();
        }catch (Exception e){
            e.printStackTrace();
        }
        restartNotified = false;
        runningNotified = false;

        // receiverRegistered keeps repeated resumes from registering the same receiver twice.
        if (!receiverRegistered) {
            // register screen activity broadcasts
            IntentFilter intentFilter = new IntentFilter();
            // Every action that the receiver handles is listed here; an action left out of this
            // filter never reaches onReceive.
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
            intentFilter.addAction("space.entropika.mindwavelive.f2");
            intentFilter.addAction("space.entropika.mindwavelive.me2");

            intentFilter.addAction("space.entropika.mindwavelive.connecting");
            intentFilter.addAction("space.entropika.mindwavelive.disconnected");
            intentFilter.addAction("space.entropika.mindwavelive.stopped");
            intentFilter.addAction("space.entropika.mindwavelive.paused");
            intentFilter.addAction("space.entropika.mindwavelive.fetching");
            intentFilter.addAction("space.entropika.mindwavelive.running");
            intentFilter.addAction("space.entropika.mindwavelive.failed");
            intentFilter.addAction("space.entropika.mindwavelive.collectingdata");
            intentFilter.addAction("space.entropika.mindwavelive.signalquality");
            intentFilter.addAction("space.entropika.mindwavelive.sq");
            intentFilter.addAction("space.entropika.mindwavelive.rawdata");
            intentFilter.addAction("space.entropika.mindwavelive.rawdata.abgdt");

            // LocalBroadcastManager delivers only broadcasts sent through it within this app's
            // process.
            LocalBroadcastManager.getInstance(UiUxActivity.this).registerReceiver(dataReceiver, intentFilter);
            receiverRegistered = true;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * The service is started with the projection result and names, then bound with a plain intent;
     * being started as well as bound keeps it alive across unbindCaptureService, and binding
     * triggers onServiceConnected.
     */
    public void startScreenCapture(int result, Intent data) {
        Intent intent = new Intent(UiUxActivity.this, ScreenCaptureService.class);
        startService(ScreenCaptureService.createStartIntent(UiUxActivity.this, result, data, projectName, testName));
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Safe to call repeatedly: the serviceBound check skips unbindService when nothing is bound.
     */
    public void unbindCaptureService() {
        // after done all your work with recording service unbind the service so
        // service connection will release. otherwise service connection memory
        // leak will happen
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    /**
     * Although declared last, this initialiser runs with the other field initialisers at
     * construction, before onCreate.
     */
    boolean receiverRegistered = false;

}
