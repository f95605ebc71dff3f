/*
 * Handles incoming FCM messages: it reads title and body from the notification part and several
 * keys from the data map. When the app is running, it stores a QueryParams in App and shows
 * notification 1, which opens the foreground activity or the main screen, unless stop_notification
 * is set. It then builds a link from the data keys and hands it to FunNotification, using kid as
 * the notification id. send() posts upstream messages; the sent and error callbacks only log.
 */
package com.zalnevan.firebase;

import android.content.Intent;
import android.text.TextUtils;

import com.zalnevan.App;
import com.zalnevan.CKMain;
import com.zalnevan.Common;
import com.zalnevan.R;
import com.zalnevan.data.QueryParams;
import com.zalnevan.widget.FunNotification;
import com.zalnevan.widget.myLog;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
	private static final String TAG = MyFirebaseMessagingService.class.getSimpleName();
	
	private final String SENDER_ID = "YOUR_SENDER_ID";
	private Random random = new Random();

	public static final String FCM_SERVER_KEY = "YOUR_FCM_SERVER_KEY";
	
	public static final String FCM_DATA_TITLE = "title";
	public static final String FCM_DATA_MESSAGE = "message";
	public static final String FCM_DATA_ACTION = "action";
	
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		myLog.i(TAG, "*** onMessageReceived");
		
		Map<String, String> tempData = remoteMessage.getData();
		
		String kid = "";

		String title = "";
		if (remoteMessage.getNotification() != null) {
			title = remoteMessage.getNotification().getTitle();
		}

		String body = "";
		if (remoteMessage.getNotification() != null) {
			body = remoteMessage.getNotification().getBody();
		}
		
		// Payload is the printed data map and is used below only as a non-empty test.
		String payload = "";
		if (remoteMessage.getData() != null) {
			payload = remoteMessage.getData().toString();
		}
		String action = tempData.get(FCM_DATA_ACTION);
		String k = tempData.get("k");
		String type = tempData.get("type");
		
        // take the action from the data keys when it is missing
        for (Map.Entry<String, String> entry : tempData.entrySet()) {
        	String strKey = Common.getOnlyStrings(entry.getKey());
        	String strValue = entry.getValue();
        	myLog.d(TAG, String.format("*** onMessageReceived KEY : (%s), Value : (%s)", strKey, strValue));
            
        	if (!TextUtils.isEmpty(action) && !"null".equalsIgnoreCase(action))
        		continue;
        	else if(FCM_DATA_ACTION.equalsIgnoreCase(strKey))
        		action = strValue;
        }
		
        // while the app is running, show a notification unless notifications are stopped
        String stop_notification = Common.getSharedPreferencesString("stop_notification", this); 
        
        if (Common.isRunning(this)) {
			myLog.d(TAG, "*** onMessageReceived 1 action: {" + action + "}");
			
			if(!TextUtils.isEmpty(payload)) {
				
                // The title becomes the app name, replacing the message's title; the
                // FunNotification call below also gets this title.
                title = getApplicationContext().getResources().getString(R.string.app_name);
                App.setQueryParams(new QueryParams(title, body, action));
                
            	Intent intent =  callActivityView(App.getQueryParams());
            	// Any non-empty stop_notification value suppresses notification 1, while the
            	// QueryParams is still stored.
            	if (TextUtils.isEmpty(stop_notification)) {
            		Common.showNotification(getApplicationContext(), 1, title, body, intent);
            	} 
			}
			
        }
		
		try {
			kid = tempData.get("kid");
			int notificationId = 0;
			if (TextUtils.isEmpty(kid) == false) {
				// kid becomes the FunNotification id, e.g. "42" gives 42; without kid the id is 0,
				// and a non-numeric kid throws and skips FunNotification.
				notificationId = Integer.parseInt(kid);
			}
			
			String msg = tempData.get("msg");
			String imgurl = tempData.get("imgurl");
			String code = tempData.get("code");
			String url = tempData.get("path");

			String encryptIMEI = Common.getEncIMEI(getApplicationContext());
			if (TextUtils.isEmpty(encryptIMEI)) {
				encryptIMEI = "";
			}
			
			// With path "event" and code "7" the link is the domain + "/event/?" + the encrypted
			// IMEI + "&mission=7"; a missing key appears as the text null.
			String rurl = getResources().getString(R.string.rpad_httpdomain) + "/" + url + "/" + "?" + encryptIMEI
					+ "&mission=" + code;
			new FunNotification(getApplicationContext()).FunNotificationAction(notificationId, title, msg, rurl, imgurl);

		} catch (Exception e) {
			e.printStackTrace();
			
		}
    }
	
	private Intent callActivityView(QueryParams queryParams) {
		myLog.d(TAG, "*** callActivityView: " + queryParams.toString());
		
		// A known foreground activity is brought back to the front; otherwise CKMain starts in a
		// new task with the activities above it cleared.
		Class cls = Common.getForegroundActivityClass(this);
		Intent callIntent = new Intent(getApplicationContext(), CKMain.class);
		if (cls != null) {
			callIntent = new Intent(getApplicationContext(), cls);
			callIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			
		} else {
			callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			callIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
		}
		
		return callIntent;
	}
	
	public void send(HashMap<String, String> pushData) {
		myLog.d(TAG, "*** send: " + pushData.toString());
		
		FirebaseMessaging fm = FirebaseMessaging.getInstance();
		fm.send(new RemoteMessage.Builder(SENDER_ID + "@gcm.googleapis.com")
                .setMessageId(Integer.toString(random.nextInt(9999)))
                .setData(pushData)
                .build());
	}
	
    @Override
    public void onMessageSent(String msgId) {
        myLog.d(TAG, "*** onMessageSent: " + msgId);
    }
    
    @Override
    public void onSendError(String msgId, Exception exception) {
        myLog.e(TAG, "*** onSendError: " + msgId + ", Message: " + exception.getLocalizedMessage());
        exception.printStackTrace();
    }
}
