// Replacement for android.support.v4.app.NotificationCompat: the served support-v4 r7 jar has no
// build(), styles or actions (newer than r7). This source class shadows the jar's class (sources are
// compiled before the classpath is searched, and target/classes comes before the jar at run time).
// Every call hands on to android.app.Notification.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

public class NotificationCompat {

	public static abstract class Style {
		abstract Notification.Style toFramework();
	}

	public static class BigTextStyle extends Style {
		private CharSequence text;

		public BigTextStyle bigText(CharSequence cs) {
			text = cs;
			return this;
		}

		Notification.Style toFramework() {
			return new Notification.BigTextStyle().bigText(text);
		}
	}

	public static class BigPictureStyle extends Style {
		private Bitmap picture;
		private CharSequence title, summary;

		public BigPictureStyle bigPicture(Bitmap b) {
			picture = b;
			return this;
		}

		public BigPictureStyle setBigContentTitle(CharSequence cs) {
			title = cs;
			return this;
		}

		public BigPictureStyle setSummaryText(CharSequence cs) {
			summary = cs;
			return this;
		}

		Notification.Style toFramework() {
			return new Notification.BigPictureStyle().bigPicture(picture).setBigContentTitle(title).setSummaryText(summary);
		}
	}

	/**
	 * Each setter and build pass straight to android.app.Notification.Builder. The support
	 * library's builder also runs on older Android versions, but here setPriority, addAction,
	 * setStyle and build require API 16.
	 */
	public static class Builder {
		private final Notification.Builder b;
		private Style style;

		public Builder(Context context) {
			b = new Notification.Builder(context);
		}

		public Builder setSmallIcon(int icon) { b.setSmallIcon(icon); return this; }

		public Builder setTicker(CharSequence tickerText) { b.setTicker(tickerText); return this; }

		public Builder setWhen(long when) { b.setWhen(when); return this; }

		public Builder setContentTitle(CharSequence title) { b.setContentTitle(title); return this; }

		public Builder setContentText(CharSequence text) { b.setContentText(text); return this; }

		public Builder setContentIntent(PendingIntent intent) { b.setContentIntent(intent); return this; }

		public Builder setAutoCancel(boolean autoCancel) { b.setAutoCancel(autoCancel); return this; }

		public Builder setDefaults(int defaults) { b.setDefaults(defaults); return this; }

		public Builder setVibrate(long[] pattern) { b.setVibrate(pattern); return this; }

		public Builder setSound(Uri sound) { b.setSound(sound); return this; }

		public Builder setLights(int argb, int onMs, int offMs) { b.setLights(argb, onMs, offMs); return this; }

		public Builder setPriority(int pri) { b.setPriority(pri); return this; }

		public Builder addAction(int icon, CharSequence title, PendingIntent intent) {
			b.addAction(icon, title, intent);
			return this;
		}

		public Builder setStyle(Style s) {
			style = s;
			return this;
		}

		public Notification build() {
			if (style != null) b.setStyle(style.toFramework());
			return b.build();
		}
	}
}
