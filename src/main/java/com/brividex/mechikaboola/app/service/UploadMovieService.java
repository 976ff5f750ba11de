/*
 * Uploads saved movie data in the background. A start intent with a "path" extra either queues
 * that movie when offline or posts it at once through a fresh ApiMovieNew. A 5-second polling
 * timer then scans the upload directory. Whenever the network is up and the shared mApi is idle,
 * it posts the first file found. The service stops itself once the directory holds no matching
 * files.
 */
package com.brividex.mechikaboola.app.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.brividex.mechikaboola.app.App;
import com.brividex.mechikaboola.app.Loga;
import com.brividex.mechikaboola.app.api.ApiMovieNew;
import com.brividex.mechikaboola.app.model.PostMovieData;
import com.brividex.mechikaboola.app.util.FileUtil;
import com.brividex.mechikaboola.app.util.SharedUtil;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class UploadMovieService extends Service {
	private ApiMovieNew mApi;

	/**
	 * Non-null only while polling runs; setPollingTimer creates it and kill cancels it and sets it
	 * back to null.
	 */
	private Timer mPollingTimer;

	@Override
	public void onCreate() {
		if(mApi ==null) {
			mApi = new ApiMovieNew();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String path = intent.getStringExtra("path");
			if(App.isOnline()==false&&path!=null&&path.isEmpty()==false){
				// Offline: queue the movie and let the polling timer upload it later
				PostMovieData mov = (PostMovieData)FileUtil.loadModel(path);
				mov.saveForUpload(false);
				setPollingTimer();

				return START_STICKY;
			}

			if(path!=null&&path.isEmpty()==false){
				if(App.isOnline()==false)
					SharedUtil.setUploadError(true);
				ApiMovieNew api = new ApiMovieNew();
				api.post(path, true, this);
			}
		}
		// Runs for a null intent too, so a restart with no extras still drains the upload
		// directory.
		setPollingTimer();
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		stopForeground(true);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * The null check keeps repeated start commands from stacking timers; the first tick fires at
	 * once, then every 5000 ms.
	 */
	private void setPollingTimer(){
		if (mPollingTimer == null) {
			mPollingTimer = new Timer(false);
			mPollingTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					if(App.isOnline()==false){
						Loga.i("No Network");
						stopForeground(true);
					}else {
						// Only the first file is posted per tick, so with three queued files the
						// uploads take at least three ticks.
						ArrayList<String> movies = FileUtil.searchFiles(FileUtil.getUploadDir().toString(), FileUtil.SEARCH_EXT_DAT, false, false);
						if (movies.size() == 0) {
							Loga.i("No movie");
							kill();
						} else if (mApi.isWorking) {
							Loga.i("API Busy");
							stopForeground(true);
						} else {
							mApi.post(movies.get(0), false, UploadMovieService.this);
						}
					}
				}
			}, 0, 5000L);

		}
	}
	private void kill(){
		if (mPollingTimer != null) {
			mPollingTimer.cancel();
			mPollingTimer = null;
		}
		stopForeground(true);
		stopSelf();
	}
}
