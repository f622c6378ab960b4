/*
 * Edits a notice and either test-sends it to typed phone numbers or saves it on the server. Title
 * and content are prefilled from intent extras, and a non-empty id extra ties both requests to an
 * existing notice. testSend checks the title and phone list before posting to NOTICE_PUBLISH, then
 * opens NoticeOKSendActivity with the id the server returns. save needs only a title and closes
 * the screen once any reply arrives. Both requests share one progress dialog, shown in onStart and
 * cancelled in each reply path.
 */
package com.pelvera.zhengwu.shoujibao;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.pelvera.zhengwu.BaseActivity;
import com.pelvera.zhengwu.MyApplication;
import com.pelvera.zhengwu.MyApplicationApi;
import com.pelvera.zhengwu.R;
import com.example.lchaobase.utils.PreferencesUtils;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

public class NoticeNewActivity extends BaseActivity {
	private EditText title;
	private EditText content;
	private EditText phoneNum;
	private FinalHttp fh = new FinalHttp();
	private ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notice_new_activity);
		pd = new ProgressDialog(this);
		title = (EditText) findViewById(R.id.notice_new_title);
		title.setText(getIntent().getStringExtra("title"));
		content = (EditText) findViewById(R.id.notice_new_content);
		content.setText(getIntent().getStringExtra("content"));
		phoneNum = (EditText) findViewById(R.id.notice_new_phone_num);
	}

	/**
	 * 试发通知
	 * 
	 * @param v
	 */
	public void testSend(View v) {
		// Checks run in order and only the first failing field gets an error, so a blank title
		// hides any phone problem until it is filled.
		if (title.getText().toString().trim().equals("")) {
			title.setError("通知标题不能为空");
		} else if (phoneNum.getText().toString().trim().equals("")) {
			phoneNum.setError("手机号码不能为空");
		} else if (hasInvalidPhone(phoneNum.getText().toString().trim())) {
			phoneNum.setError("手机号不合规则");
		} else {
			AjaxParams params = new AjaxParams();
			params.put("telephones", phoneNum.getText().toString().trim());
			params.put("mobile", PreferencesUtils.getStringPreference(this, "UserInfo", "userName", ""));
			
			params.put("title", title.getText().toString().trim());
			params.put("content", content.getText().toString().trim());
			
			params.put("deptNo", PreferencesUtils.getStringPreference(this, "UserInfo", "deptNo", ""));
			params.put("sourceId", MyApplication.SOURCE_ID);
			// The launching intent must carry an id extra, since getStringExtra returns null
			// without it and equals would throw; an empty id means no noticeId is sent.
			if(!getIntent().getStringExtra("id").equals(""))params.put("noticeId",getIntent().getStringExtra("id"));
			
			fh.post(MyApplicationApi.NOTICE_PUBLISH, params, new AjaxCallBack<Object>() {
				@Override
				public void onFailure(Throwable t, String strMsg) {
					super.onFailure(t, strMsg);
					pd.cancel();
					Toast.makeText(getApplicationContext(), "通知试发失败", Toast.LENGTH_LONG).show();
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
					try {
						JSONObject json = new JSONObject(t.toString());
						Toast.makeText(getApplicationContext(), "通知试发成功", Toast.LENGTH_LONG).show();
						Intent in = new Intent(NoticeNewActivity.this,NoticeOKSendActivity.class);
						in.putExtra("title", title.getText().toString().trim());
						in.putExtra("content", content.getText().toString().trim());
						// The server's result field becomes the id for the next screen; this
						// activity finishes before starting it, so back does not return to the
						// edit form.
						in.putExtra("id", json.getString("result"));
						NoticeNewActivity.this.finish();
						startActivity(in);
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(getApplicationContext(), "通知试发失败", Toast.LENGTH_LONG).show();
					}
				}
			});

		}
	}

	/**
	 * 保存
	 * @param v
	 */
	public void save(View v) {
		if (title.getText().toString().trim().equals("")) {
			title.setError("通知标题不能为空");
		} else {
			AjaxParams params = new AjaxParams();
			params.put("mobile", PreferencesUtils.getStringPreference(this, "UserInfo", "userName", ""));
			params.put("title", title.getText().toString().trim());
			params.put("content", content.getText().toString().trim());
			params.put("deptNo", PreferencesUtils.getStringPreference(this, "UserInfo", "deptNo", ""));
			params.put("deptName", PreferencesUtils.getStringPreference(this, "UserInfo", "deptName", ""));
			if(!getIntent().getStringExtra("id").equals(""))params.put("noticeId",getIntent().getStringExtra("id"));
			fh.post(MyApplicationApi.NOTICE_SAVE, params, new AjaxCallBack<Object>() {
				@Override
				public void onFailure(Throwable t, String strMsg) {
					super.onFailure(t, strMsg);
					pd.cancel();
					Toast.makeText(getApplicationContext(), "通知保存失败", Toast.LENGTH_LONG).show();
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
					// Any reply whose text contains success anywhere counts as saved; the screen
					// closes after either toast, while a network failure keeps it open for another
					// try.
					if (t.toString().contains("success"))
						Toast.makeText(getApplicationContext(), "通知保存成功", Toast.LENGTH_LONG).show();
					else
						Toast.makeText(getApplicationContext(), "通知保存失败", Toast.LENGTH_LONG).show();
					NoticeNewActivity.this.finish();
				}
			});
		}
	}
	/**
	 * 验证手机号是否合规则
	 * 
	 * @param num
	 * @return 返回false为合规则
	 */
	public boolean hasInvalidPhone(String num) {
		// Full-width commas are turned into ASCII ones so both separators split the list, and each
		// piece must be exactly eleven digits. For example 12345678901,123 fails on 123 and
		// returns true, and 12345678901, 12345678902 also fails because the inner space stays. A
		// trailing comma passes, since split drops trailing empty pieces, but a leading or doubled
		// comma leaves an empty piece that fails.
		String[] numbers = num.replace("，", ",").split(",");
		for (int i = 0; i < numbers.length; i++) {
			if (!numbers[i].matches("^\\d{11}$")) {
				return true;
			}
		}
		return false;
	}



	public void backPress(View v) {
		this.finish();
	}
}
