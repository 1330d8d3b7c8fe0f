/*
 * Shows a form for one record (phone number, two odometer readings, a period in days, a sum, a
 * document text, a comment, a date-time and an optional event id) and saves it to a server by HTTP
 * POST. In edit or copy mode, onCreate first starts MyItemDown, which fetches a stored record by
 * ITEM_ID and fills the form from the JSON reply. Saving goes from the menu through onDataUpload,
 * which checks and parses the inputs into the i* fields, and then through MyAddItem, which posts
 * those fields and reads the reply. The tasks share the activity fields: the i* values, idMyEvent,
 * EDIT, COPY_TO_TEMPLATE, and the goAlterDialog flag that doInBackground sets and onPostExecute
 * reads.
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
import android.provider.ContactsContract.CommonDataKinds.Phone;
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
 * Both inner AsyncTask classes are non-static, so they read and write this activity's fields
 * directly, from the worker thread as well as the UI thread.
 */
public class DohArenda extends AppCompatActivity {
    /**
     * Таймауты соединения
     */
    private static final int CONNECT_TIMEOUT = 300000;
    /**
     * Both values are in milliseconds for HttpURLConnection. 300000 ms is 300 s, so a stalled
     * connect or read can keep the progress dialog open for up to five minutes at each stage.
     */
    private static final int READ_TIMEOUT = 300000;

    /**
     * Holds the activity itself and is passed to the helper tools, dialogs and snackbars created
     * in the task callbacks.
     */
    Context context;

    // Preferences
    private SharedPreferences mSettings;
    SharedPreferences.Editor editor;

    Intent intent;
    /**
     * Set only in onOptionsItemSelected before onDataUpload runs. MyAddItem disables and
     * re-enables it, so a save must start from the menu, or this field is still null.
     */
    MenuItem menuItemDone;
    ToolSnackbar mSnackbar;

    // create views
    LinearLayout ll_back, rl_calc, ll_event, ll_event_load, ll_event_ots;
    ProgressBar pb_event;
    ScrollView sv_body;
    ImageView iv_calc;
    AutoCompleteTextView etDoc;
    /**
     * etMyEventId is built in code rather than taken from the layout. onDataUpload reads the event
     * id from its text, and empty text means event 0.
     */
    EditText etNomer, etOdomA, etOdomB, etNotifDay, etSum, et_comments, etMyEventId;
    TextView tv_datetime;
    Spinner sp_event;
    /**
     * Read from preferences in onCreate. When false, the event views are hidden and ToolEventLoad
     * is never created.
     */
    private Boolean SET_SHOW_EVENT = true;

    ToolDataSet myDate;
    MyAddItem myAddItem;
    MyItemDown myItemDown;

    /**
     * The event id sent with a save. onDataUpload resets it to 0 on each attempt unless
     * etMyEventId has text, and MyItemDown sets it from the server reply.
     */
    int idMyEvent = 0;

    Toolbar toolbar = null;
    String ErrorCode = "";
    /**
     * Read from preferences, and 0 when none is stored. It is sent as item_id_car_or_id for new
     * and copied records.
     */
    int myCarID = 0;
    Boolean EDIT = false;
    /**
     * Id of the stored record. It is sent as id_item on download, and as item_id_car_or_id on an
     * edit save.
     */
    int ITEM_ID = 0;
    /**
     * Unix time in seconds, truncated to int, taken from myDate when saving or read from the
     * server when editing.
     */
    int iDateTime = 0;

    /**
     * The first URL receives saves; the second returns one stored record. Both are built on
     * ToolVars.SITE_URL.
     */
    String strUrl = ToolVars.SITE_URL + "/php/m/ver-45/inc_arenda_add", strUrlDown = ToolVars.SITE_URL + "/php/m/ver-45/inc_arenda_down";
    /**
     * Set to true in doInBackground when ToolPortConnect reports offline, and false otherwise.
     * onPostExecute then shows the connection snackbar instead of an error.
     */
    Boolean goAlterDialog = false;

    /**
     * Для загрузки данных
     */
    String iPhone = "";
    /**
     * These fields carry values between the form and the tasks. onDataUpload or MyItemDown fills
     * them, and MyAddItem.doInBackground reads them when building the POST body.
     */
    double iOdometrA = 0.00;
    double iOdometrB = 0.00;
    int iPeriodDay = 0;
    double iSumm = 0.00;
    String iDoc = "";
    String iComment = "";

    /**
     * Category code passed to ToolAutoTextLoad for the document autocomplete.
     */
    private static final int CATEGORY_IT = 102;
    /**
     * Copy mode loads an existing record but saves it as a new one under myCarID, keeping the
     * current date instead of the stored one.
     */
    private Boolean COPY_TO_TEMPLATE = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.doh_arenda);
        context = this;

        etNomer = (EditText) findViewById(R.id.etNomer);
        etOdomA = (EditText) findViewById(R.id.etOdomA);
        etOdomB = (EditText) findViewById(R.id.etOdomB);
        etNotifDay = (EditText) findViewById(R.id.etNotifDay);
        etSum = (EditText) findViewById(R.id.etSum);
        etDoc = (AutoCompleteTextView) findViewById(R.id.etDoc);
        et_comments = (EditText) findViewById(R.id.et_comment);
        sv_body = (ScrollView) findViewById(R.id.sv_body);
        rl_calc = (LinearLayout) findViewById(R.id.rl_calc);
        iv_calc = (ImageView) findViewById(R.id.iv_calc);

        etDoc.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires only when the text is exactly one character long. Typing "a" starts one
                // lookup, while "ab" starts none; deleting back to one character starts another.
                if (etDoc.getText().length() == 1) {
                    new ToolAutoTextLoad(context, etDoc, etDoc.getText().toString(), CATEGORY_IT, 0).execute();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        intent = getIntent();
        // Preferences
        mSettings = getSharedPreferences(getString(R.string.APP_PREFERENCES), Context.MODE_PRIVATE);
        editor = mSettings.edit();

        // myCarID is read before the extras are parsed, because copy and new saves both need it.
        myCarID = mSettings.getInt(getString(R.string.APP_PREFERENCES_GLOBAL_ID_CAR), 0);

        ll_back = (LinearLayout) findViewById(R.id.ll_back);
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setBackgroundColor(0xFF4CAF50);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setSubtitle(mSettings.getString(getString(R.string.APP_PREFERENCES_CAR_NAME), ""));

        // Built with rl_calc, etSum and iv_calc; the reference to it is not kept.
        new ToolCalculator(context, rl_calc, etSum, iv_calc);

        // Missing extras fall back to false and 0, which gives the plain add mode.
        if (intent != null) {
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
            // Only new records load the event list here, with id 0. In edit or copy mode,
            // MyItemDown creates ToolEventLoad after the download with the stored idMyEvent.
            if (!EDIT && !COPY_TO_TEMPLATE) {
                new ToolEventLoad(context, etMyEventId, pb_event, ll_event_load, sp_event, 0);
            }
        } else {
            ll_event_ots.setVisibility(View.GONE);
            ll_event.setVisibility(View.GONE);
        }

        tv_datetime = (TextView) findViewById(R.id.tv_datetime);
        myDate = new ToolDataSet(context, tv_datetime);
        // Starts the form at the initial date-time from ToolDataSet. An edit download later
        // replaces it, but a copy download keeps it.
        myDate.setInitialDateTime();

        // If the intent sets both EDIT and COPY_TO_TEMPLATE, two downloads run, and the copy
        // title, set last, stays.
        if (EDIT) {
            getSupportActionBar().setTitle(getResources().getString(R.string.f_plan_edit).toString());
            myItemDown = new MyItemDown();
            myItemDown.execute(strUrlDown);
        }
        if (COPY_TO_TEMPLATE) {
            getSupportActionBar().setTitle(getResources().getString(R.string.f_pattern).toString());
            myItemDown = new MyItemDown();
            myItemDown.execute(strUrlDown);
        }
    }

    /**
     * Функции контакта
     */
    public void onMyBook(View v) {
        // адресная книга выбор номера
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        // Limits the picker to phone entries, so the returned row can give Phone.NUMBER.
        intent.setType(Phone.CONTENT_TYPE);
        startActivityForResult(intent, 1);
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        // Request code 1 matches the one used in onMyBook. Cancelled picks skip everything.
        if (reqCode == 1) {
            if (resultCode == RESULT_OK) {
                Uri contactData = data.getData();

                Cursor c = getContentResolver().query(contactData, null,
                        null, null, null);

                // Every row writes etNomer, so if the cursor holds several rows, the last number
                // wins.
                if (c.getCount() > 0) {
                    while (c.moveToNext()) {
                        c.getString(c.getColumnIndex
                                (ContactsContract.Contacts._ID));
                        String contactDisplayName = c.getString
                                (c.getColumnIndex(ContactsContract.
                                        Contacts.DISPLAY_NAME));

                        if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                            Log.d("MyLogs", contactDisplayName);
                        }
                        // HAS_PHONE_NUMBER comes back as text and is parsed. A value of 0 leaves
                        // etNomer unchanged.
                        int phoneCount = Integer.parseInt(c.getString(
                                c.getColumnIndex(ContactsContract.
                                        Contacts.HAS_PHONE_NUMBER)));

                        if (phoneCount > 0) {
                            String contactPhoneNum = c.getString(c.getColumnIndex
                                    (Phone.NUMBER));
                            if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                Log.d("MyLogs", contactPhoneNum);
                            }

                            etNomer.setText("" + contactPhoneNum);
                        }
                    }
                }
                // The cursor is closed only after the loop, on the result-OK path.
                c.close();
            }
        }
    }

    /**
     * Стандартный обработчик
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // работа с software клавиатурой
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard before any menu action, so the snackbars and dialogs that follow
        // are not hidden by it.
        if (getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        switch (item.getItemId()) {
            case R.id.menu_done:
                // Stores the item so MyAddItem can disable it while a save is running.
                menuItemDone = item;
                onDataUpload();
                return true;
            case R.id.menu_date:
                // Устанавливаем дату, время
                myDate.setTime();
                myDate.setDate();
                return true;
            case android.R.id.home: {
                finish();
                return true;
            }
            default:
                // вызываем медод суперкласса для обработки выбора
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Обработчики
     */
    public void otTimeSet(View v) {
        myDate.setTime();
        myDate.setDate();
    }

    /**
     * Методы для приема и отправки данных
     */
    void onDataUpload() {
        // The checks run in order: period first, then sum. Both odometers and every text field may
        // be empty.
        if (etNotifDay.getText().length() == 0) {
            mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.err_arenda_period), R.color.md_red_500, R.color.md_white_1000);
        } else {
            if (etSum.getText().length() == 0) {
                mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.fuel_err_summ_non), R.color.md_red_500, R.color.md_white_1000);
            } else {
                iPhone = etNomer.getText().toString();
                try {
                    if (etOdomA.getText().length() != 0) {
                        iOdometrA = Double.parseDouble(etOdomA.getText().toString());
                    } else {
                        // An empty first odometer takes the stored global odometer float (default
                        // 0). An empty second odometer is sent as 0.0.
                        iOdometrA = mSettings.getFloat(getString(R.string.APP_PREFERENCES_GLOBAL_ODOMETR), 0);
                    }
                    if (etOdomB.getText().length() != 0) {
                        iOdometrB = Double.parseDouble(etOdomB.getText().toString());
                    } else {
                        iOdometrB = 0.00;
                    }
                    // A NumberFormatException here shows a generic error and sends nothing. Fields
                    // parsed before the failing value still hold their new values.
                    iPeriodDay = Integer.parseInt(etNotifDay.getText().toString());
                    iSumm = Double.parseDouble(etSum.getText().toString());
                } catch (NumberFormatException e) {
                    mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.f_error), R.color.md_red_500, R.color.md_white_1000);
                    return;
                }
                iDoc = etDoc.getText().toString();
                iComment = et_comments.getText().toString();
                // Milliseconds are divided by 1000 and cast to int, giving Unix seconds.
                iDateTime = (int) (myDate.dateAndTime.getTimeInMillis() / 1000);

                idMyEvent = 0;
                if (etMyEventId.getText().length() != 0) {
                    idMyEvent = Integer.parseInt(etMyEventId.getText().toString());
                }

                // A new task is created for each save, because an AsyncTask instance can run only
                // once.
                myAddItem = new MyAddItem();
                myAddItem.execute(strUrl);
            }
        }
    }

    /**
     * Загрузка с сервера
     */
    private class MyItemDown extends AsyncTask<String, String, String> {

        ProgressDialog pd;
        /**
         * The literal text "null" marks "no reply". It stays so when offline, on an exception, or
         * on a read failure, and onPostExecute checks for it.
         */
        String resultToDisplay = "null";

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
            // params[0] is strUrlDown, passed from onCreate.
            String urlString = params[0]; // URL to call

            ToolPortConnect check = new ToolPortConnect();
            // When offline, no request is made, and the "null" sentinel is returned along with
            // goAlterDialog set to true.
            if (!check.isOnline()) {
                goAlterDialog = true;
                return resultToDisplay;
            } else {
                goAlterDialog = false;

                HttpURLConnection urlConnection = null;
                OutputStream os;

                InputStream in = null;
                try {
                    URL url = new URL(urlString);
                    if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                        Log.d(getString(R.string.MyLog), "url = " + url);
                    }

                    urlConnection = (HttpURLConnection) url.openConnection();

                    urlConnection.setReadTimeout(READ_TIMEOUT);
                    urlConnection.setConnectTimeout(CONNECT_TIMEOUT);

                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);

                    // The body holds only id_item, form-encoded and written as UTF-8 before the
                    // reply is read.
                    Uri.Builder builder = new Uri.Builder()
                            .appendQueryParameter("id_item", "" + ITEM_ID);
                    String query = builder.build().getEncodedQuery();
                    os = urlConnection.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    writer.write(query);
                    writer.flush();
                    writer.close();
                    os.close();

                    urlConnection.connect();
                    in = new BufferedInputStream(urlConnection.getInputStream());
                } catch (Exception e) {
                    if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                        Log.d(getString(R.string.MyLog), "Exception");
                    }
                }
                if (in != null) {
                    try {
                        // IOUtils reads the whole stream as one UTF-8 string, which is expected to
                        // be a JSON object.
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
            }
            return resultToDisplay;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The dialog is closed first, so it never stays over the message that follows.
            if (pd.isShowing()){
                pd.cancel();
            }
            // сообщение об отсутствии соединения
            if (goAlterDialog) {
                new ToolSnackbarLong(context, ll_back, getString(R.string.error_connect_text), R.color.md_lime_500, R.color.text_dark_primary);
            } else if (resultToDisplay.equals("null")) {
                mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.f_err_down), R.color.md_red_500, R.color.md_white_1000);
            }

            if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                Log.d(getString(R.string.MyLog), "resultToDisplay = " + resultToDisplay);
            }

            // otvet stays 0 unless the JSON is parsed; it is only logged at the end.
            int otvet = 0;
            if (!resultToDisplay.equals("null")) {
                try {
                    JSONObject jsonPoint = new JSONObject(result);
                    // ИНФОРМАЦИЯ
                    JSONObject jsonData = jsonPoint.getJSONObject("data");
                    otvet = jsonData.getInt("error");
                    // data.error equal to 0 is the failure case. message.code is then shown under
                    // the download error text in a dialog the user must dismiss.
                    if (otvet == 0) {       // ошибка
                        JSONObject jsonMessage = jsonPoint.getJSONObject("message");
                        ErrorCode = jsonMessage.getString("code");

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(getString(R.string.f_error))
                                .setMessage(getString(R.string.f_err_down) + '\n' + ErrorCode)
                                .setCancelable(false)
                                .setNegativeButton(getString(R.string.f_app_ok),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                        final AlertDialog alert = builder.create();
                        alert.show();
                    } else if (otvet == 1) {
                        JSONObject jsonItem = jsonPoint.getJSONObject("item");
                        // In copy mode the stored date is ignored, so the new record keeps the
                        // date set in onCreate.
                        if (!COPY_TO_TEMPLATE) {
                            iDateTime = jsonItem.getInt("iDateTime");
                            tv_datetime.setText(DateUtils.formatDateTime(context, iDateTime * 1000L,
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR));
                            // Keeps myDate in step with the label, so that saving an edit sends
                            // the loaded time back unless the user changes it.
                            myDate.dateAndTime.setTimeInMillis(iDateTime * 1000L);
                        }
                        iPhone = jsonItem.getString("iPhone");
                        iOdometrA = jsonItem.getDouble("iOdometrA");
                        iOdometrB = jsonItem.getDouble("iOdometrB");
                        iPeriodDay = jsonItem.getInt("iPeriodDay");
                        iSumm = jsonItem.getDouble("iSumm");
                        iDoc = jsonItem.getString("iDoc");
                        iComment = jsonItem.getString("iComment");

                        // The event list is loaded now with the stored id, so the stored event can
                        // be shown as selected.
                        idMyEvent = jsonItem.getInt("idMyEvent");
                        if (SET_SHOW_EVENT) {
                            new ToolEventLoad(context, etMyEventId, pb_event, ll_event_load, sp_event, idMyEvent);
                        }

                        etNomer.setText(iPhone);
                        // Doubles are shown through string concatenation, so a reading of 12345
                        // appears as "12345.0". Parsing it back in onDataUpload gives the same
                        // value.
                        etOdomA.setText("" + iOdometrA);
                        etOdomB.setText("" + iOdometrB);
                        etNotifDay.setText("" + iPeriodDay);
                        etSum.setText("" + iSumm);
                        etDoc.setText(iDoc);
                        et_comments.setText(iComment);
                    }
                } catch (JSONException e) {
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

    /**
     * Отправляем на сервер
     */
    private class MyAddItem extends AsyncTask<String, String, String> {

        ProgressDialog pd;
        String resultToDisplay = "null";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The save item stays disabled while the request runs, so a second tap cannot start a
            // second upload. onPostExecute enables it again.
            menuItemDone.setEnabled(false);
            pd = new ProgressDialog(context);
            pd.setTitle(getResources().getString(R.string.f_ogidayte));
            pd.setMessage(getResources().getString(R.string.f_operload));
            pd.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String urlString = params[0]; // URL to call

            ToolPortConnect check = new ToolPortConnect();
            if (!check.isOnline()) {
                goAlterDialog = true;
                return resultToDisplay;
            } else {
                goAlterDialog = false;

                HttpURLConnection urlConnection = null;
                OutputStream os;

                InputStream in = null;
                try {
                    URL url = new URL(urlString);
                    if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                        Log.d(getString(R.string.MyLog), "url = " + url);
                    }

                    urlConnection = (HttpURLConnection) url.openConnection();

                    urlConnection.setReadTimeout(READ_TIMEOUT);
                    urlConnection.setConnectTimeout(CONNECT_TIMEOUT);

                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);

                    // Uri.Builder percent-encodes each value, so spaces or symbols in the document
                    // or comment survive as form parameters.
                    Uri.Builder builder = new Uri.Builder()
                            .appendQueryParameter("idMyEvent", "" + idMyEvent)
                            .appendQueryParameter("iPhone", iPhone)
                            .appendQueryParameter("iOdometrA", "" + iOdometrA)
                            .appendQueryParameter("iOdometrB", "" + iOdometrB)
                            .appendQueryParameter("iPeriodDay", "" + iPeriodDay)
                            .appendQueryParameter("iSumm", "" + iSumm)
                            .appendQueryParameter("iDoc", iDoc)
                            .appendQueryParameter("iComment", iComment)
                            .appendQueryParameter("iDateTime", "" + iDateTime);
                    // Only an edit that is not a copy updates ITEM_ID with item_edit 1. Add mode
                    // and copy mode both send myCarID with item_edit 0; for example, EDIT and COPY
                    // both true gives a new record under the car.
                    if (!COPY_TO_TEMPLATE && EDIT) {
                        if (EDIT) {
                            builder.appendQueryParameter("item_id_car_or_id", "" + ITEM_ID);
                            builder.appendQueryParameter("item_edit", "1");
                        }
                    } else {
                        builder.appendQueryParameter("item_id_car_or_id", "" + myCarID);
                        builder.appendQueryParameter("item_edit", "0");
                    }
                    String query = builder.build().getEncodedQuery();
                    os = urlConnection.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    writer.write(query);
                    writer.flush();
                    writer.close();
                    os.close();

                    urlConnection.connect();
                    in = new BufferedInputStream(urlConnection.getInputStream());
                } catch (Exception e) {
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
            }
            return resultToDisplay;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Runs before the result checks, so the save item is enabled again on every outcome.
            menuItemDone.setEnabled(true);
            if (pd.isShowing()){
                pd.cancel();
            }
            // сообщение об отсутствии соединения
            if (goAlterDialog) {
                new ToolSnackbarLong(context, ll_back, getString(R.string.error_connect_text), R.color.md_lime_500, R.color.text_dark_primary);
            } else if (resultToDisplay.equals("null")) {
                mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.f_err_save), R.color.md_red_500, R.color.md_white_1000);
            }

            if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                Log.d(getString(R.string.MyLog), "resultToDisplay = " + resultToDisplay);
            }

            int otvet = 0;
            if (!resultToDisplay.equals("null")) {
                try {
                    JSONObject jsonPoint = new JSONObject(result);
                    // ИНФОРМАЦИЯ
                    JSONObject jsonData = jsonPoint.getJSONObject("data");
                    otvet = jsonData.getInt("error");
                    // Same reply format as the download. A failure shows message.code under the
                    // save error text.
                    if (otvet == 0) {       // ошибка
                        JSONObject jsonMessage = jsonPoint.getJSONObject("message");
                        ErrorCode = jsonMessage.getString("code");

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(getString(R.string.f_error))
                                .setMessage(getString(R.string.f_err_save) + '\n' + ErrorCode)
                                .setCancelable(false)
                                .setNegativeButton(getString(R.string.f_app_ok),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                        final AlertDialog alert = builder.create();
                        alert.show();
                    } else if (otvet == 1) {
                        // On success the form scrolls to the top and loses focus, so the next
                        // entry starts clean.
                        mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.f_done_save), R.color.md_green_500, R.color.md_white_1000);

                        //Scroll top
                        sv_body.scrollTo(0, 0);

                        // clear focus
                        etNomer.clearFocus();
                        etOdomA.clearFocus();
                        etOdomB.clearFocus();
                        etNotifDay.clearFocus();
                        etSum.clearFocus();
                        etDoc.clearFocus();
                        et_comments.clearFocus();

                        // Add and copy modes clear the text fields for the next entry, while edit
                        // mode keeps them. The date and the event selection are not reset.
                        if (!EDIT) {
                            etNomer.setText("");
                            etOdomA.setText("");
                            etOdomB.setText("");
                            etNotifDay.setText("");
                            etSum.setText("");
                            etDoc.setText("");
                            et_comments.setText("");
                        }

                    }
                } catch (JSONException e) {
                    if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                        Log.d(getString(R.string.MyLog), "JSONException");
                    }
                    // Unlike the download, a JSON error on save also tells the user with the save
                    // error snackbar.
                    mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.f_err_save), R.color.md_red_500, R.color.md_white_1000);
                }
            }
            if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                Log.d(getString(R.string.MyLog), "otvet = " + otvet);
            }
        }
    }
}
