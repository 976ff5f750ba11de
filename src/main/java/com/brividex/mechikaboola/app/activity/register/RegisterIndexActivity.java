/*
 * Buttons route to the sign-up screens, the login call or the password reset screen. onResume
 * closes the screen when the user comes back logged in, and it resets the shared social pre-check
 * flag on every resume.
 */
package com.brividex.mechikaboola.app.activity.register;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.androidquery.AQuery;
import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.App;
import com.brividex.mechikaboola.app.activity.BaseActivity;
import com.brividex.mechikaboola.app.api.ApiLogin;

// 登録・ログインの入口
// メール / Facebook / Twitter で登録、または名前とパスワードでログイン
public class RegisterIndexActivity extends BaseActivity {

    private AQuery mAq = new AQuery(this);
    /**
     * False until the first onResume has run.
     */
    private boolean mIsResumed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_index);
        super.initHeader(this, getString(R.string.RegisterIndexTitle));
        mAq.find(R.id.HeaderLeftLable).text(R.string.CmnClose);
        // Invisible rather than gone, so the header keeps its layout space.
        mAq.find(R.id.HeaderRight).invisible();

        // All three sign-up buttons share one handler, which tells them apart by view id.
        mAq.find(R.id.RegisterIndexMail).clicked(this, "clickRegister");
        mAq.find(R.id.RegisterIndexFb).clicked(this, "clickRegister");
        mAq.find(R.id.RegisterIndexTw).clicked(this, "clickRegister");
        mAq.find(R.id.RegisterIndexLogin).clicked(this, "clickLogin");
        mAq.find(R.id.RegisterIndexForget).clicked(this, "clickForget");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A sign-up or login made on a screen opened from here closes this one. The first resume
        // is skipped: after a 401 this screen opens while the logout is still under way.
        if (mIsResumed && App.isLogin()) {
            finish();
        }
        // Set after the check, so only later resumes can close the screen.
        mIsResumed = true;
        // Each sign-up started from here runs its own social pre-check.
        App.registerAlreadyPreSocial = false;
    }

    @Override
    public void clickHeaderLeft(View view) {
        // Close only finishes this screen; no login state changes.
        finish();
    }

    public void clickRegister(View v) {
        // Any id other than the Facebook and Twitter buttons leads to the mail sign-up.
        Class<?> target = RegisterInputMailActivity.class;
        if (v.getId() == R.id.RegisterIndexFb) {
            target = RegisterInputFbActivity.class;
        } else if (v.getId() == R.id.RegisterIndexTw) {
            target = RegisterInputTwActivity.class;
        }
        startActivity(new Intent(this, target));
    }

    public void clickLogin(View v) {
        String name = mAq.find(R.id.RegisterIndexName).getText().toString();
        String password = mAq.find(R.id.RegisterIndexPassword).getText().toString();
        // Finishes this screen on success; shows its own dialog on failure.
        new ApiLogin(this).post(name, password);
    }

    public void clickForget(View v) {
        // Opened on top, so closing the reset screen returns here.
        startActivity(new Intent(this, ForgetPasswordActivity.class));
    }
}
