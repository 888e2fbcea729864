/*
 * Parses one character's stroke record from bytes: a little-endian stroke count at 16, then
 * strokes from offset 24, each an index byte, a two-byte point count and x,y byte pairs starting
 * at its offset+4.
 */
package com.dralatro.chineseStudy;

import android.graphics.Point;

public class HzStroke {
	private int strokeNum;
	private Strokes stroke[];

	public HzStroke(byte data[]) {
		int offset = 24;
		strokeNum = byteToNum(data, 16, 4);

		stroke = new Strokes[strokeNum];

		for (int i = 0; i < strokeNum; i++) {
			stroke[i] = new Strokes(data, offset);
			// Each stroke takes 6 bytes plus two per point, so a 3-point stroke moves the offset
			// by 12.
			offset += (stroke[i].getPointNum() * 2 + 6);
		}
	}

	public int getStrokeNum() {
		return strokeNum;
	}

	public Strokes[] getStrokes() {
		return stroke;
	}

	public int byteToNum(byte buff[], int off, int n) {
		int num = 0;

		for (off += (n - 1); n > 0; --off, --n) {

			num <<= 8;
			num += (buff[off] & 0xFF);
		}

		return num;
	}

	public class Strokes {
		private int strokeIndex;
		private int pointNum;
		private Point point[];

		public Strokes(byte data[], int offset) {
			strokeIndex = (data[offset] & 0xFF);
			pointNum = byteToNum(data, offset + 1, 2);

			point = new Point[pointNum];

			for (int i = 0; i < pointNum; i++) {
				point[i] = new Point();
				// Coordinates are read unsigned, 0 to 255.
				point[i].x = data[offset + 4 + i * 2] & 0xFF;
				point[i].y = data[offset + 4 + i * 2 + 1] & 0XFF;
			}
		}

		public int getStokeIndex() {
			return strokeIndex;
		}

		public int getPointNum() {
			return pointNum;
		}

		public Point[] getPoint() {
			return point;
		}
	}
}
