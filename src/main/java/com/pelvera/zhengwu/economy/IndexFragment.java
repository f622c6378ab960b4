/*
 * Shows economic index data as an expandable list: each group is a period, and its children are
 * rows with product code, value and huanbi. The list is filled first from a cached JSON file and
 * then from the server. A pull-to-refresh runs GetDataTask to fetch page 1 and replace both lists,
 * while reaching the last item calls loadMore to append the next page. groupData and childData are
 * shared by the adapter and every loader, so each loader changes them and then calls
 * notifyDataSetChanged. pageNum tracks the last page loaded, and isLoading blocks further loadMore
 * calls while a request runs or after the server reports the end.
 */
package com.pelvera.zhengwu.economy;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.Toast;

import com.pelvera.zhengwu.MyApplication;
import com.pelvera.zhengwu.MyApplicationApi;
import com.pelvera.zhengwu.R;
import com.pelvera.zhengwu.cache.ConfigCache;
import com.example.lchaobase.utils.FileUtils;
import com.example.lchaobase.utils.StringUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;

import java.io.File;
import java.io.IOException;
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

public class IndexFragment extends Fragment{

	/**
	 * Holds the one instance that newInstance hands out, so the list fields below stay on that
	 * object when its view is created again.
	 */
	private static IndexFragment instance;
	private View footerView;
	private PullToRefreshExpandableListView mPullRefreshListView;
	private SimpleExpandableListAdapter mAdapter;
	private ExpandableListView actualListView;
	/**
	 * True while a loadMore request is in flight, and left true once the server sends isEnd as
	 * "true", which stops the last-item listener from loading again.
	 */
	private boolean isLoading = false;
	
	private FinalHttp fh = new FinalHttp();
	
	/**
	 * Group rows for the adapter, one map per period under the key "period"; the group at index i
	 * here pairs with the child list at index i in childData.
	 */
	private List<Map<String, String>> groupData = new ArrayList<Map<String, String>>();
	private List<List<Map<String, String>>> childData = new ArrayList<List<Map<String, String>>>();
	
	/**
	 * Page of the last data loaded; loadMore asks for pageNum + 1 and raises it only when that
	 * page has rows, so after a refresh (1) the next request is for page 2.
	 */
	private int pageNum = 1;
	private String pageSize = "10";
	
	/**
	 * Returns the same shared fragment on every call; position is not used.
	 */
	public static IndexFragment newInstance (int position){
		if (instance == null) {
			instance = new IndexFragment();
		}
		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_economy_index,
				container, false);
		
		// Set a listener to be invoked when the list should be refreshed.
		mPullRefreshListView = (PullToRefreshExpandableListView) root
				.findViewById(R.id.pull_refresh_list);
		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ExpandableListView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ExpandableListView> refreshView) {
						// Restarts paging so that GetDataTask requests the first page and replaces
						// the lists rather than appending to them.
						pageNum = 1;
						String label = DateUtils.formatDateTime(getActivity(),
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
						// Update the LastUpdatedLabel
						refreshView.getLoadingLayoutProxy()
								.setLastUpdatedLabel(label);
						// Do work to refresh the list here.
						new GetDataTask().execute();
					}
				});
		mPullRefreshListView
				.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener(){

					@Override
					public void onLastItemVisible() {
						// Skips the request while one is pending or after the last page has been
						// reached.
						if(!isLoading){
							loadMore();
						}
					}});
		actualListView = mPullRefreshListView.getRefreshableView();
	
		// Group views bind "period" to text1; child views bind productcode, value and huanbi to
		// text2, text3 and text4, in that order.
		mAdapter = new SimpleExpandableListAdapter(getActivity(),
	            groupData,
	            R.layout.economy_index_item1,
	            new String[] { "period" },
	            new int[] { R.id.text1},
	            childData,
	            R.layout.economy_goods_item2,
	            new String[] { "productcode", "value", "huanbi"},
	            new int[] { R.id.text2, R.id.text3, R.id.text4}
	            );
		
		footerView = inflater.inflate(R.layout.listview_footer, null);
		// The footer is removed again when a load fails or when the server reports the end of the
		// data.
		actualListView.addFooterView(footerView);
		
		// The fragment instance is shared, so the lists may still hold rows from an earlier view;
		// clearing them here stops the cached rows below from being added twice.
		groupData.clear();
		childData.clear();
		pageNum = 1;
		isLoading = false;
		/*** **** 数据缓存  **** ***/
		File file = new File(MyApplication.mSdcardDataDir+"/"+StringUtils
				.replaceUrlWithPlus(MyApplicationApi.INDEX));
		// The cache file name comes from the INDEX URL passed through replaceUrlWithPlus; if there
		// is no file, the list stays empty until a fetch completes.
		if (file.exists()&&file.isFile()) {
			try {
				String resultCache = FileUtils.readTextFile(file);
				// Expects an itemList of objects, each with a period and a dataList of
				// productcode, value and huanbi entries; a missing key throws JSONException, which
				// is logged and keeps the groups already added.
				JSONArray ja = new JSONObject(resultCache).getJSONArray("itemList");
				if(ja.length() > 0){
					for (int i = 0; i < ja.length(); i++) {
						Map<String, String> groupMap = new HashMap<String, String>();
						groupMap.put("period", ja.getJSONObject(i).getString("period"));
						
						List<Map<String, String>> childList = new ArrayList<Map<String, String>>();
						JSONArray jaChild = ja.getJSONObject(i).getJSONArray("dataList");
						for (int j = 0; j < jaChild.length(); j++) {
							Map<String, String> childMap = new HashMap<String, String>();
							childMap.put("productcode", jaChild.getJSONObject(j).getString("productcode"));
							childMap.put("value", jaChild.getJSONObject(j).getString("value"));
							childMap.put("huanbi", jaChild.getJSONObject(j).getString("huanbi"));
							childList.add(childMap);
						}
						groupData.add(groupMap);
						childData.add(childList);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		actualListView.setAdapter(mAdapter);
		
		// Opens the first period only when the cache produced at least one group, since
		// expandGroup(0) needs group 0 to exist.
		if(!(childData.isEmpty())){
			actualListView.expandGroup(0);
		}
		
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		// A fetch starts only when ConfigCache has no stored response for INDEX; otherwise the
		// list shows the cached file until the user pulls to refresh.
		String cacheConfigString = ConfigCache.getUrlCache(MyApplicationApi.INDEX);
		if (cacheConfigString == null) 
		{
			new GetDataTask().execute();
			mPullRefreshListView.setRefreshing(false);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Log.d("ciaociao", "onStart");

	}
	
	/**
	 * 加载更多
	 */
	public void loadMore(){
		//参数
		AjaxParams param = new AjaxParams();
		// Example: after one refresh pageNum is 1, so this request asks for page 2.
		param.put("pageNo", String.valueOf(pageNum+1));
		param.put("pageSize", pageSize);
		
		fh.post(MyApplicationApi.INDEX, param,new AjaxCallBack<Object>() {
			
			@Override
			public void onFailure(Throwable t, String strMsg) {
				super.onFailure(t, strMsg);
				if(getActivity() == null){
					return;
				}
				Toast.makeText(getActivity(), "获取数据失败.", Toast.LENGTH_SHORT).show();
				actualListView.removeFooterView(footerView);
				isLoading = false;
			}
			@Override
			public void onStart() {
				super.onStart();
				// Set as the request starts, so the last-item listener cannot start a second
				// request in the meantime.
				isLoading = true;
			}
			
			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				
				// A null result shows the failure once and skips the parse below.
				if (t==null) {
					if(getActivity()==null){
						return;
					}
					Toast.makeText(getActivity(), "获取数据失败.", Toast.LENGTH_SHORT).show();
					actualListView.removeFooterView(footerView);
					isLoading = false;
					return;
				}
				
				try {
					JSONArray ja = new JSONObject(String.valueOf(t)).getJSONArray("itemList");
					if(ja.length() > 0){
						pageNum++;		//只有加载更多成功之后才自增
						for (int i = 0; i < ja.length(); i++) {
							Map<String, String> groupMap = new HashMap<String, String>();
							groupMap.put("period", ja.getJSONObject(i).getString("period"));
							
							List<Map<String, String>> childList = new ArrayList<Map<String, String>>();
							JSONArray jaChild = ja.getJSONObject(i).getJSONArray("dataList");
							for (int j = 0; j < jaChild.length(); j++) {
								Map<String, String> childMap = new HashMap<String, String>();
								childMap.put("productcode", jaChild.getJSONObject(j).getString("productcode"));
								childMap.put("value", jaChild.getJSONObject(j).getString("value"));
								childMap.put("huanbi", jaChild.getJSONObject(j).getString("huanbi"));
								childList.add(childMap);
							}
							groupData.add(groupMap);
							childData.add(childList);
						}
						// isEnd is read as a string, and only the exact text "true" ends paging:
						// isLoading stays set and the footer is dropped.
						String isEnd = new JSONObject(String.valueOf(t)).getString("isEnd");
						if(isEnd.equals("true")){
							isLoading = true;
							actualListView.removeFooterView(footerView);
						}else{
							isLoading = false;
						}
					}else{
						// An empty itemList counts as a failure: the footer is removed and
						// isLoading is cleared, so a later scroll can ask for the same page again.
						if(getActivity() == null){
							return;
						}
						Toast.makeText(getActivity(), "获取数据失败.", Toast.LENGTH_SHORT).show();
						actualListView.removeFooterView(footerView);
						isLoading = false;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if(getActivity() == null){
						return;
					}
					Toast.makeText(getActivity(), "获取数据失败.", Toast.LENGTH_SHORT).show();
					actualListView.removeFooterView(footerView);
					isLoading = false;
				}
			
				// Runs after every parsed response, including a JSONException, so any groups
				// appended before an error still show.
				mAdapter.notifyDataSetChanged();
			}
			@Override
			public void onLoading(long count, long current) {
				super.onLoading(count, current);
			}
		});
		
	}
	
	/**
	 * 刷新 获取数据
	 *
	 */

	private class GetDataTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			//参数
			AjaxParams param = new AjaxParams();
			param.put("pageNo", String.valueOf(pageNum));
			param.put("pageSize", pageSize);
			// Runs on the worker thread and blocks until the response arrives; a null result is
			// treated as a failure in onPostExecute.
			return (String) fh.postSync(MyApplicationApi.INDEX,param);
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread, so the views and the shared lists can be changed here
			// directly.
			if (result == null) {
				if(getActivity() == null){
					return;
				}
				Toast.makeText(getActivity(), "获取数据失败.", Toast.LENGTH_SHORT).show();
				actualListView.removeFooterView(footerView);
				mPullRefreshListView.onRefreshComplete();
			} else {
				try {
					JSONArray ja = new JSONObject(result).getJSONArray("itemList");
					// The raw response is saved before its rows are checked, so even an empty
					// itemList becomes the cached copy that onResume and the next onCreateView
					// read.
					ConfigCache.setUrlCache(result, MyApplicationApi.INDEX);
					
					if(ja.length() > 0){
						// A non-empty page replaces everything on screen, which is how a
						// pull-to-refresh drops the rows that loadMore appended.
						groupData.clear();
						childData.clear();
						for (int i = 0; i < ja.length(); i++) {
							Map<String, String> groupMap = new HashMap<String, String>();
							groupMap.put("period", ja.getJSONObject(i).getString("period"));
							
							List<Map<String, String>> childList = new ArrayList<Map<String, String>>();
							JSONArray jaChild = ja.getJSONObject(i).getJSONArray("dataList");
							for (int j = 0; j < jaChild.length(); j++) {
								Map<String, String> childMap = new HashMap<String, String>();
								childMap.put("productcode", jaChild.getJSONObject(j).getString("productcode"));
								childMap.put("value", jaChild.getJSONObject(j).getString("value"));
								childMap.put("huanbi", jaChild.getJSONObject(j).getString("huanbi"));
								childList.add(childMap);
							}
							groupData.add(groupMap);
							childData.add(childList);
						}
						String isEnd = new JSONObject(result).getString("isEnd");
						if(isEnd.equals("true")){
							isLoading = true;
							actualListView.removeFooterView(footerView);
						}else{
							isLoading = false;
						}
					}else{
						if(result.contains("itemList")){//内容为空，只要不是无效数据就行
							if(getActivity() == null){
								return;
							}
							Toast.makeText(getActivity(), "无更多数据", Toast.LENGTH_SHORT).show();
							actualListView.removeFooterView(footerView);
							// A valid but empty list clears the display too, so both the cache and
							// the screen show no rows.
							groupData.clear();
							childData.clear();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// A response that contains the text itemList but fails to parse is reported to
					// the user; any other malformed text only logs the stack trace.
					if(result.contains("itemList")){
						if(getActivity() == null){
							return;
						}
						Toast.makeText(getActivity(), "无更多数据", Toast.LENGTH_SHORT).show();
						actualListView.removeFooterView(footerView);
					}
				}
				mAdapter.notifyDataSetChanged();
				// Ends the pull-to-refresh spinner after each non-null response, whatever the
				// parse outcome.
				mPullRefreshListView.onRefreshComplete();
				super.onPostExecute(result);
			}
		}
	}

	
}
