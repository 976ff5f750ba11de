/*
 * Builds one timeline entry, either from a movie JSON object or, through the String constructor,
 * as a banner that carries only an image path. The JSON constructor parses the movie, counters,
 * tags, poster, sharer and comments, and fills optional keys only when they are present. Privacy
 * and share state can then be changed in place as the user acts on the entry.
 */
package com.brividex.mechikaboola.app.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tl implements Serializable{
    private static final long serialVersionUID = 1006L;
    private ArrayList<Comment> mComments = new ArrayList<Comment>();
    private int mShareNum = 0;
    private int mViewNum = 0;
    private boolean mIsShared = false;
    private int mPrivacy = 0;
    /**
     * The tags' texts. org.json's array is not Serializable, so getTags builds one from this.
     */
    private ArrayList<String> mTags;
    private User mUser;
    private User mSharer = null;
    private boolean mIsBanner = false;
    private Movie mMovie;
    private String mBannerPath;

    public Tl() {
    }

    public Tl(String bannerPath) {
        mIsBanner = true;
        mBannerPath = bannerPath;
    }

    public Tl(JSONObject movie) throws JSONException {
        mMovie = new Movie(movie);
        mPrivacy = movie.getInt("privacy");
        // Privacy is reduced to two values: 0 stays 0, and any other number, for example 1 or 3,
        // is stored as 2.
        if (mPrivacy != 0) {
            mPrivacy = 2;
        }
        if (movie.has("number_share"))
            mShareNum = movie.getInt("number_share");
        if (movie.has("view"))
            mViewNum = movie.getInt("view");
        // Without a tags key mTags stays null, and both getTags and hasTag handle that case.
        if (movie.has("tags")) {
            JSONArray tags = movie.getJSONArray("tags");
            mTags = new ArrayList<String>();
            for (int i = 0; i < tags.length(); i++)
                mTags.add(tags.getString(i));
        }
        if (movie.has("is_shared"))
            mIsShared = movie.getBoolean("is_shared");

        if (movie.has("user")) {
            mUser = new User(movie.getJSONObject("user"));
        }

        if (movie.has("comments")) {
            JSONArray comments = movie.getJSONArray("comments");
            for (int j = 0; j < comments.length(); ++j) {
                mComments.add(new Comment(comments.getJSONObject(j)));
            }
            // Reversed after parsing, so the last comment in the server array comes first in
            // getComments.
            Collections.reverse(mComments);
        }


        if (movie.has("sharer"))
            mSharer = new User(movie.getJSONObject("sharer"));
    }

    public boolean isBanner() {
        return mIsBanner;
    }

    public String getBannerPath() {
        return mBannerPath;
    }

    public void changePrivacy(int privacy) {
        mPrivacy = privacy;
    }

    public int getPrivacy() {
        return mPrivacy;
    }

    public Movie getMovie() {
        return mMovie;
    }

    public int getShareNum() {
        return mShareNum;
    }

    public int getViewNum() {
        return mViewNum;
    }

    public void setShareNum(int num) {
        mShareNum = num;
    }

    public boolean getIsShared() {
        return mIsShared;
    }

    public void setIsShared(boolean b) {
        mIsShared = b;
    }

    public User getUser() {
        return mUser;
    }

    public User getSharer() {
        return mSharer;
    }

    public ArrayList<Comment> getComments() {
        return mComments;
    }

    public JSONArray getTags() {
        // Builds a new JSONArray on each call, so edits to the result do not change mTags.
        return mTags == null ? null : new JSONArray(mTags);
    }

    /**
     * Returns false both when no tags key was present and when the array was empty.
     */
    public boolean hasTag() {
        return mTags != null && mTags.size() > 0;
    }
}
