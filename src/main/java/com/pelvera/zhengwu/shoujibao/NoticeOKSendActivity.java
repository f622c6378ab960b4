/*
 * Lets the user pick recipients from two contact lists fetched from the server, then posts the
 * notice passed in through the Intent to every picked number. Each select method fetches its list
 * once, builds a multi-choice dialog from it and caches that dialog, so later taps reopen it with
 * the earlier ticks kept. Tick changes update both a per-row isChecked flag and a running counter.
 * OKSend uses the counters to decide whether anything is picked and reads the flags to build the
 * number list. One ProgressDialog is shared by all three requests.
 */
package com.pelvera.zhengwu.shoujibao;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvera.zhengwu.BaseActivity;
import com.pelvera.zhengwu.MyApplication;
import com.pelvera.zhengwu.MyApplicationApi;
import com.pelvera.zhengwu.R;
import com.example.lchaobase.utils.PreferencesUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticeOKSendActivity extends BaseActivity {

	/**
	 * title and content echo the Intent extras; department shows the combined count of picked
	 * contacts after either dialog is confirmed.
	 */
	private TextView title, department, content;

	private FinalHttp fh = new FinalHttp();
	/**
	 * Each row map holds mobileName, mobileNumber and a Boolean isChecked. Row order matches the
	 * dialog rows, which the tick listeners rely on.
	 */
	private ArrayList<Map<String, Object>> deptListItems = new ArrayList<Map<String, Object>>(); // 部门通讯列表数据
	private ArrayList<Map<String, Object>> myListItems = new ArrayList<Map<String, Object>>(); // 我的通讯录列表数据
	/**
	 * Null until a fetch returns a non-empty list, so after a failed or empty fetch the next tap
	 * requests again.
	 */
	private AlertDialog deptAD, myAD; // 部门通讯录和我的通讯录列表弹框
	/**
	 * Kept in step with the isChecked flags by the tick listeners. Reused dialogs keep their
	 * ticks, so the counts stay valid across reopenings.
	 */
	private int deptContactNum = 0; // 部门通讯列表选中记录个数
	private int myContactNum = 0; // 我的通讯录选中记录个数

	private ProgressDialog pd; // 网络请求时等待动画

	private String noticeID;

	@Override
	protected void onCreate(Bundle savedInstanceState) { // 初始化
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notice_ok_send_activity);

		pd = new ProgressDialog(this);

		title = (TextView) findViewById(R.id.notice_OKSend_title);
		title.setText(getIntent().getStringExtra("title"));

		content = (TextView) findViewById(R.id.notice_OKSend_content);
		content.setText(getIntent().getStringExtra("content"));

		department = (TextView) findViewById(R.id.notice_OKSend_department);
		
		// Held for OKSend's noticeId parameter; title and content are read again from the Intent
		// at send time instead.
		noticeID = getIntent().getStringExtra("id");
	}

	/**
	 * Wired to a view click. The first call posts the phone number and department number from the
	 * stored UserInfo preferences, each defaulting to an empty string.
	 */
	public void selectDeptContacts(View v) { // 选择部门通讯录联系人

		// The cached dialog is reshown instead of refetching, so changes to the server list are
		// not seen until the Activity is recreated.
		if (deptAD != null) {
			deptAD.show();
		} else {// 根据用户名和单位编号获取部门通讯录数据
			AjaxParams param = new AjaxParams();
			param.put("mobile", PreferencesUtils.getStringPreference(
					NoticeOKSendActivity.this, "UserInfo", "userName", ""));
			param.put("deptNo", PreferencesUtils.getStringPreference(
					NoticeOKSendActivity.this, "UserInfo", "deptNo", ""));

			fh.post(MyApplicationApi.DEPT_CONTACTS, param, new AjaxCallBack<Object>() {

				@Override
				public void onFailure(Throwable t, String strMsg) { 
					super.onFailure(t, strMsg);
					Toast.makeText(getApplicationContext(), "获取数据失败.", Toast.LENGTH_SHORT)
							.show();
					pd.cancel();
				}

				@Override
				public void onStart() { 
					super.onStart();
					pd.show();
				}

				@Override
				public void onSuccess(Object t) { 
					super.onSuccess(t);

					// Cancelled before parsing so the spinner closes on every success path,
					// including null, empty or malformed replies.
					pd.cancel();

					if (t == null) {
						Toast.makeText(getApplicationContext(), "获取数据失败.", Toast.LENGTH_SHORT)
								.show();
					} else {

						try {
							JSONObject jsonObject = new JSONObject(String.valueOf(t));
							// getJSONArray throws JSONException when itemList is missing or not an
							// array, which lands in the catch below. getString throws the same way
							// on a row without mobileName or mobileNumber.
							JSONArray ja = jsonObject.getJSONArray("itemList");
							if (ja.length() > 0) {
								deptListItems.clear();
								for (int i = 0; i < ja.length(); i++) {
									JSONObject jb = ja.getJSONObject(i);
									Map<String, Object> tmp = new HashMap<String, Object>();
									tmp.put("mobileName",
											jb.getString("mobileName"));
									tmp.put("mobileNumber",
											jb.getString("mobileNumber"));
									// Each row starts unticked, matching the null checked-items
									// array passed to the dialog, so flags and dialog state agree
									// from the start.
									tmp.put("isChecked", false);
									deptListItems.add(tmp);
								}

								String[] contactNames = new String[deptListItems
										.size()];
								for (int i = 0; i < deptListItems.size(); i++) {
									contactNames[i] = (String) deptListItems.get(i)
											.get("mobileName");
								}

								// Built and shown in one chain and stored, so this same instance,
								// with its tick state, is what later taps reopen.
								deptAD = new AlertDialog.Builder(
										NoticeOKSendActivity.this)
										.setTitle("选择通讯录")
										// 设置对话框标题
										.setMultiChoiceItems(contactNames, null,
												new DialogInterface.OnMultiChoiceClickListener() { // 设置列表显示，注意设置了列表显示就不要设置内容

													@Override
													public void onClick(
															DialogInterface dialog,
															int which,
															boolean isChecked) {

														// which is the row index in contactNames, and contactNames
														// was filled in the same order as deptListItems, so
														// the same index marks the matching contact.
														deptListItems
																.get(which)
																.put("isChecked",
																		isChecked);
														// For example, ticking two rows and then unticking
														// one leaves deptContactNum at 1.
														if (isChecked) {
															deptContactNum += 1;
														} else {
															deptContactNum -= 1;
														}
													}
												})
										.setPositiveButton(
												"确定",
												new DialogInterface.OnClickListener() { // 设置确定按钮

													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														dialog.dismiss();
														// The label sums both lists, so confirming either
														// dialog shows the total; 2 department picks plus 3
														// personal picks gives 5.
														department
																.setText("已添加"
																		+ (deptContactNum + myContactNum)
																		+ "个联系人");
													}
												}).show();
							} else {
								Toast.makeText(getApplicationContext(),
										"部门通讯录为空", Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(getApplicationContext(), "获取数据失败.",
									Toast.LENGTH_SHORT).show();
						}

					}
				}

			});
		}
	}

	/**
	 * Same flow as selectDeptContacts against the personal contacts endpoint, filling myListItems,
	 * myAD and myContactNum instead.
	 */
	public void selectMyContacts(View v) { // 选择我的通讯录联系人
		if (myAD != null) {
			myAD.show();
		} else {// 根据用户名和单位编号获取我的通讯录数据
			AjaxParams param = new AjaxParams();
			param.put("mobile", PreferencesUtils.getStringPreference(
					NoticeOKSendActivity.this, "UserInfo", "userName", ""));
			param.put("deptNo", PreferencesUtils.getStringPreference(
					NoticeOKSendActivity.this, "UserInfo", "deptNo", ""));

			fh.post(MyApplicationApi.MY_CONTACTS, param, new AjaxCallBack<Object>() {

				@Override
				public void onFailure(Throwable t, String strMsg) { 
					super.onFailure(t, strMsg);
					Toast.makeText(getApplicationContext(), "获取数据失败.", Toast.LENGTH_SHORT)
							.show();
					pd.cancel();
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

					if (t == null) {
						Toast.makeText(getApplicationContext(), "获取数据失败.", Toast.LENGTH_SHORT)
								.show();
					} else {

						try {
							JSONObject jsonObject = new JSONObject(String.valueOf(t));
							JSONArray ja = jsonObject.getJSONArray("itemList");
							if (ja.length() > 0) {
								myListItems.clear();
								for (int i = 0; i < ja.length(); i++) {
									JSONObject jb = ja.getJSONObject(i);
									Map<String, Object> tmp = new HashMap<String, Object>();
									tmp.put("mobileName",
											jb.getString("mobileName"));
									tmp.put("mobileNumber",
											jb.getString("mobileNumber"));
									tmp.put("isChecked", false);
									myListItems.add(tmp);
								}

								String[] contactNames = new String[myListItems
										.size()];
								for (int i = 0; i < myListItems.size(); i++) {
									contactNames[i] = (String) myListItems.get(i)
											.get("mobileName");
								}

								myAD = new AlertDialog.Builder(
										NoticeOKSendActivity.this)
										.setTitle("选择通讯录")
										// 设置对话框标题
										.setMultiChoiceItems(contactNames, null,
												new DialogInterface.OnMultiChoiceClickListener() { // 设置列表显示，注意设置了列表显示就不要设置内容

													@Override
													public void onClick(
															DialogInterface dialog,
															int which,
															boolean isChecked) {

														// The row index matches myListItems because contactNames
														// was filled from it in the same order.
														myListItems.get(which)
																.put("isChecked",
																		isChecked);
														if (isChecked) {
															myContactNum += 1;
														} else {
															myContactNum -= 1;
														}
													}
												})
										.setPositiveButton(
												"确定",
												new DialogInterface.OnClickListener() { // 设置确定按钮

													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														dialog.dismiss();
														department
																.setText("已添加"
																		+ (deptContactNum + myContactNum)
																		+ "个联系人");
													}
												}).show();
							} else {
								Toast.makeText(getApplicationContext(),
										"部门通讯录为空", Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(getApplicationContext(), "获取数据失败.",
									Toast.LENGTH_SHORT).show();
						}

					}
				}

			});
		}
	}

	public void OKSend(View v) { // 确定并发送

		// Guarded by the counters rather than the flags; both are changed together in the tick
		// listeners, so they agree.
		if ((deptContactNum + myContactNum) > 0) {
			AjaxParams params = new AjaxParams();
			// Numbers from both lists are appended in list order, each followed by a comma.
			// Picking A from the department list and B from the personal one yields "A,B,". A
			// number ticked in both lists appears twice.
			String mobiles = "";
			for (int i = 0; i < deptListItems.size(); i++) {
				// The cast is unboxed; every row was given a Boolean isChecked when parsed, so no
				// null reaches it.
				if ((Boolean) deptListItems.get(i).get("isChecked")) {
					mobiles += deptListItems.get(i).get("mobileNumber") + ",";
				}
			}
			
			for (int i = 0; i < myListItems.size(); i++) {
				if ((Boolean) myListItems.get(i).get("isChecked")) {
					mobiles += myListItems.get(i).get("mobileNumber") + ",";
				}
			}
			
			params.put("mobile", mobiles);
			params.put("title", getIntent().getStringExtra("title"));
			params.put("content", getIntent().getStringExtra("content"));
			params.put("noticeId", noticeID);
			params.put("sourceId", MyApplication.SOURCE_ID);
			
			// The shared ProgressDialog is shown in onStart and cancelled in both outcomes.
			fh.post(MyApplicationApi.NOTICE_SEND, params, new AjaxCallBack<Object>() {

				@Override
				public void onFailure(Throwable t, String strMsg) { 
					super.onFailure(t, strMsg);
					pd.cancel();
					Toast.makeText(getApplicationContext(), "正式发送失败", Toast.LENGTH_LONG).show();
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
					Toast.makeText(getApplicationContext(), "正式发送成功!", Toast.LENGTH_LONG).show();
					// The Activity closes only on success. On failure it stays open with the picks
					// intact, so the user can press send again.
					NoticeOKSendActivity.this.finish();
				}
				
				
			});
		} else {
			Toast.makeText(getApplicationContext(), "请选择通讯录", Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Leaves without sending; nothing is posted here.
	 */
	public void backPress(View v) {
		finish();
	}
}
