/*
 * Sends the user to the registration screen from any activity that needs a login when no user is
 * logged in. checkAndGoLogin skips a fixed set of activity types, including their subclasses
 * because instanceof is used, and only logs for the tutorial home. For all other activities it
 * asks App.isLogin and calls goRegister when that returns false.
 */
package com.brividex.mechikaboola.app.util;

import android.app.Activity;
import android.content.Intent;

import com.brividex.mechikaboola.app.App;
import com.brividex.mechikaboola.app.Loga;
import com.brividex.mechikaboola.app.MainActivity;
import com.brividex.mechikaboola.app.activity.DialogActivity;
import com.brividex.mechikaboola.app.activity.filming.record.RecordActivity;
import com.brividex.mechikaboola.app.activity.home.HomeActivity;
import com.brividex.mechikaboola.app.activity.register.ForgetPasswordActivity;
import com.brividex.mechikaboola.app.activity.register.RegisterIndexActivity;
import com.brividex.mechikaboola.app.activity.register.RegisterInputBaseActivity;
import com.brividex.mechikaboola.app.activity.social.FacebookActivity;
import com.brividex.mechikaboola.app.activity.social.TwitterActivity;
import com.brividex.mechikaboola.app.activity.tutorial.TutorialHomeActivity;
import com.brividex.mechikaboola.app.activity.webPage.WebPageActivity;

public class LoginUtil {

    public static void checkAndGoLogin(Activity activity) {

        Loga.i("===================== " + activity.getClass().getName());
        // These screens are reachable without logging in: home, dialogs, the main entry, the
        // registration and password reset flows, social sign-in, recording and web pages.
        if (!(activity instanceof HomeActivity) && !(activity instanceof DialogActivity) && !(activity instanceof MainActivity)
                && !(activity instanceof RegisterIndexActivity) && !(activity instanceof RegisterInputBaseActivity)
                && !(activity instanceof FacebookActivity) && !(activity instanceof TwitterActivity)
                && !(activity instanceof RecordActivity) && !(activity instanceof ForgetPasswordActivity)
                && !(activity instanceof WebPageActivity)) {

            // The tutorial home is also left alone, whether or not the user is logged in.
            if (activity instanceof TutorialHomeActivity) {
                Loga.i("===================== TutorialHomeActivity");
            } else if (!App.isLogin()) {
                goRegister(activity);
            }
        }
    }

    public static void goRegister(Activity activity) {

        Loga.i("===================== goRegister");
        // Starts the registration index on top of the calling activity without finishing it.
        Intent intent = new Intent(activity, RegisterIndexActivity.class);
        activity.startActivity(intent);
    }
}
