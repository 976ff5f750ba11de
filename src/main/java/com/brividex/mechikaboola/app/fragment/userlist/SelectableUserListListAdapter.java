/*
 * Draws one row per user with a check icon and toggles that user's selection when the row is
 * tapped. Rows come from mItems, which update replaces. The selection lives in selectedUserList,
 * which the fragment passes in and reads back through the same reference. Guard users are the
 * current user and, when editing, existing members: they always show the check enabled and get a
 * non-clickable row. Each row view keeps its ViewHolder as its plain tag and its position under
 * R.string.position, and clickItem reads that position back.
 */
package com.brividex.mechikaboola.app.fragment.userlist;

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

public class SelectableUserListListAdapter extends BaseAdapter {

	private ArrayList<User> mItems;
	private LayoutInflater mLayoutInflater;
	private SelectableUserListFragment mParentFragment;
	/**
	 * Public and shared by reference with the fragment, so changes made here are what
	 * getSelectedList returns.
	 */
	public ArrayList<User> selectedUserList;
	private boolean mIsCreate;
	/**
	 * Only read when mIsCreate is false.
	 */
	private ArrayList<Integer> mCurrentMember;

	// ///////////////////////////////////////////////////////////////////////
	/**
	 * constructer
	 * 
	 * @param f
	 */
	public SelectableUserListListAdapter(SelectableUserListFragment f, boolean isCreate,
			ArrayList<User> selectedUserList, ArrayList<Integer> currentUserIdList) {

		mItems = new ArrayList<User>();
		mParentFragment = f;
		// The fragment must already be attached, since getActivity is used here.
		mLayoutInflater = (LayoutInflater) mParentFragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mIsCreate = isCreate;
		this.selectedUserList = selectedUserList;
		mCurrentMember = currentUserIdList;
	}

	// /////////////////////////////////////////////////////////////////////
	/**
	 * 更新
	 * 
	 * @param items
	 */
	public void update(ArrayList<User> items) {
		// Keeps the caller's list itself, so items the fragment later appends show up after the
		// next notifyDataSetChanged.
		mItems = items;
		this.notifyDataSetChanged();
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		// 初期化時
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.row_select_member_list, parent, false);
			// 例によってviewholder
			holder = new ViewHolder();
			// 以下、holderにviewを保持(holderがなければ毎回取得してしまうので)
			holder.inCheck = (Icon) convertView.findViewById(R.id.SelectMemberCheck);
			holder.inUserIcon = (UserIcon) convertView.findViewById(R.id.SelectMemberUserIcon);
			holder.inUserName = (TextView) convertView.findViewById(R.id.SelectMemberUserName);
			holder.inUserProfile = (TextView) convertView.findViewById(R.id.SelectMemberUserProfile);

			AQuery query = new AQuery(convertView);
			// AQuery looks up clickItem by name, so renaming that method breaks the tap without a
			// compile error.
			query.clicked(this, "clickItem");

			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}

		// View要素へ値セット
		User data = getItem(position);
		holder.inUserIcon.setUrl(data.getIcon());
		holder.inUserName.setText(data.getName());
		holder.inUserProfile.setText(data.getProfile());
		// Example: in edit mode with current members [5, 9], a row for user 9 shows as checked
		// whatever selectedUserList holds.
		if (isGuardUser(data.getId())) {
			holder.inCheck.setEnabled(true);
			convertView.setClickable(false);
		}
		else {
			holder.inCheck.setEnabled(isSelected(data.getId()));
			convertView.setClickable(true);
		}
		// タップ時に参照する位置
		convertView.setTag(R.string.position, position);

		return convertView;
	}

	// ///////////////////////////////////////////////////////////////////////
	/**
	 * アイテムをタップされたときの処理
	 * 
	 * @param v
	 */
	public void clickItem(View v) {

		// タップ位置情報の取得
		int position = (Integer) v.getTag(R.string.position);
		User u = getItem(position);
		// 選択済みかどうか

		if (isSelected(u.getId())) {
			// Removing or adding by id keeps at most one entry per user when taps alternate.
			removeSelected(u.getId());
		}
		else {
			selectedUserList.add(u);
		}
		// Redraws every row so the check icons follow the new selection.
		notifyDataSetChanged();
	}

	/**
	 * Checks the current user first, so that user is guarded in create mode too, where the member
	 * list is not read.
	 */
	private boolean isGuardUser(int userId) {
		// 自分のユーザーならおk
		if (App.isMyId(userId))
			return true;

		// 作成以外の場合, memberListと比較
		if (!mIsCreate)
			return mCurrentMember.contains(userId);

		return false;
	}

	// ///////////////////////////////////////////////////////////////////////
	/**
	 * リストユニット
	 */
	private static class ViewHolder {
		Icon inCheck;
		UserIcon inUserIcon;
		TextView inUserName;
		TextView inUserProfile;
	}

	// ///////////////////////////////////////////////////////////////////////
	/**
	 * 選択済みかどうか
	 * 
	 * @param id
	 * @return
	 */
	private boolean isSelected(int id) {

		boolean flg = false;
		ArrayList<User> selects = selectedUserList;
		int count = selects.size();

		for (int i = 0; i < count; i++) {
			// Users match by id, not by object, because the selected list may hold separate User
			// objects from the shown rows.
			if (id == selects.get(i).getId()) {
				flg = true;
				break;
			}
		}

		return flg;
	}

	// ///////////////////////////////////////////////////////////////////////
	/**
	 * 選択済とから外す
	 * 
	 * @param id
	 */
	private void removeSelected(int id) {

		ArrayList<User> selects = selectedUserList;
		int count = selects.size();

		for (int i = 0; i < count; i++) {
			if (id == selects.get(i).getId()) {
				selectedUserList.remove(i);
				// Stops at the first match, so the index does not shift past a removed element. If
				// an id is listed twice, only its first copy goes.
				break;
			}
		}
	}

}
