/*
 * Activity with a form for one record: amount, category spinner, paid switch, comment, a
 * clarification field, a date and time, and an optional linked event. Saving validates the amount,
 * copies the form into fields, and posts them as form data to the add endpoint on a background
 * task. When opened in edit or copy mode, it first posts the item ID to the download endpoint,
 * parses the JSON reply and fills the form from it. The value fields (iSumm, iType, iOplata and
 * the rest) serve both as the download target and the upload source, and both tasks share the
 * goAlterDialog connection flag.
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
import android.widget.AdapterView;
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

public class RasShtrafj extends AppCompatActivity {

    Toolbar toolbar = null;
    /**
     * Connection-failure flag. Either task sets it in doInBackground when the device is offline or
     * the request throws, clears it once the online check passes, and reads it in onPostExecute to
     * decide whether to show the connection snackbar.
     */
    Boolean goAlterDialog=false;
    String ErrorCode="";
    ToolSnackbar mSnackbar;
    /**
     * Car ID read from preferences in onCreate, 0 when none is stored; it is sent as
     * item_id_car_or_id only for new or copied records.
     */
    int myCarID=0;
    Intent intent;
    Context context;
    LinearLayout ll_back;
    /**
     * EDIT and ITEM_ID come from the launching intent; with EDIT true, the item with ITEM_ID is
     * downloaded and the save overwrites that record instead of creating a new one.
     */
    Boolean EDIT=false;
    int ITEM_ID=0;
    /**
     * Record time in whole seconds since the epoch, as sent to and received from the server.
     */
    int iDateTime = 0;
    /**
     * The add endpoint takes both new and edited records, told apart by the item_edit parameter;
     * the down endpoint returns one item as JSON.
     */
    String strUrl = ToolVars.SITE_URL + "/php/m/ver-45/cos_strafy_add";
    String strUrlDown = ToolVars.SITE_URL + "/php/m/ver-45/cos_strafy_down";
    private SharedPreferences mSettings;
    SharedPreferences.Editor editor;
    private Boolean SET_SHOW_EVENT=true;
    LinearLayout ll_event_ots;
    LinearLayout ll_event;
    ProgressBar pb_event;
    LinearLayout ll_event_load;
    Spinner sp_event;
    EditText etMyEventId;
    /**
     * Event ID sent with the record; 0 means no event is linked, which is also the value when the
     * hidden event field is empty.
     */
    int idMyEvent=0;
    ScrollView sv_body;
    LinearLayout rl_calc;
    ImageView iv_calc;

    /* Для списка Категория */
    Spinner sp_kategory_shtr;
    TextView tv_datetime;
    ToolDataSet myDate;
    EditText etSum;
    /**
     * Spinner position of the category, sent unchanged as iType; the server value is likewise
     * applied as a position.
     */
    int iType=0;
    Switch sw_oplata;
    EditText et_comment;
    double iSumm=0;
    /**
     * 1 when the paid switch is on, 0 when off; it starts at 1 to match a new form, which the
     * successful save also resets to checked.
     */
    int iOplata=1;
    String iComment="";
    String iUserUtotchnenie="";
    EditText et_utotcnenie;
    private final static int CATEGORY_IT = 203;
    /**
     * Both timeouts are in milliseconds: 300000 ms is 300 seconds, so five minutes per connect or
     * read.
     */
    private final static int CONNECT_TIMEOUT = 300000;
    private final static int READ_TIMEOUT = 300000;
    /**
     * Copy mode loads an existing item but saves it as a new record for the current car, keeping
     * the current time instead of the item's own.
     */
    private Boolean COPY_TO_TEMPLATE=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ras_shtrafj);
        intent=getIntent();
        // All screen settings, the current car and the remembered category share this one private
        // preferences file.
        mSettings = getSharedPreferences(getString(R.string.APP_PREFERENCES), Context.MODE_PRIVATE);
        editor = mSettings.edit();
        myCarID = mSettings.getInt(getString(R.string.APP_PREFERENCES_GLOBAL_ID_CAR), 0);
        ll_back=(LinearLayout) findViewById(R.id.ll_back);
        sw_oplata=(Switch) findViewById(R.id.sw_oplata);
        et_utotcnenie=(EditText) findViewById(R.id.et_utotcnenie);
        etSum=(EditText) findViewById(R.id.etSum);
        et_comment=(EditText) findViewById(R.id.et_comment);
        sv_body=(ScrollView) findViewById(R.id.sv_body);
        rl_calc=(LinearLayout) findViewById(R.id.rl_calc);
        iv_calc=(ImageView) findViewById(R.id.iv_calc);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setBackgroundColor(0xfff44336);
        getSupportActionBar().setHomeButtonEnabled(true);
        context=this;
        getSupportActionBar().setSubtitle(mSettings.getString(getString(R.string.APP_PREFERENCES_CAR_NAME), ""));
        new ToolCalculator(context, rl_calc, etSum, iv_calc);
        // Extras default to false and 0, so a plain launch opens an empty form for a new record.
        if (intent!=null) {
            EDIT = intent.getBooleanExtra(getString(R.string.PUTEXTRA_EDIT), false);
            ITEM_ID = intent.getIntExtra(getString(R.string.PUTEXTRA_ID), 0);
            COPY_TO_TEMPLATE=intent.getBooleanExtra(getString(R.string.PUTEXTRA_COPY), false);
        }
        SET_SHOW_EVENT=mSettings.getBoolean(getString(R.string.APP_SHOW_EVENT), true);
        ll_event_ots=(LinearLayout)findViewById(R.id.ll_event_ots);
        ll_event=(LinearLayout)findViewById(R.id.ll_event);
        pb_event=(ProgressBar)findViewById(R.id.pb_event);
        ll_event_load=(LinearLayout)findViewById(R.id.ll_event_load);
        sp_event=(Spinner)findViewById(R.id.sp_event);
        // Hidden field created in code, not in the layout; it is handed to ToolEventLoad, and
        // onDataUpload reads its text as the event ID.
        etMyEventId=new EditText(context);
        /* Показываем события/мероприятия или нет */
        if (SET_SHOW_EVENT) {
            ll_event_ots.setVisibility(View.VISIBLE);
            ll_event.setVisibility(View.VISIBLE);
            /* Загрузка событий/мероприятий */
            if (!EDIT && !COPY_TO_TEMPLATE) {
                new ToolEventLoad(context, etMyEventId, pb_event, ll_event_load, sp_event, 0);
            }
        } else{
            ll_event_ots.setVisibility(View.GONE);
            ll_event.setVisibility(View.GONE);
        }
        if (EDIT) getSupportActionBar().setTitle(getResources().getString(R.string.f_plan_edit).toString());
        tv_datetime=(TextView)findViewById(R.id.tv_datetime);
        myDate = new ToolDataSet(context,tv_datetime);
        // The form starts at the current time; a download in edit mode then overwrites it with the
        // stored time.
        myDate.setInitialDateTime();
        sp_kategory_shtr=(Spinner) findViewById(R.id.sp_kategory_shtr);
        // Restores the last chosen category, defaulting to position 1, so repeated entries keep
        // the same category.
        sp_kategory_shtr.setSelection(mSettings.getInt(getString(R.string.LAST_USER_MULCT), 1));
        sp_kategory_shtr.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long id) {
                iType=position;
                // Every selection, including the one from setSelection and from a downloaded item,
                // is stored as the next default.
                editor.putInt(getString(R.string.LAST_USER_MULCT), position);
                editor.apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        sw_oplata.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    iOplata = 1;
                } else {
                    iOplata = 0;
                }
            }
        });
        // Edit and copy both fill the form from the server first; they differ only in the title,
        // the date handling and how the save is sent.
        if (EDIT){
            myItemDown = new MyItemDown();
            myItemDown.execute(strUrlDown);
        }
        if(COPY_TO_TEMPLATE){
            getSupportActionBar().setTitle(getResources().getString(R.string.f_pattern).toString());
            myItemDown=new MyItemDown();
            myItemDown.execute(strUrlDown);
        }
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }

    MenuItem menuItemDone;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        /* Скрываем клавиатуру */
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard before any action, so the snackbar and dialogs are not covered
        // by it.
        if(getCurrentFocus()!=null) imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        /* Нажатие кнопок */
        switch (item.getItemId()) {
            case R.id.menu_date:
                myDate.setTime();
                myDate.setDate();
                return true;
            case R.id.menu_done:
                // MyAddItem disables and re-enables this item, so it must be stored before
                // onDataUpload starts the task.
                menuItemDone=item;
                onDataUpload();
                return true;
            case android.R.id.home: {
                finish();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Same date and time picking as the menu_date item; the View parameter lets it serve as a
     * click handler.
     */
    public void otTimeSet(View view) {
        myDate.setTime();
        myDate.setDate();
    }

    /**
     * Checks the amount, copies every form value into the shared fields, then starts MyAddItem; an
     * empty or unparsable amount shows a red snackbar and sends nothing.
     */
    void onDataUpload(){
        if (etSum.getText().length()==0) {
            mSnackbar =  new ToolSnackbar(context, ll_back, getString(R.string.fuel_err_summ_non), R.color.md_red_500, R.color.md_white_1000);
            return;
        }
        /* Аплоад данных на сервер */
        iDateTime=(int) (myDate.dateAndTime.getTimeInMillis()/1000);
        try {
            // Accepts a dot as the decimal separator: "1500.50" gives 1500.5, while "12,5" throws
            // and takes the error branch below.
            iSumm=Double.parseDouble(etSum.getText().toString());
        } catch (NumberFormatException e) {
            mSnackbar =  new ToolSnackbar(context, ll_back, getString(R.string.fuel_err_summ_non), R.color.md_red_500, R.color.md_white_1000);
            return;
        }
        iComment=et_comment.getText().toString();
        iUserUtotchnenie=et_utotcnenie.getText().toString();
        idMyEvent=0;
        // An empty event field leaves idMyEvent at 0, meaning no event.
        if (etMyEventId.getText().length()!=0) idMyEvent=Integer.parseInt(etMyEventId.getText().toString());
        myAddItem=new MyAddItem();
        myAddItem.execute(strUrl);
    }

    /* Загрузка позиции */
    MyItemDown myItemDown;

    /**
     * Fetches one item by ITEM_ID under a progress dialog, then either shows the server's error
     * code or writes the item into the fields and the form.
     */
    private class MyItemDown extends AsyncTask<String, String, String> {

        /**
         * The string "null" marks that no reply body was read; onPostExecute skips parsing while
         * it is still this value.
         */
        String resultToDisplay = "null";
        ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            /* Config Progress Dialog */
            pd = new ProgressDialog(context);
            pd.setTitle(getResources().getString(R.string.f_ogidayte));
            pd.setMessage(getResources().getString(R.string.f_operload));
            pd.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            String strUrl = strings[0];
            /* Проверка на наличие интернета */
            if (!(new ToolPortConnect().isOnline())) {
                goAlterDialog=true;
                return resultToDisplay;
            }
            else goAlterDialog=false;
            /* Конец проверки */
            InputStream in = null;
            HttpURLConnection httpCon = null;
            try {
                URL url = new URL(strUrl);
                if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "url = " + url);
                httpCon=(HttpURLConnection) url.openConnection();
                httpCon.setReadTimeout(READ_TIMEOUT);
                httpCon.setConnectTimeout(CONNECT_TIMEOUT);
                httpCon.setRequestMethod("POST");
                httpCon.setDoInput(true);
                httpCon.setDoOutput(true);
                /* Set Parametr */
                Uri.Builder builder=new Uri.Builder().appendQueryParameter("id_item", "" + ITEM_ID);
                // getEncodedQuery returns the percent-encoded pairs without a leading question
                // mark, which is the form body format.
                String query=builder.build().getEncodedQuery();
                OutputStream os=httpCon.getOutputStream();
                BufferedWriter writer=new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                httpCon.connect();
                in = new BufferedInputStream(httpCon.getInputStream());
            } catch (Exception e) {
                if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "Exception");
                goAlterDialog=true;
            }

            // The stream stays null when any step above threw, so reading is skipped and the
            // sentinel is returned.
            if (in != null) {
                try {
                    resultToDisplay = IOUtils.toString(in, "UTF-8");
                    in.close();
                } catch (IOException e) {
                    IOUtils.closeQuietly(in);
                    if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "IOException");
                }
            }
            if (httpCon != null) httpCon.disconnect();
            return resultToDisplay;
        }

        @Override
        protected void onPostExecute(String res) {
            super.onPostExecute(res);
            if (goAlterDialog) {
                new ToolSnackbarLong(context, ll_back, getString(R.string.error_connect_text), R.color.md_lime_500, R.color.text_dark_primary);
            }
            // The progress dialog is closed before any parsing, so the error dialog or the filled
            // form is not hidden behind it.
            if(pd.isShowing()) pd.cancel();
            if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "resultToDisplay = " + resultToDisplay);
            int otvet=0;
            if(!(resultToDisplay.equals("null"))){
                try {
                    JSONObject jsonRoot=new JSONObject(res);
                    JSONObject jsonData=jsonRoot.getJSONObject("data");
                    // In the reply, data.error 0 means failure, with the reason in message.code,
                    // and 1 means success with the record in item; other values change nothing.
                    otvet=jsonData.getInt("error");
                    if (otvet==0) {
                        JSONObject jsonMessage = jsonRoot.getJSONObject("message");
                        ErrorCode=jsonMessage.getString("code");
                        AlertDialog.Builder ErDownload = new AlertDialog.Builder(context);
                        ErDownload.setTitle(getString(R.string.f_error))
                                .setMessage(getString(R.string.f_err_down) + "\n" + ErrorCode)
                                .setCancelable(false)
                                .setNegativeButton(getString(R.string.f_app_ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                        AlertDialog alert = ErDownload.create();
                        alert.show();
                    }
                    else if (otvet==1) {
                        JSONObject jsonItem=jsonRoot.getJSONObject("item");
                        // In copy mode the stored time is ignored, so the copy keeps the current
                        // time set in onCreate.
                        if (!COPY_TO_TEMPLATE) {
                            iDateTime = jsonItem.getInt("iDateTime");
                            // Multiplying by 1000L makes it a long product; in int, any time past
                            // 2147483 seconds would overflow.
                            tv_datetime.setText(DateUtils.formatDateTime(context, iDateTime * 1000L, DateUtils.FORMAT_SHOW_DATE
                                    | DateUtils.FORMAT_SHOW_TIME
                                    | DateUtils.FORMAT_SHOW_YEAR));
                            myDate.dateAndTime.setTimeInMillis(iDateTime * 1000L);
                        }
                        iSumm=jsonItem.getDouble("iSumm");
                        iOplata=jsonItem.getInt("iOplata");
                        iComment=jsonItem.getString("iComment");
                        iUserUtotchnenie=jsonItem.getString("iUserUtotchnenie");
                        iType=jsonItem.getInt("iType");
                        idMyEvent=jsonItem.getInt("idMyEvent");
                        // Loads the event list with the saved event preselected, which also fills
                        // the hidden event field for the next save.
                        if (SET_SHOW_EVENT)
                            new ToolEventLoad(context, etMyEventId, pb_event, ll_event_load, sp_event, idMyEvent);
                        sp_kategory_shtr.setSelection(iType);
                        et_utotcnenie.setText(iUserUtotchnenie);
                        // Shows the double in Java's default form, so a stored 1500 appears as
                        // "1500.0".
                        etSum.setText("" + iSumm);
                        if (iOplata == 1) sw_oplata.setChecked(true);
                        else sw_oplata.setChecked(false);
                        et_comment.setText(iComment);
                    }
                }catch (JSONException e) {
                    if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "JSONException");
                }
            }
            if (getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "otvet = " + otvet);
        }
    }

    /* Работа с БД */
    MyAddItem myAddItem;
    /**
     * Sends the form values to the add endpoint; the Save item is disabled for the duration, and a
     * success shows a snackbar and clears the form for new entries.
     */
    private class MyAddItem extends AsyncTask<String, String, String> {

        String resultToDisplay = "null";
        ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Disabling Save blocks a second tap from starting another upload while this one runs.
            menuItemDone.setEnabled(false);
            /* Config Progress Dialog */
            pd = new ProgressDialog(context);
            pd.setTitle(getResources().getString(R.string.f_ogidayte));
            pd.setMessage(getResources().getString(R.string.f_operload));
            pd.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            String strUrl = strings[0];
            /* Проверка на наличие интернета */
            if (!(new ToolPortConnect().isOnline())) {
                goAlterDialog=true;
                return resultToDisplay;
            }
            else goAlterDialog=false;
            /* Конец проверки */
            InputStream in = null;
            HttpURLConnection httpCon = null;
            try {
                URL url = new URL(strUrl);
                if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "url = " + url);
                httpCon=(HttpURLConnection) url.openConnection();
                httpCon.setReadTimeout(READ_TIMEOUT);
                httpCon.setConnectTimeout(CONNECT_TIMEOUT);
                httpCon.setRequestMethod("POST");
                httpCon.setDoInput(true);
                httpCon.setDoOutput(true);
                /* Set Parametr */
                Uri.Builder builder=new Uri.Builder()
                        .appendQueryParameter("idMyEvent", "" + idMyEvent)
                        .appendQueryParameter("iSumm", "" + iSumm)
                        .appendQueryParameter("iOplata", "" + iOplata)
                        .appendQueryParameter("iComment", iComment)
                        .appendQueryParameter("iUserUtotchnenie", iUserUtotchnenie)
                        .appendQueryParameter("iType", "" + iType)
                        .appendQueryParameter("iDateTime", "" + iDateTime);
                // New and copied records send the car ID with item_edit 0; an edit sends the
                // item's own ID with item_edit 1. With both flags false, the first branch is
                // taken.
                if (COPY_TO_TEMPLATE || !EDIT) {
                    builder.appendQueryParameter("item_id_car_or_id", "" + myCarID);
                    builder.appendQueryParameter("item_edit", "0");
                } else {
                    if (EDIT) {
                        builder.appendQueryParameter("item_id_car_or_id", "" + ITEM_ID);
                        builder.appendQueryParameter("item_edit", "1");
                    }
                }
                String query=builder.build().getEncodedQuery();
                OutputStream os=httpCon.getOutputStream();
                BufferedWriter writer=new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                httpCon.connect();
                in = new BufferedInputStream(httpCon.getInputStream());
            } catch (Exception e) {
                if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "Exception");
                goAlterDialog=true;
            }

            if (in != null) {
                try {
                    resultToDisplay = IOUtils.toString(in, "UTF-8");
                    in.close();
                } catch (IOException e) {
                    IOUtils.closeQuietly(in);
                    if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "IOException");
                }
            }
            if (httpCon != null) httpCon.disconnect();
            return resultToDisplay;
        }

        @Override
        protected void onPostExecute(String res) {
            super.onPostExecute(res);
            if (goAlterDialog) {
                new ToolSnackbarLong(context, ll_back, getString(R.string.error_connect_text), R.color.md_lime_500, R.color.text_dark_primary);
            }
            // Save is re-enabled on every outcome, including offline, errors and unparsable
            // replies.
            menuItemDone.setEnabled(true);
            if(pd.isShowing()) pd.cancel();
            if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "resultToDisplay = " + resultToDisplay);
            int otvet=0;
            if(!(resultToDisplay.equals("null"))){
                try {
                    JSONObject jsonRoot=new JSONObject(res);
                    JSONObject jsonData=jsonRoot.getJSONObject("data");
                    otvet=jsonData.getInt("error");
                    if (otvet==0) {
                        JSONObject jsonMessage = jsonRoot.getJSONObject("message");
                        ErrorCode=jsonMessage.getString("code");
                        AlertDialog.Builder ErDownload = new AlertDialog.Builder(context);
                        ErDownload.setTitle(getString(R.string.f_error))
                                .setMessage(getString(R.string.f_err_save) + "\n" + ErrorCode)
                                .setCancelable(false)
                                .setNegativeButton(getString(R.string.f_app_ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                        AlertDialog alert = ErDownload.create();
                        alert.show();
                    }
                    else if (otvet==1) {
                        mSnackbar =  new ToolSnackbar(context, ll_back, getString(R.string.save_done), R.color.md_green_500, R.color.md_white_1000);
                        sv_body.scrollTo(0,0);
                        et_utotcnenie.clearFocus();
                        etSum.clearFocus();
                        et_comment.clearFocus();
                        // After saving a new or copied record, the fields are emptied and the
                        // switch reset so another one can be typed; an edit keeps the saved values
                        // on screen.
                        if (!EDIT) {
                            et_utotcnenie.setText("");
                            etSum.setText("");
                            et_comment.setText("");
                            sw_oplata.setChecked(true);
                        }
                    }
                }catch (JSONException e) {
                    // A reply that is not the expected JSON counts as a failed save and shows a
                    // red snackbar.
                    mSnackbar =  new ToolSnackbar(context, ll_back, getString(R.string.f_err_save), R.color.md_red_500, R.color.md_white_1000);
                    if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "JSONException");
                }
            }
            if (getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "otvet = " + otvet);
        }
    }
}
