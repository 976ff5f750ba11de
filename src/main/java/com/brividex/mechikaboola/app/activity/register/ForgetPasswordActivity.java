/*
 * Asks for a mail address and, once it passes validation, sends it to the password reset API. The
 * header's left label closes the screen and its right label sends.
 */
package com.brividex.mechikaboola.app.activity.register;

import android.os.Bundle;
import android.view.View;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.activity.BaseActivity;
import com.brividex.mechikaboola.app.api.ApiPasswordReset;
import com.brividex.mechikaboola.app.api.CommonCallback;
import com.brividex.mechikaboola.app.ui.EasyDialog;
import com.brividex.mechikaboola.app.util.ValidationUtil;

import org.json.JSONObject;

// パスワード再設定メールの送信
public class ForgetPasswordActivity extends BaseActivity {

    private AQuery mAq = new AQuery(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);
        // initHeader from BaseActivity sets the title; the labels below are then changed on that
        // header.
        super.initHeader(this, getString(R.string.ForgetPasswordTitle));
        mAq.find(R.id.HeaderLeftLable).text(R.string.CmnBack);
        // The icon is hidden so only the send label shows on the right.
        mAq.find(R.id.HeaderRightIcon).gone();
        mAq.find(R.id.HeaderRightLable).text(R.string.CmnSend);
    }

    @Override
    public void clickHeaderLeft(View view) {
        finish();
    }

    @Override
    public void clickHeaderRight(View view) {
        String mail = mAq.find(R.id.ForgetPasswordMail).getText().toString();
        // When validation fails, nothing is sent.
        if (!ValidationUtil.validateMailWithAlert(mail, this)) {
            return;
        }
        // Errors go to the common error screens; a sent mail is reported and closes this screen.
        CommonCallback<JSONObject> callback = new CommonCallback<JSONObject>(new CommonCallback.ApiCallbackListener<JSONObject>() {
            @Override
            public void onPost(JSONObject json, AjaxStatus status, int id) {
                // Only a 200 reply shows the dialog; other codes leave the screen open.
                if (status.getCode() == 200) {
                    new EasyDialog(ForgetPasswordActivity.this, getString(R.string.ForgetPasswordSentMessage), true).show();
                }
            }
        });
        // The address is sent exactly as typed, without trimming.
        new ApiPasswordReset(this).sendMail(mail, callback);
    }
}
