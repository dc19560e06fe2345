/*
 * Shrinks and rotates the front and back photos of one card on a worker thread. Each result is
 * saved as a new file in the app's private files dir, and the card is pointed at the new files
 * before it is handed to onImagesCompressed on the main thread. The card object is changed in
 * place and returned.
 */
package com.telterel.cardreader.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.telterel.cardreader.data.Card;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.UUID;

public abstract class CompressImagesAsyncTask extends AsyncTask<Card, Void, Card> {

    private static final String TAG = "CompressImagesAsyncTask";

    private Context mContext;

    public CompressImagesAsyncTask(Context context) {
        mContext = context;
    }

    @Override
    protected Card doInBackground(Card... objects) {
        // Only the first card passed to execute is processed.
        Card card = objects[0];
        Log.d(TAG, "Resizing card images: id=" + card.getId());

        // A missing image stays null. A failed save also sets that side's Uri to null instead of
        // keeping the original.
        card.setFrontImageUri(compress(card.getFrontImageUri(), card.getFrontImageRotateAngle()));
        card.setBackImageUri(compress(card.getBackImageUri(), card.getBackImageRotateAngle()));

        return card;
    }

    @Override
    protected void onPostExecute(Card response) {
        onImagesCompressed(response);
    }

    protected Uri compress(Uri imageUri, float rotateAngle) {
        Uri result;
        if (imageUri == null) {
            result = null;
        } else {
            try {
                int requiredWidth = 800;
                int requiredHeight = 600;

                //Read and resize image to required resolution
                Bitmap srcBitmap = BitmapUtils.decodeSampledBitmap(mContext, imageUri, requiredWidth, requiredHeight);

                int originalWidth = srcBitmap.getWidth();
                int originalHeight = srcBitmap.getHeight();

                Bitmap bitmap = srcBitmap;
                // Scaling keeps the aspect ratio by dividing by the larger ratio, so both sides
                // fit within 800 by 600. For example, 1600x900 gives ratios 2.0 and 1.5 and
                // becomes 800x450. Smaller images are not enlarged.
                if (originalHeight > requiredHeight || originalWidth > requiredWidth) {
                    //Resize the image in memory
                    float widthRatio = ((float) originalWidth) / ((float) requiredWidth);
                    float heightRatio = ((float) originalHeight) / ((float) requiredHeight);

                    //Use the higher ratio
                    float aspectRatio = widthRatio > heightRatio ? widthRatio : heightRatio;

                    //Scale the original bitmap to match the new dimensions
                    int newWidth = (int) (((float) originalWidth) / aspectRatio);
                    int newHeight = (int) (((float) originalHeight) / aspectRatio);

                    bitmap = Bitmap.createScaledBitmap(srcBitmap, newWidth, newHeight, true);
                }

                //Rotate the bitmap
                Matrix matrix = new Matrix();
                // Rotation is applied after scaling, so a 90 degree turn of 800x450 yields
                // 450x800; the size limit holds for the image before rotation.
                matrix.setRotate(rotateAngle);
                Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

                //Save the image
                File file = new File(mContext.getFilesDir(), UUID.randomUUID().toString() + ".png");
                // Each output gets a random name, and the earlier image files are not deleted
                // here.
                result = Uri.fromFile(file);

                BitmapUtils.write(mContext, rotatedBitmap, result);

                //Release the memory
                srcBitmap.recycle();
                bitmap.recycle();
            } catch (FileNotFoundException ex) {
                Log.e(TAG, "Unable to save the image file", ex);
                result = null;
            }
        }
        return result;
    }

    protected abstract void onImagesCompressed(Card response);
}
