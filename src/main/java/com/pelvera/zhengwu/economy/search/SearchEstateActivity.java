/*
 * Requests a query date's rows from MyApplicationApi.SESTATE and shows them in a ListView titled
 * from the Intent. The adapter is bound to the empty mListItems before the post. The AjaxCallBack
 * then fills that list from the reply's "itemList" array and refreshes the adapter, with a
 * progress dialog covering the wait and a toast for a failed request, a parse error or an empty
 * result.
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

public class SearchEstateActivity extends Activity {
	private TextView title;
	private ListView content;
	
	
	/**
	 * Client for the single post issued from onCreate.
	 */
	private FinalHttp fh = new FinalHttp();
	private ProgressDialog pd;
	private SimpleAdapter mAdapter;
	private ArrayList<Map<String, String>> mListItems;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.economy_search_gdp_activity);
		
		title =(TextView)findViewById(R.id.economy_search_result_title);
		title.setText(this.getIntent().getStringExtra("title"));
		
		content =(ListView)findViewById(R.id.economy_search_result_list);
		
		pd = new ProgressDialog(SearchEstateActivity.this);
		
		mListItems = new ArrayList<Map<String, String>>(); 
		// Five keys bind by position to text1, text2, text3, text4 and text6, so "zzxsejdz" shows
		// in text6 and text5 gets no value from the adapter.
		mAdapter = new SimpleAdapter(this, mListItems, R.layout.economy_estate_item,     
                                   new String[] {"period", "fdckftzzejdz", "fdckftzzetbzz","spfxsejdz","zzxsejdz"},      
                                   new int[] {R.id.text1, R.id.text2, R.id.text3,R.id.text4,R.id.text6}); 
		
		content.setAdapter(mAdapter);

		AjaxParams param = new AjaxParams();
		param.put("queryDate", this.getIntent().getStringExtra("date"));
		fh.post(MyApplicationApi.SESTATE, param,new AjaxCallBack<Object>(){
			@Override
			public void onFailure(Throwable t, String strMsg) {
				super.onFailure(t, strMsg);
				pd.cancel();
				Toast.makeText(SearchEstateActivity.this.getApplicationContext(),
						"数据加载失败", Toast.LENGTH_LONG)
						.show();
			}
			// Called when the request starts, before any response, so the dialog is up while the
			// post is in flight.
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
					// The reply string must be a JSON object holding an "itemList" array;
					// otherwise JSONException skips straight to the catch.
					JSONArray ja = new JSONObject(t.toString()).getJSONArray("itemList");					
					if(ja.length() > 0){
						for(int i = 0;i<ja.length();i++){
							JSONObject jb = ja.getJSONObject(i);
							Map tmp = new HashMap();
							tmp.put("period",  jb.get("period"));
							tmp.put("fdckftzzejdz", jb.get("fdckftzzejdz"));
							tmp.put("fdckftzzetbzz", jb.get("fdckftzzetbzz"));
							tmp.put("spfxsejdz", jb.get("spfxsejdz"));
							tmp.put("zzxsejdz", jb.get("zzxsejdz"));
							mListItems.add(tmp);
						}
					}else{
						if(SearchEstateActivity.this!=null){
							Toast.makeText(SearchEstateActivity.this, "对不起，未查询到相关数据", Toast.LENGTH_SHORT).show();
						}
					}
				}catch(JSONException e){
					e.printStackTrace();
					if(SearchEstateActivity.this!=null){
						Toast.makeText(SearchEstateActivity.this, "获取数据失败.", Toast.LENGTH_SHORT).show();
					}
				}
				// Outside the try so it runs for every success outcome; with an empty array the
				// list simply stays as it was.
				mAdapter.notifyDataSetChanged();
			}
			
		});
		
	}
	
	public void backPress(View v){
		this.finish();
	}
}
