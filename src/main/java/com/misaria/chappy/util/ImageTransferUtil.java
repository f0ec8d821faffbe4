package com.misaria.chappy.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.util.Log;

import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Loads, scales and stores the images of messages and profiles, and starts the image pickers.
 * No member throws a checked exception: a missing or unreadable file gives null.
 */
public class ImageTransferUtil {

    private static final String TAG = "ImageTransferUtil";
    public static final int REQUEST_PICK_PLAIN = 105;
    public static final int REQUEST_CAMERA_THUMBNAIL = 107;
    private static final float DEFAULT_MAX_HEIGHT = 816f;
    private static final float DEFAULT_MAX_WIDTH = 612f;

    /** The image's size without decoding it, or null when the file is missing or no image. */
    public static BitmapFactory.Options getBitmapLoadBounds(String path) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options.outWidth > 0 && options.outHeight > 0 ? options : null;
    }

    public static Bitmap getBitmap(String path) {
        return path == null || !new File(path).isFile() ? null : BitmapFactory.decodeFile(path);
    }

    /** The image scaled down to fit 612 wide by 816 high. */
    public static Bitmap getCompressBitmap(String path) {
        return getCompressBitmap(path, DEFAULT_MAX_HEIGHT, DEFAULT_MAX_WIDTH);
    }

    /** The image scaled down, keeping its proportions, to fit the bounds; a smaller one as it is. */
    public static Bitmap getCompressBitmap(String path, float maxHeight, float maxWidth) {
        BitmapFactory.Options bounds = getBitmapLoadBounds(path);
        if (bounds == null) {
            return null;
        }
        float scale = Math.min(1f, Math.min(maxWidth / bounds.outWidth, maxHeight / bounds.outHeight));
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (bounds.outWidth * scale * options.inSampleSize * 2 <= bounds.outWidth
                && bounds.outHeight * scale * options.inSampleSize * 2 <= bounds.outHeight) {
            options.inSampleSize *= 2;
        }
        Bitmap sampled = BitmapFactory.decodeFile(path, options);
        if (sampled == null || scale >= 1f) {
            return sampled;
        }
        int width = Math.max(1, Math.round(bounds.outWidth * scale));
        int height = Math.max(1, Math.round(bounds.outHeight * scale));
        return Bitmap.createScaledBitmap(sampled, width, height, true);
    }

    /** A small copy whose longer side is at most THUMBNAIL_SIZE. */
    public static Bitmap getThumbnail(String path) {
        float size = ApplicationConstant.THUMBNAIL_SIZE;
        return getCompressBitmap(path, size, size);
    }

    public static String getFilename(String name, boolean isPublic) {
        return getFilename(name, isPublic ? ApplicationConstant.APP_SHARED_MEDIA_IMAGE_PATH
                : ApplicationConstant.APP_PRIVATE_MEDIA_IMAGE_PATH);
    }

    /**
     * The path of name in dir, the folder created. Without a name a new empty file with a unique
     * name is made there, so that the name stays reserved.
     */
    public static String getFilename(String name, String dir) {
        File folder = new File(dir);
        folder.mkdirs();
        if (name != null) {
            return new File(folder, name).getAbsolutePath();
        }
        long stamp = System.currentTimeMillis();
        while (true) {
            File file = new File(folder, (stamp++) + ".jpg");
            try {
                if (file.createNewFile()) {
                    return file.getAbsolutePath();
                }
            } catch (IOException e) {
                Log.e(TAG, "getFilename: " + e.getMessage());
                return file.getAbsolutePath();
            }
        }
    }

    /** Writes the bitmap to path as a JPEG, making its folder; a null bitmap writes nothing. */
    public static void storeBitmap(Bitmap bitmap, String path) {
        if (bitmap == null) {
            return;
        }
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Log.e(TAG, "storeBitmap: " + e.getMessage());
        }
    }

    /**
     * With the crop library's picker the result comes back as Crop.REQUEST_PICK, otherwise as a
     * plain gallery pick, REQUEST_PICK_PLAIN.
     */
    public static void choiceAvatarFromGallery(Activity activity, boolean cropPicker) {
        if (cropPicker) {
            Crop.pickImage(activity);
        } else {
            activity.startActivityForResult(new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_PICK_PLAIN);
        }
    }

    /** The camera's picture comes back as the "data" extra of REQUEST_CAMERA_THUMBNAIL. */
    public static void choiceAvatarFromCamera(Activity activity) {
        activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA_THUMBNAIL);
    }
}
