/*
 * Builds the file Uri for the account avatar image in a fullcontact folder, on external storage
 * when it is mounted and in the app's private files dir otherwise.
 */
package com.telterel.cardreader.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class AccountDetailUtils {

    private static final String TAG = AccountDetailUtils.class.getSimpleName();

    public static Uri getAvatarFileUri(Context context) {
        Uri result;

        String state = Environment.getExternalStorageState();
        File imageStorageDir = null;

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            imageStorageDir = Environment.getExternalStorageDirectory();
        } else {
            imageStorageDir = context.getFilesDir();
        }

        imageStorageDir = new File(imageStorageDir, "fullcontact");

        // Returns null only if the folder is missing and cannot be created. The file name is
        // fixed, so every call yields the same file Uri.
        if (!imageStorageDir.exists() && !imageStorageDir.mkdirs()) {
            Log.d(TAG, "Failed to create directory: " + imageStorageDir);
            result = null;
        } else {
            // Create a media file name
            File mediaFile = new File(imageStorageDir, "fcAccountAvatar" + ".jpg");

            result = Uri.fromFile(mediaFile);
        }

        return result;
    }
}
