/*
 * Builds the header of an album timeline from either an album or a profile. isProfile tells which
 * source was used, and only the matching getter, getAlbum or getProfile, returns non-null.
 */
package com.brividex.mechikaboola.app.model;

import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.App;

public class AlbumTlHead {

    /**
     * Model
     */
    private Album mAlbum;
    private Profile mProfile;
    private String mTitle = "";
    private String mCoverPath = "";
    private boolean mIsProfile = false;

    /**
     * 通常のAlbum情報を取得
     */
    public AlbumTlHead(Album album) {

        mAlbum = album;
        mTitle = album.getTitle();
        mCoverPath = album.getCoverBig();
    }

    /**
     * Profile関連の情報を取得
     */
    public AlbumTlHead(Profile profile) {

        mIsProfile = true;

        mProfile = profile;
        // The title is the AlbumMyAlbum string formatted with the profile user's name, and the
        // cover is the profile cover instead of an album's big cover.
        mTitle = App.context.getString(R.string.AlbumMyAlbum, profile.getUser().getName());
        mCoverPath = profile.getCover();
    }

    public String getTitle() {
        return mTitle;
    }

    public String getCoverPath() {
        return mCoverPath;
    }

    public boolean isProfile() {
        return mIsProfile;
    }

    public Profile getProfile() {
        return mProfile;
    }

    public Album getAlbum() {
        return mAlbum;
    }
}
