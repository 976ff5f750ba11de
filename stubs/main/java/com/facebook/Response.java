// Stand-in for the Facebook Android SDK 3 (com.facebook.Response), which is not served here.
package com.facebook;

public class Response {

    private final FacebookRequestError mError;

    Response(FacebookRequestError error) {
        mError = error;
    }

    /** null when the request succeeded */
    public FacebookRequestError getError() {
        return mError;
    }
}
