/*
 * Looks up a person by mobile number on the server and shows their name, mobile and company. The
 * lookup sends the stored login user name and the "mobile" extra from the launching intent. A
 * non-cancelable progress dialog stays up while the request runs. Each successful lookup raises a
 * counter persisted under "you_time", and the handler shows the new count in tv_ytime. If the
 * response cannot be read, a dialog finishes the activity with result 123654, which InsertActivity
 * watches for.
 */
package com.pelvera.zbar.scan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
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

public class InfoActivity extends Activity {
	private TextView name, phone, company,tv_ytime,tv_alltime;
	/**
	 * Loaded from preferences in onCreate, raised after each parsed response, then written back;
	 * it is stored as a long and cast to int on load.
	 */
	private static int youtime;
	private FinalHttp fh;
	private ProgressDialog pd;
	/**
	 * Built while the activity is being constructed on the main thread, so handleMessage runs
	 * there and may touch tv_ytime; the count arrives in msg.obj and is turned into text by
	 * concatenating "".
	 */
	private Handler handler=new Handler(){
		public void handleMessage(android.os.Message msg) {
			msg.what=1;
			tv_ytime.setText(msg.obj+"");
		};
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);

		name = (TextView) findViewById(R.id.aty_info_name);
		phone = (TextView) findViewById(R.id.aty_info_phone);
		company = (TextView) findViewById(R.id.aty_info_ID);
		tv_ytime = (TextView) findViewById(R.id.tv_ytime);
		tv_alltime = (TextView) findViewById(R.id.tv_alltime);
		// Defaults to 0 when the key is absent, so the first successful lookup shows 1.
		youtime=(int) PreferencesUtils.getLongPreference(getApplicationContext(), "UserInfo", "you_time", 0l);
        pd=new ProgressDialog(this);
		pd.setMessage("数据加载中");
		// The user cannot dismiss it during the request; only onFailure and onSuccess remove it.
		pd.setCancelable(false);
        fh=new FinalHttp();
        AjaxParams param=new AjaxParams();
        param.put("userName", PreferencesUtils.getStringPreference(this, "UserInfo", "userName", ""));
        param.put("mobile", getIntent().getStringExtra("mobile"));
        // Asynchronous: onStart shows the dialog, then exactly one of onFailure or onSuccess
        // reports the outcome.
        fh.post("http://" + MyApplication.mHost + "/wxMaxCard/wxMaxCard/scanMaxCardInfo.ce", param, new AjaxCallBack<Object>() {
			@Override
			public void onFailure(Throwable t, String strMsg) {
				super.onFailure(t, strMsg);
				pd.cancel();
				Toast.makeText(getApplicationContext(), "数据加载失败", Toast.LENGTH_LONG).show();
			}
			@Override
			public void onStart() {
				super.onStart();
				pd.show();
			}
			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				Log.d("infoAty", t.toString());
				pd.cancel();
				JSONObject result;
				try {
					// getString throws JSONException when a key is missing, so a body without
					// name, mobile or company goes to the catch block; fields set before the
					// missing key keep their text.
					result = new JSONObject(t.toString());
					name.setText("姓　　名："+result.getString("name"));
					phone.setText("手机号码："+result.getString("mobile"));
					company.setText("公司名称："+result.getString("company"));
					// Placed after the three reads, so the counter moves only when all fields
					// parsed; for example a stored 4 becomes 5, is saved, then shown.
					youtime=youtime+1;
					PreferencesUtils.setLongPreference(InfoActivity.this, "UserInfo", "you_time", youtime);
					Message msg=new Message();
					msg.what=1;
					msg.obj=youtime;
					handler.sendMessage(msg);
				} catch (JSONException e) {
					e.printStackTrace();
					AlertDialog.Builder alertBuilder=new AlertDialog.Builder(InfoActivity.this);
					alertBuilder.setCancelable(false)
					.setIcon(R.drawable.ic_dialog_alert_holo_light)
					.setTitle("提示")
					.setMessage("未找到相关信息")
					.setNegativeButton("确认", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// InsertActivity shows its not-found hint when this code comes back
							// for request code 0.
							setResult(123654);
							finish();
						}
					});
					AlertDialog alertDialog=alertBuilder.create();
					alertDialog.show();
				}
			}
		});
	}

	public void onClickScan(View v) {
		Intent in = new Intent();
		in.setClass(this, CaptureActivity.class);
		startActivity(in);
	}

	public void backPress(View v) {
		finish();
	}
}
