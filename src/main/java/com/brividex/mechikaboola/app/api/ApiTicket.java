/*
 * Reads the current user's ticket count and consumes a ticket by id. Because the progress flag is
 * held on the shared instance, each method sets it itself: off for the count and on for consume.
 */
package com.brividex.mechikaboola.app.api;

import android.support.v4.app.FragmentActivity;

import com.brividex.mechikaboola.app.Consts;

import java.util.Map;

import org.json.JSONObject;

public class ApiTicket extends BaseApi {
	public ApiTicket(FragmentActivity activity) {
		setActivity(activity);
	}

	public void getCount(CommonCallback<JSONObject> callback) {
		setIsProgress(false);
		String url = Consts.API.getDomain() + "user/me/ticket/count";
		Map<String, Object> params = getParams();
		getObject(url, params, callback);
	}

	public void postConsume(int id, CommonCallback<JSONObject> callback) {
		setIsProgress(true);
		String url = Consts.API.getDomain() + "user/me/ticket/" + id + "/consume";
		Map<String, Object> params = getParams();
		postObject(url, params, callback);
	}
}
