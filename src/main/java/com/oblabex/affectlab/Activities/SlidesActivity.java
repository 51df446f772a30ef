/*
 * Shows a fixed set of image slides and records headset readings while they advance, then offers a
 * choice to retake the run or open the results screen. A local broadcast receiver copies each
 * incoming reading into fields, and every "et" broadcast during a running slideshow turns the
 * current field values into one sample in sampleBuffer. A main-thread Handler advances the pager
 * every 5000 ms, and the last tick saves the samples as one session in sessionBuffer and shows the
 * result buttons. The persisted "state" preference decides whether ticks may run: each broadcast
 * rereads it and starts or stops the ticks. onResume registers the receiver and onPause
 * unregisters it and cancels pending ticks, so nothing is recorded while the screen is paused.
 */
package com.oblabex.affectlab.Activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.oblabex.affectlab.R;
import com.oblabex.affectlab.Services.MindWaveService;
import com.oblabex.affectlab.Views.CustomTextView;
import com.oblabex.affectlab.Views.NonSwipeableViewPager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import adapters.ImagePagerAdapter;
import utils.PrefsHelper;
import utils.TimeStamps;

/**
 * Lifecycle, broadcast handling and slideshow timing all run on the main thread, so the fields
 * below are shared without locking.
 */
public class SlidesActivity extends AppCompatActivity {

    Toolbar toolbar;
    CustomTextView backButton;
    CustomTextView activityNameText;
    LinearLayout buttonsLayout;
    LinearLayout signalLayout;
    View signalBar1;
    View signalBar2;
    View signalBar3;
    View signalBar4;
    View signalBar5;

    /**
     * Created in onCreate but registered only in onResume; receiverRegistered keeps registration
     * and unregistration paired across pause and resume.
     */
    private MindWaveReceiver receiver = null;
    boolean receiverRegistered = false;

    /**
     * Sent as media_id in every sample and as the testid extra; this class only reads it, so it
     * stays 0.
     */
    int mediaId = 0;

    /**
     * The values from here to tgTheta hold the latest reading of each kind, overwritten by each
     * matching broadcast and read by appendSample.
     */
    int eyeTrack = 0;
    int yyValue = 0;
    int attention;
    int apValue = 0;
    float meValue = 0;
    float meDiff = 0;
    float meMax = 0;
    float meMin = 0;

    float me2Total = 0;
    float me2Rate = 0;
    float me2ChangingRate = 0;

    float fValue = 0;
    float fDiff = 0;
    float fMax = 0;
    float fMin = 0;

    int f2Level = 0;
    float f2Degree = 0;

    int meditation;
    int blink;
    float crValue;
    int crType;
    boolean crBcqValid;
    float alValue;
    int alType;
    boolean alBcqValid;
    float cpValue;
    int cpType;
    boolean cpBcqValid;
    float bpValue;
    float bpAlpha;
    float bpBeta;
    float bpGamma;
    float bpTheta;

    /**
     * Stamped on each sample and incremented after it, so it counts recorded samples starting from
     * 1; showPlayButton resets it.
     */
    int secondCounter = 1;

    /**
     * Replaced, not changed in place, on each raw-data broadcast, so a sample that already holds
     * the old array keeps its own copy.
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
     * Set once, when the activity object is built; retakeSlides leaves it unchanged, so every
     * session reports this same start.
     */
    String startTime = currentTimestamp();

    /**
     * Rewritten from the stored "state" at the end of every broadcast, and that rewritten value is
     * the one showConnected displays.
     */
    String statusText = "";
    /**
     * Passed unchanged to the results screen as is_demo.
     */
    boolean isDemo = true;

    /**
     * Samples of the current run; saveSession moves them into a session object and starts a new
     * empty array.
     */
    JSONArray sampleBuffer = new JSONArray();
    /**
     * Saved sessions; retakeSlides clears it and viewResults stores it in preferences.
     */
    JSONArray sessionBuffer = new JSONArray();

    /**
     * Converts the latest field values into one sample and appends it to sampleBuffer. Most scores
     * are rescaled to a 0 to 100 range. If a put throws, for example on a NaN float, the sample is
     * dropped and the exception is only printed.
     */
    private void appendSample() {
        try {
            JSONObject data = new JSONObject();
            data.put("attention", attention);
            data.put("meditation", meditation);
            data.put("media_id", mediaId);
            data.put("BP", bpValue);
            // Maps 1 to 0 and 4 to about 100: with eyeTrack 3, (3 - 1) * 33.333332 gives about
            // 66.7.
            data.put("ET", (eyeTrack - 1) * 33.333332f);
            // Maps -100 to 0 and 100 to 100; for example, fValue -40 gives (-40 + 100) / 2 = 30.
            // The same formula is used for ME, f2_degree and the min, max and diff values below.
            data.put("YF", (fValue + 100) / 2);
            data.put("Blink", blink);
            // Maps -1 to 0 and 1 to 100; with yyValue 0 the result is 50.
            data.put("YY", (yyValue + 1) * 50f);
            // Uses the same -1 to 100 mapping as YY, applied to a float; CR and CP below use it
            // too.
            data.put("AL", (alValue + 1) * 50);
            // Uses the same 1-to-0, 4-to-about-100 mapping as ET; apValue 2 gives about 33.3.
            data.put("AP", (apValue - 1) * 33.333332f);
            data.put("ME", (meValue + 100) / 2);
            data.put("CR", (crValue + 1) * 50);
            data.put("CP", (cpValue + 1) * 50);
            data.put("second", secondCounter);
            data.put("al_type", alType);
            data.put("al_bcq_valid", alBcqValid ? 1.0 : 0.0);
            data.put("f2_degree", (f2Degree + 100) / 2);
            // Scales level steps by 20, so level 5 gives 100 and level 0 gives 0.
            data.put("f2_progress_level", f2Level * 20f);
            data.put("cr_type", crType);
            data.put("cr_bcq_valid", crBcqValid ? 1.0 : 0.0);
            data.put("cp_type", cpType);
            data.put("cp_bcq_valid", cpBcqValid ? 1.0 : 0.0);
            data.put("bp_theta_power", bpTheta);
            data.put("bp_alpha_power", bpAlpha);
            data.put("bp_beta_power", bpBeta);
            data.put("bp_gamma_power", bpGamma);

            data.put("yf_min", (fMin + 100) / 2);
            data.put("yf_max", (fMax + 100) / 2);
            data.put("yf_diff", (fDiff + 100) / 2);
            data.put("me_min", (meMin + 100) / 2);
            data.put("me_max", (meMax + 100) / 2);
            data.put("me_diff", (meDiff + 100) / 2);

            data.put("me2_rate", (me2Rate + 100) / 2);
            // Unlike the other scores, this divides by 14400; for example, me2Total 14300 gives
            // (14300 + 100) / 14400 = 1.0.
            data.put("me2_total", (me2Total + 100) / 14400);
            // me2ChangingRate 100 gives (100 + 100) / 4 = 50.
            data.put("me2_changing_rate", (me2ChangingRate + 100) / 4);
            data.put("timestamp", TimeStamps.now());
            // Stores a reference to the current array; later raw-data broadcasts assign a new
            // array, so this sample's data stays as it was.
            data.put("raw_data", rawData);
            data.put("tg_alpha_low", tgAlphaLow);
            data.put("tg_alpha_high", tgAlphaHigh);
            data.put("tg_beta_low", tgBetaLow);
            data.put("tg_beta_high", tgBetaHigh);
            data.put("tg_gamma_low", tgGammaLow);
            data.put("tg_gamma_high", tgGammaHigh);
            data.put("tg_delta", tgDelta);
            data.put("tg_theta", tgTheta);

            // Only this line grows the buffer, so the sample count equals the number of successful
            // appendSample calls.
            sampleBuffer.put(data);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps the current samples, the upload times and the stored user_id into one session and
     * appends it to sessionBuffer. If any put throws, sampleBuffer is not reset, because the reset
     * is the last step in the try block.
     */
    private void saveSession() {
        JSONObject session = new JSONObject();
        try {
            session.put("content_analysis", sampleBuffer);
            JSONObject upload = new JSONObject();
            upload.put("file_name", "androidtest");
            upload.put("upload_date", currentTimestamp());
            upload.put("starttime", startTime);
            upload.put("endtime", currentTimestamp());
            session.put("content_upload", upload);
            // Reads user_id from preferences at save time, so a change to the stored id affects
            // only sessions saved after it.
            session.put("user_id", PrefsHelper.getInt(this, "user_id"));
            sessionBuffer.put(session);
            // Starts a new buffer only after the session holds the old one, so no sample is lost
            // or recorded twice.
            sampleBuffer = new JSONArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used both for the startTime field initializer and for the upload times, so all timestamps
     * come from the same source.
     */
    public static String currentTimestamp() {
        return TimeStamps.now();
    }

    NonSwipeableViewPager slidesPager;
    ImagePagerAdapter pagerAdapter;
    /**
     * Not cleared before setupSlides adds to it, so a second call would append the same six
     * entries again and double the slide count.
     */
    ArrayList<String> imageUrls = new ArrayList<>();

    /**
     * Called only from onCreate, after slidesPager is looked up. The adapter's count, six with
     * this list, is the number of ticks before the results panel opens.
     */
    private void setupSlides() {
        imageUrls.add("http://4.bp.blogspot.com/-5KDrwAVoA5c/VlcT1BcF5bI/AAAAAAAAAGo/aDccEJFMVq0/s1600/Words-of-wisdom-Typography-Quotes-5.jpg");
        imageUrls.add("https://s-media-cache-ak0.pinimg.com/736x/3f/be/1a/3fbe1affe0d0c9e2b56280f504265b31.jpg");
        imageUrls.add("https://s-media-cache-ak0.pinimg.com/736x/2a/c3/27/2ac32704b58b1bd93d10505779be8dbc.jpg");
        imageUrls.add("https://s-media-cache-ak0.pinimg.com/736x/d8/5b/32/d85b3242ea0642cb7959e09b051ba613.jpg");
        imageUrls.add("https://s-media-cache-ak0.pinimg.com/originals/67/8e/d1/678ed181f5c1c7f4bfdbf7ba435e71de.jpg");
        imageUrls.add("https://s-media-cache-ak0.pinimg.com/736x/f0/ca/73/f0ca73a484c35b2e4cc316997adcb1b1.jpg");

        // Gives the adapter the list itself, so the adapter reads later changes to imageUrls only
        // after it is notified.
        pagerAdapter = new ImagePagerAdapter(this, imageUrls);
        slidesPager.setAdapter(pagerAdapter);

        pagerAdapter.notifyDataSetChanged();
    }

    RelativeLayout playLayout;
    /**
     * Index of the slide shown; the tick task increments it first, and retakeSlides resets it to 0
     * together with the pager.
     */
    int slideIndex = 0;
    /**
     * Created with the activity on the main thread, so the posted ticks run on the UI thread and
     * can change views directly.
     */
    Handler handler = new Handler();
    /**
     * Null until play is first tapped; startSlideshow builds a new Runnable each time, and every
     * removeCallbacks call targets the one stored here.
     */
    Runnable slideshowTask;

    /**
     * Shows the play overlay and restarts the sample count. Called on the first Running state in
     * showConnected and again from retakeSlides.
     */
    private void showPlayButton() {
        playLayout.setVisibility(View.VISIBLE);
        secondCounter = 1;
    }

    /**
     * Posts a task that runs every 5000 ms and advances the pager. Worked numbers for six slides:
     * the ticks show items 1 to 5. On the sixth tick slideIndex is 6, 6 < 6 fails, and the results
     * panel opens about 30 s after play.
     */
    private void startSlideshow() {
        slideshowTask = new Runnable() {
            @Override
            public void run() {
                // The pre-increment means item 0 is already shown when play is tapped, so each
                // tick moves one slide forward.
                if (++slideIndex < pagerAdapter.getCount()) {
                    slidesPager.setCurrentItem(slideIndex, true);
                    // Each tick posts the next one, so the chain keeps going until the last slide
                    // or until removeCallbacks cancels the pending tick.
                    handler.postDelayed(slideshowTask, 5000);
                } else {
                    // Cancels any stray copy of this task so no further tick runs after the
                    // results panel opens.
                    handler.removeCallbacks(slideshowTask);
                    slideshowRunning = false;
                    showResultsPanel();
                }
            }
        };
        handler.postDelayed(slideshowTask, 5000);
        // Set after posting; the receiver checks this flag before recording a sample, so samples
        // are recorded only while ticks are scheduled.
        slideshowRunning = true;
    }

    private void resumeSlideshow() {
    }

    RelativeLayout headsetStatusLayout;
    RelativeLayout headsetLayout;
    ImageView headsetIcon;
    CustomTextView headsetStatusText;

    /**
     * True while a tick is scheduled. It gates appendSample in the receiver and stops
     * showConnected from posting a second chain.
     */
    boolean slideshowRunning = false;
    /**
     * True once a Running state has been handled; showDisconnected clears it, so the next Running
     * state can restart the ticks.
     */
    boolean connectionActive = false;

    /**
     * Ends a run by saving the session and swapping the pager, play overlay and headset panel for
     * the retake and results buttons.
     */
    private void showResultsPanel() {
        // Runs before the pager is hidden; once the pager is gone, onResume and showConnected post
        // no new ticks.
        saveSession();
        slidesPager.setVisibility(View.GONE);
        playLayout.setVisibility(View.GONE);
        headsetStatusLayout.setVisibility(View.GONE);
        buttonsLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Set by several broadcast actions; this class does not read it.
     */
    boolean hasConnectingState;
    /**
     * Makes sure the play overlay is shown only once per activity, on the first Running state,
     * even though Running repeats on every broadcast.
     */
    boolean headsetConnectedShown = false;

    /**
     * Shows the connected icon and status. Only when the stored state is "Running" does it show
     * the play button and restart ticks.
     */
    private void showConnected() {
        headsetIcon.setImageResource(R.drawable.ic_connected_headset);
        headsetLayout.setBackgroundResource(R.drawable.headset_connected_bg);
        headsetStatusText.setText(statusText);
        // A "Connected" state changes only the icon and text; the play button and ticks wait for
        // "Running".
        if (PrefsHelper.getString(getApplicationContext(), "state").contentEquals("Running")) {
            if (!headsetConnectedShown) {
                headsetConnectedShown = true;
                showPlayButton();
            }
            if (handler != null) {
                // Ticks are posted only on a change from inactive to active, and, as in onResume,
                // only for a run in progress whose ticks are not already running (play may have
                // started them while the state was Connected). Posting on every broadcast would
                // start a new chain each time.
                if (!connectionActive && !slideshowRunning && slidesPager.getVisibility() == View.VISIBLE) {
                    handler.postDelayed(slideshowTask, 5000);
                    slideshowRunning = true;
                }
            }
            // Set after the restart check, so only the first Running state after a disconnect can
            // post ticks.
            connectionActive = true;
        }
    }

    /**
     * Called for every broadcast whose stored state is neither Running nor Connected. It pauses
     * the slideshow but keeps slideIndex, so a later restart continues from the current slide.
     */
    private void showDisconnected() {
        connectionActive = false;
        headsetIcon.setImageResource(R.drawable.ic_disconnect_headset);
        headsetLayout.setBackgroundResource(R.drawable.headset_disconnected_bg);

        // Shows the stored state, not statusText, so the text matches the state stored in
        // preferences.
        headsetStatusText.setText(PrefsHelper.getString(getApplicationContext(), "state"));
        if (handler != null) {
            // Cancels only the pending tick; the samples already recorded stay in sampleBuffer.
            handler.removeCallbacks(slideshowTask);
            slideshowRunning = false;
        }
    }

    CustomTextView retakeButton;
    CustomTextView viewResultsButton;

    /**
     * Returns from the results buttons to the start of a run. The pager stays hidden until play is
     * tapped, which prevents ticks from onResume or showConnected in the meantime.
     */
    private void retakeSlides() {
        playLayout.setVisibility(View.VISIBLE);
        headsetStatusLayout.setVisibility(View.VISIBLE);
        buttonsLayout.setVisibility(View.GONE);
        showPlayButton();
        // Both buffers are cleared, so the sessions of earlier runs are dropped, not kept for
        // viewResults.
        sampleBuffer = new JSONArray();
        sessionBuffer = new JSONArray();
        // Resets the index together with the pager position, so the next run starts at item 0 and
        // ticks through all slides again.
        slideIndex = 0;
        slidesPager.setCurrentItem(0);
    }

    /**
     * Hands the recorded data to the results screen and finishes this activity, so Back does not
     * return to the slides.
     */
    private void viewResults() {
        // The saved sessions go through preferences under content_analysis_data, while the rest
        // travels as intent extras.
        PrefsHelper.putString(SlidesActivity.this, "content_analysis_data", sessionBuffer.toString());
        Intent resultsIntent = new Intent(SlidesActivity.this, ResultsActivity.class);
        // Sends sampleBuffer as it stands at this moment, after saveSession has moved the run's
        // samples into sessionBuffer.
        resultsIntent.putExtra("data", sampleBuffer.toString());
        resultsIntent.putExtra("is_demo", isDemo);
        resultsIntent.putExtra("starttime", startTime);
        resultsIntent.putExtra("testid", mediaId);
        startActivity(resultsIntent);
        finish();
    }

    /**
     * Lower numbers show more bars: 0 colors all five bars dark, 1 colors four, 2 colors three, 3
     * colors two.
     */
    private void setSignalQuality(int q) {
        switch (q) {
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
            // Any other value, including the 4 and 5 sent on connecting, disconnected, stopped and
            // failed, and any negative value, greys out all five bars.
            default:
                signalBar1.setBackgroundColor(getResources().getColor(R.color.colorGrey));
                signalBar2.setBackgroundColor(getResources().getColor(R.color.colorGrey));
                signalBar3.setBackgroundColor(getResources().getColor(R.color.colorGrey));
                signalBar4.setBackgroundColor(getResources().getColor(R.color.colorGrey));
                signalBar5.setBackgroundColor(getResources().getColor(R.color.colorGrey));
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are looked up before setupSlides and the click listeners run, since those use
        // slidesPager and the layouts directly.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_slides);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        backButton = (CustomTextView) toolbar.findViewById(R.id.ic_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        activityNameText = (CustomTextView) toolbar.findViewById(R.id.activity_name_tv);
        activityNameText.setText("Slides");

        signalLayout = (LinearLayout) toolbar.findViewById(R.id.signal_layout);
        signalLayout.setVisibility(View.VISIBLE);

        signalBar1 = toolbar.findViewById(R.id.view1);
        signalBar2 = toolbar.findViewById(R.id.view2);
        signalBar3 = toolbar.findViewById(R.id.view3);
        signalBar4 = toolbar.findViewById(R.id.view4);
        signalBar5 = toolbar.findViewById(R.id.view5);

        // start MindWave service
        receiver = new MindWaveReceiver();
        // Starts the headset service that sends the broadcasts the receiver listens for; the
        // receiver itself is registered in onResume.
        startService(new Intent(SlidesActivity.this, MindWaveService.class));

        headsetStatusLayout = (RelativeLayout) findViewById(R.id.headset_status_layout);
        headsetLayout = (RelativeLayout) findViewById(R.id.headset_layout);
        headsetIcon = (ImageView) findViewById(R.id.ic_headset);
        headsetStatusText = (CustomTextView) findViewById(R.id.headset_status_text);

        buttonsLayout = (LinearLayout) findViewById(R.id.buttons_layout);

        retakeButton = (CustomTextView) findViewById(R.id.retake_btn);
        retakeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                retakeSlides();
            }
        });

        viewResultsButton = (CustomTextView) findViewById(R.id.view_results_btn);
        viewResultsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewResults();
            }
        });

        slidesPager = (NonSwipeableViewPager) findViewById(R.id.slides_pager);
        // Asks the pager to keep up to three pages on each side of the current one loaded, so
        // upcoming images are ready before the tick reaches them.
        slidesPager.setOffscreenPageLimit(3);
        setupSlides();

        playLayout = (RelativeLayout) findViewById(R.id.play_layout);
        // Tapping play makes the pager visible, which is the condition onResume and showConnected
        // check before posting ticks, and then starts the tick chain.
        playLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playLayout.setVisibility(View.GONE);
                slidesPager.setVisibility(View.VISIBLE);
                startSlideshow();
            }
        });
    }

    @Override
    public void onPause() {

        // Unregisters the receiver and cancels ticks here, so no sample is recorded and no slide
        // advances while the activity is paused.
        super.onPause();

        if (receiverRegistered) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
            receiverRegistered = false;
        }

        // Clearing the flag lets onResume or the next Running broadcast post a new chain.
        if (handler != null) {
            handler.removeCallbacks(slideshowTask);
            slideshowRunning = false;
        }
    }

    @Override
    public void onResume() {
        // Refreshes the status text at once, since broadcasts sent while paused were not received.
        super.onResume();
        headsetStatusText.setText(PrefsHelper.getString(getApplicationContext(), "state"));
        if (PrefsHelper.getString(getApplicationContext(), "state").contentEquals("Running") && slideshowRunning) {
            resumeSlideshow();
        }
        // The guard keeps registration to one at a time; onPause clears the flag, so each resume
        // registers again.
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter();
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

            // Registered through the local broadcast manager, so it receives only broadcasts sent
            // inside this app with these actions.
            LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
            receiverRegistered = true;
        }
        // Resumes the ticks only when a run is in progress, which is shown by the pager being
        // visible, and continues from the current slideIndex.
        if (handler != null) {
            if (slidesPager.getVisibility() == View.VISIBLE) {
                handler.postDelayed(slideshowTask, 5000);
                slideshowRunning = true;
            }
        }
    }

    /**
     * Stores each broadcast's values in the matching fields, then rereads the stored "state" to
     * switch between the connected and disconnected views. Any exception, such as missing extras,
     * is caught and printed, and the rest of that broadcast is skipped, including the status
     * refresh.
     */
    private class MindWaveReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            try {

                // The "et" broadcast sets the sampling rate: each one records a sample using the
                // latest value of every other field.
                if (intent.getAction().equals("space.entropika.mindwavelive.et")) {
                    Bundle extras = intent.getExtras();
                    eyeTrack = extras.getInt("value");
                    // Records only while ticks are scheduled and the stored state is Running, so
                    // readings taken before play or during a disconnect are not recorded.
                    if (slideshowRunning && PrefsHelper.getString(getApplicationContext(), "state").contentEquals("Running")) {
                        appendSample();
                        // Incremented after the sample is added, so the first sample of a run
                        // carries second 1.
                        secondCounter++;
                    }
                } else if (intent.getAction().equals("space.entropika.mindwavelive.yy")) {
                    Bundle extras = intent.getExtras();
                    yyValue = extras.getInt("value");
                } else if (intent.getAction().equals("space.entropika.mindwavelive.att")) {
                    Bundle extras = intent.getExtras();
                    attention = extras.getInt("value");
                } else if (intent.getAction().equals("space.entropika.mindwavelive.ap")) {
                    Bundle extras = intent.getExtras();
                    apValue = extras.getInt("value");
                } else if (intent.getAction().equals("space.entropika.mindwavelive.me")) {
                    Bundle extras = intent.getExtras();
                    meValue = extras.getFloat("me");
                    meDiff = extras.getFloat("me_diff");
                    meMax = extras.getFloat("me_max");
                    meMin = extras.getFloat("me_min");
                } else if (intent.getAction().equals("space.entropika.mindwavelive.me2")) {
                    Bundle extras = intent.getExtras();
                    me2Total = extras.getFloat("me2_total");
                    me2Rate = extras.getFloat("me2_rate");
                    me2ChangingRate = extras.getFloat("me2_changing_rate");
                } else if (intent.getAction().equals("space.entropika.mindwavelive.f")) {
                    Bundle extras = intent.getExtras();
                    fValue = extras.getFloat("f");
                    fDiff = extras.getFloat("f_diff");
                    fMax = extras.getFloat("f_max");
                    fMin = extras.getFloat("f_min");
                } else if (intent.getAction().equals("space.entropika.mindwavelive.f2")) {
                    Bundle extras = intent.getExtras();
                    f2Level = extras.getInt("f2_pl");
                    f2Degree = extras.getFloat("f2_degree");
                } else if (intent.getAction().equals("space.entropika.mindwavelive.med")) {
                    Bundle extras = intent.getExtras();
                    meditation = extras.getInt("value");
                } else if (intent.getAction().equals("space.entropika.mindwavelive.blink")) {
                    Bundle extras = intent.getExtras();
                    blink = extras.getInt("value");
                } else if (intent.getAction().equals("space.entropika.mindwavelive.cr")) {
                    Bundle extras = intent.getExtras();
                    crValue = extras.getFloat("cr");
                    crType = extras.getInt("cr_type");
                    crBcqValid = extras.getBoolean("cr_bcq_valid");
                } else if (intent.getAction().equals("space.entropika.mindwavelive.al")) {
                    Bundle extras = intent.getExtras();
                    alValue = extras.getFloat("al");
                    alBcqValid = extras.getBoolean("al_bcq_valid");
                    alType = extras.getInt("al_type");
                } else if (intent.getAction().equals("space.entropika.mindwavelive.cp")) {
                    Bundle extras = intent.getExtras();
                    cpValue = extras.getFloat("cp");
                    cpType = extras.getInt("cp_type");
                    cpBcqValid = extras.getBoolean("cp_bcq_valid");
                } else if (intent.getAction().equals("space.entropika.mindwavelive.bp")) {
                    Bundle extras = intent.getExtras();
                    bpValue = extras.getFloat("bp");
                    bpAlpha = extras.getFloat("bp_alpha");
                    bpBeta = extras.getFloat("bp_beta");
                    bpGamma = extras.getFloat("bp_gamma");
                    bpTheta = extras.getFloat("bp_theta");
                } else if (intent.getAction().equals("space.entropika.mindwavelive.signalquality")) {
                    // Only sets the flag; the bars are set by the "sq" action below.
                    hasConnectingState = true;
                } else if (intent.getAction().equals("space.entropika.mindwavelive.sq")) {
                    Bundle extras = intent.getExtras();
                    // Passed straight to setSignalQuality, so 0 shows five bars and a value above
                    // 3 shows none.
                    int q = extras.getInt("sq");
                    setSignalQuality(q);
                } else if (intent.getAction().equals("space.entropika.mindwavelive.connecting")) {
                    statusText = "Connecting...";
                    hasConnectingState = true;
                    // Clears all bars because no signal is known while the headset connects.
                    setSignalQuality(4);
                } else if (intent.getAction().equals("space.entropika.mindwavelive.disconnected")) {
                    statusText = "Disconnected";
                    showDisconnected();
                    setSignalQuality(4);
                } else if (intent.getAction().equals("space.entropika.mindwavelive.running")) {
                    statusText = "Running";
                    hasConnectingState = true;
                } else if (intent.getAction().equals("space.entropika.mindwavelive.collectingdata")) {
                    statusText = "Collecting Data";
                    hasConnectingState = true;
                } else if (intent.getAction().equals("space.entropika.mindwavelive.paused")) {
                    statusText = "Paused";
                    hasConnectingState = true;
                } else if (intent.getAction().equals("space.entropika.mindwavelive.stopped")) {
                    statusText = "Stopped";
                    setSignalQuality(4);
                } else if (intent.getAction().equals("space.entropika.mindwavelive.fetching")) {
                    statusText = "Fetching data...";
                    // Shows two bars during fetching.
                    setSignalQuality(3);
                } else if (intent.getAction().equals("space.entropika.mindwavelive.failed")) {
                    statusText = "Failed to connect";
                    // 5 falls into the default case and greys out all bars.
                    setSignalQuality(5);
                    hasConnectingState = true;
                } else if (intent.getAction().equals("space.entropika.mindwavelive.rawdata")) {
                    Bundle extras = intent.getExtras();
                    String raw = extras.getString("raw_data");
                    try {
                        // A parse failure is caught here and the previous array remains in place
                        // for later samples.
                        rawData = new JSONArray(raw);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (intent.getAction().equals("space.entropika.mindwavelive.rawdata.abgdt")) {
                    Bundle extras = intent.getExtras();
                    tgAlphaLow = extras.getInt("tg_alpha_low");
                    tgAlphaHigh = extras.getInt("tg_alpha_high");
                    tgBetaLow = extras.getInt("tg_beta_low");
                    tgBetaHigh = extras.getInt("tg_beta_high");
                    tgGammaLow = extras.getInt("tg_gamma_low");
                    tgGammaHigh = extras.getInt("tg_gamma_high");
                    tgDelta = extras.getInt("tg_delta");
                    tgTheta = extras.getInt("tg_theta");
                }

                // Runs after every action, so the view always follows the stored state, not the
                // action just received.
                headsetStatusText.setText(PrefsHelper.getString(getApplicationContext(), "state"));
                // Overwrites the text set by the branch above, so showConnected displays the
                // stored state.
                statusText = PrefsHelper.getString(getApplicationContext(), "state");
                // Only "Running" and "Connected" count as connected; every other value, an empty
                // string included, takes the disconnected path and stops the ticks.
                if (statusText.contentEquals("Running") || statusText.contentEquals("Connected")) {
                    showConnected();
                } else {
                    showDisconnected();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
