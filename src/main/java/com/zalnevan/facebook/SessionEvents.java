/*
 * takeListeners copies and empties the list under the class lock, and the callbacks then run
 * outside it. A listener that registers again from its callback is kept for the next login, not
 * this one.
 */
package com.zalnevan.facebook;

import java.util.ArrayList;
import java.util.List;

// Tells the listeners waiting for a Facebook login how it ended (each listener hears one login)
public class SessionEvents {
	private static final List<AuthListener> authListeners = new ArrayList<AuthListener>();

	public interface AuthListener {
		void onAuthSucceed();

		void onAuthFail(String error);
	}

	public static synchronized void addAuthListener(AuthListener listener) {
		authListeners.add(listener);
	}

	static void onLoginSuccess() {
		for (AuthListener listener : takeListeners()) listener.onAuthSucceed();
	}

	static void onLoginError(String error) {
		for (AuthListener listener : takeListeners()) listener.onAuthFail(error);
	}

	private static synchronized List<AuthListener> takeListeners() {
		List<AuthListener> listeners = new ArrayList<AuthListener>(authListeners);
		authListeners.clear();
		return listeners;
	}
}
