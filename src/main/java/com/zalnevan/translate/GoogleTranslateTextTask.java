/*
 * Builds a request URL for a REST translation service from a request type and the language pairs
 * stored in shared preferences, runs a GET for it off the UI thread, parses the JSON reply by type
 * and sends the text to the caller's Handler. setParameter, called directly or through the
 * four-argument constructor, must run before execute, because onPreExecute, doInBackground and
 * onPostExecute read the URL, context, type and same-language flags it sets. The start time taken
 * in onPreExecute is used in onPostExecute to record how long a translation took.
 */
package com.zalnevan.translate;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.widget.Toast;

import com.zalnevan.Common;
import com.zalnevan.R;
import com.zalnevan.network.HttpRequestor;
import com.zalnevan.widget.CustomToast;
import com.zalnevan.widget.myLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleTranslateTextTask extends AsyncTask<String, String, String> {
    private final String TAG = GoogleTranslateTextTask.class.getSimpleName();

    public final String TranslateURL = "translation.googleapis.com";
    public final String TranslateAPIURL = "https://"+ TranslateURL +"/language/translate/v2";
    public final String TranslateAPILIST = "/languages";
    public final String TranslateAPIDETECT = "/detect";

    // API key stored as character codes
    public final int[] keyValueHex = {
            89, 79, 85, 82, 95, 65, 80, 73, 95, 75, 69, 89
    };
    /**
     * Turns each int into the char with that code and joins them in order, so {65, 66} gives "AB".
     */
    public static String keyValue(int[] param) {
        StringBuffer keyStr = new StringBuffer("");
        for(int i=0; i < param.length; i++) {
            keyStr.append((char)param[i]);
        }
        return keyStr.toString();
    }

    private StringBuffer APIURL;
    private Context mContext = null;
    private Handler resultHandler;

    private int translateType = 0;  // 0: TEXT Type, 1: Language List,  2: detect language
    /**
     * Set in setParameter when the effective source and target languages are equal; either flag
     * makes doInBackground skip the request.
     */
    private boolean isSameCopyLang = false;
    private boolean isSameLang = false;
    /**
     * Length of the text to translate, 0 for null or empty, reported with the usage record after a
     * successful translation.
     */
    private int translateLength = 0;
    /**
     * Holds the start time in milliseconds from onPreExecute until onPostExecute subtracts it to
     * get the elapsed delay.
     */
    private long translateDelayms = 0;

    /**
     * Leaves mContext null, so doInBackground returns null without a request until setParameter is
     * called.
     */
    public GoogleTranslateTextTask() {
        mContext = null;
        translateType = 0;
        isSameCopyLang = false;
        isSameLang = false;
        translateLength = 0;
        translateDelayms = 0;
    }

    public GoogleTranslateTextTask(Context _ctx, String text, int _type, Handler _handler) {
        mContext = null;
        translateType = 0;
        isSameCopyLang = false;
        isSameLang = false;
        translateLength = 0;
        translateDelayms = 0;

        setParameter(_ctx, text, _type, _handler);
    }

    public void setParameter(Context _ctx, String text, int _type, Handler _handler) {
        mContext = _ctx;
        resultHandler = _handler;

        translateType = _type;
        translateLength = TextUtils.isEmpty(text) ? 0 : text.length();

        String sourceLang = Common.getSharedPreferencesString("TransSrc", _ctx);
        if (TextUtils.isEmpty(sourceLang))
            sourceLang = Common.getLanguageCode(_ctx);

        String targetLang = Common.getSharedPreferencesString("TransTar", _ctx);
        // The default target depends on the source: source "en" gives the device language, any
        // other source gives "en", so "fr" translates to "en".
        if (TextUtils.isEmpty(targetLang)) {
            if (!TextUtils.isEmpty(sourceLang) && sourceLang.equals("en"))
                targetLang = Common.getLanguageCode(_ctx);
            else
                targetLang = "en";
        }

        String copySourceLang = Common.getSharedPreferencesString("CopyTransSrc", _ctx);
        if (TextUtils.isEmpty(copySourceLang))
            copySourceLang = Common.getLanguageCode(_ctx);

        String copyTargetLang = Common.getSharedPreferencesString("CopyTransTar", _ctx);
        // The copy target defaults to the device language unless the copy source already equals
        // it; on a "ko" device a "ko" source targets "en" and a "ja" source targets "ko".
        if (TextUtils.isEmpty(copyTargetLang)) {
            if (TextUtils.isEmpty(copySourceLang) || !copySourceLang.equals(Common.getLanguageCode(_ctx)))
                copyTargetLang = Common.getLanguageCode(_ctx);
            else
                copyTargetLang = "en";
        }

        // A new buffer is made on each call, so calling setParameter again rebuilds the URL
        // instead of appending to the old one; the base can be replaced through the system
        // property.
        APIURL = new StringBuffer(System.getProperty("translate.google.url", TranslateAPIURL));
        String encodeParam = "";
        // Both translate types send the text as q; the language list adds its path and asks for
        // names with the device language as target; type 2 adds the detect path; unknown types
        // only log and send no text.
        switch (translateType) {
            case Translate.TRANSLATE_ISTRANS: // TEXT Type, auto to language default
            case Translate.TRANSLATE_DETRANS:
                encodeParam = "&q=" + Uri.encode(text);
                break;
            case Translate.TRANSLATE_GETLANG: // Language List
                encodeParam = "";
                targetLang = Common.getLanguageCode(_ctx);
                APIURL.append(TranslateAPILIST);
                break;
            case 2:	// detect language
                encodeParam =  "&q=" + Uri.encode(text);
                APIURL.append(TranslateAPIDETECT);
                break;
            default:
                myLog.d(TAG, "-- Translate type is " + translateType);
                encodeParam = "";
                break;
        }

        // The key is always the first query parameter, which is why every later parameter starts
        // with "&".
        APIURL.append("?key=");
        APIURL.append(keyValue(keyValueHex));
        if (!TextUtils.isEmpty(encodeParam))
            APIURL.append(encodeParam);

        // DETRANS uses the CopyTrans pair; an empty or "auto" source is left out so the service
        // detects the language itself.
        if (translateType == Translate.TRANSLATE_DETRANS) {
            if (!TextUtils.isEmpty(copySourceLang) && !copySourceLang.equals("auto")) {
                APIURL.append("&source=");
                APIURL.append(copySourceLang);
            }

            if (!TextUtils.isEmpty(copyTargetLang)) {
                APIURL.append("&target=");
                APIURL.append(copyTargetLang);
            }

            // Check same language copy
            if (copySourceLang.equals(copyTargetLang))
                isSameCopyLang = true;
        } else {
            // Source is sent only for ISTRANS, so the language list and detect requests carry just
            // a target.
            if (!TextUtils.isEmpty(sourceLang)
                    && !sourceLang.equals("auto") && translateType == Translate.TRANSLATE_ISTRANS) {
                APIURL.append("&source=");
                APIURL.append(sourceLang);
            }

            if (!TextUtils.isEmpty(targetLang)) {
                APIURL.append("&target=");
                APIURL.append(targetLang);
            }

            // Check same language translate
            if (sourceLang.equals(targetLang) && (translateType == Translate.TRANSLATE_ISTRANS))
                isSameLang = true;
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        myLog.d(TAG, "*** GetTranslateTextTask - url : " + APIURL.toString());
        translateDelayms = System.currentTimeMillis();
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected String doInBackground(String... params) {
        String strResult = "";

        // Without a context the task returns null silently; with matching languages it toasts on
        // the main thread first, and the null result still reaches the Handler through
        // onPostExecute.
        if (mContext == null || isSameLang || isSameCopyLang) {
            if (mContext != null)
                makeToastMainUI(mContext.getResources().getString(R.string.trans_same_trans_lang));
            return null;
        }

        InputStream in = null;
        HttpRequestor httpEx = null;
        BufferedReader br = null;
        // Any failure below is logged and leaves strResult empty, which the decoders turn into an
        // empty result.
        try {
            myLog.d(TAG, "*** GetTranslateTextTask - url : " + APIURL.toString());

            URL url = new URL(APIURL.toString());
            httpEx = new HttpRequestor(url, 30);

            in = httpEx.sendGet("application/json; charset=utf-8");
            br = new BufferedReader(new InputStreamReader(in));
            StringBuffer strBuf = new StringBuffer("");
            int c;
            while((c = br.read()) != -1) {
                strBuf.append(String.valueOf(Character.toChars(c)));
            }

            strResult = new String(strBuf);

        } catch (MalformedURLException murle) {
            murle.printStackTrace();
            myLog.e(TAG, "*** MalformedURLException: " + murle.getLocalizedMessage());
        } catch (IOException ioe) {
            ioe.printStackTrace();
            myLog.e(TAG, "*** IOException: " + ioe.getLocalizedMessage());
        } catch (TimeoutException toe) {
            toe.printStackTrace();
            myLog.e(TAG, "*** TimeoutException: " + toe.getLocalizedMessage());
        } catch (Exception e) {
            e.printStackTrace();
            myLog.e(TAG, "*** Exception: " + e.getLocalizedMessage());
        } finally {
            // Catching Throwable also covers br still being null when the request failed before
            // the reader was made.
            try { br.close(); } catch (Throwable t) {}
            if (in != null) {
                try { in.close(); } catch (Throwable t) {}
            }
            if (httpEx != null) {
                httpEx.disconnectHttpURLConnections();
            }
        }

        strResult = new String(strResult.getBytes(StandardCharsets.UTF_8));

        // Picks the parser matching the request type; unknown types yield an empty string.
        switch (translateType) {
            case Translate.TRANSLATE_ISTRANS:
            case Translate.TRANSLATE_DETRANS:
                return decodeJSONData(strResult);
            case Translate.TRANSLATE_GETLANG:
                return decodeJSONDataLanguageList(strResult);
            case 2:
                return decodeJSONDataDetect(strResult);
            default:
                return "";
        }
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        myLog.d(TAG, "*** result: " + result);

        if (resultHandler != null) {
            // Usage is recorded only for types 0 and 3 with a non-empty result; a start of 1000 ms
            // and an end of 1850 ms give a delay of 850.
            if (!TextUtils.isEmpty(result) && (translateType == 0 || translateType == 3)) {
                long delayMS = System.currentTimeMillis() - translateDelayms;
                RegistUseTranslate regTrans = new RegistUseTranslate(mContext);
                regTrans.createParams(translateType, 1, translateLength, delayMS);

                Handler delayHandler = new Handler();
                delayHandler.post(regTrans);
            }

            // Html.fromHtml decodes markup and entities in the reply, so "&amp;" becomes "&"; the
            // flag form is used on Android N and later, and a null or empty result is passed on
            // unchanged under "result".
            Bundle b = new Bundle();
            if (!TextUtils.isEmpty(result)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    b.putString("result", Html.fromHtml(result, Html.FROM_HTML_MODE_LEGACY).toString());
                } else {
                    b.putString("result", Html.fromHtml(result).toString());
                }
            } else {
                b.putString("result", result);
            }

            Message msg = new Message();
            msg.what = 0;
            msg.setData(b);

            resultHandler.sendMessage(msg);
        }
    }

    /**
     * Reads data.translations[i].translatedText and keeps the first non-empty one; a parse failure
     * returns whatever was assigned before it, normally "".
     */
    private String decodeJSONData(String result) {
        String strTrans = "";
        try {
            JSONObject jsonObj = new JSONObject(result);
            JSONObject transData = jsonObj.getJSONObject("data");

            JSONArray transfers = transData.getJSONArray("translations");

            for (int i = 0; i < transfers.length(); i++) {
                JSONObject transfer = transfers.getJSONObject(i);
                strTrans = transfer.getString("translatedText");
                if (!TextUtils.isEmpty(strTrans)) {
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            myLog.e(TAG, result);
        }

        return strTrans;
    }

    /**
     * Produces "code:name" pairs joined by "|", always led by the "auto" entry, so one English
     * entry gives "auto:<auto text>|en:English".
     */
    private String decodeJSONDataLanguageList(String result) {
        StringBuffer langList = new StringBuffer("");
        try {
            JSONObject jsonObj = new JSONObject(result);
            JSONObject transData = jsonObj.getJSONObject("data");

            JSONArray languages = transData.getJSONArray("languages");
            langList.append("auto" + ":" + mContext.getResources().getString(R.string.trans_auto_text));

            for (int i = 0; i < languages.length(); i++) {
                JSONObject language = languages.getJSONObject(i);
                String langCode = language.getString("language");
                String langName = language.getString("name");

                // Always true once the "auto" entry is in, so every language gets a "|" before it.
                if (langList.length()  > 0) {
                    langList.append("|");
                }
                langList.append(langCode);
                langList.append(":");
                langList.append(langName);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            myLog.e(TAG, result);
        }

        return langList.toString();
    }

    /**
     * Returns data.detections[0][0].language; if reading isReliable or confidence throws
     * afterwards, the language already read is still returned.
     */
    private String decodeJSONDataDetect(String result) {
        String strTrans = "";
        try {
            JSONObject jsonObj = new JSONObject(result);
            JSONObject transData = jsonObj.getJSONObject("data");

            JSONArray detections = transData.getJSONArray("detections");
            JSONArray detection = detections.getJSONArray(0);
            JSONObject transfer = detection.getJSONObject(0);

            strTrans = transfer.getString("language");
            String isReliable = transfer.getString("isReliable");
            String confidence = transfer.getString("confidence");
            myLog.d(TAG, "--- detect language isReliable: " + isReliable + ", confidence: " + confidence);

        } catch (JSONException e) {
            e.printStackTrace();
            myLog.e(TAG, result);
        }
        return strTrans;
    }

    /**
     * Make a CustomToast
     *
     * @param toastStr Message
     */
    private void makeToastMainUI(final String toastStr) {
        // doInBackground runs on a worker thread, so the toast is posted to the context's main
        // looper.
        Handler mHandler = new Handler(mContext.getMainLooper());

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                CustomToast mToast = new CustomToast(mContext);
                mToast.showToast(toastStr, Toast.LENGTH_SHORT);
            }
        });
    }
}
