/*
 * Carries the state of one frame-generation pass: the current scene index, when that scene began,
 * and the transparent base image that frames are copied from.
 */
package com.brividex.mechikaboola.app.model;

import org.bytedeco.javacpp.opencv_core;

public class Generate {

    /**
     * Model
     */
    public int scene; // 現在のシーン
    public long timestamp; // 現在のシーンの開始時間
    public opencv_core.IplImage baseImage; // コピー元の透過画像

    /**
     * Constructor
     */
    public Generate(int nowScene, long startTime, opencv_core.IplImage backImage) {
        scene = nowScene;
        timestamp = startTime;
        baseImage = backImage;
    }

    /**
     * releaseImage
     */
    public void release() {
        // Frees the native image and clears the reference; baseImage must be non-null when this is
        // called.
        baseImage.release();
        baseImage = null;
    }

}
