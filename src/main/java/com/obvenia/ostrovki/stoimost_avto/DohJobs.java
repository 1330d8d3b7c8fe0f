/*
 * Records a job entry for the car whose id is stored in preferences: an amount, a comment, a date
 * and time, ten on/off job switches, a free-text job and an optional event id. In edit or copy
 * mode, onCreate starts MyItemDown, which POSTs the item id and fills the form from the JSON
 * reply. Saving goes through onDataUpload, which checks the form, copies its values into the
 * activity's i* fields and then starts MyAddItem to POST them. Both tasks read those shared fields
 * and set goAlterDialog, so the fields must be filled before a task runs. Both tasks read the same
 * reply shape, where data.error 0 means failure (with message.code) and 1 means success.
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

public class DohJobs extends AppCompatActivity {

    private static final int CATEGORY_IT = 107;
    /**
     * Both timeouts are in milliseconds: 300000 ms is 300 seconds, or five minutes, for connecting
     * and again for each read.
     */
    private static final int CONNECT_TIMEOUT = 300000;
    private static final int READ_TIMEOUT = 300000;

    Context context;
    private SharedPreferences mSettings;
    SharedPreferences.Editor editor;
    Toolbar toolbar = null;
    Intent intent;
    EditText etSvoe, etSum, et_comment;
    TextView tv_datetime;
    LinearLayout ll_back, rl_calc, ll_event, ll_event_ots, ll_event_load;
    ScrollView sv_body;
    Switch sw_zem, sw_trans, sw_sneg, sw_musor, sw_ewakuator, sw_les, sw_doroga, sw_otchdorog, sw_sliv,
            sw_stroy;

    /**
     * Read from preferences in onCreate; it decides whether the event block is shown and whether
     * ToolEventLoad runs, both at start and after a download.
     */
    private Boolean SET_SHOW_EVENT = true;
    Spinner sp_event;
    EditText etMyEventId;
    ProgressBar pb_event;

    ToolSnackbar mSnackbar;
    /**
     * Event id sent with a save; reset to 0 on each save and replaced by the number typed into
     * etMyEventId when that field is not empty.
     */
    int idMyEvent = 0;
    String ErrorCode = "";

    /**
     * Car id from preferences, default 0; it is sent as item_id_car_or_id for new entries and
     * copies.
     */
    int myCarID = 0;

    /**
     * Edit mode and the item id both come from the intent extras; ITEM_ID is what MyItemDown asks
     * for and what an edit save sends.
     */
    Boolean EDIT = false;
    int ITEM_ID = 0;

    MyItemDown myItemDown;
    MyAddItem myAddItem;
    ToolDataSet myDate;
    MenuItem menuItemDone;

    /**
     * Date and time in whole seconds since the epoch, as sent to and received from the server.
     */
    int iDateTime = 0;
    /**
     * Save endpoint used by MyAddItem; the one below is the download endpoint used by MyItemDown.
     */
    String strUrl = ToolVars.SITE_URL + "/php/m/ver-45/inc_jobs_add";
    String strUrlDown = ToolVars.SITE_URL + "/php/m/ver-45/inc_jobs_down";
    /**
     * Set on the background thread when the device is offline or the request throws, and read in
     * onPostExecute to show the connection snackbar.
     */
    Boolean goAlterDialog = false;
    ImageView iv_calc;

    /**
     * These four fields hold the request payload on save and are filled from the server's item on
     * download.
     */
    String iComment = "";
    double iSumm = 0;
    String iJobs = "";
    String iJobsMy = "";

    /**
     * Numbers 1 to 10 of the checked switches, rebuilt on every save in switch order, so the list
     * is always ascending.
     */
    List<Integer> iJobsList;

    /**
     * Copy mode loads an existing item but saves it as a new one for myCarID, keeping the current
     * date instead of the loaded one.
     */
    private Boolean COPY_TO_TEMPLATE = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.doh_jobs);

        iJobsList = new ArrayList<>();

        etSum = (EditText) findViewById(R.id.etSum);
        et_comment = (EditText) findViewById(R.id.et_comment);
        etSvoe = (EditText) findViewById(R.id.etSvoe);

        sw_zem = (Switch) findViewById(R.id.sw_zem);
        sw_trans = (Switch) findViewById(R.id.sw_trans);
        sw_sneg = (Switch) findViewById(R.id.sw_sneg);
        sw_musor = (Switch) findViewById(R.id.sw_musor);
        sw_ewakuator = (Switch) findViewById(R.id.sw_ewakuator);
        sw_les = (Switch) findViewById(R.id.sw_les);
        sw_doroga = (Switch) findViewById(R.id.sw_doroga);
        sw_otchdorog = (Switch) findViewById(R.id.sw_otchdorog);
        sw_sliv = (Switch) findViewById(R.id.sw_sliv);
        sw_stroy = (Switch) findViewById(R.id.sw_stroy);

        sv_body = (ScrollView) findViewById(R.id.sv_body);
        rl_calc = (LinearLayout) findViewById(R.id.rl_calc);
        iv_calc = (ImageView) findViewById(R.id.iv_calc);

        intent = this.getIntent();
        // Private preferences provide the car id, the car name for the subtitle and the event
        // setting; the editor made next is never committed here.
        mSettings = getSharedPreferences(getString(R.string.APP_PREFERENCES), Context.MODE_PRIVATE);
        editor = mSettings.edit();
        myCarID = mSettings.getInt(getString(R.string.APP_PREFERENCES_GLOBAL_ID_CAR), 0);
        ll_back = (LinearLayout) findViewById(R.id.ll_back);


        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // #4CAF50, opaque green
        toolbar.setBackgroundColor(0xFF4CAF50);
        getSupportActionBar().setHomeButtonEnabled(true);

        context = this;
        getSupportActionBar().setSubtitle(mSettings.getString(getString(R.string.APP_PREFERENCES_CAR_NAME), ""));

        // The instance is not kept; it only receives the sum field and the calculator views.
        new ToolCalculator(context, rl_calc, etSum, iv_calc);

        // Missing extras fall back to false and 0, so a plain launch opens an empty form for a new
        // entry.
        if (intent != null) {
            EDIT = intent.getBooleanExtra(getString(R.string.PUTEXTRA_EDIT), false);
            ITEM_ID = intent.getIntExtra(getString(R.string.PUTEXTRA_ID), 0);
            COPY_TO_TEMPLATE = intent.getBooleanExtra(getString(R.string.PUTEXTRA_COPY), false);
        }

        // EVENT
        SET_SHOW_EVENT = mSettings.getBoolean(getString(R.string.APP_SHOW_EVENT), true);

        ll_event_ots = (LinearLayout) findViewById(R.id.ll_event_ots);
        ll_event = (LinearLayout) findViewById(R.id.ll_event);
        pb_event = (ProgressBar) findViewById(R.id.pb_event);
        ll_event_load = (LinearLayout) findViewById(R.id.ll_event_load);
        sp_event = (Spinner) findViewById(R.id.sp_event);
        // This field is made in code rather than taken from the layout; ToolEventLoad receives it
        // and onDataUpload reads the event id from its text.
        etMyEventId = new EditText(context);

        if (SET_SHOW_EVENT){
            ll_event_ots.setVisibility(View.VISIBLE);
            ll_event.setVisibility(View.VISIBLE);
            // Events load here only for a new entry; in edit and copy modes, MyItemDown loads them
            // once the reply gives the stored event id.
            if ((!EDIT) && (!COPY_TO_TEMPLATE))
                new ToolEventLoad(context, etMyEventId, pb_event, ll_event_load, sp_event, 0);
        } else {
            ll_event_ots.setVisibility(View.GONE);
            ll_event.setVisibility(View.GONE);
        }
        // END EVENT

        tv_datetime = (TextView) findViewById(R.id.tv_datetime);
        // Starts the form at the initial date and time; a download in edit mode may later replace
        // it.
        myDate = new ToolDataSet(context, tv_datetime);
        myDate.setInitialDateTime();

        // Edit and copy modes both fetch the stored item; they differ in the title and in how
        // MyAddItem and MyItemDown handle the date and the target id.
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
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The keyboard is hidden before any menu action, so the snackbar and dialogs are not
        // covered by it.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (this.getCurrentFocus()!=null)
            imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_done:
                // The item is stored because MyAddItem disables it while a save is running and
                // enables it again afterwards.
                menuItemDone = item;
                onDataUpload();
                break;
            // Opens the time picker first and then the date picker; otTimeSet does the same for a
            // click in the layout.
            case R.id.menu_date:
                myDate.setTime();
                myDate.setDate();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * The public (View) signature lets the layout bind it as a click handler.
     */
    public void otTimeSet(View v){
        myDate.setTime();
        myDate.setDate();
    }

    /**
     * Checks run in order and each failure shows a red snackbar and returns: an empty sum, then no
     * switch checked with an empty free-text job, then a sum that does not parse.
     */
    void onDataUpload(){
        if (etSum.getText().length() == 0) {
            mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.fuel_err_summ_non), R.color.md_red_500, R.color.md_white_1000);
            return;
        }

        // At least one switch or some free text is required; text in etSvoe alone is enough.
        if ( (!sw_zem.isChecked()) && (!sw_trans.isChecked()) && (!sw_sneg.isChecked()) && (!sw_musor.isChecked())
                && (!sw_ewakuator.isChecked())&& (!sw_les.isChecked()) && (!sw_doroga.isChecked())
                &&(!sw_otchdorog.isChecked())&&(!sw_sliv.isChecked())&&(!sw_stroy.isChecked())
                && (etSvoe.getText().length() == 0) ){
            mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.err_jobs_non), R.color.md_red_500, R.color.md_white_1000);
            return;
        }
        try {
            // Double.parseDouble accepts "12.5" but throws on "12,5", which lands in the catch
            // below.
            iSumm = Double.parseDouble(etSum.getText().toString());
        } catch (NumberFormatException e) {
            mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.fuel_err_summ_non), R.color.md_red_500, R.color.md_white_1000);
            return;
        }
        iComment = et_comment.getText().toString();
        // Milliseconds are cut to seconds and cast to int, so 1700000000123 ms becomes 1700000000.
        iDateTime = (int) (myDate.dateAndTime.getTimeInMillis()/1000);
        iJobsMy = etSvoe.getText().toString();
        iJobs = "";

        // The list is cleared first so a second save does not keep the ids from the first one.
        iJobsList.clear();
        if (sw_zem.isChecked()) iJobsList.add(1);
        if (sw_trans.isChecked()) iJobsList.add(2);
        if (sw_sneg.isChecked()) iJobsList.add(3);
        if (sw_musor.isChecked()) iJobsList.add(4);
        if (sw_ewakuator.isChecked()) iJobsList.add(5);
        if (sw_les.isChecked()) iJobsList.add(6);
        if (sw_doroga.isChecked()) iJobsList.add(7);
        if (sw_otchdorog.isChecked()) iJobsList.add(8);
        if (sw_sliv.isChecked()) iJobsList.add(9);
        if (sw_stroy.isChecked()) iJobsList.add(10);

        ToolList toolList = new ToolList();
        // The download path splits iJobs on single spaces into numbers, so this string has to
        // follow that form for an edited item to reload correctly.
        iJobs = toolList.setObjects(iJobsList);

        idMyEvent = 0;
        // Text that is not empty is parsed as an int; an empty field keeps the event id at 0.
        if (etMyEventId.getText().length() != 0)
            idMyEvent = Integer.parseInt(etMyEventId.getText().toString());

        // A new task is made for each save because an AsyncTask instance can execute only once.
        myAddItem = new MyAddItem();
        myAddItem.execute(strUrl);
    }

    /**
     * Sends the current payload to the save endpoint, then reports the result and resets the form
     * after a successful new entry.
     */
    private class MyAddItem extends AsyncTask<String, String, String> {
        /**
         * The literal string "null" marks "nothing read", whether the device is offline, the
         * request fails or the body is unreadable; onPostExecute checks for it before parsing.
         */
        String resultToDisplay = "null";
        ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Disabling Done blocks a second submit until onPostExecute enables it again.
            menuItemDone.setEnabled(false);
            pd = new ProgressDialog(context);
            pd.setTitle(getResources().getString(R.string.f_ogidayte));
            pd.setMessage(getResources().getString(R.string.f_operload));
            pd.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String myUrl = params[0];
            InputStream in = null;
            ToolPortConnect toolPortConnect = new ToolPortConnect();
            // When offline, the method returns before any connection is made, and the result is
            // still "null".
            if (! toolPortConnect.isOnline()){
                goAlterDialog = true;
                return resultToDisplay;
            } else goAlterDialog = false;
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(myUrl);
                if (getResources().getBoolean(R.bool.LOG_VIEW))
                    Log.d(getString(R.string.MyLog), "url = " + url);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setReadTimeout(READ_TIMEOUT);
                urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
                // POST with output enabled lets the encoded parameters be written as the request
                // body.
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                // Uri.Builder percent-encodes each value; getEncodedQuery then yields a body such
                // as idMyEvent=0&iComment=...&iSumm=12.5.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("idMyEvent", ""+idMyEvent)
                        .appendQueryParameter("iComment", iComment)
                        .appendQueryParameter("iSumm", ""+iSumm)
                        .appendQueryParameter("iJobs", iJobs)
                        .appendQueryParameter("iJobsMy", iJobsMy)
                        .appendQueryParameter("iDateTime", ""+iDateTime);

                // New entries and copies send the car id with item_edit 0, so the server creates a
                // record; an edit sends the item's own id with item_edit 1.
                if ((COPY_TO_TEMPLATE) || (!EDIT)) {
                    builder.appendQueryParameter("item_id_car_or_id", "" + myCarID);
                    builder.appendQueryParameter("item_edit", "0");
                } else {
                    // This branch runs only when EDIT is true and COPY_TO_TEMPLATE is false.
                    if (EDIT){
                        builder.appendQueryParameter("item_id_car_or_id", "" + ITEM_ID);
                        builder.appendQueryParameter("item_edit", "1");
                    }
                }

                String query = builder.build().getEncodedQuery();

                // The body is written and its streams closed before the response is read;
                // getOutputStream already opens the connection, so the connect call after it
                // changes nothing.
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
                if (getResources().getBoolean(R.bool.LOG_VIEW))
                    Log.d(getString(R.string.MyLog), "Exception");
                goAlterDialog = true;
            }
            if (in != null)
                try {
                    // The whole body is read as UTF-8 into one string, ready for JSON parsing.
                    resultToDisplay = IOUtils.toString(in, "UTF-8");
                    in.close();
                } catch (IOException e) {
                    if (getResources().getBoolean(R.bool.LOG_VIEW))
                        Log.d(getString(R.string.MyLog), "IOException");
                }

            // Disconnect runs whenever a connection object exists, including after a failure.
            if (urlConnection != null)
                urlConnection.disconnect();
            return resultToDisplay;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Done is enabled again and the progress dialog closed on every outcome, before the
            // result is examined.
            menuItemDone.setEnabled(true);
            if(pd.isShowing()){
                pd.cancel();
            }
            if (goAlterDialog)
                new ToolSnackbarLong(context, ll_back, getString(R.string.error_connect_text),
                        R.color.md_lime_500, R.color.text_dark_primary);

            if (getResources().getBoolean(R.bool.LOG_VIEW))
                Log.d(getString(R.string.MyLog), "resultToDisplay = " + resultToDisplay);
            int otvet = 0;
            // The field and the result parameter hold the same string, because doInBackground
            // returns the field.
            if (!resultToDisplay.equals("null"))
                try {
                    JSONObject reader = new JSONObject(result);
                    JSONObject data = reader.getJSONObject("data");
                    // Only 0 and 1 are handled; any other value shows nothing apart from the log
                    // line.
                    otvet = data.getInt("error");
                    if (otvet == 0) {
                        // The server's error code is added to the dialog text so the user can see
                        // it.
                        JSONObject msg = reader.getJSONObject("message");
                        ErrorCode = msg.getString("code");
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
                    } else
                        if (otvet == 1) {
                            mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.f_done_save),
                                    R.color.md_green_500, R.color.md_white_1000);
                            // After a save, the view scrolls to the top and the three text fields
                            // lose focus in every mode.
                            sv_body.scrollTo(0, 0);
                            etSum.clearFocus();
                            et_comment.clearFocus();
                            etSvoe.clearFocus();
                            // Only new entries and copies clear the form for the next entry; an
                            // edit keeps its values, and the date is never reset.
                            if (!EDIT) {
                                etSum.setText("");
                                et_comment.setText("");
                                etSvoe.setText("");

                                sw_zem.setChecked(false);
                                sw_trans.setChecked(false);
                                sw_sneg.setChecked(false);
                                sw_musor.setChecked(false);
                                sw_ewakuator.setChecked(false);
                                sw_les.setChecked(false);
                                sw_doroga.setChecked(false);
                                sw_otchdorog.setChecked(false);
                                sw_sliv.setChecked(false);
                                sw_stroy.setChecked(false);

                            }
                        }


                } catch (JSONException e) {
                    if (getResources().getBoolean(R.bool.LOG_VIEW))
                        Log.d(getString(R.string.MyLog), "JSONException");
                    mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.f_err_save),
                            R.color.md_red_500, R.color.md_white_1000);
                }
            if (getResources().getBoolean(R.bool.LOG_VIEW))
                Log.d(getString(R.string.MyLog), "otvet = " + otvet);
        }
    }

    /**
     * Fetches the item ITEM_ID and fills the form with it; unlike MyAddItem, it does not disable
     * any menu item while running.
     */
    private class MyItemDown extends AsyncTask<String,String,String> {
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
            String myUrl = params[0];
            InputStream in = null;
            ToolPortConnect toolPortConnect = new ToolPortConnect();
            if (! toolPortConnect.isOnline()){
                goAlterDialog = true;
                return resultToDisplay;
            } else goAlterDialog = false;
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(myUrl);
                if (getResources().getBoolean(R.bool.LOG_VIEW))
                    Log.d(getString(R.string.MyLog), "url = " + url);

                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setReadTimeout(READ_TIMEOUT);
                urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                // The only parameter is the item id; ITEM_ID is 0 when the intent did not supply
                // one.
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

                in = new BufferedInputStream(urlConnection.getInputStream());
            } catch (Exception e) {
                if (getResources().getBoolean(R.bool.LOG_VIEW))
                    Log.d(getString(R.string.MyLog), "Exception");
                goAlterDialog = true;
            }
            if (in != null)
                try {
                    resultToDisplay = IOUtils.toString(in, "UTF-8");
                    in.close();
                } catch (IOException e) {
                    if (getResources().getBoolean(R.bool.LOG_VIEW))
                        Log.d(getString(R.string.MyLog), "IOException");
                }

            if (urlConnection != null)
                urlConnection.disconnect();
            return resultToDisplay;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if(pd.isShowing()){
                pd.cancel();
            }
            if (goAlterDialog)
                new ToolSnackbarLong(context, ll_back, getString(R.string.error_connect_text),
                        R.color.md_lime_500, R.color.text_dark_primary);

            if (getResources().getBoolean(R.bool.LOG_VIEW))
                Log.d(getString(R.string.MyLog), "resultToDisplay = " + resultToDisplay);
            int otvet = 0;
            if (!resultToDisplay.equals("null"))
                try {
                    JSONObject reader = new JSONObject(result);
                    JSONObject data = reader.getJSONObject("data");
                    otvet = data.getInt("error");
                    // Same failure shape as a save, but the message uses the download error text.
                    if (otvet == 0) {
                        JSONObject msg = reader.getJSONObject("message");
                        ErrorCode = msg.getString("code");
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

                    } else
                        if (otvet == 1) {

                            // A successful reply carries the stored fields in an item object; a
                            // missing key throws JSONException and stops filling at that point.
                            JSONObject item = reader.getJSONObject("item");

                            // In copy mode the loaded date is skipped, so the copy keeps the
                            // current date from setInitialDateTime.
                            if (!COPY_TO_TEMPLATE) {
                                iDateTime = item.getInt("iDateTime");
                                // The 1000L makes the product a long; 1700000000 * 1000 would
                                // overflow int, while the long result is 1700000000000 ms.
                                tv_datetime.setText(DateUtils.formatDateTime(context, iDateTime * 1000L, DateUtils.FORMAT_SHOW_TIME
                                        | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE));
                                // The picker's calendar is updated as well, so a later save sends
                                // this date unless the user changes it.
                                myDate.dateAndTime.setTimeInMillis(iDateTime * 1000L);
                            }

                            iComment = item.getString("iComment");
                            iSumm = item.getDouble("iSumm");
                            iJobs = item.getString("iJobs");
                            iJobsMy = item.getString("iJobsMy");
                            idMyEvent = item.getInt("idMyEvent");
                            // Events load now with the stored id, so the spinner can show the
                            // event saved with the item.
                            if (SET_SHOW_EVENT)
                                new ToolEventLoad(context, etMyEventId, pb_event, ll_event_load, sp_event, idMyEvent);

                            // The amount comes back through string concatenation, so 100 is shown
                            // as "100.0" and 12.5 as "12.5".
                            etSum.setText("" + iSumm);
                            et_comment.setText(iComment);
                            etSvoe.setText(iJobsMy);

                            // An empty iJobs string leaves the switches as they are; otherwise "1
                            // 4 10" becomes [1, 4, 10].
                            if (iJobs.length() != 0) {
                                String[] sJobs = iJobs.split(" ");
                                int[] iJobs = new int[sJobs.length];
                                for (int k = 0; k < sJobs.length; k++)
                                    iJobs[k] = Integer.parseInt(sJobs[k]);

                                // All switches are cleared first, so only the ids in the reply end
                                // up checked.
                                sw_zem.setChecked(false);
                                sw_trans.setChecked(false);
                                sw_sneg.setChecked(false);
                                sw_musor.setChecked(false);
                                sw_ewakuator.setChecked(false);
                                sw_les.setChecked(false);
                                sw_doroga.setChecked(false);
                                sw_otchdorog.setChecked(false);
                                sw_sliv.setChecked(false);
                                sw_stroy.setChecked(false);

                                // Each number turns on its switch using the same 1 to 10 order
                                // that onDataUpload uses; numbers outside that range are ignored.
                                for (int i = 0; i < iJobs.length; i++) {
                                    if (iJobs[i] == 1) sw_zem.setChecked(true);
                                    else if (iJobs[i] == 2) sw_trans.setChecked(true);
                                    else if (iJobs[i] == 3) sw_sneg.setChecked(true);
                                    else if (iJobs[i] == 4) sw_musor.setChecked(true);
                                    else if (iJobs[i] == 5) sw_ewakuator.setChecked(true);
                                    else if (iJobs[i] == 6) sw_les.setChecked(true);
                                    else if (iJobs[i] == 7) sw_doroga.setChecked(true);
                                    else if (iJobs[i] == 8) sw_otchdorog.setChecked(true);
                                    else if (iJobs[i] == 9) sw_sliv.setChecked(true);
                                    else if (iJobs[i] == 10) sw_stroy.setChecked(true);
                                }
                            }
                        }
                } catch (JSONException e) {
                    // A reply in the wrong shape is only logged here, so the form stays partly
                    // filled with no message to the user.
                    if (getResources().getBoolean(R.bool.LOG_VIEW))
                        Log.d(getString(R.string.MyLog), "JSONException");
                }
            if (getResources().getBoolean(R.bool.LOG_VIEW))
                Log.d(getString(R.string.MyLog), "otvet = " + otvet);
        }

    }
}
