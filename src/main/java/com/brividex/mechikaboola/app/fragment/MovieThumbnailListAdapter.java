/*
 * Supplies a ListView with rows that are either a month section header or a row of three square
 * movie thumbnails. Each MovieThumbnailList item is one whole row, and getView builds the layout
 * that isEnabled selects. Thumbnail rows are bound through a ViewHolder, load images with AQuery,
 * and route cover clicks to the parent fragment's clickThum method with the movie id as the view
 * tag. update swaps in a new item list and redraws.
 */
package com.brividex.mechikaboola.app.fragment;

import android.app.Fragment;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.App;
import com.brividex.mechikaboola.app.model.MovieThumbnailList;
import com.brividex.mechikaboola.app.ui.SquareImageView;

import java.util.ArrayList;

/**
 * ムービーサムネイル一覧のアダプター。
 *
 */
public class MovieThumbnailListAdapter extends BaseAdapter {

    private ArrayList<MovieThumbnailList> mItems = new ArrayList<MovieThumbnailList>();
    private LayoutInflater mLayoutInflater;
    private Fragment mParentFragment;
    private FrameLayout.LayoutParams mBoxParam;

    public MovieThumbnailListAdapter(Fragment fragment) {
        mParentFragment = fragment;
        // The fragment must already be attached, since getActivity supplies the inflater.
        mLayoutInflater = (LayoutInflater)mParentFragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each cell is a third of the screen width minus 1 dp; a width of 1080 with dpToPx(1)
        // returning 3 gives 360 - 3 = 357 px square. All six image and cover views share this one
        // LayoutParams object.
        int paramSize = (App.displayWidth / 3) - App.dpToPx(1);
        // サムネイルのサイズ設定
        mBoxParam = new FrameLayout.LayoutParams(paramSize, paramSize);
        mBoxParam.setMargins(0, 1, 0, 0);
    }

    public int getCount() {
        return mItems.size();
    }

    @Override
    public MovieThumbnailList getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids shift whenever rows move after update.
        return position;
    }

    /**
     *
     * 月日のサムネイル一覧のアダプター。
     * 3つずつムービー情報を表示する。
     *
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // viewの再利用確認
        if (convertView != null && convertView.findViewById(R.id.leftImage) != null) {
            holder = (ViewHolder)convertView.getTag();
        } else {
            convertView = mLayoutInflater.inflate(R.layout.row_profile_list, parent, false);

            holder = new ViewHolder();
            holder.inLeftImage = (SquareImageView)convertView.findViewById(R.id.leftImage);
            holder.inLeftImage.setLayoutParams(mBoxParam);
            holder.inLeftCover = (LinearLayout)convertView.findViewById(R.id.leftCover);
            holder.inLeftCover.setLayoutParams(mBoxParam);
            holder.inLeftDay = (TextView)convertView.findViewById(R.id.leftDay);

            holder.inCenterImage = (SquareImageView)convertView.findViewById(R.id.centerImage);
            holder.inCenterImage.setLayoutParams(mBoxParam);
            holder.inCenterCover = (LinearLayout)convertView.findViewById(R.id.centerCover);
            holder.inCenterCover.setLayoutParams(mBoxParam);
            holder.inCenterDay = (TextView)convertView.findViewById(R.id.centerDay);

            holder.inRightImage = (SquareImageView)convertView.findViewById(R.id.rightImage);
            holder.inRightImage.setLayoutParams(mBoxParam);
            holder.inRightCover = (LinearLayout)convertView.findViewById(R.id.rightCover);
            holder.inRightCover.setLayoutParams(mBoxParam);
            holder.inRightDay = (TextView)convertView.findViewById(R.id.rightDay);

            convertView.setTag(holder);
        }

        MovieThumbnailList data = getItem(position);

        // Section rows replace convertView with a newly inflated section layout that shows only
        // the month text.
        if (!isEnabled(position)) {
            convertView = mLayoutInflater.inflate(R.layout.row_profile_list_section, null);
            TextView section = (TextView)convertView.findViewById(R.id.sectionTxt);
            section.setText(data.getMonthYear());
        } else {
            AQuery aq = new AQuery(convertView);

            aq.id(holder.inLeftImage).image(data.getLeftMovie().getPlaceholderPath());
            // The tag carries the movie id, and AQuery calls the parent fragment's clickThum
            // method by name on click, so the fragment must declare it.
            aq.id(holder.inLeftCover).tag(data.getLeftMovie().getId()).clicked(mParentFragment, "clickThum");
            holder.inLeftDay.setText(data.getLeftDay());

            aq.id(holder.inCenterImage).image(data.getCenterMovie().getPlaceholderPath());
            aq.id(holder.inCenterCover).tag(data.getCenterMovie().getId()).clicked(mParentFragment, "clickThum");
            holder.inCenterDay.setText(data.getCenterDay());

            // idがある場合のみタッチを有効にする
            holder.inCenterCover.setEnabled((data.getCenterMovie().getId() == 0) ? false : true);

            aq.id(holder.inRightImage).image(data.getRightMovie().getPlaceholderPath());
            aq.id(holder.inRightCover).tag(data.getRightMovie().getId()).clicked(mParentFragment, "clickThum");
            holder.inRightDay.setText(data.getRightDay());

            // idがある場合のみタッチを有効にする
            holder.inRightCover.setEnabled((data.getRightMovie().getId() == 0) ? false : true);
        }

        return convertView;
    }

    /**
     * セクションの場合"false"になる。
     * この場合アイテムは反応しないようにする。
     */
    public boolean isEnabled(int position) {
        // getMonthYear must be non-null for every item; section rows also report as disabled to
        // the ListView, so they are not clickable.
        MovieThumbnailList data = getItem(position);
        return data.getMonthYear().equals("");
    }

    /**
     * サムネイル一覧のデータを更新する
     * @param items 更新データ
     */
    public void update(ArrayList<MovieThumbnailList> items) {
        // The given list itself is kept, not copied, so later changes to it appear after the next
        // notify.
        mItems = items;
        notifyDataSetChanged();
    }

    /**
     * Holds the nine views of a thumbnail row so that rebinding skips findViewById.
     */
    private static class ViewHolder {
        // 左
        SquareImageView inLeftImage;
        LinearLayout inLeftCover;
        TextView inLeftDay;
        // 中央
        SquareImageView inCenterImage;
        LinearLayout inCenterCover;
        TextView inCenterDay;
        // 右
        SquareImageView inRightImage;
        LinearLayout inRightCover;
        TextView inRightDay;
    }

}
