/*
 * Lets the user pick a privacy value for the "movieId" movie, starting from the "privacy" extra.
 * The choice is kept in the adapter's privacy field, which clickItem sets. Both header buttons run
 * clickHeaderRight. An unchanged value just finishes. A changed one is sent through
 * ApiMovie.changePrivacy and, on HTTP 200, returned with the movie id.
 */
package com.brividex.mechikaboola.app.activity.timeLine;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.App;
import com.brividex.mechikaboola.app.activity.BaseActivity;
import com.brividex.mechikaboola.app.api.ApiMovie;
import com.brividex.mechikaboola.app.api.CommonCallback;
import com.brividex.mechikaboola.app.ui.CommonDialogListener;

import org.json.JSONObject;

public class PrivacySettingActivity extends BaseActivity implements CommonDialogListener {

    private PrivacySettingAdapter mAdapter;
    private AQuery mAq;
    private int mMovieId;
    /**
     * Value at entry, compared with the adapter's value to decide whether a request is needed.
     */
    private int mCurrentPrivacy;

    public PrivacySettingActivity() {
        mAq = new AQuery(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tl_privacy_setting);
        mMovieId = getIntent().getIntExtra("movieId", 0);
        mCurrentPrivacy = getIntent().getIntExtra("privacy", 0);

        initHeader(this, getString(R.string.TitlePrivacySetting));
        getActionBar().hide();

        mAq.find(R.id.HeaderLeftLable).text(R.string.CmnBack);
        mAq.find(R.id.HeaderRightIcon).gone();
        mAq.find(R.id.HeaderRightLable).text(R.string.CmnDone);
        mAq.find(R.id.HeaderRight).getView().setPadding(0, 0, App.dpToPx(14), 0);

        // The adapter starts from the entry value, so tapping a header button without changing the
        // selection finishes with no request.
        mAdapter = new PrivacySettingAdapter(this, mCurrentPrivacy);
        mAq.find(R.id.PrivacyListView).itemClicked(this, "clickItem").getListView().setAdapter(mAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void clickHeaderRight(View v) {
        // Example: entry 0 and row 1 picked gives 2, which differs, so the change is sent.
        if (mCurrentPrivacy == mAdapter.privacy) {
            finish();
        } else {
            ApiMovie api = new ApiMovie(this);
            api.changePrivacy(mMovieId, mAdapter.privacy, new CommonCallback<JSONObject>(new CommonCallback.ApiCallbackListener<JSONObject>() {
                @Override
                public void onPost(JSONObject json, AjaxStatus status, int id) {
                    // Any other status leaves the screen open with no result set.
                    if (status.getCode() == 200) {
                        Intent i = new Intent();
                        i.putExtra("privacy", mAdapter.privacy);
                        i.putExtra("movieId", mMovieId);
                        setResult(RESULT_OK, i);
                        finish();
                    }
                }
            }));
        }
    }

    @Override
    public void clickHeaderLeft(View v) {
        // Back also saves, going through the same compare-and-send path as Done.
        clickHeaderRight(v);
    }

    public void clickItem(final AdapterView<?> parent, View view, int position, long id) {
        // Row 0 gives 0 and every other position gives 2.
        if (position == 0) {
            mAdapter.privacy = 0;
        } else {
            mAdapter.privacy = 2;
        }

        // Redraws the rows so the new selection shows.
        mAdapter.notifyDataSetChanged();
    }
}
