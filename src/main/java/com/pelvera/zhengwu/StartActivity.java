/*
 * Splash screen that waits 1.5 seconds, then opens the guide on first launch or the login screen
 * otherwise, and finishes itself so Back does not return here.
 */
package com.pelvera.zhengwu;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.example.lchaobase.utils.PreferencesUtils;

public class StartActivity extends BaseActivity implements Handler.Callback {

	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start_activity);
		handler = new Handler(this);
		handler.sendMessageDelayed(new Message(), 1500);
	}

	@Override
	public boolean handleMessage(Message msg) {

		Intent intent = new Intent();
		// A missing firstCome preference counts as "true", so a fresh install goes to the guide.
		if (PreferencesUtils.getStringPreference(this, "UserInfo", "firstCome",
				"true").equals("true")) {
			// 跳到欢迎页
			intent.setClass(this, GuideActivity.class);
			intent.putExtra("isNormal", "true");
			startActivity(intent);
		} else {
			// 登陆
			intent.setClass(this, LoginActivity.class);
			startActivity(intent);
		}
		finish();
		return false;
	}

}
