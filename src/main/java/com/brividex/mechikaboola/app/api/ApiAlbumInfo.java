/*
 * Fetches one album's info object with a GET to album/<albumId>/info, sending only the shared
 * parameters and reporting through the given callback.
 */
package com.brividex.mechikaboola.app.api;

import android.support.v4.app.FragmentActivity;

import com.brividex.mechikaboola.app.Consts;

import java.util.Map;

import org.json.JSONObject;

public class ApiAlbumInfo extends BaseApi {

    private final String URL = Consts.API.getDomain() + "album/";


    public ApiAlbumInfo(FragmentActivity _activity) {
        setActivity(_activity);
    }


    public void get(int albumId, CommonCallback<JSONObject> callback) {

        final String url = URL + albumId + "/info";

        Map<String, Object> params = getParams();

        getObject(url, params, callback);
    }
}
