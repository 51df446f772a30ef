/*
 * Application subclass that keeps a static reference to itself and one lazily created Volley
 * request queue shared by the app; getInstance returns null until onCreate has run.
 */
package com.oblabex.affectlab;

import android.app.Application;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class AppController extends Application {
    public static final String TAG = AppController.class.getSimpleName();
    private RequestQueue requestQueue;

    private static AppController instance;

    public static synchronized AppController getInstance() {
        return instance;
    }

    /**
     * Tags each request with TAG so all of them can be cancelled together, and gives it an 8000 ms
     * timeout, one retry and a backoff multiplier of 1.0.
     */
    public <T> void addToRequestQueue(Request<T> req) {
        req.setTag(TAG);
        req.setRetryPolicy(new DefaultRetryPolicy(
                8000,
                1,
                1.0f));

        // Adding request to request queue
        getRequestQueue().add(req);
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }

        return requestQueue;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
