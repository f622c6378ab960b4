/*
 * Robolectric tests of the event scanning flow: the settings row that opens the welcome screen,
 * login against the test server, the capture screen that decodes camera preview frames, and the
 * info screen that loads a card's details. Preview frames are built with ZXing's QRCodeWriter, so
 * the decoding can be fed a known code without a camera. Other tests cover a wrong password, an
 * unknown card's dialog and the result code, and the result that leads from the insert screen back
 * to the login screen.
 */
package com.pelvera.zhengwu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.pelvera.zbar.scan.CaptureActivity;
import com.pelvera.zbar.scan.InfoActivity;
import com.pelvera.zbar.scan.InsertActivity;
import com.pelvera.zbar.scan.LoginActivity;
import com.pelvera.zbar.scan.WelcomeActivity;
import com.pelvera.zhengwu.settings.SettingsTabActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {
	@Before
	public void setUp() throws Exception {
		TestServer.ensure();
	}

	/** A preview frame (NV21) of the camera's preview size showing a QR code of the text. */
	private static byte[] frame(Camera camera, String text) throws Exception {
		// The code is drawn at the preview size so every pixel of the frame maps to one matrix
		// cell.
		Camera.Size size = camera.getParameters().getPreviewSize();
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
		// An NV21 buffer is the Y plane (width × height) followed by interleaved chroma at half
		// that size; for 640×480 that is 307200 + 153600 = 460800 bytes.
		byte[] data = new byte[size.width * size.height * 3 / 2];
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				// Only the Y plane is written, dark modules as 0 and light ones as 255; the chroma
				// bytes stay 0, and the code is read from luminance alone.
				data[y * size.width + x] = (byte) (code.get(x, y) ? 0 : 255);
			}
		}
		return data;
	}

	@Test
	public void fromSettingsLogInScanACardAndSeeIt() throws Exception {
		SettingsTabActivity settings = Robolectric.buildActivity(SettingsTabActivity.class).setup().get();
		((android.view.ViewGroup) settings.findViewById(R.id.tableView)).getChildAt(5).performClick();
		TestServer.next(WelcomeActivity.class);
		// Advances the main looper's clock by 1600 ms, after which the welcome screen has started
		// the login screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
		final LoginActivity login = TestServer.next(LoginActivity.class);
		((EditText) login.findViewById(R.id.aty_login_username)).setText("scan");
		((EditText) login.findViewById(R.id.aty_login_password)).setText("scan01");
		// Called directly with a null view instead of clicking a button.
		login.onClickOK(null);
		TestServer.await(login::isFinishing);
		CaptureActivity capture = TestServer.next(CaptureActivity.class);

		Camera camera = Camera.open();
		// An all-zero frame holds no code, so no activity is started.
		capture.onPreviewFrame(new byte[camera.getParameters().getPreviewSize().width
				* camera.getParameters().getPreviewSize().height * 3 / 2], camera);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
		// A frame with a code opens the info screen with the decoded text as its "mobile" extra;
		// the details load asynchronously.
		capture.onPreviewFrame(frame(camera, "13922220001"), camera);
		final InfoActivity info = TestServer.next(InfoActivity.class);
		assertEquals("13922220001", info.getIntent().getStringExtra("mobile"));
		final TextView name = (TextView) info.findViewById(R.id.aty_info_name);
		TestServer.await(() -> name.getText().toString().contains("李华"));
		assertEquals("公司名称：测试会展公司", ((TextView) info.findViewById(R.id.aty_info_ID)).getText().toString());
	}

	@Test
	public void unknownCardAndWrongPassword() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.aty_login_username)).setText("scan");
		((EditText) login.findViewById(R.id.aty_login_password)).setText("wrong");
		login.onClickOK(null);
		final TextView hint = (TextView) login.findViewById(R.id.aty_login_hint);
		// A refused login shows the hint view instead of opening the capture screen.
		TestServer.await(() -> hint.getVisibility() == android.view.View.VISIBLE);

		Intent in = new Intent(RuntimeEnvironment.getApplication(), InfoActivity.class).putExtra("mobile", "13900000000");
		InfoActivity info = Robolectric.buildActivity(InfoActivity.class, in).setup().get();
		// For a mobile the server does not know, an AlertDialog appears; its negative button sets
		// the result code 123654.
		TestServer.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(123654, shadowOf(info).getResultCode());
	}

	@Test
	public void logOutFromInsertLeadsBackToTheScannersLogin() throws Exception {
		ActivityController<CaptureActivity> capture = Robolectric.buildActivity(CaptureActivity.class).setup();
		capture.get().findViewById(R.id.capture_insert).performClick();
		// The insert button starts InsertActivity for a result, and the intent is taken from the
		// started-for-result queue.
		Intent insert = shadowOf(capture.get()).getNextStartedActivityForResult().intent;
		assertEquals(InsertActivity.class.getName(), insert.getComponent().getClassName());
		// Returning result code 789456 to the capture screen starts the login screen.
		shadowOf(capture.get()).receiveResult(insert, 789456, null);
		TestServer.next(LoginActivity.class);
	}
}
