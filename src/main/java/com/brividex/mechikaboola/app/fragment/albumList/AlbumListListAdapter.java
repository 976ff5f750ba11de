/*
 * Binds lists of AlbumList rows, each holding up to three albums, to a list view where every row
 * shows a left, center and right tile. A row whose left album has type "create" shows an add tile
 * in place of the left tile. Each tile carries its album's id, type and title as view tags and
 * sends clicks to AlbumListFragment.clickAlbum. After either selectable setter is called, each
 * tile also shows a selection frame whose state comes from the given PostMovieData or MovieAlbum.
 */
package com.brividex.mechikaboola.app.fragment.albumList;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.model.Album;
import com.brividex.mechikaboola.app.model.AlbumList;
import com.brividex.mechikaboola.app.model.MovieAlbum;
import com.brividex.mechikaboola.app.model.PostMovieData;
import com.brividex.mechikaboola.app.ui.Icon;
import com.brividex.mechikaboola.app.ui.SquareImageView;

import java.util.ArrayList;

public class AlbumListListAdapter extends BaseAdapter {

    private LayoutInflater mLayoutInflater;
    private ArrayList<AlbumList> mItems = new ArrayList<AlbumList>();
    /**
     * Set by either selectable setter; nothing here sets it back to false.
     */
    private boolean mIsSelectable = false;
    private AlbumListFragment mParentFragment;
    private PostMovieData mPostData;
    private MovieAlbum mMovieAlbum;

    /**
     * The list is kept as given rather than copied, so rows the fragment later appends to it show
     * up after notifyDataSetChanged.
     */
    public void update(ArrayList<AlbumList> items){
        mItems = items;
        notifyDataSetChanged();
    }
    
    public void setSelectableForMakeMovie(PostMovieData postData){
        mIsSelectable = true;
        mPostData = postData;
    }
    
    public void setSelectableForAlbumSetting(MovieAlbum movieAlbum){
        mIsSelectable = true;
        mMovieAlbum = movieAlbum;
    }
    
    public AlbumListListAdapter(AlbumListFragment fragment) {
        mParentFragment = fragment;
        mLayoutInflater = (LayoutInflater) mParentFragment.getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public AlbumList getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled view whose tag equals "head" is not reused; any other recycled row carries
        // its ViewHolder as tag.
        if (convertView != null && !convertView.getTag().equals("head"))
            holder = (ViewHolder) convertView.getTag();
        else {
            convertView = mLayoutInflater.inflate(R.layout.row_album_list, parent, false);
            holder = setHolder(convertView);
            convertView.setTag(holder);
        }
        AlbumList data = getItem(position);
        AQuery aq= new AQuery(convertView);
        // Recycled rows may have shown the add tile, so a normal row hides the add frame and shows
        // the left tile again.
        if (data.getLeft().getType().equals("create")){
            setAdd(aq,holder,data);
        }else{
            holder.inAdd.setVisibility(View.GONE);
            holder.inLeftBase.setVisibility(View.VISIBLE);
            setOneView(aq,data.getLeft(),holder.inLeft);
        }
        // Center and right may be null in a row's last entry; setOneView then blanks that tile.
        setOneView(aq,data.getCenter(),holder.inCenter);
        setOneView(aq,data.getRight(),holder.inRight);
        return convertView;
    }

    private void setAdd(AQuery aq ,  ViewHolder holder, AlbumList data){
        holder.inLeftBase.setVisibility(View.GONE);
        AQuery add = aq.id(holder.inAdd);
        add.find(R.id.AlbumItemPrivate).visibility(data.getLeft().isPrivate() ? View.VISIBLE : View.GONE);
        add.find(R.id.AlbumItemGroup).visibility(data.getLeft().isGroup() ? View.VISIBLE : View.GONE);
        int addTxtColor = Color.rgb(0xf7,0xf7,0xf7);
        // The add tile is tagged with type "create", id 0 and an empty title; clickAlbum checks
        // only the type to start album creation.
        add.tag(R.string.key_album_type, "create")
                .tag(R.string.key_album_id, 0)
                .tag(R.string.key_album_title, "")
                .clicked(mParentFragment, "clickAlbum")
                .visible()
                .find(R.id.AlbumAddIcon)
                .textColor(addTxtColor);
    }

    private void setOneView(AQuery aq, Album data, ViewHolderOne holderOne) {
        String title="", type="", cover="";
        int iconPrivate, iconGroup, dispCover,  back1 = 0, back2 = 0, id =0;
        iconPrivate = iconGroup = dispCover = View.GONE;
        // A null album leaves an empty title, a hidden cover and icons, and id 0 in the tags.
        if(data != null){
            dispCover = View.VISIBLE;
            title = data.getTitle();
            type = data.getType();
            cover = data.getCover();
            back1= data.getBackCover1();
            back2= data.getBackCover2();
            id = data.getId();
            iconPrivate = data.isPrivate() ? View.VISIBLE : View.GONE;
            iconGroup = data.isGroup() ? View.VISIBLE : View.GONE;
        }
        
        if(mIsSelectable){
            holderOne.inSelect.setVisibility(View.VISIBLE);
            
            boolean isSelected = false;
            if(mPostData != null)
            isSelected = mPostData.isSelected(id);
            // When both selection sources are set, the MovieAlbum result overrides the
            // PostMovieData one.
            if(mMovieAlbum != null)
                isSelected = mMovieAlbum.isSelected(id);
            holderOne.inSelect.setSelected(isSelected);
        }else{
            holderOne.inSelect.setVisibility(View.GONE);
        }
        
        holderOne.inTitle.setText(title);
        holderOne.inTitle.setGravity(Gravity.LEFT);
        holderOne.inCover.setVisibility(dispCover);
        // The cover loads with file cache but not memory cache at a target width of 200; its tags
        // are what clickAlbum reads, and the two back covers are loaded by resource id (0 for an
        // empty tile).
        aq.id(holderOne.inCover).image(cover,false,true,200,0)
                .clicked(mParentFragment, "clickAlbum")
                .tag(R.string.key_album_id, id)
                .tag(R.string.key_album_type, type)
                .tag(R.string.key_album_title, title)
                .id(holderOne.inCoverBack1)
                .image(back1)
                .visible()
                .id(holderOne.inCoverBack2)
                .image(back2)
                .visible();
        holderOne.inPrivate.setVisibility(iconPrivate);
        holderOne.inGroup.setVisibility(iconGroup);
    }

    /**
     * Each part of a newly inflated row is looked up once and kept in the holder for later reuse.
     */
    private ViewHolder setHolder(View convertView) {
        ViewHolder holder;
        AQuery aq = new AQuery(convertView);
        holder = new ViewHolder();
        holder.inAdd = (FrameLayout) aq.find(R.id.AlbumAdd).getView();
        holder.inLeftBase = (FrameLayout) aq.find(R.id.AlbumLeft).getView();
        holder.inLeft = setOneHolder(aq.find(R.id.AlbumLeft));
        holder.inCenter = setOneHolder(aq.find(R.id.AlbumCenter));
        holder.inRight = setOneHolder(aq.find(R.id.AlbumRight));
        return holder;
    }
    
    private ViewHolderOne setOneHolder(AQuery view) {
        ViewHolderOne holder;
        holder = new ViewHolderOne();
        holder.inSelect = (FrameLayout) view.find(R.id.AlbumItemSelectFrame).getView();
        holder.inTitle = view.find(R.id.AlbumItemTitle).getTextView();
        holder.inCover = (SquareImageView) view.find(R.id.AlbumItemCover).getView();
        holder.inCoverBack1 = view.find(R.id.AlbumItemCoverBack1).getImageView();
        holder.inCoverBack2 = view.find(R.id.AlbumItemCoverBack2).getImageView();
        holder.inPrivate = (Icon) view.find(R.id.AlbumItemPrivate).getView();
        holder.inGroup = (Icon) view.find(R.id.AlbumItemGroup).getView();
        return holder;
    }
    
    private static class ViewHolder {
        FrameLayout inAdd, inLeftBase;
        ViewHolderOne inLeft,inCenter,inRight;
    }
    
    private static class ViewHolderOne {
        FrameLayout inSelect ;
        TextView inTitle;
        SquareImageView inCover;
        ImageView inCoverBack1;
        ImageView inCoverBack2;
        Icon inPrivate,inGroup;
    }
}
