/*
 * Empties the shared MyNotificationManager.notifications collection whenever this receiver gets a
 * broadcast, whatever its action.
 */
package com.zalnevan.firebase;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalnevan.notification.MyNotificationManager;

public class NotificationClearBroadcastReceiver extends BroadcastReceiver  {

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		//Notification을 지운다.
		MyNotificationManager.notifications.clear();
	}

}
