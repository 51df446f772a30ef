// Stand-in for Fast Android Networking's com.androidnetworking.common.ANRequest and its
// PostRequestBuilder, written from this project's callers. The request is sent with OkHttp 3 and
// the answer is delivered on the main thread.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ANRequest {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final String url;
    private final String jsonBody;
    private final Object tag;
    private final OkHttpClient client;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ANRequest(PostRequestBuilder builder) {
        url = builder.url;
        jsonBody = builder.jsonBody;
        tag = builder.tag;
        client = builder.client;
    }

    /** Sends the request; the listener gets the parsed JSON object, or an ANError. */
    public void getAsJSONObject(final JSONObjectRequestListener listener) {
        RequestBody body = jsonBody != null
                ? RequestBody.create(JSON, jsonBody)
                : RequestBody.create(null, new byte[0]);
        Request request = new Request.Builder().url(url).post(body).tag(tag).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliverError(listener, new ANError("connectionError: " + e, e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                String text;
                try (ResponseBody responseBody = response.body()) {
                    text = responseBody != null ? responseBody.string() : "";
                } catch (IOException e) {
                    deliverError(listener, new ANError("connectionError: " + e, e));
                    return;
                }
                if (!response.isSuccessful()) {
                    deliverError(listener, new ANError("responseFromServerError: HTTP "
                            + response.code() + " " + response.message() + ": " + text, null));
                    return;
                }
                final JSONObject json;
                try {
                    json = new JSONObject(text);
                } catch (Exception e) {
                    deliverError(listener, new ANError("parseError: " + e.getMessage(), e));
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onResponse(json);
                    }
                });
            }
        });
    }

    private void deliverError(final JSONObjectRequestListener listener, final ANError error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(error);
            }
        });
    }

    public static class PostRequestBuilder {
        private final String url;
        private String jsonBody;
        private Object tag;
        private OkHttpClient client;

        /**
         * The library's PostRequestBuilder is built from the URL alone; this one also takes the
         * client that AndroidNetworking.post passes in.
         */
        public PostRequestBuilder(String url, OkHttpClient defaultClient) {
            this.url = url;
            this.client = defaultClient;
        }

        /** Sends the array as the JSON request body. */
        public PostRequestBuilder addJSONArrayBody(JSONArray jsonArray) {
            jsonBody = jsonArray != null ? jsonArray.toString() : null;
            return this;
        }

        /** Attaches the tag to the OkHttp request. */
        public PostRequestBuilder setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        /** OkHttp has no request priority: the value is ignored. */
        public PostRequestBuilder setPriority(Priority priority) {
            return this;
        }

        /** Sends this request with the given client instead of the default one. */
        public PostRequestBuilder setOkHttpClient(OkHttpClient client) {
            if (client != null) {
                this.client = client;
            }
            return this;
        }

        public ANRequest build() {
            return new ANRequest(this);
        }
    }
}
