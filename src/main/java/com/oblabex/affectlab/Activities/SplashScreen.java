/*
 * Shows a splash layout, posts the app's version details to a server, and picks the next screen
 * from the reply. onCreate builds the JSON body and hands it to checkSupportedVersion, which
 * queues the request through AppController. A true status waits 1.5 seconds, then opens the tests
 * or the login screen and finishes the splash. A false status opens the unsupported-version
 * dialog. A request error shows a toast and then the connectivity dialog, whose OK closes the
 * activity.
 */
package com.oblabex.affectlab.Activities;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.oblabex.affectlab.AppController;
import com.oblabex.affectlab.R;


import org.json.JSONObject;

import utils.PrefsHelper;

public class SplashScreen extends AppCompatActivity {
    private static final String TAG = "SplashScreen";

    /**
     * The request is asynchronous: this returns at once and one listener runs later. If the reply
     * has no status that reads as a boolean, getBoolean throws, the trace is printed, and no
     * navigation or dialog follows, so the splash stays on screen.
     */
    private void checkSupportedVersion(JSONObject versionDetails) {
        String endPoint = "check_supported_version/";
        String url = "http://api.vendor.example/dashboard/" + endPoint;

        Response.Listener<JSONObject> respListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());

                try {
                    boolean status = response.getBoolean("status");
                    if (status) {
                        // The 1500 ms delay keeps the splash visible after a successful check.
                        // finish then removes the splash from the back stack, so Back from the
                        // next screen does not return to it.
                        new Handler()
                                .postDelayed(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                // A stored user_id of 0 routes to the login screen;
                                                // any other value routes to the tests screen.
                                                if (PrefsHelper.getInt(SplashScreen.this, "user_id") != 0)
                                                    startActivity(new Intent(SplashScreen.this, TestsActivity.class));
                                                else
                                                    startActivity(new Intent(SplashScreen.this, LoginActivity.class));
                                                finish();
                                            }
                                        }, 1500);
                    } else {
                        //Version not supported
                        showUnsupportedVersionDialog();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };

        // Network, timeout and server errors all land here. The toast and the dialog both appear,
        // and the dialog's OK finishes the splash.
        Response.ErrorListener errListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, error.toString());
                Toast.makeText(SplashScreen.this, "Sorry, Something went wrong", Toast.LENGTH_SHORT).show();

                showNoInternetDialog();
            }
        };

        // versionDetails is sent as the JSON body, and the reply is parsed into a JSONObject
        // before respListener receives it.
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                Request.Method.POST,
                url,

                // Request body
                versionDetails,
                respListener, errListener);

        // Add request to the request queue
        AppController.getInstance()
                .addToRequestQueue(jsonObjReq);
    }

    private void showUnsupportedVersionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage("Your current version is not supported, please reach out to Example Co for the latest update").setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The URI names this app's own package, so it follows whatever package name the
                // build uses.
                final Uri uri = Uri.parse("market://details?" + "id=" + getPackageName());
                final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No app store on the device: the app closes, as with CANCEL.
                    finish();
                }
            }
        }).setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        //Creating dialog box
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * OK finishes the splash, so after a failed check the user leaves without reaching either the
     * login or the tests screen.
     */
    private void showNoInternetDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage("Please Check your internet connectivity").setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        }).setNegativeButton("", null);

        //Creating dialog box
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        // If building the body throws, checkSupportedVersion is never called and the splash stays
        // with no navigation.
        try {
            JSONObject versionDetails = new JSONObject();
            versionDetails.put("version", 11);
            versionDetails.put("device_type", "android");
            versionDetails.put("client_id", 1);

            checkSupportedVersion(versionDetails);

        } catch (Exception e) {
            e.printStackTrace();
        }


    }
}
