/*
 * Shows a server-provided list of actions page by page, with pull-to-refresh, loading of the next
 * page near the bottom of the scroll, and a slide-in filter panel for status and a date range.
 * onCreate restores saved filter values, wires views and animations, and starts the first MyDownDB
 * task; scrolling, onRefresh and goFAB each start another task. Each MyDownDB reads the filter
 * from SharedPreferences, POSTs offset, page size and filter, then parses the JSON reply and calls
 * onBuildItem once per item to append a card to ll_list. The tasks and the activity share
 * LIMIT_FROM, ACTIVE_DB, dbColl, onDown and goAlterDialog, and filter edits reach requests only
 * after goFAB saves them.
 */
package com.obvenia.ostrovki.stoimost_avto;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActionsGift extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Both timeouts are in milliseconds, so 300000 gives five minutes each for connecting and for
     * reading in doInBackground.
     */
    private static final int CONNECT_TIMEOUT = 300000;
    private static final int READ_TIMEOUT = 300000;
    LinearLayout ll_list, ll_back;
    ScrollView scroll_list;
    Button but_go_action;
    private SharedPreferences mSettings;
    SharedPreferences.Editor editor;
    /**
     * Every MyDownDB task is started with this URL and POSTs its paging and filter fields to it.
     */
    String strUrl = ToolVars.SITE_URL + "/php/m/v3.0/action_list";
    Toolbar toolbar = null;
    ToolMenu myMenu;
    Context context;
    Display display;
    RelativeLayout rl_pr_image, filtr;
    MyDownDB myDownDB;
    FloatingActionButton fab;
    Animation animationFiltrOn, animationFiltrOff;
    RadioButton rb_all, rb_on, rb_off;
    SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * True from the start of the open animation until the end of the close animation;
     * onBackPressed and the filter menu item use it to choose which animation to play.
     */
    Boolean viewFiltr = false;
    TextView tv_filtr_date_from, tv_filtr_date_to;
    /**
     * Each wraps a Calendar (dateAndTime) tied to one of the date text views; goFAB saves their
     * millisecond values for the next request.
     */
    ToolDataDoSet filtrDateFrom, filtrDateTo;
    /**
     * Filter bounds in whole seconds, recomputed from SharedPreferences by every onPreExecute and
     * sent as fdatefrom and fdateto.
     */
    int filtrDateFromInt = 0;
    int filtrDateToInt = 0;
    int myCarID = 0;
    /**
     * Holds the "code" string from the reply's "message" object when the server reports error 0;
     * it is shown in the error dialog.
     */
    String ErrorCode;
    /**
     * Set in doInBackground when the device is offline or the request throws, and read in
     * onPostExecute to show the connection snackbar.
     */
    Boolean goAlterDialog = false;
    /**
     * Page size sent as "limit", and the step LIMIT_FROM advances by after each parsed reply.
     */
    final int LIMIT_PERIOD = 15;
    /**
     * Distance in pixels from the bottom of the scroll content at which the next page is
     * requested.
     */
    final int PROCENT_DOWNLOAD = 450;
    /**
     * LIMIT_FROM is the offset sent as "limit_from"; it restarts at 0 on refresh and on applying
     * the filter.
     */
    int LIMIT_FROM = 0, LIMIT_STRANICA = 1;
    /**
     * True while a task is between onPreExecute and onPostExecute, so the scroll listener never
     * starts a second overlapping request.
     */
    Boolean ACTIVE_DB = false;
    /**
     * Total item count reported by the server as "coll"; paging stops once LIMIT_FROM reaches it.
     * With coll 40 the pages start at 0, 15 and 30, after which LIMIT_FROM is 45 and no more loads
     * start.
     */
    int dbColl = 20;
    /**
     * When true, onPreExecute turns the refresh indicator on; onRefresh clears it because the
     * SwipeRefreshLayout already shows its indicator during a pull, and onPostExecute sets it
     * back.
     */
    Boolean onDown = true;
    /**
     * Set by rb_all, rb_on and rb_off to 0, 1 and 2, and saved by goFAB for "fstatus".
     */
    int FILTR_STATUS = 0;
    /**
     * Fields of the item currently being parsed, overwritten for each entry of the "item" array
     * before onBuildItem is called.
     */
    int iId = 0;
    String iSrc = "", iName = "", iDescription = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actions);

        animationFiltrOn = AnimationUtils.loadAnimation(this, R.anim.filtr_on);
        animationFiltrOff = AnimationUtils.loadAnimation(this, R.anim.filtr_off);

        //Читаем сохранённые настройки
        mSettings = getSharedPreferences(getString(R.string.APP_PREFERENCES), Context.MODE_PRIVATE);
        editor = mSettings.edit();
        // -1 is returned when no car has been saved yet.
        myCarID = mSettings.getInt(getString(R.string.APP_PREFERENCES_GLOBAL_ID_CAR),-1);
        FILTR_STATUS = mSettings.getInt(getString(R.string.FILTR_ACTION_STATUS),0);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Opaque ARGB colour for the toolbar background.
        toolbar.setBackgroundColor(0xff9c27b0);

        context = ActionsGift.this;
        display = getWindowManager().getDefaultDisplay();

        myMenu = new ToolMenu(toolbar, savedInstanceState, context);
        myMenu.onCreateMenu();

        but_go_action = (Button) findViewById(R.id.but_go_action);
        ll_list = (LinearLayout) findViewById(R.id.ll_list);
        ll_back = (LinearLayout) findViewById(R.id.ll_back);
        rl_pr_image = (RelativeLayout) findViewById(R.id.rl_pr_image);

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.myrefresh);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        // Настроить индикатор
        mSwipeRefreshLayout.setColorSchemeResources(R.color.blue,
                R.color.green,
                R.color.fiolet,
                R.color.red);

        filtr = (RelativeLayout) findViewById(R.id.filtr);
        fab = (FloatingActionButton) findViewById(R.id.fab);
        // The panel is made visible when the opening animation starts so it can slide in; the
        // title and the apply button change only once it has finished.
        animationFiltrOn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                filtr.setVisibility(View.VISIBLE);
                viewFiltr = true;
                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                    Log.d(getString(R.string.MyLog), "onAnimationStart");
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                    Log.d(getString(R.string.MyLog), "onAnimationEnd");
                }
                toolbar.setTitle(getString(R.string.f_myfiltr));
                fab.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                    Log.d(getString(R.string.MyLog), "onAnimationRepeat");
                }
            }
        });
        // Closing hides the apply button at once, but the panel is set GONE and viewFiltr cleared
        // only at the end, so the panel stays visible while it animates out.
        animationFiltrOff.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                    Log.d(getString(R.string.MyLog), "OFFonAnimationStart");
                }
                fab.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                toolbar.setTitle(getString(R.string.f_actions));
                filtr.setVisibility(View.GONE);
                viewFiltr = false;
                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                    Log.d(getString(R.string.MyLog), "OFFonAnimationEnd");
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                    Log.d(getString(R.string.MyLog), "OFFonAnimationRepeat");
                }
            }
        });
        rb_all = (RadioButton) findViewById(R.id.rb_all);
        rb_on = (RadioButton) findViewById(R.id.rb_on);
        rb_off = (RadioButton) findViewById(R.id.rb_off);
        // Each radio button only writes FILTR_STATUS; the value is not used for requests until
        // goFAB stores it.
        rb_all.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) FILTR_STATUS = 0;
            }
        });

        rb_on.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) FILTR_STATUS = 1;
            }
        });

        rb_off.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) FILTR_STATUS = 2;
            }
        });

        tv_filtr_date_from = (TextView) findViewById(R.id.tv_filtr_date_from);
        tv_filtr_date_to = (TextView) findViewById(R.id.tv_filtr_date_to);

        filtrDateFrom = new ToolDataDoSet(context, tv_filtr_date_from);
        filtrDateTo = new ToolDataDoSet(context, tv_filtr_date_to);
        // With no saved start date, the value stored under APP_PREFERENCES_USER_DATEADD is used,
        // and 0 (the epoch) if that is missing too.
        filtrDateFrom.dateAndTime.setTimeInMillis(mSettings.getLong(getString(R.string.FILTR_ACTION_TIME_FROM), mSettings.getLong(getString(R.string.APP_PREFERENCES_USER_DATEADD), 0)));
        // With no saved end date, the end of the range defaults to the current time.
        filtrDateTo.dateAndTime.setTimeInMillis(mSettings.getLong(getString(R.string.FILTR_ACTION_TIME_TO), Calendar.getInstance().getTimeInMillis()));
        filtrDateFrom.setInitialDateTime();
        filtrDateTo.setInitialDateTime();

       scroll_list = (ScrollView) findViewById(R.id.scroll_list);

        //Загрузка списка
        myDownDB = new MyDownDB();
        // First page, requested at offset 0.
        myDownDB.execute(strUrl);

        // Подгрузка следующей страницы при прокрутке к концу списка
        scroll_list.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // Pixels of content still below the visible area: child height minus (scrollY plus
                // viewport height). With content 3000, scrollY 2200 and viewport 400 the value is
                // 400, which is at most 450 and triggers a load.
                int topDetector = scroll_list.getChildAt(0).getHeight() - (scroll_list.getScrollY() + scroll_list.getHeight());
                // All three checks must pass: no task running, near the bottom, and fewer items
                // requested than the server's total.
                if (ACTIVE_DB == false) {
                    if (topDetector <= PROCENT_DOWNLOAD) {
                        if (LIMIT_FROM < dbColl) {
                            myDownDB = new MyDownDB();
                            myDownDB.execute(strUrl);
                        }
                    }
                }
            }
        });

    }

    @Override
    public void onRefresh() {
        // Cancelling keeps a stale reply from appending to the cleared list, since a cancelled
        // AsyncTask skips onPostExecute and so also skips advancing LIMIT_FROM.
        if (myDownDB != null) myDownDB.cancel(true);
        ll_list.removeAllViews();
        LIMIT_FROM = 0;
        // The pull gesture already shows the indicator, so the new task must not set it again in
        // onPreExecute.
        onDown = false;
        myDownDB = new MyDownDB();
        myDownDB.execute(strUrl);
    }

    //Обработка системной кнопки Назад
    @Override
    public void onBackPressed() {
        // Order matters: an open navigation drawer closes first, then an open filter panel, and
        // only then does Back leave the activity.
        if (myMenu.result != null && myMenu.result.isDrawerOpen()) {
            myMenu.result.closeDrawer();
        } else if (viewFiltr == true) {
            filtr.startAnimation(animationFiltrOff);
        } else {
            super.onBackPressed();
        }
    }

    public void onFiltrDateFrom(View v) {
        if (getResources().getBoolean(R.bool.LOG_VIEW)) {
            Log.d(getString(R.string.MyLog), "Фильтр с");
        }
        // Picking a date only changes the Calendar; the request uses it after goFAB saves it.
        filtrDateFrom.setDate();
    }

    public void onFiltrDateTo(View v) {
        if (getResources().getBoolean(R.bool.LOG_VIEW)) {
            Log.d(getString(R.string.MyLog), "Фильтр до");
        }
        filtrDateTo.setDate();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_spisok, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_filtr:
                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                    Log.d(getString(R.string.MyLog), "menu_filtr");
                }
                // The same menu item opens the panel when hidden and closes it when shown.
                if (viewFiltr == false) {
                    filtr.startAnimation(animationFiltrOn);
                } else if (viewFiltr == true) {
                    filtr.startAnimation(animationFiltrOff);
                }
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    //    Загрузка страниц
    public void goFAB(View v) {
        //Скрываем клавиатуру
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        //Убираем фильтр
        filtr.startAnimation(animationFiltrOff);

        // текущий автомобиль
        myCarID = mSettings.getInt(getString(R.string.APP_PREFERENCES_GLOBAL_ID_CAR),-1);

        // Same reset as onRefresh, but onDown stays true so the new request shows the refresh
        // indicator itself.
        if (myDownDB != null) myDownDB.cancel(true);
        ll_list.removeAllViews();
        LIMIT_FROM = 0;
        onDown = true;

        // Saved before the task starts because onPreExecute reads the filter back from
        // SharedPreferences; apply updates the in-memory values at once, so the new task already
        // sees them.
        editor.putInt(getString(R.string.FILTR_ACTION_STATUS), FILTR_STATUS);
        editor.putLong(getString(R.string.FILTR_ACTION_TIME_FROM), filtrDateFrom.dateAndTime.getTimeInMillis());
        editor.putLong(getString(R.string.FILTR_ACTION_TIME_TO), filtrDateTo.dateAndTime.getTimeInMillis());
        editor.apply();

        myDownDB = new MyDownDB();
        myDownDB.execute(strUrl);
    }
    /**
     * One page request: the filter is read on the UI thread, the POST runs in the background, and
     * the reply is turned into list cards back on the UI thread.
     */
    private class MyDownDB extends AsyncTask<String, String, String> {
        /**
         * The string "null" marks that no reply body was read; onPostExecute skips parsing when it
         * is still this value.
         */
        String resultToDisplay = "null";
        /**
         * Stays null when the request fails, which leaves resultToDisplay unchanged.
         */
        InputStream in = null;
        /**
         * Saved status sent as "fstatus" for this request.
         */
        int fStatus = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // параметры фильтра для запроса
            filtrDateFromInt = (int)(mSettings.getLong(getString(R.string.FILTR_ACTION_TIME_FROM), mSettings.getLong(getString(R.string.APP_PREFERENCES_USER_DATEADD), 1000))/1000);
            // Milliseconds are divided by 1000 and cast to int seconds, so 86400000 ms becomes
            // 86400; if neither start date is saved, the 1000 ms default yields 1 second.
            filtrDateToInt = (int)(mSettings.getLong(getString(R.string.FILTR_ACTION_TIME_TO), Calendar.getInstance().getTimeInMillis())/1000);
            // The saved status is sent, so a radio choice not yet saved through goFAB stays in
            // FILTR_STATUS.
            fStatus = mSettings.getInt(getString(R.string.FILTR_ACTION_STATUS), 0);

            // Set on the UI thread before any background work so the scroll listener sees the task
            // as busy immediately.
            ACTIVE_DB = true;
            if (onDown == true) mSwipeRefreshLayout.setRefreshing(true);
        }

        @Override
        protected String doInBackground(String... params) {
            // Only the first URL argument is used.
            String destinationUrlStr = params[0];
            ToolPortConnect toolPortConnect = new ToolPortConnect();
            // When offline, the task returns the "null" marker without any network call and flags
            // the snackbar.
            if (toolPortConnect.isOnline()) {
                goAlterDialog = false;
            } else {
                goAlterDialog = true;
                return resultToDisplay;
            }
            URL destinationUrl;
            HttpURLConnection conn = null;
            try {
                destinationUrl = new URL(destinationUrlStr);
                if (getResources().getBoolean(R.bool.LOG_VIEW))
                    Log.d(getString(R.string.MyLog), "url = " + destinationUrl);
                conn = (HttpURLConnection) destinationUrl.openConnection();
                conn.setReadTimeout(READ_TIMEOUT);
                conn.setConnectTimeout(CONNECT_TIMEOUT);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                // The fields are form-encoded into a query string and written as the POST body,
                // not appended to the URL.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("limit_from", "" + LIMIT_FROM)
                        .appendQueryParameter("limit", "" + LIMIT_PERIOD)
                        .appendQueryParameter("fdatefrom", "" + filtrDateFromInt)
                        .appendQueryParameter("fdateto", "" + filtrDateToInt)
                        .appendQueryParameter("fstatus", "" + fStatus);
                String query = builder.build().getEncodedQuery();
                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                    Log.d(getString(R.string.MyLog), "query" + query);
                }
                // The body has to be written before the response stream is requested.
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                conn.connect();
                in = new BufferedInputStream(conn.getInputStream());
            } catch (Exception ex) {
                // Any failure while building, sending or opening the response flags the error and
                // leaves in null, so the result stays "null".
                goAlterDialog = true;
                if (getResources().getBoolean(R.bool.LOG_VIEW))
                    Log.d(getString(R.string.MyLog), "Exception");
            }
            //Вытянули данные
            if (in != null) {
                try {
                    // The whole body is read as one UTF-8 string; an IOException here leaves the
                    // "null" marker in place.
                    resultToDisplay = IOUtils.toString(in, "UTF-8");
                } catch (IOException e) {
                    if (getResources().getBoolean(R.bool.LOG_VIEW))
                        Log.d(getString(R.string.MyLog), "IOException");
                } finally {
                    IOUtils.closeQuietly(in);
                }
            }
            if (conn != null) conn.disconnect();
            return resultToDisplay;
        }

        @Override
        protected void onPostExecute(String json_str) {
            super.onPostExecute(json_str);
            // работаем с полученном JSON
            if (goAlterDialog == true) {
                new ToolSnackbarLong(context, ll_back, getString(R.string.error_connect_text), R.color.md_lime_500, R.color.text_dark_primary);
            }
            // The indicator is turned off whether or not the request succeeded, and onDown is
            // reset for later scroll loads.
            onDown = true;
            mSwipeRefreshLayout.setRefreshing(false);

            if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                Log.d(getString(R.string.MyLog), "resultToDisplay = " + resultToDisplay);
            }
            int otvet = 0;
            boolean loaded = false;
            // Nothing is parsed, loaded stays false and the offset is not advanced, so the next
            // trigger requests the same page again.
            if (resultToDisplay.equals("null")) {
            } else {
                try {
                    JSONObject dataJsonObj = null;
                    JSONObject jsonObject1 = null;
                    JSONObject jsonObject2 = null;
                    JSONObject item = null;
                    dataJsonObj = new JSONObject(json_str);
                    jsonObject1 = dataJsonObj.getJSONObject("data");
                    // In this reply format 0 means failure and brings up the error dialog, 1 means
                    // success with items; any other value displays nothing.
                    otvet = jsonObject1.getInt("error");
                    if (otvet == 0) {
                        jsonObject2 = dataJsonObj.getJSONObject("message");
                        ErrorCode = jsonObject2.getString("code");
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                        alertDialog.setTitle(getString(R.string.f_error))
                                .setMessage(getString(R.string.f_err_down) + "\n" + ErrorCode)
                                .setNegativeButton(getString(R.string.f_app_ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.cancel();
                                            }
                                        });
                        alertDialog.create().show();
                    } else if (otvet == 1) {
                        // The server's total replaces the initial 20 and bounds further scroll
                        // loads.
                        dbColl = jsonObject1.getInt("coll");
                        JSONArray jsonArrayItem = dataJsonObj.getJSONArray("item");
                        // Items are appended in array order. A missing key throws JSONException,
                        // which stops the loop, leaves cards already added in place and keeps
                        // loaded false.
                        for (int i = 0; i < jsonArrayItem.length(); i++) {
                            item = jsonArrayItem.getJSONObject(i);
                            iId = item.getInt("id");
                            iName = item.getString("name");
                            iDescription = item.getString("description");
                            iSrc = item.getString("imgsrc");
                            onBuildItem(iId, iName, iDescription, iSrc);
                        }
                    }
                    // Reached for error 0 too, so a reply reporting an error still moves the
                    // offset forward.
                    loaded = true;
                } catch (JSONException ex) {
                    if (getResources().getBoolean(R.bool.LOG_VIEW))
                        Log.d(getString(R.string.MyLog), "JSONException");
                }
            }

            if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                Log.d(getString(R.string.MyLog), "otvet = " + otvet);
            }

            // Cleared only here, so the scroll listener can start the next page only after this
            // reply has been handled.
            ACTIVE_DB = false;
            // The offset advances by LIMIT_PERIOD after every request whose response was read and
            // parsed, including ones that returned no items.
            if (loaded) LIMIT_FROM = LIMIT_FROM + LIMIT_PERIOD;
        }

    }

    /**
     * Inflates one card with ll_list as the parent for layout params but without attaching it,
     * fills it in, starts its image download, and appends it to the end of the list.
     */
    void onBuildItem(final int item_id, String item_name, String item_description, String item_src) {
        //Добываем ссылку на корневой шаблон
        View myrelative = LayoutInflater.from(context).inflate(R.layout.my_action_item, ll_list, false);
        TextView tv_name = (TextView) myrelative.findViewById(R.id.tv_name);
        TextView tv_pr_description = (TextView) myrelative.findViewById(R.id.tv_pr_description);
        ImageView iv_item = (ImageView) myrelative.findViewById(R.id.iv_item);
        // These locals shadow the activity fields of the same names and refer to the views inside
        // this card.
        Button but_go_action = (Button) myrelative.findViewById(R.id.but_go_action);
        RelativeLayout rl_pr_image = (RelativeLayout) myrelative.findViewById(R.id.rl_pr_image);

        tv_name.setText(item_name);
        tv_pr_description.setText(item_description);
        Point szPoint = new Point();
        display.getSize(szPoint);
        // высота картинки 16:9 от ширины экрана
        Double v = szPoint.x * 9 / 16 + 0.5;
        int rate = v.intValue();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, rate);
        // The sized image block is placed below the card's info block.
        params.addRule(RelativeLayout.BELOW, R.id.ll_info);
        rl_pr_image.setLayoutParams(params);
        ToolDownImagePRRelative toolDownImagePRLinear = new ToolDownImagePRRelative(iv_item, context, display);
        // The image address is the SITE_URL_ACTIONS string resource followed by the item's imgsrc.
        toolDownImagePRLinear.execute(getString(R.string.SITE_URL_ACTIONS)+item_src);
        // The item id is kept in the button's tag; the click reads it back, parses it as an int,
        // and passes it to ActionGiftOne under the ITEM_ID extra.
        but_go_action.setTag(R.integer.f_tag_item_id, item_id);
        but_go_action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent_action_one;
                intent_action_one = new Intent(context, ActionGiftOne.class);
                intent_action_one.putExtra(getString(R.string.ITEM_ID), Integer.parseInt(v.getTag(R.integer.f_tag_item_id).toString()));
                startActivity(intent_action_one);
            }
        });

        ll_list.addView(myrelative);
    }
}
