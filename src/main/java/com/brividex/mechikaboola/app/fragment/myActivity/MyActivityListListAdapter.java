/*
 * Binds MyActivity items to rows of row_activity_list and keeps each row's child views in a
 * ViewHolder stored in the row's tag, so recycled rows skip the lookups. A row shows an optional
 * user icon, an optional movie thumbnail and a message with a clickable name. Taps on these call
 * the owning fragment's clickGoProfile or clickGoMovie with the id in the tapped view's tag.
 * update keeps the fragment's list reference, so the fragment can append and just notify.
 */
package com.brividex.mechikaboola.app.fragment.myActivity;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.Loga;
import com.brividex.mechikaboola.app.model.MyActivity;
import com.brividex.mechikaboola.app.ui.NonUnderlinedClickableSpan;
import com.brividex.mechikaboola.app.ui.UserIcon;
import com.brividex.mechikaboola.app.util.TextUtil;

import java.util.ArrayList;

public class MyActivityListListAdapter extends BaseAdapter{
    private ArrayList<MyActivity> mItems=new ArrayList<MyActivity>();
    private LayoutInflater mLayoutInflater;
    private MyActivityListFragment mParentFragment;


    public MyActivityListListAdapter(MyActivityListFragment parent){
    	mParentFragment=parent;
        // Built in the fragment's onActivityCreated, when getActivity can supply the inflater
        // service.
        mLayoutInflater=(LayoutInflater)parent.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    public void update(ArrayList<MyActivity>items){
        // Keeps the caller's list rather than a copy, so later appends by the fragment appear
        // after notifyDataSetChanged.
        mItems=items;
        notifyDataSetChanged();
    }
    @Override
    public int getCount(){
        return mItems.size();
    }

    @Override
    public MyActivity getItem(int position){
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position){
        // The position serves as the id, so ids are not stable across updates.
        return position;
    }


    private static class ViewHolder{
        UserIcon inUserIcon;
        ImageView inMovieThum;
        TextView inMessage;
    }
    @Override
    public View getView(int position,View view,ViewGroup parent){
        ViewHolder holder;
        AQuery aq;
        // A null view means no row to recycle: inflate one, look up its children once and store
        // them in the row's tag.
        if(view==null){
            view=mLayoutInflater.inflate(R.layout.row_activity_list,parent,false);
            holder=new ViewHolder();

            holder.inUserIcon=(UserIcon)view.findViewById(R.id.ActivityListUserIcon);
            holder.inMovieThum=(ImageView)view.findViewById(R.id.ActivityListThum);

            holder.inMessage=(TextView)view.findViewById(R.id.ActivityListMessage);
            // LinkMovementMethod lets the clickable name span inside the message receive taps.
            holder.inMessage.setMovementMethod(LinkMovementMethod.getInstance());

            view.setTag(holder);
        }else{
            holder=(ViewHolder)view.getTag();
        }
        // A new AQuery wraps this row so that id() calls target its children.
        aq=new AQuery(view);

        final MyActivity data=getItem(position);


        //ユーザーのアイコン
        if(data.getUser()==null){
        	// Rows are recycled, so both branches set visibility explicitly; a reused row would
        	// otherwise keep the previous item's state.
        	holder.inUserIcon.setVisibility(View.GONE);
        }else{
            holder.inUserIcon.setVisibility(View.VISIBLE);
            holder.inUserIcon.setUrl(data.getUser().getIcon());
            // The user id goes into the icon's tag, and AQuery calls the fragment's public
            // clickGoProfile(View) by name on tap.
            aq.id(holder.inUserIcon).tag(data.getUser().getId()).clicked(mParentFragment,"clickGoProfile");
        }

        //映画サムネイル
        if(data.getMovie()==null){
        	holder.inMovieThum.setVisibility(View.GONE);
        }else{
            holder.inMovieThum.setVisibility(View.VISIBLE);
            holder.inMovieThum.setTag(data.getMovie().getId());
            // The image URL is the movie path with ".jpg" appended; the tag carries the movie id
            // for clickGoMovie.
            aq.id(holder.inMovieThum).image(data.getMovie().getPath()+".jpg").tag(data.getMovie().getId()).clicked(mParentFragment,"clickGoMovie");
        }

        //メッセージ
        if(data.getUser()!=null){
        	// The name span hands this TextView to clickGoProfile, which reads the user id from
        	// this tag.
        	holder.inMessage.setTag(data.getUser().getId());
        }
        holder.inMessage.setText(TextUtil.setActivityLink(data,mNameClick));
        view.setEnabled(false);
        return view;
    }


	/**
	 * One span instance serves every row and forwards the tapped message view to the fragment.
	 */
	private final NonUnderlinedClickableSpan mNameClick=new NonUnderlinedClickableSpan(){
		@Override
		public void onClick(View v){
			Loga.d("------------------------ click");
			mParentFragment.clickGoProfile(v);
		}
	};
}
