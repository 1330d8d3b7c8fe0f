/*
 * Loads a per-category repair cost breakdown for the current car from the server and shows it
 * either as a bar chart or as a list of legend rows. The constructor reads car, event and
 * date-filter values from shared preferences and adds an inflated card to the content layout
 * straight away, so it and execute belong on the UI thread. doInBackground posts the filters,
 * parses the JSON reply into the shared entries list and returns the total. onPostExecute then
 * builds the chart from that list, or removes the card when the total is not positive, and stops
 * the swipe refresh spinner in both cases. A stored preference and the filter icon choose between
 * the chart view and the list view.
 */
package com.obvenia.ostrovki.stoimost_avto;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Float result is the sum of the accepted category amounts, and onPostExecute uses it to
 * decide whether anything is drawn.
 */
public class StatisticChartRemont extends AsyncTask<String, String, Float> {

    private Context context;
    private String strUrlPrUniversal = ToolVars.SITE_URL + "/php/m/ver-45/mystatistic_chart_remont";
    /**
     * Both limits are 300000 ms, five minutes each; a timeout throws inside the try block, so the
     * reply stays "null" and nothing is parsed.
     */
    private static final int READ_TIMEOUT = 300000;
    private static final int CONNECT_TIMEOUT = 300000;
    /**
     * Filled in doInBackground and read in onBuildStatistic. AsyncTask runs onPostExecute after
     * doInBackground returns, so the list is complete before the chart reads it. An entry's index
     * here equals its bar x position.
     */
    private List<BarEntry> entries;
    private LinearLayout ll_body;
    private LinearLayout ll_body_filtr;
    private LinearLayout ll_content;
    private View item;
    private ProgressBar pb_load;
    private RelativeLayout rl_item;
    private LinearLayout ll_legend_one;
    private SharedPreferences mSettings;
    private SharedPreferences.Editor editor;
    private BarChart barChart;
    private Legend legend;
    private ImageView iv_filtr_on;
    private int myID = 0;
    private String myLang = "EN";
    /**
     * Set in doInBackground to record whether the device reported itself offline.
     */
    private Boolean goAlterDialog = false;
    /**
     * Tracks which view is visible: false for the chart and true for the legend list. The icon
     * click listener flips it.
     */
    private boolean filtr = false;
    private int myCarId = 0;
    int idMyEvent = 0;
    /**
     * Filter bounds in whole seconds, sent to the server as fdatefrom and fdateto.
     */
    private int filtrDateFromInt = 0;
    private int filtrDateToInt = 0;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Inflates the card and adds it to llContent at once, so the card is on screen before any data
     * arrives.
     */
    StatisticChartRemont(Context mContext, LinearLayout llContent, SwipeRefreshLayout swipeRefreshLayout) {
        context = mContext;
        ll_content = llContent;
        mSettings = context.getSharedPreferences(context.getString(R.string.APP_PREFERENCES), Context.MODE_PRIVATE);
        editor = mSettings.edit();

        myID = mSettings.getInt(context.getString(R.string.APP_PREFERENCES_GLOBAL_ID), 0);
        myCarId = mSettings.getInt(context.getString(R.string.APP_PREFERENCES_GLOBAL_ID_CAR), 0);
        myLang = mSettings.getString(context.getString(R.string.APP_PREFERENCES_USER_LANGUAGE), "EN");

        entries = new ArrayList<>();
        entries.clear();

        long date_from = mSettings.getLong(mContext.getString(R.string.FILTR_STATIS_PERIOD_FROM), 1262304000000L); //1 января 2010 года
        // Converted from milliseconds to whole seconds, so the default 1262304000000 becomes
        // 1262304000.
        filtrDateFromInt = (int) (date_from/1000);
        // When the preference is missing, a fixed upper bound is used and divided the same way.
        long date_to = mSettings.getLong(mContext.getString(R.string.FILTR_STATIS_PERIOD_TO), 1924991940000L);
        filtrDateToInt = (int) (date_to/1000);

        mSwipeRefreshLayout = swipeRefreshLayout;

        idMyEvent = mSettings.getInt(context.getString(R.string.DEFAULT_EVENT_ID_STAT), 0);

        //Начинаем вывод графика, создаём макет из xml
        item = LayoutInflater.from(context).inflate(R.layout.statistic_chart_remont, ll_content, false);
        iv_filtr_on = (ImageView) item.findViewById(R.id.iv_filtr_on);
        // The icon stays disabled until onBuildStatistic runs, so it cannot be clicked before its
        // listener and the views it toggles exist.
        iv_filtr_on.setEnabled(false);
        ll_content.addView(item);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Float doInBackground(String... strings) {
        // The literal string "null" marks "no reply". It stays that way when offline, when the
        // connection fails or when the read fails, and parsing is then skipped.
        String resultToDisplay = "null";
        String urlWeb = strUrlPrUniversal;
        float summ = 0;
        boolean connectedInternet = new ToolPortConnect().isOnline();

        //Если подключение к интернету присутствует
        if (connectedInternet) {
            goAlterDialog = false;
            //Соединение с сервером
            InputStream in = null;
            OutputStream out = null;
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(urlWeb);
                if (context.getResources().getBoolean(R.bool.LOG_VIEW))
                    Log.d(context.getString(R.string.MyLog), "url = " + url);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setReadTimeout(READ_TIMEOUT /* milliseconds */);
                urlConnection.setConnectTimeout(CONNECT_TIMEOUT /* milliseconds */);
                // POST with output enabled, so the filters travel in the request body rather than
                // in the URL.
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                // Builds a form-encoded body such as
                // idMyEvent=3&onStatisticCarId=7&fdatefrom=1262304000&fdateto=..., with values
                // percent-encoded by getEncodedQuery.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("idMyEvent", "" +idMyEvent)
                        .appendQueryParameter("onStatisticCarId", "" + myCarId)
                        .appendQueryParameter("fdatefrom",""+filtrDateFromInt)
                        .appendQueryParameter("fdateto",""+filtrDateToInt);
                String myQuery = builder.build().getEncodedQuery();
                if (context.getResources().getBoolean(R.bool.LOG_VIEW))
                    Log.d(context.getString(R.string.MyLog), "query = " + myQuery);

                out = urlConnection.getOutputStream();

                //Объект для записи согласно кодировке в поток
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
                writer.write(myQuery);

                // Closing the writer also closes the output stream. getInputStream then completes
                // the exchange and throws for HTTP error statuses; that lands in the catch and
                // leaves in null.
                writer.flush();
                writer.close();
                out.close();
                urlConnection.connect();

                in = new BufferedInputStream(urlConnection.getInputStream());

            } catch (Exception e) {
                if (context.getResources().getBoolean(R.bool.LOG_VIEW))
                    Log.d(context.getString(R.string.MyLog), "Exception");
            }

            // in is null when any step above threw, and the reply then stays "null".
            if (in != null) {
                try {
                    resultToDisplay = IOUtils.toString(in, "UTF-8");
                } catch (IOException e) {
                    if (context.getResources().getBoolean(R.bool.LOG_VIEW))
                        Log.d(context.getString(R.string.MyLog), "IOException");
                    resultToDisplay = "null";
                } finally {
                    // Closed in finally, so the stream is released even when the read fails.
                    IOUtils.closeQuietly(in);
                }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }

            if (context.getResources().getBoolean(R.bool.LOG_VIEW))
                Log.d(context.getString(R.string.MyLog), "resultToDisplay = " + resultToDisplay);

            if (!resultToDisplay.equals("null")) {
                try {
                    JSONObject jsonResp = new JSONObject(resultToDisplay);
                    // data.error works as a status code. Any value other than 0 or 1 matches no
                    // case, leaves entries empty and summ at zero, and the card is later removed.
                    int codeRun = jsonResp.getJSONObject("data").getInt("error");

                    switch (codeRun) {
                        //Отработка ошибочного состояния
                        case 0:
                            JSONObject message = jsonResp.getJSONObject("message");
                            if (context.getResources().getBoolean(R.bool.LOG_VIEW))
                                Log.d(context.getString(R.string.MyLog), "Не удалось загрузить данные для гистограммы ремонта - " + message.getString("code"));
                            break;

                        //Работа в нормальном режиме
                        case 1:
                            JSONArray item = jsonResp.getJSONArray("item");
                            // Bar x positions count up only for accepted rows, so skipped rows
                            // leave no gaps. Rows with sums 5, 0 and 8 give bars at x 0 and 1.
                            float indexList = 0;
                            // Category display names, indexed by each row's iCategory.
                            String[] mass = context.getResources().getStringArray(R.array.f_kategory_remont);
                            for (int i = 0; i < item.length(); i++) {
                                JSONObject items = item.getJSONObject(i);
                                int category = items.getInt("iCategory");
                                float iSumm = (float) items.getDouble("iSumm");

                                // Rows with a zero or negative sum are dropped as well, so summ
                                // only grows and a positive total means at least one bar exists.
                                if (iSumm > 0 && category >= 0 && category < mass.length) {
                                    summ += iSumm;
                                    // Rows whose iCategory is not a valid index into
                                    // f_kategory_remont are skipped. The category name is stored as the
                                    // entry's data and is read back by the selection listener and
                                    // the legend list.
                                    entries.add(new BarEntry(indexList, iSumm, mass[category].toString()));
                                    indexList += 1;
                                }

                            }
                            break;
                    }
                } catch (JSONException e) {
                    // A malformed reply or a missing key ends parsing here. Entries added before
                    // the failure stay in the list, and their amounts are already in summ.
                    if (context.getResources().getBoolean(R.bool.LOG_VIEW))
                        Log.d(context.getString(R.string.MyLog), "JSONException");
                }
            }

        } else {
            goAlterDialog = true;
        }


        return summ;
    }

    @Override
    protected void onPostExecute(Float SumAll) {
        super.onPostExecute(SumAll);

        if (goAlterDialog) {
        }

        // A positive total means at least one bar was accepted, so the chart has data to draw.
        if (SumAll > 0) {
            onBuildStatistic();
        } else {
            // Removes the card the constructor added, so an empty result leaves no empty chart on
            // screen.
            ll_content.removeView(item);
        }
        // Runs in both branches, so the pull-to-refresh spinner always stops.
        mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Wires the card's views and draws the chart. It expects entries to hold at least one bar,
     * which onPostExecute checks before calling it.
     */
    void onBuildStatistic() {

        rl_item = (RelativeLayout) item.findViewById(R.id.rl_item);
        ll_body = (LinearLayout) item.findViewById(R.id.ll_body);
        ll_body_filtr = (LinearLayout) item.findViewById(R.id.ll_body_filtr);

        barChart = (BarChart) item.findViewById(R.id.chart);
        // Zooming is off, so every bar stays in view at the same size.
        barChart.setScaleEnabled(false);
        ll_legend_one = (LinearLayout) item.findViewById(R.id.ll_legend_one);
        pb_load = (ProgressBar) item.findViewById(R.id.pb_load);
        pb_load.setVisibility(View.GONE);
        iv_filtr_on.setEnabled(true);

        XAxis xAxis = barChart.getXAxis();
        xAxis.setDrawGridLines(false);
        xAxis.setLabelRotationAngle(270);
        // Bars carry no axis labels. Category names appear only in the selected-bar row and in the
        // legend list.
        xAxis.setDrawLabels(false);
        xAxis.setDrawAxisLine(false);

        YAxis rightAxis = barChart.getAxisRight();
        rightAxis.setEnabled(false);

        YAxis leftAxis = barChart.getAxisLeft();
        leftAxis.setDrawLabels(false);
        leftAxis.setDrawAxisLine(false);
        leftAxis.setDrawGridLines(false);
        // The zero line is kept as the only baseline, since the axis line and grid lines are
        // hidden.
        leftAxis.setDrawZeroLine(true);

        BarDataSet dataSet = new BarDataSet(entries, "");
        // Colours are resource ids resolved through context. With more than these 13 bars, the
        // data set reuses the colours in cycle.
        dataSet.setColors(new int[]{R.color.md_blue_200, R.color.md_light_green_200, R.color.md_orange_200, R.color.md_red_200,
                R.color.md_deep_purple_200, R.color.md_pink_200, R.color.md_lime_200, R.color.md_purple_200, R.color.md_indigo_200,
                R.color.md_brown_200, R.color.md_teal_200, R.color.md_amber_200, R.color.md_green_200}, context);
        dataSet.setHighlightEnabled(true);
        // Alpha 255 makes the black highlight fully opaque over a selected bar.
        dataSet.setHighLightAlpha(255);
        dataSet.setHighLightColor(ContextCompat.getColor(context, R.color.md_black_1000));

        BarData data = new BarData(dataSet);
        data.setValueTextSize(12f);
        data.setValueTextColor(ContextCompat.getColor(context, R.color.text_dark_secondary));
        // Each bar takes 0.8 of one x unit, which leaves a 0.2 gap between neighbouring bars.
        data.setBarWidth(0.8f);

        barChart.setData(data);
        // Pads the x range by half a bar, so the first and last bars are not cut off at the edges.
        barChart.setFitBars(true);
        barChart.getDescription().setEnabled(false);

        legend = barChart.getLegend();
        // The built-in legend is hidden, but its computed entries are still read below for each
        // bar's colour.
        legend.setEnabled(false);

        barChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                // Clearing first keeps at most one row. The row shows the tapped bar's category
                // name from the entry data and its value as text, e.g. "1500.0".
                ll_legend_one.removeAllViews();
                ll_legend_one.addView(new MyToolLegendSet()
                        .
                                setMyLeg(context,
                                        ContextCompat.getColor(context, R.color.md_black_1000),
                                        e.getData().toString(),
                                        "" + e.getY(),
                                        ll_legend_one)
                );

            }

            @Override
            public void onNothingSelected() {
                // Tapping away from a bar clears the row, so no stale value stays on screen.
                ll_legend_one.removeAllViews();
            }
        });

        //Иконка фильтра
        if (mSettings.getBoolean(context.getString(R.string.STATISTIC_CHART_OR_LEGEND_REMONT), true)) {
            // The preference defaults to true, so the chart is the first view shown.
            filtr = false;
            iv_filtr_on.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.f_chart_pro_pink));
            ll_body_filtr.setVisibility(View.GONE);
            ll_body.setVisibility(View.VISIBLE);
            // Forces a redraw so the newly set data appears.
            barChart.invalidate();
        } else {
            filtr = true;
            iv_filtr_on.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.f_chart_pro_gray));
            ll_body.setVisibility(View.GONE);
            ll_body_filtr.setVisibility(View.VISIBLE);
        }

        // Builds the list view once, pairing the i-th legend colour with the i-th bar's name and
        // value. The list is filled even while the chart is visible, so toggling only switches
        // visibility.
        for (int i = 0; i < legend.getEntries().length; i++) {
            ll_body_filtr.addView(new MyToolLegendSet()
                    .
                            setMyLeg(context,
                                    legend.getEntries()[i].formColor,
                                    entries.get(i).getData().toString(),
                                    "" + entries.get(i).getY(),
                                    ll_body_filtr)
            );
        }

        // Each click switches between the two views and stores the choice, so the next load opens
        // in the same view.
        iv_filtr_on.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!filtr) {
                    filtr = true;
                    // apply writes the preference asynchronously and does not block the UI thread.
                    editor.putBoolean(context.getString(R.string.STATISTIC_CHART_OR_LEGEND_REMONT), false);
                    editor.apply();
                    iv_filtr_on.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.f_chart_pro_gray));
                    ll_body.setVisibility(View.GONE);
                    ll_body_filtr.setVisibility(View.VISIBLE);
                } else {
                    filtr = false;
                    editor.putBoolean(context.getString(R.string.STATISTIC_CHART_OR_LEGEND_REMONT), true);
                    editor.apply();
                    iv_filtr_on.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.f_chart_pro_pink));
                    ll_body_filtr.setVisibility(View.GONE);
                    ll_body.setVisibility(View.VISIBLE);
                    // Replays a 1000 ms bounce animation of the bars each time the chart view is
                    // shown again.
                    barChart.animateY(1000, Easing.EasingOption.EaseOutBounce);
                }

            }
        });

    }

    /**
     * Builds one legend row; the selection listener and the legend list both use it.
     */
    private class MyToolLegendSet {

        MyToolLegendSet() {
        }

        /**
         * Returns a row holding a colour swatch, a name and a value. The caller adds it to llBody.
         */
        public View setMyLeg(final Context context, int colorInt, String sMainName, String sMainValue, ViewGroup llBody) {

            // Inflated with llBody as parent for layout params but not attached, so the caller's
            // addView puts it in place exactly once.
            View myitem = LayoutInflater.from(context).inflate(R.layout.legend, llBody, false);
            RelativeLayout legend_form = (RelativeLayout) myitem.findViewById(R.id.legend_form);
            TextView tv_name = (TextView) myitem.findViewById(R.id.tv_name);
            TextView tv_value = (TextView) myitem.findViewById(R.id.tv_value);

            // The swatch background takes the colour as a resolved ARGB int, not a resource id.
            legend_form.setBackground(new ToolCirchleFormLegend(colorInt));
            tv_name.setText(sMainName);
            tv_value.setText(sMainValue);
            return myitem;
        }

    }

}
