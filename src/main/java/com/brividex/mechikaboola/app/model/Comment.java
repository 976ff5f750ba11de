/*
 * Parses one comment from server JSON into its author, id, text and creation time in milliseconds.
 */
package com.brividex.mechikaboola.app.model;

import com.brividex.mechikaboola.app.util.DateUtil;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Comment implements Serializable {

    /**
     * Serial
     */
    private static final long serialVersionUID = 1008L;

    /**
     * Model
     */
    private int mId = 0;
    private String mText = "";
    private User mUser;
    private long mCreated = 0;

    /**
     * Constructor
     */
    public Comment(JSONObject comment) throws JSONException {

        // The author object may be under "users" or "user"; when neither exists, getJSONObject
        // throws a JSONException.
        if(comment.has("users")) {
            mUser = new User(comment.getJSONObject("users"));
        } else {
            mUser = new User(comment.getJSONObject("user"));
        }

        // The id is optional and stays 0 when absent, while text and created_at are required.
        if(comment.has("id")) {
            mId = comment.getInt("id");
        }

        mText = comment.getString("text");
        // DateUtil converts the server's created_at string into milliseconds.
        mCreated = DateUtil.serverStringDateToMilliSec(comment.getString("created_at"));
    }

    public User getUser() {
        return mUser;
    }

    public int getId() {
        return mId;
    }

    public String getText() {
        return mText;
    }

    public long getCreated() {
        return mCreated;
    }

}
