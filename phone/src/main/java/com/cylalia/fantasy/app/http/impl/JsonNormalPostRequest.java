/*
 * POSTs a string map and parses the reply into a JSONObject, then hands it to the listener given
 * at construction. Volley form-encodes the map returned by getParams into the body. Parsing forces
 * a UTF-8 charset into the headers before decoding.
 */
package com.cylalia.fantasy.app.http.impl;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonNormalPostRequest extends BaseJsonRequest<JSONObject> {

    /**
     * Uses the runtime class name, so a subclass logs under its own name.
     */
    protected final String LOG_TAG = getClass().getName();
    protected static final String TYPE_UTF8_CHARSET = "charset=UTF-8";

    private Response.Listener<JSONObject> mListener;

    private Map<String, String> mMap;

    public JsonNormalPostRequest(String url, Response.Listener<JSONObject> listener,
                                 Response.ErrorListener errorListener, Map<String, String> map) {
        super(Method.POST, url, errorListener);
        mMap = map;
        mListener = listener;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return mMap;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // Volley's parseCharset falls back to ISO-8859-1 when Content-Type names no charset,
            // so the charset is added first: "application/json" becomes
            // "application/json;charset=UTF-8". The check is case-sensitive, so a header with
            // lowercase utf-8 also gets the suffix.
            String contentTypeStr = response.headers.get("Content-Type");
            if (contentTypeStr == null) {
                Log.d(LOG_TAG, "content type was null");
                response.headers.put("Content-Type", "application/json;" + TYPE_UTF8_CHARSET);
            } else if (!contentTypeStr.contains("UTF-8")) {
                Log.d(LOG_TAG, "content type had UTF-8 missing");
                response.headers.put("Content-Type", contentTypeStr + ";" + TYPE_UTF8_CHARSET);
            }
            String jsonString =
                    new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            // The cache entry comes from the response headers, and Volley stores it when the
            // request is cacheable, which VolleyRequest sets by default.
            return Response.success(new JSONObject(jsonString),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        mListener.onResponse(response);
    }
}
