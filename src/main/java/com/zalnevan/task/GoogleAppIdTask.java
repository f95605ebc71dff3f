/*
 * Fetches the advertising ID on a worker thread and blocks until that thread ends. It then calls
 * exactly one listener method: onResulted when the ID is non-empty, otherwise onError.
 */
package com.zalnevan.task;

import android.app.Activity;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.zalnevan.widget.myLog;

/**
 * 광고 ID (Google Play services) 조회
 */
public class GoogleAppIdTask {
	private final String TAG = "GoogleAppIdTask";

	public interface TaskResultListener {
		void onResulted(String result);

		void onError(String error);
	}

	private Activity mActivity;
	private TaskResultListener mListener;

	public GoogleAppIdTask(Activity activity, TaskResultListener listener) {
		mActivity = activity;
		mListener = listener;
	}

	/* 작업 스레드에서 조회하고 끝날 때까지 기다린 뒤, 호출한 스레드에서 결과를 알린다 */
	public void executeSync() {
		final String[] result = new String[2];	// [0] id, [1] error
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					result[0] = AdvertisingIdClient.getAdvertisingIdInfo(mActivity).getId();
				} catch (Exception e) {
					// String.valueOf turns a null message into the text "null", so result[1] is
					// never null after an exception.
					result[1] = String.valueOf(e.getMessage());
				}
			}
		});
		thread.start();
		try {
			// join makes the worker's writes to result visible here. An interrupt records its
			// message as the error instead.
			thread.join();
		} catch (InterruptedException e) {
			result[1] = String.valueOf(e.getMessage());
		}
		myLog.d(TAG, "*** adid=" + result[0] + ", error=" + result[1]);
		if (!TextUtils.isEmpty(result[0])) {
			mListener.onResulted(result[0]);
		} else {
			mListener.onError(result[1] != null ? result[1] : "no advertising id");
		}
	}
}
