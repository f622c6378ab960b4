/*
 * Shows a paged list of messages, each with a title and content, and opens SJBDetailActivity for
 * the tapped row. onCreateView first fills mListItems from a cached JSON file if one exists.
 * GetDataTask then replaces the list with page 1; it runs on pull-to-refresh, or from onResume
 * when ConfigCache has no entry for the list URL. loadMore appends the next page when the last row
 * becomes visible. Both loaders post pageNo and pageSize to the same MMS_LIST address, parse the
 * "itemList" array into maps keyed title, mmsCode and mmsContent, and notify MyAdapter, while
 * pageNum and isLoading track paging.
 */
package com.pelvera.zhengwu.shoujibao;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvera.zhengwu.MyApplication;
import com.pelvera.zhengwu.MyApplicationApi;
import com.pelvera.zhengwu.R;
import com.pelvera.zhengwu.cache.ConfigCache;
import com.example.lchaobase.utils.FileUtils;
import com.example.lchaobase.utils.StringUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OldSJBFragment extends Fragment {
	/**
     * @return a new instance of {@link OldSJBFragment}.
     */
    public static OldSJBFragment newInstance(int position) {
        return new OldSJBFragment();
    }
    
    /**
     * True from a paging request's start until its success or failure callback; the last-item
     * listener skips loadMore while it is set.
     */
    private boolean isLoading = false;
    private PullToRefreshListView mPullRefreshListView;
    private ListView actualListView;
    private MyAdapter mAdapter;
    private FinalHttp fh = new FinalHttp();
    /**
     * Last page merged into mListItems; loadMore asks for pageNum + 1 and advances it only when
     * that page has items.
     */
    private int pageNum = 1;
    private String pageSize = "10";
    /**
     * Backing rows for both MyAdapter and the click handler, one map per item with the keys title,
     * mmsCode and mmsContent.
     */
    private ArrayList<Map<String, String>> mListItems;
    private View footerView;
    
    public OldSJBFragment(){}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    		Bundle savedInstanceState) {
    	
    	View root = inflater.inflate(R.layout.fragment_old_sjb_new, container, false);
    	
    	mPullRefreshListView = (PullToRefreshListView) root.findViewById(R.id.pull_refresh_list);    	
    	mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
    		@Override
    		public void onRefresh(PullToRefreshBase<ListView> refreshView) {
    			// A pull-to-refresh starts again from page 1; GetDataTask replaces the list and
    			// sets pageNum to 1, and the next loadMore asks for page 2.
    			// Update the LastUpdatedLabel
    			String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
    			refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
    			// Do work to refresh the list here.
    			new GetDataTask().execute();
    		}
    	});
    	mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			
			@Override
			public void onLastItemVisible() {
				// A new page is requested only when no paging request is running; otherwise the
				// event is dropped.
				if(!isLoading)loadMore();
			}
		});
    	actualListView = mPullRefreshListView.getRefreshableView();
    	actualListView.setSelector(android.R.color.transparent);
    	
    	mListItems = new ArrayList<Map<String, String>>();
		// If a cache file named after the list URL exists, its rows are shown before any network
		// reply arrives.
		File file = new File(MyApplication.mSdcardDataDir + "/" + StringUtils.replaceUrlWithPlus(MyApplicationApi.MMS_LIST));
		if(file.exists() && file.isFile()){
			try {
				String resultCache = FileUtils.readTextFile(file);
				JSONObject jsonObject = new JSONObject(resultCache);
			    // A missing itemList, or an item missing one of the three fields, throws
			    // JSONException; rows added before the failure stay in the list.
			    JSONArray ja = jsonObject.getJSONArray("itemList");
			    
			    if(ja.length()>0){
					for(int i = 0;i<ja.length();i++){
						JSONObject jb=ja.getJSONObject(i);
						Map<String, String> tmp = new HashMap<String, String>();
						
						// Each newline in a title becomes two spaces, so "A\nB" is stored as "A
						// B".
						tmp.put("title", jb.getString("title").replace("\n", "  "));
						tmp.put("mmsCode", jb.getString("mmsCode"));
						tmp.put("mmsContent", jb.getString("mmsContent"));
						mListItems.add(tmp);
					}	
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
    	mAdapter = new MyAdapter(); 		
		
		footerView = inflater.inflate(R.layout.listview_footer, null);
		// Added with isSelectable false so the footer row does not respond to clicks, and before
		// setAdapter, which older Android versions require for footers.
		actualListView.addFooterView(footerView, null, false);
		
		actualListView.setAdapter(mAdapter);
				
		actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				Intent in = new Intent(getActivity(), SJBDetailActivity.class);
				// Positions are offset by one: a click reported at position 1 reads mListItems
				// entry 0, and that item's mmsCode becomes the detail screen's id.
				in.putExtra("id", mListItems.get(position - 1).get("mmsCode"));
				in.putExtra("title", mListItems.get(position - 1).get("title"));
				in.putExtra("subTitle", mListItems.get(position - 1).get("mmsContent"));
				// SJBDetailActivity hides its bookmark button only when "come" is "store", so
				// "oldSJB" leaves it visible.
				in.putExtra("come", "oldSJB");
				startActivity(in);
			}
		});
    	
    	return root;
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	
    	String cacheConfigString = ConfigCache.getUrlCache(MyApplicationApi.MMS_LIST);
    	// A fresh load runs only when ConfigCache has no entry for the list URL; once GetDataTask
    	// has cached a reply, resuming leaves the list as it is.
    	if(cacheConfigString==null){
    		new GetDataTask().execute();
			// Shows the refresh indicator; GetDataTask's onPostExecute ends it with
			// onRefreshComplete on both its null and non-null paths.
			mPullRefreshListView.setRefreshing(false);
    	}
    }

	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
		super.onInflate(activity, attrs, savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
	}
	
	/**
	 * Fetches page pageNum + 1 and appends it. After a refresh pageNum is 1, so page 2 is
	 * requested; if it returns items pageNum becomes 2 and the next call asks for page 3. An empty
	 * page instead shows "no more data" and leaves pageNum at 1, so the next scroll asks for page
	 * 2 again.
	 */
	public void loadMore(){		
		AjaxParams param = new AjaxParams();
		param.put("pageNo", String.valueOf(pageNum + 1));
		param.put("pageSize", pageSize);
		
		fh.post(MyApplicationApi.MMS_LIST, param, new AjaxCallBack<Object>() {
			@Override
			public void onFailure(Throwable t, String strMsg) {
				super.onFailure(t, strMsg);
				if(getActivity()!=null)Toast.makeText(getActivity(), "获取数据失败.", Toast.LENGTH_SHORT).show();
				// A failed page also removes the footer view from the list.
				actualListView.removeFooterView(footerView);
				isLoading = false;
			}
			
			@Override
			public void onStart() {
				super.onStart();
				// The flag is raised when the request starts and cleared in both onFailure and
				// onSuccess.
				isLoading = true;
			}
			
			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				// A null reply clears isLoading without refreshing the adapter.
				if(t==null){
					if(getActivity()!=null)Toast.makeText(getActivity(), "获取数据失败.", Toast.LENGTH_SHORT).show();
					isLoading = false;
				}else{
					try {
						JSONObject jsonObject = new JSONObject(String.valueOf(t));
					    JSONArray ja = jsonObject.getJSONArray("itemList");
					    
					    if(ja.length()>0){
							pageNum = pageNum + 1;
							
							for(int i = 0;i<ja.length();i++){
								JSONObject jb=ja.getJSONObject(i);
								Map<String, String> tmp = new HashMap<String, String>();
								
								tmp.put("title", jb.getString("title").replace("\n", "  "));
								tmp.put("mmsCode", jb.getString("mmsCode"));
								tmp.put("mmsContent", jb.getString("mmsContent"));
								mListItems.add(tmp);
							}	
						}else{
							if(getActivity()!=null)Toast.makeText(getActivity(), "无更多数据", Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						if(getActivity()!=null)Toast.makeText(getActivity(), "获取数据失败.", Toast.LENGTH_SHORT).show();
					}
					// Runs after parse errors too, so any rows appended before a JSONException are
					// displayed.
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
	 
	
	private class MyAdapter extends BaseAdapter {

		/*the number of list items*/
		@Override
		public int getCount() {
			// Counts only message rows; the footer added in onCreateView is supplied by the
			// ListView, not by this adapter.
			return mListItems.size();
		}

		@Override
		public Object getItem(int position) {
			// The click handler reads mListItems directly, so neither getItem nor getItemId is
			// used for row data.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			// Rows are recycled: a view is inflated only when convertView is null, and its
			// ViewHolder is kept as the tag so later binds skip findViewById.
			if(convertView==null){
				convertView = getActivity().getLayoutInflater().inflate(R.layout.sjb_old_listitem, null, true);
				holder = new ViewHolder();
				
				/*bind the date and content views*/
				holder.date = (TextView) convertView.findViewById(R.id.sjb_old_mms_date); 
				holder.content = (TextView) convertView.findViewById(R.id.sjb_old_mms_content);
				
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
						
			// The holder field named date displays the item's title.
			holder.date.setText(mListItems.get(position).get("title"));
			holder.content.setText(mListItems.get(position).get("mmsContent"));
			
			return convertView;
		}
		
	}
	
	/**
	 * Caches the two TextViews of one row layout between binds.
	 */
	static class ViewHolder {
		TextView date;
		TextView content;
	}
	
	/**
	 * Loads page 1 with a synchronous post on the background thread, then replaces the list on
	 * the UI thread.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			 /*get data from the network*/
			AjaxParams param = new AjaxParams();
			param.put("pageNo", "1");
			param.put("pageSize", pageSize);
			
			// postSync blocks this background thread and its reply is cast to String;
			// onPostExecute treats a null reply as a failure.
			return (String) fh.postSync(MyApplicationApi.MMS_LIST, param);
		}

		@Override
		protected void onPostExecute(String result) { 
			 /*add the data to the ListView*/
			if(result==null){
				// A null reply ends the refresh indicator and leaves the list untouched.
				if(getActivity()!=null)Toast.makeText(getActivity(), "获取数据失败.", Toast.LENGTH_SHORT).show();
				mPullRefreshListView.onRefreshComplete();
			}else{
				try {
					 JSONObject jsonObject = new JSONObject(result);
					 JSONArray ja = jsonObject.getJSONArray("itemList");
					 
					 // The raw reply is cached as soon as itemList parses, even when the array is
					 // empty; that entry is what stops later onResume calls from reloading.
					 ConfigCache.setUrlCache(result, MyApplicationApi.MMS_LIST);
					 
					if(ja.length()>0){
						// The list is cleared only when page 1 has items, so an empty reply keeps
						// the rows already shown.
						mListItems.clear();
						pageNum = 1;
						for(int i = 0;i<ja.length();i++){
							JSONObject jb=ja.getJSONObject(i);
							Map<String, String> tmp = new HashMap<String, String>();
							
							tmp.put("title", jb.getString("title").replace("\n", "  "));
							tmp.put("mmsCode", jb.getString("mmsCode"));
							tmp.put("mmsContent", jb.getString("mmsContent"));
							mListItems.add(tmp);
						}	
					}else{
						if(getActivity()!=null)Toast.makeText(getActivity(), "获取数据失败.", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if(getActivity()!=null)Toast.makeText(getActivity(), "获取数据失败.", Toast.LENGTH_SHORT).show();
				}
				
				mAdapter.notifyDataSetChanged();
				mPullRefreshListView.onRefreshComplete();
				super.onPostExecute(result);
			}
		}
	}
}
