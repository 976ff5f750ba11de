/*
 * Shows a friend-search list for Facebook (type 1, the default) or Twitter (type 2) once the
 * account is connected. onCreate builds an empty frame and asks the server which services are
 * already posted. The callback then runs checkHasFb or checkHasTw, chosen by mType. Each check
 * either adds SearchFriendUserListFragment through setList or starts the helper's auth activity.
 * That activity's result comes back in onActivityResult, which either adds the list or shows a
 * connect error. mType is set once from the intent and picks the title, the check and the list
 * fragment.
 */
package com.brividex.mechikaboola.app.activity.searchFriend;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.Loga;
import com.brividex.mechikaboola.app.activity.BaseActivity;
import com.brividex.mechikaboola.app.api.ApiUser;
import com.brividex.mechikaboola.app.api.CommonCallback;
import com.brividex.mechikaboola.app.fragment.userlist.SearchFriendUserListFragment;
import com.brividex.mechikaboola.app.helper.FbHelper;
import com.brividex.mechikaboola.app.helper.TwHelper;
import com.brividex.mechikaboola.app.ui.EasyDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchFriendActivity extends BaseActivity {
	private AQuery mAq;
	private CommonCallback<JSONObject> mServiceCallback;
	private ApiUser mApiService;
	private int mType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAq = new AQuery(this);
        
        FrameLayout frame = new FrameLayout(this);
        frame.setBackgroundColor(getResources().getColor(R.color.BaseBg));
        // setList adds the fragment into this frame by R.id.content_id, so the id must be set
        // here.
        frame.setId(R.id.content_id);
		setContentView(frame, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

        // If the extra is missing, the type is 1, which gives the Facebook title and the Facebook
        // check.
        mType = getIntent().getIntExtra("type", 1);

        int titleRes = (mType == 1) ? R.string.SearchFriendFb : R.string.SearchFriendTw;
        getActionBar().setTitle(titleRes);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // The callback must exist before getServices is called, because it is passed in right
        // below.
        setCallback();
		mApiService = new ApiUser(this);	
    	mApiService.getServices(mServiceCallback);
    }

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// For Facebook the list is shown only if the result is OK, its "result" extra is true and
		// FbHelper reports a login; any other outcome, a cancelled one too, shows the connect
		// error.
		if(requestCode == FbHelper.FACEBOOK_ACTIVITY && resultCode == RESULT_OK){
			boolean result = data.getExtras().getBoolean("result");
			if(result && FbHelper.isLogin()){
		    	setList();
			}
			else{
				new EasyDialog(this, getString(R.string.AlertSocialConnectErrorMessage), false).show();
			}
		}
		else if(requestCode == FbHelper.FACEBOOK_ACTIVITY) {
			new EasyDialog(this, getString(R.string.AlertSocialConnectErrorMessage), false).show();
		}
		else if(requestCode == TwHelper.TWITTER_ACTIVITY) {
			if(resultCode == RESULT_OK && TwHelper.isLogin(this)){
		    	setList();
			}
			else{
				new EasyDialog(this, getString(R.string.AlertSocialConnectErrorMessage), false).show();
			}
		}
	}

	private void setList() {
		SearchFriendUserListFragment fragment = SearchFriendUserListFragment.newInstance(mType);
		getFragmentManager().beginTransaction()
                .add(R.id.content_id, fragment)
                .commit();
	}

	private void setCallback() {
		mServiceCallback = new CommonCallback<JSONObject>(
				new CommonCallback.ApiCallbackListener<JSONObject>() {
			@Override
			public void onPost(JSONObject json, AjaxStatus status, int id) {
				// Both flags start false, so a null response falls through to the login checks.
				boolean isPostedFb = false;
				boolean isPostedTw = false;
				if(json != null){
					// A missing key stops the reads at that point. Example: with no "facebook" key
					// both flags stay false, because "twitter" is read afterwards. If only
					// "twitter" is missing, the Facebook flag is still set.
					try {
						isPostedFb = json.getBoolean("facebook");
						isPostedTw = json.getBoolean("twitter");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Any type other than 2 takes the Facebook path.
				if(mType == 2) checkHasTw(isPostedTw);
				else checkHasFb(isPostedFb);
			}
		});
	}

	/**
	 * The list is shown if the server already has Twitter posted, or else if the app is already
	 * logged in. Otherwise the Twitter auth screen starts, and its result arrives in
	 * onActivityResult as TWITTER_ACTIVITY.
	 */
	private void checkHasTw(boolean isPostedTw) {
		if(isPostedTw) {
			setList();
		}
		else{
			if(TwHelper.isLogin(this)){
				setList();
			}
			else{
				TwHelper.goTwitterForAuth(this);
			}
		}
	}

	/**
	 * This mirrors checkHasTw, but without a server post it needs the app to hold publish
	 * permission, not just a login. Missing permission starts the permission request, whose result
	 * arrives as FACEBOOK_ACTIVITY.
	 */
	private void checkHasFb(boolean isPostedFb) {
		if(isPostedFb) {
			Loga.d("=========== サーバにFacebook情報ボスト済み");
	    	setList();
		}
		else {
			if(FbHelper.hasPublishPermission()){
				Loga.d("=========== アプリの方で認証済み");
		    	setList();
			}
			else{
				Loga.d("=========== アプリの承認を取りに行く");
				FbHelper.goFacebookForGetPublishPermission(this);
			}
		}
	}
}
