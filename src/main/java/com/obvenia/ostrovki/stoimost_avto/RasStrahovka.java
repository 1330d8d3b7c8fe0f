/*
 * Shows a form for one car expense record and sends it to a server as a URL-encoded POST. The
 * record has a type (two fixed choices or free text), a sum, an odometer reading, a provider name
 * and address, a comment, a date and an optional reminder period. onCreate reads the car id from
 * shared preferences and the edit, id and copy flags from the launching intent. In edit or copy
 * mode it starts MyItemDown, which fetches the stored record by id and fills the widgets. The save
 * action runs onDataUpload, which validates the widgets and copies them into the i* fields;
 * MyAddItem then posts those fields. Both tasks share the i* fields, goAlterDialog and the widgets
 * with the activity. Both read the server's "data.error" flag to choose between an error dialog
 * and success handling.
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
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

public class RasStrahovka extends AppCompatActivity {
    EditText etOdometr, etSum, etNotifDay, et_comment, etMyEventId;
    AutoCompleteTextView etJobSvoy, etServiceName, etServiceAddress;
    ScrollView sv_body;
    TextView tv_datetime;

    Context context;
    MenuItem menuItemDone;
    LinearLayout ll_event_ots, ll_event, ll_event_load, ll_svoe, ll_back, ll_to_notif_on, rl_calc;
    ProgressBar pb_event;
    Spinner sp_event;
    /**
     * Read from preferences in onCreate; decides whether the event section is shown and whether
     * ToolEventLoad is started, both here and after a record is loaded.
     */
    private Boolean SET_SHOW_EVENT = true;
    /**
     * Sent as "idMyEvent". onDataUpload resets it and then takes it from the text of etMyEventId;
     * MyItemDown overwrites it from the loaded record.
     */
    int idMyEvent = 0;

    RadioGroup rg_str;
    RadioButton rb_osago, rb_casco, rb_svoe;
    Switch sw_to_notif;
    ImageView iv_calc;
    /**
     * Set on the worker thread in doInBackground and read in onPostExecute. It is true when there
     * is no network, the request threw, or reading the body failed. It only adds the connection
     * snackbar; parsing still depends on the body.
     */
    Boolean goAlterDialog = false;
    MyAddItem myAddItem;
    MyItemDown myItemDown;
    /**
     * Its dateAndTime calendar supplies the saved time, and MyItemDown writes a loaded time back
     * into it, so a later save sends the loaded time.
     */
    ToolDataSet myDate;
    Toolbar toolbar = null;
    ToolSnackbar mSnackbar;

    private static final String KEY_TITLE = "title";
    /**
     * Holds the "code" string from the server's "message" object when "data.error" is 0; it is
     * appended to the error dialog text.
     */
    String ErrorCode = "";

    Intent intent;
    private SharedPreferences mSettings;
    SharedPreferences.Editor editor;
    /**
     * Car id from preferences, default 0. It is sent as "forevCarID" and, for new or copied
     * records, also as "item_id_car_or_id".
     */
    int myCarID = 0;
    Boolean EDIT = false;
    int ITEM_ID = 0;
    /**
     * Record time in whole seconds since the epoch, as sent to and received from the server.
     */
    int iDateTime = 0;

    /**
     * MyAddItem posts the record fields here, and MyItemDown posts only "id_item" to strUrlDown.
     */
    String strUrl = ToolVars.SITE_URL + "/php/m/ver-45/cos_strachovka_add";
    String strUrlDown = ToolVars.SITE_URL + "/php/m/ver-45/cos_strachovka_down";
    double iOdometr = 0;
    /**
     * 1, 2 and 3 are set by rb_osago, rb_casco and rb_svoe. It starts at 1, the value rb_osago
     * sets.
     */
    int iType = 1;
    /**
     * Only refreshed from etJobSvoy when rb_svoe is checked; otherwise it keeps its last value and
     * is still sent.
     */
    String iMyType = "";
    double iSumm = 0;
    /**
     * Mirrors sw_to_notif: 1 when on, 0 when off.
     */
    int iNotif = 0;
    /**
     * Parsed from etNotifDay only while the switch is on; otherwise it keeps its last value,
     * loaded or previously saved, and is still sent.
     */
    int iNotifMont = 0;
    String iName = "";
    String iAddress = "";
    String iComment = "";

    /**
     * Passed unchanged to every ToolAutoTextLoad started by the three text watchers.
     */
    private static final int CATEGORY_IT = 208;
    /**
     * Both timeouts are applied to every connection opened by MyAddItem and MyItemDown.
     */
    private static final int CONNECT_TIMEOUT = 300000;// 1000 * 5 * 60 = 5 минут
    private static final int READ_TIMEOUT = 300000;// 1000 * 5 * 60 = 5 минут
    /**
     * From the PUTEXTRA_COPY extra. The record is loaded as in edit mode, but its date is not
     * taken over and it is saved as a new record with "item_edit" set to 0.
     */
    private Boolean COPY_TO_TEMPLATE = false;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before any findViewById call below can return the widgets.
        setContentView(R.layout.ras_strahovka);

        etOdometr = (EditText) findViewById(R.id.etOdometr);
        etJobSvoy = (AutoCompleteTextView) findViewById(R.id.etJobSvoy);
        etSum = (EditText) findViewById(R.id.etSum);
        etServiceName = (AutoCompleteTextView) findViewById(R.id.etServiceName);
        etServiceAddress = (AutoCompleteTextView) findViewById(R.id.etServiceAddress);
        et_comment = (EditText) findViewById(R.id.et_comment);
        etNotifDay = (EditText) findViewById(R.id.etNotifDay);
        sv_body = (ScrollView) findViewById(R.id.sv_body);
        rl_calc = (LinearLayout) findViewById(R.id.rl_calc);
        iv_calc = (ImageView) findViewById(R.id.iv_calc);

        // Each of the three watchers starts a lookup only when its field holds exactly one
        // character. Typing "a" then "ab" fires once, and deleting back to one character fires
        // again. The last argument (0, 1, 2) tells the three fields apart. The listeners read
        // context, which is assigned further down; that works because they only run on later text
        // changes.
        etServiceName.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (etServiceName.getText().length() == 1) {
                    new ToolAutoTextLoad(context, etServiceName, etServiceName.getText().toString(), CATEGORY_IT, 0).execute();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        etServiceAddress.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (etServiceAddress.getText().length() == 1) {
                    // Same one-character rule as the provider name field, with index 1.
                    new ToolAutoTextLoad(context, etServiceAddress, etServiceAddress.getText().toString(), CATEGORY_IT, 1).execute();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        etJobSvoy.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (etJobSvoy.getText().length() == 1) {
                    // Same rule for the custom type text, with index 2.
                    new ToolAutoTextLoad(context, etJobSvoy, etJobSvoy.getText().toString(), CATEGORY_IT, 2).execute();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        intent = getIntent();

        mSettings = getSharedPreferences(getString(R.string.APP_PREFERENCES), Context.MODE_PRIVATE);
        // The editor is kept in a field so MyAddItem can store a larger odometer reading after a
        // successful save.
        editor = mSettings.edit();

        myCarID = mSettings.getInt(getString(R.string.APP_PREFERENCES_GLOBAL_ID_CAR), 0);
        ll_back = (LinearLayout) findViewById(R.id.ll_back);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // getSupportActionBar is non-null here only because setSupportActionBar was called with
        // the toolbar just before.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setBackgroundColor(0xfff44336);
        getSupportActionBar().setHomeButtonEnabled(true);
        context = RasStrahovka.this;

        getSupportActionBar().setSubtitle(mSettings.getString(getString(R.string.APP_PREFERENCES_CAR_NAME), ""));

        // The calculator is handed the sum field and its container and icon; the instance itself
        // is not kept.
        new ToolCalculator(context, rl_calc, etSum, iv_calc);

        // Prefills the odometer with the stored global reading, formatted as a float, for example
        // "12345.0".
        etOdometr.setText("" + mSettings.getFloat(getString(R.string.APP_PREFERENCES_GLOBAL_ODOMETR), 0));

        if (intent != null) {
            // Missing extras fall back to false and 0, which means a new record.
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

        // Created in code rather than found in the layout. ToolEventLoad receives it and
        // onDataUpload reads its text as the event id, so it carries the chosen event between
        // them.
        etMyEventId = new EditText(context);

        if (SET_SHOW_EVENT) {
            ll_event_ots.setVisibility(View.VISIBLE);
            ll_event.setVisibility(View.VISIBLE);

            // Only new records load the event list with 0 here; edit and copy start ToolEventLoad
            // later from MyItemDown with the loaded event id.
            if (!EDIT && !COPY_TO_TEMPLATE) {
                new ToolEventLoad(context, etMyEventId, pb_event, ll_event_load, sp_event, 0);
            }
        } else {
            ll_event_ots.setVisibility(View.GONE);
            ll_event.setVisibility(View.GONE);

        }

        if (EDIT) {
            // When both flags are set, the copy title set further down replaces this one.
            getSupportActionBar().setTitle(getResources().getString(R.string.f_plan_edit).toString());
        }

        tv_datetime = (TextView) findViewById(R.id.tv_datetime);
        myDate = new ToolDataSet(context, tv_datetime);
        // Sets the starting date and time. MyItemDown may replace them in edit mode, but not in
        // copy mode.
        myDate.setInitialDateTime();

        ll_svoe = (LinearLayout) findViewById(R.id.ll_svoe);
        rg_str = (RadioGroup) findViewById(R.id.rg_str);
        rb_osago = (RadioButton) findViewById(R.id.rb_osago);
        rb_casco = (RadioButton) findViewById(R.id.rb_casco);
        rb_svoe = (RadioButton) findViewById(R.id.rb_svoe);
        ll_to_notif_on = (LinearLayout) findViewById(R.id.ll_to_notif_on);
        sw_to_notif = (Switch) findViewById(R.id.sw_to_notif);

        // Each radio listener acts only when isChecked is true, because the button being unchecked
        // also gets a callback. Each one sets iType and shows the custom-text row only for
        // rb_svoe.
        rb_osago.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    ll_svoe.setVisibility(View.GONE);
                    iType = 1;
                }
            }
        });

        rb_casco.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    ll_svoe.setVisibility(View.GONE);
                    iType = 2;
                }
            }
        });

        rb_svoe.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    ll_svoe.setVisibility(View.VISIBLE);
                    iType = 3;
                }
            }
        });

        // Keeps iNotif and the visibility of the reminder-days row in step with the switch.
        sw_to_notif.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    ll_to_notif_on.setVisibility(View.VISIBLE);
                    iNotif = 1;
                } else {
                    ll_to_notif_on.setVisibility(View.GONE);
                    iNotif = 0;
                }
            }
        });

        // The listeners are registered before the load starts, so setChecked calls in
        // MyItemDown.onPostExecute also update iType, iNotif and the visible rows.
        if (EDIT) {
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

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Hides the soft keyboard for any menu item; the null check covers the case where no view
        // has focus.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        switch (item.getItemId()) {
            case R.id.menu_date:
                myDate.setTime();
                myDate.setDate();
                return true;

            case R.id.menu_done:
                // Stored so MyAddItem can disable and re-enable it. It must be assigned before
                // onDataUpload, because onPreExecute calls setEnabled on it.
                menuItemDone = item;
                onDataUpload();
                return true;

            case android.R.id.home:
                finish();
                return true;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Same date-and-time picking as the menu_date item; the View parameter lets it be bound as a
     * click handler.
     */
    public void otTimeSet(View v) {
        myDate.setTime();
        myDate.setDate();
    }

    /**
     * The checks run in order, and the first failing one shows a red snackbar and returns without
     * sending anything.
     */
    void onDataUpload() {
        if (etOdometr.getText().length() == 0) {
            mSnackbar = new ToolSnackbar(context, ll_back,
                    getString(R.string.errornonodom), R.color.md_red_500, R.color.md_white_1000);
            return;
        }
        if (etSum.getText().length() == 0) {
            mSnackbar = new ToolSnackbar(context, ll_back,
                    getString(R.string.fuel_err_summ_non), R.color.md_red_500, R.color.md_white_1000);
            return;
        }
        // Custom type text is required only when rb_svoe is checked, and reminder days only when
        // the switch is on.
        if (rb_svoe.isChecked() && etJobSvoy.getText().length() == 0) {
            mSnackbar = new ToolSnackbar(context, ll_back,
                    getString(R.string.err_strah_non_type), R.color.md_red_500, R.color.md_white_1000);
            return;
        }
        if (sw_to_notif.isChecked() && etNotifDay.getText().length() == 0) {
            mSnackbar = new ToolSnackbar(context, ll_back,
                    getString(R.string.err_period_strah_non), R.color.md_red_500, R.color.md_white_1000);
            return;
        }

        // Converts milliseconds to whole seconds, truncating; for example 90,500 ms becomes 90.
        iDateTime = (int)(myDate.dateAndTime.getTimeInMillis() / 1000);
        // Text such as "12,5" or a lone "." throws NumberFormatException and aborts with the
        // generic error. Fields parsed before the failure keep their new values.
        try {
        iOdometr = Double.parseDouble(etOdometr.getText().toString());
        if (rb_svoe.isChecked()) {
            iMyType = etJobSvoy.getText().toString();
        }
        iSumm = Double.parseDouble(etSum.getText().toString());
        if (sw_to_notif.isChecked()) {
            iNotifMont = Integer.parseInt(etNotifDay.getText().toString());
        }
        } catch (NumberFormatException e) {
            mSnackbar = new ToolSnackbar(context, ll_back,
                    getString(R.string.f_error), R.color.md_red_500, R.color.md_white_1000);
            return;
        }
        // These texts are sent as typed, empty or not, with no parsing.
        iName = etServiceName.getText().toString();
        iAddress = etServiceAddress.getText().toString();
        iComment = et_comment.getText().toString();

        // Reset first so a previous event id is not resent when etMyEventId is empty.
        idMyEvent = 0;
        if (etMyEventId.getText().length() != 0) {
            idMyEvent = Integer.parseInt(etMyEventId.getText().toString());
        }

        // A new task is created for each save, because one AsyncTask instance can be executed only
        // once.
        myAddItem = new MyAddItem();
        myAddItem.execute(strUrl);
    }

    /**
     * Posts the record built by onDataUpload and, on success, stores a larger odometer value and
     * clears the form for new entries.
     */
    private class MyAddItem extends AsyncTask<String, String, String> {
        //This class is for communicating with server
        String resultToDisplay = "null"; //This contains result message that should be displayed to user
        ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            //Show a progress dialog while the record is being saved
            super.onPreExecute();
            // Blocks a second submit while this one runs; onPostExecute enables it again.
            menuItemDone.setEnabled(false);
            pd = new ProgressDialog(context);
            pd.setTitle(getResources().getString(R.string.f_ogidayte));
            pd.setMessage(getResources().getString(R.string.f_operload));
            pd.show();
        }

        @Override
        protected String doInBackground(String... params) {
            //This method handles the communication with server and retrieving of information after sending data
            String strUrl = params[0];

            ToolPortConnect myConnect = new ToolPortConnect();
            // When offline, it returns the "null" marker at once without opening a connection.
            boolean myWeb = myConnect.isOnline();

            if (!myWeb) {
                goAlterDialog = true;
                return resultToDisplay;
            } else {
                goAlterDialog = false;
            }

            URL url;
            InputStream is = null;
            HttpURLConnection urlConnection = null;

            // Make request to server and getting input stream
            try {
                url = new URL(strUrl);

                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                    Log.d(getString(R.string.MyLog), "url = " + url);
                }

                urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setReadTimeout(READ_TIMEOUT);
                urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                // getEncodedQuery turns these pairs into a URL-encoded form body, for example an
                // iName of "A B" becomes "iName=A%20B". Numbers are sent via string concatenation,
                // so an iOdometr of 12345 goes out as "12345.0".
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("idMyEvent", "" + idMyEvent)
                        .appendQueryParameter("forevCarID", "" + myCarID)
                        .appendQueryParameter("iOdometr", "" + iOdometr)
                        .appendQueryParameter("iType", "" + iType)
                        .appendQueryParameter("iMyType", iMyType)
                        .appendQueryParameter("iSumm", "" + iSumm)
                        .appendQueryParameter("iNotif", "" + iNotif)
                        .appendQueryParameter("iNotifMont", "" + iNotifMont)
                        .appendQueryParameter("iName", iName)
                        .appendQueryParameter("iAddress", iAddress)
                        .appendQueryParameter("iComment", iComment)
                        .appendQueryParameter("iDateTime", "" + iDateTime);

                // Only a real edit, not a copy, sends the stored record id with "item_edit" set to
                // 1. New and copied records send the car id with "item_edit" set to 0, so the
                // server receives a new record.
                if (!COPY_TO_TEMPLATE && EDIT) {
                    if (EDIT) {
                        builder.appendQueryParameter("item_id_car_or_id", "" + ITEM_ID)
                                .appendQueryParameter("item_edit", "1");
                    }
                } else { // new record or copy from template
                    builder.appendQueryParameter("item_id_car_or_id", "" + myCarID)
                            .appendQueryParameter("item_edit", "0");
                }

                String query = builder.build().getEncodedQuery();

                // The body is written as UTF-8 and the streams are closed before the response is
                // read.
                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                urlConnection.connect();

                is = new BufferedInputStream(urlConnection.getInputStream());
            } catch (Exception e) {
                // Any failure, including an HTTP error status that makes getInputStream throw,
                // leaves is null so the result stays "null".
                goAlterDialog = true;
                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                    Log.d(getString(R.string.MyLog), "Exception");
                }
            }

            if (is != null) {
                try {
                    // The whole response body is read as one UTF-8 string.
                    resultToDisplay = IOUtils.toString(is, "UTF-8");
                } catch (IOException e) {
                    goAlterDialog = true;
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

            return resultToDisplay; //Returning value to postExecute's result parameter
        }

        @Override
        protected void onPostExecute(String result){
            //Parsing the JSON answer of the server
            super.onPostExecute(result);
            // This snackbar is only a notice; the result is still parsed below if it is not
            // "null".
            if (goAlterDialog) {
                new ToolSnackbarLong(context, ll_back,
                        getString(R.string.error_connect_text),
                        R.color.md_lime_500, R.color.text_dark_primary);
            }
            // Re-enabled before parsing, so a JSON failure cannot leave the save action disabled.
            menuItemDone.setEnabled(true);
            if (pd.isShowing()) {
                pd.cancel();
            }
            if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                Log.d(getString(R.string.MyLog), "resultToDisplay = " + resultToDisplay);
            }

            int otvet = 0;

            // The "null" marker skips parsing; a body that is literally "null" is treated the same
            // way.
            if (!resultToDisplay.equals("null")) {
                JSONObject jsonRootObject;

                try {
                    // The expected shape is {"data":{"error":n}} plus {"message":{"code":...}} on
                    // error. Any missing key throws JSONException and is handled by the catch
                    // below.
                    jsonRootObject = new JSONObject(result);

                    JSONObject jsonChildObject = jsonRootObject.getJSONObject("data");

                    otvet = jsonChildObject.getInt("error");
                    // 0 shows a modal dialog with the server code, and 1 is success. Any other
                    // value only reaches the log.
                    if (otvet == 0) { // Ошибка в запросе
                        JSONObject jsonChildObjectMess = jsonRootObject.getJSONObject("message");
                        ErrorCode = jsonChildObjectMess.getString("code");

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(getString(R.string.f_error))
                        .setMessage(getString(R.string.f_err_save) + "\n" + ErrorCode)
                        .setCancelable(false).setNegativeButton(getString(R.string.f_app_ok),
                                        new DialogInterface.OnClickListener() {

                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    } else if (otvet == 1) { // Запись выполнена успешно
                        mSnackbar = new ToolSnackbar(context, ll_back,
                                getString(R.string.save_done), R.color.md_green_500, R.color.md_white_1000);
                        sv_body.scrollTo(0, 0);
                        etSum.clearFocus();
                        etNotifDay.clearFocus();
                        et_comment.clearFocus();
                        etServiceName.clearFocus();
                        etServiceAddress.clearFocus();
                        etOdometr.clearFocus();

                        // Only raises the stored global reading. With 12000 stored, saving 11500
                        // leaves 12000, while saving 12500 stores 12500. apply writes
                        // asynchronously, but the in-memory value is updated at once.
                        if (iOdometr > mSettings.getFloat(getString(R.string.APP_PREFERENCES_GLOBAL_ODOMETR), 0)) {
                            editor.putFloat(getString(R.string.APP_PREFERENCES_GLOBAL_ODOMETR), (float) iOdometr);
                            editor.apply();
                        }

                        // For new and copied records the form is cleared for the next entry, and
                        // the odometer is refilled with the possibly raised reading. The type
                        // choice, custom text and date stay as they were. In edit mode every field
                        // is kept.
                        if (!EDIT) {
                            etOdometr.setText("" + mSettings.getFloat(getString(R.string.APP_PREFERENCES_GLOBAL_ODOMETR), 0));
                            etSum.setText("");
                            etNotifDay.setText("");
                            et_comment.setText("");
                            etServiceName.setText("");
                            etServiceAddress.setText("");
                            sw_to_notif.setChecked(false);
                        }
                    }
                } catch (JSONException e) {
                    // An unexpected response shape is reported as a save error.
                    mSnackbar = new ToolSnackbar(context, ll_back,
                            getString(R.string.f_err_save), R.color.md_red_500, R.color.md_white_1000);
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
     * Fetches the record ITEM_ID from strUrlDown and copies its values into the i* fields and the
     * widgets.
     */
    private class MyItemDown extends AsyncTask<String, String, String> {
        //This class is for communicating with server
        String resultToDisplay = "null"; //This contains result message that should be displayed to user
        ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            //Show a progress dialog while the record is being loaded
            super.onPreExecute();
            pd = new ProgressDialog(context);
            pd.setTitle(getResources().getString(R.string.f_ogidayte));
            pd.setMessage(getResources().getString(R.string.f_operload));
            pd.show();
        }

        @Override
        protected String doInBackground(String... params) {
            //This method handles the communication with server and retrieving of information after sending data
            String strUrl = params[0];

            ToolPortConnect myConnect = new ToolPortConnect();
            boolean myWeb = myConnect.isOnline();

            if (!myWeb) {
                goAlterDialog = true;
                return resultToDisplay;
            } else {
                goAlterDialog = false;
            }

            URL url;
            InputStream is = null;
            HttpURLConnection urlConnection = null;

            // Make request to server and getting input stream
            try {
                url = new URL(strUrl);

                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                    Log.d(getString(R.string.MyLog), "url = " + url);
                }

                urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setReadTimeout(READ_TIMEOUT);
                urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                // Only the record id is sent; the car id is not part of this request.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("id_item", "" + ITEM_ID);

                String query = builder.build().getEncodedQuery();

                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                urlConnection.connect();

                is = new BufferedInputStream(urlConnection.getInputStream());
            } catch (Exception e) {
                goAlterDialog = true;
                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                    Log.d(getString(R.string.MyLog), "Exception");
                }
            }

            if (is != null) {
                try {
                    resultToDisplay = IOUtils.toString(is, "UTF-8");
                } catch (IOException e) {
                    goAlterDialog = true;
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

            return resultToDisplay; //Returning value to postExecute's result parameter
        }

        @Override
        protected void onPostExecute(String result){
            //Parsing the JSON answer of the server
            super.onPostExecute(result);
            if (goAlterDialog) {
                new ToolSnackbarLong(context, ll_back,
                        getString(R.string.error_connect_text),
                        R.color.md_lime_500, R.color.text_dark_primary);
            }
            if (pd.isShowing()) {
                pd.cancel();
            }
            if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                Log.d(getString(R.string.MyLog), "resultToDisplay = " + resultToDisplay);
            }

            int otvet = 0;

            if (!resultToDisplay.equals("null")) {
                JSONObject jsonRootObject;

                try {
                    jsonRootObject = new JSONObject(result);

                    // The response uses the same envelope as the save call, with the record under
                    // "item".
                    JSONObject jsonChildObject = jsonRootObject.getJSONObject("data");

                    otvet = jsonChildObject.getInt("error");

                    if (otvet == 0) { // Ошибка в запросе
                        JSONObject jsonChildObjectMess = jsonRootObject.getJSONObject("message");
                        ErrorCode = jsonChildObjectMess.getString("code");

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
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
                    } else if (otvet == 1) { // Запись получена успешно
                        // Every key is read with a strict getter, so a missing key throws before
                        // any widget below is set. The date may already have been updated by then.
                        JSONObject jsonChildObjectItem = jsonRootObject.getJSONObject("item");

                        // In copy mode the date set by setInitialDateTime is kept. The 1000L makes
                        // the product a long, because int math overflows for any seconds value
                        // above 2,147,483.
                        if (!COPY_TO_TEMPLATE) { iDateTime = jsonChildObjectItem.getInt("iDateTime"); // Время события
                            tv_datetime.setText(DateUtils.formatDateTime(context, iDateTime * 1000L,
                                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));
                            myDate.dateAndTime.setTimeInMillis(iDateTime * 1000L);
                        }

                        iType = jsonChildObjectItem.getInt("iType"); // Тип страховки
                        iMyType = jsonChildObjectItem.getString("iMyType"); // Текст страховки
                        iSumm = jsonChildObjectItem.getDouble("iSumm"); // Сумма
                        iNotif = jsonChildObjectItem.getInt("iNotif"); // Уведомление
                        iNotifMont = jsonChildObjectItem.getInt("iNotifMont"); // Дней до уведомление
                        iName = jsonChildObjectItem.getString("iName"); // название страховщика
                        iAddress = jsonChildObjectItem.getString("iAddress"); // адрес страховщика
                        iComment = jsonChildObjectItem.getString("iComment"); // Комментрий к записи

                        iOdometr = jsonChildObjectItem.getDouble("iOdometr"); // Пробег
                        idMyEvent = jsonChildObjectItem.getInt("idMyEvent"); // Идентификатор события

                        // The event list is loaded with the record's event id, so that event can
                        // be preselected.
                        if (SET_SHOW_EVENT) {
                            new ToolEventLoad(context, etMyEventId, pb_event, ll_event_load, sp_event, idMyEvent);
                        }

                        etOdometr.setText("" + iOdometr); // odometr

                        // setChecked fires the radio listeners, which set iType again and show or
                        // hide the custom-text row. A type other than 1, 2 or 3 leaves the radios
                        // untouched.
                        if (iType == 3) { // Свой тип
                            rb_svoe.setChecked(true);
                            etJobSvoy.setText(iMyType);
                        } else if (iType == 1) { // ОСАГО
                            rb_osago.setChecked(true);
                        } else if (iType == 2) { // КАСКО
                            rb_casco.setChecked(true);
                        }

                        etSum.setText("" + iSumm); // Summa

                        // Turning the switch on fires its listener, which shows the days row and
                        // keeps iNotif at 1; any other value turns it off.
                        if (iNotif == 1) {
                            sw_to_notif.setChecked(true);
                            etNotifDay.setText("" + iNotifMont);
                        } else {
                            sw_to_notif.setChecked(false);
                        }

                        etServiceName.setText(iName);
                        etServiceAddress.setText(iAddress);
                        et_comment.setText(iComment);
                    }
                } catch (JSONException e) {
                    // A malformed record is only logged; no message is shown to the user, unlike
                    // on save.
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
