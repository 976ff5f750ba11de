// Stand-in for the Facebook Android SDK 3 (com.facebook.FacebookRequestError), which is not served here.
package com.facebook;

public class FacebookRequestError {

    private final String mErrorMessage;

    /**
     * Only a message is kept, while the SDK's error also carries an error code and type.
     */
    FacebookRequestError(String errorMessage) {
        mErrorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }
}
