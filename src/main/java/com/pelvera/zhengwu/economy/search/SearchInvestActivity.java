/*
 * Shows investment information for the date passed in the launching Intent, as a flat list of
 * period and text rows. onCreate sets the title and binds a SimpleAdapter to the mListItems field.
 * It then posts the date as queryDate to a server endpoint through FinalHttp. The callback shows a
 * progress dialog while the request runs and cancels it on success or failure. On success each
 * itemList entry becomes one row before the adapter is refreshed.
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

/**
 * 投资信息-活动类。
 */
public class SearchInvestActivity extends Activity {

	private TextView title;
	private ListView content;
	private ProgressDialog pd;

	private SimpleAdapter mAdapter;
	/**
	 * The list is shared with mAdapter; the callback appends rows to it and then calls
	 * notifyDataSetChanged so they appear.
	 */
	private ArrayList<Map<String, String>> mListItems;

    private FinalHttp fh = new FinalHttp();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.economy_search_gdp_activity);
		
		// 标题设置。
		title = (TextView)findViewById(R.id.economy_search_result_title);
		title.setText(getIntent().getStringExtra("title"));
		
		// 内容设置。
		content = (ListView)findViewById(R.id.economy_search_result_list);
		pd = new ProgressDialog(this);
		
		mListItems = new ArrayList<Map<String, String>>();
		// "period" fills text1 and "xinxi" fills text2 of the row layout, matched by position in
		// the two arrays.
		mAdapter = new SimpleAdapter(this, mListItems,
				R.layout.economy_invest_item,
				new String[] { "period", "xinxi" }, new int[] {
						R.id.text1, R.id.text2 });

		content.setAdapter(mAdapter);
		
		AjaxParams param = new AjaxParams();
		param.put("queryDate", getIntent().getStringExtra("date"));

        // The post is asynchronous, so the list is empty until onSuccess runs.
        fh.post(MyApplicationApi.SINVEST, param, new AjaxCallBack<Object>() {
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
					JSONObject jb = new JSONObject(t.toString());
					ja = jb.getJSONArray("itemList");
					// An empty itemList adds no rows and only shows a no-data toast.
					if (ja.length() > 0) {
						for (int i = 0; i < ja.length(); i++) {
							jb = ja.getJSONObject(i);
							Map tmp = new HashMap<String, String>();
							// get keeps the raw JSON value; a missing period or xinxi throws
							// JSONException, which stops the loop while rows already added remain.
							tmp.put("period", jb.get("period"));
							tmp.put("xinxi", jb.get("xinxi"));
							
							mListItems.add(tmp);
						}
					} else {
						if (SearchInvestActivity.this != null) {
							Toast.makeText(SearchInvestActivity.this, "对不起，未查询到相关数据",
									Toast.LENGTH_SHORT).show();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();

					if (SearchInvestActivity.this != null) {
						Toast.makeText(SearchInvestActivity.this, "获取数据失败.",
								Toast.LENGTH_SHORT).show();
					}
				}

				// This runs after both the parsed and the failed path, so a partial result is
				// still displayed.
				mAdapter.notifyDataSetChanged();
			}

		});
	}
	
	// 标题返回。
	public void backPress(View v) {
		this.finish();
	}
}
