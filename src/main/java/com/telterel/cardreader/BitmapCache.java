/*
 * Holds one static LruCache shared across the process; addBitmap and getBitmap are thin wrappers
 * over its put and get.
 */
package com.telterel.cardreader;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * In-memory cache of decoded images, keyed by the image Uri as a string. It keeps at most an
 * eighth of the VM's memory and drops the least recently used bitmaps first.
 */
public class BitmapCache {

    /**
     * The cap is in bytes because sizeOf reports bytes: with a 256 MB heap, 268435456 / 8 gives a
     * cap of 33554432 bytes (32 MB).
     */
    private static final LruCache<String, Bitmap> sCache =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // Counting each bitmap by its byte count makes eviction track memory use
                    // instead of the number of entries.
                    return bitmap.getByteCount();
                }
            };

    /**
     * Replaces any bitmap kept under the key, so an image written anew is not shown stale.
     */
    public static void addBitmap(String key, Bitmap bitmap) {
        sCache.put(key, bitmap);
    }

    /**
     * Returns null when nothing is kept under the key.
     */
    public static Bitmap getBitmap(String key) {
        return sCache.get(key);
    }
}
