/*
 * Shows the popular timeline as a TimeLineListFragment of type TYPE_HOT inside a FrameLayout built
 * in code, with the action bar's up button enabled. The fragment is added only on first creation
 * and flagged for auto-play. Each onResume asks it to start auto-play again.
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

public class HotTimeLineActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setTitle(R.string.SearchPopularBtnText);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        FrameLayout frame = new FrameLayout(this);
        frame.setId(R.id.content_id);
        setContentView(frame, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // A recreated activity gets its fragment back from the fragment manager, so it is not
        // added twice.
        if (savedInstanceState == null) {
            TimeLineListFragment fragment = TimeLineListFragment.newInstance(ApiTimeLine.TYPE_HOT);
            // Set before the commit, which runs later, so the flag is in place before the
            // fragment's lifecycle starts.
            fragment.willAutoPlay = true;
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.content_id, fragment).commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Null when no fragment is attached to content_id yet; then auto-play is simply skipped.
        TimeLineListFragment fragment = (TimeLineListFragment) getFragmentManager().findFragmentById(R.id.content_id);
        if (fragment != null) {
            fragment.startAutoPlay();
        }
    }
}
