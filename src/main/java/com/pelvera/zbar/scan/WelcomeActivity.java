/*
 * Shows the welcome layout, then after 1500 ms starts LoginActivity on the main thread. It
 * finishes itself so that back does not return to the welcome screen.
 */
package com.pelvera.zbar.scan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.pelvera.zhengwu.R;

/**
 * The card scanner's entry: its welcome screen, then the scanner's login.
 */
public class WelcomeActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				startActivity(new Intent(WelcomeActivity.this, LoginActivity.class));
				finish();
			}
		}, 1500);
	}
}
