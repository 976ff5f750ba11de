/*
 * Holds one gallery video: its path, a micro thumbnail made from the file, and its duration, which
 * the constructor parses from a millisecond string (non-numeric input throws
 * NumberFormatException) and formats for display.
 */
package com.brividex.mechikaboola.app.activity.filming.gallery.model;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.brividex.mechikaboola.app.util.DateUtil;

public class GalleryData
{
	public String path;
	public Bitmap thumBitmap;
	public String dispDuration;
	public int duration;
	
	public GalleryData(String path, String duration)
	{
		this.path     = path;
		this.thumBitmap	  = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MICRO_KIND);
		this.duration = Integer.parseInt(duration); 
		this.dispDuration = DateUtil.milliSecondsToTime(this.duration);
	}
}
