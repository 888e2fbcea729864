package com.dralatro.classTeaching;

import static com.dralatro.classTeaching.SimpleWordFunc.byteToInt;
import static com.dralatro.classTeaching.SimpleWordFunc.charsToString;
import static com.dralatro.classTeaching.SimpleWordFunc.drawRectangle;
import static com.dralatro.classTeaching.SimpleWordFunc.drawResBtnImageToDCEx;
import static com.dralatro.classTeaching.SimpleWordFunc.drawResImageToDCEx;
import static com.dralatro.classTeaching.SimpleWordFunc.fillArea;
import static com.dralatro.classTeaching.SimpleWordFunc.getCharWidth;
import static com.dralatro.classTeaching.SimpleWordFunc.getCharsWidth;
import static com.dralatro.classTeaching.SimpleWordFunc.getRectInfo;
import static com.dralatro.classTeaching.SimpleWordFunc.itow;
import static com.dralatro.classTeaching.SimpleWordFunc.readNByte;
import static com.dralatro.classTeaching.SimpleWordFunc.stringToChars;
import static com.dralatro.classTeaching.SimpleWordFunc.wchcat;
import static com.dralatro.classTeaching.SimpleWordFunc.wcslen;
import static com.dralatro.classTeaching.SimpleWordFunc.wtoi;
import static com.dralatro.classTeaching.SimpleWordFunc.wtol;
import static com.dralatro.tutor.phone.TutorConstant.DATA_TYPE_CHOICE;
import static com.dralatro.tutor.phone.TutorConstant.DATA_TYPE_CHOICE_MUL;
import static com.dralatro.tutor.phone.TutorConstant.DATA_TYPE_FILL_NORAML;
import static com.dralatro.tutor.phone.TutorConstant.DATA_TYPE_FILL_NO_ANS;
import static com.dralatro.tutor.phone.TutorConstant.DATA_TYPE_FILL_NO_SCORE;
import static com.dralatro.tutor.phone.TutorConstant.DATA_TYPE_JUDGE;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.dralatro.classTeaching.SimpleWordFunc.BtnState;
import com.dralatro.classTeaching.SimpleWordFunc.RbRect;
import com.dralatro.classTeaching.SimpleWordFunc.ResId;
import com.dralatro.classTeaching.SimpleWordView.InputInfo;
import com.dralatro.classTeaching.SimpleWordView.ItemInfo;
import com.dralatro.classTeaching.SimpleWordView.UserAnswer;

public class SwItemView extends View {
    private static final String TAG = "SwItemView";

    private static final int SW_RGB_SI_RC         = Color.argb(128, 0x00, 0xff, 0x00);
    private static final int SW_RGB_ANS_TITLE     = Color.argb(255, 0x35, 0xad, 0xfe);
    private static final int SW_RGB_ANS_LINE      = Color.argb(255, 0x35, 0xad, 0xfe);
    private static final int SW_RGB_BLK_LINE      = Color.argb(255, 0x00, 0x00, 0xff);
    private static final int SW_RGB_ANS_BACKGROUND= Color.argb(255, 0x2c, 0xc0, 0xad);
    private static final int SW_RGB_DIVIDER       = Color.argb(255, 0xd4, 0xd4, 0xd4);
    private static final int SW_RGB_SCORE         = Color.argb(255, 0xff, 0xf6, 0);

    private static final int SW_SI_LINE_WIDTH = 2;
    private static final int SW_MARK_W = 30;
    private static final short SW_SCORE_Y = 80;
    private static final short SW_SCORE_MR = 180;
    private static final short SW_JUDGE_MR = 280;
    private static final int SW_PR_H = 24;
    private static final int SW_BLK_Y_ADJUST = 3;

    private static final short SW_DOWN_SI       = 1;
    private static final short SW_DOWN_RIGHT    = 2;
    private static final short SW_DOWN_WRONG    = 3;
    private static final short SW_DOWN_SNDPLAY  = 4;
    private static final short SW_DOWN_READPLAY = 5;
    private static final short SW_DOWN_READSTOP = 6;
    private static final short SW_DOWN_RATING   = 7;
    private static final short SW_DOWN_COLLECT  = 8;

    private SimpleWordView mView = null;
    private int mDataLen;
    private Context mAppContext = null;
    private ItemInfo mItemInfo;
    private int mViewWidth = 0;

    public SwItemView(Context context, AttributeSet attrs, SimpleWordView view, ItemInfo item) {
        super(context, attrs);

        mView = view;
        mAppContext = context;
        mItemInfo = item;
        mDataLen = mView.mDataLen;

        //初始化FontSize和画刷
        mView.mPaint.setTextSize(mView.mFontsize);
        mView.mPaint.setAntiAlias(true);
        setFocusable(true);
        setFocusableInTouchMode(true);

        mView.mInput = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (mView.mInput == null) {
            myLog('e', "[SwItemView] InputMethodManager fail");
        }
    }

    public boolean onTouchEvent(MotionEvent event){
        Point pt = new Point();

        pt.x = (int)event.getX();
        pt.y = (int)event.getY() + mItemInfo.y;
        mView.mPt.x = (int)event.getRawX();
        mView.mPt.y = (int)event.getRawY();

        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                onLButtonDown(pt);
                break;
            case MotionEvent.ACTION_CANCEL:
                mView.cancelFoucs();
                onMouseMove(pt);
                break;
            case MotionEvent.ACTION_UP:
                onLButtonUp(pt);
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        //绘制答卷
        dataShow(canvas, mView.mData);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        mViewWidth = widthSpecSize;
        setViewSize();
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        //设置输入属性
        outAttrs.inputType |= EditorInfo.TYPE_CLASS_TEXT;
        if (mView.mIsEnablePhonetic) {
            outAttrs.inputType |= 0x1000000;
        }
        //设置输入法动作与全屏标记
        outAttrs.imeOptions |= EditorInfo.IME_ACTION_NONE;
        outAttrs.imeOptions |= EditorInfo.IME_FLAG_NO_FULLSCREEN;

        return mView.mSwInput;
    }

    //日志输出已关闭
    private static void myLog(char tag, String message) {
    }

    //根据mItemInfo设置View的高度
    private void setViewSize() {
        if (mView.mTotalRow == -1) {
            myLog('w', "[setViewSize] mTotalRow=-1 fail");
        } else {
            int position = mItemInfo.getPosition();
            int height = mView.mItemInfos.get(position).h + getPaddingTop() + getPaddingBottom();
            setMeasuredDimension(mViewWidth, height);
        }
    }

    //设置ItemInfo
    protected void setItemInfo(ItemInfo item) {
        mItemInfo = item;
    }

    //更新局部
    protected void invalidateRect(RbRect rc) {
        if (rc == null || (rc != null && rc.width == 0 && rc.height == 0)) {
            invalidate();
        } else {
            Rect rect = rc.toRect();
            invalidate(rect);
        }
    }

    //获取挑选题号或判断按钮的响应区域
    private void getSphRect(RbRect rc, int crIndex) {
        int row1 = mView.mCr[crIndex].row1;
        rc.x = mView.mCr[crIndex].x1;
        if (row1 == 0) {
            rc.y = mView.mMagTop;
        } else {
            rc.y = mView.mRowInfo[row1 - 1].curTotal_h;
        }
        rc.y -= mItemInfo.y;
        rc.width = mView.mCr[crIndex].x2 - mView.mCr[crIndex].x1;
        rc.height = mView.mRowInfo[row1].height;
    }

    //判断用户答案列表是否包含给定的答案
    private boolean isInUserAns(char[] pUserAns, char cAns) {
        boolean ret = false;

        for (int i = 0; pUserAns[i] != '\0'; i++) {
            if (pUserAns[i] == cAns) {
                ret = true;
                break;
            }
        }

        return ret;
    }

    private boolean isUserSelectSI(String pUserAns, short siNum) {
        boolean ret = false;
        char cAns;

        if (pUserAns != null) {
            cAns = (char)('A' + siNum - 1);
            for (int i = 0; i < pUserAns.length(); i++) {
                if (pUserAns.charAt(i) == cAns){
                    ret = true;
                    break;
                }
            }
        }

        return ret;
    }

    private String formatUserAns(char[] pUserAns, char cAns) {
        boolean bFlag = true;
        char[] szAns = new char[8];
        int i = 0;
        if (pUserAns != null) {
            while(pUserAns[i] != '\0') {
                if (pUserAns[i] == cAns) {
                    bFlag = false;
                    while ((szAns[i] = pUserAns[++i]) != '\0');
                    break;
                } else if (pUserAns[i] > cAns) {
                    bFlag = false;
                    szAns[i++] = cAns;
                    while ((szAns[i] = pUserAns[i - 1]) != '\0')
                        i++;
                    break;
                }
                szAns[i] = pUserAns[i];
                i++;
            }
        }

        if (bFlag) {
            szAns[i++] = cAns;
            szAns[i] = '\0';
        }

        return charsToString(szAns);
    }

    //添加到用户答案列表
    private void addToUserAns(SimpleWordView view, short blk, short type, char cAns) {
        if (view.mUserAns[blk].str == null) {
            view.mUserAns[blk].str = new String();
        }
        char[] sz = new char[2];
        sz[0] = cAns;
        sz[1] = '\0';
        if (type == DATA_TYPE_CHOICE || type == DATA_TYPE_JUDGE) {
            view.mUserAns[blk].str = new String(sz, 0, 1);
        } else if (type == DATA_TYPE_CHOICE_MUL) {
            view.mUserAns[blk].str = formatUserAns(stringToChars(view.mUserAns[blk].str), cAns);
        }
    }

    private void textOut(Canvas canvas, int x, int y, char[] lpString) {
        Paint.FontMetrics fm = mView.mPaint.getFontMetrics();
        canvas.drawText(charsToString(lpString), x, y - fm.ascent, mView.mPaint);
    }

    private void textOut(Canvas canvas, int x, int y, String lpString) {
        Paint.FontMetrics fm = mView.mPaint.getFontMetrics();
        canvas.drawText(lpString, x, y - fm.ascent, mView.mPaint);
    }

    //输出特殊符号（强调符号与划线）
    private void extTextOut(Canvas canvas, int x1, int y, char[] lpString, char mode) {
        int cxChar, xx;
        int yEx = 3, nWidth = 3, yLine = 2;
        RbRect rc = new RbRect();

        textOut(canvas, x1, y, lpString);

        xx = x1;
        y += mView.mRowHight + yEx;
        if (mode == '\uf006') {
            int strLen = wcslen(lpString);
            for (int i = 0; i < strLen; i++) {
                cxChar = getCharWidth(mView.mPaint, lpString[i]);
                if (cxChar > nWidth + 1) {
                    x1 = xx + (cxChar - nWidth - 1) / 2;
                } else {
                    x1 = xx;
                }
                rc.set(x1, y, nWidth, nWidth);
                fillArea(canvas, rc, 0xff000000);
                xx += cxChar;
            }
        } else if (mode == '\uf007') {
            cxChar = getCharsWidth(mView.mPaint, lpString);
            rc.set(x1, y, cxChar, yLine);
            fillArea(canvas, rc, 0xff000000);
        }
    }

    //用于更新的图片
    protected void updateDynamicImage(int command, int crIndex) {
        if (crIndex != -1) {
            RbRect sph_rc = new RbRect();
            getSphRect(sph_rc, crIndex);
            if (command == 5 || command == 6) {
                sph_rc.y += (mView.mRowInfo[mView.mCr[crIndex].row1].height - SimpleWordView.SW_SI_H) / 2;
                sph_rc.width = SimpleWordView.SW_SI_W;
                sph_rc.height = SimpleWordView.SW_SI_H;
            }
            invalidateRect(sph_rc);
        }
    }

    //更新填空内容
    private void updateDynamicText(char[] lpString, RbRect rc) {
        //更新相对位置
        rc.y -= mItemInfo.y;
        invalidateRect(rc);
    }

    //有关挑选题按钮
    private void updateSiState(short type, int i, short blk, char cAns) {
        char[] pUserAns = stringToChars(mView.mUserAns[blk].str);
        int oldIndex = -1;

        if (type == DATA_TYPE_CHOICE) {
            if (pUserAns != null && pUserAns[0] != cAns) {
                int k, j;
                if (pUserAns[0] > cAns) {
                    k = pUserAns[0] - cAns;
                    for (j = i + 1; j < mView.mCrNum; j++) {
                        if (mView.mCr[j].cmd == '\uf00a') {
                            k--;
                        }
                        if (k == 0) {
                            oldIndex = j;
                            break;
                        }
                    }
                } else {
                    k = cAns - pUserAns[0];
                    for (j = i - 1; j > 0; j--) {
                        if (mView.mCr[j].cmd == '\uf00a') {
                            k--;
                        }
                        if (k == 0) {
                            oldIndex = j;
                            break;
                        }
                    }
                }
                if (oldIndex != -1) {
                    updateDynamicImage(6, oldIndex);
                }
            }
            updateDynamicImage(5, i);
        } else if (type == DATA_TYPE_CHOICE_MUL) {
            if (pUserAns != null && isInUserAns(pUserAns, cAns)) {
                updateDynamicImage(6, i);
            } else {
                updateDynamicImage(5, i);
            }
        }
    }

    //显示比例放大或缩小的图片
    private void updateScaleImage(Canvas canvas, int x, int y, long adr, Point pt_value) {
        showImage(canvas, x, y, adr, -1, pt_value);
    }

    //显示到画布上的图片
    private void updateToDcImage(Canvas canvas, int x, int y, long adr, int index) {
        showImage(canvas, x, y, adr, index, null);
    }

    private void updateToDcRes(Canvas canvas, int x, int y, ResId resId, BtnState state) {
        if (state == null) {
            drawResImageToDCEx(mAppContext, canvas, x, y, resId);
        } else {
            drawResBtnImageToDCEx(mAppContext, canvas, x, y, resId, state);
        }
    }

    private void paintAnsTitle(Canvas canvas, SwShowInfo siInfo, RbRect rc, int total_Score) {
        char[] pText = new char[6];
        int w, mark_w, x;
        char[] sz = new char[4];
        RbRect rc_qst_sn = new RbRect();

        rc.x = rc.x + SW_MARK_W;
        rc.y = rc.y + 11;

        mView.mPaint.setColor(0xffffffff);
        float textSize = mView.mPaint.getTextSize();
        mView.mPaint.setTextSize(50);
        textOut(canvas, rc.x, rc.y, "试题解析");

        if (total_Score >= 0) {
            getRectInfo(rc_qst_sn, ResId.ID_BTN_RATING);
            x = SimpleWordView.getRatingX(siInfo.x2, mView.mHideCollect);
            if (mView.mHideCollect) {
                rc.x = siInfo.x2 - SW_MARK_W - 16;
            } else {
                rc.x = siInfo.x2 - 150 - SW_MARK_W;
            }
            textOut(canvas, rc.x, rc.y, "分");

            rc.x = x + rc_qst_sn.width + 10;
            rc.width = SW_MARK_W;

            itow(total_Score / 10, pText, 10);
            if (total_Score % 10 != 0) {
                itow(total_Score % 10, sz, 10);
                wchcat(pText, '.');
                wchcat(pText, sz[0]);
            }
            w = getCharsWidth(mView.mPaint, pText);
            mark_w = (rc.width - w) / 2;
            rc.x += mark_w;
            mView.mPaint.setColor(SW_RGB_SCORE);
            mView.mPaint.setTextSize(28);
            textOut(canvas, rc.x, rc.y - 3, pText);
        }
        mView.mPaint.setTextSize(textSize);
    }

    private void paintAnsBk(Canvas canvas, SwShowInfo siInfo, int paint_flag, int score) {
        int x1, x2, y2, y1;
        RbRect rc = new RbRect();

        int edge = 39;
        x1 = siInfo.rcShow.x + edge;
        x2 = siInfo.rcShow.x + siInfo.rcShow.width - edge;
        y2 = siInfo.pt.y + 8;

        //保存画笔颜色
        int color = mView.mPaint.getColor();

        //设置底框的颜色
        mView.mPaint.setColor(SW_RGB_ANS_BACKGROUND);

        int titleHegiht = 70;
        switch (paint_flag) {
            case 0:
                canvas.drawLine(x1, y2, x2, y2, mView.mPaint);

                rc.set(x1, y2, x2 - x1, titleHegiht);
                fillArea(canvas, rc, SW_RGB_ANS_BACKGROUND);

                y1 = y2 + titleHegiht + mView.mLineSpacing;
                canvas.drawLine(x1, y2, x1, y1, mView.mPaint);
                canvas.drawLine(x2, y2, x2, y1, mView.mPaint);

                paintAnsTitle(canvas, siInfo, rc, score);
                break;
            case 1:
                y1 = y2 + mView.mRowInfo[siInfo.row].curTotal_h - mView.mRowInfo[siInfo.row - 1].curTotal_h;
                canvas.drawLine(x1, y2, x1, y1, mView.mPaint);
                canvas.drawLine(x2, y2, x2, y1, mView.mPaint);
                break;
            case 2:
                canvas.drawLine(x1, y2, x2, y2, mView.mPaint);
                break;
            default:
                break;
        }

        //恢复画笔颜色
        mView.mPaint.setColor(color);
    }

    private void paintToDcText(Canvas canvas, SwShowInfo siInfo, int x, int y, char[] pText) {
        if (siInfo != null) {
            y += (mView.mRowInfo[siInfo.row].height - siInfo.row_h) / 2;
        }
        if (siInfo != null && (siInfo.keepMode == '\uf006'
                || siInfo.keepMode == '\uf007')) {
            extTextOut(canvas, x, y, pText, siInfo.keepMode);
        } else {
            textOut(canvas, x, y, pText);
        }
    }

    private boolean paintNewRow(Canvas canvas, SwShowInfo siInfo, char[] pText) {
        if (pText != null && pText[0] != '\0') {
            paintToDcText(canvas, siInfo, siInfo.pt.x, siInfo.pt.y, pText);
            pText[0] = '\0';
        }
        if (siInfo.bAnsArea) {
            paintAnsBk(canvas, siInfo, 1, -1);
        }
        if (siInfo.row == 0) {
            siInfo.pt.y = mView.mRowInfo[0].curTotal_h + siInfo.rcShow.y;
        } else {
            siInfo.pt.y += mView.mRowInfo[siInfo.row].curTotal_h
                    - mView.mRowInfo[siInfo.row - 1].curTotal_h;
        }
        siInfo.pt.x = mView.mRowInfo[siInfo.row + 1].x1;
        siInfo.row++;
        siInfo.curRowMode = 48;
        return false;
    }

    private void paintScore(Canvas canvas, SwShowInfo siInfo, short score) {
        int x = 0;
        int q, b, s, g;
        int[] mark = new int[] {-1, -1, -1, -1, -1};
        ResId id;
        RbRect rc = new RbRect();

        if (score > 9999) {
            myLog('e', "[paintScore] score="+score+" error\n");
            return;
        }

        x = siInfo.x2 - SW_SCORE_MR - x;
        q = score / 1000;
        b = (score / 100) % 10;
        s = (score / 10) % 10;
        g = score % 10;

        if (q == 0) {
            if (b == 0) {
                mark[2] = s;
            } else {
                mark[1] = b;
                mark[2] = s;
            }
        } else {
            mark[0] = q;
            mark[1] = b;
            mark[2] = s;
        }

        if (g > 0) {
            mark[3] = 10;
            mark[4] = g;
        }

        for (int i = 0; i < mark.length; i++) {
            if (mark[i] != -1) {
                id = ResId.values()[ResId.ID_MARK_0.ordinal() + mark[i]];
                updateToDcRes(canvas, x, SW_SCORE_Y, id, null);
                getRectInfo(rc, id);
                x += rc.width;
            }
        }
    }

    private void paintFormula(Canvas canvas, int x, int y, int chwidth, String str) {

    }

    private boolean paintBlank(Canvas canvas, SwShowInfo siInfo, UserAnswer pInfo, short width, short blk, short bDisp) {
        char[] perEname = new char[426];

        boolean bRet;
        short hanziWidth;
        int set_y;
        int chwidth, adjust_x;
        RbRect rc = new RbRect();
        int tmp_x = siInfo.pt.x;

        chwidth = getCharWidth(mView.mPaint, 'w');
        hanziWidth = (short)getCharWidth(mView.mPaint, '国');
        if (hanziWidth > chwidth) {
            chwidth = hanziWidth;
        }
        // 画填空格。
        short qst = mView.mRowInfo[siInfo.row].qst;
        short qst_type = (short)(mView.mQst[qst].type & 0xff);

        // 画括号
        if (bDisp == 1) {
            int bracketWidth = getCharWidth(mView.mPaint, '(');
            if (siInfo.pt.x + bracketWidth > siInfo.x2) {
                if (paintNewRow(canvas, siInfo, null) || siInfo.row == mView.mRowNum) {
                    bRet = true;
                    return bRet;
                }
            }
            perEname[0] = '(';
            perEname[1] = '\0';
            paintToDcText(canvas, siInfo, siInfo.pt.x, siInfo.pt.y, perEname);
            if (pInfo.str != null && pInfo.str.length() > 0) {
                siInfo.pt.x += bracketWidth;
                width -= bracketWidth;
            }
            tmp_x += bracketWidth;
        }

        set_y = siInfo.pt.y + (mView.mRowInfo[siInfo.row].height - siInfo.row_h) / 2;

        int i = 0;
        boolean isposted = false;
        while (true) {
            if (siInfo.pt.x + width <= siInfo.x2) {// 距离小于剩余空格
                if (siInfo.row == mView.mRowNum)
                {   // 最后一行退出
                    bRet = true;
                    break;
                }
                if (width > 0) {
                    if (pInfo.isFormula) {//公式
                        if (!isposted) {
                            int ypos = siInfo.pt.y + (mView.mRowInfo[siInfo.row].height - siInfo.row_h) / 2;
                            paintFormula(canvas, siInfo.pt.x, ypos, width, pInfo.str);
                        }
                    } else {
                        if (pInfo.str != null && i < pInfo.str.length()) {
                            if (qst_type >= DATA_TYPE_FILL_NORAML && qst_type <= DATA_TYPE_FILL_NO_ANS) {
                                adjust_x = siInfo.pt.x;
                            } else {
                                int strWidth = getCharsWidth(mView.mPaint, stringToChars(pInfo.str));
                                adjust_x = (width - strWidth) / 2 + siInfo.pt.x;
                            }
                            int k = 0;
                            perEname[0] = '\0';
                            for (; i < pInfo.str.length() && k < 426; k++, i++) {
                                perEname[k] = pInfo.str.charAt(i);
                            }
                            perEname[k] = '\0';
                            paintToDcText(canvas, siInfo, adjust_x, siInfo.pt.y, perEname);
                            tmp_x = adjust_x + getCharsWidth(mView.mPaint, perEname);
                            set_y = siInfo.pt.y + (mView.mRowInfo[siInfo.row].height - siInfo.row_h) / 2;
                        }
                    }
                    // 画空格的下划线
                    rc.x = siInfo.pt.x;
                    rc.y = siInfo.pt.y + (mView.mRowInfo[siInfo.row].height + mView.mFontsize) / 2 + 3;
                    rc.width = width;
                    rc.height = 2;

                    if (bDisp == 2) {//输出线
                        fillArea(canvas, rc, SW_RGB_BLK_LINE);
                    }
                    siInfo.pt.x += width;
                }
                if (bDisp == 1) {//括号
                    int nDelWidth = getCharWidth(mView.mPaint, ')');
                    perEname[0] = ')';
                    perEname[1] = '\0';
                    paintToDcText(canvas, siInfo, siInfo.pt.x, siInfo.pt.y, perEname);
                    siInfo.pt.x += nDelWidth;
                }
                if (mItemInfo.mIsShowCursor && mView.mCursorState && blk == mView.mSwInput.getBlk()) {
                    mView.mCursorRc.set(tmp_x, set_y, 2, mView.mFontsize + 3 + 1);
                    canvas.drawLine(tmp_x, set_y, tmp_x, set_y + mView.mFontsize + 3, mView.mPaint);
                }
                bRet = false;
                break;
            }

            if (pInfo.isFormula) {
                if (!isposted && (siInfo.pt.x + 80 <= siInfo.x2)) {
                    int ypos = siInfo.pt.y + (mView.mRowInfo[siInfo.row].height - siInfo.row_h) / 2;
                    paintFormula(canvas, siInfo.pt.x, ypos, siInfo.x2 - siInfo.pt.x, pInfo.str);
                    isposted = true;
                }
            } else {
                if (pInfo.str != null && i < pInfo.str.length()) {
                    if (qst_type >= DATA_TYPE_FILL_NORAML && qst_type <= DATA_TYPE_FILL_NO_ANS) {
                        adjust_x = siInfo.pt.x;
                    } else {
                        int strWidth = getCharsWidth(mView.mPaint, stringToChars(pInfo.str));
                        adjust_x = (width - strWidth) / 2 + siInfo.pt.x;
                    }
                    int w = 0;
                    int k = 0;
                    perEname[0] = '\0';
                    for (; pInfo.str != null && i < pInfo.str.length() && k < 426; i++, k++) {
                        perEname[k] = pInfo.str.charAt(i);
                        w += getCharWidth(mView.mPaint, perEname[k]);
                        if (adjust_x + w > siInfo.x2)
                            break;
                    }
                    perEname[k] = '\0';
                    paintToDcText(canvas, siInfo, adjust_x, siInfo.pt.y, perEname);
                    tmp_x = adjust_x + getCharsWidth(mView.mPaint, perEname);
                    set_y = siInfo.pt.y + (mView.mRowInfo[siInfo.row].height - siInfo.row_h) / 2;
                }
            }

            width = (short)(width - (siInfo.x2 - siInfo.pt.x) + chwidth);
            // 画空格的下划线
            rc.x = siInfo.pt.x;
            rc.y = siInfo.pt.y + (mView.mRowInfo[siInfo.row].height + mView.mFontsize) / 2 + 3;
            rc.width = mView.mRowInfo[siInfo.row].x2 - rc.x;
            rc.height = 2;
            if (bDisp == 2) {
                fillArea(canvas, rc, SW_RGB_BLK_LINE);
            }

            if (paintNewRow(canvas, siInfo, null) || siInfo.row == mView.mRowNum) {
                bRet = true;
                break;
            }
        }
        return bRet;
    }

    private int showImage(Canvas canvas, int x, int y, long adr, int index, Point pt_bmp) {
        byte[] szBuf = new byte[8];
        Point pt = pt_bmp;
        long offset = adr;
        Bitmap bit = null;
        int imgLen = 0;

        if (index >= 0) {// 按索引读取偏移表
            int iOffset = index * 4;
            readNByte(mView.mInfo, szBuf, 8, adr + iOffset);
            offset += byteToInt(szBuf, 0);
            imgLen = byteToInt(szBuf, 4) - byteToInt(szBuf, 0);
        } else { // 读取图像数据
            readNByte(mView.mInfo, szBuf, 8, adr);
            offset += 8;
            imgLen = byteToInt(szBuf, 0) - 4;
        }

        if (imgLen < 0) {
            myLog('e', "[showImage] imgSize=" + imgLen + " error\n");
            return -1;
        }

        if (mView.mImgAdr != offset) {
            byte[] imgBuf = new byte[imgLen];

            // 显示图片
            readNByte(mView.mInfo, imgBuf, imgLen, offset);

            BitmapFactory.Options opt = new BitmapFactory.Options();
			/*Bitmap绘图的首选像素配置	Bitmap.Config
			Bitmap.Config.ALPHA_8：			8 位 alpha Bitmaps，每个像素占用 1byte 内存。
			Bitmap.Config.ARGB_4444：	16 位 ARGB Bitmaps，每个像素占用 2byte 内存。
			Bitmap.Config.ARGB_8888：	32 位 ARGB Bitmaps，每个像素占用 4byte 内存。
			Bitamp.Config.RGB_565：			16 位 RGB Bitmaps，每个像素占用 2byte 内存。*/
            opt.inPreferredConfig = Bitmap.Config.RGB_565;
            bit = BitmapFactory.decodeByteArray(imgBuf, 0, imgLen, opt);

            if (bit == null) {
                myLog('e', "[showImage] bit=null");
                return -1;
            }

            // 按指定尺寸缩放
            if (pt != null) {
                bit = Bitmap.createScaledBitmap(bit, pt.x, pt.y, true);// 第二个参数是目标Bitmap的宽度，第三个是高度
            }

            mView.mBitmap = bit;
            mView.mImgAdr = offset;
        }

        canvas.drawBitmap(mView.mBitmap, x, y, mView.mPaint);

        return 0;
    }

    //按指令解析数据并绘制本项所覆盖的各行
    private int dataShow(Canvas canvas, char[] lpdata) {
        if (lpdata == null || mView.mTotalRow <= 0 || mViewWidth == 0)
            return -1;

        Point ptRes = new Point(0, 0);
        Point pt_bar = new Point(0, 0);
        char[] s = new char[426];
        char[] perEname = new char[16];
        RbRect rcTmp = new RbRect(0, 0, 0, 0);
        SwShowInfo info1 = new SwShowInfo();
        boolean bRowEnd = false;
        boolean bOk;
        short chwidth, swidth;
        int i;
        short row;
        short blk;
        int color;
        short siNum;

        info1.rcShow = new RbRect(mView.mMagLeft, mView.mMagTop, mViewWidth - mView.mMagLeft - mView.mMagRight, getHeight());

        info1.x1 = (short)info1.rcShow.x;
        info1.x2 = (short)(info1.rcShow.x + info1.rcShow.width);

        info1.pt.x = info1.rcShow.x;
        info1.pt.y = info1.rcShow.y;
        info1.row = mItemInfo.row;
        info1.row_h = mView.mRowHight;
        info1.keepMode = '\0';	// 是否是下划线或点
        info1.curRowMode = 48;

        pt_bar.x = info1.pt.x;
        pt_bar.y = info1.pt.y;
        chwidth = (short)getCharWidth(mView.mPaint, '国');
        swidth = (short)getCharWidth(mView.mPaint, 'w');

        if (chwidth > swidth)
            swidth = chwidth;

        s[0] = 0;
        boolean bShowAns = (mView.mShowMode & 2) != 0;
        boolean bShowJudge = (mView.mShowMode & 8) != 0;
        boolean bShowScore = (mView.mShowMode & 0x10) != 0;// 显示成绩分数

        row = info1.row;
        i = mItemInfo.iStart;
        info1.keepMode = mView.mRowInfo[info1.row].mode;
        info1.pt.x = mView.mRowInfo[info1.row].x1;
        info1.bAnsArea = mView.mRowInfo[info1.row].bAnsArea;

        if (info1.bAnsArea) {
            info1.x1 += SimpleWordView.SW_ANS_EDGE;
            info1.x2 -= SimpleWordView.SW_ANS_EDGE;
        }
        blk = mView.mRowInfo[info1.row].blk;
        color = mView.mRowInfo[info1.row].color;
        siNum = mView.mRowInfo[info1.row].siNum;// 每行的选择题个数初始化为该行的个数

        mView.mPaint.setColor(color);

        if (mView.mHead != null && mView.mIsExam && info1.row == 0) {
            // 图片放在第一行最中间
            ptRes.x = mView.mHead.getWidth();
            ptRes.y = mView.mHead.getHeight();
            int x = info1.x1 + (info1.x2 - info1.x1 - ptRes.x) / 2;
            canvas.drawBitmap(mView.mHead, x, info1.pt.y, null);

            // 画全卷总得分
            if (bShowScore) {
                paintScore(canvas, info1, (short)mView.getTotalScore());
            }

            paintNewRow(canvas, info1, s);
        }

        // 到达下一行的起始位置时先换行
        for (; i < mItemInfo.iEnd && info1.row < mView.mRowNum
                && (i != mView.mRowInfo[info1.row + 1].index
                || !paintNewRow(canvas, info1, s) && info1.row < mView.mRowNum); i++) {
            if (info1.keepMode == '\uf008') {
                perEname[0] = lpdata[i];
                lpdata[i] = '\uf008';
            }

            switch (lpdata[i]) {
                case '\n':
                case '\r':
                    myLog('i', "data[" + i + "] =\t0x0d|0x0a");
                    info1.curRowMode = 48;
                    break;
                case '\uf001': // SW_CMD_TEXT，文本属性
                    myLog('i', "data[" + i + "] =\tSW_CMD_TEXT");
                    i++;
                    while (lpdata[i] != '\uf000' && lpdata[i] != '\uf002') {
                        switch (lpdata[i]) {
                            case '\u0003':
                                i += 2;
                                break;
                            case '\u0004':
                                if (lpdata[i + 2] >= '\uf000') {
                                    color = mView.mFontColor;
                                    i += 2;
                                } else {
                                    System.arraycopy(lpdata, i + 1, perEname, 0, 6);
                                    perEname[6] = '\0';//截取颜色
                                    color = wtoi(perEname, 16) | 0xff000000;
                                    i += 7;
                                }
                                mView.mPaint.setColor(color);
                                break;
                            default:
                                i++;
                                break;
                        }
                    }
                    break;
                case '\uf002': // SW_CMD_TEXT_E
                    myLog('i', "data[" + i + "] =\tSW_CMD_TEXT_E");
                    if (s[0] != '\0') {
                        paintToDcText(canvas, info1, info1.pt.x, info1.pt.y, s);
                        info1.pt.x += getCharsWidth(mView.mPaint, s);
                        s[0] = '\0';
                    }
                    break;
                case '\uf003': // SW_CMD_IMAGE
                    {
                        myLog('i', "data[" + i + "] =\tSW_CMD_IMAGE");
                        long imgAdr;
                        Point pt_bmp = new Point();
                        System.arraycopy(lpdata, i + 1, perEname, 0, 10);
                        perEname[10] = '\0';
                        imgAdr = wtol(perEname, 10) + mView.mUnitSectAdr;
                        if (!mView.getImageInfo(ptRes, imgAdr, -1)) {
                            bRowEnd = true;
                            break;
                        }

                        if (mView.imageZoomInfo(mView.mRowInfo[info1.row].x2 - mView.mRowInfo[info1.row].x1, ptRes, pt_bmp)) {
                            ptRes = pt_bmp;
                            updateScaleImage(canvas, info1.pt.x, info1.pt.y + (mView.mRowInfo[info1.row].height - ptRes.y) / 2, imgAdr, pt_bmp);
                        } else if (mView.mDensity != 1.0f) {
                            updateScaleImage(canvas, info1.pt.x, info1.pt.y + (mView.mRowInfo[info1.row].height - ptRes.y) / 2, imgAdr, ptRes);
                        } else {
                            updateToDcImage(canvas, info1.pt.x, info1.pt.y + (mView.mRowInfo[info1.row].height - ptRes.y) / 2, imgAdr, -1);
                        }

                        info1.pt.x += ptRes.x;
                        i += 10;
                        s[0] = '\0';
                    }
                    break;
                case '\uf004': // SW_CMD_SCRIPT_SUPPER
                case '\uf005': // SW_CMD_SCRIPT_SUB
                    {
                        myLog('i', "data[" + i + "] =\tSW_CMD_SCRIPT_SUPPER|SW_CMD_SCRIPT_SUB");
                        char mode = lpdata[i++];

                        ptRes.x = 0;
                        int oldTextSize = (int)mView.mPaint.getTextSize();
                        mView.mPaint.setTextSize(mView.mScriptFontSize);
                        while (i < mDataLen) {
                            if (lpdata[i] != '\uf000') {
                                if (mView.mFormat == 1 && mView.mScriptOffset > 0) {
                                    if (!mView.getImageInfo(ptRes, mView.mScriptOffset, lpdata[i])) {
                                        return -1;
                                    }
                                    int ypos;
                                    if (mode == '\uf004') {
                                        ypos = info1.pt.y - SW_BLK_Y_ADJUST;
                                    } else {
                                        ypos = info1.pt.y + info1.row_h / 2 - SW_BLK_Y_ADJUST;
                                    }
                                    updateToDcImage(canvas, info1.pt.x, ypos, mView.mScriptOffset, lpdata[i]);
                                    info1.pt.x += ptRes.x;
                                }

                                wchcat(s, lpdata[i]);
                                i++;
                                continue;
                            }

                            if (mView.mFormat != 1 || mView.mScriptOffset <= 0) {
                                ptRes.x = getCharsWidth(mView.mPaint, s);
                                ptRes.y = mView.mScriptFontSize;
                                int ypos;
                                if (mode == '\uf004') {
                                    ypos = info1.pt.y - SW_BLK_Y_ADJUST;
                                } else {
                                    ypos = info1.pt.y + info1.row_h / 2 - SW_BLK_Y_ADJUST;
                                }
                                paintToDcText(canvas, info1, info1.pt.x, ypos, s);
                            }
                            break;
                        }

                        mView.mPaint.setTextSize(oldTextSize);
                        info1.pt.x += ptRes.x;
                        s[0] = '\0';
                    }
                    break;
                case '\uf006': // 强调点
                case '\uf007': // 下划线
                    {
                        char mode = lpdata[i];
                        info1.keepMode = mode;
                        s[0] = '\0';
                        for (i++; i < mDataLen; i++) {
                            //当本行结束时，留到下一行继续输出
                            if (i == mView.mRowInfo[info1.row + 1].index) {
                                i--;
                                break;
                            }

                            if (lpdata[i] == '\uf000') {
                                paintToDcText(canvas, info1, info1.pt.x, info1.pt.y, s);
                                info1.pt.x += getCharsWidth(mView.mPaint, s);
                                info1.keepMode = '\0';
                                s[0] = '\0';
                                break;
                            }

                            wchcat(s, lpdata[i]);
                        }
                    }
                    break;
                case '\uf008': // SW_CMD_PY，拼音
                    myLog('i', "data[" + i + "] =\tSW_CMD_PY");
                    if (info1.keepMode == '\uf008') {
                        lpdata[i] = perEname[0];
                    } else {
                        i++;
                    }

                    bOk = false;
                    for (; i < mDataLen; i++) {
                        if (lpdata[i] == '\uf009') {
                            s[0] = '\0';
                            break;// 遇到注音末尾退出
                        }

                        if (lpdata[i] == '(') {
                            int baseIndex = i - 1;// 被注音的字
                            i++;
                            s[0] = '\0';
                            for (; i < mDataLen; i++) {
                                if (lpdata[i] == ')') {
                                    int ypos = info1.pt.y + info1.row_h + 2;
                                    int w;
                                    if (s[0] != '\0') {
                                        int pinyinWidth = getCharsWidth(mView.mPaint, s);
                                        if (pinyinWidth > chwidth) {
                                            w = pinyinWidth + 8;
                                            paintToDcText(canvas, null, info1.pt.x, info1.pt.y, s);
                                        } else {
                                            w = chwidth + 8;
                                            paintToDcText(canvas, null, info1.pt.x + (chwidth - pinyinWidth) / 2, info1.pt.y, s);
                                        }

                                        s[0] = lpdata[baseIndex];
                                        s[1] = '\0';
                                        paintToDcText(canvas, null, info1.pt.x + (w - chwidth - 8) / 2, ypos, s);
                                    } else {
                                        w = getCharWidth(mView.mPaint, lpdata[baseIndex]);
                                        s[0] = lpdata[baseIndex];
                                        s[1] = '\0';
                                        paintToDcText(canvas, null, info1.pt.x, ypos, s);
                                    }
                                    info1.pt.x += w;
                                    break;
                                }
                                wchcat(s, lpdata[i]);
                            }
                        }

                        if (i == mView.mRowInfo[info1.row + 1].index) {
                            bOk = paintNewRow(canvas, info1, null);// 续接上一行注释
                            if (bOk || info1.row >= mView.mRowNum) {
                                break;
                            }
                        }
                    }

                    if (!bOk && info1.row < mView.mRowNum) {
                        info1.keepMode = '\0';
                        break;
                    }
                    bRowEnd = true;
                    break;
                case '\uf00a': // SW_CMD_SI
                    {
                        myLog('i', "data[" + i + "] =\tSW_CMD_SI");
                        siNum++;
                        int uAdjustY = (mView.mRowInfo[info1.row].height - SimpleWordView.SW_SI_H) / 2;
                        if (isUserSelectSI(mView.mUserAns[blk - 1].str, siNum))
                            updateToDcRes(canvas, info1.pt.x, info1.pt.y + uAdjustY, ResId.ID_SI_YES, null);
                        else
                            updateToDcRes(canvas, info1.pt.x, info1.pt.y + uAdjustY, ResId.ID_SI_NO, null);
                        info1.pt.x += SimpleWordView.SW_SI_W;
                    }
                    break;
                case '\uf00b':
                case '\uf011':
                case '\uf018':
                case '\uf01b':
                case '\uf01c':
                case '\uf01d': //不处理
                    break;
                case '\uf00c': // SW_CMD_BLK
                    {
                        myLog('i', "data[" + i + "] =\tSW_CMD_BLK");
                        short qst_type = (short)(mView.mQst[mView.mRowInfo[info1.row].qst].type & 0xff);
                        int bracketWidth = 0;
                        boolean bDisp = false;
                        char ch = lpdata[i + 1];

                        if (ch >= 0x100) {
                            //是实际数字而不是实际数字/10
                            bDisp = true;
                            ch %= 256;
                        }

                        if (ch == '\u0001') {
                            bracketWidth = getCharWidth(mView.mPaint, '(');
                        }

                        int nBIndex;
                        if (mView.mFormat == 1) {
                            i += 2;
                            nBIndex = i;
                        } else if (bDisp) {
                            nBIndex = lpdata[i + 2];
                        } else {
                            nBIndex = lpdata[i + 2] * mView.mNblk / 10;
                        }
                        for (; lpdata[i] != '\uf00d'; i++) {
                        }

                        if (mView.mFormat == 1) {
                            if (bDisp) {
                                nBIndex = i - nBIndex - 3;//宽度
                            } else {
                                nBIndex = (i - nBIndex - 3) * 2;
                            }
                        }

                        if (nBIndex > 512) {
                            nBIndex = 512;
                        }

                        if (DATA_TYPE_FILL_NORAML <= qst_type && qst_type <= DATA_TYPE_FILL_NO_ANS) {
                            nBIndex *= swidth;
                            if (mView.mIsEnableFormula && nBIndex < 160) {
                                nBIndex = 160;
                            }
                        } else {
                            nBIndex = mView.getBlkWidth();
                        }
                        nBIndex += bracketWidth;

                        if (paintBlank(canvas, info1, mView.mUserAns[blk], (short)nBIndex, blk, (short)ch)) {
                            bRowEnd = true;
                            break;
                        }
                        blk++;
                    }
                    break;
                case '\uf00d': // SW_CMD_BLK_E
                    {
                        myLog('i', "data[" + i + "] =\tSW_CMD_BLK_E");
                        int k = 0;
                        short bracketWidth = 0;
                        boolean bDisp = false;
                        int blkStart = i;
                        String ansText = mView.mUserAns[blk].str;
                        // 找到对应的空格起始指令
                        for (; lpdata[blkStart] != '\uf00c'; blkStart--) {
                        }
                        char ch = lpdata[blkStart + 1];
                        if (ch >= 0x100) {
                            //是实际数字而不是实际数字/10
                            bDisp = true;
                            ch %= 256;
                        }

                        if (ch == '\u0001') {
                            bracketWidth = (short)getCharWidth(mView.mPaint, '(');
                        }

                        short nlen;
                        if (bDisp) {
                            nlen = (short)lpdata[blkStart + 2];
                        } else {
                            nlen = (short)(lpdata[blkStart + 2] * mView.mNblk / 10);
                        }
                        if (nlen > 512) {
                            nlen = 512;
                        }
                        nlen = (short)((short)(nlen * swidth) + bracketWidth);

                        // 空格从前面的行开始时，扣除前面各行已占用的宽度
                        int lastCr = mView.mRowInfo[info1.row].crNum;
                        if (info1.row > mView.mCr[lastCr].row1) {
                            int rowX = mView.mCr[lastCr].x1;
                            for (int y = mView.mCr[lastCr].row1; info1.row > y; y++) {
                                int w = 0;
                                for (; ansText != null && k < ansText.length(); k++) {
                                    w += getCharWidth(mView.mPaint, ansText.charAt(k));
                                    if (rowX + w > info1.x2) {
                                        break;
                                    }
                                }
                                nlen = (short)(nlen - (info1.x2 - rowX) + swidth);
                                rowX = mView.mRowInfo[y + 1].x1;
                            }
                        }

                        if (paintBlank(canvas, info1, mView.mUserAns[blk], nlen, blk, (short)ch)) {
                            bRowEnd = true;
                            break;
                        }
                        blk++;
                    }
                    break;
                case '\uf00e': // SW_CMD_HL
                    {
                        myLog('i', "data[" + i + "] =\tSW_CMD_HL");
                        int del_y = (mView.mRowInfo[info1.row].height - SW_PR_H) / 2;
                        char mode = lpdata[i + 1];
                        color = mView.mFontColor;
                        switch (mode) {
                            case '\u0002':
                                color = 0xff0000ff;
                                break;
                            case '\u0003':
                                updateToDcRes(canvas, info1.pt.x, info1.pt.y + del_y, ResId.ID_BTN_MPR, BtnState.SW_BTN_NOR);
                                info1.pt.x += SimpleWordView.SW_HL_BTN_W;
                                break;
                            case '\u0004':
                                updateToDcRes(canvas, info1.pt.x, info1.pt.y + del_y, ResId.ID_BTN_PR, BtnState.SW_BTN_NOR);
                                info1.pt.x += SimpleWordView.SW_HL_BTN_W;
                                break;
                            case '\u0005':
                                if (lpdata[i + 12] == '\uf00f') {
                                    updateToDcRes(canvas, info1.pt.x, info1.pt.y + del_y, ResId.ID_BTN_SR, BtnState.SW_BTN_NOR);
                                    info1.pt.x += SimpleWordView.SW_HL_BTN_W;
                                    break;
                                }
                                color = 0xff0000ff;
                                break;
                            case '\u0006':
                                color = 0xff00ff00;
                                break;
                            case '\u0007':
                                color = 0xffff0000;
                                break;
                            default:
                                break;
                        }
                        mView.mPaint.setColor(color);
                        i += 11;
                    }
                    break;
                case '\uf00f': // SW_CMD_HL_E
                    myLog('i', "data[" + i + "] =\tSW_CMD_HL_E");
                    color = mView.mFontColor;
                    mView.mPaint.setColor(color);
                    break;
                case '\uf010': // 朗读/放音按钮
                    {
                        char mode = lpdata[i + 1];
                        if (mView.mNeedSndmark && mode == '\u0002') {
                            RbRect rcRes = new RbRect();
                            getRectInfo(rcRes, ResId.ID_READ_PLAY_NOR);
                            if (mView.mIsPlaying && mView.mCrLastIndex != -1
                                    && mView.mCrLastIndex == mView.mRowInfo[info1.row].crNum) {
                                if (i == 0) {
                                    updateToDcRes(canvas, SimpleWordView.SW_READ_X, info1.pt.y, ResId.ID_READ_STOP_NOR, null);
                                } else {
                                    updateToDcRes(canvas, pt_bar.x, info1.pt.y, ResId.ID_SND_STOP, null);
                                }
                            } else {
                                if (i == 0) {
                                    updateToDcRes(canvas, SimpleWordView.SW_READ_X, info1.pt.y, ResId.ID_READ_PLAY_NOR, null);
                                } else {
                                    updateToDcRes(canvas, pt_bar.x, info1.pt.y, ResId.ID_SND_PLAY_NOR, null);
                                }
                            }
                        }

                        // 跳过参数
                        do {
                            i += 11;
                        } while (lpdata[i + 1] == '|');
                        for (; lpdata[i + 1] != '\uf011' && lpdata[i + 1] != '\uf000'; i++) {
                        }
                        i++;
                    }
                    break;
                case '\uf012': // SW_CMD_EI
                    myLog('i', "data[" + i + "] =\tSW_CMD_EI");
                    color = 0xff000000;
                    mView.mPaint.setColor(color);
                    break;
                case '\uf013': // SW_CMD_EI_E
                    myLog('i', "data[" + i + "] =\tSW_CMD_EI_E");
                    color = mView.mFontColor;
                    mView.mPaint.setColor(color);
                    break;
                case '\uf014': // SW_CMD_QCO
                    myLog('i', "data[" + i + "] =\tSW_CMD_QCO");
                    mView.mPaint.setColor(mView.mFontColor);
                    info1.bAnsArea = false;
                    siNum = 0;
                    break;
                case '\uf015': // SW_CMD_QCO_E
                    {
                        myLog('i', "data[" + i + "] =\tSW_CMD_QCO_E");
                        short qst_type = (short)(mView.mQst[mView.mRowInfo[info1.row].qst].type & 0xff);
                        if (qst_type == DATA_TYPE_JUDGE) {
                            updateToDcRes(canvas, 100, info1.pt.y, ResId.ID_BTN_RIGHT, BtnState.SW_BTN_NOR);
                            updateToDcRes(canvas, 300, info1.pt.y, ResId.ID_BTN_WRONG, BtnState.SW_BTN_NOR);
                        }
                    }
                    break;
                case '\uf016': // SW_CMD_ANS
                    {
                        myLog('i', "data[" + i + "] =\tSW_CMD_ANS");
                        if (!bShowAns) {
                            if (mView.mRowInfo[info1.row].qst < mView.mQstNum - 1) {
                                rcTmp.set(info1.x1, info1.pt.y + 10, info1.x2 - info1.x1, 2);
                                fillArea(canvas, rcTmp, SW_RGB_DIVIDER);
                            }
                            for (; lpdata[i + 1] != '\uf014' && lpdata[i + 1] != '\uf01a' && i < mDataLen; i++) {
                                // 不显示答案部分
                            }
                            break;
                        }

                        info1.bAnsArea = true;
                        info1.x1 += SimpleWordView.SW_ANS_EDGE;
                        info1.x2 -= SimpleWordView.SW_ANS_EDGE;
                        int qst = mView.mRowInfo[info1.row].qst;
                        short qst_type = (short)(mView.mQst[qst].type & 0xff);
                        int score;

                        if (mView.mIsExam && (qst_type == DATA_TYPE_FILL_NO_SCORE || qst_type == DATA_TYPE_FILL_NO_ANS)) {
                            bOk = true;
                            score = mView.mQst[qst].score;
                        } else {
                            bOk = false;
                            score = -1;
                        }

                        //调整并绘制底框
                        paintAnsBk(canvas, info1, 0, score);

                        int hr_y = info1.pt.y + 8;
                        if (mView.mIsExam && bOk) {
                            if (bShowScore) {
                                updateToDcRes(canvas, SimpleWordView.getRatingX(info1.x2, mView.mHideCollect), hr_y, ResId.ID_BTN_RATING, BtnState.SW_BTN_DIS);
                            } else {
                                updateToDcRes(canvas, SimpleWordView.getRatingX(info1.x2, mView.mHideCollect), hr_y, ResId.ID_BTN_RATING, BtnState.SW_BTN_NOR);
                            }
                        }

                        //绘制收集
                        if (mView.mFormat != 1) {
                            bOk = mView.mWndType != 4 && !mView.mHideCollect;
                            if (bOk) {
                                if (!mView.mQst[qst].collect && !bShowScore) {
                                    updateToDcRes(canvas, info1.x2 - 150, hr_y, ResId.ID_BTN_COLLECT, BtnState.SW_BTN_NOR);
                                } else {
                                    updateToDcRes(canvas, info1.x2 - 150, hr_y, ResId.ID_BTN_COLLECT, BtnState.SW_BTN_DIS);
                                }
                            }
                        }
                    }
                    break;
                case '\uf017': // SW_CMD_ANS_E
                    myLog('i', "data[" + i + "] =\tSW_CMD_ANS_E");
                    if (lpdata[i + 1] != '\uf018' && info1.bAnsArea) {
                        info1.bAnsArea = false;
                        info1.x1 -= SimpleWordView.SW_ANS_EDGE;
                        info1.x2 += SimpleWordView.SW_ANS_EDGE;
                        paintAnsBk(canvas, info1, 2, -1);
                    }
                    break;
                case '\uf019': // SW_CMD_EXP_E
                    myLog('i', "data[" + i + "] =\tSW_CMD_EXP_E");
                    if (info1.bAnsArea) {
                        info1.bAnsArea = false;
                        info1.x1 -= SimpleWordView.SW_ANS_EDGE;
                        info1.x2 += SimpleWordView.SW_ANS_EDGE;
                        paintAnsBk(canvas, info1, 2, -1);
                    }
                    break;
                case '\uf01a': // SW_CMD_SECT
                    myLog('i', "data[" + i + "] =\tSW_CMD_SECT");
                    if (info1.bAnsArea) {
                        info1.bAnsArea = false;
                        info1.x1 -= SimpleWordView.SW_ANS_EDGE;
                        info1.x2 += SimpleWordView.SW_ANS_EDGE;
                        paintAnsBk(canvas, info1, 2, -1);
                    }
                    break;
                case '\uf01e': // SW_CMD_PAR，跳过段落属性
                    myLog('i', "data[" + i + "] =\tSW_CMD_PAR");
                    i++;
                    while (lpdata[i] != '\uf000') {
                        switch (lpdata[i]) {
                            case '\u0001':
                            case '\u0002':
                            case '\u0005':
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
                case '\uf022': // SW_CMD_IND_FIRSTINECHARS，跳过参数
                    myLog('i', "data[" + i + "] =\tSW_CMD_IND_FIRSTINECHARS");
                    i++;
                    break;
                default:
                    //将能显示到屏幕上的字放到S中。
                    if (lpdata[i] != '\uf000') {
                        wchcat(s, lpdata[i]);
                        break;
                    }
                    paintToDcText(canvas, info1, info1.pt.x, info1.pt.y, s);
                    info1.pt.x += getCharsWidth(mView.mPaint, s);
                    info1.keepMode = '\0';
                    s[0] = '\0';
                    break;
            }//switch (lpdata[i]);

            if (bRowEnd) {
                break;
            }
        }//for

        //对判断的处理
        if (bShowJudge) {
            myLog('i', "data[" + i + "] =\tbJudge");
            info1.x2 = (short)(info1.rcShow.x + info1.rcShow.width);
            for (i = mView.mRowInfo[row].qst; i <= mView.mRowInfo[info1.row].qst; i++) {
                if (mView.mJudgePos[i].show) {
                    int judgeY = mView.mJudgePos[i].y - mItemInfo.y;
                    if (mView.mQst[i].right) {
                        updateToDcRes(canvas, info1.x2 - SW_JUDGE_MR, judgeY, ResId.ID_QST_RIGHT, null);
                    } else {
                        updateToDcRes(canvas, info1.x2 - SW_JUDGE_MR, judgeY, ResId.ID_QST_WRONG, null);
                    }
                }
            }
        }

        //绘制按下状态
        if (mView.mDownPosition == mItemInfo.getPosition()) {
            myLog('i', "data[" + i + "] =\tpress");
            if (mView.mDownCmd != SW_DOWN_SI) {
                fillArea(canvas, mView.mDownRc, mView.mBkColor);
            }
            switch (mView.mDownCmd) {
                case SW_DOWN_SI:
                    drawRectangle(canvas, mView.mDownRc, SW_RGB_SI_RC, SW_SI_LINE_WIDTH);
                    break;
                case SW_DOWN_RIGHT:
                    updateToDcRes(canvas, mView.mDownRc.x, mView.mDownRc.y, ResId.ID_BTN_RIGHT, BtnState.SW_BTN_SEL);
                    break;
                case SW_DOWN_WRONG:
                    updateToDcRes(canvas, mView.mDownRc.x, mView.mDownRc.y, ResId.ID_BTN_WRONG, BtnState.SW_BTN_SEL);
                    break;
                case SW_DOWN_SNDPLAY:
                    updateToDcRes(canvas, mView.mDownRc.x, mView.mDownRc.y, ResId.ID_SND_PLAY_SEL, null);
                    break;
                case SW_DOWN_READPLAY:
                    updateToDcRes(canvas, SimpleWordView.SW_READ_X, mView.mDownRc.y, ResId.ID_READ_PLAY_SEL, null);
                    break;
                case SW_DOWN_READSTOP:
                    updateToDcRes(canvas, SimpleWordView.SW_READ_X, mView.mDownRc.y, ResId.ID_READ_STOP_SEL, null);
                    break;
                case SW_DOWN_RATING:
                    info1.x2 = (short)(info1.rcShow.x + info1.rcShow.width);
                    info1.x2 -= SimpleWordView.SW_ANS_EDGE;
                    updateToDcRes(canvas, SimpleWordView.getRatingX(info1.x2, mView.mHideCollect), mView.mDownRc.y, ResId.ID_BTN_RATING, BtnState.SW_BTN_SEL);
                    break;
                case SW_DOWN_COLLECT:
                    info1.x2 = (short)(info1.rcShow.x + info1.rcShow.width);
                    info1.x2 -= SimpleWordView.SW_ANS_EDGE;
                    updateToDcRes(canvas, info1.x2 - 150, mView.mDownRc.y, ResId.ID_BTN_COLLECT, BtnState.SW_BTN_SEL);
                    break;
                default:
                    break;
            }
        }
        return 1;
    }

    private boolean onLButtonDown(Point pt) {
        RbRect sph_rc = new RbRect();
        boolean bRet = false;
        boolean bShowScore;

        if ((mView.mShowMode & 0x10) != 0) {
            bShowScore = true;
        } else {
            bShowScore = false;
        }

        boolean bShowAns = (mView.mShowMode & 2) != 0;
        if (bShowScore) {
            return bRet;
        }

        mView.mIsClickEvent = true;
        int crIndex = getClickRectIndex(pt, sph_rc);
        if (crIndex != -1) {
            mView.mCrIndex = crIndex;
            switch (mView.mCr[crIndex].cmd) {
                case '\uf00a': {// 选择题前面的选中项按钮
                    if (bShowAns) {
                        mView.mCrIndex = -1;
                        return bRet;
                    }
                    short row1 = mView.mCr[crIndex].row1;
                    int y, h;
                    if (row1 != mView.mCr[crIndex].row2) {
                        y = row1 == 0 ? mView.mMagTop : mView.mRowInfo[row1 - 1].curTotal_h;
                        h = mView.mRowInfo[mView.mCr[crIndex].row2 - 1].curTotal_h - y;
                    } else {
                        y = row1 == 0 ? mView.mMagTop : mView.mRowInfo[row1 - 1].curTotal_h;
                        h = mView.mRowInfo[row1].height;
                    }
                    sph_rc.y = y - mItemInfo.y;
                    sph_rc.height = h - mView.mLineSpacing;
                    mView.mDownPosition = mItemInfo.getPosition();
                    mView.mDownCmd = SW_DOWN_SI;
                    int add = SW_SI_LINE_WIDTH;
                    mView.mDownRc.set(sph_rc.x - add - 2, sph_rc.y - add - 2, sph_rc.width + 4 + 4, sph_rc.height + 4 + 4);

                    invalidateRect(mView.mDownRc);
                }
                break;
                case '\uf00c': {// SW_CMD_BLK
                    Log.i(TAG, "onLButtonDown SW_CMD_BLK");
                    if (mView.mCr[crIndex].type != DATA_TYPE_FILL_NORAML && mView.mCr[crIndex].type != DATA_TYPE_FILL_NO_SCORE) {
                        mView.mCrIndex = -1;
                        return bRet;
                    }
                    if (bShowAns) {
                        short blk = mView.mCr[crIndex].index;
                        if (mView.mUserAns[blk].isFormula) {
                            return true;
                        }
                        mView.mCrIndex = -1;
                        return bRet;
                    }
                }
                break;
                case '\uf00e':// SW_CMD_HL
                    if (bShowAns) {
                        mView.mCrIndex = -1;
                        return bRet;
                    }
                    break;
                case '\uf010':// 朗读/放音按钮
                    mView.mDownPosition = mItemInfo.getPosition();
                    getSphRect(mView.mDownRc, crIndex);
                    if ((mView.mCr[crIndex].type & 0x100) != 0) {
                        if (mView.mIsPlaying && mView.mIsWholeReading) {
                            mView.mDownCmd = SW_DOWN_READSTOP;
                        } else {
                            mView.mDownCmd = SW_DOWN_READPLAY;
                        }
                    } else {
                        mView.mDownCmd = SW_DOWN_SNDPLAY;
                    }

                    invalidateRect(mView.mDownRc);
                    break;
                case '\uf01f': {// 判断题的对错按钮
                    if (bShowAns) {
                        mView.mCrIndex = -1;
                        return bRet;
                    }
                    mView.mDownPosition = mItemInfo.getPosition();
                    int y = mView.mRowInfo[mView.mCr[crIndex].row1 - 1].curTotal_h - mItemInfo.y;
                    getRectInfo(sph_rc, ResId.ID_BTN_RIGHT);

                    if (mView.mCr[crIndex].type == 0) {
                        mView.mDownCmd = SW_DOWN_RIGHT;
                        mView.mDownRc.set(100, y, sph_rc.width, sph_rc.height);
                    } else {
                        mView.mDownCmd = SW_DOWN_WRONG;
                        mView.mDownRc.set(300, y, sph_rc.width, sph_rc.height);
                    }

                    invalidateRect(mView.mDownRc);
                }
                break;
                case '\uf020': {// 评分
                    mView.mDownPosition = mItemInfo.getPosition();
                    mView.mDownCmd = SW_DOWN_RATING;
                    int y = mView.mRowInfo[mView.mCr[crIndex].row1 - 1].curTotal_h - mItemInfo.y + 8;
                    mView.mDownRc.set(0, y, 0, 0);

                    invalidateRect(mView.mDownRc);
                }
                break;
                case '\uf021': {// 收集
                    mView.mDownPosition = mItemInfo.getPosition();
                    mView.mDownCmd = SW_DOWN_COLLECT;
                    int y = mView.mRowInfo[mView.mCr[crIndex].row1 - 1].curTotal_h - mItemInfo.y + 8;
                    mView.mDownRc.set(0, y, 0, 0);
                    invalidateRect(mView.mDownRc);
                }
                break;
                default:
                    break;
            }
            bRet = true;
        }

        return bRet;
    }

    // 计算出当前游标在区域内所处的位置
    private void countDeltaY(int r1, int r2, Point pt) {
        int cury;
        for (int i = r1; i <= r2; i++) {
            if (i == 0) {
                cury = mView.mMagTop;
            } else {
                cury = mView.mRowInfo[i - 1].curTotal_h;
            }
            if (pt.y > cury && pt.y < (mView.mRowInfo[i].height + cury)) {
                mView.mDeltaY.x = pt.y - cury;
                mView.mDeltaY.y = mView.mRowInfo[i].height - mView.mDeltaY.x;
                myLog('i', "[countDeltaY] mDeltaY=(" + mView.mDeltaY.x + ", " +
                        mView.mDeltaY.y + ")");
                break;
            }
        }
    }

    private boolean onMouseMove(Point pt) {
        mView.mIsClickEvent = false;

        mView.mCrIndex = -1;
        if (mView.mDownPosition != -1) {
            mView.mDownPosition = -1;
            invalidateRect(mView.mDownRc);
        }

        return true;
    }

    private boolean onLButtonUp(Point pt) {
        RbRect sph_rc = new RbRect();
        boolean bShowScore;

        if ((mView.mShowMode & 0x10) != 0) {
            bShowScore = true;
        } else {
            bShowScore = false;
        }

        boolean bRet = false;

        mView.mNeedCloseIme = true;

        do {
            if (!mView.mIsClickEvent) {
                break;
            }

            if (mView.mCrIndex == -1) {
                break;
            }

            if (bShowScore) {
                break;
            }

            //设置鼠标判断变量
            mView.mIsClickEvent = false;
            //获取按钮区域
            int crIndex = getClickRectIndex(pt, sph_rc);
            //当抬起的时候也进行还原按下状态的操作
            if (mView.mDownPosition != -1) {
                mView.mDownPosition = -1;
                invalidateRect(mView.mDownRc);
            }

            if (crIndex == -1) {
                break;
            }

            if (crIndex != mView.mCrIndex) {
                break;
            }

            mView.mCrIndex = -1;
            mView.mDownPosition = -1;

            long adr = mView.mOpAdr[mView.mCr[crIndex].index];

            //填空时保留输入法键盘
            if (mView.mCr[crIndex].cmd == '\uf00c') {
                mView.mNeedCloseIme = false;
            }

            if (mView.mNeedCloseIme) {
                mView.hideInput(mItemInfo);
            }

            int y, x;
            int w, h;
            char ch;
            short blk;

            switch (mView.mCr[crIndex].cmd) {
                case '\uf00a': {// 选择题选项
                    int siIndex = crIndex;
                    ch = 'Z';
                    if (mView.mCr[crIndex].num >= 0 && mView.mCr[crIndex].num <= 15) {
                        ch = (char)(mView.mCr[crIndex].num + 'A');
                    }
                    short type = mView.mCr[crIndex].type;
                    while (crIndex >= 0 && mView.mCr[crIndex].cmd != '\uf00c') {
                        crIndex--;
                    }

                    if (crIndex < 0) {
                        return false;
                    }

                    blk = mView.mCr[crIndex].index;
                    updateSiState(type, siIndex, blk, ch);

                    if (mView.mWndType == 2 && mView.mExtView != null) {
                        addToUserAns(mView.mExtView, mView.mExtBlk, (short)DATA_TYPE_CHOICE, ch);
                    }
                    addToUserAns(mView, blk, type, ch);

                    int row1 = mView.mCr[crIndex].row1;
                    x = mView.mCr[crIndex].x1;
                    if (row1 == 0) {
                        y = mView.mMagTop;
                    } else {
                        y = mView.mRowInfo[row1 - 1].curTotal_h;
                    }

                    w = mView.getBlkWidth();
                    h = mView.mRowHight;
                    y += (mView.mRowInfo[row1].height - h) / 2;

                    sph_rc.set(x, y, w, h);
                    updateDynamicText(stringToChars(mView.mUserAns[blk].str), sph_rc);
                }
                break;
                case '\uf00c': {// SW_CMD_BLK
                    Log.i(TAG, "onLButtonUp SW_CMD_BLK");
                    if (mView.mCr[crIndex].type != DATA_TYPE_FILL_NORAML && mView.mCr[crIndex].type != DATA_TYPE_FILL_NO_SCORE) {
                        return false;
                    }
                    blk = mView.mCr[crIndex].index;
                    addToUserAns(mView, blk, mView.mCr[crIndex].type, (char)(mView.mCr[crIndex].num + 1));

                    int row1 = mView.mCr[crIndex].row1;
                    int row2 = mView.mCr[crIndex].row2;

                    InputInfo info = new InputInfo();
                    info.len = mView.mCr[crIndex].num;
                    info.nRow = (short)(row2 - row1 + 1);
                    info.h1 = (short)(mView.mRowInfo[row1].height + mView.mLineSpacing);
                    info.h2 = (short)(mView.mRowHight + 4 + mView.mLineSpacing);
                    info.h3 = (short)(mView.mRowInfo[row2].height + mView.mLineSpacing);
                    info.x1 = mView.mCr[crIndex].x1;
                    info.x2 = mView.mCr[crIndex].x2;
                    info.blk = blk;

                    info.rc.x = mView.mRowInfo[row2].x1;
                    if (row1 == 0) {
                        info.rc.y = mView.mMagTop;
                    } else {
                        info.rc.y = mView.mRowInfo[row1 - 1].curTotal_h;
                    }
                    info.rc.width = mViewWidth - mView.mMagRight - info.rc.x;
                    info.rc.height = mView.mRowInfo[row2].curTotal_h - info.rc.y;

                    // 获取焦点
                    if (!isFocused()) {
                        requestFocus();
                    }
                    mView.setInputInfo(mItemInfo, info);
                    mView.showInput(this);
                }
                break;
                case '\uf00e': {// SW_CMD_HL
                    int arg2 = 0;
                    short type;
                    if (mView.mCr[crIndex].type == 2) {
                        type = 4099;
                        arg2 = mView.mCr[crIndex].mode;
                    } else {
                        type = 4098;
                    }
                    int row1 = mView.mCr[crIndex].row1;
                    int row2 = mView.mCr[crIndex].row2;
                    countDeltaY(row1, row2, pt);
                    mView.sendMessage(type, (int)adr, arg2);
                }
                break;
                case '\uf010':// 朗读/放音按钮
                    mView.mCrCurIndex = (short)crIndex;
                    if ((mView.mCr[crIndex].type & 0x100) != 0) {
                        mView.mIsWholeReading = true;
                    } else {
                        mView.mIsWholeReading = false;
                    }

                    if (mView.mIsPlaying && mView.mCrLastIndex == crIndex) {
                        updateDynamicImage(3, crIndex);
                        mView.stopSound();
                        mView.mIsPlaying = false;
                    } else {
                        updateDynamicImage(4, mView.mCrLastIndex);
                        mView.mIsPlaying = false;
                        updateDynamicImage(3, crIndex);

                        mView.mCurSndIndex = mView.mCr[crIndex].index;
                        mView.mCurSndNum = mView.mCr[crIndex].num;
                        mView.playSound(this, adr);
                    }

                    mView.mCrLastIndex = (short)crIndex;
                    break;
                case '\uf01f':// 判断题
                    y = mView.mRowInfo[mView.mCr[crIndex].row1 - 1].curTotal_h - mItemInfo.y;
                    getRectInfo(sph_rc, ResId.ID_BTN_RIGHT);
                    sph_rc.y = y;
                    if (mView.mCr[crIndex].type == 0) {
                        ch = '\u221a';//对
                        sph_rc.x = 100;
                        invalidateRect(sph_rc);
                    } else {
                        ch = '\u00d7'; //错
                        sph_rc.x = 300;
                        invalidateRect(sph_rc);
                    }

                    while (crIndex >= 0 && mView.mCr[crIndex].cmd != '\uf00c') {
                        crIndex--;
                    }

                    if (crIndex < 0) {
                        return false;
                    }

                    blk = mView.mCr[crIndex].index;
                    addToUserAns(mView, blk, (short)DATA_TYPE_JUDGE, ch);

                    int row1 = mView.mCr[crIndex].row1;
                    x = mView.mCr[crIndex].x1;
                    if (mView.mCr[crIndex].row1 == 0) {
                        y = mView.mMagTop;
                    } else {
                        y = mView.mRowInfo[row1 - 1].curTotal_h;
                    }

                    w = mView.getBlkWidth();
                    h = mView.mRowHight;
                    y += (mView.mRowInfo[row1].height - h) / 2;

                    sph_rc.set(x, y, w, h);
                    updateDynamicText(stringToChars(mView.mUserAns[blk].str), sph_rc);
                    break;
                case '\uf020': {// 评分
                    short qst = mView.mCr[crIndex].type;
                    mView.sendMessage(4100, qst, mItemInfo.getPosition());

                    myLog('i', "[swOnLButtonUp] SW_CMD_RATING score =" + mView.mQst[mView.mCr[crIndex].type].score);
                }
                break;
                case '\uf021': {// 收集
                    short qst = mView.mCr[crIndex].type;
                    //收集接口
                    if (mView.mCallBackCollect != null) {
                        mView.mCallBackCollect.doCollect(qst);
                    }
                    if (mView.mQst[qst].collect) {
                        updateDynamicImage(7, crIndex);
                        mView.mCr[crIndex].cmd = '\0';
                    }

                    myLog('i', "[swOnLButtonUp] SW_CMD_COLLECT qstIndex=" + qst +
                            " collect=" + mView.mQst[qst].collect);
                }
                break;
                default:
                    return false;
            }

            bRet = true;
        } while (false);

        return bRet;
    }

    // 获得点击位置所在的响应区域，返回其序号并填写区域的x与宽度
    private int getClickRectIndex(Point pt, RbRect rc) {
        int sx;
        int x;
        int xMax;

        for (int crIndex = 0; crIndex < mView.mCrNum; crIndex++) {
            if (mView.mCr[crIndex].cmd == '\uf010' && mView.mCr[crIndex].type == 1) {
                continue;
            }

            xMax = 0;
            int cury;
            for (int i = mView.mCr[crIndex].row1; i <= mView.mCr[crIndex].row2; i++) {
                if (i == 0) {
                    cury = mView.mMagTop;
                } else {
                    cury = mView.mRowInfo[i - 1].curTotal_h;
                }

                //根据y的范围来确定是否在该行内
                if (pt.y > cury && pt.y <= mView.mRowInfo[i].curTotal_h) {
                    if (i != mView.mCr[crIndex].row1) {
                        sx = mView.mRowInfo[i].x1;
                    } else {
                        sx = mView.mCr[crIndex].x1;
                    }

                    if (i != mView.mCr[crIndex].row2) {
                        x = mView.mRowInfo[i].x2;
                    } else {
                        x = mView.mCr[crIndex].x2;
                    }

                    if (x > xMax) {
                        xMax = x;
                    }

                    if (pt.x > sx && pt.x < x) {
                        // 选项区域取所跨各行的最大宽度
                        if (mView.mCr[crIndex].cmd == '\uf00a') {
                            sx = mView.mRowInfo[mView.mCr[crIndex].row1].x1;
                            for (i = mView.mCr[crIndex].row1; i < mView.mCr[crIndex].row2; i++) {
                                if (mView.mRowInfo[i].x2 > xMax) {
                                    xMax = mView.mRowInfo[i].x2;
                                }
                            }
                        }

                        rc.x = sx;
                        rc.width = xMax - sx;
                        return crIndex;
                    }
                }// 判断y是否在区域内
            }// 判断要处理的区域的行
        }// 遍历crtable表

        return -1;
    }

    protected class SwShowInfo {
        Point pt;
        RbRect rcShow;
        boolean bAnsArea;
        short x1;		// 答案栏的坐标传递
        short x2;		// 答案栏的坐标传递
        short row;
        short row_h;
        short fontsize;
        char keepMode;
        short curRowMode;

        public SwShowInfo() {
            pt = new Point();
        }
    }
}
