/*
 * Builds dialog backgrounds in code as GradientDrawables, with no XML resources. The top, middle
 * and bottom pieces are meant to stack into one panel: rounded corners only at the top, square
 * corners in the middle, and rounded corners only at the bottom. A separate rounded, outlined
 * shape serves as the panel's own background. A pressed/unpressed selector serves as the button
 * background. Every getter builds a new instance on each call and the class keeps no state,
 * converting dp sizes to pixels with the screen density of the given context.
 */
package com.dralatro.widget.res.drawable;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

public class RennetecDrawable {

    /**
     * Multiplies dp by the display density and adds 0.5 before the int cast, so positive results
     * round to the nearest pixel; for example, 5 dp at density 2.75 gives 13.75 + 0.5 = 14.25,
     * which becomes 14 px.
     */
    private static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
    
    public static Drawable getBottomDrawable(Context context) {
        //图片边框 粗细
        int stroke = dip2px(context,2);
        //四个角 的角度
        int topLeftRadius = 0, topRightRadius = 0, bottomLeftRadius = dip2px(context,5), bottomRightRadius = dip2px(context,5);
        //线框颜色 
        int strokeColor = Color.parseColor("#e1e1e1");
        //背景颜色
        int fillColor = Color.parseColor("#e1e1e1");
        GradientDrawable gd = new GradientDrawable();//创建drawable 
        // setCornerRadii takes four x/y pairs in the order top-left, top-right, bottom-right,
        // bottom-left; each pair repeats one value so the corners are circular, and here only the
        // two bottom corners curve.
        float[] radiis = new float[8];
        radiis[0] = topLeftRadius;
        radiis[1] = topLeftRadius;
        radiis[2] = topRightRadius;
        radiis[3] = topRightRadius;
        radiis[4] = bottomRightRadius;
        radiis[5] = bottomRightRadius;
        radiis[6] = bottomLeftRadius;
        radiis[7] = bottomLeftRadius;
        gd.setCornerRadii(radiis);
        gd.setColor(fillColor); 
        // The stroke is 2 dp wide and uses the same color as the fill, so the outline adds width
        // without a visible border line.
        gd.setStroke(stroke, strokeColor);
        return gd;
    }
    
    public static Drawable getTopDrawable(Context context) {
        //四个角 的角度
        int topLeftRadius = dip2px(context,5), topRightRadius = dip2px(context,5), bottomLeftRadius = 0, bottomRightRadius = 0;
        //背景颜色
        int fillColor = Color.parseColor("#e1e1e1");
        // Mirrors the bottom piece with only the top corners rounded, and sets no stroke.
        GradientDrawable gd = new GradientDrawable();//创建drawable 
        float[] radiis = new float[8];
        radiis[0] = topLeftRadius;
        radiis[1] = topLeftRadius;
        radiis[2] = topRightRadius;
        radiis[3] = topRightRadius;
        radiis[4] = bottomRightRadius;
        radiis[5] = bottomRightRadius;
        radiis[6] = bottomLeftRadius;
        radiis[7] = bottomLeftRadius;
        gd.setCornerRadii(radiis);
        gd.setColor(fillColor); 
        return gd;
    }
    
    public static Drawable getMiddleDrawable(Context context) {
        int fillColor = Color.parseColor("#ffffff");
        // With no corner radius and no stroke, this gives a plain white rectangle that can sit
        // flush between the top and bottom pieces.
        GradientDrawable gd = new GradientDrawable();//创建drawable 
        gd.setColor(fillColor); 
        return gd;
    }
    
    public static Drawable getBackgroundDrawable(Context context) {
        int strokeColor = Color.parseColor("#e1e1e1");
        int fillColor = Color.parseColor("#f5f5f5");
        int stroke = dip2px(context,2);
        int roundRadius = dip2px(context,5);
        GradientDrawable gd = new GradientDrawable();//创建drawable 
        gd.setColor(fillColor);
        gd.setCornerRadius(roundRadius);
        gd.setStroke(stroke, strokeColor);
        return gd;
    }
    
    public static Drawable getSelector(Context context) {
        // These colors are in #AARRGGBB form; the normal pair is fully opaque, while the pressed
        // pair uses a lower alpha byte and so is drawn partly transparent.
        int normalStrokeColor = Color.parseColor("#ffd2322d");
        int normalFillColor = Color.parseColor("#ffd43f3a");
        
        int pressedStrokeColor = Color.parseColor("#a5d9534f");
        int pressedFillColor = Color.parseColor("#a5d43f3a");
        
        
        int stroke = dip2px(context,2);
        int roundRadius = dip2px(context,5);
        GradientDrawable normalDrawable = new GradientDrawable();//创建drawable 
        normalDrawable.setColor(normalFillColor);
        normalDrawable.setCornerRadius(roundRadius);
        normalDrawable.setStroke(stroke, normalStrokeColor);
        
        GradientDrawable pressedDrawable = new GradientDrawable();//创建drawable 
        pressedDrawable.setColor(pressedFillColor);
        pressedDrawable.setCornerRadius(roundRadius);
        pressedDrawable.setStroke(stroke, pressedStrokeColor);
        
        
        // StateListDrawable uses the first entry whose states match, in the order they were added.
        // The negated state_pressed entry matches whenever the view is not pressed, so between
        // them these two entries cover every state.
        StateListDrawable bg = new StateListDrawable();  
        bg.addState(new int[] { android.R.attr.state_pressed },  
                pressedDrawable); 
        bg.addState(new int[] { -android.R.attr.state_pressed },  
                normalDrawable); 
        return bg;
    }
}
