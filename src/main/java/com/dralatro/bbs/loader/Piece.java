package com.dralatro.bbs.loader;

/**
 * One part of a transfer: bytes [start, end) of the file, of which [start, pos) are done. The
 * owning loader moves pos and may cut off the rest for an idle loader, while the task's timer
 * saves the values, so access is synchronized.
 */
public class Piece {
	/**
	 * A piece is cut only while at least twice this many bytes are left.
	 */
	private static final long MIN_CUT_SIZE = 64 * 1024;

	private final long mStart;
	private long mPos;
	private long mEnd;

	public Piece(long start, long pos, long end) {
		mStart = start;
		mPos = pos;
		mEnd = end;
	}

	public long getStart() {
		return mStart;
	}

	public synchronized long getPos() {
		return mPos;
	}

	public synchronized long getEnd() {
		return mEnd;
	}

	public synchronized void setPos(long pos) {
		mPos = pos;
	}

	/**
	 * Gives the second half of what is left as a new piece and ends this one there. Returns null
	 * when too little is left.
	 */
	public synchronized Piece cutPiece() {
		if (mEnd - mPos < 2 * MIN_CUT_SIZE) {
			return null;
		}
		long split = mPos + (mEnd - mPos) / 2;
		Piece piece = new Piece(split, split, mEnd);
		mEnd = split;
		return piece;
	}

	@Override
	public synchronized String toString() {
		return "Piece[" + mStart + ", " + mPos + ", " + mEnd + "]";
	}
}
