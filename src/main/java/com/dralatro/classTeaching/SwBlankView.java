/*
 * Touch-absorbing view for a SimpleWordView: it returns true for every event so touches stop here,
 * and only a cancel acts, by calling cancelFoucs on that view.
 */
package com.dralatro.classTeaching;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class SwBlankView extends View {
	private SimpleWordView mView = null;

	public SwBlankView(Context context, SimpleWordView swView) {
		super(context);
		mView = swView;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			break;

		case MotionEvent.ACTION_MOVE:
			break;

		case MotionEvent.ACTION_CANCEL:
			myLog('i', "[onTouchEvent] ACTION_CANCEL");
			mView.cancelFoucs();
			break;

		case MotionEvent.ACTION_UP:
			break;
		}
		return true;
	}

	/**
	 * Levels other than 'i', 'w' and 'e' log nothing.
	 */
	private static void myLog(char level, String msg) {
		switch (level) {
		case 'i':
			Log.i("BlankView", "sw-" + msg);
			break;

		case 'w':
			Log.w("BlankView", "sw-" + msg);
			break;

		case 'e':
			Log.e("BlankView", "sw-" + msg);
			break;
		}
	}

}
