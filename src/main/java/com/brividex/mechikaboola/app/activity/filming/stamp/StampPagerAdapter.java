/*
 * Shows stamp pages in a pager, one page per inner list of stamps, each page inflated from one
 * layout and filled through AQuery. A single empty page shows the download area; otherwise stamps
 * go into up to 18 numbered image slots in rows of six, and each stamp's size counts toward a row
 * width of 6. Slots and spacers are looked up by building resource id names from the slot number.
 * Pages are views, so each one is added to and removed from the container directly, and every page
 * is rebuilt whenever the data set changes.
 */
package com.brividex.mechikaboola.app.activity.filming.stamp;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.model.Stamp;

import java.util.ArrayList;

public class StampPagerAdapter extends PagerAdapter {
	private Context mContext;
	private LayoutInflater mLayoutInflater;
	/**
	 * Outer list is the pages, inner list the stamps on one page; the list is held as passed, not
	 * copied.
	 */
	private ArrayList<ArrayList<Stamp>> mItems;

	public StampPagerAdapter(Context context, ArrayList<ArrayList<Stamp>> items) {
		super();
		mContext = context;
		mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mItems = items;
	}

	@Override
	public int getCount() {
		return mItems.size();

	}

	@Override
	public boolean isViewFromObject(View v, Object o) {
		// instantiateItem returns the page view itself as the key, so identity comparison is
		// enough.
		return v == o;

	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = mLayoutInflater.inflate(R.layout.page_stamp_list, container, false);
		AQuery $v = new AQuery(view);

		// Only a lone empty page counts as "nothing downloaded"; an empty page among several takes
		// the else branch.
		if (mItems.size()==1&&mItems.get(position).size()==0) {
			($v.find(R.id.StampListDownloadArea)).visible();
			($v.find(R.id.StampListArea)).gone();
		} else {
			($v.find(R.id.StampListDownloadArea)).gone();
			($v.find(R.id.StampListArea)).visible();

			ArrayList<Stamp> items = mItems.get(position);
			int totalSize = 0;
			int itemCount = 0;
			// totalSize is the width used in the current row of six slots; a stamp is placed only
			// while it is below 6. For example, sizes 2, 2, 2 fill slots 1 to 3, slots 4 to 6 stay
			// empty, and the next stamp starts slot 7.
			for (int i = 0; i < 18; i++) {

				// At the start of each row (slots 1, 7, 13) the row's leading spacer, named with
				// an "s" suffix, is shown.
				if (totalSize == 0) {
					int spaceId = mContext.getResources().getIdentifier("StampListSpace" + (i + 1) + "s", "id", mContext.getPackageName());
					$v.find(spaceId).visible();
				}

				if (totalSize < 6) {

					Stamp s = items.get(itemCount);
					int imageId = mContext.getResources().getIdentifier("StampList" + (i + 1), "id", mContext.getPackageName());
					// The tag is the stamp's index within this page, not within all stamps.
					$v.id(imageId).image(s.getFrame2Path()).visible().tag(itemCount).height(s.getHeight()).background(s.getBackground());

					int spaceId = mContext.getResources().getIdentifier("StampListSpace" + (i + 1), "id", mContext.getPackageName());
					$v.find(spaceId).visible();

					totalSize += s.getSize();
					itemCount++;

				}

				// Reset after every sixth slot so the next row starts empty.
				if ((i + 1) % 6 == 0) {
					totalSize = 0;
				}
				// Stops once every stamp on the page is placed; stamps beyond what 18 slots hold
				// are not shown.
				if (!(items.size() > itemCount)) {
					break;
				}
			}
			container.addView(view);
			return view;
		}

		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public int getItemPosition(Object object) {

		// POSITION_NONE makes the pager drop and rebuild every page on notifyDataSetChanged.
		return POSITION_NONE;
	}
}
