/*
 * Shows one album's movies as a thumbnail list under a header built from that album's data. The
 * offset and data-source overrides pass paging on to ApiAlbum. The base list hands the album JSON
 * to setHead, which builds an Album and fills the header. An albumId of 0 instead gets an empty
 * Album when the activity is created. The header's setting button opens EditAlbumActivity for a
 * result, which is forwarded to the host activity, which then either reloads this list or closes.
 */
package com.brividex.mechikaboola.app.fragment.albumDetailList;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.callback.ImageOptions;
import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.App;
import com.brividex.mechikaboola.app.activity.BaseActivity;
import com.brividex.mechikaboola.app.activity.album.EditAlbumActivity;
import com.brividex.mechikaboola.app.api.ApiAlbum;
import com.brividex.mechikaboola.app.fragment.MovieThumbnailListFragment;
import com.brividex.mechikaboola.app.model.Album;
import com.brividex.mechikaboola.app.util.ImageUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class AlbumDetailListFragment extends MovieThumbnailListFragment{
    
    /**
     * Request code for EditAlbumActivity, matched in onActivityResult to tell its result apart
     * from others.
     */
    private static final int EDIT_ALBUM = 1000;
    private Album mAlbum;
    private AQuery mHeaderAq;
    private ApiAlbum mApi = new ApiAlbum((BaseActivity) getActivity()) ;
    /**
     * Set by setHeaderData, so onActivityCreated does not build the header again when setHead has
     * already done so.
     */
    private boolean mAlreadySetHeader = false;
    
    /**
     * The id is kept in the arguments under "albumId" and read again on every data request; 0
     * marks an album being newly created.
     */
    public static AlbumDetailListFragment newInstance(int albumId) {
        
        AlbumDetailListFragment fragment = new AlbumDetailListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("albumId", albumId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs only when no header has been drawn yet; a recreated fragment that still holds an
        // Album redraws it, and an id of 0 starts from an empty Album.
        if(!mAlreadySetHeader){
            if(mAlbum !=null)
                setHeaderData();
            // アルバム新規追加か。
            if(getArguments().getInt("albumId") == 0){
                mAlbum = new Album();
                setHeaderData();
            }
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // アルバム画面からのデータ
            case EDIT_ALBUM:
                if (resultCode == Activity.RESULT_OK) {
                    // Both handled types pass the result on to the host activity: TYPE_EDIT also
                    // reloads this list, TYPE_LEAVE closes the screen.
                    int type = data.getIntExtra("type", 0);
                    if(type == EditAlbumActivity.TYPE_EDIT){
                        getActivity().setResult(Activity.RESULT_OK, data);
                        startRefresh();
                    }
                    if(type == EditAlbumActivity.TYPE_LEAVE){
                        getActivity().setResult(Activity.RESULT_OK, data);
                        getActivity().finish();
                    }
                }
                break;
            default :
                break;
        }
        
    }
    
    // ApiAlbum
    @Override
    public void clearOffset() {
        mApi.clearOffset();
    }
    @Override
    public void incrementOffset() {
        mApi.incrementOffset();
    }
    @Override
    public void setDataSource(boolean isMore) {
        // The album id comes from the arguments each time, and isMore picks which inherited
        // callback receives the response.
        mApi.get(getArguments().getInt("albumId"), isMore ? mMoreCallback : mRefreshCallback);
    }
    @Override
    public void setHead(JSONObject json) {
        try {
            // A null response still yields an empty Album so the header is drawn; on JSONException
            // mAlbum and the header keep their previous state.
            if(json == null)
                mAlbum = new Album();
            else
                mAlbum = new Album(json);
            setHeaderData();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    
    public void setHeaderData(){
        mAlreadySetHeader = true;
        getActivity().getActionBar().setTitle(mAlbum.getTitle());
        // The header view is inflated once and reused, so later calls refill the same view instead
        // of adding a new one.
        if(mHeader == null){
            LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mHeader = inflater.inflate(R.layout.parts_album_detail_header,null);
        }
        mHeaderAq = new AQuery(mHeader);
        ImageOptions option = new ImageOptions();
        option.animation = -1;
        // The cover spans the screen width minus 24dp at 0.62 of that width, e.g. 1080px wide with
        // 24dp = 72px gives 1008, so height is (int) 624.96 = 624.
        int coverSize = App.displayWidth - App.dpToPx(24);
        int coverHeight = (int) (coverSize * 0.62);
        mHeaderAq.find(R.id.AlbumDetailHeader).height(coverHeight,false).image(mAlbum.getCoverBig(),true,true,0,0,new BitmapAjaxCallback(){
            @Override
            public void callback(String url, ImageView iv,Bitmap bm, AjaxStatus status) {
                // The loaded bitmap is passed through ImageUtil.makeResizeCover before display
                // rather than set as fetched.
                iv.setImageBitmap(ImageUtil.makeResizeCover(bm));
            }
           });
        mHeaderAq.find(R.id.AlbumDetailMemberBody).text(getString(R.string.AlbumMemberBody,mAlbum.getMemberNum()));
        
        // The divider and greeting are made visible only when the album has non-empty info text.
        if(!mAlbum.getInfo().isEmpty()){
            mHeaderAq.find(R.id.AlbumDetailLine).visible();
            mHeaderAq.find(R.id.AlbumDetailGreet).visible().text(mAlbum.getInfo());
        }
        // AQuery calls clickGoAlbumSetting by name, so that public method must keep its name and
        // View parameter.
        mHeaderAq.find(R.id.AlbumDetailSettingButton).clicked(this,"clickGoAlbumSetting");
    }
    
    public void clickGoAlbumSetting(View v){
        Intent i = new Intent(getActivity(),EditAlbumActivity.class);
        i.putExtra("albumId", mAlbum.getId());
        startActivityForResult(i, EDIT_ALBUM);
    }

}
