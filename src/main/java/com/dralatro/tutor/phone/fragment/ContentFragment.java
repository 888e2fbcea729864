/*
 * Shows one chapter of a book data file and the content, exercise, words-study or game item picked
 * from its drawer catalog. onCreate reads the file name, subject, chapter catalog and indices from
 * the arguments. onCreateView wires toolbar views from the activity window and then calls init,
 * which opens two read handles on the file, sets up the main and explain SimpleWordView instances
 * and enters the chapter. enterChapterCatalog builds the drawer list and picks a start item;
 * enterContentCatalogItem routes by module id to text rendering, exercise assembly, the games list
 * or the spelling views. MsgHandler runs the delayed work: explain panel slides, chapter sound and
 * hiding the draft hint. onPause stops every sound source and saves the last position, and
 * onDestroy releases players, views and file handles.
 */
package com.dralatro.tutor.phone.fragment;

import static com.dralatro.tutor.phone.TutorConstant.DATA_MAX_SIZE;
import static com.dralatro.tutor.phone.TutorConstant.DATA_TYPE_CHOICE;
import static com.dralatro.tutor.phone.TutorConstant.DATA_TYPE_CHOICE_MUL;
import static com.dralatro.tutor.phone.TutorConstant.DATA_TYPE_EXAM;
import static com.dralatro.tutor.phone.TutorConstant.DATA_TYPE_FILL_NORAML;
import static com.dralatro.tutor.phone.TutorConstant.DATA_TYPE_FILL_NO_ANS;
import static com.dralatro.tutor.phone.TutorConstant.DATA_TYPE_FILL_NO_SCORE;
import static com.dralatro.tutor.phone.TutorConstant.DATA_TYPE_GAME;
import static com.dralatro.tutor.phone.TutorConstant.DATA_TYPE_JUDGE;
import static com.dralatro.tutor.phone.TutorConstant.DATA_TYPE_MOD_JUMP;
import static com.dralatro.tutor.phone.TutorConstant.DATA_TYPE_MOD_NORMAL;
import static com.dralatro.tutor.phone.TutorConstant.DATA_TYPE_MOD_QST;
import static com.dralatro.tutor.phone.TutorConstant.MODULE_ID_WORDS_STUDY;
import static com.dralatro.tutor.phone.TutorConstant.QST_ANS_MAX_NUM;
import static com.dralatro.tutor.phone.TutorConstant.QST_MAX_NUM;
import static com.dralatro.tutor.phone.TutorConstant.SECTNAME_MAX_SIZE;
import static com.dralatro.tutor.phone.TutorConstant.TUTOR_CHINESE;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dralatro.HanziManager.HanziDataManager;
import com.dralatro.chineseStudy.HzBihua;
import com.dralatro.classTeaching.SimpleWordView;
import com.dralatro.dialog.DialogBox;
import com.dralatro.draft.Draft;
import com.dralatro.newasm.NewAsm;
import com.dralatro.note.Note;
import com.dralatro.note.NoteScrollView;
import com.dralatro.parser.TutorCatalog;
import com.dralatro.parser.TutorParser;
import com.dralatro.parser.TutorQstInfo;
import com.dralatro.parser.TutorQstTypeInfo;
import com.dralatro.parser.TutorSect;
import com.dralatro.sound.Sound;
import com.dralatro.tutor.phone.ContentListAdapter;
import com.dralatro.tutor.phone.GamePackage;
import com.dralatro.tutor.phone.LastEnterInfo;
import com.dralatro.tutor.phone.R;
import com.dralatro.tutor.phone.SpellWords;
import com.dralatro.tutor.phone.Utility;
import com.dralatro.tutor.phone.activity.BookActivity;
import com.dralatro.utils.LogHelper;
import com.dralatro.widget.PopWindowDraft;
import com.dralatro.widget.PopWindowHint;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

/**
 * 书本习题部分
 */
public class ContentFragment extends BackPressHandlerFragment implements View.OnClickListener,
        View.OnTouchListener{

    private static String TAG = ContentFragment.class.getSimpleName();
    public static final int MSG_CONTENT_HEIGHT = 3;
    /**
     * Posted 2000 ms after the first draft hint popup appears; the handler dismisses that popup.
     */
    public static final int MSG_DRAFT_HINT = 5;
    /**
     * Handler codes: the first carries old and new explain states in arg1 and arg2, the second
     * triggers playChapterSound.
     */
    private static final int MSG_CARTOON_DSIPLAY = 1;
    private static final int MSG_CHAPTER_SOUND_DSIPLAY = 2;
    private static final int SW_BCMSG_HIDE_IME = 1;
    private static final int SW_BCMSG_TO_FORMULA = 2;
    private static final int SW_BCMSG_TO_ELSE = 3;
    private static final int SW_BCMSG_IME_HEIGHT = 4;
    /**
     * Explain panel states passed through MSG_CARTOON_DSIPLAY; performAnimation acts only on the
     * pair (INVISIBLE, VISIBLE) or its reverse and ignores any other combination.
     */
    private static final int EXPLAIN_INVISIBLE = 3;
    private static final int EXPLAIN_VISIBLE = 4;

    private Context mContext;
    private DrawerLayout mDrawerLayout;

    /**
     * Number of entries in the answer-type table, set by getQstType to a value from 1 to 198;
     * initQstTypeForSurperText sizes its arrays from it.
     */
    private int mQstNumTotal;//显示的总题目数
    /**二进制读取文件*/
    private RandomAccessFile mFileRaf;
    /**
     * A second handle on the same file for the explain view, so each SimpleWordView gets its own
     * RandomAccessFile and its own file position.
     */
    private RandomAccessFile mFileRafExplain;
    /**章的目录信息，节的目录信息*/
    private TutorCatalog mChapterCatalogInfo;
    /**
     * Items of the current chapter shown in the drawer; for non-exam chapters it may be replaced
     * by a merge with an exercise catalog.
     */
    private TutorCatalog mContentCatalogInfo;
    /**
     * Sub-catalog of the selected item; cleared at the start of enterContentCatalogItem and set
     * only when that item has a sub-sect table.
     */
    private TutorCatalog mExerciseCatalogInfo;
    /**试题类型信息*/
    private TutorQstTypeInfo mQstTypeInfo;
    /**
     * Index into mChapterCatalogInfo; used to read the chapter sect, the title text and the video
     * entries.
     */
    private int mChapterCatalogIdx;
    /**
     * Selected drawer entry; -1 means none yet, and enterChapterCatalog then picks one itself.
     */
    private int mContentCatalogIdx;
    /**
     * Nearest entry at level 0 at or before mContentCatalogIdx, found by walking backwards through
     * the catalog levels.
     */
    private int mContentFatherCatalogIdx;
    private ImageView img_draft;
    /** 书籍类型*/
    private int mSubject;
    /**文件名*/
    private String mFileName;
    /**显示容器*/
    private SimpleWordView mSimpleWordView, mExplainSimpleWordView;
    /**讲解容器*/
    private ViewGroup mExplainContainer;
    /**
     * True while a chapter is being entered; it keeps enterContentCatalogItem from playing the
     * module sound and is cleared once delayToPlayChapterSound queues the chapter sound.
     */
    private boolean mIsEnterFromChapter;
    /**
     * Set when an explain slide is posted or starts and cleared when it ends; while set,
     * postCartoonMessage drops new requests.
     */
    private boolean mIsAnimaGoing;

    /**
     * Screen size read in onCreateView; performAnimation uses the height for the start and end
     * offsets of the explain slide.
     */
    private int h_screen = 0;
    private int w_screen = 0;

    /**
     * 音频播放器
     */
    private Sound mSoundPlayer;
    /**
     * Both are created lazily in spellLabelFuncs (character branch and pinyin branch) and are then
     * paused, resumed, stopped and exited together with the other sound sources.
     */
    private HzBihua mHzBihua;
    private NewAsm mNewAsm;

    /**
     * 播放assets中的模块音频
     */
    private MediaPlayer mMediaPlayer;
    /**
     * 显示笔记
     */
    private Note mNote;

    private MsgHandler mMsgHandler;
    private AssetManager mAssetsManager;

    /**
     * Font loaded once from the app assets in onCreate and applied to both SimpleWordView
     * instances.
     */
    private Typeface mTf;
    /**
     * 草稿对应的数据地址
     */
    private int mDraftId;
    private int mSimpleWordViewHeight;
    /**
     * 内容文本大小
     */
    private int mSimpleWordViewTextSize;
    /**
     * 游戏数据地址
     */
    private int mGameDataAdr;
    /**
     * 习题的数量
     */
    private int mQstNum;
    /**
     * 习题信息
     */
    private TutorQstInfo mQstInfo;

    private boolean mIsRestoreAfterKill;
    private boolean mIsRunInBackground;

	private long mLastSystemTime;
	/**
	 * One byte per question, up to QST_MAX_NUM; zeroed whenever a standard content module is
	 * entered.
	 */
	private byte[] mAnsStatePerQst;

	/**
	 * Character data the main view last rendered; it is replaced by each text load, exercise
	 * assembly or spelling load.
	 */
	private char mDataBuf[];
    private char mExplainDataBuf[];
	private View mToolbarView;
    private ContentListAdapter mContentListAdapter;
    /** 根布局*/
    private View mRootView; 
    /**
     * Non-null while a dialog exists; showDlg builds no second one until the button callback
     * clears it.
     */
    private DialogBox mDialog;


    /**
     * Working copies of the one-time preference flags "text_hint" and "draft_hint"; each is
     * written back as false the first time its popup is shown.
     */
    private boolean isFirstIn = true;
    private boolean isFirstShow = true;
    /**
     * Mirrors the pause state and is reported to HzBihua through isPauseState.
     */
    private boolean isPause = false;
    //是否显示视频加载
    private boolean  isVideoEnable= false;
    private TextView tv_handin;
    private TextView tv_redo;
    private TextView tv_parse;
    private TextView tv_explain;
    private TextView tv_wsp;
    private TextView tv_ms;

    /**
     * Set while HzBihua is explaining; while it is set, closing the drawer keeps the drawer key
     * hidden.
     */
    private boolean isExplain = false;

    private SharedPreferences mSharePreferences;

	private Draft mDraft;

    private PopupWindow mPopwindow = null;
    private PopupWindow mPopDraft = null;
    /**
     * Chapter title decoded by updateTitleContent and handed to the HzBihua constructor.
     */
    private String mTitleText = null;

	/**
	 * Created in init on the thread that builds the view, so every message below runs on that
	 * thread's looper.
	 */
	private class MsgHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_CARTOON_DSIPLAY) {
				performAnimation(msg.arg1, msg.arg2);
			} else if (msg.what == MSG_CHAPTER_SOUND_DSIPLAY) {
				playChapterSound();
			} else if (msg.what == 4098) {
				if (mExplainContainer.getVisibility() == View.INVISIBLE) {
					updateExplainContent(msg.arg1);
				    postCartoonMessage(EXPLAIN_INVISIBLE, EXPLAIN_VISIBLE, 0);
                } else {
                    updateExplainContent(msg.arg1);
                }
			} else if (msg.what== MSG_DRAFT_HINT) {
				PopWindowDraft.dismiss();
			}
		}
	}

	/**
	 * Shows or hides both video entries together.
	 */
	private void setVideoVisible(boolean isAble){
		if(isAble){
			mRootView.findViewById(R.id.tv_mssp).setVisibility(View.VISIBLE);
			mRootView.findViewById(R.id.tv_wsp).setVisibility(View.VISIBLE);
		}
		else{
			mRootView.findViewById(R.id.tv_mssp).setVisibility(View.GONE);
			mRootView.findViewById(R.id.tv_wsp).setVisibility(View.GONE);
		}
	}

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);

    }

    /**
     * {@inheritDoc}
     * 获取一些传入的参数
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Argument defaults: subject and chapter index 0, content index -1. The "chapterCatalog"
        // entry must be present, because enterChapterCatalog and updateTitleContent index its
        // arrays.
        super.onCreate(savedInstanceState);
        mContext = getContext();


		Bundle updateBundle = this.getArguments();
		if (updateBundle != null) {
            mSubject = updateBundle.getInt("subject",0);
            mFileName = updateBundle.getString("fileName");
            mChapterCatalogIdx = updateBundle.getInt("chaperCatalogIdx",0);
            mContentCatalogIdx = updateBundle.getInt("contentCatalogIdx",-1);
            mChapterCatalogInfo = (TutorCatalog) updateBundle.getSerializable("chapterCatalog");
		}
        
        // The dimension resource is read in pixels and truncated to an int before it is passed to
        // the views as font size.
        mSimpleWordViewTextSize = (int) mContext.getResources().getDimension(R.dimen.simplewordview_text_size);
        mTf = Typeface.createFromAsset(mContext.getAssets(), "fonts/dralatro_code.ttf");

        // Private preferences file that holds the one-time hint flags.
        mSharePreferences = getActivity().getSharedPreferences("tutor_user",
				getActivity().MODE_PRIVATE);
    }

    /**
     * {@inheritDoc}
     * 查找控件，并设置监听
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

    	// The toolbar controls belong to the activity window, not to this fragment's layout, so
    	// they are looked up there and routed to this fragment's onClick.
    	img_draft=(ImageView) getActivity().getWindow().findViewById(R.id.img_draft);
		tv_handin=(TextView) getActivity().getWindow().findViewById(R.id.tv_handin);
		tv_redo=(TextView) getActivity().getWindow().findViewById(R.id.tv_redo);
		tv_parse=(TextView) getActivity().getWindow().findViewById(R.id.tv_parse);
		tv_explain=(TextView) getActivity().getWindow().findViewById(R.id.tv_explain);
		img_draft.setOnClickListener(this);
		tv_handin.setOnClickListener(this);
		tv_redo.setOnClickListener(this);
		tv_parse.setOnClickListener(this);
		img_draft.setSelected(false);
		// Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.fragment_content, container, false);
        mDrawerLayout = (DrawerLayout) mRootView.findViewById(R.id.drawer_layout);
        // The drawer stays locked closed until enterChapterCatalog finds catalog entries and
        // unlocks it.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        // The host is cast to BookActivity to read its video flag; the video entries get click
        // handling only when that flag is set.
        BookActivity ac=(BookActivity) getActivity();
		if(ac.isVideoEnable) {
			setVideoVisible(true);
			isVideoEnable=true;
			mRootView.findViewById(R.id.tv_mssp).setOnClickListener(this);
			mRootView.findViewById(R.id.tv_wsp).setOnClickListener(this);
		}
		else {
			isVideoEnable=false;
			setVideoVisible(false);
		}

        bIsDrawerLayoutAnble = false;
        WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        w_screen = wm.getDefaultDisplay().getWidth();
        h_screen = wm.getDefaultDisplay().getHeight();

        mDrawerKey = (ImageButton)mRootView.findViewById(R.id.btn_drawer_key);
        // The drawer key stays hidden until enterChapterCatalog knows the chapter has catalog
        // entries.
        mDrawerKey.setVisibility(View.INVISIBLE);
        mDrawerKey.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				mDrawerLayout.openDrawer(Gravity.START);  
			}

        });

        mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {

			@Override
			public void onDrawerStateChanged(int newState) {

			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
		    	if(bIsDrawerLayoutAnble){
			    	float mContent = drawerView.getWidth() * slideOffset; 
		    	}
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				mDrawerKey.setVisibility(View.GONE);
				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				if(isDraftShow||isExplain){
					mDrawerKey.setVisibility(View.GONE);
				}else {
					mDrawerKey.setVisibility(View.VISIBLE);
				}
			}
        });

        // init needs mRootView, mDrawerKey and the toolbar views, so it must run after all of them
        // are assigned.
        init();
        return mRootView;
    }
    
    private boolean isDraftShow = false;
    private ImageButton mDrawerKey;
	private boolean bIsDrawerLayoutAnble = false;

    /**
     * Called from onResume when the screen is not locked and from the unlock broadcast, so a
     * return to a locked screen delays the restart until unlock. The whole body is skipped while
     * HzBihua is explaining, and players are resumed only when the data check reports an update.
     */
    private void resume() {
    	isPause = false;
    	mIsRunInBackground = false;
		mLastSystemTime = System.currentTimeMillis();
        if (mHzBihua==null||!mHzBihua.statusExplain()) {
            HanziDataManager.updateCheck(mContext, new HanziDataManager.UpdateListener() {
                @Override
                public void updataFinish(boolean isDataUpdate) {
                    if (isDataUpdate) {
                        if (mHzBihua!=null) {
                            mHzBihua.resume();
                        }
                        if (mNewAsm != null) {
                            mNewAsm.resume();
                        }
                        resumeSwSound();
                    }
                }
            },true);

            // Re-enables all four game tiles, because tapping one tile disables the other three.
            getActivity().findViewById(mGameRelativeIds[0]).setClickable(true);
            getActivity().findViewById(mGameRelativeIds[1]).setClickable(true);
            getActivity().findViewById(mGameRelativeIds[2]).setClickable(true);
            getActivity().findViewById(mGameRelativeIds[3]).setClickable(true);
        }
    }

    @Override
    public void onResume() {
        // If the keyguard is up, resume is left to ScreenActionReceiver when it gets
        // ACTION_USER_PRESENT.
        KeyguardManager keyguardManager = (KeyguardManager)getActivity().getSystemService(Context.KEYGUARD_SERVICE);
        if(!keyguardManager.inKeyguardRestrictedInputMode()){
            resume();
        }

        // The receiver is registered on each resume and unregistered and set to null in onPause,
        // so registrations stay paired across the lifecycle.
        if (screenActionReceiver == null) {
            screenActionReceiver = new ScreenActionReceiver();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_USER_PRESENT);//解锁
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        getActivity().registerReceiver(screenActionReceiver, filter);
        super.onResume();
    }

    @Override
    public void onPause() {
    	super.onPause();

        // Both flags are read later: mIsRunInBackground keeps the chapter and module sounds from
        // starting, and isPause is reported to HzBihua.
        mIsRunInBackground = true;
        isPause = true;
		
		if (mSoundPlayer != null) {
			mSoundPlayer.stop();
		}

		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
		}

		if (mHzBihua!=null)
		{
			mHzBihua.pause();
		}
        if (mNewAsm != null)
        {
            mNewAsm.pause();
        }
        pauseSwSound();

		// Stores the subject, file, both catalogs and both indices so the reading position can be
		// restored later; the last argument is always 0 here.
		LastEnterInfo.saveLastEnterInfo(mContext, mSubject, mFileName, mChapterCatalogInfo, mContentCatalogInfo, mChapterCatalogIdx,
				mContentCatalogIdx, 0);

		if (screenActionReceiver != null) {
			getActivity().unregisterReceiver(screenActionReceiver); //解除广播接收器
			screenActionReceiver = null;
		}
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("contentIdx", mContentCatalogIdx);
    }

    /**
     * Back is handled in priority order: HzBihua first, then an open draft, then an open drawer.
     * Only when none of them consumes it are the toolbar controls hidden and the result of the
     * parent class returned; the earlier branches report true.
     */
    @Override
    public boolean onBackPressed(){
		boolean result=true;
		if (mHzBihua != null && mHzBihua.onBackPressed()) {
            if(mDrawerKey.getVisibility()==View.GONE){
                mDrawerKey.setVisibility(View.VISIBLE);
            }
        } else if (mDraft != null && mDraft.isDraftVisible()) {
			img_draft.setSelected(false);
			isDraftShow= false;
			tv_handin.setVisibility(View.VISIBLE);
			mDraft.closeDraft();
			// Exam chapters never unlock the drawer, so their drawer key stays hidden after the
			// draft closes.
			if (mCurChapterCatalogSect.mType != DATA_TYPE_EXAM) {
				mDrawerKey.setVisibility(View.VISIBLE);
			}
		} else if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
			mDrawerLayout.closeDrawers();

		} else {
			img_draft.setSelected(false);
			isDraftShow= false;
			img_draft.setVisibility(View.GONE);
			tv_handin.setVisibility(View.GONE);
			tv_redo.setVisibility(View.GONE);
			tv_explain.setVisibility(View.GONE);
			 result=super.onBackPressed();
		}
		return result;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "ContentActivity onDestroy");
        // Players are released and set to null, the views and helpers are told to exit, and both
        // file handles are closed; a close failure is only printed.
        if (mSoundPlayer != null) {
        	mSoundPlayer.release();
        	mSoundPlayer = null;
        }
        if (mMediaPlayer != null) {
        	mMediaPlayer.release();
        	mMediaPlayer = null;
        }
        if (mSimpleWordView != null) {
        	mSimpleWordView.swExit();
        }
        if(mExplainSimpleWordView != null){
        	mExplainSimpleWordView.swExit();
        }

		if (mHzBihua != null) {
			mHzBihua.exit();
		}

        if (mNewAsm != null){
            mNewAsm.exit();
        }

        if (mFileRaf != null) {
        	try {
        		mFileRaf.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
        if (mFileRafExplain != null){
            try {
                mFileRafExplain.close();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        if (mDraft != null) {
            mDraft.closeDraft();
            mDraft.exitDraft();
        }
        // Stops the background check that resume starts through HanziDataManager.updateCheck.
        HanziDataManager.stopCheckThread();
    }
    
    private boolean isInputModeOpen() {
    	View view = getActivity().getWindow().peekDecorView(); 
		LogHelper.d(TAG,"is not null "+(view!=null)+","+(view != null ? view.getVisibility() : -1));
    	if(view != null && view.getVisibility() == View.VISIBLE) {
    		return true;
    	}
    	return false;
    }
    
    private void init() {
        // The handler must exist before the main view is configured, because the view is given it
        // as SW_PARAM_MSGHANDLER.
        mMsgHandler = new MsgHandler();

       	// One answer-state byte per question, up to QST_MAX_NUM.
       	mAnsStatePerQst = new byte[QST_MAX_NUM];
		
		ImageButton imageButton = (ImageButton) mRootView.findViewById(R.id.btn_explain_esc);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		initGameButtons();
		mExplainContainer = (ViewGroup)mRootView.findViewById(R.id.explain_container);
		mExplainContainer.setOnTouchListener(this);

        // An open failure is only logged; the handle then stays null and is still passed to
        // swInit.
        if (mFileRaf == null) {
			try {
				mFileRaf = new RandomAccessFile(mFileName, "r");
			} catch (Exception e) {
				e.printStackTrace();
			}
        }

        if (mFileRafExplain == null){
            try {
                mFileRafExplain = new RandomAccessFile(mFileName, "r");
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        
		// The main view gets the file handle, the message handler, the font size and the font, and
		// its sound callback stops every player.
		mSimpleWordView = (SimpleWordView)mRootView.findViewById(R.id.main_content);
		mSimpleWordView.swInit(mFileRaf);
		mSimpleWordView.swSet(SimpleWordView.SwParam.SW_PARAM_MSGHANDLER, mMsgHandler);
	  	mSimpleWordView.swSet(SimpleWordView.SwParam.SW_PARAM_FONTSIZE, mSimpleWordViewTextSize);
	    mSimpleWordView.swSet(SimpleWordView.SwParam.SW_PARAM_FONTTYPE, mTf);

		mSimpleWordView.setSoundCallBack(new SimpleWordView.SwCallBackStopSound() {
	        @Override
	        public void stopSound() {
	        	stopAllSounds();
	        }
	    });

	    // The view is given the full display height in pixels from the window's display metrics.
	    DisplayMetrics displayMetrics = new DisplayMetrics();   //获取窗口数据结构  
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics); //获取屏幕的大小  
        mSimpleWordView.swSet(SimpleWordView.SwParam.SW_PARAM_WND_HEIGHT, displayMetrics.heightPixels);

        mSimpleWordView.swSet(SimpleWordView.SwParam.SW_PARAM_LAYOUT_PARAMS, true);
		mSimpleWordView.swSet(SimpleWordView.SwParam.SW_PARAM_PHONETIC, true);
		// getViewHeight posts MSG_CONTENT_HEIGHT after 100 ms. Scrolling and the visible height
		// both go through the NoteScrollView, and the reported height is 0 when that view is
		// missing.
		mSimpleWordView.setCommonCallBack(new SimpleWordView.SwCallBackCommon() {
			
			@Override
			public void showFormulaBtn(boolean isvisible) {
			}
			
			@Override
			public void getViewHeight(int height) {
				Message msg = new Message();
				msg.what = MSG_CONTENT_HEIGHT;
				msg.arg1 = height;
				mMsgHandler.sendMessageDelayed(msg, 100);
			}

			@Override
			public void onScrollTo(int dest) {
				NoteScrollView noteScroll = (NoteScrollView)mRootView.findViewById(R.id.note_scroll);
	        	if (noteScroll != null) {
	        		noteScroll.smoothScrollTo(0, dest);
	        	}
			}

			@Override
			public int getViewVisualHeight() {
				int height = 0;
				NoteScrollView noteScroll = (NoteScrollView)mRootView.findViewById(R.id.note_scroll);
	        	if (noteScroll != null) {
	        		height = noteScroll.getHeight();
	        	}
	        	return height;
			}
		});
		
        // The scroll view hosting the main content is linked to it, with its scroll speed reduced
        // by a factor of 2.0.
        NoteScrollView noteScroll = (NoteScrollView)mRootView.findViewById(R.id.note_scroll);
        if (noteScroll != null) {
        	noteScroll.setSimpleView(mSimpleWordView);
        	noteScroll.setScrollSpeedReduce(2.0f);
        }
		
		// The explain view reads from its own file handle and gets no message handler, unlike the
		// main view.
		mExplainSimpleWordView = (SimpleWordView)mRootView.findViewById(R.id.explain_content);
		mExplainSimpleWordView.swInit(mFileRafExplain);
		mExplainSimpleWordView.swSet(SimpleWordView.SwParam.SW_PARAM_FONTSIZE, mSimpleWordViewTextSize);
		mExplainSimpleWordView.swSet(SimpleWordView.SwParam.SW_PARAM_FONTTYPE, mTf);
		mExplainSimpleWordView.setSoundCallBack(new SimpleWordView.SwCallBackStopSound() {
	        @Override
	        public void stopSound() {
	        	stopAllSounds();
	        }
	    });

		// Each view receives the other's callback object, so either one can reach its partner.
		if (mSimpleWordView != null) {
			mExplainSimpleWordView.setOtherCallBack(mSimpleWordView.getSelfCallBack());
			mSimpleWordView.setOtherCallBack(mExplainSimpleWordView.getSelfCallBack());
		}
		// The flag is cleared first; enterChapterCatalog sets it again. A failed entry is only
		// logged, which leaves the fragment showing an empty layout.
		mIsEnterFromChapter = false;
        if (enterChapterCatalog(mChapterCatalogIdx, true) == false) {
        	Log.i(TAG, "onCreate err-1-");
        }
	}

	/**
	 * 进入章节的目录
	 */
	private boolean enterChapterCatalog(int chapterCatalogIdx, boolean bFirstEnter) {
		// The title is refreshed first, and the chapter-entry flag lets the first content item
		// wait for the chapter sound. Entry fails if the chapter sect cannot be read, has no
		// sub-sect table, or its content catalog cannot be parsed.
		updateTitleContent();
		mIsEnterFromChapter = true;
		mCurChapterCatalogSect = TutorParser.getSect(mFileName, mChapterCatalogInfo.mSectAdr[chapterCatalogIdx]);
		if (mCurChapterCatalogSect == null) {
			Log.e(TAG, "enterChapterCatalog err-1-");
			return false;
		}
		if (mCurChapterCatalogSect.mSubSectTableAdr == 0) {
			Log.e(TAG, "enterChapterCatalog err-2-");
			return false;
		}
		mContentCatalogInfo = TutorParser.parserContentCatalog(mFileName, mSubject, mChapterCatalogInfo.mSectAdr[chapterCatalogIdx]);
		if (mContentCatalogInfo == null) {
			Log.e(TAG, "enterChapterCatalog err-3-");
			return false;
		}
		
		if(mCurChapterCatalogSect.mType != DATA_TYPE_EXAM){
			// Only the first entry with module id 1025 is handled: its exercise catalog is parsed
			// and merged into the content catalog under that id. If that parse fails, the catalog
			// is left as it was.
			for (int index = 0; index < mContentCatalogInfo.mModuleId.length; index++) {
				if (mContentCatalogInfo.mModuleId[index] == 1025) {
					mExerciseCatalogInfo = TutorParser.parserExerciseCatalog(mFileName, mSubject,
							mContentCatalogInfo.mSectAdr[index]);
					if (mExerciseCatalogInfo != null) {
						mContentCatalogInfo = TutorCatalog.mergeTwoCatalog(mContentCatalogInfo, mExerciseCatalogInfo, 1025);
					}
					break;
				}
			}
			ListView listView = (ListView) mRootView.findViewById(R.id.list_content);
			// The drawer is unlocked and its key shown only when the chapter has at least one
			// catalog entry.
			if (mContentCatalogInfo != null && mContentCatalogInfo.mModuleId.length != 0) {
				mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.START);
				bIsDrawerLayoutAnble = true;
				mDrawerKey.setVisibility(View.VISIBLE);
			}
			mContentListAdapter = new ContentListAdapter(mContext, mContentCatalogInfo);
			listView.setAdapter(mContentListAdapter);
			// A tapped entry becomes the selection and is entered, and the drawer closes only when
			// entering succeeds.
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					mContentCatalogIdx = position;
					mContentListAdapter.setSelItem(mContentCatalogIdx);
					if (enterContentCatalogItem(mContentCatalogIdx)) {
						mDrawerLayout.closeDrawers();
					}
				}
			});
			// A saved index is kept only if it is in range and clickable; otherwise the first 1026
			// entry is chosen, then the first clickable one. For example, with module ids {1025,
			// 1026, 1027} and an index of -1, the result is 1.
			if (mContentCatalogIdx >= mContentCatalogInfo.mModuleId.length
					|| (mContentCatalogIdx >= 0 
					&& mContentCatalogInfo.mClickable[mContentCatalogIdx] == false)) {
				mContentCatalogIdx = -1;
			}
			if (mContentCatalogIdx == -1) {
				for (int index = 0; index < mContentCatalogInfo.mModuleId.length; index++) {
					if (mContentCatalogInfo.mModuleId[index] == 1026) {
						mContentCatalogIdx = index;
						break;
					}
				}
			}
			if (mContentCatalogIdx == -1) {
				for (int index = 0; index < mContentCatalogInfo.mModuleId.length; index++) {
					if (mContentCatalogInfo.mClickable[index] == true) {
						mContentCatalogIdx = index;
						break;
					}
				}
			}
			// The loop does not run when no index was found; if no level-0 entry lies at or before
			// the index, the father index keeps its previous value.
			for (int index = mContentCatalogIdx; index >= 0; index--) {
				if (mContentCatalogInfo.mLevel[index] == 0) {
					mContentFatherCatalogIdx = index;
					break;
				}
			}
			if (mContentCatalogIdx == -1 || mContentFatherCatalogIdx == -1) {
				return false;
			} else {
				mContentListAdapter.setSelItem(mContentCatalogIdx);

				// After a successful entry, module 1025 and the words-study module clear the
				// chapter flag without sound; every other module queues the chapter sound 100 ms
				// later.
				if (enterContentCatalogItem(mContentCatalogIdx)) {
					if (mContentCatalogInfo.mModuleId[mContentCatalogIdx] == 1025
							|| mContentCatalogInfo.mModuleId[mContentCatalogIdx] == MODULE_ID_WORDS_STUDY) {
						mIsEnterFromChapter = false;
					} else {
						delayToPlayChapterSound(100);
					}
					return true;
				}
			}
		}
		else {

			// Exam chapters skip the drawer: the answer-type table is read and handed to the view,
			// and then the entire exam is assembled as one exercise buffer.
			if (!getQstType(true)) {//获取试题类型信息
                Log.e(TAG, "enterChapterCatalog-err-5-");
                return false;
            }

            if(!initQstTypeForSurperText()) {
                Log.e(TAG, "enterChapterCatalog-err-7-");
                return false;
            }
			showContainer(R.id.content_container);
			updateExercises(true);
		}
		return true;
	}

	/**
	 * Resets per-item state, stops every sound, validates the index, loads the sect and, when it
	 * has a sub-sect table, its exercise sub-catalog, then routes by module id. It returns false
	 * on any read or validation failure.
	 */
	private boolean enterContentCatalogItem(int contentCatalogIdx) {
		mQstNum = 0;
		mExerciseCatalogInfo = null;

		stopAllSounds();
		stopSwSound();
		// Leaves whatever interactive mode the main view was in before new data is loaded.
		mSimpleWordView.swCommand(SimpleWordView.SwCmd.EXIT_SOMETHING, null);
		if (mContentCatalogInfo == null || mContentCatalogInfo.mSectAdr == null
				|| contentCatalogIdx < 0 || contentCatalogIdx >= mContentCatalogInfo.mModuleId.length) {
			Log.i(TAG, "enterContentCatalogItem contentCatalogIdx=" + contentCatalogIdx);

			return false;
		}
		mCurContentCatalogSect = TutorParser.getSect(mFileName, mContentCatalogInfo.mSectAdr[contentCatalogIdx]);
		if (mCurContentCatalogSect == null) {
			Log.e(TAG, "enterContentCatalogItem err-1-");
			return false;
		}

		if (mCurContentCatalogSect.mSubSectTableAdr != 0) {
			// Items with a sub-sect table must have a name shorter than SECTNAME_MAX_SIZE and an
			// exercise catalog with at least one type entry.
			if(mCurContentCatalogSect.mNameSize >= SECTNAME_MAX_SIZE) {
				Log.e(TAG, "enterContentCatalogItem-err-1-");
				return false;
			}
			mExerciseCatalogInfo = TutorParser.parserExerciseCatalog(mFileName, mSubject,
					mContentCatalogInfo.mSectAdr[contentCatalogIdx]);
			Log.i(TAG, "enterContentCatalogItem-2-mExerciseCatalogInfo="+mExerciseCatalogInfo);
			if (mExerciseCatalogInfo == null || mExerciseCatalogInfo.mType == null
					|| mExerciseCatalogInfo.mType.length == 0) {
				Log.e(TAG, "enterContentCatalogItem-err-2-");
				return false;
			}
		}
		if (mNewAsm!=null) {
            mNewAsm.newAsmSetVisibility(false);
        }

		LogHelper.i(TAG,"mModuleId=="+mCurContentCatalogSect.mModuleId+"mType:"+mCurContentCatalogSect.mType);

		// Normal modules with id 0x100 or 0x200 hide the video entries; any other item shows them
		// when video is enabled.
		if (mCurContentCatalogSect.mType == DATA_TYPE_MOD_NORMAL&&(mCurContentCatalogSect.mModuleId == 0x100||mCurContentCatalogSect.mModuleId == 0x200)){
			mRootView.findViewById(R.id.tv_mssp).setVisibility(View.GONE);
			mRootView.findViewById(R.id.tv_wsp).setVisibility(View.GONE);
		}else if(isVideoEnable){
			mRootView.findViewById(R.id.tv_mssp).setVisibility(View.VISIBLE);
			mRootView.findViewById(R.id.tv_wsp).setVisibility(View.VISIBLE);
		}

		// The listed ids go through the text and exercise path, 1794 through the games path, 1025
		// is only logged, and any other id through the words-study path.
		switch (mCurContentCatalogSect.mModuleId) {
		case 256:
		case 512:
		case 769:
		case 770:
		case 771:
		case 1026:
		case 1027:
		case 1028:
		case 1029:
		case 1030:
		case 1031:
		case 1032:
		case 1281:
		case 1282:
		case 1283:
		case 1537:
		case 1538:
		case 1793:
		case 1795:
		case 2048:
		case 2304:
		case 2560:
		case 2816:
			// When the draft is open, selecting an item only closes the draft, leaves the current
			// content on screen and still returns true.
			if (mDraft != null && mDraft.isDraftVisible()) {
				mDraft.closeDraft();
            } else {
            	updateTitleContent();
            	img_draft.setVisibility(View.GONE);
            	tv_handin.setVisibility(View.GONE);
				tv_redo.setVisibility(View.GONE);
				tv_parse.setVisibility(View.GONE);
				tv_explain.setVisibility(View.GONE);
            	showContainer(R.id.content_container);

                for (int index = 0; index < mAnsStatePerQst.length; index++) {
                	mAnsStatePerQst[index] = 0;
            	}

                // When the item is entered from the chapter, the module sound is skipped because
                // the delayed chapter sound plays instead.
                if (mIsEnterFromChapter == false) {
                	playModuleSound();
                }

                if(mCurContentCatalogSect.mType == DATA_TYPE_MOD_NORMAL ||
						mCurContentCatalogSect.mType == DATA_TYPE_MOD_QST){

	                // Question modules need a valid answer-type table before anything is rendered.
	                if (mCurContentCatalogSect.mType == DATA_TYPE_MOD_QST) {
		                
						if (!getQstType(false)) {//获取试题类型信息
			                Log.e(TAG, "enterContentCatalogItem-err-10-");
			                return false;
			            }
						
						if(!initQstTypeForSurperText()) {
			                Log.e(TAG, "enterContentCatalogItem-err-11-");
			                return false;
			            }
					}

					// Without a sub-catalog, a normal module shows text read at the sect address
					// plus the content offset; for example, a sect at 0x1000 with offset 0x40
					// reads its length at 0x1040.
					if (mExerciseCatalogInfo == null) {
	                    setViewVisible(R.id.content_container, View.VISIBLE);

						// In the Chinese subject, module 1026 shows a hint popup once, and the
						// flag is stored as false before the popup appears.
						if (mCurContentCatalogSect.mModuleId == 1026
								&& mSubject == TUTOR_CHINESE){
							isFirstIn =mSharePreferences.getBoolean("text_hint",true);

							if(isFirstIn){
								isFirstIn =false;
				        		SharedPreferences.Editor editor = mSharePreferences.edit();
								editor.putBoolean("text_hint", isFirstIn);
								editor.commit();
								PopWindowHint.showSortDisWindow(mPopwindow, getActivity(), this);
							}

						}


	                    if (mCurContentCatalogSect.mType == DATA_TYPE_MOD_NORMAL) {
							if (mCurContentCatalogSect.mContentAdr == 0) {
								Log.e(TAG, "enterContentCatalogItem-err-13-");
								return false;
							}
							int contentAdr = mContentCatalogInfo.mSectAdr[mContentCatalogIdx]
									+ mCurContentCatalogSect.mContentAdr;

							return showContent(contentAdr);
						}
	                    if (mCurContentCatalogSect.mType == DATA_TYPE_MOD_QST) {
							if (mCurContentCatalogSect.mQstTableAdr == 0) {
								Log.e(TAG, "enterContentCatalogItem-err-14-");
								return false;
							}
							return updateExercises(false);
						}
					} else {
						// With a sub-catalog present, only question modules are rendered; other
						// types show nothing new.
						if (mCurContentCatalogSect.mType == DATA_TYPE_MOD_QST) {
							return updateExercises(false);

						} else {
							short mType = mCurContentCatalogSect.mType;
						}
					}
				} else if (mCurContentCatalogSect.mType == DATA_TYPE_MOD_JUMP) {
					Log.e(TAG, "enterContentCatalogItem-jump happen-");
				}
            }
            break;

		// The game data type word sits 4 bytes past the content start. For a sect at 0x2000 with
		// content offset 0x10, it is read at 0x2014, and a DATA_TYPE_GAME value places the data at
		// 0x2018.
		case 1794:
			if (mDraft != null && mDraft.isDraftVisible()) {
				mDraft.closeDraft();
			} else {
				updateTitleContent();
				img_draft.setVisibility(View.GONE);
				tv_handin.setVisibility(View.GONE);
				tv_redo.setVisibility(View.GONE);
				tv_parse.setVisibility(View.GONE);
				tv_explain.setVisibility(View.GONE);
				showContainer(R.id.games_container);
				if (mIsEnterFromChapter == false) {
					playModuleSound();
				}
				mSimpleWordView.swSet(SimpleWordView.SwParam.SW_PARAM_CLEARINFO, 0);
				mSimpleWordView.swSet(SimpleWordView.SwParam.SW_PARAM_SHOWMODE, (short) 1);
				int adr = mContentCatalogInfo.mSectAdr[mContentCatalogIdx]
						+ mCurContentCatalogSect.mContentAdr + 4;
				int gameDataType = TutorParser.readInt(mFileName, adr);
				if(gameDataType == DATA_TYPE_GAME) {
					mGameDataAdr = adr+4;	
				}else{
					Log.e(TAG, "enterContentCatalogItem-game-err-");
					mGameDataAdr= 0;
				}
			}
			break;

		case 1025:
			Log.e(TAG, "enterContentCatalogItem--err-31-");
			break;

		// The explain button appears only for sects of type 50, and only the words-study module id
		// loads content; the result of spellLabelFuncs is not used.
		default:
           	if (mDraft != null && mDraft.isDraftVisible()) {
				mDraft.closeDraft();
            } else {
            	updateTitleContent();
            	img_draft.setVisibility(View.GONE);
            	tv_handin.setVisibility(View.GONE);
				tv_redo.setVisibility(View.GONE);
				tv_parse.setVisibility(View.GONE);
				if(mCurContentCatalogSect.mType==50) {
					tv_explain.setVisibility(View.VISIBLE);
				}else{
					tv_explain.setVisibility(View.GONE);
				}

				if (mContentCatalogInfo.mModuleId[contentCatalogIdx] == MODULE_ID_WORDS_STUDY){
					stopAllSounds();
					stopSwSound();
					if (mNote != null) {
						mNote.perform(Note.PerformType.PerformNoteSwitching);
					}
					spellLabelFuncs(contentCatalogIdx);
				}else{
					Log.e(TAG, "enterContentCatalogItem--err-32-" + mCurContentCatalogSect.mModuleId);
				}
            }
			break;
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Hand-in and parse both switch the view to show mode 3 and leave only the redo
			// control visible.
			case R.id.tv_handin:
				img_draft.setVisibility(View.GONE);
				tv_parse.setVisibility(View.GONE);
				tv_handin.setVisibility(View.GONE);
				tv_redo.setVisibility(View.VISIBLE);
				stopAllSounds();
				mSimpleWordView.swSet(SimpleWordView.SwParam.SW_PARAM_SHOWMODE, 3);
				mSimpleWordView.swUpdateWnd(0);
				break;
			case R.id.tv_redo:
				// Redo clears the view's info and returns it to show mode 1, restoring the draft
				// and hand-in controls.
				img_draft.setVisibility(View.VISIBLE);
				tv_handin.setVisibility(View.VISIBLE);
				tv_parse.setVisibility(View.GONE);
				tv_redo.setVisibility(View.GONE);
				stopAllSounds();
				mSimpleWordView.swSet(SimpleWordView.SwParam.SW_PARAM_CLEARINFO, 0);
				mSimpleWordView.swSet(SimpleWordView.SwParam.SW_PARAM_SHOWMODE, (short) 1);
				mSimpleWordView.swUpdateWnd(0);
				break;
			case R.id.tv_parse:
				tv_parse.setVisibility(View.GONE);
				tv_handin.setVisibility(View.GONE);
				tv_redo.setVisibility(View.VISIBLE);
				stopAllSounds();
				mSimpleWordView.swSet(SimpleWordView.SwParam.SW_PARAM_SHOWMODE, 3);
				mSimpleWordView.swUpdateWnd(0);
				break;
			case R.id.img_draft:
				// isDraftShow drives the toggle. If the draft is already on screen while the flag
				// is false, this tap only closes it and the flag stays false.
				if (!isDraftShow) {
					img_draft.setSelected(true);
					tv_handin.setVisibility(View.GONE);
					tv_redo.setVisibility(View.GONE);
					mDrawerKey.setVisibility(View.GONE);
					if (mDraft != null && mDraft.isDraftVisible()) {
						mDraft.closeDraft();
						break;
                	}else{
                		        //隐藏软键盘  
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);


						boolean spaceTooSmall = false;

						// The draft is created once; its close callback unlocks the drawer again
						// only if enterChapterCatalog had unlocked it.
						if (mDraft == null) {

							mDraft = new Draft(mContext);
							mDraft.setDraftCloseCallback(new Draft.DraftCloseCallback() {
								@Override
								public void draftClose() {
									if (bIsDrawerLayoutAnble) {
                                        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED,Gravity.START);
                                    }
								}
							});
						}

						ViewGroup layoutViewGroup = (ViewGroup)mRootView.findViewById(R.id.content_layout);
						if (layoutViewGroup != null) {
							// The drawer stays locked while the draft covers the content layout.
							mDraft.updateDraft(layoutViewGroup, mFileName, mDraftId, spaceTooSmall);
							mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
						} else {
                	    	Log.e(TAG, "draft father viewGroup == null");
						}
					}

					isDraftShow= true;

					// The draft hint appears only the first time, and MSG_DRAFT_HINT dismisses it
					// 2000 ms later.
					isFirstShow =mSharePreferences.getBoolean("draft_hint",true);

					if(isFirstShow){
						isFirstShow =false;
						SharedPreferences.Editor editor = mSharePreferences.edit();
						editor.putBoolean("draft_hint", isFirstShow);
						editor.commit();
						PopWindowDraft.showSortDisWindow(mPopDraft, getActivity());
						Message msg = new Message();
						msg.what = MSG_DRAFT_HINT;
						mMsgHandler.sendMessageDelayed(msg, 2000);
					}


				} else {
					img_draft.setSelected(false);
					tv_handin.setVisibility(View.VISIBLE);
					isDraftShow= false;


            		// Closing the draft from this button also calls exitDraft; closing it with
            		// Back calls closeDraft alone.
            		mDraft.closeDraft();
					mDraft.exitDraft();


					if (mCurChapterCatalogSect.mType != DATA_TYPE_EXAM) {
						mDrawerKey.setVisibility(View.VISIBLE);
					}
            	}
				break;

			case R.id.relative_game1:
				LogHelper.i(TAG, "relative_game1");
				// The tapped tile stays clickable and the other three are disabled until resume
				// enables all four again. The intent carries the book file path and the game data
				// address, and a failed launch shows a toast.
				getActivity().findViewById(mGameRelativeIds[0]).setClickable(true);
				getActivity().findViewById(mGameRelativeIds[1]).setClickable(false);
				getActivity().findViewById(mGameRelativeIds[2]).setClickable(false);
				getActivity().findViewById(mGameRelativeIds[3]).setClickable(false);
				
				if (mGameDataAdr!=0) {
					GamePackage tag = (GamePackage)v.getTag();
				
					Intent intent = new Intent();
					// If the tag's base package is missing, its ".phone" package is tried.
					if(checkPackage(tag.getPackageName())){
						intent.setClassName(tag.getPackageName(),
								tag.getClassName());
					}else{
						intent.setClassName(tag.getPackageName() + ".phone",
								tag.getClassName());
					}
					intent.putExtra("file", mFileName);
					intent.putExtra("adr", mGameDataAdr);
					try {
						startActivity(intent);	
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(mContext, R.string.toast_tag_no_app, Toast.LENGTH_SHORT).show();
					}

				}
				break;
				
			case R.id.relative_game2:
				LogHelper.i(TAG, "relative_game2");
				getActivity().findViewById(mGameRelativeIds[1]).setClickable(true);
				getActivity().findViewById(mGameRelativeIds[0]).setClickable(false);
				getActivity().findViewById(mGameRelativeIds[2]).setClickable(false);
				getActivity().findViewById(mGameRelativeIds[3]).setClickable(false);
				
				if (mGameDataAdr!=0) {
					
					GamePackage tag = (GamePackage)v.getTag();
					Intent intent = new Intent();
					if(checkPackage(tag.getPackageName())){
						intent.setClassName(tag.getPackageName(), tag.getClassName());
					}else{
						intent.setClassName(tag.getPackageName() + ".phone", tag.getClassName());
					}

					intent.putExtra("file", mFileName);
					intent.putExtra("adr", mGameDataAdr);
					try {
						Log.i(TAG, "HHH startActivity");
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(mContext, R.string.toast_tag_no_app, Toast.LENGTH_SHORT).show();
					}
				}
				break;
				
			case R.id.relative_game3:
				LogHelper.i(TAG, "relative_game3");
				getActivity().findViewById(mGameRelativeIds[2]).setClickable(true);
				getActivity().findViewById(mGameRelativeIds[1]).setClickable(false);
				getActivity().findViewById(mGameRelativeIds[0]).setClickable(false);
				getActivity().findViewById(mGameRelativeIds[3]).setClickable(false);
				
				if (mGameDataAdr!=0) {
					GamePackage tag = (GamePackage)v.getTag();
					Intent intent = new Intent();
					if(checkPackage(tag.getPackageName())){
						intent.setClassName(tag.getPackageName(),
								tag.getClassName());
					}else{
						intent.setClassName(tag.getPackageName() + ".phone",
								tag.getClassName());
					}

					intent.putExtra("file", mFileName);
					intent.putExtra("adr", mGameDataAdr);
					try {
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(mContext, R.string.toast_tag_no_app, Toast.LENGTH_SHORT).show();
					}

				}
				break;

			case R.id.relative_game4:

				// Unlike the first three tiles, this one launches the tagged package as it is,
				// without the package check.
				getActivity().findViewById(mGameRelativeIds[3]).setClickable(true);
				getActivity().findViewById(mGameRelativeIds[1]).setClickable(false);
				getActivity().findViewById(mGameRelativeIds[0]).setClickable(false);
				getActivity().findViewById(mGameRelativeIds[2]).setClickable(false);

				if (mGameDataAdr!=0) {
					GamePackage tag = (GamePackage)v.getTag();
					Intent intent = new Intent();
					intent.setClassName(tag.getPackageName(), tag.getClassName());
					intent.putExtra("file", mFileName);
					intent.putExtra("adr", mGameDataAdr);
					try {
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(mContext, R.string.toast_tag_no_app, Toast.LENGTH_SHORT).show();
					}

				}
				break;
			
			case R.id.btn_explain_esc:
				LogHelper.i(TAG,"btn_explain_esc click");
				// Starts the slide-out; the request is dropped if an explain slide is already
				// running.
				postCartoonMessage(EXPLAIN_VISIBLE, EXPLAIN_INVISIBLE, 0);
				break;
			case R.id.tv_mssp:
				mDrawerLayout.closeDrawers();
				BookActivity ac=(BookActivity) getActivity();
				// The video entries use the chapter index, not the content index.
				ac.startVideo(mChapterCatalogIdx);
				break;
			case R.id.tv_wsp:
				mDrawerLayout.closeDrawers();
				BookActivity acc=(BookActivity) getActivity();
				// The video name may hold several names separated by newlines, and only the first
				// is used; a null name is passed through as null.
				String videoName=acc.getKeyps(mChapterCatalogIdx);
				if(videoName!=null){
					String videoNames[]=videoName.split("\\n");
					acc.gotoMidroVideo(videoNames[0]);
				}else {
					acc.gotoMidroVideo(null);
				}
				break;
            case R.id.pop_hint_txt:
                PopWindowHint.dismiss();
                break;
			default:
				break;
		}
	}

	/**
	 * Edit mode shows the draft and hand-in controls; otherwise the title is refreshed and all
	 * three exercise controls are hidden.
	 */
	private void setTestMode(boolean editMode, String text) {
		if (editMode) {
			img_draft.setVisibility(View.VISIBLE);
			tv_handin.setVisibility(View.VISIBLE);
			tv_redo.setVisibility(View.GONE);
		} else {
			updateTitleContent();
			img_draft.setVisibility(View.GONE);
			tv_handin.setVisibility(View.GONE);
			tv_redo.setVisibility(View.GONE);
		}
	}
	
	private boolean mHasGameIconVisible;
	
	/**
	 * Parallel id tables for the four game tiles, indexed by slot number.
	 */
	private int mGameButtonIds[] = new int[]{
			R.id.game_btn_1,
			R.id.game_btn_2,
			R.id.game_btn_3,
			R.id.game_btn_4
	};
	
	private int mGameRelativeIds[] = new int[]{
			R.id.relative_game1,
			R.id.relative_game2,
			R.id.relative_game3,
			R.id.relative_game4
	};
	
	private int mGameNameIds[] = new int[]{
			R.id.tv_game_name1,
			R.id.tv_game_name2,
			R.id.tv_game_name3,
			R.id.tv_game_name4
	};
	
	private int mGameDescIds[] = new int[]{
			R.id.tv_game_desc1,
			R.id.tv_game_desc2,
			R.id.tv_game_desc3,
			R.id.tv_game_desc4
	};
	
	private int mGameClickIds[] = new int[]{
			R.id.tv_gama_click1,
			R.id.tv_gama_click2,
			R.id.tv_gama_click3,
			R.id.tv_gama_click4
	};
	
	/**
	 * Fills the tiles in package order, skipping packages without an icon; the slot number
	 * advances only for a filled tile. The notice stays visible until the first icon is found,
	 * three known package names get bundled art and text, and each filled tile carries its
	 * GamePackage as tag for onClick.
	 */
	private void initGameButtons() {
		ArrayList<GamePackage> packageList = GamePackage.getAllGamesPackage();
		int count = 0;
		mHasGameIconVisible = false;
		if (!mHasGameIconVisible) {
			mRootView.findViewById(R.id.games_notice_tv).setVisibility(View.VISIBLE);
		}
		for (int index = 0; index < packageList.size(); index++) {
			Drawable drawable = GamePackage.getGameIconDrawable(mContext, packageList.get(index));
			if (drawable == null) {
				continue;
			} else {
				mRootView.findViewById(R.id.games_notice_tv).setVisibility(View.INVISIBLE);	
			}
			Button button = (Button)mRootView.findViewById(mGameButtonIds[count]);
			TextView game_name = (TextView)mRootView.findViewById(mGameNameIds[count]);
			TextView game_desc= (TextView)mRootView.findViewById(mGameDescIds[count]);
			TextView tv_gama_click= (TextView)mRootView.findViewById(mGameClickIds[count]);
			RelativeLayout relative = (RelativeLayout)mRootView.findViewById(mGameRelativeIds[count]);
			if(packageList.get(index).getPackageName().equals("com.dralatro.angryradish")){
				button.setBackgroundDrawable(getResources().getDrawable(R.drawable.game_ic_1));
				game_name.setText(getResources().getString(R.string.game_name_1));
				game_desc.setText(getResources().getString(R.string.game_describe_1));
			}else if(packageList.get(index).getPackageName().equals("com.dralatro.cattlefish")){
				button.setBackgroundDrawable(getResources().getDrawable(R.drawable.game_ic_2));
				game_name.setText(getResources().getString(R.string.game_name_2));
				game_desc.setText(getResources().getString(R.string.game_describe_2));
			}else if(packageList.get(index).getPackageName().equals("com.dralatro.sheeppkwolf")){
				button.setBackgroundDrawable(getResources().getDrawable(R.drawable.game_ic_3));
				game_name.setText(getResources().getString(R.string.game_name_3));
				game_desc.setText(getResources().getString(R.string.game_describe_3));
			}
			
			relative.setVisibility(View.VISIBLE);
			relative.setTag(packageList.get(index));
			
			relative.setOnClickListener(this);
			mHasGameIconVisible = true;
			count++;
		}
		
	}

    /**
     * The slide runs 500 ms between a top edge at h_screen-48 and h_screen-48 minus the panel
     * height; with h_screen 1920 and a 600 px panel it moves between 1872 and 1272. Visibility is
     * set right after the animation starts.
     */
    private void performAnimation(int oldState, int newState) {

		Animation translateAnimation = null;
		if (oldState == EXPLAIN_INVISIBLE && newState == EXPLAIN_VISIBLE && mExplainContainer != null) {
			// 讲解可见
			translateAnimation = new TranslateAnimation(0, 0, h_screen-48, h_screen-48-mExplainContainer.getHeight());
			translateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
			translateAnimation.setDuration(500);
			mExplainContainer.startAnimation(translateAnimation);
			mExplainContainer.setVisibility(View.VISIBLE);
			View button = mRootView.findViewById(R.id.btn_explain_esc);

			if (button != null) {
				button.setEnabled(true);
			}
		} else if (oldState == EXPLAIN_VISIBLE && newState == EXPLAIN_INVISIBLE && mExplainContainer != null) {
			// 讲解不可见
			if (mExplainSimpleWordView != null) {
				mExplainSimpleWordView.swCommand(SimpleWordView.SwCmd.SOUND_STOP, null);
			}

			translateAnimation = new TranslateAnimation(0, 0, h_screen-48-mExplainContainer.getHeight(), h_screen-48);
			translateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
			translateAnimation.setDuration(500);
			mExplainContainer.startAnimation(translateAnimation);
			mExplainContainer.setVisibility(View.INVISIBLE);
			View button = mRootView.findViewById(R.id.btn_explain_esc);
			if (button != null) {
				button.setEnabled(false);
			}
		}
		// Clearing the flag when the animation ends allows postCartoonMessage to queue the next
		// slide.
		if (translateAnimation != null) {
			translateAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					mIsAnimaGoing = true;
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					mIsAnimaGoing = false;
				}
			});
		}
	}
    /**
     * Stops the four player objects; sound played inside the two views is stopped separately by
     * stopSwSound.
     */
    private void stopAllSounds() {
    	if (mSoundPlayer != null) {
        	mSoundPlayer.stop();
    	}
    	if (mMediaPlayer != null) {
    		mMediaPlayer.stop();
    	}
    	if (mHzBihua != null){
    		mHzBihua.stop();
    	}
    	if (mNewAsm != null){
    		mNewAsm.stop();
    	}

    }

    private TutorSect mCurChapterCatalogSect;
    private TutorSect mCurContentCatalogSect;
    
    private void playChapterSound() {
    	// Runs from the handler. When the app is in the background, nothing plays. Chapter sound
    	// data is a length word followed by that many bytes; a chapter without sound falls back to
    	// the module sound.
    	TutorSect tempSect = mCurChapterCatalogSect;
    	stopSwSound();
    	if (!mIsRestoreAfterKill) {
    		if (mIsRunInBackground) {
    			Log.i(TAG, "playChapterSound -mIsRunInBackground == true");
    			return;
    		}
    		if (tempSect.mSndAdr != 0) {
        		int len = TutorParser.readInt(mFileName, tempSect.mSndAdr);
        		int start = tempSect.mSndAdr + 4;
        		byte[] data = TutorParser.readBytes(mFileName, start, len);
        		if (mSoundPlayer == null) {
        			mSoundPlayer = new Sound();
        		}
        		if (mSoundPlayer != null) {
        			mSoundPlayer.setDataSource(data);
            		mSoundPlayer.setOnCompletionListener(new Sound.OnCompletionListener() {
    					
    					@Override
    					public void onComplete(Sound sound) {
    					}
    				});
                    mSoundPlayer.start();
        		}
            } else {
                playModuleSound();
            }
    	}
    }
    private void playModuleSound() {
		// Plays sound data stored in the book for the sect, or otherwise an asset named from the
		// module id in hex; module 1026 maps to "sound/0x402.mp3". Module id 0 plays nothing, and
		// asset errors are only logged.
		TutorSect tempSect = mCurContentCatalogSect;
		stopSwSound();
		
		if (mIsRunInBackground) {
			Log.i(TAG, "playModuleSound -mIsRunInBackground == true");
			return;
		}
	
    	if (tempSect.mSndAdr != 0) {
    		int len = TutorParser.readInt(mFileName, tempSect.mSndAdr);
    		int start = tempSect.mSndAdr + 4;
    		byte[] data = TutorParser.readBytes(mFileName, start, len);
    		if (mSoundPlayer == null) {
    			mSoundPlayer = new Sound();
    		}
    		mSoundPlayer.setDataSource(data);
            mSoundPlayer.start();
        } else {
            if (tempSect.mModuleId == 0)
                return;
        	if (mMediaPlayer == null) {
        		mMediaPlayer = new MediaPlayer();
        	}
        	if (mAssetsManager == null) {
        		mAssetsManager = mContext.getAssets();
        	}
        	String fileName = "sound/0x"+Integer.toHexString(tempSect.mModuleId);
        	fileName += ".mp3";
        	try {
        		mMediaPlayer.reset();
				AssetFileDescriptor afd = mAssetsManager.openFd(fileName);
				mMediaPlayer.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength());
				afd.close();
				mMediaPlayer.prepare();
				mMediaPlayer.start();
			} catch (IllegalStateException e) {
				Log.e(TAG, "playModuleSound -err-1-");
				e.printStackTrace();
			} catch (IOException e) {
				Log.e(TAG, "playModuleSound -err-2-");
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "playModuleSound -err-3-");
				e.printStackTrace();
			}
        }
    	// Completion listeners are cleared, so nothing runs when playback ends.
    	if (mSoundPlayer != null) {
    		mSoundPlayer.setOnCompletionListener(null);
    	}
    	if (mMediaPlayer != null) {
    		mMediaPlayer.setOnCompletionListener(null);
    	}
	}
	
	private boolean updateExercises(boolean bExam) {
		// Builds one character buffer for the exercise view: the exam stem, then for each catalog
		// entry a header, its text and its question data. Any read failure or size overflow
		// returns false before the view is touched.
		char[] stemBuf = null, catalogTextBuf = null;
		int stemLen = 0, catalogTextLen = 0;
		int dataLen = 0;
		boolean bRet = true;
		
		showContainer(R.id.content_container);
		if (bExam) {
			setTestMode(true, getActivity().getResources().getString(R.string.tv_test1));
			mSimpleWordView.swSet(SimpleWordView.SwParam.SW_PARAM_CLEARINFO, 0);
			mSimpleWordView.swSet(SimpleWordView.SwParam.SW_PARAM_SHOWMODE, (short) 1);

			// The chapter sect's file address. The stem is read at that address plus the sect's
			// content offset.
			int chapterSectAdr = mChapterCatalogInfo.mSectAdr[mChapterCatalogIdx];
			TutorSect sect = mCurChapterCatalogSect;
	 		if (sect.mContentAdr != 0) {//获取题干内容

	 			// The stored length minus 2 is used as the stem size; values at or below 0 or at
	 			// or above DATA_MAX_SIZE are treated as no stem.
	 			stemLen = TutorParser.readInt(mFileName, sect.mContentAdr + chapterSectAdr) - 2;
    			if (stemLen <= 0 || stemLen >= DATA_MAX_SIZE) {
    				stemLen = 0;
    			}
    			if (stemLen > 0) {
    				stemBuf = TutorParser.readChars(mFileName, sect.mContentAdr + chapterSectAdr + 4, stemLen);
    				if (stemBuf == null) {
    					Log.e(TAG, "showQuestion err-2-");
    					return false;
    				}
    			}
	 		}
		} else {
			// Modules 1029, 1032 and 1283 open directly in show mode 3 and keep the previous info;
			// the others start fresh in mode 1 with the test controls.
			if (checkQstIsExplain(mCurContentCatalogSect.mModuleId)) {
				mSimpleWordView.swSet(SimpleWordView.SwParam.SW_PARAM_SHOWMODE, 3);
			} else {
				mSimpleWordView.swSet(SimpleWordView.SwParam.SW_PARAM_CLEARINFO, 0);
				mSimpleWordView.swSet(SimpleWordView.SwParam.SW_PARAM_SHOWMODE, (short) 1);
			
				LogHelper.i(TAG,"exercise_buttons visible--2");
				
				setTestMode(true, getActivity().getResources().getString(R.string.tv_test2));
			}
		}

		int subNum = 1;
		// An exam uses the chapter's content catalog and a normal item its exercise catalog; with
		// neither, one pass reads the current content sect alone, without header or text.
		TutorCatalog qstCatalog = bExam ? mContentCatalogInfo : mExerciseCatalogInfo;
		char[][] catalogHeadBufs = null, catalogTextBufs = null;
		if (qstCatalog != null) {
			subNum = qstCatalog.mType.length;
			catalogHeadBufs = new char[subNum][];
			catalogTextBufs= new char[subNum][];
		}
		char[][] qstDataBufs = new char[subNum][];
		for (int catalogIdx = 0; catalogIdx < subNum; catalogIdx++) {
			// 当前目录下所有习题数据的大小
			int qstDataLen = 0;
			int sectAdr = qstCatalog != null
					? qstCatalog.mSectAdr[catalogIdx]
					: mContentCatalogInfo.mSectAdr[mContentCatalogIdx];
			TutorSect sect = TutorParser.getSect(mFileName, sectAdr);
			if (sect == null) {
				Log.e(TAG, "getQstIdxPerCatalog--err-1-");
				bRet = false;
				break;
			}
			if (catalogTextBufs != null && sect.mContentAdr != 0) {
				catalogTextBufs[catalogIdx] = null;
				catalogTextLen = TutorParser.readInt(mFileName, sect.mContentAdr + sectAdr);
				if (catalogTextLen == -1) {
					Log.e(TAG, "showQuestion err-4-");
					bRet = false;
					break;
				}
				// Catalog text follows the same rule as the stem: the stored length minus 2, with
				// out-of-range values meaning no text, and the combined size must stay below
				// DATA_MAX_SIZE.
				catalogTextLen -= 2;
				if (catalogTextLen <= 0 || catalogTextLen >= DATA_MAX_SIZE) {
					catalogTextLen = 0;
				}
				if (catalogTextLen > 0) {
					if (stemLen+catalogTextLen >= DATA_MAX_SIZE) {
						Log.e(TAG, "showQuestion err-5-");
						bRet = false;
						break;
					}
					catalogTextBuf = TutorParser.readChars(mFileName, sect.mContentAdr + sectAdr + 4, catalogTextLen);
					if (catalogTextBuf == null) {
						Log.e(TAG, "showQuestion err-6-");
						bRet = false;
						break;
					}
					catalogTextBufs[catalogIdx] = catalogTextBuf;
					dataLen += catalogTextBufs[catalogIdx].length;
					Log.i(TAG, "append len="+catalogTextBufs[catalogIdx].length);
				}
			}
			int qstTableAdr = sectAdr + sect.mQstTableAdr;
			// The table starts with a question count, accepted from 1 to 198, followed by the
			// entries.
			int qstNum = TutorParser.readInt(mFileName, qstTableAdr);
			
			if (qstNum <= 0 || qstNum >= 199) {
				Log.e(TAG, "getQstIdxPerCatalog--err-3-");
				bRet = false;
				break;
			}
			// Each question entry in the table is 24 bytes long, so N questions need N*24 bytes.
			short[] qstInfoBuf = TutorParser.readShorts(mFileName, qstTableAdr + 4, qstNum * TutorQstInfo.OBJECT_SIZE);
			if (qstInfoBuf == null) {
				Log.e(TAG, "getQstInfo err-3-");
				bRet = false;
				break;
			}
			TutorQstInfo qstInfo = new TutorQstInfo(qstInfoBuf);
			
			// Question data for one catalog is contiguous from the first question's address, so
			// one read covers the summed sizes. For example, two questions of 100, 20 and 50 chars
			// each for question, answer and explain add up to 340.
			int adr = qstInfo.mQstAdr[0] + qstTableAdr;
			if (catalogIdx == 0) {
				mDraftId = adr;
			}
			for (int index = 0; index < qstNum; index++) {
				qstDataLen += qstInfo.mQstSize[index];
				qstDataLen += qstInfo.mAnsSize[index];
				qstDataLen += qstInfo.mExplainSize[index];
			}

			if (catalogHeadBufs != null) {
				String catalogName = Utility.getCatalogName(qstCatalog, catalogIdx);

				// A trailing NUL in the catalog name is dropped before it is wrapped in the
				// section markup.
				if (catalogName != null && catalogName.charAt(catalogName.length() - 1) == 0) {
					catalogName = catalogName.substring(0, catalogName.length() - 1);
				}
				catalogHeadBufs[catalogIdx] = ("<SECT><T>" + catalogName + "</T></SECT>").toCharArray();
				dataLen += catalogHeadBufs[catalogIdx].length;
			}
			qstDataBufs[catalogIdx] = TutorParser.readChars(mFileName, adr, qstDataLen);
			if (qstDataBufs[catalogIdx] == null) {
    			Log.e(TAG, "showQuestion err-7-");
    			bRet = false;
    			break;
			}
			dataLen += qstDataBufs[catalogIdx].length;
       }
	    // The combined size must also stay below DATA_MAX_SIZE.
	    if (bRet) {
	    	if (dataLen + stemLen >= DATA_MAX_SIZE) {
    			Log.e(TAG, "showQuestion err-8-");
    			bRet = false;
	    	}
    	}
	    if (bRet) {
	    	// Copy order is stem, then for each catalog its header, its text and its questions,
	    	// with offset advancing past each piece.
	    	mDataBuf = new char[stemLen / 2 + dataLen];
	    	int offset = 0;
	    	if (stemBuf != null) {
				for (int i = 0; i < stemBuf.length; i++) {
					mDataBuf[i] = stemBuf[i];
				}
				offset = stemBuf.length;
	    	}

			for (int index = 0; index < subNum; index++) {
				if (catalogHeadBufs != null && catalogHeadBufs[index] != null) {
					for (int i = 0; i < catalogHeadBufs[index].length; i++) {
						mDataBuf[offset + i] = catalogHeadBufs[index][i];
					}
					offset += catalogHeadBufs[index].length;
				}
				if (catalogTextBufs != null && catalogTextBufs[index] != null) {
					for (int i = 0; i < catalogTextBufs[index].length; i++) {
						mDataBuf[offset + i] = catalogTextBufs[index][i];
					}
					offset += catalogTextBufs[index].length;
				}
				for (int i = 0; i < qstDataBufs[index].length; i++) {
					mDataBuf[offset+i]=qstDataBufs[index][i];
				}
				offset += qstDataBufs[index].length;
			}

			// NUL characters inside the assembled buffer are only logged, not removed.
			for(int j=0;j<mDataBuf.length;j++){
				if(mDataBuf[j]=='\0'){
					Log.e(TAG,"XXXX-j-"+j+" mDataBuf[j]="+(int)mDataBuf[j]);
				}
			}
			// Rendering starts at question index 0, and the scroll view returns to the top: a jump
			// when it is at rest, a smooth scroll otherwise.
			mSimpleWordView.swSet(SimpleWordView.SwParam.SW_PARAM_QSTINDEX, 0);
			if (mSimpleWordView != null) {
				mSimpleWordView.swCreateWnd(mDataBuf, (short)0, (short)1);
			}
			NoteScrollView noteScroll = (NoteScrollView)mRootView.findViewById(R.id.note_scroll);
			if (noteScroll.isScrollStop()) {
				noteScroll.scrollTo(0, 0);
			} else {
				noteScroll.smoothScrollTo(0, 0);
			}
    	}
	    return bRet;
    }

    private void updateTitleContent() {
		// The title runs from this entry's text offset to the next entry's offset, or to the
		// buffer end for the last entry; with offsets {0, 5, 12}, entry 1 takes 7 chars. Each char
		// is converted with oldCodeToNewCode, the result is stored for HzBihua, and the visible
		// title is always the fixed book_info string.
		String detail=null;
		if (mChapterCatalogIdx < mChapterCatalogInfo.mType.length-1) {
			detail= new String(mChapterCatalogInfo.mTextBuf, mChapterCatalogInfo.mTextOffset[mChapterCatalogIdx],
					mChapterCatalogInfo.mTextOffset[mChapterCatalogIdx+1]-mChapterCatalogInfo.mTextOffset[mChapterCatalogIdx]);
		}else{
			detail= new String(mChapterCatalogInfo.mTextBuf, mChapterCatalogInfo.mTextOffset[mChapterCatalogIdx],
					mChapterCatalogInfo.mTextBuf.length-mChapterCatalogInfo.mTextOffset[mChapterCatalogIdx]);

		}
		char detailToChar[] = detail.toCharArray();
		for (int i = 0; i < detailToChar.length; i++) {
			detailToChar[i] = Utility.oldCodeToNewCode(detailToChar[i]);
		}
		mTitleText = new String(detailToChar);
    	getActivity().setTitle(getResources().getString(R.string.book_info));
	}

	private boolean getQstType(boolean bExam) {
		// The table count is read 4 bytes past the sect's mExamAnsTable and must be 1 to 198; the
		// entries follow 4 bytes later. Fill questions without answers get their fill count forced
		// to 0.
		int len, start;
		byte data[];
		if (bExam) {
			start = mCurChapterCatalogSect.mExamAnsTable + 4;
			len = TutorParser.readInt(mFileName, start);
			
			if (len <= 0 || len >= 199) {
				Log.e(TAG, "getQstType--err-1-" + len);
				return false;
			}
			mQstNumTotal = len;
			
			start = mCurChapterCatalogSect.mExamAnsTable + 4 + 4 ;
		} else {
			start = mCurContentCatalogSect.mExamAnsTable + 4;
			len = TutorParser.readInt(mFileName, start);
			
			if (len <= 0 || len >= 199) {
				Log.e(TAG, "getQstType--err-2-" + len);
				return false;
			}
			mQstNumTotal = len;
			
			start =  mCurContentCatalogSect.mExamAnsTable + 4 + 4;
		}
		
		data = TutorParser.readBytes(mFileName, start, len * TutorQstTypeInfo.OBJECT_SIZE);
		if (data == null) {
			Log.e(TAG, "getQstType--err-3-" + len);
			return false;
		} else {
			mQstTypeInfo = new TutorQstTypeInfo(data);
			if (mQstTypeInfo == null) {
				Log.e(TAG, "getQstType--err-4-" + len);
				return false;
			} else {
				for (int index = 0; index < mQstTypeInfo.mFillNum.length; index++) {
					if (mQstTypeInfo.mType[index] == DATA_TYPE_FILL_NO_ANS) {
						mQstTypeInfo.mFillNum[index] = 0;
					}
				}
				return true;
			}
		}
	}

    private boolean initQstTypeForSurperText() {
        // Checks each type against the six question types and each fill count against the limits,
        // and builds prefix sums of fill counts as each question's first answer slot. For fill
        // counts {2, 1, 3}, the starts are {0, 2, 3, 6}.
        boolean bRet = false;
        short[] qstTypes = new short[mQstNumTotal+1];
        short[] ansStarts = new short[mQstNumTotal+1];
        short ans_index = 0;
        short type = 0;

        int index;
        for (index = 0; index < mQstNumTotal; index++) {
            type = (short) (mQstTypeInfo.mType[index] & 0xFF);
            short ansCount = mQstTypeInfo.mFillNum[index];

            if (type != DATA_TYPE_CHOICE && type != DATA_TYPE_CHOICE_MUL && type != DATA_TYPE_FILL_NORAML
                    && type != DATA_TYPE_FILL_NO_SCORE && type != DATA_TYPE_FILL_NO_ANS && type != DATA_TYPE_JUDGE) {
                bRet = false;

                Log.e(TAG, "initQstTypeForSurperText--err-4-type="+type);

                return bRet;
            }
            if (ansCount < 0 || ansCount >= QST_ANS_MAX_NUM) {
                bRet = false;

                Log.e(TAG, "initQstTypeForSurperText--err-1-");

                return bRet;
            }
            // A fill count of 0 is accepted only for fill questions without answers; a running
            // total at or above QST_ANS_MAX_NUM also fails.
            if (ansCount == 0 && type != DATA_TYPE_FILL_NO_ANS) {
                bRet = false;

                Log.e(TAG, "initQstTypeForSurperText--err-2-");

                return bRet;
            }

            qstTypes[index] = type;
            ansStarts[index] = ans_index;
            ans_index += mQstTypeInfo.mFillNum[index];    //前面的题目的总空数
            if (ans_index < 0 || ans_index >= QST_ANS_MAX_NUM) {
                bRet = false;
                Log.e(TAG, "initQstTypeForSurperText--err-3-");
                return bRet;
            }
        }

        // The extra last element holds the total answer count and repeats the last type, so the
        // view gets mQstNumTotal+1 entries.
        qstTypes[index] = type;
        ansStarts[index] = ans_index;
        mSimpleWordView.swSet(SimpleWordView.SwParam.SW_PARAM_ANS_INDEX, ansStarts, mQstNumTotal+1);
        mSimpleWordView.swSet(SimpleWordView.SwParam.SW_PARAM_TYPE, qstTypes, mQstNumTotal+1);
        bRet = true;

        return bRet;
    }
	private void setViewVisible(int resId, int visible) {
		// Ids missing from the layout are skipped.
		View v = mRootView.findViewById(resId);
		if (v != null) {
			v.setVisibility(visible);
		}
	}
	
	private int getCatalogLevelNum(TutorCatalog catalog) {
		// Returns the deepest level plus one; levels {0, 1, 2, 1} give 3.
		int maxLevel = 0;
    	for (int index = 0; index < catalog.mLevel.length; index++) {
    		if (catalog.mLevel[index] > maxLevel) {
    			maxLevel = catalog.mLevel[index];
    		}
    	}
    	return maxLevel + 1;
    }
	
	private void showContainer(int viewId) {
		// For each of the three container ids, the other two are hidden; the explain panel is
		// hidden in every case.
		setViewVisible(viewId, View.VISIBLE);
		if (viewId == R.id.content_container) {
			setViewVisible(R.id.words_study_container, View.INVISIBLE);	
			setViewVisible(R.id.games_container, View.INVISIBLE);	
		} else if (viewId == R.id.words_study_container) {
			setViewVisible(R.id.content_container, View.INVISIBLE);	
			setViewVisible(R.id.games_container, View.INVISIBLE);
		} else if (viewId == R.id.games_container) {
			setViewVisible(R.id.content_container, View.INVISIBLE);	
			setViewVisible(R.id.words_study_container, View.INVISIBLE);	
		}
		
		setViewVisible(R.id.explain_container, View.INVISIBLE);
	}
	
	void updateExplainContent(int contentAdr) {
		// Reads a length word and then that many chars; lengths at or above DATA_MAX_SIZE are only
		// logged.
		int size = TutorParser.readInt(mFileName, contentAdr);
		if (size >= DATA_MAX_SIZE) {
			Log.e(TAG, "updateExplainContent err-2-");
		} else {
			mExplainDataBuf = TutorParser.readChars(mFileName, contentAdr + 4, size);
			if (mExplainContainer != null && mExplainSimpleWordView != null) {
				mExplainSimpleWordView.swCreateWnd(mExplainDataBuf, (short)0, (short)1);
			}
		}
	}
	private void showContent(char[] dataBuf) {

		// Show mode 0 is used for plain text. Any open note is exited, and the scroll resets to
		// the top.
		mSimpleWordView.swSet(SimpleWordView.SwParam.SW_PARAM_SHOWMODE, 0);
    	mSimpleWordView.swCreateWnd(dataBuf, (short)0, (short)1);
    	if (mNote != null) {
    		mNote.exit();
    	}
		NoteScrollView noteScroll = (NoteScrollView)mRootView.findViewById(R.id.note_scroll);
		if (noteScroll.isScrollStop()) {
			noteScroll.scrollTo(0, 0);
		} else {
			noteScroll.smoothScrollTo(0, 0);
		}
	}
	boolean showContent(int contentAdr) {
		boolean bRet = false;
    	// The data is a length word followed by that many chars; lengths outside 1 to
    	// DATA_MAX_SIZE-1 or a failed read return false. The draft is keyed to the data address, 4
    	// bytes past the length.
    	int size = TutorParser.readInt(mFileName, contentAdr);
    	if (size <= 0 || size >= DATA_MAX_SIZE) {
    		Log.e(TAG, "showContent err-1-");
    	} else {
    		mDraftId = contentAdr + 4;
    		mDataBuf = TutorParser.readChars(mFileName, contentAdr + 4, size);
			if (mDataBuf == null) {
    			Log.e(TAG, "showContent err-2-");
			} else {
				showContent(mDataBuf);
	    		bRet = true;
			}
    	}
    	return bRet;
	}
	
	boolean getQstInfo(int start, short type) {
		
		boolean bRet = false;
		
		// mQstNum is set before the entries are validated, so on failure it may keep a count whose
		// info is not usable.
		mQstNum = 0;
		int len = TutorParser.readInt(mFileName, start);
		
		if (len == -1) {
			Log.e(TAG, "getQstInfo err-1-");
			return bRet;
		}
		if (len <= 0 || len > QST_MAX_NUM) {
			Log.e(TAG, "getQstInfo err-2-qstNum=" + len);
			return bRet;
		}
		mQstNum = len;
		short[] qstInfoBuf = TutorParser.readShorts(mFileName, start + 4, len * TutorQstInfo.OBJECT_SIZE);
		if (qstInfoBuf == null) {
			Log.e(TAG, "getQstInfo err-3-");
			return bRet;
		}
		mQstInfo = new TutorQstInfo(qstInfoBuf);
		
		if (mQstInfo == null || mQstInfo.mType == null) {
			Log.e(TAG, "getQstInfo err-4-");
			return bRet;
		}
		
		// A type of 0 takes the caller's default type, and then each entry must be one of the
		// question types checked by checkIsQst.
		for (int index = 0; index < mQstNum; index++) {
			if (mQstInfo.mType[index] == 0) {
				mQstInfo.mType[index] = type;
			}
			if (checkIsQst(mQstInfo.mType[index]) == false) {
				Log.e(TAG, "getQstInfo err-4-" + "i=" + index + "; mType[i]=" + mQstInfo.mType[index]);
				return bRet;
			}
		}
		return true;
	}


    boolean checkIsQst(short type) {
		// Same six types that initQstTypeForSurperText accepts.
		boolean bRet = (
				type == DATA_TYPE_CHOICE
				|| type == DATA_TYPE_CHOICE_MUL
				|| type == DATA_TYPE_FILL_NORAML
				|| type == DATA_TYPE_FILL_NO_SCORE
				|| type == DATA_TYPE_FILL_NO_ANS
				|| type == DATA_TYPE_JUDGE);
        return bRet;
    }
    
    boolean checkQstIsExplain(short moduleId) {
    	// These modules open exercises directly in show mode 3, without the hand-in controls.
    	if (moduleId == 1029
    			|| moduleId == 1032
    			|| moduleId == 1283) {
    		return true;
    	}
    	return false;
    }
    
    private void delayToPlayChapterSound(int time) {
    	// One-shot: the flag is cleared as the message is queued, so a second call sends nothing
    	// until a chapter is entered again.
    	if (mIsEnterFromChapter) {
    		mIsEnterFromChapter = false;
    		Message message = new Message();
    		message.what = MSG_CHAPTER_SOUND_DSIPLAY;
    		mMsgHandler.sendMessageDelayed(message, time);
    	}
    }
    
    /**
     * Commands act on sound inside the two views; stopAllSounds handles the players.
     */
    private void stopSwSound() {
    	if (mSimpleWordView != null) {
        	mSimpleWordView.swCommand(SimpleWordView.SwCmd.SOUND_STOP, null);
    	}
    	if (mExplainSimpleWordView != null) {
    		mExplainSimpleWordView.swCommand(SimpleWordView.SwCmd.SOUND_STOP, null);
		}
    }

	private void pauseSwSound() {
		if (mSimpleWordView != null) {
			mSimpleWordView.swCommand(SimpleWordView.SwCmd.SOUND_PAUSE, null);
		}
		if (mExplainSimpleWordView != null) {
			mExplainSimpleWordView.swCommand(SimpleWordView.SwCmd.SOUND_PAUSE, null);
		}
	}

	private void resumeSwSound() {
		if (mSimpleWordView != null) {
			mSimpleWordView.swCommand(SimpleWordView.SwCmd.SOUND_RESUME, null);
		}
		if (mExplainSimpleWordView != null) {
			mExplainSimpleWordView.swCommand(SimpleWordView.SwCmd.SOUND_RESUME, null);
		}
	}
	
    private boolean spellLabelFuncs(int idx) {
    	// Acts only on a leaf sect. Type 50 loads spelling data into the words-study container;
    	// any other type shows its text in the content container. Returns true on success.
    	boolean bRet = false;
    	if (mContentCatalogInfo != null && mContentCatalogInfo.mSectAdr != null) {

			int adr = mContentCatalogInfo.mSectAdr[idx];
			TutorSect sect = TutorParser.getSect(mFileName,adr);
			if (sect != null && sect.mSubSectTableAdr == 0) {
				stopSwSound();
				if (sect.mType == 50) {
					
					showContainer(R.id.words_study_container);
					// Length word followed by chars; lengths outside 1 to DATA_MAX_SIZE-1 return
					// false.
					int len = TutorParser.readInt(mFileName, sect.mContentAdr + adr);
					if (len <= 0 || len >= DATA_MAX_SIZE) {
			    		return false;
			    	}
					mDataBuf = TutorParser.readChars(mFileName, sect.mContentAdr + adr + 4, len);
			    	if (mDataBuf == null) {
		    			return false;
		    		}
	
		    		SimpleWordView.swChangeToFinalData(mDataBuf, true, (short)1);
					SpellWords.WordCallback jumpCallback = new SpellWords.WordCallback() {
						@Override
						public void word(int pinyinIdx, String hanzi) {
                            // Without a character, the pinyin index goes to NewAsm and a dialog
                            // reports missing data; with one, the character text goes to HzBihua.
                            if (hanzi==null){
								boolean visable = false;
                                if (mNewAsm != null) {
                                    visable = mNewAsm.newAsmInitUI(pinyinIdx);
                                }
                                if (visable != true){
                                    showDlg("抱歉，找不到相关数据！");
                                }
                            }
                            else if (mHzBihua != null) {
                                char[] data = hanzi.toCharArray();
                                // Only the first getElementLen chars are used; each is converted,
                                // then five marker chars are replaced, and the whole array is
                                // converted a second time before the lookup.
                                int len = Utility.getElementLen(data);
                                char[] wordChars = new char[len];
                                for (int i=0; i<len; i++) {
                                	wordChars[i] = data[i];
                                	wordChars[i] = Utility.newCodeToOldCode(wordChars[i]);
                                	// 将带声调的拼音字母转换为对应字符
									if (wordChars[i] == '\u058d') {
										wordChars[i] = 'a';
									} else if (wordChars[i] == '\u0589') {
										wordChars[i] = '\u0101';
									} else if (wordChars[i] == '\u058a') {
										wordChars[i] = '\u00e1';
									} else if (wordChars[i] == '\u058b') {
										wordChars[i] = '\u01ce';
									} else if (wordChars[i] == '\u058c') {
										wordChars[i] = '\u00e0';
									}

								}

								for(int i=0; i<wordChars.length; i++) {
                                	wordChars[i] = Utility.newCodeToOldCode(wordChars[i]);
								}
                                if (!mHzBihua.updateContent(new String(wordChars))) {
                                	showDlg("未搜索到该汉字！");
                                }
                                return;
                            }
						}
						@Override
						public void update(boolean first, boolean last, boolean touch) {
							
						}
					};

					// The second char of the data picks the spelling view: 'd' for pinyin, 'e' for
					// characters; any other value leaves both views as they were.
					if ('d' == mDataBuf[1]) {//拼音

						final SpellWords words = (SpellWords)mRootView.findViewById(R.id.spell_pinyin);
						words.resetStatus();
						tv_explain.setVisibility(View.GONE);

						if (words!=null) {
							// NewAsm is created and initialised once and made visible for pinyin,
							// and the character views are hidden.
							if (mNewAsm == null) {
								mNewAsm = new NewAsm(getActivity());
								mNewAsm.newAsmInit();
							}
							mNewAsm.newAsmSetVisibility(true);

							words.setVisibility(View.VISIBLE);
							words.setContent(mDataBuf, jumpCallback);
                    	}
						setViewVisible(R.id.spell_chinese, View.INVISIBLE);
						setViewVisible(R.id.chi_study, View.INVISIBLE);
					} else if ('e' == mDataBuf[1]) {//汉字

						final SpellWords words = (SpellWords)mRootView.findViewById(R.id.spell_chinese);
						words.resetStatus();
						tv_explain.setVisibility(View.VISIBLE);
						words.setmListener(new SpellWords.ResetStatusListener() {
							@Override
							public void resetStatus() {
								if (mHzBihua != null) {
									mHzBihua.resetBtnStatus();
								}
							}
						});
                    	if (words != null) {
							ViewGroup studyView = (ViewGroup) mRootView.findViewById(R.id.chi_study);
							ViewGroup trainView = (ViewGroup) mRootView.findViewById(R.id.chi_train);
							// HzBihua is created once with the study and train views and the
							// current title.
							if (mHzBihua == null && studyView != null) {
								mHzBihua = new HzBihua(getActivity(), getActivity(), studyView,trainView,mTitleText);

								mHzBihua.setOnOpenExplainLayoutListener(new HzBihua.OpenExplainLayoutListener() {

									@Override
									public void onOpen(boolean isRight) {

										// The drawer is unlocked again only if this chapter had it
										// enabled and the explain side is not the right one.
										if (bIsDrawerLayoutAnble && !isRight) {
											mDrawerKey.setVisibility(View.VISIBLE);
											mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.START);

										} else {
											mDrawerKey.setVisibility(View.INVISIBLE);
											mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
										}
									}

									@Override
									public void startExplain() {
										// Starting an explanation runs the fragment's own onPause,
										// so every sound stops and the receiver is unregistered;
										// exitExplain calls onResume to undo this.
										onPause();
										isExplain = true;
									}

									@Override
									public void exitExplain() {
										onResume();
										isExplain = false;
									}
									@Override
									public boolean isPauseState() {
										return isPause;
									}
								});
							}
							words.setVisibility(View.VISIBLE);
                    		words.setContent(mDataBuf, jumpCallback);
							setViewVisible(R.id.chi_study, View.VISIBLE);

						}

						setViewVisible(R.id.spell_pinyin, View.INVISIBLE);
						// Pinyin view and NewAsm are hidden while characters are shown.
						if (mNewAsm != null) {
							mNewAsm.newAsmSetVisibility(false);
						}
					}
				} else {
					showContainer(R.id.content_container);
					int contentAdr = adr + sect.mContentAdr;
                    if (showContent(contentAdr) == false) {
                    	return false;
                    }
				}
				bRet = true;
			}
		}
		return bRet;
    }

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Consuming ACTION_DOWN on the explain panel keeps touches from reaching the content
		// beneath it, and the panel then receives the rest of the gesture.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (v != null) {
				switch (v.getId()) {
				case R.id.explain_container:
					return true;
				default:
					break;
				}
			}
		}
		return false;
	}

	private void postCartoonMessage(int oldState, int newState, int delayTime) {
		// The flag is set as the message is queued, so a second request before the first slide
		// finishes is ignored.
		if (mIsAnimaGoing) {
			return;
		}
		Message message = new Message();
		message.what = MSG_CARTOON_DSIPLAY;
		message.arg1 = oldState;
		message.arg2 = newState;
		mMsgHandler.sendMessageDelayed(message, delayTime);
		mIsAnimaGoing = true;
	}
	private void showDlg(String str) {
		// A dialog is built only when none exists; its button callback clears the field.
		if (mDialog == null) {
			mDialog = new DialogBox(mContext, "警告！", str, DialogBox.DlgButton.DLG_OK_BTN, new DialogBox.ButtonCallback() {
				@Override
				public void callback(DialogBox.DlgButton btn) {
					Log.i(TAG, "showDlg ButtonCallback btn==" + btn);
					mDialog = null;
				}
			});
		}
	}
	public void setImgBtnGone(){
		// Hides the drawer key only when it is currently visible.
		if(mDrawerKey!=null&&mDrawerKey.getVisibility()==View.VISIBLE)
			mDrawerKey.setVisibility(View.GONE);
	}
	private class ScreenActionReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.v(TAG, "------onReceive------" + action);
	
			// Only the unlock broadcast acts, restarting via resume; screen on and off are
			// ignored.
			if (action.equals(Intent.ACTION_USER_PRESENT)) {// 解锁
				resume();
			} else if (action.equals(Intent.ACTION_SCREEN_ON)) {
			} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
			}
		}
	}

	private ScreenActionReceiver screenActionReceiver = null;
	
	public boolean checkPackage(String packageName) {
		boolean flag = false;
		// Null or empty names return false; otherwise true when the package manager finds the
		// package, and the GET_UNINSTALLED_PACKAGES flag also counts packages uninstalled with
		// data kept.
		if (packageName == null || "".equals(packageName)) {
			return false;
		}
		try {
			getActivity().getPackageManager().getApplicationInfo(
					packageName,
					PackageManager.GET_UNINSTALLED_PACKAGES);
			flag = true;
		} catch (PackageManager.NameNotFoundException e) {
			flag = false;
		}
		return flag;
	}
}
