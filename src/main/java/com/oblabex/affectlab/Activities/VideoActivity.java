/*
 * Plays either a single test video or a shuffled list of clips while a headset service broadcasts
 * readings, and turns those readings into one sample per second of playback. onCreate binds the
 * views and starts MindWaveService. onResume registers MindWaveReceiver and either loads the demo
 * video or fetches the clip list, after which playClutterClip loads each clip in turn. A play tap
 * only starts a clip once the player is prepared and the shared preference "state" is "Running";
 * while the clip plays, et broadcasts drive recordSample into dataPoints. onCompletion folds
 * dataPoints into one contentAnalysis entry per clip, then loads the next clip or shows the end
 * screen, from which openResults hands contentAnalysis to ResultsActivity. buildState and
 * restoreState, called from the save and restore callbacks, carry the readings, flags and clip
 * list across recreation.
 */
package com.oblabex.affectlab.Activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.devbrackets.android.exomedia.listener.OnErrorListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;
import com.devbrackets.android.exomedia.ui.widget.VideoView;
import com.oblabex.affectlab.AppController;
import com.oblabex.affectlab.R;
import com.oblabex.affectlab.Services.MindWaveService;
import com.oblabex.affectlab.Views.CustomTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import models.MediaItem;


import org.json.JSONArray;
import org.json.JSONObject;


import utils.PrefsHelper;
import utils.TimeStamps;

/**
 * Registered in bindViews as the player's prepared, completion and error listener, so onPrepared,
 * onCompletion and onError run for every clip loaded through setVideoURI.
 */
public class VideoActivity extends AppCompatActivity implements OnPreparedListener, OnCompletionListener, OnErrorListener {
    public static final String TAG = "VideoActivity";
    /**
     * Created in bindViews, registered with LocalBroadcastManager in onResume and unregistered in
     * onPause.
     */
    MindWaveReceiver receiver = null;
    boolean receiverRegistered = false;
    VideoView videoView;
    /**
     * testId comes from the "test_id" extra and is used in the clip-list URL and as the seeded
     * item's id. mediaId is the id of the clip now loaded, set by playClutterClip and written into
     * every sample.
     */
    int testId = 0, mediaId = 0;
    RelativeLayout playLayout, headsetStatusLayout, headsetLayout;
    CustomTextView playerTimeText, headsetStatusText, retakeButton, viewResultsButton, backButton, activityNameText;
    ImageView headsetIcon;
    View signalBar1, signalBar2, signalBar3, signalBar4, signalBar5;
    LinearLayout signalLayout, buttonsLayout;
    SeekBar seekBar;
    Toolbar toolbar;
    Runnable progressUpdater;
    /**
     * These reading fields through tgTheta each hold the latest value of their broadcast action,
     * overwritten in MindWaveReceiver. recordSample reads whatever values are current when it
     * runs, so a value that has not been broadcast again repeats in later samples.
     */
    int attention, meditation, yyLevel, etLevel, apLevel, blink;
    float me, meDiff, meMax, meMin;
    float me2Total, me2Rate, me2ChangingRate;
    float yf, yfDiff, yfMax, yfMin;
    int f2ProgressLevel;
    float f2Degree;
    float bp, bpTheta, bpAlpha, bpBeta, bpGamma;
    float cr, al, cp;
    int crType, alType, cpType;
    boolean crBcqValid, alBcqValid, cpBcqValid;
    /**
     * Playback second of the last recorded sample. It starts at 1 and is reset to 1 by
     * startPlayback and showVideoView.
     */
    int second = 1;
    /**
     * Replaced on each rawdata broadcast; a payload that fails to parse leaves the previous array
     * in place.
     */
    JSONArray rawData = new JSONArray();
    int tgAlphaLow = 0, tgAlphaHigh = 0, tgBetaLow = 0, tgBetaHigh = 0, tgGammaLow = 0, tgGammaHigh = 0, tgDelta = 0, tgTheta = 0;
    /**
     * Set only by the play tap. It gates sampling in MindWaveReceiver and the exit dialog in
     * onBackPressed.
     */
    boolean started = false;
    /**
     * The value taken at construction is overwritten by startPlayback each time a clip is loaded,
     * so it marks the current clip's load time.
     */
    String startTime = currentTimestamp();
    /**
     * Set by several status broadcasts, cleared in onPause, and otherwise only written into the
     * saved state.
     */
    boolean needsReconnect = false;
    /**
     * Overwritten at the end of every broadcast with the preference "state", so the per-action
     * texts below it do not last.
     */
    String statusText = "";
    /**
     * demo stays true unless the "is_demo" extra replaces it. prepared becomes true on the first
     * onPrepared and is not cleared anywhere in this class.
     */
    boolean demo = true, prepared = false;
    /**
     * Samples for the clip now playing; uploadContentAnalysis moves them into contentAnalysis and
     * starts a new array.
     */
    JSONArray dataPoints = new JSONArray();
    /**
     * canStartTest is set once by the first Running connection. resumeAfterReconnect marks
     * playback that was paused for a missing headset. resumePlayback tells onPrepared and onResume
     * to start without the play button.
     */
    boolean canStartTest = false, resumeAfterReconnect = false, resumePlayback = false;
    // data passed on to the results activity
    JSONArray contentAnalysis = new JSONArray();
    /**
     * Set in onSaveInstanceState and cleared in onRestoreInstanceState, so onResume can tell a
     * save on the same instance from a recreation.
     */
    boolean stateSaved = false;
    /** Set when onPause paused a playing video, for onResume to start it again. */
    boolean pausedPlaying = false;
    /**
     * Bundled asset used when no extras arrive; onCreate replaces it with the "test_url" extra.
     */
    String testUrl = "asset:///affect_lab_promo.mp4";
    /**
     * Created with the activity on the main thread; it runs progressUpdater and posts nothing
     * else.
     */
    Handler handler = new Handler();
    /**
     * onCreate seeds this with the test clip, fetchClutterList appends the fetched clips and
     * shuffles the whole list, and restoreState rebuilds it from the saved state.
     */
    ArrayList<MediaItem> clutterItems = new ArrayList<>();
    /**
     * Position in clutterItems of the clip now loaded. onCompletion advances it, restartTest
     * resets it, and it is saved under "clutter_num".
     */
    private int clutterIndex = 0;
    // id && video url first in list
    private boolean clutterRetrieved = false;
    /**
     * Only written into the saved state and read back from it.
     */
    private long configChangeTime = System.currentTimeMillis();
    /**
     * Set by showEndScreen and cleared by restartTest; onResume shows the end screen again while
     * it is true.
     */
    boolean completed = false;
    /**
     * Assigned only here and in onError, so a single delayed retry is allowed for the life of the
     * activity.
     */
    boolean errorRetried = false;
    /**
     * True only while the filler sample for a skipped second is recorded.
     */
    boolean dataLoss = false;


    /**
     * Appends one JSON sample to dataPoints. Most readings are rescaled to a 0–100 range here,
     * while buildState keeps the raw values. Any exception is printed and the sample is dropped.
     */
    private void recordSample() {
        try {
            JSONObject dataPoint = new JSONObject();
            dataPoint.put("attention", attention);
            dataPoint.put("meditation", meditation);
            dataPoint.put("media_id", mediaId);

            dataPoint.put("BP", bp);
            // A level of 1 gives 0, 2 gives about 33.3, and 4 gives about 100; AP is scaled the
            // same way.
            dataPoint.put("ET", (etLevel - 1) * 33.333332F);
            // Maps -100..100 onto 0..100: -100 gives 0, 0 gives 50, and 100 gives 100. The ME,
            // f2_degree, min, max and diff fields use the same formula.
            dataPoint.put("YF", (yf + 100) / 2);
            dataPoint.put("Blink", blink);
            // yyLevel -1, 0 and 1 give 0, 50 and 100. The /2f makes the result a float; AL, CR and
            // CP use the same mapping on floats.
            dataPoint.put("YY", (yyLevel + 1) * 100 / 2f);
            dataPoint.put("AL", (al + 1) * 100 / 2f);
            dataPoint.put("AP", (apLevel - 1) * 33.333332F);
            dataPoint.put("ME", (me + 100) / 2);
            dataPoint.put("CR", (cr + 1) * 100 / 2f);
            dataPoint.put("CP", (cp + 1) * 100 / 2f);
            dataPoint.put("second", second);
            dataPoint.put("al_type", alType);
            dataPoint.put("al_bcq_valid", alBcqValid ? 1.0 : 0.0);
            dataPoint.put("f2_degree", (f2Degree + 100) / 2);
            // Each progress level is worth 20, so level 5 gives 100.
            dataPoint.put("f2_progress_level", f2ProgressLevel * 20f);
            dataPoint.put("cr_type", crType);
            dataPoint.put("cr_bcq_valid", crBcqValid ? 1.0 : 0.0);
            dataPoint.put("cp_type", cpType);
            dataPoint.put("cp_bcq_valid", cpBcqValid ? 1.0 : 0.0);
            dataPoint.put("bp_theta_power", bpTheta);
            dataPoint.put("bp_alpha_power", bpAlpha);
            dataPoint.put("bp_beta_power", bpBeta);
            dataPoint.put("bp_gamma_power", bpGamma);
            dataPoint.put("yf_min", (yfMin + 100) / 2);
            dataPoint.put("yf_max", (yfMax + 100) / 2);
            dataPoint.put("yf_diff", (yfDiff + 100) / 2);
            dataPoint.put("me_min", (meMin + 100) / 2);
            dataPoint.put("me_max", (meMax + 100) / 2);
            dataPoint.put("me_diff", (meDiff + 100) / 2);
            dataPoint.put("me2_rate", (me2Rate + 100) / 2);
            // The divisor is 60 * 4 * 60 = 14400, so a total of 14300 records 1.0.
            dataPoint.put("me2_total", (me2Total + 100) / (60 * 4 * 60f));
            // Shifted by 100 and divided by 4: a rate of 0 gives 25, and 100 gives 50.
            dataPoint.put("me2_changing_rate", (me2ChangingRate + 100) / 4);
            // Wall-clock time of recording, while "second" carries the playback position.
            dataPoint.put("timestamp", TimeStamps.now());
            dataPoint.put("raw_data", rawData);
            dataPoint.put("tg_alpha_low", tgAlphaLow);
            dataPoint.put("tg_alpha_high", tgAlphaHigh);
            dataPoint.put("tg_beta_low", tgBetaLow);
            dataPoint.put("tg_beta_high", tgBetaHigh);
            dataPoint.put("tg_gamma_low", tgGammaLow);
            dataPoint.put("tg_gamma_high", tgGammaHigh);
            dataPoint.put("tg_delta", tgDelta);
            dataPoint.put("tg_theta", tgTheta);
            dataPoint.put("data_loss", dataLoss);
            dataPoints.put(dataPoint);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the current clip. It wraps dataPoints with upload metadata and the stored user id,
     * appends the result to contentAnalysis, and starts a new dataPoints so the next clip's
     * samples form their own entry.
     */
    private void uploadContentAnalysis() {
        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("content_analysis", dataPoints);

            JSONObject contentUpload = new JSONObject();
            contentUpload.put("file_name", "androidtest");
            // upload_date and endtime are both taken at completion, and starttime is when the clip
            // was loaded.
            contentUpload.put("upload_date", currentTimestamp());
            contentUpload.put("starttime", startTime);
            contentUpload.put("endtime", currentTimestamp());

            requestBody.put("content_upload", contentUpload);
            requestBody.put("user_id", PrefsHelper.getInt(VideoActivity.this, "user_id"));
            contentAnalysis.put(requestBody);
            dataPoints = new JSONArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Snapshots every field needed to rebuild the activity as one JSON object. Readings are stored
     * unscaled, and restoreState reads back exactly these keys. testId goes under "media_id" and
     * mediaId under "med_id", and restoreState reads them the same way.
     */
    private JSONObject buildState() {
        JSONObject state = new JSONObject();
        try {
            state.put("attention", attention);
            state.put("meditation", meditation);
            state.put("media_id", testId);
            state.put("med_id", mediaId);
            state.put("BP", bp);

            state.put("ET", etLevel);
            state.put("YF", yf);
            state.put("Blink", blink);
            state.put("YY", yyLevel);
            state.put("AL", al);
            state.put("AP", apLevel);
            state.put("ME", me);
            state.put("CR", cr);
            state.put("CP", cp);
            state.put("second", second);
            state.put("al_type", alType);
            state.put("al_bcq_valid", alBcqValid);
            state.put("f2_degree", f2Degree);
            state.put("f2_progress_level", f2ProgressLevel);
            state.put("cr_type", crType);
            state.put("cr_bcq_valid", crBcqValid);
            state.put("cp_type", cpType);
            state.put("cp_bcq_valid", cpBcqValid);
            state.put("bp_theta_power", bpTheta);
            state.put("bp_alpha_power", bpAlpha);
            state.put("bp_beta_power", bpBeta);
            state.put("bp_gamma_power", bpGamma);
            state.put("yf_min", yfMin);
            state.put("yf_max", yfMax);
            state.put("yf_diff", yfDiff);
            state.put("me_min", meMin);
            state.put("me_max", meMax);
            state.put("me_diff", meDiff);
            state.put("me2_rate", me2Rate);
            state.put("me2_total", me2Total);
            state.put("me2_changing_rate", me2ChangingRate);
            state.put("isStarted", started);
            state.put("is_completed", completed);
            state.put("startTime", startTime);
            state.put("hasToReconnect", needsReconnect);
            state.put("statusStr", statusText);
            state.put("isDemo", demo);
            state.put("canStartTest", canStartTest);
            state.put("test_url", testUrl);
            // Stored as the View visibility int; restoreState turns anything but VISIBLE into
            // GONE.
            state.put("video_view_visibility", videoView.getVisibility());
            // Progress is in milliseconds, because onPrepared sets the seek bar's max to the
            // duration.
            state.put("seek_position", seekBar.getProgress());
            state.put("raw_data", rawData);
            state.put("tg_alpha_low", tgAlphaLow);
            state.put("tg_alpha_high", tgAlphaHigh);
            state.put("tg_beta_low", tgBetaLow);
            state.put("tg_beta_high", tgBetaHigh);
            state.put("tg_gamma_low", tgGammaLow);
            state.put("tg_gamma_high", tgGammaHigh);
            state.put("tg_delta", tgDelta);
            state.put("tg_theta", tgTheta);
            state.put("configChangeTime", configChangeTime);

            JSONArray clutter = new JSONArray();

            for (int i = 0; i < clutterItems.size(); i++) {
                JSONObject clip = new JSONObject();
                clip.put("med_id", clutterItems.get(i).getMediaId());
                clip.put("url", clutterItems.get(i).getUrl());
                clutter.put(clip);
            }
            // Stored as a string, so restoreState parses it back with new JSONArray.
            state.put("clutter_array", clutter.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return state;
    }

    /**
     * Formats as mm:ss. For example, 125000 ms gives 2 minutes and 125 - 120 = 5 seconds, so
     * "02:05".
     */
    private String formatTime(long millis) {
        return String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(millis),
                TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
    }

    public static String currentTimestamp() {
        return TimeStamps.now();
    }

    /**
     * Requests the clips linked to testId and appends them to clutterItems. Every outcome, whether
     * success, parse failure or network error, marks the list as retrieved and starts playback, so
     * at least the seeded test clip can play.
     */
    private void fetchClutterList() {
        String url = "http://api.sample-host.example/dashboard/get_associated_ids/" + testId;
        JsonArrayRequest clutterRequest = new JsonArrayRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.d(TAG + "::NR::", response.toString());
                        try {
                            for (int i = 0; i < response.length(); i++) {
                                JSONObject j = response.getJSONObject(i);
                                // Each element needs an int "media_id" and a string "url". A
                                // missing key throws, and the clips added before it are kept.
                                clutterItems.add(new MediaItem(j.getInt("media_id"), j.getString("url")));
                            }

                            // The seeded test clip is shuffled along with the fetched ones, so its
                            // place in the order is random.
                            Collections.shuffle(clutterItems, new Random(System.currentTimeMillis()));
                            clutterRetrieved = true;
                            startPlayback();
                        } catch (Exception e) {
                            e.printStackTrace();
                            clutterRetrieved = true;
                            startPlayback();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, error.toString());
                clutterRetrieved = true;
                startPlayback();
            }
        });
        // Volley delivers the listener calls on the main thread, so they can touch the views and
        // the player directly.
        AppController.getInstance().addToRequestQueue(clutterRequest);
    }

    /**
     * Looks up every view and wires its listeners, and also starts MindWaveService. onCreate calls
     * this before reading the extras, so every view exists before any state is restored into it.
     */
    private void bindViews() {
        // Toolbar binding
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
        activityNameText.setText("Video");
        signalLayout = (LinearLayout) toolbar.findViewById(R.id.signal_layout);
        signalLayout.setVisibility(View.VISIBLE);

        signalBar1 = toolbar.findViewById(R.id.view1);
        signalBar2 = toolbar.findViewById(R.id.view2);
        signalBar3 = toolbar.findViewById(R.id.view3);
        signalBar4 = toolbar.findViewById(R.id.view4);
        signalBar5 = toolbar.findViewById(R.id.view5);

        // The receiver is only created here; onResume registers it.
        receiver = new MindWaveReceiver();
        startService(new Intent(this, MindWaveService.class));

        // Video binding
        videoView = findViewById(R.id.video_view);
        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);
        // SeekBar binding
        seekBar = (SeekBar) findViewById(R.id.seek_bar);
        // Consuming every touch stops the user from seeking; only progressUpdater moves the bar.
        seekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Disable seek bar touch
                return true;
            }
        });
        // Time text binding
        playerTimeText = (CustomTextView) findViewById(R.id.player_time_tv);

        // Periodically updates the playback time and progress
        progressUpdater = new Runnable() {
            public void run() {
                // Shows position and duration, for example "01:05 / 03:20".
                playerTimeText.setText(formatTime(videoView.getCurrentPosition()) + " / " + formatTime(videoView.getDuration()));
                seekBar.setProgress((int) videoView.getCurrentPosition());
                // Kept fresh every tick so onPrepared, onError and onResume can seek back close to
                // where playback stopped.
                lastPosition = videoView.getCurrentPosition();

                // Run every 0.5 second
                handler.postDelayed(this, 500);
            }
        };

        // Play button handling
        playLayout = (RelativeLayout) findViewById(R.id.play_layout);
        playLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A tap does nothing until the clip is prepared and the headset state is
                // "Running".
                if (prepared && PrefsHelper.getString(getApplicationContext(), "state").contentEquals("Running")) {
                    playLayout.setVisibility(View.GONE);
                    videoView.start();
                    started = true;
                    handler.postDelayed(progressUpdater, 500);
                    // The test runs in landscape, which onBackPressed uses to decide whether to
                    // ask before leaving.
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            }
        });

        headsetStatusLayout = (RelativeLayout) findViewById(R.id.headset_status_layout);
        headsetLayout = (RelativeLayout) findViewById(R.id.headset_layout);
        headsetIcon = (ImageView) findViewById(R.id.ic_headset);
        headsetStatusText = (CustomTextView) findViewById(R.id.headset_status_text);

        // Buttons
        buttonsLayout = (LinearLayout) findViewById(R.id.buttons_layout);

        retakeButton = (CustomTextView) findViewById(R.id.retake_btn);
        retakeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirms before restartTest discards the recorded results.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(VideoActivity.this);
                alertDialogBuilder.setTitle("Alert");
                alertDialogBuilder.setMessage("Are you sure you want to retake the test?");
                alertDialogBuilder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        restartTest();
                    }
                });
                alertDialogBuilder.setNegativeButton("NO", null);
                alertDialogBuilder.show();
            }
        });
        viewResultsButton = (CustomTextView) findViewById(R.id.view_results_btn);
        viewResultsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openResults();
            }
        });

    }


    /**
     * Loads the test video, or the current clutter clip when not in demo mode
     */
    private void startPlayback() {
        // Resets the per-clip start time, second counter and position, then loads either the test
        // video or the clip at clutterIndex. onPrepared reacts when the player is ready.
        startTime = currentTimestamp();
        second = 1;
        lastPosition = 0;
        if (demo) {
            videoView.setVideoURI(Uri.parse(testUrl));
        } else {
            playClutterClip();
        }
    }

    /**
     * Called on the first Running connection and on restart. Resetting second keeps the first
     * sample aligned to the start of the clip.
     */
    private void showVideoView() {
        videoView.setVisibility(View.VISIBLE);
        second = 1;
    }

    private void resumeTest() {

    }

    /**
     * Hides the player and headset panel and shows the Retake and View Results buttons. Setting
     * completed makes onResume show this screen again.
     */
    private void showEndScreen() {
        videoView.setVisibility(View.GONE);
        headsetStatusLayout.setVisibility(View.GONE);
        //show buttons after playback completes
        buttonsLayout.setVisibility(View.VISIBLE);
        completed = true;
    }

    /**
     * Runs after every broadcast whose preference state is Running or Connected. Only Running
     * reveals the video on first connection and resumes playback that a disconnect paused.
     */
    private void onHeadsetConnected() {
        headsetIcon.setImageResource(R.drawable.ic_headset_connected);
        headsetLayout.setBackgroundResource(R.drawable.headset_connected_bg);
        headsetStatusText.setText(statusText);
        if (PrefsHelper.getString(getApplicationContext(), "state").contentEquals("Running")) {
            if (!canStartTest) {
                canStartTest = true;
                //show the video
                showVideoView();
            }
            // Starts only playback that onHeadsetDisconnected paused, and only on a prepared clip.
            // It reposts progressUpdater, which the disconnect removed.
            if (resumeAfterReconnect && prepared) {
                videoView.start();
                resumeAfterReconnect = false;
                handler.postDelayed(progressUpdater, 500);
            }
        }
    }

    /**
     * Runs after every broadcast whose state is not Running or Connected, and from onResume. The
     * isPlaying check means only the first call pauses and sets resumeAfterReconnect.
     */
    private void onHeadsetDisconnected() {
        headsetIcon.setImageResource(R.drawable.ic_headset_disconnected);
        headsetLayout.setBackgroundResource(R.drawable.headset_disconnected_bg);
        headsetStatusText.setText(PrefsHelper.getString(getApplicationContext(), "state"));
        if (videoView.isPlaying()) {
            videoView.pause();
            resumeAfterReconnect = true;
            handler.removeCallbacks(progressUpdater);
        }

    }

    /**
     * Clears both the current clip's samples and all finished entries, so earlier results are
     * lost. clutterIndex is reset before startPlayback, so the same shuffled list replays from its
     * first clip.
     */
    private void restartTest() {
        videoView.setVisibility(View.VISIBLE);
        headsetStatusLayout.setVisibility(View.VISIBLE);
        buttonsLayout.setVisibility(View.GONE);
        showVideoView();
        completed = false;
        dataPoints = new JSONArray();
        contentAnalysis = new JSONArray();
        videoView.restart();
        clutterIndex = 0;
        startPlayback();
    }

    /**
     * contentAnalysis travels through the preference "content_analysis_data" rather than the
     * intent. finish() keeps this activity from coming back on Back.
     */
    private void openResults() {
        Intent intent = new Intent(VideoActivity.this, ResultsActivity.class);
        PrefsHelper.putString(this, "content_analysis_data", contentAnalysis.toString());
        intent.putExtra("is_demo", demo);
        intent.putExtra("starttime", startTime);
        intent.putExtra("testid", testId);
        startActivity(intent);
        finish();
    }

    /**
     * Inverse of buildState. It needs the views from bindViews, and clutterIndex must already be
     * restored, because it ends by reloading the clip at that index. Any missing key throws and
     * skips every step after it, including the reload.
     */
    private void restoreState(JSONObject state) {
        try {
            started = state.getBoolean("isStarted");
            completed = state.getBoolean("is_completed");
            startTime = state.getString("startTime");
            needsReconnect = state.getBoolean("hasToReconnect");
            statusText = state.getString("statusStr");
            demo = state.getBoolean("isDemo");
            canStartTest = state.getBoolean("canStartTest");
            testUrl = state.getString("test_url");

            if (state.getInt("video_view_visibility") == View.VISIBLE)
                videoView.setVisibility(View.VISIBLE);
            else
                videoView.setVisibility(View.GONE);
            attention = state.getInt("attention");
            meditation = state.getInt("meditation");
            // Keys mirror buildState: "media_id" holds testId and "med_id" holds mediaId.
            testId = state.getInt("media_id");
            mediaId = state.getInt("med_id");
            bp = (float) state.getDouble("BP");
            etLevel = state.getInt("ET");
            yf = (float) state.getDouble("YF");
            blink = state.getInt("Blink");
            yyLevel = state.getInt("YY");
            al = (float) state.getDouble("AL");
            apLevel = state.getInt("AP");
            me = (float) state.getDouble("ME");
            cr = (float) state.getDouble("CR");
            cp = (float) state.getDouble("CP");
            second = state.getInt("second");
            alType = state.getInt("al_type");
            alBcqValid = state.getBoolean("al_bcq_valid");
            f2Degree = (float) state.getDouble("f2_degree");
            f2ProgressLevel = state.getInt("f2_progress_level");
            crType = state.getInt("cr_type");
            crBcqValid = state.getBoolean("cr_bcq_valid");
            cpType = state.getInt("cp_type");
            cpBcqValid = state.getBoolean("cp_bcq_valid");
            bpTheta = (float) state.getDouble("bp_theta_power");
            bpAlpha = (float) state.getDouble("bp_alpha_power");
            bpBeta = (float) state.getDouble("bp_beta_power");
            bpGamma = (float) state.getDouble("bp_gamma_power");
            yfMin = (float) state.getDouble("yf_min");
            yfMax = (float) state.getDouble("yf_max");
            yfDiff = (float) state.getDouble("yf_diff");
            meMin = (float) state.getDouble("me_min");
            meMax = (float) state.getDouble("me_max");
            meDiff = (float) state.getDouble("me_diff");
            me2Rate = (float) state.getDouble("me2_rate");
            me2Total = (float) state.getDouble("me2_total");
            me2ChangingRate = (float) state.getDouble("me2_changing_rate");
            seekBar.setProgress(state.getInt("seek_position"));
            rawData = state.getJSONArray("raw_data");

            tgAlphaLow = state.getInt("tg_alpha_low");
            tgAlphaHigh = state.getInt("tg_alpha_high");
            tgBetaLow = state.getInt("tg_beta_low");
            tgBetaHigh = state.getInt("tg_beta_high");
            tgGammaLow = state.getInt("tg_gamma_low");
            tgGammaHigh = state.getInt("tg_gamma_high");
            tgDelta = state.getInt("tg_delta");
            tgTheta = state.getInt("tg_theta");

            configChangeTime = state.getLong("configChangeTime");
            JSONArray clutter = new JSONArray(state.getString("clutter_array"));
            // Replaces the list onCreate seeded, so the restored order of clips is kept rather
            // than duplicated.
            clutterItems = new ArrayList<>();
            for (int i = 0; i < clutter.length(); i++) {
                JSONObject clip = clutter.getJSONObject(i);
                clutterItems.add(new MediaItem(clip.getInt("med_id"), clip.getString("url")));
            }
            // Reloads the current clip even in demo mode, where the list holds the seeded test
            // clip.
            playClutterClip();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Loads the clip at clutterIndex and records its id for the samples. When the index is past
     * the end, only a toast appears and mediaId keeps its old value.
     */
    private void playClutterClip() {
        if (clutterIndex < clutterItems.size()) {
            videoView.setVideoURI(Uri.parse(clutterItems.get(clutterIndex).getUrl()));
            mediaId = clutterItems.get(clutterIndex).getMediaId();
        } else {
            Toast.makeText(this, "No media to play", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onPrepared() {
        // Called when media is ready to be played
        System.out.println("onPrepared");
        // resumePlayback is set by a saved state or by onCompletion when moving to the next clip.
        // It decides whether the play button is shown or playback continues from lastPosition.
        prepared = true;
        if (!resumePlayback) {
            playLayout.setVisibility(View.VISIBLE);

        } else {
            playLayout.setVisibility(View.GONE);
            videoView.seekTo(lastPosition);
            videoView.start();
            resumePlayback = false;
        }
        // Max is the duration in milliseconds, matching the positions progressUpdater writes.
        seekBar.setMax((int) videoView.getDuration());
    }

    // Media Error
    @Override
    public boolean onError(Exception e) {
        // The first error reloads the current clip after 30 seconds and resumes from lastPosition.
        // Because errorRetried is never cleared, any later error, on any clip, goes to the dialog
        // instead.
        if (!errorRetried) {
            Toast.makeText(VideoActivity.this, "Can't play the video", Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    playClutterClip();
                    videoView.seekTo(lastPosition);
                    videoView.start();
                }
            }, 30 * 1000);
            errorRetried = true;
        } else {
            // Stops playback before asking whether to keep the finished clips.
            videoView.stopPlayback();
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(VideoActivity.this);
            alertDialogBuilder.setTitle("Alert");
            alertDialogBuilder.setMessage("Seems like having error in playing the video. Do you want to save the progress?");
            alertDialogBuilder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Keeps contentAnalysis for View Results; samples of the interrupted clip stay
                    // in dataPoints and are not added.
                    showEndScreen();
                }
            });
            alertDialogBuilder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            // The dialog cannot be dismissed, so one of the two choices must be taken.
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.show();
        }
        // Returns true if the method handled the error
        return false;
    }

    /**
     * Static, so it is shared by every instance in the process and outlives recreation;
     * onRestoreInstanceState relies on this when it seeks.
     */
    static long lastPosition;

    /**
     * The current clip's samples are wrapped first, before moving on. With three clips the index
     * goes 0→1, 1→2, then 2→3, which reaches the size and shows the end screen. In demo mode the
     * || short-circuits, so the index is not advanced.
     */
    @Override
    public void onCompletion() {
        // Called when media playback completes
        uploadContentAnalysis();
        if (demo || ++clutterIndex >= clutterItems.size()) {
            showEndScreen();
            handler.removeCallbacks(progressUpdater);
        } else {
            // startPlayback sets lastPosition to 0, and resumePlayback makes onPrepared play the
            // next clip from its start without a tap.
            startPlayback();
            resumePlayback = true;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * In portrait the activity closes at once. In landscape a started test asks first, and an
     * unstarted one closes. Any other orientation value does nothing.
     */
    @Override
    public void onBackPressed() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            finish();
        else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (started) {
                // Paused while the dialog is shown; NO starts it again from the same point.
                videoView.pause();
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(VideoActivity.this);
                alertDialogBuilder.setTitle("Alert");
                alertDialogBuilder.setMessage("Are you sure you want to exit from the current test");
                alertDialogBuilder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                alertDialogBuilder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        videoView.start();
                    }
                });
                alertDialogBuilder.show();
            } else {
                finish();
            }
        }

    }

    /**
     * Views are bound before the extras are read. Without extras the activity runs the bundled
     * demo video with testId 0.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        bindViews();
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            demo = bundle.getBoolean("is_demo");
            testId = bundle.getInt("test_id");
            testUrl = bundle.getString("test_url");
        }
        // This seeds the play list, so the test clip (the asset in a demo) is always part of it.
        clutterItems.add(new MediaItem(testId, testUrl));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        stateSaved = true;
        // Computed before the pause below, because pausing first would make isPlaying false.
        resumePlayback = videoView.isPlaying() || pausedPlaying;
        outState.putBoolean("isPlaying", resumePlayback);
        // Below O the finished entries go into the Bundle. On O and above, the data goes to
        // PrefsHelper, which also covers the current clip's dataPoints; empty data is stored as "",
        // so no earlier run's data is left there to restore.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            outState.putString("cs", contentAnalysis.toString());
        } else {
            if (contentAnalysis.length() > 0)
                PrefsHelper.putString(this, "partial_data_content_analysis", contentAnalysis.toString());
            else
                PrefsHelper.putString(this, "partial_data_content_analysis", "");
            if (dataPoints.length() > 0)
                PrefsHelper.putString(this, "partial_data_array", dataPoints.toString());
            else
                PrefsHelper.putString(this, "partial_data_array", "");
        }

        // The full snapshot, plus the clip index and fetch flag that restoreState and onResume
        // need.
        outState.putString("instanceData", buildState().toString());
        outState.putInt("clutter_num", clutterIndex);
        outState.putBoolean("is_clutter_retrieved", clutterRetrieved);
        // Stops playback while the activity is not visible; onPrepared or onResume starts it again
        // from the saved flag.
        if (resumePlayback)
            videoView.pause();
        super.onSaveInstanceState(outState);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        stateSaved = false;
        String file;
        resumePlayback = savedInstanceState.getBoolean("isPlaying");
        // Read before restoreState, whose final playClutterClip loads the clip at this index.
        clutterIndex = savedInstanceState.getInt("clutter_num");
        clutterRetrieved = savedInstanceState.getBoolean("is_clutter_retrieved");
        try {
            restoreState(new JSONObject(savedInstanceState.getString("instanceData")));
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                contentAnalysis = new JSONArray(savedInstanceState.getString("cs"));
            } else {
                file = PrefsHelper.getString(this, "partial_data_content_analysis");
                if (!file.contentEquals("")) {
                    contentAnalysis = new JSONArray(file);
                    // Cleared after reading, so a later restore cannot pick up data from this run
                    // again.
                    PrefsHelper.putString(this, "partial_data_content_analysis", "");
                }
                file = PrefsHelper.getString(this, "partial_data_array");
                if (!file.contentEquals("")) {
                    dataPoints = new JSONArray(file);
                    PrefsHelper.putString(this, "partial_data_array", "");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Seeks to the static position left by the previous instance.
        videoView.seekTo(lastPosition);
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    public void onPause() {
        super.onPause();
        // Read before pausing, so lastPosition holds the exact stop point rather than the last 500
        // ms tick.
        long currentPosition = videoView.getCurrentPosition();
        handler.removeCallbacks(progressUpdater);
        // Cleared here and otherwise only set by status broadcasts, so it reflects only broadcasts
        // received since the last pause.
        needsReconnect = false;
        // Playback pauses with the receiver, so no second of video goes unsampled; onResume starts
        // it again from here.
        pausedPlaying = videoView.isPlaying();
        if (pausedPlaying) {
            videoView.pause();
            lastPosition = currentPosition;
        }
        // receiverRegistered keeps the registerReceiver call in onResume and the unregisterReceiver
        // call here paired.
        if (receiverRegistered) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
            receiverRegistered = false;
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the stored headset state at once, before any broadcast arrives.
        headsetStatusText.setText(PrefsHelper.getString(getApplicationContext(), "state"));
        if (PrefsHelper.getString(getApplicationContext(), "state").contentEquals("Running")) {
            if (started)
                resumeTest();
        } else {
            // Without a Running headset the video is paused and marked to resume on reconnection.
            onHeadsetDisconnected();
        }

        if (!receiverRegistered) {
            IntentFilter receiverFilter = new IntentFilter();

            // Reading actions, status actions, and signal and raw-data actions. The receiver
            // dispatches on the action string, so an action left out here is never seen.
            receiverFilter.addAction("space.entropika.mindwavelive.et");
            receiverFilter.addAction("space.entropika.mindwavelive.yy");
            receiverFilter.addAction("space.entropika.mindwavelive.ap");
            receiverFilter.addAction("space.entropika.mindwavelive.me");
            receiverFilter.addAction("space.entropika.mindwavelive.f");
            receiverFilter.addAction("space.entropika.mindwavelive.att");
            receiverFilter.addAction("space.entropika.mindwavelive.med");
            receiverFilter.addAction("space.entropika.mindwavelive.blink");

            receiverFilter.addAction("space.entropika.mindwavelive.cr");
            receiverFilter.addAction("space.entropika.mindwavelive.al");
            receiverFilter.addAction("space.entropika.mindwavelive.cp");
            receiverFilter.addAction("space.entropika.mindwavelive.bp");
            receiverFilter.addAction("space.entropika.mindwavelive.f2");
            receiverFilter.addAction("space.entropika.mindwavelive.me2");

            receiverFilter.addAction("space.entropika.mindwavelive.connecting");
            receiverFilter.addAction("space.entropika.mindwavelive.disconnected");
            receiverFilter.addAction("space.entropika.mindwavelive.stopped");
            receiverFilter.addAction("space.entropika.mindwavelive.paused");
            receiverFilter.addAction("space.entropika.mindwavelive.fetching");
            receiverFilter.addAction("space.entropika.mindwavelive.running");
            receiverFilter.addAction("space.entropika.mindwavelive.failed");
            receiverFilter.addAction("space.entropika.mindwavelive.collectingdata");
            receiverFilter.addAction("space.entropika.mindwavelive.sq");
            receiverFilter.addAction("space.entropika.mindwavelive.signalquality");
            receiverFilter.addAction("space.entropika.mindwavelive.rawdata");
            receiverFilter.addAction("space.entropika.mindwavelive.rawdata.abgdt");

            // A local registration receives only broadcasts sent through LocalBroadcastManager
            // inside this app.
            LocalBroadcastManager.getInstance(this).registerReceiver(receiver, receiverFilter);
            receiverRegistered = true;
        }

        // Only after a saved state whose player flag was set, or a pause that stopped playback. A
        // normal resume waits for the play tap instead. Without a Running headset, playback waits
        // for it as after a disconnect.
        if ((stateSaved && resumePlayback) || pausedPlaying) {
            if (PrefsHelper.getString(getApplicationContext(), "state").contentEquals("Running")) {
                videoView.seekTo(lastPosition);
                videoView.start();
            } else {
                resumeAfterReconnect = true;
            }
            playLayout.setVisibility(View.GONE);
            // Used up, as in onPrepared, so a later resume does not start a finished or paused video.
            resumePlayback = false;
            pausedPlaying = false;
        }
        // Reposted on every resume, after onPause removed it.
        handler.postDelayed(progressUpdater, 500);
        // In demo mode a resume before the test has started (re)loads the test video and resets
        // startTime, second and lastPosition; a started one was reloaded by restoreState.
        // Otherwise the clip list is fetched only once, guarded by clutterRetrieved.
        if (demo) {
            // A started test is not reloaded here, since restoreState already loaded its clip.
            if (!started)
                startPlayback();
        } else {
            if (!clutterRetrieved) {
                // Fetched only once per activity; the saved "is_clutter_retrieved" flag prevents a
                // second fetch, which would append the clips again.
                fetchClutterList();
            }
        }

        // Reapplies the end screen after recreation, since restoreState restores visibility only
        // for the player.
        if (completed)
            showEndScreen();
    }


    /**
     * Broadcast Receiver Class
     */
    private class MindWaveReceiver extends BroadcastReceiver {
        /**
         * Copies the extras of each action into the matching fields. After any action it re-reads
         * the preference state, updates the status text, and calls onHeadsetConnected or
         * onHeadsetDisconnected. An exception anywhere is printed and the broadcast is ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // The et broadcast is the sampling clock: samples are taken only on it, and only
                // while a started clip plays with the headset Running.
                if (intent.getAction().equals("space.entropika.mindwavelive.et")) {

                    Bundle b = intent.getExtras();
                    etLevel = b.getInt("value");
                    if (started && PrefsHelper.getString(getApplicationContext(), "state").contentEquals("Running") && videoView.isPlaying()) {
                        playLayout.setVisibility(View.GONE);
                        // If second is 4 and the position is 7.3 s, 5 < 7, so one filler sample is
                        // recorded as second 5 with data_loss set. The next check then records
                        // second 7. A longer gap still gets only one filler sample.
                        if (second + 1 < (int) videoView.getCurrentPosition() / 1000) {
                            second++;
                            dataLoss = true;
                            recordSample();
                            dataLoss = false;
                        }
                        // At most one normal sample per playback second; a second et within the
                        // same second records nothing.
                        if (second != (int) videoView.getCurrentPosition() / 1000) {
                            second = (int) videoView.getCurrentPosition() / 1000;
                            recordSample();
                        }

                    }

                } else if (intent.getAction().equals("space.entropika.mindwavelive.yy")) {
                    Bundle b = intent.getExtras();
                    yyLevel = b.getInt("value");
                } else if (intent.getAction().equals("space.entropika.mindwavelive.att")) {
                    Bundle b = intent.getExtras();
                    attention = b.getInt("value");
                } else if (intent.getAction().equals("space.entropika.mindwavelive.ap")) {
                    Bundle b = intent.getExtras();
                    apLevel = b.getInt("value");
                } else if (intent.getAction().equals("space.entropika.mindwavelive.me")) {
                    Bundle b = intent.getExtras();
                    me = b.getFloat("me");
                    meDiff = b.getFloat("me_diff");
                    meMax = b.getFloat("me_max");
                    meMin = b.getFloat("me_min");

                } else if (intent.getAction().equals("space.entropika.mindwavelive.me2")) {
                    Bundle b = intent.getExtras();
                    me2Total = b.getFloat("me2_total");
                    me2Rate = b.getFloat("me2_rate");
                    me2ChangingRate = b.getFloat("me2_changing_rate");


                } else if (intent.getAction().equals("space.entropika.mindwavelive.f")) {
                    Bundle b = intent.getExtras();
                    yf = b.getFloat("f");
                    yfDiff = b.getFloat("f_diff");
                    yfMax = b.getFloat("f_max");
                    yfMin = b.getFloat("f_min");

                } else if (intent.getAction().equals("space.entropika.mindwavelive.f2")) {
                    Bundle b = intent.getExtras();
                    f2ProgressLevel = b.getInt("f2_pl");
                    f2Degree = b.getFloat("f2_degree");


                } else if (intent.getAction().equals("space.entropika.mindwavelive.med")) {
                    Bundle b = intent.getExtras();
                    meditation = b.getInt("value");
                } else if (intent.getAction().equals("space.entropika.mindwavelive.blink")) {
                    Bundle b = intent.getExtras();
                    blink = b.getInt("value");

                } else if (intent.getAction().equals("space.entropika.mindwavelive.cr")) {
                    Bundle b = intent.getExtras();
                    cr = b.getFloat("cr");
                    crType = b.getInt("cr_type");
                    crBcqValid = b.getBoolean("cr_bcq_valid");

                } else if (intent.getAction().equals("space.entropika.mindwavelive.al")) {
                    Bundle b = intent.getExtras();
                    al = b.getFloat("al");
                    alBcqValid = b.getBoolean("al_bcq_valid");
                    alType = b.getInt("al_type");

                } else if (intent.getAction().equals("space.entropika.mindwavelive.cp")) {
                    Bundle b = intent.getExtras();
                    cp = b.getFloat("cp");
                    cpType = b.getInt("cp_type");
                    cpBcqValid = b.getBoolean("cp_bcq_valid");

                } else if (intent.getAction().equals("space.entropika.mindwavelive.bp")) {
                    Bundle b = intent.getExtras();
                    bp = b.getFloat("bp");
                    bpAlpha = b.getFloat("bp_alpha");
                    bpBeta = b.getFloat("bp_beta");
                    bpGamma = b.getFloat("bp_gamma");
                    bpTheta = b.getFloat("bp_theta");

                } else if (intent.getAction().equals("space.entropika.mindwavelive.signalquality")) {
                    // Like the other status actions, this only sets flags and texts; the
                    // connection decision below comes from the preference state.
                    needsReconnect = true;
                } else if (intent.getAction().equals("space.entropika.mindwavelive.sq")) {
                    // The signal value picks how many bars light up; see updateSignalBars.
                    int sq = intent.getExtras().getInt("sq");
                    updateSignalBars(sq);
                } else if (intent.getAction().equals("space.entropika.mindwavelive.connecting")) {
                    statusText = "Connecting...";
                    needsReconnect = true;
                    // 4 falls to the default case, so every bar turns grey; "failed" passes 5 with
                    // the same result.
                    updateSignalBars(4);
                } else if (intent.getAction().equals("space.entropika.mindwavelive.disconnected")) {
                    statusText = "Disconnected";
                    updateSignalBars(4);
                    onHeadsetDisconnected();
                } else if (intent.getAction().equals("space.entropika.mindwavelive.running")) {
                    statusText = "Running";
                    needsReconnect = true;
                } else if (intent.getAction().equals("space.entropika.mindwavelive.collectingdata")) {
                    statusText = "Collecting Data";
                    needsReconnect = true;
                } else if (intent.getAction().equals("space.entropika.mindwavelive.paused")) {
                    statusText = "Paused";
                    needsReconnect = true;
                } else if (intent.getAction().equals("space.entropika.mindwavelive.stopped")) {
                    statusText = "Stopped";
                    updateSignalBars(4);
                } else if (intent.getAction().equals("space.entropika.mindwavelive.fetching")) {
                    statusText = "Fetching data...";
                    // 3 lights the first two bars.
                    updateSignalBars(3);
                } else if (intent.getAction().equals("space.entropika.mindwavelive.failed")) {
                    statusText = "Failed to connect";
                    updateSignalBars(5);
                    needsReconnect = true;
                } else if (intent.getAction().equals("space.entropika.mindwavelive.rawdata")) {
                    String data = intent.getExtras().getString("raw_data");
                    try {
                        rawData = new JSONArray(data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else if (intent.getAction().equals("space.entropika.mindwavelive.rawdata.abgdt")) {
                    Bundle b = intent.getExtras();
                    tgAlphaLow = b.getInt("tg_alpha_low");
                    tgAlphaHigh = b.getInt("tg_alpha_high");
                    tgBetaLow = b.getInt("tg_beta_low");
                    tgBetaHigh = b.getInt("tg_beta_high");
                    tgGammaLow = b.getInt("tg_gamma_low");
                    tgGammaHigh = b.getInt("tg_gamma_high");
                    tgDelta = b.getInt("tg_delta");
                    tgTheta = b.getInt("tg_theta");

                }
                // The status shown comes from the preference "state", written outside this class,
                // not from the action just received.
                headsetStatusText.setText(PrefsHelper.getString(getApplicationContext(), "state"));
                statusText = PrefsHelper.getString(getApplicationContext(), "state");
                // Both Running and Connected count as connected, but only Running lets
                // onHeadsetConnected start or resume the test.
                if (statusText.contentEquals("Running") || statusText.contentEquals("Connected"))
                    onHeadsetConnected();
                else
                    onHeadsetDisconnected();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Lights bars from the left: 0 lights all five, 1 lights four, 2 lights three and 3 lights
     * two. Any other value, including the 4 and 5 passed for disconnect and failure, greys all
     * five bars.
     */
    private void updateSignalBars(int sq) {
        switch (sq) {
            default:
                signalBar1.setBackgroundColor(getResources().getColor(R.color.colorGrey));
                signalBar2.setBackgroundColor(getResources().getColor(R.color.colorGrey));
                signalBar3.setBackgroundColor(getResources().getColor(R.color.colorGrey));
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
            case 2:
                signalBar1.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                signalBar2.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                signalBar3.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                signalBar4.setBackgroundColor(getResources().getColor(R.color.colorGrey));
                signalBar5.setBackgroundColor(getResources().getColor(R.color.colorGrey));
                break;
            case 1:
                signalBar1.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                signalBar2.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                signalBar3.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                signalBar4.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                signalBar5.setBackgroundColor(getResources().getColor(R.color.colorGrey));
                break;
            case 0:
                signalBar1.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                signalBar2.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                signalBar3.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                signalBar4.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                signalBar5.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                break;
        }

    }

}
