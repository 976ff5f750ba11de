/*
 * Shows recommended users in the activity_user_list layout under a custom header whose only action
 * is a Done label. The label closes the screen through the clickHeaderRight override.
 */
package com.brividex.mechikaboola.app.activity.userList;

import android.os.Bundle;
import android.view.View;

import com.androidquery.AQuery;
import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.App;
import com.brividex.mechikaboola.app.activity.BaseActivity;
import com.brividex.mechikaboola.app.fragment.userlist.RecommendUserListFragment;

public class RecommendListActivity extends BaseActivity {
	
	/**
	 * Built with the activity at field initialization, before any layout exists; its finds are
	 * only used after setContentView.
	 */
	private AQuery mAq = new AQuery(this);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The action bar is hidden because the layout's own header replaces it.
		getActionBar().hide();
		
		setContentView(R.layout.activity_user_list);
		
		super.initHeader(this, getString(R.string.HeaderRecommendUserTitle));
		
		// Both header icons are hidden so only the Done label shows, with 14dp of right padding.
		mAq.find(R.id.HeaderLeftIcon).gone();
		mAq.find(R.id.HeaderRightIcon).gone();
		
		mAq.find(R.id.HeaderRightLable).text(R.string.CmnDone);
		mAq.find(R.id.HeaderRight).getView().setPadding(0, 0, App.dpToPx(14), 0);
		
		// Added only on a fresh start, since after recreation the restored fragment already sits
		// in ListArea.
		if (savedInstanceState == null) {
			RecommendUserListFragment fragment = RecommendUserListFragment.newInstance();
			getFragmentManager().beginTransaction().add(R.id.ListArea, fragment).commit();
		}
	}
	
	@Override
	public void clickHeaderRight(View v) {
		this.finish();
	}
}
