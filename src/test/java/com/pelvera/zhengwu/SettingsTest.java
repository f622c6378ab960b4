/*
 * Robolectric tests of the settings tab and the screens its rows open: row titles and targets, the
 * version label, the update check, the guide, feedback, and password change against the test
 * server. The password tests sign in with LoginTest's open and signIn, change the password twice,
 * and then show that only the latest password logs in. A table of bad entries checks each field's
 * error and toast, and checks that a refusal from the server comes back as a toast with the save
 * button enabled again.
 */
package com.pelvera.zhengwu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.example.lchaobase.main.MainTabFrame;
import com.example.lchaobase.utils.PreferencesUtils;
import com.pelvera.zbar.scan.WelcomeActivity;
import com.pelvera.zhengwu.settings.MyStoreActivity;
import com.pelvera.zhengwu.settings.SettingsChangePWAty;
import com.pelvera.zhengwu.settings.SettingsCustomDataActivity;
import com.pelvera.zhengwu.settings.SettingsFeedbackActivity;
import com.pelvera.zhengwu.settings.SettingsTabActivity;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Set again before each test, after TestServer.ensure().
	 */
	private Application app;

	@Before
	public void setUp() throws Exception {
		TestServer.ensure();
		app = RuntimeEnvironment.getApplication();
	}

	private static SettingsTabActivity open() {
		return Robolectric.buildActivity(SettingsTabActivity.class).setup().get();
	}

	private static View row(SettingsTabActivity settings, int index) {
		// Rows are the direct children of tableView, in the order listed in the first test, e.g.
		// index 2 is the password change.
		return ((ViewGroup) settings.findViewById(R.id.tableView)).getChildAt(index);
	}

	/** The button that shows this text. */
	private static View button(Activity activity, String text) {
		ArrayList<View> found = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		// Returns the first view of any type whose text contains the given text; with no match,
		// get(0) throws IndexOutOfBoundsException.
		return found.get(0);
	}

	private static SettingsChangePWAty changePassword() {
		// Opens a fresh settings tab each time, so the screen starts from a new activity.
		row(open(), 2).performClick();
		return TestServer.next(SettingsChangePWAty.class);
	}

	/** Types the old password and the new one twice, then saves; answers the save button. */
	private static View save(SettingsChangePWAty pw, String old, String one, String two) {
		int[] ids = { R.id.settings_changePw_old, R.id.settings_changePw_one, R.id.settings_changePw_two };
		String[] texts = { old, one, two };
		for (int i = 0; i < ids.length; i++) {
			EditText field = (EditText) pw.findViewById(ids[i]);
			field.setText(texts[i]);
			// Each error is cleared so the case that follows shows only the error its own click
			// sets.
			field.setError(null);
		}
		// Resetting the toasts makes the latest toast the one from this click, or none.
		ShadowToast.reset();
		View save = button(pw, "保存");
		save.performClick();
		return save;
	}

	@Test
	public void theListShowsItsRowsAndTheVersionAndEachRowOpensItsScreen() {
		SettingsTabActivity settings = open();
		String[] titles = { "我的收藏", "自定义经济数据", "修改密码", "新版本检测", "功能引导", "会展扫码", "意见反馈" };
		// A null entry means the row starts no activity: the update check only shows a toast.
		Class<?>[] screens = { MyStoreActivity.class, SettingsCustomDataActivity.class, SettingsChangePWAty.class, null,
				GuideActivity.class, WelcomeActivity.class, SettingsFeedbackActivity.class };
		assertEquals(titles.length, ((ViewGroup) settings.findViewById(R.id.tableView)).getChildCount());
		for (int i = 0; i < titles.length; i++) {
			// Child 1 of each row is its title TextView.
			assertEquals(titles[i], ((TextView) ((ViewGroup) row(settings, i)).getChildAt(1)).getText().toString());
			row(settings, i).performClick();
			Intent started = shadowOf(app).getNextStartedActivity();
			assertEquals(screens[i] == null ? null : screens[i].getName(),
					started == null ? null : started.getComponent().getClassName());
		}
		assertEquals("1.0", ((TextView) settings.findViewById(R.id.tab_settings_versionName)).getText().toString());
	}

	@Test
	public void aRightOldPasswordChangesItAndTheNextLoginNeedsTheNewOne() throws Exception {
		LoginTest.signIn(LoginTest.open(), "13811110012", "pass12");
		// Takes the activity the sign-in started off the started-activity queue.
		shadowOf(app).getNextStartedActivity();
		SettingsChangePWAty pw = changePassword();
		assertEquals("用户名：13811110012", ((TextView) pw.findViewById(R.id.settings_changePw_phoneNum)).getText().toString());
		save(pw, "pass12", "new123", "new123");
		TestServer.await(pw::isFinishing);
		assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
		// the new password is the old one of the next change
		pw = changePassword();
		save(pw, "new123", "new456", "new456");
		TestServer.await(pw::isFinishing);
		assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());

		// Turns "autoLogin" off before opening the login screen.
		PreferencesUtils.setStringPreferences(app, "UserInfo", "autoLogin", "false");
		LoginActivity login = LoginTest.open();
		LoginTest.signIn(login, "13811110012", "pass12");
		// The first password is refused and the latest one reaches the main tab, so both changes
		// reached the server.
		assertEquals("密码错误,请重新输入", ShadowToast.getTextOfLatestToast());
		LoginTest.signIn(login, "13811110012", "new456");
		TestServer.next(MainTabFrame.class);
	}

	@Test
	public void eachWrongEntryShowsItsErrorAndSendsNothingAndARefusalShowsTheFailureToast() throws Exception {
		// the stored password is not the server's: only the server can refuse it
		PreferencesUtils.setStringPreferences(app, "UserInfo", "userName", "13811110002");
		PreferencesUtils.setStringPreferences(app, "UserInfo", "password", "stale1");
		SettingsChangePWAty pw = changePassword();
		// The length cases reject 5 and 13 characters, while "abc123" (6) passes the length check.
		String[][] cases = { // old, new, again, the field in error, its error, the toast
				{ "", "abc123", "abc123", "old", "不可为空", "旧密码不可为空" },
				{ "stale2", "abc123", "abc123", "old", "旧密码输入错误", "旧密码输入错误" },
				{ "stale1", "", "", "one", "不可为空", "新密码不可为空" },
				{ "stale1", "abc12", "abc12", "one", "密码长度不正确", "密码长度不正确" },
				{ "stale1", "abcdef1234567", "abcdef1234567", "one", "密码长度不正确", "密码长度不正确" },
				{ "stale1", "abc_123", "abc_123", "one", "密码只能是数字或字母", "密码只能是数字或字母" },
				{ "stale1", "abc123", "", "two", "不可为空", "确认密码不可为空" },
				{ "stale1", "abc123", "abc124", "two", "两次输入的密码不一致", "两次输入的密码不一致" } };
		for (String[] c : cases) {
			View save = save(pw, c[0], c[1], c[2]);
			int field = c[3].equals("old") ? R.id.settings_changePw_old
					: c[3].equals("one") ? R.id.settings_changePw_one : R.id.settings_changePw_two;
			// String.valueOf turns a null error into "null", so a missing error fails with a
			// readable message.
			assertEquals(c[4], String.valueOf(((EditText) pw.findViewById(field)).getError()));
			assertEquals(c[5], ShadowToast.getTextOfLatestToast());
			// A local refusal leaves save enabled; the new password is the assertion's message.
			assertTrue(c[1], save.isEnabled());
		}

		View save = save(pw, "stale1", "abc123", "abc123");
		// The request disables save until the server answers; here it refuses, save is enabled
		// again, the failure toast shows and the screen stays open.
		assertFalse(save.isEnabled());
		TestServer.await(save::isEnabled);
		assertEquals("抱歉,密码修改失败", ShadowToast.getTextOfLatestToast());
		assertFalse(pw.isFinishing());
	}

	@Test
	public void updateCheckSaysThisIsTheLatestVersion() {
		row(open(), 3).performClick();
		// Idling the main looper runs the check, which ends in the up-to-date toast.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theGuideFromSettingsShowsItsPagesThenReturnsToSettings() {
		SettingsTabActivity settings = open();
		row(settings, 4).performClick();
		GuideActivity guide = TestServer.next(GuideActivity.class);
		ViewPager pager = (ViewPager) guide.findViewById(R.id.guide_pager);
		View start = guide.findViewById(R.id.guide_start);
		assertEquals(3, pager.getAdapter().getCount());
		for (int i = 0; i < 3; i++) {
			pager.setCurrentItem(i);
			// The start button shows only on the third and last page, index 2.
			assertEquals(i == 2 ? View.VISIBLE : View.GONE, start.getVisibility());
		}
		start.performClick();
		// Start finishes the guide without starting anything, and the settings tab stays alive.
		assertTrue(guide.isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(settings.isFinishing());
	}

	@Test
	public void feedbackRefusesEmptyTextAndAcceptsText() {
		row(open(), 6).performClick();
		SettingsFeedbackActivity feedback = TestServer.next(SettingsFeedbackActivity.class);
		button(feedback, "提交").performClick();
		// Empty feedback is refused with a toast and the screen stays open; with text, the success
		// toast shows at once and the screen finishes.
		assertEquals("请填写反馈内容", ShadowToast.getTextOfLatestToast());
		assertFalse(feedback.isFinishing());
		((EditText) feedback.findViewById(R.id.settings_feedback_editText)).setText("希望增加夜间模式");
		button(feedback, "提交").performClick();
		assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
		assertTrue(feedback.isFinishing());
	}
}
