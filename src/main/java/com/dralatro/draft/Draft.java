/*
 * updateDraft works out a PNG path from the book file's hash and the draft id, loads that file
 * into one shared DraftView when the page changes, and attaches the view to the given parent.
 * closeDraft saves the strokes to that path and hides the view, and it does nothing unless
 * updateDraft has shown the view first. exitDraft detaches the view and frees its bitmap, so the
 * next updateDraft starts a fresh view and reloads from disk. DraftView draws each finger stroke
 * live as a Path and commits it into an offscreen bitmap when the finger lifts.
 */
package com.dralatro.draft;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Scratch pad laid over a page. Each page (book file and draft id) keeps its own pad, saved as a
 * PNG in the app's files when the pad closes and loaded again when that page opens it.
 */
public class Draft {
	public interface DraftCloseCallback {
		void draftClose();
	}

	private Context mContext;
	private DraftView mView;
	private DraftCloseCallback mCallback;
	private File mFile;

	public Draft(Context context) {
		mContext = context;
	}

	public void setDraftCloseCallback(DraftCloseCallback callback) {
		mCallback = callback;
	}

	public boolean isDraftVisible() {
		return mView != null && mView.getParent() != null && mView.getVisibility() == View.VISIBLE;
	}

	public void updateDraft(ViewGroup parent, String fileName, int draftId, boolean spaceTooSmall) {
		if (mView == null) {
			mView = new DraftView(mContext);
		}
		// Example: a name whose hashCode is 255, with draft id 3, gives draft/ff_3.png. A negative
		// hash is written as eight hex digits, because toHexString treats it as unsigned.
		File file = new File(new File(mContext.getFilesDir(), "draft"),
				Integer.toHexString(fileName.hashCode()) + "_" + draftId + ".png");
		// File.equals compares paths. mFile starts null, so the first call always loads; reopening
		// the same page keeps the strokes already in memory instead of rereading the file.
		if (!file.equals(mFile)) {
			mFile = file;
			mView.load(file);
		}
		// A view can have only one parent, and addView throws if it still has one, so the view is
		// removed from its old parent first.
		if (mView.getParent() != parent) {
			if (mView.getParent() != null) {
				((ViewGroup) mView.getParent()).removeView(mView);
			}
			parent.addView(mView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
		mView.setVisibility(View.VISIBLE);
	}

	public void closeDraft() {
		// This guard makes a second close a no-op. Without it the pad would be saved again and the
		// callback would fire twice.
		if (!isDraftVisible()) {
			return;
		}
		mView.save(mFile);
		mView.setVisibility(View.GONE);
		if (mCallback != null) {
			mCallback.draftClose();
		}
	}

	public void exitDraft() {
		if (mView != null) {
			if (mView.getParent() != null) {
				((ViewGroup) mView.getParent()).removeView(mView);
			}
			// Frees the bitmap memory. Setting mFile to null below forces the next updateDraft to
			// load even for the same page.
			mView.recycle();
			mView = null;
		}
		mFile = null;
	}

	private static class DraftView extends View {
		/**
		 * Holds the committed strokes at view size. It exists only after the first layout with a
		 * nonzero size.
		 */
		private Bitmap mBitmap;
		/**
		 * Holds the decoded PNG. It is kept so onSizeChanged can draw it when load() ran before
		 * the view had a size.
		 */
		private Bitmap mSaved;
		private Canvas mCanvas;
		private Path mPath = new Path();
		private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		DraftView(Context context) {
			super(context);
			// Translucent white, so the page underneath still shows through the pad.
			setBackgroundColor(0xC0FFFFFF);
			setClickable(true);
			mPaint.setColor(Color.BLUE);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(4);
		}

		void load(File file) {
			mSaved = file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
			// Before the first layout there is no canvas, and onSizeChanged draws mSaved later
			// instead. Once there is a canvas, the bitmap is erased so the previous page's strokes
			// don't stay.
			if (mCanvas != null) {
				mBitmap.eraseColor(Color.TRANSPARENT);
				if (mSaved != null) {
					mCanvas.drawBitmap(mSaved, 0, 0, null);
				}
			}
			invalidate();
		}

		void save(File file) {
			if (mBitmap == null || file == null) {
				return;
			}
			// The draft directory may not exist yet on the first save. The quality argument has no
			// effect for lossless PNG.
			file.getParentFile().mkdirs();
			try {
				FileOutputStream out = new FileOutputStream(file);
				mBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		void recycle() {
			if (mBitmap != null) {
				mBitmap.recycle();
				mBitmap = null;
				mCanvas = null;
			}
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			if (w > 0 && h > 0) {
				Bitmap old = mBitmap;
				mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				mCanvas = new Canvas(mBitmap);
				// On a resize the old content is copied to the top-left corner, cropped if the new
				// size is smaller. Only the first sizing falls back to the loaded PNG.
				Bitmap from = old != null ? old : mSaved;
				if (from != null) {
					mCanvas.drawBitmap(from, 0, 0, null);
				}
			}
		}

		@Override
		protected void onDraw(Canvas canvas) {
			if (mBitmap != null) {
				canvas.drawBitmap(mBitmap, 0, 0, null);
			}
			canvas.drawPath(mPath, mPaint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX();
			float y = event.getY();
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					mPath.reset();
					mPath.moveTo(x, y);
					break;
				case MotionEvent.ACTION_MOVE:
					mPath.lineTo(x, y);
					break;
				// The finished stroke goes into the bitmap, and the path is cleared. onDraw then
				// shows it from the bitmap, drawn under any new live path. If the view has no
				// canvas yet, the stroke is lost.
				case MotionEvent.ACTION_UP:
					mPath.lineTo(x, y);
					if (mCanvas != null) {
						mCanvas.drawPath(mPath, mPaint);
					}
					mPath.reset();
					break;
				default:
					break;
			}
			invalidate();
			return true;
		}
	}
}
