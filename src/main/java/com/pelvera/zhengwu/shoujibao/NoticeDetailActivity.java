/*
 * Loads one notice by id for the signed-in user and shows its send time, content and title.
 * onCreate posts the stored user name and the intent's id extra to NOTICE_CONTENT. The callback
 * shows a progress dialog while the request runs and fills the three text views from the reply's
 * notice object. backPress and onBackPressed both close the screen and, when the intent's isNormal
 * extra is false, reopen MainTabFrame.
 */
package com.pelvera.zhengwu.shoujibao;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvera.zhengwu.MyApplicationApi;
import com.pelvera.zhengwu.R;
import com.example.lchaobase.main.MainTabFrame;
import com.example.lchaobase.utils.PreferencesUtils;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

public class NoticeDetailActivity extends Activity {

	private TextView noticeTime;
	private TextView noticeContent;
	private TextView noticeTitle;
	private ProgressDialog pd;
	private FinalHttp fh = new FinalHttp();
	private String noticeID;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notice_detail_activity);
		noticeTime = (TextView) findViewById(R.id.notice_detail_time);
		noticeContent = (TextView) findViewById(R.id.notice_detail_content);
		noticeTitle = (TextView) findViewById(R.id.notice_detail_title);
		pd = new ProgressDialog(this);
		noticeID=getIntent().getStringExtra("id");
		AjaxParams param = new AjaxParams();
		// An absent stored user name is sent as an empty string rather than left out.
		param.put("mobile", PreferencesUtils.getStringPreference(this, "UserInfo", "userName", ""));
		param.put("noticeId", noticeID);
		fh.post(MyApplicationApi.NOTICE_CONTENT, param, new AjaxCallBack<Object>() {
			@Override
			public void onFailure(Throwable t, String strMsg) {
				super.onFailure(t, strMsg);
				pd.cancel();
				Toast.makeText(getApplicationContext(), "数据加载失败", Toast.LENGTH_LONG).show();
			}
			@Override
			public void onStart() {
				super.onStart();
				// onStart shows the dialog before the request goes out, and both onFailure and
				// onSuccess cancel it first, so it never outlives the reply.
				pd.show();
			}
			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				pd.cancel();
				
				try {
					// Any missing key throws before the later fields are set, so the fields set
					// before it keep the reply's values, the rest stay as the layout left them and
					// the failure is shown.
					JSONObject jb = new JSONObject(t.toString()).getJSONObject("notice");
					noticeTime.setText(jb.getString("sendTime"));
					noticeContent.setText(jb.getString("content"));
					noticeTitle.setText(jb.getString("title"));
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), "数据加载失败", Toast.LENGTH_LONG).show();
				}
			}
		});
	}
	
	
	/**
	 * Handler for the back control in the layout; isNormal defaults to true, so an intent without
	 * it only finishes this screen. With isNormal false, CLEAR_TOP brings an existing MainTabFrame
	 * in the task to the top and finishes the activities above it.
	 */
	public void backPress(View v){
		if(this.getIntent().getBooleanExtra("isNormal", true)){
			this.finish();
		}else{
			this.finish();
			Intent in  = new Intent(this,MainTabFrame.class);
			in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(in);
		}
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed finishes this activity first; the MainTabFrame launch after it
		// mirrors the false branch of backPress.
		super.onBackPressed();
		if(!this.getIntent().getBooleanExtra("isNormal", true)){
			Intent in  = new Intent(this,MainTabFrame.class);
			in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(in);
		}
	}
}
