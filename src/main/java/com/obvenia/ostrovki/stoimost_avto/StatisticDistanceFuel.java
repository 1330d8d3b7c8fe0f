package com.obvenia.ostrovki.stoimost_avto;

import android.content.Context;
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
 * Posts the car, event and period filter in the background and draws the returned distance values
 * as a line chart. The Integer result is the number of points loaded.
 */
public class StatisticDistanceFuel extends AsyncTask<String, String, Integer> {      // Здесь String, String, Integer - это типы передаваемых данных
    private String strUrlPrUniversal = ToolVars.SITE_URL + "/php/m/ver-45/mystatistic_distance_fuel";
    private int myID = 0;
    private String myLang = "EN";
    private Boolean goAlterDialog = false;
    /**
     * 5*60*1000 = 300000 ms, that is five minutes, for both connecting and reading.
     */
    private static final int CONNECT_TIMEOUT = 5*60*1000;                       // Переменная CONNECT_TIMEOUT будет содержать в себе время соединения
    private static final int READ_TIMEOUT = 5*60*1000;                          // Переменная READ_TIMEOUT будет содержать в себе время ожидания чтения
    private boolean filtr = false;
    private int myCarId = 0;
    private int minValue = 0;
    private float maxValue = 0;
    private int filtrDateFromInt = 0;
    private int filtrDateToInt = 0;
    private static int MINUTE_SECONDS = 60;
    int idMyEvent = 0;

    private SharedPreferences mSettings;
    private SharedPreferences.Editor editor;
    private Context context;
    private LinearLayout ll_content;
    /** Коэффициент - сколько будет видно по X */
    private static final float MAX_VALUE_X = 10f;

    private List<Entry> entryList;

    /** Обновление свайпом */
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /** Обект DataSet */
    private LineDataSet set;
    /** Обект данных */
    private LineData data;
    private View item;
    private RelativeLayout rl_item;
    private LinearLayout ll_body;
    private TextView tv_name;
    private LineChart lineChart;
    private ProgressBar pb_load;
    /** Обект Легенды */
    private Legend legend;
    LinearLayout ll_legend_one;

    /**
     * Car, event and period are read from preferences once, here. Changing them later needs a new
     * task.
     */
    StatisticDistanceFuel(Context context, LinearLayout ll_content, SwipeRefreshLayout mSwipeRefreshLayout) {
        this.context = context;
        this.ll_content = ll_content;

        mSettings = this.context.getSharedPreferences(this.context.getString(R.string.APP_PREFERENCES), Context.MODE_PRIVATE);
        editor = mSettings.edit();
        myID  = mSettings.getInt(this.context.getString(R.string.APP_PREFERENCES_GLOBAL_ID), 0);
        myCarId  = mSettings.getInt(this.context.getString(R.string.APP_PREFERENCES_GLOBAL_ID_CAR), 0);
        myLang  = mSettings.getString(this.context.getString(R.string.APP_PREFERENCES_USER_LANGUAGE), "EN");
        entryList = new ArrayList<>();
        entryList.clear();

        /** Даты из настроек, преобразую в секунды */
        filtrDateFromInt = (int)(mSettings.getLong(this.context.getString(R.string.FILTR_STATIS_PERIOD_FROM), 1262304000000L)/1000);
        // The stored period bounds are milliseconds, but fdatefrom and fdateto are sent in
        // seconds, so both are divided by 1000. The int cast keeps the value only while seconds
        // stay below 2,147,483,647.
        filtrDateToInt = (int)(mSettings.getLong(this.context.getString(R.string.FILTR_STATIS_PERIOD_TO), 1924991940000L)/1000);

        this.mSwipeRefreshLayout = mSwipeRefreshLayout;
        /** ID myEventCurr  */
        idMyEvent = mSettings.getInt(this.context.getString(R.string.DEFAULT_EVENT_ID_STAT), 0);

        // The card is inflated with the container's layout params but not attached by inflate. It
        // is added at once, before loading starts, so this constructor has to run on the UI
        // thread.
        item = LayoutInflater.from(this.context).inflate(R.layout.statistic_distance_fuel, this.ll_content, false);
        /** Добавляю вью на экран */
        this.ll_content.addView(item);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Integer doInBackground(String... arg) {           // Здесь String - это тип массива переданных данных в doInBackground
        URL url = null;                                                         // Поле URL, будет содержать в себе объект URL
        String query = "null";                                                     // Поле query, будет содержать в себе сформированные параметры запроса
        String resultToDisplay = "null";                                           // Поле resultToDisplay, будет содержать в себе результат возвращаемый сервером
        InputStream in = null;                                                  // Поле in, будет содержать в себе данные которые вернул сервер
        int contItem = 0;                                                   // Поле contItem, будет содержать в себе количество загруженных элементов
        int iTime;
        float iDistanceFuel;

        /** Полный путь */
        String urlString = this.strUrlPrUniversal;

        /** Проверка наличия интернета */
        boolean netOn = new ToolPortConnect().isOnline();
        /** Если интернета нет, то выхожу */
        if (!netOn) {
            goAlterDialog = true;
            return 0;
        }
        /** Если интернет есть, то продолжаю */
        else {
            goAlterDialog = false;
            HttpURLConnection connection = null;
            try {                                                                   // Блок try содержит в себе те методы, которые могут инициировать исключения
                url = new URL(urlString);                                           // Формируем URL из строки urlString формата String в объект URL формата URL
                if(context.getResources().getBoolean(R.bool.LOG_VIEW))
                    Log.d(context.getString(R.string.MyLog), "url = " + url);

                connection = (HttpURLConnection) url.openConnection();
                connection.setReadTimeout(READ_TIMEOUT);                            // Указываем в соединении таймаут чтения
                connection.setConnectTimeout(CONNECT_TIMEOUT);                      // Указываем в соединении таймаут подключения к ссылке
                connection.setRequestMethod("POST");                                // Определяем в соединении метод запроса POST
                connection.setDoInput(true);                                        // Определяем в соединении возможность работать с входным потоком
                connection.setDoOutput(true);                                       // Определяем в соединении возможность работать с выходным потоком

                Uri.Builder builder =
                        new Uri.Builder()
                                .appendQueryParameter("idMyEvent", "" + idMyEvent)
                                .appendQueryParameter("onStatisticCarId", "" + myCarId)
                                .appendQueryParameter("fdatefrom", "" + filtrDateFromInt)
                                .appendQueryParameter("fdateto", "" + filtrDateToInt);

                // This gives the percent-encoded pairs, for example
                // idMyEvent=3&onStatisticCarId=7&fdatefrom=…&fdateto=….
                query = builder.build().getEncodedQuery();

                if(context.getResources().getBoolean(R.bool.LOG_VIEW))
                    Log.d(context.getString(R.string.MyLog), "query = " + query);


                // getOutputStream needs setDoOutput(true) and opens the connection itself. The
                // encoded query is sent as the POST body, not in the URL.
                OutputStream os = connection.getOutputStream();                     // Получаем исходящий поток запроса
                BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));  // Получаем буфер для исходящего потока
                wr.write(query);                                                    // Помещаем сформированный запрос в исходящий в буфер
                wr.flush();                                                         // Выталкиваем данные из буфера в исходящий поток
                wr.close();                                                         // Закрываем буфер
                os.close();                                                         // Закрываем исходящий поток

                // Непосредственно выполнение запроса
                connection.connect();                                               // Инициируем подключение и выполнение запроса
                in = new BufferedInputStream(connection.getInputStream());          // Получаем поток с данными, возвращенными сервером


            } catch (Exception ex) {                                                // Методы в блоке try могут инициировать исключения Exception
                if(context.getResources().getBoolean(R.bool.LOG_VIEW))
                    Log.d(context.getString(R.string.MyLog), "Exception");
                in = null;                                                          // В случае исключения ставим переменной in значение null
            }

            if (null != in) {                                                       // Если поток с данными от сервера получен
                try {
                    // The whole response body is read into memory as UTF-8 before parsing.
                    resultToDisplay = IOUtils.toString(in, "UTF-8");                // Преобразовываем поток с данными в строку, в соответствии с указанной кодировкой, если полученные с сервера данные в другой кодировке, то следует поменять кодировку тут
                    in.close();                                                     // Закрываем входной поток
                } catch (IOException e) {
                    if(context.getResources().getBoolean(R.bool.LOG_VIEW))
                        Log.d(context.getString(R.string.MyLog), "IOException");
                    IOUtils.closeQuietly(in);                                       // Закрываем входной поток и при ошибке чтения
                    resultToDisplay = "null";                                           // В случае исключения в момент чтения данных с потока и осуществления преобразования ставим переменной resultToDisplay значение "null"
                }
            }
            if (connection != null) {
                connection.disconnect();
            }

            if(context.getResources().getBoolean(R.bool.LOG_VIEW))
                Log.d(context.getString(R.string.MyLog), "resultToDisplay = " + resultToDisplay);

            //Обработка загруженных данных
            if (!resultToDisplay.equals("null")) {
                try {
                    JSONObject jsonRootObject = new JSONObject(resultToDisplay);
                    JSONObject jsonErrorObject = jsonRootObject.getJSONObject("data");
                    int error = jsonErrorObject.getInt("error");

                    // Here error 0 carries only a message code and adds no points; only error 1
                    // carries the item array.
                    if(error == 0){
                        JSONObject jsonItemMessage = jsonRootObject.getJSONObject("message");

                        if(context.getResources().getBoolean(R.bool.LOG_VIEW))
                            Log.d(context.getString(R.string.MyLog), "Не удалось загрузить данные для диаграммы доходов - " + jsonItemMessage.getString("code"));

                    }

                    else if(error == 1){
                        JSONArray jsonArrayItem = jsonRootObject.getJSONArray("item");

                        for(int i = 0; i < jsonArrayItem.length(); i++){
                            JSONObject jsonItem = jsonArrayItem.getJSONObject(i);

                            iDistanceFuel = (float)jsonItem.getDouble("iDistance");
                            iTime = jsonItem.getInt("iTime");
                            //Перевод в минуты
                            int minutes = iTime/MINUTE_SECONDS;

                            /** Получаю дату и перевожу в текст */
                            String dateFuel = DateUtils.formatDateTime(context, iTime*1000L, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);

                            //Заполнение layout данными
                            Entry entry = new Entry(i, iDistanceFuel, dateFuel.toString());
                            // contItem always equals the current list size here, so this add
                            // appends. The list is filled on the background thread and read only
                            // after onPostExecute, once doInBackground has returned.
                            entryList.add(contItem, entry);


                            contItem++;
                        }

                    }

                } catch (JSONException e) {
                    if(context.getResources().getBoolean(R.bool.LOG_VIEW))
                        Log.d(context.getString(R.string.MyLog), "JSONException");
                }

            }
        }



        // This is 0 when offline, when the request or parsing fails before any item, or when the
        // array is empty. onPostExecute then removes the card.
        return contItem;
    }

    @Override
    protected void onPostExecute(Integer int_result) {
        super.onPostExecute(int_result);
        if(int_result > 0) {
            onBuildStatistic();
        } else {
            // This undoes the addView from the constructor when there is nothing to draw.
            ll_content.removeView(item);
        }
        //Убрать обновление
        mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Runs on the UI thread after at least one point was loaded. It hides the progress bar, shows
     * the body and configures a chart with no labels, grid, zoom or legend, but with dragging and
     * value selection.
     */
    void onBuildStatistic() {
        /** Нахожу на вью */
        rl_item = item.findViewById(R.id.rl_item);
        ll_body = item.findViewById(R.id.ll_body);
        tv_name = item.findViewById(R.id.tv_name);
        lineChart = item.findViewById(R.id.chart);
        ll_legend_one = item.findViewById(R.id.ll_legend_one);
        pb_load = item.findViewById(R.id.pb_load);
        /** Убираем загрузку */
        pb_load.setVisibility(View.GONE);
        ll_body.setVisibility(View.VISIBLE);


        XAxis xAxis = lineChart.getXAxis();
        /** Убираем настройку отображения сетки */
        xAxis.setDrawGridLines(false);
        /** Настраиваем поворот  текста*/
        xAxis.setLabelRotationAngle(270);
        /** Убираем настройку отображения текста лейблов оси Х */
        xAxis.setDrawLabels(false);
        /** Убираем линию оси Х */
        xAxis.setDrawAxisLine(false);

        /** Убираем отображение Y с правой стороны */
        lineChart.getAxisRight().setEnabled(false);
        /** Левая ось Y */
        YAxis axisLeft = lineChart.getAxisLeft();
        /** Убираем настройку отображения текста лейблов оси У */
        axisLeft.setDrawLabels(false);
        axisLeft.setDrawAxisLine(false);
        axisLeft.setDrawGridLines(false);
        /** Убираем описание */
        lineChart.getDescription().setEnabled(false);
        /** Убираем масштабирование */
        lineChart.setScaleEnabled(false);
        /** Включаем прикосновение */
        lineChart.setTouchEnabled(true);
        /** Включаем перетаскивание */
        lineChart.setDragEnabled(true);

        /** Создаю и настраиваю коллекцию данных */
        set = new LineDataSet(entryList, " ");
        // Цвет
        set.setColor(ContextCompat.getColor(context, R.color.md_white_1000));
        /** Включаем отображение самих данных */
        set.setDrawValues(true);
        /** Установите для этого набора данных цвет текста для отображения значения каждой записи в LineChart. */
        set.setValueTextColor(ContextCompat.getColor(context, R.color.text_light_primary));
        //  Настраиваем точки
        /** Цвет точек */
        set.setCircleColor(ContextCompat.getColor(context, R.color.md_white_1000));
        /** Рисуем отверстие в точках */
        set.setDrawCircleHole(true);
        /** Цвет пустота точки */
        set.setCircleColorHole(ContextCompat.getColor(context, R.color.md_light_green_500));
        /** Цвет точки при выделении  */
        set.setHighLightColor(ContextCompat.getColor(context, R.color.md_light_green_100));
        List<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(set);

        /**Обект коллеции данных */
        data = new LineData(dataSets);
        /**Настраиваем размер текста данных */
        data.setValueTextSize(12f);

        /** Установите данные для текущей диаграммы. */
        lineChart.setData(data);

        /** Устанавливаем коэффициент количества максимальных данных на экране*/
        lineChart.setVisibleXRangeMaximum(MAX_VALUE_X);
        /** Moves the left side of the current viewport to the specified x-position.
         * This also refreshes the chart by calling invalidate(). */
        if(set.getValues().size() > MAX_VALUE_X)
            lineChart.moveViewToX(set.getValues().size()-MAX_VALUE_X);

        /**Обект легенды */
        legend = lineChart.getLegend();
        /** Убираем легенду */
        legend.setEnabled(false);
        lineChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                ll_legend_one.removeAllViews();
                // Each selection replaces the single legend row with the date and the Y value of
                // the touched point.
                ll_legend_one.addView(new MyToolLegendSet().setMyLeg(context, ContextCompat.getColor(context, R.color.md_light_green_100), e.getData().toString(), e.getY() + "", ll_legend_one));
                if(context.getResources().getBoolean(R.bool.LOG_VIEW))
                    Log.d("MyLogs", "setOnChartValueSelectedListener");

            }

            @Override
            public void onNothingSelected() {
                // Clearing the selection also removes that row.
                ll_legend_one.removeAllViews();

            }
        });
        lineChart.invalidate();
    }

    private class MyToolLegendSet{
        MyToolLegendSet() {
        }

        /**
         * Inflates with root only for layout params and returns the row unattached; the caller
         * adds it.
         */
        public View setMyLeg(Context context, int color, String name, String val, ViewGroup root){
            View item = LayoutInflater.from(context).inflate(R.layout.legend, root, false);
            RelativeLayout rl_form = item.findViewById(R.id.legend_form);
            TextView tv_name = item.findViewById(R.id.tv_name);
            TextView tv_value = item.findViewById(R.id.tv_value);

            tv_name.setTextColor(ContextCompat.getColor(context, R.color.md_white_1000));tv_value.setTextColor(ContextCompat.getColor(context, R.color.md_white_1000));
            /** Задаю цвет для круга  */
            rl_form.setBackground(new ToolCirchleFormLegend(color));
            /** Наименование обрабатываемого авто ил/и события */
            tv_name.setText(name);
            tv_value.setText(val);

            return item;
        }


    }
}
