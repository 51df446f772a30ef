/*
 * Drives each headset screen under Robolectric, with the headset attached in setUp and the
 * screens' service built and fed by follow. runUntil is the common clock: it sleeps real time so
 * the headset keeps its pace, advances the main looper, and after each pass starts any services
 * the screens asked for. launch builds a screen and waits for the state preference to read
 * Running. The tests then play, pause, retake and open results, checking the recorded takes
 * through seconds.
 */
package com.oblabex.affectlab.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.oblabex.affectlab.R;
import com.oblabex.affectlab.Services.MindWaveService;
import com.oblabex.affectlab.host.HeadsetStandIn;
import com.oblabex.backend.BackendServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import utils.PrefsHelper;

/** The headset screens (jobs 6 to 10 and 12) run with the headset stand-in and MindWaveService. */
@RunWith(RobolectricTestRunner.class)
public class HeadsetScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private HeadsetStandIn headset;
    /**
     * Built lazily by follow from the first service intent and destroyed in tearDown.
     */
    private ServiceController<MindWaveService> service;
    private BackendServer backend;

    /**
     * Each test gets a freshly attached headset, and every media source gets a 3000 ms duration
     * and a 100 ms preparation delay. That 3 s length is why the video tests expect seconds 0 to
     * 2.
     */
    @Before
    public void setUp() throws IOException {
        headset = HeadsetStandIn.attach();
        // The bundled asset and the test clips (not fetched) are 3 s long.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 100));
    }

    @After
    public void tearDown() {
        // The service is destroyed before the headset is detached; the backend exists only in
        // tests that called startBackend.
        if (service != null)
            service.destroy();
        headset.detach();
        if (backend != null)
            backend.stop();
    }

    /** The backend stand-in as the JVM's proxy: the slide images come from it. */
    private void startBackend() throws IOException {
        backend = BackendServer.start(0, Paths.get("stubs/server/backend-data.json"), Files.createTempDirectory("backend-store"));
        backend.useAsProxy();
    }

    /** Builds the service a screen started, as the host does. */
    private void follow() {
        Intent intent;
        // Drains all service starts queued since the last call. The first creates the service, and
        // every intent, the first included, reaches that one instance as onStartCommand, as the
        // system does for a running service.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null)
                service = Robolectric.buildService(MindWaveService.class, intent).create();
            service.withIntent(intent).startCommand(0, 1);
        }
    }

    /** The headset runs in real time, the main looper `speed` times as fast, until done (15 s at most). */
    private void runUntil(int speed, BooleanSupplier done) throws InterruptedException {
        // Each pass is 50 ms of real time and 50 x speed ms of looper time, so speed 5 runs 30 s
        // of screen timers in about 6 s. The 15 s cap counts real time, which is 300 passes.
        for (long waited = 0; !done.getAsBoolean(); waited += 50) {
            assertTrue("timed out", waited < 15000);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50L * speed));
            follow();
        }
    }

    private <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) throws InterruptedException {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        // setup takes the screen from create to visible. It is returned only once the state
        // preference reads Running, so each test begins with the headset stream up.
        runUntil(1, () -> PrefsHelper.getString(app, "state").equals("Running"));
        return controller;
    }

    /** Counts the service's "et" broadcasts that arrive while `when` holds. */
    private AtomicInteger countEt(BooleanSupplier when) {
        AtomicInteger count = new AtomicInteger();
        // Registered on the local broadcast manager; the condition is checked at delivery time, so
        // only broadcasts arriving while it holds are counted.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (when.getAsBoolean())
                    count.incrementAndGet();
            }
        }, new IntentFilter("space.entropika.mindwavelive.et"));
        return count;
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idling lets the work the button posted run before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static float gauge(View speedometer) {
        // Reads the speedometer's private speed field, since the test needs the value the gauge
        // holds.
        return ReflectionHelpers.getField(speedometer, "speed");
    }

    /** The "second" of each sample of the only recorded take. */
    private static List<Integer> seconds(JSONArray takes) throws Exception {
        // Each take holds a content_analysis array of samples. Exactly one take is expected, so a
        // retake must replace the earlier take, not add to it.
        assertEquals(1, takes.length());
        JSONArray samples = takes.getJSONObject(0).getJSONArray("content_analysis");
        List<Integer> seconds = new ArrayList<>();
        for (int i = 0; i < samples.length(); i++)
            seconds.add(samples.getJSONObject(i).getInt("second"));
        return seconds;
    }

    /**
     * Both ends are included: range(0, 2) is [0, 1, 2].
     */
    private static List<Integer> range(int from, int to) {
        List<Integer> list = new ArrayList<>();
        for (int i = from; i <= to; i++)
            list.add(i);
        return list;
    }

    /** Opens the screen the activity started last, checking it is the results screen with the given takes. */
    private ResultsActivity openResults(String takes) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ResultsActivity.class.getName(), intent.getComponent().getClassName());
        // The takes must also have been stored as JSON text under content_analysis_data before
        // results open.
        assertEquals(takes, PrefsHelper.getString(app, "content_analysis_data"));
        return Robolectric.buildActivity(ResultsActivity.class, intent).setup().get();
    }

    /**
     * Waits for the three gauges and the radar chart to move, then checks that the fifth signal
     * bar shows colorPrimaryDark. The see-more button must open a dialog with a fixed message.
     */
    @Test
    public void realTimeScoresShowTheHeadsetLive() throws Exception {
        RealTimeScoresActivity scores = launch(RealTimeScoresActivity.class, new Intent()).get();
        runUntil(1, () -> gauge(scores.attentionSpeedometer) > 0 && gauge(scores.meditationSpeedometer) > 0
                && gauge(scores.apSpeedometer) > 0
                && ReflectionHelpers.<Map<String, Float>>getField(scores.radarChart, "axis").values().stream().anyMatch(v -> v > 0));
        int lit = app.getColor(R.color.colorPrimaryDark);
        assertEquals(lit, ((ColorDrawable) scores.signalBar5.getBackground()).getColor());
        BroadcastReceiver receiver = ReflectionHelpers.getField(scores, "receiver");
        // Calling onReceive directly bypasses the service: 50,000 and 2,500,000 must show as 0.5
        // and 2.5, each divided by 100,000.
        receiver.onReceive(scores, new Intent("space.entropika.mindwavelive.rawdata.abgdt")
                .putExtra("tg_alpha_low", 50000).putExtra("tg_delta", 2500000));
        Map<String, Float> axis = ReflectionHelpers.getField(scores.radarChart, "axis");
        assertEquals(0.5f, axis.get("Low alpha"), 1e-6);
        assertEquals(2.5f, axis.get("Delta"), 1e-6);

        click(scores, R.id.see_more_btn);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Please reach out to Example Co (info@company.example) for more details", message.getText().toString());
    }

    /**
     * A run spans a rotation. The first sample is awaited, then the configuration changes to
     * landscape, and the 3 s clip must still finish with samples for seconds 0, 1 and 2 and no
     * toast.
     */
    @Test
    public void demoVideoSamplesEachSecondAcrossRotationThenRetakesAndShowsResults() throws Exception {
        ActivityController<VideoActivity> controller = launch(VideoActivity.class, new Intent());
        runUntil(1, () -> shown(controller.get(), R.id.play_layout));
        click(controller.get(), R.id.play_layout);
        runUntil(1, () -> controller.get().dataPoints.length() == 1);

        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        VideoActivity video = controller.get();
        runUntil(1, () -> shown(video, R.id.buttons_layout));
        assertEquals(range(0, 2), seconds(video.contentAnalysis));
        assertEquals(0, ShadowToast.shownToastCount());

        // A confirmed retake empties the samples at once. The replayed take again covers seconds 0
        // to 2 and replaces the first, since seconds expects a single take.
        click(video, R.id.retake_btn);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, video.contentAnalysis.length());
        controller.pause().resume();   // the retake is not ended by leaving the app and coming back
        assertFalse(shown(video, R.id.buttons_layout));
        runUntil(1, () -> shown(video, R.id.play_layout));
        click(video, R.id.play_layout);
        runUntil(1, () -> shown(video, R.id.buttons_layout));
        assertEquals(range(0, 2), seconds(video.contentAnalysis));
        click(video, R.id.view_results_btn);
        openResults(video.contentAnalysis.toString());
    }

    /**
     * Checks three kinds of pause. A partial cover pauses and resumes playback; a full stop that
     * returns with the state Disconnected keeps the position and waits for Running. After the clip
     * ends, a return does not replay it.
     */
    @Test
    public void videoPausesWithTheScreenAndWaitsForTheHeadsetOnReturn() throws Exception {
        ActivityController<VideoActivity> controller = launch(VideoActivity.class, new Intent());
        VideoActivity video = controller.get();
        runUntil(1, () -> shown(video, R.id.play_layout));
        click(video, R.id.play_layout);
        runUntil(1, () -> video.dataPoints.length() == 1);
        controller.pause();            // another window covers part of the screen
        assertFalse(video.videoView.isPlaying());
        controller.resume();
        assertTrue(video.videoView.isPlaying());

        controller.pause().stop().saveInstanceState(new Bundle());
        long position = video.videoView.getCurrentPosition();
        PrefsHelper.putString(app, "state", "Disconnected");
        controller.restart().resume();
        assertFalse(video.videoView.isPlaying());
        assertEquals(position, video.videoView.getCurrentPosition());   // not reloaded
        PrefsHelper.putString(app, "state", "Running");
        runUntil(1, () -> video.videoView.isPlaying());
        runUntil(1, () -> shown(video, R.id.buttons_layout));
        assertEquals(range(0, 2), seconds(video.contentAnalysis));
        controller.pause().resume();   // the finished video does not play again
        assertFalse(video.videoView.isPlaying());
    }

    /**
     * An IOException for the bundled asset makes every attempt to play it fail. The first failure
     * shows a toast; after 30 s of looper time, the dialog offering to save progress is up, with
     * still only one toast shown. Accepting it brings up the results buttons.
     */
    @Test
    public void videoPlayErrorRetriesOnceThenAsks() throws Exception {
        ShadowMediaPlayer.addException(DataSource.toDataSource("asset:///affect_lab_promo.mp4"), new IOException("unreadable"));
        VideoActivity video = launch(VideoActivity.class, new Intent()).get();
        assertEquals("Can't play the video", ShadowToast.getTextOfLatestToast());
        assertEquals(null, ShadowDialog.getLatestDialog());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Seems like having error in playing the video. Do you want to save the progress?", message.getText().toString());
        assertEquals(1, ShadowToast.shownToastCount());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(shown(video, R.id.buttons_layout));
    }

    /**
     * whilePlaying counts et broadcasts only while the player plays. The samples must be exactly 1
     * up to that count, one per broadcast, numbered from 1: 3 broadcasts give [1, 2, 3].
     */
    @Test
    public void audioRecordsOneSamplePerEtBroadcastAndRetakes() throws Exception {
        startBackend();
        ActivityController<AudioActivity> controller = launch(AudioActivity.class, new Intent());
        AudioActivity audio = controller.get();
        AtomicInteger whilePlaying = countEt(() -> audio.mediaPlayer.isPlaying());
        runUntil(1, () -> audio.mediaReady);
        click(audio, R.id.play_layout);
        // Leaving and returning while Disconnected must hold playback until Running is set again.
        controller.pause();
        PrefsHelper.putString(app, "state", "Disconnected");
        controller.resume();
        assertFalse(audio.mediaPlayer.isPlaying());   // it waits for the headset
        PrefsHelper.putString(app, "state", "Running");
        runUntil(1, () -> shown(audio, R.id.buttons_layout));
        assertTrue(whilePlaying.get() >= 2);
        assertEquals(range(1, whilePlaying.get()), seconds(audio.uploadRecords));

        // The audio retake needs no confirmation, unlike the video and natural ones, and clears
        // the samples at once.
        click(audio, R.id.retake_btn);
        assertEquals(0, audio.uploadRecords.length());
        whilePlaying.set(0);
        click(audio, R.id.play_layout);
        runUntil(1, () -> shown(audio, R.id.buttons_layout));
        assertEquals(range(1, whilePlaying.get()), seconds(audio.uploadRecords));
        click(audio, R.id.view_results_btn);
        openResults(audio.uploadRecords.toString());
    }

    /**
     * The same icon starts and stops the natural run. The timer text counts seconds, and the
     * samples cover 1 up to that count, so 2 s gives [1, 2].
     */
    @Test
    public void naturalTimesTheRunWithFourGaugesAndRetakes() throws Exception {
        NaturalActivity natural = launch(NaturalActivity.class, new Intent()).get();
        runUntil(1, () -> shown(natural, R.id.natural_activity_status_layout));
        click(natural, R.id.icon_layout);
        runUntil(1, () -> natural.timerText.getText().toString().equals("2 s"));
        assertTrue(gauge(natural.attentionSpeedometer) > 0 && gauge(natural.enjoyabilitySpeedometer) > 0);
        click(natural, R.id.icon_layout);
        assertTrue(shown(natural, R.id.buttons_layout));
        assertEquals(range(1, 2), seconds(natural.contentAnalysis));

        // After a confirmed retake, the status reads Start again, and a 1 s run records a single
        // sample.
        click(natural, R.id.retake_btn);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Start", natural.statusText.getText().toString());
        assertEquals(0, natural.contentAnalysis.length());
        click(natural, R.id.icon_layout);
        runUntil(1, () -> natural.timerText.getText().toString().equals("1 s"));
        click(natural, R.id.icon_layout);
        assertEquals(range(1, 1), seconds(natural.contentAnalysis));
        click(natural, R.id.view_results_btn);
        openResults(natural.contentAnalysis.toString());
    }

    /**
     * 61 broadcasts are sent but only 60 samples are kept: the screen ends the run itself at the
     * sixtieth, and the extra one must add nothing.
     */
    @Test
    public void naturalDemoStopsItselfAfterSixtySeconds() throws Exception {
        NaturalActivity natural = launch(NaturalActivity.class, new Intent()).get();
        runUntil(1, () -> shown(natural, R.id.natural_activity_status_layout));
        click(natural, R.id.icon_layout);
        // The timer counts the service's once-a-second "et" broadcasts: these stand for a minute of them.
        for (int i = 0; i < 61; i++) {
            Intent et = new Intent("space.entropika.mindwavelive.et").putExtra("value", 2);
            LocalBroadcastManager.getInstance(app).sendBroadcast(et);
            // Idling after each send delivers it before the next one, which keeps the count exact.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(shown(natural, R.id.buttons_layout));
        assertEquals(range(1, 60), seconds(natural.contentAnalysis));
    }

    /**
     * Play is pressed while the state is only Connected, and the ticks must wait for Running and
     * the running broadcast. With the looper at 5 x speed, each new page index is stamped with its
     * time rounded to the nearest second, (elapsed + 500) / 1000, so 4,990 ms counts as 5. Six
     * pages land at 0, 5, ..., 25 s, the results show at 30 s, and six different images are drawn.
     */
    @Test
    public void slidesShowSixImagesFiveSecondsApartThenTheResultsPanel() throws Exception {
        startBackend();
        SlidesActivity slides = launch(SlidesActivity.class, new Intent()).get();
        runUntil(1, () -> shown(slides, R.id.play_layout));
        AtomicInteger ets = countEt(() -> true);
        // Two et broadcasts before play show the stream is up while no sample is buffered yet.
        runUntil(1, () -> ets.get() == 2);
        assertEquals("no samples before play", 0, slides.sampleBuffer.length());
        PrefsHelper.putString(app, "state", "Disconnected");
        runUntil(1, () -> !slides.connectionActive);
        PrefsHelper.putString(app, "state", "Connected");

        click(slides, R.id.play_layout);   // played while Connected: the ticks run once Running too
        long start = SystemClock.uptimeMillis();
        PrefsHelper.putString(app, "state", "Running");
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("space.entropika.mindwavelive.running"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(slides.connectionActive);
        List<Long> shownAt = new ArrayList<>();
        Set<Drawable> images = new HashSet<>();
        runUntil(5, () -> {
            // A page is stamped the first time it is seen, when its index equals the number of
            // pages already stamped.
            if (slides.slidesPager.getCurrentItem() == shownAt.size())
                shownAt.add((SystemClock.uptimeMillis() - start + 500) / 1000);
            for (int i = 0; i < slides.slidesPager.getChildCount(); i++)
                if (((ImageView) slides.slidesPager.getChildAt(i)).getDrawable() != null)
                    images.add(((ImageView) slides.slidesPager.getChildAt(i)).getDrawable());
            return shown(slides, R.id.buttons_layout);
        });
        assertEquals(List.of(0L, 5L, 10L, 15L, 20L, 25L), shownAt);
        assertEquals(30, (SystemClock.uptimeMillis() - start + 500) / 1000);
        assertEquals(6, images.size());
        // The headset keeps real time while the looper runs five times faster, so only about six
        // real seconds of samples arrive; at least three are required.
        assertTrue(seconds(slides.sessionBuffer).size() >= 3);

        // The slides retake has no dialog: it returns to page 0 with an empty buffer and the play
        // button showing.
        click(slides, R.id.retake_btn);
        assertTrue(shown(slides, R.id.play_layout));
        assertEquals(0, slides.slidesPager.getCurrentItem());
        assertEquals(0, slides.sessionBuffer.length());
    }

    /**
     * A non-demo natural run of 2 s opens results with one series shown. Ticking the nine other
     * boxes brings the count to ten, and unticking attention drops it to nine. Back then asks
     * before leaving the unsent data, and the screen finishes only on yes.
     */
    @Test
    public void resultsChartTogglesTenSeriesAndAsksBeforeLeavingUnsentData() throws Exception {
        Intent test = new Intent().putExtra("is_demo", false).putExtra("test_id", 103);
        NaturalActivity natural = launch(NaturalActivity.class, test).get();
        runUntil(1, () -> shown(natural, R.id.natural_activity_status_layout));
        click(natural, R.id.icon_layout);
        runUntil(1, () -> natural.timerText.getText().toString().equals("2 s"));
        click(natural, R.id.icon_layout);
        click(natural, R.id.view_results_btn);
        ResultsActivity results = openResults(natural.contentAnalysis.toString());

        List<ILineDataSet> chart = results.dataSets;   // the chart's own list of shown series
        assertEquals(1, chart.size());
        int[] boxes = {R.id.meditation_cb, R.id.complexity_cb, R.id.valence_cb, R.id.appreciation_cb, R.id.activation_cb,
                R.id.alertness_cb, R.id.familiarity_cb, R.id.creativity_cb, R.id.preparedness_cb};
        for (int box : boxes)
            click(results, box);
        assertEquals(10, chart.size());
        JSONObject first = natural.contentAnalysis.getJSONObject(0).getJSONArray("content_analysis").getJSONObject(0);
        // Series 1 belongs to the first box ticked, meditation. Its two entries are the two
        // samples, the first equal to that sample's meditation value.
        assertEquals(2, chart.get(1).getEntryCount());
        assertEquals(first.getDouble("meditation"), chart.get(1).getEntryForIndex(0).getY(), 1e-3);
        click(results, R.id.attention_cb);
        assertEquals(9, chart.size());

        results.onBackPressed();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Are you sure you want to exit with out uploading the data", message.getText().toString());
        assertFalse(results.isFinishing());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(results.isFinishing());
    }
}
