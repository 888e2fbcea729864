package com.dralatro.note;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.dralatro.classTeaching.SimpleWordView;

/**
 * Scroll view of a content page. Its fling is slowed by the reduce factor, and it tells whether a
 * scroll is still going on (touch held, or moved within the last 100 ms).
 */
public class NoteScrollView extends ScrollView {
	private SimpleWordView mSimpleView;
	private float mScrollSpeedReduce = 1.0f;
	private boolean mTouching;
	private long mLastScrollTime;

	public NoteScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSimpleView(SimpleWordView view) {
		mSimpleView = view;
	}

	public void setScrollSpeedReduce(float reduce) {
		mScrollSpeedReduce = reduce;
	}

	public boolean isScrollStop() {
		return !mTouching && SystemClock.uptimeMillis() - mLastScrollTime > 100;
	}

	@Override
	public void fling(int velocityY) {
		super.fling((int) (velocityY / mScrollSpeedReduce));
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		mTouching = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
		return super.onTouchEvent(ev);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		mLastScrollTime = SystemClock.uptimeMillis();
		// the page draws the rows in view, so it redraws when the visible part moves
		if (mSimpleView != null) {
			mSimpleView.invalidate();
		}
	}
}
