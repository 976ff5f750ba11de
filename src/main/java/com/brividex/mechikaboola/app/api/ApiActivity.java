/*
 * Builds requests for the signed-in user's notification endpoint through the BaseApi helpers. get
 * fetches a page of notifications. updateBadgeNum and clearBadgeNum read and reset the count under
 * /count and /clear, and send nothing when no user is logged in.
 */
package com.brividex.mechikaboola.app.api;

import com.brividex.mechikaboola.app.App;
import com.brividex.mechikaboola.app.Consts;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiActivity extends BaseApi {

    private final String URL = Consts.API.getDomain() + "user/me/notification";
    public final int LIMIT = 21;

    private int mOffset = 0;


    public ApiActivity() {

    }


    /**
     * The last_id value is the point the server pages from, and limit asks for 21 items; both are
     * sent as strings.
     */
    public void get(int last_id, CommonCallback<JSONArray> callback) {

        Map<String, Object> params = getParams();
        params.put("limit", "" + LIMIT);
        params.put("last_id", "" + last_id);

        getArray(URL, params, callback);
    }


    public void updateBadgeNum(CommonCallback<JSONObject> callback) {

        // Returns without calling the callback, so a logged-out caller gets no response at all.
        if(! App.isLogin())
            return;

        Map<String, Object> params = getParams();

        getObject(URL + "/count", params, callback);
    }


    public void clearBadgeNum() {

        if(! App.isLogin())
            return;

        Map<String, Object> params = getParams();

        // No listener is attached, so the response is not handled here, and alerts are turned off.
        CommonCallback<JSONObject> callback = new CommonCallback<JSONObject>();
        callback.setIsShowAlert(false);

        getObject(URL + "/clear", params, callback);
    }
}
