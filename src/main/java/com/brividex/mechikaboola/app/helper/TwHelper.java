/*
 * Sends the user to a Twitter screen to sign in or post, and also posts statuses directly through
 * twitter4j. The three go methods all lead into one launcher that puts type, url and comment into
 * the intent and starts the screen for a result under TWITTER_ACTIVITY. Login state is stored
 * outside this class through SharedUtil. isLogin needs the stored token and secret plus an
 * authenticated handle, logout clears both, and getTwitter builds a client from them, so post only
 * works after a login has stored them.
 */
package com.brividex.mechikaboola.app.helper;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.StrictMode;

import com.androidquery.auth.TwitterHandle;
import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.App;
import com.brividex.mechikaboola.app.activity.social.TwitterActivity;
import com.brividex.mechikaboola.app.util.SharedUtil;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class TwHelper {

    /**
     * Request code the calling activity receives back in onActivityResult when the Twitter screen
     * returns.
     */
    public static final int TWITTER_ACTIVITY = 5555;
    public static final int ACTION_TYPE_AUTH = 1;
    public static final int ACTION_TYPE_POST = 2;

    /**
     * goTwitterForAuth
     */
    public static void goTwitterForAuth(Activity activity) {

        goTwitterActivity(activity, ACTION_TYPE_AUTH, "", "");
    }

    /**
     * goTwitterForPost
     */
    public static void goTwitterForPost(Activity activity, String url, String comment) {

        goTwitterActivity(activity, ACTION_TYPE_POST, url, comment);
    }

    /**
     * goTwitterForPostForUnlock
     */
    public static void goTwitterForPostForUnlock(Activity activity, int type) {

        // The caller's type is passed on unchanged with an empty url and comment, so the Twitter
        // screen decides what an unlock post contains.
        goTwitterActivity(activity, type, "", "");
    }

    private static void goTwitterActivity(Activity activity, int type, String url, String comment) {

        // Twitter画面に遷移する
        Intent intent = new Intent(activity, TwitterActivity.class);
        // All three extras are always set; auth and unlock pass empty strings rather than leaving
        // url and comment absent.
        intent.putExtra("type", type);
        intent.putExtra("url", url);
        intent.putExtra("comment", comment);
        activity.startActivityForResult(intent, TWITTER_ACTIVITY);
    }

    /**
     * isLogin
     */
    public static boolean isLogin(Activity activity) {

        TwitterHandle twitter = new TwitterHandle(activity, "TWITTER_CONSUMER_KEY_PLACEHOLDER",
                "TWITTER_CONSUMER_SECRET_PLACEHOLDER");
        // Both stored values must be non-null before the handle's own authenticated state is
        // checked.
        return (SharedUtil.getTwToken() != null && SharedUtil.getTwSecret() != null) && twitter.authenticated();
    }

    /**
     * logout
     */
    public static void logout(Activity activity) {

        TwitterHandle twitter = new TwitterHandle(activity, "TWITTER_CONSUMER_KEY_PLACEHOLDER",
                "TWITTER_CONSUMER_SECRET_PLACEHOLDER");
        twitter.unauth();

        // Clearing the stored token and secret makes isLogin return false from here on, whatever
        // the handle reports.
        SharedUtil.setTwToken(null);
        SharedUtil.setTwSecret(null);
    }

    /**
     * tweetPost
     */
    public static boolean post(String url, String comment, boolean isFromTl, boolean isUnLock) {

        Twitter twitter = getTwitter();

        boolean isPosted = false;

        try {
            String postText;

            // Unlock posts send the comment as given, with no template and no length limit.
            if(isUnLock) {
                postText = comment;
            } else {
                int textId;
                int checkCount;
                if (!comment.isEmpty()) {
                    textId = R.string.ShareTwitterTLText;
                } else {
                    textId = R.string.ShareTwitterTLTextNotCmt;
                }

                // コメントに付属するテキストの文字数チェック
                postText = App.context.getString(textId, "", "");
                checkCount = 118 - postText.length();

                // Example: fixed text of 18 characters leaves 100; a 120-character comment is cut
                // to its first 97 characters plus "...", exactly 100.
                if (checkCount <= comment.length()) {
                    comment = comment.substring(0, checkCount - 3) + "...";
                }

                // コメントの有無で切り替え
                if (comment.isEmpty()) {
                    postText = App.context.getString(R.string.ShareTwitterTLTextNotCmt, url);
                } else {
                    postText = App.context.getString(R.string.ShareTwitterTLText, comment, url);
                }
            }

            // Runs the network request synchronously on the calling thread; a TwitterException is
            // printed and the method returns false.
            twitter.updateStatus(postText);
            isPosted = true;

        } catch (TwitterException e) {
            e.printStackTrace();
        }

        return isPosted;
    }

    /**
     * ConfigurationBuilder
     */
    private static Configuration getConfiguration() {

        ConfigurationBuilder confbuilder = new ConfigurationBuilder();
        confbuilder.setOAuthConsumerKey("TWITTER_CONSUMER_KEY_PLACEHOLDER");
        confbuilder.setOAuthConsumerSecret("TWITTER_CONSUMER_SECRET_PLACEHOLDER");
        return confbuilder.build();
    }

    /**
     * getTwitter
     */
    public static Twitter getTwitter() {

        // On API levels above 10, the calling thread's StrictMode policy is set to permitAll. This
        // lifts checks such as network access on that thread, so the blocking updateStatus in post
        // is not stopped by them.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            StrictMode.ThreadPolicy tp = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(tp);
        }

        // Token and secret are read from SharedUtil as stored at login.
        AccessToken at = new AccessToken(SharedUtil.getTwToken(), SharedUtil.getTwSecret());

        TwitterFactory tf = new TwitterFactory(getConfiguration());

        return tf.getInstance(at);
    }
}
