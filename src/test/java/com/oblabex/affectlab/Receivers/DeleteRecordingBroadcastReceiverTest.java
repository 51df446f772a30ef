/*
 * Checks that an explicit broadcast to DeleteRecordingBroadcastReceiver, whose data is a
 * MediaStore video URI, removes that row and cancels the notification posted under the test's id.
 */
package com.oblabex.affectlab.Receivers;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DeleteRecordingBroadcastReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Counts the rows the content resolver returns for one item URI, which is 0 once the recording
     * is deleted. try-with-resources closes the cursor on every call.
     */
    private int recordings(Uri uri) {
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void deleteActionCancelsTheNotificationAndDeletesTheRecording() throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, "Project_Test_20240101-120000.mp4");
        values.put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/AffectLab");
        Uri recording = app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        notifications.notify(577572, new Notification.Builder(app, "999").build());

        app.sendBroadcast(new Intent(app, DeleteRecordingBroadcastReceiver.class).setData(recording));
        // The receiver deletes on a background thread; 5 s at most.
        for (int waited = 0; recordings(recording) > 0; waited += 50) {
            assertTrue("timed out", waited < 5000);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Read only once the row is gone, so the test expects the cancel to have happened by the
        // time the delete is visible.
        assertNull(shadowOf(notifications).getNotification(577572));
    }
}
