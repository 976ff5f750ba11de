/*
 * Base activity for the app's screens that ties analytics, login checks and cache cleanup to the
 * lifecycle and offers an optional header and a register prompt. A Flurry session runs from
 * onStart to onStop. Each onResume re-checks login, reports app activation to Facebook and asks
 * the header, if initHeader created one, to check for errors. checkLoginWithGoRegister returns at
 * once, and its dialog calls back into onDialogRightClick.
 */
package com.brividex.mechikaboola.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.androidquery.util.AQUtility;
import com.facebook.AppEventsLogger;
import com.flurry.android.FlurryAgent;
import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.App;
import com.brividex.mechikaboola.app.Consts;
import com.brividex.mechikaboola.app.activity.register.RegisterIndexActivity;
import com.brividex.mechikaboola.app.helper.GCMHelper;
import com.brividex.mechikaboola.app.ui.CommonDialogFragment;
import com.brividex.mechikaboola.app.ui.CommonDialogListener;
import com.brividex.mechikaboola.app.ui.Header;
import com.brividex.mechikaboola.app.util.LoginUtil;

public class BaseActivity extends FragmentActivity implements CommonDialogListener {
    /**
     * Cleared on every resume; nothing in this class sets it to true.
     */
    public boolean alreadyClick = false;
    /**
     * Null until initHeader runs, so setHeaderTitle and checkHeaderError do nothing before then.
     */
    private Header mHeader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Logs one Flurry event per created screen, named after the concrete subclass, e.g.
        // "DialogActivity".
        FlurryAgent.logEvent(getClass().getSimpleName());

        ImageView upView = (ImageView) findViewById(android.R.id.home);
        // The lookup can return null, so the 7dp right padding is applied only when the home view
        // exists.
        if (upView != null) {
            upView.setPadding(0, 0, App.dpToPx(7), 0);
        }
        GCMHelper.updateId();
    }

    // ######################### Life Cycle
    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, Consts.FLURRY.getKey());
    }

    @Override
    protected void onResume() {
        super.onResume();
        alreadyClick = false;
        // Runs on every resume, so returning to any screen repeats the login check.
        LoginUtil.checkAndGoLogin(this);
        AppEventsLogger.activateApp(this, getString(R.string.fb_app_id));
        checkHeaderError();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Trims AQuery's cache only when the task's last activity is destroyed: cleaning starts
        // once the cache exceeds the first size and shrinks it toward the second, off the main
        // thread.
        if (isTaskRoot()) {
            long triggerSize = 3000000L;
            long targetSize = 2000000L;
            AQUtility.cleanCacheAsync(this, triggerSize, targetSize);
        }
    }

    // ######################### Header
    public void initHeader(Activity activity, String title) {
        mHeader = new Header(activity);
        mHeader.setTitle(title);
    }

    public void setHeaderTitle(String title) {
        if (mHeader != null) mHeader.setTitle(title);
    }

    public void checkHeaderError() {
        if (mHeader != null) mHeader.checkError();
    }

    public void clickHeaderLeft(View v) {
        Log.d("MB", "CLICK LEFT");
    }

    public void clickHeaderRight(View v) {
        Log.d("MB", "CLICK Right");
    }

    // ######################### Dialog
    public boolean checkLoginWithGoRegister() {
        // Returns true only when already logged in. Otherwise it shows a "login"-tagged dialog
        // with close on the left and register on the right, and returns false without waiting for
        // a choice.
        boolean isLogin = false;
        if (App.isLogin()) {
            isLogin = true;
        } else {
            CommonDialogFragment newFragment = CommonDialogFragment.newInstance(getString(R.string.AlertNeedRegister), CommonDialogFragment.DOUBLE, false, getString(R.string.CmnClose), getString(R.string.AlertRegisterLoginBtnText));
            newFragment.show(getSupportFragmentManager(), "login");
            newFragment.setCommonDialogListener(this);
        }
        return isLogin;
    }

    @Override
    public void onDialogLeftClick(CommonDialogFragment dialog) {
    }

    @Override
    public void onDialogRightClick(CommonDialogFragment dialog) {
        Intent intent = new Intent(BaseActivity.this, RegisterIndexActivity.class);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // The action bar's home (up) button acts like the back key; all other items go to the
            // framework.
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }
}
