/*
 * Lets the user pick a gallery video long enough for the current scene and hands it to the trim
 * screen. A background thread queries the media store, then posts each result to the main thread,
 * where it joins the grid's list. The first result primes the player and the static thumbnail.
 * Tapping the thumbnail or a grid cell hides the thumbnail and plays the chosen video; tapping the
 * already selected cell toggles playback. The trim screen's OK result is passed back to this
 * activity's caller, and `mAdapter.selected` decides which video is sent onward.
 */
package com.brividex.mechikaboola.app.activity.filming.gallery;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.App;
import com.brividex.mechikaboola.app.activity.BaseActivity;
import com.brividex.mechikaboola.app.activity.filming.gallery.adapter.GallerySelectAdapter;
import com.brividex.mechikaboola.app.activity.filming.gallery.model.GalleryData;
import com.brividex.mechikaboola.app.activity.filming.gallery.view.CropVideoView;
import com.brividex.mechikaboola.app.activity.filming.gallery.view.GallerySelectSeparatorView;
import com.brividex.mechikaboola.app.model.Filming;
import com.brividex.mechikaboola.app.ui.Icon;

import java.util.ArrayList;

public class GallerySelectActivity extends BaseActivity {
	private final int TRIM_REQUEST_CODE = 242;
	
	private AQuery mAq = new AQuery(this);
	private CropVideoView mVideo;
	private ImageView mThumView;
	private Icon mThumIcon;
	private GallerySelectSeparatorView mSeparatorView;
	/**
	 * Set once any video has started; from then on the static thumbnail and play icon stay hidden.
	 */
	private boolean mIsAlreadyFirstPlay = false;
	
	private Filming mFilming;
	
    private GallerySelectAdapter mAdapter;
    private ArrayList<GalleryData> mDataSource = new ArrayList<GalleryData>();
    
    private GridView mGridView;
    private Handler mHandler = new Handler();
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery_select);
        super.initHeader(this, getString(R.string.HeaderLibrarySelectTitle));
        mAq.find(R.id.HeaderLeftLable).text(R.string.NaviBarRecordBtnText);
        mAq.find(R.id.HeaderRightLable).text(R.string.CmnNext);
        
        mFilming = (Filming)getIntent().getSerializableExtra("filming");
        
        mVideo = (CropVideoView) mAq.find(R.id.GallerySelectView).getView();
        
        // The thumbnail spans the display minus 20 dp on each side at a 4:3 ratio; for example, if
        // `dpToPx(20)` is 60 on a 1080-px-wide display, it is 960×720.
        final int thumWidth = App.displayWidth - (App.dpToPx(20) * 2);
        final int thumHeight = (int)(thumWidth * 0.75f);
        
        mThumView = mAq.find(R.id.GallerySelectThum).width(thumWidth, false).height(thumHeight, false).getImageView();
        mThumIcon = (Icon)mAq.find(R.id.GallerySelectPlayIcon).getView();
        mThumView.setOnClickListener(
        		new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The thumbnail always plays the first (newest) video, and taps before any
						// list entry exists do nothing.
						if (mDataSource.size() > 0) {
					        final GalleryData data = mDataSource.get(0);
					        mVideo.pause();
					        mVideo.setPath(data.path);
					        mVideo.play();
					        // クリックしたサムネイルを隠して動画を表示する
							new Handler().postDelayed(new Runnable() {
							    @Override
							    public void run() {
							    	if (!mIsAlreadyFirstPlay) {
							    		mThumView.setVisibility(View.GONE);
							    		mThumIcon.setVisibility(View.GONE);
							    	}
							    	
							    	mIsAlreadyFirstPlay = true;
							    }
							}, 1000);
						}
					}
				}
        );
        // Shows the number of the scene about to be added, one more than the scenes already
        // recorded.
        mAq.find(R.id.GallerySelectCutCountTextView).text(getCurrentSceneText(mFilming.getScenesCount() + 1));

        mSeparatorView = (GallerySelectSeparatorView)mAq.find(R.id.GallerySelectSeparator).getView();
        mSeparatorView.setTarget(this);
        
        mAdapter = new GallerySelectAdapter(this, mDataSource);
        mGridView = mAq.find(R.id.GallerySelectGridView).adapter(mAdapter).getGridView();
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	mSeparatorView.setDefaultPosition();
            	
            	// A second tap on the selected cell only toggles play and pause once something has
            	// played; before the first play, even the selected cell starts playback.
            	if (mAdapter.selected == position && mIsAlreadyFirstPlay) {
            		// 再生と一時停止を切り替える
            		mVideo.togglePlay(view);
            	} else {
        	    	if (!mIsAlreadyFirstPlay) {
        	    		mThumView.setVisibility(View.GONE);
        	    		mThumIcon.setVisibility(View.GONE);
        	    	}
	            	
	            	mIsAlreadyFirstPlay = true;
	                final GalleryData data = (GalleryData) parent.getItemAtPosition(position);
	                mVideo.pause();
	            	mVideo.setPath(data.path);
	                mVideo.play();
	                
	                mAdapter.selected = position;
	                mAdapter.notifyDataSetChanged();            		
            	}
            }
        });
        
        // data set
        setMovieList();
	}

    @Override
    public void onPause() {
    	super.onPause();
    	mVideo.pause();
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards the trim result to this activity's caller and releases the player before
		// closing; a cancelled trim leaves this screen open.
		if (requestCode == TRIM_REQUEST_CODE && resultCode == RESULT_OK) {
			setResult(RESULT_OK, data);
			mVideo.killPlayer();
			finish();
		}
	}
	
	@Override
	public void clickHeaderLeft(View view) {
		mVideo.killPlayer();
		finish();
	}

	
	@Override
	public void clickHeaderRight(View view) {
		// Does nothing while the list is empty; once alreadyClick is set, later taps are ignored.
		if (mDataSource.size() > 0 && !alreadyClick) {
			alreadyClick = true;
			final Intent i = new Intent(this, GalleryTrimActivity.class);
			i.putExtra("filming", mFilming);
			i.putExtra("path", mDataSource.get(mAdapter.selected).path);
			i.putExtra("duration", mDataSource.get(mAdapter.selected).duration);
			startActivityForResult(i, TRIM_REQUEST_CODE);
		}
	}
	
    private void setMovieList() {
        new Thread(new Runnable() {
            @Override
            public void run() {
        		
            	// 制限時間より長い動画だけGet.
            	final String limit = String.valueOf(mFilming.getSec() * 1000 + 500);
            	
                final ContentResolver cr = App.context.getContentResolver();
                Cursor cursor;           
                cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 
                		new String[] {
                			MediaStore.Video.Media.DURATION,
                			MediaStore.Video.Media.DATA
                		},
                		"? < " + MediaStore.Video.Media.DURATION,
                		new String[] { limit },
                		MediaStore.Video.Media.DATE_ADDED + " DESC");
                if (cursor != null && cursor.getCount() > 0) {
                    boolean hasRow = cursor.moveToFirst();
                    while (hasRow) {
                        final String path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                        final String duration = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DURATION));
                        // Rows without a file path are skipped.
                        if (path != null) {
                            final GalleryData data = new GalleryData(path, duration);
                            
                            // The list and the views are touched only on the main thread, through
                            // mHandler.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                	mDataSource.add(data);
                                	// Only the first video added primes the player without
                                	// auto-play and sets the static thumbnail.
                                	if (mDataSource.size() == 1) {
		                            	final String path = mDataSource.get(0).path;
		                            	mVideo.setPathNoAutoPlay(path);
		                            	mAq.find(R.id.GallerySelectThum).image(ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND));
                                	}
                                	
                                	mAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                        
                        hasRow = cursor.moveToNext();
                    }
                }
                // The cursor is closed even when it has no rows.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }).start();
    }
    
    /**
     * Picks the ordinal-suffix string for a scene number: 1 and 21 use "st", 2 and 22 "nd", 3 and
     * 23 "rd", and every other number, including 11–13, "th".
     */
    private String getCurrentSceneText(int num) {
    	int res;
    	switch (num) {
			case 1:
			case 21:
				res = R.string.MovieCameraRollCurrentSt;
				break;
				
			case 2:
			case 22:
				res = R.string.MovieCameraRollCurrentNd;
				break;

			case 3:
			case 23:
				res = R.string.MovieCameraRollCurrentRd;
				break;

			default:
				res = R.string.MovieCameraRollCurrentTh;
				break;
    	}
    	
    	return getString(res, num);
    }
}
