package com.dralatro.classTeaching;

import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;

public class swGetWord {

	private static short mRow1 = 0;
	private static short mRow2 = 0;
	private static String mWords = null;
	private static boolean mIsClick = false;
	private static short mWordStartX = 0;
	private static String mWordString = "";
	private static boolean mIsClickWord = false;

	private static class AnalyseInfo {
		boolean findFirst;
		char keepMode;
		Point pt = new Point();
		Point pt1;
		Point pt2;
		short row;
		boolean hasFindText;
		short textStartX;
		short textEndX;
	}

	private static void myLog(char type, String strLog) {
		switch (type) {
		case 'w':
			Log.w("swGetWord", "sw-" + strLog);
			break;
		case 'e':
			Log.e("swGetWord", "sw-" + strLog);
			break;
		case 'i':
			Log.i("swGetWord", "sw-" + strLog);
			break;
		default:
			break;
		}
	}

	private static int getRowY(SimpleWordView swView, int row) {
		if (row == 0) {
			return (int) swView.mMagTop;
		}
		return swView.mRowInfo[row - 1].curTotal_h;
	}

	private static boolean getWordCheck(AnalyseInfo pAi, Rect[] pRc,
			int curw, char curc, int pl) {
		boolean bRet = false;
		if (mIsClickWord) {
			if (isWord(curc)) {
				mWords += curc;
				pRc[0].right = pAi.pt.x + pl;
			} else {
				pRc[0].right = pAi.pt.x - curw + pl;
				bRet = true;
			}
		} else if ((pAi.findFirst == false) && (pAi.row == mRow2)
				&& (pAi.pt2.x <= pAi.pt.x)) {
			if (pAi.pt2.x + curw / 2 > pAi.pt.x && curc != (char) 0) {
				mWords += curc;
				if (pAi.hasFindText) {
					pAi.textEndX = (short) (pAi.pt.x + pl);
				} else {
					pAi.hasFindText = true;
					pAi.textStartX = (short) (pAi.pt.x - curw + pl);
					pAi.textEndX = (short) (pAi.pt.x + pl);
				}
			}
			if (pAi.hasFindText) {
				pRc[pAi.row - mRow1].left = pAi.textStartX;
				pRc[pAi.row - mRow1].right = pAi.textEndX;
			} else {
				pRc[pAi.row - mRow1] = null;
			}
			bRet = true;
		} else {
			if (pAi.findFirst == false && curc != (char) 0) {
				mWords += curc;
				if (pAi.hasFindText) {
					pAi.textEndX = (short) (pAi.pt.x + pl);
				} else {
					pAi.hasFindText = true;
					pAi.textStartX = (short) (pAi.pt.x - curw + pl);
					pAi.textEndX = (short) (pAi.pt.x + pl);
				}
			}
			if (pAi.findFirst && pAi.row == mRow1 && pAi.pt1.x < pAi.pt.x) {
				if (mIsClick) {
					if (pAi.pt1.x > (pAi.pt.x - curw)) {
						pAi.findFirst = false;
						pRc[0].left = pAi.pt.x - curw + pl;
						pRc[0].right = pAi.pt.x + pl;
						if (curc != (char) 0) {
							if (isWord(curc)) {
								mIsClickWord = true;
								pRc[0].left = mWordStartX + pl;
								mWords = mWordString;
								// keep going so the rest of the clicked word is collected
								return bRet;
							} else {
								mWords += curc;
							}
						}
					} else {
						pRc[0] = null;
					}
					bRet = true;
				} else if (pAi.pt1.x + curw / 2 <= pAi.pt.x) {
					if (mRow1 != mRow2 || pAi.pt1.x >= (pAi.pt.x - curw)
							|| pAi.pt2.x >= (pAi.pt.x - curw)) {
						pAi.findFirst = false;
						if (curc != (char) 0) {
							mWords += curc;
							pAi.hasFindText = true;
							pAi.textStartX = (short) (pAi.pt.x - curw + pl);
							pAi.textEndX = (short) (pAi.pt.x + pl);
							if (mRow1 != mRow2 || pAi.pt.x < pAi.pt2.x) {
								// Do nothing
							} else {
								pRc[0].left = pAi.textStartX;
								pRc[0].right = pAi.textEndX;
								bRet = true;
							}
						}
					}
				}
			}
		}
		return bRet;
	}

	private static Rect[] checkRows(SimpleWordView swView, Point pt1, Point pt2) {
		mRow1 = 0;
		int i = 0;
		for (; i < swView.mRowNum; i++) {
			if (swView.mRowInfo[i].curTotal_h > pt1.y) {
				// the first row
				mRow1 = (short) i;
				if (i > 0) {
					pt1.y = swView.mRowInfo[i - 1].curTotal_h;
				} else {
					pt1.y = 0;
				}
				break;
			}
		}
		if (i >= swView.mRowNum) {
			return null;
		}
		if (mIsClick) {
			mRow2 = mRow1;
			pt2.y = pt1.y;
		} else {
			for (; i < swView.mRowNum; i++) {
				if (swView.mRowInfo[i].curTotal_h >= pt2.y) {
					// the last row
					mRow2 = (short) i;
					pt2.y = swView.mRowInfo[i].curTotal_h;
					break;
				}
			}
			if (i >= swView.mRowNum) {
				// bottom
				mRow2 = (short) (swView.mRowNum - 1);
			}
			if (mRow1 == mRow2) {
				if (pt1.x == pt2.x) {
					return null;
				}
				if (pt1.x > pt2.x) {
					i = pt1.x;
					pt1.x = pt2.x;
					pt2.x = i;
				}
			}
		}
		if (pt1.x >= swView.mRowInfo[mRow1].x2) {
			if (mRow1 == mRow2) {
				return null;
			}
			mRow1++;
			pt1.x = swView.mRowInfo[mRow1].x1;
			pt1.y = swView.mRowInfo[mRow1].curTotal_h;
		}
		if (pt2.x > swView.mRowInfo[mRow2].x2) {
			pt2.x = swView.mRowInfo[mRow2].x2;
		}
		Rect[] pRcReturn = new Rect[mRow2 - mRow1 + 1];
		int l = 0, r = 0, t = 0, b = 0, addy = 0;
		int pl = swView.getPaddingLeft();
		for (i = mRow1; i <= mRow2; i++) {
			l = swView.mRowInfo[i].x1 + pl;
			r = swView.mRowInfo[i].x2 + pl;
			t = getRowY(swView, i) - swView.mYPos + addy;
			b = getRowY(swView, i + 1) - swView.mYPos + addy;
			pRcReturn[i - mRow1] = new Rect();
			pRcReturn[i - mRow1].set(l, t, r, b);
		}
		return pRcReturn;
	}

	private static void nextRow(SimpleWordView swView, AnalyseInfo pAi,
			Rect[] pRc) {
		if (pAi.hasFindText) {
			pRc[pAi.row - mRow1].left = pAi.textStartX;
			pRc[pAi.row - mRow1].right = pAi.textEndX;
		} else {
			pRc[pAi.row - mRow1] = null;
		}
		pAi.row++;
		pAi.pt.x = swView.mRowInfo[pAi.row].x1;
		pAi.hasFindText = false;
	}

	private static Rect[] analyse(SimpleWordView swView, int viewWidth,
			final char[] buf, Point pt1, Point pt2, Rect[] pRc) {
		AnalyseInfo ai = new AnalyseInfo();
		final char[] curnew = new char[426];
		final char[] keepchar = new char[16];
		Point PicInfo = new Point(0, 0);
		boolean bWordRowEnd = false;
		boolean bReturnDefault = false;
		boolean isFindWord = false;
		short chineseWidth = (short) SimpleWordFunc.getCharWidth(
				swView.mPaint, '国');

		final int bufSize = swView.mDataLen;
		ai.findFirst = true;
		ai.pt1 = pt1;
		ai.pt2 = pt2;
		ai.row = mRow1;
		ai.pt.x = swView.mRowInfo[ai.row].x1;
		ai.keepMode = swView.mRowInfo[ai.row].mode;
		curnew[0] = 0;
		mWordString = "";
		for (int i = swView.mRowInfo[mRow1].index; i < swView.mRowInfo[mRow2 + 1].index
				&& ai.row < swView.mRowNum; i++) {
			if (i == swView.mRowInfo[ai.row + 1].index) {
				if (mIsClickWord) {
					return pRc;
				}
				nextRow(swView, ai, pRc);
				if (ai.row >= swView.mRowNum) {
					break;
				}
				if (ai.findFirst && ai.row > mRow1) {
					ai.findFirst = false;
				}
			}
			if (ai.keepMode == '\uf008') {
				keepchar[0] = buf[i];
				buf[i] = '\uf008';
			}
			switch (buf[i]) {
			/* the flag for invisible */
			case '\n':
			case '\r':
			case '\uf011':
			case '\uf01a':
			case '\uf01b':
			case '\uf01c':
			case '\uf01d':
				break;
			case '\uf001':
				i++;
				// each handled attribute advances the index itself
				for (; buf[i] != '\uf000' && buf[i] != '\uf002';) {
					switch (buf[i]) {
					case '\u0003':
						i += 2;
						break;
					case '\u0004':
						if (buf[i + 2] >= '\uf000') {
							i += 2;
						} else {
							i += 7;
						}
						break;
					default:
						i++;
						break;
					}
				}
				break;
			case '\uf002':
				if (curnew[0] != 0) {
					int cw = SimpleWordFunc.getCharsWidth(swView.mPaint, curnew);
					ai.pt.x += cw;
					curnew[0] = 0;
				}
				isFindWord = false;
				mWordString = "";
				break;
			/* the flag for picture */
			case '\uf003': {
				int nPicLen = 10;
				Point ZoomPoint = new Point();
				System.arraycopy(buf, i + 1, keepchar, 0, nPicLen);
				keepchar[nPicLen] = 0;
				long sectaddr = SimpleWordFunc.wtol(keepchar, 10)
						+ swView.mUnitSectAdr;

				if (swView.getImageInfo(PicInfo, sectaddr, -1) == false) {
					bReturnDefault = true;
					break;
				}
				swView.imageZoomInfo(swView.mRowInfo[ai.row].x2
						- swView.mRowInfo[ai.row].x1, PicInfo, ZoomPoint);
				ai.pt.x += PicInfo.x;
				i += nPicLen;
				curnew[0] = 0;
				bWordRowEnd = getWordCheck(ai, pRc, PicInfo.x, (char) 0,
						swView.getPaddingLeft());
				break;
			}
			/* for subscript and superscript */
			case '\uf004':
			case '\uf005':
				char curstartchar = buf[i++];
				PicInfo.x = 0;
				int nOldfontsize = (int) swView.mPaint.getTextSize();
				swView.mPaint.setTextSize(swView.mScriptFontSize);
				for (; i < bufSize; i++) {
					if (buf[i] == '\uf000') {
						if (swView.mFormat != 1
								|| swView.mScriptOffset <= 0) {
							PicInfo.x = SimpleWordFunc.getCharsWidth(
									swView.mPaint, curnew);
							PicInfo.y = swView.mScriptFontSize;
						}
						break;
					} else if (swView.mFormat == 1
							&& swView.mScriptOffset > 0) {
						if (swView.getImageInfo(PicInfo, swView.mScriptOffset, buf[i]) == false) {
							bReturnDefault = true;
							break;
						}
						ai.pt.x += PicInfo.x;
					}
					SimpleWordFunc.wchcat(curnew, buf[i]);
				}
				swView.mPaint.setTextSize(nOldfontsize);
				ai.pt.x += PicInfo.x;
				curnew[0] = 0;
				break;
			case '\uf006':
			case '\uf007':
				char cKeepMode = buf[i++];
				ai.keepMode = cKeepMode;
				curnew[0] = 0;
				for (; i < bufSize; i++) {
					if (i == swView.mRowInfo[ai.row + 1].index) {
						i--;
						break;
					}
					if (buf[i] == '\uf000') {
						ai.pt.x += SimpleWordFunc.getCharsWidth(swView.mPaint,
								curnew);
						ai.keepMode = 0;
						curnew[0] = 0;
						break;
					}
					SimpleWordFunc.wchcat(curnew, buf[i]);
				}
				break;
			case '\uf008':
				if (ai.keepMode == '\uf008') {
					buf[i] = keepchar[0];
				} else {
					i++;
				}
				for (; i < swView.mRowInfo[mRow2 + 1].index; i++) {
					if (buf[i] == '\uf009') {
						curnew[0] = 0;
						break;
					}
					if (buf[i] == '(') {
						char cPinyinStart = buf[i - 1];
						i++;
						curnew[0] = 0;
						for (; i < bufSize; i++) {
							if (buf[i] == ')') {
								int iPinyinLen = 8;
								if (curnew[0] != 0) {
									int iLen = SimpleWordFunc.getCharsWidth(
											swView.mPaint, curnew);
									if (iLen > chineseWidth) {
										iPinyinLen = iLen + iPinyinLen;
									} else {
										iPinyinLen = chineseWidth + iPinyinLen;
									}
								} else {
									iPinyinLen = SimpleWordFunc.getCharWidth(
											swView.mPaint, cPinyinStart);
								}
								ai.pt.x += iPinyinLen;
								bWordRowEnd = getWordCheck(ai, pRc, iPinyinLen,
										cPinyinStart, swView.getPaddingLeft());
								break;
							}
							SimpleWordFunc.wchcat(curnew, buf[i]);
						}
						if (bWordRowEnd) {
							break;
						}
					}
					if (i == swView.mRowInfo[ai.row + 1].index) {
						nextRow(swView, ai, pRc);
						if (ai.row >= swView.mRowNum) {
							break;
						}
						if (ai.findFirst && ai.row > mRow1) {
							ai.findFirst = false;
						}
					}
				}
				if (bReturnDefault == true || ai.row >= swView.mRowNum) {
					bReturnDefault = true;
					break;
				}
				ai.keepMode = 0;
				break;
			case '\uf00a':
			case '\uf00b':
			case '\uf00c':
			case '\uf00d':
			case '\uf012':
			case '\uf013':
			case '\uf014':
			case '\uf015':
			case '\uf016':
			case '\uf017':
			case '\uf018':
			case '\uf019':
				myLog('e', "do not support qst");
				return null;
			case '\uf00e':
				switch (buf[i + 1]) {

				case '\u0003':
				case '\u0004':
					ai.pt.x += SimpleWordView.SW_HL_BTN_W;
					break;
				case '\u0005':
					if (buf[i + 12] == '\uf00f') {
						ai.pt.x += SimpleWordView.SW_HL_BTN_W;
					}
					break;
				default:
					break;
				}
				i += 11;
				break;
			case '\uf00f':
				bWordRowEnd = getWordCheck(ai, pRc, 0, (char) 0,
						swView.getPaddingLeft());
				break;
			case '\uf010':
				curstartchar = buf[i + 1];
				for (;;) {
					i += 11;
					if (buf[i + 1] != '|') {
						break;
					}
				}
				for (; buf[i + 1] != '\uf011'
						&& buf[i + 1] != '\uf000'; i++) {
					// do nothing
				}
				i++;
				break;
			case '\uf01e':
				i++;
				// each handled attribute advances the index itself
				for (; buf[i] != '\uf000';) {
					switch (buf[i]) {
					case '\u0001':
					case '\u0002':
					case '\u0005':
						i += 2;
						break;
					case '\u0006':
					case '\u0007':
						i += 2;
						break;
					default:
						i++;
						break;
					}
				}
				break;
			case '\uf022':
				if (swView.mFormat != 1) {
					i++;
					break;
				}
				i++;
				curstartchar = buf[i];
				break;
			default:
				if (buf[i] != '\uf000') {
					if (isWord(buf[i])) {
						if (!isFindWord) {
							isFindWord = true;
							mWordStartX = (short) ai.pt.x;
						}
						mWordString += buf[i];
					} else {
						isFindWord = false;
						mWordString = "";
					}
					int cw = SimpleWordFunc.getCharWidth(swView.mPaint, buf[i]);
					ai.pt.x += cw;
					bWordRowEnd = getWordCheck(ai, pRc, cw, buf[i],
							swView.getPaddingLeft());
					break;
				}
				ai.keepMode = 0;
				curnew[0] = 0;
				break;
			}
			if (bReturnDefault) {
				myLog('e', "[analyse] fail");
				return null;
			}
			if (bWordRowEnd) {
				return pRc;
			}
		}
		if (ai.findFirst || ai.row != mRow2) {
			return null;
		}
		return pRc;
	}

	protected static Rect[] checkRect(SimpleWordView swView, int viewWidth,
			Point first, Point end) {
		Rect[] pRc = null;
		mWords = "";
		mIsClick = false;
		mIsClickWord = false;
		if ((end.y > first.y) || ((end.y == first.y) && (end.x >= first.x))) {
			// right direction
			if (end.y < swView.mMagTop) {
				return pRc;
			}
			if (end.x == first.x && end.y == first.y) {
				mIsClick = true;
			}
		} else {
			// invert
			Point pt = new Point();
			pt.x = end.x;
			pt.y = end.y;
			end.x = first.x;
			end.y = first.y;
			first.x = pt.x;
			first.y = pt.y;
		}
		first.y += swView.mYPos;
		end.y += swView.mYPos;
		pRc = checkRows(swView, first, end);
		if (pRc != null) {
			pRc = analyse(swView, viewWidth, swView.mData, first, end, pRc);
		}
		return pRc;
	}

	protected static String getWrods(SimpleWordView swView) {
		return mWords;
	}

	private static boolean isWord(char ch) {
		boolean bRet = false;
		if ((('a' <= ch) && (ch <= 'z')) || (('A' <= ch) && (ch <= 'Z'))
				|| (ch == '\'') || (ch == '-')) {
			bRet = true;
		}
		return bRet;
	}
}
