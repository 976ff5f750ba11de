/*
 * Profile screen for another user, created with that user's id. It rebuilds the options menu after
 * each profile load so the menu can use isBlocked.
 */
package com.brividex.mechikaboola.app.fragment.profile;

import android.os.Bundle;

import org.json.JSONObject;

public class ProfileListFragment extends BaseProfileListFragment{


	public static ProfileListFragment newInstance(int id) {
		ProfileListFragment fragment=new ProfileListFragment();
		Bundle args=new Bundle();
		// getUserId in the base class reads this key.
		args.putInt("userId", id);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * 読み込んだプロフィールに合わせてメニュー (ブロック/解除) を作り直す
	 */
	@Override
	public void setHead(JSONObject json){
		super.setHead(json);
		getActivity().invalidateOptionsMenu();
	}

	/**
	 * 読み込んだプロフィールのユーザーをブロックしているか
	 */
	public boolean isBlocked(){
		// False until a profile with a user has loaded.
		return mProfile!=null&&mProfile.getUser()!=null&&mProfile.getUser().getIsBlocked();
	}

}
