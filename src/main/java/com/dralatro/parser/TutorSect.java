/*
 * Holds one section header, copied field by field from an int array, with some entries narrowed to
 * short.
 */
package com.dralatro.parser;

public class TutorSect {
	public int mDataSize; /* 主区域数据大小 */
	public short mType;
	public short mModuleId;
	public int mSubSectTableAdr; /* 分区表地址 */
	public int mSndAdr;
	public int mContentAdr; /* 内容地址 */
	public short mTime;
	public short mMark;
	public int mQstTableAdr; /* 试题表地址 */
	public int mExamAnsTable; /* 点评答案表地址 */
	public int mNameSize;

	public TutorSect(int value) {

	}

	/**
	 * Expects at least 11 entries in field order; type, module id, time and mark keep only their
	 * low 16 bits, so 0x10005 becomes 5.
	 */
	public TutorSect(int[] data) {
		mDataSize = data[0];
		mType = (short)data[1];
		mModuleId = (short) data[2];
		mSubSectTableAdr = data[3];
		mSndAdr = data[4];
		mContentAdr = data[5];
		mTime = (short)data[6];
		mMark = (short)data[7];
		mQstTableAdr = data[8];
		mExamAnsTable = data[9];
		mNameSize = data[10];
	}
}
