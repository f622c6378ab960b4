/*
 * Shows a titled list of period and whcb values for one date. onCreate reads the "title" and
 * "date" extras and attaches an empty row list to a SimpleAdapter. It then posts the date as
 * queryDate to MyApplicationApi.SWAIHUI. The request callback shows the progress dialog on start
 * and cancels it on success or failure. On success it appends one row per itemList entry to that
 * list and notifies the adapter.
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

public class SearchWaihuiActivity extends Activity {

	private ListView content;
	private TextView title;
	private FinalHttp fh=new FinalHttp();
	private ProgressDialog pd;
	private SimpleAdapter mAdapter;
	/**
	 * Owned jointly with mAdapter, which reads this same reference, so rows are appended to it
	 * rather than the field being reassigned.
	 */
	private ArrayList<Map<String,String>> mListItems;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.economy_search_gdp_activity);
		title=(TextView)findViewById(R.id.economy_search_result_title);
		title.setText(getIntent().getStringExtra("title"));
		
		content=(ListView) findViewById(R.id.economy_search_result_list);
		pd=new ProgressDialog(this);
		mListItems=new ArrayList<Map<String,String>>();
		// period fills text1 and whcb fills text2 in economy_waihui_item, by matching array
		// positions.
		mAdapter=new SimpleAdapter(this, mListItems, R.layout.economy_waihui_item, new String[]{"period","whcb"}, new int[]{R.id.text1,R.id.text2});
		content.setAdapter(mAdapter);
	
		AjaxParams param=new AjaxParams();
		param.put("queryDate", getIntent().getStringExtra("date"));
		fh.post(MyApplicationApi.SWAIHUI, param, new AjaxCallBack<Object>(){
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
					// A body that is not a JSON object, or one without itemList, throws
					// JSONException and the catch shows an error toast.
					JSONArray ja=new JSONObject(t.toString()).getJSONArray("itemList");
					if(ja.length()>0){
						for(int i=0;i<ja.length();i++){
							JSONObject jb=ja.getJSONObject(i);
							// Example: {"period":"x","whcb":"y"} adds one row showing x and y. A
							// missing key makes get throw, and rows from earlier entries are kept.
							Map tmp=new HashMap();
							tmp.put("period", jb.get("period"));
							tmp.put("whcb", jb.get("whcb"));
							mListItems.add(tmp);
						}
					}
					else{
						if(SearchWaihuiActivity.this!=null)
							Toast.makeText(SearchWaihuiActivity.this, "对不起，未查询到相关数据", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if(SearchWaihuiActivity.this!=null)
						Toast.makeText(SearchWaihuiActivity.this, "获取数据失败.", Toast.LENGTH_SHORT).show();
				}
				// This runs on every success path, so rows added before an exception are still
				// shown.
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Finishes the screen. The public void (View) shape is what a layout onClick attribute
	 * requires, and the view is not read.
	 */
	public void backPress(View v) {
		finish();
	}

}
