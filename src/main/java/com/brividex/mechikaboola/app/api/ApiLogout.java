/*
 * Logs the user out by posting to the logout endpoint, then acts in the response handler. It
 * clears the stored session, calls FbHelper.logout only when AppConsts.isMechika is set, calls
 * TwHelper.logout each time, and optionally moves to HomeActivity.
 */
package com.brividex.mechikaboola.app.api;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.androidquery.callback.AjaxStatus;
import com.brividex.mechikaboola.app.AppConsts;
import com.brividex.mechikaboola.app.Consts;
import com.brividex.mechikaboola.app.activity.home.HomeActivity;
import com.brividex.mechikaboola.app.helper.FbHelper;
import com.brividex.mechikaboola.app.helper.TwHelper;
import com.brividex.mechikaboola.app.util.SharedUtil;

import java.util.Map;

import org.json.JSONObject;

public class ApiLogout extends BaseApi {


    private final String URL = Consts.API.getDomain() + "logout";


    private FragmentActivity mActivity;
    /**
     * Set by post and read when the response arrives.
     */
    private boolean mIsMoveHome;


    public ApiLogout(FragmentActivity _activity) {

        mActivity = _activity;
        setActivity(_activity);
    }


    public void post(boolean isMoveHome) {

        mIsMoveHome = isMoveHome;

        Map<String, Object> params = getParams();

        CommonCallback<JSONObject> callback = new CommonCallback<JSONObject>(new CommonCallback.ApiCallbackListener<JSONObject>() {
            @Override
            public void onPost(JSONObject json, AjaxStatus status, int retId) {

                // Local logout runs without looking at json or status.
                SharedUtil.setLogOut();

                if(AppConsts.isMechika)
                    FbHelper.logout();

                TwHelper.logout(mActivity);

                if(mIsMoveHome == true) {
                    Intent i = new Intent(mActivity, HomeActivity.class);
                    // NEW_TASK with CLEAR_TOP brings HomeActivity forward and closes any
                    // activities stacked above an existing instance.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mActivity.startActivity(i);
                }
            }
        });
        callback.setIsShowAlert(false);

        postObject(URL, params, callback);

    }
}
