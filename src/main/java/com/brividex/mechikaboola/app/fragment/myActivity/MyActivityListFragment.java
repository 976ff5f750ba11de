/*
 * Shows the user's activity feed as a paged list. onActivityCreated builds the API, the adapter
 * and two callbacks, then requests the first page. A refresh resets the mLastId cursor, and its
 * callback swaps in a fresh list. A "more" request continues from mLastId, and its callback
 * appends to the list. Both callbacks go through updateList, which parses a page, advances mLastId
 * and decides whether more pages exist, while row taps return through clickGoProfile and
 * clickGoMovie using the id in the tapped view's tag.
 */
package com.brividex.mechikaboola.app.fragment.myActivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.androidquery.callback.AjaxStatus;
import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.activity.BaseActivity;
import com.brividex.mechikaboola.app.activity.profile.ProfileActivity;
import com.brividex.mechikaboola.app.activity.timeLine.OneTimeLineActivity;
import com.brividex.mechikaboola.app.api.ApiActivity;
import com.brividex.mechikaboola.app.api.CommonCallback;
import com.brividex.mechikaboola.app.fragment.BaseListFragment;
import com.brividex.mechikaboola.app.model.MyActivity;
import com.brividex.mechikaboola.app.ui.EasyDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class MyActivityListFragment extends BaseListFragment{
	/**
	 * The adapter receives this same list object through update, so appending to it and calling
	 * notifyDataSetChanged is enough for "more" pages.
	 */
	private ArrayList<MyActivity>mDataSource=new ArrayList<MyActivity>();
	private ApiActivity mApi;
	private MyActivityListListAdapter mAdapter;

	private CommonCallback<JSONArray> mRefreshCallback;
	private CommonCallback<JSONArray> mMoreCallback;

	/**
	 * Paging cursor: the id of the last parsed item, sent with each request; 0 asks for the first
	 * page.
	 */
	private int mLastId=0;//いちばん最後のid



	public static MyActivityListFragment newInstance() {
		return new MyActivityListFragment();
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		useDividers();
		//データ取得のapi用意
		mApi=new ApiActivity();
		//アダプター準備
		mAdapter=new MyActivityListListAdapter(this);


		//コールバック用意
		setCallback();
		//リストにデータ流し込み
		setDataSource(false);
		setEmptyText(getString(R.string.ActivityNoActivityText));
	}

	//更新開始
	public void startRefresh(){
		// Resetting to 0 makes the request start from the top instead of after the last loaded
		// item.
		mLastId=0;
		setDataSource(false);
	}
	//もっとみる開始
	public void startMore(){
		setDataSource(true);
	}
	/**
	 * データを取得する
	 * @param isMore
	 */
	private void setDataSource(boolean isMore){
		// The chosen callback decides whether the result replaces the list or extends it.
		mApi.get(mLastId, isMore ? mMoreCallback : mRefreshCallback);
	}
	/**
	 * コールバックを設定する
	 */
	private void setCallback(){
		//コールバック用意（更新処理）
		mRefreshCallback=new CommonCallback<JSONArray>(new CommonCallback.ApiCallbackListener<JSONArray>(){
			@Override
			public void onPost(JSONArray json,AjaxStatus status,int id){
				//データ更新
				mDataSource=new ArrayList<MyActivity>();
				// The adapter shows the new list even when the response is null, as later pages go
				// into it.
				mAdapter.update(mDataSource);
				//更新処理を終了
				onRefreshComplete();
				// Passing false makes updateList hand the filled list to the adapter again after
				// appending.
				updateList(json,false);
				//アダプターをセット
				setListAdapter(mAdapter);
			}
		});
		mMoreCallback=new CommonCallback<JSONArray>(new CommonCallback.ApiCallbackListener<JSONArray>(){
			@Override
			public void onPost(JSONArray json,AjaxStatus status,int id){
				//データ更新
				onMoreComplete(false);
				// Only a notify is needed here, because mDataSource is already the list the
				// adapter holds.
				updateList(json,true);
			}
		});
	}



	/**
	 * リスト項目を更新する
	 * @param json レスポンスとして返ってきたデータ
	 * @param isNotifyOnly 変更通知だけで済ませるかのフラグ（falseなら項目を再セットする）
	 */
	private void updateList(JSONArray json,boolean isNotifyOnly){
		// A null response changes nothing, including the has-more state.
		if(json==null)return;
		// A page shorter than LIMIT hides "more". A full page keeps it, even if the next page
		// turns out empty. Items are added in response order, so mLastId ends as the id of the
		// last one.
		try{
			//もっと見る判定
			if(mApi.LIMIT>json.length()){
				//もっと見るを表示しない
				setHasMore(false);
			}else{
				//もっと見る継続
				setHasMore(true);
			}

			//取得した分だけループ
			for(int i=0,l=json.length();i<l;i++){
				//一区切りのデータを取得
				MyActivity data=new MyActivity(json.getJSONObject(i));
				//最終idとしてセット
				mLastId=data.getId();
				//データ追加
				mDataSource.add(data);
			}

			//リストを更新する
			if(isNotifyOnly){
				//リスト項目だけ更新
				mAdapter.notifyDataSetChanged();
			}else{
				//項目の再セット
				mAdapter.update(mDataSource);
			}
		}catch(JSONException e){
			e.printStackTrace();
			// Items parsed before the failing entry stay in the list and mLastId points at the
			// last of them, but the adapter is not notified.
			new EasyDialog(((BaseActivity)getActivity())).show();
		}
	}



	//**********************************************************************
	//ユーザーアイコンをタッチしたとき
	//**********************************************************************
	public void clickGoProfile(View v){
		//何をタッチしたか
		int userId=(Integer)v.getTag();
		//intentを作成
		Intent i=new Intent(getActivity(),ProfileActivity.class);
		// AQuery's clicked and the name span call this by name, so it must stay public with a View
		// parameter; the Integer tag was set by the adapter.
		i.putExtra("userId", userId);
		//遷移
		getActivity().startActivity(i);
	}








	//**********************************************************************
	//映画サムネイルをタッチしたとき
	//**********************************************************************
	public void clickGoMovie(View v){
		//アクティブに登録されたムービーid取得
		int movieId=(Integer)v.getTag();
		//インテント準備
		Intent i=new Intent(getActivity(),OneTimeLineActivity.class);
		// The movie id is the thumbnail's tag set in the adapter, passed on under the key
		// "movieId".
		i.putExtra("movieId", movieId);
		//遷移
		getActivity().startActivity(i);


	}

}
