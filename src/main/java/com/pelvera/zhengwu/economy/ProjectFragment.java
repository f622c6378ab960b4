/*
 * Shows economic project entries as a flat list whose rows hold "period" and "xinxi" values from a
 * JSON reply's "itemList". The view is first filled from a file under MyApplication.mSdcardDataDir
 * named after the PROJECT URL. onResume fetches only when ConfigCache has no entry for that URL. A
 * pull-down runs GetDataTask, which replaces the rows and resets pageNum to 1. loadMore posts for
 * the page after pageNum and appends rows. mListItems backs the adapter, and a reply under ten
 * items sets isLoading.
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

public class ProjectFragment extends Fragment {

	/**
	 * Every newInstance call shares this one instance, so pageNum and isLoading persist from one
	 * view to the next.
	 */
	private static ProjectFragment instance;
	private PullToRefreshListView mPullRefreshListView;
	private ListView actualListView;
	private SimpleAdapter mAdapter;
	/**
	 * Created anew in each onCreateView and afterwards only changed in place, so the adapter sees
	 * every change.
	 */
	private ArrayList<Map<String, String>> mListItems;
	private boolean isLoading = false;
	private FinalHttp fh = new FinalHttp();
	
	private int pageNum = 1;
	private String pageSize = "10";
	private View footerView;

	public static ProjectFragment newInstance(int position) {
		if (instance==null) {
			instance = new ProjectFragment();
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
		
		View root = inflater.inflate(R.layout.fragment_economy_project, container, false);
		mPullRefreshListView = (PullToRefreshListView) root
				.findViewById(R.id.pull_refresh_list);
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// The refresh task sends no page values, so each pull reloads from the start.
				new GetDataTask().execute();
			}
		});
		actualListView = mPullRefreshListView.getRefreshableView();
		mListItems = new ArrayList<Map<String, String>>();
		// The shared instance may build its view again, so the page count restarts with the new
		// list.
		pageNum = 1;
		mAdapter = new SimpleAdapter(getActivity(), mListItems,
				R.layout.economy_project_item, new String[] { "period",
						"xinxi" }, new int[] { R.id.text1, R.id.text2 });
		
		footerView = inflater.inflate(R.layout.listview_footer,null);
		
	    File file = new File(MyApplication.mSdcardDataDir + "/" + StringUtils.replaceUrlWithPlus(MyApplicationApi.PROJECT));
		if(file.exists() && file.isFile())
		{
			try {
				String resultCache = FileUtils.readTextFile(file);
				JSONArray ja = new JSONObject(resultCache).getJSONArray("itemList");
				// A page with fewer than 10 items, e.g. 7, is taken as the last one: the footer is
				// removed and isLoading set, while a page of exactly 10 changes neither. The 10
				// matches pageSize.
				if(ja.length()<10){
					actualListView.removeFooterView(footerView);
					isLoading = true;
				}
				if(ja.length()>0){
					for (int i = 0; i < ja.length(); i++) {
						JSONObject jb = ja.getJSONObject(i);
						Map tmp = new HashMap();
						// jb.get keeps each JSON value as it is, string or number; the adapter
						// turns it into text when binding the row.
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
		actualListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
					}
				});
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		String cacheConfigString = ConfigCache.getUrlCache(MyApplicationApi.PROJECT);
		// A null entry leads to a fetch; otherwise the file content stays until a pull-down.
		if (cacheConfigString==null) {
			new GetDataTask().execute();
			// Shows the refreshing header until GetDataTask's onPostExecute calls
			// onRefreshComplete.
			mPullRefreshListView.setRefreshing(false);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d("ciaociao", "onStart");
	}

	public void loadMore() {
		// Posts to the PROJECT URL for page pageNum + 1; pageNum is advanced after a non-empty
		// reply.
		AjaxParams param = new AjaxParams();
		param.put("pageNo", String.valueOf(pageNum + 1));
		param.put("pageSize", pageSize);
		fh.post(MyApplicationApi.PROJECT, param, new AjaxCallBack<Object>() {
			@Override
			public void onFailure(Throwable t, String strMsg) {
				super.onFailure(t, strMsg);
				if (getActivity()!=null) {
					Toast.makeText(getActivity().getApplicationContext(),
							"获取数据失败.", Toast.LENGTH_SHORT).show();
				}
				actualListView.removeFooterView(footerView);
				isLoading = false;
			}

			@Override
			public void onStart() {
				super.onStart();
				// Marked busy for the whole request; onFailure and every non-null onSuccess clear
				// it again.
				isLoading = true;
			}

			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				if (t == null) {
					if (getActivity()!=null) {
						Toast.makeText(getActivity().getApplicationContext(),
								"获取数据失败.", Toast.LENGTH_SHORT).show();
					}
				} else {
					try {
						JSONArray ja = new JSONObject(t.toString()).getJSONArray("itemList");
						if(ja.length()>0){
							// With pageNum at 1, a reply with rows moves it to 2, so the next call
							// asks for page 3.
							pageNum = pageNum + 1;
							for (int i = 0; i < ja.length(); i++) {
								JSONObject jb = ja.getJSONObject(i);
								Map tmp = new HashMap();
								tmp.put("period", jb.get("period"));
								tmp.put("xinxi", jb.get("xinxi"));
								mListItems.add(tmp);
							}
						}
						else{
							if (getActivity()!=null) {
								Toast.makeText(getActivity().getApplicationContext(),
										"获取数据失败.", Toast.LENGTH_SHORT).show();
							}
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
						if (getActivity()!=null) {
							Toast.makeText(getActivity().getApplicationContext(),
									"获取数据失败.", Toast.LENGTH_SHORT).show();
						}
					}
					mAdapter.notifyDataSetChanged();
					// Cleared after any non-null reply, including an empty or unparsable one.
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
			// Blocks on a worker thread; the cast expects the reply body as a String or null.
			return (String) fh.postSync(MyApplicationApi.PROJECT);
		}

		@Override
		protected void onPostExecute(String result) {
			if (result == null) {
				if (getActivity()!=null) {
					Toast.makeText(getActivity().getApplicationContext(),
							"获取数据失败.", Toast.LENGTH_SHORT).show();
				}
				mPullRefreshListView.onRefreshComplete();
			} else {
				try {
					JSONArray ja = new JSONObject(result).getJSONArray("itemList");
					// Stored only after "itemList" parsed, so replies without that array never
					// reach the cache.
					ConfigCache.setUrlCache(result, MyApplicationApi.PROJECT);
					// Applies the same short-page rule as the file read in onCreateView, so a
					// reply under ten items also removes the footer and sets isLoading.
					if(ja.length()<10){
						actualListView.removeFooterView(footerView);
						isLoading = true;
					}
					if(ja.length()>0){
						// Rows are replaced only when the reply has items; an empty reply keeps
						// the current rows and shows the failure message.
						mListItems.clear();
						pageNum = 1;
						for (int i = 0; i < ja.length(); i++) {
							JSONObject jb = ja.getJSONObject(i);
							Map tmp = new HashMap();
							tmp.put("period", jb.get("period"));
							tmp.put("xinxi", jb.get("xinxi"));
							mListItems.add(tmp);
						}
					}
					else{
						if (getActivity()!=null) {
							Toast.makeText(getActivity().getApplicationContext(),
									"获取数据失败.", Toast.LENGTH_SHORT).show();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if (getActivity()!=null) {
						Toast.makeText(getActivity().getApplicationContext(),
								"获取数据失败.", Toast.LENGTH_SHORT).show();
					}
				}
				// Runs after every non-null reply so rows added before a parse error still appear,
				// then closes the refresh header.
				mAdapter.notifyDataSetChanged();
				mPullRefreshListView.onRefreshComplete();
				super.onPostExecute(result);
			}
		}
	}
}
