/*
 * Sets up the row of stamp category buttons inside R.id.StampCategoryBase. Each button gets a
 * generated background and an icon string from StampCategoryData. A tap highlights the button and
 * posts a StampSelectCategoryOttoEvent on the bus, and ribbons mark categories that still need a
 * download. Buttons are found by the names StampCategory0, StampCategory1 and so on, but the
 * selection and ribbon methods reach them by child index, so child i of the base must be category
 * i.
 */
package com.brividex.mechikaboola.app.activity.filming.stamp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.App;
import com.brividex.mechikaboola.app.BusHolder;
import com.brividex.mechikaboola.app.activity.filming.stamp.ottoEvent.StampSelectCategoryOttoEvent;

public class SelectCategoryScroll {
    /**
     * Field initializers run in declaration order, so these sizes must stay above mBgImg and
     * mBgSelectedImg, which are drawn from them. The bitmap area is 4dp taller than the button to
     * leave room for the selected marker.
     */
    final int mBtnWidth = App.dpToPx(40);
    final int mBtnHeight = App.dpToPx(49);
    final int mBtnAreaHeight = App.dpToPx(53);
    final Bitmap mBgImg = makeBg();
    final Bitmap mBgSelectedImg = makeSelectedBg();
    private LinearLayout mBase;

    public SelectCategoryScroll(Activity activity) {
        mBase = (LinearLayout) activity.findViewById(R.id.StampCategoryBase);

        AQuery aq = new AQuery(mBase);
        int count = StampCategoryData.getCategoryCount();
        for (int i = 0;i < count;i++) {
            String name = "StampCategory" + i;
            // Looks up the view id from its resource name at run time.
            int viewId = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
            AQuery tg = aq.find(viewId);
            tg.find(R.id.SelectStampCategoryBg).image(mBgImg);
            tg.find(R.id.SelectStampCategoryIcon).text(StampCategoryData.getIconString(i));
            // The tag carries the category index for clickCategory, which AQuery calls by method
            // name, so that method must keep its name and View parameter.
            tg.tag(i).clicked(this, "clickCategory");
        }
        setSelectStyle(0);
    }

    public void setRibons() {
        int count = StampCategoryData.getCategoryCount();
        for (int i = 0;i < count;i++) {
            if (StampCategoryData.isNeedDownload(i)) {
                View v = mBase.getChildAt(i);
                v.findViewById(R.id.SelectStampCategoryRibon).setVisibility(View.VISIBLE);
                // Categories that need a ticket get a different ribbon text color.
                if (StampCategoryData.isNeedTicket(i)) {
                    TextView tv = (TextView) v.findViewById(R.id.SelectStampCategoryRibon);
                    tv.setTextColor(Color.parseColor("#e4007f"));
                }
            }
        }
    }

    /**
     * The tag is read back through toString and parseInt, so it must be the integer set in the
     * constructor.
     */
    public void clickCategory(View v) {
        int id = Integer.parseInt(v.getTag().toString());
        setSelectStyle(id);
        BusHolder.get().post(new StampSelectCategoryOttoEvent(id));
    }

    /**
     * Gives the chosen child the selected background and selected state, and every other child the
     * plain background.
     */
    public void setSelectStyle(int categoryId) {
        int count = mBase.getChildCount();
        for (int i = 0;i < count;i++) {
            boolean isSelected = (categoryId==i);
            AQuery aq = new AQuery(mBase.getChildAt(i));
            aq.find(R.id.SelectStampCategoryBg).image(isSelected ? mBgSelectedImg : mBgImg);
            aq.getView().setSelected(isSelected);
        }
    }

    /**
     * Only ever hides a ribbon, once StampCategoryData stops reporting that a download is needed.
     */
    public void updateRibon(int categoryId) {
        if (!StampCategoryData.isNeedDownload(categoryId)) {
            View v = mBase.getChildAt(categoryId);
            v.findViewById(R.id.SelectStampCategoryRibon).setVisibility(View.GONE);
        }
    }

    /**
     * A filled light rectangle with a slightly darker hairline border over the top mBtnHeight,
     * leaving a transparent strip below it.
     */
    public Bitmap makeBg() {
        Bitmap bitmap = Bitmap.createBitmap(mBtnWidth, mBtnAreaHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawARGB(0,0,0,0);
        Paint paint = new Paint();

        paint.setARGB(255, 250, 250, 250);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0, 0, mBtnWidth, mBtnHeight, paint);

        paint.setARGB(255, 235, 235, 235);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(0, 0, mBtnWidth, mBtnHeight, paint);

        return bitmap;
    }

    /**
     * The button rectangle in R.color.Base plus a downward-pointing marker that fills the 4dp
     * strip below it, with its tip at the horizontal center.
     */
    public Bitmap makeSelectedBg() {
        Bitmap bitmap = Bitmap.createBitmap(mBtnWidth, mBtnAreaHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawARGB(0, 0, 0, 0);
        Paint paint = new Paint();

        paint.setColor(App.context.getResources().getColor(R.color.Base));
        paint.setStyle(Paint.Style.FILL);

        int center = mBtnWidth / 2;
        Path path = new Path();
        path.moveTo(0, 0);
        path.lineTo(mBtnWidth, 0);
        path.lineTo(mBtnWidth, mBtnHeight);
        // The marker's base runs from 4dp right of center to 4dp left of center, so it is 8dp
        // wide; filling closes the path back to the origin.
        path.lineTo(App.dpToPx(4) + center, mBtnHeight);
        path.lineTo(center, mBtnAreaHeight);
        path.lineTo(center - App.dpToPx(4), mBtnHeight);
        path.lineTo(0, mBtnHeight);
        canvas.drawPath(path, paint);

        return bitmap;
    }
}
