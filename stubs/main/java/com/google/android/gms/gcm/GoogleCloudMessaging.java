// Stand-in for Google Cloud Messaging in Google Play services (com.google.android.gms.gcm.GoogleCloudMessaging),
// which is not served here. Registration answers at once with an id made from the app's package and the
// sender ids; pushes reach the app as the broadcast its own receiver handles.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;

public class GoogleCloudMessaging {

    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds.length == 0) {
            throw new IOException("MISSING_SENDER");
        }
        // Package p and sender 123 always give gcm-p-123, while GCM hands out opaque ids.
        return "gcm-" + mContext.getPackageName() + "-" + String.join(",", senderIds);
    }
}
