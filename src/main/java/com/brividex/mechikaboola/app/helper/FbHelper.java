/*
 * Wraps the Facebook SDK's Session for login, logout, publish permission and posting links to the
 * user's feed. Most methods start from getSession, which reuses the active session, restores one
 * from the token cache or creates an unopened one, and makes the result active in every case. The
 * goFacebook methods start FacebookActivity for a result under FACEBOOK_ACTIVITY, passing an
 * action type and a URL. Publish permission results go to a single static listener that must be
 * set before getPublishPermission is called. The instance post keeps its activity in a field for
 * the asynchronous callback.
 */
package com.brividex.mechikaboola.app.helper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.App;
import com.brividex.mechikaboola.app.AppConsts;
import com.brividex.mechikaboola.app.Loga;
import com.brividex.mechikaboola.app.activity.DialogActivity;
import com.brividex.mechikaboola.app.activity.social.FacebookActivity;
import com.brividex.mechikaboola.app.ui.EasyDialog;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;

public class FbHelper 
{
	/** 投稿元アクティビティー */
	private FacebookActivity mActivity;
	/** Facebookアクティビティーリクエストコード */
	public static final int FACEBOOK_ACTIVITY = 4444;
	/** アクティビティータイプ、ユーザID取得 */
	public static final int ACTION_TYPE_GET_USER_ID = 1;
	/** アクティビティータイプ、パブリック権限取得 */
	public static final int ACTION_TYPE_GET_PUBLISH_PERMISSION = 2;
	/** アクティビティータイプ、投稿 */
	public static final int ACTION_TYPE_POST = 3;
	/** パブリック権限判断のキーワード */
	private static final String PERMISSION = "publish_actions";

	/**
	 * Read permissions asked for at login. The publish permission is requested separately in
	 * getPublishPermission.
	 */
	private static final List<String> PERMISSIONS = new ArrayList<String>()
	{
	{
        // This is double-brace initialization: the instance block of an anonymous ArrayList
        // subclass fills the list once, when the class loads.
        add("email");
        add("user_friends");
        add("public_profile");
    }};
	
	/** Facebook公開許可が更新された時のリスナー */
	private static PublishPermissionListener mListener;
	/**
	 * Facebook共有
	 * FacebookのシェアページをURLで開く
	 * @param content 共有したいURL
	 */
	public static void openDirectShare(String content) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // Encoded, so the shared address's own query string stays part of the u parameter.
        String urlToShare = "https://www.facebook.com/sharer/sharer.php?u=" + Uri.encode(content);

        Intent fb = new Intent(Intent.ACTION_VIEW,Uri.parse(urlToShare));
        // NEW_TASK is needed because the activity is started from the application context rather
        // than from an Activity.
        fb.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        App.context.startActivity(fb);
	}
	
	/** Facebook公開許可が取得された時のリスナー */
	public interface PublishPermissionListener extends EventListener {
		/**
		 * Facebook公開許可が取得された時の処理
		 * @param isPermission ステータス
		 */	
		void onPublishPermission(boolean isPermission);
	}
	
	/**
	 * リスナーを設定する
	 * @param listener リスナー
	 */
	public static void setPublishPermissionListener(PublishPermissionListener listener) {
		// Only one listener is held at a time. A later call replaces it, and the static field
		// keeps it referenced until then.
		mListener = listener;
	}

	/**
	 * Facebookアクティビティーに行って、ユーザIDを取得する
	 * @param activity 表
	 */
	public static void goFacebookForGetUserId(Activity activity) {
		goFacebookActivity(activity, FbHelper.ACTION_TYPE_GET_USER_ID, "");
	}
	
	/**
	 * Facebookアクティビティーに行って、パブリック権限を取得する
	 * @param activity 表
	 */
	public static void goFacebookForGetPublishPermission(Activity activity) {
		goFacebookActivity(activity, FbHelper.ACTION_TYPE_GET_PUBLISH_PERMISSION, "");
	}
	
	/**
	 * Facebookアクティビティーに行って、投稿する
	 * @param activity 表
	 * @param url シェアしたURL
	 */
	public static void goFacebookForPost(Activity activity, String url) {
		goFacebookActivity(activity, FbHelper.ACTION_TYPE_POST, url);
	}
	
	/**
	 * The type is passed through unchecked, with an empty URL.
	 */
	public static void goFacebookForPostForUnlock(Activity activity,int type) {
		goFacebookActivity(activity, type, "");
	}
	
	/**
	 * Facebookアクティビティーを呼び出す
	 * @param activity 表
	 * @param type アクティビティータイプ
	 * @param url シェアしたURL
	 */
	private static void goFacebookActivity(Activity activity,int type,String url) {
		// インテントを取得
		Intent i = new Intent(activity, FacebookActivity.class);
		// The result comes back to the calling activity's onActivityResult with request code
		// FACEBOOK_ACTIVITY.
		i.putExtra("type", type);
		i.putExtra("url", url);

		// モードレス起動
		activity.startActivityForResult(i,FACEBOOK_ACTIVITY);
	}

	/**
	 * Facebookセッションを取得
	 * @return Facebookセション
	 */
	public static Session getSession() {
		
		// Falls back from the current session to the cached one, then to a new unopened one, so
		// this never returns null. Setting the result active on every call makes the next call
		// take the first branch.
		Session session = Session.getActiveSession();
        // セッションを取得
        if (session == null) {
            session = Session.openActiveSessionFromCache(App.context);
        }

        // まだない場合は、新たに作成する。
        if (session == null) {
            session = new Session(App.context);
        }
        Session.setActiveSession(session);
        
        return session;
	}
	
	/**
	 * Facebookログインの状態
	 * @return Facebookログインの状態
	 */
	public static boolean isLogin() {
		
	    Session session = getSession();
	
	    // A session just created in getSession is not opened, so this is false until login
	    // completes.
	    return session.isOpened();
	}

	/**
	 * パブリック権限が取得されたか
	 * @return 取得されたか
	 */
	public static boolean hasPublishPermission() {
		
		Session session = getSession();
		
		if(session != null) {
			List<String> list = session.getPermissions();
			// Permission is judged only by whether publish_actions appears in the session's
			// granted list.
			if (list.contains(PERMISSION)) {
				return true;
			}
			else {
				return false;
			}
		}
		
		return false;
	}
	
	/**
	 * パブリック権限の取得
	 * @param activity 表
	 */
	public static void getPublishPermission(Activity activity) {
		
		Session session = FbHelper.getSession();

		// Only an opened session can ask for more permissions; otherwise the listener is told
		// false at once.
		if (session != null && session.isOpened()) {

			// The callback is added before the request so that the state change caused by the
			// request reaches it. It removes itself on that change, so a later request or state
			// change does not call it again.
			session.addCallback(new Session.StatusCallback() {

				@Override
				public void call(Session session, SessionState state, Exception exception) {
					session.removeCallback(this);
					Loga.d(state.toString() + "getPublishPermission");
					
					boolean result = false;
					// Success needs both no error and the permission actually granted, so a user
					// who declines yields false.
					if(exception == null && session.getPermissions().contains(PERMISSION)) {
						updateSession(session);
						result = true;
					}
					
					if(mListener != null) {
						mListener.onPublishPermission(result);
					}
				}
			});

			Session.NewPermissionsRequest request = new Session.NewPermissionsRequest(activity, PERMISSION);
			session.requestNewPublishPermissions(request);
		}
		else {
			if(mListener != null) {
				mListener.onPublishPermission(false);
			}
		}
	}
	
	/**
	 * ログアウト
	 */
	public static void logout() {

		Session session = getSession();
		
		if(!session.isClosed()) {
			// Clearing the token information as well as closing the session keeps getSession from
			// restoring this login from the cache later.
			session.closeAndClearTokenInformation();
		}
	}

	/**
	 * ログイン
	 * @param activity 表
	 * @param callback コールバック
	 */
	public static void login(Activity activity,Session.StatusCallback callback) {
		
		Session session = getSession();

		// An opened or closed session cannot be opened again, so openActiveSession replaces it and
		// shows the login UI if needed. In the other states, a new session is built from the
		// activity, made active, and opened for read with the callback and PERMISSIONS on the
		// request.
		if (session.isOpened() || session.isClosed()) {

			Session.openActiveSession(activity, true, PERMISSIONS, callback);
		}
		else {

			Session.OpenRequest request = new Session.OpenRequest(activity);
			request.setCallback(callback);
			request.setPermissions(PERMISSIONS);

			Session s = new Session.Builder(activity).build();
			Session.setActiveSession(s);
			s.openForRead(request);
		}
	}
	
	/**
	 * ログインセッションを更新
	 * @param session Facebookセション
	 */
	public static void updateSession(Session session) {

        if (session != null) {
            Session.setActiveSession(session);
        }
	}

	/** ユーザデータを取得 */
	public static void getUserData(Request.GraphUserCallback callback) {
		
		Session session = getSession();
		
		// The request runs asynchronously, and the callback receives the user or an error when it
		// completes.
		Request.newMeRequest(session, callback).executeAsync();;
	}
	
	/**
	 * アクセストークンを取得
	 * @return アクセストークン
	 */
	public static String getAccessToken() {
		
		String token = null;
		
		Session session = getSession();
		
        // The token stays null when the session is not opened.
        if (session.isOpened()) 
        {
        	token = session.getAccessToken();
        }
        
		return token;
	}

	/**
	 * ポスト
	 * @param postText　ポスト内容
	 */
	public static void post(String postText) {
		

		Loga.i("== == == == == == == == post");

		// With AppConsts.isABC set, the text is handed to DialogActivity with type 3000 instead of
		// being posted. NEW_TASK is required because App.context is not an Activity.
		if(AppConsts.isABC) 		{
			Intent intent = new Intent();
			intent.setClass(App.context, DialogActivity.class);

			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("type", 3000);

			intent.putExtra("url", postText);
			   
			App.context.startActivity(intent);
		} else {
	        Session session = getSession();
	
	        // Without publish permission nothing is posted and the caller is not told. Failures
	        // inside the request are only logged.
	        if ((session != null) && hasPublishPermission()) {
	        	
        		Request.Callback callback = new Request.Callback() {

					@Override
					public void onCompleted(Response response) {
		
					    FacebookRequestError error = response.getError();
					    
					    if (error != null) {
							Loga.e(error.getErrorMessage());
						}
					}
        		};
        			
			    Bundle params = new Bundle();
			    // The text is sent as the link parameter of a POST to me/feed.
			    params.putString("link", postText);
			
			    Request request = new Request(session, "me/feed",params,HttpMethod.POST,callback);
			
			    RequestAsyncTask task = new RequestAsyncTask(request);
			    task.execute();
	        }
		}
	}

	/**
	 * ポスト
	 * @param postText ポスト内容
	 * @param activity アクティビティー
	 */
	public void post(String postText,final FacebookActivity activity) {
		// The activity is kept in a field so the asynchronous callback can reach it after this
		// method returns.
		mActivity = activity;
		
        Session session = getSession();

        if (session != null && hasPublishPermission()) {
        	
    		Request.Callback callback = new Request.Callback() {

				@Override
				public void onCompleted(Response response) {
					
					// The progress is closed before the outcome is checked, so it disappears on
					// success and failure alike.
					mActivity.closeProgress();
					
				    FacebookRequestError error = response.getError();
				    
				    if (error != null) {
						Loga.e(error.getErrorMessage());
						
						new EasyDialog(mActivity, mActivity.getString(R.string.AlertShareFbError), true).show();
					} else {
						// On success the activity reports RESULT_OK with an empty intent and
						// finishes; on error it stays open behind the dialog.
						Intent i = new Intent();
			    		mActivity.setResult(Activity.RESULT_OK, i);
			    		mActivity.finish();
					}
				}
    		};
    			
		    Bundle params = new Bundle();
		    params.putString("link", postText);
		
		    Request request = new Request(session, "me/feed",params,HttpMethod.POST,callback);
		    
		    RequestAsyncTask task = new RequestAsyncTask(request);
		    task.execute();
        } else {
        	// 権限ない
        	new EasyDialog(activity,activity.getString(R.string.AlertSocialConnectErrorMessage), true).show();
		}
	}
}
