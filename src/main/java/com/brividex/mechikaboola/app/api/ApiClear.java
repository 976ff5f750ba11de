/*
 * Asks the server to drop this device's GCM token by posting it to the clear endpoint. It does so
 * only when no user is logged in and a stored token is non-empty; the reply is discarded and
 * alerts are off.
 */
package com.brividex.mechikaboola.app.api;

import com.androidquery.callback.AjaxStatus;
import com.brividex.mechikaboola.app.App;
import com.brividex.mechikaboola.app.Consts;
import com.brividex.mechikaboola.app.util.SharedUtil;

import java.util.Map;

import org.json.JSONObject;

public class ApiClear extends BaseApi {

    private final String URL = Consts.API.getDomain() + "clear";




    public void clearGcmToken() {

        if(App.isLogin())
            return;

        if(SharedUtil.getGCMId().isEmpty())
            return;

        Map<String, Object> params = getParams();

        params.put("gcm_token", SharedUtil.getGCMId());

        // The empty listener ignores the response.
        CommonCallback<JSONObject> callback = new CommonCallback<JSONObject>(new CommonCallback.ApiCallbackListener<JSONObject>() {
            @Override
            public void onPost(JSONObject json, AjaxStatus status, int retId) {

            }
        });
        callback.setIsShowAlert(false);

        postObject(URL, params, callback);
    }
}
