/*
 * Fetches the bytes at a URL on a background thread, decrypts them with AES/CBC/PKCS5Padding and
 * posts the outcome to the given Handler. The key and the IV are the same UTF-8 bytes of
 * SecureNetworkUtil.getIV, so that string must encode to exactly 16 bytes, the AES IV length,
 * which is also a valid AES key length. Any network or crypto failure becomes a null result, with
 * its message kept in error for onPostExecute.
 */
package com.zalnevan.widget;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.zalnevan.network.HttpRequestor;
import com.zalnevan.network.SecureNetworkUtil;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Fetches a file EncodeTextDialog.fileEncrypt made (AES/CBC, key and IV = SecureNetworkUtil.getIV) and decrypts it.
 * Answers what=0 with the bytes under "result", or what=1 with the error text.
 */
public class decryptURLTask extends AsyncTask<Void, Void, byte[]> {
	private static final String TAG = "decryptURLTask";

	Context mContext;
	String mUrl;
	Handler mHandler;
	String error;

	public decryptURLTask(Context ctx, String url, Handler handler, int resultType) {
		mContext = ctx;
		mUrl = url;
		mHandler = handler;
	}

	@Override
	protected byte[] doInBackground(Void... params) {
		HttpRequestor req = null;
		try {
			req = new HttpRequestor(new URL(mUrl), 30);
			InputStream in = req.sendGet("application/octet-stream");
			// The whole body is read into memory first, because doFinal decrypts it in one pass
			// and checks the padding at the end.
			byte[] body = HttpRequestor.readAll(in);
			byte[] key = SecureNetworkUtil.getIV(mContext).getBytes(StandardCharsets.UTF_8);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
			return cipher.doFinal(body);
		} catch (Exception e) {
			myLog.e(TAG, mUrl + ": " + e);
			// String.valueOf turns a null message into the text "null", so a failure always
			// carries a non-null error string.
			error = String.valueOf(e.getMessage());
			return null;
		} finally {
			// req is still null if the URL was malformed; otherwise the connection is closed after
			// both success and failure.
			if (req != null)
				req.disconnectHttpURLConnections();
		}
	}

	@Override
	protected void onPostExecute(byte[] result) {
		// onPostExecute runs on the UI thread, and the message is then handled on whatever Looper
		// mHandler is bound to.
		Message msg = new Message();
		if (result != null) {
			Bundle bundle = new Bundle();
			bundle.putByteArray("result", result);
			msg.what = 0;
			msg.setData(bundle);
		} else {
			msg.what = 1;
			msg.obj = error;
		}
		mHandler.sendMessage(msg);
	}
}
