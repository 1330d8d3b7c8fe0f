/*
 * Shows one car's expense breakdown as a card with a pie chart or a plain list. The task inflates
 * the card into a container, posts the saved filter values to a server script in the background,
 * and turns the returned per-category totals into pie entries. Back on the UI thread it either
 * builds the chart and legend rows or removes the card again. The entries list is filled in
 * doInBackground and read later in onBuildStatistic, so the chart can only be built after the task
 * has finished. The choice between chart and list is kept in SharedPreferences.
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
 * The Float result is the sum of all thirteen category totals. It stays zero when the device is
 * offline, the request or parsing fails, or the server reports no data.
 */
public class StatisticPieRashod extends AsyncTask<String, String, Float> {

    private RelativeLayout rl_item;
    private LinearLayout ll_body, ll_legend_one, ll_content, ll_body_filtr;
    private TextView tv_name;
    private ProgressBar pb_load;
    private View item;
    private ImageView iv_filtr_on;

    private PieChart pieChart;
    private Legend legend;
    private PieDataSet set;
    private PieData data;
    private List<PieEntry> entries;
    private Context context;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * HttpURLConnection timeouts are in milliseconds, so each of these allows 300 seconds.
     */
    private static final int READ_TIMEOUT = 300000;
    private static final int CONNECT_TIMEOUT = 300000;
    private String strUrlPrUniversal = ToolVars.SITE_URL + "/php/m/ver-45/mystatistic_pie_rashod";


    private SharedPreferences mSettings;
    private SharedPreferences.Editor editor;
    private int myID = 0;
    private String myLang = "EN";
    private Boolean goAlterDialog = false;

    /**
     * True while the list body is shown and false while the pie is shown. It is the inverse of the
     * STATISTIC_PIE_OR_LEGEND_RASHOD preference.
     */
    private boolean filtr = false;

    private int myCarId = 0;
    private float maxValue = 0;

    /**
     * Period bounds in Unix seconds, sent to the server as fdatefrom and fdateto.
     */
    private int filtrDateFromInt = 0,
            filtrDateToInt = 0;

    int idMyEvent = 0;

    /**
     * Runs on the UI thread before execute. It reads the user, car, event and period from
     * preferences and inflates the card. The card is added straight away so it is visible while
     * the request runs.
     */
    StatisticPieRashod(Context context, LinearLayout ll_content, SwipeRefreshLayout mSwipeRefreshLayout) {
        this.context = context;
        this.ll_content = ll_content;

        mSettings = this.context.getSharedPreferences(this.context.getString(R.string.APP_PREFERENCES), Context.MODE_PRIVATE);
        editor = mSettings.edit();

        myID = mSettings.getInt(this.context.getString(R.string.APP_PREFERENCES_GLOBAL_ID), 0);
        myCarId = mSettings.getInt(this.context.getString(R.string.APP_PREFERENCES_GLOBAL_ID_CAR), 0);
        myLang = mSettings.getString(this.context.getString(R.string.APP_PREFERENCES_USER_LANGUAGE), "EN");
        entries = new ArrayList<>();
        entries.clear();

        // The preference stores milliseconds. Dividing by 1000 gives the seconds the server
        // expects, and the defaults apply when no period filter has been saved.
        filtrDateFromInt = (int) (mSettings.getLong(this.context.getString(R.string.FILTR_STATIS_PERIOD_FROM), 1262304000000L) / 1000);
        filtrDateToInt = (int) (mSettings.getLong(this.context.getString(R.string.FILTR_STATIS_PERIOD_TO), 1924991940000L) / 1000);

        this.mSwipeRefreshLayout = mSwipeRefreshLayout;
        idMyEvent = mSettings.getInt(this.context.getString(R.string.DEFAULT_EVENT_ID_STAT), 0);


        item = LayoutInflater.from(this.context).inflate(R.layout.statistic_pie_rash, ll_content, false);

        iv_filtr_on = (ImageView) item.findViewById(R.id.iv_filtr_on);
        // Stays disabled until onBuildStatistic enables it and attaches the toggle listener, so it
        // cannot be pressed while data is loading.
        iv_filtr_on.setEnabled(false);

        // If the later sum is not positive, onPostExecute removes this view again.
        ll_content.addView(item);

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Float doInBackground(String... args) {
        // адрес
        String stringUrlPr = strUrlPrUniversal;
        InputStream inputStream = null;

        // проверка сети вкл/откл
        ToolPortConnect toolPortConnect = new ToolPortConnect();
        // When offline the task returns zero without touching the network, which makes
        // onPostExecute remove the card.
        if (!toolPortConnect.isOnline()) {
            goAlterDialog = true;
            return 0.0F; // если не подключено, то выходим;
        }
        goAlterDialog = false;

        // Create URL
        URL url = null;
        try {
            url = new URL(stringUrlPr);
            if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
                Log.d(context.getString(R.string.MyLog), "url = " + url);
            }
        } catch (Exception e) {
        }

        // Build parameters list
        Uri.Builder builder = new Uri.Builder()
                .appendQueryParameter("idMyEvent", "" + idMyEvent) // параметры
                .appendQueryParameter("onStatisticCarId", "" + myCarId)
                .appendQueryParameter("fdatefrom", "" + filtrDateFromInt)
                .appendQueryParameter("fdateto", "" + filtrDateToInt);
        // Produces a form-encoded body such as
        // idMyEvent=3&onStatisticCarId=7&fdatefrom=...&fdateto=..., which is written as the POST
        // body rather than appended to the URL.
        String query = builder.build().getEncodedQuery();
        if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
            Log.d(context.getString(R.string.MyLog), "query = " + query);
        }

        // connect to server PHP script
        HttpURLConnection httpURLConnection = null;
        try {
            // Any exception while connecting, writing or opening the response is only logged. It
            // leaves inputStream null, so the result below stays at the "null" marker.
            httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setReadTimeout(READ_TIMEOUT);
            httpURLConnection.setConnectTimeout(CONNECT_TIMEOUT);
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setDoInput(true);
            httpURLConnection.setDoOutput(true);

            OutputStream outputStream = httpURLConnection.getOutputStream();
            BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
            // The finally block closes the writer even if the write throws, and closing it flushes
            // the whole body into the request.
            try {
                bufferedWriter.write(query);
                bufferedWriter.flush();
            } finally {
                bufferedWriter.close();
            }
            outputStream.close();
            httpURLConnection.connect();

            inputStream = new BufferedInputStream(httpURLConnection.getInputStream());
        } catch (Exception e) {
            if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
                Log.d(context.getString(R.string.MyLog), "Exception");
            }
        }

        // The literal "null" marks that no body was read. A server reply that is exactly "null" is
        // treated the same way.
        String resultToDisplay = "null";
        if (inputStream != null) {
            try {
                // Reads the whole response as UTF-8. On IOException the stream is closed quietly
                // and the marker is restored, so parsing is skipped.
                resultToDisplay = IOUtils.toString(inputStream, "UTF-8");
                inputStream.close();
            } catch (IOException e) {
                IOUtils.closeQuietly(inputStream);
                if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
                    Log.d(context.getString(R.string.MyLog), "IOException");
                }
                resultToDisplay = "null";
            }
        }
        // Releases the connection whether or not the read succeeded.
        if (httpURLConnection != null) {
            httpURLConnection.disconnect();
        }
        if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
            Log.d(context.getString(R.string.MyLog), "resultToDisplay = " + resultToDisplay);
        }

        // Stays zero on every failure path, so onPostExecute has a single test for whether there
        // is anything to show.
        float sumOfPie = 0.0f;
        if (!resultToDisplay.equals("null")) {
            try {
                JSONObject jsonObject = new JSONObject(resultToDisplay);
                JSONObject jsonObject2 = jsonObject.getJSONObject("data");
                // Expects a body shaped like
                // {"data":{"error":n},"message":{"code":...},"item":{...}}. Error 1 means success
                // and 0 is logged with the message code. Any other value falls through silently
                // with a zero sum.
                int err = jsonObject2.getInt("error");

                if (err == 0) { // если есть ошибка загрузки данных - ноль

                    JSONObject message = jsonObject.getJSONObject("message");
                    if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
                        Log.d(context.getString(R.string.MyLog), "Не удалось загрузить данные для диаграммы расходов - " + message.getString("code"));
                    }

                } else if (err == 1) {
                    // всё успешно загрузилось
                    float
                            iTop = 0, iMoy = 0, iSht = 0, iShi = 0, iTO = 0, iRem = 0, iPar = 0, iStr = 0, iDia = 0, iDor = 0, iLis = 0, iNal = 0, iOth = 0;

                    // All thirteen getDouble calls run before any entry is added. If one key is
                    // missing or not numeric, the JSONException leaves entries empty and the sum
                    // at zero.
                    JSONObject item = jsonObject.getJSONObject("item");
                    iTop = (float) item.getDouble("iTop");
                    iMoy = (float) item.getDouble("iMoy");
                    iSht = (float) item.getDouble("iSht");
                    iShi = (float) item.getDouble("iShi");
                    iTO = (float) item.getDouble("iTO");
                    iRem = (float) item.getDouble("iRem");
                    iPar = (float) item.getDouble("iPar");
                    iStr = (float) item.getDouble("iStr");
                    iDia = (float) item.getDouble("iDia");
                    iDor = (float) item.getDouble("iDor");
                    iLis = (float) item.getDouble("iLis");
                    iNal = (float) item.getDouble("iNal");
                    iOth = (float) item.getDouble("iOth");

                    // Only positive categories become slices, so an entry's index does not match
                    // the fixed category order. For example, with iTop=0 and iMoy=50, entry 0 is
                    // the washing slice.
                    if (iTop > 0) entries.add(new PieEntry(iTop, context.getString(R.string.f_toplivo)));
                    if (iMoy > 0) entries.add(new PieEntry(iMoy, context.getString(R.string.f_moyka)));
                    if (iSht > 0) entries.add(new PieEntry(iSht, context.getString(R.string.f_shtrafj)));
                    if (iShi > 0) entries.add(new PieEntry(iShi, context.getString(R.string.f_shinomantag)));
                    if (iTO > 0) entries.add(new PieEntry(iTO, context.getString(R.string.f_to)));
                    if (iRem > 0) entries.add(new PieEntry(iRem, context.getString(R.string.f_remont)));
                    if (iPar > 0) entries.add(new PieEntry(iPar, context.getString(R.string.f_stoyanka)));
                    if (iStr > 0) entries.add(new PieEntry(iStr, context.getString(R.string.f_strahovha)));
                    if (iDia > 0) entries.add(new PieEntry(iDia, context.getString(R.string.f_diagnostika)));
                    if (iDor > 0) entries.add(new PieEntry(iDor, context.getString(R.string.f_plat_doroga)));
                    if (iLis > 0) entries.add(new PieEntry(iLis, context.getString(R.string.f_lising)));
                    if (iNal > 0) entries.add(new PieEntry(iNal, context.getString(R.string.f_nalog)));
                    if (iOth > 0) entries.add(new PieEntry(iOth, context.getString(R.string.f_other)));

                    // Adds all thirteen values, not only the positive ones that became slices. For
                    // example, iTop=120 and iMoy=30 with the rest at 0 gives 150.
                    sumOfPie = sumOfPie + iTop + iMoy + iSht + iShi + iTO + iRem + iPar + iStr + iDia + iDor + iLis + iNal + iOth;

                }

            } catch (JSONException e) {
                if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
                    Log.d(context.getString(R.string.MyLog), "JSONException");
                }
            }
        }


        return sumOfPie;
    }

    @Override
    protected void onPostExecute(Float myFloat) {
        super.onPostExecute(myFloat);
        // Runs on the UI thread. A positive sum builds the chart, otherwise the card added in the
        // constructor is taken out of the container.
        if (myFloat > 0) { // если есть что показать
            onBuildStatistic();
        } else {
            ll_content.removeView(item);
        }

        // The refresh spinner is stopped on both branches, so a failed load does not leave it
        // spinning.
        mSwipeRefreshLayout.setRefreshing(false);
    }

    // основное
    void onBuildStatistic() {
        // The views are looked up here rather than in the constructor, because they are only
        // needed once there is data to show.
        rl_item = (RelativeLayout) item.findViewById(R.id.rl_item);
        ll_body = (LinearLayout) item.findViewById(R.id.ll_body);
        ll_body_filtr = (LinearLayout) item.findViewById(R.id.ll_body_filtr);
        tv_name = (TextView) item.findViewById(R.id.tv_name);
        pieChart = (PieChart) item.findViewById(R.id.chart);
        ll_legend_one = (LinearLayout) item.findViewById(R.id.ll_legend_one);

        pb_load = (ProgressBar) item.findViewById(R.id.pb_load);
        pb_load.setVisibility(View.GONE);

        iv_filtr_on.setEnabled(true);

        // pie chart
        pieChart.setDrawEntryLabels(false);

        pieChart.getDescription().setEnabled(false); // отключить описание графика

        // Slices show each category's share of the total, and ToolFormatePercent formats those
        // percentages.
        pieChart.setUsePercentValues(true); // в процентах

        set = new PieDataSet(entries, " ");

        // This overload resolves each int as a colour resource id through the context. Colours are
        // assigned by entry index, so a category's colour depends on which categories are present.
        set.setColors(new int[]{
                        R.color.md_blue_200,
                        R.color.md_light_green_200,
                        R.color.md_orange_200,
                        R.color.md_red_200,
                        R.color.md_deep_purple_200,
                        R.color.md_pink_200,
                        R.color.md_lime_200,
                        R.color.md_purple_200,
                        R.color.md_indigo_200,
                        R.color.md_brown_200,
                        R.color.md_teal_200,
                        R.color.md_amber_200,
                        R.color.md_green_200
                },
                context);
        set.setSliceSpace(3f);
        set.setValueLinePart1OffsetPercentage(80.f);
        set.setValueLineColor(ContextCompat.getColor(context, R.color.text_dark_secondary));
        set.setValueLinePart1Length(0.3f);
        set.setValueLinePart2Length(0.4f);
        // Values are drawn outside the slices and joined to them by two-segment lines. The segment
        // lengths and the 80% offset above shape those lines.
        set.setYValuePosition(PieDataSet.ValuePosition.OUTSIDE_SLICE);

        data = new PieData(set);
        data.setValueFormatter(new ToolFormatePercent());
        data.setValueTextSize(12f);
        data.setValueTextColor(ContextCompat.getColor(context, R.color.text_dark_secondary));
        pieChart.setData(data);

        // центральная надпись
        pieChart.setCenterTextColor(ContextCompat.getColor(context, R.color.text_dark_secondary));
        pieChart.setCenterText(context.getString(R.string.f_rashody));
        pieChart.setCenterTextSize(14f);

        pieChart.setRotationEnabled(false);

        // Легенда - отключаю и буду стоить свой
        legend = pieChart.getLegend();
        // The built-in legend is hidden, but its entries are still read below for the colour and
        // label of each slice.
        legend.setEnabled(false);

        // Selecting a slice replaces the single-row legend with that slice's colour, label and raw
        // amount. The amount is the entry's y value, not its percentage.
        pieChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                PieEntry pe = (PieEntry) e;
                ll_legend_one.removeAllViews();
                ll_legend_one.addView(new MyToolLegendSet().setMyLeg(context,
                        legend.getEntries()[set.getEntryIndex(e)].formColor,
                        pe.getLabel().toString(),
                        "" + e.getY(),
                        ll_legend_one));
            }

            @Override
            public void onNothingSelected() {
                // Clearing the selection also clears the one-row legend.
                ll_legend_one.removeAllViews();
            }
        });

        // The preference defaults to true, so the pie is shown the first time. Only the pie branch
        // invalidates the chart. In list mode the chart is drawn when the toggle switches back,
        // which also animates it.
        if (mSettings.getBoolean(context.getString(R.string.STATISTIC_PIE_OR_LEGEND_RASHOD), true)) { // пирог
            filtr = false;
            iv_filtr_on.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.f_pie_pro_pinc));
            ll_body_filtr.setVisibility(View.GONE);
            ll_body.setVisibility(View.VISIBLE);
            pieChart.invalidate();
        } else { // список
            filtr = true;
            iv_filtr_on.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.f_pie_pro_gray));
            ll_body.setVisibility(View.GONE);
            ll_body_filtr.setVisibility(View.VISIBLE);
        }

        // рисую простую форму легенды
        for (int i = 0; i < legend.getEntries().length - 1; i++) { // почему то не весь список - там ещё рандомные вёкла добавляются, так пока оставлю
            // Each row pairs the colour and label from the legend entry at index i with the raw
            // value of the pie entry at the same index.
            ll_body_filtr.addView(new MyToolLegendSet().setMyLeg(context,
                    legend.getEntries()[i].formColor,
                    legend.getEntries()[i].label.toString(),
                    "" + entries.get(i).getValue(),
                    ll_body_filtr));
        }


        // Each click flips filtr and saves the matching preference with apply, which writes
        // asynchronously, then swaps the visible body. Switching back to the pie replays a
        // one-second vertical animation.
        iv_filtr_on.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!filtr) {
                    filtr = true;
                    editor.putBoolean(context.getString(R.string.STATISTIC_PIE_OR_LEGEND_RASHOD), false);
                    editor.apply();
                    iv_filtr_on.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.f_pie_pro_gray));
                    ll_body.setVisibility(View.GONE);
                    ll_body_filtr.setVisibility(View.VISIBLE);
                } else {
                    filtr = false;
                    editor.putBoolean(context.getString(R.string.STATISTIC_PIE_OR_LEGEND_RASHOD), true);
                    editor.apply();
                    iv_filtr_on.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.f_pie_pro_pinc));
                    ll_body_filtr.setVisibility(View.GONE);
                    ll_body.setVisibility(View.VISIBLE);
                    pieChart.animateY(1000, Easing.EasingOption.EaseOutBack);
                }
            }
        });


    }


    /**
     * Builds one legend row: a coloured circle next to a name and a value. The caller decides
     * where the row is added.
     */
    private class MyToolLegendSet {
        // возвращает вью готовой строки соответствия цвета и данных
        public View setMyLeg(final Context context, int color, String name, String value, final ViewGroup ll_add) {
            //создаём вью из разметки ицели
            View item = LayoutInflater.from(context).inflate(R.layout.legend, ll_add, false);

            // связываемся с контролерами
            RelativeLayout legForm = (RelativeLayout) item.findViewById(R.id.legend_form);
            TextView tvName = (TextView) item.findViewById(R.id.tv_name);
            TextView tvValue = (TextView) item.findViewById(R.id.tv_value);
            TextView tvPercent = (TextView) item.findViewById(R.id.tv_percent);

            // закрашиваем цвет
            ToolCirchleFormLegend toolCirhleForm = new ToolCirchleFormLegend(color);
            // The circle is drawn by a ToolCirchleFormLegend made from the slice's resolved colour
            // int.
            legForm.setBackground(toolCirhleForm);

            tvName.setText(name);
            tvValue.setText(value);

            return item;
        }
    }


}
