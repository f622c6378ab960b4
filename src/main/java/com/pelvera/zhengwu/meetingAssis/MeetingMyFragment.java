/*
 * Lists the current user's meetings in a pull-to-refresh list, each row with a feedback button
 * that opens MeetingFeedbackActivity for that meeting. When the view is created it fills the list
 * from a cached response file on external storage, if one exists. onResume starts a GetDataTask
 * only when ConfigCache has no entry for the meeting URL, while pulling down always starts one.
 * GetDataTask posts the stored user name as "mobile" synchronously on a background thread, then on
 * the main thread caches the response, rebuilds mListItems and notifies MyAdapter. Cached and
 * fresh responses are parsed the same way, into maps keyed id, meetName, meetTime, meetAddr and
 * isJoin.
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
import android.widget.Button;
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
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeetingMyFragment extends Fragment {
	private ListView actualListView;
	private int pageNum = 1;
	private String pageSize = "10";
	private FinalHttp fh = new FinalHttp();
	/**
	 * MyAdapter, the item-click listener and the feedback button all read this list. It is created
	 * anew only in onCreateView and is otherwise cleared and refilled in place, so the adapter
	 * keeps pointing at the same list.
	 */
	private ArrayList<Map<String, String>> mListItems;
	private MyAdapter mAdapter;
	private PullToRefreshListView mPullRefreshListView;
	/**
	 * The inflater is kept from onCreateView so MyAdapter can inflate rows.
	 */
	private LayoutInflater inflater;
	private String mPhoneNum;
	
	public static MeetingMyFragment newInstance(int position) {
		MeetingMyFragment f = new MeetingMyFragment();
        return f;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // MeetingFeedbackActivity reads the same preference key. When no user name is stored, the
        // empty default is sent as is.
        mPhoneNum = PreferencesUtils.getStringPreference(getActivity(),  "UserInfo", "userName", "");
    }
	
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {

		this.inflater = inflater;
		View root = inflater.inflate(R.layout.fragment_old_sjb, container,
				false);
		mPullRefreshListView = (PullToRefreshListView) root
				.findViewById(R.id.pull_refresh_list);
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// The time of this pull, formatted as an abbreviated date and time, becomes the
				// header's last-updated label.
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
		actualListView = mPullRefreshListView.getRefreshableView();

		mListItems = new ArrayList<Map<String, String>>();
		// The cache file sits under MyApplication.mSdcardDataDir, with a name made from the
		// meeting URL by StringUtils.replaceUrlWithPlus. If the file is absent, the list stays
		// empty until a fetch completes.
		File file = new File (MyApplication.mSdcardDataDir+"/"+ StringUtils.replaceUrlWithPlus(MyApplicationApi.MY_MEETING));
        if (file.exists() && file.isFile()) {
            try {
                // A cached body that fails to read or parse is only logged, and any rows added
                // before the failure stay in the list.
                String resultCache = FileUtils.readTextFile (file);
                JSONArray ja = new JSONObject(resultCache).getJSONArray("itemList");
                if (ja.length() > 0) {
					for (int i = 0; i < ja.length(); i++) {
						JSONObject jb = ja.getJSONObject(i);
						Map tmp = new HashMap<String, String>();
						tmp.put("id", jb.getString("id"));
						tmp.put("meetName", jb.get("meetName"));
						tmp.put("meetTime", jb.get("meetTime"));
						tmp.put("meetAddr", jb.get("meetAddr"));
						// optString turns a missing "isJoin" into an empty string, which the
						// adapter shows as 回执. The other four keys must be present, or parsing
						// stops at that entry.
						tmp.put("isJoin", jb.optString("isJoin"));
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

		actualListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int position, long arg3) {
						// 每个内容条的点击事件
						Intent in = new Intent(getActivity(),
								MeetingDetailActivity.class);
						// position counts the pull-to-refresh header row, hence the -1. For example,
						// tapping the first meeting gives position = 1, which reads index 0.
						in.putExtra("id", mListItems.get(position-1).get("id"));
						startActivity(in);
					}
				});

		return root;
	}
	
	public void onResume() {
        super.onResume();
        // When a cache entry exists, no request is made on resume, and the list keeps its current
        // rows until the user pulls to refresh.
        String cacheConfigString = ConfigCache.getUrlCache(MyApplicationApi.MY_MEETING);

		 if (cacheConfigString == null) {
		 new GetDataTask().execute();
		
		 // This puts the list into its refreshing state, and onPostExecute's onRefreshComplete
		 // ends that state in whichever branch runs.
		 mPullRefreshListView.setRefreshing(false);
		 }
    }

	/**
	 * Runs one synchronous post off the main thread and applies the result on the main thread.
	 * Each refresh creates a new task instance.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			AjaxParams param = new AjaxParams();
			param.put("mobile", mPhoneNum);

			// The body is cast to String. onPostExecute treats null as a failed request and leaves
			// the old rows showing.
			return (String) fh.postSync(MyApplicationApi.MY_MEETING, param);
		}

		@Override
		protected void onPostExecute(String result) {
			if (result == null) {
				if (getActivity() != null) {
					Toast.makeText(getActivity().getApplicationContext(),
							"获取数据失败.", Toast.LENGTH_SHORT).show();
				}
				mPullRefreshListView.onRefreshComplete();
			} else {
				try {
					JSONArray ja = new JSONObject(result).getJSONArray("itemList");
					// The response is cached only after "itemList" is found, so a body without it
					// is never stored. A stored entry also stops onResume from fetching again.
					ConfigCache.setUrlCache(result, MyApplicationApi.MY_MEETING);
					// An empty list clears the old rows and shows the "no meetings" toast.
					mListItems.clear();
					if (ja.length() > 0) {
						for (int i = 0; i < ja.length(); i++) {
							JSONObject jb = ja.getJSONObject(i);
							Map tmp = new HashMap<String, String>();
							tmp.put("id", jb.getString("id"));
							tmp.put("meetName", jb.get("meetName"));
							tmp.put("meetTime", jb.get("meetTime"));
							tmp.put("meetAddr", jb.get("meetAddr"));
							tmp.put("isJoin", jb.optString("isJoin"));
							mListItems.add(tmp);
						}
					} else {
						if (getActivity() != null) {
							Toast.makeText(getActivity(), "暂无会议安排.",
									Toast.LENGTH_SHORT).show();
						}
					}
				} catch (JSONException e) {
					// After a parse error the list may be empty or may hold the rows parsed before
					// the failing entry, and the adapter is still notified below.
					e.printStackTrace();
					if (getActivity() != null) {
						Toast.makeText(getActivity(), "获取数据失败.",
								Toast.LENGTH_SHORT).show();
					}
				}
				
				// This runs after both the success path and the parse-error path, so the visible
				// rows always match mListItems.
				mAdapter.notifyDataSetChanged();
				mPullRefreshListView.onRefreshComplete();
				// Call onRefreshComplete when the list has been refreshed.

				super.onPostExecute(result);
			}
		}
	}
	
	/**
	 * The row count follows mListItems directly, and rows are read by position rather than through
	 * getItem.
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A null convertView means a new row is inflated and its child views are looked up
			// once; a recycled row reuses the holder stored in its tag.
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.meeting_my_listitem, null, true);
				holder = new ViewHolder();
				holder.name = (TextView)convertView.findViewById(R.id.meeting_assis_name);
				holder.time = (TextView)convertView.findViewById(R.id.meeting_assis_time);
				holder.address = (TextView)convertView.findViewById(R.id.meeting_assis_address);
				holder.feedback = (Button)convertView.findViewById(R.id.meeting_assis_feedback);
				convertView.setTag(holder);
			}else
				holder = (ViewHolder)convertView.getTag();

			// Rebind on every call so recycled rows open the meeting they show
			holder.feedback.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent in = new Intent(getActivity(),
							MeetingFeedbackActivity.class);
					// position is captured for each bind. Unlike in the list's item-click
					// listener, it needs no header offset, because the adapter's own positions
					// start at 0.
					in.putExtra("id", mListItems.get(position).get("id"));
					in.putExtra("name", mListItems.get(position).get("meetName"));
					startActivity(in);
				}
			});
			
			// Rows are numbered from 1, so position 0 with meetName "A" shows "1、A".
			holder.name.setText(String.valueOf(position+1)+"、"+mListItems.get(position).get("meetName"));
			holder.time.setText(mListItems.get(position).get("meetTime"));
			holder.address.setText(mListItems.get(position).get("meetAddr"));
			// The reply given shows on the button: "1" joins, "0" does not, none yet keeps 回执.
			String isJoin = mListItems.get(position).get("isJoin");
			holder.feedback.setText("1".equals(isJoin) ? "参加" : "0".equals(isJoin) ? "不参加" : "回执");
			
			return convertView;
		}
	}
	
	/**
	 * Holds a row's four child views, so getView skips findViewById when it binds a recycled row.
	 */
	static class ViewHolder {
		TextView name;
		TextView time;
		TextView address;
		Button feedback;
	}
}
