/*
 * A TextureView subclass whose init and clear do nothing, so it behaves exactly like a plain
 * TextureView.
 */
package com.brividex.mechikaboola.app.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

public class TextureViewView extends TextureView {

    public TextureViewView(Context context) {
        super(context);
        init();
    }

    public TextureViewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {

    }

    public void clear() {
    }
}
