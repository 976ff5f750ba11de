/*
 * Signs a user in by posting the name and password, with device info, to the login endpoint, then
 * shows a dialog or closes the activity. The response handler treats 400 as bad credentials and
 * any other non-200 code as a general error. Otherwise it hands the body to afterLogin, which
 * stores the token and user fields through SharedUtil. afterLogin is public and static, so it
 * needs no instance.
 */
package com.brividex.mechikaboola.app.api;

import android.support.v4.app.FragmentActivity;

import com.androidquery.callback.AjaxStatus;
import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.Consts;
import com.brividex.mechikaboola.app.ui.EasyDialog;
import com.brividex.mechikaboola.app.util.SharedUtil;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiLogin extends BaseApi {

    private final String URL = Consts.API.getDomain() + "login";


    /**
     * Held so the response handler can show dialogs on this activity and finish it on success.
     */
    private FragmentActivity mActivity;


    public ApiLogin(FragmentActivity _activity) {

        mActivity = _activity;
        setActivity(_activity);
    }


    public void post(String _name, String _pass) {

        doPost(_name, _pass);
    }


    private void doPost(String _name, String _pass) {

        Map<String, Object> params = getParamsWithDeviceInfo();
        params.put("name", _name);
        params.put("password", _pass);

        CommonCallback<JSONObject> callback = new CommonCallback<JSONObject>(new CommonCallback.ApiCallbackListener<JSONObject>() {
            @Override
            public void onPost(JSONObject json, AjaxStatus status, int retId) {

                // The status is checked before the body: 400 shows the login error message, and
                // any code other than 200 shows the general error.
                if(status.getCode() == 400) {
                    new EasyDialog(mActivity, mActivity.getString(R.string.AlertLoginErrorMessage)).show();
                    return;
                }
                else if(status.getCode() != 200) {
                    new EasyDialog(mActivity, mActivity.getString(R.string.AlertWebViewErrorMessage)).show();
                    return;
                }

                if(json != null) {
                    // The activity closes only when afterLogin returns true; a null body or a
                    // false result falls through to the general error dialog.
                    if(afterLogin(json)) {

                        mActivity.finish();
                        return;
                    }
                }

                new EasyDialog(mActivity, mActivity.getString(R.string.AlertWebViewErrorMessage)).show();
            }
        });
        callback.setIsShowAlert(false);

        postObject(URL, params, callback);
    }



    public static boolean afterLogin(JSONObject _json) {

        try {
            // Needs token plus either users or user. If both are present, user wins because it is
            // read second.
            if(_json.has("token") && (_json.has("users") || _json.has("user"))) {

                JSONObject user = null;

                if(_json.has("users")) {
                    user = _json.getJSONObject("users");
                }

                if(_json.has("user")) {
                    user = _json.getJSONObject("user");
                }

                // Without an id nothing is stored and false is returned. Otherwise name, icon, url
                // and profile are read with getString; if one is missing, the JSONException is
                // caught below and false is returned, while fields already set stay set.
                if(user.has("id")) {

                    SharedUtil.setUserToken(_json.getString("token"));
                    SharedUtil.setUserId(user.getString("id"));
                    SharedUtil.setUserName(user.getString("name"));
                    SharedUtil.setUserIcon(user.getString("icon"));
                    SharedUtil.setUserUrl(user.getString("url"));
                    SharedUtil.setUserProfile(user.getString("profile"));

                    if(user.has("mail"))  SharedUtil.setUserMail(user.getString("mail"));

                    SharedUtil.setUserDataForUpdateCheck();

                    if(_json.has("ticket")) {
                        // The ticket count arrives as a string and is parsed to an int.
                        SharedUtil.setTicketNum(Integer.parseInt(_json.getString("ticket")));
                    }

                    return true;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }
}
