// Stand-in for the UserVoice SDK, written from this app's callers.
package com.uservoice.uservoicesdk.rest;

public class RestResult {

    private final String mMessage;
    private final Exception mException;

    public RestResult(String message, Exception exception) {
        mMessage = message;
        mException = exception;
    }

    public String getMessage() {
        return mMessage;
    }

    public Exception getException() {
        return mException;
    }
}
