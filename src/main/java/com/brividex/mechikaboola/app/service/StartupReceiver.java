/*
 * Starts UploadMovieService whenever this receiver gets any broadcast, whatever the intent's
 * action.
 */
package com.brividex.mechikaboola.app.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StartupReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Upload Service
        Intent sv = new Intent(context, UploadMovieService.class);
        context.startService(sv);
    }
}
