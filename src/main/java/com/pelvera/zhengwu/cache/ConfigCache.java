/*
 * Keeps server responses as text files in MyApplication.mSdcardDataDir, one per URL, named through
 * StringUtils.replaceUrlWithPlus. setUrlCache writes a file, and getUrlCache returns it only while
 * it is younger than a timeout chosen by MyApplication.mNetWorkState.
 */
package com.pelvera.zhengwu.cache;

import android.os.Environment;
import android.util.Log;

import com.pelvera.zhengwu.MyApplication;
import com.example.lchaobase.utils.FileUtils;
import com.example.lchaobase.utils.StringUtils;

import java.io.File;
import java.io.IOException;

public class ConfigCache {
	private static final String TAG=ConfigCache.class.getName();

	// 最大5分钟。
	public final static int CONFIG_CACHE_WIFI_TIMEOUT = 5 * 60 * 1000;

	// 最大10分钟。
	public final static int CONFIG_CACHE_MOBILE_TIMEOUT = 10 * 60 * 1000;

	public static String getUrlCache(String url) {
		if (url == null) {
			return null;
		}
		String cacheData = null;
		File f = new File(MyApplication.mSdcardDataDir + "/"
				+ StringUtils.replaceUrlWithPlus(url));
		if (f.exists() && f.isFile()) {
			// Age of the file in milliseconds; it is negative if the file's modification time is
			// later than now.
			long expiredTime = System.currentTimeMillis() - f.lastModified();
			Log.d(TAG, f.getAbsolutePath() + " expiredTime:"
					+ (expiredTime / 1000 / 60) + "min");
			// 缓存文件时间晚于当前时间时视为失效
			if (MyApplication.mNetWorkState != 0
					&& expiredTime < 0) {
			} else if (MyApplication.mNetWorkState == 1
					&& expiredTime > CONFIG_CACHE_WIFI_TIMEOUT) {
			} else if (MyApplication.mNetWorkState == 2
					&& expiredTime > CONFIG_CACHE_MOBILE_TIMEOUT) {
			} else {
				// The empty branches above leave cacheData null. For example, with state 1 a file
				// 6 minutes old (360000 > 300000 ms) gives null, while with state 2 it is returned
				// until 10 minutes. State 0 accepts any age.
				try {
					cacheData = FileUtils.readTextFile(f);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return cacheData;
	}

	public static void setUrlCache(String data, String url) {
		// Without a data directory nothing is written, so getUrlCache keeps returning null.
		if (MyApplication.mSdcardDataDir != null) {
			File dir = new File(MyApplication.mSdcardDataDir);
			if (!dir.exists()
					&& android.os.Environment.getExternalStorageState().equals(
							android.os.Environment.MEDIA_MOUNTED)) {
				dir.mkdirs();
			}
			File f = new File(MyApplication.mSdcardDataDir + "/"
					+ StringUtils.replaceUrlWithPlus(url));
			try {
				// Write errors are logged and swallowed, so the caller never learns the cache was
				// not saved.
				FileUtils.writeTextFile(f, data);
			} catch (IOException e) {
				Log.d(TAG, "write " + f.getAbsolutePath() + " data failed!");
				e.printStackTrace();
			}catch (Exception e){
				e.printStackTrace();
			}
		}
	}

}
