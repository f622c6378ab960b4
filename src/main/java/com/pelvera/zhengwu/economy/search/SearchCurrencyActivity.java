/*
 * Loads rows for the Intent's "date" extra from MyApplicationApi.SCURRENCY and lists them under
 * the Intent's "title". onCreate wires an empty list into a SimpleAdapter before posting, so the
 * callback only has to append maps and call notifyDataSetChanged. A progress dialog is shown when
 * the request starts and cancelled on success or failure.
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

public class SearchCurrencyActivity extends Activity {
	private TextView title;
	private ListView content;
	
	
	private FinalHttp fh = new FinalHttp();
	private ProgressDialog pd;
	private SimpleAdapter mAdapter;
	/**
	 * Backing data for mAdapter, which reads this same list, so appending to it and then notifying
	 * is enough to update the ListView.
	 */
	private ArrayList<Map<String, String>> mListItems;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.economy_search_gdp_activity);
		
		title =(TextView)findViewById(R.id.economy_search_result_title);
		title.setText(this.getIntent().getStringExtra("title"));
		
		content =(ListView)findViewById(R.id.economy_search_result_list);
		
		pd = new ProgressDialog(SearchCurrencyActivity.this);

		mListItems = new ArrayList<Map<String, String>>(); 
		// Seven keys fill text1 to text7 by position, and onSuccess must put these same keys into
		// each map.
		mAdapter = new SimpleAdapter(this, mListItems, R.layout.economy_currency_item,     
                                   new String[] {"period", "ltzxjjdz", "ltzxjtbzz","xyhbyejdz","xyhbyetbzz","gyhbyejdz","gyhbyetbzz"},      
                                   new int[] {R.id.text1, R.id.text2, R.id.text3,R.id.text4,R.id.text5,R.id.text6,R.id.text7}); 
		
		content.setAdapter(mAdapter);

		AjaxParams param = new AjaxParams();
		param.put("queryDate", this.getIntent().getStringExtra("date"));
		fh.post(MyApplicationApi.SCURRENCY, param,new AjaxCallBack<Object>(){
			@Override
			public void onFailure(Throwable t, String strMsg) {
				super.onFailure(t, strMsg);
				// Cancelling here as well as in onSuccess keeps the dialog from staying up after a
				// failed request.
				pd.cancel();
				Toast.makeText(SearchCurrencyActivity.this.getApplicationContext(),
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
					// An empty array adds nothing and shows the no-data toast, and the list is
					// still refreshed below.
					if(ja.length() > 0){
						for(int i = 0;i<ja.length();i++){
							JSONObject jb = ja.getJSONObject(i);
							Map tmp = new HashMap();
							// jb.get throws JSONException if a key is missing, which ends the loop
							// at that item while earlier rows are kept.
							tmp.put("period",  jb.get("period"));
							tmp.put("ltzxjjdz", jb.get("ltzxjjdz"));
							tmp.put("ltzxjtbzz", jb.get("ltzxjtbzz"));
							tmp.put("xyhbyejdz", jb.get("xyhbyejdz"));
							tmp.put("xyhbyetbzz", jb.get("xyhbyetbzz"));
							tmp.put("gyhbyejdz", jb.get("gyhbyejdz"));
							tmp.put("gyhbyetbzz", jb.get("gyhbyetbzz"));
							mListItems.add(tmp);
						}
					}else{
						if(SearchCurrencyActivity.this!=null){
							Toast.makeText(SearchCurrencyActivity.this, "对不起，未查询到相关数据", Toast.LENGTH_SHORT).show();
						}
					}
				}catch(JSONException e){
					e.printStackTrace();
					if(SearchCurrencyActivity.this!=null){
						Toast.makeText(SearchCurrencyActivity.this, "获取数据失败.", Toast.LENGTH_SHORT).show();
					}
				}
				// Called on every success path, including after a parse error, so partly added
				// rows are drawn.
				mAdapter.notifyDataSetChanged();
			}
			
		});
		
	}
	
	public void backPress(View v){
		this.finish();
	}
}
