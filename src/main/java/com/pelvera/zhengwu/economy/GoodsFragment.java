/*
 * Shows daily-goods prices as an expandable list with one group per period, each holding child
 * rows of productcode, money and huanbi. groupData and childData are parallel lists read by
 * SimpleExpandableListAdapter; entry i of each belongs to the same group, so both are always added
 * to or cleared together. Data comes from a cache file in onCreateView, from GetDataTask when
 * pulling to refresh or when ConfigCache has no entry, and from loadMore when the last item comes
 * into view. The server's isEnd value decides when paging stops. isLoading both blocks overlapping
 * loadMore calls and, once set after the last page, keeps scrolling from fetching again.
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

/**
 * 日常生活用品价格
 * 
 */
public class GoodsFragment extends Fragment {
	private static GoodsFragment instance = null;

	/**
	 * Returns the one shared instance held in the static field, creating it on the first call.
	 */
	public static GoodsFragment newInstance(int num) {
		if (instance == null) {
			instance = new GoodsFragment();
		}
		return instance;
	}

	private PullToRefreshExpandableListView mPullRefreshListView;
	private SimpleExpandableListAdapter mAdapter;
	private ExpandableListView actualListView;

	private boolean isLoading = false;

	private FinalHttp fh = new FinalHttp();
	/**
	 * Group maps with the key period; the index of each one matches the child list at the same
	 * index in childData.
	 */
	private List<Map<String, String>> groupData = new ArrayList<Map<String, String>>();
	private List<List<Map<String, String>>> childData = new ArrayList<List<Map<String, String>>>();
	/**
	 * GetDataTask sends pageNum itself as pageNo, while loadMore sends pageNum + 1 and raises it
	 * after a non-empty page.
	 */
	private int pageNum = 1;
	private String pageSize = "10";
	private View footerView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View root = inflater.inflate(R.layout.fragment_economy_goods,
				container, false);
		mPullRefreshListView = (PullToRefreshExpandableListView) root
				.findViewById(R.id.pull_refresh_list);

		// Set a listener to be invoked when the list should be refreshed.
		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ExpandableListView>() {
					// pageNum is reset to 1 before GetDataTask starts because that task sends
					// pageNum as pageNo, so a pull always reloads the first page.
					@Override
					public void onRefresh(
							PullToRefreshBase<ExpandableListView> refreshView) {
						// Do work to refresh the list here.
						pageNum = 1;

						String label = DateUtils.formatDateTime(getActivity(),
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);

						// Update the LastUpdatedLabel
						refreshView.getLoadingLayoutProxy()
								.setLastUpdatedLabel(label);
						// 下拉刷新调用
						new GetDataTask().execute();
					}
				});

		mPullRefreshListView
				.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
					@Override
					public void onLastItemVisible() {
						// isLoading is true while a loadMore request is running and stays true
						// after isEnd, so reaching the bottom again starts no second or extra
						// request.
						if (!isLoading)
							loadMore();
					}
				});

		actualListView = mPullRefreshListView.getRefreshableView();

		mAdapter = new SimpleExpandableListAdapter(getActivity(), groupData,
				R.layout.economy_goods_item1, new String[] { "period" },
				new int[] { R.id.text1 }, childData,
				R.layout.economy_goods_item2, new String[] { "productcode",
						"money", "huanbi" }, new int[] { R.id.text2, R.id.text3,
						R.id.text4 });

		footerView = inflater.inflate(R.layout.listview_footer, null);
		// The footer stays until a failure, an empty page or isEnd removes it.
		actualListView.addFooterView(footerView);

		// These lists and flags are fields that outlive one view, so they are reset before the
		// cache is read again; otherwise groups would repeat.
		groupData.clear();
		childData.clear();
		pageNum = 1;
		isLoading = false;
		// 先读取本地缓存
		File file = new File(MyApplication.mSdcardDataDir + "/"
				+ StringUtils.replaceUrlWithPlus(MyApplicationApi.LIFE_GOODS));
		if (file.exists() && file.isFile()) {
			try {
				String resultCache = FileUtils.readTextFile(file);
				JSONArray ja = new JSONObject(resultCache)
						.getJSONArray("itemList");
				if (ja.length() > 0) {
					for (int i = 0; i < ja.length(); i++) {
						// getString and getJSONArray throw on a missing key. A group is added to
						// both lists only after its child loop finishes, so a bad entry adds to
						// neither list and the lists stay aligned.
						Map<String, String> groupMap = new HashMap<String, String>();
						groupMap.put("period", ja.getJSONObject(i).getString(
								"period"));

						List<Map<String, String>> childList = new ArrayList<Map<String, String>>();
						JSONArray jaChild = ja.getJSONObject(i).getJSONArray(
								"dataList");

						for (int j = 0; j < jaChild.length(); j++) {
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
		//展开第一组
		if (!childData.isEmpty()) {
			actualListView.expandGroup(0);
		}
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();

		String cacheConfigString = ConfigCache
				.getUrlCache(MyApplicationApi.LIFE_GOODS);

		// Fetches only when ConfigCache has nothing for this URL; cached groups otherwise stay
		// until a pull to refresh.
		if (cacheConfigString == null) {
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
	public void loadMore() {
		AjaxParams param = new AjaxParams();
		// Example: with pageNum 1 the request asks for pageNo 2; a non-empty reply raises pageNum
		// to 2.
		param.put("pageNo", String.valueOf(pageNum + 1));
		param.put("pageSize", pageSize);
		fh.post(MyApplicationApi.LIFE_GOODS, param, new AjaxCallBack<Object>() {			
			@Override
			public void onFailure(Throwable t, String strMsg) {
				super.onFailure(t, strMsg);
				// Footer removal and the flag reset sit inside the activity check, so they run
				// only while the fragment is attached.
				if (GoodsFragment.this.getActivity() != null) {
					Toast.makeText(GoodsFragment.this.getActivity(),
							"获取数据失败.", Toast.LENGTH_SHORT).show();
					actualListView.removeFooterView(footerView);
					isLoading = false;
				}
			}

			@Override
			public void onStart() {
				super.onStart();
				isLoading = true;
			}

			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				if (t == null) {
					if (GoodsFragment.this.getActivity() != null) {
						Toast.makeText(GoodsFragment.this.getActivity(),
								"获取数据失败.", Toast.LENGTH_SHORT).show();
						actualListView.removeFooterView(footerView);
					}
					// Returning here skips notifyDataSetChanged; isLoading is cleared so a later
					// load-more can start.
					isLoading = false;
					return;
				}
				try {
					JSONArray ja = new JSONObject(t.toString())
							.getJSONArray("itemList");
					// New groups are appended after the existing ones; a page is counted only when
					// it held at least one group.
					if (ja.length() > 0) {
						pageNum++;
						for (int i = 0; i < ja.length(); i++) {
							Map<String, String> groupMap = new HashMap<String, String>();
							groupMap.put("period", ja.getJSONObject(i)
									.getString("period"));
							List<Map<String, String>> childList = new ArrayList<Map<String, String>>();
							JSONArray jaChild = ja.getJSONObject(i)
									.getJSONArray("dataList");

							for (int j = 0; j < jaChild.length(); j++) {
								Map<String, String> childMap = new HashMap<String, String>();
								childMap.put("productcode",
										jaChild.getJSONObject(j).getString(
												"productcode"));
								childMap.put("money", jaChild.getJSONObject(j)
										.getString("money"));
								childMap.put("huanbi", jaChild.getJSONObject(j)
										.getString("huanbi"));
								childList.add(childMap);
							}
							groupData.add(groupMap);
							childData.add(childList);
						}
						// isEnd is compared as the text true. On the last page isLoading stays
						// true, so the last-item listener never calls loadMore again. A missing
						// isEnd throws into the catch after the groups have already been appended.
						String isEnd = new JSONObject(t.toString())
								.getString("isEnd");
						if (isEnd.equals("true")) {
							isLoading = true;
							actualListView.removeFooterView(footerView);
						} else {
							isLoading = false;
						}
					} else {
						if (GoodsFragment.this.getActivity() != null) {
							Toast.makeText(GoodsFragment.this.getActivity(),
									"获取数据失败.", Toast.LENGTH_SHORT).show();
							actualListView.removeFooterView(footerView);
							isLoading = false;
						} else {
							// When detached, this returns before notifyDataSetChanged, leaving the
							// view untouched.
							return;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if (GoodsFragment.this.getActivity() != null) {
						Toast.makeText(GoodsFragment.this.getActivity(),
								"获取数据失败.", Toast.LENGTH_SHORT).show();
						actualListView.removeFooterView(footerView);
						isLoading = false;
					} else {
						return;
					}
				}
				// Reached after an appended page, an empty page or a parse error while attached;
				// the adapter reads the changed parallel lists.
				mAdapter.notifyDataSetChanged();
			}

			@Override
			public void onLoading(long count, long current) {
				super.onLoading(count, current);
			}
		});
	}

	private class GetDataTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			AjaxParams param = new AjaxParams();
			// Reads pageNum on the background thread; pull-to-refresh and onCreateView have set it
			// to 1 before the usual calls.
			param.put("pageNo", String.valueOf(pageNum));
			param.put("pageSize", pageSize);
			return (String) fh.postSync(MyApplicationApi.LIFE_GOODS,
					param);
		}

		@Override
		protected void onPostExecute(String result) {

			// A null reply keeps the current groups; the footer and the refresh indicator are
			// handled only while attached.
			if (result == null) {
				if (GoodsFragment.this.getActivity() != null) {
					Toast.makeText(GoodsFragment.this.getActivity(),
							"获取数据失败.", Toast.LENGTH_SHORT).show();
					actualListView.removeFooterView(footerView);
					mPullRefreshListView.onRefreshComplete();
				}
			} else {
				try {
					JSONArray ja = new JSONObject(result)
							.getJSONArray("itemList"); 
					// The reply is stored in ConfigCache only after itemList parsed, so a reply
					// without it is never cached.
					ConfigCache.setUrlCache(result,
							MyApplicationApi.LIFE_GOODS);
					if (ja.length() > 0) {
						// Both lists are cleared together and only when the reply has groups, so
						// they stay aligned and an empty reply does not wipe them here.
						groupData.clear();
						childData.clear();
						for (int i = 0; i < ja.length(); i++) {
							Map<String, String> groupMap = new HashMap<String, String>();
							groupMap.put("period", ja.getJSONObject(i)
									.getString("period"));
							List<Map<String, String>> childList = new ArrayList<Map<String, String>>();
							JSONArray jaChild = ja.getJSONObject(i)
									.getJSONArray("dataList");

							for (int j = 0; j < jaChild.length(); j++) {
								Map<String, String> childMap = new HashMap<String, String>();
								childMap.put("productcode", jaChild
										.getJSONObject(j)
										.getString("productcode"));
								childMap.put("money",
										jaChild.getJSONObject(j).getString(
												"money"));
								childMap.put("huanbi",
										jaChild.getJSONObject(j).getString(
												"huanbi"));
								childList.add(childMap);
							}
							groupData.add(groupMap);
							childData.add(childList);
						}

						// Same isEnd rule as loadMore: on the last page the footer goes and
						// isLoading stays true, which stops scroll-triggered loading.
						String isEnd = new JSONObject(result)
								.getString("isEnd");
						if (isEnd.equals("true")) {
							isLoading = true;
							actualListView.removeFooterView(footerView);
						} else {
							isLoading = false;
						}

					} else if (result.contains("itemList")) {
						if (GoodsFragment.this.getActivity() != null) {
							Toast.makeText(GoodsFragment.this.getActivity(),
									"无更多数据", Toast.LENGTH_SHORT).show();
							actualListView.removeFooterView(footerView);
							groupData.clear();
							childData.clear();
						} else {
							return;
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
					// After a parse error, the toast and footer removal happen only when the reply
					// text mentions itemList at all.
					if (result.contains("itemList")) {
						if (GoodsFragment.this.getActivity() != null) {
							Toast.makeText(GoodsFragment.this.getActivity(),
									"无更多数据", Toast.LENGTH_SHORT).show();
							actualListView.removeFooterView(footerView);
						} else {
							return;
						}
					}
				}

				// Refreshes the expandable list from the parallel lists and then ends the pull
				// gesture's indicator.
				mAdapter.notifyDataSetChanged();
				// Call onRefreshComplete when the list has been refreshed.
				mPullRefreshListView.onRefreshComplete();

				super.onPostExecute(result);
			}
		}
	}

}
