// Stand-in for Google Play services (com.google.android.gms.common.GooglePlayServicesUtil), which is not
// served here. The stand-in GCM is always there.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
