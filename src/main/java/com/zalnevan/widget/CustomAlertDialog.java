/*
 * Builds a dialog from a custom layout with its own title, its message and a horizontal row of
 * buttons that share the width equally. The title and message views hide when set to null. Buttons
 * are plain Buttons added at run time; each runs its listener or, without one, closes the dialog.
 */
package com.zalnevan.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalnevan.Common;
import com.zalnevan.R;

// the app's alert: title, message and a row of buttons
public class CustomAlertDialog extends Dialog {

	private final TextView mTitle;
	private final TextView mMessage;
	private final LinearLayout mButtons;

	public CustomAlertDialog(Context context) {
		super(context);
		// Must run before setContentView, because the window refuses new features once content is
		// set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.custom_alert_dialog);
		mTitle = (TextView) findViewById(R.id.custom_alert_title);
		mMessage = (TextView) findViewById(R.id.custom_alert_message);
		mButtons = (LinearLayout) findViewById(R.id.custom_alert_buttons);
	}

	// message null keeps the current message; button i runs listeners[i]
	public void setCustomAlertDialog(String message, String[] buttons, View.OnClickListener... listeners) {
		if (message != null) setMessage(message);
		mButtons.removeAllViews();
		for (int i = 0; i < buttons.length; i++) {
			// Listeners match buttons by index. {"OK","Cancel"} with one listener gives OK that
			// listener and Cancel a plain close. Extra listeners are ignored.
			addButton(buttons[i], i < listeners.length ? listeners[i] : null);
		}
	}

	@Override
	public void setTitle(CharSequence title) {
		mTitle.setText(title);
		mTitle.setVisibility(title == null ? View.GONE : View.VISIBLE);
	}

	public void setMessage(String message) {
		mMessage.setText(message);
		mMessage.setVisibility(message == null ? View.GONE : View.VISIBLE);
	}

	/**
	 * Affects only the buttons added so far, so call it after the buttons are set.
	 */
	public void setButtonHeight(int dp) {
		int height = (int) Common.convertDpToPixel(getContext(), dp);
		for (int i = 0; i < mButtons.getChildCount(); i++) {
			mButtons.getChildAt(i).getLayoutParams().height = height;
		}
		mButtons.requestLayout();
	}

	public void setPositiveButton(String text, View.OnClickListener listener) {
		// Appends to the current row without clearing it.
		addButton(text, listener);
	}

	// a button without listener just closes the dialog
	protected void addButton(String text, View.OnClickListener listener) {
		Button button = new Button(getContext());
		button.setText(text);
		// A given listener replaces the close, so it must dismiss the dialog itself if the dialog
		// should close.
		button.setOnClickListener(listener != null ? listener : new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
		// Width 0 with weight 1 splits the row equally, so three buttons get a third each.
		mButtons.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
	}
}
