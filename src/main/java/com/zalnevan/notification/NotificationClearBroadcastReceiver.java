/*
 * Empties the shared notification list when a channel notification carrying this delete intent is
 * dismissed.
 */
package com.zalnevan.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationClearBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		MyNotificationManager.notifications.clear();
	}
}
