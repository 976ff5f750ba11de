/*
 * Fills a grid of gallery items, each cell showing a thumbnail and a duration text, with a
 * selection overlay only on the cell at index selected. getView inflates grid_gallery_select only
 * when no recycled view is given and keeps its child views in a ViewHolder, so reused cells skip
 * the lookups.
 */
package com.brividex.mechikaboola.app.activity.filming.gallery.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.activity.filming.gallery.model.GalleryData;
import com.brividex.mechikaboola.app.ui.SquareImageView;

import java.util.ArrayList;
import java.util.List;

public class GallerySelectAdapter extends ArrayAdapter<GalleryData> {

    /**
     * Index of the highlighted cell, set from outside; getView reads it at bind time, so a change
     * shows when cells are next bound.
     */
    public int selected = 0;
    private LayoutInflater mLayoutInflater;
    private List<GalleryData> mItems = new ArrayList<GalleryData>();

    public GallerySelectAdapter(Context context, List<GalleryData> items) {
        // Resource id 0 is passed because getView inflates its own layout instead of using the
        // ArrayAdapter default.
        super(context, 0, items);
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // getCount and getItem read this list, the same one the caller passed in.
        mItems = items;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public GalleryData getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes if it moves in the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        GallerySelectAdapter.ViewHolder viewHolder;

        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.grid_gallery_select, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.inThum = (SquareImageView) convertView.findViewById(R.id.GallerySelectGridImage);
            viewHolder.inDuration = (TextView) convertView.findViewById(R.id.GallerySelectGridDuration);
            viewHolder.inSelect = convertView.findViewById(R.id.GallerySelectGridSelect);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (GallerySelectAdapter.ViewHolder) convertView.getTag();
        }

        viewHolder.inThum.setImageBitmap(this.getItem(position).thumBitmap);
        viewHolder.inDuration.setText(this.getItem(position).dispDuration);

        // Set on every bind because a recycled cell may still show the overlay from an earlier
        // position.
        viewHolder.inSelect.setVisibility((selected == position) ? View.VISIBLE : View.GONE);
        return convertView;
    }

    private static class ViewHolder {
        SquareImageView inThum;
        TextView inDuration;
        View inSelect;
    }

}
