/*
 * Shows a pull-to-refresh list of rows read from the WAIZI URL, each carrying nine fields,
 * "period" through "ljmtongbi", shown in text1 to text9 of the item layout. Rows first come from a
 * cached JSON file in onCreateView. GetDataTask then replaces them with the first page; it is
 * started by onResume when ConfigCache has nothing and by every pull. loadMore appends the
 * following page. Each path parses an "itemList" array into maps in mListItems, which mAdapter
 * reads in place, while pageNum, isLoading and footerView hold the paging state shared between
 * them.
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

public class WaiziFragment extends Fragment {

	/**
	 * One static instance is returned to every newInstance caller, whatever position is passed.
	 */
	private static WaiziFragment instance;

	private ListView actualListView;
	private View footerView;
	private SimpleAdapter mAdapter;
	/**
	 * The list that mAdapter displays. It is changed in place, never replaced once the adapter is
	 * attached, so the adapter keeps seeing the current rows.
	 */
	private ArrayList<Map<String, String>> mListItems;
	private PullToRefreshListView mPullRefreshListView;

	/**
	 * Becomes true when a short page arrives or a loadMore request starts, and false when loadMore
	 * completes or fails.
	 */
	private boolean isLoading = false;
	private FinalHttp fh = new FinalHttp();
	/**
	 * Number of the last page shown. GetDataTask sets it back to 1, and loadMore requests the page
	 * after it.
	 */
	private int pageNum = 1;
	private String pageSize = "10";

	public static WaiziFragment newInstance(int position) {
		if (null == instance) {
			instance = new WaiziFragment();
		}
		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

		View root = inflater.inflate(R.layout.fragment_economy_waizi,container, false);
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
		// Keys and view ids pair by position; for example, the fourth key "ljquantity" fills
		// text4. A new field needs an entry in both arrays and in all three parsing loops.
		mAdapter = new SimpleAdapter(this.getActivity(), mListItems, R.layout.economy_waizi_item, 
											new String[] { "period", "quantity",
															"qtongbi","ljquantity","ljqtongbi",
															"money","mtongbi","ljmoney",
															"ljmtongbi"},
											new int[] {R.id.text1, R.id.text2, R.id.text3,
														R.id.text4, R.id.text5, R.id.text6,
														R.id.text7, R.id.text8, R.id.text9});

		footerView = inflater.inflate(R.layout.listview_footer, null);

		// Reads a reply saved earlier to a file named from the URL through
		// StringUtils.replaceUrlWithPlus, so rows can show before the network answers.
		File file = new File(MyApplication.mSdcardDataDir + "/"
				+ StringUtils.replaceUrlWithPlus(MyApplicationApi.WAIZI));

		if (file.exists() && file.isFile()) {
			String resultCache;
			try {
				resultCache = FileUtils.readTextFile(file);

				JSONObject jo = new JSONObject(resultCache);
				JSONArray ja = jo.getJSONArray("itemList");
				// Fewer than 10 rows, the page size loadMore requests, marks the last page: the
				// footer goes away and isLoading becomes true.
				if (ja.length() < 10) {
					actualListView.removeFooterView(footerView);
					isLoading = true;
				}

				if (ja.length() > 0) {
					for (int i = 0; i < ja.length(); i++) {
						JSONObject jb = ja.getJSONObject(i);
						// A raw Map stores the Object values from jb.get in the String-typed list,
						// and SimpleAdapter displays them with toString. If any of the nine keys
						// is missing, JSONException stops the loop with the earlier rows kept.
						Map tmp = new HashMap();
						
						tmp.put("period", jb.get("period"));
						tmp.put("quantity", jb.get("quantity"));
						tmp.put("qtongbi", jb.get("qtongbi"));
						tmp.put("ljquantity", jb.get("ljquantity"));
						tmp.put("ljqtongbi", jb.get("ljqtongbi"));
						tmp.put("money", jb.get("money"));
						tmp.put("mtongbi", jb.get("mtongbi"));
						tmp.put("ljmoney", jb.get("ljmoney"));
						tmp.put("ljmtongbi", jb.get("ljmtongbi"));
						
						mListItems.add(tmp);

					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		// The adapter is attached only after the cached rows are in mListItems, so it starts with
		// them and needs no change notice.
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
				.getUrlCache(MyApplicationApi.WAIZI);
		// A network fetch happens here only when ConfigCache returns nothing for the URL.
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
			// Synchronous post off the main thread, sent without pageNo or pageSize. The reply is
			// cast to String, and null goes to the failure branch of onPostExecute.
			return (String) fh
					.postSync(MyApplicationApi.WAIZI);
		}

		@Override
		protected void onPostExecute(String result) {
			// A null reply keeps the current rows and just stops the refresh indicator.
			if (result == null) {
				if (getActivity() != null)
					Toast.makeText(getActivity().getApplicationContext(),
							"获取数据失败.", Toast.LENGTH_SHORT).show();
				mPullRefreshListView.onRefreshComplete();
			} else {

				try {

					JSONObject jo = new JSONObject(result);
					JSONArray ja = jo.getJSONArray("itemList");

					// The whole reply text is cached once itemList parses, even if the array turns
					// out to be empty.
					ConfigCache.setUrlCache(result,
							MyApplicationApi.WAIZI);
					if (ja.length() < 10) {
						actualListView.removeFooterView(footerView);
						isLoading = true;
					}

					if (ja.length() > 0) {
						// A non-empty first page replaces every row and resets pageNum to 1, so a
						// later loadMore requests page 2.
						mListItems.clear();
						pageNum = 1;
						for (int i = 0; i < ja.length(); i++) {
							JSONObject jb = ja.getJSONObject(i);
							Map tmp = new HashMap();
							
							tmp.put("period", jb.get("period"));
							tmp.put("quantity", jb.get("quantity"));
							tmp.put("qtongbi", jb.get("qtongbi"));
							tmp.put("ljquantity", jb.get("ljquantity"));
							tmp.put("ljqtongbi", jb.get("ljqtongbi"));
							tmp.put("money", jb.get("money"));
							tmp.put("mtongbi", jb.get("mtongbi"));
							tmp.put("ljmoney", jb.get("ljmoney"));
							tmp.put("ljmtongbi", jb.get("ljmtongbi"));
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

				// Runs for every non-null reply, even after a JSONException, which keeps the
				// refresh indicator from staying on.
				mAdapter.notifyDataSetChanged();

				// Call onRefreshComplete when the list has been refreshed.
				mPullRefreshListView.onRefreshComplete();

				super.onPostExecute(result);
			}
		}
	}

	/**
	 * Asynchronous append to mListItems of page pageNum + 1.
	 */
	public void loadMore() {
		AjaxParams param = new AjaxParams();
		// Example: after a refresh pageNum is 1, so this asks for pageNo 2 with pageSize 10, and
		// pageNum becomes 2 only if that reply has rows.
		param.put("pageNo", String.valueOf(pageNum + 1));
		param.put("pageSize", pageSize);
		fh.post(MyApplicationApi.WAIZI, param,
				new AjaxCallBack<Object>() {

					@Override
					public void onFailure(Throwable t, String strMsg) {
						super.onFailure(t, strMsg);
						if (getActivity() != null)
							Toast.makeText(getActivity().getApplicationContext(),
									"获取数据失败.", Toast.LENGTH_SHORT).show();
						// On failure the footer is dropped and isLoading cleared, and pageNum is
						// kept, so the same page is requested next time.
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
									// pageNum counts only replies that had rows.
									pageNum++;
									for (int i = 0; i < ja.length(); i++) {
										JSONObject jb = ja.getJSONObject(i);
										Map tmp = new HashMap();
										
										tmp.put("period", jb.get("period"));
										tmp.put("quantity", jb.get("quantity"));
										tmp.put("qtongbi", jb.get("qtongbi"));
										tmp.put("ljquantity", jb.get("ljquantity"));
										tmp.put("ljqtongbi", jb.get("ljqtongbi"));
										tmp.put("money", jb.get("money"));
										tmp.put("mtongbi", jb.get("mtongbi"));
										tmp.put("ljmoney", jb.get("ljmoney"));
										tmp.put("ljmtongbi", jb.get("ljmtongbi"));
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
							// Appended rows are shown, and isLoading is cleared, whether the reply
							// parsed or not.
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
