package com.pelvera.zhengwu;

import android.app.Activity;
import android.os.Bundle;

/**
 * Base of the app's plain screens: each is kept by MyApplication, so that exit() closes it.
 */
public class BaseActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Registered after super.onCreate, so MyApplication's exit() can close this screen.
		super.onCreate(savedInstanceState);
		((MyApplication) getApplication()).addActivity(this);
	}
}
