// Stand-in for the com.hongeuichan.permissionoverlay library (a TedPermission-style permission helper, not served by any registry).
package com.hongeuichan.permissionoverlay;

import java.util.ArrayList;

public interface HecPermissionListener {
	void onPermissionGranted();

	void onPermissionDenied(ArrayList<String> deniedPermissions);
}
