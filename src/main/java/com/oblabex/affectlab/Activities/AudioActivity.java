/*
 * Plays one audio clip while a background service streams headset readings as local broadcasts,
 * and turns those readings into one record per tick. MindWaveReceiver is registered in onResume
 * and removed in onPause; it stores each reading in a field, and each "et" broadcast during
 * playback snapshots every field through recordSample. Playback starts on a tap only once the clip
 * is prepared and the "state" preference reads "Running". A disconnect or onPause pauses it and
 * sets resumePending, so a later Running state or onResume restarts it. On completion queueUpload
 * wraps the samples, and the results button passes them to ResultsActivity through preferences.
 */
package com.oblabex.affectlab.Activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.devbrackets.android.exomedia.AudioPlayer;
import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.devbrackets.android.exomedia.listener.OnErrorListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;
import com.oblabex.affectlab.R;
import com.oblabex.affectlab.Services.MindWaveService;
import com.oblabex.affectlab.Views.CustomTextView;

import utils.PrefsHelper;
import utils.TimeStamps;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is its own prepared, completion and error listener for the player, so those three
 * callbacks drive the player panel's state.
 */
public class AudioActivity extends AppCompatActivity implements OnPreparedListener, OnCompletionListener, OnErrorListener {

    /**
     * Created in onCreate and released in onDestroy or on a playback error.
     */
    AudioPlayer mediaPlayer;
    /**
     * Built once in onCreate; receiverRegistered tracks whether it is currently registered, so
     * onResume and onPause never register or unregister it twice.
     */
    MindWaveReceiver receiver = null;
    boolean receiverRegistered = false;

    /**
     * Sent as media_id in every sample and passed on to ResultsActivity; it stays 0 unless the
     * launching intent carries extras.
     */
    int testId = 0;

    /**
     * Latest values from the broadcasts; each field is overwritten only by its own action and read
     * when recordSample snapshots them.
     */
    int attention;
    int meditation;
    int blink;


    int eyeTracking = 0;
    int yyLevel = 0;
    int apLevel = 0;
    float me = 0;
    float meDiff = 0;
    float meMax = 0;
    float meMin = 0;

    float me2Total = 0;
    float me2Rate = 0;
    float me2ChangingRate = 0;

    float yf = 0;
    float fDiff = 0;
    float fMax = 0;
    float fMin = 0;

    float cr;
    int crType;
    boolean crBcqValid;
    float al;
    int alType;
    boolean alBcqValid;
    float cp;
    int cpType;
    boolean cpBcqValid;
    float bp;
    float bpTheta;
    float bpAlpha;
    float bpBeta;
    float bpGamma;

    int f2Level = 0;
    float f2Degree = 0;

    /**
     * Per-sample counter written as "second"; showPlayer resets it to 1 and each recorded sample
     * increments it after writing, so samples are numbered 1, 2, 3 in order.
     */
    int secondCount = 1;

    /**
     * Replaced wholesale by each rawdata broadcast and attached by reference to every sample
     * recorded until the next replacement.
     */
    JSONArray rawData = new JSONArray();
    int tgAlphaLow = 0;
    int tgAlphaHigh = 0;
    int tgBetaLow = 0;
    int tgBetaHigh = 0;
    int tgGammaLow = 0;
    int tgGammaHigh = 0;
    int tgDelta = 0;
    int tgTheta = 0;

    /**
     * Set by the first tap that starts playback; the receiver records samples only after that.
     */
    boolean playStarted = false;

    /**
     * Reposts itself every 500 ms once posted; the pause, completion and disconnect paths remove
     * it from handler to stop the loop.
     */
    Runnable progressUpdater;
    RelativeLayout playLayout;
    ImageView audioIcon;
    SeekBar seekBar;
    CustomTextView playerTimeText;

    RelativeLayout headsetStatusLayout;
    RelativeLayout headsetLayout;
    ImageView headsetIcon;
    CustomTextView headsetStatusText;

    LinearLayout buttonsLayout;
    CustomTextView retakeButton;
    CustomTextView viewResultsButton;

    Toolbar toolbar;
    CustomTextView backButton;
    CustomTextView activityNameText;

    /**
     * Taken when the activity object is constructed, so it marks the session start for every
     * upload and for ResultsActivity, and retake does not renew it.
     */
    String startTime = currentTimestamp();
    boolean statusUpdated;
    String statusText = "";
    /**
     * mediaReady turns true in onPrepared; the play tap and both resume paths check it so start is
     * not called on an unprepared player.
     */
    boolean isDemo = false;
    boolean mediaReady = false;

    /**
     * Samples of the current playback; queueUpload moves them into uploadRecords and starts a
     * fresh array.
     */
    JSONArray analysisData = new JSONArray();

    /**
     * headsetRunning lets onHeadsetRunning call showPlayer only on the first Running state after
     * creation; resumePending marks playback paused by a disconnect or onPause that should restart
     * once the headset is Running again.
     */
    boolean headsetRunning = false;
    boolean resumePending = false;
    /**
     * Bound to the looper of the thread that builds the activity, so progressUpdater runs there
     * and may touch views.
     */
    Handler handler = new Handler();

    /**
     * Default source, kept only when the launching intent has no extras at all.
     */
    String mediaUrl = "http://203.0.113.10/static/dashboard/mp3/demo.mp3";
    /**
     * Set by onError; afterwards showPlayer no longer reveals the player.
     */
    boolean playbackFailed = false;

    /**
     * One entry per finished playback, built by queueUpload and written to preferences by
     * viewResults.
     */
    JSONArray uploadRecords = new JSONArray();

    /**
     * Snapshots every held reading into one JSON object and appends it to analysisData; it is
     * called from the "et" branch of the receiver, so the sample rate follows that broadcast. Most
     * scores are rescaled, while band powers, types and tg values pass through unchanged. Any JSON
     * failure is printed and the sample is dropped.
     */
    private void recordSample() {
        try {
            JSONObject analysisObject = new JSONObject();
            analysisObject.put("attention", attention);
            analysisObject.put("meditation", meditation);
            analysisObject.put("media_id", testId);
            analysisObject.put("BP", bp);
            // Level 1 maps to 0 and level 4 to about 100; AP uses the same shape.
            analysisObject.put("ET", (eyeTracking - 1) * 33.333332f);
            // Linear map where -100 becomes 0, 0 becomes 50 and 100 becomes 100; the me value and
            // the min, max and diff fields use it too.
            analysisObject.put("YF", (yf + 100) / 2);
            analysisObject.put("Blink", blink);
            // Maps -1 to 0, 0 to 50 and 1 to 100; AL, CR and CP use the same (x + 1) * 50 shape.
            analysisObject.put("YY", (yyLevel + 1) * 50f);
            analysisObject.put("AL", (al + 1) * 50f);
            analysisObject.put("AP", (apLevel - 1) * 33.333332f);
            analysisObject.put("ME", (me + 100) / 2);
            analysisObject.put("CR", (cr + 1) * 50f);
            analysisObject.put("CP", (cp + 1) * 50f);
            analysisObject.put("second", secondCount);
            analysisObject.put("al_type", alType);
            // Booleans go out as 1.0 or 0.0 rather than as JSON booleans.
            analysisObject.put("al_bcq_valid", alBcqValid ? 1.0 : 0.0);
            analysisObject.put("f2_degree", ((f2Degree + 100) / 2f));
            // Progress level times 20, so level 5 becomes 100.
            analysisObject.put("f2_progress_level", f2Level * 20f);
            analysisObject.put("cr_type", crType);
            analysisObject.put("cr_bcq_valid", crBcqValid ? 1.0 : 0.0);
            analysisObject.put("cp_type", cpType);
            analysisObject.put("cp_bcq_valid", cpBcqValid ? 1.0 : 0.0);
            analysisObject.put("bp_theta_power", bpTheta);
            analysisObject.put("bp_alpha_power", bpAlpha);
            analysisObject.put("bp_beta_power", bpBeta);
            analysisObject.put("bp_gamma_power", bpGamma);
            analysisObject.put("yf_min", (fMin + 100f) / 2f);
            analysisObject.put("yf_max", (fMax + 100f) / 2f);
            analysisObject.put("yf_diff", (fDiff + 100f) / 2f);

            analysisObject.put("me_min", (meMin + 100f) / 2f);
            analysisObject.put("me_max", (meMax + 100f) / 2f);
            analysisObject.put("me_diff", (meDiff + 100f) / 2f);

            analysisObject.put("me2_rate", (me2Rate + 100f) / 2f);
            // Uses other divisors than the fields above: a total of 0 becomes 100 / 14400, about
            // 0.0069, and the next line divides by 4, so a changing rate of 0 becomes 25.
            analysisObject.put("me2_total", (me2Total + 100f) / 14400f);
            analysisObject.put("me2_changing_rate", (me2ChangingRate + 100f) / 4f);
            analysisObject.put("timestamp", TimeStamps.now());
            // The same rawData array object is shared by every sample until a rawdata broadcast
            // replaces it.
            analysisObject.put("raw_data", rawData);
            analysisObject.put("tg_alpha_low", tgAlphaLow);
            analysisObject.put("tg_alpha_high", tgAlphaHigh);
            analysisObject.put("tg_beta_low", tgBetaLow);
            analysisObject.put("tg_beta_high", tgBetaHigh);
            analysisObject.put("tg_gamma_low", tgGammaLow);
            analysisObject.put("tg_gamma_high", tgGammaHigh);
            analysisObject.put("tg_delta", tgDelta);
            analysisObject.put("tg_theta", tgTheta);
            analysisData.put(analysisObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps all samples of one playback with the session times and the stored user id into one
     * upload record. It appends that record to uploadRecords and clears analysisData so the next
     * playback starts empty. upload_date and endtime are both taken at this call.
     */
    private void queueUpload() {
        JSONObject uploadObject = new JSONObject();
        try {
            uploadObject.put("content_analysis", analysisData);

            JSONObject contentUpload = new JSONObject();
            contentUpload.put("file_name", "androidtest");
            contentUpload.put("upload_date", currentTimestamp());
            contentUpload.put("starttime", startTime);
            contentUpload.put("endtime", currentTimestamp());
            uploadObject.put("content_upload", contentUpload);

            // Reads the user id from preferences at upload time, not at session start.
            uploadObject.put("user_id", PrefsHelper.getInt(this, "user_id"));
            uploadRecords.put(uploadObject);
            analysisData = new JSONArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Splits milliseconds into whole minutes and the remaining seconds; 125000 ms gives 2 minutes
     * and 125 - 120 = 5 seconds, shown as "02:05". Minutes are not capped at 59.
     */
    private String formatTime(long millis) {
        return String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(millis),
                TimeUnit.MILLISECONDS.toSeconds(millis) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
    }

    public static String currentTimestamp() {
        return TimeStamps.now();
    }

    /**
     * Reveals the player and restarts sample numbering, unless a playback error has already
     * occurred.
     */
    private void showPlayer() {
        if (!playbackFailed) {
            playLayout.setVisibility(View.VISIBLE);
            secondCount = 1;
        }
    }

    private void resumeSampling() {
    }

    /**
     * Swaps the player and headset panels for the retake and results buttons, then files the
     * finished samples as one upload record.
     */
    private void onPlaybackFinished() {
        playLayout.setVisibility(View.GONE);
        headsetStatusLayout.setVisibility(View.GONE);
        buttonsLayout.setVisibility(View.VISIBLE);
        queueUpload();
    }

    /**
     * Shows the connected look with the last status text. Only the "Running" state reveals the
     * player the first time and restarts playback left pending by a pause; a "Connected" state
     * reaches here too but passes neither check.
     */
    private void onHeadsetRunning() {
        headsetIcon.setImageResource(R.drawable.ic_headset);
        headsetLayout.setBackgroundResource(R.drawable.headset_connected_bg);
        headsetStatusText.setText(statusText);

        if (PrefsHelper.getString(getApplicationContext(), "state").contentEquals(
                "Running")) {
            if (!headsetRunning) {
                headsetRunning = true;
                showPlayer();
            }
            // Restarts the progress loop along with playback because every pause path removed it.
            if (resumePending && mediaReady) {
                mediaPlayer.start();
                resumePending = false;
                handler.postDelayed(progressUpdater, 500);
            }
        }
    }

    /**
     * Shows the disconnected look with the stored state. If audio is playing, it pauses it, marks
     * it for resumption and stops the progress loop. It also runs from onResume and after any
     * broadcast whose stored state is neither Running nor Connected.
     */
    private void onHeadsetDisconnected() {
        headsetIcon.setImageResource(R.drawable.ic_action_headset_disconnect);
        headsetLayout.setBackgroundResource(R.drawable.headset_disconnected_bg);
        headsetStatusText.setText(PrefsHelper.getString(getApplicationContext(), "state"));

        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            resumePending = true;
            handler.removeCallbacks(progressUpdater);
        }
    }

    /**
     * Returns to the player view and clears both the current samples and the finished upload
     * records, so results from earlier playbacks are discarded. The player is reset and given the
     * same source again, which leads to a new onPrepared before it can play.
     */
    private void retake() {
        playLayout.setVisibility(View.VISIBLE);
        audioIcon.setImageResource(R.drawable.ic_action_ic_play);
        headsetStatusLayout.setVisibility(View.VISIBLE);
        buttonsLayout.setVisibility(View.GONE);
        showPlayer();
        analysisData = new JSONArray();
        uploadRecords = new JSONArray();

        mediaPlayer.reset();
        mediaPlayer.setDataSource(Uri.parse(mediaUrl));
    }

    /**
     * Passes the upload records as a JSON string in the "content_analysis_data" preference rather
     * than in the intent and adds the session details as extras. It then finishes this activity so
     * back does not return here.
     */
    private void viewResults() {
        Intent resultsIntent = new Intent(this, ResultsActivity.class);
        PrefsHelper.putString(this, "content_analysis_data", uploadRecords.toString());

        resultsIntent.putExtra("is_demo", isDemo);
        resultsIntent.putExtra("starttime", startTime);
        resultsIntent.putExtra("testid", testId);
        startActivity(resultsIntent);
        finish();
    }

    /**
     * Called by the player when the source is ready; the seek bar's maximum is the duration in
     * milliseconds, so progressUpdater can set the position directly.
     */
    @Override
    public void onPrepared() {
        playLayout.setVisibility(View.VISIBLE);
        mediaReady = true;
        seekBar.setMax((int) mediaPlayer.getDuration());
    }

    /**
     * Returning true marks the error as handled; the player is released here, and playbackFailed
     * keeps showPlayer from showing it again.
     */
    @Override
    public boolean onError(Exception exception) {
        playbackFailed = true;
        mediaPlayer.release();
        playLayout.setVisibility(View.GONE);
        Toast.makeText(this, "Can't play the Audio", Toast.LENGTH_SHORT).show();
        return true;
    }

    /**
     * Completion also stops the progress loop so it does not keep reading a finished player.
     */
    @Override
    public void onCompletion() {
        onPlaybackFinished();
        handler.removeCallbacks(progressUpdater);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_audio);

        // Toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        backButton = (CustomTextView) toolbar.findViewById(R.id.ic_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        activityNameText = (CustomTextView) toolbar.findViewById(R.id.activity_name_tv);
        activityNameText.setText("Audio");
        // End: Toolbar

        receiver = new MindWaveReceiver();

        // Starts the headset service whose broadcasts feed MindWaveReceiver; the receiver itself
        // is registered later, in onResume.
        Intent mindwaveIntent = new Intent(this, MindWaveService.class);
        startService(mindwaveIntent);

        // Listeners are set before setDataSource at the end of onCreate, so onPrepared and onError
        // are not missed.
        mediaPlayer = new AudioPlayer(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);

        seekBar = (SeekBar) findViewById(R.id.seek_bar);
        playerTimeText = (CustomTextView) findViewById(R.id.player_time_tv);

        progressUpdater = new Runnable() {
            @Override
            public void run() {
                playerTimeText.setText(formatTime(mediaPlayer.getCurrentPosition()) + " / " + formatTime(mediaPlayer.getDuration()));
                seekBar.setProgress((int) mediaPlayer.getCurrentPosition());
                handler.postDelayed(this, 500);
            }
        };

        audioIcon = (ImageView) findViewById(R.id.audio_icon);
        playLayout = (RelativeLayout) findViewById(R.id.play_layout);
        // A tap starts playback only when the clip is prepared and the headset state is Running;
        // otherwise it does nothing. The icon changes to pause, but this handler has no branch
        // that pauses on a later tap.
        playLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaReady && PrefsHelper.getString(getApplicationContext(), "state").contentEquals(
                        "Running")) {
                    mediaPlayer.start();
                    playStarted = true;
                    audioIcon.setImageResource(R.drawable.ic_action_pause_circle);
                    handler.postDelayed(progressUpdater, 500);
                }
            }
        });

        headsetStatusLayout = (RelativeLayout) findViewById(R.id.headset_status_layout);
        headsetLayout = (RelativeLayout) findViewById(R.id.headset_layout);
        headsetIcon = (ImageView) findViewById(R.id.ic_headset);
        headsetStatusText = (CustomTextView) findViewById(R.id.headset_status_text);

        buttonsLayout = (LinearLayout) findViewById(R.id.buttons_layout);
        retakeButton = (CustomTextView) findViewById(R.id.retake_btn);
        retakeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retake();
            }
        });
        viewResultsButton = (CustomTextView) findViewById(R.id.view_results_btn);
        viewResultsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewResults();
            }
        });

        // Without extras the default testId and mediaUrl stay; with extras, isDemo, testId and
        // mediaUrl are all taken from them.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            isDemo = extras.getBoolean("is_demo");
            testId = extras.getInt("test_id");
            mediaUrl = extras.getString("test_url");
        }

        // Preparation follows this call and ends in onPrepared or onError.
        mediaPlayer.setDataSource(Uri.parse(mediaUrl));
    }

    @Override
    protected void onDestroy() {
        mediaPlayer.release();
        super.onDestroy();
    }

    /**
     * Unregisters the receiver so no readings or samples arrive while the activity is not in
     * front. It pauses playback with resumePending so onResume or the next Running state restarts
     * it.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (receiverRegistered) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(
                    receiver);
            receiverRegistered = false;
        }

        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            resumePending = true;
            handler.removeCallbacks(progressUpdater);
        }
    }

    /**
     * Refreshes the status text and treats any stored state other than Running as a disconnect. It
     * then registers the receiver for every headset action this activity handles.
     */
    @Override
    public void onResume() {
        super.onResume();
        headsetStatusText.setText(PrefsHelper.getString(getApplicationContext(), "state"));

        if (PrefsHelper.getString(getApplicationContext(), "state").contentEquals(
                "Running")) {
            if (playStarted) {
                resumeSampling();
            }
        } else {
            onHeadsetDisconnected();
        }

        if (!receiverRegistered) {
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
            intentFilter.addAction("space.entropika.mindwavelive.rawdata");
            intentFilter.addAction("space.entropika.mindwavelive.rawdata.abgdt");
            LocalBroadcastManager.getInstance(this).registerReceiver(
                    receiver, intentFilter);
            receiverRegistered = true;
        }

        // Resumes only if playback was paused by onPause or a disconnect, the media is prepared
        // and the headset is Running; otherwise the next Running state resumes it.
        if (mediaReady && resumePending && PrefsHelper.getString(getApplicationContext(), "state").contentEquals("Running")) {
            mediaPlayer.start();
            resumePending = false;
            handler.postDelayed(progressUpdater, 500);
        }
    }

    /**
     * Handles each registered headset action on the main thread. Reading actions overwrite their
     * fields, status actions set statusText, and "et" also records a sample. After any action it
     * rereads the stored "state" and updates the headset panel, so the UI and playback follow that
     * preference rather than the action that arrived. Exceptions, such as missing extras, are
     * printed and the broadcast is ignored.
     */
    private class MindWaveReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context ctx, Intent data) {
            try {
                if (data.getAction().equals(
                        "space.entropika.mindwavelive.et")) {
                    Bundle bundle = data.getExtras();
                    eyeTracking = bundle.getInt("value");
                    // The "et" broadcast is the sampling tick: a sample is taken only when
                    // playback was started by a tap, audio is playing and the state is Running,
                    // and then the second counter advances.
                    if (playStarted && mediaPlayer.isPlaying() && PrefsHelper.getString(getApplicationContext(), "state").contentEquals(
                            "Running")) {
                        recordSample();
                        secondCount++;
                    }
                } else if (data.getAction().equals(
                        "space.entropika.mindwavelive.yy")) {
                    Bundle bundle = data.getExtras();
                    yyLevel = bundle.getInt("value");
                } else if (data.getAction().equals(
                        "space.entropika.mindwavelive.att")) {
                    Bundle bundle = data.getExtras();
                    attention = bundle.getInt("value");
                } else if (data.getAction().equals(
                        "space.entropika.mindwavelive.ap")) {
                    Bundle bundle = data.getExtras();
                    apLevel = bundle.getInt("value");
                } else if (data.getAction().equals(
                        "space.entropika.mindwavelive.me")) {
                    Bundle bundle = data.getExtras();
                    me = bundle.getFloat("me");
                    meDiff = bundle.getFloat("me_diff");
                    meMax = bundle.getFloat("me_max");
                    meMin = bundle.getFloat("me_min");
                } else if (data.getAction().equals(
                        "space.entropika.mindwavelive.me2")) {
                    Bundle bundle = data.getExtras();
                    me2Total = bundle.getFloat("me2_total");
                    me2Rate = bundle.getFloat("me2_rate");
                    me2ChangingRate = bundle.getFloat("me2_changing_rate");
                } else if (data.getAction().equals(
                        "space.entropika.mindwavelive.f")) {
                    Bundle bundle = data.getExtras();
                    yf = bundle.getFloat("f");
                    fDiff = bundle.getFloat("f_diff");
                    fMax = bundle.getFloat("f_max");
                    fMin = bundle.getFloat("f_min");
                } else if (data.getAction().equals(
                        "space.entropika.mindwavelive.f2")) {
                    Bundle bundle = data.getExtras();
                    f2Level = bundle.getInt("f2_pl");
                    f2Degree = bundle.getFloat("f2_degree");
                } else if (data.getAction().equals(
                        "space.entropika.mindwavelive.med")) {
                    Bundle bundle = data.getExtras();
                    meditation = bundle.getInt("value");
                } else if (data.getAction().equals(
                        "space.entropika.mindwavelive.blink")) {
                    Bundle bundle = data.getExtras();
                    blink = bundle.getInt("value");
                } else if (data.getAction().equals(
                        "space.entropika.mindwavelive.cr")) {
                    Bundle bundle = data.getExtras();
                    cr = bundle.getFloat("cr");
                    crType = bundle.getInt("cr_type");
                    crBcqValid = bundle.getBoolean("cr_bcq_valid");
                } else if (data.getAction().equals(
                        "space.entropika.mindwavelive.al")) {
                    Bundle bundle = data.getExtras();
                    al = bundle.getFloat("al");
                    alBcqValid = bundle.getBoolean("al_bcq_valid");
                    alType = bundle.getInt("al_type");
                } else if (data.getAction().equals(
                        "space.entropika.mindwavelive.cp")) {
                    Bundle bundle = data.getExtras();
                    cp = bundle.getFloat("cp");
                    cpType = bundle.getInt("cp_type");
                    cpBcqValid = bundle.getBoolean("cp_bcq_valid");
                } else if (data.getAction().equals(
                        "space.entropika.mindwavelive.bp")) {
                    Bundle bundle = data.getExtras();
                    bp = bundle.getFloat("bp");
                    bpAlpha = bundle.getFloat("bp_alpha");
                    bpBeta = bundle.getFloat("bp_beta");
                    bpGamma = bundle.getFloat("bp_gamma");
                    bpTheta = bundle.getFloat("bp_theta");
                } else if (data.getAction().equals(
                        "space.entropika.mindwavelive.signalquality")) {
                    statusUpdated = true;
                } else if (data.getAction().equals(
                        "space.entropika.mindwavelive.connecting")) {
                    statusText = "Connecting...";
                    statusUpdated = true;
                } else if (data.getAction().equals(
                        "space.entropika.mindwavelive.disconnected")) {
                    statusText = "Disconnected";
                    onHeadsetDisconnected();
                } else if (data.getAction().equals(
                        "space.entropika.mindwavelive.running")) {
                    statusText = "Running";
                    statusUpdated = true;
                } else if (data.getAction().equals(
                        "space.entropika.mindwavelive.collectingdata")) {
                    statusText = "Collecting Data";
                    statusUpdated = true;
                } else if (data.getAction().equals(
                        "space.entropika.mindwavelive.paused")) {
                    statusText = "Paused";
                    statusUpdated = true;
                } else if (data.getAction().equals(
                        "space.entropika.mindwavelive.stopped")) {
                    statusText = "Stopped";
                } else if (data.getAction().equals(
                        "space.entropika.mindwavelive.fetching")) {
                    statusText = "Fetching data...";
                } else if (data.getAction().equals(
                        "space.entropika.mindwavelive.failed")) {
                    statusText = "Failed to connect";
                    statusUpdated = true;
                } else if (data.getAction().equals(
                        "space.entropika.mindwavelive.rawdata")) {
                    Bundle bundle = data.getExtras();
                    String strData = bundle.getString("raw_data");
                    try {
                        // An unparsable string leaves the previous rawData in place.
                        rawData = new JSONArray(strData);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (data.getAction().equals(
                        "space.entropika.mindwavelive.rawdata.abgdt")) {
                    Bundle bundle = data.getExtras();
                    tgAlphaLow = bundle.getInt("tg_alpha_low");
                    tgAlphaHigh = bundle.getInt("tg_alpha_high");
                    tgBetaLow = bundle.getInt("tg_beta_low");
                    tgBetaHigh = bundle.getInt("tg_beta_high");
                    tgGammaLow = bundle.getInt("tg_gamma_low");
                    tgGammaHigh = bundle.getInt("tg_gamma_high");
                    tgDelta = bundle.getInt("tg_delta");
                    tgTheta = bundle.getInt("tg_theta");
                }

                // The statusText set by the branches above is overwritten below by the stored
                // state, so those labels do not reach the screen through onHeadsetRunning.
                headsetStatusText.setText(PrefsHelper.getString(getApplicationContext(), "state"));

                statusText = PrefsHelper.getString(getApplicationContext(), "state");
                // "Connected" counts as running for the panel's look, but onHeadsetRunning still
                // needs "Running" to show or resume the player.
                if (statusText.contentEquals("Running") || statusText.contentEquals("Connected")) {
                    onHeadsetRunning();
                } else {
                    onHeadsetDisconnected();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
