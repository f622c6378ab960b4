/*
 * Loads the agenda of one meeting and lists each entry's content and time. The meeting id comes
 * from the fragment arguments under "id". onCreateView finds the views and starts loadData, whose
 * callback switches between a loading indicator and the list. onStart shows the indicator and
 * success fills mListItems and shows the list. A failure or bad JSON turns the indicator text into
 * a tap-to-retry control that calls loadData again.
 */
package com.pelvera.zhengwu.meetingAssis;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.pelvera.zhengwu.MyApplicationApi;
import com.pelvera.zhengwu.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeetingAgendaFragment extends Fragment {
	/**
	 * Read from the arguments in onCreate. The caller must call setArguments with an "id" string
	 * before the fragment is created, or getArguments returns null there.
	 */
	private String meetingID;
	private View activity_content;
	private View activity_indicator;
	private TextView indicator_tv;
	private ProgressBar indicator_pb;
	
	private ListView agendaList;
	private ArrayList<Map<String, String>> mListItems;
		
	private FinalHttp fh = new FinalHttp();
	/**
	 * Arguments are attached by the caller after this returns, as MeetingDetailActivity does.
	 */
	public static MeetingAgendaFragment newInstance(int position) {
		MeetingAgendaFragment f = new MeetingAgendaFragment();
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		meetingID = getArguments().getString("id");
		mListItems = new ArrayList<Map<String, String>>();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_metting_agenda, container,false);
		
		activity_content = root.findViewById(R.id.activity_content);
		activity_indicator = root.findViewById(R.id.activity_indicator);
		indicator_pb = (ProgressBar)root.findViewById(R.id.activity_indicator_pb);
		indicator_tv = (TextView)root.findViewById(R.id.activity_indicator_tv);
		agendaList = (ListView)root.findViewById(R.id.meeting_agenda_list);
		
		loadData();
		
		return root;
	}
	
	public void loadData(){
		// Applied to the same FinalHttp instance on every call, including each retry tap.
		fh.configRequestExecutionRetryCount(2);
		fh.post(MyApplicationApi.MEETING_AGENDA, new AjaxParams("meetingId", meetingID), new AjaxCallBack<Object>(){
			
			@Override
			public void onFailure(Throwable t, String strMsg) {
				super.onFailure(t, strMsg);
				// Failure leaves the content hidden and makes the indicator tappable. Tapping
				// re-runs loadData, whose onStart makes the text unclickable again once the new
				// request starts.
				indicator_tv.setText("数据加载失败,点我重试");
				indicator_tv.setClickable(true);
				indicator_pb.setVisibility(View.GONE);
				indicator_tv.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						loadData();
					}
				});
			}

			@Override
			public void onLoading(long count, long current) {
				super.onLoading(count, current);
			}
			
			@Override
			public void onStart() {
				super.onStart();
				activity_content.setVisibility(View.GONE);
				activity_indicator.setVisibility(View.VISIBLE);
				indicator_pb.setVisibility(View.VISIBLE);
				indicator_tv.setText("数据加载中...");
				indicator_tv.setClickable(false);
			}

			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				// Stops when the fragment has no Activity, since the adapter built below needs it
				// as its Context.
				if (getActivity() == null) {
					return;
				}
				try {
					JSONArray ja = new JSONObject(t.toString()).getJSONArray("itemList");
					// Cleared before refilling, so a repeated loadData replaces the entries rather
					// than appending to them.
					mListItems.clear();
					for (int i = 0; i < ja.length(); i++){
						JSONObject jb  = ja.getJSONObject(i);
					
						// raw map: values are stored as the JSON objects themselves
						Map tmp = new HashMap();
						
						// A missing key throws JSONException and sends the load to the retry
						// state, so the list area is not shown.
						tmp.put("agendaContent", jb.get("agendaContent"));
						tmp.put("agendaTime", jb.get("agendaTime"));
						
						mListItems.add(tmp);
					}
					
					activity_indicator.setVisibility(View.GONE);
					activity_content.setVisibility(View.VISIBLE);
		            // A new adapter is set on every successful load. An empty itemList still shows
		            // the list area, just with no rows.
		            agendaList.setAdapter(new SimpleAdapter(MeetingAgendaFragment.this.getActivity(), mListItems, 
		                    R.layout.metting_detail_agenda_listitem, 
		                    new String[] { "agendaContent", "agendaTime" },
		                    new int[] { R.id.text1, R.id.text2 }));
				} catch (JSONException e) {
					e.printStackTrace();
					indicator_tv.setText("数据加载失败,点我重试");
					indicator_tv.setClickable(true);
					indicator_pb.setVisibility(View.GONE);
					indicator_tv.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							loadData();
						}
					});
				}
				
		     }
		});
	}
	
	
}
