/*
 * Shows a form for recording a car wash for the car saved in preferences, and uploads it to the
 * site as a new, copied or edited entry. onCreate binds the views and reads the edit, copy and
 * item id extras from the intent. In edit or copy mode it starts MyItemDown, which fetches the
 * stored record by ITEM_ID and fills the form. The Done menu item calls onDataUpload, which checks
 * the form and copies it into the i* fields; MyAddPlan then posts those fields and reads back a
 * JSON reply. Both tasks share goAlterDialog, ErrorCode and the i* fields with the activity. In
 * each reply data.error is 1 on success and 0 on failure, with message.code as the reason.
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
import android.widget.CheckBox;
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
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class RasMoyka extends AppCompatActivity {

    /**
     * etMyMoyka holds a free-text wash type, which counts as a valid choice even when no checkbox
     * is ticked.
     */
    EditText etSum,et_tchaevje,etMyMoyka,et_comment;
    /**
     * Each of the six checkboxes maps to a fixed wash code, 1 to 6 in declaration order.
     * onDataUpload writes these codes into iType and MyItemDown reads them back.
     */
    CheckBox cb_cb_moy_vneshmoy,cb_cb_moy_stekla,cb_cb_moy_salon;
    CheckBox cb_cb_moy_kovriki,cb_cb_moy_bagach,cb_cb_moy_motor;
    MyAddPlan myAddPlan;
    MyItemDown myItemDown;
    /**
     * Set by whichever task's doInBackground ran last: true when the device was offline. That
     * task's onPostExecute then shows the connection snackbar instead of the save or load error.
     */
    Boolean goAlterDialog = false;
    ToolDataSet myDate;
    /**
     * Holds message.code from the last failed reply and is shown in the error dialog.
     */
    String ErrorCode = "";
    LinearLayout rl_calc,ll_back;
    ImageView iv_calc;
    AutoCompleteTextView etServiceName,etServiceAddress;
    LinearLayout ll_event,ll_event_ots,ll_event_load;
    ProgressBar pb_event;
    Spinner sp_event;
    EditText etMyEventId;
    /**
     * Read from preferences in onCreate, default true. When false, the event views are hidden and
     * the event id is kept only in etMyEventId.
     */
    private Boolean SET_SHOW_EVENT = true;
    /**
     * The event id sent with the record; 0 when the hidden field is empty.
     */
    int idMyEvent = 0;
    Context context = this;
    Toolbar toolbar = null;
    private SharedPreferences mSettings;
    TextView tv_datetime;
    /**
     * 300000 ms, which is five minutes, is used for both the connect and the read timeout of each
     * request.
     */
    private static final int CONNECT_TIMEOUT = 300000;
    private static final int READ_TIMEOUT = 300000;
    int myCarID = 0;
    /**
     * EDIT and ITEM_ID come from the intent. With EDIT set, ITEM_ID is the record that MyItemDown
     * loads and MyAddPlan overwrites.
     */
    Boolean EDIT = false;
    int ITEM_ID = 0;
    Intent intent;
    SharedPreferences.Editor editor;
    ScrollView sv_body;
    private static final int CATEGORY_IT = 202;
    /**
     * Unix time in seconds, taken from myDate just before upload or set from the downloaded
     * record.
     */
    int iDateTime = 0;
    /**
     * strUrl receives the save request and strUrlDown the request that loads one record.
     */
    String strUrl = ToolVars.SITE_URL + "/php/m/ver-45/cos_moyka_add";
    String strUrlDown = ToolVars.SITE_URL + "/php/m/ver-45/cos_moyka_down";
    /**
     * The i* fields are a snapshot of the form. onDataUpload fills them before MyAddPlan sends
     * them, and MyItemDown fills them from the server before writing them into the views.
     */
    double iSumm = 0;
    String iName = "";
    String iAddress = "";
    String iComment = "";
    String iUserType = "";
    String iType = "";
    double iTips = 0;
    /**
     * Copy mode loads an existing record but saves it as a new entry under the current car (see
     * MyAddPlan).
     */
    private Boolean COPY_TO_TEMPLATE = false;
    /**
     * Scratch list of the ticked wash codes, rebuilt on every save attempt.
     */
    List<Integer> listMoyka;
    /**
     * Set only when Done is chosen. MyAddPlan disables it while the request runs so the same entry
     * cannot be sent twice.
     */
    MenuItem menuItemDone;
    ToolSnackbar mSnackbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ras_moyka);

        // The private preference file supplies the car name, the car id and the event-display
        // flag.
        mSettings = getSharedPreferences(getString(R.string.APP_PREFERENCES), Context.MODE_PRIVATE);
        editor = mSettings.edit();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setBackgroundColor(0xFFF44336);
        // The toolbar subtitle shows the stored car name, or an empty string if none is saved.
        getSupportActionBar().setHomeButtonEnabled(true);        getSupportActionBar().setSubtitle(mSettings.getString(getString(R.string.APP_PREFERENCES_CAR_NAME),""));

        etMyMoyka = (EditText)findViewById(R.id.etMyMoyka);
        cb_cb_moy_vneshmoy = (CheckBox)findViewById(R.id.cb_cb_moy_vneshmoy);
        cb_cb_moy_stekla = (CheckBox)findViewById(R.id.cb_cb_moy_stekla);
        cb_cb_moy_salon = (CheckBox)findViewById(R.id.cb_cb_moy_salon);
        cb_cb_moy_kovriki = (CheckBox)findViewById(R.id.cb_cb_moy_kovriki);
        cb_cb_moy_bagach = (CheckBox)findViewById(R.id.cb_cb_moy_bagach);
        cb_cb_moy_motor = (CheckBox)findViewById(R.id.cb_cb_moy_motor);
        et_comment = (EditText)findViewById(R.id.et_comment);
        etSum = (EditText)findViewById(R.id.etSum);
        et_tchaevje = (EditText)findViewById(R.id.et_tchaevje);
        etServiceName = (AutoCompleteTextView)findViewById(R.id.etServiceName);
        etServiceAddress = (AutoCompleteTextView)findViewById(R.id.etServiceAddress);
        rl_calc = (LinearLayout) findViewById(R.id.rl_calc);
        iv_calc = (ImageView)findViewById(R.id.iv_calc);
        sv_body = (ScrollView)findViewById(R.id.sv_body);

        ToolCalculator myCalculator = new ToolCalculator(context,rl_calc,etSum,iv_calc);

        etServiceName.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Autocomplete loading starts only when the text length is exactly one. Typing
                // "ab" triggers it once, at "a"; clearing the field back to one character triggers
                // it again.
                if(etServiceName.getText().length() == 1){
                    new ToolAutoTextLoad(context, etServiceName, etServiceName.getText().toString(),CATEGORY_IT,0).execute();
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void afterTextChanged(Editable s) { }
        });
        etServiceAddress.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same rule as the name field; the address field passes 1 instead of 0 as the last
                // argument.
                if(etServiceAddress.getText().length() == 1){
                    new ToolAutoTextLoad(context, etServiceAddress, etServiceAddress.getText().toString(),CATEGORY_IT,1).execute();
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void afterTextChanged(Editable s) { }
        });

        listMoyka = new ArrayList<>();

        intent = getIntent();

        // Car id 0 is used when no car is stored, and it is what a new or copied entry is sent
        // with.
        myCarID = mSettings.getInt(getString(R.string.APP_PREFERENCES_GLOBAL_ID_CAR), 0);

        ll_back = (LinearLayout)findViewById(R.id.ll_back);

        if(intent != null){
            // A missing extra leaves EDIT and COPY_TO_TEMPLATE false and ITEM_ID 0, which means a
            // new entry.
            EDIT = intent.getBooleanExtra(getString(R.string.PUTEXTRA_EDIT), false);
            ITEM_ID = intent.getIntExtra(getString(R.string.PUTEXTRA_ID), 0);
            COPY_TO_TEMPLATE = intent.getBooleanExtra(getString(R.string.PUTEXTRA_COPY), false);
        }


        //Мероприятие
        SET_SHOW_EVENT = mSettings.getBoolean(getString(R.string.APP_SHOW_EVENT), true);
        ll_event_ots = (LinearLayout) findViewById(R.id.ll_event_ots);
        ll_event = (LinearLayout) findViewById(R.id.ll_event);
        pb_event = (ProgressBar) findViewById(R.id.pb_event);
        ll_event_load = (LinearLayout) findViewById(R.id.ll_event_load);
        sp_event = (Spinner) findViewById(R.id.sp_event);
        // This EditText is created in code and is not part of the layout. ToolEventLoad is given
        // it, and onDataUpload parses its text as the event id.
        etMyEventId = new EditText(context);

        if(SET_SHOW_EVENT){
            ll_event_ots.setVisibility(View.VISIBLE);
            ll_event.setVisibility(View.VISIBLE);
            //Загрузка списка мероприятий
            if (!EDIT && !COPY_TO_TEMPLATE) {
                ToolEventLoad myToolEventLoad = new ToolEventLoad(context, etMyEventId, pb_event, ll_event_load, sp_event, 0);
            }
        }else {
            ll_event_ots.setVisibility(View.GONE);
            ll_event.setVisibility(View.GONE);
        }

        //Если режим редактирования
        if(EDIT){
            getSupportActionBar().setTitle(getResources().getString(R.string.f_plan_edit).toString());
        }

        //Установить текущую дату и время
        tv_datetime = (TextView)findViewById(R.id.tv_datetime);
        // Starts with the current date and time. For an edit, MyItemDown replaces it with the
        // stored time.
        myDate = new ToolDataSet(context,tv_datetime);
        myDate.setInitialDateTime();

        if(EDIT){
            myItemDown = new MyItemDown();
            myItemDown.execute(strUrlDown);
        }
        // Copy mode downloads the record too, under the template title.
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
        //Реакция меню
        InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden before any menu action so it does not cover the dialogs or
        // snackbars that follow.
        if (getCurrentFocus() != null) {
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        switch (item.getItemId()) {
            case R.id.menu_date:
                // menu_date calls setTime before setDate on myDate; otTimeSet makes the same two
                // calls.
                myDate.setTime();
                myDate.setDate();
                return true;
            case R.id.menu_done:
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

    public void otTimeSet(View view) {
        myDate.setTime();
        myDate.setDate();
    }


    /**
     * Checks the form in a fixed order: first at least one wash type, then a parseable sum. Any
     * failure shows a snackbar and returns before a request is started.
     */
    void onDataUpload()
    {


        // Passes when any checkbox is ticked or the free-text type is non-empty. Only when all six
        // are unticked and the text is empty is the entry refused.
        if(!cb_cb_moy_vneshmoy.isChecked() &&
                !cb_cb_moy_stekla.isChecked() &&
                !cb_cb_moy_salon.isChecked() &&
                !cb_cb_moy_kovriki.isChecked() &&
                !cb_cb_moy_bagach.isChecked() &&
                !cb_cb_moy_motor.isChecked()&&
                etMyMoyka.getText().length() == 0){

            mSnackbar = new ToolSnackbar(context,ll_back,getString(R.string.moyka_err_non),R.color.md_red_500,R.color.md_white_1000);
            return;
        }
        iUserType = etMyMoyka.getText().toString();
        listMoyka.clear();
        // iType is built by appending, so it must be emptied first. Otherwise a second tap on Done
        // would repeat the codes.
        iType = "";

        // Codes are added in checkbox order, so ticking outer wash, salon and motor gives [1, 3,
        // 6].
        if(cb_cb_moy_vneshmoy.isChecked()){
            listMoyka.add(1);
        }
        if(cb_cb_moy_stekla.isChecked()){
            listMoyka.add(2);
        }
        if(cb_cb_moy_salon.isChecked()){
            listMoyka.add(3);
        }
        if(cb_cb_moy_kovriki.isChecked()){
            listMoyka.add(4);
        }
        if(cb_cb_moy_bagach.isChecked()){
            listMoyka.add(5);
        }
        if(cb_cb_moy_motor.isChecked()){
            listMoyka.add(6);
        }

        // The sum is required; an empty tips field falls back to 0.
        if(etSum.getText().length() == 0){
            mSnackbar = new ToolSnackbar(context,ll_back,getString(R.string.fuel_err_summ_non),R.color.md_red_500,R.color.md_white_1000);
            return;
        }else {

            // A non-numeric value in either field, such as "12,5", throws NumberFormatException.
            // That is reported with the same empty-sum message.
            try {
            if(et_tchaevje.getText().length() != 0){
                iTips = Double.parseDouble(et_tchaevje.getText().toString());
            }else{
                iTips = 0;
            }

            //Остальные данные
            iSumm = Double.parseDouble(etSum.getText().toString());
            } catch (NumberFormatException e) {
                mSnackbar = new ToolSnackbar(context,ll_back,getString(R.string.fuel_err_summ_non),R.color.md_red_500,R.color.md_white_1000);
                return;
            }
            iAddress =etServiceAddress.getText().toString();
            iName = etServiceName.getText().toString();
            iComment = et_comment.getText().toString();

            // Joins the codes with trailing spaces, so [1, 3, 6] gives "1 3 6 ".
            for(int i=0;i< listMoyka.size();i++){
                iType += String.valueOf(listMoyka.get(i)) + " ";
            }
            // Drops that final space to give "1 3 6". An empty list, possible when only the
            // free-text type is filled, leaves iType as "".
            if(listMoyka.size() > 0){
                iType = iType.substring(0, iType.length() - 1);
            }

            // The calendar value in milliseconds is divided by 1000 and stored as int seconds.
            iDateTime = (int)(myDate.dateAndTime.getTimeInMillis()/1000);

            // Reset each time so an empty hidden field sends 0 rather than an earlier id.
            idMyEvent = 0;
            if(etMyEventId.getText().length() != 0){
                idMyEvent = Integer.parseInt(etMyEventId.getText().toString());
            }
            // A fresh task is created on every save because an AsyncTask instance can be executed
            // only once.
            myAddPlan = new MyAddPlan();
            myAddPlan.execute(strUrl);
        }
    }
    /**
     * Posts the i* snapshot to strUrl and turns the JSON reply into an error dialog, a success
     * snackbar and, for new entries, a reset form.
     */
    private class MyAddPlan extends AsyncTask<String, String, String> {
        ProgressDialog pd;
        /**
         * The literal "null" marks a missing response. It stays in place when offline, on any
         * request exception, or when reading the body fails.
         */
        String resultToDisplay = "null";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Done stays disabled until onPostExecute, so repeated taps cannot start parallel
            // uploads.
            menuItemDone.setEnabled(false);
            pd = new ProgressDialog(context);
            pd.setTitle(getResources().getString(R.string.f_ogidayte));
            pd.setMessage(getResources().getString(R.string.f_operload));
            pd.show();
        }

        @Override
        protected String doInBackground(String... params) {

            ToolPortConnect myPortConnect = new ToolPortConnect();
            // When offline, the task returns "null" with no request made and flags goAlterDialog
            // for onPostExecute.
            if(!myPortConnect.isOnline()){goAlterDialog = true; return  resultToDisplay;}else{goAlterDialog = false;}

            InputStream is = null;
            HttpURLConnection conn = null;
            try {
                URL url = new URL(params[0]);
                if(getResources().getBoolean(R.bool.LOG_VIEW)){Log.d(getString(R.string.MyLog), "url = " + url);}
                conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(READ_TIMEOUT);
                conn.setConnectTimeout(CONNECT_TIMEOUT);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // Numbers are turned into text by string concatenation, so an iSumm of 150 is sent
                // as "150.0" and a tips value of 0 as "0.0".
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("idMyEvent", ""+idMyEvent)

                        .appendQueryParameter("iDateTime", ""+iDateTime)
                        .appendQueryParameter("iSumm", ""+iSumm)
                        .appendQueryParameter("iName", iName)
                        .appendQueryParameter("iAddress", iAddress)
                        .appendQueryParameter("iComment", iComment)
                        .appendQueryParameter("iUserType", iUserType)
                        .appendQueryParameter("iType", iType)
                        .appendQueryParameter("iTips", ""+iTips)
                ;

                // New and copied entries send the car id with item_edit 0. A plain edit sends the
                // record's ITEM_ID with item_edit 1.
                if(COPY_TO_TEMPLATE || !EDIT){
                    builder.appendQueryParameter("item_id_car_or_id", "" + myCarID);
                    builder.appendQueryParameter("item_edit", "0");
                }else if(EDIT){
                    builder.appendQueryParameter("item_id_car_or_id", "" + ITEM_ID);
                    builder.appendQueryParameter("item_edit", "1");
                }


                // getEncodedQuery gives the percent-encoded "name=value&..." string without the
                // leading "?". It is written as the UTF-8 POST body.
                String query = builder.build().getEncodedQuery();

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                conn.connect();
                is = new BufferedInputStream(conn.getInputStream());
            } catch (Exception e) {
                if(getResources().getBoolean(R.bool.LOG_VIEW)){Log.d(getString(R.string.MyLog), "Exception");}
            }

            if (is != null) {
                try {
                    // Reads the whole response body as one UTF-8 string.
                    resultToDisplay = IOUtils.toString(is, "UTF-8");
                    is.close();
                } catch (IOException e) {
                    if(getResources().getBoolean(R.bool.LOG_VIEW)){Log.d(getString(R.string.MyLog), "IOException");}
                } finally {
                    // Closes the stream on the IOException path as well.
                    IOUtils.closeQuietly(is);
                }
            }
            if(conn != null){ conn.disconnect();}
            return resultToDisplay;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Offline gets its own long snackbar; the generic save error below is limited to the
            // online case.
            if(goAlterDialog){ ToolSnackbarLong mSnackbar = new ToolSnackbarLong(context,ll_back,getString(R.string.error_connect_text),R.color.md_lime_500,R.color.text_dark_primary);}

            menuItemDone.setEnabled(true);
            // Online but with no body read, the save is reported as failed.
            if(!goAlterDialog && resultToDisplay.equals("null")){ mSnackbar = new ToolSnackbar(context,ll_back,getString(R.string.f_err_save),R.color.md_red_500,R.color.md_white_1000);}
            if(pd.isShowing()){ pd.cancel();}
            int otvet = 0;

            if(getResources().getBoolean(R.bool.LOG_VIEW)){Log.d(getString(R.string.MyLog), "resultToDisplay = " + resultToDisplay);}
            if(!resultToDisplay.equals("null")){
                try {
                    // s is the value doInBackground returned, the same string as resultToDisplay.
                    JSONObject json = new JSONObject(s);

                    // The reply must contain data.error. A missing key or malformed JSON goes to
                    // the JSONException handler, which only logs and leaves otvet at 0.
                    otvet = json.getJSONObject("data").getInt("error");

                    // error 0 means the server refused the save; message.code is shown in a dialog
                    // that only the OK button closes.
                    if(otvet == 0){
                        JSONObject jsonItem = json.getJSONObject("message");
                        ErrorCode = jsonItem.getString("code");

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(getString(R.string.f_error))
                                .setMessage(getString(R.string.f_err_save)+"\n"+ErrorCode)
                                .setCancelable(false)
                                .setNegativeButton(getString(R.string.f_app_ok),
                                        new DialogInterface.OnClickListener(){
                                            public void onClick(DialogInterface dialog, int id){
                                                dialog.cancel();
                                            }
                                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }else if(otvet == 1){
                        mSnackbar = new ToolSnackbar(context,ll_back,getString(R.string.save_done),R.color.md_green_500,R.color.md_white_1000);

                        // After a successful save the form scrolls to the top and every text field
                        // loses focus.
                        sv_body.scrollTo(0, 0);
                        etMyMoyka.clearFocus();
                        etSum.clearFocus();
                        et_tchaevje.clearFocus();
                        etServiceName.clearFocus();
                        etServiceAddress.clearFocus();
                        et_comment.clearFocus();

                        // For new or copied entries the form resets to its defaults, with only
                        // outer wash ticked, ready for the next entry. The date is not reset. In
                        // edit mode the saved values stay on screen.
                        if (!EDIT){
                            cb_cb_moy_vneshmoy.setChecked(true);
                            cb_cb_moy_stekla.setChecked(false);
                            cb_cb_moy_salon.setChecked(false);
                            cb_cb_moy_kovriki.setChecked(false);
                            cb_cb_moy_bagach.setChecked(false);
                            cb_cb_moy_motor.setChecked(false);
                            etMyMoyka.setText("");
                            etSum.setText("");
                            et_tchaevje.setText("");
                            etServiceName.setText("");
                            etServiceAddress.setText("");
                            et_comment.setText("");
                        }
                    }
                } catch (JSONException e) {
                    if(getResources().getBoolean(R.bool.LOG_VIEW)){Log.d(getString(R.string.MyLog), "JSONException");}
                }
            }
            if(getResources().getBoolean(R.bool.LOG_VIEW)){Log.d(getString(R.string.MyLog), "otvet = " + otvet);}
        }

    }

    /**
     * Loads the record ITEM_ID from strUrlDown and copies its fields into the i* fields and the
     * views, for both edit and copy mode.
     */
    private class MyItemDown extends AsyncTask<String, String, String> {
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

            ToolPortConnect myPortConnect = new ToolPortConnect();
            // Same offline handling as MyAddPlan: the task returns "null" with goAlterDialog set.
            if(!myPortConnect.isOnline()){goAlterDialog = true; return  resultToDisplay;}else{goAlterDialog = false;}

            InputStream is = null;
            HttpURLConnection conn = null;
            try {
                URL url = new URL(params[0]);
                if(getResources().getBoolean(R.bool.LOG_VIEW)){Log.d(getString(R.string.MyLog), "url = " + url);}
                conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(READ_TIMEOUT);
                conn.setConnectTimeout(CONNECT_TIMEOUT);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // The only parameter posted is id_item, the record to load.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("id_item", "" + ITEM_ID);
                String query = builder.build().getEncodedQuery();

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                conn.connect();
                is = new BufferedInputStream(conn.getInputStream());
            } catch (Exception e) {
                if(getResources().getBoolean(R.bool.LOG_VIEW)){Log.d(getString(R.string.MyLog), "Exception");}
            }

            if (is != null) {
                try {
                    resultToDisplay = IOUtils.toString(is, "UTF-8");
                    is.close();
                } catch (IOException e) {
                    if(getResources().getBoolean(R.bool.LOG_VIEW)){Log.d(getString(R.string.MyLog), "IOException");}
                } finally {
                    IOUtils.closeQuietly(is);
                }
            }
            if(conn != null){ conn.disconnect();}
            return resultToDisplay;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if(goAlterDialog){ ToolSnackbarLong mSnackbar = new ToolSnackbarLong(context,ll_back,getString(R.string.error_connect_text),R.color.md_lime_500,R.color.text_dark_primary);}

            // Online but with no body read, the load is reported as failed.
            if(!goAlterDialog && resultToDisplay.equals("null")){ mSnackbar = new ToolSnackbar(context,ll_back,getString(R.string.f_err_down),R.color.md_red_500,R.color.md_white_1000);}
            if(pd.isShowing()){ pd.cancel();}
            int otvet = 0;

            if(getResources().getBoolean(R.bool.LOG_VIEW)){Log.d(getString(R.string.MyLog), "resultToDisplay = " + resultToDisplay);}
            if(!resultToDisplay.equals("null")){
                try {
                    JSONObject json = new JSONObject(s);

                    otvet = json.getJSONObject("data").getInt("error");

                    // error 0 shows the load-error dialog with message.code; error 1 carries the
                    // record in "item".
                    if(otvet == 0){
                        JSONObject jsonItem = json.getJSONObject("message");
                        ErrorCode = jsonItem.getString("code");

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(getString(R.string.f_error))
                                .setMessage(getString(R.string.f_err_down)+"\n"+ErrorCode)
                                .setCancelable(false)
                                .setNegativeButton(getString(R.string.f_app_ok),
                                        new DialogInterface.OnClickListener(){
                                            public void onClick(DialogInterface dialog, int id){
                                                dialog.cancel();
                                            }
                                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }else if(otvet == 1){
                        JSONObject jsonItem = json.getJSONObject("item");

                        // Copy mode keeps the current date from onCreate, so the copy is dated now
                        // rather than at the original time.
                        if(!COPY_TO_TEMPLATE){
                            iDateTime = jsonItem.getInt("iDateTime");
                            // Seconds are multiplied by 1000L as a long. For example,
                            // 1,700,000,000 times 1000 is far beyond the int range.
                            tv_datetime.setText(DateUtils.formatDateTime(context, iDateTime * 1000L, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR));
                            // Updates the picker's calendar too, so saving again sends the loaded
                            // time unless the user changes it.
                            myDate.dateAndTime.setTimeInMillis(iDateTime * 1000L);
                        }
                        iSumm = jsonItem.getDouble("iSumm");
                        iName = jsonItem.getString("iName");
                        iAddress = jsonItem.getString("iAddress");
                        iComment = jsonItem.getString("iComment");
                        iUserType = jsonItem.getString("iUserType");
                        iType = jsonItem.getString("iType");
                        iTips = jsonItem.getDouble("iTips");
                        //Мероприятие
                        idMyEvent = jsonItem.getInt("idMyEvent");
                        // With events shown, ToolEventLoad receives the stored id. Otherwise the
                        // id is written straight into the hidden field, so onDataUpload sends it
                        // back unchanged.
                        if(SET_SHOW_EVENT){
                            ToolEventLoad myToolEventLoad = new ToolEventLoad(context,etMyEventId,pb_event,ll_event_load,sp_event,idMyEvent);
                        }else{
                            etMyEventId.setText(""+idMyEvent);
                        }

                        // Numbers appear as Java renders doubles, so a stored sum of 150 appears
                        // as "150.0".
                        etSum.setText(""+iSumm);
                        et_tchaevje.setText(""+iTips);
                        etServiceName.setText(iName);
                        etServiceAddress.setText(iAddress);
                        et_comment.setText(iComment);
                        etMyMoyka.setText(iUserType);

                        // An empty iType leaves the checkboxes as they are. Otherwise "1 3 6" is
                        // split on single spaces and each part is parsed as an int.
                        if(iType.length() != 0){
                            String str = iType;
                            String[] items = str.split(" ");
                            int[] serviceIDs= new int[items.length];
                            for(int i=0;i< items.length;i++){
                                serviceIDs[i]=Integer.parseInt(items[i]);
                            }

                            // All boxes are cleared first, so only the codes in the stored string
                            // end up ticked.
                            cb_cb_moy_vneshmoy.setChecked(false);
                            cb_cb_moy_stekla.setChecked(false);
                            cb_cb_moy_salon.setChecked(false);
                            cb_cb_moy_kovriki.setChecked(false);
                            cb_cb_moy_bagach.setChecked(false);
                            cb_cb_moy_motor.setChecked(false);

                            // Each code ticks its matching checkbox; any value outside 1 to 6 is
                            // ignored.
                            for(int i=0;i< serviceIDs.length;i++){
                                if(serviceIDs[i] == 1){
                                    cb_cb_moy_vneshmoy.setChecked(true);
                                }else if(serviceIDs[i] == 2){
                                    cb_cb_moy_stekla.setChecked(true);
                                }else if(serviceIDs[i] == 3){
                                    cb_cb_moy_salon.setChecked(true);
                                }else if(serviceIDs[i] == 4){
                                    cb_cb_moy_kovriki.setChecked(true);
                                }else if(serviceIDs[i] == 5){
                                    cb_cb_moy_bagach.setChecked(true);
                                }else if(serviceIDs[i] == 6){
                                    cb_cb_moy_motor.setChecked(true);
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    if(getResources().getBoolean(R.bool.LOG_VIEW)){Log.d(getString(R.string.MyLog), "JSONException");}
                }
            }
            if(getResources().getBoolean(R.bool.LOG_VIEW)){Log.d(getString(R.string.MyLog), "otvet = " + otvet);}
        }

    }
}
