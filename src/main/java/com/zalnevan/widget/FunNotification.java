/*
 * Posts a status-bar notification for a message, and shows a picture fetched from the web when one
 * can be decoded. FunNotificationAction hands the id, title, text, link and image address to a
 * background task. The task downloads the image and builds a big-picture notification, or falls
 * back to a big-text notification with a share action. Each builder picks the tap target from the
 * link's scheme text and wraps it in a back stack through getNotificationPendingIntent. It posts
 * under the id cut to int, so a repeated id replaces the earlier notification.
 */
package com.zalnevan.widget;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;

import com.zalnevan.CKMain;
import com.zalnevan.Common;
import com.zalnevan.R;
import com.zalnevan.webview.ADView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class FunNotification
{
	private static String TAG	= FunNotification.class.getSimpleName();

	Context mContext = null;
	/**
	 * Vibration timing in milliseconds, alternating off and on: start at once, buzz 200, pause
	 * 500, buzz 200.
	 */
	long[] vibePattern = {0, 200, 500, 200};

	public FunNotification(Context context)
	{
		mContext = context;
	}

	/**
	 * Returns at once. The id travels as a decimal string because the task takes only String
	 * parameters, and doInBackground parses it back. The parameter order must match the indices
	 * read there: id, title, message, link, image address.
	 */
	public void FunNotificationAction(long kid, String _title, String _msg, String _url, String _imgUrl)
	{
		new sendNotificationTask(mContext).execute(String.valueOf(kid), _title, _msg, _url, _imgUrl);		
	}

	/**
	 * Builds the text-only notification. The message fills an expandable big-text view. Besides
	 * the tap target it carries two actions: a share chooser, and the same target again under the
	 * open-browser label.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void sendNotification(Context context, long kid, String title, String msg, String url)
	{
		NotificationManager notiManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		myLog.d(TAG, "=================");
		myLog.d(TAG, "title:"+title);
		myLog.d(TAG, "msg:"+msg);
		myLog.d(TAG, "url:"+url);
		myLog.d(TAG, "=================");

		Intent i = null;

		if (TextUtils.isEmpty(url))
		{
			i = new Intent(context, CKMain.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

			i.putExtra("noti_msg", msg);
			i.putExtra("noti_url", url);
		}
		else if (url.contains("tel:"))
		{
			// ACTION_CALL with the parsed tel: URI; no flags are set on this intent.
			i = new Intent(Intent.ACTION_CALL, Uri.parse(url));
		}
		else if (url.contains("market:"))
		{
			i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		else if (url.contains("http://") || url.contains("https://"))
		{
			i = new Intent(context, ADView.class);
			i.putExtra("QUERY", url);
			// KID carries the id together with Common.NOTIFICATION_ID; the image variant passes
			// the bare id instead.
			i.putExtra("KID", Common.NOTIFICATION_ID + kid);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_MULTIPLE_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		}

		if(i==null)
		{
			i = new Intent(context, CKMain.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		}

		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_SUBJECT, title);
		share.putExtra(Intent.EXTRA_TITLE, title);
		// The shared text is the message and the link on two lines.
		share.putExtra(Intent.EXTRA_TEXT, msg+"\n"+url);

		// The notification id also serves as the request code for the share chooser.
		PendingIntent sharePendingIntent
				= PendingIntent.getActivity(context, (int) kid, Intent.createChooser(share,
				context.getResources().getString(R.string.share_name)), PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder mNotificationBuilder = new NotificationCompat.Builder(context)
																				.setSmallIcon(R.drawable.icons_mono_72_2)
																				.setTicker(title)
																				.setContentTitle(title)
																				.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
																				.setContentText(msg)
																				.setAutoCancel(true)
																				.setDefaults(Notification.DEFAULT_ALL)
																				.setVibrate(vibePattern)
																				;
		// Fetches the PendingIntent for this id and stack and cancels it. Any earlier token under
		// the same request code stops working, and the calls below register a fresh one holding
		// the current extras.
		getNotificationPendingIntent(context, i, kid).cancel();

		mNotificationBuilder.addAction(R.drawable.icon_share, context.getResources().getString(R.string.share_name), sharePendingIntent)
							.addAction(R.drawable.icon_open_browser, context.getResources().getString(R.string.open_browser), getNotificationPendingIntent(context, i, kid))
							.setContentIntent(getNotificationPendingIntent(context, i, kid))
							;

		// (int) kid keeps the low 32 bits of the id; notifying again with the same value replaces
		// the visible notification.
		notiManager.notify((int)kid, mNotificationBuilder.build());
	}


	/**
	 * Picture variant at maximum priority. Its only action is the open-browser target. The
	 * big-picture style is attached after the actions, with the message as summary text under the
	 * image.
	 */
	private void sendNotification(Context context, long kid, String title, String msg, String url, String imgUrl, Bitmap bmImg)
	{
		NotificationManager notiManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		myLog.d(TAG, "=================");
		myLog.d(TAG, "title:"+title);
		myLog.d(TAG, "msg:"+msg);
		myLog.d(TAG, "url:"+url);
		myLog.d(TAG, "imgurl:"+imgUrl);
		myLog.d(TAG, "=================");

		Intent i = null;

		if (TextUtils.isEmpty(url))
		{
			i = new Intent(context, CKMain.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			i.putExtra("noti_msg", msg);
			i.putExtra("noti_url", url);
			i.putExtra("noti_imgurl", imgUrl);
		}
		else if (url.contains("tel:"))
		{
			i = new Intent(Intent.ACTION_CALL, Uri.parse(url));
		}
		else if (url.contains("market:"))
		{
			i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		else if (url.contains("http://") || url.contains("https://"))
		{
			i = new Intent(context, ADView.class);
			i.putExtra("QUERY", url);
			i.putExtra("KID", Common.NOTIFICATION_ID + kid);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_MULTIPLE_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		}

		if(i==null)
		{
			i = new Intent(context, CKMain.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}

		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_SUBJECT, title);
		share.putExtra(Intent.EXTRA_TITLE, title);
		share.putExtra(Intent.EXTRA_TEXT, msg+"\n"+url);

		PendingIntent sharePendingIntent
				= PendingIntent.getActivity(context, (int) kid, Intent.createChooser(share,
				context.getResources().getString(R.string.share_name)), PendingIntent.FLAG_UPDATE_CURRENT);


		NotificationCompat.Builder mNotificationBuilder = new NotificationCompat.Builder(context)
																				.setSmallIcon(R.drawable.icons_mono_72_2)
																				.setTicker(title)
																				.setContentTitle(title)
																				.setContentText(msg)
																				.setPriority(Notification.PRIORITY_MAX)
																				.setAutoCancel(true)
																				.setDefaults(Notification.DEFAULT_ALL)
																				.setVibrate(vibePattern)
																				;
		getNotificationPendingIntent(context, i, kid).cancel();

		mNotificationBuilder.addAction(R.drawable.icon_open_browser, context.getResources().getString(R.string.open_browser), getNotificationPendingIntent(context, i, kid))
							.setContentIntent(getNotificationPendingIntent(context, i, kid))
							;
		NotificationCompat.BigPictureStyle s =
				new NotificationCompat.BigPictureStyle().bigPicture(bmImg).setBigContentTitle(title).setSummaryText(msg);

		mNotificationBuilder.setStyle(s);

		notiManager.notify((int) kid, mNotificationBuilder.build());
	}

	/**
	 * Called by the task when a bitmap was decoded. Unlike the text variant it asks for low
	 * priority, the default notification sound and blue lights blinking 500 ms on and 500 ms off.
	 * It offers only the open-browser action.
	 */
	private void sendNotificationImg(Context context, long kid, String title, String msg, String url, String imgUrl, Bitmap bmImg)
	{
		NotificationManager notiManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		myLog.d(TAG, "=================");
		myLog.d(TAG, "title:"+title);
		myLog.d(TAG, "msg:"+msg);
		myLog.d(TAG, "url:"+url);
		myLog.d(TAG, "imgurl:"+imgUrl);
		myLog.d(TAG, "=================");

		Intent i = null;

		if (TextUtils.isEmpty(url))
		{
			i = new Intent(context, CKMain.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			i.putExtra("noti_msg", msg);
			i.putExtra("noti_url", url);
			i.putExtra("noti_imgurl", imgUrl);
		}
		else if (url.contains("tel:"))
		{
			i = new Intent(Intent.ACTION_CALL, Uri.parse(url));
		}
		else if (url.contains("market:"))
		{
			i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		else if (url.contains("http://") || url.contains("https://"))
		{
			i = new Intent(context, ADView.class);
			i.putExtra("QUERY", url);
			// Here KID is the bare id, not combined with Common.NOTIFICATION_ID.
			i.putExtra("KID", kid);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_MULTIPLE_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		}

		if(i==null)
		{
			i = new Intent(context, CKMain.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}

		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_SUBJECT, title);
		share.putExtra(Intent.EXTRA_TITLE, title);
		share.putExtra(Intent.EXTRA_TEXT, msg+"\n"+url);

		PendingIntent sharePendingIntent
				= PendingIntent.getActivity(context, (int) kid, Intent.createChooser(share,
				context.getResources().getString(R.string.share_name)), PendingIntent.FLAG_UPDATE_CURRENT);

		Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle()
				.bigPicture(bmImg)
				.setBigContentTitle(title)
				.setSummaryText(msg);

		NotificationCompat.Builder mNotificationBuilder = new NotificationCompat.Builder(context)
																				.setSmallIcon(R.drawable.icons_mono_72_2)
																				.setTicker(title)
																				.setContentTitle(title)
																				.setContentText(msg)
																				.setStyle(style)
																				.setPriority(Notification.PRIORITY_LOW)
																				.setAutoCancel(true)
																				.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
																				.setSound(soundUri)
																				.setLights(Color.BLUE, 500, 500)
																				.setVibrate(vibePattern)
																				;
		getNotificationPendingIntent(context, i, kid).cancel();

		mNotificationBuilder.addAction(R.drawable.icon_open_browser, context.getResources().getString(R.string.open_browser), getNotificationPendingIntent(context, i, kid))
							.setContentIntent(getNotificationPendingIntent(context, i, kid))
							;

		notiManager.notify((int)kid, mNotificationBuilder.build());
	}

	/**
	 * Puts ADView's declared parent activities under the target, whatever the target is, so
	 * pressing back after opening it leads through those parents. The same id and
	 * FLAG_UPDATE_CURRENT mean repeated calls with an equal stack return one token whose extras
	 * are refreshed.
	 */
	private PendingIntent getNotificationPendingIntent(Context context, Intent i, long kid)
	{
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		stackBuilder.addParentStack(ADView.class);
		stackBuilder.addNextIntent(i);

		return stackBuilder.getPendingIntent((int) kid, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Runs the download and the posting off the UI thread; doInBackground fills the fields from
	 * its parameters and only it reads them.
	 */
	private class sendNotificationTask extends AsyncTask<String, Void, Bitmap>
	{
		long kid = 0;
		Context ctx = null;
		String title = null;
		String msg = null;
		String url = null;
		String imgUrl = null;

		public sendNotificationTask(Context context)
		{
			ctx = context;
		}

		@Override
		protected Bitmap doInBackground(String... params)
		{
			Bitmap rBitmap = null;

			if(params.length >= 5)
			{
				// String.valueOf of a long is never empty, so from FunNotificationAction the id
				// always parses back to the caller's value. The current time is used only for an
				// empty first parameter. Empty strings in the other slots become null.
				kid = TextUtils.isEmpty(params[0]) ? System.currentTimeMillis() : Long.parseLong(params[0]);
				title = TextUtils.isEmpty(params[1]) ? null : params[1];
				msg = TextUtils.isEmpty(params[2]) ? null : params[2];
				url = TextUtils.isEmpty(params[3]) ? null : params[3];
				imgUrl = TextUtils.isEmpty(params[4]) ? null : params[4];

				myLog.d(TAG, "imgurl="+imgUrl);
			}

			// A bad address, a network error, or data BitmapFactory cannot decode (it then returns
			// null) all leave rBitmap null, which selects the text notification below.
			if(!TextUtils.isEmpty(imgUrl))
			{
				try
				{
					URL url = new URL(imgUrl);
					HttpURLConnection conn = (HttpURLConnection)url.openConnection();
					conn.setDoInput(true);
					conn.connect();
					InputStream is = conn.getInputStream();
					rBitmap = BitmapFactory.decodeStream(is);
					is.close();
					conn.disconnect();
				}
				catch (MalformedURLException e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}

			// Posting happens here on the background thread; onPostExecute adds nothing.
			if(rBitmap!=null)
			{
				sendNotificationImg(ctx, kid, title, msg, url, imgUrl, rBitmap);
			}
			else
			{
				sendNotification(ctx, kid, title, msg, url);
			}

			return rBitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result)
		{
			super.onPostExecute(result);
		}
	}

	/**
	 * Case-insensitive: "TRUE" and "Both" give true, "yes" or null give false.
	 */
	public static boolean isNotification(String val)
	{
		boolean result = false;

		if(!TextUtils.isEmpty(val) && (val.toLowerCase().equals("true") || val.toLowerCase().equals("both")) )
		{
			result = true;
		}

		return result;
	}

	/**
	 * True only for "both" in any letter case; "true" gives false here although isNotification
	 * accepts it.
	 */
	public static boolean isNotificationBoth(String val)
	{
		boolean result = false;

		if(!TextUtils.isEmpty(val) && val.toLowerCase().equals("both") )
		{
			result = true;
		}

		return result;
	}
}
