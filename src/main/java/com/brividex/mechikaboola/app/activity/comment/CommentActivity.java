/*
 * Shows one movie's comments in a list and lets a logged-in user post, delete or report them.
 * onCreate wires the input area, the list and two JSON callbacks, then asks for the first page.
 * The refresh callback replaces the whole list and scrolls to the bottom. Scrolling to the top row
 * loads older pages through the more callback, which puts them above the rows already shown. After
 * each refresh, mDataSource is the adapter's own list, and the mLoading, mNoMore and mGoBottom
 * flags together decide when another page may be requested.
 */
package com.brividex.mechikaboola.app.activity.comment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.App;
import com.brividex.mechikaboola.app.activity.BaseActivity;
import com.brividex.mechikaboola.app.activity.profile.ProfileActivity;
import com.brividex.mechikaboola.app.api.ApiComment;
import com.brividex.mechikaboola.app.api.ApiMovieComment;
import com.brividex.mechikaboola.app.api.CommonCallback;
import com.brividex.mechikaboola.app.model.Comment;
import com.brividex.mechikaboola.app.ui.DetectableSoftKeyLayout;
import com.brividex.mechikaboola.app.ui.EasyDialog;
import com.brividex.mechikaboola.app.ui.Icon;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentActivity extends BaseActivity implements DetectableSoftKeyLayout.KeyboardListener, AbsListView.OnScrollListener, SelectCommentEtcActionDialogListener {

    private AQuery mAq = new AQuery(this);
    /**
     * Both come from the starting intent and stay 0 when the extra is missing; mMakerId is the
     * intent's userId extra and is passed to the options dialog, where it also unlocks deletion.
     */
    private int mMovieId = 0;
    private int mMakerId = 0;
    /**
     * Only drives the remaining-characters counter; clickSend checks the literal 150 on its own,
     * so both must change together.
     */
    private int mMaxTextNum = 150;
    private EditText mEditText;
    private ListView mListView = null;
    private CommentListAdapter mAdapter;
    /**
     * After a successful refresh this is the same list object the adapter displays, so adding or
     * removing here needs only notifyDataSetChanged.
     */
    private ArrayList<Comment> mDataSource = new ArrayList<Comment>();
    private LinearLayout mMoreView;
    private Animation mAnim;
    /**
     * Set by getLimitAndCheckMore once a page comes back shorter than the limit, and from then on
     * onScroll stops requesting pages.
     */
    private boolean mNoMore = false;
    /**
     * True while a scroll to the bottom is pending; onScroll refuses to page while it is set, so
     * the list resting at its top before that scroll does not trigger a load.
     */
    private boolean mGoBottom = true;
    /**
     * Starts true so no older page is requested before the first refresh answers; each list
     * callback clears it, and onScroll and clickSend set it.
     */
    private boolean mLoading = true;
    private ApiMovieComment mApiList = new ApiMovieComment(this);
    private ApiMovieComment mApiPost = new ApiMovieComment(this);
    protected CommonCallback<JSONArray> mRefreshCallback;
    protected CommonCallback<JSONArray> mMoreCallback;

    /**
     * Page size used both to cut each answer and to judge whether more pages exist.
     */
    private int ApiLimit = ApiMovieComment.LIMIT;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setTitle(R.string.HeaderUserCommentTitle);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_comment);

        mMovieId = getIntent().getIntExtra("movieId", 0);
        mMakerId = getIntent().getIntExtra("userId", 0);

        // Order matters: hideKeyboard needs mEditText from setPostView, the callbacks use the
        // list, header and animation from setListView, and setDataSource after setCallback avoids
        // passing a null callback.
        setPostView();
        hideKeyboard();
        setListView();
        setCallback();
        setDataSource(false);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs a bottom scroll that a refresh asked for before the window had focus.
        if(mGoBottom == true) goBottom();
    }

    public void setDataSource(boolean isMore) {
        // Both paths use the same movie and the API's current offset; only the callback differs.
        mApiList.getList(mMovieId, isMore ? mMoreCallback : mRefreshCallback);
    }

    public void setApiIncrement() {
        mApiList.incrementOffset();
    }

    public void setApiClearOffset() {
        mApiList.setOffset(0);
    }

    private void setCallback() {
        // Replaces the shown list with the parsed page and advances the offset; a parse error
        // shows a generic dialog and keeps the old data, since mDataSource is only assigned after
        // makeDataArray returns.
        mRefreshCallback = new CommonCallback<JSONArray>(new CommonCallback.ApiCallbackListener<JSONArray>() {
            @Override
            public void onPost(JSONArray json, AjaxStatus status, int id) {
                mListView.setAdapter(mAdapter);
                if (json != null) {
                    try {
                        mDataSource = makeDataArray(json);
                        mAdapter.update(mDataSource);
                        setApiIncrement();
                    } catch (JSONException e) {
                        new EasyDialog(CommentActivity.this).show();
                    }
                }
                // Set even when json is null. With focus already given the list goes to the bottom
                // now, otherwise when focus arrives.
                mGoBottom = true;
                if (hasWindowFocus()) goBottom();
                mLoading = false;
                showEmpty();
            }
        });
        // Older pages leave mGoBottom alone so the view is not pulled down; a null answer only
        // clears mLoading, so a later scroll event at the top can ask again.
        mMoreCallback = new CommonCallback<JSONArray>(new CommonCallback.ApiCallbackListener<JSONArray>() {
            @Override
            public void onPost(JSONArray json, AjaxStatus status, int id) {
                if (json != null) {
                    try {
                        // older comments go above the ones already shown
                        mDataSource.addAll(0, makeDataArray(json));
                        mAdapter.notifyDataSetChanged();
                        setApiIncrement();
                    } catch (JSONException e) {
                        new EasyDialog(CommentActivity.this).show();
                    }
                }
                mLoading = false;
            }
        });
    }

    /**
     * Parses at most ApiLimit objects from the start of the array and reverses them. With a limit
     * of 20 and an answer of 7, getLimitAndCheckMore returns 7 and ends paging, and objects 6 to 0
     * come out in that order; with 25 objects only the first 20 are used.
     */
    private ArrayList<Comment> makeDataArray(JSONArray json) throws JSONException {
        int limit = getLimitAndCheckMore(json.length(), ApiLimit);
        ArrayList<Comment> comments = new ArrayList<Comment>();
        for (int i = 0; i < limit; i++) {
            Comment com = new Comment(json.getJSONObject(i));
            comments.add(com);
        }
        Collections.reverse(comments);
        return comments;
    }

    /**
     * Returns how many items to use and updates mNoMore as a side effect. A full page leaves
     * paging on; a short or empty one stops the loading animation and removes the more header, and
     * nothing in this class adds the header back.
     */
    private int getLimitAndCheckMore(int itemNum, int limit) {
        if (limit <= itemNum) {
            mNoMore = false;
        } else {
            mNoMore = true;
            mAnim.cancel();
            mListView.removeHeaderView(mMoreView);
            limit = itemNum;
        }
        return limit;
    }

    private void showEmpty() {
        boolean isEmpty = (mDataSource.size() == 0) ? true : false;
        mAq.find(R.id.EmptyTxt).visibility(isEmpty ? View.VISIBLE : View.GONE);
    }

    private void setListView() {
        mListView = (ListView) findViewById(R.id.CommentListView);

        // The header row with the spinning icon sits above the first comment; when it is the first
        // visible item, onScroll loads the next page.
        mMoreView = (LinearLayout) getLayoutInflater().inflate(R.layout.parts_listview_more, null);
        mAnim = AnimationUtils.loadAnimation(this, R.anim.progress_icon);
        Icon loading = (Icon) mMoreView.findViewById(R.id.MoreLoadingIcon);
        loading.startAnimation(mAnim);
        // The header is added before setAdapter, which older Android versions require.
        mListView.addHeaderView(mMoreView);
        mListView.setOnScrollListener(this);
        mAdapter = new CommentListAdapter(this);
        mListView.setAdapter(mAdapter);
    }

    private void goBottom() {
        // Posted to the list's queue so it runs after pending layout; it selects the position past
        // the last row with the input area's height as the distance from the top, and only then
        // clears mGoBottom.
        mListView.post(new Runnable() {
            @Override
            public void run() {
                int keyHeight = mAq.find(R.id.CommentInputArea).getView().getHeight();
                mListView.setSelectionFromTop(mListView.getCount(), keyHeight);
                mGoBottom = false;
            }
        });
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // mLoading is set before the request so the scroll events that follow do not fire
        // duplicate loads.
        if (firstVisibleItem == 0 && mLoading == false && mNoMore == false && mGoBottom == false && App.isOnline()) {
            mLoading = true;
            setDataSource(true);
        }
    }

    public void clickGoProfile(View v) {
        // The adapter stores the author's user id as the view id of the icon and name, so the
        // view's id is the profile to open.
        int userId = v.getId();
        Intent intent = new Intent(this, ProfileActivity.class);
        intent.putExtra("userId", userId);
        startActivity(intent);
    }

    public void clickEtcComment(View v) {
        // Both tags are set by the adapter: the plain tag holds the comment id and the tag keyed
        // by R.string.userId holds the author.
        int commentId = (Integer) v.getTag();
        int userId = (Integer) v.getTag(R.string.userId);
        SelectCommentEtcActionDialogFragment dialog = SelectCommentEtcActionDialogFragment.newInstance(commentId, userId, mMakerId);
        dialog.setDialogListener(this);
        dialog.show(getSupportFragmentManager(), "selectEtcAction");
    }

    @Override
    public void onSelectEtcAction(int type, int commentId ) {
        // The type is the id the dialog gave the pressed button: 1 deletes, 2 reports, and any
        // other value is ignored.
        switch (type) {
            case 1:
                delComment(commentId);
                break;

            case 2:
                warningComment(commentId);
                break;
        }
    }

    private void delComment(int commentId) {
        ApiComment api = new ApiComment(this);
        // On a 200 answer it drops the first comment whose id equals the callback's id argument,
        // then updates the empty label; other status codes change nothing and show nothing.
        api.del(commentId, new CommonCallback<JSONObject>(new CommonCallback.ApiCallbackListener<JSONObject>() {
            @Override
            public void onPost(JSONObject json, AjaxStatus status, int id) {
                if (status.getCode() == 200) {
                    int items = mDataSource.size();
                    for (int i = 0; i < items; i++) {
                        Comment comment = mDataSource.get(i);
                        if (id == comment.getId()) {
                            mDataSource.remove(i);
                            mAdapter.notifyDataSetChanged();
                            break;
                        }
                    }
                    showEmpty();
                }
            }
        }));
    }

    private void warningComment(int commentId) {
        ApiComment api = new ApiComment(this);
        api.warning(commentId, new CommonCallback<JSONObject>(new CommonCallback.ApiCallbackListener<JSONObject>() {
            @Override
            public void onPost(JSONObject json, AjaxStatus status, int id) {
                // Only a 200 answer shows the report confirmation; failures are silent.
                if (status.getCode() == 200) {
                    new EasyDialog(CommentActivity.this, getString(R.string.AlertReportUserMessage)).show();
                }
            }
        }));
    }

    public void clickSend(View v) {
        // Blocks double posting; it is cleared once the post has answered.
        if(alreadyClick == false) {
            // Needs a login and 1 to 150 characters; 151 characters shows the over-limit alert,
            // after the counter has already shown -1.
            if (super.checkLoginWithGoRegister()) {
                String comment = mEditText.getText().toString();
                if (comment.length() == 0) {
                    new EasyDialog(this, getString(R.string.AlertInputEmptyComment)).show();
                } else if (150 < comment.length()) {
                    new EasyDialog(this, getString(R.string.AlertInputOverComment)).show();
                } else {
                    alreadyClick = true;
                    // Blocks paging until the reload that follows the post has answered.
                    mLoading = true;
                    hideKeyboard();
                    CommonCallback<JSONObject> callback = new CommonCallback<JSONObject>(new CommonCallback.ApiCallbackListener<JSONObject>() {
                        @Override
                        public void onPost(JSONObject json, AjaxStatus status, int id) {
                            // On success the text is cleared, the offset reset to 0 and the first
                            // page reloaded through the refresh callback, which scrolls to the
                            // bottom and clears mLoading.
                            if (status.getCode() == 200) {
                                mEditText.setText("");
                                setApiClearOffset();
                                alreadyClick = false;
                                setDataSource(false);
                            } else {
                                // A failed post leaves the text, and paging and posting go on.
                                alreadyClick = false;
                                mLoading = false;
                            }
                        }
                    });
                    mApiPost.post(mMovieId, comment, callback);
                }
            }
        }
    }

    private void setPostView() {
        DetectableSoftKeyLayout layout = (DetectableSoftKeyLayout) mAq.find(R.id.CommentLayout).getView();
        // The layout reports soft-keyboard changes to onKeyboardShown and onKeyboardHidden.
        layout.setKeyboardListener(this);
        mEditText = mAq.find(R.id.CommentEditText).getEditText();
        mEditText.addTextChangedListener(this.watchHandler);
        // Shows the full allowance before any typing.
        mAq.find(R.id.KeyboardSupportTextCount).text(mMaxTextNum + "");
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses mEditText's window token, so it must run after setPostView.
        imm.hideSoftInputFromWindow(this.mEditText.getWindowToken(), 0);
    }

    @Override
    public void onKeyboardShown() {
        // The support row with the character counter is visible only while the keyboard is up.
        mAq.find(R.id.KeyboardSupport).visible();
    }

    @Override
    public void onKeyboardHidden() {
        mAq.find(R.id.KeyboardSupport).gone();
    }

    private TextWatcher watchHandler = new TextWatcher() {

        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Counts the whole field, not the change: 150 minus 160 characters gives -10, shown in
            // gray, while zero or more uses the base color.
            int num = mMaxTextNum - mEditText.getText().length();
            int colorId = (num < 0) ? R.color.TxtGray : R.color.Base;
            mAq.find(R.id.KeyboardSupportTextCount).text(Integer.toString(num)).textColor(getResources().getColor(colorId));
        }

        public void afterTextChanged(Editable s) { }
    };
}
