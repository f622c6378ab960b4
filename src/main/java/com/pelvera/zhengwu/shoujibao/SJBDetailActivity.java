/*
 * Shows one message's HTML content in a WebView and lets the user bookmark it. loadData looks for
 * the content in ConfigCache under GET_MMS with the "id" extra appended. If none is found, it
 * posts that id to GET_MMS, displays mms.mmsContent and caches it. On failure the status text
 * becomes a tap-to-retry control. The bookmark image posts the title, subTitle, id and stored user
 * number to SJB_STORE behind a progress dialog, and both back paths finish the activity, reopening
 * MainTabFrame when "isNormal" is false.
 */
package com.pelvera.zhengwu.shoujibao;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvera.zhengwu.BaseActivity;
import com.pelvera.zhengwu.MyApplicationApi;
import com.pelvera.zhengwu.R;
import com.pelvera.zhengwu.cache.ConfigCache;
import com.example.lchaobase.main.MainTabFrame;
import com.example.lchaobase.utils.PreferencesUtils;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 短信宝详细
 */
public class SJBDetailActivity extends BaseActivity{
	private FinalHttp fh = new FinalHttp();
	private WebView content;
	private View activity_indicator;
	private ProgressBar indicator_pb;
	private TextView indicator_tv;
	/**
	 * Shown by the bookmark request's onStart and cancelled by both its success and failure
	 * callbacks.
	 */
	private ProgressDialog pd;
	private ImageView mStore;
		
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sjb_detail_activity);
		pd = new ProgressDialog(this);
		
		activity_indicator = findViewById(R.id.activity_indicator);
		indicator_pb = (ProgressBar) findViewById(R.id.activity_indicator_pb);
		indicator_tv = (TextView) findViewById(R.id.activity_indicator_tv);
		
		mStore = (ImageView) findViewById(R.id.shoujibao_detail_store);
		
		// The "come" extra must be present, since equals is called on it; the bookmark button is
		// hidden only for the value "store".
		if(getIntent().getStringExtra("come").equals("store"))
			mStore.setVisibility(View.GONE);
		
		mStore.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AjaxParams params = new AjaxParams();
				params.put("Type", "mms");
				params.put("Title", getIntent().getStringExtra("title"));
				// The user number comes from the "UserInfo" preferences and defaults to an empty
				// string.
				params.put("userId", PreferencesUtils.getStringPreference(SJBDetailActivity.this, "UserInfo", "userNo", ""));
				params.put("newsId", getIntent().getStringExtra("id"));
				params.put("subContent", getIntent().getStringExtra("subTitle"));
				fh.post(MyApplicationApi.SJB_STORE, params, new AjaxCallBack<Object>() {
					
					@Override
					public void onSuccess(Object t) {
						super.onSuccess(t);
						pd.cancel();
						try {
							JSONObject jb=new JSONObject(t.toString());
							// "suc" means saved and "repeat" means already saved; any other
							// result, or a reply that fails to parse, counts as failure.
							if(jb.getString("result").equals("suc")){
								Toast.makeText(getApplicationContext(), "收藏成功", Toast.LENGTH_LONG).show();
							}else if(jb.getString("result").equals("repeat")){
								Toast.makeText(getApplicationContext(), "已收藏", Toast.LENGTH_LONG).show();
							}else {
								Toast.makeText(getApplicationContext(), "收藏失败", Toast.LENGTH_LONG).show();
							}
						}catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(getApplicationContext(), "收藏失败", Toast.LENGTH_LONG).show();
						}
					};
					
					@Override
					public void onFailure(Throwable t, String strMsg) {
						super.onFailure(t, strMsg);
						pd.cancel();
						Toast.makeText(getApplicationContext(), "收藏失败", Toast.LENGTH_LONG).show();
					}
					
					@Override
					public void onStart() {
						super.onStart();
						pd.show();
					}
					
				});
			}
		});
		
		content = (WebView) findViewById(R.id.shoujibao_webview);
		content.getSettings().setBuiltInZoomControls(true);
		
		loadData();
	}

	public void loadData() {
		// Content is cached per message under GET_MMS with the id appended; a cache hit skips both
		// the request and the loading indicator.
		String cacheConfigString = ConfigCache.getUrlCache(MyApplicationApi.GET_MMS+getIntent().getStringExtra("id"));
    	if(cacheConfigString!=null){
    		// The stored fragment is wrapped in html tags and loaded with no base URL.
    		content.loadDataWithBaseURL(null, "<html>" + cacheConfigString + "</html>", "text/html", "utf-8", null);
    		content.setVisibility(View.VISIBLE);
			activity_indicator.setVisibility(View.GONE);
    	}else{
			fh.post(MyApplicationApi.GET_MMS, new AjaxParams("id", getIntent().getStringExtra("id")), new AjaxCallBack<Object>() {
				@Override
				public void onSuccess(Object t) {
					super.onSuccess(t);
					try {
						JSONObject jb=new JSONObject(t.toString());
						String html = jb.getJSONObject("mms").getString("mmsContent");
						
						content.loadDataWithBaseURL(null, "<html>" + html + "</html>", "text/html", "utf-8", null);
						// Caching happens only after a successful parse, so a failed load leaves
						// no entry and the next loadData call requests again.
						ConfigCache.setUrlCache(html, MyApplicationApi.GET_MMS+getIntent().getStringExtra("id"));
						
						content.setVisibility(View.VISIBLE);
						activity_indicator.setVisibility(View.GONE);
					} catch (JSONException e) {
						e.printStackTrace();
						// A reply without mms.mmsContent is handled like a network failure: the
						// text becomes a retry control that calls loadData again.
						indicator_tv.setText("数据加载失败.");
						indicator_tv.setClickable(true);
						indicator_pb.setVisibility(View.GONE);
						indicator_tv.setOnClickListener(new View.OnClickListener(){

							@Override
							public void onClick(View arg0) {
								loadData();
							}
							
						});
					}
				}
				
				@Override
				public void onFailure(Throwable t, String strMsg) {
					super.onFailure(t, strMsg);
					indicator_tv.setText("数据加载失败.");
					indicator_tv.setClickable(true);
					indicator_pb.setVisibility(View.GONE);
					indicator_tv.setOnClickListener(new View.OnClickListener(){

						@Override
						public void onClick(View arg0) {
							loadData();
						}
						
					});
				}
				
				@Override
				public void onStart() {
					super.onStart();
					// Hides the WebView while a load is running; a retry resets the text, makes it
					// non-clickable and shows the progress bar again.
					content.setVisibility(View.GONE);
					activity_indicator.setVisibility(View.VISIBLE);
					indicator_pb.setVisibility(View.VISIBLE);
					indicator_tv.setText("数据加载中...");
					indicator_tv.setClickable(false);
				}
				
				@Override
				public void onLoading(long count, long current) {
					super.onLoading(count, current);
				}
			});
    	}
	}
	
	public void backPress(View v) {
		// isNormal defaults to true, so callers that omit it get a plain finish; false also starts
		// MainTabFrame with FLAG_ACTIVITY_CLEAR_TOP, which removes activities above an existing
		// instance of it.
		if(getIntent().getBooleanExtra("isNormal", true)){
			finish();
		}else {
			finish();
			Intent in = new Intent(this,MainTabFrame.class);
			in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(in);
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// super.onBackPressed finishes the activity first; the same isNormal check as in backPress
		// then decides whether MainTabFrame is started.
		if(!getIntent().getBooleanExtra("isNormal", true)){
			Intent in = new Intent(this,MainTabFrame.class);
			in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(in);
		}
	}

}
