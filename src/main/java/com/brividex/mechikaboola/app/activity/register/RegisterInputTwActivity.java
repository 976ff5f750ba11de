/*
 * Twitter route of the registration form. On a first visit the form stays hidden; without a stored
 * Twitter login, TwHelper authenticates and returns to onActivityResult, otherwise the pre-check
 * runs at once. The pre-check sends the stored token and secret to ApiSignUp. A "register" status
 * fills in the name candidate and icon, shows the form and records the credentials through
 * setTwInfo. When App.registerAlreadyPreSocial is already set, the stored credentials are used
 * directly.
 */
package com.brividex.mechikaboola.app.activity.register;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.App;
import com.brividex.mechikaboola.app.api.ApiSignUp;
import com.brividex.mechikaboola.app.api.CommonCallback;
import com.brividex.mechikaboola.app.helper.TwHelper;
import com.brividex.mechikaboola.app.util.SharedUtil;
import com.brividex.mechikaboola.app.util.ValidationUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterInputTwActivity extends RegisterInputBaseActivity {

    private AQuery mAq = new AQuery(this);
    /**
     * Read from SharedUtil before each pre-check and before setTwInfo.
     */
    private String mToken = "";
    private String mSecret = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setHeader();

        // ログイン出来る状態か確認する(isLogin)

        if (!App.registerAlreadyPreSocial) {
            mAq.find(R.id.RegisterInputFrame).invisible();
            // If there is no stored Twitter login, authentication runs first. Its result returns
            // with code TWITTER_ACTIVITY.
            if (!TwHelper.isLogin(this)) {
                TwHelper.goTwitterForAuth(this);
            }else {
                preCheck();
            }
        }else {
            mToken = SharedUtil.getTwToken();
            mSecret = SharedUtil.getTwSecret();
            setTwInfo(mToken, mSecret);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == TwHelper.TWITTER_ACTIVITY) {
            if (resultCode == RESULT_OK && TwHelper.isLogin(this)) {
                preCheck();
            }else {
                showAuthError();
            }
        }
    }

    // Twitterの事前チェック(アクセストークンを渡す)
    private void preCheck() {
        mToken = SharedUtil.getTwToken();
        mSecret = SharedUtil.getTwSecret();

        CommonCallback<JSONObject> callback = new CommonCallback<JSONObject>(new CommonCallback.ApiCallbackListener<JSONObject>() {
            @Override
            public void onPost(JSONObject json, AjaxStatus status, int id) {

                boolean canRegister = preCheck(json, status);

                // Any false result clears the stored Twitter token and secret, including an
                // existing account that preCheck has just logged in.
                if (!canRegister) {
                    SharedUtil.setTwToken(null);
                    SharedUtil.setTwSecret(null);
                }else {
                    try {
                        String state = json.getString("status");

                        // Only a "register" status shows the form; any other status that passed
                        // preCheck leaves it hidden. A missing candidate or icon key throws and
                        // shows the auth error.
                        if (state.equals("register")) {
                            getSetUser(json.getString("candidate"), json.getString("icon"));
                            App.registerAlreadyPreSocial = true;
                        }
                    }catch (JSONException e) {
                        showAuthError();
                    }
                }
            }
        });
        // Turns off the callback's own alert; preCheck reports the outcome with its dialogs.
        callback.setIsShowAlert(false);

        ApiSignUp api = new ApiSignUp();
        api.preTwitter(mToken, mSecret, callback);
    }



    private void getSetUser(String candidate, String icon) {
        String candidateName = candidate;

        // A candidate that fails name validation is replaced by an empty field.
        if (candidateName==null || !ValidationUtil.validateName(candidateName)) {
            candidateName = "";
        }
        // icon is the URL of the Twitter profile image from the pre-check response; the download
        // finishes later.
        setSocialIcon(icon);
        mAq.find(R.id.RegisterInputName).text(candidateName);
        mAq.find(R.id.RegisterInputFrame).visible();
        // Recorded after the form is shown, so Done posts through postWithTw with the social icon
        // chosen.
        setTwInfo(mToken, mSecret);

        // キーボード非表示
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

}
