/*
 * Hosts MyActivityListFragment in a full-screen frame under an action bar with an up button, and
 * clears the activity badge whenever the screen is created.
 */
package com.brividex.mechikaboola.app.activity.myActivity;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.activity.BaseActivity;
import com.brividex.mechikaboola.app.fragment.myActivity.MyActivityListFragment;
import com.brividex.mechikaboola.app.util.BadgeUtil;

public class MyActivityListActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getActionBar().setTitle(R.string.HeaderActivityTitle);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		FrameLayout frame = new FrameLayout(this);
		// The id lets the fragment transaction find this frame as its container.
		frame.setId(R.id.content_id);
		setContentView(frame, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// After recreation the fragment manager restores the fragment itself, so adding it again
		// would put a second copy in the frame.
		if (savedInstanceState == null) {
			MyActivityListFragment fragment = MyActivityListFragment.newInstance();
			FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
			fragmentTransaction.add(R.id.content_id, fragment).commit();
		}

		// The activity list is being read now, so its badge is cleared here and on the server.
		BadgeUtil.clearBadge();
	}
}
