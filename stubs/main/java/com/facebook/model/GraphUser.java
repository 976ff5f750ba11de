// Stand-in for the Facebook Android SDK 3 (com.facebook.model.GraphUser), which is not served here.
package com.facebook.model;

public interface GraphUser {
    /**
     * The SDK's GraphUser also gives the name and other profile fields.
     */
    String getId();
}
