/*
 * Tests TutorialActivity's image pager under Robolectric. With the server up it shows the image
 * for the device language and a close button. With the server stopped it toasts an error and
 * finishes. With a second bitmap added before the download completes, the right arrow turns the
 * page. waitFor comes from InstallGuideTest.
 */
package com.zalnevan.guide;

import static com.zalnevan.guide.InstallGuideTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.zalnevan.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubs.server.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

	@After
	public void stop() {
		VendorServer.stop();
	}

	/**
	 * Launches at step 0; each test decides beforehand whether VendorServer is running.
	 */
	private Activity launch() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TutorialActivity.class).putExtra("step", 0);
		return Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
	}

	@Test
	@Config(qualifiers = "ko")
	public void showsImageOfDeviceLanguageAndCloses() throws Exception {
		VendorServer.start();
		Activity a = launch();
		ViewPager pager = a.findViewById(R.id.pager);
		waitFor(() -> pager.getAdapter() != null && pager.getChildCount() == 1);
		Bitmap b = ((BitmapDrawable) ((ImageView) pager.getChildAt(0).findViewById(R.id.tutorial_image)).getDrawable()).getBitmap();
		// Samples the center pixel. The ko image is expected to be strongly red there: red above
		// 150 and blue below 100.
		int c = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
		assertTrue("red ko image", Color.red(c) > 150 && Color.blue(c) < 100);
		// one page per language: it is the last, so the right arrow hides and the close button shows
		assertEquals(View.GONE, a.findViewById(R.id.tutorial_right).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.tutorial_close_btn).getVisibility());
		a.findViewById(R.id.tutorial_close_btn).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void missingImageShowsErrorAndCloses() throws Exception {
		// Stopping the server before launch makes the image download fail, which must end in the
		// error toast and a finish.
		VendorServer.stop();
		Activity a = launch();
		waitFor(a::isFinishing);
		assertEquals(a.getString(R.string.tutorial_server_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rightArrowTurnsToTheNextPage() throws Exception {
		VendorServer.start();
		// PausedExecutorService holds the AsyncTask download until runAll. That lets the test add
		// a bitmap to tutorialBitmap first, so the adapter counts the downloaded page plus this
		// one, two in all.
		PausedExecutorService download = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(download);
		TutorialActivity a = (TutorialActivity) launch();
		a.mCustomPagerAdapter.tutorialBitmap.add(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)); // a second page
		download.runAll();
		ViewPager pager = a.findViewById(R.id.pager);
		waitFor(() -> pager.getAdapter() != null);
		assertEquals(2, pager.getAdapter().getCount());
		a.findViewById(R.id.tutorial_right).performClick();
		// The right arrow moves from page 0 to page 1. That is the last page, so the close button
		// becomes visible.
		assertEquals(1, pager.getCurrentItem());
		assertEquals(View.VISIBLE, a.findViewById(R.id.tutorial_close_btn).getVisibility());
	}
}
