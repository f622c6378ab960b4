/*
 * Shows one page of kept news under the tab strip, with a single title for its one fragment.
 */
package com.pelvera.zhengwu.settings;

import android.os.Bundle;
import android.view.View;

import com.pelvera.zhengwu.PagerTabActivity;
import com.pelvera.zhengwu.R;

/** The news favourites. */
public class MyStoreActivity extends PagerTabActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPages(R.layout.my_store_activity, new String[] { "新闻收藏" }, StoreNewsFragment.newInstance(0));
	}

	/**
	 * Replaces PagerTabActivity's back handling, which also exits the app, so back here only
	 * closes this screen. backPress does the same for a view's click.
	 */
	@Override
	public void onBackPressed() {
		finish();
	}

	public void backPress(View v) {
		finish();
	}
}
