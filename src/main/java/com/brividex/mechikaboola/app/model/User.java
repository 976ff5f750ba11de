/*
 * Parses a user from server JSON, where id and name are required and the other keys are optional
 * with defaults. When the parsed id matches the logged-in user id kept by SharedUtil, the
 * constructor also writes the fresh name, icon, mail, url and profile back to that store.
 * setMyData goes the other way and fills the object from the store.
 */
package com.brividex.mechikaboola.app.model;

import com.brividex.mechikaboola.app.util.SharedUtil;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("serial")
public class User implements Serializable{
    private static final long serialVersionUID = 1007L;
    private int mId = 0;
    private String mName = "";
    /**
     * Null rather than empty when no icon key is given, which lets the constructor skip
     * overwriting a stored icon.
     */
    private String mIcon = null;
    private String mProfile = "";
    private String mUrl = "";
    private String mMail = "";
    private boolean mIsFollowed = false;
    private boolean mIsBlocked = false;

    public User() {
    }

    public User(JSONObject user) throws JSONException {
        mId = user.getInt("id");
        mName = user.getString("name");

        if (user.has("icon")) mIcon = user.getString("icon");
        if (user.has("profile")) mProfile = user.getString("profile");
        if (user.has("url")) mUrl = user.getString("url");
        if (user.has("mail")) mMail = user.getString("mail");
        if (user.has("is_followed")) mIsFollowed = user.getBoolean("is_followed");
        if (user.has("is_blocked")) mIsBlocked = user.getBoolean("is_blocked");

        // keep the stored data of the logged-in user up to date
        if (mId == SharedUtil.getIntUserId()) {
            SharedUtil.setUserName(mName);
            if (mIcon != null) SharedUtil.setUserIcon(mIcon);
            // Unlike the icon, mail, url and profile are written even when absent, so a missing
            // key stores an empty string.
            SharedUtil.setUserMail(mMail);
            SharedUtil.setUserUrl(mUrl);
            SharedUtil.setUserProfile(mProfile);
        }
    }

    /**
     * Loads only the id, icon, name and profile; url, mail and the follow and block flags keep
     * their current values.
     */
    public void setMyData() {
        mId = SharedUtil.getIntUserId();
        mIcon = SharedUtil.getUserIcon();
        mName = SharedUtil.getUserName();
        mProfile = SharedUtil.getUserProfile();
    }

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getIcon() {
        return mIcon;
    }

    public String getProfile() {
        return mProfile;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getMail() {
        return mMail;
    }

    public boolean getIsFollowed() {
        return mIsFollowed;
    }

    public void setIsFollowed(boolean bool) {
        mIsFollowed = bool;
    }

    public boolean getIsBlocked() {
        return mIsBlocked;
    }
}
