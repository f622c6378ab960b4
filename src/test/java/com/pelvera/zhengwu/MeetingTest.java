/*
 * Drives the meeting screens against the test server: the three-page meetings tab, the reply
 * screen and the four-page meeting detail. openTab stores the user's mobile and role in UserInfo
 * and deletes the cached answers of the three list requests, so each list is fetched from the
 * server. page moves a ViewPager to an index, finds that page's fragment by the tag
 * FragmentPagerAdapter gives it, and returns its view. rows and row skip header and footer views,
 * so row 0 is the first data row. Paging is driven by TestServer.scrollToEnd and refreshing by
 * TestServer.pull.
 */
package com.pelvera.zhengwu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.example.lchaobase.utils.PreferencesUtils;
import com.example.lchaobase.utils.StringUtils;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelvera.zhengwu.meetingAssis.MeetingDetailActivity;
import com.pelvera.zhengwu.meetingAssis.MeetingFeedbackActivity;
import com.pelvera.zhengwu.meetingAssis.MeetingTabActivity;

import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MeetingTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		TestServer.ensure();
		app = RuntimeEnvironment.getApplication();
	}

	/** The meetings tab of the user, its lists fetched afresh (no cached answer). */
	private MeetingTabActivity openTab(String mobile, String roleNo) {
		PreferencesUtils.setStringPreferences(app, "UserInfo", "userName", mobile);
		PreferencesUtils.setStringPreferences(app, "UserInfo", "roleNo", roleNo);
		for (String url : new String[] { MyApplicationApi.MY_MEETING, MyApplicationApi.OLD_MEETINGS,
				MyApplicationApi.MEETING_PUBLISHED_LIST }) {
			// Each cache file is named by StringUtils.replaceUrlWithPlus of the request URL, under
			// mSdcardDataDir; File.delete returns false without error when no such file exists.
			new File(MyApplication.mSdcardDataDir + "/" + StringUtils.replaceUrlWithPlus(url)).delete();
		}
		return Robolectric.buildActivity(MeetingTabActivity.class).setup().get();
	}

	/** The page of the pager, shown. */
	private static View page(FragmentActivity host, int i) {
		((ViewPager) host.findViewById(R.id.pager)).setCurrentItem(i);
		// Idling lets the pager create or attach the fragment before it is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		// The tag has the form android:switcher:<pager id>:<index>; a page whose view was torn
		// down gives a fragment with a null view.
		Fragment f = host.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i);
		return f.getView();
	}

	private static int rows(ListView list) {
		// Adapter count minus headers and footers: with one header, one footer and ten data rows
		// the adapter holds 12 and this returns 10.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** The view of a list's row (0 = the first row after the headers). */
	private static View row(ListView list, int i) {
		// With no view to reuse, getView builds a fresh row, so the row shows the adapter's data
		// at the time of the call.
		return list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static void click(View root, String label) {
		ArrayList<View> found = new ArrayList<View>();
		root.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		// Clicks the first view showing the label; if none is found, get(0) throws
		// IndexOutOfBoundsException.
		found.get(0).performClick();
	}

	private String nextId() {
		// Takes the next started intent, so each call consumes one; if no activity was started,
		// the call throws a NullPointerException.
		return shadowOf(app).getNextStartedActivity().getStringExtra("id");
	}

	@Test
	public void myMeetingOpensAndItsReplyIsSentAndShown() throws Exception {
		View my = page(openTab("13811118801", ""), 0);
		final PullToRefreshListView pull = (PullToRefreshListView) my.findViewById(R.id.pull_refresh_list);
		final ListView list = pull.getRefreshableView();
		// An empty role; this user's meetings list holds two rows.
		TestServer.await(() -> rows(list) == 2);
		View first = row(list, 0);
		assertEquals("1、测试会议甲", text(first, R.id.meeting_assis_name));
		assertEquals("一号会议室", text(first, R.id.meeting_assis_address));
		// The position is offset by the header count, as a real tap would pass it.
		list.performItemClick(first, list.getHeaderViewsCount(), 0);
		assertEquals("t1", nextId());

		// The feedback view in the row opens the reply screen for that meeting.
		first.findViewById(R.id.meeting_assis_feedback).performClick();
		final MeetingFeedbackActivity reply = TestServer.next(MeetingFeedbackActivity.class);
		assertEquals("测试会议甲", text(reply.getWindow().getDecorView(), R.id.meeting_feedback_name));
		((EditText) reply.findViewById(R.id.meeting_feedback_editText)).setText("准时参加");
		click(reply.getWindow().getDecorView(), "提交");
		// The reply screen finishing marks success; the toast is checked after it.
		TestServer.await(reply::isFinishing);
		assertEquals("信息提交成功", ShadowToast.getTextOfLatestToast());

		// A pull refresh fetches the list again, and the first row's feedback then shows the
		// submitted choice.
		TestServer.pull(pull);
		TestServer.await(() -> text(row(list, 0), R.id.meeting_assis_feedback).equals("参加"));
		assertEquals("参加", text(row(list, 0), R.id.meeting_assis_feedback));
	}

	@Test
	public void pastAndPublishedListsPageOnRefreshAndOpen() throws Exception {
		MeetingTabActivity tab = openTab("13811118802", "R8");
		// Pages 1 and 2 behave alike: ten rows, an eleventh after scrolling to the end, and back
		// to ten after a pull refresh.
		for (int i = 1; i <= 2; i++) {
			final PullToRefreshListView pull = (PullToRefreshListView) page(tab, i).findViewById(R.id.pull_refresh_list);
			final ListView list = pull.getRefreshableView();
			TestServer.await(() -> rows(list) == 10);
			assertEquals(10, rows(list));
			// an id that the server gives as a number
			list.performItemClick(row(list, 0), list.getHeaderViewsCount(), 0);
			assertEquals("1", nextId());
			TestServer.scrollToEnd(pull);
			TestServer.await(() -> rows(list) == 11);
			// Row index 10 is the eleventh row, the one that came with the second page.
			assertEquals("往期11", text(row(list, 10), R.id.meeting_assis_name));
			assertEquals("2013-01-11 09:00", text(row(list, 10), R.id.meeting_assis_time));
			list.performItemClick(row(list, 10), list.getHeaderViewsCount() + 10, 0);
			assertEquals("p11", nextId());

			TestServer.pull(pull);
			// A refresh drops the loaded pages and shows only the first ten rows again.
			TestServer.await(() -> rows(list) == 10);
			assertEquals(10, rows(list));
		}
	}

	@Test
	public void publishedMeetingsPageOnAgainAfterMyMeetings() throws Exception {
		MeetingTabActivity tab = openTab("13811118802", "R8");
		PullToRefreshListView pull = (PullToRefreshListView) page(tab, 2).findViewById(R.id.pull_refresh_list);
		// Settled so that the first page is in before the scroll asks for the next one.
		TestServer.settle();
		TestServer.scrollToEnd(pull);
		TestServer.await(() -> rows(pull.getRefreshableView()) == 11);
		Fragment published = tab.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":2");
		page(tab, 0);
		// Leaving for page 0 tears down page 2's view, so coming back rebuilds its list from the
		// start.
		assertNull(published.getView());

		PullToRefreshListView again = (PullToRefreshListView) page(tab, 2).findViewById(R.id.pull_refresh_list);
		ListView list = again.getRefreshableView();
		TestServer.settle(); // without an SD card, page 1 comes again from the server
		TestServer.await(() -> rows(list) == 10);
		assertEquals(10, rows(list));
		ShadowToast.reset();
		TestServer.scrollToEnd(again);
		// Waits on either more rows or a toast, so a failing fetch also ends the wait; exactly
		// eleven rows are then required.
		TestServer.await(() -> rows(list) > 10 || ShadowToast.shownToastCount() > 0);
		assertEquals(11, rows(list));
		for (int i = 0; i < 11; i++) {
			// %02d pads the number: i = 0 gives 往期01 and i = 10 gives 往期11, so the rows keep page
			// order and page 1 is not shown twice.
			assertEquals(String.format("往期%02d", i + 1), text(row(list, i), R.id.meeting_assis_name));
		}
	}

	@Test
	public void publishedMeetingsGoByRoleAndPagingEnds() throws Exception {
		// Role R1, unlike R8, gets no published meetings: a toast and no rows.
		MeetingTabActivity tab = openTab("13811118802", "R1");
		final ListView past = ((PullToRefreshListView) page(tab, 1).findViewById(R.id.pull_refresh_list))
				.getRefreshableView();
		ListView published = ((PullToRefreshListView) page(tab, 2).findViewById(R.id.pull_refresh_list))
				.getRefreshableView();
		TestServer.await(() -> ShadowToast.showedToast("暂无发布记录"));
		assertTrue(ShadowToast.showedToast("暂无发布记录"));
		assertEquals(0, rows(published));

		// page 2 holds the last row, page 3 none: a toast, and the list keeps its 11 rows
		PullToRefreshListView pull = (PullToRefreshListView) page(tab, 1).findViewById(R.id.pull_refresh_list);
		assertEquals(10, rows(past));
		TestServer.scrollToEnd(pull);
		TestServer.await(() -> rows(past) == 11);
		// Reset so that showedToast checks only the toasts from the second scroll.
		ShadowToast.reset();
		TestServer.scrollToEnd(pull);
		TestServer.await(() -> ShadowToast.showedToast("获取数据失败."));
		assertTrue(ShadowToast.showedToast("获取数据失败."));
		assertEquals(11, rows(past));
	}

	@Test
	public void theJoinChoiceIsKeptAndAFailedReplyStays() throws Exception {
		PreferencesUtils.setStringPreferences(app, "UserInfo", "userName", "13811118801");
		MeetingFeedbackActivity reply = Robolectric.buildActivity(MeetingFeedbackActivity.class,
				new Intent(app, MeetingFeedbackActivity.class).putExtra("id", "t2").putExtra("name", "测试会议乙")).setup().get();
		// The no option is chosen before submitting; the meetings list at the end of the test
		// shows it.
		reply.findViewById(R.id.meeting_feedback_radioNo).performClick();
		click(reply.getWindow().getDecorView(), "提交");
		TestServer.await(reply::isFinishing);
		assertTrue(reply.isFinishing());

		final MeetingFeedbackActivity unknown = Robolectric.buildActivity(MeetingFeedbackActivity.class,
				new Intent(app, MeetingFeedbackActivity.class).putExtra("id", "none")).setup().get();
		click(unknown.getWindow().getDecorView(), "提交");
		TestServer.await(() -> "提交失败,请重试".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("提交失败,请重试", ShadowToast.getTextOfLatestToast());
		assertFalse(unknown.isFinishing());

		final ListView list = ((PullToRefreshListView) page(openTab("13811118801", ""), 0)
				.findViewById(R.id.pull_refresh_list)).getRefreshableView();
		TestServer.await(() -> rows(list) == 2);
		// The second row of this user's meetings shows the no choice sent above.
		assertEquals("不参加", text(row(list, 1), R.id.meeting_assis_feedback));
	}

	@Test
	public void aMeetingPageLeftBeforeItsPartsArriveIsClosedQuietly() throws Exception {
		ActivityController<MeetingDetailActivity> controller = Robolectric.buildActivity(MeetingDetailActivity.class,
				new Intent(app, MeetingDetailActivity.class).putExtra("id", "t1")).setup();
		((ViewPager) controller.get().findViewById(R.id.pager)).setCurrentItem(2);
		// Runs the pending transaction so that page 2's fragment is attached before the activity
		// is destroyed.
		controller.get().getSupportFragmentManager().executePendingTransactions();
		controller.pause().stop().destroy();
		// Half a second lets answers already in flight arrive; the idle then delivers them to the
		// destroyed screen, and the test passes if nothing throws.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void meetingPageShowsItsFourPartsAndDownloadsAFile() throws Exception {
		MeetingDetailActivity detail = Robolectric.buildActivity(MeetingDetailActivity.class,
				new Intent(app, MeetingDetailActivity.class).putExtra("id", "t1")).setup().get();
		final View summary = page(detail, 0);
		// The summary's content view turning visible marks its data as loaded.
		TestServer.await(() -> summary.findViewById(R.id.activity_content).getVisibility() == View.VISIBLE);
		assertEquals("测试会议甲", text(summary, R.id.meeting_summary_name));
		assertEquals("2099-01-01 09:00", text(summary, R.id.meeting_summary_time));
		assertEquals("议题一", text(summary, R.id.meeting_summary_content));
		assertEquals("工作餐", text(summary, R.id.meeting_summary_dining));
		// telephone is null, other the text "null": both read 无
		assertEquals("无", text(summary, R.id.meeting_summary_tel));
		assertEquals("无", text(summary, R.id.meeting_summary_other));

		int[] lists = { R.id.meeting_agenda_list, R.id.meeting_member_list, R.id.meeting_download_list };
		final ListView[] shown = new ListView[3];
		for (int i = 0; i < 3; i++) {
			// Pages 1 to 3 hold the agenda, member and download lists; each is awaited until it
			// has an adapter, then must hold exactly one item.
			final ListView list = shown[i] = (ListView) page(detail, i + 1).findViewById(lists[i]);
			TestServer.await(() -> list.getAdapter() != null);
			assertEquals(1, list.getAdapter().getCount());
		}
		assertEquals("开幕", text(shown[0].getAdapter().getView(0, null, shown[0]), R.id.text1));
		assertEquals("处长", text(shown[1].getAdapter().getView(0, null, shown[1]), R.id.text2));
		View file = shown[2].getAdapter().getView(0, null, shown[2]);
		assertEquals("议程.doc", text(file, R.id.metting_download_listitem_text));

		// Clicking the file enqueues one DownloadManager request, for a URL built from the
		// portal.host system property.
		shown[2].performItemClick(file, 0, 0);
		DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(1, shadowOf(dm).getRequestCount());
		assertEquals("http://" + System.getProperty("portal.host") + "/files/t1/agenda.doc",
				shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());
		// The completion broadcast carries download id 0, and the screen answers it by opening the
		// system downloads view.
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(app).getNextStartedActivity().getAction());
	}
}
