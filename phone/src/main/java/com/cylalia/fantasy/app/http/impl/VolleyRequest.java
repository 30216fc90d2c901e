/*
 * Implements the app's Request interface on one process-wide Volley queue. Each method wraps the
 * caller's Response callback in Volley listeners. Success is passed on with the flag false and
 * failures as the error message. Each request is tagged so cancelPendingRequests can cancel it
 * later, then queued. get must run before any other use, because it creates the queue along with
 * the instance.
 */
package com.cylalia.fantasy.app.http.impl;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.cylalia.fantasy.app.http.Request;
import com.cylalia.fantasy.app.http.Response;

import java.util.Map;

import org.json.JSONObject;

public class VolleyRequest implements Request {

    /**
     * Set only inside get, before the instance is published.
     */
    private static RequestQueue requestQueue;

    private static volatile VolleyRequest volleyRequest;

    public static VolleyRequest get(Context context) {
        // Double-checked locking: the queue is assigned before the volatile instance is written,
        // so a thread that sees a non-null instance also sees the queue. The queue is built from
        // the application context, not the caller's.
        if (volleyRequest == null) {
            synchronized (VolleyRequest.class) {
                if (volleyRequest == null) {
                    requestQueue = Volley.newRequestQueue(context.getApplicationContext());
                    volleyRequest = new VolleyRequest();
                }
            }
        }
        return volleyRequest;
    }

    private VolleyRequest() {
    }

    @Override
    public void string(String url, final Map<String, String> params, final Response<String> response, Object tag) {
        // A null params map selects GET, and any map, even an empty one, selects POST. For POST,
        // getParams returns the map for Volley to form-encode.
        StringRequest request = new StringRequest(params == null ? StringRequest.Method.GET : StringRequest.Method.POST, url,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String str) {
                        if (response != null) {
                            response.onResponse(str, false);
                        }
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (response != null) {
                            // The callback receives VolleyError's message, which may be null.
                            response.onError(error.getMessage());
                        }
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params == null ? super.getParams() : params;
            }
        };
        request.setTag(tag);
        // Plain string replies are never cached, unlike the JSON methods, whose default is true.
        request.setShouldCache(false);

        if (requestQueue != null) {
            requestQueue.add(request);
        }
    }

    public void jsonObject(String url, final Map<String, String> params, final Response<JSONObject> response,
                           Object tag, boolean isCache) {
        JSONObject jsonRequest = null;
        if (params != null) {
            // The same map becomes the JSON request object and is also passed to addParams. A null
            // map gives a null JSON object.
            jsonRequest = new JSONObject(params);
        }

        JsonUTF8Request request = new JsonUTF8Request(url, jsonRequest,
                new com.android.volley.Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        if (response != null) {
                            response.onResponse(jsonObject, false);
                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (response != null) {
                    response.onError(volleyError.getMessage());
                }
            }
        });
        request.setTag(tag).setShouldCache(isCache);
        request.addParams(params);
        if (requestQueue != null) {
            requestQueue.add(request);
        }
    }

    @Override
    public void jsonObject(String url, final Map<String, String> params, final Response<JSONObject> response,
                           Object tag) {
        // The interface form caches replies by default.
        jsonObject(url, params, response, tag, true);
    }

    public void jsonObjectNomalPost(String url, final Map<String, String> params, final Response<JSONObject> response,
                                    Object tag) {
        // Defaults to caching, like jsonObject.
        jsonObjectNomalPost(url, params, response, tag, true);
    }

    public void jsonObjectNomalPost(String url, final Map<String, String> params, final Response<JSONObject> response,
                                    Object tag, boolean isCache) {
        JsonNormalPostRequest request = new JsonNormalPostRequest(url,
                new com.android.volley.Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        if (response != null) {
                            response.onResponse(jsonObject, false);
                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (response != null) {
                    response.onError(volleyError.getMessage());
                }
            }
        }, params);
        // The cache flag must be set before queueing, because RequestQueue.add checks it to send
        // the request through the cache or straight to the network.
        request.setTag(tag).setShouldCache(isCache);

        // Always non-null here, since an instance exists only after get has created the queue.
        if (requestQueue != null) {
            requestQueue.add(request);
        }
    }

    /**
     * Cancels every queued or running request with this tag, so their callbacks don't fire. Volley
     * rejects a null tag with IllegalArgumentException. Before get has run there is no queue, and
     * nothing happens.
     */
    public static void cancelPendingRequests(Object tag) {
        if (requestQueue != null) {
            requestQueue.cancelAll(tag);
        }
    }

}
