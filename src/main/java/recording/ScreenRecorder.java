/*
 * Runs one recording per start and stop. start sizes the video from the real display metrics, has
 * the media store make the target file, and prepares a MediaRecorder that reads from a surface; it
 * then mirrors the screen onto a virtual display drawing into that surface. stop ends capture and
 * either reports the file and posts a notification, or deletes the file if nothing was written.
 * The running flag guards start, stop and the projection's own stop callback, so repeated calls
 * are ignored.
 */
package recording;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import androidx.core.app.NotificationCompat;

import com.oblabex.affectlab.R;
import com.oblabex.affectlab.Receivers.DeleteRecordingBroadcastReceiver;
import com.oblabex.affectlab.Services.ScreenCaptureService;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Records the screen into an mp4 file through a MediaProjection mirrored onto a VirtualDisplay
 * whose surface feeds a MediaRecorder, into a file the media store makes. When the recording stops,
 * its path goes to the output listener and a notification offers to delete it.
 */
public class ScreenRecorder {
    private static final String TAG = ScreenRecorder.class.getSimpleName();

    /**
     * Every saved notification uses this one id, so a new recording's notification replaces the
     * previous one.
     */
    public static final int NOTIFICATION_ID = 577572;
    public static final String CHANNEL_ID = "999";
    private static final String DISPLAY_NAME = "affectlab-screen-recording";
    private static final int FRAME_RATE = 30;
    private static final int BIT_RATE = 6 * 1000 * 1000;

    /**
     * Call order per recording: onStarted ends start, and onStop comes first in stop, before any
     * teardown. onFinished comes last, after the file is kept or deleted; release calls none of
     * them.
     */
    public interface Listener {
        void onStarted();

        void onStop();

        void onFinished();
    }

    private final Context context;
    private final Listener listener;
    /**
     * resultCode and data are the capture grant from the consent screen and are turned into a new
     * projection on every start.
     */
    private final int resultCode;
    private final Intent data;
    private final int videoSizePercentage;
    private ScreenCaptureService.OutputListener outputListener;
    private final String projectName;
    private final String testName;

    private MediaProjection projection;
    private VirtualDisplay display;
    private MediaRecorder recorder;
    private File outputFile;
    private Uri uri;
    /**
     * True only from the end of a successful start until stop or release; it makes repeated start
     * or stop calls no-ops.
     */
    private boolean running;

    private final MediaProjection.Callback projectionCallback = new MediaProjection.Callback() {
        @Override
        public void onStop() {
            // The capture was ended from outside, for instance from the system's cast controls.
            stop();
        }
    };

    public ScreenRecorder(Context context, Listener listener, int resultCode, Intent data,
                          int videoSizePercentage, ScreenCaptureService.OutputListener outputListener,
                          String projectName, String testName) {
        this.context = context;
        this.listener = listener;
        this.resultCode = resultCode;
        this.data = data;
        this.videoSizePercentage = videoSizePercentage;
        this.outputListener = outputListener;
        this.projectName = projectName;
        this.testName = testName;
    }

    public void setOutputListener(ScreenCaptureService.OutputListener outputListener) {
        this.outputListener = outputListener;
    }

    public void start() {
        if (running) {
            return;
        }

        DisplayManager displayManager =
                (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        displayManager.getDisplay(Display.DEFAULT_DISPLAY).getRealMetrics(metrics);
        // Encoders need even dimensions.
        int width = (metrics.widthPixels * videoSizePercentage / 100) & ~1;
        int height = (metrics.heightPixels * videoSizePercentage / 100) & ~1;

        // The media store makes the file (apps may not set its path): the recording is written
        // through its Uri, which the saved notification's Delete action carries.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, fileName());
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/AffectLab");
        uri = context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.Video.Media.DATA}, null, null, null)) {
            cursor.moveToFirst();
            outputFile = new File(cursor.getString(0));
        }

        recorder = new MediaRecorder();
        // MediaRecorder's order is fixed: source, then output format, then encoder settings, then
        // output and prepare. Calls made out of order throw IllegalStateException.
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setVideoFrameRate(FRAME_RATE);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        recorder.setVideoSize(width, height);
        recorder.setVideoEncodingBitRate(BIT_RATE);
        try (ParcelFileDescriptor output = context.getContentResolver().openFileDescriptor(uri, "rw")) {
            recorder.setOutputFile(output.getFileDescriptor());
            recorder.prepare();
        } catch (IOException e) {
            throw new RuntimeException("Unable to prepare the screen recorder.", e);
        }

        MediaProjectionManager projectionManager =
                (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        projection = projectionManager.getMediaProjection(resultCode, data);
        projection.registerCallback(projectionCallback, null);
        // getSurface is valid only after prepare, which is why the recorder is prepared first. The
        // display shares the recorder's even size and the real density, and AUTO_MIRROR mirrors
        // the default display into it.
        display = projection.createVirtualDisplay(DISPLAY_NAME, width, height, metrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, recorder.getSurface(), null, null);

        // Recording starts only once the display draws into the surface, and running is set only
        // after every step has succeeded.
        recorder.start();
        running = true;
        Log.d(TAG, "Screen recording started: " + outputFile.getAbsolutePath());
        listener.onStarted();
    }

    public void stop() {
        if (!running) {
            return;
        }
        // Cleared before anything else, so a re-entrant call, such as the projection callback
        // firing during teardown, returns at once.
        running = false;
        listener.onStop();

        // Unregistering before projection.stop keeps that stop from calling back into this method.
        projection.unregisterCallback(projectionCallback);
        projection.stop();

        boolean saved = true;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // Stopping before any frame was written leaves no valid file.
            Log.e(TAG, "Screen recording stopped without data.", e);
            saved = false;
        }
        releaseResources();

        if (saved) {
            Log.d(TAG, "Screen recording saved: " + outputFile.getAbsolutePath());
            if (outputListener != null) {
                outputListener.onOutputPath(outputFile.getAbsolutePath());
            }
            showSavedNotification(uri);
        } else {
            context.getContentResolver().delete(uri, null, null);
        }

        listener.onFinished();
    }

    /**
     * Stops a running projection and frees the recorder and display without saving, notifying or
     * calling the listener. When nothing is running it only clears fields that may already be
     * null.
     */
    public void release() {
        if (running) {
            running = false;
            projection.unregisterCallback(projectionCallback);
            projection.stop();
        }
        releaseResources();
    }

    private void releaseResources() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        if (display != null) {
            display.release();
            display = null;
        }
        projection = null;
    }

    /**
     * Skips null or empty parts: project Demo and no test name give Demo_, then the local time as
     * yyyyMMdd-HHmmss, then .mp4, unique only to the second.
     */
    private String fileName() {
        StringBuilder name = new StringBuilder();
        if (projectName != null && !projectName.isEmpty()) {
            name.append(projectName).append('_');
        }
        if (testName != null && !testName.isEmpty()) {
            name.append(testName).append('_');
        }
        name.append(new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()));
        return name.append(".mp4").toString();
    }

    private void showSavedNotification(Uri uri) {
        Intent deleteIntent = new Intent(context, DeleteRecordingBroadcastReceiver.class);
        // The Uri travels as the Intent's data, which takes part in PendingIntent matching, so
        // each recording gets its own Delete action rather than reusing an earlier one's.
        deleteIntent.setData(uri);
        PendingIntent deletePendingIntent = PendingIntent.getBroadcast(context, 0, deleteIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.baseline_android_24)
                .setContentTitle("Screen recording saved")
                .setContentText(outputFile.getName())
                .setAutoCancel(true)
                .addAction(R.drawable.baseline_android_24, "Delete", deletePendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }
}
