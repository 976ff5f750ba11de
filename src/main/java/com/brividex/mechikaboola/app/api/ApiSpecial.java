/*
 * Fetches the special content from the special endpoint, sending the device locale along with the
 * base parameters.
 */
package com.brividex.mechikaboola.app.api;

import com.brividex.mechikaboola.app.Consts;
import com.brividex.mechikaboola.app.util.DeviceUtil;

import java.util.Map;

import org.json.JSONObject;

public class ApiSpecial extends BaseApi {
	private final String URL = Consts.API.getDomain() + "special";

	public void get(CommonCallback<JSONObject> callback) {
		Map<String, Object> params = getParams();
		params.put("locale", DeviceUtil.getLocale());

		getObject(URL, params, callback);
	}
}
