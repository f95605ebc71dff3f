/*
 * Downloads the text of each file name given to execute on a background thread. Back on the UI
 * thread it puts the i-th text into the i-th of the two TextViews named in the constructor, and
 * only logs when a view or a text is missing.
 */
package com.zalnevan.widget;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.TextView;

import com.zalnevan.Utils.Common;

/** Fills two TextViews of an Activity with the texts of two files of the server (url_domain/<file>). */
public class GetTextFromServer extends AsyncTask<String, Void, String[]> {
	private static final String TAG = "GetTextFromServer";

	Activity mActivity;
	int[] viewIds;

	public GetTextFromServer(Activity act, int type, int textId1, int textId2) {
		mActivity = act;
		viewIds = new int[] { textId1, textId2 };
	}

	@Override
	protected String[] doInBackground(String... files) {
		// There is one slot per requested file, and whatever Common.getTextfromServer returns is
		// stored, including null.
		String[] texts = new String[files.length];
		for (int i = 0; i < files.length; i++)
			texts[i] = Common.getTextfromServer(mActivity, files[i]);
		return texts;
	}

	@Override
	protected void onPostExecute(String[] texts) {
		// The loop is bounded by both arrays. With three files only the first two texts are shown,
		// and with one file the second view is left unchanged.
		for (int i = 0; i < texts.length && i < viewIds.length; i++) {
			TextView tv = (TextView) mActivity.findViewById(viewIds[i]);
			if (tv != null && texts[i] != null)
				tv.setText(texts[i]);
			else
				myLog.w(TAG, "no text for view " + i);
		}
	}
}
