/*
 * Pages through an album's member list using an offset kept on the instance, which setOffset or
 * incrementOffset move between getMemberList calls.
 */
package com.brividex.mechikaboola.app.api;

import com.brividex.mechikaboola.app.Consts;

import java.util.Map;

import org.json.JSONArray;

public class ApiAlbumMember extends BaseApi {

    private final String URL = Consts.API.getDomain() + "album/";
    public static final int LIMIT = 20;

    private int mOffset = 0;


    public void getMemberList(int albumId, CommonCallback<JSONArray> callback) {

        final String url = URL + albumId + "/member";

        Map<String, Object> params = getParams();
        params.put("offset", mOffset + "");
        // Concatenation runs left to right, so this is 20 + 1 = 21, sent as "21": one more than
        // the step of 20 that incrementOffset adds.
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
