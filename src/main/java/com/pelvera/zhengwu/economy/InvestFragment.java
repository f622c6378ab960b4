/*
 * Shows investment entries, each a period with its xinxi text, in a pull-to-refresh list, filled
 * first from a cached JSON file and then from the server. GetDataTask fetches a full list and
 * replaces mListItems, while loadMore asks for the next page and appends to it. Both loaders share
 * mListItems with the SimpleAdapter and call notifyDataSetChanged after changing it. pageNum
 * records the last page loaded, and isLoading marks a request in flight or a list that fell short
 * of pageSize.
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

public class InvestFragment extends Fragment{
	/**
	 * Shared instance returned by newInstance; its row list is rebuilt in each onCreateView.
	 */
	private static InvestFragment instance;
	private View footerView;
	private PullToRefreshListView mPullRefreshListView;
	private SimpleAdapter mAdapter;
	/**
	 * Rows for the adapter, keyed "period" and "xinxi"; created anew in onCreateView and cleared
	 * before a non-empty refresh refills it.
	 */
	private ArrayList<Map<String, String>> mListItems;
	private ListView actualListView;
	/**
	 * Set while loadMore runs, and also when a fetched or cached list holds fewer than pageSize
	 * rows.
	 */
	private boolean isLoading = false;
	
	private FinalHttp fh = new FinalHttp();
	
	/**
	 * Last page loaded; a non-empty refresh resets it to 1 and a non-empty loadMore page raises it
	 * by one.
	 */
	private int pageNum = 1;
	private String pageSize = "10";
	
	/**
	 * 获取fragment单例对象
	 * 
	 * @param position
	 *            viewpage中的位置（未使用）
	 * @return 共用的fragment实例
	 */
	public static InvestFragment newInstance (int position){
		if(instance == null){
			instance = new InvestFragment();
		}
		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_economy_invest, container, false);
		//Set a listener to be invoked when the list should be refreshed. 
		mPullRefreshListView = (PullToRefreshListView) root.findViewById(R.id.pull_refresh_list);
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),  
						DateUtils.FORMAT_SHOW_TIME | 
						DateUtils.FORMAT_SHOW_DATE |
						DateUtils.FORMAT_ABBREV_ALL); 
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label); 
				//Do work to refresh the list here. 
				new GetDataTask().execute(); 
			} 
		}); 
		
		actualListView = mPullRefreshListView.getRefreshableView();
		// A new list for each view, so rows from an earlier view of the shared instance are not
		// carried over.
		mListItems = new ArrayList<Map<String, String>>();
		pageNum = 1;
		
		mAdapter = new SimpleAdapter(getActivity(), mListItems,
				R.layout.economy_invest_item, new String[] { "period", "xinxi" },
				new int[] { R.id.text1, R.id.text2 });
		
		footerView = inflater.inflate(R.layout.listview_footer, null);
		
		/*** **** 数据缓存  **** ***/
		File file = new File(MyApplication.mSdcardDataDir+"/"+StringUtils
				.replaceUrlWithPlus(MyApplicationApi.INVEST));
		if (file.exists()&&file.isFile()) {
			try {
				String resultCache = FileUtils.readTextFile(file);
				JSONArray ja = new JSONObject(resultCache).getJSONArray("itemList");
				// Fewer rows than pageSize means the data fits on one page: with pageSize "10", a
				// cache of 7 rows drops the footer and sets isLoading.
				if(ja.length() < Integer.valueOf(pageSize)){
					actualListView.removeFooterView(footerView);
					isLoading = true;
				}
				if(ja.length() > 0){
					// The raw Map accepts whatever object get returns, so the values need not be
					// Strings; SimpleAdapter shows them through toString when it binds them to a
					// TextView.
					Map tmp;
					for (int i = 0; i < ja.length(); i++) {
						JSONObject jb = ja.getJSONObject(i);
						tmp = new HashMap<String, String>();
						tmp.put("period", jb.get("period"));
						tmp.put("xinxi", jb.get("xinxi"));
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
		actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			// Clicking an item does nothing.
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// 点击条目暂无操作
			}});
		
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Fetches only when ConfigCache holds no response for INVEST, so a cached list stays on
		// screen until a pull-to-refresh.
		String cacheConfigString = ConfigCache.getUrlCache(MyApplicationApi.INVEST);
		if (cacheConfigString == null) 
		{
			new GetDataTask().execute();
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
	public void loadMore(){
		// Asks for page pageNum + 1; rows are appended after the existing ones.
		AjaxParams param = new AjaxParams();
		param.put("pageNo", String.valueOf(pageNum + 1));
		param.put("pageSize", pageSize);
		fh.post(MyApplicationApi.INVEST, param,new AjaxCallBack<Object>() {
			
			@Override
			public void onFailure(Throwable t, String strMsg) {
				super.onFailure(t, strMsg);
				if(getActivity() != null){
				Toast.makeText(getActivity().getApplicationContext(), "获取数据失败.", Toast.LENGTH_SHORT).show();
				}
				actualListView.removeFooterView(footerView);
				isLoading = false;
			}
			@Override
			public void onStart() {
				super.onStart();
				// Marks the request as running once it starts; onFailure and a non-null onSuccess
				// clear the flag again.
				isLoading = true;
			}
			
			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				
				// A null result shows the failure toast and nothing else.
				if (t==null) {
					if(getActivity() != null){
					Toast.makeText(getActivity().getApplicationContext(), "获取数据失败.", Toast.LENGTH_SHORT).show();
					}
				}
				else{
					try {
						JSONArray ja = new JSONObject(String.valueOf(t)).getJSONArray("itemList");
						if(ja.length() > 0){
							// Incremented only on a non-empty page.
							pageNum++;	
							Map tmp;
							for (int i = 0; i < ja.length(); i++) {
								JSONObject jb = ja.getJSONObject(i);
								tmp = new HashMap<String, String>();
								tmp.put("period", jb.get("period"));
								tmp.put("xinxi", jb.get("xinxi"));
								mListItems.add(tmp);
							}
						}else{
							if(getActivity() != null){
							Toast.makeText(getActivity().getApplicationContext(), "获取数据失败.", Toast.LENGTH_SHORT).show();
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						if(getActivity() != null){
						Toast.makeText(getActivity().getApplicationContext(), "获取数据失败.", Toast.LENGTH_SHORT).show();
						}
					}
					// Runs for every non-null result, so rows appended before a JSONException
					// still appear.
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
	
	/**
	 * 刷新 获取数据
	 *
	 */

	private class GetDataTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			// Runs off the UI thread and blocks for the response; it posts to INVEST with no
			// parameters, and a null result is handled as a failure in onPostExecute.
			return (String) fh.postSync(MyApplicationApi.INVEST);
		}

		@Override
		protected void onPostExecute(String result) {
			if (result == null) {
				if(getActivity() != null){
				Toast.makeText(getActivity().getApplicationContext(), "获取数据失败.", Toast.LENGTH_SHORT).show();
				}
				mPullRefreshListView.onRefreshComplete();
			} else {
				try {
					JSONArray ja = new JSONObject(result).getJSONArray("itemList");
					// The raw response becomes the cached copy before its rows are checked, so it
					// is what the next onCreateView and onResume see.
					ConfigCache.setUrlCache(result, MyApplicationApi.INVEST);
					
					// Uses the same short-page rule as the cache read: fewer than 10 rows drops
					// the footer and sets isLoading.
					if(ja.length() < Integer.valueOf(pageSize)){
						actualListView.removeFooterView(footerView);
						isLoading = true;
					}
					
					if(ja.length() > 0){
						// The list is replaced and pageNum reset only for a non-empty result; an
						// empty one keeps the rows already shown.
						mListItems.clear();
						pageNum = 1;
						Map tmp;
						for (int i = 0; i < ja.length(); i++) {
							JSONObject jb = ja.getJSONObject(i);
							tmp = new HashMap<String, String>();
							tmp.put("period", jb.get("period"));
							tmp.put("xinxi", jb.get("xinxi"));
							mListItems.add(tmp);
						}
					}
					else{
						if(getActivity() != null){
						Toast.makeText(getActivity().getApplicationContext(), "获取数据失败.", Toast.LENGTH_SHORT).show();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if(getActivity() != null){
					Toast.makeText(getActivity().getApplicationContext(), "获取数据失败.", Toast.LENGTH_SHORT).show();
					}
				}
				mAdapter.notifyDataSetChanged();
				// Stops the refresh spinner after each non-null response, whether or not it
				// parsed.
				mPullRefreshListView.onRefreshComplete();
				super.onPostExecute(result);
			}
		}
	}
}
