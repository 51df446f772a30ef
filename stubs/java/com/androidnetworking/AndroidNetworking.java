// Stand-in for Fast Android Networking's com.androidnetworking.AndroidNetworking, written from
// this project's callers. Requests are sent with OkHttp 3.
package com.androidnetworking;

import android.content.Context;

import com.androidnetworking.common.ANRequest;

import okhttp3.OkHttpClient;

/**
 * Unlike the library's AndroidNetworking, which also takes a Context for its own setup, this class
 * ignores the context. It only creates one shared OkHttpClient, either here or on the first
 * post().
 */
public class AndroidNetworking {
    private static OkHttpClient defaultClient;

    private AndroidNetworking() {
    }

    /** Sets up the client used by requests that don't bring their own. */
    public static synchronized void initialize(Context context) {
        if (defaultClient == null) {
            defaultClient = new OkHttpClient();
        }
    }

    /** Starts a POST request to the given URL. */
    public static ANRequest.PostRequestBuilder post(String url) {
        synchronized (AndroidNetworking.class) {
            if (defaultClient == null) {
                defaultClient = new OkHttpClient();
            }
            return new ANRequest.PostRequestBuilder(url, defaultClient);
        }
    }
}
