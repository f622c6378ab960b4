/*
 * Runs the phone-number login screen, together with a "forget password" request that has the
 * password sent by SMS and a handler-driven auto-login. attemptLogin checks the two fields and
 * starts UserLoginTask. The task's result decides whether profile data is saved to the "UserInfo"
 * preferences and the main tab screen is opened. mHandler is the shared hub: message 100 ends the
 * 15-second resend lock, and message 200 fills the password field and logs in once. onResume reads
 * the saved name, password and flags back, and starts the login task without user input when
 * "autoLogin" was stored as "true".
 */
package com.pelvera.zhengwu;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.example.lchaobase.main.MainTabFrame;
import com.example.lchaobase.utils.PreferencesUtils;

import java.util.Date;
import java.util.Set;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A login screen that offers login via phone number/password.
 */
public class LoginActivity extends Activity {

	/**
	 * The running login task, or null when none is running.
	 */
	private UserLoginTask mAuthTask = null;

	// UI references.
	private EditText mPhoneET;
	private EditText mPasswordET;
	private View mLoginFormView;
	private View mLoginStatusView;

	private TextView forgetBt;
	/**
	 * The phone number and password of the current attempt; attemptLogin and onResume overwrite
	 * them, and UserLoginTask reads them on its background thread.
	 */
	private String mPassword;
	private String mPhoneNum;

	private CheckBox rememberInfo;
	
	public Handler mHandler;

	/**
	 * Registered in onStart and removed in onStop, so it only observes while the activity is
	 * visible.
	 */
	private ContentObserver smsObserver;
	/**
	 * True from sending a password request until message 100 arrives 15 s later; while it is true,
	 * further requests are refused with a toast.
	 */
	private Boolean isSending = false;
	/**
	 * Set by the first message 200, so that path starts at most one login per activity instance.
	 */
	private Boolean isLaunched = false;
	/**
	 * These count "001" and "003" replies to password requests in this activity instance only;
	 * they restart at 0 when the activity is recreated, while the 24-hour locks they trigger
	 * persist in preferences.
	 */
	private int isUserTimes = 0;
	private int notUserTimes = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((MyApplication) getApplication()).addActivity(this);
		setContentView(R.layout.login_activity);
         mHandler = new Handler(new Handler.Callback() {
			
			@Override
			public boolean handleMessage(Message msg) {
				// Message 100 is posted with a delay by the forget-password click handler.
				if (msg.what == 100) {

					isSending = false;
					forgetBt.setTextColor(Color.parseColor("#ffffff"));

				}
				if (msg.what == 200) {
					// msg.obj must be non-null; its text becomes the password before the one-time
					// login.
					mPasswordET.setText(msg.obj.toString());
					if (isLaunched == false) {
						isLaunched = true;
						attemptLogin();
					}

				}
				return false;
			}
		});

		// Set up the login form.
		
		mLoginFormView = findViewById(R.id.login_form);
		mLoginStatusView = findViewById(R.id.login_status);
		mPhoneET = (EditText) findViewById(R.id.phoneNum);
		rememberInfo = (CheckBox) findViewById(R.id.login_remember_info);

		mPasswordET = (EditText) findViewById(R.id.password);
		mPasswordET
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView textView, int id,
							KeyEvent keyEvent) {
						// Both the R.id.login action and IME "done" submit; returning true
						// consumes the action. Unlike the sign-in button, this path does not check
						// the network state.
						if (id == R.id.login || id == EditorInfo.IME_ACTION_DONE) {
							attemptLogin();
							return true;
						}
						return false;
					}
				});

		findViewById(R.id.sign_in_button).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// A network state of 0 is treated as no connection; the value is set in
						// MyApplication.initEnv.
						if (MyApplication.mNetWorkState != 0) {
							attemptLogin();
						} else {
							Toast.makeText(getApplicationContext(), "网络连接失败.",
									Toast.LENGTH_SHORT).show();
						}

					}
				});
		forgetBt = (TextView) findViewById(R.id.forget_button);
		forgetBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (MyApplication.mNetWorkState == 0) {
					Toast.makeText(getApplicationContext(), "网络连接失败.",
							Toast.LENGTH_SHORT).show();
				}else {
					Date tempDate = new Date();
					// A lock applies while now minus the stored lock time is under 86,400,000 ms
					// (24 h). When nothing is stored the default 0 makes the difference the whole
					// epoch time, so no lock applies. Example: lock stored at T, tap at T+3 h
					// gives 10,800,000 < 86,400,000, so the request is refused.
					if (tempDate.getTime() - PreferencesUtils.getLongPreference(LoginActivity.this, "UserInfo", "isUserTime", 0) < 24* 3600 * 1000) {
					Toast.makeText(getApplicationContext(),
							"获取/找回密码次数过多,24小时内无法再次获取.", Toast.LENGTH_SHORT)
							.show();
				} else if (tempDate.getTime() - PreferencesUtils.getLongPreference(LoginActivity.this,
						"UserInfo", "notUserTime", 0) < 24* 3600 * 1000) {
					Toast.makeText(getApplicationContext(),
							"用户名输入错误次数过多,24小时内无法获取密码.", Toast.LENGTH_SHORT)
							.show();
				}
				 else if(isUserTimes == 5){
					 Date date = new Date();
						PreferencesUtils.setLongPreference(LoginActivity.this, "UserInfo", "isUserTime", date.getTime());
						Toast.makeText(getApplicationContext(),
								"获取/找回密码次数过多,24小时内无法再次获取.", Toast.LENGTH_SHORT)
								.show();
				 }
				 else if (notUserTimes == 3) {
					Date date = new Date();
					PreferencesUtils.setLongPreference(LoginActivity.this, "UserInfo", "notUserTime", date.getTime());
					Toast.makeText(getApplicationContext(),
							"用户名输入错误次数过多,24小时内无法获取密码.", Toast.LENGTH_SHORT)
							.show();
				} else {
					mPhoneET.setError(null);
					mPhoneNum = mPhoneET.getText().toString();
					boolean cancel = false;
					if (TextUtils.isEmpty(mPhoneNum)) {
						mPhoneET.setError("用户名不能为空");
						cancel = true;
						mPhoneET.requestFocus();
					} else if (mPhoneET.getText().toString()
							.matches("^[0-9]*$") == false) {
						mPhoneET.setError("用户名只能数字");
						cancel = true;
						mPhoneET.requestFocus();
					} else if (isSending) {
						Toast.makeText(getApplicationContext(),
								"短信发送中,请15s后再试", Toast.LENGTH_SHORT).show();
						cancel = true;
					}

					if (!cancel) {
						isSending = true;
						forgetBt.setTextColor(Color.parseColor("#acbcd3"));
						// allow another request after 15s
						Message mMessage = Message.obtain();
						mMessage.what = 100;
						mHandler.sendMessageDelayed(mMessage, 15 * 1000);
						FinalHttp fh = new FinalHttp();
						AjaxParams params = new AjaxParams("mobile",
								mPhoneNum);
						fh.post(MyApplicationApi.GET_PW, params,
								new AjaxCallBack<Object>() {
									@Override
									public void onSuccess(Object t) {
										super.onSuccess(t);
										try {
											JSONObject jb = new JSONObject(
													(String) t);
											// "001" means the password was sent and counts toward
											// the limit of 5. "003" means an unknown user and
											// counts toward 3. Any other code is shown as raw
											// text.
											if (jb.getString("returnCode")
													.equals("001")) {
												isUserTimes++;
												Toast.makeText(
														getApplicationContext(),
														"密码已用短信发送至您的手机,"
																+ "如未收到,请稍后再试",
														Toast.LENGTH_LONG)
														.show();
											} else if (jb.getString(
													"returnCode")
													.equals("003")) {
												notUserTimes++;
												mPhoneET.setError("您还不是平台用户");
												mPhoneET.requestFocus();
											} else {
												Toast.makeText(
														getApplicationContext(),
														jb.getString("returnCode"),
														Toast.LENGTH_LONG)
														.show();
											}

										} catch (JSONException e) {
											// On a parse failure neither counter changes.
											e.printStackTrace();
											Toast.makeText(
													getApplicationContext(),
													"密码获取失败",
													Toast.LENGTH_SHORT).show();
										}
										forgetBt.setEnabled(true);
									}

									@Override
									public void onStart() {
										// The button stays disabled from the start of the request
										// until onSuccess or onFailure enables it again.
										forgetBt.setEnabled(false);
									}

									@Override
									public void onFailure(Throwable t,
											String strMsg) {
										Toast.makeText(getApplicationContext(),
												"密码获取失败",
												Toast.LENGTH_SHORT).show();
										forgetBt.setEnabled(true);
									}
								});
					}

				}
				}

			}
		});
      smsObserver = new SmsReceiver(mHandler, this);
		
	}
	@Override
	protected void onStart() {
		getContentResolver().registerContentObserver(Uri.parse("content://sms"),
				true, smsObserver);
		super.onStart();
	}
	@Override
	protected void onResume() {
		mPhoneNum = PreferencesUtils.getStringPreference(this, "UserInfo",
				"userName", "");
		mPassword = PreferencesUtils.getStringPreference(this, "UserInfo",
				"password", "");
		// "remember" defaults to "true", so on a first run the box is checked and both fields are
		// set to the empty defaults.
		if (PreferencesUtils.getStringPreference(this, "UserInfo", "remember",
				"true").equals("true")) {
			rememberInfo.setChecked(true);
			mPhoneET.setText(mPhoneNum);
			mPasswordET.setText(mPassword);
		} else {
			rememberInfo.setChecked(false);
		}
		// "autoLogin" is only written after a successful login. This path skips the field checks
		// and posts the name and password just read from preferences.
		if (PreferencesUtils.getStringPreference(this, "UserInfo", "autoLogin",
				"false").equals("true")) {
			showProgress(true);
			mAuthTask = new UserLoginTask();
			mAuthTask.execute((Void) null);

		}
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.login, menu);
		return true;
	}

	/**
	 * Attempts to sign in with the account specified by the login form.
	 * If a field is missing, the error is presented and no actual login
	 * attempt is made.
	 */
	public void attemptLogin() {
		// Only one login task runs at a time; onPostExecute and onCancelled reset the field to
		// null.
		if (mAuthTask != null) {
			return;
		}

		// Reset errors.
		mPhoneET.setError(null);
		mPasswordET.setError(null);

		mPhoneNum = mPhoneET.getText().toString();
		mPassword = mPasswordET.getText().toString();

		boolean cancel = false;

		// Check for a user name, then for a password.
		if (TextUtils.isEmpty(mPhoneNum)) {
			mPhoneET.setError("用户名不能为空");
			cancel = true;
			mPhoneET.requestFocus();
		} else if (TextUtils.isEmpty(mPassword)) {
			mPasswordET.setError("密码不能为空");
			cancel = true;
			mPasswordET.requestFocus();
		}

		if (!cancel) {
			// Show a progress spinner, and kick off a background task to
			// perform the user login attempt.

			showProgress(true);
			mAuthTask = new UserLoginTask();
			mAuthTask.execute((Void) null);
		}
	}

	/**
	 * Switches between the progress UI and the login form.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean show) {

		// Exactly one of the two views is visible after each call.
		if (show) {
			mLoginStatusView.setVisibility(View.VISIBLE);
			mLoginFormView.setVisibility(View.GONE);

		} else {
			mLoginStatusView.setVisibility(View.GONE);
			mLoginFormView.setVisibility(View.VISIBLE);

		}
	}

	/**
	 * Posts the stored phone number and password off the main thread and handles the server reply
	 * on it.
	 */
	public class UserLoginTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			FinalHttp fh = new FinalHttp();
			AjaxParams param = new AjaxParams();
			param.put("mobile", mPhoneNum);
			param.put("password", mPassword);
			// postSync blocks this background thread; the reply is cast to String, and null is
			// handled as a failed login in onPostExecute.
			return (String) fh.postSync(MyApplicationApi.LOGIN, param);
		}

		@Override
		protected void onPostExecute(final String result) {
			// Cleared first, so every outcome allows a new attempt.
			mAuthTask = null;

			if (result == null) {
				Toast.makeText(getApplicationContext(),
						"登录失败...",
						Toast.LENGTH_SHORT).show();
				showProgress(false);
			} else {
				try {
					JSONObject jb = new JSONObject(result);
					Log.e("TAG", "result   login===" + result);
					// Success here is the string "true", unlike the "001" code of the password
					// request. userName and password are stored before the nested "bm" object is
					// read; if "bm" is missing, the JSONException branch runs after those two
					// writes.
					if (jb.getString("returnCode").equals("true")) {
						PreferencesUtils.setStringPreferences(LoginActivity.this, "UserInfo",
						"userName", mPhoneNum);
						PreferencesUtils.setStringPreferences(LoginActivity.this, "UserInfo",
							"password", mPassword);
						PreferencesUtils.setStringPreferences(LoginActivity.this, "UserInfo",
							"deptNo", jb.getJSONObject("bm").getString("deptNo"));
						PreferencesUtils.setStringPreferences(LoginActivity.this, "UserInfo",
							"deptName", jb.getJSONObject("bm")
							.getString("deptName"));
						PreferencesUtils.setStringPreferences(LoginActivity.this, "UserInfo",
							"roleNo", jb.getJSONObject("bm").getString("roleNo"));
						PreferencesUtils.setStringPreferences(LoginActivity.this, "UserInfo",
							"userNo", jb.getJSONObject("bm").getString("userNo"));
						PreferencesUtils.setStringPreferences(LoginActivity.this, "UserInfo",
							"autoLogin", "true");
						// Static, so the source id is visible app-wide after login.
						MyApplication.SOURCE_ID = jb.getJSONObject("bm").getString("sourceId");
					if (rememberInfo.isChecked()) {
						PreferencesUtils.setStringPreferences(LoginActivity.this, "UserInfo",
								"remember", "true");
					} else {
						PreferencesUtils.setStringPreferences(LoginActivity.this, "UserInfo",
								"remember", "false");
					}

					Intent in = new Intent(LoginActivity.this,MainTabFrame.class);
					// Uses the phone number as the push alias; a toast appears only for response
					// code 0.
					JPushInterface.setAlias(getApplicationContext(), mPhoneNum, new TagAliasCallback() {
						@Override
						public void gotResult(int responseCode, String alias, Set<String> arg2) {
							if (responseCode == 0) {
								Toast.makeText(getApplicationContext(), "Set alias success, alias = " + alias, Toast.LENGTH_SHORT).show(); 
							}
						}
					});
					Log.d("aiaiaiaiaiaiaai", MyApplication.SOURCE_ID);
					// This activity is not finished, and the progress view stays shown.
					LoginActivity.this.startActivity(in);

				} else {
					// "03" marks an unknown user; any other code is reported as a wrong password.
					if (jb.getString("returnCode").equals("03")) {
						Toast.makeText(getApplicationContext(),
								"您还不是平台用户", Toast.LENGTH_SHORT)
								.show();
					} else {
						Toast.makeText(getApplicationContext(),
								"密码错误,请重新输入", Toast.LENGTH_SHORT).show();
					}

					showProgress(false);
				}

			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(),
						"登录失败...",
						Toast.LENGTH_SHORT).show();
				showProgress(false);
			}

		}
		}

		@Override
		protected void onCancelled() {
			// Resets state as after a completed task, so the form returns and a new attempt is
			// allowed.
			mAuthTask = null;
			showProgress(false);
		}
	}

	@Override
	public void onBackPressed() {
		// Only this activity is finished.
		finish();
	}
	@Override
	protected void onStop() {
		// Balances the registration made in onStart.
		getContentResolver().unregisterContentObserver(smsObserver);
		super.onStop();
	}
}
