/*
 * Watches the SMS store and, on each change, reads the newest message; if it is from the expected
 * sender and holds the password phrase, it extracts the code and posts it as message 200 to the
 * given handler.
 */
package com.pelvera.zhengwu;

import android.app.Activity;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

public class SmsReceiver extends ContentObserver {

	private Handler mHandler;
	private Activity activity;

	public SmsReceiver(Handler handler, Activity activity) {
		super(handler);
		mHandler = handler;
		this.activity = activity;
	}

	@Override
	public void onChange(boolean selfChange) {
		// 读取最新一条短信，若来自指定号码则取出其中的密码
		Uri uri = Uri.parse("content://sms");
		String projection[] = new String[] { "address", "body" };
		Cursor cursor = activity.getContentResolver().query(uri, projection,
				null, null, "date desc");
		if (cursor.moveToFirst()) {
			int phoneNumberColumn = cursor.getColumnIndex("address");
			int smsbodyColumn = cursor.getColumnIndex("body");
			String address = cursor.getString(phoneNumberColumn);
			String smsbody = cursor.getString(smsbodyColumn);
			if ("12312".equals(address)) {
				if (smsbody.contains("你的手机政务密码是")) {
					int markerIndex = smsbody.indexOf("密码是");
					Message mMessage = Message.obtain();
					mMessage.what = 200;
					// Six characters start four past the marker, which is three characters long,
					// so one separator is skipped; e.g. a marker at index 10 gives characters 14
					// to 19.
					String code = smsbody.substring(markerIndex + 4, markerIndex + 10);
					mMessage.obj = code;
					mHandler.sendMessage(mMessage);
				}
			}
		}
		cursor.close();
		super.onChange(selfChange);
	}
}
