/*
 * Shows a list of query results for the title and date passed in the launching Intent. onCreate
 * binds an empty row list to a SimpleAdapter, then posts the date as queryDate to the SWAIZI
 * endpoint. The callback shows a progress dialog on start and cancels it on either outcome. On
 * success it copies each returned item into the shared row list and refreshes the adapter.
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

public class SearchWaiziActivity extends Activity {
	private TextView title;
	private ListView content;
	private ProgressDialog pd;
	private SimpleAdapter mAdapter;
	/**
	 * Backing list owned by mAdapter. Rows are added to this same list and the adapter is then
	 * told to redraw, so the list must not be replaced with a new one.
	 */
	private ArrayList<Map<String, String>> mListItems;
	
	private FinalHttp fh = new FinalHttp();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.economy_search_result3_activity);
		title = (TextView)findViewById(R.id.economy_search_result_title);
		title.setText(getIntent().getStringExtra("title"));
		content = (ListView)findViewById(R.id.economy_search_result_list);
		pd = new ProgressDialog(this);
		
		mListItems = new ArrayList<Map<String, String>>();
		// The nine keys map to text1..text9 by position, e.g. "money" fills text6. Reordering one
		// array without the other swaps the columns.
		mAdapter = new SimpleAdapter(this, mListItems, 
			R.layout.economy_gdp_item, 
			new String[] { "period", "quantity", "qtongbi", "ljquantity", "ljqtongbi", "money", "mtongbi", "ljmoney", "ljmtongbi" },
			new int[] { R.id.text1, R.id.text2, R.id.text3,R.id.text4, R.id.text5, R.id.text6,R.id.text7,R.id.text8,R.id.text9 });
		content.setAdapter(mAdapter);
		
		AjaxParams param = new AjaxParams();
		param.put("queryDate", getIntent().getStringExtra("date"));
		fh.post(MyApplicationApi.SWAIZI, param, new AjaxCallBack<Object>(){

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
				pd.cancel();
				try {
					JSONObject jo = new JSONObject(t.toString());
					JSONArray ja = jo.getJSONArray("itemList");
					
					// An empty itemList adds no rows and shows the no-data toast instead.
					if( ja .length()>0){
						for (int i = 0; i < ja.length(); i++){
							JSONObject jb  = ja.getJSONObject(i);
						
							// raw map: values are stored as the JSON objects themselves
							Map tmp = new HashMap();
							// A missing key makes get throw JSONException, so the row being built
							// is dropped while earlier rows stay. SimpleAdapter shows each stored
							// value through toString.
							tmp.put("period", jb.get("period"));
							tmp.put("quantity", jb.get("quantity"));
							tmp.put("qtongbi", jb.get("qtongbi"));
							tmp.put("ljquantity", jb.get("ljquantity"));
							tmp.put("ljqtongbi", jb.get("ljqtongbi"));
							tmp.put("money", jb.get("money"));
							tmp.put("mtongbi", jb.get("mtongbi"));
							tmp.put("ljmoney", jb.get("ljmoney"));
							tmp.put("ljmtongbi", jb.get("ljmtongbi"));

							mListItems.add(tmp);
						}
					}else{
						if( SearchWaiziActivity.this!=null)
							Toast.makeText(SearchWaiziActivity.this, "对不起，未查询到相关数据", Toast.LENGTH_SHORT).show();
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
					// A duration of 0 is the value of Toast.LENGTH_SHORT.
					if( SearchWaiziActivity.this!=null)
						Toast.makeText(SearchWaiziActivity.this, "获取数据失败.", 0).show();
				}
				
				// Runs after both the normal and the parse-error path, so rows added before a bad
				// item are still displayed.
				mAdapter.notifyDataSetChanged();
		     }
		
		});
	}
	
	public void backPress(View v) {
		finish();
	}
}
