/*
 * Static helpers for stroke data and resources: little-endian integers from byte arrays or a
 * random-access file, a two-byte index, GBK text, RGB_565 drawables looked up by name, and two-way
 * swaps between five vowels and private-use codes.
 */
package com.dralatro.chineseStudy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import org.apache.http.util.EncodingUtils;

public class HzBihuaUtil {

	private static final String TAG = "HzBihuaUtil";

	/**
	 * Reads n bytes from off as little-endian, last byte first: bytes 0x34,0x12 with n=2 give
	 * 0x1234; beyond four bytes the high bytes shift out of the int.
	 */
	public static int hzbhReadBufferToNum(byte buff[], int off, int n) {
		int num = 0;

		for (off += (n - 1); n > 0; --off, --n) {
			num <<= 8;
			num += (buff[off] & 0xFF);
		}

		return num;
	}

	/**
	 * On IOException the error is logged and 0 is returned; a short read leaves the unread buffer
	 * bytes zero.
	 */
	public static int hzbhReadNBytesToNum(RandomAccessFile file, int off, int n) {
		int num = 0;

		try {
			byte buff[] = new byte[n];

			file.seek(off);
			file.read(buff, 0, n);

			num = hzbhReadBufferToNum(buff, 0, n);

		} catch (IOException e) {
			Log.e(TAG, "[newAsmNBytesToNum] Error!!! e = " + e);
		}

		return num;
	}

	/**
	 * Uses only the low 16 bits, high byte times 200 plus low byte, so 0x0305 gives 3×200+5 = 605.
	 */
	public static int hzbhGetIndex(int n) {
		return ((n >> 8) & 0xFF) * 200 + (n & 0xFF);
	}

	public static String byteToString(byte[] value, int offSet, int lenght) {
		return EncodingUtils.getString(value, offSet, lenght, "gbk");
	}

	public static Bitmap loadBitmap(Context context, int resID) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// RGB_565 takes two bytes per pixel and has no alpha channel.
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		opt.inJustDecodeBounds = false;

		InputStream is = context.getResources().openRawResource(resID);

		Bitmap bmp = BitmapFactory.decodeStream(is, null, opt);
		try {
			is.close();
		} catch (IOException e) {
			Log.e(TAG, "[loadBitmap] Error!!! e = " + e);
		}

		return bmp;
	}

	public static Bitmap getRes(Context context, String preName, int idx) {
		// The resource name is prefix plus index, so "img" and 3 look up "img3".
		int resId = context.getResources().getIdentifier(preName + idx, "drawable", context.getPackageName());

		return loadBitmap(context, resId);
	}

	public static char oldCodeToNewCode(char code) {
		// Codes 0x550 to 0x5BA are shifted by 57936 − 1360, so 0x550 becomes 0xE250; other chars
		// pass through unchanged.
		if (code >= (char) 0x550 && code < (char) 0x5BB) {
			code = (char) (code - 1360 + 57936);
		}

		return code;
	}

	public static String changeCode(String strDest) {
		char[] chDest = strDest.toCharArray();

		for (int i = 0; i < chDest.length; i++) {
			if (chDest[i] == 'a') {
				chDest[i] = (char) 0xE28D;
			} else if (chDest[i] == 'ā') {
				chDest[i] = (char) 0xE289;
			} else if (chDest[i] == 'á') {
				chDest[i] = (char) 0xE28A;
			} else if (chDest[i] == 'ǎ') {
				chDest[i] = (char) 0xE28B;
			} else if (chDest[i] == 'à') {
				chDest[i] = (char) 0xE28C;
			}
		}

		return new String(chDest);
	}

	/**
	 * Exact inverse of changeCode, restoring the five vowels from their private-use codes.
	 */
	public static String changeConvertCode(String strDest) {
		char[] chDest = strDest.toCharArray();

		for (int i = 0; i < chDest.length; i++) {
			if (chDest[i] == (char) 0xE28D) {
				chDest[i] = 'a';
			} else if (chDest[i] == (char) 0xE289) {
				chDest[i] = 'ā';
			} else if (chDest[i] == (char) 0xE28A) {
				chDest[i] = 'á';
			} else if (chDest[i] == (char) 0xE28B) {
				chDest[i] = 'ǎ';
			} else if (chDest[i] == (char) 0xE28C) {
				chDest[i] = 'à';
			}
		}

		return new String(chDest);
	}
}
