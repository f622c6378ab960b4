/*
 * Shows a pull-to-refresh list of rows, each with a period and a xinxi value, loaded as JSON from
 * the LAOWU URL. onCreateView first fills the list from a cached file for that URL. onResume
 * fetches the first page only when ConfigCache has no entry for it, and a pull runs the same
 * first-page fetch through GetDataTask. loadMore appends later pages. All paths read an itemList
 * array into maps in mListItems, which the SimpleAdapter draws, and they share pageNum, isLoading
 * and the footer view.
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

public class LaoWuFragment extends Fragment {

	private PullToRefreshListView mPullRefreshListView;
	/**
	 * Backing list of the SimpleAdapter, changed in place; every change is followed by
	 * notifyDataSetChanged so the list view redraws.
	 */
	private ArrayList<Map<String, String>> mListItems;
	private ListView actualListView;
	private SimpleAdapter mAdapter;
	private View footerView;
	/**
	 * Set true by loadMore's onStart and when a response has fewer than 10 rows; set false when a
	 * loadMore call finishes or fails.
	 */
	private boolean isLoading = false;
	private FinalHttp fh = new FinalHttp();
	/**
	 * Number of the last page held in mListItems: reset to 1 by a first-page load and raised by
	 * one for each loadMore reply that has rows.
	 */
	private int pageNum = 1;
	/**
	 * Sent as the pageSize parameter; the fewer-than-10 checks use the same number as a literal.
	 */
	private String pageSize = "10";

	private static LaoWuFragment instance;

	/**
	 * The position argument is not read: the first call creates the fragment, and every later call
	 * returns that same object from the static field.
	 */
	public static LaoWuFragment newInstance(int position) {
		if (instance == null) {
			instance = new LaoWuFragment();
		}
		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_economy_laowu,
				container, false);

		mPullRefreshListView = (PullToRefreshListView) root
				.findViewById(R.id.pull_refresh_list);

		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						String label = DateUtils.formatDateTime(
								getActivity(),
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

		actualListView = mPullRefreshListView.getRefreshableView();

		mListItems = new ArrayList<Map<String, String>>();
		pageNum = 1;

		mAdapter = new SimpleAdapter(getActivity(), mListItems,
				R.layout.economy_laowu_item, new String[] { "period", "xinxi" },
				new int[] { R.id.text1, R.id.text2 });

		footerView = inflater.inflate(R.layout.listview_footer, null);

		// The cache file sits under MyApplication.mSdcardDataDir, named by passing the LAOWU URL
		// through StringUtils.replaceUrlWithPlus; without it the list starts empty until a fetch
		// completes.
		File file = new File(MyApplication.mSdcardDataDir + "/"
				+ StringUtils.replaceUrlWithPlus(MyApplicationApi.LAOWU));
		if (file.exists() && file.isFile()) {
			try {
				String resultCache = FileUtils.readTextFile(file);
				JSONObject resultObj = new JSONObject(resultCache);
				JSONArray itemArray = resultObj.getJSONArray("itemList");

				// Fewer than 10 rows is taken as the final page, so the footer is dropped and
				// isLoading is set true; for example a cached reply of 7 rows shows 7 rows with no
				// footer.
				if (itemArray.length() < 10) {
					actualListView.removeFooterView(footerView);
					isLoading = true;
				}

				if (itemArray.length() > 0) {
					// On a JSON error partway through, rows already added stay in the list and the
					// error is only printed.
					for (int i = 0; i < itemArray.length(); i++) {
						JSONObject item = itemArray.getJSONObject(i);
						Map entity = new HashMap();
						entity.put("period", item.get("period"));
						entity.put("xinxi", item.get("xinxi"));
						mListItems.add(entity);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// The adapter is attached after the cached rows are added, so they appear on the first
		// draw without a notify call.
		actualListView.setAdapter(mAdapter);

		actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			}
		});

		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		String cacheConfigString = ConfigCache
				.getUrlCache(MyApplicationApi.LAOWU);
		// With a cache entry present, nothing is fetched here and the list keeps what onCreateView
		// read until the user pulls.
		if (cacheConfigString == null) {
			new GetDataTask().execute();
			// Shows the refreshing indicator while GetDataTask runs; onPostExecute ends it with
			// onRefreshComplete on every path.
			mPullRefreshListView.setRefreshing(false);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d("ciaociao", "onStart");
	}

	/**
	 * 异步刷新listview
	 * 
	 */
	private class GetDataTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... arg0) {
			// Blocking request with no paging parameters, run off the UI thread; a null reply
			// takes the failure branch in onPostExecute.
			return (String) fh.postSync(MyApplicationApi.LAOWU);
		}

		@Override
		protected void onPostExecute(String result) {
			if (result == null) {
				// getActivity is checked because the fragment may no longer be attached when the
				// request returns.
				if (getActivity() != null) {
					Toast.makeText(getActivity().getApplicationContext(),
							"获取数据失败.", Toast.LENGTH_SHORT).show();
				}
				mPullRefreshListView.onRefreshComplete();
			} else {
				try {
					JSONObject resultObj = new JSONObject(result);
					// getJSONArray throws if itemList is absent, so the reply is cached only when
					// it carries that array, even an empty one.
					JSONArray itemArray = resultObj.getJSONArray("itemList");

					// 将页面的数据放入缓存
					ConfigCache.setUrlCache(result, MyApplicationApi.LAOWU);

					if (itemArray.length() < 10) {
						actualListView.removeFooterView(footerView);
						isLoading = true;
					}

					// A non-empty reply replaces the whole list and resets pageNum to 1; an empty
					// one keeps the current rows and shows the failure toast.
					if (itemArray.length() > 0) {
						mListItems.clear();
						pageNum = 1;

						for (int i = 0; i < itemArray.length(); i++) {
							JSONObject item = itemArray.getJSONObject(i);
							Map entity = new HashMap();
							entity.put("period", item.get("period"));
							entity.put("xinxi", item.get("xinxi"));
							mListItems.add(entity);
						}
					} else {
						if (getActivity() != null) {
							Toast.makeText(getActivity()
									.getApplicationContext(), "获取数据失败.",
									Toast.LENGTH_SHORT).show();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if (getActivity() != null) {
						Toast.makeText(getActivity().getApplicationContext(),
								"获取数据失败.", Toast.LENGTH_SHORT).show();
					}
				}

				// Runs after both success and parse failure, so the view matches whatever
				// mListItems now holds.
				mAdapter.notifyDataSetChanged();
				// Call onRefreshComplete when the list has been refreshed.
				mPullRefreshListView.onRefreshComplete();
				super.onPostExecute(result);
			}
		}
	}

	public void loadMore() {

		// Requests page pageNum + 1 of the LAOWU URL; rows from each successful call are appended
		// to the list.
		AjaxParams param = new AjaxParams();
		// Example: after a first-page load pageNum is 1, so pageNo 2 is sent; a reply with rows
		// raises pageNum to 2 and the next call asks for page 3.
		param.put("pageNo", String.valueOf(pageNum + 1));
		param.put("pageSize", pageSize);
		fh.post(MyApplicationApi.LAOWU, param, new AjaxCallBack<Object>() {

			@Override
			public void onFailure(Throwable t, String strMsg) {
				super.onFailure(t, strMsg);
				if (getActivity() != null) {
					Toast.makeText(getActivity().getApplicationContext(),
							"获取数据失败.", Toast.LENGTH_SHORT).show();
				}
				// pageNum is unchanged on failure, so a later call requests the same page again.
				actualListView.removeFooterView(footerView);
				isLoading = false;
			}

			@Override
			public void onLoading(long count, long current) {
				super.onLoading(count, current);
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
					if (getActivity() != null) {
						Toast.makeText(getActivity().getApplicationContext(),
								"获取数据失败.", Toast.LENGTH_SHORT).show();
					}
				} else {
					try {
						// The reply is turned into text with String.valueOf, so a reply that is
						// not JSON ends in the JSONException branch.
						JSONObject resultObj = new JSONObject(String
								.valueOf(t));

						JSONArray itemArray = resultObj
								.getJSONArray("itemList");

						if (itemArray.length() > 0) {
							// pageNum advances only for a page with rows; an empty page leaves it
							// as is and only shows the toast.
							pageNum = pageNum + 1;

							for (int i = 0; i < itemArray.length(); i++) {
								JSONObject item = itemArray.getJSONObject(i);
								Map entity = new HashMap();
								entity.put("period", item.get("period"));
								entity.put("xinxi", item.get("xinxi"));
								mListItems.add(entity);
							}
						} else {
							if (getActivity() != null) {
								Toast.makeText(getActivity()
										.getApplicationContext(), "获取数据失败.",
										Toast.LENGTH_SHORT).show();
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						if (getActivity() != null) {
							Toast.makeText(getActivity()
									.getApplicationContext(), "获取数据失败.",
									Toast.LENGTH_SHORT).show();
						}
					}
					// Notified even after a parse error, since rows added before the exception are
					// already in mListItems.
					mAdapter.notifyDataSetChanged();
					isLoading = false;
				}
			}
		});
	}
}
