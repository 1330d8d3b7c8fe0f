/*
 * Collects a phone number, two route points, a sum, a comment, two option switches, a date and
 * time and an optional event, and posts them to the server as one record. onCreate reads the edit,
 * id and copy extras; in edit or copy mode it starts MyItemDown, which posts the item id to the
 * download endpoint and fills the form from the JSON reply. Saving runs from the done menu item
 * through onDataUpload, which checks the sum and copies the form into the i-prefixed fields, and
 * then MyAddItem, which posts those fields and reports the outcome. Both tasks share these fields
 * and the goAlterDialog flag with the UI thread, so the fields must be set before a task starts.
 */
package com.obvenia.ostrovki.stoimost_avto;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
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
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the form views, the mode flags and the values sent to or received from the server; one
 * instance drives both the load task and the save task.
 */
public class DohGruz extends AppCompatActivity {

    LinearLayout ll_event, ll_event_load, ll_event_ots;
    ProgressBar pb_event;
    Spinner sp_event;

    /**
     * Read from preferences in onCreate; when false the event block is hidden and no event list
     * load is started, in new, edit or copy mode.
     */
    private Boolean SET_SHOW_EVENT = true;
    /**
     * Event id sent with each save, 0 when none is chosen; set from etMyEventId in onDataUpload or
     * from the downloaded item.
     */
    int idMyEvent = 0;

    Toolbar toolbar=null;

    EditText etNomer;
    AutoCompleteTextView etMarshrA, etMarshrB;
    EditText etSum;
    EditText et_comments;
    EditText etMyEventId;

    Context context;

    Intent intent;
    private SharedPreferences mSettings;
    SharedPreferences.Editor editor;

    TextView tv_datetime;
    Switch sw_hropkoe;
    Switch sw_srotchoe;

    LinearLayout ll_back;
    ToolSnackbar mSnackbar;
    ScrollView sv_body;
    MenuItem menuItemDone;
    LinearLayout rl_calc;
    ImageView iv_calc;

    /**
     * Last error code from a server reply with error 0, appended to the error dialog text.
     */
    String ErrorCode = "";

    /**
     * Car id from preferences, default 0; sent as item_id_car_or_id for new entries and copies.
     */
    int myCarID = 0;

    ToolDataSet myDate;

    /**
     * EDIT and ITEM_ID come from the launching intent; ITEM_ID is sent as id_item on download and
     * as item_id_car_or_id when saving an edit.
     */
    Boolean EDIT = false;
    int ITEM_ID = 0;

    /**
     * Date and time in whole seconds, as sent to and read from the server.
     */
    int iDateTime = 0;

    /**
     * Save endpoint used by MyAddItem; the next line is the download endpoint used by MyItemDown.
     */
    String strUrl = ToolVars.SITE_URL + "/php/m/ver-45/inc_gruz_add";
    String strUrlDown = ToolVars.SITE_URL + "/php/m/ver-45/inc_gruz_down";

    /**
     * Rebuilt on every save from the two switches, so values from an earlier save never carry
     * over.
     */
    List<Integer> iOptionsList;

    /**
     * Passed unchanged to ToolAutoTextLoad as its category argument.
     */
    private static final int CATEGORY_IT = 106;
    /**
     * Both timeouts are 300000 ms, that is 300 seconds or five minutes each, so a stalled request
     * keeps the progress dialog up that long.
     */
    private static final int CONNECT_TIMEOUT = 300000;
    private static final int READ_TIMEOUT = 300000;

    /**
     * Written in doInBackground on the worker thread and read in onPostExecute; true when the
     * device is offline or any exception is thrown while sending the request.
     */
    Boolean goAlterDialog = false;

    /**
     * Snapshot of the form taken in onDataUpload for MyAddItem to send, or filled from the server
     * reply by MyItemDown.
     */
    String iPhone = "", iOptions = "", iMarshrutA = "", iMarshrutB = "";
    double iSumm = 0;
    String iComment = "";

    /**
     * True when the screen copies an existing item; the item is loaded like an edit but saved as a
     * new record and keeps the form's own date.
     */
    private Boolean COPY_TO_TEMPLATE = false;

    MyAddItem myAddItem;

    MyItemDown myItemDown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.doh_gruz);

        // Created before any save, since onDataUpload clears and refills it.
        iOptionsList = new ArrayList<Integer>();

        etNomer = (EditText) findViewById(R.id.etNomer);
        etMarshrA =(AutoCompleteTextView) findViewById(R.id.etMarshrA);
        etMarshrB =(AutoCompleteTextView) findViewById(R.id.etMarshrB);
        etSum = (EditText) findViewById(R.id.etSum);
        et_comments = (EditText) findViewById(R.id.et_comment);
        sv_body = (ScrollView) findViewById(R.id.sv_body);
        rl_calc = (LinearLayout) findViewById(R.id.rl_calc);
        iv_calc = (ImageView) findViewById(R.id.iv_calc);

        // Starts a suggestion load only when the field holds exactly one character: typing "M"
        // into an empty field triggers it, "Ma" does not, and deleting back to one character
        // triggers it again. context is assigned further down in onCreate, but this callback only
        // runs on later text changes, by which time it is set.
        etMarshrA.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (etMarshrA.getText().length() == 1){
                    ToolAutoTextLoad my = new ToolAutoTextLoad(context, etMarshrA, etMarshrA.getText().toString(), CATEGORY_IT,0);
                    my.execute();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Same one-character trigger for the second route field, passing its own view to
        // ToolAutoTextLoad.
        etMarshrB.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (etMarshrB.getText().length() == 1){
                    ToolAutoTextLoad my = new ToolAutoTextLoad(context, etMarshrB, etMarshrB.getText().toString(), CATEGORY_IT,0);
                    my.execute();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });



        sw_hropkoe = (Switch) findViewById(R.id.sw_hropkoe);
        sw_srotchoe = (Switch) findViewById(R.id.sw_srotchoe);

        intent = getIntent();

        mSettings = getSharedPreferences(getString(R.string.APP_PREFERENCES), Context.MODE_PRIVATE);
        editor = mSettings.edit();

        // Falls back to 0 when no car has been stored in preferences.
        myCarID = mSettings.getInt(getString(R.string.APP_PREFERENCES_GLOBAL_ID_CAR), 0);

        ll_back = (LinearLayout) findViewById(R.id.ll_back);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        //ЦВЕТ ТУЛБАРА
        toolbar.setBackgroundColor(0xFF4CAF50);
        getSupportActionBar().setHomeButtonEnabled(true);
        context = this;

        getSupportActionBar().setSubtitle(mSettings.getString(getString(R.string.APP_PREFERENCES_CAR_NAME),""));

        //----- ЗАПУСК - КАЛЬКУЛЯТОР ----------
        ToolCalculator mCalc = new ToolCalculator(context, rl_calc, etSum, iv_calc);

        // Missing extras leave the defaults: EDIT false, ITEM_ID 0 and COPY_TO_TEMPLATE false,
        // which is the new-entry mode.
        if(intent!=null){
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
        // Built in code and never added to the layout; it is handed to ToolEventLoad and its text
        // is read back as the event id in onDataUpload, with empty text meaning 0.
        etMyEventId = new EditText(context);

        if(SET_SHOW_EVENT){
            ll_event_ots.setVisibility(View.VISIBLE);
            ll_event.setVisibility(View.VISIBLE);

            // For a new entry the event list loads at once with id 0; in edit or copy mode the
            // load waits until MyItemDown returns the stored idMyEvent, so the stored event can be
            // passed in.
            if(!EDIT && !COPY_TO_TEMPLATE){
                new ToolEventLoad(context, etMyEventId, pb_event, ll_event_load, sp_event, 0);
            }

        }else{
            ll_event_ots.setVisibility(View.GONE);
            ll_event.setVisibility(View.GONE);
        }

        //------ ДАТА ----------
        tv_datetime = (TextView) findViewById(R.id.tv_datetime);
        // Sets the starting date shown in tv_datetime; in edit mode MyItemDown later overwrites it
        // with the stored iDateTime.
        myDate = new ToolDataSet(context, tv_datetime);
        myDate.setInitialDateTime();

        // Edit mode sets the edit title and downloads the stored item into the form.
        if(EDIT){
            getSupportActionBar().setTitle(getResources().getString(R.string.f_plan_edit).toString());

            //ЗАГРУЗИМ ДАННЫЕ

            myItemDown = new MyItemDown();
            myItemDown.execute(strUrlDown);
        }

        // Copy mode downloads the same way, but MyItemDown leaves the date alone when
        // COPY_TO_TEMPLATE is set, so the copy keeps the date set above.
        if(COPY_TO_TEMPLATE){
            getSupportActionBar().setTitle(getResources().getString(R.string.f_pattern).toString());

            //ЗАГРУЗИМ ДАННЫЕ

            myItemDown = new MyItemDown();
            myItemDown.execute(strUrlDown);
        }

    }

    /**
     * Opens the system picker filtered to phone entries; request code 1 is the code
     * onActivityResult checks for.
     */
    public void onMyBook(View view) {
        // используем системную акцию из фреймворка
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        // указываем тип данных - телефон
        intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        // стартуем Activity
        startActivityForResult(intent, 1);
    }

    // обработка возвращенного результата
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 1 with RESULT_OK is handled; a cancelled pick leaves the phone field as it
        // was.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // получаем URI контакта
            Uri contactData = data.getData();
            Cursor cursor = getContentResolver().query(contactData, null, null, null, null);
            // перебираем записи
            if (cursor.getCount() > 0) {
                // Each row that reports a phone number overwrites etNomer, so with several rows
                // the last one wins.
                while (cursor.moveToNext()) {

                    String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                    String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    if(getResources().getBoolean(R.bool.LOG_VIEW)){
                        Log.d("MyLogs",name);
                    }

                    // HAS_PHONE_NUMBER is read as a string and parsed, and only a value above 0
                    // leads to reading the number column.
                    if (Integer.parseInt(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                        String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                        if(getResources().getBoolean(R.bool.LOG_VIEW)){
                            Log.d("MyLogs",number);
                        }

                        etNomer.setText(""+number);

                    }
                }
            }
            // Closed after the loop in both the empty and non-empty case.
            cursor.close();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //ЗАГРУЗИМ МЕНЮ
        getMenuInflater().inflate(R.menu.menu_save, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Отключим клавиатуру если она была открыта:

        InputMethodManager imm =
                (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // getCurrentFocus is null when no view has focus, and then there is no keyboard window
        // token to hide.
        if(getCurrentFocus() != null)
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        switch (item.getItemId()) {
            case android.R.id.home:

                finish();

                return true;
            // Opens the time picker and then the date picker through ToolDataSet, the same pair
            // otTimeSet calls.
            case R.id.menu_date:
                myDate.setTime();
                myDate.setDate();

                return true;
            // The item must be stored before onDataUpload runs, because MyAddItem disables it in
            // onPreExecute and enables it again in onPostExecute through this field.
            case R.id.menu_done:
                // сохраняем объект MenuItem, чтобы потом у него менять доступность
                menuItemDone = item;

                //ЗАПУСК АНАЛИЗА И ЗАПИСИ
                onDataUpload();

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }


    /**
     * Click handler for the date view; does the same as the date menu item.
     */
    public void otTimeSet(View v) {
        myDate.setTime();
        myDate.setDate();
    }

    /**
     * Validates the sum, copies every input into the shared i-fields and starts one MyAddItem; an
     * empty or unparsable sum shows an error and sends nothing.
     */
    void onDataUpload() {

//ЕСЛИ ПУСТО

        if (etSum.getText().length() == 0) {
            mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.fuel_err_summ_non), R.color.md_red_500, R.color.md_white_1000);
            return;
        }

        // Milliseconds are divided by 1000 and cast to int, so the fraction is dropped: 5250 ms
        // becomes 5 seconds.
        iDateTime =  (int)(myDate.dateAndTime.getTimeInMillis()/1000);
        iPhone = etNomer.getText().toString();
        iMarshrutA = etMarshrA.getText().toString();
        iMarshrutB = etMarshrB.getText().toString();
        // "12.5" gives 12.5, while text such as "." or "-" throws and shows the same error as an
        // empty sum, so no request is made.
        try {
            iSumm = Double.parseDouble(etSum.getText().toString());
        } catch (NumberFormatException e) {
            mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.fuel_err_summ_non), R.color.md_red_500, R.color.md_white_1000);
            return;
        }
        iComment = et_comments.getText().toString();
        // Option codes come from the switches: the first adds 1, the second adds 2, both give [1,
        // 2], neither gives an empty list.
        iOptionsList.clear();
        iOptions = "";
        if(sw_hropkoe.isChecked()){
            iOptionsList.add(1);
        }
        if(sw_srotchoe.isChecked()){
            iOptionsList.add(2);
        }
        ToolList my = new ToolList();
        // The options travel as one string; the download path splits that string on single spaces
        // and parses each part as an int.
        iOptions = my.setObjects(iOptionsList);

        // Reset first so an earlier event id is not sent again when no event is set now.
        idMyEvent = 0;
        if (etMyEventId.getText().length()!=0){
            idMyEvent = Integer.parseInt(etMyEventId.getText().toString());
        }

        // A new task object is made for each save because an AsyncTask instance can run only once.
        myAddItem = new MyAddItem();
        myAddItem.execute(strUrl);

    }

    /**
     * Downloads one stored item by ITEM_ID and fills the form from it; a progress dialog covers
     * the whole request.
     */
    private class MyItemDown extends AsyncTask<String, String, String> {
        /**
         * The string "null" marks "no body received": it stays when offline or when the request or
         * the read fails, and onPostExecute then skips parsing.
         */
        String resultToDisplay = "null";
        ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pd = new ProgressDialog(context);
            pd.setTitle(getResources().getString(R.string.f_ogidayte));
            pd.setMessage(getResources().getString(R.string.f_operload));
            pd.show();

        }

        @Override
        protected String doInBackground(String... params) {
            InputStream in = null;
            // Получим строку
            String urlString = params[0];

            // Checked before any connection is opened; offline sets goAlterDialog and returns the
            // marker without a request.
            Boolean onLine = new ToolPortConnect().isOnline();

            if (onLine != true){
                // Покажем сообщение о том, что отсутствует интернет соединение
                goAlterDialog = true;
                return resultToDisplay;
            }else{
                goAlterDialog = false;
            }

            // Объект для линка
            URL url = null;
            HttpURLConnection urlConnection = null;
            try {
                // Создаем УРЛ
                url = new URL(urlString);
                if(getResources().getBoolean(R.bool.LOG_VIEW)){
                    Log.d(getString(R.string.MyLog),"url = " + url);
                }
                // Объект для соединения
                urlConnection = (HttpURLConnection) url.openConnection();

                // Устанавливаем таймаут
                urlConnection.setReadTimeout(READ_TIMEOUT);
                urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
                // Sends a form-encoded POST body, so output must be enabled before the body is
                // written.
                urlConnection.setRequestMethod("POST");

                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                // Добавляем параметры запроса

                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("id_item", "" + ITEM_ID);

                // With ITEM_ID 42 the body is "id_item=42".
                String query = builder.build().getEncodedQuery();

                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                // getInputStream throws for HTTP error statuses as well as network failures; the
                // catch below then sets goAlterDialog and leaves the marker in place.
                urlConnection.connect();
                in = new BufferedInputStream(urlConnection.getInputStream());
            } catch (Exception e) {
                if(getResources().getBoolean(R.bool.LOG_VIEW)){
                    Log.d(getString(R.string.MyLog), "Exception");
                }
                goAlterDialog = true;
                in = null;
            }

            if (in != null) {
                try {
                    // Reads the whole reply as UTF-8; if this read fails the marker stays and
                    // goAlterDialog is not set.
                    resultToDisplay = IOUtils.toString(in, "UTF-8");
                    in.close();
                }catch (IOException e){
                    if(getResources().getBoolean(R.bool.LOG_VIEW)){
                        Log.d(getString(R.string.MyLog),"IOException");
                    }
                }
            }
            // Disconnects on both success and failure once a connection was opened.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }


            return resultToDisplay;
        }

        @Override
        protected void onPostExecute(String resultToDisplay) {
            super.onPostExecute(resultToDisplay);
            JSONObject dataJsonObj = null;
            JSONObject messageJsonObj = null;

            // The dialog is closed first so it never stays up after the task ends, whatever the
            // reply.
            if (pd.isShowing()) {
                pd.cancel();
            }

            // Shows the connection message when the check or the request failed; in those cases
            // the body is still the marker, so parsing below is skipped.
            if (goAlterDialog) {
                //нет соединения с интернетом
                ToolSnackbarLong mToolSnackbarLong = new ToolSnackbarLong(context, ll_back, getString(R.string.error_connect_text), R.color.md_lime_500, R.color.text_dark_primary);
            }
            int otvet = 0;
            if(getResources().getBoolean(R.bool.LOG_VIEW)){
                Log.d(getString(R.string.MyLog),"resultToDisplay = " + resultToDisplay);
            }
            // Parses only a real body; the marker string is compared by value.
            if (!resultToDisplay.equals("null")) {
                try {
                    dataJsonObj = new JSONObject(resultToDisplay);

                    JSONObject j_data = dataJsonObj.getJSONObject("data");
                    // data.error selects the branch: 0 shows message.code in an error dialog, 1
                    // fills the form from item, and any other value changes nothing on screen.
                    otvet = j_data.getInt("error");

//------- 0 - ОШИБКА НА СЕРВЕРЕ -----------------
                    if (otvet == 0){

                        //ПОЛУЧИМ ИНФОРМАЦИЮ
                        messageJsonObj = dataJsonObj.getJSONObject("message");
                        //ПОЛУЧИМ КОД ОШИБКИ
                        ErrorCode = messageJsonObj.getString("code");

                        //ЗАПУСКАЕМ ДИАЛОГ ОБ ОШИБКЕ
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(getString(R.string.f_error))
                                .setMessage(getString(R.string.f_err_down)+"\n"+ErrorCode)
                                .setCancelable(false)
                                .setNegativeButton(getString(R.string.f_app_ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();

                    }
//------- 1 - ДАННЫЕ ПОЛУЧЕНЫ -----------------
                    if (otvet == 1){

                        //ПРИНИМАЕМ ГРУППУ
                        messageJsonObj = dataJsonObj.getJSONObject("item");

                        //ЕСЛИ В ШАБЛОН НЕ СОХРАНЯЕМ ДАТУ
                        if (!COPY_TO_TEMPLATE) {
                            // Copies keep the form's date. The seconds are multiplied by 1000L so
                            // the product is a long: 1,700,000,000 × 1000 is far above the int
                            // limit of 2,147,483,647 and would overflow in int arithmetic.
                            iDateTime = messageJsonObj.getInt("iDateTime");
                            tv_datetime.setText(DateUtils.formatDateTime(context, iDateTime * 1000L, DateUtils.FORMAT_SHOW_TIME|DateUtils.FORMAT_SHOW_YEAR|DateUtils.FORMAT_SHOW_DATE));
                            myDate.dateAndTime.setTimeInMillis(iDateTime * 1000L);
                        }

                        iPhone = messageJsonObj.getString("iPhone");
                        iOptions = messageJsonObj.getString("iOptions");
                        iMarshrutA = messageJsonObj.getString("iMarshrutA");
                        iMarshrutB = messageJsonObj.getString("iMarshrutB");
                        iSumm = messageJsonObj.getDouble("iSumm");
                        iComment = messageJsonObj.getString("iComment");

                        //ПОЛУЧИМ ПРИЧИНУ РАСХОДА
                        idMyEvent = messageJsonObj.getInt("idMyEvent");

                        //------ЗАПУЩЕННА ЗАГРУЗКА ПРИЧИН-------
                        if (SET_SHOW_EVENT) {
                            // Started here, not in onCreate, so the stored event id is known when
                            // the list loads; skipped when events are hidden.
                            new ToolEventLoad(context, etMyEventId, pb_event, ll_event_load, sp_event, idMyEvent);
                        }

                        etNomer.setText(iPhone);
                        etMarshrA.setText(iMarshrutA);
                        etMarshrB.setText(iMarshrutB);
                        // The double is shown through string concatenation, so a stored 150
                        // appears as "150.0".
                        etSum.setText(""+iSumm);
                        et_comments.setText(iComment);

                        //ПЕРЕНОСИМ ОПЦИИ И ПРОВЕРЯЕМ
                        if (iOptions.length() != 0){
                            // "1 2" gives [1, 2] and turns both switches on, "2" turns on only the
                            // second, and other numbers are ignored. An empty option string skips
                            // this whole block, so the switches keep their current state.
                            String[] values = iOptions.split(" ");
                            int[] myInt =new int[values.length];
                            for(int i=0;i<values.length;i++) myInt[i] = Integer.parseInt(values[i]);

                            // Both switches are cleared before the codes are applied, so a switch
                            // is on only when its code is present.
                            sw_hropkoe.setChecked(false);
                            sw_srotchoe.setChecked(false);

                            for(int i = 0; i<myInt.length;i++){
                                if(myInt[i] == 1){
                                    sw_hropkoe.setChecked(true);
                                }else if(myInt[i] == 2){
                                    sw_srotchoe.setChecked(true);
                                }

                            }//for

                        }//if iOptions

                    }//if otvet = 1

                } catch (JSONException e) {
                    // A malformed reply or missing key is only logged; fields filled before the
                    // failing key stay filled.
                    if(getResources().getBoolean(R.bool.LOG_VIEW)){
                        Log.d(getString(R.string.MyLog),"JSONException");
                    }
                }
            }
            if(getResources().getBoolean(R.bool.LOG_VIEW)){
                Log.d(getString(R.string.MyLog),"otvet = "+otvet);
            }
        }
    }

    /**
     * Sends the snapshot from onDataUpload to the save endpoint and, on success, resets the form
     * for a new entry unless editing.
     */
    private class MyAddItem extends AsyncTask<String, String, String> {
        String resultToDisplay = "null";
        ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Blocks a second save while this one is in flight; onPostExecute enables it again
            // whatever the outcome.
            menuItemDone.setEnabled(false);

            pd = new ProgressDialog(context);
            pd.setTitle(getResources().getString(R.string.f_ogidayte));
            pd.setMessage(getResources().getString(R.string.f_operload));
            pd.show();

        }

        @Override
        protected String doInBackground(String... params) {
            InputStream in = null;
            // Получим строку
            String urlString = params[0];

            Boolean onLine = new ToolPortConnect().isOnline();

            if (onLine != true){
                // Покажем сообщение о том, что отсутствует интернет соединение
                goAlterDialog = true;
                return resultToDisplay;
            }else{
                goAlterDialog = false;
            }

            // Объект для линка
            URL url = null;
            HttpURLConnection urlConnection = null;
            try {
                // Создаем УРЛ
                url = new URL(urlString);
                if(getResources().getBoolean(R.bool.LOG_VIEW)){
                    Log.d(getString(R.string.MyLog),"url = " + url);
                }
                // Объект для соединения
                urlConnection = (HttpURLConnection) url.openConnection();

                // Устанавливаем таймаут
                urlConnection.setReadTimeout(READ_TIMEOUT);
                urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
                urlConnection.setRequestMethod("POST");

                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                // Добавляем параметры запроса

                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("idMyEvent", "" + idMyEvent)
                        .appendQueryParameter("iPhone", iPhone)
                        .appendQueryParameter("iOptions", iOptions)
                        .appendQueryParameter("iMarshrutA", iMarshrutA)
                        .appendQueryParameter("iMarshrutB", iMarshrutB)
                        .appendQueryParameter("iSumm", "" + iSumm)
                        .appendQueryParameter("iComment", iComment)
                        .appendQueryParameter("iDateTime", ""+iDateTime);

                // New entries and copies send the car id with item_edit 0, so a new record is
                // made; an edit sends ITEM_ID with item_edit 1. The else branch is reached only
                // when EDIT is true and COPY_TO_TEMPLATE false, so its inner check always holds
                // there.
                if(COPY_TO_TEMPLATE || !EDIT){
                    builder.appendQueryParameter("item_id_car_or_id", ""+myCarID);
                    builder.appendQueryParameter("item_edit", ""+0);
                }else{
                    if(EDIT){
                        builder.appendQueryParameter("item_id_car_or_id", ""+ITEM_ID);
                        builder.appendQueryParameter("item_edit", ""+1);
                    }
                }

                // Every value is percent-encoded into one body, for example
                // "iSumm=12.5&iDateTime=5" among the other pairs.
                String query = builder.build().getEncodedQuery();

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
                if(getResources().getBoolean(R.bool.LOG_VIEW)){
                    Log.d(getString(R.string.MyLog), "Exception");
                }
                goAlterDialog = true;
                in = null;
            }

            if (in != null) {
                try {
                    // A failed read leaves the marker, so onPostExecute shows neither success nor
                    // a save error for it.
                    resultToDisplay = IOUtils.toString(in, "UTF-8");
                    in.close();
                }catch (IOException e){
                    if(getResources().getBoolean(R.bool.LOG_VIEW)){
                        Log.d(getString(R.string.MyLog),"IOException");
                    }
                }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }


            return resultToDisplay;
        }

        @Override
        protected void onPostExecute(String resultToDisplay) {
            super.onPostExecute(resultToDisplay);
            JSONObject dataJsonObj = null;
            JSONObject messageJsonObj = null;

            //ВКЛЮЧИМ КНОПКУ СОХРАНЕНИЯ
            menuItemDone.setEnabled(true);

            if (pd.isShowing()) {
                pd.cancel();
            }

            if (goAlterDialog) {
                //нет соединения с интернетом
                ToolSnackbarLong mToolSnackbarLong = new ToolSnackbarLong(context, ll_back, getString(R.string.error_connect_text), R.color.md_lime_500, R.color.text_dark_primary);
            }
            int otvet = 0;
            if(getResources().getBoolean(R.bool.LOG_VIEW)){
                Log.d(getString(R.string.MyLog),"resultToDisplay = " + resultToDisplay);
            }
            // Same marker check as the download task; nothing is parsed when no body arrived.
            if (!resultToDisplay.equals("null")) {


                try {
                    dataJsonObj = new JSONObject(resultToDisplay);

                    JSONObject j_data = dataJsonObj.getJSONObject("data");
                    // 0 shows the server's error code in a dialog with the save error text; 1
                    // confirms the save.
                    otvet = j_data.getInt("error");

//------- 0 - ОШИБКА НА СЕРВЕРЕ -----------------
                    if (otvet == 0){

                        //ПОЛУЧИМ ИНФОРМАЦИЮ
                        messageJsonObj = dataJsonObj.getJSONObject("message");
                        //ПОЛУЧИМ КОД ОШИБКИ
                        ErrorCode = messageJsonObj.getString("code");

                        //ЗАПУСКАЕМ ДИАЛОГ ОБ ОШИБКЕ
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(getString(R.string.f_error))
                                .setMessage(getString(R.string.f_err_save)+"\n"+ErrorCode)
                                .setCancelable(false)
                                .setNegativeButton(getString(R.string.f_app_ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();

                    }
//------- 1 - ДАННЫЕ СОХРАНЕНЫ -----------------
                    if (otvet == 1){


                        mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.f_done_save), R.color.md_green_500, R.color.md_white_1000);

                        // Returns the form to its top after a successful save.
                        sv_body.scrollTo(0, 0);

                        //убираем фокус курсора
                        etNomer.clearFocus();
                        etMarshrA.clearFocus();
                        etMarshrB.clearFocus();
                        etSum.clearFocus();
                        et_comments.clearFocus();

                        // New entries and copies are cleared for the next record; an edit keeps
                        // its values. The date and the event selection are not reset in either
                        // case.
                        if(!EDIT){
                            etNomer.setText("");
                            etMarshrA.setText("");
                            etMarshrB.setText("");
                            etSum.setText("");
                            et_comments.setText("");

                            sw_hropkoe.setChecked(false);
                            sw_srotchoe.setChecked(false);

                        }

                    }//if otvet = 1

                } catch (JSONException e) {
                    if(getResources().getBoolean(R.bool.LOG_VIEW)){
                        Log.d(getString(R.string.MyLog),"JSONException");
                    }
                    // Unlike the download task, a reply that cannot be parsed is reported to the
                    // user as a failed save.
                    mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.f_err_save), R.color.md_red_500, R.color.md_white_1000);
                }
            }
            if(getResources().getBoolean(R.bool.LOG_VIEW)){
                Log.d(getString(R.string.MyLog),"otvet = "+otvet);
            }
        }
    }

}
