/*
 * Binds users to rows that show an icon, name, profile and check mark, and toggles selection when
 * a row is clicked. The selection is the ArrayList passed in as selected: rows are added to it and
 * removed from it in place, so the caller's list reflects every change. The signed-in user is
 * always locked in. When not creating, users whose ids are in currentMember are also locked in.
 * Locked rows show as checked and do not respond to clicks. update() swaps in a new list of users
 * to display.
 */
package com.brividex.mechikaboola.app.activity.album;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.App;
import com.brividex.mechikaboola.app.model.User;
import com.brividex.mechikaboola.app.ui.Icon;
import com.brividex.mechikaboola.app.ui.UserIcon;

import java.util.ArrayList;

public class SelectMemberAdapter extends BaseAdapter {
	/**
	 * Rows to display; update() replaces the list object rather than copying into it.
	 */
	private ArrayList<User> mItems = new ArrayList<User>();
	private LayoutInflater mLayoutInflater;
	/**
	 * Same list object as the caller passed in, so changes made here are visible to the caller.
	 */
	private ArrayList<User> mMember;        //選択したMember
    /**
     * Ids of existing members; read only when mIsCreate is false.
     */
    private ArrayList<Integer> mCurrentMember;
	private boolean mIsCreate;

	/**
	 * Caches row subviews in the row's tag, so recycled rows skip findViewById.
	 */
	private static class ViewHolder {
		Icon     inCheck;
		UserIcon inUserIcon;
		TextView inUserName;
		TextView inUserProfile;
	}

	public SelectMemberAdapter(Context context, ArrayList<User> selected, boolean isCreate, ArrayList<Integer> currentMember) {
		super();
		mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mIsCreate = isCreate;
		mMember  = selected;
        mCurrentMember = currentMember;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public User getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change whenever update() supplies a new list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.row_select_member_list, parent, false);
			holder = new SelectMemberAdapter.ViewHolder();
			holder.inCheck       = (Icon)     convertView.findViewById(R.id.SelectMemberCheck);
			holder.inUserIcon    = (UserIcon) convertView.findViewById(R.id.SelectMemberUserIcon);
			holder.inUserName    = (TextView) convertView.findViewById(R.id.SelectMemberUserName);
			holder.inUserProfile = (TextView) convertView.findViewById(R.id.SelectMemberUserProfile);
			// AQuery looks up clickItem by name, so renaming that method breaks row clicks. It is
			// registered once, when the row is inflated.
			new AQuery(convertView).clicked(this, "clickItem");
			convertView.setTag(holder);
		} else {
			holder = (SelectMemberAdapter.ViewHolder)convertView.getTag();
		}

		User data = getItem(position);
		holder.inUserIcon.setUrl(data.getIcon());
		holder.inUserName.setText(data.getName());
		holder.inUserProfile.setText(data.getProfile());
        // Locked users show as checked, and the row is made unclickable so clickItem never toggles
        // them.
        if (isGuardUser(data.getId())) {
            holder.inCheck.setEnabled(true);
            convertView.setClickable(false);
        } else {
            holder.inCheck.setEnabled(isSelected(data.getId()));
            convertView.setClickable(true);
        }
		// Rewritten on every bind because recycled rows show different positions; clickItem reads
		// it back.
		convertView.setTag(R.string.position, position);
		return convertView;
	}

	private boolean isGuardUser(int userId) {
		// Example: when editing with currentMember [5, 8], user 8 is locked. When creating, only
		// the signed-in user is locked.
		return App.isMyId(userId) ? true : (!mIsCreate ? mCurrentMember.contains(userId) : false);
	}

	public void update(ArrayList<User> items) {
		mItems = items;
		notifyDataSetChanged();
	}

	public void clickItem(View v) {
		int position = (Integer) v.getTag(R.string.position);
		User u = getItem(position);

		// 選択したMemberに追加・削除
		if (isSelected(u.getId())) {
			removeSelected(u.getId());
		} else {
			mMember.add(u);
		}
		notifyDataSetChanged();
	}

	// 同一IDが選択したMemberに存在するかチェック
	private boolean isSelected(int id) {
		ArrayList<User> selects = mMember;
		int count = selects.size();
		for (int i=0; i < count; i++) {
			if (id == selects.get(i).getId()) return true; 
		}
		return false;
	}

	// 同一IDを選択したMemberから削除する
	private void removeSelected(int id) {
		ArrayList<User> selects = mMember;
		int count = selects.size();
		for (int i=0; i < count; i++) {
			if (id == selects.get(i).getId()) {
				// Removes only the first match; break also stops the loop before the shrunken list
				// is indexed past its end.
				mMember.remove(i);
			    break;	
			} 
		}
	}
}
