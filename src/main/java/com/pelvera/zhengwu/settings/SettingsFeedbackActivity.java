/*
 * Shows a feedback text box; submit rejects empty input with a short toast and otherwise shows a
 * success toast and closes the screen, while backPress closes it unconditionally.
 */
package com.pelvera.zhengwu.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.pelvera.zhengwu.BaseActivity;
import com.pelvera.zhengwu.R;

public class SettingsFeedbackActivity extends BaseActivity {
	EditText feedback; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_feedback);
		
		feedback = (EditText)findViewById(R.id.settings_feedback_editText);
		
	}
	public void backPress(View v) {
		finish();
	}
	public void submit(View v) {
		// Only an exactly empty string is rejected; text made only of spaces passes and counts as
		// submitted.
		if (feedback.getText().toString().equals("")) {
			Toast.makeText(getApplicationContext(), "请填写反馈内容", Toast.LENGTH_SHORT).show();
		} else {
			// 目前只是toast提示
			Toast.makeText(getApplicationContext(), "提交成功", Toast.LENGTH_SHORT).show();
			finish();
		}
	}
	
}
