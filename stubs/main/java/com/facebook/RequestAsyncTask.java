// Stand-in for the Facebook Android SDK 3 (com.facebook.RequestAsyncTask), which is not served here.
// The stand-in Graph API answers at once; the callbacks still come later on the main thread.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

public class RequestAsyncTask {

    private final Request[] mRequests;

    public RequestAsyncTask(Request... requests) {
        mRequests = requests;
    }

    public RequestAsyncTask execute() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (Request request : mRequests) {
                    request.complete();
                }
            }
        });
        return this;
    }
}
