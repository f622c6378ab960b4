/*
 * Shows a pull-to-refresh list of rows keyed period, gdzctzzejdz and tbzz, built from the itemList
 * array of the GUDING endpoint's JSON. onCreateView fills mListItems from a response file saved in
 * the data directory, so rows can appear before any network call. onResume starts GetDataTask only
 * when ConfigCache has no entry for the endpoint. GetDataTask, run on start or on pull-to-refresh,
 * replaces the rows, resets pageNum to 1 and saves the reply to the cache, while loadMore appends
 * later pages. Every path mutates the same mListItems list that mAdapter was built on, then calls
 * notifyDataSetChanged.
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

public class GuDingFragment extends Fragment {

	/**
	 * Shared by every newInstance call: created on the first call and returned on each later one.
	 */
	private static GuDingFragment instance;

	/**
	 * Set while a loadMore request is in flight, and also set once any response holds fewer than
	 * 10 rows.
	 */
	private boolean isLoading = false;
	private PullToRefreshListView mPullRefreshListView;
	private ListView actualListView;
	private SimpleAdapter mAdapter;
	/**
	 * Backing list handed to mAdapter, which keeps this reference, so every load path changes it
	 * in place rather than assigning a new list.
	 */
	private ArrayList<Map<String, String>> mListItems;
	private FinalHttp fh = new FinalHttp();
	private View footerView;
	/**
	 * Last page merged into mListItems: loadMore requests pageNum + 1 and advances it only when
	 * that page has rows, and GetDataTask resets it to 1.
	 */
	private int pageNum = 1;
	private String pageSize = "10";

	public static GuDingFragment newInstance(int position) {
		if (instance == null) {
			instance = new GuDingFragment();
		}
		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_economy_guding, container, false);

		// 初始化组件
		mPullRefreshListView = (PullToRefreshListView) root.findViewById(R.id.pull_refresh_list);
		// 设置刷新监听器
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Stamps the header with the current date and time in abbreviated form before the
				// reload starts.
				String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

				new GetDataTask().execute();
			}
		});

		actualListView = mPullRefreshListView.getRefreshableView();

		mListItems = new ArrayList<Map<String, String>>();
		// The singleton can build its view more than once while keeping field values, so paging
		// restarts here with the fresh list.
		pageNum = 1;

		// 使用SimpleAdapter显示
		mAdapter = new SimpleAdapter(getActivity(), mListItems, R.layout.economy_guding_item, new String[] { "period",
				"gdzctzzejdz", "tbzz" }, new int[] { R.id.text1, R.id.text2, R.id.text3 });

		// 加载底部动画
		footerView = inflater.inflate(R.layout.listview_footer, null);

		// Reads the last saved GUDING response from the data directory, using the endpoint URL
		// passed through replaceUrlWithPlus as the file name.
		File file = new File(MyApplication.mSdcardDataDir + "/"
				+ StringUtils.replaceUrlWithPlus(MyApplicationApi.GUDING));
		if (file.exists() && file.isFile()) {
			try {
				String resultCache = FileUtils.readTextFile(file);
				JSONArray ja = new JSONObject(resultCache).getJSONArray("itemList");
				// A cached page shorter than 10 rows drops the footer and sets isLoading. For
				// example, 7 cached rows give no footer, while 10 rows keep it.
				if (ja.length() < 10) {
					actualListView.removeFooterView(footerView);
					isLoading = true;
				}
				if (ja.length() > 0) {
					for (int i = 0; i < ja.length(); i++) {
						JSONObject jb = ja.getJSONObject(i);
						Map<String, String> tmp = new HashMap<String, String>();
						tmp.put("period", jb.get("period").toString());
						tmp.put("gdzctzzejdz", jb.get("gdzctzzejdz").toString());
						tmp.put("tbzz", jb.get("tbzz").toString());
						mListItems.add(tmp);
					}
				}
			} catch (JSONException e) {
				// A corrupt or unreadable cache file is only logged. Rows parsed before a JSON
				// error stay in mListItems, and the rest wait for a network load.
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		actualListView.setAdapter(mAdapter);

		// 设置列表项点击事件监听器
		actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});

		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		// A null cache entry triggers a network fetch and shows the refreshing header. Otherwise
		// the rows read in onCreateView stay until the user pulls to refresh.
		String cacheConfigString = ConfigCache.getUrlCache(MyApplicationApi.GUDING);
		if (cacheConfigString == null) {
			new GetDataTask().execute();
			mPullRefreshListView.setRefreshing(false);
		}
	}

	public void onStart() {
		super.onStart();
		Log.d("ciaociao", "onStart");
	}

	/**
	 * Posts to GUDING for page pageNum + 1 and appends what the endpoint returns to the existing
	 * rows. pageNum goes up on a non-empty reply.
	 */
	public void loadMore() {
		AjaxParams param = new AjaxParams();
		param.put("pageNo", String.valueOf(pageNum + 1));
		param.put("pageSize", pageSize);
		fh.post(MyApplicationApi.GUDING, param, new AjaxCallBack<Object>() {

			@Override
			public void onStart() {
				super.onStart();
				// Marks a request as in flight as soon as the post begins.
				isLoading = true;
			}

			public void onFailure(Throwable t, String strMsg) {
				super.onFailure(t, strMsg);
				if (getActivity() != null) {
					Toast.makeText(getActivity().getApplicationContext(), "获取数据失败.", Toast.LENGTH_SHORT).show();
				}
				// pageNum was not advanced, so a later call asks for the same page again after the
				// footer is removed and isLoading is cleared.
				actualListView.removeFooterView(footerView); // 隐藏底部加载
				isLoading = false;
			}

			public void onLoading(long count, long current) {
				super.onLoading(count, current);
			}

			public void onSuccess(Object t) {
				super.onSuccess(t);
				// A null reply only shows the toast, leaving isLoading and the adapter as they
				// are.
				if (t == null) {
					if (getActivity() != null) {
						Toast.makeText(getActivity().getApplicationContext(), "获取数据失败.", Toast.LENGTH_SHORT).show();
					}
				} else {
					try {
						JSONArray ja = new JSONObject(String.valueOf(t)).getJSONArray("itemList");

						// An empty itemList leaves pageNum and the rows unchanged, so the next
						// call requests the same page number.
						if (ja.length() > 0) {
							pageNum = pageNum + 1;
							for (int i = 0; i < ja.length(); i++) {
								JSONObject jb = ja.getJSONObject(i);
								Map<String, String> tmp = new HashMap<String, String>();
								tmp.put("period", jb.get("period").toString());
								tmp.put("gdzctzzejdz", jb.get("gdzctzzejdz").toString());
								tmp.put("tbzz", jb.get("tbzz").toString());
								mListItems.add(tmp);
							}
						} else {
							if (getActivity() != null) {
								Toast.makeText(getActivity().getApplicationContext(), "获取数据失败.", Toast.LENGTH_SHORT)
										.show();
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						if (getActivity() != null) {
							Toast.makeText(getActivity().getApplicationContext(), "获取数据失败.", Toast.LENGTH_SHORT)
									.show();
						}
					}
					// Runs after a JSON error too, so the list shows any rows appended before the
					// parse failed.
					mAdapter.notifyDataSetChanged();
					isLoading = false;
				}
			}
		});

	}

	/**
	 * 异步刷新，获取远程服务器数据
	 */
	private class GetDataTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			// Blocking post with no page parameters, run off the UI thread. A null return takes
			// the failure branch in onPostExecute.
			return (String) fh.postSync(MyApplicationApi.GUDING);
		}

		@Override
		protected void onPostExecute(String result) {
			if (result == null) {
				if (getActivity() != null) {
					Toast.makeText(getActivity().getApplicationContext(), "获取数据失败.", Toast.LENGTH_SHORT).show();
				}
				mPullRefreshListView.onRefreshComplete();
			} else {
				try {
					JSONArray ja = new JSONObject(result).getJSONArray("itemList");
					// Only a reply whose top-level itemList parses reaches the cache, because
					// getJSONArray throws first for any other reply.
					ConfigCache.setUrlCache(result, MyApplicationApi.GUDING);
					if (ja.length() < 10) {
						actualListView.removeFooterView(footerView);
						isLoading = true;
					}
					if (ja.length() > 0) {
						// Rows are cleared only when the new response has entries, so an empty
						// reply keeps the old rows on screen.
						mListItems.clear();
						pageNum = 1;
						for (int i = 0; i < ja.length(); i++) {
							JSONObject jb = ja.getJSONObject(i);
							Map<String, String> tmp = new HashMap<String, String>();
							tmp.put("period", jb.get("period").toString());
							tmp.put("gdzctzzejdz", jb.get("gdzctzzejdz").toString());
							tmp.put("tbzz", jb.get("tbzz").toString());
							mListItems.add(tmp);
						}
					} else {
						if (getActivity() != null) {
							Toast.makeText(getActivity().getApplicationContext(), "获取数据失败.", Toast.LENGTH_SHORT).show();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if (getActivity() != null) {
						Toast.makeText(getActivity().getApplicationContext(), "获取数据失败.", Toast.LENGTH_SHORT).show();
					}
				}
				mAdapter.notifyDataSetChanged();
				// Ends the refresh animation on the success path. The null branch above ends it
				// separately.
				mPullRefreshListView.onRefreshComplete();

				super.onPostExecute(result);
			}
		}
	}

}
