/*
 * Reports a single disabled row and no items, so a list bound to it shows the message and ignores
 * taps.
 */
package com.brividex.mechikaboola.app.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brividex.mechikaboola.R;

/**
 * A single, not clickable row showing a message, for a list with no data.
 */
public class EmptyAdapter extends BaseAdapter {
    private Context mContext;
    private int mTextResId;

    public EmptyAdapter(Context context, int textResId) {
        mContext = context;
        mTextResId = textResId;
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public boolean isEnabled(int position) {
        // A disabled row gets no clicks and no selection highlight.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored and a new row is inflated on every call; passing parent with
        // attachToRoot false gives the row layout params from the parent.
        TextView view = (TextView) LayoutInflater.from(mContext).inflate(R.layout.row_empty, parent, false);
        view.setText(mTextResId);
        return view;
    }
}
