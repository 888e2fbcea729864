/*
 * A worker thread that moves byte ranges (pieces) between a local file and a URL for a shared
 * TaskLoader. Several loaders take pieces from one queue, which is also the monitor they wait on
 * when it is empty. Downloading fetches each piece with an HTTP Range request and writes it at the
 * piece's offset. Uploading posts chunks of at most 2 MB with the serial number and offset. After
 * each chunk, if the task reports an idle loader, part of the current piece is cut off and passed
 * to the task. Pausing or stopping puts the unfinished piece back in the queue. A loader that
 * finds the task finished calls processWhenOk and wakes the waiters.
 */
package com.dralatro.bbs.loader;

import android.util.Log;

import com.dralatro.bbs.http.AsyncHttpClient;
import com.dralatro.bbs.http.RequestParams;
import com.dralatro.bbs.http.rbJSONObjectResponseHandler;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import org.json.JSONObject;

public class PieceLoader extends Thread {
	private static final boolean DEBUG = true;
	private static final String TAG = "PieceLoader";
	
	/**
	 * Largest chunk one upload request carries: 2,097,152 bytes.
	 */
	private static final int MAX_UPLOAD_SIZE = 1024 * 1024 * 2; // 2MB

	/**
	 * One counter numbers both kinds of thread, so names run Downloader0, Uploader1, and so on
	 * across all loaders.
	 */
	private static int gId = 0;

	private TaskLoader mTask;
	private List<Piece> mPiecesQueue;

	private byte[] mBuff = new byte[8 * 1024];
	private BufferedInputStream mIn;
	private RandomAccessFile mOut;
	/**
	 * Bytes credited to pieces by this loader, counting only bytes inside piece bounds.
	 */
	private long mLoadedBytes;
	/**
	 * Milliseconds spent inside read/write or post calls. Time spent paused or idle is excluded.
	 */
	private long mTimeUsed;
	private int mLoadPieces = 0;
	private int mSplitPieces = 0;
	
	private Object uploadResult = null;

	public PieceLoader(TaskLoader task, List<Piece> queue) {
		mTask = task;
		mPiecesQueue = queue;
		
		if(mTask.isDownLoad()) {
			setName("Downloader" + gId++);
		} else {
			setName("Uploader" + gId++);
		}
	}

	public long getReadBytes() {
		return mLoadedBytes;
	}

	public long getTimeUsed() {
		return mTimeUsed;
	}
	
	/**
	 * Bytes per millisecond, for example 500000 bytes over 250 ms gives 2000. Returns 0 before any
	 * time is measured, which avoids dividing by zero.
	 */
	public long getSpeed() {
		return mTimeUsed > 0 ? (mLoadedBytes / mTimeUsed) : 0;
	}
	
	/**
	 * Wakes a loader blocked in doPauseIfPausedAndReturnIsInterrupted. It has to be called on this
	 * loader's monitor, since that is what the pause waits on.
	 */
	public synchronized void toContinue() {
		notifyAll();
	}

	@Override
	public void run() {
		if(mTask.isDownLoad()) {
			download();
		} else {
			upload();
		}
		if (DEBUG)
			Log.w(TAG, getName() + " exited!");
	}

	/**
	 * Waits once on this loader while the task is paused. It returns true only when that wait is
	 * interrupted, and it restores the interrupt flag first. After a normal wake-up it returns
	 * false without checking isPaused again.
	 */
	private boolean doPauseIfPausedAndReturnIsInterrupted() {
		synchronized (this) {
			if (mTask.isPaused()) { // 暂停
				try {
					wait();
					if (DEBUG)
						Log.w(TAG, getName() + " is paused...");
				} catch (InterruptedException ie) {
					if (DEBUG)
						Log.e(TAG, getName() + " paused interrupted\n" + ie);
					Thread.currentThread().interrupt();
					return true;
				}
			}
		}
		return false;
	}

	private void download() {
		while (!mTask.isFinished()) { // 任务完成则退出
			if (doPauseIfPausedAndReturnIsInterrupted() || mTask.isStopped()) // 线程如果中断则退出
				break;

			Piece piece = null;

			// Waits on the shared queue until it holds a piece. If the task is already finished,
			// it returns instead of waiting forever.
			synchronized (mPiecesQueue) {
				// 从分片队列获取第一个未完成的分片,如果分片队列为空则等待
				while (mPiecesQueue.isEmpty()) { // 使用while来防止伪唤醒
					if (mTask.isFinished())
						return;
					try {
						mPiecesQueue.wait();
						if (DEBUG)
							Log.w(TAG, getName() + " is idle...");
					} catch (InterruptedException ie) {
						if (DEBUG)
							Log.e(TAG, getName() + " idle interrupted\n" + ie);
						Thread.currentThread().interrupt();
						return;
					}
				}
				// Taking a piece means this loader is busy, so it is dropped from the task's free
				// set under the same lock.
				piece = mPiecesQueue.remove(0);
				mTask.removeFreeLoader(this); // 移除空闲的PieceLoader
				if (DEBUG)
					Log.w(TAG, getName() + " get one piece...");
			}

			// Checks again after taking, so a piece grabbed just as a pause or stop began goes
			// back to the queue. It goes to the tail.
			if (doPauseIfPausedAndReturnIsInterrupted() || mTask.isStopped()) {
				synchronized (mPiecesQueue) {
					mPiecesQueue.add(piece);
				}
				break;
			}

			long startTime, endTime;
			try {
				URL u = new URL(mTask.getURL());
				URLConnection uc = u.openConnection();
				uc.setAllowUserInteraction(true);
				// The range runs from the saved pos, so a resumed piece fetches only what is still
				// missing.
				uc.setRequestProperty("Range", "bytes=" + piece.getPos() + "-" + piece.getEnd());
				mIn = new BufferedInputStream(uc.getInputStream());
				// Seeks to pos so that each loader writes its bytes into its own region of the
				// shared file.
				mOut = new RandomAccessFile(mTask.getFileLoading(),"rw");
				mOut.seek(piece.getPos());
				while (piece.getPos() < piece.getEnd()) {
					startTime = System.currentTimeMillis();
					int len = mIn.read(mBuff, 0, mBuff.length);
					// The connection closed before the piece end: the catch below requeues the rest.
					if (len == -1)
						throw new EOFException(getName() + ": connection closed at " + piece.getPos());
					mOut.write(mBuff, 0, len);
					endTime = System.currentTimeMillis();
					mTimeUsed += endTime - startTime;
					// Only bytes up to end are credited. With pos 0, end 100 and a read of 101
					// bytes, pos becomes 100 and 100 bytes are counted.
					long left = piece.getEnd() - piece.getPos();
					if (len >= left) {
						piece.setPos(piece.getEnd());
						mTask.growReadBytes(left);
						mLoadedBytes += left;
					} else {
						mTask.growReadBytes(len);
						piece.setPos(piece.getPos() + len);
						mLoadedBytes += len;
					}
					
					if (mTask.hasFreeLoader()) { // 有空闲的线程
						// Hands part of the remaining range to an idle loader. The piece must
						// shrink its own end accordingly, or both loaders would fetch the same
						// bytes.
						Piece newPiece = piece.cutPiece(); // 切割一部分分片
						if (null != newPiece) { // 分片成功
							if (DEBUG)
								Log.w(TAG, getName() + " split " + mSplitPieces + " piece...");
								// 添加新的分片到队列
								synchronized (mPiecesQueue) {
									mTask.addNewPiece(newPiece);
									mTask.setRepairCount(mTask.getRepairCount() + 1);
									mPiecesQueue.notifyAll();
								}
							mSplitPieces++;
						}
					}
					
					// Pausing or stopping mid-piece requeues it with its advanced pos, so progress
					// is kept. The thread then ends rather than waiting.
					if (doPauseIfPausedAndReturnIsInterrupted() || mTask.isStopped()) {
						synchronized (mPiecesQueue) {
							mPiecesQueue.add(piece);
						}
						try {
							mIn.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							mOut.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
						return ;
					}
				}
				try {
					mIn.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					mOut.close();
				} catch (Exception e) {
					e.printStackTrace();
				}

				mLoadPieces++;

				// The piece is done, so this loader counts as free again for splitting decisions.
				mTask.addFreeLoader(this);
				if (DEBUG)
					Log.w(TAG, getName() + " one piece finished: " + "pieces loaded=" + mLoadPieces + ", splited=" + mSplitPieces
						+ ", loadedbytes=" + mLoadedBytes);

				if (mTask.isFinished()) { // 判断任务是否完成
					mTask.processWhenOk();
					if (DEBUG)
						Log.w(TAG, getName() + " file finished: " + "total loaded=" + mLoadPieces
							+ ", total splited=" + mSplitPieces + ", total loadedbytes=" + mLoadedBytes);

					// Wakes loaders waiting on an empty queue so they see isFinished and return.
					synchronized (mPiecesQueue) {
						mPiecesQueue.notifyAll(); // 任务完成,通知其他线程
					}
					break;
				}
			} catch (Exception e) {
				Log.e(TAG, getName() + ": 下载数据异常");
				e.printStackTrace();

				synchronized (mPiecesQueue) {
					mPiecesQueue.add(piece);
				}

				// 关闭流,中断连接,自动恢复连接下载
				if (mIn != null) {
					try {
						mIn.close();
					} catch (Exception ex) {
						e.printStackTrace();
					}
					mIn = null;
				}

				if (mOut != null) {
					try {
						mOut.close();
					} catch (Exception ex) {
						e.printStackTrace();
					}
					mOut = null;
				}
			}
		}
	}

	private void upload() {
		// Created once per loader and reused for every chunk.
		AsyncHttpClient client = mTask.getHttpClient();
		String serialno = mTask.getSerialNumber();
		
		while (!mTask.isFinished()) { // 任务完成则退出
			if (doPauseIfPausedAndReturnIsInterrupted() || mTask.isStopped()) // 线程如果中断则退出
				break;

			Piece piece = null;

			synchronized (mPiecesQueue) {
				// 从分片队列获取第一个未完成的分片,如果分片队列为空则等待
				while (mPiecesQueue.isEmpty()) { // 使用while来防止伪唤醒
					if (mTask.isFinished())
						return;
					try {
						mPiecesQueue.wait();
						if (DEBUG)
							Log.w(TAG, getName() + " is idle...");
					} catch (InterruptedException ie) {
						if (DEBUG)
							Log.e(TAG, getName() + " idle interrupted\n" + ie);
						Thread.currentThread().interrupt();
						return;
					}
				}
				piece = mPiecesQueue.remove(0);
				mTask.removeFreeLoader(this); // 移除空闲的PieceLoader
				if (DEBUG)
					Log.w(TAG, getName() + " get one piece..." + piece);
			}

			if (doPauseIfPausedAndReturnIsInterrupted() || mTask.isStopped()) {
				synchronized (mPiecesQueue) {
					mPiecesQueue.add(piece);
				}
				break;
			}
								
			long startTime, endTime;
			// Sends the piece in chunks of up to MAX_UPLOAD_SIZE. For pos 0 and end 5,000,000, the
			// passes send 2,097,152, then 2,097,152, then 805,696 bytes.
			while(piece.getPos() < piece.getEnd()) {
				try {
					RequestParams params = new RequestParams();
					long len = piece.getEnd() - piece.getPos();
					if(len > MAX_UPLOAD_SIZE) {
						len = MAX_UPLOAD_SIZE;
					}
					params.put("userfile", mTask.getLocalFile(), piece.getPos(), len);
					params.put("serial", serialno);
					params.put("offset", piece.getPos());
					params.put("command", 2);
					startTime = System.currentTimeMillis();
					// clear the previous chunk's result so a failed request is not counted as uploaded
					uploadResult = null;
					// uploadResult is read right after post returns. A chunk therefore counts as
					// sent only if onSuccess has run before that point.
					client.post(mTask.getURL(), params, new rbJSONObjectResponseHandler(true) {

						@Override
						public void onSuccess(JSONObject response) {
							uploadResult = response;
						}

					});
					JSONObject jobj = (JSONObject)uploadResult;
					endTime = System.currentTimeMillis();
					mTimeUsed += endTime - startTime;
					// A null result leaves pos unchanged, so the same chunk is sent again on the
					// next pass.
					if(jobj != null) {
						Log.e(TAG, getName() + ": get result=" + jobj);
						long left = piece.getEnd() - piece.getPos();
						if (len >= left) {
							piece.setPos(piece.getEnd());
							mTask.growReadBytes(left);
							mLoadedBytes += left;
						} else {
							mTask.growReadBytes(len);
							piece.setPos(piece.getPos() + len);
							mLoadedBytes += len;
						}

						if (mTask.hasFreeLoader()) { // 有空闲的线程
							Piece newPiece = piece.cutPiece(); // 切割一部分分片
							if (null != newPiece) { // 分片成功
								if (DEBUG)
									Log.w(TAG, getName() + " split " + mSplitPieces + " piece...");
									// 添加新的分片到队列
									synchronized (mPiecesQueue) {
										mTask.addNewPiece(newPiece);
										mTask.setRepairCount(mTask.getRepairCount() + 1);
										mPiecesQueue.notifyAll();
									}
								mSplitPieces++;
							}
						}
					} else {
						Log.e(TAG, "upload null response");
					}

				} catch (Exception e) {
					Log.e(TAG, getName() + ": 上传数据异常");
					e.printStackTrace();
				}

				// Checked after a failed pass as well, so a stopped task's loader exits.
				if (doPauseIfPausedAndReturnIsInterrupted() || mTask.isStopped()) {
					// Unlike download, the requeue here notifies waiting loaders, which can then
					// pick the piece up.
					synchronized (mPiecesQueue) {
						mPiecesQueue.add(piece);
						mPiecesQueue.notifyAll();
					}

					return ;
				}
			}
			
			// Counted only after the inner loop has moved pos to end.
			mLoadPieces++;

			mTask.addFreeLoader(this);
			if (DEBUG)
				Log.w(TAG, getName() + " one piece finished: " + "already loaded=" + mLoadPieces + ", splited=" + mSplitPieces
					+ ", loadedbytes=" + mLoadedBytes);
			
			if (mTask.isFinished()) { // 判断任务是否完成
				mTask.processWhenOk();
				if (DEBUG)
					Log.w(TAG, getName() + " file finished: " + "total loaded=" + mLoadPieces
						+ ", total splited=" + mSplitPieces + ", total loadedbytes=" + mLoadedBytes);
				
				// Wakes idle loaders so they leave their wait once the task is finished.
				synchronized (mPiecesQueue) {
					mPiecesQueue.notifyAll(); // 任务完成,通知其他线程
				}
				break;
			}

		}

	}

}
