/*
 * Reports app, locale and hardware facts, and handles the device ID and temporary camera image
 * kept in SharedUtil. getDeviceId builds an ID once, hashes it with getHash and caches it, so
 * later calls return the stored value. getCameraTempImagePath and clearTmpImage handle a camera
 * result and always clear the stored temporary image URI after use.
 */
package com.brividex.mechikaboola.app.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.brividex.mechikaboola.app.App;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Random;

public class DeviceUtil {

	/**
	 * Falls back to "0.0" if the app's own package can't be found.
	 */
	public static String getVersionName() {
		String ret = "0.0";
		PackageInfo packageInfo;
		try {
			packageInfo = App.context.getPackageManager().getPackageInfo(App.context.getPackageName(), PackageManager.GET_META_DATA);
			ret = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return ret;
	}
	/**
	 * Falls back to 0 if the package lookup fails.
	 */
	public static int getAppVersion() {
		int ret = 0;
		PackageInfo packageInfo;
		try {
			packageInfo = App.context.getPackageManager().getPackageInfo(App.context.getPackageName(), PackageManager.GET_META_DATA);
			ret = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return ret;
	}
	
	public static String getLocale() {
		Locale locale = App.context.getResources().getConfiguration().locale;
		
		return locale.toString();
	}
	
	/**
	 * Compares the full Locale.toString() form, so only the exact "ja_JP" matches, and a bare "ja"
	 * does not.
	 */
	public static boolean isJapanese() {
		return getLocale().equals("ja_JP");
	}
	
	public static String getMaker() {
		return Build.BRAND;
	}
	
	public static String getModel() {
		return Build.MODEL;
	}
	
	public static String getOsType() {
		return "android";
	}
	
	/**
	 * A cached ID in SharedUtil wins. Otherwise the ANDROID_ID and the telephony device ID are
	 * joined, hashed and stored, so the value stays the same on later calls.
	 */
	public static String getDeviceId() {
		String ret = SharedUtil.getDeviceId();
		if(ret == null) {
			String androidId = Settings.Secure.getString(App.context.getContentResolver(), Settings.Secure.ANDROID_ID); 
			if(androidId == null) {
				androidId = String.valueOf(new Random());
			}
			TelephonyManager telManager =(TelephonyManager)App.context.getSystemService(Context.TELEPHONY_SERVICE); 
	        String phoneId = telManager.getDeviceId();
	        if(phoneId == null) {
	        	phoneId = String.valueOf(new Random());
	        }
	        String baseId = androidId + phoneId;
	        ret = DeviceUtil.getHash(baseId);
	        SharedUtil.setDeviceId(ret);
		}
        
		return ret;
	}
	
    /**
     * Returns the SHA-1 of the UTF-8 bytes as upper-case hex, two digits per byte, so always 40
     * characters.
     */
    public static String getHash(String stringToHash) {
    	MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

    	byte[] result = null;
		try {
			result = md.digest(stringToHash.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
    	
    	StringBuilder sb = new StringBuilder();
    	for (byte b : result) {
    		sb.append(String.format("%02X", b));
    	}
    	

    	return sb.toString();
	}
    
	/**
	 * Returns null after deleting the temporary image when the camera was cancelled. On success it
	 * prefers the URI in the result intent, falling back to the stored temporary URI. Either way
	 * the stored URI is removed.
	 */
	public static Uri getCameraTempImagePath(int resultCode, Intent data) {
		Uri uri = null;
		if(resultCode != Activity.RESULT_OK) {
			DeviceUtil.clearTmpImage();
			uri = null;
		} else {
			if(data != null && data.getData() != null) {
				uri = data.getData();
			} else {
				uri = Uri.parse(SharedUtil.getTmpCameraImageUri());
			}
			SharedUtil.removeTmpCameraImageUri();
		}
		
		return uri;
	}
	
	/**
	 * Delete errors are ignored so the stored URI is still removed afterwards.
	 */
	private static void clearTmpImage() {
		Uri tmpUri = Uri.parse(SharedUtil.getTmpCameraImageUri());
		if(tmpUri != null) {
			ContentResolver contentResolver = App.context.getContentResolver();
			try{
				contentResolver.delete(tmpUri , null , null);
			} catch (Exception e) {
			}
			SharedUtil.removeTmpCameraImageUri();
		}
	}
}
