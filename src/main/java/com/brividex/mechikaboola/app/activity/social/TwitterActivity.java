/*
 * Runs a Twitter task picked by the "type" extra: authenticate only, or post the "url" and
 * "comment" extras. If TwHelper reports no login, onCreate starts TwitterHandle authentication
 * behind a progress dialog; otherwise it goes straight to afterLogin. The authenticated callback
 * saves the token and secret through SharedUtil. It tells the server when the app user is logged
 * in, then calls afterLogin. afterLogin returns RESULT_OK for an auth task or posts for a post
 * task.
 */
package com.brividex.mechikaboola.app.activity.social;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.androidquery.auth.TwitterHandle;
import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.App;
import com.brividex.mechikaboola.app.activity.BaseActivity;
import com.brividex.mechikaboola.app.api.ApiUpdate;
import com.brividex.mechikaboola.app.helper.TwHelper;
import com.brividex.mechikaboola.app.ui.EasyDialog;
import com.brividex.mechikaboola.app.ui.ProgressDialog;
import com.brividex.mechikaboola.app.util.SharedUtil;

public class TwitterActivity extends BaseActivity {

    /**
     * Read once in onCreate. afterLogin and the 401 handler both branch on it.
     */
    private int mActionType;
    private String mUrl;
    private String mComment;

    private Dialog mProgressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActionType = getIntent().getIntExtra("type", 0);
        mUrl = getIntent().getStringExtra("url");
        mComment = getIntent().getStringExtra("comment");

        if (!TwHelper.isLogin(this)) {
            TwitterHandle twHandle = getTwHandle();
            showProgress(getString(R.string.AlertSocialAuthProgress));
            // The outcome arrives later through the failure and authenticated overrides below.
            twHandle.authenticate(true);
        } else {
            afterLogin();
        }
    }

    private TwitterHandle getTwHandle() {
        return new TwitterHandle(
                this,
                "TWITTER_CONSUMER_KEY_PLACEHOLDER",
                "TWITTER_CONSUMER_SECRET_PLACEHOLDER"
        ) {
            @Override
            protected synchronized void failure(Context context, int code, String message) {
                super.failure(context, code, message);
                if (code == 401) {//アプリの連携解除時
                    closeProgress();
                    if (mActionType == TwHelper.ACTION_TYPE_POST) {
                        new EasyDialog(
                                TwitterActivity.this,
                                getString(R.string.AlertSocialConnectErrorMessage),
                                true
                        ).show();
                    } else {
                        Intent i = new Intent();
                        setResult(RESULT_CANCELED, i);
                        finish();
                    }
                }
            }

            @Override
            protected void authenticated(String secret, String token) {
                closeProgress();

                // secret,tokenがnullの場合はエラーを表示
                if (secret != null && token != null) {
                    SharedUtil.setTwToken(token);
                    SharedUtil.setTwSecret(secret);

                    //ロックイン状態の変更をapiを通してサーバに伝えておく。
                    if (App.isLogin()) {
                        ApiUpdate api = new ApiUpdate();
                        api.updateTw(token, secret);
                    }
                    afterLogin();
                } else {
                    new EasyDialog(
                            TwitterActivity.this,
                            getString(R.string.AlertSocialConnectErrorMessage),
                            true
                    ).show();
                }
            }
        };
    }

    /**
     * An auth task returns success with an empty intent, and a post task posts. Any other type
     * leaves the activity open.
     */
    private void afterLogin() {
        switch (mActionType) {
            case TwHelper.ACTION_TYPE_AUTH:
                returnResult();
                break;
            case TwHelper.ACTION_TYPE_POST:
                post();
                break;
        }
    }

    private void returnResult() {
        Intent i = new Intent();
        setResult(RESULT_OK, i);
        finish();
    }

    private void post() {
        // TwHelper.post reports whether the post went through. On failure the share error is shown
        // and the activity stays open; on success it finishes without setting a result.
        boolean isPosted = TwHelper.post(mUrl, mComment, true, false);
        if (!isPosted) {
            new EasyDialog(this, getString(R.string.AlertShareTwError), true).show();
        } else {
            finish();
        }
    }

    private void showProgress(String mes) {
        closeProgress();
        mProgressDialog = ProgressDialog.getDialog(this, mes);
        // Cancelable, so the back key can dismiss the dialog during authentication.
        mProgressDialog.setCancelable(true);
        mProgressDialog.show();
    }

    private void closeProgress() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }
}
