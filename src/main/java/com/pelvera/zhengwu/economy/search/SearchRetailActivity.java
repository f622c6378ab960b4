/*
 * Shows retail figures for one date as an expandable list of periods, each holding product rows
 * with two comparison values. onCreate builds a SimpleExpandableListAdapter over the parallel
 * groupData and childData lists. It then posts the "date" extra as queryDate to
 * MyApplicationApi.SRETAIL. The success callback adds one group and one child list per itemList
 * entry, refreshes the adapter, and expands the first group when there is one. The failure
 * callback closes the progress dialog and shows a toast.
 */
package com.pelvera.zhengwu.economy.search;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvera.zhengwu.MyApplicationApi;
import com.pelvera.zhengwu.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchRetailActivity extends Activity {

	private ExpandableListView content;
	private TextView title;
	private FinalHttp fh=new FinalHttp();
	private ProgressDialog pd;
	
	/**
	 * Group i here corresponds to child list i in childData, and that index pairing must hold for
	 * the adapter.
	 */
	private List<Map<String,String>> groupData=new ArrayList<Map<String,String>>();
	/**
	 * Each inner list holds the product rows displayed beneath the group at the same index.
	 */
	private List<List<Map<String,String>>> childData=new ArrayList<List<Map<String,String>>>(); 
	private SimpleExpandableListAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.economy_search_result1_activity);
		title=(TextView)findViewById(R.id.economy_search_result_title);
		title.setText(getIntent().getStringExtra("title"));
		
		content=(ExpandableListView) findViewById(R.id.economy_search_result_list);
		pd=new ProgressDialog(this);
		// Groups show period in text1 using economy_retail_item1. Children reuse
		// economy_goods_item2, with productcode, tongbi and ljtongbi in text2, text3 and text4.
		mAdapter=new SimpleExpandableListAdapter(this, groupData, R.layout.economy_retail_item1, new String[] { "period" }, new int[]{R.id.text1},
				childData, R.layout.economy_goods_item2, new String[]{"productcode","tongbi","ljtongbi"}, new int[] { R.id.text2, R.id.text3, R.id.text4 });
		content.setAdapter(mAdapter);
		
		AjaxParams param=new AjaxParams();
		param.put("queryDate", getIntent().getStringExtra("date"));
		fh.post(MyApplicationApi.SRETAIL, param, new AjaxCallBack<Object>(){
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
					// A non-object body or an absent itemList throws JSONException and is handled
					// by the catch.
					JSONArray ja=new JSONObject(t.toString()).getJSONArray("itemList");
					if(ja.length()>0){
						for(int i=0;i<ja.length();i++){
							Map<String,String> groupMap=new HashMap<String,String>();
							// getString throws when period is missing and returns a number as
							// text.
							groupMap.put("period", ja.getJSONObject(i).getString("period"));
							// The group is appended with its children once they are read, so a
							// JSONException in dataList leaves groupData and childData in step.
							
							List<Map<String,String>> childList=new ArrayList<Map<String,String>>();
							// Every entry must carry dataList. An empty dataList still adds its
							// group, just with no children.
							JSONArray jaChild=ja.getJSONObject(i).getJSONArray("dataList");
							for(int j=0;j<jaChild.length();j++){
								Map<String,String> childMap=new HashMap<String,String>();
								// Example: itemList with two periods, the first having two
								// dataList entries, gives groupData size 2 and childData.get(0)
								// size 2.
								childMap.put("productcode", jaChild.getJSONObject(j).getString("productcode"));
								childMap.put("tongbi", jaChild.getJSONObject(j).getString("tongbi"));
								childMap.put("ljtongbi", jaChild.getJSONObject(j).getString("ljtongbi"));
								childList.add(childMap);
							}
							groupData.add(groupMap);
							childData.add(childList);
						}
					}
					else{
						if(SearchRetailActivity.this!=null)
							Toast.makeText(SearchRetailActivity.this, "对不起，未查询到相关数据", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if(SearchRetailActivity.this!=null)
						Toast.makeText(SearchRetailActivity.this, "获取数据失败.", Toast.LENGTH_SHORT).show();
				}
				// Placed after the catch so groups built before any parse error are still
				// displayed.
				mAdapter.notifyDataSetChanged();
				// Guarded by the size check so expandGroup(0) is called only when group 0 exists.
				if(groupData.size()>0)	content.expandGroup(0);
			}
		});
	}
	
	/**
	 * Finishes the activity. It is public void (View) so it can be named as a layout onClick
	 * handler, and the view is unused.
	 */
	public void backPress(View v) {
		finish();
	}

}
