/*
 * Checks whether one of four messaging apps is installed and opens it by package name. Each
 * package is paired with a display name that appears only in the fallback dialog. The public is/go
 * methods just pass their constants to checkInstallApp or goApp, which query the package manager
 * through App.context.
 */
package com.brividex.mechikaboola.app.util;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.FragmentActivity;

import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.App;
import com.brividex.mechikaboola.app.ui.EasyDialog;

public class SocialUtil {

    /**
     * Display names are formatted into the not-installed alert; these fields are public and not
     * final, so any code can reassign them.
     */
    public static String AppNameWhatsApp = "WhatsApp";
    public static String AppNameLine = "LINE";
    public static String AppNameKakao = "Kakao";
    public static String AppNameWeChat = "WeChat";

    public static String PackageNameWhatsApp = "com.whatsapp";
    public static String PackageNameLine = "jp.naver.line.android";
    public static String PackageNameKakao = "com.kakao.talk";
    public static String PackageNameWeChat = "com.tencent.mm";


    public static boolean isInstalledWhatsApp() {
        return SocialUtil.checkInstallApp(PackageNameWhatsApp);
    }

    public static void goWhatsApp(FragmentActivity activity) {
        SocialUtil.goApp(activity, PackageNameWhatsApp, AppNameWhatsApp);
    }

    public static boolean isInstalledLine() {
        return SocialUtil.checkInstallApp(PackageNameLine);
    }

    public static void goLine(FragmentActivity activity) {
        SocialUtil.goApp(activity, PackageNameLine, AppNameLine);
    }

    public static boolean isInstalledKakao() {
        return SocialUtil.checkInstallApp(PackageNameKakao);
    }

    public static void goKakao(FragmentActivity activity) {
        SocialUtil.goApp(activity, PackageNameKakao, AppNameKakao);
    }

    public static boolean isInstalledWechat() {
        return SocialUtil.checkInstallApp(PackageNameWeChat);
    }

    public static void goWechat(FragmentActivity activity) {
        SocialUtil.goApp(activity, PackageNameWeChat, AppNameWeChat);
    }

    /**
     * Starts the package's launcher intent from the application context. A missing launch intent
     * or any failure while starting lands in the catch, which shows a dialog naming the app. The
     * activity is used only for that dialog and its string lookup.
     */
    private static void goApp(FragmentActivity activity, String packageName, String name) {
        try {
            PackageManager pm = App.context.getPackageManager();
            Intent intent = pm.getLaunchIntentForPackage(packageName);
            App.context.startActivity(intent);
        } catch (Exception e) {
            new EasyDialog(activity, activity.getString(R.string.DownloadInviteNoAppAlert, name)).show();
        }
    }

    /**
     * Returns true unless the package manager throws NameNotFoundException for the package; the
     * GET_ACTIVITIES detail it asks for is never read.
     */
    private static boolean checkInstallApp(String packageName) {

        boolean bRet = true;
        PackageManager packageManager = App.context.getPackageManager();
        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            bRet = false;
        }
        return bRet;
    }

}
