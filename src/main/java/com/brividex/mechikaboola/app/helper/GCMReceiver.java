/*
 * Passes every broadcast intent it receives to GCMHelper.receiveMessage unchanged; the context is
 * never used.
 */
package com.brividex.mechikaboola.app.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * GCMのプッシュを受け取り、GCMHelperに渡す。
 */
public class GCMReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        GCMHelper.receiveMessage(intent);
    }
}
