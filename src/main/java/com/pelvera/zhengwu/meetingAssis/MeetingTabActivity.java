/*
 * Builds a three-page pager through PagerTabActivity.setPages. The titles and fragments pair up by
 * position, and each fragment's newInstance argument is its page index, 0 to 2.
 */
package com.pelvera.zhengwu.meetingAssis;

import android.os.Bundle;

import com.pelvera.zhengwu.PagerTabActivity;
import com.pelvera.zhengwu.R;

/** The meetings tab: my meetings, past meetings and those published. */
public class MeetingTabActivity extends PagerTabActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPages(R.layout.tab_mettingassist_activity, new String[] { "我的会议", "历史会议", "已发会议" },
				MeetingMyFragment.newInstance(0), MeetingOldFragment.newInstance(1),
				MeetingPublishedFragment.newInstance(2));
	}
}
