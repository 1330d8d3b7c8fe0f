/*
 * Lets the user enter, edit or copy a record made of a comment, an amount, a date and time and an
 * optional event, and sends it to the server as a form POST. onCreate reads the edit, id and copy
 * extras from the launching intent. For an edit or a copy it starts MyItemDown, which posts the
 * item id, parses the JSON reply and fills the form. The save menu action calls onDataUpload,
 * which checks the fields, copies them into activity fields and starts MyAddItem to post them.
 * Both tasks share the activity fields goAlterDialog, ITEM_ID, idMyEvent, iComment, iSumm and
 * iDateTime, written on one side of the background step and read on the other.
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
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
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

public class DohOther extends AppCompatActivity {

    private static final int CATEGORY_IT = 108;
    /**
     * Both timeouts are in milliseconds: 300000 ms is 300 seconds, five minutes, for connecting
     * and again for each read.
     */
    private static final int CONNECT_TIMEOUT = 300000;
    private static final int READ_TIMEOUT = 300000;

    Context context;
    MyItemDown myItemDown;
    MyAddItem myAddItem;

    Toolbar toolbar = null;
    ToolDataSet myDate;
    Spinner sp_event;
    LinearLayout ll_event;
    LinearLayout ll_event_load;
    LinearLayout ll_event_ots;
    LinearLayout ll_back;
    TextView tv_datetime;
    ProgressBar pb_event;
    private SharedPreferences mSettings;

    /**
     * Read from preferences in onCreate with a default of true; it decides whether the event row
     * is shown and whether the event spinner is loaded, both at start and after MyItemDown fills
     * the form.
     */
    private Boolean SET_SHOW_EVENT = true;
    Intent intent;

    LinearLayout rl_calc;
    ImageView iv_calc;
    ScrollView sv_body;

    /**
     * Event id sent with a save: 0 when etMyEventId is empty, otherwise parsed from its text, and
     * overwritten by MyItemDown from the downloaded item.
     */
    int idMyEvent = 0;
    /**
     * Set by either task's background step when the device is offline or the request throws, and
     * read in the matching onPostExecute to show the connection snackbar; each run resets it to
     * false before connecting.
     */
    Boolean goAlterDialog = false;
    /**
     * Holds message.code from the last reply whose data.error was 0, appended to the error dialog
     * text.
     */
    String ErrorCode = "";
    int myCarID = 0;
    /**
     * True when the intent asks to edit ITEM_ID: the title changes, MyItemDown loads the item, and
     * saves send ITEM_ID with item_edit=1 unless COPY_TO_TEMPLATE is also set.
     */
    Boolean EDIT = false; //-------Значение по умолчанию
    int ITEM_ID = 0;
    /**
     * Date and time in whole seconds since the epoch, as sent and received; for example
     * 1500000000123 ms from the picker becomes 1500000000.
     */
    int iDateTime = 0;
    /**
     * Both endpoints take form-encoded POST bodies: strUrl receives saves and strUrlDown returns
     * one item by id.
     */
    String strUrl = ToolVars.SITE_URL + "/php/m/ver-45/inc_other_add";
    String strUrlDown = ToolVars.SITE_URL + "/php/m/ver-45/inc_other_down";
    String iComment = "";
    /**
     * Amount parsed from etSum and sent in Double's text form, so 250 goes out as 250.0.
     */
    double iSumm = 0;
    /**
     * When true the downloaded item seeds a new record: the date is not restored and the save is
     * sent as new with the car id.
     */
    private Boolean COPY_TO_TEMPLATE = false;

    EditText etMyEventId;
    EditText et_comment;
    EditText etSum;

    SharedPreferences.Editor editor;

    /**
     * Kept by onOptionsItemSelected so MyAddItem can disable the save action while a request runs
     * and enable it afterwards.
     */
    MenuItem menuItemDone;
    ToolSnackbar mSnackbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.doh_other);

        et_comment = (EditText) findViewById(R.id.et_comment);
        etSum = (EditText) findViewById(R.id.etSum);
        sv_body = (ScrollView) findViewById(R.id.sv_body);

        intent = getIntent();

        // Car id and car name come from the app preferences; a missing car id falls back to 0, and
        // that value is what new records send as item_id_car_or_id.
        mSettings = getSharedPreferences(getString(R.string.APP_PREFERENCES), Context.MODE_PRIVATE);

        editor = mSettings.edit();

        myCarID = mSettings.getInt(getString(R.string.APP_PREFERENCES_GLOBAL_ID_CAR), 0);

        ll_back = (LinearLayout)findViewById(R.id.ll_back);

        rl_calc = (LinearLayout)findViewById(R.id.rl_calc);
        iv_calc = (ImageView)findViewById(R.id.iv_calc);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setBackgroundColor(0xFF4CAF50);
        getSupportActionBar().setHomeButtonEnabled(true);

        context = this;

        getSupportActionBar().setSubtitle(mSettings.getString(getString(R.string.APP_PREFERENCES_CAR_NAME), ""));

        ToolCalculator toolCalculator = new ToolCalculator(context, rl_calc, etSum, iv_calc);

        // Missing extras default to false, 0 and false, which gives a plain new record.
        if (intent != null) {
            //------------С помощью интентов проверяем------------
            //---------Что именно нам передали--------
            EDIT = intent.getBooleanExtra(getString(R.string.PUTEXTRA_EDIT), false);
            //--------------Получаем его ID--------------
            ITEM_ID = intent.getIntExtra(getString(R.string.PUTEXTRA_ID), 0);
            COPY_TO_TEMPLATE = intent.getBooleanExtra(getString(R.string.PUTEXTRA_COPY), false);
        }

        SET_SHOW_EVENT = mSettings.getBoolean(getString(R.string.APP_SHOW_EVENT), true);
        ll_event_ots = (LinearLayout) findViewById(R.id.ll_event_ots);
        ll_event = (LinearLayout) findViewById(R.id.ll_event);
        pb_event = (ProgressBar) findViewById(R.id.pb_event);
        ll_event_load = (LinearLayout) findViewById(R.id.ll_event_load);
        sp_event = (Spinner) findViewById(R.id.sp_event);

        // Holder for the chosen event id that is never added to the layout: it is passed to
        // ToolEventLoad and read as an integer by onDataUpload.
        etMyEventId = new EditText(context);

        if (SET_SHOW_EVENT) {
            ll_event_ots.setVisibility(View.VISIBLE);
            ll_event.setVisibility(View.VISIBLE);

            // Only a new record loads the spinner here, with event 0; edits and copies load it
            // after MyItemDown returns, using the downloaded idMyEvent.
            if (!EDIT && !COPY_TO_TEMPLATE) {
                new ToolEventLoad(context, etMyEventId, pb_event, ll_event_load, sp_event, 0);
            }

        } else {
            ll_event_ots.setVisibility(View.GONE);
            ll_event.setVisibility(View.GONE);
        }

        //-------------Выбор даты--------------
        tv_datetime = (TextView) findViewById(R.id.tv_datetime);
        myDate = new ToolDataSet(context, tv_datetime);

        // Sets the picker's starting value; MyItemDown later replaces it for an edit but not for a
        // copy.
        myDate.setInitialDateTime();

        // Each flag starts its own MyItemDown; a new AsyncTask object is needed per run because
        // one instance can execute only once.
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The keyboard is hidden first for every menu action, guarded because getCurrentFocus
        // returns null when no view has focus.
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        if (getCurrentFocus() != null) {
            inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        //==================Кнопка список выбора "Дата"==================
        if (id == R.id.menu_date) {
            // Calls setTime and then setDate on the shared picker; otTimeSet below does the same
            // from a view click.
            myDate.setTime();
            myDate.setDate();
            return true;
        } else if (id == R.id.menu_done) {

            menuItemDone = item;

            onDataUpload();

            return true;
        } else if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Click handler with the same effect as the date menu item.
     */
    public void otTimeSet(View v) {

        myDate.setTime();
        myDate.setDate();

    }

    /**
     * Checks the form in order and stops at the first failure with a red snackbar: empty comment,
     * empty sum, then a sum Double.parseDouble rejects, such as 12,5 written with a comma. The
     * shared fields are updated and MyAddItem started only after all checks pass. menuItemDone
     * must already be set, as the menu_done branch does, because the task uses it.
     */
    void onDataUpload() {

        if (et_comment.getText().length() == 0) {
            mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.err_comment), R.color.md_red_500, R.color.md_white_1000);

            return;
        }

        if (etSum.getText().length() == 0) {
            mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.fuel_err_summ_non), R.color.md_red_500, R.color.md_white_1000);

            return;
        }

        try {
            iSumm = Double.parseDouble(etSum.getText().toString());
        } catch (NumberFormatException e) {
            mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.fuel_err_summ_non), R.color.md_red_500, R.color.md_white_1000);

            return;
        }
        iComment = et_comment.getText().toString();
        // Milliseconds become whole seconds before the int cast, e.g. 1500000000123 gives
        // 1500000000.
        iDateTime = (int) (myDate.dateAndTime.getTimeInMillis() / 1000);
        // Reset on every save so an empty etMyEventId sends 0 rather than an earlier id.
        idMyEvent = 0;
        if (etMyEventId.getText().length() != 0) {
            idMyEvent = Integer.parseInt(etMyEventId.getText().toString());
        }

        myAddItem = new MyAddItem();
        myAddItem.execute(strUrl);

    }

    /**
     * Posts the shared form fields to strUrl and reports the outcome; resultToDisplay keeps the
     * text "null" unless a reply body is read, and onPostExecute uses that to skip parsing.
     */
    private class MyAddItem extends AsyncTask<String, String, String> {

        String resultToDisplay = "null";
        ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Disabling the save action blocks a second post while this one runs; onPostExecute
            // enables it again.
            menuItemDone.setEnabled(false);

            pd = new ProgressDialog(context);

            pd.setTitle(getResources().getString(R.string.f_ogidayte));
            pd.setMessage(getResources().getString(R.string.f_operload));
            pd.show();
        }

        @Override
        protected String doInBackground(String... strings) {

            String urlString = strings[0];
            InputStream in = null;

            // The offline check comes before any connection; returning the "null" text leads
            // onPostExecute to show only the connection snackbar.
            if (!new ToolPortConnect().isOnline()) {

                goAlterDialog = true;

                return resultToDisplay;
            }

            goAlterDialog = false;

            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(urlString);

                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                    Log.d(getString(R.string.MyLog), "url = " + url);
                }
                urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
                urlConnection.setReadTimeout(READ_TIMEOUT);

                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                // Example body: idMyEvent=0&iComment=oil&iSumm=250.0&iDateTime=1500000000,
                // followed by the two item fields added below, all URL-encoded by getEncodedQuery.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("idMyEvent", "" + idMyEvent)
                        .appendQueryParameter("iComment", iComment)
                        .appendQueryParameter("iSumm", "" + iSumm)
                        .appendQueryParameter("iDateTime", "" + iDateTime);

                // A copy or a new record is sent with the car id and item_edit=0; only an edit
                // that is not a copy sends ITEM_ID with item_edit=1, so a copy creates a new
                // record even when EDIT is also set.
                if (COPY_TO_TEMPLATE || !EDIT) {
                    builder.appendQueryParameter("item_id_car_or_id", "" + myCarID);
                    builder.appendQueryParameter("item_edit", "0");

                } else if (EDIT) {
                    builder.appendQueryParameter("item_id_car_or_id", "" + ITEM_ID);
                    builder.appendQueryParameter("item_edit", "1");
                }

                String query = builder.build().getEncodedQuery();

                // The body is written and the stream closed before getInputStream, which completes
                // the request and waits for the reply.
                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                urlConnection.connect();

                in = new BufferedInputStream(urlConnection.getInputStream());
            } catch (Exception e) {
                // Any failure in this block, including an HTTP error status that makes
                // getInputStream throw, leaves in null and marks the connection error.
                goAlterDialog = true;
                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                    Log.d(getString(R.string.MyLog), "Exception");
                }
            }

            if (in != null) {
                try {
                    // Reads the whole reply as UTF-8 text; if the read fails, resultToDisplay
                    // stays "null".
                    resultToDisplay = IOUtils.toString(in, "UTF-8");
                    in.close();
                } catch (IOException e) {
                    if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                        Log.d(getString(R.string.MyLog), "IOException");
                    }
                }
            }
            // Disconnect runs on every path that opened a connection, whether the request
            // succeeded or failed.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }

            return resultToDisplay;

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Re-enabled first so the user can retry after any outcome.
            menuItemDone.setEnabled(true);

            if (pd.isShowing()) {
                pd.cancel();
            }

            // The connection snackbar and the reply handling are independent; after a failed
            // request resultToDisplay is still "null", so only the snackbar appears.
            if (goAlterDialog) {
                ToolSnackbarLong toolSnackbarLong = new ToolSnackbarLong(context, ll_back, getString(R.string.error_connect_text), R.color.md_lime_500, R.color.text_dark_primary);
            }

            //--------------------Возвращаем результат---------------------
            if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                Log.d(getString(R.string.MyLog), "resultToDisplay = " + resultToDisplay);
            }

            //----------Если удачно прочитался json------------
            int otvet = 0;

            // Parsing uses result, which is the same string doInBackground returned.
            if (!resultToDisplay.equals("null")) {

                try {
                    JSONObject jsonRootObject = new JSONObject(result);

                    //------------Создаем переменные из строки полученной JSON---------
                    otvet = jsonRootObject.getJSONObject("data").getInt("error");

                    // data.error is read as a status: 0 shows a dialog with message.code that the
                    // back button cannot dismiss, 1 means saved, and any other value shows
                    // nothing.
                    if (otvet == 0) {
                        JSONObject messageObject = jsonRootObject.getJSONObject("message");

                        ErrorCode = messageObject.getString("code");

                        // Создаём AlertDialog.Builder и передаём контекст
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        // Текст заголовка
                        builder.setTitle(getString(R.string.f_error))
                                // Сообщение
                                .setMessage(getString(R.string.f_err_save) + "\n" + ErrorCode)
                                // Нельзя отменить при помощи кнопки возврата
                                .setCancelable(false)
                                // Устанавливаем кнопку (название и обработчик нажатия)
                                .setNegativeButton(getString(R.string.f_app_ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                        // Создём диалог и отображаем его
                        AlertDialog alert = builder.create();

                        //----------Отображаем AlertDialog---------
                        alert.show();

                    } else if (otvet == 1) {
                        //---------Если все ок, сообщаем об успешном сохранении-----

                        mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.f_done_save), R.color.md_green_500, R.color.md_white_1000);

                        // On success the form scrolls to the top and loses focus; fields are
                        // cleared only when EDIT is false, so new records and copies start blank
                        // while an edit keeps its values.
                        sv_body.scrollTo(0, 0);

                        et_comment.clearFocus();
                        etSum.clearFocus();

                        if (!EDIT) {
                            et_comment.setText("");
                            etSum.setText("");
                        }

                    }
                } catch (JSONException e) {
                    // Malformed JSON or a missing key, such as no data object, lands here and
                    // shows the save error snackbar.
                    if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                        Log.d(getString(R.string.MyLog), "JSONException");
                    }
                    mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.f_err_save), R.color.md_red_500, R.color.md_white_1000);
                }
            }

            if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                Log.d(getString(R.string.MyLog), "otvet = " + otvet);
            }
        }

    }

    /**
     * Downloads item ITEM_ID from strUrlDown and fills the form from it, using the same offline,
     * exception and "null" reply handling as MyAddItem.
     */
    private class MyItemDown extends AsyncTask<String, String, String> {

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
        protected String doInBackground(String... strings) {

            String urlString = strings[0];
            InputStream in = null;

            if (!new ToolPortConnect().isOnline()) {

                goAlterDialog = true;

                return resultToDisplay;
            }

            goAlterDialog = false;

            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(urlString);

                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                    Log.d(getString(R.string.MyLog), "url = " + url);
                }
                urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
                urlConnection.setReadTimeout(READ_TIMEOUT);

                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                // The body holds only the item id, e.g. id_item=42.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("id_item", "" + ITEM_ID);

                String query = builder.build().getEncodedQuery();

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

            if (pd.isShowing()) {
                pd.cancel();
            }

            if (goAlterDialog) {
                ToolSnackbarLong toolSnackbarLong = new ToolSnackbarLong(context, ll_back, getString(R.string.error_connect_text), R.color.md_lime_500, R.color.text_dark_primary);
            }

            //--------------------Возвращаем результат---------------------
            if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                Log.d(getString(R.string.MyLog), "resultToDisplay = " + resultToDisplay);
            }

            //----------Если удачно прочитался json------------
            int otvet = 0;

            if (!resultToDisplay.equals("null")) {

                try {
                    JSONObject jsonRootObject = new JSONObject(result);

                    //------------Создаем переменные из строки полученной JSON---------
                    otvet = jsonRootObject.getJSONObject("data").getInt("error");

                    // Same status rule as the save: 0 shows the download error dialog with
                    // message.code, and 1 means the reply carries the item.
                    if (otvet == 0) {
                        JSONObject messageObject = jsonRootObject.getJSONObject("message");

                        ErrorCode = messageObject.getString("code");

                        // Создаём AlertDialog.Builder и передаём контекст
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        // Текст заголовка
                        builder.setTitle(getString(R.string.f_error))
                                // Сообщение
                                .setMessage(getString(R.string.f_err_down) + "\n" + ErrorCode)
                                // Нельзя отменить при помощи кнопки возврата
                                .setCancelable(false)
                                // Устанавливаем кнопку (название и обработчик нажатия)
                                .setNegativeButton(getString(R.string.f_app_ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                        // Создём диалог и отображаем его
                        AlertDialog alert = builder.create();

                        //----------Отображаем AlertDialog---------
                        alert.show();

                    } else if (otvet == 1) {
                        //---------Если все ок, мы получаем данные для отображения-----

                        JSONObject item = jsonRootObject.getJSONObject("item");

                        // For a copy the downloaded date is skipped, so the new record keeps the
                        // picker's starting value.
                        if (!COPY_TO_TEMPLATE) {
                            //---------Получаем поля таблицы---------

                            iDateTime = item.getInt("iDateTime");


                            // Multiplying by 1000L widens to long before the product, so
                            // 1500000000 seconds becomes 1500000000000 ms without int overflow;
                            // both the text view and the picker's stored value are updated, so a
                            // later save sends the same time.
                            tv_datetime.setText(DateUtils.formatDateTime(context, iDateTime * 1000L,
                                            DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));
                            myDate.dateAndTime.setTimeInMillis(iDateTime * 1000L);
                        }

                        iComment = item.getString("iComment");

                        iSumm = item.getDouble("iSumm");

                        // Only now is the event spinner loaded, with the downloaded event id, and
                        // only when events are shown.
                        idMyEvent = item.getInt("idMyEvent");
                        if (SET_SHOW_EVENT) {
                            new ToolEventLoad(context, etMyEventId, pb_event, ll_event_load, sp_event, idMyEvent);
                        }

                        // The amount is shown in Double's text form, e.g. 250 as 250.0, which
                        // Double.parseDouble accepts on the next save.
                        etSum.setText("" + iSumm);
                        et_comment.setText(iComment);

                    }
                } catch (JSONException e) {
                    // A bad reply here is only logged, and the form keeps its current contents.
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


}
