/*
 * Sends JSON bodies by POST to endpoints under one host through a single shared Volley queue and
 * reports each outcome to a listener. The short run overload forwards with retry off, and the long
 * one builds the queue on first use and then posts the request. A reply whose "code" field equals
 * "error" goes to onError with its "data" string, and any other reply goes to onFinished.
 * Transport failures and replies without the expected fields give onError("network-error"), and a
 * null listener is simply skipped.
 */
package com.velvalix.callid.app.utils;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

public class APIVolley {
    /**
     * The endpoint is appended with no separator, so the host must keep its trailing slash.
     */
    public static String API_HOST = "https://api.service.example/";
    /**
     * Built once and reused by every call; the synchronized run keeps two threads from each
     * creating one.
     */
    private static RequestQueue queue;

    public static void run(Context context, String endpoint, JSONObject param, final TaskListener listener){
        run(context,endpoint,param,listener,false);
    }
    public static synchronized void run(Context context, String endpoint, JSONObject param, final TaskListener listener, boolean auto_retry) {

        // One request queue, built on the first call from the application context so the queue
        // does not keep a calling activity alive.
        if (queue == null) queue = Volley.newRequestQueue(context.getApplicationContext());
        Request<JSONObject> request = new JsonObjectRequest(Request.Method.POST
                , API_HOST + endpoint
                , param
                , new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (listener != null) {
                        if (response == null || response.getString("code").equals("error")) {
                            listener.onError(response.getString("data"));
                        } else {
                            listener.onFinished(response);
                        }
                    }
                } catch (JSONException e) {
                    // A reply that lacks "code" (or "data" on error) fails as a network error does.
                    e.printStackTrace();
                    if (listener != null) listener.onError("network-error");
                }
            }
        }
                , new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (listener != null) {
                    listener.onError("network-error");
                }
            }

        });
        if(auto_retry){
            // The timeout is 5000 ms with up to 5 retries, and a backoff multiplier of 1.0 keeps
            // every retry at 5000 ms; without this, Volley's default policy applies.
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 5, 1.0f));
        }
        // Returns at once; the listener is called later, on the main thread under Volley's default
        // delivery.
        queue.add(request);
    }

    public interface TaskListener {
        void onFinished(JSONObject response);
        void onError(String msg);
    }
}
