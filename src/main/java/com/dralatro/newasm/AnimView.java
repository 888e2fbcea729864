package com.dralatro.newasm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.dralatro.chineseStudy.HzBihuaView;

/**
 * The lesson panel of NewAsm: HzBihuaView's offscreen bitmap, drawn scaled, with the draw calls
 * the interpreter makes. Each draw copies the pixels at once; the caller may recycle its bitmap.
 */
public class AnimView extends HzBihuaView {

	public AnimView(Context context) {
		super(context);
	}

	public AnimView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void doDraw(Bitmap bmp, int x, int y) {
		drawBitmapEx(bmp, new Rect(x, y, x + bmp.getWidth(), y + bmp.getHeight()));
	}

	public void doDraw(Bitmap bmp, Rect src, Rect dst) {
		new Canvas(getCurrentBitmap()).drawBitmap(bmp, src, dst, null);
		postInvalidate();
	}

	public void clearDraw() {
		clearCacheCanvas();
	}
}
