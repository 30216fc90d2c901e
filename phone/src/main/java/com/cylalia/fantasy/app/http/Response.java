/*
 * A listener for one request; through Api a cached call can get onResponse twice, the saved copy
 * and then the network answer.
 */
package com.cylalia.fantasy.app.http;

/**
 * Receives the answer of one request made through {@link Request} or {@link Api}.
 */
public interface Response<T> {

    /**
     * @param fromCache true when the answer is the copy the app saved earlier, false when it came
     *                  from the network
     */
    void onResponse(T response, boolean fromCache);

    void onError(String message);
}
