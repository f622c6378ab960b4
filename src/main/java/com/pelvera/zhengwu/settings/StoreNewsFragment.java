/*
 * Shows the user's saved news items in a pull-to-refresh list and lets the user open or delete
 * one. onCreateView first fills mListItems from a cache file on external storage, so rows appear
 * before any network call; GetDataTask reloads them from the server on pull-down, and onResume
 * starts it when ConfigCache has no entry for the same URL key. Each row is a map of newsId, title
 * and newsDate, and mListItems is the single list that the adapter, both click handlers, the
 * delete callback and GetDataTask read and change in place. A confirmed long press posts a delete
 * and, on success, removes the row and the cache file.
 */
package com.pelvera.zhengwu.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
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
import com.pelvera.zhengwu.business.NewsDetailActivity;
import com.pelvera.zhengwu.cache.ConfigCache;
import com.example.lchaobase.utils.FileUtils;
import com.example.lchaobase.utils.PreferencesUtils;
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

public class StoreNewsFragment extends Fragment {
	
	private SimpleAdapter mAdapter;
	private LayoutInflater inflater;
	/**
	 * One FinalHttp instance serves both the list fetch and the delete request.
	 */
	private FinalHttp fh = new FinalHttp();
	private int pageNum = 1;
	private String pageSize = "10";
	/**
	 * The cache file read when the view is created; it is deleted after a successful delete so a
	 * later onCreateView does not reload the removed item.
	 */
	private File file;
	
	/**
	 * Backing list of mAdapter; it is changed in place with clear, add and remove followed by
	 * notifyDataSetChanged, and is replaced only in onCreateView together with a new adapter.
	 */
	private ArrayList<Map<String, String>> mListItems;
	private PullToRefreshListView mPullRefreshListView;
	private ListView actualListView;
	
	public static StoreNewsFragment newInstance(int position) {
		StoreNewsFragment f = new StoreNewsFragment();
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		this.inflater = inflater;
		View root = inflater.inflate(R.layout.fragment_old_sjb, container, false);
		mPullRefreshListView = (PullToRefreshListView) root.findViewById(R.id.pull_refresh_list);
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Update the LastUpdatedLabel
				String label = DateUtils.formatDateTime(StoreNewsFragment.this.getActivity(),
						System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME|DateUtils.FORMAT_ABBREV_ALL|DateUtils.FORMAT_SHOW_DATE);
				// The label records the time the pull started, not the time the data arrived.
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// Do work to refresh the list here.
				new GetDataTask().execute();
			}
		});
		actualListView = mPullRefreshListView.getRefreshableView();
		mListItems = new ArrayList<Map<String, String>>();
		
		// 判断cache文件中是否有缓存
		
		file = new File(MyApplication.mSdcardDataDir
				+ "/"
				+ StringUtils.replaceUrlWithPlus(MyApplicationApi.SJB_GET_STORE + "news"));

		// The path is mSdcardDataDir plus the request URL with "news" appended, passed through
		// replaceUrlWithPlus; the same URL-plus-"news" string is the key given to ConfigCache in
		// onResume and GetDataTask.
		if (file.exists() && file.isFile()) {
			try {
				//读入前面存储的缓存文件
				String resultCache = FileUtils.readTextFile(file);
				
				// A cache without itemList throws JSONException and leaves the list empty; an
				// entry missing a field stops the loop, keeping only the items read before it.
				JSONArray ja = new JSONObject(resultCache).getJSONArray("itemList");
				if (ja.length() > 0) {
					for (int i = 0; i < ja.length(); i++) {
						JSONObject jb = ja.getJSONObject(i);
						Map tmp = new HashMap();
						tmp.put("newsId", jb.get("newsId"));
						tmp.put("title", jb.get("title"));
						tmp.put("newsDate", jb.get("newsDate"));
						mListItems.add(tmp);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Only title and newsDate are shown, in notice_publish_title and notice_publish_time;
		// newsId stays in the map for the click and delete handlers.
		mAdapter = new SimpleAdapter(this.getActivity(), mListItems, R.layout.notice_received_listitem,
				new String[] {"title", "newsDate"}, new int[] {R.id.notice_publish_title, R.id.notice_publish_time});
		actualListView.setAdapter(mAdapter);
		
		
		actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				Intent in = new Intent(getActivity(), NewsDetailActivity.class);
				// Subtracts one from the list position because the refreshable list counts a
				// header row at position 0; e.g. tapping the first news row gives position 1 and
				// reads mListItems index 0.
				in.putExtra("newsId", mListItems.get(position-1).get("newsId"));
				in.putExtra("bannerTitle", "资讯博览");
				in.putExtra("come", "store");
				in.putExtra("newsDate", mListItems.get(position-1).get("newsDate"));
				in.putExtra("title", mListItems.get(position-1).get("title"));
				startActivity(in);
				
			}
		});
		
		// Returning true keeps a normal click from also firing after the long press.
		actualListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					final int position, long arg3) {
				// Same one-row shift as the click handler; item is captured as final so the dialog
				// and network callbacks can use it later.
				final Map<String, String> item = mListItems.get(position-1);

				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
				alertBuilder.setIcon(android.R.drawable.ic_menu_help)
				.setTitle("提示")
				.setMessage("确认删除？")
				.setPositiveButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				})
				.setNegativeButton("确认", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						AjaxParams param = new AjaxParams();
						// userId comes from the stored userNo, or an empty string when none is
						// stored.
						param.put("userId", PreferencesUtils.getStringPreference(getActivity(), "UserInfo", "userNo", ""));
						// The item is taken at long-press time, so a refresh before confirming
						// still removes the one that was pressed.
						param.put("newsId", item.get("newsId"));
						fh.post(MyApplicationApi.DEL_STORE, param, new AjaxCallBack<Object>() {
							
							@Override
							public void onFailure(Throwable t, String strMsg) {
								super.onFailure(t, strMsg);
								// The callback can arrive after the fragment is detached, when
								// getActivity returns null, so the toast is skipped then.
								if (StoreNewsFragment.this.getActivity() != null) {
									Toast.makeText(StoreNewsFragment.this.getActivity(), "删除失败.", Toast.LENGTH_SHORT).show();
								}
							}
							
							@Override
							public void onSuccess(Object t) {
								super.onSuccess(t);
								StoreNewsFragment.this.file.delete();
								// Removes the entry by map equality, then notifyDataSetChanged
								// redraws the list without a new fetch.
								mListItems.remove(item);
								mAdapter.notifyDataSetChanged();
							}
						});
					}
				});
				alertBuilder.create().show();
				return true;
			}
		});
		
		return root;
	}
	
    @Override
    public void onResume() {
    	super.onResume();
    	// A null cache entry for this key starts a fetch; when an entry exists nothing is
    	// requested and the rows from onCreateView stay until the user pulls down.
    	String cacheConfigString = ConfigCache.getUrlCache(MyApplicationApi.SJB_GET_STORE + "news");
    	
		if (cacheConfigString == null) {
			new GetDataTask().execute();
			// Puts the list into its refreshing state so that onRefreshComplete in GetDataTask
			// ends it.
			mPullRefreshListView.setRefreshing(false);
		}
    }	
	
	/**
	 * Fetches the user's saved news over a blocking request on the background thread, then updates
	 * mListItems and the cache on the UI thread.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			//请求服务器获取最新的收藏数据
			AjaxParams param = new AjaxParams();
			// Reads preferences through the list view's context instead of getActivity, which can
			// be null off the UI thread after detachment.
			param.put("userId", PreferencesUtils.getStringPreference(actualListView.getContext(), "UserInfo", "userNo", ""));
			param.put("type", "news");
			// postSync blocks until the server answers; the result is cast to String, and null is
			// handled in onPostExecute as a failure.
			return (String)fh.postSync(MyApplicationApi.SJB_GET_STORE, param);
		}

		@Override
		protected void onPostExecute(String result) {
			
			// On a null result the old rows stay as they were and only the refresh indicator is
			// cleared.
			if (result == null) {
				if (StoreNewsFragment.this.getActivity() != null) {
					Toast.makeText(StoreNewsFragment.this.getActivity().getApplicationContext(), "获取数据失败.", Toast.LENGTH_SHORT).show();
				}
				mPullRefreshListView.onRefreshComplete();
			} else {
				try {
					// getJSONArray runs before setUrlCache and clear, so a reply without itemList
					// is neither cached nor allowed to wipe the current rows; e.g. {"itemList":[]}
					// is cached, empties the list and shows 暂无新闻.
					JSONArray ja = new JSONObject(result).getJSONArray("itemList");
					ConfigCache.setUrlCache(result, MyApplicationApi.SJB_GET_STORE + "news");
					// An empty itemList empties the list and shows a toast.
					mListItems.clear();
					if (ja.length() > 0) {
						for (int i = 0; i < ja.length(); i++) {
							JSONObject jb = ja.getJSONObject(i);
							Map tmp = new HashMap();
							tmp.put("newsId", jb.get("newsId"));
							tmp.put("title", jb.get("title"));
							tmp.put("newsDate", jb.get("newsDate"));
							mListItems.add(tmp);
						}
					} else {
						if (StoreNewsFragment.this.getActivity() != null) {
							Toast.makeText(StoreNewsFragment.this.getActivity(), "暂无新闻.", Toast.LENGTH_SHORT).show();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if (StoreNewsFragment.this.getActivity() != null) {
						Toast.makeText(StoreNewsFragment.this.getActivity(), "获取数据失败.", Toast.LENGTH_SHORT).show();
					}
				}
				// Called even after a JSONException, because the list may already have been
				// cleared or partly refilled by the loop.
				mAdapter.notifyDataSetChanged();
				mPullRefreshListView.onRefreshComplete();
				super.onPostExecute(result);
			}
		}
	}
	
}
