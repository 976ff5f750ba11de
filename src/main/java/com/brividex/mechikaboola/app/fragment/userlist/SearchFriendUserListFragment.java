package com.brividex.mechikaboola.app.fragment.userlist;

import android.os.Bundle;

import com.androidquery.callback.AjaxStatus;
import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.activity.BaseActivity;
import com.brividex.mechikaboola.app.api.ApiSocialFriend;
import com.brividex.mechikaboola.app.api.CommonCallback;
import com.brividex.mechikaboola.app.model.User;
import com.brividex.mechikaboola.app.ui.EasyDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * init runs from UserListFragment.onActivityCreated. The fields below hide the parent's fields of
 * the same names.
 */
public class SearchFriendUserListFragment extends UserListFragment {

	// SNSのfriend取得
	private ApiSocialFriend mApi;
	protected CommonCallback<JSONObject> mRefreshCallback;
	protected CommonCallback<JSONObject> mMoreCallback;

	protected UserListListAdapter mAdapter;
	protected ArrayList<User> mDataSource = new ArrayList<User>();

	// ///////////////////////////////////////////////////////////////////////
	/**
	 * newInstance
	 * 
	 * @return
	 */
	public static SearchFriendUserListFragment newInstance(int type) {

		// The type is kept in the arguments rather than in a field, so it is still there when the
		// framework recreates the fragment.
		SearchFriendUserListFragment f = new SearchFriendUserListFragment();
		Bundle args = new Bundle();
		args.putInt("type", type);
		f.setArguments(args);

		return f;
	}

	// ///////////////////////////////////////////////////////////////////////
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	// ///////////////////////////////////////////////////////////////////////
	/**
	 * init
	 */
	public void init() {

		mApi = new ApiSocialFriend();

		mAdapter = new UserListListAdapter(this);

		setCallback();
		setEmptyText(getString(R.string.TimeLineNoUsersText));
		// データ読み込み
		setDataSource(false);
	}

	// //////////////////////////////////////////////////////////////////////
	/**
	 * リフレッシュ実行
	 */
	public void startRefresh() {
		// The offset is cleared before the request so that a refresh restarts at the first page.
		mApi.clearOffset();
		setDataSource(false);
	}

	// //////////////////////////////////////////////////////////////////////
	/**
	 * もっと読み込む実行
	 */
	public void startMore() {
		setDataSource(true);
	}

	// //////////////////////////////////////////////////////////////////////
	/**
	 * データ取得
	 * 
	 * @param isMore 追加読み込みかどうか
	 */
	private void setDataSource(boolean isMore) {
		// The type is read again on every request, so refresh and more loads always ask for the
		// same type.
		mApi.getForSearchFriend(getArguments().getInt("type"), isMore ? mMoreCallback : mRefreshCallback);

	}

	// ///////////////////////////////////////////////////////////////////////
	/**
	 * コールバック設定
	 */
	private void setCallback() {

		// 更新時市くろーじゃ
		mRefreshCallback = new CommonCallback<JSONObject>(
				new CommonCallback.ApiCallbackListener<JSONObject>() {
					// mDataSource is replaced before updateList because updateList appends to it.
					// Reusing the old list would stack a fresh first page onto the previous rows.
					// The adapter takes the new list at once, so a failed refresh leaves it empty
					// rather than showing old rows while more loads fill a list it never shows.
					@Override
					public void onPost(JSONObject json, AjaxStatus status, int id) {

						// 初期化
						mDataSource = new ArrayList<User>();
						mAdapter.update(mDataSource);
						// ローディング解除
						onRefreshComplete();
						// データ保持
						updateList(json, false);
						setListAdapter(mAdapter);
					}
				});

		// もっと読み込み
		mMoreCallback = new CommonCallback<JSONObject>(
				new CommonCallback.ApiCallbackListener<JSONObject>() {
					@Override
					public void onPost(JSONObject json, AjaxStatus status, int id) {

						// ローディング解除
						onMoreComplete(false);
						updateList(json, true);
					}
				});
	}

	// ///////////////////////////////////////////////////////////////////////
	/**
	 * リスト更新
	 * 
	 * @param json
	 * @param isMore 追加かどうか
	 */
	private void updateList(JSONObject json, boolean isMore) {

		// Without a "socialfriends" key nothing changes and the offset is not advanced, so the
		// next more load asks for the same page again.
		if (json != null && json.has("socialfriends")) {

			try {
				JSONArray list = json.getJSONArray("socialfriends");
				// 読み込み判定
				int count = getLimitAndCheckMore(list.length(), mApi.limit);

				// データ取得
				for (int i = 0; i < count; i++) {
					JSONObject dataJson = list.getJSONObject(i);
					// ユーザーフラグメント取得
					User u = new User(dataJson.getJSONObject("user"));
					// リスト追加
					mDataSource.add(u);
				}

				// 次にデータを読み込むときのオフセット設定
				mApi.incrementOffset();

				// リストをセット
				if (isMore)
					mAdapter.notifyDataSetChanged();
				else
					mAdapter.update(mDataSource);
			}
			catch (JSONException e) {
				e.printStackTrace();
				new EasyDialog((BaseActivity) getActivity()).show();
			}
		}
	}
}
