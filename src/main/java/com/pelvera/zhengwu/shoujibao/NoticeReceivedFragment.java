/*
 * Shows a paged list of received notices from the DEPT_NOTICE endpoint, filling it first from a
 * cached JSON file on the SD card data directory. GetDataTask loads page 1 on resume or
 * pull-to-refresh, replaces the list, and writes the response to the cache. loadMore runs when the
 * last row becomes visible; it requests pageNum + 1 and appends the rows. mListItems is shared by
 * the adapter and both loaders. isLoading both blocks overlapping loadMore calls and marks that
 * the server reported the last page.
 */
package com.pelvera.zhengwu.shoujibao;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.pelvera.zhengwu.MyApplication;
import com.pelvera.zhengwu.MyApplicationApi;
import com.pelvera.zhengwu.R;
import com.pelvera.zhengwu.cache.ConfigCache;
import com.example.lchaobase.utils.FileUtils;
import com.example.lchaobase.utils.PreferencesUtils;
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

public class NoticeReceivedFragment extends Fragment {
	private PullToRefreshListView mPullRefreshListView;
	/**
	 * Set true when a loadMore request starts or when a response has isEnd "true", so no more
	 * pages are requested until a refresh returns a different isEnd.
	 */
	private boolean isLoading = false;
	private ListView actualListView;
	private ArrayList<Map<String, String>> mListItems;
	private SimpleAdapter mAdapter;
	private View footerView;
	private FinalHttp fh = new FinalHttp();
	/**
	 * The last page shown. Refresh and resume reset it to 1, and it grows only after loadMore gets
	 * a non-empty page: after a refresh, loadMore asks for pageNo 2, and on success pageNum
	 * becomes 2.
	 */
	private int pageNum = 1;
	private String pageSize = "10";

	/**
	 * The index argument is ignored, so every instance is the same and carries no arguments.
	 */
	public static NoticeReceivedFragment newInstance(int index) {
		return new NoticeReceivedFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_old_sjb, container,
				false);
		mPullRefreshListView = (PullToRefreshListView) root
				.findViewById(R.id.pull_refresh_list);
		mListItems = new ArrayList<>();

		// Set a listener to be invoked when the list should be refreshed.
		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Resetting to page 1 keeps pageNum in step with GetDataTask, which always
						// asks for the first page and replaces the whole list.
						pageNum = 1;
						String label = DateUtils.formatDateTime(
								getActivity(),
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_ABBREV_ALL);

						// Update the LastUpdatedLabel
						refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
								label);

						// Do work to refresh the list here.
						new GetDataTask().execute();
					}
				});

		// 查看更多监听事件
		mPullRefreshListView
				.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

					@Override
					public void onLastItemVisible() {
						if (!isLoading) {
							// 加载更多
							loadMore();
						}
					}
				});

		actualListView = mPullRefreshListView.getRefreshableView();

		// Rows show only the title and insertTime keys; the id key is kept in each map so the
		// click handler can pass it on.
		mAdapter = new SimpleAdapter(getActivity(), mListItems,
				R.layout.notice_received_listitem, new String[] { "title",
						"insertTime" }, new int[] { R.id.notice_publish_title,
						R.id.notice_publish_time });

		// 添加footer
		footerView = getActivity().getLayoutInflater().inflate(
				R.layout.listview_footer, null);
		// The footer is added as a non-selectable row before setAdapter. It is removed when the
		// data ends, when a request fails, or when there are no notices.
		actualListView.addFooterView(footerView, null, false);

		// 读取缓存
		File file = new File(MyApplication.mSdcardDataDir + "/"
				+ StringUtils.replaceUrlWithPlus(MyApplicationApi.DEPT_NOTICE));
		// The cache has the same itemList shape as a server response. A JSON or IO error is only
		// printed, and the list stays empty until the network result arrives.
		if (file.exists() && file.isFile()) {
			try {

				String resultCache = FileUtils.readTextFile(file);
				JSONObject jsonObject = new JSONObject(resultCache);

				JSONArray ja = jsonObject.getJSONArray("itemList");
				if (ja.length() > 0) {
					for (int i = 0; i < ja.length(); ++i) {
						JSONObject jb = ja.getJSONObject(i);
						Map tmp = new HashMap();
						tmp.put("id", jb.get("id"));
						tmp.put("title", jb.get("title"));
						tmp.put("insertTime", jb.get("insertTime"));
						mListItems.add(tmp);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		actualListView.setAdapter(mAdapter);
		actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent in = new Intent(getActivity(),
						NoticeDetailActivity.class);
				// The position is reduced by one to skip the pull-to-refresh header row, so list
				// position 1 maps to mListItems index 0.
				in.putExtra("id", mListItems.get(position - 1).get("id"));
				startActivity(in);
			}
		});
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();

		// 默认获取该菜单最新数据
		pageNum = 1;
		// Every resume reloads page 1, including a return from NoticeDetailActivity, so the list
		// is replaced by the newest data.
		new GetDataTask().execute();

		// Puts the widget into its refreshing state; GetDataTask ends that state with
		// onRefreshComplete.
		mPullRefreshListView.setRefreshing(false);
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
	public void onInflate(Activity activity, AttributeSet attrs,
			Bundle savedInstanceState) {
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
	 * Makes a blocking post on the background thread and handles the result on the UI thread.
	 * Because it replaces mListItems, it must only load page 1.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			AjaxParams param = new AjaxParams();
			// The mobile parameter comes from the UserInfo preference userName and is an empty
			// string when that preference is not set.
			param.put("mobile", PreferencesUtils.getStringPreference(
					actualListView.getContext(), "UserInfo", "userName", ""));
			param.put("pageNo", pageNum + "");
			param.put("pageSize", pageSize);
			String result = (String) fh.postSync(MyApplicationApi.DEPT_NOTICE,
					param);
			Log.e("TAG", "result0----" + result);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// A null result is treated as a failed request: a toast is shown, the footer is
			// dropped and the refresh indicator is stopped.
			if (result == null) {
				if (getActivity() != null) {
					Toast.makeText(getActivity(), "获取数据失败.", Toast.LENGTH_SHORT)
							.show();
					actualListView.removeFooterView(footerView);
					mPullRefreshListView.onRefreshComplete();
					return;
				}
			} else {
				try {
					JSONObject jsonObject = new JSONObject(result);
					JSONArray ja = jsonObject.getJSONArray("itemList");
					// The cache is written only after itemList parses, so a response without that
					// array never replaces the file read in onCreateView.
					ConfigCache.setUrlCache(result,
							MyApplicationApi.DEPT_NOTICE);
					if (ja.length() > 0) {
						// A non-empty first page replaces the current list, which drops any cached
						// rows and any pages that loadMore appended.
						mListItems.clear();
						for (int i = 0; i < ja.length(); ++i) {
							JSONObject jb = ja.getJSONObject(i);
							Map tmp = new HashMap();
							tmp.put("id", jb.get("id"));
							tmp.put("title", jb.get("title"));
							tmp.put("insertTime", jb.get("insertTime"));
							mListItems.add(tmp);
						}

						// isEnd is read after the rows are replaced. If it is missing, getString
						// throws and the catch shows a failure toast, but the new rows are kept.
						String isEnd = new JSONObject(result).getString("isEnd");
						if (isEnd.equals("true")) {
							isLoading = true;
							actualListView.removeFooterView(footerView);
						} else {
							isLoading = false;
						}
					} else {
						// An empty itemList means there are no received notices, so the list is
						// cleared and the footer is removed.
						if (result.contains("itemList")) {
							if (getActivity() == null) {
								return;
							}
							Toast.makeText(getActivity(), "暂无接收历史",
									Toast.LENGTH_SHORT).show();
							actualListView.removeFooterView(footerView);
							mListItems.clear();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if (getActivity() == null) {
						return;
					}
					Toast.makeText(getActivity(), "获取数据失败.", Toast.LENGTH_SHORT)
							.show();
				}
				// These run after both success and JSON errors, but not when the method returned
				// early because the fragment was detached.
				mAdapter.notifyDataSetChanged();
				mPullRefreshListView.onRefreshComplete();
				super.onPostExecute(result);
			}
		}
	}

	/**
	 * Posts asynchronously for the page after pageNum. FinalHttp calls the callback on the main
	 * thread, so it can change mListItems and the views directly.
	 */
	public void loadMore() {
		AjaxParams param = new AjaxParams();
		param.put("mobile", PreferencesUtils.getStringPreference(getActivity(),
				"UserInfo", "userName", ""));
		param.put("pageNo", (pageNum + 1) + "");
		param.put("pageSize", pageSize);
		fh.post(MyApplicationApi.DEPT_NOTICE, param, new AjaxCallBack<Object>() {
			@Override
			public void onFailure(Throwable t, String strMsg) {
				super.onFailure(t, strMsg);
				if (getActivity() != null) {
					Toast.makeText(getActivity(), "获取数据失败.", Toast.LENGTH_SHORT)
							.show();
					actualListView.removeFooterView(footerView);
					isLoading = false;
				}
			}

			@Override
			public void onStart() {
				super.onStart();
				// Setting the flag when the request starts stops repeated last-item events from
				// sending duplicate requests for the same page.
				isLoading = true;
			}

			@Override
			public void onSuccess(Object result) {
				super.onSuccess(result);
				if (result == null) {
					if (getActivity() == null) {
						return;
					}
					Toast.makeText(getActivity(), "获取数据失败.", Toast.LENGTH_SHORT)
							.show();
				}
				try {
					JSONObject jsonObject = new JSONObject(String.valueOf(result));
					JSONArray ja = jsonObject.getJSONArray("itemList");
					if (ja.length() > 0) {
						// pageNum advances only when rows arrive: a page-3 request that returns
						// rows moves it from 2 to 3.
						pageNum++;
						for (int i = 0; i < ja.length(); ++i) {
							JSONObject jb = ja.getJSONObject(i);
							Map tmp = new HashMap();
							tmp.put("id", jb.get("id"));
							tmp.put("title", jb.get("title"));
							tmp.put("insertTime", jb.get("insertTime"));
							mListItems.add(tmp);
						}

						String isEnd = new JSONObject(String.valueOf(result)).getString("isEnd");
						if (isEnd.equals("true")) {
							isLoading = true;
							actualListView.removeFooterView(footerView);
						} else {
							isLoading = false;
						}
					} else {
						if (getActivity() == null) {
							return;
						}
						Toast.makeText(getActivity(), "获取数据失败.",
								Toast.LENGTH_SHORT).show();
						// An empty page clears the flag without advancing pageNum, so the next
						// last-item event asks for the same page again.
						isLoading = false;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if (getActivity() == null) {
						return;
					}
					Toast.makeText(getActivity(), "获取数据失败.", Toast.LENGTH_SHORT)
							.show();
					isLoading = false;
				}
				// The adapter is told about the change even on error paths, so the list always
				// shows the current contents of mListItems.
				mAdapter.notifyDataSetChanged();
			}

			@Override
			public void onLoading(long count, long current) {
				super.onLoading(count, current);
			}
		});
	}
}
