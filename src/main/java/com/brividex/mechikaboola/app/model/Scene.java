/*
 * Describes one recorded clip by its file name, a derived thumbnail name and the stamps placed on
 * it. Creating a Scene also writes the thumbnail JPEG into the given folder.
 */
package com.brividex.mechikaboola.app.model;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.brividex.mechikaboola.app.util.FileUtil;

import java.io.Serializable;
import java.util.ArrayList;

public class Scene implements Serializable{
    private static final long serialVersionUID = 1002L;
    private String mFileName;
    private String mThumName;
    private ArrayList<Stamp> mStamps = new ArrayList<Stamp>();

    public Scene(String fileName, String savePath) {
        mFileName = fileName;
        // replaceAll swaps every "mp4", so "a.mp4" becomes "a.jpg" and "mp4x.mp4" becomes
        // "jpgx.jpg".
        mThumName = fileName.replaceAll("mp4", "jpg");
        saveThum(savePath);
    }

    public String getFileName() {
        return mFileName;
    }

    public String getThumName() {
        return mThumName;
    }

    public void addStamp(Stamp stamp) {
        if (mStamps == null) {
            mStamps = new ArrayList<Stamp>();
        }
        mStamps.add(stamp);
    }

    public void setStamps(ArrayList<Stamp> stamps) {
        mStamps = stamps;
    }

    public ArrayList<Stamp> getStamps() {
        return mStamps;
    }

    public void saveThum(String basePath) {
        String savePath = basePath + "/" + mThumName;
        // An existing thumbnail is kept, so the video is decoded only once per file; new
        // thumbnails are cropped to 320 by 240.
        if (!FileUtil.isExist(savePath)) {
            Bitmap tmpbmp = ThumbnailUtils.createVideoThumbnail(basePath + "/" + mFileName, MediaStore.Images.Thumbnails.MINI_KIND);
            Bitmap thumbnail = ThumbnailUtils.extractThumbnail(tmpbmp, 320, 240);
            FileUtil.saveBitmapToJpeg(thumbnail, savePath);
        }
    }
}
