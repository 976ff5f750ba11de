/*
 * Clips each draw to a circle centred in the view before ImageView draws its image, so anything
 * outside the circle stays undrawn. The diameter is the shorter side.
 */
package com.brividex.mechikaboola.app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that shows its image clipped to the largest centred circle.
 */
public class CircleImageView extends ImageView {
    private Path mPath = new Path();

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Hardware canvases before API 18 cannot clip to a path.
        if (Build.VERSION.SDK_INT < 18) {
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The path is rebuilt on every draw because the size can change between layouts. Without
        // reset, each draw would add another circle. Example: a 200x100 view gives centre (100,
        // 50) and radius 50.
        mPath.reset();
        mPath.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        canvas.clipPath(mPath);
        super.onDraw(canvas);
    }
}
