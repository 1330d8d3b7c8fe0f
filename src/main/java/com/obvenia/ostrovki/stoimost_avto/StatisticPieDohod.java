/*
 * Loads a per-category income breakdown for one car from the server and draws it as a pie-chart
 * card inside a given container, with a switchable list view of the same figures. The constructor
 * reads the car, event and date-range settings from shared preferences and adds the card to the
 * container at once, with its toggle icon disabled. doInBackground posts those settings, turns
 * each positive category in the JSON reply into a pie entry and returns the sum of all amounts.
 * onPostExecute then either builds the chart or removes the card when that sum is not positive,
 * and then stops the swipe-refresh spinner. The entries list is filled on the worker thread and
 * only read afterwards on the UI thread.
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
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Float result is the summed income across all categories; a value of zero or less tells
 * onPostExecute there is nothing to draw.
 */
public class StatisticPieDohod extends AsyncTask<String, String, Float> {

    /**
     * Both timeouts are in milliseconds, so 300000 gives the server five minutes to accept the
     * connection and five more to deliver the reply.
     */
    private static final int CONNECT_TIMEOUT = 300000;
    private static final int READ_TIMEOUT = 300000;
    private String strUrlPrUniversal = ToolVars.SITE_URL + "/php/m/ver-45/mystatistic_pie_dohod";
    private Context context;
    private SharedPreferences mSettings;
    private SharedPreferences.Editor editor;
    private int myID = 0;
    private String myLang = "EN";
    private Boolean goAlterDialog = false;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    private View item;
    private RelativeLayout rl_item;
    private LinearLayout ll_body;
    private LinearLayout ll_body_filtr;
    private TextView tv_name;
    private LinearLayout ll_content;

    private ProgressBar pb_load;

    private PieChart pieChart;
    private PieDataSet set;
    private List<PieEntry> entries;
    private PieData data;
    private Legend legend;
    private ImageView iv_filtr_on;
    /**
     * Holds the view the next tap on the toggle icon switches to: false while the chart is shown
     * and true while the list is shown, so it is always the opposite of the saved preference.
     */
    private boolean filtr = false;
    private LinearLayout ll_legend_one;

    private int myCarId = 0;
    private float maxValue = 0;

    /**
     * Period bounds in whole seconds, derived in the constructor from millisecond preferences and
     * posted as fdatefrom and fdateto.
     */
    private int filtrDateFromInt = 0;
    private int filtrDateToInt = 0;

    int idMyEvent = 0;


    /**
     * Runs on the UI thread because it inflates the card and adds it to ll_content straight away;
     * the card stays there while loading and is removed later by onPostExecute if no income comes
     * back.
     */
    StatisticPieDohod(Context context, LinearLayout ll_content, SwipeRefreshLayout mSwipeRefreshLayout) {
        this.context = context;
        this.ll_content = ll_content;
        mSettings = this.context.getSharedPreferences(this.context.getString(R.string.APP_PREFERENCES), Context.MODE_PRIVATE);
        editor = mSettings.edit();
        myID = mSettings.getInt(this.context.getString(R.string.APP_PREFERENCES_GLOBAL_ID), 0);  //id мой
        myCarId = mSettings.getInt(this.context.getString(R.string.APP_PREFERENCES_GLOBAL_ID_CAR), 0);
        myLang = mSettings.getString(this.context.getString(R.string.APP_PREFERENCES_USER_LANGUAGE), "EN");
        entries = new ArrayList<>();
        entries.clear();

        // Preferences store the period in milliseconds, so dividing by 1000 gives seconds before
        // the int cast; the long literals apply only when no period was saved.
        filtrDateFromInt = (int) (mSettings.getLong(this.context.getString(R.string.FILTR_STATIS_PERIOD_FROM),1262304000000L)/1000);
        filtrDateToInt = (int) (mSettings.getLong(this.context.getString(R.string.FILTR_STATIS_PERIOD_TO),1924991940000L)/1000);

        this.mSwipeRefreshLayout = mSwipeRefreshLayout;

        //считыванием сохраненной настройки ID события которое надо выбрать
        idMyEvent = mSettings.getInt(this.context.getString(R.string.DEFAULT_EVENT_ID_STAT), 0);

        // Inflated with attachToRoot false so that the layout parameters of ll_content apply, then
        // added explicitly on the next lines.
        item = LayoutInflater.from(this.context).inflate(R.layout.statistic_pie_doh, this.ll_content, false);
        iv_filtr_on = item.findViewById(R.id.iv_filtr_on);
        // Kept disabled until onBuildStatistic attaches its click handler, so the chart/list
        // toggle can't be tapped on an empty card.
        iv_filtr_on.setEnabled(false);
        this.ll_content.addView(item);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }


    /**
     * Runs on a worker thread. Every failure path (offline, connection or read error, unparsable
     * JSON, an error flag other than 1) leaves dataSum at 0.
     */
    @Override
    protected Float doInBackground(String... params) {
        // The literal string "null" marks a missing reply; it stays unchanged when the request or
        // the read fails, and the parse step below is then skipped.
        String resultToDisplay = "null";
        InputStream in = null;
        HttpURLConnection urlConnection = null;
        float dataSum = 0;

        //адрес для обращений к PHP
        String strFromUrl = strUrlPrUniversal;

        //проверяем подключение к интернету
        if (new ToolPortConnect().isOnline()) {
            goAlterDialog = false;
        } else {
            goAlterDialog = true;
            // Returning 0 before any request is made makes onPostExecute remove the card.
            return dataSum;
        }

        try {
            URL url = new URL(strFromUrl);
            if (context.getResources().getBoolean(R.bool.LOG_VIEW))
                Log.d(context.getString(R.string.MyLog), "url = " + url);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(READ_TIMEOUT);
            urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

            // Builds a form-encoded body such as
            // idMyEvent=3&onStatisticCarId=12&fdatefrom=…&fdateto=…; all four values come from the
            // preferences read in the constructor.
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("idMyEvent", "" + idMyEvent)
                    .appendQueryParameter("onStatisticCarId", "" + myCarId)
                    .appendQueryParameter("fdatefrom", "" + filtrDateFromInt)
                    .appendQueryParameter("fdateto", "" + filtrDateToInt);

            String query = builder.build().getEncodedQuery(); // переводим ее в строку

            if (context.getResources().getBoolean(R.bool.LOG_VIEW))
                Log.d(context.getString(R.string.MyLog), "query = " + query);

            // Writes the query as UTF-8 into the POST body and closes the writer before the
            // response stream is requested.
            OutputStream os = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(query);
            writer.flush();
            writer.close();
            os.close();
            urlConnection.connect();

            in = new BufferedInputStream(urlConnection.getInputStream());
        } catch (Exception e) {
            if (context.getResources().getBoolean(R.bool.LOG_VIEW))
                Log.d(context.getString(R.string.MyLog), "Exception");
            in = null;
        }
        // in is null after any exception above, so the read is skipped and resultToDisplay keeps
        // its "null" marker.
        if (in != null)
            try {
                resultToDisplay = IOUtils.toString(in, "UTF-8");
                in.close();
            } catch (IOException e) {
                if (context.getResources().getBoolean(R.bool.LOG_VIEW))
                    Log.d(context.getString(R.string.MyLog), "IOException");
                resultToDisplay = "null";
            } finally {
                // Closes the stream on the IOException path as well, where the explicit close
                // above is never reached.
                IOUtils.closeQuietly(in);
            }
        if (urlConnection != null)
            urlConnection.disconnect();

        if (context.getResources().getBoolean(R.bool.LOG_VIEW))
            Log.d(context.getString(R.string.MyLog), "resultToDisplay = " + resultToDisplay);

        // The expected reply has a data object whose error field is 1 on success, with the amounts
        // in item, or 0 with a message code. Any other value adds nothing, and the method returns
        // 0.
        if (!resultToDisplay.equals("null")) {
            try {
                JSONObject object = new JSONObject(resultToDisplay);
                int get_error = object.getJSONObject("data").getInt("error");
                if (get_error == 0) {
                    //если ошибка получения данных
                    JSONObject message = object.getJSONObject("message");
                    if (context.getResources().getBoolean(R.bool.LOG_VIEW))
                        Log.d(context.getString(R.string.MyLog), "Не удалось загрузить данные для диаграммы доходов - " + message.getString("code"));
                } else if (get_error == 1) {

                    JSONObject itemObj = object.getJSONObject("item");

                    // All eight amounts are read before any entry is added, so a missing field
                    // throws JSONException while the list is still empty, and the result stays 0.
                    float iTax = (float) itemObj.getDouble("iTax");
                    float iArn = (float)  itemObj.getDouble("iArn");
                    float iKur = (float)  itemObj.getDouble("iKur");
                    float iVod = (float)  itemObj.getDouble("iVod");
                    float iPR = (float)  itemObj.getDouble("iPR");
                    float iGrz = (float)  itemObj.getDouble("iGrz");
                    float iJob = (float)  itemObj.getDouble("iJob");
                    float iOth = (float)  itemObj.getDouble("iOth");

                    // Only positive categories become slices, so the list holds 0 to 8 entries in
                    // this fixed order. For example, iTax 1200, iKur 300 and the rest 0 give two
                    // slices, taxi then courier.
                    if (iTax > 0)
                        entries.add(new PieEntry(iTax, context.getString(R.string.f_taxi)));
                    if (iArn > 0)
                        entries.add(new PieEntry(iArn, context.getString(R.string.f_arenda)));
                    if (iKur > 0)
                        entries.add(new PieEntry(iKur, context.getString(R.string.f_kurer)));
                    if (iVod > 0)
                        entries.add(new PieEntry(iVod, context.getString(R.string.f_lichnj_voditel)));
                    if (iPR > 0)
                        entries.add(new PieEntry(iPR, context.getString(R.string.f_reklama_na_auto)));
                    if (iGrz > 0)
                        entries.add(new PieEntry(iGrz, context.getString(R.string.f_grusoperevozki)));
                    if (iJob > 0)
                        entries.add(new PieEntry(iJob, context.getString(R.string.f_jobs_for_auto)));
                    if (iOth > 0)
                        entries.add(new PieEntry(iOth, context.getString(R.string.f_protchee)));

                    // The sum covers all eight values, including those left out of the slices;
                    // with the example above it is 1500, which is above 0, so the chart is built.
                    dataSum = iTax + iArn + iKur + iVod + iPR + iGrz + iJob + iOth;

                }
            } catch (JSONException e) {
                if (context.getResources().getBoolean(R.bool.LOG_VIEW))
                    Log.d(context.getString(R.string.MyLog), "JSONException");
            }
        }

        return dataSum;
    }


    @Override
    protected void onPostExecute(Float resultData) {
        super.onPostExecute(resultData);

        // Runs on the UI thread; a positive total builds the chart inside the card already placed
        // by the constructor, otherwise the card is taken out of the container.
        if (resultData > 0) {
            //контент
            this.onBuildStatistic();
        } else {
            //убираем вью бары

            ll_content.removeView(item);

        }

        // Runs on both branches, so the pull-to-refresh spinner stops whether or not data arrived.
        mSwipeRefreshLayout.setRefreshing(false);
    }

    /* ===============================================КОНТЕНТ РОСПИСЬ=============================================================================*/

    void onBuildStatistic() {
        // Called only from onPostExecute once entries is filled. It looks up the card's views,
        // configures the pie, fills the list view and wires the slice-selection and toggle
        // listeners.
        rl_item = item.findViewById(R.id.rl_item);
        ll_body = item.findViewById(R.id.ll_body);
        ll_body_filtr = item.findViewById(R.id.ll_body_filtr);
        tv_name = item.findViewById(R.id.tv_name);


        pieChart = item.findViewById(R.id.chart);

        pb_load = item.findViewById(R.id.pb_load);
        // The progress bar is hidden only here, once data exists to show.
        pb_load.setVisibility(View.GONE);

        // Enabled now because the click handler is attached at the end of this method.
        iv_filtr_on.setEnabled(true);

        LayoutInflater inflater0 = LayoutInflater.from(context);
        View item0 = inflater0.inflate(R.layout.legend, ll_body_filtr, false);
        RelativeLayout legend_form = item0.findViewById(R.id.legend_form);

        TextView tv_nameL = item0.findViewById(R.id.tv_name);
        TextView tv_value = item0.findViewById(R.id.tv_value);

        ll_legend_one = item.findViewById(R.id.ll_legend_one);


        pieChart.setDrawEntryLabels(false);
        pieChart.getDescription().setEnabled(false);
        // The chart turns each slice into its share of the total before ToolFormatePercent formats
        // it; for example, 1200 out of 1500 becomes 80.
        pieChart.setUsePercentValues(true);




        set = new PieDataSet(entries, " ");

        // цвета
        int[] materialColors = { R.color.md_blue_200,            R.color.md_light_green_200, R.color.md_orange_200,
                R.color.md_red_200,        R.color.md_deep_purple_200,        R.color.md_pink_200,
                R.color.md_lime_200 ,        R.color.md_purple_200,         R.color.md_indigo_200,
                R.color.md_brown_200,        R.color.md_teal_200,           R.color.md_amber_200,
                R.color.md_green_200};

        // Thirteen colour resources for at most eight slices, applied in entry order and resolved
        // through context.
        set.setColors(materialColors, context);

        // дистанция между элементами
        set.setSliceSpace(3f);
        // distant from center
        set.setValueLinePart1OffsetPercentage(80.f);
        set.setValueLineColor(ContextCompat.getColor(context, R.color.text_dark_secondary));
        // размер линии -  1 -
        set.setValueLinePart1Length(0.3f);
        // 2 - раположение
        set.setValueLinePart2Length(0.4f);
        //Части текста  - внутри или снаружи диаграммы
        set.setYValuePosition(PieDataSet.ValuePosition.OUTSIDE_SLICE);

        data = new PieData(set);
        data.setValueFormatter(new ToolFormatePercent());
        //размер текста
        data.setValueTextSize(12f);
        // цвет текста

        data.setValueTextColor(ContextCompat.getColor(context, R.color.text_dark_secondary));


        // Setting the data also builds the chart's legend entries from the data set, which both
        // the selection listener and the list loop below read.
        pieChart.setData(data);

        // поверх рисуем центр пирога и добавляем текст внутри Кружочка
        pieChart.setCenterTextColor(ContextCompat.getColor(context, R.color.text_dark_secondary));
        pieChart.setCenterText(context.getString(R.string.f_dohody));
        pieChart.setCenterTextSize(14f);

        // отключаем врачение
        pieChart.setRotationEnabled(false);

        legend = pieChart.getLegend();
        // The built-in legend is hidden, but its entries still supply each slice's colour for the
        // custom rows.
        legend.setEnabled(false);


        // Tapping a slice replaces the single legend row under the chart with that slice's row;
        // clearing the selection empties it.
        pieChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {

                PieEntry pe = (PieEntry) e;



                ll_legend_one.removeAllViews();
                // The legend entry at the slice's index in the data set carries that slice's
                // colour, so the row matches the slice. The value is the raw amount as float text,
                // for example 1200.0.
                ll_legend_one.addView(
                        new MyToolLegendSet().setMyLeg(
                                context,
                                legend.getEntries()[set.getEntryIndex(e)].formColor,
                                pe.getLabel().toString(),
                                "" + e.getY(),
                                ll_legend_one));
            }

            @Override
            public void onNothingSelected() {
                ll_legend_one.removeAllViews();
            }
        });



        // Defaults to true, so the chart is shown the first time.
        filtr = mSettings.getBoolean(context.getString(R.string.STATISTIC_PIE_OR_LEGEND_DOHOD),true);


        // Shows the saved view and sets filtr to the other one, so the first tap on the icon
        // switches away from it.
        if (filtr) {
            //заходим в диаграмму
            filtr = false;
            iv_filtr_on.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.f_pie_pro_pinc));
            ll_body_filtr.setVisibility(View.GONE);
            ll_body.setVisibility(View.VISIBLE);
            pieChart.invalidate();
        } else {
            //заходим в легенду
            filtr = true;
            iv_filtr_on.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.f_pie_pro_gray));
            ll_body.setVisibility(View.GONE);
            ll_body_filtr.setVisibility(View.VISIBLE);
        }

                            // последний элемент легенды - подпись набора данных
                            for (int i=0;i<legend.getEntries().length - 1;i++) {
                                // The list is filled once here, whichever view is showing. Index i
                                // walks legend entries and entries together, so each row pairs a
                                // slice's colour and label with its raw amount.
                                ll_body_filtr.addView(new MyToolLegendSet().setMyLeg(
                                        context,
                                        legend.getEntries()[i].formColor,
                                        legend.getEntries()[i].label.toString(),
                                        "" + entries.get(i).getValue(),
                                        ll_body_filtr));
                            }





        // Each tap flips the view and saves the choice, so the next build opens in the same view.
        // Switching to the chart replays a 1000 ms vertical animation.
        iv_filtr_on.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!filtr) {
                    //заходим в легенду
                    filtr = true;
                    // Saving false means the list view is restored the next time the statistic is
                    // built.
                    editor.putBoolean(context.getString(R.string.STATISTIC_PIE_OR_LEGEND_DOHOD),false);
                    editor.apply();
                    iv_filtr_on.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.f_pie_pro_gray));
                    ll_body.setVisibility(View.GONE);
                    ll_body_filtr.setVisibility(View.VISIBLE);

                } else {
                    //заходим в диаграмму
                    filtr = false;
                    editor.putBoolean(context.getString(R.string.STATISTIC_PIE_OR_LEGEND_DOHOD),true);
                    editor.apply();
                    iv_filtr_on.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.f_pie_pro_pinc));
                    ll_body_filtr.setVisibility(View.GONE);
                    ll_body.setVisibility(View.VISIBLE);
                    // The animation redraws the chart, which was hidden while the list was shown.
                    pieChart.animateY(1000, Easing.EasingOption.EaseOutBack);

                }
            }

        });

    }





    //========================ТУЛА обтьекты диаграммы классы==============================================================================

    private class MyToolLegendSet {
        MyToolLegendSet() {}

        /**
         * Inflates one legend row for viewGroup without attaching it, sets its colour swatch, name
         * and value text, and returns it for the caller to add; each call creates a new view.
         */
        public View setMyLeg(final Context context, int  color, String name, String value, ViewGroup viewGroup ) {
            LayoutInflater inflater0 = LayoutInflater.from(context);
            View item0 = inflater0.inflate(R.layout.legend, viewGroup, false);
            RelativeLayout legend_form = item0.findViewById(R.id.legend_form);
            TextView tv_nameL = item0.findViewById(R.id.tv_name);
            TextView tv_value = item0.findViewById(R.id.tv_value);
            TextView tv_percent = item0.findViewById(R.id.tv_percent);
            legend_form.setBackground(new ToolCirchleFormLegend(color));
            tv_nameL.setText(name);
            tv_value.setText(value);

            return item0;
        }
    }


}
