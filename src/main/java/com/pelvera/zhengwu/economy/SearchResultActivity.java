/*
 * Reads type, typeName and date from the launching intent and shows them in the title. It posts
 * type and date to ECONOMY_SEARCH and shows the reply's "result" field as HTML. A progress dialog
 * shows when the request starts and is cancelled on success or failure, and each failure shows a
 * "data load failed" toast.
 */
package com.pelvera.zhengwu.economy;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvera.zhengwu.MyApplicationApi;
import com.pelvera.zhengwu.R;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultActivity extends Activity {

	private FinalHttp fh = new FinalHttp();
	private TextView title;
	private TextView content;
	private ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.economy_search_result_activity);

		title = (TextView) findViewById(R.id.economy_search_result_title);
		// Title reads 查询 + date + 的 + typeName, with the date as the eight-digit string from the
		// search screen.
		title.setText("查询" + getIntent().getStringExtra("date") + "的" + getIntent().getStringExtra("typeName"));

		content = (TextView) findViewById(R.id.economy_search_result_content);

		pd = new ProgressDialog(SearchResultActivity.this);

		AjaxParams param = new AjaxParams();
		param.put("type", getIntent().getStringExtra("type"));
		param.put("date", getIntent().getStringExtra("date"));

		// The request starts during onCreate; its callbacks update the views found above.
		fh.post(MyApplicationApi.ECONOMY_SEARCH, param, new AjaxCallBack<Object>() {

			@Override
			public void onFailure(Throwable t, String strMsg) {
				super.onFailure(t, strMsg);

				pd.cancel();
				Toast.makeText(getApplicationContext(), "数据加载失败", Toast.LENGTH_LONG).show();
			}

			@Override
			public void onStart() {
				super.onStart();
				pd.show();
			}

			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);

				pd.cancel();

				JSONObject json;
				try {
					json = new JSONObject(t.toString());
					// The result text is HTML, so its markup is rendered rather than shown raw. A
					// missing "result" key falls to the catch and gives the failure toast.
					content.setText(Html.fromHtml(json.getString("result")));
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), "数据加载失败", Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	// 点击返回按钮
	public void backPress(View v) {
		finish();
	}
}
