/*
 * Lets callers switch the grid between normal measuring and measuring at full content height. When
 * expanded, onMeasure replaces the parent's height spec; otherwise it passes the spec through
 * unchanged.
 */
package com.brividex.mechikaboola.app.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A GridView that, once expanded, is as tall as all its rows, so it can sit inside a ScrollView.
 */
public class ExpandableHeightGridView extends GridView {
    private boolean mExpanded = false;

    public ExpandableHeightGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * This only sets the flag, with no new layout pass. The change is seen at the next onMeasure,
     * so callers wanting it at once must request a layout.
     */
    public void setExpanded(boolean expanded) {
        mExpanded = expanded;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mExpanded) {
            // The largest height a MeasureSpec can carry, so every row is measured.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(MEASURED_SIZE_MASK, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
