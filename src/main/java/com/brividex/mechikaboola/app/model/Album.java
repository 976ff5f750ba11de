/*
 * Holds one album's display data, filled either from a server JSON object or as a local entry of a
 * given type. The one-argument JSON constructor reads member count and detail. The JSON-with-kind
 * constructor and setForDef instead set the friend and private flags from the kind and pick two
 * random background drawables. The Album(type, kind) constructor sets the flags but leaves both
 * backgrounds at 0.
 */
package com.brividex.mechikaboola.app.model;

import android.content.res.Resources;

import com.brividex.mechikaboola.app.App;

import java.io.Serializable;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class Album implements Serializable {

    /**
     * KIND INFO
     */
    public static final int KIND_FRIEND = 0;
    /**
     * The kind decides which flag setIcon sets; any value other than these two leaves both flags
     * false.
     */
    public static final int KIND_MINE = 1;

    /**
     * TYPE INFO
     */
    public static final String TYPE_ALBUM = "album";
    public static final String TYPE_CREATE = "create";

    /**
     * Serial
     */
    private static final long serialVersionUID = 1015L;

    /**
     * Model
     */
    private int mId = 0;
    private String mCoverBig = "";
    private String mCover = "";
    /**
     * Drawable resource ids chosen by setBack; they stay 0 until it runs.
     */
    private int mBackCover1;
    private int mBackCover2;
    private String mTitle = "";
    private String mInfo = "";
    private int mMemberNum;
    private boolean mIsPrivate = false;
    private boolean mIsFriend = false;
    private String mType = "";

    /**
     * Empty
     */
    public Album() {

    }

    public Album(String type, int kind) {

        mType = type;
        mTitle = setTitle(mType, "");

        setIcon(kind);
    }

    public Album(JSONObject json) throws JSONException {

        // Each key read with getString or getInt must be present, or a JSONException stops
        // construction.
        mType = json.getString("type");

        mId = json.getInt("id");

        mTitle = setTitle(mType, json.getString("name"));

        mCoverBig = json.getString("path");
        mCover = json.getString("thumbnail");

        mMemberNum = json.getInt("member_count");
        mInfo = json.getString("detail");
    }

    public Album(JSONObject json, int kind) throws JSONException {

        mType = json.getString("type");

        mId = json.getInt("id");

        mTitle = setTitle(mType, json.getString("name"));

        mCoverBig = json.getString("path");
        mCover = json.getString("thumbnail");

        setIcon(kind);
        setBack();
    }

    /**
     * Resets type and title (to an empty string) and re-rolls the flags and backgrounds, keeping
     * id, covers and counts as they were.
     */
    public void setForDef(String type, int kind) {

        mType = type;
        mTitle = setTitle(mType, "");

        setIcon(kind);
        setBack();
    }

    /**
     * setTitle
     */
    private String setTitle(String type, String title) {

        // Returns the title as given; the type has no effect.
        return title;
    }

    /**
     * Set Icon
     */
    private void setIcon(int kind) {

        // Exactly one flag is true for KIND_FRIEND or KIND_MINE.
        mIsFriend = (kind == KIND_FRIEND);
        mIsPrivate = (kind == KIND_MINE);
    }

    /**
     * Set Back
     */
    private void setBack() {

        Random random = new Random();
        int value1 = random.nextInt(20);

        // 2枚目は1枚目と異なる背景にする
        int value2 = random.nextInt(20);
        // Draws again until the second index differs, so the two backgrounds are never the same
        // drawable.
        while (value1 == value2) {
            value2 = random.nextInt(20);
        }

        Resources resources = App.context.getResources();
        final String RESOURCE_PACKAGE = App.context.getPackageName();

        // Indices 0 to 19 map to the names album_bg1 through album_bg20, e.g. value1 of 4 gives
        // album_bg5; getIdentifier returns 0 if no drawable has that name.
        mBackCover1 = resources.getIdentifier("album_bg" + (value1 + 1), "drawable", RESOURCE_PACKAGE);
        mBackCover2 = resources.getIdentifier("album_bg" + (value2 + 1), "drawable", RESOURCE_PACKAGE);
    }

    public int getId() {
        return mId;
    }

    public String getCoverBig() { return mCoverBig; }

    public String getCover() {
        return mCover;
    }

    public int getBackCover1() {
        return mBackCover1;
    }

    public int getBackCover2() {
        return mBackCover2;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * Returns the same title whatever the flag.
     */
    public String getTitle(boolean isSelectable) {
        return mTitle;
    }

    public boolean isPrivate() {
        return mIsPrivate;
    }

    /**
     * Reports the friend flag set from KIND_FRIEND.
     */
    public boolean isGroup() {
        return mIsFriend;
    }

    public String getType() {
        return mType;
    }

    public String getInfo() {
        return mInfo;
    }

    public int getMemberNum() {
        return mMemberNum;
    }

}
