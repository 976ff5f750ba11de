// Stand-in for AQuery's Twitter sign-in (com.androidquery.auth.TwitterHandle), which the served
// android-query 0.25.9 jar lacks. No Twitter account is signed in: authenticate() fails with 401 (sign-in
// not authorised) until a test calls TwitterHandle.setTestAccount(token, secret); then authenticate() keeps
// that token and secret (default preferences "aq.tw.token" / "aq.tw.secret") and hands them to
// authenticated(secret, token).
package com.androidquery.auth;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.androidquery.callback.AbstractAjaxCallback;
import com.androidquery.callback.AjaxStatus;

public class TwitterHandle extends AccountHandle {

    private static final String TW_TOKEN = "aq.tw.token";
    private static final String TW_SECRET = "aq.tw.secret";

    /** テスト用アカウント (null: サインインなし) */
    private static String sTestToken;
    private static String sTestSecret;

    private final Activity mActivity;

    /** Signs in a Twitter account for the test, or none with nulls. */
    public static void setTestAccount(String token, String secret) {
        sTestToken = token;
        sTestSecret = secret;
    }

    /**
     * The consumer key and secret are dropped here, while AQuery's TwitterHandle signs its OAuth
     * requests with them.
     */
    public TwitterHandle(Activity activity, String consumerKey, String consumerSecret) {
        mActivity = activity;
    }

    public void authenticate(boolean refreshToken) {
        auth();
    }

    @Override
    protected void auth() {
        if (sTestToken == null || sTestSecret == null) {
            failure(mActivity, 401, "Twitter sign-in cancelled");
            return;
        }
        prefs().edit().putString(TW_TOKEN, sTestToken).putString(TW_SECRET, sTestSecret).commit();
        authenticated(sTestSecret, sTestToken);
    }

    protected void authenticated(String secret, String token) {
    }

    @Override
    public boolean authenticated() {
        return prefs().getString(TW_TOKEN, null) != null && prefs().getString(TW_SECRET, null) != null;
    }

    @Override
    public void unauth() {
        prefs().edit().remove(TW_TOKEN).remove(TW_SECRET).commit();
    }

    @Override
    public boolean expired(AbstractAjaxCallback<?, ?> cb, AjaxStatus status) {
        return status.getCode() == 401;
    }

    @Override
    public boolean reauth(AbstractAjaxCallback<?, ?> cb) {
        return false;
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(mActivity);
    }
}
