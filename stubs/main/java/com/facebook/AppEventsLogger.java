// Stand-in for the Facebook Android SDK 3 (com.facebook.AppEventsLogger, app event analytics), which is
// not served here. Nothing is sent.
package com.facebook;

import android.content.Context;

public class AppEventsLogger {

    public static void activateApp(Context context, String applicationId) {
    }
}
