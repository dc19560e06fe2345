/*
 * Checks whether the main app is installed and sends the user to its store page through StoreUtil.
 */
package com.telterel.cardreader.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The main FullContact app (package com.telterel.ledene), which takes over from this one.
 */
public class MainAppUtils {

    public static final String MAIN_APP_PACKAGE = "com.telterel.ledene";

    public static boolean isFCABAppInstalled(Context context) {
        try {
            // Only the lookup's success matters; a missing package throws NameNotFoundException,
            // which is the false case.
            context.getPackageManager().getPackageInfo(MAIN_APP_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Opens the main app's store page. */
    public static void downloadMainApp(Context context) {
        StoreUtil.openStorePage(context, MAIN_APP_PACKAGE);
    }
}
