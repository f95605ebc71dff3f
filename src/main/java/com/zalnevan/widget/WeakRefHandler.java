/*
 * A Handler on the main Looper that passes each message to a callback held only through a
 * WeakReference, so queued messages do not keep the callback alive. Once the callback has been
 * collected, incoming messages are silently dropped.
 */
package com.zalnevan.widget;

import java.lang.ref.WeakReference;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class WeakRefHandler extends Handler {

	public interface IOnHandlerMessage {
		void handleMessage(Message msg);
	}

	private final WeakReference<IOnHandlerMessage> mHandlerActivity;

	public WeakRefHandler(IOnHandlerMessage handler) {
		super(Looper.getMainLooper());
		mHandlerActivity = new WeakReference<IOnHandlerMessage>(handler);
	}

	@Override
	public void handleMessage(Message msg) {
		IOnHandlerMessage handler = mHandlerActivity.get();
		if (handler != null) handler.handleMessage(msg);
	}
}
