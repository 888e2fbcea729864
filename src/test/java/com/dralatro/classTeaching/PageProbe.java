package com.dralatro.classTeaching;

import android.view.MotionEvent;

/** Reads and taps a SimpleWordView as a learner sees it, for tests of the screens that host one. */
public class PageProbe {
	/** The page's text, command characters left out. */
	public static String text(SimpleWordView v) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; v.mData != null && i < v.mDataLen; i++) {
			if (v.mData[i] < '\uf000') {
				b.append(v.mData[i]);
			}
		}
		return b.toString();
	}

	public static int showMode(SimpleWordView v) {
		return v.mShowMode;
	}

	public static String answer(SimpleWordView v, int blk) {
		return v.mUserAns[blk].str;
	}

	public static int score(SimpleWordView v) {
		return v.getTotalScore();
	}

	/** Taps the middle of the n-th control with this command, in the item showing its first row. */
	public static void tap(SimpleWordView v, char cmd, int n) {
		for (int k = 0; k < v.mCrNum; k++) {
			SimpleWordView.CrInfo c = v.mCr[k];
			if (c.cmd != cmd || n-- != 0) {
				continue;
			}
			int item = 0;
			while (item + 1 < v.mItemInfos.size() && v.mItemInfos.get(item + 1).row <= c.row1) {
				item++;
			}
			int top = c.row1 == 0 ? v.mMagTop : v.mRowInfo[c.row1 - 1].curTotal_h;
			float y = top + v.mRowInfo[c.row1].height / 2f - v.mItemInfos.get(item).y;
			for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
				v.getChildAt(item).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, (c.x1 + c.x2) / 2f, y, 0));
			}
			return;
		}
		throw new AssertionError("no control " + Integer.toHexString(cmd));
	}
}
