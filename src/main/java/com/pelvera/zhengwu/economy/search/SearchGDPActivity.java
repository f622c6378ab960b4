/*
 * Posts the Intent's "date" extra as "queryDate" to MyApplicationApi.SGDP and lists the returned
 * rows under the Intent's title. Display runs through one list: mListItems is bound to the
 * SimpleAdapter in onCreate, filled from the reply's "itemList" array in onSuccess, then pushed to
 * the screen by notifyDataSetChanged. A progress dialog spans the request, and toasts report
 * failure, parse errors or no data.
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

public class SearchGDPActivity extends Activity {
	private TextView title;
	private ListView content;
	
	
	private FinalHttp fh = new FinalHttp();
	private ProgressDialog pd;
	private SimpleAdapter mAdapter;
	/**
	 * The adapter holds this list, so rows added in the callback appear only once the adapter is
	 * notified.
	 */
	private ArrayList<Map<String, String>> mListItems;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.economy_search_gdp_activity);
		
		title =(TextView)findViewById(R.id.economy_search_result_title);
		title.setText(this.getIntent().getStringExtra("title"));
		
		content =(ListView)findViewById(R.id.economy_search_result_list);
		
		pd = new ProgressDialog(SearchGDPActivity.this);
		
		mListItems = new ArrayList<Map<String, String>>(); 
		// Nine keys map by position to text1 through text9 in economy_gdp_item, so adding a column
		// means extending both arrays and the puts in onSuccess.
		mAdapter = new SimpleAdapter(this, mListItems, R.layout.economy_gdp_item,     
                                   new String[] {"period", "gdpjdz", "gdpjdztbzz","dycygdp","dycygdptbzz","decygdp","decygdptbzz","dscygdp","dscygdptbzz"},      
                                   new int[] {R.id.text1, R.id.text2, R.id.text3,R.id.text4,R.id.text5,R.id.text6,R.id.text7,R.id.text8,R.id.text9}); 
		
		content.setAdapter(mAdapter);
		

		AjaxParams param = new AjaxParams();
		// getStringExtra returns null when the launching Intent has no "date" extra.
		param.put("queryDate", this.getIntent().getStringExtra("date"));
		fh.post(MyApplicationApi.SGDP, param,new AjaxCallBack<Object>(){
			@Override
			public void onFailure(Throwable t, String strMsg) {
				super.onFailure(t, strMsg);
				pd.cancel();
				Toast.makeText(SearchGDPActivity.this.getApplicationContext(),
						"数据加载失败", Toast.LENGTH_LONG)
						.show();
			}
			@Override
			public void onStart(){
				super.onStart();
				// Shows the dialog when the request starts, and both completion callbacks cancel
				// it.
				pd.show();
			}
			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				pd.cancel();
				try{
					JSONArray ja = new JSONObject(t.toString()).getJSONArray("itemList");					
					if(ja.length() > 0){
						// For an itemList of two objects the loop runs for i = 0 and 1, adding two
						// maps and so two rows after the refresh below.
						for(int i = 0;i<ja.length();i++){
							JSONObject jb = ja.getJSONObject(i);
							Map tmp = new HashMap();
							tmp.put("period",  jb.get("period"));
							tmp.put("gdpjdz", jb.get("gdpjdz"));
							tmp.put("gdpjdztbzz", jb.get("gdpjdztbzz"));
							tmp.put("dycygdp", jb.get("dycygdp"));
							tmp.put("dycygdptbzz", jb.get("dycygdptbzz"));
							tmp.put("decygdp", jb.get("decygdp"));
							tmp.put("decygdptbzz", jb.get("decygdptbzz"));
							tmp.put("dscygdp", jb.get("dscygdp"));
							tmp.put("dscygdptbzz", jb.get("dscygdptbzz"));
							mListItems.add(tmp);
						}
					}else{
						if(SearchGDPActivity.this!=null){
							Toast.makeText(SearchGDPActivity.this, "对不起，未查询到相关数据", Toast.LENGTH_SHORT).show();
						}
					}
				}catch(JSONException e){
					e.printStackTrace();
					if(SearchGDPActivity.this!=null){
						Toast.makeText(SearchGDPActivity.this, "获取数据失败.", Toast.LENGTH_SHORT).show();
					}
				}
				// Runs whether parsing finished, failed part way or found no items, so the list
				// always reflects mListItems.
				mAdapter.notifyDataSetChanged();
			}
			
		});
		
	}
	
	public void backPress(View v){
		this.finish();
	}
}
