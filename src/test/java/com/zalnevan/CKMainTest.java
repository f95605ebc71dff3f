package com.zalnevan;

import static com.zalnevan.InAppBillingTest.texts;
import static com.zalnevan.InAppBillingTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalnevan.board.BoardNotice;
import com.zalnevan.guide.InstallGuide;
import com.zalnevan.guide.TutorialActivity;
import com.zalnevan.network.SecureNetworkUtil;
import com.zalnevan.translate.UpdateTransPointTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.server.TranslateServer;
import stubs.server.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class CKMainTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private Activity main;

	/**
	 * Both stub servers start before each test, so the screens' network calls get answers.
	 */
	@Before
	public void start() {
		VendorServer.start();
		TranslateServer.start();
	}

	/** the launcher Intent */
	private Activity launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, CKMain.class);
		main = Robolectric.buildActivity(CKMain.class, intent).setup().get();
		return main;
	}

	/** a run after the install guide: guide done, keyboard enabled and default */
	private Activity launchSetUp() {
		// Marks the guide as done; with the keyboard also enabled and default, launch shows the
		// menu.
		Common.saveSharedPreferences("InstallGuide", true, "1", app);
		InputMethodInfo info = new InputMethodInfo("com.zalnevan", "com.zalnevan.SoftKeyboard", "keyboard", null);
		shadowOf(app.getSystemService(InputMethodManager.class)).setEnabledInputMethodInfoList(Collections.singletonList(info));
		// The id, package/.Class, names the same service as the InputMethodInfo above.
		android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.DEFAULT_INPUT_METHOD, "com.zalnevan/.SoftKeyboard");
		return launch();
	}

	private void click(int id) {
		main.findViewById(id).performClick();
		// Runs the work the click posted, so the next assertion sees the new screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void back() {
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	private boolean onMenu() {
		return main.findViewById(R.id.copyright) != null;
	}

	/** the Activity started last */
	private String started() {
		// Takes the entry off the queue; with none left this throws a NullPointerException.
		return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
	}

	/** every Activity started so far, the first one first */
	private List<String> allStarted() {
		List<String> all = new ArrayList<String>();
		Intent i;
		while ((i = shadowOf(main).getNextStartedActivity()) != null)
			all.add(0, i.getComponent() == null ? i.getAction() : i.getComponent().getClassName());
		return all;
	}

	private boolean chosen(int id) {
		// A tile counts as chosen when its background colour equals that of rounded_item_bg_ov.
		int ov = ((GradientDrawable) app.getDrawable(R.drawable.rounded_item_bg_ov)).getColor().getDefaultColor();
		return ((GradientDrawable) main.findViewById(id).getBackground()).getColor().getDefaultColor() == ov;
	}

	private int setting(int key) {
		// -1 when never saved, so that case differs from a saved 0.
		return Common.getSharedPreferencesInt(app.getString(key), app, -1);
	}

	@Test
	public void firstRunGoesToInstallGuide() {
		launch();
		assertEquals(InstallGuide.class.getName(), allStarted().get(0));
		assertTrue(main.isFinishing());
	}

	@Test
	public void setUpRunShowsMenuWithVersionAndAsksPermissions() {
		launchSetUp();
		assertEquals(app.getString(R.string.copyright) + " V" + Common.getVersionInfo(app),
				((TextView) main.findViewById(R.id.copyright)).getText().toString());
		assertEquals(app.getString(R.string.menu09), ((TextView) main.findViewById(R.id.menu09_text)).getText().toString());
		assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.GET_ACCOUNTS));
		// 36 is the length of a UUID string: 32 hex digits and 4 hyphens.
		assertEquals(36, Common.getDefaultUUID(app, "").length()); // the advertising id became the device UUID
		assertFalse(allStarted().contains(InstallGuide.class.getName()));
	}

	@Test
	public void tilesOpenTheirScreensAndBackReturnsToMenu() {
		launchSetUp();
		click(R.id.menu03);
		assertNotNull(main.findViewById(R.id.guide_step31_tit));
		back();
		assertTrue(onMenu());
		click(R.id.menu04);
		click(R.id.step32_backbtn);
		assertTrue(onMenu());
		click(R.id.menu06);
		assertNotNull(main.findViewById(R.id.guide_step35_tit));
		back();
		click(R.id.menu07);
		Intent board = shadowOf(main).getNextStartedActivity();
		assertEquals(BoardNotice.class.getName(), board.getComponent().getClassName());
		assertEquals("translate_notice", board.getStringExtra("idx"));
		click(R.id.menu02);
		assertEquals(0, shadowOf(main).getNextStartedActivity().getIntExtra("step", -1));
		click(R.id.luckey_title);
		assertEquals(TutorialActivity.class.getName(), started());
		click(R.id.menu10);
		assertTrue(main.isFinishing());
	}

	@Test
	public void inputEffectAndThemeChoicesAreSavedAndShownOnReopen() {
		launchSetUp();
		click(R.id.menu03);
		click(R.id.step31_type2);
		click(R.id.step31_type11);
		// Saved values differ from the tile numbers: type2 stores 3 in key_sw_keyboard.
		assertEquals(3, setting(R.string.key_sw_keyboard));
		assertEquals(1, setting(R.string.key_lang_type));
		back();
		click(R.id.menu03);
		assertTrue(chosen(R.id.step31_type2) && chosen(R.id.step31_type11));
		assertTrue(!chosen(R.id.step31_type0));
		back();

		click(R.id.menu04);
		click(R.id.step32_type7);
		assertEquals(1, setting(R.string.key_keysize));
		back();
		click(R.id.menu04);
		assertTrue(chosen(R.id.step32_type7));
		back();

		click(R.id.menu06);
		click(R.id.step35_type4);
		assertEquals(4, setting(R.string.key_keyskin));
		// Advances the looper clock by 300 ms, time enough for the delayed return to the menu.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertTrue(onMenu()); // a theme choice returns to the menu
		click(R.id.menu06);
		assertTrue(chosen(R.id.step35_type4));
	}

	private Spinner spinner(int id) {
		return (Spinner) main.findViewById(id);
	}

	@Test
	public void translationSettingsFillSpinnersAndSaveOptions() throws Exception {
		// The balance is stored in its encoded form, as getEncString produces it.
		Common.saveSharedPreferences(UpdateTransPointTask.MY_TRANSLATE_POINT, true, SecureNetworkUtil.getEncString(9, "1000"), app);
		launchSetUp();
		click(R.id.menu01);
		waitFor(() -> spinner(R.id.step42_spinner_select3) != null && spinner(R.id.step42_spinner_select3).getAdapter() != null);
		Spinner target = spinner(R.id.step42_spinner_select1);
		int korean = 0;
		// The index is looked up by label, so the server's list order does not matter.
		while (!"Korean".equals(target.getAdapter().getItem(korean)))
			korean++;
		target.setSelection(korean);
		// Lets the selection listener run and save before the preferences are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("ko", Common.getSharedPreferencesString("TransTar", app));
		assertEquals("Korean", Common.getSharedPreferencesString("TransTarText", app));
		assertEquals(app.getString(R.string.trans_auto_text), spinner(R.id.step42_spinner_select0).getAdapter().getItem(0));
		assertNotEquals(app.getString(R.string.trans_auto_text), target.getAdapter().getItem(0)); // no "auto" as a target

		click(R.id.step42_type1);
		click(R.id.step42_type3);
		click(R.id.step42_type5);
		assertEquals(2, Common.getSharedPreferencesInt("TransCopyTran", app, -1));
		assertEquals(1, Common.getSharedPreferencesInt("TransAutoSend", app, -1));
		assertEquals(1, Common.getSharedPreferencesInt("TransType", app, -1));

		// another engine: its language list is loaded again
		View before = main.findViewById(R.id.step42_spinner_select0);
		click(R.id.step42_type7);
		assertEquals(2, Common.getSharedPreferencesInt("TransEngine", app, -1));
		// The spinner view is replaced, so wait for a new instance, not just any adapter.
		waitFor(() -> main.findViewById(R.id.step42_spinner_select0) != before && spinner(R.id.step42_spinner_select0).getAdapter() != null);
		assertTrue(chosen(R.id.step42_type7) && chosen(R.id.step42_type5));
		click(R.id.step42_backbtn);
		assertTrue(onMenu());
	}

	@Test
	public void translationSpinnersKeepTheirTextColour() throws Exception {
		launchSetUp();
		click(R.id.menu01);
		waitFor(() -> spinner(R.id.step42_spinner_select3) != null && spinner(R.id.step42_spinner_select3).getSelectedView() != null);
		// The text colour of the platform's plain spinner item is the expected one.
		int plain = ((TextView) LayoutInflater.from(main).inflate(android.R.layout.simple_spinner_item, null)).getCurrentTextColor();
		for (int id : new int[]{R.id.step42_spinner_select0, R.id.step42_spinner_select1, R.id.step42_spinner_select2, R.id.step42_spinner_select3})
			assertEquals(plain, ((TextView) spinner(id).getSelectedView()).getCurrentTextColor());
		// Guards the reference itself: were it white, white spinner text would pass the loop
		// above.
		assertNotEquals(Color.WHITE, plain);
	}

	@Test
	public void pointsScreenShowsBalanceProductsAndOpensBuyAndHistory() throws Exception {
		Common.saveSharedPreferences(UpdateTransPointTask.MY_TRANSLATE_POINT, true, SecureNetworkUtil.getEncString(9, "12345"), app);
		launchSetUp();
		click(R.id.menu09);
		// 12345 is shown with a grouping separator.
		assertEquals("12,345", ((TextView) main.findViewById(R.id.pointbook_value)).getText().toString());
		ViewGroup items = (ViewGroup) main.findViewById(R.id.product_items);
		assertEquals(5, items.getChildCount());
		assertEquals("₩2,000", texts(items.getChildAt(1), R.id.inapp_product_price).get(0));

		items.getChildAt(1).findViewById(R.id.inapp_product_buy).performClick();
		Intent buy = shadowOf(main).getNextStartedActivity();
		assertEquals(InAppV3BillingActivity.class.getName(), buy.getComponent().getClassName());
		// Row 1, priced ₩2,000, is the trans_21 product.
		assertEquals("trans_21", buy.getStringExtra("sku"));
		assertNotNull(buy.getParcelableExtra("messenger"));

		click(R.id.pointbook_view_btn);
		assertEquals(InAppHistoryActivity.class.getName(), started());
	}

	@Test
	public void firstRunStartsOnlyTheInstallGuide() {
		launch(); // keyboard neither enabled nor default
		assertEquals(Collections.singletonList(InstallGuide.class.getName()), allStarted());
		assertFalse(onMenu());
	}
}
