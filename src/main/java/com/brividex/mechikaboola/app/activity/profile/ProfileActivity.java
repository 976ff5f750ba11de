/*
 * Shows one user's profile through a ProfileListFragment placed in a full-screen frame. For a
 * logged-in viewer of someone else's profile, the options menu offers block, unblock and report.
 * The menu reads the block state from the fragment, and after a successful block or unblock the
 * fragment is told to refresh so the new state is loaded.
 */
package com.brividex.mechikaboola.app.activity.profile;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.androidquery.callback.AjaxStatus;
import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.App;
import com.brividex.mechikaboola.app.activity.BaseActivity;
import com.brividex.mechikaboola.app.activity.home.HomeActivity;
import com.brividex.mechikaboola.app.api.ApiUser;
import com.brividex.mechikaboola.app.api.CommonCallback;
import com.brividex.mechikaboola.app.fragment.profile.ProfileListFragment;
import com.brividex.mechikaboola.app.ui.EasyDialog;

import org.json.JSONObject;

public class ProfileActivity extends BaseActivity {

	private int mUserId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The title is the user's name, set by the fragment once the profile has loaded.
		getActionBar().setTitle("");
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// 0 when the extra is missing.
		mUserId = getIntent().getIntExtra("userId", 0);

		FrameLayout frame = new FrameLayout(this);
		frame.setId(R.id.content_id);
		setContentView(frame, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		if (savedInstanceState == null) {
			// Added only on first creation; a recreated activity gets the fragment back from the
			// fragment manager.
			ProfileListFragment fragment = ProfileListFragment.newInstance(mUserId);
			FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
			fragmentTransaction.add(R.id.content_id, fragment).commit();
		}
	}

	/**
	 * On the user's own profile the header shows the My Page segments (android:onClick). What they
	 * switch lives on the home screen's My Page, so they lead there.
	 */
	public void clickMyPageSegment(View v) {
		Intent i = new Intent(this, HomeActivity.class);
		// CLEAR_TOP finishes the activities above an existing HomeActivity in the task, this one
		// included, and brings it forward.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}

	/**
	 * A logged-in user looking at another user's profile may block (or unblock) and report them.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (App.isLogin() && !App.isMyId(mUserId)) {
			getMenuInflater().inflate(R.menu.profile, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The block item follows the profile the fragment loaded last.
		MenuItem block = menu.findItem(R.id.ProfileMenuBlock);
		// The item is absent when the menu was not inflated, as on one's own profile or when
		// logged out.
		if (block != null) {
			block.setTitle(getProfileFragment().isBlocked() ? R.string.ProfileMenuUnblock : R.string.ProfileMenuBlock);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// A new ApiUser is made for each selection, tied to this activity.
		ApiUser api = new ApiUser(this);
		switch (item.getItemId()) {
			case R.id.ProfileMenuBlock:
				// Reloading the profile brings the new block state (and the follows a block ends).
				CommonCallback<JSONObject> reload = new CommonCallback<JSONObject>(new CommonCallback.ApiCallbackListener<JSONObject>() {
					@Override
					public void onPost(JSONObject json, AjaxStatus status, int id) {
						// Only a 200 reply starts the refresh; otherwise the shown state stays as
						// it was.
						if (status.getCode() == 200) {
							getProfileFragment().startRefresh();
						}
					}
				});
				// Which call is made follows the block state the fragment holds now.
				if (getProfileFragment().isBlocked()) {
					api.unblock(mUserId, reload);
				} else {
					api.block(mUserId, reload);
				}
				return true;
			case R.id.ProfileMenuReport:
				api.warning(mUserId, new CommonCallback<JSONObject>(new CommonCallback.ApiCallbackListener<JSONObject>() {
					@Override
					public void onPost(JSONObject json, AjaxStatus status, int id) {
						if (status.getCode() == 200) {
							// The confirmation is shown only for a 200 reply.
							new EasyDialog(ProfileActivity.this, getString(R.string.AlertReportUserMessage)).show();
						}
					}
				}));
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	private ProfileListFragment getProfileFragment() {
		// Returns the fragment added under content_id in onCreate; the cast relies on nothing else
		// being placed there.
		return (ProfileListFragment) getFragmentManager().findFragmentById(R.id.content_id);
	}
}
