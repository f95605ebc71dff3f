// Replacement for android.support.v4.app.TaskStackBuilder: the served support-v4 r7 jar has no
// create(Context) (newer than r7). Shadows the jar's class like NotificationCompat here and hands
// on to android.app.TaskStackBuilder.
package android.support.v4.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class TaskStackBuilder {

	private final android.app.TaskStackBuilder b;

	private TaskStackBuilder(Context context) {
		b = android.app.TaskStackBuilder.create(context);
	}

	public static TaskStackBuilder create(Context context) {
		return new TaskStackBuilder(context);
	}

	public TaskStackBuilder addParentStack(Class<?> sourceActivityClass) {
		b.addParentStack(sourceActivityClass);
		return this;
	}

	public TaskStackBuilder addNextIntent(Intent nextIntent) {
		b.addNextIntent(nextIntent);
		return this;
	}

	public PendingIntent getPendingIntent(int requestCode, int flags) {
		return b.getPendingIntent(requestCode, flags);
	}
}
