package com.brividex.mechikaboola.app.fragment.userlist;

import android.os.Bundle;

import com.androidquery.callback.AjaxStatus;
import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.activity.BaseActivity;
import com.brividex.mechikaboola.app.api.ApiRecommendUserList;
import com.brividex.mechikaboola.app.api.ApiSocialFriend;
import com.brividex.mechikaboola.app.api.CommonCallback;
import com.brividex.mechikaboola.app.model.User;
import com.brividex.mechikaboola.app.ui.EasyDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends UserListFragment, whose onActivityCreated calls init(), so the init below runs from
 * there. The fields below hide the parent's fields of the same names, and the code in this class
 * uses only its own copies.
 */
public class RecommendUserListFragment extends UserListFragment {

	// 推奨リスト取得
	private ApiRecommendUserList mRecommendApi;
	private CommonCallback<JSONArray> mRecommendCallback;
	// recommendリスト
	private ArrayList<User> mRecommendList = new ArrayList<User>();
	// SNSのfriend取得
	private ApiSocialFriend mSocialFriendApi;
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
	public static RecommendUserListFragment newInstance() {
		return new RecommendUserListFragment();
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

		// Order: the recommend list loads first. Its callback fills mRecommendList and then starts
		// the friend load, so friends always come after the recommended users.
		mRecommendApi = new ApiRecommendUserList();
		mSocialFriendApi = new ApiSocialFriend();

		mAdapter = new UserListListAdapter(this);

		// Must run before the get call below, because mRecommendCallback stays null until
		// setCallback assigns it.
		setCallback();
		// リスト取得
		mRecommendApi.get(mRecommendCallback);

		setEmptyText(getString(R.string.TimeLineNoUsersText));
		setHasMore(false);
	}

	// //////////////////////////////////////////////////////////////////////
	/**
	 * リフレッシュ実行
	 */
	public void startRefresh() {
		// The offset is cleared before the request so that a refresh starts again from the first
		// page.
		mSocialFriendApi.clearOffset();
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
		mSocialFriendApi.getForRecommend(isMore ? mMoreCallback
				: mRefreshCallback);
	}

	// ///////////////////////////////////////////////////////////////////////
	/**
	 * コールバック設定
	 */
	private void setCallback() {

		// 推奨リスト読み込み
		mRecommendCallback = new CommonCallback<JSONArray>(
				new CommonCallback.ApiCallbackListener<JSONArray>() {
					@Override
					public void onPost(JSONArray json, AjaxStatus status, int id) {

						// 初期化
						mDataSource = new ArrayList<User>();
						// ローディング解除
						onRefreshComplete();
						// データ保持
						setRecommendList(json);
						// Attached only after setRecommendList has filled the list and started the
						// friend load.
						setListAdapter(mAdapter);
					}
				});

		// 更新時市くろーじゃ
		mRefreshCallback = new CommonCallback<JSONObject>(
				new CommonCallback.ApiCallbackListener<JSONObject>() {
					@Override
					public void onPost(JSONObject json, AjaxStatus status, int id) {

						// 推奨リストを元に作り直す(推奨リスト自体は変更しない)
						mDataSource = new ArrayList<User>(mRecommendList);
						mAdapter.update(mDataSource);

						// mDataSource was rebuilt just above as a copy, and the adapter shows it
						// even if this refresh fails. The friends that updateList appends
						// therefore land after the recommended users and never in mRecommendList
						// itself.
						onRefreshComplete();
						updateList(json, false);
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
	 * 取得したjsonArrayからArrayListへ変換
	 * 
	 * @param json
	 */
	private void setRecommendList(JSONArray json) {

		// A null result leaves the list empty and skips the friend load. Nothing more is fetched
		// until startRefresh runs again.
		if (json == null)
			return;

		try {

			// データ取得
			int count = json.length();

			// Each entry must hold a "user" object. On a JSONException, users parsed before the
			// failure stay in mRecommendList and the friend load is skipped.
			for (int i = 0; i < count; i++) {
				JSONObject dataJson = json.getJSONObject(i);
				// ユーザーフラグメント取得
				User u = new User(dataJson
						.getJSONObject("user"));
				// リスト追加
				mRecommendList.add(u);
			}

			// もっと読み込み中止
			setHasMore(false);

			// リスト更新
			mDataSource = mRecommendList;
			// From here until the friend refresh returns, mDataSource and mRecommendList are the
			// same object.
			mAdapter.update(mDataSource);

			// 次の読み込み
			startRefresh();

		} catch (JSONException e) {
			e.printStackTrace();
			new EasyDialog((BaseActivity) getActivity()).show();
		}
	}

	// ///////////////////////////////////////////////////////////////////////
	/**
	 * リスト更新
	 * 
	 * @param json
	 * @param isMore 追加かどうか
	 */
	private void updateList(JSONObject json, boolean isMore) {

		if (json != null && json.has("socialfriends")) {

			try {
				JSONArray list = json.getJSONArray("socialfriends");
				// 読み込み判定
				int count = getLimitAndCheckMore(list.length(), mSocialFriendApi.limit);

				// データ取得
				for (int i = 0; i < count; i++) {
					JSONObject dataJson = list.getJSONObject(i);
					// ユーザーフラグメント取得
					User u = new User(dataJson.getJSONObject("user"));
					// リスト追加
					mDataSource.add(u);
				}

				// 次にデータを読み込むときのオフセット設定
				mSocialFriendApi.incrementOffset();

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
