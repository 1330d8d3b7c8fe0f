/*
 * A form screen records one car diagnostic: eighteen checkboxes for the systems checked, a
 * free-text type, odometer, sum, service name, address and work-order fields, a comment, a date
 * and an optional reminder by days or kilometres. onCreate binds the views and reads the car and
 * odometer from preferences and the mode flags from the intent; in edit or copy mode it starts
 * MyItemDown, which posts the item id and fills the form from the JSON reply. The save menu item
 * runs onDataUpload, which validates the form, copies it into the i* fields and starts MyAddItem
 * to post them. The tasks and onDataUpload share the i* fields, idMyEvent and goAlterDialog, so
 * each background step reads what the UI thread stored just before execute.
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
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class RasDiagnostic extends AppCompatActivity {

    /**
     * Preference file opened in onCreate; supplies the car id, car name, global odometer and event
     * flag, and is written back only when a saved odometer exceeds the stored one.
     */
    private SharedPreferences mSettings;
    /**
     * Read from APP_SHOW_EVENT in onCreate, default true; when false the event section is hidden
     * and ToolEventLoad is never created.
     */
    private Boolean SET_SHOW_EVENT = true;
    /**
     * Event id sent with each save: taken from the loaded record in edit or copy mode, reset to 0
     * for new entries, and replaced by etMyEventId's text whenever that text is non-empty.
     */
    int idMyEvent = 0;

    Toolbar toolbar = null;
    Intent intent;
    SharedPreferences.Editor editor;
    Context context;
    LinearLayout ll_back,ll_to_notif_on;
    ScrollView sv_body;
    /**
     * Holds message.code from a reply whose data.error is 0, so it can be appended to the error
     * dialog text.
     */
    String ErrorCode = "";
    /**
     * Current car id from preferences, 0 when none is stored; posted as forevCarID on every save
     * and as item_id_car_or_id for new and copied entries.
     */
    int myCarID = 0;
    LinearLayout rl_calc; ImageView iv_calc;
    /**
     * etMyEventId is not taken from the layout; onCreate builds it in code and hands it to
     * ToolEventLoad, and onDataUpload parses its text as the event id.
     */
    EditText etSvoy,etOdometr,etSum,et_comment,etNotifDay,etNotifKm,etMyEventId;

    AutoCompleteTextView etServiceName,etServiceAddress,etServiceNaryd;
    TextView tv_datetime;
    /**
     * Bound to tv_datetime; its dateAndTime calendar is read on save and set from the record on
     * load.
     */
    ToolDataSet myDate;
    /**
     * Passed unchanged to each ToolAutoTextLoad, next to a field index of 0, 1 or 2.
     */
    private static final int CATEGORY_IT = 209;
    LinearLayout ll_event_ots,ll_event,ll_event_load;
    ProgressBar pb_event;
    Spinner sp_event;

    ToolSnackbar mSnackbar;

    CheckBox cb_diag_motor,cb_diag_topsis,cb_diag_vpussis,cb_diag_siszagig,cb_diag_sissmaz,cb_diag_sisohl,
    cb_diag_vjpussis,cb_diag_transmis,cb_diag_sceplen,cb_diag_korperedat,cb_diag_podves,cb_diag_ruluprav,
    cb_diag_tormazsis,cb_diag_nessis,cb_diag_sisactivbes,cb_diag_sispasbes,cb_diag_electro,cb_diag_siscomfort;

    /**
     * Set from the tapped item before onDataUpload runs, so it is non-null by the time MyAddItem
     * disables it.
     */
    MenuItem menuItemDone;
    /**
     * From the intent; in edit mode the title changes, the record is loaded, and a save sends
     * ITEM_ID with item_edit=1 unless copy mode is also set.
     */
    Boolean EDIT = false;
    /**
     * ITEM_ID names the record to load or update; iDateTime holds whole seconds since the epoch,
     * not milliseconds.
     */
    int ITEM_ID = 0,iDateTime = 0;
    /**
     * Reused list of the checked diagnostic codes 1 to 18; onDataUpload clears it and refills it
     * on each save.
     */
    List<Integer> myType;

    Switch sw_to_notif;

    /**
     * Both limits are in milliseconds: 300000 ms is five minutes for reading and for connecting.
     */
    private static final int READ_TIMEOUT = 300000;
    private static final int CONNECT_TIMEOUT = 300000;

    MyAddItem myAddItem;
    MyItemDown myItemDown;
    /**
     * The add endpoint receives the whole form and the down endpoint receives only id_item; both
     * are built on ToolVars.SITE_URL.
     */
    String strUrl = ToolVars.SITE_URL + "/php/m/ver-45/cos_diagnostic_add", strUrlDown = ToolVars.SITE_URL + "/php/m/ver-45/cos_diagnostic_down";

    /**
     * Set by either task's background step when ToolPortConnect reports no network; onPostExecute
     * then shows the connection snackbar and skips the generic error dialog.
     */
    Boolean goAlterDialog = false;
    /**
     * Snapshot of the form: onDataUpload fills these, MyAddItem posts them, and MyItemDown fills
     * them from the server before copying them into the views.
     */
    double iOdometr = 0,iSumm =0;
    String iType= "",iMyType= "",iName = "",iAddress = "",iNumNaryad = "",iComment = "";
    /**
     * iNotif is 1 while the reminder switch is on, kept in step by the switch listener; the day
     * and km values are parsed only while the switch is on.
     */
    int iNotif = 0,iNotifDays = 0,iNotifKm = 0;

    /**
     * From the intent; loads a record like edit mode but keeps the current date and saves as a new
     * entry under myCarID with item_edit=0.
     */
    private Boolean COPY_TO_TEMPLATE = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ras_diagnostic);

        // Created before any save can run, because onDataUpload clears and fills this list.
        myType = new ArrayList<>();

        // Declaration order of these boxes matches codes 1 to 18 in onDataUpload and in
        // MyItemDown; a box moved here must keep its code in both places.
        cb_diag_motor = (CheckBox) findViewById(R.id.cb_diag_motor);
        cb_diag_topsis = (CheckBox) findViewById(R.id.cb_diag_topsis);
        cb_diag_vpussis = (CheckBox) findViewById(R.id.cb_diag_vpussis);
        cb_diag_siszagig = (CheckBox) findViewById(R.id.cb_diag_siszagig);
        cb_diag_sissmaz = (CheckBox) findViewById(R.id.cb_diag_sissmaz);
        cb_diag_sisohl = (CheckBox) findViewById(R.id.cb_diag_sisohl);
        cb_diag_vjpussis = (CheckBox) findViewById(R.id.cb_diag_vjpussis);
        cb_diag_transmis = (CheckBox) findViewById(R.id.cb_diag_transmis);
        cb_diag_sceplen = (CheckBox) findViewById(R.id.cb_diag_sceplen);
        cb_diag_korperedat = (CheckBox) findViewById(R.id.cb_diag_korperedat);
        cb_diag_podves = (CheckBox) findViewById(R.id.cb_diag_podves);
        cb_diag_ruluprav = (CheckBox) findViewById(R.id.cb_diag_ruluprav);
        cb_diag_tormazsis = (CheckBox) findViewById(R.id.cb_diag_tormazsis);
        cb_diag_nessis = (CheckBox) findViewById(R.id.cb_diag_nessis);
        cb_diag_sisactivbes = (CheckBox) findViewById(R.id.cb_diag_sisactivbes);
        cb_diag_sispasbes = (CheckBox) findViewById(R.id.cb_diag_sispasbes);
        cb_diag_electro = (CheckBox) findViewById(R.id.cb_diag_electro);
        cb_diag_siscomfort = (CheckBox) findViewById(R.id.cb_diag_siscomfort);

        sv_body = (ScrollView) findViewById(R.id.sv_body);
        rl_calc = (LinearLayout) findViewById(R.id.rl_calc);
        iv_calc = (ImageView) findViewById(R.id.iv_calc);

        etSvoy = (EditText) findViewById(R.id.etSvoy);
        etOdometr = (EditText) findViewById(R.id.etOdometr);
        etSum = (EditText) findViewById(R.id.etSum);
        etServiceName = (AutoCompleteTextView) findViewById(R.id.etServiceName);
        etServiceAddress = (AutoCompleteTextView) findViewById(R.id.etServiceAddress);
        etServiceNaryd = (AutoCompleteTextView) findViewById(R.id.etServiceNaryd);
        et_comment = (EditText) findViewById(R.id.et_comment);
        etNotifDay = (EditText) findViewById(R.id.etNotifDay);
        etNotifKm = (EditText) findViewById(R.id.etNotifKm);

        // Each field asks ToolAutoTextLoad for suggestions only when its text becomes exactly one
        // character, such as the first typed letter, deleting back to one letter, or a setText of
        // a one-letter value. The index argument tells the fields apart: 0 for name, 1 for
        // address, 2 for work order.
        etServiceName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (etServiceName.getText().length() == 1) {
                    // context is assigned further down in onCreate, but the listener reads the
                    // field only when text changes, by which time it is set.
                    ToolAutoTextLoad aTextLoad = new ToolAutoTextLoad(context, etServiceName,
                            etServiceName.getText().toString(), CATEGORY_IT,0);
                    aTextLoad.execute();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        etServiceAddress.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (etServiceAddress.getText().length() == 1) {
                    ToolAutoTextLoad aTextLoad = new ToolAutoTextLoad(context, etServiceAddress,
                            etServiceAddress.getText().toString(), CATEGORY_IT,1);
                    aTextLoad.execute();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        etServiceNaryd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (etServiceNaryd.getText().length() == 1) {
                    ToolAutoTextLoad aTextLoad = new ToolAutoTextLoad(context, etServiceNaryd,
                            etServiceNaryd.getText().toString(), CATEGORY_IT,2);
                    aTextLoad.execute();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        intent = getIntent();
        // Private preference file whose name comes from a string resource; editor is kept for the
        // odometer update after a save.
        mSettings = getSharedPreferences(getString(R.string.APP_PREFERENCES), Context.MODE_PRIVATE);
        editor = mSettings.edit();

        // Falls back to car id 0 when no car has been chosen.
        myCarID = mSettings.getInt(getString(R.string.APP_PREFERENCES_GLOBAL_ID_CAR), 0);

        ll_back = (LinearLayout) findViewById(R.id.ll_back);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setBackgroundColor(-769226);
        getSupportActionBar().setHomeButtonEnabled(true);
        // Assigned here, after the text listeners were registered; every later dialog, snackbar
        // and tool call depends on it.
        context = this;
        // Shows the stored car name as subtitle, or an empty subtitle when none is stored.
        getSupportActionBar().setSubtitle(mSettings.getString(getString(R.string.APP_PREFERENCES_CAR_NAME), ""));

        ToolCalculator myCalculator = new ToolCalculator(context,rl_calc,etSum,iv_calc);

        // Concatenating the stored float gives text like "120000.0", which Double.parseDouble
        // reads back on save.
        etOdometr.setText(mSettings.getFloat(getString(R.string.APP_PREFERENCES_GLOBAL_ODOMETR), 0) + "");

        // Missing extras default to false, 0 and false, which gives a blank new entry.
        if (intent != null) {
            EDIT = intent.getBooleanExtra(getString(R.string.PUTEXTRA_EDIT), false);
            ITEM_ID = intent.getIntExtra(getString(R.string.PUTEXTRA_ID), 0);
            COPY_TO_TEMPLATE = intent.getBooleanExtra(getString(R.string.PUTEXTRA_COPY), false);
        }

        SET_SHOW_EVENT = mSettings.getBoolean(getString(R.string.APP_SHOW_EVENT),true);
        ll_event_ots = (LinearLayout) findViewById(R.id.ll_event_ots);
        ll_event = (LinearLayout) findViewById(R.id.ll_event);
        pb_event = (ProgressBar) findViewById(R.id.pb_event);
        ll_event_load = (LinearLayout) findViewById(R.id.ll_event_load);
        sp_event = (Spinner) findViewById(R.id.sp_event);
        etMyEventId = new EditText(context);
        // The event section appears only when the preference allows it.
        if (SET_SHOW_EVENT) {
            ll_event_ots.setVisibility(View.VISIBLE);
            ll_event.setVisibility(View.VISIBLE);
            // For a new entry the event list loads now with preset id 0; in edit or copy mode it
            // waits until MyItemDown has the saved idMyEvent to pass.
            if (!EDIT && !COPY_TO_TEMPLATE) {
                new ToolEventLoad(context,etMyEventId,pb_event,ll_event_load,sp_event,0);
            }
        } else {
            ll_event_ots.setVisibility(View.GONE);
            ll_event.setVisibility(View.GONE);
        }

        if (EDIT) {
            getSupportActionBar().setTitle(getResources().getString(R.string.f_plan_edit).toString());
        }

        tv_datetime = (TextView) findViewById(R.id.tv_datetime);
        // The initial date is set before any load, so in edit mode the record's own time
        // overwrites it later, while copy mode keeps it.
        myDate = new ToolDataSet(context,tv_datetime);
        myDate.setInitialDateTime();

        ll_to_notif_on = (LinearLayout) findViewById(R.id.ll_to_notif_on);

        sw_to_notif = (Switch) findViewById(R.id.sw_to_notif);
        // Also runs when MyItemDown or a successful save calls setChecked and the state changes,
        // so iNotif and the visibility of the reminder fields always follow the switch.
        sw_to_notif.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    ll_to_notif_on.setVisibility(View.VISIBLE);
                    iNotif = 1;
                } else if (!isChecked) {
                    ll_to_notif_on.setVisibility(View.GONE);
                    iNotif = 0;
                }
            }
        });

        // Edit mode fetches the stored record so the form can be changed in place.
        if (EDIT) {
            myItemDown = new MyItemDown();
            myItemDown.execute(strUrlDown);
        }

        // Copy mode fetches the same record under the template title; MyItemDown then skips the
        // stored date.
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
        // menu_save supplies the done and date items handled below.
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The keyboard is hidden for any menu item, but only when a view has focus, because the
        // window token comes from that view.
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        if(getCurrentFocus() != null)
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        switch (item.getItemId()) {
            case R.id.menu_done:
                // Kept so MyAddItem can disable this item while a save is running.
                menuItemDone = item;
                onDataUpload();
                return true;
            case android.R.id.home:
                finish();
                return true;
            case R.id.menu_date:
                myDate.setTime();
                myDate.setDate();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Has the single-View signature that an XML onClick handler needs, and does what the date menu
     * item does.
     */
    public void otTimeSet(View view) {
        myDate.setTime();
        myDate.setDate();
    }

    /**
     * Checks are made in order: empty odometer, empty sum, reminder on with no period, and no
     * diagnosis given. The first failure shows a red snackbar and nothing is sent. Otherwise the
     * method parses the numbers, builds iType and the event id, and starts MyAddItem.
     */
    void onDataUpload() {

        if (etOdometr.getText().length() == 0) {
            mSnackbar = new ToolSnackbar(context,ll_back,getString(R.string.errornonodom),R.color.md_red_500,R.color.md_white_1000);
        } else if (etSum.getText().length() == 0) {
            mSnackbar = new ToolSnackbar(context,ll_back,getString(R.string.fuel_err_summ_non),R.color.md_red_500,R.color.md_white_1000);
        } else if (sw_to_notif.isChecked() && etNotifDay.getText().length() == 0 && etNotifKm.getText().length() == 0) {
            mSnackbar = new ToolSnackbar(context,ll_back,getString(R.string.err_period_strah_non),R.color.md_red_500,R.color.md_white_1000);
        } else if (cb_diag_motor.isChecked() == false && cb_diag_topsis.isChecked() == false &&
                cb_diag_vpussis.isChecked() == false && cb_diag_siszagig.isChecked() == false &&
                cb_diag_sissmaz.isChecked() == false && cb_diag_sisohl.isChecked() == false &&
                cb_diag_vjpussis.isChecked() == false && cb_diag_transmis.isChecked() == false &&
                cb_diag_sceplen.isChecked() == false && cb_diag_korperedat.isChecked() == false &&
                cb_diag_podves.isChecked() == false && cb_diag_ruluprav.isChecked() == false &&
                cb_diag_tormazsis.isChecked() == false && cb_diag_nessis.isChecked() == false &&
                cb_diag_sisactivbes.isChecked() == false && cb_diag_sispasbes.isChecked() == false &&
                cb_diag_electro.isChecked() == false && cb_diag_siscomfort.isChecked() == false &&
                etSvoy.getText().length() == 0
                ) {
            mSnackbar = new ToolSnackbar(context,ll_back,getString(R.string.err_non_diagnos),R.color.md_red_500,R.color.md_white_1000);
        } else {
            // With the switch off, iNotifDays and iNotifKm keep their previous values and are
            // still posted next to iNotif 0.
            if (sw_to_notif.isChecked()) {
                if (etNotifDay.length() != 0) {
                    iNotifDays = Integer.parseInt(etNotifDay.getText().toString());
                } else {
                    iNotifDays = 0;
                }
                if (etNotifKm.length() != 0) {
                    iNotifKm = Integer.parseInt(etNotifKm.getText().toString());
                } else {
                    iNotifKm = 0;
                }
            }
            // Text that is not empty but does not parse as a number, such as ".", gets the same
            // message as an empty odometer, and the method returns before any request starts.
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
            iComment = et_comment.getText().toString();
            // Milliseconds are divided down to whole seconds and cast to int: 1600000000500 ms
            // becomes 1600000000.
            iDateTime = (int) (myDate.dateAndTime.getTimeInMillis() / 1000);
            iMyType = etSvoy.getText().toString();
            iNumNaryad = etServiceNaryd.getText().toString();

            // Emptied first because the list lives across saves; without this, codes from the last
            // save would be sent again.
            myType.clear();

            iType = "";

            // Each checked box adds its fixed code; MyItemDown maps the same numbers back to the
            // boxes, so both tables must change together.
            if (cb_diag_motor.isChecked()) {
                myType.add(1);
            }
            if (cb_diag_topsis.isChecked()) {
                myType.add(2);
            }
            if (cb_diag_vpussis.isChecked()) {
                myType.add(3);
            }
            if (cb_diag_siszagig.isChecked()) {
                myType.add(4);
            }
            if (cb_diag_sissmaz.isChecked()) {
                myType.add(5);
            }
            if (cb_diag_sisohl.isChecked()) {
                myType.add(6);
            }
            if (cb_diag_vjpussis.isChecked()) {
                myType.add(7);
            }
            if (cb_diag_transmis.isChecked()) {
                myType.add(8);
            }
            if (cb_diag_sceplen.isChecked()) {
                myType.add(9);
            }
            if (cb_diag_korperedat.isChecked()) {
                myType.add(10);
            }
            if (cb_diag_podves.isChecked()) {
                myType.add(11);
            }
            if (cb_diag_ruluprav.isChecked()) {
                myType.add(12);
            }
            if (cb_diag_tormazsis.isChecked()) {
                myType.add(13);
            }
            if (cb_diag_nessis.isChecked()) {
                myType.add(14);
            }
            if (cb_diag_sisactivbes.isChecked()) {
                myType.add(15);
            }
            if (cb_diag_sispasbes.isChecked()) {
                myType.add(16);
            }
            if (cb_diag_electro.isChecked()) {
                myType.add(17);
            }
            if (cb_diag_siscomfort.isChecked()) {
                myType.add(18);
            }

            // Codes are joined with a space after each one: motor, transmission and electrics give
            // "1 8 17 ".
            for (int i = 0; i < myType.size(); i++) {
                iType = iType + String.valueOf(myType.get(i)) + " ";
            }

            // Trims the trailing space, giving "1 8 17". The guard matters because a save with
            // only free text leaves iType empty, and substring(0, -1) would throw.
            if (myType.size() > 0) {
                iType = iType.substring(0, iType.length() - 1);
            }

            // A new entry starts with no event id. In edit and copy mode the loaded id is kept.
            if (!EDIT && !COPY_TO_TEMPLATE) {
                idMyEvent = 0;
            }
            // Empty text keeps that id.
            if (etMyEventId.getText().length() != 0) {
                // Non-empty text here overrides both the reset and the loaded id.
                idMyEvent = Integer.parseInt(etMyEventId.getText().toString());
            }

            // A fresh task is made each time, because an AsyncTask instance can run only once.
            myAddItem = new MyAddItem();
            myAddItem.execute(strUrl);

        }

    }

    /**
     * Loads one saved record by ITEM_ID. The reply is JSON whose data.error is 1 on success, with
     * the fields in an item object, or 0 on failure, with message.code. resultToDisplay keeps the
     * literal "null" when no body was read.
     */
    private class MyItemDown extends AsyncTask<String, String, String> {

        ProgressDialog pd;
        String resultToDisplay = "null";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog stays up until onPostExecute cancels it, whatever the outcome.
            pd = new ProgressDialog(context);
            pd.setTitle(getResources().getString(R.string.f_ogidayte));
            pd.setMessage(getResources().getString(R.string.f_operload));
            pd.show();
        }

        @Override
        protected String doInBackground(String... params) {

            // The single argument is strUrlDown, as both execute calls in onCreate pass it.
            String params_url = params[0];

            ToolPortConnect myTool = new ToolPortConnect();
            // With no network no request is made, so resultToDisplay stays "null" and
            // goAlterDialog steers onPostExecute to the snackbar.
            if (!myTool.isOnline()) {
                goAlterDialog =true;
            } else {
                goAlterDialog =false;

                URL url = null;
                InputStream in = null;
                HttpURLConnection urlConnection = null;

                try {
                    url = new URL(params_url);
                    if (getResources().getBoolean(R.bool.LOG_VIEW)) { Log.d(getString(R.string.MyLog), "url = " + url);}
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setReadTimeout(READ_TIMEOUT);
                    urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);
                    // Form-encoded body with one pair: ITEM_ID 42 gives "id_item=42".
                    Uri.Builder builder = new Uri.Builder()
                            .appendQueryParameter("id_item", ITEM_ID+"");

                    String query = builder.build().getEncodedQuery();

                    // The body is written and closed before the response stream is requested.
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
                    if (getResources().getBoolean(R.bool.LOG_VIEW)) { Log.d(getString(R.string.MyLog), "Exception"); }
                }

                if (in != null) {
                    try {
                        // Reads the whole reply as UTF-8 text.
                        resultToDisplay = IOUtils.toString(in, "UTF-8");
                        in.close();

                    } catch (IOException e) {
                        if (getResources().getBoolean(R.bool.LOG_VIEW)) { Log.d(getString(R.string.MyLog), "IOException"); }
                    } finally {
                        // closeQuietly also closes the stream when reading failed, and ignores
                        // errors from a second close.
                        IOUtils.closeQuietly(in);
                    }
                }
                // The connection is released whether or not a body was read.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }

            }

            return resultToDisplay;

        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // In the offline case the result is "null" and goAlterDialog is true, so only this
            // snackbar appears and the dialog below is skipped.
            if (goAlterDialog) {
                ToolSnackbarLong errorSnackBar = new ToolSnackbarLong(context,ll_back,
                        getString(R.string.error_connect_text),R.color.md_lime_500,R.color.text_dark_primary);
            }

            int otvet = 0;
            // Closed before any result dialog so the two do not overlap.
            if (pd.isShowing())
                pd.cancel();
            if (getResources().getBoolean(R.bool.LOG_VIEW)) { Log.d(getString(R.string.MyLog), "resultToDisplay = " + resultToDisplay); }

            // resultToDisplay and s hold the same text, because doInBackground returns the field.
            if (!resultToDisplay.equals("null")) {
                JSONObject dataJsonObj = null;
                int error = 0;
                try {
                    dataJsonObj = new JSONObject(s);
                    JSONObject data = dataJsonObj.getJSONObject("data");
                    // In this reply 0 means the server failed and 1 means success.
                    error = data.getInt("error");
                    if (error == 0) {
                        JSONObject message = dataJsonObj.getJSONObject("message");
                        ErrorCode = message.getString("code");
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(getString(R.string.f_error)).setMessage(getString(R.string.f_err_down)+"\n" + ErrorCode).setCancelable(false)
                                .setNegativeButton(getString(R.string.f_app_ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    } else if (error == 1) {
                        JSONObject item = dataJsonObj.getJSONObject("item");
                        // Copy mode skips the stored date, so the copy keeps the date set when the
                        // screen opened.
                        if (!COPY_TO_TEMPLATE) {
                            iDateTime = item.getInt("iDateTime");
                            // Seconds are multiplied by 1000L so the product is a long: 1600000000
                            // * 1000 would overflow an int.
                            tv_datetime.setText(DateUtils.formatDateTime(context, iDateTime * 1000L,
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR));
                            myDate.dateAndTime.setTimeInMillis(iDateTime * 1000L);
                        }
                        iOdometr = item.getDouble("iOdometr");
                        iType = item.getString("iType");
                        iMyType = item.getString("iMyType");
                        iSumm = item.getDouble("iSumm");
                        iNotif = item.getInt("iNotif");
                        iNotifDays = item.getInt("iNotifDays");
                        iNotifKm = item.getInt("iNotifKm");
                        iName = item.getString("iName");
                        iAddress = item.getString("iAddress");
                        iNumNaryad = item.getString("iNumNaryad");
                        iComment = item.getString("iComment");
                        // The loaded event id is handed to ToolEventLoad next, so the list opens
                        // with that event preset; this happens only when the section is shown.
                        idMyEvent = item.getInt("idMyEvent");

                        if (SET_SHOW_EVENT) {
                            ToolEventLoad tEventLoad = new ToolEventLoad(context,etMyEventId,pb_event,ll_event_load,sp_event,idMyEvent);
                        }

                        // A double concatenated to text reads like "150000.0", which parses back
                        // cleanly on the next save.
                        etOdometr.setText("" + iOdometr);
                        etSvoy.setText(iMyType);
                        etSum.setText("" + iSumm);
                        // setChecked runs the switch listener, which also sets iNotif and shows or
                        // hides the reminder fields; with the reminder off both period fields are
                        // emptied.
                        if (iNotif == 1) {
                            sw_to_notif.setChecked(true);
                            etNotifDay.setText("" + iNotifDays);
                            etNotifKm.setText("" + iNotifKm);
                        } else {
                            sw_to_notif.setChecked(false);
                            etNotifDay.setText("");
                            etNotifKm.setText("");
                        }

                        // A one-character value set here also triggers that field's suggestion
                        // load.
                        etServiceName.setText(iName);
                        etServiceAddress.setText(iAddress);
                        etServiceNaryd.setText(iNumNaryad);
                        et_comment.setText(iComment);

                        // An empty iType is skipped because "".split(" ") yields one empty token
                        // that would not parse as an int.
                        if (iType.length() != 0) {
                            String[] ar = iType.split(" ");

                            int[] arInt = new int[ar.length];

                            for (int ii = 0; ii < ar.length; ii++) {
                                arInt[ii] = Integer.parseInt(ar[ii]);
                            }
                            // Each stored code checks its box, so "1 8 17" checks three boxes;
                            // codes outside 1 to 18 are ignored, and boxes not listed keep their
                            // current state.
                            for(int i = 0; i < arInt.length; i++) {
                                if (arInt[i] == 1) {
                                    cb_diag_motor.setChecked(true);
                                } else if (arInt[i] == 2) {
                                    cb_diag_topsis.setChecked(true);
                                } else if (arInt[i] == 3) {
                                    cb_diag_vpussis.setChecked(true);
                                } else if (arInt[i] == 4) {
                                    cb_diag_siszagig.setChecked(true);
                                } else if (arInt[i] == 5) {
                                    cb_diag_sissmaz.setChecked(true);
                                } else if (arInt[i] == 6) {
                                    cb_diag_sisohl.setChecked(true);
                                } else if (arInt[i] == 7) {
                                    cb_diag_vjpussis.setChecked(true);
                                } else if (arInt[i] == 8) {
                                    cb_diag_transmis.setChecked(true);
                                } else if (arInt[i] == 9) {
                                    cb_diag_sceplen.setChecked(true);
                                } else if (arInt[i] == 10) {
                                    cb_diag_korperedat.setChecked(true);
                                } else if (arInt[i] == 11) {
                                    cb_diag_podves.setChecked(true);
                                } else if (arInt[i] == 12) {
                                    cb_diag_ruluprav.setChecked(true);
                                } else if (arInt[i] == 13) {
                                    cb_diag_tormazsis.setChecked(true);
                                } else if (arInt[i] == 14) {
                                    cb_diag_nessis.setChecked(true);
                                } else if (arInt[i] == 15) {
                                    cb_diag_sisactivbes.setChecked(true);
                                } else if (arInt[i] == 16) {
                                    cb_diag_sispasbes.setChecked(true);
                                } else if (arInt[i] == 17) {
                                    cb_diag_electro.setChecked(true);
                                } else if (arInt[i] == 18) {
                                    cb_diag_siscomfort.setChecked(true);
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                        Log.d(getString(R.string.MyLog), "JSONException");
                    }
                }
                // otvet is only written to the log.
                otvet = error;
            } else if (!goAlterDialog) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(getString(R.string.f_error)).setMessage(getString(R.string.f_err_down)).setCancelable(false)
                        .setNegativeButton(getString(R.string.f_app_ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                builder.create().show();
            }
            if (getResources().getBoolean(R.bool.LOG_VIEW)) { Log.d(getString(R.string.MyLog), "otvet = " + otvet); }

        }

    }

    /**
     * Posts the i* snapshot taken by onDataUpload, as either a new entry or an update, and reads a
     * JSON reply shaped like MyItemDown's.
     */
    private class MyAddItem extends AsyncTask<String, String, String> {

        ProgressDialog pd;
        String resultToDisplay = "null";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Disabling the done item blocks a second save while this one runs; onPostExecute
            // turns it back on.
            menuItemDone.setEnabled(false);
            pd = new ProgressDialog(context);
            pd.setTitle(getResources().getString(R.string.f_ogidayte));
            pd.setMessage(getResources().getString(R.string.f_operload));
            pd.show();
        }

        @Override
        protected String doInBackground(String... params) {

            String params_url = params[0];

            ToolPortConnect myTool = new ToolPortConnect();
            if (!myTool.isOnline()) {
                goAlterDialog =true;
            } else {
                goAlterDialog =false;
                InputStream in = null;
                URL url = null;
                HttpURLConnection urlConnection = null;
                try {
                    url = new URL(params_url);
                    if (getResources().getBoolean(R.bool.LOG_VIEW)) { Log.d(getString(R.string.MyLog), "url = " + url);}
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setReadTimeout(READ_TIMEOUT);
                    urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);
                    // Every value is form-encoded by Uri.Builder, and numbers use Java's default
                    // text, so iOdometr 150000 is sent as "150000.0".
                    Uri.Builder builder = new Uri.Builder()
                            .appendQueryParameter("idMyEvent", idMyEvent+"")
                            .appendQueryParameter("forevCarID", myCarID+"")
                            .appendQueryParameter("iOdometr", iOdometr+"")
                            .appendQueryParameter("iType", iType)
                            .appendQueryParameter("iMyType", iMyType)
                            .appendQueryParameter("iSumm", iSumm+"")
                            .appendQueryParameter("iNotif", iNotif+"")
                            .appendQueryParameter("iNotifDays", iNotifDays+"")
                            .appendQueryParameter("iNotifKm", iNotifKm+"")
                            .appendQueryParameter("iName", iName)
                            .appendQueryParameter("iAddress", iAddress)
                            .appendQueryParameter("iNumNaryad", iNumNaryad)
                            .appendQueryParameter("iComment", iComment)
                            .appendQueryParameter("iDateTime", iDateTime+"");

                    // Only edit mode without copy sends the record id with item_edit=1; new
                    // entries and copies send the car id with item_edit=0, under the same
                    // parameter name.
                    if (!COPY_TO_TEMPLATE && EDIT) {
                        if (EDIT) {
                            builder.appendQueryParameter("item_id_car_or_id", ITEM_ID + "");
                            builder.appendQueryParameter("item_edit", "1");
                        }
                    } else {
                        builder.appendQueryParameter("item_id_car_or_id", myCarID + "");
                        builder.appendQueryParameter("item_edit", "0");
                    }

                    String query = builder.build().getEncodedQuery();

                    OutputStream os = urlConnection.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    writer.write(query);
                    writer.flush();
                    writer.close();
                    os.close();

                    // As in MyItemDown, any failure here leaves in null and the result "null".
                    urlConnection.connect();
                    in = new BufferedInputStream(urlConnection.getInputStream());
                } catch (Exception e) {
                    if (getResources().getBoolean(R.bool.LOG_VIEW)) { Log.d(getString(R.string.MyLog), "Exception"); }
                }

                if (in != null) {
                    try {
                        resultToDisplay = IOUtils.toString(in, "UTF-8");
                        in.close();

                    } catch (IOException e) {
                        if (getResources().getBoolean(R.bool.LOG_VIEW)) { Log.d(getString(R.string.MyLog), "IOException"); }
                    } finally {
                        IOUtils.closeQuietly(in);
                    }
                }
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }

            }

            return resultToDisplay;

        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // Offline saves show only this snackbar, and nothing is cleared.
            if (goAlterDialog) {
                ToolSnackbarLong errorSnackBar = new ToolSnackbarLong(context,ll_back,
                        getString(R.string.error_connect_text),R.color.md_lime_500,R.color.text_dark_primary);
            }

            int otvet = 0;
            // Turned back on for every outcome, including network and parse failures.
            menuItemDone.setEnabled(true);
            if (pd.isShowing())
                pd.cancel();
            if (getResources().getBoolean(R.bool.LOG_VIEW)) { Log.d(getString(R.string.MyLog), "resultToDisplay = " + resultToDisplay); }

            if (!resultToDisplay.equals("null")) {
                JSONObject dataJsonObj = null;
                int error = 0;
                try {
                    dataJsonObj = new JSONObject(s);
                    JSONObject data = dataJsonObj.getJSONObject("data");
                    error = data.getInt("error");
                    if (error == 0) {
                        JSONObject message = dataJsonObj.getJSONObject("message");
                        ErrorCode = message.getString("code");
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        // The save-error text carries the server's code on a second line.
                        builder.setTitle(getString(R.string.f_error)).setMessage(getString(R.string.f_err_save)+"\n" + ErrorCode).setCancelable(false)
                                .setNegativeButton(getString(R.string.f_app_ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    } else if (error == 1) {
                        // On success the form is scrolled to the top and every field loses focus.
                        mSnackbar = new ToolSnackbar(context,ll_back,getString(R.string.save_done),R.color.md_green_500,R.color.md_white_1000);

                        sv_body.scrollTo(0,0);
                        etSvoy.clearFocus();
                        etSum.clearFocus();
                        etServiceNaryd.clearFocus();
                        et_comment.clearFocus();
                        etNotifDay.clearFocus();
                        etNotifKm.clearFocus();
                        etServiceName.clearFocus();
                        etServiceAddress.clearFocus();
                        etOdometr.clearFocus();

                        // The global odometer only moves up: stored 120000 with saved 119500 stays
                        // 120000, while saved 121000 replaces it.
                        if (iOdometr > mSettings.getFloat(getString(R.string.APP_PREFERENCES_GLOBAL_ODOMETR), 0)) {
                            editor.putFloat(getString(R.string.APP_PREFERENCES_GLOBAL_ODOMETR), (float) iOdometr);
                            editor.apply();
                        }

                        // Only new and copied entries reset the form; in edit mode the values stay
                        // as saved. The date, event choice and etMyEventId are not touched by this
                        // reset.
                        if (!EDIT) {

                            etSvoy.setText("");
                            // The odometer field is refilled from the stored value just updated
                            // above, so the next entry starts at the latest reading.
                            etOdometr.setText(mSettings.getFloat(getString(R.string.APP_PREFERENCES_GLOBAL_ODOMETR), 0) + "");
                            etSum.setText("");
                            etServiceNaryd.setText("");
                            et_comment.setText("");
                            etNotifDay.setText("");
                            etNotifKm.setText("");
                            etServiceName.setText("");
                            etServiceAddress.setText("");

                            // Unchecking runs the listener, which hides the reminder fields and
                            // sets iNotif to 0.
                            sw_to_notif.setChecked(false);

                            cb_diag_motor.setChecked(false);
                            cb_diag_topsis.setChecked(false);
                            cb_diag_vpussis.setChecked(false);
                            cb_diag_siszagig.setChecked(false);
                            cb_diag_sissmaz.setChecked(false);
                            cb_diag_sisohl.setChecked(false);
                            cb_diag_vjpussis.setChecked(false);
                            cb_diag_transmis.setChecked(false);
                            cb_diag_sceplen.setChecked(false);
                            cb_diag_korperedat.setChecked(false);
                            cb_diag_podves.setChecked(false);
                            cb_diag_ruluprav.setChecked(false);
                            cb_diag_tormazsis.setChecked(false);
                            cb_diag_nessis.setChecked(false);
                            cb_diag_sisactivbes.setChecked(false);
                            cb_diag_sispasbes.setChecked(false);
                            cb_diag_electro.setChecked(false);
                            cb_diag_siscomfort.setChecked(false);

                        }
                    }
                } catch (JSONException e) {
                    if (getResources().getBoolean(R.bool.LOG_VIEW)) { Log.d(getString(R.string.MyLog), "JSONException"); }
                }
                otvet = error;
            } else if (!goAlterDialog) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(getString(R.string.f_error)).setMessage(getString(R.string.f_err_save)).setCancelable(false)
                        .setNegativeButton(getString(R.string.f_app_ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                builder.create().show();
            }
            if (getResources().getBoolean(R.bool.LOG_VIEW)) { Log.d(getString(R.string.MyLog), "otvet = " + otvet); }

        }

    }

}
