// Stand-in for the Facebook Android SDK 3 (com.facebook.SessionState), which is not served here.
package com.facebook;

/**
 * The SDK also has the states CREATED_TOKEN_LOADED and OPENING.
 */
public enum SessionState {
    CREATED,
    OPENED,
    OPENED_TOKEN_UPDATED,
    CLOSED_LOGIN_FAILED,
    CLOSED
}
