/*
 * Shows a pull-to-refresh list whose rows each hold a period and three values keyed jmxfwjzs,
 * splsjgzs and gypccjgzs, loaded as JSON from the PRICE URL. onCreateView fills the list from a
 * cached file for that URL. onResume starts a first-page GetDataTask only when ConfigCache has no
 * entry for it, and a pull starts the same task. loadMore appends later pages. Each path reads an
 * itemList array into maps in mListItems, the list the SimpleAdapter draws, and they share
 * pageNum, isLoading and the footer view.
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

public class PriceIndexFragment extends Fragment {

	private PullToRefreshListView mPullRefreshListView;
	/**
	 * Backing list of the SimpleAdapter; rows are added, cleared or replaced in place and each
	 * change is followed by notifyDataSetChanged.
	 */
	private ArrayList<Map<String, String>> mListItems;
	private ListView actualListView;
	private SimpleAdapter mAdapter;
	private View footerView;
	/**
	 * Becomes true when loadMore starts or a reply holds fewer than 10 rows; becomes false when a
	 * loadMore reply is handled or the request fails.
	 */
	private boolean isLoading = false;
	private FinalHttp fh = new FinalHttp();
	/**
	 * Last page number held in the list: 1 after a first-page load, plus one for each loadMore
	 * reply with rows.
	 */
	private int pageNum = 1;
	/**
	 * Sent as the pageSize parameter; the fewer-than-10 checks repeat the number as a literal.
	 */
	private String pageSize = "10";

	private static PriceIndexFragment instance;

	/**
	 * position is ignored; the static field makes every call after the first return the same
	 * fragment.
	 */
	public static PriceIndexFragment newInstance(int position) {
		if (instance == null) {
			instance = new PriceIndexFragment();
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
		View root = inflater.inflate(R.layout.fragment_economy_price_index,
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

		// Keys and view ids pair by position: period to text1, jmxfwjzs to text2, splsjgzs to
		// text3, gypccjgzs to text4. Each row map carries all four keys, since JSONObject.get
		// throws when one is absent.
		mAdapter = new SimpleAdapter(getActivity(), mListItems,
				R.layout.economy_index_item, new String[] { "period",
						"jmxfwjzs", "splsjgzs", "gypccjgzs" }, new int[] {
						R.id.text1, R.id.text2, R.id.text3, R.id.text4 });

		footerView = inflater.inflate(R.layout.listview_footer, null);

		// The cached reply is stored in a file under MyApplication.mSdcardDataDir named from the
		// PRICE URL via StringUtils.replaceUrlWithPlus; if it is absent the list starts empty.
		File file = new File(MyApplication.mSdcardDataDir + "/"
				+ StringUtils.replaceUrlWithPlus(MyApplicationApi.PRICE));
		if (file.exists() && file.isFile()) {
			try {
				String resultCache = FileUtils.readTextFile(file);
				JSONObject resultObj = new JSONObject(resultCache);
				JSONArray itemArray = resultObj.getJSONArray("itemList");

				// A reply under 10 rows counts as the last page: the footer is removed and
				// isLoading is set true. With 4 cached rows, 4 rows show and no footer.
				if (itemArray.length() < 10) {
					actualListView.removeFooterView(footerView);
					isLoading = true;
				}

				if (itemArray.length() > 0) {
					// A row missing any of the four keys throws; rows read before it stay and the
					// exception is only printed.
					for (int i = 0; i < itemArray.length(); i++) {
						JSONObject item = itemArray.getJSONObject(i);
						Map entity = new HashMap();
						entity.put("period", item.get("period"));
						entity.put("jmxfwjzs", item.get("jmxfwjzs"));
						entity.put("splsjgzs", item.get("splsjgzs"));
						entity.put("gypccjgzs", item.get("gypccjgzs"));
						mListItems.add(entity);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Set after the cached rows are in mListItems, so the first draw shows them with no notify
		// call.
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
				.getUrlCache(MyApplicationApi.PRICE);
		// When a cache entry exists nothing is fetched, and the list shows the rows onCreateView
		// read until a pull.
		if (cacheConfigString == null) {
			new GetDataTask().execute();
			// Shows the refreshing indicator while GetDataTask runs; onPostExecute calls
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
			// First-page request sent without pageNo or pageSize, on a background thread; the
			// reply is cast to String, and null goes to the failure branch.
			return (String) fh.postSync(MyApplicationApi.PRICE);
		}

		@Override
		protected void onPostExecute(String result) {
			if (result == null) {
				// getActivity can be null if the fragment was detached while the request ran, so
				// the toast is skipped then.
				if (getActivity() != null) {
					Toast.makeText(getActivity().getApplicationContext(),
							"获取数据失败.", Toast.LENGTH_SHORT).show();
				}
				mPullRefreshListView.onRefreshComplete();
			} else {
				try {
					JSONObject resultObj = new JSONObject(result);
					// The cache write below follows this call, so a reply without itemList throws
					// first and is never cached; one with an empty itemList is cached.
					JSONArray itemArray = resultObj.getJSONArray("itemList");

					// 将页面的数据放入缓存
					ConfigCache.setUrlCache(result, MyApplicationApi.PRICE);

					// Example: a reply of 10 rows keeps the footer; a reply of 9 removes it and
					// sets isLoading.
					if (itemArray.length() < 10) {
						actualListView.removeFooterView(footerView);
						isLoading = true;
					}

					// Rows replace the list only when the reply has some; pageNum goes back to 1
					// because the list now holds just the first page.
					if (itemArray.length() > 0) {
						mListItems.clear();
						pageNum = 1;

						for (int i = 0; i < itemArray.length(); i++) {
							JSONObject item = itemArray.getJSONObject(i);
							Map entity = new HashMap();
							entity.put("period", item.get("period"));
							entity.put("jmxfwjzs", item.get("jmxfwjzs"));
							entity.put("splsjgzs", item.get("splsjgzs"));
							entity.put("gypccjgzs", item.get("gypccjgzs"));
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

				// Reached after success, an empty reply or a parse error, so the view always
				// matches mListItems before the refresh indicator is cleared.
				mAdapter.notifyDataSetChanged();
				// Call onRefreshComplete when the list has been refreshed.
				mPullRefreshListView.onRefreshComplete();
				super.onPostExecute(result);
			}
		}
	}

	public void loadMore() {

		// Posts the PRICE URL for page pageNum + 1; each success appends its rows to the list.
		AjaxParams param = new AjaxParams();
		// The next page is pageNum + 1: with pageNum 3, pageNo 4 is sent.
		param.put("pageNo", String.valueOf(pageNum + 1));
		param.put("pageSize", pageSize);
		fh.post(MyApplicationApi.PRICE, param, new AjaxCallBack<Object>() {

			@Override
			public void onFailure(Throwable t, String strMsg) {
				super.onFailure(t, strMsg);
				if (getActivity() != null) {
					Toast.makeText(getActivity().getApplicationContext(),
							"获取数据失败.", Toast.LENGTH_SHORT).show();
				}
				// The footer is removed and isLoading cleared; pageNum stays, so the next call
				// retries the same page.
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
				// Marks the load as running as soon as the request starts.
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
						// Converting the reply with String.valueOf means text that is not JSON
						// lands in the JSONException branch.
						JSONObject resultObj = new JSONObject(String
								.valueOf(t));

						JSONArray itemArray = resultObj
								.getJSONArray("itemList");

						if (itemArray.length() > 0) {
							// Counted only when the page brought rows, so an empty page does not
							// move pageNum past the end.
							pageNum = pageNum + 1;

							for (int i = 0; i < itemArray.length(); i++) {
								JSONObject item = itemArray.getJSONObject(i);
								Map entity = new HashMap();
								entity.put("period", item.get("period"));
								entity.put("jmxfwjzs", item.get("jmxfwjzs"));
								entity.put("splsjgzs", item.get("splsjgzs"));
								entity.put("gypccjgzs", item.get("gypccjgzs"));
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
					// Notified even after a parse error, since rows added before the exception
					// remain in mListItems.
					mAdapter.notifyDataSetChanged();
					isLoading = false;
				}
			}
		});
	}
}
