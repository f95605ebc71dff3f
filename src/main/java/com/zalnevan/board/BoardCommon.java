/*
 * Tracks which notices of each board the user has opened, and reports a view to the server. Read
 * numbers are kept per board as one comma-joined string in shared preferences.
 * addReadedBoardNumber checks isReadedBoardNumber first, so each number is stored once.
 * updateViewCountBoardTask sends the board index and notice number in a GET and only logs the
 * first line of the reply.
 */
package com.zalnevan.board;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.zalnevan.Common;
import com.zalnevan.R;
import com.zalnevan.network.HttpRequestor;
import com.zalnevan.network.SecureNetworkUtil;
import com.zalnevan.widget.myLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Arrays;

public class BoardCommon {
	private static final String TAG = "BoardCommon";
	/**
	 * Key prefix: board "5" keeps its read list under board_readed_5.
	 */
	static final String READED_PREFIX = "board_readed_";

	/** Remembers that notice no of the board was read (its "new" marks go). */
	public static void addReadedBoardNumber(Context ctx, String boardIdx, String no) {
		if (isReadedBoardNumber(ctx, boardIdx, no))
			return;
		String list = Common.getSharedPreferencesString(READED_PREFIX + boardIdx, ctx);
		// Example: a stored "3,7" plus no "9" gives "3,7,9". An empty list takes "9" alone, so no
		// leading comma appears.
		Common.saveSharedPreferences(READED_PREFIX + boardIdx, false, list.isEmpty() ? no : list + "," + no, ctx);
	}

	public static boolean isReadedBoardNumber(Context ctx, String boardIdx, String no) {
		// The match is on exact strings in the split list, so "7" and "07" count as different
		// notices.
		return Arrays.asList(Common.getSharedPreferencesString(READED_PREFIX + boardIdx, ctx).split(",")).contains(no);
	}

	/** Reports a read of notice params[1] of board params[0] to the server; the answer is the new view count. */
	public static class updateViewCountBoardTask extends AsyncTask<String, Void, String> {
		Context mContext;

		public updateViewCountBoardTask(Activity act, Context ctx) {
			mContext = ctx;
		}

		@Override
		protected String doInBackground(String... params) {
			HttpRequestor req = null;
			try {
				// params[1] is parsed as an int here. A non-numeric notice number throws, ends in
				// the catch, and the task returns null.
				String url = SecureNetworkUtil.getURLwithParams(mContext, mContext.getResources().getString(R.string.url_domain)
						+ "/updateViewCount_trans.php", Integer.parseInt(params[1]), Common.getIMEI(mContext), "idx=" + params[0]);
				req = new HttpRequestor(new URL(url), 10);
				// Only the first line of the reply is read and returned.
				return new BufferedReader(new InputStreamReader(req.sendGet("text/plain"))).readLine();
			} catch (Exception e) {
				myLog.e(TAG, "updateViewCountBoardTask: " + e);
				return null;
			} finally {
				if (req != null)
					req.disconnectHttpURLConnections();
			}
		}

		@Override
		protected void onPostExecute(String count) {
			myLog.d(TAG, "view count: " + count);
		}
	}
}
