/*
 * Shows a paged list of news items with pull-to-refresh and load-more, and opens
 * NewsDetailActivity when a row is tapped. When the view is created, the list is first filled from
 * a JSON file in MyApplication.mSdcardDataDir whose name comes from the request URL. onResume
 * fetches page pageNum through GetDataTask only when ConfigCache has no entry for that URL.
 * GetDataTask fetches pageNum on a background thread, saves the raw response in ConfigCache and
 * replaces the rows, while loadMore posts for pageNum + 1 asynchronously and appends. All of these
 * share mListItems, pageNum, isLoading and the footer view.
 */
package com.pelvera.zhengwu.business;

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

public class AnbangFragment extends Fragment {

	private PullToRefreshListView mPullRefreshListView;
	private ArrayList<Map<String, String>> mListItems;
	private SimpleAdapter mAdapter;
	private ListView actualListView;
	private View footerView;
	/**
	 * Gates loadMore: it is true while a load-more post is in flight, and it stays true after a
	 * page shorter than 10 items marks the end, so later last-item callbacks do nothing.
	 */
	private boolean isLoading = false;
	private FinalHttp fh = new FinalHttp();
	/**
	 * Last page merged into the list; refresh resets it to 1, and loadMore asks for pageNum + 1.
	 */
	private int pageNum = 1;
	/**
	 * Sent as the pageSize parameter; the end-of-list checks compare against the literal 10, not
	 * this field.
	 */
	private String pageSize = "10";

	public static AnbangFragment newInstance(int index) {
		return new AnbangFragment();
	}

	@Override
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

		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Going back to page 1 makes GetDataTask replace the rows instead of appending to
				// them.
				pageNum = 1;
				String label = DateUtils.formatDateTime(getActivity(),
						System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);

				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

				// Do work to refresh the list here.
				new GetDataTask().execute();
			}
		});

		mPullRefreshListView
				.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
					@Override
					public void onLastItemVisible() {
						if (!isLoading) {
							loadMore();
						}

					}
				});

		actualListView = mPullRefreshListView.getRefreshableView();
		mListItems = new ArrayList<Map<String, String>>();
		// The file name is built from the same BUSINESS_NEWS + "2" URL that every request in this
		// class uses.
		File cacheFile = new File(MyApplication.mSdcardDataDir
				+ "/"
				+ StringUtils
						.replaceUrlWithPlus(MyApplicationApi.BUSINESS_NEWS + "2"));
		// Cached rows show before any network call; a missing or unparsable cache leaves the list
		// empty and only logs the error.
		if (cacheFile.exists() && cacheFile.isFile()) {
			try {
				// 本地共享资源cache
				String resultCache = FileUtils.readTextFile(cacheFile);
				JSONObject jsonObject = new JSONObject(resultCache);
				JSONArray ja = jsonObject.getJSONArray("itemList");
				if (ja.length() > 0) {
					for (int i = 0; i < ja.length(); i++) {
						JSONObject jb = ja.getJSONObject(i);
						// Each row keeps newsId, title and updateTime; the adapter shows only
						// title and updateTime, and newsId is read on click.
						Map tmp = new HashMap<>();
						tmp.put("newsId", jb.get("newsId"));
						tmp.put("title", jb.get("title"));
						tmp.put("updateTime", jb.get("updateTime"));
						mListItems.add(tmp);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// The adapter wraps mListItems itself, so later adds and clears appear once
		// notifyDataSetChanged is called.
		mAdapter = new SimpleAdapter(getActivity(), mListItems,
				R.layout.notice_received_listitem, new String[] { "title",
						"updateTime" }, new int[] { R.id.notice_publish_title,
						R.id.notice_publish_time });
		footerView = inflater.inflate(R.layout.listview_footer, null);
		// Added as a non-selectable footer; it is removed when the last page is reached or a
		// request fails.
		actualListView.addFooterView(footerView, null, false);
		actualListView.setAdapter(mAdapter);
		actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				Intent in = new Intent(getActivity(), NewsDetailActivity.class);
				// The list reports positions one ahead of mListItems here, so subtracting 1 maps a
				// click to its row; for example, position 1 reads mListItems.get(0).
				in.putExtra("newsId", mListItems.get(position - 1).get("newsId"));
				in.putExtra("bannerTitle", "安邦信息");
				in.putExtra("come", "news");
				in.putExtra("newsDate", mListItems.get(position - 1).get("updateTime"));
				in.putExtra("title", mListItems.get(position - 1).get("title"));
				startActivity(in);
			}
		});

		return root;

	}

	@Override
	public void onResume() {
		super.onResume();
		// Once GetDataTask has saved a response under this URL, later resumes skip the automatic
		// fetch and rely on the file cache and pull-to-refresh.
		String cacheConfigString = ConfigCache.getUrlCache(MyApplicationApi.BUSINESS_NEWS
				+"2");
		if (cacheConfigString == null) {
			new GetDataTask().execute();
			mPullRefreshListView.setRefreshing(false);
		}
	}

	public void loadMore() {
		AjaxParams param = new AjaxParams();
		// After the first page, pageNum is 1, so this requests pageNo 2; pageNum becomes 2 only if
		// that page returns items.
		param.put("pageNo", String.valueOf(pageNum + 1));
		param.put("pageSize", pageSize);
		fh.post(MyApplicationApi.BUSINESS_NEWS + "2", param,
				new AjaxCallBack<Object>() {

					@Override
					public void onSuccess(Object t) {
						super.onSuccess(t);
						// A null body shows the error once and skips the parse below.
						if (t == null) {
							if (getActivity() == null) {
								return;
							}
							Toast.makeText(getActivity(), "获取数据失败.",
									Toast.LENGTH_SHORT).show();
							actualListView.removeFooterView(footerView);
							isLoading = false;
							return;
						}
						try {
							JSONObject jsonObject = new JSONObject(
									String.valueOf(t));
							JSONArray ja = jsonObject.getJSONArray("itemList");
							if (ja.length() > 0) {
								// Advancing only on a non-empty page means an empty or failed page
								// is asked for again on the next last-item scroll.
								pageNum = pageNum + 1;
								for (int i = 0; i < ja.length(); i++) {
									JSONObject jb = ja.getJSONObject(i);
									Map tmp = new HashMap<>();
									tmp.put("newsId", jb.get("newsId"));
									tmp.put("title", jb.get("title"));
									tmp.put("updateTime", jb.get("updateTime"));
									mListItems.add(tmp);
								}
								// Example: 7 items is below 10, so isLoading stays true and no
								// further pages are requested; 10 items resets it to false so
								// scrolling can load the next page.
								if (ja.length() < 10) {
									isLoading = true;
									actualListView.removeFooterView(footerView);
									// Returning here skips notifyDataSetChanged, although the new
									// rows are already in mListItems.
									if (getActivity() == null) {
										return;
									}
									Toast.makeText(getActivity(), "最后一页了.",
											Toast.LENGTH_SHORT).show();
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
						// Reached by every path that does not return early, including the
						// empty-page and parse-error paths.
						mAdapter.notifyDataSetChanged();
					}

					@Override
					public void onFailure(Throwable t, String strMsg) {
						super.onFailure(t, strMsg);
						if (getActivity() != null) {
							Toast.makeText(getActivity(), "获取数据失败.",
									Toast.LENGTH_SHORT).show();
							actualListView.removeFooterView(footerView);
							isLoading = false;
						}

					}

					@Override
					public void onStart() {
						super.onStart();
						// Set before the request goes out, so repeated last-item callbacks during
						// the post do not start a second one.
						isLoading = true;
					}

					@Override
					public void onLoading(long count, long current) {
						super.onLoading(count, current);
					}

				});
	}

	/**
	 * Posts for page pageNum with the blocking postSync off the main thread; the result is handled
	 * in onPostExecute on the UI thread, and the cast expects a String or null.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			AjaxParams param = new AjaxParams();
			param.put("pageNo", String.valueOf(pageNum));
			param.put("pageSize", pageSize);
			return (String) fh.postSync(MyApplicationApi.BUSINESS_NEWS + "2", param);
		}

		@Override
		protected void onPostExecute(String result) {
			// On a null result the refresh indicator is completed only if the fragment is still
			// attached.
			if (result == null) {
				if (getActivity() != null) {
					Toast.makeText(getActivity(), "获取数据失败.",
							Toast.LENGTH_SHORT).show();
					actualListView.removeFooterView(footerView);
					mPullRefreshListView.onRefreshComplete();
				}
			} else {

				try {
					JSONObject jsonObject = new JSONObject(result);
					JSONArray ja = jsonObject.getJSONArray("itemList");
					// The response is cached once itemList is found, before its length is checked,
					// so an empty list is cached too; if getJSONArray throws, nothing is cached.
					ConfigCache.setUrlCache(result,
							MyApplicationApi.BUSINESS_NEWS + "2");
					if (ja.length() > 0) {

						// Clearing only when items arrived keeps the previous rows when the server
						// returns an empty page.
						mListItems.clear();
						for (int i = 0; i < ja.length(); i++) {
							JSONObject jb = ja.getJSONObject(i);
							Map tmp = new HashMap<>();
							tmp.put("newsId", jb.get("newsId"));
							tmp.put("title", jb.get("title"));
							tmp.put("updateTime", jb.get("updateTime"));
							mListItems.add(tmp);
						}
						// Same short-page rule as loadMore: fewer than 10 items ends paging and
						// removes the footer.
						if (ja.length() < 10) {
							isLoading = true;
							actualListView.removeFooterView(footerView);
						} else {
							isLoading = false;
						}
					} else {
						if (getActivity() != null) {
							Toast.makeText(getActivity(), "暂无新闻.",
									Toast.LENGTH_SHORT).show();
						}

					}
				} catch (JSONException e) {
					e.printStackTrace();
					if (getActivity() != null) {
						Toast.makeText(getActivity(), "获取数据失败.",
								Toast.LENGTH_SHORT).show();
					}
				}
				// Runs after success, an empty page or a parse error alike, before the pull
				// indicator is released.
				mAdapter.notifyDataSetChanged();

				// Call onRefreshComplete when the list has been refreshed.
				mPullRefreshListView.onRefreshComplete();

				super.onPostExecute(result);
			}
		}
	}

}
