/*
 * Shows a pull-to-refresh WebView of the HTML fragment served at the LASTEST_MMS address, first
 * from the copy ConfigCache keeps under that address and then from the network. Pull gestures
 * start GetDataTask, and so does onResume when nothing is cached. The task fetches on a background
 * thread, then on the UI thread swaps the loading indicator back for the WebView, renders
 * mms.mmsContent from the reply and ends the refresh state. The view fields are set in
 * onCreateView and must exist before either trigger runs.
 */
package com.pelvera.zhengwu.shoujibao;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import com.pelvera.zhengwu.MyApplicationApi;
import com.pelvera.zhengwu.R;
import com.pelvera.zhengwu.cache.ConfigCache;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;

import net.tsz.afinal.FinalHttp;

import org.json.JSONException;
import org.json.JSONObject;

public class NewSJBFragment extends Fragment{
	
	private View activity_indicator;
	private FinalHttp fh = new FinalHttp();
	private WebView content;
	PullToRefreshWebView mPullRefreshWebView;
	public static NewSJBFragment newInstance(int i) {
		return new NewSJBFragment();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View newSJBView=inflater.inflate(R.layout.fragment_new_sjb, container, false);
		mPullRefreshWebView = (PullToRefreshWebView) newSJBView.findViewById(R.id.tab_shoujibao_webview);

		content = mPullRefreshWebView.getRefreshableView();
		activity_indicator=newSJBView.findViewById(R.id.activity_indicator);
		content.getSettings().setBuiltInZoomControls(true);
		
		String cacheConfigString = ConfigCache.getUrlCache(MyApplicationApi.LASTEST_MMS);
		if (!TextUtils.isEmpty(cacheConfigString)) {
			// The cache holds the bare HTML fragment, so it is wrapped in html tags before
			// loading; a null or empty entry leaves the WebView blank until a fetch finishes.
			content.loadDataWithBaseURL(null, "<html>" + cacheConfigString + "</html>", "text/html", "utf-8", null);
		}
		
		mPullRefreshWebView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<WebView>() {
			 @Override
			 public void onRefresh(PullToRefreshBase<WebView> refreshView) {
				 String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
					                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				 refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				 new GetDataTask().execute();
				 // The WebView stays hidden behind the indicator until onPostExecute makes it
				 // visible again, on success and failure alike.
				 content.setVisibility(View.GONE);
				 activity_indicator.setVisibility(View.VISIBLE);
			 }
		});
		mPullRefreshWebView.setScrollingWhileRefreshingEnabled(true);
		return newSJBView;
	}

	public void onResume() {
		super.onResume();
		
		String cacheConfigString = ConfigCache.getUrlCache(MyApplicationApi.LASTEST_MMS);
		// Only null counts as missing here, unlike the isEmpty check in onCreateView, so an empty
		// cached string starts no fetch.
		if (cacheConfigString == null) {
			new GetDataTask().execute();
			content.setVisibility(View.GONE);
			activity_indicator.setVisibility(View.VISIBLE);
			// Puts the pull view into its refreshing state so that the onRefreshComplete calls in
			// onPostExecute have a refresh to end.
			mPullRefreshWebView.setRefreshing(false);
		}
	}
	
	private class GetDataTask extends AsyncTask<Void, Void, String>{

		@Override
		protected String doInBackground(Void... params) {
			fh.configRequestExecutionRetryCount(2);
			return (String) fh.getSync(MyApplicationApi.LASTEST_MMS);
		}
		@Override
		protected void onPostExecute(String result) {
			content.setVisibility(View.VISIBLE);
			activity_indicator.setVisibility(View.GONE);
			if(result==null){
				// The getActivity check keeps the toast from running once the fragment has been
				// detached while the task ran.
				if(NewSJBFragment.this.getActivity()!=null){
					Toast.makeText(NewSJBFragment.this.getActivity(), "获取数据失败.", Toast.LENGTH_SHORT).show();
				}
				mPullRefreshWebView.onRefreshComplete();
			}else{
				try {
					JSONObject jb =new JSONObject(result);
					// This first write stores the whole JSON reply, but the write below overwrites it
					// with only the HTML fragment once parsing succeeds, and that fragment is what
					// onCreateView later wraps in html tags.
					ConfigCache.setUrlCache(result, MyApplicationApi.LASTEST_MMS);
					String mmsContent = jb.getJSONObject("mms").getString("mmsContent");
					content.loadDataWithBaseURL(null, "<html>" + mmsContent + "</html>", "text/html", "utf-8", null);
					ConfigCache.setUrlCache(mmsContent, MyApplicationApi.LASTEST_MMS);
				} catch (JSONException e) {
					e.printStackTrace();
					if(NewSJBFragment.this.getActivity()!=null){
						Toast.makeText(NewSJBFragment.this.getActivity(), "获取数据失败.", Toast.LENGTH_SHORT).show();
					}
				}
				// Runs after both a parsed reply and a JSONException, so the pull view leaves its
				// refreshing state either way.
				mPullRefreshWebView.onRefreshComplete();
				super.onPostExecute(result);
			}
		}
	}
}
