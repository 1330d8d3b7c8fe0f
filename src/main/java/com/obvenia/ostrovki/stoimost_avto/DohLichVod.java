/*
 * Screen for entering a record of a phone number, start and end odometer readings, a sum, a
 * document text with suggestions, a comment, a date and time and an optional event id, then
 * posting it to the server as a form. In edit or copy mode it first downloads one record by
 * ITEM_ID through MyItemDown, which fills the i fields and the form from the reply. The save menu
 * then runs onDataUpload, which reads the form back into the same i fields for MyAddItem to send.
 * Both tasks share the goAlterDialog flag between their background and UI steps and expect a JSON
 * reply whose data.error equals 1 on success.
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

/**
 * The mode comes from the launching intent: a new record, an edit of ITEM_ID, or a copy into a
 * template. These mode fields decide what is loaded at start and which ids the save request
 * carries.
 */
public class DohLichVod extends AppCompatActivity {

    /**
     * Set to this activity in onCreate. The helper tools, dialogs and both tasks use it, so it
     * must be set before any of them is created.
     */
    Context context;
    MyItemDown myItemDown;
    ToolDataSet myDate;
    TextView tv_datetime;
    Toolbar toolbar = null;
    EditText etNomer;
    EditText et_odomA;
    EditText et_odomB;
    EditText etSum;
    AutoCompleteTextView etDoc;
    EditText et_comments;
    LinearLayout ll_back;
    LinearLayout rl_calc;
    ImageView iv_calc;

    LinearLayout ll_event_ots;  //расширение внутреннего лейаута
    LinearLayout ll_event;  //блок события events
    ProgressBar pb_event;   //бегунок события events
    LinearLayout ll_event_load; //блок загрузки данных в spinner
    Spinner sp_event;   //столбцы спинера
    private Boolean SET_SHOW_EVENT = true;  //флаг отображения events
    EditText etMyEventId;   //хранилище id события в системе events

    ToolSnackbar mSnackbar;

    ScrollView sv_body;


    Intent intent;

    /**
     * Endpoint that saves a record; MyAddItem posts the form fields here.
     */
    String strUrl = ToolVars.SITE_URL + "/php/m/ver-45/inc_lich_vod_add";
    /**
     * Endpoint that returns one record by id_item; MyItemDown reads it in edit and copy modes.
     */
    String strUrlDown = ToolVars.SITE_URL + "/php/m/ver-45/inc_lich_vod_down";
    /**
     * Written on a task's background thread and read in its onPostExecute. It is true when the
     * device is offline or the request threw, and then the connection snackbar is shown.
     */
    Boolean goAlterDialog = false;

    /**
     * Timeouts are in milliseconds, so 300000 gives five minutes for connecting and the same again
     * for reading.
     */
    private static final int CONNECT_TIMEOUT = 300000;
    private static final int READ_TIMEOUT = 300000;
    int idMyEvent = 0;  //id собыитя в системе events
    /**
     * The i fields hold the record being sent or just loaded: onDataUpload and MyItemDown fill
     * them, and MyAddItem reads them.
     */
    String iPhone = "";
    double iOdometrA = 0;
    double iOdometrB = 0;
    double iSumm = 0;
    String iDoc = "";
    String iComment = "";
    /**
     * Date and time in whole seconds since the epoch, as sent to and received from the server.
     */
    int iDateTime = 0;
    /**
     * Code from the last failed reply's message object, shown in the error dialog.
     */
    String ErrorCode = "";

    MyAddItem myAddItem;
    private SharedPreferences mSettings;
    /**
     * Kept by the save handler so MyAddItem can disable the save item while its request runs and
     * enable it again afterwards.
     */
    MenuItem menuItemDone;

    int myCarID = 0;    //id активного авто
    Boolean EDIT = false;   //инструмент вне режима редактирования
    /**
     * Sent as id_item when loading, and as item_id_car_or_id when saving in edit mode.
     */
    int ITEM_ID = 0;    //id покщказнной записи


    SharedPreferences.Editor editor;

    private Boolean COPY_TO_TEMPLATE = false;    //коприрование в шаблон

    //библиотека подсказок
    private static final int CATEGORY_IT = 104; //категория расходов

    /**
     * Binds the form, reads the active car and the mode, sets up events and the date, and in edit
     * or copy mode starts the download that fills the form.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.doh_lich_vod);

        //получаю ссылки на данные формы
        etNomer = (EditText) findViewById(R.id.etNomer);
        et_odomA = (EditText) findViewById(R.id.et_odomA);
        et_odomB = (EditText) findViewById(R.id.et_odomB);
        etSum = (EditText) findViewById(R.id.etSum);
        etDoc = (AutoCompleteTextView) findViewById(R.id.etDoc);
        et_comments = (EditText) findViewById(R.id.et_comment);
        sv_body = (ScrollView) findViewById(R.id.sv_body);
        rl_calc = (LinearLayout) findViewById(R.id.rl_calc);
        iv_calc = (ImageView) findViewById(R.id.iv_calc);
        // The watcher is attached before context is assigned below; it reads context only when the
        // text changes, which happens after onCreate has finished.
        etDoc.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Suggestions are requested only when the field holds exactly one character.
                // Typing "a" starts a load for category CATEGORY_IT, and further letters start
                // nothing until the field is back to one character.
                if (etDoc.getText().length() == 1) {
                    ToolAutoTextLoad myLoadtex = new ToolAutoTextLoad(context, etDoc, etDoc.getText().toString(), CATEGORY_IT, 0);
                    myLoadtex.execute();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        intent = getIntent();

        //получаю преференсис
        mSettings = getSharedPreferences(getString(R.string.APP_PREFERENCES), Context.MODE_PRIVATE);

        editor = mSettings.edit();

        // Active car id, 0 when none is stored; it is sent with new records and template copies.
        this.myCarID = mSettings.getInt(getString(R.string.APP_PREFERENCES_GLOBAL_ID_CAR), 0);


        //обработка заголовка окна с кнопкой назад
        ll_back = (LinearLayout) findViewById(R.id.ll_back);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setBackgroundColor(0xFF4CAF50);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Assigned here so that ToolCalculator, ToolEventLoad, ToolDataSet and the tasks below all
        // receive a non-null context.
        context = this;
        //выставляю значение в toolbar entecnsis
        getSupportActionBar().setSubtitle(this.mSettings.getString(getString(R.string.APP_PREFERENCES_CAR_NAME), ""));

        //инструмент калькулятор
        ToolCalculator ts = new ToolCalculator(context, rl_calc, etSum, iv_calc);

        //получаю данные Интента
        if (intent != null) {   //намерение есть
            // Without these extras each flag stays false and ITEM_ID stays 0, which is the
            // new-record mode.
            EDIT = intent.getBooleanExtra(getString(R.string.PUTEXTRA_EDIT), false);    //запрашиваем инструмент в режиме изменения элемента
            ITEM_ID = intent.getIntExtra(getString(R.string.PUTEXTRA_ID), 0);
            COPY_TO_TEMPLATE = intent.getBooleanExtra(getString(R.string.PUTEXTRA_COPY), false);    //копирование в шаблон
        }

        //работа с events
        //получаю флаг отображения события
        SET_SHOW_EVENT = this.mSettings.getBoolean(getString(R.string.APP_SHOW_EVENT), true);

        ll_event_ots = (LinearLayout) findViewById(R.id.ll_event_ots);
        ll_event = (LinearLayout) findViewById(R.id.ll_event);
        pb_event = (ProgressBar) findViewById(R.id.pb_event);
        ll_event_load = (LinearLayout) findViewById(R.id.ll_event_load);
        sp_event = (Spinner) findViewById(R.id.sp_event);
        // Built in code rather than taken from the layout, so it is never displayed. It is passed
        // to ToolEventLoad, and onDataUpload reads its text as the event id.
        etMyEventId = new EditText(context);

        if (SET_SHOW_EVENT) {   //отображать события разрешено
            ll_event_ots.setVisibility(View.VISIBLE);
            ll_event.setVisibility(View.VISIBLE);
            // In edit or copy mode the event list is loaded later by MyItemDown with the record's
            // own event id, so it is skipped here.
            if (EDIT || COPY_TO_TEMPLATE) { //в режиме редактирования или копирования
                //не загружаем данные event
            } else { //в режиме не редактирования
                // New record: the list is loaded with event id 0, and the object is not kept.
                ToolEventLoad toolEventLoad = new ToolEventLoad(context, etMyEventId, pb_event, ll_event_load, sp_event, 0);
            }
        } else {    //отображать события разрешено ЗАПРЕЩЕНО
            ll_event_ots.setVisibility(View.GONE);
            ll_event.setVisibility(View.GONE);
        }


        //логика работы с индикаторм даты и времени
        tv_datetime = (TextView) findViewById(R.id.tv_datetime);    //получаем ссылку на tV
        // ToolDataSet owns the Calendar dateAndTime that onDataUpload reads and MyItemDown sets.
        myDate = new ToolDataSet(context, tv_datetime);   //инструмент работы с датой и временем
        // Sets the starting date and time. In edit mode MyItemDown later replaces it with the
        // stored one; in copy mode it is kept.
        myDate.setInitialDateTime();


        // Edit and copy both download the record by ITEM_ID. They differ only in the title here
        // and in how the reply and the save are handled.
        if (EDIT) { //запрашиваем редактирование
            getSupportActionBar().setTitle(getResources().getString(R.string.f_plan_edit).toString());
            myItemDown = new MyItemDown();
            myItemDown.execute(strUrlDown);
        }
        // Copy mode uses the same download; the date it brings back is ignored in
        // MyItemDown.onPostExecute.
        if (COPY_TO_TEMPLATE){
            getSupportActionBar().setTitle(getResources().getString(R.string.f_pattern).toString());
            myItemDown = new MyItemDown();
            myItemDown.execute(strUrlDown);
        }
    }

    /**
     * Opens the contact picker filtered to phone entries; the chosen entry comes back in
     * onActivityResult under request code 1.
     */
    public void onMyBook(View view) { //обработчик для адресной книги
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE); //контактные телефоны
        startActivityForResult(intent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only the picker's request code 1 is handled, and a cancelled pick leaves the number
        // field unchanged.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                Uri contactData = intent.getData();
                Cursor c = getContentResolver().query(contactData, null, null, null, null);
                if (c.getCount() > 0) {
                    // Every row is visited, and each row with a phone overwrites etNomer, so the
                    // last such row wins.
                    while (c.moveToNext()) {
                        String contactId = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
                        String name = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                        if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                            Log.d("MyLogs", name);
                        }
                        String hasPhone = c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                        // HAS_PHONE_NUMBER comes back as text and is parsed; a value of 0 skips
                        // the row.
                        if (Integer.parseInt(hasPhone) > 0) {
                            String num = c.getString(c.getColumnIndex(ContactsContract.Data.DATA1));
                            if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                Log.d("MyLogs", num);
                            }
                            etNomer.setText("" + num);
                        }
                    }
                }
                // Closed after the loop whether or not any row matched.
                c.close();
            }
        }
    }

    //обработчик нажатия кнопки назад
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    //создаем опции меню во время его создания
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return true;
    }

    //обработчики нажатий элементов меню
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Hides the soft keyboard before any menu action, but only when a view has focus, since
        // the window token is taken from that view.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null)
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);

        switch (item.getItemId()) {
            case android.R.id.home: //обработчик кнопки БАК
                finish();
                break;

            case R.id.menu_date:    //обработчик календаря
                // Same two pickers as otTimeSet: time first, then date.
                myDate.setTime();
                myDate.setDate();
                break;

            case R.id.menu_done:    //обработчик кнопки save
                // Stored before onDataUpload because MyAddItem.onPreExecute disables this item and
                // onPostExecute enables it again; onDataUpload is reached only from here.
                this.menuItemDone = item;   //сохраняем ссылку на элемент, для блокировки и разблокировки
                onDataUpload();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        // Handled items return true; unknown ones go to the superclass.
        return true;
    }

    //обработчик нажатия на дату и время
    public void otTimeSet(View v) {
        // Opens the time picker, then the date picker, both writing into ToolDataSet.
        myDate.setTime();
        myDate.setDate();
    }

    /**
     * Validates the form and copies it into the i fields, then starts MyAddItem. Nothing is sent
     * when the sum is empty or a number does not parse.
     */
    void onDataUpload() {   //готовый скрипт для загрузки

        //проверка поля ввода. Условие - не пустое значение.
        if (etSum.getText().length() == 0) {
            // An empty sum stops here with a red snackbar; every other field may be empty.
            this.mSnackbar = new ToolSnackbar(context, ll_back,
                    getString(R.string.fuel_err_summ_non),
                    R.color.md_red_500, R.color.md_white_1000);
            return;
        }

        // Milliseconds are cut to whole seconds as an int, for example 1700000000123 ms becomes
        // 1700000000.
        iDateTime = (int) (myDate.dateAndTime.getTimeInMillis() / 1000);
        iPhone = etNomer.getText().toString();
        // An empty start odometer falls back to the car's stored global odometer, and an empty end
        // odometer becomes 0. Text that is not a number is refused with a message.
        try {
            if (et_odomA.getText().length() != 0) {
                iOdometrA = Double.parseDouble(et_odomA.getText().toString());
            } else
                iOdometrA = this.mSettings.getFloat(getString(R.string.APP_PREFERENCES_GLOBAL_ODOMETR), (float) 0);
            if (et_odomB.getText().length() != 0) {
                iOdometrB = Double.parseDouble(et_odomB.getText().toString());
            } else
                iOdometrB = 0;
            // The sum is known to be non-empty here, so only text such as "12,5" can fail and land
            // in the catch.
            iSumm = Double.parseDouble(etSum.getText().toString());
        } catch (NumberFormatException e) {
            this.mSnackbar = new ToolSnackbar(context, ll_back,
                    getString(R.string.f_error),
                    R.color.md_red_500, R.color.md_white_1000);
            return;
        }
        iDoc = etDoc.getText().toString();
        iComment = et_comments.getText().toString();

        // Reset on each save so an id from an earlier save is not sent again when the field is
        // empty.
        idMyEvent = 0;  //обнуляем ИД события
        if (etMyEventId.getText().length() != 0) {  //ИД события не пустое
            idMyEvent = Integer.parseInt(etMyEventId.getText().toString()); //сохраняем найденный ИД события
        }

        // A new task is created for each save, since an AsyncTask instance can run only once.
        myAddItem = new MyAddItem();
        myAddItem.execute(strUrl);
    }

    //удаленная синхронизация, AsyncTask, получение данных пользовтеля
    private class MyItemDown extends AsyncTask<String, String, String> {
        /**
         * Stays the text "null" when the device is offline or the request failed; onPostExecute
         * checks for that text and then skips parsing.
         */
        String resultToDisplay = "null";
        ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown for the whole download and cancelled in onPostExecute.
            pd = new ProgressDialog(context);
            pd.setTitle(getResources().getString(R.string.f_ogidayte));
            pd.setMessage(getResources().getString(R.string.f_operload));
            pd.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String urlString = params[0]; // URL to call
            ToolPortConnect connect = new ToolPortConnect();
            // Offline: sets the connection flag and returns "null" without opening a connection.
            if (!connect.isOnline()) { //проверка связи на клиенте
                goAlterDialog = true;
                return resultToDisplay;
            }
            // Cleared here because the field is shared with MyAddItem and may still hold an
            // earlier failure.
            goAlterDialog = false;
            InputStream in = null;
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(urlString);
                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                    Log.d(getString(R.string.MyLog), "url = " + url);
                }
                urlConnection = (HttpURLConnection) url
                        .openConnection();
                urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
                urlConnection.setReadTimeout(READ_TIMEOUT);
                // The request is a POST with the id as a URL-encoded body, for example id_item=42
                // for ITEM_ID 42.
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                //блок оправки данных
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("id_item", "" + ITEM_ID);
                String query = builder.build().getEncodedQuery();

                //блок отправки данных
                OutputStream os = urlConnection.getOutputStream();
                // The body is written and the stream closed before the response is read.
                // getInputStream throws on an error status, which lands in the catch like any
                // other failure.
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                urlConnection.connect();
                in = new BufferedInputStream(urlConnection.getInputStream());
            } catch (Exception e) {
                goAlterDialog = true;
                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                    Log.d(getString(R.string.MyLog), "Exception");
                }
            }
            // in stays null after any exception, so the reply is read only on success; a read
            // failure keeps "null".
            if (in != null) {
                try {
                    resultToDisplay = IOUtils.toString(in, "UTF-8");
                    in.close();
                } catch (IOException e) {
                    if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                        Log.d(getString(R.string.MyLog), "IOException");
                    }

                }
            }
            // Disconnects on success and failure alike whenever a connection was opened.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            return resultToDisplay;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The progress dialog is closed first so the snackbar or alert that follows is
            // visible.
            if (pd.isShowing()) pd.cancel();
            // On a connection failure resultToDisplay is also "null", so only this snackbar
            // appears and the parsing below is skipped.
            if (goAlterDialog) {
                new ToolSnackbarLong(context, ll_back,
                        getString(R.string.error_connect_text),
                        R.color.md_lime_500, R.color.text_dark_primary);
            }
            if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                Log.d(getString(R.string.MyLog), "resultToDisplay = " + resultToDisplay);
            }

            // Stays 0 when the reply is "null" or cannot be parsed, so the final log shows 0 in
            // those cases.
            int otvet = 0; //ответ логического скрипта
            // Parses result, which is the same text doInBackground returned in resultToDisplay.
            if (!resultToDisplay.equals("null")) {
                try {
                    JSONObject jsonObjMain = new JSONObject(result);
                    // Reply shape: data.error is 0 for failure, with the reason in message.code,
                    // or 1 for success, with the record in item. Any other value changes nothing.
                    otvet = jsonObjMain.getJSONObject("data").getInt("error");
                    if (otvet == 0) {    //ошибка
                        JSONObject jsonObj = jsonObjMain.getJSONObject("message");
                        ErrorCode = jsonObj.getString("code");
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        // Устанавливаем заголовок
                        builder.setTitle(getString(R.string.f_error))
                                .setMessage(getString(R.string.f_err_down) + "\n" + ErrorCode)
                                .setCancelable(false)
                                .setNegativeButton(getString(R.string.f_app_ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    } else if (otvet == 1) { //все сработало
                        //достаю данные по элементу
                        JSONObject jsonObj = jsonObjMain.getJSONObject("item");
                        // A template copy keeps the current date from setInitialDateTime; editing
                        // restores the saved one.
                        if (!COPY_TO_TEMPLATE){ //не копирование в шаблон, тогда дату берем из запроса
                            iDateTime = jsonObj.getInt("iDateTime");
                            // Seconds go back to milliseconds with a long factor. 1700000000 *
                            // 1000 would exceed the int maximum of 2147483647, so 1000L keeps the
                            // product at 1700000000000.
                            tv_datetime.setText(DateUtils.formatDateTime(context, iDateTime * 1000L, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME));
                            myDate.dateAndTime.setTimeInMillis(iDateTime * 1000L); //выставляем в текущее значение
                        }
                        iPhone = jsonObj.getString("iPhone");
                        iOdometrA = jsonObj.getDouble("iOdometrA");
                        iOdometrB = jsonObj.getDouble("iOdometrB");
                        iSumm = jsonObj.getDouble("iSumm");
                        iDoc = jsonObj.getString("iDoc");
                        iComment = jsonObj.getString("iComment");
                        // The event id is read here only to seed the event loader below;
                        // etMyEventId is not written directly.
                        idMyEvent = jsonObj.getInt("idMyEvent");

                        //запускаем загрузку события
                        //одинаково работает как для шаблонов так и для редактирования
                        if (SET_SHOW_EVENT) {
                            // Loads the event list with the record's event id now that it is
                            // known; skipped when events are hidden.
                            ToolEventLoad toolEventLoad = new ToolEventLoad(context, etMyEventId, pb_event, ll_event_load, sp_event, idMyEvent);
                        }

                        //отображаем значения в форму
                        etNomer.setText(iPhone);
                        // Doubles print with a decimal part, so an odometer of 1500 shows as
                        // "1500.0".
                        et_odomA.setText("" + iOdometrA);
                        et_odomB.setText("" + iOdometrB);
                        etSum.setText("" + iSumm);
                        etDoc.setText(iDoc);
                        et_comments.setText(iComment);
                    }
                } catch (JSONException e) {
                    // A malformed reply is only logged; no message is shown for a failed load.
                    if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                        Log.d(getString(R.string.MyLog), "JSONException");
                    }
                }
            }
            if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                Log.d(getString(R.string.MyLog), "otvet = " + otvet);
            }
        }
    }


    //Добавление записи, AsyncTask, получение данных пользовтеля
    private class MyAddItem extends AsyncTask<String, String, String> {
        /**
         * Same "null" convention as in MyItemDown: offline or failed requests leave it unchanged,
         * and parsing is skipped.
         */
        String resultToDisplay = "null";
        ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Disabled so the record cannot be sent again while this request runs; it is
            // re-enabled first thing in onPostExecute.
            menuItemDone.setEnabled(false);
            pd = new ProgressDialog(context);
            pd.setTitle(getResources().getString(R.string.f_ogidayte));
            pd.setMessage(getResources().getString(R.string.f_operload));
            pd.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String urlString = params[0]; // URL to call
            ToolPortConnect connect = new ToolPortConnect();
            // Same offline check and flag handling as in MyItemDown.
            if (!connect.isOnline()) { //проверка связи на клиенте
                goAlterDialog = true;
                return resultToDisplay;
            }
            goAlterDialog = false;
            InputStream in = null;
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(urlString);
                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                    Log.d(getString(R.string.MyLog), "url = " + url);
                }
                urlConnection = (HttpURLConnection) url
                        .openConnection();
                urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
                urlConnection.setReadTimeout(READ_TIMEOUT);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                //блок оправки данных
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("idMyEvent", "" + idMyEvent)
                        .appendQueryParameter("iPhone", iPhone)
                        .appendQueryParameter("iOdometrA", "" + iOdometrA)
                        .appendQueryParameter("iOdometrB", "" + iOdometrB)
                        .appendQueryParameter("iSumm", "" + iSumm)
                        .appendQueryParameter("iDoc", iDoc)
                        .appendQueryParameter("iComment", iComment)
                        .appendQueryParameter("iDateTime", "" + iDateTime);
                // Chooses the target. A template copy and a new record send the car id with
                // item_edit 0, and an edit sends ITEM_ID with item_edit 1. Copy wins when both
                // flags are set. For example, EDIT with ITEM_ID 42 sends item_id_car_or_id=42 and
                // item_edit=1.
                if (COPY_TO_TEMPLATE) { //копирование в шаблон
                    builder.appendQueryParameter("item_id_car_or_id", "" + myCarID);
                    builder.appendQueryParameter("item_edit", "0");
                } else if (EDIT) { //для команды отправляем принудительный id
                    if (EDIT) {
                        builder.appendQueryParameter("item_id_car_or_id", "" + ITEM_ID);
                        builder.appendQueryParameter("item_edit", "1");
                    }
                } else {    //для команды отправляем id авто
                    builder.appendQueryParameter("item_id_car_or_id", "" + myCarID);
                    builder.appendQueryParameter("item_edit", "0");
                }
                // The encoded body joins the pairs with "&". Doubles are concatenated as text, so
                // a sum of 250 goes out as iSumm=250.0.
                String query = builder.build().getEncodedQuery();

                //блок отправки данных
                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                urlConnection.connect();
                in = new BufferedInputStream(urlConnection.getInputStream());
            } catch (Exception e) {
                goAlterDialog = true;
                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                    Log.d(getString(R.string.MyLog), "Exception");
                }
            }
            if (in != null) {
                try {
                    resultToDisplay = IOUtils.toString(in, "UTF-8");
                    in.close();
                } catch (IOException e) {
                    if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                        Log.d(getString(R.string.MyLog), "IOException");
                    }

                }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            return resultToDisplay;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Re-enabled before anything else so the user can retry after any outcome.
            menuItemDone.setEnabled(true);
            if (pd.isShowing()) pd.cancel();
            if (goAlterDialog) {
                new ToolSnackbarLong(context, ll_back,
                        getString(R.string.error_connect_text),
                        R.color.md_lime_500, R.color.text_dark_primary);
            }
            if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                Log.d(getString(R.string.MyLog), "resultToDisplay = " + resultToDisplay);
            }

            int otvet = 0; //ответ логического скрипта
            // Same reply format as the download: data.error 1 means saved, and 0 brings the reason
            // in message.code.
            if (!resultToDisplay.equals("null")) {
                try {
                    JSONObject jsonObjMain = new JSONObject(result);
                    otvet = jsonObjMain.getJSONObject("data").getInt("error");
                    if (otvet == 0) {    //ошибка
                        JSONObject jsonObj = jsonObjMain.getJSONObject("message");
                        ErrorCode = jsonObj.getString("code");
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        // Устанавливаем заголовок
                        builder.setTitle(getString(R.string.f_error))
                                .setMessage(getString(R.string.f_err_save) + "\n" + ErrorCode)
                                .setCancelable(false)
                                .setNegativeButton(getString(R.string.f_app_ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    } else if (otvet == 1) { //все сработало
                        //отобразим меседж. Заполнение выполнено
                        mSnackbar = new ToolSnackbar(context, ll_back,
                                getString(R.string.f_done_save),
                                R.color.md_green_500, R.color.md_white_1000);
                        //очистка поля формы и заклады в начальной позиции
                        sv_body.scrollTo(0, 0);
                        // After a successful save, focus is dropped from every field and the body
                        // has already been scrolled to the top.
                        etNomer.clearFocus();
                        et_odomA.clearFocus();
                        et_odomB.clearFocus();
                        etSum.clearFocus();
                        etDoc.clearFocus();
                        et_comments.clearFocus();
                        // Only a new record or a template copy clears the fields; in edit mode the
                        // saved values stay on screen. The date and the selected event are left as
                        // they are in every mode.
                        if (!EDIT) {    //стираем в выключеном ЕДИТ
                            etNomer.setText("");
                            et_odomA.setText("");
                            et_odomB.setText("");
                            etSum.setText("");
                            etDoc.setText("");
                            et_comments.setText("");
                        }
                    }
                } catch (JSONException e) {
                    if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                        Log.d(getString(R.string.MyLog), "JSONException");
                    }
                    // Unlike the download task, a malformed save reply also shows a red save-error
                    // snackbar.
                    mSnackbar = new ToolSnackbar(context, ll_back,
                            getString(R.string.f_err_save),
                            R.color.md_red_500, R.color.md_white_1000);
                }
            }
            if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                Log.d(getString(R.string.MyLog), "otvet = " + otvet);
            }
        }
    }
}
