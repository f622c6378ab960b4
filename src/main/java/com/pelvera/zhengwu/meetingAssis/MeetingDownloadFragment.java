/*
 * Lists the files of one meeting and downloads a file when its row is tapped. loadData posts the
 * meeting id, fills mListItems with each item's name and URL, and shows them through MyAdapter,
 * which picks an icon from the file extension. Failures switch the indicator to tap-to-retry. A
 * tap opens the URL in a viewer on platforms below 2.3 and otherwise queues it with the system
 * DownloadManager, keeping the returned id in downloadIds. A receiver registered while the
 * fragment is attached matches completion broadcasts against those ids and then opens the system
 * downloads screen.
 */
package com.pelvera.zhengwu.meetingAssis;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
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

public class MeetingDownloadFragment extends Fragment {
	private String meetingID;
	private View activity_content;
	private View activity_indicator;
	private TextView indicator_tv;
	private ProgressBar indicator_pb;
	 
	private ListView filesList;
	/**
	 * Shared by the click listener, the adapter and loadData. A list index equals a row position,
	 * which is how a tap finds its fileUrl.
	 */
	private ArrayList<Map<String, String>> mListItems;
	private FinalHttp fh = new FinalHttp();
	private DownloadCompleteReceiver receiver;
	/**
	 * Holds the ids returned by enqueue. Entries are only added, so any download started from this
	 * fragment instance still counts when it completes.
	 */
	private ArrayList<Long> downloadIds = new ArrayList<Long>();
	    
	public static MeetingDownloadFragment newInstance(int position) {
		MeetingDownloadFragment f = new MeetingDownloadFragment();
		return f;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		meetingID = getArguments().getString("id");
		mListItems = new ArrayList<Map<String, String>>();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
	    View root = inflater.inflate(R.layout.fragment_metting_download, container,false);
	    
	    activity_content = root.findViewById(R.id.activity_content);
		activity_indicator = root.findViewById(R.id.activity_indicator);
		indicator_pb = (ProgressBar)root.findViewById(R.id.activity_indicator_pb);
		indicator_tv = (TextView)root.findViewById(R.id.activity_indicator_tv);
	    filesList = (ListView)root.findViewById(R.id.meeting_download_list);
	    filesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@TargetApi(Build.VERSION_CODES.GINGERBREAD)
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes mListItems directly, which holds because MyAdapter shows
				// the list in the same order.
				String url = mListItems.get(position).get("fileUrl");
				//小于2.3用自带的浏览器打开
				if( Build.VERSION.SDK_INT<Build.VERSION_CODES.GINGERBREAD){
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					startActivity(i);
				}else{
					Uri resource = Uri.parse(url);
					// Both Wi-Fi and mobile data are allowed for the transfer.
					DownloadManager.Request request = new DownloadManager.Request(resource);
					request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
					MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();  
	                // The type comes from the URL's extension, e.g. ".../agenda.pdf" gives
	                // application/pdf. An extension the map does not know gives null.
	                String mimeString = mimeTypeMap  
	                        .getMimeTypeFromExtension(MimeTypeMap  
	                                .getFileExtensionFromUrl(url));  
					request.setMimeType(mimeString);
					
					// setNotificationVisibility exists only from API 11, so older devices use the
					// earlier running-notification call.
					if( Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB)
						request.setShowRunningNotification(true);
					else
						request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
					
					request.setVisibleInDownloadsUi(true);
					DownloadManager dm = (DownloadManager)MeetingDownloadFragment.this.getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
					// enqueue returns the id that the completion broadcast later carries in
					// EXTRA_DOWNLOAD_ID.
					downloadIds.add(dm.enqueue(request));
				}
			}
		});
	   
	    loadData();
	    
	    return root;
	}
	
	public void loadData(){

		// Applied to the same FinalHttp instance before every post, including each retry tap.
		fh.configRequestExecutionRetryCount(2);
		fh.post(MyApplicationApi.MEETING_FILES, new AjaxParams("meetingId", meetingID), new AjaxCallBack<Object>(){

			@Override
			public void onFailure(Throwable t, String strMsg) {
				super.onFailure(t, strMsg);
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
			public void onStart() {
				super.onStart();
				activity_content.setVisibility(View.GONE);
				activity_indicator.setVisibility(View.VISIBLE);
				indicator_pb.setVisibility(View.VISIBLE);
				indicator_tv.setText("数据加载中...");
				indicator_tv.setClickable(false);
			}
			
			@Override
			public void onLoading(long count, long current) {
				super.onLoading(count, current);
			}
			
			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				try {
					JSONArray ja = new JSONObject(t.toString()).getJSONArray("itemList");
					// Cleared first, so a repeated load replaces the list. A missing fileName or
					// fileUrl throws, and the content stays hidden behind the retry prompt instead
					// of showing a partial list.
					mListItems.clear();
					for (int i = 0; i < ja.length(); i++){
						JSONObject jb  = ja.getJSONObject(i);
					
						// raw map: values are stored as the JSON objects themselves
						Map tmp = new HashMap();
						tmp.put("fileName", jb.get("fileName"));
						tmp.put("fileUrl", jb.get("fileUrl"));
						mListItems.add(tmp);
					}
					activity_indicator.setVisibility(View.GONE);
					activity_content.setVisibility(View.VISIBLE);
					// A fresh MyAdapter is set each time. It reads mListItems on every call, so it
					// reflects the list just filled.
					filesList.setAdapter(new MyAdapter());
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
	
	
	/**
	 * The receiver hears every completed download on the device and acts only on the ones this tab
	 * enqueued. It is registered here and unregistered in onDetach, so it lives exactly while the
	 * fragment is attached.
	 */
	@Override
	public void onAttach(Activity activity) {
		receiver = new DownloadCompleteReceiver();
		getActivity().registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		super.onAttach(activity);
	}
	
	@Override
	public void onDetach() {
		// receiver is assigned in onAttach, so it is set here whenever onAttach ran.
		if( receiver!=null){
			getActivity().unregisterReceiver(receiver);
		}
		super.onDetach();
	}
	
	class DownloadCompleteReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// A completed download of this tab opens the system downloads screen.
			if( intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
					&& downloadIds.contains(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1))){
				// Reads the same extra that was already matched against downloadIds, and uses it
				// only for the log line.
				long downId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
				Log.v("appdev download", " download complete! id : "+downId);
				Intent i = new Intent();
				i.setAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
				// Opens once per completed download of this fragment, e.g. two tapped files open
				// the downloads screen twice.
				startActivity(i);
			}
			
		}
		
	}
	
	private class MyAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			// The row count follows mListItems at the time of the call.
			return mListItems.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			// Row ids are simply positions.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			// Only a freshly inflated row builds a ViewHolder. Recycled rows reuse the one stored
			// in their tag, which skips the findViewById lookups.
			if( convertView == null){
				convertView = getLayoutInflater(null).inflate(R.layout.metting_download_list_item, null, true);
				holder = new ViewHolder();
				holder.image = (ImageView)convertView.findViewById(R.id.metting_download_listitem_image);
				holder.text = (TextView)convertView.findViewById(R.id.metting_download_listitem_text);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();  
			}
			
			//根据文件类型创建不同的图标
			String fileName = mListItems.get(position).get("fileName");
			// The match is case-sensitive. An unmatched name shows no icon.
			if( fileName.endsWith(".doc")||fileName.endsWith(".docx")){
				// E.g. "plan.docx" ends with ".docx" and gets the word icon, while "plan.txt"
				// falls through to the last branch.
				holder.image.setImageResource(R.drawable.metting_download_word);
			}else if(fileName.endsWith(".jpg")||fileName.endsWith(".gif")||fileName.endsWith(".png")){
				holder.image.setImageResource(R.drawable.metting_download_pic);
			}else if(fileName.endsWith(".xls")||fileName.endsWith(".xlsx")){
				holder.image.setImageResource(R.drawable.metting_download_xls);
			}else if(fileName.endsWith(".ppt")||fileName.endsWith(".pptx")){
				holder.image.setImageResource(R.drawable.metting_download_ppt);
			}else if(fileName.endsWith(".pdf")){
				holder.image.setImageResource(R.drawable.metting_download_pdf);
			}else{
				// Clearing the image matters because rows are recycled. Without it a reused row
				// would keep the icon of the file it showed before.
				holder.image.setImageDrawable(null);
			}
			
			holder.text.setText(fileName);
			return convertView;
		}
		
	}
	
	/**
	 * Caches the two child views of one row and is attached to that row through setTag.
	 */
	static class ViewHolder {  
        TextView text;  
        ImageView image;  
	}
}
