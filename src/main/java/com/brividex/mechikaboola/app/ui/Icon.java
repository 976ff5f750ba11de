/*
 * A TextView that draws its text with the font asset fonts/mechikaboola.ttf, so the strings set on
 * it appear in that font. Each constructor loads the typeface from App.context's assets, not from
 * the context it is given.
 */
package com.brividex.mechikaboola.app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.brividex.mechikaboola.app.App;

public class Icon extends TextView {
    private Typeface mTypeface;

    public Icon(Context context) {
        super(context);

        // A new Typeface is created for every instance.
        mTypeface = Typeface.createFromAsset(App.context.getAssets(), "fonts/mechikaboola.ttf");
        setTypeface(mTypeface);
    }

    public Icon(Context context, AttributeSet attrs) {
        super(context, attrs);

        mTypeface = Typeface.createFromAsset(App.context.getAssets(), "fonts/mechikaboola.ttf");
        setTypeface(mTypeface);
    }

    public Icon(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mTypeface = Typeface.createFromAsset(App.context.getAssets(), "fonts/mechikaboola.ttf");
        setTypeface(mTypeface);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Only calls TextView's drawing.
        super.onDraw(canvas);
    }
}
