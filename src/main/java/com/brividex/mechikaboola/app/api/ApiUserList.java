/*
 * Pages through user lists whose endpoint is picked once in the constructor from a TYPE_ constant
 * and an id. The get and getSearch calls send the current offset and limit. Between requests the
 * caller moves the window with incrementOffset or resets it with clearOffset, and those two calls
 * are the only ones that change the offset.
 */
package com.brividex.mechikaboola.app.api;

import android.support.v4.app.FragmentActivity;

import com.brividex.mechikaboola.app.Consts;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiUserList extends BaseApi {

    public static final int TYPE_ALBUM = 6;
    public static final int TYPE_SEARCH = 7;

    private String mUrl;
    private int mOffset = 0;
    public int limit = 20;

    public static final int TYPE_RECOMMEND = 1;
    public static final int TYPE_FOLLOWER = 2;
    public static final int TYPE_FOLLOWING = 3;
    public static final int TYPE_SHARE = 4;
    public static final int TYPE_VIEWER = 5;


    /**
     * Each type fixes mUrl, and the recommend and viewer lists raise the page size from 20 to 200;
     * a type outside 1 to 7 leaves mUrl null.
     */
    public ApiUserList(int type, int id, FragmentActivity activity) {
        super();
        switch(type) {
        case TYPE_RECOMMEND:
            mUrl = Consts.API.getDomain() + "user/recommended";
            limit = 200;
            break;
        case TYPE_FOLLOWER:
            mUrl = Consts.API.getDomain() + "user/" + id + "/follower";
            break;
        case TYPE_FOLLOWING:
            mUrl = Consts.API.getDomain() + "user/" + id + "/following";
            break;
        case TYPE_SHARE:
            mUrl = Consts.API.getDomain() + "movie/" + id + "/share";
            break;
        case TYPE_VIEWER:
            mUrl = Consts.API.getDomain() + "movie/" + id + "/view";
            limit = 200;
            break;
        case TYPE_ALBUM:
            mUrl = Consts.API.getDomain() + "album/" + id + "/member";
            break;
        case TYPE_SEARCH:
            mUrl = Consts.API.getDomain() + "user/search";
            break;
        }
    }

    public void get(CommonCallback<JSONArray> cb) {
        Map<String, Object> params = getParams();
        params.put("offset", mOffset+"");
        // One row more than limit is asked for, while incrementOffset advances by limit alone.
        // With limit 20 the first call sends offset 0 and limit 21, and the next sends offset 20,
        // so the 21st row comes back again as the first row of the next page.
        params.put("limit", (limit+1)+"");
        getArray(mUrl, params, cb);
    }

    public void getViewer(CommonCallback<JSONObject> cb) {
        Map<String, Object> params = getParams();
        // Unlike get, no offset is sent and the limit carries no extra row.
        params.put("limit", (limit)+"");
        getObject(mUrl, params, cb);
    }

    public void getSearch(String key, CommonCallback<JSONArray> cb) {
        Map<String, Object> params = getParams();
        params.put("q", key);
        params.put("offset", mOffset+"");
        params.put("limit", (limit+1)+"");
        // The search URL is built here rather than taken from mUrl, so the offset and limit are
        // the only state it shares with the list type.
        getArray(Consts.API.getDomain() + "user/search", params, cb);
    }

    public void incrementOffset() {
        mOffset += limit;
    }

    public void clearOffset() {
        mOffset = 0;
    }
}
