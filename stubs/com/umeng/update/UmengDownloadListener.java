/* Stand-in for the Umeng update service's download listener (see UmengUpdateAgent). */
package com.umeng.update;

public interface UmengDownloadListener {
	void OnDownloadEnd(int result);
}
