/*
 * Plays the video file from the "path" extra full screen in landscape, with a play/stop toggle, a
 * close button and a seekbar. onPrepared starts playback only while the activity is resumed, which
 * mCanPlay tracks. onPause clears that flag and stops, and reaching the end finishes the activity.
 * start() reports one view of the "movieId" movie per activity instance and gives the seekbar the
 * duration. It also runs a timer that moves the seekbar pointer. stop() pauses and cancels that
 * timer.
 */
package com.brividex.mechikaboola.app.activity.timeLine;

import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.androidquery.AQuery;
import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.App;
import com.brividex.mechikaboola.app.activity.BaseActivity;
import com.brividex.mechikaboola.app.api.ApiMovieView;
import com.brividex.mechikaboola.app.ui.FullScreenSeekbarView;
import com.brividex.mechikaboola.app.ui.Icon;

import java.util.Timer;
import java.util.TimerTask;

public class FullScreenPlayerActivity extends BaseActivity
        implements MediaPlayer.OnCompletionListener,
                   MediaPlayer.OnPreparedListener,
                   FullScreenSeekbarView.FullScreenPlayerSeekBarEventListener {
    private AQuery mAq;
    private int mId;
    private VideoView mVideoView;
    private Icon mProgressIcon;
    /**
     * True between onResume and onPause. It keeps a video that finishes preparing while paused
     * from starting.
     */
    private boolean mCanPlay;
    private LinearLayout mTools;
    private FullScreenSeekbarView mSeekbar;
    /**
     * Non-null only while the timer from start is running; stop resets it to null.
     */
    private Timer mPlayTimer;
    /**
     * Created on the main thread while the activity is built, so updates posted to it can touch
     * views.
     */
    private Handler mPlayHandler = new Handler();
    /**
     * Set by the first start, so later starts after a stop send no further view report.
     */
    private boolean mIsPostView = false;
    /**
     * Last seek target in milliseconds, written only by moveSeekBar.
     */
    private int mCurrentTime = 0;

    public FullScreenPlayerActivity() {
        mAq = new AQuery(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_screen_player);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        setVideoView();
        setClickListener();

        mId = getIntent().getIntExtra("movieId", 0);
        // Preparation runs asynchronously, and onPrepared decides whether to start.
        mVideoView.setVideoPath(getIntent().getStringExtra("path"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        mCanPlay = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mCanPlay = false;
        stop();
    }

    private void setClickListener() {
        mAq.find(R.id.FullScreenPlayerIconPlay).clicked(this, "clickPlayStop");
        mAq.find(R.id.FullScreenPlayerIconClose).clicked(this, "clickClose");
    }

    public void clickPlayStop(View v) {
        // Toggles on the player's current state, then sets the button text to the opposite action.
        if (mVideoView.isPlaying()) {
            stop();
            mAq.find(R.id.FullScreenPlayerIconPlay).text(R.string.icon_player_play);
        } else {
            start();
            mAq.find(R.id.FullScreenPlayerIconPlay).text(R.string.icon_player_stop);
        }
    }

    public void clickClose(View v) {
        // The player is stopped before finishing, so playback ends at once.
        mVideoView.stopPlayback();
        finish();
    }

    private void setVideoView() {
        mProgressIcon = (Icon) mAq.find(R.id.FullScreenPlayerProgressIcon).getView();
        Animation anim = AnimationUtils.loadAnimation(App.context, R.anim.progress_icon);
        mProgressIcon.startAnimation(anim);

        // A 4:3 box whose height is App.displayWidth. With 720 it gives w = 720 / 3 * 4 = 960 and
        // h = 720. The division is done first, so 721 also gives 240 * 4 = 960.
        int w = App.displayWidth / 3 * 4;
        int h = App.displayWidth;
        mVideoView = (VideoView) mAq.find(R.id.FullScreenPlayerVideoView).width(w, false).height(h, false).getView();

        mVideoView.setOnPreparedListener(this);
        mVideoView.setOnCompletionListener(this);
        // Runs for each touch event delivered, not once per tap. Returning false leaves the event
        // to the VideoView itself.
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mTools.getVisibility() == View.VISIBLE) {
                    mTools.setVisibility(View.GONE);
                } else {
                    mTools.setVisibility(View.VISIBLE);
                }
                return false;
            }
        });
        // The video's listener reads mTools only when touched, and by then this line has assigned
        // it.
        mTools = (LinearLayout) findViewById(R.id.FullScreenPlayerTools);
        mTools.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consuming every touch keeps taps on the panel from falling through to the video
                // and toggling the panel.
                return true;
            }
        });

        mSeekbar = (FullScreenSeekbarView) findViewById(R.id.FullScreenPlayerSeekbar);
        mSeekbar.setEventListener(this);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mCanPlay) {
            start();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Playing to the end stops the player and closes the screen.
        mp.stop();
        finish();
    }

    @Override
    public void moveSeekBar(float position) {
        // position is a fraction of the duration: 0.25 of a 60000 ms video seeks to 15000 ms.
        mCurrentTime = (int) (mVideoView.getDuration() * position);
        mVideoView.seekTo(mCurrentTime);
    }

    private void stop() {
        mVideoView.pause();
        if (mPlayTimer != null) {
            mPlayTimer.cancel();
            mPlayTimer = null;
        }
    }

    private void start() {
        if (!mIsPostView) {
            mIsPostView = true;
            new ApiMovieView().add(mId);
        }

        mVideoView.start();
        // Set on every start, so the seekbar scale follows the loaded video.
        mSeekbar.setDuration(mVideoView.getDuration());

        // The timer thread cannot touch views, so every 100 ms it posts the seekbar update to the
        // main-thread Handler. stop() cancels it, and so does a start that replaces it.
        if (mPlayTimer != null) {
            mPlayTimer.cancel();
        }
        mPlayTimer = new Timer();
        mPlayTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mPlayHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mVideoView.isPlaying()) {
                            mSeekbar.updatePointer(mVideoView.getCurrentPosition());
                        }
                    }
                });
            }
        }, 0, 100);

        // The loading animation is stopped and hidden at the first start and stays hidden after
        // later stops.
        mProgressIcon.clearAnimation();
        mProgressIcon.setVisibility(View.GONE);
    }
}
