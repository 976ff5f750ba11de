/*
 * Loads a paged list of users of a given type through ApiUserList, with an optional search key and
 * a one-shot viewer mode. onActivityCreated calls init, which reads the Bundle from newInstance,
 * builds the API, adapter and callbacks, sends the first request and sets the empty message.
 * setDataSource picks one of three requests. The viewer type always uses getViewer. Otherwise a
 * non-empty searchKey uses getSearch, and anything else uses get. The refresh and more callbacks
 * share updateList, where a refresh starts a fresh mDataSource, a more load appends to it, and the
 * viewer callback reads a "viewer" array once and turns paging off. Subclasses in this package
 * replace init, startRefresh and startMore.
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

public class UserListFragment extends BaseListFragment {

	// API Instance
	protected ApiUserList mApi;
	// Callback
	protected CommonCallback<JSONArray> mRefreshCallback;
	protected CommonCallback<JSONArray> mMoreCallback;
	protected CommonCallback<JSONObject> mViewerCallback;
	// Adapter
	protected UserListListAdapter mAdapter;
	// DataSource
	protected ArrayList<User> mDataSource = new ArrayList<User>();
	// Search
	public String searchKey;

	// ///////////////////////////////////////////////////////////////////////
	/**
	 * newInstance
	 * 
	 * @return
	 */
	public static UserListFragment newInstance(int type) {
		// The short overloads fill in id 0 and an empty text. For an empty text, init uses the
		// default no-users message.
		return newInstance(type, 0, "");
	}

	public static UserListFragment newInstance(int type, String emptyText) {
		return newInstance(type, 0, emptyText);
	}

	public static UserListFragment newInstance(int type, int id) {
		return newInstance(type, id, "");
	}

	public static UserListFragment newInstance(int type, int id, String emptyText) {

		UserListFragment f = new UserListFragment();
		Bundle args = new Bundle();
		args.putInt("type", type);
		args.putInt("id", id);
		args.putString("empty", emptyText);
		f.setArguments(args);

		return f;
	}

	// ///////////////////////////////////////////////////////////////////////
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		useDividers();
		// init runs here, so the arguments and the activity are both available when it builds the
		// API.
		init();
	}

	// ///////////////////////////////////////////////////////////////////////
	/**
	 * 初期化
	 */
	protected void init() {

		// パラメータ取得
		Bundle b = getArguments();
		int type = b.getInt("type");
		int id = b.getInt("id");
		String emptyTxt = b.getString("empty");

		// API初期化
		mApi = new ApiUserList(type, id, (BaseActivity) getActivity());
		// Adapter初期化
		mAdapter = new UserListListAdapter(this);

		// コールバック初期化
		setCallback();

		// データ取得
		setDataSource(false);

		// メッセージ
		if (emptyTxt.isEmpty())
			emptyTxt = getString(R.string.TimeLineNoUsersText);
		// Set after the request is sent; the message applies whenever the list has no rows.
		setEmptyText(emptyTxt);
	}

	// ///////////////////////////////////////////////////////////////////////
	/**
	 * 検索
	 * 
	 * @param key
	 */
	public void search(String key) {
		// A null key throws here and an empty key is ignored, so a search cannot be cleared
		// through this method.
		if (!key.isEmpty()) {
			searchKey = key;
			startRefresh();
		}
	}

	// ///////////////////////////////////////////////////////////////////////
	/**
	 * 更新
	 */
	public void startRefresh() {
		// Clearing the offset first makes the refresh ask for the first page.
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

		// 閲覧者リスト
		if (getArguments().getInt("type") == ApiUserList.TYPE_VIEWER) {
			// The viewer request ignores isMore and the offset and always delivers to the viewer
			// callback.
			mApi.getViewer(mViewerCallback);
		}
		// 検索文字あり
		else if (searchKey != null && !searchKey.isEmpty()) {
			mApi.getSearch(searchKey, isMore ? mMoreCallback : mRefreshCallback);
		}
		// それ以外
		else {
			mApi.get(isMore ? mMoreCallback : mRefreshCallback);
		}
	}

	// ///////////////////////////////////////////////////////////////////////
	/**
	 * コールバック設定
	 */
	private void setCallback() {

		// 更新時市くろーじゃ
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
						// The adapter is attached only after the first page has been put into it.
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
						// Appends to the current mDataSource, so a more result that comes back
						// after a refresh lands on the refreshed list.
						updateList(json, true);
					}
				});

		// ビューワーコールバック
		mViewerCallback = new CommonCallback<JSONObject>(
				new CommonCallback.ApiCallbackListener<JSONObject>() {
					// Here the adapter is not handed the new empty list first. updateList with
					// isMore false passes it on only if the "viewer" array parses.
					@Override
					public void onPost(JSONObject json, AjaxStatus status, int id) {

						// 初期化
						mDataSource = new ArrayList<User>();
						// ローディング解除
						onRefreshComplete();
						// データ保持
						try {
							// A missing or non-array "viewer" field shows the error dialog and
							// keeps the adapter's previous rows.
							updateList(json.getJSONArray("viewer"), false);
						}
						catch (JSONException e) {
							new EasyDialog((BaseActivity) getActivity()).show();
						}

						// もっと読み込み中止
						setHasMore(false);
						// リストセット
						setListAdapter(mAdapter);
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

		// A null array changes nothing, and the offset stays where it was.
		if (json != null) {

			try {
				// 読み込み判定
				int count = getLimitAndCheckMore(json.length(), mApi.limit);

				// データ取得
				for (int i = 0; i < count; i++) {
					// Every entry needs a "user" object. On a failure, users added before it stay
					// and the offset is not advanced.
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

		// The tag under R.string.position must be an Integer set on the tapped view, and it goes
		// to the profile screen as userId.
		int userId = (Integer) v.getTag(R.string.position);
		Intent i = new Intent(getActivity(), ProfileActivity.class);
		i.putExtra("userId", userId);
		getActivity().startActivity(i);
	}

}
