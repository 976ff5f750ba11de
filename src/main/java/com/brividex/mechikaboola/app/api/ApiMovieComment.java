/*
 * Posts and pages comments for one movie through movie/<movieId>/comment. post sends the text, and
 * getList reads a page at the instance offset, which setOffset and incrementOffset move between
 * calls.
 */
package com.brividex.mechikaboola.app.api;

import android.support.v4.app.FragmentActivity;

import com.brividex.mechikaboola.app.Consts;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiMovieComment extends BaseApi {

    private final String URL = Consts.API.getDomain() + "movie/";
    public static final int LIMIT = 20;

    private int mOffset = 0;


    public ApiMovieComment(FragmentActivity _activity) {
        setActivity(_activity);
    }


    public void post(int movieId, String _comment, CommonCallback<JSONObject> callback) {

        final String url = URL + movieId + "/comment";

        Map<String, Object> params = getParams();
        params.put("text", _comment);

        postObject(url, params, callback);
    }


    public void getList(int movieId, CommonCallback<JSONArray> callback) {

        final String url = URL + movieId + "/comment";

        Map<String, Object> params = getParams();
        params.put("offset", mOffset + "");
        // Evaluates as 20 + 1 before becoming a string, so "21" is sent while the offset advances
        // by 20; the third page uses offset 40.
        params.put("limit", LIMIT + 1 + "");

        getArray(url, params, callback);
    }


    public void setOffset(int _offset) {

        mOffset = _offset;
    }


    public void incrementOffset() {

        mOffset += LIMIT;
    }
}
