/*
 * Builds a dialog view tree entirely in code and returns it. A full-screen FrameLayout centers a
 * vertical panel made of three parts: a title row with an icon and a one-line title, a content box
 * with a scrollable message plus a progress bar and its caption, and a row of three equal-width
 * buttons. The row backgrounds come from RennetecDrawable so they join into one rounded panel.
 * Each key child gets a fixed ID so callers can look it up with findViewById. This code sets no
 * text or image on those views. Each call creates a fresh tree.
 */
package com.dralatro.widget.res.layout;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dralatro.widget.numberprogressbar.NumProgressBar;
import com.dralatro.widget.res.drawable.RennetecDrawable;

public class RennetecLayout {

    /**
     * Base for the view IDs below; each ID adds a different offset from 1 to 11, so all eleven are
     * distinct, and getLayout assigns each one to exactly one view.
     */
    private static final int IDS_PREFIX = 0x7f150000;

    public static final int ID_IMAGEVIEW_HEAD = IDS_PREFIX + 1;
    public static final int ID_TEXTVIEW_TITLE = IDS_PREFIX + 2;
    public static final int ID_BUTTON_POSITIVE = IDS_PREFIX + 3;
    public static final int ID_BUTTON_NEGATIVE = IDS_PREFIX + 4;
    public static final int ID_BUTTON_NEUTRAL = IDS_PREFIX + 5;
    public static final int ID_LINEARLAYOUT_CONTENT = IDS_PREFIX + 6;
    public static final int ID_SCROLLVIEW_MESSAGE = IDS_PREFIX + 7;
    public static final int ID_TEXTVIEW_MESSAGE = IDS_PREFIX + 8;
    public static final int ID_LINEARLAYOUT_PROGRESS = IDS_PREFIX + 9;
    public static final int ID_NUMBERPROGRESSBAR_PROGRESSBAR = IDS_PREFIX + 10;
    public static final int ID_TEXTVIEW_PROGRESSTEXT = IDS_PREFIX + 11;


    public static View getLayout(Context context) {
        // The outer frame fills its parent, and the gravity on the panel's params is what centers
        // the panel inside it.
        FrameLayout cover = new FrameLayout(context);
        FrameLayout.LayoutParams coverLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        coverLayoutParams.gravity = Gravity.CENTER;
        cover.setLayoutParams(coverLayoutParams);
        //外框
        LinearLayout layout = new LinearLayout(context);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        layout.setLayoutParams(layoutParams);
        // The panel is at least 310 dp wide even when its contents are narrower.
        layout.setMinimumWidth(dip2px(context, 310));
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackground(RennetecDrawable.getBackgroundDrawable(context));
        //标题栏
        LinearLayout title = new LinearLayout(context);
        LinearLayout.LayoutParams titleLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleLayoutParams.gravity = Gravity.CENTER;
        title.setLayoutParams(titleLayoutParams);
        title.setPadding(dip2px(context, 5), dip2px(context, 5), dip2px(context, 5), dip2px(context, 5));
        title.setOrientation(LinearLayout.HORIZONTAL);
        title.setBackground(RennetecDrawable.getTopDrawable(context));
        // 标题栏 - 图标
        ImageView imageViewHead = new ImageView(context);
        // w is the icon's maximum edge in dp, and hw is three quarters of it: 40 * 3 / 4 = 30 dp
        // minimum. mw is the title's side margin in dp.
        int w = 40;
        int mw = 10;
        int hw = w * 3 / 4;
        LinearLayout.LayoutParams imageViewHeadLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        imageViewHeadLayoutParams.gravity = Gravity.CENTER;
        imageViewHeadLayoutParams.leftMargin = dip2px(context, 5);
        imageViewHead.setLayoutParams(imageViewHeadLayoutParams);
        imageViewHead.setId(ID_IMAGEVIEW_HEAD);
        imageViewHead.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // ImageView applies setMaxWidth and setMaxHeight only when adjustViewBounds is true, so
        // this line keeps the 40 dp cap working.
        imageViewHead.setAdjustViewBounds(true);
        imageViewHead.setMaxHeight(dip2px(context, w));
        imageViewHead.setMaxWidth(dip2px(context, w));
        imageViewHead.setMinimumHeight(dip2px(context, hw));
        imageViewHead.setMinimumWidth(dip2px(context, hw));
        title.addView(imageViewHead);
        // 标题栏 - 标题
        TextView textViewTitle = new TextView(context);
        textViewTitle.setId(ID_TEXTVIEW_TITLE);

        // These params are passed to addView later rather than set on the view, which has the same
        // effect.
        LinearLayout.LayoutParams textViewTitleLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textViewTitleLayoutParams.leftMargin = dip2px(context,mw);
        textViewTitleLayoutParams.rightMargin = dip2px(context,mw);
        textViewTitleLayoutParams.gravity = Gravity.CENTER;
        
        // Together with setSingleLine, this keeps a long title on one line and cuts it with an
        // ellipsis at the end.
        textViewTitle.setEllipsize(TextUtils.TruncateAt.END);
        textViewTitle.setSingleLine();
        textViewTitle.setTextColor(Color.parseColor("#000000"));
        textViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
        
        title.addView(textViewTitle,textViewTitleLayoutParams);
        layout.addView(title);
        //内容栏-框
        LinearLayout content = new LinearLayout(context);
        content.setId(ID_LINEARLAYOUT_CONTENT);
        // A height of 0 with weight 1 lets the content box take whatever vertical space the panel
        // has left after the title and button rows. Its minimum height of 80 dp keeps it from
        // collapsing.
        LinearLayout.LayoutParams contentLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        contentLayoutParams.weight = 1;
        content.setLayoutParams(contentLayoutParams);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dip2px(context, 5), dip2px(context, 5), dip2px(context, 5), dip2px(context, 5));
        content.setMinimumHeight(dip2px(context, 80));
        content.setGravity(Gravity.CENTER_VERTICAL);
        content.setBackground(RennetecDrawable.getMiddleDrawable(context));
        // 内容栏 - 消息
        ScrollView scrollView = new ScrollView(context);
        scrollView.setId(ID_SCROLLVIEW_MESSAGE);
        // A ScrollView accepts only one direct child, so the message TextView is the only view
        // added to it.
        scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView textViewMessage = new TextView(context);
        textViewMessage.setId(ID_TEXTVIEW_MESSAGE);
        textViewMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
        textViewMessage.setTextColor(Color.parseColor("#000000"));

        scrollView.addView(textViewMessage);
        content.addView(scrollView);
        // 内容栏 - 进度栏
        LinearLayout progress = new LinearLayout(context);
        progress.setId(ID_LINEARLAYOUT_PROGRESS);
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        progress.setLayoutParams(progressParams);
        progress.setOrientation(LinearLayout.VERTICAL);
        // Both the reached and unreached parts of the bar are 3 dp tall.
        NumProgressBar progressBar = new NumProgressBar(context);
        progressBar.setId(ID_NUMBERPROGRESSBAR_PROGRESSBAR);
        progressBar.setReachedBarHeight(dip2px(context,3));
        progressBar.setUnreachedBarHeight(dip2px(context,3));
        progress.addView(progressBar);
        TextView textView = new TextView(context);
        LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The layout gravity centers the caption within the progress column, and setGravity
        // centers the text inside the view itself.
        textLayoutParams.gravity=Gravity.CENTER;
        textView.setLayoutParams(textLayoutParams);
        textView.setId(ID_TEXTVIEW_PROGRESSTEXT);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
        textView.setTextColor(Color.parseColor("#000000"));
        textView.setGravity(Gravity.CENTER);
        progress.addView(textView);
        content.addView(progress);
        layout.addView(content);
        //按钮栏
        LinearLayout button = new LinearLayout(context);
        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        button.setLayoutParams(buttonLayoutParams);
        button.setPadding(dip2px(context, 5), dip2px(context, 5), dip2px(context, 5), dip2px(context, 5));
        button.setOrientation(LinearLayout.HORIZONTAL);
        button.setBackground(RennetecDrawable.getBottomDrawable(context));
        // All three buttons share these values: 15 sp white text, 40 dp height, and 3 dp side
        // margins, which leave 6 dp between neighbouring buttons.
        int BUTTON_TEXT_SIZE = 15;
        String BUTTON_TEXT_COLOR = "#ffffff";
        int mlw = 3;
        int h = 40;
        Button buttonPositive = new Button(context);
        // A width of 0 with weight 1 splits the row's width equally among the three buttons.
        LinearLayout.LayoutParams buttonPositiveLayoutParams = new LinearLayout.LayoutParams(0, dip2px(context, h), 1);
        buttonPositiveLayoutParams.leftMargin = dip2px(context, mlw);
        buttonPositiveLayoutParams.rightMargin = dip2px(context, mlw);
        buttonPositive.setLayoutParams(buttonPositiveLayoutParams);
        buttonPositive.setId(ID_BUTTON_POSITIVE);
        buttonPositive.setSingleLine(true);
        buttonPositive.setTextSize(TypedValue.COMPLEX_UNIT_SP,BUTTON_TEXT_SIZE);
        buttonPositive.setTextColor(Color.parseColor(BUTTON_TEXT_COLOR));
        // Each button gets its own selector from a separate getSelector call, because a Drawable
        // tracks the pressed state of only the view it is attached to.
        buttonPositive.setBackground(RennetecDrawable.getSelector(context));
        button.addView(buttonPositive);
        Button buttonNegative = new Button(context);
        LinearLayout.LayoutParams buttonNegativeLayoutParams = new LinearLayout.LayoutParams(0, dip2px(context, h), 1);
        buttonNegativeLayoutParams.leftMargin = dip2px(context, mlw);
        buttonNegativeLayoutParams.rightMargin = dip2px(context, mlw);
        buttonNegative.setLayoutParams(buttonNegativeLayoutParams);
        buttonNegative.setId(ID_BUTTON_NEGATIVE);
        buttonNegative.setSingleLine(true);
        buttonNegative.setTextSize(TypedValue.COMPLEX_UNIT_SP,BUTTON_TEXT_SIZE);
        buttonNegative.setTextColor(Color.parseColor(BUTTON_TEXT_COLOR));
        // Built the same way as the positive button, so it has the same width share, size and
        // colors.
        buttonNegative.setBackground(RennetecDrawable.getSelector(context));
        button.addView(buttonNegative);
        Button buttonNeutral = new Button(context);
        LinearLayout.LayoutParams buttonNeutralLayoutParams = new LinearLayout.LayoutParams(0, dip2px(context, h), 1);
        buttonNeutralLayoutParams.leftMargin = dip2px(context, mlw);
        buttonNeutralLayoutParams.rightMargin = dip2px(context, mlw);
        buttonNeutral.setLayoutParams(buttonNeutralLayoutParams);
        buttonNeutral.setId(ID_BUTTON_NEUTRAL);
        buttonNeutral.setSingleLine(true);
        buttonNeutral.setTextSize(TypedValue.COMPLEX_UNIT_SP,BUTTON_TEXT_SIZE);
        buttonNeutral.setTextColor(Color.parseColor(BUTTON_TEXT_COLOR));
        // Built the same way as the other two buttons.
        buttonNeutral.setBackground(RennetecDrawable.getSelector(context));
        button.addView(buttonNeutral);

        // The order of the addView calls fixes the vertical order: title row, then content box,
        // then button row.
        layout.addView(button);
        cover.addView(layout);
        return cover;
    }

    /**
     * Converts dp to pixels the same way as RennetecDrawable's private copy; for example, 310 dp
     * at density 1.5 gives 465 + 0.5 = 465.5, which is cast to 465 px.
     */
    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * The inverse conversion, pixels to dp. For example, 45 px at density 3 gives 15 + 0.5, which
     * is cast to 15 dp. The cast truncates toward zero, so the +0.5 rounds to the nearest value
     * only for non-negative inputs.
     */
    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }
}
