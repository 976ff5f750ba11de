/*
 * Keeps the app's small persistent values in the default SharedPreferences, each under a fixed
 * string key: signed-in user fields, social tokens, push and device IDs, tutorial and review
 * flags, filming options, a badge count and error flags. Every getter reads straight from the
 * static settings object and falls back to a fixed default. Every setter writes through one shared
 * editor and commits at once, so the value is on disk when the setter returns. setLogOut and
 * clearTutorial reset groups of keys, and setUserDataForUpdateCheck stores the locale and version
 * that isUpdateUserData later compares against.
 */
package com.brividex.mechikaboola.app.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.brividex.mechikaboola.app.App;

public class SharedUtil {

    /**
     * These strings are the names values are stored under on disk; renaming one leaves earlier
     * saved values unreachable and makes its getter fall back to the default.
     */
    private static final String ALREADY_COPY_MUSIC = "ALREADY_COPY_MUSIC";
    private static final String TICKET_NUM = "TICKET_NUM";
    private static final String ALREADY_TUTORIAL_HOME = "ALREADY_TUTORIAL_HOME";
    private static final String ALREADY_TUTORIAL_REC = "ALREADY_TUTORIAL_REC";
    private static final String CAMERA_TMP_URI = "CAMERA_TMP_URI";

    private static final String USER_ID = "USER_ID";
    private static final String USER_NAME = "USER_NAME";
    private static final String USER_URL = "USER_URL";
    private static final String USER_MAIL = "USER_MAIL";
    private static final String USER_PROFILE = "USER_PROFILE";
    private static final String USER_TOKEN = "USER_TOKEN";
    private static final String TWITTER_TOKEN = "TWITTER_TOKEN";
    private static final String TWITTER_SECRET = "TWITTER_SECRET";
    private static final String GCM_ID = "GCM_ID";
    private static final String DEVICE_ID = "DEVICE_ID";
    private static final String USER_ICON = "USER_ICON";

    private static final String USER_LOCALE = "USER_LOCALE";
    private static final String USER_VERSION = "USER_VERSION";

    private static final String FILMING_SEC = "FILMING_SEC";
    private static final String FILMING_CUT = "FILMING_CUT";
    private static final String FILMING_FILTER = "FILMING_FILTER";
    private static final String FILMING_VIDEO_QUALITY = "FILMING_VIDEO_QUALITY";

    private static final String ACTIVITY_BADGE_NUM = "ACTIVITY_BADGE_NUM";

    private static final String APP_VERSION = "APP_VERSION";
    private static final String APP_REVIEW_ALREADY = "APP_REVIEW_ALREADY";
    private static final String APP_REVIEW_SHOW_ALREADY = "APP_REVIEW_SHOW_ALREADY";
    private static final String APP_REVIEW_MAKE_COUNT = "APP_REVIEW_MAKE_COUNT";

    private static final String ERROR_UPLOAD = "ERROR_UPLOAD";
    private static final String ERROR_MAINTENANCE = "ERROR_MAINTENANCE";

    /**
     * Built during class initialization from App.context, so that context must already be set
     * before any SharedUtil method is first called.
     */
    private static SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(App.context);
    /**
     * One editor serves every setter; each setter commits right after its put, so no write is left
     * pending for a later call to flush.
     */
    private static SharedPreferences.Editor editor = settings.edit();

    /**
     * BGM
     */

    public static boolean getAlreadyCopyMusic() {
        // Defaults to false, so the copy counts as not done until setAlreadyCopyMusic(true) has
        // been committed.
        return settings.getBoolean(ALREADY_COPY_MUSIC, false);
    }

    public static void setAlreadyCopyMusic(boolean bool) {
        editor.putBoolean(ALREADY_COPY_MUSIC, bool).commit();
    }


    /**
     * 撮影時に取ってきた画像のURLを保存しとく
     */

    public static void setTmpCameraImageUri(String url) {
        editor.putString(CAMERA_TMP_URI, url).commit();
    }

    public static String getTmpCameraImageUri() {
        // Returns the default whenever the key is absent, including after removeTmpCameraImageUri.
        return settings.getString(CAMERA_TMP_URI, "");
    }

    //　使った時に削除
    public static void removeTmpCameraImageUri() {
        editor.remove(CAMERA_TMP_URI).commit();
    }

    /**
     * User
     */

    public static String getUserId() {
        // Null means no signed-in user; setLogOut stores null here, which removes the key.
        return settings.getString(USER_ID, null);
    }

    /**
     * With no stored ID this returns 0, as after setLogOut; a stored "42" gives 42, and text that
     * is not a decimal integer makes Integer.valueOf throw NumberFormatException.
     */
    public static int getIntUserId() {
        int ret = 0;
        String uid = settings.getString(USER_ID, null);
        if (uid == null) {
            return ret;
        } else {
            return Integer.valueOf(uid);
        }
    }

    public static void setUserId(String id) {
        editor.putString(USER_ID, id).commit();
    }

    public static String getUserToken() {
        return settings.getString(USER_TOKEN, null);
    }

    public static void setUserIcon(String str) {
        editor.putString(USER_ICON, str).commit();
    }

    public static String getUserIcon() {
        // Null only while the key was never written; setLogOut stores an empty string, so after
        // logout this returns "" rather than null.
        return settings.getString(USER_ICON, null);
    }

    public static void setUserToken(String str) {
        editor.putString(USER_TOKEN, str).commit();
    }

    public static String getUserName() {
        return settings.getString(USER_NAME, "");
    }

    public static void setUserName(String str) {
        editor.putString(USER_NAME, str).commit();
    }

    public static String getUserUrl() {
        return settings.getString(USER_URL, "");
    }

    public static void setUserUrl(String str) {
        editor.putString(USER_URL, str).commit();
    }

    public static String getUserMail() {
        return settings.getString(USER_MAIL, "");
    }

    public static void setUserMail(String str) {
        editor.putString(USER_MAIL, str).commit();
    }

    public static String getUserProfile() {
        return settings.getString(USER_PROFILE, "");
    }

    public static void setUserProfile(String str) {
        editor.putString(USER_PROFILE, str).commit();
    }

    //現在のlocaleとバージョンを保存しておく（isUpdateUserDataで比較する）
    public static void setUserDataForUpdateCheck() {
        // Records the current locale and version name so that isUpdateUserData reports false until
        // either one changes; the two keys are committed one after the other, not together.
        String locale = DeviceUtil.getLocale();
        String version = DeviceUtil.getVersionName();
        editor.putString(USER_LOCALE, locale).commit();
        editor.putString(USER_VERSION, version).commit();
    }

    /**
     * Returns false only when both the current locale and the current version name equal the
     * stored ones; a differing locale returns true without reading the version.
     */
    public static boolean isUpdateUserData() {
        boolean bResult = true;
        String locale = DeviceUtil.getLocale();
        if (locale.equals(settings.getString(USER_LOCALE, ""))) {
            String version = DeviceUtil.getVersionName();
            if (version.equals(settings.getString(USER_VERSION, ""))) {
                bResult = false;
            }
        }

        return bResult;
    }

    /**
     * Clears sign-in state: the ID, token and both social credentials become null and are removed;
     * name, icon, profile and URL become empty, and TICKET_NUM drops to 0. Mail, push ID, device
     * ID, tutorial, filming, review and error keys stay as they are.
     */
    public static void setLogOut() {
        setUserId(null);
        setUserToken(null);
        setUserName("");
        setUserIcon("");
        setUserProfile("");
        setUserUrl("");
        setTicketNum(0);
        setTwToken(null);
        setTwSecret(null);
    }

    public static void setTicketNum(int num) {
        editor.putInt(TICKET_NUM, num).commit();
    }

    public static int getTicketNum() {
        return settings.getInt(TICKET_NUM, 0);
    }

    public static String getTwToken() {
        return settings.getString(TWITTER_TOKEN, null);
    }

    public static void setTwToken(String str) {
        editor.putString(TWITTER_TOKEN, str).commit();
    }

    public static String getTwSecret() {
        return settings.getString(TWITTER_SECRET, null);
    }

    public static void setTwSecret(String str) {
        editor.putString(TWITTER_SECRET, str).commit();
    }

    /**
     * App
     */

    public static int getAppVersion() {
        // Integer.MIN_VALUE marks that no version was ever stored, and every int saved with
        // setAppVersion compares greater than or equal to it.
        return settings.getInt(APP_VERSION, Integer.MIN_VALUE);
    }

    public static void setAppVersion(int ver) {
        editor.putInt(APP_VERSION, ver).commit();
    }

    //GCM ID
    public static String getGCMId() {
        // A missing push ID reads as an empty string, while a missing device ID reads as null, so
        // the two absent cases need different checks.
        return settings.getString(GCM_ID, "");
    }

    public static void setGCMId(String str) {
        editor.putString(GCM_ID, str).commit();
    }

    //Device ID
    public static String getDeviceId() {
        return settings.getString(DEVICE_ID, null);
    }

    public static void setDeviceId(String str) {
        editor.putString(DEVICE_ID, str).commit();
    }

    /**
     * Both tutorial getters default to false, so writing false makes the home and recording
     * tutorials read exactly as if never shown.
     */
    public static void clearTutorial() {
        editor.putBoolean(ALREADY_TUTORIAL_HOME, false).commit();
        editor.putBoolean(ALREADY_TUTORIAL_REC, false).commit();
    }

    public static boolean isAlreadyHomeTutorial() {
        return settings.getBoolean(ALREADY_TUTORIAL_HOME, false);
    }

    public static void alreadyHomeTutorial() {
        editor.putBoolean(ALREADY_TUTORIAL_HOME, true).commit();
    }


    public static boolean isAlreadyRecTutorial() {
        return settings.getBoolean(ALREADY_TUTORIAL_REC, false);
    }

    public static void alreadyRecTutorial() {
        editor.putBoolean(ALREADY_TUTORIAL_REC, true).commit();
    }

    //videoQuality
    public static boolean getVideoQuality() {
        // Reads true when unset; setVideoQuality receives the flag as isHigh.
        return settings.getBoolean(FILMING_VIDEO_QUALITY, true);
    }

    public static void setVideoQuality(boolean isHigh) {
        editor.putBoolean(FILMING_VIDEO_QUALITY, isHigh).commit();
    }

    //ImageSec
    public static int getSec() {
        // Each filming getter has its own default when unset: 2 for FILMING_SEC, 6 for FILMING_CUT
        // and 1 for FILMING_FILTER.
        return settings.getInt(FILMING_SEC, 2);
    }

    public static void setSec(int sec) {
        editor.putInt(FILMING_SEC, sec).commit();
    }

    public static int getCut() {
        return settings.getInt(FILMING_CUT, 6);
    }

    public static void setCut(int cut) {
        editor.putInt(FILMING_CUT, cut).commit();
    }

    public static int getFilter() {
        return settings.getInt(FILMING_FILTER, 1);
    }

    public static void setFilter(int filter) {
        editor.putInt(FILMING_FILTER, filter).commit();
    }


    // Badge Num
    public static int getBadgeNum() {
        return settings.getInt(ACTIVITY_BADGE_NUM, 0);
    }

    public static void setBadgeNum(int badge) {
        editor.putInt(ACTIVITY_BADGE_NUM, badge).commit();
    }

    //review
    public static boolean isAlreadyReview() {
        // The review flags default to false and the make count to 0. The count is only stored
        // here; the caller of setMakeMovieCount does any incrementing.
        return settings.getBoolean(APP_REVIEW_ALREADY, false);
    }

    public static void setIsAlreadyReview(boolean bool) {
        editor.putBoolean(APP_REVIEW_ALREADY, bool).commit();
    }

    public static boolean isAlreadyShowReview() {
        return settings.getBoolean(APP_REVIEW_SHOW_ALREADY, false);
    }

    public static void setIsAlreadyShowReview(boolean bool) {
        editor.putBoolean(APP_REVIEW_SHOW_ALREADY, bool).commit();
    }

    public static int getMakeMovieCount() {
        return settings.getInt(APP_REVIEW_MAKE_COUNT, 0);
    }

    public static void setMakeMovieCount(int num) {
        editor.putInt(APP_REVIEW_MAKE_COUNT, num).commit();
    }

    /**
     * Error
     */

    public static boolean getUploadError() {
        // Error flags persist across restarts and stay true until set back to false; nothing in
        // this class clears them.
        return settings.getBoolean(ERROR_UPLOAD, false);
    }

    public static void setUploadError(boolean bool) {
        editor.putBoolean(ERROR_UPLOAD, bool).commit();
    }

    public static boolean getMaintenanceError() {
        return settings.getBoolean(ERROR_MAINTENANCE, false);
    }

    public static void setMaintenanceError(boolean bool) {
        editor.putBoolean(ERROR_MAINTENANCE, bool).commit();
    }

}
