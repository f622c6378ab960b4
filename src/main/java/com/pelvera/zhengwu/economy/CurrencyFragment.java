/*
 * Shows a pull-to-refresh list of currency rows, each a map of period plus six figures (ltzxjjdz,
 * ltzxjtbzz, xyhbyejdz, xyhbyetbzz, gyhbyejdz, gyhbyetbzz) that a SimpleAdapter binds in order to
 * seven text views. onCreateView seeds the list from a JSON file on the SD card named after the
 * CURRENCY URL. onResume fetches from the network only when ConfigCache has nothing for that URL.
 * A pull or that fetch runs GetDataTask, which replaces all rows and caches the reply. loadMore
 * appends the next page and raises pageNum, and every path changes mListItems in place so mAdapter
 * sees the new rows.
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
 * 货币主框
 * 
 */
public class CurrencyFragment extends Fragment {
	/**
	 * True after a reply with fewer than 10 rows and during a loadMore request; false after
	 * loadMore fails or gets a non-null reply.
	 */
	private boolean isLoading = false;
	/**
	 * Kept by newInstance, so one object serves every caller and its fields persist across views
	 * until onCreateView resets them.
	 */
	private static CurrencyFragment instance;
	/**
	 * The adapter reads this exact list, so it is cleared and filled in place rather than
	 * replaced.
	 */
	private ArrayList<Map<String, String>> mListItems;
	private PullToRefreshListView mPullRefreshListView;
	private ListView actualListView;
	private SimpleAdapter mAdapter;
	// ajax http
	private FinalHttp fh = new FinalHttp();
	/**
	 * Raised only when loadMore gets a non-empty itemList; loadMore asks for page pageNum + 1.
	 */
	private int pageNum = 1;
	/**
	 * Only loadMore sends this value; the 10-row checks elsewhere are literal and would not change
	 * with it.
	 */
	private String pageSize = "10";// 每页大小,默认每页10条

	/**
	 * Returns the same shared instance whatever position is passed, creating it on the first call.
	 */
	public static CurrencyFragment newInstance(int position) {
		if (instance == null) {
			instance = new CurrencyFragment();
		}
		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * A new footer per view; the code here only removes it, on a short reply or a failed loadMore.
	 */
	private View footerView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_economy_currency,
				container, false);
		mPullRefreshListView = (PullToRefreshListView) root
				.findViewById(R.id.pull_refresh_list);
		// Set a listener to be invoked when the list should be refreshed.
		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Labels the pull header with the current abbreviated date and time, then
						// starts a reload.
						String label = DateUtils.formatDateTime(
								getActivity(),
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);

						// Update the LastUpdatedLabel
						refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
								label);

						// Do work to refresh the list here.
						new GetDataTask().execute();
					}
				});

		actualListView = mPullRefreshListView.getRefreshableView();

		// Resetting the list and pageNum here matters because the singleton keeps them from an
		// earlier view.
		mListItems = new ArrayList<Map<String, String>>();
		pageNum = 1;

		mAdapter = new SimpleAdapter(
				getActivity(),
				mListItems,
				R.layout.economy_currency_item,
				new String[] { "period", "ltzxjjdz", "ltzxjtbzz", "xyhbyejdz", "xyhbyetbzz", "gyhbyejdz", "gyhbyetbzz" },
				new int[] { R.id.text1, R.id.text2, R.id.text3, R.id.text4, R.id.text5, R.id.text6, R.id.text7 });

		footerView = inflater.inflate(
				R.layout.listview_footer, null);
		
		
		// 设置初始缓存数据
				// 读取缓存数据
				File file = new File(MyApplication.mSdcardDataDir + "/"+ StringUtils.replaceUrlWithPlus(MyApplicationApi.CURRENCY));
				// With no cache file the list stays empty until a network reply fills it.
				if (file.exists() && file.isFile()) {
					try {
						String resultCache = FileUtils.readTextFile(file);
						JSONObject jo = new JSONObject(resultCache);
						JSONArray ja = jo.getJSONArray("itemList");
						// A cache of fewer than 10 rows is taken as the last page and the footer
						// is removed; for example 9 rows removes it, 10 keeps it.
						if(ja.length()<10){
							// 删除foot的view
							actualListView.removeFooterView(footerView);
							isLoading = true;
						}
						if (ja.length() > 0) {
							for (int i = 0; i < ja.length(); i++) {
								JSONObject jb = ja.getJSONObject(i);
								// Each of the seven keys is copied as its raw JSON value; a row
								// missing any key makes get throw, ending the loop with earlier
								// rows kept.
								Map tmp = new HashMap();
								tmp.put("period", jb.get("period"));
								tmp.put("ltzxjjdz", jb.get("ltzxjjdz"));
								tmp.put("ltzxjtbzz", jb.get("ltzxjtbzz"));
								tmp.put("xyhbyejdz", jb.get("xyhbyejdz"));
								tmp.put("xyhbyetbzz", jb.get("xyhbyetbzz"));
								tmp.put("gyhbyejdz", jb.get("gyhbyejdz"));
								tmp.put("gyhbyetbzz", jb.get("gyhbyetbzz"));
								mListItems.add(tmp);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

				}
		
		
		// Setting the adapter after the cached rows are in place shows them without
		// notifyDataSetChanged.
		actualListView.setAdapter(mAdapter);

		actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(
					AdapterView<?> parent, View view,
					int position, long id) {
			}
		});
		
		

		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		// A cached reply suppresses the automatic load, leaving the rows read in onCreateView
		// until the user pulls.
		String cacheConfigString = ConfigCache.getUrlCache(MyApplicationApi.CURRENCY);
		if (cacheConfigString == null) {
			new GetDataTask().execute();
			// Shows the refreshing state, which GetDataTask clears through onRefreshComplete.
			mPullRefreshListView.setRefreshing(false);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d("ciaociao", "onStart");
	}

	/**
	 * Reload with no paging parameters: the post runs in doInBackground off the main thread, and
	 * onPostExecute applies the reply on the main thread.
	 */
	private class GetDataTask extends
			AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			// The cast relies on postSync returning a String or null; null counts as a failed
			// fetch.
			return (String) fh
					.postSync(MyApplicationApi.CURRENCY);
		}

		@Override
		protected void onPostExecute(String result) {
			// On a null reply the rows and the cache stay as they were; only the refresh indicator
			// stops.
			if (result == null) {
				if(CurrencyFragment.this.getActivity()!=null){
					Toast.makeText(CurrencyFragment.this.getActivity().getApplicationContext(),
                            "获取数据失败.", Toast.LENGTH_SHORT).show();
				}
				mPullRefreshListView.onRefreshComplete();
			} else {
				try {
					JSONObject jo = new JSONObject(result);
					JSONArray ja = jo.getJSONArray("itemList");
						// Reached only after the reply parses and has an itemList array, since
						// getJSONArray throws otherwise, so failed parses never replace the cache.
						ConfigCache.setUrlCache(result,MyApplicationApi.CURRENCY);
					
					if(ja.length()<10){
						// 删除foot的view
						actualListView.removeFooterView(footerView);
						isLoading = true;
					}
					if (ja.length() > 0) {
						// The clear happens only for a non-empty reply, so an empty one leaves the
						// old rows; resetting pageNum makes the next loadMore ask for page 2.
						mListItems.clear();
						pageNum = 1;
						for (int i = 0; i < ja.length(); i++) {
							JSONObject jb = ja.getJSONObject(i);
							Map tmp = new HashMap();
							tmp.put("period", jb.get("period"));
							tmp.put("ltzxjjdz", jb.get("ltzxjjdz"));
							tmp.put("ltzxjtbzz", jb.get("ltzxjtbzz"));
							tmp.put("xyhbyejdz", jb.get("xyhbyejdz"));
							tmp.put("xyhbyetbzz", jb.get("xyhbyetbzz"));
							tmp.put("gyhbyejdz", jb.get("gyhbyejdz"));
							tmp.put("gyhbyetbzz", jb.get("gyhbyetbzz"));
							mListItems.add(tmp);
						}
					}else{
						if(CurrencyFragment.this.getActivity()!=null){
							Toast.makeText(CurrencyFragment.this.getActivity().getApplicationContext(),
		                            "获取数据失败.", Toast.LENGTH_SHORT).show();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if(CurrencyFragment.this.getActivity()!=null){
						Toast.makeText(CurrencyFragment.this.getActivity().getApplicationContext(),
	                            "获取数据失败.", Toast.LENGTH_SHORT).show();
					}
				}
				
				// Also runs after a JSON error, showing any rows added before the exception.
				mAdapter.notifyDataSetChanged();

				// Call onRefreshComplete when the list has been refreshed.
				mPullRefreshListView.onRefreshComplete();

				super.onPostExecute(result);
			}
		}
	}

	/**
	 * Appends the next page, pageNum + 1 of pageSize rows.
	 */
	public void loadMore() {
		AjaxParams param = new AjaxParams();
		// One past the last appended page: pageNum 1 sends pageNo 2, and pageNum 2 sends pageNo 3.
		param.put("pageNo", String.valueOf(pageNum + 1));
		param.put("pageSize", pageSize);
		fh.post(MyApplicationApi.CURRENCY, param,
				new AjaxCallBack<Object>() {

					@Override
					public void onFailure(Throwable t, String strMsg) {
						super.onFailure(t, strMsg);
							
							if(CurrencyFragment.this.getActivity()!=null){
								Toast.makeText(CurrencyFragment.this.getActivity().getApplicationContext(),
			                            "获取数据失败.", Toast.LENGTH_SHORT).show();
							}
						
						// 删除foot的view
						actualListView.removeFooterView(footerView);
						// The footer is removed on every failure, not only when no rows remain.
						isLoading = false;
					}

					@Override
					public void onStart() {
						super.onStart();
						// In flight from here until onFailure or a non-null onSuccess resets the
						// flag.
						isLoading = true;
					}

					@Override
					public void onSuccess(Object t) {
						super.onSuccess(t);
						if (t == null) {
								if(CurrencyFragment.this.getActivity()!=null){
									Toast.makeText(CurrencyFragment.this.getActivity().getApplicationContext(),
				                            "获取数据失败.", Toast.LENGTH_SHORT).show();
								}
						} else {
							try {
								JSONObject jo = new JSONObject(
										String.valueOf(t));
								JSONArray ja = jo.getJSONArray("itemList");

								if (ja.length() > 0) {
									// Advanced only when rows come back, so after an empty page
									// the next call repeats the same pageNo.
									pageNum = pageNum + 1;
									for (int i = 0; i < ja.length(); i++) {
										JSONObject jb = ja.getJSONObject(i);
										Map tmp = new HashMap();
										tmp.put("period", jb.get("period"));
										tmp.put("ltzxjjdz", jb.get("ltzxjjdz"));
										tmp.put("ltzxjtbzz", jb.get("ltzxjtbzz"));
										tmp.put("xyhbyejdz", jb.get("xyhbyejdz"));
										tmp.put("xyhbyetbzz", jb.get("xyhbyetbzz"));
										tmp.put("gyhbyejdz", jb.get("gyhbyejdz"));
										tmp.put("gyhbyetbzz", jb.get("gyhbyetbzz"));
										mListItems.add(tmp);
									}
								}else{
									if(CurrencyFragment.this.getActivity()!=null){
										Toast.makeText(CurrencyFragment.this.getActivity().getApplicationContext(),
					                            "获取数据失败.", Toast.LENGTH_SHORT).show();
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
								if(CurrencyFragment.this.getActivity()!=null){
									Toast.makeText(CurrencyFragment.this.getActivity().getApplicationContext(),
		                                  "获取数据失败.", Toast.LENGTH_SHORT).show();
								}
							}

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
