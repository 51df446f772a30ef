/*
 * Dismisses the recording notification and deletes the recording whose content Uri arrives as the
 * intent's data. The notification is cancelled at once on the calling thread, while the
 * ContentResolver delete runs on an AsyncTask worker thread and its outcome is only logged.
 */
package com.oblabex.affectlab.Receivers;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import recording.ScreenRecorder;

public final class DeleteRecordingBroadcastReceiver extends BroadcastReceiver {
    private static final String logTag = DeleteRecordingBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelled before the delete starts, so the notification disappears even if the deletion
        // fails.
        notificationManager.cancel(ScreenRecorder.NOTIFICATION_ID);

        final Uri uri = intent.getData();
        final ContentResolver resolver = context.getContentResolver();

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                int rowsDeleted = resolver.delete(uri, null, null);
                // Only exactly one deleted row counts as success; zero or several rows are logged
                // as an error, and nothing else happens in either case.
                if (rowsDeleted == 1) {
                    Log.i(logTag, "Deleted recording.");
                } else {
                    Log.e(logTag, "Error deleting recording.");
                }
                return null;
            }
        }.execute();
    }
}
