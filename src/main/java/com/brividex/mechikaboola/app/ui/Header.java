/*
 * Drives an Activity's header through AQuery: it sets the title, gives the left and right side
 * areas the width of the wider one, saves the header height, and shows or hides an error banner.
 * checkError picks one error in priority order: maintenance, then upload, then offline. It clears
 * the stored maintenance and upload flags when it shows them, so each shows once. Being offline is
 * checked again on every call.
 */
package com.brividex.mechikaboola.app.ui;

import android.app.Activity;
import android.text.Html;
import android.widget.RelativeLayout;

import com.androidquery.AQuery;
import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.App;
import com.brividex.mechikaboola.app.util.SharedUtil;

public class Header {
    public final static int ERROR_TYPE_NONE = 0;
    public final static int ERROR_TYPE_NETWORK = 1;
    public final static int ERROR_TYPE_UPLOAD_MOVIE = 2;
    public final static int ERROR_TYPE_MAINTENANCE = 3;

    /**
     * Set by checkError to one of the ERROR_TYPE constants, so callers can read which banner is
     * showing.
     */
    public int mErrorType = ERROR_TYPE_NONE;

    private Activity mActivity;
    private AQuery mAq;

    private int mHeaderHeight = 0;


    public Header(Activity act) {
        mActivity = act;
        mAq = new AQuery(mActivity);
    }

    public void setTitle(String title) {
        mAq.find(R.id.HeaderTitle).text(title);
    }

    public void setPosition() {
        // Reads sizes from layout, so this must run after the header has been laid out; before
        // that the widths and the height are 0.
        int wl = ((RelativeLayout)mAq.find(R.id.HeaderLeft).getView()).getWidth();
        int wr = ((RelativeLayout)mAq.find(R.id.HeaderRight).getView()).getWidth();
        int w = wl >= wr ? wl : wr;

        mAq.find(R.id.HeaderLeft).width(w,false);
        mAq.find(R.id.HeaderRight).width(w,false);

        mHeaderHeight = mAq.find(R.id.Header).getView().getHeight();
    }

    public int getHeight() {
        // Stays 0 until setPosition has run.
        return mHeaderHeight;
    }

    public void checkError() {
        // まず　メンテナンスエラーをチェック
        if(SharedUtil.getMaintenanceError()) {
            mErrorType = ERROR_TYPE_MAINTENANCE;
            SharedUtil.setMaintenanceError(false);
            mAq.find(R.id.HeaderError).visible();
            mAq.find(R.id.HeaderErrorTxt).text(Html.fromHtml(App.context.getString(R.string.AlertMaintenanceMessage)));

        // ムービーアプロードエラーがあるかどうか
        } else if(SharedUtil.getUploadError()) {
            mErrorType = ERROR_TYPE_UPLOAD_MOVIE;
            SharedUtil.setUploadError(false);
            mAq.find(R.id.HeaderError).visible();
            mAq.find(R.id.HeaderErrorTxt).text(Html.fromHtml(App.context.getString(R.string.TimeLineNoInternetErrorUploadText)));

        // オンラインでなければ
        } else if (!App.isOnline()) {
            mErrorType = ERROR_TYPE_NETWORK;
            mAq.find(R.id.HeaderError).visible();
            mAq.find(R.id.HeaderErrorTxt).text(Html.fromHtml(App.context.getString(R.string.TimeLineNoInternetErrorUploadText)));

        // エラーはもう起こっていない
        } else {
            mErrorType = ERROR_TYPE_NONE;
            mAq.find(R.id.HeaderError).gone();
        }
    }
}
