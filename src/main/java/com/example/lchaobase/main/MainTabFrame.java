/*
 * Builds a tab bar with one ImageView for each activity class in BaseApplication.mTabActivitys,
 * then shows the chosen tab's activity inside the container. onCreate reads three parallel lists
 * of the application: the activity classes and the normal and pressed icons. These lists must be
 * filled, at matching indexes, before this activity starts. selectTab then sets every icon, slides
 * the tab_bg indicator under the chosen tab and embeds that tab's activity through the local
 * activity manager.
 */
package com.example.lchaobase.main;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.example.lchaobase.BaseApplication;
import com.example.lchaobase.R;

/**
 * The frame opened after login: one tab a BaseApplication.mTabActivitys entry; the chosen tab's
 * activity runs embedded in main_container, its icon pressed and tab_bg under it.
 */
public class MainTabFrame extends ActivityGroup {
	private BaseApplication app;
	private FrameLayout container;
	private LinearLayout tabBar;
	private ImageView moveImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_tab_frame);
		app = (BaseApplication) getApplication();
		container = (FrameLayout) findViewById(R.id.main_container);
		tabBar = (LinearLayout) findViewById(R.id.main_tab);
		moveImage = (ImageView) findViewById(R.id.main_tab_image_move);
		for (int i = 0; i < app.mTabActivitys.size(); i++) {
			final int index = i;
			ImageView tab = new ImageView(this);
			tab.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectTab(index);
				}
			});
			// A width of 0 with a weight of 1 gives each tab an equal share of the bar.
			tabBar.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
		}
		selectTab(0);
	}

	public void selectTab(int index) {
		for (int i = 0; i < tabBar.getChildCount(); i++) {
			((ImageView) tabBar.getChildAt(i)).setImageResource(i == index ? app.mTabPressImages.get(i)
					: app.mTabNormalImages.get(i));
		}
		// The indicator's width and offset come from the full screen width. With a 1080-pixel
		// screen and 4 tabs, each tab is 270 pixels wide, and index 2 moves the indicator to x =
		// 540.
		int tabWidth = getResources().getDisplayMetrics().widthPixels / tabBar.getChildCount();
		moveImage.getLayoutParams().width = tabWidth;
		moveImage.setTranslationX(index * tabWidth);
		moveImage.requestLayout();
		Intent intent = new Intent(this, app.mTabActivitys.get(index));
		// The id "tab" + index is fixed for each tab, so the manager can find the activity it
		// already started for that tab.
		View tabView = getLocalActivityManager().startActivity("tab" + index, intent).getDecorView();
		// Only the chosen tab's window stays in the container.
		container.removeAllViews();
		container.addView(tabView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
	}
}
