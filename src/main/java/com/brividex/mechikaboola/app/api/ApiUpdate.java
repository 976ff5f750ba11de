/*
 * Posts account updates to the update endpoint: the GCM token, a Facebook token, Twitter token and
 * secret, or the locale and version. Only updateGcm acts on the response. The other methods use
 * getCallback, whose listener does nothing.
 */
package com.brividex.mechikaboola.app.api;

import com.androidquery.callback.AjaxStatus;
import com.brividex.mechikaboola.app.Consts;
import com.brividex.mechikaboola.app.util.DeviceUtil;
import com.brividex.mechikaboola.app.util.SharedUtil;

import java.util.Map;

import org.json.JSONObject;

public class ApiUpdate extends BaseApi {

	/**
	 * Holds the token sent by updateGcm until its callback runs, and is cleared there whatever the
	 * status.
	 */
	public String mGcmId;
	private final String URL = Consts.API.getDomain() + "update";

	public void updateGcm(String gcm) {
		Map<String, Object> params = getParams();
		params.put("gcm_token", gcm);
		mGcmId = gcm;

		CommonCallback<JSONObject> callback = new CommonCallback<>(new CommonCallback.ApiCallbackListener<JSONObject>() {
			@Override
			public void onPost(JSONObject ret, AjaxStatus status, int id) {
				// Only a 200 response saves the token together with the current app version.
				if ((status.getCode() == 200) && (mGcmId != null)) {
					SharedUtil.setAppVersion(DeviceUtil.getAppVersion());
					SharedUtil.setGCMId(mGcmId);
				}
				mGcmId = null;
			}
		});
		callback.setIsShowAlert(false);
		postObject(URL, params, callback);
	}

	public void updateFb(String accessToken) {
		Map<String, Object> params = getParams();
		params.put("fb_token", accessToken);

		postObject(URL, params, getCallback());
	}

	public void updateTw(String token, String secret) {
		Map<String, Object> params = getParams();
		params.put("tw_token", token);
		params.put("tw_secret", secret);

		postObject(URL, params, getCallback());
	}

    public void updateUserInfo() {
        Map<String, Object> params = getParams();
        params.put("locale", DeviceUtil.getLocale());
        params.put("version", DeviceUtil.getVersionName());
        postObject(URL, params, getCallback());
        // The update check is recorded as soon as the request is sent, before any response
        // arrives.
        SharedUtil.setUserDataForUpdateCheck();
    }

    /**
     * The listener is empty and the alert is off, so responses to these updates are ignored.
     */
    public CommonCallback<JSONObject> getCallback() {
		CommonCallback<JSONObject> callback = new CommonCallback<>(new CommonCallback.ApiCallbackListener<JSONObject>() {
			@Override
			public void onPost(JSONObject json, AjaxStatus status, int id) {

			}
		});
		callback.setIsShowAlert(false);

		return callback;
	}
}
