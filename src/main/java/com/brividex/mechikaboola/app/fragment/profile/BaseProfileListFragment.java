/*
 * Fills the header of a profile screen that sits above a movie thumbnail list inherited from
 * MovieThumbnailListFragment. Requests go through ApiProfile, and their result reaches setHead,
 * which builds a Profile and calls setHeaderData. That draws the counts, icon, greeting and link,
 * plus either the own-profile controls or a follow button. With no user id, the list callback and
 * the header are both fed locally with an empty Profile. Follow changes and settings results feed
 * back into the header or the list, and mAlreadySetHeader stops onActivityCreated from drawing a
 * header already drawn.
 */
package com.brividex.mechikaboola.app.fragment.profile;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.App;
import com.brividex.mechikaboola.app.activity.BaseActivity;
import com.brividex.mechikaboola.app.activity.setting.SettingActivity;
import com.brividex.mechikaboola.app.activity.userList.FollowerListActivity;
import com.brividex.mechikaboola.app.activity.userList.FollowingListActivity;
import com.brividex.mechikaboola.app.api.ApiProfile;
import com.brividex.mechikaboola.app.fragment.MovieThumbnailListFragment;
import com.brividex.mechikaboola.app.model.Profile;
import com.brividex.mechikaboola.app.ui.FollowButton;
import com.brividex.mechikaboola.app.ui.NonUnderlinedClickableSpan;
import com.brividex.mechikaboola.app.ui.UserIcon;
import com.brividex.mechikaboola.app.util.SharedUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseProfileListFragment extends MovieThumbnailListFragment implements FollowButton.FollowListener{
	/**
	 * Request code for the settings screen; onActivityResult matches it to refresh the title and
	 * the list.
	 */
	private static final int REQUEST_CODE_SETTING=888;
	protected Profile mProfile;
	private ApiProfile mApi=new ApiProfile((BaseActivity)getActivity());
	/**
	 * Follow state handed to the follow button; set from the loaded profile and from follow
	 * changes.
	 */
	private boolean mIsFollowed=false;
	/**
	 * Set by setHeaderData; onActivityCreated draws the header only while this is still false.
	 */
	private boolean mAlreadySetHeader=false;
	protected AQuery mHeaderAq;


	/**
	 * プロファイルのユーザーIDを取得する。自分のページなら自分のIDを返す
	 * @return
	 */
	public int getUserId(){
		// Reads the "userId" argument set by ProfileListFragment.newInstance; 0 is treated as not
		// logged in.
		return getArguments().getInt("userId");
	}





	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		if(!mAlreadySetHeader){
			// A profile loaded before this point is drawn at once.
			if(mProfile!=null){
				setHeaderData();
			}

			// With user id 0 no request is made, so the header shows an empty Profile with no
			// follow state.
			if(getUserId()==0){
				//未ログインの時は空っぽでセットする
				mProfile=new Profile();
				mIsFollowed=false;
				setHeaderData();
			}
		}
	}



	@Override
	public void onActivityResult(int requestCode,int resultCode,Intent data){
		super.onActivityResult(requestCode,resultCode,data);
		switch(requestCode){
			// Only RESULT_OK from settings renames the title from the stored user name and reloads
			// the list.
			case REQUEST_CODE_SETTING :
				//リスト更新する場合
				if(resultCode==getActivity().RESULT_OK){
					//タイトルの表示更新
					getActivity().getActionBar().setTitle(SharedUtil.getUserName());
					//リストの表示更新
					startRefresh();
				}
				break;
		}
	}





	/**
	 * オフセットをクリアするためにapiのカスタムメソッドが必要なので、Baseをオーバーライド
	 */
	public void clearOffset(){
		// Paging offsets live in ApiProfile, so clearing and advancing them delegate to it.
		mApi.clearOffset();
	}
	/**
	 * オフセットをインクリメントするためにapiのカスタムメソッドが必要なので、Baseをオーバーライド
	 */
	public void incrementOffset(){
		mApi.incrementOffset();
	}



	/**
	 * リスト項目を設定する API
	 * @param isMore "もっと見る"か
	 */
	public void setDataSource(boolean isMore){
		//未ログインの時は空っぽでセットする
		if(getUserId()==0){
			//apiを実行しないと進まない系の処理をしたいので、コールバックを直接実行する
			mRefreshCallback.callback("",null,new AjaxStatus(200,""));
			setHasMore(false);
		}else{
			//通常
			mApi.getProfile(getUserId(),isMore ? mMoreCallback : mRefreshCallback);
		}
	}


	@Override
	/**
	 * ヘッダー情報（APIを使った初期化）
	 * @param json jsonデータ
	 */
	public void setHead(JSONObject json){
		try{
			// A null or empty object means the request returned no profile data, so an empty
			// Profile is shown instead.
			if(json!=null&&json.length()!=0){
				mProfile=new Profile(json);
				mIsFollowed=mProfile.getUser().getIsFollowed();
			}else{
				//ここに来て何もデータがないってことはAPIできてない
				mProfile=new Profile();
			}
			//データをセット
			setHeaderData();
		}catch(JSONException e){
			// On a parse error mProfile keeps its previous value and the header is not redrawn.
			e.printStackTrace();
		}
	}






	/**
	 * ヘッダーにプロフィール情報を表示する
	 */
	public void setHeaderData(){
		// Set first so that a later onActivityCreated won't draw the header again.
		mAlreadySetHeader=true;
		//タイトルの表示更新
		if(mProfile.getUser()!=null){
			// equals on the exact class leaves MyProfileListFragment's title alone; only other
			// users' pages show their name.
			if(this.getClass().equals(ProfileListFragment.class)){
				getActivity().getActionBar().setTitle(mProfile.getUser().getName());
			}
		}


		//インフレーターを作成
		if(mHeader==null){
			// The header view is inflated once and reused, so later calls only rewrite its
			// contents.
			LayoutInflater inflater=(LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mHeader=inflater.inflate(R.layout.row_profile_list_header,null);
		}

		//初期セット
		mHeaderAq=new AQuery(mHeader);
		mHeaderAq.find(R.id.ProfileHeaderBox1).background(R.drawable.profile_header_box_left);
		// The following-box and follower-box taps reach clickGoFollowing and clickGoFollower by
		// name through AQuery, so those methods must stay public with a View parameter.
		mHeaderAq.find(R.id.ProfileHeaderBox3).background(R.drawable.profile_header_box_right);

		//映画本数のステータス
		LinearLayout videoBoxView=(LinearLayout)mHeaderAq.find(R.id.ProfileHeaderBox1).getView();
		((TextView)videoBoxView.findViewById(R.id.ProfileHeaderBoxNum)).setText(mProfile.getMovieNum()+"");
		((TextView)videoBoxView.findViewById(R.id.ProfileHeaderBoxTxt)).setText(R.string.ProfileStatusVideo);

		//フォローのステータス
		LinearLayout followingBoxView=(LinearLayout)mHeaderAq.find(R.id.ProfileHeaderBox2).clicked(this,"clickGoFollowing").getView();
		((TextView)followingBoxView.findViewById(R.id.ProfileHeaderBoxNum)).setText(mProfile.getFollowingNum()+"");
		((TextView)followingBoxView.findViewById(R.id.ProfileHeaderBoxTxt)).setText(R.string.ProfileStatusFollowing);

		//フォロワーのステータス
		LinearLayout followersBoxView=(LinearLayout)mHeaderAq.find(R.id.ProfileHeaderBox3).clicked(this,"clickGoFollower").getView();
		((TextView)followersBoxView.findViewById(R.id.ProfileHeaderBoxNum)).setText(mProfile.getFollowerNum()+"");
		((TextView)followersBoxView.findViewById(R.id.ProfileHeaderBoxTxt)).setText(R.string.ProfileStatusFollowers);

		//ユーザーアイコン
		UserIcon icon=(UserIcon)mHeaderAq.find(R.id.ProfileUserIcon).getView();
		// Without a user the icon is not given a URL.
		if(mProfile.getUser()!=null){
			icon.setUrl(mProfile.getUser().getIcon());
		}

		//挨拶
		if(mProfile.getUser()==null||mProfile.getUser().getProfile().equals("")){
			// Hidden when there is no user or the profile text is empty.
			mHeaderAq.find(R.id.ProfileHeaderGreet).gone();
		}else{
			mHeaderAq.find(R.id.ProfileHeaderGreet).visible().getTextView().setText(mProfile.getUser().getProfile());
		}

		//URL
		if(mProfile.getUser()==null||mProfile.getUser().getUrl().equals("")){
			mHeaderAq.find(R.id.ProfileHeaderUrl).gone();
		}else{
			// SPAN_EXCLUSIVE_EXCLUSIVE covers exactly the URL text and does not grow when text is
			// inserted at its ends.
			int spanFlags=Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;
			SpannableStringBuilder stringBuilder=new SpannableStringBuilder();
			stringBuilder.append(mProfile.getUser().getUrl());
			// The URL is read again from mProfile at tap time, not captured when the span is
			// built. One saved without a scheme opens as http, which a browser takes.
			stringBuilder.setSpan(new NonUnderlinedClickableSpan(){
				public void onClick(View view){
					String url=mProfile.getUser().getUrl();
					Uri uri=Uri.parse(url.contains("://")?url:"http://"+url);
					Intent i=new Intent(Intent.ACTION_VIEW,uri);
					startActivity(i);
				}
			},0,stringBuilder.length(),spanFlags);
			TextView urlView=mHeaderAq.find(R.id.ProfileHeaderUrl).visible().getTextView();
			urlView.setText(stringBuilder);
			// Without LinkMovementMethod the span's onClick would not fire.
			urlView.setMovementMethod(LinkMovementMethod.getInstance());
		}

		// The own profile gets the segment with "all" selected and a settings button. Any other
		// profile hides settings and shows a follow button.
		if(App.isMyId(getUserId())){
			//セグメントコントロール
			mHeaderAq.find(R.id.ProfileHeaderMyPageSegment).visible();
			mHeaderAq.find(R.id.MyPageSegmentAll).getView().setSelected(true);

			//設定ボタン
			mHeaderAq.find(R.id.ProfileHeaderBtn).visible().clicked(this,"clickGoSetting");
		}else{
			//設定ボタン
			mHeaderAq.find(R.id.ProfileHeaderBtn).gone();
			//フォローボタン
			FollowButton followBtn=(FollowButton)mHeaderAq.find(R.id.ProfileHeaderFollow).visible().getView();
			followBtn.setFollowInfo(getUserId(),mIsFollowed);
			// This fragment listens, so a follow toggle comes back through changeFollowState.
			followBtn.setListener(this);
		}

	}




	/**
	 * フォロー状態が変わったとき
	 * @param userId フォロー状態を変更したユーザーのID
	 * @param isFollowed フォローの状態
	 */
	public void changeFollowState(int userId,boolean isFollowed){
		//フォロワー数に関連する部分なので変更する
		if(isFollowed){
			//フォローした
			mProfile.incrementFollowerNum();
		}else{
			//フォロー解除した
			mProfile.decrementFollowerNum();
		}
		// The follower count has already moved by one; the whole header is now redrawn with the
		// new follow state.
		mIsFollowed=isFollowed;
		//更新
		setHeaderData();

	}





	//設定に飛ばす
	public void clickGoSetting(View v){
		// Settings open only when checkLoginWithGoRegister returns true, and the result returns
		// under REQUEST_CODE_SETTING.
		if(((BaseActivity)getActivity()).checkLoginWithGoRegister()){
			Intent i=new Intent(getActivity(),SettingActivity.class);
			startActivityForResult(i,REQUEST_CODE_SETTING);
		}
	}


	//フォロー一覧に飛ばす
	public void clickGoFollowing(View v){
		Intent i=new Intent(getActivity(),FollowingListActivity.class);
		// Both list screens receive the viewed user's id under "userId".
		i.putExtra("userId", getUserId());
		startActivity(i);
	}
	//フォロワー一覧に飛ばす
	public void clickGoFollower(View v){
		Intent i=new Intent(getActivity(),FollowerListActivity.class);
		i.putExtra("userId", getUserId());
		startActivity(i);
	}
	

}
