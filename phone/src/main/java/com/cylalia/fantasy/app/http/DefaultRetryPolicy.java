/*
 * A Volley retry policy whose timeout stays the same on every attempt, with no backoff, and whose
 * retry count rises with each failure of the request it serves.
 */
package com.cylalia.fantasy.app.http;

import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;

/**
 * A Volley retry policy whose timeout and retry count are set after it is made.
 */
public class DefaultRetryPolicy implements RetryPolicy {

    private int mTimeoutMs = com.android.volley.DefaultRetryPolicy.DEFAULT_TIMEOUT_MS;

    private int mMaxRetries = com.android.volley.DefaultRetryPolicy.DEFAULT_MAX_RETRIES;

    private int mCurrentRetryCount = 0;

    public void setMaxRetriesCount(int maxRetries) {
        mMaxRetries = maxRetries;
    }

    public void setTimeoutInMills(int timeoutMs) {
        mTimeoutMs = timeoutMs;
    }

    @Override
    public int getCurrentTimeout() {
        return mTimeoutMs;
    }

    @Override
    public int getCurrentRetryCount() {
        return mCurrentRetryCount;
    }

    /**
     * Allows another attempt while the count stays within the maximum, else gives the error back.
     */
    @Override
    public void retry(VolleyError error) throws VolleyError {
        mCurrentRetryCount++;
        // With a maximum of 1, the first failure raises the count to 1 and allows a retry; the
        // second raises it to 2 and the error is thrown, so at most two attempts are made.
        if (mCurrentRetryCount > mMaxRetries) {
            throw error;
        }
    }
}
