/*
 * Signs a user in: the login button validates the two fields, posts them as JSON and, on a
 * response carrying user_id and username, stores both through PrefsHelper and replaces this screen
 * with TestsActivity. A loading dialog is shown for the length of the request and dismissed in
 * both callbacks. Two further buttons open the demo menu and the real-time scores screen without
 * signing in.
 */
package com.oblabex.affectlab.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.oblabex.affectlab.AppController;
import com.oblabex.affectlab.R;
import com.oblabex.affectlab.Views.CustomEditText;
import com.oblabex.affectlab.Views.CustomTextView;

import org.json.JSONObject;

import dialogs.LoadingDialog;
import utils.PrefsHelper;

public class LoginActivity extends AppCompatActivity {

    private static final String TAG = LoginActivity.class.getSimpleName();

    CustomEditText usernameField;
    CustomEditText passwordField;

    /**
     * postData must already hold the email and password keys built by the click handler. The
     * dialog is shown before queuing so it covers the whole round trip.
     */
    private void login(JSONObject postData) {

        LoadingDialog.show(LoginActivity.this);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, "https://api.platform.example/dashboard/login_create/", postData,
                new com.android.volley.Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        Log.d(TAG, response.toString());
                        try {
                            // Dismissed first so the dialog closes even when the fields below are
                            // missing.
                            LoadingDialog.dismiss();
                            // A success status with a body lacking user_id or username throws here
                            // and lands in the catch, which the user sees as an invalid login.
                            PrefsHelper.putInt(LoginActivity.this, "user_id", response.getInt("user_id"));
                            PrefsHelper.putString(LoginActivity.this, "username", response.getString("username"));
                            Intent intent = new Intent(LoginActivity.this, TestsActivity.class);
                            // CLEAR_TOP removes any activities above an existing TestsActivity,
                            // and finish() drops this screen so back does not return to the login
                            // form.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(LoginActivity.this, "Invalid Login", Toast.LENGTH_SHORT).show();
                        }

                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Volley routes both an unreachable network and error status codes here, so every
                // failure gets the same network message.
                LoadingDialog.dismiss();
                Log.e(TAG, error.toString());
                Toast.makeText(LoginActivity.this, "Cant reach network, please try again", Toast.LENGTH_SHORT).show();
            }
        });
        //add request to queue
        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        usernameField = (CustomEditText) findViewById(R.id.username_et);
        passwordField = (CustomEditText) findViewById(R.id.password_et);

        CustomTextView login_btn = (CustomTextView) findViewById(R.id.login_btn);
        login_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Trimmed values are checked, so a field of only spaces counts as empty; the
                // username check runs first and returns, so at most one error shows per tap.
                if(usernameField.getText().toString().trim().contentEquals("")) {
                    usernameField.setError("Username should not be empty");
                    return;
                }

                if(passwordField.getText().toString().trim().contentEquals("")) {
                    passwordField.setError("Password should not be empty");
                    return;
                }
                try {
                    JSONObject postData = new JSONObject();
                    // The username field is sent under the email key.
                    postData.put("email", usernameField.getText().toString().trim());
                    postData.put("password", passwordField.getText().toString().trim());

                    login(postData);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        CustomTextView demo_btn = (CustomTextView) findViewById(R.id.demo_btn);
        demo_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, DemoOptionsActivity.class));
            }
        });

        CustomTextView rts_btn = (CustomTextView) findViewById(R.id.rts_btn);
        rts_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, RealTimeScoresActivity.class));
            }
        });

        CustomTextView versionText = (CustomTextView) findViewById(R.id.version_tv);
        // The version label is a fixed string, not read from the installed package.
        versionText.setText("V 1.0.7(11)");
    }
}
