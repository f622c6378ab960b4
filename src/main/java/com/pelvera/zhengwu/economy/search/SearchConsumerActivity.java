/*
 * Fetches rows for the query date passed in the launching Intent and shows them in a list.
 * onCreate binds an empty list to a SimpleAdapter, then posts the date as "queryDate" to
 * MyApplicationApi.SCONSUME. The callback shows a progress dialog while the request runs, parses
 * the reply's "itemList" array into row maps in mListItems and asks the adapter to redraw.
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

public class SearchConsumerActivity extends Activity {
	private TextView title;
	private ListView content;
	
	
	private FinalHttp fh = new FinalHttp();
	private ProgressDialog pd;
	private SimpleAdapter mAdapter;
	/**
	 * Shared by the adapter and the callback and filled only in onSuccess, so rows reach the
	 * screen only through this list followed by notifyDataSetChanged.
	 */
	private ArrayList<Map<String, String>> mListItems;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.economy_search_gdp_activity);
		
		title =(TextView)findViewById(R.id.economy_search_result_title);
		title.setText(this.getIntent().getStringExtra("title"));
		
		content =(ListView)findViewById(R.id.economy_search_result_list);
		
		pd = new ProgressDialog(SearchConsumerActivity.this);
		
		mListItems = new ArrayList<Map<String, String>>(); 
		// Keys and view ids pair by position: "period" goes to text1, "shxfplsze" to text2 and
		// "shxfplstbzz" to text3.
		mAdapter = new SimpleAdapter(this, mListItems, R.layout.economy_consumer_item,     
                                   new String[] {"period", "shxfplsze", "shxfplstbzz"},      
                                   new int[] {R.id.text1, R.id.text2, R.id.text3}); 
		
		content.setAdapter(mAdapter);
		
		AjaxParams param = new AjaxParams();
		param.put("queryDate", this.getIntent().getStringExtra("date"));
		fh.post(MyApplicationApi.SCONSUME, param,new AjaxCallBack<Object>(){
			@Override
			public void onFailure(Throwable t, String strMsg) {
				super.onFailure(t, strMsg);
				pd.cancel();
				Toast.makeText(SearchConsumerActivity.this.getApplicationContext(),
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
					// Throws JSONException when the reply is not a JSON object or has no
					// "itemList" array, which sends control to the catch below.
					JSONArray ja = new JSONObject(t.toString()).getJSONArray("itemList");					
					if(ja.length() > 0){
						for(int i = 0;i<ja.length();i++){
							JSONObject jb = ja.getJSONObject(i);
							Map tmp = new HashMap();
							tmp.put("period",  jb.get("period"));
							tmp.put("shxfplsze", jb.get("shxfplsze"));
							tmp.put("shxfplstbzz", jb.get("shxfplstbzz"));
							mListItems.add(tmp);
						}
					}else{
						if(SearchConsumerActivity.this!=null){
							Toast.makeText(SearchConsumerActivity.this, "对不起，未查询到相关数据", Toast.LENGTH_SHORT).show();
						}
					}
				}catch(JSONException e){
					e.printStackTrace();
					if(SearchConsumerActivity.this!=null){
						Toast.makeText(SearchConsumerActivity.this, "获取数据失败.", Toast.LENGTH_SHORT).show();
					}
				}
				// Runs after the catch too, so rows added before a failure stay: if the second of
				// three items lacks "period", one row shows along with the error toast.
				mAdapter.notifyDataSetChanged();
			}
			
		});
		
	}
	
	public void backPress(View v){
		this.finish();
	}
}
