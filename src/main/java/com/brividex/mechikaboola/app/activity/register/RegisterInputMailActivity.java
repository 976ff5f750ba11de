/*
 * Mail route of the registration form: it only sets the header and selects TYPE_MAIL, so Done
 * posts a plain sign-up.
 */
package com.brividex.mechikaboola.app.activity.register;

import android.os.Bundle;

public class RegisterInputMailActivity extends RegisterInputBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setHeader();
        setType(TYPE_MAIL);
    }
}
