/*
 * Sets up the application: the five tabs for the base class, the push library, cache directories
 * and the initial network state. initEnv decides the storage paths from whether external storage
 * is mounted. The application also keeps a list of activities so exit can finish them all, and
 * lazily creates one shared HttpUtils.
 */
package com.pelvera.zhengwu;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.pelvera.zhengwu.business.BusinessTabActivity;
import com.pelvera.zhengwu.economy.EconomyTabActivity;
import com.pelvera.zhengwu.meetingAssis.MeetingTabActivity;
import com.pelvera.zhengwu.shoujibao.NoticeActivity;
import com.pelvera.zhengwu.shoujibao.ShoujibaoTabActivity;
import com.example.lchaobase.BaseApplication;
import com.example.lchaobase.utils.NetworkUtils;
import com.lidroid.xutils.HttpUtils;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class MyApplication extends BaseApplication {
	public static String mSdcardDataDir;
	public static String mSdcardImageDir;
	public static String SOURCE_ID;
	/** The portal server's host, the system property portal.host where it is set. */
	public static String mHost = System.getProperty("portal.host", "203.0.113.10");
	/**
	 * Built once when the class is initialised, so later changes to mHost do not update it.
	 */
	public static String mDomain = "http://" + mHost + "/portalwap/";
	private static HttpUtils httpUtils;
	private List<Activity> activityList = new LinkedList<Activity>();


	@Override
	public void fillTabs() {
		// The three lists are filled in the same order, so index i in each describes one tab;
		// adding a tab needs an entry in all three.
		mTabActivitys.add(ShoujibaoTabActivity.class);
		mTabActivitys.add(NoticeActivity.class);
		mTabActivitys.add(MeetingTabActivity.class);
		mTabActivitys.add(EconomyTabActivity.class);
		mTabActivitys.add(BusinessTabActivity.class);
		mTabNormalImages.add(R.drawable.shoujibao);
		mTabNormalImages.add(R.drawable.notice);
		mTabNormalImages.add(R.drawable.metting);
		mTabNormalImages.add(R.drawable.ecnomy);
		mTabNormalImages.add(R.drawable.business);
		mTabPressImages.add(R.drawable.shoujibao_high);
		mTabPressImages.add(R.drawable.notice_high);
		mTabPressImages.add(R.drawable.metting_high);
		mTabPressImages.add(R.drawable.ecnomy_high);
		mTabPressImages.add(R.drawable.business_high);
	}

	@Override
	public void initEnv() {
		JPushInterface.setDebugMode(true); 
		JPushInterface.init(this); 
		mAppName = "portal.zhengwu";
		// mSdcardDataDir is set only if the directory exists or mkdirs succeeds, otherwise it
		// stays unset. Without external storage only the image directory is set, under the app
		// cache.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File file = new File(Environment.getExternalStorageDirectory()
					.getPath() + "/" + MyApplication.mAppName + "/dataCache/");
			Log.e("TAG", "file---"+file);
			if (!file.exists()) {
				if (file.mkdirs()) {
					mSdcardDataDir = file.getAbsolutePath();
				}
			} else {
				mSdcardDataDir = file.getAbsolutePath();
			}
			mSdcardImageDir = Environment.getExternalStorageDirectory()
					.getPath() + "/" + MyApplication.mAppName + "/imageCache/";
			mDownloadPath = "/" + MyApplication.mAppName + "/download";
		} else {
			mSdcardImageDir = getCacheDir().getAbsolutePath() + "/"
					+ MyApplication.mAppName + "/imageCache/";
		}
		// LoginActivity reads this value, and 0 blocks its network actions.
		mNetWorkState = NetworkUtils.getNetworkState(this);

	}
	
	
	public void addActivity(Activity activity){  
        activityList.add(activity);  
    }  
  
    /**
     * Finishes every activity registered through addActivity, then ends the process.
     */
    public void exit(){  
        for(Activity activity:activityList){  
            activity.finish();  
        }
        System.exit(0); 
    }  

	@Override
	public void exitApp(Context context) {
	}

	/**
	 * Created on first use and shared, with a timeout of 50 * 1000 = 50,000 ms.
	 */
	public static HttpUtils getHttpUtils() {
		if (httpUtils == null) {
			httpUtils = new HttpUtils(50 * 1000);
		}
		return httpUtils;
	}

}
