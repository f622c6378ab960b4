/*
 * Shows a pull-to-refresh list of finance figures, each row holding a period with its czsr and
 * czzc values, read from JSON replies whose "itemList" array holds the rows. Rows come from three
 * places: a cache file read in onCreateView, GetDataTask on a pull or on resume when ConfigCache
 * has no entry for the FINANCE URL, and loadMore for further pages. GetDataTask replaces the rows
 * and sets pageNum to 1 when it gets a non-empty list, while loadMore appends and moves pageNum
 * forward. Each path writes into mListItems, the list the SimpleAdapter draws from, and network
 * paths call notifyDataSetChanged afterwards.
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
import android.widget.AdapterView.OnItemClickListener;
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
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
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

public class FinanceFragment extends Fragment {
	private PullToRefreshListView mPullRefreshListView;  
	/**
	 * Rows for mAdapter, each a map with the keys period, czsr and czzc.
	 */
	private ArrayList<Map<String, String>> mListItems;
	private SimpleAdapter mAdapter;
	private View footerView;
	/**
	 * Set true by loadMore while its request runs and after a page shorter than 10 rows; set false
	 * when loadMore fails or receives a non-null reply.
	 */
	private boolean isLoading = false;
	private FinalHttp fh = new FinalHttp();
	/**
	 * Last page number received; loadMore asks for the one after it.
	 */
	private int pageNum = 1;
	private String pageSize = "10";
	private ListView actualListView;
	/**
	 * Shared instance handed out by newInstance.
	 */
	private static FinanceFragment	instance	= null;

	/**
	 * The first call creates the fragment; every later call returns that same object.
	 */
	public static FinanceFragment newInstance(int position) {
		if (instance == null) {
			instance = new FinanceFragment();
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
		View root = inflater.inflate(R
				.layout.fragment_economy_finance, container, false);
		mPullRefreshListView = (PullToRefreshListView) root.findViewById(R.id.pull_refresh_list);
		// Each pull writes the current date and time into the header's last-updated label, then
		// runs GetDataTask.
		mPullRefreshListView.setOnRefreshListener(new OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(
						getActivity(),
						System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);

				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

				new GetDataTask().execute();
			}

		});
		actualListView = mPullRefreshListView.getRefreshableView();

		mListItems = new ArrayList<Map<String, String>>();
		pageNum = 1;
		
		// Keys and view ids match by position: period to text1, czsr to text2, czzc to text3.
		// Because the adapter keeps mListItems itself, edits to that list appear after
		// notifyDataSetChanged.
		mAdapter = new SimpleAdapter(getActivity(), mListItems, R.layout.economy_finance_item,
				new String[] { "period", "czsr" ,"czzc" }, new int[] {R.id.text1, R.id.text2, R.id.text3 });
				 footerView = inflater.inflate(R.layout.listview_footer, null);
					// The file name comes from the FINANCE URL passed through
					// StringUtils.replaceUrlWithPlus; without the file the list starts empty.
					File file =new File(MyApplication.mSdcardDataDir+"/"+StringUtils.replaceUrlWithPlus(MyApplicationApi.FINANCE));
					//判断缓存是否存在
			    	if(file.exists()&&file.isFile()){
			    		try {
			    			String resultCache =FileUtils.readTextFile(file);
			    			
			    		
			    			JSONObject jo = new JSONObject(resultCache);
					    	JSONArray ja = jo.getJSONArray("itemList");
					    	
					    	// A cached page of fewer than 10 rows, say 4, counts as the last page,
					    	// so the footer is removed and isLoading set.
					    	if(ja.length()<10){
				    			actualListView.removeFooterView(footerView);
				    			isLoading = true;
				    		}
					    	
					    	if(ja.length()>0){
				    			 
					        	// A row without one of the three keys makes get throw
					        	// JSONException, ending the loop with the earlier rows kept.
					        	for(int i = 0 ;i<ja.length();i++){
					        		JSONObject jb = ja.getJSONObject(i);
					            	Map tmp = new HashMap();
					        		tmp.put("period", jb.get("period"));
					        		tmp.put("czsr", jb.get("czsr"));
					        		tmp.put("czzc", jb.get("czzc"));
					                mListItems.add(tmp);
					            }
				    		}
			    			
			    		} catch (JSONException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
			    		
			    	}
				 
					// Attaching the adapter after the cached rows are in place makes them visible
					// without a notify call.
					actualListView.setAdapter(mAdapter);
					actualListView.setOnItemClickListener(new OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
			
				}
				});
				

				return root;
    }   

	//重新返回到此页面时，若无缓存则从网络获取数据
		 @Override  
		 public void onResume(){  
	 		super.onResume();
	 		// A fetch starts only when no cache entry exists; otherwise the rows from onCreateView
	 		// stay until the user pulls.
	 		String cacheConfigString = ConfigCache.getUrlCache(MyApplicationApi.FINANCE);
	        if (cacheConfigString == null) {
	        	new GetDataTask().execute();
	        	// Passing false shows the refresh header without scrolling; onRefreshComplete in
	        	// GetDataTask dismisses it.
	        	mPullRefreshListView.setRefreshing(false);
	         } 
		 }
	 
		  @Override
		public void onStart() {
			  super.onStart();
			  Log.d("ciaociao","onStart");
		}
		  
		/**
		 * Posts the FINANCE URL for page pageNum + 1. Returned rows are appended to the end of the
		 * list.
		 */
		public void loadMore() {

			AjaxParams param = new AjaxParams();
			// Example: pageNum 3 sends pageNo "4". An empty or failed reply leaves pageNum at 3,
			// so the next call asks for page 4 again.
			param.put("pageNo", String.valueOf(pageNum + 1));
			param.put("pageSize", pageSize);
			fh.post(MyApplicationApi.FINANCE, param, new AjaxCallBack<Object>() {
				@Override
				public void onFailure(Throwable t, String strMsg) {
					// 提示失败，并显示错误信息。
					super.onFailure(t, strMsg);
					if (FinanceFragment.this.getActivity() != null) {
						Toast.makeText(FinanceFragment.this.getActivity().getApplicationContext(), "获取数据失败.",
								Toast.LENGTH_SHORT).show();
					}
					// After a failure the footer goes and isLoading clears; the rows shown so far
					// are untouched.
					actualListView.removeFooterView(footerView);
					isLoading = false;

				}

				@Override
				public void onStart() {
					super.onStart();
					// Flags the request as running from the moment it starts.
					isLoading = true;
				};

				@Override
				public void onSuccess(Object t) {
					super.onSuccess(t);
					if (t == null) {
						// 提示失败，并显示错误信息。
						if (FinanceFragment.this.getActivity() != null) {
							Toast.makeText(FinanceFragment.this.getActivity().getApplicationContext(), "获取数据失败.",
									Toast.LENGTH_SHORT).show();
						}
					} else {

						try {
							// String.valueOf turns the reply into the text given to the parser.
							JSONObject jo = new JSONObject(String.valueOf(t));
					    	JSONArray ja = jo.getJSONArray("itemList");
					    	if(ja.length()>0){
					    		
					    		// Counts non-empty pages received; loadMore asks for the next.
					    		pageNum ++ ;
					    		
							        	for(int i = 0 ;i<ja.length();i++){
							        		JSONObject jb = ja.getJSONObject(i);
							            	Map tmp = new HashMap();
							        		tmp.put("period", jb.get("period"));
							        		tmp.put("czsr", jb.get("czsr"));
							        		tmp.put("czzc", jb.get("czzc"));
							                mListItems.add(tmp);
							            }
								
					    	}else{
					    		if (FinanceFragment.this.getActivity() != null) {
					    			Toast.makeText(FinanceFragment.this.getActivity().getApplicationContext(), "获取数据失败.",
											Toast.LENGTH_SHORT).show();
					    		}
					    	}
							
						} catch (JSONException e) {
							e.printStackTrace();
							if (FinanceFragment.this.getActivity() != null) {
								Toast.makeText(FinanceFragment.this.getActivity().getApplicationContext(), "获取数据失败.",
										Toast.LENGTH_SHORT).show();
							}
						}
						
						// Called after the parse branch and the error branch alike, so rows
						// appended before a JSONException are displayed.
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
			// Runs on a background thread, posting the FINANCE URL with no paging parameters and
			// casting the reply to String.
			return (String) fh.postSync(MyApplicationApi.FINANCE);
		}

		@Override
		protected void onPostExecute(String result) {
			
			// On the UI thread a null reply shows a toast and ends the refresh; list and cache
			// keep their contents.
			if (result == null) {
				// 提示失败，并显示错误信息。
				if (FinanceFragment.this.getActivity() != null) {
					Toast.makeText(FinanceFragment.this.getActivity().getApplicationContext(),
						"获取数据失败.", Toast.LENGTH_SHORT).show();
				}
				mPullRefreshListView.onRefreshComplete();
			} else {
				
				try {
					JSONObject jo = new JSONObject(result);
					JSONArray ja = jo.getJSONArray("itemList");
					// Stored only after itemList is read, so replies lacking the array are never
					// cached; an empty array is cached.
					ConfigCache.setUrlCache(result, MyApplicationApi.FINANCE);
					// Under 10 rows the footer is removed and isLoading set, as in the cached
					// load.
					if (ja.length() < 10) {
		    			actualListView.removeFooterView(footerView);
		    			isLoading = true;
		    		}
			    	if(ja.length()>0){
			    		
			    		 // The list is emptied only when new rows came, so an empty reply keeps
			    		 // the current rows; pageNum restarts at 1.
			    		 mListItems.clear();
			    		 pageNum = 1;
			    		
			        	for(int i = 0 ;i<ja.length();i++){
			        		JSONObject jb = ja.getJSONObject(i);
			            	Map tmp = new HashMap();
			        		tmp.put("period", jb.get("period"));
			        		tmp.put("czsr", jb.get("czsr"));
			        		tmp.put("czzc", jb.get("czzc"));
			                mListItems.add(tmp);
			            }
						
			    	}else{
			    		if (FinanceFragment.this.getActivity() != null) {
			    			Toast.makeText(FinanceFragment.this.getActivity().getApplicationContext(), "获取数据失败.",
									Toast.LENGTH_SHORT).show();
			    		}
			    	}
					
				} catch (JSONException e) {
					e.printStackTrace();
					
					if (FinanceFragment.this.getActivity() != null) {
						Toast.makeText(FinanceFragment.this.getActivity().getApplicationContext(), "获取数据失败.",
								Toast.LENGTH_SHORT).show();
					}
				}
				// Rows are redrawn first, then the refresh header is closed.
				mAdapter.notifyDataSetChanged();
				mPullRefreshListView.onRefreshComplete();

				super.onPostExecute(result);
			}
 
		}
		
	}

}
