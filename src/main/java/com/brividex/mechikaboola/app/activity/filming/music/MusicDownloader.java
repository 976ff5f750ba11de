/*
 * Starts downloading one Music archive as soon as it is constructed, unless that track is already
 * marked as downloading, with progress shown on the given bar. The file goes to the temp
 * directory; on success the zip is unpacked into the music directory, deleted, and the track's
 * existence flag refreshed, then two bus events let the music screen rebuild its list and select
 * the track. The download state goes back to none whether or not the transfer worked, so a failed
 * track can be tried again.
 */
package com.brividex.mechikaboola.app.activity.filming.music;

import android.widget.ProgressBar;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.brividex.mechikaboola.app.App;
import com.brividex.mechikaboola.app.BusHolder;
import com.brividex.mechikaboola.app.activity.filming.music.ottoEvent.MusicDownloadOttoEvent;
import com.brividex.mechikaboola.app.activity.filming.music.ottoEvent.MusicListDownloadOttoEvent;
import com.brividex.mechikaboola.app.model.Music;
import com.brividex.mechikaboola.app.util.FileUtil;

import java.io.File;

public class MusicDownloader {

	private Music mMusic;
	private ProgressBar mProgress;
	private int mPosition;
	
	public MusicDownloader(Music music, ProgressBar progress, int position) {
		mMusic = music;
		mProgress = progress;
		mPosition = position;
		
		// 2: downloading, 0: finished
		if (music.getDownloadState() != Music.DOWNLOAD_DOWNLOADING) {
			// Marked before the request starts, so another downloader built for the same track
			// meanwhile does nothing.
			mMusic.updateDownloadState(Music.DOWNLOAD_DOWNLOADING);
			
			AQuery aq = new AQuery(App.context);
	        File target = new File(FileUtil.getTmpDir(), mMusic.getDownloadFileName());
	        aq.progress(mProgress).download(music.getDownloadPath(), target, new AjaxCallback<File>() {
	           @Override
	           public void callback(String url, File file, AjaxStatus status) {
	        	   // Runs on success and failure alike; a null file means the download failed and
	        	   // nothing further happens.
	        	   mMusic.updateDownloadState(Music.DOWNLOAD_NONE);
	        	   
	               if (file != null) {
	            	   FileUtil.extractZip(file.getPath(), FileUtil.getMusicDir().getPath());
	            	   FileUtil.delFile(file);
	            	   mMusic.updateIsExist();
	            	   
	            	   // The list is rebuilt from the files first, then the downloaded track is selected in it.
	            	   BusHolder.get().post(new MusicListDownloadOttoEvent());
	            	   BusHolder.get().post(new MusicDownloadOttoEvent(mMusic));
	               }
	           }
	        });
		}
	}
}
