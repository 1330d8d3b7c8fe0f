/*
 * Lets the user enter or edit a record made of a road name, a sum, a comment, a transponder flag,
 * a date-time and an optional event id, then saves it to the server. onCreate reads the intent
 * extras that pick the mode: new, edit or copy. In edit or copy mode it starts MyItemDown, which
 * fetches the record by ITEM_ID and fills the form. The save action calls onDataUpload, which
 * checks the input and copies it into the i* fields; MyAddItem then posts those fields from its
 * background thread. Both tasks share those fields and goAlterDialog with the activity.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class RasDorogi extends AppCompatActivity {

    /**
     * Whether the event block is shown. It is read from preferences in onCreate, and when true the
     * event spinner is also reloaded after a download.
     */
    private Boolean SET_SHOW_EVENT = true;

    /**
     * 300000 ms is five minutes, so a stalled connection can keep the progress dialog up that long
     * before the request fails.
     */
    private static final int CONNECT_TIMEOUT = 300000;  // timeout for connection
    private static final int READ_TIMEOUT = 300000;     // timeout for reading the server response

    /**
     * Event id sent with a save. It is taken from etMyEventId in onDataUpload, or from the
     * downloaded record in MyItemDown.
     */
    int idMyEvent = 0;

    // Поля для ToolCalculator
    EditText etSum;
    LinearLayout rl_calc;
    ImageView iv_calc;

    // Поля для ToolEventLoad
    LinearLayout ll_event_ots, ll_event;
    LinearLayout ll_back, ll_event_load;
    ProgressBar pb_event;
    Spinner sp_event;
    /**
     * Created in code rather than found in the layout, so it is never displayed. ToolEventLoad
     * receives it, and onDataUpload reads the chosen event id back from its text.
     */
    EditText etMyEventId;

    ToolSnackbar mSnackbar;

    private SharedPreferences mSettings;

    SharedPreferences.Editor editor;
    Toolbar toolbar = null;
    Boolean goAlterDialog = false; //Флаг включения alter dialog
    /**
     * Holds the code from the server's "message" object for the last failed load or save; it is
     * shown in the error dialog.
     */
    String ErrorCode = "";

    private final static int CATEGORY_IT = 210; //ID - категории дорог
    AutoCompleteTextView et_name;
    /**
     * Set from the clicked item in onOptionsItemSelected before onDataUpload runs, so MyAddItem
     * can disable and re-enable it.
     */
    MenuItem menuItemDone;
    MyAddItem myAddItem; //AsyncTask
    MyItemDown myItemDown; //AsyncTask

    ScrollView sv_body;
    TextView tv_datetime;
    int myCarID = 0;
    Intent intent;
    /**
     * True when opened to change an existing record. It decides the title, the initial download,
     * whether the save is sent as an edit, and whether fields are cleared after a successful save.
     */
    Boolean EDIT = false;
    ToolDataSet myDate;

    /**
     * ITEM_ID is the record id from the intent. iDateTime is in seconds, not milliseconds, and
     * iTransponder is 1 or 0 as sent to the server.
     */
    int ITEM_ID = 0, iDateTime = 0, iTransponder = 0;
    String strUrl = ToolVars.SITE_URL + "/php/m/ver-45/cos_dorogi_add";
    String strUrlDown = ToolVars.SITE_URL + "/php/m/ver-45/cos_dorogi_down";
    /**
     * The i* fields stage the form values between the UI thread and the background tasks;
     * doInBackground reads them, so they must be filled first.
     */
    String iTrassa = "", iComment = "";

    double iSumm = 0.0;
    /**
     * Copy mode loads an existing record as a pattern but saves it as a new record for the current
     * car, keeping the date picker's current time.
     */
    private Boolean COPY_TO_TEMPLATE = false;

    Context context;
    EditText et_comments;
    Switch sw_transponder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ras_dorogi);

        et_name = (AutoCompleteTextView) findViewById(R.id. et_name);
        etSum = (EditText)findViewById(R.id.etSum);
        et_comments = (EditText) findViewById(R.id.et_comment);
        sw_transponder = (Switch) findViewById(R.id.sw_transponder);
        rl_calc = (LinearLayout)findViewById(R.id.rl_calc);
        iv_calc = (ImageView)findViewById(R.id.iv_calc);

        // Starts autocomplete suggestions only when the text length is exactly one, so they load
        // once per fresh entry rather than on every keystroke.
        et_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                if (et_name.getText().length() == 1) {
                    ToolAutoTextLoad mTask = new ToolAutoTextLoad(context, et_name, et_name.getText().toString(), CATEGORY_IT, 0);
                    mTask.execute();
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
            }});

        // The car id from preferences is used as the owner of newly created records; see the
        // item_edit=0 branch in MyAddItem.
        intent = getIntent();
        mSettings = getSharedPreferences(getString(R.string.APP_PREFERENCES), Context.MODE_PRIVATE);
        editor = mSettings.edit();
        myCarID = mSettings.getInt(getString(R.string.APP_PREFERENCES_GLOBAL_ID_CAR), 0);

//  Получение информации для прорисовки диалогового окна
        ll_back = (LinearLayout) findViewById(R.id.ll_back);   //... в Snackbar через его конструктор

        sv_body = (ScrollView) findViewById(R.id.sv_body);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);//кнопка «вверх»

        // ARGB literal: the leading ff makes the colour fully opaque.
        toolbar.setBackgroundColor(0xfff44336);//назначаем цвет
        getSupportActionBar().setHomeButtonEnabled(true);//назначаем кнопку

        context = RasDorogi.this;
        getSupportActionBar().setSubtitle(mSettings.getString(getString(R.string.APP_PREFERENCES_CAR_NAME), "")); //  прорисовка носителя в титульной строке

        //Назначение полей для
        //    рисования значения и обработки ввода с цифровой клавиатуры от ToolCalculator
        new ToolCalculator(context, rl_calc, etSum, iv_calc);

        // Keeps iTransponder in step with the switch. Calling setChecked after a download fires
        // this listener too, which sets the same value again.
        sw_transponder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked == true)
                    iTransponder = 1;
                else
                    iTransponder = 0;
            }
        });
        // Missing extras default to false and 0, so a plain launch opens an empty form for a new
        // record.
        if (null != intent) {
            EDIT = intent.getBooleanExtra(getString(R.string.PUTEXTRA_EDIT), false);
            ITEM_ID = intent.getIntExtra(getString(R.string.PUTEXTRA_ID), 0);
            COPY_TO_TEMPLATE = intent.getBooleanExtra(getString(R.string.PUTEXTRA_COPY), false);
        }

        SET_SHOW_EVENT = mSettings.getBoolean(getString(R.string.APP_SHOW_EVENT), true);
        ll_event_ots = (LinearLayout) findViewById(R.id.ll_event_ots);
        ll_event = (LinearLayout) findViewById(R.id.ll_event);
        pb_event = (ProgressBar) findViewById(R.id.pb_event);
        ll_event_load = (LinearLayout) findViewById(R.id.ll_event_load);
        sp_event = (Spinner) findViewById(R.id.sp_event);

        etMyEventId = new EditText(context);

        if (SET_SHOW_EVENT) {
            ll_event_ots.setVisibility(View.VISIBLE);
            ll_event.setVisibility(View.VISIBLE);
            // In edit or copy mode the event list is loaded later in MyItemDown, once the saved
            // event id is known. Loading it here would preselect nothing.
            if (!EDIT && !COPY_TO_TEMPLATE)
                new ToolEventLoad(context, etMyEventId, pb_event, ll_event_load, sp_event, 0);
        } else {
            ll_event_ots.setVisibility(View.GONE);
            ll_event.setVisibility(View.GONE);
        }
        // If both EDIT and COPY_TO_TEMPLATE are set, the copy title set further down replaces this
        // one.
        if (EDIT)
            getSupportActionBar().setTitle(getResources().getString(R.string.f_plan_edit).toString());

        tv_datetime = (TextView) findViewById(R.id.tv_datetime);//Назначение полей для выбора даты-времени
        myDate = new ToolDataSet(context, tv_datetime);            //установка в подменю на Время и дату
        // Sets the picker to its initial time. In copy mode this time is kept, because MyItemDown
        // skips the downloaded date.
        myDate.setInitialDateTime();
        if (EDIT) {
            myItemDown = new MyItemDown();
            myItemDown.execute(strUrlDown);
        }
        if (COPY_TO_TEMPLATE) {
            getSupportActionBar().setTitle(getResources().getString(R.string.f_pattern).toString());
            myItemDown = new MyItemDown();
            myItemDown.execute(strUrlDown);                                                        //загружаем запись с сервера
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.

        getMenuInflater().inflate(R.menu.menu_save, menu);
        return true;
    }


    /**
     * The soft keyboard is hidden before any action is handled, so error snackbars and dialogs are
     * not covered by it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (this.getCurrentFocus() != null)
            imm.hideSoftInputFromWindow(this.getCurrentFocus()
                    .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        switch (item.getItemId()) {
            case R.id.menu_done:
                menuItemDone = item;
                onDataUpload();
                return true;
            case R.id.menu_date:
                myDate.setTime();
                myDate.setDate();
                return true;
            case android.R.id.home:                        //обработчик кнопки «вверх»
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);

    }

    /**
     * Performs the same time-then-date picking as the menu_date action. Its View parameter lets it
     * serve as a click handler.
     */
    public void otTimeSet(View v) {
        myDate.setTime();
        myDate.setDate();
    }

    /**
     * Checks the sum first, then the name, and stops at the first problem with a snackbar. Only
     * when both pass does it fill the i* fields and start MyAddItem.
     */
    void onDataUpload(){            // метод проверки заполнения обязательных полей
        if(etSum.getText().length() == 0)       // проверка заполненности поля суммы
        {
            mSnackbar = new ToolSnackbar(context,ll_back, getString(R.string.fuel_err_summ_non), R.color.md_red_500, R.color.md_white_1000);
            return; // если поле с суммой не заполнено, то дальнешие вычисления не делаем.
        }

        if(et_name.getText().length() == 0)  //проверка заполненности поля наименования
        {
            mSnackbar = new ToolSnackbar(context,ll_back, getString(R.string.err_name_shosse), R.color.md_red_500, R.color.md_white_1000);
            return; // если поле "наименование автомагистрали" не заполнено, то дальнешие вычисления не делаем.
        }
        // Milliseconds are divided down to whole seconds and stored in an int. For example,
        // 1,700,000,000,000 ms becomes 1,700,000,000 s, which is below the int maximum of
        // 2,147,483,647.
        iDateTime = (int) (myDate.dateAndTime.getTimeInMillis() / 1000);
        iTrassa = et_name.getText().toString();
        try {
            // Text that is not a valid double, such as "12,5", raises NumberFormatException. It is
            // reported with the same message as an empty sum, and nothing is sent.
            iSumm = Double.parseDouble(etSum.getText().toString());
        } catch (NumberFormatException e) {
            mSnackbar = new ToolSnackbar(context,ll_back, getString(R.string.fuel_err_summ_non), R.color.md_red_500, R.color.md_white_1000);
            return;
        }
        iComment = et_comments.getText().toString();
        // Reset on each save so an empty hidden event field sends 0, not the id from an earlier
        // load.
        idMyEvent = 0;
        if (etMyEventId.getText().length() != 0)
            idMyEvent = Integer.parseInt(etMyEventId.getText().toString());

        myAddItem = new MyAddItem();
        myAddItem.execute(strUrl);
    }

    /**
     * Downloads one record by ITEM_ID and fills the form. It runs at the start of edit and copy
     * modes.
     */
    private class MyItemDown extends AsyncTask<String, String, String> {
        ProgressDialog pd;
        /**
         * "null" is the marker for no response. It stays unchanged when offline or when the
         * request fails, and onPostExecute skips JSON parsing on it.
         */
        String resultToDisplay = "null";

        // Создание диалогового окна
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(context);
            pd.setTitle(getResources().getString(R.string.f_ogidayte));
            pd.setMessage(getResources().getString(R.string.f_operload));
            pd.show();
        }

        @Override
        protected String doInBackground(String... strings) {

            String urlString;
            InputStream inputStream = null;
            urlString = strings[0];

            ToolPortConnect mToolPortConnect = new ToolPortConnect();
            if (!mToolPortConnect.isOnline()) {
                // goAlterDialog is shared by both tasks. It is written on the background thread
                // and read in onPostExecute to show the connection notice.
                goAlterDialog = true;
                return resultToDisplay;
            } else goAlterDialog = false;

            HttpURLConnection connection = null;
            try {
                URL url = new URL(urlString);
                if (getResources().getBoolean(R.bool.LOG_VIEW))
                    Log.d(getString(R.string.MyLog), "url = " + url);

                connection = (HttpURLConnection) url.openConnection();
                connection.setReadTimeout(READ_TIMEOUT);
                connection.setConnectTimeout(CONNECT_TIMEOUT);
                // The parameters are sent as a URL-encoded form body. That needs POST with output
                // enabled, and the body must be written before the response is read.
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);

                // Only the record id is sent; the server is expected to answer with a JSON object
                // holding "data" and either "message" or "item".
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("id_item", "" + ITEM_ID);

                String query = builder.build().getEncodedQuery();
                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                connection.connect();

                // Any failure up to here, including an error status that makes getInputStream
                // throw, is caught below. It leaves inputStream null and the result as "null".
                inputStream = new BufferedInputStream(connection.getInputStream());

            } catch (Exception e) {
                inputStream = null;
                goAlterDialog = true;
                if (getResources().getBoolean(R.bool.LOG_VIEW))
                    Log.d(getString(R.string.MyLog), "Exception");
            }

            if (inputStream != null)
                try {
                    // Reads the whole body as a UTF-8 string. closeQuietly in finally covers the
                    // path where reading throws before close.
                    resultToDisplay = IOUtils.toString(inputStream, "UTF-8");
                    inputStream.close();
                } catch (IOException e) {
                    if (getResources().getBoolean(R.bool.LOG_VIEW))
                        Log.d(getString(R.string.MyLog), "IOException");
                } finally {
                    IOUtils.closeQuietly(inputStream);
                }
            if (connection != null)
                connection.disconnect();
            return resultToDisplay;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Set in doInBackground when the device is offline or the request threw. It is read
            // here on the UI thread after the task finishes.
            if (goAlterDialog)

                new ToolSnackbarLong(context, ll_back, getString(R.string.error_connect_text), R.color.md_lime_500, R.color.text_dark_primary);

            if (pd.isShowing())
                pd.cancel();

            if (getResources().getBoolean(R.bool.LOG_VIEW))
                Log.d(getString(R.string.MyLog), "resultToDisplay = " + resultToDisplay);

            int otvet = 0;


            // Tests the field rather than the parameter. They hold the same string because
            // doInBackground returns the field.
            if (!resultToDisplay.equals("null")) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // data.error selects the outcome: 0 shows the server's error code in a dialog
                    // and 1 fills the form. Any other value changes nothing.
                    otvet = jsonObject.getJSONObject("data").getInt("error");
                    switch (otvet) {
                        case 0:
                            JSONObject messag = jsonObject.getJSONObject("message");
                            ErrorCode = messag.getString("code");
                            AlertDialog.Builder adb = new AlertDialog.Builder(context);
                            adb.setTitle(getString(R.string.f_error))
                                    .setMessage(getString(R.string.f_err_down) + "\n" + ErrorCode)
                                    .setCancelable(false)
                                    .setNegativeButton(getString(R.string.f_app_ok),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                }
                                            });
                            AlertDialog alert = adb.create();
                            alert.show();
                            break;
                        case 1:

                            JSONObject item = jsonObject.getJSONObject("item");

                            // In copy mode the stored date is skipped, so the new record gets the
                            // picker's current time instead of the original one.
                            if (!COPY_TO_TEMPLATE) {
                                iDateTime = item.getInt("iDateTime");
                                // The seconds value is widened with 1000L before multiplying. For
                                // example, 1,700,000,000 × 1000 gives 1.7e12, which would overflow
                                // an int but fits in a long.
                                tv_datetime.setText(DateUtils.formatDateTime(context, iDateTime * 1000L, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE));
                                // Keeps the picker's calendar in step with the label, so a save
                                // without touching the picker sends back the loaded time.
                                myDate.dateAndTime.setTimeInMillis(iDateTime * 1000L);
                            }

                            iTransponder = item.getInt("iTransponder");
                            iTrassa = item.getString("iTrassa");
                            iSumm = item.getDouble("iSumm");
                            iComment = item.getString("iComment");
                            idMyEvent = item.getInt("idMyEvent");

                            // The event list is rebuilt with the saved event preselected. The
                            // hidden field holds the saved id until then, and stays so with events
                            // hidden, so the next save keeps the link.
                            etMyEventId.setText("" + idMyEvent);
                            if (SET_SHOW_EVENT)
                                new ToolEventLoad(context, etMyEventId, pb_event, ll_event_load, sp_event, idMyEvent);
                            if (iTransponder == 1)
                                sw_transponder.setChecked(true);
                            else
                                sw_transponder.setChecked(false);

                            et_name.setText(iTrassa);
                            // The sum is shown in Java's default double form, so 150 appears as
                            // "150.0".
                            etSum.setText("" + iSumm);
                            et_comments.setText(iComment);
                            break;
                    }
                } catch (JSONException e) {
                    if (getResources().getBoolean(R.bool.LOG_VIEW))
                        Log.d(getString(R.string.MyLog), "JSONException");
                }
            }
            if (getResources().getBoolean(R.bool.LOG_VIEW))
                Log.d(getString(R.string.MyLog), "otvet = " + otvet);
        }
    }

    // создаем подкласс MyAddItem (экземпляр класс AsyncTask)
    private class MyAddItem extends AsyncTask<String, String, String> {
        ProgressDialog pd;
        String resultToDisplay = "null";

        // Создание диалогового окна
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Disabling the save action until onPostExecute prevents a second tap from starting a
            // duplicate upload while this one runs.
            menuItemDone.setEnabled(false);
            pd = new ProgressDialog(context);
            pd.setTitle(getResources().getString(R.string.f_ogidayte));
            pd.setMessage(getResources().getString(R.string.f_operload));
            pd.show();

        }

        // Загрузка полученного результата в строку result
        @Override
        protected String doInBackground(String... strings) {

            String urlString;
            InputStream inputStream = null;
            urlString = strings[0];

            ToolPortConnect mToolPortConnect = new ToolPortConnect();
            if (!mToolPortConnect.isOnline()) {
                goAlterDialog = true;
                return resultToDisplay;
            } else goAlterDialog = false;

            HttpURLConnection connection = null;
            try {
                URL url = new URL(urlString);
                if (getResources().getBoolean(R.bool.LOG_VIEW))
                    Log.d(getString(R.string.MyLog), "url = " + url);

                connection = (HttpURLConnection) url.openConnection();
                connection.setReadTimeout(READ_TIMEOUT);
                connection.setConnectTimeout(CONNECT_TIMEOUT);
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);

                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("idMyEvent", "" + idMyEvent)
                        .appendQueryParameter("iTransponder", "" + iTransponder)
                        .appendQueryParameter("iTrassa", iTrassa)
                        .appendQueryParameter("iSumm", "" + iSumm)
                        .appendQueryParameter("iComment", iComment)
                        .appendQueryParameter("iDateTime", "" + iDateTime);
                // An edit sends the record id with item_edit=1. New and copied records send the
                // car id with item_edit=0, so a copy becomes a new record under the current car.
                if (!COPY_TO_TEMPLATE && EDIT) {
                    if (EDIT) {
                        builder.appendQueryParameter("item_id_car_or_id", "" + ITEM_ID);
                        builder.appendQueryParameter("item_edit", "1");
                    }
                } else {
                    builder.appendQueryParameter("item_id_car_or_id", "" + myCarID);
                    builder.appendQueryParameter("item_edit", "0");
                }

                // getEncodedQuery gives the form-encoded "a=1&b=2" string. Uri.Builder has already
                // escaped the free-text name and comment.
                String query = builder.build().getEncodedQuery();
                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();

                os.close();

                connection.connect();

                inputStream = new BufferedInputStream(connection.getInputStream());

            } catch (Exception e) {
                inputStream = null;
                goAlterDialog = true;
                if (getResources().getBoolean(R.bool.LOG_VIEW))
                    Log.d(getString(R.string.MyLog), "Exception");
            }

            if (inputStream != null)
                try {
                    resultToDisplay = IOUtils.toString(inputStream, "UTF-8");
                    inputStream.close();
                } catch (IOException e) {
                    if (getResources().getBoolean(R.bool.LOG_VIEW))
                        Log.d(getString(R.string.MyLog), "IOException");
                } finally {
                    IOUtils.closeQuietly(inputStream);
                }
            if (connection != null)
                connection.disconnect();
            return resultToDisplay;
        }


        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Shown when the device was offline or the request failed, and the form is left as it was.
            if (goAlterDialog)

                new ToolSnackbarLong(context, ll_back, getString(R.string.error_connect_text), R.color.md_lime_500, R.color.text_dark_primary);

            // Re-enabled on every outcome, failure included, so the user can retry.
            menuItemDone.setEnabled(true);
            if (pd.isShowing())
                pd.cancel();

            if (getResources().getBoolean(R.bool.LOG_VIEW))
                Log.d(getString(R.string.MyLog), "resultToDisplay = " + resultToDisplay);

            int otvet = 0;

            if (!resultToDisplay.equals("null")) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    otvet = jsonObject.getJSONObject("data").getInt("error");
                    // 0 shows the server's error code in a save-failure dialog, and 1 confirms the
                    // save. Any other value only reaches the log.
                    switch (otvet) {
                        case 0:
                            JSONObject messag = jsonObject.getJSONObject("message");
                            ErrorCode = messag.getString("code");
                            AlertDialog.Builder adb = new AlertDialog.Builder(context);
                            adb.setTitle(getString(R.string.f_error))
                                    .setMessage(getString(R.string.f_err_save) + "\n" + ErrorCode)
                                    .setCancelable(false)
                                    .setNegativeButton(getString(R.string.f_app_ok),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                }
                                            });
                            AlertDialog alert = adb.create();
                            alert.show();
                            break;
                        case 1:
                            mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.save_done), R.color.md_green_500, R.color.md_white_1000);
                            sv_body.scrollTo(0, 0);
                            etSum.clearFocus();

                            et_comments.clearFocus();
                            // After a new record is saved, only the sum and comment are cleared.
                            // Road name, date, transponder and event stay, ready for a similar
                            // entry. In edit mode every field keeps the saved values.
                            if (!EDIT) {
                                etSum.setText("");
                                et_comments.setText("");
                            }
                            break;

                    }
                } catch (JSONException e) {
                    if (getResources().getBoolean(R.bool.LOG_VIEW))
                        Log.d(getString(R.string.MyLog), "JSONException");
                }
            }
            if (getResources().getBoolean(R.bool.LOG_VIEW))
                Log.d(getString(R.string.MyLog), "otvet = " + otvet);
        }
    }
}
