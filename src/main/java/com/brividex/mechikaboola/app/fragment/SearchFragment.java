/*
 * Search screen that starts on an index of tag buttons and switches to a text box with a
 * user/movie segment. Submitting the box, or changing the segment, searches with the current text.
 * User results show in a UserListFragment placed in R.id.content, and movie results open a search
 * timeline activity. Tags start as nine string resources and are replaced by the server's list
 * when it returns a non-empty one. mType holds the segment and decides which search runs.
 */
package com.brividex.mechikaboola.app.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.App;
import com.brividex.mechikaboola.app.activity.searchFriend.SearchFriendIndexActivity;
import com.brividex.mechikaboola.app.activity.timeLine.SearchTimeLineActivity;
import com.brividex.mechikaboola.app.activity.timeLine.TagTimeLineActivity;
import com.brividex.mechikaboola.app.api.ApiHome;
import com.brividex.mechikaboola.app.api.ApiUserList;
import com.brividex.mechikaboola.app.api.CommonCallback;
import com.brividex.mechikaboola.app.fragment.userlist.UserListFragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class SearchFragment extends Fragment
{
    public static SearchFragment newInstance() {
        return new SearchFragment();
    }

    private static final int TYPE_USER = 1;
    private static final int TYPE_MOVIE = 2;

    private AQuery mAq;

    private int mType = TYPE_USER;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View base = inflater.inflate(R.layout.fragment_search, container, false);

        mAq = new AQuery(getActivity(), base);

        // AQuery binds these handlers by method name, so the action methods below must stay public
        // and keep these names.
        mAq.find(R.id.SearchBox).clicked(this, "clickIndexSearchBox");
        mAq.find(R.id.SearchWrodCancel).clicked(this, "clickCancel");
        // The user segment starts selected to match mType's initial value.
        mAq.find(R.id.SearchWordSegmentUser).clicked(this, "clickSearchSegment").getView().setSelected(true);
        mAq.find(R.id.SearchWordSegmentMovie).clicked(this, "clickSearchSegment");
        mAq.find(R.id.SearchIndexSearchFriendBtn).clicked(this, "clickSearchFriend");

        setSearchEditText();

        getTags();

        return base;
    }

    private EditText mSearchEditText;

    private void setSearchEditText() {
        mSearchEditText = mAq.find(R.id.SearchWrodEditText).getEditText();

        // The label is tied to IME_ACTION_SEARCH, so the keyboard's action key reports that
        // action.
        mSearchEditText.setImeActionLabel("Search", EditorInfo.IME_ACTION_SEARCH);

        mSearchEditText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any key-up event is treated like the search action, and true is returned for
                // every action, so the box never moves focus on its own.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getAction() == KeyEvent.ACTION_UP)) {
                    hideKeyboard();

                    if (mType == TYPE_MOVIE) {
                        goSearchTimeLine();
                    } else {
                        searchUser();
                    }
                }

                return true;
            }
        });
    }

    private void getTags() {
        ArrayList<String> defs = new ArrayList<>();

        // Defaults are read from resources named TagDef1 to TagDef9; a missing name gives id 0,
        // and getString then throws.
        if (defs.size() == 0) {
            String packageName = getActivity().getPackageName(); // アプリ（パッケージ）名を取得
            Resources res = this.getResources();
            for (int i = 0 ; i < 9 ; i++) {
                defs.add(getString(res.getIdentifier("TagDef" + (i + 1), "string", packageName)));
            }
        }
        // Defaults show at once, so the area is filled while the request is pending or if it
        // fails.
        setTags(defs);
        ApiHome api = new ApiHome();
        api.getTag(new CommonCallback<JSONArray>(new CommonCallback.ApiCallbackListener<JSONArray>() {
            @Override
            public void onPost(JSONArray json, AjaxStatus status, int id) {
                ArrayList<String> tags = new ArrayList<>();
                if (json != null) {
                    try {
                        for (int i = 0 ; i < json.length() ; i++) {
                            tags.add(json.getString(i));
                        }
                    } catch (JSONException e) {
                        // A bad element drops the partial list, so the defaults stay rather than
                        // only some of the tags showing.
                        tags = new ArrayList<>();
                    }
                }
                if (tags.size() != 0) {
                    setTags(tags);
                }
            }
        }));
    }

    private void setTags(ArrayList<String> tags) {
        LinearLayout tagArea = (LinearLayout)mAq.find(R.id.SearchTagArea).getView();

        LayoutInflater inflater = (LayoutInflater)App.context.getSystemService(App.context.LAYOUT_INFLATER_SERVICE);

        // Rows are rebuilt from scratch, because this runs once for the defaults and again for the
        // server's tags.
        tagArea.removeAllViews();
        int size = tags.size();
        // Each row holds three tags. With 7 tags, rows start at 0, 3 and 6, and the last row shows
        // only its left tag. Missing slots are made invisible, not gone, so they keep their space
        // in the row.
        for (int i = 0 ; i < size ; i += 3) {
            LinearLayout base = (LinearLayout) inflater.inflate(R.layout.parts_tag_box, tagArea, false);
            AQuery aq = new AQuery(base);
            // The tag text is also stored as the view tag, which clickTag reads back.
            aq.find(R.id.TagLeft).text(tags.get(i)).tag(tags.get(i)).clicked(this, "clickTag");
            if ((i + 1) < size) {
                aq.find(R.id.TagCenter).text(tags.get(i + 1)).tag(tags.get(i + 1)).clicked(this, "clickTag");
            } else {
                aq.find(R.id.TagCenter).invisible();
            }
            if ((i + 2) < size) {
                aq.find(R.id.TagRight).text(tags.get(i + 2)).tag(tags.get(i + 2)).clicked(this, "clickTag");
            } else {
                aq.find(R.id.TagRight).invisible();
            }
            tagArea.addView(base);
        }
    }

    private void searchUser() {
        String key = mSearchEditText.getText().toString();

        // An empty box does nothing, which also makes changing the segment with no text a no-op.
        if (!key.isEmpty()) {
            UserListFragment fragment = UserListFragment.newInstance(ApiUserList.TYPE_SEARCH, 0, getString(R.string.SearchNoUser));
            // The key is set on the fragment before the commit, so it is present when the list
            // loads.
            fragment.searchKey = key;
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content, fragment)
                    .commit();
        }
    }

    private void goSearchTimeLine() {
        String key = mSearchEditText.getText().toString();

        if (!key.isEmpty()) {
            Intent i = new Intent(getActivity(), SearchTimeLineActivity.class);
            i.putExtra("key", key);
            getActivity().startActivity(i);
        }
    }

    private void showKeyboard() {
        // toggleSoftInput flips the keyboard's state, so it is hidden first to make the toggle
        // show it.
        hideKeyboard();
        InputMethodManager manager = (InputMethodManager)getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
        manager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    private void hideKeyboard(){
        InputMethodManager manager = (InputMethodManager)getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
        // Uses the box's window token, so mSearchEditText must already be set by
        // setSearchEditText.
        manager.hideSoftInputFromWindow(mSearchEditText.getWindowToken(), 0);
    }

    // action
    public void clickTag(View v) {
        Intent i = new Intent(getActivity(), TagTimeLineActivity.class);
        i.putExtra("tag", (String)v.getTag());
        getActivity().startActivity(i);
    }

    public void clickSearchSegment(View v) {
        int id = v.getId();
        mAq.find(R.id.SearchWordSegmentUser).getView().setSelected(id == R.id.SearchWordSegmentUser);
        mAq.find(R.id.SearchWordSegmentMovie).getView().setSelected(id == R.id.SearchWordSegmentMovie);
        // Any view other than the user segment selects the movie search.
        mType = id == R.id.SearchWordSegmentUser ? TYPE_USER : TYPE_MOVIE;

        if (mType == TYPE_MOVIE) {
            goSearchTimeLine();
        } else {
            searchUser();
        }
    }

    public void clickIndexSearchBox(View v) {
        mAq.find(R.id.SearchIndex).gone();
        mAq.find(R.id.SearchWord).visible();

        mSearchEditText.setFocusableInTouchMode(true);
        // Focus goes to the box before the keyboard is shown, so typed text lands in it.
        mSearchEditText.requestFocus();

        showKeyboard();
    }

    public void clickCancel(View v) {
        mAq.find(R.id.SearchIndex).visible();
        mAq.find(R.id.SearchWord).gone();

        // Clearing the text means the next visit starts from an empty box.
        mSearchEditText.setText("");

        hideKeyboard();
    }

    public void clickSearchFriend(View v) {
        Intent i = new Intent(getActivity(), SearchFriendIndexActivity.class);
        getActivity().startActivity(i);
    }
}
