/*
 * Keeps an off-screen ARGB bitmap that callers paint into with bitmaps or single pixels, and
 * onDraw copies it to the screen scaled by mScale. init must run before any drawing, since every
 * draw method uses the cache, and exit recycles it.
 */
package com.dralatro.chineseStudy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class HzBihuaView extends View {
	private static final String TAG = "HzBihuaView";

	private Bitmap mCacheBmp = null;
	private Canvas mCacheCanvas = null;
	private Paint mPaint = null;
	private float mScale = 1.0f;

	public HzBihuaView(Context context) {
		super(context);
	}

	public HzBihuaView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void init(int width, int height) {
		Log.i(TAG, "init");
		mCacheBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		mCacheCanvas = new Canvas();
		mCacheCanvas.setBitmap(mCacheBmp);
		mPaint = new Paint();
	}

	/**
	 * The scale only affects onDraw and the area drawBitmapEx invalidates, so width and height are
	 * in unscaled pixels.
	 */
	public void init(int width, int height, float scale) {
		mScale = scale;
		init(width, height);
	}

	public void exit() {
		Log.i(TAG, "exit");

		if (mCacheBmp != null && !mCacheBmp.isRecycled()) {
			mCacheBmp.recycle();
			mCacheBmp = null;
		}
	}

	public void drawBitmapEx(Bitmap bmp, Rect r) {
		if (null != r) {
			mCacheCanvas.drawBitmap(bmp, r.left, r.top, mPaint);
			// Left and top are truncated and right and bottom rounded up, so partly covered pixels
			// are redrawn: r=(10,10,21,21) at scale 1.5 invalidates (15,15,32,32).
			postInvalidate((int) (r.left * mScale), (int) (r.top * mScale),
					(int) Math.ceil(r.right * mScale), (int) Math.ceil(r.bottom * mScale));
		} else {
			mCacheCanvas.drawBitmap(bmp, 0, 0, mPaint);
			postInvalidate();
		}
	}

	/**
	 * Unlike drawBitmapEx this posts no invalidate, so the change shows only at the next redraw.
	 */
	public void drawCircle(Bitmap bmp, Rect r) {
		if (null != r) {
			mCacheCanvas.drawBitmap(bmp, r.left, r.top, mPaint);
		} else {
			mCacheCanvas.drawBitmap(bmp, 0, 0, mPaint);
		}

	}

	public void drawPixel(int x, int y, int pixel) {
		mCacheBmp.setPixel(x, y, pixel);
	}

	public Bitmap getCurrentBitmap() {
		return mCacheBmp;
	}

	public void copyCacheBitmap(Canvas c) {
		// Clears the target first, then copies the cache unscaled at the origin.
		c.drawColor(0, PorterDuff.Mode.CLEAR);
		c.drawBitmap(mCacheBmp, 0, 0, new Paint());
	}

	public void clearCacheCanvas() {
		mCacheCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		canvas.save();

		// save and restore keep this scale from reaching later drawing on the same canvas.
		canvas.scale(mScale, mScale);

		// Before init or after exit the cache is null and nothing is drawn.
		if (null != canvas && null != mCacheBmp && null != mPaint) {
			canvas.drawBitmap(mCacheBmp, 0, 0, mPaint);
		}

		canvas.restore();
	}

}
