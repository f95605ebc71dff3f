/*
 * Robolectric tests that run the clipboard monitor, the popup text service and the encode dialog
 * against the stub vendor and translate servers. setUp starts both stubs, grants overlay
 * permission and stores ko and en as the copy-translation languages. bindMonitor stores the
 * TransCopyTran setting, can buy points first, binds ClipboardMonitorService and waits for the
 * point sync. A test then copies text, takes the popup service intent that the copy started, runs
 * PopupTextService with it and inspects the last view added to the window manager. Encode tests
 * run EncodeTextDialog with a Messenger whose main-looper handler keeps each what==0 reply in the
 * shared reply slot.
 */
package com.zalnevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;


import com.zalnevan.translate.RegistUseTranslate;
import com.zalnevan.translate.Translate;
import com.zalnevan.translate.UpdateTransPointTask;
import com.zalnevan.webview.ADView;
import com.zalnevan.widget.DynamicImageView;
import com.zalnevan.widget.CustomAlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.server.TranslateServer;
import stubs.server.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class ClipboardPopupEncodeTest {
	/**
	 * The Robolectric application, used as the context for preferences, system services and every
	 * started intent the tests inspect.
	 */
	private final Application ctx = RuntimeEnvironment.getApplication();
	/**
	 * A one-element array so the anonymous handler can write into it; it stays null until a
	 * what==0 message arrives, and tests assert null to show nothing was sent back.
	 */
	private final Bundle[] reply = new Bundle[1];
	/**
	 * The handler runs on the main looper, so a reply is only delivered once the test advances
	 * that looper, as idle(0) does after the OK click.
	 */
	private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Only message code 0 is kept; any other code is dropped and leaves reply[0] as it
			// was.
			if (msg.what == 0) reply[0] = msg.getData();
		}
	});

	@Before
	public void setUp() {
		VendorServer.start();
		TranslateServer.start();
		// Overlay permission starts granted; tests that need it denied switch it off after setUp
		// has run.
		ShadowSettings.setCanDrawOverlays(true);
		// The copy-translation source is ko and the target is en, so the Korean text the tests
		// copy is sent to the translate stub.
		Common.saveSharedPreferences(Translate.TranslateCopySource, true, "ko", ctx);
		Common.saveSharedPreferences(Translate.TranslateCopyTarget, true, "en", ctx);
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls at most 400 times, each 25 ms of real sleep plus 25 ms of looper time, so about 10
		// s of each at worst; a condition that is already true returns at once.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			idle(25);
		}
		// Fails the test if the condition is still false after the last poll.
		assertTrue(done.getAsBoolean());
	}

	private static void idle(long ms) {
		// Moves the main looper clock forward by ms and runs every task that falls due; idle(0)
		// runs only what is due now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static View find(View v, String text) {
		// The view itself is checked before its children, and the match is a substring match, so a
		// row that holds more text than the target still counts.
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), text);
			if (found != null) return found;
		}
		// Returns null when no TextView in the tree contains the text, which the caller
		// dereferences only when a match is expected.
		return null;
	}

	private View popup() {
		List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(ctx.getSystemService(Context.WINDOW_SERVICE))).getViews();
		// The most recently added window is taken as the popup; with no window added, size()-1 is
		// -1 and get throws.
		return views.get(views.size() - 1);
	}

	private String clip() {
		ClipData c = ((ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
		// Returns null when nothing is on the clipboard and reads only the first item of the clip.
		return c == null ? null : c.getItemAt(0).getText().toString();
	}

	private void copy(String text) {
		((ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", text));
		// 600 ms of looper time lets the clipboard listener run and start whatever the copy
		// triggers.
		idle(600);
	}

	// the keyboard binds the monitor while it runs; binding syncs the point balance from the server
	private void bindMonitor(int transCopyTran, boolean withPoints) throws InterruptedException {
		// TransCopyTran 1 makes a copy ask before translating (see
		// copyAsksFirstWhenTransCopyTranIs1); 0 translates at once.
		Common.saveSharedPreferences("TransCopyTran", transCopyTran, ctx);
		if (withPoints) { // a purchase registered as InAppV3BillingActivity registers it
			RegistUseTranslate r = new RegistUseTranslate(ctx);
			// The order id gets System.nanoTime() appended, so each purchase registered in one run
			// has its own id.
			r.createParams("trans_10", 1100, 10000, "GPA.order-" + System.nanoTime(), "token");
			r.run();
			String user = Common.getAccountEmailAddress(ctx);
			// Waits until the vendor stub has credited points to the device's account, before the
			// monitor syncs its balance.
			waitFor(() -> VendorServer.points(user) > 0);
		}
		Robolectric.buildService(ClipboardMonitorService.class).create().bind();
		// The default of 1 keeps the wait going while the flag is missing, so this returns only
		// once it has been stored as 0.
		waitFor(() -> Common.getSharedPreferencesInt(UpdateTransPointTask.UPDATE_TRANSLATE_POINT, ctx, 1) == 0);
	}

	// long enough for a translation to come back if one was started
	private static void settle() throws InterruptedException {
		// Mixes looper time with real sleep because the translation request is answered on another
		// thread: 800 ms of each in total.
		idle(600);
		Thread.sleep(800);
		idle(200);
	}

	private Intent nextPopupIntent() throws InterruptedException {
		Intent[] i = new Intent[1];
		// The first non-null intent is kept in i[0], and the short-circuit stops further
		// getNextStartedService calls once one is found, since each call removes an intent from
		// the queue.
		waitFor(() -> i[0] != null || (i[0] = shadowOf(ctx).getNextStartedService()) != null);
		// A copied text reaches the popup as an array-string request.
		assertEquals(PopupTextService.REQUEST_ARRAY_STRING, i[0].getAction());
		return i[0];
	}

	@Test
	public void copyAsksFirstWhenTransCopyTranIs1() throws Exception {
		// TransCopyTran 1 with points bought: the copy must ask first.
		bindMonitor(1, true);
		copy("좋은 아침");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(ctx.getString(R.string.copy_translate_mesg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// While the question is open, no popup service has been started.
		assertNull(shadowOf(ctx).getNextStartedService());
	}

	@Test
	@Config(instrumentedPackages = "com.zalnevan") // the popup times its rows with System.currentTimeMillis: let idleFor move it
	public void copyIsTranslatedAtOnceShownInThePopupAndItsCopyIsNotTranslatedAgain() throws Exception {
		// TransCopyTran 0 with points: the copy is translated without asking.
		bindMonitor(0, true);
		copy("좋은 아침");
		Intent shown = nextPopupIntent();
		String result = shown.getStringExtra("result");
		// The translated result must still hold the source text but differ from it, so a
		// translation was added to it.
		assertTrue(result.contains("좋은 아침") && !result.equals("좋은 아침"));

		// Runs the popup with the very intent the monitor sent, as start id 1.
		ServiceController<PopupTextService> pc = Robolectric.buildService(PopupTextService.class, shown).create().startCommand(0, 1);
		// The row is the grandparent of the TextView that shows the result; child 2 of the row
		// holds its copy button.
		View row = (View) find(popup(), result).getParent().getParent();
		((ViewGroup) ((ViewGroup) row).getChildAt(2)).getChildAt(0).performClick(); // the row's copy button
		assertEquals(result, clip());
		settle();
		assertNull(shadowOf(ctx).getNextStartedService()); // the result copied within 30 s is not translated again

		// After 30 s of looper time, with the popup's clock moved by the instrumented package, the
		// popup stops itself.
		idle(30000);
		assertTrue(shadowOf(pc.get()).isStoppedBySelf());
	}

	@Test
	public void theAppsOwnCopyOfAUrlIsNotTranslated() throws Exception {
		bindMonitor(0, true);
		// A URL instead of Korean text; the popup shows it in a row with its own copy button.
		String url = "https://example.com/a?q=1";
		copy(url);
		Intent shown = nextPopupIntent();
		Robolectric.buildService(PopupTextService.class, shown).create().startCommand(0, 1);
		View row = (View) find(popup(), url).getParent().getParent();
		((ViewGroup) ((ViewGroup) row).getChildAt(2)).getChildAt(0).performClick();
		assertEquals(url, clip());
		settle();
		// Copying the URL from the popup starts no new popup request.
		assertNull(shadowOf(ctx).getNextStartedService());
		assertEquals("", Common.getSharedPreferencesString(ClipboardMonitorService.RUN_CLIPBOARD_MONITOR, ctx));
	}

	@Test
	public void withoutOverlayPermissionTheCopyOpensItsSettingsInstead() throws Exception {
		// Permission is denied before binding, so the copy cannot show an overlay.
		ShadowSettings.setCanDrawOverlays(false);
		bindMonitor(0, true);
		copy("좋은 아침");
		Intent[] settings = new Intent[1];
		// peekNextStartedActivity leaves the intent queued while the test only checks its action.
		waitFor(() -> (settings[0] = shadowOf(ctx).peekNextStartedActivity()) != null);
		assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings[0].getAction());
		ShadowSettings.setCanDrawOverlays(true); // the user allows it
		// Once the permission is given, the test waits for the popup_message toast.
		waitFor(() -> ctx.getString(R.string.popup_message).equals(ShadowToast.getTextOfLatestToast()));
		// Even after the permission is given, the copy has started no popup service.
		assertNull(shadowOf(ctx).getNextStartedService());
	}

	@Test
	public void withoutPointsTheProductListLeadsToTheBillingScreen() throws Exception {
		// No points bought, so the copy cannot be translated.
		bindMonitor(0, false);
		copy("좋은 아침");
		// Waits for a dialog that has a list, not only a message, since that is the product list.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems() != null);
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		// The list has one item per SKU in SKU_PRODUCT_ID.
		assertEquals(InAppV3BillingActivity.SKU_PRODUCT_ID.length, shadowOf(list).getItems().length);
		// Clicking item 1 opens billing for SKU_PRODUCT_ID[1], passed as the sku extra.
		shadowOf(list).clickOnItem(1);
		Intent billing = shadowOf(ctx).getNextStartedActivity();
		assertEquals(InAppV3BillingActivity.class.getName(), billing.getComponent().getClassName());
		assertEquals(InAppV3BillingActivity.SKU_PRODUCT_ID[1], billing.getStringExtra("sku"));
		// No popup request goes out while the user is sent to billing.
		assertNull(shadowOf(ctx).getNextStartedService());
	}

	@Test
	public void popupShowsClipTextCopiesItAndClosesByItself() throws Exception {
		// The same service gets two commands: START_DECRYPT first, then CLIP_DECRYPT with the clip
		// text as start id 2 through withIntent.
		Intent start = new Intent(ctx, PopupTextService.class).setAction(PopupTextService.REQUEST_START_DECRYPT);
		ServiceController<PopupTextService> pc = Robolectric.buildService(PopupTextService.class, start).create().startCommand(0, 1);
		pc.withIntent(new Intent(start).setAction(PopupTextService.REQUEST_CLIP_DECRYPT).putExtra("clip", "해독된 글")).startCommand(0, 2);
		assertNotNull(find(popup(), "해독된 글"));
		// The popup's copy button puts the shown text on the clipboard.
		popup().findViewById(R.id.ocr_copy_btn).performClick();
		assertEquals("해독된 글", clip());
		// 10 s of looper time is enough for this popup to stop itself.
		idle(10000);
		assertTrue(shadowOf(pc.get()).isStoppedBySelf());
	}

	@Test
	public void popupOpensACopiedUrlInADView() {
		// The clip is a percent-encoded URL: %3A, %2F, %3F and %3D become the URL punctuation, and
		// %ED%82%A4 is the UTF-8 for 키.
		Intent i = new Intent(ctx, PopupTextService.class).setAction(PopupTextService.REQUEST_FETCH_URL).putExtra("clip", "https%3A%2F%2Fexample.com%2F%3Fq%3D%ED%82%A4");
		ServiceController<PopupTextService> pc = Robolectric.buildService(PopupTextService.class, i).create().startCommand(0, 1);
		Intent web = shadowOf(ctx).getNextStartedActivity();
		assertEquals(ADView.class.getName(), web.getComponent().getClassName());
		// ADView gets the decoded URL in QUERY, matching the encoded clip above.
		assertEquals("https://example.com/?q=키", web.getStringExtra("QUERY"));
		// The service stops itself once ADView is started; it shows no popup.
		assertTrue(shadowOf(pc.get()).isStoppedBySelf());
	}

	@Test
	public void encodeDialogSendsTypedTextBack() {
		EncodeTextDialog a = Robolectric.buildActivity(EncodeTextDialog.class, new Intent(ctx, EncodeTextDialog.class).putExtra("messenger", messenger)).setup().get();
		// OK stays disabled while nothing has been entered.
		assertFalse(a.findViewById(R.id.encode_text_okbtn).isEnabled());
		((EditText) a.findViewById(R.id.encode_text_value)).setText("비밀 메시지");
		a.findViewById(R.id.encode_text_okbtn).performClick();
		// Delivers the Messenger reply, which was posted to the main looper.
		idle(0);
		assertEquals("비밀 메시지", reply[0].getString("text"));
		// Sending the reply also finishes the dialog.
		assertTrue(a.isFinishing());
	}

	// album -> crop -> the cropped picture is shown, then OK uploads it
	private EncodeTextDialog uploadAlbumImage() throws Exception {
		// Sets the dialog up with the test's messenger, so the upload's answer lands in reply[0].
		EncodeTextDialog a = Robolectric.buildActivity(EncodeTextDialog.class, new Intent(ctx, EncodeTextDialog.class).putExtra("messenger", messenger)).setup().get();
		a.findViewById(R.id.encode_image_setbtn).performClick();
		// The image button opens a chooser dialog; its album entry is found by its text.
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ctx.getString(R.string.enc_image_album_text)).performClick();
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The picked picture is given back as a media content URI.
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent crop = shadowOf(a).getNextStartedActivityForResult().intent;
		// The crop request names an output file; the test writes the cropped picture there itself,
		// making its parent folders first.
		File out = new File(((Uri) crop.getParcelableExtra("output")).getPath());
		out.getParentFile().mkdirs();
		// A 64 by 48 red bitmap saved as JPEG at quality 90 stands as the crop's output.
		Bitmap bmp = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.RED);
		try (FileOutputStream fo = new FileOutputStream(out)) {
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, fo);
		}
		// The crop answers with an empty intent, so the dialog must read the picture from the
		// output file.
		shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent());
		assertTrue(a.findViewById(R.id.encode_image_value).isShown());
		// OK starts the upload; the helper returns without waiting for its answer.
		a.findViewById(R.id.encode_text_okbtn).performClick();
		return a;
	}

	@Test
	public void albumImageIsEncryptedUploadedAndItsIdShownByThePopup() throws Exception {
		EncodeTextDialog a = uploadAlbumImage();
		waitFor(() -> reply[0] != null);
		// The reply text, trimmed, is the stored id, a path under encdata/users/.
		String id = reply[0].getString("text").trim();
		assertTrue(id, id.startsWith("encdata/users/"));
		// The id is also the stored file's path relative to VendorServer.uploads.
		byte[] stored = java.nio.file.Files.readAllBytes(new File(VendorServer.uploads, id).toPath());
		// FF D8 is the start of a JPEG file, so a stored file that starts with it would be the
		// picture unencrypted.
		assertFalse(stored[0] == (byte) 0xFF && stored[1] == (byte) 0xD8); // not the plain JPEG
		assertTrue(a.isFinishing());

		// enctype 0 goes with the id when the popup fetches the picture back.
		Intent fetch = new Intent(ctx, PopupTextService.class).setAction(PopupTextService.REQUEST_FETCH_IMAGE).putExtra("clip", id).putExtra("enctype", 0);
		Robolectric.buildService(PopupTextService.class, fetch).create().startCommand(0, 1);
		ImageView image = popup().findViewById(R.id.ocr_result_image);
		waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
		// The fetched picture is 64 pixels wide, as the uploaded one was.
		assertEquals(64, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void refusedUploadShowsTheServersAnswer() throws Exception {
		// The stub answers the upload path with a FAIL text instead of storing the picture.
		VendorServer.add("/makeEncData.php", r -> r.text("FAIL:storage quota exceeded"));
		try {
			EncodeTextDialog a = uploadAlbumImage();
			// The server's answer itself is shown in a dialog.
			waitFor(() -> find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "FAIL:storage quota exceeded") != null);
			// A refused upload sends nothing back and keeps the dialog open.
			assertNull(reply[0]);
			assertFalse(a.isFinishing());
		} finally {
			VendorServer.stop(); // the next start registers the real path again
		}
	}

	@Test
	public void fetchTextShowsItsInputBoxAndWithoutOverlayPermissionTheClipOpensItsSettings() {
		Intent fetch = new Intent(ctx, PopupTextService.class).setAction(PopupTextService.REQUEST_FETCH_TEXT);
		Robolectric.buildService(PopupTextService.class, fetch).create().startCommand(0, 1);
		// A fetch-text request shows the popup's input box.
		assertEquals(View.VISIBLE, popup().findViewById(R.id.ocr_in_text_box).getVisibility());

		// With the permission withdrawn, a second popup request opens the overlay settings and not
		// the popup.
		ShadowSettings.setCanDrawOverlays(false);
		Intent clip = new Intent(ctx, PopupTextService.class).setAction(PopupTextService.REQUEST_CLIP_DECRYPT).putExtra("clip", "해독된 글");
		Robolectric.buildService(PopupTextService.class, clip).create().startCommand(0, 1);
		assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(ctx).getNextStartedActivity().getAction());
	}

	@Test
	public void eachPlainItemOfAnArrayShowsItsOwnText() {
		// The first item is shown with its result text and the second plain item with its own
		// text; enctype 0 marks both as plain.
		Intent arr = new Intent(ctx, PopupTextService.class).setAction(PopupTextService.REQUEST_ARRAY_STRING).putExtra("result", "[en] 하나")
				.putStringArrayListExtra("cliparray", new ArrayList<String>(Arrays.asList("하나", "둘")))
				.putIntegerArrayListExtra("enctype", new ArrayList<Integer>(Arrays.asList(0, 0)));
		Robolectric.buildService(PopupTextService.class, arr).create().startCommand(0, 1);
		assertNotNull(find(popup(), "[en] 하나"));
		assertNotNull(find(popup(), "둘"));
	}

	@Test
	public void dynamicImageTakesTheExactWidthItIsGiven() {
		DynamicImageView v = new DynamicImageView(ctx);
		v.setImageBitmap(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
		// A 64 by 48 picture at an exact width of 200 keeps its ratio: 200 * 48 / 64 = 150.
		v.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		assertEquals(200, v.getMeasuredWidth());
		assertEquals(150, v.getMeasuredHeight());
	}

	private static long loopingThreads() {
		// Counts threads whose stack holds a Looper method named with loop, that is threads
		// sitting in a message loop.
		return Thread.getAllStackTraces().values().stream()
				.filter(s -> Arrays.stream(s).anyMatch(e -> e.getClassName().equals("android.os.Looper") && e.getMethodName().contains("loop"))).count();
	}

	@Test
	public void askingBeforeTranslatingLeavesNoLoopingThreadBehind() throws Exception {
		bindMonitor(1, true);
		long before = loopingThreads();
		copy("좋은 아침");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// 300 ms of real time gives a thread started for the question time to show up in the
		// count.
		Thread.sleep(300);
		assertEquals(before, loopingThreads());
	}

	// album -> crop, the crop answering with the picture itself
	private void chooseImage(EncodeTextDialog a) {
		// Same album pick as uploadAlbumImage, up to the crop request.
		a.findViewById(R.id.encode_image_setbtn).performClick();
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ctx.getString(R.string.enc_image_album_text)).performClick();
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent crop = shadowOf(a).getNextStartedActivityForResult().intent;
		// Here the crop answers with the bitmap in its data extra instead of writing the output
		// file.
		shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void typedTextChosenImageAndLinkSurviveRotationAndAreSent() throws Exception {
		// The first pass lets rotation recreate the activity; the second declares the rotation
		// changes, so the same instance takes them.
		for (boolean handledByDialog : new boolean[] { false, true }) {
			if (handledByDialog) {
				ActivityInfo info = ctx.getPackageManager().getActivityInfo(new ComponentName(ctx, EncodeTextDialog.class), 0);
				// Orientation, screen size and screen layout together cover a rotation.
				info.configChanges = ActivityInfo.CONFIG_ORIENTATION | ActivityInfo.CONFIG_SCREEN_SIZE | ActivityInfo.CONFIG_SCREEN_LAYOUT;
				shadowOf(ctx.getPackageManager()).addOrUpdateActivity(info);
			}
			// Starts in portrait so the later +land qualifier is a real change.
			RuntimeEnvironment.setQualifiers("port");
			ActivityController<EncodeTextDialog> c = Robolectric.buildActivity(EncodeTextDialog.class, new Intent(ctx, EncodeTextDialog.class).putExtra("messenger", messenger)).setup();
			((EditText) c.get().findViewById(R.id.encode_text_value)).setText("메모");
			c.get().setAddURLString("https://example.com/"); // as the link list does
			chooseImage(c.get());
			// +land adds landscape to the current qualifiers.
			RuntimeEnvironment.setQualifiers("+land");
			// Robolectric recreates the activity or calls onConfigurationChanged depending on the
			// declared configChanges.
			c.configurationChange().visible();
			// Fetched again since the controller may now hold a new instance.
			EncodeTextDialog a = c.get();
			ImageView image = a.findViewById(R.id.encode_image_value);
			assertTrue(image.isShown());
			assertEquals(64, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
			assertEquals("메모", ((EditText) a.findViewById(R.id.encode_text_value)).getText().toString());
			// The URL button shows the send label, so the link set before rotation is still there.
			assertEquals(ctx.getString(R.string.enc_durl_send_btn), ((TextView) a.findViewById(R.id.encode_url_setbtn)).getText().toString());
			assertTrue(a.findViewById(R.id.encode_text_okbtn).isEnabled());
			// Cleared so the second pass does not see the first pass's reply.
			reply[0] = null;
			a.findViewById(R.id.encode_text_okbtn).performClick();
			waitFor(() -> reply[0] != null);
			assertTrue(reply[0].getString("text").startsWith("encdata/users/"));
			// The link goes back in the url extra beside the uploaded id.
			assertEquals("https://example.com/", reply[0].getString("url"));
		}
	}

	@Test
	public void imageThatCannotBeStoredShowsAFailure() throws Exception {
		ShadowEnvironment.setExternalStorageDirectory(Paths.get("/storage/emulated/0")); // storage not mounted
		EncodeTextDialog a = Robolectric.buildActivity(EncodeTextDialog.class, new Intent(ctx, EncodeTextDialog.class).putExtra("messenger", messenger)).setup().get();
		chooseImage(a);
		a.findViewById(R.id.encode_text_okbtn).performClick();
		// Waits for a CustomAlertDialog to be showing.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof CustomAlertDialog && ShadowDialog.getLatestDialog().isShowing());
		// The failed store sends nothing back and leaves the dialog open.
		assertNull(reply[0]);
		assertFalse(a.isFinishing());
	}
}
