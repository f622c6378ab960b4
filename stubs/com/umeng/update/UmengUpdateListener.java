/* Stand-in for the Umeng update service's listener (see UmengUpdateAgent). */
package com.umeng.update;

public interface UmengUpdateListener {
	void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
