/*
 * Lets the user change their password from three fields: current, new and confirmation. Each field
 * turns red while its text fails ValidationUtil.validatePassword. The header's send button runs
 * postPassword, which checks the three fields and then calls ApiMeProfile.updatePassword. A 200
 * response returns RESULT_OK to the starting activity and closes this screen; a 403 or any other
 * status shows an error dialog and leaves the screen open.
 */
package com.brividex.mechikaboola.app.activity.setting;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.App;
import com.brividex.mechikaboola.app.activity.BaseActivity;
import com.brividex.mechikaboola.app.api.ApiMeProfile;
import com.brividex.mechikaboola.app.api.CommonCallback;
import com.brividex.mechikaboola.app.ui.EasyDialog;
import com.brividex.mechikaboola.app.util.ValidationUtil;

import org.json.JSONObject;

public class ResetPasswordActivity extends BaseActivity {

  /**
   * One AQuery bound to this activity; each find() selects the view that the chained call after it
   * acts on.
   */
  private AQuery mAq = new AQuery(this);

  /**
   * Normal and error text colours, read from resources in onCreate; the text watchers added in
   * setView read them.
   */
  private int mTextColor, mTextColorRed;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // set content
    setContentView(R.layout.activity_reset_password);
    // The platform action bar is hidden because this screen draws its own header through
    // initHeader.
    getActionBar().hide();

    // render header
    super.initHeader(this, getString(R.string.PassChangeTitle));
    mAq.find(R.id.HeaderLeftLable).text(R.string.CmnBack);
    mAq.find(R.id.HeaderRightIcon).gone();
    mAq.find(R.id.HeaderRightLable).text(R.string.CmnSend);
    // setPadding takes pixels, so the 14dp right inset is converted first.
    mAq.find(R.id.HeaderRight).getView().setPadding(0, 0, App.dpToPx(14), 0);

    // set color
    mTextColor = getResources().getColor(R.color.TxtBlack);
    mTextColorRed = getResources().getColor(R.color.TxtRed);
    
    // Runs after both colours are loaded, so the watchers it attaches never colour a field with an
    // unset value of 0.
    setView();
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);

    // The header's height is known only after layout, so it is read here rather than in onCreate
    // and the scroll view is pushed down by it; the pixel height is converted to dp for AQuery's
    // margin. This runs on every focus change and reapplies the same margin.
    int headerHeight = mAq.find(R.id.Header).getView().getHeight();
    mAq.find(R.id.ResetPasswordScrollView).margin(0, App.pxToDp(headerHeight), 0, 0);
  }

  /**
   * Adds three identical watchers, one per field; each checks the whole text after every edit and
   * only recolours it, without blocking input.
   */
  private void setView() {
    // watch text change
    mAq.find(R.id.ResetPasswordCurrentPassword).getEditText().addTextChangedListener(new TextWatcher() {

      @Override
      public void afterTextChanged(Editable s) {

        boolean isValidPassword = ValidationUtil.validatePassword(s.toString());
        mAq.find(R.id.ResetPasswordCurrentPassword).textColor(isValidPassword ? mTextColor : mTextColorRed);
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }
    });
    
    // watch text change
    mAq.find(R.id.ResetPasswordNewPassword).getEditText().addTextChangedListener(new TextWatcher() {

      @Override
      public void afterTextChanged(Editable s) {

        boolean isValidPassword = ValidationUtil.validatePassword(s.toString());
        mAq.find(R.id.ResetPasswordNewPassword).textColor(isValidPassword ? mTextColor : mTextColorRed);
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }
    });

    // watch text change
    mAq.find(R.id.ResetPasswordConformPassword).getEditText().addTextChangedListener(new TextWatcher() {

      @Override
      public void afterTextChanged(Editable s) {

        boolean isValidPassword = ValidationUtil.validatePassword(s.toString());
        mAq.find(R.id.ResetPasswordConformPassword).textColor(isValidPassword ? mTextColor : mTextColorRed);
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }
    });
  }

  /**
   * Reads all three fields at submit time. For example, new "abc1" with confirm "abd1" gives
   * isSameValue false, so the mismatch message is shown even if a field is also invalid. Only when
   * all four checks pass is the request sent.
   */
  private void postPassword() {
    String currentPass = mAq.find(R.id.ResetPasswordCurrentPassword).getText().toString();
    String newPass = mAq.find(R.id.ResetPasswordNewPassword).getText().toString();
    String confirmPass = mAq.find(R.id.ResetPasswordConformPassword).getText().toString();
    boolean isSameValue = newPass.equals(confirmPass);
    boolean isValidCurrent = ValidationUtil.validatePassword(currentPass);
    boolean isValidPassword = ValidationUtil.validatePassword(newPass);
    boolean isValidConfirm = ValidationUtil.validatePassword(confirmPass);

    if (isSameValue && isValidCurrent && isValidPassword && isValidConfirm) {
      CommonCallback<JSONObject> callback = new CommonCallback<JSONObject>(new CommonCallback.ApiCallbackListener<JSONObject>() {

        @Override
        public void onPost(JSONObject json, AjaxStatus status, int id) {
          BaseActivity act = ResetPasswordActivity.this;

          // On 200 an empty result Intent is returned with RESULT_OK so the caller can confirm the
          // change.
          if (status.getCode() == 200) {
            Intent data = new Intent();
            setResult(RESULT_OK, data);
            finish();
          } else {
            // 403 shows the password-change error; every other status, failed connections
            // included, shows the generic network error.
            if (status.getCode() == 403) {
              new EasyDialog(ResetPasswordActivity.this, act.getString(R.string.PassChangeError)).show();
            } else {
              new EasyDialog(ResetPasswordActivity.this, act.getString(R.string.AlertNetworkErrorMessage)).show();
            }
          }
        }
      });
      // Turns off the callback's alert option; onPost shows its own dialog for each failure code.
      callback.setIsShowAlert(false);

      ApiMeProfile apiProfile = new ApiMeProfile(this);
      // The new password comes first and the current one second.
      apiProfile.updatePassword(newPass, currentPass, callback);

    } else {
      String message = (!isSameValue) ? getString(R.string.PassChangeError2) : getString(R.string.AlertInvalidPasswordMessage);
      new EasyDialog(this, message).show();
    }

  }

  @Override
  public void clickHeaderLeft(View view) {
    // Finishing without setResult leaves the caller with RESULT_CANCELED.
    finish();
  }

  @Override
  public void clickHeaderRight(View view) {
    postPassword();
  }

}
