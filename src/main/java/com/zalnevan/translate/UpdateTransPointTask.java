/*
 * Fetches the point balance for the account e-mail, sent Base64-encoded in the URL, with a GET,
 * and keeps only the first reply line, trimmed. onPostExecute stores an all-digit balance
 * encrypted under MY_TRANSLATE_POINT and sets UPDATE_TRANSLATE_POINT to 0. The handler gets empty
 * message 0 either way, so it learns only that the attempt has ended.
 */
package com.zalnevan.translate;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import com.zalnevan.Common;
import com.zalnevan.R;
import com.zalnevan.network.SecureNetworkUtil;
import com.zalnevan.widget.myLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/** Brings the user's translation point balance from the server into the app */
public class UpdateTransPointTask extends AsyncTask<String, String, String> {

	/** encrypted point balance (SecureNetworkUtil.getEncString(9, point)) */
	public static final String MY_TRANSLATE_POINT = "MyTranslatePoint";
	/** 1: the balance must be read from the server again */
	public static final String UPDATE_TRANSLATE_POINT = "UpdateTranslatePoint";

	public static UpdateTransPointTask updateTransPointTask = null;

	private final String TAG = "UpdateTransPointTask";
	private final String PATH = "/getTranslatePoint.php";
	private Context mContext;
	private Handler resultHandler;

	public UpdateTransPointTask(Context context, Handler handler) {
		mContext = context;
		resultHandler = handler;
	}

	@Override
	protected String doInBackground(String... params) {
		HttpURLConnection urlConn = null;
		try {
			String user = Common.getBase64encode(Common.getAccountEmailAddress(mContext));
			String url = SecureNetworkUtil.getURLwithParams(mContext, mContext.getResources().getString(R.string.url_domain) + PATH, 9, user, "");
			urlConn = (HttpURLConnection) new URL(url).openConnection();
			// Limits are 3 seconds. A timeout ends as null and leaves the stored balance
			// unchanged.
			urlConn.setConnectTimeout(3000);
			urlConn.setReadTimeout(3000);
			urlConn.setUseCaches(false);
			if (urlConn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			BufferedReader bReader = new BufferedReader(new InputStreamReader(urlConn.getInputStream(), "UTF-8"));
			String point = bReader.readLine();
			bReader.close();
			// trim turns " 120\r" into "120". A reply with no line gives null.
			return point == null ? null : point.trim();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (urlConn != null)
				urlConn.disconnect();
		}
	}

	@Override
	protected void onPostExecute(String point) {
		super.onPostExecute(point);
		myLog.d(TAG, "-- server point: " + point);
		// isDigitsOnly rejects "-5" and "1.5" but accepts "", so the isEmpty test must come first.
		if (!TextUtils.isEmpty(point) && TextUtils.isDigitsOnly(point)) {
			try {
				Common.saveSharedPreferences(MY_TRANSLATE_POINT, true, SecureNetworkUtil.getEncString(9, point), mContext);
				// The flag is reset only after the balance is saved. If saving throws, the flag
				// keeps asking for a new read.
				Common.saveSharedPreferences(UPDATE_TRANSLATE_POINT, 0, mContext);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (resultHandler != null)
			resultHandler.sendEmptyMessage(0);
	}
}
