/*
 * Signs in through LoginActivity against the test server and checks what it stores in the UserInfo
 * preferences and which screen it opens next. open builds the screen through its full setup.
 * signIn fills both fields, presses the button and waits until the form is shown again or an
 * activity has been started, the two ways an answer ends. Remembered details are read back after
 * turning autoLogin off before reopening, because a stored autoLogin of true makes the screen sign
 * in by itself. Empty fields and server refusals leave the form up and start nothing.
 */
package com.pelvera.zhengwu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.example.lchaobase.main.MainTabFrame;
import com.example.lchaobase.utils.PreferencesUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		TestServer.ensure();
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * Package-level so that the other tests open the same screen in the same way.
	 */
	static LoginActivity open() {
		return Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	/** Fills the form, signs in and waits for the server's answer. */
	static void signIn(final LoginActivity login, String phone, String password) throws Exception {
		((EditText) login.findViewById(R.id.phoneNum)).setText(phone);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.sign_in_button).performClick();
		// A visible form means a refusal and a pending started activity means success; peek leaves
		// the intent for the caller to take.
		TestServer.await(() -> login.findViewById(R.id.login_form).getVisibility() == View.VISIBLE
				|| shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
	}

	private String pref(String key) {
		// A key never written reads as null, which the refusal test relies on for autoLogin.
		return PreferencesUtils.getStringPreference(app, "UserInfo", key, null);
	}

	@Test
	public void knownUserOpensTheTabFrameAndIsRemembered() throws Exception {
		signIn(open(), "13811110001", "pass01");
		TestServer.next(MainTabFrame.class);
		assertEquals("13811110001", pref("userName"));
		assertEquals("D01", pref("deptNo"));
		assertEquals("办公厅", pref("deptName"));
		assertEquals("R1", pref("roleNo"));
		assertEquals("U01", pref("userNo"));
		// The source id is kept in a static field of MyApplication, not in the preferences.
		assertEquals("S01", MyApplication.SOURCE_ID);
		assertEquals("true", pref("autoLogin"));
		assertEquals("true", pref("remember"));

		// remembered: the next visit fills the form
		PreferencesUtils.setStringPreferences(app, "UserInfo", "autoLogin", "false");
		// autoLogin is set to false first, or reopening would sign in at once instead of only
		// filling the form.
		LoginActivity again = open();
		assertEquals("13811110001", ((EditText) again.findViewById(R.id.phoneNum)).getText().toString());
		assertEquals("pass01", ((EditText) again.findViewById(R.id.password)).getText().toString());
		assertTrue(((CheckBox) again.findViewById(R.id.login_remember_info)).isChecked());
	}

	@Test
	public void autoLoginSignsInByItself() throws Exception {
		// With stored credentials and autoLogin true, opening the screen is enough to start
		// MainTabFrame.
		PreferencesUtils.setStringPreferences(app, "UserInfo", "userName", "13811110002");
		PreferencesUtils.setStringPreferences(app, "UserInfo", "password", "pass02");
		PreferencesUtils.setStringPreferences(app, "UserInfo", "autoLogin", "true");
		open();
		TestServer.await(() -> shadowOf(app).peekNextStartedActivity() != null);
		TestServer.next(MainTabFrame.class);
	}

	@Test
	public void notRememberedLeavesTheFormEmpty() throws Exception {
		LoginActivity login = open();
		((CheckBox) login.findViewById(R.id.login_remember_info)).setChecked(false);
		// Unticking remember stores remember as false, and the phone field is empty on the next
		// visit.
		signIn(login, "13811110001", "pass01");
		assertEquals("false", pref("remember"));
		PreferencesUtils.setStringPreferences(app, "UserInfo", "autoLogin", "false");
		assertEquals("", ((EditText) open().findViewById(R.id.phoneNum)).getText().toString());
	}

	@Test
	public void theServersRefusalsShowTheirToastAndTheFormAgain() throws Exception {
		LoginActivity login = open();
		// The same screen is reused: after a refusal the form is visible and the status view gone,
		// so a second sign-in can start.
		signIn(login, "13811110001", "wrong1");
		assertEquals("密码错误,请重新输入", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, login.findViewById(R.id.login_form).getVisibility());
		assertEquals(View.GONE, login.findViewById(R.id.login_status).getVisibility());

		signIn(login, "13899999999", "pass01");
		assertEquals("您还不是平台用户", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());
		// A refused user leaves autoLogin unwritten.
		assertNull(pref("autoLogin"));
	}

	@Test
	public void emptyFieldsShowTheirErrorAndSendNothing() {
		LoginActivity login = open();
		EditText phone = (EditText) login.findViewById(R.id.phoneNum);
		EditText password = (EditText) login.findViewById(R.id.password);
		// With an empty phone the error goes on the phone field; once the phone is filled its
		// error clears and the password field gets its own.
		login.findViewById(R.id.sign_in_button).performClick();
		assertEquals("用户名不能为空", phone.getError().toString());
		phone.setText("13811110001");
		login.findViewById(R.id.sign_in_button).performClick();
		assertNull(phone.getError());
		assertEquals("密码不能为空", password.getError().toString());
		assertEquals(View.VISIBLE, login.findViewById(R.id.login_form).getVisibility());
		// No toast at all, while every server answer in these tests shows one, so the empty form
		// got no answer.
		assertFalse(ShadowToast.shownToastCount() > 0);
	}
}
