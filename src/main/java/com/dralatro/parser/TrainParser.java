/*
 * Wraps a native library that checks data files and reads them by offset, and extracts a serial
 * string through a pointer chain in the file header. getSnValue first confirms the file with the
 * native check, then reads a little-endian 32-bit pointer at 0x60; a nonzero pointer leads to a
 * 4-byte length followed by the character data, whose range is checked against the file size
 * before the native read.
 */
package com.dralatro.parser;

import java.io.File;

public class TrainParser {

	public static final int APP_TYPE_STUDY = 0;
	public static final int APP_TYPE_EXERCISE = 1;
	public static final int APP_TYPE_EXAM = 2;
	
	static {
		// Loads the native library once, when the class is first initialized; if it cannot be
		// loaded the class fails to initialize and no native method here is usable.
		System.loadLibrary("TrainParser");
	}
		
	/***********************************
	 * static  native function
	 * 
	 ************************************/
	private native static int searchCheckNative(String filePath, int readerType, int loadParamList, int deleteParamList);
	private native static byte[] simpleReadNative(String filePath, int offset, int length);
	private native static char[] simpleReadNativeEx(String filePath, int offset, int length);
	
	/***********************************
	 * static public function
	 * 
	 ***********************************/

	public static boolean searchCheck(String filePath, int readerType){
		// Passes zero for both param-list arguments; any positive native result counts as a pass.
		return searchCheckNative(filePath, readerType, 0, 0) > 0;
	}

	public static String getSnValue(String filePath, int readerType){
		String strSn = null;
		
		if(filePath == null){
			return strSn;
		}
		
		if(!searchCheck(filePath, readerType)){
			return strSn;
		}
		
		byte[] temp = simpleReadNative(filePath, 0x60, 4);
		if(temp == null){
			return strSn;
		}
		
		// Assembles the four bytes little-endian, masking each term so sign extension of negative
		// bytes cannot leak in, e.g. bytes 10 02 00 00 give 0x0210 = 528.
		int intOffset = temp[3]<<24&0xFF000000 | temp[2]<<16&0x00FF0000 | temp[1]<<8 &0x0000FF00 | temp[0]&0x000000FF;

		if(intOffset != 0){	//有序列号的偏移
			temp = simpleReadNative(filePath, intOffset, 4);
			if(temp == null){
				return strSn;
			}
		
			int intLength = temp[3]<<24&0xFF000000 | temp[2]<<16&0x00FF0000 | temp[1]<<8 &0x0000FF00 | temp[0]&0x000000FF;
			// The start is computed as intOffset + 4L in long so a large pointer cannot wrap; a
			// range past the file end stops before the native read.
			if(!isWithinFile(filePath, intOffset + 4L, intLength)){
				return strSn;
			}
			char[] tempSn = simpleReadNativeEx(filePath, intOffset+4, intLength);
			if(tempSn != null){
				strSn = new String(tempSn);
			}
		}
		
		return strSn;
	}
	
	
	public static byte[] simpleRead(String filePath, int offset, int length){
		return simpleReadNative(filePath, offset, length);
	}
	
	public static char[] simpleReadEx(String filePath, int offset, int length){
		return simpleReadNativeEx(filePath, offset, length);
	}
	
	private static boolean isWithinFile(String filePath, long offset, int length){
		// Negative values and offsets beyond int range are refused, since callers pass the offset
		// on as an int.
		if(filePath == null || offset < 0 || length < 0 || offset > Integer.MAX_VALUE){
			return false;
		}
		return offset + length <= new File(filePath).length();
	}
	

}
