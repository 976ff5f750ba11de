/*
 * Shows the users who liked the movie whose id arrives in the "movieId" extra. It hosts a
 * UserListFragment for that list type in a full-screen frame, with its own text for an empty list.
 */
package com.brividex.mechikaboola.app.activity.userList;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.activity.BaseActivity;
import com.brividex.mechikaboola.app.api.ApiUserList;
import com.brividex.mechikaboola.app.fragment.userlist.UserListFragment;

public class ShareListActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getActionBar().setTitle(R.string.HeaderTimeLineLikeTitle);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		// A missing extra gives 0, which is still passed on to the fragment.
		int movieId = getIntent().getIntExtra("movieId", 0);
		
		FrameLayout	frame = new FrameLayout(this);
		// The frame needs this id so the transaction below can target it as the fragment
		// container.
		frame.setId(R.id.content_id);
		setContentView(frame, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		// Added only on a fresh start, since after recreation the FragmentManager restores the
		// existing fragment and adding another would stack a duplicate.
		if (savedInstanceState == null) {
			// list type 4: users who liked the movie
			UserListFragment fragment = UserListFragment.newInstance(ApiUserList.TYPE_SHARE, movieId, getString(R.string.TimeLineNoLikeText));
			FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
			fragmentTransaction.add(R.id.content_id, fragment).commit();
		}
	}
}
