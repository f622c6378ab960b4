/*
 * Shows rows for one query date fetched from MyApplicationApi.SFINANCE, using the "title" and
 * "date" extras of the launching Intent. onCreate binds an empty list to a SimpleAdapter and posts
 * the date. The callback then turns each "itemList" entry into a map with the adapter's three
 * keys, appends it and refreshes the list. Failures and empty results surface only as toasts.
 */
package com.pelvera.zhengwu.economy.search;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvera.zhengwu.MyApplicationApi;
import com.pelvera.zhengwu.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFinanceActivity extends Activity {
	private TextView title;
	private ListView content;
	
	
	private FinalHttp fh = new FinalHttp();
	private ProgressDialog pd;
	private SimpleAdapter mAdapter;
	/**
	 * Starts empty and only grows: each onSuccess appends entries and nothing removes them.
	 */
	private ArrayList<Map<String, String>> mListItems;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.economy_search_gdp_activity);
		
		title =(TextView)findViewById(R.id.economy_search_result_title);
		title.setText(this.getIntent().getStringExtra("title"));
		
		content =(ListView)findViewById(R.id.economy_search_result_list);
		
		pd = new ProgressDialog(SearchFinanceActivity.this);
		
		mListItems = new ArrayList<Map<String, String>>(); 
		// "period", "czsr" and "czzc" map in order to text1, text2 and text3 of
		// economy_finance_item.
		mAdapter = new SimpleAdapter(this, mListItems, R.layout.economy_finance_item,     
                                   new String[] {"period", "czsr", "czzc"},      
                                   new int[] {R.id.text1, R.id.text2, R.id.text3}); 
		
		content.setAdapter(mAdapter);
		
		AjaxParams param = new AjaxParams();
		param.put("queryDate", this.getIntent().getStringExtra("date"));
		fh.post(MyApplicationApi.SFINANCE, param,new AjaxCallBack<Object>(){
			@Override
			public void onFailure(Throwable t, String strMsg) {
				super.onFailure(t, strMsg);
				// This long toast uses the application context, unlike the toasts in onSuccess,
				// which use the activity.
				pd.cancel();
				Toast.makeText(SearchFinanceActivity.this.getApplicationContext(),
						"数据加载失败", Toast.LENGTH_LONG)
						.show();
			}
			@Override
			public void onStart(){
				super.onStart();
				pd.show();
			}
			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				pd.cancel();
				try{
					JSONArray ja = new JSONObject(t.toString()).getJSONArray("itemList");					
					if(ja.length() > 0){
						for(int i = 0;i<ja.length();i++){
							JSONObject jb = ja.getJSONObject(i);
							// One map per array item, keyed exactly as the adapter's key array; a
							// missing key throws JSONException and stops the loop.
							Map tmp = new HashMap();
							tmp.put("period",  jb.get("period"));
							tmp.put("czsr", jb.get("czsr"));
							tmp.put("czzc", jb.get("czzc"));
							mListItems.add(tmp);
						}
					}else{
						if(SearchFinanceActivity.this!=null){
							Toast.makeText(SearchFinanceActivity.this, "对不起，未查询到相关数据", Toast.LENGTH_SHORT).show();
						}
					}
				}catch(JSONException e){
					e.printStackTrace();
					if(SearchFinanceActivity.this!=null){
						Toast.makeText(SearchFinanceActivity.this, "获取数据失败.", Toast.LENGTH_SHORT).show();
					}
				}
				mAdapter.notifyDataSetChanged();
			}
			
		});
		
	}
	
	/**
	 * Closes the screen, and the View parameter gives it the shape of a click handler.
	 */
	public void backPress(View v){
		this.finish();
	}
}
