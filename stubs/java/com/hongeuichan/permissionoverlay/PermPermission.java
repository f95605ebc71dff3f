// Stand-in for the com.hongeuichan.permissionoverlay library (a TedPermission-style permission helper, not served by any registry).
// Checks the permissions (SYSTEM_ALERT_WINDOW through Settings.canDrawOverlays); when the overlay permission is missing it opens
// the system's overlay settings and checks again when the user is taken to be back (WAIT_MS later, where the library's own
// activity would resume): granted, or denied with the denied message.
package com.hongeuichan.permissionoverlay;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.ArrayList;

public class PermPermission {
	static final long WAIT_MS = 30000;

	private final Context context;
	private HecPermissionListener listener;
	private String deniedMessage;
	private String[] permissions = new String[0];

	public PermPermission(Context context) {
		this.context = context;
	}

	public PermPermission setPermissionListener(HecPermissionListener listener) {
		this.listener = listener;
		return this;
	}

	public PermPermission setDeniedMessage(String deniedMessage) {
		this.deniedMessage = deniedMessage;
		return this;
	}

	public PermPermission setPermissions(String... permissions) {
		this.permissions = permissions;
		return this;
	}

	public void check() {
		ArrayList<String> denied = denied();
		if (denied.isEmpty()) {
			if (listener != null) listener.onPermissionGranted();
			return;
		}
		if (denied.contains(Manifest.permission.SYSTEM_ALERT_WINDOW)) {
			Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					ArrayList<String> denied = denied();
					if (denied.isEmpty()) {
						if (listener != null) listener.onPermissionGranted();
					} else {
						reportDenied(denied);
					}
				}
			}, WAIT_MS);
		} else {
			reportDenied(denied);
		}
	}

	private void reportDenied(ArrayList<String> denied) {
		if (!TextUtils.isEmpty(deniedMessage)) Toast.makeText(context, deniedMessage, Toast.LENGTH_LONG).show();
		if (listener != null) listener.onPermissionDenied(denied);
	}

	private ArrayList<String> denied() {
		ArrayList<String> denied = new ArrayList<String>();
		for (String p : permissions) {
			boolean granted = Manifest.permission.SYSTEM_ALERT_WINDOW.equals(p)
					? Settings.canDrawOverlays(context)
					: context.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED;
			if (!granted) denied.add(p);
		}
		return denied;
	}
}
