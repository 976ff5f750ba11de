/*
 * Collects the sharing and privacy settings for a movie being made, then hands the job to a
 * background service. onCreate reads the Filming and PostMovieData extras, copies the filming's
 * sec and cut into the post data, and on first creation hosts a list fragment built from that post
 * data. The Done header button starts GenerateMovieService at step 2 with the fragment's postData,
 * then opens HomeActivity. Leaving through the home button stops a running service and finishes,
 * unless mDoLeaveAction was cleared by a Done tap or by a PrivacyGoOtherPageOttoEvent received
 * while registered on the bus.
 */
package com.brividex.mechikaboola.app.activity.filming.privacy;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.androidquery.AQuery;
import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.App;
import com.brividex.mechikaboola.app.AppConsts;
import com.brividex.mechikaboola.app.BusHolder;
import com.brividex.mechikaboola.app.activity.BaseActivity;
import com.brividex.mechikaboola.app.activity.filming.privacy.ottoEvent.PrivacyGoOtherPageOttoEvent;
import com.brividex.mechikaboola.app.activity.home.HomeActivity;
import com.brividex.mechikaboola.app.fragment.albumList.AlbumSettingMakeMovieListFragment;
import com.brividex.mechikaboola.app.helper.FbHelper;
import com.brividex.mechikaboola.app.helper.TwHelper;
import com.brividex.mechikaboola.app.model.Filming;
import com.brividex.mechikaboola.app.model.PostMovieData;
import com.brividex.mechikaboola.app.service.GenerateMovieService;
import com.brividex.mechikaboola.app.ui.EasyDialog;
import com.brividex.mechikaboola.app.util.DateUtil;
import com.brividex.mechikaboola.app.util.DeviceUtil;
import com.brividex.mechikaboola.app.util.SharedUtil;
import com.squareup.otto.Subscribe;

public class PrivacyActivity extends BaseActivity {
    /**
     * Bound to this activity and used in onCreate to relabel and re-pad the header views.
     */
    private AQuery mAq = new AQuery(this);

    // finish when the user leaves via the home button
    private boolean mDoLeaveAction = true;

    private Filming mFilming;

    /**
     * Given to the fragment on first creation; Done sends the fragment's postData field, not this
     * one.
     */
    private PostMovieData mPostData;

    private final PrivacyActivity self = this;

    /**
     * Set at the end of onCreate in DateUtil.getUnixTime units; the Done guard measures elapsed
     * time from it.
     */
    private long mOpenTime;

    private final long CLICK_GUARD_TIME = 1l;

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album);

        super.initHeader(this, getString(R.string.TitlePrivacySettingMake));

        mAq.find(R.id.HeaderLeftLable).text(R.string.HeaderShareMovieTitle);
        mAq.find(R.id.HeaderRightIcon).gone();
        mAq.find(R.id.HeaderRightLable).text(R.string.CmnDone);
        mAq.find(R.id.HeaderRight).getView().setPadding(0, 0, App.dpToPx(14), 0);

        // Both extras are cast and then used with no null check, so the launching intent must
        // carry "filming" and "postData".
        mFilming = (Filming) getIntent().getSerializableExtra("filming");
        mPostData = (PostMovieData) getIntent().getSerializableExtra("postData");

        mPostData.setSec(mFilming.getSec());
        mPostData.setCut(mFilming.getCut());

        // Facebook posting is switched on only when the device is not Japanese and publish
        // permission is held; outside this branch the received value stays.
        if (AppConsts.isMechika) {
            boolean postFb = !DeviceUtil.isJapanese() && FbHelper.hasPublishPermission();
            mPostData.setFb(postFb);
        }

        if (savedInstanceState == null) {
            /*
             * add the fragment only on first creation; after a screen rotation it is restored
             */
            AlbumSettingMakeMovieListFragment fragment = AlbumSettingMakeMovieListFragment.newInstance(mPostData);
            getFragmentManager().beginTransaction().add(R.id.content, fragment).commit();
        }

        // Taken after setup, so the Done guard window starts once the screen has been built.
        mOpenTime = DateUtil.getUnixTime();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reset on each resume, so the home-button finish works again after the bus event cleared
        // it.
        mDoLeaveAction = true;
        BusHolder.get().register(self);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering here means the event is delivered only between onResume and onPause.
        BusHolder.get().unregister(self);
    }

    /*
     * Home button (handled differently from the back button)
     */
    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();

        // When false, the service keeps running and the activity stays open.
        if (mDoLeaveAction) {
            // if running then finish make movie service
            if (GenerateMovieService.isRunning()) {
                stopService(new Intent(App.context, GenerateMovieService.class));
            }

            Intent i = new Intent();
            setResult(RESULT_OK, i);
            finish();
        }
    }

    /*
     * Get result from another page
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The returned extras are read without a null check, so this branch needs the returning
        // page to set a boolean "result".
        if (requestCode == 4444 && resultCode == RESULT_OK) {
            boolean result = data.getExtras().getBoolean("result");

            // Both the result and FbHelper.isLogin must hold; if either fails, the connection
            // error dialog is shown.
            if (result && FbHelper.isLogin()) {
                // Looks up the fragment by the container id that onCreate added it to.
                AlbumSettingMakeMovieListFragment fragment = (AlbumSettingMakeMovieListFragment) getFragmentManager()
                        .findFragmentById(R.id.content);
                fragment.setPostFb();

            } else {
                new EasyDialog(this, getString(R.string.AlertSocialConnectErrorMessage), false).show();
            }

        } else if (requestCode == 5555) {
            // Any other result code or a missing Twitter login shows the same error dialog;
            // request codes other than these two are ignored.
            if (resultCode == RESULT_OK && TwHelper.isLogin(this)) {
                AlbumSettingMakeMovieListFragment fragment = (AlbumSettingMakeMovieListFragment) getFragmentManager()
                        .findFragmentById(R.id.content);
                fragment.setPostTw();

            } else {
                new EasyDialog(this, getString(R.string.AlertSocialConnectErrorMessage), false).show();
            }
        }
    }
    
    @Override
    public void clickHeaderLeft(View v) {
        finish();
    }

    @Override
    public void clickHeaderRight(View v) {
    	
    	// The guard passes only once at least CLICK_GUARD_TIME has elapsed since onCreate, on
    	// DateUtil.getUnixTime's clock. Opened at 100, a tap at 100 is ignored and one at 101
    	// proceeds. alreadyClick then blocks any later tap.
    	if( !(DateUtil.getUnixTime()-mOpenTime >= CLICK_GUARD_TIME) || alreadyClick) {
    		return;
    	}
    	
    	// Both flags are set before the login check, so they stay set even when that check returns
    	// early.
    	alreadyClick = true;
    	mDoLeaveAction = false;
    	
        if (!checkLoginWithGoRegister()) {
            return;
        }

        // Counted only after the login check passes.
        SharedUtil.setMakeMovieCount(SharedUtil.getMakeMovieCount()+1);

        AlbumSettingMakeMovieListFragment fragment = (AlbumSettingMakeMovieListFragment) getFragmentManager()
                .findFragmentById(R.id.content);

        Intent sv = new Intent(this, GenerateMovieService.class);
        sv.putExtra("step", 2);
        sv.putExtra("filming", mFilming);
        // Sends the fragment's postData rather than mPostData.
        sv.putExtra("postData", fragment.postData);
        startService(sv);

        Intent i = new Intent(this, HomeActivity.class);
        // If HomeActivity is already in the task, CLEAR_TOP removes the activities above it, this
        // one included.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    @Subscribe
    public void subscribe(PrivacyGoOtherPageOttoEvent event) {
        // Lets a move to another page pass without the home-button finish; onResume sets the flag
        // back.
        mDoLeaveAction = false;
    }
}
