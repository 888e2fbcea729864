/*
 * Remembers, per book file, where the user last was: the titles of the entered chapter and its
 * ancestors, the module ids of clickable content rows, and three list indexes. Records live in
 * SharedPreferences chosen by app ('chi' or 'mth'), in a ring of at most LAST_ENTER_FILE_NUM
 * slots. Key 'fn' holds the slot count, 'fi' the next slot to overwrite, and 'fl<i>' each slot's
 * file name. saveLastEnterInfo() writes a record and parseLastEnter() reads it back by matching
 * the file name.
 */
package com.dralatro.tutor.phone;

import android.content.Context;
import android.content.SharedPreferences;

import com.dralatro.parser.TutorCatalog;

import java.io.File;

public class LastEnterInfo {
	String  mCatalog1String;  //Level 0
	String  mCatalog2String; //Level 1
	/**
	 * Title of the entered chapter row itself, whatever its level.
	 */
	String  mCatalog3String;
	/**
	 * Restored from 'cntIdx', 'cntPos' and 'ctlgIdx' respectively.
	 */
	int     mContentCatalogIdx;
	int     mContentCatalogPos;
	int     mChapaterCatalogIdx;
	/**
	 * Decoded module ids of the clickable content rows, in row order.
	 */
	int     []mModuleId;
	public static void saveLastEnterInfo(Context context, 
			int app,
			String filename,
			TutorCatalog chapterCatalog,
			TutorCatalog contentCatalog,
			int catalogIdx,
			int contentIdx,
			int contentPos){
		
		String fileNameStr;
		String prefsName="chi";
		// Nothing is written when any input is null.
		if (filename == null || chapterCatalog == null || chapterCatalog.mLevel == null || contentCatalog == null || contentCatalog.mLevel == null ) return;
		
		// A leading separator is stripped, so '/books/a' and 'books/a' share one slot.
		if (filename.charAt(0) == File.separatorChar) 
			fileNameStr = filename.substring(1);
		else 
			fileNameStr = filename;
		SharedPreferences sp;
		{
    		// TUTOR_CHINESE uses 'chi'; every other app value uses 'mth'.
    		if(app == TutorConstant.TUTOR_CHINESE){
    			prefsName="chi";
    		}else{
    			prefsName = "mth";
    		}
    		sp = context.getSharedPreferences(prefsName, context.MODE_PRIVATE);
		}
		
		int fileNum = sp.getInt("fn", 0);
		int start = sp.getInt("fi", 0);
		int fileIdx = 0;
		int i;
		// A known file reuses its slot. A new file is appended while there is room, which resets
		// 'fi' to 0. Once full, it overwrites slot 'fi', which then advances and wraps. Example: N
		// slots full and fi 2, so the new file takes slot 2 and fi becomes 3, or 0 if 2 was the
		// last slot.
		if (fileNum == 0) {
			fileNum = 1;
			fileIdx = 0;
		} else {
			for (i = 0; i < fileNum; i++) {
				String s=sp.getString("fl"+i, "");
				if (s.compareTo(fileNameStr) == 0) {
					break;
				}
			}
			if (i < fileNum) {
				fileIdx = i;
				// Reusing the slot that 'fi' points to moves 'fi' on, so the record just saved is
				// not the next one overwritten.
				if (start == fileIdx) {
					start ++;
					if (start >= fileNum) start = 0;
				}
			} else {
				start = sp.getInt("fi", 0);
				if (fileNum < TutorConstant.LAST_ENTER_FILE_NUM) {
					fileIdx = fileNum;
					fileNum++;
					start = 0;
				} else {
					fileNum = TutorConstant.LAST_ENTER_FILE_NUM;
					fileIdx = start;
					start++;
					if (start >= fileNum) start = 0;
				}
			}
		}
		SharedPreferences.Editor editor = sp.edit();
		
		/* write filename index info */
		editor.putInt("fn", fileNum);
		editor.putInt("fi", start);
		editor.putString("fl"+fileIdx, fileNameStr);
		
		/* write catalog name info */
		int catalogLevel = chapterCatalog.mLevel[catalogIdx];
		String cs0 = "";
		String cs1 = "";
		String cs2 = "";
		// Row i's text runs from mTextOffset[i] to mTextOffset[i+1]; the last row runs to the end
		// of mTextBuf.
		if (catalogIdx < chapterCatalog.mLevel.length - 1)
			cs2 = new String(chapterCatalog.mTextBuf, chapterCatalog.mTextOffset[catalogIdx], chapterCatalog.mTextOffset[catalogIdx + 1] - chapterCatalog.mTextOffset[catalogIdx]);
		else 
			cs2 = new String(chapterCatalog.mTextBuf, chapterCatalog.mTextOffset[catalogIdx], chapterCatalog.mTextBuf.length - chapterCatalog.mTextOffset[catalogIdx]);
		
		// The search walks backwards to the nearest level-0 row. For level 2 it also keeps the
		// nearest level-1 title. Example: levels [0,1,2,2] with catalogIdx 3 give row 0, row 1 and
		// row 3. A level-0 row leaves cs0 and cs1 empty.
		if (catalogLevel == 1) {
			for (i=catalogIdx - 1; i >= 0; i--) {
				if (chapterCatalog.mLevel[i] == 0) {
					cs0 = new String(chapterCatalog.mTextBuf, chapterCatalog.mTextOffset[i], chapterCatalog.mTextOffset[i + 1] - chapterCatalog.mTextOffset[i]);
					break;
				}
			}
		} else if(catalogLevel == 2) {
			for(i = catalogIdx - 1; i >= 0; i--) {
				if(chapterCatalog.mLevel[i] == 0) {
					cs0 = new String(chapterCatalog.mTextBuf, chapterCatalog.mTextOffset[i], chapterCatalog.mTextOffset[i + 1] - chapterCatalog.mTextOffset[i]);
					break;
				} else if(chapterCatalog.mLevel[i] == 1 && cs1.length() == 0) {
					cs1 = new String(chapterCatalog.mTextBuf, chapterCatalog.mTextOffset[i], chapterCatalog.mTextOffset[i + 1] - chapterCatalog.mTextOffset[i]);
				}
			}
		}
		
		// Stored as 'level0|level1|entry'; missing ancestors leave empty fields, for example
		// '||Intro' for a level-0 row.
		String cn = cs0;
		cn += "|";
		cn += cs1;
		cn += "|";
		cn += cs2;
		
		editor.putString("ctlg"+fileIdx, cn);
		
		/* write catalog module info */
		cn = "";
		// Only clickable content rows contribute, each as a hex id followed by '|'.
		for (i=0; i<contentCatalog.mClickable.length; i++) {
			if(!contentCatalog.mClickable[i]){continue;}
			cn = cn+Integer.toHexString(contentCatalog.mModuleId[i]);
			cn += "|";
		}
		editor.putString("mdl"+fileIdx, cn);
		
		/* write catalog index info */
		editor.putInt("ctlgIdx"+fileIdx, catalogIdx);
		editor.putInt("cntIdx"+fileIdx, contentIdx);
		editor.putInt("cntPos"+fileIdx, contentPos);
		// commit() writes synchronously before returning.
		editor.commit();
	}
	
	public static LastEnterInfo parseLastEnter(Context context,
			int app,
			String filename){
		String prefsName="chi";
		LastEnterInfo lei = null;
		String fileNameStr;
		if (filename.charAt(0) == File.separatorChar) 
			fileNameStr = filename.substring(1);
		else 
			fileNameStr = filename;
		SharedPreferences sp;
		{
    		if(app == TutorConstant.TUTOR_CHINESE){
    			prefsName="chi";
    		}else{
    			prefsName = "mth";
    		}
    		sp = context.getSharedPreferences(prefsName, context.MODE_PRIVATE);
		}
		int fileNum = sp.getInt("fn", 0);
		// Returns null when nothing is stored or no slot matches the file name.
		if (fileNum <= 0) return lei;
		int i, fi = 0;
		for (i = 0; i < fileNum; i++) {
			String s=sp.getString("fl"+i, "");
			if (s.compareTo(fileNameStr) == 0) {
				fi = i;
				break;				
			}			
		}
		if (i >= fileNum) return null;
		lei = new LastEnterInfo();
		String cs = sp.getString("ctlg"+fi, "");
		// split drops trailing empty strings, so a saved value ending in '|' yields fewer than
		// three parts and all three titles become empty.
		String[] css = cs.split("\\|");
		if (css == null || css.length != 3) {
			lei.mCatalog1String = "";
			lei.mCatalog2String = "";
			lei.mCatalog3String = "";
		} else {
			lei.mCatalog1String = css[0];
			lei.mCatalog2String = css[1];
			lei.mCatalog3String = css[2];			
		}
		cs = sp.getString("mdl"+fi, "");
		// The trailing '|' is dropped by split, so '1a|2b|' gives two ids. An empty value gives
		// one empty part, which is stored as 0 below.
		css = cs.split("\\|");
		if (css.length == 0) 
		    lei.mModuleId = null;
		else {
			lei.mModuleId = new int[css.length];
			// Parsing as long and casting back restores negative ids: -1 was saved as ffffffff,
			// which Integer.parseInt would reject, but it parses as 4294967295L and casts to -1.
			for (i = 0; i < css.length; i++) {
				if (css[i] == null || css[i].length() <= 0) {
				    lei.mModuleId[i] = 0;
				    continue;
				}
				// module ids are saved as hex strings
				lei.mModuleId[i] = (int) Long.parseLong(css[i], 16);
			}
		}
		// Missing index keys default to 0.
		lei.mChapaterCatalogIdx = sp.getInt("ctlgIdx"+fi, 0);
		lei.mContentCatalogIdx = sp.getInt("cntIdx"+fi, 0);
		lei.mContentCatalogPos = sp.getInt("cntPos"+fi, 0);
		
		return lei;
	}
}
