/*
 * Shows the camera preview on a SurfaceView and tries to decode a QR code from each frame with
 * ZXing. The first code read opens InfoActivity, with the code as its "mobile" extra. The camera
 * is opened and given this frame callback in onResume, and released in onPause. The surface
 * callback binds the preview display only if a camera is open at that moment. A RESULT_LOGOUT
 * answer to the REQUEST_INSERT call starts LoginActivity and finishes the scanner.
 */
package com.pelvera.zbar.scan;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.pelvera.zhengwu.R;

import java.io.IOException;

/**
 * The card scanner: the camera's preview, each frame read for a QR code; a code found opens its
 * card (InfoActivity). The insert button opens InsertActivity, whose log-out leads back to the
 * scanner's login.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private static final int REQUEST_INSERT = 1;
	/**
	 * Package-visible, so classes of this package can return it as a result code. onActivityResult
	 * acts only on this exact value.
	 */
	static final int RESULT_LOGOUT = 789456;
	private Camera camera;
	private final QRCodeReader reader = new QRCodeReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		((SurfaceView) findViewById(R.id.capture_preview)).getHolder().addCallback(this);
		findViewById(R.id.capture_insert).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(CaptureActivity.this, InsertActivity.class), REQUEST_INSERT);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		camera = Camera.open();
		camera.setPreviewCallback(this);
		camera.startPreview();
	}

	@Override
	protected void onPause() {
		// The callback is removed before the preview stops and the camera is released, so that no
		// frame reaches a released camera. The field is then nulled, which surfaceCreated checks.
		camera.setPreviewCallback(null);
		camera.stopPreview();
		camera.release();
		camera = null;
		super.onPause();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// When the surface appears with no camera open, nothing is bound here.
			if (camera != null) {
				camera.setPreviewDisplay(holder);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	/** Reads one preview frame (NV21: its first width x height bytes are the luminance). */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// The preview size sets how many leading bytes of the frame are luminance. A 640x480 frame
		// gives 307200 of them.
		Camera.Size size = camera.getParameters().getPreviewSize();
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0,
				size.width, size.height, false);
		try {
			String code = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
			// Clearing the callback stops further frames, so one code opens InfoActivity once. The
			// next onResume sets the callback again on a newly opened camera.
			camera.setPreviewCallback(null);
			Intent in = new Intent(this, InfoActivity.class);
			in.putExtra("mobile", code);
			startActivity(in);
		} catch (ReaderException e) {
			// no code in this frame
		} finally {
			// Runs after every frame, whether a code was found or not, so each frame is decoded on
			// its own.
			reader.reset();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Other request codes and results are ignored, so a plain return from InsertActivity
		// leaves the scanner running.
		if (requestCode == REQUEST_INSERT && resultCode == RESULT_LOGOUT) {
			startActivity(new Intent(this, LoginActivity.class));
			finish();
		}
	}
}
