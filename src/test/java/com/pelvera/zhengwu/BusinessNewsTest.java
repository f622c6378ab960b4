/*
 * Robolectric tests of the business news tab, the article screen and the kept-news list, run
 * against answers served through TestServer. setUp deletes the cached answers for both news pages
 * and for the kept list, so every test fetches from the server and does not read files left by an
 * earlier test. Helpers find the pager's fragments by the tag FragmentPagerAdapter gives them,
 * render rows through the list's adapter, and ask the server directly what it holds for a user.
 * Each test that keeps or removes news first stores a user id under "UserInfo"/"userNo", and
 * kept() later queries that same id.
 */
package com.pelvera.zhengwu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.lchaobase.utils.PreferencesUtils;
import com.example.lchaobase.utils.StringUtils;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelvera.zhengwu.business.BusinessTabActivity;
import com.pelvera.zhengwu.business.NewsDetailActivity;
import com.pelvera.zhengwu.settings.MyStoreActivity;
import com.pelvera.zhengwu.settings.SettingsTabActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxParams;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BusinessNewsTest {
	@Before
	public void setUp() throws Exception {
		TestServer.ensure();
		// Each URL becomes its cache file name through StringUtils.replaceUrlWithPlus, under
		// MyApplication.mSdcardDataDir. delete() returns false when no file is there, and that
		// result is ignored.
		for (String url : new String[] { MyApplicationApi.BUSINESS_NEWS + "1", MyApplicationApi.BUSINESS_NEWS + "2",
				MyApplicationApi.SJB_GET_STORE + "news" }) {
			new File(MyApplication.mSdcardDataDir + "/" + StringUtils.replaceUrlWithPlus(url)).delete();
		}
	}

	/** The pull-to-refresh view of the pager's page. */
	private static PullToRefreshListView page(FragmentActivity tab, int position) {
		// FragmentPagerAdapter tags each fragment "android:switcher:" + pager id + ":" + position,
		// and that tag finds the page's fragment here.
		return (PullToRefreshListView) tab.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":" + position).getView()
				.findViewById(R.id.pull_refresh_list);
	}

	/** Title and date of the list's row as its adapter draws it. */
	private static String row(ListView list, int position) {
		// A null convertView makes the adapter inflate a fresh row, so the text comes from the
		// adapter alone and not from a row on screen.
		View v = list.getAdapter().getView(position, null, list);
		return ((TextView) v.findViewById(R.id.notice_publish_title)).getText() + " "
				+ ((TextView) v.findViewById(R.id.notice_publish_time)).getText();
	}

	private static View child(ListView list, int position) {
		// Selecting the row scrolls it into view, and idling the main looper lets the layout run.
		// Children are counted from the first visible row: position 11 with the first visible row
		// at 5 is child 6.
		list.setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** The page that the article's WebView loads. */
	private static String article(NewsDetailActivity detail) {
		// Robolectric's WebView shadow records the last URL loaded. The page is fetched again
		// synchronously so its body can be checked.
		return (String) new FinalHttp().getSync(shadowOf((WebView) detail.findViewById(R.id.newsDetail_webView)).getLastLoadedUrl());
	}

	/** The server's answer listing the user's kept news. */
	private static String kept(String userId) throws Exception {
		AjaxParams p = new AjaxParams();
		p.put("userId", userId);
		p.put("type", "news");
		// Posts the same userId and type "news" fields the app's kept list sends, and returns the
		// server's raw JSON answer.
		return (String) new FinalHttp().postSync(MyApplicationApi.SJB_GET_STORE, p);
	}

	@Test
	public void bothListsShowTheirNewsPageOnRefreshAndOpenAnArticle() throws Exception {
		// setup() takes the activity through create, start, resume and visible.
		BusinessTabActivity tab = Robolectric.buildActivity(BusinessTabActivity.class).setup().get();
		PullToRefreshListView anbangPtr = page(tab, 0);
		ListView anbang = anbangPtr.getRefreshableView();
		ListView waimei = page(tab, 1).getRefreshableView();
		// The waimei count of 4 is the header, two rows and the pull-up frame.
		TestServer.await(() -> anbang.getCount() == 13 && waimei.getCount() == 4);
		assertEquals(13, anbang.getCount()); // header, ten rows, footer, the pull-up frame
		// Position 1 is the first news row, since position 0 is the header.
		assertEquals("安邦测试1 2014-09-29", row(anbang, 1));
		assertEquals(4, waimei.getCount()); // a short page: no footer
		assertEquals("外媒测试2 2014-08-28", row(waimei, 2));
		// Position 11 is the footer that follows rows 1 to 10. A hold time of 0 makes this press a
		// tap.
		TestServer.press(anbang, 11, 0); // the loading row opens nothing
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// Bringing the footer on screen and reporting an idle scroll is how this test asks for the
		// next page.
		child(anbang, 11);
		anbangPtr.onScrollStateChanged(anbang, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// When the second page arrives, position 11 holds a row's data map and no longer the
		// footer.
		TestServer.await(() -> anbang.getItemAtPosition(11) instanceof Map);
		assertEquals("安邦测试11 2014-09-19", row(anbang, 11));
		// The second page is the last one, and the list reports that with this toast.
		assertEquals("最后一页了.", ShadowToast.getTextOfLatestToast());

		// Scrolling to position 0 puts the list at its top, where a pull gesture refreshes it.
		child(anbang, 0);
		TestServer.pull(anbangPtr);
		TestServer.await(() -> anbang.getCount() == 12);
		assertEquals("安邦测试10 2014-09-20", row(anbang, 10));

		// Position 3 is the third news row, so the article that opens must be the body of 安邦测试3's
		// entry.
		anbang.performItemClick(child(anbang, 3), 3, 0);
		NewsDetailActivity detail = TestServer.next(NewsDetailActivity.class);
		assertEquals("安邦信息", ((TextView) detail.findViewById(R.id.tabs_title_textview)).getText().toString());
		assertTrue(article(detail).contains("安邦正文3"));
	}

	@Test
	public void theKeepButtonStoresTheArticleOnceForTheUser() throws Exception {
		// U12 is the user whose kept list kept() reads back from the server below.
		PreferencesUtils.setStringPreferences(RuntimeEnvironment.getApplication(), "UserInfo", "userNo", "U12");
		BusinessTabActivity tab = Robolectric.buildActivity(BusinessTabActivity.class).setup().get();
		ListView waimei = page(tab, 1).getRefreshableView();
		TestServer.await(() -> waimei.getCount() == 4);
		waimei.performItemClick(child(waimei, 2), 2, 0);
		NewsDetailActivity detail = TestServer.next(NewsDetailActivity.class);
		assertEquals("外媒评述", ((TextView) detail.findViewById(R.id.tabs_title_textview)).getText().toString());
		View keep = detail.findViewById(R.id.newsDetail_store);
		keep.performClick();
		TestServer.await(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
		String once = "{\"itemList\":[{\"newsId\":\"T102\",\"title\":\"外媒测试2\",\"newsDate\":\"2014-08-28\"}]}";
		assertEquals(once, kept("U12"));
		// A second click on the same article must only toast 已收藏. The server's list must stay as
		// it was after the first keep.
		keep.performClick();
		TestServer.await(() -> "已收藏".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("已收藏", ShadowToast.getTextOfLatestToast());
		assertEquals(once, kept("U12"));
	}

	@Test
	public void favouritesListTheUsersNewsOpenThemAndRemoveOne() throws Exception {
		PreferencesUtils.setStringPreferences(RuntimeEnvironment.getApplication(), "UserInfo", "userNo", "U11");
		SettingsTabActivity settings = Robolectric.buildActivity(SettingsTabActivity.class).setup().get();
		((ViewGroup) settings.findViewById(R.id.tableView)).getChildAt(0).performClick();
		MyStoreActivity store = TestServer.next(MyStoreActivity.class);
		ListView list = page(store, 0).getRefreshableView();
		// A count above 2 means rows have arrived besides the header and the pull-up frame.
		TestServer.await(() -> list.getCount() > 2);
		assertEquals(4, list.getCount()); // header, the user's two news, the pull-up frame
		assertEquals("外媒测试1 2014-08-29", row(list, 1));
		assertEquals("安邦测试5 2014-09-25", row(list, 2));

		list.performItemClick(child(list, 2), 2, 0);
		NewsDetailActivity detail = TestServer.next(NewsDetailActivity.class);
		// An article opened from the kept list hides its keep button.
		assertEquals(View.GONE, detail.findViewById(R.id.newsDetail_store).getVisibility());
		assertTrue(article(detail).contains("安邦正文5"));

		// A hold of twice the long-press timeout makes this a long press. It opens the remove
		// dialog, not the article.
		TestServer.press(list, 1, 2 * ViewConfiguration.getLongPressTimeout());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestServer.await(() -> list.getCount() == 3);
		assertEquals("安邦测试5 2014-09-25", row(list, 1));
		// Removing the first row, 外媒测试1, leaves only 安邦测试5, both on screen and on the server for
		// U11.
		assertEquals("{\"itemList\":[{\"newsId\":\"T205\",\"title\":\"安邦测试5\",\"newsDate\":\"2014-09-25\"}]}", kept("U11"));
	}

	@Test
	public void aRemovalForgetsTheCachedListAndNoneLeftShowsTheNotice() throws Exception {
		String dir = MyApplication.mSdcardDataDir;
		// The cache directory is swapped for an empty temporary one for this test. The finally
		// restores it even when an assertion fails.
		MyApplication.mSdcardDataDir = Files.createTempDirectory("cache").toString();
		try {
			PreferencesUtils.setStringPreferences(RuntimeEnvironment.getApplication(), "UserInfo", "userNo", "U13");
			ListView list = page(Robolectric.buildActivity(MyStoreActivity.class).setup().get(), 0).getRefreshableView();
			TestServer.await(() -> list.getCount() == 3);
			// U13 has one kept item: 3 entries (header, one row, pull-up frame) must drop to 2
			// after the long click and confirm.
			child(list, 1).performLongClick();
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			TestServer.await(() -> list.getCount() == 2);
			// A second screen shows whether the removal also dropped the cached list. A stale
			// cache would show the removed row here and not the empty notice.
			ListView reopened = page(Robolectric.buildActivity(MyStoreActivity.class).setup().get(), 0).getRefreshableView();
			TestServer.await(() -> "暂无新闻.".equals(ShadowToast.getTextOfLatestToast()));
			assertEquals("暂无新闻.", ShadowToast.getTextOfLatestToast());
			assertEquals(2, reopened.getCount()); // header and the pull-up frame
		} finally {
			MyApplication.mSdcardDataDir = dir;
		}
	}
}
