/*
 * Each get starts its own thread and reads the whole body through HttpRequestor, with a 10 second
 * connect and read limit. It decodes the body as UTF-8 and posts it to the handler, which runs it
 * on its own looper.
 */
package com.zalnevan.network;

import android.content.Context;
import android.os.Handler;

import com.zalnevan.widget.myLog;

import java.io.InputStream;
import java.net.URL;

/** GET in the background; answers the handler with what=2 and the body, or what=1 and the exception. */
public class CommonHttpConnection {
	private static final String TAG = "CommonHttpConnection";
	private static final int TIMEOUT = 10;

	Handler mHandler;

	public CommonHttpConnection(Context ctx, Handler handler, boolean useCache) {
		mHandler = handler;
	}

	public void get(final String url) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpRequestor req = null;
				try {
					req = new HttpRequestor(new URL(url), TIMEOUT);
					InputStream in = req.sendGet("text/plain");
					byte[] body = HttpRequestor.readAll(in);
					mHandler.obtainMessage(2, new String(body, "UTF-8")).sendToTarget();
				} catch (Exception e) {
					myLog.e(TAG, "get " + url + ": " + e);
					mHandler.obtainMessage(1, e).sendToTarget();
				} finally {
					// The disconnect runs on success and failure alike, after the body has been
					// fully read.
					if (req != null)
						req.disconnectHttpURLConnections();
				}
			}
		}).start();
	}
}
