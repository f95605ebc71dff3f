/*
 * A ScrollView that can be frozen: while scrolling is disabled it neither intercepts nor handles
 * touches, so a drag goes to the children or is left unconsumed instead of scrolling.
 */
package com.zalnevan.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ScrollView;

// A ScrollView whose scrolling can be switched off.
public class CustomScrollView extends ScrollView {
	private boolean enableScrolling = true;

	public CustomScrollView(Context context) {
		super(context);
	}

	public void setEnableScrolling(boolean enable) {
		enableScrolling = enable;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The flag is read on every event, so switching it during a gesture takes effect from the
		// next touch event.
		return enableScrolling && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return enableScrolling && super.onTouchEvent(ev);
	}
}
