/*
 * Asks, once at construction, for the runtime permissions the app uses that the activity does not
 * yet hold; the answer arrives through the activity's permission result callback with request code
 * 1000.
 */
package com.zalnevan;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import com.zalnevan.widget.myLog;

import java.util.ArrayList;

/**
 * 앱이 쓰는 런타임 권한 중 아직 허용되지 않은 것을 요청한다.
 */
public class PermissionCheck {
	private final String TAG = "PermissionCheck";
	private static final int REQUEST_CODE = 1000;

	public PermissionCheck(Activity activity) {
		// Below Android 6.0 permissions are granted at install time, so there is nothing to
		// request.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return;
		}
		ArrayList<String> permissions = new ArrayList<>();
		permissions.add(Manifest.permission.READ_PHONE_STATE);		// Common.getIMEI
		permissions.add(Manifest.permission.GET_ACCOUNTS);			// Common.getAccountEmailAddress
		// From Android 13 notifications need their own permission, and the storage pair is no
		// longer requested.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			permissions.add(Manifest.permission.POST_NOTIFICATIONS);	// 알림
		} else {
			permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);	// 이미지 저장, 공유
			permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}

		ArrayList<String> request = new ArrayList<>();
		for (String permission : permissions) {
			if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				request.add(permission);
			}
		}
		myLog.d(TAG, "*** request permissions: " + request);
		// Only ungranted permissions are requested; when all are granted no dialog appears.
		if (!request.isEmpty()) {
			activity.requestPermissions(request.toArray(new String[0]), REQUEST_CODE);
		}
	}
}
