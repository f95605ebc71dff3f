// Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.FirebaseMessaging.
// Upstream messages go to Google's servers, which cannot be reached here: send() drops them.
package com.google.firebase.messaging;

public class FirebaseMessaging {

	private static final FirebaseMessaging instance = new FirebaseMessaging();

	public static FirebaseMessaging getInstance() {
		return instance;
	}

	public void send(RemoteMessage message) {
	}
}
