/*
 * Marks a movie as shared or unshared by posting to movie/{id}/share or movie/{id}/unshare. Each
 * call records the movie id, so code holding this instance can read it back through getMovieId.
 */
package com.brividex.mechikaboola.app.api;

import android.support.v4.app.FragmentActivity;

import com.brividex.mechikaboola.app.Consts;

import java.util.Map;

import org.json.JSONObject;

public class ApiMovieShare extends BaseApi {

    private final String URL = Consts.API.getDomain() + "movie/";
    /**
     * Stays 0 until add or del is called, and each call overwrites it.
     */
    private int mMovieId = 0;

    public ApiMovieShare() {
    }

    public ApiMovieShare(FragmentActivity activity) {
        setActivity(activity);
    }

    public int getMovieId() {
        return mMovieId;
    }

    public void add(int movieId, CommonCallback<JSONObject> callback) {
        mMovieId = movieId;
        String url = URL + movieId + "/share";
        Map<String, Object> params = getParams();

        postObject(url, params, callback);
    }

    public void del(int movieId, CommonCallback<JSONObject> callback) {
        mMovieId = movieId;
        String url = URL + movieId + "/unshare";
        Map<String, Object> params = getParams();

        postObject(url, params, callback);
    }
}
