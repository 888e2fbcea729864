/*
 * Keeps raw image bytes in a DiskLruCache with one value per entry, under hashed keys. getBitmap
 * decodes them with Util.decodeBitmap, sampled toward the requested size. put commits and flushes
 * each entry at once. I/O errors are printed and swallowed, so callers see only a skipped write or
 * a null bitmap.
 */
package com.dralatro.bbs.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * Disk cache of image files in <cache dir>/<uniqueName>. The bytes are kept as downloaded, so the
 * format and quality given are not used. Keys may be any text: they are stored by their MD5.
 */
public class DiskLruImageCache {

    /**
     * DiskLruCache.open discards the stored entries when this version differs from the one in the
     * journal.
     */
    private static final int APP_VERSION = 1;
    /**
     * One stream per entry, always index 0.
     */
    private static final int VALUE_COUNT = 1;

    private DiskLruCache mDiskCache;

    public DiskLruImageCache(Context context, String uniqueName, int diskCacheSize,
            Bitmap.CompressFormat compressFormat, int quality) throws IOException {
        File dir = new File(context.getCacheDir(), uniqueName);
        // The directory is created if missing; once the total passes diskCacheSize bytes, the
        // least recently used entries are evicted.
        mDiskCache = DiskLruCache.open(dir, APP_VERSION, VALUE_COUNT, diskCacheSize);
    }

    private static String hashKey(String key) {
        try {
            // The MD5 gives keys made only of lowercase hex, whatever the input text.
            byte[] d = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
            // BigInteger with signum 1 reads the digest as positive; %032x keeps the leading
            // zeros, so every key has 32 characters.
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            // The fallback is the hashCode as a non-negative decimal, which is digits only.
            return String.valueOf(key.hashCode() & 0x7fffffff);
        }
    }

    public void put(String key, byte[] data) {
        DiskLruCache.Editor editor = null;
        try {
            editor = mDiskCache.edit(hashKey(key));
            // edit returns null while another edit of the same key is open; the write is then
            // skipped.
            if (editor == null) {
                return;
            }
            OutputStream out = editor.newOutputStream(0);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            // commit makes the entry visible to get; flush writes the journal to disk.
            editor.commit();
            mDiskCache.flush();
        } catch (IOException e) {
            e.printStackTrace();
            // abort discards the partly written value.
            if (editor != null) {
                try {
                    editor.abort();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Null on a miss or when the stored bytes cannot be read.
     */
    public Bitmap getBitmap(String key, int width, int height) {
        DiskLruCache.Snapshot snapshot = null;
        try {
            snapshot = mDiskCache.get(hashKey(key));
            if (snapshot == null) {
                return null;
            }
            InputStream in = snapshot.getInputStream(0);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8 * 1024];
            int len;
            // The whole entry is read into memory because decodeBitmap works on a byte array it
            // decodes twice, once for bounds and once for pixels.
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return Util.decodeBitmap(out.toByteArray(), width, height);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (snapshot != null) {
                // Closing the snapshot releases its file streams on every path.
                snapshot.close();
            }
        }
    }

    public void close() {
        try {
            mDiskCache.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
