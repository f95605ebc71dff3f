/*
 * Runs one request to the translation API, or builds the language list, on a background thread and
 * reports to a Handler. setParameter must be called before execute: it stores the text, the type
 * and the handler, and it fixes the source and target languages. doInBackground picks its work by
 * type. onPostExecute sends the result in a Bundle under "result" with what=0, and for a
 * successful text translation it also records the use through RegistUseTranslate.
 */
package com.zalnevan.translate;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.zalnevan.Common;
import com.zalnevan.R;
import com.zalnevan.network.HttpRequestor;
import com.zalnevan.widget.CustomToast;
import com.zalnevan.widget.myLog;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/** Naver Papago (NMT) translation: engine 2 */
public class NaverTranslateTextTask extends AsyncTask<String, String, String> {
	private final String TAG = NaverTranslateTextTask.class.getSimpleName();

	public final String TranslateURL = "https://naveropenapi.apigw.ntruss.com";
	public final String TranslateAPIPATH = "/nmt/v1/translation";
	public final String ClientId = "YOUR_CLIENT_ID";
	public final String ClientSecret = "YOUR_CLIENT_SECRET";
	/** Papago languages */
	public static final String[] Languages = { "ko", "en", "ja", "zh-CN", "zh-TW", "vi", "id", "th", "de", "ru", "es", "it", "fr" };

	private Context mContext = null;
	private Handler resultHandler;
	private int translateType = 0;	// 0, 3: TEXT Type, 1: Language List
	private String text = "";
	private String sourceLang;
	private String targetLang;
	/**
	 * Holds the start time set in onPreExecute. onPostExecute subtracts it to get the elapsed
	 * milliseconds it reports.
	 */
	private long translateDelayms = 0;

	public void setParameter(Context _ctx, String _text, int _type, Handler _handler) {
		mContext = _ctx;
		resultHandler = _handler;
		translateType = _type;
		// A null or empty text becomes "", so text.length() below never fails.
		text = TextUtils.isEmpty(_text) ? "" : _text;

		String deviceLang = Common.getLanguageCode(_ctx);
		// Copy translation reads its own language pair. With no stored pair and device language
		// "ko", the source is "ko" and the target "en". With a stored source of "ja", the target
		// is "ko".
		if (translateType == Translate.TRANSLATE_DETRANS) {
			sourceLang = Common.getSharedPreferencesString(Translate.TranslateCopySource, _ctx);
			targetLang = Common.getSharedPreferencesString(Translate.TranslateCopyTarget, _ctx);
			if (TextUtils.isEmpty(sourceLang))
				sourceLang = deviceLang;
			if (TextUtils.isEmpty(targetLang))
				targetLang = sourceLang.equals(deviceLang) ? "en" : deviceLang;
		} else {
			// Other types use the main pair. With no stored pair and device language "ko", the
			// target is "en". A stored source of "en" gets the device language "ko" as target.
			sourceLang = Common.getSharedPreferencesString(Translate.TranslateSource, _ctx);
			targetLang = Common.getSharedPreferencesString(Translate.TranslateTarget, _ctx);
			if (TextUtils.isEmpty(sourceLang))
				sourceLang = deviceLang;
			if (TextUtils.isEmpty(targetLang))
				targetLang = "en".equals(sourceLang) ? deviceLang : "en";
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		translateDelayms = System.currentTimeMillis();
	}

	@Override
	protected String doInBackground(String... params) {
		// The language list needs no network and no language pair, so it returns before the
		// language check.
		if (translateType == Translate.TRANSLATE_GETLANG)
			return languageList();
		// Any other type yields "", which onPostExecute forwards without recording a use.
		if (translateType != Translate.TRANSLATE_ISTRANS && translateType != Translate.TRANSLATE_DETRANS)
			return "";
		// When source and target are the same, a toast is shown instead of sending a request, and
		// the result is null.
		if (sourceLang.equals(targetLang)) {
			makeToastMainUI(mContext.getResources().getString(R.string.trans_same_trans_lang));
			return null;
		}

		HttpURLConnection con = null;
		try {
			// A system property named translate.naver.url replaces the host part, and the path
			// stays the same.
			URL url = new URL(System.getProperty("translate.naver.url", TranslateURL) + TranslateAPIPATH);
			myLog.d(TAG, "*** NaverTranslateTextTask - url : " + url);
			con = (HttpURLConnection) url.openConnection();
			// Connect and read limits are 30 seconds each.
			con.setConnectTimeout(30000);
			con.setReadTimeout(30000);
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			con.setRequestProperty("X-NCP-APIGW-API-KEY-ID", ClientId);
			con.setRequestProperty("X-NCP-APIGW-API-KEY", ClientSecret);
			// Form body. Only the text is URL-encoded; the language codes are sent as they are.
			String body = "source=" + sourceLang + "&target=" + targetLang + "&text=" + URLEncoder.encode(text, "UTF-8");
			OutputStream os = con.getOutputStream();
			os.write(body.getBytes(StandardCharsets.UTF_8));
			os.close();

			// A non-200 reply returns "", not null.
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				myLog.e(TAG, "*** response code: " + con.getResponseCode());
				return "";
			}
			InputStream in = con.getInputStream();
			byte[] answer = HttpRequestor.readAll(in);

			JSONObject json = new JSONObject(new String(answer, StandardCharsets.UTF_8));
			// A reply without message.result.translatedText throws JSONException and ends as "".
			return json.getJSONObject("message").getJSONObject("result").getString("translatedText");
		} catch (Exception e) {
			e.printStackTrace();
			myLog.e(TAG, "*** Exception: " + e.getLocalizedMessage());
			return "";
		} finally {
			if (con != null)
				con.disconnect();
		}
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);

		myLog.d(TAG, "*** result: " + result);

		if (resultHandler != null) {
			// A use is recorded only for a non-empty result of a text translation. The record
			// holds the text length in chars and the elapsed time.
			if (!TextUtils.isEmpty(result) && (translateType == Translate.TRANSLATE_ISTRANS || translateType == Translate.TRANSLATE_DETRANS)) {
				RegistUseTranslate regTrans = new RegistUseTranslate(mContext);
				regTrans.createParams(translateType, Translate.TRANSLATE_ENGINE_NAVER, text.length(), System.currentTimeMillis() - translateDelayms);
				// new Handler() here is bound to the UI thread that runs onPostExecute, so the
				// record runs there later.
				new Handler().post(regTrans);
			}

			Bundle b = new Bundle();
			b.putString("result", result);
			Message msg = new Message();
			msg.what = 0;
			msg.setData(b);
			resultHandler.sendMessage(msg);
		}
	}

	/** "auto:Name|code:Name|..." with the names in the device language */
	private String languageList() {
		// Display names are in the device language; with device language "en", for example, one
		// entry reads "ja:Japanese". Entries follow the order of Languages.
		Locale device = new Locale(Common.getLanguageCode(mContext));
		StringBuffer langList = new StringBuffer("auto:" + mContext.getResources().getString(R.string.trans_auto_text));
		for (String code : Languages) {
			langList.append("|");
			langList.append(code);
			langList.append(":");
			langList.append(Locale.forLanguageTag(code).getDisplayName(device));
		}
		return langList.toString();
	}

	private void makeToastMainUI(final String toastStr) {
		// Posts to the main looper, because doInBackground calls this off the UI thread.
		new Handler(mContext.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				new CustomToast(mContext).showToast(toastStr, Toast.LENGTH_SHORT);
			}
		});
	}
}
