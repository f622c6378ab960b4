/*
 * Lets the user pick which of seventeen economic data categories to receive, storing one boolean
 * per category in the private "economyData" preferences file. onCreate loads each stored flag into
 * its checkbox, with absent keys counting as selected, then attaches one listener per box that
 * commits every toggle at once. A preference-change listener, registered in onCreate and removed
 * in onDestroy, sets the static EconomyTabActivity.dataChanged flag whenever that file changes
 * while this screen exists. Leaving by the back key or by backPress is allowed only while at least
 * one box is checked; otherwise a toast is shown and the screen stays open.
 */
package com.pelvera.zhengwu.settings;

import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Toast;

import com.pelvera.zhengwu.BaseActivity;
import com.pelvera.zhengwu.R;
import com.pelvera.zhengwu.economy.EconomyTabActivity;

/**
 * 
 * 自定义推送数据 中的数据选择具体Activity
 * 
 *
 */
public class SettingsCustomDataActivity extends BaseActivity{

	/**
	 * One checkbox per data category, each bound in onCreate to a fixed Chinese preference key;
	 * the key string, not the field name, is what links a box to its stored value.
	 */
	private CheckBox GDP, Finance, GuDing, Estate, Consumer, Currency, PriceIndex;
	private CheckBox WaiHui, Goods, Production, Retail, Index, ImExport, Waizi;
	private CheckBox Project, LaoWu, Invest;
	
	/**
	 * Handle on the "economyData" file, set in onCreate and used by every checkbox listener and by
	 * onDestroy.
	 */
	private SharedPreferences sharedPreferences;	
	/**
	 * Kept in a field so the listener stays strongly reachable while registered, since
	 * SharedPreferences holds its change listeners only weakly; onDestroy also needs this same
	 * instance to unregister it.
	 */
	private OnSharedPreferenceChangeListener sharedPreferenceChangeListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_custom_data);
		
		//停留在此activity时，要检测sharedpreference的改变
		sharedPreferences = getSharedPreferences("economyData", MODE_PRIVATE);
		
		// Any key change in the "economyData" file while this listener is registered sets
		// EconomyTabActivity.dataChanged. The handler does not check which key changed or whether
		// the value actually differs.
		sharedPreferenceChangeListener = new OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
					// The flag is static, so it is shared with EconomyTabActivity; this class only
					// ever sets it to true and never clears it.
					EconomyTabActivity.dataChanged = true;
			}
		};
		// Registered before the checkboxes are wired, so every commit made by the toggle listeners
		// below is seen here.
		this.sharedPreferences.registerOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);
		
		
		
		// If the layout lacked one of these ids, findViewById would return null and the matching
		// setChecked call below would throw a NullPointerException.
		GDP = (CheckBox)findViewById(R.id.settings_cusData_checkBoxGDP);
		Goods = (CheckBox)findViewById(R.id.settings_cusData_checkBoxGoods);
		Finance = (CheckBox)findViewById(R.id.settings_cusData_checkBoxFinance);
		GuDing = (CheckBox)findViewById(R.id.settings_cusData_checkBoxGuDing);
		Estate = (CheckBox)findViewById(R.id.settings_cusData_checkBoxEstate);
		Consumer = (CheckBox)findViewById(R.id.settings_cusData_checkBoxConsumer);
		Currency = (CheckBox)findViewById(R.id.settings_cusData_checkBoxCurrency);
		PriceIndex = (CheckBox)findViewById(R.id.settings_cusData_checkBoxPriceIndex);
		WaiHui = (CheckBox)findViewById(R.id.settings_cusData_checkBoxWaiHui);
		Production = (CheckBox)findViewById(R.id.settings_cusData_checkBoxProduction);
		Retail = (CheckBox)findViewById(R.id.settings_cusData_checkBoxRetail);
		Index = (CheckBox)findViewById(R.id.settings_cusData_checkBoxIndex);
		ImExport = (CheckBox)findViewById(R.id.settings_cusData_checkBoxImExport);
		Waizi = (CheckBox)findViewById(R.id.settings_cusData_checkBoxWaizi);
		Project = (CheckBox)findViewById(R.id.settings_cusData_checkBoxProject);
		LaoWu = (CheckBox)findViewById(R.id.settings_cusData_checkBoxLaoWu);
		Invest = (CheckBox)findViewById(R.id.settings_cusData_checkBoxInvest);
		
		// Each box starts from its stored flag with a default of true, so on first launch, when no
		// key exists yet, every category shows as selected. These calls run before any
		// OnCheckedChangeListener is attached, so restoring state writes nothing back to the file
		// and does not raise dataChanged.
		GDP.setChecked(sharedPreferences.getBoolean("GDP", true));
		Finance.setChecked(sharedPreferences.getBoolean("财政收支", true));
		GuDing.setChecked(sharedPreferences.getBoolean("固定资产", true));
		Estate.setChecked(sharedPreferences.getBoolean("房地产开发", true));
		Consumer.setChecked(sharedPreferences.getBoolean("社会消费品", true));
		Currency.setChecked(sharedPreferences.getBoolean("货币供应量", true));
		PriceIndex.setChecked(sharedPreferences.getBoolean("价格指数", true));
		WaiHui.setChecked(sharedPreferences.getBoolean("外汇储备", true));
		Goods.setChecked(sharedPreferences.getBoolean("生活必需品价格", true));
		Production.setChecked(sharedPreferences.getBoolean("重要生产资料价格", true));
		Retail.setChecked(sharedPreferences.getBoolean("零售企业销售额", true));
		Index.setChecked(sharedPreferences.getBoolean("指数指标", true));
		ImExport.setChecked(sharedPreferences.getBoolean("进出口快报", true));
		Waizi.setChecked(sharedPreferences.getBoolean("利用外资", true));
		Project.setChecked(sharedPreferences.getBoolean("对外承包工程", true));
		LaoWu.setChecked(sharedPreferences.getBoolean("对外劳务合作", true));
		Invest.setChecked(sharedPreferences.getBoolean("非金融类对外投资", true));
		
		// Each toggle writes isChecked under the box's key and commits synchronously; the commit
		// fires the preference listener above, so unchecking GDP stores "GDP"=false and sets
		// dataChanged to true. The same pattern repeats for all seventeen boxes, each using the
		// same key that was read for it above.
		GDP.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Both branches store the same value as isChecked: true when the box becomes
				// checked and false when it is cleared.
				if (isChecked) {
					sharedPreferences.edit().putBoolean("GDP", true).commit();
				} else {
					sharedPreferences.edit().putBoolean("GDP", false).commit();
				}
			}
		});
		Finance.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					sharedPreferences.edit().putBoolean("财政收支", true).commit();
				} else {
					sharedPreferences.edit().putBoolean("财政收支", false).commit();
				}
			}
		});
		GuDing.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					sharedPreferences.edit().putBoolean("固定资产", true).commit();
				} else {
					sharedPreferences.edit().putBoolean("固定资产", false).commit();
				}
			}
		});
		Estate.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					sharedPreferences.edit().putBoolean("房地产开发", true).commit();
				} else {
					sharedPreferences.edit().putBoolean("房地产开发", false).commit();
				}
			}
		});
		Consumer.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					sharedPreferences.edit().putBoolean("社会消费品", true).commit();
				} else {
					sharedPreferences.edit().putBoolean("社会消费品", false).commit();
				}
			}
		});
		Currency.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					sharedPreferences.edit().putBoolean("货币供应量", true).commit();
				} else {
					sharedPreferences.edit().putBoolean("货币供应量", false).commit();
				}
			}
		});
		PriceIndex.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					sharedPreferences.edit().putBoolean("价格指数", true).commit();
				} else {
					sharedPreferences.edit().putBoolean("价格指数", false).commit();
				}
			}
		});
		WaiHui.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					sharedPreferences.edit().putBoolean("外汇储备", true).commit();
				} else {
					sharedPreferences.edit().putBoolean("外汇储备", false).commit();
				}
			}
		});
		// Goods is looked up second but restored and wired in this position; the order among boxes
		// has no effect because each one uses its own key.
		Goods.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					sharedPreferences.edit().putBoolean("生活必需品价格", true).commit();
				} else {
					sharedPreferences.edit().putBoolean("生活必需品价格", false).commit();
				}
			}
		});
		Production.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					sharedPreferences.edit().putBoolean("重要生产资料价格", true).commit();
				} else {
					sharedPreferences.edit().putBoolean("重要生产资料价格", false).commit();
				}
			}
		});
		Retail.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					sharedPreferences.edit().putBoolean("零售企业销售额", true).commit();
				} else {
					sharedPreferences.edit().putBoolean("零售企业销售额", false).commit();
				}
			}
		});
		Index.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					sharedPreferences.edit().putBoolean("指数指标", true).commit();
				} else {
					sharedPreferences.edit().putBoolean("指数指标", false).commit();
				}
			}
		});
		ImExport.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					sharedPreferences.edit().putBoolean("进出口快报", true).commit();
				} else {
					sharedPreferences.edit().putBoolean("进出口快报", false).commit();
				}
			}
		});
		Waizi.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					sharedPreferences.edit().putBoolean("利用外资", true).commit();
				} else {
					sharedPreferences.edit().putBoolean("利用外资", false).commit();
				}
			}
		});
		Project.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					sharedPreferences.edit().putBoolean("对外承包工程", true).commit();
				} else {
					sharedPreferences.edit().putBoolean("对外承包工程", false).commit();
				}
			}
		});
		LaoWu.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					sharedPreferences.edit().putBoolean("对外劳务合作", true).commit();
				} else {
					sharedPreferences.edit().putBoolean("对外劳务合作", false).commit();
				}
			}
		});
		Invest.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					sharedPreferences.edit().putBoolean("非金融类对外投资", true).commit();
				} else {
					sharedPreferences.edit().putBoolean("非金融类对外投资", false).commit();
				}
			}
		});
	
	}
	
	@Override
	protected void onDestroy() {
		// Unregistering here matches the single registration made in onCreate.
		super.onDestroy();
		// After this, preference changes no longer raise dataChanged.
		sharedPreferences.unregisterOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);
	}
	
	/**
	 * Closes the screen only if at least one of the seventeen boxes is checked. The View argument
	 * is never read, so any view works; onBackPressed passes GDP. Every toggle has already been
	 * committed, so clearing all boxes and pressing back still leaves every flag stored as false;
	 * this check only keeps the screen open and shows a long toast.
	 */
	public void backPress(View v) {
		if ( GDP.isChecked() || Goods.isChecked() || Finance.isChecked() || GuDing.isChecked() || Estate.isChecked() || 
				Consumer.isChecked() || Currency.isChecked() || PriceIndex.isChecked() || WaiHui.isChecked() || 
				Production.isChecked() || Retail.isChecked() || Index.isChecked() || ImExport.isChecked() || 
				Waizi.isChecked() || Project.isChecked() || LaoWu.isChecked() || Invest.isChecked()  ) {			
			finish();
		} else {
			Toast.makeText(this, "至少选择一项", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 *  确保至少选择了一种推送数据，否则提示用户并停留在本页
	 */
	@Override
	public void onBackPressed() {
		// super.onBackPressed is not called, so closing happens only through finish in backPress,
		// and the back key does nothing but show the toast while no box is selected.
		backPress(GDP);
	}
}
