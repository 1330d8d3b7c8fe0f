/*
 * Records one car repair or service expense and sends it to the site's server. The same screen
 * also loads an existing record for editing, or copies one into a new entry. onCreate wires the
 * form, reads the current car and odometer from SharedPreferences, and reads the EDIT, ITEM_ID and
 * copy flags from the Intent. When editing or copying, it starts MyItemDown, which posts the
 * record id and fills the form from the JSON reply. The save menu item runs onDataUpload, which
 * checks and copies the inputs into the activity's i* fields. MyAddItem then posts those fields as
 * a form body and reports the server's error flag. Both tasks share the activity fields, including
 * goAlterDialog, ErrorCode and the i* values, so the last task to run decides what they hold.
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
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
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
 * Activity behind the repair-cost form. Its i* fields are the link between the form, the upload
 * body and the download reply.
 */
public class  RasRemont extends AppCompatActivity {
    Context context;
    ScrollView sv_body;
    LinearLayout ll_event_ots, ll_num_nar, ll_event, ll_event_load, ll_back;
    RadioButton rb_sam, rb_servis;
    /**
     * Preferences give the current car id, car name, the highest odometer saved so far and the
     * show-events switch. editor writes back only the odometer.
     */
    private SharedPreferences mSettings;
    SharedPreferences.Editor editor;
    Toolbar toolbar = null;
    Intent intent;
    /**
     * Form inputs. etMyEventId is not in the layout: onCreate builds it in code and hands it to
     * ToolEventLoad, and onDataUpload later reads the event id from its text.
     */
    EditText
            etOdometr,
            etJobSvoy,
            etMaterSvoe,
            etSumMat,
            etSum,
            et_comment,
            etMyEventId
           ;
    /**
     * Read from APP_SHOW_EVENT in onCreate, default true. It controls whether the event rows are
     * shown and whether ToolEventLoad is started at all.
     */
    private Boolean   SET_SHOW_EVENT = true;
    /**
     * Event id that gets sent. onDataUpload resets it to 0 and then takes etMyEventId's text when
     * that text is not empty.
     */
    int idMyEvent = 0;

    MyAddItem myAddItem;
    MyItemDown myItemDown;
    MenuItem menuItemDone;
    Spinner sp_kategor, sp_event;
    /**
     * Set by whichever task's doInBackground ran last: true means the online check failed.
     * onPostExecute reads it to pick the connection snackbar over the other errors.
     */
    Boolean goAlterDialog = false;
    /**
     * Holds message.code from the last reply whose data.error was 0, and is shown in the error
     * dialog.
     */
    String ErrorCode = "";

    TextView tv_datetime;

    LinearLayout rl_calc;
    ImageView iv_calc;
    ToolDataSet myDate;
    ToolSnackbar mSnackbar;
    /**
     * Read from APP_PREFERENCES_GLOBAL_ID_CAR with default 0. It is sent as forevCarID, and as
     * item_id_car_or_id for new records and copies.
     */
    int myCarID = 0;                // id выбранного автомобиля
    Boolean EDIT = false;           // Флаг редактирования
    int ITEM_ID = 0;

    ProgressBar pb_event;
    /**
     * Record time in whole seconds: the calendar's milliseconds divided by 1000 on upload, and
     * multiplied back by 1000L on download.
     */
    int iDateTime = 0;
    /**
     * Both timeouts are in milliseconds, so 300000 ms gives 300 seconds, or five minutes, for
     * connecting and for reading.
     */
    private static final int READ_TIMEOUT = 300000;
    private static final int CONNECT_TIMEOUT = 300000;
    /**
     * strUrl takes the save posts from MyAddItem, and strUrlDown takes the single-record load
     * posts from MyItemDown.
     */
    String strUrl = ToolVars.SITE_URL + "/php/m/ver-45/cos_remont_add";
    String strUrlDown = ToolVars.SITE_URL + "/php/m/ver-45/cos_remont_down";
    /**
     * Spinner position of sp_kategor, stored and sent as the category itself. Reordering the
     * spinner entries changes what a saved number means.
     */
    int iCategory = 0;
    double iOdometr = 0;
    String iZapTchasti = "";
    String iRaboti = "";
    double iSumZapTchasti = 0;
    double iSumm = 0;
    String iServiceName = "";
    String iServiceAddress = "";
    String iServiceNumNaryad = "";
    AutoCompleteTextView etServiceName,etServiceAddress,etServiceNaryd;
    String iComment = "";
    /**
     * Passed to every ToolAutoTextLoad call along with a field index: 0 for name, 1 for address, 2
     * for order number.
     */
    private static final int CATEGORY_IT = 206;
    /**
     * Who did the work: 0 when rb_sam is checked, 1 when rb_servis is checked. Both the upload and
     * the restore of the radio buttons use these two values.
     */
    int iServisON = 0;
    /**
     * Intent flag for copying a record into a new entry. When it is set, the upload always sends
     * item_edit=0 even if EDIT is also true, and the loaded record's date is not used.
     */
    private Boolean COPY_TO_TEMPLATE = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views must be looked up only after setContentView. Every findViewById below depends on
        // the layout ras_remont being set first.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ras_remont);

        sp_kategor = (Spinner) findViewById(R.id.sp_kategor);
        etOdometr = (EditText) findViewById(R.id.etOdometr);
        etMaterSvoe = (EditText) findViewById(R.id.etMaterSvoe);
        etJobSvoy = (EditText) findViewById(R.id.etJobSvoy);
        etSumMat = (EditText) findViewById(R.id.etSumMat);
        etSum = (EditText) findViewById(R.id.etSum);

        etServiceName = (AutoCompleteTextView) findViewById(R.id.etServiceName);
        etServiceAddress = (AutoCompleteTextView)findViewById(R.id.etServiceAddress);
        etServiceNaryd = (AutoCompleteTextView)findViewById(R.id.etServiceNaryd);

        et_comment = (EditText) findViewById(R.id.et_comment);
        sv_body = (ScrollView) findViewById(R.id.sv_body);
        rb_sam = (RadioButton) findViewById(R.id.rb_sam);
        rb_servis = (RadioButton) findViewById(R.id.rb_servis);
        ll_num_nar = (LinearLayout) findViewById(R.id.ll_num_nar);
        rl_calc = (LinearLayout) findViewById(R.id.rl_calc);
        iv_calc = (ImageView) findViewById(R.id.iv_calc);

        // Each of the three service fields starts a suggestion lookup when its text becomes
        // exactly one character long. For example, typing "A" fires it and "Ab" does not, while
        // deleting back to "A" fires it again.
        etServiceName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                if (etServiceName.getText().length() == 1) {
                    // context is assigned further down in onCreate, but this runs only when the
                    // user types, which is after onCreate has finished.
                    new ToolAutoTextLoad(context, etServiceName, etServiceName.getText().toString(), CATEGORY_IT, 0).execute();
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        etServiceAddress.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                if (etServiceAddress.getText().length() == 1) {
                    new ToolAutoTextLoad(context, etServiceAddress, etServiceAddress.getText().toString(), CATEGORY_IT, 1).execute();
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        etServiceNaryd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                if (etServiceNaryd.getText().length() == 1) {
                    new ToolAutoTextLoad(context, etServiceNaryd, etServiceNaryd.getText().toString(), CATEGORY_IT, 2).execute();
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Intent для покдлючения с активити
        intent = getIntent();

        // SharedPreferences подключаем
        mSettings = getSharedPreferences(getString(R.string.APP_PREFERENCES), Context.MODE_PRIVATE);
        // Shared editor, later used only in MyAddItem.onPostExecute to raise the stored odometer.
        editor = mSettings.edit();

        // ID текущего автомобиля
        myCarID = mSettings.getInt(getString(R.string.APP_PREFERENCES_GLOBAL_ID_CAR), 0);
        ll_back = (LinearLayout) findViewById(R.id.ll_back);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setBackgroundColor(0xfff44336);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Контекст для вложенных классов
        this.context = this;

        // Подзаголовок - имя машины
        getSupportActionBar().setSubtitle(mSettings.getString(
                getString(R.string.APP_PREFERENCES_CAR_NAME),""));
        // Калькулятор
        new ToolCalculator(context, rl_calc, etSum, iv_calc);
        // Prefills the highest saved odometer as float text, so 12345 shows as "12345.0".
        // Double.parseDouble in onDataUpload accepts that form.
        etOdometr.setText(mSettings.getFloat(getString(R.string.APP_PREFERENCES_GLOBAL_ODOMETR), 0) + "");

        // Проверка вызова
        if (intent!=null) {
            // Missing extras fall back to a new record: EDIT false, ITEM_ID 0, copy false.
            EDIT = intent.getBooleanExtra(getString(R.string.PUTEXTRA_EDIT), false);
            ITEM_ID = intent.getIntExtra(getString(R.string.PUTEXTRA_ID), 0);
            COPY_TO_TEMPLATE = intent.getBooleanExtra(getString(R.string.PUTEXTRA_COPY), false);
        }

        // Показывать ли события или нет
        SET_SHOW_EVENT = mSettings.getBoolean(getString(R.string.APP_SHOW_EVENT), true);
        ll_event_ots = (LinearLayout) findViewById(R.id.ll_event_ots);
        ll_event = (LinearLayout) findViewById(R.id.ll_event);
        pb_event = (ProgressBar) findViewById(R.id.pb_event);
        ll_event_load = (LinearLayout) findViewById(R.id.ll_event_load);
        sp_event = (Spinner) findViewById(R.id.sp_event);
        // Hidden holder for the selected event id. ToolEventLoad receives it, and onDataUpload
        // parses its text, with empty text meaning no event (0).
        etMyEventId = new EditText(context);

        if (SET_SHOW_EVENT) {
            ll_event_ots.setVisibility(View.VISIBLE);
            ll_event.setVisibility(View.VISIBLE);
            // For edit and copy, the event list is not loaded here. MyItemDown loads it once the
            // record's idMyEvent is known, so the stored event can be passed in.
            if (!EDIT && !COPY_TO_TEMPLATE)
                new ToolEventLoad(context, etMyEventId, pb_event, ll_event_load, sp_event, 0);
        } else {
            ll_event_ots.setVisibility(View.GONE);
            ll_event.setVisibility(View.GONE);
        }
        if(EDIT)
            getSupportActionBar().setTitle(getResources().getString(R.string.f_plan_edit).toString());

        // при запуске программы на экране будет текущая дата
        tv_datetime = (TextView) findViewById(R.id.tv_datetime);
        // myDate owns the calendar (dateAndTime) that onDataUpload converts to seconds.
        // setInitialDateTime fills tv_datetime with the current time, which stays for new records
        // and copies.
        myDate = new ToolDataSet(context, tv_datetime);
        myDate.setInitialDateTime();

        sp_kategor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The raw position is saved, so the first entry is category 0.
                iCategory = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Only the radio button that becomes checked acts: it sets iServisON and shows or hides
        // the work-order row. The one being unchecked does nothing.
        rb_sam.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    iServisON = 0;
                    ll_num_nar.setVisibility(View.GONE);
                }
            }
        });
        rb_servis.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    iServisON = 1;
                    ll_num_nar.setVisibility(View.VISIBLE);
                }
            }
        });


        // Editing fetches the record with ITEM_ID, and its reply overwrites the prefilled odometer
        // and the form fields.
        if (EDIT) {
            myItemDown = new MyItemDown();
            myItemDown.execute(strUrlDown);
        }
        // Copying fetches the same record through the same task. It only sets the title
        // differently, and the date is handled in onPostExecute.
        if(COPY_TO_TEMPLATE) {
            getSupportActionBar().setTitle(getResources().getString(R.string.f_pattern).toString());
            myItemDown = new MyItemDown();
            myItemDown.execute(strUrlDown);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // добавляем пункты меню
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Hides the keyboard before any menu action, so the snackbars and dialogs that follow are
        // not hidden behind it.
        InputMethodManager mgr = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null) {
            mgr.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }

        // Обработка нажатия на кнопкой меню
        switch (item.getItemId()) {
            // кнопка приложения(логотип)
            case android.R.id.home: {
                // Up/home closes the screen without saving.
                finish();
            }
            return true;

            // Дата и время
            case R.id.menu_date: {
                // The time is set before the date, in the same order as otTimeSet, which the
                // layout can use for taps on the date row.
                myDate.setTime();
                myDate.setDate();
                return true;
            }

            // Изминения сохранить
            case R.id.menu_done: {
                // MyAddItem.onPreExecute disables this item and onPostExecute enables it again. It
                // must be stored before onDataUpload starts the task, or those calls would have no
                // item to act on.
                menuItemDone = item;
                onDataUpload();
                return true;
            }

            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    public void otTimeSet(View v){
        myDate.setTime();
        myDate.setDate();
    }

    /**
     * Выгрузка данных
     */
    void onDataUpload() {
        // проверка запол.полей
        if (etOdometr.getText().length()==0) {
            // Odometer and total sum are required, and each missing one stops the save with its
            // own red snackbar before any parsing.
            mSnackbar = new ToolSnackbar(context, ll_back,
                    getString(R.string.errornonodom), R.color.md_red_500,
                    R.color.md_white_1000);
            return;
        }

        if (etSum.getText().length() == 0) {
            mSnackbar = new ToolSnackbar(context, ll_back,
                    getString(R.string.fuel_err_summ_non), R.color.md_red_500,
                    R.color.md_white_1000);
            return;
        }
        // The parts sum is optional, and empty means 0. The odometer and total were required
        // above. Text that Double.parseDouble cannot read, such as a lone ".", stops the save
        // with an error snackbar.
        try {
        // Everything below the try sets the i* fields that MyAddItem's background thread will
        // send. They must all be filled before execute is called.
        if (etSumMat.getText().length() == 0) iSumZapTchasti = 0;
        else iSumZapTchasti = Double.parseDouble(etSumMat.getText().toString());

        // заполнение переменных
        iOdometr = Double.parseDouble(etOdometr.getText().toString());
        iZapTchasti = etMaterSvoe.getText().toString();

        iRaboti = etJobSvoy.getText().toString();
        iSumm = Double.parseDouble(etSum.getText().toString());
        } catch (NumberFormatException e) {
            mSnackbar = new ToolSnackbar(context, ll_back,
                    getString(R.string.f_error), R.color.md_red_500,
                    R.color.md_white_1000);
            return;
        }
        iServiceName = etServiceName.getText().toString();
        iServiceAddress = etServiceAddress.getText().toString();
        iServiceNumNaryad = etServiceNaryd.getText().toString();
        iComment = et_comment.getText().toString();
        // Milliseconds down to seconds, so 1,500,000,000,123 ms becomes 1,500,000,000. The cast to
        // int keeps the value within int range.
        iDateTime = (int) (myDate.dateAndTime.getTimeInMillis() / 1000);
        idMyEvent = 0;
        // Empty event text means no event, sent as 0. Otherwise the text filled in by
        // ToolEventLoad is parsed as the id.
        if(etMyEventId.getText().length() != 0) idMyEvent=Integer.parseInt(etMyEventId.getText().toString());
        // Creates a new task object for each save, because one AsyncTask instance can run only
        // once.
        myAddItem = new MyAddItem();
        myAddItem.execute(strUrl);
    }

    /**
     * Save task. It checks that the device is online, posts the i* fields as a UTF-8 form body to
     * strUrl, and turns the reply's data.error into a dialog, or into a success message and a form
     * reset.
     */
    private class MyAddItem extends AsyncTask<String, String, String> {

        /**
         * Literal text "null" marks that no reply was read. It stays so when the device is
         * offline, when the connection fails, or when reading fails.
         */
        String resultToDisplay = "null";
        ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Disabling the save item while the request runs keeps repeated taps from starting a
            // second upload.
            menuItemDone.setEnabled(false);
            pd = new ProgressDialog(context);
            pd.setTitle(getResources().getString(R.string.f_ogidayte));
            pd.setMessage(getResources().getString(R.string.f_operload));
            pd.show();
        }

        @Override
        protected String doInBackground(String... params) {

            String urlString = params[0];
            // Offline check result is kept in the activity's goAlterDialog for onPostExecute, and
            // the task returns "null" without connecting.
            if (!new ToolPortConnect().isOnline()){
                // Нет подключения к сети
                goAlterDialog = true;
                return resultToDisplay;
            }else goAlterDialog = false;
            InputStream in = null;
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
                // Builds the form body. getEncodedQuery turns it into the form
                // "idMyEvent=0&forevCarID=3&iCategory=2&..." with values percent-encoded, and
                // doubles go out in Java form, such as "1500.0".
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("idMyEvent", idMyEvent + "")
                        .appendQueryParameter("forevCarID", myCarID + "")
                        .appendQueryParameter("iCategory", iCategory + "")
                        .appendQueryParameter("iOdometr", iOdometr + "")
                        .appendQueryParameter("iZapTchasti", iZapTchasti + "")
                        .appendQueryParameter("iRaboti", iRaboti + "")
                        .appendQueryParameter("iSumZapTchasti", iSumZapTchasti + "")
                        .appendQueryParameter("iSumm", iSumm + "")
                        .appendQueryParameter("iServiceName", iServiceName + "")
                        .appendQueryParameter("iServiceAddress", iServiceAddress + "")
                        .appendQueryParameter("iServiceNumNaryad", iServiceNumNaryad + "")
                        .appendQueryParameter("iComment", iComment + "")
                        .appendQueryParameter("iDateTime", iDateTime + "")
                        .appendQueryParameter("iServisON", iServisON + "");
                // A new record or a copy sends the car id with item_edit=0. Editing sends the
                // record's ITEM_ID with item_edit=1, so the server gets one id field whose meaning
                // depends on item_edit.
                if(COPY_TO_TEMPLATE || !EDIT) {
                    builder.appendQueryParameter("item_id_car_or_id", myCarID + "");
                    builder.appendQueryParameter("item_edit", "0");
                }else if(EDIT) {
                    builder.appendQueryParameter("item_id_car_or_id", ITEM_ID + "");
                    builder.appendQueryParameter("item_edit", "1");
                }

                String query = builder.build().getEncodedQuery();
                // Writing the body to the output stream sends the request. connect() after that
                // has no further effect, and getInputStream then waits for the reply.
                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                connection.connect();
                in = new BufferedInputStream(connection.getInputStream());

            } catch (Exception e) {
                // Any failure here, including a bad URL, a timeout or an error HTTP status, leaves
                // in null, so the result stays "null" and onPostExecute shows a save error.
                if (getResources().getBoolean(R.bool.LOG_VIEW))
                    Log.d(getString(R.string.MyLog), "Exception");
            }
            if (in != null) {

                try {
                    // Reads the whole reply as UTF-8. If reading fails, resultToDisplay keeps
                    // "null", because it is assigned only after toString returns.
                    resultToDisplay = IOUtils.toString(in, "UTF-8");
                    in.close();
                } catch (IOException e) {
                    IOUtils.closeQuietly(in);
                    if (getResources().getBoolean(R.bool.LOG_VIEW))
                        Log.d(getString(R.string.MyLog), "IOException");
                }
            }
            // Disconnects in every case where a connection was opened, whether or not a reply was
            // read.
            if (connection != null) connection.disconnect();
            return resultToDisplay;
        }
        @Override
        protected void onPostExecute(String otvet) {
            // otvet is the same string as resultToDisplay, since doInBackground returns that
            // field.
            super.onPostExecute(otvet);

            // Нет подключения к сети
            if(goAlterDialog)
                new ToolSnackbarLong(context, ll_back, getString(R.string.error_connect_text), R.color.md_lime_500, R.color.text_dark_primary);
            else if (resultToDisplay.equals("null"))
                mSnackbar = new ToolSnackbar(context, ll_back,
                        getString(R.string.f_err_save), R.color.md_red_500,
                        R.color.md_white_1000);

            // Runs whatever the outcome, so the save item is enabled again and the dialog closes
            // after errors too.
            menuItemDone.setEnabled(true);
            if (pd.isShowing()) pd.cancel();

            if (getResources().getBoolean(R.bool.LOG_VIEW))
                Log.d(getString(R.string.MyLog), "resultToDisplay = " + resultToDisplay);
            JSONObject dataJsonObj, message, massiv = null;
            int error = 0;

            // Expected reply is an object with data.error. A value of 0 also carries message.code,
            // and 1 means the save worked. Any other value shows nothing, and missing keys or
            // non-JSON text show a save-error snackbar.
            if (!resultToDisplay.equals("null")) {
                try {
                    massiv = new JSONObject(otvet);
                    dataJsonObj = massiv.getJSONObject("data");
                    error = dataJsonObj.getInt("error");

                    if (error == 0) {
                        // Алерт - ошибка выгрузки

                        message = massiv.getJSONObject("message");
                        // The server's code is added to the generic save-error text so the user
                        // can see why it failed.
                        ErrorCode = message.getString("code");

                        AlertDialog.Builder adb = new AlertDialog.Builder(context);
                        adb.setTitle(getString(R.string.f_error))
                                .setMessage(getString(R.string.f_err_save) + "\n" + ErrorCode).setCancelable(false)
                                .setNegativeButton(getString(R.string.f_app_ok),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        }
                                );
                        adb.create().show();
                    } else if (error == 1) {
                        // Success: this confirms the save, scrolls to the top and clears focus
                        // from every input, so no field keeps the cursor.
                        mSnackbar = new ToolSnackbar(context, ll_back,
                                 getString(R.string.save_done), R.color.md_green_500,
                                R.color.md_white_1000);
                        sv_body.scrollTo(0,0);

                        et_comment.clearFocus();
                        etServiceNaryd.clearFocus();
                        etSum.clearFocus();
                        etSumMat.clearFocus();
                        etJobSvoy.clearFocus();
                        etMaterSvoe.clearFocus();
                        etOdometr.clearFocus();
                        etServiceName.clearFocus();
                        etServiceAddress.clearFocus();

                        // Если одометр больше сохраненного значения сохраняем в переменную
                        if(iOdometr > mSettings.getFloat(getString(R.string.APP_PREFERENCES_GLOBAL_ODOMETR), 0)) {
                            // The stored odometer only grows. With 12000 saved, entering 12500
                            // stores 12500, while entering 11000 leaves 12000.
                            editor.putFloat(getString(R.string.APP_PREFERENCES_GLOBAL_ODOMETR), (float) iOdometr);
                            editor.apply();
                        }

                        // очистка полей
                        if(!EDIT) {
                            // A new record or a copy resets the form for the next entry. The
                            // odometer is refilled from preferences, so after saving 11000 over a
                            // stored 12000 the field shows "12000.0". Editing keeps the values on
                            // screen.
                            etServiceName.setText("");
                            etServiceAddress.setText("");
                            et_comment.setText("");
                            etServiceNaryd.setText("");
                            etSum.setText("");
                            etSumMat.setText("");
                            etJobSvoy.setText("");
                            etMaterSvoe.setText("");
                            etOdometr.setText(mSettings.getFloat(getString(R.string.APP_PREFERENCES_GLOBAL_ODOMETR), 0) + "");
                        }
                    }
                } catch (JSONException e) {
                    mSnackbar = new ToolSnackbar(context, ll_back,
                            getString(R.string.f_err_save), R.color.md_red_500,
                            R.color.md_white_1000);
                    if (getResources().getBoolean(R.bool.LOG_VIEW))
                        Log.d(getString(R.string.MyLog), "JSONException");
                }
            }
            if (getResources().getBoolean(R.bool.LOG_VIEW))
                Log.d(getString(R.string.MyLog), "otvet = " + error);


        }
    }
    /**
     * Load task for edit and copy. It posts ITEM_ID as id_item to strUrlDown, and when data.error
     * is 1 it writes the reply's item into the i* fields and the form.
     */
    private class MyItemDown extends AsyncTask<String, String, String> {

        String resultToDisplay = "null";
        ProgressDialog pd;
        /**
         * The save item is not touched here, so it stays enabled while the record is loading.
         */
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

            String urlString = params[0];
            // Same offline handling as MyAddItem. It shares goAlterDialog with that task, so
            // whichever runs last sets it.
            if (!new ToolPortConnect().isOnline()){
                // Нет подключения к сети
                goAlterDialog = true;
                return resultToDisplay;
            }else goAlterDialog = false;
            InputStream in = null;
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
                // The body carries only the record id, for example "id_item=57".
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("id_item", ITEM_ID + "");
                String query = builder.build().getEncodedQuery();
                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                connection.connect();
                in = new BufferedInputStream(connection.getInputStream());

            } catch (Exception e) {
                if (getResources().getBoolean(R.bool.LOG_VIEW))
                    Log.d(getString(R.string.MyLog), "Exception");
            }
            if (in != null) {

                try {
                    resultToDisplay = IOUtils.toString(in, "UTF-8");
                    in.close();
                } catch (IOException e) {
                    IOUtils.closeQuietly(in);
                    if (getResources().getBoolean(R.bool.LOG_VIEW))
                        Log.d(getString(R.string.MyLog), "IOException");
                }
            }
            if (connection != null) connection.disconnect();
            return resultToDisplay;
        }
        @Override
        protected void onPostExecute(String otvet) {
            // Offline shows the connection snackbar. A missing reply shows a modal load-error
            // dialog, which needs OK to close it.
            super.onPostExecute(otvet);

            // Нет подключения к сети
            if(goAlterDialog)
                new ToolSnackbarLong(context, ll_back, getString(R.string.error_connect_text), R.color.md_lime_500, R.color.text_dark_primary);
            else if (resultToDisplay.equals("null")) {
                AlertDialog.Builder adbErr = new AlertDialog.Builder(context);
                adbErr.setTitle(getString(R.string.f_error))
                        .setMessage(getString(R.string.f_err_down)).setCancelable(false)
                        .setNegativeButton(getString(R.string.f_app_ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                }
                        );
                adbErr.create().show();
            }

            if (pd.isShowing()) pd.cancel();
            if (getResources().getBoolean(R.bool.LOG_VIEW))
                Log.d(getString(R.string.MyLog), "resultToDisplay = " + resultToDisplay);

            // Reply uses the same data.error and message.code layout as the save task, plus an
            // item object holding the record fields.
            JSONObject rootJsonObj, dataJsonObj, message, jsonItem = null;
            int error = 0;

            if (!resultToDisplay.equals("null")) {
                try {
                    rootJsonObj = new JSONObject(otvet);
                    dataJsonObj = rootJsonObj.getJSONObject("data");
                    error = dataJsonObj.getInt("error");
                    // As in the save task, error 0 is the failure case, and its code is added to
                    // the load-error text.
                    if (error == 0) {
                        // Алерт - ошибка загрузки
                        message = rootJsonObj.getJSONObject("message");
                        ErrorCode = message.getString("code");

                        AlertDialog.Builder adb = new AlertDialog.Builder(context);
                        adb.setTitle(getString(R.string.f_error))
                                .setMessage(getString(R.string.f_err_down) + "\n" + ErrorCode).setCancelable(false)
                                .setNegativeButton(getString(R.string.f_app_ok),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        }
                                );
                        adb.create().show();
                    } else if (error == 1) {
                        // Every key below is read with a getter that throws when the key is
                        // missing. A missing key jumps to the JSONException handler, which only
                        // logs, so the form is left unchanged, except for the date when it was
                        // already set.
                        jsonItem = rootJsonObj.getJSONObject("item");

                        /** Дату записи берём, только если не копируем в шаблон */
                        if(!COPY_TO_TEMPLATE) {
                            iDateTime = jsonItem.getInt("iDateTime");
                            // The 1000L multiplier makes the arithmetic long. 1,500,000,000
                            // seconds times 1000 is too large for an int, whose limit is about
                            // 2.147 billion, but fits in a long. The same millisecond value is put
                            // into myDate so that a later save sends it back.
                            tv_datetime.setText(DateUtils.formatDateTime(context, iDateTime * 1000L, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));
                            myDate.dateAndTime.setTimeInMillis(iDateTime * 1000L);
                        }
                        iCategory = jsonItem.getInt("iCategory");
                        iOdometr = jsonItem.getDouble("iOdometr");
                        iZapTchasti = jsonItem.getString("iZapTchasti");
                        iRaboti = jsonItem.getString("iRaboti");
                        iSumZapTchasti = jsonItem.getDouble("iSumZapTchasti");
                        iSumm = jsonItem.getDouble("iSumm");
                        iServiceName = jsonItem.getString("iServiceName");
                        iServiceAddress = jsonItem.getString("iServiceAddress");
                        iServiceNumNaryad = jsonItem.getString("iServiceNumNaryad");
                        iComment = jsonItem.getString("iComment");
                        iServisON = jsonItem.getInt("iServisON");
                        idMyEvent = jsonItem.getInt("idMyEvent");
                        // The event list is loaded only now, with the stored idMyEvent passed in,
                        // which is why onCreate skipped it for edit and copy.
                        if (SET_SHOW_EVENT)
                            new ToolEventLoad(context, etMyEventId, pb_event, ll_event_load, sp_event, idMyEvent);
                        // Setting the spinner position also fires its listener, which writes the
                        // same position back to iCategory.
                        sp_kategor.setSelection(iCategory);
                        // Only 0 and 1 change the radio buttons and the work-order row. Any other
                        // stored value leaves them as the layout set them.
                        if (iServisON==0) {
                            rb_servis.setChecked(false);
                            rb_sam.setChecked(true);
                            ll_num_nar.setVisibility(View.GONE);
                        } else if (iServisON==1) {
                            rb_sam.setChecked(false);
                            rb_servis.setChecked(true);
                            ll_num_nar.setVisibility(View.VISIBLE);
                        }
                        // Numbers are shown as Java double text, so 1500 becomes "1500.0" and the
                        // odometer 12345 becomes "12345.0". onDataUpload parses that form back.
                        etOdometr.setText(iOdometr + "");
                        etMaterSvoe.setText(iZapTchasti);
                        etJobSvoy.setText(iRaboti);
                        etSumMat.setText(iSumZapTchasti + "");
                        etSum.setText(iSumm + "");
                        etServiceName.setText(iServiceName);
                        etServiceAddress.setText(iServiceAddress);
                        etServiceNaryd.setText(iServiceNumNaryad);
                        et_comment.setText(iComment);
                    }
                } catch (JSONException e) {
                    // Reply text that cannot be parsed, or that lacks a key, is only logged here,
                    // with no dialog, unlike the save task, which shows a snackbar.
                    if (getResources().getBoolean(R.bool.LOG_VIEW))
                        Log.d(getString(R.string.MyLog), "JSONException");
                }
            }
            // error keeps 0 when parsing failed or did not run, so the log shows the same value
            // for those cases as for a server-side failure.
            if (getResources().getBoolean(R.bool.LOG_VIEW))
                Log.d(getString(R.string.MyLog), "otvet = " + error);

        }
    }
}
