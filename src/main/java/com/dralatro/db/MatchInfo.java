/*
 * Runs in the background for a BookActivity and works out the paths of the ftl and fte files whose
 * serials match the activity's, keeping the file names in the database row for the activity's
 * ptdsn. A stored name is reused only when its serial equals the activity's and the file still
 * exists under its folder. Otherwise the folder is scanned for files with the right suffix whose
 * serial, read by TrainParser, matches. The updated row is written back, the paths (possibly null)
 * are set on the activity, and the row is returned.
 */
package com.dralatro.db;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.dralatro.db.DatabaseProxy.DataItem;
import com.dralatro.parser.TrainParser;
import com.dralatro.tutor.phone.activity.BookActivity;

import java.io.File;

public class MatchInfo extends AsyncTask<Context, Void, DataItem> {

	@Override
	protected DataItem doInBackground(Context... params) {
		// The first argument must be a BookActivity, or the cast throws.
		BookActivity ac = (BookActivity) params[0];
		if(ac == null)
			return null;
		String ptdSn = ac.getPtdSn();
		DataItem item = null;
		String ftlPath = null;
		String ftlName = null;
		String ftePath = null;
		String fteName = null;
		boolean save = false;
		if(ptdSn != null) {
			item = DatabaseProxy.queryItem(ptdSn);
			if(item != null) {
				item.printf();
			}
			
			// A missing file clears the cached name, so the search below runs instead.
			if(ac.getFtlSn() != null && item.mFtlSn != null && item.mFtlSn.equals(ac.getFtlSn())) {
				ftlName = item.mFtlName;
				ftlPath = getFilePath(ftlName, "五三全解");
				if(!exist(ftlPath)) {
					item.mFtlName = null;
					ftlName = null;
					ftlPath = null;
				}
			}
			if(ac.getFteSn() != null && item.mFteSn != null && item.mFteSn.equals(ac.getFteSn())) {
				fteName = item.mFteName;
				ftePath = getFilePath(fteName, "五三全练");
				if(!exist(ftePath)) {
					item.mFteName = null;
					fteName = null;
					ftePath = null;
				}
			}
			// mPtdSn is null only when queryItem found no row, so this marks a new row to be
			// saved.
			if(item.mPtdSn == null && ac.getPtdSn() != null) {
				item.mPtdSn = ac.getPtdSn();
				save = true;
			}
			// If no file matches, a null path and name are saved together with the serial.
			if(ftlName == null && ac.getFtlSn() != null) {
				ftlPath = searchFile("五三全解", ".ftl", TrainParser.APP_TYPE_STUDY, ac.getFtlSn());
				ftlName = getFileName(ftlPath);
				item.mFtlName = ftlName;
				item.mFtlSn = ac.getFtlSn();
				save = true;
			}
			if(fteName == null && ac.getFteSn() != null) {
				ftePath = searchFile("五三全练", ".fte", TrainParser.APP_TYPE_EXERCISE, ac.getFteSn());
				fteName = getFileName(ftePath);
				item.mFteName = fteName;
				item.mFteSn = ac.getFteSn();
				save = true;
			}
			// updateItem changes the existing rows for this ptdsn, or inserts one when there are
			// none.
			if(save) {
				DatabaseProxy.updateItem(item.mPtdSn, item.mFtlSn, item.mFteSn, item.mPtdName, item.mFtlName, item.mFteName);
				item.printf();
			}
			ac.setFtlPath(ftlPath);
			ac.setFtePath(ftePath);
			Log.d("", "---- ftlName: " + item.mFtlName + ", fteName: " + item.mFteName);
		}
		return item;
	}
	@Override
	protected void onPostExecute(DataItem result) {
		super.onPostExecute(result);
	}
	
	private boolean exist(String filePath) {
		boolean back = false;
		if(filePath != null) {
			File file = new File(filePath);
			back = file.exists();
		}
		return back;
	}
	
	/**
	 * Returns the text after the last separator, e.g. "/a/b/x.ftl" gives "x.ftl". With no
	 * separator, lastIndexOf returns -1 and the whole string is returned.
	 */
	private String getFileName(String filePath) {
		String back = null;
		if(filePath != null) {
			int lstSeparatorIndex = filePath.lastIndexOf(File.separator);
			back = filePath.substring(lstSeparatorIndex+1, filePath.length());
		}
		return back;
	}
	
	/**
	 * Builds storage root + folder + name, or returns null for a null name.
	 */
	private String getFilePath(String fileName, String dirName) {
		String back = null;
		if(fileName != null) {
			String parentPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			String path = parentPath + File.separator + dirName;
			back = path + File.separator + fileName;
		}
		return back;
	}
	
	/**
	 * Returns the first listed file with this suffix whose serial equals machStr. File.list order
	 * is unspecified, and the result is null when the folder is missing or nothing matches.
	 */
	private String searchFile(String dirName, String suffix, int apType, String machStr) {
		String parentPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		String path = parentPath + File.separator + dirName;
		File fl = new File(path);
		String back = null;
		if(fl.exists()) {
			String[] fls = fl.list();
			for(int i=0; i<fls.length; i++) {
				boolean isSuffix = fls[i].endsWith(suffix);
				if(isSuffix) {
					String filePath = path + File.separator + fls[i];
					String sn = TrainParser.getSnValue(filePath, apType);
					if(machStr.equals(sn)) {
						back = filePath;
						Log.i("", "---- searchFile back: " + filePath + ", sn: " + sn);
						break;
					}
				}
			}
		}
		return back;
	}
	

}
