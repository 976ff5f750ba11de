/*
 * A horizontal bar of five tabs, built from parts_tab with an icon-font glyph and a title each,
 * that tracks one selected index and reports changes to a TabListener. Each tab's tag holds its
 * index 0 to 4, so a click goes straight to selectTab, which callers can also use. Picking the
 * current tab again fires onTabReselected. Picking another fires onTabUnselected for the old
 * index, then onTabSelected with the new index and its title, then moves the selected state. Tab 0
 * starts selected; with no listener the selection still changes, but nothing is told.
 */
package com.brividex.mechikaboola.app.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brividex.mechikaboola.R;

import java.util.ArrayList;
import java.util.EventListener;

public class TabView extends LinearLayout implements View.OnClickListener {

    /**
     * May be null; every callback is guarded by a null check.
     */
    private TabListener mListener;

    /**
     * mTabs and mTitles share indices: entry i in both is the tab whose tag is i.
     */
    private ArrayList<RelativeLayout> mTabs = new ArrayList<RelativeLayout>();
    private ArrayList<String> mTitles = new ArrayList<String>();
    private int mCurrentPosition = 0;

    public TabView(Context context) {
        super(context);
        init(context);
    }

    public TabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TabView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this view makes parts the TabView itself, so the tabs become its direct
        // children.
        View parts = inflater.inflate(R.layout.parts_tab, this, true);

        // タブ１
        RelativeLayout tab1 = (RelativeLayout)parts.findViewById(R.id.Tab1);
        // The Integer tag is read back in onClick to find the position.
        tab1.setTag(0);
        tab1.setOnClickListener(this);
        ((Icon)tab1.findViewById(R.id.TabIcon)).setText(R.string.icon_tab1);
        ((TextView)tab1.findViewById(R.id.TabTxt)).setText(R.string.TabTitleHome);

        // タブ２
        RelativeLayout tab2 = (RelativeLayout)parts.findViewById(R.id.Tab2);
        tab2.setTag(1);
        tab2.setOnClickListener(this);
        ((Icon)tab2.findViewById(R.id.TabIcon)).setText(R.string.icon_tab2);
        ((TextView)tab2.findViewById(R.id.TabTxt)).setText(R.string.TabTitleNew);

        // タブ３
        RelativeLayout tab3 = (RelativeLayout)parts.findViewById(R.id.Tab3);
        tab3.setTag(2);
        tab3.setOnClickListener(this);
        ((Icon)tab3.findViewById(R.id.TabIcon)).setText(R.string.icon_tab3);
        ((TextView)tab3.findViewById(R.id.TabTxt)).setText(R.string.TabTitlePopular);

        // タブ４
        RelativeLayout tab4 = (RelativeLayout)parts.findViewById(R.id.Tab4);
        tab4.setTag(3);
        tab4.setOnClickListener(this);
        ((Icon)tab4.findViewById(R.id.TabIcon)).setText(R.string.icon_tab4);
        ((TextView)tab4.findViewById(R.id.TabTxt)).setText(R.string.TabTitleSearch);

        // タブ５
        RelativeLayout tab5 = (RelativeLayout)parts.findViewById(R.id.Tab5);
        tab5.setTag(4);
        tab5.setOnClickListener(this);
        ((Icon)tab5.findViewById(R.id.TabIcon)).setText(R.string.icon_tab5);
        ((TextView)tab5.findViewById(R.id.TabTxt)).setText(R.string.TabTitleMyPage);

        // Matches the initial mCurrentPosition of 0.
        tab1.setSelected(true);

        mTabs.add(tab1);
        mTabs.add(tab2);
        mTabs.add(tab3);
        mTabs.add(tab4);
        mTabs.add(tab5);

        // Titles are read back after being set, so they hold the resolved strings passed to
        // onTabSelected.
        mTitles.add(((TextView)tab1.findViewById(R.id.TabTxt)).getText().toString());
        mTitles.add(((TextView)tab2.findViewById(R.id.TabTxt)).getText().toString());
        mTitles.add(((TextView)tab3.findViewById(R.id.TabTxt)).getText().toString());
        mTitles.add(((TextView)tab4.findViewById(R.id.TabTxt)).getText().toString());
        mTitles.add(((TextView)tab5.findViewById(R.id.TabTxt)).getText().toString());

    }

    @Override
    public void onClick(View v) {
        int position = (Integer)v.getTag();

        selectTab(position);
    }

    public int getSelectedTab() {
        return mCurrentPosition; // 0,1,2,3〜
    }

    /**
     * Positions outside 0 to 4 throw IndexOutOfBoundsException from the list lookups. Example:
     * with tab 0 current, selectTab(2) fires onTabUnselected(0), then onTabSelected(2, third
     * title), then marks tab 2.
     */
    public void selectTab(int position) {
        if(mCurrentPosition == position && mListener != null) {
            mListener.onTabReselected(position);
        } else {
            if(mCurrentPosition != position && mListener != null) {
                mListener.onTabUnselected(mCurrentPosition);
            }

            mCurrentPosition = position;

            if(mListener != null) {
                // 選択されている状態と離れた状態のリスナーを分ける
                // postionとidは同じなのでpositionだけ渡すようにする
                mListener.onTabSelected(position, mTitles.get(position));
            }

            // Clearing every tab before marking one leaves exactly one tab selected.
            for(int i = 0; i < mTabs.size(); i++) {
                mTabs.get(i).setSelected(false);
            }
            mTabs.get(position).setSelected(true);
         }
    }

    public void setListener(TabListener listener) {
        mListener = listener;
    }

    public void removeListener() {
        // Callbacks stop, but clicks still change the selection.
        mListener = null;
    }

    public interface TabListener extends EventListener {

        public void onTabSelected(int position, String title);

        public void onTabUnselected(int position);

        public void onTabReselected(int position);
    }
}
