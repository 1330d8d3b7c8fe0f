/*
 * Shows, for one barcode, the users' rating summary and a paged list of their comments, both
 * fetched by form-encoded POST requests to the server. onCreate either opens the search panel,
 * blocking loads until the user searches, or calls onLoadDb straight away; pull-to-refresh and the
 * search button also call onLoadDb. onLoadDb resets the paging state and starts two AsyncTasks:
 * MyUserRating fills the average, the total and five scaled bars, and MyUserRatingComment appends
 * one row per comment through onBuildItem. Rows are handed over through the rUser, rUserRate,
 * rUserRateTime and rUserComment fields, and ACTIVE_DB, LIMIT_FROM and iColl decide when the
 * scroll listener may fetch the next page. A barcode read by the scanner activity comes back
 * through the static SCANER_BARCODE_STR and is put into the search field in onRestart.
 */
package com.obvenia.ostrovki.stoimost_avto;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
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
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the SwipeRefreshLayout listener, so a pull-down gesture calls onRefresh, which
 * reloads everything from the first page.
 */
public class UserRatingsComments extends AppCompatActivity implements
        SwipeRefreshLayout.OnRefreshListener{

    Toolbar toolbar = null;
    Context context;
    SwipeRefreshLayout mSwipeRefreshLayout;
    Intent intent;
    ImageView iv_searh;
    Button bt_search;
    AutoCompleteTextView actv_barcode;
    TextView tv_barcode, tv_name_det, tv_users_kol, tv_user_ocenka,
            tv_5, tv_4, tv_3, tv_2, tv_1;
    ToolSnackbar mSnackbar;

    /**
     * onDown decides whether a starting comment task turns the swipe spinner on; onLoadDb sets it
     * to false before each full load. onSearch comes from the launching intent and only seeds
     * viewFiltr.
     */
    Boolean onDown = true, onSearch = false;

    ScrollView scroll_list;
    LinearLayout ll_back, ll_list, ll_user_ocenka, ll_code_not_found,
            ll_progress1, ll_progress2, ll_progress3, ll_progress4, ll_progress5;

    MyUserRating myUserRating;
    MyUserRatingComment myUserRatingComment;

    Animation animationFiltrOn, animationFiltrOff;
    RelativeLayout filtr;
    SharedPreferences.Editor editor;
    private SharedPreferences mSettings;
    /**
     * Holds each searched barcode once, because a value is added only when indexOf does not find
     * it.
     */
    List<String> strArray; // список для автокомплита штрихкода
    /**
     * goAlterDialog is shared by both tasks. Each task sets it to false when it starts network
     * work and to true when it is offline or the request throws, and onPostExecute reads it to
     * show the connection snackbar. viewFiltr records whether the search panel is shown and is
     * updated by the panel animations.
     */
    Boolean goAlterDialog = false, viewFiltr = false;

    /**
     * iBarcode is sent as the barcode parameter of both requests. ErrorCode keeps the server's
     * message code for the error dialog, and the rUser and rUserComment fields carry one parsed
     * comment into onBuildItem.
     */
    String iBarcode = "", ErrorCode,
            strUrlRating = ToolVars.SITE_URL + "/php/m/ver-44/rashodnik_user_all_rating",
            strUrlComment = ToolVars.SITE_URL + "/php/m/ver-44/rashodnik_user_all_comments",
            rUser = "",  rUserComment = "";
    /**
     * Only the values 1 to 5 change the star images in onBuildItem.
     */
    int rUserRate = 0;
    /**
     * Holds seconds; onBuildItem multiplies it by 1000 before formatting it as a date.
     */
    long rUserRateTime = 0L;

    TypedValue outValue;

    /**
     * LIMIT_PERIOD is the page size sent as the limit parameter. PROCENT_DOWNLOAD is the distance
     * in pixels from the bottom of the list at which the next page is requested.
     */
    final int LIMIT_PERIOD = 15, PROCENT_DOWNLOAD = 450;
    /**
     * iColl is the total number of comments the server reports. It starts at 20 so that
     * scroll-triggered loads are allowed before any answer arrives. LIMIT_FROM is the offset of
     * the next page to ask for.
     */
    int iColl = 20, LIMIT_FROM = 0, LIMIT_STRANICA = 1;
    /**
     * Busy flag for comment loading. While it is true the scroll listener starts no new page
     * request.
     */
    Boolean ACTIVE_DB = false;

    /**
     * Static so the scanner activity can leave its result here for onRestart to pick up.
     */
    public static String SCANER_BARCODE_STR = "";
    /**
     * Both timeouts are 300000 ms, which is five minutes.
     */
    private static final int READ_TIMEOUT = 300000;
    private static final int CONNECT_TIMEOUT = 300000;

    /**
     * Finds the views and wires the listeners first. Then, depending on the intent, it either
     * opens the search panel or starts the first load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_ratings_comments);

        mSettings = getSharedPreferences(
                getString(R.string.APP_PREFERENCES), Context.MODE_PRIVATE);
        editor = mSettings.edit();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setBackgroundColor(0xFF2196F3);
        getSupportActionBar().setHomeButtonEnabled(true);

        context = this;

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.myrefresh);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.blue,
                R.color.green, R.color.fiolet, R.color.red);

        iv_searh = (ImageView) findViewById(R.id.iv_searh);
        bt_search = (Button) findViewById(R.id.bt_search);
        actv_barcode = (AutoCompleteTextView) findViewById(R.id.actv_barcode);
        strArray = new ArrayList<String>();

        animationFiltrOn = AnimationUtils.loadAnimation(this, R.anim.filtr_on);
        animationFiltrOff = AnimationUtils.loadAnimation(this, R.anim.filtr_off);
        filtr = (RelativeLayout) findViewById(R.id.filtr);

            /*
            *  Поиск по базе
            * */

            bt_search.setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            InputMethodManager inputManager =
                                    (InputMethodManager) context.getSystemService(
                                            Context.INPUT_METHOD_SERVICE);
                            // With no focused view there is no window token to close the keyboard
                            // from.
                            if (getCurrentFocus()!=null) {
                                inputManager.hideSoftInputFromWindow(
                                        getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);// type
                            }

                            // An empty field only shows a red snackbar; no request is sent and the
                            // panel stays open.
                            if (actv_barcode.getText().length() == 0)
                                        mSnackbar = new ToolSnackbar(context, ll_back,
                                            getString(R.string.f_unic_det),
                                            R.color.md_red_500,
                                            R.color.md_white_1000);
                            else {
                                    // Closes the panel; the end listener of this animation
                                    // restores the title and clears viewFiltr.
                                    filtr.startAnimation(animationFiltrOff);
                                    iBarcode = actv_barcode.getText().toString();

                                    int index = strArray.indexOf(iBarcode);
                                    if (getResources().
                                            getBoolean(R.bool.LOG_VIEW))
                                        Log.d(getString(R.string.MyLog), "--> index = " + index);
                                    // добавляеи новое значение
                                    if (index == -1) {
                                        strArray.add(iBarcode);
                                        // The adapter is rebuilt over the whole list so the new
                                        // barcode appears among the suggestions at once.
                                        ArrayAdapter<String> adapter =
                                                new ArrayAdapter<String>(context,
                                                        android.R.layout.simple_list_item_1,
                                                        strArray);
                                        actv_barcode.setAdapter(adapter);
                                    }
                                    // Runs after iBarcode is updated, so both requests ask for the
                                    // barcode just typed.
                                    onLoadDb();
                            }
                        }
                    });

            /*
                Кнопка запуска сканера
             */
            iv_searh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (getResources().
                            getBoolean(R.bool.LOG_VIEW))
                        Log.d(getString(R.string.MyLog), "--> сканер запущен");

                    // Cleared before launching so onRestart only fills the field if the scanner
                    // stores a new value.
                    SCANER_BARCODE_STR = "";

                    Intent intent = new Intent(context, ToolBarcodeScaner.class);
                    startActivity(intent);
                }
            });

            //если анимация закончена
            animationFiltrOn.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    filtr.setVisibility(View.VISIBLE);
                    viewFiltr = true;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    toolbar.setTitle(getString(R.string.search));
                }
            });

            //если анимация закончена
            animationFiltrOff.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    toolbar.setTitle(getString(R.string.f_name_user_comments));
                    filtr.setVisibility(View.GONE);
                    viewFiltr = false;
                }
            });


        // Reads the barcode to show and whether the screen should open in search mode.
        intent = getIntent();
        if (intent!=null) {
            iBarcode =
                    intent.getStringExtra(getString(R.string.PUTEXTRA_BARCODE));
            onSearch =
                    intent.getBooleanExtra(getString
                            (R.string.RASHODNIK_SEARH), false);
            if (getResources().
                    getBoolean(R.bool.LOG_VIEW))
                Log.d(getString(R.string.MyLog), "==> iBarcode = " + iBarcode);

            // In search mode the panel opens and no load starts until the user searches.
            viewFiltr = onSearch;

        }

        scroll_list = (ScrollView) findViewById(R.id.scroll_list);
        ll_list = (LinearLayout) findViewById(R.id.ll_list);
        ll_back = (LinearLayout) findViewById(R.id.ll_back);
        ll_user_ocenka = (LinearLayout) findViewById(R.id.ll_user_ocenka);
        ll_progress5 = (LinearLayout) findViewById(R.id.ll_progress5);
        ll_progress4 = (LinearLayout) findViewById(R.id.ll_progress4);
        ll_progress3 = (LinearLayout) findViewById(R.id.ll_progress3);
        ll_progress2 = (LinearLayout) findViewById(R.id.ll_progress2);
        ll_progress1 = (LinearLayout) findViewById(R.id.ll_progress1);

        tv_user_ocenka = (TextView) findViewById(R.id.tv_user_ocenka);
        tv_users_kol = (TextView) findViewById(R.id.tv_users_kol);
        tv_5 = (TextView) findViewById(R.id.tv_5);
        tv_4 = (TextView) findViewById(R.id.tv_4);
        tv_3 = (TextView) findViewById(R.id.tv_3);
        tv_2 = (TextView) findViewById(R.id.tv_2);
        tv_1 = (TextView) findViewById(R.id.tv_1);
        tv_name_det = (TextView) findViewById(R.id.tv_name_det);
        tv_barcode = (TextView) findViewById(R.id.tv_barcode);
        ll_code_not_found = (LinearLayout) findViewById(R.id.ll_code_not_found);


        // Setting ACTIVE_DB here stops the scroll listener from loading pages for an empty search.
        // The flag is cleared only when a comment task finishes.
        if (viewFiltr)
            {
                ACTIVE_DB = true;
                ll_user_ocenka.setVisibility(View.GONE);
                filtr.startAnimation(animationFiltrOn);
            }
        else
            onLoadDb();

        // Checks the scroll position on every scroll change to decide whether to fetch the next
        // page.
        scroll_list.getViewTreeObserver().addOnScrollChangedListener(
                new ViewTreeObserver.OnScrollChangedListener() {
                    @Override
                    public void onScrollChanged() {
                        // Pixels left below the visible area. For example, content 3000 px high,
                        // scrolled 2000 px, viewport 800 px gives 200, which is at most 450, so a
                        // page is requested if no load is running and LIMIT_FROM is still below
                        // iColl.
                        int distanceToBottom = scroll_list.getChildAt(0).getHeight()
                                - (scroll_list.getScrollY() +
                                scroll_list.getHeight());
                        if (!ACTIVE_DB &&
                                distanceToBottom <= PROCENT_DOWNLOAD &&
                                LIMIT_FROM < iColl)
                        {
                            // A fresh task is created each time because an AsyncTask instance can
                            // be executed only once.
                            myUserRatingComment = new
                                    MyUserRatingComment();
                            myUserRatingComment.execute(strUrlComment);
                        }
                    }
                });
    }

    /*
    *   Подставляем штрихкод, полученный сканером
    * */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (!SCANER_BARCODE_STR.equals(""))
            actv_barcode.setText(""+SCANER_BARCODE_STR);
        if (getResources().
                getBoolean(R.bool.LOG_VIEW))
            Log.d(getString(R.string.MyLog), "SCANER_BARCODE_STR = "+SCANER_BARCODE_STR);
    }

    /**
     * Pull-to-refresh reloads the rating and the comments from offset 0 for the current iBarcode.
     */
    @Override
    public void onRefresh() {
        onLoadDb();
    }


    /**
     * Starts a full reload. It clears the rows, resets the offset, then starts the rating task and
     * a new first-page comment task.
     */
    void onLoadDb() {
        ll_list.removeAllViews();
        tv_barcode.setText(iBarcode);
        LIMIT_FROM = 0;
        LIMIT_STRANICA = 1;
        // The rating task shows its own progress dialog, so the comment task is not asked to force
        // the swipe spinner.
        onDown = false;

        myUserRating = new MyUserRating();
        myUserRating.execute(strUrlRating);

        // Cancelling the previous comment task means its onPostExecute does not run, so rows of an
        // older page or barcode are not appended after the list was cleared.
        if (myUserRatingComment != null) myUserRatingComment.cancel(true);
        myUserRatingComment = new MyUserRatingComment();
        myUserRatingComment.execute(strUrlComment);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_search, menu);
        return true;
    }

    /**
     * Hides the keyboard before any menu action. Home closes the screen, and the search item
     * toggles the panel according to viewFiltr.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        InputMethodManager inputManager =
                (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
        if (getCurrentFocus()!=null) {
            inputManager.hideSoftInputFromWindow(
                    getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);// type
        }
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.my_search:{
                if (viewFiltr)
                    filtr.startAnimation(animationFiltrOff);
                else
                    filtr.startAnimation(animationFiltrOn);
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Back first closes an open search panel and only leaves the screen when the panel is hidden.
     */
    @Override
    public void onBackPressed() {
        if (viewFiltr)
            filtr.startAnimation(animationFiltrOff);
        else
            super.onBackPressed();
    }

    /**
     * Builds one comment row from the rUser, rUserRate, rUserRateTime and rUserComment fields, so
     * the caller must set all four before each call. The row is inflated without attaching and
     * then added at the end, so rows pile up in the order the server sends them.
     */
    void onBuildItem() {

        final LayoutInflater ltInflater =
                LayoutInflater.from(context);
        final View convertView =
                ltInflater.inflate(
                        R.layout.usercomment_item,
                        ll_list,
                        false);

        final TextView tv_ruser =
                (TextView) convertView.findViewById(R.id.tv_ruser);
        final ImageView iv_pr_1 =
                (ImageView) convertView.findViewById(R.id.iv_pr_1);
        final ImageView iv_pr_2 =
                (ImageView) convertView.findViewById(R.id.iv_pr_2);
        final ImageView iv_pr_3 =
                (ImageView) convertView.findViewById(R.id.iv_pr_3);
        final ImageView iv_pr_4 =
                (ImageView) convertView.findViewById(R.id.iv_pr_4);
        final ImageView iv_pr_5 =
                (ImageView) convertView.findViewById(R.id.iv_pr_5);
        final TextView tv_ruserratetime =
                (TextView) convertView.findViewById(R.id.tv_ruserratetime);

        final TextView rtv_comment =
                (TextView) convertView.findViewById(R.id.rtv_comment);


        tv_ruser.setText(rUser);

        // The server time is in seconds and DateUtils expects milliseconds; for example 60 becomes
        // 60000. Date, time and year are all shown.
        tv_ruserratetime.setText(
                DateUtils.formatDateTime(context, rUserRateTime*1000,
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR));

        //закрашиваем звездочки
        if (rUserRate==1){
            iv_pr_1.setImageDrawable(
                    ContextCompat.getDrawable(
                            getBaseContext(),
                            R.drawable.f_star));
            iv_pr_2.setImageDrawable(
                    ContextCompat.getDrawable(
                            getBaseContext(),
                            R.drawable.f_star_grey));
            iv_pr_3.setImageDrawable(
                    ContextCompat.getDrawable(
                            getBaseContext(),
                            R.drawable.f_star_grey));
            iv_pr_4.setImageDrawable(
                    ContextCompat.getDrawable(
                            getBaseContext(),
                            R.drawable.f_star_grey));
            iv_pr_5.setImageDrawable(
                    ContextCompat.getDrawable(
                            getBaseContext(),
                            R.drawable.f_star_grey));
        }
        else
        if (rUserRate==2){
            iv_pr_1.setImageDrawable(
                    ContextCompat.getDrawable(
                            getBaseContext(),
                            R.drawable.f_star));
            iv_pr_2.setImageDrawable(
                    ContextCompat.getDrawable(
                            getBaseContext(),
                            R.drawable.f_star));
            iv_pr_3.setImageDrawable(
                    ContextCompat.getDrawable(
                            getBaseContext(),
                            R.drawable.f_star_grey));
            iv_pr_4.setImageDrawable(
                    ContextCompat.getDrawable(
                            getBaseContext(),
                            R.drawable.f_star_grey));
            iv_pr_5.setImageDrawable(
                    ContextCompat.getDrawable(
                            getBaseContext(),
                            R.drawable.f_star_grey));
        }
        else
        if (rUserRate==3){
            iv_pr_1.setImageDrawable(
                    ContextCompat.getDrawable(
                            getBaseContext(),
                            R.drawable.f_star));
            iv_pr_2.setImageDrawable(
                    ContextCompat.getDrawable(
                            getBaseContext(),
                            R.drawable.f_star));
            iv_pr_3.setImageDrawable(
                    ContextCompat.getDrawable(
                            getBaseContext(),
                            R.drawable.f_star));
            iv_pr_4.setImageDrawable(
                    ContextCompat.getDrawable(
                            getBaseContext(),
                            R.drawable.f_star_grey));
            iv_pr_5.setImageDrawable(
                    ContextCompat.getDrawable(
                            getBaseContext(),
                            R.drawable.f_star_grey));
        } else
        if (rUserRate==4){
            iv_pr_1.setImageDrawable(
                    ContextCompat.getDrawable(
                            getBaseContext(),
                            R.drawable.f_star));
            iv_pr_2.setImageDrawable(
                    ContextCompat.getDrawable(
                            getBaseContext(),
                            R.drawable.f_star));
            iv_pr_3.setImageDrawable(
                    ContextCompat.getDrawable(
                            getBaseContext(),
                            R.drawable.f_star));
            iv_pr_4.setImageDrawable(
                    ContextCompat.getDrawable(
                            getBaseContext(),
                            R.drawable.f_star));
            iv_pr_5.setImageDrawable(
                    ContextCompat.getDrawable(
                            getBaseContext(),
                            R.drawable.f_star_grey));
        } else
        if (rUserRate==5){
            iv_pr_1.setImageDrawable(
                    ContextCompat.getDrawable(
                            getBaseContext(),
                            R.drawable.f_star));
            iv_pr_2.setImageDrawable(
                    ContextCompat.getDrawable(
                            getBaseContext(),
                            R.drawable.f_star));
            iv_pr_3.setImageDrawable(
                    ContextCompat.getDrawable(
                            getBaseContext(),
                            R.drawable.f_star));
            iv_pr_4.setImageDrawable(
                    ContextCompat.getDrawable(
                            getBaseContext(),
                            R.drawable.f_star));
            iv_pr_5.setImageDrawable(
                    ContextCompat.getDrawable(
                            getBaseContext(),
                            R.drawable.f_star));
        }

        // A rating without text hides the comment view, so the row takes no space for it.
        if (rUserComment.length()!=0) {
            rtv_comment.setVisibility(View.VISIBLE);
            rtv_comment.setText(rUserComment);
        } else {
            rtv_comment.setVisibility(View.GONE);
        }



        ll_list.addView(convertView);
    }

    /*
        Грузим рейтинг по текущему продукту
     */
    private class MyUserRating extends AsyncTask<String, String, String> {
        ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(context);
            pd.setTitle(getResources().getString(R.string.f_ogidayte));
            pd.setMessage(getResources().getString(R.string.f_operload));
            pd.show();
        }

        /**
         * Stays "null" when the device is offline or the request fails, and onPostExecute then
         * skips parsing.
         */
        String resultToDisplay = "null";
        @Override
        protected String doInBackground(String... params) {

            String surl = params[0];

            // The online check runs before any connection. When offline, no request is made and
            // only the connection snackbar is shown.
            boolean isOnline2 = new ToolPortConnect().isOnline();
            if (isOnline2) {
                InputStream in = null;
                HttpURLConnection urlConnection = null;

                goAlterDialog = false;

                try {
                    URL url = new URL(surl);

                    if (getResources().
                            getBoolean(R.bool.LOG_VIEW))
                        Log.d(getString(R.string.MyLog), "url = "+url);

                    urlConnection =
                            (HttpURLConnection) url.openConnection();

                    urlConnection.setReadTimeout(READ_TIMEOUT);
                    urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);

                    // Form body with the barcode and the user id stored in preferences; -1 is sent
                    // when no id is saved.
                    Uri.Builder builder =
                            new Uri.Builder()
                                    .appendQueryParameter("barcode", ""+iBarcode)
                                    .appendQueryParameter("myid", ""+mSettings.getInt(
                                            getString(R.string.APP_PREFERENCES_GLOBAL_ID), -1));
                    String query = builder.build().getEncodedQuery();

                    // The body must be written before the response is read; setDoOutput(true)
                    // above is what allows writing a request body.
                    OutputStream os = urlConnection.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    writer.write(query);
                    writer.flush();
                    writer.close();
                    os.close();

                    // For error statuses, getInputStream throws, so such responses end in the
                    // catch and set goAlterDialog.
                    urlConnection.connect();
                    in = new BufferedInputStream(urlConnection.getInputStream());

                } catch (Exception e) {
                    goAlterDialog = true;
                    if (getResources().
                            getBoolean(R.bool.LOG_VIEW))
                        Log.d(getString(R.string.MyLog), "Exception");

                }
                // Reads the whole body as UTF-8 text and always closes the stream, even when
                // reading fails.
                if (in != null) {
                    try {
                        resultToDisplay = IOUtils.toString(in, "UTF-8");
                    } catch (IOException e) {
                        if (getResources().
                                getBoolean(R.bool.LOG_VIEW))
                            Log.d(getString(R.string.MyLog), "IOException");
                    } finally {
                        IOUtils.closeQuietly(in);
                    }
                }
                if (urlConnection != null)
                    urlConnection.disconnect();
            } else {
                goAlterDialog = true;
            }
            return resultToDisplay;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (goAlterDialog)
                new ToolSnackbarLong(context, ll_back,
                        getString(R.string.error_connect_text),
                        R.color.md_lime_500,
                        R.color.text_dark_primary);

            // The progress dialog is dismissed whatever the outcome.
            if (pd.isShowing())
            {
                pd.cancel();
            }

            if (getResources().
                    getBoolean(R.bool.LOG_VIEW))
                Log.d(getString(R.string.MyLog), "resultToDisplay = "+resultToDisplay);

            int otvet = 0;
            // The data.error value selects the branch: 0 shows a dialog with message.code, 1 fills
            // the summary, and -1 shows the not-found panel. Any other value changes nothing, and
            // a malformed reply is only logged.
            if (!resultToDisplay.equals("null")) {

                try {
                    // Receive response
                    JSONObject object = new JSONObject(result);
                    JSONObject dataobject = object.getJSONObject("data");
                    otvet = dataobject.getInt("error");

                    if (otvet ==0){
                        JSONObject messobject = object.getJSONObject("message");
                        ErrorCode = messobject.getString("code");
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(getString(R.string.f_error))
                                .setMessage(getString(R.string.f_err_down)+"\n"+ErrorCode)
                                .setCancelable(false)
                                .setNegativeButton(getString(R.string.f_app_ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    } else if (otvet ==1){

                        JSONObject jrating = object.getJSONObject("rating");

                        // prating is the average, ratingsall the number of voters, and rat5 to
                        // rat1 the count for each star value.
                        double prating = jrating.getDouble("rating");
                        int ratingsall = jrating.getInt("ratingsall");
                        int rat5 = jrating.getInt("rat5");
                        int rat4 = jrating.getInt("rat4");
                        int rat3 = jrating.getInt("rat3");
                        int rat2 = jrating.getInt("rat2");
                        int rat1 = jrating.getInt("rat1");
                        String iName = jrating.getString("iName");

                        List list = new ArrayList();
                        list.add(rat5);
                        list.add(rat4);
                        list.add(rat3);
                        list.add(rat2);
                        list.add(rat1);

                        // The largest of the five counts; it scales the bars so the most common
                        // value gets the full bar width.
                        int ratmax = (int) Collections.max(list);

                        // Rounded to two decimals half-up, so 4.3333 is shown as 4.33.
                        BigDecimal bDecimal = new BigDecimal(prating).setScale(2, BigDecimal.ROUND_HALF_UP);
                        tv_user_ocenka.setText(""+bDecimal);
                        tv_users_kol.setText(""+ratingsall);
                        tv_name_det.setText(""+iName);


                        // Converts dp to pixels with rounding. At density 2.0, 150 dp becomes 300
                        // px and the 1 dp minimum becomes 2 px.
                        int fMinWidth = 1,
                                fPROGRESSBAR = 150;
                        float density = getResources().getDisplayMetrics().density;
                        fPROGRESSBAR = (int) (fPROGRESSBAR * density + 0.5f);
                        fMinWidth = (int) (fMinWidth * density + 0.5f);

                        // A zero maximum means no ratings at all. That case shows the not-found
                        // panel, which also avoids dividing by zero below.
                        if (ratmax>0) {
                            ll_user_ocenka.setVisibility(View.VISIBLE);
                            ll_code_not_found.setVisibility(View.GONE);
                            ll_list.setVisibility(View.VISIBLE);

                            // Bar width is the minimum plus the bar length scaled by count over
                            // maximum, with integer division. At density 2.0 with rat5 10 and
                            // ratmax 10 this gives 2 + 300 = 302 px; a count of 3 gives 2 + 90 =
                            // 92 px; a count of 0 still leaves a 2 px stub.
                            LinearLayout.LayoutParams params_ll_progress5 = new LinearLayout.LayoutParams
                                    (fMinWidth + (fPROGRESSBAR * rat5) / ratmax,
                                            LinearLayout.LayoutParams.MATCH_PARENT, 0);
                            ll_progress5.setLayoutParams(params_ll_progress5);
                            tv_5.setText(""+rat5);// 5

                            LinearLayout.LayoutParams params_ll_progress4 = new LinearLayout.LayoutParams
                                    (fMinWidth + (fPROGRESSBAR * rat4) / ratmax,
                                            LinearLayout.LayoutParams.MATCH_PARENT, 0);
                            ll_progress4.setLayoutParams(params_ll_progress4);
                            tv_4.setText(""+rat4);// 4


                            LinearLayout.LayoutParams params_ll_progress3 =
                                    new LinearLayout.LayoutParams
                                            (fMinWidth + (fPROGRESSBAR * rat3) / ratmax,
                                                    LinearLayout.LayoutParams.MATCH_PARENT, 0);
                            ll_progress3.setLayoutParams(params_ll_progress3);
                            tv_3.setText(""+rat3);// 3

                            LinearLayout.LayoutParams params_ll_progress2 =
                                    new LinearLayout.LayoutParams
                                            (fMinWidth + (fPROGRESSBAR * rat2) / ratmax,
                                                    LinearLayout.LayoutParams.MATCH_PARENT, 0);
                            ll_progress2.setLayoutParams(params_ll_progress2);
                            tv_2.setText(""+rat2);// 2

                            LinearLayout.LayoutParams params_ll_progress1 =
                                    new LinearLayout.LayoutParams
                                            (fMinWidth + (fPROGRESSBAR * rat1) / ratmax,
                                                    LinearLayout.LayoutParams.MATCH_PARENT, 0);
                            ll_progress1.setLayoutParams(params_ll_progress1);
                            tv_1.setText(""+rat1);// 1
                        } else {
                            ll_user_ocenka.setVisibility(View.GONE);
                            ll_code_not_found.setVisibility(View.VISIBLE);
                            ll_list.setVisibility(View.GONE);
                        }
                    }
                    else if (otvet ==-1){

                        ll_user_ocenka.setVisibility(View.GONE);
                        ll_code_not_found.setVisibility(View.VISIBLE);
                        ll_list.setVisibility(View.GONE);
                    }

                } catch (JSONException e) {
                    if (getResources().
                            getBoolean(R.bool.LOG_VIEW))
                        Log.d(getString(R.string.MyLog), "JSONException");
                }
            }
            if (getResources().
                    getBoolean(R.bool.LOG_VIEW))
                Log.d(getString(R.string.MyLog), "otvet = "+otvet);
        }

    }

    /*
        Грузим все рейтинги для продукта
     */

    private class MyUserRatingComment extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set on the UI thread before the background work starts, so scroll events during the
            // request cannot start a second page load.
            ACTIVE_DB = true;
            if (onDown)
                mSwipeRefreshLayout.setRefreshing(true);
        }

        String resultToDisplay = "null";
        @Override
        protected String doInBackground(String... params) {

            String surl = params[0];

            boolean isOnline2 = new ToolPortConnect().isOnline();
            if (isOnline2) {
                InputStream in = null;
                HttpURLConnection urlConnection = null;

                goAlterDialog = false;

                try {
                    URL url = new URL(surl);

                    if (getResources().
                            getBoolean(R.bool.LOG_VIEW))
                        Log.d(getString(R.string.MyLog), "url = "+url);

                    urlConnection =
                            (HttpURLConnection) url.openConnection();

                    urlConnection.setReadTimeout(READ_TIMEOUT);
                    urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);

                    // Form body with the barcode, the current offset and the page size; the first
                    // page after onLoadDb is limit_from 0 and limit 15.
                    Uri.Builder builder =
                            new Uri.Builder()
                                    .appendQueryParameter("barcode", ""+iBarcode)
                                    .appendQueryParameter("limit_from", ""+LIMIT_FROM)
                                    .appendQueryParameter("limit", ""+LIMIT_PERIOD);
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
                    if (getResources().
                            getBoolean(R.bool.LOG_VIEW))
                        Log.d(getString(R.string.MyLog), "Exception");

                }
                if (in != null) {
                    try {
                        resultToDisplay = IOUtils.toString(in, "UTF-8");
                    } catch (IOException e) {
                        if (getResources().
                                getBoolean(R.bool.LOG_VIEW))
                            Log.d(getString(R.string.MyLog), "IOException");
                    } finally {
                        IOUtils.closeQuietly(in);
                    }
                }
                if (urlConnection != null)
                    urlConnection.disconnect();
            } else {
                goAlterDialog = true;
            }
            return resultToDisplay;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (goAlterDialog)
                new ToolSnackbarLong(context, ll_back,
                        getString(R.string.error_connect_text),
                        R.color.md_lime_500,
                        R.color.text_dark_primary);

            if (getResources().
                    getBoolean(R.bool.LOG_VIEW))
                Log.d(getString(R.string.MyLog), "resultToDisplay = "+resultToDisplay);

            int otvet = 0;
            if (!resultToDisplay.equals("null")) {

                try {
                    // Receive response
                    JSONObject object = new JSONObject(result);
                    JSONObject dataobject = object.getJSONObject("data");
                    otvet = dataobject.getInt("error");

                    if (otvet ==0){
                        JSONObject messobject = object.getJSONObject("message");
                        ErrorCode = messobject.getString("code");
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(getString(R.string.f_error))
                                .setMessage(getString(R.string.f_err_down)+"\n"+ErrorCode)
                                .setCancelable(false)
                                .setNegativeButton(getString(R.string.f_app_ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                        AlertDialog alert = builder.create();
                        alert.show();

                    } else if (otvet ==1){

                        // The total count from the server replaces the starting value of 20. For
                        // example, with coll 32 pages are asked for at offsets 0, 15 and 30; after
                        // that LIMIT_FROM is 45 and the scroll listener stops.
                        iColl = dataobject.getInt("coll");

                        JSONArray jsonArray_item = object.getJSONArray("item");

                        // Each item is copied into the shared fields and turned into a row right
                        // away, because onBuildItem reads only those fields.
                        for(int i = 0; i < jsonArray_item.length(); i++) {
                            JSONObject jitem = jsonArray_item.getJSONObject(i);

                            rUser = jitem.getString("ruser");
                            rUserRate = jitem.getInt("ruserrate");
                            // The seconds value is read as an int and widened into the long field.
                            rUserRateTime = jitem.getInt("ruserratetime");
                            rUserComment = jitem.getString("rusercomment");

                            onBuildItem();
                        }

                    }


                } catch (JSONException e) {
                    if (getResources().
                            getBoolean(R.bool.LOG_VIEW))
                        Log.d(getString(R.string.MyLog), "JSONException");
                }
            }
            if (getResources().
                    getBoolean(R.bool.LOG_VIEW))
                Log.d(getString(R.string.MyLog), "otvet = "+otvet);

            // Cleared on every outcome, failures included, so a later scroll can try again.
            ACTIVE_DB = false;

            // The offset moves forward by one page only after a page that loaded, so the next
            // scroll asks for rows 15, 30, 45 and so on, and a failed page is asked for again.
            if (otvet == 1)
                LIMIT_FROM += LIMIT_PERIOD;

            // Turns off the spinner whether it came from the swipe gesture or from onDown.
            mSwipeRefreshLayout.setRefreshing(false);

        }

    }

}
