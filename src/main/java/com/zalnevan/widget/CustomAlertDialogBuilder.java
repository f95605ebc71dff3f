package com.zalnevan.widget;

import android.app.Application;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

// the alert for ShareDialog: built from the Application, so it shows as an overlay window
public class CustomAlertDialogBuilder extends CustomAlertDialog {

	@SuppressWarnings("deprecation")
	public CustomAlertDialogBuilder(Application application) {
		super(application);
		getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
	}

	public void setNegativeButton(String text, View.OnClickListener listener) {
		addButton(text, listener);
	}
}
