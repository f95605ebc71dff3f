/*
 * Walks the InstallGuide activity through its steps under Robolectric by clicking its views. The
 * steps are licence agreement (step 10), install registration (11), enabling the keyboard in
 * system settings (21), keyboard type (31) and the finish screen. The test then checks the saved
 * preferences and what is started next. Keyboard state comes from the shadow InputMethodManager
 * and Settings.Secure, and tick moves the main looper's clock so the guide's delayed checks run.
 * PolicyAgreeActivity's texts are compared with files under stubs/data.
 */
package com.zalnevan.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zalnevan.CKMain;
import com.zalnevan.Common;
import com.zalnevan.R;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class InstallGuideTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Written as DEFAULT_INPUT_METHOD, this component string is what makes the guide count the
	 * keyboard as the selected one.
	 */
	private static final String IME = "com.zalnevan/.SoftKeyboard";

	@Before
	public void start() {
		VendorServer.start();
	}

	/**
	 * Up to 200 polls with 50 ms sleeps, idling the main looper each time. It is package-visible
	 * because TutorialActivityTest imports it.
	 */
	static void waitFor(BooleanSupplier c) throws InterruptedException {
		for (int i = 0; i < 200 && !c.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(c.getAsBoolean());
	}

	private void enableKeyboard() {
		// One enabled InputMethodInfo for com.zalnevan makes the keyboard appear enabled. It does
		// not make it the default; that is Settings.Secure's job.
		InputMethodInfo info = new InputMethodInfo("com.zalnevan", "com.zalnevan.SoftKeyboard", "keyboard", null);
		shadowOf((InputMethodManager) app.getSystemService(InputMethodManager.class)).setEnabledInputMethodInfoList(Collections.singletonList(info));
	}

	private void tick() {
		// idleFor advances the paused main looper's clock by 1100 ms and runs every message that
		// falls due in that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
	}

	/**
	 * Despite the name, it only finds the view: a depth-first search for the first TextView whose
	 * text equals the given text. It returns null if none matches, so a caller's performClick
	 * would then throw NullPointerException.
	 */
	private static View clickText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = clickText(((ViewGroup) v).getChildAt(i), text);
				if (f != null) return f;
			}
		return null;
	}

	@Test
	@Config(qualifiers = "ko")
	public void guideNeedsLicenceEnablesKeyboardSavesLayoutAndFinishes() throws Exception {
		Activity a = Robolectric.buildActivity(InstallGuide.class, new Intent(app, InstallGuide.class)).setup().get();
		CheckBox agree = a.findViewById(R.id.step10_next);
		// Agreeing before the licence was opened leaves the box unchecked, toasts agreelic_message
		// and keeps the guide on step 10.
		a.findViewById(R.id.step10_agree_text).performClick();
		assertFalse(agree.isChecked());
		assertEquals(app.getString(R.string.agreelic_message), ShadowToast.getTextOfLatestToast());
		assertNull(a.findViewById(R.id.guide_step11_tit));

		// Opening the licence screen first is what lets the next agree tap move on to step 11.
		a.findViewById(R.id.step10_lic_text).performClick();
		assertEquals(PolicyAgreeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		a.findViewById(R.id.step10_agree_text).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(a.findViewById(R.id.guide_step11_tit));
		// step 11 registers the install with the vendor server
		String device = Common.getIMEI(app);
		// Exactly one startup call for this device is expected; a second registration would fail
		// the count.
		waitFor(() -> VendorServer.count("startup:" + device) == 1);

		a.findViewById(R.id.step11_next).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The dialog's OK button is found by its btn_ok text inside the latest dialog's window.
		clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(R.string.btn_ok)).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// the input-method settings, with the guide's popup over them (latest first)
		assertEquals(InstallGuidePopup.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
		tick();
		// One tick without an enabled keyboard keeps step 21 hidden. After enableKeyboard, the
		// next tick shows it.
		assertNull(a.findViewById(R.id.guide_step21_tit));
		enableKeyboard();
		tick();
		assertNotNull(a.findViewById(R.id.guide_step21_tit));

		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, IME);
		a.findViewById(R.id.step21_next).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		a.findViewById(R.id.step31_type2).performClick();
		// Choosing step31_type2 is expected to store 3 as the Han keyboard value under
		// key_sw_keyboard.
		assertEquals(3, new com.zalnevan.setting.Settings(app).getHanKeyboard(app.getString(R.string.key_sw_keyboard)));
		a.findViewById(R.id.step31_next).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		a.findViewById(R.id.stepfinish_next).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1", Common.getSharedPreferencesString("InstallGuide", app));
		// Finishing stores key skin 9 along with InstallGuide set to "1".
		assertEquals(9, new com.zalnevan.setting.Settings(app).getKeySkin(app.getString(R.string.key_keyskin)));
		assertEquals(TutorialActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());

		// next launch: the main menu, no guide
		Activity main = Robolectric.buildActivity(CKMain.class).setup().get();
		assertFalse(main.isFinishing());
		Intent next;
		// Drains every started activity and fails if any is InstallGuide. An intent without a
		// component compares as the string "null".
		while ((next = shadowOf(main).getNextStartedActivity()) != null)
			assertFalse(InstallGuide.class.getName().equals(String.valueOf(next.getComponent() == null ? null : next.getComponent().getClassName())));
	}

	@Test
	public void addInfoButtonEndsGuideWithoutTutorialAndOpensMenu() throws Exception {
		enableKeyboard();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, IME);
		Intent start = new Intent(app, InstallGuide.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // as CKMain starts it on a first run
		Activity a = Robolectric.buildActivity(InstallGuide.class, start).setup().get();
		a.findViewById(R.id.step10_lic_text).performClick();
		a.findViewById(R.id.step10_agree_text).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		a.findViewById(R.id.step11_next).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(R.string.btn_ok)).performClick();
		tick();
		a.findViewById(R.id.step21_next).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		a.findViewById(R.id.step31_next).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The add-info button ends the guide by starting CKMain instead of the tutorial.
		a.findViewById(R.id.stepfinish_addinfo).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1", Common.getSharedPreferencesString("InstallGuide", app));
		assertTrue(a.isFinishing());
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(CKMain.class.getName(), next.getComponent().getClassName());
		for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; )
			assertFalse(TutorialActivity.class.getName().equals(String.valueOf(i.getComponent() == null ? null : i.getComponent().getClassName())));

		Activity main = Robolectric.buildActivity(CKMain.class, next).setup().get();
		assertFalse(main.isFinishing());
		assertNotNull(main.findViewById(R.id.copyright));
	}

	@Test
	public void setup21WaitsUntilKeyboardIsDefault() {
		enableKeyboard();
		// The setup21 extra opens the guide directly at step 21.
		Intent intent = new Intent(app, InstallGuide.class).putExtra("setup21", true);
		Activity a = Robolectric.buildActivity(InstallGuide.class, intent).setup().get();
		a.findViewById(R.id.step21_next).performClick();
		tick();
		// Enabled but not yet the default keyboard, so the guide keeps waiting. Once
		// DEFAULT_INPUT_METHOD equals IME, the next tick finishes it.
		assertFalse(a.isFinishing());
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, IME);
		tick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void termsScreenShowsBothTextsFromServer() throws Exception {
		Activity a = Robolectric.buildActivity(PolicyAgreeActivity.class).setup().get();
		// Paths are relative to the working directory, and file names come from resources so they
		// match what the screen requests.
		String terms = new String(Files.readAllBytes(Paths.get("stubs/data", app.getString(R.string.cep_term_text_filename))), "UTF-8");
		String personal = new String(Files.readAllBytes(Paths.get("stubs/data", app.getString(R.string.cep_personal_text_filename))), "UTF-8");
		TextView t1 = a.findViewById(R.id.more_agree_agree_text), t2 = a.findViewById(R.id.more_agree_personal_text);
		waitFor(() -> t1.getText().toString().equals(terms) && t2.getText().toString().equals(personal));
		a.findViewById(R.id.menu_setting_agree_layout).performClick();
		assertTrue(a.isFinishing());
	}
}
