/*
 * Activity that records a leasing or credit payment for the car chosen in preferences: odometer,
 * sum, service name and address, comment, date-time, an optional reminder period and an optional
 * linked event. onCreate wires the views and listeners, reads the car id and last odometer from
 * SharedPreferences and, when started to edit or copy an item, runs MyItemDown to fetch that item
 * and fill the form. The Done menu item calls onDataUpload, which checks the inputs and copies
 * them into the i* fields that MyAddItem then posts as a form body. Both tasks share goAlterDialog
 * to report connection failures, and both read the server reply as JSON where data.error is 1 on
 * success and 0 on failure, with message.code shown in a dialog.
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

public class RasLising extends AppCompatActivity {

    /**
     * App preferences: selected car id and name, highest known odometer, the leasing/credit choice
     * and the flag that shows events.
     */
    private SharedPreferences mSettings;
    /**
     * One shared editor, written by the radio listeners and by MyAddItem after a successful save.
     */
    SharedPreferences.Editor editor;

    /**
     * Holds the chosen moment in its dateAndTime calendar; onDataUpload reads it and MyItemDown
     * overwrites it when editing.
     */
    ToolDataSet myDate;

    Context context;

    EditText etOdometr, etSum, etNotifDay;
    LinearLayout rl_calc;
    ImageView iv_calc;
    AutoCompleteTextView etServiceName, etServiceAddress;
    RadioButton rb_lising, rb_credit;
    /**
     * 0 when the leasing radio is checked, 1 for credit; kept in preferences and sent to the
     * server as iType.
     */
    private int LIS_OR_CRED = 0;
    EditText et_comment;
    TextView tv_datetime;

    /**
     * Read from APP_SHOW_EVENT (default true); decides both the event block's visibility and
     * whether ToolEventLoad runs at all.
     */
    private Boolean SET_SHOW_EVENT = true;
    LinearLayout ll_event_ots, ll_event, ll_event_load;
    Spinner sp_event;
    ProgressBar pb_event;
    /**
     * Created in code rather than found in the layout; it carries the event id between
     * ToolEventLoad and onDataUpload.
     */
    EditText etMyEventId;
    /**
     * 0 means no linked event; onDataUpload only replaces it when etMyEventId holds text.
     */
    int idMyEvent = 0;

    /**
     * Car id from preferences, 0 when none is stored; sent as forevCarID and, for new records, as
     * item_id_car_or_id.
     */
    int myCarID = 0;

    /**
     * EDIT and ITEM_ID come from intent extras and default to false and 0 when absent.
     */
    Boolean EDIT = false;
    Intent intent;
    int ITEM_ID = 0;

    /**
     * Moment of the record in whole seconds since the epoch, as sent to and read from the server.
     */
    int iDateTime = 0;

    MyAddItem myAddItem;
    MyItemDown myItemDown;
    /**
     * Both endpoints take a POST form body; strUrl saves a record, strUrlDown fetches one by id.
     */
    String strUrl = ToolVars.SITE_URL + "/php/m/ver-45/cos_lising_add";
    String strUrlDown = ToolVars.SITE_URL + "/php/m/ver-45/cos_lising_down";

    ScrollView sv_body;
    LinearLayout ll_back;

    Toolbar toolbar = null;
    MenuItem menuItemDone;

    ToolSnackbar mSnackbar;
    /**
     * Written on the background thread in doInBackground and read in onPostExecute; true when the
     * device is offline or the request threw.
     */
    Boolean goAlterDialog = false;

    /**
     * Server error code text, appended to the message of the failure dialog.
     */
    String ErrorCode = "";

    LinearLayout ll_to_notif_on;
    Switch sw_to_notif;

    /**
     * When true an existing item is loaded as a template but saved as a new record, and its date
     * is not taken over.
     */
    private Boolean COPY_TO_TEMPLATE = false;
    /**
     * 1 while the reminder switch is on, else 0; iNotifDay is the typed period, forced to 0 when
     * the reminder is off.
     */
    private int iNotif = 0;
    private int iNotifDay = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout must be set before any findViewById below, otherwise each lookup returns null.
        setContentView(R.layout.ras_lising);

        etOdometr = (EditText)findViewById(R.id.etOdometr);
        etSum = (EditText)findViewById(R.id.etSum);
        etServiceName = (AutoCompleteTextView) findViewById(R.id.etServiceName);
        etServiceAddress = (AutoCompleteTextView) findViewById(R.id.etServiceAddress);
        et_comment = (EditText)findViewById(R.id.et_comment);
        etNotifDay = (EditText)findViewById(R.id.etNotifDay);

        sv_body = (ScrollView)findViewById(R.id.sv_body);

        rb_lising = (RadioButton)findViewById(R.id.rb_lising);
        rb_credit = (RadioButton)findViewById(R.id.rb_credit);

        sw_to_notif = (Switch) findViewById(R.id.sw_to_notif);
        ll_to_notif_on = (LinearLayout)findViewById(R.id.ll_to_notif_on);

        etNotifDay = (EditText)findViewById(R.id.etNotifDay);

        rl_calc = (LinearLayout)findViewById(R.id.rl_calc);
        iv_calc = (ImageView)findViewById(R.id.iv_calc);

        // Autocomplete for the service name; CATEGORY_IT and the last argument 0 go to
        // ToolAutoTextLoad together with the typed first character.
        etServiceName.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int myTextLen = etServiceName.getText().length();
                if(myTextLen==1){
                    // Starts ToolAutoTextLoad only when the text length becomes exactly 1, so
                    // further typing starts no more loads. Clearing the field and typing again
                    // starts one.
                    new ToolAutoTextLoad(context,etServiceName,etServiceName.getText().toString(),CATEGORY_IT,0).execute();
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {

            }
        });

        // Same one-character trigger as the name field, but with 1 as the last argument so the
        // address field gets its own suggestions.
        etServiceAddress.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int myTextLen = etServiceAddress.getText().length();
                if(myTextLen==1){
                    new ToolAutoTextLoad(context,etServiceAddress,etServiceAddress.getText().toString(),CATEGORY_IT,1).execute();
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {

            }
        });

        intent = getIntent();

        // Preferences are opened before the toolbar and extras code below, which read the car
        // name, odometer and event flag from them.
        mSettings = getSharedPreferences(getString(R.string.APP_PREFERENCES), Context.MODE_PRIVATE);
        editor = mSettings.edit();
        myCarID = mSettings.getInt(getString(R.string.APP_PREFERENCES_GLOBAL_ID_CAR), 0);

        ll_back = (LinearLayout)findViewById(R.id.ll_back);

        toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Passed to setBackgroundColor as a packed colour int.
        toolbar.setBackgroundColor(-769226);
        getSupportActionBar().setHomeButtonEnabled(true);
        // Set here, after the text watchers are attached; they read context only when text
        // changes, which is later, while ToolCalculator and the event loading below use it right
        // away.
        context = this;

        getSupportActionBar().setSubtitle(mSettings.getString(getString(R.string.APP_PREFERENCES_CAR_NAME),""));

        new ToolCalculator(context, rl_calc, etSum, iv_calc);

        // Prefills the odometer with the last stored global value, printed as a float, e.g.
        // 12345.0f becomes "12345.0".
        etOdometr.setText(""+mSettings.getFloat(getString(R.string.APP_PREFERENCES_GLOBAL_ODOMETR), 0.0f));
        // Extras decide the mode: plain entry, edit of ITEM_ID, or copy of ITEM_ID into a new
        // record.
        if(intent!=null){
            EDIT = intent.getBooleanExtra(getString(R.string.PUTEXTRA_EDIT), false);
            ITEM_ID = intent.getIntExtra(getString(R.string.PUTEXTRA_ID), 0);

            COPY_TO_TEMPLATE = intent.getBooleanExtra(getString(R.string.PUTEXTRA_COPY), false);
        }

        SET_SHOW_EVENT = mSettings.getBoolean(getString(R.string.APP_SHOW_EVENT), true);

        ll_event_ots = (LinearLayout)findViewById(R.id.ll_event_ots);
        ll_event = (LinearLayout)findViewById(R.id.ll_event);
        pb_event = (ProgressBar)findViewById(R.id.pb_event);
        ll_event_load = (LinearLayout)findViewById(R.id.ll_event_load);
        sp_event = (Spinner)findViewById(R.id.sp_event);
        etMyEventId = new EditText(context);
        // For a new record the event list loads now with id 0; for edit or copy it is loaded later
        // in MyItemDown with the item's saved id.
        if(SET_SHOW_EVENT) {
            ll_event_ots.setVisibility(View.VISIBLE);
            ll_event.setVisibility(View.VISIBLE);

            if(!EDIT){
                if(!COPY_TO_TEMPLATE) {
                    new ToolEventLoad(context, etMyEventId, pb_event, ll_event_load, sp_event, 0);
                }
            }
        }else{
            ll_event_ots.setVisibility(View.GONE);
            ll_event.setVisibility(View.GONE);
        }

        if(EDIT){
            getSupportActionBar().setTitle(getResources().getString(R.string.f_plan_edit).toString());
        }

        tv_datetime = (TextView)findViewById(R.id.tv_datetime);
        // setInitialDateTime gives the default moment that a new or copied record keeps unless the
        // user picks another.
        myDate = new ToolDataSet(context, tv_datetime);
        myDate.setInitialDateTime();

        // Restores the last choice; any stored value other than 0 checks the credit radio.
        LIS_OR_CRED = mSettings.getInt(getString(R.string.LISING_OR_CREDIT), 0);
        if(LIS_OR_CRED==0){
            rb_lising.setChecked(true);
        }else{
            rb_credit.setChecked(true);
        }

        // Listeners are attached after the restore above, so restoring does not write the
        // preference again; only the button that becomes checked stores its value.
        rb_lising.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    LIS_OR_CRED = 0;
                    editor.putInt(getString(R.string.LISING_OR_CREDIT), LIS_OR_CRED);
                    editor.apply();
                }
            }
        });
        rb_credit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    LIS_OR_CRED = 1;
                    editor.putInt(getString(R.string.LISING_OR_CREDIT), LIS_OR_CRED);
                    editor.apply();
                }
            }
        });

        // Shows the period field only while the reminder is on, and keeps iNotif in step for
        // onDataUpload and MyAddItem.
        sw_to_notif.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    ll_to_notif_on.setVisibility(View.VISIBLE);
                    iNotif = 1;
                }else{
                    ll_to_notif_on.setVisibility(View.GONE);
                    iNotif = 0;
                }
            }
        });

        // Editing fetches the stored item by ITEM_ID and fills the form from it.
        if(EDIT) {
            myItemDown = new MyItemDown();
            myItemDown.execute(strUrlDown);
        }

        // Copy mode also fetches the item, but MyAddItem later saves it as a new record for the
        // car.
        if(COPY_TO_TEMPLATE){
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
        // Hides the soft keyboard before any menu action so snackbars and pickers are not covered.
        InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null) imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        int id = item.getItemId();
        switch (id){
            case android.R.id.home:
                finish();
                return true;

            case R.id.menu_date:
                // Opens the time step first, then the date step, through ToolDataSet.
                myDate.setTime();
                myDate.setDate();
                return true;

            case R.id.menu_done:
                // Kept so MyAddItem can disable this item while a save is running and enable it
                // again afterwards.
                menuItemDone = item;
                onDataUpload();
                return true;

            default:break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Same picker sequence as the menu_date action, for use from a view.
     */
    public void otTimeSet(View v){
        myDate.setTime();
        myDate.setDate();
    }

    /**
     * Checks run in order and the first failure shows one red snackbar and returns without sending
     * anything.
     */
    void onDataUpload(){

        // Empty fields are caught before parsing so they get the same message as unparsable text;
        // "12a" passes this check but fails the parse below.
        if(etOdometr.getText().length()==0){
            mSnackbar = new ToolSnackbar(context,ll_back,getString(R.string.errornonodom),R.color.md_red_500,R.color.md_white_1000);
            return;
        }

        if(etSum.getText().length()==0){
            mSnackbar = new ToolSnackbar(context,ll_back,getString(R.string.fuel_err_summ_non),R.color.md_red_500,R.color.md_white_1000);
            return;
        }

        // The period is required only while the reminder switch is on.
        if(iNotif==1 && etNotifDay.getText().length()==0){
            mSnackbar = new ToolSnackbar(context,ll_back,getString(R.string.err_period_strah_non),R.color.md_red_500,R.color.md_white_1000);
            return;
        }

        if(iNotif==1){
            iNotifDay = Integer.parseInt(etNotifDay.getText().toString());
        }else{
            iNotifDay = 0;
        }

        // Parse failures reuse the empty-field messages, so the user sees one message per field.
        try {
            iOdometr = Double.parseDouble(etOdometr.getText().toString());
        } catch (NumberFormatException e) {
            mSnackbar = new ToolSnackbar(context,ll_back,getString(R.string.errornonodom),R.color.md_red_500,R.color.md_white_1000);
            return;
        }
        try {
            iSumm = Double.parseDouble(etSum.getText().toString());
        } catch (NumberFormatException e) {
            mSnackbar = new ToolSnackbar(context,ll_back,getString(R.string.fuel_err_summ_non),R.color.md_red_500,R.color.md_white_1000);
            return;
        }
        iName = etServiceName.getText().toString();
        iAddress = etServiceAddress.getText().toString();
        iComments = et_comment.getText().toString();

        // Milliseconds to whole seconds, truncated; e.g. 90,500 ms gives 90.
        iDateTime = (int)(myDate.dateAndTime.getTimeInMillis() / 1000);

        // Reset first so an id from an earlier save is not sent when the event field is empty.
        idMyEvent = 0;
        if(etMyEventId.getText().length()!=0){
            idMyEvent = Integer.parseInt(etMyEventId.getText().toString());
        }

        // A new task per save, since an AsyncTask instance can be executed only once.
        myAddItem = new MyAddItem();
        myAddItem.execute(strUrl);
    }

    /**
     * Filled by onDataUpload or by MyItemDown and read by MyAddItem on its background thread.
     */
    double iOdometr = 0;
    double iSumm = 0;
    String iName = "";
    String iAddress = "";
    String iComments = "";

    /**
     * Both limits are 300,000 ms, i.e. five minutes each for connecting and for reading.
     */
    private static final int CONNECT_TIMEOUT = 300000;
    private static final int READ_TIMEOUT = 300000;

    /**
     * Category number handed to ToolAutoTextLoad for both autocomplete fields.
     */
    private static final int CATEGORY_IT = 211;

    /**
     * Posts the form values to strUrl and reports the outcome: failure dialog, or a success
     * snackbar followed by resetting the form for the next entry.
     */
    private class MyAddItem extends AsyncTask<String, String, String> {
        ProgressDialog pd;
        /**
         * The string "null" marks that no body was read; onPostExecute skips parsing while it
         * holds this value.
         */
        String resultToDisplay = "null";
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Disabled so a second tap cannot start another save while this one runs;
            // onPostExecute enables it again in every case.
            menuItemDone.setEnabled(false);
            pd = new ProgressDialog(context);
            pd.setTitle(getResources().getString(R.string.f_ogidayte));
            pd.setMessage(getResources().getString(R.string.f_operload));

            pd.show();

        }
        @Override
        protected String doInBackground(String... str) {
            HttpURLConnection connection = null;
            InputStream stream = null;
            String link = str[0];
            ToolPortConnect myPortConnect = new ToolPortConnect();

            // Offline: no connection is opened and the sentinel result makes onPostExecute show
            // only the connection snackbar.
            if(!myPortConnect.isOnline()){
                goAlterDialog = true;
                return resultToDisplay;
            }
            goAlterDialog = false;
            try
            {
                URL url = new URL(link);
                if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog),"url = "+url);

                connection = (HttpURLConnection)url.openConnection();
                connection.setConnectTimeout(CONNECT_TIMEOUT);
                connection.setReadTimeout(READ_TIMEOUT);
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);

                // Numbers are sent as Java prints them, so a sum of 1500 goes as "1500.0"; text
                // values are percent-encoded by the builder.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("idMyEvent", "" + idMyEvent)
                        .appendQueryParameter("forevCarID", ""+myCarID)
                        .appendQueryParameter("iOdometr", ""+ iOdometr)
                        .appendQueryParameter("iSumm", ""+iSumm)
                        .appendQueryParameter("iName", iName)
                        .appendQueryParameter("iAddress", iAddress)
                        .appendQueryParameter("iComments", iComments)
                        .appendQueryParameter("iType", ""+LIS_OR_CRED)
                        .appendQueryParameter("iNotif", ""+iNotif)
                        .appendQueryParameter("iNotifDay", ""+iNotifDay)
                        .appendQueryParameter("iDateTime", ""+iDateTime);

                // Edit sends the item id with item_edit 1; new records and copies send the car id
                // with item_edit 0, so a copy becomes a new record.
                if(!COPY_TO_TEMPLATE && EDIT){
                    if(EDIT){
                        builder.appendQueryParameter("item_id_car_or_id", ""+ITEM_ID);
                        builder.appendQueryParameter("item_edit", "1");
                    }
                }else {
                    builder.appendQueryParameter("item_id_car_or_id", ""+myCarID);
                    builder.appendQueryParameter("item_edit", "0");
                }

                // getEncodedQuery gives "a=1&b=2" without a leading '?', which is written as the
                // UTF-8 form body.
                String query = builder.build().getEncodedQuery();

                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                connection.connect();

                // HttpURLConnection.getInputStream throws for 4xx and 5xx replies, so those end in
                // the catch below as connection errors.
                stream = new BufferedInputStream(connection.getInputStream());

            }catch (Exception e) {
                goAlterDialog = true;
                if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog),"Exception");
            }

            // Reads the whole body as UTF-8; closeQuietly in finally closes the stream even if
            // reading failed.
            if(stream!=null){
                try {
                    resultToDisplay = IOUtils.toString(stream, "UTF-8");
                    stream.close();
                } catch (IOException e) {
                    if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog),"IOException");
                } finally {
                    IOUtils.closeQuietly(stream);
                }
            }
            if(connection!=null) connection.disconnect();
            return resultToDisplay;
        }
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            // The connection snackbar is shown before parsing; with the sentinel result nothing
            // else happens.
            if(goAlterDialog){
                new ToolSnackbarLong(context,ll_back,getString(R.string.error_connect_text),R.color.md_lime_500,R.color.text_dark_primary);
            }

            menuItemDone.setEnabled(true);

            if(pd.isShowing()) pd.cancel();

            if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog),"resultToDisplay = "+resultToDisplay);

            int otvet = 0;
            // The field and response hold the same string, since doInBackground returns
            // resultToDisplay.
            if(!resultToDisplay.equals("null")){
                try {
                    JSONObject jsonObjectMessage = new JSONObject(response);
                    JSONObject jsonObjectInner = jsonObjectMessage.getJSONObject("data");
                    // 0 leads to the error dialog, 1 to success; any other value does nothing, and
                    // a missing key throws JSONException, which is only logged.
                    otvet = jsonObjectInner.getInt("error");
                    if(otvet==0){
                        jsonObjectMessage = jsonObjectMessage.getJSONObject("message");
                        ErrorCode = jsonObjectMessage.getString("code");
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(getString(R.string.f_error))
                                .setMessage(getString(R.string.f_err_save)+"\n"+ErrorCode)
                                .setCancelable(false)
                                .setNegativeButton(getString(R.string.f_app_ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }else if(otvet==1){
                        mSnackbar = new ToolSnackbar(context,ll_back,getString(R.string.save_done),R.color.md_green_500,R.color.md_white_1000);

                        sv_body.scrollTo(0, 0);
                        etSum.clearFocus();
                        et_comment.clearFocus();
                        etServiceName.clearFocus();
                        etServiceAddress.clearFocus();
                        etOdometr.clearFocus();

                        // The global odometer only grows; e.g. with 14800 stored, saving 15000
                        // stores 15000, while saving 14000 leaves 14800.
                        if(iOdometr>mSettings.getFloat(getString(R.string.APP_PREFERENCES_GLOBAL_ODOMETR), 0.0f)){
                            editor.putFloat(getString(R.string.APP_PREFERENCES_GLOBAL_ODOMETR), (float)iOdometr);
                            editor.apply();
                        }

                        // After a new record or copy the fields are cleared for the next entry,
                        // keeping date, radio and reminder switch; an edited record stays on
                        // screen.
                        if(!EDIT) {
                            etOdometr.setText("" + mSettings.getFloat(getString(R.string.APP_PREFERENCES_GLOBAL_ODOMETR), 0.0f));
                            etSum.setText("");
                            et_comment.setText("");
                            etServiceName.setText("");
                            etServiceAddress.setText("");

                            etNotifDay.setText("");
                        }
                    }
                } catch (JSONException e) {
                    if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog),"JSONException");
                }
            }
            if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog),"otvet = "+otvet);

        }

    }

    /**
     * Fetches the item ITEM_ID from strUrlDown and copies its values into the fields and views,
     * for both edit and copy mode.
     */
    private class MyItemDown extends AsyncTask<String, String, String> {
        ProgressDialog pd;
        String resultToDisplay = "null";
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows a progress dialog while the item loads; unlike MyAddItem it does not touch the
            // Done item.
            pd = new ProgressDialog(context);

            pd.setTitle(getResources().getString(R.string.f_ogidayte));
            pd.setMessage(getResources().getString(R.string.f_operload));

            pd.show();

        }
        @Override
        protected String doInBackground(String... str) {
            HttpURLConnection connection = null;
            InputStream stream = null;
            String link = str[0];
            ToolPortConnect myPortConnect = new ToolPortConnect();

            if(!myPortConnect.isOnline()){
                goAlterDialog = true;
                return resultToDisplay;
            }
            goAlterDialog = false;
            try
            {
                URL url = new URL(link);
                if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog),"url = "+url);

                connection = (HttpURLConnection)url.openConnection();
                connection.setConnectTimeout(CONNECT_TIMEOUT);
                connection.setReadTimeout(READ_TIMEOUT);
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);

                // The only form parameter is the item id.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("id_item", ""+ITEM_ID);

                String query = builder.build().getEncodedQuery();

                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                connection.connect();

                stream = new BufferedInputStream(connection.getInputStream());

            }catch (Exception e) {
                goAlterDialog = true;
                if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog),"Exception");
            }

            if(stream!=null){
                try {
                    resultToDisplay = IOUtils.toString(stream, "UTF-8");
                    stream.close();
                } catch (IOException e) {
                    if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog),"IOException");
                } finally {
                    IOUtils.closeQuietly(stream);
                }
            }
            if(connection!=null) connection.disconnect();
            return resultToDisplay;
        }
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            if(goAlterDialog){
                new ToolSnackbarLong(context,ll_back,getString(R.string.error_connect_text),R.color.md_lime_500,R.color.text_dark_primary);
            }

            if(pd.isShowing()) pd.cancel();

            if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog),"resultToDisplay = "+resultToDisplay);

            int otvet = 0;
            // Same reply format as MyAddItem: data.error 0 shows the message.code dialog, 1 means
            // the item object is present.
            if(!resultToDisplay.equals("null")){
                try {
                    JSONObject jsonObjectMessage = new JSONObject(response);
                    JSONObject jsonObjectInner = jsonObjectMessage.getJSONObject("data");
                    otvet = jsonObjectInner.getInt("error");
                    if(otvet==0){
                        jsonObjectMessage = jsonObjectMessage.getJSONObject("message");
                        ErrorCode = jsonObjectMessage.getString("code");
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(getString(R.string.f_error))
                                .setMessage(getString(R.string.f_err_down)+"\n"+ErrorCode)
                                .setCancelable(false)
                                .setNegativeButton(getString(R.string.f_app_ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }else if(otvet==1){
                        // The stored values sit under the "item" key of the reply.
                        jsonObjectMessage = jsonObjectMessage.getJSONObject("item");

                        // In copy mode the moment from setInitialDateTime is kept, so the new
                        // record is dated to now rather than to the template.
                        if(!COPY_TO_TEMPLATE) {
                            iDateTime = jsonObjectMessage.getInt("iDateTime");
                            // Multiplying by 1000L does the math in long; in int, 3,000,000 s
                            // times 1000 would exceed the int maximum of 2,147,483,647 and wrap.
                            tv_datetime.setText(DateUtils.formatDateTime(context,
                                    iDateTime * 1000L, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));

                            // Keeps ToolDataSet's calendar in step with the shown text, since
                            // onDataUpload reads iDateTime back from this calendar.
                            myDate.dateAndTime.setTimeInMillis(iDateTime * 1000L);
                        }

                        iOdometr = jsonObjectMessage.getDouble("iOdometr");
                        iSumm = jsonObjectMessage.getDouble("iSumm");
                        iName = jsonObjectMessage.getString("iName");
                        iAddress = jsonObjectMessage.getString("iAddress");
                        iComments = jsonObjectMessage.getString("iComments");
                        // Any missing key in the item throws JSONException and leaves the rest of
                        // the form unfilled.
                        LIS_OR_CRED = jsonObjectMessage.getInt("iType");

                        iNotif = jsonObjectMessage.getInt("iNotif");
                        iNotifDay = jsonObjectMessage.getInt("iNotifDay");

                        idMyEvent = jsonObjectMessage.getInt("idMyEvent");


                        // The event list is loaded only now, so it can start from the item's saved
                        // idMyEvent. Until then, and with events hidden, the hidden field keeps it.
                        etMyEventId.setText(""+idMyEvent);
                        if(SET_SHOW_EVENT) new ToolEventLoad(context, etMyEventId, pb_event, ll_event_load, sp_event, idMyEvent);

                        // setChecked fires the switch listener, which sets iNotif again and shows
                        // or hides the period field.
                        if(iNotif==1){
                            sw_to_notif.setChecked(true);
                        }else{
                            sw_to_notif.setChecked(false);
                        }
                        etNotifDay.setText(""+iNotifDay);

                        // setChecked fires the radio listeners, so the loaded type is also written
                        // to preferences; values other than 0 and 1 leave the radios as they are.
                        if(LIS_OR_CRED==0){
                            rb_lising.setChecked(true);
                        }else if(LIS_OR_CRED==1){
                            rb_credit.setChecked(true);
                        }

                        // The odometer and sum are shown as Java prints doubles, e.g. 12345
                        // becomes "12345.0".
                        etOdometr.setText(""+iOdometr);
                        etSum.setText(""+iSumm);
                        etServiceName.setText(iName);
                        etServiceAddress.setText(iAddress);
                        et_comment.setText(iComments);
                    }
                } catch (JSONException e) {
                    if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog),"JSONException");
                }
            }
            // otvet stays 0 when the reply was the sentinel or parsing failed, and is only logged
            // here.
            if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog),"otvet = "+otvet);
        }
    }
}
