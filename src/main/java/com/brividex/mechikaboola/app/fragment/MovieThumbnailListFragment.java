/*
 * Abstract base for a paged list of movie thumbnails grouped under month-and-year headings, with
 * up to three movies per row. Subclasses supply the request in setDataSource(boolean), the header
 * in setHead and the paging offset, and the inherited refresh and more hooks reach them. Replies
 * come back through the two callbacks built in setCallback, and both feed the private
 * setDataSource(JSONObject, boolean). That method advances the offset and appends rows to
 * mDataSource through makeDataSource. mLastMonthYear carries across pages, so a month that spans
 * two pages gets only one heading.
 */
package com.brividex.mechikaboola.app.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.androidquery.callback.AjaxStatus;
import com.brividex.mechikaboola.app.activity.BaseActivity;
import com.brividex.mechikaboola.app.activity.timeLine.OneTimeLineActivity;
import com.brividex.mechikaboola.app.api.CommonCallback;
import com.brividex.mechikaboola.app.model.Movie;
import com.brividex.mechikaboola.app.model.MovieThumbnailList;
import com.brividex.mechikaboola.app.ui.EasyDialog;
import com.brividex.mechikaboola.app.util.DateUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class MovieThumbnailListFragment extends BaseListFragment {

    protected View mHeader;

    /**
     * Heading of the last section appended; null means the next movie always opens a new section.
     */
    private String mLastMonthYear = null;
    /**
     * Mixed list of section rows, which hold only a month-year, and movie rows of up to three
     * movies.
     */
    protected ArrayList<MovieThumbnailList> mDataSource = new ArrayList<MovieThumbnailList>();
    private boolean mAlreadyLoadDataSource = false;

    protected MovieThumbnailListAdapter mAdapter;

    protected int mLimit = 20;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter and callbacks must exist before init, because the first load replies into
        // them.
        mAdapter = new MovieThumbnailListAdapter(this);
        setCallback();
        init();
    }

    /**
     * Only the first call requests data; later calls just show what is already loaded.
     */
    public void init() {
        if (mAlreadyLoadDataSource == false) {
            mAlreadyLoadDataSource = true;
            setDataSource(false);
        } else {
            setListShown(true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Request code set by clickThum; an OK result from the opened timeline reloads the
            // list from the first page.
            case DELETED_MOVIE:
                if (resultCode == android.app.Activity.RESULT_OK) {
                    startRefresh();
                }
                break;
        }
    }
    private static final int DELETED_MOVIE = 400;

    @Override
    public void startRefresh() {
        // Resetting the month makes the first movie of the reload open a new section. A later
        // init() shows what this loads instead of asking again from the advanced offset.
        mAlreadyLoadDataSource = true;
        clearOffset();
        mLastMonthYear = null;
        setDataSource(false);
    }

    @Override
    public void startMore() {
        setDataSource(true);
    }

    public abstract void setHead(JSONObject json);
    public abstract void setDataSource(boolean isMore);

    protected CommonCallback<JSONObject> mRefreshCallback;
    protected CommonCallback<JSONObject> mMoreCallback;
    /**
     * Both callbacks are built once here, and onActivityCreated runs this before init starts the
     * first load.
     */
    public void setCallback() {
        mRefreshCallback = new CommonCallback<JSONObject>(new CommonCallback.ApiCallbackListener<JSONObject>() {
            @Override
            public void onPost(JSONObject json, AjaxStatus status, int id) {
                // setHead may build or replace mHeader; the old copy is removed first so the
                // header is attached only once.
                setHead(json);

                if (mHeader != null) {
                    if (getListView().getHeaderViewsCount() != 0)
                        getListView().removeHeaderView(mHeader);
                    getListView().addHeaderView(mHeader);
                }

                // The adapter is set after the header, as older ListView versions accept headers
                // only before an adapter is set.
                setListAdapter(mAdapter);

                // A refresh drops every earlier page, from the list shown too when it fails.
                mDataSource = new ArrayList<MovieThumbnailList>();
                mAdapter.update(mDataSource);
                setDataSource(json, false);
                onRefreshComplete();
            }
        });

        mMoreCallback = new CommonCallback<JSONObject>(new CommonCallback.ApiCallbackListener<JSONObject>() {
            @Override
            public void onPost(JSONObject json, AjaxStatus status, int id) {
                // Pages from startMore are appended to the current rows without resetting them.
                setDataSource(json, true);
            }
        });
    }

    private void setDataSource(JSONObject json, boolean isMore) {
        // The list replaces the progress view even when the reply is null, so a failed request
        // does not leave it loading.
        setListShown(true);

        if (json != null) {
            try {
                incrementOffset();

                JSONArray movies = json.getJSONArray("movies");

                // getLimitAndCheckMore gets the number of movies received and the page size; its
                // result is how many movies are turned into rows.
                int limit = getLimitAndCheckMore(movies.length(), mLimit);
                makeDataSource(movies, limit);

                // A first page hands the new list to the adapter; later pages only notify, since
                // the same list has grown.
                if (isMore == false)
                    mAdapter.update(mDataSource);
                else
                    mAdapter.notifyDataSetChanged();

            } catch (JSONException e) {
                // A reply without a readable movies array shows an error dialog instead of rows.
                new EasyDialog((BaseActivity)getActivity()).show();
            }
        }
    }

    protected void makeDataSource(JSONArray movies, int limit) throws JSONException {
        // A later page continues the last row unless that row is already full.
        boolean isNewRow = !mDataSource.isEmpty() && mDataSource.get(mDataSource.size() - 1).getRightMovie().getId() != 0;
        // Example from an empty list: January movies A, B, C, D and a February movie E give rows
        // [Jan], [A B C], [D], [Feb], [E]. C fills the right slot and sets isNewRow, so D starts a
        // row, and E's new month forces a heading and a fresh row.
        for (int i = 0 ; i < limit ; i++) {
            Movie m = new Movie((JSONObject)movies.get(i));
            String monthYear = DateUtil.getProfileMonthYear(m.getCreated());

            if (mLastMonthYear == null || !monthYear.equals(mLastMonthYear)) {
                addSection(monthYear);
                mLastMonthYear = monthYear;
                isNewRow = true;
            }

            if (isNewRow == true) {
                MovieThumbnailList profileMovie = new MovieThumbnailList();
                profileMovie.setLeft(m);
                mDataSource.add(profileMovie);
                isNewRow = false;
            } else {
                MovieThumbnailList lastRow = mDataSource.get(mDataSource.size() - 1);
                // A slot whose movie id is 0 counts as empty, so the center is filled before the
                // right.
                if (lastRow.getCenterMovie().getId() == 0) {
                    lastRow.setCenter(m);
                    isNewRow = false;
                } else {
                    lastRow.setRight(m);
                    isNewRow = true;
                }
            }
        }
    }

    private void addSection(String monthYear) {
        MovieThumbnailList section = new MovieThumbnailList();
        section.setMonthYear(monthYear);
        mDataSource.add(section);
    }


    // action
    public void clickThum(View v) {
        // Each thumbnail's tag must hold its movie id as an Integer; anything else fails the cast
        // or the unboxing.
        int movieId = (Integer)v.getTag();
        Intent i = new Intent(getActivity(), OneTimeLineActivity.class);
        i.putExtra("movieId", movieId);
        startActivityForResult(i, DELETED_MOVIE);
    }

    public abstract void clearOffset();
    public abstract void incrementOffset();
}
