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
import android.view.MenuItem;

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

		SharedPreferences.Editor editor = getSharedPreferences("bookinfo", Context.MODE_PRIVATE).edit();
		editor.putString("fileName", mFileName);
		editor.putInt("chaperCatalogIdx", chapterIdx);
		editor.commit();

		if (savedInstanceState == null) {
			Bundle args = new Bundle();
			args.putString("fileName", mFileName);
			args.putInt("chaperCatalogIdx", chapterIdx);
			switchToFragment(ChapterFragment.class.getName(), args, false, false);
		}
	}

	@Override
	protected void onDestroy() {
		App.getInstance().getList().remove(this);
		super.onDestroy();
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

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void startVideo(int chapterCatalogIdx) {
	}

	public String getKeyps(int chapterCatalogIdx) {
		return null;
	}

	public void gotoMidroVideo(String name) {
	}

	public String getPtdSn() {
		return null;
	}

	public String getFtlSn() {
		return null;
	}

	public String getFteSn() {
		return null;
	}

	public void setFtlPath(String path) {
		mFtlPath = path;
	}

	public void setFtePath(String path) {
		mFtePath = path;
	}
}
