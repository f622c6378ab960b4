/*
 * Fills the shared pager and tab-strip layout with two news fragments, each created with its page
 * index. The titles and the fragments pair up by position.
 */
package com.pelvera.zhengwu.business;

import android.os.Bundle;

import com.pelvera.zhengwu.PagerTabActivity;
import com.pelvera.zhengwu.R;

/** The business news tab. */
public class BusinessTabActivity extends PagerTabActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPages(R.layout.tab_business_activity, new String[] { "安邦资讯", "外媒资讯" },
				AnbangFragment.newInstance(0), WaimeiFragment.newInstance(1));
	}
}
