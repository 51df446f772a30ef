/*
 * Runs screen recording as a foreground service. A caller builds the start Intent with
 * createStartIntent from a screen-capture consent result and starts the service. onStartCommand
 * then posts the notification, checks the extras and starts a ScreenRecorder built from them.
 * Clients bind through LocalBinder and call attachActivity so the recorder's output path reaches
 * their activity. Recording ends through stopRecording or when the recorder reports onFinished;
 * both stop the service, and onDestroy releases the recorder.
 */
package com.oblabex.affectlab.Services;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.oblabex.affectlab.R;

import recording.ScreenRecorder;

public class ScreenCaptureService extends Service {
    private static final String LOG_TAG = ScreenCaptureService.class.getSimpleName();
    // binder given to clients
    IBinder binder = new LocalBinder();
    /**
     * Set by attachActivity. If no activity is attached before the recording starts, the recorder
     * is built with null and only gets a listener later through setOutputListener.
     */
    OutputListener listener;

    private ScreenRecorder recorder;

    /**
     * Set once the first start command passes the guard, so later start commands return early
     * instead of building a second recorder.
     */
    private boolean running;

    public interface OutputListener {
        void onOutputPath(String filePath);
    }

    private final ScreenRecorder.Listener recorderListener = new ScreenRecorder.Listener() {
        @Override
        public void onStarted() {

        }

        @Override
        public void onStop() {

        }

        @Override
        public void onFinished() {
            // The recording is done, so the service shuts itself down.
            Log.d(LOG_TAG, "Shutting down.");
            stopSelf();
        }
    };

    /**
     * Every start command runs this, which does no harm because creating a channel that already
     * exists with the same values has no effect.
     */
    private void createNotificationChannel() {
        // Create a notification channel
        NotificationChannel channel = new NotificationChannel(
                ScreenRecorder.CHANNEL_ID,
                "Affect Lab Screen Recording",
                NotificationManager.IMPORTANCE_DEFAULT
        );
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(channel);
    }


    /**
     * Use this to construct the Intent with the correct extras.
     */
    public static Intent createStartIntent(Context context, int resultCode, Intent data,String projectName, String testName) {
        Intent intent = new Intent(context, ScreenCaptureService.class);
        // These keys must match the ones onStartCommand reads back.
        intent.putExtra("result-code", resultCode);
        intent.putExtra("data", data);
        intent.putExtra("project_name", projectName);
        intent.putExtra("test_name", testName);
        return intent;
    }

    public class LocalBinder extends Binder {
        public ScreenCaptureService getService() {
            // Return this instance of ScreenCaptureService so clients can call public methods
            return ScreenCaptureService.this;
        }
    }


    private String sanitizeName(String name) {
        // Keeps only ASCII letters, digits, dots and hyphens, so "My Project #1" becomes
        // "MyProject1"; null becomes the empty string.
        return name != null ? name.replaceAll("[^a-zA-Z0-9.-]", "") : "";
    }

    public void attachActivity(Activity activity) {
        // The activity must implement OutputListener, or the cast throws ClassCastException.
        this.listener = (OutputListener) activity;
        // A recorder that already exists was built with whatever listener was set at start time,
        // so it is handed the new one directly.
        if (recorder != null) {
            recorder.setOutputListener(listener);
        }
    }

    public void stopRecording() {
        if (recorder != null) {
            recorder.stop();
        }

        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }


    @Override
    public void onDestroy() {
        if (recorder != null) {
            recorder.release();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Create notification channel for API 26+ (Android 8.0+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }

        // Create a notification using NotificationCompat.Builder
        Notification recordingNotification = new NotificationCompat.Builder(this, ScreenRecorder.CHANNEL_ID).setSmallIcon(R.drawable.baseline_android_24).setContentTitle("Affect Lab Screen Recording").setContentText("Screen Recording").setPriority(NotificationCompat.PRIORITY_DEFAULT).build();

        // The notification is posted before the running check, so repeated start commands still
        // keep the service in the foreground.
        startForeground(99118822, recordingNotification);
        Log.d(LOG_TAG, "Moving service into the foreground with recording notification.");

        if (running) {
            Log.d(LOG_TAG, "Already running! Ignoring...");
            return START_NOT_STICKY;
        }

        Log.d(LOG_TAG, "Starting up!");
        running = true;

        int resultCode = intent.getIntExtra("result-code", 0);
        Intent data = intent.getParcelableExtra("data");

        // 0 is both the default for a missing extra and the value of Activity.RESULT_CANCELED, so
        // either case is rejected.
        if (resultCode == 0 || data == null) {
            throw new IllegalStateException("Result code or data missing.");
        }

        String projectName = intent.getStringExtra("project_name");
        String testName = intent.getStringExtra("test_name");

        // Sanitize the names to ensure they are valid for file naming
        String sanitizedProjectName = sanitizeName(projectName);
        String sanitizedTestName = sanitizeName(testName);


        // The recorder receives recorderListener, so its onFinished callback is what stops the
        // service after a normal finish.
        recorder = new ScreenRecorder(this, recorderListener,
                resultCode, data, 50,  listener,sanitizedProjectName, sanitizedTestName);

        // Start recording
        recorder.start();

        // With START_NOT_STICKY the system does not restart the service on its own after killing
        // its process.
        return START_NOT_STICKY;
    }

}
