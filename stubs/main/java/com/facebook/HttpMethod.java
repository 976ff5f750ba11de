// Stand-in for the Facebook Android SDK 3 (com.facebook.HttpMethod), which is not served here.
package com.facebook;

/**
 * The SDK's enum also has DELETE.
 */
public enum HttpMethod {
    GET,
    POST
}
