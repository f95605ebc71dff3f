/*
 * Hosts the translator dialog in an otherwise empty activity. onCreate defers to showDialog, which
 * reads the text, the type and a Messenger from the intent. It builds the dialog with the
 * application context and attaches it to this activity's window token.
 */
package com.zalnevan.translate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Messenger;
import android.view.WindowManager;

/** Shows the results of every translation engine and sends the chosen one back through the messenger */
public class AllTranslator extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent intent = getIntent();
		// the dialog needs this window's token: wait until the window is attached
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				showDialog(intent);
			}
		});
	}

	private void showDialog(Intent intent) {
		IBinder token = getWindow().getDecorView().getWindowToken();
		final AllTranslatorDialogBuilder builder = new AllTranslatorDialogBuilder(getApplication());
		// type defaults to TRANSLATE_ISTRANS when the extra is missing.
		builder.setData(intent.getStringExtra("text"), intent.getIntExtra("type", Translate.TRANSLATE_ISTRANS), (Messenger) intent.getParcelableExtra("messenger"), token);
		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Dismissing first clears the builder's work and then finishes the activity, so
				// closing the dialog also closes this screen.
				builder.clearTask();
				finish();
			}
		});
		AlertDialog dialog = builder.create();
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.token = token;
		lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
		dialog.getWindow().setAttributes(lp);
		dialog.show();
	}
}
