/*
 * Posts the app's notifications. The instance methods manage a foreground service's generation
 * progress. forGenerate must run first, because it creates mBuilder and mNotifyManager, which the
 * update, ticker, close, completed and delete methods reuse. All of these use GENERATE_ID, so each
 * call replaces the same notification. forGcm parses a push intent's extras and, by numeric type,
 * builds a one-shot PendingIntent for the target screen; every push ends in notifyBig, which posts
 * a big-text notification under a time-based id so that separate pushes show separately.
 */
package com.brividex.mechikaboola.app.helper;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.App;
import com.brividex.mechikaboola.app.Loga;
import com.brividex.mechikaboola.app.MainActivity;
import com.brividex.mechikaboola.app.activity.album.AlbumDetailListActivity;
import com.brividex.mechikaboola.app.activity.home.HomeActivity;
import com.brividex.mechikaboola.app.activity.profile.ProfileActivity;
import com.brividex.mechikaboola.app.activity.timeLine.HotTimeLineActivity;
import com.brividex.mechikaboola.app.activity.timeLine.OneTimeLineActivity;
import com.brividex.mechikaboola.app.activity.webPage.WebPageActivity;
import com.brividex.mechikaboola.app.util.BadgeUtil;

/**
 * 通知クラス。
 */
public class NotifyHelper
{
	/** フォアグランドの識別ID */
	private static final int FOREGROUND_ID = 44444444;

    /** ノウティフィケイションマネージャ */
    private NotificationManager mNotifyManager;
    /** 生成進捗通知の識別ID */
    private final int GENERATE_ID = 222222222;

    /**
     * This builder is null until forGenerate runs. Later calls change the same builder, so a
     * ticker or progress set earlier stays in every rebuilt notification.
     */
    private NotificationCompat.Builder mBuilder;
    
	/** フォアグランドを設定する */
	public void setForeground(Service foregroundService, String message) {

		Context context = App.context;

		Intent intent = new Intent();

		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setClass(context, HomeActivity.class);

		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
		PendingIntent.FLAG_ONE_SHOT);

		Notification notification = null;

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
		
		notificationBuilder
			.setSmallIcon(R.drawable.ic_stat_notify)	// startForeground needs a small icon
			.setContentText(message)					// サブテキスト
			.setWhen(0);							// 時刻を表示しない
		notificationBuilder.setOngoing(true);					// スワイプ許可しません。
		notificationBuilder.setAutoCancel(false);				// 直ちに消えるしません。
		
		notification = notificationBuilder.build();

		// FOREGROUND_ID is separate from GENERATE_ID so this notification and the progress one do
		// not replace each other.
		foregroundService.startForeground(FOREGROUND_ID, notification);
	}

	/**
	 * 生成進捗を開始する
	 * @param foregroundService サービス
	 */
	public void forGenerate(Service foregroundService) {

		Context context = App.context;

	    Intent intent = new Intent();
	    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    intent.setClass(context, HomeActivity.class);

	    // FLAG_ONE_SHOT lets the tap fire only once; after that the pending intent is cancelled.
	    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
	    PendingIntent.FLAG_ONE_SHOT);

		Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);

		// ノウティフィケイションマネージャを取得する。
		mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// ビルダで値をセッティング。
		mBuilder = new NotificationCompat.Builder(context);
		mBuilder.setContentTitle(context.getString(R.string.app_name)).setLargeIcon(icon)
	      .setSmallIcon(R.drawable.ic_stat_notify).setContentIntent(contentIntent);

		Notification notification = mBuilder.build();

		// Posting through startForeground under GENERATE_ID lets the later notify calls with the
		// same id update this foreground notification in place.
		foregroundService.startForeground(GENERATE_ID, notification);
	}

	/**
	 * 進捗を更新する
	 * @param max 合計
	 * @param current 現在の進捗
	 */
	public void forGenerateUpdateProgress(int max,int current) {

		// 進捗の更新
		mBuilder.setProgress(max, current, false);

		// 通知
		mNotifyManager.notify(GENERATE_ID, mBuilder.build());
	}

	/**
	 * 進捗タイプを無限にする
	 */
	public void forGenerateChangeProgressType() {

		// プログレスバータイプの変更
		mBuilder.setProgress(0, 0, true /* 無限 */);

		// 通知
		mNotifyManager.notify(GENERATE_ID, mBuilder.build());
	}

	/**
	 * 進捗を閉じる
	 */
	public void forGenerateCloseProgress() {

		// プログレスバーを消す
		mBuilder.setProgress(0, 0, false);

		// 通知
		mNotifyManager.notify(GENERATE_ID, mBuilder.build());
	}

	/**
	 * ティッカー表示更新
	 * @param message ティッカー文字
	 */
	public void forGenerateUpdateTicker(String message) {

		// ティッカーと本文の変更
		mBuilder.setTicker(message)
        		.setContentText(message);

		// 通知
		mNotifyManager.notify(GENERATE_ID, mBuilder.build());
	}

	/**
	 * 完了
	 * @param movieId 映画ID
	 */
	public void forGenerateCompleted(int movieId) {

        // The progress notification is removed first. Completion is then announced like a movie
        // push, under a new time-based id, and tapping it opens OneTimeLineActivity for the movie.
        mNotifyManager.cancel(GENERATE_ID);

		// 案内を出す
		Context context = App.context;
		String message = context.getString(R.string.MovieProgressEnd);

		forGcmMovie(message, movieId);
	}

	/** 削除 */
	public void forGenerateDel() {
	    mNotifyManager.cancel(GENERATE_ID);
	}

	/**
	 * エラー通知
	 * @param message メッセージ
	 */
	public void forGenerateError(String message) {
	    // The error reuses GENERATE_ID, so it takes the progress notification's slot and a later
	    // forGenerateDel removes it too. Tapping it opens MainActivity.
	    forGenerateDel();
	    
	    Context context = App.context;
	    
	    Intent intent = new Intent();
	    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    intent.setClass(context, MainActivity.class);

	    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
	    PendingIntent.FLAG_ONE_SHOT);
	    
		notifyBig(message, GENERATE_ID, contentIntent);
	}

	/**
	 * プッシュ通知
	 * @param intent GCMからのインテント
	 */
	public static void forGcm(Intent intent)
	{
      if (intent != null)
      {
          int type;
          String mes = "";
          String id = "";
          
          try 
          {
   			  // A missing or non-numeric type throws, and so does a bad badge value. In either
   			  // case the catch prints the trace and no notification is shown.
   			  type = Integer.parseInt(intent.getStringExtra("type"));
    		  mes = intent.getStringExtra("mes");
    		  id = intent.getStringExtra("id");
    		  
    		  // バッジ更新
    		  if(intent.hasExtra("badge")) 
    		  {
    			  // The badge is updated before the type is checked, so it changes even when no
    			  // notification follows.
    			  int count = Integer.parseInt(intent.getStringExtra("badge"));
    			  BadgeUtil.updateBadgeFromGCM(count);
    		  }
    	  } 
          catch (Exception e) 
          {
   				e.printStackTrace();
   				return;
   		  }
   		  
   		  Loga.d("type:" + type + " mes:" + mes + " id:" + id);
   		  // Type 0, or a missing mes or id, shows nothing. The id must be present even for types 3
   		  // and 6, which do not use it.
   		  if(type != 0 && mes!=null && id != null) 
    	  {
	    	  switch (type) 
	    	  {
	    	  	case 1:
	    		  	// The id is parsed outside the try block, so a non-numeric id for types 1, 2
	    		  	// and 5 throws NumberFormatException out of forGcm.
	    		  	forGcmProfile(mes, Integer.parseInt(id));
	    		  	break;
	    	  	case 2:
	    		  	forGcmMovie(mes, Integer.parseInt(id));
	    		  	break;
	    	  	case 3:
	    		  	forGcmHot(mes);
	    		  	break;
	    	  	case 4:
	    		  	forGcmWeb(mes, id);
	    		  	break;
	    	  	case 5:
	    		  	forGcmAlbum(mes, Integer.parseInt(id));
	    		  	break;
	    	  	case 6:
	    		  	forGcmStore(mes);
	    		  	break;
	    	  	default:
	    		  	// Any other type, including negative ones, opens MainActivity.
	    		  	forGcmEtc(mes);
	    		  	break;
	    	  }
    	  }
      }
	}

	/**
	 * プロフィールアクティビティーに走って
	 * @param mes メッセージ
	 * @param userId ユーザID
	 */
	private static void forGcmProfile(String mes, int userId) {

		Context context = App.context;
		// The same time-based value serves as both the PendingIntent request code and the
		// notification id. Each push therefore gets its own intent extras and does not replace an
		// earlier notification.
		int pendingId = NotifyHelper.getPendingId();
		
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setClass(context, ProfileActivity.class);

		// ユーザデータ
		intent.putExtra("userId", userId);

		PendingIntent contentIntent = PendingIntent.getActivity(context, pendingId, intent,
				PendingIntent.FLAG_ONE_SHOT);

		notifyBig(mes, pendingId, contentIntent);
	}

	/**
	 * 1つのタイムラインを実行
	 * @param mes メッセージ
	 * @param movieId 映画ID
	 */
	private static void forGcmMovie(String mes, int movieId) {

		Context context = App.context;
		int pendingId = NotifyHelper.getPendingId();
		
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setClass(context, OneTimeLineActivity.class);

		// 映画データ
		intent.putExtra("movieId", movieId);

		PendingIntent contentIntent = PendingIntent.getActivity(context, pendingId, intent,
				PendingIntent.FLAG_ONE_SHOT);

		notifyBig(mes, pendingId, contentIntent);
	}

	/**
	 * HOTタイムラインに走って
	 * @param mes メッセージ
	 */
	private static void forGcmHot(String mes) {

		Context context = App.context;
		int pendingId = NotifyHelper.getPendingId();
		
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setClass(context, HotTimeLineActivity.class);

		PendingIntent contentIntent = PendingIntent.getActivity(context, pendingId, intent,
				PendingIntent.FLAG_ONE_SHOT);
		
		notifyBig(mes, pendingId, contentIntent);
	}

	/**
	 * WEBに走って
	 * @param mes メッセージ
	 * @param url URL
	 */
	private static void forGcmWeb(String mes, String url) {

		Context context = App.context;
		int pendingId = NotifyHelper.getPendingId();
		
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setClass(context, WebPageActivity.class);

		// 入れる値
		intent.putExtra("title", context.getString(R.string.HeaderAnnounceTitle));
		// For type 4, the push's id extra carries the URL to open.
		intent.putExtra("url", url);

		PendingIntent contentIntent = PendingIntent.getActivity(context, pendingId, intent,
				PendingIntent.FLAG_ONE_SHOT);

		notifyBig(mes, pendingId, contentIntent);
	}

	/**
	 * アルバムに走って
	 * @param mes メッセージ
	 * @param albumId アルバムID
	 */
	private static void forGcmAlbum(String mes, int albumId) {

		Context context = App.context;
		int pendingId = NotifyHelper.getPendingId();
		
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setClass(context, AlbumDetailListActivity.class);

		// アルバムデータ
		intent.putExtra("albumId", albumId);

		PendingIntent contentIntent = PendingIntent.getActivity(context, pendingId, intent,
				PendingIntent.FLAG_ONE_SHOT);

		notifyBig(mes, pendingId, contentIntent);
	}

	/**
	 * ストアのトップに走って
	 * @param mes メッセージ
	 */
	private static void forGcmStore(String mes) {
		
		int pendingId = NotifyHelper.getPendingId();
		
		String appId = App.context.getPackageName();

		// Points the store app at this app's own package name.
		Uri uri = Uri.parse("market://details?id=" + appId);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		PendingIntent contentIntent = PendingIntent.getActivity(App.context, pendingId, intent,
				PendingIntent.FLAG_ONE_SHOT);

		notifyBig(mes, pendingId, contentIntent);
	}

	/**
	 * スプラッシュに走って
	 * @param mes メッセージ
	 */
	private static void forGcmEtc(String mes) {
		
		Context context = App.context;
		int pendingId = NotifyHelper.getPendingId();
		
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setClass(context, MainActivity.class);

		PendingIntent contentIntent = PendingIntent.getActivity(context, pendingId, intent,
				PendingIntent.FLAG_ONE_SHOT);

		notifyBig(mes, pendingId, contentIntent);
	}

	/**
	 * 共通通知
	 * @param mes メッセージ
	 * @param pendingId pendingIntentのID
	 * @param contentIntent タップ時に実行されるインテント
	 */
	@SuppressWarnings("deprecation")
	private static void notifyBig(String mes, int pendingId, PendingIntent contentIntent) {

		Context context = App.context;

		Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);

		String title = context.getString(R.string.app_name);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
		mBuilder.setContentIntent(contentIntent);
		mBuilder.setTicker(mes);
		mBuilder.setContentTitle(title);
		mBuilder.setContentText(mes);
		mBuilder.setLargeIcon(icon);
		mBuilder.setSmallIcon(R.drawable.ic_stat_notify);
		mBuilder.setWhen(System.currentTimeMillis());
		// Tapping removes the notification as well as firing the one-shot intent.
		mBuilder.setAutoCancel(true);

		// The big-text style shows the full message when the notification is expanded, where the
		// plain content text may be truncated.
		NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(mBuilder);
		bigTextStyle.setBigContentTitle(title);
		bigTextStyle.bigText(mes);

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// Building through the style applies it on top of mBuilder's settings, and the
		// notification id is the caller's pendingId.
		notificationManager.notify(pendingId, bigTextStyle.build());
	}

	/**
	 * 現在時刻からPendingIntentのIDを取得
	 * @return PendingIntentのID
	 */
	private static int getPendingId() {
		
	    long timeInMillis = System.currentTimeMillis();
	    // The modulo keeps the value within int range. For example, 5000000000 ms gives 5000000000
	    // - 2 × 2147483647 = 705032706. Two pushes in the same millisecond get the same id, so the
	    // second replaces the first.
	    return (int) (timeInMillis % Integer.MAX_VALUE);
	}
}
