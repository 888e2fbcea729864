/*
 * Decodes 4-byte little-endian records into one question type and one fill count per record, kept
 * in two parallel arrays.
 */
package com.dralatro.parser;

public class TutorQstTypeInfo {
	public static final int OBJECT_SIZE = 4;

	public short[] mType;
	public short[] mFillNum;

	public TutorQstTypeInfo(byte[] data) {
		int count = data.length / OBJECT_SIZE;
		mType = new short[count];
		mFillNum = new short[count];

		int pos = 0;
		for (int i = 0; i < data.length;) {
			int low = data[i + 0] & 0xFF;
			int high = data[i + 1] & 0xFF;
			// The bytes 0x34 then 0x12 give 0x1234.
			mType[pos] = (short) (((high << 8) | low) & 0xFFFF);

			low = data[i + 2] & 0xFF;
			high = data[i + 3] & 0xFF;
			mFillNum[pos] = (short) (((high << 8) | low) & 0xFFFF);

			i += OBJECT_SIZE;
			pos++;
		}
	}
}
