package com.dralatro.tutor.phone.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.Toast;

import com.dralatro.db.MatchInfo;
import com.dralatro.parser.TutorJsonUnitData;
import com.dralatro.parser.TutorParser;
import com.dralatro.widget.VideoServerUrl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import com.dralatro.tutor.phone.App;
import com.dralatro.tutor.phone.R;
import com.dralatro.tutor.phone.fragment.BackPressHandlerFragment;
import com.dralatro.tutor.phone.fragment.ChapterFragment;

/**
 * Book screen: hosts ChapterFragment and, above it on the back stack, ContentFragment.
 */
public class BookActivity extends AppCompatActivity {
	public boolean isVideoEnable = false;

	private String mFileName;
	private String mFtlPath;
	private String mFtePath;
	private String mPtdSn;
	private String mFtlSn;
	private String mFteSn;
	private ArrayList<TutorJsonUnitData> mUnits = new ArrayList<TutorJsonUnitData>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_book);
		Toolbar toolbar = (Toolbar) findViewById(R.id.book_toolbar);
		setSupportActionBar(toolbar);
		App.getInstance().addActivity(this);

		Intent intent = getIntent();
		Uri data = intent.getData();
		mFileName = (data != null) ? data.getPath() : null;
		int chapterIdx = intent.getIntExtra("chaperCatalogIdx", -1);
		readBookJson();
		if (mFtlSn != null || mFteSn != null) {
			new MatchInfo().execute(this);
		}

		// ChapterFragment reopens the last book from these when it is given no file
		if (mFileName != null) {
			SharedPreferences.Editor editor = getSharedPreferences("bookinfo", Context.MODE_PRIVATE).edit();
			editor.putString("fileName", mFileName);
			editor.putInt("chaperCatalogIdx", chapterIdx);
			editor.commit();
		}

		if (savedInstanceState == null) {
			Bundle args = new Bundle();
			args.putString("fileName", mFileName);
			args.putInt("chaperCatalogIdx", chapterIdx);
			switchToFragment(ChapterFragment.class.getName(), args, false, false);
		}
	}

	public void switchToFragment(String fragmentName, Bundle args, boolean addToBackStack, boolean animate) {
		Fragment f = Fragment.instantiate(this, fragmentName, args);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		if (animate) {
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		}
		transaction.replace(R.id.book_container, f);
		if (addToBackStack) {
			transaction.addToBackStack(fragmentName);
		}
		transaction.commit();
	}

	@Override
	public void onBackPressed() {
		Fragment f = getSupportFragmentManager().findFragmentById(R.id.book_container);
		if (f instanceof BackPressHandlerFragment && ((BackPressHandlerFragment) f).onBackPressed()) {
			return;
		}
		super.onBackPressed();
	}

	/**
	 * The book's JSON block (0x60): {"ftlSn": .., "fteSn": .., "units": [..]}, one unit per chapter
	 * row, its keys the field names of TutorJsonUnitData. Videos are offered when a unit names any.
	 */
	private void readBookJson() {
		char[] md5 = TutorParser.getFileMd5(mFileName);
		mPtdSn = (md5 != null) ? new String(md5).trim() : null;
		String json = TutorParser.getJsonValue(mFileName);
		if (json == null) {
			return;
		}
		try {
			JSONObject book = new JSONObject(json);
			mFtlSn = book.optString("ftlSn", null);
			mFteSn = book.optString("fteSn", null);
			JSONArray units = book.optJSONArray("units");
			for (int i = 0; units != null && i < units.length(); i++) {
				JSONObject u = units.getJSONObject(i);
				TutorJsonUnitData unit = new TutorJsonUnitData(u.optInt("id"), u.optString("title", null),
						u.optBoolean("clickable", true), u.optString("msv", null), u.optString("keyps", null),
						u.optString("ftlSect", null), u.optString("fteSect", null));
				unit.setFtlIndex(u.optInt("ftlIndex", -1));
				unit.setFteIndex(u.optInt("fteIndex", -1));
				mUnits.add(unit);
				isVideoEnable |= unit.getMsv() != null || unit.getKeyps() != null;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private TutorJsonUnitData getUnit(int chapterCatalogIdx) {
		return (chapterCatalogIdx >= 0 && chapterCatalogIdx < mUnits.size()) ? mUnits.get(chapterCatalogIdx) : null;
	}

	/** Plays the chapter's video (its unit's msv) in the video player. */
	public void startVideo(int chapterCatalogIdx) {
		TutorJsonUnitData unit = getUnit(chapterCatalogIdx);
		playVideo(VideoServerUrl.getMicroVideoUrlForRequest(unit != null ? unit.getMsv() : null));
	}

	/** The chapter's key points, one a line, or null. */
	public String getKeyps(int chapterCatalogIdx) {
		TutorJsonUnitData unit = getUnit(chapterCatalogIdx);
		return (unit != null) ? unit.getKeyps() : null;
	}

	/** Plays the micro-lesson of a key point in the video player. */
	public void gotoMidroVideo(String name) {
		playVideo(VideoServerUrl.getMicroVideoUrlForRequest(name));
	}

	private void playVideo(String url) {
		if (url == null) {
			Toast.makeText(this, R.string.toast_tag_no_video, Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse(url), "video/*");
		try {
			startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(this, R.string.toast_tag_no_app, Toast.LENGTH_SHORT).show();
		}
	}

	/** The book's serial: its MD5 block. */
	public String getPtdSn() {
		return mPtdSn;
	}

	/** The serial of the companion .ftl book, from the book's JSON. */
	public String getFtlSn() {
		return mFtlSn;
	}

	/** The serial of the companion .fte book, from the book's JSON. */
	public String getFteSn() {
		return mFteSn;
	}

	public void setFtlPath(String path) {
		mFtlPath = path;
	}

	public void setFtePath(String path) {
		mFtePath = path;
	}
}
