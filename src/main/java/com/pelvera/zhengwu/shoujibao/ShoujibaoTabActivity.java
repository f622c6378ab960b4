/*
 * Shows two newspaper pages in the shared pager layout, plus a click handler that opens
 * SearchSJBActivity.
 */
package com.pelvera.zhengwu.shoujibao;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.pelvera.zhengwu.PagerTabActivity;
import com.pelvera.zhengwu.R;

/** The mobile newspaper tab: the latest issue and the past ones. */
public class ShoujibaoTabActivity extends PagerTabActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPages(R.layout.tab_shoujibao_activity, new String[] { "最新一期", "往期回顾" },
				NewSJBFragment.newInstance(0), OldSJBFragment.newInstance(1));
	}

	/**
	 * Public, with a single View parameter, the form that a layout's onClick attribute calls.
	 */
	public void search(View v) {
		startActivity(new Intent(this, SearchSJBActivity.class));
	}
}
