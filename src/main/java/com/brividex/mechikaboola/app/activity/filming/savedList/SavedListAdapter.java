/*
 * Draws one row per saved filming. Per-row state (checked, playing) is kept in the
 * SavedListAdapterData items rather than in views, so getView redraws recycled rows from the
 * items. SavedListActivity sets the delete mode and the header and delete-area heights, and they
 * show only after notifyDataSetChanged. Row clicks call back into the activity by casting the
 * context, so the adapter must be created with a SavedListActivity.
 */
package com.brividex.mechikaboola.app.activity.filming.savedList;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.App;
import com.brividex.mechikaboola.app.activity.filming.PreviewVideoView;
import com.brividex.mechikaboola.app.ui.Icon;

import java.util.List;

public class SavedListAdapter extends ArrayAdapter<SavedListAdapterData> {
    private LayoutInflater mLayoutInflater;
    /**
     * The same list that was given to the superclass; delItem and getItemCount work on it
     * directly.
     */
    private List<SavedListAdapterData> mItems;
    private int mThumWidth;
    /**
     * Top padding for row 0; stays 0 until setHeaderSize is called.
     */
    private int mHeaderSize;
    /**
     * Bottom padding for the last row in delete mode.
     */
    private int mDelAreaSize;
    private boolean mIsDelMode = false;

    private Context mContext;

    public SavedListAdapter(Context context, List<SavedListAdapterData> items) {
        super(context, 0, items);
        mContext = context;
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mItems = items;
        // Thumbnail width in pixels, passed to AQuery in getView.
        mThumWidth = App.dpToPx(100);
    }

    public void setHeaderSize(int size){
        mHeaderSize = size;
    }
    public void setDelAreaSize(int size){
        mDelAreaSize = size;
    }
    public void setDelMode(boolean mode){
        mIsDelMode = mode;
    }
    public boolean isDelMode(){
        return mIsDelMode;
    }
    /**
     * Only clears the flags. Running previews stop the next time getView runs for their rows, so
     * callers need notifyDataSetChanged.
     */
    public void stopAllVideo(){
        int all = getCount();
        for (int i = 0; i < all; i++) {
            SavedListAdapterData data = getItem(i);
            data.isPlaying = false;
        }
    }
    public void clearCheck(){
        int all = getCount();
        for (int i = 0; i < all; i++) {
            SavedListAdapterData data = getItem(i);
            data.checkBoxChecked = false;
        }
    }
    public void delItem(int position){
        mItems.remove(position);
    }
    public int getItemCount(){
        return mItems.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.row_saved_list, parent, false);
            holder = new ViewHolder();

            holder.inCheckDel = (FrameLayout)convertView.findViewById(R.id.SavedListCheckDel);
            holder.inCheckDelOff = (Icon)convertView.findViewById(R.id.SavedListCheckDelOff);
            holder.inCheckDelOn = (Icon)convertView.findViewById(R.id.SavedListCheckDelOn);
            holder.inBase = (LinearLayout)convertView.findViewById(R.id.SavedListBase);
            holder.inBtnRestart = (LinearLayout)convertView.findViewById(R.id.SavedListBtnRestart);
            holder.inPreview = (FrameLayout)convertView.findViewById(R.id.SavedListPreview);
            holder.inPreviewVideo = (PreviewVideoView)convertView.findViewById(R.id.SavedListPreviewVideo);
            holder.inDate = (TextView)convertView.findViewById(R.id.SavedListTxtDate);
            holder.inCompletedWith = (TextView)convertView.findViewById(R.id.SavedListTxtCompletedWith);
            holder.inPattern = (TextView)convertView.findViewById(R.id.SavedListTxtPattern);
            holder.inThum = (ImageView)convertView.findViewById(R.id.SavedListPreviewThum);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Listeners are set again on every call because a recycled view may have shown another
        // position; each listener captures the current position.
        holder.inCheckDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SavedListAdapterData data = getItem(position);
                // Toggles the row's check, then lets the activity enable or disable the delete
                // button.
                data.checkBoxChecked = !data.checkBoxChecked;
                ((SavedListActivity)mContext).checkBtnDelEnable();
                notifyDataSetChanged();
            }
        });
        holder.inBtnRestart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopAllVideo();
                ((SavedListActivity)mContext).restart(position);
            }
        });
        holder.inPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored in delete mode. All flags are cleared first, then this row's flag is set
                // to the opposite of its current playback. So tapping a playing row stops it, and
                // tapping another row starts that row alone.
                if (!mIsDelMode) {
                    stopAllVideo();
                    PreviewVideoView pv = (PreviewVideoView)v.findViewById(R.id.SavedListPreviewVideo);
                    SavedListAdapterData data = getItem(position);
                    data.isPlaying = !pv.isPlaying();
                    notifyDataSetChanged();
                }
            }
        });
        int addPadding = 0;
        int isDispCheck = View.GONE;
        int isDispRestart = View.VISIBLE;
        boolean checkEnable = false;

        // The right padding is the base for the left side, and delete mode adds 40 dp to make room
        // for the checkbox. For example, with right padding 10 px and dpToPx(40) returning 80, the
        // left padding becomes 90 px.
        int pW = holder.inBase.getPaddingRight();
        int pH = holder.inBase.getPaddingTop();
        if (mIsDelMode) {
            addPadding = App.dpToPx(40);
            checkEnable = true;
            isDispCheck = View.VISIBLE;
            isDispRestart = View.GONE;
        }
        holder.inBase.setPadding(pW + addPadding, pH, pW, pH);
        holder.inCheckDel.setEnabled(checkEnable);
        holder.inCheckDel.setVisibility(isDispCheck);
        holder.inBtnRestart.setVisibility(isDispRestart);

        SavedListAdapterData data = getItem(position);
        // Exactly one of the two icons is shown, matching the row's check.
        holder.inCheckDelOn.setVisibility(data.checkBoxChecked ? View.VISIBLE: View.GONE);
        holder.inCheckDelOff.setVisibility(data.checkBoxChecked ? View.GONE : View.VISIBLE);
        holder.inDate.setText(data.savedDate);
        holder.inPattern.setText(data.pattern);
        holder.inCompletedWith.setText(data.completedWith);
        AQuery aq = new AQuery((Activity) getContext(), holder.inThum);
        aq.image(data.thumFile, mThumWidth);
        holder.inPreviewVideo.setData(data.filming);
        // A preview runs only when its row is flagged and the list is not in delete mode. Every
        // other row is stopped, and this is how stopAllVideo takes effect.
        if(data.isPlaying && !mIsDelMode){
            holder.inPreviewVideo.start();
        }else {
            holder.inPreviewVideo.stop();
        }
        // Padding is set in every branch because recycled views keep whatever padding they had
        // before. Row 0 is tested first, so it takes the header padding even when it is also the
        // last row in delete mode.
        if (position == 0) {
            convertView.setPadding(0, mHeaderSize, 0, 0);
        }else if (mIsDelMode && position == getCount() -1){
            convertView.setPadding(0, 0, 0, mDelAreaSize);
        }else{
            convertView.setPadding(0, 0, 0, 0);
        }

        return convertView;
    }

    /**
     * Caches the row's child views so findViewById runs only when a row is inflated.
     */
    private static class ViewHolder {
        FrameLayout inCheckDel;
        Icon inCheckDelOff;
        Icon inCheckDelOn;
        LinearLayout inBase;
        LinearLayout inBtnRestart;
        FrameLayout inPreview;
        PreviewVideoView inPreviewVideo;
        TextView inDate;
        TextView inCompletedWith;
        TextView inPattern;
        ImageView inThum;
    }
}
