/*
 * Checks where the app goes after the splash screen: a first start passes through the guide before
 * the login, while a later start, with firstCome already false, goes straight to the login.
 * TestServer.next fails the test if any other activity was started.
 */
package com.pelvera.zhengwu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.example.lchaobase.utils.PreferencesUtils;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * The splash hands over after a delay, so the main looper's clock is run 1600 ms forward until
	 * the next screen is started.
	 */
	private void splash() {
		Robolectric.buildActivity(StartActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
	}

	/** Ends the guide from its last page. */
	private static void finishGuide(GuideActivity guide) {
		View start = guide.findViewById(R.id.guide_start);
		// The start button stays hidden until the last guide page is current.
		assertEquals(View.GONE, start.getVisibility());
		ViewPager pager = (ViewPager) guide.findViewById(R.id.guide_pager);
		pager.setCurrentItem(pager.getAdapter().getCount() - 1);
		assertEquals(View.VISIBLE, start.getVisibility());
		start.performClick();
		assertTrue(guide.isFinishing());
	}

	@Test
	public void firstStartShowsTheGuideThenTheLogin() {
		splash();
		GuideActivity guide = TestServer.next(GuideActivity.class);
		assertEquals("true", guide.getIntent().getStringExtra("isNormal"));
		finishGuide(guide);
		TestServer.next(LoginActivity.class);
		// Finishing the guide saves firstCome as false, so the next start skips the guide.
		assertEquals("false", PreferencesUtils.getStringPreference(guide, "UserInfo", "firstCome", "true"));
	}

	@Test
	public void laterStartGoesStraightToTheLogin() {
		PreferencesUtils.setStringPreferences(RuntimeEnvironment.getApplication(), "UserInfo", "firstCome", "false");
		splash();
		TestServer.next(LoginActivity.class);
	}
}
