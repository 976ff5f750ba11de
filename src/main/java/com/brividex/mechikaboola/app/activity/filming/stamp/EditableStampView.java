/*
 * Shows a scene's stamps as overlays the user can drag, resize and rotate, and writes each edit
 * back into its Stamp object. setStamps inflates one child view per stamp with a looping two-frame
 * animation. Each child is placed by converting its stamp's stored center through mScale and the
 * video offsets. Child i and mStamps entry i are kept pointing at the same stamp: setTarget moves
 * the chosen stamp and its view to the end, so the last child is the active one that delete, drag
 * and resize act on. The two touch listeners share the drag fields and block each other through
 * mIsImageDragging and mIsResizeDragging.
 */
package com.brividex.mechikaboola.app.activity.filming.stamp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.App;
import com.brividex.mechikaboola.app.model.Stamp;
import com.brividex.mechikaboola.app.ui.Icon;

import java.util.ArrayList;

public class EditableStampView extends FrameLayout {
    /**
     * Stamps in child order, with the active stamp last. setTarget replaces this list with a
     * reordered copy, so getStamps returns that order, while the Stamp objects themselves stay
     * shared with the list given to setStamps.
     */
    private ArrayList<Stamp> mStamps;
    private ArrayList<AnimationDrawable> mAnims;
    /**
     * Each flag is set while its own drag is in progress, and each touch listener returns false
     * while the other one's flag is set.
     */
    private boolean mIsImageDragging;
    private boolean mIsResizeDragging;
    /**
     * Last raw screen pointer position seen by the image drag, used to get the movement between
     * events.
     */
    private int mOffsetX;
    private int mOffsetY;
    /**
     * Left and top of the dragged view in this layout's pixels; converted back to a stamp center
     * on release.
     */
    private int mCurrentX;
    private int mCurrentY;
    private int mCenterX;
    private int mCenterY;
    /**
     * Angle from the view's top-right corner to its center at touch-down; subtracting it makes a
     * pointer on the unrotated corner give rotation 0.
     */
    private float mDefRotation;
    private float mDefDistance;
    /**
     * Image size at touch-down, scaled by the distance ratio so scaling does not compound across
     * move events.
     */
    private int mDefImageWidth;
    private int mDefImageHeight;
    private Context mContext;
    private int mVideoHeight;
    private int mVideoWidth;
    private int mVideoX;
    private int mVideoY;

    public EditableStampView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mStamps = new ArrayList<>();
        mAnims = new ArrayList<>();
        mIsImageDragging = false;
        mIsResizeDragging = false;

        // The video area is 20dp smaller than App.displayWidth and has a 4:3 aspect, and mScale
        // maps stored stamp units (480 = full video height) to pixels. For example, a height of
        // 1020 px gives a width of 1360 and an mScale of 2.125.
        mVideoHeight = App.displayWidth - App.dpToPx(20);
        mVideoWidth = Math.round(mVideoHeight * 1.33333F);
        mScale = mVideoHeight / 480.0F;

        // Centers the video area, using App.displayHeight for the horizontal axis and
        // App.displayWidth for the vertical axis.
        mVideoX = (App.displayHeight - mVideoWidth) / 2;
        mVideoY = (App.displayWidth - mVideoHeight) / 2;

        mContext = context;
        setChildrenDrawingOrderEnabled(true);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        for (int i = 0;i < getChildCount();i++) {
            View v = getChildAt(i);
            int x = getXForLayout(mStamps.get(i).getCenterX(), v.getWidth());
            int y = getYForLayout(mStamps.get(i).getCenterY(), v.getHeight());
            v.layout(x, y, v.getWidth() + x, v.getHeight() + y);
        }
    }

    public ArrayList<Stamp> getStamps() {
        return mStamps;
    }

    /**
     * Turns a stored center coordinate into the pixel left edge of a view; getXForSave is the
     * inverse. With mScale 2.125, mVideoX 0 and width 200, x = 100 gives round(212.5) - 100 = 113,
     * and saving 113 gives round(213 / 2.125) = 100.
     */
    private int getXForLayout(int x, int width) {
        return Math.round(x * mScale) + mVideoX - width / 2;
    }

    private int getYForLayout(int y, int height) {
        return Math.round(y * mScale) + mVideoY - height / 2;
    }

    private int getXForSave(int x, int width) {
        return Math.round((x - mVideoX + width / 2) / mScale);
    }

    private int getYForSave(int y, int height) {
        return Math.round((y - mVideoY + height / 2) / mScale);
    }

    /**
     * AQuery calls this by name from the delete icon. It removes the last child and its stamp,
     * which is the active one, then activates the new last stamp; setTarget(-1) does nothing once
     * no stamps remain.
     */
    public void clickDel(View v) {
        int id = getChildCount() - 1;
        mStamps.remove(id);
        removeViewAt(id);
        setTarget(getChildCount() - 1);
    }

    /**
     * Direction of the vector from point 2 to point 1 in degrees, from -180 to 180, with screen y
     * growing downward. For example, point 2 at (0, 0) and point 1 at (-100, 100) gives 135.
     */
    private float getAngle(int x1, int y1, int x2, int y2) {
        double delta_x = (x1 - x2);
        double delta_y = (y1 - y2);
        double radians = Math.atan2(delta_y, delta_x);
        return (float) Math.toDegrees(radians);
    }

    private float getDistance(int x1, int y1, int x2, int y2) {
        double delta_x = (x1 - x2);
        double delta_y = (y1 - y2);
        return  (float)Math.sqrt(delta_x * delta_x + delta_y * delta_y);
    }

    /**
     * Moves stamp id and its view to the end of both orders, so the target is the last child and
     * is drawn after the others. For example, stamps A, B, C with id 0 become B, C, A.
     */
    private void setTarget(int id) {
        // nothing to select once every stamp is gone
        if (id < 0) {
            return;
        }
        //mStamps
        ArrayList<Stamp> tmp = new ArrayList<>();
        for (int i = 0;i < mStamps.size();i++) {
            if (i != id) {
                tmp.add(mStamps.get(i));
            }
        }
        tmp.add(mStamps.get(id));
        mStamps = tmp;

        //children tgがあれば一番下へ&他は非アクティブ
        ArrayList<View> children = new ArrayList<>();
        for (int i = 0;i < getChildCount();i++) {
            if (i != id) {
                View one = getChildAt(i);
                beActive(one, false);
                children.add(one);
            }
        }

        View tg = getChildAt(id);
        beActive(tg, true);
        children.add(tg);

        // The views are detached and added back in the new order. Each Image tag is reset to its
        // new index because imageTouchListener reads the tag to find which stamp was touched.
        removeAllViews();
        for (int i = 0;i < children.size();i++) {
            View v = children.get(i);
            ImageView imageView = (ImageView)v.findViewById(R.id.Image);
            imageView.setTag(i);
            addView(v);

            int x = getXForLayout(mStamps.get(i).getCenterX(), v.getWidth());
            int y = getYForLayout(mStamps.get(i).getCenterY(), v.getHeight());
            v.layout(x, y, v.getWidth() + x, v.getHeight() + y);
        }
    }

    /**
     * Only the active view shows its delete and resize icons; INVISIBLE keeps their space in the
     * layout.
     */
    private void beActive(View v, boolean isActive) {
        v.setSelected(isActive);
        int visibility = isActive ? VISIBLE : INVISIBLE;
        Icon del = (Icon) v.findViewById(R.id.Del);
        del.setVisibility(visibility);
        Icon resize = (Icon) v.findViewById(R.id.Resize);
        resize.setVisibility(visibility);
    }

    /**
     * Adds one child per stamp in list order, so the indexes of children and stamps line up.
     */
    public void setStamps(ArrayList<Stamp> stamps) {
        mStamps = stamps;
        for (int i = 0;i < stamps.size();i++) {
            Stamp stamp = stamps.get(i);
            LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            View view = layoutInflater.inflate(R.layout.parts_editable_stamp, null, false);
            AQuery aq = new AQuery(view);

            Bitmap bmp1 = BitmapFactory.decodeFile(stamp.getFrame1Path());
            Bitmap bmp2 = BitmapFactory.decodeFile(stamp.getFrame2Path());

            // Shown size = first frame's bitmap size × the stamp's own scale × mScale. For
            // example, a 100 px frame at stamp scale 1.5 and mScale 2.125 becomes round(318.75) =
            // 319 px.
            float dispScale = stamp.getScale() * mScale;
            int setW = Math.round(bmp1.getWidth() * dispScale);
            int setH = Math.round(bmp1.getHeight()* dispScale);
            ImageView imageView = aq.find(R.id.Image).width(setW, false).height(setH, false).getImageView();
            setAnim(bmp1, bmp2, imageView);

            imageView.setOnTouchListener(imageTouchListener);

            Icon icon = (Icon) aq.find(R.id.Resize).getView();
            icon.setOnTouchListener(resizeTouchListener);

            aq.find(R.id.Del).clicked(this, "clickDel");

            // The new view has not been measured, so its width and height are 0 here and this puts
            // its corner at the stamp center; onLayout later places it using its real size.
            int x = getXForLayout(stamp.getCenterX(), view.getWidth());
            int y = getYForLayout(stamp.getCenterY(), view.getHeight());
            view.layout(x, y, view.getWidth() + x, view.getHeight() + y);
            view.setRotation(stamp.getAngle());

            addView(view, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        // Animations start only after every stamp has one, and the last stamp becomes active.
        startAnim();
        setTarget(getChildCount() - 1);
    }

    @SuppressLint("NewApi")
    private void setAnim(Bitmap bmp1, Bitmap bmp2, ImageView iv) {
        AnimationDrawable anim = new AnimationDrawable();
        int aniTime = 250;
        BitmapDrawable f1 = new BitmapDrawable(mContext.getResources(), bmp1);
        BitmapDrawable f2 = new BitmapDrawable(mContext.getResources(), bmp2);
        anim.addFrame(f1, aniTime);
        anim.addFrame(f2, aniTime);
        anim.setOneShot(false);
        if (Build.VERSION.SDK_INT < 16) {
            iv.setBackgroundDrawable(anim);
        } else {
            iv.setBackground(anim);
        }
        mAnims.add(anim);
    }

    private void startAnim() {
        for (int i = 0;i < mAnims.size();i++) {
            mAnims.get(i).start();
        }
    }

    /**
     * Uses raw screen coordinates because the view moves under the finger and would skew
     * view-relative ones. Returning true keeps MOVE and UP events coming to this listener.
     */
    View.OnTouchListener imageTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if(mIsResizeDragging) {
                return false;
            }
            final int X = (int) event.getRawX();
            final int Y = (int) event.getRawY();

            int action = event.getAction();
            // setTarget on ACTION_DOWN leaves the child count unchanged, so this index then refers
            // to the touched stamp.
            int tgId = getChildCount() - 1;

            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    mIsImageDragging = true;
                    mOffsetX = X;
                    mOffsetY = Y;
                    int id = (Integer)v.getTag();
                    if (id != tgId) {
                        setTarget(id);
                    }
                    View tgView = getChildAt(tgId);
                    mCurrentX = tgView.getLeft();
                    mCurrentY = tgView.getTop();
                    break;

                // Only the view moves during the drag; here its final corner is turned back into a
                // stored center on the active stamp.
                case MotionEvent.ACTION_UP:
                    mIsImageDragging = false;
                    View tvw = getChildAt(tgId);
                    int setX = getXForSave(mCurrentX, tvw.getWidth());
                    int setY = getYForSave(mCurrentY, tvw.getHeight());
                    mStamps.get(getChildCount() - 1).setXY(setX, setY);
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Adds the pointer movement since the last event; a pointer going from 300 to
                    // 310 moves the view 10 px right.
                    int deltaX = mOffsetX - X;
                    int deltaY = mOffsetY - Y;

                    mCurrentX -= deltaX;
                    mCurrentY -= deltaY;

                    tgView = getChildAt(tgId);
                    tgView.layout(mCurrentX, mCurrentY, mCurrentX + tgView.getWidth(), mCurrentY + tgView.getHeight());

                    mOffsetX = X;
                    mOffsetY = Y;
                    break;
            }
            return true;
        }
    };


    /**
     * Rotates and scales the active stamp from its resize handle, measuring both around the view's
     * center.
     */
    View.OnTouchListener resizeTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if(mIsImageDragging) {
                return false;
            }
            final int X = (int) event.getRawX();
            final int Y = (int) event.getRawY();

            int action = event.getAction();
            int tgId = getChildCount() - 1;
            View tgView = getChildAt(tgId);
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    mIsResizeDragging = true;
                    mCenterX = tgView.getLeft() + tgView.getWidth() / 2;
                    mCenterY = tgView.getTop() + tgView.getHeight() / 2;
                    // For a 200 x 200 view the baseline is atan2(100, -100) = 135 degrees.
                    mDefRotation = getAngle(tgView.getLeft() + tgView.getWidth() / 2, tgView.getTop() + tgView.getHeight() / 2,
                            tgView.getLeft() + tgView.getWidth(), tgView.getTop());
                    mDefDistance = getDistance(tgView.getLeft() + tgView.getWidth() / 2, tgView.getTop() + tgView.getHeight() / 2,
                            X, Y);
                    ImageView imageView = (ImageView) tgView.findViewById(R.id.Image);
                    mDefImageWidth = imageView.getWidth();
                    mDefImageHeight = imageView.getHeight();
                    break;

                case MotionEvent.ACTION_UP:
                    // Repeated resizes compound the stamp scale: scale 1.5 dragged from 100 px to
                    // 150 px from the center ends at 2.25.
                    float setAngle = getAngle(mCenterX, mCenterY, X, Y) - mDefRotation;
                    mStamps.get(getChildCount() - 1).setAngle(setAngle);

                    float setScale = mStamps.get(getChildCount() - 1).getScale()
                            * getDistance(mCenterX, mCenterY, X, Y) / mDefDistance;
                    mStamps.get(getChildCount() - 1).setScale(setScale);
                    mIsResizeDragging = false;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_POINTER_UP:
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Rotation is the absolute pointer angle minus the baseline, not an addition
                    // to the previous rotation.
                    float angle = getAngle(mCenterX, mCenterY, X, Y) - mDefRotation;
                    tgView.setRotation(angle);
                    float distance = getDistance(mCenterX, mCenterY, X, Y);
                    float scale = distance / mDefDistance;
                    AQuery aQuery = new AQuery(tgView);
                    aQuery.find(R.id.Image).width((int) (mDefImageWidth * scale), false).height((int) (mDefImageHeight * scale), false);
                    break;
            }
            return true;
        }
    };

    /**
     * Pixels per stored stamp unit, set in the constructor.
     */
    private float mScale;
}
