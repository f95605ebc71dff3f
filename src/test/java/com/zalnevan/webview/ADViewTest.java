package com.zalnevan.webview;

import static org.junit.Assert.*;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWebIconDatabase.class)
public class ADViewTest {
	private final Application app = RuntimeEnvironment.getApplication();

	// as FunNotification starts it
	private ADView launch(String query, long kid) {
		Intent i = new Intent(app, ADView.class).putExtra("QUERY", query).putExtra("KID", kid).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		return Robolectric.buildActivity(ADView.class, i).setup().get();
	}

	private static ShadowWebView web() {
		return shadowOf(ADView.mWebView);
	}

	@Test
	public void aNotificationsUrlIsLoadedKeptForSharingAndItsNotificationCanceled() {
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		nm.notify(7, new Notification.Builder(app).setSmallIcon(R.drawable.icon).build());
		String mission = app.getString(R.string.rpad_httpdomain) + "/m/?enc=ab&mission=7";
		launch(mission, 7);
		assertEquals(mission, web().getLastLoadedUrl());
		assertEquals(mission, Common.getSharedPreferencesString(ADView.MISSION_SHARE_URL, app));
		assertNull(shadowOf(nm).getNotification(7));
		assertFalse(ADView.getShowBanner());
	}

	@Test
	public void aWordIsSearchedWithTheEngineOfTheSearchKey() {
		Common.saveSharedPreferences(Common.SearchKEYTEXT, true, "-992", app);
		launch("번역", 0);
		assertEquals("https://search.naver.com/search.naver?query=번역", web().getLastLoadedUrl());
	}

	@Test
	public void theButtonsAct() {
		ADView a = launch("https://example.com/a", 0);
		web().pushEntryToHistory("https://example.com/a");
		web().pushEntryToHistory("https://example.com/next"); // a followed link
		a.findViewById(R.id.ad_result_back).performClick();
		a.findViewById(R.id.ad_result_forward).performClick();
		assertEquals(1, web().getGoBackInvocations());
		a.findViewById(R.id.ad_result_reload).performClick();
		assertEquals("https://example.com/next", web().getLastLoadedUrl());
		a.findViewById(R.id.ad_result_share).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		a.findViewById(R.id.ad_result_reopen).performClick();
		assertEquals("https://example.com/next", shadowOf(a).getNextStartedActivity().getDataString());
		assertTrue(Common.isSharedUrl && a.isFinishing());
		a.findViewById(R.id.ad_result_finish).performClick();
		assertEquals("", Common.getSharedPreferencesString(ADView.SAVE_QUERY, app));
	}
}
