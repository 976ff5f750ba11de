/*
 * Screen for choosing one of nine filters for a filming before going on to music selection.
 * `onResume` builds a holder for each layout frame `f1`…`f9`, then starts one background task per
 * frame that still lacks a thumbnail. Each task renders scene 0 with its stamps through that
 * filter. When a task finishes it places its thumbnail and calls `selectFilter`, which highlights
 * the chosen frame, stores the choice and copies that frame's thumbnail into the large preview.
 * Filter numbers run from 1 to 9, and frame i lives at index i - 1 in `views`.
 */
package com.brividex.mechikaboola.app.activity.filming.filter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.App;
import com.brividex.mechikaboola.app.activity.BaseActivity;
import com.brividex.mechikaboola.app.activity.filming.music.MusicActivity;
import com.brividex.mechikaboola.app.model.Filming;
import com.brividex.mechikaboola.app.util.FilterUtil;
import com.brividex.mechikaboola.app.util.ImageUtil;
import com.brividex.mechikaboola.app.util.SharedUtil;

import java.io.File;
import java.util.ArrayList;

public class FilterActivity extends BaseActivity {
	
    private Filming mFilming;
    private AQuery mAq = new AQuery(this);
    
    /**
     * Every task started by `setView`, kept so that `onPause` can cancel them.
     */
    private ArrayList<SetSampleTask> tasks = new ArrayList<SetSampleTask>();
    
    private static class ViewHolder {
    	LinearLayout inFrame;
    	ImageView inThumImage;
    	TextView inThumTxt;
    }
    /**
     * Holders indexed by filter number minus one; `setView` fills them in order 1 to 9.
     */
    private ArrayList<ViewHolder> views = new ArrayList<ViewHolder>();
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);
        super.initHeader(this, getString(R.string.NaviBarFilterBtnText));
        mAq.find(R.id.HeaderLeftLable).text(R.string.HeaderStampTitle);
        mAq.find(R.id.HeaderRightLable).text(R.string.CmnNext);
        
        mFilming = (Filming)getIntent().getSerializableExtra("filming");
        // Starts from the filter stored in shared preferences rather than the one carried in the
        // intent.
        mFilming.setFilter(SharedUtil.getFilter());
	}
    
    @Override
    protected void onResume() {
    	super.onResume();
    	setView();
    }
    
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		final int headerSpace = getResources().getDimensionPixelSize(R.dimen.header_space);
		final int paddingTop = headerSpace + mAq.find(R.id.Header).getView().getHeight();
		final int side = getResources().getDimensionPixelSize(R.dimen.space_contents_side) - App.dpToPx(5);
		
		mAq.find(R.id.base).getView().setPadding(side, paddingTop, side, 0); 
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// `cancel(false)` does not interrupt a running `doInBackground`; it only keeps
		// `onPostExecute` from running.
		for (SetSampleTask t : tasks) {
			if (t != null) {
				t.cancel(false);
			}
		}
	}

    
    /**
     * Renders the sample thumbnail for one filter number, passed as the single execute parameter.
     */
    public class SetSampleTask extends AsyncTask<Integer, Void, Bitmap> {
    	private int id_;
    	
        @Override
        protected Bitmap doInBackground(Integer... params) {
        	id_ = params[0];

        	final File imageFile = mFilming.getSceneThumFile(0);
        	
    		Bitmap thum = ImageUtil.makeThumWithStamp(imageFile.getPath(), mFilming.getOneScene(0).getStamps());

    		// Filter 1 shows the plain thumbnail; for the others, any exception while filtering
    		// leaves the unfiltered thumbnail in place.
    		if (id_ != 1) {
    			try {
		    		final FilterUtil filter = new FilterUtil(FilterActivity.this);
		    		filter.setFilter(id_);
		    		thum = filter.getFilterApplied(thum);
    			} catch (final Exception e) {
    				
    			}
    		}
        	
            return thum;
        }

        @Override
        protected void onPostExecute(Bitmap thum) {
        	// Finds frame `f<id>` by name, so the layout ids must follow that pattern.
        	final int frameId = getResources().getIdentifier("f" + id_, "id", getPackageName());
        	
        	final ViewHolder holder = views.get(id_ - 1);
        	
        	holder.inThumImage = mAq.find(frameId)
        			.find(R.id.FilterSampleThum)
        			.image(thum)
            		.getImageView();
        	
        	views.add(holder);
        	
        	// Reapplies the selection on every finished task, so the preview appears as soon as
        	// the selected frame's thumbnail exists.
        	selectFilter();
        }
    }
    
	/**
	 * Maps the tapped view back to its filter number by comparing it with the ids `f1`…`f9`; a
	 * view matching none of them leaves the filter unchanged.
	 */
	public void clickSelectFilter(View v) {
		final int selectViewId = v.getId();
		
		for (int i = 1; i <= 9; i++) {			
			final int frameId = getResources().getIdentifier("f" + i, "id", getPackageName());			
			if (selectViewId == frameId) {
				mFilming.setFilter(i);
				break;
			}
		}
		
		selectFilter();
	}
	
	@Override
    public void clickHeaderLeft(View view) {
		finish();
    }
	
	@Override
	public void clickHeaderRight(View view) {
		// `alreadyClick` keeps repeated taps from opening the music screen more than once.
		if (!alreadyClick) {
			alreadyClick = true;
			final Intent i = new Intent(this, MusicActivity.class);
			i.putExtra("filming", mFilming);
			startActivity(i);
		}
	}
	
	private void setView() {
		for (int i = 1; i <= 9; i++) {
        	final int frameId = getResources().getIdentifier("f" + i, "id", getPackageName());
        	final int filterNameId = getResources().getIdentifier("FilterType" + i, "string", getPackageName());

        	// Holders are created only on the first resume; later resumes reuse them.
        	if (views.size() < i) {
	        	final ViewHolder holder = new ViewHolder();
	        	holder.inFrame = (LinearLayout)mAq.find(frameId).getView();
	        	holder.inThumTxt = mAq.find(frameId).find(R.id.FilterSampleTitle).text(getString(filterNameId)).getTextView();
				views.add(holder);
        	}
		}

        for (int i = 1; i <= 9; i++) {
        	// Only frames still without an image get a new task, so thumbnails finished on an
        	// earlier resume are not rendered again.
        	if (views.get(i - 1).inThumImage == null) {
	        	tasks.add(new SetSampleTask());
	        	tasks.get(tasks.size() - 1).execute(i);
        	}
        }
	}
	
	/**
	 * Bolds and selects the frame whose number equals the current filter, clears the rest, and
	 * saves the choice to both the filming and shared preferences.
	 */
	private void selectFilter() {
		final int select = mFilming.getFilter();
		
		
		for (int i = 1; i <= 9; i++) {
			boolean isSelected = false;
			Typeface typeface =  Typeface.DEFAULT;
			int id = i - 1;
			if (select == i) {
				mFilming.setFilter(i);
				SharedUtil.setFilter(i);
				isSelected = true;
				typeface =  Typeface.DEFAULT_BOLD;
				setPreview();
			}

			views.get(id).inFrame.setSelected(isSelected);
			views.get(id).inThumTxt.setTypeface(typeface);
		}
	}

	/**
	 * Copies the selected frame's thumbnail into the preview, keeping the preview's current
	 * height; while that thumbnail is not yet loaded, the `NullPointerException` is caught and the
	 * preview is left as it is.
	 */
	private void setPreview() {
		final int select = mFilming.getFilter();
		
		try {
			final int h = mAq.find(R.id.FilterPrevewImage).getImageView().getHeight();
			
			final Bitmap bmp = ((BitmapDrawable) views.get(select - 1).inThumImage.getDrawable()).getBitmap();
			
			mAq.find(R.id.FilterPrevewImage)
				.image(bmp)
				.height(h, false);
		} catch (final NullPointerException e) {
			
		}
	}
}
