/*
 * Shows a camera's preview, started only when a camera has been set and the holder reports a live
 * surface. Camera changes and the surface callbacks all go through startPreview and stopPreview,
 * which read the shared mCamera and mSurfaceReady. The old camera is always stopped before a new
 * one is taken, and surfaceDestroyed clears the flag so no later call starts a preview on a gone
 * surface.
 */
package com.telterel.cardreader.ui.widget;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows the camera preview. The preview runs while the view has both a camera and a surface; the
 * owner sets the display orientation.
 */
@SuppressWarnings("deprecation")
public class Preview extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = Preview.class.getSimpleName();

    private Camera mCamera;
    private boolean mSurfaceReady;

    public Preview(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without this callback mSurfaceReady would never turn true and no preview would start.
        getHolder().addCallback(this);
    }

    /**
     * Null stops the preview and drops the camera, which the caller may then release.
     */
    public void setCamera(Camera camera) {
        // The same camera again, null included, returns early so a running preview isn't stopped
        // and restarted.
        if (mCamera == camera) {
            return;
        }
        stopPreview();
        mCamera = camera;
        startPreview();
    }

    private void startPreview() {
        if (mCamera != null && mSurfaceReady) {
            try {
                mCamera.setPreviewDisplay(getHolder());
                mCamera.startPreview();
            } catch (IOException e) {
                Log.e(TAG, "Unable to start the camera preview", e);
            }
        }
    }

    private void stopPreview() {
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceReady = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The preview is restarted so it follows the new surface size.
        stopPreview();
        startPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceReady = false;
        stopPreview();
    }
}
