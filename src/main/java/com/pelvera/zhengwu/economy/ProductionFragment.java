/*
 * Shows production figures as an expandable list: each group is a "period", and its children are
 * rows holding "productcode", "money" and "huanbi", all read from a JSON reply's "itemList" and
 * each item's "dataList". When the view is built, the list is first filled from a file under
 * MyApplication.mSdcardDataDir named after the PRODUCTION URL. onResume fetches only when
 * ConfigCache has no entry for that URL. A pull-down runs GetDataTask, which posts off the main
 * thread and replaces the rows, while reaching the last row calls loadMore, which appends the next
 * page. groupData and childData back the adapter, pageNum records the last page shown and
 * isLoading gates loadMore.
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

public class ProductionFragment extends Fragment {

	/**
	 * Every newInstance call shares this one instance, so the lists, pageNum and isLoading outlive
	 * each view the fragment builds.
	 */
	private static ProductionFragment instance;
	private PullToRefreshExpandableListView mPullRefreshListView;
	private ExpandableListView actualListView;
	private SimpleExpandableListAdapter mAdapter;
	private boolean isLoading = false;
	private FinalHttp fh = new FinalHttp();

	/**
	 * One map per period keyed "period"; childData holds that period's child rows at the same
	 * index, so the two lists always grow and shrink together.
	 */
	private List<Map<String, String>> groupData = new ArrayList<Map<String, String>>();
	private List<List<Map<String, String>>> childData = new ArrayList<List<Map<String, String>>>();
	
	/**
	 * A refresh requests this page and loadMore requests the one after it.
	 */
	private int pageNum = 1;
	private String pageSize = "10";
	private View footerView;

	/**
	 * Ignores position and returns the same fragment once the first has been created.
	 */
	public static ProductionFragment newInstance(int position) {
		if (instance==null) {
			instance = new ProductionFragment();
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
		View root = inflater.inflate(R.layout.fragment_economy_production, container, false);
		mPullRefreshListView = (PullToRefreshExpandableListView) root
				.findViewById(R.id.pull_refresh_list);
		
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ExpandableListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
				// Resetting to 1 before GetDataTask runs makes the task request the first page,
				// whose reply replaces what is shown.
				pageNum=1;
				String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				new GetDataTask().execute();
			}
		});
		
		mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			
			@Override
			public void onLastItemVisible() {
				// isLoading is true while a request is pending and after a page marked as the
				// last, so both cases stop paging.
				if(!isLoading){
					loadMore();
				}
			}
		});

		actualListView = mPullRefreshListView.getRefreshableView();

		// The adapter keeps the lists it is given, so later code changes groupData and childData
		// in place and calls notifyDataSetChanged rather than assigning new lists.
		mAdapter = new SimpleExpandableListAdapter(getActivity(), groupData,
				R.layout.economy_production_item1, new String[] { "period" },
				new int[] { R.id.text1 },
				childData,
				R.layout.economy_goods_item2, new String[] {
						"productcode", "money", "huanbi" }, new int[] { R.id.text2, R.id.text3, R.id.text4 });
		footerView = inflater.inflate(R.layout.listview_footer,null);
		// The footer is added before setAdapter because ListView on older Android versions rejects
		// footers added after an adapter is set.
		actualListView.addFooterView(footerView);
		
		// Because the instance is reused, rows and paging state left from an earlier view are
		// reset before the file is read.
		groupData.clear();
		childData.clear();
		pageNum = 1;
		isLoading = false;
	    File file = new File(MyApplication.mSdcardDataDir + "/" + StringUtils.replaceUrlWithPlus(MyApplicationApi.PRODUCTION));
		if(file.exists() && file.isFile())
		{
			try {
				String resultCache = FileUtils.readTextFile(file);
				JSONArray ja = new JSONObject(resultCache).getJSONArray("itemList");
				if(ja.length()>0){
					for (int i = 0; i < ja.length(); i++) {
						Map<String, String> groupMap = new HashMap<String, String>();
						groupMap.put("period", ja.getJSONObject(i).getString("period"));
						List<Map<String, String>> childList = new ArrayList<Map<String, String>>();
						// A missing key throws JSONException and ends the loop, keeping only the
						// groups completed so far.
						JSONArray jaChild = ja.getJSONObject(i).getJSONArray("dataList");
						for(int j=0;j<jaChild.length();j++){
							Map<String, String> childMap = new HashMap<String, String>();
							childMap.put("productcode", jaChild.getJSONObject(j).getString("productcode"));
							childMap.put("money", jaChild.getJSONObject(j).getString("money"));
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
		// expandGroup(0) needs a group at index 0, so it is called only when data exists.
		if(!childData.isEmpty()){
			actualListView.expandGroup(0);
		}
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		String cacheConfigString = ConfigCache.getUrlCache(MyApplicationApi.PRODUCTION);
		if (cacheConfigString==null) {
			new GetDataTask().execute();
			// Shows the refreshing header while GetDataTask runs; its onPostExecute hides it with
			// onRefreshComplete.
			mPullRefreshListView.setRefreshing(false);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d("ciaociao", "onStart");
	}

	/**
	 * 上拉刷新
	 */
	public void loadMore() {
		AjaxParams param = new AjaxParams();
		// With pageNum at 1 this asks for page 2; pageNum becomes 2 only when page 2 returns
		// items, so a failed request retries the same page.
		param.put("pageNo", String.valueOf(pageNum + 1));
		param.put("pageSize", pageSize);
		fh.post(MyApplicationApi.PRODUCTION, param, new AjaxCallBack<Object>() {
			@Override
			public void onFailure(Throwable t, String strMsg) {
				super.onFailure(t, strMsg);
				if (getActivity()==null) {
					return;
				}
				Toast.makeText(getActivity(),"获取数据失败.", Toast.LENGTH_SHORT).show();
				actualListView.removeFooterView(footerView);
				isLoading = false;
			}

			@Override
			public void onStart() {
				super.onStart();
				// Set when the request starts so last-row events while it is pending do not send
				// the same page again.
				isLoading = true;
			}

			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				if (t == null) {
					if (getActivity()==null) {
						return;
					}
					Toast.makeText(getActivity(),"获取数据失败.", Toast.LENGTH_SHORT).show();
					actualListView.removeFooterView(footerView);
				} else {
					try {
						JSONArray ja = new JSONObject(t.toString()).getJSONArray("itemList");
						if(ja.length()>0){
							pageNum = pageNum + 1;
							for (int i = 0; i < ja.length(); i++) {
								Map<String, String> groupMap = new HashMap<String, String>();
								groupMap.put("period", ja.getJSONObject(i).getString("period"));
								List<Map<String, String>> childList = new ArrayList<Map<String, String>>();
								JSONArray jaChild = ja.getJSONObject(i).getJSONArray("dataList");
								for(int j=0;j<jaChild.length();j++){
									Map<String, String> childMap = new HashMap<String, String>();
									childMap.put("productcode", jaChild.getJSONObject(j).getString("productcode"));
									childMap.put("money", jaChild.getJSONObject(j).getString("money"));
									childMap.put("huanbi", jaChild.getJSONObject(j).getString("huanbi"));
									childList.add(childMap);
								}
								groupData.add(groupMap);
								childData.add(childList);
							}
							// Only the text "true" ends paging; any other value leaves loadMore
							// enabled.
							String isEnd = new JSONObject(String.valueOf(t)).getString("isEnd");
							if(isEnd.equals("true")){
								// Setting isLoading to true here blocks loadMore until a later
								// refresh reply that is not the last page, or a new view, resets it.
								isLoading = true;
								actualListView.removeFooterView(footerView);
							} else {
								isLoading = false;
							}
						}
						else{
							if (getActivity()==null) {
								return;
							}
							Toast.makeText(getActivity(),"获取数据失败.", Toast.LENGTH_SHORT).show();
							actualListView.removeFooterView(footerView);
							isLoading = false;
						}
					} catch (JSONException e) {
						e.printStackTrace();
						if (getActivity()==null) {
							return;
						}
						Toast.makeText(getActivity(),"获取数据失败.", Toast.LENGTH_SHORT).show();
						actualListView.removeFooterView(footerView);
						isLoading = false;
					}
					// Runs after every non-null reply, including parse failures, so groups
					// appended before an exception still appear.
					mAdapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onLoading(long count, long current) {
				super.onLoading(count, current);
			}
		});
	}

	/**
	 * 下拉刷新
	 * 
	 */
	private class GetDataTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			AjaxParams param = new AjaxParams();
			param.put("pageNo", String.valueOf(pageNum));
			param.put("pageSize", pageSize);
			// Runs on a worker thread, so the blocking postSync does not stall the UI; the cast
			// expects the reply body as a String or null.
			return (String) fh.postSync(MyApplicationApi.PRODUCTION, param);
		}

		@Override
		protected void onPostExecute(String result) {
			// A null result ends the refresh without touching the current rows.
			if (result == null) {
				if (getActivity()==null) {
					return;
				}
				Toast.makeText(getActivity(),"获取数据失败.", Toast.LENGTH_SHORT).show();
				actualListView.removeFooterView(footerView);
				mPullRefreshListView.onRefreshComplete();
			} else {
				try {
					JSONArray ja = new JSONObject(result).getJSONArray("itemList");
					// Cached only after "itemList" parsed, so a reply without it never replaces
					// the entry onResume checks.
					ConfigCache.setUrlCache(result, MyApplicationApi.PRODUCTION);
					if(ja.length()>0){
						// Cleared only when the new page has items, so a non-empty reply replaces
						// all rows while a failure keeps the old ones.
						groupData.clear();
						childData.clear();
						for (int i = 0; i < ja.length(); i++) {
							Map<String, String> groupMap = new HashMap<String, String>();
							groupMap.put("period", ja.getJSONObject(i).getString("period"));
							List<Map<String, String>> childList = new ArrayList<Map<String, String>>();
							JSONArray jaChild = ja.getJSONObject(i).getJSONArray("dataList");
							for(int j=0;j<jaChild.length();j++){
								Map<String, String> childMap = new HashMap<String, String>();
								childMap.put("productcode", jaChild.getJSONObject(j).getString("productcode"));
								childMap.put("money", jaChild.getJSONObject(j).getString("money"));
								childMap.put("huanbi", jaChild.getJSONObject(j).getString("huanbi"));
								childList.add(childMap);
							}
							groupData.add(groupMap);
							childData.add(childList);
						}
						String isEnd = new JSONObject(result).getString("isEnd");
						// A later reply that is not the last page sets isLoading back to false
						// here, re-enabling loadMore.
						if(isEnd.equals("true")){
							isLoading = true;
							actualListView.removeFooterView(footerView);
						} else {
							isLoading = false;
						}
					}
					else if(result.contains("itemList")){
						if (getActivity()==null) {
							return;
						}
						Toast.makeText(getActivity(),"无更多数据", Toast.LENGTH_SHORT).show();
						actualListView.removeFooterView(footerView);
						groupData.clear();
						childData.clear();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// A reply that fails to parse but mentions "itemList" is reported as having no
					// more data; other malformed replies only print the stack trace.
					if(result.contains("itemList")){
						if (getActivity()==null) {
							return;
						}
						Toast.makeText(getActivity(),"无更多数据", Toast.LENGTH_SHORT).show();
						actualListView.removeFooterView(footerView);
					}
				}
				mAdapter.notifyDataSetChanged();
				mPullRefreshListView.onRefreshComplete();
				super.onPostExecute(result);
			}
		}
	}
}
