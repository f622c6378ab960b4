/*
 * Shows a paged, pull-to-refresh list of published notices, fetched by posting the stored user
 * name, a page number and a page size to NOTICE_PUBLISHED_LIST. When the view is created, the list
 * is first filled from a cached JSON file. Then onResume and each pull reload page 1 on a
 * background task, which replaces the items and writes the response to the cache. Reaching the
 * last row appends the next page asynchronously. Both paths share mListItems, pageNum and
 * isLoading, and tapping a row opens NoticeDetailActivity for status "1" and NoticeNewActivity
 * otherwise.
 */
package com.pelvera.zhengwu.shoujibao;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvera.zhengwu.MyApplication;
import com.pelvera.zhengwu.MyApplicationApi;
import com.pelvera.zhengwu.R;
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

public class NoticePublishedFragment extends Fragment {
	private PullToRefreshListView mPullRefreshListView;
	private MyAdapter mAdapter;
	private ArrayList<Map<String, String>> mListItems;
	/**
	 * Set true once a load-more post starts and left true after the server reports isEnd "true",
	 * so onLastItemVisible stops asking for pages; only a failure, an empty page or a non-final
	 * page clears it.
	 */
	private boolean isLoading = false;
	private ListView actualListView;
	private FinalHttp fh = new FinalHttp();
	private View footerView;
	/**
	 * Last page number shown. Refresh and resume reset it to 1; loadMore asks for pageNum + 1 and
	 * increments it only when that page returns items, e.g. 1 -> request pageNo 2 -> success -> 2.
	 */
	private int pageNum = 1;
	/**
	 * Kept as a string because it is only ever sent as a form parameter.
	 */
	private String pageSize = "10";

	/**
	 * The position argument is ignored; every call returns a new, argument-less fragment.
	 */
	public static NoticePublishedFragment newInstance(int position) {
		return new NoticePublishedFragment();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_old_sjb, container,
				false);

		mPullRefreshListView = (PullToRefreshListView) root
				.findViewById(R.id.pull_refresh_list);
		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						// Must be reset before the task runs, because doInBackground reads pageNum
						// when it builds its request.
						pageNum = 1;
						String label = DateUtils.formatDateTime(
								getActivity(), System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);

						// Update the LastUpdatedLabel
						refreshView.getLoadingLayoutProxy()
								.setLastUpdatedLabel(label);

						// Do work to refresh the list here.
						new GetDataTask().execute();
					}
				});
		mPullRefreshListView
				.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

					@Override
					public void onLastItemVisible() {
						// Prevents a second page request while one is in flight or after the last
						// page was reached.
						if (!isLoading)
							loadMore();
					}
				});
		actualListView = mPullRefreshListView.getRefreshableView();
		mListItems = new ArrayList<Map<String, String>>();
		// The cache file sits under mSdcardDataDir and is named from the list URL via
		// replaceUrlWithPlus, so the list shows the last saved response before the network
		// answers.
		File file = new File(MyApplication.mSdcardDataDir
				+ "/"
				+ StringUtils
						.replaceUrlWithPlus(MyApplicationApi.NOTICE_PUBLISHED_LIST));
		if (file.exists() && file.isFile()) {
			try {
				String resultCache = FileUtils.readTextFile(file);
				JSONArray ja = new JSONObject(resultCache)
						.getJSONArray("itemList");
				// Each item is copied into a map with the same five string keys used everywhere
				// below; a missing key throws JSONException, leaving the items parsed before it in
				// the list.
				if (ja.length() > 0) {
					for (int i = 0; i < ja.length(); i++) {
						JSONObject jb = ja.getJSONObject(i);
						Map<String, String> tmp = new HashMap<String, String>();
						tmp.put("id", jb.getString("id"));
						tmp.put("title", jb.getString("title"));
						tmp.put("sendTime", jb.getString("sendTime"));
						tmp.put("status", jb.getString("status"));
						tmp.put("content", jb.getString("content"));
						mListItems.add(tmp);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		mAdapter = new MyAdapter();
		footerView = inflater.inflate(R.layout.listview_footer, null);
		// The footer is added as non-selectable and is removed whenever loading fails or the
		// server reports the end of the data.
		actualListView.addFooterView(footerView, null, false);

		actualListView.setAdapter(mAdapter);
		actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// position 0 is the pull-to-refresh header
				if (mListItems.get(position - 1).get("status").equals("1")) {
					// Rows with status "1" open the detail screen with just the id; any other
					// status passes title, content and id to NoticeNewActivity.
					Intent in = new Intent(getActivity(),
							NoticeDetailActivity.class);
					
					in.putExtra("id", mListItems.get(position-1).get("id"));
					startActivity(in);
				}else {
					Intent in = new Intent(getActivity(),
							NoticeNewActivity.class);
					in.putExtra("title", mListItems.get(position-1).get("title"));
					in.putExtra("content", mListItems.get(position-1).get("content"));
					in.putExtra("id", mListItems.get(position-1).get("id"));
					startActivity(in);
				}
			}
		});
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Every resume reloads page 1, replacing whatever pages were appended before.
		pageNum = 1;
		new GetDataTask().execute();
		// Puts the list into its refreshing state; GetDataTask calls onRefreshComplete to end it.
		mPullRefreshListView.setRefreshing(false);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onInflate(Activity activity, AttributeSet attrs,
			Bundle savedInstanceState) {
		super.onInflate(activity, attrs, savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
	}

	/**
	 * Requests the page after pageNum with the same parameters as GetDataTask and appends its
	 * items to mListItems on success.
	 */
	public void loadMore() {
		AjaxParams param = new AjaxParams();
		param.put("pageNo", String.valueOf(pageNum + 1));
		param.put("pageSize", pageSize);
		param.put(
				"mobile",
				PreferencesUtils.getStringPreference(getActivity(), "UserInfo",
						"userName", ""));
		fh.post(MyApplicationApi.NOTICE_PUBLISHED_LIST, param,
				new AjaxCallBack<Object>() {

					@Override
					public void onFailure(Throwable t, String strMsg) {
						super.onFailure(t, strMsg);
						// Callbacks can arrive after the fragment is detached, when getActivity()
						// is null and no toast can be shown.
						if (getActivity() == null) {
							return;
						}
						Toast.makeText(getActivity(), "获取数据失败.",
								Toast.LENGTH_SHORT).show();
						// On failure the footer goes away and isLoading is cleared, so scrolling
						// to the last row again retries the same page.
						actualListView.removeFooterView(footerView);
						isLoading = false;
					}

					@Override
					public void onLoading(long count, long current) {
						super.onLoading(count, current);
					}

					@Override
					public void onStart() {
						super.onStart();
						// isLoading is set here when the request starts, not when loadMore is
						// called.
						isLoading = true;
					}

					@Override
					public void onSuccess(Object t) {
						super.onSuccess(t);
						if (t == null) {
							if (getActivity() == null) {
								return;
							}
							Toast.makeText(getActivity(), "获取数据失败.",
									Toast.LENGTH_SHORT).show();
							actualListView.removeFooterView(footerView);
						}
						try {
							// The response object is turned into text with t + "" before parsing.
							JSONArray ja = new JSONObject(t + "")
									.getJSONArray("itemList");
							if (ja.length() > 0) {
								pageNum++;
								for (int i = 0; i < ja.length(); i++) {
									JSONObject jb = ja.getJSONObject(i);
									Map<String, String> tmp = new HashMap<String, String>();
									tmp.put("id", jb.getString("id"));
									tmp.put("title", jb.getString("title"));
									tmp.put("sendTime",
											jb.getString("sendTime"));
									tmp.put("status", jb.getString("status"));
									tmp.put("content", jb.getString("content"));
									mListItems.add(tmp);
								}
								// isEnd is compared as the string "true"; on the last page
								// isLoading stays true and the footer is removed, so no further
								// pages are requested.
								if (new JSONObject(t + "").getString("isEnd")
										.equals("true")) {
									isLoading = true;
									actualListView.removeFooterView(footerView);
								} else {
									isLoading = false;
								}
							} else {
								if (getActivity() == null) {
									return;
								}
								Toast.makeText(getActivity(), "获取数据失败.",
										Toast.LENGTH_SHORT).show();
								actualListView.removeFooterView(footerView);
								isLoading = false;
							}

						} catch (JSONException e) {
							e.printStackTrace();
							if (getActivity() == null) {
								return;
							}
							Toast.makeText(getActivity(), "获取数据失败.",
									Toast.LENGTH_SHORT).show();
							actualListView.removeFooterView(footerView);
							isLoading = false;
						}
						// Reached on every path except the early returns for a detached fragment.
						mAdapter.notifyDataSetChanged();
					}
				});
	}

	/**
	 * Loads page pageNum with a synchronous post on a background thread; onPostExecute then runs
	 * on the UI thread and replaces the list contents.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			AjaxParams param = new AjaxParams();
			param.put("pageNo", String.valueOf(pageNum));
			param.put("pageSize", pageSize);
			param.put(
					"mobile",
					PreferencesUtils.getStringPreference(actualListView.getContext(),
							"UserInfo", "userName", ""));
			return (String) fh.postSync(
					MyApplicationApi.NOTICE_PUBLISHED_LIST, param);

		}

		@Override
		protected void onPostExecute(String result) {
			if (result == null) {
				if (getActivity() == null) {
					return;
				}
				Toast.makeText(getActivity(), "获取数据失败.", Toast.LENGTH_SHORT)
						.show();
				actualListView.removeFooterView(footerView);
				mPullRefreshListView.onRefreshComplete();
			} else {
				try {
					JSONArray ja = new JSONObject(result)
							.getJSONArray("itemList");
					// The raw response is cached as soon as itemList parses, even when it holds no
					// items.
					ConfigCache.setUrlCache(result,
							MyApplicationApi.NOTICE_PUBLISHED_LIST);
					if (ja.length() > 0) {
						// The old items are cleared only once a non-empty page has arrived, so a
						// bad response keeps the current rows.
						mListItems.clear();
						for (int i = 0; i < ja.length(); i++) {
							JSONObject jb = ja.getJSONObject(i);
							Map<String, String> tmp = new HashMap<String, String>();
							tmp.put("id", jb.getString("id"));
							tmp.put("title", jb.getString("title"));
							tmp.put("sendTime", jb.getString("sendTime"));
							tmp.put("status", jb.getString("status"));
							tmp.put("content", jb.getString("content"));
							mListItems.add(tmp);
						}
						if (new JSONObject(result).getString("isEnd").equals(
								"true")) {
							isLoading = true;
							actualListView.removeFooterView(footerView);
						} else {
							isLoading = false;
						}
					} else {
						// For a response like {"itemList":[]}, the count is 0 and the text
						// contains itemList, so a no-records toast is shown and the list is
						// emptied.
						if (result.contains("itemList")) {
							if (getActivity() == null) {
								return;
							}
							Toast.makeText(getActivity(), "暂无发布记录",
									Toast.LENGTH_SHORT).show();
							actualListView.removeFooterView(footerView);
							mListItems.clear();
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
					// A JSON error shows the no-records toast only when the text mentions
					// itemList, and it keeps the existing items.
					if (result.contains("itemList")) {
						if (getActivity() == null) {
							return;
						}
						Toast.makeText(getActivity(), "暂无发布记录",
								Toast.LENGTH_SHORT).show();
						actualListView.removeFooterView(footerView);
					}
				}
				// Skipped by the early returns above when the fragment is detached, in which case
				// the refresh state is not ended.
				mAdapter.notifyDataSetChanged();

				// Call onRefreshComplete when the list has been refreshed.
				mPullRefreshListView.onRefreshComplete();

				super.onPostExecute(result);
			}
		}
	}

	/**
	 * Binds rows straight from mListItems by position; getItem and getItemId return placeholders,
	 * and clicks read mListItems directly.
	 */
	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Counts only data rows; the ListView adds the header and footer around them.
			return mListItems.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			// Inflates and caches the three TextViews only for a new row; recycled rows reuse the
			// holder stored in their tag.
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.notice_publish_listitem, null, true);

				holder = new ViewHolder();
				holder.time = (TextView) convertView
						.findViewById(R.id.notice_publish_time);
				holder.title = (TextView) convertView
						.findViewById(R.id.notice_publish_title);
				holder.status = (TextView) convertView
						.findViewById(R.id.notice_publish_status);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.time.setText(mListItems.get(position).get("sendTime"));
			holder.title.setText(mListItems.get(position).get("title"));
			// Status "0", "1" and "2" each get their own label and color; any other value leaves
			// the text and color the recycled view already had.
			if (mListItems.get(position).get("status").equals("0")) {
				holder.status.setText("待发送");
				holder.status.setTextColor(Color.parseColor("#000000"));
			} else if (mListItems.get(position).get("status").equals("1")) {
				holder.status.setText("已发送");
				holder.status.setTextColor(Color.parseColor("#99cc00"));
			} else if (mListItems.get(position).get("status").equals("2")) {
				holder.status.setText("试发成功");
				holder.status.setTextColor(Color.parseColor("#33b5e5"));
			}
			return convertView;
		}
	}

	/**
	 * Holds a row's three TextViews so getView avoids a findViewById lookup on each bind.
	 */
	static class ViewHolder {
		TextView time, title, status;
	}
}
