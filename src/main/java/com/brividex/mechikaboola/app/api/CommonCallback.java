/*
 * Wraps an AQuery AjaxCallback. When a request finishes, callback logs the status and response,
 * then checks the status code and opens DialogActivity with an error type unless alerts were
 * turned off. It then passes the result to the ApiCallbackListener together with the id set by
 * setId. The error screen is started before the listener runs, and the listener is called on
 * failure as well.
 */
package com.brividex.mechikaboola.app.api;

import android.content.Intent;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.brividex.mechikaboola.app.App;
import com.brividex.mechikaboola.app.Loga;
import com.brividex.mechikaboola.app.activity.DialogActivity;
import com.brividex.mechikaboola.app.util.SharedUtil;

import java.net.HttpURLConnection;
import java.util.EventListener;

/**
 * 共通コールバッククラス
 *
 */
public class CommonCallback<T> extends AjaxCallback<T> {

    private ApiCallbackListener<T> mListener = null;
    private boolean isShowAlert = true;

    private int mId = 0;

    public CommonCallback() {

    }

    public CommonCallback(ApiCallbackListener<T> listener) {
        mListener = listener;
    }

    public void setListener(ApiCallbackListener<T> listener) {
        mListener = listener;
    }

    /**
     * timeoutを変更する
     *
     * @param time
     */
    public void setTimeoutTime(int time) {
        // AjaxCallback.setTimeout is a static setter, so the value is not tied to this callback
        // instance.
        AjaxCallback.setTimeout(time);
    }

    /**
     * ステータスコードは共通処理するが、個別にエラー表示する場合に使用する
     *
     * @param bool
     */
    public void setIsShowAlert(boolean bool) {
        isShowAlert = bool;
    }

    /*
     * (非 Javadoc)
     * @see com.androidquery.callback.AbstractAjaxCallback#callback(java.lang.String, java.lang.Object, com.androidquery.callback.AjaxStatus)
     */
    @Override
    public void callback(String url, T object, AjaxStatus status) {
        // クエリ文字列にトークンが含まれるためログには出さない
        String logUrl = (url != null && url.indexOf('?') >= 0) ? url.substring(0, url.indexOf('?')) : url;
        // The URL is logged without its query, so "…/user/search?q=a&token=x" appears as
        // "…/user/search".
        Loga.i("code:" + status.getCode()
        + " url:" + logUrl
        + " mes:" + status.getMessage());
        if (object != null) Loga.i("json:" + object.toString());

        if (isShowAlert) {
            // With isShowAlert false, neither the offline check nor the status check runs, and
            // error handling is left to the listener.
            checkStatusCode(status.getCode());
        }
        if (mListener != null) {
            // object can be null, as the guard above allows, and it is passed on unchanged.
            mListener.onPost(object, status, mId);
        }
    }

    public void setId(int id){
        mId = id;
    }

    public int getId(){
        return mId;
    }

    /*
     * ステータスコードを確認してエラーがあればエラー画面に遷移させる
     *
     * @param code
     * @return
     */
    private boolean checkStatusCode(int code) {
        boolean isSuccess = false;

        // Being offline takes priority, so type 9999 is shown whatever the status code was.
        if (App.isOnline() == false) {

            Intent intent = new Intent();
            intent.setClass(App.context, DialogActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("type", 9999);
            App.context.startActivity(intent);

        } else {

            // The maintenance flag is cleared on every online response and set again only for 503.
            SharedUtil.setMaintenanceError(false);

            switch (code) {
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                goError(401);
                break;
            case HttpURLConnection.HTTP_FORBIDDEN:
                goError(403);
                break;
            case HttpURLConnection.HTTP_NOT_FOUND:
                goError(404);
                break;
            case HttpURLConnection.HTTP_UNAVAILABLE:
                SharedUtil.setMaintenanceError(true);
                goError(503);
                break;
            case HttpURLConnection.HTTP_VERSION:
                goError(505);
                break;
            case HttpURLConnection.HTTP_OK:
                isSuccess = true;
                break;
            // Only 200 counts as success; any code not listed, including other 2xx codes such as
            // 201, maps to error type 500.
            default:
                goError(500);
                break;
            }
        }
        return isSuccess;
    }

    /*
     * エラー画面に遷移させる
     * @param type
     */
    private void goError(int type) {
        Intent intent = new Intent();
        intent.setClass(App.context, DialogActivity.class);
        // NEW_TASK is needed because the activity is started from the application context rather
        // than from an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("type", type);
        App.context.startActivity(intent);
    }

    /**
     * The id passed is the value from setId, which lets one listener tell several requests apart.
     */
    public interface ApiCallbackListener<T> extends EventListener {

        public void onPost(T object, AjaxStatus status ,int id);

    }
}
