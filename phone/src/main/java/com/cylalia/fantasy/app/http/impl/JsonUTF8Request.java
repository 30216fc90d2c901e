/*
 * A Volley JSON object request that decodes the body itself but keeps Volley's parsing of the
 * cache headers, so its answers are cached by the same rules as any other.
 */
package com.cylalia.fantasy.app.http.impl;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON object request whose answer is always read as UTF-8, whatever charset the headers name
 * (Volley's default for a missing charset is ISO-8859-1, which breaks Chinese text). A null
 * request object makes a GET, any other a POST carrying it as the body.
 */
public class JsonUTF8Request extends JsonObjectRequest {

    /**
     * Null until addParams is called; reaches Volley only through getParams.
     */
    private Map<String, String> mParams;

    public JsonUTF8Request(String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener,
                           Response.ErrorListener errorListener) {
        super(url, jsonRequest, listener, errorListener);
    }

    public void addParams(Map<String, String> params) {
        mParams = params;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return mParams;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // The bytes are decoded without looking at the charset in the Content-Type header.
            String jsonString = new String(response.data, "UTF-8");
            return Response.success(new JSONObject(jsonString),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this branch is there for the checked exception; a
            // body that is not a JSON object ends in the ParseError below.
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }
}
