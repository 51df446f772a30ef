/*
 * Drives the login screen under Robolectric against the test backend: each test fills the two
 * fields, clicks the login button and checks where the app goes, what it stores in preferences and
 * what it sends. The login helper builds a fresh activity on every call, so a test can log in
 * twice and inspect each activity on its own. The last test builds password-mode edit texts
 * straight from attribute sets to check which mask character each one shows.
 */
package com.oblabex.affectlab.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.oblabex.affectlab.AppController;
import com.oblabex.affectlab.R;
import com.oblabex.affectlab.Views.CustomEditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import utils.PrefsHelper;

public class LoginActivityTest extends BackendTest {

    /**
     * Returns the activity right after the click and awaits nothing. A caller that needs the
     * response waits for it itself, as the wrong-password test does with until.
     */
    private LoginActivity login(String username, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) activity.findViewById(R.id.username_et)).setText(username);
        ((TextView) activity.findViewById(R.id.password_et)).setText(password);
        activity.findViewById(R.id.login_btn).performClick();
        return activity;
    }

    @Test
    public void goodCredentialsStoreTheUserAndOpenTests() throws Exception {
        List<String> urls = new ArrayList<>();
        // The listener is added before logging in, so the recorded list holds only requests that
        // this login sends. Comparing it with a one-element list also proves that no other request
        // ran.
        AppController.getInstance().getRequestQueue().addRequestFinishedListener(request -> urls.add(request.getUrl()));
        LoginActivity activity = login("asha.rao@example.com", "tester123");
        assertEquals(TestsActivity.class.getName(), started().getComponent().getClassName());
        assertEquals(List.of("https://api.platform.example/dashboard/login_create/"), urls);
        // The stored id and display name come from the backend's answer, not from the typed email.
        assertEquals(1, PrefsHelper.getInt(activity, "user_id"));
        assertEquals("Asha Rao", PrefsHelper.getString(activity, "username"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wrongPasswordShowsInvalidLogin() throws Exception {
        LoginActivity activity = login("asha.rao@example.com", "wrong");
        // The rejection arrives as a toast after the response, so the test waits for one before
        // reading it.
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Invalid Login", ShadowToast.getTextOfLatestToast());
        // The id stays 0, so a failed login leaves no user signed in.
        assertEquals(0, PrefsHelper.getInt(activity, "user_id"));
    }

    @Test
    public void emptyFieldsShowFieldErrorsAndSendNothing() {
        LoginActivity activity = login("", "secret");
        CustomEditText username = activity.findViewById(R.id.username_et);
        assertEquals("Username should not be empty", username.getError().toString());
        // A password of a single space is rejected just like an empty one.
        activity = login("asha.rao@example.com", " ");
        CustomEditText password = activity.findViewById(R.id.password_et);
        assertEquals("Password should not be empty", password.getError().toString());
        AtomicInteger queued = new AtomicInteger();
        // cancelAll is used only to visit every queued request. The filter counts each one and
        // returns false, so nothing is cancelled. A count of 0 shows that validation stopped both
        // attempts before any request was queued.
        AppController.getInstance().getRequestQueue().cancelAll(request -> queued.incrementAndGet() < 0);
        assertEquals(0, queued.get());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void passwordFieldMasksWithItsOwnAttributes() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // One field sets originalText to an asterisk and the other leaves it out, so the pair
        // shows the attribute overriding the default bullet.
        CustomEditText star = new CustomEditText(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.passwordMode, "true").addAttribute(R.attr.originalText, "*").build());
        CustomEditText dot = new CustomEditText(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.passwordMode, "true").build());
        for (CustomEditText field : new CustomEditText[]{star, dot})
            field.setText("abc");
        assertEquals("***", masked(star));
        assertEquals("\u2022\u2022\u2022", masked(dot));
    }

    private static String masked(CustomEditText field) {
        // getTransformation returns a CharSequence over the typed text, and copying it into a
        // StringBuilder gives the masked characters as a plain String to compare.
        return new StringBuilder(field.getTransformationMethod().getTransformation(field.getText(), field)).toString();
    }
}
