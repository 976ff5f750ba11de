/*
 * Screen that shows one album's details by hosting an AlbumDetailListFragment in a frame built in
 * code. The album id and title come from the launching intent. The action bar's up button, handled
 * by BaseActivity, acts as back.
 */
package com.brividex.mechikaboola.app.activity.album;

import android.app.ActionBar;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.activity.BaseActivity;
import com.brividex.mechikaboola.app.fragment.albumDetailList.AlbumDetailListFragment;
import com.brividex.mechikaboola.app.util.SharedUtil;
import com.brividex.mechikaboola.app.util.ViewUtil;

public class AlbumDetailListActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Without an "albumId" extra, the current user's id is used instead.
        int albumId = intent.getIntExtra("albumId", SharedUtil.getIntUserId());
        String title = intent
                .getStringExtra("albumTitle");
        ActionBar bar = this.getActionBar();
        bar.setTitle(title);
        bar.setDisplayHomeAsUpEnabled(true);
        FrameLayout frame = new FrameLayout(this);
        // The frame gets a fixed id so the fragment transaction below can target it.
        frame.setId(R.id.content_id);
        setContentView(frame, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        ViewUtil.setDrawableBackground(frame, this.getResources().getDrawable(R.drawable.album_detail_bg));

        // On recreation the fragment manager restores the existing fragment, so adding it only on
        // first creation avoids a duplicate.
        if (savedInstanceState == null) {
            AlbumDetailListFragment fragment = AlbumDetailListFragment.newInstance(albumId);
            // This is the platform fragment manager, not the support one that BaseActivity uses
            // for dialogs.
            FragmentManager manager = getFragmentManager();
            FragmentTransaction fragmentTransaction = manager.beginTransaction();
            fragmentTransaction.add(R.id.content_id, fragment).commit();
        }
    }
}
