/*
 * Checks the main tab frame and the logout path against the test server. NORMAL, PRESSED and
 * SCREENS are parallel arrays indexed by tab position: entry i gives the icon tab i shows when not
 * chosen, the icon it shows when chosen, and the activity it hosts. After each test the server is
 * settled so that fetches started by the tab screens finish inside that test.
 */
package com.pelvera.zhengwu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.example.lchaobase.main.MainTabFrame;
import com.example.lchaobase.utils.PreferencesUtils;
import com.pelvera.zhengwu.business.BusinessTabActivity;
import com.pelvera.zhengwu.economy.EconomyTabActivity;
import com.pelvera.zhengwu.meetingAssis.MeetingTabActivity;
import com.pelvera.zhengwu.settings.SettingsTabActivity;
import com.pelvera.zhengwu.shoujibao.NoticeActivity;
import com.pelvera.zhengwu.shoujibao.ShoujibaoTabActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainTabFrameTest {
	private static final int[] NORMAL = { R.drawable.shoujibao, R.drawable.notice, R.drawable.metting, R.drawable.ecnomy,
			R.drawable.business };
	private static final int[] PRESSED = { R.drawable.shoujibao_high, R.drawable.notice_high, R.drawable.metting_high,
			R.drawable.ecnomy_high, R.drawable.business_high };
	private static final Class<?>[] SCREENS = { ShoujibaoTabActivity.class, NoticeActivity.class, MeetingTabActivity.class,
			EconomyTabActivity.class, BusinessTabActivity.class };

	@Before
	public void setUp() throws Exception {
		TestServer.ensure();
	}

	/** The tabs' fetches end here, not in the next test. */
	@After
	public void tearDown() throws Exception {
		TestServer.settle();
	}

	@Test
	public void eachTabShowsItsScreenWithItsPressedIcon() {
		MainTabFrame frame = Robolectric.buildActivity(MainTabFrame.class).setup().get();
		LinearLayout tabs = (LinearLayout) frame.findViewById(R.id.main_tab);
		// The five tabs match the five entries of each array; a sixth child would need a sixth
		// entry in each.
		assertEquals(5, tabs.getChildCount());
		for (int chosen = 0; chosen < 5; chosen++) {
			tabs.getChildAt(chosen).performClick();
			// The chosen tab's screen is the local activity manager's current activity.
			assertEquals(SCREENS[chosen], frame.getLocalActivityManager().getCurrentActivity().getClass());
			for (int i = 0; i < 5; i++) {
				// Every tab is checked after each click, using the resource id its drawable was
				// created from: only the chosen tab shows its pressed icon and the rest show their
				// normal one.
				int icon = shadowOf(((ImageView) tabs.getChildAt(i)).getDrawable()).getCreatedFromResId();
				assertEquals(i == chosen ? PRESSED[i] : NORMAL[i], icon);
			}
		}
	}

	@Test
	public void logOutOpensTheLoginAndLoggingInAgainWorks() throws Exception {
		// autoLogin is set to true first, so reading false afterwards shows that logout turned it
		// off.
		PreferencesUtils.setStringPreferences(RuntimeEnvironment.getApplication(), "UserInfo", "autoLogin", "true");
		SettingsTabActivity settings = Robolectric.buildActivity(SettingsTabActivity.class).setup().get();
		settings.findViewById(R.id.tab_settings_UIButton_logout).performClick();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		// The negative button confirms the logout here; the idle runs its handler.
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("false",
				PreferencesUtils.getStringPreference(settings, "UserInfo", "autoLogin", null));
		// Peeked, not taken, so TestServer.next still finds the same intent; CLEAR_TOP must be set
		// on it.
		Intent next = shadowOf(settings).peekNextStartedActivity();
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		LoginActivity login = TestServer.next(LoginActivity.class);
		// Signing in again from the new login screen reaches the tab frame.
		LoginTest.signIn(login, "13811110001", "pass01");
		TestServer.next(MainTabFrame.class);
	}
}
