/*
 * Hosts a four-tab pager for one meeting, with the meeting id taken from the Intent extra "id".
 * onCreate builds the summary, agenda, member and file fragments and gives each the same argument
 * Bundle. It stores them in data, which the inner adapter serves by position beside a fixed title
 * array. Back navigation also checks the "isNormal" extra: when it is false, leaving the screen
 * brings MainTabFrame to the front with FLAG_ACTIVITY_CLEAR_TOP.
 */
package com.pelvera.zhengwu.meetingAssis;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.astuetz.PagerSlidingTabStrip;
import com.pelvera.zhengwu.R;
import com.example.lchaobase.main.MainTabFrame;

import java.util.ArrayList;

public class MeetingDetailActivity extends FragmentActivity {
	private String meetingID;
	 
    private PagerSlidingTabStrip tabs;
    private ViewPager pager;
    private MyPagerAdapter adapter;
    /**
     * Indexed by pager position, so its order must match TITLES. It is filled after setAdapter, so
     * it has to be complete before the pager first asks for a page.
     */
    private ArrayList<Fragment> data = new ArrayList<Fragment>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.metting_detail_activity);
		
        tabs = ( PagerSlidingTabStrip)findViewById(R.id.tabs);
        pager = (ViewPager)findViewById(R.id.pager);

        adapter = new MyPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);
            
        tabs.setViewPager(pager);
        
        meetingID = getIntent().getStringExtra("id");
    
        // One Bundle is shared by all four fragments, and each reads the "id" string from it.
        Bundle args = new Bundle();
        args.putString("id", meetingID);
        
    	MeetingSummaryFragment summary = MeetingSummaryFragment.newInstance(0);
    	summary.setArguments(args);
    	data.add(summary);

    	MeetingAgendaFragment agenda = MeetingAgendaFragment.newInstance(0);
    	agenda.setArguments(args);
    	data.add(agenda);
    	
    	MeetingMemberFragment members = MeetingMemberFragment.newInstance(0);
    	members.setArguments(args);
    	data.add(members);
    	
    	MeetingDownloadFragment files = MeetingDownloadFragment.newInstance(0);
    	files.setArguments(args);
    	data.add(files);
	}

	public void backPress(View v) {
		// A missing extra counts as true, so plain launches just finish.
		if(getIntent().getBooleanExtra("isNormal", true))
		{
			finish();
		}
		else{
			finish();
			Intent in = new Intent(this, MainTabFrame.class);
			in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(in);
		}
	}
	
	@Override
	public void onBackPressed() {
		// super finishes this Activity first. The main screen is then started only when "isNormal"
		// was passed as false.
		super.onBackPressed();
		if(!getIntent().getBooleanExtra("isNormal", true)){
			Intent in = new Intent(this, MainTabFrame.class);
			in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(in);
		}
	}

    private class MyPagerAdapter extends FragmentPagerAdapter {
        private final String[] TITLES = { "会议概要", "会议议程", "领导和嘉宾","会议资料" };
 
        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }
 
        @Override
        public CharSequence getPageTitle(int position) {
            // Positions 0 to 3 line up with the fragments added in onCreate, e.g. position 3 is
            // the files tab.
            return TITLES[position];
        }
 
        @Override
        public int getCount() {
            return TITLES.length;
        }

        @Override
        public Fragment getItem(int position) {
            return data.get(position);
        }

    }
    
    public void wpsDownload(View v){
		// Opens a fixed web address in whatever app handles ACTION_VIEW.
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse("http://m.baidu.com/app?action=search&uid=YOUR_UID&from=0&ssid=0&bd_page_type=1&pu=at@1,gt@111111_0_0#word=wps&f=app@search@input"));
		startActivity(i);
	}
}
