/*
 * Shows one news article in a WebView loaded from BUSINESS_NEWS_DETAILS plus the newsId extra,
 * under the bannerTitle extra as heading. A store button posts the article's title, newsId and
 * newsDate extras, plus the userNo preference, to SJB_STORE. A progress dialog shows while the
 * post runs, and a toast then reports the server's "result" field.
 */
package com.pelvera.zhengwu.business;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvera.zhengwu.MyApplicationApi;
import com.pelvera.zhengwu.R;
import com.example.lchaobase.utils.PreferencesUtils;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsDetailActivity extends Activity {
	private String mUrl;
	private WebView newsContent;
	private TextView bannerText;
	private ImageView mStore;
	private ProgressDialog pd;
	private FinalHttp fh = new FinalHttp();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_detail);
		 pd = new ProgressDialog(this);
		bannerText = (TextView) findViewById(R.id.tabs_title_textview);
		bannerText.setText(getIntent().getStringExtra("bannerTitle"));
		newsContent = (WebView) findViewById(R.id.newsDetail_webView);
		WebSettings webSettings = newsContent.getSettings();
		// JavaScript is enabled because the article page is rendered as loaded from the server
		// URL.
		webSettings.setMinimumFontSize(16);
		webSettings.setJavaScriptEnabled(true);
		newsContent.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		mUrl = MyApplicationApi.BUSINESS_NEWS_DETAILS
				+ getIntent().getStringExtra("newsId");
		newsContent.loadUrl(mUrl);
		mStore = (ImageView) findViewById(R.id.newsDetail_store);
		// Callers must supply the come extra; without it getStringExtra gives null and equals
		// throws. Opening from "store" hides the button.
		if(getIntent().getStringExtra("come").equals("store")){
			mStore.setVisibility(View.GONE);
		}
		mStore.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				AjaxParams params = new AjaxParams();
				params.put("Type", "news");
				params.put("Title", getIntent().getStringExtra("title"));
				// The user number comes from the UserInfo preferences, with an empty string when
				// it is not set.
				params.put("userId",PreferencesUtils.getStringPreference(NewsDetailActivity.this, "UserInfo", "userNo",""));
				params.put("newsId", getIntent().getStringExtra("newsId"));
				params.put("newsDate", getIntent().getStringExtra("newsDate"));
				fh.post(MyApplicationApi.SJB_STORE, params, new AjaxCallBack<Object>() {

					@Override
					public void onFailure(Throwable t, String strMsg) {
						super.onFailure(t, strMsg);
						pd.cancel();
						Toast.makeText(getApplicationContext(), "收藏失败", Toast.LENGTH_LONG)
						.show();
					}

					@Override
					public void onStart() {
						super.onStart();
						// The dialog shown here is cancelled in both onFailure and onSuccess.
						pd.show();
					}

					@Override
					public void onSuccess(Object t) {
						super.onSuccess(t);
						pd.cancel();
						try {
							// "suc" means stored and "repeat" means already stored; any other
							// value, or a body that is not JSON, gives the failure toast.
							JSONObject jb = new JSONObject(t.toString());
							if(jb.getString("result").equals("suc")){
								Toast.makeText(getApplicationContext(), "收藏成功", Toast.LENGTH_LONG)
								.show();
							}else{
								if(jb.getString("result").equals("repeat")){
									Toast.makeText(getApplicationContext(), "已收藏", Toast.LENGTH_LONG)
									.show();
								}else{
									Toast.makeText(getApplicationContext(), "收藏失败", Toast.LENGTH_LONG)
									.show();
								}
							
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(getApplicationContext(), "收藏失败", Toast.LENGTH_LONG)
							.show();
						}
					}

				});
			}
			
		});
	}

	public void backPress(View v) {
		finish();
	}

}
