/*
 * Works in two steps tied by a private request code. startRecording opens the system's capture
 * consent screen, and the activity's onActivityResult must then hand every result to handleResult,
 * which picks out this request's answer.
 */
package recording;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;

import com.oblabex.affectlab.Activities.UiUxActivity;

/**
 * Asks the user for screen capture and, once it is granted, hands the grant to the UI/UX screen,
 * which starts the capture service with it.
 */
public class ScreenRecordHelper {
    private static final int REQUEST_CODE_SCREEN_CAPTURE = 5001;

    public static void startRecording(Activity activity) {
        MediaProjectionManager projectionManager =
                (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        activity.startActivityForResult(projectionManager.createScreenCaptureIntent(),
                REQUEST_CODE_SCREEN_CAPTURE);
    }

    /**
     * Returns true only for an accepted screen capture request, after the capture has been
     * started; a refused request or any other result returns false.
     */
    public static boolean handleResult(UiUxActivity activity, int requestCode, int resultCode,
                                       Intent data) {
        // Results of other requests give false, so the caller can go on handling them itself.
        if (requestCode != REQUEST_CODE_SCREEN_CAPTURE) {
            return false;
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            return false;
        }
        // The result code and Intent together are the grant and are passed on unchanged.
        activity.startScreenCapture(resultCode, data);
        return true;
    }
}
