/*
 * Reports a view of a movie by posting to movie/{id}/view, using a callback built without a
 * listener and with its alert turned off.
 */
package com.brividex.mechikaboola.app.api;

import com.brividex.mechikaboola.app.Consts;

import java.util.Map;

import org.json.JSONObject;

public class ApiMovieView extends BaseApi {

    private final String URL = Consts.API.getDomain() + "movie/";

    public void add(int movieId) {
        CommonCallback<JSONObject> callback = new CommonCallback<>();
        callback.setIsShowAlert(false);

        String url = URL + movieId + "/view";
        Map<String, Object> params = getParams();

        postObject(url, params, callback);
    }
}
