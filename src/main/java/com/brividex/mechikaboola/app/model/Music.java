package com.brividex.mechikaboola.app.model;

import android.media.MediaMetadataRetriever;

import com.brividex.mechikaboola.app.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track row in a music list. A section header is also a Music, with mIsSection true and
 * mIsExist false.
 */
public class Music implements Serializable {
    private static final long serialVersionUID = 1003L;
    private boolean mIsSection = false;
    private String mTitle = "";
    private String mArtist = "";
    private String mLocalPath = "";
    private String mDownloadDomain = "";
    private String mDownloadFileName = "";
    private int mDownloadState = Music.DOWNLOAD_NONE;
    private boolean mIsExist = true;
    private long mStart = 0;
    private int mCategoryLibrary = Music.MUSIC_TYPE_CATEGORY;

    static public final int DOWNLOAD_NONE = 0;
    static public final int DOWNLOAD_START = 1;
    static public final int DOWNLOAD_DOWNLOADING = 2;

    static public final int MUSIC_TYPE_CATEGORY = 1;
    static public final int MUSIC_TYPE_LIBRARY = 2;

    /**
     * Reads title and artist from the file's own tags. Either may be null when the tag is absent.
     */
    public Music(String localPath){
        mLocalPath = localPath;
        // get metadata
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        mmr.setDataSource(localPath);
        mTitle = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        mArtist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        try {
            mmr.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public Music(String local_path, String title, String artist){
        mLocalPath = local_path;
        mTitle = title;
        mArtist = artist;
    }

    public Music(String title, boolean is_section){
        mTitle = title;
        mIsSection = is_section;
        mIsExist = false;
    }

    /**
     * Builds an entry from a server JSON item. For file "abc" and sec 3, the download name is
     * "abc.zip" and the local path is "<music dir>/abc3.mp3". If a key is missing, the fields read
     * before it stay set and the rest keep their defaults.
     */
    public Music(JSONObject music, int sec, String domain) {
        File dir = FileUtil.getMusicDir();
        try {
            mTitle = music.getString("title");
            mArtist = music.getString("artist");
            mDownloadDomain = domain;
            mDownloadFileName = music.getString("file") + ".zip";
            // sec is appended to the file name, so the same track with a different sec maps to a
            // different local file.
            mLocalPath = dir.getPath() + "/" + music.getString("file") + sec + ".mp3";
            mIsExist = FileUtil.isExist(mLocalPath);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean isSection() {
        return mIsSection;
    }

    public void updateIsExist(){
        mIsExist = FileUtil.isExist(mLocalPath);
    }

    public void updateDownloadState(int state) {
        // DOWNLOAD_START is only taken over while no other state is set
        if (state != Music.DOWNLOAD_START || mDownloadState == Music.DOWNLOAD_NONE) {
            // Every state other than DOWNLOAD_START, DOWNLOAD_NONE included, always overwrites.
            mDownloadState = state;
        }
    }

    public int getDownloadState() {
        return mDownloadState;
    }

    public String getDownloadPath() {
        // Domain and file name are joined with no separator, so any separator has to be part of
        // the domain.
        return mDownloadDomain + mDownloadFileName;
    }

    public String getDownloadFileName() {
        return mDownloadFileName;
    }

    public String getTitle(){
        return mTitle;
    }

    public String getArtist(){
        return mArtist;
    }

    public String getPath(){
        return mLocalPath;
    }

    public boolean isExist() {
        return mIsExist;
    }

    public void setCategoryLibrary(int type) {
        mCategoryLibrary = type;
    }

    public int getCategoryLibrary() {
        return mCategoryLibrary;
    }

    public void setStart(long start) {
        mStart = start;
    }
    public long getStart() {
        return mStart;
    }
}
