/*
 * Sets up a movie post before it is sent. A list header of privacy, camera roll, Facebook, Twitter
 * and album rows writes every choice into the shared PostMovieData. The album list below stays
 * empty until the album row is tapped; that swaps the row for a My Album / Group Album segment and
 * starts the inherited list loading. The switches share one listener and are told apart by their
 * tags. Each step that leaves this page, such as a social login or album creation, first posts a
 * PrivacyGoOtherPageOttoEvent on the main bus.
 */
package com.brividex.mechikaboola.app.fragment.albumList;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.androidquery.AQuery;
import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.AppConsts;
import com.brividex.mechikaboola.app.BusHolder;
import com.brividex.mechikaboola.app.activity.album.EditAlbumActivity;
import com.brividex.mechikaboola.app.activity.filming.privacy.ottoEvent.PrivacyGoOtherPageOttoEvent;
import com.brividex.mechikaboola.app.helper.FbHelper;
import com.brividex.mechikaboola.app.helper.TwHelper;
import com.brividex.mechikaboola.app.model.PostMovieData;

public class AlbumSettingMakeMovieListFragment extends AlbumListFragment implements CompoundButton.OnCheckedChangeListener {
	
	/**
	 * Here these serve as the tags of the three switches, which onCheckedChanged compares against.
	 */
	public static final int POS_CAMERAROLL = 4;
	public static final int POS_FB = 6;
	public static final int POS_TW = 7;
	
	/**
	 * Every choice on this screen is written straight into this object, which is public.
	 */
	public PostMovieData postData;
	
	private AQuery mAqSegment;
	private AQuery mAqRowPrivacyPublic;
	private AQuery mAqRowPrivacyOnlyMe;
	private AQuery mAqRowAlbum;
	private AQuery mAqRowAlbumLine;
	private Switch mFbSwitch;
	private Switch mTwSwitch;
	
	public static AlbumSettingMakeMovieListFragment newInstance(PostMovieData postData) {
		AlbumSettingMakeMovieListFragment f = new AlbumSettingMakeMovieListFragment();
		Bundle args = new Bundle();
		// Stored as a Serializable argument, so it comes back with the arguments when the fragment
		// is recreated.
		args.putSerializable("postData", postData);;
		// read by super.init() when the album row is tapped
		args.putBoolean("autoLoad", true);
		f.setArguments(args);
		
		return f;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// postData is read before super.onActivityCreated(), so it is set by the time init() uses
		// it.
		postData = (PostMovieData)getArguments().getSerializable("postData");
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void init() {
		// The album list is not loaded here, only the header; loading starts when the album row is
		// tapped and calls super.init().
		getSwipeRefreshLayout().setEnabled(false);
		
		// A fresh adapter marks postData's album before it is attached.
		mAdapter = new AlbumListListAdapter(this);
		mAdapter.setSelectableForMakeMovie(postData);
		setHeader();
		// Shows the list at once with only the header, instead of a loading state.
		super.setListShown(true);
		mAdapter.notifyDataSetChanged();
		setListAdapter(mAdapter);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case CREATE:
			if (resultCode == Activity.RESULT_OK) {
				// 0, the group kind, when the extra is missing.
				int kind = data.getIntExtra("kind", 0);
				updateKind(kind);
				// Reloads the list so the new album appears under the chosen kind.
				super.startRefresh();
			}
			break;
		default:
			break;
		}
	}
	
	public void setPostFb() {
		// Checking the switch fires onCheckedChanged, which takes the permission path again if the
		// check still fails.
		mFbSwitch.setChecked(true);
		// When the switch was already checked, setChecked fires no change, so this line is what
		// stores true. If the permission check fails again, the queued uncheck later stores false
		// over it.
		postData.setFb(true);
	}
	
	public void setPostTw() {
		// Same as setPostFb: the switch change runs the login check, and a queued uncheck
		// overrides this true if that check fails.
		mTwSwitch.setChecked(true);
		postData.setTw(true);
	}
	
	private void setHeader() {
		LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, so the list view supplies layout params when it adds the
		// header.
		View header = inflater.inflate(R.layout.parts_album_setting_header, null);
		
		AQuery aq = new AQuery(header);
		aq.find(R.id.PrivacyArea).visible();
		
		// Privacy 0 is public, and any other value shows "only me" checked; clickPrivacy() writes
		// 0 or 2.
		boolean isPublic = (postData.getPrivacy() == 0);
		(aq.find(R.id.SectionPrivacy).find(R.id.ListTitle)).text(R.string.PrivacySectionApp);
		// AQuery's height takes dp, so each row is 52 dp tall.
		mAqRowPrivacyPublic = aq.find(R.id.RowPrivacyPublic).height(52);
		(mAqRowPrivacyPublic.find(R.id.ListTitle)).text(R.string.MovieSharePrivacyText0);
		// The check mark does not take the row's pressed state.
		mAqRowPrivacyPublic.clicked(this, "clickPrivacy").find(R.id.ListCheck).visibility(isPublic ? View.VISIBLE : View.GONE).getView().setDuplicateParentStateEnabled(false);
		mAqRowPrivacyOnlyMe = aq.find(R.id.RowPrivacyOnlyMe).height(52);
		(mAqRowPrivacyOnlyMe.find(R.id.ListTitle)).text(R.string.MovieSharePrivacyText2);
		mAqRowPrivacyOnlyMe.clicked(this, "clickPrivacy").find(R.id.ListCheck).visibility(isPublic ? View.GONE : View.VISIBLE).getView().setDuplicateParentStateEnabled(false);
		
		(aq.find(R.id.SectionCameraRoll).find(R.id.ListTitle)).text(R.string.PrivacySectionSave);
		AQuery row = aq.find(R.id.RowCameraRoll).height(52);
		(row.find(R.id.ListTitle)).text(R.string.privacyCameraRoll);
		Switch sw = (Switch)row.find(R.id.ListSwitch).getView();
		// These Integer tags tell the switches apart in onCheckedChanged, so every switch using
		// this listener needs one.
		sw.setTag(Integer.valueOf(POS_CAMERAROLL));
		sw.setChecked(postData.getRoll());
		sw.setOnCheckedChangeListener(this);
		
		(aq.find(R.id.SectionSocial).find(R.id.ListTitle)).text(R.string.PrivacySectionSocial);
		AQuery row1 = aq.find(R.id.RowFb).height(52);
		(row1.find(R.id.ListTitle)).text(R.string.PrivacyPostFb);
		mFbSwitch = (Switch)row1.find(R.id.ListSwitch).getView();
		// Each switch is checked before its listener is attached, so the initial value does not
		// fire onCheckedChanged or start a login flow.
		mFbSwitch.setChecked(postData.getFb());
		mFbSwitch.setTag(Integer.valueOf(POS_FB));
		mFbSwitch.setOnCheckedChangeListener(this);
		AQuery row2 = aq.find(R.id.RowTw).height(52);
		(row2.find(R.id.ListTitle)).text(R.string.PrivacyPostTw);
		mTwSwitch = (Switch)row2.find(R.id.ListSwitch).getView();
		mTwSwitch.setChecked(postData.getTw());
		mTwSwitch.setTag(Integer.valueOf(POS_TW));
		mTwSwitch.setOnCheckedChangeListener(this);
		
		(aq.find(R.id.SectionAlbum).find(R.id.ListTitle)).text(R.string.AlbumSettingHeadChange);
		mAqRowAlbum = aq.find(R.id.RowAlbum).height(52);
		(mAqRowAlbum.find(R.id.ListTitle)).text(R.string.AlbumEditTtitle);
		(mAqRowAlbum.clicked(this, "clickAlbumRow").find(R.id.ListCheck)).gone();;
		// The divider under the album row is kept so that clickAlbumRow can hide it together with
		// the row.
		mAqRowAlbumLine = aq.find(R.id.RowAlbumLine);
		
		// Kept for clickAlbumRow, which reveals the segment in place of the album row.
		mAqSegment = aq.find(R.id.AlbumSettingSegment);
		// My Album starts selected, matching kind 1, which updateKind uses for it.
		aq.find(R.id.AlbumSettingSegmentMyAlbum).clicked(this, "selectSegment").getView().setSelected(true);
		aq.find(R.id.AlbumSettingSegmentGroupAlbum).clicked(this, "selectSegment");
		
		// The header is added as not selectable.
		getListView().addHeaderView(header, null, false);
	}
	
	private void updateKind(int kind) {
		// Kind 1 selects My Album and kind 0 Group Album; any other value, such as 2, leaves both
		// unselected but is still passed on to setType.
		getView().findViewById(R.id.AlbumSettingSegmentMyAlbum).setSelected(kind == 1);
		getView().findViewById(R.id.AlbumSettingSegmentGroupAlbum).setSelected(kind == 0);
		
		super.setType(kind);
	}
	
	public void clickAlbumRow(View v) {
		mAqRowAlbum.gone();
		mAqRowAlbumLine.gone();
		mAqSegment.visible();
		
		// Pull-to-refresh is enabled only now that there is a list to refresh.
		getSwipeRefreshLayout().setEnabled(true);
		super.init();
		mMoreCallback.setIsShowAlert(false);
		mRefreshCallback.setIsShowAlert(false);
		// The selection is applied after super.init(), so the adapter in use at that point marks
		// postData's album.
		mAdapter.setSelectableForMakeMovie(postData);
	}
	
	public void clickPrivacy(View v) {
		boolean isPublic = (v.getId() == R.id.RowPrivacyPublic);
		// Any row other than the public one stores 2, for example a tap on the only-me row.
		postData.setPrivacy(isPublic ? 0 : 2);
		
		(mAqRowPrivacyPublic.find(R.id.ListCheck)).visibility(isPublic ? View.VISIBLE : View.GONE);
		(mAqRowPrivacyOnlyMe.find(R.id.ListCheck)).visibility(isPublic ? View.GONE : View.VISIBLE);
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		int tag = (Integer)buttonView.getTag();
		if (tag == POS_CAMERAROLL) {
			// Camera roll needs no login, so its value is stored as is.
			postData.setRoll(isChecked);
		} else if (tag == POS_FB) {
			// The publish-permission check applies only when AppConsts.isMechika; otherwise the
			// value is stored directly.
			if (AppConsts.isMechika && isChecked && !FbHelper.hasPublishPermission()) {
				// Posted on the main bus before the permission page is opened.
				BusHolder.get().post(new PrivacyGoOtherPageOttoEvent());
				// The switch is turned back off on a later pass rather than inside its own
				// callback; that change re-enters this method with false and stores false.
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						mFbSwitch.setChecked(false);
					}
				});
				// The switch goes back off whatever the outcome of this flow; turning it on again
				// is left to setPostFb.
				FbHelper.goFacebookForGetPublishPermission(getActivity());
			} else {
				postData.setFb(isChecked);
			}
		} else if (tag == POS_TW) {
			// Unlike the Facebook check, this one applies regardless of AppConsts.isMechika.
			if (isChecked && !TwHelper.isLogin(getActivity())) {
				BusHolder.get().post(new PrivacyGoOtherPageOttoEvent());
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						mTwSwitch.setChecked(false);
					}
				});
				TwHelper.goTwitterForAuth(getActivity());
			} else {
				// Also reached with false from the queued uncheck above.
				postData.setTw(isChecked);
			}
		}
	}
	
	@Override
	public void clickAlbum(View v) {
		// The row tagged "create" opens album creation; any other row must carry an Integer album
		// id tag.
		if (((String)v.getTag(R.string.key_album_type)).equals("create")) {
			BusHolder.get().post(new PrivacyGoOtherPageOttoEvent());
			Intent i = new Intent(getActivity(), EditAlbumActivity.class);
			// The result comes back to onActivityResult under CREATE.
			startActivityForResult(i, CREATE);
		} else {
			int albumId = ((Integer)v.getTag(R.string.key_album_id));
			// The choice is stored in postData and reapplied so the list shows it.
			postData.selectAlbum(albumId);
			mAdapter.setSelectableForMakeMovie(postData);
			mAdapter.notifyDataSetChanged();
		}
	}
	
	public void selectSegment(View v) {
		// Group Album maps to kind 0 and any other view to kind 1.
		updateKind((v.getId() == R.id.AlbumSettingSegmentGroupAlbum) ? 0 : 1);
	}
}
