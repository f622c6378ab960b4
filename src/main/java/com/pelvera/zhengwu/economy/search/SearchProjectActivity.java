/*
 * Lists project information for one date as period and xinxi rows under a title taken from the
 * intent. onCreate wires an empty row list into a SimpleAdapter before posting the "date" extra as
 * queryDate to MyApplicationApi.SPROJECT. The callback shows a progress dialog on start and
 * cancels it on success or failure. On success it parses itemList into rows, adding them to the
 * adapter's list, and refreshes the view.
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

public class SearchProjectActivity extends Activity {
	

	private ListView content;
	private TextView title;
	private FinalHttp fh=new FinalHttp();
	private ProgressDialog pd;
	
	/**
	 * The same list instance is shared with mAdapter, so the callback changes it in place rather
	 * than replacing it.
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
		// Rows use economy_project_item: period goes to text1 and xinxi goes to text2, matched by
		// array position.
		mAdapter=new SimpleAdapter(this, mListItems, R.layout.economy_project_item, new String[]{"period","xinxi"}, new int[]{R.id.text1,R.id.text2});
		content.setAdapter(mAdapter);
		
		AjaxParams param=new AjaxParams();
		param.put("queryDate", getIntent().getStringExtra("date"));
		fh.post(MyApplicationApi.SPROJECT, param, new AjaxCallBack<Object>(){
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
					// If the response is not a JSON object or lacks itemList, a JSONException is
					// thrown and the catch shows an error toast.
					JSONArray ja=new JSONObject(t.toString()).getJSONArray("itemList");
					if(ja.length()>0){
						for(int i=0;i<ja.length();i++){
							JSONObject jb=ja.getJSONObject(i);
							// Example: two entries each carrying period and xinxi produce two
							// rows. A missing key makes get throw, which keeps rows already added
							// and skips the rest.
							Map tmp=new HashMap();
							tmp.put("period", jb.get("period"));
							tmp.put("xinxi", jb.get("xinxi"));
							mListItems.add(tmp);
						}
					}
					else{
						if(SearchProjectActivity.this!=null)
							Toast.makeText(SearchProjectActivity.this, "对不起，未查询到相关数据", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if(SearchProjectActivity.this!=null)
						Toast.makeText(SearchProjectActivity.this, "获取数据失败.", Toast.LENGTH_SHORT).show();
				}
				// Reached on every success path, including after a caught exception, so partial
				// results still display.
				mAdapter.notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * Finishes the screen. The public void (View) signature fits a layout onClick handler, and the
	 * view argument is unused.
	 */
	public void backPress(View v) {
		finish();
	}
}
