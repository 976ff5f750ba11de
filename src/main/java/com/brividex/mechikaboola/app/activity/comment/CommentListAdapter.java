/*
 * Turns a list of comments into rows, reusing row views through a holder kept in each row's tag.
 * Besides filling text, it stores on the views the ids that CommentActivity's click handlers read
 * back. The author's user id becomes the view id of the icon and name, and the comment id and
 * author id are tags on the options icon. update takes the caller's list itself, so later edits to
 * that list appear after notifyDataSetChanged.
 */
package com.brividex.mechikaboola.app.activity.comment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.model.Comment;
import com.brividex.mechikaboola.app.ui.Icon;
import com.brividex.mechikaboola.app.ui.UserIcon;
import com.brividex.mechikaboola.app.util.DateUtil;

import java.util.ArrayList;

public class CommentListAdapter extends BaseAdapter {
    private ArrayList<Comment> mItems = new ArrayList<Comment>();
    private LayoutInflater mLayoutInflater;

    public CommentListAdapter(Context context) {
        mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Comment getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift when a comment is removed or older ones are prepended.
        return position;
    }

    /**
     * Caches one row's child views so findViewById runs only when the row is first inflated.
     */
    private static class ViewHolder {
        UserIcon inUserIcon;
        TextView inUserName;
        TextView inPastDate;
        TextView inComment;
        Icon inCommentEtc;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null){
            convertView = mLayoutInflater.inflate(R.layout.row_comment_list, parent, false);
            holder = new ViewHolder();

            holder.inUserIcon = (UserIcon) convertView.findViewById(R.id.CommentUserIcon);
            holder.inUserName = (TextView) convertView.findViewById(R.id.CommentUserName);
            holder.inPastDate = (TextView) convertView.findViewById(R.id.CommentPastDate);
            holder.inComment = (TextView) convertView.findViewById(R.id.CommentComment);
            holder.inCommentEtc = (Icon) convertView.findViewById(R.id.CommentEtc);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Comment data = getItem(position);
        int userId =  data.getUser().getId();
        holder.inUserIcon.setUrl(data.getUser().getIcon());
        // Later binds use the holder's references, because after this the views can no longer be
        // found by their layout ids.
        holder.inUserIcon.setId(userId);
        holder.inUserName.setText(data.getUser().getName());
        holder.inUserName.setId(userId);
        holder.inPastDate.setText(DateUtil.getPastDateString(data.getCreated()));
        holder.inComment.setText(data.getText());
        holder.inCommentEtc.setTag(data.getId());
        holder.inCommentEtc.setTag(R.string.userId, userId);
        convertView.setEnabled(false);
        return convertView;
    }

    /**
     * Stores the given list itself, not a copy.
     */
    public void update(ArrayList<Comment> items) {
        mItems = items;
        notifyDataSetChanged();
    }
}
