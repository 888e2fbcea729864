/*
 * Custom View for a progress bar. onMeasure sets the height to the taller of the bars and the
 * text. onDraw splits the padded width into a reached bar, the percentage text with a gap on each
 * side, and an unreached bar. The value setters only repaint, while the height setters request a
 * new layout because the measured height depends on the heights.
 */
package com.dralatro.widget.numberprogressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * A horizontal bar in two parts, reached and unreached, with the percentage drawn between them.
 */
public class NumProgressBar extends View {

	private int mMax = 100;
	private int mProgress = 0;
	private float mReachedBarHeight;
	private float mUnreachedBarHeight;
	private float mTextOffset;
	private final Paint mReachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mUnreachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public NumProgressBar(Context context) {
		super(context);
		// Bar heights and the text gap are in dp, so they are multiplied by the screen density.
		float density = getResources().getDisplayMetrics().density;
		mReachedBarHeight = 1.5f * density;
		mUnreachedBarHeight = 1.0f * density;
		mTextOffset = 3 * density;
		mReachedPaint.setColor(Color.rgb(212, 63, 58));
		mUnreachedPaint.setColor(Color.rgb(204, 204, 204));
		mTextPaint.setColor(Color.rgb(212, 63, 58));
		// Text size uses scaledDensity, so it follows the user's font-size setting as well as the
		// density.
		mTextPaint.setTextSize(10 * getResources().getDisplayMetrics().scaledDensity);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The height fits whichever is taller, the thicker bar or the text from ascent to descent,
		// plus vertical padding; the width asks only for the suggested minimum and lets the
		// parent's spec decide.
		float bar = Math.max(mReachedBarHeight, mUnreachedBarHeight);
		float text = mTextPaint.descent() - mTextPaint.ascent();
		int height = (int) Math.max(bar, text) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Integer percent, truncated, and mMax must not be 0: progress 33 of max 70 gives 3300 /
		// 70 = 47%.
		String text = mProgress * 100 / mMax + "%";
		float textWidth = mTextPaint.measureText(text);
		float left = getPaddingLeft();
		float right = getWidth() - getPaddingRight();
		float centerY = getHeight() / 2.0f;
		// The room for the bars is the padded width less the text and both gaps, scaled by
		// progress: width 200, no padding, text 20 wide, gap 3 gives 174, so at 50 of 100 the
		// reached bar ends at 87.
		float reachedEnd = left + (right - left - textWidth - 2 * mTextOffset) * mProgress / mMax;
		if (reachedEnd > left) {
			canvas.drawRect(left, centerY - mReachedBarHeight / 2, reachedEnd, centerY + mReachedBarHeight / 2, mReachedPaint);
		}
		// At zero progress no reached bar is drawn, and the text starts at the left edge without
		// the leading gap.
		float textStart = mProgress > 0 ? reachedEnd + mTextOffset : left;
		// Moving the baseline by half of (descent + ascent) centres the glyphs on the bars' centre
		// line.
		canvas.drawText(text, textStart, centerY - (mTextPaint.descent() + mTextPaint.ascent()) / 2, mTextPaint);
		float unreachedStart = textStart + textWidth + mTextOffset;
		// At 100% in the example above, the text ends at 197 and the unreached part would start at
		// 200, the right edge, so nothing is drawn.
		if (unreachedStart < right) {
			canvas.drawRect(unreachedStart, centerY - mUnreachedBarHeight / 2, right, centerY + mUnreachedBarHeight / 2, mUnreachedPaint);
		}
	}

	/**
	 * A value change only repaints; the measured size doesn't depend on max or progress.
	 */
	public void setMax(int max) {
		mMax = max;
		invalidate();
	}

	public void setProgress(int progress) {
		mProgress = progress;
		invalidate();
	}

	/**
	 * A height change can change the measured height, so a new layout is requested, not only a
	 * repaint.
	 */
	public void setReachedBarHeight(float height) {
		mReachedBarHeight = height;
		requestLayout();
	}

	public void setUnreachedBarHeight(float height) {
		mUnreachedBarHeight = height;
		requestLayout();
	}
}
