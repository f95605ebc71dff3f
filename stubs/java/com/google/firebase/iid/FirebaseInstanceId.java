// Stand-in for Firebase Instance ID's com.google.firebase.iid.FirebaseInstanceId.
// getToken() gives one random token per process, as a fresh install gets from Firebase.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

	private static final FirebaseInstanceId instance = new FirebaseInstanceId();
	private final String token = UUID.randomUUID().toString().replace("-", "");

	public static FirebaseInstanceId getInstance() {
		return instance;
	}

	public String getToken() {
		return token;
	}
}
