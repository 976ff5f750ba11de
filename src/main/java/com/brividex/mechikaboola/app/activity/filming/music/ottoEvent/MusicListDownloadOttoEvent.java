/*
 * Carries no data; its type alone is the signal to whoever receives it.
 */
package com.brividex.mechikaboola.app.activity.filming.music.ottoEvent;

public class MusicListDownloadOttoEvent {

	public MusicListDownloadOttoEvent() {
	}
}
