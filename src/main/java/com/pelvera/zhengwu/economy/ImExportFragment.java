/*
 * Shows an expandable pull-to-refresh list in which each group is a period from the IMEXPORT
 * endpoint's itemList, and its children are that period's dataList entries with the country,
 * impexptype, money, mtongbi, summ and smtongbi fields. groupData and childData are parallel
 * lists: every path adds to them and clears them together, so index i of each belongs to the same
 * period. Both lists are handed to mAdapter once and then mutated in place. onCreateView seeds
 * them from a cached response file, and onResume fetches page pageNum through GetDataTask when
 * ConfigCache has no entry. Pull-to-refresh reloads page 1, and reaching the last item calls
 * loadMore for the next page until the server reports isEnd.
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

public class ImExportFragment extends Fragment {

	/**
	 * Shared by every newInstance call: created on the first call and returned on each later one.
	 */
	private static ImExportFragment instance;

	private PullToRefreshExpandableListView mPullRefreshListView;
	private SimpleExpandableListAdapter mAdapter;
	private ExpandableListView actualListView;
	private FinalHttp fh = new FinalHttp();
	private View footerView;
	/**
	 * While true, the last-item listener does not call loadMore. It is set during a request and
	 * left true once the server reports isEnd.
	 */
	private boolean isLoading = false;

	/**
	 * Group rows, one map per period under the key period.
	 */
	private List<Map<String, String>> groupData = new ArrayList<Map<String, String>>();
	/**
	 * Child rows, parallel to groupData: entry i holds the mapped dataList of period i.
	 */
	private List<List<Map<String, String>>> childData = new ArrayList<List<Map<String, String>>>();
	private int pageNum = 1;
	/**
	 * Five periods per request, sent as a string parameter.
	 */
	private String pageSize = "5";

	public static ImExportFragment newInstance(int position) {
		if (instance == null) {
			instance = new ImExportFragment();
		}
		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_economy_imexport, container, false);

		// 初始化组件
		mPullRefreshListView = (PullToRefreshExpandableListView) root.findViewById(R.id.pull_refresh_list);
		// 设置刷新监听器
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ExpandableListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
				// Pull-to-refresh asks for page 1 again, so GetDataTask's non-empty reply replaces
				// any pages loadMore had appended.
				pageNum = 1;
				String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				new GetDataTask().execute();
			}
		});

		mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				// Allows only one loadMore at a time. It also stops paging after isEnd, because
				// that leaves isLoading true.
				if (isLoading == false)
					loadMore();
			}
		});

		actualListView = mPullRefreshListView.getRefreshableView();

		mAdapter = new SimpleExpandableListAdapter(getActivity(), groupData, R.layout.economy_imexport_item1,
				new String[] { "period" }, new int[] { R.id.text1 }, childData, R.layout.economy_imexport_item2,
				new String[] { "country", "impexptype", "money", "mtongbi", "summ", "smtongbi" }, new int[] {
						R.id.text2, R.id.text3, R.id.text4, R.id.text5, R.id.text6, R.id.text7 });

		// 加载底部动画
		footerView = inflater.inflate(R.layout.listview_footer, null);
		// Added before setAdapter. It is removed once the server reports isEnd or a load fails.
		actualListView.addFooterView(footerView);

		// The singleton keeps its lists across views, so they are emptied and paging is reset
		// before reloading from the cache file.
		groupData.clear();
		childData.clear();
		pageNum = 1;
		isLoading = false;
		File file = new File(MyApplication.mSdcardDataDir + "/"
				+ StringUtils.replaceUrlWithPlus(MyApplicationApi.IMEXPORT));
		if (file.exists() && file.isFile()) {
			try {
				String resultCache = FileUtils.readTextFile(file);

				JSONArray ja = new JSONObject(resultCache).getJSONArray("itemList");
				if (ja.length() > 0) {
					for (int i = 0; i < ja.length(); i++) {
						// add group
						Map<String, String> groupMap = new HashMap<String, String>();
						groupMap.put("period", ja.getJSONObject(i).getString("period"));
						// add child
						List<Map<String, String>> childList = new ArrayList<Map<String, String>>();
						// getJSONArray throws when a period lacks dataList, which ends the loop
						// with earlier periods already added.
						JSONArray jaChild = ja.getJSONObject(i).getJSONArray("dataList");
						for (int j = 0; j < jaChild.length(); j++) {
							Map<String, String> childMap = new HashMap<String, String>();
							childMap.put("country", jaChild.getJSONObject(j).getString("country"));
							childMap.put("impexptype", jaChild.getJSONObject(j).getString("impexptype"));
							// The display keys money and mtongbi are filled from the moneyStr and
							// mtongbiStr fields.
							childMap.put("money", jaChild.getJSONObject(j).getString("moneyStr"));
							childMap.put("mtongbi", jaChild.getJSONObject(j).getString("mtongbiStr"));
							childMap.put("summ", jaChild.getJSONObject(j).getString("summ"));
							childMap.put("smtongbi", jaChild.getJSONObject(j).getString("smtongbi"));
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
		// Opens the first period when at least one group came from the cache.
		if (!childData.isEmpty())
			actualListView.expandGroup(0);

		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		String cacheConfigString = ConfigCache.getUrlCache(MyApplicationApi.IMEXPORT);
		// A null cache entry triggers a fetch of page pageNum, which is 1 after onCreateView, and
		// shows the refreshing header.
		if (cacheConfigString == null) {
			new GetDataTask().execute();
			mPullRefreshListView.setRefreshing(false);
		}
	}

	public void onStart() {
		super.onStart();
		Log.d("ciaociao", "onStart");
	}

	public void loadMore() {
		AjaxParams param = new AjaxParams();
		param.put("pageNo", String.valueOf(pageNum + 1));
		param.put("pageSize", pageSize);
		fh.post(MyApplicationApi.IMEXPORT, param, new AjaxCallBack<Object>() {

			@Override
			public void onStart() {
				super.onStart();
				isLoading = true;
			}

			public void onFailure(Throwable t, String strMsg) {
				super.onFailure(t, strMsg);
				// Without an activity the callback returns at once, leaving isLoading and the
				// footer untouched.
				if (getActivity() == null) {
					return;
				}
				Toast.makeText(getActivity(), "获取数据失败.", Toast.LENGTH_SHORT).show();
				actualListView.removeFooterView(footerView); // 隐藏底部加载
				isLoading = false;
			}

			public void onLoading(long count, long current) {
				super.onLoading(count, current);
			}

			public void onSuccess(Object t) {
				super.onSuccess(t);
				if (t == null) {
					if (getActivity() == null) {
						return;
					}
					Toast.makeText(getActivity(), "获取数据失败.", Toast.LENGTH_SHORT).show();
					actualListView.removeFooterView(footerView);
					return;
				}
				try {
					JSONArray ja = new JSONObject(t.toString()).getJSONArray("itemList");
					if (ja.length() > 0) {
						// pageNum advances only on a non-empty page. For example, a successful
						// request for page 3 moves it from 2 to 3.
						pageNum = pageNum + 1;
						for (int i = 0; i < ja.length(); i++) {
							// add group
							Map<String, String> groupMap = new HashMap<String, String>();
							groupMap.put("period", ja.getJSONObject(i).getString("period"));
							// add child
							List<Map<String, String>> childList = new ArrayList<Map<String, String>>();
							JSONArray jaChild = ja.getJSONObject(i).getJSONArray("dataList");
							for (int j = 0; j < jaChild.length(); j++) {
								Map<String, String> childMap = new HashMap<String, String>();
								childMap.put("country", jaChild.getJSONObject(j).getString("country"));
								childMap.put("impexptype", jaChild.getJSONObject(j).getString("impexptype"));
								childMap.put("money", jaChild.getJSONObject(j).getString("moneyStr"));
								childMap.put("mtongbi", jaChild.getJSONObject(j).getString("mtongbiStr"));
								childMap.put("summ", jaChild.getJSONObject(j).getString("summ"));
								childMap.put("smtongbi", jaChild.getJSONObject(j).getString("smtongbi"));
								childList.add(childMap);
							}
							groupData.add(groupMap);
							childData.add(childList);
						}

						// isEnd is compared as text. Only the value true keeps isLoading set and
						// removes the footer, which stops further loadMore calls.
						if ((new JSONObject(String.valueOf(t)).getString("isEnd").equals("true"))) {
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
						actualListView.removeFooterView(footerView); // 隐藏底部加载
						isLoading = false;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if (getActivity() == null) {
						return;
					}
					Toast.makeText(getActivity(), "获取数据失败.", Toast.LENGTH_SHORT).show();
					actualListView.removeFooterView(footerView); // 隐藏底部加载
					isLoading = false;
				}
				// Runs for every non-null reply, including after a JSON error that may have left
				// some periods appended.
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	private class GetDataTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			AjaxParams param = new AjaxParams();
			// Uses pageNum as it stands when the task runs. onRefresh and onCreateView set it to
			// 1.
			param.put("pageNo", String.valueOf(pageNum));
			param.put("pageSize", pageSize);
			return (String) fh.postSync(MyApplicationApi.IMEXPORT, param);
		}

		@Override
		protected void onPostExecute(String result) {
			if (result == null) {
				if (getActivity() == null) {
					return;
				}
				Toast.makeText(getActivity(), "获取数据失败.", Toast.LENGTH_SHORT).show();
				// On a null reply the footer is hidden and the refresh spinner stopped, and
				// existing groups stay.
				actualListView.removeFooterView(footerView); // 隐藏底部加载
				mPullRefreshListView.onRefreshComplete();
			} else {
				try {
					JSONArray ja = new JSONObject(result).getJSONArray("itemList");
					// Only a reply whose top-level itemList parses reaches the cache, because
					// getJSONArray throws first for any other reply.
					ConfigCache.setUrlCache(result, MyApplicationApi.IMEXPORT);
					if (ja.length() > 0) {
						// Both lists are cleared together, and only when the new reply has
						// periods, so they stay parallel.
						groupData.clear();
						childData.clear();

						for (int i = 0; i < ja.length(); i++) {
							// add group
							Map<String, String> groupMap = new HashMap<String, String>();
							groupMap.put("period", ja.getJSONObject(i).getString("period"));
							// add child
							List<Map<String, String>> childList = new ArrayList<Map<String, String>>();
							JSONArray jaChild = ja.getJSONObject(i).getJSONArray("dataList");
							for (int j = 0; j < jaChild.length(); j++) {
								Map<String, String> childMap = new HashMap<String, String>();
								childMap.put("country", jaChild.getJSONObject(j).getString("country"));
								childMap.put("impexptype", jaChild.getJSONObject(j).getString("impexptype"));
								childMap.put("money", jaChild.getJSONObject(j).getString("moneyStr"));
								childMap.put("mtongbi", jaChild.getJSONObject(j).getString("mtongbiStr"));
								childMap.put("summ", jaChild.getJSONObject(j).getString("summ"));
								childMap.put("smtongbi", jaChild.getJSONObject(j).getString("smtongbi"));
								childList.add(childMap);
							}
							groupData.add(groupMap);
							childData.add(childList);
						}

						if ((new JSONObject(result).getString("isEnd").equals("true"))) {
							isLoading = true;
							actualListView.removeFooterView(footerView);
						} else {
							isLoading = false;
						}
					} else {
						// An empty itemList whose raw text mentions itemList is treated as no
						// data: it shows the toast, drops the footer and clears both lists.
						if (result.contains("itemList")) {
							if (getActivity() == null) {
								return;
							}
							Toast.makeText(getActivity(), "无更多数据", Toast.LENGTH_SHORT).show();
							actualListView.removeFooterView(footerView);
							groupData.clear();
							childData.clear();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// The lists were cleared before the loop, so after a mid-loop JSON error they
					// hold only the periods parsed in this pass.
					if (result.contains("itemList")) {
						if (getActivity() == null) {
							return;
						}
						Toast.makeText(getActivity(), "无更多数据", Toast.LENGTH_SHORT).show();
						actualListView.removeFooterView(footerView);
					}
				}
				mAdapter.notifyDataSetChanged();
				// Ends the refresh animation on the parsed path. The null branch above ends it
				// separately.
				mPullRefreshListView.onRefreshComplete();
				super.onPostExecute(result);
			}
		}
	}
}
