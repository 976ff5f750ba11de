/*
 * Groups the per-movie endpoints under movie/<movieId>. album lists the albums holding the movie;
 * del deletes it; warning reports it with a comment; changePrivacy sets the privacy value;
 * addAlbum and removeAlbum post album_ids to attach or detach it.
 */
package com.brividex.mechikaboola.app.api;

import android.support.v4.app.FragmentActivity;

import com.brividex.mechikaboola.app.Consts;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiMovie extends BaseApi {

    private final String URL = Consts.API.getDomain() + "movie/";


    /**
     * Leaves the activity unset, unlike the other constructor.
     */
    public ApiMovie() {
    }


    public ApiMovie(FragmentActivity _activity) {
        setActivity(_activity);
    }


    /**
     * The only GET here, and the only method returning an array; the others post and return
     * objects.
     */
    public void album(int movieId, CommonCallback<JSONArray> callback) {

        final String url = URL + movieId + "/album";

        Map<String, Object> params = getParams();

        getArray(url, params, callback);
    }


    public void del(int movieId, CommonCallback<JSONObject> callback) {

        final String url = URL + movieId + "/delete";

        Map<String, Object> params = getParams();

        postObject(url, params, callback);
    }


    public void warning(int movieId, String _comment, CommonCallback<JSONObject> callback) {

        final String url = URL + movieId + "/warning";

        Map<String, Object> params = getParams();
        // The comment text is sent under comment along with the shared parameters.
        params.put("comment", _comment);

        postObject(url, params, callback);
    }


    public void changePrivacy(int movieId, int isPrivacy, CommonCallback<JSONObject> callback) {

        final String url = URL + movieId + "/privacy";

        Map<String, Object> params = getParams();
        // Sent as an int under value, not turned into a string.
        params.put("value", isPrivacy);

        postObject(url, params, callback);
    }


    /**
     * _albumIds is sent as a single string in album_ids.
     */
    public void addAlbum(int movieId, String _albumIds, CommonCallback<JSONObject> callback) {

        String url = URL + movieId + "/album/add";

        Map<String, Object> params = getParams();
        params.put("album_ids", _albumIds);

        postObject(url, params, callback);
    }


    /**
     * Same shape as addAlbum, with album_ids posted to /album/remove.
     */
    public void removeAlbum(int movieId, String _albumIds, CommonCallback<JSONObject> callback) {

        String url = URL + movieId + "/album/remove";

        Map<String, Object> params = getParams();
        params.put("album_ids", _albumIds);

        postObject(url, params, callback);
    }
}
