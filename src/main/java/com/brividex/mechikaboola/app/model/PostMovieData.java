/*
 * Collects everything chosen before posting a movie: title, detail text, tags, album ids, privacy,
 * sharing switches, a picture, and the movie, model and backup paths. Screens fill it through the
 * setters and the toggle methods. getDetailWithTag and getAlbumIds turn the lists into single
 * strings. saveForUpload then moves the movie into an upload folder and writes this object beside
 * it as a .dat model file.
 */
package com.brividex.mechikaboola.app.model;

import android.graphics.Bitmap;

import com.brividex.mechikaboola.app.Consts;
import com.brividex.mechikaboola.app.util.DateUtil;
import com.brividex.mechikaboola.app.util.FileUtil;
import com.brividex.mechikaboola.app.util.ImageUtil;
import com.brividex.mechikaboola.app.util.TextUtil;

import java.io.Serializable;
import java.util.ArrayList;

@SuppressWarnings("serial")
public class PostMovieData implements Serializable{
    private static final long serialVersionUID = 1005L;
    private String mTitle = "";
    private String mDetail = "";
    private String mMoviePath = Consts.MOVIE.GenerateMoviePath;
    private int mSec;
    private int mCut;
    private String mBackupPath;
    private String mModelPath;
    /**
     * Bitmap does not implement Serializable, so setPic keeps the picture as a byte array instead.
     * It stays null until setPic is called.
     */
    private byte[] mPic = null;
    private int mPrivacy = 0;
    private int mGenre;
    private boolean mSocialRoll = true;
    private boolean mSocialFB = false;
    private boolean mSocialTW = false;
    private boolean mSocialMail = false;
    /**
     * addTag and selectTag keep this list free of duplicates. Insertion order is the order
     * getDetailWithTag joins them in.
     */
    private ArrayList<String> mTags = new ArrayList<String>();
    private ArrayList<Integer> mAlbums = new ArrayList<Integer>();

    public PostMovieData() {}

    public String getAlbumIds() {
        return TextUtil.IntArrayListToCommaString(mAlbums);
    }

    public boolean isSelected(int id) {
        return mAlbums.indexOf(Integer.valueOf(id)) != -1;
    }

    /**
     * Toggles membership: an id already present is removed, otherwise it is appended. The int
     * index goes to remove(int), so it removes by position, not by value.
     */
    public void selectAlbum(int id) {
        int index = mAlbums.indexOf(id);
        if (index != -1) {
            mAlbums.remove(index);
        }
        else {
            mAlbums.add(id);
        }
    }

    public void addTag(String tag) {
        if (mTags.indexOf(tag) == -1) {
            mTags.add(tag);
        }
    }

    /**
     * Toggles a tag the same way selectAlbum toggles an id. Returns true when the tag is now
     * selected and false when it was just removed.
     */
    public boolean selectTag(String tag) {
        boolean isSelected;
        int index = mTags.indexOf(tag);
        if (index != -1) {
            mTags.remove(index);
            isSelected = false;
        }
        else {
            mTags.add(tag);
            isSelected = true;
        }
        return isSelected;
    }

    public boolean hasTag(String tag) {
        return mTags.indexOf(tag) != -1;
    }

    private String getStringTags() {
        String tags = "";
        int count = mTags.size();
        for (int i = 0; i < count; ++i) {
            if (i != 0) {
                tags += " ";
            }
            tags += mTags.get(i);
        }
        return tags;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setDetail(String detail) {
        mDetail = detail;
    }

    public String getDetail() {
        return mDetail;
    }

    /**
     * Joins detail and tags with one space only when both are non-empty. Detail "nice" with tags
     * [a, b] gives "nice a b"; an empty detail gives "a b"; no tags gives just "nice".
     */
    public String getDetailWithTag() {
        String tag = getStringTags();
        String detail = mDetail;
        if (!detail.isEmpty() && !tag.isEmpty()) {
            detail += " ";
        }
        return detail + tag;
    }

    public void setMoviePath(String path) {
        mMoviePath = path;
    }

    public String getMoviePath() {
        return mMoviePath;
    }

    public void setModelPath(String path) {
        mModelPath = path;
    }

    public String getModelPath() {
        return mModelPath;
    }

    public void setPic(Bitmap pic) {
        mPic = ImageUtil.BitmapToByteArray(pic);
    }

    public byte[] getPic() {
        return mPic;
    }

    public void setPrivacy(int privacy) {
        mPrivacy = privacy;
    }

    public int getPrivacy() {
        return mPrivacy;
    }

    public void setRoll(boolean rollOnly) {
        mSocialRoll = rollOnly;
    }

    public boolean getRoll() {
        return mSocialRoll;
    }

    public void setFb(boolean fb) {
        mSocialFB = fb;
    }

    public boolean getFb() {
        return mSocialFB;
    }

    public void setTw(boolean tw) {
        mSocialTW = tw;
    }

    public boolean getTw() {
        return mSocialTW;
    }

    public void setMail(boolean mail) {
        mSocialMail = mail;
    }

    public boolean getMail() {
        return mSocialMail;
    }

    public void setSec(int sec) {
        mSec = sec;
    }

    public int getSec() {
        return mSec;
    }

    public void setCut(int cut) {
        mCut = cut;
    }

    public int getCut() {
        return mCut;
    }

    public void setBackupPath(String path) {
        mBackupPath = path;
    }

    public String getBackupPath() {
        return mBackupPath;
    }

    public boolean saveForUpload(boolean now) {
        boolean isSuccess = false;
        // The current time from DateUtil names both the .mp4 and the .dat file, so the pair share
        // one base name.
        String name = DateUtil.getUnixTime() + "";
        String moveDir = FileUtil.getUploadDir().getPath() + "/";
        // immediate post
        if (now) {
            moveDir = FileUtil.getUploadNowDir().getPath() + "/";
        }

        String moviePath = moveDir + name + ".mp4";
        // If the move fails nothing else changes and false is returned; the movie and model paths
        // keep their old values.
        if (FileUtil.moveFile(getMoviePath(), moviePath)) {
            // The new movie path is set before saveModel, so the stored model already points at
            // the moved file.
            setMoviePath(moviePath);
            // Any earlier model file is deleted first, so saving again leaves only the new .dat in
            // place.
            if (mModelPath != null && FileUtil.isExist(mModelPath)) {
                FileUtil.delFile(mModelPath);
            }
            mModelPath = moveDir + name + ".dat";
            FileUtil.saveModel(mModelPath, this);
            isSuccess = true;
        }
        return isSuccess;
    }
}
