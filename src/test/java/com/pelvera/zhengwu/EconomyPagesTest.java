/*
 * Robolectric tests of the economy screen, whose seventeen topic pages each load from the server
 * and are cached under MyApplication.mSdcardDataDir. They also cover the settings screen that
 * picks which topics show as tabs. setUp marks external storage as mounted and runs the
 * application's initEnv again, so the cache directory is set, then clears the economyData
 * preferences and every topic's cache file. A page's list is either a flat ListView wrapped with a
 * header and footer, or an ExpandableListView of periods with entries, and most helpers handle
 * both. Shown texts are checked loosely: they must be values of the JSON row, in the row's order.
 */
package com.pelvera.zhengwu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;
import com.pelvera.zhengwu.cache.ConfigCache;
import com.pelvera.zhengwu.economy.EconomyTabActivity;
import com.pelvera.zhengwu.settings.SettingsCustomDataActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EconomyPagesTest {
	/** The topics' view calls, in the order of the economy screen's pages and of the test data. */
	static final String[] VIEWS = { MyApplicationApi.GDP, MyApplicationApi.FINANCE, MyApplicationApi.GUDING,
			MyApplicationApi.ESTATE, MyApplicationApi.CONSUME, MyApplicationApi.CURRENCY, MyApplicationApi.PRICE,
			MyApplicationApi.WAIHUI, MyApplicationApi.LIFE_GOODS, MyApplicationApi.PRODUCTION, MyApplicationApi.RETAIL,
			MyApplicationApi.INDEX, MyApplicationApi.IMEXPORT, MyApplicationApi.WAIZI, MyApplicationApi.PROJECT,
			MyApplicationApi.LAOWU, MyApplicationApi.INVEST };
	/**
	 * The text views a row layout may hold. Ids missing from a layout are skipped by assertShows.
	 */
	private static final int[] TEXTS = { R.id.text1, R.id.text2, R.id.text3, R.id.text4, R.id.text5, R.id.text6,
			R.id.text7, R.id.text8, R.id.text9 };

	/** A GDP page as an older answer gave it. */
	private static final String OLD_GDP = "{\"itemList\":[{\"period\":\"2013年12月\",\"gdpjdz\":\"56.9万亿元\",\"gdpjdztbzz\":\"7.7%\","
			+ "\"dycygdp\":\"5.7万亿元\",\"dycygdptbzz\":\"4.0%\",\"decygdp\":\"25.0万亿元\",\"decygdptbzz\":\"7.8%\","
			+ "\"dscygdp\":\"26.2万亿元\",\"dscygdptbzz\":\"8.3%\"}]}";

	@Before
	public void setUp() throws Exception {
		TestServer.ensure();
		// a phone with its SD card, where the app keeps its cache
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		((MyApplication) RuntimeEnvironment.getApplication()).initEnv();
		// Clears the economyData preferences, so nothing an earlier test stored there carries
		// over.
		RuntimeEnvironment.getApplication().getSharedPreferences("economyData", 0).edit().clear().commit();
		for (String url : VIEWS) {
			cache(url).delete();
		}
	}

	@After
	public void tearDown() {
		// Nulls the static directory that setUp had set through initEnv.
		MyApplication.mSdcardDataDir = null;
	}

	static File cache(String url) {
		return new File(MyApplication.mSdcardDataDir + "/" + url.replaceAll("[^A-Za-z0-9._-]", "+"));
	}

	/** The test data's economy rows, a key per topic in page order. */
	static JSONObject economy() throws Exception {
		// The path is relative, so it resolves against the working directory the tests run in.
		return new JSONObject(new String(Files.readAllBytes(Paths.get("src/test/resources/portal-test.json")), "UTF-8"))
				.getJSONObject("economy");
	}

	static List<String> values(JSONObject row) throws Exception {
		List<String> values = new ArrayList<>();
		for (Iterator<String> keys = row.keys(); keys.hasNext();) {
			Object value = row.get(keys.next());
			// Nested arrays, such as a grouped row's dataList, are skipped, so only the row's own
			// fields count.
			if (!(value instanceof JSONArray)) {
				values.add(String.valueOf(value));
			}
		}
		return values;
	}

	/** The item's text1..text9 show values of the row, in the row's order, and show something. */
	static void assertShows(View item, List<String> values) {
		int next = 0;
		int shown = 0;
		for (int id : TEXTS) {
			TextView text = (TextView) item.findViewById(id);
			if (text != null) {
				// The search starts just after the last match. With values [a, b, c], texts b then
				// c give next = 1+0+1 = 2, then 0+2+1 = 3. A first text that is not found gives
				// -1+0+1 = 0 and fails the check.
				next = values.subList(next, values.size()).indexOf(text.getText().toString()) + next + 1;
				assertTrue("unexpected " + text.getText() + " among " + values, next > 0);
				shown++;
			}
		}
		// At least one of text1..text9 must exist in the item.
		assertTrue(shown > 0);
	}

	static View list(ViewPager pager, int page) {
		return pull(pager, page).getRefreshableView();
	}

	private static PullToRefreshAdapterViewBase<?> pull(ViewPager pager, int page) {
		// For a page that is already built, FragmentPagerAdapter's instantiateItem returns the
		// fragment it finds by the page's tag.
		Fragment fragment = (Fragment) pager.getAdapter().instantiateItem(pager, page);
		return (PullToRefreshAdapterViewBase<?>) fragment.getView().findViewById(R.id.pull_refresh_list);
	}

	/** The list's own adapter, inside the pull-to-refresh list's header and footer. */
	private static Adapter rowsOf(ListView list) {
		Adapter a = list.getAdapter();
		// Unwrapping the HeaderViewListAdapter drops the header and footer, so counts cover data
		// rows only.
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	static int rows(View list) {
		// A grouped page counts its periods, and a flat page counts its rows.
		return list instanceof ExpandableListView ? ((ExpandableListView) list).getExpandableListAdapter().getGroupCount()
				: rowsOf((ListView) list).getCount();
	}

	/** The page's first row shows the first of the topic's rows (a grouped page: its period, then its first entry). */
	static void assertFirstRow(View list, JSONObject row) throws Exception {
		if (list instanceof ExpandableListView) {
			ExpandableListAdapter a = ((ExpandableListView) list).getExpandableListAdapter();
			assertShows(a.getGroupView(0, true, null, (ExpandableListView) list), values(row));
			assertShows(a.getChildView(0, 0, true, null, (ExpandableListView) list),
					values(row.getJSONArray("dataList").getJSONObject(0)));
		} else {
			assertShows(rowsOf((ListView) list).getView(0, null, (ListView) list), values(row));
		}
	}

	private static Object firstPeriod(View list) {
		// getItem(1) on the wrapping adapter skips the header at position 0, which gives the first
		// data row's map.
		return ((Map<?, ?>) ((HeaderViewListAdapter) ((ListView) list).getAdapter()).getItem(1)).get("period");
	}

	static View page(EconomyTabActivity economy, int page) throws Exception {
		ViewPager pager = (ViewPager) economy.findViewById(R.id.pager);
		// Moving the pager to the page makes it build the page. The wait ends once the page has
		// any row.
		pager.setCurrentItem(page);
		TestServer.await(() -> rows(list(pager, page)) > 0);
		return list(pager, page);
	}

	private static void offline(boolean offline) {
		// 2 is the mobile code. The app's flag and TestServer's reachability are switched
		// together.
		MyApplication.mNetWorkState = offline ? 0 : 2;
		TestServer.unreachable(offline);
	}

	@Test
	public void eachOfTheSeventeenPagesShowsItsRowsAndKeepsThem() throws Exception {
		EconomyTabActivity economy = Robolectric.buildActivity(EconomyTabActivity.class).setup().get();
		JSONObject data = economy();
		// The JSON topics are in page order, so the key iterator gives page i's topic. The last
		// check then requires exactly as many topics as VIEWS has.
		Iterator<String> topics = data.keys();
		for (int i = 0; i < VIEWS.length; i++) {
			View list = page(economy, i);
			assertFirstRow(list, data.getJSONArray(topics.next()).getJSONObject(0));
			// Each page shown must also have left a cache entry for its view URL.
			assertNotNull(VIEWS[i], ConfigCache.getUrlCache(VIEWS[i]));
		}
		assertTrue(!topics.hasNext());
	}

	@Test
	public void aFlatPageLoadsItsNextPageAndNotItsFirstAgain() throws Exception {
		EconomyTabActivity economy = Robolectric.buildActivity(EconomyTabActivity.class).setup().get();
		ViewPager pager = (ViewPager) economy.findViewById(R.id.pager);
		for (int i = 0; i < VIEWS.length; i++) {
			View list = page(economy, i);
			if (list instanceof ExpandableListView) {
				continue;
			}
			ShadowToast.reset();
			Fragment fragment = (Fragment) pager.getAdapter().instantiateItem(pager, i);
			// loadMore is called by reflection because the pages' fragments differ in class. The
			// wait ends on a second row or on a toast. Exactly one row afterwards means the first
			// page's row was not appended again.
			fragment.getClass().getMethod("loadMore").invoke(fragment);
			TestServer.await(() -> rows(list) > 1 || ShadowToast.shownToastCount() > 0);
			assertEquals(VIEWS[i], 1, rows(list));
		}
	}

	@Test
	public void aPullRefreshesThePage() throws Exception {
		// An older GDP answer is cached, so the page first shows its period 2013年12月, and the pull
		// must replace that period with the server's.
		ConfigCache.setUrlCache(OLD_GDP, MyApplicationApi.GDP);
		EconomyTabActivity economy = Robolectric.buildActivity(EconomyTabActivity.class).setup().get();
		View list = page(economy, 0);
		assertEquals("2013年12月", firstPeriod(list));

		// The view two levels above the list is the one that receives the pull.
		TestServer.pull((View) list.getParent().getParent());
		TestServer.await(() -> !"2013年12月".equals(firstPeriod(list)));
		assertFirstRow(list, economy().getJSONArray("gdp").getJSONObject(0));
	}

	@Test
	public void offlineAPageShowsItsFirstLoadOrWithoutOneItsToast() throws Exception {
		page(Robolectric.buildActivity(EconomyTabActivity.class).setup().get(), 0);
		TestServer.settle(); // the next page's fetch, before its cache goes
		// Page 0 keeps the cache from the online run, but page 1 loses its own. Offline, page 0
		// can show cached rows and page 1 has none.
		cache(MyApplicationApi.FINANCE).delete();
		try {
			offline(true);
			EconomyTabActivity economy = Robolectric.buildActivity(EconomyTabActivity.class).setup().get();
			assertFirstRow(list((ViewPager) economy.findViewById(R.id.pager), 0), economy().getJSONArray("gdp").getJSONObject(0));
			TestServer.await(() -> ShadowToast.shownToastCount() > 0);
			assertEquals("获取数据失败.", ShadowToast.getTextOfLatestToast());
			// With no cache and no network, page 1 shows no rows.
			assertEquals(0, rows(list((ViewPager) economy.findViewById(R.id.pager), 1)));
		} finally {
			// mNetWorkState is static, so it is set back to online even when an assertion fails.
			offline(false);
		}
	}

	@Test
	public void aTopicTickedOffLeavesTheTabsAndTickedOnComesBack() throws Exception {
		ActivityController<EconomyTabActivity> controller = Robolectric.buildActivity(EconomyTabActivity.class).setup();
		EconomyTabActivity economy = controller.get();
		ViewGroup strip = (ViewGroup) ((ViewGroup) economy.findViewById(R.id.tabs)).getChildAt(0);
		for (boolean on : new boolean[] { false, true }) {
			button(economy, "栏目").performClick();
			SettingsCustomDataActivity custom = TestServer.next(SettingsCustomDataActivity.class);
			((CheckBox) custom.findViewById(R.id.settings_cusData_checkBoxGDP)).setChecked(on);
			((CheckBox) custom.findViewById(R.id.settings_cusData_checkBoxFinance)).setChecked(on);
			custom.onBackPressed();
			assertTrue(custom.isFinishing());
			// Cycling the activity from pause to resume makes it show the new choices. With GDP
			// and finance off, 17 - 2 = 15 tabs remain and the first becomes 固定资产. Ticked on
			// again, all 17 come back.
			controller.pause().stop().restart().start().resume();
			assertEquals(on ? 17 : 15, strip.getChildCount());
			assertEquals(on ? "GDP" : "固定资产", ((TextView) strip.getChildAt(0)).getText().toString());
		}
	}

	@Test
	public void anOldCacheIsFetchedAnewOnlineButShownOffline() throws Exception {
		for (boolean off : new boolean[] { false, true }) {
			ConfigCache.setUrlCache(OLD_GDP, MyApplicationApi.GDP);
			cache(MyApplicationApi.FINANCE).delete();
			// Ages the GDP cache by 11 * 60 * 1000 = 660000 ms, so that it counts as old.
			cache(MyApplicationApi.GDP).setLastModified(System.currentTimeMillis() - 11 * 60 * 1000);
			MyApplication.mNetWorkState = off ? 0 : 2;
			EconomyTabActivity economy = Robolectric.buildActivity(EconomyTabActivity.class).setup().get();
			page(economy, 1); // the next page's fetch comes after this one's
			// Online, the old 2013年12月 period gives way to the server's 2014年3月. Offline, the old
			// cache is still shown.
			assertEquals(off ? "2013年12月" : "2014年3月", firstPeriod(list((ViewPager) economy.findViewById(R.id.pager), 0)));
		}
	}

	@Test
	public void aGroupedPageShowsEachPeriodOnceWhenItComesBack() throws Exception {
		JSONArray goods = economy().getJSONArray("jiage");
		// The whole jiage array is cached as one answer, so the page shows all of its periods at
		// once.
		ConfigCache.setUrlCache(new JSONObject().put("itemList", goods).toString(), MyApplicationApi.LIFE_GOODS);
		EconomyTabActivity economy = Robolectric.buildActivity(EconomyTabActivity.class).setup().get();
		assertEquals(goods.length(), rows(page(economy, 8)));
		ViewPager pager = (ViewPager) economy.findViewById(R.id.pager);
		Fragment shown = (Fragment) pager.getAdapter().instantiateItem(pager, 8);
		// Jumping to page 16 makes the pager drop page 8's view, which the null check confirms, so
		// coming back rebuilds the view from the cache. The count must not change, so each period
		// is shown once.
		pager.setCurrentItem(16, false);
		assertNull(shown.getView());
		assertEquals(goods.length(), rows(page(economy, 8)));
	}

	@Test
	public void aGroupedPageThatComesBackPagesOnFromItsFirstPage() throws Exception {
		JSONArray goods = economy().getJSONArray("jiage");
		EconomyTabActivity economy = Robolectric.buildActivity(EconomyTabActivity.class).setup().get();
		ViewPager pager = (ViewPager) economy.findViewById(R.id.pager);
		page(economy, 8);
		TestServer.settle();
		// Scrolls to the end and waits for more rows until every jiage period is loaded, 10 more
		// each time.
		for (int loaded = 10; loaded < goods.length(); loaded += 10) {
			int before = loaded;
			TestServer.scrollToEnd(pull(pager, 8));
			TestServer.await(() -> rows(list(pager, 8)) > before);
		}
		assertEquals(goods.length(), rows(list(pager, 8)));
		pager.setCurrentItem(16, false);

		// The rebuilt page starts again with its first 10 periods. The next load must bring
		// periods 11 to 20 in the JSON order, not repeat any it had before.
		assertEquals(10, rows(page(economy, 8)));
		ShadowToast.reset();
		TestServer.scrollToEnd(pull(pager, 8));
		TestServer.await(() -> rows(list(pager, 8)) > 10 || ShadowToast.shownToastCount() > 0);
		ExpandableListAdapter shown = ((ExpandableListView) list(pager, 8)).getExpandableListAdapter();
		assertEquals(20, shown.getGroupCount());
		for (int i = 0; i < 20; i++) {
			assertEquals(goods.getJSONObject(i).getString("period"), ((Map<?, ?>) shown.getGroup(i)).get("period"));
		}
	}

	@Test
	public void theChoicesAreKeptInTheirOrderAndOneTopicAtLeastStays() throws Exception {
		SettingsCustomDataActivity custom = Robolectric.buildActivity(SettingsCustomDataActivity.class).setup().get();
		ArrayList<CheckBox> boxes = new ArrayList<>();
		// collect walks the whole view tree, so the 17 boxes are every checkbox on the screen.
		collect(custom.getWindow().getDecorView(), boxes);
		assertEquals(17, boxes.size());
		for (CheckBox box : boxes) {
			box.setChecked(false);
		}
		custom.onBackPressed();
		// With no box ticked, back is refused with a toast and the screen stays open.
		assertEquals("至少选择一项", ShadowToast.getTextOfLatestToast());
		assertTrue(!custom.isFinishing());
		((CheckBox) custom.findViewById(R.id.settings_cusData_checkBoxInvest)).setChecked(true);
		((CheckBox) custom.findViewById(R.id.settings_cusData_checkBoxGoods)).setChecked(true);
		custom.onBackPressed();
		assertTrue(custom.isFinishing());

		ViewPager pager = (ViewPager) Robolectric.buildActivity(EconomyTabActivity.class).setup().get().findViewById(R.id.pager);
		// Only the two ticked topics become pages, in the screen's order. Goods comes before
		// investment even though investment was ticked first.
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals("生活必需品价格", pager.getAdapter().getPageTitle(0));
		assertEquals("非金融类对外投资", pager.getAdapter().getPageTitle(1));
		custom = Robolectric.buildActivity(SettingsCustomDataActivity.class).setup().get();
		// A new settings screen shows the stored choices again.
		assertTrue(((CheckBox) custom.findViewById(R.id.settings_cusData_checkBoxGoods)).isChecked());
		assertTrue(!((CheckBox) custom.findViewById(R.id.settings_cusData_checkBoxGDP)).isChecked());
	}

	private static void collect(View view, List<CheckBox> boxes) {
		if (view instanceof CheckBox) {
			boxes.add((CheckBox) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), boxes);
			}
		}
	}

	static View button(android.app.Activity activity, String text) {
		ArrayList<View> found = new ArrayList<>();
		// FIND_VIEWS_WITH_TEXT matches any view whose text contains the given text, ignoring case.
		// The first Button among the matches is returned, and any other view is passed over.
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		for (View view : found) {
			if (view instanceof Button) {
				return view;
			}
		}
		throw new AssertionError("no button " + text);
	}
}
