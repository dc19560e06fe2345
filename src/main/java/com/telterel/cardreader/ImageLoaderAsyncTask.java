/*
 * checkOrExecute is the entry point: it reads the width once, consults BitmapCache, and starts the
 * task only when the cache misses or holds too small a copy. doInBackground decodes with
 * BitmapUtils and stores the result under the Uri string, replacing any smaller copy, and
 * onPostExecute hands it to onImageLoaded.
 */
package com.telterel.cardreader;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.telterel.cardreader.utils.BitmapUtils;

import java.io.FileNotFoundException;

/**
 * Loads an image Uri scaled down to about the requested width, through BitmapCache. Subclasses give
 * the width and receive the bitmap on the UI thread; a null bitmap means the image could not be
 * read.
 */
public abstract class ImageLoaderAsyncTask extends AsyncTask<Uri, Void, Bitmap> {

    private static final String TAG = ImageLoaderAsyncTask.class.getSimpleName();

    private Context mContext;
    private int mRequestedWidth;

    public ImageLoaderAsyncTask(Context context) {
        mContext = context;
    }

    /**
     * Hands over a cached bitmap at once when it is at least as wide as requested, otherwise
     * decodes in the background. A null Uri gives a null bitmap.
     */
    public void checkOrExecute(Uri imageUri) {
        if (imageUri == null) {
            onImageLoaded(null);
            return;
        }
        // Read here, before execution, because doInBackground uses this field and needs the width
        // fixed at call time.
        mRequestedWidth = getRequestedWidth();
        Bitmap cached = BitmapCache.getBitmap(imageUri.toString());
        // A cached 400px-wide bitmap serves a request for 300, but a request for 600 decodes again
        // and replaces it.
        if (cached != null && cached.getWidth() >= mRequestedWidth) {
            onImageLoaded(cached);
        } else {
            // Runs in parallel with other loaders, e.g. one per list row.
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageUri);
        }
    }

    @Override
    protected Bitmap doInBackground(Uri... uris) {
        Bitmap bitmap = null;
        try {
            // When the file cannot be opened, the exception skips the cache put, so nothing is
            // stored and null is returned.
            bitmap = BitmapUtils.decodeSampledBitmap(mContext, uris[0], mRequestedWidth, 1);
            BitmapCache.addBitmap(uris[0].toString(), bitmap);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Unable to load the image " + uris[0], e);
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        onImageLoaded(bitmap);
    }

    protected abstract int getRequestedWidth();

    protected abstract void onImageLoaded(Bitmap bitmap);
}
