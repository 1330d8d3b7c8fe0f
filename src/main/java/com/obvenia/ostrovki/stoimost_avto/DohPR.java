/*
 * Form screen that records one income entry and posts it to the server: a type chosen by two radio
 * buttons, a set of seven location switches, a period in days, a sum, a comment, a date-time and
 * an optional event id. onCreate wires the views and reads the intent extras and preferences; in
 * edit or copy mode it starts MyItemDown, which fetches the stored record by ITEM_ID and fills the
 * form. The done menu item calls onDataUpload, which validates the inputs, copies them into the
 * i-prefixed fields and starts MyAddItem to send them. Both tasks read those fields on a
 * background thread after the UI thread sets them. Both also report failure through the shared
 * goAlterDialog flag, which each onPostExecute reads.
 */
package com.obvenia.ostrovki.stoimost_avto;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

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

public class DohPR extends AppCompatActivity{

    Context context;

    /**
     * Replaced in onCreate by the saved preference; when false the event block is hidden and
     * ToolEventLoad is never started, either on open or after a download.
     */
    private Boolean SET_SHOW_EVENT = true; //По умолчанию будут события

    //Объявляем пустую переменную для хранения ID события
    int idMyEvent = 0;

    Intent intent;
    private SharedPreferences mSettings;
    SharedPreferences.Editor editor;
    // Timeout (в  миллисекундах) чтения с сервера
    private static final int READ_TIMEOUT = 5 * 60000;
    // Timeout (в  миллисекундах) соединения с сервером
    private static final int CONNECT_TIMEOUT = 5 * 60000;

    Toolbar toolbar = null;


    /**
     * Written on the background thread by both tasks and read in their onPostExecute. Because only
     * one field serves both tasks, a later task overwrites the value a running task set.
     */
    Boolean goAlterDialog = false; //есть ли ошибка на сервере или отсутствие интернета

    //Блок переменных передачи данных
    MyAddItem myAddItem; //переменая объекта передачи данных
    MyItemDown myItemDown; //Объект получения документа
    /**
     * Holds message.code from the most recent reply whose data.error is 0, and is appended to the
     * error dialog text.
     */
    String ErrorCode = "";// код ошибка с сервера
    /**
     * Read from preferences in onCreate and sent as item_id_car_or_id when adding or copying; zero
     * if the preference is absent.
     */
    int myCarID = 0; //id авто

    Spinner sp_event;
    /**
     * Both come from intent extras; ITEM_ID is the record MyItemDown downloads and, in edit mode
     * only, the record MyAddItem overwrites.
     */
    Boolean EDIT = false; //По умолчанию не редактируем
    int ITEM_ID = 0;//По умолчанию не редактируем

    /**
     * Stored when done is tapped, before onDataUpload runs, so MyAddItem can disable it while
     * sending and enable it again afterwards.
     */
    MenuItem menuItemDone; //меню галочка ДОНЕ

    TextView tv_datetime;
    LinearLayout ll_event_ots, ll_event, ll_event_load;
    ProgressBar pb_event;

    /**
     * etMyEventId is built in code, not taken from the layout, and handed to ToolEventLoad;
     * onDataUpload parses its text as the event id and keeps zero when it is empty.
     */
    EditText etMyEventId, et_comments;
    private static final int CATEGORY_IT = 105;
    LinearLayout ll_back;
    ToolSnackbar mSnackbar;
    ScrollView sv_body;

    /**
     * Entry time in whole seconds since the epoch, kept as an int both when sent and when read
     * back.
     */
    int iDateTime = 0;
    ToolDataSet myDate; //дата время

    /**
     * Both endpoints take a form-encoded POST body; strUrl saves an entry and strUrlDown returns
     * one by id.
     */
    String strUrl = ToolVars.SITE_URL + "/php/m/ver-45/inc_pr_add";
    String strUrlDown = ToolVars.SITE_URL + "/php/m/ver-45/inc_pr_down";

    int iType = 0; /// 1 магнитка 0 наклейка
    String iRaspologenie = "";
    /**
     * The i-prefixed fields are the values as they go over the wire; onDataUpload fills them
     * before a send and MyItemDown fills them from a downloaded record.
     */
    int iPeriodDay = 0;
    double iSumm = 0;
    String iComment = "";
    LinearLayout rl_calc;//кнопка вызова калькулятора
    EditText etNotifDay, etSum;
    ImageView iv_calc;//вызов клаки
    RadioButton rb_nakleyka, rb_magnit;
    Switch sw_front_glass, sw_end_glass, sw_flang_glass, sw_dveri, sw_kopot, sw_bagazhnik, sw_krysha;
    /**
     * Copy mode downloads a record like edit mode but saves it as a new entry for the current car
     * and keeps today's date instead of the stored one.
     */
    private Boolean COPY_TO_TEMPLATE = false;
    /**
     * Collects the location codes 1 to 7, in switch order, of every checked switch; it is cleared
     * at the start of each upload so codes from earlier sends are not kept.
     */
    List<Integer> iRaspolozhenieList;
    /**
     * Order matters here: views and preferences are bound first, then the intent mode is read,
     * then the event block and myDate are set up. The download starts last, so its reply can
     * overwrite the date and switch states the earlier steps set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.doh_pr);

        iRaspolozhenieList = new ArrayList<>();

        rb_nakleyka = (RadioButton) findViewById(R.id.rb_nakleyka);
        rb_magnit = (RadioButton) findViewById(R.id.rb_magnit);
        rl_calc = (LinearLayout) findViewById(R.id.rl_calc);
        iv_calc = (ImageView) findViewById(R.id.iv_calc);

        //Обрабатываем нажатие
        rb_nakleyka.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener(){
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
                if(isChecked) {
                    iType = 0;
                }
            }
        });
        rb_magnit.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener(){
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
                if(isChecked) {
                    iType = 1;
                }
            }
        });

        //Присвоение переменным вью обекта
        sw_front_glass = (Switch) findViewById(R.id.sw_front_glass);
        sw_end_glass = (Switch) findViewById(R.id.sw_end_glass);
        sw_flang_glass = (Switch) findViewById(R.id.sw_flang_glass);
        sw_dveri = (Switch) findViewById(R.id.sw_dveri);
        sw_kopot = (Switch) findViewById(R.id.sw_kopot);
        sw_bagazhnik = (Switch) findViewById(R.id.sw_bagazhnik);
        sw_krysha = (Switch) findViewById(R.id.sw_krysha);

        sv_body = (ScrollView) findViewById(R.id.sv_body);
        etNotifDay = (EditText) findViewById(R.id.etNotifDay);
        etSum = (EditText) findViewById(R.id.etSum);
        et_comments = (EditText) findViewById(R.id.et_comment);


        //Получаем префы для id
        intent = getIntent();
        mSettings = getSharedPreferences(getString(R.string.APP_PREFERENCES), Context.MODE_PRIVATE);
        editor = mSettings.edit();

        //Получаем параметра идентификатора из префов Основной ID авто
        myCarID = mSettings.getInt(getString(R.string.APP_PREFERENCES_GLOBAL_ID_CAR), 0);

        ll_back = (LinearLayout) findViewById(R.id.ll_back);

        //Создание тулбара
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        //Активируем десиктопный вариант - включаем кнопочку назад в тулбаре
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        //Зелёный цвет тулбара (0xFF4CAF50)
        toolbar.setBackgroundColor(-11751600);
        getSupportActionBar().setHomeButtonEnabled(true);

        //Создаю переменную контекст
        context = this;
        //Добаляем название авто в заголовках
        getSupportActionBar().setSubtitle(mSettings.getString(getString(R.string.APP_PREFERENCES_CAR_NAME), ""));

        //Разовый вызов калькулятора
        new ToolCalculator(context, rl_calc, etSum, iv_calc);


        //Проверка на редактирование или нет
        if (intent != null) {
            EDIT = intent.getBooleanExtra(getString(R.string.PUTEXTRA_EDIT), false);
            ITEM_ID = intent.getIntExtra(getString(R.string.PUTEXTRA_ID), 0);
            COPY_TO_TEMPLATE = intent.getBooleanExtra(getString(R.string.PUTEXTRA_COPY), false);
        }

        //Получаем из сохраненых настроек параметр обзора событий
        SET_SHOW_EVENT = mSettings.getBoolean(getString(R.string.APP_SHOW_EVENT), true);

        ll_event_ots = (LinearLayout) findViewById(R.id.ll_event_ots);
        ll_event = (LinearLayout) findViewById(R.id.ll_event);
        pb_event = (ProgressBar) findViewById(R.id.pb_event);
        ll_event_load = (LinearLayout) findViewById(R.id.ll_event_load);

        sp_event = (Spinner) findViewById(R.id.sp_event);
        //Создаем переменную для айдишника события
        etMyEventId = new EditText(context);


        //Проверка на настройки Показать событие
        if (!SET_SHOW_EVENT) {
            ll_event_ots.setVisibility(View.GONE);
            ll_event.setVisibility(View.GONE);
        } else {
            ll_event_ots.setVisibility(View.VISIBLE);
            ll_event.setVisibility(View.VISIBLE);
            if (!EDIT && !COPY_TO_TEMPLATE) {//загружаем только если режим добавления
                //Выполняем передачу и приём данных с сервера
                //- передаем спинер и выбоку
                new ToolEventLoad(context, etMyEventId, pb_event, ll_event_load, sp_event, 0);
            }
        }

        //Инициализация датавремя
        tv_datetime = (TextView) findViewById(R.id.tv_datetime);
        // myDate must exist before MyItemDown starts, because its onPostExecute writes the
        // downloaded time into myDate.dateAndTime.
        myDate = new ToolDataSet(context, tv_datetime);
        myDate.setInitialDateTime();


        //Выполняем получение документа на основании полученных данных
        if (EDIT) {
            getSupportActionBar().setTitle(getResources().getString(R.string.f_plan_edit).toString());
            myItemDown = new MyItemDown();
            myItemDown.execute(strUrlDown);
        }
        //Выполняем получение документа на основании полученных данных
        if (COPY_TO_TEMPLATE) {
            getSupportActionBar().setTitle(getResources().getString(R.string.f_pattern).toString());
            myItemDown = new MyItemDown();
            myItemDown.execute(strUrlDown);
        }




    }//конец onCreate



    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public boolean onCreateOptionsMenu(Menu menu){
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_save, menu);
        return true;
    }
    /**1) Обрабатываем нажатие и сохраняем изменения
     * 2) Ну и возвращаемся на исходную*/
    public boolean onOptionsItemSelected(MenuItem item) {

        InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null)
            mgr.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        switch (item.getItemId()) {
            // Same date and time picker sequence as otTimeSet, started from the menu instead of a
            // view click.
            case R.id.menu_date:
                myDate.setTime();
                myDate.setDate();
                return true;
            case R.id.menu_done:
                menuItemDone = item;
                onDataUpload();
                return true;
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**Изменение даты и времени (с парамертом, заданное вручную)*/
    public void otTimeSet(View v){
        myDate.setTime();
        myDate.setDate();
    }

    /**Собираем данные и выполняем процедуру*/
    void  onDataUpload (){

        //Проверка на пустоту
        if (etNotifDay.getText().length() == 0){
            mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.err_pr_time), R.color.md_red_500, R.color.md_white_1000);
            return;
        }
        if (etSum.getText().length() == 0) {
            mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.fuel_err_summ_non), R.color.md_red_500, R.color.md_white_1000);
            return;
        }
        if (!sw_front_glass.isChecked() && !sw_end_glass.isChecked()
                && !sw_flang_glass.isChecked() && !sw_dveri.isChecked() && !sw_kopot.isChecked()
                && !sw_bagazhnik.isChecked() && !sw_krysha.isChecked()) {
            mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.err_pr_mesto), R.color.md_red_500, R.color.md_white_1000);
            return;
        }

        //Если все хорошо то:
        //1) Собираем полученные данные
        iDateTime = (int) (myDate.dateAndTime.getTimeInMillis() / 1000);
        // A non-empty field can still fail to parse, e.g. "-" or ".", so a parse error gets its
        // own snackbar and also stops the send.
        try {
            iPeriodDay = Integer.parseInt(etNotifDay.getText().toString());
            iSumm = Double.parseDouble(etSum.getText().toString());
        } catch (NumberFormatException e) {
            mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.f_error), R.color.md_red_500, R.color.md_white_1000);
            return;
        }
        iComment = et_comments.getText().toString();

        //тип сохранения
        iRaspolozhenieList.clear();
        iRaspologenie = "";
        // Each switch maps to a fixed code, front glass 1 through roof 7; front glass plus roof
        // gives the list [1, 7]. MyItemDown uses the same mapping when it restores switches.
        if (sw_front_glass.isChecked())iRaspolozhenieList.add(1);
        if (sw_end_glass.isChecked())iRaspolozhenieList.add(2);
        if (sw_flang_glass.isChecked())iRaspolozhenieList.add(3);
        if (sw_dveri.isChecked())iRaspolozhenieList.add(4);
        if (sw_kopot.isChecked())iRaspolozhenieList.add(5);
        if (sw_bagazhnik.isChecked())iRaspolozhenieList.add(6);
        if (sw_krysha.isChecked())iRaspolozhenieList.add(7);

        // MyItemDown reads the stored string back by splitting it on single spaces into integers.
        iRaspologenie = new ToolList().setObjects(iRaspolozhenieList);



        //Проверяем информацию по заданному событию
        idMyEvent = 0; //По умолчанию нуль
        if (etMyEventId.getText().length() != 0) {//Если пользователь не поменял
            idMyEvent = Integer.parseInt(etMyEventId.getText().toString());
        }


        //2) Выполняем процедуру
        myAddItem = new MyAddItem();
        // A new task is created on each tap because an AsyncTask instance can be executed only
        // once.
        myAddItem.execute(strUrl);
    }

    /***************Блок функции загрузки и отправки информации*/
//Отправляем на обработку
    private class MyAddItem extends AsyncTask<String, String, String> {
        /**
         * The literal "null" marks that no reply was read. It stays when offline, when the
         * connection fails or when reading the reply fails.
         */
        String resultToDisplay = "null";
        ProgressDialog pd;

        protected void onPreExecute() {
            super.onPreExecute();
            // Disabling done until onPostExecute keeps a second tap from starting a parallel save.
            menuItemDone.setEnabled(false);
            pd = new ProgressDialog(context);
            pd.setTitle(getResources().getString(R.string.f_ogidayte));
            pd.setMessage(getResources().getString(R.string.f_operload));
            pd.show();
        }
        protected String doInBackground(String... params) {
            String strURL = params[0];
            InputStream in = null;
            ToolPortConnect myToolConnect = new ToolPortConnect();

            // When offline the request is skipped entirely; onPostExecute then sees goAlterDialog
            // and the "null" marker.
            if (!myToolConnect.isOnline()) {
                //Передаем в поток ошибку
                goAlterDialog = true;
                return resultToDisplay;
            } else {
                goAlterDialog = false;
            }

            HttpURLConnection conn = null;
            try {
                URL url = new URL(strURL);
                if (getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "url = " + url);
                conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(READ_TIMEOUT);
                conn.setConnectTimeout(CONNECT_TIMEOUT);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                // Parameters are form-encoded by Uri.Builder, e.g. iType=1&iRaspologenie=...;
                // getEncodedQuery yields the body without a leading question mark.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("idMyEvent", (idMyEvent + ""))
                        .appendQueryParameter("iType", (iType + ""))
                        .appendQueryParameter("iRaspologenie", iRaspologenie)
                        .appendQueryParameter("iPeriodDay", (iPeriodDay + ""))
                        .appendQueryParameter("iSumm", (iSumm + ""))
                        .appendQueryParameter("iComment", iComment)
                        .appendQueryParameter("iDateTime", (iDateTime + ""));
                // One field carries either id: adding or copying sends the car id with item_edit
                // 0, so the server creates a new entry; editing sends the record id with item_edit
                // 1.
                if (COPY_TO_TEMPLATE || !EDIT) {
                    builder.appendQueryParameter("item_id_car_or_id", (myCarID + ""));//Id car
                    builder.appendQueryParameter("item_edit", "0");
                } else if (EDIT){
                    if (EDIT){
                        builder.appendQueryParameter("item_id_car_or_id", (ITEM_ID + ""));//Id записи
                        builder.appendQueryParameter("item_edit", "1");//режим редактирования
                    }
                }
                String query = builder.build().getEncodedQuery();
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                conn.connect();
                InputStream inputStream = new BufferedInputStream(conn.getInputStream());
                in = inputStream;
            } catch (Exception e) {
                goAlterDialog = true;
                if (getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "Exception");
            }
            // in stays null when any step above threw, so the result keeps the "null" marker.
            if (in != null) {
                try {
                    resultToDisplay = IOUtils.toString(in, "UTF-8");
                } catch (IOException e) {
                    if (getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "IOException");
                } finally {
                    IOUtils.closeQuietly(in);
                }
            }
            // The connection is closed on every path that reaches this line, including failed
            // ones.
            if (conn != null) conn.disconnect();
            return resultToDisplay;
        }

        /**
         * data.error decides the outcome: 0 shows a dialog with the server code, 1 means saved,
         * and any other value falls through with no message beyond the log.
         */
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            int otvet = 0;
            menuItemDone.setEnabled(true);
            if (pd.isShowing()){
                pd.cancel();
            }

            // The connection snackbar is shown and the method continues; with the "null" marker
            // nothing else happens.
            if (goAlterDialog) {
                new ToolSnackbarLong(context, ll_back, getString(R.string.error_connect_text), R.color.md_lime_500, R.color.text_dark_primary);
            }

            if (getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "resultToDisplay = " + resultToDisplay);
            if(!resultToDisplay.equals("null")) {
                try {
                    JSONObject dataJs = new JSONObject(result);
                    JSONObject dataJdata = dataJs.getJSONObject("data");
                    otvet = dataJdata.getInt("error");

                    // A reply with error 0 must carry message.code for the dialog. Without it,
                    // parsing stops in the JSONException branch, which shows f_err_save instead.
                    if (otvet == 0) {
                        JSONObject jSonMessage = dataJs.getJSONObject("message");
                        ErrorCode = jSonMessage.getString("code");
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(getString(R.string.f_error))
                                .setMessage(getString(R.string.f_err_save)+ "\n" + ErrorCode)
                                .setCancelable(false)
                                .setNegativeButton(getString(R.string.f_app_ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    } else if (otvet == 1) {
                        mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.f_done_save), R.color.md_green_500, R.color.md_white_1000);
                        //переносим экран наверх
                        sv_body.scrollTo(0, 0);
                        //снимаем фокус
                        etNotifDay.clearFocus();
                        etSum.clearFocus();
                        et_comments.clearFocus();
                        //Если не режим редактирования то: сбрасываем
                        if (!EDIT) {
                            sw_front_glass.setChecked(false);
                            sw_end_glass.setChecked(false);
                            sw_flang_glass.setChecked(false);
                            sw_dveri.setChecked(false);
                            sw_kopot.setChecked(false);
                            sw_bagazhnik.setChecked(false);
                            sw_krysha.setChecked(false);
                            etNotifDay.setText("");
                            etSum.setText("");
                            et_comments.setText("");
                        }
                    }
                } catch (JSONException e) {
                    if (getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "JSONException");
                    mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.f_err_save), R.color.md_red_500, R.color.md_white_1000);
                }
            }
            if (getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "otvet = " + otvet);
        }

    }
//Отправляем на скачавание
    private class MyItemDown extends AsyncTask<String, String, String> {
        String resultToDisplay = "null";
        ProgressDialog pd;

        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(context);
            pd.setTitle(getResources().getString(R.string.f_ogidayte));
            pd.setMessage(getResources().getString(R.string.f_operload));

            pd.show();
        }

        protected String doInBackground(String... params) {
            String strURL = params[0];
            InputStream in = null;
            ToolPortConnect myToolConnect = new ToolPortConnect();

            if (!myToolConnect.isOnline()) {
                //Передаем в поток ошибку
                goAlterDialog = true;
                return resultToDisplay;
            } else {
                goAlterDialog = false;
            }

            HttpURLConnection conn = null;
            try {
                URL url = new URL(strURL);
                if (getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "url = " + url);
                conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(READ_TIMEOUT);
                conn.setConnectTimeout(CONNECT_TIMEOUT);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("id_item", (ITEM_ID + ""));
                String query = builder.build().getEncodedQuery();
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                conn.connect();
                InputStream inputStream = new BufferedInputStream(conn.getInputStream());
                in = inputStream;
            } catch (Exception e) {
                goAlterDialog = true;
                if (getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "Exception");
            }
            if (in != null) {
                try {
                    resultToDisplay = IOUtils.toString(in, "UTF-8");
                } catch (IOException e) {
                    if (getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "IOException");
                } finally {
                    IOUtils.closeQuietly(in);
                }
            }
            if (conn != null) conn.disconnect();
            return resultToDisplay;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            int otvet = 0;//ставим по умолчанию как ошибка
            if (pd.isShowing()){
                pd.cancel();
            }
            if (goAlterDialog) {//если мы отключены от инета
                new ToolSnackbarLong(context, ll_back, getString(R.string.error_connect_text), R.color.md_lime_500, R.color.text_dark_primary);
            }

            if (getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "resultToDisplay = " + resultToDisplay);

            if(!resultToDisplay.equals("null")) {//Если ответ пустой null и мы подключены значит есть ошибка
                try {
                    JSONObject dataJs = new JSONObject(result);
                    JSONObject dataJdata = dataJs.getJSONObject("data");
                    // A missing data or error key throws JSONException, so otvet stays 0 and only
                    // the log records it.
                    otvet = dataJdata.getInt("error");

                    if (otvet == 0) {//сервер вернул ошибку - показать её
                        JSONObject jSonMessage = dataJs.getJSONObject("message");
                        ErrorCode = jSonMessage.getString("code");
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(getString(R.string.f_error))
                                .setMessage(getString(R.string.f_err_down)+ "\n" + ErrorCode)
                                .setCancelable(false)
                                .setNegativeButton(getString(R.string.f_app_ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    } else if (otvet == 1) {
                        JSONObject jSonItem = dataJs.getJSONObject("item");


                        //Проверяем если это не шаблон то устанавливаем данные которые приходят
                        if (!COPY_TO_TEMPLATE){
                            // Multiplying by 1000L works in long arithmetic: 1700000000 * 1000
                            // overflows an int, but 1700000000000L does not.
                            iDateTime =  jSonItem.getInt("iDateTime");
                            tv_datetime.setText(DateUtils.formatDateTime(context, iDateTime * 1000L,
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME));
                            // Setting myDate too keeps the next save at the loaded time; otherwise
                            // onDataUpload would send the time chosen on open.
                            myDate.dateAndTime.setTimeInMillis(iDateTime * 1000L);
                        }


                        iType =  jSonItem.getInt("iType");
                        iRaspologenie = jSonItem.getString("iRaspologenie");
                        iPeriodDay = jSonItem.getInt("iPeriodDay");
                        iSumm = jSonItem.getDouble("iSumm");
                        iComment = jSonItem.getString("iComment");
                        idMyEvent = jSonItem.getInt("idMyEvent");
                        // The event list is loaded again with the stored id, so the spinner can
                        // show the event attached to this record.
                        if (SET_SHOW_EVENT){
                            new ToolEventLoad(context, etMyEventId, pb_event, ll_event_load, sp_event, idMyEvent);
                        }
                        // Any nonzero type selects the magnet button, and that button's listener
                        // then sets iType to 1.
                        if (iType == 0) {
                            rb_nakleyka.setChecked(true);
                        } else {
                            rb_magnit.setChecked(true);
                        }
                        etNotifDay.setText(iPeriodDay + "");
                        etSum.setText(iSumm+ "");
                        et_comments.setText(iComment+ "");

                        // The space-separated codes turn switches on, e.g. "1 7" becomes [1, 7],
                        // which checks front glass and roof. All switches are cleared first so
                        // only listed codes stay on, and codes outside 1 to 7 are ignored. An
                        // empty string skips this block and leaves the switches as they were.
                        if (iRaspologenie.length() != 0){
                            String[] array = iRaspologenie.split(" "); //номера мест через пробел
                            int[] result_mass = new int[array.length];

                            for(int i=0; i<array.length; i++)
                                result_mass[i]=Integer.parseInt(array[i]);

                            sw_front_glass.setChecked(false);
                            sw_end_glass.setChecked(false);
                            sw_flang_glass.setChecked(false);
                            sw_dveri.setChecked(false);
                            sw_kopot.setChecked(false);
                            sw_bagazhnik.setChecked(false);
                            sw_krysha.setChecked(false);
                            for (int j = 0; j < result_mass.length; j++) {
                                if (result_mass[j] == 1) {
                                    sw_front_glass.setChecked(true);
                                } else if (result_mass[j] == 2) {
                                    sw_end_glass.setChecked(true);
                                } else if (result_mass[j] == 3) {
                                    sw_flang_glass.setChecked(true);
                                } else if (result_mass[j] == 4) {
                                    sw_dveri.setChecked(true);
                                } else if (result_mass[j] == 5) {
                                    sw_kopot.setChecked(true);
                                } else if (result_mass[j] == 6) {
                                    sw_bagazhnik.setChecked(true);
                                } else if (result_mass[j] == 7) {
                                    sw_krysha.setChecked(true);
                                }
                            }
                        }

                    }
                } catch (JSONException e) {
                    if (getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "JSONException");
                }
            }
            if (getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "otvet = " + otvet);
        }
    }



}
