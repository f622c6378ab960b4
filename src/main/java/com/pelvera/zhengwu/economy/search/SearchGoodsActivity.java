/*
 * Shows consumer-goods price figures for the date passed in the launching Intent, as a list
 * grouped by period. onCreate sets the title and builds an expandable adapter over groupData and
 * childData. It then posts the date as queryDate to a server endpoint through FinalHttp. The
 * callback shows a progress dialog when the request starts and cancels it on success or failure.
 * On success it turns each itemList entry into one period group, with that entry's dataList rows
 * as children, then refreshes the adapter and opens the first group.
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
 * 重要消费品价格指数-活动类。
 */
public class SearchGoodsActivity extends Activity {

	private TextView title;
	private ExpandableListView content;
	private ProgressDialog pd;

	private SimpleExpandableListAdapter mAdapter;
	
	/**
	 * Group rows, one map per period under the key "period"; entry i pairs with entry i of
	 * childData, so the two lists must be appended together.
	 */
	private List<Map<String, String>> groupData = new ArrayList<Map<String, String>>(); 
	/**
	 * Child rows for each group; each map holds the productcode, money and huanbi strings that
	 * fill text2, text3 and text4 of the child layout.
	 */
	private List<List<Map<String, String>>> childData = new ArrayList<List<Map<String, String>>>(); 

    private FinalHttp fh = new FinalHttp();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.economy_search_result1_activity);
		
		// 标题设置。
		title = (TextView)findViewById(R.id.economy_search_result_title);
		title.setText(getIntent().getStringExtra("title"));
		
		// 内容设置。
		content = (ExpandableListView)findViewById(R.id.economy_search_result_list);
		pd = new ProgressDialog(this);
		
		// The adapter reads the same groupData and childData objects that the callback fills
		// later, so those fields must not be replaced with new lists.
		mAdapter = new SimpleExpandableListAdapter(this, groupData,  
                R.layout.economy_goods_item1, new String[] { "period" }, new int[] { R.id.text1 },  
                childData, R.layout.economy_goods_item2, new String[] { "productcode", "money", "huanbi" }, new int[] { R.id.text2,  
                        R.id.text3, R.id.text4 });

		content.setAdapter(mAdapter);
		
		AjaxParams param = new AjaxParams();
		// The date extra is sent unchanged; getStringExtra yields null when the Intent carries no
		// "date" extra.
		param.put("queryDate", getIntent().getStringExtra("date"));

        // The post is asynchronous, so onCreate returns with an empty list and rows appear only
        // once onSuccess runs.
        fh.post(MyApplicationApi.SLIFE_GOODS, param, new AjaxCallBack<Object>() {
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
					// An empty itemList adds no groups and shows a no-data toast; the refresh
					// below still runs.
					if (ja.length() > 0) {
						for (int i = 0; i < ja.length(); i++) {
							Map<String, String> groupMap = new HashMap<String, String>();
							groupMap.put("period", ja.getJSONObject(i).getString("period"));
							 
							List<Map<String, String>> childList = new ArrayList<Map<String, String>>(); 
							// A missing dataList or child key throws JSONException, which stops
							// the loop; groups added before it stay, each with its child list, and
							// the failing group is left out.
							JSONArray jaChild = ja.getJSONObject(i).getJSONArray("dataList");
							for (int j = 0; j < jaChild.length(); j++) {
								Map<String, String> childMap = new HashMap<String, String>();
								childMap.put("productcode", jaChild.getJSONObject(j).getString("productcode"));
								childMap.put("money", jaChild.getJSONObject(j).getString("money"));
								childMap.put("huanbi", jaChild.getJSONObject(j).getString("huanbi"));
								childList.add(childMap); 
							}
							// A group and its child list are added only after every child row has
							// parsed, which keeps both lists the same length.
							groupData.add(groupMap);
							childData.add(childList); 
						}
					} else {
						if (SearchGoodsActivity.this != null) {
							Toast.makeText(SearchGoodsActivity.this, "对不起，未查询到相关数据",
									Toast.LENGTH_SHORT).show();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();

					if (SearchGoodsActivity.this != null) {
						Toast.makeText(SearchGoodsActivity.this, "获取数据失败.",
								Toast.LENGTH_SHORT).show();
					}
				}

				// This runs on both the parsed path and the JSONException path, so groups
				// completed before an error are still shown.
				mAdapter.notifyDataSetChanged();
				
				// 展开第一组。
				if (groupData.size() > 0) {
					// Only group 0 is opened; for example, with periods A and B parsed, A's rows
					// show and B stays collapsed.
					content.expandGroup(0);
				}
			}

		});
	}
	
	// 标题返回。
	public void backPress(View v) {
		// Takes a View so it can serve as a click handler; it simply closes this screen.
		this.finish();
	}
}
