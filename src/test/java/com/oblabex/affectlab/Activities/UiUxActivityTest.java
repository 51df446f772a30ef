package com.oblabex.affectlab.Activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.display.DisplayManager;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Display;
import android.view.View;
import android.widget.TextView;

import com.oblabex.affectlab.R;
import com.oblabex.affectlab.Receivers.DeleteRecordingBroadcastReceiver;
import com.oblabex.affectlab.Services.MindWaveService;
import com.oblabex.affectlab.Services.ScreenCaptureService;
import com.oblabex.affectlab.host.AppHost;
import com.oblabex.affectlab.host.HeadsetStandIn;
import com.oblabex.backend.BackendServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

import utils.PrefsHelper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.Encoder.class)
public class UiUxActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    private HeadsetStandIn headset;
    private BackendServer backend;
    /**
     * Built on the first start request that runUntil sees, and reused for later ones so the
     * service keeps its state across starts.
     */
    private ServiceController<MindWaveService> mindWave;
    /**
     * Created by the test before the screen binds; runUntil sends the capture start command to
     * this same instance.
     */
    private ServiceController<ScreenCaptureService> capture;

    @After
    public void tearDown() {
        // mindWave stays null if no start request was ever seen, so it is destroyed only when it
        // exists.
        if (mindWave != null) mindWave.destroy();
        headset.detach();
        backend.stop();
    }

    /** Runs the headset, the backend and the main looper in real time, 15 s at most, starting the services the app starts. */
    private void runUntil(BooleanSupplier done) throws InterruptedException {
        // Each pass sleeps 50 ms of wall time so other threads can progress, then advances the
        // looper by 50 ms, keeping both clocks in step. The 15000 ms cap allows 300 passes.
        for (long waited = 0; !done.getAsBoolean(); waited += 50) {
            assertTrue("timed out", waited < 15000);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent intent;
            // Robolectric records startService calls without running them, so each recorded intent
            // is drained here and delivered to its controller.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (intent.getComponent().getClassName().equals(MindWaveService.class.getName())) {
                    if (mindWave == null) mindWave = Robolectric.buildService(MindWaveService.class, intent).create();
                    mindWave.withIntent(intent).startCommand(0, 1);
                } else if (intent.hasExtra("data")) { // the capture start; the bind has no extras
                    capture.withIntent(intent).startCommand(0, 1);
                }
            }
        }
    }

    /** Answers the screen's pending request (a system dialog) with RESULT_OK and the given data. */
    private Intent answer(Activity screen, Intent result) {
        // Takes the next recorded activity start, which must be the screen's pending request, and
        // delivers the result to the screen as the reply to it.
        Intent request = shadowOf(app).getNextStartedActivity();
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, result);
        return request;
    }

    /**
     * Builds the result a permission dialog returns for the storage permission alone, carrying the
     * given grant result.
     */
    private static Intent permission(int result) {
        return new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result});
    }

    private String title(int id) {
        // Reads the title the app set on the notification with this id.
        return shadowOf(notifications).getNotification(id).extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void recordsTheScreenWhileSamplingAndUploadsTheRecording() throws Exception {
        headset = HeadsetStandIn.attach();
        Path store = tmp.getRoot().toPath();
        // The store is the temporary folder, so the uploads are checked there at the end.
        backend = BackendServer.start(0, Paths.get("stubs/server/backend-data.json"), store);
        // Routes the app's HTTP requests to this local server.
        backend.useAsProxy();
        PrefsHelper.putInt(app, "user_id", 1);
        // The capture service as the system has it once the screen binds to it.
        capture = Robolectric.buildService(ScreenCaptureService.class).create();
        // Binding to the capture service then hands the screen this instance's binder, so the
        // screen and the test work with one service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ScreenCaptureService.class), capture.get().onBind(null));
        Activity screen = Robolectric.buildActivity(UiUxActivity.class, new Intent(app, UiUxActivity.class)
                .putExtra("is_demo", false).putExtra("test_id", 104)
                .putExtra("project_name", "Mobile Shop Redesign").putExtra("test_name", "Checkout Flow Review"))
                .setup().get();
        TextView timer = screen.findViewById(R.id.timer_tv);
        // Waits until the state preference reads Running, so sampling is live before recording
        // starts.
        runUntil(() -> "Running".equals(PrefsHelper.getString(app, "state")));

        // Storage permission: denied -> the toast; granted -> the screen-capture request, accepted.
        View startStop = screen.findViewById(R.id.icon_layout);
        startStop.performClick();
        // The first answer denies the permission, and the returned request is checked to be a
        // permission request.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, answer(screen, permission(PackageManager.PERMISSION_DENIED)).getAction());
        assertEquals("Please enable storage permissions", ShadowToast.getTextOfLatestToast());
        startStop.performClick();
        // Granting it in the shadow as well lets later permission checks pass, not just this one
        // result.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        answer(screen, permission(PackageManager.PERMISSION_GRANTED));
        Bundle token = new Bundle();
        // A binder under the projection key gives the consent result a token.
        token.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new Binder());
        Intent consent = answer(screen, new Intent().putExtras(token));
        // filterEquals compares action, data, type, component and categories but not extras, so
        // this proves the request was the standard capture consent intent.
        assertTrue(consent.filterEquals(app.getSystemService(MediaProjectionManager.class).createScreenCaptureIntent()));

        // Recording in the foreground onto a virtual display; one sample a second while "Running".
        runUntil(() -> timer.getText().toString().equals("3 s"));
        assertEquals("Screen recording started", ShadowToast.getTextOfLatestToast());
        assertEquals(99118822, shadowOf(capture.get()).getLastForegroundNotificationId());
        assertTrue(Arrays.stream(app.getSystemService(DisplayManager.class).getDisplays())
                .map(Display::getName).anyMatch("affectlab-screen-recording"::equals));
        assertEquals("Headset connected", title(1));
        // The headset goes out of reach: the reader times out and finds none to reconnect to.
        headset.setSilent(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>());
        runUntil(() -> shadowOf(notifications).getNotification(0) != null);
        assertEquals("Please restart the Test", title(0));

        // Stop -> completed, the batch queued, the recording saved with its Delete action.
        startStop.performClick();
        // Stopping must make the capture service stop itself.
        assertTrue(shadowOf(capture.get()).isStoppedBySelf());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.buttons_layout).getVisibility());
        // The first action's pending intent wraps a broadcast to the delete receiver, and
        // getSavedIntent reads that broadcast back.
        Intent delete = shadowOf(shadowOf(notifications).getNotification(577572).actions[0].actionIntent).getSavedIntent();
        assertEquals(new ComponentName(app, DeleteRecordingBroadcastReceiver.class), delete.getComponent());

        // View Results -> ResultsActivity with the recording's path; the batch holds the samples.
        screen.findViewById(R.id.view_results_btn).performClick();
        Intent results = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName(app, ResultsActivity.class), results.getComponent());
        File recording = new File(results.getStringExtra("vid_file_path"));
        // The name starts with the project and test names, spaces removed and joined by
        // underscores. The rest varies, so only the prefix is checked.
        assertTrue(recording.getName(), recording.getName().startsWith("MobileShopRedesign_CheckoutFlowReview_"));
        JSONArray queued = new JSONArray(PrefsHelper.getString(app, "content_analysis_data"));
        assertTrue(queued.getJSONObject(0).getJSONArray("content_analysis").length() >= 3);
        // The pattern checks only the shape, two digits, two digits, four digits and then a time
        // in hh:mm:ss form, not the values.
        String stamp = "\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d"; // the samples' time stamps are in starttime's form
        assertTrue(queued.getJSONObject(0).getJSONObject("content_upload").getString("starttime").matches(stamp));
        assertTrue(queued.getJSONObject(0).getJSONArray("content_analysis").getJSONObject(0).getString("timestamp").matches(stamp));
        // The delete intent's Uri is looked up through MediaStore so that its DATA column can be
        // compared with the recording's path.
        try (Cursor row = app.getContentResolver().query(delete.getData(),
                new String[]{MediaStore.Video.Media.DATA}, null, null, null)) {
            row.moveToFirst();
            assertEquals(recording.getPath(), row.getString(0)); // the Delete action's Uri is this recording
        }

        // The host's encoder wrote a frame a second; Upload posts the analysis and the recording.
        byte[] frames = Files.readAllBytes(recording.toPath());
        assertTrue(frames.length > 0);
        // The intent the screen started is reused to launch the results screen for real.
        Activity resultsScreen = Robolectric.buildActivity(ResultsActivity.class, results).setup().get();
        resultsScreen.findViewById(R.id.upload_btn).performClick();
        Path stored = store.resolve("recordings/user_1/test_104/" + recording.getName());
        // The upload completes asynchronously, so the loop waits for the success toast before
        // checking the store.
        runUntil(() -> "Video uploaded successfully".equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(frames, Files.readAllBytes(stored));
        // Exactly one analysis file is stored, so the batch was posted once.
        assertEquals(1, store.resolve("contentanalysis").toFile().list().length);
    }
}
