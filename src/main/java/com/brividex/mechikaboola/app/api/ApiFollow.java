/*
 * Follows or unfollows another user by posting the shared parameters to user/<userId>/follow or
 * user/<userId>/unfollow. The two methods differ only in the path.
 */
package com.brividex.mechikaboola.app.api;

import android.support.v4.app.FragmentActivity;

import com.brividex.mechikaboola.app.Consts;

import java.util.Map;

import org.json.JSONObject;

public class ApiFollow extends BaseApi {

    private final String URL = Consts.API.getDomain() + "user/";


    public ApiFollow(FragmentActivity _activity) {
        setActivity(_activity);
    }


    public void follow(int userId, CommonCallback<JSONObject> callback) {

        final String url = URL + userId + "/follow";

        Map<String, Object> params = getParams();

        postObject(url, params, callback);
    }


    public void unfollow(int userId, CommonCallback<JSONObject> callback) {

        final String url = URL + userId + "/unfollow";

        Map<String, Object> params = getParams();

        postObject(url, params, callback);
    }
}
