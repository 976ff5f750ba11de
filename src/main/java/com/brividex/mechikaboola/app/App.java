/*
 * Keeps the application context and screen measurements in static fields set in onCreate. Static
 * helpers read them for size conversion, login and network state, the store link, logout and
 * colour strings. Every helper goes through context, so none may run before onCreate has set it.
 */
package com.brividex.mechikaboola.app;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;

import com.brividex.mechikaboola.app.api.ApiLogout;
import com.brividex.mechikaboola.app.util.SharedUtil;

/**
 * Application. Holds the application context and the screen sizes every class reads, so it is
 * set up in onCreate before any activity, service or receiver runs.
 */
public class App extends Application {

    public static Context context;

    /**
     * Screen size in px measured in portrait: the width is the short side, the height the long one.
     */
    public static int displayWidth;
    public static int displayHeight;

    /**
     * Usable height of the last activity given to setContentsSize.
     */
    public static int contentHeight;

    /**
     * Hands a picked or cropped bitmap over from one screen to the next.
     */
    public static Bitmap uploadCameraBitmapHolder;

    /**
     * True once a social sign-up pre-check has passed. RegisterIndexActivity clears it.
     */
    public static boolean registerAlreadyPreSocial = false;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Min and max make the values independent of orientation: a 1920×1080 landscape display
        // gives width 1080 and height 1920.
        displayWidth = Math.min(metrics.widthPixels, metrics.heightPixels);
        displayHeight = Math.max(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Display height less the status bar and, if shown, the action bar of the given activity.
     */
    public static void setContentsSize(Activity activity) {
        int height = displayHeight;
        // getIdentifier returns 0 when the platform has no such dimension, and then nothing is
        // subtracted.
        int statusBarId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (statusBarId > 0) {
            height -= context.getResources().getDimensionPixelSize(statusBarId);
        }
        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null && actionBar.isShowing()) {
            // Example: display height 1920, a 72 px status bar and a shown 144 px action bar leave
            // a content height of 1704.
            height -= actionBar.getHeight();
        }
        contentHeight = height;
    }

    public static int dpToPx(int dp) {
        // Rounds to the nearest pixel: at density 2.0, 15 dp gives 30 px; at density 1.5, 15 dp
        // gives 22.5, which rounds to 23.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int pxToDp(int px) {
        // The inverse of dpToPx with the same rounding, so a round trip may drift by one: 23 px at
        // density 1.5 gives 15.33, which rounds to 15.
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    /**
     * Logged in while a user token is stored.
     */
    public static boolean isLogin() {
        return SharedUtil.getUserToken() != null;
    }

    public static boolean isMyId(int id) {
        return id == SharedUtil.getIntUserId();
    }

    public static boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, and that counts as offline.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Opens this app's page in the store.
     */
    public static void goPlayStore() {
        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // NEW_TASK is needed because the start goes through the application context, not an
        // activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Logs out on the server, then clears the local login, Facebook and Twitter, and goes home
     * when isMoveHome is true.
     */
    public static void logout(FragmentActivity activity, boolean isMoveHome) {
        new ApiLogout(activity).post(isMoveHome);
    }

    /**
     * "RRGGBB" (hex, no "#") of a colour resource, for font tags in HTML strings.
     */
    public static String getColorStringNoAlpha(int colorRes) {
        int color = context.getResources().getColor(colorRes);
        // The mask drops the alpha byte and %06X pads with zeros, so 0xFF0000FF gives "0000FF".
        return String.format("%06X", color & 0xFFFFFF);
    }
}
