/*
 * Text view that reads a font file from the app's assets and applies it, because the one- and
 * two-argument constructors both chain to the three-argument one.
 */
package com.dralatro.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class DralatroTextView extends TextView {

    private Typeface mTf;

    public DralatroTextView(Context context) {
        this(context, null);
    }

    public DralatroTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DralatroTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Each instance loads its own Typeface, and createFromAsset throws if the asset is
        // missing.
        mTf = Typeface.createFromAsset(context.getAssets(), "fonts/dralatro_code.ttf");
        super.setTypeface(mTf);
    }
}
