/*
 * Fetches the recommended users as a JSON array from user/recommended, sending only the base
 * parameters.
 */
package com.brividex.mechikaboola.app.api;

import com.brividex.mechikaboola.app.Consts;

import java.util.Map;

import org.json.JSONArray;

public class ApiRecommendUserList extends BaseApi {

    public void get(CommonCallback<JSONArray> callback) {
        String url = Consts.API.getDomain() + "user/recommended";
        Map<String, Object> params = getParams();

        getArray(url, params, callback);
    }
}
