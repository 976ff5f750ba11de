package com.brividex.mechikaboola.app.fragment.profile;

import android.os.Bundle;

public class ProfileListFragment extends BaseProfileListFragment{


	public static ProfileListFragment newInstance(int id) {
		ProfileListFragment fragment=new ProfileListFragment();
		Bundle args=new Bundle();
		// getUserId() in the base class reads this key. 0 means not logged in.
		args.putInt("userId", id);
		fragment.setArguments(args);
		return fragment;
	}


}
