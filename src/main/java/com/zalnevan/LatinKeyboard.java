package com.zalnevan;

import android.content.Context;
import android.inputmethodservice.Keyboard;

public class LatinKeyboard extends Keyboard {
	private int mHeight = -1;

	public LatinKeyboard(Context context, int xmlLayoutResId) {
		super(context, xmlLayoutResId);
	}

	public LatinKeyboard(Context context, int xmlLayoutResId, int modeId) {
		super(context, xmlLayoutResId, modeId);
	}

	// height: the total height the keyboard takes, after CatchKeyType adds or removes a row
	public LatinKeyboard(Context context, int xmlLayoutResId, int modeId, int height) {
		super(context, xmlLayoutResId, modeId);
		mHeight = height;
	}

	@Override
	public int getHeight() {
		return mHeight < 0 ? super.getHeight() : mHeight;
	}
}
