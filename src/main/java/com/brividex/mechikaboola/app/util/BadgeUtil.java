/*
 * Shows and syncs the unread badge count, with SharedUtil holding the one stored count.
 * setBadgeNum only draws what is stored, so the other methods first write a new count through
 * SharedUtil.setBadgeNum. updateBadge asks the server through ApiActivity and redraws the view
 * when the answer arrives. clearBadge zeroes the stored count and tells the server.
 */
package com.brividex.mechikaboola.app.util;

import android.view.View;
import android.widget.TextView;

import com.androidquery.callback.AjaxStatus;
import com.brividex.mechikaboola.app.api.ApiActivity;
import com.brividex.mechikaboola.app.api.CommonCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class BadgeUtil {
	
	/**
	 * Draws the stored count on the view; it never contacts the server.
	 */
	public static void setBadgeNum(TextView badgeNum) {
		int num = SharedUtil.getBadgeNum();
		// A count of zero or below hides the badge instead of showing "0".
		if (num <= 0) { 
			badgeNum.setVisibility(View.GONE);
		} else {
			String setTxt = "" + num;
			// Counts above 999 are capped in the label: 999 shows "999", 1000 shows "999+".
			if (999 < num) {
				setTxt = "999+";
			}
			badgeNum.setVisibility(View.VISIBLE);
			badgeNum.setText(setTxt);
		}
	}
	
	public static void updateBadge(final TextView badgeNum) {
		CommonCallback<JSONObject> callback = new CommonCallback<JSONObject>(
				new CommonCallback.ApiCallbackListener<JSONObject>() {
					@Override
					public void onPost(JSONObject json, AjaxStatus status, int requestId) {
						// A reply without "count" leaves the stored number and the view unchanged.
						if (json != null && json.has("count")) {
							try {
								SharedUtil.setBadgeNum(json.getInt("count"));
								setBadgeNum(badgeNum);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				});
		// The refresh runs in the background, so failures raise no alert dialog.
		callback.setIsShowAlert(false);

		ApiActivity api = new ApiActivity();
		api.updateBadgeNum(callback);
	}

	public static void updateBadgeFromGCM(int count) {
		// Only a positive push count is stored, and the view is not redrawn here.
		if (count > 0) {
			SharedUtil.setBadgeNum(count);
		}
	}
	
	public static void clearBadge() {
		SharedUtil.setBadgeNum(0);
		
		ApiActivity api = new ApiActivity();
		api.clearBadgeNum();
	}
}
