/*
 * Facebook route of the registration form. On a first visit the form is hidden while FbHelper runs
 * the Facebook sign-in; its result carries the user id, after which the access token goes to the
 * sign-up pre-check. When the server allows registration, the form appears with a validated name
 * candidate, the profile picture as icon and the account email filled in.
 * App.registerAlreadyPreSocial is then set, so a later instance skips straight to setFbInfo with
 * the current token.
 */
package com.brividex.mechikaboola.app.activity.register;

import android.content.Intent;
import android.os.Bundle;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.App;
import com.brividex.mechikaboola.app.api.ApiSignUp;
import com.brividex.mechikaboola.app.api.CommonCallback;
import com.brividex.mechikaboola.app.helper.FbHelper;
import com.brividex.mechikaboola.app.util.ValidationUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterInputFbActivity extends RegisterInputBaseActivity {

    /**
     * Separate AQuery for this subclass, because the base class keeps its own private.
     */
    private AQuery mAq = new AQuery(this);
    /**
     * Stays empty until the Facebook result arrives; while it is empty, no profile picture is
     * requested.
     */
    private String mUserId = "";
    private String mAccessToken;
    /**
     * Keeps its previous value when a response has no candidate.
     */
    private String mCandidate = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setHeader();

        // 初期設定
        if (!App.registerAlreadyPreSocial) {
            // Hidden with invisible, so the layout keeps its space, until the pre-check allows
            // registration.
            mAq.find(R.id.RegisterInputFrame).invisible();
            // ここからSDK使う
            FbHelper.goFacebookForGetUserId(this);
        } else {
            setFbInfo(FbHelper.getAccessToken());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A FACEBOOK_ACTIVITY result carries the Facebook user id in the "userId" extra. A cancelled
        // or failed sign-in shows the authentication error, whose button closes this screen.
        if (requestCode == FbHelper.FACEBOOK_ACTIVITY && resultCode == RESULT_OK) {
            // 親から認証後にFB UserIdとって
            mUserId = data.getExtras().getString("userId");

            // FB AccessToken
            if(!FbHelper.isLogin()) {
                showAuthError();
            } else {
                mAccessToken = FbHelper.getAccessToken();

                // This one-argument overload starts the request; inside its callback the
                // two-argument call resolves to the base class preCheck.
                preCheck(mAccessToken);
            }
        } else if (requestCode == FbHelper.FACEBOOK_ACTIVITY) {
            showAuthError();
        }
    }

    // Facebookの事前チェック(アクセストークンを渡す)
    private void preCheck(String accessToken) {

        CommonCallback<JSONObject> callback = new CommonCallback<JSONObject>(new CommonCallback.ApiCallbackListener<JSONObject>() {
            @Override
            public void onPost(JSONObject json, AjaxStatus status, int id) {
                boolean canRegister = preCheck(json, status);
                if (canRegister) {
                    try {
                        // 候補者
                        if (json.has("candidate")) {
                            mCandidate = json.getString("candidate");
                        }
                    } catch (JSONException e) {}


                    String candidateName = mCandidate;
                    // The candidate is filled in only if it passes name validation; otherwise the
                    // field starts empty.
                    if (candidateName == null || !ValidationUtil.validateName(candidateName)) {
                        candidateName = "";
                    }
                    // 入力フォーム表示
                    mAq.find(R.id.RegisterInputFrame).visible();
                    // ユーザネーム候補
                    mAq.find(R.id.RegisterInputName).text(candidateName);

                    // Facebookとれたら アイコンセット
                    if (!mUserId.isEmpty()) {
                        // Profile picture for the user id in the large size; setSocialIcon
                        // downloads it.
                        String userIconURL = "http://graph.facebook.com/" + mUserId + "/picture?type=large";
                        setSocialIcon(userIconURL);
                    }

                    String url = "https://graph.facebook.com/me?access_token=" + mAccessToken;
                    // Built on the application context, not on this activity.
                    AQuery aq = new AQuery(App.context);
                    // email 取得
                    aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
                        @Override
                        public void callback(String url, JSONObject json, AjaxStatus status) {
                            if (json != null && json.has("email")) {
                                // Only an empty field is filled, so a typed email is kept.
                                if (mAq.find(R.id.RegisterInputEmail).getText().length() == 0) {
                                    try {
                                        mAq.find(R.id.RegisterInputEmail).text(json.getString("email"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    });

                    // Set after the form is shown, so Done posts through postWithFb and the social
                    // icon counts as chosen.
                    setFbInfo(FbHelper.getAccessToken());
                    App.registerAlreadyPreSocial = true;
                }
            }
        });
        // Turns off the callback's own alert; preCheck and showAuthError report the outcome
        // instead.
        callback.setIsShowAlert(false);

        ApiSignUp api = new ApiSignUp();
        api.preFacebook(accessToken, callback);
    }
}
