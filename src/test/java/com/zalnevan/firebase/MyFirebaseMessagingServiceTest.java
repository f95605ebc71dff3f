/*
 * Exercises MyFirebaseMessagingService, MyFirebaseInstanceIDService and the notification helpers
 * under Robolectric. Data pushes are built from key/value pairs and notification pushes from a
 * Bundle, then handed to onMessageReceived. The posted notifications are read back from the shadow
 * NotificationManager by id, and their intents are sent to see which activity each opens. Posting
 * can happen later on another thread, so tests poll with waitFor. appInFront marks the app as
 * foreground before the notification-message tests.
 */
package com.zalnevan.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.zalnevan.CKMain;
import com.zalnevan.Common;
import com.zalnevan.R;
import com.zalnevan.notification.MyNotificationManager;
import com.zalnevan.webview.ADView;
import com.zalnevan.widget.FunNotification;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager nm = app.getSystemService(NotificationManager.class);
	private MyFirebaseMessagingService service;

	@Before
	public void start() {
		VendorServer.start();
		service = Robolectric.setupService(MyFirebaseMessagingService.class);
	}

	@After
	public void stop() {
		VendorServer.stop();
	}

	/**
	 * Polls up to 200 times with 50 ms sleeps, about 10 seconds, idling the main looper each round
	 * so posted work runs. The final assertTrue fails the test if the condition never held.
	 */
	private static void waitFor(BooleanSupplier c) throws InterruptedException {
		for (int i = 0; i < 200 && !c.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(c.getAsBoolean());
	}

	/**
	 * kv is read as alternating key and value. An odd count throws ArrayIndexOutOfBoundsException
	 * on the last key, and a repeated key keeps its later value.
	 */
	private static RemoteMessage data(String... kv) {
		Map<String, String> m = new HashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2)
			m.put(kv[i], kv[i + 1]);
		return new RemoteMessage.Builder("app@gcm.googleapis.com").setData(m).build();
	}

	/**
	 * The gcm.notification.title and gcm.notification.body keys give the message a notification
	 * part. The plain "action" key rides along as data, so one push carries both.
	 */
	private static RemoteMessage withNotification(String title, String body) {
		Bundle b = new Bundle();
		b.putString("gcm.notification.title", title);
		b.putString("gcm.notification.body", body);
		b.putString("action", "open");
		return new RemoteMessage(b);
	}

	private void appInFront() {
		// Reports one running process named after the package, with foreground importance, as the
		// only process the shadow ActivityManager returns.
		ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
		p.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(p));
	}

	@Test
	public void dataPushPostsNotificationWhoseTapOpensMission() throws Exception {
		// kid 7 becomes the notification id waited on below. msg is the text, and code m42 with
		// path mission reappear in the tap URL.
		service.onMessageReceived(data("kid", "7", "msg", "Today's mission", "code", "m42", "path", "mission"));
		waitFor(() -> shadowOf(nm).getNotification(7) != null);
		Notification n = shadowOf(nm).getNotification(7);
		assertEquals("Today's mission", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(Notification.BigTextStyle.class.getName(), n.extras.getString(Notification.EXTRA_TEMPLATE));
		// Two actions are expected; eachNotificationOpensItsOwnLink sends actions[0] as the share
		// action.
		assertEquals(2, n.actions.length);

		n.contentIntent.send();
		Intent tap = shadowOf(app).getNextStartedActivity();
		assertEquals(ADView.class.getName(), tap.getComponent().getClassName());
		// The expected query is rpad_httpdomain, then "/mission/?", then the encoded device
		// string, then "&mission=" and the code, here m42.
		String url = app.getString(R.string.rpad_httpdomain) + "/mission/?" + Common.getEncIMEI(app) + "&mission=m42";
		assertEquals(url, tap.getStringExtra("QUERY"));
		// getEncIMEI already begins with its "enc=" key, which is why the URL above adds none.
		assertTrue(Common.getEncIMEI(app).startsWith("enc="));
	}

	@Test
	public void imageUrlGivesBigPicture() throws Exception {
		String img = app.getString(R.string.url_domain) + "/tutorial_trans/tutorials_en.png";
		service.onMessageReceived(data("kid", "8", "msg", "with picture", "imgurl", img, "code", "1", "path", "p"));
		waitFor(() -> shadowOf(nm).getNotification(8) != null);
		Notification n = shadowOf(nm).getNotification(8);
		assertEquals(Notification.BigPictureStyle.class.getName(), n.extras.getString(Notification.EXTRA_TEMPLATE));
		assertNotNull(n.extras.getParcelable(Notification.EXTRA_PICTURE));
	}

	@Test
	public void appInFrontShowsPushAndDismissReachesReceiver() throws Exception {
		appInFront();
		service.onMessageReceived(withNotification("title", "Hello"));
		// No waitFor here: with the app in front, the notification part is expected to be posted
		// under id 1 before onMessageReceived returns.
		Notification n = shadowOf(nm).getNotification(1);
		assertNotNull(n);
		assertEquals(app.getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Hello", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(MyNotificationManager.Channel.NOTICE, n.getChannelId());
		n.contentIntent.send();
		assertEquals(CKMain.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// Seeding the list makes the delete intent's effect visible as the list becoming empty.
		MyNotificationManager.notifications.add("Hello");
		n.deleteIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(MyNotificationManager.notifications.isEmpty());
		// The data part of the same push still posts notification 0, later than the shown one.
		waitFor(() -> shadowOf(nm).getNotification(0) != null);
	}

	@Test
	public void stopNotificationKeepsPushQuiet() throws Exception {
		appInFront();
		// With stop_notification set, only the shown notification (id 1) is suppressed.
		Common.saveSharedPreferences("stop_notification", true, "1", app);
		service.onMessageReceived(withNotification("title", "Hello"));
		assertNull(shadowOf(nm).getNotification(1));
		// the data part still goes to FunNotification
		waitFor(() -> shadowOf(nm).getNotification(0) != null);
	}

	@Test
	public void newTokenIsStoredWithAppVersion() {
		// One refresh must store both the token under PROPERTY_REG_ID and the current app version
		// under appVersion.
		Robolectric.setupService(MyFirebaseInstanceIDService.class).onTokenRefresh();
		assertEquals(FirebaseInstanceId.getInstance().getToken(), Common.getSharedPreferencesString(MyFirebaseInstanceIDService.PROPERTY_REG_ID, app));
		assertEquals(Common.getAppVersion(app), Common.getSharedPreferencesString("appVersion", app));
	}

	@Test
	public void eachNotificationOpensItsOwnLink() throws Exception {
		// Notifications 21 and 22 are posted directly and 23 and 24 through pushes. The wait below
		// requires all four to coexist, and sending each contentIntent in turn checks that none
		// took over another's target.
		new FunNotification(app).FunNotificationAction(21, "t", "store", "market://details?id=com.zalnevan", null);
		new FunNotification(app).FunNotificationAction(22, "t", "main", "", null);
		service.onMessageReceived(data("kid", "23", "msg", "first", "code", "m1", "path", "mission"));
		waitFor(() -> shadowOf(nm).getNotification(23) != null);
		service.onMessageReceived(data("kid", "24", "msg", "second", "code", "m2", "path", "mission"));
		waitFor(() -> shadowOf(nm).getNotification(24) != null && shadowOf(nm).getNotification(22) != null && shadowOf(nm).getNotification(21) != null);

		shadowOf(nm).getNotification(21).contentIntent.send();
		Intent store = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.zalnevan", store.getDataString());
		shadowOf(nm).getNotification(22).contentIntent.send();
		assertEquals(CKMain.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		shadowOf(nm).getNotification(23).contentIntent.send();
		assertTrue(shadowOf(app).getNextStartedActivity().getStringExtra("QUERY").endsWith("&mission=m1"));
		// actions[0] starts an intent that wraps the share intent in EXTRA_INTENT. The shared text
		// begins with the message and a newline.
		shadowOf(nm).getNotification(23).actions[0].actionIntent.send(); // share
		Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("first\n"));
	}

	@Test
	public void notificationsWhoseIntentsDifferInExtrasOpenTheirOwn() throws Exception {
		// The two intents differ only in extras, which Intent.filterEquals ignores. The test
		// checks that each notification still opens with its own noti_msg.
		Common.showNotification(app, 31, "t", "a", new Intent(app, CKMain.class).putExtra("noti_msg", "a"));
		Common.showNotification(app, 32, "t", "b", new Intent(app, CKMain.class).putExtra("noti_msg", "b"));
		shadowOf(nm).getNotification(32).contentIntent.send();
		assertEquals("b", shadowOf(app).getNextStartedActivity().getStringExtra("noti_msg"));
		shadowOf(nm).getNotification(31).contentIntent.send();
		assertEquals("a", shadowOf(app).getNextStartedActivity().getStringExtra("noti_msg"));
	}
}
