/*
 * An input method service that shows one of CatchKeyType's keyboard layouts, turns key presses
 * into text and launches helper activities from function keys. onCreateInputView reads the Korean
 * layout, language cycle, extra-button and skin settings and builds the view. onStartInputView
 * picks a layout for the field's input type, and onKey routes each key. Korean letters go first to
 * HangulAutomata, which composes a syllable in place, and the other key paths finish that syllable
 * before acting. mLayout holds the current layout index, and setLayout keeps it, the view's
 * keyboard and CatchKeyType's key types in step.
 */
package com.zalnevan;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.zalnevan.applist.AllAppsActivity;
import com.zalnevan.applist.GetManyActivity;
import com.zalnevan.setting.Settings;
import com.zalnevan.translate.LangSelectActivity;
import com.zalnevan.translate.Translate;
import com.zalnevan.webview.ADView;
import com.zalnevan.widget.myLog;

import static com.zalnevan.CatchKeyType.*;

public class SoftKeyboard extends InputMethodService implements KeyboardView.OnKeyboardActionListener {
	private static final String TAG = "SoftKeyboard";
	/**
	 * Negative codes mark keys that are not characters. Function keys use -901..-910, a range that
	 * includes KEYCODE_TRANSLATE and KEYCODE_COPY_TRANSLATE, so onKey and onLongKey test those two
	 * before the range.
	 */
	static final int KEYCODE_LANGUAGE = -10;
	static final int KEYCODE_TRANSLATE = -902;
	static final int KEYCODE_COPY_TRANSLATE = -904;
	static final int KEYCODE_SEARCH = -999;

	// set by LatinKeyboardView on a long press of delete; deleting repeats while it is true
	public static boolean DELETE_REPEAT = false;
	// the function key being pressed (LatinKeyboardView draws its row pressed)
	public static int mKeyCode = 0;

	// shifted layout of each layout; the first five shift once (back after one letter)
	static final int[][] SHIFT_PAIRS = {
		{ KEYVIEW_KOREAN, KEYVIEW_KOREAN_SHIFT }, { KEYVIEW_KOREAN_DANMOUM, KEYVIEW_KOREAN_DANMOUM_SHIFT },
		{ KEYVIEW_KOREAN_CHONJIIN, KEYVIEW_KOREAN_CHONJIIN_SHIFT }, { KEYVIEW_RUSSIAN, KEYVIEW_RUSSIAN_SHIFT },
		{ KEYVIEW_RUSSIAN_ADDBTN, KEYVIEW_RUSSIAN_SHIFT_ADDBTN },
		{ KEYVIEW_SYMBOLS, KEYVIEW_SYMBOLS_SHIFT }, { KEYVIEW_KOREAN_CHONJIIN_SYMBOLS, KEYVIEW_KOREAN_CHONJIIN_SYMBOLS_SHIFT }
	};
	// key_sw_keyboard 0..5 -> Korean layout
	static final int[] HAN_LAYOUTS = { KEYVIEW_KOREAN, KEYVIEW_KOREAN_DANMOUM, KEYVIEW_KOREAN_DANMOUM,
		KEYVIEW_KOREAN_CHONJIIN, KEYVIEW_KOREAN_NARATGUL, KEYVIEW_KOREAN_VEGA };
	// key_lang_type 0..2 -> languages the language key cycles (0 Korean, 1 English, 2 Russian)
	static final int[][] LANGS = { { 0, 1 }, { 0, 2 }, { 0, 1, 2 } };

	LatinKeyboardView mInputView;
	/**
	 * Index into CatchKeyType.getKeyLayouts(); shift and unshift compare it against SHIFT_PAIRS,
	 * so it must change only through setLayout.
	 */
	int mLayout;
	/**
	 * Chosen from HAN_LAYOUTS; settings 1 and 2 both give the danmoum layout.
	 */
	int mHanLayout;
	boolean mPad;	// cheonjiin, naratgul, vega: their own symbol and number pages
	boolean mAddButton;
	/**
	 * One row of LANGS; mLang indexes into it and langLayout maps the entry to a layout.
	 */
	int[] mLangs;
	int mLang;
	HangulAutomata mHangul = new HangulAutomata(0);
	Translate mTranslate = new Translate();
	final Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * Binding with BIND_AUTO_CREATE keeps ClipboardMonitorService running while the keyboard
	 * exists; the callbacks are empty because nothing is called on the binder.
	 */
	final ServiceConnection mClipConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) { }
		public void onServiceDisconnected(ComponentName name) { }
	};

	/**
	 * Once onPress posts it for delete, it reposts itself every 50 ms until onRelease removes it.
	 * It deletes only while DELETE_REPEAT is true, so a plain tap deletes once through onKey and
	 * the loop idles.
	 */
	final Runnable mDeleteRepeat = new Runnable() {
		public void run() {
			if (DELETE_REPEAT) deleteChar();
			mHandler.postDelayed(this, 50);
		}
	};

	// translation result (Translate, what 0) or the points message (what 2)
	final Handler mTransHandler = new Handler(Looper.getMainLooper()) {
		// With what 0 and TranslateType set to 1, the translation replaces the whole field: for
		// "abc|de" it deletes 3 characters before the cursor and 2 after, then commits the result.
		// Any other case shows the result through PopupTextService.
		public void handleMessage(Message msg) {
			String result = msg.getData().getString("result");
			if (TextUtils.isEmpty(result)) return;
			if (msg.what == 0 && Common.getSharedPreferencesInt(Translate.TranslateType, SoftKeyboard.this, 0) == 1) {
				InputConnection ic = getCurrentInputConnection();
				if (ic == null) return;
				ic.deleteSurroundingText(textBefore(ic).length(), textAfter(ic).length());
				ic.commitText(result, 1);
			} else {
				Intent i = new Intent(SoftKeyboard.this, PopupTextService.class);
				i.setAction(PopupTextService.REQUEST_CLIP_DECRYPT);
				i.putExtra("clip", result);
				startService(i);
			}
		}
	};

	// text sent back by EncodeTextDialog
	final Handler mEncodeHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			String text = msg.getData().getString("text");
			InputConnection ic = getCurrentInputConnection();
			// Only what 0 with non-empty text is committed; any other reply leaves the field
			// untouched.
			if (msg.what == 0 && ic != null && !TextUtils.isEmpty(text)) ic.commitText(text, 1);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		bindService(new Intent(this, ClipboardMonitorService.class), mClipConnection, BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy() {
		unbindService(mClipConnection);
		// Stops a delete loop that is still running when the service goes away.
		mHandler.removeCallbacks(mDeleteRepeat);
		super.onDestroy();
	}

	@Override
	public View onCreateInputView() {
		Settings settings = new Settings(this);
		int sw = settings.getHanKeyboard(getString(R.string.key_sw_keyboard));
		// Out-of-range settings fall back to 0 here and for langType and skin below, so every
		// index used on these arrays is valid.
		if (sw < 0 || sw >= HAN_LAYOUTS.length) sw = 0;
		mHanLayout = HAN_LAYOUTS[sw];
		mHangul = new HangulAutomata(sw);
		mPad = sw >= 3 && sw <= 5;
		int langType = settings.getKeyLangType(getString(R.string.key_lang_type));
		mLangs = LANGS[langType < 0 || langType > 2 ? 0 : langType];
		mLang = 0;
		mAddButton = settings.getAddButton(getString(R.string.key_addbutton)) != 0;
		int skin = settings.getKeySkin(getString(R.string.key_keyskin));
		if (skin < 0 || skin >= Common.KeyButtonSkinBG.length) skin = 0;

		mInputView = (LatinKeyboardView) getLayoutInflater().inflate(R.layout.keyboard_input, null);
		mInputView.setBackgroundColor(getResources().getColor(Common.KeyButtonSkinBG[skin][1], null));
		mInputView.setOnKeyboardActionListener(this);
		// The layouts must be built before setLayout, which looks the index up in
		// CatchKeyType.getKeyLayouts().
		CatchKeyType.setKeyLayouts(CatchKeyType.initKeyLayouts(mInputView, this));
		setLayout(langLayout());
		myLog.d(TAG, "onCreateInputView sw=" + sw + " langType=" + langType + " skin=" + skin);
		return mInputView;
	}

	@Override
	public void onStartInputView(EditorInfo info, boolean restarting) {
		super.onStartInputView(info, restarting);
		// CKMain saved a setting: build the keyboard anew
		if (Common.isRequreRestart()) {
			Common.setRequreRestart(false);
			// setInputView swaps in the rebuilt view, which also rereads every setting.
			setInputView(onCreateInputView());
		}
		int cls = info.inputType & InputType.TYPE_MASK_CLASS;
		int var = info.inputType & InputType.TYPE_MASK_VARIATION;
		// Number and phone fields get the number page, the pad's own for pad layouts. Email, URI
		// and password fields get plain QWERTY. Other fields return to the current language's
		// layout, so switching fields drops any symbol page.
		if (cls == InputType.TYPE_CLASS_NUMBER || cls == InputType.TYPE_CLASS_PHONE) {
			setLayout(mPad ? KEYVIEW_KOREAN_CHONJIIN_NUMBER : KEYVIEW_NUMBER);
		} else if (cls == InputType.TYPE_CLASS_TEXT && (var == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
				|| var == InputType.TYPE_TEXT_VARIATION_URI || var == InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
			setLayout(KEYVIEW_QWERTY);
		} else {
			setLayout(langLayout());
		}
		// the new layout's layout pass reloads the function icons (LatinKeyboardView)
		Common.setUpdateFunction(false);
	}

	@Override
	public void onFinishInput() {
		// Commits any half-built syllable before the field goes away.
		mHangul.finish(getCurrentInputConnection());
		super.onFinishInput();
	}

	@Override
	public void onUpdateSelection(int oldSelStart, int oldSelEnd, int newSelStart, int newSelEnd, int candidatesStart, int candidatesEnd) {
		super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd);
		// the cursor moved away from the syllable being built
		if (newSelStart != candidatesEnd || newSelEnd != candidatesEnd) mHangul.finish(getCurrentInputConnection());
	}

	void setLayout(int idx) {
		mLayout = idx;
		Keyboard kb = CatchKeyType.getKeyLayouts().get(idx);
		// Shift is cleared on every switch, so a shifted QWERTY state never carries into another
		// layout.
		mInputView.setKeyboard(kb);
		mInputView.setShifted(false);
		CatchKeyType.genKeyTypes(kb);
	}

	int langLayout() {
		// Entry 1 gives KEYVIEW_QWERTY_KOREAN, entry 2 Russian with or without the extra button,
		// and anything else the chosen Korean layout.
		switch (mLangs[mLang]) {
		case 1:
			return KEYVIEW_QWERTY_KOREAN;
		case 2:
			return mAddButton ? KEYVIEW_RUSSIAN_ADDBTN : KEYVIEW_RUSSIAN;
		default:
			return mHanLayout;
		}
	}

	public void onKey(int primaryCode, int[] keyCodes) {
		// Korean letters build the syllable; any other key but shift and delete ends it first
		InputConnection ic = getCurrentInputConnection();
		if (mHangul.key(ic, primaryCode)) {
			// The automata has already changed the text, so only the one-shot shift is undone.
			unshift();
			return;
		}
		// Delete leaves the syllable open because deleteChar lets HangulAutomata.delete try first;
		// shift only switches the layout.
		if (primaryCode != Keyboard.KEYCODE_SHIFT && primaryCode != Keyboard.KEYCODE_DELETE) mHangul.finish(ic);
		switch (primaryCode) {
		case Keyboard.KEYCODE_DELETE:
			deleteChar();
			break;
		case Keyboard.KEYCODE_SHIFT:
			shift();
			break;
		case Keyboard.KEYCODE_MODE_CHANGE:
			// The mode key toggles: from a symbol or number page it returns to the language
			// layout, otherwise it opens the symbols page for the layout family.
			if (CatchKeyType.getIsSPECIAL() || CatchKeyType.getIsNUMBER()) setLayout(langLayout());
			else setLayout(mPad ? KEYVIEW_KOREAN_CHONJIIN_SYMBOLS : KEYVIEW_SYMBOLS);
			break;
		case KEYCODE_LANGUAGE:
			nextLanguage();
			break;
		case LatinKeyboardView.KEYCODE_OPTIONS:
			if (keyCodes != null) onLongKey(keyCodes[0]);
			break;
		case 10:
			// sendKeyChar turns a newline into the editor's default action where there is one, or
			// an Enter key event.
			sendKeyChar('\n');
			break;
		case KEYCODE_TRANSLATE:
			String text = typedText();
			// The whole field is translated, not a selection; the reply comes back through
			// mTransHandler.
			if (!TextUtils.isEmpty(text)) mTranslate.runTask(this, text, Translate.TRANSLATE_ISTRANS, mTransHandler);
			break;
		case KEYCODE_COPY_TRANSLATE:
			String copy = typedText();
			if (!TextUtils.isEmpty(copy)) Common.copyToClipboard(this, copy);
			break;
		case KEYCODE_SEARCH:
			start(new Intent(this, ADView.class).putExtra("QUERY", typedText()));
			break;
		default:
			// Function keys launch apps, positive codes are committed as their character, and
			// other negative codes do nothing.
			if (primaryCode <= -901 && primaryCode >= -910) openFunction(primaryCode);
			else if (primaryCode > 0) commit(String.valueOf((char) primaryCode));
		}
	}

	// KEYCODE_OPTIONS: LatinKeyboardView's long press of the key code
	void onLongKey(int code) {
		if (code == KEYCODE_TRANSLATE || code == KEYCODE_COPY_TRANSLATE) {
			boolean copy = code == KEYCODE_COPY_TRANSLATE;
			start(new Intent(this, LangSelectActivity.class)
					.putExtra("key", copy ? Translate.TranslateCopyTarget : Translate.TranslateTarget)
					.putExtra("desc", copy ? Translate.TranslateCopyTargetText : Translate.TranslateTargetText));
		} else if (code <= -901 && code >= -910) {
			// a filled slot: change or delete it; an empty one: fill all empty slots at once
			String slot = Common.FunctionIdx + Math.abs(code);
			if (TextUtils.isEmpty(Common.getSharedPreferencesString(slot, this))) start(new Intent(this, GetManyActivity.class));
			else start(new Intent(this, AllAppsActivity.class).putExtra("key", slot));
		} else if (code == KEYCODE_SEARCH) {
			start(new Intent(this, EncodeTextDialog.class).putExtra("messenger", new Messenger(mEncodeHandler)));
		} else if (code == 32) {
			nextLanguage();
		} else {
			// the key's alternate character (popupCharacters)
			for (Keyboard.Key key : mInputView.getKeyboard().getKeys()) {
				// Only a key with exactly one popup character commits on long press; keys with
				// several or none do nothing.
				if (key.codes[0] == code && key.popupCharacters != null && key.popupCharacters.length() == 1) {
					commit(key.popupCharacters.toString());
					break;
				}
			}
		}
	}

	// a function key: launch the app saved in its slot, or choose one
	void openFunction(int code) {
		// The slot name is Common.FunctionIdx followed by the key's absolute code, so key -903
		// uses the slot ending in 903.
		String slot = Common.FunctionIdx + Math.abs(code);
		String pkg = Common.getSharedPreferencesString(slot, this);
		// A slot with no package, or a package with no launch intent, falls back to
		// AllAppsActivity for that slot so a new app can be chosen.
		Intent i = TextUtils.isEmpty(pkg) ? null : getPackageManager().getLaunchIntentForPackage(pkg);
		if (i == null) i = new Intent(this, AllAppsActivity.class).putExtra("key", slot);
		start(i);
	}

	void start(Intent i) {
		// Starting an activity from a service needs FLAG_ACTIVITY_NEW_TASK, because there is no
		// activity task to join.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}

	void commit(String s) {
		InputConnection ic = getCurrentInputConnection();
		if (ic == null) return;
		// QWERTY shift upper-cases the committed text and is then released by unshift, so it
		// covers one letter only.
		if (mInputView.isShifted()) s = s.toUpperCase();
		ic.commitText(s, 1);
		unshift();
	}

	// a shifted letter layout shifts once
	void unshift() {
		if (mInputView.isShifted()) mInputView.setShifted(false);
		// Checks only pairs 0 to 4: on KEYVIEW_RUSSIAN_SHIFT the layout returns to
		// KEYVIEW_RUSSIAN, while on KEYVIEW_SYMBOLS_SHIFT nothing changes.
		for (int i = 0; i < 5; i++) {
			if (SHIFT_PAIRS[i][1] == mLayout) setLayout(SHIFT_PAIRS[i][0]);
		}
	}

	void shift() {
		for (int[] pair : SHIFT_PAIRS) {
			// A layout with a shifted partner toggles to the other layout of the pair. Layouts
			// with no pair use the view's shift flag, and only when CatchKeyType reports QWERTY.
			if (pair[0] == mLayout || pair[1] == mLayout) {
				setLayout(pair[0] == mLayout ? pair[1] : pair[0]);
				return;
			}
		}
		if (CatchKeyType.getIsQWERTY()) mInputView.setShifted(!mInputView.isShifted());
	}

	void nextLanguage() {
		// Wraps round the cycle: with LANGS row {0, 1, 2} the index goes 0, 1, 2, 0.
		mLang = (mLang + 1) % mLangs.length;
		setLayout(langLayout());
	}

	void deleteChar() {
		InputConnection ic = getCurrentInputConnection();
		// HangulAutomata gets the first chance to remove a jamo from an open syllable; the text or
		// selection is touched only when it returns false.
		if (ic == null || mHangul.delete(ic)) return;
		// With a selection, committing empty text replaces it, so delete removes the whole
		// selection and not one character before it.
		if (TextUtils.isEmpty(ic.getSelectedText(0))) ic.deleteSurroundingText(1, 0);
		else ic.commitText("", 1);
	}

	static CharSequence textBefore(InputConnection ic) {
		// 10000 characters on each side is how far typedText and the full-field replace can reach;
		// a null reply becomes empty text.
		CharSequence s = ic.getTextBeforeCursor(10000, 0);
		return s == null ? "" : s;
	}

	static CharSequence textAfter(InputConnection ic) {
		CharSequence s = ic.getTextAfterCursor(10000, 0);
		return s == null ? "" : s;
	}

	// the text of the field being typed in
	String typedText() {
		InputConnection ic = getCurrentInputConnection();
		return ic == null ? "" : textBefore(ic).toString() + textAfter(ic);
	}

	public void onPress(int primaryCode) {
		if (primaryCode <= -901 && primaryCode >= -910) mKeyCode = primaryCode;
		// The repeat loop starts on press but deletes only after a long press has set
		// DELETE_REPEAT.
		if (primaryCode == Keyboard.KEYCODE_DELETE) mHandler.postDelayed(mDeleteRepeat, 50);
		// Previews show only when the setting allows it and for codes above 32, so space, enter
		// and negative function keys never show one.
		mInputView.setPreviewEnabled(Common.getPreviewFlag() && primaryCode > 32);
	}

	public void onRelease(int primaryCode) {
		// Releasing any key ends a delete repeat.
		DELETE_REPEAT = false;
		mHandler.removeCallbacks(mDeleteRepeat);
	}

	public void onText(CharSequence text) {
		commit(text.toString());
	}

	public void swipeLeft() { }

	public void swipeRight() { }

	public void swipeDown() { }

	public void swipeUp() { }
}
