/*
 * Requests a password-reset mail by posting the address to password-reset-request. The constructor
 * passes the activity to setActivity, and the caller's callback receives the response.
 */
package com.brividex.mechikaboola.app.api;

import android.support.v4.app.FragmentActivity;

import com.brividex.mechikaboola.app.Consts;

import java.util.Map;

import org.json.JSONObject;

public class ApiPasswordReset extends BaseApi {
	public ApiPasswordReset(FragmentActivity activity) {
		setActivity(activity);
	}

	public void sendMail(String mail, CommonCallback<JSONObject> callback) {
		String url = Consts.API.getDomain() + "password-reset-request";
		Map<String, Object> params = getParams();
		params.put("mail", mail);

		postObject(url, params, callback);
	}
}
