/*
 * A form screen that collects a phone number, two route fields with autocomplete, a sum, a
 * comment, four option switches, a date and time and an optional event, then sends them to a
 * server by POST. onCreate reads the mode from intent extras: in edit or copy mode it starts
 * MyItemDown, which fetches the stored item by ITEM_ID and fills the form. The done menu item runs
 * onDataUpload, which checks the sum, copies the view values into the i* fields and starts
 * MyAddItem to post them. Those i* fields and goAlterDialog are shared between the UI thread and
 * the tasks' background methods. Both tasks read a JSON reply in which data.error 0 means failure,
 * with message.code shown in a dialog, and 1 means success.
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

public class DohKurer extends AppCompatActivity {

    /**
     * Both timeouts are in milliseconds, so 300000 allows five minutes each for connecting and for
     * reading before the HTTP call throws.
     */
    private static final int CONNECT_TIMEOUT = 300000;
    private static final int READ_TIMEOUT = 300000;

    /**
     * Option codes 1 to 4, one per checked switch in switch order; onDataUpload clears and
     * rebuilds the list on every save.
     */
    List<Integer> iOptionsList;
    EditText etNomer;
    AutoCompleteTextView etMarchA, etMarchB;
    EditText etSum;
    EditText et_comments;
    Switch sw_hrupkoe, sw_srochno, sw_doc, sw_cennoe;
    TextView tv_datetime;
    LinearLayout rl_calc;
    ImageView iv_calc;
    Intent intent;
    private SharedPreferences mSettings;
    SharedPreferences.Editor editor;
    LinearLayout ll_back;
    Toolbar toolbar = null;
    ToolSnackbar mSnackbar;
    ScrollView sv_body;
    MenuItem menuItemDone;
    /**
     * Category value passed to every ToolAutoTextLoad started by the two route fields.
     */
    private static final int CATEGORY_IT = 103;
    LinearLayout ll_event_ots, ll_event, ll_event_load;
    ProgressBar pb_event;
    Spinner sp_event;
    EditText etMyEventId;
    /**
     * Read from preferences in onCreate; when false, the event section is hidden and ToolEventLoad
     * is never started, neither in onCreate nor after a download.
     */
    private Boolean SET_SHOW_EVENT = true;
    int idMyEvent = 0;
    String ErrorCode = "";
    /**
     * Car id from preferences; MyAddItem sends it as item_id_car_or_id when it creates a new or
     * copied record.
     */
    int myCarID = 0;
    /**
     * Set from intent extras in onCreate; EDIT and ITEM_ID choose whether MyAddItem updates the
     * record ITEM_ID or creates one under myCarID.
     */
    Boolean EDIT = false;
    int ITEM_ID = 0;
    MyItemDown myItemDown;
    MyAddItem myAddItem;
    /**
     * Date and time in whole seconds since the epoch, as sent to and received from the server.
     */
    int iDateTime = 0;
    ToolDataSet myDate;
    String strUrl = ToolVars.SITE_URL + "/php/m/ver-45/inc_kurer_add";
    String strUrlDown = ToolVars.SITE_URL + "/php/m/ver-45/inc_kurer_down";
    /**
     * The i* fields hold the values to send. onDataUpload fills them from the views, or MyItemDown
     * fills them from the server, and MyAddItem reads them on its background thread.
     */
    String iPhone = "";
    String iOptions = "";
    String iMarshrutA = "";
    String iMarshrutB = "";
    double iSumm = 0;
    String iComment = "";
    private Boolean COPY_TO_TEMPLATE = false;
    Context context;
    /**
     * Written in each task's doInBackground and read in its onPostExecute to decide whether to
     * show the connection error snackbar.
     */
    Boolean goAlterDialog = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.doh_kurer);

        iOptionsList = new ArrayList<>();

        etNomer = (EditText) findViewById(R.id.etNomer);
        etMarchA = (AutoCompleteTextView) findViewById(R.id.etMarchA);
        etMarchB = (AutoCompleteTextView) findViewById(R.id.etMarchB);
        etSum = (EditText) findViewById(R.id.etSum);
        et_comments = (EditText) findViewById(R.id.et_comment);
        rl_calc = (LinearLayout) findViewById(R.id.rl_calc);
        iv_calc = (ImageView) findViewById(R.id.iv_calc);
        etMarchA.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A load starts only when the text length becomes exactly 1. Typing "M" loads
                // suggestions for "M", typing on to "Mo" loads nothing, and deleting back to one
                // character loads again. context is set later in onCreate, before any text change
                // can fire this.
                if (etMarchA.getText().length() == 1) {
                    new ToolAutoTextLoad(context, etMarchA, etMarchA.getText().toString(), CATEGORY_IT, 0).execute();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        etMarchB.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same rule as for etMarchA: suggestions for etMarchB load only when its text is
                // exactly one character long.
                if (etMarchB.getText().length() == 1) {
                    new ToolAutoTextLoad(context, etMarchB, etMarchB.getText().toString(), CATEGORY_IT, 0).execute();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        sw_hrupkoe = (Switch) findViewById(R.id.sw_hrupkoe);
        sw_srochno = (Switch) findViewById(R.id.sw_srochno);
        sw_doc = (Switch) findViewById(R.id.sw_doc);
        sw_cennoe = (Switch) findViewById(R.id.sw_cennoe);
        sv_body = (ScrollView) findViewById(R.id.sv_body);

        intent = getIntent();
        mSettings = getSharedPreferences(getString(R.string.APP_PREFERENCES), Context.MODE_PRIVATE);
        editor = mSettings.edit();
        // Default 0 when no car id has been stored.
        myCarID = mSettings.getInt(getString(R.string.APP_PREFERENCES_GLOBAL_ID_CAR), 0);
        ll_back = (LinearLayout) findViewById(R.id.ll_back);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setBackgroundColor(0xFF4CAF50);
        getSupportActionBar().setHomeButtonEnabled(true);
        context = this;

        String current_avto = mSettings.getString(getString(R.string.APP_PREFERENCES_CAR_NAME), "");
        getSupportActionBar().setSubtitle(current_avto);
        // Attaches ToolCalculator to the sum field and its calc views; the instance is not kept in
        // a field.
        new ToolCalculator(context, rl_calc, etSum, iv_calc);

        // Missing extras fall back to false and 0, which gives the plain new-record mode.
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
        // Built in code rather than taken from the layout. ToolEventLoad receives it, and
        // onDataUpload parses its text as the event id, so empty text means event 0.
        etMyEventId = new EditText(context);

        if (SET_SHOW_EVENT) {
            ll_event_ots.setVisibility(View.VISIBLE);
            ll_event.setVisibility(View.VISIBLE);
            // New records load the event list with 0 selected. In edit or copy mode, loading waits
            // until MyItemDown's onPostExecute, which passes the stored idMyEvent.
            if (!EDIT && !COPY_TO_TEMPLATE) {
                new ToolEventLoad(context, etMyEventId, pb_event, ll_event_load, sp_event, 0);
            }
        } else {
            ll_event_ots.setVisibility(View.GONE);
            ll_event.setVisibility(View.GONE);
        }

        tv_datetime = (TextView) findViewById(R.id.tv_datetime);
        myDate = new ToolDataSet(context, tv_datetime);
        // установка начальных даты и времени
        myDate.setInitialDateTime();

        // Edit and copy both fetch the same item through MyItemDown and differ only in title, in
        // whether the stored date is taken and in how MyAddItem saves.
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

    public void onMyBook(View view) {
        Intent phoneBookIntent = new Intent(Intent.ACTION_PICK,
                ContactsContract.Contacts.CONTENT_URI);
        phoneBookIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        // Request code 1 is the only case onActivityResult handles.
        startActivityForResult(phoneBookIntent, 1);
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        switch (reqCode) {
            case (1):
                if (resultCode == RESULT_OK) {
                    Uri contactData = data.getData();
                    Cursor cursor = getContentResolver().query(contactData, null, null, null, null);
                    if (cursor.getCount() > 0) {
                        while (cursor.moveToNext()) {
                            String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                            String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                            if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                Log.d("MyLogs", name);
                            }
                            // HAS_PHONE_NUMBER comes back as a string and is parsed to an int
                            // before the comparison.
                            if (Integer.parseInt(cursor.getString(
                                    cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                                String phoneNumber = cursor.getString(
                                        cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                    Log.d("MyLogs", phoneNumber);
                                }
                                etNomer.setText("" + phoneNumber);
                            }
                        }
                    }
                    cursor.close();
                }
                break;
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
        // Hides the soft keyboard before any menu action; getCurrentFocus is null when no view has
        // focus, so the call is skipped then.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if(getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.menu_date:
                // Time is set first and then the date, both through ToolDataSet, which keeps the
                // chosen value in myDate.dateAndTime.
                myDate.setTime();
                myDate.setDate();
                return true;
            case R.id.menu_done:
                // Kept so that MyAddItem can disable this item while a save runs and enable it
                // again afterwards.
                menuItemDone = item;
                onDataUpload();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Click handler from the layout that opens the same time and date pickers as the menu_date
     * item.
     */
    public void otTimeSet(View v) {
        myDate.setTime();
        myDate.setDate();
    }

    /**
     * Checks the sum, copies every view value into the i* fields and starts MyAddItem; nothing is
     * sent when the sum is empty or not a number.
     */
    void onDataUpload() {

        // An empty sum only shows a red snackbar; no field changes and no request starts.
        if (etSum.getText().length() == 0) {
            mSnackbar = new ToolSnackbar(
                    context,
                    ll_back, getString(R.string.fuel_err_summ_non),
                    R.color.md_red_500,
                    R.color.md_white_1000);
        } else {

            // Milliseconds to whole seconds, cut down to int: 90,500 ms becomes 90.
            iDateTime = (int) (myDate.dateAndTime.getTimeInMillis() / 1000);
            iPhone = etNomer.getText().toString();
            iMarshrutA = etMarchA.getText().toString();
            iMarshrutB = etMarchB.getText().toString();
            try {
                // Text such as "." fails to parse; the snackbar shows and the method returns
                // before the options, the event id or the task are touched.
                iSumm = Double.parseDouble(etSum.getText().toString());
            } catch (NumberFormatException e) {
                mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.fuel_err_summ_non), R.color.md_red_500, R.color.md_white_1000);
                return;
            }
            iComment = et_comments.getText().toString();
            iOptionsList.clear();
            iOptions = "";
            // Each switch adds its fixed code, so sw_hrupkoe and sw_cennoe checked gives [1, 4].
            // MyItemDown reads the stored string back by splitting on single spaces.
            if (sw_hrupkoe.isChecked()) {iOptionsList.add(1);}
            if (sw_srochno.isChecked()) {iOptionsList.add(2);}
            if (sw_doc.isChecked()) {iOptionsList.add(3);}
            if (sw_cennoe.isChecked()) {iOptionsList.add(4);}
            iOptions = new ToolList().setObjects(iOptionsList);
            // Reset on every save, so an empty etMyEventId sends event 0 and not the last value
            // used.
            idMyEvent = 0;
            if (etMyEventId.getText().length() != 0) {
                idMyEvent = Integer.parseInt(etMyEventId.getText().toString());
            }
            // A new task object each time, because an AsyncTask instance can run only once.
            myAddItem = new MyAddItem();
            myAddItem.execute(strUrl);
        }
    }

    // загрузка данных
    private class MyItemDown extends AsyncTask<String, String, String> {

        ProgressDialog pd;
        /**
         * The string "null" marks no reply. It stays unchanged when the device is offline or the
         * request threw, and onPostExecute checks for it before parsing.
         */
        String resultToDisplay = "null";

        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(context);
            pd.setTitle(getResources().getString(R.string.f_ogidayte));
            pd.setMessage(getResources().getString(R.string.f_operload));
            pd.show();
        }

        protected String doInBackground(String... strings) {

            String strUrl = strings[0];
            // When offline, the task skips the request, flags the connection error and returns the
            // "null" marker.
            if (!new ToolPortConnect().isOnline()) {
                goAlterDialog = true;
                return resultToDisplay;
            } else {
                goAlterDialog = false;
            }
            InputStream in = null;
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(strUrl);
                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                    Log.d(getString(R.string.MyLog), "url = " + url);
                }
                urlConnection = (HttpURLConnection) url.openConnection();
                // delay
                urlConnection.setReadTimeout(READ_TIMEOUT);
                urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                // Uri.Builder is used only to percent-encode the form body; ITEM_ID 5 gives the
                // body id_item=5.
                String query = new Uri.Builder()
                        .appendQueryParameter("id_item", "" + ITEM_ID)
                        .build()
                        .getEncodedQuery();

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
                // Any failure while building, sending or opening the reply flags a connection
                // error and leaves in null, so the marker is returned.
                goAlterDialog = true;
                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                    Log.d(getString(R.string.MyLog), "Exception");
                }
            }

            if (in != null) {
                try {
                    // Reads the whole reply body as UTF-8 text into the field that is returned.
                    resultToDisplay = IOUtils.toString(in, "UTF-8");
                    in.close();
                } catch (IOException e1) {
                    if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                        Log.d(getString(R.string.MyLog), "IOException");
                    }
                } finally {
                    // Closes the stream even when reading threw; closing it a second time after a
                    // normal read is harmless.
                    IOUtils.closeQuietly(in);
                }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            return resultToDisplay;
        }

        /**
         * Runs on the UI thread with the string doInBackground returned, which is the same object
         * as resultToDisplay.
         */
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            int otvet = 0;
            if (pd.isShowing()) {
                pd.cancel();
            }
            // A failed or skipped request shows the long connection snackbar, and the "null"
            // marker then skips parsing.
            if (goAlterDialog) {
                new ToolSnackbarLong(context,
                        ll_back, getString(R.string.error_connect_text),
                        R.color.md_lime_500,
                        R.color.text_dark_primary);
            }
            if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                Log.d(getString(R.string.MyLog), "resultToDisplay = " + resultToDisplay);
            }
            if (!resultToDisplay.equals("null")) {
                JSONObject jRootObject = null;
                try {
                    jRootObject = new JSONObject(result);
                    JSONObject jData = jRootObject.getJSONObject("data");
                    otvet = jData.getInt("error");
                    // error 0 shows a blocking dialog with the server's code; error 1 fills the
                    // form; any other value does nothing.
                    if (otvet == 0) {
                        JSONObject jMessage = jRootObject.getJSONObject("message");
                        ErrorCode = jMessage.getString("code");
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
                    } else if (otvet == 1) {
                        JSONObject jOpenItem = jRootObject.getJSONObject("item");
                        // In copy mode the stored date is ignored, so the copy keeps the time set
                        // in onCreate.
                        if (!COPY_TO_TEMPLATE) {
                            iDateTime = jOpenItem.getInt("iDateTime");
                            // Seconds are multiplied by 1000L so the product is a long. 3,000,000
                            // × 1000 would overflow int, but as a long it stays 3,000,000,000.
                            tv_datetime.setText(DateUtils.formatDateTime(context, iDateTime * 1000L,
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME));
                            // Keeps myDate in step with the label, so a later save sends this time
                            // and not the time set in onCreate.
                            myDate.dateAndTime.setTimeInMillis(iDateTime * 1000L);
                        }
                        iPhone = jOpenItem.getString("iPhone");
                        iOptions = jOpenItem.getString("iOptions");
                        iMarshrutA = jOpenItem.getString("iMarshrutA");
                        iMarshrutB = jOpenItem.getString("iMarshrutB");
                        iSumm = jOpenItem.getDouble("iSumm");
                        iComment = jOpenItem.getString("iComment");
                        idMyEvent = jOpenItem.getInt("idMyEvent");

                        if (SET_SHOW_EVENT) {
                            // Loads the event list with the stored event selected; ToolEventLoad
                            // also receives etMyEventId, the field that onDataUpload reads.
                            new ToolEventLoad(context, etMyEventId, pb_event, ll_event_load, sp_event, idMyEvent);
                        }

                        etNomer.setText(iPhone);
                        etMarchA.setText(iMarshrutA);
                        etMarchB.setText(iMarshrutB);
                        // Concatenation prints the double with Java's formatting, so a sum of 150
                        // shows as "150.0".
                        etSum.setText("" + iSumm);
                        et_comments.setText(iComment);
                        // "1 4" becomes [1, 4], which clears all four switches and then checks
                        // sw_hrupkoe and sw_cennoe; codes outside 1 to 4 are ignored. An empty
                        // string leaves the switches unchanged, and a piece that is not a number
                        // throws NumberFormatException, which the catch below does not handle.
                        if (iOptions.length() != 0) {
                            String[] mas = iOptions.split(" ");
                            int[] optionCodes = new int[mas.length];
                            for (int ii = 0; ii < mas.length; ii++) {
                                optionCodes[ii] = Integer.parseInt(mas[ii]);
                            }
                            sw_hrupkoe.setChecked(false);
                            sw_srochno.setChecked(false);
                            sw_doc.setChecked(false);
                            sw_cennoe.setChecked(false);
                            for (int i = 0; i < optionCodes.length; i++) {
                                if (optionCodes[i] == 1) {
                                    sw_hrupkoe.setChecked(true);
                                } else if (optionCodes[i] == 2) {
                                    sw_srochno.setChecked(true);
                                } else if (optionCodes[i] == 3) {
                                    sw_doc.setChecked(true);
                                } else if (optionCodes[i] == 4) {
                                    sw_cennoe.setChecked(true);
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A malformed reply or missing key is only logged; the form keeps whatever was
                    // filled before the failing key.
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

    // сохранение записи на сервере
    private class MyAddItem extends AsyncTask<String, String, String> {

        ProgressDialog pd;
        /**
         * Same "null" no-reply marker as in MyItemDown, compared in onPostExecute.
         */
        String resultToDisplay = "null";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Disabling the done item stops a second save from starting while this one runs;
            // onPostExecute enables it again.
            menuItemDone.setEnabled(false);
            pd = new ProgressDialog(context);
            pd.setTitle(getResources().getString(R.string.f_ogidayte));
            pd.setMessage(getResources().getString(R.string.f_operload));
            pd.show();
        }

        protected String doInBackground(String... params) {

            String strUrl = params[0];
            // When offline, the task flags the connection error and returns the marker without
            // sending anything.
            if (!new ToolPortConnect().isOnline()) {
                goAlterDialog = true;
                return resultToDisplay;
            } else {
                goAlterDialog = false;
            }
            InputStream in = null;
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(strUrl);
                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                    Log.d(getString(R.string.MyLog), "url = " + url);
                }
                urlConnection = (HttpURLConnection) url.openConnection();
                // delay
                urlConnection.setReadTimeout(READ_TIMEOUT);
                urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                // Every value from onDataUpload is sent as a form field; numbers become text, so a
                // sum of 150 is sent as "150.0".
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("idMyEvent", "" + idMyEvent)
                        .appendQueryParameter("iPhone", iPhone)
                        .appendQueryParameter("iOptions", iOptions)
                        .appendQueryParameter("iMarshrutA", iMarshrutA)
                        .appendQueryParameter("iMarshrutB", iMarshrutB)
                        .appendQueryParameter("iSumm", "" + iSumm)
                        .appendQueryParameter("iComment", iComment)
                        .appendQueryParameter("iDateTime", "" + iDateTime);
                // New or copied records send the car id with item_edit 0, and edits send the item
                // id with item_edit 1. When both extras are true, copy wins and a new record is
                // created.
                if (COPY_TO_TEMPLATE || !EDIT) {
                    builder.appendQueryParameter("item_id_car_or_id", "" + myCarID);
                    builder.appendQueryParameter("item_edit", "0");
                } else if (EDIT) {
                    builder.appendQueryParameter("item_id_car_or_id", "" + ITEM_ID);
                    builder.appendQueryParameter("item_edit", "1");
                }

                // Builds the encoded body, for example idMyEvent=0&iPhone=...&item_edit=0.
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
                // Unlike MyItemDown, an exception here leaves goAlterDialog false, so
                // onPostExecute shows the generic save error and not the connection message.
                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                    Log.d(getString(R.string.MyLog), "Exception");
                }
            }

            if (in != null) {
                try {
                    resultToDisplay = IOUtils.toString(in, "UTF-8");
                    in.close();
                } catch (IOException e1) {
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

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            int otvet = 0;
            // Enabled again before any other step, so the item comes back whatever the outcome.
            menuItemDone.setEnabled(true);
            if (pd.isShowing()) {
                pd.cancel();
            }
            if (goAlterDialog) {
                new ToolSnackbarLong(context,
                        ll_back, getString(R.string.error_connect_text),
                        R.color.md_lime_500,
                        R.color.text_dark_primary);
            }
            if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                Log.d(getString(R.string.MyLog), "resultToDisplay = " + resultToDisplay);
            }
            // Parsing runs only when a reply was read; otherwise the else branch below decides
            // which error to show.
            if (!resultToDisplay.equals("null")) {
                JSONObject jRootObject = null;
                try {
                    jRootObject = new JSONObject(result);
                    JSONObject jData = jRootObject.getJSONObject("data");
                    otvet = jData.getInt("error");
                    // error 0 shows the save error dialog with the server's code; error 1 confirms
                    // the save and resets the view.
                    if (otvet == 0) {
                        JSONObject jMessage = jRootObject.getJSONObject("message");
                        ErrorCode = jMessage.getString("code");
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
                    } else if (otvet == 1) {
                        mSnackbar = new ToolSnackbar(context,
                                ll_back, getString(R.string.f_done_save),
                                R.color.md_green_500,
                                R.color.md_white_1000);
                        // Scrolls to the top and drops focus from the text fields so the screen is
                        // ready for the next entry.
                        sv_body.scrollTo(0,0);
                        etNomer.clearFocus();
                        etMarchA.clearFocus();
                        etMarchB.clearFocus();
                        etSum.clearFocus();
                        et_comments.clearFocus();

                        // New and copied records clear the form for the next entry, while an edit
                        // keeps its values on screen. The date and the selected event are not
                        // reset.
                        if (!EDIT) {
                            etNomer.setText("");
                            etMarchA.setText("");
                            etMarchB.setText("");
                            etSum.setText("");
                            et_comments.setText("");
                            sw_hrupkoe.setChecked(false);
                            sw_srochno.setChecked(false);
                            sw_doc.setChecked(false);
                            sw_cennoe.setChecked(false);
                        }
                    }
                } catch (JSONException e) {
                    if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                        Log.d(getString(R.string.MyLog), "JSONException");
                    }
                    // A reply that is not valid JSON, or lacks data.error, is reported as a failed
                    // save.
                    mSnackbar = new ToolSnackbar(context,
                            ll_back, getString(R.string.f_err_save),
                            R.color.md_red_500,
                            R.color.md_white_1000);
                }

            } else if (!goAlterDialog) {
                // No reply and no offline flag means the request itself failed, so the generic
                // save error shows; the offline case already showed the connection snackbar.
                mSnackbar = new ToolSnackbar(context,
                        ll_back, getString(R.string.f_err_save),
                        R.color.md_red_500,
                        R.color.md_white_1000);
            }
            // otvet stays 0 when parsing did not reach data.error, so the log cannot tell a server
            // error from no reply.
            if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                Log.d(getString(R.string.MyLog), "otvet = " + otvet);
            }
        }
    }
}
