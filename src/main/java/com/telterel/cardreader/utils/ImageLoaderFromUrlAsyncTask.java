package com.telterel.cardreader.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;

/**
 * Subclasses decide whether to load, give the target width, and receive the bitmap on the UI
 * thread. A null bitmap means the download or decode failed.
 */
public abstract class ImageLoaderFromUrlAsyncTask extends AsyncTask<String, Void, Bitmap> {

    private static final String TAG = ImageLoaderFromUrlAsyncTask.class.getSimpleName();

    private Context mContext;

    public ImageLoaderFromUrlAsyncTask(Context context) {
        mContext = context;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void checkOrExecute(String imageUrl) {
        if (checkToLoad()) {
            // Load image from URL
            // AsyncTasks are funky, in that they don't run in parallel by default.  So we need to do this hack
            // to get them to do so.

            // Check for SDK compatibility on executing async tasks
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                execute(imageUrl);
            } else
                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageUrl);

        } else {
            // The task is cancelled before it ever runs, so onImageLoaded is not called.
            cancel(false);
        }
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        Bitmap bitmap = null;
        try {
            // The URL is fetched twice, once for the bounds and once for the pixels, because a
            // consumed stream cannot be rewound.
            URL url = new URL(params[0]);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            // Only reads the image bounds into options
            InputStream boundsStream = url.openStream();
            BitmapFactory.decodeStream(boundsStream, null, options);
            boundsStream.close();

            // inSampleSize keeps one pixel in N per side, so 4 turns a 2000 px wide image into 500
            // px.
            options.inSampleSize = BitmapUtils.calculateInSampleSize(options, getRequestedWidth(), 1);
            options.inJustDecodeBounds = false;
            InputStream stream = url.openStream();
            bitmap = BitmapFactory.decodeStream(stream, null, options);
            stream.close();
        } catch (Exception e) {
            // Any failure leaves bitmap null.
            Log.e(TAG, "Error Occured", e);
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        onImageLoaded(result);
    }

    protected abstract boolean checkToLoad();

    protected abstract void onImageLoaded(Bitmap bmp);

    protected abstract int getRequestedWidth();
}
