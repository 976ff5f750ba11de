/*
 * Supplies a grid with one square UserIcon per album member, sized so seven fit across the screen.
 * The activity passes its member list through setData, which keeps that same list object and
 * refreshes the grid.
 */
package com.brividex.mechikaboola.app.activity.album;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.brividex.mechikaboola.app.App;
import com.brividex.mechikaboola.app.model.User;
import com.brividex.mechikaboola.app.ui.UserIcon;

import java.util.ArrayList;

public class EditAlbumMemberAdapter extends BaseAdapter {
	
	private Context mContext;
	private ArrayList<User> mMembers = new ArrayList<User>();
	
	//define
	private int mIconSize;
	private int mPadding;
	
	
	public EditAlbumMemberAdapter(Context context) {
		mContext = context;
		mPadding = App.dpToPx(3);		
		
		int col = 7;
		// For example, 1080 px wide at 3x density: (1080 - 153) / 7 = 132 px per icon.
		mIconSize = (App.displayWidth - App.dpToPx(51)) / col;
	}
	
	public void setData(ArrayList<User> members){
		mMembers = members;
		notifyDataSetChanged();
	}

	@Override
	public long getItemId(int position){
		// Every row reports id 0.
		return 0;
	}

	@Override
	public User getItem(int position){
		return mMembers.get(position);
	}
	
	@Override
	public int getCount(){
		return mMembers.size();
	}
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		UserIcon icon;
		
		// New icons get size, padding and background once; recycled ones keep these and only have
		// their URL replaced.
		if (convertView == null) {
			icon = new UserIcon(mContext);
			icon.setLayoutParams(new AbsListView.LayoutParams(mIconSize, mIconSize));
			icon.setPadding(mPadding, mPadding, mPadding, mPadding);
			icon.setBackgroundColor(Color.WHITE);
		}else{
			icon = (UserIcon) convertView;
		}
		
		User u = getItem(position);
		icon.setUrl(u.getIcon());
		return icon;
	}
}
