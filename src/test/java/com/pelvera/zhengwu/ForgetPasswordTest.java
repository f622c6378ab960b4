/*
 * Exercises the login screen's forgotten-password path against the test server and an in-memory
 * SMS store registered under the sms authority. Each request types a number, clicks the forget
 * button, waits until the button is enabled again, then advances the main looper past the 15 s in
 * which a second request is refused. Outcomes show up as toasts and field errors: sent, refused as
 * too soon, or locked after five requests or after three unknown numbers. A lock stays in force on
 * a freshly opened login screen. The last test inserts messages into the store so that the screen
 * reads the password from an SMS and signs in.
 */
package com.pelvera.zhengwu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.example.lchaobase.main.MainTabFrame;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ForgetPasswordTest {
	private static final String SENT = "密码已用短信发送至您的手机,如未收到,请稍后再试";
	private static final String TOO_MANY = "获取/找回密码次数过多,24小时内无法再次获取.";
	private static final String UNKNOWN_LOCK = "用户名输入错误次数过多,24小时内无法获取密码.";
	private LoginActivity login;
	private EditText phone;

	/** The device's SMS store, as content://sms: the newest message first. */
	public static class SmsProvider extends ContentProvider {
		/**
		 * Static, so every provider instance and every test shares it; setUp clears it, and rows
		 * are kept in insertion order as address and body.
		 */
		static final List<String[]> MESSAGES = new ArrayList<String[]>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// Projection, selection and sort order are ignored: every query returns both columns
			// of all rows.
			MatrixCursor c = new MatrixCursor(new String[] { "address", "body" });
			// Walking the list backwards gives newest first: after inserting A and then B, the
			// cursor holds B and then A.
			for (int i = MESSAGES.size() - 1; i >= 0; i--) {
				c.addRow(MESSAGES.get(i));
			}
			return c;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// A value without an address, like the draft in the last test, is stored with a null
			// address.
			MESSAGES.add(new String[] { values.getAsString("address"), values.getAsString("body") });
			getContext().getContentResolver().notifyChange(uri, null);
			return uri;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void setUp() throws Exception {
		TestServer.ensure();
		SmsProvider.MESSAGES.clear();
		Robolectric.setupContentProvider(SmsProvider.class, "sms");
		login = LoginTest.open();
		phone = (EditText) login.findViewById(R.id.phoneNum);
	}

	/** Asks for the password of a number and waits for the answer; then lets the 15 s pass. */
	private void forget(String number) throws Exception {
		ShadowToast.reset();
		// The error is cleared first so that each assertion reads the error produced by its own
		// number.
		phone.setError(null);
		phone.setText(number);
		login.findViewById(R.id.forget_button).performClick();
		// An enabled forget button again is taken as the sign that the answer has come.
		TestServer.await(() -> login.findViewById(R.id.forget_button).isEnabled());
		// Sixteen seconds, one more than the 15 s block, so the next request in the same test is
		// not refused as too early.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
	}

	@Test
	public void knownNumberGetsItsPasswordBySms() throws Exception {
		forget("13811110001");
		assertEquals(SENT, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void numberFieldErrors() throws Exception {
		forget("13899999999");
		assertEquals("您还不是平台用户", phone.getError().toString());
		forget("1381111000a");
		assertEquals("用户名只能数字", phone.getError().toString());
		forget("");
		assertEquals("用户名不能为空", phone.getError().toString());
	}

	@Test
	public void secondRequestWithin15sIsRefused() throws Exception {
		// No 16 s wait follows this first request, so the second click falls inside the 15 s
		// window.
		phone.setText("13811110001");
		login.findViewById(R.id.forget_button).performClick();
		TestServer.await(() -> login.findViewById(R.id.forget_button).isEnabled());
		login.findViewById(R.id.forget_button).performClick();
		assertEquals("短信发送中,请15s后再试", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void fiveRequestsLockForADay() throws Exception {
		for (int i = 0; i < 5; i++) {
			forget("13811110001");
			assertEquals(SENT, ShadowToast.getTextOfLatestToast());
		}
		// The sixth request in a row is refused.
		forget("13811110001");
		assertEquals(TOO_MANY, ShadowToast.getTextOfLatestToast());
		// A new login screen still refuses, so the count is not held only by the activity that
		// made the requests.
		login = LoginTest.open();
		phone = (EditText) login.findViewById(R.id.phoneNum);
		forget("13811110001");
		assertEquals(TOO_MANY, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void threeUnknownNumbersLockForADay() throws Exception {
		for (int i = 0; i < 3; i++) {
			forget("13899999999");
		}
		// After three unknown numbers even a known number is refused.
		forget("13811110001");
		assertEquals(UNKNOWN_LOCK, ShadowToast.getTextOfLatestToast());
		login = LoginTest.open();
		phone = (EditText) login.findViewById(R.id.phoneNum);
		forget("13811110001");
		assertEquals(UNKNOWN_LOCK, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void passwordSmsFillsTheFormAndSignsIn() throws Exception {
		phone.setText("13811110002");
		ContentValues draft = new ContentValues(); // a draft has no address
		draft.put("body", "草稿");
		login.getContentResolver().insert(Uri.parse("content://sms"), draft);
		shadowOf(Looper.getMainLooper()).idle();
		ContentValues other = new ContentValues();
		other.put("address", "10086");
		other.put("body", "你的手机政务密码是：999999");
		login.getContentResolver().insert(Uri.parse("content://sms"), other);
		shadowOf(Looper.getMainLooper()).idle();
		// Neither the draft, which has no address, nor the message from 10086 with the same
		// wording puts anything in the password field.
		assertEquals("", ((EditText) login.findViewById(R.id.password)).getText().toString());

		ContentValues sms = new ContentValues();
		sms.put("address", "12312");
		sms.put("body", "你的手机政务密码是：pass02，请妥善保管");
		// Only this message from 12312 fills the password; the field gets pass02 without the text
		// that follows it.
		login.getContentResolver().insert(Uri.parse("content://sms"), sms);
		// Success is awaited as a started activity, which TestServer.next then checks is
		// MainTabFrame.
		TestServer.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		assertEquals("pass02", ((EditText) login.findViewById(R.id.password)).getText().toString());
		TestServer.next(MainTabFrame.class);
		assertNull(phone.getError());
	}
}
