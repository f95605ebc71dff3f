package com.zalnevan.widget;

import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalnevan.Common;
import com.zalnevan.R;
import com.zalnevan.setting.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TmpFoundCheckTest {
	@Test
	public void check() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		final boolean[] clicked = {false};
		final CustomAlertDialog d = new CustomAlertDialog(a);
		d.setCustomAlertDialog(null, new String[]{"OK", "NO"}, v -> clicked[0] = true);
		d.setTitle("T"); d.setMessage("M"); d.setButtonHeight(40); d.show();
		assertSame(d, ShadowDialog.getLatestDialog());
		LinearLayout btns = d.findViewById(R.id.custom_alert_buttons);
		assertEquals(2, btns.getChildCount());
		((Button) btns.getChildAt(0)).performClick();
		assertTrue(clicked[0]);
		((Button) btns.getChildAt(1)).performClick();
		assertFalse(d.isShowing());
		assertEquals("M", ((TextView) d.findViewById(R.id.custom_alert_message)).getText().toString());
		CustomAlertDialogBuilder b = new CustomAlertDialogBuilder(RuntimeEnvironment.getApplication());
		b.setCustomAlertDialog("x", new String[]{"OK"}, v -> {}); b.create(); b.show();
		Settings s = new Settings(a);
		s.setConfigureData("key_keyskin", 9);
		assertEquals(9, new Settings(a).getKeySkin("key_keyskin"));
		Common.saveSharedPreferences("tutorial_flag", true, null, a);
		assertTrue(Common.getSharedPreferencesBoolean("tutorial_flag", a));
		Common.saveSharedPreferences("TransEngine", 3, a);
		assertEquals(3, Common.getSharedPreferencesInt("TransEngine", a, 1));
		assertEquals("", Common.getSharedPreferencesString("none", a));
		String id = Common.getIMEI(a);
		assertEquals(id, Common.getIMEI(a));
		assertEquals(id, Common.getAccountEmailAddress(a));
		int[] ds = Common.getDisplaySize(a, true);
		assertTrue(ds[0] > 0 && ds[1] >= ds[0]);
		assertFalse(Common.isUsingCustomInputMethod(a));
		assertFalse(Common.isDefaultInputMethod(a));
		assertTrue(Common.isRunning(a));
		System.out.println("ENC " + Common.getEncIMEI(a) + " lang " + Common.getLanguageCode(a) + " ver " + Common.getVersionInfo(a) + " hash " + Common.getKeyHash(a, "SHA") + " dir " + Common.getStoragePath(a, "http://x/y"));
		Common.copyToClipboard(a, "hi");
		SpinnerAdapter sa = new SpinnerAdapter(a, android.R.layout.simple_spinner_item, new String[]{"a"}, 15, -1);
		assertEquals(-1, ((TextView) sa.getView(0, null, new LinearLayout(a))).getCurrentTextColor());
	}
}
