/*
 * Drives the economy screens through Robolectric against the test server and checks the title,
 * rows or toast of whatever each search opens. Each search opens a date picker, sets a date,
 * presses a button, and then the activity that was started is built from its intent. The picker
 * takes a zero-based month, as Calendar does, so (2014, 2, 15) is 15 March 2014, which the
 * quick-search title reads back as 20140315. The helpers must run in this order: build the screen,
 * open the dialog, pick the date, press the query button, and only then take the next activity.
 * Shared preferences "economyData" are cleared before each test, so no economy data stored by an
 * earlier test is shown.
 */
package com.pelvera.zhengwu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelvera.zhengwu.economy.EconomyTabActivity;
import com.pelvera.zhengwu.economy.SearchEconomyActivity;
import com.pelvera.zhengwu.economy.SearchResultActivity;
import com.pelvera.zhengwu.economy.search.SearchGDPActivity;

import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EconomySearchTest {
	@Before
	public void setUp() throws Exception {
		TestServer.ensure();
		// Mode 0 is MODE_PRIVATE; commit writes synchronously, so the preferences are empty before
		// the first screen is built.
		RuntimeEnvironment.getApplication().getSharedPreferences("economyData", 0).edit().clear().commit();
	}

	/** Picks the date in the date field's picker. */
	private static void pickDate(TextView field, int year, int month, int day) {
		// The field's own click is what opens the picker, so the latest dialog is read only after
		// it.
		field.performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(year, month, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the picker's callback, so the field holds the date before
		// the caller goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The economy screen's search of its current page for the date: its dialog's query button. */
	private static void search(EconomyTabActivity economy, int year, int month, int day) {
		EconomyPagesTest.button(economy, "查询").performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		pickDate((TextView) dialog.findViewById(R.id.economy_search_date), year, month, day);
		// On this dialog the negative button is the one that starts the query; the idle lets the
		// started activity or the toast be posted.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@SuppressWarnings("unchecked")
	private static Activity next() throws Exception {
		// Takes, and so removes, the next started intent; if none was started the intent is null
		// and getComponent throws.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The class is loaded from the intent's component name and built with that same intent, so
		// its extras reach the activity; setup takes it through create, start and resume.
		return Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent)
				.setup().get();
	}

	private static SearchEconomyActivity quickSearch(String topic, int year, int month, int day) {
		EconomyTabActivity economy = Robolectric.buildActivity(EconomyTabActivity.class).setup().get();
		EconomyPagesTest.button(economy, "速查").performClick();
		SearchEconomyActivity quick = TestServer.next(SearchEconomyActivity.class);
		Spinner topics = (Spinner) quick.findViewById(R.id.economy_search_data);
		// Selects the item whose text equals the topic; with no match the spinner keeps its
		// current selection, and with duplicates the last match wins.
		for (int i = 0; i < topics.getCount(); i++) {
			if (topics.getItemAtPosition(i).equals(topic)) {
				topics.setSelection(i);
			}
		}
		pickDate((TextView) quick.findViewById(R.id.economy_search_date), year, month, day);
		// Returns without waiting; the caller takes the started activity or reads the toast.
		EconomyPagesTest.button(quick, "查询").performClick();
		return quick;
	}

	@Test
	public void eachTopicSearchedByDateShowsTheRowsOfThatDate() throws Exception {
		EconomyTabActivity economy = Robolectric.buildActivity(EconomyTabActivity.class).setup().get();
		ViewPager pager = (ViewPager) economy.findViewById(R.id.pager);
		JSONObject data = EconomyPagesTest.economy();
		// Page i is paired with the i-th key of the JSON object, so the check relies on the keys
		// coming in page order; 17 pages need at least 17 keys or next throws.
		Iterator<String> topics = data.keys();
		for (int i = 0; i < 17; i++) {
			pager.setCurrentItem(i);
			search(economy, 2014, 2, 15);
			Activity found = next();
			assertEquals(pager.getAdapter().getPageTitle(i) + "查询",
					((TextView) found.findViewById(R.id.economy_search_result_title)).getText().toString());
			View list = found.findViewById(R.id.economy_search_result_list);
			// Rows arrive asynchronously, so the first row is compared with the first entry of the
			// topic's array only once a row exists.
			TestServer.await(() -> EconomyPagesTest.rows(list) > 0);
			EconomyPagesTest.assertFirstRow(list, data.getJSONArray(topics.next()).getJSONObject(0));
		}
	}

	@Test
	public void aPeriodWithoutItsEntriesIsLeftOutOfAGroupedSearch() throws Exception {
		EconomyTabActivity economy = Robolectric.buildActivity(EconomyTabActivity.class).setup().get();
		((ViewPager) economy.findViewById(R.id.pager)).setCurrentItem(9);
		// Cleared so that the toast count awaited below counts only toasts from this search.
		ShadowToast.reset();
		// (2014, 1, 15) is 15 February 2014, searched on page 9; the expected answer is the
		// failure toast and an empty list.
		search(economy, 2014, 1, 15);
		Activity found = next();
		TestServer.await(() -> ShadowToast.shownToastCount() > 0);
		assertEquals("获取数据失败.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, EconomyPagesTest.rows(found.findViewById(R.id.economy_search_result_list)));
	}

	@Test
	public void theQuickSearchShowsTheTopicsSummaryForTheDate() throws Exception {
		quickSearch("外汇储备", 2014, 2, 15);
		SearchResultActivity result = TestServer.next(SearchResultActivity.class);
		assertEquals("查询20140315的外汇储备",
				((TextView) result.findViewById(R.id.economy_search_result_title)).getText().toString());
		TextView content = (TextView) result.findViewById(R.id.economy_search_result_content);
		TestServer.await(() -> content.getText().length() > 0);
		assertEquals("2014年3月\n3.95万亿美元", content.getText().toString().trim());
	}

	@Test
	public void aDateAfterTodayIsRefusedAndADateWithoutRowsFindsNothing() throws Exception {
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DATE, 1);
		Calendar today = Calendar.getInstance();
		EconomyTabActivity economy = Robolectric.buildActivity(EconomyTabActivity.class).setup().get();
		// Tomorrow's fields go straight to the picker, Calendar.MONTH being zero-based like the
		// picker's month.
		search(economy, tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DATE));
		assertEquals("日期选择有误", ShadowToast.getTextOfLatestToast());
		// No intent was started, so a refused date never reaches a result screen.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// Reset so that the next assertion reads a toast from the quick search and not the one
		// just checked.
		ShadowToast.reset();
		quickSearch("GDP", tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DATE));
		assertEquals("日期选择有误", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// On the screen's first page, 15 May 2014 opens SearchGDPActivity, which finds no rows for
		// that date.
		search(economy, 2014, 4, 15);
		SearchGDPActivity gdp = TestServer.next(SearchGDPActivity.class);
		TestServer.await(() -> "对不起，未查询到相关数据".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("对不起，未查询到相关数据", ShadowToast.getTextOfLatestToast());
		assertEquals(0, EconomyPagesTest.rows(gdp.findViewById(R.id.economy_search_result_list)));

		quickSearch("GDP", today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE));
		TextView content = (TextView) TestServer.next(SearchResultActivity.class).findViewById(R.id.economy_search_result_content);
		// The end of the quick search is awaited as the latest dialog closing; after that, today's
		// content is still empty.
		TestServer.await(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("", content.getText().toString());
	}
}
