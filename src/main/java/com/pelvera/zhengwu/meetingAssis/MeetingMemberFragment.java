/*
 * Shows the members of one meeting in a list, fetched by posting the meeting id to the member
 * endpoint as soon as the view is created. The layout has a content area and an indicator area.
 * The request's onStart hides the content and shows a spinner with a loading message, and a
 * successful load swaps the indicator for the filled list. A failure turns the indicator text into
 * a tap-to-retry control that calls loadData again. mListItems is the shared backing list, cleared
 * and refilled on each successful load.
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

public class MeetingMemberFragment extends Fragment{

	private View activity_content;// 内容区域
    private View activity_indicator;// 指示区域
    private ProgressBar indicator_pb;// 指示器进度条
    private TextView indicator_tv;// 指示器文字提示视图
    private ListView memberList; // 会议成员列表
    private FinalHttp fh = new FinalHttp ();
    private String meetingID;
    private ArrayList<Map<String,String>> mListItems;

    
    public static MeetingMemberFragment newInstance(int position) {
		MeetingMemberFragment f = new MeetingMemberFragment();
        return f;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An arguments bundle holding the meeting "id" must be set before the fragment is created,
        // and that id becomes the meetingId parameter of every load.
        this.meetingID = getArguments().getString("id");
        mListItems = new ArrayList<Map<String,String>>();
    }

    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
    	View root = inflater.inflate(R.layout.fragment_metting_member, container, false);

    	activity_content = root.findViewById(R.id.activity_content);
        activity_indicator = root.findViewById(R.id.activity_indicator);
        indicator_pb = (ProgressBar) root.findViewById(R.id.activity_indicator_pb);
        indicator_tv = (TextView) root.findViewById(R.id.activity_indicator_tv);

        memberList = (ListView) root.findViewById(R.id.meeting_member_list);
        
    	// Loading starts on every view creation, so when the fragment's view is rebuilt the member
    	// list is fetched again.
    	loadData();

    	return root;
    }

    
    public void loadData() {
        fh.configRequestExecutionRetryCount(2);
        fh.post(MyApplicationApi.MEETING_MEMBER, new AjaxParams("meetingId", meetingID), new AjaxCallBack<Object>() {
            @Override
            public void onSuccess(Object t) {
                super.onSuccess(t);
                // A response that arrives after the fragment is detached is dropped, because the
                // adapter below needs an activity context.
                if (getActivity() == null) {
                    return;
                }

                try {
                	// The response must be an object whose "itemList" array holds entries with
                	// "name" and "position". A missing key or a non-JSON body throws JSONException
                	// and ends in the retry state instead.
                	JSONArray ja = new JSONObject(t.toString()).getJSONArray("itemList");
					// The list is cleared before it is refilled, so a retried load does not append
					// to rows left from an earlier one.
					mListItems.clear();
					for(int i = 0 ; i< ja.length(); i++)
					{
						JSONObject jb = ja.getJSONObject(i);
			        	Map tmp = new HashMap<String, String>();
			        	tmp.put("name", jb.get("name"));
			        	tmp.put("position", jb.get("position"));
			        	mListItems.add(tmp);
					}
					
					
					
					activity_indicator.setVisibility(View.GONE);
            		activity_content.setVisibility(View.VISIBLE);
					// Each successful load creates a fresh SimpleAdapter that binds "name" to
					// text1 and "position" to text2 of each row, using the agenda list item
					// layout.
					memberList.setAdapter(new SimpleAdapter(
	            			getActivity(), 
							mListItems, 
							R.layout.metting_detail_agenda_listitem, 
							new String[] { "name", "position" }, 
							new int[] { R.id.text1,R.id.text2 }));
				} catch (JSONException e) {
					e.printStackTrace();
					// A parse failure shows the same tap-to-retry indicator as a network failure,
					// and the content area stays hidden because onStart hid it.
					indicator_tv.setText("数据加载失败,点我重试");
                	indicator_tv.setClickable(true);
                	indicator_pb.setVisibility(View.GONE);
                	indicator_tv.setOnClickListener(new View.OnClickListener() {
                		
                		public void onClick(View v) {
                			// A retry reruns the whole request, and its onStart resets the
                			// indicator to the loading state and turns off the tap.
                			loadData();
                		}
            		});
				}
                
            }
            
            @Override
            public void onFailure(Throwable t, String strMsg) {
                super.onFailure(t, strMsg);

            	indicator_tv.setText("数据加载失败,点我重试");
            	indicator_tv.setClickable(true);
            	indicator_pb.setVisibility(View.GONE);
            	indicator_tv.setOnClickListener(new View.OnClickListener() {
            		
            		public void onClick(View v) {
            			loadData();
            		}
        		});
            }

            @Override
            public void onStart() {
                super.onStart();
                activity_content.setVisibility(View.GONE);
                activity_indicator.setVisibility(View.VISIBLE);
                indicator_pb.setVisibility(View.VISIBLE);
                indicator_tv.setText("数据加载中...");
                // While a load is running, tapping the indicator does nothing; the failure paths
                // make it clickable again.
                indicator_tv.setClickable(false);
                
            }

            @Override
            public void onLoading(long count, long current) {
            	super.onLoading(count, current);
            }
        });
    }
}
