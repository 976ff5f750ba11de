/*
 * Loads the tag choices for the comment screen through ApiHome.getTag. If the response is null,
 * empty or not parseable, it falls back to nine string resources, TagDef1 to TagDef9. setTags then
 * lays the tags out in rows of three, and each tap goes to the base class's clickTag.
 */
package com.brividex.mechikaboola.app.activity.filming.comment;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.api.ApiHome;
import com.brividex.mechikaboola.app.api.CommonCallback;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class MovieCommentActivity extends BaseMovieCommentActivity {

	
	public void getTags() {
		ApiHome api = new ApiHome();

		// タグ取得
		api.getTag(new CommonCallback<JSONArray>(new CommonCallback.ApiCallbackListener<JSONArray>() {

			@Override
			public void onPost(JSONArray json, AjaxStatus status, int statusCode) {
				ArrayList<String> tags = new ArrayList<String>();
				if (json != null) {
					try {
						for (int i = 0; i < json.length(); i++) {
							tags.add(json.getString(i));
						}
					} catch (JSONException e) {
						// A parse error drops any tags already read, so the defaults are used
						// instead of a partial list.
						tags = new ArrayList<String>();
					}
				}
				
				// 取得済みタグがない場合
				if (tags.size() == 0) {
					String packageName = getPackageName();
					// デフォルト値を表示
					Resources res = getResources();
					
					for (int i = 0; i < 9; i++) {
						// Each string is looked up by name, so the resources TagDef1 to TagDef9
						// must all exist.
						tags.add(getString(res.getIdentifier("TagDef" + (i + 1), "string", packageName)));
					}
				}

				
				
				setTags(tags);
			}
			
		}));
		
		
	}
	
	
	/**
	 * タグ表示対応
	 * @param tags
	 */
	private void setTags(ArrayList<String> tags){
		
		
		LinearLayout tagArea = (LinearLayout)mAq.find(R.id.MovieCommentTagArea).getView();
		
		LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// タグを順に追加してく
		int tagNum = tags.size();
		// Builds one row per three tags. With 7 tags, rows start at 0, 3 and 6, and the last row
		// shows only tag 6.
		for(int i=0;i<tagNum;i+=3){
			// Inflated against tagArea for its layout parameters but not attached; addView
			// attaches it afterwards.
			LinearLayout base = (LinearLayout) inflater.inflate(R.layout.parts_tag_box, tagArea, false);
			AQuery aq = new AQuery(base);
			
			// 左
			aq.find(R.id.TagLeft).text(tags.get(i)).tag(tags.get(i)).clicked(this, "clickTag");
			
			// 真ん中
			if(i+1<tagNum){
				aq.find(R.id.TagCenter).text(tags.get(i+1)).tag(tags.get(i+1)).clicked(this, "clickTag");
			}else{
				// invisible rather than gone keeps the empty slot's width, so a short last row
				// stays aligned with the full rows.
				aq.find(R.id.TagCenter).invisible();
			}
			
			// 右
			if(i+2<tagNum){
				aq.find(R.id.TagRight).text(tags.get(i+2)).tag(tags.get(i+2)).clicked(this, "clickTag");
			}else{
				aq.find(R.id.TagRight).invisible();
			}
			
			tagArea.addView(base);
			
		}
		
		
		
		
	}
}
