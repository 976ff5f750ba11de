/*
 * Wraps one Music in a public field so the receiver of this event can read which track it
 * concerns.
 */
package com.brividex.mechikaboola.app.activity.filming.music.ottoEvent;

import com.brividex.mechikaboola.app.model.Music;

public class MusicDownloadOttoEvent {
	public Music music;

	public MusicDownloadOttoEvent(final Music music) {
		this.music = music;
	}
}
