/*
 * Obtains a GCM registration token, hands it to the server or to local storage, and passes
 * incoming pushes to NotifyHelper. updateId first checks for Play Services. It then reuses the
 * stored token unless that token is missing or was saved under another app version. Otherwise
 * registerInBackground fetches a new token off the main thread, and setId stores or sends it.
 */
package com.brividex.mechikaboola.app.helper;

import android.content.Intent;
import android.os.AsyncTask;

import com.brividex.mechikaboola.app.App;
import com.brividex.mechikaboola.app.Loga;
import com.brividex.mechikaboola.app.api.ApiClear;
import com.brividex.mechikaboola.app.api.ApiUpdate;
import com.brividex.mechikaboola.app.util.DeviceUtil;
import com.brividex.mechikaboola.app.util.SharedUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * GCMを制御するヘルパ。
 */
public class GCMHelper
{
    /** プロジェクト設定から確認したID */
    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    
    public static void updateId()
    {
        // Without Play Services nothing is registered.
        if (checkPlayServices())
        {
            String regid = getRegistrationId();
            if (regid.isEmpty()) 
            {
                registerInBackground();
            }	
        } 
    }
    
    /**
     * GCMデバイストークン保存
     * @param regid : GCMデバイストークン
     */
    public static void setId(String regid) 
    {
		// Null or empty tokens are ignored, including the empty string returned after a failed
		// registration.
		if(regid != null && !regid.equals("")) 
		{
			// ログイン済
	    	if(App.isLogin()) 
	    	{
	    		ApiUpdate api = new ApiUpdate();
    			// When the user is logged in, the token goes to the server through ApiUpdate.
    			api.updateGcm(regid);
	    	}
	    	// ログインなし
	    	else 
	    	{
	    		// When the user is not logged in, the token and the current app version are saved
	    		// so that getRegistrationId can return them on the next updateId.
	    		// ApiClear.clearGcmToken is then called.
	    		SharedUtil.setAppVersion(DeviceUtil.getAppVersion());
	    		SharedUtil.setGCMId(regid);
	    		
	    		// GCMトークンをクリア
	    		ApiClear api = new ApiClear();
	    		api.clearGcmToken();
	    	}
		}
    }
    
    /**
     * GCM受信
     * @param intent : インテント
     */
	public static void receiveMessage(Intent intent) 
	{
        Loga.d("receiveMessage");
		if(intent != null) 
		{
			NotifyHelper.forGcm(intent);
		}
	}
    
    /**
     * Google Play Servicesが使用可能か確認。
     * @return 使用可能
     */
    public static boolean checkPlayServices() 
    {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(App.context);
        return resultCode == ConnectionResult.SUCCESS;
    }

    /**
     * デバイストークン取得
     * @return デバイストークン
     */
	public static String getRegistrationId() 
	{
	    String regid = SharedUtil.getGCMId();

	    // この値が空の文字列、発見されていない登録ID。
	    if (regid.isEmpty()) 
	    {
	        Loga.i("Registration not found.");
	        return "";
	    }
	
		// アプリケーションのバージョンが変化する時は更新する。
	    int registeredVersion = SharedUtil.getAppVersion();
	    int currentVersion = DeviceUtil.getAppVersion();
	    // A token saved under another version counts as missing. For example, stored version 12
	    // against current version 13 returns an empty string, so updateId registers again.
	    if (registeredVersion != currentVersion) 
	    {
	        Loga.i("App version changed.");
	        return "";
	    }
	    return regid;
	}

	/**
	 * デバイストークン登録
	 */
    private static void registerInBackground() 
    {
        new AsyncTask<Void, Void, String>() 
        {
            @Override
            protected String doInBackground(Void... params) 
            {
            	String msg = "";
                try 
                {
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(App.context);
                    // register blocks on the network, which is why it runs in doInBackground. On
                    // IOException an empty string is returned, and there is no retry.
                    String regid = gcm.register(SENDER_ID);
                    msg = regid;
                    Loga.i("Device registered: regId = " + msg);
                } catch (IOException ex) 
                {
                    msg = "";
                    Loga.i("Device registered: regId = " + msg);
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) 
            {
                // onPostExecute runs on the main thread, so setId and its API calls start from
                // there.
                setId(msg);
            }

        }.execute(null, null, null);
    }
}
