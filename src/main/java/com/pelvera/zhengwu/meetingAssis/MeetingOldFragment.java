/*
 * Lists meetings from the OLD_MEETINGS endpoint for the user named in the UserInfo preferences, in
 * a pull-to-refresh list that pages in more rows when its end is reached. onCreateView first fills
 * mListItems from a stored copy of the response on the sdcard. onResume then fetches the first
 * page through GetDataTask only if ConfigCache has no entry for that URL. A pull resets pageNum to
 * 1 and reruns GetDataTask, which replaces the rows and caches the reply, while reaching the last
 * row calls loadMore to append the next page. All three paths turn the same itemList JSON into
 * string maps that MyAdapter draws, and a tap opens MeetingDetailActivity with the row's id.
 */
package com.pelvera.zhengwu.meetingAssis;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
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

public class MeetingOldFragment extends Fragment {

	private PullToRefreshListView mPullRefreshListView;
	private ListView actualListView;
	/**
	 * Rows shared by the file loader, GetDataTask, loadMore and MyAdapter; each map holds id,
	 * meetName, meetTime and meetAddr as strings.
	 */
	private ArrayList<Map<String, String>> mListItems;
	private MyAdapter mAdapter;
	/**
	 * Filled from the UserInfo "userName" preference, empty string if unset, and posted as the
	 * mobile parameter.
	 */
	private String mPhoneNum;
	private LayoutInflater inflater;
	/**
	 * Set in loadMore's onStart and cleared when the page reply is handled, so the last-item
	 * listener does not start a second page request while one is pending.
	 */
	private boolean isLoading = false;
	private View footerView;
	private FinalHttp fh = new FinalHttp();
	/**
	 * Number of the last page held in the list; loadMore asks for pageNum + 1 and raises it only
	 * when that page has rows, e.g. after the first load it asks for pageNo 2, and an empty page 2
	 * leaves it at 1.
	 */
	private int pageNum = 1;
	private String pageSize = "10";

	public static MeetingOldFragment newInstance(int position) {
		MeetingOldFragment f = new MeetingOldFragment();
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set in onCreate so the value exists before onCreateView, onResume or loadMore build a
		// request.
		mPhoneNum = PreferencesUtils.getStringPreference(getActivity(),
				"UserInfo", "userName", "");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Kept for MyAdapter.getView, which inflates row layouts with it.
		this.inflater = inflater;
		View root = inflater.inflate(R.layout.fragment_old_sjb, container,
				false);
		mPullRefreshListView = (PullToRefreshListView) root
				.findViewById(R.id.pull_refresh_list);
		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Back to 1 so that after the first page is reloaded, the next scroll to
						// the end asks for page 2.
						pageNum = 1;
						String label = DateUtils.formatDateTime(getActivity(),
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
						refreshView.getLoadingLayoutProxy()
								.setLastUpdatedLabel(label);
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
		// The file name is the OLD_MEETINGS URL passed through replaceUrlWithPlus, under the app's
		// sdcard data dir; reading it lets rows appear before any network reply.
		File file = new File(
				MyApplication.mSdcardDataDir
						+ "/"
						+ StringUtils
								.replaceUrlWithPlus(MyApplicationApi.OLD_MEETINGS));
		if (file.exists() && file.isFile()) {
			try {
				String resultCache = FileUtils.readTextFile(file);
				JSONArray ja = new JSONObject(resultCache).getJSONArray("itemList");
				if (ja.length() > 0) {
					for (int i = 0; i < ja.length(); i++) {
						JSONObject jb = ja.getJSONObject(i);
						Map tmp = new HashMap();
						// id is stored as text, whatever type the JSON holds, as the detail
						// screen reads it.
						tmp.put("id", jb.getString("id"));
						tmp.put("meetName", jb.getString("meetName"));
						tmp.put("meetTime", jb.getString("meetTime"));
						tmp.put("meetAddr", jb.getString("meetAddr"));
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
		actualListView.setAdapter(mAdapter);
		actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent in = new Intent(getActivity(),MeetingDetailActivity.class);
				// List position p opens the row at index p - 1, so position 1 is the first meeting
				// in mListItems.
				in.putExtra("id", mListItems.get(position-1).get("id"));
				startActivity(in);
			}
		});
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		String cacheConfigString = ConfigCache
				.getUrlCache(MyApplicationApi.OLD_MEETINGS);
		// With a cache entry present nothing is fetched here, and the rows read from the file stay
		// until the user pulls or scrolls.
		if (cacheConfigString == null) {
			new GetDataTask().execute();
			// Shows the loading header while GetDataTask runs; onPostExecute hides it again with
			// onRefreshComplete.
			mPullRefreshListView.setRefreshing(false);
		}
	}

	/**
	 * Posts pageNo, pageSize and mobile through FinalHttp without blocking; the callback below
	 * appends the rows it parses.
	 */
	public void loadMore() {
		AjaxParams param = new AjaxParams();
		param.put("pageNo", String.valueOf(pageNum + 1));
		param.put("pageSize", pageSize);
		param.put("mobile", mPhoneNum);
		fh.post(MyApplicationApi.OLD_MEETINGS, param, new AjaxCallBack<Object>() {
			@Override
			public void onFailure(Throwable t, String strMsg) {
				super.onFailure(t, strMsg);
				if (getActivity() != null) {
					Toast.makeText(getActivity(), "获取数据失败.",
							Toast.LENGTH_SHORT).show();
				}
				// A failed request also drops the footer and clears isLoading so the next scroll
				// to the end can retry.
				actualListView.removeFooterView(footerView);
				isLoading = false;
			}

			@Override
			public void onStart() {
				super.onStart();
				isLoading = true;
			}

			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				// A null body shows the failure toast and leaves the list as it is.
				if (t == null) {
					if (getActivity() != null) {
						Toast.makeText(getActivity(), "获取数据失败.",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					try {
						JSONArray ja = new JSONObject(String.valueOf(t)).getJSONArray("itemList");
						if (ja.length() > 0) {
							// Raised before the rows are parsed, so a parse error partway through
							// still counts the page as loaded.
							pageNum++;
							for (int i = 0; i < ja.length(); i++) {
								JSONObject jb = ja.getJSONObject(i);
								Map<String, String> tmp = new HashMap<String, String>();
								tmp.put("id", jb.getString("id"));
								tmp.put("meetName", jb.getString("meetName"));
								tmp.put("meetTime", jb.getString("meetTime"));
								tmp.put("meetAddr", jb.getString("meetAddr"));
								mListItems.add(tmp);
							}
						} else {
							if (getActivity() != null) {
								Toast.makeText(getActivity(), "获取数据失败.",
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
					// Redraws after any appended rows, even when parsing stopped early.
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
	 * Fetches the first page, posting only mobile with no pageNo or pageSize, and replaces the
	 * list with the result.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			AjaxParams param = new AjaxParams();
			param.put("mobile", mPhoneNum);
			// postSync blocks, so it runs in doInBackground; its result is cast to String and a
			// null reaches onPostExecute.
			return (String) fh.postSync(MyApplicationApi.OLD_MEETINGS,
					param);
		}

		@Override
		protected void onPostExecute(String result) {
			// A null reply keeps the current rows and only ends the refresh.
			if (result == null) {
				if (getActivity() != null) {
					Toast.makeText(getActivity(), "获取数据失败.", Toast.LENGTH_SHORT)
							.show();
				}
				mPullRefreshListView.onRefreshComplete();
			} else {
				try {
					JSONArray ja = new JSONObject(result).getJSONArray("itemList");
					// Stored only after itemList is found, so a body without it is never cached
					// and onResume keeps fetching on later visits.
					ConfigCache.setUrlCache(result,
							MyApplicationApi.OLD_MEETINGS);
					// An empty itemList empties the list and shows the no-history message. A
					// JSONException thrown partway through the loop leaves the list holding just
					// the rows added so far.
					mListItems.clear();
					if (ja.length() > 0) {
						for (int i = 0; i < ja.length(); i++) {
							JSONObject jb = ja.getJSONObject(i);
							Map tmp = new HashMap();
							tmp.put("id", jb.getString("id"));
							tmp.put("meetName", jb.getString("meetName"));
							tmp.put("meetTime", jb.getString("meetTime"));
							tmp.put("meetAddr", jb.getString("meetAddr"));
							mListItems.add(tmp);
						}
					} else {
						if (getActivity() != null) {
							Toast.makeText(getActivity(), "暂无历史会议",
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
				mAdapter.notifyDataSetChanged();
				mPullRefreshListView.onRefreshComplete();
				super.onPostExecute(result);
			}
		}
	}

	/**
	 * getItem returns null and getItemId returns 0, so rows are found only by index into
	 * mListItems.
	 */
	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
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
			ViewHolder holder = null;
			// A fresh row view gets a ViewHolder in its tag; a recycled one reuses it, so
			// findViewById runs once per view.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.meeting_old_listitem,
						null, true);
				holder = new ViewHolder();
				holder.name = (TextView) convertView
						.findViewById(R.id.meeting_assis_name);
				holder.time = (TextView) convertView
						.findViewById(R.id.meeting_assis_time);
				holder.address = (TextView) convertView
						.findViewById(R.id.meeting_assis_address);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.name.setText(mListItems.get(position).get("meetName"));
			holder.time.setText(mListItems.get(position).get("meetTime"));
			holder.address.setText(mListItems.get(position).get("meetAddr"));
			return convertView;
		}
	}

	/**
	 * Holds the three text views of one row, stored as the row view's tag.
	 */
	static class ViewHolder {
		TextView name;
		TextView time;
		TextView address;
	}

}
