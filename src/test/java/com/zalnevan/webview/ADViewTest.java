package com.zalnevan.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.zalnevan.Common;
import com.zalnevan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWebIconDatabase.class)
public class ADViewTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** As PopupTextService and FunNotification start it. */
	private ADView launch(String query, long kid) {
		Intent i = new Intent(app, ADView.class).putExtra("QUERY", query).putExtra("KID", kid).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		return Robolectric.buildActivity(ADView.class, i).setup().get();
	}

	private static ShadowWebView web() {
		return shadowOf(ADView.mWebView);
	}

	@Test
	public void aUrlLoadsThatPageAndAMissionPageIsKeptForSharing() {
		String mission = app.getString(R.string.rpad_httpdomain) + "/m/?enc=ab&mission=7";
		launch(mission, 0);
		assertEquals(mission, web().getLastLoadedUrl());
		assertEquals("no-cache", web().getLastAdditionalHttpHeaders().get("Pragma"));
		assertEquals(mission, Common.getSharedPreferencesString(ADView.MISSION_SHARE_URL, app));
	}

	@Test
	public void aWordIsSearchedWithTheEngineOfTheSearchKey() {
		Common.saveSharedPreferences(Common.SearchKEYTEXT, true, "-992", app);
		launch("번역", 0);
		assertEquals("https://search.naver.com/search.naver?query=번역", web().getLastLoadedUrl());
		launch("", 0);
		assertEquals("https://www.naver.com/", web().getLastLoadedUrl());
	}

	@Test
	public void aNotificationsKidCancelsThatNotification() {
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		nm.notify(7, new Notification.Builder(app).setSmallIcon(R.drawable.icon).setContentTitle("mission").build());
		launch("https://example.com/", 7);
		assertNull(shadowOf(nm).getNotification(7));
		assertFalse(ADView.getShowBanner());
	}

	@Test
	public void theButtonsAct() {
		ADView a = launch("https://example.com/a", 0);
		web().pushEntryToHistory("https://example.com/a");
		web().pushEntryToHistory("https://example.com/next"); // a link followed on the page
		a.findViewById(R.id.ad_result_back).performClick();
		a.findViewById(R.id.ad_result_forward).performClick();
		assertEquals(1, web().getGoBackInvocations());
		assertEquals(1, web().getGoForwardInvocations());
		a.findViewById(R.id.ad_result_reload).performClick();
		assertEquals("https://example.com/next", web().getLastLoadedUrl()); // back, then forward again
		assertNull(web().getLastAdditionalHttpHeaders()); // loaded again, without the first load's headers
		a.findViewById(R.id.ad_result_reopen).performClick();
		Intent browser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://example.com/next", browser.getDataString());
		assertTrue(Common.isSharedUrl);
		assertTrue(a.isFinishing());

		ADView b = launch("https://example.com/b", 0);
		assertEquals("https://example.com/b", Common.getSharedPreferencesString(ADView.SAVE_QUERY, app));
		b.findViewById(R.id.ad_result_finish).performClick();
		assertTrue(b.isFinishing());
		assertTrue(Common.getSharedPreferencesString(ADView.SAVE_QUERY, app).isEmpty());
	}
}
