package com.dralatro.BookCase;

import android.content.Context;
import android.widget.TextView;

/**
 * The text drawn over a default book cover on the shelf; BookCase sets its look through the
 * TextView calls.
 */
public class CYTextView extends TextView {

    public CYTextView(Context context) {
        super(context);
    }
}
