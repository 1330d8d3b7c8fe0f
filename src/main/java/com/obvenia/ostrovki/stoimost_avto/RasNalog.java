/*
 * Lets the user enter, edit or copy one tax-payment record for the car selected in preferences,
 * and saves it to a server. onCreate wires the form and reads the car id and last odometer from
 * shared preferences. Intent extras pick the mode: a new entry, an edit of item ITEM_ID, or a copy
 * used as a template. For edit and copy, MyItemDown posts the item id and fills the form from the
 * JSON reply. The save menu item runs onDataUpload, which checks and parses the fields into the
 * activity's i* fields, and then MyAddItem posts them. Both tasks share goAlterDialog as their
 * connection-failure flag, and MyAddItem needs menuItemDone to be set before it runs.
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
import android.view.MenuInflater;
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

public class RasNalog extends AppCompatActivity {
    EditText etMyEventId;
    EditText etOdometr; ToolSnackbar mSnackbar;
    LinearLayout ll_to_notif_on;
    LinearLayout ll_back;
    LinearLayout ll_event_load;
    AutoCompleteTextView etNalog;
    Toolbar toolbar = null;
    /**
     * goAlterDialog is written by the background step of whichever task is running and read in its
     * onPostExecute. It is true when the device is offline or the request threw.
     */
    Boolean goAlterDialog = false; Context context;
    Intent intent;
    /**
     * EDIT and ITEM_ID come from the intent extras in onCreate. ITEM_ID is posted as id_item when
     * downloading, and as item_id_car_or_id when saving an edit.
     */
    Boolean EDIT = false;
    int ITEM_ID = 0;
    /**
     * Date of the record in whole seconds. onDataUpload builds it from myDate, and MyItemDown
     * reads it back from the reply except in copy mode.
     */
    int iDateTime = 0;
    int myCarID = 0;
    TextView tv_datetime;
    LinearLayout ll_event, ll_event_ots;
    EditText etSum;
    AutoCompleteTextView etServiceName;
    AutoCompleteTextView etServiceAddress;
    EditText et_comment;
    Switch sw_to_notif; EditText etNotifDay;
    ToolDataSet myDate;
    MenuItem menuItemDone;//Кнопка добавить
    ProgressBar pb_event;
    Spinner sp_event;
    String strUrl = ToolVars.SITE_URL + "/php/m/ver-45/cos_nalog_add";
    String strUrlDown = ToolVars.SITE_URL + "/php/m/ver-45/cos_nalog_down";
    private static final String KEY_TITLE = "title";
    String iNalogName = "";
    /**
     * These i* fields stage the values sent by MyAddItem. They are filled either by onDataUpload
     * from the form or by MyItemDown from the server reply.
     */
    double iOdometr = 0f;
    double iSumm= 0f;
    int iNotif = 0;//0 off 1 (on)
    int iNotifMont = 0;
      String iName        = "";
      String iAddress     = "";
      String iComments    = "";
    ScrollView sv_body;
    LinearLayout rl_calc;
    ImageView iv_calc;
    /**
     * The same category code goes to the suggestion loader for all three autocomplete fields. Only
     * the last constructor argument (0, 1, 2) tells the fields apart.
     */
    private static final int CATEGORY_IT = 212;
    private SharedPreferences mSettings;
    SharedPreferences.Editor editor;
    /**
     * Both timeouts are in milliseconds, so 300000 allows five minutes each for connecting and for
     * reading.
     */
    private static final int READ_TIMEOUT = 300000;
    private static final int CONNECT_TIMEOUT = 300000;
    /**
     * Holds the code from the server's message object when a request reports failure, so it can be
     * shown in the error dialog.
     */
    String ErrorCode = "";
    MyItemDown myItemDown;
    MyAddItem myAddItem;
    /**
     * idMyEvent is 0 when the record is not linked to an event. Otherwise it is the id taken from
     * the hidden etMyEventId field or from the downloaded item.
     */
    private Boolean SET_SHOW_EVENT = true; int idMyEvent = 0;
    private Boolean COPY_TO_TEMPLATE = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ras_nalog);
        etNalog         = (AutoCompleteTextView) findViewById(R.id.etNalog);
        etOdometr     = (EditText) findViewById(R.id.etOdometr);
        etSum           = (EditText) findViewById(R.id.etSum);
        etServiceName   = (AutoCompleteTextView) findViewById(R.id.etServiceName);
        etServiceAddress= (AutoCompleteTextView) findViewById(R.id.etServiceAddress);
        et_comment      = (EditText) findViewById(R.id.et_comment);
        etNotifDay      = (EditText) findViewById(R.id.etNotifDay);
        sv_body         = (ScrollView) findViewById(R.id.sv_body);
        rl_calc         = (LinearLayout) findViewById(R.id.rl_calc);
        iv_calc         = (ImageView) findViewById(R.id.iv_calc);

        // The suggestion request starts only when the text length is exactly 1. That gives one
        // request per first typed character: further typing does not repeat it, while clearing and
        // retyping does.
        etServiceName.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (etServiceName.getText().length() == 1){
                    new ToolAutoTextLoad(context, etServiceName, etServiceName.getText().toString(), CATEGORY_IT,0).execute();
                }
            }
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void afterTextChanged(Editable s) {}
        });
        etServiceAddress.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (etServiceAddress.getText().length() == 1){
                    new ToolAutoTextLoad(context, etServiceAddress, etServiceAddress.getText().toString(), CATEGORY_IT,1).execute();
                }
            }
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void afterTextChanged(Editable s) {}
        });
        etNalog.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (etNalog.getText().length() == 1){
                    new ToolAutoTextLoad(context, etNalog, etNalog.getText().toString(), CATEGORY_IT, 2).execute();
                }
            }
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void afterTextChanged(Editable s) {}
        });

        //Это для передачи и сборки начальных данных
        intent = getIntent();
        // The same preferences hold the selected car id, the car name and the highest recorded
        // odometer. The editor created here is reused by MyAddItem to store a new odometer
        // maximum.
        mSettings = getSharedPreferences(getString(R.string.APP_PREFERENCES), Context.MODE_PRIVATE);
        editor = mSettings.edit();
        myCarID = mSettings.getInt(getString(R.string.APP_PREFERENCES_GLOBAL_ID_CAR), 0);
        ll_back = (LinearLayout) findViewById(R.id.ll_back);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setBackgroundColor(0xFFf44336);
        getSupportActionBar().setHomeButtonEnabled(true);
        // The watchers above read context only when they fire later. The ToolCalculator,
        // ToolDataSet and ToolEventLoad constructors below use it straight away, so this
        // assignment must stay before them.
        context = this;
        getSupportActionBar().setSubtitle(mSettings.getString(getString(R.string.APP_PREFERENCES_CAR_NAME), ""));

        new ToolCalculator(context, rl_calc, etSum, iv_calc);
        // The stored odometer is a float, so the field shows a decimal form, for example
        // "12345.0". Double.parseDouble in onDataUpload accepts that form.
        etOdometr.setText(""+mSettings.getFloat(getString(R.string.APP_PREFERENCES_GLOBAL_ODOMETR), 0));
        if (intent != null){ //значит откуда то пришли
            // When the extras are absent these default to false and 0, which means a new entry for
            // the current car.
            EDIT   = intent.getBooleanExtra(getString(R.string.PUTEXTRA_EDIT), false);
            ITEM_ID    = intent.getIntExtra(getString(R.string.PUTEXTRA_ID), 0);
            COPY_TO_TEMPLATE  = intent.getBooleanExtra(getString(R.string.PUTEXTRA_COPY), false);
        }
        // When event linking is off, both event rows are hidden; a new item gets idMyEvent 0 and an
        // edited one keeps its stored id.
        SET_SHOW_EVENT  = mSettings.getBoolean(getString(R.string.APP_SHOW_EVENT), true);
        ll_event_ots    = (LinearLayout) findViewById(R.id.ll_event_ots);
        ll_event        = (LinearLayout) findViewById(R.id.ll_event);
        pb_event        = (ProgressBar) findViewById(R.id.pb_event);
        ll_event_load   = (LinearLayout) findViewById(R.id.ll_event_load);
        sp_event        = (Spinner) findViewById(R.id.sp_event);
        // This EditText is never added to the layout; it only holds the selected event id as text.
        // It is handed to ToolEventLoad, filled by MyItemDown and read by onDataUpload, where
        // empty text means no event.
        etMyEventId     = new EditText(context);
        if (SET_SHOW_EVENT){
            ll_event_ots.setVisibility(View.VISIBLE);
            ll_event.setVisibility(View.VISIBLE);
            // For edit and copy, the event list is loaded later in MyItemDown with the stored
            // event id. Here it is loaded only for a new entry, with 0 as the preselection.
            if (!EDIT && !COPY_TO_TEMPLATE){
                new ToolEventLoad(context, etMyEventId, pb_event, ll_event_load, sp_event, 0);
            }
        }
        else{
            ll_event_ots.setVisibility(View.GONE);
            ll_event.setVisibility(View.GONE);
        }
        //идет редактирование, загружаем
        if (EDIT) {

            // In copy mode this title is replaced below by the template title.
            getSupportActionBar().setTitle(getResources().getString(R.string.f_plan_edit).toString());
        }
        tv_datetime     = (TextView) findViewById(R.id.tv_datetime);
        myDate = new ToolDataSet(context, tv_datetime);
        // The chosen moment lives in myDate.dateAndTime. onDataUpload turns it into seconds, and
        // MyItemDown overwrites it when editing.
        myDate.setInitialDateTime();

        ll_to_notif_on  = (LinearLayout) findViewById(R.id.ll_to_notif_on);
        sw_to_notif     = (Switch) findViewById(R.id.sw_to_notif);
        // Keeps iNotif and the period row in step with the switch. When MyItemDown or MyAddItem
        // call setChecked and the state actually changes, this listener runs as well.
        sw_to_notif.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    ll_to_notif_on.setVisibility(View.VISIBLE);
                    iNotif = 1;//0 off 1 (on)
                }else{//выключил, значит восздействие нулевой надо
                    ll_to_notif_on.setVisibility(View.GONE);
                    iNotif = 0;//0 off 1 (on)
                }
            }
        });
        // Each AsyncTask instance can run only once, so a new MyItemDown is created for each
        // download.
        if (EDIT){
            myItemDown = new MyItemDown();
            myItemDown.execute(strUrlDown);
        }
        // Copy uses the same download, but the reply's date is skipped and MyAddItem saves the
        // result as a new record.
        if (COPY_TO_TEMPLATE){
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
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_save, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        // скрываем экранную клавиатуру
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard before any menu action, so that the snackbars and dialogs that follow
        // are not covered.
        if(getCurrentFocus()!=null)
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);

        switch (menuItem.getItemId()) {
            // The date entry falls through to the final return true, just as the done and home
            // entries return true directly.
            case R.id.menu_date:
                myDate.setTime();
                myDate.setDate();
                break;
            case R.id.menu_done:
                // The item is kept so that MyAddItem can disable it while the upload runs and
                // enable it again afterwards. MyAddItem reads it in onPreExecute, so a save must
                // start from here.
                menuItemDone = menuItem;
                onDataUpload();
                return true;
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }
    /**
     * Does the same as the date menu entry: opens the time picker and the date picker through
     * myDate.
     */
    public void otTimeSet(View view) {
        myDate.setTime();
        myDate.setDate();
    }
    void onDataUpload(){//загрузка данных
        // The checks run in a fixed order and only the first failure is reported. Nothing is sent
        // until every check passes.
        if (etNalog.getText().length() == 0){
            mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.err_nalog_name), R.color.md_red_500, R.color.md_white_1000);
        }else if (etOdometr.getText().length() == 0){
            mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.errornonodom), R.color.md_red_500, R.color.md_white_1000);
        }else if (etSum.getText().length() == 0){
            mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.fuel_err_summ_non), R.color.md_red_500, R.color.md_white_1000);
        }else if (sw_to_notif.isChecked() && etNotifDay.getText().length() == 0){
            mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.err_period_strah_non), R.color.md_red_500, R.color.md_white_1000);
        }else {
            if (sw_to_notif.isChecked()){
                iNotifMont = Integer.parseInt(etNotifDay.getText().toString());
            }else{
                iNotifMont = 0;
            }
            iNalogName = etNalog.getText().toString();
            // Non-empty text that is still not a number, such as "12,5", shows the same message as
            // an empty odometer and stops without uploading.
            try {
                iOdometr = Double.parseDouble(etOdometr.getText().toString());
            } catch (NumberFormatException e) {
                mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.errornonodom), R.color.md_red_500, R.color.md_white_1000);
                return;
            }
            try {
                iSumm = Double.parseDouble(etSum.getText().toString());
            } catch (NumberFormatException e) {
                mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.fuel_err_summ_non), R.color.md_red_500, R.color.md_white_1000);
                return;
            }
            iName = etServiceName.getText().toString();
            iAddress = etServiceAddress.getText().toString();
            iComments = et_comment.getText().toString();
            //дату переводим в секунды
            iDateTime = (int) (myDate.dateAndTime.getTimeInMillis()/1000);
            idMyEvent = 0; //0 - означает, что не привязываем ни к чему.
            // Empty holder text keeps idMyEvent at 0. Otherwise the stored id text is parsed back
            // to an int.
            if (etMyEventId.getText().length() != 0){
                //покажем событие, просто id
                idMyEvent = Integer.parseInt(etMyEventId.getText().toString());
            }
            // A fresh task is built for every save, because an AsyncTask instance cannot be
            // executed twice.
            myAddItem = new MyAddItem();
            myAddItem.execute(strUrl);
        }
    }
    /**
     * Downloads one saved record by ITEM_ID and copies its values into both the form and the
     * staging fields. resultToDisplay keeps the text "null" as a marker when the device is offline
     * or the request fails, and onPostExecute then skips parsing.
     */
    private class MyItemDown extends AsyncTask<String, String, String>{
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
            String urlText = params[0];
            InputStream in = null;
            ToolPortConnect portConnect = new ToolPortConnect();
            // When offline, no request is made: the flag is set and the "null" marker is returned.
            if (!portConnect.isOnline()){
                goAlterDialog = true;
                return resultToDisplay;
            }else{goAlterDialog = false;}
            HttpURLConnection conn = null;
            try {
                URL url = new URL(urlText);
                if (getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "url = " + url);
                conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(READ_TIMEOUT);
                conn.setConnectTimeout(CONNECT_TIMEOUT);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                // The body is a form-encoded string. For ITEM_ID 42 it is "id_item=42".
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("id_item"   , "" + ITEM_ID);
                String query = builder.build().getEncodedQuery();

                // The body must be written before the response is read. In HttpURLConnection,
                // getOutputStream already opens the connection.
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                conn.connect();
                in = new BufferedInputStream(conn.getInputStream());
            } catch (Exception e) {
                goAlterDialog = true;
                if (getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "Exception");
            }
            // in stays null when the request threw, including when getInputStream throws for an
            // HTTP error status, so the marker is kept.
            if(in !=null) {
                try {
                    // Reads the whole body as UTF-8. closeQuietly in finally also closes the
                    // stream when toString throws partway.
                    resultToDisplay = IOUtils.toString(in, "UTF-8");
                    in.close();
                } catch (IOException e) {
                    if (getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "IOException");
                } finally {
                    IOUtils.closeQuietly(in);
                }
            }
            if (conn != null) conn.disconnect();
            return resultToDisplay;
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The connection snackbar does not end the method. With the "null" marker, parsing
            // below is skipped anyway.
            if (goAlterDialog){ new ToolSnackbarLong(context, ll_back, getString(R.string.error_connect_text), R.color.md_lime_500, R.color.text_dark_primary); }
            if (pd.isShowing()) pd.cancel();
            if (getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "resultToDisplay = " + resultToDisplay);
            JSONObject jsonData;
            JSONObject jsonItem;
            int error=0;
            // The check uses the field but parsing uses result. They hold the same string, because
            // doInBackground returns resultToDisplay.
            if (!resultToDisplay.equals("null")) {
                try {
                    jsonData = new JSONObject(result);
                    // data.error set to 0 means the server refused and sent message.code for the
                    // dialog. A value of 1 means success with the record under item. Any other
                    // value shows nothing. A missing "data" object is only logged.
                    error = jsonData.getJSONObject("data").getInt("error");
                    if (error == 0) {
                        try {
                            jsonItem = jsonData.getJSONObject("message");
                            ErrorCode = jsonItem.getString("code");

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
                        } catch (JSONException e) {
                            if (getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "JSONException");
                        }
                    } else if (error == 1) {
                        try {
                            jsonItem = jsonData.getJSONObject("item");
                            // In copy mode the stored date is skipped, so the copy keeps the
                            // moment set by setInitialDateTime.
                            if (!COPY_TO_TEMPLATE){
                                iDateTime = jsonItem.getInt("iDateTime");
                                // The 1000L literal makes the multiplication long. In int
                                // arithmetic, 1500000000*1000 would overflow past 2147483647.
                                tv_datetime.setText(DateUtils.formatDateTime(context, iDateTime*1000L,DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME));
                                myDate.dateAndTime.setTimeInMillis(iDateTime*1000L);
                            }
                            // Keys are read one by one, so a missing key throws and leaves the
                            // fields after it unfilled.
                            iNalogName = jsonItem.getString("iNalogName");
                            iOdometr = jsonItem.getDouble("iOdometr");
                            iSumm = jsonItem.getDouble("iSumm");
                            iNotif = jsonItem.getInt("iNotif");
                            iNotifMont = jsonItem.getInt("iNotifMont");
                            iName = jsonItem.getString("iName");
                            iAddress = jsonItem.getString("iAddress");
                            iComments = jsonItem.getString("iComments");
                            //присвоение события, номер 0 - нет события, остальное просто скролл
                            idMyEvent = jsonItem.getInt("idMyEvent");
                            // The hidden field keeps the id until the list selects it, and for good with events hidden.
                            etMyEventId.setText("" + idMyEvent);
                            // Reloads the event list with the stored id as its preselection. The
                            // hidden field already holds the id in case the list never selects it.
                            if (SET_SHOW_EVENT){
                                new ToolEventLoad(context, etMyEventId, pb_event, ll_event_load, sp_event, idMyEvent);
                            }


                            etNalog.setText(iNalogName);

                            // Doubles become text such as "15000.0", which onDataUpload parses
                            // back unchanged.
                            etOdometr.setText(""+ iOdometr);
                            etSum.setText(""+ iSumm);
                            etServiceName.setText(iName);
                            etServiceAddress.setText(iAddress);
                            et_comment.setText(iComments);
                            // setChecked triggers the switch listener when the state changes,
                            // which restores iNotif and shows or hides the period row.
                            if (iNotif == 1){
                                sw_to_notif.setChecked(true);
                                etNotifDay.setText(""+iNotifMont);
                            }else{//выключил, значит восздействие нулевой надо
                                sw_to_notif.setChecked(false);
                            }


                        } catch (JSONException e) {
                            if (getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "JSONException");
                        }
                    }
                } catch (JSONException e) {
                    if (getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "JSONException");
                }
            }
            if (getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "otvet = " + error);
        }


    }
    /**
     * Posts the staged values as one form-encoded request and, on success, updates the stored
     * odometer and resets the form for new entries. It uses the same "null" marker and
     * goAlterDialog flag as MyItemDown.
     */
    private class MyAddItem extends AsyncTask<String, String, String>{
        String resultToDisplay = "null";
        ProgressDialog pd;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Disabling the save item blocks a second upload while this one runs. onPostExecute
            // enables it again whatever the outcome.
            menuItemDone.setEnabled(false);
            pd = new ProgressDialog(context);
            pd.setTitle(getResources().getString(R.string.f_ogidayte));
            pd.setMessage(getResources().getString(R.string.f_operload));
            pd.show();
        }
        @Override
        protected String doInBackground(String... params) {
            String urlText = params[0];
            InputStream in = null;
            ToolPortConnect portConnect = new ToolPortConnect();
            if (!portConnect.isOnline()){
                goAlterDialog = true;
                return resultToDisplay;
            }else{goAlterDialog = false;}
            HttpURLConnection conn = null;
            try {
                URL url = new URL(urlText);
                if (getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "url = " + url);
                conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(READ_TIMEOUT);
                conn.setConnectTimeout(CONNECT_TIMEOUT);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                // Numbers are turned into text by concatenation, for example iOdometr 15000
                // becomes "15000.0". appendQueryParameter percent-encodes the free-text fields
                // such as the name, address and comments.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("idMyEvent"   , "" + idMyEvent)
                        .appendQueryParameter("forevCarID"  , "" + myCarID)
                        .appendQueryParameter("iNalogName"  , iNalogName)
                        .appendQueryParameter("iOdometr"    , "" + iOdometr)
                        .appendQueryParameter("iSumm"       , "" + iSumm)
                        .appendQueryParameter("iNotif"      , "" + iNotif)
                        .appendQueryParameter("iNotifMont"  , "" + iNotifMont)
                        .appendQueryParameter("iName"       , iName)
                        .appendQueryParameter("iAddress"    , iAddress)
                        .appendQueryParameter("iComments"   , iComments)
                        .appendQueryParameter("iDateTime"   , "" + iDateTime);
                // Only a plain edit sends the item id with item_edit set to 1. A new entry or a
                // copy sends the car id in the same parameter with item_edit set to 0, so a copy
                // is stored as a new record.
                if ((!COPY_TO_TEMPLATE) && EDIT){//редактирование
                    builder.appendQueryParameter("item_id_car_or_id"   , "" + ITEM_ID);
                    builder.appendQueryParameter("item_edit"   , "1");
                }else{//добавление нового или копирование
                    builder.appendQueryParameter("item_id_car_or_id"   , "" + myCarID);
                    builder.appendQueryParameter("item_edit"   , "0");
                }

                String query = builder.build().getEncodedQuery();

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                conn.connect();
                in = new BufferedInputStream(conn.getInputStream());
            } catch (Exception e) {
                goAlterDialog = true;
                if (getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "Exception");
            }
            if(in !=null) {
                try {
                    resultToDisplay = IOUtils.toString(in, "UTF-8");
                    in.close();
                } catch (IOException e) {
                    if (getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "IOException");
                } finally {
                    IOUtils.closeQuietly(in);
                }
            }
            if (conn != null) conn.disconnect();
            return resultToDisplay;
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (goAlterDialog){ new ToolSnackbarLong(context, ll_back, getString(R.string.error_connect_text), R.color.md_lime_500, R.color.text_dark_primary); }
            // Enabled again before the result is examined, so a failed or refused save can be
            // retried.
            menuItemDone.setEnabled(true);
            if (pd.isShowing()) pd.cancel();
            if (getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "resultToDisplay = " + resultToDisplay);
            JSONObject jsonData;
            JSONObject jsonItem;
            int error=0;
            if (!resultToDisplay.equals("null")) {
                try {
                    jsonData = new JSONObject(result);
                    error = jsonData.getJSONObject("data").getInt("error");
                    // As in MyItemDown, an error value of 0 means refusal with a code, and 1 means
                    // the record was saved.
                    if (error == 0) {
                        try {
                            jsonItem = jsonData.getJSONObject("message");
                            ErrorCode = jsonItem.getString("code");

                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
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
                        } catch (JSONException e) {
                            if (getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "JSONException");
                        }
                    } else if (error == 1) {
                        mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.save_done), R.color.md_green_500, R.color.md_white_1000);
                        // Scrolls to the top and drops focus from every field, so the success
                        // snackbar and the reset form are seen from the start.
                        sv_body.scrollTo(0, 0);
                        etSum.clearFocus();
                        et_comment.clearFocus();
                        etNotifDay.clearFocus();
                        etServiceName.clearFocus();
                        etServiceAddress.clearFocus();
                        etNalog.clearFocus();
                        etOdometr.clearFocus();
                        // The global odometer only rises. Saving 14000 when 15000 is stored leaves
                        // 15000, while saving 16000 stores 16000.0 as a float.
                        if (iOdometr > mSettings.getFloat(getString(R.string.APP_PREFERENCES_GLOBAL_ODOMETR), 0)){
                            editor.putFloat(getString(R.string.APP_PREFERENCES_GLOBAL_ODOMETR), (float) iOdometr);
                            editor.apply();
                        }
                        // After an edit the form keeps its values, so saving again updates the
                        // same item. After a new entry or a copy the form is cleared, and the
                        // odometer is filled with the stored value that may have just been raised.
                        if (!EDIT){//при добавлении устанавливаем начальные данные, при редактировании остаются
                            etOdometr.setText(""+mSettings.getFloat(getString(R.string.APP_PREFERENCES_GLOBAL_ODOMETR), 0));
                            etSum.setText("");
                            et_comment.setText("");
                            etNotifDay.setText("");
                            etServiceName.setText("");
                            etServiceAddress.setText("");
                            etNalog.setText("");
                            // Through the switch listener this also sets iNotif to 0 and hides the
                            // period row.
                            sw_to_notif.setChecked(false);
                        }
                    }
                } catch (JSONException e) {
                    if (getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "JSONException");
                }
            }
            if (getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "otvet = " + error);
        }
    }
}
