package com.dralatro.bbs.util;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Memory cache of bitmaps whose size limit is in bytes of pixel data.
 */
public class BitmapLruCache extends LruCache<String, Bitmap> {

    public BitmapLruCache(int maxSizeBytes) {
        super(maxSizeBytes);
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        return value.getRowBytes() * value.getHeight();
    }
}
