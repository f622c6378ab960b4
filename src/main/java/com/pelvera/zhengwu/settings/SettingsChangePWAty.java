/*
 * Lets the signed-in user change the password. onCreate loads the stored user name and password
 * from the "UserInfo" preferences. The save handler checks the form in a fixed order, stopping at
 * the first problem with a toast and a field error, and only then posts the change. A reply
 * containing "true" writes the new password back to preferences and closes the screen, so later
 * changes compare against it.
 */
package com.pelvera.zhengwu.settings;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvera.zhengwu.BaseActivity;
import com.pelvera.zhengwu.MyApplication;
import com.pelvera.zhengwu.MyApplicationApi;
import com.pelvera.zhengwu.R;
import com.example.lchaobase.BaseApplication;
import com.example.lchaobase.utils.PreferencesUtils;
import com.valnevex.lib.baseworld.sync.http.AsyncHttpClient;
import com.valnevex.lib.baseworld.sync.http.AsyncHttpResponseHandler;
import com.valnevex.lib.baseworld.sync.http.RequestParams;

public class SettingsChangePWAty extends BaseActivity {
    private TextView phoneNum;
    private EditText passOld, passOne, passTwo;
    /**
     * Snapshots of the stored values, taken once in onCreate; save compares the typed old password
     * against password.
     */
    private String phone, password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_change_pw);
        phoneNum = (TextView) findViewById(R.id.settings_changePw_phoneNum);
        passOld = (EditText) findViewById(R.id.settings_changePw_old);
        passOne = (EditText) findViewById(R.id.settings_changePw_one);
        passTwo = (EditText) findViewById(R.id.settings_changePw_two);
        phone = PreferencesUtils.getStringPreference(this, "UserInfo",
                "userName", "");
        password = PreferencesUtils.getStringPreference(this, "UserInfo",
                "password", "");
        phoneNum.setText("用户名：" + phone);
    }

    /**
     * Takes the clicked view so it can be disabled for the life of the request.
     */
    public void save(final View v) {
        // Checks run top to bottom and only the first failure is reported; for example, with a
        // correct old password, a new "ab12" fails the length check before the character check is
        // reached.
        if (TextUtils.isEmpty(passOld.getText())) {
            Toast.makeText(getApplicationContext(), "旧密码不可为空",
                    Toast.LENGTH_SHORT).show();
            passOld.setError("不可为空");
            passOld.requestFocus();
        } else if (!passOld.getText().toString().equals(password)) {
            Toast.makeText(getApplicationContext(), "旧密码输入错误",
                    Toast.LENGTH_SHORT).show();
            passOld.setError("旧密码输入错误");
            passOld.requestFocus();
        } else if (passOne.getText().toString().equals("")) {
            Toast.makeText(getApplicationContext(), "新密码不可为空",
                    Toast.LENGTH_SHORT).show();
            passOne.setError("不可为空");
            passOne.requestFocus();
        } else if (passOne.getText().toString().length() < 6
                || passOne.getText().toString().length() > 12) {
            Toast.makeText(getApplicationContext(), "密码长度不正确",
                    Toast.LENGTH_SHORT).show();
            passOne.setError("密码长度不正确");
            passOne.requestFocus();
        } else if (!passOne.getText().toString().matches("^[A-Za-z0-9]+$")) {
            Toast.makeText(getApplicationContext(), "密码只能是数字或字母",
                    Toast.LENGTH_SHORT).show();
            passOne.setError("密码只能是数字或字母");
            passOne.requestFocus();
        } else if (passTwo.getText().toString().equals("")) {
            Toast.makeText(getApplicationContext(), "确认密码不可为空",
                    Toast.LENGTH_SHORT).show();
            passTwo.setError("不可为空");
            passTwo.requestFocus();
        } else if (!passOne.getText().toString()
                .equals(passTwo.getText().toString())) {
            Toast.makeText(getApplicationContext(), "两次输入的密码不一致",
                    Toast.LENGTH_SHORT).show();
            passTwo.setError("两次输入的密码不一致");
            passTwo.requestFocus();
        } else if (BaseApplication.mNetWorkState == 0) {
            Toast.makeText(getApplicationContext(), "无可用网络连接",
                    Toast.LENGTH_SHORT).show();
        } else {
            // Disabled so repeated taps cannot send duplicate requests; onFinish re-enables it.
            v.setEnabled(false);
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            params.put("mobile", phone);
            // Re-reads the stored password, which equals the typed old password since an earlier
            // branch required that.
            params.put("password", PreferencesUtils.getStringPreference(this,
                    "UserInfo", "password", ""));
            params.put("psd", passOne.getText().toString());
            params.put("sourceId", MyApplication.SOURCE_ID);
            client.post(MyApplicationApi.CHANGE_PW, params,
                    new AsyncHttpResponseHandler() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onSuccess(String content) {
                            // Success is judged by the substring "true" anywhere in the body, not
                            // by parsing it.
                            if (content.contains("true")) {
                                // The stored password is updated so the next change compares
                                // against the new value.
                                PreferencesUtils.setStringPreferences(SettingsChangePWAty.this, "UserInfo",
                                        "password", passOne.getText().toString());
                                Toast.makeText(getApplicationContext(),
                                        "密码修改成功", Toast.LENGTH_SHORT).show();
                                finish();
                            } else {
                                Toast.makeText(getApplicationContext(),
                                        "抱歉,密码修改失败", Toast.LENGTH_SHORT)
                                        .show();
                            }
                        }

                        @Override
                        public void onFailure(Throwable error) {
                            // A transport failure only shows a toast; the form stays open with its
                            // input intact.
                            Toast.makeText(getApplicationContext(), "用户名修改失败",
                                    Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onFinish() {
                            // Runs after both success and failure, so the button becomes usable
                            // again if the screen stays open.
                            v.setEnabled(true);
                        }
                    });
        }
    }

    /**
     * Closes the screen without saving; backPress below does the same.
     */
    public void cancel(View v) {
        finish();
    }

    public void backPress(View v) {
        finish();
    }
}
