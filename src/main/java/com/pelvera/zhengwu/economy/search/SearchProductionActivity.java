/*
 * Shows production figures for one date as an expandable list: one group per period, with one
 * child row per product entry. onCreate binds a SimpleExpandableListAdapter to two parallel lists.
 * It then posts the "date" extra as queryDate to MyApplicationApi.SPRODUCTION. On success, each
 * itemList entry adds one group and its child list, and the adapter is refreshed. The first group
 * is expanded if any group was added. Failure only closes the progress dialog and shows a toast.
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

public class SearchProductionActivity extends Activity {

	private ExpandableListView content;
	private TextView title;
	private FinalHttp fh=new FinalHttp();
	private ProgressDialog pd;
	
	/**
	 * Group i's row data. Position i here must always match position i in childData.
	 */
	private List<Map<String,String>> groupData=new ArrayList<Map<String,String>>();
	/**
	 * childData.get(i) holds the child rows shown under groupData.get(i). The adapter reads both
	 * lists by the same index.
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
		// Groups bind period to text1 in economy_production_item1. Children bind productcode,
		// money and huanbi to text2, text3 and text4 in economy_goods_item2.
		mAdapter=new SimpleExpandableListAdapter(this, groupData, R.layout.economy_production_item1, new String[] { "period" }, new int[]{R.id.text1},
				childData, R.layout.economy_goods_item2, new String[]{"productcode","money","huanbi"}, new int[] { R.id.text2, R.id.text3, R.id.text4 });
		content.setAdapter(mAdapter);
		
		AjaxParams param=new AjaxParams();
		param.put("queryDate", getIntent().getStringExtra("date"));
		fh.post(MyApplicationApi.SPRODUCTION, param, new AjaxCallBack<Object>(){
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
					// A non-object body or a missing itemList throws JSONException, which is
					// caught below.
					JSONArray ja=new JSONObject(t.toString()).getJSONArray("itemList");
					if(ja.length()>0){
						for(int i=0;i<ja.length();i++){
							Map<String,String> groupMap=new HashMap<String,String>();
							// getString throws if period is missing and turns a numeric value into
							// its text form.
							groupMap.put("period", ja.getJSONObject(i).getString("period"));
							// The group is added with its children once they are parsed, so a
							// JSONException inside dataList leaves groupData and childData in step.
							
							List<Map<String,String>> childList=new ArrayList<Map<String,String>>();
							// dataList is required on every entry. An empty array yields a group
							// with no children.
							JSONArray jaChild=ja.getJSONObject(i).getJSONArray("dataList");
							for(int j=0;j<jaChild.length();j++){
								Map<String,String> childMap=new HashMap<String,String>();
								// Example: a period with dataList entries A, B and C adds one
								// group and a child list of size 3, each child showing
								// productcode, money and huanbi.
								childMap.put("productcode", jaChild.getJSONObject(j).getString("productcode"));
								childMap.put("money", jaChild.getJSONObject(j).getString("money"));
								childMap.put("huanbi", jaChild.getJSONObject(j).getString("huanbi"));
								childList.add(childMap);
							}
							groupData.add(groupMap);
							childData.add(childList);
						}
					}
					else{
						if(SearchProductionActivity.this!=null)
							Toast.makeText(SearchProductionActivity.this, "对不起，未查询到相关数据", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if(SearchProductionActivity.this!=null)
						Toast.makeText(SearchProductionActivity.this, "获取数据失败.", Toast.LENGTH_SHORT).show();
				}
				// This runs after the catch, so groups completed before a parse error are still
				// shown.
				mAdapter.notifyDataSetChanged();
				// The size check means expandGroup(0) is called only when at least one group
				// exists.
				if(groupData.size()>0) content.expandGroup(0);
			}
		});
	}
	
	/**
	 * Finishes the activity. Its public void (View) form is the one Android accepts for a layout
	 * onClick handler, and the view is ignored.
	 */
	public void backPress(View v) {
		finish();
	}
}
