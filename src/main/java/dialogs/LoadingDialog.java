/*
 * Keeps at most one non-cancelable spinner in a static field. show dismisses any earlier one
 * before building the next, and dismiss clears the field, so repeated calls do nothing.
 */
package dialogs;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * One spinner dialog at a time, shown while a request is on its way.
 */
public class LoadingDialog {
    private static ProgressDialog dialog;

    public static void show(Context context) {
        dismiss();
        dialog = new ProgressDialog(context);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage("Loading...");
        dialog.setCancelable(false);
        dialog.show();
    }

    public static void dismiss() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }
    }
}
