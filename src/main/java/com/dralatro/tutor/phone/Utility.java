/*
 * Static helpers for the tutor screens and data parsing: timing and memory logging, handling of
 * zero-terminated fixed-length byte and char fields, little-endian decoding, text measuring,
 * remapping between two character code ranges, storage checks and folder creation, catalog name
 * slicing and recursive typeface setting. initMillsxx and printMillsxx share mLastTime, so init
 * should run first, and each print resets the base time. getCatalogName cuts each entry out of the
 * catalog's shared text buffer using its offset table.
 */
package com.dralatro.tutor.phone;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dralatro.parser.TutorCatalog;
import com.dralatro.parser.TutorSect;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class Utility {

private static DisplayMetrics mDisplayMetrics;

/** Global 性能测试时间监测相关 */
private static long mLastTime = 0;
private static final String TAG = Utility.class.getSimpleName();

public static void initMillsxx(){
	mLastTime = System.currentTimeMillis();
}
/**
 * Logs the milliseconds since the last init or print, then restarts the count.
 */
public static void printMillsxx(int step){
	Log.i(TAG, "step=" + step + "; mills=" + (System.currentTimeMillis() - mLastTime));
	mLastTime = System.currentTimeMillis();
}

/**
 * The overlapping bytes must match, and the extra bytes of the longer side must be zero up to
 * maxLen in all. Example: A={a,b,0,0}, B={a,b}, maxLen 3: len=2, leftLen=2, and 2+2>3 cuts it to
 * 1, so only A[2] is checked and the result is true.
 */
public static boolean compareByteArrays(byte[] arrayA, int offsetA ,byte[] arrayB,
		int offsetB, int maxLen)
{
	boolean result = false;
	
	int len = arrayA.length - offsetA;
	if(len > (arrayB.length - offsetB))
	{
	    len = arrayB.length - offsetB;
	}
	
	for(int i = 0;i < len;i++)
	{
	    if(arrayA[offsetA + i] != arrayB[offsetB + i])
	    {
	        return result;
	    }
	}
	
	int leftLen;
	if((arrayA.length - offsetA) > (arrayB.length - offsetB))
	{
	    leftLen = (arrayA.length - offsetA) - (arrayB.length - offsetB);
	}
	else
	{
	    leftLen = (arrayB.length - offsetB) - (arrayA.length - offsetA);
	}
	
	// When maxLen is below len, leftLen turns negative and the zero-check loops are skipped.
	if(leftLen == 0)
	{
	    return true;
	}
	else if(leftLen + len > maxLen)
	{
	    leftLen = maxLen - len;
	}
	
	if((arrayA.length - offsetA) > (arrayB.length - offsetB))
	{
	    for(int i = 0;i < leftLen;i++)
	    {
	        if(arrayA[offsetA + len + i] != 0)
	        {
	            return result;
	        }
	    }
	}
	else
	{
	    for(int i = 0;i < leftLen;i++)
	    {
	        if(arrayB[offsetB + len + i] != 0)
	        {
	            return result;
	        }
	    }
	}
	
	return true;
}

/**
 * Stops at the first zero byte, or uses the whole array; the bytes are decoded with the platform
 * default charset.
 */
public static String getStringFromArray(byte[] byteArray)
{
	int nullIdx = 0;
	for(;nullIdx < byteArray.length;nullIdx++)
	{
		if(byteArray[nullIdx] == 0)
		{
			break;
		}
	}

	return new String(byteArray,0,nullIdx);
}

public static String getStringFromArray(char[] charArray)
{
	int nullIdx = 0;
	for(;nullIdx < charArray.length;nullIdx++)
	{
		if(charArray[nullIdx] == 0)
		{
			break;
		}
	}

	return new String(charArray,0,nullIdx);
}

/**
 * Counts the entries before the first zero, or all of them when there is none.
 */
public static int getElementLen(byte[] data)
{
	int len = 0;
	for(int i = 0;i < data.length;i++)
	{
		if(data[i] == 0) break;

		len++;
	}
	
	return len;
}

public static int getElementLen(char[] data)
{
	int len = 0;
	for(int i = 0;i < data.length;i++)
	{
		if(data[i] == 0) break;

		len++;
	}
	
	return len;
}

/**
 * Measured in pixels with the default Paint typeface; null or empty text gives 0.
 */
public static int getStringWidth(String str,int fontSize)
{
    int usedWidth;
    if (str == null || "".equals(str)) {
		usedWidth = 0;
	}
    else
    {
        Paint paint = new Paint();
        paint.setTextSize(fontSize);
        usedWidth = (int)paint.measureText(str);
    }

    return usedWidth;
}

public static int getFontHeight(int fontSize)  
{  
    Paint paint = new Paint();  
    paint.setTextSize(fontSize);
    Paint.FontMetrics fm = paint.getFontMetrics();
    // Height from top to descent, rounded up, plus 2 px of margin.
    return (int)Math.ceil(fm.descent - fm.top) + 2;  
}  

/**
 * Cuts or zero-pads to exactly maxLen and returns the same array when it already fits; e.g. 3
 * bytes at maxLen 5 gets two zero bytes appended.
 */
public static byte[] correctByteArray(byte[] source,int maxLen)
{
    if(source.length != maxLen)
    {
	    byte[] newByteArray;
	    if(source.length > maxLen)
	    {
	    	newByteArray = new byte[maxLen];
	        for(int i = 0;i < maxLen;i++)
	        {
	            newByteArray[i] = source[i];
	        }
	    }
	    else
	    {
	    	newByteArray = new byte[maxLen];
	        for(int i = 0;i < source.length;i++)
	        {
	        	newByteArray[i] = source[i];
	        }
	    }
	    
    	source = newByteArray;
    }

    return source;
}


/**
 * Little-endian: {1,2,0,0} gives 0x0201 = 513; needs at least 4 bytes.
 */
public static int fourBytesToInt(byte[] bytes)
{
	int ret = (bytes[0] & 0xff) 
			| ((bytes[1] & 0xff) << 8)
			| ((bytes[2] & 0xff) << 16)
			| ((bytes[3] & 0xff) << 24);
	
	return ret;
}

/**
 * Strips one leading separator from each path, then tests whether storagePath is a prefix of the
 * file path; both must be non-empty, or charAt(0) throws.
 */
public static boolean checkFileInStorage(String filePath,String storagePath)
{
	boolean result = false;
	
    if(storagePath != null && filePath != null)
    {
    	if(storagePath.charAt(0) == File.separatorChar)
    	{
    		storagePath = storagePath.substring(1);
    	}
    	
    	String fileRelPath = filePath;
    	if(fileRelPath.charAt(0) == File.separatorChar)
    	{
    		fileRelPath = fileRelPath.substring(1);
    	}
    	
    	if(fileRelPath.length() >= storagePath.length())
    	{
            fileRelPath = fileRelPath.substring(0,storagePath.length());
            if(storagePath.compareTo(fileRelPath) == 0)
            {
            	result = true;
            }
    	}
    }

	return result;
}

public static void printSect(TutorSect sect)
{
	Log.i(TAG,"->mDataSize = " + sect.mDataSize);
	Log.i(TAG,"->mType = " + sect.mType);
	Log.i(TAG,"->mModuleId = " + sect.mModuleId);
	Log.i(TAG,"->mSubSectTableAdr = " + sect.mSubSectTableAdr);
	Log.i(TAG,"->mSndAdr = " + sect.mSndAdr);
	Log.i(TAG,"->mTime = " + sect.mTime);
	Log.i(TAG,"->mMark = " + sect.mMark);
	Log.i(TAG,"->mQstTableAdr = " + sect.mQstTableAdr);
	Log.i(TAG,"->mExamAnsTable = " + sect.mExamAnsTable);
	Log.i(TAG,"->mNameSize = " + sect.mNameSize);
}

public static void printMemory(int step)
{
	Log.e(TAG, "printMemory step =" + step 
			+ " used=" + Runtime.getRuntime().totalMemory()
			+ "; max=" + Runtime.getRuntime().maxMemory());
}

/**
 * Shifts the 107 codes from 1360 up into the block starting at 57936 (e.g. 1361 becomes 57937);
 * newCodeToOldCode reverses it, and all other codes pass through unchanged.
 */
public static char oldCodeToNewCode(char code)
{
	char newCode = code;
	if(code >= 1360 && code < 107 + 1360)
	{
		newCode = (char)(code - 1360 + 57936);
	}
	
	return newCode;
}

/**
 * Swaps five specific codes for five others; any other code is returned as it is.
 */
public static char changeChar(char code)
{
	if(code == 57997)
	{
		code = (char)(62254);
	}
	else if(code == 57993)
	{
		code = (char)(62250);
	}
	else if(code == 57994)
	{
		code = (char)(62251);
	}
	else if(code == 57995)
	{
		code = (char)(62252);
	}
	else if(code == 57996)
	{
		code = (char)(62253);
	}
	
	return code;
}

public static char newCodeToOldCode(char code)
{
	char oldCode = code;
	if(code >= 57936 && code < 107 + 57936)
	{
		oldCode = (char)(code - 57936 + 1360);
	}
	
	return oldCode;
}

@SuppressWarnings("deprecation")
public static long getStorageSize(String path)
{
	long size = 0;

	// Free space is measured on the folder holding path; with no separator, substring(0,-1) throws
	// and the result is 0.
	int idx = path.lastIndexOf(File.separatorChar);
	StatFs sf;
	try
	{
		String pathString = path.substring(0, idx);
		sf = new StatFs(pathString);
	}
	catch(Exception e)
	{
		Log.e(TAG, "getStorageSize size = " + size);
		return 0;
	}

	long blockSize = sf.getBlockSize();
	long availCount = sf.getAvailableBlocks();
	// Free bytes equal block size times available blocks, both widened to long.
	size = blockSize * availCount;

	return size;
}

public static String getCatalogName(TutorCatalog catalogInfo,int position)
{
	if(catalogInfo == null || catalogInfo.mType == null 
			|| catalogInfo.mType.length == 0)
	{
		return null;
	}
	
	String content;
	// Each entry runs from its offset to the next one, and the last runs to the end of the buffer.
	// Example: offsets {0,5,9} with a buffer of 12 give entry 1 length 4 and entry 2 length 3.
	if(position < catalogInfo.mType.length - 1)
	{
		content = new String(catalogInfo.mTextBuf
				, catalogInfo.mTextOffset[position]
				, catalogInfo.mTextOffset[position+1] 
						- catalogInfo.mTextOffset[position]);
	}
	else
	{
		content = new String(catalogInfo.mTextBuf
				, catalogInfo.mTextOffset[position]
				, catalogInfo.mTextBuf.length 
						- catalogInfo.mTextOffset[position]);
	}

	return content;
}

public static void checkAndCreateDir(String dir) 
{
    String strInnerStorage = Environment.getExternalStorageDirectory().toString();
    String strExternalStorage = "/mnt/extsd/";

    String strDir = dir;
    String strFullDir;
    int offset = strDir.indexOf(File.separatorChar);
    // Adds a leading "/" so the path joins onto the root without a missing separator.
    if (offset != 0) {
        strDir = "/" + strDir;
    }
    
    // Drops a trailing separator from the root to avoid a double slash.
    if (strInnerStorage.lastIndexOf(File.separatorChar) == (strInnerStorage.length() - 1)) {
        strFullDir = strInnerStorage.substring(0, strInnerStorage.length() - 1) + strDir;   	
    }
    else {
        strFullDir = strInnerStorage + strDir;   	
    }
    
    File fileChk = new File(strFullDir);
    if ((fileChk != null) && !fileChk.exists()) {
        if (!fileChk.mkdirs()) {
            Log.e(TAG, "checkAndCreateDir mkdirs fail-1-");
        }
    }

    fileChk = new File(strExternalStorage);
    // The second copy is made only when the fixed mount exists and is writable; mkdirs failures
    // are only logged.
    if ((fileChk != null) && fileChk.exists() && (fileChk.canWrite() == true)) {
	    if (strExternalStorage.lastIndexOf(File.separatorChar) == (strExternalStorage.length() - 1)) {
	    	strFullDir = strExternalStorage.substring(0, strExternalStorage.length() - 1) + strDir;
	    }
	    else {
	    	strFullDir = strExternalStorage + strDir;
	    }
	    
	    fileChk = new File(strFullDir);
	    if ((fileChk != null) && !fileChk.exists()) {
	        if (!fileChk.mkdirs()) {
	        	Log.e(TAG, "checkAndCreateDir mkdirs fail-2-");
	        }
	    }
    }
}

public static final void setFont(ViewGroup viewGroup, Typeface font) {
	int childSize = viewGroup.getChildCount();

	for (int i = 0; i < childSize; i++) {
		View child = viewGroup.getChildAt(i);

		// TextView is checked first, then ViewGroup, so nested groups are walked recursively.
		if (child instanceof TextView) 
		{
			((TextView) child).setTypeface(font);
		} 
		else if (child instanceof ViewGroup) 
		{
			setFont((ViewGroup) child, font);
		} 
		else 
		{
			// Other views get setTypeface by reflection when they have it; otherwise the exception
			// is printed and the view is skipped.
			try {
				@SuppressWarnings("rawtypes")
				Class childClass = child.getClass();
				@SuppressWarnings("unchecked")
				Method setTypeface = childClass.getMethod("setTypeface",
						new Class[] { Typeface.class });
				setTypeface.invoke(child, font);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
}

/**
 * 获取当前整机模型
 */
public static String getFullMachineModule() {
	String module = "unkown";
	try {
		// MODEL is a static field, so the Build instance passed to get is ignored; any failure
		// leaves "unkown".
		Field field = Build.class.getField("MODEL");
		module = (String) field.get(new Build());
	} catch (Exception e) {
	}
	return module;
}

}
