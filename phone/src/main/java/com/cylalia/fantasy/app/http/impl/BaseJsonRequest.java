/*
 * Base Volley request that gives every subclass a retry policy, chosen in the constructor from the
 * request kind and the network.
 */
package com.cylalia.fantasy.app.http.impl;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.cylalia.fantasy.app.http.DefaultRetryPolicy;
import com.cylalia.fantasy.util.NetTypeUtils;

public class BaseJsonRequest<T> extends Request<T> {
    public BaseJsonRequest(int method, String url, Response.ErrorListener listener) {
        super(method, url, listener);

        DefaultRetryPolicy policy = new DefaultRetryPolicy();
        policy.setMaxRetriesCount(0);
        // isWriteRequest runs in this constructor before a subclass's fields are set, so overrides
        // must not read instance state. Writes get 45 s. Reads get 30 s when isWifi is true and 45
        // s otherwise. The retry count is always 0.
        if (isWriteRequest()) {
            policy.setTimeoutInMills(45 * 1000);
        } else {
            if (NetTypeUtils.isWifi()) {
                policy.setTimeoutInMills(30 * 1000);
            } else {
                policy.setTimeoutInMills(45 * 1000);
            }
        }
        setRetryPolicy(policy);
    }

    @Override
    protected void deliverResponse(T t) {

    }

    protected boolean isWriteRequest() {
        return false;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse networkResponse) {
        return null;
    }

}
