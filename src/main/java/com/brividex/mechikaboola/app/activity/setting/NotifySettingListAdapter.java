/*
 * Renders NotifySettingActivity's rows: section headers, plus choice rows that show a check when
 * dataHolder holds that row's value. Each getView inflates one of two layouts according to whether
 * the row is a section. isEnabled keeps headers from being tapped.
 */
package com.brividex.mechikaboola.app.activity.setting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.ui.Icon;

import java.util.ArrayList;

/**
 * 通知設定リスト用のデータアダプタクラス
 */
public class NotifySettingListAdapter extends BaseAdapter{
	private LayoutInflater mLayoutInflater;
	private ArrayList<NotifySettingActivity.NotifySetting> mItems;
	private NotifySettingActivity mActivity;
	
	
	public NotifySettingListAdapter(Context context, ArrayList<NotifySettingActivity.NotifySetting> datas){
	    mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    mItems = datas;
	    // The context must be a NotifySettingActivity, because dataHolder is read through this
	    // cast.
	    mActivity  = (NotifySettingActivity)context;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public NotifySettingActivity.NotifySetting getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		NotifySettingActivity.NotifySetting data = getItem(position);
		if(data.type == NotifySettingActivity.SETTING_SECTION){
			view = mLayoutInflater.inflate(R.layout.row_setting_list_section, parent, false);
			((TextView)view.findViewById(R.id.SettingSectionText)).setText(data.text);
		}else{
			view = mLayoutInflater.inflate(R.layout.row_notify_setting_list, parent, false);
			((TextView)view.findViewById(R.id.NotifySettingTxt)).setText(data.text);
			((Icon)view.findViewById(R.id.NotifySettingCheck)).setVisibility((mActivity.dataHolder[data.type] == data.value) ? View.VISIBLE: View.GONE);
			// The divider is hidden when the next row is a section header, so each group's last
			// choice has no line. The very last row keeps its line.
			boolean isNext = position+1 < getCount();
			if(isNext && !isEnabled(position+1)){
				view.findViewById(R.id.SettingLine).setVisibility(View.GONE);
			}
		}
		return view;
	}
    
    @Override
    public boolean isEnabled(int position) {
    	NotifySettingActivity.NotifySetting data = getItem(position);
    	// Section rows are disabled so a tap on them never reaches onItemClick, which would index
    	// dataHolder with 99.
    	return (data.type !=  NotifySettingActivity.SETTING_SECTION);
    }

}
