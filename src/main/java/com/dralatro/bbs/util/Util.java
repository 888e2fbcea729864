package com.dralatro.bbs.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Util {

    /**
     * Decodes sampled down by a power of two while the picture stays at least width x height; a
     * width or height of 0 or less decodes at full size. Returns null for data that is no picture.
     */
    public static Bitmap decodeBitmap(byte[] data, int width, int height) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        opts.inSampleSize = sampleSize(opts, width, height);
        opts.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
    }

    /**
     * As the byte form, from a file. A missing file throws FileNotFoundException.
     */
    public static Bitmap decodeBitmap(String filePath, int width, int height) throws IOException {
        if (!new File(filePath).isFile()) {
            throw new FileNotFoundException(filePath);
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, opts);
        opts.inSampleSize = sampleSize(opts, width, height);
        opts.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filePath, opts);
    }

    private static int sampleSize(BitmapFactory.Options opts, int width, int height) {
        int sample = 1;
        if (width > 0 && height > 0) {
            while (opts.outWidth / (sample * 2) >= width && opts.outHeight / (sample * 2) >= height) {
                sample *= 2;
            }
        }
        return sample;
    }
}
