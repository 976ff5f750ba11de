/*
 * Loads the user's own albums and group albums in one request and keeps them as two separate row
 * lists, showing whichever type is current in an AlbumListListAdapter. The id set on the callbacks
 * decides which JSON arrays updateList reads. Each list packs albums three to a row behind a
 * leading "create" tile. A refresh asks for both types and rebuilds both lists from scratch, while
 * loading more asks only for the current type and appends to it. Separate has-more flags per type
 * let setType restore the right paging state when switching.
 */
package com.brividex.mechikaboola.app.fragment.albumList;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.androidquery.callback.AjaxStatus;
import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.activity.BaseActivity;
import com.brividex.mechikaboola.app.activity.album.AlbumDetailListActivity;
import com.brividex.mechikaboola.app.activity.album.EditAlbumActivity;
import com.brividex.mechikaboola.app.api.ApiHome;
import com.brividex.mechikaboola.app.api.CommonCallback;
import com.brividex.mechikaboola.app.fragment.BaseListFragment;
import com.brividex.mechikaboola.app.model.Album;
import com.brividex.mechikaboola.app.model.AlbumList;
import com.brividex.mechikaboola.app.ui.EasyDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlbumListFragment extends BaseListFragment {
    /**
     * Request codes: CREATE is used when the host activity starts album creation, DETAIL when this
     * fragment opens an album.
     */
    public final static int CREATE = 1000;
    public final static int DETAIL = 2000;
    
    protected AlbumListListAdapter mAdapter ;

    protected CommonCallback<JSONObject> mMoreCallback;
    protected CommonCallback<JSONObject> mRefreshCallback;
    private ArrayList<AlbumList> mDataSourceMyAlbum = new ArrayList<AlbumList>();
    private ArrayList<AlbumList> mDataSourceGroup = new ArrayList<AlbumList>();
    /**
     * Indexed by type (0 group, 1 own) and rewritten from each parsed response by
     * setOneTypeDataSource.
     */
    private boolean[] mHasMores = {false,false};
    /**
     * Starts at 1, so the own-album list is the one shown first.
     */
    private int mCurrentType = 1;
    
    private ApiHome mApi = new ApiHome();
    
    public static AlbumListFragment newInstance() {
        return AlbumListFragment.newInstance(true);
    }

    public static AlbumListFragment newInstance(boolean autoLoad) {
        AlbumListFragment fragment = new AlbumListFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("autoLoad", autoLoad);
        fragment.setArguments(bundle);
        return fragment;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        init();
    }
    
    /**
     * Callbacks must exist before setDataSource runs, because it sets their ids.
     */
    public void init() {
        mApi = new ApiHome();
        mAdapter = new AlbumListListAdapter(this);
        setCallback();
        
        // With autoLoad false nothing is requested until something calls startRefresh or
        // startRefreshBoth.
        if(getArguments().getBoolean("autoLoad"))
            setDataSource(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
          case DETAIL:
              if(resultCode == Activity.RESULT_OK){
                  int type = data.getIntExtra("type", 0);
                  // Both an edit and leaving an album change the list, so either result reloads
                  // both types.
                  if(type == EditAlbumActivity.TYPE_EDIT){
                      startRefresh();
                  }
                  if(type == EditAlbumActivity.TYPE_LEAVE){
                      startRefresh();
                  }
              }
        }
    }
    
    // type 0: group albums, 1: own albums
    public void setType(int type){
        if(mCurrentType != type){
            mCurrentType = type;
            // Switching only swaps which already-loaded list the adapter shows; no request is
            // made.
            mAdapter.update(mCurrentType == 0 ? mDataSourceGroup : mDataSourceMyAlbum);
            setHasMore(mHasMores[mCurrentType]);
        }
    }
    
    public void startRefreshBoth(){
        mDataSourceMyAlbum = new ArrayList<AlbumList>();
        mDataSourceGroup = new ArrayList<AlbumList>();
        startRefresh();
    }
    
    @Override
    public void startRefresh(){
        // Clearing the offsets makes the next request start both types from their first page.
        mApi.clearOffset();
        setDataSource(false);
    }
    
    @Override
    public void startMore(){
        setDataSource(true);
    }
    
    private void setDataSource(boolean isMore){
        String mode = "all";
        int type = 99;
        // Example: a refresh (which clears both lists and both offsets) asks for mode "all" with
        // id 99; loading more asks only for the current type.
        if(isMore){
            mode = ApiHome.albumTypes[mCurrentType];
            type = mCurrentType;
        }
        // Both callbacks get the same id; updateList treats kind 0 as group only, 1 as own only
        // and any other value, such as 99, as both.
        mMoreCallback.setId(type);
        mRefreshCallback.setId(type);
        mApi.get(mode, isMore? mMoreCallback : mRefreshCallback);
    }
    
    /**
     * Each list gets a "create" placeholder as the first album of its first row, which the adapter
     * draws as an add tile; the number is the kind (1 own, 0 group).
     */
    private void clearDataSource(){
        mDataSourceMyAlbum = new ArrayList<AlbumList>();
        mDataSourceGroup = new ArrayList<AlbumList>();
        addDataSource(new Album("create",1),mDataSourceMyAlbum);
        addDataSource(new Album("create",0),mDataSourceGroup);
    }

    private void setCallback() {
        mRefreshCallback = new CommonCallback<JSONObject>(
                new CommonCallback.ApiCallbackListener<JSONObject>() {
                    @Override
                    public void onPost(JSONObject json, AjaxStatus status,int kind) {
                        // Lists are cleared before parsing, so a refresh drops rows from earlier
                        // pages; the adapter is set again on every refresh.
                        setHasMore(false);
                        setListAdapter(mAdapter);
                        clearDataSource();
                        onRefreshComplete();
                        updateList(json, false,kind);
                    }
                });
        mMoreCallback = new CommonCallback<JSONObject>(
                new CommonCallback.ApiCallbackListener<JSONObject>() {
                    @Override
                    public void onPost(JSONObject json, AjaxStatus status,int kind) {
                        // More results are appended to the existing lists instead of clearing
                        // them.
                        onMoreComplete(false);
                        updateList(json, true, kind);
                    }
                });
    }

    private void updateList(JSONObject json, boolean isMore,int kind) {
        try {
            if (json != null){
               // Example: a refresh with kind 99 reads both "mine" and "friend", while a more-load
               // with kind 0 reads only "friend".
               if (kind != 0) {
                    JSONArray mineArray = json.getJSONArray("mine");
                    setOneTypeDataSource(mineArray,mDataSourceMyAlbum,1);
                }
                if (kind != 1) {
                    JSONArray groupArray = json.getJSONArray("friend");
                    setOneTypeDataSource(groupArray,mDataSourceGroup,0);
                }
               
                // After a more-load the adapter already holds the same list object, so a notify is
                // enough; after a refresh the lists are new objects and must be handed over.
                if(isMore)
                    mAdapter.notifyDataSetChanged();
                else
                    mAdapter.update(mCurrentType == 0 ? mDataSourceGroup : mDataSourceMyAlbum);
                setHasMore(mHasMores[mCurrentType]);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A response missing an expected array or field ends up here and shows an error
            // dialog.
            new EasyDialog((BaseActivity) getActivity()).show();
        } 
    }
    
    private void setOneTypeDataSource(JSONArray array, ArrayList<AlbumList> dataSource,int kind) throws JSONException{
        int count = array.length();
        // At most LIMIT entries are added; one entry beyond LIMIT only signals more, e.g. LIMIT +
        // 1 returned adds LIMIT and sets has-more true.
        int limit = (count < ApiHome.LIMIT) ? count :  ApiHome.LIMIT ;
        for (int i = 0; i < limit; i++) {
            JSONObject one = array.getJSONObject(i);
            // Entries of type "me" are skipped yet still count toward the limit and the has-more
            // test.
            if (!one.getString("type").equals("me"))
            addDataSource(new Album(one,kind),dataSource);
        }
        
        // The offset for this kind advances once per parsed page, however many entries were added.
        mApi.incrementOffset(kind);
        mHasMores[kind] = ApiHome.LIMIT < count;
    }
    
    /**
     * Fills the last row's center, then right, and starts a new row when it is full. For example,
     * the create tile plus four albums gives rows [create, a, b] and [c, d, empty].
     */
    private void addDataSource(Album album,ArrayList<AlbumList> dataSource){
        if (dataSource.size() == 0){
            dataSource.add(new AlbumList(album));
        }else{
            AlbumList last = dataSource.get(dataSource.size() - 1 );
            if (last.getLeft() == null)
                dataSource.add(new AlbumList(album));
            else
                if (last.getCenter() == null)
                    last.setCenter(album);
                else
                    if (last.getRight() == null)
                        last.setRight(album);
                    else
                        dataSource.add(new AlbumList(album));
        }
    }
    
    /**
     * The tags are set by AlbumListListAdapter on each tile; the add tile carries type "create".
     */
    public void clickAlbum(View v){
        if(((String) v.getTag(R.string.key_album_type)).equals("create")){
            if(((BaseActivity) getActivity()).checkLoginWithGoRegister()){
                Intent i = new Intent(getActivity(), EditAlbumActivity.class);
                // Started from the activity, so the result goes to the host activity's
                // onActivityResult, not this fragment's.
                getActivity().startActivityForResult(i, CREATE);
            }
        }else{
            int albumId = (Integer) v.getTag(R.string.key_album_id);
            String albumTitle = (String) v.getTag(R.string.key_album_title);
            Intent i = new Intent(getActivity(), AlbumDetailListActivity.class);
            i.putExtra("albumId", albumId);
            i.putExtra("albumTitle", albumTitle);
            // Started from the fragment, so the DETAIL result returns to this fragment's
            // onActivityResult.
            startActivityForResult(i, DETAIL);
        }
    }
}
