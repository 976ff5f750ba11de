/*
 * Shows a paged list of timeline entries fetched through ApiTimeLine and keeps the video of the
 * best-placed visible entry playing. The fragment arguments choose the query, and setDataSource
 * sends either the refresh request or the more request. The matching callback hands the JSON reply
 * to makeDataSource, which fills mDataSource and gives it to TimeLineListAdapter. startAutoPlay
 * starts a 200 ms timer that keeps calling autoPlay; autoPlay is held back while the list scrolls
 * and uses getPlayId and doPlay to keep one video running. Row click handlers read ids from view
 * tags and either open other screens or call the share, delete and report APIs, and the action
 * dialog reports its choice back through onSelectEtcAction.
 */
package com.brividex.mechikaboola.app.fragment.timeline;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.androidquery.callback.AjaxStatus;
import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.App;
import com.brividex.mechikaboola.app.AppConsts;
import com.brividex.mechikaboola.app.activity.BaseActivity;
import com.brividex.mechikaboola.app.activity.comment.CommentActivity;
import com.brividex.mechikaboola.app.activity.profile.ProfileActivity;
import com.brividex.mechikaboola.app.activity.timeLine.AlbumSettingActivity;
import com.brividex.mechikaboola.app.activity.timeLine.OneTimeLineActivity;
import com.brividex.mechikaboola.app.activity.timeLine.PrivacySettingActivity;
import com.brividex.mechikaboola.app.activity.userList.ShareListActivity;
import com.brividex.mechikaboola.app.activity.userList.ViewerListActivity;
import com.brividex.mechikaboola.app.api.ApiMovie;
import com.brividex.mechikaboola.app.api.ApiMovieShare;
import com.brividex.mechikaboola.app.api.ApiTimeLine;
import com.brividex.mechikaboola.app.api.CommonCallback;
import com.brividex.mechikaboola.app.fragment.BaseListFragment;
import com.brividex.mechikaboola.app.helper.FbHelper;
import com.brividex.mechikaboola.app.helper.TwHelper;
import com.brividex.mechikaboola.app.model.Movie;
import com.brividex.mechikaboola.app.model.Tl;
import com.brividex.mechikaboola.app.ui.EasyDialog;
import com.brividex.mechikaboola.app.util.TextUtil;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own scroll listener to track scrolling, and as the listener of
 * SelectEtcActionDialogFragment, whose button numbers 1 to 5 arrive in onSelectEtcAction.
 */
public abstract class BaseTimeLineListFragment
extends BaseListFragment
implements AbsListView.OnScrollListener
         , SelectEtcActionDialogFragment.SelectEtcActionDialogListener
{
	private BaseActivity mActivity;
	private ApiTimeLine mApi;
	private TimeLineListAdapter mAdapter;
	/**
	 * Entries shown by the list. A refresh swaps in a new list, a more request appends to the
	 * current one, and the adapter receives this list through update.
	 */
	private ArrayList<Tl> mDataSource = new ArrayList<Tl>();

	/**
	 * True while the user drags or the list flings; autoPlay does nothing then, so videos are not
	 * switched mid-scroll.
	 */
	private boolean mIsScrolling = false;

	/**
	 * データソースをすでに読み込んだか
	 */
	private boolean mAlreadyLoadDataSource = false;

	/**
	 * タイムライン背景動画
	 */
	public boolean willAutoPlay = false;
	/**
	 * Id of the video autoPlay last started, or -1 when none; autoPlay only acts when getPlayId
	 * returns a different id.
	 */
	private int mPlayingId = -1;
	/**
	 * Id recorded by stopOtherIdVideo; stopAutoPlay resets it to -1.
	 */
	private int mTouchPlayingId = -1;
	private Handler mPlayHandler = new Handler();
	/**
	 * Created by setPlayTimer and cancelled by clearPlayTimer; null while no timer runs.
	 */
	private Timer mPlayTimer;
    /**
     * Set by startAutoPlay, cleared by stopAutoPlay and returned by canPlay.
     */
    public boolean mCanPlay;

	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// init

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Kept for starting activities, showing dialogs and the login check in the click handlers.
		mActivity = (BaseActivity) getActivity();

		Bundle args = getArguments();
		int type = args.getInt("type");
		int id = args.getInt("id");
		String key = args.getString("key");
		boolean autoLoad = args.getBoolean("autoLoad");

		mApi = new ApiTimeLine(type, id, key, mActivity);
		mAdapter = new TimeLineListAdapter(this);

		// Must run before setDataSource below, because the two callbacks have no listener until
		// then.
		setCallback();
		setEmptyText(getString(R.string.TimeLineNoMovieText));

		// Without autoLoad nothing is fetched here, and loadDataSource must be called later to
		// send the first request.
		if (autoLoad) {
			// 読み込んでいないなら最初のデータソースを読み込む
			if (!mAlreadyLoadDataSource) {
				// Set before the request so that a later loadDataSource call does not send a
				// second first-page request.
				mAlreadyLoadDataSource = true;
				setDataSource(false);
			} else {
				// データソースを読み込み済みならローディング画面を消すだけ
				setListShown(true);
			}

			// Auto play starts only if willAutoPlay was set before this point; stopAllVideo and
			// stopAutoPlay clear it.
			if (willAutoPlay) {
				startAutoPlay();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancels the timer and stops every visible video so nothing keeps playing while the
		// fragment is paused.
		stopAutoPlay();
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// activity result

    public static final int PRIVACY = 1000;
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// PRIVACY is the request code used by goPrivacySetting. A result other than RESULT_OK
		// changes nothing, and missing extras read as 0.
		switch (requestCode) {
			// 公開・非公開設定変更したなら
			case PRIVACY: {
				if (resultCode == Activity.RESULT_OK) {
					int privacy = data.getIntExtra("privacy", 0);
					int movieId = data.getIntExtra("movieId", 0);
					updatePrivacy(privacy, movieId);
				}
				break;
			}
		}
    }

	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// data source

	public void loadDataSource() {
		// Same guard as in onActivityCreated, so repeated calls fetch only once.
		if (!mAlreadyLoadDataSource) {
			mAlreadyLoadDataSource = true;
			setDataSource(false);
		}
	}

	// 公開・非公設定変更した
	private void updatePrivacy(int privacy, int movieId) {
		Tl tl;
		Movie mv;
		// Every entry with the given movie id is updated, not only the first, and the adapter is
		// notified once after the loop.
		int count = mDataSource.size();
		for (int i = 0; i < count; i++) {
			tl = mDataSource.get(i);
			mv = tl.getMovie();
			if (tl != null && mv != null) {
				if (movieId == mv.getId()) {
					tl.changePrivacy(privacy);
				}
			}
		}

		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void startRefresh() {
		// Resets paging so the request returns the first page; the refresh callback then replaces
		// the list.
		mApi.clearOffset();
		setDataSource(false);
	}

	@Override
	public void startMore() {
		setDataSource(true);
	}

	/**
	 * データソースを取得する
	 */
	private void setDataSource(boolean isMore) {
		// The two callbacks differ only in what they do with the reply: mRefreshCallback replaces
		// the list and mMoreCallback appends to it.
		mApi.get(isMore ? mMoreCallback : mRefreshCallback);
	}

	private CommonCallback<JSONObject> mRefreshCallback = new CommonCallback<JSONObject>();
	private CommonCallback<JSONObject> mMoreCallback = new CommonCallback<JSONObject>();

	private void setCallback() {
		mRefreshCallback.setListener(new CommonCallback.ApiCallbackListener<JSONObject>() {
			@Override
			public void onPost(JSONObject json, AjaxStatus status, int id) {
				onRefreshComplete();

				// Passing -1 stops every visible video whose id is not -1, before the rows are
				// rebuilt from a fresh empty list that drops the old entries.
				stopAllVideo(-1);
				mDataSource = new ArrayList<Tl>();

				makeDataSource(json, false);
			}
		});

		mMoreCallback.setListener(new CommonCallback.ApiCallbackListener<JSONObject>() {
			@Override
			public void onPost(JSONObject json, AjaxStatus status, int id) {
				onMoreComplete(false);

				// Appends to the existing mDataSource; videos are not stopped because the current
				// rows stay.
				makeDataSource(json, true);
			}
		});
	}

	/**
	 * JSON解析
	 * @param json
	 * @param isMore
	 */
	protected void makeDataSource(JSONObject json, boolean isMore) {
		Tl tl;
		JSONArray movies;

		// The loading view is removed even when there is no response. A null json on a refresh
		// hands the adapter the new empty list, which shows the empty text.
		setListShown(true);

		if (json == null) {
			mAdapter.update(mDataSource);
			setListAdapter(mAdapter);
		} else {
			try {
				// 1つの動画
				if (getArguments().getInt("type") == ApiTimeLine.TYPE_ONE) {
					setHasMore(false);
					mDataSource.add(new Tl(json));
					mAdapter.update(mDataSource);
					setListAdapter(mAdapter);

					autoPlay();

				}
				// いつものタイムライン
				else if (json.has("movies")) {
					// A timestamp in the reply is stored on the API object; without one, the API's
					// offset is advanced instead.
					if (json.has("timestamp")) {
						mApi.setTimestamp(json.getInt("timestamp"));
					}
					else {
						mApi.incrementOffset();
					}

					movies = json.getJSONArray("movies");
					// getLimitAndCheckMore receives the received count and the page size
					// mApi.limit, and its result caps how many entries are added.
					int limit = getLimitAndCheckMore(movies.length(), mApi.limit);

					if (json.has("timestamp")) {
						// timestamp指定なら取得した件数をすべて使う
						limit = movies.length();
					}
					for (int i = 0; i < limit; i++) {
						tl = new Tl(movies.getJSONObject(i));
						mDataSource.add(tl);
					}

					// On a more request the adapter already holds mDataSource, so a change notice
					// is enough. A refresh built a new list, which must be passed to the adapter
					// and set on the list.
					if (isMore) {
						mAdapter.notifyDataSetChanged();
					} else {
						mAdapter.update(mDataSource);
						setListAdapter(mAdapter);
					}

					// Picks a video right after the rows change instead of waiting for the next
					// timer tick.
					autoPlay();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				new EasyDialog(mActivity).show();
			}
		}
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// action

	/**
	 * シェアした数を即時反映
	 */
	private void toggleShare(int movieId) {
		// The count and flag flip at once, before the server replies, and share calls this again
		// with the same id if the request fails, which flips them back. Example: a shared entry
		// with 3 shares becomes unshared with 2.
		Tl tl = getTlFromMovieId(movieId);
		if (tl != null) {
			int addNum;
			boolean setIsShared;
			if (tl.getIsShared()) {
				addNum = -1;
				setIsShared = false;
			} else {
				addNum = 1;
				setIsShared = true;
			}
			tl.setShareNum(tl.getShareNum() + addNum);
			tl.setIsShared(setIsShared);
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Tlオブジェクト取得
	 */
	private Tl getTlFromMovieId(int movieId) {
		Tl tl = null;
		// Banner entries are skipped before getMovie is called. Returns the first match, or null
		// when no entry has that movie id.
		for (Tl timeline : mDataSource) {
			if (!timeline.isBanner()) {
				if (movieId == timeline.getMovie().getId()) {
					tl = timeline;
					break;
				}
			}
		}
		return tl;
	}

	//
	// ビデオ背景自動再生
	//

	public void startAutoPlay() {
        // Sets mCanPlay and restarts the timer; setPlayTimer cancels any earlier timer, so at most
        // one runs.
        mCanPlay = true;
		setPlayTimer();
    }

	public void stopAutoPlay() {
		// Clears every play state: both flags off, the timer cancelled, visible videos stopped and
		// both ids back to -1. The next autoPlay after a restart therefore starts a video again.
		willAutoPlay = false;
        mCanPlay = false;
		clearPlayTimer();
		stopAllVideo(-1);
		mTouchPlayingId = -1;
		mPlayingId = -1;
    }

	public void stopOtherIdVideo(int tgId) {
		// Records the given id in mTouchPlayingId and stops every other visible video; autoPlay
		// also calls this with its chosen id.
		mTouchPlayingId = tgId;
		stopAllVideo(tgId);
	}

	public int getAutoPlayId() {
		return mPlayingId;
	}

	public int getTouchPlayId() {
		return mTouchPlayingId;
	}

	public boolean canPlay() {
		return mCanPlay;
	}

	/**
	 * noStopIdを除いたIDのビデオビューを停止させる
	 * @param noStopId
	 */
	public void stopAllVideo(int noStopId) {
		// Any stop also clears willAutoPlay, so a later onActivityCreated does not restart auto
		// play unless the flag is set again.
		willAutoPlay = false;

		// Only rows currently laid out as children of the ListView are visited, and rows without a
		// TlVideoView are skipped.
		ListView actualListView = getListView();
		int child = actualListView.getChildCount();
		TimeLineVideoView video;
		for (int i = 0; i < child; i++) {
			video = (TimeLineVideoView) actualListView.getChildAt(i).findViewById(R.id.TlVideoView);
			if (video != null) {
				if (video.getId() != noStopId) {
					video.stop();
				}
			}
		}
	}

	/**
	 * 自動再生タイマー初期化
	 */
	private void clearPlayTimer() {
		if (mPlayTimer != null) {
			mPlayTimer.cancel();
			mPlayTimer = null;
		}
	}

	/**
	 * 自動再生タイマー設定
	 */
	private void setPlayTimer() {
		clearPlayTimer();
		mPlayTimer = new Timer();
		// Fires at once and then every 200 ms. The Timer thread only posts to mPlayHandler, so
		// autoPlay and its view access run on the thread that created the handler.
		mPlayTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				mPlayHandler.post(new Runnable() {
					@Override
					public void run() {
						autoPlay();
					}
				});
			}
		}, 0, 200);
	}

	/**
	 * 内部利用
	 */
	private void autoPlay() {
		// Nothing changes while scrolling; the first tick after the list goes idle picks the
		// video. When the chosen id equals mPlayingId, the call returns without touching any view.
		if (!mIsScrolling) {
			int id = getPlayId();
			if (id != -1) {
				if (mPlayingId != id) {
					mPlayingId = id;
					mTouchPlayingId = -1;
					stopOtherIdVideo(id);
					doPlay(id);
				}
			}
		}
	}


	/**
	 * 内部利用
	 * @param id
	 */
	private void doPlay(int id) {
		// Starts the target only if it is not already playing and stops all other visible videos.
		// If the target row is not a child, every visible video is stopped.
		ListView actualListView = getListView();
		int child = actualListView.getChildCount();
		TimeLineVideoView video;
		for (int i = 0; i < child; i++) {
			video = (TimeLineVideoView) actualListView.getChildAt(i).findViewById(R.id.TlVideoView);
			if (video != null) {
				if (id == video.getId()) {
					if (!video.isPlaying()) {
						video.play();
					}
				} else {
					video.stop();
				}
			}
		}
	}

	/**
	 * Walks the visible rows from top to bottom. The first video found is the default, and each
	 * later video replaces it when the distance from its top to the screen bottom exceeds two
	 * thirds of its height, so the last such video wins. Returns -1 when no row has a video.
	 */
	private int getPlayId() {
		ListView actualListView = getListView();
		int child = actualListView.getChildCount();
		TimeLineVideoView video;
		int tg = -1;
		int degHeight;
		int checkHeight;
		int[] location;
		for (int i = 0; i < child; i++) {
			video = (TimeLineVideoView) actualListView.getChildAt(i).findViewById(R.id.TlVideoView);
			if (video != null) {
				if (tg < 0) {
					tg = video.getId();
				} else {
					degHeight = (int) ((float) video.getHeight() / (float) 1.5);

					location = new int[2];
					video.getLocationOnScreen(location);
					// Example: for a video 600 tall, degHeight is 400. With displayHeight 1920, a
					// top at 1600 gives 320, which is not chosen, while a top at 1400 gives 520,
					// which is chosen.
					checkHeight = App.displayHeight - location[1];

					if (degHeight < checkHeight) {
						tg = video.getId();
					}
				}
			}
		}
		return tg;
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// override

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		super.onScrollStateChanged(view, scrollState);

		// Touch scroll and fling both count as scrolling; any other state leaves the flag
		// unchanged.
		switch (scrollState) {
			// スクロール停止
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				mIsScrolling = false;
				break;
			// スクロール中
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				mIsScrolling = true;
				break;
			// 慣性スクロール中
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				mIsScrolling = true;
				break;
			default:
				break;
		}
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// click

	/**
	 * プロフィール
	 */
	public void goProfile(View v) {
		// The view must carry an Integer user id as its plain tag; a missing tag fails on
		// unboxing.
		int userId = (Integer) v.getTag();
		Intent i = new Intent(getActivity(), ProfileActivity.class);
		i.putExtra("userId", userId);
		mActivity.startActivity(i);
	}

	/**
	 * コメント
	 */
	public void goComment(View v) {
		// The plain tag holds the movie id and the R.string.userId-keyed tag holds the owner's id;
		// both are passed to CommentActivity.
		int movieId = (Integer) v.getTag();
		int userId = (Integer) v.getTag(R.string.userId);
		Intent i = new Intent(mActivity, CommentActivity.class);
		i.putExtra("movieId", movieId);
		i.putExtra("userId", userId);
		startActivity(i);
	}

	/**
	 * 閲覧者一覧
	 */
	public void goViewer(View v) {
		int movieId = (Integer) v.getTag(R.string.key_movie_id);
		int userId = (Integer) v.getTag(R.string.key_user_id);
		// Only the movie's owner may see its viewers; everyone else gets the MovieViewLimitedAlert
		// dialog.
		if (!App.isMyId(userId)) {
			new EasyDialog(mActivity, getString(R.string.MovieViewLimitedAlert)).show();
		} else {
			Intent i = new Intent(mActivity, ViewerListActivity.class);
			i.putExtra("movieId", movieId);
			startActivity(i);
		}
	}

	/**
	 * シェア
	 */
	public void goShare(View v) {
		int movieId = (Integer) v.getTag();
		Intent i = new Intent(mActivity, ShareListActivity.class);
		i.putExtra("movieId", movieId);
		startActivity(i);
	}

	public void share(View v) {
		// When checkLoginWithGoRegister returns false, nothing is changed.
		if (mActivity.checkLoginWithGoRegister()) {
			int movieId = (Integer) v.getTag();
			// The count is updated on screen before the request is sent.
			toggleShare(movieId);

			ApiMovieShare api = new ApiMovieShare();
			// The isChecked tag gives the state before the tap: true sends a delete and false
			// sends an add.
			boolean isShare = (Boolean) v.getTag(R.string.isChecked);
			CommonCallback<JSONObject> callback = new CommonCallback<JSONObject>(new CommonCallback.ApiCallbackListener<JSONObject>() {
				@Override
				public void onPost(JSONObject json, AjaxStatus status, int id) {
					// Any status other than 200 flips the share state back; the id here is the
					// movie id set by callback.setId below.
					if (status.getCode() != 200) {
						toggleShare(id);
					}
				}
			});
			callback.setId(movieId);
			if (isShare) {
				api.del(movieId, callback);
			} else {
				api.add(movieId, callback);
			}
		}
	}

	/**
	 * それ以外
	 */
	public void etc(View v) {
		int movieId = (Integer) v.getTag();
		int userId = (Integer) v.getTag(R.string.userId);
		// The dialog's button numbers come back to this fragment through onSelectEtcAction.
		SelectEtcActionDialogFragment dialog = SelectEtcActionDialogFragment.newInstance(movieId, userId);
		dialog.setDialogListener(this);
		dialog.show(mActivity.getSupportFragmentManager(), "selectEtcAction");
	}

	/**
	 * 公開設定
	 */
	public void goPrivacySetting(View v) {
		int movieId = (Integer) v.getTag(R.string.id);
		int privacy = (Integer) v.getTag(R.string.data);
		Intent i = new Intent(mActivity, PrivacySettingActivity.class);
        i.putExtra("movieId", movieId);
        i.putExtra("privacy", privacy);
		// Started with PRIVACY so that onActivityResult can apply the new setting to the list.
		startActivityForResult(i, PRIVACY);
	}

	/**
	 * アルバム設定
	 */
	public void goAlbumSetting(View v) {
		int movieId = (Integer) v.getTag(R.string.id);
		Intent i = new Intent(mActivity, AlbumSettingActivity.class);
        i.putExtra("movieId", movieId);
		startActivity(i);
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// else

	@Override
	public void onSelectEtcAction(int type, int movieId) {
		// Type numbers are the ids SelectEtcActionDialogFragment gives its buttons: 1 Facebook, 2
		// Twitter, 3 copy URL, 4 delete and 5 report. Any other value does nothing.
		switch (type) {
			case 1: {
				etcShareFb(movieId);
				break;
			}
			case 2: {
				etcShareTw(movieId);
				break;
			}
			case 3: {
				etcCopyUrl(movieId);
				break;
			}
			case 4: {
				etcDel(movieId);
				break;
			}
			case 5: {
				etcWarning(movieId);
				break;
			}
		}
	}

	private void etcShareFb(int movieId) {
		// Facebook sharing runs only when AppConsts.isMechika is true, the same condition under
		// which the dialog shows that button.
		if (AppConsts.isMechika) {
			Tl tl = getTlFromMovieId(movieId);
			if (mActivity.checkLoginWithGoRegister()) {
				if (tl == null) {
					new EasyDialog(mActivity).show();
				} else {
					FbHelper.goFacebookForPost(mActivity, tl.getMovie().getUrl());
				}
			}
		}
	}

	private void etcShareTw(int movieId) {
		Tl tl = getTlFromMovieId(movieId);
		if (mActivity.checkLoginWithGoRegister()) {
			// A movie no longer in the list shows the default EasyDialog instead of opening the
			// share.
			if (tl == null) {
				new EasyDialog(mActivity).show();
			} else {
				TwHelper.goTwitterForPost(mActivity, tl.getMovie().getUrl(), tl.getMovie().getDetail());
			}
		}
	}

	private void etcCopyUrl(int movieId) {
		Tl tl = getTlFromMovieId(movieId);
		if (tl == null) {
			new EasyDialog(mActivity).show();
		} else {
			TextUtil.copyToClipboard(tl.getMovie().getUrl());
		}
	}

	protected void etcDel(int movieId) {
		if (mActivity.checkLoginWithGoRegister()) {

			// OneTimeLineActivityからの場合
			CommonCallback<JSONObject> callback;
			// The host activity's exact class decides what a successful delete does.
			if (getActivity().getClass().equals(OneTimeLineActivity.class)) {
				callback = new CommonCallback<JSONObject>(new CommonCallback.ApiCallbackListener<JSONObject>() {
					@Override
					public void onPost(JSONObject json, AjaxStatus status, int id) {
						// Only a 200 status finishes the activity, with RESULT_OK for its caller.
						if (status.getCode() == 200) {
							// OneTimeLineActivityを終了させる
							getActivity().setResult(Activity.RESULT_OK, new Intent());
							getActivity().finish();
						}
					}
				});
			}

			// 通常のタイムラインからの場合
			else {
				callback = new CommonCallback<JSONObject>(new CommonCallback.ApiCallbackListener<JSONObject>() {
					@Override
					public void onPost(JSONObject json, AjaxStatus status, int id) {
						if (status.getCode() == 200) {
							// After a delete the list is reloaded from the first page, which drops
							// the removed movie.
							mApi.clearOffset();
							setDataSource(false);
						}
					}
				});
			}

			ApiMovie api = new ApiMovie();
			api.del(movieId, callback);
		}
	}

	private void etcWarning(int movieId) {
		ApiMovie api = new ApiMovie();
		api.warning(movieId, "", new CommonCallback<JSONObject>(new CommonCallback.ApiCallbackListener<JSONObject>() {
			@Override
			public void onPost(JSONObject json, AjaxStatus status, int id) {
				// Only a 200 status shows the report confirmation; other statuses show nothing.
				if (status.getCode() == 200) {
					new EasyDialog(mActivity, getString(R.string.AlertReportUserMessage)).show();
				}
			}
		}));
	}
}
