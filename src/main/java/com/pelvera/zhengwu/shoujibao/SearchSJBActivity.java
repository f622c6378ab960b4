/*
 * Lets the user choose a start and an end date with two date pickers, and both labels start at
 * today's date in yyyy-MM-dd form. Each picker writes the chosen day into its own Calendar and
 * label. doSearch compares the two Calendars and, if the start is not later than the end, opens
 * SearchResultActivity with both label texts as extras.
 */
package com.pelvera.zhengwu.shoujibao;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvera.zhengwu.R;

import java.util.Calendar;

public class SearchSJBActivity extends FragmentActivity{
	/**
	 * Both calendars are created at field initialization, so the time-of-day fields they get then
	 * are kept by each later set(year, month, day).
	 */
	private Calendar startCal = Calendar.getInstance();
	private Calendar endCal = Calendar.getInstance();
	private TextView startDate;
	private TextView endDate;
	private DatePickerDialog startPicker;
	private DatePickerDialog endPicker;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sjb_search_activity);
		
		startDate = (TextView) findViewById(R.id.sjb_search_start_date);
		endDate = (TextView) findViewById(R.id.sjb_search_end_date);
		startPicker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener(){
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				// The DatePicker month is zero-based, which matches Calendar's month field, so the
				// value is passed through unchanged.
				startCal.set(year, monthOfYear, dayOfMonth);
				startDate.setText(DateFormat.format("yyyy-MM-dd", startCal));
			}
		}, startCal.get(Calendar.YEAR), startCal.get(Calendar.MONTH), startCal.get(Calendar.DAY_OF_MONTH));
		
		endPicker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener(){
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				endCal.set(year, monthOfYear, dayOfMonth);
				endDate.setText(DateFormat.format("yyyy-MM-dd", endCal));
			}
		}, endCal.get(Calendar.YEAR), endCal.get(Calendar.MONTH), endCal.get(Calendar.DAY_OF_MONTH));
		
		startDate.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				startPicker.show();
			}
		});
		
		endDate.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				endPicker.show();
			}
		});
		
		startDate.setText(DateFormat.format("yyyy-MM-dd", endCal));
		endDate.setText(DateFormat.format("yyyy-MM-dd", endCal));
	}
	public void backPress(View v) {
		finish();
	}
	
	public void doSearch(View v){
		// If both dates are the same day, the check still passes, either through before, because
		// startCal got the earlier creation time, or through equals.
		if(startCal.before(endCal) || startCal.equals(endCal)){
			Intent in = new Intent(SearchSJBActivity.this, SearchResultActivity.class);
			// The labels are sent rather than the Calendars; they change only through the pickers,
			// so they stay in step with startCal and endCal.
			in.putExtra("startDate", startDate.getText());
			in.putExtra("endDate", endDate.getText());
			startActivity(in);
		}else{
		  Toast.makeText(getApplicationContext(), "日期选择有误", Toast.LENGTH_LONG).show();
		}
	}
}
