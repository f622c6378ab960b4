/*
 * Signs the user in. Both fields must be non-empty before the user name and password are posted to
 * the login endpoint. A "result" of "01" stores the credentials under "UserInfo", opens
 * CaptureActivity and closes this screen. Any other value shows the hint, and typing in either
 * field hides it again. Network failures and unreadable responses both show the same toast.
 */
package com.pelvera.zbar.scan;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvera.zhengwu.MyApplication;
import com.pelvera.zhengwu.R;
import com.example.lchaobase.utils.PreferencesUtils;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {
	private EditText userNameET, passwordET;
	private TextView hint;
	/**
	 * Filled on each OK click and read later by the success callback, so the values stored are
	 * those that were sent, not the current field text.
	 */
	private String userName,password;
	private ProgressDialog pd;
	private FinalHttp fh;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		userNameET = (EditText) findViewById(R.id.aty_login_username);
		passwordET = (EditText) findViewById(R.id.aty_login_password);
		hint = (TextView) findViewById(R.id.aty_login_hint);
		userNameET.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				hint.setVisibility(View.GONE);
			}
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
			@Override
			public void afterTextChanged(Editable arg0) {}
		});
		passwordET.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				hint.setVisibility(View.GONE);
			}
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
			@Override
			public void afterTextChanged(Editable arg0) {}
		});
		pd=new ProgressDialog(this);
		pd.setMessage("数据加载中");
		pd.setCancelable(false);
        fh=new FinalHttp();
	}
	
	public void onClickOK(View v) {
		userNameET.setError(null);
		passwordET.setError(null);
		userName = userNameET.getText().toString();
		password = passwordET.getText().toString();
		// The user name is checked first, so if both fields are empty only that field gets the
		// error and focus.
		if (TextUtils.isEmpty(userName)) {
			userNameET.setError("用户名不能为空");
			userNameET.requestFocus();
		} else if (TextUtils.isEmpty(password)) {
			passwordET.setError("密码不能为空");
			passwordET.requestFocus();
		} else  {
			AjaxParams param=new AjaxParams();
			param.put("userName", userName);
			param.put("password", password);
	        // Asynchronous: onStart shows the non-cancelable dialog, which blocks further clicks
	        // until onFailure or onSuccess cancels it.
	        fh.post("http://" + MyApplication.mHost + "/wxMaxCard/wxMaxCard/login.ce", param, new AjaxCallBack<Object>() {
				@Override
				public void onFailure(Throwable t, String strMsg) {
					super.onFailure(t, strMsg);
					pd.cancel();
					Toast.makeText(getApplicationContext(), "登录失败", Toast.LENGTH_LONG).show();
				}
				@Override
				public void onStart() {
					super.onStart();
					pd.show();
				}
				@Override
				public void onSuccess(Object t) {
					super.onSuccess(t);
					pd.cancel();
					JSONObject result;
					try {
						result = new JSONObject(t.toString());
						// getString throws when "result" is absent, which leads to the toast. Any
						// value other than "01", for example "00", is treated as rejected
						// credentials.
						if (result.getString("result").equals("01")) {
							PreferencesUtils.setStringPreferences(LoginActivity.this, "UserInfo", "userName", userName);
							PreferencesUtils.setStringPreferences(LoginActivity.this, "UserInfo", "password", password);
							// finish() removes this screen from the back stack, so Back from
							// CaptureActivity does not return to the login form.
							startActivity(new Intent(LoginActivity.this, CaptureActivity.class));
							finish();
						} else {
							hint.setVisibility(View.VISIBLE);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						// An unreadable body gets the same message as a network failure, so the
						// user cannot tell the two apart.
						Toast.makeText(getApplicationContext(), "登录失败", Toast.LENGTH_LONG).show();
					}
					
				}
			});
		}
	}
}
