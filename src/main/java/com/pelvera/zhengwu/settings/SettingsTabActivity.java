/*
 * Builds the settings tab: a table of seven tappable rows, a version label, a logout button and a
 * notification checkbox. onCreate inflates the layout, then createList fills the table and also
 * inflates the separate row that supplies cbNotify, so the checkbox listener can only be attached
 * after createList returns. Row taps reach CustomClickListener as an index and open other screens
 * or start an update check whose outcome arrives in updateListener. Logout asks for confirmation,
 * calls the JPush setAlias, stores autoLogin as false and returns to the login screen.
 */
package com.pelvera.zhengwu.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import br.com.dina.ui.model.ViewItem;
import br.com.dina.ui.widget.UIButton;
import br.com.dina.ui.widget.UITableView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.pelvera.zbar.scan.WelcomeActivity;
import com.pelvera.zhengwu.BaseActivity;
import com.pelvera.zhengwu.GuideActivity;
import com.pelvera.zhengwu.LoginActivity;
import com.pelvera.zhengwu.R;
import com.example.lchaobase.BaseApplication;
import com.example.lchaobase.utils.PreferencesUtils;
import com.umeng.update.UmengDownloadListener;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.util.Set;

/**
 * 设置页面
 */
public class SettingsTabActivity extends BaseActivity {
	
	/**
	 * Filled by createList; the rows only appear after commit is called in onCreate.
	 */
	private UITableView tableView;
	private UIButton logoutBT;
	private TextView versionName;
	/**
	 * Assigned inside createList from a separately inflated layout, so it stays null until
	 * createList has run.
	 */
	private CheckBox cbNotify;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.tab_settings_activity);
		tableView = (UITableView) findViewById(R.id.tableView);
		versionName = (TextView) findViewById(R.id.tab_settings_versionName);
		// Read once from the static BaseApplication.mVersionName when the screen is created.
		versionName.setText(BaseApplication.mVersionName);
		logoutBT = (UIButton) findViewById(R.id.tab_settings_UIButton_logout);
		logoutBT.addClickListener(new UIButton.ClickListener() {
			
			@Override
			public void onClick(View view) {
				logout(view);
				
			}
		});
	
		// createList must come before the checkbox listener below, because createList is what
		// assigns cbNotify; commit then renders the rows added so far.
		createList();
		tableView.commit();
		cbNotify.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Only a toast is shown for the new state; nothing is saved, so the choice is lost
				// when the activity is recreated.
				if (isChecked) {
					Toast.makeText(getApplicationContext(), "选中", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplicationContext(), "未选中", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
	}

	private void createList() {
		
		// One listener serves the whole table and receives the tapped row's index rather than the
		// row itself.
		CustomClickListener listener = new CustomClickListener();
		
		this.tableView.setClickListener(listener);
		
		// Rows are matched by position in CustomClickListener, so the order of these addBasicItem
		// calls must stay in step with its switch cases 0 to 6.
		tableView.addBasicItem(R.drawable.tab_settings_store, "我的收藏",null);
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout settingsView = ( RelativeLayout ) inflater.inflate(R.layout.settings_custom_notify, null);	
		// cbNotify is found in this inflated layout, not in the activity's content view, which is
		// why findViewById on the activity is not used here.
		cbNotify = (CheckBox) settingsView.findViewById(R.id.setting_checkbox_notify);
		ViewItem settingsCustomView = new ViewItem(settingsView);
		settingsCustomView.setClickable(true);
		
		tableView.addBasicItem(R.drawable.tab_settings_custom_data, "自定义经济数据", null);
		
		tableView.addBasicItem(R.drawable.tab_settings_password, "修改密码", null);
		tableView.addBasicItem(R.drawable.tab_settings_update, "新版本检测", null);
		
		tableView.addBasicItem(R.drawable.tab_settings_guide, "功能引导", null);
		
		tableView.addBasicItem(R.drawable.tab_settings_custom_data, "会展扫码", null);
		
		tableView.addBasicItem(R.drawable.tab_settings_feedback, "意见反馈", null);

	}

	private class CustomClickListener implements UITableView.ClickListener {

		@Override
		public void onClick(int index) {

			// The index is the row's insertion position, e.g. index 3 is the fourth addBasicItem
			// call, 新版本检测, which starts the update check; any index outside 0 to 6 falls to
			// default and does nothing.
			switch (index) {
			case 0:
				Intent storeIn = new Intent(SettingsTabActivity.this, MyStoreActivity.class);
				startActivity(storeIn);
				break;
			case 1:
				Intent customDataIn = new Intent(SettingsTabActivity.this, SettingsCustomDataActivity.class);
				startActivity(customDataIn);
				
				break;
			case 2:
				Intent changePwIn = new Intent(SettingsTabActivity.this, SettingsChangePWAty.class);
				startActivity(changePwIn);
				
				break;
			case 3:
				// The update check is started after the listener and popup settings below are
				// applied.
				UmengUpdateAgent.setUpdateOnlyWifi(false);
				UmengUpdateAgent.setUpdateAutoPopup(false);
				UmengUpdateAgent.setUpdateListener(updateListener);
				UmengUpdateAgent.setOnDownloadListener(new UmengDownloadListener() {
					
					@Override
					public void OnDownloadEnd(int result) {
						
						// Shows the raw result code passed by the update library once a download
						// ends.
						Toast.makeText(getApplicationContext(), "download result : " + result, Toast.LENGTH_SHORT).show();
					}
				});
				// The check runs against getParent() rather than this activity, and its answer
				// comes back through updateListener.
				UmengUpdateAgent.update(getParent());
				break;
			case 4:
				Intent guideIn = new Intent(SettingsTabActivity.this, GuideActivity.class);
				// Sent as the String "false", not as a boolean extra.
				guideIn.putExtra("isNormal", "false");
				startActivity(guideIn);
				
				break;
			case 5:
				Intent scanIn = new Intent(SettingsTabActivity.this, WelcomeActivity.class);
				startActivity(scanIn);
				break;
			case 6:
				Intent feedbackIn = new Intent(SettingsTabActivity.this, SettingsFeedbackActivity.class);
				startActivity(feedbackIn);
				break;
			default:
				break;
				
			}
		}
	}
	
	
	public void backPress (View v) {
		finish();
	}
	
	/**
	 * The dialog text includes userName from the UserInfo preferences, or an empty name when none
	 * is stored. The button labelled 取消 is the positive one and only closes the dialog; the one
	 * labelled 确认 is the negative one and performs the logout.
	 */
	public void logout (View v) {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setIcon(android.R.drawable.ic_menu_help)
		.setTitle("退出当前账号")
		.setMessage("用户:"+PreferencesUtils.getStringPreference(this, "UserInfo", "userName", "")+"  确定退出？")
		.setPositiveButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		})
		.setNegativeButton("确认", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int id) {
				
				// The alias callback runs asynchronously and the login screen below is started
				// without waiting for it, so its toast can appear after the screen has changed;
				// responseCode 0 is the only value treated as success.
				JPushInterface.setAlias(getApplicationContext(), "", new TagAliasCallback() {

					@Override
					public void gotResult(int responseCode, String alias,Set<String> arg2) {

						if (responseCode == 0) {
							Toast.makeText(getApplicationContext(), "Set alias success, alias = " + alias,
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(getApplicationContext(), "Failed with errorCode = " + responseCode, Toast.LENGTH_SHORT).show();
						}
						
					}
					
				});
				//显示登陆页面
				Intent loginIn = new Intent(SettingsTabActivity.this, LoginActivity.class);
				
				// Written before starting LoginActivity, so the UserInfo preferences already hold
				// autoLogin "false" when the next screen reads them.
				PreferencesUtils.setStringPreferences(SettingsTabActivity.this, "UserInfo", "autoLogin", "false");
				
	            // With FLAG_ACTIVITY_CLEAR_TOP, if a LoginActivity is already in the task, the
	            // activities above it are finished instead of a second copy being stacked.
	            loginIn.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
	            startActivity(loginIn);
			}
		});
		alertBuilder.create().show();
	}
	
    /**
     * Created as a field initialiser, so it already exists when row 3 registers it with
     * UmengUpdateAgent.
     */
    UmengUpdateListener updateListener = new UmengUpdateListener() {
        @Override
        public void onUpdateReturned(int updateStatus,UpdateResponse updateInfo) {
            // Status values other than 0 to 4 match no case and are ignored silently.
            switch (updateStatus) {
            case 0: // has update
                UmengUpdateAgent.showUpdateDialog(SettingsTabActivity.this, updateInfo);
                break;
            case 1: // has no update
                Toast.makeText(getApplicationContext(), "已是最新版本", Toast.LENGTH_SHORT).show();
                break;
            case 2: // none wifi
                Toast.makeText(getApplicationContext(), "没有wifi连接， 只在wifi下更新", Toast.LENGTH_SHORT).show();
                break;
            case 3: // time out
                Toast.makeText(getApplicationContext(), "超时", Toast.LENGTH_SHORT).show();
                break;
            case 4: 
            	Toast.makeText(getApplicationContext(), "正在下载更新...", Toast.LENGTH_SHORT).show();
                break;
            }
        }
    };

}
