/*
 * Shows a list of Music items in which each item is either a section header or a track row.
 * Section items always get a freshly inflated header view. Track rows reuse recycled row views
 * through a ViewHolder, and each view is tagged "section" or "row" under R.id.content_id so that
 * recycling can tell the two kinds apart. A track row shows its title and artist, a check icon for
 * the selected track, and either a download label or a progress bar depending on its download
 * state. The adapter needs its context to be a MusicActivity.
 */
package com.brividex.mechikaboola.app.activity.filming.music;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.model.Music;
import com.brividex.mechikaboola.app.ui.Icon;

import java.util.List;

public class MusicListAdapter extends ArrayAdapter<Music> {

	private LayoutInflater mLayoutInflater;

	private MusicActivity mActivity;
	/**
	 * Starts as a placeholder so that mCheckedMusic is never null; setCheckedMusic only ever
	 * replaces it with a non-null track.
	 */
	private Music mCheckedMusic = new Music("", "", "");

	public MusicListAdapter(final Context context, final List<Music> objects) {
		super(context, 0, objects);
		mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The cast throws ClassCastException at construction if the adapter is built from any
		// context other than a MusicActivity.
		mActivity = (MusicActivity) context;
	}

	public void setCheckedMusic(final Music music) {
		// A filming with no track yet (none downloaded) keeps the placeholder.
		if (music != null) mCheckedMusic = music;
	}

	/**
	 * Compares by path rather than by identity, so a separate Music instance with the same path
	 * also counts as checked.
	 */
	public boolean isCheckedMusic(final Music music) {
		return music.getPath().equals(mCheckedMusic.getPath());
	}

	/**
	 * Section headers are disabled so the list does not treat them as clickable items.
	 */
	@Override
	public boolean isEnabled(final int position) {
		final Music music = getItem(position);
		return !music.isSection();
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		final Music music = getItem(position);

		final ViewHolder inViewHolder;
		// Music section
		if (music.isSection()) {
			// Section views are never reused here, and the "section" tag stops a later track row
			// from taking this view as its ViewHolder.
			convertView = mLayoutInflater.inflate(R.layout.row_section, parent, false);
			((TextView) convertView.findViewById(R.id.ListTitle)).setText(music.getTitle());
			convertView.setTag(R.id.content_id, "section");

			// Music
		} else {
			final boolean isExist;
			// A recycled section view has no ViewHolder, so it must be inflated again as a music
			// row.
			if (convertView == null || convertView.getTag(R.id.content_id).equals("section")) {
				convertView = mLayoutInflater.inflate(R.layout.row_music_list, parent, false);
				inViewHolder = new ViewHolder();
				inViewHolder.inProgress = (ProgressBar) convertView.findViewById(R.id.MusicListProgressBar);
				inViewHolder.inDownload = (TextView) convertView.findViewById(R.id.MusicListDownload);
				inViewHolder.inTitle = (TextView) convertView.findViewById(R.id.MusicListTitle);
				inViewHolder.inArtist = (TextView) convertView.findViewById(R.id.MusicListArtist);
				inViewHolder.inCheckBox = (Icon) convertView.findViewById(R.id.MusicListCheck);
				convertView.setTag(inViewHolder);
				convertView.setTag(R.id.content_id, "row");
			} else {
				inViewHolder = (ViewHolder) convertView.getTag();
			}
			isExist = music.isExist();

			inViewHolder.inTitle.setText(music.getTitle());
			inViewHolder.inArtist.setText(music.getArtist());
			// INVISIBLE rather than GONE keeps the icon's space, so titles line up whether or not
			// a row is checked.
			inViewHolder.inCheckBox.setVisibility(isCheckedMusic(music) && isExist ? View.VISIBLE : View.INVISIBLE);

			// For example, a track with DOWNLOAD_NONE that does not exist yet shows the download
			// label and hides the bar. Any other state hides the label and shows the bar.
			if (music.getDownloadState() == Music.DOWNLOAD_NONE) {
				inViewHolder.inDownload.setVisibility(isExist ? View.GONE : View.VISIBLE);
				inViewHolder.inProgress.setVisibility(View.GONE);
			} else {
				inViewHolder.inDownload.setVisibility(View.GONE);
				inViewHolder.inProgress.setVisibility(View.VISIBLE);
			}
			// The downloader receives this row's progress bar and list position along with the
			// track.
			if (music.getDownloadState() == Music.DOWNLOAD_START) {
				new MusicDownloader(music, inViewHolder.inProgress, position);
			}
		}

		return convertView;
	}

	/**
	 * Caches the child views of a row, stored as the row's default tag, so that a recycled row
	 * skips its findViewById lookups.
	 */
	private static class ViewHolder {
		TextView inDownload;
		TextView inTitle;
		TextView inArtist;
		Icon inCheckBox;
		ProgressBar inProgress;
	}
}
