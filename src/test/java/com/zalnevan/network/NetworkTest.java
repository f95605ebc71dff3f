/*
 * Checks the network layer against VendorServer, which is started before and stopped after each
 * test. It covers encrypted query parameters, the text and private ciphers, image uploads and
 * their fetch-back, error paths when the server is stopped or silent, and connectivity checks.
 * Asynchronous tasks report to handler, which copies each message it receives into got[0]. Tests
 * wait on that slot with waitFor, which idles the main looper so the message is delivered. One
 * test runs its own HttpServer to control the exact response bytes.
 */
package com.zalnevan.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sun.net.httpserver.HttpServer;
import com.zalnevan.Common;
import com.zalnevan.EncodeTextDialog;
import com.zalnevan.R;
import com.zalnevan.widget.GetJSONValueFromServer;
import com.zalnevan.widget.MultipartUtility;
import com.zalnevan.widget.decryptURLTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;

import stubs.server.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
	Application app = RuntimeEnvironment.getApplication();
	/**
	 * A one-element array, so the anonymous Handler can write a result the test thread reads.
	 */
	Message[] got = new Message[1];
	Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Message.obtain(msg) copies the message because the looper recycles msg once
			// handleMessage returns.
			got[0] = Message.obtain(msg);
		}
	};

	@Before
	public void start() {
		VendorServer.start();
	}

	@After
	public void stop() {
		VendorServer.stop();
	}

	/**
	 * Public and static because AndroidFacebookTest imports it. It polls up to 500 times, idling
	 * the main looper before each 20 ms sleep, about 10 seconds in all.
	 */
	public static void waitFor(BooleanSupplier c) throws InterruptedException {
		for (int i = 0; i < 500 && !c.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue("condition not reached", c.getAsBoolean());
	}

	@Test
	public void encryptedParameterIsReadByServer() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		String user = "사용자 user@mail.com";
		// The three names given to GetJSONValueFromServer pick the fields read back. dec is
		// expected to return the user string, no the 7 and idx the x, in that order.
		String path = SecureNetworkUtil.getURLwithParams(a, "/listJSON.php", 7, user, "idx=x");
		new GetJSONValueFromServer(a, new String[] { "dec", "no", "idx" }, handler).execute(path);
		waitFor(() -> got[0] != null);
		assertEquals(0, got[0].what);
		// what 0 marks success, and the "0" array holds the first row's values.
		assertArrayEquals(new String[] { user, "7", "x" }, got[0].getData().getStringArray("0"));
	}

	@Test
	public void privateTextAndBalanceCiphersAreExactInverses() throws Exception {
		// Leading and trailing spaces check that the cipher with key 9 keeps whitespace unchanged
		// in both directions.
		assertEquals("  300 ", SecureNetworkUtil.getDecString(9, SecureNetworkUtil.getEncString(9, "  300 ")));
		// These two preferences give the private cipher a key to read: user_enc_key names addr,
		// and user_enc_key_addr holds 12345 ciphered with key 9.
		Common.saveSharedPreferences("user_enc_key", false, "addr", app);
		Common.saveSharedPreferences("user_enc_key_addr", false, SecureNetworkUtil.getEncString(9, "12345"), app);
		String enc = SecureNetworkUtil.getPrivateEncString(app, "secret 비밀");
		// exactly one "v": the marker of a text tied to the private key
		assertEquals(1, enc.length() - enc.replace("v", "").length());
		assertEquals("secret 비밀", SecureNetworkUtil.getPrivateDecString(app, enc));
		// Without its marker, the text decrypts to "" rather than to a wrong string.
		assertEquals("", SecureNetworkUtil.getPrivateDecString(app, enc.replace("v", "")));
	}

	@Test
	public void sharedImageUploadCanBeFetchedBack() throws Exception {
		UploadImage up = new UploadImage(app);
		// The 800×400 bitmap is expected back as 700×350 after the round trip, keeping the 2:1
		// ratio.
		assertEquals("OK", up.sendPhoto(Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888), "user1"));
		assertTrue(up.getImageUrl().startsWith(app.getString(R.string.shareImage_url) + "/user1/"));
		Bitmap back = com.zalnevan.Utils.Common.getBitmapFromURL(up.getImageUrl());
		assertEquals(700, back.getWidth());
		assertEquals(350, back.getHeight());
	}

	@Test
	public void encryptedImageUploadIsFetchedBackAndDecrypted() throws Exception {
		String fileName = System.currentTimeMillis() + ".dat";
		// Base64 output can contain "/", which is replaced with "_" so the address fits in one
		// path segment. The same string then appears in the SUCCESS path.
		String simpleEmail = Common.getBase64encode("me@mail.com").replaceAll("/", "_");
		String url = SecureNetworkUtil.getURLwithParams(app, app.getString(R.string.url_domain) + "/makeEncData.php", 0, simpleEmail + "|" + fileName);
		String file = EncodeTextDialog.fileEncrypt(app, Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888), fileName, 90);
		MultipartUtility multipart = new MultipartUtility(url, "UTF-8", null);
		multipart.addHeaderField("User-Agent", "MayOrchard");
		multipart.addFilePart("userfile", new File(file));
		List<String> answer = multipart.finish();
		// The first answer line is "SUCCESS:" followed by the stored relative path; split(":")[1]
		// below takes that path.
		assertEquals("SUCCESS:encdata/users/" + simpleEmail + "/" + fileName, answer.get(0));

		new decryptURLTask(app, app.getString(R.string.url_domain) + "/" + answer.get(0).split(":")[1], handler, 0).execute();
		waitFor(() -> got[0] != null);
		assertEquals(0, got[0].what);
		byte[] jpeg = got[0].getData().getByteArray("result");
		Bitmap back = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		assertEquals(120, back.getWidth());
	}

	@Test
	public void stoppedServerGivesCallersErrorPaths() throws Exception {
		VendorServer.stop();
		new decryptURLTask(app, app.getString(R.string.url_domain) + "/encdata/users/x/1.dat", handler, 0).execute();
		waitFor(() -> got[0] != null);
		// what 1 with a non-null obj is the failure report.
		assertEquals(1, got[0].what);
		assertNotNull(got[0].obj);
		assertNull(new UploadImage(app).sendPhoto(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888), "user1"));
	}

	@Test
	public void silentServerTimesOut() throws Exception {
		try (ServerSocket silent = new ServerSocket(0)) {
			// The ServerSocket accepts connections but never answers, so the request must reach
			// the timeout given as the second argument. The catch then disconnects to release the
			// connection.
			HttpRequestor req = new HttpRequestor(new URL("http://127.0.0.1:" + silent.getLocalPort() + "/x"), 1);
			try {
				req.sendGet("text/plain");
				throw new AssertionError("no timeout");
			} catch (TimeoutException expected) {
				req.disconnectHttpURLConnections();
			}
		}
	}

	@Test
	public void aFailedShareUploadIsNotToldAsSuccess() throws Exception {
		VendorServer.stop();
		assertNull(new UploadImage(app).sendPhoto(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888), "user1"));
		shadowOf(Looper.getMainLooper()).idle();
		// The failure toast is posted to the main looper, hence the idle before reading it.
		assertEquals("Image upload for sharing failed", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void encryptedImageFileIsDecryptedBack() throws Exception {
		String file = EncodeTextDialog.fileEncrypt(app, Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888), System.currentTimeMillis() + ".dat", 90);
		assertEquals(120, EncodeTextDialog.decrypt(app, file).getWidth());
	}

	@Test
	public void deviceWithoutMobileRadioOrWifiIsNotConnected() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no network info for mobile or wifi, both checks must report false.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		assertFalse(SecureNetworkUtil.isMobileMode(app));
		assertFalse(SecureNetworkUtil.isWifiMode(app));
	}

	@Test
	public void jsonListIsReadAsUtf8AndFailureIsReported() throws Exception {
		HttpServer raw = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		raw.createContext("/", ex -> {
			// Non-ASCII text checks UTF-8 decoding. The length sent is the byte count, not the
			// character count.
			byte[] body = "{\"List\":[{\"subject\":\"공지 é\"}]}".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		raw.start();
		String url = "http://127.0.0.1:" + raw.getAddress().getPort() + "/list";
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		new GetJSONValueFromServer(a, new String[] { "subject" }, handler).execute(url);
		waitFor(() -> got[0] != null);
		assertArrayEquals(new String[] { "공지 é" }, got[0].getData().getStringArray("0"));
		raw.stop(0);
		// The slot is reset so the second run's report is not confused with the first. With the
		// server stopped, that report is what 1.
		got[0] = null;
		new GetJSONValueFromServer(a, new String[] { "subject" }, handler).execute(url);
		waitFor(() -> got[0] != null);
		assertEquals(1, got[0].what);
	}

	@Test
	public void failedImageDownloadSavesNoFile() throws Exception {
		String base = app.getString(R.string.url_domain) + "/missing/";
		// Both a 404 answer and a stopped server must leave no file in the storage directory for
		// base.
		com.zalnevan.Utils.Common.HttpImageDownload(app, "a.png", base, true); // answered 404
		VendorServer.stop();
		com.zalnevan.Utils.Common.HttpImageDownload(app, "b.png", base, true); // no answer
		File dir = Common.getStoragePath(app, base);
		assertFalse(new File(dir, "a.png").exists());
		assertFalse(new File(dir, "b.png").exists());
	}
}
