/*
 * Decides when to ask the user for a store review and shows a full-screen dialog that asks.
 * checkShowAndShow reads counters from SharedUtil: users who are offline or have already reviewed
 * are never asked. The first prompt needs 1 made movie and later prompts need 3, and showing a
 * prompt resets the count to 0. The dialog sizes its image from the laid-out height of the content
 * area, then crops a resource picture into it with rounded top corners. The review button opens
 * the store and marks the user as reviewed; the other button only dismisses.
 */
package com.brividex.mechikaboola.app.ui;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.App;
import com.brividex.mechikaboola.app.util.SharedUtil;

public class ReviewDialogFragment extends DialogFragment {

    private final static int FIRST_MAKE_COUNT = 1;
    private final static int MAKE_COUNT = 3;


    /**
     * Example: before any prompt, a count of 1 meets FIRST_MAKE_COUNT, so the prompt shows and the
     * count drops to 0; after that, three more movies are needed.
     */
    public static void checkShowAndShow(FragmentManager fm) {

        // オフライン、あるいはすでに評価済みならアラート出さない
        if(!App.isOnline() || SharedUtil.isAlreadyReview()) return;

        int checkMakeCount;

        if(SharedUtil.isAlreadyShowReview()) {
            checkMakeCount = MAKE_COUNT;
        } else {
            checkMakeCount = FIRST_MAKE_COUNT;
        }

        if(SharedUtil.getMakeMovieCount() >= checkMakeCount) {
            // The shown flag and the reset count are saved before the dialog is shown.
            SharedUtil.setIsAlreadyShowReview(true);
            SharedUtil.setMakeMovieCount(0);

            ReviewDialogFragment dialog = new ReviewDialogFragment();

            dialog.show(fm, "review");
        }
    }

    private Dialog mDialog;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The window is sized to App's display dimensions, has no title, is full screen and has a
        // transparent background.
        mDialog = new Dialog(getActivity());
        WindowManager.LayoutParams lp = mDialog.getWindow().getAttributes();

        lp.height = App.displayHeight;
        lp.width = App.displayWidth;

        mDialog.getWindow().setAttributes(lp);

        // Window features must be requested before setContentView, or Android throws.
        mDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        mDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Only touches outside the dialog are blocked; the default cancel behaviour is otherwise
        // left in place.
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setContentView(R.layout.parts_dialog_review);

        LinearLayout area = (LinearLayout)mDialog.findViewById(R.id.ReviewDialogArea);

        // The listener is never removed, so this runs again after every layout pass.
        area.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        // Screen height minus the content area and an 80dp margin, capped at 500dp
                        // and floored at 0. Example: display 1920, area 900, 80dp = 240 gives 780,
                        // which is under the 500dp cap at that density.
                        int height = App.displayHeight - ((LinearLayout)mDialog.findViewById(R.id.ReviewDialogArea)).getHeight() - App.dpToPx(80);

                        if(App.dpToPx(500) < height) {
                            height = App.dpToPx(500);
                        }

                        if(height < 0) {
                            height = 0;
                        }

                        mDialog.findViewById(R.id.ReviewDialogImage).getLayoutParams().height = height ;

                        setRoundImage();
                    }
                });

        LinearLayout btnCancel = (LinearLayout)mDialog.findViewById(R.id.ReviewDialogBtnLeft);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        LinearLayout btnReview = (LinearLayout)mDialog.findViewById(R.id.ReviewDialogBtnRight);
        btnReview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reviewed flag is set when the store opens, so checkShowAndShow never prompts
                // again.
                App.goPlayStore();
                SharedUtil.setIsAlreadyReview(true);
                dismiss();
            }
        });

        return mDialog;
    }

    /**
     * Builds a mask the size of the view, draws it first, then draws the picture with SRC_IN so
     * that only pixels inside the mask remain.
     */
    private void setRoundImage() {
        ImageView imageView = (ImageView) mDialog.findViewById(R.id.ReviewDialogImage);

        // The resource is decoded again on every call, and each call replaces the image with a new
        // bitmap.
        Bitmap bmp = BitmapFactory.decodeResource(App.context.getResources(), R.drawable.review_alert_image);

        // サイズを計算
        int originalWidth = bmp.getWidth();
        int originalHeight = bmp.getHeight();
        int width = imageView.getWidth();
        int height = imageView.getHeight();

        // A view with no width or height has no picture to build; createBitmap would throw.
        if(width == 0 || height == 0) return;
        Bitmap clip = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        Canvas maskCanvas = new Canvas(clip);

        int round = App.dpToPx(6);
        // The rounded rectangle rounds all four corners; the plain rectangle from round+5 down
        // squares off the bottom two, so only the top corners stay rounded.
        maskCanvas.drawRoundRect(new RectF(0, 0, width, height), round, round, p);
        maskCanvas.drawRect(new RectF(0, round+5, width, height), p);

        // clip image
        Bitmap dest = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dest);
        Paint paint = new Paint();

        canvas.drawBitmap(clip, 0, 0, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        float ratio;

        // Takes the larger of the two scale factors so the scaled picture covers the whole view.
        // Example: picture 600x400 in a 300x300 view gives 0.5 versus 0.75, so 0.75 is used,
        // making 450x300 with setX 75 and setY 0.
        if ((float) width / originalWidth < (float) height / originalHeight) {
            ratio = (float) height / originalHeight;
        } else {
            ratio = (float) width / originalWidth;
        }

        int setW = (int) Math.ceil(originalWidth*ratio);
        int setH = (int) Math.ceil(originalHeight*ratio);

        int setX = (setW - width)/2;
        int setY = (setH - height)/2;

        canvas.drawBitmap(
                bmp,
                new Rect(setX,setY,originalWidth+setX,originalHeight+setY),
                new Rect(0, 0, setW, setH),
                paint);

        imageView.setImageBitmap(dest);
    }
}
