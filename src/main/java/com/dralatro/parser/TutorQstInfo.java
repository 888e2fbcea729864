/*
 * Decodes a packed table of question records, each twelve 16-bit words (24 bytes), into parallel
 * arrays that share one record index. Pairs of words form 32-bit values, low word first; type and
 * mark stay as single words.
 */
package com.dralatro.parser;

public class TutorQstInfo {
	public static final int OBJECT_SIZE = 24;
	
	public int[] mQstAdr;/* 题目地址 */
	public int[] mQstSize;/* 题目大小 */
	public int[] mAnsSize;/* 答案大小 */
	public int[] mExplainSize;// 解析大小
	public short[] mType;/* 题型 */
	public short[] mMark;/* 分数 */
	public int[] mReserve;
	
	public TutorQstInfo(short[] data) {
		// Trailing words that don't fill a whole record are ignored, so 25 words give 2 records.
		int count = data.length / 12;
		mQstAdr = new int[count];
		mQstSize = new int[count];
		mAnsSize = new int[count];
		mExplainSize = new int[count];
		mType = new short[count];
		mMark = new short[count];
		mReserve = new int[count];
		for (int i = 0; i < count; ++i) {
			int index = i * 12;
			// Masking with 0xFFFF stops sign extension, so the words 0x0010 and 0x0001 give
			// 0x00010010.
			mQstAdr[i] = (data[index] & 0xFFFF) | ((data[index + 1] & 0xFFFF) << 16);
			mQstSize[i] = (data[index + 2] & 0xFFFF) | ((data[index + 3] & 0xFFFF) << 16);
			mAnsSize[i] = (data[index + 4] & 0xFFFF) | ((data[index + 5] & 0xFFFF) << 16);
			mExplainSize[i] = (data[index + 6] & 0xFFFF) | ((data[index + 7] & 0xFFFF) << 16);
			mType[i] = data[index + 8];
			mMark[i] = data[index + 9];
			mReserve[i] = (data[index + 10] & 0xFFFF) | (data[index + 11] & 0xFFFF) << 16;
		}
	}
}
