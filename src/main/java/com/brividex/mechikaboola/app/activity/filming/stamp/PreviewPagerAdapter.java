/*
 * Supplies one ImageView per scene to a ViewPager, showing the scene thumbnail with its stamps
 * drawn on it. Built views are cached in mViewHolder and reused when a page is instantiated again.
 * updateData rebuilds one cached page, and because getItemPosition returns POSITION_NONE, a later
 * notifyDataSetChanged makes the pager instantiate its pages again from the cache.
 */
package com.brividex.mechikaboola.app.activity.filming.stamp;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brividex.mechikaboola.app.model.Filming;
import com.brividex.mechikaboola.app.model.Stamp;
import com.brividex.mechikaboola.app.util.ImageUtil;

import java.io.File;
import java.util.ArrayList;

public class PreviewPagerAdapter extends PagerAdapter {
    private Context mContext;
    private Filming mFilming;

    /**
     * Entries are kept after destroyItem so pages can be reused.
     */
    private ArrayList<ImageView> mViewHolder = new ArrayList<>();

    public PreviewPagerAdapter(Context context, Filming filming) {
        mContext = context;
        mFilming = filming;
    }

    /**
     * updatePosition must already be cached, since set() past the end of the list throws.
     */
    public void updateData(Filming filming, int updatePosition) {
        mFilming = filming;
        ImageView view = makeImageView(updatePosition);
        mViewHolder.set(updatePosition, view);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView view;
        if (position < mViewHolder.size()) {
            view = mViewHolder.get(position);
        }
        else {
            view = makeImageView(position);
            mViewHolder.add(view);
        }
        container.addView(view);
        return view;
    }

    private ImageView makeImageView(int position) {
        File imageFile = mFilming.getSceneThumFile(position);
        ArrayList<Stamp> stamps = mFilming.getOneScene(position).getStamps();
        ImageView view = new ImageView(mContext);
        view.setImageBitmap(ImageUtil.makeThumWithStamp(imageFile.getPath(), stamps));
        // The context must be a StampActivity, because a tap casts it to call goEdit.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((StampActivity) mContext).goEdit();
            }
        });
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return mFilming.getScenesCount();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        return PagerAdapter.POSITION_NONE;
    }
}
