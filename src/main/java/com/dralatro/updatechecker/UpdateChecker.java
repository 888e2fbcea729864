/*
 * start() asks AutoUpdateConfig for the check URL and runs CheckTask. CheckTask's onPostExecute
 * parses the answer, sets mForceUpdate and mPopInstall, and reports through the ASyncCheckResult
 * methods implemented here, which show UpdateDialog for a newer version. startDownload runs a
 * DownloadTask. Its onPreExecute reads the resume offset from the downloadlog table in
 * download.db. Its doInBackground fetches the rest with a Range request and records progress after
 * every chunk. Its onPostExecute either installs the APK or shows a dialog with the result.
 */
package com.dralatro.updatechecker;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;

import com.dralatro.updatechecker.log.UpdateCheckerLog;
import com.dralatro.widget.dialog.CustomAlertDialog;
import com.dralatro.widget.dialog.UpdateDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Checks the update server off the UI thread, offers a newer version in UpdateDialog, downloads
 * it (resumable through the downloadlog table) and hands it to the package installer.
 */
public class UpdateChecker implements ASyncCheckResult {

	private static final String TAG = "UpdateChecker";
	private static final String DB_NAME = "download.db";
	private static final int TIMEOUT = 15000;

	/**
	 * Static and only set at its declaration, so getStore() always returns DRALATRO here.
	 */
	private static Store mStore = Store.DRALATRO;

	private Activity mContext;
	/**
	 * Both flags are written by CheckTask.onPostExecute just before versionDownloadableFound reads
	 * them, and they stay false until a check succeeds.
	 */
	private boolean mForceUpdate;
	private boolean mPopInstall;

	public UpdateChecker(Activity activity) {
		mContext = activity;
	}

	public static void setUpdateCheckerLogAble(boolean able) {
		UpdateCheckerLog.logAble = able;
	}

	public static void addActivity(Activity activity) {
		ActivityManager.getInstance().addActivity(activity);
	}

	public static void removeActivity(Activity activity) {
		ActivityManager.getInstance().removeActivity(activity);
	}

	public static void destoryActivity() {
		ActivityManager.getInstance().exit();
	}

	public static Store getStore() {
		return mStore;
	}

	public void start() {
		if (!AutoUpdateConfig.checkHost(mContext, null, null)) {
			UpdateCheckerLog.w(TAG, "no update url");
			return;
		}
		// mCheckVerUrl is read only after checkHost has returned true.
		new CheckTask().execute(AutoUpdateConfig.mCheckVerUrl);
	}

	public void startDownload(String downloadUrl, String versionCode, boolean forceUpdate, boolean popInstall) {
		new DownloadTask(downloadUrl, versionCode, popInstall).execute();
	}

	@Override
	public void versionDownloadableFound(String versionName, String versionNumber, String updateName,
			String downloadUrl, String updateContent) {
		SharedPreferences prefs = mContext.getSharedPreferences("updateChecker", Context.MODE_PRIVATE);
		// A stored dontShow flag, for example under key "dontShow2.1", hides that version, but a
		// forced update is offered anyway.
		if (!mForceUpdate && prefs.getBoolean("dontShow" + versionName, false)) {
			UpdateCheckerLog.d(TAG, "version ignored: " + versionName);
			return;
		}
		Bundle args = new Bundle();
		args.putString(Constants.APK_VERSION_NAME, versionName);
		args.putString(Constants.APK_VERSION_CODE, versionNumber);
		// The force flag travels as a string: FORCE_UPDATE_YES or "0".
		args.putString(Constants.APK_FORCE_UPDATE, mForceUpdate ? Constants.FORCE_UPDATE_YES : "0");
		args.putString(Constants.APK_DOWNLOAD_URL, downloadUrl);
		args.putString(Constants.APK_UPDATE_CONTENT, updateContent);
		args.putBoolean(Constants.APK_POP_INSTALLPROPERTY, mPopInstall);
		UpdateDialog dialog = new UpdateDialog();
		dialog.setArguments(args);
		dialog.show(mContext.getFragmentManager(), "UpdateDialog");
	}

	@Override
	public void appUnpublished(int code, String message) {
		UpdateCheckerLog.w(TAG, "unpublished " + code + ": " + message);
	}

	@Override
	public void multipleApksPublished() {
		UpdateCheckerLog.w(TAG, "multiple apks published");
	}

	@Override
	public void storeError() {
		UpdateCheckerLog.w(TAG, Constants.CALBACK_NOTICE_NET_ERR_UNKNOW);
	}

	@Override
	public void networkError() {
		UpdateCheckerLog.w(TAG, Constants.CALBACK_NOTICE_NO_NET);
	}

	/**
	 * When the package lookup fails this returns 0, so any served version code above 0 counts as
	 * newer.
	 */
	private int installedVersionCode() {
		try {
			return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	/**
	 * openConnection does not connect yet. Request properties can still be set until
	 * getResponseCode runs, which is what DownloadTask relies on for its Range header.
	 */
	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		return conn;
	}

	/** GETs the check URL; the answer is one JSON object with the keys in Constants. */
	private class CheckTask extends AsyncTask<String, Void, String> {
		private int mCode;
		private String mMessage;

		@Override
		protected String doInBackground(String... urls) {
			HttpURLConnection conn = null;
			try {
				conn = open(urls[0]);
				// The status is kept in fields because onPostExecute, on the UI thread, chooses
				// the callback from it.
				mCode = conn.getResponseCode();
				mMessage = conn.getResponseMessage();
				if (mCode != HttpURLConnection.HTTP_OK) {
					return null;
				}
				InputStream in = conn.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
				in.close();
				return out.toString("UTF-8");
			} catch (IOException e) {
				// Zero marks a failure without a usable HTTP status. This is how onPostExecute
				// tells a refused connection (networkError) from, for example, a 404
				// (appUnpublished(404, message)).
				mCode = 0;
				return null;
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
		}

		@Override
		protected void onPostExecute(String body) {
			if (body == null) {
				if (mCode > 0) {
					appUnpublished(mCode, mMessage);
				} else {
					networkError();
				}
				return;
			}
			try {
				Object value = new JSONTokener(body).nextValue();
				// An array with more than one element is reported as multiple APKs, and a
				// one-element array uses its first object. An empty array throws JSONException,
				// and any other value type throws ClassCastException; both end in storeError.
				if (value instanceof JSONArray && ((JSONArray) value).length() > 1) {
					multipleApksPublished();
					return;
				}
				JSONObject json = value instanceof JSONArray ? ((JSONArray) value).getJSONObject(0) : (JSONObject) value;
				String versionName = json.getString(Constants.APK_VERSION_NAME);
				String versionCode = json.getString(Constants.APK_VERSION_CODE);
				String apkName = json.optString(Constants.APK_UPDATE_NAME, Constants.NO_APP_NAME);
				String url = json.optString(Constants.APK_DOWNLOAD_URL);
				// With no URL in the answer, the APK name is appended to the configured download
				// base.
				if (Util.isEmpty(url)) {
					url = AutoUpdateConfig.mDownloadUrl + apkName;
				}
				String pop = json.optString(Constants.APK_POP_INSTALLPROPERTY);
				mForceUpdate = Constants.FORCE_UPDATE_YES.equals(json.optString(Constants.APK_FORCE_UPDATE));
				// "1" and "true" (in any letter case) both turn the install prompt on.
				mPopInstall = "1".equals(pop) || Boolean.parseBoolean(pop);
				// Version codes are compared as integers. A served "12" against an installed 11 is
				// offered, while "11" is not. The code is trimmed first; if it is not a number,
				// the NumberFormatException ends in storeError.
				if (Integer.parseInt(versionCode.trim()) > installedVersionCode()) {
					versionDownloadableFound(versionName, versionCode, apkName, url,
							json.optString(Constants.APK_UPDATE_CONTENT));
				} else {
					UpdateCheckerLog.d(TAG, Constants.NO_NEW_VERSION);
				}
			} catch (JSONException | ClassCastException | NumberFormatException e) {
				storeError();
			}
		}
	}

	/**
	 * Downloads the APK into files/update/, keeping the bytes written so far in downloadlog so that
	 * a broken download goes on with a Range request.
	 */
	private class DownloadTask extends AsyncTask<Void, Integer, Integer> {
		/**
		 * onPostExecute maps each result to its own dialog.
		 */
		private static final int OK = 0;
		private static final int NET_ERROR = 1;
		private static final int TIMEOUT_ERROR = 2;
		private static final int UNKNOWN_ERROR = 3;

		private final String mUrl;
		private final String mVersion;
		private final boolean mPop;
		private final File mFile;
		private final String mName;
		private long mDone;
		private CustomAlertDialog.Builder mBuilder;
		private CustomAlertDialog mDialog;

		DownloadTask(String url, String version, boolean pop) {
			mUrl = url;
			mVersion = version;
			mPop = pop;
			// The file name is the last path segment of the URL, for example app-2.apk. A URL
			// ending in a slash gives an empty name, and NO_APP_NAME is used instead.
			String name = url.substring(url.lastIndexOf('/') + 1);
			mName = Util.isEmpty(name) ? Constants.NO_APP_NAME : name;
			mFile = new File(new File(mContext.getFilesDir(), "update"), mName);
		}

		/**
		 * Each call opens a new connection, and every caller closes the one it gets.
		 */
		private SQLiteDatabase database() {
			return new DownloadOpenHelper(mContext, DB_NAME, null, 1).getWritableDatabase();
		}

		@Override
		protected void onPreExecute() {
			SQLiteDatabase db = database();
			Cursor c = db.query("downloadlog", new String[]{"downloadsize"}, "appname=? and version=?",
					new String[]{mName, mVersion}, null, null, null);
			// The task resumes only when both the log row and the file exist. Otherwise mDone
			// stays 0 and the whole file is fetched.
			if (c.moveToFirst() && mFile.exists()) {
				mDone = c.getLong(0);
			}
			c.close();
			db.close();
			mBuilder = new CustomAlertDialog.Builder(mContext);
			mBuilder.setTitle(Constants.CHECKER_TITLE)
					.setMessage(mDone > 0 ? Constants.DOWNLOAD_CONTINUE : Constants.DOWNLOAD_ING)
					.setProgress(0);
			mDialog = mBuilder.create();
			mDialog.show();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			SQLiteDatabase db = database();
			HttpURLConnection conn = null;
			RandomAccessFile out = null;
			try {
				mFile.getParentFile().mkdirs();
				conn = open(mUrl);
				// Example: with 40960 bytes already saved, the request asks for "bytes=40960-".
				if (mDone > 0) {
					conn.setRequestProperty("Range", "bytes=" + mDone + "-");
				}
				int code = conn.getResponseCode();
				// A 200 answer means the server sent the whole file, so the offset drops to 0 and
				// the file is truncated below. A 206 continues from mDone, and any other status
				// fails.
				if (code == HttpURLConnection.HTTP_OK) {
					mDone = 0;
				} else if (code != HttpURLConnection.HTTP_PARTIAL) {
					return UNKNOWN_ERROR;
				}
				long length = conn.getContentLength();
				// Content length counts only the bytes still to come. Example: 40960 done plus
				// 59040 sent gives a total of 100000. An unknown length gives -1, so no progress
				// is shown and the end check below cannot fail.
				long total = length < 0 ? -1 : mDone + length;
				String[] where = new String[]{mName, mVersion};
				// Delete then insert leaves exactly one row for this name and version, holding the
				// current offset.
				db.delete("downloadlog", "appname=? and version=?", where);
				ContentValues values = new ContentValues();
				values.put("appname", mName);
				values.put("version", mVersion);
				values.put("threadid", 0);
				values.put("downloadsize", mDone);
				db.insert("downloadlog", null, values);
				out = new RandomAccessFile(mFile, "rw");
				// Cuts any bytes past the recorded offset, or all bytes after a 200. Those bytes
				// can exist because the row is updated only after each write.
				out.setLength(mDone);
				out.seek(mDone);
				InputStream in = conn.getInputStream();
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
					mDone += n;
					values.clear();
					values.put("downloadsize", mDone);
					db.update("downloadlog", values, "appname=? and version=?", where);
					if (total > 0) {
						// Example: 50000 of 100000 gives 50. The multiplication is done on longs,
						// so it does not overflow for large files.
						publishProgress((int) (mDone * 100 / total));
					}
				}
				in.close();
				// The stream ended early. The row stays, so the next attempt resumes from here.
				if (mDone < total) {
					return NET_ERROR;
				}
				// With the row gone, a later download of the same name and version starts from
				// zero.
				db.delete("downloadlog", "appname=? and version=?", where);
				return OK;
			} catch (SocketTimeoutException e) {
				return TIMEOUT_ERROR;
			} catch (IOException e) {
				return NET_ERROR;
			} catch (Exception e) {
				return UNKNOWN_ERROR;
			} finally {
				try {
					if (out != null) {
						out.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (conn != null) {
					conn.disconnect();
				}
				db.close();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Runs on the UI thread, so it can update the dialog that onPreExecute created.
			mDialog.setProgress(mBuilder, values[0]);
		}

		@Override
		protected void onPostExecute(Integer result) {
			mDialog.dismiss();
			// With the install prompt on, a successful download goes straight to the installer
			// with no success dialog.
			if (result == OK && mPop) {
				installApk(mFile);
				return;
			}
			CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(mContext);
			if (result == OK) {
				builder.setTitle(Constants.CHECKER_TITLE).setMessage(Constants.DOWNLOAD_SUCCESS)
						.setPositiveButton(Constants.BUTTON_FLAG_INSTALL, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								installApk(mFile);
							}
						});
			} else {
				if (result == TIMEOUT_ERROR) {
					builder.setTitle(Constants.DOWNLOAD_SOCKET_TIMEOUT).setMessage(Constants.DOWNLOAD_SOCKET_TIMEOUT_CONTENT);
				} else if (result == NET_ERROR) {
					builder.setTitle(Constants.DOWNLOAD_ERROR).setMessage(Constants.DOWNLOAD_ERROR_CONTENT);
				} else {
					builder.setTitle(Constants.DOWNLOAD_ERROR_UNKNOW).setMessage(Constants.DOWNLOAD_ERROR_UNKNOW_CONTENT);
				}
				// The listener is empty; pressing the button only closes the dialog.
				builder.setPositiveButton(Constants.BUTTON_FLAG_OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
			}
			builder.create().show();
		}
	}

	/** Opens the package installer on the downloaded APK. */
	private void installApk(File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri uri;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			uri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileprovider", file);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} else {
			uri = Uri.fromFile(file);
		}
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		// The flag lets startActivity open the installer as its own task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}
}
