/*
 * Shows a pull-to-refresh list of rows read from the WAIHUI URL, each with a "period" and a "whcb"
 * field. onCreateView first fills the list from a cached JSON file. GetDataTask then replaces the
 * rows with the first page; it is started by onResume when ConfigCache has nothing and by every
 * pull. loadMore appends the next page asynchronously. All three paths parse an "itemList" array
 * into maps in mListItems, which mAdapter reads in place, and pageNum, isLoading and footerView
 * carry the paging state between them.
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

public class WaiHuiFragment extends Fragment {

	/**
	 * Shared by every newInstance call, and the position argument is ignored, so all callers get
	 * the same fragment object.
	 */
	private static WaiHuiFragment instance;

	private ListView actualListView;
	private View footerView;
	private SimpleAdapter mAdapter;
	/**
	 * Backing list of mAdapter. Rows are added or cleared in place because the adapter keeps this
	 * same list object.
	 */
	private ArrayList<Map<String, String>> mListItems;
	private PullToRefreshListView mPullRefreshListView;

	/**
	 * Set true when a page shorter than 10 rows arrives or while a loadMore request is running,
	 * and set false when loadMore finishes.
	 */
	private boolean isLoading = false;
	private FinalHttp fh = new FinalHttp();
	/**
	 * Last page loaded. loadMore asks for pageNum + 1, and GetDataTask resets it to 1 when it
	 * replaces the rows.
	 */
	private int pageNum = 1;
	private String pageSize = "10";

	public static WaiHuiFragment newInstance(int position) {
		if (null == instance) {
			instance = new WaiHuiFragment();
		}
		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

		View root = inflater.inflate(R.layout.fragment_economy_waihui,container, false);
		mPullRefreshListView = (PullToRefreshListView) root.findViewById(R.id.pull_refresh_list);
		// Set a listener to be invoked when the list should be refreshed.
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						String label = DateUtils.formatDateTime(getActivity(),System.currentTimeMillis(),DateUtils.FORMAT_SHOW_TIME| DateUtils.FORMAT_SHOW_DATE| DateUtils.FORMAT_ABBREV_ALL);
						refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
						// Do work to refresh the list here.
						new GetDataTask().execute();
					}
				});
		
		// 添加Adapter来实现后端获取数据在列表视图中显示出来
		actualListView = mPullRefreshListView.getRefreshableView(); // 实际的ListView对象
		mListItems = new ArrayList<Map<String, String>>();
		pageNum = 1;
		mAdapter = new SimpleAdapter(this.getActivity(), mListItems, R.layout.economy_waihui_item, 
											new String[] { "period", "whcb"},
											new int[] {R.id.text1, R.id.text2 });

		footerView = inflater.inflate(R.layout.listview_footer, null);

		// The cached reply comes from a file whose name is built from the URL by
		// StringUtils.replaceUrlWithPlus, so rows appear before any network call; a missing file
		// leaves the list empty.
		File file = new File(MyApplication.mSdcardDataDir + "/"
				+ StringUtils.replaceUrlWithPlus(MyApplicationApi.WAIHUI));

		if (file.exists() && file.isFile()) {
			String resultCache;
			try {
				resultCache = FileUtils.readTextFile(file);

				JSONObject jo = new JSONObject(resultCache);
				JSONArray ja = jo.getJSONArray("itemList");
				// A page under 10 rows, the pageSize loadMore sends, is treated as the last one:
				// the footer is removed and isLoading is marked true.
				if (ja.length() < 10) {
					actualListView.removeFooterView(footerView);
					isLoading = true;
				}

				if (ja.length() > 0) {
					for (int i = 0; i < ja.length(); i++) {
						JSONObject jb = ja.getJSONObject(i);
						// A raw Map lets the Object values from jb.get be stored, and
						// SimpleAdapter shows them through toString. A missing key throws
						// JSONException, which keeps the rows already added.
						Map tmp = new HashMap();
						
						tmp.put("period", jb.get("period"));
						tmp.put("whcb", jb.get("whcb"));
	
						mListItems.add(tmp);

					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		// Cached rows are added before the adapter is attached, so no notifyDataSetChanged is
		// needed here.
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
				.getUrlCache(MyApplicationApi.WAIHUI);
		// Fetches only when ConfigCache has nothing for this URL; otherwise the rows from
		// onCreateView stay until the user pulls.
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

	private class GetDataTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			// Blocking post on the background thread with no paging parameters. A null reply is
			// handled as a failure in onPostExecute.
			return (String) fh
					.postSync(MyApplicationApi.WAIHUI);
		}

		@Override
		protected void onPostExecute(String result) {
			if (result == null) {
				if (getActivity() != null)
					Toast.makeText(getActivity().getApplicationContext(),
							"获取数据失败.", Toast.LENGTH_SHORT).show();
				mPullRefreshListView.onRefreshComplete();
			} else {

				try {

					JSONObject jo = new JSONObject(result);
					JSONArray ja = jo.getJSONArray("itemList");

					// The raw reply is cached as soon as itemList parses, before checking whether
					// the array holds any rows.
					ConfigCache.setUrlCache(result,
							MyApplicationApi.WAIHUI);
					if (ja.length() < 10) {
						actualListView.removeFooterView(footerView);
						isLoading = true;
					}

					if (ja.length() > 0) {
						// Rows are replaced rather than appended, and pageNum returns to 1, so the
						// next loadMore asks for page 2.
						mListItems.clear();
						pageNum = 1;
						for (int i = 0; i < ja.length(); i++) {
							JSONObject jb = ja.getJSONObject(i);
							Map tmp = new HashMap();
							
							tmp.put("period", jb.get("period"));
							tmp.put("whcb", jb.get("whcb"));
						
							mListItems.add(tmp);

						}

					} else 
						if (getActivity() != null)
							Toast.makeText(
									getActivity().getApplicationContext(),
									"获取数据失败.", Toast.LENGTH_SHORT)
									.show();
					
				} catch (JSONException e) {
					e.printStackTrace();
					if (getActivity() != null)
						Toast.makeText(getActivity().getApplicationContext(),
								"获取数据失败.", Toast.LENGTH_SHORT).show();
				}

				// Reached on every non-null reply, including parse failures, so the refresh
				// indicator is always stopped.
				mAdapter.notifyDataSetChanged();

				// Call onRefreshComplete when the list has been refreshed.
				mPullRefreshListView.onRefreshComplete();

				super.onPostExecute(result);
			}
		}
	}

	/**
	 * Appends rows of page pageNum + 1 from the WAIHUI URL.
	 */
	public void loadMore() {
		AjaxParams param = new AjaxParams();
		// Example: with pageNum 1 this sends pageNo 2 and pageSize 10, and pageNum becomes 2 only
		// after a reply with rows.
		param.put("pageNo", String.valueOf(pageNum + 1));
		param.put("pageSize", pageSize);
		fh.post(MyApplicationApi.WAIHUI, param,
				new AjaxCallBack<Object>() {

					@Override
					public void onFailure(Throwable t, String strMsg) {
						super.onFailure(t, strMsg);
						if (getActivity() != null)
							Toast.makeText(getActivity().getApplicationContext(),
									"获取数据失败.", Toast.LENGTH_SHORT).show();
						// A failure leaves pageNum unchanged, so the next call asks for the same
						// page again.
						actualListView.removeFooterView(footerView);
						isLoading = false;
					}

					@Override
					public void onStart() {
						super.onStart();
						isLoading = true;
					}

					@Override
					public void onSuccess(Object result) {
						super.onSuccess(result);
						if (result == null) {
							if (getActivity() != null)
								Toast.makeText(getActivity().getApplicationContext(),
										"获取数据失败.", Toast.LENGTH_SHORT).show();
						} else {
							try {
								JSONObject jo = new JSONObject(String.valueOf(result));
								JSONArray ja = jo.getJSONArray("itemList");

								if (ja.length() > 0) {
									// pageNum goes up only when rows come back.
									pageNum++;
									for (int i = 0; i < ja.length(); i++) {
										JSONObject jb = ja.getJSONObject(i);
										Map tmp = new HashMap();
										
										tmp.put("period", jb.get("period"));
										tmp.put("whcb", jb.get("whcb"));
									
										mListItems.add(tmp);

									}
								} else 
									if (getActivity() != null)
										Toast.makeText(getActivity().getApplicationContext(),
												"获取数据失败.", Toast.LENGTH_SHORT).show();

							} catch (JSONException e) {
								e.printStackTrace();
								if (getActivity() != null)
									Toast.makeText(getActivity().getApplicationContext(),
											"获取数据失败.", Toast.LENGTH_SHORT).show();
							}
							// New rows follow the existing ones. The adapter is refreshed and
							// isLoading cleared whether or not parsing succeeded.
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
}
