/*
 * Saves the refreshed FCM registration token, and then the app version, to shared preferences each
 * time Firebase reports a token change.
 */
package com.zalnevan.firebase;

import com.zalnevan.Common;
import com.zalnevan.widget.myLog;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    private static final String TAG = MyFirebaseInstanceIDService.class.getSimpleName();
	
	public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";

	@Override
	public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        myLog.d(TAG, "*** FCM token = " + refreshedToken);
        
        // store the token in the shared preferences
        Common.saveSharedPreferences(PROPERTY_REG_ID, true, refreshedToken, getApplicationContext());
		
        // Stored right after the token under its own key, so both values come from the same
        // refresh.
        Common.saveSharedPreferences(PROPERTY_APP_VERSION, true, Common.getAppVersion(getApplicationContext()), getApplicationContext());
	}
}
