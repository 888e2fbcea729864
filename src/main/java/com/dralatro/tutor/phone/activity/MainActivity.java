/*
 * Lists the tutor book files of one subject, Chinese or math as chosen by the "number" intent
 * extra, by scanning storage and showing each file's title and cover, and opens a tapped file in
 * BookActivity. resetExplorer is the central path: it stops any running scan, empties mFilesArray,
 * starts a SearchFiles scan that keeps only files whose parsed subject equals mSubject, and at
 * scan end drops duplicate paths and hands the list to ExplorerAdapter. Rescans come from
 * onCreate, every onResume after the first, onNewIntent, media mount and eject broadcasts, and the
 * download message on mMsgHandler. The scan, the adapter and the item-click listener all share
 * mFilesArray, so list positions index it directly. A content observer on the personal provider
 * and a "personalInfo_exit" broadcast both call App.removeAll.
 */
package com.dralatro.tutor.phone.activity;

import static com.dralatro.tutor.phone.TutorConstant.TUTOR_CHINESE;
import static com.dralatro.tutor.phone.TutorConstant.TUTOR_MATH;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dream.readdata.UserInfo;
import com.dream.readdata.UserInfoDb;
import com.dralatro.BookCase.SearchFiles;
import com.dralatro.dialog.DialogBox;
import com.dralatro.encrypt.Encrypt;
import com.dralatro.parser.TutorCatalog;
import com.dralatro.parser.TutorParser;
import com.dralatro.sound.Sound;
import com.dralatro.tutor.phone.App;
import com.dralatro.tutor.phone.R;
import com.dralatro.updatechecker.UpdateChecker;
import com.dralatro.utils.LogHelper;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.utils.StudyManagerDownload;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class MainActivity extends AppCompatActivity implements View.OnClickListener{
	private static String TAG = MainActivity.class.getSimpleName();

	/**
	 * Caches the views of one book row so a recycled row skips the findViewById lookups.
	 */
	private class ViewHolder{
		ImageView img;
		TextView txt;
		TextView txt_info1;
	}
	
	/**
	 * Caches the icon and name views of one subject row for reuse by SubjectAdapter.
	 */
	class SubjectViewHolder{
		ImageView img;
		TextView txt;
	}

	private TextView mEmptyView;

	private final static int MSG_DELAY_TO_SHOW_EXPLORER = 1;
	private final static int MSG_DOWNLOAD_UPDATE = 2;

	//语文的int值为0，数学的为1
	private int mSubject = TUTOR_CHINESE;

	private Context mContext;
	private ListView mListView;
	private ExplorerAdapter mExplorerAdapter;
	private Sound mSoundPlayer;
	private String mFileName;
	private SearchFiles mSsearchFiles;
	private BroadcastReceiver mBroadcastReceiver;
	private StudyManagerDownload mStudyDownload;

	/**
	 * Filled by SearchFiles during a scan and read by the click listener by position. deleteItem
	 * changes and returns this same list, so after any scan the adapter holds this object and
	 * adapter positions match its indices.
	 */
	private ArrayList<String> mFilesArray = new ArrayList<String>();

	private DialogBox mDialog;
	private UserInfo mUserInfo;

	private UserInfoDb userInfoDb;
	private TextView mText_subject;
	private UserInfoObserver userInfoObserver;

	private static final String SHUTDOWM_ACTION = "activity_bookinfo_finish";

	/**
	 * onCreate already calls resetExplorer, so the first onResume skips it and only later resumes
	 * rescan.
	 */
	private boolean isFirst = true;

	/**
	 * Built with no Looper argument during field setup on the main thread, so resetExplorer runs
	 * on the UI thread. Only MSG_DOWNLOAD_UPDATE triggers a rescan.
	 */
	private Handler mMsgHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_DOWNLOAD_UPDATE:
				resetExplorer();
				break;
			default:
				break;
			}
		}
	};
	/**
	 * 科目选择
	 * 0 语文
	 * 1 数学
	 */
	HashMap<Integer, Object> mSubjectInfos = new LinkedHashMap<Integer, Object>(){

		private static final long serialVersionUID = 1L;
		{
			// Keys equal list positions, because SubjectAdapter looks entries up with
			// get(position) and the int autoboxes to these Integer keys; LinkedHashMap keeps the
			// insertion order 0, 1.
			put(0, new SubjectInfo(0,R.string.subject_name_chinese,R.drawable.subject_icon_chinese));
			put(1, new SubjectInfo(1,R.string.subject_name_math,R.drawable.subject_icon_math));
		}
	};

	public static final String AUTHORITY = "com.dream.personal.personalProvider";
	/**
	 * Content URI watched by UserInfoObserver, with descendants included, for user-info changes.
	 */
	public static final Uri PERSONAL_CONTENT_URI = Uri.parse("content://"
			+ AUTHORITY + "/PersonalProvider");
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.activity_main);

		App.getInstance().addActivity(this);
		Encrypt.macCheck();

		//如果是4.4以上5.0以下的版本
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT< Build.VERSION_CODES.LOLLIPOP){
			// On 4.4 the bars are made translucent so SystemBarTintManager can draw colored views
			// behind them.
			Window window = getWindow();
			// Translucent status bar
			window.setFlags(
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			// Translucent navigation bar
			window.setFlags(
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

			SystemBarTintManager tintManager = new SystemBarTintManager(this);
			tintManager.setStatusBarTintEnabled(true);
			tintManager.setStatusBarTintColor(getResources().getColor(R.color.colorPrimary));

			// Enable tint
			tintManager.setNavigationBarTintEnabled(true);
			tintManager.setNavigationBarTintColor(getResources().getColor(R.color.navigationBarColor));
		}else if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
			// From 5.0 the window paints the status bar color itself, so the translucent flag is
			// cleared first or setStatusBarColor has no effect.
			Window window = getWindow();
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			//由窗口绘制系统栏背景
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			//自己设置状态栏颜色
			window.setStatusBarColor(getResources().getColor(R.color.colorPrimary));
			//创建状态栏管理
			SystemBarTintManager tintManager = new SystemBarTintManager(this);
			//打开管理
			tintManager.setStatusBarTintEnabled(true);
			//设置navigationBar颜色
			tintManager.setNavigationBarTintColor(getResources().getColor(R.color.blackt));
			// Makes the layout root fit system windows so content starts below the status bar
			// instead of under it.
			ViewGroup contentView = (ViewGroup) findViewById(Window.ID_ANDROID_CONTENT);
			View childView = contentView.getChildAt(0);
			if (childView != null) {
				ViewCompat.setFitsSystemWindows(childView, true);
			}
		}
		mText_subject = (TextView)findViewById(R.id.tv_subject);
		userInfoDb = new UserInfoDb(this);

		// A missing extra yields 0. A value that matches neither constant leaves mSubject at its
		// TUTOR_CHINESE default and the subject label unset.
		int number = getIntent().getIntExtra("number", 0);


		if(number==TUTOR_CHINESE){//语文
			mSubject = TUTOR_CHINESE;
			mText_subject.setText(getResources().getString(R.string.main_subject_chinese));//语文科目
		}else if(number==TUTOR_MATH){//数学
			mSubject = TUTOR_MATH;
			mText_subject.setText(getResources().getString(R.string.main_subject_math));
		}

		Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
		toolbar.setTitle("");
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setHomeButtonEnabled(false);

		findViewById(R.id.img_main_return).setOnClickListener(this);
		findViewById(R.id.img_download).setOnClickListener(this);
		
		mEmptyView = (TextView)findViewById(R.id.emptyview);
		mEmptyView.setText(R.string.notice_tag_no_books);
		mListView = (ListView) findViewById(R.id.explorer);
		mListView.setEmptyView(mEmptyView);
		mExplorerAdapter = new ExplorerAdapter(this,null);
		mListView.setAdapter(mExplorerAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				// Indexes mFilesArray by list position, which holds because the adapter was handed
				// this same list.
				mFileName = mFilesArray.get(position);
				File file=new File(mFileName);
				if(file.exists()){
					//进入课本内容
					startBookActivity(mFileName);
				}else{
					Toast.makeText(mContext, "文件不存在", Toast.LENGTH_SHORT).show();
					// Removing the vanished file shifts later entries down by one. resetDate with
					// the same list then redraws the rows so positions stay in step.
					mFilesArray.remove(position);
					mExplorerAdapter.resetDate(mFilesArray);
				}

			}
		});

		// StudyManagerDownload gets the handler and MSG_DOWNLOAD_UPDATE, the message code that the
		// handler answers with resetExplorer.
		mStudyDownload = new StudyManagerDownload(MainActivity.this, mMsgHandler, MSG_DOWNLOAD_UPDATE);
		mMsgHandler.sendEmptyMessageDelayed(MSG_DELAY_TO_SHOW_EXPLORER, 100);

		// On failure the exception is only printed and mUserInfo stays as it was, possibly null.
		try {
			mUserInfo = UserInfoDb.getInstance(this).getUserInfo();
		} catch (Exception e) {
			e.printStackTrace();
		}
		resetExplorer();
		UpdateChecker.setUpdateCheckerLogAble(false);
		UpdateChecker up = new UpdateChecker(this);
		up.start();
		UpdateChecker.addActivity(this);
		// The observer's Handler is created on the main thread, so onChange runs on the UI thread.
		// Passing true also reports changes to URIs below PERSONAL_CONTENT_URI.
		userInfoObserver = new UserInfoObserver(new Handler());
		getContentResolver()
				.registerContentObserver(
						MainActivity.PERSONAL_CONTENT_URI, true,
						userInfoObserver);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.img_main_return:
				onBackPressed();
				break;
			case R.id.img_download:
				downloadTutotFile(mSubject);
				break;
			default:
				break;
		}
	}

	@Override
	protected void onResume(){
		super.onResume();
		try {
			mUserInfo = UserInfoDb.getInstance(this).getUserInfo();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The receiver is registered here and unregistered in onPause, so media events only
		// trigger a rescan while the activity is in the foreground.
		registerBroadcastReceiver();
        if (isFirst) {
            isFirst = false;
        } else {
            resetExplorer();
        }
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause(){
		super.onPause();
		// Stops cover audio so it does not keep playing after the activity leaves the foreground.
		unregisterBroadcastReceiver();
		if(mSoundPlayer != null){
			mSoundPlayer.stop();
		}
	}
	@Override
	public void onDestroy(){
		super.onDestroy();
		if (mStudyDownload != null) {
			mStudyDownload.unRegister();
			mStudyDownload = null;
		}
		if(mSoundPlayer != null){
			mSoundPlayer.release();
			mSoundPlayer = null;
		}
		if (userInfoObserver != null) {
			getContentResolver().unregisterContentObserver(userInfoObserver);
			userInfoObserver = null;
		}
		// Normally already null after onPause. This covers the case where the activity is
		// destroyed while the receiver is still registered.
		if (mBroadcastReceiver != null) {
			unregisterReceiver(mBroadcastReceiver);
			mBroadcastReceiver = null;
		}
		UpdateChecker.removeActivity(this);
	}

	private void jumpToPersonCenter() {
		// Starts an activity of another package by explicit component. If that app is absent,
		// startActivity throws and the catch shows the no-app toast.
		try {
			Intent intent = new Intent();
			intent.setClassName("com.dream.personalinfo",
					"com.dream.personalinfo.DefaultActivity");
			startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(MainActivity.this,
					R.string.toast_tag_no_app,
					Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}


	/**
	 * [下载所选科目讲解文件]
	 */
	private void downloadTutotFile(int type ) {
		// Every type other than TUTOR_CHINESE falls to the math layer and subject names.
		String layer;
		String subject;
		if(type==TUTOR_CHINESE){
			layer="语文全解";
			subject="语文";
		}else{
			layer="数学全解";
			subject="数学";
		}
		StudyManagerDownload.openDownload(this, layer, subject, null, null);
	}

	private void showDlg(String str) {
		// Builds a dialog only when none is held. The button callback clears mDialog so a later
		// call can build one again, and resetExplorer dismisses and clears it too.
		if(mDialog == null) {
			mDialog = new DialogBox(this, "警告！", str,
					DialogBox.DlgButton.DLG_OK_CANCEL_BTN,
					new DialogBox.ButtonCallback() {
				public void callback(DialogBox.DlgButton btn) {
					LogHelper.i(TAG, "showDlg ButtonCallback btn==" + btn);

					mDialog = null;
				}
			});
		}
	}

	private void resetExplorer(){
		// A pending format-error dialog from the previous list is closed before the list is
		// rebuilt.
		if(mDialog != null){
			mDialog.dismiss();
			mDialog = null;
		}
		// The search appends into mFilesArray, so it is emptied first to avoid keeping results
		// from the previous subject or scan; a scan still running is stopped before that.
		if (mSsearchFiles != null)
			mSsearchFiles.stopSearch();
		mFilesArray.clear();

		String searchPath,prefix;
		if (mSubject==TUTOR_CHINESE){
			searchPath = getString(R.string.chi_search_path);
		}else{
			searchPath = getString(R.string.math_search_path);


		}
		prefix = getString(R.string.tutor_search_suffix);
		// The callbacks only change the empty-view text and feed the adapter. The results
		// themselves are appended to mFilesArray by startSearch.
		mSsearchFiles = new SearchFiles(this){
			@Override
			public void onSearchMsg(SearchMsg msg, int file_num) {
				if(msg == SearchMsg.MSG_SEARCHING){
					mEmptyView.setText(R.string.notice_tag_searching);
				}else if(msg == SearchMsg.MSG_SEARCH_END){
					if(mFilesArray.size() > 0){

						//比较集合中是否有重复的文件绝对地址，有的话拿到下标删除
						List<Integer> list = compareItem(mFilesArray);
						if (list.size()>0){
							//如果集合中有重复的绝对文件地址，则删除
							ArrayList<String> arrayList = deleteItem(list,mFilesArray);
							mExplorerAdapter.resetDate(arrayList);
						}else{
							//如果没有重复集合文件地址，则直接进入列表展示
							mExplorerAdapter.resetDate(mFilesArray);
						}


					}else{
						// With no files the empty view changes from the searching notice back to
						// the no-books notice.
						mEmptyView.setText(R.string.notice_tag_no_books);

						/**
						 *搜索不到数据时，将adapter里面存储的数据清除
						 */
						mExplorerAdapter.clearDate();
					}
				}
			}
		};
		// Keeps only files whose parsed subject equals the current mSubject. A file of the other
		// subject under the search path is skipped.
		mSsearchFiles.setOnCheckFileListener(new SearchFiles.OnCheckFileListener() {
			
			@Override
			public boolean OnCheckFile(String fileName) {
				if(TutorParser.getSubject(fileName) == mSubject){
					return true;
				}else {
					return false;
				}
			}
		});
		// Results are written into mFilesArray, which the callbacks above read when MSG_SEARCH_END
		// arrives.
		mSsearchFiles.startSearch(mFilesArray, searchPath, prefix);
	}
	/**
	 * Holds the caller's list itself, not a copy, so changes to mFilesArray show after
	 * notifyDataSetChanged.
	 */
	private class ExplorerAdapter extends BaseAdapter {

		private Context mContext;
		private ArrayList<String> mFilesArrays;

		private ExplorerAdapter(Context context, ArrayList<String> files){
			mContext = context;
			mFilesArrays = files;
		}

		private void resetDate(ArrayList<String> files) {
			mFilesArrays = files;
			this.notifyDataSetChanged();
		}

		/**
		 * Empties the held list, which is mFilesArray when a scan has set it, then drops the
		 * reference so getCount returns 0.
		 */
		private  void  clearDate(){
			if (mFilesArrays!=null){
				mFilesArrays.clear();
				mFilesArrays=null;
			}
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// A null list counts as empty, so getItem is never asked for a position while the
			// adapter holds no list.
			return (mFilesArrays == null) ? 0 : mFilesArrays.size();
		}

		@Override
		public Object getItem(int position) {
			return mFilesArrays.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;

			if (convertView == null) {
				convertView = ((Activity) mContext).getLayoutInflater().inflate(R.layout.listview_item_book_info, parent, false);
				vh = new ViewHolder();

				vh.img = (ImageView) convertView.findViewById(R.id.book_cover);
				vh.txt = (TextView) convertView.findViewById(R.id.book_name);
				vh.txt_info1 = (TextView) convertView.findViewById(R.id.book_pubCom);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			// The title and cover are parsed from the file each time a row is bound. Nothing is
			// cached across rows.
			String bookName = (String) this.getItem(position);
			String title = TutorParser.getFileTitle(bookName);
			vh.txt.setText(title);
			byte[] BookCoverData = TutorParser.getBookCover(bookName);
			// Clears any cover left from the recycled row, so a file with no cover, or with bytes
			// that fail to decode, shows a blank image.
			vh.img.setImageBitmap(null);
			if(BookCoverData != null){
				Bitmap bookBitmap = BitmapFactory.decodeByteArray(BookCoverData, 0, BookCoverData.length);
				if(bookBitmap != null)
					vh.img.setImageBitmap(bookBitmap);
			}
			return convertView;
		}
	}

	/**
	 * Creates the player on first use and plays the sound of the file tapped last. It does nothing
	 * if no file has been tapped or the file has no sound data.
	 */
	public void playBookCoverSound() {
		if(mSoundPlayer == null){
			mSoundPlayer = new Sound();
		}
		if (mFileName != null) {
			byte[] soundBytes = TutorParser.getBookSound(mFileName);
			if(soundBytes != null){
				mSoundPlayer.setDataSource(soundBytes);
				mSoundPlayer.start();
			}
		}
	}
	
	/**
	 * Checks the subject first, then parses the chapter catalog. Only when both succeed is
	 * BookActivity started, with the indices, the parsed catalog and the subject as extras.
	 */
	private void startBookActivity(String fileName, int chapterCatalog, int contentCatalog){
		int appType = TutorParser.getSubject(fileName);
		if(appType != TUTOR_CHINESE && appType != TUTOR_MATH){
			showDlg(new String("文件格式错误！"));
		}else{
			TutorCatalog catalog = TutorParser.parserChapterCatalog(fileName, appType);
            if(catalog == null) {
                showDlg(new String("文件格式错误！"));
            } else {
				try{
					Intent intent = new Intent();
					intent.putExtra("chaperCatalogIdx", chapterCatalog);
					intent.putExtra("contentCatalogIdx", contentCatalog);
					intent.putExtra("chapterCatalog", catalog);
					intent.putExtra("appType", appType);
					intent.setClassName("com.dralatro.tutor.phone", "com.dralatro.tutor.phone.activity.BookActivity");
					// The file goes in as a file: URI with the "rbfile/ptd" type. A failure to
					// start the activity is caught and shown as the no-app toast.
					intent.setDataAndType(Uri.fromFile(new File(fileName)), "rbfile/ptd");
					startActivity(intent);
				}catch (Exception e){
					Toast.makeText(MainActivity.this,
							R.string.toast_tag_no_app,
							Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}

            }
		}
	}
	
	private void startBookActivity(String fileName){
		// A value of -1 for both indices is passed when a book is opened from the list instead of
		// at a chosen chapter.
		int chapterCatalog = -1;
		int contentCatalog = -1;
		startBookActivity(fileName, chapterCatalog, contentCatalog);
	}

	private void registerBroadcastReceiver() {
		// The receiver object is reused if one exists. unregisterBroadcastReceiver clears it, so
		// each pause and resume cycle creates a new one.
		if (mBroadcastReceiver == null) {
			mBroadcastReceiver = new MainBroadcastReceiver();
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_EJECT);
		filter.addAction("personalInfo_exit");
		// Because the filter names a data scheme, each intent it matches, "personalInfo_exit"
		// included, must carry a file: URI. The media intents carry the volume path in that form.
		filter.addDataScheme("file");
		registerReceiver(mBroadcastReceiver, filter);
	}

	private void unregisterBroadcastReceiver() {
		if (mBroadcastReceiver != null) {
			unregisterReceiver(mBroadcastReceiver);
			mBroadcastReceiver = null;
		}
	}
	
	public class MainBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)
					|| intent.getAction().equals(Intent.ACTION_MEDIA_EJECT)) {
				resetExplorer();
			} else if (intent.getAction().equals("personalInfo_exit")) {
				App.getInstance().removeAll();
			}
		}
	}

	/**
	 * Lists the two entries of mSubjectInfos and highlights the row at selectedPosition. The
	 * default -1 highlights none.
	 */
	private class SubjectAdapter extends BaseAdapter {

		private Context mContext;
		private int selectedPosition = -1;

		public SubjectAdapter(Context context){
			mContext = context;
		}

		@Override
		public int getCount() {
			return mSubjectInfos.size();
		}

		@Override
		public Object getItem(int position) {
			// The int position autoboxes to an Integer key, so positions 0 and 1 return the
			// Chinese and math entries.
			return mSubjectInfos.get(position);
		}

		@Override
		public long getItemId(int id) {
			return id;
		}

		public void setSelection(int position){
			selectedPosition = position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SubjectViewHolder vh;

			if (convertView == null) {
				convertView = ((Activity) mContext).getLayoutInflater().inflate(R.layout.listview_item_subject_info, parent, false); 

				vh = new SubjectViewHolder();

				vh.img = (ImageView) convertView.findViewById(R.id.subject_cover);
				vh.txt = (TextView) convertView.findViewById(R.id.subject_name);
				convertView.setTag(vh);
			} else {
				vh = (SubjectViewHolder) convertView.getTag();
			}
			// Both values are resource ids: the drawable for the icon and the string for the name.
			vh.img.setImageResource(((SubjectInfo)mSubjectInfos.get(position)).mResId);
			vh.txt.setText(((SubjectInfo)mSubjectInfos.get(position)).mName);
			if(selectedPosition == position){
				convertView.setBackgroundColor(getResources().getColor(R.color.list_select_true));
			}else{
				convertView.setBackgroundColor(getResources().getColor(R.color.list_select_falsee));
			}
			return convertView;
		}
	}

	private class SubjectInfo{
		/**
		 * The constructor takes (type, name, resId), so the argument order differs from the field
		 * order here.
		 */
		public int mResId;
		public int mType;
		public int mName;

		public SubjectInfo(int type, int name, int resId){
			mType = type;
			mName = name;
			mResId = resId;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent is called first so getIntent below returns the new extras, not the ones from
		// launch.
		setIntent(intent);
		int number = getIntent().getIntExtra("number", 0);

		/**
		 * 如果数字是0，那么显示语文界面
		 * 如果数字是1，那么显示数学界面
		 */
		if(number==TUTOR_CHINESE){//语文
			mSubject = TUTOR_CHINESE;
			mText_subject.setText(getResources().getString(R.string.main_subject_chinese));//语文科目
		}else if(number==TUTOR_MATH){//数学
			mSubject = TUTOR_MATH;
			mText_subject.setText(getResources().getString(R.string.main_subject_math));
		}
		resetExplorer();

		// getLocalClassName drops the package prefix, so BookActivity in this package reads
		// "activity.BookActivity". Each open book screen tracked by App is finished so the
		// refreshed list is shown.
		List<Activity> list = App.getInstance().getList();
		if (list.size() != 0) {
			for (Activity activity : list) {
				if (activity.getLocalClassName()
						.equals("activity.BookActivity")) {
					activity.finish();
				}
			}

		}
		super.onNewIntent(intent);
	}
	private class UserInfoObserver extends ContentObserver {
		public UserInfoObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			// Runs on the main-thread Handler passed at registration. A user stage of 2 or 3
			// closes the activities through App.removeAll, as the "personalInfo_exit" broadcast
			// does.
			UserInfo userInfo = UserInfoDb.getInstance(mContext).getUserInfo();
			if(userInfo!=null){
				if (userInfo.stage == 2||userInfo.stage == 3) {
					App.getInstance().removeAll();
				}
			}
		}

	}

	/**
	 * Adds i once when a later entry equals entry i. Earlier copies are marked and the last copy
	 * of a path survives. Indices come out ascending, which deleteItem relies on. For ["a", "b",
	 * "a"] the result is [0], leaving ["b", "a"]. Cost is quadratic in the list size.
	 */
	private List<Integer> compareItem(ArrayList<String> items){

		int s=items.size();
		List<Integer> duplicates= new ArrayList<Integer>();
		for(int i=0;i<s;i++){
			for(int j=i+1;j<s;j++){
				if(items.get(i).toString().equals(items.get(j).toString())){
					duplicates.add(i);
					break;
				}
			}
		}

		return duplicates;
	}

	/**
	 * Removes by index in ascending order. Each removal shifts later entries left, so k subtracts
	 * the count already removed. list.get(i)-k unboxes to int, so remove(int) by index is called,
	 * not remove(Object). For [a, b, a, b], list [0, 1] removes index 0 and then index 0 again,
	 * leaving [a, b]. The list passed in is changed and returned.
	 */
	private ArrayList<String> deleteItem(List<Integer> list, ArrayList<String> items){

		int k=0;
		for (int i=0;i<list.size();i++){
			items.remove(list.get(i)-k);
			k++;

		}
		return items;

	}
}
