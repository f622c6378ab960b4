/*
 * Lists meetings from the MEETING_PUBLISHED_LIST endpoint for the user and role stored in the
 * UserInfo preferences, in a pull-to-refresh list that pages in more rows when its end is reached.
 * onCreateView fills mListItems from a stored copy of the response on the sdcard, and onResume
 * starts GetDataTask only when ConfigCache has no entry for that URL. A pull resets pageNum to 1
 * and reruns GetDataTask, which replaces the rows and caches the reply, while reaching the last
 * row calls loadMore to append the next page. Each path turns the itemList JSON into string maps
 * drawn by MyAdapter, and a tap opens MeetingDetailActivity with the row's id.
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

public class MeetingPublishedFragment extends Fragment {

	private PullToRefreshListView mPullRefreshListView;
	private ListView actualListView;
	/**
	 * Rows shared by the file loader, GetDataTask, loadMore and MyAdapter; each map holds id,
	 * meetName, meetTime and meetAddr as strings.
	 */
	private ArrayList<Map<String, String>> mListItems;
	private MyAdapter mAdapter;
	/**
	 * Taken from the UserInfo "userName" preference, empty string if unset, and posted as
	 * userName.
	 */
	private String mPhoneNum;
	private LayoutInflater inflater;
	/**
	 * True from loadMore's onStart until its reply is handled; the last-item listener skips
	 * loadMore while it is set.
	 */
	private boolean isLoading = false;
	private View footerView;
	private FinalHttp fh = new FinalHttp();
	/**
	 * Number of the last page held; loadMore requests pageNum + 1 and only a non-empty reply
	 * raises it, e.g. 1 leads to a request for pageNo 2, which sets it to 2 if rows come back.
	 */
	private int pageNum = 1;
	private String pageSize = "10";

	public static MeetingPublishedFragment newInstance(int position) {
		MeetingPublishedFragment f = new MeetingPublishedFragment();
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read in onCreate so every later request has it.
		mPhoneNum = PreferencesUtils.getStringPreference(getActivity(),
				"UserInfo", "userName", "");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Kept for MyAdapter.getView to inflate rows.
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
						// Reset so that paging restarts at page 2 after the first page is
						// reloaded.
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
		// Reset on each new view as well, so a recreated view pages from page 2 again.
		pageNum = 1;
		// The file is named from the MEETING_PUBLISHED_LIST URL via replaceUrlWithPlus, under the
		// sdcard data dir; its rows show before any reply arrives.
		File file = new File(
				MyApplication.mSdcardDataDir
						+ "/"
						+ StringUtils
								.replaceUrlWithPlus(MyApplicationApi.MEETING_PUBLISHED_LIST));
		if (file.exists() && file.isFile()) {
			try {
				String resultCache = FileUtils.readTextFile(file);
				JSONArray ja = new JSONObject(resultCache).getJSONArray("itemList");
				if (ja.length() > 0) {
					for (int i = 0; i < ja.length(); i++) {
						JSONObject jb = ja.getJSONObject(i);
						Map tmp = new HashMap();
						// id is kept as text, whatever type the JSON holds, for the detail Intent.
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
		actualListView.setAdapter(mAdapter);
		actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent in = new Intent(getActivity(),MeetingDetailActivity.class);
				// Position p maps to mListItems index p - 1, so position 1 opens the first
				// meeting.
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
				.getUrlCache(MyApplicationApi.MEETING_PUBLISHED_LIST);
		// When a cache entry exists nothing is fetched, and the file's rows remain until a pull or
		// scroll.
		if (cacheConfigString == null) {
			new GetDataTask().execute();
			// Puts the list in its refreshing state; GetDataTask's onPostExecute calls
			// onRefreshComplete to end it.
			mPullRefreshListView.setRefreshing(false);
		}
	}

	/**
	 * Posts the next page number, pageSize, userName and roleNo without blocking, and the callback
	 * appends the parsed rows.
	 */
	public void loadMore() {
		AjaxParams param = new AjaxParams();
		param.put("pageNo", String.valueOf(pageNum + 1));
		param.put("pageSize", pageSize);
		param.put("userName", mPhoneNum);
		// roleNo is read from the preferences on each call rather than kept in a field.
		param.put("roleNo", PreferencesUtils.getStringPreference(getActivity(), "UserInfo", "roleNo", ""));
		fh.post(MyApplicationApi.MEETING_PUBLISHED_LIST, param, new AjaxCallBack<Object>() {
			@Override
			public void onFailure(Throwable t, String strMsg) {
				super.onFailure(t, strMsg);
				if (getActivity() != null) {
					Toast.makeText(getActivity(), "获取数据失败.",
							Toast.LENGTH_SHORT).show();
				}
				// On failure the footer is dropped and isLoading cleared so a later scroll can
				// retry.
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
				// A null body only shows the failure toast; the rows stay as they are.
				if (t == null) {
					if (getActivity() != null) {
						Toast.makeText(getActivity(), "获取数据失败.",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					try {
						JSONArray ja = new JSONObject(String.valueOf(t)).getJSONArray("itemList");
						if (ja.length() > 0) {
							// Raised before parsing, so rows lost to a JSONException still count
							// the page as fetched.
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
					// Redraws with whatever rows were appended before any parse error.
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
	 * Fetches the first page with userName and roleNo only, then replaces the list and caches the
	 * reply.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			AjaxParams param = new AjaxParams();
			param.put("userName", mPhoneNum);
			// The list's context stays when the fragment is detached before this runs.
			param.put("roleNo", PreferencesUtils.getStringPreference(actualListView.getContext(), 
					"UserInfo", "roleNo", ""));
			// postSync blocks the calling thread, so it runs here; its String result, null on
			// failure, goes to onPostExecute.
			return (String) fh.postSync(
					MyApplicationApi.MEETING_PUBLISHED_LIST, param);
		}

		@Override
		protected void onPostExecute(String result) {
			// A null reply keeps the current rows and just ends the refresh.
			if (result == null) {
				if (getActivity() != null) {
					Toast.makeText(getActivity(), "获取数据失败.", Toast.LENGTH_SHORT)
							.show();
				}
				mPullRefreshListView.onRefreshComplete();
			} else {
				try {
					JSONArray ja = new JSONObject(result).getJSONArray("itemList");
					// Cached only once itemList is found, so a reply without it is not stored and
					// onResume fetches again on the next visit.
					ConfigCache.setUrlCache(result,
							MyApplicationApi.MEETING_PUBLISHED_LIST);
					// An empty itemList empties the list and shows the no-published-records
					// message.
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
							Toast.makeText(getActivity(), "暂无发布记录",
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
	 * getItem gives null and getItemId gives 0, so rows are addressed by their index in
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
			// A new row view gets a ViewHolder in its tag; a recycled view reuses that holder and
			// skips findViewById.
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
	 * The three text views of one row, kept in the row view's tag.
	 */
	static class ViewHolder {
		TextView name;
		TextView time;
		TextView address;
	}

}
