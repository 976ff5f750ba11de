/*
 * Non-cancelable dialog with a 0-100 bar showing trim progress, which is given as a 0-1 fraction.
 */
package com.brividex.mechikaboola.app.activity.filming.gallery.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

import com.brividex.mechikaboola.R;

public class TrimProgressDialog extends Dialog
{
	private ProgressBar mProgressBar;
	
	public TrimProgressDialog(Context context)
	{
		super(context, R.style.ProgressDialog);
		
		setContentView(R.layout.dialog_progress_only_bar);
		setCancelable(false);
		
		mProgressBar = (ProgressBar)findViewById(R.id.ProgressBar);
		mProgressBar.setMax(100);
	}
	
	public void setProgress(float progress)
	{
		int progress_percent = (int)(100*progress);
		
		// The fraction is truncated, e.g. 0.456 gives 45, and the bar only ever moves forward.
		if( mProgressBar.getProgress() < progress_percent )	mProgressBar.setProgress( progress_percent );
	}
}
