package com.zalnevan.translate;

import android.os.AsyncTask;

/** Microsoft translation: engine 3, not offered (Translate answers it empty) */
public class MicrosoftTranslateTextTask extends AsyncTask<String, String, String> {

	@Override
	protected String doInBackground(String... params) {
		return "";
	}
}
