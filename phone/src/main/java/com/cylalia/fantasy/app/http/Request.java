package com.cylalia.fantasy.app.http;

import java.util.Map;

import org.json.JSONObject;

/**
 * The HTTP calls the app makes; VolleyRequest implements them. The tag lets pending requests be
 * cancelled together.
 */
public interface Request {

    /**
     * Answers the body as text.
     */
    void string(String url, Map<String, String> params, Response<String> response, Object tag);

    /**
     * Answers the body as a JSON object. With params the request is a POST that sends them as a
     * JSON object; without, a GET.
     */
    void jsonObject(String url, Map<String, String> params, Response<JSONObject> response, Object tag);
}
