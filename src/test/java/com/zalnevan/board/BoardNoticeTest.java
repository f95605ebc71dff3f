/*
 * Tests BoardNotice against VendorServer: paging through the notice list, opening a row, the error
 * toast, and leaving while a page is still loading. launch builds the starting intent with idx
 * "translate_notice". VendorServer.count returns how many requests hit a path, or how many views
 * were recorded for a notice, which lets the tests check how many pages were fetched. The server
 * is stopped after every test, so each test starts it itself, except the error test, which keeps
 * it stopped.
 */
package com.zalnevan.board;

import static com.zalnevan.network.NetworkTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnevan.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubs.server.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class BoardNoticeTest {

	@After
	public void stop() {
		VendorServer.stop();
	}

	/** As CKMain.menu07 starts it. */
	private BoardNotice launch() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), BoardNotice.class).putExtra("idx", "translate_notice");
		return Robolectric.buildActivity(BoardNotice.class, i).setup().get();
	}

	/**
	 * Simulates reaching the end of the list: the listener is told the first visible item is 0 and
	 * that all n items are visible, then receives SCROLL_STATE_IDLE.
	 */
	private static void scrollToEnd(ListView lv) {
		AbsListView.OnScrollListener l = shadowOf(lv).getOnScrollListener();
		int n = lv.getAdapter().getCount();
		l.onScroll(lv, 0, n, n);
		l.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	@Test
	public void firstPageThenNextPagesUntilNoMoreData() throws Exception {
		VendorServer.start();
		ListView lv = launch().findViewById(R.id.notice_listview);
		waitFor(() -> lv.getAdapter().getCount() == 5);
		BoardData first = (BoardData) lv.getAdapter().getItem(0);
		// Notice 12 is expected first in the first page of 5 rows.
		assertEquals(12, first.getNo());
		assertEquals("공지 12", first.getSubject());
		// Pages hold 5, 5 and 2 rows, so the count goes 5, 10, 12. The last row's moredata of 0
		// marks the end, so a fourth scroll must not fetch anything and the request count stays at
		// 3.
		scrollToEnd(lv);
		waitFor(() -> lv.getAdapter().getCount() == 10);
		scrollToEnd(lv);
		waitFor(() -> lv.getAdapter().getCount() == 12);
		assertEquals(0, ((BoardData) lv.getAdapter().getItem(11)).getMoredata());
		scrollToEnd(lv);
		// The sleep and the idle give any extra request time to arrive and be handled before the
		// counts are checked.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(12, lv.getAdapter().getCount());
		assertEquals(3, VendorServer.count("/boardJSON_trans.php"));
	}

	@Test
	public void tappingRowOpensContentMarksReadAndCountsView() throws Exception {
		VendorServer.start();
		BoardNotice a = launch();
		ListView lv = a.findViewById(R.id.notice_listview);
		waitFor(() -> lv.getChildCount() > 0);
		View row = lv.getChildAt(0);
		assertEquals(View.VISIBLE, row.findViewById(R.id.notice_subj_new_text).getVisibility());
		// Tapping the row expands its content inline. After the looper runs for a second, the new
		// mark is hidden, notice 12 is saved as read, and the server records one view.
		lv.performItemClick(row, 0, lv.getItemIdAtPosition(0));
		assertEquals(View.VISIBLE, row.findViewById(R.id.notice_content).getVisibility());
		assertEquals("Changes of version 1.12: fixes and improvements.", ((TextView) row.findViewById(R.id.notice_content)).getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.GONE, row.findViewById(R.id.notice_subj_new_text).getVisibility());
		assertTrue(BoardCommon.isReadedBoardNumber(a, "translate_notice", "12"));
		waitFor(() -> VendorServer.count("view:translate_notice:12") == 1);
		// the mark stays gone when the rows are built again
		assertEquals(View.GONE, lv.getAdapter().getView(0, null, lv).findViewById(R.id.notice_subj_new_icon).getVisibility());
		assertEquals(View.VISIBLE, lv.getAdapter().getView(1, null, lv).findViewById(R.id.notice_subj_new_icon).getVisibility());
	}

	@Test
	public void stoppedServerShowsErrorToast() throws Exception {
		VendorServer.stop();
		launch();
		// With the server stopped, the first page request fails and the activity should show
		// "Communication error!".
		waitFor(() -> "Communication error!".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void nextPageShowsNoToastsAndPageAfterLeavingIsDropped() throws Exception {
		VendorServer.start();
		Intent i = new Intent(RuntimeEnvironment.getApplication(), BoardNotice.class).putExtra("idx", "translate_notice");
		ActivityController<BoardNotice> c = Robolectric.buildActivity(BoardNotice.class, i).setup();
		ListView lv = c.get().findViewById(R.id.notice_listview);
		waitFor(() -> lv.getAdapter().getCount() == 5);
		scrollToEnd(lv);
		waitFor(() -> lv.getAdapter().getCount() == 10);
		// Loading the next page adds rows without showing any toast.
		assertEquals(0, ShadowToast.shownToastCount());
		// the user leaves while the third page is loading
		scrollToEnd(lv);
		// The activity is destroyed while the third request is still in flight. The test waits
		// until the server has counted that request, then idles the looper so any late result is
		// delivered after destroy; the test fails if that throws.
		c.pause().stop().destroy();
		waitFor(() -> VendorServer.count("/boardJSON_trans.php") == 3);
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
