/*
 * Shows a titled list of period and xinxi pairs fetched for one date. onCreate reads the "title"
 * and "date" extras and binds an empty row list to a SimpleAdapter. It then posts the date as
 * queryDate to MyApplicationApi.SLAOWU. The callback shows a progress dialog on start and cancels
 * it on success or failure. On success it appends one row per itemList entry to the list the
 * adapter holds, then refreshes the view.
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

public class SearchLaoWuActivity extends Activity {

	private ListView content;
	private TextView title;
	private FinalHttp fh=new FinalHttp();
	private ProgressDialog pd;
	
	/**
	 * Rows must be added to this same instance, because mAdapter keeps the reference it was built
	 * with.
	 */
	private ArrayList<Map<String,String>> mListItems;
	private SimpleAdapter mAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.economy_search_gdp_activity);
		title=(TextView)findViewById(R.id.economy_search_result_title);
		title.setText(getIntent().getStringExtra("title"));
		
		content=(ListView) findViewById(R.id.economy_search_result_list);
		pd=new ProgressDialog(this);
		
		mListItems=new ArrayList<Map<String,String>>();
		// The key array and id array pair up by position: period fills text1 and xinxi fills text2
		// in each row.
		mAdapter=new SimpleAdapter(this, mListItems, R.layout.economy_laowu_item, new String[]{"period","xinxi"}, new int[]{R.id.text1,R.id.text2});
		content.setAdapter(mAdapter);
	
		AjaxParams param=new AjaxParams();
		param.put("queryDate", getIntent().getStringExtra("date"));
		fh.post(MyApplicationApi.SLAOWU, param, new AjaxCallBack<Object>(){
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
					// If the body is not a JSON object or lacks itemList, a JSONException is
					// thrown and the catch shows an error toast.
					JSONArray ja=new JSONObject(t.toString()).getJSONArray("itemList");
					if(ja.length()>0){
						for(int i=0;i<ja.length();i++){
							JSONObject jb=ja.getJSONObject(i);
							// Example: the entry {"period":"x","xinxi":"y"} becomes one row
							// showing x and y. get throws if either key is absent, so rows added
							// for earlier entries stay in the list.
							Map tmp=new HashMap();
							tmp.put("period", jb.get("period"));
							tmp.put("xinxi", jb.get("xinxi"));
							mListItems.add(tmp);
						}
					}
					else{
						if(SearchLaoWuActivity.this!=null)
							Toast.makeText(SearchLaoWuActivity.this, "对不起，未查询到相关数据", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if(SearchLaoWuActivity.this!=null)
						Toast.makeText(SearchLaoWuActivity.this, "获取数据失败.", Toast.LENGTH_SHORT).show();
				}
				// This runs after the catch as well, so any rows added before a parse error still
				// appear.
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Has the public void (View) shape Android requires for a handler named in a layout's onClick
	 * attribute. The view argument is not used.
	 */
	public void backPress(View v) {
		finish();
	}
}
