/*
 * Progress message for a trim: values above 1 become 1, and values at or below 0 leave progress at
 * 0.
 */
package com.brividex.mechikaboola.app.activity.filming.gallery.ottoEvent;

public class GalleryTrimMakeMovieOttoEvent
{
	public boolean isFinish;
	public float   progress;
	
	public GalleryTrimMakeMovieOttoEvent(float progress, boolean isFinish)
	{
			if( 1 <= progress ) progress = 1;
			if( this.progress < progress ) this.progress = progress;
			
			this.isFinish = isFinish;
	}
}
