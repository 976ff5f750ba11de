/*
 * Shared base for the API classes. getParams starts every parameter map with the stored token and
 * service flag; getObject and getArray turn the map into a query string for GET, and postObject
 * sends it as a form body. All three go through one AQuery bound to the application context. They
 * show a progress dialog only when an activity was stored with setActivity and setIsProgress has
 * not turned it off, and they deliver responses to the given CommonCallback.
 */
package com.brividex.mechikaboola.app.api;

import android.app.Dialog;
import android.support.v4.app.FragmentActivity;

import com.androidquery.AQuery;
import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.App;
import com.brividex.mechikaboola.app.AppConsts;
import com.brividex.mechikaboola.app.Loga;
import com.brividex.mechikaboola.app.helper.GCMHelper;
import com.brividex.mechikaboola.app.ui.ProgressDialog;
import com.brividex.mechikaboola.app.util.DeviceUtil;
import com.brividex.mechikaboola.app.util.SharedUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaseApi {

    private AQuery mAq;
    private FragmentActivity mActivity;
    /**
     * Defaults to true, so a progress dialog appears whenever an activity has been set.
     */
    private boolean mIsProgress = true;

    public BaseApi() {
        mAq = new AQuery(App.context);
    }

    /**
     * 共通パラメータを設定する
     *
     * @return
     */
    public Map<String, Object> getParams() {
        Map<String, Object> params = new HashMap<String, Object>();
        // The token key is added only when one is stored, so a missing token leaves the key out
        // rather than sending null.
        if (SharedUtil.getUserToken() != null) {
            params.put("token", SharedUtil.getUserToken());
        }
        if (AppConsts.isABC) {
            params.put("service", "abc");
        }
        return params;
    }

    /**
     * トークンとデバイス情報をパラメータとして設定する
     *
     * @return
     */
    public Map<String, Object> getParamsWithDeviceInfo() {
        Map<String, Object> params = getParams();
        params.put("locale", DeviceUtil.getLocale());
        params.put("device_id", DeviceUtil.getDeviceId());
        params.put("version", DeviceUtil.getVersionName());
        params.put("model", DeviceUtil.getModel());
        params.put("maker", DeviceUtil.getMaker());
        params.put("os", DeviceUtil.getOsType());

        String gcmId = SharedUtil.getGCMId();
        // When the stored GCM id is empty, gcm_token is left out and GCMHelper.updateId is called
        // instead; this request still goes out without the token.
        if (!gcmId.isEmpty()) {
            params.put("gcm_token", gcmId);
        }
        else {
            GCMHelper.updateId();
        }
        return params;
    }

    /**
     * プログレスダイアログの表示用にアクティビティを保存します
     *
     * @param activity
     */
    public void setActivity(FragmentActivity activity) {
        mActivity = activity;
    }

    /**
     * プログレスダイアログの表示を切替する
     * @param bool
     */
    public void setIsProgress(boolean bool){
        this.mIsProgress = bool;
    }
    /**
     * GETでひとつのレコードを取得する。
     */
    public void getObject(String url, Map<String, Object> params, CommonCallback<JSONObject> cb) {
        //通信を行う間、ローングビュー表示
        if (mActivity != null && mIsProgress == true) {
            // GET requests use the loading text, while postObject uses the sending text.
            Dialog pd = ProgressDialog.getDialog(mActivity, mActivity.getString(R.string.CmnPopUpLoading));
            mAq.progress(pd).ajax(url + paramsForGet(params), JSONObject.class, cb);
        } else {
            mAq.ajax(url + paramsForGet(params), JSONObject.class, cb);
        }
    }

    /**
     * GETでレコードのリストを取得する。
     */
    public void getArray(String url, Map<String, Object> params, CommonCallback<JSONArray> cb) {
        //通信を行う間、ローングビュー表示
        if (mActivity != null && mIsProgress == true) {
            Dialog pd = ProgressDialog.getDialog(mActivity, mActivity.getString(R.string.CmnPopUpLoading));
            mAq.progress(pd).ajax(url + paramsForGet(params), JSONArray.class, cb);
        } else {
            mAq.ajax(url + paramsForGet(params), JSONArray.class, cb);
        }
    }

    /**
     * POSTでレコードを登録する。
     */
    public void postObject(String url, Map<String, Object> params, CommonCallback<JSONObject> cb) {
        // トークンはログに出さない
        Map<String, Object> logParams = new HashMap<String, Object>(params);
        // Only the copy loses the token; the map sent below still carries it.
        logParams.remove("token");
        Loga.i(url + " : " + logParams.toString());

        //通信を行う間、ローングビュー表示
        if (mActivity != null && mIsProgress == true) {
            Dialog pd = ProgressDialog.getDialog(mActivity, mActivity.getString(R.string.CmnPopUpSending));
            mAq.progress(pd).ajax(url, params, JSONObject.class, cb);
        } else {
            mAq.ajax(url, params, JSONObject.class, cb);
        }
    }

    /**
     * GETに渡すクエリ文字列を生成する
     *
     * @param params
     * @return
     */
    private String paramsForGet(Map<String, Object> params) {
        // Builds "?k=v&k=v" from the map, encoding each value as UTF-8 form text with keys left as
        // they are. For example, q="a b" and offset="0" give "?q=a+b&offset=0", with keys in
        // HashMap order. Every value must be a String because of the cast, and a null value is
        // written as the text null. An empty map gives an empty string, so the URL goes out bare.
        String str = "";
        for (String key : params.keySet()) {
            String data = (String) params.get(key);
            if (data != null) {
                try {
                    data = URLEncoder.encode(data, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    // UTF-8は常に利用可能
                }
            }
            str += (str.isEmpty()) ? "?" : "&";
            str += key + "=" + data;
        }
        return str;
    }
}
