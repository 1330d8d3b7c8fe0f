/*
 * Collects one tyre-service record and sends it to the server: the season, odometer, jobs and
 * materials ticked in checkboxes, sums, service details, an optional reminder period and a linked
 * event. onDataUpload checks and parses the form into the i* fields, turns ticked boxes into
 * numeric codes, and starts MyAddItem, which POSTs them form-encoded and reads a JSON reply. When
 * the intent asks to edit or copy, onCreate starts MyItemDown, which posts the item id and fills
 * the form back from the JSON item. Both tasks share goAlterDialog, the i* fields and the views
 * with the UI thread. EDIT and COPY_TO_TEMPLATE decide which id and item_edit flag the save sends.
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
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class RasShinj extends AppCompatActivity {


    private static final String KEY_TITLE = "title";
    /**
     * Category number passed to ToolAutoTextLoad by all three service autocomplete fields.
     */
    private static final int CATEGORY_IT = 204;
    /**
     * Both timeouts are in milliseconds as HttpURLConnection expects: 300000 ms is 300 s, so a
     * dead server can hold the progress dialog for up to five minutes per phase.
     */
    private static final int CONNECT_TIMEOUT = 300000;
    private static final int READ_TIMEOUT = 300000;

    Toolbar toolbar = null;
    Context context;
    /**
     * Error flag shared by MyAddItem and MyItemDown: set in doInBackground when offline or on any
     * exception, reset to false when the network check passes, and read in onPostExecute to show
     * the connection snackbar.
     */
    Boolean goAlterDialog = false;
    ToolSnackbar mSnackbar;
    /**
     * Car id read from preferences, default 0; sent as forevCarID on every save and also as
     * item_id_car_or_id when a new record is created.
     */
    int myCarID = 0;
    MenuItem menuItemDone;
    ToolDataSet myDate;
    /**
     * Set from the intent in onCreate; true means the form was opened for an existing record whose
     * id is ITEM_ID.
     */
    Boolean EDIT = false;
    int ITEM_ID = 0;
    /**
     * Record time in whole seconds since the epoch, as sent to and received from the server.
     */
    int iDateTime = 0;

    RadioButton rbWinter, rbSummer;
    CheckBox cb_shi_cb_su_kol, cb_shi_cb_balans, cb_shi_cb_ust_nip, cb_shi_cb_ust_zguta, cb_shi_cb_rem_shin,
            cb_shi_cb_rem_kam, cb_shi_cb_rem_bp, cb_shi_cb_rem_sd, cb_shi_cb_rem_ld, cb_shi_cb_podk_shin, cb_shi_cb_ch_dis,
            cb_shi_cb_util_shin, cb_shi_cb_oship_shin, cb_shi_cb_prorez_protek;
    CheckBox cb_shi_cb_mat_o_rez, cb_shi_cb_mat_gruz_balans, cb_shi_cb_mat_sekretki, cb_shi_cb_mat_nippel,
            cb_shi_cb_mat_zgut, cb_shi_cb_mat_bu_shiny, cb_shi_cb_mat_now_shiny, cb_shi_cb_mat_kamera,
            cb_shi_cb_mat_stal_diski, cb_shi_cb_mat_lit_dis, cb_shi_cb_mat_shipy;
    Intent intent;
    /**
     * Reused buffers for the checked job and material codes; onDataUpload clears them before each
     * save.
     */
    List<Integer> iJobsList, iDetList;

    /**
     * True when an existing record is opened as a template: its data is loaded but the save
     * creates a new record.
     */
    private Boolean COPY_TO_TEMPLATE = false;
    TextView tv_datetime;
    Switch sw_shinj_notif;
    LinearLayout ll_to_notif_on, ll_event_ots, ll_event, ll_event_load;
    Spinner sp_event;
    EditText etNotifDay, etNotifKm, etSum, etSumMat, etMaterSvoe, etJobSvoy, etOdometr, et_comment, etMyEventId;
    AutoCompleteTextView etServiceName, etServiceAddress, etServiceNaryd;
    ScrollView sv_body;

    /**
     * Preference switch that shows or hides the event picker block and decides whether
     * ToolEventLoad runs.
     */
    private Boolean SET_SHOW_EVENT = true;
    ProgressBar pb_event;
    int idMyEvent = 0;// 0 - событие не задано

    /**
     * Last error code from the server reply's message.code, shown in the error dialog.
     */
    String ErrorCode = "";
    LinearLayout ll_back, rl_calc;
    ImageView iv_calc;


    MyAddItem myAddItem;
    MyItemDown myItemDown;
    /**
     * Save and load endpoints share the same server base from ToolVars.SITE_URL.
     */
    String strUrl = ToolVars.SITE_URL + "/php/m/ver-45/cos_shiny_add";
    String strUrlDown = ToolVars.SITE_URL + "/php/m/ver-45/cos_shiny_down";

    int iType = 0; //0 - лето/1 - зима
    double iOdometr = 0.0;
    /**
     * Always changed together with iNotifOn by the reminder switch listener, so both carry the
     * same 0 or 1.
     */
    int iHranenie = 0; //0 - нет/1 - да
    /**
     * Filled from etNotifDay only when the reminder switch is on; otherwise it keeps whatever it
     * last held (0 at start, or the loaded value).
     */
    int iPeriodMonts = 0;
    String iJobs = ""; //виды работ
    String iMyJobs = "";
    String iDet = ""; // детали
    String iMyDet = "";
    /**
     * Materials sum; 0 when the materials field is left empty.
     */
    double iSummDet = 0;
    double iSumm = 0;
    String iServiceName = "";
    String iServiceAddress = "";
    String iServiceNumNaryad = "";
    String iComment = "";
    /**
     * Sent as a separate parameter but set only from the switch, never from the server reply
     * directly.
     */
    int iNotifOn = 0;


    private SharedPreferences mSettings;
    SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ras_shinj);

        // Created once; onDataUpload clears and refills them on each save instead of creating new
        // lists.
        iJobsList = new ArrayList<>();
        iDetList = new ArrayList<>();

        intent = getIntent();

        mSettings = getSharedPreferences(getString(R.string.APP_PREFERENCES), Context.MODE_PRIVATE);

        editor = mSettings.edit();
        // The current car comes only from preferences; with no stored car it is 0.
        myCarID = mSettings.getInt(getString(R.string.APP_PREFERENCES_GLOBAL_ID_CAR), 0);

        ll_back = (LinearLayout) findViewById(R.id.ll_back);
        rl_calc = (LinearLayout) findViewById(R.id.rl_calc);
        iv_calc = (ImageView) findViewById(R.id.iv_calc);
        etNotifDay = (EditText) findViewById(R.id.etNotifDay);
        etNotifKm = (EditText) findViewById(R.id.etNotifKm);
        etServiceName = (AutoCompleteTextView) findViewById(R.id.etServiceName);
        etServiceAddress = (AutoCompleteTextView) findViewById(R.id.etServiceAddress);
        etServiceNaryd = (AutoCompleteTextView) findViewById(R.id.etServiceNaryd);
        etSum = (EditText) findViewById(R.id.etSum);
        etSumMat = (EditText) findViewById(R.id.etSumMat);
        etMaterSvoe = (EditText) findViewById(R.id.etMaterSvoe);
        etJobSvoy = (EditText) findViewById(R.id.etJobSvoy);
        etOdometr = (EditText) findViewById(R.id.etOdometr);
        et_comment = (EditText) findViewById(R.id.et_comment);
        sv_body = (ScrollView) findViewById(R.id.sv_body);

        // Each of the three service fields starts a suggestion load of its own; the last
        // ToolAutoTextLoad argument (0, 1 or 2) differs per field.
        etServiceName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Fires whenever the text length becomes exactly one, by typing the first
                // character or by deleting back to one, so suggestions are fetched once per
                // starting letter rather than on every keystroke.
                if (etServiceName.getText().length() == 1) {

                    new ToolAutoTextLoad(context, etServiceName, etServiceName.getText().toString(), CATEGORY_IT, 0)
                            .execute();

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

                    new ToolAutoTextLoad(context, etServiceAddress, etServiceAddress.getText().toString(), CATEGORY_IT, 1)
                            .execute();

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

                    new ToolAutoTextLoad(context, etServiceNaryd, etServiceNaryd.getText().toString(), CATEGORY_IT, 2)
                            .execute();

                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Prefills the odometer with the stored global value; a float default of 0 shows as "0.0".
        etOdometr.setText("" + mSettings.getFloat(getString(R.string.APP_PREFERENCES_GLOBAL_ODOMETR), 0));

        rbWinter = (RadioButton) findViewById(R.id.rbWinter);
        rbSummer = (RadioButton) findViewById(R.id.rbSummer);


        // iType changes only when a button becomes checked; an uncheck is ignored because the
        // other button's check sets the new value. If neither is ever checked, iType stays 0.
        rbSummer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    iType = 0;
                }
            }
        });


        rbWinter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    iType = 1;
                }
            }
        });

        cb_shi_cb_su_kol = (CheckBox) findViewById(R.id.cb_shi_cb_su_kol);
        cb_shi_cb_balans = (CheckBox) findViewById(R.id.cb_shi_cb_balans);
        cb_shi_cb_ust_nip = (CheckBox) findViewById(R.id.cb_shi_cb_ust_nip);
        cb_shi_cb_ust_zguta = (CheckBox) findViewById(R.id.cb_shi_cb_ust_zguta);
        cb_shi_cb_rem_shin = (CheckBox) findViewById(R.id.cb_shi_cb_rem_shin);
        cb_shi_cb_rem_kam = (CheckBox) findViewById(R.id.cb_shi_cb_rem_kam);
        cb_shi_cb_rem_bp = (CheckBox) findViewById(R.id.cb_shi_cb_rem_bp);
        cb_shi_cb_rem_sd = (CheckBox) findViewById(R.id.cb_shi_cb_rem_sd);
        cb_shi_cb_rem_ld = (CheckBox) findViewById(R.id.cb_shi_cb_rem_ld);
        cb_shi_cb_podk_shin = (CheckBox) findViewById(R.id.cb_shi_cb_podk_shin);
        cb_shi_cb_ch_dis = (CheckBox) findViewById(R.id.cb_shi_cb_ch_dis);
        cb_shi_cb_util_shin = (CheckBox) findViewById(R.id.cb_shi_cb_util_shin);
        cb_shi_cb_oship_shin = (CheckBox) findViewById(R.id.cb_shi_cb_oship_shin);
        cb_shi_cb_prorez_protek = (CheckBox) findViewById(R.id.cb_shi_cb_prorez_protek);
        cb_shi_cb_mat_o_rez = (CheckBox) findViewById(R.id.cb_shi_cb_mat_o_rez);
        cb_shi_cb_mat_gruz_balans = (CheckBox) findViewById(R.id.cb_shi_cb_mat_gruz_balans);
        cb_shi_cb_mat_sekretki = (CheckBox) findViewById(R.id.cb_shi_cb_mat_sekretki);
        cb_shi_cb_mat_nippel = (CheckBox) findViewById(R.id.cb_shi_cb_mat_nippel);
        cb_shi_cb_mat_zgut = (CheckBox) findViewById(R.id.cb_shi_cb_mat_zgut);
        cb_shi_cb_mat_bu_shiny = (CheckBox) findViewById(R.id.cb_shi_cb_mat_bu_shiny);
        cb_shi_cb_mat_now_shiny = (CheckBox) findViewById(R.id.cb_shi_cb_mat_now_shiny);
        cb_shi_cb_mat_kamera = (CheckBox) findViewById(R.id.cb_shi_cb_mat_kamera);
        cb_shi_cb_mat_stal_diski = (CheckBox) findViewById(R.id.cb_shi_cb_mat_stal_diski);
        cb_shi_cb_mat_lit_dis = (CheckBox) findViewById(R.id.cb_shi_cb_mat_lit_dis);
        cb_shi_cb_mat_shipy = (CheckBox) findViewById(R.id.cb_shi_cb_mat_shipy);

        // Toolbar must be installed as the support action bar before getSupportActionBar() is used
        // below, or those calls would get null.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setBackgroundColor(0xFFF44336);
        getSupportActionBar().setHomeButtonEnabled(true);
        // context must be set before ToolCalculator, ToolEventLoad and ToolDataSet receive it; the
        // text watchers read it only later, when the user types.
        context = this;
        getSupportActionBar().setSubtitle(mSettings.getString(getString(R.string.APP_PREFERENCES_CAR_NAME), ""));


        // The calculator instance is not stored; it is given the sum field and its container and
        // button to work on.
        new ToolCalculator(context, rl_calc, etSum, iv_calc);

        if (intent != null) {

            // Missing extras fall back to false and 0, so a plain launch opens an empty form for a
            // new record.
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
        // Invisible EditText created in code, not in the layout; ToolEventLoad receives it and
        // onDataUpload later reads its text as the chosen event id.
        etMyEventId = new EditText(context);


        if (SET_SHOW_EVENT) {

            ll_event_ots.setVisibility(View.VISIBLE);
            ll_event.setVisibility(View.VISIBLE);


            // Events are loaded here only for a brand-new record; in edit or copy mode MyItemDown
            // loads them after it learns the saved idMyEvent.
            if (!EDIT && !COPY_TO_TEMPLATE) {

                new ToolEventLoad(context, etMyEventId, pb_event, ll_event_load, sp_event, idMyEvent);
            }

        } else {

            ll_event_ots.setVisibility(View.GONE);
            ll_event.setVisibility(View.GONE);
        }


        if (EDIT) {

            getSupportActionBar().setTitle(getResources().getString(R.string.f_plan_edit).toString());
        }

        tv_datetime = (TextView) findViewById(R.id.tv_datetime);
        // ToolDataSet keeps the selected moment in dateAndTime and writes it into tv_datetime;
        // onDataUpload reads dateAndTime when saving.
        myDate = new ToolDataSet(context, tv_datetime);
        myDate.setInitialDateTime();

        sw_shinj_notif = (Switch) findViewById(R.id.sw_shinj_notif);
        ll_to_notif_on = (LinearLayout) findViewById(R.id.ll_to_notif_on);

        // Turning the switch off hides the reminder block, clears the period text and sets
        // iHranenie and iNotifOn back to 0; turning it on sets both to 1.
        sw_shinj_notif.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    ll_to_notif_on.setVisibility(View.VISIBLE);
                    iHranenie = 1;
                    iNotifOn = 1;
                } else {
                    ll_to_notif_on.setVisibility(View.GONE);
                    iHranenie = 0;
                    iNotifOn = 0;
                    etNotifDay.setText("");
                }

            }
        });


        // Edit mode downloads the record by ITEM_ID and fills the form once the reply arrives.
        if (EDIT) {

            myItemDown = new MyItemDown();
            myItemDown.execute(strUrlDown);
        }

        // Copy mode downloads the same way but MyItemDown keeps the current date, and the save
        // later goes out as a new record.
        if (COPY_TO_TEMPLATE) {

            getSupportActionBar().setTitle(getResources().getString(R.string.f_pattern).toString());

            myItemDown = new MyItemDown();
            myItemDown.execute(strUrlDown);
        }

    }

    @Override
    public void onBackPressed() {

        RasShinj.super.onBackPressed();

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }


        // Handle item selection
        switch (item.getItemId()) {

            case android.R.id.home:

                finish();

                return true;

            case R.id.menu_done:

                // Kept so MyAddItem can disable and re-enable the save button; onDataUpload is
                // reached only from here in this class, so the field is set before MyAddItem
                // touches it.
                menuItemDone = item;
                onDataUpload();

                return true;
            case R.id.menu_date:

                // Opens the time picker and then the date picker through ToolDataSet.
                myDate.setTime();
                myDate.setDate();

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Same action as the date menu item, with the public void(View) shape an XML onClick attribute
     * needs.
     */
    public void otTimeSet(View view) {

        myDate.setTime();
        myDate.setDate();

    }


    /**
     * Validates the form, copies it into the i* fields and starts MyAddItem; the first failed
     * check shows a red snackbar and returns without sending anything.
     */
    void onDataUpload() {

        //Проверка данных

        if (etOdometr.getText().length() == 0) {

            mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.errornonodom), R.color.md_red_500, R.color.md_white_1000);

            return;

        }

        if (etSum.getText().length() == 0) {

            mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.fuel_err_summ_non), R.color.md_red_500, R.color.md_white_1000);

            return;

        }

        // A reminder period is required only while the reminder switch is on.
        if (sw_shinj_notif.isChecked()) {

            if (etNotifDay.getText().length() == 0) {

                mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.err_shhini_non_period), R.color.md_red_500, R.color.md_white_1000);

                return;

            }

        }

        // Non-numeric text, e.g. "12,5" or "1e", makes parseDouble or parseInt throw; the save
        // stops with an error snackbar. Fields parsed before the failing one keep their new
        // values.
        try {
        iOdometr = Double.parseDouble(etOdometr.getText().toString());

        if (sw_shinj_notif.isChecked()) {

            iPeriodMonts = Integer.parseInt(etNotifDay.getText().toString());
        }

        // Converts milliseconds to seconds before the int cast: 1,700,000,000,000 ms becomes
        // 1,700,000,000, which fits under the int maximum of 2,147,483,647.
        iDateTime = (int) (myDate.dateAndTime.getTimeInMillis() / 1000);

        iMyJobs = etJobSvoy.getText().toString();
        iMyDet = etMaterSvoe.getText().toString();

        // Materials sum is optional; empty text sends 0 instead of failing the parse.
        if (etSumMat.getText().length() != 0) {

            iSummDet = Double.parseDouble(etSumMat.getText().toString());

        } else {

            iSummDet = 0;

        }
        iSumm = Double.parseDouble(etSum.getText().toString());
        } catch (NumberFormatException e) {
            mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.f_error), R.color.md_red_500, R.color.md_white_1000);
            return;
        }
        iServiceName = etServiceName.getText().toString();
        iServiceAddress = etServiceAddress.getText().toString();
        iServiceNumNaryad = etServiceNaryd.getText().toString();
        iComment = et_comment.getText().toString();

        // Strings and lists are reset so boxes unchecked since the previous save in this session
        // do not stay in the payload.
        iJobs = "";
        iDet = "";

        iJobsList.clear();
        iDetList.clear();

        // Job codes 1 to 14 follow the checkbox order here; MyItemDown maps the same numbers back
        // to the same boxes, so the two tables must change together. Example: only su_kol and
        // balans ticked gives the list [1, 2].
        if (cb_shi_cb_su_kol.isChecked()) {

            iJobsList.add(1);
        }
        if (cb_shi_cb_balans.isChecked()) {

            iJobsList.add(2);
        }
        if (cb_shi_cb_ust_nip.isChecked()) {

            iJobsList.add(3);
        }
        if (cb_shi_cb_ust_zguta.isChecked()) {

            iJobsList.add(4);
        }
        if (cb_shi_cb_rem_shin.isChecked()) {

            iJobsList.add(5);
        }
        if (cb_shi_cb_rem_kam.isChecked()) {

            iJobsList.add(6);
        }
        if (cb_shi_cb_rem_bp.isChecked()) {

            iJobsList.add(7);
        }
        if (cb_shi_cb_rem_sd.isChecked()) {

            iJobsList.add(8);
        }
        if (cb_shi_cb_rem_ld.isChecked()) {

            iJobsList.add(9);
        }
        if (cb_shi_cb_podk_shin.isChecked()) {

            iJobsList.add(10);
        }
        if (cb_shi_cb_ch_dis.isChecked()) {

            iJobsList.add(11);
        }
        if (cb_shi_cb_util_shin.isChecked()) {

            iJobsList.add(12);
        }
        if (cb_shi_cb_oship_shin.isChecked()) {

            iJobsList.add(13);
        }
        if (cb_shi_cb_prorez_protek.isChecked()) {

            iJobsList.add(14);
        }

        // ToolList turns the code list into the string sent as iJobs; the load path rebuilds
        // checkboxes by splitting that field on single spaces and parsing each piece as an int.
        iJobs = new ToolList().setObjects(iJobsList);


        // Material codes 1 to 11 in checkbox order, mirrored by the lookup in MyItemDown.
        if (cb_shi_cb_mat_o_rez.isChecked()) {

            iDetList.add(1);
        }
        if (cb_shi_cb_mat_gruz_balans.isChecked()) {

            iDetList.add(2);
        }
        if (cb_shi_cb_mat_sekretki.isChecked()) {

            iDetList.add(3);
        }
        if (cb_shi_cb_mat_nippel.isChecked()) {

            iDetList.add(4);
        }
        if (cb_shi_cb_mat_zgut.isChecked()) {

            iDetList.add(5);
        }
        if (cb_shi_cb_mat_bu_shiny.isChecked()) {

            iDetList.add(6);
        }
        if (cb_shi_cb_mat_now_shiny.isChecked()) {

            iDetList.add(7);
        }
        if (cb_shi_cb_mat_kamera.isChecked()) {

            iDetList.add(8);
        }
        if (cb_shi_cb_mat_stal_diski.isChecked()) {

            iDetList.add(9);
        }
        if (cb_shi_cb_mat_lit_dis.isChecked()) {

            iDetList.add(10);
        }
        if (cb_shi_cb_mat_shipy.isChecked()) {

            iDetList.add(11);
        }

        // Encoded the same way as the job codes and sent as iDet.
        iDet = new ToolList().setObjects(iDetList);


        // 0 means no event; a non-empty hidden event field replaces it with the id ToolEventLoad
        // placed there.
        idMyEvent = 0;

        if (etMyEventId.getText().length() != 0) {

            idMyEvent = Integer.parseInt(etMyEventId.getText().toString());

        }

        // A fresh task for every save, since an AsyncTask instance can be executed only once.
        myAddItem = new MyAddItem();
        myAddItem.execute(strUrl);

    }


    /**
     * Sends the collected fields as a POST form to strUrl and reports the result: progress dialog
     * and disabled save button while running, then a dialog, snackbar and form reset depending on
     * the JSON reply.
     */
    private class MyAddItem extends AsyncTask<String, String, String> {
        ProgressDialog pd;
        /**
         * The string "null" marks that no reply body was read; onPostExecute skips JSON parsing
         * while it still holds this value.
         */
        String resultToDisplay = "null";


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Stops a second save while one is in flight; onPostExecute re-enables the button on
            // every outcome.
            menuItemDone.setEnabled(false);

            pd = new ProgressDialog(context);
            pd.setTitle(getResources().getString(R.string.f_ogidayte));
            pd.setMessage(getResources().getString(R.string.f_operload));
            pd.show();

        }

        /**
         * Runs off the UI thread: checks connectivity, writes the form body, and reads the whole
         * reply as a UTF-8 string.
         */
        protected String doInBackground(String... params) {

            InputStream in = null;
            HttpURLConnection httpConnection = null;
            String strUrl = params[0];


            // Offline: returns the "null" marker at once, with goAlterDialog set so onPostExecute
            // shows the connection message.
            if (!new ToolPortConnect().isOnline()) {
                goAlterDialog = true;

                return resultToDisplay; //отправка ошибки ниже

            } else {

                goAlterDialog = false;
            }


            try {
                URL url = new URL(strUrl);

                if (getResources().getBoolean(R.bool.LOG_VIEW))
                    Log.d(getString(R.string.MyLog), "url = " + url);

                // POST with output enabled so the encoded parameters travel in the request body
                // instead of the URL.
                httpConnection = (HttpURLConnection) url.openConnection();
                httpConnection.setReadTimeout(READ_TIMEOUT);
                httpConnection.setConnectTimeout(CONNECT_TIMEOUT);
                httpConnection.setRequestMethod("POST");
                httpConnection.setDoInput(true);
                httpConnection.setDoOutput(true);

                // Every value is added as text; doubles appear in Java form, e.g. an odometer of
                // 15200 is sent as "15200.0".
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("idMyEvent", "" + idMyEvent)
                        .appendQueryParameter("forevCarID", "" + myCarID)
                        .appendQueryParameter("iType", "" + iType)
                        .appendQueryParameter("iOdometr", "" + iOdometr)
                        .appendQueryParameter("iHranenie", "" + iHranenie)
                        .appendQueryParameter("iPeriodMonts", "" + iPeriodMonts)
                        .appendQueryParameter("iJobs", iJobs)
                        .appendQueryParameter("iMyJobs", iMyJobs)
                        .appendQueryParameter("iDet", iDet)
                        .appendQueryParameter("iMyDet", iMyDet)
                        .appendQueryParameter("iSummDet", "" + iSummDet)
                        .appendQueryParameter("iSumm", "" + iSumm)
                        .appendQueryParameter("iServiceName", iServiceName)
                        .appendQueryParameter("iServiceAddress", iServiceAddress)
                        .appendQueryParameter("iServiceNumNaryad", iServiceNumNaryad)
                        .appendQueryParameter("iComment", iComment)
                        .appendQueryParameter("iNotifOn", "" + iNotifOn)
                        .appendQueryParameter("iDateTime", "" + iDateTime);

                // New record or copy sends the car id with item_edit 0; only a pure edit sends
                // ITEM_ID with item_edit 1. Example: EDIT and COPY_TO_TEMPLATE both true still
                // takes the first branch, so a copy never overwrites its source.
                if (COPY_TO_TEMPLATE || !EDIT) {

                    builder.appendQueryParameter("item_id_car_or_id", "" + myCarID);
                    builder.appendQueryParameter("item_edit", "0");

                } else {

                    if (EDIT) {

                        builder.appendQueryParameter("item_id_car_or_id", "" + ITEM_ID);
                        builder.appendQueryParameter("item_edit", "1");

                    }

                }

                // getEncodedQuery yields the percent-encoded name=value&name=value form body,
                // written out as UTF-8.
                String query = builder.build().getEncodedQuery();

                OutputStream os = httpConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();


                // connect() has no effect once getOutputStream has opened the connection; the
                // reply is read right after.
                httpConnection.connect();

                in = new BufferedInputStream(httpConnection.getInputStream());
            } catch (Exception e) {
                // Any failure, including a non-2xx status thrown by getInputStream, leaves in null
                // and the result at "null", and flags the connection message.
                goAlterDialog = true;
                if (getResources().getBoolean(R.bool.LOG_VIEW))
                    Log.d(getString(R.string.MyLog), "Exception");

            }

            if (in != null) {

                try {

                    // Reads the full reply body; on a read error the marker stays "null" and the
                    // stream is closed quietly.
                    resultToDisplay = IOUtils.toString(in, "UTF-8");

                    in.close();

                } catch (IOException e) {
                    IOUtils.closeQuietly(in);
                    if (getResources().getBoolean(R.bool.LOG_VIEW))
                        Log.d(getString(R.string.MyLog), "IOException");
                }

            }
            // Releases the connection whether or not a body was read.
            if (httpConnection != null) {
                httpConnection.disconnect();
            }

            return resultToDisplay;
        }


        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // The connection snackbar and the JSON handling below are independent; with the "null"
            // marker only the snackbar appears.
            if (goAlterDialog) {

                new ToolSnackbarLong(context, ll_back, getString(R.string.error_connect_text), R.color.md_lime_500, R.color.text_dark_primary);

            }


            menuItemDone.setEnabled(true);

            if (pd.isShowing()) {
                pd.cancel();
            }
            if (getResources().getBoolean(R.bool.LOG_VIEW))
                Log.d(getString(R.string.MyLog), "resultToDisplay = " + resultToDisplay);

            // otvet 0 means the server reported an error with a code to show; 1 means saved; any
            // other value does nothing beyond the log.
            int otvet = 0;
            if (!resultToDisplay.equals("null")) {
                JSONObject dataJsonObj;
                try {

                    // result is the same string as resultToDisplay returned by doInBackground.
                    dataJsonObj = new JSONObject(result);

                    JSONObject jsonData = dataJsonObj.getJSONObject("data");

                    otvet = jsonData.getInt("error");

                    if (otvet == 0) {

                        JSONObject jsonDataMes = dataJsonObj.getJSONObject("message");
                        ErrorCode = jsonDataMes.getString("code");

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

                        // Success: shows a green snackbar, scrolls to the top and drops focus from
                        // every text field.
                        mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.save_done), R.color.md_green_500, R.color.md_white_1000);

                        //Чистим введеные данные

                        sv_body.scrollTo(0, 0);

                        etOdometr.clearFocus();
                        etNotifDay.clearFocus();
                        etJobSvoy.clearFocus();
                        etMaterSvoe.clearFocus();
                        etSumMat.clearFocus();
                        etSum.clearFocus();
                        etServiceNaryd.clearFocus();
                        et_comment.clearFocus();
                        etServiceName.clearFocus();
                        etServiceAddress.clearFocus();

                        // Stored odometer only grows. Example: stored 15000 and saved 15200 stores
                        // 15200; saved 14000 leaves 15000.
                        if (iOdometr > mSettings.getFloat(getString(R.string.APP_PREFERENCES_GLOBAL_ODOMETR), 0)) {

                            editor.putFloat(getString(R.string.APP_PREFERENCES_GLOBAL_ODOMETR), (float) iOdometr);
                            editor.apply();
                        }

                        // A new record or copy resets the form for the next entry; an edited
                        // record stays on screen as saved.
                        if (!EDIT) {

                            cb_shi_cb_mat_o_rez.setChecked(false);
                            cb_shi_cb_mat_gruz_balans.setChecked(false);
                            cb_shi_cb_mat_sekretki.setChecked(false);
                            cb_shi_cb_mat_nippel.setChecked(false);
                            cb_shi_cb_mat_zgut.setChecked(false);
                            cb_shi_cb_mat_bu_shiny.setChecked(false);
                            cb_shi_cb_mat_now_shiny.setChecked(false);
                            cb_shi_cb_mat_kamera.setChecked(false);
                            cb_shi_cb_mat_stal_diski.setChecked(false);
                            cb_shi_cb_mat_lit_dis.setChecked(false);
                            cb_shi_cb_mat_shipy.setChecked(false);
                            cb_shi_cb_su_kol.setChecked(false);
                            cb_shi_cb_balans.setChecked(false);
                            cb_shi_cb_ust_nip.setChecked(false);
                            cb_shi_cb_ust_zguta.setChecked(false);
                            cb_shi_cb_rem_shin.setChecked(false);
                            cb_shi_cb_rem_kam.setChecked(false);
                            cb_shi_cb_rem_bp.setChecked(false);
                            cb_shi_cb_rem_sd.setChecked(false);
                            cb_shi_cb_rem_ld.setChecked(false);
                            cb_shi_cb_podk_shin.setChecked(false);
                            cb_shi_cb_ch_dis.setChecked(false);
                            cb_shi_cb_util_shin.setChecked(false);
                            cb_shi_cb_oship_shin.setChecked(false);
                            cb_shi_cb_prorez_protek.setChecked(false);


                            // Unchecking the switch runs its listener, which hides the reminder
                            // block and resets iHranenie and iNotifOn to 0.
                            sw_shinj_notif.setChecked(false);
                            // Refills the odometer from preferences, which may have just been
                            // raised above.
                            etOdometr.setText(mSettings.getFloat(getString(R.string.APP_PREFERENCES_GLOBAL_ODOMETR), 0) + "");
                            etNotifDay.setText("");
                            etJobSvoy.setText("");
                            etMaterSvoe.setText("");
                            etSumMat.setText("");
                            etSum.setText("");
                            etServiceNaryd.setText("");
                            et_comment.setText("");
                            etServiceName.setText("");
                            etServiceAddress.setText("");

                        }


                    }


                } catch (JSONException e) {
                    // Also reached when the reply is valid JSON but lacks data, error, or
                    // message.code.
                    mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.f_err_save), R.color.md_red_500, R.color.md_white_1000);
                    if (getResources().getBoolean(R.bool.LOG_VIEW))
                        Log.d(getString(R.string.MyLog), "JSONException");
                }
            }


            if (getResources().getBoolean(R.bool.LOG_VIEW))
                Log.d(getString(R.string.MyLog), "otvet = " + otvet);
        }
    }


    /**
     * Downloads the record ITEM_ID from strUrlDown and copies its fields into the i* values and
     * the form; error handling mirrors MyAddItem but leaves the save button alone.
     */
    private class MyItemDown extends AsyncTask<String, String, String> {
        ProgressDialog pd;
        /**
         * Same "null" marker as in MyAddItem: no JSON parsing happens unless a body was read.
         */
        String resultToDisplay = "null";


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pd = new ProgressDialog(context);
            pd.setTitle(getResources().getString(R.string.f_ogidayte));
            pd.setMessage(getResources().getString(R.string.f_operload));
            pd.show();

        }

        protected String doInBackground(String... params) {

            InputStream in = null;
            HttpURLConnection httpConnection = null;
            String strUrl = params[0];


            // Offline check shares goAlterDialog with MyAddItem, so the last task to run sets the
            // flag.
            if (!new ToolPortConnect().isOnline()) {
                goAlterDialog = true;

                return resultToDisplay; //отправка ошибки ниже

            } else {

                goAlterDialog = false;
            }


            try {
                URL url = new URL(strUrl);

                if (getResources().getBoolean(R.bool.LOG_VIEW))
                    Log.d(getString(R.string.MyLog), "url = " + url);

                httpConnection = (HttpURLConnection) url.openConnection();
                httpConnection.setReadTimeout(READ_TIMEOUT);
                httpConnection.setConnectTimeout(CONNECT_TIMEOUT);
                httpConnection.setRequestMethod("POST");
                httpConnection.setDoInput(true);
                httpConnection.setDoOutput(true);

                // The only parameter sent is the record id.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("id_item", "" + ITEM_ID);


                String query = builder.build().getEncodedQuery();

                OutputStream os = httpConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();


                // As in MyAddItem, the connection is already open here and the reply is read next.
                httpConnection.connect();

                in = new BufferedInputStream(httpConnection.getInputStream());
            } catch (Exception e) {
                // Any exception leaves the form empty and shows the connection message.
                goAlterDialog = true;
                if (getResources().getBoolean(R.bool.LOG_VIEW))
                    Log.d(getString(R.string.MyLog), "Exception");

            }

            if (in != null) {

                try {

                    resultToDisplay = IOUtils.toString(in, "UTF-8");

                    in.close();

                } catch (IOException e) {
                    IOUtils.closeQuietly(in);
                    if (getResources().getBoolean(R.bool.LOG_VIEW))
                        Log.d(getString(R.string.MyLog), "IOException");
                }

            }
            if (httpConnection != null) {
                httpConnection.disconnect();
            }

            return resultToDisplay;
        }


        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (goAlterDialog) {

                new ToolSnackbarLong(context, ll_back, getString(R.string.error_connect_text), R.color.md_lime_500, R.color.text_dark_primary);

            }


            if (pd.isShowing()) {
                pd.cancel();
            }
            if (getResources().getBoolean(R.bool.LOG_VIEW))
                Log.d(getString(R.string.MyLog), "resultToDisplay = " + resultToDisplay);

            int otvet = 0;
            if (!resultToDisplay.equals("null")) {
                JSONObject dataJsonObj;
                try {

                    dataJsonObj = new JSONObject(result);

                    JSONObject jsonData = dataJsonObj.getJSONObject("data");

                    otvet = jsonData.getInt("error");

                    // Server error: shows a non-cancelable dialog with the load-error text and
                    // message.code.
                    if (otvet == 0) {

                        JSONObject jsonDataMes = dataJsonObj.getJSONObject("message");
                        ErrorCode = jsonDataMes.getString("code");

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

                        JSONObject jsonDataItem = dataJsonObj.getJSONObject("item");

                        // Copy mode skips the stored date, so the new record keeps the moment set
                        // by setInitialDateTime.
                        if (!COPY_TO_TEMPLATE) {

                            // Multiplying by 1000L keeps the math in long: 1,700,000,000 seconds
                            // gives 1,700,000,000,000 ms, which would overflow an int.
                            iDateTime = jsonDataItem.getInt("iDateTime");
                            tv_datetime.setText(DateUtils.formatDateTime(context, iDateTime * 1000L, DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
                            myDate.dateAndTime.setTimeInMillis(iDateTime * 1000L);

                        }

                        iOdometr = jsonDataItem.getDouble("iOdometr");
                        iType = jsonDataItem.getInt("iType");
                        iHranenie = jsonDataItem.getInt("iHranenie");
                        iPeriodMonts = jsonDataItem.getInt("iPeriodMonts");
                        iJobs = jsonDataItem.getString("iJobs");
                        iMyJobs = jsonDataItem.getString("iMyJobs");
                        iDet = jsonDataItem.getString("iDet");
                        iMyDet = jsonDataItem.getString("iMyDet");
                        iSummDet = jsonDataItem.getDouble("iSummDet");
                        iSumm = jsonDataItem.getDouble("iSumm");
                        iServiceName = jsonDataItem.getString("iServiceName");
                        iServiceAddress = jsonDataItem.getString("iServiceAddress");
                        iServiceNumNaryad = jsonDataItem.getString("iServiceNumNaryad");
                        iComment = jsonDataItem.getString("iComment");

                        // With events shown, the picker is loaded now so ToolEventLoad can
                        // preselect the saved event.
                        idMyEvent = jsonDataItem.getInt("idMyEvent");

                        if (SET_SHOW_EVENT) {

                            new ToolEventLoad(context, etMyEventId, pb_event, ll_event_load, sp_event, idMyEvent);
                        }

                        // 0 checks summer and any other value winter; the radio listener then
                        // writes the same value back to iType.
                        if (iType == 0) {

                            rbSummer.setChecked(true);

                        } else {

                            rbWinter.setChecked(true);
                        }

                        // Double shown in Java form, e.g. 15200 appears as "15200.0".
                        etOdometr.setText("" + iOdometr);

                        // Setting the switch runs its listener, so iHranenie and iNotifOn follow
                        // the switch state, and the reminder block shows or hides with it.
                        if (iHranenie == 1) {

                            sw_shinj_notif.setChecked(true);
                            etNotifDay.setText("" + iPeriodMonts);

                        } else {

                            sw_shinj_notif.setChecked(false);
                            etNotifDay.setText("");

                        }

                        etJobSvoy.setText(iMyJobs);
                        etMaterSvoe.setText(iMyDet);
                        // Sums are shown as doubles, e.g. 1500 becomes "1500.0", which parses back
                        // fine on save.
                        etSumMat.setText("" + iSummDet);
                        etSum.setText("" + iSumm);
                        etServiceName.setText(iServiceName);
                        etServiceAddress.setText(iServiceAddress);
                        etServiceNaryd.setText(iServiceNumNaryad);
                        et_comment.setText(iComment);


                        // An empty job string skips this block, leaving checkboxes as the layout
                        // set them. Example: "1 5 12" becomes [1, 5, 12] and ticks su_kol,
                        // rem_shin and util_shin.
                        if (iJobs.length() != 0) {

                            String[] sSubstr;
                            sSubstr = iJobs.split(" "); //сплитим по пробелам
                            int[] intJobs = new int[sSubstr.length];


                            for (int i = 0; i < sSubstr.length; i++) {

                                intJobs[i] = Integer.parseInt(sSubstr[i]);
                            }

                            // Every job box is cleared first, so only codes in the reply end up
                            // ticked.
                            cb_shi_cb_su_kol.setChecked(false);
                            cb_shi_cb_balans.setChecked(false);
                            cb_shi_cb_ust_nip.setChecked(false);
                            cb_shi_cb_ust_zguta.setChecked(false);
                            cb_shi_cb_rem_shin.setChecked(false);
                            cb_shi_cb_rem_kam.setChecked(false);
                            cb_shi_cb_rem_bp.setChecked(false);
                            cb_shi_cb_rem_sd.setChecked(false);
                            cb_shi_cb_rem_ld.setChecked(false);
                            cb_shi_cb_podk_shin.setChecked(false);
                            cb_shi_cb_ch_dis.setChecked(false);
                            cb_shi_cb_util_shin.setChecked(false);
                            cb_shi_cb_oship_shin.setChecked(false);
                            cb_shi_cb_prorez_protek.setChecked(false);

                            // Each code ticks its box from the same table onDataUpload uses; codes
                            // outside 1 to 14 match nothing and are ignored.
                            for (int i = 0; i < intJobs.length; i++) {

                                if (intJobs[i] == 1) {

                                    cb_shi_cb_su_kol.setChecked(true);
                                } else if (intJobs[i] == 2) {

                                    cb_shi_cb_balans.setChecked(true);
                                } else if (intJobs[i] == 3) {

                                    cb_shi_cb_ust_nip.setChecked(true);
                                } else if (intJobs[i] == 4) {

                                    cb_shi_cb_ust_zguta.setChecked(true);
                                } else if (intJobs[i] == 5) {

                                    cb_shi_cb_rem_shin.setChecked(true);
                                } else if (intJobs[i] == 6) {

                                    cb_shi_cb_rem_kam.setChecked(true);
                                } else if (intJobs[i] == 7) {

                                    cb_shi_cb_rem_bp.setChecked(true);
                                } else if (intJobs[i] == 8) {

                                    cb_shi_cb_rem_sd.setChecked(true);
                                } else if (intJobs[i] == 9) {

                                    cb_shi_cb_rem_ld.setChecked(true);
                                } else if (intJobs[i] == 10) {

                                    cb_shi_cb_podk_shin.setChecked(true);
                                } else if (intJobs[i] == 11) {

                                    cb_shi_cb_ch_dis.setChecked(true);
                                } else if (intJobs[i] == 12) {

                                    cb_shi_cb_util_shin.setChecked(true);
                                } else if (intJobs[i] == 13) {

                                    cb_shi_cb_oship_shin.setChecked(true);
                                } else if (intJobs[i] == 14) {

                                    cb_shi_cb_prorez_protek.setChecked(true);
                                }
                            }

                        }


                        // Same decoding for material codes 1 to 11. Example: "2 9" ticks
                        // gruz_balans and stal_diski.
                        if (iDet.length() != 0) {

                            String[] sSubstr;
                            sSubstr = iDet.split(" "); //сплитим по пробелам
                            int[] intMat = new int[sSubstr.length];


                            for (int i = 0; i < sSubstr.length; i++) {

                                intMat[i] = Integer.parseInt(sSubstr[i]);
                            }


                            // Every material box is cleared first, so only the received codes
                            // remain ticked.
                            cb_shi_cb_mat_o_rez.setChecked(false);
                            cb_shi_cb_mat_gruz_balans.setChecked(false);
                            cb_shi_cb_mat_sekretki.setChecked(false);
                            cb_shi_cb_mat_nippel.setChecked(false);
                            cb_shi_cb_mat_zgut.setChecked(false);
                            cb_shi_cb_mat_bu_shiny.setChecked(false);
                            cb_shi_cb_mat_now_shiny.setChecked(false);
                            cb_shi_cb_mat_kamera.setChecked(false);
                            cb_shi_cb_mat_stal_diski.setChecked(false);
                            cb_shi_cb_mat_lit_dis.setChecked(false);
                            cb_shi_cb_mat_shipy.setChecked(false);

                            for (int i = 0; i < intMat.length; i++) {

                                if (intMat[i] == 1) {

                                    cb_shi_cb_mat_o_rez.setChecked(true);
                                } else if (intMat[i] == 2) {

                                    cb_shi_cb_mat_gruz_balans.setChecked(true);
                                } else if (intMat[i] == 3) {

                                    cb_shi_cb_mat_sekretki.setChecked(true);
                                } else if (intMat[i] == 4) {

                                    cb_shi_cb_mat_nippel.setChecked(true);
                                } else if (intMat[i] == 5) {

                                    cb_shi_cb_mat_zgut.setChecked(true);
                                } else if (intMat[i] == 6) {

                                    cb_shi_cb_mat_bu_shiny.setChecked(true);
                                } else if (intMat[i] == 7) {

                                    cb_shi_cb_mat_now_shiny.setChecked(true);
                                } else if (intMat[i] == 8) {

                                    cb_shi_cb_mat_kamera.setChecked(true);
                                } else if (intMat[i] == 9) {

                                    cb_shi_cb_mat_stal_diski.setChecked(true);
                                } else if (intMat[i] == 10) {

                                    cb_shi_cb_mat_lit_dis.setChecked(true);
                                } else if (intMat[i] == 11) {

                                    cb_shi_cb_mat_shipy.setChecked(true);
                                }
                            }

                        }


                    }

                } catch (JSONException e) {
                    // A missing key stops filling at that point; fields set before it keep their
                    // loaded values, and only the log records the failure.
                    if (getResources().getBoolean(R.bool.LOG_VIEW))
                        Log.d(getString(R.string.MyLog), "JSONException");
                }
            }


            if (getResources().getBoolean(R.bool.LOG_VIEW))
                Log.d(getString(R.string.MyLog), "otvet = " + otvet);
        }
    }


}
