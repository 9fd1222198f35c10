package com.sytevia.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Decodes image files at a reduced size, so a large photo does not fill the memory.
 */
public final class ImageThumbnail {

    /**
     * Decodes the file at the largest power-of-two reduction that still keeps it at least
     * maxWidth by maxHeight. Returns null when the file cannot be read or decoded.
     */
    public static Bitmap bitmapDecode(String path, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= maxWidth
                && options.outHeight / (sampleSize * 2) >= maxHeight) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return decode(path, options);
    }

    private static Bitmap decode(String path, BitmapFactory.Options options) {
        try (FileInputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            EdoLog.w("ImageThumbnail", "cannot read %s", path);
            return null;
        }
    }
}
