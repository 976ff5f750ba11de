/*
 * Backs the music screen: it holds two lists of Music, bundled category tracks parsed from an
 * asset JSON and device tracks queried from MediaStore, and points the adapter at whichever the
 * header segment selects. It also owns the list header view, the MediaPlayer and the seek bar, and
 * writes each selection into the Filming model. A selected track is prepared synchronously and the
 * prepared listener starts playback, which a Timer stops after the filming's total seconds;
 * library tracks start from the offset chosen on the seek bar. setModel comes before
 * getListHeader, which reads the model's total seconds, and the header exists before library
 * tracks are selected or played.
 */
package com.brividex.mechikaboola.app.activity.filming.music;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.App;
import com.brividex.mechikaboola.app.activity.BaseActivity;
import com.brividex.mechikaboola.app.activity.DialogActivity;
import com.brividex.mechikaboola.app.model.Filming;
import com.brividex.mechikaboola.app.model.Music;
import com.brividex.mechikaboola.app.util.AnimationUtil;
import com.brividex.mechikaboola.app.util.FileUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MusicHelper implements AudioSeekbarView.AudioSeekBarEventListener {
	
	/**
	 * Device tracks, loaded on the first switch to library and kept from then on.
	 */
	private List<Music> mLibraryMusics;
	/**
	 * Bundled tracks, with a section title row placed before each group.
	 */
	private List<Music> mCategoryMusics;
	private Filming mFilming;
	/**
	 * The list currently shown; it is one of the two lists above, not a copy.
	 */
	private List <Music>mCurrentData;
	private View mHeader;
	private LinearLayout mLibraryArea;
	private LinearLayout mAudioTrimArea;
	private TextView mTitle;
	private TextView mArtist;
	private AudioSeekbarView mSeekbar;
	private BaseActivity mActivity;
	private AQuery mHeadAq;
	private MediaPlayer mMediaPlayer;
	// 1: category, 2: library
	private int mType = Music.MUSIC_TYPE_CATEGORY;
	/**
	 * Created with the helper, on the main thread when built from onCreate, so timer expiries run
	 * stopMusic there.
	 */
	private Handler mPlayHandler = new Handler();;
	private Timer mPlayTimer;
	/**
	 * Start offset in milliseconds for library playback, set when a seek bar drag ends.
	 */
	private int mSeekPosition;
	/**
	 * Filming length in seconds, handed to each category Music as it is built.
	 */
	private int mMusicSec;
	
	
	public MusicHelper(BaseActivity activity, int musicSec) {
		mLibraryMusics = new ArrayList<Music>();
		mCategoryMusics = new ArrayList<Music>();
		mMusicSec = musicSec;
		mActivity = activity;
		
		setCategoryDataSource();
		initMediaPlayer();
		
		mCurrentData = mCategoryMusics;
	}
	
	public void setTopPadding(int headerHeight) {
		mHeader.setPadding(0, headerHeight, 0, 0);
	}
	
	/**
	 * If the filming has no music yet, the first category entry whose file exists is chosen and
	 * the music type is set to 1, sound only.
	 */
	public void setModel(Filming filming) {
		mFilming = filming;
		
		if (mFilming.getMusic() == null) {
			for (int i = 0; i < mCategoryMusics.size(); i++) {
				Music music = mCategoryMusics.get(i);
				if (music.isExist()) {
					mFilming.setMusic(music);
					break;
				}
			}
			
			mFilming.setMusicType(1);
		}
	}
	
	public Filming getModel() {
		return mFilming;
	}
	
	public List<Music> getDataSource() {
		return mCurrentData;
	}
	
	public void updateCategoryDataSource() {
		// A fresh list is needed because setCategoryDataSource only parses into an empty list.
		mCategoryMusics = new ArrayList<Music>();
		setCategoryDataSource();
    	if (mType == Music.MUSIC_TYPE_CATEGORY) mCurrentData = mCategoryMusics;
	}
	
	private void setCategoryDataSource() {
		if (mCategoryMusics.size() == 0 && mCategoryMusics.size() == 0) {
			try {
				makeCategoryDataSource(new JSONObject(FileUtil.loadStringFromAsset("musics/music.json")));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Each entry of "list" is one group: a section title row whose text comes from the string
	 * resource MusicCategorySection plus the group index, then one Music per object, built with
	 * the filming seconds and the "download" base.
	 */
	private void makeCategoryDataSource(JSONObject json) throws JSONException {
		JSONArray list = json.getJSONArray("list");
		String downloadDomain = json.getString("download");
		for (int i = 0; i < list.length(); i++) {
			int sectionStrId = App.context.getResources().getIdentifier("MusicCategorySection" + i, "string", App.context.getPackageName());
			mCategoryMusics.add(new Music(mActivity.getString(sectionStrId), true));
			JSONArray musics = list.getJSONArray(i);
        	for (int j = 0; j < musics.length(); j++) {
        		JSONObject one = musics.getJSONObject(j);
        		mCategoryMusics.add(new Music(one, mMusicSec, downloadDomain));
			 }
		}
	}
	
	private void setLibraryDataSource() {
		if (mLibraryMusics.size() == 0) {
			ContentResolver cr = mActivity.getContentResolver();
			// Path, artist and title of every external audio file, sorted by title.
			Cursor cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Audio.Media.DATA, MediaStore.Audio.AudioColumns.ARTIST, MediaStore.Audio.AudioColumns.TITLE }, null, null, MediaStore.Audio.AudioColumns.TITLE);

			if (cursor != null && cursor.moveToFirst()) {
				String ignorePath = FileUtil.getMusicDir().getPath();
				do {
					String path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
					// Files under the app's own music directory are skipped, so downloaded
					// category tracks do not also show as library entries.
					if (path.indexOf(ignorePath) < 0) {
						String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE));
						String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST));
						mLibraryMusics.add(new Music(path, title, artist));
					}
				} while (cursor.moveToNext());
			}
			if (cursor != null) cursor.close();
		}
	}
	
	public View getListHeader() {
		return setHeader();
	}
	
	/**
	 * Inflates the header once and then reuses it; the category and sound-only segments start
	 * selected and disabled, so the active segment cannot be tapped again.
	 */
	private View setHeader() {
		if (mHeader == null) {
			mHeader = mActivity.getLayoutInflater().inflate(R.layout.row_music_list_header, null);
			mHeadAq = new AQuery(mHeader);
			mHeadAq.find(R.id.MusicSegmentCategory).enabled(false).getView().setSelected(true);
			
			mLibraryArea = (LinearLayout) mHeader.findViewById(R.id.MusicEditArea);
			mSeekbar = (AudioSeekbarView) mHeader.findViewById(R.id.AudioSeekbar);
			mSeekbar.setEventListener(this);
			// Clip length on the seek bar is the filming's total seconds, so mFilming is set
			// before this runs.
			mSeekbar.setCutSec(mFilming.getTotalSec());
			
			mAudioTrimArea = (LinearLayout) mHeader.findViewById(R.id.MusicEditArea);
			mTitle = (TextView) mHeader.findViewById(R.id.MusicEditTitle);
			mArtist = (TextView) mHeader.findViewById(R.id.MusicEditArtist);
			
			mHeadAq.find(R.id.MusicSegmentSoundOnly).enabled(false).getView().setSelected(true);
		}
		
		return mHeader;
	}
	
	/**
	 * A library track is applied at once: the list scrolls to the top, the trim area is shown, the
	 * model updated, the player prepared and the seek bar reset to the track's length. A category
	 * track is applied only if its file exists; otherwise an offline dialog opens, or the track is
	 * marked to start downloading.
	 */
	public void selectMusic(Music m) {
		m.setCategoryLibrary(mType);
		
		if (mType == Music.MUSIC_TYPE_LIBRARY) {
			((MusicActivity)mActivity).goTop();
		
			if (mAudioTrimArea.getVisibility() == View.GONE) {
				mAudioTrimArea.setVisibility(View.VISIBLE);
				AnimationUtil.slideDown(mAudioTrimArea);
			}
			
			mFilming.setMusic(m);
			setMusic(m.getPath());
			
			mTitle.setText(m.getTitle());
			mArtist.setText(m.getArtist());

			// The seek bar needs the duration, which is read after setMusic has prepared the
			// player.
			mSeekbar.reset(mMediaPlayer.getDuration());
		} else {
			if (m.isExist()) {
				mFilming.setMusic(m);
				setMusic(m.getPath());
			} else if (! App.isOnline()) {
				Intent i = new Intent(App.context, DialogActivity.class);
	        	// Starting an activity from the application context requires
	        	// FLAG_ACTIVITY_NEW_TASK.
	        	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        	i.putExtra("type", 9999);
	        	App.context.startActivity(i);
			} else {
				m.updateDownloadState(Music.DOWNLOAD_START);
			}
		}
	}
	
	/**
	 * Toggles between category and library; the now-active segment is disabled and selected, the
	 * other enabled. Leaving library hides the trim area, and the activity rebuilds the adapter
	 * either way.
	 */
	public void changeDatasourceType() {
		mType = mType == Music.MUSIC_TYPE_LIBRARY ? Music.MUSIC_TYPE_CATEGORY : Music.MUSIC_TYPE_LIBRARY;
		
		boolean isLibrary = mType == Music.MUSIC_TYPE_LIBRARY ? true : false;
    	mHeadAq.find(R.id.MusicSegmentCategory).enabled(isLibrary).getView().setSelected(! isLibrary);
    	mHeadAq.find(R.id.MusicSegmentLibrary).enabled(! isLibrary).getView().setSelected(isLibrary);
    	
    	if (mType == Music.MUSIC_TYPE_LIBRARY) {
    		setLibraryDataSource();
    		mCurrentData = mLibraryMusics;
		} else {
			mLibraryArea.setVisibility(View.GONE);
			
    		mCurrentData = mCategoryMusics;
		}
    	
    	((MusicActivity)mActivity).updateAdapter();
	}
	
	/**
	 * Acts only on a change, and mirrors the sound-only (1) and voice-only (2) segments the same
	 * way.
	 */
	public void changeMusicType(int type) {
		if (mFilming.getMusicType() != type) {
			mFilming.setMusicType(type);

			boolean isSoundOnly = type == 1 ? true : false;
			mHeadAq.find(R.id.MusicSegmentSoundOnly).enabled(! isSoundOnly).getView().setSelected(isSoundOnly);
			mHeadAq.find(R.id.MusicSegmentVoiceOnly).enabled(isSoundOnly).getView().setSelected(! isSoundOnly);
		}
	}
	
	public void initMediaPlayer() {
		mMediaPlayer = new MediaPlayer();
		// Each time the player finishes preparing, playback starts.
		mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
            	playMusic();
            }
        });
		
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {
				stopMusic();
			}
		});
	}
	
	/**
	 * reset clears the previous source before the new one is set; a failure is only logged,
	 * leaving the player unprepared.
	 */
	public void setMusic(String path) {
		if (mMediaPlayer != null && path != null) {
	        mMediaPlayer.reset();
	        try {
	            mMediaPlayer.setDataSource(path);
	            mMediaPlayer.prepare();
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }
        }
	}
	
	public boolean isPlaying() {
		return mMediaPlayer.isPlaying();
	}
	
	/**
	 * Library tracks seek to the chosen offset first and switch the seek bar to its stop icon. A
	 * new Timer replaces any old one and, after the filming's total seconds (15 s gives 15000 ms),
	 * posts stopMusic to the handler, so the preview lasts as long as the clip.
	 */
	public void playMusic() {
		if (mType == Music.MUSIC_TYPE_LIBRARY) {
			mMediaPlayer.seekTo(mSeekPosition);
			mSeekbar.setPlay();
		}
		mMediaPlayer.start();

		clearPlayTimer();
		mPlayTimer = new Timer();
		mPlayTimer.schedule(new TimerTask() {
			@Override
			public void run() {
		        mPlayHandler.post(new Runnable() {
					@Override
					public void run() {
						stopMusic();
					}
				});
			}
		}, mFilming.getTotalSec() * 1000);
	}
	
	public void stopMusic() {
		if (mType == Music.MUSIC_TYPE_LIBRARY) mSeekbar.setStop();
		
		clearPlayTimer();
		// pause rather than stop keeps the player prepared, so playMusic can start it again
		// without preparing.
		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) mMediaPlayer.pause();
	}
	
	public void releaseMusic() {
		// The player is not used again once its screen is destroyed.
		mMediaPlayer.release();
		mMediaPlayer = null;
	}
	
	/**
	 * The timer is cancelled so an old expiry cannot cut a later playback short.
	 */
	private void clearPlayTimer() {
		if (mPlayTimer != null) {
			mPlayTimer.cancel();
			mPlayTimer = null;
		}
	}

	@Override
	public void startMoveSeekBar() {
		stopMusic();
	}

	@Override
	public void stopMoveSeekBar(long position) {
		if (position < 0) position = 0;
		mFilming.getMusic().setStart(position);
		mSeekPosition = (int) position;
		playMusic();
	}

	@Override
	public void clickPointer() {
		if (mMediaPlayer.isPlaying()) {
			stopMusic();
		} else {
			playMusic();
		}
	}
}
