// Stand-in for the Flurry analytics SDK (com.flurry.android.FlurryAgent), which is not served here.
// Nothing is recorded or sent.
package com.flurry.android;

import android.content.Context;

public class FlurryAgent {

    public static void logEvent(String eventId) {
    }

    public static void onStartSession(Context context, String apiKey) {
    }

    public static void onEndSession(Context context) {
    }
}
