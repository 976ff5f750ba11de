/*
 * Builds a page with two stacked full-size frames: the first holds the profile list, and the
 * second, hidden at first, holds the album list. selectContents switches which frame shows and
 * lends the profile list's header to the album list. firstData loads both lists once, and
 * startRefresh reloads both.
 */
package com.brividex.mechikaboola.app.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.fragment.albumList.AlbumListFragment;
import com.brividex.mechikaboola.app.fragment.profile.MyProfileListFragment;

public class MyPageFragment extends Fragment
{
    public static MyPageFragment newInstance() {
        return new MyPageFragment();
    }

    public MyPageFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The frames are built in code so their ids match the containers the child fragments are
        // placed into.
        FrameLayout frame = new FrameLayout(getActivity());
        frame.setId(R.id.content_id);
        frame.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        FrameLayout inner1 = new FrameLayout(getActivity());
        inner1.setId(R.id.inner_content_id1);
        inner1.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        FrameLayout inner2 = new FrameLayout(getActivity());
        inner2.setId(R.id.inner_content_id2);
        inner2.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        inner2.setVisibility(View.GONE);

        frame.addView(inner1);
        frame.addView(inner2);

        return frame;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        mMyProfileListFragment = MyProfileListFragment.newInstance();
        mAlbumListFragment = AlbumListFragment.newInstance(false);
        // commit() only schedules each transaction, so the child fragments' views come into being
        // after this method returns.
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.inner_content_id1, mMyProfileListFragment)
                .commit();
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.inner_content_id2, mAlbumListFragment)
                .commit();
    }

    private boolean mIsAlreadyFirstData = false;
    /**
     * Guarded so the first load runs once even if called repeatedly; before onActivityCreated the
     * fields are null and nothing loads, yet the guard is already set.
     */
    public void firstData() {
        if (mIsAlreadyFirstData == false) {
            mIsAlreadyFirstData = true;
            if (mMyProfileListFragment != null)
                mMyProfileListFragment.setData();
            if (mAlbumListFragment != null)
                mAlbumListFragment.startRefresh();
        }
    }
    public void startRefresh() {
        if (mMyProfileListFragment != null)
            mMyProfileListFragment.startRefresh();
        if (mAlbumListFragment != null)
            mAlbumListFragment.startRefresh();
    }

    /**
     * Null until onActivityCreated, which is why firstData and startRefresh check them.
     */
    MyProfileListFragment mMyProfileListFragment;
    AlbumListFragment mAlbumListFragment;

    /**
     * Type 0 shows the profile list. Any other type shows the album list, where type 1 maps to
     * album type 1 and every other value maps to 0. isReload also reloads the albums.
     */
    public void selectContents(int type, boolean isReload)
    {
        if (getView() == null) return;

        getView().findViewById(R.id.inner_content_id1).setVisibility(
                type == 0 ? View.VISIBLE : View.GONE);
        getView().findViewById(R.id.inner_content_id2).setVisibility(
                type != 0 ? View.VISIBLE : View.GONE);

        // the album list reuses the profile header
        if (type != 0) {
            // The header is removed before it is added, so it is attached to the album list only
            // once across switches; this needs both child views already created.
            if (mAlbumListFragment.getListView().getHeaderViewsCount() != 0)
                mAlbumListFragment.getListView().removeHeaderView(mMyProfileListFragment.mHeader);
            mAlbumListFragment.getListView().addHeaderView(mMyProfileListFragment.mHeader);
            mAlbumListFragment.setType(type == 1 ? 1 : 0);
            if (isReload == true) {
                mAlbumListFragment.startRefresh();
            }
        }
    }
}
