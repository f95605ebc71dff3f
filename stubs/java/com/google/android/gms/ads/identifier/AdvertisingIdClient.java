// Stand-in for Google Play services' AdvertisingIdClient (play-services-ads-identifier). There are no Play
// services here: the id is a random UUID made once per process, like the id a device keeps until it is reset.
// As the real client does, it refuses to run on the main thread.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.os.Looper;

import java.util.UUID;

public class AdvertisingIdClient {
	private static final String DEVICE_AD_ID = UUID.randomUUID().toString();

	public static Info getAdvertisingIdInfo(Context context) {
		if (Looper.myLooper() == Looper.getMainLooper())
			throw new IllegalStateException("Calling this from your main thread can lead to deadlock");
		return new Info(DEVICE_AD_ID);
	}

	public static final class Info {
		private final String id;

		Info(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}
	}
}
