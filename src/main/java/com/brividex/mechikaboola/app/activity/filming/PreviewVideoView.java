/*
 * Plays the scenes of a Filming one after another in a single VideoView. start resets to scene 0
 * and calls setNext, which loads that scene's path and arms a Timer for getSec() seconds. When the
 * timer fires it posts back through mHandler, stops playback and calls setNext again, until the
 * scenes run out or a path is null, when stop hides the view. setData must be called before start,
 * because setNext reads mFilming and the prepared listener is what starts each clip.
 */
package com.brividex.mechikaboola.app.activity.filming;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.VideoView;

import com.brividex.mechikaboola.app.model.Filming;

import java.util.Timer;
import java.util.TimerTask;

/**
 * プレビュー編集用のVideoView
 */
public class PreviewVideoView extends VideoView {
  protected Filming mFilming;
  protected int mPlayingScene;
  protected boolean mIsPlaying;

  protected Timer    mTimer;
  /**
   * Created with the view, so the Runnable posted from the Timer thread runs VideoView calls on
   * the thread that built the view.
   */
  protected Handler  mHandler = new Handler();
  
  public PreviewVideoView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setData(Filming filming){
    mFilming = filming;
    this.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
      public void onPrepared(MediaPlayer vplayer) {
          vplayer.start(); 
      }
    });
  }
  
  public boolean isPlaying(){
    return mIsPlaying;
  }

  public void start() {
    mPlayingScene = 0;
    mIsPlaying = true;
    setNext();
    setVisibility(View.VISIBLE);
  }

  public void stop() {
    mIsPlaying = false;
    if(mTimer != null){
      mTimer.cancel();
      mTimer = null;
    }
    stopPlayback();
    setVisibility(View.GONE);
  }

  public void setNext() {
    if(!mIsPlaying) return;
    // With 3 scenes, indexes 0 to 2 play; when mPlayingScene reaches 3, 2 < 3 holds and playback
    // stops.
    if(mFilming.getScenesCount()-1 < mPlayingScene){
      stop();
    }else{
      String path = mFilming.getScenePath(mPlayingScene);
      if(path == null){
        stop();
      }else{
        setVideoPath(path);
        mPlayingScene++;
        
        // Advance to the next scene after the scene length has elapsed
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
          @Override
          public void run() {
            mHandler.post(new Runnable() {
              public void run() {
                stopPlayback();
                if(mIsPlaying){
                  setNext();
                }else{
                  stop();
                }
              }
            });
          }
        }, mFilming.getSec()*1000);
      }
    }
  }
}
