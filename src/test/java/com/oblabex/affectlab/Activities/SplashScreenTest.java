/*
 * Exercises the splash screen's version check against the test backend. A supported version
 * routes, after the splash delay, to login or, when a user id is stored, to the tests list. An
 * unsupported one shows a dialog whose buttons open the store page or close the screen. With no
 * reachable backend it ends in a connectivity dialog.
 */
package com.oblabex.affectlab.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import utils.PrefsHelper;

public class SplashScreenTest extends BackendTest {

    @Test
    public void supportedVersionRoutesAfterTheSplashToLoginOrTests() throws Exception {
        // The uptime is taken before setup to prove that the route change waited at least 1500 ms
        // on the looper clock.
        long begin = SystemClock.uptimeMillis();
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertEquals(LoginActivity.class.getName(), started().getComponent().getClassName());
        assertTrue(SystemClock.uptimeMillis() - begin >= 1500);
        assertTrue(splash.isFinishing());

        // With a user id stored, a second splash screen skips login and opens the tests list.
        PrefsHelper.putInt(RuntimeEnvironment.getApplication(), "user_id", 1);
        Robolectric.buildActivity(SplashScreen.class).setup();
        assertEquals(TestsActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void unsupportedVersionDialogOpensStoreOrCloses() throws Exception {
        // The served data raises min_version from 10 to 12, which this test treats as above the
        // app's version.
        serve(dataWith("\"min_version\": 10", "\"min_version\": 12"));
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        until(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("not supported"));
        // The positive button must start a view intent for this package's store page.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent store = started();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.oblabex.affectlab", store.getDataString());

        // Resetting drops the first dialog, so the next until waits for the second splash screen's
        // own dialog instead of passing at once.
        ShadowDialog.reset();
        splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        until(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The negative button finishes the splash screen, and the test waits for that rather than
        // checking at once.
        until(splash::isFinishing);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void noBackendEndsInConnectivityDialog() throws Exception {
        // After the server stops, its port has no listener, so the app's request cannot connect.
        backend.stop();
        // The proxy setting still points at the stopped server's port, where nothing answers.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(backend.port()));
        Robolectric.buildActivity(SplashScreen.class).setup();
        until(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals("Please Check your internet connectivity", message.getText().toString());
    }
}
