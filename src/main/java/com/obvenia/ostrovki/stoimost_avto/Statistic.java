/*
 * Builds the statistics screen for the current car profile. Each report card is enabled by its own
 * boolean in SharedPreferences, and podgruska starts one loader task per enabled card against the
 * shared content layout. A slide-in filter panel holds a date range and one checkbox per card;
 * goFAB saves them and reloads. The screen also reloads when the navigation drawer closes on a
 * different profile id than it opened with. onCreate also sets up the optional events list, help
 * panel, rating prompt and banner, and a floating button that opens the entry screen chosen by
 * HOT_ITEM.
 */
package com.obvenia.ostrovki.stoimost_avto;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdSize;

public class Statistic extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    //SharedPreferences
    private SharedPreferences mSettings;
    /**
     * One editor is shared by every listener and method here, and each batch of writes ends with
     * apply().
     */
    SharedPreferences.Editor editor;

    /**
     * Divisor for the stored open counter: the rating prompt is checked with rateCount % GO_RATE
     * == 0 in onCreate.
     */
    private static final long GO_RATE = 20;
    private static final int PROFILE_SETTING = 100000;
    private static final int PROFILE_MANAGER = 100001;

    //Переменные для нового  навигационного меню со списком профилей
    private int NEW_PROFILE_ID_CAR = 0;
    /**
     * Profile id read when the drawer opens. onDrawerClosed compares it with the id stored on
     * close, and a reload runs only if they differ.
     */
    private int OLD_PROFILE_ID_CAR = 0;

    //Время соединения с сервером в милисекундах.
    private static final int CONNECT_TIMEOUT = 300000;
    private static final int READ_TIMEOUT = 300000;

    //Переменные для работы со страницей
    LinearLayout ll_content;
    /**
     * Passed to every statistics loader in podgruska as well as used for pull-to-refresh here.
     */
    SwipeRefreshLayout mSwipeRefreshLayout;

    LinearLayout ll_event_ots;
    LinearLayout ll_event;
    Spinner sp_event;
    ProgressBar pb_event;
    LinearLayout ll_event_load;
    /**
     * Created in code rather than found in the layout. It is handed to ToolEventLoad and read back
     * in goFAB, where it is parsed as the event id to store, so it must be empty or hold a whole
     * number.
     */
    EditText etMyEventId;

    private Boolean SET_SHOW_EVENT = true;
    int idMyEvent = 0;
    String EVENT_COLOR = "ffffff";

    int EVENT_ID = 0;


    //Переменные для БАННЕРА
    LinearLayout ll_pr;

    //Переменные для фильтра сортировки и отбора
    RelativeLayout filtr;
    FloatingActionButton fab;
    FloatingActionButton floatAB;
    Animation animationFiltrOn, animationFiltrOff, aRateOn, aRateOff;
    Toolbar toolbar = null;
    /**
     * Becomes true when the show animation starts and false only when the hide animation ends, so
     * it stays true while the panel is sliding out.
     */
    Boolean viewFiltr = false;
    ToolMenu myMenu;
    LinearLayout ll_help;
    Button bt_help;

    LinearLayout ll_attantion;
    TextView tv_attantion;

    Context context;
    Display display;

    //Переменные для оценки приложения
    Button bt_rate_off, bt_rate_on;
    RelativeLayout rl_rate;

    //Диалог выбора даты и времени начала периода
    ToolDataDoSet filtrDateFrom, filtrDateTo;
    TextView tv_filtr_date_from, tv_filtr_date_to;
    int TYPE_PR1 = 1;
    Boolean goAlterDialog = false;
    int filtrDateFromInt = 0;
    int filtrDateToInt = 0;
    CheckBox cb_ras_doh, cb_ras, cb_doh, cb_stoim, cb_rem, cb_last_zap, cb_distance, cb_fuel, cb_taxi_pro, cb_gist_rasdoh, cb_cost_fuel;
    /**
     * The default of 8 matches the default aClass below and the case 8 branch of hotItemGo, so the
     * floating button is consistent before any setting is read.
     */
    int HOT_ITEM = 8;
    Class aClass = RasToplivo.class;
    /**
     * True from the start of the show animation until the end of the hide animation. onBackPressed
     * uses it to dismiss the prompt instead of leaving the screen.
     */
    boolean userRate = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Подключаем SharedPreferences
        mSettings = getSharedPreferences(getString(R.string.APP_PREFERENCES), Context.MODE_PRIVATE);
        editor = mSettings.edit();

        // The "what's new" screen opens when the resource value is higher than the stored one,
        // which falls back to 4 when nothing is stored. CLEAR_TASK drops the current task, and
        // this onCreate finishes the screen and returns right after startActivity.
        if(getResources().getInteger(R.integer.APP_PREFERENCES_ACTIVITY_SEE) > mSettings.getInt(getString(R.string.APP_PREFERENCES_HOME_WHATS_NEW), 4)){
            Intent intentWhatsNew = new Intent(this, WhatsNew.class);
            intentWhatsNew.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intentWhatsNew);
            finish();
            return;
        }

        // The layout must be set before any findViewById below, and only once the what's-new
        // redirect has been ruled out.
        setContentView(R.layout.statistic_1);

        //Подключаем анимации для кнопки фильтра
        animationFiltrOn = AnimationUtils.loadAnimation(this, R.anim.filtr_on);
        animationFiltrOff = AnimationUtils.loadAnimation(this, R.anim.filtr_off);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar() is non-null here because setSupportActionBar was just called with
        // the layout's toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);// устанавливаем кнопку возврата в Toolbar.
        toolbar.setBackgroundColor(0xFF2196F3);

        //Подключаем функцию перезагрузки страницы
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.myrefresh);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.blue, R.color.green, R.color.fiolet, R.color.red);

        // The activity itself serves as the Context passed to every helper and loader below.
        context = Statistic.this;
        display = getWindowManager().getDefaultDisplay();


        //Получаем значение HOT_ITEM
        HOT_ITEM = mSettings.getInt(getString(R.string.SETTING_HOT_ITEM), 8);

        //Подключаем Navigation Drawer
        myMenu = new ToolMenu(toolbar, savedInstanceState, context);
        myMenu.onCreateMenu();


        //Проверяем, надо ли отображать СОБЫТИЯ
        SET_SHOW_EVENT = mSettings.getBoolean(getString(R.string.APP_SHOW_EVENT), true);

        //Находим ссылки на елементы запроса эвента
        ll_event_ots = (LinearLayout) findViewById(R.id.ll_event_ots);
        ll_event = (LinearLayout) findViewById(R.id.ll_event);
        pb_event = (ProgressBar) findViewById(R.id.pb_event);
        ll_event_load = (LinearLayout) findViewById(R.id.ll_event_load);
        sp_event = (Spinner) findViewById(R.id.sp_event);
        etMyEventId = new EditText(context);

        // When events are hidden, the stored default event id is reset to 0 so an earlier choice
        // does not stay saved.
        if (SET_SHOW_EVENT) { // Если установлены события - загружаем список
            ll_event_ots.setVisibility(View.VISIBLE);
            ll_event.setVisibility(View.VISIBLE);
            // The object is not kept; whatever it does is started from its constructor. It
            // receives the stored default event id and the hidden EditText that goFAB reads later.
            new ToolEventLoad(context, etMyEventId, pb_event, ll_event_load, sp_event, mSettings.getInt(getString(R.string.DEFAULT_EVENT_ID_STAT), 0), true);
        } else { // Если события отключены - убираем их
            ll_event_ots.setVisibility(View.GONE);
            ll_event.setVisibility(View.GONE);
            editor.putInt(getString(R.string.DEFAULT_EVENT_ID_STAT), 0);
            editor.apply();
        }


        //Подключаем основные элементы страницы
        ll_pr = (LinearLayout) findViewById(R.id.ll_pr);
        filtr = (RelativeLayout) findViewById(R.id.filtr);
        fab = (FloatingActionButton) findViewById(R.id.fab);
        floatAB = (FloatingActionButton) findViewById(R.id.floatAB);
        ll_content = (LinearLayout) findViewById(R.id.ll_content);
        // Forces the icons to solid white.
        fab.setColorFilter(Color.argb(255, 255, 255, 255));
        floatAB.setColorFilter(Color.argb(255, 255, 255, 255));

        //Устанавливаем иконку и действие плавающей кнопки в зависимости от HOT_ITEM
        hotItemGo(HOT_ITEM);

        //Подключаем чекбоксы фильтра
        cb_ras_doh = (CheckBox) findViewById(R.id.cb_ras_doh);
        cb_ras = (CheckBox) findViewById(R.id.cb_ras);
        cb_doh = (CheckBox) findViewById(R.id.cb_doh);
        cb_stoim = (CheckBox) findViewById(R.id.cb_stoim);
        cb_rem = (CheckBox) findViewById(R.id.cb_rem);
        cb_last_zap = (CheckBox) findViewById(R.id.cb_last_zap);
        cb_distance = (CheckBox) findViewById(R.id.cb_distance);
        cb_fuel = (CheckBox) findViewById(R.id.cb_fuel);
        cb_taxi_pro = (CheckBox) findViewById(R.id.cb_taxi_pro);
        cb_gist_rasdoh = (CheckBox) findViewById(R.id.cb_gist_rasdoh);
        cb_cost_fuel = (CheckBox) findViewById(R.id.cb_cost_fuel);

        //Подключаем функцию оцениния
        rl_rate = (RelativeLayout) findViewById(R.id.rl_rate);
        bt_rate_off = (Button) findViewById(R.id.bt_rate_off);
        bt_rate_on = (Button) findViewById(R.id.bt_rate_on);
        aRateOn = AnimationUtils.loadAnimation(this, R.anim.rate_on);
        aRateOff = AnimationUtils.loadAnimation(this, R.anim.rate_off);
        tv_attantion = (TextView) findViewById(R.id.tv_attantion);
        ll_attantion = (LinearLayout) findViewById(R.id.ll_attantion);

        //Фунция отказа оцениния приложения
        bt_rate_off.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rl_rate.startAnimation(aRateOff);
            }
        });

        //Функция оценивания приложения
        bt_rate_on.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rl_rate.startAnimation(aRateOff);
                editor.putBoolean(getString(R.string.APP_USER_RATE_ON), false);
                editor.apply();
                String appPackageName = getPackageName();
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });

        //Подключаем события анимации 'rateon'
        aRateOn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                userRate = true;
                rl_rate.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationEnd(Animation animation) {}
            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        //Подключаем события анимации 'rateoff'
        aRateOff.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                userRate = false;
                rl_rate.setVisibility(View.GONE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        //Функция помощи
        ll_help = (LinearLayout) findViewById(R.id.ll_help);
        bt_help = (Button) findViewById(R.id.bt_help);

        // Pressing the help button hides the panel and stores the flag as false, so it stays
        // hidden on later visits. Until then the flag defaults to true and the panel is shown.
        bt_help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ll_help.setVisibility(View.GONE);
                editor.putBoolean(getString(R.string.APP_SHOW_HELP), false);
                editor.apply();
            }
        });
        if (mSettings.getBoolean(getString(R.string.APP_SHOW_HELP), true)) {
            ll_help.setVisibility(View.VISIBLE);
        }

        /////Подключаем установку даты и времени С ПО
        tv_filtr_date_from = (TextView) findViewById(R.id.tv_filtr_date_from);
        tv_filtr_date_to = (TextView) findViewById(R.id.tv_filtr_date_to);

        //Вызываем настройку при СОЗДАНИИ ПО
        filtrDateFrom = new ToolDataDoSet(context, tv_filtr_date_from);
        filtrDateTo = new ToolDataDoSet(context, tv_filtr_date_to);

        //Устанавливаем начальное значение времени
        filtrDateFrom.dateAndTime.setTimeInMillis(mSettings.getLong(getString(R.string.FILTR_STATIS_PERIOD_FROM), 1262304000000L));
        filtrDateTo.dateAndTime.setTimeInMillis(mSettings.getLong(getString(R.string.FILTR_STATIS_PERIOD_TO), 1924991940000L));

        filtrDateFrom.setInitialDateTime();
        filtrDateTo.setInitialDateTime();


        //Подключаем события анимации 'filtr_on'
        animationFiltrOn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                filtr.setVisibility(View.VISIBLE);
                viewFiltr = true;
                floatAB.setVisibility(View.GONE);
                if (getResources().getBoolean(R.bool.LOG_VIEW))
                    Log.d(getString(R.string.MyLog), "onAnimationStart");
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

        //Подключаем события анимации 'filtr_off'
        animationFiltrOff.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (getResources().getBoolean(R.bool.LOG_VIEW))
                    Log.d(getString(R.string.MyLog), "OFFonAnimationStart");
                fab.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                toolbar.setTitle(getString(R.string.f_statistic));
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


        // The profile id is snapshotted when the drawer opens and compared with the stored id when
        // it closes. For example, it opens with 3 stored, the user picks profile 5, and on close 5
        // != 3, so podgruska reloads and OLD becomes 5. Closing without a change causes no reload.
        myMenu.result.getDrawerLayout().addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View view, float v) {

            }

            @Override
            public void onDrawerOpened(View view) {
                if (getResources().getBoolean(R.bool.LOG_VIEW))
                    Log.d(getString(R.string.MyLog), "= Открылся");

                OLD_PROFILE_ID_CAR = mSettings.getInt(getString(R.string.APP_PREFERENCES_GLOBAL_ID_CAR), 0);
                NEW_PROFILE_ID_CAR = OLD_PROFILE_ID_CAR;
                if (getResources().getBoolean(R.bool.LOG_VIEW))
                    Log.d(getString(R.string.MyLog), "NEW_PROFILE_ID_CAR = " + NEW_PROFILE_ID_CAR + "  OLD_PROFILE_ID_CAR = " + OLD_PROFILE_ID_CAR);
            }

            @Override
            public void onDrawerClosed(View view) {
                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                    Log.d(getString(R.string.MyLog), "= Закрылся");
                }
                NEW_PROFILE_ID_CAR = mSettings.getInt(getString(R.string.APP_PREFERENCES_GLOBAL_ID_CAR), 0);
                if (getResources().getBoolean(R.bool.LOG_VIEW))
                    Log.d(getString(R.string.MyLog), "NEW_PROFILE_ID_CAR = " + NEW_PROFILE_ID_CAR + "  OLD_PROFILE_ID_CAR = " + OLD_PROFILE_ID_CAR);

                if (NEW_PROFILE_ID_CAR != OLD_PROFILE_ID_CAR) {
                    podgruska();
                }
                OLD_PROFILE_ID_CAR = NEW_PROFILE_ID_CAR;
            }

            @Override
            public void onDrawerStateChanged(int i) {

            }
        });

        //Код для реализации оценки приложения
        long rateCount = mSettings.getLong(getString(R.string.APP_USER_RATE), 0);
        if (getResources().getBoolean(R.bool.LOG_VIEW))
            Log.d(getString(R.string.MyLog), "=====>>> toApp = " + rateCount);
        if (mSettings.getBoolean(getString(R.string.APP_USER_RATE_ON), true)) {
            if (rateCount % GO_RATE == 0) {
                rateCount++;
                editor.putLong(getString(R.string.APP_USER_RATE), rateCount);
                editor.apply();
                if (getResources().getBoolean(R.bool.LOG_VIEW))
                    Log.d(getString(R.string.MyLog), "=====>>> toApp = " + rateCount);
                rl_rate.startAnimation(aRateOn);
            }
        }
        ////// Показываем рекламу
        if (mSettings.getBoolean(getString(R.string.SETTING_PR_ACTIVE), true)) {
            //ИНИЦИАЛИЗИРУЕМ РЕКЛАМУ
            if (getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "/***AdMob***/");
            new AdMobADS(
                    context,
                    ll_pr,
                    AdSize.SMART_BANNER,
                    getString(R.string.ADMOB_PROD_BANNER_ID_STATISTIC),
                    "LL"
            );
        }
        // The first data load runs last, after the filter checkboxes, the drawer and the refresh
        // layout are all set up.
        podgruska();
    }

    /**
     * Public entry point that only delegates to podgruska.
     */
    public void onStatLoad() {
        podgruska();
    }

    /**
     * Rebuilds the whole screen. It starts the attention task and clears ll_content so cards from
     * an earlier load are removed. It then, in a fixed order, starts a loader for each card whose
     * setting is true (every setting defaults to true). Each checkbox is set to match its setting,
     * so the filter panel always shows what was loaded.
     */
    public void podgruska() {
        // A new task object is created on each call, since this kind of task object is executed
        // once.
        new ToolAttantion(context, tv_attantion, ll_attantion).execute();

        ll_content.removeAllViews();

        //Если установлен соответствующий чекбокс, выполняем подгрузку данных.
        if (mSettings.getBoolean(getString(R.string.STATISTIC_SET_RASHODY_DOHODY), true)) {
            new StatisticPieRasDoh(context, ll_content, mSwipeRefreshLayout).execute();
            cb_ras_doh.setChecked(true);
        } else {
            cb_ras_doh.setChecked(false);
        }

        //=== Добавляем Таксопарки ===
        if (mSettings.getBoolean(getString(R.string.STATISTIC_SET_TAXI_PRO), true)) {
            new StatisticTaxiPro(context, ll_content, mSwipeRefreshLayout).execute();
            cb_taxi_pro.setChecked(true);
        } else {
            cb_taxi_pro.setChecked(false);
        }

        if (mSettings.getBoolean(getString(R.string.STATISTIC_SET_PIE_RAS), true)) {
            new StatisticPieRashod(context, ll_content, mSwipeRefreshLayout).execute();
            cb_ras.setChecked(true);
        } else {
            cb_ras.setChecked(false);
        }

        if (mSettings.getBoolean(getString(R.string.STATISTIC_SET_PIE_DOH), true)) {
            new StatisticPieDohod(context, ll_content, mSwipeRefreshLayout).execute();
            cb_doh.setChecked(true);
        } else {
            cb_doh.setChecked(false);
        }

        //=== Гистограмма Доходы/расходы

        if (mSettings.getBoolean(getString(R.string.STATISTIC_GIST_RASDOH), true)) {
            new StatisticGistDohRas(context, ll_content, mSwipeRefreshLayout).execute();
            cb_gist_rasdoh.setChecked(true);
        } else {
            cb_gist_rasdoh.setChecked(false);
        }

        if (mSettings.getBoolean(getString(R.string.STATISTIC_SET_TRATY_NA_KM), true)) {
            new StatisticSummDistance(context, ll_content, mSwipeRefreshLayout).execute();
            cb_stoim.setChecked(true);
        } else {
            cb_stoim.setChecked(false);
        }

        if (mSettings.getBoolean(getString(R.string.STATISTIC_SET_REMONT), true)) {
            new StatisticChartRemont(context, ll_content, mSwipeRefreshLayout).execute();
            cb_rem.setChecked(true);
        } else {
            cb_rem.setChecked(false);
        }

        if (mSettings.getBoolean(getString(R.string.STATISTIC_COST_FUEL), true)) {
            new StatisticFuelCosts(context, ll_content, mSwipeRefreshLayout).execute();
            cb_cost_fuel.setChecked(true);
        } else {
            cb_cost_fuel.setChecked(false);
        }

        if (mSettings.getBoolean(getString(R.string.STATISTIC_SET_LAST_FUEL), true)) {
            new StatisticLastToplivo(context, ll_content, mSwipeRefreshLayout).execute();
            cb_last_zap.setChecked(true);
        } else {
            cb_last_zap.setChecked(false);
        }

        if (mSettings.getBoolean(getString(R.string.STATISTIC_SET_DISTANCE), true)) {
            new StatisticDistanceFuel(context, ll_content, mSwipeRefreshLayout).execute();
            cb_distance.setChecked(true);
        } else {
            cb_distance.setChecked(false);
        }

        if (mSettings.getBoolean(getString(R.string.STATISTIC_SET_FUEL), true)) {
            new StatisticRashodFuel(context, ll_content, mSwipeRefreshLayout).execute();
            cb_fuel.setChecked(true);
        } else {
            cb_fuel.setChecked(false);
        }
    }

    /**
     * Takes a View so it can serve as a click handler. It opens the start-date picker, and the
     * choice stays unsaved until goFAB.
     */
    public void onFiltrDateFrom(View v) {
        if (getResources().getBoolean(R.bool.LOG_VIEW))
            Log.d(getString(R.string.MyLog), "Фильтр с");
        filtrDateFrom.setDate();
    }

    /**
     * Same as onFiltrDateFrom, but for the end date.
     */
    public void onFiltrDateTo(View v) {
        if (getResources().getBoolean(R.bool.LOG_VIEW))
            Log.d(getString(R.string.MyLog), "Фильтр до");
        filtrDateTo.setDate();
    }

    @Override
    public void onRefresh() {
        mSwipeRefreshLayout.setRefreshing(false);
        podgruska();
    }

    /**
     * Opens whatever screen hotItemGo last set in aClass, which is RasToplivo by default.
     */
    public void goFloatAB(View v){
        Intent intent = new Intent(this, aClass);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        if (myMenu.result != null && myMenu.result.isDrawerOpen()) {
            myMenu.result.closeDrawer();
        } else if (viewFiltr) {
            filtr.startAnimation(animationFiltrOff);
        } else if (userRate) {
            rl_rate.startAnimation(aRateOff);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_spisok, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Toggles the filter panel. viewFiltr changes only inside the animation listeners, so a
        // second tap during an animation acts on the old value.
        if (id == R.id.menu_filtr) {
            if (getResources().getBoolean(R.bool.LOG_VIEW))
                Log.d(getString(R.string.MyLog), "menu_filtr");
            if (!viewFiltr) filtr.startAnimation(animationFiltrOn);
            else if (viewFiltr) filtr.startAnimation(animationFiltrOff);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The hide animation starts first, then every filter value is saved. podgruska runs after
     * apply(), so the reload reads the new settings.
     */
    public void goFAB(View v) {//Кнопка плавающая внизу экрана - СОХРАНИТЬ
        filtr.startAnimation(animationFiltrOff);
        //Сохраняем все настройки

        editor.putLong(getString(R.string.FILTR_STATIS_PERIOD_FROM), filtrDateFrom.dateAndTime.getTimeInMillis());
        editor.putLong(getString(R.string.FILTR_STATIS_PERIOD_TO), filtrDateTo.dateAndTime.getTimeInMillis());
        editor.putBoolean(getString(R.string.STATISTIC_SET_RASHODY_DOHODY), cb_ras_doh.isChecked());
        editor.putBoolean(getString(R.string.STATISTIC_SET_PIE_RAS), cb_ras.isChecked());
        editor.putBoolean(getString(R.string.STATISTIC_SET_PIE_DOH), cb_doh.isChecked());
        editor.putBoolean(getString(R.string.STATISTIC_GIST_RASDOH), cb_gist_rasdoh.isChecked());
        editor.putBoolean(getString(R.string.STATISTIC_SET_TRATY_NA_KM), cb_stoim.isChecked());
        editor.putBoolean(getString(R.string.STATISTIC_SET_REMONT), cb_rem.isChecked());
        editor.putBoolean(getString(R.string.STATISTIC_SET_LAST_FUEL), cb_last_zap.isChecked());
        editor.putBoolean(getString(R.string.STATISTIC_SET_DISTANCE), cb_distance.isChecked());
        editor.putBoolean(getString(R.string.STATISTIC_SET_FUEL), cb_fuel.isChecked());
        editor.putBoolean(getString(R.string.STATISTIC_SET_TAXI_PRO), cb_taxi_pro.isChecked());
        editor.putBoolean(getString(R.string.STATISTIC_COST_FUEL), cb_cost_fuel.isChecked());


        // An empty field stores 0. Any text that is not a whole number makes Integer.parseInt
        // throw NumberFormatException.
        idMyEvent = 0;
        if (etMyEventId.getText().length() != 0) {
            idMyEvent = Integer.parseInt(etMyEventId.getText().toString());
        }
        editor.putInt(getString(R.string.DEFAULT_EVENT_ID_STAT), idMyEvent);
        editor.apply();

        podgruska();
    }

    /**
     * Maps HOT_ITEM to a target screen and icon. Values 0–7 pick income screens and 8–20 pick
     * expense screens, for example 9 gives RasMoyka. Any other value leaves aClass and the icon as
     * they were.
     */
    void hotItemGo(int hotValue){
        if(hotValue == 0){
            aClass = DohTaxi.class;
            floatAB.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.zz_taxi));
        }else if(hotValue == 1){
            aClass = DohArenda.class;
            floatAB.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.zz_arenda_auto));
        }else if(hotValue == 2){
            aClass = DohKurer.class;
            floatAB.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.zz_kurer));
        }else if(hotValue == 3){
            aClass = DohLichVod.class;
            floatAB.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.zz_lichnj_voditel));
        }else if(hotValue == 4){
            aClass = DohPR.class;
            floatAB.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.zz_reklama));
        }else if(hotValue == 5){
            aClass = DohGruz.class;
            floatAB.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.zz_truck));
        }else if(hotValue == 6){
            aClass = DohJobs.class;
            floatAB.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.zz_excavator));
        }else if(hotValue == 7){
            aClass = DohOther.class;
            floatAB.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.zz_other));
        }else if(hotValue == 8){
            aClass = RasToplivo.class;
            floatAB.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.zz_fuel));
        }else if(hotValue == 9){
            aClass = RasMoyka.class;
            floatAB.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.zz_carwatch));
        }else if(hotValue == 10){
            aClass = RasShtrafj.class;
            floatAB.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.zz_shtrafj));
        }else if(hotValue == 11){
            aClass = RasShinj.class;
            floatAB.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.zz_koleso));
        }else if(hotValue == 12){
            aClass = RasTO.class;
            floatAB.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.zz_to));
        }else if(hotValue == 13){
            aClass = RasRemont.class;
            floatAB.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.zz_remont));
        }else if(hotValue == 14){
            aClass = RasParkovka.class;
            floatAB.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.zz_parking));
        }else if(hotValue == 15){
            aClass = RasStrahovka.class;
            floatAB.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.f_shield));
        }else if(hotValue == 16){
            aClass = RasDiagnostic.class;
            floatAB.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.zz_tcheck));
        }else if(hotValue == 17){
            aClass = RasDorogi.class;
            floatAB.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.zz_road));
        }else if(hotValue == 18){
            aClass = RasLising.class;
            floatAB.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.f_carprice));
        }else if(hotValue == 19){
            aClass = RasNalog.class;
            floatAB.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.f_ras_nalog));
        }else if(hotValue == 20){
            aClass = RasOther.class;
            floatAB.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.zz_other));
        }
        // The white tint is reapplied after the image may have been swapped.
        floatAB.setColorFilter(Color.argb(255, 255, 255, 255));
    }

    /**
     * Rereads HOT_ITEM when the activity comes back from the stopped state, so a changed setting
     * updates the floating button without recreating the screen.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        //Получаем значение HOT_ITEM
        HOT_ITEM = mSettings.getInt(getString(R.string.SETTING_HOT_ITEM), 8);
        hotItemGo(HOT_ITEM);
    }
}
