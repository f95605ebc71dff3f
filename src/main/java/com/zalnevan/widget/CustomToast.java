/*
 * Shows toasts for one Context; each call makes and shows a new toast, and the shorter overloads
 * default to LENGTH_SHORT and bottom placement.
 */
package com.zalnevan.widget;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class CustomToast {

	private final Context mContext;

	public CustomToast(Context context) {
		mContext = context;
	}

	public void showToast(String body) {
		showToast(body, Toast.LENGTH_SHORT);
	}

	public void showToast(String body, int duration) {
		showToast(body, duration, Gravity.BOTTOM);
	}

	public void showToast(String body, int duration, int gravity) {
		Toast toast = Toast.makeText(mContext, body, duration);
		// Bottom keeps the toast's default placement and offset, and any other gravity is applied
		// with zero offsets.
		if (gravity != Gravity.BOTTOM) toast.setGravity(gravity, 0, 0);
		toast.show();
	}
}
