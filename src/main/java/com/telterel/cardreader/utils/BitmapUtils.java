/*
 * Loads images from content Uris at a reduced sample size and saves bitmaps back to Uris.
 * decodeSampledBitmap reads the header first, hands the dimensions to calculateInSampleSize, then
 * decodes the pixels at that size. write picks the format from the Uri path. Every stream goes
 * through close, which logs a close failure rather than throwing it.
 */
package com.telterel.cardreader.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Decodes images scaled down on load and writes bitmaps to Uris.
 */
public class BitmapUtils {

    private static final String TAG = BitmapUtils.class.getSimpleName();

    /**
     * Decodes the image with the largest power-of-two sample size that keeps it at least
     * reqWidth x reqHeight.
     *
     * @throws FileNotFoundException when the Uri cannot be opened or holds no image
     */
    public static Bitmap decodeSampledBitmap(Context context, Uri uri, int reqWidth, int reqHeight)
            throws FileNotFoundException {
        // The stream is opened twice, once for the bounds and once for the pixels, because a
        // consumed stream cannot be rewound.
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With only the bounds decoded, decodeStream returns no bitmap but fills outWidth and
        // outHeight.
        options.inJustDecodeBounds = true;
        InputStream in = context.getContentResolver().openInputStream(uri);
        BitmapFactory.decodeStream(in, null, options);
        close(in);

        // With inSampleSize 4, a 2000 x 1500 image decodes to 500 x 375 pixels.
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        in = context.getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
        close(in);

        // decodeStream gives null, not an exception, when the data isn't a decodable image.
        if (bitmap == null) {
            throw new FileNotFoundException("No image in " + uri);
        }
        return bitmap;
    }

    /**
     * Halves the size while both sides stay at least the requested size, e.g. 2000 px wide
     * requested at 500 gives 4. A requested size of 0 or less keeps the full size.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        if (reqWidth > 0 && reqHeight > 0) {
            // Starting from half the size means the loop only doubles while the next step still
            // meets the request, so the result never drops below reqWidth x reqHeight. For
            // example, 1000 x 1000 requested at 600 gives halves of 500, the loop never runs, and
            // the sample stays 1.
            int halfWidth = options.outWidth / 2;
            int halfHeight = options.outHeight / 2;
            while (halfWidth / inSampleSize >= reqWidth && halfHeight / inSampleSize >= reqHeight) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Writes the bitmap as PNG when the Uri's path ends in .png, otherwise as JPEG.
     */
    public static void write(Context context, Bitmap bitmap, Uri uri) throws FileNotFoundException {
        OutputStream out = context.getContentResolver().openOutputStream(uri);
        // The check is case-sensitive, so a path ending in .PNG is written as JPEG.
        boolean png = uri.getPath() != null && uri.getPath().endsWith(".png");
        // Quality 90 only affects JPEG; PNG is lossless and ignores it.
        bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        close(out);
    }

    private static void close(java.io.Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "Unable to close the image stream", e);
        }
    }
}
