/*
 * Registers a new account. post, postWithFb and postWithTw store any social credentials in fields,
 * then doPost sends the name, mail, password, invite id, device info and an optional square icon
 * to signup. The callback turns error codes into dialogs. On success it stores the user's id,
 * token, icon, name and ticket count through SharedUtil and opens RecommendListActivity.
 * preTwitter and preFacebook post social tokens to their own endpoints and leave the response to
 * the caller's callback.
 */
package com.brividex.mechikaboola.app.api;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;

import com.androidquery.callback.AjaxStatus;
import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.Consts;
import com.brividex.mechikaboola.app.activity.userList.RecommendListActivity;
import com.brividex.mechikaboola.app.ui.EasyDialog;
import com.brividex.mechikaboola.app.util.ImageUtil;
import com.brividex.mechikaboola.app.util.SharedUtil;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiSignUp extends BaseApi {

	/**
	 * True from doPost until the signup callback runs.
	 */
	public boolean isRunning = false;
	private final String URL = Consts.API.getDomain() + "signup";
	private final String URL_PRE_TW = Consts.API.getDomain() + "twitter";
	private final String URL_PRE_FB = Consts.API.getDomain() + "facebook";
	private String mName = "";
	private String mAccessToken = null;
	private String mToken = null;
	private String mSecret = null;
	private FragmentActivity mActivity;

	public void post(FragmentActivity activity, String name, String mail, String password, Bitmap icon, String inviteId) {

		doPost(activity, name, mail, password, icon, inviteId);
	}

	public void postWithFb(FragmentActivity activity, String name, String mail, String password, Bitmap icon, String accessToken, String inviteId) {
		// Kept in a field because setParams reads it, rather than taking it as an argument.
		mAccessToken = accessToken;

		doPost(activity, name, mail, password, icon, inviteId);
	}

	public void postWithTw(FragmentActivity activity, String name, String mail, String password, Bitmap icon, String token, String secret, String inviteId) {
		mToken = token;
		mSecret = secret;

		doPost(activity, name, mail, password, icon, inviteId);
	}

	private void doPost(FragmentActivity activity, String name, String mail, String password, Bitmap icon, String inviteId) {
		isRunning = true;
		mName = name;
		// The activity is stored for the callback, which shows dialogs on it and starts the next
		// screen from it.
		mActivity = activity;

		setActivity(activity);
		postObject(URL, setParams(name, mail, password, icon, inviteId), setCallback(inviteId));
	}

	private Map<String, Object> setParams(String name, String mail, String password, Bitmap icon, String inviteId) {
		Map<String, Object> params = getParamsWithDeviceInfo();

		params.put("name", name);
		params.put("password", password);
		params.put("refer", inviteId);
		params.put("mail", mail);

		// A Facebook token takes precedence: when mAccessToken is set, Twitter credentials are not
		// sent. Twitter credentials are sent only when both token and secret are non-null.
		if (mAccessToken != null) {
			params.put("fb_token", mAccessToken);
		} else if ((mToken != null) && (mSecret != null)) {
			params.put("tw_token", mToken);
			params.put("tw_secret", mSecret);
		}
		if (icon != null) {
			int w = icon.getWidth();
			int h = icon.getHeight();
			// The side of the square is the shorter edge, so a 640x480 icon gives 480.
			int sq = (w < h) ? w : h;
			// Bitmap.copy hands makeSquareBmp a new ARGB_8888 bitmap rather than the caller's
			// icon.
			Bitmap bmp = ImageUtil.makeSquareBmp(icon.copy(Bitmap.Config.ARGB_8888, false), sq, false);
			params.put("pic", ImageUtil.BitmapToByteArray(bmp));
		}

		return params;
	}

	private CommonCallback<JSONObject> setCallback(final String inviteId) {
		CommonCallback<JSONObject> callback = new CommonCallback<>(new CommonCallback.ApiCallbackListener<JSONObject>() {
			@Override
			public void onPost(JSONObject ret, AjaxStatus status, int retId) {
				isRunning = false;

                // 409 means the user already exists, 400 means the input did not match, and 404
                // shows the invite-error message formatted with inviteId. Any other non-200 code,
                // or an empty body, shows the generic error.
                if (status.getCode() == 409) {
                    new EasyDialog(mActivity, mActivity.getString(R.string.AlertUserExistMessage)).show();
                    return;
                } else if (status.getCode() == 400) {
                    new EasyDialog(mActivity, mActivity.getString(R.string.AlertInputMishitMessage)).show();
                    return;
                } else if (status.getCode() == 404) {
                    new EasyDialog(mActivity, mActivity.getString(R.string.RegisterInvieteErrorAlert, inviteId)).show();
                    return;
                } else if (status.getCode() != 200) {
					new EasyDialog(mActivity, mActivity.getString(R.string.AlertWebViewErrorMessage)).show();
					return;
				} else if (ret == null) {
					new EasyDialog(mActivity, mActivity.getString(R.string.AlertWebViewErrorMessage)).show();
					return;
				} else if (!ret.has("token") || !ret.has("id")) {
					return;
				}
                String id = "";
				String token = "";
				String icon = "";
				String ticket;
                try {
                    id = ret.getString("id");
                    token = ret.getString("token");
                    // "icon" and "ticket" are also required. All four values are read before any
                    // SharedUtil write, so a missing key shows the error and stores nothing.
                    icon = ret.getString("icon");
                    ticket = ret.getString("ticket");
                } catch (JSONException e) {
                    new EasyDialog(mActivity, mActivity.getString(R.string.AlertWebViewErrorMessage)).show();
					return;
				}

				SharedUtil.setUserId(id);
				SharedUtil.setUserToken(token);
				SharedUtil.setUserIcon(icon);
				SharedUtil.setUserName(mName);
				// A new account starts with an empty profile.
				SharedUtil.setUserProfile("");
                SharedUtil.setUserDataForUpdateCheck();
                // The ticket value must be an integer string, because parseInt throws on anything
                // else after the values above are already saved.
                SharedUtil.setTicketNum(Integer.parseInt(ticket));

                Intent i = new Intent(mActivity, RecommendListActivity.class);
                mActivity.startActivity(i);
			}
		});
		// The default alert is off because onPost shows its own dialogs.
		callback.setIsShowAlert(false);

		return callback;
	}

	public void preTwitter(String token, String secret, CommonCallback<JSONObject> callback) {
		Map<String, Object> params = getParamsWithDeviceInfo();
		params.put("tw_token", token);
		params.put("tw_secret", secret);

		postObject(URL_PRE_TW, params, callback);
	}

	public void preFacebook(String token, CommonCallback<JSONObject> callback) {
		Map<String, Object> params = getParamsWithDeviceInfo();
		params.put("fb_token", token);

		postObject(URL_PRE_FB, params, callback);
	}
}
