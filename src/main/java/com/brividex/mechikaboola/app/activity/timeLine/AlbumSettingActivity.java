/*
 * Hosts AlbumSettingListFragment for the "movieId" extra beneath a custom header that replaces the
 * action bar, with Back on the left and Done on the right. Done and the dialog's right button both
 * call the fragment's endSetting. The header's Back and the back key both go through back().
 * back() asks for confirmation through CommonDialogFragment when the fragment reports changes. The
 * activity listens to that dialog, and its left button finishes without saving.
 */
package com.brividex.mechikaboola.app.activity.timeLine;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.androidquery.AQuery;
import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.App;
import com.brividex.mechikaboola.app.activity.BaseActivity;
import com.brividex.mechikaboola.app.fragment.albumList.AlbumSettingListFragment;
import com.brividex.mechikaboola.app.ui.CommonDialogFragment;
import com.brividex.mechikaboola.app.ui.CommonDialogListener;

public class AlbumSettingActivity extends BaseActivity implements CommonDialogListener {

    private AQuery mAq;
    private static final String TAG_BACK = "tag_back";

    /**
     * AQuery is bound to the activity here, but its find calls run only after setContentView in
     * onCreate.
     */
    public AlbumSettingActivity() {
        mAq = new AQuery(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tl_album_setting);
        // Defaults to 0 when the extra is absent and is passed to the fragment unchanged.
        int movieId = getIntent().getIntExtra("movieId", 0);

        initHeader(this, getString(R.string.PrivacySettingTitle));
        getActionBar().hide();

        mAq.find(R.id.HeaderLeftLable).text(R.string.CmnBack);
        mAq.find(R.id.HeaderRightIcon).gone();
        mAq.find(R.id.HeaderRightLable).text(R.string.CmnDone);
        mAq.find(R.id.HeaderRight).getView().setPadding(0, 0, App.dpToPx(14), 0);

        // On recreation the fragment manager restores the fragment, so adding it again would stack
        // a second copy in R.id.content.
        if (savedInstanceState == null) {
            AlbumSettingListFragment fragment = AlbumSettingListFragment.newInstance(movieId);
            getFragmentManager().beginTransaction()
                    .add(R.id.content, fragment)
                    .commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean ret = true;
        // Only the back key's key-up is taken and reported as consumed. The activity's own back
        // handling, which runs on key-up, is therefore replaced by back(). Key-down and all other
        // keys go to super.
        if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            back();
        } else {
            ret = super.dispatchKeyEvent(event);
        }
        return ret;
    }

    @Override
    public void clickHeaderRight(View v) {
        AlbumSettingListFragment fragment = (AlbumSettingListFragment) getFragmentManager().findFragmentById(R.id.content);
        fragment.endSetting();
    }

    @Override
    public void clickHeaderLeft(View v) {
        back();
    }

    private void back(){
        AlbumSettingListFragment fragment = (AlbumSettingListFragment) getFragmentManager().findFragmentById(R.id.content);
        // With no fragment there is nothing to save, so the activity closes directly.
        if (fragment == null) {
            finish();
            return;
        }

        if (fragment.isChanged()) {
            String message = getString(R.string.AlbumEditBackAlert);
            // The left button is labelled Back and the right Send; the two listener methods below
            // handle them.
            CommonDialogFragment dialog = CommonDialogFragment.newInstance(
                    message,
                    2,
                    false,
                    getString(R.string.CmnBack),
                    getString(R.string.CmnSend));
            dialog.show(getSupportFragmentManager(), TAG_BACK);
            dialog.setCommonDialogListener(this);
        }else{
            finish();
        }
    }

    /**
     * Back discards the changes and leaves.
     */
    @Override
    public void onDialogLeftClick(CommonDialogFragment dialog) {
        finish();
    }

    /**
     * Send saves through the fragment, the same as the Done button.
     */
    @Override
    public void onDialogRightClick(CommonDialogFragment dialog) {
        AlbumSettingListFragment fragment = (AlbumSettingListFragment) getFragmentManager().findFragmentById(R.id.content);
        fragment.endSetting();
    }
}
