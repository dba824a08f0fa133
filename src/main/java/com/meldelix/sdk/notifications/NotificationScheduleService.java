/*
 * Reacts to each start of the service. A boot-completed start only reschedules the next queued
 * notification. Any other start carries a stored notification's fields as intent extras keyed by
 * the NotificationDatabase column names; it posts that notification, deletes its row and then
 * schedules the next one. Rich notifications with an image key go through the
 * downloadNotificationImage task on API 16 and up, which hands its two bitmaps to
 * SystemNotificationChannel.onNotifImageDownloaded once it finishes. Without an image key, the
 * notification is shown at once through SystemNotificationChannel.notify.
 */
package com.meldelix.sdk.notifications;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import com.meldelix.core.util.Log;
import com.meldelix.game.GameActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class NotificationScheduleService extends Service {

	private static final String TAG = "NotificationScheduleService";
	
	/**
	 * Returning null means clients cannot bind; the service only does work through onStartCommand.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		String intentAction = intent.getAction();
		
		// After a reboot nothing fires the stored rows on its own, so the boot path only
		// reschedules from what is still in the database.
		if(Intent.ACTION_BOOT_COMPLETED.equals(intentAction)) {
			Thread thread = new Thread(new Runnable() {
				public void run() {
					SystemNotificationChannel.scheduleNextNotification(NotificationScheduleService.this);
					stopSelf();
				}
			});
			// run() executes the Runnable on the calling thread, so scheduling and stopSelf finish
			// before onStartCommand returns.
			thread.run();
		} else {
			// if we didnt get an intent from bootcomplete we need to figure out
			// what we got and then schedule the next notification;
			postandDeleteNotification(intent);
		}
		// The return value comes from Service itself rather than a chosen restart mode.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * The extras mirror one database row: _id, title, content, ticker, time_millis, icon_id,
	 * user_data, send_key, incentive and rich_pn_key.
	 */
	private void postandDeleteNotification(Intent intent) {
		final Bundle bundle = intent.getExtras();
			
		// Only an intent carrying _id is posted; without it the method skips straight to
		// rescheduling below.
		if( bundle.containsKey(NotificationDatabase.Columns._ID) ) {
			
			Log.d(TAG, "bundle = " + bundle);
			Log.d(TAG, "timeMillis " + bundle.getLong(NotificationDatabase.Columns.TIME_MILLIS));
			Log.d(TAG, "icon " + bundle.getInt(NotificationDatabase.Columns.ICON_ID));
			Log.d(TAG, "ticker: " + bundle.getString(NotificationDatabase.Columns.TICKER));
			Log.d(TAG, "title: " + bundle.getString(NotificationDatabase.Columns.TITLE));
			Log.d(TAG, "content: " + bundle.getString(NotificationDatabase.Columns.CONTENT));
			Log.d(TAG, "notifID: " + bundle.getInt(NotificationDatabase.Columns._ID));
			Log.d(TAG, "userdata: " + bundle.getString(NotificationDatabase.Columns.USER_DATA));
			Log.d(TAG, "sendKey: " + bundle.getString(NotificationDatabase.Columns.SEND_KEY));
			Log.d(TAG, "incentiveKey: " + bundle.getString(NotificationDatabase.Columns.INCENTIVE_KEY));
			String richPNImageKey = bundle.getString(NotificationDatabase.Columns.RICH_PN_IMAGE);
			Log.d(TAG, "richPNImageKey: " + richPNImageKey);
			
			
			// Both a null and an empty image key fall through to the plain notification, as does
			// any device below SDK 16.
			if(richPNImageKey != null && !richPNImageKey.isEmpty() && android.os.Build.VERSION.SDK_INT >= 16){
				// We only request Rich Notif Images on Jellybean and Above
				//Initiate download for the notification image
				downloadNotificationImage downloader = new downloadNotificationImage(this,
																					bundle.getInt(NotificationDatabase.Columns.ICON_ID),
																					bundle.getString(NotificationDatabase.Columns.TITLE),
																					bundle.getString(NotificationDatabase.Columns.CONTENT),
																					bundle.getString(NotificationDatabase.Columns.TICKER),
																					richPNImageKey,
																					bundle.getInt(NotificationDatabase.Columns._ID),
																					bundle.getString(NotificationDatabase.Columns.USER_DATA),
																					bundle.getString(NotificationDatabase.Columns.SEND_KEY),
																					bundle.getString(NotificationDatabase.Columns.INCENTIVE_KEY));
				downloader.execute();
			}
			else {
				// Missing int extras read as 0 from the Bundle, so an absent icon id reaches
				// notify as 0.
				SystemNotificationChannel.notify(this, bundle.getInt(NotificationDatabase.Columns.ICON_ID), bundle.getString(NotificationDatabase.Columns.TITLE), 
											 bundle.getString(NotificationDatabase.Columns.CONTENT), bundle.getString(NotificationDatabase.Columns.TICKER), 
											 bundle.getInt(NotificationDatabase.Columns._ID), bundle.getString(NotificationDatabase.Columns.USER_DATA),
											 bundle.getString(NotificationDatabase.Columns.SEND_KEY), bundle.getString(NotificationDatabase.Columns.INCENTIVE_KEY));
			}
		}
		
		// This runs after posting on both paths, so the image task may still be running when the
		// row is deleted and stopSelf is called.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				if(bundle.containsKey(NotificationDatabase.Columns._ID)) {
					
					// delete the notification so we don't get past this time
					NotificationDatabase nDB = new NotificationDatabase(NotificationScheduleService.this);
					try {
						nDB.open();
						// The intent's _id equals the notifId primary key, so exactly that one row
						// is removed.
						nDB.deleteNotification(bundle.getInt(NotificationDatabase.Columns._ID));
					} catch (SQLException e) {
						Log.e(TAG,"SQLException caught: " + e.getMessage());
					} finally {
						nDB.close();
					}
				}

				// The fired row is already gone from the table when the next notification is
				// scheduled.
				SystemNotificationChannel.scheduleNextNotification(NotificationScheduleService.this);
				stopSelf();
			}
		});
		thread.run();
	}
	
	
	/**
	 * Loads a collapsed and an expanded bitmap on a background thread, then builds the rich
	 * notification on the main thread.
	 */
	public class downloadNotificationImage extends AsyncTask< Void, Void,Void > {

		/**
		 * Either bitmap stays null if its download or decode fails, and onPostExecute passes it on
		 * as null.
		 */
		private Bitmap collapsedImage;
		private Bitmap expandedImage;
		private Context context;
		private int iconId;
		private String titleText;
		private String contentText;
		private String tickerText;
		private String richPNImage;
		private int notifId;
		private String userData;
		private String sendKey;
		private String incentive;

		public downloadNotificationImage(Context context, int iconId,
				String titleText, String contentText, String tickerText,
				String richPNImage, int notifId,String userData, String sendKey, String incentive) {
			this.context = context;
			this.iconId = iconId;
			this.titleText = titleText;
			this.contentText = contentText;
			this.tickerText = tickerText;
			this.richPNImage = richPNImage;
			this.notifId = notifId;
			this.userData = userData;
			this.sendKey = sendKey;
			this.incentive = incentive;
			Log.d(TAG, "downloadNotificationImage");
		}


		@Override
		protected Void doInBackground(Void... params) {
			
			Log.d(TAG, "doInBackground");
			InputStream inputCollapsed;
			InputStream inputExpanded;
			try {
				URL urlCollapsed = new URL(richPNImage+"_collapsed.png");
				URL urlExpanded = new URL(richPNImage+"_expanded.png");
				
				// if running in AMZN package context
				if (GameActivity.isADMLibraryAvailable()) {
					// The "_amazon_" suffixes replace the plain ones when GameActivity reports the
					// ADM library as available.
					urlCollapsed = new URL(richPNImage+"_amazon_collapsed.png");
					urlExpanded = new URL(richPNImage+"_amazon_expanded.png");
				}
				
				// The collapsed image is fetched fully before the expanded connection is opened.
				HttpURLConnection connectionCollapsed = (HttpURLConnection)urlCollapsed.openConnection();
				connectionCollapsed.setDoInput(true);
				connectionCollapsed.connect();
				inputCollapsed = connectionCollapsed.getInputStream();
				collapsedImage = BitmapFactory.decodeStream(inputCollapsed);

				HttpURLConnection connectionExpanded = (HttpURLConnection)urlExpanded.openConnection();
				connectionExpanded.setDoInput(true);
				connectionExpanded.connect();
				inputExpanded = connectionExpanded.getInputStream();
				expandedImage = BitmapFactory.decodeStream(inputExpanded);

			} catch (MalformedURLException e) {
				e.printStackTrace();
				try {
					
					// A key with no URL scheme, such as "promo", makes new URL throw, so the same
					// key is looked up as bundled drawables "promo_collapsed" and
					// "promo_expanded".
					Resources resources = context.getResources();
					
					String collapsedImageName = richPNImage+"_collapsed";
					String expandedImageName = richPNImage+"_expanded";
					
					// if running in AMZN package context
					if (GameActivity.isADMLibraryAvailable()) {
						collapsedImageName = richPNImage+"_amazon_collapsed";
						expandedImageName = richPNImage+"_amazon_expanded";
					}
					
					// getIdentifier returns 0 when no drawable has that name, and decoding id 0
					// leaves the bitmap without an image.
					int collapsedImageResId = resources.getIdentifier(collapsedImageName, "drawable",context.getPackageName());
					int expandedImageResId = resources.getIdentifier(expandedImageName, "drawable",context.getPackageName());
					collapsedImage = BitmapFactory.decodeResource(context.getResources(), collapsedImageResId);
					expandedImage = BitmapFactory.decodeResource(context.getResources(), expandedImageResId);


				} catch (Exception ex){
					ex.printStackTrace();
				}

			} catch (IOException e) {
				// A network or HTTP failure keeps whatever bitmap was decoded before it, and the
				// notification is still posted.
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void parameter) {
			// Called on the main thread after doInBackground, whether or not any image was
			// obtained.
			Log.d(TAG, "onPostExecute");
			//show the custom notification
			SystemNotificationChannel.onNotifImageDownloaded(context, iconId, titleText, contentText, tickerText, collapsedImage, expandedImage, notifId, userData, sendKey, incentive);
		}
	}
	

}
