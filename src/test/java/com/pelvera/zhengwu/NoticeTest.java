/*
 * Robolectric tests that drive the notice screens against the test server that TestServer.ensure()
 * sets up: the received and published lists in NoticeActivity's pager, the editor, the detail page
 * and the send screen. Each test first stores a user's mobile and department with user(), then
 * builds activities and waits with TestServer.await, because lists, details and saves arrive
 * asynchronously. The helpers read and tap list rows through the pull-to-refresh list's
 * header-wrapped adapter, and they press buttons by their label. call() posts straight to the
 * server as another client would, so a test can check what a UI action changed on the server.
 */
package com.pelvera.zhengwu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.example.lchaobase.utils.PreferencesUtils;
import com.example.lchaobase.utils.StringUtils;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelvera.zhengwu.shoujibao.NoticeActivity;
import com.pelvera.zhengwu.shoujibao.NoticeDetailActivity;
import com.pelvera.zhengwu.shoujibao.NoticeNewActivity;
import com.pelvera.zhengwu.shoujibao.NoticeOKSendActivity;

import java.io.File;
import java.util.ArrayList;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NoticeTest {
	@Before
	public void setUp() throws Exception {
		TestServer.ensure();
		// Deletes the files in the app's data directory whose names come from the two list URLs
		// through replaceUrlWithPlus, so no such file from an earlier test is there when the
		// activity starts; a missing file makes delete() return false, which is ignored.
		new File(MyApplication.mSdcardDataDir, StringUtils.replaceUrlWithPlus(MyApplicationApi.DEPT_NOTICE)).delete();
		new File(MyApplication.mSdcardDataDir, StringUtils.replaceUrlWithPlus(MyApplicationApi.NOTICE_PUBLISHED_LIST)).delete();
	}

	/**
	 * Stores the mobile under "userName" and the department under "deptNo" in the "UserInfo"
	 * preferences; tests call it before building the activity and call it again to switch user
	 * between activities.
	 */
	private static void user(String mobile, String deptNo) {
		PreferencesUtils.setStringPreferences(RuntimeEnvironment.getApplication(), "UserInfo", "userName", mobile);
		PreferencesUtils.setStringPreferences(RuntimeEnvironment.getApplication(), "UserInfo", "deptNo", deptNo);
	}

	/** The list of the notice tab's page (0 received, 1 published). */
	private static PullToRefreshListView list(NoticeActivity tab, int page) {
		// "android:switcher:" + pager id + ":" + page is the tag FragmentPagerAdapter gives its
		// page fragments; the page must already be attached and have a view, or this throws
		// NullPointerException.
		return (PullToRefreshListView) tab.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":" + page).getView().findViewById(R.id.pull_refresh_list);
	}

	private static int rows(PullToRefreshListView list) {
		// The list's adapter is a HeaderViewListAdapter because of the pull header and the footer
		// views; unwrapping it counts only data rows, so the header and the loading row are never
		// counted.
		return ((HeaderViewListAdapter) list.getRefreshableView().getAdapter()).getWrappedAdapter().getCount();
	}

	private static String text(PullToRefreshListView list, int row, int id) {
		ListView l = list.getRefreshableView();
		// Position row + 1 skips the pull header at adapter position 0, so data row 0 is position
		// 1; passing a null convertView makes the adapter build a fresh row view to read the text
		// from.
		return ((TextView) l.getAdapter().getView(row + 1, null, l).findViewById(id)).getText().toString();
	}

	private static void clickRow(PullToRefreshListView list, int row) {
		// Uses the same +1 offset as text(); the item-click listener is called as for a tap, with
		// a null view and id 0.
		list.getRefreshableView().performItemClick(null, row + 1, 0);
	}

	private static void click(Activity a, String label) {
		ArrayList<View> found = new ArrayList<>();
		// FIND_VIEWS_WITH_TEXT matches views whose text contains the label, ignoring case, so
		// labels that contain one another can match several views.
		a.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		// Only the first Button found is clicked and other views carrying the label are skipped;
		// if no Button matches, nothing is clicked and the test goes on.
		for (View v : found) {
			if (v instanceof Button) {
				v.performClick();
				return;
			}
		}
	}

	/** The portal server's answer to a call, as another client would ask it. */
	private static JSONObject call(String url, String... keyValues) throws Exception {
		AjaxParams p = new AjaxParams();
		// keyValues alternate key and value, e.g. ("mobile", "138…") becomes mobile=138…; an odd
		// count throws ArrayIndexOutOfBoundsException on keyValues[i + 1].
		for (int i = 0; i < keyValues.length; i += 2) {
			p.put(keyValues[i], keyValues[i + 1]);
		}
		// postSync blocks until the body arrives; a body that is not a JSON object makes the
		// JSONObject constructor throw and fails the test.
		return new JSONObject((String) new FinalHttp().postSync(url, p));
	}

	private static void awaitToast(String text) throws InterruptedException {
		// Waits until the latest toast is this text; the assertion then reports the expected and
		// the actual toast text if that does not hold after the wait.
		TestServer.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(text, ShadowToast.getTextOfLatestToast());
	}

	/** The contacts' dialog shown after the one before, once the server answered. */
	private static AlertDialog awaitChoice(Dialog before) throws InterruptedException {
		// Skips the dialog passed in and any ProgressDialog shown while the contacts load; the
		// first choice passes null so that any finished dialog counts.
		TestServer.await(() -> ShadowDialog.getLatestDialog() != before && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void receivedNoticesRefreshByAPullAndOpenTheirPage() throws Exception {
		user("13871000001", "D71");
		NoticeActivity tab = Robolectric.buildActivity(NoticeActivity.class).setup().get();
		PullToRefreshListView received = list(tab, 0);
		// The first page holds 10 rows, with the newest notice first.
		TestServer.await(() -> rows(received) == 10);
		assertEquals("测试通知11", text(received, 0, R.id.notice_publish_title));
		assertEquals("2014-03-11 09:00", text(received, 0, R.id.notice_publish_time));

		// another user sends one: a pull shows it first
		String id = call(MyApplicationApi.NOTICE_PUBLISH, "mobile", "13871000009", "title", "新到通知", "content", "新内容",
				"telephones", "13871000001").getString("result");
		// The pull starts only once no refresh is running.
		TestServer.await(() -> !received.isRefreshing());
		TestServer.pull(received);
		TestServer.await(() -> text(received, 0, R.id.notice_publish_title).equals("新到通知"));
		assertEquals("新到通知", text(received, 0, R.id.notice_publish_title));

		clickRow(received, 0);
		// Tapping the row starts the detail page, and its intent carries the id the server
		// returned for the publish.
		NoticeDetailActivity detail = TestServer.next(NoticeDetailActivity.class);
		assertEquals(id, detail.getIntent().getStringExtra("id"));
		TextView content = (TextView) detail.findViewById(R.id.notice_detail_content);
		// The content is filled in asynchronously, so the test waits for it to be non-empty before
		// comparing.
		TestServer.await(() -> content.getText().length() > 0);
		assertEquals("新内容", content.getText().toString());
		assertEquals("新到通知", ((TextView) detail.findViewById(R.id.notice_detail_title)).getText().toString());
		assertEquals(text(received, 0, R.id.notice_publish_time),
				((TextView) detail.findViewById(R.id.notice_detail_time)).getText().toString());
	}

	@Test
	public void publishedNoticesOpenASentOnesPageOrADraftsEditorAndShowItsSaveOnReturn() throws Exception {
		user("13871000002", "D71");
		ActivityController<NoticeActivity> controller = Robolectric.buildActivity(NoticeActivity.class).setup();
		PullToRefreshListView published = list(controller.get(), 1);
		// This user has two published notices: a draft marked "待发送" first, then a sent one marked
		// "已发送".
		TestServer.await(() -> rows(published) == 2);
		assertEquals("草稿通知", text(published, 0, R.id.notice_publish_title));
		assertEquals("待发送", text(published, 0, R.id.notice_publish_status));
		assertEquals("已发送", text(published, 1, R.id.notice_publish_status));

		// A sent row opens the read-only detail page, and a draft row opens the editor filled with
		// the draft's title and content.
		clickRow(published, 1);
		NoticeDetailActivity detail = TestServer.next(NoticeDetailActivity.class);
		TestServer.await(() -> ((TextView) detail.findViewById(R.id.notice_detail_content)).length() > 0);
		assertEquals("已发内容", ((TextView) detail.findViewById(R.id.notice_detail_content)).getText().toString());

		clickRow(published, 0);
		NoticeNewActivity editor = TestServer.next(NoticeNewActivity.class);
		EditText title = (EditText) editor.findViewById(R.id.notice_new_title);
		assertEquals("草稿通知", title.getText().toString());
		assertEquals("草稿内容", ((EditText) editor.findViewById(R.id.notice_new_content)).getText().toString());
		title.setText("草稿通知改");
		click(editor, "保存");
		awaitToast("通知保存成功");
		// A successful save shows its toast and finishes the editor.
		assertTrue(editor.isFinishing());

		// Pausing and resuming the tab makes the published list show the edit, and the count stays
		// at 2, so the save changed the draft instead of adding a new notice.
		controller.pause().resume();
		TestServer.await(() -> text(published, 0, R.id.notice_publish_title).equals("草稿通知改"));
		assertEquals("草稿通知改", text(published, 0, R.id.notice_publish_title));
		assertEquals(2, rows(published));
	}

	@Test
	public void aNewNoticeIsSavedAsADraftOrTestSentToTheNumbersTyped() throws Exception {
		user("13871000003", "D71");
		ActivityController<NoticeActivity> controller = Robolectric.buildActivity(NoticeActivity.class).setup();
		// The new-notice button opens an empty editor; saving with only a title gives a draft.
		controller.get().findViewById(R.id.notice_new_button).performClick();
		NoticeNewActivity editor = TestServer.next(NoticeNewActivity.class);
		((EditText) editor.findViewById(R.id.notice_new_title)).setText("新通知草稿");
		click(editor, "保存");
		awaitToast("通知保存成功");
		// After the resume, the published page lists the new draft as its only row.
		controller.pause().resume();
		PullToRefreshListView published = list(controller.get(), 1);
		TestServer.await(() -> rows(published) == 1);
		assertEquals("新通知草稿", text(published, 0, R.id.notice_publish_title));
		assertEquals("待发送", text(published, 0, R.id.notice_publish_status));

		controller.get().findViewById(R.id.notice_new_button).performClick();
		editor = TestServer.next(NoticeNewActivity.class);
		((EditText) editor.findViewById(R.id.notice_new_title)).setText("试发通知二");
		((EditText) editor.findViewById(R.id.notice_new_content)).setText("试发内容二");
		((EditText) editor.findViewById(R.id.notice_new_phone_num)).setText("13871000007，13871000008");
		// Numbers are separated by the full-width comma "，"; a test send shows its toast and then
		// opens the send screen for the same notice.
		click(editor, "试发");
		awaitToast("通知试发成功");
		NoticeOKSendActivity send = TestServer.next(NoticeOKSendActivity.class);
		assertEquals("试发通知二", ((TextView) send.findViewById(R.id.notice_OKSend_title)).getText().toString());
		String id = send.getIntent().getStringExtra("id");
		// Each typed number now finds the notice first in its received list, under the id the send
		// screen got.
		for (String to : new String[] { "13871000007", "13871000008" }) {
			JSONObject got = call(MyApplicationApi.DEPT_NOTICE, "mobile", to).getJSONArray("itemList").getJSONObject(0);
			assertEquals(id, got.getString("id"));
			assertEquals("试发通知二", got.getString("title"));
		}
		JSONArray mine = call(MyApplicationApi.NOTICE_PUBLISHED_LIST, "mobile", "13871000003").getJSONArray("itemList");
		assertEquals(2, mine.length());
		// Two published notices now: the test-sent one comes first with status "2", while a formal
		// send leaves status "1" (see the send test below).
		assertEquals("2", mine.getJSONObject(0).getString("status"));
	}

	@Test
	public void emptyOrWrongFieldsShowTheirErrorAndSendNothing() {
		// Built directly with empty extras, so no user or server is involved and the checks run on
		// the fields alone.
		NoticeNewActivity editor = Robolectric.buildActivity(NoticeNewActivity.class,
				new Intent().putExtra("id", "").putExtra("title", "").putExtra("content", "")).setup().get();
		EditText title = (EditText) editor.findViewById(R.id.notice_new_title);
		EditText phone = (EditText) editor.findViewById(R.id.notice_new_phone_num);
		click(editor, "保存");
		assertEquals("通知标题不能为空", title.getError().toString());
		// The error is cleared so that the next assertion shows the test-send path sets it again.
		title.setError(null);
		click(editor, "试发");
		assertEquals("通知标题不能为空", title.getError().toString());
		title.setText("标题");
		click(editor, "试发");
		assertEquals("手机号码不能为空", phone.getError().toString());
		// The second number is one digit shorter than the first, so the number check fails even
		// though the first number is valid.
		phone.setText("13871000001，1387100000");
		click(editor, "试发");
		assertEquals("手机号不合规则", phone.getError().toString());
		// Errors show only on the fields: nothing finishes, nothing starts and no toast appears.
		assertFalse(editor.isFinishing());
		assertNull(shadowOf(editor).getNextStartedActivity());
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void sendIsRefusedWithNoneTickedAndDeliversToTheContactsTicked() throws Exception {
		user("13871000004", "D71");
		NoticeOKSendActivity send = Robolectric.buildActivity(NoticeOKSendActivity.class,
				new Intent().putExtra("id", "N14").putExtra("title", "试发通知").putExtra("content", "试发内容"))
				.setup().get();
		// With no contacts ticked, the send is refused with a toast and the screen stays open.
		click(send, "确定发送");
		assertEquals("请选择通讯录", ShadowToast.getTextOfLatestToast());
		assertFalse(send.isFinishing());

		click(send, "部门通讯录");
		// The department dialog lists two contacts; the second is ticked and confirmed.
		AlertDialog dept = awaitChoice(null);
		assertEquals(2, dept.getListView().getCount());
		dept.getListView().performItemClick(null, 1, 1);
		dept.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work posted by the confirm, so the added count is on
		// screen before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("已添加1个联系人", ((TextView) send.findViewById(R.id.notice_OKSend_department)).getText().toString());

		click(send, "我的通讯录");
		// Waits for a dialog other than the department one, which is still the latest dialog until
		// the new list arrives.
		AlertDialog mine = awaitChoice(dept);
		assertEquals("测试丁", mine.getListView().getAdapter().getItem(0));
		mine.getListView().performItemClick(null, 0, 0);
		mine.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The count adds up across both dialogs, 1 + 1 = 2.
		assertEquals("已添加2个联系人", ((TextView) send.findViewById(R.id.notice_OKSend_department)).getText().toString());

		click(send, "确定发送");
		awaitToast("正式发送成功!");
		assertTrue(send.isFinishing());
		// Both ticked contacts' numbers now find N14 first, while 13871000011 receives nothing,
		// and the sender's notice has status "1".
		for (String to : new String[] { "13871000013", "13871000014" }) {
			assertEquals("N14", call(MyApplicationApi.DEPT_NOTICE, "mobile", to).getJSONArray("itemList").getJSONObject(0)
					.getString("id"));
		}
		assertEquals(0, call(MyApplicationApi.DEPT_NOTICE, "mobile", "13871000011").getJSONArray("itemList").length());
		assertEquals("1", call(MyApplicationApi.NOTICE_PUBLISHED_LIST, "mobile", "13871000004").getJSONArray("itemList")
				.getJSONObject(0).getString("status"));
	}

	@Test
	public void receivedPagesLoadUntilIsEndAndAnEmptyListSaysSo() throws Exception {
		user("13871000005", "D71");
		NoticeActivity tab = Robolectric.buildActivity(NoticeActivity.class).setup().get();
		PullToRefreshListView received = list(tab, 0);
		TestServer.await(() -> rows(received) == 10);
		ListView l = received.getRefreshableView();
		// The footer count is taken before paging so the loading row's removal can be checked.
		int footers = l.getFooterViewsCount();
		TestServer.scrollToEnd(received);
		// The second page brings one more row, 10 + 1 = 11, and the loading footer goes away
		// because that page is the last.
		TestServer.await(() -> rows(received) == 11);
		assertEquals("测试通知1", text(received, 10, R.id.notice_publish_title));
		assertEquals(footers - 1, l.getFooterViewsCount());
		// at the end a further last row asks nothing more (a page past the end would say 获取数据失败.)
		TestServer.scrollToEnd(received);
		// There is no condition to wait for, so the loop idles the main looper 50 times with 10 ms
		// sleeps, about 0.5 s, giving any request time to come back.
		for (int i = 0; i < 50; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(11, rows(received));
		assertFalse(ShadowToast.showedToast("获取数据失败."));

		// A user with no received notices gets the empty toast and a list with 0 rows.
		user("13871000010", "D71");
		PullToRefreshListView none = list(Robolectric.buildActivity(NoticeActivity.class).setup().get(), 0);
		TestServer.await(() -> ShadowToast.showedToast("暂无接收历史"));
		assertTrue(ShadowToast.showedToast("暂无接收历史"));
		assertEquals(0, rows(none));
	}

	@Test
	public void aTapOnEitherListsLoadingRowOpensNothing() throws Exception {
		for (int page = 0; page < 2; page++) {
			// Page 0 uses a user with received notices and page 1 a user with published ones; each
			// has at least 10 rows on the first page.
			user(page == 0 ? "13871000005" : "13871000009", "D71");
			PullToRefreshListView shown = list(Robolectric.buildActivity(NoticeActivity.class).setup().get(), page);
			TestServer.await(() -> rows(shown) == 10);
			// Position 11 is the loading row: the header sits at 0 and the 10 data rows at 1 to
			// 10.
			TestServer.press(shown.getRefreshableView(), 11, 0);
			assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		}
	}

	@Test
	public void comingBackAfterTheLastPageShowsTheFirstPageAgain() throws Exception {
		user("13871000005", "D71");
		ActivityController<NoticeActivity> controller = Robolectric.buildActivity(NoticeActivity.class).setup();
		PullToRefreshListView received = list(controller.get(), 0);
		TestServer.await(() -> rows(received) == 10);
		TestServer.settle();
		TestServer.scrollToEnd(received);
		TestServer.await(() -> rows(received) == 11);

		// A full stop and restart brings back only the first page with the newest notice first,
		// and scrolling loads the second page again, so paging starts over from page one.
		controller.pause().stop().restart().start().resume();
		TestServer.settle();
		assertEquals(10, rows(received));
		assertEquals("测试通知11", text(received, 0, R.id.notice_publish_title));
		TestServer.scrollToEnd(received);
		TestServer.await(() -> rows(received) == 11);
		assertEquals("测试通知1", text(received, 10, R.id.notice_publish_title));
	}
}
