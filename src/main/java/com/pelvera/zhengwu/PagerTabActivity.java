package com.pelvera.zhengwu;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.astuetz.PagerSlidingTabStrip;

/**
 * A screen of fragment pages under a tab strip, built like EconomyTabActivity: its layout holds
 * the strip "tabs" and the pager "pager".
 */
public abstract class PagerTabActivity extends FragmentActivity {

	/**
	 * Titles and pages pair by position. There must be at least as many titles as pages, or
	 * getPageTitle reads past the array.
	 */
	protected void setPages(int layout, final String[] titles, final Fragment... pages) {
		setContentView(layout);
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		// The adapter is set before the strip below is bound to the pager, which reads its pages
		// and titles.
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public CharSequence getPageTitle(int position) {
				return titles[position];
			}

			@Override
			public int getCount() {
				return pages.length;
			}

			@Override
			public Fragment getItem(int position) {
				return pages[position];
			}
		});
		((PagerSlidingTabStrip) findViewById(R.id.tabs)).setViewPager(pager);
	}

	/** A tab of the main frame: back leaves the app, as EconomyTabActivity's does. */
	@Override
	public void onBackPressed() {
		// This screen finishes itself, because it extends FragmentActivity and not BaseActivity,
		// which is the class that registers with MyApplication.
		finish();
		((MyApplication) getApplication()).exit();
	}
}
