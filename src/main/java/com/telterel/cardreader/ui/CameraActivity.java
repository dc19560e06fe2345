/*
 * Capture screen that returns a photo, or a gallery pick, to the activity that started it. The
 * camera is held only between onResume and onPause: onResume opens one, preferring a back-facing
 * camera, sets focus and flash and hands it to the Preview widget, and onPause releases it. The
 * shutter writes the JPEG bytes to the Uri the caller passed in MediaStore.EXTRA_OUTPUT and
 * returns that Uri. The gallery button forwards the picked-image intent instead. Flash modes are a
 * fixed-order subset of auto, on and off that the flash button cycles through, with the choice
 * stored in Preferences.
 */
package com.telterel.cardreader.ui;

import android.annotation.TargetApi;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.telterel.cardreader.R;
import com.telterel.cardreader.prefs.Preferences;
import com.telterel.cardreader.ui.widget.Preview;
import com.telterel.cardreader.utils.AccountUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class CameraActivity extends BaseActivity implements View.OnClickListener, Camera.PictureCallback {

    private static final String TAG = CameraActivity.class.getSimpleName();

    /**
     * Matched in onActivityResult to recognise the gallery pick result.
     */
    private static final int REQUEST_CODE_GALLERY_PICK = 1;

    private Camera mCamera;
    private Preview mPreview;
    private ImageView mCameraFlash;
    /**
     * Blocks repeated shutter taps while a capture is in flight; it is reset only when saving
     * fails, because success finishes the activity.
     */
    private boolean mTakingPicture;
    /**
     * Holds the supported subset of auto, on and off in that order; when it is empty, getFlashMode
     * returns null and the flash button is hidden.
     */
    private ArrayList<String> mSupportedFlashModes = new ArrayList<String>(3);
    private Preferences mPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPreferences = new Preferences(this);
        setContentView(R.layout.activity_camera);

        mPreview = (Preview)findViewById(R.id.camera_preview);
        mCameraFlash = (ImageView)findViewById(R.id.btn_flash);

        findViewById(R.id.btn_shutter).setOnClickListener(this);

        findViewById(R.id.btn_gallery).setOnClickListener(this);

        findViewById(R.id.btn_close).setOnClickListener(this);

        mCameraFlash.setOnClickListener(this);

        // The example card plays a fade-out animation and is then set to GONE, so it stops taking
        // space over the preview.
        final View exampleCard = findViewById(R.id.example_card);
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.example_card_fade_out);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                exampleCard.setVisibility(View.GONE);
            }
        });
        exampleCard.setAnimation(anim);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Without an account there is nothing to capture for
        if (AccountUtils.getFullContactAccount(this) == null) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The boolean result is not used; mCamera is checked directly, and it stays null when no
        // camera could be opened.
        safeCameraOpen();
        if (mCamera == null) {
            finish();
            Toast.makeText(this, R.string.unable_access_camera, Toast.LENGTH_LONG).show();
        } else {
            mPreview.setCamera(mCamera);
        }
    }

    @Override
    protected void onPause() {
        // The camera is released before super.onPause so another app can open it while this screen
        // is in the background.
        releaseCameraAndPreview();
        super.onPause();
    }

    /**
     * Opens the camera and applies focus and flash settings.
     *
     * @return true if the camera could be opened
     */

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private boolean safeCameraOpen() {
        boolean opened = false;

        try {
            // Open the back camera if there is one, otherwise any camera.
            releaseCameraAndPreview();
            mCamera = openCamera();
            opened = (mCamera != null);

            if (opened) {
                Camera.Parameters params = mCamera.getParameters();
                List<String> focusModes = params.getSupportedFocusModes();
                // Prefer continuous focus, or "enhanced depth of field" on older versions
                String focusMode = Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH
                    ? Camera.Parameters.FOCUS_MODE_EDOF
                    : Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
                // With a supported mode set here, the preview gets no tap-to-focus listener.
                if (focusModes.contains(focusMode)) {
                    params.setFocusMode(focusMode);
                } else {
                    // This mode is not supported by the Camera;
                    // set the click event listener so the user initiate auto focus.
                    mPreview.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mCamera.autoFocus(null);
                        }
                    });
                }
                // Cleared on every open, so reopening after each onResume does not add duplicate
                // entries.
                mSupportedFlashModes.clear();
                List<String> flashModesList = params.getSupportedFlashModes();
                // A null list means the camera reports no flash control; the list stays empty and
                // the flash button is hidden.
                if (flashModesList != null) {
                    // Check the order of mode! It will be used as a cycle
                    if (flashModesList.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
                        mSupportedFlashModes.add(Camera.Parameters.FLASH_MODE_AUTO);
                    }
                    if (flashModesList.contains(Camera.Parameters.FLASH_MODE_ON)) {
                        mSupportedFlashModes.add(Camera.Parameters.FLASH_MODE_ON);
                    }
                    if (flashModesList.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                        mSupportedFlashModes.add(Camera.Parameters.FLASH_MODE_OFF);
                    }
                }
                // The stored mode is applied only if it is still supported: with "on" stored and
                // only auto and off supported, getFlashMode falls back to "auto".
                updateFlashMode(getFlashMode(), params);
                mCamera.setParameters(params);
                // A fixed 90-degree rotation keeps the preview upright in portrait.
                mCamera.setDisplayOrientation(90);
            }
        } catch (Exception e) {
            Log.e(getString(R.string.app_name), "failed to open Camera");
            e.printStackTrace();
        }

        return opened;
    }

    /**
     * Opens the first camera as a fallback, then swaps it for the first back-facing one and stops.
     * Example: front at 0 and back at 1 opens 0, releases it and opens 1. With no cameras it
     * returns null.
     */
    private Camera openCamera() {
        Camera camera = null;
        int cameraCount = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < cameraCount; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                // A camera opened earlier as the fallback is released before the back one opens.
                if (camera != null) {
                    camera.release();
                }
                camera = Camera.open(i);
                break;
            } else if (camera == null) {
                camera = Camera.open(i);
            }
        }
        return camera;
    }

    private void releaseCameraAndPreview() {
        // The preview is detached first so it no longer uses the camera that is about to be
        // released.
        mPreview.setCamera(null);
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_flash:
                switchFlashMode();
                break;
            case R.id.btn_shutter:
                if (!mTakingPicture) {
                    mTakingPicture = true;
                    // Only the JPEG callback is given (this); the shutter and raw callbacks are
                    // null.
                    mCamera.takePicture(null, null, this);
                }
                break;
            case R.id.btn_gallery:
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                startActivityForResult(intent, REQUEST_CODE_GALLERY_PICK);
                break;
            case R.id.btn_close:
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick leaves the camera screen open; a successful one passes the gallery
        // intent, with its own Uri, straight back to the caller.
        if (requestCode == REQUEST_CODE_GALLERY_PICK && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        try {
            // The target Uri comes from the starting intent's MediaStore.EXTRA_OUTPUT extra, the
            // same key callers use with the system camera.
            Uri outFile = (Uri) getIntent().getExtras().get(MediaStore.EXTRA_OUTPUT);
            OutputStream out = getContentResolver().openOutputStream(outFile);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            Intent intent = new Intent();
            // The result carries the same Uri that was written, so the caller can read the saved
            // image from it.
            intent.setData(outFile);
            setResult(RESULT_OK, intent);
            finish();
        } catch (IOException e) {
            // Failure keeps the screen open and re-enables the shutter for another try. The capture
            // stopped the preview, so it is started again.
            mTakingPicture = false;
            camera.startPreview();
            Log.e(TAG, "Unable to save the image file", e);
        }
    }

    /**
     * Returns null when no flash mode is supported; otherwise it returns the stored preference if
     * it is still supported, or else the first supported mode.
     */
    private String getFlashMode() {
        String mode = null;
        if (mSupportedFlashModes.size() > 0) {
            mode = mPreferences.getCameraFlashMode();
            if (mode == null || !mSupportedFlashModes.contains(mode)) {
                mode = mSupportedFlashModes.get(0);
            }
        }
        return mode;
    }

    /**
     * Updates the button icon and only the given parameters; the caller must pass them to
     * setParameters for the camera to change. A null mode hides the button and leaves the
     * parameters untouched.
     */
    private void updateFlashMode(String flashMode, Camera.Parameters params) {
        if (flashMode == null) {
            mCameraFlash.setVisibility(View.GONE);
        } else {
            mCameraFlash.setVisibility(View.VISIBLE);
            if (flashMode.equals(Camera.Parameters.FLASH_MODE_AUTO)) {
                mCameraFlash.setImageResource(R.drawable.ic_flash_auto);
            } else  if (flashMode.equals(Camera.Parameters.FLASH_MODE_OFF)) {
                mCameraFlash.setImageResource(R.drawable.ic_flash_off);
            } else if (flashMode.equals(Camera.Parameters.FLASH_MODE_ON)) {
                mCameraFlash.setImageResource(R.drawable.ic_flash_on);
            }
            if (flashMode != null) {
                params.setFlashMode(flashMode);
            }
        }
    }

    /**
     * Moves to the next mode in the cycle and stores it. With auto, on and off supported and "off"
     * current, idx is 2 and (2 + 1) % 3 = 0 selects "auto". idx cannot be -1 because getFlashMode
     * only returns list entries.
     */
    private void switchFlashMode() {
        String newMode = null;
        if (mSupportedFlashModes.size() > 0) {
            int idx = mSupportedFlashModes.indexOf(getFlashMode());
            newMode = mSupportedFlashModes.get(
                    (idx + 1) % mSupportedFlashModes.size()
            );
            mPreferences.setCameraFlashMode(newMode);
        }
        Camera.Parameters params = mCamera.getParameters();
        updateFlashMode(newMode, params);
        mCamera.setParameters(params);
    }
}
