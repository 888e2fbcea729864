/*
 * Shows a character's strokes being written, then has the user trace each stroke by sweeping
 * across target circles. updateContent looks the character up, draws its outline and plays its
 * sound; that sound's completion starts the stroke-by-stroke demo. A 50 ms Timer posts MSG_BIHUA
 * to the handler, which draws up to Point_Segment points per tick. In practice mode, finishing a
 * stroke's points places circles along it and starts an 80 ms MSG_BOOM timer for the explosion
 * frames. Touch moves mark circles as crossed, and lifting the finger checks the crossing order
 * before moving to the next stroke. Sound completion, pause/resume and the stop methods all share
 * the flag fields, so sound and timers must be stopped before a new phase starts.
 */
package com.dralatro.chineseStudy;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources.NotFoundException;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff.Mode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnGenericMotionListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dralatro.HanziManager.HanziDataManager;
import com.dralatro.HanziManager.HanziResource;
import com.dralatro.sound.Sound;
import com.dralatro.tutor.phone.R;
import com.dralatro.utils.LogHelper;
import com.dralatro.widget.DralatroTextView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class HzBihua {
	private static final String TAG = "HzBihua";

	/**
	 * Fixed size of the train bitmap; unlike the study size it is not recomputed from the view
	 * width.
	 */
	private static final int Train_W = HzBiHuaConfig.Train_Width;
	private static final int Train_H = HzBiHuaConfig.Train_Height;
	/**
	 * Static and non-final: the constructor overwrites these from the view width, so every
	 * instance shares the last computed size.
	 */
	private static int Study_W = HzBiHuaConfig.Study_Width; 
	private static int Study_H = HzBiHuaConfig.Study_Height;
	/**
	 * Capacity of mCircle and mCrossCricle; hzBihuaShowCircle walks all of these slots, not just
	 * mCircleNum.
	 */
	private static final int MAX_CIRCLE_NUM = 50;
	/**
	 * Number of mid points skipped between consecutive circles in hzBihuaCalCirclePos.
	 */
	private static final int Space_Point_Num = 28;
	/**
	 * Most stroke points drawn per timer tick; at 50 ms per tick, a 400-point stroke takes three
	 * ticks.
	 */
	private static final int Point_Segment = 160;

	/**
	 * Sound kinds: hzBihuaPlaySound uses them to pick the data source, and hzBihuaSoundEndProc
	 * uses them to pick what runs when the sound completes.
	 */
	private static final int Snd_Char = 1;
	private static final int Snd_Stroke = 2;
	private static final int Snd_Practice = 3;
	private static final int Snd_Result = 4;
	/**
	 * Explosion animation: eleven frames, each drawn into an 84 x 74 rectangle centred on the
	 * circle.
	 */
	private static final int BOOM_PIC_NUM = 11;
	private static final int BOOM_W = 84;
	private static final int BOOM_H = 74;
	
	private Context mContext = null;
	private Activity mActivity = null;
	private String mTitle = null;
	private boolean bHasFoundData;
	private HzBihuaView mStudyView;
	private ViewGroup mStudyVG;
	private DralatroTextView mStudyWordText;
	private DralatroTextView mStudyWordText1;
	private TextView mStudyBtnDemo;
	private TextView mStudyBtnDraw;
	private TextView mStudyTxtExplain;
	private View mStudyWordExpainLayout;
	private DralatroTextView mStudyWordExplain;
	private ScrollView mScrollView;

	private boolean isHasTrain = false;
	private HzBihuaView mTrainView;
	private ViewGroup mTrainVG;
	private Button mTrainBtnEsc;
	private Button mTrainBtnDemo;
	private Button mTrainBtnDraw;

	private Bitmap mStudyBitmap;
	private Canvas mStudyCanvas;
	private Bitmap mTrainBitmap;
	private Canvas mTrainCanvas;

	private Bitmap bmpPoint;
	private int mPointH;
	private int mPointW;
	/**
	 * Screen pixels per glyph-grid unit; each stroke point is drawn as a square of this many
	 * pixels per side.
	 */
	private int mStrokeScaleDefault = HzBiHuaConfig.STROKE_SCALE_DEFAULT;
	/**
	 * Pixel offset of the glyph inside the study bitmap; recomputed in the constructor as the
	 * config offset times the scale.
	 */
	private int mPosX = 27;
	private int mPosY = 66;
	/**
	 * Ratio of view pixels to bitmap pixels; touch coordinates are divided by it so they land in
	 * bitmap space.
	 */
	private float mHzBiHuaViewScale = 1.0f;
	
	private HzStroke mStroke;
	private int mTotalStroke;
	/**
	 * mCurState picks the drawing target and practice logic; mCurStrokeIndex is the stroke being
	 * drawn or traced.
	 */
	private WriteState mCurState;
	private int mCurStrokeIndex;

	private HanziResource mHzRes;
	private int mCharSndId; 
	private Sound mSnd;
	/**
	 * isSndPause records that pause() interrupted a sound; isSndOver records that a sound
	 * completed while paused, so resume() can run its follow-up.
	 */
	private boolean isSndPause = false;
	private boolean isSndOver = false;
	private boolean isExplain = false;
	
	private int mSndType;
	/**
	 * Set false when a stroke sound starts and true when it completes; the demo only advances once
	 * the stroke is fully drawn and this is true.
	 */
	private boolean mStrokeSoundEnd = true;

	/**
	 * Mid points of the current stroke in bitmap pixels, gathered while the practice stroke is
	 * drawn and consumed by hzBihuaCalCirclePos.
	 */
	private ArrayList<Point> mMidPointList = new ArrayList<Point>();
	/**
	 * Points of the current stroke in glyph-grid units, plus the next point to draw; drawing
	 * resumes from mCurPointIndex on each tick.
	 */
	private Point[] mCurPoint;
	private int mCurPointIndex;
	/**
	 * beginX/beginY mark the start of the current run of adjacent points, and lastX/lastY the
	 * previous point; a jump ends the run and records its mid point.
	 */
	private int beginX = 0;
	private int beginY = 0;
	private int lastX = 0;
	private int lastY = 0;

	/**
	 * Explosion frames indexed by CircleInfo.tc.
	 */
	private Bitmap[] bmpBoom = new Bitmap[BOOM_PIC_NUM];
	private CircleInfo[] mCircle = new CircleInfo[MAX_CIRCLE_NUM];
	/**
	 * Circle indices in the order the user first crossed them; mCrossNum counts the filled slots.
	 */
	private int[] mCrossCricle = new int[MAX_CIRCLE_NUM];
	private int mCircleNum;
	private int mCrossNum;


	/**
	 * Each timer runs on its own thread and only posts a message; the pause flags tell resume()
	 * which timers to recreate.
	 */
	private Timer mBiHuaTimer = null; 
	private boolean isBHTimerPause = false;
	private Timer mBoomTimer = null;
	private boolean isBoomTimerPause = false;
	/**
	 * While true, sound completions are deferred through isSndOver instead of being handled at
	 * once.
	 */
	private boolean isPause = false; 
	private final int MSG_BIHUA = 0x222;
	private final int MSG_BOOM = 0x333;
	/**
	 * Created during construction, so timer messages are handled on the constructing thread's
	 * Looper.
	 */
	private Handler mHandler = new MyHandler(this);

	/**
	 * Holds HzBihua through a WeakReference so messages queued by the timers do not keep the
	 * object reachable.
	 */
	private static class MyHandler extends Handler {
		WeakReference<HzBihua> mBihua;

		MyHandler(HzBihua bihua) {
			mBihua = new WeakReference<HzBihua>(bihua);
		}

		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			HzBihua bihua = mBihua.get();
			if (bihua == null) {
				return;
			}
			// MSG_BIHUA advances stroke drawing; MSG_BOOM redraws circles and explosion frames.
			if (msg.what == bihua.MSG_BIHUA) {
				bihua.hzBihuaProc();
			} else if (msg.what == bihua.MSG_BOOM) {
				bihua.hzBihuaRoundExplode();
			}
		}
	};


	/**
	 * Shared by the study and train views; only move and up events are acted on.
	 */
	private class MyOnTouchLisener implements OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int x;
			int y;
			// Converts view pixels to bitmap pixels, matching the coordinates stored in the circle
			// rectangles.
			x = (int) (event.getX() / mHzBiHuaViewScale);
			y = (int) (event.getY() / mHzBiHuaViewScale);
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				hzBihuaMoveProc(x, y);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				hzBihuaUpProc(x, y);
			}
			// Returning true for every event, including down, keeps the following move and up
			// events coming to this listener.
			return true;
		}

	}

	private MyOnTouchLisener mTouchLisenter = new MyOnTouchLisener();
	
	public Canvas mBackCanvas=null;
	public Bitmap mBackBmp=null;
	
	/**
	 * 1 while circles are waiting to be traced; set in hzBihuaProc and cleared by stops and by a
	 * successful trace.
	 */
	private int mWriteFLag = 0;
	private boolean isNewFont;
	/**
	 * Reads Build.MODEL and strips the two prefix spellings before trimming; any reflection
	 * failure returns "G12".
	 */
	public static String getMachineModule(){
		String model = null;
		try {
			Field modelField = Build.class.getField("MODEL");
			// MODEL is a static field, so Field.get ignores the Build instance passed in.
			model = (String) modelField.get(new Build());
			model = model.replace("Dralatro_", "").trim();
			model = model.replace("DRALATRO_", "").trim();
		} catch (Exception e) {
			model = "G12";
		}
		return model;
	}
	/**
	 * Works out the study bitmap size and scale from the draw view's width, wires up the buttons
	 * and views, and allocates the bitmaps the drawing code reuses.
	 */
	public HzBihua(Context context, Activity activity, ViewGroup root, ViewGroup train,
			String title) {
		mContext = context;
		mActivity = activity;
		mTitle = title;
		mStudyVG = root;
		Typeface.createFromAsset(mContext.getAssets(), "fonts/dralatro_code.ttf");

		mStudyView = (HzBihuaView) root.findViewById(R.id.chi_study_draw_view);
		mStudyTxtExplain = (TextView)mActivity.getWindow().findViewById(R.id.tv_explain);
		
		mStudyTxtExplain.setVisibility(View.VISIBLE);
		// The view width (its layout width before the first layout) drives the whole layout. For
		// 816 px: (816 / 272) + 0.5 = 3.5, truncated to 3, so mPosX = 27, mPosY = 66, Study_W = 816
		// and the scale is 1.0.
		int pixels = mStudyView.getWidth() > 0 ? mStudyView.getWidth() : mStudyView.getLayoutParams().width;
		// Another example: at 900 px, 900 / 272 + 0.5 = 3.81, truncated to 3, so Study_W stays 816
		// and the scale becomes 900 / 816, about 1.10; a touch at x = 450 maps to 408.
		mStrokeScaleDefault = (int) ((pixels * 1.0f / HzBiHuaConfig.CHINESE_PANEL_WIDTH_HEIGHT) + 0.5);
		mPosX = HzBiHuaConfig.STROKE_X_OFFSET_DEFAULT * mStrokeScaleDefault;
		mPosY = HzBiHuaConfig.STROKE_Y_OFFSET_DEFAULT * mStrokeScaleDefault;
		Study_W = HzBiHuaConfig.CHINESE_PANEL_WIDTH_HEIGHT * mStrokeScaleDefault; 
		Study_H = HzBiHuaConfig.CHINESE_PANEL_WIDTH_HEIGHT * mStrokeScaleDefault;
		mHzBiHuaViewScale = pixels * 1.0f / Study_W;
		mStudyView.init(Study_W, Study_H, mHzBiHuaViewScale);
		// The same listener instance serves the train view; its scale divisor comes from the study
		// view.
		mStudyView.setOnTouchListener(mTouchLisenter);
		mStudyBtnDemo = (TextView) root.findViewById(R.id.chi_study_btn_demo);
		mStudyBtnDraw = (TextView) root.findViewById(R.id.chi_study_btn_draw);
		mStudyBtnDemo.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mStudyBtnDemo.setSelected(true);
				mStudyBtnDraw.setSelected(false);
				// Buttons only update their selection until updateContent has found data, because
				// the demo and practice paths need mStroke.
				if (bHasFoundData)
					hzBiHuaStudyDemoBtnProc();
			}
		});
		mStudyBtnDraw.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mStudyBtnDemo.setSelected(false);
				mStudyBtnDraw.setSelected(true);
				if (bHasFoundData)
					hzBiHuaStudyDrawBtnProc();
			}
		});
		mStudyWordText = (DralatroTextView) root.findViewById(R.id.chi_study_word_text);
		mStudyWordText1 = (DralatroTextView) root.findViewById(R.id.chi_study_word_text1);
		mScrollView = (ScrollView) root.findViewById(R.id.chi_study_scroll_view);

		// Consumes every touch on the explanation content so it does not fall through to views
		// beneath it.
		root.findViewById(R.id.chi_words_explain_content).setOnTouchListener(
					new OnTouchListener() {

						@Override
						public boolean onTouch(View v, MotionEvent event) {
							
							return true;
						}
					});
		mStudyWordExpainLayout = root.findViewById(R.id.chi_words_explain_layout);
		mStudyWordExpainLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				hzBihuaStudyExplainBtnEscProc();
			}
		});
		mStudyWordExplain = (DralatroTextView) root.findViewById(R.id.chi_study_word_explain);
		
		mStudyTxtExplain.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				hzBihuaStudyExplainBtnProc();
			}
		});
		
		// The train container swallows generic motion and touch events so they do not reach what
		// is behind it.
		if (train != null) {
			train.setOnGenericMotionListener(new OnGenericMotionListener() {
				
				@Override
				public boolean onGenericMotion(View v, MotionEvent event) {
					
					
					return true;
				}
			});
			train.setOnTouchListener(new OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
			
			mTrainVG = train;
			if(mTrainVG.isShown()){
				mTrainVG.setVisibility(View.INVISIBLE);
			}
			mTrainView = (HzBihuaView) train
					.findViewById(R.id.chi_train_draw_view);
			// The train view is drawn 1:1, unlike the study view, which uses the computed scale.
			mTrainView.init(Train_W, Train_H, 1.0f);
			mTrainView.setOnTouchListener(mTouchLisenter);

			mTrainBtnEsc = (Button) train.findViewById(R.id.chi_train_btn_esc);
			mTrainBtnEsc.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					hzBihuaTrainBackBtnProc();
				}
			});
			mTrainBtnDemo = (Button) train
					.findViewById(R.id.chi_train_btn_demo);
			mTrainBtnDemo.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					hzBiHuaTrainDemoBtnProc();
				}
			});
			mTrainBtnDraw = (Button) train
					.findViewById(R.id.chi_train_btn_draw);
			mTrainBtnDraw.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					hzBiHuaTrainDrawBtnProc();
				}
			});
		} 

		// Off-screen buffers the outline and demo are drawn into and then pushed to the views with
		// drawBitmapEx.
		mStudyBitmap = Bitmap.createBitmap(Study_W, Study_H, Config.ARGB_8888);
		mStudyCanvas = new Canvas(mStudyBitmap);
		mTrainBitmap = Bitmap.createBitmap(Train_W, Train_H, Config.ARGB_8888);
		mTrainCanvas = new Canvas(mTrainBitmap);

		// The point image's size sets the size of each target circle and the spacing tests in
		// hzBihuaCalCirclePos.
		bmpPoint = HzBihuaUtil.loadBitmap(context, R.drawable.point);
		mPointW = bmpPoint.getWidth();
		mPointH = bmpPoint.getHeight();

		// Frames are fetched by the base name "boom" and index 0 to 10.
		for (int i = 0; i < bmpBoom.length; i++)
			bmpBoom[i] = HzBihuaUtil.getRes(context, "boom", i);
		
		// mBackBmp holds the strokes completed so far; practice copies the view cache into it
		// after each stroke and redraws it under the circles.
		if (!isHasTrain)
			mBackBmp = Bitmap.createBitmap(Study_W, Study_H, Config.ARGB_8888);
		else
			mBackBmp = Bitmap.createBitmap(Train_W, Train_H, Config.ARGB_8888);
		mBackCanvas = new Canvas(mBackBmp);
		isNewFont=true;
		String mcModule=getMachineModule();
		if(mcModule.equalsIgnoreCase("G18")||mcModule.equalsIgnoreCase("G20")||mcModule.equalsIgnoreCase("G30")||mcModule.equalsIgnoreCase("G50"))
		{
			
			isNewFont=false;
		}
		isNewFont=false;
		
		// Starts a data update check with a listener that ignores the result.
		HanziDataManager.updateCheck(context, new HanziDataManager.UpdateListener() {

			@Override
			public void updataFinish(boolean success) {
				
			}
		}, true);
		mStudyBtnDemo.setSelected(true);
		mStudyBtnDraw.setSelected(false);
	}

	/**
	 * Opens the explanation panel and hides the toggle text; the listener is told the panel
	 * opened, so it can pause other activity.
	 */
	public void hzBihuaStudyExplainBtnProc(){
			isExplain = true;
			mStudyWordExpainLayout.setVisibility(View.VISIBLE);
			if(listener!=null){
				listener.onOpen(true);
				listener.startExplain();
			}
			mStudyTxtExplain.setVisibility(View.GONE);
	}
	
	/**
	 * Reverses hzBihuaStudyExplainBtnProc; both updateContent and onBackPressed call it to close
	 * the panel.
	 */
	public void hzBihuaStudyExplainBtnEscProc(){
		isExplain = false;
		mStudyWordExpainLayout.setVisibility(View.INVISIBLE);
		mStudyTxtExplain.setVisibility(View.VISIBLE);
		if(listener!=null){
			listener.onOpen(false);
			listener.exitExplain();
		}
	}
	/**
	 * Stops any running phase, clears the view back to the outline bitmap, and restarts the demo
	 * from the first stroke.
	 */
	private void hzBiHuaStudyDemoBtnProc() {
		hzBihuaStop();
		mCurState = WriteState.STUDY_DEMO;
		mStudyView.clearCacheCanvas();
		if (!isHasTrain) {
			mStudyView.drawBitmapEx(mStudyBitmap, null);
		}
		hzBihuaDemoStart();
	}

	/**
	 * Only sets up practice; the stroke points start when the write-begin sound completes and
	 * hzBihuaSoundEndProc calls hzBihuaPracticeStart.
	 */
	private void hzBiHuaStudyDrawBtnProc() {
		hzBihuaStop();
		mStudyView.drawBitmapEx(mStudyBitmap, null);
		if (isHasTrain) {
			mStudyVG.setVisibility(View.INVISIBLE);
			mTrainVG.setVisibility(View.VISIBLE);
			mCurState = WriteState.TRAIN_PRATICE;
			mTrainView.clearCacheCanvas();
			mTrainView.drawBitmapEx(mTrainBitmap, null);
		} else {
			mCurState = WriteState.STUDY_PRATICE;
			mStudyView.clearCacheCanvas();
			mStudyView.drawBitmapEx(mStudyBitmap, null);
		}
		hzBihuaPlaySound(Snd_Practice, R.raw.writebegin);
	}

	/**
	 * Train counterpart of the study demo button; the demo draws into mTrainView through
	 * hzBihuaShowPoint.
	 */
	private void hzBiHuaTrainDemoBtnProc() {
		hzBihuaStop();
		mCurState = WriteState.TRAIN_DEMO;
		mTrainView.clearCacheCanvas();
		mTrainView.drawBitmapEx(mTrainBitmap, null);
		hzBihuaDemoStart();
	}

	/**
	 * Train counterpart of the draw button; practice again begins when the write-begin sound
	 * completes.
	 */
	private void hzBiHuaTrainDrawBtnProc() {		
		hzBihuaStop();
		mCurState = WriteState.TRAIN_PRATICE;
		mTrainView.clearCacheCanvas();
		mTrainView.drawBitmapEx(mTrainBitmap, null);
		hzBihuaPlaySound(Snd_Practice, R.raw.writebegin);
	}

	/**
	 * Only acts while the train panel is showing; it stops all activity before swapping back to
	 * the study panel.
	 */
	public void hzBihuaTrainBackBtnProc() {
		if (isHasTrain && mTrainVG.isShown()) {
			hzBihuaStop();
			mTrainVG.setVisibility(View.INVISIBLE);
			mStudyVG.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Takes the first UTF-16 char as the key word; str must be non-empty or charAt(0) throws.
	 */
	private String findWordFromString(String str) {
		return String.valueOf(str.charAt(0));
	}

	/**
	 * Returns the text between the first "(" and the first ")", converted; for "X(abc)" it
	 * converts "abc". Without both brackets it returns null.
	 */
	private String findSpellFromString(String str) {
		String s = null;
		String spell = null;
		int posStart = str.indexOf("(");
		if (posStart != -1) {
			int posEnd = str.indexOf(")");
			if (posEnd != -1) {
				s = str.substring(posStart + 1, posEnd);
				spell = HzBihuaUtil.changeConvertCode(s);
			}
		}
		return spell;
	}

	/**
	 * Loads a new character: resets the UI, looks up the data, draws the outline and plays the
	 * character sound, whose completion starts the demo. Returns whether data was found.
	 */
	public boolean updateContent(String word) {
		// Stopping first cancels timers and sound from the previous character; it also sets
		// isPause, which hzBihuaResetFlag clears at the end.
		stop();
		mScrollView.scrollTo(0, 0);
		mStudyWordText.setText("");
		mStudyWordText1.setText("");
		mStudyWordExplain.setText("");
		mStudyWordExpainLayout.setVisibility(View.INVISIBLE);
		// Closes an open explanation panel and informs the listener, since the panel would
		// otherwise show stale text.
		if (isExplain) {
			hzBihuaStudyExplainBtnEscProc();
		}
		mStudyView.clearCacheCanvas();
		String KeyWord = findWordFromString(word);
		String KeySpell = findSpellFromString(word);

		// Tries word plus spelling, then the word alone.
		mHzRes = hzBihuaSearchCode(KeyWord, KeySpell);
		
		if (mHzRes == null) {
			Log.e(TAG, KeyWord + " is not found in the data!");
			bHasFoundData = false;
		} else {
			bHasFoundData = true;
			String s = mHzRes.getWord();
			mStudyWordText.setText(s);
			mStudyWordText1.setText(s);

			String remark = mHzRes.getRemark();

			if(isNewFont){
				
				remark=HzBihuaUtil.changeCode(remark);
			}
			mStudyWordExplain.setText(remark);
							
			// Stroke data and the sound id are cached here for the demo, practice and outline
			// code.
			mStroke = new HzStroke(mHzRes.getStroke(mContext));
			mTotalStroke = mStroke.getStrokeNum();
			mCharSndId = mHzRes.getSoundId();

			if (isHasTrain) {
				// Clearing with Mode.CLEAR empties the buffer, so the outline drawn next is the
				// only content.
				mStudyCanvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
				hzBihuaShowAllPoint(mStudyBitmap, 0, Color.BLACK, 0, 0);
				mTrainCanvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
				hzBihuaFindCharBorder(mTrainBitmap);
			} else {
				mStudyCanvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
				hzBihuaFindCharBorder(mStudyBitmap);
			}

			// The state must be STUDY_DEMO before the sound plays, because the sound's completion
			// calls hzBihuaDemoStart, which reads the state.
			mCurState = WriteState.STUDY_DEMO;
			hzBihuaPlaySound(Snd_Char, mCharSndId);
			// Runs after playback starts; completion arrives later through the listener, by which
			// point isPause is false and the demo can start.
			hzBihuaResetFlag();
		}

		return bHasFoundData;
	}

	/**
	 * Stops timers, releases the sound and recycles every bitmap; the object cannot draw after
	 * this.
	 */
	public void exit() {
		hzBihuaTimerStop();
		if (mSnd != null) {
			mSnd.release();
			mSnd = null;
		}
		if (mStudyBitmap != null && !mStudyBitmap.isRecycled()) {
			mStudyBitmap.recycle();
			mStudyBitmap = null;
		}
		if (mTrainBitmap != null && !mTrainBitmap.isRecycled()) {
			mTrainBitmap.recycle();
			mTrainBitmap = null;
		}
		if (mBackBmp != null && !mBackBmp.isRecycled()) {
			mBackBmp.recycle();
			mBackBmp = null;
		}
		if (bmpPoint != null && !bmpPoint.isRecycled()) {
			bmpPoint.recycle();
			bmpPoint = null;
		}
		for (int i = 0; i < bmpBoom.length; i++) {
			if (bmpBoom[i] != null && !bmpBoom[i].isRecycled()) {
				bmpBoom[i].recycle();
				bmpBoom[i] = null;
			}
		}
	}

	/**
	 * Cancels both timers and pauses playback, recording in flags what was running so resume() can
	 * restart exactly that; repeated calls do nothing until resume().
	 */
	public void pause() {
		if (!isPause) {
			isPause = true;

			if (mBiHuaTimer != null) {
				mBiHuaTimer.cancel();
				mBiHuaTimer = null;
				isBHTimerPause = true;
			}
			if (mBoomTimer != null) {
				mBoomTimer.cancel();
				mBoomTimer = null;
				isBoomTimerPause = true;
			}
			if (mSnd != null && mSnd.isPlaying()) {
				mSnd.pause();
				isSndPause = true;
			}
		}
	}

	/**
	 * Recreates the timers that pause() cancelled, continues the paused sound, and runs any
	 * completion follow-up that arrived while paused.
	 */
	public void resume() {
		if (isPause) {
			isPause = false;

			if (isBHTimerPause) {
				isBHTimerPause = false;
				hzBihuaSetTimer();
			}
			if (isBoomTimerPause) {
				isBoomTimerPause = false;
				hzBihuaSetBoomTimer();
			}
			if (isSndPause) {
				if (mSnd != null) {
					isSndPause = false;
					mSnd.start();
				}
			}
			if (isSndOver) {
				isSndOver = false;
				hzBihuaSoundEndProc();

			}
			// During circle tracing this redraws the circles and clears their crossing marks, so
			// the user retraces the stroke from the start.
			if(mWriteFLag==1)
				hzBihuaShowCircle();

		}
	}
	
	/**
	 * Unlike pause(), records nothing to restart; it leaves isPause set so later completions are
	 * only flagged.
	 */
	public void stop(){
		isPause = true;
		hzBihuaStop();
	}

	/**
	 * Clears every pause record so resume() restarts nothing.
	 */
	public void hzBihuaResetFlag() {
		isPause = false;
		isBHTimerPause = false;
		isBoomTimerPause = false;
		isSndPause = false;
		isSndOver = false;
	}

	private void hzBihuaStop() {
		hzBihuaTimerStop();
		hzBihuaSoundStop();
		clearWriteFlag();
	}

	private void hzBihuaTimerStop() {
		hzBihuaKillTimer();
		hzBihuaKillBoomTimer();
	}

	/**
	 * Plays one sound; the kind decides the source and, on completion, hzBihuaSoundEndProc decides
	 * the next step. Nothing plays while the listener is unset or reports a paused state, so no
	 * completion-driven step follows.
	 */
	private void hzBihuaPlaySound(int type, int param) {
		if(listener==null || listener.isPauseState()){
			return;
		}
		new MediaPlayer().release();
		// Stops the current sound so its completion does not trigger the next step.
		hzBihuaSoundStop();
		// Created once and reused; the single completion listener reads mSndType, so the type
		// stored below decides what happens when the sound ends.
		if (mSnd == null) {
			mSnd = new Sound();
			
			mSnd.setOnCompletionListener(new Sound.OnCompletionListener() {
				
				@Override
				public void onComplete(Sound sound) {
					LogHelper.d(TAG,"SoundEnd mStrokeSoundEnd=" + mStrokeSoundEnd + ",isPause:" + isPause);
					// While paused, the completion is only recorded, and resume() runs
					// hzBihuaSoundEndProc later.
					if(!isPause){
						hzBihuaSoundEndProc();
					} else {
						isSndOver = true;
					}
				}
			});
		}
		
		mSndType = type;
		if (mSndType == Snd_Char) {
			mSnd.setDataSource(HanziDataManager.getSound(mContext, param, 0));
		} else if (mSndType == Snd_Stroke) {
			mSnd.setDataSource(HanziDataManager.getSound(mContext, param, 0));
		} else if (mSndType == Snd_Practice) {
			try {
				mSnd.setDataSource(mContext, param);
			} catch (NotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else if (mSndType == Snd_Result) {
			// Result 1 picks one of raw resources r1 to r4 at random; -1 picks one of w1 to w3.
			if (param == 1) {
				param = new Random().nextInt(4);
				param += 1;
				int soundId = mContext.getResources().getIdentifier(
						"r" + param, "raw", mContext.getPackageName());
				try {
					mSnd.setDataSource(mContext, soundId);
				} catch (NotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else if (param == -1) {
				param = new Random().nextInt(3);
				param += 1;
				int soundId = mContext.getResources().getIdentifier(
						"w" + param, "raw", mContext.getPackageName());
				try {
					mSnd.setDataSource(mContext, soundId);
				} catch (NotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Runs even if setting the data source threw.
		mSnd.start();
	}

	private void hzBihuaSoundStop() {
		if (mSnd != null && mSnd.isPlaying()) {
			mSnd.stop();
		}
	}

	/**
	 * A character sound starts the demo, a stroke sound lets the demo advance, and the practice
	 * prompt starts practice; result sounds have no follow-up.
	 */
	private void hzBihuaSoundEndProc(){
		if (mSndType == Snd_Char) {
			hzBihuaDemoStart();
		} else if (mSndType == Snd_Stroke) {
			mStrokeSoundEnd = true;
		} else if (mSndType == Snd_Practice) {
			hzBihuaPracticeStart();
		}
	}
	
	/**
	 * Searches by word and spelling, then retries by word alone when nothing matches; the first
	 * result wins, and null means no match.
	 */
	private HanziResource hzBihuaSearchCode(String keyWord, String keySpell) {
		HanziResource res = null;

		ArrayList<HanziResource> list = HanziDataManager
				.getWordMessageByWordAndSpell(mContext, keyWord, keySpell,
						null);
		if (list == null || list.size() == 0) {
			list = HanziDataManager.getWordMessageByWordAndSpell(mContext,
					keyWord, null, null);
		}
		if (list != null && list.size() > 0) {
			res = list.get(0);
		}
		return res;
	}

	/**
	 * Resets to the first stroke, starts its sound, and restarts the 50 ms drawing timer; the kill
	 * before the set prevents two timers running.
	 */
	private int hzBihuaDemoStart() {
		mCurStrokeIndex = 0;
		mStrokeSoundEnd = true;
		hzBihuaReadOneStroke();
		hzBihuaTimerStop();
		hzBihuaSetTimer();
		return 1;
	}

	/**
	 * Same as the demo start, except mStrokeSoundEnd is not reset, because practice does not wait
	 * on it.
	 */
	private int hzBihuaPracticeStart() {
		mCurStrokeIndex = 0;
		hzBihuaReadOneStroke();
		hzBihuaTimerStop();
		hzBihuaSetTimer();
		return 1;
	}

	/**
	 * Draws the character outline in blue: it marks every stroke point's scaled square in a grid,
	 * then colours the unmarked pixel at each marked/unmarked boundary.
	 */
	private void hzBihuaFindCharBorder(Bitmap bmp) {
		int ih = bmp.getHeight();
		int iw = bmp.getWidth();
		byte[][] charLine = new byte[iw][ih];
		int totalStroke = 0;
		totalStroke = mStroke.getStrokeNum();
		int pixNums = mStrokeScaleDefault;

		// Each grid point becomes a pixNums-square block at the same offset the demo uses; row 0
		// and column 0 are never marked.
		for (int i = 0; i < totalStroke; i++) {
			Point[] pStart = mStroke.getStrokes()[i].getPoint();
			for (int j = 0; j < pStart.length; j++) {
				int x = pStart[j].x;
				int y = pStart[j].y;
				for (int k = 0; k < pixNums; k++) {
					int px = x * pixNums + k + mPosX;
					for (int l = 0; l < pixNums; l++) {
						int py = y * pixNums + l + mPosY;
						if (px > 0 && py > 0 && px < iw && py < ih)
							charLine[px][py] = 1;
					}
				}

			}
		}

		// Row scan: where neighbours differ, the pixel set is always the unmarked one, so the
		// outline sits just outside the glyph.
		for (int i = 0; i < ih; i++) {
			for (int j = 0; j < iw - 1; j++) {
				if (charLine[j][i] != charLine[j + 1][i]) {
					if (charLine[j][i] == 0) {

						bmp.setPixel(j, i, Color.BLUE);
					} else {

						bmp.setPixel(j + 1, i, Color.BLUE);
					}
				}
			}
		}
		// Column scan, same rule, catching top and bottom edges the row scan misses.
		for (int i = 0; i < iw; i++) {
			for (int j = 0; j < ih - 1; j++) {
				if (charLine[i][j] != charLine[i][j + 1]) {
					if (charLine[i][j] == 0) {

						bmp.setPixel(i, j, Color.BLUE);
					} else {

						bmp.setPixel(i, j + 1, Color.BLUE);
					}
				}
			}
		}
	}

	/**
	 * Loads the points of stroke mCurStrokeIndex, restarts point drawing at 0, and plays that
	 * stroke's sound; practice also empties the mid-point list for the new stroke.
	 */
	private int hzBihuaReadOneStroke() {
		if (mCurState == WriteState.STUDY_PRATICE
				|| mCurState == WriteState.TRAIN_PRATICE) {
			mMidPointList.clear();
		}
		mCurPointIndex = 0;
		mCurPoint = mStroke.getStrokes()[mCurStrokeIndex].getPoint();
		mStrokeSoundEnd = false;
		int index = mStroke.getStrokes()[mCurStrokeIndex].getStokeIndex();
		hzBihuaPlaySound(Snd_Stroke,
				HanziDataManager.getStrokeSoundInfo(mContext, index)
						.getStrokeSoundId());
		return 0;
	}

	/**
	 * Fills every stroke point as a pixNums square on a view, shifted by ix and iy.
	 */
	private void hzBihuaShowAllPoint(HzBihuaView bv, int color, int ix, int iy) {
		int totalStroke = 0;
		totalStroke = mStroke.getStrokeNum();
		int pixNums = mStrokeScaleDefault;

		for (int i = 0; i < totalStroke; i++) {
			Point[] pStart = mStroke.getStrokes()[i].getPoint();
			for (int j = 0; j < pStart.length; j++) {
				int x = pStart[j].x;
				int y = pStart[j].y;
				for (int k = 0; k < pixNums; k++) {
					int px = x * pixNums + k + ix;
					for (int l = 0; l < pixNums; l++) {
						int py = y * pixNums + l + iy;
						if (x >= 0 && x < bv.getWidth() && y >= 0
								&& y < bv.getHeight())
							bv.drawPixel(px, py, color);
					}
				}
			}
		}
	}


	/**
	 * Bitmap version; updateContent calls it with flag 0 and offset 0 to fill the study bitmap in
	 * train mode.
	 */
	private void hzBihuaShowAllPoint(Bitmap bmp, int flag, int color, int ix, int iy) {
		int totalStroke = 0;
		totalStroke = mStroke.getStrokeNum();
		int pixNums = mStrokeScaleDefault;

		for (int i = 0; i < totalStroke; i++) {
			Point[] pStart = mStroke.getStrokes()[i].getPoint();
			for (int j = 0; j < pStart.length; j++) {
				int x = pStart[j].x;
				int y = pStart[j].y;
				for (int k = 0; k < pixNums; k++) {
					int px = x * pixNums + k + ix;
					for (int l = 0; l < pixNums; l++) {
						int py = y * pixNums + l + iy;
						if (x >= 0 && x < bmp.getWidth() && y >= 0
								&& y < bmp.getHeight())
							bmp.setPixel(px, py, color);
					}
				}
			}
		}
	}

	/**
	 * Study drawing: draws up to Point_Segment points of the current stroke as scaled squares and
	 * returns true once the stroke's last point is drawn. In study practice it also records mid
	 * points.
	 */
	private boolean hzBihuaShowPointEx(int ix, int iy, int color) {
		int px = 0, py = 0;
		int pixNums;
		boolean bRet = false;

		// Returning true on an already finished stroke lets later ticks see completion without
		// drawing again.
		if (mCurPointIndex >= mCurPoint.length)
			return true;

		pixNums = mStrokeScaleDefault;
		for (int j = 0; j < Point_Segment; j++) {
			int x = mCurPoint[mCurPointIndex].x;
			int y = mCurPoint[mCurPointIndex].y;
			for (int k = 0; k < pixNums; k++) {
					px = x * pixNums + k + ix;
				for (int l = 0; l < pixNums; l++) {
					py = y * pixNums + l + iy;
					mStudyView.drawPixel(px, py, color);
				}
			}

			if (mCurState == WriteState.STUDY_PRATICE) {
				if (mCurPointIndex == 0) {
					beginX = x;
					beginY = y;
					lastX = x;
					lastY = y;
				}

				// A jump of more than one grid unit ends a run; its mid point is the average of
				// the run's first and last points. Points (10,10), (11,10), (12,10), (15,10) give
				// mx = (10 + 12) / 2 = 11, which at scale 3 and offset 27 is pixel 60.
				if ((Math.abs(lastX - x) > 1) || (Math.abs(lastY - y) > 1)) {
					int mx = Math.abs(beginX + lastX) / 2;
					int my = Math.abs(beginY + lastY) / 2;
					beginX = x;
					beginY = y;

					for (int k = 0; k < pixNums; k++) {
						px = mx * pixNums + k + ix;
						for (int l = 0; l < pixNums; l++) {
							py = my * pixNums + l + iy;
							mStudyView.drawPixel(px, py, Color.RED);
						}
					}
					// Stored in bitmap pixels, the same space as touch coordinates and circle
					// rectangles.
					mMidPointList.add(new Point(mx * pixNums + ix, my
							* pixNums + iy));
				}
				lastX = x;
				lastY = y;
			}
			mCurPointIndex++;
			if (mCurPointIndex >= mCurPoint.length) {
				bRet = true;
				break;
			}

		}
		// postInvalidate is used because the view may be updated from a non-UI thread.
		mStudyView.postInvalidate();
		return bRet;

	}

	/**
	 * Train and study-demo drawing: the study demo plots single pixels, while train modes use 2 x
	 * 2 blocks. Returns true once the stroke is complete, as hzBihuaShowPointEx does.
	 */
	private boolean hzBihuaShowPoint(int ix, int iy, int color) {
		int pixNums = 2;
		boolean bRet = false;

		if (mCurPointIndex >= mCurPoint.length)
			return true;

		int j;
		for (j = 0; j < Point_Segment; j++) {
			int x = mCurPoint[mCurPointIndex].x;
			int y = mCurPoint[mCurPointIndex].y;

			// The train-mode run and mid-point logic matches hzBihuaShowPointEx with a block size
			// of 2.
			if (mCurState == WriteState.STUDY_DEMO) {
				mStudyView.drawPixel(x + ix, y + iy, color);
			} else if (mCurState == WriteState.TRAIN_DEMO
					|| mCurState == WriteState.TRAIN_PRATICE) {
				mTrainView.drawPixel(x * pixNums + ix, y * pixNums + iy, color);
				mTrainView.drawPixel(x * pixNums + ix + 1, y * pixNums + iy,
						color);
				mTrainView.drawPixel(x * pixNums + ix, y * pixNums + iy + 1,
						color);
				mTrainView.drawPixel(x * pixNums + ix + 1, y * pixNums + iy + 1,
						color);
			}

			if (mCurState == WriteState.TRAIN_PRATICE) {
				if (mCurPointIndex == 0) {
					beginX = x;
					beginY = y;
					lastX = x;
					lastY = y;
				}

				if ((Math.abs(lastX - x) > 1) || (Math.abs(lastY - y) > 1)) {
					int mx = Math.abs(beginX + lastX) / 2;
					int my = Math.abs(beginY + lastY) / 2;
					beginX = x;
					beginY = y;

					mTrainView.drawPixel(mx * pixNums + ix, my * pixNums + iy,
							Color.RED);
					mTrainView.drawPixel(mx * pixNums + ix + 1,
							my * pixNums + iy, Color.RED);
					mTrainView.drawPixel(mx * pixNums + ix,
							my * pixNums + iy + 1, Color.RED);
					mTrainView.drawPixel(mx * pixNums + ix + 1,
							my * pixNums + iy + 1, Color.RED);
					mMidPointList.add(new Point(mx * pixNums + ix, my * pixNums
							+ iy));
				}

				lastX = x;
				lastY = y;
			}
			mCurPointIndex++;
			if (mCurPointIndex >= mCurPoint.length) {
				bRet = true;
				break;
			}
		}
		if (mCurState == WriteState.STUDY_DEMO)
			mStudyView.postInvalidate();
		else if ((mCurState == WriteState.TRAIN_DEMO)
				|| (mCurState == WriteState.TRAIN_PRATICE))
			mTrainView.postInvalidate();
		return bRet;
	}

	// Places the target circles along the mid points collected for the current stroke.
	private void hzBihuaCalCirclePos() {
		// Circles start at the sixth mid point and then every Space_Point_Num points. Until the
		// last loop, rect.left and rect.top hold centre coordinates, not corners.
		int beginPos = 5;
		int xpos = 0, ypos = 0;
		mCircleNum = 0;
		
		int len = mMidPointList.size();
		int i = beginPos;
		int offset;
		while (i < len) {
			Point point = mMidPointList.get(i);
			xpos = point.x;
			ypos = point.y;
			int testLen = 0;
			if (mCircleNum > 0) {
				if((mCircleNum>1)){
					// A product of zero or less means the new point is not moving on in the x
					// direction set by the last two circles.
					testLen =  ((xpos-mCircle[mCircleNum-2].rect.left)*(mCircle[mCircleNum-1].rect.left-mCircle[mCircleNum-2].rect.left));
				}
				// When x stalls or reverses and both signed y steps are at most 10, the last
				// circle is dropped, and the new point is written into its slot below.
				if((mCircleNum>1)&&testLen<=0&&((ypos- mCircle[mCircleNum-1].rect.top)<=10)&&(mCircle[mCircleNum-2].rect.top-mCircle[mCircleNum-1].rect.top<=10))
				{
					mCircleNum--;
				}
				// A point more than 56 px from the previous circle is replaced by the nearest
				// earlier point within 56 px, searching up to 27 points back.
				if (Math.abs(xpos - mCircle[mCircleNum - 1].rect.left) > 56
						|| Math.abs(ypos - mCircle[mCircleNum - 1].rect.top) > 56) {
					for (offset = i - 1; offset > i - Space_Point_Num; offset--) {
						point = mMidPointList.get(offset);
						if (Math.abs(point.x - mCircle[mCircleNum - 1].rect.left) <= 56
								&& Math.abs(point.y
										- mCircle[mCircleNum - 1].rect.top) <= 56) {
							i = offset;
							xpos = point.x;
							ypos = point.y;
							break;
						}
					}
				}
				// A point closer than one point image to the previous circle is replaced by the
				// first later point that is further away, so circles do not overlap.
				if (Math.abs(xpos - mCircle[mCircleNum - 1].rect.left) <= mPointW
						|| Math.abs(ypos - mCircle[mCircleNum - 1].rect.top) <= mPointH) {
					for (offset = i + 1; offset < len; offset++) {
						point = mMidPointList.get(offset);
						if (Math.abs(point.x - mCircle[mCircleNum - 1].rect.left) > mPointW
								|| Math.abs(point.y
										- mCircle[mCircleNum - 1].rect.top) > mPointH) {
							i = offset;
							xpos = point.x;
							ypos = point.y;
							break;
						}
					}
				}
				// For nearly vertical runs where x flips direction by a few pixels, the previous
				// circle's x is set to the mean of its predecessor's x and the new x.
				if(mCircleNum>1){
					if(((((mCircleNum==2)&&Math.abs(xpos- mCircle[0].rect.left)<4)||(Math.abs(xpos- mCircle[1].rect.left)<4))
							&&(((xpos- mCircle[1].rect.left)*(mCircle[1].rect.left-mCircle[0].rect.left)<0)&&
									Math.abs(xpos- mCircle[0].rect.left)<8
									&&Math.abs(mCircle[0].rect.left-mCircle[1].rect.left)<mPointW/2&&Math.abs(xpos- mCircle[1].rect.left)<mPointW/2)))
							{
								mCircle[mCircleNum-1].rect.left = (mCircle[mCircleNum-2].rect.left+xpos)/2;
							}else{
								if((mCircleNum>2)&&(((Math.abs(xpos- mCircle[1].rect.left)<4)&&(Math.abs(xpos- mCircle[2].rect.left)<4)&&Math.abs(xpos- mCircle[mCircleNum-2].rect.left)<4))
									&&(((xpos- mCircle[mCircleNum-1].rect.left)*(mCircle[mCircleNum-1].rect.left-mCircle[mCircleNum-2].rect.left)<0))
									)
								{
									if((Math.abs(xpos-mCircle[mCircleNum-1].rect.left)>=4)&&(Math.abs(ypos-mCircle[mCircleNum-1].rect.top)>mPointH/2)
											&&(Math.abs(mCircle[mCircleNum-1].rect.left-mCircle[mCircleNum-2].rect.left)>=4)&&(Math.abs(mCircle[mCircleNum-1].rect.top-mCircle[mCircleNum-2].rect.top)>mPointH/2)){
												mCircle[mCircleNum-1].rect.left = (mCircle[mCircleNum-2].rect.left+xpos)/2;
											}
								}
							}
				}
			}
			// Writes the centre into the next slot and steps ahead Space_Point_Num mid points.
			mCircle[mCircleNum].rect.left = xpos;
			mCircle[mCircleNum].rect.top = ypos;
			mCircleNum++;
			i += Space_Point_Num;
		}

		// Steps back to the last index used; from there, any remaining point more than 56 px from
		// the newest circle adds another circle, so the stroke's end is covered.
		i -= Space_Point_Num;
		if (i >= 0) {
			for (offset = i; offset < len; offset++) {
				Point point = mMidPointList.get(offset);
				xpos = point.x;
				ypos = point.y;

				if (Math.abs(xpos - mCircle[mCircleNum - 1].rect.left) > 56
						|| Math.abs(ypos - mCircle[mCircleNum - 1].rect.top) > 56) {
					mCircle[mCircleNum].rect.left = xpos;
					mCircle[mCircleNum].rect.top = ypos;
					mCircleNum++;
				}
			}
		} else {
			// No circle was placed, because the list had five or fewer points, so one circle goes
			// at mid point 5 / 2 = 2.
			i += Space_Point_Num;
			xpos = mMidPointList.get(i / 2).x;
			ypos = mMidPointList.get(i / 2).y;
			mCircle[mCircleNum].rect.left = xpos;
			mCircle[mCircleNum].rect.top = ypos;
			mCircleNum++;
		}

		// Turns each centre into a point-image-sized rectangle centred on it.
		for (int j = 0; j < mCircleNum; j++) {
			mCircle[j].rect.left -= mPointW / 2;

			mCircle[j].rect.top -= mPointH / 2;
			mCircle[j].rect.right = mCircle[j].rect.left + mPointW;
			mCircle[j].rect.bottom = mCircle[j].rect.top + mPointH;
		}
	}

	/**
	 * Clears crossing state, draws the completed strokes with every circle over them, and starts
	 * the explosion timer if it is not already running.
	 */
	private void hzBihuaShowCircle() {
		for (int i = 0; i < MAX_CIRCLE_NUM; i++) {
			mCircle[i].tc = 0;
			mCircle[i].bCross = false;
			mCrossCricle[i] = 0;
		}
		mCrossNum = 0;

		if (isHasTrain)
			mTrainView.drawBitmapEx(mBackBmp, null);
		else
			mStudyView.drawBitmapEx(mBackBmp, null);
		for (int i = 0; i < mCircleNum; i++) {
			if (isHasTrain)
				mTrainView.drawCircle(bmpPoint, mCircle[i].rect);
			else
				mStudyView.drawCircle(bmpPoint, mCircle[i].rect);

		}
		// hzBihuaSetBoomTimer does nothing when the timer exists, so redrawing after a failed
		// trace keeps the running timer.
		hzBihuaSetBoomTimer();
	}

	/**
	 * Handles one timer tick. In demo it draws points and moves on when both the stroke and its
	 * sound are done. In practice it draws the stroke, then freezes it and hands over to circle
	 * tracing.
	 */
	private void hzBihuaProc() {
		boolean bRet;
		boolean bDemo = false;
		if ((mCurState == WriteState.STUDY_DEMO)
				|| (mCurState == WriteState.TRAIN_DEMO))
			bDemo = true;
		if (bDemo) {
			if (isHasTrain)
				bRet = hzBihuaShowPoint(mPosX, mPosY, Color.BLACK);
			else
				bRet = hzBihuaShowPointEx(mPosX, mPosY, Color.BLACK);
			// The index only advances after both drawing and the stroke sound have finished;
			// otherwise later ticks redraw nothing and wait.
			if (bRet && mStrokeSoundEnd) {
				mCurStrokeIndex++;
				if (mCurStrokeIndex >= mTotalStroke) {
					hzBihuaTimerStop();
				} else {
					hzBihuaReadOneStroke();
				}
			}
		} else {
			if (mCurState == WriteState.STUDY_PRATICE
					|| mCurState == WriteState.TRAIN_PRATICE) {
				if (isHasTrain)
					bRet = hzBihuaShowPoint(mPosX, mPosY, Color.BLACK);
				else
					bRet = hzBihuaShowPointEx(mPosX, mPosY, Color.BLACK);
				// The timer stops until the user traces the stroke; hzBihuaUpProc restarts it for
				// the next stroke.
				if (bRet) {
					hzBihuaTimerStop();
					// Copies what is drawn so far into mBackBmp, so the circles and explosions are
					// drawn over the finished strokes.
					if (isHasTrain)
						mTrainView.copyCacheBitmap(mBackCanvas);
					else
						mStudyView.copyCacheBitmap(mBackCanvas);

					// The index is advanced before tracing, so after the last stroke it equals
					// mTotalStroke and hzBihuaUpProc treats the trace as the end.
					if (mCurStrokeIndex < mTotalStroke) {
						mCurStrokeIndex++;
						// Fills the circle slots on first use; hzBihuaShowCircle and resume()
						// dereference all MAX_CIRCLE_NUM slots and rely on this.
						for (int i = 0; i < MAX_CIRCLE_NUM; i++) {
							if (mCircle[i] == null)
								mCircle[i] = new CircleInfo();
							else {
								mCircle[i].rect.set(0, 0, 0, 0);
								mCircle[i].tc = 0;
								mCircle[i].bCross = false;
							}
							mCrossCricle[i] = 0;
						}
						mWriteFLag = 1;
						mCrossNum = 0;
						hzBihuaCalCirclePos();
						hzBihuaShowCircle();
						
					}
				}
			}
		}

	}

	/**
	 * Ticks at once and then every 50 ms; callers kill the previous timer first, because this
	 * creates a new Timer unconditionally.
	 */
	private void hzBihuaSetTimer() {
		mBiHuaTimer = new Timer();

		mBiHuaTimer.schedule(
				new TimerTask() {
					public void run() {
						// Only posts a message from the timer thread; drawing happens in the
						// handler.
						mHandler.sendEmptyMessage(MSG_BIHUA);
					}
				},
				0, 50
				);
	}

	/**
	 * Removing queued messages stops a tick that was already posted from running after the timer
	 * is stopped.
	 */
	private void hzBihuaKillTimer() {
		if (mBiHuaTimer != null) {
			mBiHuaTimer.cancel();
			mBiHuaTimer = null;
		}
		if (mHandler != null)
			mHandler.removeMessages(MSG_BIHUA);
	}
	/**
	 * One 80 ms explosion tick: it redraws the background, then each uncrossed circle, and the
	 * next explosion frame for each crossed circle.
	 */
	private void hzBihuaRoundExplode() {
		if(mWriteFLag==1){
		if (isHasTrain) {
			mTrainView.clearCacheCanvas();
			mTrainView.drawCircle(mBackBmp, null);
		} else {
			mStudyView.clearCacheCanvas();
			mStudyView.drawCircle(mBackBmp, null);
		}
		
		// A crossed circle shows frames 0 to 10, one per tick, and after that draws nothing.
		for (int i = 0; i < mCircleNum; i++) {
			if (mCircle[i].bCross) {
					if (mCircle[i].tc < BOOM_PIC_NUM) {
					Rect re = new Rect();
						// Centres the explosion box on the circle: with a 40 px wide point, left
						// moves back (84 - 40) / 2 = 22 and right is left + 62, giving a width of
						// 84.
						re.left = mCircle[i].rect.left - (BOOM_W - mPointW) / 2;
						re.top = mCircle[i].rect.top - (BOOM_H - mPointH) / 2;
						re.right = mCircle[i].rect.left + (mPointW + BOOM_W) / 2;
						re.bottom = mCircle[i].rect.top + (mPointH + BOOM_H) / 2;
					if (isHasTrain)
							mTrainView.drawCircle(bmpBoom[mCircle[i].tc], re);
					else
							mStudyView.drawCircle(bmpBoom[mCircle[i].tc], re);
						mCircle[i].tc++;
					}
				} else {
					if (isHasTrain)
						mTrainView.drawCircle(bmpPoint, mCircle[i].rect);
					else
						mStudyView.drawCircle(bmpPoint, mCircle[i].rect);
			}
		}
		if (isHasTrain)
			mTrainView.postInvalidate();
		else
				mStudyView.postInvalidate();
		}
	}

	/**
	 * Starts the 80 ms explosion timer only if none is running.
	 */
	private void hzBihuaSetBoomTimer() {
		if (mBoomTimer == null) {
			mBoomTimer = new Timer();
			mBoomTimer.schedule(
					new TimerTask() {
						public void run() {
							mHandler.sendEmptyMessage(MSG_BOOM);
						}
					},
					0, 80
					);
		}
	}

	/**
	 * Cancels the timer and drops queued MSG_BOOM messages.
	 */
	private void hzBihuaKillBoomTimer() {
		if (mBoomTimer != null) {
			mBoomTimer.cancel();
			mBoomTimer = null;
		}
		if (mHandler != null)
			mHandler.removeMessages(MSG_BOOM);
	}
	/**
	 * During tracing, records each circle the touch passes over, once per circle, in the order it
	 * was first crossed.
	 */
	private void hzBihuaMoveProc(int ix, int iy) {
		if(mWriteFLag==1){
			Rect rect = new Rect();
	
			for (int i = 0; i < mCircleNum; i++) {
				// The hit area is the circle grown by 10 px on every side.
				rect.set(mCircle[i].rect.left - 10, mCircle[i].rect.top - 10,
						mCircle[i].rect.right + 10, mCircle[i].rect.bottom + 10);
	
				if (!mCircle[i].bCross && rect.contains(ix, iy)) {
					mCircle[i].bCross = true;
					mCrossCricle[mCrossNum] = i;
					mCrossNum++;
				}
			}
		}
	}
	/**
	 * Counts circles whose order slot does not hold their own index; 0 means circles were crossed
	 * 0, 1, 2 and so on in order. With three circles, [0,1,2] gives 0, while [1,0,2] gives 2.
	 */
	private int hzBihuaCheckCrossNum() {
		int total = mCircleNum;
		for (int i = 0; i < mCircleNum; i++) {
			if (mCrossCricle[i] == i)
				total--;
		}
		return total;
	}
	private void clearWriteFlag() {
		mWriteFLag = 0;
	}

	/**
	 * When the finger lifts, checks the trace: all circles crossed in order moves on to the next
	 * stroke or finishes. A partial or out-of-order trace resets the circles and plays a
	 * wrong-answer sound. No crossing at all does nothing.
	 */
	private void hzBihuaUpProc(int ix, int iy) {
		if(mWriteFLag==1){
			int iRet = hzBihuaCheckCrossNum();
			
			if ((mCrossNum>=mCircleNum)&&iRet==0) {
	
				mWriteFLag = 0;
				hzBihuaKillBoomTimer();
	
				// mCurStrokeIndex already points past the traced stroke, so reaching mTotalStroke
				// means every stroke has been traced.
				if (mCurStrokeIndex >= mTotalStroke) {
					if (isHasTrain) {
						mTrainView.clearCacheCanvas();
						mTrainView.drawBitmapEx(mBackBmp, null);
	
					} else {
						mStudyView.clearCacheCanvas();
						mStudyView.drawBitmapEx(mBackBmp, null);
					}
	
					mCurState = WriteState.WRITE_OVER;
					hzBihuaSoundStop();
					hzBihuaPlaySound(Snd_Result, 1);
				} else {
					if (isHasTrain) {
						mTrainView.clearCacheCanvas();
						mTrainView.drawBitmapEx(mBackBmp, null);
					} else {
						mStudyView.clearCacheCanvas();
						mStudyView.drawBitmapEx(mBackBmp, null);
					}
					hzBihuaSoundStop();
					// Loads the next stroke and restarts the drawing timer, which returns to
					// circle tracing once that stroke is drawn.
					hzBihuaReadOneStroke();
					hzBihuaSetTimer();
				}
			} else if(mCrossNum>0) {
				// Some circles were touched but the trace failed; every circle is shown again,
				// uncrossed, for a retry.
				mWriteFLag = 1;
				hzBihuaShowCircle();
				hzBihuaSoundStop();
				hzBihuaPlaySound(Snd_Result, -1);
	
			}
		}

	}

	enum WriteState {
		STUDY_NONE, STUDY_DEMO, STUDY_PRATICE, TRAIN_DEMO, TRAIN_PRATICE, WRITE_OVER
	}

	/**
	 * One target circle: rect is its drawn rectangle (its centre during placement), tc is the next
	 * explosion frame, and bCross marks it crossed.
	 */
	class CircleInfo {
		Rect rect = new Rect();
		int tc = 0;
		boolean bCross = false;
	}

	/**
	 * Closes the explanation panel if visible and returns true, so the caller treats the back
	 * press as consumed.
	 */
	public boolean onBackPressed() {

		if(mStudyWordExpainLayout.getVisibility() == View.VISIBLE){
			hzBihuaStudyExplainBtnEscProc();
			return true;
		}
		return false;
	}
	/**
	 * Callbacks from the host: isPauseState gates all sound, and the other three report the
	 * explanation panel opening and closing.
	 */
	public interface OpenExplainLayoutListener{
		public boolean isPauseState();
		public void onOpen(boolean what);
		public void startExplain();
		public void exitExplain();
	}
	private OpenExplainLayoutListener listener;
	public void setOnOpenExplainLayoutListener(OpenExplainLayoutListener l) {
		listener = l;
	}
	
	/**
	 * Restores the default selection with Demo chosen, skipping the change if the buttons are not
	 * set.
	 */
	public void resetBtnStatus(){
		if(mStudyBtnDemo != null && mStudyBtnDraw != null){
			mStudyBtnDemo.setSelected(true);
			mStudyBtnDraw.setSelected(false);
		}
	}
	public boolean statusExplain(){
		return isExplain;
	}

}
