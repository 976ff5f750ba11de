/*
 * Measures how wide a string is drawn at a text size taken from a dimension resource, using one
 * Paint and one Rect shared by all calls.
 */
package com.brividex.mechikaboola.app.util;

import android.graphics.Paint;
import android.graphics.Rect;

import com.brividex.mechikaboola.app.App;

public class FontUtil {

    private static Rect mRect = new Rect();
    private static Paint mPaint = new Paint();

    public static int measureTextSizeWidth(String text, int dimen_id) {

        float fontSize = App.context.getResources().getDimension(dimen_id);
        mPaint.setTextSize(fontSize);
        mPaint.getTextBounds(text, 0, text.length(), mRect);
        // The result is measureText's advance width, cut down to an int.
        return (int) mPaint.measureText(text);
    }
}
