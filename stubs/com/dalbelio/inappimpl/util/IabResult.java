// Stand-in for the Google Play billing helper: the outcome of one billing operation, 0 meaning
// success.
package com.dalbelio.inappimpl.util;

public class IabResult {
    private final int mResponse;

    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        return mResponse == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
