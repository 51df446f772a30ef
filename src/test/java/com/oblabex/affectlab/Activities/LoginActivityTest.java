package com.oblabex.affectlab.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.oblabex.affectlab.AppController;
import com.oblabex.affectlab.R;
import com.oblabex.affectlab.Views.CustomEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void emptyUsernameShowsFieldErrorAndSendsNothing() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        CustomEditText password = activity.findViewById(R.id.password_et);
        password.setText("secret");

        activity.findViewById(R.id.login_btn).performClick();

        CustomEditText username = activity.findViewById(R.id.username_et);
        assertEquals("Username should not be empty", username.getError().toString());
        AtomicInteger queued = new AtomicInteger();
        AppController.getInstance().getRequestQueue().cancelAll(request -> queued.incrementAndGet() < 0);
        assertEquals(0, queued.get());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
