/*
 * Shows trade-partner import and export totals and growth rates for the date passed in the
 * launching Intent, grouped by period. onCreate sets the title and builds an expandable adapter
 * over groupData and childData. It then posts the date as queryDate through FinalHttp. On success
 * the callback turns each itemList entry into a period group, with its dataList rows as six-field
 * children, and appends group and children in step. It then refreshes the adapter and opens the
 * first group. A progress dialog covers the request and is cancelled on both success and failure.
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

/**
 * 主要贸易伙伴进出口总值和增涨速度-活动类。
 */
public class SearchImExportActivity extends Activity {

	private TextView title;
	private ExpandableListView content;
	private ProgressDialog pd;

	private SimpleExpandableListAdapter mAdapter;
	
	/**
	 * Group rows, one map per period; entry i pairs with entry i of childData, so the two lists
	 * must grow together.
	 */
	private List<Map<String, String>> groupData = new ArrayList<Map<String, String>>(); 
	/**
	 * One child list per group, each row holding the six trade fields read from dataList.
	 */
	private List<List<Map<String, String>>> childData = new ArrayList<List<Map<String, String>>>(); 

    private FinalHttp fh = new FinalHttp();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.economy_search_result2_activity);
		
		// 标题设置。
		title = (TextView)findViewById(R.id.economy_search_result_title);
		title.setText(getIntent().getStringExtra("title"));
		
		// 内容设置。
		content = (ExpandableListView)findViewById(R.id.economy_search_result_list);
		pd = new ProgressDialog(this);
		
		// Child keys bind in order: country to text2, impexptype to text3, money to text4, mtongbi
		// to text5, summ to text6 and smtongbi to text7. Adding a field means extending both
		// arrays at the same position.
		mAdapter = new SimpleExpandableListAdapter(this, groupData,  
                R.layout.economy_imexport_item1, new String[] { "period" }, new int[] { R.id.text1 },  
                childData, R.layout.economy_imexport_item2, new String[] { "country", "impexptype", "money", "mtongbi", "summ", "smtongbi" },
                new int[] { R.id.text2, R.id.text3, R.id.text4, R.id.text5, R.id.text6, R.id.text7 });

		content.setAdapter(mAdapter);
		
		AjaxParams param = new AjaxParams();
		param.put("queryDate", getIntent().getStringExtra("date"));

        // The post is asynchronous, so the list starts empty and is filled in onSuccess.
        fh.post(MyApplicationApi.SIMEXPORT, param, new AjaxCallBack<Object>() {
			@Override
			public void onFailure(Throwable t, String strMsg) {
				super.onFailure(t, strMsg);

				pd.cancel();
				Toast.makeText(getApplicationContext(), "数据加载失败",
						Toast.LENGTH_LONG).show();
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

				JSONArray ja;

				try {
					JSONObject jo = new JSONObject(t.toString());
					ja = jo.getJSONArray("itemList");
					// An empty itemList adds nothing and shows a no-data toast; the refresh below
					// still runs.
					if (ja.length() > 0) {
						for (int i = 0; i < ja.length(); i++) {
							Map<String, String> groupMap = new HashMap<String, String>();
							groupMap.put("period", ja.getJSONObject(i).getString("period"));
							 
							List<Map<String, String>> childList = new ArrayList<Map<String, String>>(); 
							// Any missing dataList or child key throws JSONException and ends
							// parsing; that group is left out while earlier groups keep theirs.
							JSONArray jaChild = ja.getJSONObject(i).getJSONArray("dataList");
							for (int j = 0; j < jaChild.length(); j++) {
								Map<String, String> childMap = new HashMap<String, String>();
								// getString converts a non-string JSON value to text, so numeric
								// fields also reach the adapter as strings.
								childMap.put("country", jaChild.getJSONObject(j).getString("country"));
								childMap.put("impexptype", jaChild.getJSONObject(j).getString("impexptype"));
								childMap.put("money", jaChild.getJSONObject(j).getString("money"));
								childMap.put("mtongbi", jaChild.getJSONObject(j).getString("mtongbi"));
								childMap.put("summ", jaChild.getJSONObject(j).getString("summ"));
								childMap.put("smtongbi", jaChild.getJSONObject(j).getString("smtongbi"));
								childList.add(childMap); 
							}
							// A group and its child list are added only after all six fields of
							// every child have parsed, which keeps both lists the same length.
							groupData.add(groupMap);
							childData.add(childList); 
						}
					} else {
						if (SearchImExportActivity.this != null) {
							Toast.makeText(SearchImExportActivity.this, "对不起，未查询到相关数据",
									Toast.LENGTH_SHORT).show();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();

					if (SearchImExportActivity.this != null) {
						Toast.makeText(SearchImExportActivity.this, "获取数据失败.",
								Toast.LENGTH_SHORT).show();
					}
				}

				// This runs on both the parsed path and the JSONException path, so groups
				// completed before an error stay visible.
				mAdapter.notifyDataSetChanged();
				
				// 展开第一组。
				if (groupData.size() > 0) {
					// Only the first period is opened; any later groups stay collapsed until
					// tapped.
					content.expandGroup(0);
				}
			}

		});
	}
	
	// 标题返回。
	public void backPress(View v) {
		// Takes a View so it can serve as a click handler; it closes this screen.
		this.finish();
	}
}
