package com.dralatro.classTeaching;

import static com.dralatro.classTeaching.SimpleWordFunc.byteToInt;
import static com.dralatro.classTeaching.SimpleWordFunc.getCharWidth;
import static com.dralatro.classTeaching.SimpleWordFunc.readNByte;
import static com.dralatro.tutor.phone.TutorConstant.DATA_TYPE_CHOICE;
import static com.dralatro.tutor.phone.TutorConstant.DATA_TYPE_FILL_NORAML;
import static com.dralatro.tutor.phone.TutorConstant.DATA_TYPE_FILL_NO_ANS;
import static com.dralatro.tutor.phone.TutorConstant.DATA_TYPE_FILL_NO_SCORE;
import static com.dralatro.tutor.phone.TutorConstant.DATA_TYPE_JUDGE;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.dralatro.classTeaching.SimpleWordFunc.RbRect;
import com.dralatro.classTeaching.SimpleWordFunc.ResId;
import com.dralatro.sound.Sound;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows one document in the command-char form (see SwItemView.dataShow): it lays the document out
 * in rows, cuts the rows into items and hosts one SwItemView per item, with a SwBlankView below.
 * The parts read the package fields of this class.
 */
public class SimpleWordView extends LinearLayout {
	private static final String TAG = "SimpleWordView";

	private static final int SW_MAG_LEFT = 20;
	private static final int SW_MAG_RIGHT = 20;
	static final int SW_ANS_EDGE = 40;		// 答案框两边收缩
	private static final int SW_ANS_TEXT = 50;		// 答案框内文字的边距
	static final int SW_SI_W = 61;			// 选择题按钮宽度
	static final int SW_SI_H = 52;
	static final int SW_HL_BTN_W = 63;		// 超链接按钮宽度
	private static final int SW_HL_BTN_H = 45;
	static final int SW_READ_X = 850;		// 全文朗读按钮的x
	private static final int SW_SND_GAP = 8;
	private static final int SW_JUDGE_H = 129;		// 判断题按钮高度
	private static final int SW_ANS_TITLE_H = 8 + 70;
	private static final int SW_ANS_BTN_H = 8 + 107;
	private static final int SW_DIVIDER_H = 12;
	private static final int SW_ANS_CLOSE_H = 16;
	private static final int SW_BLK_CHARS = 4;		// 选择题答案空格的字数
	private static final int SW_TEXT_MAX = 425;		// SwItemView的文字缓冲长度
	private static final int SW_PADDING = 3;		// mData结尾的填充字符数
	private static final int SW_FULL_SCORE = 1000;	// 全卷满分, 单位0.1分
	private static final int SW_CURSOR_MS = 500;	// 光标闪烁周期
	private static final int SW_SEL_COLOR = 0x603399ff;	// 选词高亮

	public enum SwParam {
		SW_PARAM_MSGHANDLER, SW_PARAM_FONTSIZE, SW_PARAM_FONTTYPE, SW_PARAM_WND_HEIGHT,
		SW_PARAM_LAYOUT_PARAMS, SW_PARAM_PHONETIC, SW_PARAM_CLEARINFO, SW_PARAM_SHOWMODE,
		SW_PARAM_QSTINDEX, SW_PARAM_ANS_INDEX, SW_PARAM_TYPE
	}

	public enum SwCmd {
		SOUND_STOP, SOUND_PAUSE, SOUND_RESUME, EXIT_SOMETHING
	}

	public interface SwCallBackStopSound {
		void stopSound();
	}

	public interface SwCallBackCommon {
		void showFormulaBtn(boolean isvisible);

		void getViewHeight(int height);

		void onScrollTo(int dest);

		int getViewVisualHeight();
	}

	interface SwCallBackCollect {
		void doCollect(short qst);
	}

	/** 一个SwItemView所显示的行 */
	public static class ItemInfo {
		private int position;
		int y;				// 第一行的文档y - mMagTop
		short row;			// 第一行
		int iStart, iEnd;	// mData中的范围, iEnd不含
		boolean mIsShowCursor;
		int h;

		int getPosition() {
			return position;
		}
	}

	/** 正在输入的填空 */
	public static class InputInfo {
		short len;
		short nRow;
		short h1, h2, h3;
		int x1, x2;
		short blk;
		RbRect rc = new RbRect();
	}

	public static class UserAnswer {
		String str = "";
		boolean isFormula;
	}

	/** 控件表的一项 */
	static class CrInfo {
		char cmd;
		short type;
		short index;
		short num;
		short row1, row2;
		int x1, x2;
		int mode;
	}

	/** 行表的一项 */
	static class RowInfo {
		int index;
		int x1, x2;
		int height;
		int curTotal_h;
		char mode;
		boolean bAnsArea;
		short blk;
		int color;
		short siNum;
		short qst;
		int crNum;
	}

	static class QstInfo {
		short type;
		short score;
		boolean collect;
		boolean right;
	}

	static class JudgePos {
		boolean show;
		int y;
	}

	Paint mPaint;
	int mFontsize = 40;
	int mFontColor = 0xff000000;
	int mBkColor = 0xffffffff;
	char[] mData;
	int mDataLen;
	int mTotalRow = -1;
	int mRowNum;
	RowInfo[] mRowInfo;
	CrInfo[] mCr;
	int mCrNum;
	int mCrIndex = -1;
	short mCrLastIndex = -1;
	short mCrCurIndex = -1;
	long[] mOpAdr;
	QstInfo[] mQst;
	int mQstNum;
	UserAnswer[] mUserAns;
	JudgePos[] mJudgePos;
	List<ItemInfo> mItemInfos = new ArrayList<ItemInfo>();
	SimpleWordInfo mInfo;
	long mUnitSectAdr = 0;
	long mScriptOffset = 0;
	int mScriptFontSize;
	int mFormat;
	int mWndType;
	SimpleWordView mExtView;
	short mExtBlk;
	int mShowMode;
	int mMagTop = 0, mMagLeft = SW_MAG_LEFT, mMagRight = SW_MAG_RIGHT;
	int mYPos;
	short mRowHight;
	int mLineSpacing;
	int mNblk = 10;
	Bitmap mHead;
	boolean mIsExam;
	boolean mIsEnableFormula;
	boolean mIsEnablePhonetic;
	boolean mHideCollect;
	boolean mNeedSndmark = true;
	boolean mIsPlaying, mIsWholeReading;
	short mCurSndIndex, mCurSndNum;
	Sound mSound;
	int mSoundTag;
	float mDensity = 1.0f;
	long mImgAdr = -1;
	Bitmap mBitmap;
	Point mPt, mDeltaY;
	int mDownPosition = -1;
	short mDownCmd;
	RbRect mDownRc, mCursorRc;
	boolean mCursorState;
	boolean mIsClickEvent, mNeedCloseIme;
	InputMethodManager mInput;
	SwInput mSwInput;
	SwCallBackCollect mCallBackCollect;

	private Handler mMsgHandler;
	private SwCallBackStopSound mCallBackStopSound;
	private SwCallBackCommon mCallBackCommon;
	private int mWndHeight;
	private boolean mSetLayoutParams;
	private short[] mAnsIndex;
	private short[] mQstType;
	private int mLayoutWidth;
	private int mTotalHeight;
	private String[] mStdAns;	// 每个空的标准答案
	private SwBlankView mBlankView;
	private ItemInfo mInputItem;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private int mSndNext;		// 下一段要播放的声音在mOpAdr中的序号
	Rect[] mSelRects;			// 选中的各行区域
	String mSelWords;
	private Point mSelFirst;
	private boolean mSelecting;
	private int mTouchX, mTouchY;

	private final Runnable mCursorBlink = new Runnable() {
		@Override
		public void run() {
			mCursorState = !mCursorState;
			invalidateItems();
			mHandler.postDelayed(this, SW_CURSOR_MS);
		}
	};

	// 长按开始选词
	private final Runnable mLongPress = new Runnable() {
		@Override
		public void run() {
			cancelFoucs();
			mSelecting = true;
			mSelFirst = new Point(mTouchX, mTouchY);
			selectTo(mTouchX, mTouchY);
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
		}
	};

	public SimpleWordView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mPaint = new Paint();
		mPt = new Point();
		mDeltaY = new Point();
		mDownRc = new RbRect();
		mCursorRc = new RbRect();
		setFontSize(mFontsize);
	}

	//日志输出
	private static void myLog(char level, String msg) {
		if (level == 'e') {
			Log.e(TAG, "sw-" + msg);
		}
	}

	public void swInit(RandomAccessFile raf) {
		mInfo = new SimpleWordInfo(raf, 0);
		SimpleWordFunc.resInit();
		mSound = new Sound();
		mSound.setOnCompletionListener(new Sound.OnCompletionListener() {
			@Override
			public void onComplete(Sound s) {
				// mSoundTag为0是"输入已满"的提示音, 它已打断了朗读
				if (mSoundTag == 0 || !playNext()) {
					mIsPlaying = false;
					invalidateItems();
				}
			}
		});
		mSwInput = new SwInput(getContext().getApplicationContext(), this, false);
		mTotalRow = -1;
		mCrIndex = -1;
		mCrLastIndex = -1;
		mDownPosition = -1;
	}

	public void swSet(SwParam p, int v) {
		switch (p) {
			case SW_PARAM_FONTSIZE:
				setFontSize(v);
				break;
			case SW_PARAM_WND_HEIGHT:
				mWndHeight = v;
				break;
			case SW_PARAM_CLEARINFO:
				clearInfo();
				break;
			case SW_PARAM_SHOWMODE:
				mShowMode = v;
				break;
			case SW_PARAM_QSTINDEX:
				// 文档总是从头显示
				break;
			default:
				myLog('e', "[swSet] int " + p);
				break;
		}
	}

	public void swSet(SwParam p, boolean v) {
		switch (p) {
			case SW_PARAM_LAYOUT_PARAMS:
				mSetLayoutParams = v;
				break;
			case SW_PARAM_PHONETIC:
				mIsEnablePhonetic = v;
				break;
			default:
				myLog('e', "[swSet] boolean " + p);
				break;
		}
	}

	public void swSet(SwParam p, Object v) {
		switch (p) {
			case SW_PARAM_MSGHANDLER:
				mMsgHandler = (Handler) v;
				break;
			case SW_PARAM_FONTTYPE:
				mPaint.setTypeface((Typeface) v);
				setFontSize(mFontsize);
				break;
			default:
				myLog('e', "[swSet] object " + p);
				break;
		}
	}

	public void swSet(SwParam p, short[] v, int count) {
		short[] copy = new short[count];
		System.arraycopy(v, 0, copy, 0, count);
		if (p == SwParam.SW_PARAM_ANS_INDEX) {
			mAnsIndex = copy;
		} else if (p == SwParam.SW_PARAM_TYPE) {
			mQstType = copy;
		}
	}

	public void setSoundCallBack(SwCallBackStopSound cb) {
		mCallBackStopSound = cb;
	}

	public void setCommonCallBack(SwCallBackCommon cb) {
		mCallBackCommon = cb;
	}

	/** 两个视图互换, 以便选择题答案写到另一个视图(窗口类型2) */
	public SimpleWordView getSelfCallBack() {
		return this;
	}

	public void setOtherCallBack(SimpleWordView other) {
		mExtView = other;
	}

	public void swCommand(SwCmd c, Object arg) {
		switch (c) {
			case SOUND_STOP:
				stopSound();
				mIsPlaying = false;
				invalidateItems();
				break;
			case SOUND_PAUSE:
				if (mSound != null) {
					mSound.pause();
				}
				break;
			case SOUND_RESUME:
				if (mSound != null && mIsPlaying && mSound.isPasused()) {
					mSound.start();
				}
				break;
			case EXIT_SOMETHING:
				if (mInputItem != null) {
					hideInput(mInputItem);
				}
				cancelFoucs();
				mSelRects = null;
				mSelWords = null;
				invalidate();
				break;
		}
	}

	/**
	 * 载入新文档。wndType为窗口类型, format为数据格式。data在复制后转换, 调用者的数组不变。
	 */
	public void swCreateWnd(char[] data, short wndType, short format) {
		mWndType = wndType;
		mFormat = format;
		mData = new char[(data == null ? 0 : data.length) + SW_PADDING];
		if (data != null) {
			System.arraycopy(data, 0, mData, 0, data.length);
		}
		swChangeToFinalData(mData, true, format);
		mDataLen = 0;
		while (mData[mDataLen] != '\0') {
			mDataLen++;
		}
		// SwItemView只在文字结束符处输出文字, 所以文档以结束符收尾
		if (mDataLen > 0 && mData[mDataLen - 1] != '\uf002' && mData[mDataLen - 1] != '\uf000') {
			mData[mDataLen++] = '\uf002';
		}
		mImgAdr = -1;
		mBitmap = null;
		mCrLastIndex = -1;
		mIsPlaying = false;
		buildTables();
		mTotalRow = -1;
		mLayoutWidth = 0;
		relayout();
	}

	public void swUpdateWnd(int arg) {
		if (mData == null) {
			return;
		}
		if ((mShowMode & 2) != 0) {
			judgeAnswers();
		}
		mLayoutWidth = 0;
		relayout();
	}

	public void swExit() {
		if (mInputItem != null) {
			hideInput(mInputItem);
		}
		if (mSound != null) {
			mSound.release();
			mSound = null;
		}
		mIsPlaying = false;
		mHandler.removeCallbacksAndMessages(null);
		mBitmap = null;
		mHead = null;
		mImgAdr = -1;
	}

	/**
	 * 把ContentFragment写入的标签换成指令字符: &lt;SECT&gt;为SECT, &lt;T&gt;为文本开始,
	 * &lt;/T&gt;为文本结束, &lt;/SECT&gt;为换行。其余不变。结果只会变短, 有空位时以'\0'结尾。
	 */
	public static void swChangeToFinalData(char[] buf, boolean b, short fmt) {
		if (buf == null) {
			return;
		}
		int len = 0;
		while (len < buf.length && buf[len] != '\0') {
			len++;
		}
		int j = 0;
		for (int i = 0; i < len; ) {
			if (buf[i] == '<') {
				if (tagAt(buf, i, len, "<SECT>")) {
					buf[j++] = '\uf01a';
					i += 6;
					continue;
				} else if (tagAt(buf, i, len, "</SECT>")) {
					buf[j++] = '\n';
					i += 7;
					continue;
				} else if (tagAt(buf, i, len, "<T>")) {
					buf[j++] = '\uf001';
					buf[j++] = '\uf000';
					i += 3;
					continue;
				} else if (tagAt(buf, i, len, "</T>")) {
					buf[j++] = '\uf002';
					i += 4;
					continue;
				}
			}
			buf[j++] = buf[i++];
		}
		if (j < buf.length) {
			buf[j] = '\0';
		}
	}

	private static boolean tagAt(char[] buf, int i, int len, String tag) {
		if (i + tag.length() > len) {
			return false;
		}
		for (int k = 0; k < tag.length(); k++) {
			if (buf[i + k] != tag.charAt(k)) {
				return false;
			}
		}
		return true;
	}

	private void setFontSize(int size) {
		mFontsize = size;
		mPaint.setTextSize(size);
		mPaint.setAntiAlias(true);
		Paint.FontMetrics fm = mPaint.getFontMetrics();
		int h = (int) Math.ceil(fm.descent - fm.ascent);
		if (h < size) {
			h = size;
		}
		mRowHight = (short) (h + 4);
		mLineSpacing = size / 3;
		mScriptFontSize = size * 2 / 3;
	}

	private void clearInfo() {
		if (mUserAns != null) {
			for (UserAnswer ans : mUserAns) {
				ans.str = "";
				ans.isFormula = false;
			}
		}
		if (mQst != null) {
			for (int i = 0; i < mQst.length; i++) {
				mQst[i].right = false;
				mQst[i].score = 0;
				mJudgePos[i].show = false;
			}
		}
	}

	// 统计题目和空格, 建立题目表、用户答案与标准答案
	private void buildTables() {
		int qstNum = 0;
		int blkNum = 0;
		for (int i = 0; i < mDataLen; i++) {
			if (mData[i] == '\uf014') {
				qstNum++;
			} else if (mData[i] == '\uf00c') {
				blkNum++;
			}
		}
		mQstNum = qstNum;
		mQst = new QstInfo[Math.max(qstNum, 1)];
		mJudgePos = new JudgePos[mQst.length];
		for (int q = 0; q < mQst.length; q++) {
			mQst[q] = new QstInfo();
			mJudgePos[q] = new JudgePos();
		}

		if (mAnsIndex != null && mAnsIndex.length > 0 && mAnsIndex[mAnsIndex.length - 1] > blkNum) {
			blkNum = mAnsIndex[mAnsIndex.length - 1];
		}
		mUserAns = new UserAnswer[blkNum];
		mStdAns = new String[blkNum];
		for (int k = 0; k < blkNum; k++) {
			mUserAns[k] = new UserAnswer();
			mStdAns[k] = "";
		}

		// 题型: 由SW_PARAM_TYPE给出, 否则按内容推断
		int q = -1;
		int blk = 0;
		boolean[] hasSi = new boolean[mQst.length];
		boolean[] hasBlk = new boolean[mQst.length];
		for (int i = 0; i < mDataLen; i++) {
			char ch = mData[i];
			if (ch == '\uf014') {
				q++;
			} else if (ch == '\uf00a') {
				hasSi[Math.max(q, 0)] = true;
			} else if (ch == '\uf00c') {
				hasBlk[Math.max(q, 0)] = true;
				int e = i;
				while (e < mDataLen && mData[e] != '\uf00d') {
					e++;
				}
				mStdAns[blk++] = plainText(i + 3, e);
			}
		}
		mIsExam = mQstType != null && qstNum > 0;
		for (q = 0; q < mQst.length; q++) {
			if (mQstType != null && q < mQstType.length) {
				mQst[q].type = mQstType[q];
			} else if (hasSi[q]) {
				mQst[q].type = DATA_TYPE_CHOICE;
			} else if (hasBlk[q]) {
				mQst[q].type = DATA_TYPE_FILL_NORAML;
			} else {
				mQst[q].type = DATA_TYPE_FILL_NO_ANS;
			}
		}
		mHead = null;
		if (mIsExam) {
			mHead = loadAssetBitmap("exam_head.png");
		}
	}

	// mData[start, end)中的文字, 去掉指令字符与空白
	private String plainText(int start, int end) {
		StringBuilder sb = new StringBuilder();
		for (int i = start; i < end; i++) {
			char ch = mData[i];
			if (ch < '\uf000' && ch > ' ') {
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	private Bitmap loadAssetBitmap(String name) {
		try {
			InputStream is = getContext().getAssets().open(name);
			Bitmap bmp = BitmapFactory.decodeStream(is);
			is.close();
			return bmp;
		} catch (IOException e) {
			myLog('e', "[loadAssetBitmap] " + name);
			return null;
		}
	}

	// 交卷: 按文档中的答案判定每题对错与得分
	private void judgeAnswers() {
		if (mQst == null) {
			return;
		}
		int full = mQstNum > 0 ? SW_FULL_SCORE / mQstNum : 0;
		int q = -1;
		int blk = 0;
		int ansStart = -1;
		int[] firstBlk = new int[mQst.length];
		int[] blkCount = new int[mQst.length];
		String[] ansText = new String[mQst.length];
		for (int i = 0; i < mDataLen; i++) {
			char ch = mData[i];
			if ((ch == '\uf017' || ch == '\uf014' || ch == '\uf01a') && ansStart >= 0 && q >= 0) {
				ansText[q] = plainText(ansStart, i);
				ansStart = -1;
			}
			if (ch == '\uf014') {
				q++;
				firstBlk[q] = blk;
			} else if (ch == '\uf00c') {
				if (q >= 0) {
					blkCount[q]++;
				}
				blk++;
			} else if (ch == '\uf016') {
				ansStart = i + 1;
			}
		}
		if (ansStart >= 0 && q >= 0) {
			ansText[q] = plainText(ansStart, mDataLen);
		}

		for (q = 0; q < mQstNum; q++) {
			int type = mQst[q].type & 0xff;
			if (type == DATA_TYPE_FILL_NO_SCORE || type == DATA_TYPE_FILL_NO_ANS || blkCount[q] == 0) {
				continue;
			}
			boolean right = true;
			for (int k = firstBlk[q]; k < firstBlk[q] + blkCount[q]; k++) {
				String std = mStdAns[k];
				if (std.length() == 0 && type == DATA_TYPE_FILL_NORAML) {
					std = blkCount[q] == 1 && ansText[q] != null ? ansText[q] : "";
				} else if (std.length() == 0) {
					std = choiceAnswer(type, ansText[q]);
				}
				String user = mUserAns[k].str == null ? "" : mUserAns[k].str.trim();
				if (type == DATA_TYPE_FILL_NORAML) {
					std = SwCodePage.checkAndToDefineString(std);
				}
				if (std.length() == 0 || !std.equals(user)) {
					right = false;
				}
			}
			mQst[q].right = right;
			mQst[q].score = (short) (right ? full : 0);
			mJudgePos[q].show = true;
		}
	}

	// 选择题与判断题的答案: 答案部分中的√×, 或只由大写字母组成的词中的字母
	private static String choiceAnswer(int type, String text) {
		if (text == null) {
			return "";
		}
		if (type == DATA_TYPE_JUDGE) {
			for (int i = 0; i < text.length(); i++) {
				char ch = text.charAt(i);
				if (ch == '\u221a' || ch == '\u00d7') {
					return String.valueOf(ch);
				}
			}
			return "";
		}
		StringBuilder letters = new StringBuilder();
		for (int i = 0; i < text.length(); ) {
			int e = i;
			while (e < text.length() && isWordChar(text.charAt(e))) {
				e++;
			}
			String word = text.substring(i, e);
			if (word.length() > 0 && word.equals(word.toUpperCase())) {
				letters.append(word);
			}
			i = Math.max(e, i + 1);
		}
		StringBuilder sb = new StringBuilder();
		for (char ch = 'A'; ch <= 'Z'; ch++) {
			if (letters.indexOf(String.valueOf(ch)) >= 0) {
				sb.append(ch);
				if (type == DATA_TYPE_CHOICE) {
					break;
				}
			}
		}
		return sb.toString();
	}

	int getTotalScore() {
		int total = 0;
		if (mQst != null) {
			for (int q = 0; q < mQstNum; q++) {
				total += mQst[q].score;
			}
		}
		return total;
	}

	int getBlkWidth() {
		int w = getCharWidth(mPaint, 'w');
		int cw = getCharWidth(mPaint, '国');
		return SW_BLK_CHARS * Math.max(w, cw);
	}

	// 评分按钮右边是分数(宽30, 间隔10)与"分"字, 见SwItemView.paintAnsTitle
	static int getRatingX(int x2, boolean hideCollect) {
		RbRect rc = new RbRect();
		SimpleWordFunc.getRectInfo(rc, ResId.ID_BTN_RATING);
		return x2 - (hideCollect ? 16 : 150) - 30 - 10 - rc.width;
	}

	boolean getImageInfo(Point out, long adr, int index) {
		byte[] szBuf = new byte[8];
		long offset;
		int len;
		if (index >= 0) {
			if (readNByte(mInfo, szBuf, 8, adr + index * 4L) != 0) {
				return false;
			}
			offset = adr + byteToInt(szBuf, 0);
			len = byteToInt(szBuf, 4) - byteToInt(szBuf, 0);
		} else {
			if (readNByte(mInfo, szBuf, 8, adr) != 0) {
				return false;
			}
			offset = adr + 8;
			len = byteToInt(szBuf, 0) - 4;
		}
		if (len <= 0) {
			return false;
		}
		byte[] img = new byte[len];
		if (readNByte(mInfo, img, len, offset) != 0) {
			return false;
		}
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(img, 0, len, opt);
		if (opt.outWidth <= 0 || opt.outHeight <= 0) {
			return false;
		}
		out.x = (int) (opt.outWidth * mDensity);
		out.y = (int) (opt.outHeight * mDensity);
		return true;
	}

	boolean imageZoomInfo(int availWidth, Point src, Point dst) {
		if (availWidth > 0 && src.x > availWidth) {
			dst.x = availWidth;
			dst.y = src.y * availWidth / src.x;
			return true;
		}
		return false;
	}

	void cancelFoucs() {
		mCrIndex = -1;
		mIsClickEvent = false;
		if (mDownPosition != -1) {
			mDownPosition = -1;
			invalidateItems();
		}
	}

	void hideInput(ItemInfo item) {
		if (mInput != null) {
			mInput.hideSoftInputFromWindow(getWindowToken(), 0);
		}
		mHandler.removeCallbacks(mCursorBlink);
		mCursorState = false;
		item.mIsShowCursor = false;
		if (mInputItem != null) {
			mInputItem.mIsShowCursor = false;
			mInputItem = null;
		}
		invalidateItems();
	}

	void setInputInfo(ItemInfo item, InputInfo info) {
		if (mInputItem != null && mInputItem != item) {
			mInputItem.mIsShowCursor = false;
		}
		mInputItem = item;
		mSwInput.setInfo(mUserAns[info.blk], info);
		item.mIsShowCursor = true;
		mCursorState = true;
		mHandler.removeCallbacks(mCursorBlink);
		mHandler.postDelayed(mCursorBlink, SW_CURSOR_MS);
		invalidateItems();

		// 让填空留在输入法上方的可见区域
		if (mCallBackCommon != null) {
			int visual = mCallBackCommon.getViewVisualHeight();
			if (visual > 0) {
				int dest = getTop() + getPaddingTop() + info.rc.y + info.rc.height - visual / 2;
				mCallBackCommon.onScrollTo(dest < 0 ? 0 : dest);
			}
		}
	}

	void showInput(View v) {
		if (mInput != null) {
			mInput.showSoftInput(v, 0);
		}
	}

	void updateInputText(String text, short blk) {
		mUserAns[blk].str = text;
		invalidateItems();
	}

	void sendMessage(int what, int arg1, int arg2) {
		if (mMsgHandler != null) {
			Message msg = mMsgHandler.obtainMessage(what, arg1, arg2);
			mMsgHandler.sendMessage(msg);
		}
	}

	// 依次播放mOpAdr[mCurSndIndex]起的mCurSndNum段声音, 每段为[u32 长度][数据]
	void playSound(View v, long adr) {
		if (mCallBackStopSound != null) {
			mCallBackStopSound.stopSound();
		}
		mSndNext = mCurSndIndex;
		mIsPlaying = playNext();
	}

	private boolean playNext() {
		byte[] head = new byte[4];
		while (mSound != null && mSndNext < mCurSndIndex + mCurSndNum && mSndNext < mOpAdr.length) {
			long adr = mOpAdr[mSndNext++];
			if (readNByte(mInfo, head, 4, adr) != 0) {
				continue;
			}
			int len = byteToInt(head, 0);
			if (len <= 0) {
				continue;
			}
			byte[] data = new byte[len];
			if (readNByte(mInfo, data, len, adr + 4) != 0) {
				continue;
			}
			mSoundTag = 1;
			mSound.setDataSource(data);
			mSound.start();
			return true;
		}
		return false;
	}

	void stopSound() {
		if (mSound != null) {
			mSound.stop();
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (mInputItem != null && event.getAction() == KeyEvent.ACTION_DOWN) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
				mSwInput.dealDelKey();
				return true;
			}
			int ch = event.getUnicodeChar();
			if (ch >= ' ') {
				mSwInput.doKeyDown((char) ch);
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int x = (int) ev.getX() - getPaddingLeft();
		int y = (int) ev.getY() - getPaddingTop();
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				if (mSelRects != null) {
					mSelRects = null;
					invalidate();
				}
				mTouchX = x;
				mTouchY = y;
				mSelecting = false;
				mHandler.postDelayed(mLongPress, ViewConfiguration.getLongPressTimeout());
				break;
			case MotionEvent.ACTION_MOVE:
				if (mSelecting) {
					selectTo(x, y);
				} else if (Math.abs(x - mTouchX) + Math.abs(y - mTouchY)
						> ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
					mHandler.removeCallbacks(mLongPress);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mHandler.removeCallbacks(mLongPress);
				mSelecting = false;
				break;
			default:
				break;
		}
		return super.dispatchTouchEvent(ev);
	}

	// 选中从长按处到(x, y)的文字; 不拖动时选中长按处的单词
	private void selectTo(int x, int y) {
		if (mTotalRow <= 0) {
			return;
		}
		mSelRects = swGetWord.checkRect(this, mLayoutWidth, new Point(mSelFirst), new Point(x, y));
		mSelWords = mSelRects == null ? null : swGetWord.getWrods(this);
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mSelRects != null) {
			Paint paint = new Paint();
			paint.setColor(SW_SEL_COLOR);
			for (Rect rc : mSelRects) {
				if (rc != null) {
					canvas.drawRect(rc.left, rc.top + getPaddingTop(), rc.right, rc.bottom + getPaddingTop(), paint);
				}
			}
		}
	}

	private void invalidateItems() {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).invalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		if (mData != null && width > 0 && width != mLayoutWidth) {
			doLayout(width);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	private void relayout() {
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		if (width > 0) {
			doLayout(width);
		}
		requestLayout();
		invalidateItems();
	}

	// 排版并重建子视图
	private void doLayout(int width) {
		// 子视图重建后原来的输入与选词都不再有效
		if (mInputItem != null) {
			hideInput(mInputItem);
		}
		mSelRects = null;
		mLayoutWidth = width;
		new SwLayout(width).run();

		removeAllViewsInLayout();
		for (int k = 0; k < mItemInfos.size(); k++) {
			SwItemView item = new SwItemView(getContext(), null, this, mItemInfos.get(k));
			addViewInLayout(item, -1, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT), true);
		}
		if (mBlankView == null) {
			mBlankView = new SwBlankView(getContext(), this);
		}
		int blankH = mWndHeight / 3;
		addViewInLayout(mBlankView, -1, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, blankH), true);

		mTotalHeight = mTotalHeight + blankH;
		if (mSetLayoutParams && getLayoutParams() != null) {
			getLayoutParams().height = mTotalHeight + getPaddingTop() + getPaddingBottom();
		}
		if (mCallBackCommon != null) {
			mCallBackCommon.getViewHeight(mTotalHeight);
		}
	}

	/**
	 * 行排版。按SwItemView.dataShow的读法逐个指令走一遍数据, 计算每行的起点、宽度与高度,
	 * 建立控件表, 再把行分成项。
	 */
	private class SwLayout {
		private final int right;
		private final List<RowInfo> rows = new ArrayList<RowInfo>();
		private final List<CrInfo> crs = new ArrayList<CrInfo>();
		private final List<Long> adrs = new ArrayList<Long>();
		private final List<Integer> cuts = new ArrayList<Integer>();
		private final int swidth;
		private RowInfo cur;
		private int x;				// 当前行已绘制到的x (dataShow的pt.x)
		private StringBuilder pending = new StringBuilder();	// 未输出的文字
		private int pendW;
		private int rowH;
		private boolean content;	// 当前行已有内容
		private int limit;			// 文字的右边界
		private char keepMode;
		private boolean bAns;
		private short blk;
		private int color;
		private short siNum;
		private short qst = 0;
		private int qstSeen = 0;
		private boolean inBlank, inPinyin;
		private int wordStart = -1, wordPend;
		private CrInfo openSi, openHl;

		SwLayout(int width) {
			right = width - mMagRight;
			int w = getCharWidth(mPaint, 'w');
			int cw = getCharWidth(mPaint, '国');
			swidth = Math.max(w, cw);
			color = mFontColor;
		}

		private int textLimit() {
			return bAns ? right - SW_ANS_TEXT : right;
		}

		private int blkLimit() {
			return bAns ? right - SW_ANS_EDGE : right;
		}

		private int rowX1() {
			return bAns ? mMagLeft + SW_ANS_TEXT : mMagLeft;
		}

		private void startRow(int index) {
			boolean clean = pending.length() == 0 && keepMode == 0 && !inBlank && !inPinyin && !bAns;
			cur = new RowInfo();
			cur.index = index;
			cur.mode = (inPinyin ? '\uf008' : keepMode);
			cur.bAnsArea = bAns;
			cur.blk = blk;
			cur.color = color;
			cur.siNum = siNum;
			cur.qst = qst;
			cur.crNum = Math.max(crs.size() - 1, 0);
			cur.x1 = rowX1();
			rows.add(cur);
			x = cur.x1;
			limit = textLimit();
			rowH = mRowHight;
			content = false;
			wordStart = -1;
			if (clean && rows.size() > 1 && index > 0 && index < mDataLen
					&& (mData[index - 1] == '\n' || mData[index] == '\uf014' || mData[index] == '\uf01a')) {
				cuts.add(rows.size() - 1);
			}
		}

		private void endRow() {
			int top = rows.size() > 1 ? rows.get(rows.size() - 2).curTotal_h : mMagTop;
			if (cur.x2 < x + pendW) {
				cur.x2 = x + pendW;
			}
			if (cur.x2 < cur.x1) {
				cur.x2 = cur.x1;
			}
			cur.height = rowH + mLineSpacing;
			cur.curTotal_h = top + cur.height;
		}

		// 换行: index为新行第一个字符, 未输出的文字留在上一行
		private void newRow(int index) {
			endRow();
			startRow(index);
			pending.setLength(0);
			pendW = 0;
		}

		private void breakIfFull(int index, int w) {
			if (content && x + pendW + w > limit) {
				newRow(index);
			}
		}

		// 本行到i为止, 其后的换行符也留在本行。返回新行前一个位置
		private int breakAfter(int i) {
			int j = i + 1;
			while (j < mDataLen && (mData[j] == '\r' || mData[j] == '\n')) {
				j++;
			}
			if (j < mDataLen) {
				newRow(j);
			}
			return j - 1;
		}

		private void flush() {
			x += pendW;
			pending.setLength(0);
			pendW = 0;
		}

		private int textWidth(CharSequence s) {
			int w = 0;
			for (int k = 0; k < s.length(); k++) {
				w += getCharWidth(mPaint, s.charAt(k));
			}
			return w;
		}

		private CrInfo addCr(char cmd, int type, int index, int num, int x1, int x2) {
			CrInfo cr = new CrInfo();
			cr.cmd = cmd;
			cr.type = (short) type;
			cr.index = (short) index;
			cr.num = (short) num;
			cr.row1 = cr.row2 = (short) (rows.size() - 1);
			cr.x1 = x1;
			cr.x2 = x2;
			crs.add(cr);
			return cr;
		}

		private void closeSi() {
			if (openSi != null) {
				openSi.row2 = (short) (rows.size() - 1);
				openSi.x2 = Math.max(x + pendW, openSi.x1 + SW_SI_W);
				if (openSi.row2 != openSi.row1) {
					openSi.x2 = x + pendW;
				}
				openSi = null;
			}
		}

		private int qstType() {
			return mQst[qst].type & 0xff;
		}

		private long readAdr(int i) {
			long v = 0;
			for (int k = i; k < i + 10 && k < mDataLen; k++) {
				char ch = mData[k];
				if (ch >= '0' && ch <= '9') {
					v = v * 10 + (ch - '0');
				}
			}
			return v;
		}

		void run() {
			Point ptRes = new Point();
			Point ptZoom = new Point();
			mTotalRow = -1;
			startRow(0);
			if (mIsExam && mHead != null) {
				rowH = mHead.getHeight();
				newRow(0);
			}
			for (int i = 0; i < mDataLen; i++) {
				char ch = mData[i];
				if (ch < '\uf000' && ch != '\n' && ch != '\r') {
					if (ch == '\0') {
						continue;
					}
					// 普通文字, 英文单词整体换行
					int w = getCharWidth(mPaint, ch);
					boolean word = isWordChar(ch);
					if (word && wordStart < 0) {
						wordStart = i;
						wordPend = pending.length();
					} else if (!word) {
						wordStart = -1;
					}
					if (content && x + pendW + w > limit) {
						if (word && wordStart > cur.index && wordStart < i && keepMode == 0) {
							String rest = pending.substring(wordPend);
							pending.setLength(wordPend);
							pendW = textWidth(pending);
							int ws = wordStart;
							newRow(ws);
							pending.append(rest);
							pendW = textWidth(pending);
							wordStart = ws;
							wordPend = 0;
						} else {
							newRow(i);
							if (word) {
								wordStart = i;
								wordPend = 0;
							}
						}
					}
					if (pending.length() < SW_TEXT_MAX) {
						pending.append(ch);
						pendW += w;
					}
					content = true;
					continue;
				}
				wordStart = -1;
				switch (ch) {
					case '\n':
						if (i + 1 < mDataLen) {
							newRow(i + 1);
						}
						break;
					case '\r':
						break;
					case '\uf001': // 文本属性
						i++;
						while (i < mDataLen && mData[i] != '\uf000' && mData[i] != '\uf002') {
							if (mData[i] == '\u0003') {
								i += 2;
							} else if (mData[i] == '\u0004') {
								if (mData[i + 2] >= '\uf000') {
									color = mFontColor;
									i += 2;
								} else {
									color = parseColor(i + 1);
									i += 7;
								}
							} else {
								i++;
							}
						}
						break;
					case '\uf002':
						flush();
						break;
					case '\uf003': { // 图片
						long adr = readAdr(i + 1) + mUnitSectAdr;
						if (getImageInfo(ptRes, adr, -1)) {
							int avail = limit - rowX1();
							if (imageZoomInfo(avail, ptRes, ptZoom)) {
								ptRes.set(ptZoom.x, ptZoom.y);
							}
							breakIfFull(i, ptRes.x);
							if (x == cur.x1 && imageZoomInfo(limit - cur.x1, ptRes, ptZoom)) {
								ptRes.set(ptZoom.x, ptZoom.y);
							}
							pending.setLength(0);
							pendW = 0;
							x += ptRes.x;
							rowH = Math.max(rowH, ptRes.y);
							content = true;
						}
						i += 10;
						break;
					}
					case '\uf004':
					case '\uf005': { // 上下标
						int start = i + 1;
						int e = start;
						while (e < mDataLen && mData[e] != '\uf000') {
							e++;
						}
						float old = mPaint.getTextSize();
						mPaint.setTextSize(mScriptFontSize);
						int w = textWidth(pending) + textWidth(new String(mData, start, e - start));
						if (content && x + w > limit) {
							mPaint.setTextSize(old);
							newRow(i);
							mPaint.setTextSize(mScriptFontSize);
							w = textWidth(new String(mData, start, e - start));
						}
						mPaint.setTextSize(old);
						if (e < mDataLen) {
							x += w;
						}
						pending.setLength(0);
						pendW = 0;
						content = true;
						i = e;
						break;
					}
					case '\uf006':
					case '\uf007':
						keepMode = ch;
						pending.setLength(0);
						pendW = 0;
						break;
					case '\uf008':
						i = layoutPinyin(i);
						break;
					case '\uf00a': { // 选择题选项
						closeSi();
						breakIfFull(i, SW_SI_W);
						openSi = addCr('\uf00a', qstType(), 0, siNum, x, x + SW_SI_W);
						siNum++;
						x += SW_SI_W;
						rowH = Math.max(rowH, SW_SI_H);
						content = true;
						break;
					}
					case '\uf00b':
						closeSi();
						break;
					case '\uf00c':
						i = layoutBlank(i);
						break;
					case '\uf00e': { // 超链接
						char mode = mData[i + 1];
						int w = 0;
						if (mode == '\u0003' || mode == '\u0004'
								|| (mode == '\u0005' && mData[i + 12] == '\uf00f')) {
							w = SW_HL_BTN_W;
						}
						breakIfFull(i, w);
						color = mFontColor;
						if (w > 0) {
							rowH = Math.max(rowH, SW_HL_BTN_H);
						} else if (mode == '\u0002' || mode == '\u0005') {
							color = 0xff0000ff;
						} else if (mode == '\u0006') {
							color = 0xff00ff00;
						} else if (mode == '\u0007') {
							color = 0xffff0000;
						}
						adrs.add(readAdr(i + 2) + mUnitSectAdr);
						// 按钮式链接(3、4)发4099, 其余发4098
						int type = (mode == '\u0003' || mode == '\u0004') ? 2 : 0;
						int hx = w > 0 ? x : x + pendW;
						openHl = addCr('\uf00e', type, adrs.size() - 1, 0, hx, hx + w);
						openHl.mode = mode;
						x += w;
						content = true;
						i += 11;
						break;
					}
					case '\uf00f':
						if (openHl != null) {
							openHl.row2 = (short) (rows.size() - 1);
							if (x + pendW > openHl.x2 || openHl.row2 != openHl.row1) {
								openHl.x2 = x + pendW;
							}
							openHl = null;
						}
						color = mFontColor;
						break;
					case '\uf010':
						i = layoutSound(i);
						break;
					case '\uf012':
						color = 0xff000000;
						break;
					case '\uf013':
						color = mFontColor;
						break;
					case '\uf014': // 题目开始
						closeSi();
						if (content || pendW > 0) {
							newRow(i);
						}
						qst = (short) Math.min(qstSeen, mQst.length - 1);
						qstSeen++;
						siNum = 0;
						bAns = false;
						color = mFontColor;
						cur.qst = qst;
						cur.siNum = 0;
						mJudgePos[qst].y = rows.size() > 1 ? rows.get(rows.size() - 2).curTotal_h : mMagTop;
						break;
					case '\uf015':
						closeSi();
						if (qstType() == DATA_TYPE_JUDGE) {
							if (content || pendW > 0 || rows.size() == 1) {
								newRow(i);
							}
							RbRect rc = new RbRect();
							SimpleWordFunc.getRectInfo(rc, ResId.ID_BTN_RIGHT);
							addCr('\uf01f', 0, 0, 0, 100, 100 + rc.width);
							addCr('\uf01f', 1, 0, 0, 300, 300 + rc.width);
							rowH = Math.max(rowH, SW_JUDGE_H);
							content = true;
							i = breakAfter(i);
						}
						break;
					case '\uf016':
						i = layoutAnswer(i);
						break;
					case '\uf017':
						if (mData[i + 1] != '\uf018' && bAns) {
							closeAnswer(i);
						}
						break;
					case '\uf019':
					case '\uf01a':
						if (bAns) {
							closeAnswer(i);
						} else if (ch == '\uf01a' && (content || pendW > 0)) {
							newRow(i);
						}
						break;
					case '\uf01e': // 段落属性
						i++;
						while (i < mDataLen && mData[i] != '\uf000') {
							switch (mData[i]) {
								case '\u0001':
								case '\u0002':
								case '\u0005':
								case '\u0006':
								case '\u0007':
									i += 2;
									break;
								default:
									i++;
									break;
							}
						}
						break;
					case '\uf022':
						i++;
						break;
					case '\uf000':
						flush();
						keepMode = 0;
						break;
					case '\uf009':
					case '\uf00d':
					case '\uf011':
					case '\uf018':
					case '\uf01b':
					case '\uf01c':
					case '\uf01d':
						break;
					default:
						// 其他编码按文字处理
						if (pending.length() < SW_TEXT_MAX) {
							pending.append(ch);
							pendW += getCharWidth(mPaint, ch);
						}
						content = true;
						break;
				}
			}
			closeSi();
			endRow();

			// 哨兵行
			RowInfo last = new RowInfo();
			last.index = mDataLen;
			last.x1 = last.x2 = mMagLeft;
			last.curTotal_h = cur.curTotal_h;
			last.qst = qst;
			last.blk = blk;
			last.color = color;
			rows.add(last);

			mRowNum = rows.size() - 1;
			mRowInfo = rows.toArray(new RowInfo[rows.size()]);
			mCrNum = crs.size();
			if (crs.isEmpty()) {
				crs.add(new CrInfo());
			}
			mCr = crs.toArray(new CrInfo[crs.size()]);
			mOpAdr = new long[Math.max(Math.max(adrs.size(), mUserAns.length), 1)];
			for (int k = 0; k < adrs.size(); k++) {
				mOpAdr[k] = adrs.get(k);
			}

			// 分项
			mItemInfos.clear();
			cuts.add(mRowNum);
			int first = 0;
			for (int c : cuts) {
				if (c <= first) {
					continue;
				}
				ItemInfo item = new ItemInfo();
				item.position = mItemInfos.size();
				item.row = (short) first;
				item.y = (first == 0 ? mMagTop : mRowInfo[first - 1].curTotal_h) - mMagTop;
				item.iStart = mRowInfo[first].index;
				item.iEnd = (c == mRowNum) ? mDataLen : mRowInfo[c].index;
				item.h = mRowInfo[c - 1].curTotal_h - item.y;
				mItemInfos.add(item);
				first = c;
			}
			mTotalHeight = mRowInfo[mRowNum - 1].curTotal_h;
			mTotalRow = mRowNum;
		}

		private int parseColor(int i) {
			int v = 0;
			for (int k = i; k < i + 6; k++) {
				v = v * 16 + Character.digit(mData[k], 16);
			}
			return v | 0xff000000;
		}

		// 拼音: 字(拼音)...直到\uf009。返回\uf009的位置
		private int layoutPinyin(int i) {
			pending.setLength(0);
			pendW = 0;
			int chW = getCharWidth(mPaint, '国');
			inPinyin = true;
			for (i++; i < mDataLen; i++) {
				if (mData[i] == '\uf009') {
					break;
				}
				if (mData[i] == '(') {
					char base = mData[i - 1];
					int start = i + 1;
					int e = start;
					while (e < mDataLen && mData[e] != ')') {
						e++;
					}
					int w;
					if (e > start) {
						int pw = textWidth(new String(mData, start, e - start));
						w = Math.max(pw, chW) + 8;
					} else {
						w = getCharWidth(mPaint, base);
					}
					if (content && x + w > limit) {
						newRow(i - 1);
					}
					x += w;
					rowH = Math.max(rowH, mRowHight * 2 + 2);
					content = true;
					i = e;
				}
			}
			inPinyin = false;
			keepMode = 0;
			return i;
		}

		// 填空: 与dataShow的宽度算法相同。返回\uf00d的位置
		private int layoutBlank(int i) {
			int type = qstType();
			char ch = mData[i + 1];
			boolean bDisp = false;
			if (ch >= 0x100) {
				bDisp = true;
				ch %= 256;
			}
			int bracketWidth = 0;
			if (ch == '\u0001') {
				bracketWidth = getCharWidth(mPaint, '(');
			}
			int e = i;
			while (e < mDataLen && mData[e] != '\uf00d') {
				e++;
			}
			int n;
			if (mFormat == 1) {
				n = e - (i + 2) - 3;
				if (!bDisp) {
					n *= 2;
				}
			} else if (bDisp) {
				n = mData[i + 2];
			} else {
				n = mData[i + 2] * mNblk / 10;
			}
			if (n > 512) {
				n = 512;
			}
			int width;
			if (DATA_TYPE_FILL_NORAML <= type && type <= DATA_TYPE_FILL_NO_ANS) {
				width = n * swidth;
				if (mIsEnableFormula && width < 160) {
					width = 160;
				}
			} else {
				width = getBlkWidth();
			}
			width += bracketWidth;
			int closeW = ch == '\u0001' ? getCharWidth(mPaint, ')') : 0;

			// 放得进新行时整体换行, 否则跨行
			if (content && (x + pendW + width + closeW > blkLimit() && width + closeW <= blkLimit() - rowX1()
					|| x + bracketWidth > blkLimit())) {
				newRow(i);
			}
			CrInfo cr = addCr('\uf00c', type, blk, Math.max(n, 0), x, x);
			inBlank = true;
			while (true) {
				// 行宽不足一字时每行不减少宽度, 只放一行
				if (x + width <= blkLimit() || blkLimit() - rowX1() <= swidth) {
					if (width > 0) {
						x += width;
					}
					x += closeW;
					break;
				}
				width = width - (blkLimit() - x) + swidth;
				x = blkLimit();
				cur.x2 = blkLimit();
				rowH = Math.max(rowH, mRowHight);
				content = true;
				newRow(e);
				cur.crNum = crs.size() - 1;
			}
			inBlank = false;
			cr.row2 = (short) (rows.size() - 1);
			cr.x2 = x;
			rowH = Math.max(rowH, mRowHight);
			content = true;
			blk++;
			return e;
		}

		// 朗读/放音按钮。返回参数结束的位置
		private int layoutSound(int i) {
			int start = i;
			char mode = mData[i + 1];
			boolean show = mNeedSndmark && mode == '\u0002';
			int adrIndex = adrs.size();
			int num = 0;
			do {
				adrs.add(readAdr(i + 2) + mUnitSectAdr);
				num++;
				i += 11;
			} while (mData[i + 1] == '|');
			for (; i + 1 < mDataLen && mData[i + 1] != '\uf011' && mData[i + 1] != '\uf000'; i++) {
			}
			i++;

			RbRect rc = new RbRect();
			int type;
			if (!show) {
				type = 1;
				rc.set(0, 0, 0, 0);
			} else if (start == 0) {
				type = 0x100;
				SimpleWordFunc.getRectInfo(rc, ResId.ID_READ_PLAY_NOR);
				rc.x = SW_READ_X;
				limit = Math.min(limit, SW_READ_X - SW_SND_GAP);
			} else {
				type = 0;
				SimpleWordFunc.getRectInfo(rc, ResId.ID_SND_PLAY_NOR);
				rc.x = mMagLeft;
				if (content || pendW > 0) {
					newRow(start);
				}
				cur.x1 = mMagLeft + rc.width + SW_SND_GAP;
				x = cur.x1;
			}
			addCr('\uf010', type, adrIndex, num, rc.x, rc.x + rc.width);
			if (show && type == 0) {
				cur.crNum = crs.size() - 1;
			}
			rowH = Math.max(rowH, rc.height);
			return i;
		}

		// 答案开始。隐藏答案时只画分隔线并跳过答案
		private int layoutAnswer(int i) {
			closeSi();
			if (content || pendW > 0 || rows.size() == 1) {
				newRow(i);
			}
			content = true;
			if ((mShowMode & 2) == 0) {
				rowH = Math.max(rowH, SW_DIVIDER_H);
				for (; mData[i + 1] != '\uf014' && mData[i + 1] != '\uf01a' && i < mDataLen; i++) {
				}
				return i;
			}
			bAns = true;
			int type = qstType();
			int x2 = right - SW_ANS_EDGE;
			rowH = Math.max(rowH, SW_ANS_TITLE_H);
			if (mIsExam && (type == DATA_TYPE_FILL_NO_SCORE || type == DATA_TYPE_FILL_NO_ANS)) {
				RbRect rc = new RbRect();
				SimpleWordFunc.getRectInfo(rc, ResId.ID_BTN_RATING);
				int rx = getRatingX(x2, mHideCollect);
				addCr('\uf020', qst, 0, 0, rx, rx + rc.width);
				rowH = Math.max(rowH, SW_ANS_BTN_H);
			}
			if (mFormat != 1 && mWndType != 4 && !mHideCollect) {
				RbRect rc = new RbRect();
				SimpleWordFunc.getRectInfo(rc, ResId.ID_BTN_COLLECT);
				addCr('\uf021', qst, 0, 0, x2 - 150, x2 - 150 + rc.width);
				rowH = Math.max(rowH, SW_ANS_BTN_H);
			}
			return breakAfter(i);
		}

		// 答案框结束: 底线画在本行顶部
		private void closeAnswer(int i) {
			if (content || pendW > 0) {
				newRow(i);
			}
			bAns = false;
			rowH = Math.max(rowH, SW_ANS_CLOSE_H);
			content = true;
			limit = textLimit();
		}
	}

	private static boolean isWordChar(char ch) {
		return ('a' <= ch && ch <= 'z') || ('A' <= ch && ch <= 'Z') || ch == '\'' || ch == '-';
	}
}
