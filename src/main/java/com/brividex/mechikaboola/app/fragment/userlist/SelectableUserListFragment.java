/*
 * Shows a list of users that can be picked, loaded in pages through ApiUserList, optionally
 * filtered by a search key, and hands the picked users back through getSelectedList.
 * onActivityCreated reads the arguments that newInstance packed. In edit mode it shows the
 * passed-in selected users with no request; in create mode it starts the first load. Refresh and
 * more loads both feed updateList: a refresh first swaps in a new mDataSource, a more load appends
 * to the current one, and each page that parses advances the API offset. Selection state lives in
 * the adapter.
 */
package com.brividex.mechikaboola.app.fragment.userlist;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.androidquery.callback.AjaxStatus;
import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.activity.BaseActivity;
import com.brividex.mechikaboola.app.activity.profile.ProfileActivity;
import com.brividex.mechikaboola.app.api.ApiUserList;
import com.brividex.mechikaboola.app.api.CommonCallback;
import com.brividex.mechikaboola.app.fragment.BaseListFragment;
import com.brividex.mechikaboola.app.model.User;
import com.brividex.mechikaboola.app.ui.EasyDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectableUserListFragment extends BaseListFragment {

	// API Instance
	protected ApiUserList mApi;
	// Callback
	protected CommonCallback<JSONArray> mRefreshCallback;
	protected CommonCallback<JSONArray> mMoreCallback;
	// Adapter
	protected SelectableUserListListAdapter mAdapter;
	// DataSource
	protected ArrayList<User> mDataSource = new ArrayList<User>();
	// search
	private String mSearchKey;

	// ///////////////////////////////////////////////////////////////////////
	/**
	 * newInstance
	 * 
	 * @return
	 */
	public static SelectableUserListFragment newInstance(int type, int id,
			boolean isCreate, ArrayList<User> selectedUserList, ArrayList<Integer> currentUserIdList) {

		SelectableUserListFragment f = new SelectableUserListFragment();
		Bundle args = new Bundle();
		args.putInt("type", type);
		args.putInt("id", id);
		args.putBoolean("isCreate", isCreate);
		// The two lists travel as Serializable, and onActivityCreated casts them back, so the
		// element types must stay User and Integer.
		args.putSerializable("selectedUserList", selectedUserList);
		args.putSerializable("currentUserIdList", currentUserIdList);
		f.setArguments(args);

		return f;
	}

	// ///////////////////////////////////////////////////////////////////////
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		// From here on, getArguments must return the Bundle that newInstance built, or the reads
		// below find default values.
		useDividers();
		// update時リフレッシュ禁止
		isEnableRefresh = false;

		// パラメータ取得
		Bundle b = getArguments();
		int type = b.getInt("type");
		int id = b.getInt("id");
		boolean isCreate = b.getBoolean("isCreate");
		ArrayList<User> selectedUserList = (ArrayList<User>) b.getSerializable("selectedUserList");
		ArrayList<Integer> currentUserIdList = (ArrayList<Integer>) b.getSerializable("currentUserIdList");

		// API初期化
		mApi = new ApiUserList(type, id, (BaseActivity) getActivity());
		// Adapter初期化
		mAdapter = new SelectableUserListListAdapter(this, isCreate, selectedUserList, currentUserIdList);

		// コールバック初期化
		setCallback();

		// リスト初期化(新規作成ならユーザーが取得されるまで空の状態)
		if (!isCreate) {
			// もっと読み込み中止
			setHasMore(false);
			setListAdapter(mAdapter);
			// In edit mode the shown rows and the adapter's selectedUserList are one list object,
			// so a tap that removes or adds a selection also removes or adds a row here.
			mDataSource = selectedUserList;
			mAdapter.update(mDataSource);
			// No request runs in edit mode, so the loading state is ended by hand.
			onRefreshComplete();
		}
		else
			setDataSource(false);

		// メッセージ
		setEmptyText(getString(R.string.TimeLineNoUsersText));
	}

	// ///////////////////////////////////////////////////////////////////////
	/**
	 * 検索
	 * 
	 * @param key
	 */
	public void search(String key) {
		// A null key throws here. An empty key is ignored, so once mSearchKey is set, every later
		// refresh or more load goes through getSearch.
		if (!key.isEmpty()) {
			mSearchKey = key;
			startRefresh();
		}
	}

	public ArrayList<User> getSelectedList() {
		// Returns the adapter's own list object, which taps keep changing, and not a snapshot.
		return mAdapter.selectedUserList;
	}

	// ///////////////////////////////////////////////////////////////////////
	/**
	 * 更新
	 */
	public void startRefresh() {
		// The offset is cleared before the request so the refresh asks for the first page again.
		mApi.clearOffset();
		setDataSource(false);
	}

	// ///////////////////////////////////////////////////////////////////////
	/**
	 * 追加読み込み実行
	 */
	public void startMore() {
		setDataSource(true);
	}

	// ///////////////////////////////////////////////////////////////////////
	/**
	 * データ取得
	 * 
	 * @param isMore 追加読み込みかどうか
	 */
	private void setDataSource(boolean isMore) {

		// 検索文字あり
		if (mSearchKey != null && !mSearchKey.isEmpty())
			mApi.getSearch(mSearchKey, isMore ? mMoreCallback : mRefreshCallback);
		// それ以外
		else
			mApi.get(isMore ? mMoreCallback : mRefreshCallback);
	}

	// ///////////////////////////////////////////////////////////////////////
	/**
	 * コールバック設定
	 */
	private void setCallback() {

		// 更新時
		mRefreshCallback = new CommonCallback<JSONArray>(
				new CommonCallback.ApiCallbackListener<JSONArray>() {
					// mDataSource is replaced before updateList because updateList appends to it.
					// The adapter takes the new list at once, so a failed refresh leaves it empty
					// rather than showing old rows while more loads fill a list it never shows.
					@Override
					public void onPost(JSONArray json, AjaxStatus status, int id) {

						// 初期化
						mDataSource = new ArrayList<User>();
						mAdapter.update(mDataSource);
						// ローディング解除
						onRefreshComplete();
						// データ保持
						updateList(json, false);
						// The adapter is attached only after the first page is in it.
						setListAdapter(mAdapter);
					}
				});

		// もっと読み込み
		mMoreCallback = new CommonCallback<JSONArray>(
				new CommonCallback.ApiCallbackListener<JSONArray>() {
					@Override
					public void onPost(JSONArray json, AjaxStatus status, int id) {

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
	private void updateList(JSONArray json, boolean isMore) {

		// A null array leaves mDataSource and the offset as they were, so a later more load asks
		// for the same page again.
		if (json != null) {

			try {
				// 読み込み判定
				int count = getLimitAndCheckMore(json.length(), mApi.limit);

				// データ取得
				for (int i = 0; i < count; i++) {
					// Each entry must be an object that holds a "user" object. If one is missing,
					// a JSONException skips the offset step, but the users already added stay in
					// mDataSource.
					JSONObject dataJson = json.getJSONObject(i);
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
				// The cast assumes the host activity is a BaseActivity.
				new EasyDialog((BaseActivity) getActivity()).show();
			}
		}
	}

	// ///////////////////////////////////////////////////////////////////////
	/**
	 * リストの項目タップ時
	 * 
	 * @param v
	 */
	public void clickList(View v) {

		// Reads the Integer stored under R.string.position on the tapped view and passes it to the
		// profile screen as userId.
		int userId = (Integer) v.getTag(R.string.position);
		Intent i = new Intent(getActivity(), ProfileActivity.class);
		i.putExtra("userId", userId);
		getActivity().startActivity(i);
	}

}
