/*
 * Registers this install in two steps. run, on this thread, joins IMEI, app version, language code
 * and device model with "#", Base64-encodes the result and wraps it into a URL with
 * SecureNetworkUtil. getResult then fetches that URL in an AsyncTask, and its onPostExecute passes
 * the reply on. A failure while building the URL answers what=1 at once.
 */
package com.zalnevan.network;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.zalnevan.Common;
import com.zalnevan.R;
import com.zalnevan.widget.myLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/** Registers this install with the vendor server; answers the handler with what=0 and the server's text (what=1 on failure). */
public class RegisterStartup extends Thread {

	private final String TAG = "RegisterStartup";
	public static final String PATH = "/registStartup.php";

	private Context mContext;
	private Handler resultHandler;

	public RegisterStartup(Context context, Handler handler) {
		mContext = context;
		resultHandler = handler;
	}

	@Override
	public void run() {
		try {
			String query = Common.getIMEI(mContext) + "#" + Common.getAppVersion(mContext) + "#"
					+ Common.getLanguageCode(mContext) + "#" + Build.MODEL;
			String url = SecureNetworkUtil.getURLwithParams(mContext, mContext.getResources().getString(R.string.url_domain) + PATH, 1,
					Common.getBase64encode(query), "");
			myLog.d(TAG, "URL:" + url);
			new getResult().execute(url);
		} catch (Exception e) {
			e.printStackTrace();
			answer(1, null);
		}
	}

	/**
	 * Does nothing when no handler was given.
	 */
	private void answer(int what, String text) {
		if (resultHandler != null) {
			Message msg = resultHandler.obtainMessage(what, text);
			resultHandler.sendMessage(msg);
		}
	}

	private class getResult extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... args) {
			HttpURLConnection urlConn = null;
			try {
				urlConn = (HttpURLConnection) new URL(args[0]).openConnection();
				// Connect and read limits are 3 seconds each. A slow server gives null, which is
				// answered as what=1.
				urlConn.setConnectTimeout(3000);
				urlConn.setReadTimeout(3000);
				urlConn.setUseCaches(false);
				if (urlConn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				BufferedReader reader = new BufferedReader(new InputStreamReader(urlConn.getInputStream(), "UTF-8"));
				StringBuilder result = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					// Each line gets "\n", so a one-line reply "OK" arrives as "OK\n". A 200 reply
					// with an empty body gives "", which still counts as success.
					result.append(line).append("\n");
				}
				reader.close();
				return result.toString();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			} finally {
				if (urlConn != null) urlConn.disconnect();
			}
		}

		@Override
		protected void onPostExecute(String result) {
			answer(result == null ? 1 : 0, result);
		}
	}
}
