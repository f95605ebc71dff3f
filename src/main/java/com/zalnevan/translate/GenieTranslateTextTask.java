package com.zalnevan.translate;

import android.os.AsyncTask;

/** Genie translation: engine 4, not offered (Translate answers it empty) */
public class GenieTranslateTextTask extends AsyncTask<String, String, String> {

	@Override
	protected String doInBackground(String... params) {
		return "";
	}
}
