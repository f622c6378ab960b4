/*
 * Collects a mobile number and opens InfoActivity for it with request code 0. When InfoActivity
 * returns 123654, the not-found hint is shown, and any later edit to the number hides it again.
 * Logout clears the stored login settings and returns CaptureActivity.RESULT_LOGOUT to whatever
 * started this screen.
 */
package com.pelvera.zbar.scan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvera.zhengwu.R;
import com.example.lchaobase.utils.PreferencesUtils;

public class InsertActivity extends Activity {
	private EditText codeET;
	private TextView hint;
	private String code;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_insert);
		
		codeET = (EditText) findViewById(R.id.aty_insert_name);
		hint = (TextView) findViewById(R.id.aty_insert_hint);
		// Hides the hint on every text change, so a not-found message stays visible only until the
		// number is edited.
		codeET.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				hint.setVisibility(View.GONE);
			}
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
			@Override
			public void afterTextChanged(Editable arg0) {}
		});
	}
	
	public void onClickOK(View v) {
		// Clears an earlier error first, so a stale message never stays after valid input.
		codeET.setError(null);
		code = codeET.getText().toString();
		// Only emptiness is checked; any non-empty text, spaces included, is sent as the mobile
		// number.
		if (TextUtils.isEmpty(code)) {
			codeET.setError("手机号不能为空");
			codeET.requestFocus();
		} else {
			Intent in=new Intent();
			in.putExtra("mobile", codeET.getText().toString());
			in.setClass(this, InfoActivity.class);
			startActivityForResult(in, 0);
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Other outcomes, such as leaving InfoActivity with Back, leave the hint as it is.
		if (requestCode==0&&resultCode==123654) {
			hint.setVisibility(View.VISIBLE);
		}
	}
	public void onClickScan(View v) {
		Intent in = new Intent();
		in.setClass(this, CaptureActivity.class);
		startActivity(in);
	}
	public void backPress(View v) {
		finish();
	}
	/**
	 * Only the confirm button changes anything; cancel just closes the dialog.
	 */
	public void loginOut(View v) {
		AlertDialog.Builder alertBuilder=new AlertDialog.Builder(this);
		alertBuilder
		.setIcon(android.R.drawable.ic_menu_help)
		.setTitle("退出当前账号")
		.setMessage("确定退出？")
		.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// Turns off remembered password and auto-login and blanks the stored user name and
				// password, so InfoActivity later sends an empty user name until the next login.
				PreferencesUtils.setStringPreferences(InsertActivity.this, "UserInfo", "rememberPw", "false");
				PreferencesUtils.setStringPreferences(InsertActivity.this, "UserInfo", "userName", "");
				PreferencesUtils.setStringPreferences(InsertActivity.this, "UserInfo", "password", "");
				PreferencesUtils.setStringPreferences(InsertActivity.this, "UserInfo", "autoLogin", "false");
				setResult(CaptureActivity.RESULT_LOGOUT);
				finish();
			}
		})
		.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alertDialog=alertBuilder.create();
		alertDialog.show();
	}
}
