/*
 * Starts card photo capture. It checks the remaining scan count in preferences, creates a uniquely
 * named target file, and then opens either the in-app CameraActivity or the system camera,
 * depending on the stored camera mode. Both cameras receive the target as EXTRA_OUTPUT and report
 * back through onActivityResult with the caller's request code. The first launch of the system
 * camera is preceded by an orientation tip dialog, and the camera opens only after that tip is
 * confirmed.
 */
package com.telterel.cardreader.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.telterel.cardreader.R;
import com.telterel.cardreader.prefs.Preferences;
import com.telterel.cardreader.ui.CameraActivity;

import java.io.File;
import java.util.UUID;

public class CameraUIUtils {

    private static final String TAG = CameraUIUtils.class.getSimpleName();

    /**
     * Returns the Uri the photo will be written to. It is null when no scans remain or when the
     * storage folder cannot be created, and then no camera starts. The same Uri is passed to
     * either camera as EXTRA_OUTPUT.
     */
    public static Uri launchPreferedCamera(Activity activity, int requestCodeForDirectCamera, int requestCodeForInAppCamera) {
        Uri result = null;
        Preferences pref = new Preferences(activity);
        int cardsRemainingCount = pref.getRemainingCardsCount();
        // With no scans left, only a toast is shown.
        if (cardsRemainingCount > 0) {
            result = getOutputMediaFileUri(activity);
            if (result == null) {
                return null;
            }
            // The preference stores whether the native camera is wanted, so false selects the
            // in-app CameraActivity.
            boolean isInApp = !pref.getCameraModeNative();
            if (isInApp) {
                launchAppCamera(activity, result, requestCodeForInAppCamera);
            } else {
                launchNativeCamera(activity, result, requestCodeForDirectCamera);
            }
        } else {
            Toast.makeText(activity.getApplicationContext(),
                    "No Cardscans left! Please use FullContact Addressbook app to continue scanning!", Toast.LENGTH_LONG).show();
        }
        return result;
    }

    private static void launchAppCamera(Activity activity, Uri imageOutputFile, int requestCode) {
        Intent intent = new Intent(activity, CameraActivity.class);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageOutputFile);
        activity.startActivityForResult(intent, requestCode);
    }

    private static void launchNativeCamera(final Activity activity, final Uri imageOutputFile, final int requestCode) {
        final Preferences pref = new Preferences(activity);
        // The tip is shown until the user confirms it once. Only the confirmation sets the flag
        // and starts the camera, so a dialog closed another way starts nothing and the tip appears
        // again next time.
        if (!pref.isNativeCameraOrientationTipShown()) {
            showNativeCameraOrientationTip(activity, imageOutputFile, requestCode, pref);
        } else {
            forceLaunchNativeCamera(activity, imageOutputFile, requestCode);
        }
    }

    private static void forceLaunchNativeCamera(Activity activity, Uri imageOutputFile, int requestCode) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageOutputFile);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void showNativeCameraOrientationTip(final Activity activity, final Uri imageOutputFile,
                                                      final int requestCode, final Preferences pref) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View content = inflater.inflate(R.layout.dialog_native_camera_tip_orientation, null);
        // The click listener keeps the Activity, Uri and request code, so the camera is launched
        // for the same file that was already returned to the caller.
        final AlertDialog dialog = new AlertDialog.Builder(activity).setView(content).create();
        content.findViewById(R.id.got_it).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                pref.setNativeCameraOrientationTipShown();
                forceLaunchNativeCamera(activity, imageOutputFile, requestCode);
            }
        });

        dialog.show();
    }

    /**
     * Create a file Uri for saving an image or video
     */
    private static Uri getOutputMediaFileUri(Context context) {
        Uri result;

        String state = Environment.getExternalStorageState();
        File imageStorageDir = null;

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            imageStorageDir = Environment.getExternalStorageDirectory();
        } else {
            //Use app storage directory
            imageStorageDir = context.getFilesDir();
        }

        imageStorageDir = new File(imageStorageDir, "fullcontact");

        // If the folder already exists, mkdirs is skipped. A null result here makes
        // launchPreferedCamera return without opening a camera.
        if (!imageStorageDir.exists() && !imageStorageDir.mkdirs()) {
            Log.d(TAG, "Failed to create directory: " + imageStorageDir);
            result = null;
        } else {
            // Create a media file name
            File mediaFile = new File(imageStorageDir, UUID.randomUUID().toString() + ".jpg");

            // A random UUID name gives each capture its own file, so an earlier photo is not
            // reused as the output target.
            result = Uri.fromFile(mediaFile);
        }

        return result;
    }
}
