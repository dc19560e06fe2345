/*
 * Both methods open a store page for a package name: the store app's market link first, and the
 * web page only if no activity can handle that link.
 */
package com.telterel.cardreader.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens apps' pages in the Play Store, or on the store's web site where no store app is installed.
 */
public class StoreUtil {

    /** Opens this app's store page, where its subscription is managed. */
    public static void goToStore(Context context) {
        openStorePage(context, context.getPackageName());
    }

    public static void openStorePage(Context context, String packageName) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            // A second ActivityNotFoundException from here is not caught and reaches the caller.
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
