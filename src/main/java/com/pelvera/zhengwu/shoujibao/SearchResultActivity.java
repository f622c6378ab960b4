/*
 * Shows a paged list of phone-report records for the date range passed in by the launching intent,
 * fetched from MyApplicationApi.SJB_SEARCH. The first page is fetched by GetDataTask on start and
 * on pull-to-refresh, and it replaces the whole list. Reaching the last visible row calls
 * loadMore, which appends the next page through an asynchronous callback. Both paths share
 * mListItems, pageNum and isLoading. isLoading keeps a second page request from starting while one
 * is pending, and it also stops paging once the server reports the end. Tapping a row opens
 * SJBDetailActivity with that record's fields.
 */
package com.pelvera.zhengwu.shoujibao;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvera.zhengwu.MyApplicationApi;
import com.pelvera.zhengwu.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultActivity extends FragmentActivity{
	private PullToRefreshListView mPullRefreshListView;
	/**
	 * Each row map holds the keys title, mmsCode and mmsContent, which both the adapter and the
	 * click handler read.
	 */
	private ArrayList<Map<String, String>> mListItems;
	private MyAdapter mAdapter;
	private View footerView;
	private ListView actualListView;
	private ProgressDialog pd;
	private TextView indication;
	
	/**
	 * Guards loadMore: it is true while a page request is in flight, and it is also left true
	 * after the server reports isEnd, so no further pages are asked for.
	 */
	private boolean isLoading = false;
	
	private FinalHttp fh = new FinalHttp();
	/**
	 * The last page number loaded into mListItems; loadMore asks for pageNum + 1 and only advances
	 * this after a non-empty page arrives.
	 */
	private int pageNum = 1;
	private String pageSize = "10";
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sjb_search_result_activity);
		
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		
		indication = (TextView) findViewById(R.id.sjb_search_result_indication);
		pd = new ProgressDialog(this);
		pd.setCancelable(false);
		// The range text is built from the same startDate and endDate extras that every request
		// sends.
		indication.setText("查询" + getIntent().getStringExtra("startDate") + "至" + getIntent().getStringExtra("endDate") + "的手机报记录");
		
		// Set a listener to be invoked when the list should be refreshed.
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
						@Override
						public void onRefresh(PullToRefreshBase<ListView> refreshView) {
							// A refresh starts paging over, so the next loadMore asks for page 2
							// again.
							pageNum = 1;
							String label = DateUtils.formatDateTime(SearchResultActivity.this,
									System.currentTimeMillis(),
									DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							// Update the LastUpdatedLabel
							refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

							// Do work to refresh the list here.
							new GetDataTask().execute();
						}
					});
		
		mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				if(!isLoading){
					loadMore();
				}
			}
		});

		actualListView = mPullRefreshListView.getRefreshableView();
		actualListView.setSelector(android.R.color.transparent);
		mListItems = new ArrayList<Map<String, String>>();
		mAdapter = new MyAdapter();
		footerView = getLayoutInflater().inflate(R.layout.listview_footer, null);
		// The footer is added before setAdapter and is not selectable; it is removed once no more
		// pages can come.
		actualListView.addFooterView(footerView, null, false);
		actualListView.setAdapter(mAdapter);
		actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Ignore clicks on the header and footer views
				if(position < 1 || position > mListItems.size()){
					return;
				}
				Intent in = new Intent(SearchResultActivity.this, SJBDetailActivity.class);
				in.putExtra("id", mListItems.get(position-1).get("mmsCode"));
				in.putExtra("title", mListItems.get(position-1).get("title"));
				in.putExtra("subTitle", mListItems.get(position-1).get("mmsContent"));
				in.putExtra("come", "oldSJB");
				startActivity(in);
			}
		});

		// The progress dialog is not cancelable, so it blocks input until onPostExecute cancels it
		// on either outcome.
		new GetDataTask().execute();
		pd.show();
	}
	public void backPress(View v) {
		finish();
	}
	
	public void loadMore(){
		AjaxParams param = new AjaxParams();
		// With pageNum 1 this requests pageNo 2; pageNum becomes 2 only if that page has items.
		param.put("pageNo", String.valueOf(pageNum + 1));
		param.put("pageSize", pageSize);
		param.put("startDate", getIntent().getStringExtra("startDate"));
		param.put("endDate", getIntent().getStringExtra("endDate"));
		fh.post(MyApplicationApi.SJB_SEARCH, param, new AjaxCallBack<Object>(){

			@Override
			public void onFailure(Throwable t, String strMsg) {
				super.onFailure(t, strMsg);
				Toast.makeText(getApplicationContext(), "获取数据失败.", Toast.LENGTH_SHORT).show();
				actualListView.removeFooterView(footerView);
				isLoading = false;
			}

			@Override
			public void onStart() {
				super.onStart();
				isLoading = true;
			}

			@Override
			public void onSuccess(Object o) {
				super.onSuccess(o);
				// A null body is reported like a network failure, but the footer stays in place,
				// so scrolling to the end can retry.
				if(o == null){
					Toast.makeText(getApplicationContext(), "获取数据失败.", Toast.LENGTH_SHORT).show();
					isLoading = false;
				}else{
					try {
		        		JSONObject jo = new JSONObject(String.valueOf(o));
	            		JSONArray ja = jo.getJSONArray("itemList");
	            		if(ja.length() > 0){
	            			pageNum += 1;
		            		for(int i=0; i<ja.length(); i++){
		            			JSONObject jb = ja.getJSONObject(i);
		            			Map<String, String> tmp= new HashMap<String, String>();
		            			// Line breaks in titles become two spaces so the title shows on
		            			// one line in the row.
		            			tmp.put("title", jb.getString("title").replace("\r\n", "  "));
		            			tmp.put("mmsCode", jb.getString("mmsCode"));
		            			tmp.put("mmsContent", jb.getString("mmsContent"));
		            			mListItems.add(tmp);
		            		}
	            		} else{
	            			Toast.makeText(getApplicationContext(), "无更多数据", Toast.LENGTH_SHORT).show();
	            			// An empty page means there is nothing left, so the loading footer is
	            			// taken away.
	            			actualListView.removeFooterView(footerView);
	            			isLoading = false;
	            		}
	            	}catch(JSONException e){
	            		e.printStackTrace();
	            		Toast.makeText(getApplicationContext(), "获取数据失败.", Toast.LENGTH_SHORT).show();
	            	}
					
					// This runs after both the parse and the JSON error paths, so isLoading is
					// cleared even when the body is malformed.
					mAdapter.notifyDataSetChanged();
					isLoading = false;
				}
			}

			@Override
			public void onLoading(long count, long current) {
				super.onLoading(count, current);
			}
			
		});
	}
	
	/**
	 * Runs the first-page request synchronously on a background thread, then parses it and updates
	 * the list on the UI thread in onPostExecute.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			AjaxParams param = new AjaxParams();
			param.put("pageNo", String.valueOf(pageNum));
			param.put("pageSize", pageSize);
			param.put("startDate", getIntent().getStringExtra("startDate"));
			param.put("endDate", getIntent().getStringExtra("endDate"));
			return (String) fh.postSync(MyApplicationApi.SJB_SEARCH, param);
		}

		@Override
		protected void onPostExecute(String result) {
			if(result == null){
				Toast.makeText(getApplicationContext(), "获取数据失败.", Toast.LENGTH_SHORT).show();
				mPullRefreshListView.onRefreshComplete();
				pd.cancel();
				actualListView.removeFooterView(footerView);
				return;
			}
			
			try{
        		JSONObject jo = new JSONObject(result);
        		JSONArray ja = jo.getJSONArray("itemList");
        		if(ja.length() > 0){
            		// The old rows are cleared only once a non-empty page has arrived, so an empty
            		// or failed refresh does not wipe rows from a page that is already loaded.
            		mListItems.clear();
            		for(int i=0; i<ja.length(); i++){
            			JSONObject jb = ja.getJSONObject(i);
            			Map<String, String> tmp= new HashMap<String, String>();
            			tmp.put("title", jb.getString("title").replace("\r\n", "  "));
            			tmp.put("mmsCode", jb.getString("mmsCode"));
            			tmp.put("mmsContent", jb.getString("mmsContent"));
            			mListItems.add(tmp);
            		}
            		// When isEnd is "true", isLoading is kept true on purpose so onLastItemVisible
            		// never triggers loadMore; otherwise loadMore is allowed again.
            		if(new JSONObject(result).getString("isEnd").equals("true")){
            			isLoading = true;
            			actualListView.removeFooterView(footerView);
            		}else{
            			isLoading = false;
            		}
        		}else{
        			Toast.makeText(getApplicationContext(), "无查询记录", Toast.LENGTH_SHORT).show();
        			actualListView.removeFooterView(footerView);
        			mListItems.clear();
        		}
        	}catch(JSONException e){
        		e.printStackTrace();
        		Toast.makeText(getApplicationContext(), "获取数据失败.", Toast.LENGTH_SHORT).show();
        	}
			
			// This runs on every non-null result, including empty and malformed ones, before the
			// refresh spinner and dialog are dismissed.
			mAdapter.notifyDataSetChanged();

			// Call onRefreshComplete when the list has been refreshed.
			mPullRefreshListView.onRefreshComplete();
			pd.cancel();

			super.onPostExecute(result);
		}
	}

	private class MyAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return mListItems.size();
		}

		@Override
		public Object getItem(int position) {
			// Rows are read straight from mListItems by position, so getItem and getItemId are not
			// used to look up data.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				// A new row view is inflated only when there is no recycled view to reuse; its
				// TextViews are cached in a ViewHolder tag.
				convertView = getLayoutInflater().inflate(R.layout.sjb_old_listitem, null, true);
				holder = new ViewHolder();
				holder.date = (TextView) convertView.findViewById(R.id.sjb_old_mms_date);
				holder.content = (TextView) convertView.findViewById(R.id.sjb_old_mms_content);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
		    // The view held in the date field displays the record title.
		    holder.date.setText(mListItems.get(position).get("title"));
		    holder.content.setText(mListItems.get(position).get("mmsContent"));
			return convertView;
		}
		
	}
	
	/**
	 * Caches the two row TextViews so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		TextView date;
		TextView content;
	}
}
