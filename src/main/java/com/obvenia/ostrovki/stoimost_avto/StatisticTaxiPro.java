/*
 * Fetches trip statistics for one car and user from a server in the background and shows them as a
 * bar chart card. The constructor reads the IDs, the date filter, the period choice and the pro
 * flag from shared preferences, then adds a loading card to the container. doInBackground posts
 * these values, groups the returned records into day, week or month buckets, and fills the
 * parallel lists and bar entries. It also computes last-period figures in fields that
 * onPostExecute then passes to onBuildStatistic. A result of zero removes the card instead, and
 * the refresh spinner is stopped in either case.
 */
package com.obvenia.ostrovki.stoimost_avto;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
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
import java.util.Calendar;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatisticTaxiPro extends AsyncTask<String, String, Float> {
    private BarChart barChart;
    private Legend legend;
    private RadioButton rb_day, rb_week, rb_mont;

    /**
     * Both timeouts are in milliseconds, so 300000 allows five minutes to connect and five minutes
     * between reads.
     */
    private static final int CONNECT_TIMEOUT = 300000;
    private static final int READ_TIMEOUT = 300000;
    /**
     * Bucket lengths in seconds. Buckets are iDate / PERIOD counted from the Unix epoch, so month
     * buckets have a fixed length and do not match calendar months.
     */
    private static final int SEC_DAY = 86400, SEC_WEEK = 86400*7, SEC_MONTH = 2629743;
    /**
     * PERIOD is one of the bucket lengths, chosen from STAT_DINAMIC in the constructor.
     * MY_FOR_INDEX is where the item scan resumes for the next bucket.
     */
    private int PERIOD = 0, MY_FOR_INDEX = 0;
    private View item;
    /**
     * One bar per bucket, with x equal to the bucket's position in graf_date and the date label
     * attached as entry data.
     */
    private List<BarEntry> entries;
    private String strUrlPrUniversal = ToolVars.SITE_URL + "/php/m/ver-45/mystatistic_taxi_pro";
    private int myID = 0;
    private String myLang = "EN";
    private LinearLayout ll_content, ll_body, ll_body_filtr;
    private RelativeLayout rl_item;
    private LinearLayout rl_visible_pro;
    private Boolean goAlterDialog = false;
    private boolean filtr = false;
    private TextView tv_top_free, tv_sum_all, tv_name;
    private Button bt_go_pro, bt_top_go;
    private Context context;
    private SharedPreferences mSettings;
    private SharedPreferences.Editor editor;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    private int myCarId = 0;

    /**
     * 0, 1 and 2 choose day, week and month buckets. The value is read from preferences and
     * written back by the radio buttons.
     */
    private int STAT_DINAMIC = 1;
    /**
     * Replaced by the server's "leftshow" value. For non-pro users a value of zero or less shows
     * the pro overlay.
     */
    private  int LEFT_SHOW = 50;

    private Boolean MY_PRO = false;
    private Float mySummDB = 0f;
    private Float mySummProc = 0f;
    private int myMan = 0;
    private Float myManProc = 0f;
    private ProgressBar pb_load;
    private LinearLayout ll_legend_one;
    int idMyEvent = 0;

    private int filtrDateFromInt = 0, filtrDateToInt = 0;
    /**
     * At most this many bars are visible at once. Older bars are reached by dragging.
     */
    private static final float MAX_VALUE_X = 10f;
    private ImageView iv_filtr_on;
    // massive
    private ArrayList<String> graf_date;
    /**
     * graf_date, graf_summ and graf_user are parallel: the same index describes the same bucket.
     */
    private ArrayList<Float> graf_summ;
    private ArrayList<Integer> graf_user;

    /**
     * Must run on the UI thread, because it inflates the card and adds it to ll_content before any
     * data has loaded.
     */
    StatisticTaxiPro(Context context, LinearLayout ll_content, SwipeRefreshLayout mSwipeRefreshLayout) {
        this.context = context;
        this.ll_content = ll_content;

        mSettings = this.context.getSharedPreferences(this.context.getString(R.string.APP_PREFERENCES), Context.MODE_PRIVATE);
        editor = mSettings.edit();

        this.myID = mSettings.getInt(this.context.getString(R.string.APP_PREFERENCES_GLOBAL_ID), 0);
        this.myCarId = mSettings.getInt(this.context.getString(R.string.APP_PREFERENCES_GLOBAL_ID_CAR), 0);
        this.myLang = mSettings.getString(this.context.getString(R.string.APP_PREFERENCES_USER_LANGUAGE), "EN");

        // Дата по умолчанию
        // 01.01.2010 00:00:00 = 1262304000
        // 31.12.2030 23:59:00 = 1924991940
        entries = new ArrayList<BarEntry>();
        entries.clear();
        // The filter bounds are stored in milliseconds; the defaults are the dates given in the
        // comment above.
        long filtrDateFrom = mSettings.getLong(this.context.getString(R.string.FILTR_STATIS_PERIOD_FROM), 1262304000000L);
        long filtrDateTo = mSettings.getLong(this.context.getString(R.string.FILTR_STATIS_PERIOD_TO), 1924991940000L);
        // The server takes seconds, so the bounds are divided by 1000 before they are sent.
        filtrDateFromInt = (int)(filtrDateFrom / 1000);
        filtrDateToInt = (int)(filtrDateTo / 1000);
        this.mSwipeRefreshLayout = mSwipeRefreshLayout;
        this.idMyEvent = mSettings.getInt(this.context.getString(R.string.DEFAULT_EVENT_ID_STAT), 0);
        this.STAT_DINAMIC = mSettings.getInt(this.context.getString(R.string.APP_PREFERENCES_TAXI_STAT_DIM), 1);
        this.MY_PRO = mSettings.getBoolean(this.context.getString(R.string.APP_PREFERENCES_GLOBAL_PRO), false);
        // Only STAT_DINAMIC values 0, 1 and 2 give PERIOD a bucket length.
        if (this.STAT_DINAMIC == 0){
            this.PERIOD = SEC_DAY;
        }
        else if (this.STAT_DINAMIC == 1){
            this.PERIOD = SEC_WEEK;
        }
        else if (this.STAT_DINAMIC == 2){
            this.PERIOD = SEC_MONTH;
        }

        // массивы для графика
        this.graf_date = new ArrayList<String>();
        this.graf_summ = new ArrayList<Float>();
        this.graf_user = new ArrayList<Integer>();

        LayoutInflater inflater = LayoutInflater.from(this.context);
        // Inflated with attachToRoot false so the layout params come from ll_content, then added
        // explicitly on the next lines.
        this.item = inflater.inflate(R.layout.statistic_taxi_pro, ll_content, false);
        this.iv_filtr_on = (ImageView) this.item.findViewById(R.id.iv_filtr_on);
        // The filter icon stays disabled until onBuildStatistic enables it after data arrives.
        this.iv_filtr_on.setEnabled(false);
        this.ll_content.addView(item);
    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
    @Override
    protected Float doInBackground(String... urls) {
        // The string "null" marks a missing or unreadable response, and parsing is skipped while
        // it holds.
        String resultToDisplay = "null";
        String strUrlPr = strUrlPrUniversal;
        ToolPortConnect port = new ToolPortConnect();
        boolean connect = port.isOnline();
        // When offline, goAlterDialog is set and the method falls through to return 0, so
        // onPostExecute removes the card.
        if (connect) {
            this.goAlterDialog = false;
            // Server
            InputStream in = null;
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(strUrlPr);
                if (this.context.getResources().getBoolean(R.bool.LOG_VIEW)) {Log.d(this.context.getString(R.string.MyLog), "url = " + url);}

                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setReadTimeout(READ_TIMEOUT);
                urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);


                // The parameters are sent as a form-encoded POST body, not in the URL, with both
                // dates in seconds.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("idMyEvent", "" + this.idMyEvent)
                        .appendQueryParameter("onStatisticCarId", "" + this.myCarId)
                        .appendQueryParameter("onStatisticUserId", "" + this.myID)
                        .appendQueryParameter("fdatefrom", "" + this.filtrDateFromInt)
                        .appendQueryParameter("fdateto", "" + this.filtrDateToInt);
                String query = builder.build().getEncodedQuery();

                if (this.context.getResources().getBoolean(R.bool.LOG_VIEW)) {Log.d(this.context.getString(R.string.MyLog), "query = " + query);}

                // The body must be fully written and closed before getInputStream, which is what
                // sends the request and waits for the reply.
                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();


                in = new BufferedInputStream(urlConnection.getInputStream());
            }
            catch (Exception e) {
                // Any failure to connect, write or open the response leaves in null, so
                // resultToDisplay stays "null".
                if (this.context.getResources().getBoolean(R.bool.LOG_VIEW)) {Log.d(this.context.getString(R.string.MyLog), "Exception");}
            }
            //Обработка результата
            if (in != null){
                try {
                    // Reads the whole response body into one string.
                    resultToDisplay = IOUtils.toString(in, "UTF-8");
                    in.close();
                }
                catch (IOException e) {
                    if (this.context.getResources().getBoolean(R.bool.LOG_VIEW)) {Log.d(this.context.getString(R.string.MyLog), "IOException");}
                    IOUtils.closeQuietly(in);
                    resultToDisplay = "null";
                }
            }

            // Disconnect runs whether or not the request succeeded.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            if (this.context.getResources().getBoolean(R.bool.LOG_VIEW)) {Log.d(this.context.getString(R.string.MyLog), "resultToDisplay = " + resultToDisplay);}
            if (!resultToDisplay.equals("null")){
                try {
                    // In "data", error 0 means the server could not produce data, with a code
                    // under "message". Error 1 means success. Any other value falls through to
                    // return 0.
                    JSONObject jsonMainNode = new JSONObject(resultToDisplay);
                    JSONObject jsonRes = jsonMainNode.getJSONObject("data");
                    int myError = jsonRes.getInt("error");
                    if (myError == 0) {
                        // не сделана
                        JSONObject jsonMess = jsonMainNode.getJSONObject("message");
                        if (this.context.getResources().getBoolean(R.bool.LOG_VIEW)) {Log.d(this.context.getString(R.string.MyLog), "Не удалось загрузить данные для гистограммы ремонта - " + jsonMess.getString("code")); }
                    }
                    else if (myError == 1) {
                        // сделана
                        this.LEFT_SHOW = jsonRes.getInt("leftshow");
                        // The first item's iDate sets the first bucket. The scan below assumes
                        // items are ordered by ascending iDate.
                        JSONArray jsonArrayItem = jsonMainNode.getJSONArray("item");
                        // With an empty item array setDate stays 0, so buckets would run from
                        // bucket 0. Their total is then 0 and the card is removed.
                        int setDate = 0;
                        if (jsonArrayItem.length() > 0){
                            JSONObject jo = jsonArrayItem.getJSONObject(0);
                            setDate = jo.getInt("iDate") ;
                        }
                        // Buckets end at the current time, or at the filter end if that is
                        // earlier.
                        int nowDate = (int)(Calendar.getInstance().getTimeInMillis() / 1000);
                        if (this.filtrDateToInt < nowDate){
                            nowDate = this.filtrDateToInt;
                        }
                        // When the end is not after the first record, no buckets are built and the
                        // lists stay empty.
                        if (nowDate > setDate) {
                            // For example, with week buckets (604800 s) and setDate 1300000,
                            // startPer is 2. With an end of 2500000, endPer is 4, giving three
                            // buckets: 2, 3 and 4.
                            int startPer = setDate / this.PERIOD;
                            int endPer = nowDate / this.PERIOD;
                            for (int i = startPer; i <= endPer; i++) {
                                if (this.STAT_DINAMIC == 0){
                                    // Day buckets are labelled with their start date only.
                                    this.graf_date.add(DateUtils.formatDateTime(this.context, this.PERIOD * i * 1000L, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR).toString());
                                }
                                else {
                                    // Week and month buckets are labelled from their start to the
                                    // start of the next bucket.
                                    this.graf_date.add(DateUtils.formatDateTime(this.context, this.PERIOD * i * 1000L, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR).toString()
                                            + " - " + DateUtils.formatDateTime(this.context, (this.PERIOD * i + this.PERIOD) * 1000L, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR).toString());
                                }
                                Float mySum = 0f;
                                int iUsers = 0;
                                // Sums every item whose bucket equals i and skips items from
                                // earlier buckets. At the first item of a later bucket it stores
                                // that index and stops, so the next bucket resumes there instead
                                // of rescanning from 0.
                                for (int ii = this.MY_FOR_INDEX; ii < jsonArrayItem.length(); ii++) {
                                    JSONObject jo = jsonArrayItem.getJSONObject(ii);
                                    int iDate = jo.getInt("iDate");
                                    Float iSumm = (float)jo.getDouble("iSumm");
                                    int iUser = jo.getInt("iUser");
                                    int setI = iDate / this.PERIOD;
                                    if (setI == i) {
                                        mySum = mySum + iSumm;
                                        iUsers = iUsers + iUser;
                                    }
                                    else if (setI > i){
                                        this.MY_FOR_INDEX = ii;
                                        break;
                                    }
                                }
                                // Every bucket gets a value, even 0, so bars and labels stay
                                // aligned with the bucket index.
                                this.graf_summ.add(mySum);
                                this.graf_user.add(iUsers);
                            }
                        }
                        if (this.context.getResources().getBoolean(R.bool.LOG_VIEW)) {Log.d("MyLogs", "graf_date.size() = " + this.graf_date.size());}
                        float i = 0;
                        for (int ii = 0; ii < this.graf_date.size(); ii++) {
                            // The label passed as data is what the selection listener later shows
                            // in the legend.
                            this.entries.add(new BarEntry(i, this.graf_summ.get(ii), this.graf_date.get(ii).toString()));
                            i = i + 1f;
                        }
                        // статистика
                        if (this.graf_summ.size() > 0) {
                            Float val1 = this.graf_summ.get(this.graf_summ.size() - 1);
                            Float val2 = 0f;
                            if (this.graf_summ.size() > 1) {
                                val2 = this.graf_summ.get(this.graf_summ.size() - 2);
                            }
                            this.mySummDB = val1;
                            if (val1 > val2) {
                                // A rise is divided by the new value and a fall by the old one,
                                // always the larger value, so the result lies between -100 and
                                // 100. For example, 100 to 150 gives +33.3 and 150 to 100 gives
                                // -33.3.
                                this.mySummProc = 100 * (val1 - val2) / val1;
                            }
                            else if (val2 > val1) {
                                this.mySummProc = 100 * (val1 - val2) / val2;
                            }
                            else
                            {
                                this.mySummProc = 0f;
                            }
                        }
                        else {
                            this.mySummDB = 0f;
                            this.mySummProc = 0f;
                        }
                        // The same comparison applied to user counts. 100f forces float division,
                        // so 4 to 6 users gives 33.3 rather than an integer result.
                        if (this.graf_user.size() > 0){
                            int valUser1 = this.graf_user.get(this.graf_user.size() - 1);
                            int valUser2 = 0;
                            if (this.graf_user.size() > 1) {
                                valUser2 = this.graf_user.get(this.graf_user.size() - 2);
                            }
                            this.myMan = valUser1;
                            if (valUser1 > valUser2) {
                                this.myManProc = 100f * (valUser1 - valUser2) / valUser1;
                            }
                            else if (valUser2 > valUser1) {
                                this.myManProc = 100f * (valUser1 - valUser2) / valUser2;
                            }
                            else
                            {
                                this.myManProc = 0f;
                            }
                        }
                        else {
                            this.myMan = 0;
                            this.myManProc = 0f;
                        }
                        // The total of all buckets is the task result. Zero or less makes
                        // onPostExecute drop the card.
                        Float myAllSum = 0f;
                        for (int ii = 0; ii < this.graf_summ.size(); ii++) {
                            myAllSum = myAllSum + this.graf_summ.get(ii);
                        }
                        return myAllSum;
                    }
                }
                catch (JSONException e){
                    if (this.context.getResources().getBoolean(R.bool.LOG_VIEW)) {Log.d(this.context.getString(R.string.MyLog), "JSONException");}
                }
            }
        }
        else{
            this.goAlterDialog = true;
        }
        // Reached when offline, when the request or parsing fails, or when the server reports an
        // error.
        return 0f;
    }

    @Override
    protected void onPostExecute(Float myVal) {
        super.onPostExecute(myVal);
        // Runs on the UI thread after doInBackground, so the fields it filled are ready to read
        // here.
        if (myVal > 0){
            onBuildStatistic(myVal, this.mySummDB, this.mySummProc, this.myMan, this.myManProc);
        }
        else {
            this.ll_content.removeView(this.item);
        }
        // The swipe refresh indicator is stopped whether the card was built or removed.
        mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Binds the card's views and fills them with the totals, the chart and the listeners. It
     * relies on entries, graf_user and LEFT_SHOW having been filled by doInBackground.
     */
    void onBuildStatistic(Float myAllSum, Float val1, Float valProc1, int valUser1, Float valProcUser){
        rl_item = (RelativeLayout) this.item.findViewById(R.id.rl_item);
        ll_body = (LinearLayout) this.item.findViewById(R.id.ll_body);
        ll_body_filtr = (LinearLayout) this.item.findViewById(R.id.ll_body_filtr);
        tv_name = (TextView) this.item.findViewById(R.id.tv_name);
        barChart = (BarChart) this.item.findViewById(R.id.chart);
        ll_legend_one = (LinearLayout) this.item.findViewById(R.id.ll_legend_one);
        bt_go_pro = (Button) this.item.findViewById(R.id.bt_go_pro);
        rb_day = (RadioButton) this.item.findViewById(R.id.rb_day);
        rb_week = (RadioButton) this.item.findViewById(R.id.rb_week);
        rb_mont = (RadioButton) this.item.findViewById(R.id.rb_mont);
        tv_top_free = (TextView) this.item.findViewById(R.id.tv_top_free);
        bt_top_go = (Button) this.item.findViewById(R.id.bt_top_go);
        rl_visible_pro = (LinearLayout)this.item.findViewById(R.id.rl_visible_pro);

        TextView tv_summ = (TextView) this.item.findViewById(R.id.tv_summ);
        TextView tv_summ_proc = (TextView) this.item.findViewById(R.id.tv_summ_proc);
        TextView tv_man = (TextView) this.item.findViewById(R.id.tv_man);
        TextView tv_man_proc = (TextView) this.item.findViewById(R.id.tv_man_proc);
        tv_sum_all = (TextView) this.item.findViewById(R.id.tv_sum_all);
        this.pb_load = (ProgressBar) this.item.findViewById(R.id.pb_load);

        // Swaps the progress bar for the chart body now that data exists, and lets the filter
        // toggle work.
        iv_filtr_on.setEnabled(true);
        pb_load.setVisibility(View.GONE);
        ll_body.setVisibility(View.VISIBLE);

        // BigDecimal takes the float's exact binary value, and setScale rounds it half up to one
        // decimal. For example, 12.34 becomes 12.3.
        BigDecimal my_data_sum = new BigDecimal(myAllSum);
        tv_sum_all.setText("" + my_data_sum.setScale(1, BigDecimal.ROUND_HALF_UP));
        my_data_sum = new BigDecimal(val1);
        tv_summ.setText("" + my_data_sum.setScale(1, BigDecimal.ROUND_HALF_UP));
        tv_man.setText("" + valUser1);

        BigDecimal my_data_sum_proc = new BigDecimal(valProcUser);
        BigDecimal my_data_sum_proc2 = new BigDecimal(valProc1);

        // The colour follows the sign. Only positive values get an explicit "+", because negative
        // values already print their minus.
        if (valProcUser > 0) {
            tv_man_proc.setTextColor(ContextCompat.getColor(this.context, R.color.md_green_700));
            tv_man_proc.setText("+" + my_data_sum_proc.setScale(1, BigDecimal.ROUND_HALF_UP)+ "%");
        }
        else if (valProcUser < 0){
            tv_man_proc.setTextColor(ContextCompat.getColor(this.context, R.color.md_red_700));
            tv_man_proc.setText(my_data_sum_proc.setScale(1, BigDecimal.ROUND_HALF_UP) + "%");
        }
        else{
            tv_man_proc.setTextColor(ContextCompat.getColor(this.context, R.color.text_dark_secondary));
            tv_man_proc.setText(my_data_sum_proc.setScale(1, BigDecimal.ROUND_HALF_UP)+ "%");
        }

        if (valProc1 > 0) {
            tv_summ_proc.setTextColor(ContextCompat.getColor(this.context, R.color.md_green_700));
            tv_summ_proc.setText("+" + my_data_sum_proc2.setScale(1, BigDecimal.ROUND_HALF_UP)+ "%");
        }
        else if (valProc1 < 0){
            tv_summ_proc.setTextColor(ContextCompat.getColor(this.context, R.color.md_red_700));
            tv_summ_proc.setText( my_data_sum_proc2.setScale(1, BigDecimal.ROUND_HALF_UP)+ "%");
        }
        else{
            tv_summ_proc.setTextColor(ContextCompat.getColor(this.context, R.color.text_dark_secondary));
            tv_summ_proc.setText( my_data_sum_proc2.setScale(1, BigDecimal.ROUND_HALF_UP)+ "%");
        }

        // pro
        if (!this.MY_PRO){
            this.tv_top_free.setVisibility(View.VISIBLE);
            this.bt_go_pro.setVisibility(View.VISIBLE);
            this.tv_top_free.setText("(" + this.LEFT_SHOW + " " +this.context.getString(R.string.stat_taxi_free)+ ")");
            if (this.LEFT_SHOW > 0){
                this.rl_visible_pro.setVisibility(View.GONE);
            }
            else{
                this.rl_visible_pro.setVisibility(View.VISIBLE);
                // The card's height is known only after layout, so a one-time global layout
                // listener sizes the overlay to match rl_item.
                ViewTreeObserver vto = rl_item.getViewTreeObserver();
                if (vto.isAlive()) {
                    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {Log.d("MyLogs", "ViewTreeObserver"); }
                            // The listener removes itself on its first call, so later layouts do
                            // not resize the overlay again.
                            rl_item.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            int height_block = rl_item.getHeight();
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.MATCH_PARENT, height_block);
                            rl_visible_pro.setLayoutParams(params);
                        }
                    });
                }
            }
        }
        else{
            // PRO
            this.tv_top_free.setVisibility(View.INVISIBLE);
            this.bt_go_pro.setVisibility(View.GONE);
        }
        // Checks the button for the saved period. This happens before the listeners are attached,
        // so it does not write the preference back.
        if (STAT_DINAMIC == 0){
            rb_day.setChecked(true);
        }
        else if (STAT_DINAMIC == 1){
            rb_week.setChecked(true);
        }
        else if (STAT_DINAMIC == 2){
            rb_mont.setChecked(true);
        }
        // These listeners only store the new period in the field and in preferences. PERIOD and
        // the chart are not rebuilt; the constructor of a later instance reads the stored value.
        rb_day.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    STAT_DINAMIC = 0;
                    editor.putInt(context.getString(R.string.APP_PREFERENCES_TAXI_STAT_DIM), STAT_DINAMIC);
                    editor.apply();
                }
            }
        });
        rb_week.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    STAT_DINAMIC = 1;
                    editor.putInt(context.getString(R.string.APP_PREFERENCES_TAXI_STAT_DIM), STAT_DINAMIC);
                    editor.apply();
                }
            }
        });
        rb_mont.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    STAT_DINAMIC = 2;
                    editor.putInt(context.getString(R.string.APP_PREFERENCES_TAXI_STAT_DIM), STAT_DINAMIC);
                    editor.apply();
                }
            }
        });


        // Both buttons open the same payment screen.
        this.bt_go_pro.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intPDig = new Intent(context, ToolPaymentPro.class);

                context.startActivity(intPDig);
            }
        });

        this.bt_top_go.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intPDig = new Intent(context, ToolPaymentPro.class);
                context.startActivity(intPDig);
            }
        });

        // Vertical grid lines are kept, but the X axis labels and axis line are hidden.
        XAxis xAxis = barChart.getXAxis();
        xAxis.setDrawGridLines(true);
        xAxis.setLabelRotationAngle(270f);
        // не рисовать подписи оси X
        xAxis.setDrawLabels(false);
        // не рисовать и линию оси X
        xAxis.setDrawAxisLine(false);
        // правая ось Y
        YAxis rightAxis = barChart.getAxisRight();
        // если false - то вообще не рисовать оба ряда подписей оси Y
        rightAxis.setEnabled(false);

        // левая ось Y
        YAxis leftAxis = barChart.getAxisLeft();
        // не рисовать подписи
        leftAxis.setDrawLabels(false);
        // также не рисовать линию оси Y
        leftAxis.setDrawAxisLine(false);
        // не рисовать сетку горизонтальными линиями
        leftAxis.setDrawGridLines(false);
        // нарисовать линию нуля
        leftAxis.setDrawZeroLine(true);

        // Zoom is off but dragging is on, which is how bars beyond the visible ten are reached.
        barChart.setScaleEnabled(false);
        barChart.setTouchEnabled(true);
        barChart.setDragEnabled(true);


        // The empty label matters little, because the legend is turned off below.
        BarDataSet set1 = new BarDataSet(entries, "");

        // The colour is given as a resource ID, and this overload resolves it through the context.
        set1.setColors(new int[]{R.color.md_green_200}, this.context);
        set1.setHighlightEnabled(true);
        set1.setHighLightAlpha(255);
        set1.setHighLightColor(ContextCompat.getColor(this.context, R.color.md_lime_200));

        BarData data = new BarData(set1);
        data.setValueTextSize(12f);
        data.setValueTextColor(ContextCompat.getColor(this.context, R.color.text_dark_secondary));

        data.setBarWidth(0.8f); // set custom bar width



        barChart.setData(data);
        // Fits the x range to the bars. The next line then limits the visible range to MAX_VALUE_X
        // bars.
        barChart.setFitBars(true); // make the x-axis fit exactly all bars
        barChart.getDescription().setEnabled(false);
        // показывать кол-во столбцов
        barChart.setVisibleXRangeMaximum(MAX_VALUE_X); // ограничиваем «скроллинг» 10 столбиками


        // With more than ten bars the view starts scrolled to the newest ten. For example, 25 bars
        // gives moveViewToX(15).
        if (set1.getValues().size() > MAX_VALUE_X){
            barChart.moveViewToX(set1.getValues().size() - MAX_VALUE_X);
        }


        legend = barChart.getLegend();
        legend.setEnabled(false);

        barChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                // Shows one legend row for the tapped bar: its date label, then the bucket's user
                // count in brackets and its sum. Because x equals the bucket index, it can index
                // graf_user directly.
                ll_legend_one.removeAllViews();
                MyToolLegendSet setLegend = new MyToolLegendSet();
                ll_legend_one.addView(setLegend.setMyLeg(context, ContextCompat.getColor(context, R.color.md_lime_200), e.getData().toString(),
                        "(" + graf_user.get((int)e.getX()) + ") " + e.getY(), ll_legend_one));
            }
            @Override
            public void onNothingSelected() {
                ll_legend_one.removeAllViews();
            }
        });
        // Filtr

        iv_filtr_on.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between the chart body and the filter panel, switching the title and
                // icon. Returning to the chart replays a one-second bounce animation.
                if (!filtr) {
                    filtr = true;
                    tv_name.setText(context.getString(R.string.stat_taxi_set));
                    iv_filtr_on.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.f_z_settings_pink));
                    ll_body.setVisibility(View.GONE);
                    ll_body_filtr.setVisibility(View.VISIBLE);

                }
                else {
                    filtr = false;

                    tv_name.setText(context.getString(R.string.stat_taxi_top));
                    iv_filtr_on.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.f_z_settings_dark));
                    ll_body_filtr.setVisibility(View.GONE);
                    ll_body.setVisibility(View.VISIBLE);
                    barChart.animateY(1000, Easing.EasingOption.EaseOutBounce);
                }
            }
        });
    }
    // класс создания элемента легенды
    private class MyToolLegendSet {
        MyToolLegendSet() {
        }
        /**
         * Inflates one legend row into ll without attaching it; the caller adds it. The row shows
         * a round colour marker, the date text and the value text.
         */
        public View setMyLeg(Context ct, int col, String valDate, String valSum, ViewGroup ll) {
            View item = LayoutInflater.from(ct).inflate(R.layout.legend, ll, false);
            RelativeLayout legend_form = (RelativeLayout) item.findViewById(R.id.legend_form);
            TextView tv_name = (TextView) item.findViewById(R.id.tv_name);
            TextView tv_value = (TextView) item.findViewById(R.id.tv_value);
            legend_form.setBackground(new ToolCirchleFormLegend(col));
            tv_name.setText(valDate);
            tv_value.setText(valSum);
            return item;// возврат сформированого элемента
        }
    }
}
