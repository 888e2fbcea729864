/*
 * A horizontal strip of tappable items built from a character buffer. setContent splits the buffer
 * into at most 255 items, adds one child view per item to a scrolling row, and selects the first
 * item. Each item is either pinyin, shown as half of a PNG asset, or text, drawn red when selected
 * and black otherwise; the header character 'd' or 'e' decides which. A tap on an item reports it
 * through WordCallback.word and moves the highlight, while the previous and next buttons scroll
 * the row. The rows of mSpellWord, the child order of mLinearLayout and mSelectedIndex all use the
 * same index, so the views must be rebuilt whenever the rows change.
 */
package com.dralatro.tutor.phone;

import static com.dralatro.tutor.phone.TutorConstant.DATA_TYPE_SPELL;
import static com.dralatro.tutor.phone.TutorConstant.DATA_TYPE_SPELL_CHI;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dralatro.widget.DralatroTextView;

import java.io.InputStream;

/**
 * 完成读取phone自定义的学习拼音. 并显示成可点击的item
 * 
 */

public class SpellWords extends LinearLayout{

	private static final String TAG=SpellWords.class.getSimpleName();

	/**拼音的总编号*/
    private static final int[] mPinYinId = {
        1644167168, 1879048192, 1828716544, 1711276032, 1677721600, 
        1946157056, 1845493760, 1811939328, 1728053248, 1795162112, 
        1744830464, 1778384896, 1895825408, 2013265920, 2053636096, 
        1667760128, 1936195584, 1912602624, 2046820352, 1660944384, 
        1929379840, 2030043136, 1996488704, 1627389952, 1862270976, 
        1694498816, 1761607680, 1962934272, 1979711488, 1634271232, 
        1701380096, 1969815552, 1634664448, 1869938688, 1769275392, 
        1768226816, 1986330624, 1701969920, 1634598912, 1701707776, 
        1768816640, 1970143232, 1986920448, 1634625280, 1701734144, 
        1768843008, 1869506304, 1767964672, 1767993088, 1767992832, 
        1767992935, 1768910439, 1969291264, 1970208768, 1969318144, 
        1969319424, 1969319527, 1986096640, 2053662976, 1667787008, 
        1936222464, 1919483904, 2053701632, 1667825664, 1936261120, 
        2036924416, 2004156416, 2037710848, 2036662272, 2037736704, 
        2037735790, 2036952576, 2037739008, 2036952679
    };
	

	/**
	 * Asset folder prefix. getPinYinImg appends a subfolder and the item text, giving a path such
	 * as pinyin/y/<item>.png.
	 */
	private static final String SPELL_PIN_FOLD="pinyin/";


    /**一个拼音最大字节数*/
    private static final int SPELL_WORD_MAX_LEN=20;
    /**最多所显示拼音列表数*/
    private static final int SPELL_WORD_MAX_NUM=256;
    /**一页所显示拼音集数*/
    private static final int SPELL_WORD_MAX_NUM_PER_PAGE=20;
    
	/**
	 * Colors are ARGB: opaque red marks the selected text item and opaque black the others, and
	 * setWordViewSelected swaps between them.
	 */
	private static final int SPELL_CHI_TEXT_COLOR_SELECTED=0xffff0000;
	private static final int SPELL_CHI_TEXT_COLOR_NORMAL=0xff000000;
	/**
	 * Applied in sp units, so the width measured in addWordView grows with the user's font scale.
	 */
	private static final int SPELL_CHI_TEXT_SIZE=20;


    /**
     * Set by setContent before any item view exists, so it is already assigned by the time an item
     * can be tapped.
     */
    private WordCallback mWordCallback;  /**点击回调*/
    
    private View mRootView;
	private LinearLayout mWordsLayout;
	private HorizontalScrollView mHorizontalListView;
	/**
	 * Holds one child per item in item order, so a child's index equals its item position.
	 */
	private LinearLayout mLinearLayout;
	
	private Context mContext;
	/**
	 * Bitmap scale factor: the display density, clamped to the range 1 to 2 in the constructor.
	 */
	private float mScale=1f;

	/**保存拼音的缓存区*/
    private char[][] mSpellWord;
    /**保存当前拼音坐标点*/
    private Rect[] mRcWord;

    /**当前点击拼音*/
    private int mSelectedIndex=0;

    /**当前焦点坐标*/
	private int mPosX;
	/**数据缓存区*/
	private char[] mDataBuf;
	/**数据类型*/
	private int mSpellType;
	/**数据在屏幕的显示位置*/
	private int mCurrentPosX;
	
	/**
	 * Fetched in setContent before any item view is built, and getPinYinBitmap relies on it being
	 * set.
	 */
	private AssetManager mAssetsManager;
	
	private int mWidth;

	public SpellWords(Context context, AttributeSet attrs){
		super(context, attrs);
		mContext = context;
		
		//inflate layout first
		LayoutInflater.from(context).inflate(R.layout.widget_spell_words, this, true);
		
		mRootView = getRootView();
		mHorizontalListView = (HorizontalScrollView) mRootView.findViewById(R.id.scroll_view);
		mLinearLayout = (LinearLayout) mRootView.findViewById(R.id.content_layout);
		mWordsLayout = (LinearLayout) findViewById(R.id.words_layout);
		// Both page buttons use the same listener as the items; it sends ImageButton clicks to
		// scrolling and every other click to item selection.
		findViewById(R.id.pre_btn).setOnClickListener(listener);
		findViewById(R.id.next_btn).setOnClickListener(listener);
		
		
		//缩放比例：
		mScale = mContext.getResources().getDisplayMetrics().density;
		// Density 3.0 becomes 2 and 0.75 becomes 1, so images are never shrunk and at most
		// doubled.
		mScale = Math.min(2, Math.max(1f, mScale));
		
		mWidth = mContext.getResources().getDisplayMetrics().widthPixels / 3;
	}
	
    public SpellWords(Context context) {
        this(context, null);
    }

	
	/**
	 * Inflates one item view and appends it to mLinearLayout. Callers must add items in order
	 * 0..n-1, because the position tag and setWordViewSelected both treat the position as the
	 * child index.
	 */
	private void addWordView(int type, int position /** word */, boolean isSelected) {
		View v = LayoutInflater.from(mContext).inflate(R.layout.widget_spell_words_item_word, null);
		
		int width = 0;
		
		if (type == DATA_TYPE_SPELL) { //拼音 ,显示图片
			int letterIdx = getPinYinLetterIdx(mSpellWord[position]);
			String fName = getPinYinImg(mSpellWord[position], letterIdx);
			Bitmap bitmap = getPinYinBitmap(fName, isSelected);
			ImageView imageView = (ImageView) v.findViewById(R.id.image_view);
			
			imageView.setImageBitmap(bitmap);
			
			// The bitmap is already scaled by mScale, so this width is in screen pixels. A pinyin
			// missing from the code table has no image and keeps width 0.
			if (bitmap != null) width = bitmap.getWidth();
		} else { //汉字，显示文字
			String text = getChiStudyString(position);
			TextView textView = (DralatroTextView) v.findViewById(R.id.text_view);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, SPELL_CHI_TEXT_SIZE);
			textView.setTextColor(isSelected ? SPELL_CHI_TEXT_COLOR_SELECTED : SPELL_CHI_TEXT_COLOR_NORMAL);
			textView.setText(text);
			
			TextPaint paint = textView.getPaint();
			// Measured with the view's own paint after the text size is set, so the width matches
			// the sp size actually in use.
			width = (int) paint.measureText(text);
		}
		
		// Each item is at least a third of the row's inner width. For example, a 900 px row with
		// 30 px padding on each side gives 840/3 = 280, so a 120 px image gets 280 px while a 350
		// px text keeps 350 px. Before layout the row width is 0, which makes the minimum
		// negative, so the measured width wins.
		int rowWidth = mWordsLayout.getWidth()-mLinearLayout.getPaddingLeft()-mLinearLayout.getPaddingRight();
		width = Math.max(rowWidth/3, width);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, LayoutParams.MATCH_PARENT);
		// The click listener reads these two tags back to learn what was tapped.
		v.setTag(R.id.type, type);
		v.setTag(R.id.position, position);
		v.setOnClickListener(listener);
		
		mLinearLayout.addView(v, params);
	}
	
	private void removeAllWordsView() {
		mLinearLayout.removeAllViews();
	}
	
	/**
	 * Moves the highlight to selectedIdx. The old child is redrawn in its normal state only when
	 * it differs from the new one, and then the new child is highlighted. The single type argument
	 * serves both children, which holds because one setContent call builds every item with the
	 * same type.
	 */
	private void setWordViewSelected(int selectedIdx, int type) {
		View v = null;
		
		// reset old
		if (mSelectedIndex != selectedIdx) {
			v = mLinearLayout.getChildAt(mSelectedIndex);
			if (type == DATA_TYPE_SPELL) {
				int letterIdx = getPinYinLetterIdx(mSpellWord[mSelectedIndex]);
				String fName = getPinYinImg(mSpellWord[mSelectedIndex], letterIdx);
				// Pinyin items are decoded again from the asset, this time taking the normal half
				// of the image.
				Bitmap bitmap = getPinYinBitmap(fName, false);
				ImageView imageView = (ImageView) v.findViewById(R.id.image_view);
				imageView.setImageBitmap(bitmap);
			} else {
				TextView textView = (DralatroTextView) v.findViewById(R.id.text_view);
				textView.setTextColor(SPELL_CHI_TEXT_COLOR_NORMAL);
			}
		}
		
		// set new
		mSelectedIndex = selectedIdx;
		{
			v = mLinearLayout.getChildAt(mSelectedIndex);
			if (type == DATA_TYPE_SPELL) {
				int letterIdx = getPinYinLetterIdx(mSpellWord[mSelectedIndex]);
				String fName = getPinYinImg(mSpellWord[mSelectedIndex], letterIdx);
				Bitmap bitmap = getPinYinBitmap(fName, true);
				ImageView imageView = (ImageView) v.findViewById(R.id.image_view);
				imageView.setImageBitmap(bitmap);
			} else {
				TextView textView = (DralatroTextView) v.findViewById(R.id.text_view);
				textView.setTextColor(SPELL_CHI_TEXT_COLOR_SELECTED);
			}
		}
		
		// Runs after every selection, including the automatic one made at the end of setContent.
		if (mListener != null) {
			mListener.resetStatus();
		}
	}


    /**
     * 翻页按钮及拼音项的点击处理
     */
    private OnClickListener listener=new OnClickListener(){
		@Override
		public void onClick(View v) {
			// A page button scrolls the row by one arrow step; any other view is an item carrying
			// the tags set in addWordView.
			if (v instanceof ImageButton) {				
				int id = v.getId();
				switch (id) {
				case R.id.pre_btn:
					mHorizontalListView.arrowScroll(View.FOCUS_LEFT);
					break;
				case R.id.next_btn:
					mHorizontalListView.arrowScroll(View.FOCUS_RIGHT);
					break;
				}
				
				mHorizontalListView.getScrollX();
				
			} else {
				int type = (Integer) v.getTag(R.id.type);
				int position = (Integer) v.getTag(R.id.position);
			    
			    if (type == DATA_TYPE_SPELL) {
			    	// A pinyin item reports its table index, which is -1 when the pinyin is absent
			    	// from mPinYinId, and no text; a text item reports -1 and its string.
			    	mWordCallback.word(getPinYinLetterIdx(mSpellWord[position]), null);
			    } else {
			    	mWordCallback.word(-1, getChiStudyString(position));
			    }
			    
			    // The callback runs before the highlight moves, so during word() mSelectedIndex
			    // still holds the previous item.
			    setWordViewSelected(position, type);
			}
		}	
    };
    
	/**
	 * 显示拼音列表
	 * 
	 * @param data  word list content 
	 * @param cb    回调函数
	 * @return false: 失败, true: 成功
	 */
	public boolean setContent(char[] data, WordCallback cb) {
		// data must hold at least two characters, since data[1] is read first, and items start
		// after a 4-character header. The buffer and callback are kept even when the checks below
		// fail.
		mDataBuf = data;
		mWordCallback = cb;
		
	    // 异常判断
	    if (('d' == mDataBuf[1]) || ('e' == mDataBuf[1])) {
	        ;
	    } else {
	    	Log.e(TAG, "setContent-err-11-");
	        return false;
	    }
	    
	    // The buffers are allocated on the first call and reused by later calls.
	    if (null == mSpellWord) {
	    	mSpellWord=new char[SPELL_WORD_MAX_NUM][SPELL_WORD_MAX_LEN];
	    	mRcWord=new Rect[SPELL_WORD_MAX_NUM_PER_PAGE];
	    	for (int i = 0; i < mRcWord.length; ++i) {
	    		mRcWord[i] = new Rect();
	    	}
	    }

	    //rest all mSpellWord value as 0
	    for (int i = 0; i < SPELL_WORD_MAX_NUM; ++i) {
	    	for (int j = 0; j < SPELL_WORD_MAX_LEN; ++j) {
	    		mSpellWord[i][j] = 0;
	    	}
	    }
	    
	    if (null == mAssetsManager) {
	    	mAssetsManager = mContext.getAssets();
	    }
	    
	    chineseWord: {
	    	// 拼写数据，以'|'分隔
	        int j = 0;
	        int k = 0;
	        int wordTotal = 0;
	        int len = mDataBuf.length;
	        // 跳过前4个字符的数据头
	        for (int i = 4; (i < len) && (0 != mDataBuf[i]); ++i) {
	            // When an item has stored 20 chars and another char follows, parsing ends with
	            // wordTotal = j, which drops that item and everything after it.
	            if (k >= SPELL_WORD_MAX_LEN) {
	                if (j >= 255) {
	                    j = 255;
	                }
	                wordTotal = j;
	                k = 0;
	                break;
	            }
	            // At most 255 items are kept, which leaves row 255 free for the terminator written
	            // after the loop.
	            if (j >= 255) {
	                j = 255;
	                wordTotal = j;
	                k = 0;
	                break;
	            }
	            // Chars at 0xf000 and above are skipped without ending the current item.
	            if(mDataBuf[i] >= 0xf000){  //过滤0xf000以上的编码
	            	;
	            } else if ('|' != mDataBuf[i]) {
	                mSpellWord[j][k] = mDataBuf[i];
	                ++k;
	                wordTotal = j + 1;
	            } else {
	                if (k > 0) {
	                    mSpellWord[j][k] = 0;
	                    ++j;
	                }
	                if (i != (len - 1)) {
	                    k = 0;
	                }
	            }
	        }
	        
	        // A last item of SPELL_WORD_MAX_LEN chars fills its row and has no room for the 0.
	        if (k < SPELL_WORD_MAX_LEN) mSpellWord[j][k] = 0;
	        mSpellType = mDataBuf[1];
	        if (wordTotal <= 0) {
	        	Log.e(TAG, "setContent-err-10-");
	            return false;
	        }

	        // Normalizing before the views are built means both the table lookup and the image
	        // file name use the adjusted letters.
	        if (DATA_TYPE_SPELL == mSpellType) {  //拼音转码
	        	for (int i = 0; i < wordTotal; i++) {
	        		adjustPinYinCode(i);
	        	}
	        }

	        
	        removeAllWordsView();
	        
	        if (DATA_TYPE_SPELL == mSpellType) {
	        	for (int i = 0; i <wordTotal; i++) {
	        		addWordView(DATA_TYPE_SPELL, i, false);
	        	}
	        } else {
	        	for (int i = 0; i <wordTotal; i++) {
	        		addWordView(DATA_TYPE_SPELL_CHI, i, false);
	        	}
	        }
	        
	        if (DATA_TYPE_SPELL == mSpellType) {
	        	// Reports item 0 as the initial choice, the same way a tap would.
	        	mWordCallback.word(getPinYinLetterIdx(mSpellWord[0]), null);
	        } else {
	        	mWordCallback.word(-1, getChiStudyString(0));
	        }
	        
	        // 新列表的项都未选中，旧的选中索引已无效
	        mSelectedIndex = 0;
	        setWordViewSelected(0, mSpellType);
	        
	        mHorizontalListView.getChildAt(mHorizontalListView.getChildCount() - 1);
	        
	        return true;
	    }
	} 
	

	
	/**
	 * 读取第idx个汉字学习内容
	 * @param idx  第几个
	 * @return 该项的文字
	 */
	private String getChiStudyString(int idx) {
		
        int wordLen = Utility.getElementLen(mSpellWord[idx]);
        char[] chnLetter = new char[wordLen];
        for (int j = 0; j < wordLen; ++j) {
        	chnLetter[j]=mSpellWord[idx][j];
        }
        
        return new String(chnLetter);
	}

	/**
	 * 规范拼音字符编码：ɑ类字符转成a，ü转成v
	 * @param idx 转换拼音索引
	 */
	private void adjustPinYinCode(int idx) {
		// Works in place on one row. Each char passes through newCodeToOldCode first, so the 0
		// check and the three comparisons are made on converted values, and oldCodeToNewCode turns
		// the result back.
		for (int i = 0; i < SPELL_WORD_MAX_LEN; ++i) {
            mSpellWord[idx][i] = Utility.newCodeToOldCode(mSpellWord[idx][i]);
            if (0 == mSpellWord[idx][i]) {
                break;
            }
            if ((0x251 == mSpellWord[idx][i]) || (0x58d == mSpellWord[idx][i])) {
            	mSpellWord[idx][i] = 'a';
            } else if (0xfc == mSpellWord[idx][i]) {
            	mSpellWord[idx][i] = 'v';
            }
            
            mSpellWord[idx][i] = Utility.oldCodeToNewCode(mSpellWord[idx][i]);
        }
	}

	/**     
	 * 得到拼音代码索引
	 * @param input 拼音
	 * @return 拼音索引，找不到时为-1
	 */
	private int getPinYinLetterIdx(char[] input) {
		int i, k, id;
		// Up to four chars are cut to their low byte and packed big-endian into one int, with
		// unused low bytes left 0; for example, a two-char item c0 c1 becomes (c0<<24)|(c1<<16).
		// The packed value is searched linearly in mPinYinId and its position returned.
		byte[] value = new byte[4];
		final int wordNum = Utility.getElementLen(input);
		byte[] pinYintBytes = new byte[wordNum];
		// Items of five or more chars cannot be packed and yield -1. An empty item packs to 0,
		// which is not in the table, and also yields -1.
		if (wordNum <= 4) {
			for (k = 0; k < wordNum; k++) { 
				pinYintBytes[k] = (byte) input[k]; 
			}
			for (i = 0; i < pinYintBytes.length; ++i) {
				value[i] = pinYintBytes[i];
			}
			id = (value[0] << 24) | (value[1] << 16) | (value[2] << 8) | (value[3]);
			for (i = 0; i < mPinYinId.length; i++) {
				if (mPinYinId[i] == id) {
					return i;
				}
			}		
		} else {
			Log.e(TAG, "getPinYinLetterIdx-err-1-");
		}
		return -1;
	}

	/**
	 * 得到拼音图片文件名
	 * @param imgName 拼音
	 * @param letterIdx 拼音索引
	 * @return 图片路径，索引无效时为null
	 */
	private String getPinYinImg(char[] imgName, int letterIdx) {
		//增加拼音索引容错处理
		if(letterIdx < 0 || letterIdx >= mPinYinId.length){
			return null;
		}
		String fName = SPELL_PIN_FOLD;
		// The index range picks the subfolder: 0 to 22 gives s/, 23 to 57 gives y/, and 58 and
		// above gives z/. For example, index 30 with item text t gives pinyin/y/t.png.
		if (letterIdx >= 0 && letterIdx < 23) {
			fName += "s/";
		} else if (letterIdx >= 23 && letterIdx < 58) {
			fName += "y/";
		} else {
			fName += "z/";
		}
		fName += Utility.getStringFromArray(imgName);
		fName += ".png";

		return fName;
	}

	/**
	 * Each asset holds two stacked halves: the top half serves the normal state and the bottom
	 * half the selected state, each scaled by mScale. For example, a 100x80 file at scale 1.5
	 * yields a 150x60 bitmap taken from rows 0-39 or 40-79. Any exception while opening or
	 * decoding is caught, and the method then returns null.
	 */
	private Bitmap getPinYinBitmap(String fName, boolean isSelected) {
		Bitmap resMap = null;
		
		try {
			InputStream isData = mAssetsManager.open(fName);
			
			resMap = BitmapFactory.decodeStream(isData);
			isData.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (null != resMap) {    // get bitmap succeed
			Matrix matrix = new Matrix();
			matrix.postScale(mScale, mScale); // 长和宽放大缩小的比例

			if (!isSelected) {
				resMap = Bitmap.createBitmap(resMap, 0, 0, resMap.getWidth(), resMap.getHeight()/2, matrix, true);
			} else {
				resMap = Bitmap.createBitmap(resMap, 0, resMap.getHeight()/2, resMap.getWidth(), resMap.getHeight()/2, matrix, true);
			}
		}

		return resMap;
	}
	
	/**
	 * 获返回text text每个字符占用的像素
	 */
	private int getTextWidth(Paint paint, String str) {
		int iRet = 0;
		if (str != null && str.length() > 0) {
			final int len = str.length();
			float[] widths = new float[len];
			paint.getTextWidths(str, widths);
			
			for (int j = 0; j < len; j++) {
				iRet += (int) Math.ceil(widths[j]);
			}
		}
		
		return iRet;
	}

	
	/**
	 * Public field that can be set directly or through setmListener. When it is null, selections
	 * notify no one.
	 */
	public ResetStatusListener mListener;

    public ResetStatusListener getmListener() {
		return mListener;
	}
    
    public void setmListener(ResetStatusListener mListener) {
		this.mListener = mListener;
	}

    /**
	 * 页面点击拼音、拼音有所改变时回调方法
	 * 
	 * @param pinyinIdx 所选中拼音的索引，汉字时为-1
	 * @param hanzi 所选中汉字的文字，拼音时为null
	 */
	public static interface WordCallback {
		void word(int pinyinIdx, String hanzi);
		void update(boolean first, boolean last, boolean touch);
	}

	/**
	 * 页面有点击时通知外部需要重新设定状态
	 * 
	 */
    public static interface ResetStatusListener {
    	void resetStatus();
    }
    
	/**
	 * Unrelated to ResetStatusListener.resetStatus despite the shared name: it only scrolls the
	 * row back to x = 0.
	 */
	public void resetStatus() {
		if (mHorizontalListView != null) {
			mHorizontalListView.scrollTo(0, 0);
		}
	}
}
