/*
 * Parses one activity item from a server JSON object into a read-only holder. The keys id, type,
 * updated_at and message must be present, or the constructor throws JSONException. The user and
 * movie keys are optional and stay null when absent.
 */
package com.brividex.mechikaboola.app.model;

import com.brividex.mechikaboola.app.util.DateUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class MyActivity {
    private int mId;
    private User mUser;
    private Movie mMovie;
    private int mType;
    private String mMessage;
    private long mUpdated;

    public MyActivity(JSONObject activity) throws JSONException {
        mId = activity.getInt("id");
        mType = activity.getInt("type");
        mUpdated = DateUtil.serverStringDateToMilliSec(activity.getString("updated_at"));
        // has() decides whether the nested object is parsed at all, so callers must null-check
        // getUser and getMovie.
        mUser = activity.has("user") ? new User(activity.getJSONObject("user")) : null;
        mMovie = activity.has("movie") ? new Movie(activity.getJSONObject("movie"), Movie.TYPE_ACTIVITY_MODEL) : null;
        mMessage = activity.getString("message");
    }

    public int getId() {
        return mId;
    }

    public User getUser() {
        return mUser;
    }

    public Movie getMovie() {
        return mMovie;
    }

    public String getMessage() {
        return mMessage;
    }

    public long getUpdated() {
        return mUpdated;
    }
}
