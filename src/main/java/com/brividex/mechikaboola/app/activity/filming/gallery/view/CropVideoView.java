/*
 * Ties the player's life to the surface. setPath and setPathNoAutoPlay store the path and the wish
 * to play; a MediaPlayer is built only once a surface exists, otherwise onSurfaceTextureAvailable
 * builds it later. play and pause change the wish and touch the player only after onPrepared,
 * while onVideoSizeChanged sets the crop transform. killPlayer and surface destruction release the
 * player, and a new surface reloads the stored path.
 */
package com.brividex.mechikaboola.app.activity.filming.gallery.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

/**
 * Gallery preview: plays a video with MediaPlayer on a TextureView, centre-cropped to fill the
 * view. mIsWantPlay holds whether the video should play once it is prepared.
 */
public class CropVideoView extends TextureView implements TextureView.SurfaceTextureListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener {

    private MediaPlayer mMediaPlayer;
    private Surface mSurface;
    private String mPath;
    private boolean mIsWantPlay = false;
    /**
     * True only between onPrepared and killPlayer; it guards every start and pause, since the
     * player may not be started before preparation ends.
     */
    private boolean mIsReadyForPlay = false;

    public CropVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    /**
     * Loads the video and plays it as soon as it is prepared.
     */
    public void setPath(String path) {
        load(path, true);
    }

    /**
     * Loads the video and waits for play().
     */
    public void setPathNoAutoPlay(String path) {
        load(path, false);
    }

    public void play() {
        mIsWantPlay = true;
        if (mIsReadyForPlay) {
            // Before preparation only the wish is stored, and onPrepared starts playback.
            mMediaPlayer.start();
        }
    }

    public void pause() {
        mIsWantPlay = false;
        if (mIsReadyForPlay && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
    }

    public void togglePlay(View v) {
        // Toggles on the wish rather than on isPlaying, so taps made before preparation also
        // switch it.
        if (mIsWantPlay) {
            pause();
        } else {
            play();
        }
    }

    public void killPlayer() {
        mIsReadyForPlay = false;
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    private void load(String path, boolean isAutoPlay) {
        // Releases any earlier player first, so two players never write into one surface.
        killPlayer();
        mPath = path;
        mIsWantPlay = isAutoPlay;
        // Without a surface yet, onSurfaceTextureAvailable loads it.
        if (mSurface == null) {
            return;
        }
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setSurface(mSurface);
        mMediaPlayer.setLooping(true);
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnVideoSizeChangedListener(this);
        try {
            mMediaPlayer.setDataSource(path);
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the path is kept, so the next available surface tries it again.
            killPlayer();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mIsReadyForPlay = true;
        if (mIsWantPlay) {
            mp.start();
        }
    }

    /**
     * Scales the video evenly so that it covers the view; the overflow is cut at both sides.
     */
    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        float viewWidth = getWidth();
        float viewHeight = getHeight();
        if (width == 0 || height == 0 || viewWidth == 0 || viewHeight == 0) {
            return;
        }
        // Example: a 1080×1080 view and a 1920×1080 video give scale max(0.5625, 1) = 1.
        // TextureView first stretches the frame to the view, so the x factor 1920/1080 ≈ 1.78
        // widens it back around the centre and the sides fall outside.
        float scale = Math.max(viewWidth / width, viewHeight / height);
        Matrix matrix = new Matrix();
        matrix.setScale(width * scale / viewWidth, height * scale / viewHeight, viewWidth / 2, viewHeight / 2);
        setTransform(matrix);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        mSurface = new Surface(surface);
        if (mPath != null) {
            load(mPath, mIsWantPlay);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        killPlayer();
        mSurface.release();
        mSurface = null;
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
