package com.pelvera.zhengwu;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.example.lchaobase.utils.PreferencesUtils;

/**
 * The feature guide: its pages, and on the last one a button that ends it. Opened with isNormal
 * "true" on the first start, where ending it marks the first start done and opens the login;
 * with "false" from settings, where it only closes.
 */
public class GuideActivity extends BaseActivity {
	private static final int[] PAGES = { R.drawable.guide_1, R.drawable.guide_2, R.drawable.guide_3 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide_activity);
		final View start = findViewById(R.id.guide_start);
		ViewPager pager = (ViewPager) findViewById(R.id.guide_pager);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return PAGES.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Each page object is its ImageView itself.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView page = new ImageView(GuideActivity.this);
				page.setScaleType(ImageView.ScaleType.FIT_XY);
				page.setImageResource(PAGES[position]);
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// Removes a page view that the pager no longer keeps.
				container.removeView((View) object);
			}
		});
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// The start button shows only on the last page: with three pages, position 2.
				start.setVisibility(position == PAGES.length - 1 ? View.VISIBLE : View.GONE);
			}
		});
	}

	public void startUse(View v) {
		// isNormal is compared as a string, so a missing extra acts like "false". From settings,
		// finish alone returns to the caller.
		if ("true".equals(getIntent().getStringExtra("isNormal"))) {
			// "false" under firstCome in UserInfo marks the first start done.
			PreferencesUtils.setStringPreferences(this, "UserInfo", "firstCome", "false");
			startActivity(new Intent(this, LoginActivity.class));
		}
		finish();
	}
}
