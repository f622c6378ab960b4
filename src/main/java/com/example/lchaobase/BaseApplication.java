package com.example.lchaobase;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app: sets up its environment, then the tabs of MainTabFrame.
 */
public abstract class BaseApplication extends Application {
	public static String mAppName;
	/** 0 no network, 1 wifi, 2 mobile. */
	public static int mNetWorkState;
	public static String mDownloadPath;
	public static String mVersionName;

	/** One entry a tab of MainTabFrame: the activity it shows and its normal and pressed icons. */
	public List<Class<? extends Activity>> mTabActivitys = new ArrayList<Class<? extends Activity>>();
	/**
	 * Index-aligned with mTabActivitys: the i-th tab reads the i-th image of both lists, so all
	 * three lists need the same size.
	 */
	public List<Integer> mTabNormalImages = new ArrayList<Integer>();
	/**
	 * A tab's pressed image replaces its normal one while that tab is chosen.
	 */
	public List<Integer> mTabPressImages = new ArrayList<Integer>();

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			mVersionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			mVersionName = "";
		}
		// initEnv runs after mVersionName is set and before fillTabs, so both may read the version
		// name.
		initEnv();
		fillTabs();
	}

	public abstract void initEnv();

	public abstract void fillTabs();

	public abstract void exitApp(Context context);
}
