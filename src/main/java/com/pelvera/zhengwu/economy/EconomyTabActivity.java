/*
 * Shows a set of economic-data categories as swipeable tabs, one fragment per tab, and lets the
 * user run a date-based search on the visible category. resetData reads boolean flags from the
 * "economyData" preferences and fills LANMU with one map per enabled category, holding its tab
 * name, its fragment and the Intent of its search screen. MyPagerAdapter takes tab titles, the
 * page count and the fragments straight from LANMU, so LANMU must be filled before the adapter is
 * attached to the pager. A page listener keeps currentPage in step with the visible tab, and
 * search() uses it to pick which search screen to open. Setting the static dataChanged flag makes
 * onResume rebuild the list and the pager.
 */
package com.pelvera.zhengwu.economy;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import com.astuetz.PagerSlidingTabStrip;
import com.pelvera.zhengwu.MyApplication;
import com.pelvera.zhengwu.R;
import com.pelvera.zhengwu.economy.search.SearchConsumerActivity;
import com.pelvera.zhengwu.economy.search.SearchCurrencyActivity;
import com.pelvera.zhengwu.economy.search.SearchEstateActivity;
import com.pelvera.zhengwu.economy.search.SearchFinanceActivity;
import com.pelvera.zhengwu.economy.search.SearchGDPActivity;
import com.pelvera.zhengwu.economy.search.SearchGoodsActivity;
import com.pelvera.zhengwu.economy.search.SearchGuDingActivity;
import com.pelvera.zhengwu.economy.search.SearchImExportActivity;
import com.pelvera.zhengwu.economy.search.SearchIndexActivity;
import com.pelvera.zhengwu.economy.search.SearchInvestActivity;
import com.pelvera.zhengwu.economy.search.SearchLaoWuActivity;
import com.pelvera.zhengwu.economy.search.SearchPriceIndexActivity;
import com.pelvera.zhengwu.economy.search.SearchProductionActivity;
import com.pelvera.zhengwu.economy.search.SearchProjectActivity;
import com.pelvera.zhengwu.economy.search.SearchRetailActivity;
import com.pelvera.zhengwu.economy.search.SearchWaihuiActivity;
import com.pelvera.zhengwu.economy.search.SearchWaiziActivity;
import com.pelvera.zhengwu.settings.SettingsCustomDataActivity;
import com.pelvera.zhengwu.settings.SettingsTabActivity;
import com.umeng.common.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class EconomyTabActivity extends FragmentActivity {

    /**
     * 栏目设置是否已更改，为 true 时在 onResume 中重建页卡
     */

    public static boolean dataChanged = false;

    /**
     * The date picker, the dialog view, the date label and the search dialog are all built once in
     * onCreate and reused for every search.
     */
    private DatePickerDialog datePicker;
    private View dialogView;
    private TextView myDate;
    private AlertDialog.Builder alertBuilder;
    private AlertDialog searchDialog;

    /**
     * Holds the date the user picked. The picker, the date label and the query check all share it.
     * It starts at the moment the activity was created.
     */
    private Calendar myCal = Calendar.getInstance();
    /**
     * Replaced by a fresh Calendar each time a query is confirmed, so the check compares against
     * the time of the click.
     */
    private Calendar nowCal = Calendar.getInstance();

    /**
     * Index into LANMU for the visible tab. It must stay below LANMU.size(), which is why a
     * rebuild sets it back to 0.
     */
    private int currentPage = 0;

    private SharedPreferences sharedPreferences;

    private PagerSlidingTabStrip tabs;
    private ViewPager pager;
    private MyPagerAdapter adapter;
    /**
     * Each entry maps "name" to a String, "instance" to a Fragment and "intent" to an Intent. List
     * order is the tab order.
     */
    private ArrayList<Map<String, Object>> LANMU = new ArrayList<Map<String, Object>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab_economy_activity);
        // The keys read from this file in resetData double as the tab names. A key that is absent
        // counts as enabled.
        sharedPreferences = getSharedPreferences("economyData", MODE_PRIVATE);
        Log.e("TAG", "sharedPreferences---" + sharedPreferences);
        tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        pager = (ViewPager) findViewById(R.id.pager);

        // Must run before the adapter is set, because the pager asks getCount, which reads LANMU,
        // as soon as it gets an adapter.
        resetData();

        adapter = new MyPagerAdapter(getSupportFragmentManager());

        pager.setAdapter(adapter);

        // Bind the tabs to the ViewPager
        tabs.setViewPager(pager);

        // The listener is registered on the tab strip, which passes on the pager's page events.
        // currentPage therefore follows both swipes and tab taps.
        tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageSelected(int position) {
                currentPage = position;
            }
        });

        // 以上为经济数据tab控件和页卡fragment的处理数据

        datePicker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view,
                                  int year, int monthOfYear,
                                  int dayOfMonth) {
                // Calendar and DatePicker both count months from zero, so the value passes through
                // unchanged; month index 2 shows as "03". Only the year, month and day change. The
                // time of day stays as it was when myCal was created, so picking today still
                // passes the before-now check in search().
                myCal.set(year, monthOfYear, dayOfMonth);
                myDate.setText(DateFormat.format("yyyy-MM-dd", myCal));
            }
        }, myCal.get(Calendar.YEAR), myCal.get(Calendar.MONTH),
                myCal.get(Calendar.DAY_OF_MONTH));

        // Inflated once with no parent. The same view stays attached to searchDialog for its whole
        // life.
        dialogView = getLayoutInflater().inflate(
                R.layout.economy_search_dialog, null);
        myDate = (TextView) dialogView
                .findViewById(R.id.economy_search_date);
        myDate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                datePicker.show();
            }
        });

        // Shows the starting date (the day the activity was created) before the user opens the
        // picker.
        myDate.setText(DateFormat.format("yyyy-MM-dd", myCal));

        alertBuilder = new AlertDialog.Builder(this);

        // The positive button is the cancel action. The query action is added later as the
        // negative button in search(), because its target depends on the visible tab.
        alertBuilder.setIcon(android.R.drawable.ic_menu_search).setView(dialogView)
                .setPositiveButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                                        int id) {
                        dialog.cancel();
                    }
                });

        // A single dialog instance is reused. search() changes its title and query button before
        // each show.
        searchDialog = alertBuilder.create();

    }

    @Override
    protected void onResume() {
        super.onResume();

        if (dataChanged) {
            // Builds new fragment instances and a new LANMU list from the current preferences.
            resetData();
            // Setting the same adapter again makes the pager ask for the count and the fragments
            // from scratch, so it shows the rebuilt LANMU.
            pager.setAdapter(adapter);
            // The old index may be past the end of a shorter list, so it goes back to the first
            // tab, which the newly set adapter shows.
            currentPage = 0;
            // Rebinds the tab strip so its titles match the rebuilt list.
            tabs.setViewPager(pager);
            dataChanged = false;
        }
    }


    @Override
    public void onBackPressed() {
        // Closes this screen, then asks the application object to close the rest of the app.
        finish();
        ((MyApplication) getApplication()).exit();
    }

    /**
     * 查阅统计数据设置
     */
    public void goSettings(View v) {
        Intent in = new Intent(this, SettingsTabActivity.class);
        startActivity(in);
    }

    /**
     * 经济数据快速搜索
     */
    public void goSearch(View v) {
        Intent in = new Intent(this, SearchEconomyActivity.class);
        startActivity(in);
    }

    public void customData(View v) {

        Intent in = new Intent(this, SettingsCustomDataActivity.class);
        startActivity(in);

    }

    /**
     * Needs at least one enabled category, since the title is read from LANMU at currentPage.
     */
    public void search(View v) {
        searchDialog.setTitle(LANMU.get(currentPage).get("name")
                + "查询");

        // The listener is replaced on every call. Clicking it reads currentPage at that moment,
        // which is the tab that was visible when the dialog opened.
        searchDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "查询",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                                        int id) {

                        // 只允许查询不晚于当前的日期
                        nowCal = Calendar.getInstance();
                        // Dates after the moment of the click are rejected with a toast. A date
                        // earlier than now, including today, goes through.
                        if (myCal.before(nowCal) || myCal.equals(nowCal)) {
                            // The same Intent object is reused on every query for this tab, so
                            // putExtra overwrites the previous date and title instead of adding to
                            // them.
                            Intent in = (Intent) LANMU.get(currentPage).get(
                                    "intent");
                            // The date is sent as eight digits with no separators, unlike the
                            // dashed form shown in the dialog.
                            in.putExtra("date",
                                    DateFormat.format("yyyyMMdd", myCal));
                            in.putExtra(
                                    "title",
                                    LANMU.get(currentPage).get("name")
                                            + "查询");
                            startActivity(in);
                        } else
                            Toast.makeText(getApplicationContext(), "日期选择有误",
                                    Toast.LENGTH_LONG).show();

                    }
                });
        searchDialog.show();
    }

    /**
     * Clears LANMU and refills it in a fixed order of 17 categories. Each category is added only
     * when its preference is true or absent. Each call creates new fragment and Intent objects, so
     * a previous search Intent is not carried over.
     */
    public void resetData() {
        LANMU.clear();
        // The preference key and the tab name are the same string.
        if (sharedPreferences.getBoolean("GDP", true)) {
            Map<String, Object> temp = new HashMap<String, Object>();
            temp.put("name", "GDP");
            temp.put("instance", new GDPFragment());
            temp.put("intent", new Intent(this, SearchGDPActivity.class));
            LANMU.add(temp);
        }
        if (sharedPreferences.getBoolean("财政收支", true)) {
            Map<String, Object> temp = new HashMap<String, Object>();
            temp.put("name", "财政收支");
            temp.put("instance", new FinanceFragment());
            temp.put("intent", new Intent(this, SearchFinanceActivity.class));
            LANMU.add(temp);
        }

        if (sharedPreferences.getBoolean("固定资产", true)) {
            Map<String, Object> temp = new HashMap<String, Object>();
            temp.put("name", "固定资产");
            temp.put("instance", new GuDingFragment());
            temp.put("intent", new Intent(this, SearchGuDingActivity.class));
            LANMU.add(temp);
        }
        if (sharedPreferences.getBoolean("房地产开发", true)) {
            Map<String, Object> temp = new HashMap<String, Object>();
            temp.put("name", "房地产开发");
            temp.put("instance", new EstateFragment());
            temp.put("intent", new Intent(this, SearchEstateActivity.class));
            LANMU.add(temp);
        }
        if (sharedPreferences.getBoolean("社会消费品", true)) {
            Map<String, Object> temp = new HashMap<String, Object>();
            temp.put("name", "社会消费品");
            temp.put("instance", new ConsumerFragment());
            temp.put("intent", new Intent(this, SearchConsumerActivity.class));
            LANMU.add(temp);
        }
        if (sharedPreferences.getBoolean("货币供应量", true)) {
            Map<String, Object> temp = new HashMap<String, Object>();
            temp.put("name", "货币供应量");
            temp.put("instance", new CurrencyFragment());
            temp.put("intent", new Intent(this, SearchCurrencyActivity.class));
            LANMU.add(temp);
        }
        if (sharedPreferences.getBoolean("价格指数", true)) {
            Map<String, Object> temp = new HashMap<String, Object>();
            temp.put("name", "价格指数");
            temp.put("instance", new PriceIndexFragment());
            temp.put("intent", new Intent(this, SearchPriceIndexActivity.class));
            LANMU.add(temp);
        }
        if (sharedPreferences.getBoolean("外汇储备", true)) {
            Map<String, Object> temp = new HashMap<String, Object>();
            temp.put("name", "外汇储备");
            temp.put("instance", new WaiHuiFragment());
            temp.put("intent", new Intent(this, SearchWaihuiActivity.class));
            LANMU.add(temp);
        }
        if (sharedPreferences.getBoolean("生活必需品价格", true)) {
            Map<String, Object> temp = new HashMap<String, Object>();
            temp.put("name", "生活必需品价格");
            temp.put("instance", new GoodsFragment());
            temp.put("intent", new Intent(this, SearchGoodsActivity.class));
            LANMU.add(temp);
        }

        if (sharedPreferences.getBoolean("重要生产资料价格", true)) {
            Map<String, Object> temp = new HashMap<String, Object>();
            temp.put("name", "重要生产资料价格");
            temp.put("instance", new ProductionFragment());
            temp.put("intent", new Intent(this, SearchProductionActivity.class));
            LANMU.add(temp);
        }
        if (sharedPreferences.getBoolean("零售企业销售额", true)) {
            Map<String, Object> temp = new HashMap<String, Object>();
            temp.put("name", "零售企业销售额");
            temp.put("instance", new RetailFragment());
            temp.put("intent", new Intent(this, SearchRetailActivity.class));
            LANMU.add(temp);
        }

        if (sharedPreferences.getBoolean("指数指标", true)) {
            Map<String, Object> temp = new HashMap<String, Object>();
            temp.put("name", "指数指标");
            temp.put("instance", new IndexFragment());
            temp.put("intent", new Intent(this, SearchIndexActivity.class));
            LANMU.add(temp);
        }
        if (sharedPreferences.getBoolean("进出口快报", true)) {
            Map<String, Object> temp = new HashMap<String, Object>();
            temp.put("name", "进出口快报");
            temp.put("instance", new ImExportFragment());
            temp.put("intent", new Intent(this, SearchImExportActivity.class));
            LANMU.add(temp);
        }

        if (sharedPreferences.getBoolean("利用外资", true)) {
            Map<String, Object> temp = new HashMap<String, Object>();
            temp.put("name", "利用外资");
            temp.put("instance", new WaiziFragment());
            temp.put("intent", new Intent(this, SearchWaiziActivity.class));
            LANMU.add(temp);
        }
        if (sharedPreferences.getBoolean("对外承包工程", true)) {
            Map<String, Object> temp = new HashMap<String, Object>();
            temp.put("name", "对外承包工程");
            temp.put("instance", new ProjectFragment());
            temp.put("intent", new Intent(this, SearchProjectActivity.class));
            LANMU.add(temp);
        }

        if (sharedPreferences.getBoolean("对外劳务合作", true)) {
            Map<String, Object> temp = new HashMap<String, Object>();
            temp.put("name", "对外劳务合作");
            temp.put("instance", new LaoWuFragment());
            temp.put("intent", new Intent(this, SearchLaoWuActivity.class));
            LANMU.add(temp);
        }
        if (sharedPreferences.getBoolean("非金融类对外投资", true)) {
            Map<String, Object> temp = new HashMap<String, Object>();
            temp.put("name", "非金融类对外投资");
            temp.put("instance", new InvestFragment());
            temp.put("intent", new Intent(this, SearchInvestActivity.class));
            LANMU.add(temp);
        }
    }


    /**
     * 内部类，用于生成页卡数据
     */
    private class MyPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * A state-saving pager adapter over LANMU. It holds no data of its own.
         */
        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The "name" value is always a String, so the cast holds.
            return (CharSequence) LANMU.get(position).get("name");
        }

        @Override
        public int getCount() {
            // Zero when every category is turned off, which leaves the pager with no pages.
            return LANMU.size();
        }

        @Override
        public Fragment getItem(int position) {

            // Returns the fragment already created in resetData rather than making a new one, so
            // the pager gets the same instance each time it asks for a position.
            return (Fragment) LANMU.get(position).get("instance");
        }

    }

}
