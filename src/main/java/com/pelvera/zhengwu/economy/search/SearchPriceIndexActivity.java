/*
 * Shows a titled list of price index rows for one date, with four columns per period. onCreate
 * sets up the title, the progress dialog and a SimpleAdapter over an empty list. It then posts the
 * "date" extra as queryDate to MyApplicationApi.SPRICE. The success callback fills that list from
 * the response's itemList and refreshes the adapter. The failure callback only closes the dialog
 * and shows a toast.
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

public class SearchPriceIndexActivity extends Activity {
	
	private ListView content;
	private TextView title;
	private FinalHttp fh=new FinalHttp();
	private ProgressDialog pd;
	private SimpleAdapter mAdapter;
	/**
	 * The adapter is built over this exact list, so new rows appear only when they are added in
	 * place and notifyDataSetChanged is called.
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
		// Keys map by position to views: period→text1, jmxfwjzs→text2, splsjgzs→text3,
		// gypccjgzs→text4.
		mAdapter=new SimpleAdapter(this, mListItems, R.layout.economy_index_item, new String[]{"period","jmxfwjzs","splsjgzs","gypccjgzs"}, new int[]{R.id.text1,R.id.text2,R.id.text3,R.id.text4});
		content.setAdapter(mAdapter);
		
		AjaxParams param=new AjaxParams();
		param.put("queryDate", getIntent().getStringExtra("date"));
		fh.post(MyApplicationApi.SPRICE, param, new AjaxCallBack<Object>(){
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
					// A non-object body or a missing itemList throws JSONException, and nothing is
					// added.
					JSONArray ja=new JSONObject(t.toString()).getJSONArray("itemList");
					if(ja.length()>0){
						for(int i=0;i<ja.length();i++){
							JSONObject jb=ja.getJSONObject(i);
							// Example: an entry with all four keys becomes one four-column row. If
							// any key is missing, get throws, and that entry and the ones after it
							// are skipped while earlier rows remain.
							Map tmp=new HashMap();
							tmp.put("period", jb.get("period"));
							tmp.put("jmxfwjzs", jb.get("jmxfwjzs"));
							tmp.put("splsjgzs", jb.get("splsjgzs"));
							tmp.put("gypccjgzs", jb.get("gypccjgzs"));
							mListItems.add(tmp);
						}
					}
					else{
						if(SearchPriceIndexActivity.this!=null)
							Toast.makeText(SearchPriceIndexActivity.this, "对不起，未查询到相关数据", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if(SearchPriceIndexActivity.this!=null)
						Toast.makeText(SearchPriceIndexActivity.this, "获取数据失败.", Toast.LENGTH_SHORT).show();
				}
				// This is placed outside the try so the list is refreshed on the empty, error and
				// normal paths alike.
				mAdapter.notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * Finishes the screen. The public void (View) signature lets it serve as a layout onClick
	 * handler, and the view argument is unused.
	 */
	public void backPress(View v) {
		finish();
	}
}
