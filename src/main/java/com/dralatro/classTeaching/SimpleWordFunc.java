/*
 * Static helpers for the class-teaching screens: a fixed table of image resources keyed by ResId,
 * drawing those images from the app's assets onto a Canvas, a prompt sound, little-endian byte
 * decoding, and reading file regions through a RandomAccessFile with XOR unmasking. resInit must
 * fill the table before getResInfo, getRectInfo or the draw helpers can find anything; until then
 * lookups return false. Button images are stored as base names, and a state suffix is appended at
 * draw time. The text helpers treat char arrays as zero-terminated strings, so wcslen decides the
 * logical length for conversion, appending and measuring.
 */
package com.dralatro.classTeaching;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import com.dralatro.sound.Sound;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class SimpleWordFunc {
	/**
	 * Length of each XOR table; dataEncrypt indexes the tables with the literal 256, so the two
	 * must stay equal.
	 */
	private static final int SW_PWD_SIZE = 256;    //密码表长度
	/**
	 * Capacity of swRes; resInit adds 29 entries, and going past this size would throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private static final int SW_RES_NUM = 50;   //资源最多数目
	private static final String SW_SND_INPUT_FULL = "inputFull.mp3";
	/**
	 * dataEncrypt selects this table for type 1, and the next two for types 2 and 3.
	 */
	private static final short[] gswPassword0 = new short[SW_PWD_SIZE];    //密码表, 占位数据, 需填入实际密码表
	private static final short[] gswPassword1 = new short[SW_PWD_SIZE];    //密码表, 占位数据, 需填入实际密码表
	private static final short[] gswPassword2 = new short[SW_PWD_SIZE];    //密码表, 占位数据, 需填入实际密码表
	/**
	 * Number of filled slots in swRes; it also serves as the re-initialisation guard and the bound
	 * of every lookup loop.
	 */
	private static int swResNum = 0;   //标记已经添加进去的资源数目
	private static SwRes[] swRes = new SwRes[SW_RES_NUM];    //数据信息表
	/**
	 * drawResBtnImageToDCEx maps these states to the file suffixes nor, mov, sel and dis.
	 */
	protected enum BtnState {SW_BTN_NOR, SW_BTN_MOV, SW_BTN_SEL, SW_BTN_DIS};  //控件状态: nor, mov, sel, dis
	protected enum ResId {    //虚拟资源的ID, 方便操作
		ID_BTN_SR, ID_BTN_PR, ID_BTN_MPR, ID_BTN_RIGHT, ID_BTN_WRONG, ID_BTN_COLLECT, ID_BTN_RATING,
		ID_READ_PLAY_NOR, ID_READ_PLAY_SEL, ID_READ_STOP_NOR, ID_READ_STOP_SEL,
		ID_SND_PLAY_NOR, ID_SND_PLAY_SEL, ID_SND_STOP,
		ID_MARK_0, ID_MARK_1, ID_MARK_2, ID_MARK_3, ID_MARK_4, ID_MARK_5, ID_MARK_6, ID_MARK_7, ID_MARK_8, ID_MARK_9, ID_MARK_DOT,
		ID_QST_RIGHT, ID_QST_WRONG, ID_SI_YES, ID_SI_NO
	}

	/**
	 * One table record; set narrows the int arguments to short, so sizes outside the short range
	 * would be truncated.
	 */
	protected static class SwRes {    //资源信息
		protected ResId id;    //虚拟资源的ID, 方便操作
		protected short x;
		protected short y;
		protected short w;
		protected short h;
		protected String path;    //文件路径

		public SwRes() {
		}

		public SwRes(ResId iId, int iX, int iY, int iW, int iH, String name) {
			set(iId, iX, iY, iW, iH, name);
		}

		protected void set(ResId iId, int iX, int iY, int iW, int iH, String name) {
			id = iId;
			x = (short) iX;
			y = (short) iY;
			w = (short) iW;
			h = (short) iH;
			path = name;
		}

		/**
		 * Copies field by field, so a caller gets its own record; path shares the same immutable
		 * String, so later appends by the caller leave the table untouched.
		 */
		protected void set(SwRes res) {
			id = res.id;
			x = res.x;
			y = res.y;
			w = res.w;
			h = res.h;
			path = res.path;
		}
	}

	protected static class RbRect {
		protected int x, y, width, height;

		public RbRect() {
		}

		public RbRect(int iX, int iY, int iW, int iH) {
			set(iX, iY, iW, iH);
		}

		protected void set(int iX, int iY, int iW, int iH) {
			x = iX;
			y = iY;
			width = iW;
			height = iH;
		}

		/**
		 * Converts width and height to right and bottom edges, e.g. (10, 20, 30, 40) becomes
		 * Rect(10, 20, 40, 60).
		 */
		protected Rect toRect() {
			return new Rect(x, y, x + width, y + height);
		}
	}

	/**
	 * Only 'e', 'w' and 'i' are logged, with the message prefixed by "sw-"; any other type char is
	 * dropped silently.
	 */
	private static void myLog(char type, String str) {
		switch (type) {
			case 'e':
				Log.e("SimpleWordFunc", "sw-" + str);
				break;
			case 'w':
				Log.w("SimpleWordFunc", "sw-" + str);
				break;
			case 'i':
				Log.i("SimpleWordFunc", "sw-" + str);
				break;
			default:
				break;
		}
	}

	protected static void resInit() {
		if (swResNum != 0) {
			myLog('w', "[swResInit] SwRes reinitialization wraning");    //不允许重复初始化
			return;
		}

		// Button entries hold a base name without an extension, e.g. "hl_sr_" + "sel.png" when
		// drawn in the selected state; the later entries are full file names drawn as they are.
		swRes[swResNum++] = new SwRes(ResId.ID_BTN_SR, 0, 0, 47, 41, "hl_sr_");
		swRes[swResNum++] = new SwRes(ResId.ID_BTN_PR, 0, 0, 43, 45, "hl_pr_");
		swRes[swResNum++] = new SwRes(ResId.ID_BTN_MPR, 0, 0, 45, 45, "hl_mpr_");
		swRes[swResNum++] = new SwRes(ResId.ID_BTN_RIGHT, 0, 0, 122, 129, "right_");
		swRes[swResNum++] = new SwRes(ResId.ID_BTN_WRONG, 0, 0, 122, 129, "wrong_");
		swRes[swResNum++] = new SwRes(ResId.ID_BTN_COLLECT, 0, 0, 305, 107, "collect_");
		swRes[swResNum++] = new SwRes(ResId.ID_BTN_RATING, 0, 0, 219, 107, "self_rating_");
		/** 朗读播放按钮, 尺寸: 199 * 85 */
		swRes[swResNum++] = new SwRes(ResId.ID_READ_PLAY_NOR, 0, 0, 199, 85, "reading_play_nor.png");
		swRes[swResNum++] = new SwRes(ResId.ID_READ_PLAY_SEL, 0, 0, 199, 85, "reading_play_sel.png");
		swRes[swResNum++] = new SwRes(ResId.ID_READ_STOP_NOR, 0, 0, 199, 85, "reading_stop_nor.png");
		swRes[swResNum++] = new SwRes(ResId.ID_READ_STOP_SEL, 0, 0, 199, 85, "reading_stop_sel.png");
		/** 填音播放按钮, 尺寸: 63 * 63 */
		swRes[swResNum++] = new SwRes(ResId.ID_SND_PLAY_NOR, 0, 0, 63, 63, "snd_play_nor.png");
		swRes[swResNum++] = new SwRes(ResId.ID_SND_PLAY_SEL, 0, 0, 63, 63, "snd_play_sel.png");
		swRes[swResNum++] = new SwRes(ResId.ID_SND_STOP, 0, 0, 65, 70, "snd_stop_nor.png");
		/** 标准分显示控件, 10个数字加一个小数点 */
		swRes[swResNum++] = new SwRes(ResId.ID_MARK_0, 0, 0, 83, 109, "0.png");
		swRes[swResNum++] = new SwRes(ResId.ID_MARK_1, 0, 0, 45, 98, "1.png");
		swRes[swResNum++] = new SwRes(ResId.ID_MARK_2, 0, 0, 104, 103, "2.png");
		swRes[swResNum++] = new SwRes(ResId.ID_MARK_3, 0, 0, 71, 91, "3.png");
		swRes[swResNum++] = new SwRes(ResId.ID_MARK_4, 0, 0, 73, 121, "4.png");
		swRes[swResNum++] = new SwRes(ResId.ID_MARK_5, 0, 0, 108, 105, "5.png");
		swRes[swResNum++] = new SwRes(ResId.ID_MARK_6, 0, 0, 75, 117, "6.png");
		swRes[swResNum++] = new SwRes(ResId.ID_MARK_7, 0, 0, 81, 107, "7.png");
		swRes[swResNum++] = new SwRes(ResId.ID_MARK_8, 0, 0, 56, 109, "8.png");
		swRes[swResNum++] = new SwRes(ResId.ID_MARK_9, 0, 0, 75, 111, "9.png");
		swRes[swResNum++] = new SwRes(ResId.ID_MARK_DOT, 0, 0, 21, 25, "dot.png");    //小数点
		/** 习题的选择题和问答题界面的对错标志 */
		swRes[swResNum++] = new SwRes(ResId.ID_QST_RIGHT, 0, 0, 323, 263, "qst_right.png");
		swRes[swResNum++] = new SwRes(ResId.ID_QST_WRONG, 0, 0, 131, 361, "qst_wrong.png");
		swRes[swResNum++] = new SwRes(ResId.ID_SI_YES, 0, 0, 51, 52, "si_yes.png");
		swRes[swResNum++] = new SwRes(ResId.ID_SI_NO, 0, 0, 51, 52, "si_no.png");
	}

	/**
	 * Linear scan that copies the first record whose id matches into res; it returns false when
	 * the id is absent or resInit has not run.
	 */
	private static boolean getResInfo(SwRes res, ResId id) {
		boolean ret = false;

		for (int i = 0; i < swResNum; i++) {
			if (id == swRes[i].id) {
				res.set(swRes[i]);
				ret = true;
				break;
			}
		}

		return ret;
	}

	/**
	 * A null rc returns false at once; otherwise rc gets the table position and size, e.g.
	 * ID_BTN_RIGHT gives 0, 0, 122, 129.
	 */
	protected static boolean getRectInfo(RbRect rc, ResId id) {
		boolean ret = false;

		if (null == rc) {
			return false;
		}
		for (int i = 0; i < swResNum; i++) {
			if (id == swRes[i].id) {
				rc.set(swRes[i].x, swRes[i].y, swRes[i].w, swRes[i].h);
				ret = true;
				break;
			}
		}

		return ret;
	}

	/**
	 * Opens the asset at path, decodes it, closes the stream, and then draws it with its top-left
	 * corner at (x, y). It returns false only when the asset cannot be opened.
	 */
	private static boolean drawImageToDC(Context context, Canvas canvas, int x, int y, String path) {
		InputStream assetFile = null;
		try {
			assetFile = context.getAssets().open(path);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		Bitmap bit = BitmapFactory.decodeStream(assetFile);
		try {
			assetFile.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		canvas.drawBitmap(bit, x, y, new Paint());
		return true;
	}

	protected static boolean drawResImageToDCEx(Context context, Canvas canvas, int x, int y, ResId id) {
		SwRes res = new SwRes();
		boolean ret = getResInfo(res, id);

		if (!ret) return false;

		return drawImageToDC(context, canvas, x, y, res.path);
	}

	/**
	 * Looks up the base name, appends the state suffix, and draws the result; an unmatched state
	 * falls through to the nor image.
	 */
	protected static boolean drawResBtnImageToDCEx(Context context, Canvas canvas, int x, int y, ResId id, BtnState state) {
		SwRes res = new SwRes();
		boolean ret = getResInfo(res, id);

		if (!ret) return false;
		String stateStr;    //控件状态: dis, nor, mov, sel
		switch (state) {
			case SW_BTN_SEL:
				stateStr = "sel.png";
				break;
			case SW_BTN_MOV:
				stateStr = "mov.png";
				break;
			case SW_BTN_DIS:
				stateStr = "dis.png";
				break;
			default:
			case SW_BTN_NOR:
				stateStr = "nor.png";
				break;
		}

		res.path += stateStr;
		return drawImageToDC(context, canvas, x, y, res.path);
	}

	/**
	 * Stops any current playback first, so the prompt replaces it; an IOException is only printed.
	 */
	protected static void playInputFullSnd(Context context, Sound sound) {
		sound.stop();
		try {
			InputStream assetFile = context.getAssets().open(SW_SND_INPUT_FULL);
			sound.setDataSource(assetFile);
			sound.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


	/**
	 * XOR is its own inverse, so the same routine masks and unmasks. offset is the position of
	 * buf[0] in the data, so each key index follows that position, e.g. offset 300 with i 0 uses
	 * entry 44. When encryptFileHead is false, positions below 256 are skipped: with offset 200
	 * and size 100, the first 56 bytes stay as they are and the rest use entries from 0 upward.
	 */
	private static void dataEncrypt(byte[] buf, int DataSize, long offset, int type, boolean encryptFileHead) {    //encryptFileHead表示是否要加密数据文件头部的256 bytes, true表示加密
		short[] password = null;
		switch(type) {
			case 1:
				password = gswPassword0;
				break;
			case 2:
				password = gswPassword1;
				break;
			case 3:
				password = gswPassword2;
				break;
			default:
				myLog('e', "[swDataEncrypt] type error");
				break;
		}

		int i;
		int j;

		for(i = 0; i < DataSize; i ++) {
			if (!encryptFileHead) {    //头部256 bytes不加密
				if((i + offset) < 256) continue;
			}

			j = (int)((i + offset) % 256);
			// Only the low byte of each short table entry takes part in the XOR.
			buf[i] ^= (byte)(password[j]);
		}
	}

	//读4 bytes
	public static long byteToLong(byte[] bytes, int pos) {
		// Little-endian unsigned 32-bit read, e.g. bytes 01 00 00 80 give 2147483649; the final
		// long mask removes the sign extension of the int.
		return 0xffff_ffffL & ((0xff & bytes[pos]) | (0xff00 & (bytes[pos + 1] << 8)) | (0xff_0000 & (bytes[pos + 2] << 16)) | (0xff00_0000 & (bytes[pos + 3] << 24)));
	}
	//读4 bytes
	public static int byteToInt(byte[] bytes, int pos) {
		// Same byte order as byteToLong, but the value stays signed, so 01 00 00 80 gives
		// -2147483647.
		return (0xff & bytes[pos]) | (0xff00 & (bytes[pos + 1] << 8)) | (0xff_0000 & (bytes[pos + 2] << 16)) | (0xff00_0000 & (bytes[pos + 3] << 24));
	}
	//读2 bytes
	public static short byteToShort(byte[] bytes, int pos) {
		return (short)((0xff & bytes[pos]) | (0xff00 & (bytes[pos + 1] << 8)));
	}
	public static char[] byteToChars(byte[] bytes, int pos, int len) {
		char[] chars = new char[len];
		// Reads len UTF-16LE chars from the 2*len bytes starting at pos.
		for (int j = 0; j < len; j++) chars[j] = (char)((0xff & bytes[j * 2 + pos]) | (0xff00 & (bytes[j * 2 + pos + 1] << 8)));

		return chars;
	}
	/**
	 * Here len counts bytes, not chars, so len/2 chars are written starting at dstPos.
	 */
	public static void arrayByteToChars(byte[] src, int srcPos, char[] dst, int dstPos, int len) {
		for (int i = 0; i < len; i += 2) {
			dst[i / 2 + dstPos] = (char)((0xff & src[srcPos + i]) | (0xff00 & (src[srcPos + i + 1] << 8)));
		}
	}

	/**
	 * Returns null for a null or empty string; otherwise it returns a copy one slot longer that
	 * ends in '\0'.
	 */
	protected static char[] stringToChars(String str) {
		char[] buf = null;
		if (str != null && str.length() > 0) {
			buf = new char[str.length() + 1];
			System.arraycopy(str.toCharArray(), 0, buf, 0, str.length());    //拷贝字符
			buf[str.length()] = '\0';
		}

		return buf;
	}

	protected static String charsToString(char[] buf) {
		return new String(buf, 0, wcslen(buf));
	}

	/**
	 * Index of the first '\0', or the array length if there is none; a null array gives -1.
	 */
	protected static int wcslen(char[] wcs) {
		if (wcs != null) {
			for (int i = 0; i < wcs.length; i++) {
				if ('\0' == wcs[i]) return i;
			}
			return wcs.length;
		}
		return -1;
	}

	/**
	 * Room is needed for the char plus a terminator. For a length-5 array holding "abcd\0", len 4
	 * >= 4, so an error is logged and the array comes back unchanged.
	 */
	protected static char[] wchcat(char[] dst, char ch) {
		int len = wcslen(dst);
		if(len >= (dst.length - 1)) {    //要保证有结束符
			myLog('e', "[wchcat] string length too long");
		}
		else {
			dst[len] = ch;
			dst[len + 1] = '\0';
		}

		return dst;
	}

	/**
	 * An empty string yields 0 with an info log; text that cannot be parsed makes Long.parseLong
	 * throw NumberFormatException, which is not caught here.
	 */
	protected static long wtol(char[] str, int radix) {
		long l = 0L;
		String string = new String(str, 0, wcslen(str));
		if(string.compareTo("") == 0) myLog('i', "[wtol] string=\"\"");
		else l = Long.parseLong(string, radix);

		return l;
	}

	protected static int wtoi(char[] str, int radix) {
		int i = 0;
		String string = new String(str, 0, wcslen(str));
		if(string.compareTo("") == 0) myLog('i', "[wtoi] string=\"\"");
		else i = Integer.parseInt(string, radix);

		return i;
	}

	/**
	 * str must have room for the digits plus '\0'; e.g. -255 in radix 16 writes "-ff" and a
	 * terminator, 4 chars in all.
	 */
	protected static void itow(int value, char[] str, int radix) {
		String string = Integer.toString(value, radix);
		System.arraycopy(string.toCharArray(), 0, str, 0, string.length());    //拷贝字符
		str[string.length()] = '\0';
	}


	//读文件数据
	private static int readEncrypt(SimpleWordInfo info, byte[] buf, long offset, int size) {
		// Seeks to fileOffset + offset, but the unmasking key uses offset alone, relative to
		// fileOffset. It returns 0 on success and -1 on any failure.
		if(info == null || info.raf == null) {
			myLog('e', "[readEncrypt] param error");
			return -1;
		}
		try {
			info.raf.seek(info.fileOffset + offset);
			int iRet = info.raf.read(buf, 0, size);    //读取size个byte数据到buf数组
			// The two tests together reduce to iRet < size, so a single short read counts as
			// failure.
			if ((iRet < 0) || iRet <= (size - 1)) {
				myLog('e', "[readEncrypt] read error, offset=" + offset + ", size=" + size);
				return -1;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
		if (info.encrypt) {
			dataEncrypt(buf, size, offset, info.encryptType, info.encryptFileHead);    //需要解密
		}
		return 0;
	}

	//读N个字节
	public static int readNByte(SimpleWordInfo info, byte[] buf, int size, long offset){
		int iRet = readEncrypt(info, buf, offset, size);
		if (iRet != 0) {
			myLog('e', "[readNByte] readEncrypt error");
			return -1;
		}

		return 0;
	}

	public static int readNByte(RandomAccessFile raf, long fileOffset, byte[] buf, int size, long offset){
		// Wraps raf and fileOffset in a new SimpleWordInfo so callers without one can go through
		// readEncrypt.
		SimpleWordInfo info = new SimpleWordInfo(raf, fileOffset);
		int iRet = readEncrypt(info, buf, offset, size);
		if (iRet != 0) {
			myLog('e', "[readNByte] readEncrypt error");
			return -1;
		}

		return 0;
	}

	/**
	 * size counts chars: 2*size bytes are read and unmasked, then decoded in little-endian pairs,
	 * e.g. size 3 reads 6 bytes.
	 */
	public static int readNChar(SimpleWordInfo info, char[] buf, int size, long offset){
		byte[] buffer = new byte[size * 2];
		int iRet = readEncrypt(info, buffer, offset, size * 2);
		if (iRet != 0) {
			myLog('e', "[readNChar] readEncrypt error");
			return -1;
		}
		else {
			arrayByteToChars(buffer, 0, buf, 0, size * 2);
		}

		return 0;
	}

	public static int readNChar(RandomAccessFile raf, long fileOffset, char[] buf, int size, long offset){
		byte[] buffer = new byte[size * 2];
		SimpleWordInfo info = new SimpleWordInfo(raf, fileOffset);
		int iRet = readEncrypt(info, buffer, offset, size * 2);
		if (iRet != 0) {
			myLog('e', "[readNChar] readEncrypt error");
			return -1;
		}
		else {
			arrayByteToChars(buffer, 0, buf, 0, size * 2);
		}

		return 0;
	}


	protected static int getCharWidth(Paint paint, char ch) {
		char[] str = new char[]{ch, '\0'};
		// Measures only the first char; the float width is truncated to int.
		return (int)paint.measureText(str, 0, 1);
	}

	/**
	 * Adds the width of each char up to the terminator. Because of the int +=, the sum is
	 * truncated after every step.
	 */
	protected static int getCharsWidth(Paint paint, char[] str) {
		int len = wcslen(str);
		int width = 0;
		for (int i = 0; i < len; i++) {
			width += paint.measureText(str, i, 1);
		}

		return width;
	}


    //设置背景，填充指定位置
    protected static void fillArea(Canvas canvas, RbRect rc, int color) {
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(rc.toRect(), paint);
    }
    /**
     * Draws four separate lines inset by half the stroke width, so the centred stroke stays inside
     * rc. For example, with rc (0, 0, 100, 50) and b_w 4, the left line runs at x = 2 and covers 0
     * to 4. An odd b_w such as 3 gives w = 1 through integer division.
     */
    protected static void drawRectangle(Canvas canvas, RbRect rc, int color, int b_w) {//轮廓线
        Rect rect = rc.toRect();
        int w = b_w/2;
        //单独画4条线
		float pts[] = {
				rect.left + w,	rect.top  + w,
				rect.left + w, 	rect.bottom - w,
				rect.left, 		rect.top  + w,
				rect.right, 	rect.top  + w,
				rect.right - w,	rect.top  + w,
				rect.right - w,	rect.bottom - w,
				rect.left,		rect.bottom - w,
				rect.right, 	rect.bottom - w
		};
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setStrokeWidth(b_w);
        canvas.drawLines(pts, paint);
    }

}
