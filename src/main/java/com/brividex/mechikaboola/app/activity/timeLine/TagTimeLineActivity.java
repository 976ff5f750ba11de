/*
 * Shows the timeline for the tag passed in the intent's "tag" extra. The tag also titles the
 * action bar, and the timeline appears in a single auto-playing list fragment inside a full-screen
 * frame.
 */
package com.brividex.mechikaboola.app.activity.timeLine;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.activity.BaseActivity;
import com.brividex.mechikaboola.app.api.ApiTimeLine;
import com.brividex.mechikaboola.app.fragment.timeline.TimeLineListFragment;

public class TagTimeLineActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String tag = getIntent().getStringExtra("tag");

		getActionBar().setTitle(tag);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		FrameLayout fl = new FrameLayout(this);
		// The fixed id lets the fragment manager put a restored fragment back into this frame, and
		// lets onResume look it up.
		fl.setId(R.id.content_id);
		setContentView(fl, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// fragment
		if (savedInstanceState == null) {
			// The fragment is created only when there is no saved state; after recreation the
			// restored instance is used, so no duplicate fragment is added.
			TimeLineListFragment fragment = TimeLineListFragment.newInstance(ApiTimeLine.TYPE_TAG, tag);
			fragment.willAutoPlay = true;
			FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
			fragmentTransaction.add(R.id.content_id, fragment).commit();
		}

	}

	// フラグメントの自動再生を開始する
	@Override
	public void onResume() {
		super.onResume();
		// A fragment restored after recreation is found here as well, so its auto-play restarts.
		final TimeLineListFragment fragment = ((TimeLineListFragment) getFragmentManager().findFragmentById(R.id.content_id));
		if (fragment != null) {
			fragment.startAutoPlay();
		}
	}

}
