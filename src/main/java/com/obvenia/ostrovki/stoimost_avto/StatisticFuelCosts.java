/*
 * Fetches fuel-price history for one car from the server in the background and draws it as a line
 * chart of up to four fuel types. The constructor reads the user, car, event and date-filter
 * settings and immediately inflates the statistics block into the given container. doInBackground
 * posts those settings as a form body, parses the JSON reply into four entry lists keyed by item
 * type, and returns how many items it read. onPostExecute then either builds the chart from those
 * lists through onBuildStatistic or removes the block again, and in both cases stops the
 * swipe-refresh spinner. The entry lists and maxElem are shared state: they are written on the
 * background thread and read afterwards on the UI thread.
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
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
 * The Integer result is the number of parsed items; any value above zero makes onPostExecute draw
 * the chart.
 */
public class StatisticFuelCosts extends AsyncTask<String, String, Integer> {

    //адрес прараметра в контенте
    private Context context;

    //адрес на который ссылаемся
    private String strUrlPrUniversal = ToolVars.SITE_URL + "/php/m/ver-45/mystatistic_fuel_costs";
    //Для соединения
    private static final int READ_TIMEOUT = 300 * 1000;
    /**
     * Both limits are 300 * 1000 = 300000 ms, so a connect or a read may each wait up to five
     * minutes.
     */
    private static final int CONNECT_TIMEOUT = 300 * 1000;


    private SharedPreferences mSettings;
    private SharedPreferences.Editor editor;
    private int myID=0;
    private int myCarId=0;
    private String myLang = "EN";
    private Boolean goAlterDialog = false;
    private LinearLayout ll_content;
    private boolean filtr =false;

    private int minValue = 0;
    private float maxValue = 0;

    /**
     * These hold seconds, not milliseconds; the constructor divides the stored millisecond values
     * by 1000 before casting to int.
     */
    private int filtrDateFromInt = 0; //для запроса к нашему серверу
    private int filtrDateToInt = 0; //для запроса к нашему серверу

    /**
     * Used only to turn the server's iDate, which counts whole days, into milliseconds for the
     * point labels.
     */
    private static final int SEC_DAY = 86400; //  24 * 60 * 60;
    private static final int SEC_WEEK = 604800; //7 * 24 * 60 * 60;
    private static final int SEC_MONTH = 2629743; //1 * 30.436875 * 24 * 60 * 60; - 2 629 743 ;
    private static int MINUTE_SECONDS = 60;
    /**
     * Width of the visible x window in points; onBuildStatistic also uses it to scroll to the
     * newest dates.
     */
    private static final float MAX_VALUE_X = 10f;


    /**
     * One list per iType from 1 to 4, in that order. doInBackground fills them and
     * onBuildStatistic wraps them into set1 to set4.
     */
    private List<Entry> entryList1;
    private List<Entry> entryList2;
    private List<Entry> entryList3;
    private List<Entry> entryList4;
    private LineChart lineChart;

    private LineDataSet set1;
    private LineDataSet set2;
    private LineDataSet set3;
    private LineDataSet set4;
    private LineData data;
    private Legend legend;
    private TextView tv_name;
    LinearLayout ll_legend_one;
    LinearLayout ll_marker_one;
    LinearLayout rl_visible_pro;
    Button bt_top_go;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RelativeLayout rl_item;
    private LinearLayout ll_body;
    private ProgressBar pb_load;
    private View item;

    /**
     * Read from settings in the constructor; when false, onBuildStatistic covers the chart with
     * the purchase overlay.
     */
    private Boolean MY_PRO = false;
    int idMyEvent = 0;
    /**
     * Highest x index given to any point, which is the number of date changes met while parsing.
     */
    int maxElem = 0;

    //Конструктор
    StatisticFuelCosts(Context context, LinearLayout ll_content, SwipeRefreshLayout mSwipeRefreshLayout) {

        // All settings are read once here, so changes made after construction do not affect this
        // task's request.
        this.context = context;
        this.ll_content = ll_content;

        mSettings = context.getSharedPreferences(context.getString(R.string.APP_PREFERENCES), Context.MODE_PRIVATE);
        editor = mSettings.edit();

        myID = mSettings.getInt(context.getString(R.string.APP_PREFERENCES_GLOBAL_ID), 0);
        myCarId = mSettings.getInt(context.getString(R.string.APP_PREFERENCES_GLOBAL_ID_CAR), 0);
        myLang = mSettings.getString(context.getString(R.string.APP_PREFERENCES_USER_LANGUAGE), "EN");

        entryList1 = new ArrayList<>();
        entryList2 = new ArrayList<>();
        entryList3 = new ArrayList<>();
        entryList4 = new ArrayList<>();

        // The defaults apply when no filter was saved. For example, a stored value of
        // 1262304000000 ms becomes 1262304000 s, which fits in an int.
        filtrDateFromInt = (int)(mSettings.getLong(context.getString(R.string.FILTR_STATIS_PERIOD_FROM), 1262304000000L)/1000);
        filtrDateToInt = (int)(mSettings.getLong(context.getString(R.string.FILTR_STATIS_PERIOD_TO), 1924991940000L)/1000);
        MY_PRO = mSettings.getBoolean(context.getString(R.string.APP_PREFERENCES_GLOBAL_PRO), false);
        this.mSwipeRefreshLayout =  mSwipeRefreshLayout;
        idMyEvent = mSettings.getInt(context.getString(R.string.DEFAULT_EVENT_ID_STAT), 0);

        // The block is inflated with attachToRoot false and then added by hand. It is already
        // visible while loading, and onPostExecute removes it if nothing was parsed.
        item = LayoutInflater.from(context).inflate(R.layout.statistic_fuel_costs, ll_content, false);
        ll_content.addView(item);

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }


    /**
     * Any failure (offline, connection error, unreadable stream, bad JSON, or an error flag from
     * the server) ends in a return of 0 or of the count parsed so far; nothing is thrown to the
     * caller.
     */
    @Override
    protected Integer doInBackground(String... strUrl) {
        //Проверка есть ли соединение с интернетом
        Boolean myOnline = new ToolPortConnect().isOnline();
        // With no connection it returns 0 without touching the lists, which leads onPostExecute to
        // remove the block.
        if(!myOnline){
            //не могу достучаться до портала...
            goAlterDialog = true;
            return 0;
        }
        goAlterDialog = false;

        // The literal text "null" marks that nothing was read. It is also the value if the
        // server's body is exactly that text, and the parsing is skipped in both cases.
        String resultToDisplay ="null";


        InputStream myIn =null;

        HttpURLConnection connection = null;
        URL myUrl = null;// извлекаем данные из сайта
        try {
            myUrl = new URL(strUrlPrUniversal); //ссылка для извлечения информации
            if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
                Log.d(context.getString(R.string.MyLog), "url = " + myUrl.toString());
            }

            // Создаем соединение
            connection = (HttpURLConnection) myUrl.openConnection();

            // POST with both input and output enabled: the parameters travel in the request body,
            // not in the URL.
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);

            // Передача параметров
            Uri.Builder builder = new Uri.Builder()

                    .appendQueryParameter("idMyEvent", "" + idMyEvent)
                    .appendQueryParameter("onStatisticCarId", "" + myCarId)
                    .appendQueryParameter("fdatefrom", "" + filtrDateFromInt)
                    .appendQueryParameter("fdateto", "" + filtrDateToInt);

            // The result looks like idMyEvent=5&onStatisticCarId=12&fdatefrom=...&fdateto=...,
            // with the values already URL-encoded by Uri.Builder.
            String query = builder.build().getEncodedQuery();

            if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
                Log.d(context.getString(R.string.MyLog), "query = " + query);
            }

            // The body must be written and closed before the response is requested. Asking for the
            // output stream opens the connection itself, so the later connect() adds nothing.
            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(query);
            writer.flush();
            writer.close();
            os.close();

            // Any exception in this block leaves myIn null, so the read below is skipped and
            // resultToDisplay stays "null".
            connection.connect();
            myIn = new BufferedInputStream(connection.getInputStream());// создаем поток

        } catch (Exception e) {
            // При неудачном запросе поток не создаём
            if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
                Log.d(context.getString(R.string.MyLog), "Exception");
            }
            myIn = null;
        }

        // closeQuietly in finally still releases the stream when toString throws partway through.
        if (myIn != null) {
            try {
                resultToDisplay = IOUtils.toString(myIn, "UTF-8"); // разбираем поток
                myIn.close();
            } catch (IOException ex) {
                if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
                    Log.d(context.getString(R.string.MyLog), "IOException");
                }
                resultToDisplay = "null";

            } finally {
                IOUtils.closeQuietly(myIn);
            }
        }
        // Runs on both the success and the failure path, because connection is set before most
        // steps that can throw.
        if (connection != null) {
            connection.disconnect();
        }


        //Уведомляем ...
        if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
            Log.d(context.getString(R.string.MyLog), "resultToDisplay = " + resultToDisplay);
        }



        //Если удалось загрузить с сайта
        if (!resultToDisplay.equals("null")) {
            // Counts every item the loop processes, including those with an iType outside 1 to 4,
            // which are counted but not charted.
            int countEntry =0;

            // A JSONException at any point, even midway through the array, ends parsing. Entries
            // added before it stay in the lists, and countEntry reflects them.
            try {
                JSONObject objJSON = new JSONObject(resultToDisplay);

                JSONObject objData = objJSON.getJSONObject("data");
                int error = objData.getInt("error");
                // A data.error of 0 means the server refused, and its message code is only logged.
                // A value of 1 means the points are in the top-level "item" array. Any other value
                // is ignored, so the count stays 0.
                switch (error) {
                    case 0:
                        //Сервер вернул ошибку
                        JSONObject objMessage = objJSON.getJSONObject("message");

                        if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
                            Log.d(context.getString(R.string.MyLog), "Не удалось загрузить данные для графика цены топлива - " + objMessage.getString("code"));
                        }

                        break;

                    case 1:
                        //Данные получены
                        JSONArray jsonArray = objJSON.getJSONArray("item");

                        // counterDate is the x coordinate. It starts at 0, so the first item whose
                        // iDate is not 0 lands at x = 1.
                        int counterDate = 0;
                        int oldDate = 0;
                        int nowDate = 0;

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);

                            float value = (float)jsonObject.getDouble("iPrice");
                            int iDate = jsonObject.getInt("iDate");
                            int iType = jsonObject.getInt("iType");

                            //новая дата - следующая точка по оси X
                            nowDate = oldDate;
                            // A new x slot opens only when iDate differs from the previous item's
                            // date. For example, dates 100, 100, 105, 100 give x = 1, 1, 2, 3, so
                            // prices of different fuel types on the same day share one x.
                            if(nowDate != iDate){
                                counterDate++;
                            }
                            oldDate = iDate;

                            // The date label is stored as the entry's data and shown when a point
                            // is tapped. iDate is in days, so iDate = 2 becomes 2 * 86400 * 1000 =
                            // 172800000 ms.
                            Entry entry = new Entry(counterDate, value,
                                    DateUtils.formatDateTime(context, iDate*SEC_DAY*1000L, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR).toString()
                                                        );

                            //проверим в какой список добавлять
                            if(iType == 1){ entryList1.add(entry); }
                            else if(iType == 2){ entryList2.add(entry); }
                            else if(iType == 3){ entryList3.add(entry); }
                            else if(iType == 4){ entryList4.add(entry); }

                            countEntry ++;

                        }

                        // The last x index used, kept so onBuildStatistic can scroll to the end of
                        // the series.
                        maxElem = counterDate;

                        break;

                    default:
                }

            } catch (JSONException e) {
                //если в интернете что-то некорректно и строка не массив
                if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
                    Log.d(context.getString(R.string.MyLog), "JSONException");
                }
            }

            //конец варианта правильного объекта
            return countEntry;
        }
        // Reached only when nothing was read from the network.
        return 0;
    }


    /**
     * Runs on the UI thread after doInBackground, so the lists it reads are complete by then.
     */
    @Override
    protected void onPostExecute(Integer myInteger) {
        super.onPostExecute(myInteger);

        //если получили больше 0 записей - строим график
        if(myInteger > 0){
            // Only a positive count builds the chart. A failure removes the inflated block from
            // ll_content.
            onBuildStatistic();
        }else{
            //удаляем блок статистики
            ll_content.removeView(item);
        }

        //Завершаем обновление
        mSwipeRefreshLayout.setRefreshing(false);

    }



    /**
     * Runs only from onPostExecute, after the entry lists and maxElem are filled. It binds the
     * views, applies the PRO overlay, styles the chart, and wires up tap handling.
     */
    void onBuildStatistic (){

        rl_item = (RelativeLayout) item.findViewById(R.id.rl_item);
        ll_body = (LinearLayout) item.findViewById(R.id.ll_body);
        tv_name = (TextView)item.findViewById(R.id.tv_name);
        lineChart = (LineChart) item.findViewById(R.id.chart);
        ll_legend_one = (LinearLayout)item.findViewById(R.id.ll_legend_one);
        ll_marker_one = (LinearLayout)item.findViewById(R.id.ll_marker_one);
        rl_visible_pro = (LinearLayout)item.findViewById(R.id.rl_visible_pro);
        bt_top_go = (Button)item.findViewById(R.id.bt_top_go);
        pb_load = (ProgressBar)item.findViewById(R.id.pb_load);

        // Swaps the loading indicator for the chart body.
        pb_load.setVisibility(View.GONE);
        ll_body.setVisibility(View.VISIBLE);

        //если пользователь не про значит всё блокируем
        if(!MY_PRO) {
            // For non-PRO users the overlay is shown over the block and its button opens
            // ToolPaymentPro.
            rl_visible_pro.setVisibility(View.VISIBLE);

            ViewTreeObserver viewTreeObserver = rl_item.getViewTreeObserver();
            if (viewTreeObserver.isAlive()) {
                // The item's height is known only after layout, so the overlay is resized to it in
                // a one-shot global-layout listener.
                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
                            Log.d("MyLogs", "ViewTreeObserver");
                        }
                        // The listener is removed first, so the resize runs once and does not
                        // retrigger on every later layout pass.
                        rl_item.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        int height = rl_item.getHeight();
                        RelativeLayout.LayoutParams imageView_lp = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT, height);
                        rl_visible_pro.setLayoutParams(imageView_lp);

                    }
                });
            }

            //переход на страницу покупки
            bt_top_go.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(context, ToolPaymentPro.class);
                    context.startActivity(intent);
                }
            });

        }else{
            rl_visible_pro.setVisibility(View.GONE);
        }
        //загружаем Xaxis

        XAxis xAxis = lineChart.getXAxis();

        // Only vertical grid lines are drawn; labels and axis lines are hidden on both axes, and
        // the right axis is disabled.
        xAxis.setDrawGridLines(true);  // здесь рисуем вертикальные полосы

//  XAxie - ось (Ox) - Горизонтальная
        xAxis.setLabelRotationAngle(270f);
        xAxis.setDrawLabels(false);
        xAxis.setDrawAxisLine(false);



//LEFT Axie - ось (Oy) - Вертикальная
        lineChart.getAxisRight().setEnabled(false);
        YAxis leftAxis = lineChart.getAxisLeft();
        leftAxis.setDrawLabels(false);                               //не рисуем цифры по вертикали
        leftAxis.setDrawAxisLine(false);                             //не рисуем главную чёрную вертикальную линии
        leftAxis.setDrawGridLines(false);                             //здесь рисуем горизонтальные полосы (которые рисуют гитару, если их нарисовать в XAxie)

//Рисуем график

        lineChart.getDescription().setEnabled(false);

        // Scaling is off but dragging is on, so the user pans across the fixed 10-point window.
        lineChart.setScaleEnabled(false);                   //отключаем деление масштаба
        lineChart.setTouchEnabled(true);
        lineChart.setDragEnabled(true);

        // Sets 1 to 4 share the same styling apart from color: red, orange, blue and green for
        // types 1 to 4. The label " " is unused because the built-in legend is disabled below.
        set1 = new LineDataSet(entryList1, " ");
        set1.setColor(ContextCompat.getColor(context, R.color.md_red_200));
        set1.setDrawValues(true);
        set1.setValueTextColor(ContextCompat.getColor(context, R.color.md_red_200));
        set1.setCircleColor(ContextCompat.getColor(context, R.color.md_red_200));
        set1.setDrawCircleHole(true);
        set1.setCircleColorHole(ContextCompat.getColor(context, R.color.md_white_1000));
        set1.setHighLightColor(ContextCompat.getColor(context, R.color.md_grey_900));

        set2 = new LineDataSet(entryList2, " ");
        set2.setColor(ContextCompat.getColor(context, R.color.md_orange_200));
        set2.setDrawValues(true);
        set2.setValueTextColor(ContextCompat.getColor(context, R.color.md_orange_200));
        set2.setCircleColor(ContextCompat.getColor(context, R.color.md_orange_200));
        set2.setDrawCircleHole(true);
        set2.setCircleColorHole(ContextCompat.getColor(context, R.color.md_white_1000));
        set2.setHighLightColor(ContextCompat.getColor(context, R.color.md_grey_900));

        set3 = new LineDataSet(entryList3, " ");
        set3.setColor(ContextCompat.getColor(context, R.color.md_blue_200));
        set3.setDrawValues(true);
        set3.setValueTextColor(ContextCompat.getColor(context, R.color.md_blue_200));
        set3.setCircleColor(ContextCompat.getColor(context, R.color.md_blue_200));
        set3.setDrawCircleHole(true);
        set3.setCircleColorHole(ContextCompat.getColor(context, R.color.md_white_1000));
        set3.setHighLightColor(ContextCompat.getColor(context, R.color.md_grey_900));


        set4 = new LineDataSet(entryList4, " ");
        set4.setColor(ContextCompat.getColor(context, R.color.md_green_200));
        set4.setDrawValues(true);
        set4.setValueTextColor(ContextCompat.getColor(context, R.color.md_green_200));
        set4.setCircleColor(ContextCompat.getColor(context, R.color.md_green_200));
        set4.setDrawCircleHole(true);
        set4.setCircleColorHole(ContextCompat.getColor(context, R.color.md_white_1000));
        set4.setHighLightColor(ContextCompat.getColor(context, R.color.md_grey_900));


        // Only non-empty sets are charted, and each one adds a color marker with its fuel name. If
        // every list is empty, the LineData has no sets.
        List<ILineDataSet> dataSets = new ArrayList<>();

        //проверяем если в наборе какие наренудь значения нет то и не добавляем
        if(set1.getValues().size() > 0) {
            dataSets.add(set1);
            //рисуем маркер
            ll_marker_one.addView(new MyToolMarkerSet().setMyMarker(context, R.color.md_red_200, context.getString(R.string.f_benzin), ll_marker_one));
        }

        if(set2.getValues().size() > 0) {
            dataSets.add(set2);
            //рисуем маркер
            ll_marker_one.addView(new MyToolMarkerSet().setMyMarker(context, R.color.md_orange_200, context.getString(R.string.f_diztoplivo), ll_marker_one));
        }

        if(set3.getValues().size() > 0) {
            dataSets.add(set3);
            //рисуем маркер
            ll_marker_one.addView(new MyToolMarkerSet().setMyMarker(context, R.color.md_blue_200, context.getString(R.string.f_gaz), ll_marker_one));
        }

        if(set4.getValues().size() > 0) {
            dataSets.add(set4);
            //рисуем маркер
            ll_marker_one.addView(new MyToolMarkerSet().setMyMarker(context, R.color.md_green_200, context.getString(R.string.f_electrichestvo), ll_marker_one));
        }

        // The text size applies to the value labels drawn over every point.
        data = new LineData(dataSets);
        data.setValueTextSize(12f);


        if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
            Log.d("MyLogs", "maxElem = " + maxElem);
        }

        lineChart.setData(data);

        // The window shows at most 10 x units. With maxElem = 25 the view moves to x = 15, showing
        // 15 to 25, the newest dates; with 10 or fewer it stays at the start.
        lineChart.setVisibleXRangeMaximum(MAX_VALUE_X);
        if(maxElem > MAX_VALUE_X){
            lineChart.moveViewToX(maxElem - MAX_VALUE_X);
        }

        // get the legend (only possible after setting data)
        legend = lineChart.getLegend();
        // The chart's own legend is replaced by the marker row and the tap legend built in this
        // method.
        legend.setEnabled(false);


//перехватчик нажатия на точку
        lineChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            // Tapping a point replaces the tap-legend contents with that point's date label and
            // price. Tapping empty space clears them.
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                ll_legend_one.removeAllViews();
                // The color passed here is already resolved by ContextCompat.getColor, unlike the
                // resource id that MyToolMarkerSet takes.
                ll_legend_one.addView(new MyToolLegendSet().setMyLeg(context, ContextCompat.getColor(context, R.color.md_grey_900), e.getData().toString(), "" +e.getY(), ll_legend_one));

            }
            @Override
            public void onNothingSelected() {
                //убираем с экрана то что загрузили в легенду
                ll_legend_one.removeAllViews();
            }
        });


// Update data
    lineChart.invalidate();

}



    //рисуем цвет для маркера
    private class MyToolMarkerSet {

        MyToolMarkerSet(){ }

        /**
         * idColor is a color resource id and is resolved here. The view is inflated without
         * attaching to viewGroup, so the caller must add it.
         */
        public View setMyMarker(Context context, int idColor, String value, ViewGroup viewGroup){

            View viewMarker = LayoutInflater.from(context).inflate(R.layout.marker_graph,viewGroup ,false);

            RelativeLayout marker_form = (RelativeLayout)viewMarker.findViewById(R.id.marker_form);
            TextView tv_name = (TextView)viewMarker.findViewById(R.id.tv_name);

            marker_form.setBackgroundColor(ContextCompat.getColor(context,idColor));
            tv_name.setText(value);

            return  viewMarker;
        }

    }


    //рисуем легенду для выбранной точки
    private class MyToolLegendSet {

        MyToolLegendSet(){ }

        /**
         * Like setMyMarker, this returns a view that is not yet attached. Here idColor must
         * already be a color value, because it goes straight into ToolCirchleFormLegend.
         */
        public View setMyLeg(Context context, int idColor, String nameType, String value, ViewGroup viewGroup){

            View viewLeg = LayoutInflater.from(context).inflate(R.layout.legend,viewGroup ,false);

            RelativeLayout legend_form = (RelativeLayout)viewLeg.findViewById(R.id.legend_form);
            TextView tv_name = (TextView)viewLeg.findViewById(R.id.tv_name);
            TextView tv_value = (TextView)viewLeg.findViewById(R.id.tv_value);

            // The background is a ToolCirchleFormLegend built from the given color, not a plain
            // fill.
            legend_form.setBackground(new ToolCirchleFormLegend(idColor));

            tv_name.setText(nameType);
            tv_value.setText(value);

            return  viewLeg;
        }

    }

}
