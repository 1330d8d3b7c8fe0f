/*
 * Shows the selected car's income and expense records as a paged, filterable list loaded from the
 * server, and lets the user open, edit, copy or delete each record. onCreate wires up the filter
 * panel, rating panel, event selector, ads and drawer, then starts the first MyDownDB load; a
 * scroll listener starts the next page when the list nears its end. MyDownDB reads the saved
 * filter from SharedPreferences and posts it. For each JSON record it copies the values into the
 * shared i* fields and at once calls onBuildItem, which inflates a per-category row and fills it
 * from those fields. A row's popup menu keeps its record in menuId, menuCategory and ItemID;
 * MyCategoryGo turns these into an editor screen, or MyItemDelete copies them and sends a delete.
 * LIMIT_FROM, dbColl, ACTIVE_DB and onDown carry the paging and spinner state between the load
 * tasks and the refresh and filter actions.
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
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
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
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apmem.tools.layouts.FlowLayout;
import org.florescu.android.rangeseekbar.RangeSeekBar;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class History extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Both limits are in milliseconds, so each one is 300000 / 1000 = 300 seconds. Both tasks
     * apply them, one to connecting and one to reading the response.
     */
    private static final int CONNECT_TIMEOUT  = 300000;
    private static final int READ_TIMEOUT     = 300000;

    /**
     * One editor serves the whole screen, and every write goes through apply. SharedPreferences
     * updates its in-memory values at once, so the onPreExecute of the next load already sees what
     * was written.
     */
    SharedPreferences.Editor editor;
    private SharedPreferences mSettings;
    /**
     * The car id is read when the drawer opens (OLD) and again when it closes (NEW). A difference
     * between them reloads the list for the newly chosen car.
     */
    private int NEW_PROFILE_ID_CAR  = 0;
    private int OLD_PROFILE_ID_CAR  = 0;
    Toolbar toolbar = null;
    //Снекбар
    ToolSnackbar mSnackbar;

    Animation animationFiltrOn;
    Animation animationFiltrOff;
    Animation aRateOn;
    Animation aRateOff;

    /**
     * A static list is handed to ToolLoadPR after each built page and is cleared before every
     * fresh load. Each time onCreate runs it replaces the list with a new one, so a new activity
     * instance does not reuse the previous instance's list.
     */
    public static List<Integer> noPrLoading;

    LayoutInflater lInflater;

    Display display;

    SwipeRefreshLayout mSwipeRefreshLayout;

    RelativeLayout filtr;
    FloatingActionButton fab;
    FloatingActionButton floatAB;

    //
    LinearLayout ll_back;
    LinearLayout ll_list;
    ScrollView scroll_list;
    RelativeLayout rl_rate;
    Button bt_rate_off;
    Button bt_rate_on;
    LinearLayout ll_pr;
    // EVENT
    LinearLayout ll_event;
    LinearLayout ll_event_ots;
    LinearLayout ll_event_load;
    ProgressBar pb_event;
    EditText etMyEventId;
    Spinner sp_event;

    // мои переменные
    Context context;
    /**
     * When true, a starting load or delete turns on the swipe spinner itself. onRefresh sets it to
     * false because the pull gesture already shows the spinner. Both tasks set it back to true
     * when they finish, so later code-started loads show the spinner again.
     */
    Boolean onDown              = true;
    /**
     * Set on the list task's worker thread: true when the device was offline or the request
     * failed, so onPostExecute shows the connection snackbar.
     */
    Boolean goAlterDialog       = false;
    /**
     * Page size, sent as limit. LIMIT_FROM grows by this amount, so the requests start at 0, 20,
     * 40 and so on.
     */
    final int LIMIT_PERIOD           = 20; // кол-во записей за одну загрузку
    /**
     * Distance in pixels from the end of the list content at which the scroll listener asks for
     * the next page.
     */
    final int PROCENT_DOWNLOAD       = 450;
    /**
     * Offset of the next page, sent as limit_from. It grows by LIMIT_PERIOD after each fully read
     * page and returns to 0 on refresh or when a filter is applied.
     */
    int LIMIT_FROM              = 0;
    int LIMIT_STRANICA          = 1;
    /**
     * True from onPreExecute to onPostExecute of a list load. Only the scroll listener checks it,
     * so refreshing and applying the filter cancel any running load and then start a new one.
     */
    Boolean ACTIVE_DB           = false;
    // mysql
    String strUrl               = ToolVars.SITE_URL + "/php/m/ver-45/history_list";
    /**
     * Code string from the server's message object. It is shown under the error text in the dialog
     * whenever data.error is 0.
     */
    String ErrorCode;
    /**
     * Endpoint that MyItemDelete posts id_item and id_category to.
     */
    String strUrlDeleteHistory  = ToolVars.SITE_URL + "/php/m/v3.0/history_delete";
    /**
     * Total record count for the current filter, as last reported by the server in data.coll. The
     * scroll listener stops asking for pages once LIMIT_FROM reaches it. It starts at 25 until the
     * first answer replaces it, and each successful delete lowers it by one.
     */
    int dbColl                  = 25;
    /**
     * Id and category of the record whose row menu was opened last, parsed from the menu icon's
     * tags. Both are -1 until a menu is opened. The popup actions and MyItemDelete read them.
     */
    int menuId                  = -1;
    int menuCategory            = -1;
    /**
     * Row view of the last opened menu, found by climbing up from the icon. MyItemDelete removes
     * exactly this view from ll_list on success.
     */
    View ItemID                 = null;
    /**
     * Event id sent with each load. goFAB takes it from etMyEventId and saves it, and
     * MyDownDB.onPreExecute then reloads it from preferences.
     */
    int idMyEvent               = 0;

    /**
     * True while the rating panel is shown. The start of aRateOn sets it and the end of aRateOff
     * clears it. onBackPressed uses it to close the panel before leaving the screen.
     */
    boolean  userRate;
    /**
     * Filter period bounds in seconds, computed from the saved millisecond values in
     * MyDownDB.onPreExecute and sent as fdatefrom and fdateto.
     */
    int filtrDateFromInt        = 0;
    int filtrDateToInt          = 0;
    /**
     * True from the start of the filter open animation to the end of the close animation. The
     * options menu and Back both use it to decide whether to open or close the panel.
     */
    Boolean  viewFiltr          = false;
    /**
     * Category clause sent as fcategory. onPreExecute builds it as a comma list in parentheses
     * that ends in 0.
     */
    String   filtrCategory      = "";
    int filtrSummFrom           = 0;
    int filtrSumTo              = 0;
    /**
     * Date helpers bound to the two filter date labels. goFAB saves their dateAndTime as
     * milliseconds.
     */
    ToolDataDoSet filtrDateFrom;
    ToolDataDoSet filtrDateTo;
    TextView tv_filtr_date_from;
    TextView tv_filtr_date_to;
    EditText et_summ_from;
    EditText et_summ_to;
    RangeSeekBar rangeSeekBar;
    CheckBox  cb100;
    CheckBox  cb101;
    CheckBox  cb102;
    CheckBox  cb103;
    CheckBox  cb104;
    CheckBox  cb105;
    CheckBox  cb106;
    CheckBox  cb107;
    CheckBox  cb108;
    CheckBox  cb200;
    CheckBox  cb201;
    CheckBox  cb202;
    CheckBox  cb203;
    CheckBox  cb204;
    CheckBox  cb205;
    CheckBox  cb206;
    CheckBox  cb207;
    CheckBox  cb208;
    CheckBox  cb209;
    CheckBox  cb210;
    CheckBox  cb211;
    CheckBox  cb212;
    CheckBox  cb213;
    // Все остальное
    int EVENT_ID                = 0;
    /**
     * Hex colour of the current record's event, without a leading #. onPostExecute sets it for
     * each record, and onBuildItem prefixes # before parsing it.
     */
    String EVENT_COLOR          = "ffffff";

    private static final long GO_RATE = 20;
    /**
     * Drawer menu built in onCreate. Its result supplies the DrawerLayout for the car-change
     * listener and the drawer state that Back checks.
     */
    ToolMenu myMenu;
    // Моя машина
    int myCarID          = 0;
    /**
     * Seconds in one day. The countdown code multiplies stored periods by it and divides the
     * remaining seconds by it to get whole days.
     */
    private final int DAY_SECONDS    = 86400; // 3600*24 = 86400
    /**
     * Read from settings in onCreate. It controls both the event selector panel and the event
     * circle on each row.
     */
    private Boolean SET_SHOW_EVENT = true;

    /**
     * Per-record values shared between MyDownDB.onPostExecute and onBuildItem. Each category
     * branch there sets every field its row reads and then calls onBuildItem at once, so while a
     * row is built these fields hold only that record. They are reset once per page, before the
     * record loop.
     */
    int iPassazhirov    = 0;
    int iBagazh         = 0;
    int iEda            = 0;
    int iZhivotnje      = 0;
    int iKurit          = 0;
    double iOdometrA    = 0;
    double iOdometrB    = 0;
    String iRaspologenie= "";
    int iPeriodDay      = 0;
    String iPhone       = "";
    String iOptions     = "";
    String iMarshrutB   = "";
    String iJobsMy      = "";
    String iComment     = "";
    double iVolume      = 0;
    double iPrice       = 0;
    int iFuelType       = 0;
    double iTips        = 0;
    int iFullBak        = 0;
    String iUserType    = "";
    int iOplata         = 0;
    String iUserUtotchnenie = "";
    int iHranenie       = 0;
    int iPeriodMonts    = 0;
    int iPeriodKM       = 0;
    String iJobs        = "";
    String iMyJobs      = "";
    String iDet         = "";
    String iMyDet       = "";
    double iSummDet     = 0;
    int iCategory       = 0;
    String iZapTchasti     = "";
    String iRaboti      = "";
    double iSumZapTchasti  = 0;
    int iTypePar        = 0;
    int iTypeTime       = 0;
    int iColTime        = 0;
    int iTypeInt        = 0;
    int iNotifDays      = 0;
    int iNotifKm        = 0;
    int iTransponder    = 0;
    String iTrassa      = "";
    String iName        = "";
    String iNalogName   = "";
    double iOdometr     = 0;
    int iNotif          = 0;
    int iNotifMont      = 0;
    String iType        = "";
    String iMyType      = "";
    int iServisON       = 0;
    String fListCategory = "";
    int iNotifDay       = 0;

    // Ads
    int TYPE_PR2 = 2;

    // HOT_ITEM!!!
    int HOT_ITEM                = 8;
    /**
     * Editor screen opened by the quick-add button. hotItemGo replaces it, and its starting value
     * matches the editor that HOT_ITEM's default of 8 selects.
     */
    Class aClass                = RasToplivo.class;
    /**
     * Text of the fuel tag. The literal text "null" means no tag: it is the reset value, and it is
     * also the value onBuildItem compares against.
     */
    String iFuelDescript        = "null";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history_1);

        // Both lists must exist before a filter is applied or any load runs. Because noPrLoading
        // is static, this assignment replaces whatever list an earlier instance left behind.
        iListCategory = new ArrayList<>();
        noPrLoading = new ArrayList<>();

        // Получим размер экрана
        display = getWindowManager().getDefaultDisplay();

        animationFiltrOn = AnimationUtils.loadAnimation(this, R.anim.filtr_on);
        animationFiltrOff = AnimationUtils.loadAnimation(this, R.anim.filtr_off);

        // загружаем сохранения из настроек
        mSettings = getSharedPreferences(getString(R.string.APP_PREFERENCES), Context.MODE_PRIVATE);
        editor = mSettings.edit();
        // -1 is the default when no car has been chosen yet. The value is sent as car_id, and
        // refreshing and goFAB read it again before each reload.
        myCarID = mSettings.getInt(getString(R.string.APP_PREFERENCES_GLOBAL_ID_CAR), -1);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // setSupportActionBar must run before getSupportActionBar, which then returns this
        // toolbar's action bar for the back arrow.
        setSupportActionBar(toolbar);
        // show back button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        int color_bar   = Color.parseColor("#2196f3");
        toolbar.setBackgroundColor(color_bar);

        // HOT_BUTTON
        HOT_ITEM = mSettings.getInt(getString(R.string.SETTING_HOT_ITEM), 8);

        // context must be set before the event loader, the ad loader and hotItemGo below, which
        // all use it.
        context = this;

        // ToolMenu receives the toolbar and the saved state. The drawer listener and onBackPressed
        // use myMenu.result later.
        myMenu = new ToolMenu(toolbar, savedInstanceState,context);
        myMenu.onCreateMenu();

        // event
        SET_SHOW_EVENT = mSettings.getBoolean(getString(R.string.APP_SHOW_EVENT),true);

        // The event views are looked up whether or not events are shown, because both branches
        // below change their visibility.
        ll_event_ots    = (LinearLayout) findViewById(R.id.ll_event_ots);
        ll_event        = (LinearLayout) findViewById(R.id.ll_event);
        pb_event        = (ProgressBar)  findViewById(R.id.pb_event);
        ll_event_load   = (LinearLayout) findViewById(R.id.ll_event_load);
        ll_pr           = (LinearLayout) findViewById(R.id.ll_pr);
        sp_event        = (Spinner)      findViewById(R.id.sp_event);
        // Never added to any layout. It is handed to ToolEventLoad together with the spinner, and
        // goFAB later reads its text as the chosen event id.
        etMyEventId     = new EditText(context);

        if (SET_SHOW_EVENT)
        {
            ll_event_ots.setVisibility(LinearLayout.VISIBLE);
            ll_event.setVisibility(LinearLayout.VISIBLE);
            // Starts the event loader and passes the saved default event id as the one to
            // preselect.
            new ToolEventLoad(context,etMyEventId,pb_event,ll_event_load,sp_event,mSettings.getInt(getString(R.string.DEFAULT_EVENT_ID),0),true);
        }
        else
        {
            ll_event_ots.setVisibility(LinearLayout.GONE);
            ll_event.setVisibility(LinearLayout.GONE);
            // With events hidden, the saved event id is reset to 0, so the next load sends
            // idMyEvent 0 and no event filter applies.
            editor.putInt(getString(R.string.DEFAULT_EVENT_ID), 0);
            editor.apply();
        }

        lInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        //
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.myrefresh);
        // The activity itself handles the pull gesture, through onRefresh.
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.blue,
                R.color.green,
                R.color.fiolet,
                R.color.red);
        //
        filtr   = (RelativeLayout)findViewById(R.id.filtr);
        fab     = (FloatingActionButton)findViewById(R.id.fab);
        floatAB     = (FloatingActionButton)findViewById(R.id.floatAB);
        ll_list = (LinearLayout) findViewById(R.id.ll_list);
        ll_back = (LinearLayout) findViewById(R.id.ll_back);
        scroll_list = (ScrollView) findViewById(R.id.scroll_list);

        rl_rate     = (RelativeLayout)findViewById(R.id.rl_rate);
        bt_rate_off = (Button) findViewById(R.id.bt_rate_off);
        bt_rate_on  = (Button) findViewById(R.id.bt_rate_on);
        aRateOn  = AnimationUtils.loadAnimation(this, R.anim.rate_on);
        aRateOff = AnimationUtils.loadAnimation(this, R.anim.rate_off);

        // Closing only starts aRateOff. That animation's listener hides the panel and clears
        // userRate when it ends.
        bt_rate_off.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rl_rate.startAnimation(aRateOff);
            }
        });

        // Hides the panel, stores false under APP_USER_RATE_ON, then opens this package's store
        // listing.
        bt_rate_on.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rl_rate.startAnimation(aRateOff);
                editor.putBoolean(getString(R.string.APP_USER_RATE_ON), false);
                editor.apply();
                // ссылка для отзыва
                String url = "market://details?id="+ getPackageName();
                String url2 = "https://play.google.com/store/apps/details?id=" + getPackageName();
                // The store-app scheme is tried first. If no activity can handle it,
                // ActivityNotFoundException leads to the web page for the same package, also
                // opened with ACTION_VIEW.
                try
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }
                catch (ActivityNotFoundException anfe)
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url2));
                    startActivity(intent);
                }
            }
        });

        // The panel becomes visible when the show animation starts rather than when it ends, so it
        // is on screen while the animation plays.
        aRateOn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
                userRate = true;
                rl_rate.setVisibility(RelativeLayout.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // Hiding waits for the end of the animation, so the panel stays visible while the
        // animation plays. Only then does userRate become false.
        aRateOff.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                userRate = false;
                rl_rate.setVisibility(RelativeLayout.GONE);
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // Icons on both buttons are tinted opaque white.
        fab.setColorFilter(Color.argb(255, 255, 255, 255));
        floatAB.setColorFilter(Color.argb(255, 255, 255, 255));

        // Must come after context and floatAB are set, since it loads the drawable with context
        // and puts it on floatAB.
        hotItemGo(HOT_ITEM);

        // AdMob
        // Отключить рекламу для PRO
        if (mSettings.getBoolean(getString(R.string.SETTING_PR_ACTIVE),true))
        {
            // Runs only when SETTING_PR_ACTIVE is true, which is also its default. The layout type
            // string goes to AdMobADS together with the ll_pr container and the banner id.
            String PR_Layout   = "LL";
            if (getResources().getBoolean(R.bool.LOG_VIEW))
                Log.d(getString(R.string.MyLog), "/***AdMob***/");

            new AdMobADS(context,ll_pr,AdSize.SMART_BANNER, getString(R.string.ADMOB_PROD_BANNER_ID_HISTORY),PR_Layout);
        }


        tv_filtr_date_from = (TextView) findViewById(R.id.tv_filtr_date_from);
        tv_filtr_date_to   = (TextView) findViewById(R.id.tv_filtr_date_to);
        //
        filtrDateFrom   = new ToolDataDoSet(context,tv_filtr_date_from);
        filtrDateTo     = new ToolDataDoSet(context,tv_filtr_date_to);
        // filtr
        // ОТ
        filtrDateFrom.dateAndTime.setTimeInMillis(mSettings.getLong(getString(R.string.FILTR_HISTORY_PERIOD_FROM), 1262304000000L));
        // ДО
        filtrDateTo.dateAndTime.setTimeInMillis(mSettings.getLong(getString(R.string.FILTR_HISTORY_PERIOD_TO), 1924991940000L));
        //
        filtrDateFrom.setInitialDateTime();
        filtrDateTo.setInitialDateTime();

        //
        et_summ_from    = (EditText)findViewById(R.id.et_summ_from);
        et_summ_to      = (EditText)findViewById(R.id.et_summ_to);
        rangeSeekBar    = (RangeSeekBar)findViewById(R.id.rangeSeekBar);
        // The checkbox fields follow the category codes: cb101 to cb108 and cb201 to cb213 stand
        // for the codes with the same numbers, and cb100 and cb200 switch their whole groups.
        cb100  = (CheckBox) findViewById(R.id.cb100);
        cb101  = (CheckBox) findViewById(R.id.cb101);
        cb102  = (CheckBox) findViewById(R.id.cb102);
        cb103  = (CheckBox) findViewById(R.id.cb103);
        cb104  = (CheckBox) findViewById(R.id.cb104);
        cb105  = (CheckBox) findViewById(R.id.cb105);
        cb106  = (CheckBox) findViewById(R.id.cb106);
        cb107  = (CheckBox) findViewById(R.id.cb107);
        cb108  = (CheckBox) findViewById(R.id.cb108);
        cb200  = (CheckBox) findViewById(R.id.cb200);
        cb201  = (CheckBox) findViewById(R.id.cb201);
        cb202  = (CheckBox) findViewById(R.id.cb202);
        cb203  = (CheckBox) findViewById(R.id.cb203);
        cb204  = (CheckBox) findViewById(R.id.cb204);
        cb205  = (CheckBox) findViewById(R.id.cb205);
        cb206  = (CheckBox) findViewById(R.id.cb206);
        cb207  = (CheckBox) findViewById(R.id.cb207);
        cb208  = (CheckBox) findViewById(R.id.cb208);
        cb209  = (CheckBox) findViewById(R.id.cb209);
        cb210  = (CheckBox) findViewById(R.id.cb210);
        cb211  = (CheckBox) findViewById(R.id.cb211);
        cb212  = (CheckBox) findViewById(R.id.cb212);
        cb213  = (CheckBox) findViewById(R.id.cb213);


        // Master box for the 10x group. Checking or unchecking it sets cb101 to cb108 to the same
        // state. Changing one child box does not change cb100.
        cb100.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked == true)
                {
                    cb101.setChecked(true);
                    cb102.setChecked(true);
                    cb103.setChecked(true);
                    cb104.setChecked(true);
                    cb105.setChecked(true);
                    cb106.setChecked(true);
                    cb107.setChecked(true);
                    cb108.setChecked(true);
                }
                else
                {
                    cb101.setChecked(false);
                    cb102.setChecked(false);
                    cb103.setChecked(false);
                    cb104.setChecked(false);
                    cb105.setChecked(false);
                    cb106.setChecked(false);
                    cb107.setChecked(false);
                    cb108.setChecked(false);
                }
            }
        });

        // Master box for the 20x group, which works the same way for cb201 to cb213.
        cb200.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked == true)
                {
                    cb201.setChecked(true);
                    cb202.setChecked(true);
                    cb203.setChecked(true);
                    cb204.setChecked(true);
                    cb205.setChecked(true);
                    cb206.setChecked(true);
                    cb207.setChecked(true);
                    cb208.setChecked(true);
                    cb209.setChecked(true);
                    cb210.setChecked(true);
                    cb211.setChecked(true);
                    cb212.setChecked(true);
                    cb213.setChecked(true);
                }
                else
                {
                    cb201.setChecked(false);
                    cb202.setChecked(false);
                    cb203.setChecked(false);
                    cb204.setChecked(false);
                    cb205.setChecked(false);
                    cb206.setChecked(false);
                    cb207.setChecked(false);
                    cb208.setChecked(false);
                    cb209.setChecked(false);
                    cb210.setChecked(false);
                    cb211.setChecked(false);
                    cb212.setChecked(false);
                    cb213.setChecked(false);
                }
            }
        });

        // Copies the selected range into the two text fields. goFAB saves the field values, not
        // the bar, so a value typed by hand also counts without moving the bar.
        rangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar bar, Object minValue, Object maxValue) {
                et_summ_from.setText(""+bar.getSelectedMinValue());
                et_summ_to.setText(""+bar.getSelectedMaxValue());
            }
        });

        // Open animation: at the start the panel shows, viewFiltr becomes true and the quick-add
        // button hides. Only at the end do the title and the apply button change.
        animationFiltrOn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
                filtr.setVisibility(RelativeLayout.VISIBLE);
                viewFiltr = true;
                if (getResources().getBoolean(R.bool.LOG_VIEW))
                    Log.d(getString(R.string.MyLog), "onAnimationStart");

                floatAB.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
                if (getResources().getBoolean(R.bool.LOG_VIEW))
                    Log.d(getString(R.string.MyLog), "onAnimationRepeat");
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                if (getResources().getBoolean(R.bool.LOG_VIEW))
                    Log.d(getString(R.string.MyLog), "onAnimationEnd");
                toolbar.setTitle(getString(R.string.f_myfiltr));
                fab.setVisibility(View.VISIBLE);

            }
        });

        // Close animation: at the start the apply button hides. At the end the panel hides, the
        // quick-add button returns and viewFiltr becomes false, so Back and the menu treat the
        // panel as open until then.
        animationFiltrOff.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
                if (getResources().getBoolean(R.bool.LOG_VIEW))
                    Log.d(getString(R.string.MyLog), "OFFonAnimationStart");
                fab.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
                if (getResources().getBoolean(R.bool.LOG_VIEW))
                    Log.d(getString(R.string.MyLog), "OFFonAnimationRepeat");
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                toolbar.setTitle(getString(R.string.f_history));
                filtr.setVisibility(RelativeLayout.GONE);
                floatAB.setVisibility(View.VISIBLE);
                viewFiltr = false;
                if (getResources().getBoolean(R.bool.LOG_VIEW))
                    Log.d(getString(R.string.MyLog), "OFFonAnimationEnd");
            }
        });

        // заполняем фильтр сохранёнными значениями
        filtrLoad();

        // Оработчик на открытие и закрытие меню
        myMenu.result.getDrawerLayout().addDrawerListener(new DrawerLayout.DrawerListener() {
            // Saves the car id before the user can switch car in the drawer. NEW starts equal to
            // OLD, so closing the drawer without a change triggers nothing.
            @Override
            public void onDrawerOpened(View drawerView) {
                // код вызывается при открытии
                if (getResources().getBoolean(R.bool.LOG_VIEW))
                    Log.d(getString(R.string.MyLog), "= Открылся");
                // запоминаем текущую машину
                OLD_PROFILE_ID_CAR = mSettings.getInt(getString(R.string.APP_PREFERENCES_GLOBAL_ID_CAR), 0);
                NEW_PROFILE_ID_CAR = OLD_PROFILE_ID_CAR;
                if (getResources().getBoolean(R.bool.LOG_VIEW))
                    Log.d(getString(R.string.MyLog), "NEW_PROFILE_ID_CAR = " + NEW_PROFILE_ID_CAR + "  OLD_PROFILE_ID_CAR = " + OLD_PROFILE_ID_CAR);
            }

            // Compares the car id after the drawer closes with the one saved when it opened. A
            // change reloads the list from its first page with the spinner shown. OLD then takes
            // the new value, ready for the next opening.
            @Override
            public void onDrawerClosed(View drawerView) {
                // код вызывается при закрытии
                if (getResources().getBoolean(R.bool.LOG_VIEW))
                    Log.d(getString(R.string.MyLog), "= Закрылся");
                NEW_PROFILE_ID_CAR = mSettings.getInt(getString(R.string.APP_PREFERENCES_GLOBAL_ID_CAR), 0);
                if (getResources().getBoolean(R.bool.LOG_VIEW))
                    Log.d(getString(R.string.MyLog), "NEW_PROFILE_ID_CAR = " + NEW_PROFILE_ID_CAR + "  OLD_PROFILE_ID_CAR = " + OLD_PROFILE_ID_CAR);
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

        //скачивания данных
        myDownDB = new MyDownDB();
        // First page for the saved filter. The task is kept in myDownDB so that refreshing and
        // goFAB can cancel it.
        myDownDB.execute(strUrl);

        //проверка пролистали ли  вниз
        scroll_list.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            // Runs on every scroll change. ACTIVE_DB keeps it from starting a second load while
            // one is still running.
            @Override
            public void onScrollChanged() {
                // Pixel distance between the visible bottom and the end of the content. For
                // example, content 3000, scrollY 1800 and view height 800 give 400, which is
                // within 450 and starts the next page.
                int diff = (scroll_list.getChildAt(0).getHeight() - (scroll_list.getScrollY() + scroll_list.getHeight()));

                // подошли к концу списка - догружаем
                if (!ACTIVE_DB&&(diff<=PROCENT_DOWNLOAD))
                {
                    // Stops paging once the offset reaches the server's total. With a coll of 45,
                    // the offsets 0, 20 and 40 are loaded and 60 is not.
                    if (LIMIT_FROM<dbColl)
                    {
                        //скачивания данных
                        myDownDB = new MyDownDB();
                        myDownDB.execute(strUrl);
                    }
                }
            }
        });


    }

    /**
     * Fills the filter panel from preferences: first the sum fields and the range bar, then the
     * category boxes. Every child box is cleared first, and only the codes found in the saved
     * space-separated list are checked again; by default every code is checked. cb100 and cb200
     * are never touched here, so their group listeners do not fire and override the saved state.
     */
    void filtrLoad() {
        //
        et_summ_from.setText(""+mSettings.getInt(getString(R.string.FILTR_HISTORY_SUMM_USER_MIN), 0));
        et_summ_to.setText(""+mSettings.getInt(getString(R.string.FILTR_HISTORY_SUMM_USER_MAX), 1000000));
        // The range bar's bounds default to 0 and 1000000, and goFAB always saves those same
        // bounds. The selected values come from the user's own min and max.
        rangeSeekBar.setRangeValues(mSettings.getInt(getString(R.string.FILTR_HISTORY_SUMM_MIN), 0), mSettings.getInt(getString(R.string.FILTR_HISTORY_SUMM_MAX), 1000000));
        rangeSeekBar.setSelectedMinValue(mSettings.getInt(getString(R.string.FILTR_HISTORY_SUMM_USER_MIN), 0));
        rangeSeekBar.setSelectedMaxValue(mSettings.getInt(getString(R.string.FILTR_HISTORY_SUMM_USER_MAX), 1000000));
        // Chek категорий
        fListCategory = mSettings.getString(getString(R.string.FILTR_HISTORY_CATEGORY_LIST), "101 102 103 104 105 106 107 108 201 202 203 204 205 206 207 208 209 210 211 212 213").toString();
        // Clears every child box before the saved codes are applied, so any code missing from the
        // list leaves its box unchecked.
        cb101.setChecked(false);
        cb102.setChecked(false);
        cb103.setChecked(false);
        cb104.setChecked(false);
        cb105.setChecked(false);
        cb106.setChecked(false);
        cb107.setChecked(false);
        cb108.setChecked(false);
        cb201.setChecked(false);
        cb202.setChecked(false);
        cb203.setChecked(false);
        cb204.setChecked(false);
        cb205.setChecked(false);
        cb206.setChecked(false);
        cb207.setChecked(false);
        cb208.setChecked(false);
        cb209.setChecked(false);
        cb210.setChecked(false);
        cb211.setChecked(false);
        cb212.setChecked(false);
        cb213.setChecked(false);

        // An empty saved list leaves all boxes unchecked and skips the split. Splitting an empty
        // string would give one empty token, which parseInt cannot read.
        if (fListCategory.length()!=0)
        {
            // разобъем список
            String [] mas_rezult = fListCategory.split(" ");
            // массив
            int [] mas_cat = new int[mas_rezult.length];
            // Each space-separated token is a category code such as 101 or 213.
            for(int i = 0; i < mas_cat.length; i++) {
                mas_cat [i] =  Integer.parseInt(mas_rezult[i]);
            }

            // разбираем массив категорий
            for(int i = 0; i < mas_cat.length; i++) {
                // A code that has no box is ignored.
                if (mas_cat[i]==101) cb101.setChecked(true);
                else
                if (mas_cat[i]==102) cb102.setChecked(true);
                else
                if (mas_cat[i]==103) cb103.setChecked(true);
                else
                if (mas_cat[i]==104) cb104.setChecked(true);
                else
                if (mas_cat[i]==105) cb105.setChecked(true);
                else
                if (mas_cat[i]==106) cb106.setChecked(true);
                else
                if (mas_cat[i]==107) cb107.setChecked(true);
                else
                if (mas_cat[i]==108) cb108.setChecked(true);
                else
                if (mas_cat[i]==201) cb201.setChecked(true);
                else
                if (mas_cat[i]==202) cb202.setChecked(true);
                else
                if (mas_cat[i]==203) cb203.setChecked(true);
                else
                if (mas_cat[i]==204) cb204.setChecked(true);
                else
                if (mas_cat[i]==205) cb205.setChecked(true);
                else
                if (mas_cat[i]==206) cb206.setChecked(true);
                else
                if (mas_cat[i]==207) cb207.setChecked(true);
                else
                if (mas_cat[i]==208) cb208.setChecked(true);
                else
                if (mas_cat[i]==209) cb209.setChecked(true);
                else
                if (mas_cat[i]==210) cb210.setChecked(true);
                else
                if (mas_cat[i]==211) cb211.setChecked(true);
                else
                if (mas_cat[i]==212) cb212.setChecked(true);
                else
                if (mas_cat[i]==213) cb213.setChecked(true);
            }
        }
    }

    /**
     * Bound to a view in the layout. It hands the lower bound to filtrDateFrom.setDate, and goFAB
     * later saves that helper's dateAndTime.
     */
    public void onFiltrDateFrom(View v) {
        if (getResources().getBoolean(R.bool.LOG_VIEW))
            Log.d(getString(R.string.MyLog), "Фильтр с");
        filtrDateFrom.setDate();
    }
    /**
     * Same for the upper bound, through filtrDateTo.
     */
    public void onFiltrDateTo(View v) {
        if (getResources().getBoolean(R.bool.LOG_VIEW))
            Log.d(getString(R.string.MyLog), "Фильтр до");
        filtrDateTo.setDate();
    }

    /**
     * Pull-to-refresh. Setting onDown to false keeps onPreExecute from turning on the spinner that
     * the gesture already shows.
     */
    @Override
    public void onRefresh() {
        // обновляем список
        onDown = false;
        refreshing();
    }

    /**
     * Reloads from the first page. It reads the car again, clears the ad list and the rows, resets
     * the offset, and cancels any running load before starting a new one. This keeps an old page
     * from being built into the freshly cleared list.
     */
    void refreshing()
    {
        myCarID = mSettings.getInt(getString(R.string.APP_PREFERENCES_GLOBAL_ID_CAR), -1);
        //процесс обновления
        noPrLoading.clear();
        ll_list.removeAllViews();
        LIMIT_FROM      = 0;
        LIMIT_STRANICA  = 1;

        // cancel(true) also interrupts the worker thread. A cancelled AsyncTask gets onCancelled
        // instead of onPostExecute, so its rows are never added; the new task sets and later
        // clears ACTIVE_DB.
        if (myDownDB != null) myDownDB.cancel(true);
        myDownDB = new MyDownDB();
        myDownDB.execute(strUrl);

    }

    /**
     * Back closes one layer at a time: an open drawer first, then the filter panel, then the
     * rating panel. Only when none is open does it leave the screen.
     */
    @Override
    public void onBackPressed() {

        if (myMenu.result != null && myMenu.result.isDrawerOpen()) {
            myMenu.result.closeDrawer();
        } else {
            // Если viewfiltr открыта, то закрываем
            if (viewFiltr) {
                filtr.startAnimation(animationFiltrOff);
            } else
            if (userRate) {
                rl_rate.startAnimation(aRateOff);
            }
            else {
                super.onBackPressed();
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_spisok, menu);
        //
        return true;
    }

    /**
     * Hides the keyboard for any menu item. The filter item opens or closes the panel through its
     * animations, and every other item goes to the default handler.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // убираем клаиатуру
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getCurrentFocus()!=null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        switch (item.getItemId()) {
            case R.id.menu_filtr:
                if (getResources().getBoolean(R.bool.LOG_VIEW))
                    Log.d(getString(R.string.MyLog), "menu_filtr");

                // Если viewfiltr не открыта, открываем ее
                if (!viewFiltr)
                {
                    // Открываем виджет
                    filtr.startAnimation(animationFiltrOn);
                }else
                if (viewFiltr)
                {
                    // Закрываем виджет
                    filtr.startAnimation(animationFiltrOff);
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Quick-add button: opens whichever editor hotItemGo chose last.
     */
    public void goFloatAB(View v) {
        Intent i = new Intent(this, aClass);
        startActivity(i);
    }

    /**
     * Apply button of the filter panel. It stops with a red snackbar when no category is checked
     * or a sum field is empty. Otherwise it closes the panel, saves the filter to preferences and
     * reloads from the first page. The load's onPreExecute reads the filter back from preferences,
     * so saving must happen before execute.
     */
    public void goFAB(View v) {
        // убираем клаиатуру
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getCurrentFocus()!=null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        // Выбрма хоть одну категорию
        if (!cb101.isChecked() && !cb102.isChecked() && !cb103.isChecked() && !cb104.isChecked() &&
                !cb105.isChecked() && !cb106.isChecked() && !cb107.isChecked() && !cb108.isChecked() &&
                !cb201.isChecked() && !cb202.isChecked() && !cb203.isChecked() && !cb204.isChecked() &&
                !cb205.isChecked() && !cb206.isChecked() && !cb207.isChecked() && !cb208.isChecked() &&
                !cb209.isChecked() && !cb210.isChecked() && !cb211.isChecked() && !cb212.isChecked() &&
                !cb213.isChecked())
        {
            // Ошибка отсутствие категории
            mSnackbar = new ToolSnackbar(context,ll_back,getString(R.string.err_his_cat), R.color.md_red_500,R.color.md_white_1000);
            return;
        }
        else
        if (et_summ_from.getText().length()==0||et_summ_to.getText().length()==0)
        {
            // Не ввели ограничения на сумму
            mSnackbar = new ToolSnackbar(context,ll_back,getString(R.string.filtr_mm_ease), R.color.md_red_500,R.color.md_white_1000);
            return;
        }

        // сворачиваем лист
        filtr.startAnimation(animationFiltrOff);

        // витаем значение машины
        myCarID = mSettings.getInt(getString(R.string.APP_PREFERENCES_GLOBAL_ID_CAR), -1);
        //процесс обновления
        ll_list.removeAllViews();
        // Same reset as in refreshing, but onDown stays true so the spinner is shown, since no
        // pull gesture is showing it.
        LIMIT_FROM      = 0;
        LIMIT_STRANICA  = 1;
        onDown           = true;
        // занесем даннные в категории
        iListCategory.clear();

        // Codes are added in checkbox order, so the saved list is always ascending. For example,
        // checking cb101 and cb203 gives the codes 101 and 203.
        if (cb101.isChecked())
        {
            iListCategory.add(101);
        }

        if (cb102.isChecked())
        {
            iListCategory.add(102);
        }

        if (cb103.isChecked())
        {
            iListCategory.add(103);
        }

        if (cb104.isChecked())
        {
            iListCategory.add(104);
        }

        if (cb105.isChecked())
        {
            iListCategory.add(105);
        }

        if (cb106.isChecked())
        {
            iListCategory.add(106);
        }

        if (cb107.isChecked())
        {
            iListCategory.add(107);
        }

        if (cb108.isChecked())
        {
            iListCategory.add(108);
        }

        if (cb201.isChecked())
        {
            iListCategory.add(201);
        }

        if (cb202.isChecked())
        {
            iListCategory.add(202);
        }

        if (cb203.isChecked())
        {
            iListCategory.add(203);
        }

        if (cb204.isChecked())
        {
            iListCategory.add(204);
        }

        if (cb205.isChecked())
        {
            iListCategory.add(205);
        }

        if (cb206.isChecked())
        {
            iListCategory.add(206);
        }

        if (cb207.isChecked())
        {
            iListCategory.add(207);
        }

        if (cb208.isChecked())
        {
            iListCategory.add(208);
        }

        if (cb209.isChecked())
        {
            iListCategory.add(209);
        }

        if (cb210.isChecked())
        {
            iListCategory.add(210);
        }

        if (cb211.isChecked())
        {
            iListCategory.add(211);
        }

        if (cb212.isChecked())
        {
            iListCategory.add(212);
        }

        if (cb213.isChecked())
        {
            iListCategory.add(213);
        }

        // сохраняем
        String list_save = new ToolList().setObjects(iListCategory);
        // ToolList builds the string that filtrLoad and onPreExecute later split on spaces.
        fListCategory   = list_save;
        editor.putString(getString(R.string.FILTR_HISTORY_CATEGORY_LIST), fListCategory);

        // SUMM
        // занесем даннные по sum
        editor.putInt(getString(R.string.FILTR_HISTORY_SUMM_MIN), 0);
        // The range bar's bounds are always saved as 0 and 1000000, whatever the user picked; only
        // the user min and max below vary.
        editor.putInt(getString(R.string.FILTR_HISTORY_SUMM_MAX), 1000000);
        if (et_summ_from.getText().length()!=0) {
            editor.putInt(getString(R.string.FILTR_HISTORY_SUMM_USER_MIN), Integer.parseInt(et_summ_from.getText().toString()));
        }
        else
        {
            editor.putInt(getString(R.string.FILTR_HISTORY_SUMM_USER_MIN), 0);
        }

        if (et_summ_to.getText().length()!=0) {
            editor.putInt(getString(R.string.FILTR_HISTORY_SUMM_USER_MAX), Integer.parseInt(et_summ_to.getText().toString()));
        }
        else
        {
            editor.putInt(getString(R.string.FILTR_HISTORY_SUMM_USER_MAX), 1000000);
        }

        // формируем данные
        idMyEvent      = 0;
        // Empty text means no event, and idMyEvent keeps 0.
        if (etMyEventId.getText().length()!=0) {
            idMyEvent = Integer.parseInt(etMyEventId.getText().toString());
        }

        // Записываем данные
        // event
        editor.putInt(getString(R.string.DEFAULT_EVENT_ID), idMyEvent);
        // PERIOD
        editor.putLong(getString(R.string.FILTR_HISTORY_PERIOD_FROM), filtrDateFrom.dateAndTime.getTimeInMillis());
        editor.putLong(getString(R.string.FILTR_HISTORY_PERIOD_TO), filtrDateTo.dateAndTime.getTimeInMillis());

        // apply updates the in-memory preferences at once and writes them to disk later. That is
        // enough for onPreExecute of the load below to read the new values.
        editor.apply();

        //скачивания данных
        noPrLoading.clear();
        // Cancelling first keeps a page built for the old filter from being added to the cleared
        // list.
        if (myDownDB != null) myDownDB.cancel(true);
        myDownDB = new MyDownDB();
        myDownDB.execute(strUrl);
    }

    // ********************* ВЫГРУЗКА **********************

    MyDownDB myDownDB;
    /**
     * Last delete task started from a row menu; each delete starts a new task.
     */
    MyItemDelete myItemDelete;
    /**
     * Background Async Task to load history items by making HTTP Request
     * */
    private class MyDownDB extends AsyncTask<String, String, String> {

        /**
         * The text "null" marks that no response was read. It stays so when the device is offline
         * or the request fails, and onPostExecute then skips parsing.
         */
        String    resultToDisplay = "null";

        /**
         * Runs on the UI thread before the request. It copies the saved filter into fields that
         * doInBackground sends, so filter changes saved afterwards affect only the next load.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Milliseconds become whole seconds by integer division and are then cast to int; for
            // example, 5999 ms becomes 5.
            filtrDateFromInt  = (int) (mSettings.getLong(getString(R.string.FILTR_HISTORY_PERIOD_FROM), 1262304000000L)/1000);
            filtrDateToInt    = (int) (mSettings.getLong(getString(R.string.FILTR_HISTORY_PERIOD_TO), 1924991940000L)/1000);
            if (getResources().getBoolean(R.bool.LOG_VIEW))
                Log.d(getString(R.string.MyLog), "filtrDateFromInt "+filtrDateFromInt);
            if (getResources().getBoolean(R.bool.LOG_VIEW))
                Log.d(getString(R.string.MyLog), "filtrDateToInt "+filtrDateToInt);

            fListCategory = mSettings.getString(getString(R.string.FILTR_HISTORY_CATEGORY_LIST), "101 102 103 104 105 106 107 108 201 202 203 204 205 206 207 208 209 210 211 212 213").toString();
            filtrSummFrom   = mSettings.getInt(getString(R.string.FILTR_HISTORY_SUMM_USER_MIN), 0);
            filtrSumTo      = mSettings.getInt(getString(R.string.FILTR_HISTORY_SUMM_USER_MAX), 1000000);
            idMyEvent       = mSettings.getInt(getString(R.string.DEFAULT_EVENT_ID), 0);

            // With an empty saved list, filtrCategory keeps its previous value, which is initially
            // the empty string.
            if (fListCategory.length() != 0) {
                // разобъем список
                String[] mas_rezult = fListCategory.split(" ");
                // массив
                int[] mas_cat = new int[mas_rezult.length];
                for (int i = 0; i < mas_cat.length; i++) {
                    mas_cat[i] = Integer.parseInt(mas_rezult[i]);
                }

                // For example, "101 203" gives " (101,203,0) ". Appending 0 after the last comma
                // closes the list.
                filtrCategory = " (";
                for (int i = 0; i < mas_cat.length; i++) {
                    filtrCategory+=mas_cat[i]+",";
                }
                filtrCategory+="0) ";
            }

            // Set after the filter is read. The scroll listener then waits until onPostExecute
            // clears it.
            ACTIVE_DB = true;
            if (onDown) {
                mSwipeRefreshLayout.setRefreshing(true);
            }

        }
        /**
         * getting All items from url
         * */
        protected String doInBackground(String... args) {
            String myUrl = args[0];

            boolean look = true;

            // When offline, no connection is opened at all.
            if (!new ToolPortConnect().isOnline()) look = false;

            if (look) {
                // Cleared only when a request is actually attempted; the catch below sets it again
                // if that request fails.
                goAlterDialog = false;
                // The parameters go form-encoded in the POST body, not in the URL. LIMIT_FROM and
                // LIMIT_PERIOD choose the page, and the rest carry the car, event and filter.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("idMyEvent", "" + idMyEvent)
                        .appendQueryParameter("car_id", "" + myCarID)
                        .appendQueryParameter("limit_from", "" + LIMIT_FROM)
                        .appendQueryParameter("limit", "" + LIMIT_PERIOD)
                        .appendQueryParameter("fdatefrom", "" + filtrDateFromInt)
                        .appendQueryParameter("fdateto", "" + filtrDateToInt)
                        .appendQueryParameter("fcategory", filtrCategory)
                        .appendQueryParameter("fsummfrom", "" + filtrSummFrom)
                        .appendQueryParameter("fsummto", "" + filtrSumTo);
                // getEncodedQuery joins the pairs with & and percent-encodes them, for example
                // idMyEvent=0&car_id=7&limit_from=20…, and this text is written as the body.
                String query = builder.build().getEncodedQuery();
                if (getResources().getBoolean(R.bool.LOG_VIEW))
                    Log.d(getString(R.string.MyLog), "query" + query);
                InputStream stream;
                HttpURLConnection connection = null;
                // Any exception while connecting, sending or opening the response drops the
                // stream. The result stays "null", and goAlterDialog shows the connection message.
                try {
                    URL url = new URL(myUrl);
                    if (getResources().getBoolean(R.bool.LOG_VIEW))
                        Log.d(getString(R.string.MyLog), "url = " + url);
                    connection = (HttpURLConnection) url.openConnection();
                    // Both limits apply to this single request. A timeout throws, and the catch
                    // below handles it.
                    connection.setConnectTimeout(CONNECT_TIMEOUT);
                    connection.setReadTimeout(READ_TIMEOUT);
                    // A POST with setDoOutput true is what lets getOutputStream send the body.
                    connection.setRequestMethod("POST");
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.connect();

                    // The body is written as UTF-8, and the writer is closed before the response
                    // stream is opened.
                    OutputStream os = connection.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    writer.write(query);
                    writer.flush();
                    writer.close();
                    os.close();
                    // Opening the input stream is also where HttpURLConnection throws for an error
                    // HTTP status, which ends in the same catch.
                    stream = new BufferedInputStream(connection.getInputStream());
                } catch (Exception e) {
                    goAlterDialog = true;
                    if (getResources().getBoolean(R.bool.LOG_VIEW))
                        Log.d(getString(R.string.MyLog), "Exception");
                    stream = null;
                }

                if (stream != null) {
                    try {
                        // Reads the whole response into one string. On an IOException the result
                        // keeps "null" and the stream is closed quietly.
                        resultToDisplay = IOUtils.toString(stream, "UTF-8");
                        stream.close();
                    } catch (IOException e) {
                        IOUtils.closeQuietly(stream);
                        if (getResources().getBoolean(R.bool.LOG_VIEW))
                            Log.d(getString(R.string.MyLog), "IOException");
                    }

                }
                // The connection is released on every path where one was opened, whether the read
                // worked or not.
                if (connection != null) connection.disconnect();
            } else {

                goAlterDialog = true;
            }

            return resultToDisplay;
        }
        /**
         * After completing background task
         * **/
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The rest of the method still runs after the snackbar: the spinner stops and
            // ACTIVE_DB is cleared. Parsing is skipped because the result is still "null".
            if (goAlterDialog)
            {
                // Нет соединения с сервером
                new ToolSnackbarLong(context,ll_back,getString(R.string.error_connect_text), R.color.md_lime_500,R.color.text_dark_primary);
            }

            // The spinner goes off and the pull-to-refresh flag is restored, whatever the outcome.
            onDown = true;
            mSwipeRefreshLayout.setRefreshing(false);

            int otvet_mysql = 0;
            // Set only after every record of the page has been built; the end of the method uses
            // it to move the offset.
            boolean pageLoaded = false;

            if (getResources().getBoolean(R.bool.LOG_VIEW))
                Log.d(getString(R.string.MyLog), "resultToDisplay = "+resultToDisplay);
            // Checked on resultToDisplay; result is the same string, returned from
            // doInBackground.
            if (!resultToDisplay.equals("null")) {

                try {
                    JSONObject jsonRootObject = new JSONObject(result);
                    JSONObject jsonDataObject = jsonRootObject.getJSONObject("data");
                    // data.error chooses the branch: 0 shows the server's error code in a dialog,
                    // 1 builds the page, and any other value only reaches the log.
                    otvet_mysql = jsonDataObject.getInt("error");

                    if (otvet_mysql==0)
                    {
                        JSONObject jsonMessageObject    = jsonRootObject.getJSONObject("message");
                        ErrorCode                       = jsonMessageObject.getString("code");

                        // Строим алерт
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        // A dialog with the error text and the message code. Its only button
                        // closes it.
                        builder.setTitle(getString(R.string.f_error))
                                .setMessage(getString(R.string.f_err_down) + "\n" + ErrorCode)
                                .setNegativeButton(getString(R.string.f_app_ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                        // показываем диалоговое окно
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                    else
                        if (otvet_mysql==1)
                        {
                            //
                            dbColl      = jsonDataObject.getInt("coll");
                            // The total from data.coll has already replaced dbColl before the rows
                            // are built, so the scroll listener's limit follows each answer.
                            JSONArray jsonArray = jsonRootObject.getJSONArray("item");
                            // The shared per-record fields are reset once for the page. Each
                            // category branch below then sets the fields its row needs before
                            // building it.
                            iPassazhirov= 0;
                            iBagazh     = 0;
                            iEda        = 0;
                            iZhivotnje  = 0;
                            iKurit      = 0;
                            iOdometrA   = 0;
                            iOdometrB   = 0;
                            iRaspologenie= "";
                            iPeriodDay  = 0;
                            iPhone      = "";
                            iOptions    = "";
                            iMarshrutB  = "";
                            iJobsMy     = "";
                            iComment    = "";
                            iVolume     = 0;
                            iPrice      = 0;
                            iFuelType   = 0;
                            iTips       = 0;
                            iFullBak    = 0;
                            iUserType   = "";
                            iOplata     = 0;
                            iUserUtotchnenie = "";
                            iHranenie   = 0;
                            iPeriodMonts= 0;
                            iPeriodKM   = 0;
                            iJobs       = "";
                            iMyJobs     = "";
                            iDet        = "";
                            iMyDet      = "";
                            iSummDet    = 0;
                            iCategory   = 0;
                            iZapTchasti = "";
                            iRaboti     = "";
                            iSumZapTchasti = 0;
                            iTypePar    = 0;
                            iTypeTime   = 0;
                            iColTime    = 0;
                            iTypeInt    = 0;
                            iNotifDays  = 0;
                            iNotifKm    = 0;
                            iTransponder= 0;
                            iTrassa     = "";
                            iName       = "";
                            iNalogName  = "";
                            iOdometr    = 0;
                            iNotif      = 0;
                            iNotifMont  = 0;
                            iType       = "";
                            iMyType     = "";
                            iServisON   = 0;
                            iNotifDay   = 0;
                            EVENT_COLOR = "";
                            EVENT_ID    = 0;
                            // Inside the loop, this local iCategory hides the field of the same
                            // name. The repair branch writes the field through History.this.
                            int iCategory;
                            int iIdItem;
                            iFuelDescript = "null";

                            for (int i = 0; i < jsonArray.length(); i++) {

                                JSONObject c = jsonArray.getJSONObject(i);

                                //
                                iCategory   = c.getInt("mycategory");
                                iIdItem     = c.getInt("myiditem");
                                // Every record carries an event colour and id. They are read
                                // before the category branch, so onBuildItem sees this record's
                                // event.
                                EVENT_COLOR = c.getString("evColor");
                                EVENT_ID    = c.getInt("idMyEvent");
                                int iDateTime  = 0;
                                double iSumm = 0;

                                // Category codes come from integer resources and are compared one
                                // by one. A record whose category matches none of them is skipped
                                // and builds no row.
                                if (iCategory==getResources().getInteger(R.integer.ITEM_DOHODJ_TAXI)) {
                                    iDateTime  = c.getInt("iDateTime");
                                    iSumm = c.getDouble("iSumm");
                                    iPassazhirov= c.getInt("iPassazhirov");
                                    iBagazh     = c.getInt("iBagazh");
                                    iEda        = c.getInt("iEda");
                                    iZhivotnje  = c.getInt("iZhivotnje");
                                    iKurit      = c.getInt("iKurit");
                                    iMarshrutB  = c.getString("iMarshrutB");
                                    // onBuildItem must run right here, while the shared fields
                                    // still hold this record and before the next record overwrites
                                    // them.
                                    onBuildItem(iCategory, iIdItem, iDateTime, iSumm);
                                }
                                else
                                if (iCategory==getResources().getInteger(R.integer.ITEM_DOHODJ_ARENDA)) {
                                    iDateTime  = c.getInt("iDateTime");
                                    iSumm = c.getDouble("iSumm");
                                    iPhone      = c.getString("iPhone");
                                    iOdometrA   = c.getDouble("iOdometrA");
                                    iOdometrB   = c.getDouble("iOdometrB");
                                    iPeriodDay  = c.getInt("iPeriodDay");
                                    onBuildItem(iCategory, iIdItem, iDateTime, iSumm);
                                }
                                else
                                if (iCategory==getResources().getInteger(R.integer.ITEM_DOHODJ_KURER)) {
                                    iDateTime  = c.getInt("iDateTime");
                                    iSumm = c.getDouble("iSumm");
                                    iPhone      = c.getString("iPhone");
                                    iOptions    = c.getString("iOptions");
                                    iMarshrutB  = c.getString("iMarshrutB");
                                    onBuildItem(iCategory, iIdItem, iDateTime, iSumm);
                                }
                                else
                                if (iCategory==getResources().getInteger(R.integer.ITEM_DOHODJ_LITCHVODITEL)) {
                                    iDateTime  = c.getInt("iDateTime");
                                    iSumm = c.getDouble("iSumm");
                                    iPhone      = c.getString("iPhone");
                                    iOdometrA   = c.getDouble("iOdometrA");
                                    iOdometrB   = c.getDouble("iOdometrB");
                                    onBuildItem(iCategory, iIdItem, iDateTime, iSumm);
                                }
                                else
                                if (iCategory==getResources().getInteger(R.integer.ITEM_DOHODJ_REKLAMA)) {
                                    iDateTime  = c.getInt("iDateTime");
                                    iSumm = c.getDouble("iSumm");
                                    // For this category the JSON iType is a number and goes into
                                    // iTypeInt. Washing, diagnostics and other expenses read iType
                                    // as a string instead.
                                    iTypeInt    = c.getInt("iType");
                                    iRaspologenie= c.getString("iRaspologenie");
                                    iPeriodDay  = c.getInt("iPeriodDay");
                                    onBuildItem(iCategory, iIdItem, iDateTime, iSumm);
                                }
                                else
                                if (iCategory==getResources().getInteger(R.integer.ITEM_DOHODJ_GRUZ)) {
                                    iDateTime  = c.getInt("iDateTime");
                                    iSumm = c.getDouble("iSumm");
                                    iPhone      = c.getString("iPhone");
                                    iOptions    = c.getString("iOptions");
                                    iMarshrutB  = c.getString("iMarshrutB");
                                    onBuildItem(iCategory, iIdItem, iDateTime, iSumm);
                                }
                                else
                                if (iCategory==getResources().getInteger(R.integer.ITEM_DOHODJ_JOBS)) {
                                    iDateTime  = c.getInt("iDateTime");
                                    iSumm = c.getDouble("iSumm");
                                    iJobs       = c.getString("iJobs");
                                    iJobsMy     = c.getString("iJobsMy");
                                    onBuildItem(iCategory, iIdItem, iDateTime, iSumm);
                                }
                                else
                                if (iCategory==getResources().getInteger(R.integer.ITEM_DOHODJ_OTHER)) {
                                    iDateTime  = c.getInt("iDateTime");
                                    iSumm = c.getDouble("iSumm");
                                    iComment    = c.getString("iComment");
                                    onBuildItem(iCategory, iIdItem, iDateTime, iSumm);
                                }
                                else
                                if (iCategory==getResources().getInteger(R.integer.ITEM_RASHODJ_TOPLIVO)) {
                                    iDateTime  = c.getInt("iDateTime");
                                    iSumm = c.getDouble("iSumm");
                                    iVolume     = c.getDouble("iVolume");
                                    iPrice      = c.getDouble("iPrice");
                                    iOdometr    = c.getDouble("iOdometr");
                                    iFuelType   = c.getInt("iFuelType");
                                    iTips       = c.getDouble("iTips");
                                    iFullBak    = c.getInt("iFullBak");
                                    // Only this branch sets iFuelDescript. The page reset puts
                                    // "null" back, and onBuildItem treats that value as no tag.
                                    iFuelDescript       = c.getString("iFuelDescript");
                                    onBuildItem(iCategory, iIdItem, iDateTime, iSumm);

                                }
                                else
                                if (iCategory==getResources().getInteger(R.integer.ITEM_RASHODJ_MOYKA)) {
                                    iDateTime  = c.getInt("iDateTime");
                                    iSumm = c.getDouble("iSumm");
                                    iUserType   = c.getString("iUserType");
                                    // Here iType is a space-separated list of wash codes, read as
                                    // a string.
                                    iType       = c.getString("iType");
                                    onBuildItem(iCategory, iIdItem, iDateTime, iSumm);
                                }
                                else
                                if (iCategory==getResources().getInteger(R.integer.ITEM_RASHODJ_STRAF)) {
                                    iDateTime   = c.getInt("iDateTime");
                                    iSumm = c.getDouble("iSumm");
                                    iOplata     = c.getInt("iOplata");
                                    iUserUtotchnenie = c.getString("iUserUtotchnenie");
                                    iTypeInt    = c.getInt("iType");
                                    onBuildItem(iCategory, iIdItem, iDateTime, iSumm);
                                }
                                else
                                if (iCategory==getResources().getInteger(R.integer.ITEM_RASHODJ_SHINJ)) {
                                    iDateTime   = c.getInt("iDateTime");
                                    iSumm = c.getDouble("iSumm");
                                    iOdometr    = c.getDouble("iOdometr");
                                    iTypeInt    = c.getInt("iType");
                                    iHranenie   = c.getInt("iHranenie");
                                    iPeriodMonts= c.getInt("iPeriodMonts");
                                    iJobs       = c.getString("iJobs");
                                    iMyJobs     = c.getString("iMyJobs");
                                    iDet        = c.getString("iDet");
                                    iMyDet      = c.getString("iMyDet");
                                    iSummDet    = c.getDouble("iSummDet");
                                    onBuildItem(iCategory, iIdItem, iDateTime, iSumm);
                                }
                                else
                                if (iCategory==getResources().getInteger(R.integer.ITEM_RASHODJ_TO)) {
                                    iDateTime   = c.getInt("iDateTime");
                                    iSumm = c.getDouble("iSumm");
                                    iOdometr    = c.getDouble("iOdometr");
                                    iTypeInt    = c.getInt("iType");
                                    iHranenie   = c.getInt("iHranenie");
                                    iPeriodMonts= c.getInt("iPeriodMonts");
                                    iPeriodKM   = c.getInt("iPeriodKM");
                                    iJobs       = c.getString("iJobs");
                                    iMyJobs     = c.getString("iMyJobs");
                                    iDet        = c.getString("iDet");
                                    iMyDet      = c.getString("iMyDet");
                                    iSummDet    = c.getDouble("iSummDet");
                                    onBuildItem(iCategory, iIdItem, iDateTime, iSumm);
                                }
                                else
                                if (iCategory==getResources().getInteger(R.integer.ITEM_RASHODJ_REMONT)) {
                                    iDateTime   = c.getInt("iDateTime");
                                    iSumm = c.getDouble("iSumm");
                                    // The JSON iCategory, the repair kind, goes into the History
                                    // field, which onBuildItem uses as an index into
                                    // f_kategory_remont. The local iCategory keeps the record
                                    // category.
                                    History.this.iCategory   = c.getInt("iCategory");
                                    iOdometr    = c.getDouble("iOdometr");
                                    iZapTchasti = c.getString("iZapTchasti");
                                    iRaboti     = c.getString("iRaboti");
                                    iSumZapTchasti = c.getDouble("iSumZapTchasti");
                                    iServisON   = c.getInt("iServisON");
                                    onBuildItem(iCategory, iIdItem, iDateTime, iSumm);
                                }
                                else
                                if (iCategory==getResources().getInteger(R.integer.ITEM_RASHODJ_STOYANKA)) {
                                    iDateTime   = c.getInt("iDateTime");
                                    iSumm = c.getDouble("iSumm");
                                    iTypePar    = c.getInt("iTypePar");
                                    iTypeTime   = c.getInt("iTypeTime");
                                    iColTime    = c.getInt("iColTime");
                                    onBuildItem(iCategory, iIdItem, iDateTime, iSumm);
                                }
                                else
                                if (iCategory==getResources().getInteger(R.integer.ITEM_RASHODJ_STRAHOVKA)) {
                                    iDateTime   = c.getInt("iDateTime");
                                    iSumm = c.getDouble("iSumm");
                                    iTypeInt    = c.getInt("iType");
                                    iMyType     = c.getString("iMyType");
                                    iNotif      = c.getInt("iNotif");
                                    iNotifMont  = c.getInt("iNotifMont");
                                    iOdometr    = c.getDouble("iOdometr");
                                    onBuildItem(iCategory, iIdItem, iDateTime, iSumm);
                                }
                                else
                                if (iCategory==getResources().getInteger(R.integer.ITEM_RASHODJ_DIAGNOSTIC)) {
                                    iDateTime   = c.getInt("iDateTime");
                                    iSumm = c.getDouble("iSumm");
                                    iOdometr    = c.getDouble("iOdometr");
                                    iType       = c.getString("iType");
                                    iMyType     = c.getString("iMyType");
                                    iNotif      = c.getInt("iNotif");
                                    iNotifDays  = c.getInt("iNotifDays");
                                    iNotifKm    = c.getInt("iNotifKm");
                                    onBuildItem(iCategory, iIdItem, iDateTime, iSumm);
                                }
                                else
                                if (iCategory==getResources().getInteger(R.integer.ITEM_RASHODJ_PLATDOROGA)) {
                                    iDateTime   = c.getInt("iDateTime");
                                    iSumm = c.getDouble("iSumm");
                                    iTransponder= c.getInt("iTransponder");
                                    iTrassa     = c.getString("iTrassa");
                                    onBuildItem(iCategory, iIdItem, iDateTime, iSumm);
                                }
                                else
                                if (iCategory==getResources().getInteger(R.integer.ITEM_RASHODJ_LISING)) {
                                    iDateTime   = c.getInt("iDateTime");
                                    iSumm = c.getDouble("iSumm");
                                    iOdometr    = c.getDouble("iOdometr");
                                    iName       = c.getString("iName");
                                    iNotifDay   = c.getInt("iNotifDay");
                                    iNotif      = c.getInt("iNotif");
                                    iTypeInt    = c.getInt("iType");
                                    onBuildItem(iCategory, iIdItem, iDateTime, iSumm);
                                }
                                else
                                if (iCategory==getResources().getInteger(R.integer.ITEM_RASHODJ_NALOG)) {
                                    iDateTime   = c.getInt("iDateTime");
                                    iSumm = c.getDouble("iSumm");
                                    iNalogName  = c.getString("iNalogName");
                                    iOdometr    = c.getDouble("iOdometr");
                                    iNotif      = c.getInt("iNotif");
                                    iNotifMont  = c.getInt("iNotifMont");
                                    onBuildItem(iCategory, iIdItem, iDateTime, iSumm);
                                }
                                else
                                if (iCategory==getResources().getInteger(R.integer.ITEM_RASHODJ_OTHER)) {
                                    iDateTime   = c.getInt("iDateTime");
                                    iSumm = c.getDouble("iSumm");
                                    iType       = c.getString("iType");
                                    iMyType     = c.getString("iMyType");
                                    onBuildItem(iCategory, iIdItem, iDateTime, iSumm);
                                }
                            }
                            // Started once per built page, with the shared noPrLoading list and
                            // the list container.
                            new ToolLoadPR(context, ll_list, display, TYPE_PR2, noPrLoading).execute();
                            pageLoaded = true;
                        }

                } catch (JSONException e) {
                    if (getResources().getBoolean(R.bool.LOG_VIEW))
                        Log.d(getString(R.string.MyLog), "JSONException");
                }
            }
            if (getResources().getBoolean(R.bool.LOG_VIEW))
                Log.d(getString(R.string.MyLog), "otvet = "+otvet_mysql);

            // Cleared on every path, including JSON errors and error answers, so scrolling can
            // start the next load.
            ACTIVE_DB = false;

            // Advances only when the whole page was read; an offline, failed or error load keeps
            // the offset, so the same page is requested again.
            if (pageLoaded) LIMIT_FROM+=LIMIT_PERIOD;
        }
    }

    /**
     * Deletes the record of the last opened row menu. It sends id_item and id_category taken from
     * menuId and menuCategory, which are copied with ItemID in onPreExecute. When the
     * server answers error 1, it removes that copied row from the list.
     */
    private class MyItemDelete extends AsyncTask<String, String, String> {

        /**
         * Stays "null" when offline or when the request fails, which skips parsing.
         */
        String    resultToDisplay = "null";
        int delId;
        int delCategory;
        View delItem;
        /**
         * Set by the worker when offline or on any failure while sending or opening the response;
         * onPostExecute then shows the connection snackbar.
         */
        boolean noConnect = false;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            delId       = menuId;
            delCategory = menuCategory;
            delItem     = ItemID;

            // Shows the spinner unless a pull-to-refresh has set onDown to false.
            if (onDown) {
                mSwipeRefreshLayout.setRefreshing(true);
            }

        }
        /**
         * deleting the item at url
         * */
        protected String doInBackground(String... args) {
            String myUrl = args[0];

            boolean look = true;

            if (!new ToolPortConnect().isOnline()) look = false;

            if (look) {
                // Only the two ids are sent, form-encoded in the POST body.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("id_item", "" + delId)
                        .appendQueryParameter("id_category", "" + delCategory);
                String query = builder.build().getEncodedQuery();
                InputStream stream;
                HttpURLConnection connection = null;
                try {
                    URL url = new URL(myUrl);
                    if (getResources().getBoolean(R.bool.LOG_VIEW))
                        Log.d(getString(R.string.MyLog), "url = "+url);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(CONNECT_TIMEOUT);
                    connection.setReadTimeout(READ_TIMEOUT);
                    connection.setRequestMethod("POST");
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.connect();

                    OutputStream os = connection.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    writer.write(query);
                    writer.flush();
                    writer.close();
                    os.close();
                    stream = new BufferedInputStream(connection.getInputStream());
                } catch (Exception e) {
                    noConnect = true;
                    if (getResources().getBoolean(R.bool.LOG_VIEW))
                        Log.d(getString(R.string.MyLog), "Exception");
                    stream = null;
                }

                if (stream != null) {
                    try {
                        resultToDisplay = IOUtils.toString(stream, "UTF-8");
                        stream.close();
                    } catch (IOException e) {
                        IOUtils.closeQuietly(stream);
                        if (getResources().getBoolean(R.bool.LOG_VIEW))
                            Log.d(getString(R.string.MyLog), "IOException");
                    }

                }
                if (connection != null) connection.disconnect();
            } else {
                // Нет соединения с сервером
                noConnect = true;
            }

            return resultToDisplay;
        }
        /**
         * After completing background task
         * **/
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (noConnect)
            {
                // Нет соединения с сервером
                new ToolSnackbarLong(context,ll_back,getString(R.string.error_connect_text), R.color.md_lime_500,R.color.text_dark_primary);
            }

            // Same end state as after a list load: onDown is true again and the spinner is off.
            onDown = true;
            mSwipeRefreshLayout.setRefreshing(false);

            int otvet_mysql = 0;

            if (getResources().getBoolean(R.bool.LOG_VIEW))
                Log.d(getString(R.string.MyLog), "resultToDisplay = "+resultToDisplay);
            if (!resultToDisplay.equals("null")) {

                try {
                    JSONObject jsonRootObject = new JSONObject(result);
                    JSONObject jsonDataObject = jsonRootObject.getJSONObject("data");
                    otvet_mysql = jsonDataObject.getInt("error");

                    // data.error 0 shows the server's code in a dialog; 1 means the record was
                    // deleted.
                    if (otvet_mysql==0)
                    {
                        JSONObject jsonMessageObject    = jsonRootObject.getJSONObject("message");
                        ErrorCode                       = jsonMessageObject.getString("code");
                        // Строим алерт
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(getString(R.string.f_error))
                                .setMessage(getString(R.string.f_err_down) + "\n" + ErrorCode)
                                .setNegativeButton(getString(R.string.f_app_ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                        // показываем диалоговое окно
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                    else
                    if (otvet_mysql==1)
                    {
                        // убираем удалённый элемент из списка
                        ll_list.removeView(delItem);
                        // The server's list shrank by one, so the next page starts one record
                        // earlier and the total drops. With 40 rows loaded out of 45, the next
                        // request starts at 39 out of 44.
                        LIMIT_FROM--; dbColl--;
                        // Green snackbar confirming the removal.
                        mSnackbar = new ToolSnackbar(context,ll_back,getString(R.string.f_plan_err_del),R.color.md_green_500,R.color.md_white_1000);
                    }
                } catch (JSONException e) {
                    if (getResources().getBoolean(R.bool.LOG_VIEW))
                        Log.d(getString(R.string.MyLog), "JSONException");
                }
            }
            if (getResources().getBoolean(R.bool.LOG_VIEW))
                Log.d(getString(R.string.MyLog), "otvet = "+otvet_mysql);

        }
    }

    /**
     * Codes of the checked categories. goFAB rebuilds the list on each apply and then saves it as
     * a string.
     */
    List<Integer> iListCategory;

    // выносим все содержимое в один класс
    private class MyCategoryGo {
        /**
         * Maps a category code to its editor screen: 101 to 108 go to the income editors and 201
         * to 213 to the expense editors, in the same order as hotItemGo's 0 to 20. Any other code
         * gives null, which both callers report with an error snackbar.
         */
        public Class getClass(int pCategory) {
            Class aClass;
            if (pCategory == 101) {
                aClass = DohTaxi.class;
            } else
            if (pCategory == 102) {
                aClass = DohArenda.class;
            } else
            if (pCategory == 103) {
                aClass = DohKurer.class;
            }
            else
            if (pCategory == 104) {
                aClass = DohLichVod.class;
            }
            else
            if (pCategory == 105) {
                aClass = DohPR.class;
            } else
            if (pCategory == 106) {
                aClass = DohGruz.class;
            }
            else
            if (pCategory == 107) {
                aClass = DohJobs.class;
            }
            else
            if (pCategory == 108) {
                aClass = DohOther.class;
            } else
            // Расходник
            if (pCategory == 201) {
                aClass = RasToplivo.class;
            }
            else
            if (pCategory == 202) {
                aClass = RasMoyka.class;
            }
            else
            if (pCategory == 203) {
                aClass = RasShtrafj.class;
            }
            else
            if (pCategory == 204) {
                aClass = RasShinj.class;
            } else
            if (pCategory == 205) {
                aClass = RasTO.class;
            }
            else
            if (pCategory == 206) {
                aClass = RasRemont.class;
            }
            else
            // Стоянки
            if (pCategory == 207) {
                aClass = RasParkovka.class;
            }
            else
            if (pCategory == 208) {
                aClass = RasStrahovka.class;
            } else
            if (pCategory == 209) {
                aClass = RasDiagnostic.class;
            }
            else
            if (pCategory == 210) {
                aClass = RasDorogi.class;
            }
            else
            if (pCategory == 211) {
                aClass = RasLising.class;
            } else
            if (pCategory == 212) {
                aClass = RasNalog.class;
            }
            else
            if (pCategory == 213) {
                aClass = RasOther.class;
            }
            else {
                aClass = null;
            }

            return aClass;
        }
    }

    /**
     * Builds one row from the shared per-record fields and appends it to ll_list. It inflates the
     * category's layout and fills the parts every row has: title, first letter, event circle, the
     * sum rounded half up to two places (1500.5 shows as 1500.50), the date from seconds times
     * 1000, and the click and menu handlers. It then fills the category's own parts. Callers must
     * pass one of the category resource values, and MyDownDB calls it only inside a matching
     * branch.
     */
    void onBuildItem(int iCategory, final int iIdItem, int iDateTime, double iSum) {
        View item1 = null;

        // Each category has its own layout. Each is inflated with ll_list as parent, for its
        // layout params, but not attached, so the addView at the end adds it.
        if (iCategory == getResources().getInteger(R.integer.ITEM_DOHODJ_TAXI)) {
            item1 = LayoutInflater.from(context)
                    .inflate(R.layout.item_inc_taxi, ll_list, false);
        } else
        if (iCategory == getResources().getInteger(R.integer.ITEM_DOHODJ_ARENDA)) {
            item1 = LayoutInflater.from(context)
                    .inflate(R.layout.item_inc_arenda, ll_list, false);
        }
        else
        if (iCategory == getResources().getInteger(R.integer.ITEM_DOHODJ_KURER)) {
            item1 = LayoutInflater.from(context)
                    .inflate(R.layout.item_inc_kurer, ll_list, false);
        }
        else
        if (iCategory == getResources().getInteger(R.integer.ITEM_DOHODJ_LITCHVODITEL)) {
            item1 = LayoutInflater.from(context)
                    .inflate(R.layout.item_inc_lvoditel, ll_list, false);
        } else
        if (iCategory == getResources().getInteger(R.integer.ITEM_DOHODJ_REKLAMA)) {
            item1 = LayoutInflater.from(context)
                    .inflate(R.layout.item_inc_pr, ll_list, false);
        }
        else
        if (iCategory == getResources().getInteger(R.integer.ITEM_DOHODJ_GRUZ)) {
            item1 = LayoutInflater.from(context)
                    .inflate(R.layout.item_inc_gruz, ll_list, false);
        }
        else
        if (iCategory == getResources().getInteger(R.integer.ITEM_DOHODJ_JOBS)) {
            item1 = LayoutInflater.from(context)
                    .inflate(R.layout.item_inc_jobs, ll_list, false);
        }
        else
        if (iCategory == getResources().getInteger(R.integer.ITEM_DOHODJ_OTHER)) {
            item1 = LayoutInflater.from(context)
                    .inflate(R.layout.item_inc_other, ll_list, false);
        }
        else
        if (iCategory == getResources().getInteger(R.integer.ITEM_RASHODJ_TOPLIVO)) {
            item1 = LayoutInflater.from(context)
                    .inflate(R.layout.item_cos_toplivo, ll_list, false);
        }
        else
        if (iCategory == getResources().getInteger(R.integer.ITEM_RASHODJ_MOYKA)) {
            item1 = LayoutInflater.from(context)
                    .inflate(R.layout.item_cos_moyka, ll_list, false);
        }
        else
        if (iCategory == getResources().getInteger(R.integer.ITEM_RASHODJ_STRAF)) {
            item1 = LayoutInflater.from(context)
                    .inflate(R.layout.item_cos_strafy, ll_list, false);
        }
        else
        if (iCategory == getResources().getInteger(R.integer.ITEM_RASHODJ_SHINJ)) {
            item1 = LayoutInflater.from(context)
                    .inflate(R.layout.item_cos_shiny, ll_list, false);
        }
        else
        if (iCategory == getResources().getInteger(R.integer.ITEM_RASHODJ_TO)) {
            item1 = LayoutInflater.from(context)
                    .inflate(R.layout.item_cos_to, ll_list, false);
        }
        else
        if (iCategory == getResources().getInteger(R.integer.ITEM_RASHODJ_REMONT)) {
            item1 = LayoutInflater.from(context)
                    .inflate(R.layout.item_cos_remont, ll_list, false);
        }
        else
        if (iCategory == getResources().getInteger(R.integer.ITEM_RASHODJ_STOYANKA)) {
            item1 = LayoutInflater.from(context)
                    .inflate(R.layout.item_cos_stoyanka, ll_list, false);
        }
        else
        if (iCategory == getResources().getInteger(R.integer.ITEM_RASHODJ_STRAHOVKA)) {
            item1 = LayoutInflater.from(context)
                    .inflate(R.layout.item_cos_strahovka, ll_list, false);
        }
        else
        if (iCategory == getResources().getInteger(R.integer.ITEM_RASHODJ_DIAGNOSTIC)) {
            item1 = LayoutInflater.from(context)
                    .inflate(R.layout.item_cos_diagnostic, ll_list, false);
        }
        else
        if (iCategory == getResources().getInteger(R.integer.ITEM_RASHODJ_PLATDOROGA)) {
            item1 = LayoutInflater.from(context)
                    .inflate(R.layout.item_cos_dorogi, ll_list, false);
        }
        else
        if (iCategory == getResources().getInteger(R.integer.ITEM_RASHODJ_LISING)) {
            item1 = LayoutInflater.from(context)
                    .inflate(R.layout.item_cos_lising, ll_list, false);
        }     else
        if (iCategory == getResources().getInteger(R.integer.ITEM_RASHODJ_NALOG)) {
            item1 = LayoutInflater.from(context)
                    .inflate(R.layout.item_cos_nalog, ll_list, false);
        }
        else
        if (iCategory == getResources().getInteger(R.integer.ITEM_RASHODJ_OTHER)) {
            item1 = LayoutInflater.from(context)
                    .inflate(R.layout.item_cos_other, ll_list, false);
        }

        // click item
        LinearLayout ll_click = (LinearLayout)item1 .findViewById(R.id.ll_click);
        // Every row layout must contain these views: the click area, menu icon, status box, name,
        // letter, date and sum labels, and the event circle.
        ImageView iv_menu = (ImageView) item1.findViewById(R.id.iv_menu);
        // Only the fine row makes this status box visible.
        RelativeLayout rl_status = (RelativeLayout)item1 .findViewById(R.id.rl_status);
        // ОБЩИЕ
        // НАЗВАНИЕ
        TextView tv_item1 = (TextView)item1 .findViewById(R.id.tv_name);
        // КАТЕГОРИЯ (первая буква)
        TextView tv_item2 = (TextView)item1 .findViewById(R.id.tv_name_kat);
        // ДАТА ВРЕМЯ
        TextView tv_item3 = (TextView)item1 .findViewById(R.id.tv_datetime);
        // СУММА
        TextView tv_item4 = (TextView)item1 .findViewById(R.id.tv_summa);
        // КРУГ СОБЫТИЙ
        RelativeLayout  rl_event    = (RelativeLayout)item1 .findViewById(R.id.rl_event);
        // отображение event
        if (SET_SHOW_EVENT&&EVENT_ID!=0)
        {
            // The colour is parsed from "#" plus EVENT_COLOR, so the server sends only the hex
            // digits.
            rl_event.setBackground(new ToolCirchleFormEventStatus(context, Color.parseColor("#"+EVENT_COLOR)));
            rl_event.setVisibility(RelativeLayout.VISIBLE);
        }
        else
        {
            rl_event.setVisibility(RelativeLayout.GONE);
        }

        // занесем сумму
        tv_item4.setText(""+new BigDecimal(iSum).setScale(2, BigDecimal.ROUND_HALF_UP));
        // формируем и отображаем дату
        tv_item3.setText(DateUtils.formatDateTime(context,
                (long)(iDateTime)*1000,
                DateUtils.FORMAT_SHOW_DATE |
                        DateUtils.FORMAT_SHOW_YEAR |
                        DateUtils.FORMAT_SHOW_TIME));
        // Tags keyed by resource ids carry this record into the click handler. The handler
        // therefore does not depend on the shared fields, which the next record overwrites.
        ll_click.setTag(R.integer.f_history_id, iIdItem);
        ll_click.setTag(R.integer.f_history_category, iCategory);
        ll_click.setTag(R.integer.f_event_tag_id, EVENT_ID);
        // Opens HisItem for this record, passing its id, its category and, when the tag is set,
        // its event id.
        ll_click.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // переходим к записи
                Intent intent = new Intent(context, HisItem.class);
                // создаем объект для данных
                intent.putExtra(getString(R.string.HISTORY_ITEM_ID_GO),   Integer.parseInt(v.getTag(R.integer.f_history_id).toString()));
                intent.putExtra(getString(R.string.HISTORY_ITEM_CATEGORY_GO), Integer.parseInt(v.getTag(R.integer.f_history_category).toString()));
                // event
                if ( v.getTag(R.integer.f_event_tag_id)!=null)
                    intent.putExtra(getString(R.string.PUTEXTRA_EVENT),  Integer.parseInt(v.getTag(R.integer.f_event_tag_id).toString()));

                startActivity(intent);
            }
        });
        // Меню
        // click item
        iv_menu.setTag(R.integer.f_history_id, iIdItem);
        // The menu icon gets its own copy of the id and category for the popup.
        iv_menu.setTag(R.integer.f_history_category, iCategory);

        // Each tap builds a new popup for this row.
        iv_menu.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                        // Открываем меню
                menuId         = Integer.parseInt(v.getTag(R.integer.f_history_id).toString());
                // The record of the opened menu goes into shared fields. The delete task copies
                // them when it starts, so a later menu does not change what it deletes.
                menuCategory   = Integer.parseInt(v.getTag(R.integer.f_history_category).toString());
                // ID самого виджеты для удаления
                View rowView = (View)v.getParent();
                // Three getParent steps go from the icon up to the row root. This depth must match
                // every row layout, since MyItemDelete removes the view found here from ll_list.
                rowView = (View)rowView.getParent();
                rowView = (View)rowView.getParent();
                ItemID = rowView;

                // Popup from popum_menu_history, whose items are handled below by id: rename,
                // delete and copy.
                PopupMenu popup = new PopupMenu(context, v);
                popup.inflate(R.menu.popum_menu_history);
                // обработчик нажатия на попап меню
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.rename:
                                if (getResources().getBoolean(R.bool.LOG_VIEW))
                                    Log.d(getString(R.string.MyLog), "Редактирование через попуп меню");

                                Class aClass = null;

                                // Edit opens the category's editor with the record id and the edit
                                // flag. An unknown category shows the error snackbar instead.
                                aClass = new MyCategoryGo().getClass(menuCategory);

                                if (aClass != null) {
                                    Intent intent = new Intent(context, aClass);
                                    // передаваемые данные
                                    int PUTEXTRA_ID = menuId;
                                    boolean PUTEXTRA_EDIT = true;
                                    // создаем объект для данных
                                    intent.putExtra(getString(R.string.PUTEXTRA_ID), PUTEXTRA_ID);
                                    intent.putExtra(getString(R.string.PUTEXTRA_EDIT), PUTEXTRA_EDIT);
                                    // переходим к редактированию
                                    startActivity(intent);
                                } else
                                    // Ошибка
                                    mSnackbar = new ToolSnackbar(context,ll_back,getString(R.string.f_err_his), R.color.md_red_500,R.color.md_white_1000);

                                return true;
                            case R.id.delete:
                                if (getResources().getBoolean(R.bool.LOG_VIEW))
                                    Log.d(getString(R.string.MyLog), "Удалить через меню");
                                //
                                myItemDelete = new MyItemDelete();
                                myItemDelete.execute(""+strUrlDeleteHistory);

                                return true;
                            // Copy runs only when APP_PREFERENCES_GLOBAL_PRO is true, and it opens
                            // the editor with the record id and the copy flag. Otherwise a
                            // non-cancellable dialog offers ToolPaymentPro.
                            case R.id.copy:
                                if (getResources().getBoolean(R.bool.LOG_VIEW))
                                    Log.d(getString(R.string.MyLog), "Добавить по шаблону через меню");
                                // проверка на ПРО версию
                                if (mSettings.getBoolean(getString(R.string.APP_PREFERENCES_GLOBAL_PRO), false))
                                {
                                    Class copyClass = null;

                                    copyClass = new MyCategoryGo().getClass(menuCategory);

                                    if (copyClass != null) {
                                        Intent intent = new Intent(context, copyClass);
                                        // передаваемые данные
                                        int PUTEXTRA_ID = menuId;
                                        boolean PUTEXTRA_COPY = true;
                                        // создаем объект для данных
                                        intent.putExtra(getString(R.string.PUTEXTRA_ID), PUTEXTRA_ID);
                                        intent.putExtra(getString(R.string.PUTEXTRA_COPY), PUTEXTRA_COPY);
                                        // переходим к копированию
                                        startActivity(intent);
                                    } else
                                        // Ошибка
                                        mSnackbar = new ToolSnackbar(context,ll_back,getString(R.string.f_err_his), R.color.md_red_500,R.color.md_white_1000);
                                }
                                else
                                {
                                    // Строим алерт
                                    AlertDialog.Builder builderProVersion = new AlertDialog.Builder(context);
                                    builderProVersion.setTitle(getString(R.string.f_pro_version))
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
                                                            Intent intent = new Intent(context, ToolPaymentPro.class);
                                                            startActivity(intent);
                                                        }
                                                    });
                                    // показываем диалоговое окно
                                    AlertDialog alertProVersion = builderProVersion.create();
                                    alertProVersion.show();
                                }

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

        // добавляем инфу в элемент
        // Доходы
        if (iCategory == getResources().getInteger(R.integer.ITEM_DOHODJ_TAXI)) {
            // The title and its upper-cased first letter come from the same string resource; every
            // category below does the same.
            tv_item1.setText(getString(R.string.f_taxi).toString());
            tv_item2.setText(getString(R.string.f_taxi).toString().substring(0,1).toUpperCase());
            //------------------------------------------------------
            // Индивидуально файл для каждой категории
            TextView tv_his_item1 = (TextView)item1 .findViewById(R.id.tv_passazhirov);
            LinearLayout ll_svg = (LinearLayout)item1 .findViewById(R.id.ll_service);
            ImageView iv_bagazh = (ImageView)item1 .findViewById(R.id.iv_bagazh);
            ImageView iv_eda = (ImageView)item1 .findViewById(R.id.iv_eda);
            ImageView iv_dog = (ImageView)item1 .findViewById(R.id.iv_dog);
            ImageView iv_smoke = (ImageView)item1 .findViewById(R.id.iv_smoke);
            //
            LinearLayout ll_address    = (LinearLayout)item1.findViewById(R.id.ll_address);
            TextView tv_address   = (TextView)item1 .findViewById(R.id.tv_address);

            // обрабатываем окончание
            int myOkontchanie = Integer.parseInt(("" + iPassazhirov).toString().substring(("" + iPassazhirov).toString().length() - 1));
            if (getResources().getBoolean(R.bool.LOG_VIEW))
                Log.d(getString(R.string.MyLog), "myOkontchanie = " + myOkontchanie);
            // The last decimal digit of the passenger count picks the word form: 1 gives
            // passazhir1, 2 to 4 give passazhir2, and 0 or 5 to 9 give passazhir3. For example, 23
            // gives passazhir2.
            if (myOkontchanie == 0) {
                tv_his_item1.setText(iPassazhirov + " " + getString(R.string.f_his_passazhir3));
            } else if (myOkontchanie == 1) {
                tv_his_item1.setText(iPassazhirov + " " + getString(R.string.f_his_passazhir1));
            } else if (myOkontchanie > 1 && myOkontchanie <= 4) {
                tv_his_item1.setText(iPassazhirov + " " + getString(R.string.f_his_passazhir2));
            } else {
                tv_his_item1.setText(iPassazhirov + " " + getString(R.string.f_his_passazhir3));
            }
            //------------------------------------------------------
            // Адрес назначения

            if (iMarshrutB.equals("")) {
                ll_address.setVisibility(LinearLayout.GONE);
            } else {
                ll_address.setVisibility(LinearLayout.VISIBLE);
                tv_address.setText(iMarshrutB);
            }
            //------------------------------------------------------
            // Строи верхнюю панель
            if (iBagazh+iEda+iZhivotnje+iKurit>0) {
                // The service bar shows only when at least one flag is set. Each icon in it then
                // shows only for the value 1.
                ll_svg.setVisibility(LinearLayout.VISIBLE);
                // b
                if (iBagazh==1) {
                    iv_bagazh.setVisibility(ImageView.VISIBLE);
                } else {
                    iv_bagazh.setVisibility(ImageView.GONE);
                }
                // e
                if (iEda==1) {
                    iv_eda.setVisibility(ImageView.VISIBLE);
                } else {
                    iv_eda.setVisibility(ImageView.GONE);
                }
                // z
                if (iZhivotnje==1) {
                    iv_dog.setVisibility(ImageView.VISIBLE);
                } else {
                    iv_dog.setVisibility(ImageView.GONE);
                }
                // k
                if (iKurit==1) {
                    iv_smoke.setVisibility(ImageView.VISIBLE);
                } else {
                    iv_smoke.setVisibility(ImageView.GONE);
                }
            } else {
                ll_svg.setVisibility(LinearLayout.GONE);
            }
            //------------------------------------------------------
        } else
        if (iCategory == getResources().getInteger(R.integer.ITEM_DOHODJ_ARENDA)) {
            tv_item1.setText(getString(R.string.f_arenda).toString());
            tv_item2.setText(getString(R.string.f_arenda).toString().substring(0,1).toUpperCase());
            //------------------------------------------------------
            // Индивидуально файл для каждой категории
            LinearLayout ll_phone = (LinearLayout)item1 .findViewById(R.id.ll_nomer);
            TextView tv_phone   = (TextView)item1 .findViewById(R.id.tv_nomer);

            HorizontalScrollView hs_odom = (HorizontalScrollView)item1 .findViewById(R.id.hsv_odom);
            TextView tv_odom_a  = (TextView)item1 .findViewById(R.id.tv_odom_a);
            TextView tv_odom_b  = (TextView)item1 .findViewById(R.id.tv_odom_b);

            LinearLayout ll_notif   = (LinearLayout)item1.findViewById(R.id.ll_notif);

            ImageView iv_time   = (ImageView)item1.findViewById(R.id.iv_time);
            TextView tv_time    = (TextView)item1 .findViewById(R.id.tv_time);

            LinearLayout ll_km          = (LinearLayout)item1.findViewById(R.id.ll_km);
            TextView tv_km      = (TextView)item1 .findViewById(R.id.tv_km);
            //------------------------------------------------------
            // Задаем сворачиваение блоков
            if (!iPhone.equals("")) {
                ll_phone.setVisibility(LinearLayout.VISIBLE);
                String myTel = new ToolStringTag(context).codeString(iPhone);
                tv_phone.setText(myTel);
            } else {
                ll_phone.setVisibility(LinearLayout.GONE);
            }
            //
            ll_notif.setVisibility(LinearLayout.VISIBLE);
            // заносим в поле одометра
            if (iOdometrA==0&&iOdometrB==0)
            {
                // Without odometer values, both the readings and the distance are hidden. The
                // distance shows only when both values are non-zero, as B minus A; for example,
                // 12500 and 12800 give 300.0.
                hs_odom.setVisibility(HorizontalScrollView.GONE);
                ll_km.setVisibility(LinearLayout.GONE);
            }
            else
            {
                hs_odom.setVisibility(HorizontalScrollView.VISIBLE);
                // odom
                tv_odom_a.setText(""+iOdometrA);
                tv_odom_b.setText(""+iOdometrB);
                // km
                if (iOdometrA==0||iOdometrB==0)
                {
                    ll_km.setVisibility(LinearLayout.GONE);
                }
                else {
                    ll_km.setVisibility(LinearLayout.VISIBLE);
                    tv_km.setText(""+(iOdometrB-iOdometrA));
                }
            }

            // Строим сегмент
            float iToDataDay = 0;
            // Starts as the raw period in days and is converted only when an odometer value is
            // missing. With both readings set, the label shows the period itself and the ring
            // stays at 0.
            int iToDataDayInt = iPeriodDay;

            if ( iOdometrA==0||iOdometrB==0) {
                long matchTimeInt = System.currentTimeMillis() / 1000;
                // Remaining seconds of the period. With iPeriodDay 10 and a record two days old:
                // 864000 − 172800 = 691200 seconds, an angle of 691200·360/864000 = 288 degrees,
                // and 8 whole days.
                iToDataDayInt = (iPeriodDay*DAY_SECONDS) - ((int) matchTimeInt - iDateTime);
                if (iPeriodDay != 0)
                    iToDataDay = (iToDataDayInt * 360.0f) / (iPeriodDay*DAY_SECONDS);
                else
                    iToDataDayInt = 0;

                // Integer division drops the fraction toward zero. Less than a day left shows 0,
                // and a past end gives a negative count, which the check below shows as 0.
                iToDataDayInt = iToDataDayInt/DAY_SECONDS;
            }

            // The angle is clamped to 0..360 before ToolSegmentMini draws it.
            if (iToDataDay<=0) {
                iToDataDay = 0;
            } else
            if (iToDataDay>=360) {
                iToDataDay = 360;
            }

            iv_time.setBackground(new ToolSegmentMini(iToDataDay));

            // обрабатываем окончание
            int iToDataDayOst = iToDataDayInt%10;
            if (getResources().getBoolean(R.bool.LOG_VIEW))
                Log.d(getString(R.string.MyLog), "myOkontchanie = " + iToDataDayOst);
            // The day word follows the last digit, as for passengers: 8 gives day3, 21 gives day1
            // and 3 gives day2. Zero or fewer days show 0 with day3.
            if (iToDataDayInt>0) {
                if (iToDataDayOst == 0) {
                    tv_time.setText(iToDataDayInt + " " + getString(R.string.f_his_day3));
                } else if (iToDataDayOst == 1) {
                    tv_time.setText(iToDataDayInt + " " + getString(R.string.f_his_day1));
                } else if (iToDataDayOst > 1 && iToDataDayOst <= 4) {
                    tv_time.setText(iToDataDayInt + " " + getString(R.string.f_his_day2));
                } else {
                    tv_time.setText(iToDataDayInt + " " + getString(R.string.f_his_day3));
                }
            } else
            {
                tv_time.setText("0"+ " " + getString(R.string.f_his_day3));
            }
            //------------------------------------------------------
        } else
        if (iCategory == getResources().getInteger(R.integer.ITEM_DOHODJ_KURER)) {
            tv_item1.setText(getString(R.string.f_kurer).toString());
            tv_item2.setText(getString(R.string.f_kurer).toString().substring(0,1).toUpperCase());
            //------------------------------------------------------
            // Индивидуально файл для каждой категории
            LinearLayout ll_phone = (LinearLayout)item1 .findViewById(R.id.ll_phone);
            TextView tv_phone   = (TextView)item1 .findViewById(R.id.tv_phone);
            LinearLayout ll_address    = (LinearLayout)item1.findViewById(R.id.ll_address);
            TextView tv_address   = (TextView)item1 .findViewById(R.id.tv_address);
            LinearLayout ll_svg = (LinearLayout)item1 .findViewById(R.id.ll_service);

            ImageView iv_hrupkoe = (ImageView)item1 .findViewById(R.id.iv_hrupkoe);
            ImageView iv_srotchnoe = (ImageView)item1 .findViewById(R.id.iv_srotchnoe);
            ImageView iv_doc = (ImageView)item1 .findViewById(R.id.iv_doc);
            ImageView iv_cennoe = (ImageView)item1 .findViewById(R.id.iv_cennoe);
            //------------------------------------------------------
            // Задаем сворачиваение блоков
            if (!iPhone.equals("")) {
                ll_phone.setVisibility(LinearLayout.VISIBLE);
                String myTel = new ToolStringTag(context).codeString(iPhone);
                tv_phone.setText(myTel);
            } else {
                ll_phone.setVisibility(LinearLayout.GONE);
            }
            //------------------------------------------------------
            // Адрес назначения
            if (iMarshrutB.equals("")) {
                ll_address.setVisibility(LinearLayout.GONE);
            } else {
                ll_address.setVisibility(LinearLayout.VISIBLE);
                tv_address.setText(iMarshrutB);
            }
            //------------------------------------------------------
            // Строи верхнюю панель
            if (iOptions.length()!=0)
            {
                // The options string holds space-separated codes 1 to 4. All four icons are hidden
                // first so that only the listed codes show; for example, "2 4" shows the second
                // and fourth icons.
                ll_svg.setVisibility(LinearLayout.VISIBLE);
                //
                String [] mas_rezult = iOptions.split(" ");
                // массив
                int [] mas_cat = new int[mas_rezult.length];
                //
                for(int i = 0; i < mas_cat.length; i++) {
                    mas_cat [i] =  Integer.parseInt(mas_rezult[i]);
                }
                // убираем все
                iv_hrupkoe.setVisibility(ImageView.GONE);
                iv_srotchnoe.setVisibility(ImageView.GONE);
                iv_doc.setVisibility(ImageView.GONE);
                iv_cennoe.setVisibility(ImageView.GONE);

                for(int i = 0; i < mas_cat.length; i++) {
                    if (mas_cat[i]==1) {
                        iv_hrupkoe.setVisibility(ImageView.VISIBLE);
                    }
                    else
                    if (mas_cat[i]==2) {
                        iv_srotchnoe.setVisibility(ImageView.VISIBLE);
                    }
                    else
                    if (mas_cat[i]==3) {
                        iv_doc.setVisibility(ImageView.VISIBLE);
                    }
                    else
                    if (mas_cat[i]==4) {
                        iv_cennoe.setVisibility(ImageView.VISIBLE);
                    }
                }
            } else {
                ll_svg.setVisibility(LinearLayout.GONE);
            }
            //------------------------------------------------------
        } else
        if (iCategory == getResources().getInteger(R.integer.ITEM_DOHODJ_LITCHVODITEL)) {
            tv_item1.setText(getString(R.string.f_lichnj_voditel).toString());
            tv_item2.setText(getString(R.string.f_lichnj_voditel).toString().substring(0,1).toUpperCase());
            //------------------------------------------------------
            // Индивидуально файл для каждой категории
            LinearLayout ll_phone = (LinearLayout)item1 .findViewById(R.id.ll_nomer);
            TextView tv_phone  = (TextView)item1 .findViewById(R.id.tv_nomer);

            HorizontalScrollView hs_odom    = (HorizontalScrollView)item1 .findViewById(R.id.hsv_odom);
            TextView tv_odom_a  = (TextView)item1 .findViewById(R.id.tv_odom_a);
            TextView tv_odom_b  = (TextView)item1 .findViewById(R.id.tv_odom_b);

            LinearLayout ll_km          = (LinearLayout)item1.findViewById(R.id.ll_km);
            TextView tv_km      = (TextView)item1 .findViewById(R.id.tv_km);

            //------------------------------------------------------
            // Задаем сворачиваение блоков
            if (!iPhone.equals("")) {
                ll_phone.setVisibility(LinearLayout.VISIBLE);
                String myTel = new ToolStringTag(context).codeString(iPhone);
                tv_phone.setText(myTel);
            } else {
                ll_phone.setVisibility(LinearLayout.GONE);
            }
            //
            // заносим в поле одометра
            if (iOdometrA==0&&iOdometrB==0)
            {
                // Same odometer rule as the rental row, without the period ring.
                ll_km.setVisibility(LinearLayout.GONE);
                hs_odom.setVisibility(HorizontalScrollView.GONE);
            }
            else
            {
                hs_odom.setVisibility(HorizontalScrollView.VISIBLE);
                // odom
                tv_odom_a.setText(""+iOdometrA);
                tv_odom_b.setText(""+iOdometrB);
                // km
                if (iOdometrA==0||iOdometrB==0)
                {
                    ll_km.setVisibility(LinearLayout.GONE);
                }
                else {
                    ll_km.setVisibility(LinearLayout.VISIBLE);
                    tv_km.setText(""+(iOdometrB-iOdometrA));
                }
            }
            //------------------------------------------------------
        } else
        if (iCategory == getResources().getInteger(R.integer.ITEM_DOHODJ_REKLAMA)) {
            tv_item1.setText(getString(R.string.f_reklama_na_auto).toString());
            tv_item2.setText(getString(R.string.f_reklama_na_auto).toString().substring(0, 1).toUpperCase());
            TextView tv_nakleyka = (TextView) item1.findViewById(R.id.tv_nakleyka);
            TextView tv_mesto1 = (TextView) item1.findViewById(R.id.tv_mesto1);
            LinearLayout ll_notif       = (LinearLayout)item1 .findViewById(R.id.ll_notif);
            TextView tv_time    = (TextView)item1 .findViewById(R.id.tv_time);
            ImageView iv_time   = (ImageView)item1 .findViewById(R.id.iv_time);
            //------------------------------------------------------
            // Тип
            if (iTypeInt==0) {
                // 0 shows f_nakleyka; any other value shows f_magnit.
                tv_nakleyka.setText(getString(R.string.f_nakleyka));
            } else {
                tv_nakleyka.setText(getString(R.string.f_magnit));
            }
            //------------------------------------------------------
            // место размещения
            if (iRaspologenie.length() != 0) {
                // разобъем список
                String[] mas_rezult = iRaspologenie.split(" ");
                // массив
                int[] mas_cat = new int[mas_rezult.length];
                //
                for (int i = 0; i < mas_cat.length; i++) {
                    mas_cat[i] = Integer.parseInt(mas_rezult[i]);
                }
                // Only the first placement code is shown. Codes 1 to 7 each pick a string, and any
                // other code leaves the label as inflated.
                if (mas_cat[0] == 1) {
                    String myStr = new ToolStringTag(context).codeString(getString(R.string.f_pr_lobstek).toString());
                    tv_mesto1.setText(myStr);
                } else if (mas_cat[0] == 2) {
                    String myStr = new ToolStringTag(context).codeString(getString(R.string.f_pr_zadneesteklo).toString());
                    tv_mesto1.setText(myStr);
                } else if (mas_cat[0] == 3) {
                    String myStr = new ToolStringTag(context).codeString(getString(R.string.f_pr_bokovoeokno).toString());
                    tv_mesto1.setText(myStr);
                } else if (mas_cat[0] == 4) {
                    String myStr = new ToolStringTag(context).codeString(getString(R.string.f_pr_dvery).toString());
                    tv_mesto1.setText(myStr);
                } else if (mas_cat[0] == 5) {
                    String myStr = new ToolStringTag(context).codeString(getString(R.string.f_pr_kopot).toString());
                    tv_mesto1.setText(myStr);
                } else if (mas_cat[0] == 6) {
                    String myStr = new ToolStringTag(context).codeString(getString(R.string.f_pr_bagazhnik).toString());
                    tv_mesto1.setText(myStr);
                } else if (mas_cat[0] == 7) {
                    String myStr = new ToolStringTag(context).codeString(getString(R.string.f_pr_krjsha).toString());
                    tv_mesto1.setText(myStr);
                }
            } else {
                tv_mesto1.setText(getString(R.string.f_his_ne_ukazano).toString());
            }
            //------------------------------------------------------
            // Строим сегмент
            ll_notif.setVisibility(LinearLayout.VISIBLE);
            float iToDataDay = 0;
            int iToDataDayInt = iPeriodDay;


            long matchTimeInt = System.currentTimeMillis()/1000;
            // Here the remaining time is always computed, unlike the rental row. An iPeriodDay of
            // 0 gives 0 days and an angle of 0.
            iToDataDayInt = (iPeriodDay*DAY_SECONDS) - ((int)matchTimeInt-iDateTime);
            if (iPeriodDay!=0) iToDataDay = (iToDataDayInt*360.0f)/(iPeriodDay*DAY_SECONDS);
            else iToDataDayInt = 0;

            iToDataDayInt = iToDataDayInt/DAY_SECONDS;

            if (iToDataDayInt>0) {
                // обрабатываем окончание
                int iToDataDayOst = iToDataDayInt%10;
                if (getResources().getBoolean(R.bool.LOG_VIEW))
                    Log.d(getString(R.string.MyLog), "myOkontchanie = " + iToDataDayOst);
                if (iToDataDayOst == 0) {
                    tv_time.setText(iToDataDayInt + " " + getString(R.string.f_his_day3));
                } else if (iToDataDayOst == 1) {
                    tv_time.setText(iToDataDayInt + " " + getString(R.string.f_his_day1));
                } else if (iToDataDayOst > 1 && iToDataDayOst <= 4) {
                    tv_time.setText(iToDataDayInt + " " + getString(R.string.f_his_day2));
                } else {
                    tv_time.setText(iToDataDayInt + " " + getString(R.string.f_his_day3));
                }
            } else
            {
                tv_time.setText("0"+ " " + getString(R.string.f_his_day3));
            }


            if (iToDataDay<=0) {
                iToDataDay = 0;
            } else
            if (iToDataDay>=360) {
                iToDataDay = 360;
            }

            iv_time.setBackground(new ToolSegmentMini(iToDataDay));

            //------------------------------------------------------
        } else
        if (iCategory == getResources().getInteger(R.integer.ITEM_DOHODJ_GRUZ)) {
            tv_item1.setText(getString(R.string.f_grusoperevozki).toString());
            tv_item2.setText(getString(R.string.f_grusoperevozki).toString().substring(0,1).toUpperCase());
            //------------------------------------------------------
            // Индивидуально файл для каждой категории
            LinearLayout ll_phone = (LinearLayout)item1 .findViewById(R.id.ll_phone);
            TextView tv_phone   = (TextView)item1 .findViewById(R.id.tv_phone);
            LinearLayout ll_address    = (LinearLayout)item1.findViewById(R.id.ll_address);
            TextView tv_address   = (TextView)item1 .findViewById(R.id.tv_address);
            LinearLayout ll_svg = (LinearLayout)item1 .findViewById(R.id.ll_service);

            ImageView iv_hrupkoe = (ImageView)item1 .findViewById(R.id.iv_hrupkoe);
            ImageView iv_srotchnoe = (ImageView)item1 .findViewById(R.id.iv_srotchnoe);
            //------------------------------------------------------
            // Задаем сворачиваение блоков
            if (!iPhone.equals("")) {
                ll_phone.setVisibility(LinearLayout.VISIBLE);
                String myTel = new ToolStringTag(context).codeString(iPhone);
                tv_phone.setText(myTel);
            } else {
                ll_phone.setVisibility(LinearLayout.GONE);
            }
            //------------------------------------------------------
            // Адрес назначения
            if (iMarshrutB.equals("")) {
                ll_address.setVisibility(LinearLayout.GONE);
            } else {
                ll_address.setVisibility(LinearLayout.VISIBLE);
                tv_address.setText(iMarshrutB);
            }
            //------------------------------------------------------
            // Строи верхнюю панель
            if (iOptions.length()!=0)
            {
                // Same as the courier row, but only codes 1 and 2 have icons.
                ll_svg.setVisibility(LinearLayout.VISIBLE);
                //
                String [] mas_rezult = iOptions.split(" ");
                // массив
                int [] mas_cat = new int[mas_rezult.length];
                //
                for(int i = 0; i < mas_cat.length; i++) {
                    mas_cat [i] =  Integer.parseInt(mas_rezult[i]);
                }
                // убираем все
                iv_hrupkoe.setVisibility(ImageView.GONE);
                iv_srotchnoe.setVisibility(ImageView.GONE);
                //
                for(int i = 0; i < mas_cat.length; i++) {
                    if (mas_cat[i]==1) {
                        iv_hrupkoe.setVisibility(ImageView.VISIBLE);
                    }
                    else
                    if (mas_cat[i]==2) {
                        iv_srotchnoe.setVisibility(ImageView.VISIBLE);
                    }
                }
            } else {
                ll_svg.setVisibility(LinearLayout.GONE);
            }
            //------------------------------------------------------
        } else
        if (iCategory == getResources().getInteger(R.integer.ITEM_DOHODJ_JOBS)) {
            tv_item1.setText(getString(R.string.f_jobs_for_auto).toString());
            tv_item2.setText(getString(R.string.f_jobs_for_auto).toString().substring(0,1).toUpperCase());
            TextView tv_jobs1 = (TextView)item1 .findViewById(R.id.tv_jobs);
            //------------------------------------------------------
            // Вид работ
            if (iJobs.length()!=0)
            {
                // разобъем список
                String [] mas_rezult = iJobs.split(" ");
                // массив
                int [] mas_cat = new int[mas_rezult.length];
                //
                for(int i = 0; i < mas_cat.length; i++) {
                    mas_cat [i] =  Integer.parseInt(mas_rezult[i]);
                }
                // A known work type wins: the first code, 1 to 10, picks a string. Without codes
                // the free text iJobsMy is shown, and with neither the not-specified text is
                // shown.
                if (mas_cat[0]==1) {
                    String myStr = new ToolStringTag(context).codeString(getString(R.string.f_jobs_zemrab).toString());
                    tv_jobs1.setText(myStr);
                } else
                if (mas_cat[0]==2)
                {
                    String myStr = new ToolStringTag(context).codeString(getString(R.string.f_jobs_transrab).toString());
                    tv_jobs1.setText(myStr);
                } else
                if (mas_cat[0]==3)
                {
                    String myStr = new ToolStringTag(context).codeString(getString(R.string.f_jobs_sneg).toString());
                    tv_jobs1.setText(myStr);
                } else
                if (mas_cat[0]==4)
                {
                    String myStr = new ToolStringTag(context).codeString(getString(R.string.f_jobs_vjvozmus).toString());
                    tv_jobs1.setText(myStr);
                } else
                if (mas_cat[0]==5)
                {
                    String myStr = new ToolStringTag(context).codeString(getString(R.string.f_jobs_evacuator).toString());
                    tv_jobs1.setText(myStr);
                } else
                if (mas_cat[0]==6)
                {
                    String myStr = new ToolStringTag(context).codeString(getString(R.string.f_jobs_vjrubkalesa).toString());
                    tv_jobs1.setText(myStr);
                } else
                if (mas_cat[0]==7)
                {
                    String myStr = new ToolStringTag(context).codeString(getString(R.string.f_jobs_prokladkadorogi).toString());
                    tv_jobs1.setText(myStr);
                } else
                if (mas_cat[0]==8)
                {
                    String myStr = new ToolStringTag(context).codeString(getString(R.string.f_jobs_ochistkador).toString());
                    tv_jobs1.setText(myStr);
                } else
                if (mas_cat[0]==9)
                {
                    String myStr = new ToolStringTag(context).codeString(getString(R.string.f_jobs_otkachka).toString());
                    tv_jobs1.setText(myStr);
                } else
                if (mas_cat[0]==10)
                {
                    String myStr = new ToolStringTag(context).codeString(getString(R.string.f_jobs_stroitdorog).toString());
                    tv_jobs1.setText(myStr);
                }
            }
            else
            if (!iJobsMy.equals(""))
            {
                String myStr = new ToolStringTag(context).codeString(iJobsMy);
                tv_jobs1.setText(myStr);
            }
            else
            {
                tv_jobs1.setText(getString(R.string.f_his_ne_ukazano).toString());
            }
            //------------------------------------------------------
        } else
        if (iCategory == getResources().getInteger(R.integer.ITEM_DOHODJ_OTHER)) {
            tv_item1.setText(getString(R.string.f_protchee).toString());
            tv_item2.setText(getString(R.string.f_protchee).toString().substring(0,1).toUpperCase());
            //------------------------------------------------------
            // Индивидуально файл для каждой категории
            TextView tv_comment = (TextView)item1 .findViewById(R.id.tv_comment);
            tv_comment.setText(iComment);

            //------------------------------------------------------
        }
        // Расходы
        else
            // Заправки
        if (iCategory == getResources().getInteger(R.integer.ITEM_RASHODJ_TOPLIVO)) {

            tv_item1.setText(getString(R.string.f_toplivo).toString());
            tv_item2.setText(getString(R.string.f_toplivo).toString().substring(0,1).toUpperCase());
            //------------------------------------------------------
            // Индивидуально файл для каждой категории
            TextView tv_full        = (TextView)item1 .findViewById(R.id.tv_full);
            TextView tv_fuel_type   = (TextView)item1 .findViewById(R.id.tv_fuel_type);
            TextView tv_volume      = (TextView)item1 .findViewById(R.id.tv_volume);
            TextView tv_price       = (TextView)item1 .findViewById(R.id.tv_price);
            TextView tv_odom        = (TextView)item1 .findViewById(R.id.tv_odom);
            LinearLayout ll_tchay   = (LinearLayout)item1 .findViewById(R.id.ll_tchay);
            TextView tv_tips        = (TextView)item1 .findViewById(R.id.tv_tchaevye);

            final FlowLayout fl_tag    = (FlowLayout) item1 .findViewById(R.id.fl_tag);
            //------------------------------------------------------
            // Объем
            tv_volume.setText(""+new BigDecimal(iVolume).setScale(2, BigDecimal.ROUND_HALF_UP));
            //------------------------------------------------------
            // Цена
            tv_price.setText(""+new BigDecimal(iPrice).setScale(2, BigDecimal.ROUND_HALF_UP));
            //------------------------------------------------------
            // F/E
            if (iFullBak==1)
            {
                // iFullBak 1 shows F; anything else shows E.
                tv_full.setText("F");
            }
            else
            {
                tv_full.setText("E");
            }
            //------------------------------------------------------
            // Тип топлива
            if (iFuelType==1)
            {
                // Fuel types 1 to 4 pick a string; other values leave the label as inflated.
                tv_fuel_type.setText(getString(R.string.f_benzin).toString());
            }
            else
            if (iFuelType==2)
            {
                tv_fuel_type.setText(getString(R.string.f_diztoplivo).toString());
            }
            else
            if (iFuelType==3)
            {
                tv_fuel_type.setText(getString(R.string.f_gaz).toString());
            }
            else
            if (iFuelType==4)
            {
                tv_fuel_type.setText(getString(R.string.f_electrichestvo).toString());
            }

            //------------------------------------------------------
            tv_odom.setText(""+iOdometr);
            //------------------------------------------------------
            // tips
            if (iTips!=0) {
                ll_tchay.setVisibility(LinearLayout.VISIBLE);
                // Tips show only when non-zero, rounded half up to two places; for example, 50
                // shows as 50.00.
                tv_tips.setText("" + new BigDecimal(iTips).setScale(2, BigDecimal.ROUND_HALF_UP));
            } else {
                ll_tchay.setVisibility(LinearLayout.GONE);
            }

            //------------------------------------------------------
            // ТЕГИ
            if (!iFuelDescript.equals("null")) {
                // Adds one tag chip with the description, only when the value is not the text
                // "null".
                View tvMsgItem = LayoutInflater.from(context)
                        .inflate(R.layout.tag_text, fl_tag, false);
                // текст
                TextView tv_description = (TextView)tvMsgItem .findViewById(R.id.tv_tag_text);
                tv_description.setText(""+iFuelDescript);

                fl_tag.addView(tvMsgItem);
            }
            //------------------------------------------------------

        } else
        if (iCategory == getResources().getInteger(R.integer.ITEM_RASHODJ_MOYKA)) {
            tv_item1.setText(getString(R.string.f_moyka).toString());
            tv_item2.setText(getString(R.string.f_moyka).toString().substring(0,1).toUpperCase());
            //------------------------------------------------------
            // Индивидуально файл для каждой категории
            TextView tv_user_type   = (TextView)item1 .findViewById(R.id.tv_user_comment);
            final FlowLayout fl_items = (FlowLayout)item1 .findViewById(R.id.fl_items);
            //------------------------------------------------------
            // Наименование работ
            if (iType.length()!=0) {
                // разобъем список
                fl_items.setVisibility(FlowLayout.VISIBLE);

                // Each code adds one chip to fl_items, in list order. Codes 1 to 6 are known and
                // any other code adds nothing; for example, "1 3" adds two chips.
                String[] mas_rezult = iType.split(" ");
                // массив
                int[] mas_cat = new int[mas_rezult.length];
                for (int i = 0; i < mas_cat.length; i++) {
                    mas_cat[i] = Integer.parseInt(mas_rezult[i]);

                    if (mas_cat[i] == 1) {
                        View tv_tag = new ToolTag(context).setMyTag(getString(R.string.f_cb_moy_vneshmoy).toString(), fl_items);
                        fl_items.addView(tv_tag);
                        } else
                    if (mas_cat[i] == 2)
                        {
                            View tv_tag = new ToolTag(context).setMyTag(getString(R.string.f_cb_moy_stekla).toString(), fl_items);
                            fl_items.addView(tv_tag);
                        } else
                     if (mas_cat[i] == 3)
                     {
                         View tv_tag = new ToolTag(context).setMyTag(getString(R.string.f_cb_moy_salon).toString(), fl_items);
                         fl_items.addView(tv_tag);
                        } else
                     if (mas_cat[i] == 4)
                     {
                         View tv_tag = new ToolTag(context).setMyTag(getString(R.string.f_cb_moy_kovriki).toString(), fl_items);
                         fl_items.addView(tv_tag);
                     } else
                     if (mas_cat[i] == 5)
                     {
                         View tv_tag = new ToolTag(context).setMyTag(getString(R.string.f_cb_moy_bagach).toString(), fl_items);
                         fl_items.addView(tv_tag);
                     } else
                     if (mas_cat[i] == 6)
                     {
                         View tv_tag = new ToolTag(context).setMyTag(getString(R.string.f_cb_moy_motor).toString(), fl_items);
                         fl_items.addView(tv_tag);
                     }
                   }
             } else {
                // Without codes, the chip area is hidden and the text label is shown.
                fl_items.setVisibility(FlowLayout.GONE);
                tv_user_type.setVisibility(TextView.VISIBLE);

                if (!iUserType.equals("")) {
                    tv_user_type.setText(iUserType);
                } else {
                    tv_user_type.setText(getString(R.string.f_his_ne_ukazano).toString());
                }
            }
            //------------------------------------------------------
            if (!iUserType.equals("")) {
                // Runs after both cases above, so the label's final state depends only on
                // iUserType: shown with its text when non-empty, hidden otherwise.
                tv_user_type.setVisibility(TextView.VISIBLE);
                tv_user_type.setText(iUserType);
            } else {
                tv_user_type.setVisibility(TextView.GONE);
            }
            //------------------------------------------------------
        } else
            if (iCategory == getResources().getInteger(R.integer.ITEM_RASHODJ_STRAF)) {
            tv_item1.setText(getString(R.string.f_shtrafj).toString());
            tv_item2.setText(getString(R.string.f_shtrafj).toString().substring(0, 1).toUpperCase());
            //------------------------------------------------------
            // Индивидуально файл для каждой категории
            TextView tv_categoriya  = (TextView)item1 .findViewById(R.id.tv_categoriya);
            TextView tv_utotchenie  = (TextView)item1 .findViewById(R.id.tv_utotchenie);
            //------------------------------------------------------
            // статус
            rl_status.setVisibility(RelativeLayout.VISIBLE);
            // Status box: the on drawable for iOplata 1, the off drawable otherwise.
            if (iOplata==1) {
                rl_status.setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.zz_det_status_on));
            }
            else
            {
                rl_status.setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.zz_det_status_off));
            }
            //------------------------------------------------------
            // Заносим усточнение
            if (!iUserUtotchnenie.equals(""))
            {
                tv_utotchenie.setText(iUserUtotchnenie);
                tv_utotchenie.setVisibility(TextView.VISIBLE);
            }
            else
            {
                tv_utotchenie.setVisibility(TextView.GONE);
            }
            //------------------------------------------------------
            // вид штрафа
            String [] gKatNames = getResources().getStringArray(R.array.f_kategory_names);
            // The fine type indexes f_kategory_names when 0 ≤ iTypeInt < 18; for example, 4 shows
            // the fifth entry. Any other value shows the not-specified text.
            if (0 <= iTypeInt && iTypeInt < 18)
            {
                tv_categoriya.setText(new ToolStringTag(context).codeString(gKatNames[iTypeInt].toString()));
            } else {
                tv_categoriya.setText(getString(R.string.f_his_ne_ukazano).toString());
            }
            //------------------------------------------------------
        } else
            if (iCategory == getResources().getInteger(R.integer.ITEM_RASHODJ_SHINJ)) {
            tv_item1.setText(getString(R.string.f_shinomantag).toString());
            tv_item2.setText(getString(R.string.f_shinomantag).toString().substring(0,1).toUpperCase());
            //------------------------------------------------------
            // Индивидуально файл для каждой категории

            final FlowLayout fl_jobs    = (FlowLayout)item1 .findViewById(R.id.fl_jobs);
            TextView tv_jobs1           = (TextView)item1 .findViewById(R.id.tv_jobs1);
            final FlowLayout fl_det    = (FlowLayout)item1 .findViewById(R.id.fl_mater);
            TextView tv_det1           = (TextView)item1 .findViewById(R.id.tv_mater1);

            LinearLayout   ll_hranenie  = (LinearLayout)item1.findViewById(R.id.ll_hranenie);
            ImageView      iv_his_shiny_mont = (ImageView)item1 .findViewById(R.id.iv_his_shiny_mont);
            TextView       tv_tome_day        = (TextView)item1 .findViewById(R.id.tv_tome_day);

            TextView tv_odom            = (TextView)item1 .findViewById(R.id.tv_odom);
            ImageView iv_shiny_type     = (ImageView)item1 .findViewById(R.id.iv_shiny_type);
            //------------------------------------------------------
            // тип шин
            if (iTypeInt==0)
            {
                // iTypeInt 0 shows f_sun; any other value shows f_snow.
                iv_shiny_type.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.f_sun));
            }
            else
            {
                iv_shiny_type.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.f_snow));
            }
            //------------------------------------------------------
            // Вносим одометр
            tv_odom.setText(""+new BigDecimal(iOdometr).setScale(1, BigDecimal.ROUND_HALF_UP));
            //------------------------------------------------------
            if (iHranenie==0) {
                // The storage countdown shows only when iHranenie is non-zero.
                ll_hranenie.setVisibility(LinearLayout.GONE);
            }
            else {
                ll_hranenie.setVisibility(LinearLayout.VISIBLE);

                // Получим нужную разницу для отображения
                float iToDataMotn          = 0;
                long matchTime = System.currentTimeMillis()/1000;
                // The period is counted as iPeriodMonts days of 86400 seconds. For example, 30
                // with 10 days passed leaves 1728000 seconds, which is 20 days and 240 degrees.
                int iToData = (iPeriodMonts*DAY_SECONDS) - ((int)matchTime-iDateTime);
                if (iPeriodMonts!=0) iToDataMotn = (iToData*360.0f)/(iPeriodMonts*DAY_SECONDS);
                else iToData = 0;
                iToData = iToData/DAY_SECONDS;

                // обрабатываем окончание
                int myOkon = iToData%10;
                if (getResources().getBoolean(R.bool.LOG_VIEW))
                    Log.d(getString(R.string.MyLog), "myOkontchanie = "+myOkon);
                if (iToData>0) {
                    if (myOkon == 0) {
                        tv_tome_day.setText(iToData + " " + getString(R.string.f_his_day3));
                    } else if (myOkon == 1) {
                        tv_tome_day.setText(iToData + " " + getString(R.string.f_his_day1));
                    } else if (myOkon > 1 && myOkon <= 4) {
                        tv_tome_day.setText(iToData + " " + getString(R.string.f_his_day2));
                    } else {
                        tv_tome_day.setText(iToData + " " + getString(R.string.f_his_day3));
                    }
                } else
                {
                    tv_tome_day.setText("0"+ " " + getString(R.string.f_his_day3));
                }

                if (iToDataMotn<=0) {
                    iToDataMotn = 0;
                } else
                if (iToDataMotn>=360) {
                    iToDataMotn = 360;
                }

                iv_his_shiny_mont.setBackground(new ToolSegmentMini(iToDataMotn));


            }
            //------------------------------------------------------
            if (iJobs.length()!=0)
            {
                fl_jobs.setVisibility(FlowLayout.VISIBLE);

                // разобъем список
                String [] mas_rezult = iJobs.split(" ");
                // массив
                int [] mas_cat = new int[mas_rezult.length];
                //
                for(int i = 0; i < mas_cat.length; i++) {
                    mas_cat [i] =  Integer.parseInt(mas_rezult[i]);
                }

                String [] gJobsNames = getResources().getStringArray(R.array.f_list_shihi_jobs);

                // Only the first job code is shown. Codes are 1-based, so 3 shows gJobsNames[2],
                // and codes outside 1..length show the not-specified text.
                if (0 < mas_cat[0] && mas_cat[0] <= gJobsNames.length)
                {
                    tv_jobs1.setText(new ToolStringTag(context).codeString(gJobsNames[mas_cat[0] - 1].toString()));
                }
                else
                {
                    tv_jobs1.setText(getString(R.string.f_his_ne_ukazano).toString());
                }
            }
             else
                if (!iMyJobs.equals("")&&!iMyJobs.equals("null"))
                {
                    // Free text is used only when there are no codes and the text is neither empty
                    // nor "null".
                    fl_jobs.setVisibility(FlowLayout.VISIBLE);
                    String myStr = new ToolStringTag(context).codeString(iMyJobs);
                    tv_jobs1.setText(myStr);
                }
             else
                 {
                     fl_jobs.setVisibility(FlowLayout.GONE);
                 }
            //------------------------------------------------------
            if (iDet.length()!=0)
            {
                fl_det.setVisibility(FlowLayout.VISIBLE);

                // разобъем список
                String [] mas_rezult = iDet.split(" ");
                // массив
                int [] mas_cat = new int[mas_rezult.length];
                //
                for(int i = 0; i < mas_cat.length; i++) {
                    mas_cat [i] =  Integer.parseInt(mas_rezult[i]);
                }

                String [] gDetNames = getResources().getStringArray(R.array.f_list_shihi_det);

                if (0 < mas_cat[0] && mas_cat[0] <= gDetNames.length)
                {
                    tv_det1.setText(new ToolStringTag(context).codeString(gDetNames[mas_cat[0] - 1].toString()));
                }
                else
                {
                    tv_det1.setText(getString(R.string.f_his_ne_ukazano).toString());
                }
            }
             else
                if (!iMyDet.equals("")&&!iMyDet.equals("null"))
                {
                    fl_det.setVisibility(FlowLayout.VISIBLE);
                    String myStr = new ToolStringTag(context).codeString(iMyDet);
                    tv_det1.setText(myStr);
                }
             else
                 {
                     fl_det.setVisibility(FlowLayout.GONE);
                 }
            //------------------------------------------------------
        } else
            if (iCategory == getResources().getInteger(R.integer.ITEM_RASHODJ_TO)) {
            tv_item1.setText(getString(R.string.f_to).toString());
            tv_item2.setText(getString(R.string.f_to).toString().substring(0,1).toUpperCase());
            //------------------------------------------------------
            // Индивидуально файл для каждой категории
            final FlowLayout fl_jobs        = (FlowLayout)item1 .findViewById(R.id.fl_jobs);
            TextView        tv_jobs1        = (TextView)item1 .findViewById(R.id.tv_jobs1);
            final FlowLayout fl_det         = (FlowLayout)item1 .findViewById(R.id.fl_mater);
            TextView        tv_det1         = (TextView)item1 .findViewById(R.id.tv_mater1);

            LinearLayout ll_notif          = (LinearLayout)item1.findViewById(R.id.ll_notif);

            LinearLayout ll_notif_day       = (LinearLayout)item1.findViewById(R.id.ll_notif_day);
            ImageView iv_days_shinj         = (ImageView)item1 .findViewById(R.id.iv_days_shinj);
            TextView tv_timeday             = (TextView)item1 .findViewById(R.id.tv_timeday);

            LinearLayout ll_notif_km        = (LinearLayout)item1.findViewById(R.id.ll_notif_km);
            ImageView iv_odom_shinj         = (ImageView)item1.findViewById(R.id.iv_odom_shinj);
            TextView tv_odom_ras            = (TextView)item1 .findViewById(R.id.tv_odom_notif);

            TextView tv_odom                = (TextView)item1 .findViewById(R.id.tv_odom);
            TextView tv_type                = (TextView)item1 .findViewById(R.id.tv_type);
            //------------------------------------------------------
            // тип обслуживания
            if (iTypeInt==0)
            {
                // iTypeInt 0 shows f_rb_eto; other values show f_rb_to.
                tv_type.setText(getString(R.string.f_rb_eto));
            }
            else
            {
                tv_type.setText(getString(R.string.f_rb_to));
            }
            //------------------------------------------------------
            // Внесм одометр
            tv_odom.setText(""+new BigDecimal(iOdometr).setScale(1, BigDecimal.ROUND_HALF_UP));
            //------------------------------------------------------
            if (iHranenie==0) {
            // iHranenie 0 hides the whole reminder block. Otherwise the day part and the kilometre
            // part each show according to their own period.
            ll_notif.setVisibility(LinearLayout.GONE);
            }
            else
            {
                ll_notif.setVisibility(LinearLayout.VISIBLE);
                // Дни
                if (iPeriodMonts!=0)
                {
                    // Получим нужную разницу для отображения
                    ll_notif_day.setVisibility(LinearLayout.VISIBLE);

                    float iToDataMotn           = 0;

                    long matchTime = System.currentTimeMillis()/1000;
                    // Same day countdown as the tyre row. The iPeriodMonts check above keeps the
                    // angle's divisor non-zero.
                    int iToData = (iPeriodMonts*DAY_SECONDS) - ((int)matchTime-iDateTime);

                    iToDataMotn = (iToData*360.0f)/(iPeriodMonts*DAY_SECONDS);

                    iToData = iToData/DAY_SECONDS;

                    // обрабатываем окончание
                    int myOkon = iToData%10;
                    if (getResources().getBoolean(R.bool.LOG_VIEW))
                        Log.d(getString(R.string.MyLog), "myOkontchanie = "+myOkon);
                    if (iToData>0) {
                        if (myOkon == 0) {
                            tv_timeday.setText(iToData + " " + getString(R.string.f_his_day3));
                        } else if (myOkon == 1) {
                            tv_timeday.setText(iToData + " " + getString(R.string.f_his_day1));
                        } else if (myOkon > 1 && myOkon <= 4) {
                            tv_timeday.setText(iToData + " " + getString(R.string.f_his_day2));
                        } else {
                            tv_timeday.setText(iToData + " " + getString(R.string.f_his_day3));
                        }
                    } else
                    {
                        tv_timeday.setText("0"+ " " + getString(R.string.f_his_day3));
                    }

                    if (iToDataMotn<=0) {
                        iToDataMotn = 0;
                    } else
                    if (iToDataMotn>=360) {
                        iToDataMotn = 360;
                    }

                    iv_days_shinj.setBackground(new ToolSegmentMini(iToDataMotn));

                }
                else
                {
                    ll_notif_day.setVisibility(LinearLayout.GONE);
                }
                //------------------------------------------------------
                // Километры
                if (iPeriodKM!=0)
                {
                    ll_notif_km.setVisibility(LinearLayout.VISIBLE);

                    // Получим нужную разницу для отображения
                    float matchOdometr          = 0;
                    float iToDataKM             = 0;
                    // Получаем числовое значение пробега
                    matchOdometr = mSettings.getFloat(getString(R.string.APP_PREFERENCES_GLOBAL_ODOMETR), 0);

                    // Kilometres left = period − (current odometer from settings − odometer at the
                    // record). For example, period 10000, current 55000 and recorded 50000 give
                    // 5000 km and an angle of 180.
                    iToDataKM = iPeriodKM - (matchOdometr - (float)iOdometr);

                    iToDataKM = (iToDataKM*360)/iPeriodKM;


                    // The label shows the float remainder, for example 5000.0, or 0 once the limit
                    // has been passed.
                    if (((float)iPeriodKM - (matchOdometr - (float)iOdometr))>0) {
                        tv_odom_ras.setText("" + ((float) iPeriodKM - (matchOdometr - (float) iOdometr)));
                    }
                    else
                    {
                        tv_odom_ras.setText("0");
                    }

                    if (iToDataKM<=0) {
                        iToDataKM = 0;
                    } else
                    if (iToDataKM>=360) {
                        iToDataKM = 360;
                    }

                    iv_odom_shinj.setBackground(new ToolSegmentMini(iToDataKM));
                }
                else
                {
                    ll_notif_km.setVisibility(LinearLayout.GONE);
                }
                //------------------------------------------------------
            }
            //------------------------------------------------------
            if (iJobs.length()!=0)
            {
                fl_jobs.setVisibility(FlowLayout.VISIBLE);
                // разобъем список
                String [] mas_rezult = iJobs.split(" ");
                // виды работ
                int [] mas_cat = new int[mas_rezult.length];
            //
                for(int i = 0; i < mas_cat.length; i++) {
                    mas_cat [i] =  Integer.parseInt(mas_rezult[i]);
                }

                // Same first-code lookup, 1-based, from f_list_to_jobs.
                String [] gJobsNames = getResources().getStringArray(R.array.f_list_to_jobs);

                if (0 < mas_cat[0] && mas_cat[0] <= gJobsNames.length)
                {
                    tv_jobs1.setText(new ToolStringTag(context).codeString(gJobsNames[mas_cat[0] - 1].toString()));
                }
                else
                {
                    tv_jobs1.setText(getString(R.string.f_his_ne_ukazano).toString());
                }
            }
            else
            if (!iMyJobs.equals(""))
            {
                fl_jobs.setVisibility(FlowLayout.VISIBLE);
                String myStr = new ToolStringTag(context).codeString(iMyJobs);
                tv_jobs1.setText(myStr);
            }
            else
            {
                fl_jobs.setVisibility(FlowLayout.GONE);
            }
            //------------------------------------------------------
            if (iDet.length()!=0)
            {
                fl_det.setVisibility(FlowLayout.VISIBLE);
                // разобъем список
                String [] mas_rezult = iDet.split(" ");
                // массив
                int [] mas_cat = new int[mas_rezult.length];
                //
                for(int i = 0; i < mas_cat.length; i++) {
                    mas_cat [i] =  Integer.parseInt(mas_rezult[i]);
                }

                String [] gDetNames = getResources().getStringArray(R.array.f_list_to_det);

                if (0 < mas_cat[0] && mas_cat[0] <= gDetNames.length)
                {
                    tv_det1.setText(new ToolStringTag(context).codeString(gDetNames[mas_cat[0] - 1].toString()));
                }
                else
                {
                    tv_det1.setText(getString(R.string.f_his_ne_ukazano).toString());
                }
            }
            else
            if (!iMyDet.equals(""))
            {
                fl_det.setVisibility(FlowLayout.VISIBLE);
                String myStr = new ToolStringTag(context).codeString(iMyDet);
                tv_det1.setText(myStr);
            }
            else
            {
                fl_det.setVisibility(FlowLayout.GONE);
            }
            //------------------------------------------------------
        } else
                if (iCategory == getResources().getInteger(R.integer.ITEM_RASHODJ_REMONT)) {
            tv_item1.setText(getString(R.string.f_remont).toString());
            tv_item2.setText(getString(R.string.f_remont).toString().substring(0,1).toUpperCase());
            //------------------------------------------------------
            // Индивидуально файл для каждой категории

            TextView tv_categoriya  = (TextView)item1 .findViewById(R.id.tv_categoriya);

            TextView tv_jobs              = (TextView)item1 .findViewById(R.id.tv_jobs);
            TextView tv_det               = (TextView)item1 .findViewById(R.id.tv_det);

            TextView tv_odom        = (TextView)item1 .findViewById(R.id.tv_odom);
            LinearLayout ll_sum_det    = (LinearLayout)item1 .findViewById(R.id.ll_sum_det);
            TextView tv_cena_mat    = (TextView)item1 .findViewById(R.id.tv_cena_mat);

            TextView tv_servis_on       = (TextView)item1 .findViewById(R.id.tv_servis_on);

            //------------------------------------------------------
            // одометр
            tv_odom.setText(""+new BigDecimal(iOdometr).setScale(1, BigDecimal.ROUND_HALF_UP));
            //------------------------------------------------------
            // сумма
            if (iSumZapTchasti!=0)
            {
                // The parts sum shows only when non-zero, rounded to two decimals.
                ll_sum_det.setVisibility(LinearLayout.VISIBLE);
                tv_cena_mat.setText(""+new BigDecimal(iSumZapTchasti).setScale(2, BigDecimal.ROUND_HALF_UP));
            }
            else
            {
                ll_sum_det.setVisibility(LinearLayout.GONE);
            }

            //------------------------------------------------------
            // вид ремонта
            String [] gKatNames = getResources().getStringArray(R.array.f_kategory_remont);

            // The repair kind read into History.this.iCategory indexes f_kategory_remont directly,
            // starting at 0.
            String myStr = new ToolStringTag(context).codeString(gKatNames[History.this.iCategory]);

            tv_categoriya.setText(myStr);
            //------------------------------------------------------
            // детали
            if (!iZapTchasti.equals(""))
            {
                tv_det.setVisibility(TextView.VISIBLE);
                tv_det.setText(iZapTchasti);
            }
            else
            {
                tv_det.setVisibility(TextView.GONE);
            }
            //------------------------------------------------------
            // Работы
            if (!iRaboti.equals(""))
            {
                tv_jobs.setVisibility(TextView.VISIBLE);
                tv_jobs.setText(iRaboti);
            }
            else
            {
                tv_jobs.setVisibility(TextView.GONE);
            }

            // обработк агде ремонтировали
            if (iServisON==0) {
                // iServisON 0 shows ras_rem_sam; any other value shows ras_rem_servis.
                myStr = new ToolStringTag(context).codeString(getString(R.string.ras_rem_sam));
            } else
            {
                myStr = new ToolStringTag(context).codeString(getString(R.string.ras_rem_servis));
            }
            tv_servis_on.setText(myStr);
            //------------------------------------------------------
        } else
        if (iCategory == getResources().getInteger(R.integer.ITEM_RASHODJ_STOYANKA)) {
            tv_item1.setText(getString(R.string.f_stoyanka).toString());
            tv_item2.setText(getString(R.string.f_stoyanka).toString().substring(0,1).toUpperCase());
            //------------------------------------------------------
            // Индивидуально файл для каждой категории
            TextView tv_type    = (TextView)item1 .findViewById(R.id.tv_type);

            LinearLayout ll_notif_day   = (LinearLayout)item1.findViewById(R.id.ll_notif_day);
            TextView tv_day  = (TextView)item1 .findViewById(R.id.tv_day);
            //------------------------------------------------------
            // тип стоянки
            if (iTypePar==0)
            {
                // iTypePar 0 shows f_parkovka; other values show f_stoyan.
                tv_type.setText(getString(R.string.f_parkovka));
            }
            else
            {
                tv_type.setText(getString(R.string.f_stoyan));
            }
            //------------------------------------------------------
            int myOkon = Integer.parseInt(("" + iColTime).toString().substring(("" + iColTime).toString().length() - 1));
            if (getResources().getBoolean(R.bool.LOG_VIEW))
                Log.d(getString(R.string.MyLog), "myOkontchanie = " + myOkon);

            // The count's last decimal digit picks the word form, with days when iTypeTime is
            // non-zero and hours otherwise; for example 24 hours gives hour2, and 11 to 14 hour3.
            if (iTypeTime!=0)
            {
                if (myOkon == 0 || ToolStringStyleKM.isElevenToFourteen(iColTime)) {
                    tv_day.setText(iColTime + " " + getString(R.string.f_his_day3));
                } else if (myOkon == 1) {
                    tv_day.setText(iColTime + " " + getString(R.string.f_his_day1));
                } else if (myOkon > 1 && myOkon <= 4) {
                    tv_day.setText(iColTime + " " + getString(R.string.f_his_day2));
                } else {
                    tv_day.setText(iColTime + " " + getString(R.string.f_his_day3));
                }
            }
            else
            {
                if (myOkon == 0 || ToolStringStyleKM.isElevenToFourteen(iColTime)) {
                    tv_day.setText(iColTime + " " + getString(R.string.f_his_hour3));
                } else if (myOkon == 1) {
                    tv_day.setText(iColTime + " " + getString(R.string.f_his_hour1));
                } else if (myOkon > 1 && myOkon <= 4) {
                    tv_day.setText(iColTime + " " + getString(R.string.f_his_hour2));
                } else {
                    tv_day.setText(iColTime + " " + getString(R.string.f_his_hour3));
                }
            }
            //------------------------------------------------------
        } else
        if (iCategory == getResources().getInteger(R.integer.ITEM_RASHODJ_STRAHOVKA)) {
            tv_item1.setText(getString(R.string.f_strahovha).toString());
            tv_item2.setText(getString(R.string.f_strahovha).toString().substring(0,1).toUpperCase());
            //------------------------------------------------------
            // Индивидуально файл для каждой категории
            TextView tv_type    = (TextView)item1 .findViewById(R.id.tv_type);

            LinearLayout ll_notif   = (LinearLayout)item1.findViewById(R.id.ll_notif);

            ImageView iv_notif_day = (ImageView)item1 .findViewById(R.id.iv_notif_day);
            TextView tv_notif_day  = (TextView)item1 .findViewById(R.id.tv_notif_day);

            TextView tv_odom            = (TextView)item1 .findViewById(R.id.tv_odom);
            //------------------------------------------------------
            // Внесем одометр
            tv_odom.setText(""+new BigDecimal(iOdometr).setScale(1, BigDecimal.ROUND_HALF_UP));
            //------------------------------------------------------
            // вид страхоки ОСАГО или КАСКО
            if (iTypeInt==1) {
                // Types 1 and 2 use fixed strings. Other values use the user's iMyType, or the
                // not-specified text when that is empty.
                tv_type.setText(new ToolStringTag(context).codeString(getString(R.string.f_osago)));
            } else
            if (iTypeInt==2) {
                tv_type.setText(new ToolStringTag(context).codeString(getString(R.string.f_casco)));
            }
            else
            if (!iMyType.equals(""))
            {
                tv_type.setText(new ToolStringTag(context).codeString(iMyType));
            }
            else
            {
                tv_type.setText(getString(R.string.f_his_ne_ukazano).toString());
            }
            //------------------------------------------------------
            if (iNotif==1) {
                // The reminder shows only when iNotif is 1. The countdown uses iNotifMont as a
                // number of days, like the other rows.
                ll_notif.setVisibility(LinearLayout.VISIBLE);

                // Получим нужную разницу для отображения
                float iToDataMotn          = 0;
                long matchTime = System.currentTimeMillis()/1000;
                // For example, an iNotifMont of 365 with 65 days passed leaves 300 days and an
                // angle of about 296.
                int iToData = (iNotifMont*DAY_SECONDS) - ((int)matchTime-iDateTime);
                if (iNotifMont!=0) iToDataMotn = (iToData*360.0f)/(iNotifMont*DAY_SECONDS);
                else iToData = 0;
                iToData = iToData/DAY_SECONDS;

                // обрабатываем окончание
                int myOkon = iToData%10;
                if (getResources().getBoolean(R.bool.LOG_VIEW))
                    Log.d(getString(R.string.MyLog), "myOkontchanie = "+myOkon);
                if (iToData>0) {
                    if (myOkon == 0) {
                        tv_notif_day.setText(iToData + " " + getString(R.string.f_his_day3));
                    } else if (myOkon == 1) {
                        tv_notif_day.setText(iToData + " " + getString(R.string.f_his_day1));
                    } else if (myOkon > 1 && myOkon <= 4) {
                        tv_notif_day.setText(iToData + " " + getString(R.string.f_his_day2));
                    } else {
                        tv_notif_day.setText(iToData + " " + getString(R.string.f_his_day3));
                    }
                } else
                {
                    tv_notif_day.setText("0"+ " " + getString(R.string.f_his_day3));
                }

                if (iToDataMotn<=0) {
                    iToDataMotn = 0;
                } else
                if (iToDataMotn>=360) {
                    iToDataMotn = 360;
                }

                iv_notif_day.setBackground(new ToolSegmentMini(iToDataMotn));

            }
            else
            {
                ll_notif.setVisibility(LinearLayout.GONE);
            }
            //------------------------------------------------------
        } else
        if (iCategory == getResources().getInteger(R.integer.ITEM_RASHODJ_DIAGNOSTIC)) {
            tv_item1.setText(getString(R.string.f_diagnostika).toString());
            tv_item2.setText(getString(R.string.f_diagnostika).toString().substring(0,1).toUpperCase());
            //------------------------------------------------------
            // Индивидуально файл для каждой категории

            TextView tv_sis1     = (TextView)item1 .findViewById(R.id.tv_sis1);

            LinearLayout ll_notif       = (LinearLayout)item1.findViewById(R.id.ll_notif);

            LinearLayout ll_notif_day   = (LinearLayout)item1.findViewById(R.id.ll_notif_day);
            ImageView iv_days_diagnos   = (ImageView)item1 .findViewById(R.id.iv_days_diagnos);
            TextView tv_time            = (TextView)item1 .findViewById(R.id.tv_time);

            LinearLayout ll_notif_odom  = (LinearLayout)item1.findViewById(R.id.ll_notif_odom);
            ImageView iv_odom_diagnos   = (ImageView)item1 .findViewById(R.id.iv_odom_diagnos);
            TextView tv_km              = (TextView)item1 .findViewById(R.id.tv_km);

            TextView tv_odom            = (TextView)item1 .findViewById(R.id.tv_odom);
            //------------------------------------------------------
            // Внесем одометр
            tv_odom.setText(""+new BigDecimal(iOdometr).setScale(1, BigDecimal.ROUND_HALF_UP));
            //------------------------------------------------------

            // обработать систему
            if (iType.length()!=0)
            {
                // The first code indexes f_list_diagnostic, 1-based. A code out of range leaves
                // the label as inflated.
                String [] mas_rezult = iType.split(" ");
                // массив
                int [] mas_cat = new int[mas_rezult.length];
                //
                for(int i = 0; i < mas_cat.length; i++) {
                    mas_cat [i] =  Integer.parseInt(mas_rezult[i]);
                }

                String [] gDiagNames = getResources().getStringArray(R.array.f_list_diagnostic);

                if (0 < mas_cat[0] && mas_cat[0] <= gDiagNames.length)
                {
                    tv_sis1.setText(new ToolStringTag(context).codeString(gDiagNames[mas_cat[0] - 1].toString()));
                }
            }
            else
            if (!iMyType.equals(""))
            {
                tv_sis1.setText(new ToolStringTag(context).codeString(iMyType));
            }
            else
            {
                tv_sis1.setText(getString(R.string.f_his_ne_ukazano).toString());
            }
            //------------------------------------------------------
            if (iNotif==0) {
                ll_notif.setVisibility(LinearLayout.GONE);
            }
            else
            {
                // The reminder block shows when iNotif is non-zero, with separate day and
                // kilometre parts.
                ll_notif.setVisibility(LinearLayout.VISIBLE);
                // Дни
                if (iNotifDays!=0)
                {
                    // Получим нужную разницу для отображения
                    ll_notif_day.setVisibility(LinearLayout.VISIBLE);
                    float iToDataMotn          = 0;

                    long matchTime = System.currentTimeMillis()/1000;
                    int iToData = (iNotifDays*DAY_SECONDS) - ((int)matchTime-iDateTime);
                    if (iNotifDays!=0) iToDataMotn = (iToData*360.0f)/(iNotifDays*DAY_SECONDS);
                    iToData = iToData/DAY_SECONDS;

                    // обрабатываем окончание
                    int myOkon = iToData%10;
                    if (getResources().getBoolean(R.bool.LOG_VIEW))
                        Log.d(getString(R.string.MyLog), "myOkontchanie = "+myOkon);
                    if (iToData>0) {
                        if (myOkon == 0) {
                            tv_time.setText(iToData + " " + getString(R.string.f_his_day3));
                        } else if (myOkon == 1) {
                            tv_time.setText(iToData + " " + getString(R.string.f_his_day1));
                        } else if (myOkon > 1 && myOkon <= 4) {
                            tv_time.setText(iToData + " " + getString(R.string.f_his_day2));
                        } else {
                            tv_time.setText(iToData + " " + getString(R.string.f_his_day3));
                        }
                    } else
                    {
                        tv_time.setText("0"+ " " + getString(R.string.f_his_day3));
                    }


                    if (iToDataMotn<=0) {
                        iToDataMotn = 0;
                    } else
                    if (iToDataMotn>=360) {
                        iToDataMotn = 360;
                    }

                    iv_days_diagnos.setBackground(new ToolSegmentMini(iToDataMotn));

                }
                else
                {
                    ll_notif_day.setVisibility(LinearLayout.GONE);
                }
                //------------------------------------------------------
                // Километры
                if (iNotifKm!=0)
                {
                    ll_notif_odom.setVisibility(LinearLayout.VISIBLE);

                    // Получим нужную разницу для отображения
                    float iToDataKM      = 0;
                    float matchOdometr   = 0;

                    // Получаем числовое значение пробега
                    matchOdometr = mSettings.getFloat(getString(R.string.APP_PREFERENCES_GLOBAL_ODOMETR), 0);

                    // Same kilometre formula as the maintenance row, with iNotifKm as the period.
                    iToDataKM = iNotifKm - (matchOdometr - (float)iOdometr);

                    iToDataKM = (iToDataKM*360)/iNotifKm;


                    if (((float)iNotifKm - (matchOdometr - (float)iOdometr))>0) {
                        tv_km.setText("" + ((float) iNotifKm - (matchOdometr - (float) iOdometr)));
                    }
                    else
                    {
                        tv_km.setText("0");
                    }


                    if (iToDataKM<=0) {
                        iToDataKM = 0;
                    } else
                    if (iToDataKM>=360) {
                        iToDataKM = 360;
                    }

                    iv_odom_diagnos.setBackground(new ToolSegmentMini(iToDataKM));

                }
                else
                {
                    ll_notif_odom.setVisibility(LinearLayout.GONE);
                }
                //------------------------------------------------------
            }
            //------------------------------------------------------
        } else
        if (iCategory == getResources().getInteger(R.integer.ITEM_RASHODJ_PLATDOROGA)) {
            tv_item1.setText(getString(R.string.f_plat_doroga).toString());
            tv_item2.setText(getString(R.string.f_plat_doroga).toString().substring(0,1).toUpperCase());
            //------------------------------------------------------
            // Индивидуально файл для каждой категории
            TextView tv_trassa          = (TextView)item1 .findViewById(R.id.tv_trassa);
            LinearLayout ll_transponder = (LinearLayout)item1.findViewById(R.id.ll_transponder);
            //------------------------------------------------------
            if (iTransponder==1) {
            // The transponder line shows only for iTransponder 1.
            ll_transponder.setVisibility(LinearLayout.VISIBLE);
            }
            else
            {
                ll_transponder.setVisibility(LinearLayout.GONE);
            }
            //------------------------------------------------------
            String myStr = new ToolStringTag(context).codeString(iTrassa);
            tv_trassa.setText(myStr);
            //------------------------------------------------------
        } else
                if (iCategory == getResources().getInteger(R.integer.ITEM_RASHODJ_LISING)) {
            tv_item1.setText(getString(R.string.lising_credit).toString());
            tv_item2.setText(getString(R.string.lising_credit).toString().substring(0,1).toUpperCase());
            //------------------------------------------------------
            // Индивидуально файл для каждой категории
            TextView tv_lising          = (TextView)item1 .findViewById(R.id.tv_lising);
            TextView tv_odom            = (TextView)item1 .findViewById(R.id.tv_odom);
            LinearLayout ll_text        = (LinearLayout)item1.findViewById(R.id.ll_text);
            LinearLayout ll_notif       = (LinearLayout)item1.findViewById(R.id.ll_notif);

            ImageView iv_test_nalog     = (ImageView)item1 .findViewById(R.id.iv_test_nalog);
            TextView tv_notif_day       = (TextView)item1 .findViewById(R.id.tv_notif_day);
            //------------------------------------------------------
            // Вносим одометр
            tv_odom.setText(""+new BigDecimal(iOdometr).setScale(1, BigDecimal.ROUND_HALF_UP));
            //------------------------------------------------------
            // лизинг или кредит
            if (iTypeInt==0) {
                // 0 shows f_lising and 1 shows f_credit; other values leave the label as inflated.
                tv_lising.setText(new ToolStringTag(context).codeString(getString(R.string.f_lising)));
            } else
                if (iTypeInt==1) {
                    tv_lising.setText(new ToolStringTag(context).codeString(getString(R.string.f_credit)));
                }
            //------------------------------------------------------
            if (iNotif==1) {
                // The reminder shows for iNotif 1 and counts iNotifDay days from the record date.
                ll_notif.setVisibility(LinearLayout.VISIBLE);

                float iToDataMotn          = 0;
                long matchTime = System.currentTimeMillis()/1000;
                int iToData = (iNotifDay*DAY_SECONDS) - ((int)matchTime-iDateTime);
                if (iNotifDay!=0) iToDataMotn = (iToData*360.0f)/(iNotifDay*DAY_SECONDS);
                else iToData = 0;
                iToData = iToData/DAY_SECONDS;

                // обрабатываем окончание
                int myOkon = iToData%10;
                if (getResources().getBoolean(R.bool.LOG_VIEW))
                    Log.d(getString(R.string.MyLog), "myOkontchanie = "+myOkon);
                if (iToData>0) {
                    if (myOkon == 0) {
                        tv_notif_day.setText(iToData + " " + getString(R.string.f_his_day3));
                    } else if (myOkon == 1) {
                        tv_notif_day.setText(iToData + " " + getString(R.string.f_his_day1));
                    } else if (myOkon > 1 && myOkon <= 4) {
                        tv_notif_day.setText(iToData + " " + getString(R.string.f_his_day2));
                    } else {
                        tv_notif_day.setText(iToData + " " + getString(R.string.f_his_day3));
                    }
                } else
                {
                    tv_notif_day.setText("0"+ " " + getString(R.string.f_his_day3));
                }

                if (iToDataMotn<=0) {
                    iToDataMotn=0;
                } else
                if (iToDataMotn>=360) {
                    iToDataMotn = 360;
                }

                iv_test_nalog.setBackground(new ToolSegmentMini(iToDataMotn));

            }
            else
            {
                ll_notif.setVisibility(LinearLayout.GONE);
            }
            //------------------------------------------------------
        } else
        if (iCategory == getResources().getInteger(R.integer.ITEM_RASHODJ_NALOG)) {
            tv_item1.setText(getString(R.string.f_nalog).toString());
            tv_item2.setText(getString(R.string.f_nalog).toString().substring(0,1).toUpperCase());
            //------------------------------------------------------
            // Индивидуально файл для каждой категории
            TextView tv_nalog_name      = (TextView)item1 .findViewById(R.id.tv_nalog_name);

            LinearLayout ll_notif       = (LinearLayout)item1.findViewById(R.id.ll_notif);

            ImageView iv_test_nalog     = (ImageView)item1 .findViewById(R.id.iv_test_nalog);
            TextView tv_notif_day       = (TextView)item1 .findViewById(R.id.tv_notif_day);

            TextView tv_odom            = (TextView)item1 .findViewById(R.id.tv_odom);

            //------------------------------------------------------
            // Вносим одометр
            tv_odom.setText(""+new BigDecimal(iOdometr).setScale(1, BigDecimal.ROUND_HALF_UP));
            //------------------------------------------------------
            // название налога
            tv_nalog_name.setText(new ToolStringTag(context).codeString(iNalogName));
            //------------------------------------------------------
            if (iNotif==1) {
                // Same reminder as the insurance row, counting iNotifMont days from the record
                // date.
                ll_notif.setVisibility(LinearLayout.VISIBLE);

                float iToDataMotn          = 0;
                long matchTime = System.currentTimeMillis()/1000;
                int iToData = (iNotifMont*DAY_SECONDS) - ((int)matchTime-iDateTime);
                if (iNotifMont!=0) iToDataMotn = (iToData*360.0f)/(iNotifMont*DAY_SECONDS);
                else iToData = 0;
                iToData = iToData/DAY_SECONDS;

                // обрабатываем окончание
                int myOkon = iToData%10;
                if (getResources().getBoolean(R.bool.LOG_VIEW))
                    Log.d(getString(R.string.MyLog), "myOkontchanie = "+myOkon);
                if (iToData>0) {
                    if (myOkon == 0) {
                        tv_notif_day.setText(iToData + " " + getString(R.string.f_his_day3));
                    } else if (myOkon == 1) {
                        tv_notif_day.setText(iToData + " " + getString(R.string.f_his_day1));
                    } else if (myOkon > 1 && myOkon <= 4) {
                        tv_notif_day.setText(iToData + " " + getString(R.string.f_his_day2));
                    } else {
                        tv_notif_day.setText(iToData + " " + getString(R.string.f_his_day3));
                    }
                } else
                {
                    tv_notif_day.setText("0"+ " " + getString(R.string.f_his_day3));
                }

                if (iToDataMotn<=0) {
                    iToDataMotn=0;
                }else
                if (iToDataMotn>=360) {
                    iToDataMotn = 360;
                }

                iv_test_nalog.setBackground(new ToolSegmentMini(iToDataMotn));

            }
            else
            {
                ll_notif.setVisibility(LinearLayout.GONE);
            }
            //------------------------------------------------------
        } else
                if (iCategory == getResources().getInteger(R.integer.ITEM_RASHODJ_OTHER)) {
            tv_item1.setText(getString(R.string.f_other).toString());
            tv_item2.setText(getString(R.string.f_other).toString().substring(0,1).toUpperCase());
            //------------------------------------------------------
            // Индивидуально файл для каждой категории
            TextView tv_other           = (TextView)item1 .findViewById(R.id.tv_item1);

            //------------------------------------------------------
            // обработать систему
            if (iType.length()!=0)
            {
                // The first code indexes f_list_other, 1-based, and out-of-range codes leave the
                // label as inflated. Without codes, iMyType or the not-specified text is used.
                String [] mas_rezult = iType.split(" ");
                // массив
                int [] mas_cat = new int[mas_rezult.length];
                //
                for(int i = 0; i < mas_cat.length; i++) {
                    mas_cat [i] =  Integer.parseInt(mas_rezult[i]);
                }

                String [] gItemNames = getResources().getStringArray(R.array.f_list_other);

                if (0 < mas_cat[0] && mas_cat[0] <= gItemNames.length)
                {
                    tv_other.setText(new ToolStringTag(context).codeString(gItemNames[mas_cat[0] - 1].toString()));
                }
            }
            else
            if (!iMyType.equals(""))
            {
                tv_other.setText(new ToolStringTag(context).codeString(iMyType));
            }
            else
            {
                tv_other.setText(getString(R.string.f_his_ne_ukazano).toString());
            }
            //------------------------------------------------------
        }

        // The row is added last, after all its parts are filled, so rows appear in the order the
        // server sent them.
        ll_list.addView(item1);
    }

    // выбор быстрой кнопки добавления
    void hotItemGo(int HOT_ITEM)
    {
        // Maps the quick-add setting 0 to 20 to an editor and an icon, in the same order as
        // MyCategoryGo's codes 101 to 108 and 201 to 213; for example, the default 8 gives
        // RasToplivo. A value outside 0 to 20 keeps the previous editor and icon.
        if (HOT_ITEM == 0) {
            aClass = DohTaxi.class;
            floatAB.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.zz_taxi));
        } else
        if (HOT_ITEM == 1) {
            aClass = DohArenda.class;
            floatAB.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.zz_arenda_auto));
        } else
        if (HOT_ITEM == 2) {
            aClass = DohKurer.class;
            floatAB.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.zz_kurer));
        }
        else
        if (HOT_ITEM == 3) {
            aClass = DohLichVod.class;
            floatAB.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.zz_lichnj_voditel));
        }
        else
        if (HOT_ITEM == 4) {
            aClass = DohPR.class;
            floatAB.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.zz_reklama));
        }
        else
        if (HOT_ITEM == 5) {
            aClass = DohGruz.class;
            floatAB.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.zz_truck));
        }
        else
        if (HOT_ITEM == 6) {
            aClass = DohJobs.class;
            floatAB.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.zz_excavator));
        }
        else
        if (HOT_ITEM == 7) {
            aClass = DohOther.class;
            floatAB.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.zz_other));
        }
        else
        if (HOT_ITEM == 8) {
            aClass = RasToplivo.class;
            floatAB.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.zz_fuel));
        }
        else
        if (HOT_ITEM == 9) {
            aClass = RasMoyka.class;
            floatAB.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.zz_carwatch));
        }
        else
        if (HOT_ITEM == 10) {
            aClass = RasShtrafj.class;
            floatAB.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.zz_shtrafj));
        }
        else
        if (HOT_ITEM == 11) {
            aClass = RasShinj.class;
            floatAB.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.zz_koleso));
        }
        else
        if (HOT_ITEM == 12) {
            aClass = RasTO.class;
            floatAB.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.zz_to));
        }
        else
        if (HOT_ITEM == 13) {
            aClass = RasRemont.class;
            floatAB.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.zz_remont));
        }
        else
        if (HOT_ITEM == 14) {
            aClass = RasParkovka.class;
            floatAB.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.zz_parking));
        }
        else
        if (HOT_ITEM == 15) {
            aClass = RasStrahovka.class;
            floatAB.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.f_shield));
        } else
        if (HOT_ITEM == 16) {
            aClass = RasDiagnostic.class;
            floatAB.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.zz_tcheck));
        }
        else
        if (HOT_ITEM == 17) {
            aClass = RasDorogi.class;
            floatAB.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.zz_road));
        }
        else
        if (HOT_ITEM == 18) {
            aClass = RasLising.class;
            floatAB.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.f_carprice));
        }
        else
        if (HOT_ITEM == 19) {
            aClass = RasNalog.class;
            floatAB.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.f_ras_nalog));
        }
        else
        if (HOT_ITEM == 20) {
            aClass = RasOther.class;
            floatAB.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.zz_other));
        }
        // The tint is applied again after the image changes.
        floatAB.setColorFilter(Color.argb(255, 255, 255, 255));
    }

    /**
     * Reads the quick-add setting again when the screen comes back, so a change saved while it was
     * stopped takes effect without recreating the screen.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        HOT_ITEM =  mSettings.getInt(getString(R.string.SETTING_HOT_ITEM), 8);
        hotItemGo(HOT_ITEM);
    }
}
