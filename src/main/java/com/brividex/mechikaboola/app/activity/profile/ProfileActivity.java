package com.brividex.mechikaboola.app.activity.profile;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.activity.BaseActivity;
import com.brividex.mechikaboola.app.activity.home.HomeActivity;
import com.brividex.mechikaboola.app.fragment.profile.ProfileListFragment;

public class ProfileActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The title is the user's name, set by the fragment once the profile has loaded.
		getActionBar().setTitle("");
		getActionBar().setDisplayHomeAsUpEnabled(true);

		int userId = getIntent().getIntExtra("userId", 0);

		FrameLayout frame = new FrameLayout(this);
		frame.setId(R.id.content_id);
		setContentView(frame, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		if (savedInstanceState == null) {
			ProfileListFragment fragment = ProfileListFragment.newInstance(userId);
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
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}
}
