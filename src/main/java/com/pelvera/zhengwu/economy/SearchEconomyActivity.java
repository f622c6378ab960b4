/*
 * Lets the user pick a data category from a spinner and a date from a dialog, then opens
 * SearchResultActivity. The category's code goes in the type extra, its title in typeName, and the
 * date in yyyyMMdd. dataTitle fills the spinner and dataItem maps each title to its code. myCal
 * holds the chosen date, starting at the time the activity was created.
 */
package com.pelvera.zhengwu.economy;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvera.zhengwu.R;

import java.util.Calendar;
import java.util.HashMap;

public class SearchEconomyActivity extends FragmentActivity {

	private TextView myDate;
	private Spinner myData;
	/**
	 * Each entry needs a matching key in dataItem; otherwise the type extra sent by doSearch is
	 * null.
	 */
	private String[] dataTitle = { "GDP", "财政收支", "固定资产投资总额", "房地产开发", "社会消费品零售总额", "货币供应量", "价格指数", "外汇储备", "生活必需品市场价格", "重要生产资料市场价格", "千家零售企业销售额增长情况", "指数指标", "进出口快报概况", "利用外资情况", "对外承包工程简明统计", "对外劳务合作简明统计", "非金融类对外直接投资简明统计" };

	private HashMap<String, String> dataItem = new HashMap<String, String>();// 栏目名称--栏目编号对应
	/**
	 * Starts at the creation time, clock included. onDateSet replaces only year, month and day, so
	 * that time of day is kept.
	 */
	private Calendar myCal = Calendar.getInstance();
	private Calendar nowCal = Calendar.getInstance();

	private DatePickerDialog datePicker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.economy_search_activity);

		dataItem.put("GDP", "gdp");
		dataItem.put("财政收支", "caizheng");
		dataItem.put("固定资产投资总额", "guding");
		dataItem.put("房地产开发", "fangdichan");
		dataItem.put("社会消费品零售总额", "xiaofeipin");
		dataItem.put("货币供应量", "huobi");
		dataItem.put("价格指数", "wujia");
		dataItem.put("外汇储备", "waihui");
		dataItem.put("生活必需品市场价格", "jiage");
		dataItem.put("重要生产资料市场价格", "shenchan");
		dataItem.put("千家零售企业销售额增长情况", "distcomp");
		dataItem.put("指数指标", "index");
		dataItem.put("进出口快报概况", "importExport");
		dataItem.put("利用外资情况", "waizi");
		dataItem.put("对外承包工程简明统计", "chenbao");
		dataItem.put("对外劳务合作简明统计", "laowu");
		dataItem.put("非金融类对外直接投资简明统计", "jinrong");

		myDate = (TextView) findViewById(R.id.economy_search_date);
		myData = (Spinner) findViewById(R.id.economy_search_data);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(SearchEconomyActivity.this, android.R.layout.simple_spinner_dropdown_item, dataTitle);
		myData.setAdapter(adapter);

		// Built once, opening at myCal's date at creation. Later show() calls reuse this dialog.
		datePicker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// monthOfYear is zero-based like Calendar.MONTH, so March arrives as 2 and is
				// stored as 2.
				myCal.set(year, monthOfYear, dayOfMonth);
				myDate.setText(DateFormat.format("yyyy-MM-dd", myCal));
			}

		}, myCal.get(Calendar.YEAR), myCal.get(Calendar.MONTH), myCal.get(Calendar.DATE));

		myDate.setOnClickListener(new View.OnClickListener() {// 点击事件

					@Override
					public void onClick(View v) {
						datePicker.show();
					}
				});

		myDate.setText(DateFormat.format("yyyy-MM-dd", myCal));// 显示默认时间
	}

	// 点击返回按钮
	public void backPress(View v) {
		finish();
	}

	public void doSearch(View v) {
		// Allows only dates up to now. A later date gets the error toast instead of a search.
		nowCal = Calendar.getInstance();
		// Because myCal keeps the creation-time clock and nowCal is read later, choosing today's
		// date still passes. Tomorrow fails.
		if (myCal.before(nowCal) || myCal.equals(nowCal)) {
			Intent in = new Intent(SearchEconomyActivity.this, SearchResultActivity.class);
			in.putExtra("type", dataItem.get((String) myData.getSelectedItem()));
			in.putExtra("typeName", ((String) myData.getSelectedItem()));
			// Eight digits with no separators, year then month then day, which
			// SearchResultActivity shows in its title and posts as date.
			in.putExtra("date", DateFormat.format("yyyyMMdd", myCal));
			startActivity(in);
		} else {
			Toast.makeText(getApplicationContext(), "日期选择有误", Toast.LENGTH_LONG).show();
		}

	}
}
