/*
 * Binds a list of User objects to rows that show an icon, a name, a profile and a follow button,
 * and recycles row views through a ViewHolder kept in each row's tag. The owning UserListFragment
 * supplies the activity used to get the inflater, and it receives row clicks through its clickList
 * method. The adapter listens to every row's FollowButton and writes follow changes back into the
 * list. update replaces the list and redraws, and getView always reads from the list supplied
 * last.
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
import com.brividex.mechikaboola.app.ui.FollowButton;
import com.brividex.mechikaboola.app.ui.UserIcon;

import java.util.ArrayList;

public class UserListListAdapter extends BaseAdapter implements FollowButton.FollowListener {
	
	/** リスト */
	private ArrayList<User> mItems = new ArrayList<User>();
	/** レイアウトインフレータ */
	private LayoutInflater mLayoutInflater;
	/** 親 */
	private UserListFragment mParentFragment;
	
	/**
	 * コンストラクタ。
	 * @param parent 親
	 */
	public UserListListAdapter(UserListFragment parent) {
		super();
		
		mParentFragment = parent;
		mLayoutInflater = (LayoutInflater)parent.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * リストの更新。
	 * @param items ユーザリスト
	 */
	public void update(ArrayList<User> items) {
		// The caller's list is kept by reference, so later changes to it show up here; a null list
		// would make getCount throw.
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
		// Row ids are positions, so an id does not stay with a user across updates.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// 静的クラス
		ViewHolder holder;
		
		// 最初
		if (convertView == null) 
	    {
			// 取得
			convertView = mLayoutInflater.inflate(R.layout.row_user_list, parent, false);
			
			holder = new ViewHolder();
			holder.inUserIcon = (UserIcon)convertView.findViewById(R.id.UserListUserIcon);
			holder.inUserName = (TextView)convertView.findViewById(R.id.UserListUserName);
			holder.inUserProfile = (TextView)convertView.findViewById(R.id.UserListUserProfile);
			holder.inFollow = (FollowButton)convertView.findViewById(R.id.UserListFollow);
			
			// The listener is set only when a row is inflated, because recycled rows keep their
			// holder and the listener with it.
			holder.inFollow.setListener(this);
			
			convertView.setTag(holder);
	    }
		else {
			holder = (ViewHolder)convertView.getTag();
	    }
		
		// データ
		final User data = getItem(position);
		
		holder.inUserIcon.setUrl(data.getIcon());
		holder.inUserName.setText(data.getName());
		holder.inUserProfile.setText(data.getProfile());
		// 自分ならフォローボタン無し
		if(App.isMyId(data.getId())) {
			holder.inFollow.setVisibility(View.GONE);
		}
		// フォローボタン有り
		else {
			// Visibility is reset here because a recycled row may have been hidden while it showed
			// the current user.
			holder.inFollow.setVisibility(View.VISIBLE);
			holder.inFollow.setFollowInfo(data.getId(), data.getIsFollowed());
		}
		
		// タグ
		convertView.setTag(R.string.position, data.getId());
		
		// イベント
		AQuery aq = new AQuery(convertView);
		// On click, AQuery calls the fragment's clickList method by name, and the user id stored
		// under the R.string.position key travels with the clicked view.
		aq.clicked(mParentFragment, "clickList");
		
		return convertView;
	}
	
	/** UI保持クラス */
	private static class ViewHolder {
		/** ユーザアイコン */
		UserIcon inUserIcon;
		/** ユーザ名 */
		TextView inUserName;
		/** プロフィール */
		TextView inUserProfile;
		/** フォローボタン */
		FollowButton inFollow;
	}

	@Override
	public void changeFollowState(int userId, boolean isFollowed) {
		
		// フォロー情報変更
		int count = getCount();
		for (int i=0; i<count; i++) {
			// Every entry with the matching id is updated, so duplicate entries stay consistent.
			// Rows pick up the new state the next time getView binds them.
			if (userId==getItem(i).getId()) {
				mItems.get(i).setIsFollowed(isFollowed);
			}
		}
	}
}
