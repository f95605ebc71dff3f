// Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.RemoteMessage.
// Like the SDK it is read from the push Bundle: "gcm.notification.title"/"gcm.notification.body"
// make the notification payload, the other keys (except "google."/"gcm." ones) are the data.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

	private final Bundle bundle;

	public RemoteMessage(Bundle bundle) {
		this.bundle = bundle;
	}

	public Map<String, String> getData() {
		Map<String, String> data = new HashMap<String, String>();
		for (String key : bundle.keySet()) {
			// Keeps message_type and collapse_key, which the SDK's getData leaves out.
			if (!key.startsWith("google.") && !key.startsWith("gcm.") && !"from".equals(key)) {
				data.put(key, bundle.getString(key));
			}
		}
		return data;
	}

	public Notification getNotification() {
		if (bundle.containsKey("gcm.notification.title") || bundle.containsKey("gcm.notification.body")) {
			return new Notification(bundle.getString("gcm.notification.title"), bundle.getString("gcm.notification.body"));
		}
		return null;
	}

	public static class Notification {
		private final String title, body;

		Notification(String title, String body) {
			this.title = title;
			this.body = body;
		}

		public String getTitle() {
			return title;
		}

		public String getBody() {
			return body;
		}
	}

	public static class Builder {
		private final Bundle bundle = new Bundle();

		public Builder(String to) {
			// Stores an empty or null "to" as it is; the SDK's Builder throws on one.
			bundle.putString("google.to", to);
		}

		public Builder setMessageId(String messageId) {
			bundle.putString("google.message_id", messageId);
			return this;
		}

		public Builder setData(Map<String, String> data) {
			for (Map.Entry<String, String> e : data.entrySet()) {
				bundle.putString(e.getKey(), e.getValue());
			}
			return this;
		}

		public RemoteMessage build() {
			return new RemoteMessage(new Bundle(bundle));
		}
	}
}
