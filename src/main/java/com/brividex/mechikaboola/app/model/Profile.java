/*
 * Holds a user's profile data parsed from a server JSON object: the user, movie, following and
 * follower counts, and an optional cover image. The follower count can then be adjusted locally as
 * follow actions happen, without parsing again. When AppConsts.isABC is set, lists of course and
 * studio names are also read.
 */
package com.brividex.mechikaboola.app.model;

import com.brividex.mechikaboola.app.AppConsts;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Profile implements Serializable{
    private static final long serialVersionUID = 1010L;
    private User mUser;
    private int mMovieNum = 0;
    private int mFollowingNum = 0;
    private int mFollowerNum = 0;
    private String mCoverBig = "";

    public Profile() {}

    public Profile(JSONObject data) throws JSONException {
        mUser = new User(data.getJSONObject("user"));
        mMovieNum = data.getInt("number_movie");
        mFollowingNum = data.getInt("number_following");
        mFollowerNum = data.getInt("number_follower");
        // cover is read from inside the user object, not from the top level. Without it mCoverBig
        // stays an empty string.
        if (data.getJSONObject("user").has("cover")) {
            mCoverBig = data.getJSONObject("user").getString("cover");
        }

        // For ABC
        if(AppConsts.isABC){
            setCourseAndStudio(data);
        }
    }

    /**
     * Both lists are replaced with fresh empty lists first, so a missing course or studio key
     * leaves an empty list. Each array element is stored through toString, so numbers become their
     * text form.
     */
    private void setCourseAndStudio(JSONObject data) throws JSONException {
        courses = new ArrayList<String>();
        studios = new ArrayList<String>();
        if (data.has("course")) {
            JSONArray array = data.getJSONArray("course");
            if(array != null){
                for(int i=0; i<array.length(); i++){
                    String course = array.get(i).toString();
                    courses.add(course);
                }
            }
        }
        if (data.has("studio")) {
            JSONArray array = data.getJSONArray("studio");
            if(array != null){
                for(int i=0; i<array.length(); i++){
                    String studio = array.get(i).toString();
                    studios.add(studio);
                }
            }
        }
    }

    public User getUser() {
        return mUser;
    }

    public int getMovieNum() {
        return mMovieNum;
    }

    public int getFollowingNum() {
        return mFollowingNum;
    }

    public int getFollowerNum() {
        return mFollowerNum;
    }

    public String getCover() {
        return mCoverBig;
    }

    public void incrementFollowerNum() {
        ++mFollowerNum;
    }

    /**
     * Stops at zero, so extra decrements never make the count negative.
     */
    public void decrementFollowerNum() {
        if (mFollowerNum > 0) {
            --mFollowerNum;
        }
    }

    /**
     * Both lists are null unless AppConsts.isABC was true during parsing.
     */
    public ArrayList<String> courses;
    public ArrayList<String> studios;
}
