package com.brividex.mechikaboola.app;

/**
 * Switches of the app variant.
 */
public class AppConsts {

    /** The "ABC" service variant (service=abc, abc/ endpoints, Facebook share in the browser). */
    public static boolean isABC = false;

    /** Mechikaboola: Facebook features on. */
    public static boolean isMechika = true;

    /** Folder name under external storage. */
    public static final String appDir = "Mechikaboola";
}
