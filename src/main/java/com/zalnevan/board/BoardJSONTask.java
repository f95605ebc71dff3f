/*
 * Turns one page of board JSON into BoardData objects off the UI thread, then hands the outcome to
 * the Handler from onPostExecute on the UI thread. Every row gets the board index given to the
 * constructor.
 */
package com.zalnevan.board;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/** Parses a page of boardJSON_trans.php ({"List":[{no,subject,content,date,moredata}]}); what=2 with the list, what=1 with the exception. */
public class BoardJSONTask extends AsyncTask<String, Void, ArrayList<BoardData>> {
	Context mContext;
	String mBoardIdx;
	Handler mHandler;
	/**
	 * Set in doInBackground and read in onPostExecute. AsyncTask runs the two in that order, so no
	 * lock is used.
	 */
	Exception mError;

	public BoardJSONTask(Context ctx, String boardIdx, Handler handler) {
		mContext = ctx;
		mBoardIdx = boardIdx;
		mHandler = handler;
	}

	@Override
	protected ArrayList<BoardData> doInBackground(String... params) {
		ArrayList<BoardData> list = new ArrayList<BoardData>();
		try {
			JSONArray rows = new JSONObject(params[0]).getJSONArray("List");
			for (int i = 0; i < rows.length(); i++) {
				// no, subject and content are required. A row missing one throws, and the whole
				// page is dropped, not just that row. date and moredata default to "" and 0.
				JSONObject row = rows.getJSONObject(i);
				list.add(new BoardData(mBoardIdx, row.getInt("no"), row.getString("subject"), row.getString("content"),
						row.optString("date"), row.optInt("moredata")));
			}
		} catch (Exception e) {
			mError = e;
			return null;
		}
		return list;
	}

	@Override
	protected void onPostExecute(ArrayList<BoardData> list) {
		if (list == null)
			mHandler.obtainMessage(1, mError).sendToTarget();
		else
			mHandler.obtainMessage(2, list).sendToTarget();
	}
}
