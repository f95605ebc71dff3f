/*
 * Robolectric tests for the SoftKeyboard input method, drawn with native graphics so pixels can be
 * checked. start builds an activity with an EditText, creates the keyboard service, lays its input
 * view under the field, injects the field's input connection into the private
 * mStartedInputConnection and starts input, so keys edit the field directly. Tests press keys
 * through touch events at key centres or onLongPress, save settings as CKMain does, and compare
 * the shown keyboard with the layout table and flags statically imported from CatchKeyType. Hangul
 * tests check the text each key sequence produces under each key_sw_keyboard setting.
 */
package com.zalnevan;

import static com.zalnevan.CatchKeyType.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.inputmethodservice.Keyboard;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zalnevan.applist.AllAppsActivity;
import com.zalnevan.applist.GetManyActivity;
import com.zalnevan.setting.Settings;
import com.zalnevan.network.SecureNetworkUtil;
import com.zalnevan.translate.LangSelectActivity;
import com.zalnevan.translate.Translate;
import com.zalnevan.translate.UpdateTransPointTask;
import com.zalnevan.webview.ADView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import stubs.server.TranslateServer;
import stubs.server.VendorServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SoftKeyboardTest {
	/**
	 * The application whose resources give setting keys and colours and whose shadow records
	 * started activities and services.
	 */
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * edit, kb and info are replaced on each start call, so a test can restart on a new field.
	 */
	EditText edit;
	SoftKeyboard kb;
	EditorInfo info;

	// the keyboard as the system runs it on a text field: created, its input view made, input started on the field
	void start(int inputType, String text) {
		// A fresh host activity per start, so earlier fields play no part.
		Activity a = Robolectric.setupActivity(Activity.class);
		edit = new EditText(a);
		edit.setInputType(inputType);
		edit.setText(text);
		// The cursor goes at the end, so typed keys add after the initial text.
		edit.setSelection(text.length());
		kb = Robolectric.buildService(SoftKeyboard.class).create().get();
		LinearLayout root = new LinearLayout(a);
		root.setOrientation(LinearLayout.VERTICAL);
		root.addView(edit);
		root.addView(kb.onCreateInputView());
		a.setContentView(root);
		info = new EditorInfo();
		// Set by reflection because no system binding runs here; it must be in place before
		// onStartInputView.
		ReflectionHelpers.setField(kb, "mStartedInputConnection", edit.onCreateInputConnection(info));
		kb.onStartInputView(info, false);
		// Runs work posted during the start, such as the first layout.
		idle(0);
	}

	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	void set(int key, int value) {
		// The key is a string resource id; its text is the setting's name.
		new Settings(app).setConfigureData(app.getString(key), value);	// as CKMain saves a setting
	}

	Keyboard shown() {
		// The keyboard currently attached to the input view, which changes with shift, mode and
		// language keys.
		return kb.mInputView.getKeyboard();
	}

	Keyboard.Key key(int code) {
		for (Keyboard.Key k : shown().getKeys())
			if (k.codes[0] == code) return k;
		// Null when the shown keyboard has no key with that primary code, which tests use to prove
		// a key is absent.
		return null;
	}

	void touch(int code, int action, long downTime, long ms) {
		Keyboard.Key k = key(code);
		// The event hits the key's centre; eventTime is downTime plus ms so a press can be made to
		// look held.
		kb.mInputView.onTouchEvent(MotionEvent.obtain(downTime, downTime + ms, action, k.x + k.width / 2, k.y + k.height / 2, 0));
	}

	void tap(int code) {
		long t = SystemClock.uptimeMillis();
		touch(code, MotionEvent.ACTION_DOWN, t, 0);
		// Down and up share one downTime 30 ms apart, short enough to count as a tap.
		touch(code, MotionEvent.ACTION_UP, t, 30);
		// Runs what the key posted, so each tap's effect is in the field before the next.
		idle(0);
	}

	Intent nextActivity() {
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void startsWithSelectedLayoutDrawnInSkin() {
		set(R.string.key_sw_keyboard, 3);	// cheonjiin
		set(R.string.key_keyskin, 2);
		start(InputType.TYPE_CLASS_TEXT, "");
		// The shown keyboard must be the very object in the layout table, not an equal copy.
		assertSame(getKeyLayouts().get(KEYVIEW_KOREAN_CHONJIIN), shown());
		assertTrue(isCHEONJIIN);
		// The first key is the -901 function key, so the function row comes first.
		assertEquals(-901, shown().getKeys().get(0).codes[0]);

		Bitmap bm = Bitmap.createBitmap(kb.mInputView.getWidth(), kb.mInputView.getHeight(), Bitmap.Config.ARGB_8888);
		kb.mInputView.draw(new Canvas(bm));
		Keyboard.Key f = key(-901);
		// the skin's background shows in the gap under the function row
		assertEquals(app.getColor(R.color.kbd_bg2), bm.getPixel(f.x + 5, kb.mInputView.getPaddingTop() + f.height + 1));
		// the labels are drawn in the skin's label colour (the '.' key shows ".,?!")
		Keyboard.Key dot = key('.');
		// Key coordinates are relative to the keyboard, so each pixel read is shifted by the
		// view's top padding.
		int label = app.getColor(R.color.kbd_label2), n = 0;
		for (int x = dot.x; x < dot.x + dot.width; x++)
			for (int y = dot.y; y < dot.y + dot.height; y++)
				if (bm.getPixel(x, y + kb.mInputView.getPaddingTop()) == label) n++;
		// At least one pixel inside the '.' key has the label colour.
		assertTrue(n > 0);
	}

	@Test
	public void typesShiftsDeletesAndSwitchesLayouts() {
		set(R.string.key_lang_type, 2);	// Korean, English, Russian
		start(InputType.TYPE_CLASS_TEXT, "");
		assertSame(getKeyLayouts().get(KEYVIEW_KOREAN), shown());
		assertNotNull(key('1'));	// the numbers row (key_addnumbers 0)
		tap('ㄱ');
		tap(Keyboard.KEYCODE_SHIFT);
		assertSame(getKeyLayouts().get(KEYVIEW_KOREAN_SHIFT), shown());
		tap('ㄲ');
		// Shift holds for one letter and then drops back to the plain layout.
		assertSame(getKeyLayouts().get(KEYVIEW_KOREAN), shown());	// shifted for one letter
		tap('ㅏ');
		tap(Keyboard.KEYCODE_DELETE);
		tap(Keyboard.KEYCODE_MODE_CHANGE);
		assertSame(getKeyLayouts().get(KEYVIEW_SYMBOLS), shown());
		tap('!');
		tap(Keyboard.KEYCODE_MODE_CHANGE);
		tap(SoftKeyboard.KEYCODE_LANGUAGE);
		assertTrue(isQWERTY);
		tap(Keyboard.KEYCODE_SHIFT);
		tap('a');
		tap('b');
		kb.mInputView.onLongPress(key('q'));	// its alternate, 1
		tap(' ');
		tap(SoftKeyboard.KEYCODE_LANGUAGE);
		assertTrue(isRUSSIAN);
		tap('ж');
		tap(SoftKeyboard.KEYCODE_LANGUAGE);
		assertSame(getKeyLayouts().get(KEYVIEW_KOREAN), shown());
		// Trace: ㄱ, shifted ㄲ, then ㅏ taken off by delete, !, then English with a shifted A, b,
		// q's alternate 1, a space, and Russian ж.
		assertEquals("ㄱㄲ!Ab1 ж", edit.getText().toString());
	}

	@Test
	public void longPressedDeleteRepeatsUntilReleased() {
		start(InputType.TYPE_CLASS_TEXT, "abcdefghijklmnopqrst");
		long t = SystemClock.uptimeMillis();
		touch(Keyboard.KEYCODE_DELETE, MotionEvent.ACTION_DOWN, t, 0);
		// Held for 1 s of looper time, the repeat removes more than 5 of the 20 letters.
		idle(1000);
		int held = edit.length();
		assertTrue(held < 15);
		touch(Keyboard.KEYCODE_DELETE, MotionEvent.ACTION_UP, t, 1000);
		idle(1000);
		// After release the repeat flag is cleared and at most one more letter goes.
		assertFalse(SoftKeyboard.DELETE_REPEAT);
		assertTrue(edit.length() >= held - 1);
	}

	@Test
	public void settingsSavedByCKMainChangeTheNextKeyboard() {
		start(InputType.TYPE_CLASS_TEXT, "");
		Object before = kb.mInputView;
		set(R.string.key_sw_keyboard, 1);	// danmoum
		set(R.string.key_lang_type, 1);	// Korean, Russian
		set(R.string.key_keysize, 2);
		set(R.string.key_addnumbers, 1);
		set(R.string.key_addbutton, 2);
		set(R.string.key_keyskin, 5);
		Common.setRequreRestart(true);	// as CKMain.saveSetting
		// With the restart flag set, the next input start builds a new input view from the saved
		// settings.
		kb.onStartInputView(info, false);	// the next field
		assertNotSame(before, kb.mInputView);
		assertSame(getKeyLayouts().get(KEYVIEW_KOREAN_DANMOUM), shown());
		// key_addnumbers 1 removes the numbers row.
		assertNull(key('1'));
		assertNotNull(key(-998));	// the add-button slot
		assertEquals(42, key('ㅂ').height);	// small keys, mdpi
		// Skin 5 sets the view's background colour.
		assertEquals(app.getColor(R.color.kbd_bg5), ((ColorDrawable) kb.mInputView.getBackground()).getColor());
		// onKey is called directly with no key; the language switch goes to the Russian layout
		// with the add button.
		kb.onKey(SoftKeyboard.KEYCODE_LANGUAGE, null);
		assertSame(getKeyLayouts().get(KEYVIEW_RUSSIAN_ADDBTN), shown());
	}

	@Test
	public void fieldTypeChoosesNumberOrEnglishLayout() {
		start(InputType.TYPE_CLASS_NUMBER, "");
		// A number field gets the number layout, and an email field the English QWERTY layout.
		assertSame(getKeyLayouts().get(KEYVIEW_NUMBER), shown());
		start(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, "");
		assertSame(getKeyLayouts().get(KEYVIEW_QWERTY), shown());
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeDropsTheFunctionRow() {
		start(InputType.TYPE_CLASS_TEXT, "");
		assertSame(getKeyLayouts().get(KEYVIEW_KOREAN), shown());
		// In landscape there is no -901 function key, and the first letter row starts at y 0.
		assertNull(key(-901));
		assertEquals(0, key('ㅂ').y);
		// The landscape font size object becomes the current one.
		assertSame(Common.bfontsize_land, Common.bfontsize);
	}

	@Test
	public void functionRowLaunchesSavedAppOrChooser() {
		// A fake app with one launcher activity, so a saved slot can start it.
		PackageInfo pi = new PackageInfo();
		pi.packageName = "com.example.notes";
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pi.packageName;
		shadowOf(app.getPackageManager()).installPackage(pi);
		ComponentName main = new ComponentName(pi.packageName, "com.example.notes.Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
		// Slot 901 holds the fake app; slot 905 names a package that is not installed.
		Common.saveSharedPreferences(Common.FunctionIdx + "901", true, pi.packageName, app);	// as AllAppsActivity saves it
		Common.saveSharedPreferences(Common.FunctionIdx + "905", true, "com.example.removed", app);
		start(InputType.TYPE_CLASS_TEXT, "");

		tap(-901);
		// A saved, installed app is launched by its launcher component.
		assertEquals(main, nextActivity().getComponent());
		tap(-903);
		// Slot 903 has no app, so AllAppsActivity opens with the slot's key to choose one.
		Intent choose = nextActivity();
		assertEquals(AllAppsActivity.class.getName(), choose.getComponent().getClassName());
		assertEquals("function_903", choose.getStringExtra("key"));
		tap(-905);	// its app is gone: choose another
		assertEquals("function_905", nextActivity().getStringExtra("key"));
		// A long press on a filled slot opens the chooser again for that slot.
		kb.mInputView.onLongPress(key(-901));
		assertEquals("function_901", nextActivity().getStringExtra("key"));
		kb.mInputView.onLongPress(key(-906));
		// The -906 key opens GetManyActivity on a long press.
		assertEquals(GetManyActivity.class.getName(), nextActivity().getComponent().getClassName());
	}

	@Test
	public void translateKeys() {
		start(InputType.TYPE_CLASS_TEXT, "hello");
		tap(SoftKeyboard.KEYCODE_COPY_TRANSLATE);
		// The copy-translate key puts the field's text on the clipboard.
		assertEquals("hello", app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
		shadowOf(app).clearStartedServices();	// the keyboard's bind of ClipboardMonitorService
		tap(SoftKeyboard.KEYCODE_TRANSLATE);	// no points: the message shows in the popup
		Intent popup = shadowOf(app).getNextStartedService();
		assertEquals(PopupTextService.REQUEST_CLIP_DECRYPT, popup.getAction());
		// The message carries the balance, 0.
		assertEquals(app.getString(R.string.trans_enough_point, "0"), popup.getStringExtra("clip"));
		// A long press on copy-translate opens the language choice for the copy target.
		kb.mInputView.onLongPress(key(SoftKeyboard.KEYCODE_COPY_TRANSLATE));
		Intent lang = nextActivity();
		assertEquals(LangSelectActivity.class.getName(), lang.getComponent().getClassName());
		assertEquals("CopyTransTar", lang.getStringExtra("key"));
		assertEquals("CopyTransTarText", lang.getStringExtra("desc"));
	}

	@Test
	public void translateKeyReplacesTypedTextWhenTransTypeIs1() throws Exception {
		VendorServer.start();
		TranslateServer.start();
		// Stores an encoded balance of 1000 points, so the translate key is not refused.
		Common.saveSharedPreferences(UpdateTransPointTask.MY_TRANSLATE_POINT, true, SecureNetworkUtil.getEncString(9, "1000"), app);
		Common.saveSharedPreferences(Translate.TranslateSource, true, "en", app);
		Common.saveSharedPreferences(Translate.TranslateTarget, true, "ko", app);
		// TranslateType 1 replaces the field's text with the translation.
		Common.saveSharedPreferences(Translate.TranslateType, 1, app);
		start(InputType.TYPE_CLASS_TEXT, "hello");
		tap(SoftKeyboard.KEYCODE_TRANSLATE);
		// Polls up to 250 times 20 ms, real and looper, until the text changes.
		for (int i = 0; i < 250 && edit.getText().toString().equals("hello"); i++) {
			Thread.sleep(20);
			idle(20);
		}
		// The en to ko translation of hello, as the stub answers it.
		assertEquals("[ko] hello", edit.getText().toString());
	}

	@Test
	public void searchAndEncodeKeys() throws Exception {
		start(InputType.TYPE_CLASS_TEXT, "weather");
		// Starting input bound the clip monitor through mClipConnection.
		assertTrue(shadowOf(app).getBoundServiceConnections().contains(kb.mClipConnection));
		tap(SoftKeyboard.KEYCODE_SEARCH);
		Intent search = nextActivity();
		assertEquals(ADView.class.getName(), search.getComponent().getClassName());
		// The search key opens ADView with the field's text as QUERY.
		assertEquals("weather", search.getStringExtra("QUERY"));
		kb.mInputView.onLongPress(key(SoftKeyboard.KEYCODE_SEARCH));
		// A long press on search opens EncodeTextDialog with a messenger extra.
		Intent encode = nextActivity();
		assertEquals(EncodeTextDialog.class.getName(), encode.getComponent().getClassName());
		// Builds a what==0 message carrying text, the shape of the dialog's reply.
		Message m = Message.obtain(null, 0);
		Bundle b = new Bundle();
		b.putString("text", " [secret]");
		m.setData(b);
		((Messenger) encode.getParcelableExtra("messenger")).send(m);	// as EncodeTextDialog answers
		idle(0);
		// The reply text goes in at the cursor, after weather.
		assertEquals("weather [secret]", edit.getText().toString());
	}

	// the text after tapping the keys of the Korean layout of a key_sw_keyboard setting on an empty field
	String typeKorean(int sw, int... keys) {
		set(R.string.key_sw_keyboard, sw);
		// Each call restarts the keyboard on an empty field, so two calls in one test do not share
		// text.
		start(InputType.TYPE_CLASS_TEXT, "");
		for (int k : keys) tap(k);
		// The composing syllable is part of the field's text, so an unfinished one is counted too.
		return edit.getText().toString();
	}

	@Test
	public void twoSetAndSingleVowelBuildSyllables() {
		// ㄷㅏㄹㄱㅏ gives 달가 because the vowel takes ㄱ into a new syllable; shifted ㅆ with ㅏㄹ gives 쌀,
		// ㄱㅗㅏ gives 과, and shifted ㄸ with ㅏ gives 따.
		assertEquals("달가 한글 쌀 과따", typeKorean(0, 'ㄷ', 'ㅏ', 'ㄹ', 'ㄱ', 'ㅏ', ' ', 'ㅎ', 'ㅏ', 'ㄴ', 'ㄱ', 'ㅡ', 'ㄹ', ' ',
				Keyboard.KEYCODE_SHIFT, 'ㅆ', 'ㅏ', 'ㄹ', ' ', 'ㄱ', 'ㅗ', 'ㅏ', Keyboard.KEYCODE_SHIFT, 'ㄸ', 'ㅏ'));
		// Single-vowel setting 1: ㅇ with ㅗ twice gives 요, and ㅇㅗㅏ gives 와.
		assertEquals("요와", typeKorean(1, 'ㅇ', 'ㅗ', 'ㅗ', 'ㅇ', 'ㅗ', 'ㅏ'));
	}

	@Test
	public void cheonjiinBuildsVowelsFromStrokesAndCyclesConsonants() {
		// space ends a syllable; a second space types one
		assertEquals("알가ㄱ 쇼", typeKorean(3, 'ㅇ', 'ㅣ', 'ㆍ', 'ㄴ', 'ㄴ', ' ', 'ㄱ', 'ㅣ', 'ㆍ', ' ', 'ㄱ', ' ', ' ', 'ㅅ', 'ㆍ', 'ㆍ', 'ㅡ'));
	}

	@Test
	public void naratgulAddsStrokesAndDoubles() {
		// ㄱ, ㅏ twice and a stroke give 겨; ㅅ doubled with ㅏ gives 싸.
		assertEquals("겨싸", typeKorean(4, 'ㄱ', 'ㅏ', 'ㅏ', HangulAutomata.KEYCODE_STROKE, 'ㅅ', HangulAutomata.KEYCODE_DOUBLE, 'ㅏ'));
	}

	@Test
	public void vegaCyclesConsonantsAndVowels() {
		// ㅇ twice turns to ㅎ, so 한; ㄱㅜㄱ gives 국; ㄴ twice turns to ㄹ in 말; ㅁ twice turns to ㅅ and ㅏ
		// twice to ㅑ, so 샤.
		assertEquals("한국말 샤", typeKorean(5, 'ㅇ', 'ㅇ', 'ㅏ', 'ㄴ', 'ㄱ', 'ㅜ', 'ㄱ', 'ㅁ', 'ㅏ', 'ㄴ', 'ㄴ', ' ', ' ', 'ㅁ', 'ㅁ', 'ㅏ', 'ㅏ'));
	}

	@Test
	public void deleteTakesOffAJamoAndOtherKeysEndTheSyllable() {
		set(R.string.key_sw_keyboard, 0);
		start(InputType.TYPE_CLASS_TEXT, "x");
		tap('ㅂ');
		tap('ㅏ');
		tap(Keyboard.KEYCODE_DELETE);
		// Delete takes ㅏ off the composing 바 and leaves ㅂ.
		assertEquals("xㅂ", edit.getText().toString());
		tap(Keyboard.KEYCODE_DELETE);
		// The first delete removes the lone ㅂ; the second, with nothing composing, removes the x.
		tap(Keyboard.KEYCODE_DELETE);	// nothing composing: deletes as before
		assertEquals("", edit.getText().toString());
		tap('ㄱ');
		tap('ㅏ');
		tap('.');
		// '.' ends the syllable: no composing span is left.
		assertEquals(-1, BaseInputConnection.getComposingSpanStart(edit.getText()));
		tap('ㄴ');
		tap('ㅏ');
		// After key code 10 the next ㄴ starts its own syllable instead of joining 나.
		tap(10);
		tap('ㄴ');
		kb.mInputView.onLongPress(key('ㅂ'));	// its alternate ends the syllable
		tap('ㄹ');
		tap('ㅏ');
		// Copy-translate ends the composing 라 and copies the whole field.
		tap(SoftKeyboard.KEYCODE_COPY_TRANSLATE);
		assertEquals("가.나ㄴㅃ라", edit.getText().toString());
		assertEquals("가.나ㄴㅃ라", app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(-1, BaseInputConnection.getComposingSpanStart(edit.getText()));
	}

	@Test
	public void everyLayoutHasItsOwnNumbersRow() {
		start(InputType.TYPE_CLASS_TEXT, "");
		// The key at FOUNCATION_KEY_MAX, the first after the function row, is 1 in both layouts
		// but a separate key object in each.
		Keyboard.Key korean = getKeyLayouts().get(KEYVIEW_KOREAN).getKeys().get(FOUNCATION_KEY_MAX);
		Keyboard.Key qwerty = getKeyLayouts().get(KEYVIEW_QWERTY).getKeys().get(FOUNCATION_KEY_MAX);
		assertEquals("1", korean.label);
		assertEquals("1", qwerty.label);
		assertNotSame(korean, qwerty);
	}

	void draw() {
		// Draws into an offscreen bitmap; the callers only need drawing to finish without an
		// exception.
		kb.mInputView.draw(new Canvas(Bitmap.createBitmap(kb.mInputView.getWidth(), kb.mInputView.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void keysWithOutputTextAndTheHiddenAddKeyAreDrawn() {
		start(InputType.TYPE_CLASS_TEXT, "");
		Keyboard.Key text = key('.');
		text.label = null;	// a key that types its output text
		text.text = ".com";
		// The '.' key now has output text and no label when drawn.
		draw();

		set(R.string.key_sw_keyboard, 3);	// cheonjiin
		start(InputType.TYPE_CLASS_TEXT, "");
		Keyboard.Key add = key('.');
		add.codes[0] = -998;	// the add-button slot: hidden on the first draw
		draw();
		// The first draw cleared the add-button slot's label.
		assertEquals("", add.label);
		draw();
	}

	@Test
	public void resizedViewFitsItsKeys() {
		start(InputType.TYPE_CLASS_TEXT, "");
		// Halves the width so the keys must be laid out again to fit.
		int w = kb.mInputView.getWidth() / 2;
		kb.mInputView.layout(0, 0, w, kb.mInputView.getHeight());
		Keyboard.Key last = key('ㅔ');
		// ㅔ, at the end of its row, still ends within the new width.
		assertTrue(last.x + last.width <= w);
		draw();
	}
}
