/*
 * Builds requests under the user/ path of the API domain and hands them to BaseApi: reads go
 * through getObject, writes through postObject. Every call starts from getParams, so the shared
 * token and service values go along. Each method passes its CommonCallback straight through, so
 * results arrive there asynchronously.
 */
package com.brividex.mechikaboola.app.api;

import android.support.v4.app.FragmentActivity;

import com.brividex.mechikaboola.app.Consts;
import com.brividex.mechikaboola.app.util.SharedUtil;

import java.util.Map;

import org.json.JSONObject;

public class ApiUser extends BaseApi {

    private final String URL = Consts.API.getDomain() + "user/";

    /**
     * Storing the activity turns on BaseApi's progress dialog for every request this object makes.
     */
    public ApiUser(FragmentActivity activity) {
        this.setActivity(activity);
    }

    public void getPushMode(CommonCallback<JSONObject> cb) {
        String url = URL + "me/pushmode";
        getObject(url, getParams(), cb);
    }

    public void postPushMode(int value, CommonCallback<JSONObject> cb) {
        String url = URL + "me/pushmode";
        Map<String, Object> params = getParams();
        params.put("value", value);
        // The GCM id is read at call time and sent with the new push mode.
        params.put("gcm_token",SharedUtil.getGCMId());
        postObject(url, params, cb);
    }

    public void block(int userId, CommonCallback<JSONObject> cb) {
        String url = URL + userId + "/block";
        postObject(url, getParams(), cb);
    }

    public void unblock(int userId, CommonCallback<JSONObject> cb) {
        String url = URL + userId + "/unblock";
        postObject(url, getParams(), cb);
    }

    public void warning(int userId, CommonCallback<JSONObject> cb) {
        String url = URL + userId + "/warning";
        Map<String, Object> params = getParams();
        postObject(url, params, cb);
    }

    public void getServices(CommonCallback<JSONObject> cb) {
        String url = URL  + "me/services";
        Map<String, Object> params = getParams();
        getObject(url, params, cb);
    }
}
