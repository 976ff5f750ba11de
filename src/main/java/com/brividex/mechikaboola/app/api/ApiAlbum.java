/*
 * Wraps the album endpoints. create and update post the name, the detail, the notification flag
 * and optional images; invite and leave post membership changes; get reads one album at the
 * current offset. The offset is kept on the instance, so callers reset it with clearOffset and
 * advance it with incrementOffset between get calls to page through an album. Every request starts
 * from the shared parameters that getParams returns.
 */
package com.brividex.mechikaboola.app.api;

import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;

import com.brividex.mechikaboola.app.Consts;
import com.brividex.mechikaboola.app.util.ImageUtil;

import java.util.Map;

import org.json.JSONObject;

public class ApiAlbum extends BaseApi {

    private final String URL = Consts.API.getDomain() + "album/";
    private final int LIMIT = 20;

    /**
     * Offset sent by get; only clearOffset and incrementOffset change it.
     */
    private int mOffset = 0;


    public ApiAlbum(FragmentActivity _activity) {
        setActivity(_activity);
    }


    public void create(String _name, String _detail, int _isPrivacy, String _userIds,Bitmap _cover, Bitmap _thum, CommonCallback<JSONObject> callback) {

        final String url = URL + "new";

        Map<String, Object> params = getParams();
        params.put("album_name", _name);
        params.put("detail", _detail);
        // The _isPrivacy value is sent under the key notification.
        params.put("notification", _isPrivacy);
        params.put("member_ids", _userIds);
        // Images go only as a pair: if either bitmap is null, neither cover nor thumbnail is sent.
        if(_cover != null && _thum != null) {
            params.put("cover", ImageUtil.BitmapToByteArray(_cover));
            params.put("thumbnail", ImageUtil.BitmapToByteArray(_thum));
        }

        postObject(url, params, callback);
    }


    /**
     * Same body as create without member_ids, posted to album/<albumId> instead of album/new.
     */
    public void update(int albumId, String _name, String _detail, int _isPrivacy, Bitmap _cover, Bitmap _thum, CommonCallback<JSONObject> callback) {
        final String url = URL + albumId;

        Map<String, Object> params = getParams();
        params.put("album_name", _name);
        params.put("detail", _detail);
        params.put("notification", _isPrivacy);
        if(_cover != null && _thum != null) {
            params.put("cover", ImageUtil.BitmapToByteArray(_cover));
            params.put("thumbnail", ImageUtil.BitmapToByteArray(_thum));
        }

        postObject(url, params, callback);
    }


    public void invite(int albumId, String _member_ids, CommonCallback<JSONObject> callback) {

        final String url = URL + albumId + "/invite";

        Map<String, Object> params = getParams();
        params.put("member_ids", _member_ids);

        postObject(url, params, callback);
    }


    public void leave(int albumId, CommonCallback<JSONObject> callback) {

        final String url = URL + albumId + "/leave";

        Map<String, Object> params = getParams();

        postObject(url, params, callback);
    }


    public void get(int albumId, CommonCallback<JSONObject> callback) {

        // Turns off the progress indicator before this read.
        setIsProgress(false);

        final String url = URL + albumId;

        Map<String, Object> params = getParams();
        // Only the offset is sent; for example, after two incrementOffset calls from zero it is
        // 40.
        params.put("offset", "" + mOffset);

        getObject(url, params, callback);
    }


    public void clearOffset() {

        mOffset = 0;
    }


    public void incrementOffset() {

        // Advances one page of 20: 0, 20, 40. LIMIT itself is not sent by get().
        mOffset += LIMIT;
    }
}
