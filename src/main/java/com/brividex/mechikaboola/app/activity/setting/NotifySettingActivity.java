/*
 * Edits push-notification settings that the server stores as one number. getData fetches
 * "pushmode", splits it into base-3 digits in dataHolder (one digit per setting type, indexed by
 * the SETTING_ constant), then builds the list from mDataSource, which setDataSource filled first
 * with section headers and choice rows. Tapping a row writes its value into dataHolder and
 * redraws. Back either finishes, or, if anything changed, packs dataHolder back into one number
 * and posts it, finishing only on HTTP 200. NotifySettingListAdapter reads dataHolder directly to
 * place the checks.
 */
package com.brividex.mechikaboola.app.activity.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.activity.BaseActivity;
import com.brividex.mechikaboola.app.api.ApiUser;
import com.brividex.mechikaboola.app.api.CommonCallback;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NotifySettingActivity extends BaseActivity implements AdapterView.OnItemClickListener{

    /**
     * type is the dataHolder index, or SETTING_SECTION for a header row. value is the digit the
     * row selects: 0, 1 and 2 match the All, Follow and Off rows built in setData.
     */
    public  class NotifySetting {
    	public int type;
    	public int value;
    	public String text;
    	
    	public NotifySetting(int type, int value, String text){
    		this.type = type;
    		this.value = value;
    		this.text = text;
    	}
    }
    /**
     * These constants are dataHolder indices, so they must stay below 8. Indices 1 and 5 have no
     * rows, so their digits keep what the server sent and are posted back unchanged.
     */
    static final int SETTING_FRIEND 	= 0;
    static final int SETTING_COMMENT 	= 2;
    static final int SETTING_SHARE 		= 3;
    static final int SETTING_FOLLOW 	= 4;
    static final int SETTING_VIEW		= 6;
    static final int SETTING_PROFILE	= 7;
    
    /**
     * 99 lies outside dataHolder. Section rows must never reach onItemClick, and the adapter's
     * isEnabled keeps them unclickable.
     */
    static final int SETTING_SECTION 	= 99;
    
    /**
     * Index i holds base-3 digit i of pushmode, least significant first.
     */
    public int[] dataHolder = { 0, 0, 0, 0, 0, 0, 0, 0 };

    private AQuery mAq;

    boolean mIsChange = false; 
    ApiUser mApi = new ApiUser(this);
    
    /** リストビュー */
    private ListView mListView=null;
    /** リストビュー表示用配列 */
    private ArrayList<NotifySetting> mDataSource= new ArrayList<NotifySetting>();
    /** リストビューアダプタ */
    private NotifySettingListAdapter mAdapter;
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
		getActionBar().hide();
		super.initHeader(this,getString(R.string.HeaderSettingsAnnounceTitle));
        mAq = new AQuery(this);
        mAq.find(R.id.HeaderLeftLable).text(R.string.CmnBack);
        mAq.find(R.id.HeaderRightLable).text(R.string.CmnBack).invisible();
        mAq.find(R.id.HeaderRightIcon).invisible();
        setDataSource();
        getData();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    }
    
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	super.onWindowFocusChanged(hasFocus);
    	// mListView stays null until getData's response builds the list, so the margin is applied
    	// only on a focus change after that.
    	if(mListView != null){
    		int headerHeight = mAq.find(R.id.Header).getView().getHeight();
        	FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
        			FrameLayout.LayoutParams.MATCH_PARENT, 
        			FrameLayout.LayoutParams.MATCH_PARENT);
        	lp.setMargins(0, headerHeight, 0, 0);
        	mListView.setLayoutParams(lp);
    	}

    }
    private void getData() {
        CommonCallback<JSONObject> callback = new CommonCallback<JSONObject>(
                new CommonCallback.ApiCallbackListener<JSONObject>() {
        			@Override
        			public void onPost(JSONObject json, AjaxStatus status, int id) {
        				// A response without "pushmode" leaves 0, which sets every setting to 0.
        				int pushmode = 0;
        				try {
							pushmode = json.getInt("pushmode");
						} catch (JSONException e) {}
    					// Example: pushmode 5 gives 5 % 3 = 2 at index 0, leaving 1. The remaining
    					// 1 goes to index 1. dataHolder becomes {2,1,0,0,0,0,0,0}.
    					int typeCount = dataHolder.length;
        				for(int i=0; i < typeCount; i++){
        					if (2 < pushmode){
        						dataHolder[i] = pushmode % 3;
        						pushmode = pushmode / 3;
        					}
        					else{
        						dataHolder[i] = pushmode;
        						pushmode = 0;
        					}
        				}
        				setListView();
        			}
	        });
	      mApi.getPushMode(callback);
	}

	private void send() {
    	// Each digit is prepended, so index 0 ends up as the last character and the least
    	// significant digit. {2,1,0,0,0,0,0,0} gives "00000012".
    	String valStr = "";
        int len = dataHolder.length;
		for(int i=0; i < len; i++){
			valStr = dataHolder[i] + valStr;
		}
        // Parsing "00000012" in base 3 gives 1*3 + 2 = 5, the same number getData unpacked.
        int val = Integer.parseInt(valStr, 3);
        
        CommonCallback<JSONObject> callback = new CommonCallback<JSONObject>(
                new CommonCallback.ApiCallbackListener<JSONObject>() {
        			@Override
        			public void onPost(JSONObject json, AjaxStatus status, int id) {
    					// On any other status the screen stays open with the edits kept in
    					// dataHolder.
    					if (status.getCode() == 200){
    						finish();
    					}
        			}
	        });
	        mApi.postPushMode(val, callback);
	}

    /**
     * The order of adds is the display order: each header comes right before its setting's choice
     * rows.
     */
    private void setDataSource(){
    	mDataSource.add(new NotifySetting(SETTING_SECTION, 0, getString(R.string.SettingsNotificationHeaderViewText)));
    	setData(SETTING_VIEW);
    	mDataSource.add(new NotifySetting(SETTING_SECTION, 0, getString(R.string.SettingsNotificationHeaderMypageText)));
    	setData(SETTING_PROFILE);
    	mDataSource.add(new NotifySetting(SETTING_SECTION, 0, getString(R.string.SettingsNotificationHeaderFriendText)));
    	setData(SETTING_FRIEND);
    	mDataSource.add(new NotifySetting(SETTING_SECTION, 0, getString(R.string.SettingsNotificationHeaderLikesText)));
    	setData(SETTING_SHARE);
    	mDataSource.add(new NotifySetting(SETTING_SECTION, 0, getString(R.string.SettingsNotificationHeaderCommentText)));
    	setData(SETTING_COMMENT);
    	mDataSource.add(new NotifySetting(SETTING_SECTION, 0, getString(R.string.SettingsNotificationHeaderFollowText)));
    	setData(SETTING_FOLLOW);
    }
    
    private void setData(int type){
    	mDataSource.add(new NotifySetting(type, 0, getString(R.string.SettingsNotificationAllText)));
    	// Friend and Follow get no value-1 row, so only 0 or 2 can be chosen for them.
    	if(type != SETTING_FRIEND && type != SETTING_FOLLOW){
    		mDataSource.add(new NotifySetting(type, 1, getString(R.string.SettingsNotificationFollowText)));
    	}
    	mDataSource.add(new NotifySetting(type, 2, getString(R.string.SettingsNotificationOffText)));
    }

    private void setListView() {
		this.mListView= (ListView)findViewById(R.id.SettingListView);
		this.mListView.setOnItemClickListener(this);
		this.mAdapter = new NotifySettingListAdapter(this,mDataSource);
		this.mListView.setAdapter(mAdapter);	
    }

	@Override
	public void clickHeaderLeft(View v) {
		// mIsChange is set only by onItemClick. Without a change, back finishes without a server
		// call.
		if(mIsChange){
			send();
		}else {
			this.finish();
		}
	}
    
    @Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	
    	NotifySetting data = mDataSource.get(position);
    	// Tapping the already-checked row changes nothing. Switching away and back still leaves
    	// mIsChange true, so the value is posted anyway.
    	if(dataHolder[data.type] != data.value) {
    		mIsChange = true;
    		dataHolder[data.type] = data.value;
    		mAdapter.notifyDataSetChanged();
    	}
	}

}
