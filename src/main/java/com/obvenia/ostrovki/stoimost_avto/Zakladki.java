/*
 * Shows the user's bookmarks as a list fetched from the site by POST, page by page, with a
 * date-range filter panel, pull-to-refresh, a rating panel and deletion from a per-item popup
 * menu. MyDownDB posts the user id, offset, page size and filter period in seconds, then inflates
 * one card per returned item of type 1 through onBuildItemPR. A scroll listener starts the next
 * page when the bottom of the list comes near; LIMIT_FROM, dbColl and ACTIVE_DB are the state it
 * shares with MyDownDB. Swipe refresh and the filter button cancel the running load, clear the
 * list and reset the offset before starting a new task. MyItemDelete posts the chosen item's id
 * and, on success, removes its card and moves the offset back by one.
 */
package com.obvenia.ostrovki.stoimost_avto;

import android.content.ActivityNotFoundException;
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
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Zakladki extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener{

    /**
     * Both values are in milliseconds and go to HttpURLConnection in the two tasks, so a silent
     * server can hold a task for up to five minutes while connecting and five more while reading.
     */
    private static final int CONNECT_TIMEOUT = 300000; // 5 минут
    private static final int READ_TIMEOUT = 300000;

    //рейтиг
    private static final long GO_RATE = 20;
    /**
     * The rating panel and its two buttons; both buttons hide it through aRateOff, whose listener
     * sets it GONE at the end of the animation.
     */
    RelativeLayout rl_rate;
    Button bt_rate_off;
    Button bt_rate_on;
    Animation aRateOn;
    Animation aRateOff;

    Display display;

    /**
     * Filled from message.code when the server answers with error 0, then shown in the error
     * dialog of either task.
     */
    String ErrorCode; //код ошибки

    Toolbar toolbar = null;
    Context context; // переменная для хранения контекста

    /**
     * The navigation drawer wrapper; onBackPressed checks its result field first and closes the
     * drawer if it is open.
     */
    ToolMenu myMenu;
    private SharedPreferences mSettings;
    SharedPreferences.Editor editor;

    SwipeRefreshLayout mSwipeRefreshLayout;
    ToolSnackbar mSnackbar;

    //интернет
    MyItemDelete myItemDelete;
    /**
     * Set in doInBackground of either task (true when offline or when the request throws) and read
     * in onPostExecute to decide whether to show the connection snackbar.
     */
    Boolean goAlterDialog = false;
    
    //просмотр фильтра
    Animation animationFiltrOn;
    Animation animationFiltrOff;
    /**
     * The filter panel; it is shown and hidden only by starting animationFiltrOn or
     * animationFiltrOff, whose listeners change its visibility and viewFiltr.
     */
    RelativeLayout filtr; //видимость фильтра

    /**
     * Date pickers bound to the two filter text views; their calendars hold the chosen period in
     * milliseconds until goFAB writes them to preferences.
     */
    ToolDataDoSet filtrDateFrom;
    ToolDataDoSet filtrDateTo;

    //parameters
    Boolean viewFiltr = false;

    MyDownDB myDownDB;
    /**
     * When true, onPreExecute of a task turns the refresh spinner on itself; onRefresh sets it
     * false because the swipe gesture already shows the spinner, and each onPostExecute sets it
     * back to true.
     */
    Boolean onDown = true;

    FloatingActionButton fab;
    LinearLayout ll_back;
    LinearLayout ll_list;
    ScrollView scroll_list;

    float scale = 0;

    /**
     * The user id from preferences, -1 when none is stored; it is sent as my_id and re-read before
     * each reload.
     */
    int myID = 0;

    /////// постраничная загрузка с бд ///////
    final int LIMIT_PERIOD = 15; //считываем страницами по n-е количество элементов
    /**
     * Distance in pixels from the bottom of the list content at which the scroll listener asks for
     * the next page.
     */
    final int PROCENT_DOWNLOAD = 450; //начало подгрузки отступ
    /**
     * Total number of items the server reports in data.coll; paging stops once LIMIT_FROM reaches
     * it. The starting value lets the first scroll check pass before any answer has arrived.
     */
    int dbColl = 20; //общее количество полученных элементов
    /**
     * The offset sent as limit_from. It goes back to 0 on a full reload and grows by LIMIT_PERIOD
     * when a page request succeeds.
     */
    int LIMIT_FROM = 0; //начальная подгрузка
    /**
     * Reset to 1 on each reload together with LIMIT_FROM.
     */
    int LIMIT_STRANICA = 1;

    /**
     * True from onPreExecute to onPostExecute of MyDownDB, so scrolling does not start a second
     * page request while one is running.
     */
    Boolean ACTIVE_DB = false;

    TextView tv_filtr_date_from;
    TextView tv_filtr_date_to;

    /**
     * Endpoints for the list and for deleting one item; the first is passed to every MyDownDB, the
     * second to every MyItemDelete.
     */
    String strUrl = ToolVars.SITE_URL + "/php/m/v3.0/zakladka_list";
    String strUrlDelete = ToolVars.SITE_URL + "/php/m/v3.0/zakladka_delete";

    TypedValue outValue;

    /**
     * menuId and ItemID hold the item whose popup menu was opened last. MyItemDelete copies both
     * when it is created, so each delete keeps the item it was started for.
     */
    int menuId = -1; //определяем какое меню нажато
    View ItemID = null;

    /**
     * The filter period in seconds, computed from preferences in MyDownDB.onPreExecute and sent as
     * fdatefrom and fdateto.
     */
    int filtrDateFromInt = 0;
    int filtrDateToInt = 0;

    boolean userRate = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or they return null.
        setContentView(R.layout.zakladki);

        animationFiltrOn = AnimationUtils.loadAnimation(this, R.anim.filtr_on);
        animationFiltrOff = AnimationUtils.loadAnimation(this, R.anim.filtr_off);

        // One private preferences file holds the user id, the rating flag and the saved filter
        // period; editor writes to it with apply, which does not block the UI thread.
        mSettings = getSharedPreferences(getString(R.string.APP_PREFERENCES), MODE_PRIVATE);
        editor = mSettings.edit();

        //глобальная ID
        myID = mSettings.getInt(getString(R.string.APP_PREFERENCES_GLOBAL_ID), -1);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //кнопка назад в тулбаре
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setBackgroundColor(0xFF2196F3);

        // получение контекста
        context = this;

        //это экранные модули
        display = getWindowManager().getDefaultDisplay();

        //меню
        myMenu = new ToolMenu(toolbar, savedInstanceState, context);
        // Builds the drawer menu on the toolbar; it needs the toolbar set as the action bar first.
        myMenu.onCreateMenu();

        //The main element to capture the gesture screen refresh
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.myrefresh);
        // The activity itself is the listener, so a swipe-down calls onRefresh.
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(
                R.color.blue,
                R.color.green,
                R.color.fiolet,
                R.color.red);

        filtr = (RelativeLayout) findViewById(R.id.filtr); //фильтр

        fab = (FloatingActionButton) findViewById(R.id.fab);

        //объявляем лайоновт
        ll_back = (LinearLayout) findViewById(R.id.ll_back);
        ll_list = (LinearLayout) findViewById(R.id.ll_list);
        scroll_list = (ScrollView)findViewById(R.id.scroll_list);
        
        tv_filtr_date_from = (TextView)findViewById(R.id.tv_filtr_date_from);
        tv_filtr_date_to = (TextView)findViewById(R.id.tv_filtr_date_to);

        rl_rate = (RelativeLayout)findViewById(R.id.rl_rate);
        bt_rate_off = (Button)findViewById(R.id.bt_rate_off);
        bt_rate_on = (Button)findViewById(R.id.bt_rate_on);

        aRateOn = AnimationUtils.loadAnimation(this, R.anim.rate_on);
        aRateOff = AnimationUtils.loadAnimation(this, R.anim.rate_off);


        // Dismiss only: the panel animates out and the rating flag in preferences is left
        // unchanged.
        bt_rate_off.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rl_rate.startAnimation(aRateOff);
            }
        });

        // Accept: hides the panel, stores false under APP_USER_RATE_ON, then opens the app's store
        // page.
        bt_rate_on.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rl_rate.startAnimation(aRateOff);

                editor.putBoolean(getString(R.string.APP_USER_RATE_ON), false);
                editor.apply();

                //конкретное перенаправление в play market
                String appPackageName = getPackageName();
                try {
                    // The market scheme is tried first; if no app handles it,
                    // ActivityNotFoundException sends the user to the store web page instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });

        // userRate goes true as soon as the show animation starts, so a back press during the
        // animation already hides the panel.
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

        // The panel is set GONE only when the hide animation ends, so it stays visible while it
        // animates out.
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

        // Each picker writes the chosen date into its own text view.
        filtrDateFrom = new ToolDataDoSet(context, tv_filtr_date_from);
        filtrDateTo = new ToolDataDoSet(context, tv_filtr_date_to);

        // The saved period in epoch milliseconds is loaded into the pickers' calendars; the
        // literals are the defaults when nothing is saved yet, and MyDownDB.onPreExecute uses the
        // same defaults.
        filtrDateFrom.dateAndTime.setTimeInMillis(mSettings.getLong(getString(R.string.FILTR_ZAKLADKI_PERIOD_FROM), 1262304000000L)); //01.01.2010
        filtrDateTo.dateAndTime.setTimeInMillis(mSettings.getLong(getString(R.string.FILTR_ZAKLADRI_PERIOD_TO), 1924991940000L)); //31.12.2030

        // Called after the calendars are loaded, so the pickers start from the restored period.
        filtrDateFrom.setInitialDateTime();
        filtrDateTo.setInitialDateTime();

        if (getResources().getBoolean(R.bool.LOG_VIEW))
            Log.d(getString(R.string.MyLog), "mSettings.getLong(getString(R.string.APP_PREFERENCES_USER_DATEADD) = " +
                    mSettings.getLong(getString(R.string.APP_PREFERENCES_USER_DATEADD),0));


        ////////////////////////////////////////////////////////////////////////////////////////////
        animationFiltrOn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The panel is made visible when the show animation starts, so the animation can
                // be seen; viewFiltr goes true at the same moment, so back and the menu item treat
                // it as open.
                filtr.setVisibility(View.VISIBLE);
                viewFiltr = true;
                if (getResources().getBoolean(R.bool.LOG_VIEW))
                    Log.d(getString(R.string.MyLog), "onAnimationStart");

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (getResources().getBoolean(R.bool.LOG_VIEW))
                    Log.d(getString(R.string.MyLog), "onAnimationEnd");

                // Once the panel is fully shown the toolbar switches to the filter title and the
                // apply button appears.
                toolbar.setTitle(getString(R.string.f_myfiltr));
                fab.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                if (getResources().getBoolean(R.bool.LOG_VIEW))
                    Log.d(getString(R.string.MyLog), "onAnimationRepeat");
            }
        });
    ////////////////////////////////////////////////////////////////////////////////////////////////
        animationFiltrOff.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (getResources().getBoolean(R.bool.LOG_VIEW))
                    Log.d(getString(R.string.MyLog), "OFFonAnimationStart");

                // The apply button is hidden as soon as hiding starts, so it cannot be pressed
                // while the panel animates out.
                fab.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // viewFiltr goes false only after the hide animation ends, so until then back and
                // the menu item still see the panel as open.
                toolbar.setTitle(getString(R.string.f_menu_zakladki));
                filtr.setVisibility(View.GONE);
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

        //запускаем счиутвание с базы
        myDownDB = new MyDownDB();
        // First page request: LIMIT_FROM is 0 and onDown is true, so this task turns the spinner
        // on itself.
        myDownDB.execute(strUrl);

        // Runs on every scroll change and starts the next page when the bottom is near; ACTIVE_DB
        // prevents several tasks for one approach to the bottom.
        scroll_list.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {

                int scrollY = scroll_list.getScrollY(); // For ScrollView

                int scrollViewHeight = scroll_list.getHeight();
                // Height of the ScrollView's single child, that is, the full list content, not
                // only the visible part.
                int scrollViewMeasHeight = scroll_list.getChildAt(0).getHeight();

                // Pixels of content left below the visible area. Example: content 3000, view 1800,
                // scrollY 800 gives 3000 - 2600 = 400.
                int lastY = scrollViewMeasHeight - (scrollY + scrollViewHeight);

                // With 400 pixels left (not above 450), no load running and LIMIT_FROM 15 below
                // dbColl 40, a new MyDownDB is started; once LIMIT_FROM reaches dbColl, scrolling
                // starts no more loads.
                if(!ACTIVE_DB && lastY <= PROCENT_DOWNLOAD && LIMIT_FROM < dbColl) {
                    myDownDB = new MyDownDB();
                    myDownDB.execute(strUrl);
                }
            }
        });
    }

    //выбор даты на фильтре
    public void onFiltrDateFrom (View v){
        // Public with a View parameter, the form a layout onClick attribute calls; it only opens
        // the picker, and the choice is not used for loading until goFAB saves it.
        if (getResources().getBoolean(R.bool.LOG_VIEW))
            Log.d(getString(R.string.MyLog), "Фильтр с");

        filtrDateFrom.setDate();
    }

    //выбор даты на фильтре
    public void onFiltrDateTo (View v){
        if (getResources().getBoolean(R.bool.LOG_VIEW))
            Log.d(getString(R.string.MyLog), "Фильтр до");

        // Opens the picker for the end of the period; like the start date, it is used only after
        // goFAB saves it.
        filtrDateTo.setDate();
    }

    //обновление
    @Override
    public void onRefresh() {
        //глобальная ID
        myID = mSettings.getInt(getString(R.string.APP_PREFERENCES_GLOBAL_ID), -1);

        //объект класса создается всегда заново
        if (myDownDB != null) myDownDB.cancel(true);
        // A running load is cancelled first, so a late page cannot add cards to the cleared list.
        ll_list.removeAllViews();
        // The offset goes back to 0 so the new request starts from the first item.
        LIMIT_FROM = 0; //обнуление старта
        LIMIT_STRANICA = 1; //обновление страницы
        // The swipe gesture already shows the spinner, so the new task must not turn it on again;
        // its onPostExecute turns it off.
        onDown =false;
        //запускаем счиутвание с базы
        myDownDB = new MyDownDB();
        myDownDB.execute(strUrl);
    }

    @Override
    public void onBackPressed() {
        // Back closes, in this order, an open drawer, the filter panel, then the rating panel, and
        // only leaves the activity when none of them is open.
        if (myMenu.result != null && myMenu.result.isDrawerOpen()) {
            myMenu.result.closeDrawer();
        }else if(viewFiltr){
            filtr.startAnimation(animationFiltrOff);
        }else if(userRate){
            rl_rate.startAnimation(aRateOff);
        }else{
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_spisok, menu);
        // Returning true shows menu_spisok, which holds the filter toggle handled below.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id){
            case R.id.menu_filtr:
                if (getResources().getBoolean(R.bool.LOG_VIEW))
                    Log.d(getString(R.string.MyLog), "menu_filtr");

                // The toggle follows viewFiltr, which changes at the start of showing and at the
                // end of hiding.
                if(!viewFiltr) {
                    filtr.startAnimation(animationFiltrOn);
                }else  if(viewFiltr) {
                    filtr.startAnimation(animationFiltrOff);
                }
                return true;

            default:
                // Any other item, such as the toolbar home button, goes to the default handling.
                return super.onOptionsItemSelected(item);
        }
    }


    //оьновление по FAB (кнопка)
    public void goFAB(View v){
        // Apply button of the filter: hides the panel and reloads from the first item with the new
        // period.
        filtr.startAnimation(animationFiltrOff);

        //глобальная ID
        myID = mSettings.getInt(getString(R.string.APP_PREFERENCES_GLOBAL_ID), -1);

        //объект класса создается всегда заново
        if (myDownDB != null) myDownDB.cancel(true);
        ll_list.removeAllViews();
        LIMIT_FROM = 0; //обнуление старта
        LIMIT_STRANICA = 1; //обновление страницы
        onDown =true;

        // The pickers' values must be written before the task starts, because
        // MyDownDB.onPreExecute reads the period from preferences, not from the pickers.
        editor.putLong(getString(R.string.FILTR_ZAKLADKI_PERIOD_FROM), filtrDateFrom.dateAndTime.getTimeInMillis());
        editor.putLong(getString(R.string.FILTR_ZAKLADRI_PERIOD_TO), filtrDateTo.dateAndTime.getTimeInMillis());
        editor.apply();

        //запускаем счиутвание с базы
        myDownDB = new MyDownDB();
        // onDown is true here, so this task turns the spinner on itself.
        myDownDB.execute(strUrl);

    }

    //// ДОБАВЛЕНИЕ ЭЛЕМЕНТОВ// ДОБАВЛЕНИЕ ЭЛЕМЕНТОВ// ДОБАВЛЕНИЕ ЭЛЕМЕНТОВ// ДОБАВЛЕНИЕ ЭЛЕМЕНТОВ// ДОБАВЛЕНИЕ ЭЛЕМЕНТОВ// ДОБАВЛЕНИЕ ЭЛЕМЕНТОВ
    void onBuildItemPR (int id_item, String name, String description, String img_url, String pr_url){
        //инфлейтер
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with ll_list as parent for its layout params but not attached; the card is
        // added to ll_list only at the end of this method, once its listeners are set.
        View view = inflater.inflate(R.layout.zakladka_pr_item, ll_list, false);

        RelativeLayout ll_click = (RelativeLayout)view.findViewById(R.id.ll_click);

        ImageView iv_menu = (ImageView)view.findViewById(R.id.iv_menu);

        ImageView iv_item_pr = (ImageView)view.findViewById(R.id.iv_item_pr);
        TextView tv_name = (TextView)view.findViewById(R.id.tv_name);
        TextView tv_pr_description= (TextView)view.findViewById(R.id.tv_pr_description);
        Button bt_see = (Button)view.findViewById(R.id.bt_see);

        RelativeLayout rl_pr_image = (RelativeLayout)view.findViewById(R.id.rl_pr_image);

        // Called only from MyDownDB.onPostExecute, which runs on the UI thread, so the views can
        // be changed here.
        tv_name.setText(name);
        tv_pr_description.setText(description);

        //размеры экрана
        Point size = new Point();;
        // Current display size in pixels; only the width is used.
        display.getSize(size);

        // высота картинки в пропорции 16:9 от ширины экрана
        double resized_y = ( size.x * 9 / 16 );
        // The image box is 9/16 of the screen width tall. The product is divided as an int before
        // the cast, so a width of 1080 gives 9720 / 16 = 607 pixels.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int)(resized_y+0.5) );

        // The rule keeps the image below the info block once the new params replace the ones from
        // the layout.
        params.addRule(RelativeLayout.BELOW, R.id.ll_info);
        rl_pr_image.setLayoutParams(params);

        //загрузка картинки
        ToolDownImagePRRelative downImage = new ToolDownImagePRRelative(iv_item_pr, context, display);
        // The image path from the server is appended to the ads site URL and loaded in the
        // background into iv_item_pr.
        downImage.execute(getString(R.string.SITE_URL_ADS) + img_url);

        // The link is stored on the button as a tag, so the click handler reads it from the
        // clicked view instead of from a captured variable.
        bt_see.setTag(R.integer.f_menu_url, pr_url);
        bt_see.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the item's link in whatever app handles ACTION_VIEW for that URI.
                String url_zakladka = v.getTag(R.integer.f_menu_url).toString();

                Uri address = Uri.parse(url_zakladka);
                Intent openlink = new Intent(Intent.ACTION_VIEW, address);
                startActivity(openlink);

            }
        });

        // Tapping anywhere on the card opens the same link as the button.
        ll_click.setTag(R.integer.f_menu_url, pr_url);
        ll_click.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url_zakladka = v.getTag(R.integer.f_menu_url).toString();

                Uri address = Uri.parse(url_zakladka);
                Intent openlink = new Intent(Intent.ACTION_VIEW, address);
                startActivity(openlink);
            }
        });

        // The item's server id is stored on the menu icon and parsed back when the icon is
        // clicked.
        iv_menu.setTag(R.integer.f_tag_item_id, Integer.valueOf(id_item));
        iv_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                //создаем меню
                menuId = Integer.parseInt(v.getTag(R.integer.f_tag_item_id).toString());
                //получение полей
                // Three getParent() steps must lead to the root view that was added to ll_list, or
                // a later removeView finds nothing to remove. This depends on the nesting in
                // zakladka_pr_item.
                ItemID = (View)v.getParent().getParent().getParent();
                // The popup is anchored to the clicked icon; menuId and ItemID are set just
                // before, so a delete started from this popup uses this card.
                PopupMenu popup = new PopupMenu(context, v);
                //надуваем данными
                popup.inflate(R.menu.context_menu_zakladki);
                //клик по пункту
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        int id_menu = item.getItemId();

                        switch (id_menu){
                            case R.id.delete:
                                if (getResources().getBoolean(R.bool.LOG_VIEW))
                                    Log.d(getString(R.string.MyLog), "Удалить через меню");

                                // A new task for each delete; it copies menuId and ItemID into its
                                // own fields when it is created.
                                myItemDelete = new MyItemDelete();
                                myItemDelete.execute(strUrlDelete);

                                return true;
                            default:
                                return false;
                        }
                    }
                });
                //закрытие
                popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
                    public void onDismiss(PopupMenu menu) {

                    }
                });
                //показываем
                popup.show();

            }
        });
        //добавляем сгенерированную вюшку
        ll_list.addView(view);

    }

    ////ИНТЕРНЕТ//// ИНТЕРНЕТ//// ИНТЕРНЕТ//// ИНТЕРНЕТ//// ИНТЕРНЕТ//// ИНТЕРНЕТ//// ИНТЕРНЕТ//// ИНТЕРНЕТ
    //обмен с сервером АСИНХРОННЫЙ
    private class MyItemDelete extends AsyncTask<String, String, String> {

        /**
         * The string "null" is the marker for no response: it stays unless a body is read, and
         * onPostExecute skips parsing when it sees it.
         */
        String resultToDisplay = "null";
        /**
         * Copied when the task object is built, so a later popup that changes menuId or ItemID
         * does not change which item this task deletes.
         */
        int deleteId = menuId;
        View deleteView = ItemID;

        @Override
        protected void onPreExecute() {
            // Shows the refresh spinner unless a swipe has just set onDown to false.
            super.onPreExecute();
            //ТУТ Я ОБЬЯВЛЯЮ ПРОГРЕССБАР
            if (onDown)
                mSwipeRefreshLayout.setRefreshing(true);
        }

        @Override
        protected String doInBackground(String... params) {

            //ТУТ КОД СКАЧИВАНИЯ НА ДРУГОМ ПОТОКЕ
            //ЧТОБЫ НЕ ЗАМОРАЖИВАТЬ ПОТОК АКТИВИТИ
            String urlString = params[0]; // URL to call
            InputStream in = null;
            HttpURLConnection conn = null;

            ToolPortConnect portConnect = new ToolPortConnect();

            // When offline, no request is made and the marker "null" goes to onPostExecute with
            // goAlterDialog set.
            if (!portConnect.isOnline()) {
                goAlterDialog = true;
                return resultToDisplay;
            }else {
                goAlterDialog = false;
            }

            // HTTP POST
            try {
                // Any exception from here until the response stream is opened sets goAlterDialog
                // and leaves in null, so the task returns "null".
                URL myUrl = new URL(urlString);
                if (getResources().getBoolean(R.bool.LOG_VIEW))
                    Log.d(getString(R.string.MyLog), "url = " + myUrl);
                /////////////////
                conn = (HttpURLConnection) myUrl.openConnection();
                conn.setReadTimeout(READ_TIMEOUT);
                conn.setConnectTimeout(CONNECT_TIMEOUT);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // The form body has one field, id_item, URL-encoded by Uri.Builder.
                String query = new Uri.Builder()

                        .appendQueryParameter("id_item", deleteId + "")
                        .build()
                        .getEncodedQuery();

                //transfer into the binary data stream
                OutputStream os = conn.getOutputStream();
                // The body is written as UTF-8 and the streams closed before the response is read.
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));

                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                // The connection is already open after getOutputStream, so this call does nothing
                // more; getInputStream sends the request and waits for the answer.
                conn.connect();

                in = new BufferedInputStream(conn.getInputStream());

            } catch (Exception e) {
                goAlterDialog = true;
                if (getResources().getBoolean(R.bool.LOG_VIEW))
                    Log.d(getString(R.string.MyLog), "Exception");
            }

            // The whole response body is read as one UTF-8 string; on an IOException the string
            // keeps its value "null".
            if (in != null){
                try {
                    resultToDisplay = IOUtils.toString(in, "UTF-8");
                } catch (IOException e) {
                    if (getResources().getBoolean(R.bool.LOG_VIEW))
                        Log.d(getString(R.string.MyLog), "IOException");
                } finally {
                    IOUtils.closeQuietly(in);
                }
            }
            // The connection is released after the body is read or after a failure.
            if (conn != null)
                conn.disconnect();

            return resultToDisplay;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            //Если интернета нет выет всплывашку
            if (goAlterDialog) { //выставлется в doInBackground
                // The connection error text is shown on ll_back with a long snackbar whenever
                // doInBackground set the flag.
                ToolSnackbarLong mySnackbar = new ToolSnackbarLong(
                        context, ll_back, getString(R.string.error_connect_text),
                        R.color.md_lime_500, R.color.text_dark_primary
                );
            }
            // Resets the flag so the next task shows the spinner again.
            onDown = true;

            // Turns the spinner off on success and on failure, including when a swipe turned it
            // on.
            mSwipeRefreshLayout.setRefreshing(false);

            if (getResources().getBoolean(R.bool.LOG_VIEW))
                Log.d(getString(R.string.MyLog), "resultToDisplay = " + resultToDisplay);

            //играем с ответом в понятный формат json
            int otvet = 0; // внутренний 0 - ошибка, 1 - все ок
            // The "null" marker means no response, so nothing is parsed and otvet stays 0.
            if (!resultToDisplay.equals("null")) {
                try {
                    // Expected shape: data.error is 0 or 1, message.code is read only when error
                    // is 0; a missing key or malformed JSON is caught below and only logged.
                    JSONObject jObjectZero = new JSONObject(result);
                    //парсим его конкретно
                    JSONObject jObject = jObjectZero.getJSONObject("data");
                    // With error 0 a dialog shows the server's error code; with error 1 the card
                    // is removed; any other value does nothing.
                    otvet = jObject.getInt("error");

                    if (otvet == 0) {
                        JSONObject jObjectItem = jObjectZero.getJSONObject("message");
                        ErrorCode = jObjectItem.getString("code");

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(getString(R.string.f_error))
                                .setMessage(getString(R.string.f_err_down) + "\n" + ErrorCode)
                                .setNegativeButton(getString(R.string.f_app_ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                // если хочуи закрыть, то убиваем
                                                dialog.cancel();
                                            }
                                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }else if (otvet == 1){
                        //удаляем эелемент
                        if (ll_list.indexOfChild(deleteView) >= 0)
                            LIMIT_FROM--;
                        // The offset was lowered above only when the card is still in the list, so
                        // a card that is already gone is not counted twice; removeView itself does
                        // nothing if the view is absent.
                        ll_list.removeView(deleteView);

                        // Shows the message stored under f_plan_err_del on ll_back in green.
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

    //обмен с сервером АСИНХРОННЫЙ
    private class MyDownDB extends AsyncTask<String, String, String> {

        /**
         * Same "null" marker as in MyItemDelete; an IOException while reading sets it back
         * explicitly.
         */
        String resultToDisplay = "null";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The saved period in milliseconds is divided by 1000 to get seconds for the server,
            // with the same defaults as onCreate.
            filtrDateFromInt = (int) (mSettings.getLong(getString(R.string.FILTR_ZAKLADKI_PERIOD_FROM), 1262304000000L)/1000);
            filtrDateToInt = (int) (mSettings.getLong(getString(R.string.FILTR_ZAKLADRI_PERIOD_TO), 1924991940000L)/1000);

            if (getResources().getBoolean(R.bool.LOG_VIEW))
                Log.d(getString(R.string.MyLog), "filtrDateFromInt " + filtrDateFromInt);
            if (getResources().getBoolean(R.bool.LOG_VIEW))
                Log.d(getString(R.string.MyLog), "filtrDateToInt " + filtrDateToInt);

            // Set before the request starts so the scroll listener does not start another page;
            // onPostExecute clears it.
            ACTIVE_DB =true;
            //ТУТ Я ОБЬЯВЛЯЮ ПРОГРЕССБАР
            if (onDown)
                mSwipeRefreshLayout.setRefreshing(true);
        }

        @Override
        protected String doInBackground(String... params) {

            //ТУТ КОД СКАЧИВАНИЯ НА ДРУГОМ ПОТОКЕ
            //ЧТОБЫ НЕ ЗАМОРАЖИВАТЬ ПОТОК АКТИВИТИ
            String urlString = params[0]; // URL to call
            InputStream in = null;
            HttpURLConnection conn = null;

            ToolPortConnect portConnect = new ToolPortConnect();

            // When offline, a new "null" string is returned directly and goAlterDialog is set for
            // onPostExecute.
            if (!portConnect.isOnline()) {
                String err = "null";
                goAlterDialog = true;
                return err;
            }else {
                goAlterDialog = false;
            }

            // HTTP POST
            try {
                URL myUrl = new URL(urlString);
                if (getResources().getBoolean(R.bool.LOG_VIEW))
                    Log.d(getString(R.string.MyLog), "url = " + myUrl);
                /////////////////
                conn = (HttpURLConnection) myUrl.openConnection();
                conn.setReadTimeout(READ_TIMEOUT);
                conn.setConnectTimeout(CONNECT_TIMEOUT);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // Form body: my_id, the offset limit_from, the page size limit and the period
                // fdatefrom/fdateto in seconds. Example: the second page sends
                // limit_from=15&limit=15.
                String query = new Uri.Builder()

                        .appendQueryParameter("my_id", myID + "")
                        .appendQueryParameter("limit_from", LIMIT_FROM + "")
                        .appendQueryParameter("limit", LIMIT_PERIOD + "")
                        .appendQueryParameter("fdatefrom", filtrDateFromInt + "")
                        .appendQueryParameter("fdateto", filtrDateToInt + "")

                        .build()
                        .getEncodedQuery();

                if (getResources().getBoolean(R.bool.LOG_VIEW))
                    Log.d(getString(R.string.MyLog), "query" + query);

                //transfer into the binary data stream
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));

                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                conn.connect();

                in = new BufferedInputStream(conn.getInputStream());

            } catch (Exception e) {
                goAlterDialog = true;
                if (getResources().getBoolean(R.bool.LOG_VIEW))
                    Log.d(getString(R.string.MyLog), "Exception");
            }

            if (in != null){
                try {
                    resultToDisplay = IOUtils.toString(in, "UTF-8");
                } catch (IOException e) {
                    if (getResources().getBoolean(R.bool.LOG_VIEW))
                        Log.d(getString(R.string.MyLog), "IOException");
                    // A partly read body is discarded, so onPostExecute sees the marker and parses
                    // nothing.
                    resultToDisplay = "null";
                } finally {
                    IOUtils.closeQuietly(in);
                }
            }
            if (conn != null)
                conn.disconnect();

            return resultToDisplay;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            //Если интернета нет выет всплывашку
            if (goAlterDialog) { //выставлется в doInBackground
                ToolSnackbarLong mySnackbar = new ToolSnackbarLong(
                        context, ll_back, getString(R.string.error_connect_text),
                        R.color.md_lime_500, R.color.text_dark_primary
                );
            }
            // Resets the flag so the next task shows the spinner again.
            onDown = true;

            mSwipeRefreshLayout.setRefreshing(false);
            if (getResources().getBoolean(R.bool.LOG_VIEW))
                Log.d(getString(R.string.MyLog), "resultToDisplay = " + result);

            //играем с ответом в понятный формат json
            int otvet = 0; // внутренний 0 - ошибка, 1 - все ок
            // Without a response nothing is parsed and otvet stays 0, so the offset below does not
            // move and the same page is asked for on the next scroll.
            if (!result.equals("null")) {
                try {

                    JSONObject jObjectZero = new JSONObject(result);
                    //парсим его конкретно
                    JSONObject jObject = jObjectZero.getJSONObject("data");
                    otvet = jObject.getInt("error");

                    if (otvet == 0) {
                        if (getResources().getBoolean(R.bool.LOG_VIEW))
                            Log.d(getString(R.string.MyLog), "3");
                        JSONObject jObjectItem = jObjectZero.getJSONObject("message");
                        ErrorCode = jObjectItem.getString("code");

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(getString(R.string.f_error))
                                .setMessage(getString(R.string.f_err_down) + "\n" + ErrorCode)
                                .setNegativeButton(getString(R.string.f_app_ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                // если хочуи закрыть, то убиваем
                                                dialog.cancel();
                                            }
                                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    } else if (otvet == 1) {
                        // The reported total replaces dbColl; the scroll listener stops loading
                        // once LIMIT_FROM reaches it.
                        dbColl = jObject.getInt("coll"); //всего элементов
                        ////////////////////////////////////////////////////////////////////////////
                        //извлекаем массив элементов
                        JSONArray jObjectList = jObjectZero.getJSONArray("item");
                        // Cards are appended in the order of the array, below those already in
                        // ll_list.
                        for (int i = 0; i< jObjectList.length(); i++) {
                            JSONObject jObjectItem = jObjectList.getJSONObject(i);

                            // Only items whose iZakladkaType is 1 become cards; other items are
                            // skipped, but the offset still moves by a full page.
                            if (jObjectItem.getInt("iZakladkaType") == 1) {
                                int itemId = jObjectItem.getInt("iId");
                                String itemName = jObjectItem.getString("iName");
                                String itemDescription = jObjectItem.getString("iDescription");
                                String itemImgUrl = jObjectItem.getString("iImgUrl");
                                String itemPrUrl = jObjectItem.getString("iPrUrl");
                                if (getResources().getBoolean(R.bool.LOG_VIEW))
                                    Log.d(getString(R.string.MyLog), "1");
                                // Each card is built and added to ll_list inside the loop, so a
                                // JSONException on a later item leaves the earlier cards shown and
                                // the offset unchanged.
                                onBuildItemPR(
                                        itemId,
                                        itemName,
                                        itemDescription,
                                        itemImgUrl,
                                        itemPrUrl
                                );
                                if (getResources().getBoolean(R.bool.LOG_VIEW))
                                    Log.d(getString(R.string.MyLog), "2");
                            }
                        }

                    }

                } catch (JSONException e) {
                    if (getResources().getBoolean(R.bool.LOG_VIEW))
                        Log.d(getString(R.string.MyLog), "JSONException");

                }

            }

            if (getResources().getBoolean(R.bool.LOG_VIEW))
                Log.d(getString(R.string.MyLog), "otvet = " + otvet);

            ACTIVE_DB = false;
            // This moves the offset one page on when a page loaded, and ACTIVE_DB is cleared just
            // before so the scroll listener can ask for the next page.
            if (otvet == 1)
                LIMIT_FROM += LIMIT_PERIOD;
        }
    }
}
