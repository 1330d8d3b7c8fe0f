/*
 * Shows a paged list of events from a web service, with pull-to-refresh, a date-range filter
 * panel, and a popup menu on each row to edit, delete or copy an event. onCreate binds the views,
 * restores the filter range from SharedPreferences and starts the first MyDownDB load. Further
 * loads start on a swipe, when the filter is applied, when the stored car id changed while the
 * drawer was open, or when scrolling comes near the bottom. MyDownDB sends the user id, the page
 * offset and size, and the filter bounds in seconds. For each JSON item it fills the shared ev*
 * fields and calls onBuildItem, which inflates one row from them. MyItemDelete posts one event id
 * and, on success, removes that row locally and moves the paging counters back by one.
 */
package com.obvenia.ostrovki.stoimost_avto;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Events extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener{
    private static String MyLog = "MyLogs";
    Context context;
    /**
     * Car id read from preferences when the drawer opens (OLD) and again when it closes (NEW); if
     * the two differ, the list is reloaded.
     */
    private int NEW_PROFILE_ID_CAR = 0, OLD_PROFILE_ID_CAR = 0;
    private SharedPreferences mSettings;
    SharedPreferences.Editor editor;
    /**
     * Builds the navigation drawer on the toolbar; its result field supplies the drawer used by
     * onBackPressed and by the drawer listener below.
     */
    ToolMenu myMenu;
    // Код категории для перехода на HisItem
    private static final int CATEGORY_IT = 404;
    SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Both endpoints take a form-encoded POST body and answer with JSON that the matching task
     * parses in onPostExecute.
     */
    String strUrl = ToolVars.SITE_URL + "/php/m/ver-45/event_list";
    String strUrlDelete = ToolVars.SITE_URL + "/php/m/ver-45/event_delete";
    /**
     * Holds message.code from the last failed response for the error dialog; the value is kept
     * between requests.
     */
    String ErrorCode = "";
    // Для AlterDialog проверки связи
    private static final int CONNECT_TIMEOUT = 300000;
    /**
     * Both timeouts are in milliseconds: 300000 ms is 300 seconds, i.e. five minutes to connect
     * and five minutes for each read.
     */
    private static final int READ_TIMEOUT = 300000;
    /**
     * Written in doInBackground of either task when the device is offline or the request throws,
     * then read in onPostExecute to show the long connection snackbar; both tasks use this one
     * field.
     */
    Boolean goAlterDialog = false;
    ToolSnackbar mSnackbar;
    MyItemDelete myItemDelete;
    CoordinatorLayout main_content;
    Toolbar toolbar = null;
    AppBarLayout appbar;
    CollapsingToolbarLayout collapsing_toolbar;
    ImageView backdrop;
    RelativeLayout filtr;
    Animation animationFiltrOn, animationFiltrOff;
    /**
     * True from the start of the show animation until the end of the hide animation; the menu and
     * the back button use it to pick which animation to run.
     */
    Boolean viewFiltr = false;
    FloatingActionButton fab, floatAB;
    LinearLayout ll_list;
    TextView tv_filtr_date_from, tv_filtr_date_to;
    /**
     * Date pickers bound to the two filter labels; their dateAndTime holds the chosen range in
     * milliseconds until goFAB saves it.
     */
    ToolDataDoSet filtrDateFrom, filtrDateTo;
    // true - показывать индикатор обновления при загрузке, false - не показывать
    Boolean onDown = true;
    /**
     * Page size sent as "limit". The offset moves by this much after each successful load.
     */
    final int LIMIT_PERIOD = 15;
    /**
     * Distance in pixels from the bottom of the scrolled content; at or below it the scroll
     * listener asks for the next page.
     */
    final int PROCENT_DOWNLOAD = 450;
    /**
     * LIMIT_FROM is the row offset sent as limit_from; refreshing and goFAB reset both values to 0
     * and 1 before a new first page.
     */
    int LIMIT_FROM = 0, LIMIT_STRANICA = 1;
    // Проверка загрузки с БД
    Boolean ACTIVE_DB = false;
    NestedScrollView scroll_list;
    Intent intent;
    /**
     * Most recently started load task; refreshing and goFAB cancel it before starting a new one,
     * so a page still in flight is not appended to a list that was just cleared.
     */
    MyDownDB myDownDB;
    // ID итема для удаления с массива
    int menuId = -1;
    // ID итема в списке для удаления
    View ItemID = null;
    // Выборка с БД
    int filtrDateFromInt = 0, filtrDateToInt = 0, dbColl = 20, myID = 0;
    // Данные текущего события
    int evID = 0;
    /**
     * The ev* fields are overwritten for each JSON item just before onBuildItem reads them, so a
     * row's click listeners cannot rely on them later and take the id from view tags instead.
     */
    String evName = "", evDesc = "", evColor = "ff774433";
    int evDateFrom = 0, evDateTo = 0;

    /**
     * Binds the views, restores the filter range, sets up the animations, the drawer listener and
     * the scroll listener, and starts the first page load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.events);
        context = this;

        // Получаю данные были сохранены ранее
        mSettings = getSharedPreferences(getString(R.string.APP_PREFERENCES), Context.MODE_PRIVATE);
        editor = mSettings.edit();

        // User id sent as myid; it falls back to 0 here, while refreshing and goFAB fall back to
        // -1.
        myID = mSettings.getInt(getString(R.string.APP_PREFERENCES_GLOBAL_ID), 0);
        main_content = (CoordinatorLayout) findViewById(R.id.main_content);
        appbar = (AppBarLayout) findViewById(R.id.appbar);
        collapsing_toolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        backdrop = (ImageView) findViewById(R.id.backdrop);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Инициализация мои функции
        // Загружаем Tool_Menu
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setElevation(0);
        myMenu = new ToolMenu(toolbar, savedInstanceState, context);
        myMenu.onCreateMenu();

        animationFiltrOn = AnimationUtils.loadAnimation(this, R.anim.filtr_on);
        animationFiltrOff = AnimationUtils.loadAnimation(this, R.anim.filtr_off);

        // Инициализация - жду свайп
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.myrefresh);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        // Добавляем цвета
        mSwipeRefreshLayout.setColorSchemeResources(R.color.blue, R.color.green, R.color.fiolet, R.color.red);

        filtr = (RelativeLayout) findViewById(R.id.filtr);
        fab = (FloatingActionButton) findViewById(R.id.fab);
        floatAB = (FloatingActionButton) findViewById(R.id.floatAB);
        ll_list = (LinearLayout) findViewById(R.id.ll_list);
        scroll_list = (NestedScrollView) findViewById(R.id.scroll_list);
        // Tints both button icons opaque white.
        fab.setColorFilter(Color.argb(255, 255, 255, 255));
        floatAB.setColorFilter(Color.argb(255, 255, 255, 255));
        // The panel is made visible when the show animation starts so it is on screen while it
        // plays; the apply button appears and the title changes only when the animation ends.
        animationFiltrOn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                filtr.setVisibility(View.VISIBLE);
                viewFiltr = true;
                floatAB.setVisibility(View.GONE);
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                toolbar.setTitle(getString(R.string.f_myfiltr));
                getSupportActionBar().setTitle(getResources().getString(R.string.f_myfiltr).toString());
                fab.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        // Анимация кнопки слушать
        animationFiltrOff.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation){
                fab.setVisibility(View.GONE);
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                // viewFiltr stays true until this point, so a back press during the hide animation
                // starts the hide animation again rather than leaving the screen.
                toolbar.setTitle(getString(R.string.f_ras_plany));
                getSupportActionBar().setTitle(getResources().getString(R.string.events).toString());
                filtr.setVisibility(View.GONE);
                floatAB.setVisibility(View.VISIBLE);
                viewFiltr = false;
            }
            @Override
            public void onAnimationRepeat(Animation animation){}
        });


        tv_filtr_date_from = (TextView) findViewById(R.id.tv_filtr_date_from);
        tv_filtr_date_to = (TextView) findViewById(R.id.tv_filtr_date_to);
        // Фильтры
        filtrDateFrom = new ToolDataDoSet(context, tv_filtr_date_from);
        filtrDateTo = new ToolDataDoSet(context, tv_filtr_date_to);
        // Фильтры тащу с настроек - а не загоняю тек данные дата.
        filtrDateFrom.dateAndTime.setTimeInMillis(mSettings.getLong(getString(R.string.FILTR_EVENT_PERIOD_FROM), 1262304000000L));
        filtrDateTo.dateAndTime.setTimeInMillis(mSettings.getLong(getString(R.string.FILTR_EVENT_PERIOD_TO), 1924991940000L));
        filtrDateFrom.setInitialDateTime();
        filtrDateTo.setInitialDateTime();

        // Дравер событие Закрытие/Охфытие
        myMenu.result.getDrawerLayout().addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }
            @Override
            public void onDrawerOpened(View drawerView) {
                // Snapshot taken on open so onDrawerClosed can tell whether the stored car id
                // changed while the drawer was shown.
                OLD_PROFILE_ID_CAR = mSettings.getInt(getString(R.string.APP_PREFERENCES_GLOBAL_ID_CAR), 0);
                NEW_PROFILE_ID_CAR = OLD_PROFILE_ID_CAR;
            }
            @Override
            public void onDrawerClosed(View drawerView) {
                NEW_PROFILE_ID_CAR = mSettings.getInt(getString(R.string.APP_PREFERENCES_GLOBAL_ID_CAR), 0);
                if (NEW_PROFILE_ID_CAR != OLD_PROFILE_ID_CAR) {
                    // onDown is true here because no swipe started this reload, so the task shows
                    // the spinner itself.
                    onDown = true; refreshing();
                }
                OLD_PROFILE_ID_CAR = NEW_PROFILE_ID_CAR;
            }
            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });
        // Загружаю данные
        myDownDB = new MyDownDB();
        myDownDB.execute(strUrl);
        // Листинг достижения конца
        scroll_list.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // Pixels left below the visible area. Example: content height 3000, scrollY 1800
                // and view height 800 give 3000 - (1800 + 800) = 400, which is within 450, so a
                // load may start.
                int bottomDistance = (scroll_list.getChildAt(0).getHeight()) - (scroll_list.getScrollY() + scroll_list.getHeight());
                // execute runs onPreExecute at once on this thread, so ACTIVE_DB is already true
                // for the next scroll event and only one load is in flight. LIMIT_FROM < dbColl
                // ends paging: with coll 40, pages load at offsets 0, 15 and 30, then 45 is not
                // below 40.
                if (!ACTIVE_DB && bottomDistance <= PROCENT_DOWNLOAD && LIMIT_FROM < dbColl) {
                    myDownDB = new MyDownDB();
                    myDownDB.execute(strUrl);
                }
            }
        });
    }

    // Надатие на ПЛЮС(Добавить)
    public void goFloatAB(View view) {
        // Opens EventAdd without the status extra that the toolbar add item passes.
        Intent intent = new Intent(this, EventAdd.class);
        startActivity(intent);
    }

    // обработчик нажатия на выбор даты от
    public void onFiltrDateFrom(View v) {
        if (getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "Фильтр с");
        filtrDateFrom.setDate();
    }
    // обработчик нажатия на выбор даты до
    public void onFiltrDateTo(View v) {
        if (getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "Фильтр до");
        filtrDateTo.setDate();
    }

    /**
     * Swipe handler: onDown is false because SwipeRefreshLayout already shows its own indicator
     * for a swipe; every onPostExecute sets onDown back to true.
     */
    @Override
    public void onRefresh() {
        onDown = false;
        refreshing();
    }
    // Обновление - сразу после удаления и добавления
    void refreshing(){
        myID = mSettings.getInt(getString(R.string.APP_PREFERENCES_GLOBAL_ID), -1);
        ll_list.removeAllViews();
        LIMIT_FROM = 0; LIMIT_STRANICA = 1;
        if (myDownDB != null) myDownDB.cancel(true);
        myDownDB = new MyDownDB();
        myDownDB.execute(strUrl);
    }

    /**
     * Back closes the drawer first, then hides the filter panel, and leaves the screen only when
     * neither is open.
     */
    @Override
    public void onBackPressed() {
        if (myMenu.result != null && myMenu.result.isDrawerOpen()) {
            myMenu.result.closeDrawer();
        }
        else if (viewFiltr) {
            filtr.startAnimation(animationFiltrOff);
        }
        else{super.onBackPressed();}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_list, menu);
        return true;
    }

    /**
     * The add item passes the add status flag to EventAdd. The filter item shows or hides the
     * panel depending on viewFiltr.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.menu_add:
                Intent intent = new Intent(context, EventAdd.class);
                intent.putExtra(getString(R.string.ITEM_PARAM_STATUS), getResources().getBoolean(R.bool.ITEM_PARAM_STATUS_ADD));
                startActivity(intent); return true;
            case R.id.menu_filtr:
                if (getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "menu_filtr");
                if (!viewFiltr) filtr.startAnimation(animationFiltrOn);
                else if (viewFiltr) filtr.startAnimation(animationFiltrOff);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // Нажатие на кнопку применить в фильтре - сохраняю значения дата
    public void goFAB(View view) {
        // Starts hiding the panel; the reload below runs while the animation plays.
        filtr.startAnimation(animationFiltrOff);
        myID = mSettings.getInt(getString(R.string.APP_PREFERENCES_GLOBAL_ID), -1);
        ll_list.removeAllViews();
        LIMIT_FROM = 0; LIMIT_STRANICA = 1;
        onDown = true;
        // Сохраняю данные фильтра
        editor.putLong(getString(R.string.FILTR_EVENT_PERIOD_FROM), filtrDateFrom.dateAndTime.getTimeInMillis());
        editor.putLong(getString(R.string.FILTR_EVENT_PERIOD_TO), filtrDateTo.dateAndTime.getTimeInMillis());
        editor.apply();
        // Загрузка с надтристик
        if (myDownDB != null) myDownDB.cancel(true);
        myDownDB = new MyDownDB(); myDownDB.execute(strUrl);
    }

    // Функия добавляет на лист событие
    void onBuildItem() {
        View layoutItem = LayoutInflater.from(context).inflate(R.layout.event_item, ll_list, false);
        RelativeLayout rl_ev_color = (RelativeLayout) layoutItem.findViewById(R.id.rl_ev_color);
        LinearLayout ll_click = (LinearLayout) layoutItem.findViewById(R.id.ll_click);
        ImageView iv_menu = (ImageView) layoutItem.findViewById(R.id.iv_menu);
        TextView tv_name = (TextView) layoutItem.findViewById(R.id.tv_name);
        TextView tv_datetime = (TextView) layoutItem.findViewById(R.id.tv_datetime);
        TextView tv_descript = (TextView) layoutItem.findViewById(R.id.tv_descript);
        TextView tv_name_kat = (TextView) layoutItem.findViewById(R.id.tv_name_kat);
        tv_name.setText(evName);
        // Requires a non-empty evName: substring(0, 1) throws StringIndexOutOfBoundsException on
        // an empty string.
        tv_name_kat.setText(evName.substring(0, 1));
        // The description line is hidden with GONE when empty, so it takes no space in the row.
        if (evDesc.length() > 0) {
            tv_descript.setVisibility(View.VISIBLE);
            tv_descript.setText(evDesc);
        }
        else {tv_descript.setVisibility(View.GONE);}

        // evDateFrom and evDateTo are seconds. The cast to long comes before the multiply by 1000
        // because, for example, 1700000000 * 1000 is beyond the int range.
        tv_datetime.setText(DateUtils.formatDateTime(context, ((long) evDateFrom) * 1000, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR) + " - " + DateUtils.formatDateTime(context, ((long) evDateTo) * 1000, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));
        // evColor arrives without '#': for example ff774433 becomes #ff774433, read as alpha ff
        // and RGB 774433. Color.parseColor throws IllegalArgumentException for strings of any
        // other form.
        int c = Color.parseColor("#" + evColor);
        rl_ev_color.setBackground(new ToolCirchleFormLegend(c));
        // Событие клик на итем для перехода на Историю
        ll_click.setTag(R.integer.f_tag_item_id, evID);
        ll_click.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Click
                Intent intent = new Intent(context, HisItem.class);
                // The tag holds an Integer, so it is read back through toString and parseInt.
                intent.putExtra(getString(R.string.HISTORY_ITEM_ID_GO), Integer.parseInt(v.getTag(R.integer.f_tag_item_id).toString()));
                intent.putExtra(getString(R.string.HISTORY_ITEM_CATEGORY_GO), CATEGORY_IT);
                startActivity(intent);
            }
        });
        // Событие заказ менишки
        iv_menu.setTag(R.integer.f_tag_item_id, evID);
        iv_menu.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // menuId and ItemID are shared by all rows. The popup opened last decides which
                // event the edit and copy actions work on; a delete copies both when it starts.
                menuId = Integer.parseInt(v.getTag(R.integer.f_tag_item_id).toString());
                // ItemID is the view three parents above the menu icon. The number of hops must
                // match the nesting in event_item so that it reaches the row view that was added
                // to ll_list, which MyItemDelete later removes.
                View linearItem1 = (View) v.getParent();
                View linearItem2 = (View) linearItem1.getParent();
                View linearItem3 = (View) linearItem2.getParent();
                ItemID = linearItem3;
                PopupMenu popum_menu_history = new PopupMenu(context, v);
                popum_menu_history.inflate(R.menu.popum_menu_history);
                popum_menu_history.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            // Edit opens EventAdd with the chosen id and the edit flag.
                            case R.id.rename:
                                if (getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "Редактирование через попуп меню");
                                Intent intent = new Intent(context, EventAdd.class);
                                intent.putExtra(getString(R.string.PUTEXTRA_ID), menuId);
                                intent.putExtra(getString(R.string.PUTEXTRA_EDIT), true);
                                startActivity(intent);
                                return true;
                            // Delete starts at once, with no confirmation step.
                            case R.id.delete:
                                if (getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "Удалить через меню");
                                myItemDelete = new MyItemDelete();
                                myItemDelete.execute(strUrlDelete);
                                return true;
                            case R.id.copy:
                                if (getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "Добавить по шаблону");
                                // Copy opens EventAdd with the copy flag only when the PRO flag in
                                // preferences is true. Otherwise a dialog that cannot be cancelled
                                // by back or an outside touch offers the purchase screen.
                                if (mSettings.getBoolean(getString(R.string.APP_PREFERENCES_GLOBAL_PRO), false)) {
                                    Intent intent1 = new Intent(context, EventAdd.class);
                                    intent1.putExtra(getString(R.string.PUTEXTRA_ID), menuId);
                                    intent1.putExtra(getString(R.string.PUTEXTRA_COPY), true);
                                    startActivity(intent1);
                                }
                                else {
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
                                                            Intent intent = new Intent(context, ToolPaymentPro.class);
                                                            startActivity(intent);
                                                        }
                                                    });
                                    AlertDialog alert = builder.create();
                                    alert.show();
                                }
                                return true;
                            default:
                                return false;
                        }
                    }
                });
                popum_menu_history.setOnDismissListener(new PopupMenu.OnDismissListener() {
                    public void onDismiss(PopupMenu menu) {
                    }
                });
                popum_menu_history.show();
            }
        });
        ll_list.addView(layoutItem);
    }

    // AsyncTask для удаления
    private class MyItemDelete extends AsyncTask<String, String, String> {
        /**
         * The string "null" marks that there is no response; it stays so when the device is
         * offline or the request fails, and onPostExecute then skips parsing.
         */
        String resultToDisplay = "null";
        int delId; View delItem;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            delId = menuId; delItem = ItemID;
            // Shows the spinner unless a swipe has set onDown to false.
            if (onDown) {mSwipeRefreshLayout.setRefreshing(true);}
        }
        protected String doInBackground(String... url_select) {
            InputStream in = null;
            // Dеструктиризация массива Dtring
            String urlString = url_select[0];
            // Постараемся не выпасть с ошибкой.
            // connect to the URL using HttpURLConnection
            ToolPortConnect myPort = new ToolPortConnect();
            // When offline, no request is made; onPostExecute shows the connection snackbar.
            if (!myPort.isOnline()) {goAlterDialog = true;}
            else {goAlterDialog = false;
                HttpURLConnection myConnection = null;
                try {
                    URL url = new URL(urlString);
                    if (getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "url = " + url);
                    // Open the connection
                    myConnection = (HttpURLConnection) url.openConnection();
                    myConnection.setConnectTimeout(CONNECT_TIMEOUT);
                    myConnection.setReadTimeout(READ_TIMEOUT);
                    // POST with a form-encoded body; setDoOutput(true) must come before
                    // getOutputStream.
                    myConnection.setRequestMethod("POST");
                    myConnection.setDoInput(true);
                    myConnection.setDoOutput(true);
                    // delId is the row whose popup chose delete, copied in onPreExecute.
                    Uri.Builder builder = new Uri.Builder()
                            .appendQueryParameter("id_item", "" + delId);
                    // Gives a body such as id_item=42, written as-is to the request stream.
                    String query = builder.build().getEncodedQuery();
                    // Open connection for sending data
                    OutputStream os = myConnection.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(query);
                    writer.flush();
                    writer.close();
                    os.close();
                    myConnection.connect();
                    in = new BufferedInputStream(myConnection.getInputStream());
                } catch (Exception e) {
                    goAlterDialog = true;
                    if (getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "Exception");
                }
                if (in != null) {
                    try {
                        // Reads the whole body as UTF-8; on IOException resultToDisplay keeps
                        // "null".
                        resultToDisplay = IOUtils.toString(in,"UTF-8");
                    } catch (IOException e) {
                        if (getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "IOException");
                    } finally {
                        IOUtils.closeQuietly(in);
                    }
                }
                if (myConnection != null) myConnection.disconnect();
            }
            return resultToDisplay;
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Restores the default so the next load shows the spinner.
            onDown = true;
            if (goAlterDialog) {
                ToolSnackbarLong mSnackbarLong = new ToolSnackbarLong(context, main_content, getString(R.string.error_connect_text), R.color.md_lime_500, R.color.text_dark_primary);
            }
            mSwipeRefreshLayout.setRefreshing(false);
            if (getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "resultToDisplay = " + resultToDisplay);
            int otvet = 0;
            // Expected shape: data.error is 1 on success, while 0 means failure and message.code
            // is shown in a dialog; any other value does nothing. A missing key throws
            // JSONException, which is only logged.
            if (!resultToDisplay.equals("null")) {
                // Парсинг JSON
                try {
                    JSONObject dataJsonObj = new JSONObject(result);
                    JSONObject secondJsonObj = dataJsonObj.getJSONObject("data");
                    otvet = secondJsonObj.getInt("error");
                    // Если ошибка error = 0 - ошибка
                    if (otvet == 0) {
                        secondJsonObj = dataJsonObj.getJSONObject("message");
                        ErrorCode = secondJsonObj.getString("code");
                        // Диалоговое окно - ошибка
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(getString(R.string.f_error))
                                .setMessage(getString(R.string.f_err_down) + "\n" + ErrorCode)
                                .setNegativeButton(getString(R.string.f_app_ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                        AlertDialog alert = builder.create(); alert.show();
                    }
                    // Если успешно
                    else if (otvet == 1) {
                        // This removes the row that was captured when delete was chosen. The list
                        // is not reloaded, so the paging offset and total move back by one.
                        ll_list.removeView(delItem);
                        // Example: after 15 rows are loaded and one is deleted, the next page asks
                        // from offset 14, so the row that moved up on the server is not skipped.
                        LIMIT_FROM--; dbColl--;
                        mSnackbar = new ToolSnackbar(context, main_content, getString(R.string.f_plan_err_del), R.color.md_green_500, R.color.md_white_1000);
                    }
                } catch (JSONException e) {
                    if (getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "JSONException");
                }
            }
            if (getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "otvet = " + otvet);
        }
    } // Конец AsyncTask для удаления

    // AsyncTask для загрузки
    private class MyDownDB extends AsyncTask<String, String, String> {
        String resultToDisplay = "null";
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Milliseconds to seconds, divided before the int cast; for example 1700000000000 ms
            // becomes 1700000000, which fits in an int.
            filtrDateFromInt = (int) (mSettings.getLong(getString(R.string.FILTR_EVENT_PERIOD_FROM), 1262304000000L)/1000);
            filtrDateToInt = (int) (mSettings.getLong(getString(R.string.FILTR_EVENT_PERIOD_TO), 1924991940000L)/1000);
            // Set on the UI thread inside execute, so the scroll listener already sees it on its
            // next event.
            ACTIVE_DB = true;
            if (onDown) {mSwipeRefreshLayout.setRefreshing(true);}
        }
        protected String doInBackground(String... url_select) {

            InputStream in = null;
            // Dеструктиризация массива Dtring
            String urlString = url_select[0];
            // Постараемся не выпасть с ошибкой.
            // connect to the URL using HttpURLConnection
            ToolPortConnect myPort = new ToolPortConnect();
            if (!myPort.isOnline()) {goAlterDialog = true;}
            else {goAlterDialog = false;
                HttpURLConnection myConnection = null;
                try {
                    URL url = new URL(urlString);
                    if (getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "url = " + url);
                    // Open the connection
                    myConnection = (HttpURLConnection) url.openConnection();
                    myConnection.setConnectTimeout(CONNECT_TIMEOUT);
                    myConnection.setReadTimeout(READ_TIMEOUT);
                    myConnection.setRequestMethod("POST");
                    myConnection.setDoInput(true);
                    myConnection.setDoOutput(true);
                    // For the first page the body reads limit_from=0&limit=15 along with myid and
                    // the two bounds in seconds; the server picks the rows.
                    Uri.Builder builder = new Uri.Builder()
                            .appendQueryParameter("myid", "" + myID)
                            .appendQueryParameter("limit_from", "" + LIMIT_FROM)
                            .appendQueryParameter("limit", "" + LIMIT_PERIOD)
                            .appendQueryParameter("fdatefrom", "" + filtrDateFromInt)
                            .appendQueryParameter("fdateto", "" + filtrDateToInt);
                    String query = builder.build().getEncodedQuery();
                    if (getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "query" + query);
                    // Open connection for sending data
                    OutputStream os = myConnection.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(query);
                    writer.flush();
                    writer.close();
                    os.close();
                    myConnection.connect();
                    in = new BufferedInputStream(myConnection.getInputStream());
                } catch (Exception e) {
                    goAlterDialog = true;
                    if (getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "Exception");
                }
                if (in != null) {
                    try {
                        // On IOException resultToDisplay keeps "null" and the result is treated as
                        // no response.
                        resultToDisplay = IOUtils.toString(in,"UTF-8");
                    } catch (IOException e) {
                        if (getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "IOException");
                    } finally {
                        IOUtils.closeQuietly(in);
                    }
                }
                if (myConnection != null) myConnection.disconnect();
            }
            return resultToDisplay;
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            onDown = true;
            if (goAlterDialog) {
                ToolSnackbarLong mSnackbarLong = new ToolSnackbarLong(context, main_content, getString(R.string.error_connect_text), R.color.md_lime_500, R.color.text_dark_primary);
            }
            mSwipeRefreshLayout.setRefreshing(false);
            if (getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "resultToDisplay = " + resultToDisplay);
            int otvet = 0;
            // Same reply format as delete; on success data.coll and the item array are read as
            // well. A missing key throws JSONException, which is only logged, and rows built
            // before it stay in the list.
            if (!resultToDisplay.equals("null")) {
                // Парсинг JSON
                try {
                    JSONObject dataJsonObj = new JSONObject(result);
                    JSONObject secondJsonObj = dataJsonObj.getJSONObject("data");
                    otvet = secondJsonObj.getInt("error");
                    // Если ошибка error = 0 - ошибка
                    if (otvet == 0) {
                        secondJsonObj = dataJsonObj.getJSONObject("message");
                        ErrorCode = secondJsonObj.getString("code");
                        // Диалоговое окно - ошибка
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(getString(R.string.f_error))
                                .setMessage(getString(R.string.f_err_down) + "\n" + ErrorCode)
                                .setNegativeButton(getString(R.string.f_app_ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                        AlertDialog alert = builder.create(); alert.show();
                    }
                    // Если успешно
                    else if (otvet == 1) {
                        // coll is the total number of matching events; the scroll listener
                        // compares LIMIT_FROM with it to decide whether more pages exist.
                        dbColl = secondJsonObj.getInt("coll");
                        JSONArray jsonHisArray = dataJsonObj.getJSONArray("item");
                        // Rows are appended in array order after the ones already shown. If fewer
                        // than 15 come back, or none, the offset below still moves by a full
                        // LIMIT_PERIOD.
                        for (int i=0; i<jsonHisArray.length(); i++) {
                            JSONObject jsonHisObject = jsonHisArray.getJSONObject(i);
                            // Обработчик строк ...
                            evID = jsonHisObject.getInt("evID");
                            evName = jsonHisObject.getString("evName");
                            evDesc = jsonHisObject.getString("evDesc");
                            evColor = jsonHisObject.getString("evColor");
                            evDateFrom = jsonHisObject.getInt("evDateFrom");
                            evDateTo = jsonHisObject.getInt("evDateTo");
                            onBuildItem();
                        }
                        // Выбрал с БД кол-во записей = .. - отобразил - теперь ждем пока сделает запрос когда проскролит конец листа.
                    }
                } catch (JSONException e) {
                    if (getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "JSONException");
                }
            }
            if (getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "otvet = " + otvet);
            // Cleared whenever a load finishes, whether it succeeded or failed, so the next scroll
            // can start a request again.
            ACTIVE_DB = false;
            // The offset moves forward by one page only after a successful load.
            // A refresh or a filter change sets it back to 0 before the next request.
            if (otvet == 1) LIMIT_FROM = LIMIT_FROM + LIMIT_PERIOD;
        }
    } // Конец AsyncTask для загрузки
}
