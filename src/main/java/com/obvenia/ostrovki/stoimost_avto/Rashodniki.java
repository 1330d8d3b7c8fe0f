/*
 * Shows the current car's consumables as a list that is loaded from the server one page at a time.
 * It also provides a filter panel, pull-to-refresh, a popup menu on each row and a rating prompt.
 * onCreate wires the views, restores the saved filter into the controls and starts the first
 * MyDownDB load. Later loads come from scrolling near the bottom, from a swipe, from a car change
 * in the drawer, or from the filter's go button. MyDownDB copies each JSON item into the shared i*
 * fields and then calls onBuildItem, which turns the current values into one row, so those fields
 * must be filled before every call. The scroll listener and MyDownDB share the paging state
 * LIMIT_FROM, iColl and ACTIVE_DB, while MyItemDelete and MyItemSetThis act on the row last picked
 * from a popup menu.
 */
package com.obvenia.ostrovki.stoimost_avto;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.ads.AdSize;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.florescu.android.rangeseekbar.RangeSeekBar;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Rashodniki extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * App-wide preferences. The car id, odometer, filter bounds, PRO flag and ads switch are all
     * read from here, and editor writes the filter and rating choices back.
     */
    private SharedPreferences mSettings;
    SharedPreferences.Editor editor;
    private static final int CONNECT_TIMEOUT = 300000; // 5 минут - установка соединения (в миллисекундах)
    private static final int READ_TIMEOUT = 300000; // 5 минут - чтение данных (в миллисекундах)
    /**
     * The current or most recent page-load task. refreshing and goFAB cancel it before starting a
     * new one, and the scroll listener replaces it with a fresh task for each further page.
     */
    MyDownDB myDownDB;
    /**
     * Each popup delete or reset action creates a new task object in these fields, because an
     * AsyncTask instance can be executed only once.
     */
    MyItemDelete myItemDelete;
    MyItemSetThis myItemSetThis;
    Context context;

    Display display;
    TypedValue outValue;

    //помощник меню и тулбара
    private int NEW_PROFILE_ID_CAR = 0;
    /**
     * When the drawer opens, the listener records the saved car id in OLD. When it closes, it
     * reads the id again into NEW, and any difference reloads the list for the newly chosen car.
     */
    private int OLD_PROFILE_ID_CAR = 0;
    /**
     * Builds the toolbar menu and the navigation drawer. Its result field is used below to open,
     * close and listen to the drawer.
     */
    ToolMenu myMenu;
    Toolbar toolbar = null;
    MenuItem menuItemDone;

    /**
     * Becomes true when the open animation starts and false only when the close animation ends, so
     * it is still true while the panel slides out.
     */
    Boolean viewFiltr = false; //открыт фильтр
    Animation animationFiltrOn, animationFiltrOff; //анимиция открытия и закрытия фильтра

    ToolSnackbar mSnackbar; //наш снэкбар
    SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * While true, each task's onPreExecute turns on the refresh spinner itself. onRefresh sets it
     * to false because a swipe already shows the spinner, and every task's onPostExecute sets it
     * back to true.
     */
    Boolean onDown = true; //Если срабатывает обновление из свайпа - то определяем запущено оно было принудительно или по авто загрузке
    float scale = 0f;
    LinearLayout ll_pr, ll_list, ll_back;
    ScrollView scroll_list;
    /**
     * Is -1 when no car has been saved. It is re-read from preferences before each refresh and
     * filter reload, and sent as car_id and id_car.
     */
    int myCarID = 0;
    /**
     * Page size sent as limit. With 15 per page, the requests start at offsets 0, 15, 30 and so
     * on.
     */
    final int LIMIT_PERIOD = 15; // количество записей, загружаемых за один запрос
    /**
     * Compared with the number of pixels still left to scroll below the visible part of the list,
     * not with a ratio.
     */
    final int PROCENT_DOWNLOAD = 450; //оставшееся расстояние до конца списка, при котором подгружается следующая страница

    /**
     * Offset sent as limit_from. MyDownDB raises it by LIMIT_PERIOD after each page that loads,
     * and MyItemDelete lowers it by one for each row whose deletion is confirmed.
     */
    int LIMIT_FROM = 0;//отступ загрузки постов
    int LIMIT_STRANICA = 1; //страница загрузки постов
    /**
     * Set in MyDownDB.onPreExecute and cleared at the end of its onPostExecute. While it is set,
     * scrolling cannot start a second overlapping page load.
     */
    Boolean ACTIVE_DB = false; //определяем активны ли скачивание постов

    private static final long GO_RATE = 20;

    //БД
    String strUrl = ToolVars.SITE_URL + "/php/m/v3.0/rashodnik_list";
    /**
     * All three endpoints receive a form-encoded POST body that the matching task builds in
     * doInBackground.
     */
    String strUrlDelete = ToolVars.SITE_URL + "/php/m/v3.0/rashodnik_delete";
    String strUrlSetThis = ToolVars.SITE_URL + "/php/m/v3.0/rashodnik_setthis";
    /**
     * Total number of items the server reports as data.coll after each successful page. It starts
     * at 20, so the scroll check can pass before the first reply arrives.
     */
    int iColl = 20;
    /**
     * Values of one item from the JSON item array. MyDownDB overwrites them for each item before
     * calling onBuildItem, so they only ever hold the item currently being built.
     */
    double iOdometr;
    double iRating;
    int iOdomStatus, iOdomNotifCount, iStatus, iAction;
    int iNotifTimeCount, iTimeStat, iNotifTimeType;
    /**
     * The row root remembered when a popup menu opens. MyItemSetThis reads it when its result
     * arrives, while MyItemDelete copies it when the task is created.
     */
    View ItemID;
    String iName = "", ErrorCode;
    long iDateAdd;
    /**
     * Id of the item whose popup menu was opened last. It stays -1 until a popup menu is opened.
     */
    int iID, menuId = -1;

    //фильтр
    int filtrDateFromInt = 0;
    /**
     * Filter period bounds in Unix seconds. MyDownDB.onPreExecute recomputes them from the saved
     * millisecond values and sends them as fdatefrom and fdateto.
     */
    int filtrDateToInt = 0;
    RangeSeekBar rsb_odometr, rsb_iznos, rsb_rating;
    RelativeLayout filtr;
    ToolDataDoSet filtrDateFrom;
    ToolDataDoSet filtrDateTo;
    TextView et_filtr_odom_from, et_filtr_odom_to,
            et_filtr_iznos_from, et_filtr_iznos_to,
            et_filtr_rating_from, et_filtr_rating_to;
    /**
     * Static list that each onCreate recreates and that is cleared before every first page. It is
     * passed to ToolLoadPR after each loaded page.
     */
    public static List<Integer> noPrLoading;
    TextView tv_filtr_date_from, tv_filtr_date_to;
    Switch sw_notif;
    CheckBox cb_zamena, cb_prowerit, cb_napomnit;
    /**
     * Filter values sent with each page request, except FILTR_IZNOS_MIN and FILTR_IZNOS_MAX, which
     * onBuildItem applies on the device. The listeners change the flags in memory, but
     * MyDownDB.onPreExecute reloads all of them from preferences, so only values saved by goFAB
     * reach the server.
     */
    int FILTR_NOTIF = 0, FILTR_ZAMENA = 0, FILTR_PROVERIT = 0, FILTR_NAPOMNIT = 0,
            FILTR_ODOM_MAX = 0, FILTR_ODOM_MIN = 0,
            FILTR_IZNOS_MAX = 0, FILTR_IZNOS_MIN = 0,
            FILTR_RATING_MAX = 0, FILTR_RATING_MIN = 0;

    //большой таб
    FloatingActionButton fab, floatAB;

    //ошибка интернета
    Boolean goAlterDialog = false;
    /**
     * Sent to HisItem as the category extra when a row is tapped.
     */
    private static final int CATEGORY_IT = 902;
    int TYPE_PR2 = 2;

    //блок оценки
    RelativeLayout rl_rate;
    Button bt_rate_off, bt_rate_on;
    Animation aRateOn, aRateOff;
    /**
     * True from the start of aRateOn until the end of aRateOff. onBackPressed uses it to close the
     * rating block before leaving the screen.
     */
    boolean userRate = false;

    /**
     * Order matters here: filter views and listeners are set up before onSettingDown fills them,
     * and the first MyDownDB load starts before the scroll listener that loads the later pages is
     * registered.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rashodniki);

        if (getResources().getBoolean(R.bool.LOG_VIEW))
            Log.d(getString(R.string.MyLog), " ==> Расходники");

        // Recreated for this activity instance. refreshing and goFAB clear it again before they
        // reload from the first page.
        noPrLoading = new ArrayList<>();

        //переводим размеры
        outValue = new TypedValue();
        display = getWindowManager().getDefaultDisplay();

        //настройки
        mSettings = getSharedPreferences(getString(R.string.APP_PREFERENCES), Context.MODE_PRIVATE);
        editor = mSettings.edit();
        // A default of -1 means no car is selected; the value is sent unchanged in the request.
        myCarID = mSettings.getInt(getString(R.string.APP_PREFERENCES_GLOBAL_ID_CAR), -1);

        animationFiltrOn = AnimationUtils.loadAnimation(this, R.anim.filtr_on);
        animationFiltrOff = AnimationUtils.loadAnimation(this, R.anim.filtr_off);

        //toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setBackgroundColor(0xFF2196F3);
        context = Rashodniki.this;

        myMenu = new ToolMenu(toolbar, savedInstanceState, context);
        myMenu.onCreateMenu();

        mSwipeRefreshLayout = findViewById(R.id.myrefresh);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.blue, R.color.green, R.color.fiolet, R.color.red);

        //панель фильтра
        filtr = (RelativeLayout) findViewById(R.id.filtr);
        fab = (FloatingActionButton) findViewById(R.id.fab);

        tv_filtr_date_from = (TextView) findViewById(R.id.tv_filtr_date_from);
        tv_filtr_date_to = (TextView) findViewById(R.id.tv_filtr_date_to);

        //виджет настройки даты
        filtrDateFrom = new ToolDataDoSet(context, tv_filtr_date_from);
        filtrDateTo = new ToolDataDoSet(context, tv_filtr_date_to);
        // These default bounds match the ones MyDownDB.onPreExecute uses for the same keys, so the
        // dates shown and the dates sent agree when no period has been saved.
        filtrDateFrom.dateAndTime.setTimeInMillis(mSettings.getLong(getString(R.string.FILTR_RASHODNIKI_PERIOD_FROM), 1262304000000L));
        filtrDateTo.dateAndTime.setTimeInMillis(mSettings.getLong(getString(R.string.FILTR_RASHODNIKI_PERIOD_TO), 1924991940000L));
        filtrDateFrom.setInitialDateTime();
        filtrDateTo.setInitialDateTime();

        sw_notif = (Switch) findViewById(R.id.sw_notif);
        // Toggling a control here only changes the in-memory flag. Nothing is saved or reloaded
        // until goFAB runs, and a later page load reloads the saved value over this one.
        sw_notif.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    FILTR_NOTIF = 1;
                else if (!isChecked)
                    FILTR_NOTIF = 0;
            }
        });

        cb_zamena = (CheckBox) findViewById(R.id.cb_zamena);
        cb_prowerit = (CheckBox) findViewById(R.id.cb_prowerit);
        cb_napomnit = (CheckBox) findViewById(R.id.cb_napomnit);

        // The three kinds work like the switch, and goFAB refuses to apply the filter unless at
        // least one of these three boxes is checked.
        cb_zamena.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    FILTR_ZAMENA = 1;
                else if (!isChecked)
                    FILTR_ZAMENA = 0;
            }
        });

        cb_prowerit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    FILTR_PROVERIT = 1;
                else if (!isChecked)
                    FILTR_PROVERIT = 0;
            }
        });

        cb_napomnit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    FILTR_NAPOMNIT = 1;
                else if (!isChecked)
                    FILTR_NAPOMNIT = 0;
            }
        });

        et_filtr_odom_from = (TextView) findViewById(R.id.et_filtr_odom_from);
        et_filtr_odom_to = (TextView) findViewById(R.id.et_filtr_odom_to);
        et_filtr_iznos_from = (TextView) findViewById(R.id.et_filtr_iznos_from);
        et_filtr_iznos_to = (TextView) findViewById(R.id.et_filtr_iznos_to);
        et_filtr_rating_from = (TextView) findViewById(R.id.et_filtr_rating_from);
        et_filtr_rating_to = (TextView) findViewById(R.id.et_filtr_rating_to);

        //реклама
        ll_pr = (LinearLayout) findViewById(R.id.ll_pr);
        //маленький таб
        floatAB = (FloatingActionButton) findViewById(R.id.floatAB);

        rsb_odometr = (RangeSeekBar) findViewById(R.id.rsb_odometr);
        rsb_iznos = (RangeSeekBar) findViewById(R.id.rsb_iznos);
        rsb_rating = (RangeSeekBar) findViewById(R.id.rsb_rating);

        ll_list = (LinearLayout) findViewById(R.id.ll_list);
        ll_back = (LinearLayout) findViewById(R.id.ll_back);

        //блок оценки
        rl_rate = findViewById(R.id.rl_rate);
        bt_rate_off = findViewById(R.id.bt_rate_off);
        bt_rate_on = findViewById(R.id.bt_rate_on);

        aRateOn = AnimationUtils.loadAnimation(this, R.anim.rate_on);
        aRateOff = AnimationUtils.loadAnimation(this, R.anim.rate_off);

        // Only starts the hide animation. aRateOff's end listener then sets the block to GONE and
        // clears userRate.
        bt_rate_off.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rl_rate.startAnimation(aRateOff);
            }
        });

        bt_rate_on.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the block and stores APP_USER_RATE_ON as false, then opens this app's
                // store listing. If no app can handle the market scheme, ActivityNotFoundException
                // is thrown and the listing opens in a web page instead.
                rl_rate.startAnimation(aRateOff);
                editor.putBoolean(getString(R.string.APP_USER_RATE_ON), false);
                editor.apply();
                final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });

        // The block is made visible when the animation starts so it can be seen while sliding in,
        // and userRate is set at the same moment.
        aRateOn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                userRate = true;
                rl_rate.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // The block is hidden only when the animation ends, so the slide-out stays visible until
        // it finishes.
        aRateOff.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                userRate = false;
                rl_rate.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        //скролл листа
        scroll_list = (ScrollView) findViewById(R.id.scroll_list);
        // Tints both buttons' icons opaque white.
        fab.setColorFilter(Color.argb(255, 255, 255, 255));
        floatAB.setColorFilter(Color.argb(255, 255, 255, 255));

        //проверяем включена ли реклама
        if (mSettings.getBoolean(getString(R.string.SETTING_PR_ACTIVE), true)) {
            if (getResources().getBoolean(R.bool.LOG_VIEW))
                Log.d(getString(R.string.MyLog), "/***AdMob***/");
            // The banner is added to ll_pr only while SETTING_PR_ACTIVE is true, and that setting
            // counts as true when it has never been saved.
            new AdMobADS(context, ll_pr, AdSize.SMART_BANNER, getString(R.string.ADMOB_PROD_BANNER_ID_RASHODNIKI), "LL");
        }

        // Each seek bar copies its selected range into its two text fields. goFAB parses those
        // fields, not the bars, so this text becomes the saved filter bounds.
        rsb_odometr.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
                et_filtr_odom_from.setText("" + bar.getSelectedMinValue());
                et_filtr_odom_to.setText("" + bar.getSelectedMaxValue());
            }
        });

        rsb_iznos.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
                et_filtr_iznos_from.setText("" + bar.getSelectedMinValue());
                et_filtr_iznos_to.setText("" + bar.getSelectedMaxValue());
            }
        });

        rsb_rating.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
                et_filtr_rating_from.setText("" + bar.getSelectedMinValue());
                et_filtr_rating_to.setText("" + bar.getSelectedMaxValue());
            }
        });

        // Opening sets viewFiltr and shows the panel and hides the small add button when the
        // animation starts. The filter title and the go button appear only after the slide ends.
        animationFiltrOn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                filtr.setVisibility(View.VISIBLE);
                viewFiltr = true;
                if (getResources().getBoolean(R.bool.LOG_VIEW))
                    Log.d(getString(R.string.MyLog), "onAnimationStart");
                floatAB.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (getResources().getBoolean(R.bool.LOG_VIEW))
                    Log.d(getString(R.string.MyLog), "onAnimationEnd");
                toolbar.setTitle(getString(R.string.f_myfiltr));
                fab.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                if (getResources().getBoolean(R.bool.LOG_VIEW))
                    Log.d(getString(R.string.MyLog), "onAnimationRepeat");
            }
        });

        // Closing hides the go button at the start. The panel is hidden, the list title and small
        // button come back and viewFiltr is cleared only at the end.
        animationFiltrOff.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (getResources().getBoolean(R.bool.LOG_VIEW))
                    Log.d(getString(R.string.MyLog), "OFFonAnimationStart");
                fab.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                toolbar.setTitle(getString(R.string.f_rashodniki));
                filtr.setVisibility(View.GONE);
                floatAB.setVisibility(View.VISIBLE);
                viewFiltr = false;
                if (getResources().getBoolean(R.bool.LOG_VIEW))
                    Log.d(getString(R.string.MyLog), "OFFonAnimationEnd");
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                if (getResources().getBoolean(R.bool.LOG_VIEW))
                    Log.d(getString(R.string.MyLog), "OFFonAnimationRepeat");
            }
        });

        if (getResources().getBoolean(R.bool.LOG_VIEW))
            Log.d(getString(R.string.MyLog), " --> до настроек");

        // Runs after every filter view is found and its listener attached. Its setChecked calls
        // fire those listeners, which write the same saved values back into the FILTR_ flags.
        onSettingDown();//подгружаем настройки

        if (getResources().getBoolean(R.bool.LOG_VIEW))
            Log.d(getString(R.string.MyLog), " --> после настроек");

        // Compares the car id from before and after a drawer session, so choosing another car in
        // the drawer reloads the list when the drawer closes.
        myMenu.result.getDrawerLayout().addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {

                if (getResources().getBoolean(R.bool.LOG_VIEW))
                    Log.d(getString(R.string.MyLog), "= Открылся");

                OLD_PROFILE_ID_CAR = mSettings.getInt(getString(R.string.APP_PREFERENCES_GLOBAL_ID_CAR), 0);
                NEW_PROFILE_ID_CAR = OLD_PROFILE_ID_CAR;

                if (getResources().getBoolean(R.bool.LOG_VIEW))
                    Log.d(getString(R.string.MyLog), "NEW_PROFILE_ID_CAR = " + NEW_PROFILE_ID_CAR + "  OLD_PROFILE_ID_CAR = " + OLD_PROFILE_ID_CAR);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                if (getResources().getBoolean(R.bool.LOG_VIEW))
                    Log.d(getString(R.string.MyLog), "= Закрылся");

                NEW_PROFILE_ID_CAR = mSettings.getInt(getString(R.string.APP_PREFERENCES_GLOBAL_ID_CAR), 0);

                if (getResources().getBoolean(R.bool.LOG_VIEW))
                    Log.d(getString(R.string.MyLog), "NEW_PROFILE_ID_CAR = " + NEW_PROFILE_ID_CAR + "  OLD_PROFILE_ID_CAR = " + OLD_PROFILE_ID_CAR);

                // A changed id reloads from the first page with onDown true, so the task shows the
                // spinner. OLD then takes the new id, so a later close with no change does
                // nothing.
                if (NEW_PROFILE_ID_CAR != OLD_PROFILE_ID_CAR) {
                    onDown = true;
                    refreshing();
                }
                OLD_PROFILE_ID_CAR = NEW_PROFILE_ID_CAR;
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });

        // First page, requested at LIMIT_FROM 0.
        myDownDB = new MyDownDB();
        myDownDB.execute(strUrl);

        //срабатывает при скролле листа
        scroll_list.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // Pixels left below the visible area. For example, a content height of 3000,
                // scrollY of 1800 and view height of 900 give 300, which is at most 450, so the
                // next page is requested.
                int maxScroll = scroll_list.getChildAt(0).getHeight() - (scroll_list.getScrollY() + scroll_list.getHeight());
                if (ACTIVE_DB == false) { //пошла загрузка, если уже не активна
                    if (maxScroll <= PROCENT_DOWNLOAD * 1) { //до конца списка осталось мало
                        // Paging stops once the offset reaches the server total. With coll 32,
                        // pages start at 0, 15 and 30, and the next offset of 45 ends paging.
                        if (LIMIT_FROM < iColl) {
                            myDownDB = new MyDownDB(); //подгрузка следующей стр
                            myDownDB.execute(strUrl);
                        }
                    }
                }
            }
        });
    }

    //нажатие на маленький +
    public void goFloatAB(View view) {
        // Click handler set in the layout. Unlike menu_add, it starts RashodnikAdd without the
        // ITEM_PARAM_STATUS extra.
        startActivity(new Intent(this, RashodnikAdd.class));
    }

    /**
     * Copies the saved filter into the controls. When a key is missing, the switch and all three
     * checkboxes are on, the odometer range is 0 to 999999, wear is 0 to 100 and rating is 1 to 5.
     */
    void onSettingDown() {

        FILTR_NAPOMNIT = mSettings.getInt(getString(R.string.FILTR_RASHODNIKI_NAPOMNIT), 1);
        FILTR_PROVERIT = mSettings.getInt(getString(R.string.FILTR_RASHODNIKI_PROVERKA), 1);
        FILTR_ZAMENA = mSettings.getInt(getString(R.string.FILTR_RASHODNIKI_ZAMENA), 1);
        FILTR_NOTIF = mSettings.getInt(getString(R.string.FILTR_RASHODNIKI_NOTIF), 1);

        // Each saved flag counts as checked only when it equals 1; any other stored number leaves
        // the control unchecked.
        if (FILTR_NOTIF == 1)
            sw_notif.setChecked(true);
        else sw_notif.setChecked(false);

        if (FILTR_PROVERIT == 1)
            cb_prowerit.setChecked(true);
        else cb_prowerit.setChecked(false);

        if (FILTR_ZAMENA == 1)
            cb_zamena.setChecked(true);
        else cb_zamena.setChecked(false);

        if (FILTR_NAPOMNIT == 1)
            cb_napomnit.setChecked(true);
        else cb_napomnit.setChecked(false);

        // The odometer bar's upper limit is the car's saved odometer cut to an int, or 999999 when
        // none is saved; for example, 123456.7 gives a range of 0 to 123456. All three ranges are
        // set before the selected values.
        rsb_odometr.setRangeValues(0, (int) mSettings.getFloat(getString(R.string.APP_PREFERENCES_GLOBAL_ODOMETR), 999999));
        rsb_iznos.setRangeValues(0, 100);
        rsb_rating.setRangeValues(1, 5);

        rsb_odometr.setSelectedMinValue(mSettings.getInt(getString(R.string.FILTR_RASHODNIKI_ODOM_MIN), 0));
        rsb_odometr.setSelectedMaxValue(mSettings.getInt(getString(R.string.FILTR_RASHODNIKI_ODOM_MAX), 999999));
        rsb_iznos.setSelectedMinValue(mSettings.getInt(getString(R.string.FILTR_RASHODNIKI_IZNOS_MIN), 0));
        rsb_iznos.setSelectedMaxValue(mSettings.getInt(getString(R.string.FILTR_RASHODNIKI_IZNOS_MAX), 100));
        rsb_rating.setSelectedMinValue(mSettings.getInt(getString(R.string.FILTR_RASHODNIKI_RATING_MIN), 1));
        rsb_rating.setSelectedMaxValue(mSettings.getInt(getString(R.string.FILTR_RASHODNIKI_RATING_MAX), 5));

        // The text fields are filled straight from preferences with the same defaults, not read
        // back from the bars.
        et_filtr_odom_from.setText("" + mSettings.getInt(getString(R.string.FILTR_RASHODNIKI_ODOM_MIN), 0));
        et_filtr_odom_to.setText("" + mSettings.getInt(getString(R.string.FILTR_RASHODNIKI_ODOM_MAX), 999999));
        et_filtr_iznos_from.setText("" + mSettings.getInt(getString(R.string.FILTR_RASHODNIKI_IZNOS_MIN), 0));
        et_filtr_iznos_to.setText("" + mSettings.getInt(getString(R.string.FILTR_RASHODNIKI_IZNOS_MAX), 100));
        et_filtr_rating_from.setText("" + mSettings.getInt(getString(R.string.FILTR_RASHODNIKI_RATING_MIN), 1));
        et_filtr_rating_to.setText("" + mSettings.getInt(getString(R.string.FILTR_RASHODNIKI_RATING_MAX), 5));
    }

    /**
     * Layout click handler that delegates to filtrDateFrom.setDate(); goFAB later saves the chosen
     * date from its dateAndTime.
     */
    public void onFiltrDateFrom(View v) {
        if (getResources().getBoolean(R.bool.LOG_VIEW))
            Log.d(getString(R.string.MyLog), "Фильтр с");
        filtrDateFrom.setDate();
    }

    public void onFiltrDateTo(View v) {
        if (getResources().getBoolean(R.bool.LOG_VIEW))
            Log.d(getString(R.string.MyLog), "Фильтр до");
        filtrDateTo.setDate();
    }

    //обработчик обновления из свайпа---------------------------------------------------------
    @Override
    public void onRefresh() {
        // False keeps MyDownDB.onPreExecute from turning on the spinner again, because the swipe
        // gesture already started it.
        onDown = false;
        refreshing();
    }

    //обновление
    void refreshing() {
        // Restarts paging from the first page. It re-reads the car, clears noPrLoading and cancels
        // any running load, so that load's onPostExecute does not run and append rows. It then
        // empties the list, resets the offset and starts a new task.
        myCarID = mSettings.getInt(getString(R.string.APP_PREFERENCES_GLOBAL_ID_CAR), -1);

        noPrLoading.clear();
        if (myDownDB != null) myDownDB.cancel(true);
        ll_list.removeAllViews();

        LIMIT_FROM = 0;
        LIMIT_STRANICA = 1;

        myDownDB = new MyDownDB(); //запускаем обновления
        myDownDB.execute(strUrl);
    }

    //При нажатии на кнопку назад закрываем меню, фильтр или блок оценки
    @Override
    public void onBackPressed() {
        // Back closes the first open element in this order: drawer, filter panel, rating block.
        // Only when none of them is open does the activity handle back normally.
        if (myMenu.result != null && myMenu.result.isDrawerOpen()) {
            myMenu.result.closeDrawer();
        } else {
            if (viewFiltr)
                filtr.startAnimation(animationFiltrOff); //закрываем фильтр
            else if (userRate) {
                rl_rate.startAnimation(aRateOff);//закрываем блок оценки
            } else super.onBackPressed();//или обычное поведение кнопки назад
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_list_rashodniki, menu);
        // Returning true makes the inflated menu show in the toolbar.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        //скрываем клавиатуру
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Hides the soft keyboard only when a view has focus, since the window token comes from
        // that focused view.
        if (getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        switch (item.getItemId()) {
            case R.id.menu_add:
                Intent intent = new Intent(context, RashodnikAdd.class);
                // The add screen is told it is in add mode through a boolean that comes from
                // resources.
                intent.putExtra(getString(R.string.ITEM_PARAM_STATUS), getResources().getBoolean(R.bool.ITEM_PARAM_STATUS_ADD));
                startActivity(intent);
                return true;
            case R.id.menu_filtr:
                if (getResources().getBoolean(R.bool.LOG_VIEW))
                    Log.d(getString(R.string.MyLog), "menu_filtr");
                // viewFiltr decides the direction; it stays true during the close animation, so a
                // tap at that moment starts the close animation again.
                if (viewFiltr == false)
                    filtr.startAnimation(animationFiltrOn); //открываем фильтр
                else if (viewFiltr == true)
                    filtr.startAnimation(animationFiltrOff); //закрываем фильтр
                return true;
            case R.id.menu_search:
                //go activity userRating
                Intent intent1 = new Intent(context, UserRatingsComments.class);
                // Opens UserRatingsComments in search mode with an empty barcode.
                intent1.putExtra(getString(R.string.PUTEXTRA_BARCODE), "");
                intent1.putExtra(getString(R.string.RASHODNIK_SEARH), true);
                startActivity(intent1);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    //кнопка go
    public void goFAB(View view) {
        //скрываем клавиатуру
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        // Checks run in this order: at least one of the three kinds is checked, then each pair of
        // odometer, wear and rating fields is non-empty. The first failure shows a red snackbar
        // and returns before closing the panel or saving anything. The switch is not part of the
        // check.
        if (cb_zamena.isChecked() || cb_prowerit.isChecked() || cb_napomnit.isChecked()) {

        } else {
            mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.error_filtr), R.color.md_red_500, R.color.md_white_1000);
            return;
        }

        if (et_filtr_odom_from.getText().length() == 0 || et_filtr_odom_to.getText().length() == 0) {
            mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.filtr_mm_odom), R.color.md_red_500, R.color.md_white_1000);
            return;
        }

        if (et_filtr_iznos_from.getText().length() == 0 || et_filtr_iznos_to.getText().length() == 0) {
            mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.filtr_mm_isnos), R.color.md_red_500, R.color.md_white_1000);
            return;
        }

        if (et_filtr_rating_from.getText().length() == 0 || et_filtr_rating_to.getText().length() == 0) {
            mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.filtr_mm_katchestvo), R.color.md_red_500, R.color.md_white_1000);
            return;
        }

        // The panel closes only after every check has passed.
        filtr.startAnimation(animationFiltrOff); //закрываем фильтр

        myCarID = mSettings.getInt(getString(R.string.APP_PREFERENCES_GLOBAL_ID_CAR), -1);

        // Like refreshing, this stops any running page load and clears the rows so the filtered
        // list starts empty.
        if (myDownDB != null) myDownDB.cancel(true);
        ll_list.removeAllViews();

        LIMIT_FROM = 0;
        LIMIT_STRANICA = 1;
        // Makes the new load show its own spinner, since no swipe started it.
        onDown = true;

        // These fields are written only by the seek bars and onSettingDown, so they hold whole
        // numbers that parseInt accepts.
        FILTR_ODOM_MAX = Integer.parseInt(et_filtr_odom_to.getText().toString());
        FILTR_ODOM_MIN = Integer.parseInt(et_filtr_odom_from.getText().toString());

        FILTR_IZNOS_MAX = Integer.parseInt(et_filtr_iznos_to.getText().toString());
        FILTR_IZNOS_MIN = Integer.parseInt(et_filtr_iznos_from.getText().toString());

        FILTR_RATING_MAX = Integer.parseInt(et_filtr_rating_to.getText().toString());
        FILTR_RATING_MIN = Integer.parseInt(et_filtr_rating_from.getText().toString());

        //записываем в настройки заново
        editor.putLong(getString(R.string.FILTR_RASHODNIKI_PERIOD_FROM), filtrDateFrom.dateAndTime.getTimeInMillis());
        // The period bounds are saved in milliseconds from the date widgets. MyDownDB.onPreExecute
        // divides them by 1000 before sending.
        editor.putLong(getString(R.string.FILTR_RASHODNIKI_PERIOD_TO), filtrDateTo.dateAndTime.getTimeInMillis());

        editor.putInt(getString(R.string.FILTR_RASHODNIKI_NOTIF), FILTR_NOTIF);
        editor.putInt(getString(R.string.FILTR_RASHODNIKI_ZAMENA), FILTR_ZAMENA);
        editor.putInt(getString(R.string.FILTR_RASHODNIKI_PROVERKA), FILTR_PROVERIT);
        editor.putInt(getString(R.string.FILTR_RASHODNIKI_NAPOMNIT), FILTR_NAPOMNIT);

        editor.putInt(getString(R.string.FILTR_RASHODNIKI_ODOM_MAX), FILTR_ODOM_MAX);
        editor.putInt(getString(R.string.FILTR_RASHODNIKI_ODOM_MIN), FILTR_ODOM_MIN);
        editor.putInt(getString(R.string.FILTR_RASHODNIKI_IZNOS_MAX), FILTR_IZNOS_MAX);
        editor.putInt(getString(R.string.FILTR_RASHODNIKI_IZNOS_MIN), FILTR_IZNOS_MIN);
        editor.putInt(getString(R.string.FILTR_RASHODNIKI_RATING_MAX), FILTR_RATING_MAX);
        editor.putInt(getString(R.string.FILTR_RASHODNIKI_RATING_MIN), FILTR_RATING_MIN);

        // apply updates the in-memory preferences at once, so the MyDownDB.onPreExecute started
        // below already reads these new values.
        editor.apply();

        // Starts the page load only after the new values are saved, because MyDownDB reads the
        // filter from preferences and not from the fields set above.
        noPrLoading.clear();
        myDownDB = new MyDownDB(); //запускаем обновления
        myDownDB.execute(strUrl);
    }

    /**
     * Builds one row from the shared i* fields and appends it to ll_list. When notifications are
     * on and wear is computed, a row whose wear lies outside the wear filter is inflated but never
     * added.
     */
    void onBuildItem() {
        //сборка элемента списка
        View item = LayoutInflater.from(context).inflate(R.layout.rashodnik_item, ll_list, false);

        LinearLayout ll_click = (LinearLayout) item.findViewById(R.id.ll_click);
        ImageView iv_menu = (ImageView) item.findViewById(R.id.iv_menu);
        RelativeLayout rl_status = (RelativeLayout) item.findViewById(R.id.rl_status);
        TextView tv_name_kat = (TextView) item.findViewById(R.id.tv_name_kat);
        TextView tv_name = (TextView) item.findViewById(R.id.tv_name);
        TextView tv_datetime = (TextView) item.findViewById(R.id.tv_datetime);

        ImageView iv_days = (ImageView) item.findViewById(R.id.iv_days);
        ImageView iv_odom = (ImageView) item.findViewById(R.id.iv_odom);
        ImageView iv_iznos = (ImageView) item.findViewById(R.id.iv_iznos);

        TextView tv_ost_day = (TextView) item.findViewById(R.id.tv_ost_day);
        TextView tv_ost_km = (TextView) item.findViewById(R.id.tv_ost_km);
        TextView tv_ost_iznos = (TextView) item.findViewById(R.id.tv_ost_iznos);
        TextView tv_odometr = (TextView) item.findViewById(R.id.tv_odometr);
        TextView tv_ocenka = (TextView) item.findViewById(R.id.tv_ocenka);

        LinearLayout ll_ostalos = (LinearLayout) item.findViewById(R.id.ll_ostalos);
        TextView tv_day_ost_text = (TextView) item.findViewById(R.id.tv_day_ost_text);
        LinearLayout ll_zday = (LinearLayout) item.findViewById(R.id.ll_zday);
        LinearLayout ll_zput = (LinearLayout) item.findViewById(R.id.ll_zput);
        LinearLayout ll_ziznos = (LinearLayout) item.findViewById(R.id.ll_ziznos);

        tv_name.setText(iName);
        // Shows the first character of the name as the row's badge.
        tv_name_kat.setText(iName.substring(0, 1));
        tv_datetime.setText(DateUtils.formatDateTime(context, iDateAdd, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE));
        // The rating is rounded half up to two decimals, so 4 shows as 4.00.
        tv_ocenka.setText("" + new BigDecimal(iRating).setScale(2, BigDecimal.ROUND_HALF_UP));
        tv_odometr.setText("" + iOdometr);

        // The id is stored on the view because the i* fields change for every later item; the
        // click handlers read the id back from the tag.
        iv_menu.setTag(R.integer.f_tag_item_id, iID); //вкладываем вместе с объектом ид расходника, что бы потом узнать с каким итемом работаем
        iv_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // menuId is set at click time from the tag, so the popup actions and tasks work on
                // the row that was tapped.
                menuId = Integer.parseInt(v.getTag(R.integer.f_tag_item_id).toString());
                // The view three parents above the menu icon is the row that MyItemDelete removes
                // and MyItemSetThis updates.
                View parentRow = (View) v.getParent().getParent().getParent(); //ierarhi
                ItemID = parentRow; //запоминаем нажатый итем, что бы потом либо удалить либо обновить
                PopupMenu popup = new PopupMenu(context, v);
                popup.inflate(R.menu.popup_menu_rashodniki);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.copy:
                                if (getResources().getBoolean(R.bool.LOG_VIEW))
                                    Log.d(getString(R.string.MyLog), "Добавить по шаблону");
                                // Copying needs the PRO flag. Without it, a dialog offers Cancel
                                // or a button that opens ToolPaymentPro.
                                if (mSettings.getBoolean(getString(R.string.APP_PREFERENCES_GLOBAL_PRO), false)) {
                                    Intent intent = new Intent(context, RashodnikAdd.class);
                                    intent.putExtra(getString(R.string.DET_EDIT_ID), menuId);
                                    intent.putExtra(getString(R.string.PUTEXTRA_COPY), true);
                                    startActivity(intent);
                                } else {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                    builder.setTitle(getString(R.string.f_pro_version))
                                            .setMessage(getString(R.string.f_pro_text))
                                            .setCancelable(false)
                                            .setNegativeButton(getString(R.string.f_otmena),
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            dialog.cancel();
                                                        }
                                                    })
                                            .setPositiveButton(getString(R.string.f_priobresti),
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            //переходим к покупке PRO версии
                                                            Intent intent1 = new Intent(context, ToolPaymentPro.class);
                                                            startActivity(intent1);
                                                        }
                                                    });
                                    AlertDialog alert = builder.create();
                                    alert.show();
                                }
                                return true;
                            case R.id.rename:
                                if (getResources().getBoolean(R.bool.LOG_VIEW))
                                    Log.d(getString(R.string.MyLog), "Редактирование через попуп меню");
                                Intent intent1 = new Intent(context, RashodnikAdd.class);
                                intent1.putExtra(getString(R.string.DET_EDIT_ID), menuId);
                                intent1.putExtra(getString(R.string.DET_ADD_AND_EDIT), true);
                                startActivity(intent1);
                                return true;
                            // The delete request starts at once without a confirmation step, and
                            // the row is removed only after the server answers with success.
                            case R.id.delete:
                                if (getResources().getBoolean(R.bool.LOG_VIEW))
                                    Log.d(getString(R.string.MyLog), "Удалить через меню");
                                myItemDelete = new MyItemDelete(); //удаляем итем
                                myItemDelete.execute(strUrlDelete);
                                return true;
                            // Asks the server to reset this item's reminder; on success the task
                            // redraws the row as new.
                            case R.id.setthis:
                                if (getResources().getBoolean(R.bool.LOG_VIEW))
                                    Log.d(getString(R.string.MyLog), "Обнулить через меню");
                                myItemSetThis = new MyItemSetThis(); //обновляем итем
                                myItemSetThis.execute(strUrlSetThis);
                                return true;
                            default:
                                return false;
                        }
                    }
                });
                popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
                    @Override
                    public void onDismiss(PopupMenu menu) {
                    }
                });
                popup.show();
            }
        });

        ll_click.setTag(R.integer.f_tag_item_id, iID); //вкладываем вместе с объектом ид расходника
        ll_click.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, HisItem.class);
                // Opens the item's history, passing the tagged id and CATEGORY_IT.
                intent.putExtra(getString(R.string.HISTORY_ITEM_ID_GO), Integer.parseInt(v.getTag(R.integer.f_tag_item_id).toString()));
                intent.putExtra(getString(R.string.HISTORY_ITEM_CATEGORY_GO), CATEGORY_IT); //отсылаем значение категории
                startActivity(intent);
            }
        });

        //статус
        if (iStatus == 0) {//статус оповещений OFF
            // With notifications off there is no remaining block, and the row is always added, so
            // the wear filter is not applied to it.
            ll_ostalos.setVisibility(View.GONE);
            rl_status.setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.zz_det_status_off));
            ll_list.addView(item);
        } else {//статус оповещений ON
            ll_ostalos.setVisibility(View.VISIBLE);
            rl_status.setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.zz_det_status_on));

            //маштабируем круг
            float ugolOdom, ugolTime, ugolItog;
            // Both shares start at 0, so a disabled part never wins the comparison of the larger
            // share below.
            double procentOdom = 0, procentTime = 0;
            float itogProcIznos = 0;

            if (iOdomStatus == 0) {
                ll_zput.setVisibility(View.GONE);
            } else {
                ll_zput.setVisibility(View.VISIBLE);
                int myNotifOdom = iOdomNotifCount;
                // Distance driven since the item's odometer value, cut to an int. For example, a
                // car at 55000 with an item logged at 50000 gives 5000.
                int zOdom = (int) (mSettings.getFloat(getString(R.string.APP_PREFERENCES_GLOBAL_ODOMETR), 0) - iOdometr);
                int ostOdom = myNotifOdom - zOdom;
                // Exactly -1 is shown as 0; any other value, including other negatives, is
                // formatted by ToolStringStyleKM.
                if (ostOdom != -1)
                    tv_ost_km.setText(new ToolStringStyleKM().setMyStringStyle(ostOdom, -1));
                else tv_ost_km.setText("0");

                // The used share below uses integer division. With a reminder every 10000 and 3333
                // remaining, 333300 / 10000 is 33, so procentOdom is 67; zero or negative
                // remaining counts as 100.
                if (getResources().getBoolean(R.bool.LOG_VIEW))
                    Log.d(getString(R.string.MyLog), "ostOdom = " + ostOdom);

                //считаем размер дуги
                if (ostOdom > 0)
                    procentOdom = 100 - (ostOdom * 100 / iOdomNotifCount);
                else procentOdom = 100;

                // The arc shows the remaining part of a full circle, for example 360 * 5000 /
                // 10000 = 180 degrees. Overdue values clamp to 0.
                ugolOdom = 360f * ostOdom / iOdomNotifCount;
                if (ugolOdom <= 0) ugolOdom = 0;

                iv_odom.setBackground(new ToolSegmentPro(ugolOdom));

                if (getResources().getBoolean(R.bool.LOG_VIEW))
                    Log.d(getString(R.string.MyLog), "ostOdom = " + ostOdom + " ugolOdom = " + ugolOdom);
            }

            if (iTimeStat == 0) {
                ll_zday.setVisibility(View.GONE);
            } else {
                ll_zday.setVisibility(View.VISIBLE);

                //Если указаны месяца то переводит в дни
                if (iNotifTimeType == 1)
                    iNotifTimeCount = (int) (iNotifTimeCount * 30.5);

                // For type 1, months become days at 30.5 each, so 6 becomes 183. The field is
                // changed in place, but MyDownDB sets it again for every item.
                int myNotifDay = iNotifTimeCount;

                long timeNow = Calendar.getInstance().getTimeInMillis();
                long difference = timeNow - iDateAdd; //получаем с момента добавления сколько миллисекунд проошло
                // Whole days since the item was added, rounded down; 36 hours gives 1.
                int daysDiff = (int) (difference / (24 * 60 * 60 * 1000));

                int ostDay = myNotifDay - daysDiff; //остаток дней

                // As with kilometres, exactly -1 is shown as 0.
                if (ostDay != -1)
                    tv_ost_day.setText(new ToolStringStyleKM().setMyStringStyle(ostDay, -1));
                else tv_ost_day.setText("0");

                // The last digit of ostDay as text picks the word form. Last digit 1 uses
                // f_his_day4, 2 to 4 use f_his_day5, and 0 or 5 to 9 use f_his_day6. For "-3" the
                // last character is "3"; 11 to 14 always use f_his_day6.
                int myOkontchanie = Integer.parseInt(("" + ostDay).toString().substring(("" + ostDay).toString().length() - 1));

                if (getResources().getBoolean(R.bool.LOG_VIEW))
                    Log.d(getString(R.string.MyLog), "myOkontchanie = " + myOkontchanie);

                //окончание слова дней
                if (myOkontchanie == 0 || ToolStringStyleKM.isElevenToFourteen(ostDay)) {
                    tv_day_ost_text.setText(getString(R.string.f_his_day6));
                } else if (myOkontchanie == 1) {
                    tv_day_ost_text.setText(getString(R.string.f_his_day4));
                } else if (myOkontchanie > 1 && myOkontchanie <= 4) {
                    tv_day_ost_text.setText(getString(R.string.f_his_day5));
                } else
                    tv_day_ost_text.setText(getString(R.string.f_his_day6));

                //считаем размер дуги
                difference = difference / 1000; //получаем секунды
                // The whole period in seconds; 183 days gives 183 * 86400 = 15811200.
                long allSeconds = iNotifTimeCount * 24 * 60 * 60;
                long getSeconds = allSeconds - difference;

                // Unlike the odometer share, this uses float division. With 100 of 183 days gone,
                // the share is about 54.6, and time past the limit counts as 100.
                if (getSeconds > 0)
                    procentTime = 100 - (getSeconds * 100f / allSeconds);
                else procentTime = 100;

                // Remaining part of the period as degrees; for the 100-of-183 case that is about
                // 163.3. Overdue values clamp to 0.
                ugolTime = 360f * getSeconds / allSeconds;
                if (ugolTime <= 0) ugolTime = 0;

                iv_days.setBackground(new ToolSegmentPro(ugolTime));

            }
            //если включен хотя бы один из статусов, показываем общий износ
            if (iOdomStatus == 1 || iTimeStat == 1) {
                ll_ziznos.setVisibility(View.VISIBLE);
                // Overall wear is the larger of the two shares, and a tie takes the time share.
                if (procentTime >= procentOdom) {
                    tv_ost_iznos.setText(new BigDecimal(procentTime).setScale(0, BigDecimal.ROUND_HALF_UP) + "%");
                    itogProcIznos = (float) procentTime;
                } else {
                    tv_ost_iznos.setText(new BigDecimal(procentOdom).setScale(0, BigDecimal.ROUND_HALF_UP) + "%");
                    itogProcIznos = (float) procentOdom;
                }
                // The overall arc is the unworn part of the circle; 67% wear gives 360 - 241.2 =
                // 118.8 degrees.
                ugolItog = 360 - (360 * itogProcIznos / 100);

                if (ugolItog <= 0) ugolItog = 0;
                iv_iznos.setBackground(new ToolSegmentPro(ugolItog));

                if (getResources().getBoolean(R.bool.LOG_VIEW))
                    Log.d(getString(R.string.MyLog), "itogProcIznos = " + itogProcIznos);

                //фильтруем если проц износа не соответсвует
                if (itogProcIznos >= FILTR_IZNOS_MIN && itogProcIznos <= FILTR_IZNOS_MAX) {
                    // The wear filter is applied only here, on the device, because the wear range
                    // is not sent to the server.
                    ll_list.addView(item);
                }

            } else {
                // Notifications are on but neither kind is enabled, so there is no wear to show
                // and the row is always added.
                ll_ziznos.setVisibility(View.GONE);
                ll_list.addView(item);
            }
        }
    }

    //запрос на обновление статуса напоминания у указанного item
    private class MyItemSetThis extends AsyncTask<String, String, String> {
        /**
         * Sends id_item from menuId and id_car to strUrlSetThis. On success it redraws the
         * remembered row with the current date and odometer, 0% wear and full arcs, without
         * reloading the list. "null" is the marker for no response, and both tasks below use it
         * the same way.
         */
        String resultToDisplay = "null";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the spinner unless a swipe already started it.
            if (onDown == true)
                mSwipeRefreshLayout.setRefreshing(true);
        }

        @Override
        protected String doInBackground(String... strings) {

            String urlString = strings[0]; //адрес скрипта
            ToolPortConnect connect = new ToolPortConnect();

            // When offline it flags the connection error and returns the marker without
            // connecting. The shared goAlterDialog field is read later on the UI thread in
            // onPostExecute.
            if (!connect.isOnline()) {
                goAlterDialog = true;
                return resultToDisplay;
            } else goAlterDialog = false;

            InputStream in = null;
            HttpURLConnection urlConnection = null;

            try {
                URL url = new URL(urlString);

                if (getResources().getBoolean(R.bool.LOG_VIEW))
                    Log.d(getString(R.string.MyLog), "url = " + url);

                urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setReadTimeout(READ_TIMEOUT);
                urlConnection.setConnectTimeout(CONNECT_TIMEOUT);

                urlConnection.setRequestMethod("POST");

                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                // The body is form-encoded and written as UTF-8. Opening the output stream already
                // opens the connection, so the later connect() call adds nothing.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("id_item", "" + menuId)
                        .appendQueryParameter("id_car", "" + myCarID);

                String query = builder.build().getEncodedQuery();

                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                urlConnection.connect();
                in = new BufferedInputStream(urlConnection.getInputStream());

            } catch (Exception e) {
                // Any failure here, such as a timeout or an error HTTP status raised by
                // getInputStream, flags the connection error. in stays null, so the marker is
                // returned.
                goAlterDialog = true;
                if (getResources().getBoolean(R.bool.LOG_VIEW))
                    Log.d(getString(R.string.MyLog), "Exception");
            }

            // Reads the whole body as a UTF-8 string and then closes the stream even if reading
            // fails.
            if (in != null) {
                try {
                    resultToDisplay = IOUtils.toString(in, "UTF-8");
                } catch (IOException e1) {
                    if (getResources().getBoolean(R.bool.LOG_VIEW))
                        Log.d(getString(R.string.MyLog), "IOException");
                } finally {
                    IOUtils.closeQuietly(in);
                }
            }
            if (urlConnection != null)
                urlConnection.disconnect();
            return resultToDisplay;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            //показываем ошибку подключения
            if (goAlterDialog)
                new ToolSnackbarLong(context, ll_back, getString(R.string.error_connect_text), R.color.md_lime_500, R.color.text_dark_primary);

            // Restores the default so the next load that does not come from a swipe shows its own
            // spinner.
            onDown = true; //обновление всегда даем таким образом
            mSwipeRefreshLayout.setRefreshing(false);

            if (getResources().getBoolean(R.bool.LOG_VIEW))
                Log.d(getString(R.string.MyLog), "resultToDisplay = " + resultToDisplay);

            int otvet = 0;

            // Without a response, JSON parsing is skipped and otvet stays 0 with no dialog shown.
            if (!resultToDisplay.equals("null")) {
                JSONObject dataJsonObj = null;
                JSONObject secondJsonObj = null;
                try {
                    dataJsonObj = new JSONObject(result);
                    secondJsonObj = dataJsonObj.getJSONObject("data");
                    // The server reply holds data.error: 0 means failure and shows message.code in
                    // a dialog, 1 means success, and any other value does nothing.
                    otvet = secondJsonObj.getInt("error");

                    if (otvet == 0) {
                        secondJsonObj = dataJsonObj.getJSONObject("message");
                        ErrorCode = secondJsonObj.getString("code");

                        //диалог всплывающий с ошибкой
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(getString(R.string.f_error))
                                .setMessage(getString(R.string.f_err_down) + "\n" + ErrorCode)
                                .setNegativeButton(getString(R.string.f_app_ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                        AlertDialog alert = builder.create();
                        alert.show();

                    } else if (otvet == 1) {
                        mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.f_ras_obnovlen), R.color.md_green_500, R.color.md_white_1000);

                        // Updates the remembered row in place. The odometer shown is the car's
                        // current saved odometer, because the reset counts from now.
                        TextView tv_datetime = (TextView) ItemID.findViewById(R.id.tv_datetime);
                        tv_datetime.setText(DateUtils.formatDateTime(context, Calendar.getInstance().getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE));

                        TextView tv_odometr = (TextView) ItemID.findViewById(R.id.tv_odometr);
                        tv_odometr.setText("" + mSettings.getFloat(getString(R.string.APP_PREFERENCES_GLOBAL_ODOMETR), 0));

                        TextView tv_ost_iznos = (TextView) ItemID.findViewById(R.id.tv_ost_iznos);
                        tv_ost_iznos.setText("0%");

                        ImageView iv_iznos = (ImageView) ItemID.findViewById(R.id.iv_iznos);
                        ImageView iv_odom = (ImageView) ItemID.findViewById(R.id.iv_odom);
                        ImageView iv_days = (ImageView) ItemID.findViewById(R.id.iv_days);

                        // A 360-degree arc matches 0% wear, just as onBuildItem draws ugolItog for
                        // a fresh item.
                        iv_iznos.setBackground(new ToolSegmentPro(360));
                        iv_odom.setBackground(new ToolSegmentPro(360));
                        iv_days.setBackground(new ToolSegmentPro(360));
                    }
                } catch (JSONException e) {
                    if (getResources().getBoolean(R.bool.LOG_VIEW))
                        Log.d(getString(R.string.MyLog), "JSONException");
                }
            }
            if (getResources().getBoolean(R.bool.LOG_VIEW))
                Log.d(getString(R.string.MyLog), "otvet = " + otvet);
        }
    }

    //запрос на удаление указанного item
    private class MyItemDelete extends AsyncTask<String, String, String> {

        /**
         * Deletes the consumable whose id is in menuId. menuId and ItemID are copied when the
         * task is created, so the delete keeps the item it was started for.
         */
        String resultToDisplay = "null";
        int deleteId = menuId;
        View deleteView = ItemID;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the spinner unless a swipe already started it.
            if (onDown == true)
                mSwipeRefreshLayout.setRefreshing(true);
        }

        @Override
        protected String doInBackground(String... strings) {

            String urlString = strings[0]; //адрес скрипта
            ToolPortConnect connect = new ToolPortConnect();

            if (!connect.isOnline()) {
                goAlterDialog = true;
                return resultToDisplay;
            } else goAlterDialog = false;

            InputStream in = null;
            HttpURLConnection urlConnection = null;

            try {
                URL url = new URL(urlString);

                if (getResources().getBoolean(R.bool.LOG_VIEW))
                    Log.d(getString(R.string.MyLog), "url = " + url);

                urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setReadTimeout(READ_TIMEOUT);
                urlConnection.setConnectTimeout(CONNECT_TIMEOUT);

                urlConnection.setRequestMethod("POST");

                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                // Only the item id is sent; unlike the reset request, no car id goes with it.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("id_item", "" + deleteId);

                String query = builder.build().getEncodedQuery();

                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                urlConnection.connect();
                in = new BufferedInputStream(urlConnection.getInputStream());

            } catch (Exception e) {
                goAlterDialog = true;
                if (getResources().getBoolean(R.bool.LOG_VIEW))
                    Log.d(getString(R.string.MyLog), "Exception");
            }

            if (in != null) {
                try {
                    resultToDisplay = IOUtils.toString(in, "UTF-8");
                } catch (IOException e1) {
                    if (getResources().getBoolean(R.bool.LOG_VIEW))
                        Log.d(getString(R.string.MyLog), "IOException");
                } finally {
                    IOUtils.closeQuietly(in);
                }
            }
            if (urlConnection != null)
                urlConnection.disconnect();
            return resultToDisplay;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Error handling matches MyItemSetThis: connection problems show a long snackbar, and
            // data.error decides between the dialog and success.
            if (goAlterDialog)
                new ToolSnackbarLong(context, ll_back, getString(R.string.error_connect_text), R.color.md_lime_500, R.color.text_dark_primary);

            onDown = true; //обновление всегда даем таким образом
            mSwipeRefreshLayout.setRefreshing(false);

            if (getResources().getBoolean(R.bool.LOG_VIEW))
                Log.d(getString(R.string.MyLog), "resultToDisplay = " + resultToDisplay);

            int otvet = 0;

            if (!resultToDisplay.equals("null")) {
                JSONObject dataJsonObj = null;
                JSONObject secondJsonObj = null;
                try {
                    dataJsonObj = new JSONObject(result);
                    secondJsonObj = dataJsonObj.getJSONObject("data");
                    otvet = secondJsonObj.getInt("error");

                    if (otvet == 0) {
                        secondJsonObj = dataJsonObj.getJSONObject("message");
                        ErrorCode = secondJsonObj.getString("code");

                        //диалог всплывающий с ошибкой
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(getString(R.string.f_error))
                                .setMessage(getString(R.string.f_err_down) + "\n" + ErrorCode)
                                .setNegativeButton(getString(R.string.f_app_ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                        AlertDialog alert = builder.create();
                        alert.show();

                    } else if (otvet == 1) {
                        // Removes the remembered row only after the server confirms, and moves the
                        // paging offset back by the one removed item.
                        if (ll_list.indexOfChild(deleteView) >= 0)
                            LIMIT_FROM = LIMIT_FROM - 1;
                        // Removing a view that is no longer in the list does nothing, and the
                        // check above then leaves LIMIT_FROM unchanged, for example after a
                        // refresh has already cleared the rows.
                        ll_list.removeView(deleteView);
                        mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.f_plan_err_del), R.color.md_green_500, R.color.md_white_1000);
                    }
                } catch (JSONException e) {
                    if (getResources().getBoolean(R.bool.LOG_VIEW))
                        Log.d(getString(R.string.MyLog), "JSONException");
                }
            }
            if (getResources().getBoolean(R.bool.LOG_VIEW))
                Log.d(getString(R.string.MyLog), "otvet = " + otvet);
        }
    }

    //запрос на скачивание данных расходников
    private class MyDownDB extends AsyncTask<String, String, String> {

        /**
         * Loads one page from strUrl starting at LIMIT_FROM and appends a row for each item.
         * ACTIVE_DB blocks overlapping loads, and the offset moves forward only after a successful
         * page.
         */
        String resultToDisplay = "null";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Milliseconds become whole seconds by dividing by 1000 and casting to int;
            // 1700000000000 becomes 1700000000.
            filtrDateFromInt = (int) (mSettings.getLong(getString(R.string.FILTR_RASHODNIKI_PERIOD_FROM), 1262304000000L) / 1000);
            filtrDateToInt = (int) (mSettings.getLong(getString(R.string.FILTR_RASHODNIKI_PERIOD_TO), 1924991940000L) / 1000);

            // Reloads the saved filter and overwrites flags changed in the panel but not yet
            // applied, so the request always matches what goFAB stored.
            FILTR_NOTIF = mSettings.getInt(getString(R.string.FILTR_RASHODNIKI_NOTIF), 1);
            FILTR_ZAMENA = mSettings.getInt(getString(R.string.FILTR_RASHODNIKI_ZAMENA), 1);
            FILTR_PROVERIT = mSettings.getInt(getString(R.string.FILTR_RASHODNIKI_PROVERKA), 1);
            FILTR_NAPOMNIT = mSettings.getInt(getString(R.string.FILTR_RASHODNIKI_NAPOMNIT), 1);
            FILTR_ODOM_MAX = mSettings.getInt(getString(R.string.FILTR_RASHODNIKI_ODOM_MAX), 999999);
            FILTR_ODOM_MIN = mSettings.getInt(getString(R.string.FILTR_RASHODNIKI_ODOM_MIN), 0);
            FILTR_IZNOS_MAX = mSettings.getInt(getString(R.string.FILTR_RASHODNIKI_IZNOS_MAX), 100);
            FILTR_IZNOS_MIN = mSettings.getInt(getString(R.string.FILTR_RASHODNIKI_IZNOS_MIN), 0);
            FILTR_RATING_MAX = mSettings.getInt(getString(R.string.FILTR_RASHODNIKI_RATING_MAX), 5);
            FILTR_RATING_MIN = mSettings.getInt(getString(R.string.FILTR_RASHODNIKI_RATING_MIN), 1);

            // Set before the request starts, so scroll events that arrive while it runs do not
            // start another page.
            ACTIVE_DB = true; //скачивание запущено
            if (onDown == true)
                mSwipeRefreshLayout.setRefreshing(true);
        }

        @Override
        protected String doInBackground(String... strings) {
            String urlString = strings[0]; //адрес скрипта
            ToolPortConnect connect = new ToolPortConnect();

            if (!connect.isOnline()) {
                goAlterDialog = true;
                return resultToDisplay;
            } else goAlterDialog = false;

            InputStream in = null;
            HttpURLConnection urlConnection = null;

            try {
                URL url = new URL(urlString);

                if (getResources().getBoolean(R.bool.LOG_VIEW))
                    Log.d(getString(R.string.MyLog), "url = " + url);

                urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setReadTimeout(READ_TIMEOUT);
                urlConnection.setConnectTimeout(CONNECT_TIMEOUT);

                urlConnection.setRequestMethod("POST");

                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                // The body sends the car, the paging window, the period and the flag, odometer and
                // rating bounds. The wear range is left out and is filtered in onBuildItem.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("car_id", "" + myCarID)
                        .appendQueryParameter("limit_from", "" + LIMIT_FROM)
                        .appendQueryParameter("limit", "" + LIMIT_PERIOD)
                        .appendQueryParameter("fdatefrom", "" + filtrDateFromInt)
                        .appendQueryParameter("fdateto", "" + filtrDateToInt)
                        .appendQueryParameter("FILTR_NOTIF", "" + FILTR_NOTIF)
                        .appendQueryParameter("FILTR_ZAMENA", "" + FILTR_ZAMENA)
                        .appendQueryParameter("FILTR_PROVERIT", "" + FILTR_PROVERIT)
                        .appendQueryParameter("FILTR_NAPOMNIT", "" + FILTR_NAPOMNIT)
                        .appendQueryParameter("FILTR_ODOM_MAX", "" + FILTR_ODOM_MAX)
                        .appendQueryParameter("FILTR_ODOM_MIN", "" + FILTR_ODOM_MIN)
                        .appendQueryParameter("FILTR_RATING_MAX", "" + FILTR_RATING_MAX)
                        .appendQueryParameter("FILTR_RATING_MIN", "" + FILTR_RATING_MIN);

                String query = builder.build().getEncodedQuery();

                if (getResources().getBoolean(R.bool.LOG_VIEW))
                    Log.d(getString(R.string.MyLog), "query" + query);

                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                urlConnection.connect();
                in = new BufferedInputStream(urlConnection.getInputStream());

            } catch (Exception e) {
                goAlterDialog = true;
                if (getResources().getBoolean(R.bool.LOG_VIEW))
                    Log.d(getString(R.string.MyLog), "Exception " + e.getMessage());
            }

            if (in != null) {
                try {
                    resultToDisplay = IOUtils.toString(in, "UTF-8");
                } catch (IOException e1) {
                    if (getResources().getBoolean(R.bool.LOG_VIEW))
                        Log.d(getString(R.string.MyLog), "IOException");
                } finally {
                    IOUtils.closeQuietly(in);
                }
            }
            if (urlConnection != null)
                urlConnection.disconnect();
            return resultToDisplay;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Connection errors show a long snackbar here, while server-side errors show the
            // dialog further below.
            if (goAlterDialog)
                new ToolSnackbarLong(context, ll_back, getString(R.string.error_connect_text), R.color.md_lime_500, R.color.text_dark_primary);

            // Restores the default so the next load that does not come from a swipe shows its own
            // spinner.
            onDown = true; //обновление всегда даем таким образом
            mSwipeRefreshLayout.setRefreshing(false);

            if (getResources().getBoolean(R.bool.LOG_VIEW))
                Log.d(getString(R.string.MyLog), "resultToDisplay = " + resultToDisplay);

            int otvet = 0;

            // Without a response nothing is parsed, otvet stays 0, and the offset therefore does
            // not advance.
            if (!resultToDisplay.equals("null")) {
                JSONObject dataJsonObj = null;
                JSONObject secondJsonObj2 = null;
                try {
                    dataJsonObj = new JSONObject(result);
                    secondJsonObj2 = dataJsonObj.getJSONObject("data");

                    // data.error 0 means failure and shows message.code in a dialog; 1 means
                    // success and carries coll and the item array.
                    otvet = secondJsonObj2.getInt("error");

                    if (otvet == 0) {
                        secondJsonObj2 = dataJsonObj.getJSONObject("message");
                        ErrorCode = secondJsonObj2.getString("code");

                        //диалог всплывающий с ошибкой
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(getString(R.string.f_error))
                                .setMessage(getString(R.string.f_err_down) + "\n" + ErrorCode)
                                .setNegativeButton(getString(R.string.f_app_ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                        AlertDialog alert = builder.create();
                        alert.show();

                    } else if (otvet == 1) {
                        // The total is read again from every successful page, so the scroll check
                        // always uses the latest count.
                        iColl = secondJsonObj2.getInt("coll");
                        JSONArray getArray = dataJsonObj.getJSONArray("item");

                        // For each item the fields are filled first and onBuildItem is called
                        // afterwards, because onBuildItem reads only these shared fields.
                        for (int i = 0; i < getArray.length(); i++) {
                            JSONObject c = getArray.getJSONObject(i);

                            iID = c.getInt("id");
                            iName = c.getString("name");
                            // dateadd comes in Unix seconds; it is turned into milliseconds below.
                            iDateAdd = c.getInt("dateadd");
                            iAction = c.getInt("action");
                            iStatus = c.getInt("notifstatus");
                            iOdometr = c.getDouble("odometr");
                            iOdomStatus = c.getInt("notifodomstat");
                            iOdomNotifCount = c.getInt("notifodomcount");
                            iTimeStat = c.getInt("notif_time_stat");
                            iNotifTimeCount = c.getInt("notiftimecount");
                            iNotifTimeType = c.getInt("notiftimetype");
                            iRating = c.getDouble("rating");

                            // Because iDateAdd is a long, 1700000000 becomes 1700000000000
                            // milliseconds without overflow.
                            iDateAdd = iDateAdd * 1000; //переводим дату в милисекунды

                            // Adds the row, or leaves it out when the wear filter rejects it; in
                            // both cases the offset still counts this item.
                            onBuildItem();

                        }
                        // Runs once after all rows of this page are built, with the shared
                        // noPrLoading list.
                        new ToolLoadPR(context, ll_list, display, 1, noPrLoading).execute();
                    }
                } catch (JSONException e) {
                    if (getResources().getBoolean(R.bool.LOG_VIEW))
                        Log.d(getString(R.string.MyLog), "JSONException");
                }
            }
            if (getResources().getBoolean(R.bool.LOG_VIEW))
                Log.d(getString(R.string.MyLog), "otvet = " + otvet);

            // Cleared after failures too, so a later scroll can try the same page again.
            ACTIVE_DB = false; //скачивание загрузилось
            // The offset grows by LIMIT_PERIOD only after a page that loaded, so a failed
            // scroll-load asks for the same page again.
            if (otvet == 1)
                LIMIT_FROM = LIMIT_FROM + LIMIT_PERIOD; //смещаем limit загрузки на следующую стр
        }
    }
}
