/*
 * Holds one stamp overlay: two frame image paths, a size, and how it is drawn, namely its center
 * point, scale, rotation angle, height and a background drawable id. The defaults place it at
 * (320, 240) at half scale with no rotation.
 */
package com.brividex.mechikaboola.app.model;

import com.brividex.mechikaboola.R;

import java.io.Serializable;

public class Stamp implements Serializable {
    private static final long serialVersionUID = 1014L;
    private String mFrame1Path = "";
    private String mFrame2Path = "";
    private float mScale = 0.5f;
    private int mCenterX = 320;
    private int mCenterY = 240;
    private float mAngle = 0;
    private int mHeight = 45;
    /**
     * A drawable resource id, not a path; setBackground replaces it with another id.
     */
    private int mBackgroundId = R.drawable.stamp_bg;
    private int mSize;

    public Stamp() {
    }

    /**
     * Leaves scale, position, angle, height and background at their field defaults. The
     * four-argument form also sets the scale.
     */
    public Stamp(String frame1, String frame2, int size) {
        mFrame1Path = frame1;
        mFrame2Path = frame2;
        mSize = size;
    }

    public Stamp(String frame1, String frame2, int size, float scale) {
        mFrame1Path = frame1;
        mFrame2Path = frame2;
        mSize = size;
        mScale = scale;
    }

    public String getFrame1Path() {
        return mFrame1Path;
    }

    public String getFrame2Path() {
        return mFrame2Path;
    }

    public void setHeight(int height) {
        mHeight = height;
    }

    public int getHeight() {
        return mHeight;
    }


    public void setBackground(int id) {
        mBackgroundId = id;
    }

    public int getBackground() {
        return mBackgroundId;
    }

    public int getSize() {
        return mSize;
    }

    public void setScale(float scale) {
        mScale = scale;
    }

    public float getScale() {
        return mScale;
    }

    /**
     * Both coordinates are set together; there is no setter for a single axis.
     */
    public void setXY(int x, int y) {
        mCenterX = x;
        mCenterY = y;
    }

    public int getCenterX() {
        return mCenterX;
    }

    public int getCenterY() {
        return mCenterY;
    }

    public void setAngle(float angle) {
        mAngle = angle;
    }

    public float getAngle() {
        return mAngle;
    }
}
