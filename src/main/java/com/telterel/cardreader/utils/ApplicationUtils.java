/*
 * Static helpers that read this app's own version name and code from the package manager and
 * report whether an active network connection exists.
 */
package com.telterel.cardreader.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ApplicationUtils {

    public static String getVersionName(Context context) {
        String result = null;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            result = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            //Should never happen
        }

        return result;
    }

    public static int getVersionCode(Context context) {
        // -1 stays as the result if the lookup of the app's own package throws; versionName
        // likewise stays null.
        int result = -1;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            result = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            //Should never happen
        }

        return result;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // False when there is no active network, or when one exists but is not connected yet, for
        // example while it is still connecting.
        return (activeNetworkInfo != null && activeNetworkInfo.isConnected());
    }
}
