/*
 * Builds a chain of GPUImage filters for a page index and runs a bitmap through that chain one
 * filter at a time. setFilter must be called first, because it creates the filters list that
 * addStamp and getFilterApplied both read, and each call to it throws away the previous chain.
 * addStamp can then put a blend layer at the head of the chain. getFilterApplied passes the bitmap
 * through every filter in list order, and each filter's output becomes the next filter's input.
 */
package com.brividex.mechikaboola.app.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.brividex.mechikaboola.R;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageNormalBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter;

public class FilterUtil {

    private Context mContext;
    private GPUImage mGPUImage;
    private List<GPUImageFilter> filters;

    public FilterUtil(Context context) {

        mContext = context;
        mGPUImage = new GPUImage(context);
    }

    public Bitmap getFilterApplied(Bitmap bmp) {

        return this.doFilter(bmp);
    }

    /**
     * Any page index outside 2 to 9, including 0 and 1, leaves the new list empty, so
     * getFilterApplied then returns the bitmap unchanged.
     */
    public void setFilter(int pageIndex) {

        filters = new ArrayList<GPUImageFilter>();

        switch (pageIndex) {
            case 2:
                buildFilter2();
                break;
            case 3:
                buildFilter3();
                break;
            case 4:
                buildFilter4();
                break;
            case 5:
                buildFilter5();
                break;
            case 6:
                buildFilter6();
                break;
            case 7:
                buildFilter7();
                break;
            case 8:
                buildFilter8();
                break;
            case 9:
                buildFilter9();
                break;
        }
    }

    private void buildFilter2() {

        // Saturation comes before the tone curve because the filters run in list order.
        filters.add(new GPUImageSaturationFilter(2.0f));
        addToneCurve(R.raw.tone_curve_2);
    }

    private void buildFilter3() {

        addToneCurve(R.raw.tone_curve_3);
    }

    private void buildFilter4() {

        filters.add(new GPUImageGrayscaleFilter());
        addToneCurve(R.raw.tone_curve_4);
    }

    private void buildFilter5() {

        addToneCurve(R.raw.tone_curve_5);
    }

    private void buildFilter6() {

        addToneCurve(R.raw.tone_curve_6);
    }

    private void buildFilter7() {

        addToneCurve(R.raw.tone_curve_7);
    }

    private void buildFilter8() {

        filters.add(new GPUImageGrayscaleFilter());
        addToneCurve(R.raw.tone_curve_8);
    }

    private void buildFilter9() {

        addToneCurve(R.raw.tone_curve_9);
    }

    /**
     * Reads the curve points from a raw resource stream and appends the filter to the end of the
     * chain.
     */
    private void addToneCurve(int id) {

        GPUImageToneCurveFilter toneCurve = new GPUImageToneCurveFilter();
        toneCurve.setFromCurveFileInputStream(mContext.getResources().openRawResource(id));
        filters.add(toneCurve);
    }

    public void addStamp(Bitmap stampLayer) {

        // A blend filter already at index 0 is dropped first, so repeated calls replace the stamp
        // instead of stacking blends, and passing null simply removes it.
        if (filters.size() > 0) {
            if (filters.get(0) instanceof  GPUImageNormalBlendFilter) {
                filters.remove(0);
            }
        }

        if (stampLayer != null) {
            GPUImageNormalBlendFilter filter = new GPUImageNormalBlendFilter();
            filter.setBitmap(stampLayer);
            // Put at index 0 so the stamp is blended in before the page's colour filters run,
            // which means those filters also change the stamp's colours.
            filters.add(0, filter);
        }
    }

    private Bitmap doFilter(Bitmap bmp) {

        if (filters.size() != 0) {
            for (int i = 0; i < filters.size(); i++) {
                // One GPUImage instance is reused, so its filter is swapped before each pass.
                mGPUImage.setFilter(filters.get(i));
                bmp = mGPUImage.getBitmapWithFilterApplied(bmp);
            }
        }
        return bmp;
    }
}
