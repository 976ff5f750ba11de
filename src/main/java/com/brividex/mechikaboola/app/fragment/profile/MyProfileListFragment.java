/*
 * Profile screen for the logged-in user, whose id comes from SharedUtil instead of arguments; the
 * list loads only when setData is called, not on init.
 */
package com.brividex.mechikaboola.app.fragment.profile;

import com.brividex.mechikaboola.app.util.SharedUtil;

public class MyProfileListFragment extends BaseProfileListFragment{


	public static MyProfileListFragment newInstance() {
		return new MyProfileListFragment();
	}
	/**
	 * プロファイルのユーザーIDを取得する。自分のページなら自分のIDを返す
	 * @return
	 */
	public int getUserId(){
		// Ignores fragment arguments; an id of 0 gives the empty header.
		return SharedUtil.getIntUserId();
	}

	/**
	 * ヘッダーにプロフィール情報を表示する
	 */
	public void setHeaderData(){
		super.setHeaderData();
	}
	
	
	

	/**
	 * 自動ではリストをセットしない
	 */
	@Override
	public void init(){

	}
	
	/**
	 * リストをセットする
	 */
	public void setData(){
		super.init();
	}

}
