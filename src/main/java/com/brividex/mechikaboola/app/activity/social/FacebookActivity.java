/*
 * Runs one Facebook task picked by the "type" extra: fetch the user's id, get publish permission,
 * or post the "url" extra. Along the way it takes the user through login and permission. onCreate
 * enters at one of three actions. Each action checks login and permission through FbHelper and
 * joins the chain login, afterLogin, getPublishPermission, afterGetPublishPermission at the first
 * missing step. mActionType is set once in onCreate, and each link of that chain switches on it to
 * pick the next step. Results go back through setResult as a "result" boolean or a "userId"
 * string.
 */
package com.brividex.mechikaboola.app.activity.social;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.App;
import com.brividex.mechikaboola.app.AppConsts;
import com.brividex.mechikaboola.app.Loga;
import com.brividex.mechikaboola.app.activity.BaseActivity;
import com.brividex.mechikaboola.app.api.ApiUpdate;
import com.brividex.mechikaboola.app.helper.FbHelper;
import com.brividex.mechikaboola.app.ui.EasyDialog;
import com.brividex.mechikaboola.app.ui.ProgressDialog;

public class FacebookActivity extends BaseActivity {

    /**
     * Task code from the "type" extra. A value that matches none of the FbHelper cases makes
     * onCreate start nothing, and the activity stays open.
     */
    private int mActionType;
    /**
     * Link that postWall passes to FbHelper.post. It is null when the extra is absent.
     */
    private String mUrl;

    /**
     * Shared by showProgress and closeProgress. Only login opens it, so it stays null when the
     * user is already logged in.
     */
    private Dialog mProgressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // finish() does not return from onCreate, so the return is needed to start no step.
        if (!AppConsts.isMechika) {
            finish();
            return;
        }
        mActionType = getIntent().getIntExtra("type", 0);
        mUrl = getIntent().getStringExtra("url");

        switch (mActionType) {
            case FbHelper.ACTION_TYPE_GET_USER_ID://userIdを取得
                getUserIdAction();
                break;
            case FbHelper.ACTION_TYPE_GET_PUBLISH_PERMISSION://パブリッシュの許可を取得
                getPublishPermissionAction();
                break;
            case FbHelper.ACTION_TYPE_POST:
                publishAction();
                break;
        }
    }

    @Override
    protected void onActivityResult(
            int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Facebook SDK completes the login and permission requests started here from the
        // result forwarded on this line, which is what drives the callbacks in login and
        // getPublishPermission.
        Session.getActiveSession().onActivityResult
                (this, requestCode, resultCode, data);
    }

    private void getUserIdAction() {
        // When already logged in, the id is requested straight away. Otherwise login's callback
        // reaches requestUserId through afterLogin.
        if (!FbHelper.isLogin()) {
            Loga.d("UserId No Login");
            login();
        } else {
            Loga.d("UserId Get Login");
            requestUserId();
        }
    }

    private void getPublishPermissionAction() {
        if (!FbHelper.isLogin()) {
            Loga.d("GetPermission No Login");
            login();
        } else if (!FbHelper.hasPublishPermission()) {
            Loga.d("GetPermission No Permission");
            getPublishPermission();
        } else {
            Loga.d("GetPermission Permission OK");
            // hasPublishPermission is true in this branch, so the caller gets result true.
            afterGetPublishPermission(FbHelper.hasPublishPermission());
        }
    }

    /**
     * Same three-step check as getPublishPermissionAction, but it ends in postWall instead of
     * returning a flag.
     */
    private void publishAction() {
        if (!FbHelper.isLogin()) {
            login();
        } else if (!FbHelper.hasPublishPermission()) {
            getPublishPermission();
        } else {
            postWall(FbHelper.hasPublishPermission());
        }
    }

    private void login() {
        showProgress(getString(R.string.AlertSocialAuthProgress));
        // The callback runs for each session state change. The next step is taken only when the
        // session first opens without an exception, not again on a later change while open (such
        // as the token update that a publish permission request brings).
        FbHelper.login(this, new Session.StatusCallback() {
            @Override
            public void call(Session session, SessionState state, Exception exception) {
                // A failed state change dismisses the progress dialog and shows the connect error,
                // which leaves the activity open with no result set.
                if (exception != null) {
                    mProgressDialog.dismiss();
                    new EasyDialog(
                            FacebookActivity.this,
                            getString(R.string.AlertSocialConnectErrorMessage),
                            true
                    ).show();
                } else {
                    FbHelper.updateSession(session);
                    if (session.isOpened()) {
                        //ロックイン状態の変更をapiを通してサーバに伝えておく。
                        if (App.isLogin()) {
                            // The server hears of the token only when the app user is logged in
                            // and the token is non-empty. This check runs on every callback with
                            // an open session, not just the first.
                            if (!session.getAccessToken().isEmpty()) {
                                ApiUpdate api = new ApiUpdate();
                                api.updateFb(session.getAccessToken());
                            }
                        }

                        if (state == SessionState.OPENED) {
                            afterLogin();
                        }
                    }
                }
            }
        });
    }

    /**
     * Reached only from login's callback. A user-id task fetches the id, and both the permission
     * and post tasks go on to request publish permission.
     */
    private void afterLogin() {
        switch (mActionType) {
            case FbHelper.ACTION_TYPE_GET_USER_ID:
                requestUserId();
                break;
            case FbHelper.ACTION_TYPE_GET_PUBLISH_PERMISSION:
            case FbHelper.ACTION_TYPE_POST:
                getPublishPermission();
                break;
        }
    }

    private void getPublishPermission() {
        // The listener is registered before the request starts, so FbHelper's answer is routed
        // back into afterGetPublishPermission.
        FbHelper.setPublishPermissionListener(new FbHelper.PublishPermissionListener() {
            @Override
            public void onPublishPermission(boolean result) {
                afterGetPublishPermission(result);
            }
        });
        FbHelper.getPublishPermission(this);
    }

    /**
     * A user-id task never reaches here. A permission task returns the flag, and a post task posts
     * only when the flag is true.
     */
    private void afterGetPublishPermission(boolean result) {
        switch (mActionType) {
            case FbHelper.ACTION_TYPE_GET_PUBLISH_PERMISSION:
                returnResultPublishPermission(result);
                break;
            case FbHelper.ACTION_TYPE_POST:
                postWall(result);
                break;
        }
    }

    /**
     * RESULT_OK is set even when the flag is false, so the caller has to read "result" rather than
     * the result code.
     */
    private void returnResultPublishPermission(boolean result) {
        closeProgress();
        Intent i = new Intent();
        Bundle bundle = new Bundle();
        bundle.putBoolean("result", result);
        i.putExtras(bundle);
        setResult(RESULT_OK, i);
        finish();
    }

    private void postWall(boolean result) {
        // False shows the connect error and keeps the activity open. True hands the post to a new
        // FbHelper along with this activity.
        if(result) {
            FbHelper fb = new FbHelper();
            fb.post(mUrl, this);
        }else {
            closeProgress();
            new EasyDialog(
                    this,
                    getString(R.string.AlertSocialConnectErrorMessage),
                    true
            ).show();
        }
    }

    /**
     * When no user comes back, the callback returns an empty string with RESULT_OK, so the caller
     * must check for "".
     */
    private void requestUserId() {
        Request.GraphUserCallback callback = new Request.GraphUserCallback() {
            @Override
            public void onCompleted(GraphUser user, Response response) {
                closeProgress();
                String userId = "";
                if (user != null) {
                    userId = user.getId();
                }
                returnResultUserId(userId);
            }
        };
        FbHelper.getUserData(callback);
    }

    private void returnResultUserId(String id) {
        Intent i = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("userId", id);
        i.putExtras(bundle);
        setResult(RESULT_OK, i);
        finish();
    }

    /**
     * Any earlier dialog is dismissed first, so at most one progress dialog is showing at a time.
     */
    private void showProgress(String mes) {
        closeProgress();
        mProgressDialog = ProgressDialog.getDialog(this, mes);
        mProgressDialog.show();
    }

    /**
     * Null-checked because the dialog exists only after login has shown it.
     */
    public void closeProgress() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }
}
