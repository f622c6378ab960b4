/*
 * Shows GDP rows in a pull-to-refresh list: onCreateView fills the rows from a JSON file under
 * MyApplication.mSdcardDataDir, and onResume fetches fresh data only when ConfigCache has no entry
 * for the GDP URL. Pull-to-refresh runs GetDataTask, which replaces all rows and resets paging.
 * loadMore appends the next page through an asynchronous post. Each itemList entry becomes a map
 * of nine fields that the SimpleAdapter binds to text1 through text9. Every path edits mListItems
 * in place and then notifies the adapter, which holds the same list.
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

/**
 * 国内生产总值（GDP）
 * 
 */
public class GDPFragment extends Fragment {
	private static GDPFragment instance = null;

	/**
	 * Returns the one shared instance held in the static field, creating it on the first call.
	 */
	public static GDPFragment newInstance(int num) {
		if (instance == null) {
			instance = new GDPFragment();
		}
		return instance;
	}

	private PullToRefreshListView mPullRefreshListView;
	private SimpleAdapter mAdapter;
	/**
	 * Backing list of the adapter: it is replaced only in onCreateView, and every other method
	 * mutates it in place so that notifyDataSetChanged sees the change.
	 */
	private ArrayList<Map<String, String>> mListItems;
	private ListView actualListView;

	/**
	 * Set to true when a page holds fewer than 10 rows, and also while a loadMore request is
	 * running; loadMore's failure and success paths clear it again.
	 */
	private boolean isLoading = false;

	private FinalHttp fh = new FinalHttp();
	/**
	 * Only loadMore's success path increments this; loadMore asks for page pageNum + 1.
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

		View root = inflater.inflate(R.layout.fragment_economy_gdp, container,
				false);

		mPullRefreshListView = (PullToRefreshListView) root.findViewById(R.id.pull_refresh_list);

		// Set a listener to be invoked when the list should be refreshed.
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getActivity(),
						System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);

				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

				// Do work to refresh the list here.
				new GetDataTask().execute();
			}
		});

		actualListView = mPullRefreshListView.getRefreshableView();

		mListItems = new ArrayList<Map<String, String>>();
		// A recreated view starts with an empty list, so paging restarts with loadMore's next
		// request for page 2.
		pageNum = 1;
		mAdapter = new SimpleAdapter(getActivity(), mListItems, R.layout.economy_gdp_item, new String[] {
				"period", "gdpjdz", "gdpjdztbzz", "dycygdp", "dycygdptbzz", "decygdp", 
				"decygdptbzz", "dscygdp", "dscygdptbzz" }, new int[] {
				R.id.text1, R.id.text2, R.id.text3, R.id.text4, R.id.text5,
				R.id.text6, R.id.text7, R.id.text8, R.id.text9 });

		footerView = inflater.inflate(R.layout.listview_footer, null);

		// The cache file name is the GDP URL passed through StringUtils.replaceUrlWithPlus, placed
		// under the app's data directory.
		File file = new File(MyApplication.mSdcardDataDir + "/"
				+ StringUtils.replaceUrlWithPlus(MyApplicationApi.GDP));
		if (file.exists() && file.isFile()) {
			try {
				String resultCache = FileUtils.readTextFile(file);

				JSONArray ja = new JSONObject(resultCache)
						.getJSONArray("itemList");

				// A cached page with fewer than 10 rows (the page size) is treated as the last
				// page, so the footer is dropped and isLoading is set.
				if (ja.length() < 10) {
					actualListView.removeFooterView(footerView);
					isLoading = true;
				}
				if (ja.length() > 0) {
					for (int i = 0; i < ja.length(); i++) {
						JSONObject jb = ja.getJSONObject(i);
						// The raw Map lets the Object values from jb.get go in without conversion.
						// jb.get throws if a key is missing, which ends the loop there; rows added
						// before the bad entry are kept.
						Map tmp = new HashMap();
						tmp.put("period", jb.get("period"));
						tmp.put("gdpjdz", jb.get("gdpjdz"));
						tmp.put("gdpjdztbzz", jb.get("gdpjdztbzz"));
						tmp.put("dycygdp", jb.get("dycygdp"));
						tmp.put("dycygdptbzz", jb.get("dycygdptbzz"));
						tmp.put("decygdp", jb.get("decygdp"));
						tmp.put("decygdptbzz", jb.get("decygdptbzz"));
						tmp.put("dscygdp", jb.get("dscygdp"));
						tmp.put("dscygdptbzz", jb.get("dscygdptbzz"));
						mListItems.add(tmp);
					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// The adapter is attached after the cache is read, so any cached rows appear in the first
		// layout.
		actualListView.setAdapter(mAdapter);
		actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
			}
		});

		return root;
	}

	@Override
	public void onResume() {
		super.onResume();

		String cacheConfigString = ConfigCache
				.getUrlCache(MyApplicationApi.GDP);
		// Fetches only when ConfigCache has nothing for the URL; otherwise the cached rows stay
		// until the user pulls to refresh.
		if (cacheConfigString == null) {

			new GetDataTask().execute();
			// Shows the refresh indicator, which GetDataTask.onPostExecute clears with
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
	 * 加载更多
	 */
	public void loadMore() {

		AjaxParams param = new AjaxParams();
		// Asks for the page after pageNum. Example: after a refresh pageNum is 1, so pageNo 2 is
		// sent; a non-empty reply raises pageNum to 2 and the next call sends 3. An empty reply
		// leaves pageNum unchanged, so the same page is asked for again.
		param.put("pageNo", String.valueOf(pageNum + 1));
		param.put("pageSize", pageSize);
		fh.post(MyApplicationApi.GDP, param, new AjaxCallBack<Object>() {
			@Override
			public void onFailure(Throwable t, String strMsg) {
				super.onFailure(t, strMsg);
				// The reply can arrive after the fragment is detached, so the toast needs an
				// activity; the footer removal and flag reset run either way.
				if (GDPFragment.this.getActivity() != null)
					Toast.makeText(
							GDPFragment.this.getActivity()
									.getApplicationContext(), "获取数据失败.",
							Toast.LENGTH_SHORT).show();
				actualListView.removeFooterView(footerView);
				isLoading = false;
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
					if (GDPFragment.this.getActivity() != null)
						Toast.makeText(
								GDPFragment.this.getActivity()
										.getApplicationContext(), "获取数据失败.",
								Toast.LENGTH_SHORT).show();
				} else {
					try {
						JSONObject jb;
						JSONArray ja = new JSONObject(String.valueOf(t))
								.getJSONArray("itemList");
								
						// pageNum advances only when the page actually held rows.
						if (ja.length() > 0) {
							pageNum++;
							for (int i = 0; i < ja.length(); i++) {
								jb = ja.getJSONObject(i);
								Map tmp = new HashMap();
								tmp.put("period", jb.get("period"));
								tmp.put("gdpjdz", jb.get("gdpjdz"));
								tmp.put("gdpjdztbzz",
										jb.get("gdpjdztbzz"));
								tmp.put("dycygdp", jb.get("dycygdp"));
								tmp.put("dycygdptbzz",
										jb.get("dycygdptbzz"));
								tmp.put("decygdp", jb.get("decygdp"));
								tmp.put("decygdptbzz",
										jb.get("decygdptbzz"));
								tmp.put("dscygdp", jb.get("dscygdp"));
								tmp.put("dscygdptbzz",
										jb.get("dscygdptbzz"));
								
								mListItems.add(tmp);
							}
						} else {
							if (GDPFragment.this.getActivity() != null)
								Toast.makeText(
										GDPFragment.this.getActivity()
												.getApplicationContext(),
										"获取数据失败.", Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						if (GDPFragment.this.getActivity() != null)
							Toast.makeText(
									GDPFragment.this.getActivity()
											.getApplicationContext(), "获取数据失败.",
									Toast.LENGTH_SHORT).show();
					}
					// Runs after both a good parse and a JSONException, so rows appended before a
					// bad entry are still shown.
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

	private class GetDataTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			// Posts with no pageNo or pageSize, unlike loadMore, and runs synchronously on the
			// AsyncTask's background thread.
			return (String) fh.postSync(MyApplicationApi.GDP);
		}

		@Override
		protected void onPostExecute(String result) {

			// On a null reply the existing rows are kept and only the refresh indicator is
			// stopped.
			if (result == null) {
				if (GDPFragment.this.getActivity() != null)
					Toast.makeText(
							GDPFragment.this.getActivity()
									.getApplicationContext(), "获取数据失败.",
							Toast.LENGTH_SHORT).show();
				mPullRefreshListView.onRefreshComplete();
			} else {
				try {
					JSONObject jb;
					JSONArray ja = new JSONObject(result)
							.getJSONArray("itemList");
					// The raw reply is handed to ConfigCache only after itemList has been found,
					// so a reply without it is never stored.
					ConfigCache.setUrlCache(result, MyApplicationApi.GDP);
					if (ja.length() < 10) {
						actualListView.removeFooterView(footerView);
						isLoading = true;
					}
					// Old rows are cleared only when the new reply has rows, so an empty reply
					// leaves the list as it was. pageNum goes back to 1 so that loadMore asks for
					// page 2 next.
					if (ja.length() > 0) {
						mListItems.clear();
						pageNum = 1;
						for (int i = 0; i < ja.length(); i++) {
							jb = ja.getJSONObject(i);
							Map tmp = new HashMap();
							tmp.put("period", jb.get("period"));
							tmp.put("gdpjdz", jb.get("gdpjdz"));
							tmp.put("gdpjdztbzz",
									jb.get("gdpjdztbzz"));
							tmp.put("dycygdp", jb.get("dycygdp"));
							tmp.put("dycygdptbzz",
									jb.get("dycygdptbzz"));
							tmp.put("decygdp", jb.get("decygdp"));
							tmp.put("decygdptbzz",
									jb.get("decygdptbzz"));
							tmp.put("dscygdp", jb.get("dscygdp"));
							tmp.put("dscygdptbzz",
									jb.get("dscygdptbzz"));
							
							mListItems.add(tmp);
						}
					} else {
						if (GDPFragment.this.getActivity() != null)
							Toast.makeText(
									GDPFragment.this.getActivity()
											.getApplicationContext(), "获取数据失败.",
									Toast.LENGTH_SHORT).show();
					}

				} catch (JSONException e) {
					e.printStackTrace();
					if (GDPFragment.this.getActivity() != null)
						Toast.makeText(
								GDPFragment.this.getActivity()
										.getApplicationContext(), "获取数据失败.",
								Toast.LENGTH_SHORT).show();
				}

				mAdapter.notifyDataSetChanged();

				// Call onRefreshComplete when the list has been refreshed.
				mPullRefreshListView.onRefreshComplete();

				super.onPostExecute(result);

			}
		}
	}

}
