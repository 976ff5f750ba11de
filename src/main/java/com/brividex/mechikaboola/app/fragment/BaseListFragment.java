/*
 * Base fragment for swipe-to-refresh lists with automatic load-more paging. onCreateView builds
 * the list, a loading footer and the refresh layout. Subclasses implement startRefresh and
 * startMore, fill the list through setListAdapter, then report back with onRefreshComplete and
 * with setHasMore or getLimitAndCheckMore. Load-more is gated by mIsGuardLoadMore: it starts
 * closed, opens only when a page reports more rows, and closes again as soon as onScroll fires
 * startMore, so each opening yields one call. Pull-to-refresh likewise disables itself until
 * onRefreshComplete.
 */
package com.brividex.mechikaboola.app.fragment;

import android.app.Fragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.App;
import com.brividex.mechikaboola.app.ui.ListFragmentSwipeRefreshLayout;

public abstract class BaseListFragment extends Fragment implements AbsListView.OnScrollListener {

    private ListAdapter mAdapter;
    private ListView mList;

    View mListContainer;
    View mProgressContainer;
    TextView mStandardEmptyView;
    private RelativeLayout mMoreView;
    private View mEmptyView;
    private static final int MP = ViewGroup.LayoutParams.MATCH_PARENT;

    CharSequence mEmptyText;

    /**
     * リフレッシュ可能かどうか
     * true : 可能   false : 不可能
     */
    public boolean isEnableRefresh = true;

    private ListFragmentSwipeRefreshLayout mSwipeRefreshLayout;

    boolean mListShown = false;

    /**
     * Starts true, so scrolling triggers no startMore until setHasMore(true) or
     * onMoreComplete(true) opens it.
     */
    private boolean mIsGuardLoadMore = true;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_base_list, container, false);

        mList = (ListView)view.findViewById(R.id.listView);

        // リストの分割線を削除
        mList.setDividerHeight(0);
        mList.setOnScrollListener(this);

        // 分割線の色を指定
        mList.setDivider(new ColorDrawable(this.getResources().getColor(R.color.LineBaseGrayLight3)));

        mListContainer = view.findViewById(R.id.listContainer);
        mProgressContainer = view.findViewById(R.id.progressContainer);
        mStandardEmptyView = (TextView)view.findViewById(R.id.empty);
        // The footer is inflated once and added before any adapter is set, as older ListView
        // versions require for footers; its MoreLine starts hidden.
        mMoreView = (RelativeLayout)inflater.inflate(R.layout.row_more, null, false);
        mMoreView.findViewById(R.id.MoreLine).setVisibility(View.GONE);
        mList.addFooterView(mMoreView);

        mSwipeRefreshLayout = (ListFragmentSwipeRefreshLayout)view.findViewById(R.id.swipeRefresh);

        mSwipeRefreshLayout.setTargetListView(mList);
        mSwipeRefreshLayout.setColorScheme(R.color.Base, R.color.BaseLight, R.color.Base, R.color.BaseLight);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
              @Override
              public void onRefresh() {
                  // Pull is turned off while the subclass reloads, so a second refresh cannot
                  // start until onRefreshComplete re-enables it.
                  startRefresh();
                  mSwipeRefreshLayout.setEnabled(false);
            }
          });

        Animation anim = AnimationUtils.loadAnimation(App.context, R.anim.progress_icon);
        View inProcess = mProgressContainer.findViewById(R.id.progress);
        inProcess.startAnimation(anim);
        startMoreAnim();
        return view;
    }

    @Override
    public void onDestroyView() {
        // The list and empty views are nulled here, so setSelection, setEmptyText and similar
        // calls need onCreateView to run again; mMoreView and mSwipeRefreshLayout stay set.
        mList = null;
        mListContainer = null;
        mProgressContainer = null;
        mEmptyView = null;
        mStandardEmptyView = null;
        super.onDestroyView();
    }

    /**
     * 読み込み中のアニメーション
     */
    public void startMoreAnim() {
        // Called from onCreateView and again whenever onMoreComplete shows the footer icon.
        Animation anim = AnimationUtils.loadAnimation(App.context, R.anim.progress_icon);
        View inProcess = mMoreView.findViewById(R.id.MoreLoadingIcon);
        inProcess.startAnimation(anim);
    }

    /**
     * リストの選択位置をセットする
     * @param position
     */
    public void setSelection(int position) {
        mList.setSelection(position);
    }

    /**
     * アダプタの設定をする
     * @param adapter
     */
    public void setListAdapter(ListAdapter adapter) {
        // hadAdapter is read before mAdapter is replaced, so only the first adapter switches the
        // list to shown.
        boolean hadAdapter = mAdapter != null;
        mAdapter = adapter;
        if (mList != null) {
            mList.setAdapter(adapter);
            if (!mListShown && !hadAdapter) {
                setListShown(true);
            }
        }
        // adapter must be non-null. An empty adapter closes load-more and hides the footer line,
        // while a non-empty one shows the line only when useDividers has set the divider height to
        // 1.
        if (adapter.getCount() == 0) {
            setHasMore(false);
            mMoreView.findViewById(R.id.MoreLine).setVisibility(View.GONE);

        } else {
            if (mList != null && mList.getDividerHeight() == 1){
                mMoreView.findViewById(R.id.MoreLine).setVisibility(View.VISIBLE);
            }
        }
        // The empty message is toggled only after setEmptyText has been called, and only while the
        // view exists.
        if (mEmptyText != null && mStandardEmptyView != null) {
            mStandardEmptyView.setVisibility((adapter.getCount() == 0) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * リストの表示状態をセットする
     * @param shown	表示状態(いずれの場合もリストを表示し、ローディングは非表示にする)
     */
    public void setListShown(boolean shown) {
        if (mListShown != shown) {
            mListShown = shown;
            // The exception fires when this runs before onCreateView or after onDestroyView, since
            // mProgressContainer is null then.
            if (mProgressContainer == null) {
                throw new IllegalStateException("Can't be used with a custom content view");
            }
            if (shown) {
                mProgressContainer.setVisibility(View.GONE);
                mListContainer.setVisibility(View.VISIBLE);
            } else {

                mProgressContainer.setVisibility(View.GONE);
                mListContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * リストビューのインスタンスを返す
     * @return
     */
    public ListView getListView() {
        return mList;
    }

    /**
     * 画面が空の場合に表示するメッセージをセットする
     * @param text
     */
    public void setEmptyText(CharSequence text) {
        // Needs the created view, and storing mEmptyText is what lets setListAdapter show or hide
        // the empty message by item count.
        mStandardEmptyView.setText(text);
        mEmptyText = text;
    }

    /**
     * リフレッシュを止める
     */
    public void onRefreshComplete() {
        // Ends a refresh started from the swipe listener by stopping the spinner; pull is
        // re-enabled only if isEnableRefresh is true.
        setRefreshing(false);
        mSwipeRefreshLayout.setEnabled(isEnableRefresh);

    }

    /**
     * もっと見るボタンを表示するかを設定する
     * @param hasMore
     */
    public void setHasMore(boolean hasMore) {
        onMoreComplete(hasMore);
    }

    /**
     * もっと見るの読み込み完了時に処理する
     * @param hasMore
     */
    public void onMoreComplete(boolean hasMore) {
        // true opens the load-more guard and shows the animated footer icon; false closes the
        // guard and hides the icon, so reaching the end of the list no longer calls startMore.
        if (hasMore) {
            mIsGuardLoadMore = false;
            mMoreView.findViewById(R.id.MoreLoadingIcon).setVisibility(View.VISIBLE);
            startMoreAnim();

        } else {
            mIsGuardLoadMore = true;
            mMoreView.findViewById(R.id.MoreLoadingIcon).setVisibility(View.GONE);
        }
    }

    /**
     * サーバーから取得したレスポンスと実際に取得してきた件数を比較する
     * @param itemNum
     * @param limit
     * @return
     */
    public int getLimitAndCheckMore(int itemNum, int limit) {
        int getLimit;

        // Example with limit 20: itemNum 21 gives hasMore true and returns 20, itemNum 20 also
        // gives true and 20, and itemNum 12 gives false and returns 12, so the result never
        // exceeds limit.
        if (limit <= itemNum) {
            setHasMore(true);
            getLimit = limit;

        } else {
            setHasMore(false);
            getLimit = itemNum;
        }
        return getLimit;
    }

    /**
     * リフレッシュ中かどうかを返す
     * @return false ->　リフレッシュをしていない状態 : true ->　リフレッシュ中
     */
    public boolean isRefreshing() {
        return mSwipeRefreshLayout.isRefreshing();
    }

    /**
     * リフレッシュするかをセットする
     * @param refreshing
     */
    public void setRefreshing(boolean refreshing) {
        mSwipeRefreshLayout.setRefreshing(refreshing);
    }

    /**
     * swipeRefreshLayout のインスタンスを返す
     * @return 現在の swipeRefreshLayout
     */
    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return mSwipeRefreshLayout;
    }

    /**
     * リストの分割線を表示する
     */
    public void useDividers() {
        // A divider height of 1 is also the marker setListAdapter checks before showing the footer
        // line.
        getListView().setDividerHeight(1);
        getListView().setFooterDividersEnabled(false);
        mMoreView.findViewById(R.id.MoreLine).setVisibility(View.VISIBLE);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Fires when the last visible position reaches totalItemCount, which includes the footer
        // row. For example, 20 rows plus the footer give 21, so with 10 rows visible the call
        // comes at firstVisibleItem 11. The guard is set before startMore so that later scroll
        // events skip it until onMoreComplete(true).
        if (totalItemCount != 0 && mIsGuardLoadMore == false) {
            if (firstVisibleItem + visibleItemCount >= totalItemCount) {
                mIsGuardLoadMore = true;
                startMore();
            }
        }
    }

    /**
     * もっと見るの処理。各Fragmentで実装する。
     */
    public abstract void startMore();

    /**
     * リフレッシュの処理。各Fragmentで実装する。
     */
    public abstract void startRefresh();
}
