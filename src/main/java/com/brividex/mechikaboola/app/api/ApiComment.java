/*
 * Posts delete and warning actions for a single comment to comment/<id>/delete and
 * comment/<id>/warning, sending only the shared parameters.
 */
package com.brividex.mechikaboola.app.api;

import android.support.v4.app.FragmentActivity;

import com.brividex.mechikaboola.app.Consts;

import java.util.Map;

import org.json.JSONObject;

public class ApiComment extends BaseApi {

    private final String URL = Consts.API.getDomain() + "comment/";


    public ApiComment(FragmentActivity _activity) {
        setActivity(_activity);
    }


    public void del(int _comment_id, CommonCallback<JSONObject> callback) {

        final String url = URL + _comment_id + "/delete";

        Map<String, Object> params = getParams();

        // Stores the comment id on the callback before posting; warning does not do this.
        callback.setId(_comment_id);

        postObject(url, params, callback);
    }


    public void warning(int _commentId, CommonCallback<JSONObject> callback) {

        final String url = URL + _commentId + "/warning";

        Map<String, Object> params = getParams();

        postObject(url, params, callback);
    }
}
