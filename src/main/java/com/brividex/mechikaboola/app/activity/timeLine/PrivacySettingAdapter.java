/*
 * List adapter offering two fixed privacy choices. Each row shows a title and a check mark, and
 * the check is visible only on the row that matches the current privacy code. The public privacy
 * field is read on every getView, so a caller that changes it must refresh the list to move the
 * check.
 */
package com.brividex.mechikaboola.app.activity.timeLine;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brividex.mechikaboola.R;

import java.util.ArrayList;

public class PrivacySettingAdapter extends BaseAdapter {

	private LayoutInflater mLayoutInflater;
	public int privacy;
	private ArrayList<String> mItems = new ArrayList<String>();

	// Constructor
	public PrivacySettingAdapter(Context context, int privacy) {
		mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.privacy = privacy;

		mItems = new ArrayList<String>();
		mItems.add(context.getString(R.string.MovieSharePrivacyText0));
		mItems.add(context.getString(R.string.MovieSharePrivacyText2));
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public String getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// inflate row_with_check view
		convertView = mLayoutInflater.inflate(R.layout.row_with_check, parent, false);

		// Row 0 is checked for privacy code 0 and row 1 for code 2; any other code leaves both
		// rows unchecked.
		switch (position) {
		case 0:
			convertView.findViewById(R.id.ListCheck).setVisibility(privacy == 0 ? View.VISIBLE : View.GONE);
			break;
		case 1:
			convertView.findViewById(R.id.ListCheck).setVisibility(privacy == 2 ? View.VISIBLE : View.GONE);
			break;

		}

		TextView txt = (TextView) convertView.findViewById(R.id.ListTitle);
		txt.setText(getItem(position));

		return convertView;
	}

}
