/*
 * A row-sized player that shows a placeholder image, then streams a video with MediaPlayer onto a
 * TextureView surface. Playback runs setPath, togglePlay or play, resetMediaPlayer,
 * prepareMediaPlayer, onPrepared, seekTo(0) and onSeekComplete; that last callback starts the
 * video only if it is still wanted and the fragment allows it. mIsWantPlay holds the user's intent
 * and mIsReadyForPlay whether the current player is prepared, and togglePlay, stop and the
 * callbacks all branch on this pair. When the surface is not ready, playback waits for
 * onSurfaceTextureAvailable, which calls play again. The fragment's canPlay, autoplay and
 * touch-play ids can stop playback at seek or buffering time.
 */
package com.brividex.mechikaboola.app.fragment.timeline;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.App;
import com.brividex.mechikaboola.app.activity.BaseActivity;
import com.brividex.mechikaboola.app.activity.timeLine.FullScreenPlayerActivity;
import com.brividex.mechikaboola.app.api.ApiMovieView;
import com.brividex.mechikaboola.app.ui.EasyDialog;
import com.brividex.mechikaboola.app.ui.Icon;
import com.brividex.mechikaboola.app.ui.TextureViewView;

import java.io.IOException;

public class TimeLineVideoView extends FrameLayout implements TextureView.SurfaceTextureListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnInfoListener {

    // ビデオのパス
    private String mPath;

    /**
     * Movie id set by setPath and returned by the overridden getId, which the adapter compares to
     * skip reloading.
     */
    private int mId;

    // MediaPlayer描画エリア
    private TextureViewView mTextureView;
    /**
     * Created in onSurfaceTextureAvailable and given to each new MediaPlayer; it is null until the
     * texture first becomes available.
     */
    private Surface mSurface;

    private BaseTimeLineListFragment mFragment;

    // プレースホルダー画像
    private ImageView mPlaceholder;

    // 再生準備が出来ているかどうか
    private boolean mIsReadyForPlay = false;
    // 再生予定かどうか
    private boolean mIsWantPlay = true;
    // 再生アイコン
    private Icon mPlayIcon;
    // プログレスアイコン
    private Icon mProgressIcon;
    private Animation mProgressAnim;

    // 視聴数カウントインクリメント済みか
    private boolean mIsPostView = false;

    // MediaPlayer
    private MediaPlayer mMediaPlayer;

    private AQuery mAq;
    private BaseActivity mActivity;

    public TimeLineVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The context must be a BaseActivity, or this cast throws.
        mActivity = (BaseActivity) context;

        FrameLayout layout = (FrameLayout) ((Activity) context).getLayoutInflater().inflate(R.layout.parts_tl_video_view, null);

        mAq = new AQuery(layout);

        // 4:3の比率を維持
        int w = App.displayWidth - (App.dpToPx(13) * 2);    // 13は左右余白
        // For example, a 1080 px display at a density where 13 dp is 39 px gives w = 1080 - 78 =
        // 1002 and h = 751, truncated from 751.5.
        int h = (int) ((float) w * 0.75F);

        mTextureView = (TextureViewView) mAq.find(R.id.TlVideoViewTexture).getView();
        mTextureView.setSurfaceTextureListener(this);

        // Only the placeholder gets the computed size; the texture view's size comes from the
        // layout.
        mPlaceholder = mAq.find(R.id.TlVideoViewPlaceHolder).width(w, false).height(h, false).getImageView();
        mPlayIcon = (Icon) mAq.find(R.id.TlVideoViewPlayIcon).getView();

        mProgressIcon = (Icon) mAq.find(R.id.TlVideoViewProgressIcon).getView();
        mProgressAnim = AnimationUtils.loadAnimation(context, R.anim.progress_icon);
        mProgressIcon.startAnimation(mProgressAnim);

        // mAq still points at the inflated layout root, so a tap anywhere in the player toggles
        // playback; the full-screen icon has its own handler.
        mAq.clicked(this, "togglePlay");

        mAq.find(R.id.TlVideoViewFullScreenIcon).clicked(this, "goFullScreen");

        addView(layout);
    }

    ////////////////////////////////////////
    // イベント

    public void goFullScreen(View v) {
        // The full-screen activity gets the same path and movie id; this inline player's state is
        // left as it is.
        Intent i = new Intent(mActivity, FullScreenPlayerActivity.class);
        i.putExtra("path", mPath);
        i.putExtra("movieId", mId);
        mActivity.startActivity(i);
    }

    public void togglePlay(View v) {
        // Branches on the wanted state, not on what MediaPlayer is actually doing.
        if (mIsWantPlay) {
            // いま再生中
            mIsWantPlay = false;
            if (mIsReadyForPlay) {
                mMediaPlayer.pause();
            } else {
                // Before preparation finishes, clearing mIsWantPlay is enough: onSeekComplete will
                // then see the flag off and never start.
                showPlayIcon();
                if (mTextureView.isAvailable()) {
                    mTextureView.setVisibility(INVISIBLE);
                }
            }
        } else {
            // 再生されていない
            mIsWantPlay = true;
            if (mFragment != null) {
                // Other rows' videos are stopped before this one starts.
                mFragment.stopOtherIdVideo(mId);
            }

            if (mIsReadyForPlay) {
                // 再生準備が出来ている
                showPlayIcon();
                // Resumes the paused player from where it stopped, with no new preparation.
                mMediaPlayer.start();
                if (mTextureView.isAvailable()) {
                    mTextureView.setVisibility(View.VISIBLE);
                }
            } else {
                play();
            }
        }
    }

    public void setPath(String path, String placeholderPath, int id, BaseTimeLineListFragment fragment) {
        // Releases any player of the previous movie before the fields change to the new one.
        stop();

        mFragment = fragment;
        mId = id;
        mPath = path;
        // A recycled row shows another movie, whose first playback is counted again.
        mIsPostView = false;

        // ローディング表示
        showProgressIcon();

        // プレースホルダーを表示
        setPlaceholder(placeholderPath);

        if (mTextureView.isAvailable()) {
            mTextureView.setVisibility(INVISIBLE);
        }
    }

    @Override
    public int getId() {
        // Returns the movie id instead of the view id; it is 0 until setPath has run.
        return mId;
    }

    ////////////////////////////////////////
    // コントロール

    public void stop() {
        // Clearing the intent keeps a later surface callback from restarting playback.
        mIsWantPlay = false;
        mIsReadyForPlay = false;

        // プレイヤー解放
        killPlayer();

        // アイコン切り替え & プレースホルダ表示
        showPlayIcon();

        mTextureView.setVisibility(INVISIBLE);
    }

    public void play() {
        // ストップ
        mTextureView.setVisibility(INVISIBLE);

        // パラメータ調整
        mIsWantPlay = true;
        // Resetting the ready flag keeps togglePlay from calling start on the new, unprepared
        // player.
        mIsReadyForPlay = false;

        // プレイヤーの準備
        resetMediaPlayer();

        if (mMediaPlayer != null) {
            // 再生準備
            prepareMediaPlayer();
        }
    }

    private void killPlayer() {
        if (mMediaPlayer != null) {
            // 停止
            mMediaPlayer.pause();
            mMediaPlayer.reset();
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    ////////////////////////////////////////
    // 状態取得

    public boolean isPlaying() {
        // Reports the intent, which is already true while the video is still loading.
        return mIsWantPlay;
    }

    ////////////////////////////////////////
    // 表示関連

    private void setPlaceholder(String path) {
        AQuery aq = new AQuery(mPlaceholder);
        // Caches the image in memory and on file; once the request completes, the callback
        // replaces the spinner that setPath showed with the play icon.
        aq.image(path, true, true, 0, 0, new BitmapAjaxCallback() {
            @Override
            public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                iv.setImageBitmap(bm);
                showPlayIcon();
            }
        });
    }

    private void showPlayIcon() {
        mPlayIcon.setVisibility(View.VISIBLE);
        mProgressIcon.clearAnimation();
        mProgressIcon.setVisibility(View.GONE);
    }

    private void showProgressIcon() {
        mPlayIcon.setVisibility(View.GONE);
        mProgressIcon.startAnimation(mProgressAnim);
        mProgressIcon.setVisibility(View.VISIBLE);
    }

    ////////////////////////////////////////
    // MediaPlayer処理

    @Override
    public void onPrepared(MediaPlayer mp) {
        // 準備出来た
        mIsReadyForPlay = true;
        // 頭出し
        mp.seekTo(0);
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // The fragment gets the last word at the moment playback would begin.
        if (mFragment != null && !mFragment.canPlay()) {
            stop();
        } else {
            // 再生準備が整った
            if (mIsWantPlay) {
                // 再生ボタン切り替え
                showPlayIcon();

                mTextureView.setVisibility(View.VISIBLE);
                // 再生
                mp.start();

                // 視聴数カウント
                if (!mIsPostView) {
                    // The flag is set before posting, so each movie loaded by setPath is counted
                    // once; replays after completion do not post again.
                    mIsPostView = true;
                    // 投稿
                    new ApiMovieView().add(mId);
                }
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // 停止
        mIsWantPlay = false;
        mIsReadyForPlay = false;
        mTextureView.setVisibility(INVISIBLE);
        // The player is released, so the next togglePlay finds it not ready and prepares it again
        // through play.
        killPlayer();
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // Stops when this movie is neither the fragment's autoplay id nor its touch-play id, or
        // when playing is not allowed; e.g. autoplay id 12 and touch id 0 stop a view whose mId is
        // 7.
        if (mFragment != null && ((mId != mFragment.getAutoPlayId() && mId != mFragment.getTouchPlayId()) || !mFragment.canPlay())) {
            stop();
        }
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Returning false leaves every info event unhandled.
        return false;
    }

    ////////////////////////////////////////
    // 補助メソッド

    private void prepareMediaPlayer() {
        try {
            // Making the texture visible lets it create its surface; onSurfaceTextureAvailable
            // then calls play, which builds a fresh player with that surface and tries again.
            if (!mTextureView.isAvailable()) {
                // Surfaceの生成が終わっていない時
                mTextureView.setVisibility(View.VISIBLE);
            } else {
                showProgressIcon();
                // データソース
                mMediaPlayer.setDataSource(mPath);
                // 準備開始
                mMediaPlayer.prepareAsync();
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            // Each of these failures is logged and answered with the same EasyDialog; no callback
            // follows, so the progress icon stays shown.
            new EasyDialog(mActivity).show();
        } catch (SecurityException e) {
            e.printStackTrace();
            new EasyDialog(mActivity).show();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            new EasyDialog(mActivity).show();
        } catch (IOException e) {
            e.printStackTrace();
            new EasyDialog(mActivity).show();
        }
    }

    private void resetMediaPlayer() {
        try {
            // プレイヤーの準備
            if (mMediaPlayer != null) {
                mMediaPlayer.reset();
                mMediaPlayer.stop();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }

            // MediaPlayer初期化
            mMediaPlayer = new MediaPlayer();
            // mSurface may still be null here; preparation only begins once the texture is
            // available, and by then a player built with the surface replaces this one.
            mMediaPlayer.setSurface(mSurface);
            mMediaPlayer.setOnSeekCompleteListener(this);
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnBufferingUpdateListener(this);
            mMediaPlayer.setOnInfoListener(this);
            // Sends audio through the music stream, so the media volume controls it.
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            new EasyDialog(mActivity).show();
        } catch (SecurityException e) {
            e.printStackTrace();
            new EasyDialog(mActivity).show();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            new EasyDialog(mActivity).show();
        }
    }


    ////////////////////////////////////////
    // TextureView処理

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // SurfaceのStatus変更
        mSurface = new Surface(surface);

        // Reaching this point means play was requested before the surface existed.
        if (mIsWantPlay) {
            // すでに再生ボタンが押されているので開始
            play();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // The prepared player can no longer be resumed straight away, so the next toggle goes
        // through play and prepares again.
        mIsReadyForPlay = false;
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
