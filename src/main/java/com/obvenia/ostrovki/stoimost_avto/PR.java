/*
 * Shows an advertising campaign's balance, three counters and on/off status, fetched by POST from
 * the server, and lets the user switch the campaign and filter the counters by a date period.
 * onCreateOptionsMenu builds the status switch and then starts MyPrCompanyLoad. That task reads
 * the company ID and the saved period, posts them, and fills the text views, switch, add button
 * and pie chart from the JSON answer. Flipping the switch runs MyPrCompanyStatus with the
 * requested state in myRead, while swipe-to-refresh and goFAB rerun the load. Both tasks share
 * goAlterDialog, showUpdate and switchByCode with the activity to report failures, control the
 * spinner and silence code-driven switch changes.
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
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Views and settings are set up in onCreate, but the first request starts only in
 * onCreateOptionsMenu. Both tasks' onPostExecute call switchMenu, which exists only after the menu
 * is inflated.
 */
public class PR extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Both timeouts are 1000 * 300 = 300000 ms, five minutes, and both tasks apply them to every
     * connection.
     */
    private static final int CONNECT_TIMEOUT = 1000 * 300;
    private static final int READ_TIMEOUT = 1000 * 300;

    Toolbar toolbar = null;
    Animation animationFiltrOn, animationFiltrOff;
    RelativeLayout filtr;
    FloatingActionButton fab, floatAB;
    LinearLayout ll_back;


    /**
     * MyPrCompanyLoad posts to strUrl for the data, and MyPrCompanyStatus posts the on/off change
     * to strUrlRestatus. Both build on ToolVars.SITE_URL.
     */
    String strUrl = ToolVars.SITE_URL + "/php/m/v3.0/prcompany";
    String strUrlRestatus = ToolVars.SITE_URL + "/php/m/v3.0/prcompany_restatus";
    SharedPreferences.Editor editor;
    MyPrCompanyLoad myPrCompanyLoad;
    ToolMenuPR myMenu;
    SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Holds message.code from the last answer whose data.error was 0, and is shown only in the
     * error dialog.
     */
    String ErrorCode = "";
    private SharedPreferences mSettings;
    Context context = null;
    /**
     * True from the start of the filter-open animation until the end of the close animation. It
     * decides what Back and the filter menu item do, and whether floatAB may be shown after a
     * load.
     */
    Boolean viewFiltr = false;
    Boolean goAlterDialog = false;
    MenuItem menuItemSwitch;
    Switch switchMenu;
    /**
     * Must be set back to false right after each code-driven setChecked, or the user's next flip
     * would also be ignored by the listener.
     */
    private boolean switchByCode = false;

    /**
     * Read once in onCreate from settings, defaulting to 0, and sent by both tasks. A later change
     * in settings is not picked up while this activity lives.
     */
    int myCompanyID = 0;
    double iBalance = 0.0000;
    int iPokas = 0;
    int iPerehod = 0;
    int iSakladki = 0;
    /**
     * Status from the last load: 1 shows the switch on, 0 off, and 2 blocked. Starting at 1 lets
     * closing the filter show floatAB before any answer arrives.
     */
    int iStatus = 1;
    String iModerComm = "";
    /**
     * State asked for by the last switch flip, 1 for on and 0 for off. MyPrCompanyStatus posts it,
     * and its onPostExecute sets the switch from it.
     */
    int myRead = 0;

    /**
     * Filter bounds in seconds, recomputed in MyPrCompanyLoad.onPreExecute from the saved
     * milliseconds before each request.
     */
    int filtrDateFromInt = 0;
    int filtrDateToInt = 0;

    ToolDataDoSet filtrDateFrom, filtrDateTo;
    TextView tv_filtr_date_from, tv_filtr_date_to;

    TextView tv_myBallance, tv_my_show, tv_my_floating, tv_my_follow, tv_moder_comm;
    LinearLayout ll_on_balance, ll_diagramm, ll_legend_one;
    PieChart pieChart;
    PieData data;
    Legend legend;
    List<PieEntry> entries;
    PieDataSet set;
    float maxValue = 0;

    /**
     * When true, each task's onPreExecute turns the refresh spinner on. onRefresh sets it false
     * because the swipe gesture already shows the spinner.
     */
    Boolean showUpdate = false;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pr);

        animationFiltrOn = AnimationUtils.loadAnimation(this, R.anim.filtr_on);
        animationFiltrOff = AnimationUtils.loadAnimation(this, R.anim.filtr_off);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setBackgroundColor(0xFF3F51B5);




        mSettings = getSharedPreferences(getString(R.string.APP_PREFERENCES), Context.MODE_PRIVATE);
        // One editor is kept for the activity's life, and goFAB writes the filter period through
        // it.
        editor = mSettings.edit();


        context = this;
        floatAB = (FloatingActionButton) findViewById(R.id.floatAB);

        myCompanyID = mSettings.getInt(getString(R.string.APP_PREFERENCES_GLOBAL_COMPANY_ID),
                0);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.myrefresh);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.blue, R.color.green, R.color.fiolet, R.color.red);


        // ToolMenuPR gets the toolbar and saved state, and onBackPressed later checks its result
        // drawer.
        myMenu = new ToolMenuPR(toolbar, savedInstanceState, context);
        myMenu.onCreateMenu();


        filtr = (RelativeLayout) findViewById(R.id.filtr);
        fab = (FloatingActionButton) findViewById(R.id.fab);
        // Tints both buttons' icons white, with all four ARGB channels at 255.
        fab.setColorFilter(Color.argb(255, 255, 255, 255));
        floatAB.setColorFilter(Color.argb(255, 255, 255, 255));


        tv_myBallance = (TextView) findViewById(R.id.tv_myBallance);
        tv_my_show = (TextView) findViewById(R.id.tv_my_show);
        tv_my_floating = (TextView) findViewById(R.id.tv_my_floating);
        tv_my_follow = (TextView) findViewById(R.id.tv_my_follow);
        tv_moder_comm = (TextView) findViewById(R.id.tv_moder_comm);
        ll_on_balance = (LinearLayout) findViewById(R.id.ll_on_balance);
        ll_diagramm = (LinearLayout) findViewById(R.id.ll_diagramm);
        ll_legend_one = (LinearLayout) findViewById(R.id.ll_legend_one);
        ll_back = (LinearLayout) findViewById(R.id.ll_back);


        pieChart = (PieChart) findViewById(R.id.chart);
        pieChart.setDrawEntryLabels(false);
        pieChart.getDescription().setEnabled(false);
        // Percent mode makes each slice show its counter's share of the total instead of the raw
        // count. For example, counts 30, 15 and 5 show as 60, 30 and 10 percent.
        pieChart.setUsePercentValues(true);

        // The list is reused across loads and cleared before each rebuild in
        // MyPrCompanyLoad.onPostExecute.
        entries = new ArrayList<>();


        ll_on_balance.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Logging here and throughout is gated by the LOG_VIEW boolean resource.
                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                    Log.d(getString(R.string.MyLog), "Пополнить баланс");
                }

                Intent intent = new Intent(context, ToolCreditsPay.class);
                startActivity(intent);

            }
        });


        // The panel becomes visible at the start so the animation can be seen, and floatAB hides
        // at once. The title and fab change only when the animation ends.
        animationFiltrOn.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                filtr.setVisibility(View.VISIBLE);
                viewFiltr = true;
                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                    Log.d(getString(R.string.MyLog), "onAnimationStart");
                }
                floatAB.setVisibility(View.GONE);
            }

            public void onAnimationEnd(Animation animation) {
                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                    Log.d(getString(R.string.MyLog), "onAnimationEnd");
                }
                toolbar.setTitle(getString(R.string.f_myfiltr));

                fab.setVisibility(View.VISIBLE);
            }

            public void onAnimationRepeat(Animation animation) {
                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                    Log.d(getString(R.string.MyLog), "onAnimationRepeat");
                }
            }
        });

        // Closing reverses the open steps. viewFiltr clears only at the end, so a Back press
        // during the close animation starts that animation again.
        animationFiltrOff.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                    Log.d(getString(R.string.MyLog), "OFFonAnimationStart");
                }
                fab.setVisibility(View.GONE);

            }

            public void onAnimationEnd(Animation animation) {
                toolbar.setTitle(getString(R.string.f_pr_reklamnaya_kompaniya));
                filtr.setVisibility(View.GONE);

                // A campaign blocked by moderation (status 2) can't add ads
                if(iStatus != 2){
                    floatAB.setVisibility(View.VISIBLE);
                }


                viewFiltr = false;
                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                    Log.d(getString(R.string.MyLog), "OFFonAnimationEnd");
                }
            }

            public void onAnimationRepeat(Animation animation) {
                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                    Log.d(getString(R.string.MyLog), "OFFonAnimationRepeat");
                }
            }
        });


        // Filter period, restored from the settings
        tv_filtr_date_from = (TextView) findViewById(R.id.tv_filtr_date_from);
        tv_filtr_date_to = (TextView) findViewById(R.id.tv_filtr_date_to);
        // Each picker owns a dateAndTime calendar that onFiltrDateFrom and onFiltrDateTo edit and
        // goFAB saves.
        filtrDateFrom = new ToolDataDoSet(context, tv_filtr_date_from);
        filtrDateTo = new ToolDataDoSet(context, tv_filtr_date_to);


        // The saved bounds seed the pickers, with fixed fallbacks when nothing is saved.
        // MyPrCompanyLoad.onPreExecute uses the same fallbacks, so the two pairs must be kept
        // equal.
        filtrDateFrom.dateAndTime.setTimeInMillis(mSettings.getLong(getString(R.string.FILTR_PR_CAB_PERIOD_FROM),
                1262304000000L));
        filtrDateTo.dateAndTime.setTimeInMillis(mSettings.getLong(getString(R.string.FILTR_PR_CAB_PERIOD_TO),
                1924991940000L));


        // Runs after setTimeInMillis, so it works with the restored values rather than the
        // calendars' initial time.
        filtrDateFrom.setInitialDateTime();
        filtrDateTo.setInitialDateTime();

    }


    /**
     * floatAB, which calls this, is hidden while the status is 2 or the filter panel is open.
     */
    public void goFloatAB(View v) {
        Intent intent = new Intent(this, PRAdsAdd.class);
        startActivity(intent);
    }


    /**
     * Editing a date only changes the picker's calendar. Nothing is saved or sent until goFAB
     * runs.
     */
    public void onFiltrDateFrom(View v) {

        if (getResources().getBoolean(R.bool.LOG_VIEW)) {
            Log.d(getString(R.string.MyLog), "Фильтр с");
        }
        filtrDateFrom.setDate();
    }

    public void onFiltrDateTo(View v) {

        if (getResources().getBoolean(R.bool.LOG_VIEW)) {
            Log.d(getString(R.string.MyLog), "Фильтр до");
        }
        filtrDateTo.setDate();
    }


    @Override
    public void onBackPressed() {
        // Back closes the drawer first, then the filter panel, and only then leaves the activity.
        if (myMenu.result != null && myMenu.result.isDrawerOpen()) {
            myMenu.result.closeDrawer();
        } else if (viewFiltr == true) {
            filtr.startAnimation(animationFiltrOff);
        } else {
            super.onBackPressed();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_pr_inc, menu);


        // The switch is the action view of menu_switch, so it can only be found after the inflate
        // above.
        View viewSwitch = menu.findItem(R.id.menu_switch).getActionView();
        switchMenu = (Switch) viewSwitch.findViewById(R.id.sw_menu_item);

        // The switch is disabled before anything else so a second status request cannot start
        // while one is pending. MyPrCompanyStatus enables it again when the answer arrives and
        // keeps the requested state only when the answer has error 1. While iStatus is 2 no
        // request is sent and the switch stays disabled. Changes made by code send nothing.
        switchMenu.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (switchByCode) {
                    return;
                }
                switchMenu.setEnabled(false);
                if(iStatus != 2) {
                    if (isChecked) {
                        // showUpdate is set so that MyPrCompanyStatus.onPreExecute shows the
                        // spinner during the request.
                        myRead = 1;
                        showUpdate = true;
                        new MyPrCompanyStatus().execute(strUrlRestatus);

                    } else {
                        showUpdate = true;
                        myRead = 0;
                        new MyPrCompanyStatus().execute(strUrlRestatus);
                    }
                }
            }
        });

        // Each call of this method starts a load. Starting it here instead of in onCreate means
        // switchMenu is already assigned when onPostExecute uses it.
        showUpdate = true;
        myPrCompanyLoad = new MyPrCompanyLoad();
        myPrCompanyLoad.execute(strUrl);

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_filtr:
                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                    Log.d(getString(R.string.MyLog), "menu_filtr");
                }
                // The same menu item opens or closes the panel, depending on viewFiltr.
                if (viewFiltr == false) {
                    filtr.startAnimation(animationFiltrOn);
                } else if (viewFiltr == true) {
                    filtr.startAnimation(animationFiltrOff);
                }
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }


    @Override
    public void onRefresh() {
        // The swipe already shows its own spinner, so onPreExecute must not be asked to turn it
        // on.
        showUpdate = false;
        onObnovlenie();
    }

    public void onObnovlenie() {

        // A new task is made for every refresh, since an AsyncTask instance can execute only once.
        myPrCompanyLoad = new MyPrCompanyLoad();
        myPrCompanyLoad.execute(strUrl);
    }

    public void goFAB(View v) {
        showUpdate = true;

        // Settings are written with apply before onObnovlenie runs. MyPrCompanyLoad.onPreExecute
        // reads the period back from settings, not from the pickers, and apply updates the
        // in-memory values at once, so the load sees the new period.
        filtr.startAnimation(animationFiltrOff);

        editor.putLong(getString(R.string.FILTR_PR_CAB_PERIOD_FROM), filtrDateFrom.dateAndTime.getTimeInMillis());
        editor.putLong(getString(R.string.FILTR_PR_CAB_PERIOD_TO), filtrDateTo.dateAndTime.getTimeInMillis());

        editor.apply();

        onObnovlenie();
    }


    void onStatisticLoad() {

    }




    /////////////////////////////////////////////////////////////////

    private class MyPrCompanyLoad extends AsyncTask<String, String, String> {
        /**
         * Runs on the UI thread before doInBackground, so the period and spinner are fixed before
         * the request starts.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Milliseconds are divided by 1000 and cast to int to give seconds; a saved 1000000 ms
            // becomes 1000. Values past 2147483647 seconds would wrap in the cast.
            filtrDateFromInt = (int) (mSettings.getLong(getString(R.string.FILTR_PR_CAB_PERIOD_FROM),
                    1262304000000L) / 1000);

            filtrDateToInt = (int) (mSettings.getLong(getString(R.string.FILTR_PR_CAB_PERIOD_TO),
                    1924991940000L) / 1000);



            if (showUpdate) {
                mSwipeRefreshLayout.setRefreshing(true);
            }

        }

        @Override
        protected String doInBackground(String... params) {
            // params[0] is the URL passed to execute, which is always strUrl here.
            String strUrl = params[0];
            // The literal string "null" is the failure sentinel that onPostExecute tests with
            // equals. It is returned when offline, when the request throws, or when reading the
            // body fails.
            String resultToDisplay = "null";
            URL url = null;
            InputStream in = null;
            HttpURLConnection urlConnection = null;
            if (!new ToolPortConnect().isOnline()) {
                // goAlterDialog is written on the background thread and read in onPostExecute. The
                // snackbar there appears when this check fails or the request throws.
                goAlterDialog = true;
                return resultToDisplay;

            } else {
                goAlterDialog = false;

                try {
                    url = new URL(strUrl);
                    if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                        Log.d(getString(R.string.MyLog), "url = " + url);
                    }

                    urlConnection = (HttpURLConnection) url.openConnection();

                    urlConnection.setReadTimeout(READ_TIMEOUT);

                    urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
                    // A POST with a form body; setDoOutput allows the body to be written.
                    urlConnection.setRequestMethod("POST");

                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);

                    // Builds the body as an encoded query, for example
                    // myCompanyID=5&fdatefrom=1000&fdateto=2000, with values percent-encoded by
                    // Uri.Builder.
                    Uri.Builder builder = new Uri.Builder()
                            .appendQueryParameter("myCompanyID", "" + myCompanyID)
                            .appendQueryParameter("fdatefrom", "" + filtrDateFromInt)
                            .appendQueryParameter("fdateto", "" + filtrDateToInt);


                    String query = builder.build().getEncodedQuery();

                    // Getting the output stream already opens the connection, so the later connect
                    // call adds nothing. The writer is flushed and closed so the whole body is
                    // sent before the response is read.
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
                    if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                        Log.d(getString(R.string.MyLog), "Exception");
                    }
                }
                // Any exception in the try above leaves in null and sets goAlterDialog, so the
                // connection snackbar appears.
                if (in != null) {
                    try {
                        // Reads the whole body as UTF-8. On IOException the stream is closed
                        // quietly and the sentinel stays as the result.
                        resultToDisplay = IOUtils.toString(in, "UTF-8");
                        in.close();
                    } catch (IOException e) {
                        IOUtils.closeQuietly(in);
                        if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                            Log.d(getString(R.string.MyLog), "IOException");
                        }
                        ;
                    }
                }
                // Disconnect runs whether or not the read worked, but only if openConnection got
                // that far.
                if (urlConnection != null) urlConnection.disconnect();
                return resultToDisplay;
            }
        }


        @Override
        protected void onPostExecute(String resultToDisplay) {
            super.onPostExecute(resultToDisplay);
            // The snackbar is attached to ll_back and reports the offline case or a failed request
            // from doInBackground.
            if (goAlterDialog) {
                new ToolSnackbarLong(context, ll_back, getString(R.string.error_connect_text), R.color.md_lime_500, R.color.text_dark_primary);
            }

            // The spinner is turned off in every case, including when the swipe gesture turned it
            // on.
            mSwipeRefreshLayout.setRefreshing(false);

            if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                Log.d(getString(R.string.MyLog), "resultToDisplay = " + resultToDisplay);
            }
            int otvet = 0;
            // The expected answer is an object whose data.error is 0 for a server error, with
            // message.code, or 1 for success, with item. Other error values change nothing. A
            // missing key throws JSONException, which is only logged, and fields read before the
            // throw keep their new values while the views stay as they were.
            if (!resultToDisplay.equals("null")) {
                try {
                    JSONObject jDatStatus = new JSONObject(resultToDisplay);

                    JSONObject jData = jDatStatus.getJSONObject("data");
                    otvet = jData.getInt("error");
                    if (otvet == 0) {
                        JSONObject jObjectMessage = jDatStatus.getJSONObject("message");
                        ErrorCode = jObjectMessage.getString("code");

                        // The dialog can't be dismissed by Back or an outside tap, only by its OK
                        // button.
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(getString(R.string.f_error))
                                .setMessage(getString(R.string.f_err_down) + "\n" + ErrorCode)
                                .setCancelable(false)
                                .setNegativeButton(getString(R.string.f_app_ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                        AlertDialog alert = builder.create();
                        alert.show();

                    } else {
                        if (otvet == 1) {


                            JSONObject jObject = jDatStatus.getJSONObject("item");

                            iBalance = jObject.getDouble("iBalance");

                            iPokas = jObject.getInt("iPokas");
                            iPerehod = jObject.getInt("iPerehod");
                            iSakladki = jObject.getInt("iSakladki");
                            iStatus = jObject.getInt("iStatus");
                            iModerComm = jObject.getString("iModerComm");


                            // BigDecimal.valueOf rounds the double's shortest decimal form, e.g.
                            // 2.25 gives 2.3 and 0.15 gives 0.2.
                            BigDecimal myBigDecimal = BigDecimal.valueOf(iBalance);

                            // setScale(1, ROUND_HALF_UP) shows the balance with one decimal place.
                            tv_myBallance.setText("" + (myBigDecimal.setScale(1, BigDecimal.ROUND_HALF_UP)));


                            tv_my_show.setText(new ToolStringStyleKM().setMyStringStyle(iPokas, -1));
                            tv_my_floating.setText(new ToolStringStyleKM().setMyStringStyle(iPerehod, -1));
                            tv_my_follow.setText(new ToolStringStyleKM().setMyStringStyle(iSakladki, -1));


                            // Statuses 1 and 0 set the switch under switchByCode so the listener
                            // sends nothing, then re-enable it. floatAB shows only while the
                            // filter panel is closed.
                            if(iStatus == 1) {
                                switchByCode = true;
                                switchMenu.setChecked(true);
                                switchByCode = false;
                                switchMenu.setEnabled(true);
                                tv_moder_comm.setVisibility(View.GONE);
                                if(viewFiltr == false) {
                                    floatAB.setVisibility(View.VISIBLE);
                                }
                            } else if(iStatus == 0) {
                                switchByCode = true;
                                switchMenu.setChecked(false);
                                switchByCode = false;
                                switchMenu.setEnabled(true);
                                tv_moder_comm.setVisibility(View.GONE);
                                if(viewFiltr == false) {
                                    floatAB.setVisibility(View.VISIBLE);
                                }
                            } else if(iStatus == 2){
                                // setChecked(false) is not wrapped in switchByCode, so the
                                // listener runs. It disables the switch again and sends nothing,
                                // because iStatus is already 2.
                                switchMenu.setEnabled(false);
                                switchMenu.setChecked(false);
                                tv_moder_comm.setVisibility(View.VISIBLE);
                                tv_moder_comm.setText(getString(R.string.pr_bloc_mod)+ " " + iModerComm);
                                floatAB.setVisibility(View.GONE);
                            }




                            // The chart hides when all three counters are zero or less. For
                            // example, 0, 0, 0 hides it, while 0, 5, 0 shows one full slice.
                            if (iPokas <= 0 && iPerehod <= 0 && iSakladki <= 0) {
                                pieChart.setVisibility(View.GONE);
                            } else {
                                pieChart.setVisibility(View.VISIBLE);
                                // Clears the selected-slice legend and the reused entries so
                                // slices from an earlier load don't pile up. The three entries
                                // keep a fixed order that mColors follows.
                                ll_legend_one.removeAllViews();
                                entries.clear();

                                entries.add(new PieEntry(iPokas, getString(R.string.rp_pie_pokaz)));
                                entries.add(new PieEntry(iPerehod, getString(R.string.rp_pie_perehod)));
                                entries.add(new PieEntry(iSakladki, getString(R.string.rp_pie_zakladki)));
                                set = new PieDataSet(entries, " ");
                                int[] mColors = {R.color.pie_blue, R.color.pie_green, R.color.pie_orang};
                                // The colours are resource IDs resolved through context, matched
                                // to the entries by index.
                                set.setColors(mColors, context);
                                set.setSliceSpace(3f);
                                set.setValueLinePart1OffsetPercentage(80.f);
                                set.setValueLineColor(ContextCompat.getColor(context, R.color.text_dark_secondary));
                                set.setValueLinePart1Length(0.3f);
                                set.setValueLinePart2Length(0.4f);
                                set.setYValuePosition(PieDataSet.ValuePosition.OUTSIDE_SLICE);
                                data = new PieData(set);
                                data.setValueFormatter(new ToolFormatePercent());
                                data.setValueTextSize(12f);
                                pieChart.setData(data);
                                data.setValueTextColor(ContextCompat.getColor(context, R.color.text_dark_secondary));
                                pieChart.setRotationEnabled(false);
                                pieChart.setCenterTextColor(ContextCompat.getColor(context, R.color.text_dark_secondary));
                                legend = pieChart.getLegend();
                                legend.setForm(Legend.LegendForm.CIRCLE);
                                legend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
                                legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
                                legend.setOrientation(Legend.LegendOrientation.VERTICAL);
                                legend.setTextSize(12f);
                                pieChart.setCenterTextSize(12f);
                                pieChart.setCenterText(context.getString(R.string.CARACCOUNT));
                                // A new listener replaces the old one on each rebuild, capturing
                                // the current set and legend fields.
                                pieChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
                                    @Override
                                    public void onValueSelected(Entry e, Highlight h) {

                                        // set.getEntryIndex(e) gives the slice's position, 0 to 2,
                                        // which picks the matching legend entry's colour. e.getY()
                                        // is the raw count as a float, so 30 shows as 30.0, not as
                                        // a percentage.
                                        PieEntry pe = (PieEntry) e;
                                        ll_legend_one.removeAllViews();
                                        ll_legend_one.addView(new MyToolLegendSet().setMyLeg(context, legend.getEntries()[set.getEntryIndex(e)].formColor,
                                                pe.getLabel().toString(), "" + e.getY(), ll_legend_one));


                                    }

                                    @Override
                                    public void onNothingSelected() {
                                        // Deselecting a slice clears the single legend row shown
                                        // below the chart.
                                        ll_legend_one.removeAllViews();

                                    }
                                });
                                // The slices grow in over 1000 ms each time the chart is rebuilt.
                                pieChart.animateY(1000, Easing.EasingOption.EaseOutBack);
                            }

                        }

                    }

                } catch (JSONException e) {
                    if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                        Log.d(getString(R.string.MyLog), "JSONException");

                    }
                }
            }

            if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                Log.d(getString(R.string.MyLog), "otvet = " + otvet);
            }
        }
    }


    /**
     * Builds the one legend row shown for a selected slice.
     */
    private class MyToolLegendSet {

        MyToolLegendSet() {
        }

        /**
         * Inflates with attachToRoot false, so parent only supplies layout params and the caller
         * adds the returned view. The circle form gets the slice colour.
         */
        public View setMyLeg(Context context, int color, String category, String cost, ViewGroup parent) {

            final LayoutInflater layoutInflater = LayoutInflater.from(context);
            View dView = layoutInflater.inflate(R.layout.legend, parent, false);
            RelativeLayout legend = (RelativeLayout) dView.findViewById(R.id.legend_form);
            TextView tv_category = (TextView) dView.findViewById(R.id.tv_name);
            TextView tv_cost = (TextView) dView.findViewById(R.id.tv_value);
            TextView tv_percent = (TextView) dView.findViewById(R.id.tv_percent);

            legend.setBackground(new ToolCirchleFormLegend(color));
            tv_category.setText(category);
            tv_cost.setText(cost);

            return dView;
        }
    }



    /**
     * Sends the on/off change and sets the switch from the answer. Its request and error handling
     * follow MyPrCompanyLoad, but the body holds only myCompanyID and myRead.
     */
    private class MyPrCompanyStatus extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The switch listener always sets showUpdate to true before execute, so the spinner
            // shows during this request.
            if (showUpdate) {
                mSwipeRefreshLayout.setRefreshing(true);
            }

        }

        @Override
        protected String doInBackground(String... params) {
            String strUrl = params[0];
            String resultToDisplay = "null";
            URL url = null;
            InputStream in = null;
            HttpURLConnection urlConnection = null;
            if (!new ToolPortConnect().isOnline()) {
                goAlterDialog = true;
                return resultToDisplay;

            } else {
                goAlterDialog = false;

                try {
                    url = new URL(strUrl);
                    if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                        Log.d(getString(R.string.MyLog), "url = " + url);
                    }

                    urlConnection = (HttpURLConnection) url.openConnection();

                    urlConnection.setReadTimeout(READ_TIMEOUT);

                    urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
                    urlConnection.setRequestMethod("POST");

                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);

                    // Body example: myCompanyID=5&myRead=1.
                    Uri.Builder builder = new Uri.Builder()
                            .appendQueryParameter("myCompanyID", "" + myCompanyID)
                            .appendQueryParameter("myRead", "" + myRead);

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
                    if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                        Log.d(getString(R.string.MyLog), "Exception");
                    }
                }
                if (in != null) {
                    try {
                        resultToDisplay = IOUtils.toString(in, "UTF-8");
                        in.close();
                    } catch (IOException e) {
                        IOUtils.closeQuietly(in);
                        if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                            Log.d(getString(R.string.MyLog), "IOException");
                        }
                        ;
                    }
                }
                if (urlConnection != null) urlConnection.disconnect();
                return resultToDisplay;
            }
        }


        @Override
        protected void onPostExecute(String resultToDisplay) {
            super.onPostExecute(resultToDisplay);
            if (goAlterDialog) {
                new ToolSnackbarLong(context, ll_back, getString(R.string.error_connect_text), R.color.md_lime_500, R.color.text_dark_primary);
            }
            mSwipeRefreshLayout.setRefreshing(false);
            // Until the answer confirms the request, the switch shows the state from before it.
            switchByCode = true;
            switchMenu.setChecked(myRead == 0);
            switchByCode = false;
            switchMenu.setEnabled(true);

            if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                Log.d(getString(R.string.MyLog), "resultToDisplay = " + resultToDisplay);
            }
            int otvet = 0;
            if (!resultToDisplay.equals("null")) {
                try {
                    JSONObject jDatStatus = new JSONObject(resultToDisplay);

                    JSONObject jData = jDatStatus.getJSONObject("data");
                    otvet = jData.getInt("error");
                    if (otvet == 0) {
                        JSONObject jObjectMessage = jDatStatus.getJSONObject("message");
                        ErrorCode = jObjectMessage.getString("code");

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(getString(R.string.f_error))
                                .setMessage(getString(R.string.f_err_down) + "\n" + ErrorCode)
                                .setCancelable(false)
                                .setNegativeButton(getString(R.string.f_app_ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                        AlertDialog alert = builder.create();
                        alert.show();

                    } else {
                        // Only data.error 1 applies the requested state. iStatus is not updated
                        // here and keeps the value from the last load until the next
                        // MyPrCompanyLoad runs.
                        if (otvet == 1) {



                            // On success the switch and floatAB follow myRead, the state that was
                            // requested, not a value read from the answer.
                            if (myRead == 1) {
                                switchByCode = true;
                                switchMenu.setChecked(true);
                                switchByCode = false;
                                switchMenu.setEnabled(true);
                                tv_moder_comm.setVisibility(View.GONE);
                                if(viewFiltr == false) {
                                    floatAB.setVisibility(View.VISIBLE);
                                }
                            } else if (myRead == 0) {
                                switchByCode = true;
                                switchMenu.setChecked(false);
                                switchByCode = false;
                                switchMenu.setEnabled(true);

                                tv_moder_comm.setVisibility(View.GONE);
                                if(viewFiltr == false) {
                                    floatAB.setVisibility(View.VISIBLE);
                                }
                            }

                        }

                    }

                } catch (JSONException e) {
                    // A malformed answer is only logged, and the switch keeps the pre-request
                    // state set above.
                    if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                        Log.d(getString(R.string.MyLog), "JSONException");

                    }
                }
            }

            if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                Log.d(getString(R.string.MyLog), "otvet = " + otvet);
            }
        }
    }






}
