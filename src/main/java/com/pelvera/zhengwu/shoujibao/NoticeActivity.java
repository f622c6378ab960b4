package com.pelvera.zhengwu.shoujibao;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.pelvera.zhengwu.PagerTabActivity;
import com.pelvera.zhengwu.R;

/** The notices tab: the notices received and those published. */
public class NoticeActivity extends PagerTabActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Two titles for two pages: received notices first, published notices second.
		setPages(R.layout.notice_activity, new String[] { "收到的通知", "已发的通知" },
				NoticeReceivedFragment.newInstance(0), NoticePublishedFragment.newInstance(1));
	}

	/** A new notice: the editor with no id, title or content. */
	public void newNotice(View v) {
		// All three extras are always put, so the editor never finds them absent.
		startActivity(new Intent(this, NoticeNewActivity.class).putExtra("id", "").putExtra("title", "")
				.putExtra("content", ""));
	}
}
