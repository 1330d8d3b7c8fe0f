/*
 * Shows a form for one taxi trip record (the iPassazhirov count, two route texts, a sum, a
 * comment, four yes/no switches, a date-time and an optional event), posts it to a server and can
 * first load an existing record to edit or copy. onCreate binds the views, keeps the i* fields in
 * step with the switches, and, when the starting Intent asks for edit or copy, runs MyItemDown to
 * fetch the record by ITEM_ID and fill the form. The save menu item calls onDataUpload, which
 * checks and copies the view values into the i* fields and then runs MyAddItem to post them. Both
 * tasks share goAlterDialog, ErrorCode and the i* fields with the activity, and both read a JSON
 * reply whose data.error is 0 for a server-side failure and 1 for success.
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

/**
 * The i* fields are the single copy of the record: the views write into them before an upload and
 * the download writes into them before the views are refilled, so MyAddItem only ever sends what
 * onDataUpload last copied.
 */
public class DohTaxi extends AppCompatActivity {
    private SharedPreferences mSettings;
    /**
     * Read from preferences in onCreate; it decides whether the event section is shown and whether
     * a downloaded record triggers an event list load.
     */
    private Boolean SET_SHOW_EVENT = true;
    Context context;
    Intent intent;
    ImageView iv_calc;
    LinearLayout ll_back;
    /**
     * etOdometr holds the count parsed into iPassazhirov. etMyEventId is built in code rather than
     * found in the layout, so it is never on screen; it is handed to ToolEventLoad, and any text
     * it holds at upload time is read as the event id.
     */
    EditText etOdometr, etSum, et_comments, etMyEventId;
    AutoCompleteTextView etMarchA, etMarchB;
    LinearLayout rl_calc, ll_event, ll_event_ots, ll_event_load;
    Spinner sp_event;
    ProgressBar pb_event;
    TextView tv_datetime;
    Switch sw_bagazh, sw_eda, sw_zhivotnje, sw_kurit;
    ToolSnackbar mSnackbar;
    ToolDataSet myDate;
    MenuItem menuItemDone;
    ScrollView sv_body;
    /**
     * idMyEvent stays 0 when no event text is present; myCarID comes from preferences with 0 as
     * the default.
     */
    int idMyEvent = 0, myCarID = 0;
    SharedPreferences.Editor editor;
    Toolbar toolbar = null;
    /**
     * Written by whichever background task ran last and read in its onPostExecute to decide on the
     * connection-error snackbar.
     */
    Boolean goAlterDialog = false;
    String ErrorCode = "", strUrl, strUrlDown;
    /**
     * EDIT and COPY_TO_TEMPLATE come from the Intent; together they pick the server mode in
     * MyAddItem and which fields MyItemDown restores.
     */
    Boolean EDIT = false;
    /**
     * The four switch fields only take 0 or 1. iDateTime is in seconds, not milliseconds.
     */
    int ITEM_ID = 0, iDateTime = 0, iPassazhirov = 0, iBagazh = 0, iEda = 0, iZhivotnje = 0, iKurit = 0;
    String iMarshrutA = "", iMarshrutB = "", iComment = "";
    float iLatA = 0, iLatB = 0, iLongA = 0, iLongB = 0;
    double iSumm = 0;
    /**
     * Both timeouts are 5 * 60 * 1000 = 300000 ms, five minutes each for connecting and for
     * reading.
     */
    private static final int CATEGORY_IT = 101, CONNECT_TIMEOUT = 5 * 60 * 1000, READ_TIMEOUT = 5 * 60 * 1000;
    MyAddItem myAddItem;
    MyItemDown myItemDown;
    private Boolean COPY_TO_TEMPLATE = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.doh_taxi);
        // Both endpoints share ToolVars.SITE_URL; the add endpoint takes a full record, the down
        // endpoint only an item id.
        strUrl = ToolVars.SITE_URL + "/php/m/ver-45/inc_taxi_add";
        strUrlDown = ToolVars.SITE_URL + "/php/m/ver-45/inc_taxi_down";
        // Resets every record field so a fresh activity starts from an empty record whatever
        // values are in the fields.
        iPassazhirov = 0;
        iBagazh = 0;
        iEda = 0;
        iZhivotnje = 0;
        iKurit = 0;
        iMarshrutA = "";
        iMarshrutB = "";
        iSumm = 0;
        iComment = "";
        iLatA = 0;
        iLatB = 0;
        iLongA = 0;
        iLongB = 0;
        etOdometr = (EditText) findViewById(R.id.etOdometr);
        etMarchA = (AutoCompleteTextView) findViewById(R.id.etMarchA);
        etMarchB = (AutoCompleteTextView) findViewById(R.id.etMarchB);
        etSum = (EditText) findViewById(R.id.etSum);
        et_comments = (EditText) findViewById(R.id.et_comment);
        rl_calc = (LinearLayout) findViewById(R.id.rl_calc);
        iv_calc = (ImageView) findViewById(R.id.iv_calc);
        etMarchA.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Suggestions load only when the text is exactly one character long, so typing
                // "Le" starts one load for "L" and none for the second letter; a paste of several
                // characters starts none.
                if (etMarchA.getText().length() == 1) {
                    // context is assigned further down in onCreate, but text changes arrive only
                    // after onCreate returns, so it is set by then.
                    new ToolAutoTextLoad(context, etMarchA, etMarchA.getText().toString(), CATEGORY_IT, 0).execute();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        etMarchB.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                if (etMarchB.getText().length() == 1) {
                    new ToolAutoTextLoad(context, etMarchB, etMarchB.getText().toString(), CATEGORY_IT, 0).execute();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        etOdometr.clearFocus();
        etMarchA.clearFocus();
        etMarchB.clearFocus();
        etSum.clearFocus();
        et_comments.clearFocus();
        sw_bagazh = (Switch) findViewById(R.id.sw_bagazh);
        sw_eda = (Switch) findViewById(R.id.sw_eda);
        sw_zhivotnje = (Switch) findViewById(R.id.sw_zhivotnje);
        sw_kurit = (Switch) findViewById(R.id.sw_kurit);
        sv_body = (ScrollView) findViewById(R.id.sv_body);
        // Each switch listener keeps its 0/1 field in step; setChecked calls from MyItemDown fire
        // these listeners too, which write back the same value.
        sw_bagazh.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    iBagazh = 1;
                } else {
                    iBagazh = 0;
                }
            }
        });
        sw_eda.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    iEda = 1;
                } else {
                    iEda = 0;
                }
            }
        });
        sw_zhivotnje.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    iZhivotnje = 1;
                } else {
                    iZhivotnje = 0;
                }
            }
        });
        sw_kurit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    iKurit = 1;
                } else {
                    iKurit = 0;
                }
            }
        });
        intent = getIntent();
        mSettings = getSharedPreferences(getString(R.string.APP_PREFERENCES), Context.MODE_PRIVATE);
        editor = mSettings.edit();
        // The car id is sent as item_id_car_or_id for new records and copies, so a missing
        // preference sends 0.
        myCarID = mSettings.getInt(getString(R.string.APP_PREFERENCES_GLOBAL_ID_CAR), 0);
        ll_back = (LinearLayout) findViewById(R.id.ll_back);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setBackgroundColor(0xFF4CAF50);
        getSupportActionBar().setHomeButtonEnabled(true);
        context = this;
        String car_name = "";
        car_name = mSettings.getString(getString(R.string.APP_PREFERENCES_CAR_NAME), "");
        getSupportActionBar().setSubtitle(car_name);
        ToolCalculator myToolCalculator = new ToolCalculator(context, rl_calc, etSum, iv_calc);
        if (intent != null) {
            // Without an Intent all three stay at their defaults, giving a new record with ITEM_ID
            // 0.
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
            // For a new record the event list loads at once with no preselection (0); in edit or
            // copy mode it waits until MyItemDown has the stored idMyEvent and loads it there.
            if (!EDIT && !COPY_TO_TEMPLATE) {
                ToolEventLoad myToolEventLoad = new ToolEventLoad(context, etMyEventId, pb_event, ll_event_load, sp_event, 0);
            }
        } else {
            ll_event_ots.setVisibility(View.GONE);
            ll_event.setVisibility(View.GONE);
        }

        tv_datetime = (TextView) findViewById(R.id.tv_datetime);
        myDate = new ToolDataSet(context, tv_datetime);
        // Starts the form at the current date-time; a copy keeps this value because MyItemDown
        // skips iDateTime when COPY_TO_TEMPLATE is true.
        myDate.setInitialDateTime();
        if (EDIT) {
            getSupportActionBar().setTitle(getResources().getString(R.string.f_plan_edit).toString());
            // A fresh task is built for each run because an AsyncTask instance can be executed
            // only once.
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
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The soft keyboard is hidden before any menu action, and only when a view has focus,
        // since getCurrentFocus() can be null.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
        switch (item.getItemId()) {
            case R.id.menu_date:
                // Time is asked for before the date; the same pair of calls is used by otTimeSet.
                myDate.setTime();
                myDate.setDate();
                return true;
            case R.id.menu_done:
                // The item is stored before onDataUpload because MyAddItem disables and re-enables
                // it through this field; its onPreExecute would fail if the field were still null.
                menuItemDone = item;
                onDataUpload();
                return true;
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Takes a View so it can serve as a click handler; it opens the same time and date choice as
     * the menu_date item.
     */
    public void otTimeSet(View v) {
        myDate.setTime();
        myDate.setDate();
    }

    void onDataUpload() {
        // Only emptiness is checked here; text that is not a number is refused below.
        if (etOdometr.getText().length() == 0) {
            mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.err_taxi_passazh), R.color.md_red_500, R.color.md_white_1000);
            return;
        }
        // Same rule for the sum: an empty field is rejected here, a non-numeric value below.
        if (etSum.getText().length() == 0) {
            mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.fuel_err_summ_non), R.color.md_red_500, R.color.md_white_1000);
            return;
        }
        // Both values must parse before anything is sent; for example "2.5" in the count fails
        // parseInt and "12,50" in the sum fails parseDouble, and either case shows the f_error
        // snackbar and stops.
        try {
            iPassazhirov = Integer.parseInt(etOdometr.getText().toString());
            iSumm = Double.parseDouble(etSum.getText().toString());
        } catch (NumberFormatException e) {
            mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.f_error), R.color.md_red_500, R.color.md_white_1000);
            return;
        }
        iMarshrutA = etMarchA.getText().toString();
        iMarshrutB = etMarchB.getText().toString();
        iComment = et_comments.getText().toString();
        // Milliseconds become whole seconds, for example 1700000000123 ms gives 1700000000; the
        // result is cast to int.
        iDateTime = (int) (myDate.dateAndTime.getTimeInMillis() / 1000);
        // Reset on each upload so a stale event id from an earlier save or download is not reused
        // when the event field is empty.
        idMyEvent = 0;
        if (etMyEventId.getText().length() != 0) {
            idMyEvent = Integer.parseInt(etMyEventId.getText().toString());
        }
        // A new task per save, since an AsyncTask instance runs only once; the fields above must
        // be filled before execute because doInBackground reads them.
        myAddItem = new MyAddItem();
        myAddItem.execute(strUrl);
    }

    // loads the item for editing or copying
    private class MyItemDown extends AsyncTask<String, String, String> {
        /**
         * resultToDisplay starts as the text "null", and that text means no reply was read;
         * onPostExecute skips JSON parsing when it is still there.
         */
        ProgressDialog pd;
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
            String urlString = params[0];
            InputStream is = null;
            ToolPortConnect myToolPortConnect = new ToolPortConnect();
            // When ToolPortConnect reports no connection, the task returns the "null" marker at
            // once and flags the connection error for onPostExecute.
            if (!myToolPortConnect.isOnline()) {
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
                urlConnection.setReadTimeout(READ_TIMEOUT);
                urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                // The POST body is form-encoded with one parameter, for example ITEM_ID 42 gives
                // "id_item=42".
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("id_item", "" + ITEM_ID);

                String query = builder.build().getEncodedQuery();

                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                // Writing the body has already opened the connection, so connect() here has no
                // further effect; the reply is read through getInputStream.
                urlConnection.connect();
                is = new BufferedInputStream(urlConnection.getInputStream());
            } catch (Exception e) {
                // Any failure, including an HTTP error status raised by getInputStream, leaves is
                // null, so the "null" marker is returned and the error snackbar is shown.
                goAlterDialog = true;
                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                    Log.d(getString(R.string.MyLog), "Exception");
                }
            }
            if (is != null) {
                try {
                    // The whole reply is read into one UTF-8 string; closeQuietly in finally also
                    // closes the stream when the read throws.
                    resultToDisplay = IOUtils.toString(is, "UTF-8");
                    is.close();
                } catch (IOException e) {
                    if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                        Log.d(getString(R.string.MyLog), "IOException");
                    }
                } finally {
                    IOUtils.closeQuietly(is);
                }
            }
            if (urlConnection != null) {
                // The connection is released whether or not a reply was read.
                urlConnection.disconnect();
            }
            return resultToDisplay;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            int otvet = 0;
            // The progress dialog is dismissed first so the snackbar or alert that follows is not
            // hidden behind it.
            if (pd.isShowing()) {
                pd.cancel();
            }
            if (goAlterDialog) {
                ToolSnackbarLong mSnackbar;
                mSnackbar = new ToolSnackbarLong(context, ll_back, getString(R.string.error_connect_text), R.color.md_lime_500, R.color.text_dark_primary);
            }
            if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                Log.d(getString(R.string.MyLog), "resultToDisplay = " + resultToDisplay);
            }
            // result and resultToDisplay hold the same string here, so checking the field and
            // parsing the parameter agree.
            if (!resultToDisplay.equals("null")) {
                try {
                    JSONObject jsonobject = new JSONObject(result);
                    JSONObject data = jsonobject.getJSONObject("data");
                    // An error value of 0 shows the server's message.code in a dialog; 1 carries
                    // the record in "item"; any other value changes nothing.
                    otvet = data.getInt("error");
                    if (otvet == 0) {
                        JSONObject oMessage = jsonobject.getJSONObject("message");
                        ErrorCode = oMessage.getString("code");
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(getString(R.string.f_error))
                                .setMessage(getString(R.string.f_err_down) + "\n" + ErrorCode)
                                .setCancelable(false)
                                .setNegativeButton(getString(R.string.f_app_ok),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    } else if (otvet == 1) {
                        // All values are read into the fields before any view is touched, so a
                        // missing key aborts in the catch with the form still unchanged, unless
                        // the missing key is iDateTime, which is read after the event load has
                        // started.
                        JSONObject oItem = jsonobject.getJSONObject("item");
                        iPassazhirov = oItem.getInt("iPassazhirov");
                        iBagazh = oItem.getInt("iBagazh");
                        iEda = oItem.getInt("iEda");
                        iZhivotnje = oItem.getInt("iZhivotnje");
                        iKurit = oItem.getInt("iKurit");
                        iMarshrutA = oItem.getString("iMarshrutA");
                        iMarshrutB = oItem.getString("iMarshrutB");
                        iSumm = oItem.getDouble("iSumm");
                        iComment = oItem.getString("iComment");
                        idMyEvent = oItem.getInt("idMyEvent");
                        if (SET_SHOW_EVENT) {
                            // Only here do edit and copy modes load the event list, now with the
                            // stored id as the selection.
                            ToolEventLoad myToolEventLoad = new ToolEventLoad(context, etMyEventId, pb_event, ll_event_load, sp_event, idMyEvent);
                        }
                        // A copy keeps the current date-time set in onCreate; an edit restores the
                        // stored seconds, which the 1000L factor widens to long before
                        // multiplying, since 1700000000 * 1000 would overflow int.
                        if (!COPY_TO_TEMPLATE) {
                            iDateTime = oItem.getInt("iDateTime");
                            tv_datetime.setText(DateUtils.formatDateTime(context, 1000L * iDateTime, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE));
                            // myDate must also hold the restored time, because onDataUpload reads
                            // iDateTime back from myDate.dateAndTime, not from the TextView.
                            myDate.dateAndTime.setTimeInMillis(1000L * iDateTime);
                        }
                        etOdometr.setText("" + iPassazhirov);
                        // Any stored value other than 1 leaves the switch off, and its listener
                        // then sets the field to 0.
                        if(iBagazh == 1){
                            sw_bagazh.setChecked(true);
                        }else{
                            sw_bagazh.setChecked(false);
                        }
                        if(iEda == 1){
                            sw_eda.setChecked(true);
                        }else{
                            sw_eda.setChecked(false);
                        }
                        if(iZhivotnje == 1){
                            sw_zhivotnje.setChecked(true);
                        }else{
                            sw_zhivotnje.setChecked(false);
                        }
                        if(iKurit == 1){
                            sw_kurit.setChecked(true);
                        }else{
                            sw_kurit.setChecked(false);
                        }
                        etMarchA.setText("" + iMarshrutA);
                        etMarchB.setText("" + iMarshrutB);
                        // The sum goes back through its double form, so a stored 150 shows as
                        // "150.0", which parseDouble accepts on the next save.
                        etSum.setText("" + iSumm);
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

    // addItem
    private class MyAddItem extends AsyncTask<String, String, String> {
        ProgressDialog pd;
        /**
         * Same "null" marker as in MyItemDown: it means no reply was read.
         */
        String resultToDisplay = "null";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The save item stays disabled while the request runs, so it cannot start a second
            // upload until onPostExecute re-enables it.
            menuItemDone.setEnabled(false);
            pd = new ProgressDialog(context);
            pd.setTitle(getResources().getString(R.string.f_ogidayte));
            pd.setMessage(getResources().getString(R.string.f_operload));
            pd.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String urlString = params[0];
            InputStream is = null;
            HttpURLConnection urlConnection = null;
            ToolPortConnect myToolPortConnect = new ToolPortConnect();
            // No connection means nothing is sent; the marker is returned and the connection
            // snackbar is shown.
            if (!myToolPortConnect.isOnline()) {
                goAlterDialog = true;
                return resultToDisplay;
            }
            goAlterDialog = false;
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

                // формируем параметры
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("idMyEvent", "" + idMyEvent)
                        .appendQueryParameter("iPassazhirov", "" + iPassazhirov)
                        .appendQueryParameter("iBagazh", "" + iBagazh)
                        .appendQueryParameter("iEda", "" + iEda)
                        .appendQueryParameter("iZhivotnje", "" + iZhivotnje)
                        .appendQueryParameter("iKurit", "" + iKurit)
                        .appendQueryParameter("iMarshrutA", iMarshrutA)
                        .appendQueryParameter("iMarshrutB", iMarshrutB)
                        .appendQueryParameter("iSumm", "" + iSumm)
                        .appendQueryParameter("iComment", iComment)
                        .appendQueryParameter("iDateTime", "" + iDateTime);
                // A new record and a copy both send the car id with item_edit 0, so a copy is
                // saved as a new record; only a plain edit sends the item id with item_edit 1, for
                // example ITEM_ID 42 gives item_id_car_or_id=42&item_edit=1.
                if (COPY_TO_TEMPLATE || !EDIT) {
                    builder.appendQueryParameter("item_id_car_or_id", "" + myCarID);
                    builder.appendQueryParameter("item_edit", "0");
                } else {
                    // This branch is reached only when COPY_TO_TEMPLATE is false and EDIT is true,
                    // so the inner test always holds.
                    if (EDIT) {
                        builder.appendQueryParameter("item_id_car_or_id", "" + ITEM_ID);
                        builder.appendQueryParameter("item_edit", "1");
                    }
                }
                String query = builder.build().getEncodedQuery();

                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                urlConnection.connect();
                is = new BufferedInputStream(urlConnection.getInputStream());
            } catch (Exception e) {
                // Any failure while sending or opening the reply is reported through the shared
                // flag and ends with the "null" marker.
                goAlterDialog = true;
                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                    Log.d(getString(R.string.MyLog), "Exception");
                }
            }
            if (is != null) {
                try {
                    resultToDisplay = IOUtils.toString(is, "UTF-8");
                    is.close();
                } catch (IOException e) {
                    if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                        Log.d(getString(R.string.MyLog), "IOException");
                    }
                } finally {
                    IOUtils.closeQuietly(is);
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
            int otvet = 0;
            // Re-enabled on every outcome, including the connection error and a server-reported
            // failure, so the user can try again.
            menuItemDone.setEnabled(true);
            if (pd.isShowing()) {
                pd.cancel();
            }
            if (goAlterDialog) {
                ToolSnackbarLong mSnackbar;
                mSnackbar = new ToolSnackbarLong(context, ll_back, getString(R.string.error_connect_text), R.color.md_lime_500, R.color.text_dark_primary);
            }
            if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                Log.d(getString(R.string.MyLog), "resultToDisplay = " + resultToDisplay);
            }
            // When nothing was read, only the connection snackbar above is shown and no JSON is
            // parsed.
            if (!resultToDisplay.equals("null")) {
                try {
                    JSONObject jsonobject = new JSONObject(result);
                    JSONObject data = jsonobject.getJSONObject("data");
                    otvet = data.getInt("error");
                    // An error value of 0 shows the server's message.code under f_err_save; any
                    // value other than 0 and 1 changes nothing.
                    if (otvet == 0) {
                        JSONObject oMessage = jsonobject.getJSONObject("message");
                        ErrorCode = oMessage.getString("code");
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(getString(R.string.f_error))
                                .setMessage(getString(R.string.f_err_save) + "\n" + ErrorCode)
                                .setCancelable(false)
                                .setNegativeButton(getString(R.string.f_app_ok),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    } else if (otvet == 1) {
                        mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.f_done_save), R.color.md_green_500, R.color.md_white_1000);
                        // On success the form scrolls back to the top and focus leaves every text
                        // field.
                        sv_body.scrollTo(0, 0);
                        etOdometr.clearFocus();
                        etMarchA.clearFocus();
                        etMarchB.clearFocus();
                        etSum.clearFocus();
                        et_comments.clearFocus();
                        // In edit mode the saved values stay on screen; for a new record or a copy
                        // the text fields are emptied, while the switches, the date-time and the
                        // event selection keep their values for the next entry.
                        if (!EDIT) {
                            etOdometr.setText("");
                            etMarchA.setText("");
                            etMarchB.setText("");
                            etSum.setText("");
                            et_comments.setText("");
                        }
                    }
                } catch (JSONException e) {
                    if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                        Log.d(getString(R.string.MyLog), "JSONException");
                    }
                    // Unlike the download, a reply that is not valid JSON here also tells the user
                    // the save failed.
                    mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.f_err_save), R.color.md_red_500, R.color.md_white_1000);
                }
            }
            if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                Log.d(getString(R.string.MyLog), "otvet = " + otvet);
            }
        }
    }
}
