/*
 * Drives the newspaper screens under Robolectric against the local portal server and its fixed
 * test data, checking what each screen shows and what it writes to the URL cache. Each test builds
 * activities, waits for the server's answers by idling the main looper, and follows started
 * intents with TestServer.next. The helpers share one convention: list position 0 is the pull
 * header, so data row i sits at position i + 1, and rows counts the data rows without header or
 * footers.
 */
package com.pelvera.zhengwu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.example.lchaobase.utils.StringUtils;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.pelvera.zhengwu.cache.ConfigCache;
import com.pelvera.zhengwu.shoujibao.SJBDetailActivity;
import com.pelvera.zhengwu.shoujibao.SearchResultActivity;
import com.pelvera.zhengwu.shoujibao.SearchSJBActivity;
import com.pelvera.zhengwu.shoujibao.ShoujibaoTabActivity;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The mobile newspaper: latest issue, past issues, an issue's page and its favourite, search by dates. */
@RunWith(RobolectricTestRunner.class)
public class ShoujibaoTest {
	/**
	 * ensure starts the server only on the first call in the JVM; later calls see the
	 * portal.started property and return at once.
	 */
	@Before
	public void setUp() throws Exception {
		TestServer.ensure();
		// a phone with its SD card in: the app keeps its cache there (the host starts without one)
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		((MyApplication) RuntimeEnvironment.getApplication()).initEnv();
	}

	/**
	 * mSdcardDataDir is static and so outlives the test's application; clearing it keeps this
	 * test's value from carrying into the next.
	 */
	@After
	public void tearDown() {
		MyApplication.mSdcardDataDir = null;
	}

	/**
	 * Deletes the cache file for url, named by StringUtils.replaceUrlWithPlus under the data
	 * directory, so the next screen finds no cached copy; it needs initEnv to have run, and a
	 * missing file is ignored because File.delete just returns false.
	 */
	private static void uncache(String url) {
		new File(MyApplication.mSdcardDataDir + "/" + StringUtils.replaceUrlWithPlus(url)).delete();
	}

	/**
	 * Returns the HTML that the app last passed to loadDataWithBaseURL, as Robolectric's shadow
	 * records it; cached or fetched text T arrives wrapped as <html>T</html>.
	 */
	private static String shown(WebView web) {
		return shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	/**
	 * The pull list adds a header and footers, so getAdapter is a HeaderViewListAdapter; the
	 * wrapped adapter's count is the data rows alone, 10 for a first page.
	 */
	private static int rows(ListView list) {
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	/** The date (title) line of the list's row i (the list's position 0 is the pull header). */
	private static String row(ListView list, int i) {
		// Builds the row's view afresh with a null convertView rather than reading a laid-out
		// child, so rows off screen can be read too.
		return ((TextView) list.getAdapter().getView(i + 1, null, list).findViewById(R.id.sjb_old_mms_date)).getText()
				.toString();
	}

	/** Scrolls the list to its last row and lets it rest there, as a reader does. */
	private static void scrollToEnd(PullToRefreshListView pull) {
		ListView list = pull.getRefreshableView();
		// getCount includes the header and footers: with the header, 10 rows, the loading row and
		// the pull frame's footer it is 13, and 13 - 2 - 1 = 10 selects the last data row.
		list.setSelection(list.getCount() - list.getFooterViewsCount() - 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// setSelection reports no scroll state of its own, so the resting state is sent by hand;
		// after it the tests await the next page or the no-more-data toast.
		pull.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	private static void click(Activity screen, String text) {
		ArrayList<View> found = new ArrayList<View>();
		screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		// Clicks the first view whose text contains the given text; if none matches, get(0) throws
		// IndexOutOfBoundsException.
		found.get(0).performClick();
	}

	/**
	 * month is zero-based as in DatePicker, so pick(screen, label, 2023, 0, 2) sets 2 January
	 * 2023, later shown as 2023-01-02; the final idle runs work queued by the button.
	 */
	private static void pick(Activity screen, int label, int year, int month, int day) {
		screen.findViewById(label).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(year, month, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void latestIssueShowsTheNewestIssueIsCachedAndAPullFetchesItAgain() throws Exception {
		// Removing the cached copy forces the first tab to fetch the latest issue from the server.
		uncache(MyApplicationApi.LASTEST_MMS);
		ShoujibaoTabActivity tab = Robolectric.buildActivity(ShoujibaoTabActivity.class).setup().get();
		WebView web = ((PullToRefreshWebView) tab.findViewById(R.id.tab_shoujibao_webview)).getRefreshableView();
		// settle waits for both fetches that the tab queues on its start.
		TestServer.settle();
		assertEquals(View.VISIBLE, web.getVisibility());
		assertEquals("<html>测试报第12期内容</html>", shown(web));
		assertEquals("测试报第12期内容", ConfigCache.getUrlCache(MyApplicationApi.LASTEST_MMS));

		// Seeds the cache with different text so the next tab's first display can only come from
		// the cache.
		ConfigCache.setUrlCache("旧的一期", MyApplicationApi.LASTEST_MMS);
		tab = Robolectric.buildActivity(ShoujibaoTabActivity.class).setup().get();
		PullToRefreshWebView pull = (PullToRefreshWebView) tab.findViewById(R.id.tab_shoujibao_webview);
		final WebView again = pull.getRefreshableView();
		// Checked before any wait, so the cached copy is shown at once, before the server answers.
		assertEquals("<html>旧的一期</html>", shown(again));
		// setRefreshing starts a fetch that replaces the cached text with the server's issue.
		pull.setRefreshing(false);
		TestServer.await(() -> shown(again).contains("测试报第12期"));
		assertEquals(View.VISIBLE, again.getVisibility());

		// the server out of reach, nothing cached: the failure toast (the past issues, cached, fetch nothing)
		uncache(MyApplicationApi.LASTEST_MMS);
		ConfigCache.setUrlCache("{\"itemList\":[]}", MyApplicationApi.MMS_LIST);
		// The proxy selector is JVM-wide, so the finally block puts it back even when the
		// assertion fails; otherwise every later test would lose the server.
		TestServer.unreachable(true);
		try {
			ShadowToast.reset();
			Robolectric.buildActivity(ShoujibaoTabActivity.class).setup();
			TestServer.settle();
			assertEquals("获取数据失败.", ShadowToast.getTextOfLatestToast());
		} finally {
			TestServer.unreachable(false);
		}
	}

	@Test
	public void pastIssuesPageOnToTheEndRefreshOnAPullAndOpenTheirPage() throws Exception {
		// Without a cached list the tab loads page one from the server: 10 rows, newest first,
		// issue 12 down to issue 3.
		uncache(MyApplicationApi.MMS_LIST);
		ShoujibaoTabActivity tab = Robolectric.buildActivity(ShoujibaoTabActivity.class).setup().get();
		PullToRefreshListView pull = (PullToRefreshListView) tab.findViewById(R.id.pull_refresh_list);
		final ListView list = pull.getRefreshableView();
		TestServer.settle();
		assertEquals(10, rows(list));
		assertEquals("2023年1月12日 测试报第12期", row(list, 0));
		assertEquals("2023年1月3日 测试报第3期", row(list, 9));
		// Position 11 is the loading row after header 0 and rows 1 to 10; pressing it must start
		// no activity.
		TestServer.press(list, 11, 0); // the loading row opens nothing
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		scrollToEnd(pull);
		// The second page holds the remaining issues 2 and 1, making 12 rows.
		TestServer.await(() -> rows(list) == 12);
		assertEquals("2023年1月1日 测试报第1期", row(list, 11));
		scrollToEnd(pull);
		TestServer.await(() -> "无更多数据".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(12, rows(list));
		// a pull that fails keeps the pages shown and the paging where it was
		TestServer.unreachable(true);
		try {
			ShadowToast.reset();
			// The pull gesture needs the list at its top, so the list is scrolled back first.
			list.setSelection(0);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			TestServer.pull(pull);
			TestServer.await(() -> ShadowToast.shownToastCount() > 0);
		} finally {
			TestServer.unreachable(false);
		}
		// After the failed pull, the end of the list still reports no more data with 12 rows,
		// showing the paging was not reset to page one.
		ShadowToast.reset();
		scrollToEnd(pull);
		TestServer.await(() -> ShadowToast.shownToastCount() > 0);
		assertEquals("无更多数据", ShadowToast.getTextOfLatestToast());
		assertEquals(12, rows(list));

		// A successful refresh replaces both pages with page one again, so the count falls back to
		// 10.
		pull.setRefreshing(false);
		TestServer.await(() -> rows(list) == 10);
		// Position 2 is row 1 under the header, issue 11, whose intent carries id T611.
		list.performItemClick(null, 2, 0);
		SJBDetailActivity page = TestServer.next(SJBDetailActivity.class);
		assertEquals("T611", page.getIntent().getStringExtra("id"));
		assertEquals("测试报第11期内容", page.getIntent().getStringExtra("subTitle"));
	}

	@Test
	public void anIssuesPageShowsItsContentIsCachedAndIsKeptOnceAsAFavourite() throws Exception {
		// Signs in before the page opens, so its favourite clicks happen with a user logged in.
		LoginTest.signIn(LoginTest.open(), "13811110006", "pass06");
		uncache(MyApplicationApi.GET_MMS + "T603");
		Intent in = new Intent(RuntimeEnvironment.getApplication(), SJBDetailActivity.class).putExtra("id", "T603")
				.putExtra("title", "2023年1月3日 测试报第3期").putExtra("subTitle", "测试报第3期内容").putExtra("come", "oldSJB");
		SJBDetailActivity page = Robolectric.buildActivity(SJBDetailActivity.class, in).setup().get();
		final WebView web = (WebView) page.findViewById(R.id.shoujibao_webview);
		TestServer.await(() -> web.getVisibility() == View.VISIBLE);
		assertEquals("<html>测试报第3期内容</html>", shown(web));
		assertEquals("测试报第3期内容", ConfigCache.getUrlCache(MyApplicationApi.GET_MMS + "T603"));

		// A seeded cache entry must be shown straight from the cache on the next build, without
		// waiting for the server.
		ConfigCache.setUrlCache("缓存的第3期", MyApplicationApi.GET_MMS + "T603");
		page = Robolectric.buildActivity(SJBDetailActivity.class, in).setup().get();
		assertEquals("<html>缓存的第3期</html>", shown((WebView) page.findViewById(R.id.shoujibao_webview)));

		// The first click stores the favourite; the second, for the same issue, gets the
		// already-kept toast, so an issue is kept only once.
		page.findViewById(R.id.shoujibao_detail_store).performClick();
		TestServer.await(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		page.findViewById(R.id.shoujibao_detail_store).performClick();
		TestServer.await(() -> "已收藏".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("已收藏", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void searchByDatesListsTheIssuesBetweenThemPageByPageAndOpensOne() throws Exception {
		// The tab's search button is found by its text and opens the search screen.
		click(Robolectric.buildActivity(ShoujibaoTabActivity.class).setup().get(), "搜索");
		SearchSJBActivity search = TestServer.next(SearchSJBActivity.class);
		// 2 to 12 January covers issues 2 to 12, eleven in all: 10 on page one and 1 on page two.
		pick(search, R.id.sjb_search_start_date, 2023, 0, 2);
		pick(search, R.id.sjb_search_end_date, 2023, 0, 12);
		click(search, "搜索");
		SearchResultActivity result = TestServer.next(SearchResultActivity.class);
		assertEquals("查询2023-01-02至2023-01-12的手机报记录",
				((TextView) result.findViewById(R.id.sjb_search_result_indication)).getText().toString());
		PullToRefreshListView pull = (PullToRefreshListView) result.findViewById(R.id.pull_refresh_list);
		final ListView list = pull.getRefreshableView();
		TestServer.await(() -> rows(list) == 10);
		assertEquals("2023年1月12日 测试报第12期", row(list, 0));

		scrollToEnd(pull);
		TestServer.await(() -> rows(list) == 11);
		// The one second-page row is the oldest issue in range, issue 2.
		assertEquals("2023年1月2日 测试报第2期", row(list, 10));
		scrollToEnd(pull);
		TestServer.await(() -> "无更多数据".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(11, rows(list));

		// Position 11 is row 10 under the header, issue 2, so its page opens with id T602.
		list.performItemClick(null, 11, 0);
		assertEquals("T602", TestServer.next(SJBDetailActivity.class).getIntent().getStringExtra("id"));
	}

	@Test
	public void datesAreCheckedAndARangesLastPageEndsItsPaging() throws Exception {
		// An end date before the start date is refused with a toast, and no result screen starts.
		SearchSJBActivity search = Robolectric.buildActivity(SearchSJBActivity.class).setup().get();
		pick(search, R.id.sjb_search_start_date, 2023, 0, 6);
		pick(search, R.id.sjb_search_end_date, 2023, 0, 5);
		click(search, "搜索");
		assertEquals("日期选择有误", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// one day: its own issue alone, the last page at once
		pick(search, R.id.sjb_search_end_date, 2023, 0, 6);
		click(search, "搜索");
		SearchResultActivity day = TestServer.next(SearchResultActivity.class);
		final ListView list = ((PullToRefreshListView) day.findViewById(R.id.pull_refresh_list)).getRefreshableView();
		TestServer.await(() -> rows(list) == 1);
		assertEquals("2023年1月6日 测试报第6期", row(list, 0));
		assertEquals(1, list.getFooterViewsCount()); // the pull frame's: the loading row is gone

		// a range without issues
		Intent none = new Intent().putExtra("startDate", "2022-01-01").putExtra("endDate", "2022-12-31");
		// The result screen takes its range from the startDate and endDate extras, so it can be
		// built directly; 2022 holds no issues in the test data.
		final SearchResultActivity empty = Robolectric.buildActivity(SearchResultActivity.class, none).setup().get();
		TestServer.await(() -> "无查询记录".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, rows(((PullToRefreshListView) empty.findViewById(R.id.pull_refresh_list)).getRefreshableView()));
	}
}
