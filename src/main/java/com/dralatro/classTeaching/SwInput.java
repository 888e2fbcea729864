/*
 * Input connection that edits one blank of a SimpleWordView: committed text is kept in mText and
 * pending text in mComposingText, both converted by SwCodePage.toDefineString, and changes are
 * pushed to the view with the blank's number. mInfo.len caps the length, and overflow plays the
 * input-full sound. setInfo must be called first; until then the IME callbacks and doKeyDown only
 * log a warning.
 */
package com.dralatro.classTeaching;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;

public class SwInput extends BaseInputConnection {

	private SimpleWordView mView = null;
	private String mText = "";
	private boolean mIsFormula = false;
	private String mComposingText = ""; // if composing text is accepted,
										// record the text here, before transfer
										// it to mText
	private SimpleWordView.InputInfo mInfo = null;
	private Context mAppContext = null;

	public SwInput(Context appContext, View targetView, boolean fullEditor) {
		super(targetView, fullEditor);

		mAppContext = appContext;
		mView = (SimpleWordView) targetView;
	}

	@Override
	public boolean commitText(CharSequence text, int newCursorPosition) {
		if (mInfo == null || mView == null) {
			myLog('w', "[commitText] fail, mInfo=null or mView=null");
		} else if (mText.length() + text.length() > mInfo.len) {
			myLog('w', "[commitText] fail, mText = " + mText + ", text=" + text + ", len=" + mInfo.len);
			mComposingText = "";
			mView.mSoundTag = 0;
			playInputFullSnd();
		} else {
			mText += SwCodePage.toDefineString(text);
			mComposingText = "";
			mView.updateInputText(mText, mInfo.blk);
		}

		return true;
	}

	@Override
	public boolean setComposingText(CharSequence text, int newCursorPosition) {
		if (mInfo == null || mView == null) {
			myLog('w', "[setComposingText] fail, mInfo=null or mView=null");
		} else {
			mComposingText = SwCodePage.toDefineString(text);

			// Over the limit the composing text is still stored, but the view is not updated.
			if (mText.length() + mComposingText.length() <= mInfo.len) {
				mView.updateInputText(mText + mComposingText, mInfo.blk);
			}
		}

		return true;
	}

	@Override
	public boolean finishComposingText() {
		if (mInfo == null || mView == null) {
			myLog('w', "[finishComposingText] fail, mInfo=null or mView=null");
		} else {
			int lenText = mText.length();
			int lenComposingText = mComposingText.length();

			// Formula blanks bypass the limit; otherwise the composing text is cut to fit, so len
			// 4, mText "ab" and composing "cde" keep "cd". No view update happens here.
			if (mIsFormula || lenText + lenComposingText <= mInfo.len) {
				mText += mComposingText;
				mComposingText = "";
			} else {
				if (lenComposingText > 0) {
					mComposingText = mComposingText.substring(0, mInfo.len - lenText);
					mText += mComposingText;
				}

				mComposingText = "";
				playInputFullSnd();
			}
		}

		return true;
	}

	private void myLog(char level, String msg) {
		switch (level) {
		case 'i':
			Log.i("SwInput", "sw-" + msg);
			break;

		case 'w':
			Log.w("SwInput", "sw-" + msg);
			break;

		case 'e':
			Log.e("SwInput", "sw-" + msg);
			break;
		}
	}

	private void playInputFullSnd() {
		// Resets the view's sound tag before playing the input-full sound through SimpleWordFunc.
		mView.mSoundTag = 0;
		SimpleWordFunc.playInputFullSnd(mAppContext, mView.mSound);
	}

	/**
	 * This must be called before any input. It resets mText to the answer and drops any
	 * composing text left from the previous blank.
	 */
	protected void setInfo(SimpleWordView.UserAnswer ans, SimpleWordView.InputInfo info) {
		mText = ans.str;
		mComposingText = "";
		mIsFormula = ans.isFormula;
		mInfo = info;
	}

	protected String getText() {
		return mText;
	}

	protected short getBlk() {
		return mInfo.blk;
	}

	protected SimpleWordView.InputInfo getInfo() {
		return mInfo;
	}

	protected boolean isFormula() {
		return mIsFormula;
	}

	protected void dealDelKey() {
		int textLen = mText.length();
		int composingLen = mComposingText.length();

		// first, try to delete composing text
		if (composingLen > 0) {
			mComposingText = mComposingText.substring(0, composingLen - 1);

			// The view is refreshed only if what remains fits the limit.
			if (((textLen + composingLen - 1) <= mInfo.len)) {
				mView.updateInputText(mText + mComposingText, mInfo.blk);
			}
		}
		// if no composing text, delete from mText
		else if (textLen > 0) {
			mText = mText.substring(0, textLen - 1); // delete one character at
														// the end
			mView.updateInputText(mText, mInfo.blk);
		}
	}

	protected void doKeyDown(char letter) {
		if (mInfo == null || mView == null) {
			myLog('w', "[doKeyDown] fail, mInfo=null or mView=null");
		} else if (mText.length() + 1 > mInfo.len) {
			myLog('w', "[doKeyDown] fail, mText = " + mText + ", keyCode=" + letter + ", len=" + mInfo.len);
			playInputFullSnd();
		} else {
			mText += SwCodePage.toDefineString("" + letter);
			mView.updateInputText(mText, mInfo.blk);
		}
	}

}
