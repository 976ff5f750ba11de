/*
 * Lets the user choose which albums a movie belongs to. On activity creation it builds a
 * MovieAlbum tracker, asks the API for the movie's current album ids to mark them in the adapter,
 * and adds a header whose two segment buttons switch the list between kind 1 and kind 0. Tapping
 * an album passes its id to the tracker, while the "create" entry opens EditAlbumActivity and its
 * result switches the kind and refreshes the list. endSetting sends changes for the movie only
 * when the tracker reports any.
 */
package com.brividex.mechikaboola.app.fragment.albumList;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.activity.BaseActivity;
import com.brividex.mechikaboola.app.activity.album.EditAlbumActivity;
import com.brividex.mechikaboola.app.api.ApiMovie;
import com.brividex.mechikaboola.app.api.CommonCallback;
import com.brividex.mechikaboola.app.model.MovieAlbum;

import org.json.JSONArray;
import org.json.JSONException;

public class AlbumSettingListFragment extends AlbumListFragment {
	
	private MovieAlbum mMovieAlbum;
	
	/**
	 * movieId is read back from the arguments by getCurrentSelected and endSetting.
	 */
	public static AlbumSettingListFragment newInstance(int movieId) {
		AlbumSettingListFragment f = new AlbumSettingListFragment();
		Bundle args = new Bundle();
		args.putInt("movieId", movieId);
		args.putBoolean("autoLoad", true);
		f.setArguments(args);
		return f;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The tracker must exist before the API callback and clickAlbum use it.
		mMovieAlbum = new MovieAlbum((BaseActivity)getActivity());
		getCurrentSelected();
		setHeader();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case CREATE:
			if (resultCode == Activity.RESULT_OK) {
				// The new album's kind picks the segment; a missing extra gives 0, the group
				// segment.
				int kind = data.getIntExtra("kind", 0);
				updateKind(kind);
				super.startRefresh();
			}
			break;
		default:
			break;
		}
	}
	
	public void endSetting() {
		if (mMovieAlbum.isChanged()) {
			// Nothing is sent when no selection has changed.
			mMovieAlbum.update(getArguments().getInt("movieId"));
		}
	}
	
	public boolean isChanged() {
		return mMovieAlbum.isChanged();
	}
	
	private void setHeader() {
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View header = inflater.inflate(R.layout.parts_album_setting_header, null);
		
		AQuery aq = new AQuery(header);
		aq.find(R.id.AlbumSettingSegment).visible();
		// The my-album segment starts selected; both segments route clicks to selectSegment by
		// method name.
		aq.find(R.id.AlbumSettingSegmentMyAlbum).clicked(this, "selectSegment").getView().setSelected(true);
		aq.find(R.id.AlbumSettingSegmentGroupAlbum).clicked(this, "selectSegment");
		
		getListView().addHeaderView(header);
	}
	
	private void updateKind(int kind) {
		// Kind 1 selects the my-album segment and kind 0 the group segment.
		getView().findViewById(R.id.AlbumSettingSegmentMyAlbum).setSelected(kind == 1);
		getView().findViewById(R.id.AlbumSettingSegmentGroupAlbum).setSelected(kind == 0);
		
		super.setType(kind);
	}
	
	private void getCurrentSelected() {
		new ApiMovie().album(getArguments().getInt("movieId"), new CommonCallback<JSONArray>(new CommonCallback.ApiCallbackListener<JSONArray>() {
			
			@Override
			public void onPost(JSONArray json, AjaxStatus status, int id) {
				int count = json.length();
				for (int i = 0; i < count; i++) {
					try {
						// An id that fails to parse is skipped and the loop goes on.
						mMovieAlbum.addAlbum(json.getInt(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				// The adapter is refreshed once, after every id has been added.
				mAdapter.setSelectableForAlbumSetting(mMovieAlbum);
				mAdapter.notifyDataSetChanged();
			}
		}));
	}
	
	@Override
	public void clickAlbum(View v) {
		if (((String)v.getTag(R.string.key_album_type)).equals("create")) {
			if (((BaseActivity)getActivity()).checkLoginWithGoRegister()) {
				
				Intent i = new Intent(getActivity(), EditAlbumActivity.class);
				// The CREATE request code ties this launch to the branch in onActivityResult.
				startActivityForResult(i, CREATE);
			}
		} else {
			int albumId = ((Integer)v.getTag(R.string.key_album_id));
			mMovieAlbum.select(albumId);
			mAdapter.notifyDataSetChanged();
		}
	}

	public void selectSegment(View v) {
		// The group segment maps to kind 0, any other view to kind 1.
		updateKind((v.getId() == R.id.AlbumSettingSegmentGroupAlbum) ? 0 : 1);
	}
}
