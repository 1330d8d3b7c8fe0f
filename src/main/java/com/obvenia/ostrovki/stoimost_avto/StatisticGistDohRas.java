/*
 * Fetches a car's income and expense records from a server in the background, groups them into
 * day, week or month buckets and shows them as a stacked bar chart in a block added to a given
 * container. The constructor reads the filter and period settings and inflates the block at once.
 * doInBackground posts the filter, parses the JSON reply and fills the parallel lists and the
 * chart entries. onPostExecute then builds the chart with onBuildStatistic, or removes the block
 * when the total is not positive, and stops the swipe refresh indicator either way. After that,
 * the chart, radio button and filter icon listeners react to the user, and MyToolLegendSet renders
 * the selected bucket's sums.
 */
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

public class StatisticGistDohRas  extends AsyncTask<String, String, Float> {

    /**
     * Bucket widths in seconds; the constructor copies one of them into PERIOD, and every iDate is
     * divided by PERIOD to find its bucket.
     */
    private static final int SEC_DAY = 86400; //24*60*60 = 86400 сек в дне
    private static final int SEC_WEEK = 604800; //7*24*60*60 = 604800 сек в неделе
    /**
     * 2629743 / 86400 is about 30.44 days, and buckets count from second 0 of the epoch, so month
     * buckets do not line up with calendar months.
     */
    private static final int SEC_MONTH = 2629743; //2629743 сек в месяце
    /**
     * Used both as the chart's visible x range and to scroll to the last bars when there are more
     * than this many.
     */
    private static final float MAX_VALUE_X = 10f; //показывать по 10 значений точек

    private static final int CONNECT_TIMEOUT = 300000; //5 мин
    private static final int READ_TIMEOUT = 300000; //5 мин

    //Переменные класса
    private int PERIOD = 0;
    /**
     * Position in the item array where the inner loop of doInBackground resumes for the next
     * bucket, so earlier items are not rescanned; this relies on items arriving in ascending iDate
     * order, the same order that makes item 0 the earliest date.
     */
    private int MY_FOR_INDEX = 0;
    /**
     * doInBackground posts the form-encoded filter parameters to this address.
     */
    private String strUrlPrUniversal = ToolVars.SITE_URL + "/php/m/ver-45/mystatistic_gist_dohras";
    private int myID = 0;
    private String myLang = "EN";
    private Boolean goAlterDialog = false; //нет подключения к сети
    /**
     * True while the filter settings block is shown in place of the chart; flipped by the filter
     * icon's click listener.
     */
    private boolean filtr = false;
    private int myCarId = 0;
    /**
     * 0 selects day buckets, 1 week and 2 month. It picks PERIOD in the constructor, the checked
     * radio button and whether a bucket label is a single date or a range.
     */
    private int STAT_DINAMIC = 1; //1 - текущяя дефолтная динамика статистики (дефолт неделя)
    private Boolean MY_PRO = false; //По подписке или нет

    //Переменные ///////////
    int idMyEvent = 0;
    /**
     * Both bounds are Unix seconds. They are sent as fdatefrom and fdateto, and the upper bound
     * also caps the last bucket built in doInBackground.
     */
    private int filtrDateFromInt = 0;
    private int filtrDateToInt = 0;

    //Переменные для установки графика
    private ArrayList<String> graf_date; //массив наименований графика
    private ArrayList<Float> graf_doh; //массив данные графика доходов
    private ArrayList<Float> graf_ras; //массив данные графика расходов

    private Context context;
    private SharedPreferences mSettings;
    private SharedPreferences.Editor editor;
    private RelativeLayout rl_item;
    private LinearLayout ll_body; //основной блок тела с графиком

    private LinearLayout ll_body_filtr;//основной блок тела фильтрация статистики
    private ImageView iv_filtr_on;
    private TextView tv_name; //заголовок блока
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private LinearLayout ll_content;
    private View item;

    //Для графика
    private BarChart barChart;
    /**
     * One stacked BarEntry per element of graf_date, filled in doInBackground and wrapped by the
     * data set in onBuildStatistic.
     */
    private List<BarEntry> entries;
    private Legend l;


    private ProgressBar pb_load;
    private TextView tv_sum_all;

    //переменные диаграммы
    private LinearLayout ll_legend_one;

    private LinearLayout rl_visible_pro; //блок подписки про
    private RadioButton rb_day;
    private RadioButton rb_week;
    private RadioButton rb_mont;
    private Button bt_go_pro;
    private TextView tv_top_free;
    private Button bt_top_go;


    //Конструктор класа ===========================================================================
    StatisticGistDohRas(Context context, LinearLayout ll_content, SwipeRefreshLayout mSwipeRefreshLayout) {
        this.context = context;
        this.ll_content = ll_content;

        // The editor is created once here and reused by the radio button listeners to store the
        // chosen period.
        mSettings = this.context.getSharedPreferences(this.context.getString(R.string.APP_PREFERENCES), Context.MODE_PRIVATE);
        editor = mSettings.edit();
        myID = mSettings.getInt(this.context.getString(R.string.APP_PREFERENCES_GLOBAL_ID), 0);
        myCarId = mSettings.getInt(this.context.getString(R.string.APP_PREFERENCES_GLOBAL_ID_CAR), 0);
        myLang = mSettings.getString(this.context.getString(R.string.APP_PREFERENCES_USER_LANGUAGE), "EN");
        entries = new ArrayList<>();
        entries.clear();

        //Даты начала и конца периода
        filtrDateFromInt = (int) (mSettings.getLong(this.context.getString(R.string.FILTR_STATIS_PERIOD_FROM), 1262304000000L) /1000);
        filtrDateToInt = (int) (mSettings.getLong(this.context.getString(R.string.FILTR_STATIS_PERIOD_TO), 1924991940000L) /1000);

        this.mSwipeRefreshLayout = mSwipeRefreshLayout;

        //Дефолтная динамика статистики
        STAT_DINAMIC = mSettings.getInt(this.context.getString(R.string.APP_PREFERENCES_GIST_STAT_DIM), 1);
        MY_PRO = mSettings.getBoolean(this.context.getString(R.string.APP_PREFERENCES_GLOBAL_PRO), false);

        // Maps the stored period choice to a bucket width; for example STAT_DINAMIC 1 gives PERIOD
        // 604800.
        if (STAT_DINAMIC==0) {
            PERIOD = SEC_DAY;
        }else if (STAT_DINAMIC==1) {
            PERIOD = SEC_WEEK;
        }else if (STAT_DINAMIC==2) {
            PERIOD = SEC_MONTH;
        }

        //Инициализация массивов
        graf_date = new ArrayList<String>();
        graf_doh = new ArrayList<Float>();
        graf_ras = new ArrayList<Float>();

        //выбранное событие статистики
        idMyEvent = mSettings.getInt(this.context.getString(R.string.DEFAULT_EVENT_ID_STAT), 0);

        //Инфлейт
        item = LayoutInflater.from(this.context).inflate(R.layout.statistic_gist_dohras, this.ll_content, false); //"статистика по доходам и расходам"

        iv_filtr_on = (ImageView)item.findViewById(R.id.iv_filtr_on);
        // Stays disabled until onBuildStatistic has bound the views its click listener touches and
        // enabled it.
        iv_filtr_on.setEnabled(false);
        //Оболочка основная
        this.ll_content.addView(item);
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    /**
     * Runs off the UI thread. When offline it returns 0 at once. Otherwise it posts the filter,
     * reads the whole reply as UTF-8 and parses it. On a success status it sums income and expense
     * per bucket into the lists and entries. The return value is the sum of all bucket totals, and
     * it stays 0 when the request fails or the status is 0 or unknown. AsyncTask makes the fields
     * written here visible to onPostExecute.
     */
    @Override
    protected Float doInBackground(String... args) {
        boolean isOnline = true;
        InputStream inputStream = null;
        String strUrlSend = this.strUrlPrUniversal;
        // The text "null" acts as the no-data marker: it survives a failed connection or read, and
        // the check before parsing then skips the JSON step.
        String resultToDisplay = "null";
        ToolPortConnect toolPortConnect = new ToolPortConnect();
        isOnline = toolPortConnect.isOnline();

        if (!isOnline) {
            goAlterDialog = true;
            return 0f;
        }
        goAlterDialog = false;

        Float sumAll = 0f;

        URL url = null;
        HttpURLConnection urlConnection = null;
        try {
            url = new URL(strUrlSend);
            if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
                Log.d(context.getString(R.string.MyLog), "url = " + url);
            }

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(READ_TIMEOUT);
            urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

            // Добавляем параметры
            Uri.Builder builder = null;

            // Uri.Builder is used only to percent-encode the pairs into a body such as
            // idMyEvent=0&onStatisticCarId=5&onStatisticUserId=7&fdatefrom=1262304000&fdateto=1924991940.
            builder = new Uri.Builder()
                    .appendQueryParameter("idMyEvent", "" + idMyEvent)
                    .appendQueryParameter("onStatisticCarId", "" + myCarId)
                    .appendQueryParameter("onStatisticUserId", "" + myID)
                    .appendQueryParameter("fdatefrom", "" + filtrDateFromInt)
                    .appendQueryParameter("fdateto", "" + filtrDateToInt);

            String query = builder.build().getEncodedQuery();
            if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
                Log.d(context.getString(R.string.MyLog), "query = " + query);
            }

            OutputStream os = null;
            os = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(query);
            writer.flush();
            writer.close();
            os.close();

            inputStream = new BufferedInputStream(urlConnection.getInputStream());
        } catch (Exception e) {
            if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
                Log.d(context.getString(R.string.MyLog), "Exception");
            }
            inputStream = null;
        }

        //Читаем и сохраняем в строку полученные данные
        if (inputStream != null) {
            try {
                resultToDisplay = IOUtils.toString(inputStream, "UTF-8");
                inputStream.close();
            } catch (IOException e) {
                if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
                    Log.d(context.getString(R.string.MyLog), "IOException");
                }
                resultToDisplay = "null";
            } finally {
                // Also runs when reading throws, so the stream is closed on that path too;
                // closeQuietly swallows any error from a second close.
                IOUtils.closeQuietly(inputStream);
            }
        }
        if (urlConnection != null) {
            urlConnection.disconnect();
        }

        if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
            Log.d(context.getString(R.string.MyLog), "resultToDisplay = " + resultToDisplay);
        }

        if (!resultToDisplay.equals("null")) {
            try {
                // The reply is expected to hold data.error as a status, message.code on status 0
                // and an item array of objects with iDate, iType and iSumm on status 1.
                JSONObject jsonObject = new JSONObject(resultToDisplay);
                JSONObject dataJsonObj = jsonObject.getJSONObject("data");
                int statusInt = dataJsonObj.getInt("error");

                if (statusInt == 0) {
                    JSONObject statusSaveMessageText = jsonObject.getJSONObject("message");
                    if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
                        Log.d(context.getString(R.string.MyLog), "Не удалось загрузить данные для гистограммы расходов/доходов - " + statusSaveMessageText.getString("code"));
                    }
                    sumAll = 0f;
                } else if (statusInt == 1) {
                    //Получаем массив данных
                    JSONArray jsonArrayItems = jsonObject.getJSONArray("item");
                    //Минимальная дата

                    int dateFihOt = 0;
                    // With an empty array dateFihOt stays 0, so the loop below walks every bucket
                    // from 0 to the end, finds no items in any of them, adds nothing and leaves
                    // the total at 0.
                    if (jsonArrayItems.length() > 0) {
                        //Извлекаем минимальную дату
                        JSONObject jsonObject1 = jsonArrayItems.getJSONObject(0);
                        dateFihOt = jsonObject1.getInt("iDate");
                    }

                    //Конечная дата - текущее время
                    Calendar cal = Calendar.getInstance();
                    // The range ends at the earlier of the current time and the filter's upper
                    // bound, both in seconds.
                    int to = (int) (cal.getTimeInMillis() / 1000);

                    //Задаем конечную дату
                    if (filtrDateToInt < to) {
                        to = filtrDateToInt;
                    }

                    int predFor = 0;

                    //Запускаем фор
                    if (to > dateFihOt) {

                        // Bucket index is seconds divided by PERIOD. With day buckets, iDate
                        // 172800 and 259199 both fall in bucket 2 and 259200 starts bucket 3.
                        // Buckets are counted in UTC, while the labels are formatted in local
                        // time.
                        predFor = dateFihOt/ PERIOD;
                        int i = to/ PERIOD;

                        // The bucket containing the end time is included, so the current partial
                        // period is shown.
                        for (int j=predFor;j<=i;j++) {
                            float doh = 0f;
                            float ras = 0f;
                            for (int k = MY_FOR_INDEX; k < jsonArrayItems.length(); k++) {
                                JSONObject item = jsonArrayItems.getJSONObject(k);
                                int iDate = item.getInt("iDate");
                                int iType = item.getInt("iType");
                                float iSumm = (float) item.getDouble("iSumm");

                                int kuda_set = iDate/ PERIOD;

                                // iType 0 is added to income and 1 to expense; any other type
                                // lands in neither sum.
                                if (kuda_set == j) {
                                    if (iType == 0) {
                                        doh = doh + iSumm;
                                    } else if (iType == 1) {
                                        ras = ras + iSumm;
                                    }
                                } else if (kuda_set > j) {
                                    MY_FOR_INDEX= k;
                                    break;
                                }
                            }

                            // Empty buckets get no bar, so x positions run consecutively over
                            // non-empty buckets only and gaps in time are not shown.
                            if (ras+doh!=0f) {
                                //Записываем данные в массив
                                //графика для даты
                                if (STAT_DINAMIC==0) {
                                    // j*PERIOD is at most about the end time, so it fits in an int
                                    // before multiplying by 1000L turns it into long milliseconds.
                                    // Week and month labels span from the bucket start to the
                                    // start of the next bucket.
                                    graf_date.add(DateUtils.formatDateTime(context, j* PERIOD *1000L, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR).toString());
                                }else {
                                    graf_date.add(DateUtils.formatDateTime(context, j* PERIOD *1000L, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR).toString() + " - " +
                                            DateUtils.formatDateTime(context, (j* PERIOD + PERIOD)*1000L, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR).toString());
                                }
                                //график для доходов
                                graf_doh.add(doh);
                                //график для расходов
                                graf_ras.add(ras);
                            }
                            //Сумма всех доходов и расходов
                            sumAll = sumAll + (ras+doh);
                        } //конец цикла for основного
                    }

                    //Заполняем массив для графика
                    if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
                        Log.d("MyLogs", "graf_date.size() = " + graf_date.size());
                    }

                    float xIndex = 0f;
                    for (int i=0;i<graf_date.size();i++) {
                        // The stack order is expenses first, then income, and the two colors on
                        // the data set follow this order. xIndex gives consecutive x positions 0, 1, 2
                        // and so on, and onValueSelected uses them as the index into graf_doh and
                        // graf_ras.
                        entries.add(new BarEntry(xIndex, new float[]{graf_ras.get(i), graf_doh.get(i)}, graf_date.get(i).toString()));
                        xIndex = xIndex + 1f;
                    }

                } else {
                    //Неизвестный статус ответа
                    sumAll = 0f;
                }

            } catch (JSONException e) {
                if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
                    Log.d(context.getString(R.string.MyLog), "JSONException");
                }
            }

        }
        return sumAll;
    }



    @Override
    protected void onPostExecute(Float s) {
        // Runs on the UI thread after doInBackground; a positive total builds the chart, and
        // anything else removes the inflated block so that no empty card stays in the list.
        super.onPostExecute(s);

        if (s>0f) {
            //Запускаем генератор элементов
            onBuildStatistic();
        }else {
            //Удаляем блок!!!
            ll_content.removeView(item);
        }

        mSwipeRefreshLayout.setRefreshing(false);

    } //КОНЕЦ - onPostExecute ===================================================================


    //==============================================================================================
    //Построение блока
    void onBuildStatistic() {
        //Сливаем идентификаторы
        rl_item = (RelativeLayout)item.findViewById(R.id.rl_item);
        // The views come from the block inflated in the constructor, so this must run on the UI
        // thread after doInBackground has filled entries; onPostExecute calls it only when the
        // total is positive.
        ll_body = (LinearLayout)item.findViewById(R.id.ll_body);
        ll_body_filtr = (LinearLayout)item.findViewById(R.id.ll_body_filtr);
        tv_name = (TextView)item.findViewById(R.id.tv_name);
        barChart = (BarChart)item.findViewById(R.id.chart);
        ll_legend_one = (LinearLayout)item.findViewById(R.id.ll_legend_one);
        bt_go_pro = (Button)item.findViewById(R.id.bt_go_pro);
        rb_day = (RadioButton)item.findViewById(R.id.rb_day);
        rb_week = (RadioButton)item.findViewById(R.id.rb_week);
        rb_mont = (RadioButton)item.findViewById(R.id.rb_mont);
        tv_top_free = (TextView)item.findViewById(R.id.tv_top_free);
        bt_top_go = (Button)item.findViewById(R.id.bt_top_go);
        rl_visible_pro = (LinearLayout)item.findViewById(R.id.rl_visible_pro);
        tv_sum_all = (TextView)item.findViewById(R.id.tv_sum_all);
        pb_load = (ProgressBar)item.findViewById(R.id.pb_load);

        // Enabled only now, because its click listener is attached further down in this method.
        iv_filtr_on.setEnabled(true);
        //Установка видимости
        pb_load.setVisibility(View.GONE);
        ll_body.setVisibility(View.VISIBLE); //основной блок тела с графиком
        tv_top_free.setVisibility(View.INVISIBLE);
        bt_go_pro.setVisibility(View.GONE);

        //Установка значения радиогруп
        if (STAT_DINAMIC==0) {
            rb_day.setChecked(true);
        }else if (STAT_DINAMIC==1) {
            rb_week.setChecked(true);
        }else if (STAT_DINAMIC==2) {
            rb_mont.setChecked(true);
        }

        //Слушатель переключения радиокнопки
        rb_day.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Only stores the choice; the chart already shown keeps its buckets, and the value
                // takes effect when a new instance reads it in its constructor.
                if (isChecked) {
                    STAT_DINAMIC = 0;
                    //Сохраняем в SharedPreferences
                    editor.putInt(context.getString(R.string.APP_PREFERENCES_GIST_STAT_DIM), STAT_DINAMIC);
                    editor.apply();
                }
            }
        });
        //Слушатель переключения радиокнопки
        rb_week.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    STAT_DINAMIC = 1;
                    //Сохраняем в SharedPreferences
                    editor.putInt(context.getString(R.string.APP_PREFERENCES_GIST_STAT_DIM), STAT_DINAMIC);
                    editor.apply();
                }
            }
        });
        //Слушатель переключения радиокнопки
        rb_mont.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    STAT_DINAMIC = 2;
                    //Сохраняем в SharedPreferences
                    editor.putInt(context.getString(R.string.APP_PREFERENCES_GIST_STAT_DIM), STAT_DINAMIC);
                    editor.apply();
                }
            }
        });

        // Axis labels are hidden; the bucket's date label is shown in the legend when a bar is
        // selected instead.
        XAxis xAxis = barChart.getXAxis();
        xAxis.setDrawGridLines(true);
        xAxis.setLabelRotationAngle(270);
        xAxis.setDrawLabels(false); //скрывает текст сверху, слева и справа
        xAxis.setDrawAxisLine(false);


        barChart.getAxisRight().setEnabled(false); //спрятать правую шкалу
        YAxis left = barChart.getAxisLeft();
        left.setDrawLabels(false); // убрать нумерацию
        left.setDrawAxisLine(false); //убирает сплошную линию левой шкалы
        left.setDrawGridLines(false); //убирает горизонтальные разметки
        left.setDrawZeroLine(true); //draws a line at zero

        // With scaling off and dragging on, the user scrolls horizontally through windows of at
        // most MAX_VALUE_X bars.
        barChart.setScaleEnabled(false); //Отключаем масштабирование, работает только на свайпы!!!
        barChart.setTouchEnabled(true);

        barChart.setDragEnabled(true); //включаем возможность пролистывания

        BarDataSet dataSet = new BarDataSet(entries, "");

        // Colors are resource ids resolved through the context and follow the stack order of each
        // entry, expense then income, so expenses are drawn red and income green.
        dataSet.setColors(new int[]{R.color.md_red_200, R.color.md_green_200}, context);
        dataSet.setHighlightEnabled(true);
        // 130 out of 255, so a selected bar is dimmed with semi-transparent black rather than
        // fully covered.
        dataSet.setHighLightAlpha(130);
        dataSet.setHighLightColor(ContextCompat.getColor(context, R.color.md_black_1000));

        BarData barData = new BarData(dataSet);
        barData.setValueTextSize(12f);
        barData.setValueTextColor(ContextCompat.getColor(context, R.color.text_dark_secondary));
        // Each bar takes 0.8 of the 1.0 spacing between x positions, leaving a 0.2 gap.
        barData.setBarWidth(0.8f);

        barChart.setData(barData);
        barChart.setFitBars(true);
        barChart.getDescription().setEnabled(false);

        // Must follow setData. With 25 bars, moveViewToX(15) shows bars 15 to 24, so the newest
        // buckets are visible first.
        barChart.setVisibleXRangeMaximum(MAX_VALUE_X); //показывать по 10 значений
        //Сдвигаем к последним значениям, если их больше видимого диапазона
        if (dataSet.getValues().size() > MAX_VALUE_X) {
            barChart.moveViewToX(dataSet.getValues().size()-MAX_VALUE_X);
        }

        l = barChart.getLegend();
        l.setEnabled(false);

        barChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                // The entry's x is the list index set in doInBackground, so it reads that bucket's
                // sums, and getData returns the label passed as the entry's third argument. The
                // old legend is removed first so that only one is shown.
                ll_legend_one.removeAllViews();
                ll_legend_one.addView(new MyToolLegendSet().setMyLeg(context,
                        ContextCompat.getColor(context, R.color.md_green_200),
                        ContextCompat.getColor(context, R.color.md_red_200),
                        "" + e.getData().toString(),
                        graf_doh.get((int)e.getX()),
                        graf_ras.get((int)e.getX()),
                        ""+ context.getString(R.string.f_dohody),
                        ""+ context.getString(R.string.f_rashody),
                        ll_legend_one));

                //Позиционируем на экране нужный столб
                Highlight hlc = new Highlight(e.getX(), 0, -1);
                // Stack index -1 highlights the whole bar rather than one segment, and passing
                // false keeps this highlight from calling this listener again.
                barChart.highlightValue(hlc, false);
            }

            @Override
            public void onNothingSelected() {
                ll_legend_one.removeAllViews();
            }
        });


        //Обработчик нажатия кнопки вкл выкл фильтрации статистики
        iv_filtr_on.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switches between the chart and the filter settings.
                if (!filtr) {
                    filtr=true;

                    tv_name.setText(context.getString(R.string.stat_taxi_set));
                    iv_filtr_on.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.f_z_settings_pink));

                    //Видимость в блоках
                    ll_body.setVisibility(View.GONE);
                    ll_body_filtr.setVisibility(View.VISIBLE);

                }else {
                    filtr=false;

                    tv_name.setText(context.getString(R.string.budjet));
                    iv_filtr_on.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.f_z_settings_dark));

                    //Видимость в блоках
                    ll_body_filtr.setVisibility(View.GONE);
                    ll_body.setVisibility(View.VISIBLE);

                    // Replays the bars growing upward over 1000 ms each time the chart block is
                    // shown again.
                    barChart.animateY(1000, Easing.EasingOption.EaseOutBounce);
                }

            }
        });

    } //КОНЕЦ - onBuildStatistic


    //==============================================================================================
    //ЛОКАЛЬНЫЙ КЛАСС для создания элементов графика
    private class MyToolLegendSet {

        MyToolLegendSet() {
        }

        /**
         * Inflates a legend row without attaching it, and the caller adds it. As called,
         * curQuantity is income and maxvaluResult is expense. The difference is shown with 2
         * decimals and each value with 1, rounding half up. For income 150.25 and expense 100.1
         * the row shows 50.15, 150.3 and 100.1.
         */
        public View setMyLeg(Context context, int cirColor1, int cirColor2, String title, float curQuantity, float maxvaluResult, String toilName1, String toilName2, ViewGroup parent) {
            View item = LayoutInflater.from(context).inflate(R.layout.legend_gist, parent, false);

            TextView tv_date = (TextView)item.findViewById(R.id.tv_date);
            TextView tv_date_razniza = (TextView)item.findViewById(R.id.tv_date_razniza);
            RelativeLayout legend_form1 = (RelativeLayout)item.findViewById(R.id.legend_form1);
            RelativeLayout legend_form2 = (RelativeLayout)item.findViewById(R.id.legend_form2);
            TextView tv_name1 = (TextView)item.findViewById(R.id.tv_name1);
            TextView tv_name2 = (TextView)item.findViewById(R.id.tv_name2);
            TextView tv_value1 = (TextView)item.findViewById(R.id.tv_value1);
            TextView tv_value2 = (TextView)item.findViewById(R.id.tv_value2);

            // new BigDecimal on a float works from its exact binary value, so 100.1f enters as
            // 100.09999847 and only the rounding makes it print as 100.1.
            BigDecimal bd = new BigDecimal(curQuantity-maxvaluResult).setScale(2, BigDecimal.ROUND_HALF_UP);
            tv_date_razniza.setText(""+bd);

            tv_date.setText(title);
            legend_form1.setBackground(new ToolCirchleFormLegend(cirColor1));
            legend_form2.setBackground(new ToolCirchleFormLegend(cirColor2));

            tv_name1.setText(toilName1);
            tv_name2.setText(toilName2);

            //Числовое значение
            BigDecimal bdKm = new BigDecimal(curQuantity).setScale(1, BigDecimal.ROUND_HALF_UP);
            tv_value1.setText(""+bdKm);

            //Числовое значение
            BigDecimal bdKm1 = new BigDecimal(maxvaluResult).setScale(1, BigDecimal.ROUND_HALF_UP);
            tv_value2.setText(""+bdKm1);

            return item;
        }
    } //КОНЕЦ - ЛОКАЛЬНЫЙ КЛАСС для создания элементов графика
}
