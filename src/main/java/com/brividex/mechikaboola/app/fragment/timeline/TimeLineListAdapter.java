/*
 * Binds a list of Tl timeline entries to recycled rows, each with a video player, author, detail
 * text, up to five comments, counters and action buttons. getView inflates row_tl_list only when
 * no view is recycled, caches its children in a ViewHolder kept as the view's tag, and then
 * refills every child from the item on each call. AQuery routes clicks to methods of the parent
 * fragment, named by string. Those methods find the movie and user through the ids that getView
 * stores as view tags, so every tag must be set again on each bind. update swaps in a new list and
 * redraws.
 */
package com.brividex.mechikaboola.app.fragment.timeline;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.App;
import com.brividex.mechikaboola.app.model.Comment;
import com.brividex.mechikaboola.app.model.Tl;
import com.brividex.mechikaboola.app.model.User;
import com.brividex.mechikaboola.app.ui.Icon;
import com.brividex.mechikaboola.app.ui.NonUnderlinedClickableSpan;
import com.brividex.mechikaboola.app.ui.UserIcon;
import com.brividex.mechikaboola.app.util.DateUtil;
import com.brividex.mechikaboola.app.util.TextUtil;

import java.util.ArrayList;

public class TimeLineListAdapter extends BaseAdapter {

    /**
     * The list the rows are drawn from; update replaces the reference with the caller's list
     * rather than copying it.
     */
    public ArrayList<Tl> mItems = new ArrayList<Tl>();
    private BaseTimeLineListFragment mParentFragment;
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    /**
     * Colour string without alpha, passed as the last format argument to the HTML string resources
     * for the privacy, view count and like count texts.
     */
    private String mBaseColor;

    // タイムラインViewHolder
    private static class ViewHolder {
        TimeLineVideoView inVideoView;
        TextView inPastDate;
        TextView inDetail;
        LinearLayout inPrivacyArea;
        TextView inPrivacyTxt;
        LinearLayout inAlbumArea;
        /**
         * Holds the five comment views TlComment1 to TlComment5 in order, so index 0 to 4 in
         * getView matches the comment's position.
         */
        ArrayList<TextView> inComments;
        UserIcon inUserIcon;
        TextView inUserName;
        TextView inViewNum;
        TextView inLikeNum;
        Icon inBtnLike;
        Icon inBtnComment;
        Icon inBtnEtc;
        LinearLayout inShareArea;
        TextView inShareTxt;
    }

    // プロフィールへのクリックイベント
    private final NonUnderlinedClickableSpan mGoProfileClick = new NonUnderlinedClickableSpan() {
        @Override
        public void onClick(View v) {
            // Shared by the share line and every comment line; the view passed in is the TextView
            // whose tag getView set to the linked user's id.
            mParentFragment.goProfile(v);
        }
    };

    // コンストラクタ
    public TimeLineListAdapter(BaseTimeLineListFragment parentFragment) {
        mParentFragment = parentFragment;
        // The inflater and all resources come from the fragment's activity, so the fragment must
        // already be attached when the adapter is built.
        mContext = parentFragment.getActivity();
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mBaseColor = App.getColorStringNoAlpha(R.color.Base);
    }

    public void update(ArrayList<Tl> items) {
        // The old list is dropped, and notifyDataSetChanged makes the ListView call getView again
        // for the visible rows.
        mItems = items;

        // タイムラインの更新
        notifyDataSetChanged();
    }

    @Override
    public boolean isEnabled(int position) {
        // Every row reports itself as not enabled, so rows are never selected as list items; all
        // interaction goes through the child views' own click handlers and links.
        return false;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Tl getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids follow positions and do not stay with an item
        // across update.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Tl data = getItem(position);

        // ビューの構築
        ViewHolder holder;

        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.row_tl_list, parent, false);

            holder = new ViewHolder();

            AQuery aq = new AQuery(convertView);

            holder.inVideoView = (TimeLineVideoView) convertView.findViewById(R.id.TlVideoView);
            // Keeps the player frame from taking focus inside the row.
            holder.inVideoView.setFocusable(false);
            holder.inPastDate = (TextView) convertView.findViewById(R.id.TlPastDate);
            holder.inDetail = (TextView) convertView.findViewById(R.id.TlDetail);
            // LinkMovementMethod makes the clickable spans that TextUtil.setTag builds respond to
            // touches.
            holder.inDetail.setMovementMethod(LinkMovementMethod.getInstance());
            // AQuery's clicked calls the fragment method of the given name with the clicked view,
            // so the fragment must keep public methods with exactly these names.
            holder.inPrivacyArea = (LinearLayout) aq.find(R.id.TlPrivacy).clicked(mParentFragment, "goPrivacySetting").getView();
            holder.inPrivacyTxt = aq.find(R.id.TlPrivacyTxt).getTextView();
            holder.inAlbumArea = (LinearLayout) aq.find(R.id.TlAlbum).clicked(mParentFragment, "goAlbumSetting").getView();
            holder.inComments = new ArrayList<TextView>();
            for (int i = 1; i <= 5; i++) {
                // Looks up ids by resource name, TlComment1 to TlComment5, so the layout must
                // define all five for the next line to find a view.
                int id = mContext.getResources().getIdentifier("TlComment" + i, "id", mContext.getPackageName());
                TextView tv = (TextView) convertView.findViewById(id);
                tv.setMovementMethod(LinkMovementMethod.getInstance());
                holder.inComments.add(tv);
            }
            holder.inUserIcon = (UserIcon) aq.find(R.id.TlUserIcon).clicked(mParentFragment, "goProfile").getView();
            holder.inUserName = (TextView) aq.find(R.id.TlName).clicked(mParentFragment, "goProfile").getView();
            holder.inViewNum = (TextView) aq.find(R.id.TlViewNum).clicked(mParentFragment, "goViewer").getView();
            holder.inLikeNum = (TextView) aq.find(R.id.TlLikeNum).clicked(mParentFragment, "goShare").getView();
            holder.inBtnLike = (Icon) aq.find(R.id.TlBtnLike).clicked(mParentFragment, "share").getView();
            holder.inBtnComment = (Icon) aq.find(R.id.TlBtnComment).clicked(mParentFragment, "goComment").getView();
            holder.inBtnEtc = (Icon) aq.find(R.id.TlBtnEtc).clicked(mParentFragment, "etc").getView();
            holder.inShareArea = (LinearLayout) aq.find(R.id.TlShareArea).getView();
            holder.inShareTxt = (TextView) aq.find(R.id.TlShareTxt).getView();
            holder.inShareTxt.setMovementMethod(LinkMovementMethod.getInstance());

            // Without this tag a recycled view could not recover its holder in the else branch.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Movie id and author id, reused below as view tags for the fragment's handlers.
        final int id = data.getMovie().getId();
        final int uid = data.getUser().getId();

        // 同じ動画が設定済みなら再設定しない
        if (id != holder.inVideoView.getId()) {
            // TimeLineVideoView.getId returns the movie id last passed to setPath, so a row that
            // gets its own movie back keeps its player untouched.
            holder.inVideoView.setPath(data.getMovie().getPath(), data.getMovie().getPlaceholderPath(), id, mParentFragment);
        }
        holder.inUserIcon.setUrl(data.getUser().getIcon());
        holder.inUserName.setText(data.getUser().getName());
        // goProfile reads the user id from the clicked icon or name through this tag.
        holder.inUserIcon.setTag(uid);
        holder.inUserName.setTag(uid);
        holder.inPastDate.setText(DateUtil.getPastDateString(data.getMovie().getCreated()));

        // Share
        final User sharer = data.getSharer();
        if (sharer != null) {
            holder.inShareArea.setVisibility(View.VISIBLE);
            SpannableStringBuilder sb = TextUtil.setShareLink(sharer, mGoProfileClick);
            holder.inShareTxt.setText(sb);
            holder.inShareTxt.setTag(sharer.getId());
        } else {
            // A recycled row may still show the previous item's share line, so the GONE branch is
            // needed as much as the VISIBLE one.
            holder.inShareArea.setVisibility(View.GONE);
        }

        // MovieDetail
        String detail = data.getMovie().getDetail();
        // The detail must be non-null; an empty detail hides the view, which is then laid out with
        // no space.
        if (!detail.equals("")) {

            if (data.hasTag()) {
                SpannableStringBuilder sb = TextUtil.setTag(detail, data.getTags(), mContext);
                holder.inDetail.setText(sb);
            } else {
                holder.inDetail.setText(detail);
            }


            holder.inDetail.setVisibility(View.VISIBLE);
        } else {
            holder.inDetail.setVisibility(View.GONE);
        }

        // Privacy
        if (App.isMyId(uid)) {
            // The privacy and album areas appear only when App.isMyId accepts the author's id.
            holder.inPrivacyArea.setVisibility(View.VISIBLE);
            // goPrivacySetting gets the movie id and the current privacy value through these keyed
            // tags.
            holder.inPrivacyArea.setTag(R.string.id, id);
            holder.inPrivacyArea.setTag(R.string.data, data.getPrivacy());
            // Builds the resource name from the privacy value, e.g. 2 gives
            // MovieSharePrivacyText2; a value with no such string resolves to 0, and getString
            // then throws.
            int pTxtId = mContext.getResources().getIdentifier("MovieSharePrivacyText" + data.getPrivacy(), "string", mContext.getPackageName());
            String pTxt = mContext.getString(pTxtId);
            // The format string takes the privacy label and the base colour, and Html.fromHtml
            // turns the result into styled text.
            Spanned setPrivacyTxt = Html.fromHtml(mContext.getString(R.string.TimeLinePrivacySettingText, pTxt, mBaseColor));
            holder.inPrivacyTxt.setText(setPrivacyTxt);

            // Album
            holder.inAlbumArea.setVisibility(View.VISIBLE);
            holder.inAlbumArea.setTag(R.string.id, id);
        } else {
            holder.inPrivacyArea.setVisibility(View.GONE);
            holder.inAlbumArea.setVisibility(View.GONE);
        }

        // Comments
        ArrayList<Comment> comments = data.getComments();
        // Always walks the five fixed slots: with 2 comments, slots 0 and 1 are filled and 2 to 4
        // are hidden; with 7, only the first five are shown.
        for (int i = 0; i < 5; i++) {
            if (i < comments.size()) {
                Comment comment = comments.get(i);
                SpannableStringBuilder sb = TextUtil.setCommentLink(comment, mGoProfileClick);
                holder.inComments.get(i).setVisibility(View.VISIBLE);
                holder.inComments.get(i).setText(sb);
                // Each comment line carries its author's id for the shared profile span.
                holder.inComments.get(i).setTag(comment.getUser().getId());
            } else {
                holder.inComments.get(i).setVisibility(View.GONE);
            }
        }

        // View count
        holder.inViewNum.setText(Html.fromHtml(mContext.getString(R.string.TimeLineViewCountText, data.getViewNum(), mBaseColor)));
        // The view count stores both ids under separate resource keys, unlike the like views
        // below, which carry only the movie id as their plain tag.
        holder.inViewNum.setTag(R.string.key_movie_id, id);
        holder.inViewNum.setTag(R.string.key_user_id, uid);

        // Like
        holder.inLikeNum.setText(Html.fromHtml(mContext.getString(R.string.TimeLineLikeCountText, data.getShareNum(), mBaseColor)));
        holder.inLikeNum.setTag(id);
        holder.inBtnLike.setTag(id);

        // Comment
        holder.inBtnComment.setTag(id);
        // The comment and etc buttons carry the movie id as their plain tag and the author id
        // under R.string.userId.
        holder.inBtnComment.setTag(R.string.userId, uid);

        // Etc
        holder.inBtnEtc.setTag(id);
        holder.inBtnEtc.setTag(R.string.userId, uid);

        // Records the current shared state for the fragment's share handler; the colours set just
        // below must agree with it.
        holder.inBtnLike.setTag(R.string.isChecked, data.getIsShared());

        if (data.getIsShared()) {
            setBtnSelected(holder.inBtnLike);
        } else {
            setBtnNormal(holder.inBtnLike);
        }

        return convertView;
    }

    private void setBtnSelected(Icon icon) {
        // White text on the tl_button_on background marks the shared state.
        icon.setTextColor(Color.rgb(255, 255, 255));
        icon.setBackgroundResource(R.drawable.tl_button_on);
    }

    private void setBtnNormal(Icon icon) {
        try {
            // Builds the normal-state text colours from a colour state list XML resource, closing
            // the parser once the list is created.
            XmlResourceParser parser = mContext.getResources().getXml(R.drawable.txt_base_second_selected_white);
            ColorStateList colors = ColorStateList.createFromXml(mContext.getResources(), parser);
            parser.close();
            icon.setTextColor(colors);
        } catch (Exception e) {
        }
        // The normal background is set even when loading the colours failed, in which case the
        // text keeps whatever colour it had.
        icon.setBackgroundResource(R.drawable.tl_button);
    }

}
