/*
 * Adds a card to a given container, posts the saved category flags and date range to a server
 * endpoint on a background thread, and shows the returned cost figure with two odometer readings
 * and their difference. The constructor reads the filters from SharedPreferences and inflates the
 * card. doInBackground sends the POST and parses the JSON reply into fields. onPostExecute passes
 * those fields to onBuildStatistic, which fills the views, stops the swipe spinner and wires the
 * filter panel. Checkbox taps write their flags to the preferences at once, and the run button
 * closes the panel and asks the hosting Statistic activity to reload.
 */
package com.obvenia.ostrovki.stoimost_avto;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The String parameters and String progress type are not used by the code shown; the Double result
 * is the cost value. An AsyncTask runs only once, so each reload needs a new instance, and each
 * new instance adds its own card.
 */
public class StatisticSummDistance extends AsyncTask<String, String, Double> {

    /**
     * Container that receives the inflated card; the constructor appends the card, so creating the
     * task already changes the layout.
     */
    private LinearLayout ll_content;
    private Context context;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * HttpURLConnection timeouts are in milliseconds, so 300000 gives five minutes each for
     * connecting and for reading.
     */
    private static final int CONNECT_TIMEOUT = 300000;
    private static final int READ_TIMEOUT = 300000;

    private RelativeLayout rl_item;
    private LinearLayout ll_body;
    private LinearLayout ll_body_filtr;

    private TextView tv_name;
    private TextView tv_value;
    private ProgressBar pb_load;
    private ImageView iv_filtr_on;
    private FloatingActionButton fab_go;
    /**
     * Error label shown when the filter panel is closed with no category ticked; ticking any box
     * hides it again.
     */
    TextView tv_filtr_err;

    /**
     * Bound in onBuildStatistic; chbN mirrors preference key STATISTIC_CATEGORY_ZATRATY_N and
     * request parameter category_(200+N).
     */
    CheckBox chb1;
    CheckBox chb2;
    CheckBox chb3;
    CheckBox chb4;
    CheckBox chb5;
    CheckBox chb6;
    CheckBox chb7;
    CheckBox chb8;
    CheckBox chb9;
    CheckBox chb10;
    CheckBox chb11;
    CheckBox chb12;
    CheckBox chb13;

    /**
     * The inflated card; every view is looked up from it, so it must be set in the constructor
     * before onBuildStatistic runs.
     */
    private View item;

    /**
     * Endpoint that receives the form-encoded POST in doInBackground.
     */
    private String strUrl = ToolVars.SITE_URL + "/php/m/ver-45/statistic_zatraty";

    private SharedPreferences mSettings;
    /**
     * One editor shared by the constructor and all thirteen checkbox listeners; each of them calls
     * apply after its put.
     */
    private SharedPreferences.Editor editor;

    private int myID = 0;
    private String myLang = "EN";
    private int myCarId = 0;
    /**
     * Set to true when the device is offline and no request is made, and reset to false before a
     * request.
     */
    private Boolean goAlterDialog = false;

    /**
     * True while the filter panel is shown in place of the result body; only the iv_filtr_on click
     * handler flips it.
     */
    private boolean filtr = false;

    /**
     * Category flags, 1 for included and 0 for excluded, read once in the constructor and sent as
     * category_201 to category_213. Later checkbox changes do not update these fields, only the
     * preferences.
     */
    private int cb1 = 1;
    private int cb2 = 1;
    private int cb3 = 1;
    private int cb4 = 1;
    private int cb5 = 1;
    private int cb6 = 1;
    private int cb7 = 1;
    private int cb8 = 1;
    private int cb9 = 1;
    private int cb10 = 1;
    private int cb11 = 1;
    private int cb12 = 1;
    private int cb13 = 1;

    /**
     * Written on the background thread and read in onPostExecute; they keep 0 when the request or
     * parsing fails.
     */
    private double zatraty = 0d;
    private double odom_old = 0d;
    private double odom_new = 0d;

    /**
     * Period bounds in seconds, as sent in fdatefrom and fdateto.
     */
    private int filtrDateFromInt = 0;
    private int filtrDateToInt = 0;

    /**
     * Sent to the server as idMyEvent; read from preferences with a default of 0.
     */
    int idMyEvent = 0;

    /**
     * Must run on the UI thread, because it inflates the card and adds it to ll_content before the
     * request starts.
     */
    StatisticSummDistance(Context context, LinearLayout ll_content, SwipeRefreshLayout mSwipeRefreshLayout) {

        this.context = context;
        this.ll_content = ll_content;

        // All settings, including the category flags the checkboxes later write, live in this one
        // private preferences file.
        mSettings = this.context.getSharedPreferences(this.context.getString(R.string.APP_PREFERENCES), Context.MODE_PRIVATE);
        editor = mSettings.edit();

        myID = mSettings.getInt(this.context.getString(R.string.APP_PREFERENCES_GLOBAL_ID), 0);
        myCarId = mSettings.getInt(this.context.getString(R.string.APP_PREFERENCES_GLOBAL_ID_CAR), 0);
        myLang = mSettings.getString(this.context.getString(R.string.APP_PREFERENCES_USER_LANGUAGE), "EN");

        // A missing key defaults to 1, so a fresh install includes every category.
        cb1 = mSettings.getInt(this.context.getString(R.string.STATISTIC_CATEGORY_ZATRATY_1), 1);
        cb2 = mSettings.getInt(this.context.getString(R.string.STATISTIC_CATEGORY_ZATRATY_2), 1);
        cb3 = mSettings.getInt(this.context.getString(R.string.STATISTIC_CATEGORY_ZATRATY_3), 1);
        cb4 = mSettings.getInt(this.context.getString(R.string.STATISTIC_CATEGORY_ZATRATY_4), 1);
        cb5 = mSettings.getInt(this.context.getString(R.string.STATISTIC_CATEGORY_ZATRATY_5), 1);
        cb6 = mSettings.getInt(this.context.getString(R.string.STATISTIC_CATEGORY_ZATRATY_6), 1);
        cb7 = mSettings.getInt(this.context.getString(R.string.STATISTIC_CATEGORY_ZATRATY_7), 1);
        cb8 = mSettings.getInt(this.context.getString(R.string.STATISTIC_CATEGORY_ZATRATY_8), 1);
        cb9 = mSettings.getInt(this.context.getString(R.string.STATISTIC_CATEGORY_ZATRATY_9), 1);
        cb10 = mSettings.getInt(this.context.getString(R.string.STATISTIC_CATEGORY_ZATRATY_10), 1);
        cb11 = mSettings.getInt(this.context.getString(R.string.STATISTIC_CATEGORY_ZATRATY_11), 1);
        cb12 = mSettings.getInt(this.context.getString(R.string.STATISTIC_CATEGORY_ZATRATY_12), 1);
        cb13 = mSettings.getInt(this.context.getString(R.string.STATISTIC_CATEGORY_ZATRATY_13), 1);

        // If all thirteen flags are 0, category 1 is switched back on and saved, so the request
        // never asks for an empty set. For example, stored flags all 0 give a sum of 0, and then
        // cb1 becomes 1 while the others stay 0.
        if (cb1 + cb2 + cb3 + cb4 + cb5 + cb6 + cb7 + cb8 + cb9 + cb10 + cb11 + cb12 + cb13 == 0) {
            cb1 = 1;
            editor.putInt(this.context.getString(R.string.STATISTIC_CATEGORY_ZATRATY_1), cb1);
            editor.apply();
        }

        //дата от
        long filtrDateLongFrom = mSettings.getLong(this.context.getString(R.string.FILTR_STATIS_PERIOD_FROM), 1262304000000L); // 01.01.2010, 00:00
        // Milliseconds to seconds, then cast to int. The default 1262304000000 divided by 1000
        // gives 1262304000, which fits below the int limit of 2147483647.
        filtrDateFromInt = (int) (filtrDateLongFrom/1000L);//Long to int

        //дата до
        long filtrDateLong = mSettings.getLong(this.context.getString(R.string.FILTR_STATIS_PERIOD_TO), 1924991940000L);
        // The default 1924991940000 divided by 1000 gives 1924991940, which still fits in an int;
        // stored values past 2147483647 seconds would wrap on the cast.
        filtrDateToInt = (int) (filtrDateLong/1000L);//Long to int


        this.mSwipeRefreshLayout = mSwipeRefreshLayout;

        // Reads the id sent with the request; the key is specific to statistics.
        idMyEvent = mSettings.getInt(this.context.getString(R.string.DEFAULT_EVENT_ID_STAT), 0);

        LayoutInflater inflater = LayoutInflater.from(this.context);
        // attachToRoot is false so the card is added explicitly below and shows its loading layout
        // while the request runs; onBuildStatistic later hides pb_load.
        item = inflater.inflate(R.layout.statistic_summ_distance, this.ll_content, false);

        iv_filtr_on = item.findViewById(R.id.iv_filtr_on);
        // The filter toggle stays disabled until onBuildStatistic has bound the panel views and
        // enabled it.
        iv_filtr_on.setEnabled(false);

        this.ll_content.addView(item);

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Double doInBackground(String... params) {

        // The literal "null" marks no response; a body that is exactly the text null is treated
        // the same and skips parsing.
        String resultToDisplay = "null";
        String set_Url = strUrl;
        InputStream in = null;

        ToolPortConnect portConnect = new ToolPortConnect();

        // With no connection, no request is made and the method returns the current zatraty, which
        // is 0 for a new task.
        if (portConnect.isOnline()) {

            goAlterDialog = false;

            URL url = null;
            HttpURLConnection urlConnection = null;

            try {

                url = new URL(set_Url);

                if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
                    Log.d(context.getString(R.string.MyLog), "url = " + url);
                }

                // POST with output enabled, so the filters travel in the request body rather than
                // in the URL.
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
                urlConnection.setReadTimeout(READ_TIMEOUT);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                // Builds an application/x-www-form-urlencoded body; the Uri builder
                // percent-encodes each value, and the numbers and flags here need no escaping.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("idMyEvent", "" + idMyEvent)
                        .appendQueryParameter("onStatisticCarId", "" + myCarId) //данные по категориям
                        .appendQueryParameter("category_201", "" + cb1)
                        .appendQueryParameter("category_202", "" + cb2)
                        .appendQueryParameter("category_203", "" + cb3)
                        .appendQueryParameter("category_204", "" + cb4)
                        .appendQueryParameter("category_205", "" + cb5)
                        .appendQueryParameter("category_206", "" + cb6)
                        .appendQueryParameter("category_207", "" + cb7)
                        .appendQueryParameter("category_208", "" + cb8)
                        .appendQueryParameter("category_209", "" + cb9)
                        .appendQueryParameter("category_210", "" + cb10)
                        .appendQueryParameter("category_211", "" + cb11)
                        .appendQueryParameter("category_212", "" + cb12)
                        .appendQueryParameter("category_213", "" + cb13)
                        .appendQueryParameter("fdatefrom", "" + filtrDateFromInt)
                        .appendQueryParameter("fdateto", "" + filtrDateToInt);

                // Gives just the encoded name=value pairs joined by ampersands, without a leading
                // question mark.
                String query = builder.build().getEncodedQuery();

                if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
                    Log.d(context.getString(R.string.MyLog), "query = " + query);
                }

                // The body must be written and the stream closed before getInputStream, which
                // sends the request and reads the status.
                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                urlConnection.connect();
                in = new BufferedInputStream(urlConnection.getInputStream());

            } catch (Exception e) {
                // Any failure in URL parsing, connecting or writing leaves in as null, so reading
                // and parsing are skipped and the result stays 0.
                if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
                    Log.d(context.getString(R.string.MyLog), "Exception");
                }
            }

            // Only reached when a response stream was opened; the whole body is read as UTF-8 into
            // one string.
            if (in != null) {

                try {
                    resultToDisplay = org.apache.commons.io.IOUtils.toString(in, "UTF-8");
                    in.close();

                } catch (IOException e) {
                    if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
                        Log.d(context.getString(R.string.MyLog), "IOException");
                    }
                    // A failed read falls back to the sentinel so the JSON step below is skipped.
                    resultToDisplay = "null";
                } finally {
                    IOUtils.closeQuietly(in);
                }
            }

            // The connection may be null when the URL or openConnection failed before assignment.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }

            if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
                Log.d(context.getString(R.string.MyLog), "resultToDisplay = " + resultToDisplay);
            }


                    // Expects an object with "data" holding an int "error"; 1 means success with
                    // values in "item", 0 means failure with a "message" object.
                    if (!resultToDisplay.equals("null")) {
                        try {

                            JSONObject jsonData = new JSONObject(resultToDisplay);

                            JSONObject jsonStatisticZatraty = jsonData.getJSONObject("data");
                            // A missing "data" or "error" key throws JSONException, which is
                            // caught below and leaves the fields unchanged.
                            int error = jsonStatisticZatraty.getInt("error");

                            // In the failure case only the message code is logged; zatraty and the
                            // odometer fields keep 0 and the card shows zeros.
                            if (error == 0) {

                                //если с ошибкой
                                JSONObject messageInfo = jsonData.getJSONObject("message");

                                if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
                                    Log.d(context.getString(R.string.MyLog), "Не удалось загрузить статистику затрат на 1 км - " + messageInfo.getString("code"));
                                }


                            } else if (error == 1) {

                                // Fields are set one at a time, so if "odomnew" is missing,
                                // zatraty and odom_old keep their new values while odom_new stays
                                // 0. Any other error value sets nothing.
                                JSONObject item = jsonData.getJSONObject("item");

                                zatraty = item.getDouble("zatraty");
                                odom_old = item.getDouble("odomold");
                                odom_new = item.getDouble("odomnew");
                            }

                        } catch (JSONException e) {
                            if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
                                Log.d(context.getString(R.string.MyLog), "JSONException");
                            }
                        }
                    }


        } else {
            // Offline path; the card still builds in onPostExecute with zero values.
            goAlterDialog = true;
        }

        // Returns the field rather than a local, so every failure path yields 0 unless the server
        // sent a value.
        return zatraty;
    }

    @Override
    protected void onPostExecute(Double value) {
        super.onPostExecute(value);

        // A server cost of -1 is shown as 0; odometer values are passed on unchanged.
        if (value == -1d) {
            zatraty = 0d;
        }

        // Reads the fields set in doInBackground instead of the parameter, so the -1 reset above
        // applies here.
        onBuildStatistic(zatraty, odom_old, odom_new);

        //отключаем "свайп"
        mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Runs on the UI thread after the load; it binds views, shows the numbers, restores checkbox
     * states and attaches all listeners. It expects the constructor to have inflated item.
     */
    void onBuildStatistic(double value, double odomOld, double odomNew) {

        //получаем ссылку на нужную кнопку
        fab_go = item.findViewById(R.id.fab_go);

        rl_item = item.findViewById(R.id.rl_item);
        ll_body = item.findViewById(R.id.ll_body);
        ll_body_filtr = item.findViewById(R.id.ll_body_filtr);

        tv_name = item.findViewById(R.id.tv_name);
        TextView tv_min = item.findViewById(R.id.tv_min);
        TextView tv_result = item.findViewById(R.id.tv_result);
        TextView tv_max = item.findViewById(R.id.tv_max);

        tv_filtr_err = item.findViewById(R.id.tv_filtr_err);

        tv_value = item.findViewById(R.id.tv_value);

        chb1 = item.findViewById(R.id.chb1);
        chb2 = item.findViewById(R.id.chb2);
        chb3 = item.findViewById(R.id.chb3);
        chb4 = item.findViewById(R.id.chb4);
        chb5 = item.findViewById(R.id.chb5);
        chb6 = item.findViewById(R.id.chb6);
        chb7 = item.findViewById(R.id.chb7);
        chb8 = item.findViewById(R.id.chb8);
        chb9 = item.findViewById(R.id.chb9);
        chb10 = item.findViewById(R.id.chb10);
        chb11 = item.findViewById(R.id.chb11);
        chb12 = item.findViewById(R.id.chb12);
        chb13 = item.findViewById(R.id.chb13);
        pb_load = item.findViewById(R.id.pb_load);

        // Replaces the loading indicator with the result body.
        pb_load.setVisibility(View.GONE);

        // From here the filter toggle can be clicked, since its listener is attached further down
        // in this method.
        iv_filtr_on.setEnabled(true);

        ll_body.setVisibility(View.VISIBLE);

        // new BigDecimal(double) keeps the exact binary value, then rounds half up to two places;
        // for example 3.456 shows as 3.46 and 0 shows as 0.00.
        BigDecimal r = new BigDecimal(value);
        tv_value.setText("" + r.setScale(2, BigDecimal.ROUND_HALF_UP));

        // Odometer readings are shown as plain doubles, so 12000 appears as 12000.0.
        tv_min.setText("" + odomOld);
        // Distance covered in the period, rounded half up to one place; for example 15234.56 minus
        // 12000.0 gives 3234.56, shown as 3234.6.
        double v = odomNew - odomOld;
        r = new BigDecimal(v);  // переводим в BigDecimal
        tv_result.setText("" + r.setScale(1, BigDecimal.ROUND_HALF_UP));

        tv_max.setText("" + odomNew);

        //слушатель на кнопке фильтра кнопке
        fab_go.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
                    Log.d("MyLogs", "фильтр в статистике");
                }
                // closes the panel as its toggle does, then reloads the cards with the ticked categories
                iv_filtr_on.performClick();
                // performClick runs the toggle handler below, which, with the panel open, either
                // shows the error and keeps ll_body hidden or closes the panel and shows ll_body.
                // The reload only happens in the second case, so an empty selection never reaches
                // the server. The cast needs the context to be a Statistic activity.
                if (ll_body.getVisibility() == View.VISIBLE) ((Statistic) context).onStatLoad();
            }
        });

        //отмечаем категории, выбранные в настройках
        if (mSettings.getInt(context.getString(R.string.STATISTIC_CATEGORY_ZATRATY_1), 1) == 1)
            chb1.setChecked(true);
        // Boxes whose stored value is 0 are left as the layout defines them; the default 1 matches
        // the constructor's reads.
        if (mSettings.getInt(context.getString(R.string.STATISTIC_CATEGORY_ZATRATY_2), 1) == 1)
            chb2.setChecked(true);
        if (mSettings.getInt(context.getString(R.string.STATISTIC_CATEGORY_ZATRATY_3), 1) == 1)
            chb3.setChecked(true);
        if (mSettings.getInt(context.getString(R.string.STATISTIC_CATEGORY_ZATRATY_4), 1) == 1)
            chb4.setChecked(true);
        if (mSettings.getInt(context.getString(R.string.STATISTIC_CATEGORY_ZATRATY_5), 1) == 1)
            chb5.setChecked(true);
        if (mSettings.getInt(context.getString(R.string.STATISTIC_CATEGORY_ZATRATY_6), 1) == 1)
            chb6.setChecked(true);
        if (mSettings.getInt(context.getString(R.string.STATISTIC_CATEGORY_ZATRATY_7), 1) == 1)
            chb7.setChecked(true);
        if (mSettings.getInt(context.getString(R.string.STATISTIC_CATEGORY_ZATRATY_8), 1) == 1)
            chb8.setChecked(true);
        if (mSettings.getInt(context.getString(R.string.STATISTIC_CATEGORY_ZATRATY_9), 1) == 1)
            chb9.setChecked(true);
        if (mSettings.getInt(context.getString(R.string.STATISTIC_CATEGORY_ZATRATY_10), 1) == 1)
            chb10.setChecked(true);
        if (mSettings.getInt(context.getString(R.string.STATISTIC_CATEGORY_ZATRATY_11), 1) == 1)
            chb11.setChecked(true);
        if (mSettings.getInt(context.getString(R.string.STATISTIC_CATEGORY_ZATRATY_12), 1) == 1)
            chb12.setChecked(true);
        if (mSettings.getInt(context.getString(R.string.STATISTIC_CATEGORY_ZATRATY_13), 1) == 1)
            chb13.setChecked(true);

        // Listeners are attached after the states are restored, so restoring does not trigger
        // writes. Each change is saved at once, and a later reload reads the saved flags in a new
        // task.
        chb1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Ticking any box hides the empty-selection error; unticking never shows it, which
                // happens only when the panel is closed.
                if (isChecked) {
                    editor.putInt(context.getString(R.string.STATISTIC_CATEGORY_ZATRATY_1), 1);
                    tv_filtr_err.setVisibility(View.GONE);
                } else {
                    editor.putInt(context.getString(R.string.STATISTIC_CATEGORY_ZATRATY_1), 0);
                }
                // apply writes asynchronously but updates the in-memory preferences at once, so a
                // reload started right after reads the new flag.
                editor.apply();
            }
        });
        chb2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    editor.putInt(context.getString(R.string.STATISTIC_CATEGORY_ZATRATY_2), 1);
                    tv_filtr_err.setVisibility(View.GONE);
                } else {
                    editor.putInt(context.getString(R.string.STATISTIC_CATEGORY_ZATRATY_2), 0);
                }
                editor.apply();
            }
        });
        chb3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    editor.putInt(context.getString(R.string.STATISTIC_CATEGORY_ZATRATY_3), 1);
                    tv_filtr_err.setVisibility(View.GONE);
                } else {
                    editor.putInt(context.getString(R.string.STATISTIC_CATEGORY_ZATRATY_3), 0);
                }
                editor.apply();
            }
        });
        chb4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    editor.putInt(context.getString(R.string.STATISTIC_CATEGORY_ZATRATY_4), 1);
                    tv_filtr_err.setVisibility(View.GONE);
                } else {
                    editor.putInt(context.getString(R.string.STATISTIC_CATEGORY_ZATRATY_4), 0);
                }
                editor.apply();
            }
        });
        chb5.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    editor.putInt(context.getString(R.string.STATISTIC_CATEGORY_ZATRATY_5), 1);
                    tv_filtr_err.setVisibility(View.GONE);
                } else {
                    editor.putInt(context.getString(R.string.STATISTIC_CATEGORY_ZATRATY_5), 0);
                }
                editor.apply();
            }
        });
        chb6.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    editor.putInt(context.getString(R.string.STATISTIC_CATEGORY_ZATRATY_6), 1);
                    tv_filtr_err.setVisibility(View.GONE);
                } else {
                    editor.putInt(context.getString(R.string.STATISTIC_CATEGORY_ZATRATY_6), 0);
                }
                editor.apply();
            }
        });
        chb7.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    editor.putInt(context.getString(R.string.STATISTIC_CATEGORY_ZATRATY_7), 1);
                    tv_filtr_err.setVisibility(View.GONE);
                } else {
                    editor.putInt(context.getString(R.string.STATISTIC_CATEGORY_ZATRATY_7), 0);
                }
                editor.apply();
            }
        });
        chb8.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    editor.putInt(context.getString(R.string.STATISTIC_CATEGORY_ZATRATY_8), 1);
                    tv_filtr_err.setVisibility(View.GONE);
                } else {
                    editor.putInt(context.getString(R.string.STATISTIC_CATEGORY_ZATRATY_8), 0);
                }
                editor.apply();
            }
        });
        chb9.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    editor.putInt(context.getString(R.string.STATISTIC_CATEGORY_ZATRATY_9), 1);
                    tv_filtr_err.setVisibility(View.GONE);
                } else {
                    editor.putInt(context.getString(R.string.STATISTIC_CATEGORY_ZATRATY_9), 0);
                }
                editor.apply();
            }
        });
        chb10.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    editor.putInt(context.getString(R.string.STATISTIC_CATEGORY_ZATRATY_10), 1);
                    tv_filtr_err.setVisibility(View.GONE);
                } else {
                    editor.putInt(context.getString(R.string.STATISTIC_CATEGORY_ZATRATY_10), 0);
                }
                editor.apply();
            }
        });
        chb11.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    editor.putInt(context.getString(R.string.STATISTIC_CATEGORY_ZATRATY_11), 1);
                    tv_filtr_err.setVisibility(View.GONE);
                } else {
                    editor.putInt(context.getString(R.string.STATISTIC_CATEGORY_ZATRATY_11), 0);
                }
                editor.apply();
            }
        });
        chb12.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    editor.putInt(context.getString(R.string.STATISTIC_CATEGORY_ZATRATY_12), 1);
                    tv_filtr_err.setVisibility(View.GONE);
                } else {
                    editor.putInt(context.getString(R.string.STATISTIC_CATEGORY_ZATRATY_12), 0);
                }
                editor.apply();
            }
        });
        // Same pattern as the other twelve boxes, for category 13.
        chb13.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    editor.putInt(context.getString(R.string.STATISTIC_CATEGORY_ZATRATY_13), 1);
                    tv_filtr_err.setVisibility(View.GONE);
                } else {
                    editor.putInt(context.getString(R.string.STATISTIC_CATEGORY_ZATRATY_13), 0);
                }
                editor.apply();
            }
        });


        //фича pro
        iv_filtr_on.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // While the panel is open a click tries to close it and checks the live checkbox
                // states, not the cb fields; while it is closed a click opens it.
                if (filtr) {

                    //проверяем на "пустоту"
                    if (!chb1.isChecked() && !chb2.isChecked() &&
                            !chb3.isChecked() && !chb4.isChecked() &&
                            !chb5.isChecked() && !chb6.isChecked() &&
                            !chb7.isChecked() && !chb8.isChecked() &&
                            !chb9.isChecked() && !chb10.isChecked() &&
                            !chb11.isChecked() && !chb12.isChecked() &&
                            !chb13.isChecked()) {

                        //выведем надпись
                        tv_filtr_err.setVisibility(View.VISIBLE);

                    } else {

                        // Closing restores the result header, icon and orange background, and
                        // shows the result body again.
                        filtr = false;

                        tv_name.setTextColor(ContextCompat.getColor(context, R.color.text_light_secondary));
                        tv_name.setText(context.getString(R.string.zatraty_na_km));

                        //меняем иконку на старую
                        iv_filtr_on.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.f_filtr_pro_white));

                        //возвращение старого цвета
                        rl_item.setBackgroundColor(ContextCompat.getColor(context, R.color.md_orange_500));

                        // Leaves ll_body visible, which the run button checks to decide whether to
                        // reload.
                        ll_body_filtr.setVisibility(View.GONE);
                        ll_body.setVisibility(View.VISIBLE);

                    }
                } else {

                    // Opening switches the header to the filter title on a white background and
                    // swaps the result body for the checkbox panel.
                    filtr = true;

                    tv_name.setTextColor(ContextCompat.getColor(context, R.color.text_dark_primary));
                    tv_name.setText(context.getString(R.string.foltr_pro));

                    //меняем иконку
                    iv_filtr_on.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.f_filtr_pro_pink));

                    rl_item.setBackgroundColor(ContextCompat.getColor(context, R.color.md_white_1000));

                    // ll_body is hidden while the panel is open, so the run button's visibility
                    // check fails unless the toggle closes the panel first.
                    ll_body.setVisibility(View.GONE);
                    ll_body_filtr.setVisibility(View.VISIBLE);
                }

            }
        });

    }
}
