// Stand-in for the Facebook Android SDK 3 login screen (com.facebook.LoginActivity), which is not served
// here. The stand-in Session signs in without it, so it only finishes.
package com.facebook;

import android.app.Activity;
import android.os.Bundle;

public class LoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
