/*
 * Fetches the latest refuelling record for the current car from the server and shows it as a card
 * in the statistics list. The constructor reads the user, car, event and date-filter values from
 * shared preferences, then inflates an empty card and adds it to ll_content. doInBackground sends
 * those values as a form-encoded POST body, parses the JSON reply into the i… fields, and returns
 * the server's error value. onPostExecute either fills the card through onBuildStatistic or
 * removes it, and in both cases stops the swipe-refresh spinner. The fields are written in the
 * background and read only in onPostExecute, which AsyncTask runs on the main thread after
 * doInBackground returns.
 */
package com.obvenia.ostrovki.stoimost_avto;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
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
import java.util.Calendar;

import org.apache.commons.io.IOUtils;
import org.apmem.tools.layouts.FlowLayout;
import org.json.JSONException;
import org.json.JSONObject;

//! ----------------------------------отображение последестей по заправкам-----------------------------

public class StatisticLastToplivo extends AsyncTask<String, String, Integer> {
    /**
     * The request always goes to this address built from ToolVars.SITE_URL, and the strings passed
     * to execute are ignored.
     */
    private String strUrlPrUniversal = ToolVars.SITE_URL + "/php/m/ver-45/mystatistic_last_toplovo";
    private int myID = 0;
    private int    myCarId = 0;                                 //! ID текущего автомобиля
    private Context context;
    private ProgressBar pb_load; //! Движровка прогресс-бар

    private View item;
    private RelativeLayout rl_item; //! Все меню.
    private LinearLayout ll_body;          //! Основное тело отчета
    private LinearLayout ll_content;       //! Основной контейнер

    private String myLang = "EN";

    private Boolean goAlterDialog = false;

    private boolean filtr = false;

    //данные события
    int idMyEvent = 0;

    /**
     * Both filter bounds are kept in seconds, while the preferences store milliseconds; the
     * constructor divides by 1000 before narrowing to int.
     */
    private int    filtrDateFromInt = 0;                   //! Фильтр в статистике - от даты - по умолчанию
    private int    filtrDateToInt = 0;                    //! Фильтр в статистике - по дату - по умолчанию

    private SwipeRefreshLayout    mSwipeRefreshLayout;         //!< Обновления страницы
    private SharedPreferences mSettings;
    private SharedPreferences.Editor editor;




    // Выводимые в стат
    private int    iDateTime = 0;                                  //! Дата последней дозаправки
    /**
     * The values below are filled only when the server answers with error 1; otherwise they keep
     * these defaults.
     */
    private double iSumm = 0;                                      //! Цена всей дозаправки
    private double iVolume = 0;                                    //! Кол-во топливо
    private double iPrice = 0;                                     //! Цена одного литра
    private double iOdometr = 0;                                   //! Показания одометра
    private String iAddress = "";                                  //! Адрес АЗС
    private int    iFuelType = 0;                                  //! Тип топливо
    private double iTips = 0;                                      //! Чаевые
    private String iComment = "";                                  //! Комментарий к заправке
    private int    iFullBak = 0;                                   //! Бак полный или не?
    private String iNameStation = "";                              //! Имя заправки
    private double iOstVBake = 0;                                  //! Кол-во, оставшееся с последней заправки
    private double iZapasHoda = 0;                                 //! Запас хода (км)
    private double iMyRashod = 0;                                  //! Расход на этой присивке
    private double iBakVolume = 0;                                 //! Объему бака
    private double middleRashod = 0;                               //! Средний прасход (отчет из расхода)
    /**
     * The literal text "null" is the marker for "no description", and onBuildStatistic adds a tag
     * only when the value differs from it.
     */
    String iFuelDescript = "null";

    /**
     * 1000 * 300 ms is 300 seconds, applied separately to connecting and to reading.
     */
    private static final int CONNECT_TIMEOUT = 1000 * 300; //constant indicating connection timeout
    private static final int READ_TIMEOUT    = 1000 * 300; //constant indicating reading data timeout

    /**
     * 86400 * 1000 = 86,400,000 ms, used to turn local-time milliseconds into whole day numbers.
     */
    private int SECOND_DAY = 86400 * 1000; //равно одному дню в милисекундах

    /**
     * All request parameters are read here, so doInBackground only uses fields and resources. The
     * card is added at once, so it already holds its place in ll_content while loading.
     */
    StatisticLastToplivo(Context context, LinearLayout ll_content, SwipeRefreshLayout mSwipeRefreshLayout) {
        this.context = context;
        this.ll_content = ll_content;

        this.mSettings = this.context.getSharedPreferences(this.context.getString(R.string.APP_PREFERENCES), Context.MODE_PRIVATE);
        editor = mSettings.edit();
        this.myID = mSettings.getInt(this.context.getString(R.string.APP_PREFERENCES_GLOBAL_ID), 0);
        this.myCarId = mSettings.getInt(this.context.getString(R.string.APP_PREFERENCES_GLOBAL_ID_CAR), 0);
        this.myLang = mSettings.getString(this.context.getString(R.string.APP_PREFERENCES_USER_LANGUAGE), "EN");


        // фильтр даты и времени
        long IlongFrom = (long) 1262304000 * 1000;                                                                                  // Низшая дата
        // getLong falls back to IlongFrom when the key is absent, and /1000 converts milliseconds
        // to the seconds sent as fdatefrom.
        this.filtrDateFromInt = (int) (mSettings.getLong(this.context.getString(R.string.FILTR_STATIS_PERIOD_FROM), IlongFrom)/1000);   // Фильтр в статистике - от даты - по умолчанию
        long IlongTo = (long) 1924991940 * 1000;
        this.filtrDateToInt = (int) (mSettings.getLong(this.context.getString(R.string.FILTR_STATIS_PERIOD_TO), IlongTo)/1000);       // Фильтр в статистике - по дату - по умолчанию


        this.mSwipeRefreshLayout = mSwipeRefreshLayout;


        // Sent as idMyEvent; it is 0 when no default event is stored.
        idMyEvent = mSettings.getInt(this.context.getString(R.string.DEFAULT_EVENT_ID_STAT), 0);                                    //! Мероприятие по умолчанию для статистики

        // Добавляем карточку отчета в контейнер
        item = LayoutInflater.from(this.context).inflate(R.layout.statistic_last_fuel, this.ll_content, false);
        // The card starts in its layout's loading state; onBuildStatistic later hides pb_load and
        // shows ll_body, and onPostExecute removes the card on failure.
        this.ll_content.addView(item);
    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Returns data.error from the reply, or 0 when offline, when no body was read, or when parsing
     * fails before that value is read.
     */
    @Override
    protected Integer doInBackground(String... strURl) {
        // "null" marks "no response body", and the parsing step below is skipped when it is still
        // this value.
        String resultToDisplay = "null";
        String strUrl = strUrlPrUniversal;
        String query = "";

        ToolPortConnect connectWebPort = new ToolPortConnect();
        // Without a connection this returns 0 early, so onPostExecute removes the card and no
        // request is made.
        if (!connectWebPort.isOnline()) {
            goAlterDialog = true;
            return 0;
        }else{
            goAlterDialog = false;
        }

        InputStream in = null;
        HttpURLConnection urlConnection = null;
        try {
            URL url;
            url = new URL(strUrl);

            if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
                Log.d(context.getString(R.string.MyLog), "url = " + url);
            }

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(READ_TIMEOUT);
            urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);


            // запись параметров --------------------------

            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("idMyEvent", "" + idMyEvent)
                    .appendQueryParameter("onStatisticCarId", ""+myCarId)
                    .appendQueryParameter("fdatefrom", ""+ filtrDateFromInt)
                    .appendQueryParameter("fdateto", ""+ filtrDateToInt);


            // With idMyEvent 0 and car 7, this yields
            // "idMyEvent=0&onStatisticCarId=7&fdatefrom=…&fdateto=…", percent-encoded, and it is
            // written as the POST body.
            query = builder.build().getEncodedQuery();
            if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
                Log.d(context.getString(R.string.MyLog), "query = " + query);
            }

            // setDoOutput must be set before getOutputStream, or HttpURLConnection throws a
            // ProtocolException.
            urlConnection.setDoOutput(true);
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
            // Any failure while opening or writing leaves in null, so the body stays "null" and
            // the method returns 0.
            if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
                Log.d(context.getString(R.string.MyLog), "Exception");
            }
        }

        if (in != null) {
            //преобразовываем его в строку
            try {
                // The whole reply is read into one string as UTF-8 before parsing.
                resultToDisplay = IOUtils.toString(in, "UTF-8");
                in.close();
            } catch (IOException e) {
                if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
                    Log.d(context.getString(R.string.MyLog), "IOException");
                }
                resultToDisplay = "null";
            } finally {
                // closeQuietly covers the path where reading threw before in.close() ran.
                IOUtils.closeQuietly(in);
            }
        }
        if (urlConnection != null) {
            // The connection is released on every path once a connection object was created,
            // whether or not reading succeeded.
            urlConnection.disconnect();
        }

        if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
            Log.d(context.getString(R.string.MyLog), "resultToDisplay = " + resultToDisplay);
        }
        // It starts at 0, so every path that never reaches data.error ends in card removal.
        int error = 0;
        if (!resultToDisplay.equals("null")) {
            try {
                JSONObject json = new JSONObject(resultToDisplay);

                JSONObject data = json.getJSONObject("data");

                // In this reply 1 means success and "item" holds the record; 0 means failure, with
                // "message" carrying a code. Any other value parses no item but is still above 0,
                // so onPostExecute builds the card from default fields.
                error = data.getInt("error");


                if (error == 0) { //произошла ошибка при получении данных для отчета
                    JSONObject message = json.getJSONObject("message");
                    if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
                        Log.d(context.getString(R.string.MyLog), "Не удалось загрузить данные для последней заправки - " + message.getString("code"));
                    }
                }else if (error == 1){
                    JSONObject itemObj = json.getJSONObject("item");
                    // iDateTime is in seconds; onBuildStatistic multiplies it by 1000 to get
                    // milliseconds.
                    this.iDateTime = itemObj.getInt("iDateTime");
                    this.iSumm = itemObj.getDouble("iSumm");
                    this.iVolume = itemObj.getDouble("iVolume");
                    this.iPrice = itemObj.getDouble("iPrice");
                    this.iOdometr = itemObj.getDouble("iOdometr");
                    this.iFuelType = itemObj.getInt("iFuelType");
                    this.iFullBak = itemObj.getInt("iFullBak");
                    this.iOstVBake = itemObj.getDouble("iOstVBake");
                    this.iFuelDescript = itemObj.getString("iFuelDescript");
                    this.iZapasHoda = itemObj.getDouble("iZapasHoda");
                    this.iMyRashod = itemObj.getDouble("iMyRashod");
                    this.iBakVolume = itemObj.getDouble("iBakVolume");
                    this.middleRashod = itemObj.getDouble("middleRashod");
                }
            } catch (JSONException e) {
                if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
                    Log.d(context.getString(R.string.MyLog), "JSONException");
                }
            }
        }
        return error;
    }

    /**
     * Runs on the main thread, so the views can be changed here; only a positive result fills the
     * card.
     */
    @Override
    protected void onPostExecute(Integer bg) {
        super.onPostExecute(bg);
        if(bg>0) {
            onBuildStatistic(this.iDateTime, this.iSumm);
        }else{
            this.ll_content.removeView(item);//! Удаляем отчет для неоткуда
        }
        // The refresh spinner is stopped on both paths, including the offline case.
        this.mSwipeRefreshLayout.setRefreshing(false);
    }



    //! Добавляем отчет на экран
    void onBuildStatistic(int  IiDateTime,
                          double IiSumm){

        // ссылки на элементы по ID
        TextView tv_full = (TextView) item.findViewById(R.id.tv_full);  //! Полная заполнение
        TextView tv_fuel_type = (TextView) item.findViewById(R.id.tv_fuel_type);  //! Вид топлива
        TextView tv_volume = (TextView) item.findViewById(R.id.tv_volume);  //! Объем
        TextView tv_price = (TextView) item.findViewById(R.id.tv_price);  //! Цена
        TextView tv_odom = (TextView) item.findViewById(R.id.tv_odom);  //! Пробег
        TextView tv_ost_v_bake = (TextView) item.findViewById(R.id.tv_ost_v_bake);  //! Ост. в баке
        LinearLayout ll_my_rashod = (LinearLayout) item.findViewById(R.id.ll_my_rashod);  //! Форма - умою реход
        ImageView iv_days = (ImageView) item.findViewById(R.id.iv_days);  //! График топлива в баке
        TextView tv_rashod = (TextView) item.findViewById(R.id.tv_rashod);  //! Расход
        LinearLayout ll_zapas_hoda = (LinearLayout) item.findViewById(R.id.ll_zapas_hoda);  //! Форма - запас хода
        TextView tv_zapas = (TextView) item.findViewById(R.id.tv_zapas);  //! Запас
        ImageView iv_iznos = (ImageView) item.findViewById(R.id.iv_iznos);  //! Форма - Запас хода
        TextView tv_last_day = (TextView) item.findViewById(R.id.tv_last_day);  //! Дней назад
        FlowLayout layoutFlow = (FlowLayout) item.findViewById(R.id.flow_lay); //! Тэги
        TextView  tv_datetime = (TextView) item.findViewById(R.id.tv_datetime);  //! Дата/время заправки
        TextView  tv_summa = (TextView) item.findViewById(R.id.tv_summa);  //! Сумма заправки
        ll_body = (LinearLayout) item.findViewById(R.id.ll_body);
        pb_load = (ProgressBar) item.findViewById(R.id.pb_load);


        // These views belong to the card inflated in the constructor; swapping their visibility
        // replaces the loading indicator with the report body.
        pb_load.setVisibility(View.GONE);
        ll_body.setVisibility(View.VISIBLE);

        // new BigDecimal(double) keeps the exact binary value before rounding HALF_UP to two
        // places, so 1234.5 shows as "1234.50" and 2.675 shows as "2.67".
        tv_summa.setText(""+new BigDecimal(IiSumm).setScale(2, BigDecimal.ROUND_HALF_UP));
        // The 1000L makes the multiplication happen in long; an int product would overflow for
        // present-day second counts.
        tv_datetime.setText(DateUtils.formatDateTime(this.context, IiDateTime*1000L, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME));


        // тэги
        if (!iFuelDescript.equals("null")) {
            // Passing layoutFlow with false gives the tag the right layout params without
            // attaching it; addView then attaches it once.
            View tagV = LayoutInflater.from(this.context).inflate(R.layout.tag_text, layoutFlow, false);
            TextView tv_tag_text = (TextView) tagV.findViewById(R.id.tv_tag_text);
            tv_tag_text.setText(""+iFuelDescript);
            layoutFlow.addView(tagV);
        }

        //Число последнего заправки
        Calendar calCurrent = Calendar.getInstance();  //! Дата сегодня
        Calendar calLast = Calendar.getInstance();      //! Дата пос. заправки
        calLast.setTimeInMillis((long) IiDateTime * 1000);

        // Differences in day of year and in year serve only to detect "same calendar day" (both
        // 0); other cases use the day count below.
        int dayLast = calCurrent.get(Calendar.DAY_OF_YEAR) - calLast.get(Calendar.DAY_OF_YEAR);//! Рвзница в днях
        int yarLast = calCurrent.get(Calendar.YEAR) - calLast.get(Calendar.YEAR);               //! Разница в годах

        if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
            Log.d("MyLogs", "dayLast "+dayLast);
        }

        if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
            Log.d("MyLogs", "yarLast "+yarLast);
        }


        String myDays = "";
        if (dayLast==0 && yarLast==0){
            myDays = context.getString(R.string.f_fuel_segodny);
        }else{
            // Whole days are counted as local midnights crossed, using each moment's zone and
            // daylight offset. For example, 23:59 to 00:01 local time gives 1.
            int dayLast2 = (int) (((calCurrent.getTimeInMillis() + calCurrent.get(Calendar.ZONE_OFFSET) + calCurrent.get(Calendar.DST_OFFSET)) /  SECOND_DAY) - ((calLast.getTimeInMillis() + calLast.get(Calendar.ZONE_OFFSET) + calLast.get(Calendar.DST_OFFSET)) / SECOND_DAY));

            // The suffix word depends on the last digits of the count: 11–19 take f_his_day3, and
            // otherwise a final 1 takes f_his_day1, 2–4 take f_his_day2, and the rest take
            // f_his_day3.
            myDays = dayLast2+" ";
            // Two or more digits: for 12 the last two are 12, so f_his_day3; for 21 they are 21,
            // outside 5–19, so the last digit 1 gives f_his_day1; for 104 they are "04" = 4, so
            // f_his_day2.
            if ((""+dayLast2).toString().length()>=2) {
                int days = Integer.parseInt((""+dayLast2).toString().substring((""+dayLast2).toString().length()-2));
                if (days == 0 ) {
                    myDays += context.getString(R.string.f_his_day3);
                } else if (days == 1) { //1 день
                    myDays += context.getString(R.string.f_his_day1);
                } else if (days>1 && days <= 4) { //2 дня
                    myDays += context.getString(R.string.f_his_day2);
                } else if (days>4 && days < 20) { //3 дней
                    myDays += context.getString(R.string.f_his_day3);
                } else { //остальные
                    days = Integer.parseInt((""+dayLast2).toString().substring((""+dayLast2).toString().length()-1));
                    if (days == 0 ) { //0 дней
                        myDays += context.getString(R.string.f_his_day3);
                    } else if (days == 1) { //1 день
                        myDays += context.getString(R.string.f_his_day1);
                    }else if (days>1 && days <= 4) { //2 дня
                        myDays += context.getString(R.string.f_his_day2);
                    }else{
                        myDays += context.getString(R.string.f_his_day3);
                    }
                }
            }else{
                // One-digit counts go by that digit alone; for example, 3 gives f_his_day2.
                if ((""+dayLast2).toString().length()>0) {
                    int days = Integer.parseInt((""+dayLast2).toString().substring((""+dayLast2).toString().length()-1));
                    if (days == 0) { //0 дней
                        myDays += context.getString(R.string.f_his_day3);
                    } else if (days == 1) { //1 день
                        myDays += context.getString(R.string.f_his_day1);
                    } else if (days>1 && days <= 4) { //2 дня
                        myDays += context.getString(R.string.f_his_day2);
                    } else {
                        myDays += context.getString(R.string.f_his_day3);
                    }
                }
            }

            // The result reads as count, suffix word, then f_day_nazad, each separated by a space.
            myDays += " "+context.getString(R.string.f_day_nazad);
        }

        tv_last_day.setText(""+myDays);
        tv_volume.setText(""+new BigDecimal(iVolume).setScale(2, BigDecimal.ROUND_HALF_UP));
        tv_price.setText(""+new BigDecimal(iPrice).setScale(2, BigDecimal.ROUND_HALF_UP));
        // Shows "F" only when the server sends 1 for a full tank; every other value shows "E".
        if (iFullBak == 1)
            tv_full.setText("F");
        else
            tv_full.setText("E");

        // Only codes 1–4 are mapped; any other value leaves tv_fuel_type as the layout sets it.
        if (iFuelType == 1)
            tv_fuel_type.setText(context.getString(R.string.f_benzin).toString());
        else if (iFuelType == 2)
            tv_fuel_type.setText(context.getString(R.string.f_diztoplivo).toString());
        else if (iFuelType == 3)
            tv_fuel_type.setText(context.getString(R.string.f_gaz).toString());
        else if (iFuelType == 4)
            tv_fuel_type.setText(context.getString(R.string.f_electrichestvo).toString());

        tv_odom.setText(""+iOdometr);
        // The level after refuelling is the amount left before plus the amount added; 20.0 + 30.0
        // shows "50.0".
        tv_ost_v_bake.setText(""+new BigDecimal(iOstVBake+iVolume).setScale(1, BigDecimal.ROUND_HALF_UP));

        // Расчет угла для графика по количеству топлива в баке
        float angle = (float) ((360 * (iOstVBake+iVolume)) / iBakVolume);

        // For that 50 l in a 60 l tank, angle = 360 * 50 / 60 = 300, and this value is handed to
        // ToolSegmentPro as the iv_days background.
        Drawable draw = new ToolSegmentPro(angle);
        iv_days.setBackground(draw);


        // Расход по факту
        if (iMyRashod != 0) {
            // The consumption row is shown only when the server sent a non-zero value, rounded to
            // one decimal.
            ll_my_rashod.setVisibility(View.VISIBLE);
            tv_rashod.setText(""+new BigDecimal(iMyRashod).setScale(1, BigDecimal.ROUND_HALF_UP));
        }else{
            ll_my_rashod.setVisibility(View.GONE);
        }



        // Запас хода
        if (iZapasHoda != 0) {
            ll_zapas_hoda.setVisibility(View.VISIBLE);
            // The cast to int drops the fraction, so 412.9 km is formatted as 412.
            tv_zapas.setText((new ToolStringStyleKM()).setMyStringStyle((int)iZapasHoda,-1));

            // With no average consumption the division below is skipped, and iv_iznos keeps its
            // layout background.
            if (middleRashod != 0) {
                // The distance on a full tank at average consumption per 100 km: 60 l / 7.5 * 100
                // = 800 km, so a range of 400 km gives 400 * 360 / 800 = 180.
                float maxDist = (float) (iBakVolume / middleRashod * 100);

                Drawable draw3 = new ToolSegmentPro((float) (iZapasHoda * 360 / maxDist));
                iv_iznos.setBackground(draw3);
            }
        }else{
            // A zero range hides the whole range row, including iv_iznos.
            ll_zapas_hoda.setVisibility(View.GONE);
        }


    }

}
