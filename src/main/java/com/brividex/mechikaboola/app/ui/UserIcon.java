/*
 * Shows a user's avatar as a circular image loaded with AQuery, with an icon-font glyph as a
 * fallback. The two are stacked children, and setUrl and setBitmap switch which one is visible.
 * mUrl holds the last URL loaded, so a repeated call with the same URL does nothing. The glyph's
 * text size is worked out once from the view width on the first window focus change, unless
 * setDefIconSize has already set it.
 */
package com.brividex.mechikaboola.app.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.App;

/**
 * ユーザーアイコン用のクラスです
 */
public class UserIcon extends FrameLayout {

    private AQuery mImg;
    private Icon mDefIcon;

    private String mUrl = "";
    /**
     * -1 means the glyph size has not been set yet.
     */
    private int mSize = -1;

    public UserIcon(Context context) {
        super(context);
        init(context);
    }

    public UserIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public UserIcon(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void setUrl(String url) {
        if(mUrl.equals(url) == false) {
            showDefIcon();

            if(url != null && !url.equals("")) {
                mUrl = url;

                // AQuery arguments: no memory cache, file cache on, no target width, no fallback
                // image.
                mImg.image(url, false, true, 0, 0, new BitmapAjaxCallback() {

                    @Override
                    public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                        // A failed load returns a null bitmap, so the glyph stays visible.
                        if(bm != null) {
                            iv.setImageBitmap(bm);
                            showImg();
                        }
                    }
                });
            }
        }
    }

    public void clearCache(String url) {
        if(url != null && !url.equals("")) {
            mImg.image(url, false, false);
        }
    }

    public void setBitmap(Bitmap bm) {
        if(bm == null) {
            showDefIcon();
        } else {
            mImg.image(bm);
            showImg();
        }
    }

    private void showImg() {
        mDefIcon.setVisibility(View.GONE);
        mImg.visible();
    }

    private void showDefIcon() {
        mImg.gone();
        mDefIcon.setVisibility(View.VISIBLE);
    }

    private void init(Context context) {
        // Uses getContext rather than the parameter; a context that is not an Activity throws
        // ClassCastException.
        Activity act = (Activity) getContext();

        mDefIcon = (Icon)act.getLayoutInflater().inflate(R.layout.parts_user_icon_def, null);

        addView(mDefIcon);

        // Added after the glyph, so in the FrameLayout the image is drawn on top of it.
        CircleImageView img = (CircleImageView) act.getLayoutInflater().inflate(R.layout.parts_user_icon_image, null);

        addView(img);

        mImg = new AQuery(img);

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        if(mSize == -1) {
            // Half the view width converted by App.pxToDp; for example, a 120px-wide view passes
            // 60px. The check means a later focus change keeps the existing size.
            mSize = App.pxToDp(Math.round(getWidth() / 2.0f));

            setDefIconSize(mSize);
        }
    }

    public void setDefIconSize(int size) {
        mSize = size;
        // TextView.setTextSize(float) takes scaled pixels, so size is used as sp.
        mDefIcon.setTextSize(size);
    }
}
