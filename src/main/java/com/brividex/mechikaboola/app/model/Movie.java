/*
 * Holds one movie's server data. The full JSON constructor requires id, created_at, title, detail,
 * url and path. The typed constructor reads only id, created_at, title and path, and only for
 * TYPE_ACTIVITY_MODEL; otherwise every field keeps its default.
 */
package com.brividex.mechikaboola.app.model;

import com.brividex.mechikaboola.app.util.DateUtil;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Movie implements Serializable {

    /**
     *  Activity関連の定数
     */
    public static final int TYPE_ACTIVITY_MODEL = 1;

    /**
     * Serial
     */
    private static final long serialVersionUID = 1009L;

    /**
     * Model
     */
    private int mId = 0;
    private long mCreated = 0;
    private String mTitle = "";
    private String mDetail= "";
    private String mUrl= "";
    private String mPath= "";

    /**
     * Constructor
     */
    public Movie() {

    }

    public Movie(JSONObject movie) throws JSONException {

        mId = movie.getInt("id");
        // DateUtil converts created_at into milliseconds.
        mCreated = DateUtil.serverStringDateToMilliSec(movie.getString("created_at"));
        mTitle = movie.getString("title");
        mDetail = movie.getString("detail");
        mUrl = movie.getString("url");
        mPath = movie.getString("path");
    }

    public Movie(JSONObject movie, int type) throws JSONException {

        // Any other type leaves the object as empty as the no-argument constructor does.
        if(type == TYPE_ACTIVITY_MODEL) {
            mId = movie.getInt("id");
            mCreated = DateUtil.serverStringDateToMilliSec(movie.getString("created_at"));
            mTitle = movie.getString("title");
            mPath = movie.getString("path");
        }

    }

    public int getId() {
        return mId;
    }

    public long getCreated() {
        return mCreated;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDetail() {
        return mDetail;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getPath() {
        return mPath;
    }

    public String getPlaceholderPath() {
        // Appends ".jpg" to the stored path, e.g. "movies/12" becomes "movies/12.jpg".
        return mPath + ".jpg";
    }
}
