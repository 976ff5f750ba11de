/*
 * Runs paged user searches against user/search, sending the query and the current offset.
 * incrementOffset moves the offset by LIMIT (20), and setOffset sets or resets it between calls.
 */
package com.brividex.mechikaboola.app.api;

import com.brividex.mechikaboola.app.Consts;

import java.util.Map;

import org.json.JSONArray;

public class ApiUserSearch extends BaseApi{

    public final int LIMIT = 20;
    private int mOffset = 0;

    private final String URL = Consts.API.getDomain() + "user/search";

    public void get(String q, CommonCallback<JSONArray> cb) {
        Map<String, Object> params = getParams();
        params.put("q", q);
        params.put("offset", mOffset+"");
        getArray(URL, params, cb);
    }


    public void setOffset(int offset) {
        mOffset = offset;
    }

    public void incrementOffset() {
        mOffset += LIMIT;
    }

}
