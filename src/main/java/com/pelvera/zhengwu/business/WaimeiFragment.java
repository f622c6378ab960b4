/*
 * Shows a pull-to-refresh list of news items from the BUSINESS_NEWS + "1" endpoint, and tapping a
 * row opens NewsDetailActivity with that item's id, title and date. onCreateView first fills the
 * list from the saved page-1 file. onResume or a pull then runs GetDataTask, which fetches page 1,
 * saves the raw response through ConfigCache and replaces the rows. Reaching the last row calls
 * loadMore, which appends the next page. mListItems, pageNum and isLoading are shared by all three
 * paths, and mAdapter is told of each change.
 */
package com.pelvera.zhengwu.business;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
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

public class WaimeiFragment extends Fragment {

	/**
	 * Rows backing mAdapter, where each map holds the newsId, title and updateTime from one
	 * itemList entry. GetDataTask replaces them and loadMore appends to them, and each then calls
	 * notifyDataSetChanged.
	 */
	private ArrayList<Map<String, String>> mListItems;

	private PullToRefreshListView mPullRefreshListView;
	private SimpleAdapter mAdapter;
	private ListView actualListView;

	private View footerView;
	/**
	 * Gates loadMore. It is true while a next-page request runs, and it also stays true after a
	 * short page (fewer than 10 items) marks the end. Last-item events then do nothing until a
	 * refresh that returns a full page sets it false.
	 */
	private boolean isLoading = false;
	private FinalHttp fh = new FinalHttp();
	/**
	 * Last page merged into mListItems. loadMore requests pageNum + 1 and increments it only when
	 * that page is non-empty, and a pull resets it to 1.
	 */
	private int pageNum = 1;
	private String pageSize = "10";

	public static WaimeiFragment newInstance(int num) {
		return new WaimeiFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater
				.inflate(R.layout.fragment_old_sjb, container, false);

		mPullRefreshListView = (PullToRefreshListView) root
				.findViewById(R.id.pull_refresh_list);

		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						// Resetting here makes GetDataTask fetch page 1, so the next loadMore
						// continues from page 2.
						pageNum = 1;

						String label = DateUtils.formatDateTime(getActivity(),
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);

						refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

						new GetDataTask().execute();
					}

				});

		mPullRefreshListView
				.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

					@Override
					public void onLastItemVisible() {
						if (!isLoading) {
							loadMore();
						}
					}
				});

		actualListView = mPullRefreshListView.getRefreshableView();

		mListItems = new ArrayList<Map<String, String>>();

		// 初始化数据
		File cacheFile = new File(
				MyApplication.mSdcardDataDir
						+ "/"
						+ StringUtils.replaceUrlWithPlus(MyApplicationApi.BUSINESS_NEWS
								+ "1"));
		// Shows the page-1 response saved by GetDataTask at once. It reads the same file
		// ConfigCache uses, but with no age check. A missing file or bad JSON leaves the list
		// empty.
		if (cacheFile.exists() && cacheFile.isFile()) {
			try {
				String resultCache = FileUtils.readTextFile(cacheFile);
				JSONArray ja = new JSONObject(resultCache).getJSONArray("itemList");
				if (ja.length() > 0) {
					for (int i = 0; i < ja.length(); i++) {
						JSONObject jb = ja.getJSONObject(i);
						Map tmp = new HashMap<String, String>();
						tmp.put("newsId", jb.get("newsId"));
						tmp.put("title", jb.get("title"));
						tmp.put("updateTime", jb.get("updateTime"));
						mListItems.add(tmp);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		mAdapter = new SimpleAdapter(getActivity(), mListItems,
				R.layout.notice_received_listitem, new String[]{"title",
				"updateTime"}, new int[]{
				R.id.notice_publish_title, R.id.notice_publish_time});

		footerView = inflater.inflate(R.layout.listview_footer, null);
		// Added as a non-selectable footer. It is removed when a page fails or comes back short.
		actualListView.addFooterView(footerView, null, false);

		actualListView.setAdapter(mAdapter);

		actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent in = new Intent(getActivity(),
						NewsDetailActivity.class);
				// The clicked position is one ahead of the mListItems index, so position 1 reads
				// entry 0.
				in.putExtra("newsId", mListItems.get(position - 1).get("newsId"));
				in.putExtra("bannerTitle", "外媒评述");
				in.putExtra("come", "news");
				in.putExtra("newsDate", mListItems.get(position - 1).get(
						"updateTime"));
				in.putExtra("title", mListItems.get(position - 1).get(
						"title"));
				startActivity(in);
			}
		});

		return root;
	}

	@Override
	public void onResume() {
		super.onResume();

		// getUrlCache returns null when no file exists or the file is older than the timeout for
		// the current network state. Only then is a page-1 load started; a fresh cache keeps the
		// rows read in onCreateView.
		String cacheConfigString = ConfigCache.getUrlCache(MyApplicationApi.BUSINESS_NEWS + "1");

		if (cacheConfigString == null) {
			new GetDataTask().execute();
			// Shows the refresh indicator while the task runs; onPostExecute calls
			// onRefreshComplete to hide it.
			mPullRefreshListView.setRefreshing(false);
		}
	}

	public void loadMore() {
		AjaxParams param = new AjaxParams();
		// Asks for the page after the last one merged; with pageNum 1 this sends pageNo 2 and
		// pageSize 10.
		param.put("pageNo", String.valueOf(pageNum + 1));
		param.put("pageSize", pageSize);

		fh.post(MyApplicationApi.BUSINESS_NEWS + "1", param, new AjaxCallBack<Object>() {

			@Override
			public void onFailure(Throwable t, String strMsg) {
				super.onFailure(t, strMsg);
				if (getActivity() == null) {
				} else {
					Toast.makeText(getActivity(), "获取数据失败.", Toast.LENGTH_SHORT).show();
					actualListView.removeFooterView(footerView);
					isLoading = false;
				}
			}

			@Override
			public void onStart() {
				super.onStart();
				// Set as the request starts, so repeated last-item events do not start a second
				// load.
				isLoading = true;
			}

			@Override
			public void onSuccess(Object result) {
				super.onSuccess(result);
				// A null result shows the failure once, clears isLoading and skips the parse below.
				if (result == null) {
					if (getActivity() == null) {
						return;
					} else {

						Toast.makeText(getActivity(), "获取数据失败.", Toast.LENGTH_SHORT).show();
						actualListView.removeFooterView(footerView);
						isLoading = false;
						return;
					}

				}
				try {
					JSONArray ja = new JSONObject(String.valueOf(result)).getJSONArray("itemList");
					if (ja.length() > 0) {
						// Advances only on a non-empty page, so an empty or failed page is
						// requested again with the same number next time.
						pageNum++;
						for (int i = 0; i < ja.length(); i++) {
							JSONObject jb = ja.getJSONObject(i);
							Map tmp = new HashMap<String, String>();
							tmp.put("newsId", jb.get("newsId"));
							tmp.put("title", jb.get("title"));
							tmp.put("updateTime", jb.get("updateTime"));
							mListItems.add(tmp);
						}
						// A page shorter than the requested 10 is treated as the last. isLoading
						// stays true, so onLastItemVisible stops calling loadMore. For example, 7
						// items are appended, the footer goes and loading ends.
						if (ja.length() < 10) {
							isLoading = true;
							actualListView.removeFooterView(footerView);
							if (getActivity() == null) {
								return;
							} else {
								Toast.makeText(getActivity(), "最后一页了.", Toast.LENGTH_SHORT).show();
							}
						} else {
							isLoading = false;
						}
					} else {
						if (getActivity() == null) {
							return;
						} else {
							Toast.makeText(getActivity(), "获取数据失败.", Toast.LENGTH_SHORT).show();
							actualListView.removeFooterView(footerView);
							isLoading = false;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if (getActivity() == null) {
						return;
					} else {
						Toast.makeText(getActivity(), "获取数据失败.", Toast.LENGTH_SHORT).show();
						actualListView.removeFooterView(footerView);
						isLoading = false;
					}
				}
				// Reached after a parsed page or a JSON error, but not after the early returns
				// when the fragment has no activity.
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
			param.put("pageNo", String.valueOf(pageNum));
			param.put("pageSize", pageSize);
			// Runs on the background thread and blocks until the response arrives. The cast
			// expects postSync to return the body of page pageNum as a String.
			return (String) fh.postSync(MyApplicationApi.BUSINESS_NEWS
					+ "1", param);
		}

		@Override
		protected void onPostExecute(String result) {

			if (result == null) {

				if (getActivity() == null) {

				} else {
					Toast.makeText(getActivity(), "获取数据失败.", Toast.LENGTH_SHORT).show();
					actualListView.removeFooterView(footerView);
					mPullRefreshListView.onRefreshComplete();
				}
			} else {

				try {
					JSONObject jsonObject = new JSONObject(result);
					JSONArray ja = jsonObject.getJSONArray("itemList");
					// Saved only after itemList parses, since getJSONArray throws first on a
					// malformed body. This text is what onCreateView and onResume read back.
					ConfigCache.setUrlCache(result, MyApplicationApi.BUSINESS_NEWS + "1");
					if (ja.length() > 0) {
						// Replaces rather than appends, because a refresh restarts at page 1; an
						// empty itemList keeps the old rows.
						mListItems.clear();
						for (int i = 0; i < ja.length(); i++) {
							JSONObject jb = ja.getJSONObject(i);
							Map tmp = new HashMap<String, String>();
							tmp.put("newsId", jb.get("newsId"));
							tmp.put("title", jb.get("title"));
							tmp.put("updateTime", jb.get("updateTime"));
							mListItems.add(tmp);
						}

						// Same short-page rule as loadMore: fewer than 10 items means no further
						// pages are requested.
						if (ja.length() < 10) {
							isLoading = true;
							actualListView.removeFooterView(footerView);
						} else {
							isLoading = false;
						}
					} else {
						if (getActivity() != null) {
							Toast.makeText(getActivity(), "暂无新闻.", Toast.LENGTH_SHORT).show();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if (getActivity() != null) {
						Toast.makeText(getActivity(), "获取数据失败.", Toast.LENGTH_SHORT).show();
					}
				}

				mAdapter.notifyDataSetChanged();
				// Call onRefreshComplete when the list has been refreshed.
				mPullRefreshListView.onRefreshComplete();

				super.onPostExecute(result);
			}
		}
	}


}
