/*
 * Plays a letter-spelling lesson stored in one binary asset: a byte-coded script read from the
 * asset draws images onto an AnimView and plays sound slices through one MediaPlayer. newAsmInit
 * and then newAsmInitUI locate the lesson's tables, and each scene change starts that scene's main
 * script through newAsmReadResFromAsm, whose 0xCC steps run a sub-script in
 * newAsmOnPlayAviEndBoth. Pauses (0xC8) and sound completion hand control back later through the
 * Handler timer or the player's completion listener, which resume at positions saved in mReadInfo.
 * Every file access seeks by reset() plus skip() on streams kept open until exit, and decoded
 * pixels pass through the shared pBuff and cBuff buffers.
 */
package com.dralatro.newasm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dralatro.tutor.phone.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@SuppressLint("HandlerLeak")
public class NewAsmAssets {
	final String 			TAG 						= this.getClass().getSimpleName();
	/**
	 * Logical size of the animation panel; script coordinates, the scale factor and the sizes of
	 * pBuff and cBuff all derive from it, so decoded images larger than this are rejected.
	 */
	final int				PANEL_WIDTH					= 625;
	final int				PANEL_HEIGHT				= 358;
	
	/**
	 * The single delay timer message; any pending one is removed before a new one is posted, so at
	 * most one is waiting.
	 */
	final int				MSG_ID_TIMER				= 0x10000;
	/**
	 * Centre points, in panel coordinates, of btn_horn, btn_play, btn_show1 and btn_show2 in that
	 * order; newAsmSetOnClickListener scales them and subtracts half the button size.
	 */
	final int 				INTERNAL_BUTTONS_COORDINATE[][] = {{584, 33}, {315, 119}, {311, 257}, {461, 257}};
	

	/**
	 * Held weakly so this object does not keep the activity alive; exit clears it, after which no
	 * method that needs assets or views may be called.
	 */
	WeakReference<Activity>  	mContext;
	AnimView					mAnimView;
	RelativeLayout 				mMainView;
	/**
	 * Screen pixels per panel unit, set in newAsmInit from the width of the AnimView.
	 */
	private float  				mScale = 1.0f;
	
	//control button
	TextView 					btn_method;
	TextView 					btn_pronounce;
	TextView 					btn_practice;
	TextView 					btn_tone;
	TextView 					btn_read;
	TextView 					btn_write;
	ImageButton 				btn_horn;
	ImageButton 				btn_play;
	ImageButton 				btn_show1;
	ImageButton 				btn_show2;
	
	//newasm use
	String 						DATA_PATH					= "/system/dralatro/Tutor/learnSpell.pin";
	/**
	 * Resume state shared by the timer handler, the sound completion callback and the button
	 * handlers.
	 */
	NewAsmReadInfo 				mReadInfo;
	/**
	 * Scene whose script is running; its ordinal picks the entry in the lesson's scene table.
	 */
	NewAsmScene 				mCurScene;
	/**
	 * Shared scratch buffers sized for a full panel: pBuff holds two bytes per RGB565 pixel or the
	 * raw PNG bytes, and cBuff the converted ARGB pixels handed to setPixels.
	 */
	int[] 						cBuff;
	byte[] 						pBuff;
	Handler 					mHandler;
	/**
	 * Stream over the lesson asset for scripts and images; every seek is reset() plus skip(), and
	 * its position is read back through newAsmDataPos.
	 */
	InputStream 				mDataInputStream			= null;
	/**
	 * Second stream on the same asset, used only to look up sound entries, so the script position
	 * in mDataInputStream is left alone.
	 */
	InputStream 				mMpInputStream				= null;
	/**
	 * Position of the last 0xCC step seen in the pronounce or write scene; the play and show
	 * buttons restart the script there, and 0 means none is saved.
	 */
	int							mJumpAddr;
	/**
	 * mDataAddr is the table of 4-byte lesson addresses indexed by mIndex, mResAddr the chosen
	 * lesson's table of 4-byte scene script addresses, and mExternAddr the base of the image and
	 * sound table and of the offsets stored in it.
	 */
	int							mDataAddr;
	int 						mResAddr;
	int 						mExternAddr;
	/**
	 * Remaining count and body start of the current 0xD3/0xD4 loop; only one level is held, so an
	 * inner 0xD3 overwrites the outer loop.
	 */
	int 						mLoopTime;
	int 						mLoopAddr;
	/** Size of the lesson asset, for the read position of mDataInputStream. */
	int							mDataSize;
	int 						mIndex;
	/**
	 * Chooses btn_show2 over btn_show1 in the write scene.
	 */
	boolean 					mIsSingleLetter;
	/**
	 * Shows btn_practice instead of btn_tone.
	 */
	boolean 					mIsVowel;
	boolean 					mIsPlayBtnShow;
	/**
	 * Set when a sound finishes or btn_show2 first resumes the script; cleared on entering the
	 * write scene.
	 */
	boolean 					mIsJumpOnce;
	/**
	 * mIsMacroDelay means the sound ended before the sub-script did, and mIsMacroEnd means the
	 * sub-script reached 0xFF; together they let whichever finishes last resume the script.
	 */
	boolean						mIsMacroDelay;
	boolean						mIsMacroEnd;
	boolean						mIsShowNewAsmView;
	/**
	 * Set by pause(); a sound prepared while it is set is not started until resume().
	 */
	boolean						mIsMediaplayerPause;
	MediaPlayer 				mMediaPlayer;

	/**
	 * The constructor value equals the ordinal for every constant, and the ordinal is what indexes
	 * the scene table, so reordering the constants changes which script a scene plays.
	 */
	static enum NewAsmScene
	{
    	NEWASM_SCENE_METHOD(0),
        NEWASM_SCENE_PRONOUNCE(1),
        NEWASM_SCENE_TONE(2),
        NEWASM_SCENE_READ(3),
        NEWASM_SCENE_WRITE(4);
        
        private int value = 0;
        NewAsmScene(int value) {
            this.value = value;
        }

        public int getValue() {
			return value;
		}
	};

	/**
	 * curStatus 0 means the main scene script is running and 1 a 0xCC sub-script; offset[0] and
	 * offset[1] are where each resumes after a delay or a sound, with 0 for none; bPlaySound
	 * records whether the last 0xCC started a sound.
	 */
	class NewAsmReadInfo
	{
		int curStatus;
		int offset[];
		boolean bPlaySound;
		public NewAsmReadInfo()
		{
			curStatus = 0;
			offset = new int[2];
			bPlaySound = false;
		}
	};

	/**
	 * Only allocates; views and the handler are set up in newAsmInit, which must run before
	 * newAsmInitUI.
	 */
	public NewAsmAssets(Activity activity) {
		mContext = new WeakReference<Activity>(activity);
		mReadInfo = new NewAsmReadInfo();
		// Two bytes per pixel for RGB565 data: 625 * 358 * 2 = 447500 bytes.
		pBuff = new byte[PANEL_WIDTH * PANEL_HEIGHT * 2];
		cBuff = new int[PANEL_WIDTH * PANEL_HEIGHT];
	}	
	
	/**
	 * Must run after layout, since a view's width is 0 until it has been measured and a width of 0
	 * would make mScale 0. Example: an AnimView 1250 pixels wide gives mScale 2.0 and a background
	 * of 1250 by 716.
	 */
	public void newAsmInit()	{
		Log.i(TAG, "[newAsmInit] Start!!!" );

		mMainView = (RelativeLayout) mContext.get().findViewById(R.id.newasm);
		mAnimView = (AnimView) mMainView.findViewById(R.id.newasmanim);

		int width = mAnimView.getWidth();
		mScale = 1.0f * width / PANEL_WIDTH;
		mAnimView.init(PANEL_WIDTH, PANEL_HEIGHT, mScale);
		View animBg = mMainView.findViewById(R.id.anim_layout_bg);
		LayoutParams bgLl = (LayoutParams) animBg.getLayoutParams();
		bgLl.width = (int) (PANEL_WIDTH * mScale);
		bgLl.height = (int) (PANEL_HEIGHT * mScale);
		animBg.setLayoutParams(bgLl);
		newAsmSetOnClickListener();
		
		// Created on the calling thread's Looper, so newAsmInit must run on a thread that has one.
		// A timer tick resumes whichever script was paused, at the position saved by its 0xC8
		// step; when the view is not visible the tick is dropped and nothing here resumes it.
		mHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg) {
				if(MSG_ID_TIMER == msg.what && mMainView.getVisibility() == View.VISIBLE)
				{
					if(mReadInfo.curStatus == 0)
					{
						newAsmReadResFromAsm(mReadInfo.offset[0]);	
					}
					else if(mReadInfo.curStatus == 1)
					{
						newAsmOnPlayAviEndBoth(mReadInfo.offset[1]);	
					}
				}
			}
		};
		Log.i(TAG, "[newAsmInit] End!!!" );
	}
	
	/**
	 * Restarts only a sound that pause() stopped while the view was shown.
	 */
	public void resume(){
		if (mIsShowNewAsmView && null!= mMediaPlayer && mIsMediaplayerPause) {
			mMediaPlayer.start();
			mIsMediaplayerPause = false;
		}
	}

	/**
	 * Setting mIsMediaplayerPause also keeps newAsmOnPlaySound from starting a sound it prepares
	 * in the meantime.
	 */
	public void pause(){
		if (mIsShowNewAsmView && null != mMediaPlayer && mMediaPlayer.isPlaying()) {
			mMediaPlayer.pause();
			mIsMediaplayerPause = true;
		}
	}

	public void stop() {
		if (mIsShowNewAsmView && null != mMediaPlayer && mMediaPlayer.isPlaying()) {
			mMediaPlayer.stop();
		}
	}

	/**
	 * Releases the streams, pending timer messages, the player and the views, and drops the
	 * buffers and the activity; the object cannot be used afterwards.
	 */
	public void exit(){
		Log.i(TAG, "[newAsmExit] Start!!!" );

		if(mDataInputStream != null) {
			try {
				mDataInputStream.close();
				mDataInputStream = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if(mMpInputStream != null) {
			try {
				mMpInputStream.close();
				mMpInputStream = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if(mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
			mHandler = null;
		}
		if(mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		
		if(mAnimView != null) {
			mAnimView.exit();
			mAnimView.destroyDrawingCache();
			mAnimView = null;
		}
		if(mMainView != null){
			mMainView.destroyDrawingCache();
			mMainView = null;
		}
		if(pBuff != null){
			pBuff = null;
		}
		if(cBuff != null){
			cBuff = null;
		}
		if(mContext != null){
			mContext.clear();
			mContext = null;
		}

		Log.i(TAG, "[newAsmExit] End!!!" );
	}

	/**
	 * On show, mIsShowNewAsmView is set before resume() so its guard passes; on hide, pause() runs
	 * while the flag still says whether the view was shown, so it only pauses the sound of a
	 * visible view.
	 */
	public void newAsmSetVisibility(boolean visibility) {
		if (visibility) {
			mMainView.setVisibility(View.VISIBLE);
			mIsShowNewAsmView = true;
			resume();
			// Cleared even if resume() did nothing, so later sounds start.
			mIsMediaplayerPause = false;
		} else {
			mMainView.setVisibility(View.GONE);
			pause();
		}
		mIsShowNewAsmView = visibility;
	}
	
	/**
	 * mIndex must be stored before newAsmInitData, since newAsmReadFileInfo uses it to pick the
	 * lesson's table entry. On failure the buttons are left unchanged and false is returned; on
	 * success the method scene starts.
	 */
	public boolean newAsmInitUI(int index) {
		boolean result = false;
		Log.i(TAG, "[newAsmInitUI]Index == " + index);

		mIndex = index;
		if(newAsmInitData(index))
		{
			if(mIsVowel == true)
			{
				btn_tone.setVisibility(View.GONE);
				btn_practice.setVisibility(View.VISIBLE);
			}
			else
			{
				btn_tone.setVisibility(View.VISIBLE);
				btn_practice.setVisibility(View.GONE);
			}
			
			newAsmChangeScene(NewAsmScene.NEWASM_SCENE_METHOD, 1);
			result = true;
		}
		return result;
	}

	/**
	 * The script streams open this path only while they are null, and newAsmOnPlaySound opens a
	 * descriptor on it for each sound, so it is set before the first lesson is loaded.
	 */
	public void newAsmSetDataPath(String dataPath) {
		DATA_PATH = dataPath;
	}

	boolean newAsmInitData(int index)
	{
		boolean result = false;

		// Lessons 23 to 57 inclusive count as vowels.
		mIsVowel = (index >= 23 && index <= 57);
		mIsSingleLetter = newAsmCheckIsSingleLetter(index);

		//read file info
		if(!newAsmReadFileInfo())
		{
			Log.e(TAG, "[newAsmInitData] ReadFileInfo Error!!!");
		}
		else
		{
			result = true;
		}

		return result;
	}

	/**
	 * Reads n bytes little-endian: the loop starts at the last byte and shifts earlier ones in
	 * below it. Example: bytes 0x34 0x12 with n 2 give 0x1234. A four-byte value with the top bit
	 * set comes out negative.
	 */
	int newAsmBufferToNum(byte[] buff, int off, int n)
	{
		int temp = 0;
        for(int i = off + n - 1; n > 0; n --, i --)
        {
        	temp <<= 8;
        	temp += buff[i] & 0xFF;
        }
        return temp;
	}
	
	/**
	 * Same little-endian read from the file's current position; off indexes the new n-byte array,
	 * so callers pass 0.
	 */
	int newAsmReadNBytesToNum(RandomAccessFile fp, int off, int n)
	{
		int temp = 0;
		try{
			byte[] buff = new byte[n];
			fp.read(buff, off, n);
        	for(int i = n - 1; n > 0; n --, i --)
        	{
        		temp <<= 8;
        		temp += buff[i] & 0xFF;
        	}
		}
		catch(IOException e){
			e.printStackTrace();
			Log.e(TAG, "[newAsmReadNBytesToNum] Error!!!");
		}
		return temp;
	}

	/**
	 * Same little-endian read from the stream; on an IOException it logs and returns 0, and bytes
	 * a short read did not fill count as 0.
	 */
	private int newAsmReadNBytesToNum(InputStream in, int offset, int n) {
		int temp = 0;
		try {
			byte[] buff = new byte[n];
			in.read(buff, offset, n);
			for (int i = n - 1; n > 0; n --, i --) {
				temp <<= 8;
				temp += buff[i] & 0xFF;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return temp;
	}

	/**
	 * Turns a 3-byte table code into an entry number: each step of the second byte adds 200 and
	 * the third byte is ignored. Example: 0x010305 has low 0x05 and high 0x03, giving 3 * 200 + 5
	 * = 605.
	 */
	int newAsmGetIndex(int n)
	{
		int low = n & 0xFF;
		int high = ((n >> 8) & 0xFF);
		return high * 200 + low;
	}

	// RGB565 pixel to ARGB8888
	int newAsmGetColors(byte[] buff, int index)
	{
		// The two bytes are little-endian RGB565; each channel is shifted to the top of its 8 bits
		// without filling the low bits. Example: bytes 0x1F 0x00 give blue 0xF8, so 0xFF0000F8;
		// bytes 0x00 0xF8 give red 0xF8, so 0xFFF80000. Alpha is always opaque.
		int tpix = buff[index] & 0xff;
		int tpix1 = buff[index + 1] << 8 & 0xff00;
		tpix = (tpix | tpix1) & 0xffff;
		int blue = (tpix & 0x001f) << 3 & 0xff;
		int red = (tpix & 0xf800) >> 8 & 0xff & 0xff;
		int green = (tpix & 0x07e0) >> 3 & 0xff & 0xff;
		return 0xff000000 | red << 16 & 0xff0000 | green << 8 & 0xff00 | blue;
	}

	/**
	 * This is the same per-pixel conversion as newAsmGetColors(byte[], int). It returns a new
	 * width*height array.
	 */
	int[] newAsmGetColors(byte[] pBuff, int width, int height)
	{
		int i, red, tpix1, greenBits, redBits;
		int cBuf[] = new int[width * height];
		for(i = 0; i < width * height; i++)
		{
			int tpix = pBuff[i * 2] & 0xff;
			tpix1 = pBuff[i * 2 + 1] << 8 & 0xff00;
			tpix = (tpix | tpix1) & 0xffff;
			// tpix1 is reused to hold the blue byte and tpix later holds the green byte, so the
			// order of these steps matters.
			tpix1 = (tpix & 0x001f) << 3 & 0xff;
			red = (tpix & 0xf800) >> 8 & 0xff & 0xff;
			redBits = (red & 0xff) << 16;
			int result1 = (0xff000000) | redBits;
			tpix = (tpix & 0x07e0) >> 3 & 0xff;
			greenBits = (tpix & 0xff) << 8;
			result1 = result1 | greenBits;
			result1 = result1 | (tpix1 & 0xff);
			cBuf[i] = result1;
		}
		return cBuf;
	}

	/**
	 * Compares the first eight bytes with the standard PNG signature; pHead must hold at least
	 * eight bytes.
	 */
	boolean newAsmPngFileFormat(byte[] pHead)
	{
		boolean result = false;
		char PNG_HEADER_SIGNATURE[] = new char[]{0x89, 'P','N','G','\r','\n',0x1A,'\n'};
		for(int i = 0; i < PNG_HEADER_SIGNATURE.length; i ++)
		{
			if((pHead[i] & 0xFF) != PNG_HEADER_SIGNATURE[i])
			{
				return result;
			}
		}
		result = true;
		return result;
	}

	/**
	 * Parses a ZIP local file header: the 4-byte signature read little-endian, compression method
	 * 8 (deflate) at byte 8, compressed and uncompressed sizes at bytes 18 and 22, and name and
	 * extra-field lengths at 26 and 28. It fills zipInfo with the header length, the compressed
	 * size and the uncompressed size; any other method returns false with zipInfo untouched.
	 */
	boolean newAsmZipFileFormat(byte[] pHead, int[] zipInfo)
	{
		boolean result = false;
		int off = 0;
		int headerSignature = newAsmBufferToNum(pHead, off, 4);
		if(0x04034B50 == headerSignature)
		{
			off += 8;
			int compressionMethod = newAsmBufferToNum(pHead, off, 2);
			if(0x8 == compressionMethod)
			{ 
				// From byte 8, this skips the method, time, date and CRC fields to reach the sizes
				// at byte 18.
				off += 10;
				zipInfo[1] = newAsmBufferToNum(pHead, off, 4);
				off += 4;
				zipInfo[2] = newAsmBufferToNum(pHead, off, 4);
				off += 4;
				int fileNameLen = newAsmBufferToNum(pHead, off, 2);
				off += 2;
				int extraFieldLen = newAsmBufferToNum(pHead, off, 2);
				// The fixed part of the header is 30 bytes; a 10-byte name and no extra field give
				// 40.
				zipInfo[0] = 30 + fileNameLen + extraFieldLen;

				result = true;
			}
		}
		return result;
	}

	/**
	 * Inflates every entry with ZipInputStream and joins their bytes in order. On an IOException
	 * it returns null, which makes the caller's width read throw and its catch return a null
	 * bitmap.
	 */
	byte[] newAsmZipUncompress(byte[] inData)
	{
		try
		{
			ByteArrayInputStream bais = new ByteArrayInputStream(inData);
			ZipInputStream zis = new ZipInputStream(bais);
		    ByteArrayOutputStream baos = new ByteArrayOutputStream();

        	while(true)
        	{
        		ZipEntry ze = zis.getNextEntry();
			        	
				if (ze == null) {
					break;
				}

		        byte[] buff = new byte[1024];
		        int len = 0;
		        while((len = zis.read(buff, 0 ,buff.length)) != -1)
		        {
		        	baos.write(buff, 0, len);
		        	baos.flush();
		        }
        	}
        	
        	byte buff[] = baos.toByteArray();
        	baos.close();
        	zis.close();
        	bais.close();

        	return buff;
		}
		catch(IOException e)
		{
			e.printStackTrace();
			Log.e(TAG, "[newAsmZipUncompress] Error!!!");
		}
		return null;
	}

	/**
	 * Same decoding as the InputStream overload below, positioned with seek instead of reset() and
	 * skip().
	 */
	Bitmap newAsmCreateBitmapByData(RandomAccessFile fp, int offset, int size)
	{
		Bitmap bitmap = null;
		try
		{
	        fp.seek(offset);
	        byte[] pHead = new byte[100];
	        fp.read(pHead, 0, 100);
	        boolean isPng = newAsmPngFileFormat(pHead);
	        if(isPng)
			{
	        	fp.seek(offset);
	        	fp.read(pBuff, 0 ,size);
	        	final BitmapFactory.Options opts = new BitmapFactory.Options();
	    		opts.inPreferredConfig = Bitmap.Config.RGB_565;
				bitmap = BitmapFactory.decodeByteArray(pBuff, 0, size, opts);
			}
			else
			{
				int srcDataSize, width, height;
				int[] zipInfo = new int[3];
				boolean isZip = newAsmZipFileFormat(pHead, zipInfo);
				if(isZip)
				{
					int srcHeaderLen = zipInfo[0];
					int srcFileSize = zipInfo[1];
					srcDataSize = srcHeaderLen * 2 + 38 + srcFileSize;
					byte[] srcData = new byte[srcDataSize];
	                fp.seek(offset);
	                fp.read(srcData, 0 ,srcDataSize);
	                byte[] dstData = newAsmZipUncompress(srcData);
					width = newAsmBufferToNum(dstData, 0, 2);
					height = newAsmBufferToNum(dstData, 2, 2);
	                if((width > PANEL_WIDTH || height > PANEL_HEIGHT) || (width <= 0 || height <= 0))
	                {
	                      Log.e(TAG, "[newAsmCreateBitmapByData] File Error!!!");
	                      return null;
	                }
					System.arraycopy(dstData, 4, pBuff, 0, width * height * 2);
				}
				else
				{
					fp.seek(offset);
					byte[] buff = new byte[4];
					fp.read(buff, 0 ,4);
					width = newAsmBufferToNum(buff, 0, 2);
					height = newAsmBufferToNum(buff, 2, 2);
					if((width > PANEL_WIDTH || height > PANEL_HEIGHT) || (width <= 0 || height <= 0))
	                {
	                      Log.e(TAG, "[newAsmCreateBitmapByData] File Error!!!");
	                      return null;
	                }
					fp.read(pBuff, 0, width * height * 2);
				}

				for (int i = 0; i < width * height; i++) {
					cBuff[i] = newAsmGetColors(pBuff, i * 2);
				}
				bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				bitmap.setPixels(cBuff, 0, width, 0, 0, width, height);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Log.e(TAG, "[newAsmCreateBitmapByData] Error!!!");
		}
		catch(OutOfMemoryError oome) {
			oome.printStackTrace();
			Log.e(TAG, "[newAsmCreateBitmapByData] OutOfMemory Error!!!");
		}

		return bitmap;
	}

	/**
	 * Decodes the image stored at offset: a PNG is decoded from its size bytes; otherwise the data
	 * is a ZIP entry or a bare block, either one holding a 2-byte width, a 2-byte height and
	 * RGB565 pixels converted through pBuff and cBuff. It moves the stream, so callers reposition
	 * it, and returns null on a bad size, an error or running out of memory.
	 */
	Bitmap newAsmCreateBitmapByData(InputStream inputStream, int offset, int size) {
		Bitmap bitmap = null;
		try {
			inputStream.reset();
			inputStream.skip(offset);
			byte[] pHead = new byte[100];
			// 100 bytes cover the PNG signature and all fixed fields of a ZIP local header.
			inputStream.read(pHead, 0, 100);
			boolean isPng = newAsmPngFileFormat(pHead);
			if (isPng) {
				inputStream.reset();
				inputStream.skip(offset);
				inputStream.read(pBuff, 0, size);
				final BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inPreferredConfig = Bitmap.Config.RGB_565;
				bitmap = BitmapFactory.decodeByteArray(pBuff, 0, size, opts);
			} else {
				int srcDataSize, width, height;
				int[] zipInfo = new int[3];
				boolean isZip = newAsmZipFileFormat(pHead, zipInfo);
				if (isZip) {
					int srcHeaderLen = zipInfo[0];
					int srcFileSize = zipInfo[1];
					// Reads enough bytes for ZipInputStream to find the entry. Example: a header
					// length of 40 and 1000 compressed bytes give 40 * 2 + 38 + 1000 = 1118 bytes.
					srcDataSize = srcHeaderLen * 2 + 38 + srcFileSize;
					byte[] srcData = new byte[srcDataSize];
					inputStream.reset();
					inputStream.skip(offset);
					inputStream.read(srcData, 0, srcDataSize);
					byte[] dstData = newAsmZipUncompress(srcData);
					width = newAsmBufferToNum(dstData, 0, 2);
					height = newAsmBufferToNum(dstData, 2, 2);
					// These limits keep width * height * 2 within pBuff and width * height within
					// cBuff; 625 by 358 exactly fills both.
					if ((width > PANEL_WIDTH || height > PANEL_HEIGHT) || (width <= 0 || height <= 0)) {
						Log.e(TAG, "[newAsmCreateBitmapByData] File Error!!!");
						return null;
					}
					System.arraycopy(dstData, 4, pBuff, 0, width * height * 2);
				} else {
					inputStream.reset();
					inputStream.skip(offset);
					byte[] buff = new byte[4];
					inputStream.read(buff, 0 ,4);
					width = newAsmBufferToNum(buff, 0, 2);
					height = newAsmBufferToNum(buff, 2, 2);
					if ((width > PANEL_WIDTH || height > PANEL_HEIGHT) || (width <= 0 || height <= 0)) {
						Log.e(TAG, "[newAsmCreateBitmapByData] File Error!!!");
						return null;
					}
					inputStream.read(pBuff, 0, width * height * 2);
				}

				// The conversion reuses the shared buffers, so two decodes must not overlap.
				for (int i = 0; i < width * height; i++) {
					cBuff[i] = newAsmGetColors(pBuff, i * 2);
				}
				bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				bitmap.setPixels(cBuff, 0, width, 0, 0, width, height);
			}
		} catch(Exception e) {
			e.printStackTrace();
			Log.e(TAG, "[newAsmCreateBitmapByData] Error!!!");
		} catch(OutOfMemoryError oome) {
			oome.printStackTrace();
			Log.e(TAG, "[newAsmCreateBitmapByData] OutOfMemory Error!!!");
		}

		return bitmap;
	}

	/**
	 * Accepts indexes 0 to 73: 0-13 and 17-28 are single letters, 14-16 and 29-73 are not, and
	 * anything outside the range logs an error and returns false.
	 */
	boolean newAsmCheckIsSingleLetter(int index)
	{
		boolean result = false;
		if(index >= 0 && index <= 73)
		{
			if((index >= 0 && index <= 13) || (index >= 17 && index <= 28))
			{
				Log.i(TAG, "[newAsmCheckIsSingleLetter] Single Letter!!!" );
				result = true;
			}
		}
		else
		{
			Log.e(TAG, "[newAsmCheckIsSingleLetter] Letter Index Error!!!");
		}
		return result;
	}

	/**
	 * Follows the asset's chain of little-endian pointers for the lesson at mIndex: at 0x80, two
	 * 4-byte values give a header address and mExternAddr; 26 bytes past that header lies
	 * mDataAddr; entry mIndex of that 4-byte table gives the lesson header, and 26 bytes past it
	 * lies mResAddr.
	 */
	boolean newAsmReadFileInfo()
	{
		boolean result = false;
		AssetManager assetsManage = mContext.get().getAssets();

		try
		{
			if (mDataInputStream == null) {
				mDataInputStream = assetsManage.open(DATA_PATH);
			}
			mDataInputStream.reset();
			// Taken right after reset(), so available() is the whole asset size and newAsmDataPos
			// can turn later available() values into positions.
			mDataSize = mDataInputStream.available();
			int addr = 0;
			mDataInputStream.skip(0x80);
			addr = newAsmReadNBytesToNum(mDataInputStream, 0, 4);
			mExternAddr = newAsmReadNBytesToNum(mDataInputStream, 0, 4);	
			Log.i(TAG, "[newAsmReadFileInfo] mExternAddr == " + mExternAddr);

			mDataInputStream.reset();
			mDataInputStream.skip(addr + 26);
			mDataAddr = newAsmReadNBytesToNum(mDataInputStream, 0, 4);	
			Log.i(TAG, "[newAsmReadFileInfo] mDataAddr == " + mDataAddr);
 
			mDataInputStream.reset();
			// Example: mDataAddr 0x400 and mIndex 3 read the entry at 0x40C.
			mDataInputStream.skip(mDataAddr + mIndex * 4);
			addr = newAsmReadNBytesToNum(mDataInputStream, 0, 4);	
			mDataInputStream.reset();
			mDataInputStream.skip(addr + 26);
			mResAddr = newAsmReadNBytesToNum(mDataInputStream, 0, 4);	
			Log.i(TAG, "[newAsmReadFileInfo] mResAddr == " + mResAddr);
			
			result = true;			
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Log.e(TAG, "[newAsmReadFileInfo] End. Error!!!" );
			return false;
		}

		return result;
	}
	
	/**
	 * Runs the scene's main script, either from its start (startAddr below 0) or from a saved
	 * position, until a step stops it: 0xFF ends the script, 0xC8 pauses it on the timer, and 0xCC
	 * runs a sub-script and stops if that started a sound. Any other byte returns false.
	 */
	boolean newAsmReadResFromAsm(int startAddr)
	{
		boolean result = false;
		try
		{
			if(startAddr < 0)
			{
				mReadInfo.curStatus = 0;
				mReadInfo.offset[0] = 0;
				mReadInfo.offset[1] = 0;
 
				mDataInputStream.reset();
				// The scene's script address sits in the lesson's resource table, 4 bytes per
				// scene; the first 2 bytes at that address are skipped.
				mDataInputStream.skip(mResAddr + mCurScene.ordinal() * 4);
				int addr = newAsmReadNBytesToNum(mDataInputStream, 0, 4);
				Log.i(TAG, "[newAsmReadResFormAsm] addr == " + addr);
				mDataInputStream.reset();
				mDataInputStream.skip(addr + 2);
			}
			else
			{
				mDataInputStream.reset();
				mDataInputStream.skip(startAddr);
			}

			boolean bRead = true;
			while(bRead) {
				int checkChar = newAsmReadNBytesToNum(mDataInputStream, 0, 1);
				Log.i(TAG, "[newAsmReadResFormAsm] CheckChar == " + Integer.toHexString(checkChar));
				switch (checkChar) {
					case 0xFF:
						bRead = false;
						mReadInfo.offset[0] = 0;
						result = newAsmOnReadOver();
						if (!result) {
							Log.e(TAG, "[newAsmReadResFormAsm] End. OnReadOver Error!!!");
							return result;
						}
						break;
					case 0xC8:
						// The resume point lies past the opcode and its one timeout byte; 0xC8 at
						// position 500 resumes at 502. The timeout, 0 to 255, is in milliseconds.
						mReadInfo.offset[0] = newAsmDataPos() - 1 + 2;
						int timeout = newAsmReadNBytesToNum(mDataInputStream, 0, 1);
						Log.i(TAG, "[newAsmReadResFormAsm] timeout == " + timeout);
						result = newAsmOnMute(timeout);
						if (!result) {
							Log.e(TAG, "[newAsmReadResFormAsm] End. OnMute Error!!!");
							return result;
						}
						bRead = false;
						break;
					case 0xCC:
						if (mCurScene == NewAsmScene.NEWASM_SCENE_PRONOUNCE || mCurScene == NewAsmScene.NEWASM_SCENE_WRITE) {
							// Minus 1 because the opcode byte has already been read; the play and
							// show buttons restart from this 0xCC.
							mJumpAddr = newAsmDataPos() - 1;
						}
						// Reading goes on after this 7-byte instruction.
						mReadInfo.offset[0] = newAsmDataPos() - 1 + 7;
						// Status 1 with both macro flags cleared lets the sound's end and the
						// sub-script's end each find out whether the other came first.
						mReadInfo.curStatus = 1;
						mIsMacroEnd = false;
						mIsMacroDelay = false;
						result = newAsmOnPlayAviEndBoth(0);
						if (!result) {
							Log.e(TAG, "[newAsmReadResFormAsm] End. OnPlayAviEndBoth Error!!!");
							return result;
						}
						// The sub-script moved the stream, so it is put back after this step's two
						// 3-byte operands.
						mDataInputStream.reset();
						mDataInputStream.skip(mReadInfo.offset[0]);
						// With a sound playing, its completion callback resumes the script;
						// without one, the main script goes on at once.
						if (mReadInfo.bPlaySound) {
							bRead = false;
						}
						break;
					default:
						Log.e(TAG, "[newAsmReadResFormAsm] End. Unrecognized Symbol!!!");
						return false;
				}
			}
			result = true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Log.e(TAG, "[newAsmReadResFormAsm] End. Error!!!" );
			return false;
		}
		
		return result;
	}
	
	/** Read position of mDataInputStream: the asset's size less what is left to read. */
	int newAsmDataPos() throws IOException
	{
		// Correct only while mDataSize holds the stream's full size, as newAsmReadFileInfo sets
		// it.
		return mDataSize - mDataInputStream.available();
	}

	/**
	 * Runs a sub-script. With offset 0 it is entered from a 0xCC step: it reads a 3-byte sound
	 * address, starts that sound, then reads a 3-byte sub-script address and jumps there; any
	 * other offset resumes a paused sub-script. 0xFF ends it, 0xC8 pauses it, 0xD3 and 0xD4 bound
	 * a counted loop and 0xD0 draws an image; unknown bytes are logged and reading goes on.
	 */
	boolean  newAsmOnPlayAviEndBoth(int offset)
	{
		boolean result = false;
		try
		{
			if(offset == 0)
			{
		        int addr = newAsmReadNBytesToNum(mDataInputStream, 0, 3);
		        result = newAsmOnPlaySound(addr);
				if(!result) {
					Log.e(TAG, "[newAsmOnPlayAviEndBoth] End. PlaySound Error!!!");
					return result;
				}
		        addr = newAsmReadNBytesToNum(mDataInputStream, 0, 3);
		        mDataInputStream.reset();
		        mDataInputStream.skip(addr);
			}
			else
			{
				mDataInputStream.reset();
				mDataInputStream.skip(offset);
			}
			
			boolean bRead = true;
			while(bRead)
			{
				int checkChar = newAsmReadNBytesToNum(mDataInputStream, 0, 1);
				Log.i(TAG, "[newAsmOnPlayAviEndBoth] CheckChar == " + Integer.toHexString(checkChar));		                 
				switch(checkChar)
				{	
					case 0xFF:
						bRead = false;
						mReadInfo.offset[1] = 0;
						mReadInfo.curStatus = 0;
						// curStatus 0 and mIsMacroEnd are set before newAsmOnMacroOver, so a sound
						// that ends later resumes the main script at offset[0].
						mIsMacroEnd = true;
						result = newAsmOnMacroOver();
						if(!result)
						{
							Log.e(TAG, "[newAsmOnPlayAviEndBoth] End. OnMacroOver Error!!!");
							return result;
						}
						break;
					case 0xC8:
						mReadInfo.offset[1] = newAsmDataPos() - 1 + 2;
						int timeout = newAsmReadNBytesToNum(mDataInputStream, 0, 1);
						result = newAsmOnMute(timeout);
						if(!result)
						{
							Log.e(TAG, "[newAsmOnPlayAviEndBoth] End. OnMute Error!!!");
							return result;
						}
						bRead = false;
						break;
					case 0xD4:
						// A count of 3 runs the body three times: after each pass the count drops
						// to 2 and then 1, jumping back, and then to 0, falling through.
						mLoopTime--;
						if(mLoopTime > 0)
						{
							mDataInputStream.reset();
							mDataInputStream.skip(mLoopAddr);
						}
						break;
					case 0xD3:
						mLoopTime = newAsmReadNBytesToNum(mDataInputStream, 0, 1);		 
						// The loop body starts right after the count byte.
						mLoopAddr = newAsmDataPos();
						break;
					case 0xD0:
						// Position right after the 0xD0 opcode, where its operands start.
						int offAddr = newAsmDataPos();
						result = newAsmOnDrawMap();
						if(!result)
						{
							Log.e(TAG, "[newAsmOnPlayAviEndBoth] End. OnDrawMap Error!!!");
							return result;
						}
						// Drawing moved the stream; reading goes on after the 7-byte operands.
						mDataInputStream.reset();
						mDataInputStream.skip(offAddr + 7);
						break;
					default:
						Log.e(TAG, "[newAsmOnPlayAviEndBoth] End. Unrecognized Symbol!!!");
						break;
				}
			}
			result = true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Log.e(TAG, "[newAsmOnPlayAviEndBoth] End.Error!!!" );
			return false;
		}
		return result;
	}
	
	/**
	 * Looks up a sound through mMpInputStream: a 0xFF byte at addr means no sound and leaves
	 * bPlaySound false; otherwise a 3-byte code becomes an entry number, whose table value and the
	 * next entry's value bound the sound bytes, which the player reads straight from the asset
	 * file. Example: table values 0x100 and 0x900 with mExternAddr 0x5000 play 0x800 bytes at
	 * 0x5100.
	 */
	boolean newAsmOnPlaySound(int addr)
	{
		boolean result = false;
		AssetManager assetsManage = mContext.get().getAssets();

		try
		{
			if (mMpInputStream == null) {
				mMpInputStream = assetsManage.open(DATA_PATH);
			}
			mMpInputStream.reset();
			mMpInputStream.skip(addr);
			int checkChar = newAsmReadNBytesToNum(mMpInputStream, 0, 1); 
			if(checkChar == 0xFF)
			{
				mReadInfo.bPlaySound = false;
				Log.i(TAG, "[newAsmPlaySound] End. No Sound To Play!!!");
				return true;
			}
			
			mMpInputStream.reset();
			mMpInputStream.skip(addr);
			int idx = newAsmReadNBytesToNum(mMpInputStream, 0, 3);	
			idx = newAsmGetIndex(idx);
			mMpInputStream.reset();
			mMpInputStream.skip(mExternAddr + idx * 4);
			int addr1 = newAsmReadNBytesToNum(mMpInputStream, 0, 4);
			int addr2 = newAsmReadNBytesToNum(mMpInputStream, 0, 4);	
			addr = addr1 + mExternAddr;
			int size = addr2 - addr1;

			//媒体播放
			if(mMediaPlayer == null)
			{
				// Created once and reused; the completion listener is how a finished sound hands
				// control back to the script.
				mMediaPlayer = new MediaPlayer();

				mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						newAsmOnSoundPlayEnd(mp);
					}
				});
			}

			AssetFileDescriptor afd = assetsManage.openFd(DATA_PATH);
			FileDescriptor fd = afd.getFileDescriptor();
			// openFd gives a descriptor on the file that holds the asset and the asset's start
			// within it, so the sound's offset inside the asset is added to that start; openFd
			// works only for assets stored uncompressed.
			long startOffset = afd.getStartOffset();

			// reset() returns the reused player to its idle state so a new data source can be set.
			mMediaPlayer.reset();
			try {
				mMediaPlayer.setDataSource(fd, addr + startOffset, size);
			} finally {
				// setDataSource lets the caller close the descriptor once it returns.
				afd.close();
			}
			mMediaPlayer.prepare();
			// While paused, the sound is prepared but not started; resume() starts it.
			if (! mIsMediaplayerPause) {
				mMediaPlayer.start();
			}
			mReadInfo.bPlaySound = true;
			result = true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Log.e(TAG, "[newAsmPlaySound] End. Error!!!" );
			return false;
		}

		return result;
	}
	
	/**
	 * Reads the 0xD0 operands, x and y (2 bytes each) and a 3-byte image code, and shifts x by
	 * -336 and y by -248, so x 336 and y 573 give panel position 0, 325. It looks the image up in
	 * the table at mExternAddr as for sounds and draws it, moving mDataInputStream, so the caller
	 * repositions it.
	 */
	boolean newAsmOnDrawMap()
	{
		boolean result = false;
		try
		{
			byte[] buff = new byte[7];
			mDataInputStream.read(buff, 0 ,7);
			int off = 0;
			
			int x0 = newAsmBufferToNum(buff, off, 2);
			off += 2;
			int y0 = newAsmBufferToNum(buff, off, 2);
			int x = x0 - 336;
			int y = y0 - 208 - 40;
			off += 2;
		    int idx = newAsmBufferToNum(buff, off, 3);
			idx = newAsmGetIndex(idx);
			
			mDataInputStream.reset();
		    mDataInputStream.skip(mExternAddr + idx * 4);

			buff = new byte[8];		
			mDataInputStream.read(buff, 0 ,8);
			off = 0;
			int addr1 = newAsmBufferToNum(buff, off, 4);
			off += 4 ;
			int addr2 = newAsmBufferToNum(buff, off, 4);
			int size = addr2 - addr1;
			int addr = addr1 + mExternAddr;
			Bitmap bitmap = newAsmCreateBitmapByData(mDataInputStream, addr, size);
			if(bitmap == null)
			{
				Log.e(TAG, "[newAsmOnDrawMap] End. Bitmap == null!!!");
				return result;
			}
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();

			// For this image at (0, 325) sized 607 by 30, the source starts 5 pixels in and is
			// drawn 5 pixels to the right, so its left 5 columns are not drawn.
			if (x == 0 && y == 325 && w == 607 && h == 30) {
				final int offX = 5;
				mAnimView.doDraw(bitmap, new Rect(offX, 0, w, h), new Rect(x + offX, y, x + w, y + h));
			} else {
				mAnimView.doDraw(bitmap, x, y);
			}

			// Recycled right after drawing, so doDraw must not keep the bitmap for a later frame.
			if(bitmap != null && !bitmap.isRecycled())
			{
				bitmap.recycle();
				bitmap = null;
			}
			
			result = true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Log.e(TAG, "[newAsmOnDrawMap] End. Error!!!" );
			return false;
		}

		return result;
	}
	
	/**
	 * Replaces any pending timer tick; removing it first keeps only one tick, so a later pause
	 * cancels an earlier one.
	 */
	boolean newAsmOnMute(int timeout)
	{
		boolean result = false;
		if(mHandler.hasMessages(MSG_ID_TIMER))
		{
			mHandler.removeMessages(MSG_ID_TIMER);
		}
		mHandler.sendEmptyMessageDelayed(MSG_ID_TIMER, timeout);

		result = true;
		return result;
	}

	/**
	 * Shows btn_play once per pronounce scene, when its main script ends; newAsmChangeScene clears
	 * the flag.
	 */
	boolean newAsmOnReadOver() {
		if (mCurScene == NewAsmScene.NEWASM_SCENE_PRONOUNCE && !mIsPlayBtnShow) {
			mIsPlayBtnShow = true;
			btn_play.setVisibility(View.VISIBLE);
		}
		return true;
	}
	
	/**
	 * If the sound already ended (mIsMacroDelay), the sub-script finished last and resumes the
	 * script now; otherwise the sound's completion does it. curStatus is already 0 here, so the
	 * main script continues at offset[0].
	 */
	boolean newAsmOnMacroOver() {
		if (!mIsMacroDelay) {
			Log.i(TAG, "[newAsmOnMacroOver] End!0!");
		} else {
			if (mReadInfo.curStatus == 0) {
				newAsmReadResFromAsm(mReadInfo.offset[0]);
			} else if (mReadInfo.curStatus == 1) {
				newAsmOnPlayAviEndBoth(mReadInfo.offset[1]);
			}
		}

		return true;
	}

	/**
	 * Runs when the player finishes. With no sound recorded it does nothing. If the sub-script is
	 * still running it sets mIsMacroDelay for newAsmOnMacroOver; otherwise it resumes the saved
	 * script at once, but only while the view is visible.
	 */
	boolean newAsmOnSoundPlayEnd(MediaPlayer mp) {
		if (!mReadInfo.bPlaySound) {
			Log.i(TAG, "[newAsmOnSoundPlayEnd] End!0!");
		} else {
			mIsJumpOnce = true;
			if (! mIsMacroEnd) {
				mIsMacroDelay = true;
				Log.i(TAG, "[newAsmOnSoundPlayEnd] End!1!");
			} else {
				if (mMainView.getVisibility() == View.VISIBLE) {
					if(mReadInfo.curStatus == 0)
					{
						newAsmReadResFromAsm(mReadInfo.offset[0]);
					}
					else if(mReadInfo.curStatus == 1)
					{
						newAsmOnPlayAviEndBoth(mReadInfo.offset[1]);
					}
					Log.i(TAG, "[newAsmOnSoundPlayEnd] End!!!");
				}
			}
		}
		return true;
	}
	
	/**
	 * Stops the old scene's pending timer, jump address, play button state and sound. When flag is
	 * 1, as in every call in this class, it updates the tab buttons and the panel buttons and
	 * clears the drawing, then starts the new scene's script from its table entry.
	 */
	boolean newAsmChangeScene(NewAsmScene curScene, int flag)
	{
        mCurScene = curScene;
		
		if(mHandler.hasMessages(MSG_ID_TIMER))
		{
			mHandler.removeMessages(MSG_ID_TIMER);
		}
		mJumpAddr = 0;
		mIsPlayBtnShow = false;
		mReadInfo.bPlaySound = false;
        Log.i(TAG, "[newAsmChangeScene] mCurScene == " + mCurScene);
        if(mMediaPlayer != null && mMediaPlayer.isPlaying())
		{
			// Paused rather than stopped, and without setting mIsMediaplayerPause, so the next
			// sound still starts.
			mMediaPlayer.pause();
		}

        if(flag == 1)
        {
			btn_horn.setVisibility(View.GONE);
			btn_play.setVisibility(View.GONE);
			btn_show1.setVisibility(View.GONE);
			btn_show2.setVisibility(View.GONE);

			// The current tab is disabled; tone and practice share the tone scene, so both are
			// disabled there.
			switch(mCurScene)
			{
				case NEWASM_SCENE_METHOD:	
					btn_method.setEnabled(false);
					btn_pronounce.setEnabled(true);
					btn_tone.setEnabled(true);
					btn_practice.setEnabled(true);
					btn_read.setEnabled(true);
					btn_write.setEnabled(true);	
					break;
				case NEWASM_SCENE_PRONOUNCE:
					btn_method.setEnabled(true);
					btn_pronounce.setEnabled(false);
					btn_tone.setEnabled(true);
					btn_practice.setEnabled(true);
					btn_read.setEnabled(true);
					btn_write.setEnabled(true);	
					break;
				case NEWASM_SCENE_TONE:
					btn_method.setEnabled(true);
					btn_pronounce.setEnabled(true);
					btn_tone.setEnabled(false);
					btn_practice.setEnabled(false);
					btn_read.setEnabled(true);
					btn_write.setEnabled(true);	
					break;
				case NEWASM_SCENE_READ:
					btn_method.setEnabled(true);
					btn_pronounce.setEnabled(true);
					btn_tone.setEnabled(true);
					btn_practice.setEnabled(true);
					btn_read.setEnabled(false);
					btn_write.setEnabled(true);
					break;
				case NEWASM_SCENE_WRITE:
					btn_method.setEnabled(true);
					btn_pronounce.setEnabled(true);
					btn_tone.setEnabled(true);
					btn_practice.setEnabled(true);
					btn_read.setEnabled(true);
					btn_write.setEnabled(false);
					break;
			}
			
			mAnimView.clearDraw();		
			// Pronounce gets no horn here; its btn_play appears when the script ends.
			switch(mCurScene)
			{
				case NEWASM_SCENE_METHOD:
					btn_horn.setVisibility(View.VISIBLE);
					break;
				case NEWASM_SCENE_TONE:
					btn_horn.setVisibility(View.VISIBLE);
					break;
				case NEWASM_SCENE_READ:
					btn_horn.setVisibility(View.VISIBLE);
					break;
				case NEWASM_SCENE_WRITE:
					if(mIsSingleLetter == false)
					{
						btn_show1.setVisibility(View.VISIBLE);
					}
					else
					{
						btn_show2.setVisibility(View.VISIBLE);
					}
					// Cleared so the first btn_show2 press resumes the script instead of jumping.
					mIsJumpOnce = false;
					break;
			}
        }
        newAsmReadResFromAsm(-1);
        return true;
    }

	/**
	 * Looks up the buttons and places the four panel buttons so their centres fall on
	 * INTERNAL_BUTTONS_COORDINATE scaled by mScale. Example: mScale 2.0 and a horn 60 pixels wide
	 * give a left margin of 584 * 2 - 30 = 1138. Sizes come from getWidth and getHeight, so the
	 * buttons must already be laid out.
	 */
	boolean newAsmSetOnClickListener() {
		btn_method = (TextView) mMainView.findViewById(R.id.tv_method);
		btn_pronounce = (TextView) mMainView.findViewById(R.id.tv_pronounce);
		btn_tone = (TextView) mMainView.findViewById(R.id.tv_tone);
		btn_practice = (TextView) mMainView.findViewById(R.id.tv_practice);
		btn_read = (TextView) mMainView.findViewById(R.id.tv_read);
		btn_write = (TextView) mMainView.findViewById(R.id.tv_write);
		btn_horn = (ImageButton)mMainView.findViewById(R.id.btn_horn);
		btn_play = (ImageButton)mMainView.findViewById(R.id.btn_play);
		btn_show1 = (ImageButton)mMainView.findViewById(R.id.btn_show1);
		btn_show2 = (ImageButton)mMainView.findViewById(R.id.btn_show2);

		 //horn
		LayoutParams ll1 = (LayoutParams) btn_horn.getLayoutParams();
		int w = btn_horn.getWidth();
		int h = btn_horn.getHeight();
		int left = (int)(INTERNAL_BUTTONS_COORDINATE[0][0] * mScale) - (w >> 1);
		int top = (int)(INTERNAL_BUTTONS_COORDINATE[0][1] * mScale) - (h >> 1);
		// Only the horn's top is clamped at 0, since its scaled y of 33 can be less than half its
		// height.
		if(top <= 0)
		{
			top = 0;
		}
		ll1.setMargins(left, top, 0, 0);
		btn_horn.setLayoutParams(ll1);
		
		//play
		LayoutParams ll2 = (LayoutParams) btn_play.getLayoutParams();
		w = btn_play.getWidth();
		h = btn_play.getHeight();
		left = (int)(INTERNAL_BUTTONS_COORDINATE[1][0] * mScale) - (w >> 1);
		top = (int)(INTERNAL_BUTTONS_COORDINATE[1][1] * mScale) - (h >> 1);
		ll2.setMargins(left, top, 0, 0);
		btn_play.setLayoutParams(ll2);
		
		//show1
		LayoutParams ll3 = (LayoutParams) btn_show1.getLayoutParams();
		w = btn_show1.getWidth();
		h = btn_show1.getHeight();
		left = (int)(INTERNAL_BUTTONS_COORDINATE[2][0] * mScale) - (w >> 1);
		top = (int)(INTERNAL_BUTTONS_COORDINATE[2][1] * mScale) - (h >> 1);
		ll3.setMargins(left, top, 0, 0);
		btn_show1.setLayoutParams(ll3);
		

		//show2
		LayoutParams ll4 = (LayoutParams) btn_show2.getLayoutParams();
		w = btn_show2.getWidth();
		h = btn_show2.getHeight();
		left = (int)(INTERNAL_BUTTONS_COORDINATE[3][0] * mScale) - (w >> 1);
		top = (int)(INTERNAL_BUTTONS_COORDINATE[3][1] * mScale) - (h >> 1);
		ll4.setMargins(left, top, 0, 0);
		btn_show2.setLayoutParams(ll4);

		btn_method.setOnClickListener(newAsmOnClickListener);
		btn_pronounce.setOnClickListener(newAsmOnClickListener);
		btn_tone.setOnClickListener(newAsmOnClickListener);
		btn_practice.setOnClickListener(newAsmOnClickListener);
		btn_read.setOnClickListener(newAsmOnClickListener);
		btn_write.setOnClickListener(newAsmOnClickListener);
		btn_horn.setOnClickListener(newAsmOnClickListener);
		btn_play.setOnClickListener(newAsmOnClickListener);
		btn_show1.setOnClickListener(newAsmOnClickListener);
		btn_show2.setOnClickListener(newAsmOnClickListener);

		return true;
	}
	
	/**
	 * Tab clicks switch scene and clear hover; btn_horn replays the current scene; btn_play and
	 * btn_show1 restart at mJumpAddr if one was saved; btn_show2 resumes the paused main script
	 * until a sound has ended or it has been pressed once, and after that jumps to mJumpAddr.
	 */
	OnClickListener newAsmOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if(R.id.tv_method == id)
			{
				newAsmChangeScene(NewAsmScene.NEWASM_SCENE_METHOD, 1);
				v.setHovered(false);
			}
			else if(R.id.tv_pronounce == id)
			{
				newAsmChangeScene(NewAsmScene.NEWASM_SCENE_PRONOUNCE, 1);
				v.setHovered(false);
			}
			else if(R.id.tv_tone == id || R.id.tv_practice == id)
			{
				newAsmChangeScene(NewAsmScene.NEWASM_SCENE_TONE, 1);
				v.setHovered(false);
			}
			else if(R.id.tv_read == id)
			{
				newAsmChangeScene(NewAsmScene.NEWASM_SCENE_READ, 1);
				v.setHovered(false);

			}
			else if(R.id.tv_write == id)
			{
				newAsmChangeScene(NewAsmScene.NEWASM_SCENE_WRITE, 1);
				v.setHovered(false);

			}
			else if(R.id.btn_horn == id)
			{
				newAsmChangeScene(mCurScene, 1);
			}
			else if(R.id.btn_play == id)
			{
				if(mJumpAddr > 0)
				{
					mIsPlayBtnShow = false;
					btn_play.setVisibility(View.GONE);
					newAsmReadResFromAsm(mJumpAddr);
				}
			}
			else if(R.id.btn_show1 == id)
			{
				if(mJumpAddr > 0)
				{	
					newAsmReadResFromAsm(mJumpAddr);
				}
			}
			else if(R.id.btn_show2 == id)
			{
				if (mIsJumpOnce) {
					if(mJumpAddr > 0) {
						newAsmReadResFromAsm(mJumpAddr);
					}
				} else {
					// Forces the main script to resume at offset[0], dropping any saved sub-script
					// position.
					mReadInfo.curStatus = 0;
					mReadInfo.offset[1] = 0;
					mIsJumpOnce = true;
					newAsmReadResFromAsm(mReadInfo.offset[0]);
				}
			}
		}
	};
}
