/*
 * Loads the home feed in two modes, friend and mine, keeping a separate page offset for each in
 * mOffsets, in the same order as albumTypes. get looks up the offset for its mode and sends it,
 * while clearOffset, incrementAll and incrementOffset move those offsets between calls. getTag
 * requests the public mode instead and turns the response into a plain list of tag names for the
 * caller's callback.
 */
package com.brividex.mechikaboola.app.api;

import com.androidquery.callback.AjaxStatus;
import com.brividex.mechikaboola.app.Consts;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiHome extends BaseApi{

    private final String URL = Consts.API.getDomain() + "home";

    public static final int LIMIT = 20;
    public static final String[] albumTypes = {"friend", "mine"};


    // offsets;
    private int[] mOffsets = {0, 0};



    public void get(String _album, CommonCallback<JSONObject> callback) {

        // A mode not in albumTypes, such as "public", falls through with offset 0.
        int offset = 0;
        for(int i = 0, len = albumTypes.length; i < len; ++i) {

            if(_album.equals(albumTypes[i])) {
                offset = mOffsets[i];
                break;
            }

        }

        Map<String, Object> params = getParams();
        params.put("mode", _album);
        params.put("offset", "" + offset);

        getObject(URL, params, callback);
    }


    public void clearOffset() {

        mOffsets[0] = 0;
        mOffsets[1] = 0;
    }


    public void incrementAll() {

        incrementOffset(0);
        incrementOffset(1);
    }


    /**
     * _pos must be 0 or 1, or the array access throws; each call moves that one mode forward by
     * 20.
     */
    public void incrementOffset(int _pos) {

        mOffsets[_pos] += LIMIT;
    }


    public void getTag(final CommonCallback<JSONArray> callback) {

        // Wraps the caller's JSONArray callback. A null reply, a missing public key or any parse
        // failure is passed on as a null result with the same status.
        CommonCallback<JSONObject> homeCallback = new CommonCallback<JSONObject>(new CommonCallback.ApiCallbackListener<JSONObject>() {
            @Override
            public void onPost(JSONObject json, AjaxStatus status, int retId) {

                if(json == null) {
                    callback.callback(URL, null, status);
                    return;
                }

                if(!json.has("public")) {
                    callback.callback(URL, null, status);
                    return;
                }

                JSONArray retArray = new JSONArray();

                try {
                    JSONArray array = json.getJSONArray("public");
                    for(int i = 0, len = array.length(); i < len; ++i) {

                        JSONObject one = array.getJSONObject(i);

                        // Keeps only entries typed tag; for example,
                        // [{type:tag,name:a},{type:other,name:b}] gives ["a"].
                        if(one.getString("type").equals("tag"))
                            retArray.put(one.getString("name"));
                    }

                    callback.callback(URL, retArray, status);
                } catch (JSONException e) {
                    callback.callback(URL, null, status);
                } catch (Exception e) {
                    callback.callback(URL, null, status);
                }
            }
        });

        // Alerts are turned off on both the inner and the caller's callback.
        homeCallback.setIsShowAlert(false);
        callback.setIsShowAlert(false);


        Map<String, Object> params = getParams();
        params.put("mode", "public");
        getObject(URL, params, homeCallback);
    }
}
