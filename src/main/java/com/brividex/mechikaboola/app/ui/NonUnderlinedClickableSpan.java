/*
 * Abstract link span: subclasses supply onClick and can read the tag set on the span.
 */
package com.brividex.mechikaboola.app.ui;

import android.text.TextPaint;
import android.text.style.ClickableSpan;

/**
 * A link span drawn without an underline. The tag carries a value for onClick, e.g. a hashtag.
 */
public abstract class NonUnderlinedClickableSpan extends ClickableSpan {
    private String mTag;

    public void setTag(String tag) {
        mTag = tag;
    }

    public String getTag() {
        return mTag;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // super runs first because it sets the link colour and the underline; the underline is
        // then turned off.
        super.updateDrawState(ds);
        ds.setUnderlineText(false);
    }
}
