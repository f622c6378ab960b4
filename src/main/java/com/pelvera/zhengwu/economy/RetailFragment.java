/*
 * Shows a paged two-level list in which each group is a period and its children are rows with
 * productcode, tongbi and ljtongbi. onCreateView first fills the lists from a file on the SD card,
 * then attaches the adapter. onResume fetches page 1 through GetDataTask when ConfigCache has no
 * entry for the RETAIL URL. A pull-down refresh also runs GetDataTask, which replaces the rows and
 * writes the response to the cache. Reaching the last item calls loadMore, which appends the next
 * page. Both paths edit groupData and childData in place, because the adapter holds them, and
 * isLoading stops overlapping or finished paging.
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

public class RetailFragment extends Fragment {

	/**
	 * The single shared fragment. newInstance ignores position and returns this same object after
	 * the first call, so its fields outlive any one view.
	 */
	private static RetailFragment instance;

	private PullToRefreshExpandableListView mPullRefreshListView;
	private ExpandableListView actualListView;
	private SimpleExpandableListAdapter mAdapter;

	private View footerView;
	/**
	 * Besides marking a request in flight, this is set true when the server reports isEnd, which
	 * stops loadMore until a refresh result sets it false again.
	 */
	private boolean isLoading = false; // 判断是否正在加载

	private FinalHttp fh = new FinalHttp();

	/**
	 * Parallel lists: childData.get(i) holds the rows of groupData.get(i). The adapter keeps these
	 * references, so they are only ever cleared and added to, never reassigned.
	 */
	private List<Map<String, String>> groupData = new ArrayList<Map<String, String>>(); // 分组层
	private List<List<Map<String, String>>> childData = new ArrayList<List<Map<String, String>>>();// 子树层

	/**
	 * Number of the last page shown; loadMore asks for the next one.
	 */
	private int pageNum = 1;
	private String pageSize = "10";

	public static RetailFragment newInstance(int position) {
		if (instance == null) {
			instance = new RetailFragment();
		}
		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View root = inflater.inflate(R.layout.fragment_economy_retail, container, false);

		mPullRefreshListView = (PullToRefreshExpandableListView) root.findViewById(R.id.pull_refresh_list);

		// Set a listener to be invoked when the list should be refreshed.
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ExpandableListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
				// Reset before the task starts, so doInBackground sends pageNo 1.
				pageNum = 1;

				String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

				// Do work to refresh the list here.
				new GetDataTask().execute();
			}
		});

		// 滚动到底部自动调用，添加分页。加载更多
		mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				// Skips the request while one is running or after the last page has arrived.
				if (!isLoading) {
					loadMore();
				}
			}
		});

		actualListView = mPullRefreshListView.getRefreshableView();

		mAdapter = new SimpleExpandableListAdapter(
				// Supply a Context to the ExpandableListAdapter
				getActivity(),
				// Group data
				groupData,
				// Give the Group View a layout
				R.layout.economy_retail_item1,
				// These are the names of the Group attributes we will use.
				// They must match the keys used to fill in the Maps.
				new String[] { "period" },
				// These are the IDs of the views to use. The Maps will define
				// the values.
				new int[] { R.id.text1 },
				// Similarly, this maps the child attribute to a layout.
				childData,
				// The layout for each child ...
				R.layout.economy_goods_item2,
				// ... the child values come from these keys ...
				new String[] { "productcode", "tongbi","ljtongbi"},
				// ... and are shown in these views
				new int[] { R.id.text2, R.id.text3, R.id.text4 });

		// Inflate the footer view.
		footerView = inflater.inflate(R.layout.listview_footer, null);

		// The footer is added before setAdapter, which older Android list views require.
		actualListView.addFooterView(footerView);

		// State is reset here because the shared instance can build a new view while its lists
		// still hold rows from an earlier one.
		groupData.clear();
		childData.clear();
		pageNum = 1;
		isLoading = false;
		// Cache file named from the RETAIL URL. It is parsed with the same shape as a server
		// reply: itemList of {period, dataList of {productcode, tongbi, ljtongbi}}.
		File file = new File(MyApplication.mSdcardDataDir + "/" + StringUtils.replaceUrlWithPlus(MyApplicationApi.RETAIL));

		if (file.exists() && file.isFile()) {
			try {
				String resultCache = FileUtils.readTextFile(file);

				JSONArray ja = new JSONObject(resultCache).getJSONArray("itemList");

				if (ja.length() > 0) {
					// 读取groupData
					for (int i = 0; i < ja.length(); i++) {
						Map<String, String> groupMap = new HashMap<String, String>();
						groupMap.put("period", ja.getJSONObject(i).getString("period"));

						// 读取childData
						List<Map<String, String>> childList = new ArrayList<Map<String, String>>();
						JSONArray jaChild = ja.getJSONObject(i).getJSONArray("dataList");
						for (int j = 0; j < jaChild.length(); j++) {
							Map<String, String> childMap = new HashMap<String, String>();

							childMap.put("productcode", jaChild.getJSONObject(j).getString("productcode"));
							childMap.put("tongbi", jaChild.getJSONObject(j).getString("tongbi"));
							childMap.put("ljtongbi", jaChild.getJSONObject(j).getString("ljtongbi"));
							childList.add(childMap);
						}
						// The group and its children are added together, after the inner loop. If
						// a field is missing midway, both lists therefore stop at the same length.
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

		// Finally attach the adapter to the expandable list widget.
		actualListView.setAdapter(mAdapter);

		// Opens the first group only when the cache gave at least one.
		if (!childData.isEmpty())
			actualListView.expandGroup(0);

		return root;
	}

	@Override
	public void onResume() {
		super.onResume();

		// 先检查缓存 --- 有缓存 SKIP --- 无缓存请求网络

		String cacheConfigString = ConfigCache.getUrlCache(MyApplicationApi.RETAIL);

		// A fetch happens only when ConfigCache has nothing for the URL; otherwise the file data
		// stays until the user pulls to refresh.
		if (cacheConfigString == null) {
			new GetDataTask().execute();
			// Puts the list in its refreshing state while the task runs; GetDataTask ends that
			// state with onRefreshComplete.
			mPullRefreshListView.setRefreshing(false);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		Log.d("ciaociao", "onStart");
	}

	// 上拉加载
	public void loadMore() {
		// Requests page pageNum + 1. pageNum only advances when a non-empty page arrives, so after
		// a failure the next trigger asks for the same page again. Example: pageNum 1 sends pageNo
		// 2 and becomes 2 on success.
		AjaxParams param = new AjaxParams();
		param.put("pageNo", String.valueOf(pageNum + 1));
		param.put("pageSize", pageSize);

		fh.post(MyApplicationApi.RETAIL, param, new AjaxCallBack<Object>() {

			@Override
			public void onFailure(Throwable t, String strMsg) {
				super.onFailure(t, strMsg);

				// The response can arrive after the fragment has left its activity, so UI work is
				// skipped then.
				if (getActivity() != null) {
					Toast.makeText(getActivity(), "获取数据失败.", Toast.LENGTH_SHORT).show();
					actualListView.removeFooterView(footerView);
					isLoading = false;
				}
			}

			@Override
			public void onStart() {
				super.onStart();

				// Set as the request starts, so repeated last-item events during the request do
				// not send duplicates.
				isLoading = true;
			}

			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);

				if (t == null) {

					if (getActivity() == null) {
						return;
					}

					Toast.makeText(getActivity(), "获取数据失败.", Toast.LENGTH_SHORT).show();
					actualListView.removeFooterView(footerView);
				}

				try {

					JSONArray ja = new JSONObject(String.valueOf(t)).getJSONArray("itemList");

					if (ja.length() > 0) {
						pageNum++;

						// 读取groupData
						for (int i = 0; i < ja.length(); i++) {
							Map<String, String> groupMap = new HashMap<String, String>();
							groupMap.put("period", ja.getJSONObject(i).getString("period"));

							// 读取childData
							List<Map<String, String>> childList = new ArrayList<Map<String, String>>();
							JSONArray jaChild = ja.getJSONObject(i).getJSONArray("dataList");
							for (int j = 0; j < jaChild.length(); j++) {
								Map<String, String> childMap = new HashMap<String, String>();

								childMap.put("productcode", jaChild.getJSONObject(j).getString("productcode"));
								childMap.put("tongbi", jaChild.getJSONObject(j).getString("tongbi"));
								childMap.put("ljtongbi", jaChild.getJSONObject(j).getString("ljtongbi"));
								childList.add(childMap);
							}
							groupData.add(groupMap);
							childData.add(childList);
						}

						// org.json getString returns "true" for both a JSON boolean and the
						// string, so either form ends paging.
						if (new JSONObject(String.valueOf(t)).getString("isEnd").equals("true")) {
							// No more pages: loadMore stays blocked and the footer goes away until
							// a refresh returns a page that is not the end.
							isLoading = true;
							actualListView.removeFooterView(footerView);
						} else {
							isLoading = false;
						}
					} else {

						if (getActivity() == null) {
							return;
						}

						Toast.makeText(getActivity(), "获取数据失败.", Toast.LENGTH_SHORT).show();
						actualListView.removeFooterView(footerView);
						isLoading = false;
					}
				} catch (JSONException e) {
					e.printStackTrace();

					if (getActivity() == null) {
						return;
					}

					Toast.makeText(getActivity(), "获取数据失败.", Toast.LENGTH_SHORT).show();
					actualListView.removeFooterView(footerView);
					isLoading = false;
				}

				// Runs on every path except the early returns, so the list shows whatever rows
				// were appended.
				mAdapter.notifyDataSetChanged();
			}

			@Override
			public void onLoading(long count, long current) {
				super.onLoading(count, current);
			}
		});
	}

	// 下拉刷新
	private class GetDataTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {

			AjaxParams param = new AjaxParams();
			param.put("pageNo", String.valueOf(pageNum));
			param.put("pageSize", pageSize);

			// postSync blocks, which is why this runs in doInBackground; onPostExecute treats a
			// null result as failure.
			return (String) fh.postSync(MyApplicationApi.RETAIL, param);
		}

		@Override
		protected void onPostExecute(String result) {
			// Call onRefreshComplete when the list has been refreshed.

			if (result == null) {

				// onRefreshComplete is only reached when the activity is still present, so the
				// refresh indicator ends only then.
				if (getActivity() != null) {
					Toast.makeText(getActivity(), "获取数据失败.", Toast.LENGTH_SHORT).show();
					actualListView.removeFooterView(footerView);
					mPullRefreshListView.onRefreshComplete();
				}
			} else {
				try {

					JSONArray ja = new JSONObject(result).getJSONArray("itemList");

					// 写入缓存
					ConfigCache.setUrlCache(result, MyApplicationApi.RETAIL);

					if (ja.length() > 0) {
						// Old rows are dropped only when the new page has groups. A refresh
						// therefore replaces everything loaded by loadMore.
						groupData.clear();
						childData.clear();

						// 读取groupData
						for (int i = 0; i < ja.length(); i++) {
							Map<String, String> groupMap = new HashMap<String, String>();
							groupMap.put("period", ja.getJSONObject(i).getString("period"));

							// 读取childData
							List<Map<String, String>> childList = new ArrayList<Map<String, String>>();
							JSONArray jaChild = ja.getJSONObject(i).getJSONArray("dataList");
							for (int j = 0; j < jaChild.length(); j++) {
								Map<String, String> childMap = new HashMap<String, String>();

								childMap.put("productcode", jaChild.getJSONObject(j).getString("productcode"));
								childMap.put("tongbi", jaChild.getJSONObject(j).getString("tongbi"));
								childMap.put("ljtongbi", jaChild.getJSONObject(j).getString("ljtongbi"));
								childList.add(childMap);
							}
							groupData.add(groupMap);
							childData.add(childList);
						}

						// Resets the paging flag, so a refresh that is not the last page lets
						// loadMore run again after an earlier end.
						if (new JSONObject(result).getString("isEnd").equals("true")) {
							isLoading = true;
							actualListView.removeFooterView(footerView);

						} else {
							isLoading = false;
						}

					} else {

						if (result.contains("itemList")) {
							if (getActivity() == null) {
								return;
							}

							// Reached when itemList is empty: shows "no more data", hides the
							// footer and empties both lists.
							Toast.makeText(getActivity(), "无更多数据", Toast.LENGTH_SHORT).show();
							actualListView.removeFooterView(footerView);

							groupData.clear();
							childData.clear();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();

					// A reply that mentions itemList but fails to parse gets the same "no more
					// data" notice. Any other malformed reply only logs the stack trace.
					if (result.contains("itemList")) {
						if (getActivity() == null) {
							return;
						}

						Toast.makeText(getActivity(), "无更多数据", Toast.LENGTH_SHORT).show();
						actualListView.removeFooterView(footerView);
					}
				}

				// Redraws and ends the pull-to-refresh state after both success and parse failure.
				mAdapter.notifyDataSetChanged();
				mPullRefreshListView.onRefreshComplete();
				super.onPostExecute(result);
			}

		}
	}
}
