/*
 * Caches decoded bitmaps by local file path, both at full size and downscaled to a requested
 * height and width. Weak references let the collector reclaim the images under memory pressure.
 * When an entry is missing or cleared, each getter decodes the file again through
 * ImageTransferUtil. A failed decode returns null and caches nothing.
 */
package com.misaria.chappy.cache;

import android.graphics.Bitmap;
import android.util.Log;

import com.misaria.chappy.util.ImageTransferUtil;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public class LocalBitmapContainer {
    private static final String TAG = "LocalBitmapContainer";
    private static WeakHashMap<String, WeakReference<Bitmap>> myBitmaps = new WeakHashMap<>();
    private static WeakHashMap<String, WeakReference<CompressedBitmaps>> myCompressedBitmaps = new WeakHashMap<>();

    //get the original bitmap image from file location
    public static Bitmap getBitmap(String local_file_url) {
        WeakReference<Bitmap> image_object = myBitmaps.get(local_file_url);
        // A key that is present but whose bitmap was collected is treated like a miss and decoded
        // again.
        if (image_object == null || image_object.get() == null) {
            Bitmap local_bitmap = ImageTransferUtil.getBitmap(local_file_url);
            if (local_bitmap == null) {
                return null;
            }
            image_object = new WeakReference<>(local_bitmap);
            myBitmaps.put(local_file_url, image_object);
        }
        return image_object.get();
    }

    /**
     * Any exception during lookup or decoding is logged and becomes a null result.
     */
    public static Bitmap getCompressBitmap(String local_url, float height, float width) {
        try {
            WeakReference<CompressedBitmaps> compressedBitmap = myCompressedBitmaps.get(local_url);
            if (compressedBitmap == null || compressedBitmap.get() == null) {
                CompressedBitmaps b = new CompressedBitmaps(local_url, height, width);
                compressedBitmap = new WeakReference<>(b);
                myCompressedBitmaps.put(local_url, compressedBitmap);
            }
            return compressedBitmap.get().getBitmap(height, width);
        } catch (Exception e) {
            Log.w(TAG, "getCompressBitmap: error->" + e.getMessage());
            return null;
        }
    }

    /**
     * Remembers only the last size requested for each path. Asking for 100x100, then 200x200, then
     * 100x100 decodes the file three times.
     */
    private static class CompressedBitmaps {
        public float mHeight, mWidth;
        public String local_file_url;
        WeakReference<Bitmap> bitmap;

        public CompressedBitmaps(String local_url, float height, float width) {
            mHeight = height;
            mWidth = width;
            local_file_url = local_url;
        }

        public Bitmap getBitmap(float height, float width) {
            // On a size change the stored size is updated before recursing, so the recursive call
            // takes the else branch and decodes at the new size. It recurses at most once.
            if (height != mHeight || width != mWidth) {
                //height/width is different now
                mHeight = height;
                mWidth = width;
                if (bitmap != null) {
                    bitmap.clear();
                    bitmap = null;
                }
                return getBitmap(height, width);
            } else {
                if (bitmap == null || bitmap.get() == null) {
                    Bitmap b = ImageTransferUtil.getCompressBitmap(local_file_url, mHeight, mWidth);
                    if (b == null) {
                        return null;
                    }
                    bitmap = new WeakReference<>(b);
                }
                return bitmap.get();
            }
        }
    }
}
