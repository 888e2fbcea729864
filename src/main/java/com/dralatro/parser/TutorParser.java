/*
 * Static facade over a native library that reads book data files: catalogs, sections, exam info,
 * cover and sound, plus raw reads of bytes, chars or shorts at a file offset. Java-side helpers
 * decode header fields from those raw reads. Little-endian ints at fixed offsets either hold a
 * value directly or point to a length-prefixed block, whose range is checked against the file size
 * before its chars are read. The nested BookCover splits a separator-joined string into five named
 * fields.
 */
package com.dralatro.parser;

import java.io.File;

import android.util.Log;

import com.dralatro.tutor.phone.TutorConstant;
import com.dralatro.tutor.phone.Utility;
import com.dralatro.utils.LogHelper;

public class TutorParser {
    private static final String TAG = "TutorParser";
	/***********************************
	 * static  native function
	 * 
	 ************************************/
	private native static int getSubjectNative(String inPath);
	private native static byte[] getBookCoverNative(String inPath);
	private native static byte[] getBookSoundNative(String inPath);
	private native static TutorCatalog parserCatalogNative(String inPath, int APPType, int iParser, int isectadr); // iparser={1...3}
	private native static String getFileTitleNative(String inPath);
	private native static byte[] readBytesNative(String inPath, int iOffset, int iBytes);
	private native static char[] readCharsNative(String inPath, int iOffset, int iBytes);
	private native static short[] readShortsNative(String inPath, int iOffset, int iBytes);
	private native static char[] getBrainsContentNative(String inPath, int isectadr);
	private native static TutorSect getSectNative(String inPath, int isectadr);
	private native static TutorQstInfo getExamInfoNative(String inPath, int isectadr, int superAdr, int superStat);
		
	static {
		// Loads the native library when the class initializes; every native method here depends on
		// it.
		System.loadLibrary("TutorParser");
	}
	
	/***********************************
	 * static public function
	 * 
	 ***********************************/

	public static String[] getBookInfoStr(String inPath){
		String[] strRet = null;
		// The int at 0x40 points to a block: a 4-byte length, then text whose fields are joined by
		// <SEP/>.
		byte []tmp = readBytesNative(inPath, 0x40, 4);
		if (tmp!= null) {
			int subjAdr = tmp[3]<<24&0xFF000000 | tmp[2]<<16&0x00FF0000 | tmp[1]<<8&0x0000FF00 | tmp[0]&0x000000FF;
			tmp = readBytesNative(inPath, subjAdr, 4);
			if (tmp != null) {
				int subjSize = tmp[3]<<24&0xFF000000 | tmp[2]<<16&0x00FF0000 | tmp[1]<<8&0x0000FF00 | tmp[0]&0x000000FF;
				LogHelper.i(TAG, "size->"+subjSize);
				// Stops before the native read if the text range is negative or runs past the end
				// of the file; the start is summed in long so a large pointer cannot wrap.
				if (!isWithinFile(inPath, subjAdr + 4L, subjSize)) {
					return strRet;
				}
				char []ctmp = readCharsNative(inPath, subjAdr+4, subjSize);
				if (ctmp != null) {
					  // Logs at most the first ten chars in hex.
					  for (int i=0; i<10 && i<ctmp.length; i++) {
					  	  Log.i(TAG, "char->" + i + ":" + Integer.toHexString(ctmp[i]));
					  }
					  String subStr = new String(ctmp);
					  LogHelper.i(TAG, "str->"+subStr);
					  // String.split drops trailing empty fields, so the array can be shorter than
					  // the separator count suggests.
					  strRet = subStr.split("<SEP/>");
				}
			}
		}
		return strRet;
	}
	
	public static int getSubject(String inPath){
		return getSubjectNative(inPath);
	}
	
	public static byte[] getBookCover(String inPath){
		return getBookCoverNative(inPath);
	}
	
	public static byte[] getBookSound(String inPath){
		return getBookSoundNative(inPath);
	}
	
	public static TutorCatalog parserChapterCatalog(String inPath, int APPType){
		return parserCatalogNative(inPath, APPType, TutorConstant.CHAPTER_CATALOG, 0);
	}
	
	public static TutorCatalog parserContentCatalog(String inPath, int APPType, int sectAdr){
		return parserCatalogNative(inPath, APPType, TutorConstant.CONTENT_CATALOG, sectAdr);
	}
	
	public static TutorCatalog parserExerciseCatalog(String inPath, int APPType, int sectAdr){
		return parserCatalogNative(inPath, APPType, TutorConstant.EXERCISE_CATALOG, sectAdr);
	}
	
	public static String getFileTitle(String inPath){
		
		String title = getFileTitleNative(inPath);
		// Falls back to the path itself when the native call finds no title.
		if(title == null){
			title = inPath;
		}
		
		return title;
	}
	
	public static int getGrade(String inPath){
		int intReturn = 0;

		// Grade is the single byte at offset 7; as a signed byte, values above 127 come back
		// negative, and a failed read gives 0.
		byte[] tempByte = readBytes(inPath, 7, 1);
		
		if(tempByte != null){
			intReturn = tempByte[0];
		}
		
		return intReturn;
	}

	public static char[] getBrainsContent(String inPath, int sectAdr){
		return getBrainsContentNative(inPath, sectAdr);
	}
	
	public static TutorSect getSect(String inPath, int sectAdr){
		return getSectNative(inPath, sectAdr);
	}
	
	public static int readInt(String filePath, int intOffset){
		// -1 signals a failed read; otherwise the four bytes are converted by
		// Utility.fourBytesToInt.
		byte[] temp = readBytesNative(filePath, intOffset, 4);
		if(temp == null){
			return -1;
		}
		return Utility.fourBytesToInt(temp);
	}

	public static byte[] readBytes(String filePath, int intOffset, int intLen){
		return readBytesNative(filePath, intOffset, intLen);
	}
	
	public static char[] readChars(String filePath, int intOffset, int intLen){
		return readCharsNative(filePath, intOffset, intLen);
	}
	
	public static short[] readShorts(String filePath, int intOffset, int intLen){
		return readShortsNative(filePath, intOffset, intLen);
	}
	
	public static PublishInfo getPublishInfo(String filePath){
		// The publishing block starts at offset 16; a short read is refused so the index walk
		// below cannot run past the array.
		byte[] temp = readBytes(filePath, 16, PublishInfo.OBJECT_SIZE);
		if(temp == null || temp.length < PublishInfo.OBJECT_SIZE){
			return null;
		}
		
		PublishInfo publishInfo = new PublishInfo();
		
		int j = 0;
		// Each short is two little-endian bytes, e.g. 0x03 0x01 gives 0x0103 = 259; j walks 2 + 2
		// + 1 + 1 + 4 * 2 = 14 bytes.
		publishInfo.id_subject = (short) (temp[j+1]<<8&0x0000FF00 | temp[j]&0x000000FF);
		j += 2;
		publishInfo.id_grade = (short) (temp[j+1]<<8&0x0000FF00 | temp[j]&0x000000FF);
		j += 2;
		publishInfo.id_publish_version = temp[j];
		j += 1;
		publishInfo.id_print_version = temp[j];
		j += 1;
		for(int i=0; i<publishInfo.id_publish_firm.length; i++, j+=2){
			publishInfo.id_publish_firm[i] = (short) (temp[j+1]<<8&0x0000FF00 | temp[j]&0x000000FF);
		}
		
		return publishInfo;
	}
	
	public static int getDataVersion(String filePath){
		int version = 0;
		byte[] temp = readBytes(filePath, 0x2C, 4);
		if(temp != null){
			// The top byte goes unmasked here, which gives the same result: shifting left by 24
			// leaves no higher bits for sign extension to fill.
			version = temp[3]<<24 | temp[2]<<16&0x00FF0000 | temp[1]<<8&0x0000FF00 | temp[0]&0x000000FF;
		}
		return version;
	}

    public static char[] getFileMd5(String filePath){
        byte[] temp = TutorParser.readBytes(filePath, 0x44, 4);
        if(temp == null){
            return null;
        }
        
        // The int at 0x44 points to a block whose 4-byte prefix is skipped; a fixed 66 chars are
        // read after it.
        int intOffset = temp[3]<<24&0xFF000000 | temp[2]<<16&0x00FF0000 | temp[1]<<8 &0x0000FF00 | temp[0]&0x000000FF;
        if(!isWithinFile(filePath, intOffset + 4L, 66)){
            return null;
        }
        return TutorParser.readChars(filePath, intOffset+4, 66);
    }

	private static boolean isWithinFile(String filePath, long offset, int length){
		// Negative values and offsets beyond int range are refused, since callers pass the offset
		// on as an int.
		if(filePath == null || offset < 0 || length < 0 || offset > Integer.MAX_VALUE){
			return false;
		}
		return offset + length <= new File(filePath).length();
	}

	public static String getJsonValue(String filePath){
		String strSn = null;

		if(filePath == null){
			return strSn;
		}

		// Follows the same pointer chain at 0x60 as TrainParser.getSnValue, but without the native
		// file check first; a zero pointer means no block and yields null.
		byte[] temp = readBytes(filePath, 0x60, 4);
		if(temp == null){
			return strSn;
		}

		int intOffset = temp[3]<<24&0xFF000000 | temp[2]<<16&0x00FF0000 | temp[1]<<8 &0x0000FF00 | temp[0]&0x000000FF;

		if(intOffset != 0){
			temp = readBytes(filePath, intOffset, 4);
			if(temp == null){
				return strSn;
			}

			int intLength = temp[3]<<24&0xFF000000 | temp[2]<<16&0x00FF0000 | temp[1]<<8 &0x0000FF00 | temp[0]&0x000000FF;
			if(!isWithinFile(filePath, intOffset + 4L, intLength)){
				return strSn;
			}
			char[] tempSn = TutorParser.readChars(filePath, intOffset+4, intLength);
			if(tempSn != null){
				strSn = new String(tempSn);
			}
		}

		return strSn;
	}
	
	public static TutorQstInfo getExamInfo(String inPath, int sectAdr, int superAdr, int superStat){
		return getExamInfoNative(inPath, sectAdr, superAdr, superStat);
	}

    /**
     * Holds five fields split from a <SEP/>-joined string, in order subject, grade, version,
     * print, publish.
     */
    public static class BookCover {

        public String mSubject;
        public String mGrade;
        public String mVersion;
        public String mPrint;
        public String mPublish;

        /**
         * Scans for each separator from just past the previous one. Each of the first four fields
         * must end in a separator found after position 0, else it returns false with earlier
         * fields already set. A null string leaves every field untouched and returns true.
         */
        public boolean BookCoverDetach(String str) {
            if (str != null) {
                int strLen = str.length();
                String split = new String("<SEP/>");
                int index = 0;
                int last = 0;
                int i;
                for (i=0; i<5; i++){
                    if (i > 0) {
                        // Moves the scan past the previous separator; for the first field it
                        // starts at 0.
                        last = index + split.length();
                    }
                    index = str.indexOf(split, last);
                    if (index > 0 && index < strLen) {
                        if (i == 0) {
                            mSubject = str.substring(last, index);
                        } else if (i == 1) {
                            mGrade = str.substring(last, index);
                        } else if (i == 2) {
                            mVersion = str.substring(last, index);
                        } else if (i == 3) {
                            mPrint = str.substring(last, index);
                        } else if(i == 4){
                            mPublish = str.substring(last, index);
                        }
                    } else {
                        if (i == 4) {
                            // The fifth field ends at a further separator if one exists, otherwise
                            // it takes the rest, e.g. "Math<SEP/>3<SEP/>A<SEP/>1<SEP/>Pub" sets
                            // mPublish to "Pub".
                            mPublish = str.substring(last);
                        } else {
                            return false;
                        }
                    }
                }
            }
            return true;
        }
    }
}
