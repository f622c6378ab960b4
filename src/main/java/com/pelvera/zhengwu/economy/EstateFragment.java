/*
 * Shows a pull-to-refresh list of estate figures, one row per period, built from JSON replies
 * whose "itemList" array holds one object per row. onCreateView first fills the list from a cache
 * file, onResume starts GetDataTask when ConfigCache has no entry for the ESTATE URL, a pull
 * gesture starts it too, and loadMore appends further pages. All three paths copy the same five
 * keys of each row into a map in mListItems, the list the SimpleAdapter shows. pageNum and
 * isLoading are shared by the refresh task and loadMore: a non-empty refresh sets pageNum back to
 * 1, and each non-empty extra page raises it.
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

public class EstateFragment extends Fragment {
	private PullToRefreshListView mPullRefreshListView;  
	/**
	 * Row data given to mAdapter; each map holds the keys period, fdckftzzejdz, fdckftzzetbzz,
	 * spfxsejdz and zzxsejdz, with values taken as-is from the JSON rows.
	 */
	private ArrayList<Map<String, String>> mListItems;
	private SimpleAdapter mAdapter;
	private View footerView;
	/**
	 * Set true while a loadMore request runs and also once a page of fewer than 10 rows has been
	 * seen; set false when loadMore fails or gets a non-null reply.
	 */
	private boolean isLoading = false;
	private FinalHttp fh = new FinalHttp();
	/**
	 * Number of the last page received; loadMore asks for pageNum + 1.
	 */
	private int pageNum = 1;
	/**
	 * Sent to the server as text; the "fewer than 10 rows" checks below use the same count as a
	 * literal.
	 */
	private String pageSize = "10";
	private ListView actualListView;
	private static EstateFragment	instance	= null;

	/**
	 * Every call returns the same object; only the first call creates it.
	 */
	public static EstateFragment newInstance(int position) {
		if (instance == null) {
			instance = new EstateFragment();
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
		View root = inflater.inflate(R.layout.fragment_economy_estate, container, false);
		mPullRefreshListView = (PullToRefreshListView) root.findViewById(R.id.pull_refresh_list);
		// A pull stamps the current date and time as the last-updated label, then reloads through
		// GetDataTask.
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
		
		// Keys and view ids pair up by position, so period goes to text1 and zzxsejdz to text6.
		// The adapter holds mListItems itself, so later changes to that list show once
		// notifyDataSetChanged is called.
		mAdapter = new SimpleAdapter(getActivity(), mListItems, R.layout.economy_estate_item,
				new String[] { "period", "fdckftzzejdz" ,"fdckftzzetbzz","spfxsejdz","zzxsejdz" }, new int[] {R.id.text1, R.id.text2, R.id.text3, R.id.text4, R.id.text6 });
				 footerView = inflater.inflate(R.layout.listview_footer, null);
					
					// The cache file is named from the ESTATE URL passed through
					// StringUtils.replaceUrlWithPlus; if it is missing the list stays empty until
					// a network load arrives.
					File file =new File(MyApplication.mSdcardDataDir+"/"+StringUtils.replaceUrlWithPlus(MyApplicationApi.ESTATE));
					//判断缓存是否存在
			    	if(file.exists()&&file.isFile()){
			    		try {
			    			String resultCache =FileUtils.readTextFile(file);
			    			
			    		
			    			JSONObject jo = new JSONObject(resultCache);
					    	JSONArray ja = jo.getJSONArray("itemList");
					    	
					    	// A cached page shorter than 10 rows, say 7, is treated as the last
					    	// one: the footer is removed and isLoading is set.
					    	if(ja.length()<10){
				    			actualListView.removeFooterView(footerView);
				    			isLoading = true;
				    		}
					    	
					    	if(ja.length()>0){
				    			 
					        	// JSONObject.get throws JSONException for an absent key, so a row
					        	// missing any of the five keys ends the loop and keeps only the
					        	// rows added before it.
					        	for(int i = 0 ;i<ja.length();i++){
					        		JSONObject jb = ja.getJSONObject(i);
					            	Map tmp = new HashMap();
					        		tmp.put("period", jb.get("period"));
					        		tmp.put("fdckftzzejdz", jb.get("fdckftzzejdz"));
					        		tmp.put("fdckftzzetbzz", jb.get("fdckftzzetbzz"));
					        		tmp.put("spfxsejdz", jb.get("spfxsejdz"));
					        		tmp.put("zzxsejdz", jb.get("zzxsejdz"));
					                mListItems.add(tmp);
					            }
				    		}
			    			
			    		} catch (JSONException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
			    		
			    	}
				 
					// The adapter is attached after the cached rows are added, so they show
					// without a notifyDataSetChanged call.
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
	 		// Only a null cache entry starts a fetch; any stored value leaves the rows read in
	 		// onCreateView on screen.
	 		String cacheConfigString = ConfigCache.getUrlCache(MyApplicationApi.ESTATE);
	        if (cacheConfigString == null) {
	        	new GetDataTask().execute();
	        	// Shows the refreshing header without scrolling to it; GetDataTask ends it with
	        	// onRefreshComplete.
	        	mPullRefreshListView.setRefreshing(false);
	         } 
		 }
	 
		  @Override
		public void onStart() {
			  super.onStart();
			  Log.d("ciaociao","onStart");
		}
		  
		/**
		 * Appends page pageNum + 1 from ESTATE. Rows are appended, never replaced.
		 */
		public void loadMore() {

			AjaxParams param = new AjaxParams();
			// Example: with pageNum at 1 the request asks for page "2". pageNum moves on only when
			// that page comes back non-empty, so an empty or failed reply leads the next call to
			// ask for the same page.
			param.put("pageNo", String.valueOf(pageNum + 1));
			param.put("pageSize", pageSize);
			fh.post(MyApplicationApi.ESTATE, param, new AjaxCallBack<Object>() {
				@Override
				public void onFailure(Throwable t, String strMsg) {
					// 提示失败，并显示错误信息。
					super.onFailure(t, strMsg);
					if (EstateFragment.this.getActivity() != null) {
						Toast.makeText(EstateFragment.this.getActivity().getApplicationContext(), "获取数据失败.",
								Toast.LENGTH_SHORT).show();
					}
					// On a network failure the footer is removed and the flag cleared; rows
					// already shown stay.
					actualListView.removeFooterView(footerView);
					isLoading = false;

				}

				@Override
				public void onStart() {
					super.onStart();
					// Marks a request as running before the reply arrives.
					isLoading = true;
				};

				@Override
				public void onSuccess(Object t) {
					super.onSuccess(t);
					if (t == null) {
						// 提示失败，并显示错误信息。
						if (EstateFragment.this.getActivity() != null) {
							Toast.makeText(EstateFragment.this.getActivity().getApplicationContext(), "获取数据失败.",
									Toast.LENGTH_SHORT).show();
						}
					} else {

						try {
							// The reply object is turned into text with String.valueOf before it
							// is parsed.
							JSONObject jo = new JSONObject(String.valueOf(t));
					    	JSONArray ja = jo.getJSONArray("itemList");
					    	if(ja.length()>0){
					    		
					    		// Incremented only when a non-empty page arrives. It counts pages
					    		// received.
					    		pageNum ++ ;
					    		
							        	for(int i = 0 ;i<ja.length();i++){
							        		JSONObject jb = ja.getJSONObject(i);
							            	Map tmp = new HashMap();
							        		tmp.put("period", jb.get("period"));
							        		tmp.put("fdckftzzejdz", jb.get("fdckftzzejdz"));
							        		tmp.put("fdckftzzetbzz", jb.get("fdckftzzetbzz"));
							        		tmp.put("spfxsejdz", jb.get("spfxsejdz"));
							        		tmp.put("zzxsejdz", jb.get("zzxsejdz"));
							                mListItems.add(tmp);
							            }
								
					    	}else{
					    		if (EstateFragment.this.getActivity() != null) {
					    			Toast.makeText(EstateFragment.this.getActivity().getApplicationContext(), "获取数据失败.",
											Toast.LENGTH_SHORT).show();
					    		}
					    	}
							
						} catch (JSONException e) {
							e.printStackTrace();
							if (EstateFragment.this.getActivity() != null) {
								Toast.makeText(EstateFragment.this.getActivity().getApplicationContext(), "获取数据失败.",
										Toast.LENGTH_SHORT).show();
							}
						}
						
						// Runs after both the parsed and the failed-parse branches, so rows added
						// before a JSONException are shown too.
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
			// Runs off the UI thread and posts the ESTATE URL with no pageNo or pageSize; the
			// reply is cast to String.
			return (String) fh.postSync(MyApplicationApi.ESTATE);
		}

		@Override
		protected void onPostExecute(String result) {
			
			// Runs on the UI thread; a null reply only shows a toast and ends the refresh, leaving
			// the list and cache as they were.
			if (result == null) {
				// 提示失败，并显示错误信息。
				if (EstateFragment.this.getActivity() != null) {
					Toast.makeText(EstateFragment.this.getActivity().getApplicationContext(),
						"获取数据失败.", Toast.LENGTH_SHORT).show();
				}
				mPullRefreshListView.onRefreshComplete();
			} else {
				
				try {
					JSONObject jo = new JSONObject(result);
					JSONArray ja = jo.getJSONArray("itemList");
					// Reached only once itemList parses, so a reply without that array throws
					// before it is stored; a reply with an empty array is still stored.
					ConfigCache.setUrlCache(result, MyApplicationApi.ESTATE);
					// Same last-page rule as the cached load: under 10 rows removes the footer and
					// sets isLoading.
					if (ja.length() < 10) {
		    			actualListView.removeFooterView(footerView);
		    			isLoading = true;
		    		}
			    	if(ja.length()>0){
			    		
			    		 // Clearing only when rows arrived keeps the old rows on screen if the
			    		 // server returns an empty list; paging starts over from page 1.
			    		 mListItems.clear();
			    		 pageNum = 1;
			    		
			        	for(int i = 0 ;i<ja.length();i++){
			        		JSONObject jb = ja.getJSONObject(i);
			            	Map tmp = new HashMap();
			        		tmp.put("period", jb.get("period"));
			        		tmp.put("fdckftzzejdz", jb.get("fdckftzzejdz"));
			        		tmp.put("fdckftzzetbzz", jb.get("fdckftzzetbzz"));
			        		tmp.put("spfxsejdz", jb.get("spfxsejdz"));
			        		tmp.put("zzxsejdz", jb.get("zzxsejdz"));
			                mListItems.add(tmp);
			            }
						
			    	}else{
			    		if (EstateFragment.this.getActivity() != null) {
			    			Toast.makeText(EstateFragment.this.getActivity().getApplicationContext(), "获取数据失败.",
									Toast.LENGTH_SHORT).show();
			    		}
			    	}
					
				} catch (JSONException e) {
					e.printStackTrace();
					
					if (EstateFragment.this.getActivity() != null) {
						Toast.makeText(EstateFragment.this.getActivity().getApplicationContext(), "获取数据失败.",
								Toast.LENGTH_SHORT).show();
					}
				}
				
				// The list is redrawn before the refresh header is dismissed.
				mAdapter.notifyDataSetChanged();
				mPullRefreshListView.onRefreshComplete();

				super.onPostExecute(result);
			}
 
		}
		
	}

}
