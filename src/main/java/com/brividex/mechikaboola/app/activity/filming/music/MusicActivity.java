/*
 * Screen for choosing background music for a Filming passed in the intent under "filming".
 * MusicHelper owns the data sources, the list header with its segments and seek bar, and the media
 * player; this activity wires them to a ListView and rebuilds or refreshes the adapter when the
 * helper or bus events change the data. It is registered on the Otto bus only between onResume and
 * onPause, so download events posted while paused are not handled here. The right header button
 * passes the updated Filming on to the end-roll screen, and the left one closes this screen.
 */
package com.brividex.mechikaboola.app.activity.filming.music;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.androidquery.AQuery;
import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.App;
import com.brividex.mechikaboola.app.BusHolder;
import com.brividex.mechikaboola.app.activity.BaseActivity;
import com.brividex.mechikaboola.app.activity.filming.endroll.EndRollActivity;
import com.brividex.mechikaboola.app.activity.filming.music.ottoEvent.MusicDownloadOttoEvent;
import com.brividex.mechikaboola.app.activity.filming.music.ottoEvent.MusicListDownloadOttoEvent;
import com.brividex.mechikaboola.app.model.Filming;
import com.brividex.mechikaboola.app.model.Music;
import com.brividex.mechikaboola.app.service.GenerateMovieService;
import com.squareup.otto.Subscribe;

public class MusicActivity extends BaseActivity {

	private final MusicActivity self = this;
	/**
	 * Built with the activity at construction; its finds only resolve after setContentView.
	 */
	private AQuery mAq = new AQuery(this);
	private ListView mListView = null;
	public MusicHelper musicHelper;
	/**
	 * Read from the intent; MusicHelper fills in its music and music type, and the same object is
	 * sent on to the end-roll screen.
	 */
	Filming mFilmingForFilter;
	private MusicListAdapter mAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_music);
	    
	    super.initHeader(this, getString(R.string.NaviBarMusicBtnText));
	    
	    mAq.find(R.id.HeaderLeftLable).text(R.string.NaviBarFilterBtnText);
	    mAq.find(R.id.HeaderRightLable).text(R.string.CmnNext);
	    
	    // The cast assumes the launching intent carries a Filming under "filming"; without it the
	    // next line throws a NullPointerException.
	    mFilmingForFilter = (Filming) getIntent().getSerializableExtra("filming");
	    // The helper gets the model before setListView, because the header and the adapter's
	    // checked item read from it.
	    musicHelper = new MusicHelper(this, mFilmingForFilter.getTotalSec());
	    musicHelper.setModel(mFilmingForFilter);
	    setListView();
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    
	    // Any movie generation still running is stopped each time this screen resumes.
	    if (GenerateMovieService.isRunning()) {
	    	Intent stopService = new Intent(App.context, GenerateMovieService.class);
	    	stopService(stopService);
	    }
	    
	    BusHolder.get().register(self);
	}
	
	@Override
	protected void onPause() {
	    super.onPause();
	    // Playback is only paused here; the player stays until onDestroy releases it.
	    musicHelper.stopMusic();
	    BusHolder.get().unregister(self);
	}
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    musicHelper.releaseMusic();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    
	}
	 
	@Override 
	public void onWindowFocusChanged(boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
	    // The header height is known only after layout, so the list header's top padding is set
	    // here on each focus change.
	    int headerHeight = mAq.find(R.id.Header).getView().getHeight();
	    musicHelper.setTopPadding(headerHeight);
	}
	
	private void setListView() {
		mListView = (ListView)findViewById(R.id.MusicListView);
		// The helper's header becomes a non-selectable row at position 0, which shifts every item
		// position by one in the click handler.
		mListView.addHeaderView(musicHelper.getListHeader(), null, false);
		mAdapter = new MusicListAdapter(this, musicHelper.getDataSource());
		mAdapter.setCheckedMusic(musicHelper.getModel().getMusic());
		mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new clickListView());
	}
	
	public void updateAdapter() {
		// After a 50 ms delay on the main thread, the adapter is rebuilt over whichever list the
		// helper now exposes, category or library.
		Handler hdl = new Handler();
        hdl.postDelayed(new Runnable() {
           @Override
           public void run() {
        	   mAdapter = new MusicListAdapter(MusicActivity.this, musicHelper.getDataSource());
        	   mAdapter.setCheckedMusic(musicHelper.getModel().getMusic());
        	   mListView.setAdapter(mAdapter);
           }
        }, 50);
	}
	
	public void goTop() {
		mListView.smoothScrollToPosition(0);
	}
	
	@Override
	public void clickHeaderLeft(View v) {
		finish();
	}
	
	@Override
	public void clickHeaderRight(View v) {
		// alreadyClick is inherited from the base activity; once set, further taps here do
		// nothing.
		if (! alreadyClick) {
			alreadyClick = true;
			Intent i = new Intent(this, EndRollActivity.class);
			i.putExtra("filming", musicHelper.getModel());
			startActivity(i);
		}
    }
	
	public void clickCategoryLibrarySegment(View v) {
    	musicHelper.changeDatasourceType();
	}
	
	public void clickMusicTypeSegment(View v) {
		// 2: voice only, 1: sound only
		int type = (v.getId() == R.id.MusicSegmentVoiceOnly) ? 2 : 1;
    	musicHelper.changeMusicType(type);
	}
	
	@Subscribe
	public void subscribe(MusicDownloadOttoEvent event) {
		musicHelper.selectMusic(event.music);
		mAdapter.setCheckedMusic(event.music);
		mAdapter.notifyDataSetChanged();
	}
	
	@Subscribe
	public void subscribe(MusicListDownloadOttoEvent event) {
		musicHelper.updateCategoryDataSource();
		mAdapter = new MusicListAdapter(this, musicHelper.getDataSource());
		mAdapter.setCheckedMusic(musicHelper.getModel().getMusic());
    	mListView.setAdapter(mAdapter);
	}
	
	class clickListView implements AdapterView.OnItemClickListener {
        @Override
	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        	// Subtracts one for the header row; p is -1 when the header is tapped, which only
        	// stops playback.
        	int p = position - 1;
        	boolean isPlaying = musicHelper.isPlaying();
        	musicHelper.stopMusic();
        	if (p != -1) {
        		Music setMusic = musicHelper.getDataSource().get(p);
        		// Tapping the checked track toggles: it is selected again only if nothing was
        		// playing, otherwise the stop above acts as a pause.
        		if (mAdapter.isCheckedMusic(setMusic) ) {
        			if (! isPlaying) musicHelper.selectMusic(setMusic);
        		} else {
        			musicHelper.selectMusic(setMusic);
        			mAdapter.setCheckedMusic(setMusic);
        		}
        		
        		mAdapter.notifyDataSetChanged();
        	}
	     }  
    }
}
