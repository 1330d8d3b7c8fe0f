/*
 * Records an expense with category codes for the car currently selected in the app's preferences.
 * The record holds a sum, a free-text type, a comment, a date-time, an optional event and 31
 * category checkboxes. On save, onDataUpload checks the sum, copies the form into the stored-value
 * fields and packs the checked boxes into a space-separated code string such as "1 5 31". It then
 * starts MyAddItem, which POSTs those fields to the add endpoint. When opened in edit or copy
 * mode, MyItemDown fetches the existing item by ITEM_ID and unpacks the same code string back into
 * the checkboxes. Both tasks share goAlterDialog, ErrorCode and the stored fields with the
 * activity.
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Views and settings are bound in onCreate, so every field used by the menu handlers and both
 * background tasks is set only after onCreate has run.
 */
public class RasOther extends AppCompatActivity {

    /**
     * Read from preferences in onCreate and defaults to true; it decides whether the event block
     * is shown and whether events are loaded through ToolEventLoad.
     */
    private Boolean SET_SHOW_EVENT = true;
    /**
     * Recomputed on every save from etMyEventId (0 when that field is empty) and sent as the
     * idMyEvent request parameter; MyItemDown also overwrites it from the downloaded item.
     */
    int idMyEvent = 0;
    LinearLayout ll_event;
    LinearLayout ll_event_load;
    ProgressBar pb_event;
    Spinner sp_event;
    LinearLayout ll_event_ots;
    /**
     * Never added to the layout; it is handed to ToolEventLoad, and onDataUpload reads it back as
     * the event id, so its text must be empty or an integer.
     */
    EditText etMyEventId;

    ImageView iv_calc;
    LinearLayout rl_calc;

    EditText etMySvoe;
    EditText etSum;
    EditText et_comment;

    ScrollView sv_body;

    /**
     * Holds the chosen date-time in dateAndTime; onDataUpload turns it into whole seconds, and
     * MyItemDown sets it from the server value in edit mode.
     */
    ToolDataSet myDate;
    TextView tv_datetime;

    CheckBox cb_other_led;
    CheckBox cb_other_massag;
    CheckBox cb_other_perchat;
    CheckBox cb_other_clock;
    CheckBox cb_other_antena;
    CheckBox cb_other_antir;
    CheckBox cb_other_bita;
    CheckBox cb_other_brelok;
    CheckBox cb_other_ventil;
    CheckBox cb_other_vioreg;
    CheckBox cb_other_gubka;
    CheckBox cb_other_derg;
    CheckBox cb_other_taxi;
    CheckBox cb_other_kamzadvid;
    CheckBox cb_other_kovrik;
    CheckBox cb_other_kompres;
    CheckBox cb_other_manom;
    CheckBox cb_other_instrum;
    CheckBox cb_other_navig;
    CheckBox cb_other_nakle;
    CheckBox cb_other_otchistit;
    CheckBox cb_other_kerher;
    CheckBox cb_other_prokovrik;
    CheckBox cb_other_pjlesos;
    CheckBox cb_other_siszaotugon;
    CheckBox cb_other_troynik;
    CheckBox cb_other_karta;
    CheckBox cb_other_fonar;
    CheckBox cb_other_holneon;
    CheckBox cb_other_shampun;
    CheckBox cb_other_shetka;


    /**
     * Holds the most recent snackbar; each message replaces the reference, and the field is only
     * assigned, never read back in this class.
     */
    ToolSnackbar mSnackbar;
    LinearLayout ll_back;


    /**
     * Set only when the done menu item is pressed, just before onDataUpload runs; MyAddItem
     * disables and re-enables it, so an upload relies on starting from that menu path with this
     * field already set.
     */
    MenuItem menuItemDone;
    Toolbar toolbar = null;

    Context context;
    Intent intent;
    private SharedPreferences mSettings;
    SharedPreferences.Editor editor;

    MyAddItem myAddItem;
    MyItemDown myItemDown;
    /**
     * Shared by both tasks: doInBackground sets it to true when offline or when the request
     * throws, and onPostExecute then shows the long connection snackbar.
     */
    Boolean goAlterDialog = false;
    /**
     * Keeps the code string from the server's message object after a failed download or save; it
     * is shown under the error text in the alert.
     */
    String ErrorCode = "";

    /**
     * Car id taken from preferences (0 if absent); it is sent as item_id_car_or_id when a new
     * record is created or a copy is saved.
     */
    int myCarID = 0;
    /**
     * EDIT, ITEM_ID and COPY_TO_TEMPLATE come from the launching intent. ITEM_ID names the
     * existing record that is downloaded and, in edit mode, updated.
     */
    Boolean EDIT = false;
    int ITEM_ID = 0;

    /**
     * Unix time in whole seconds, for example 1,500,000,000,000 ms becomes 1,500,000,000. An int
     * holds this up to 2,147,483,647 seconds, and the value is widened to long again before it is
     * multiplied back to milliseconds.
     */
    int iDateTime = 0;
    private static final int CATEGORY_IT = 213;
    /**
     * Both timeouts are in milliseconds, so 300000 allows five minutes each for connecting and for
     * reading.
     */
    private static final int CONNECT_TIMEOUT = 300000;
    private static final int READ_TIMEOUT = 300000;
    /**
     * Endpoints for saving (strUrl) and for downloading one record (strUrlDown), both built on
     * ToolVars.SITE_URL; each is passed to its task as params[0].
     */
    String strUrl = ToolVars.SITE_URL + "/php/m/ver-45/cos_other_add";
    String strUrlDown = ToolVars.SITE_URL + "/php/m/ver-45/cos_other_down";

    // ============= хранимые значения =============
    String iType = "";
    /**
     * These fields carry the form values from the UI thread to MyAddItem.doInBackground. They must
     * be filled in onDataUpload before execute, because the background thread reads them directly.
     */
    String iMyType = "";
    double iSumm = 0;
    String iComment = "";
    // =============================================

    List<Integer> myItemType;
    /**
     * When true, the downloaded record is loaded without its date and then saved as a new record
     * for myCarID rather than updating ITEM_ID.
     */
    private Boolean COPY_TO_TEMPLATE = false;//Копировать в шаблон

    /**
     * Order matters here: views and preferences are bound first, then the intent flags are read.
     * Those flags decide the event loading, the title and whether MyItemDown fetches an existing
     * record.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ras_other);

        // Reused for every save; onDataUpload clears it first so codes from a previous attempt are
        // not repeated.
        myItemType = new ArrayList<Integer>();

        cb_other_led = (CheckBox) findViewById(R.id.cb_other_led);
        cb_other_massag = (CheckBox) findViewById(R.id.cb_other_massag);
        cb_other_perchat = (CheckBox) findViewById(R.id.cb_other_perchat);
        cb_other_clock = (CheckBox) findViewById(R.id.cb_other_clock);
        cb_other_antena = (CheckBox) findViewById(R.id.cb_other_antena);
        cb_other_antir = (CheckBox) findViewById(R.id.cb_other_antir);
        cb_other_bita = (CheckBox) findViewById(R.id.cb_other_bita);
        cb_other_brelok = (CheckBox) findViewById(R.id.cb_other_brelok);
        cb_other_ventil = (CheckBox) findViewById(R.id.cb_other_ventil);
        cb_other_vioreg = (CheckBox) findViewById(R.id.cb_other_vioreg);
        cb_other_gubka = (CheckBox) findViewById(R.id.cb_other_gubka);
        cb_other_derg = (CheckBox) findViewById(R.id.cb_other_derg);
        cb_other_taxi = (CheckBox) findViewById(R.id.cb_other_taxi);
        cb_other_kamzadvid = (CheckBox) findViewById(R.id.cb_other_kamzadvid);
        cb_other_kovrik = (CheckBox) findViewById(R.id.cb_other_kovrik);
        cb_other_kompres = (CheckBox) findViewById(R.id.cb_other_kompres);
        cb_other_manom = (CheckBox) findViewById(R.id.cb_other_manom);
        cb_other_instrum = (CheckBox) findViewById(R.id.cb_other_instrum);
        cb_other_navig = (CheckBox) findViewById(R.id.cb_other_navig);
        cb_other_nakle = (CheckBox) findViewById(R.id.cb_other_nakle);
        cb_other_otchistit = (CheckBox) findViewById(R.id.cb_other_otchistit);
        cb_other_kerher = (CheckBox) findViewById(R.id.cb_other_kerher);
        cb_other_prokovrik = (CheckBox) findViewById(R.id.cb_other_prokovrik);
        cb_other_pjlesos = (CheckBox) findViewById(R.id.cb_other_pjlesos);
        cb_other_siszaotugon = (CheckBox) findViewById(R.id.cb_other_siszaotugon);
        cb_other_troynik = (CheckBox) findViewById(R.id.cb_other_troynik);
        cb_other_karta = (CheckBox) findViewById(R.id.cb_other_karta);
        cb_other_fonar = (CheckBox) findViewById(R.id.cb_other_fonar);
        cb_other_holneon = (CheckBox) findViewById(R.id.cb_other_holneon);
        cb_other_shampun = (CheckBox) findViewById(R.id.cb_other_shampun);
        cb_other_shetka = (CheckBox) findViewById(R.id.cb_other_shetka);

        sv_body = (ScrollView) findViewById(R.id.sv_body);

        rl_calc = (LinearLayout) findViewById(R.id.rl_calc);
        iv_calc = (ImageView) findViewById(R.id.iv_calc);

        etMySvoe = (EditText) findViewById(R.id.etMySvoe);
        etSum = (EditText) findViewById(R.id.etSum);
        et_comment = (EditText) findViewById(R.id.et_comment);

        intent = getIntent();
        // editor is taken from the same preferences file but is not used for writing in this
        // class.
        mSettings = getSharedPreferences(getString(R.string.APP_PREFERENCES), Context.MODE_PRIVATE);
        editor = mSettings.edit();

        myCarID = mSettings.getInt(getString(R.string.APP_PREFERENCES_GLOBAL_ID_CAR), 0);

        ll_back = (LinearLayout) findViewById(R.id.ll_back);

        // Обработчик для тулбара
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // setBackgroundColor takes a packed color int, so the negative number is that color value
        // and not a resource id.
        toolbar.setBackgroundColor(-769226);
        getSupportActionBar().setHomeButtonEnabled(true);

        context = this;

        String myOpis = mSettings.getString(getString(R.string.APP_PREFERENCES_CAR_NAME), "");
        getSupportActionBar().setSubtitle(myOpis);

        // The calculator helper is built with the calc layout, the sum field and its icon and is
        // not kept in a field; only its construction happens here.
        new ToolCalculator(context, rl_calc, etSum, iv_calc);

        // Missing extras fall back to false and 0, so a plain launch opens an empty form for a new
        // record.
        if (intent != null) {
            EDIT = intent.getBooleanExtra(getString(R.string.PUTEXTRA_EDIT), false);
            ITEM_ID = intent.getIntExtra(getString(R.string.PUTEXTRA_ID), 0);
            COPY_TO_TEMPLATE = intent.getBooleanExtra(getString(R.string.PUTEXTRA_COPY), false);
        }

        SET_SHOW_EVENT = mSettings.getBoolean(getString(R.string.APP_SHOW_EVENT), true);

        // События
        ll_event_ots = (LinearLayout) findViewById(R.id.ll_event_ots);
        ll_event = (LinearLayout) findViewById(R.id.ll_event);
        pb_event = (ProgressBar) findViewById(R.id.pb_event);
        ll_event_load = (LinearLayout) findViewById(R.id.ll_event_load);
        sp_event = (Spinner) findViewById(R.id.sp_event);
        // Скрытый EditText для ID события
        etMyEventId = new EditText(context);

        // Если true то показываем
        if (SET_SHOW_EVENT) {
            // Показываем блок выбора события
            ll_event_ots.setVisibility(View.VISIBLE);
            ll_event.setVisibility(View.VISIBLE);

            // For a new record the events load at once with 0 as the preselected id. In edit or
            // copy mode this is skipped, because MyItemDown loads the list again once it knows the
            // saved event id.
            if (!EDIT && !COPY_TO_TEMPLATE)
                new ToolEventLoad(context, etMyEventId, pb_event, ll_event_load, sp_event, 0);
        } else {
            ll_event_ots.setVisibility(View.GONE);
            ll_event.setVisibility(View.GONE);
        }

        // The edit title is set here. Copy mode sets its own title further down, and that later
        // call wins if both flags are true.
        if (EDIT)
            getSupportActionBar().setTitle(getResources().getString(R.string.f_plan_edit).toString());

        /* Date and time */
        tv_datetime = (TextView) findViewById(R.id.tv_datetime);
        // The date starts at the initial time set by setInitialDateTime. In edit mode MyItemDown
        // replaces it with the stored time, while copy mode keeps it.
        myDate = new ToolDataSet(context, tv_datetime);
        myDate.setInitialDateTime();

        // Если EDIT то вызываем класс
        if (EDIT) {
            // Downloads the record ITEM_ID so the form can be filled; the request runs off the UI
            // thread and the fields change only in onPostExecute.
            myItemDown = new MyItemDown();
            myItemDown.execute(strUrlDown);
        }

        // Если надо копировать в шаблон название меняем и вызываем сохранение информации что пришло с сервера
        if (COPY_TO_TEMPLATE) {
            // Copy mode downloads the same record, but onPostExecute skips its date, so the copy
            // is saved with the date-time now shown in the form.
            getSupportActionBar().setTitle(getResources().getString(R.string.f_pattern).toString());
            myItemDown = new MyItemDown();
            myItemDown.execute(strUrlDown);
        }

    }

    /**
     * Only delegates to the default behaviour, which closes the activity.
     */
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

        // Убираем клавиатуру
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        // Обрабатываем нажатие кнопок
        switch (item.getItemId()) {
            // The time picker is started before the date picker; what each picker does is handled
            // inside ToolDataSet.
            case R.id.menu_date:
                myDate.setTime();
                myDate.setDate();
                return true;
            case android.R.id.home:
                finish();
                return true;
            // The item is stored before the upload starts, because MyAddItem needs it to disable
            // the button while the request runs.
            case R.id.menu_done:
                menuItemDone = item;
                onDataUpload();
                return true;
            default:
                // Если мы здесь, пользователь совершил какое-то другое действие,
                // так что вызываем реализацию метода в суперклассе
                return super.onOptionsItemSelected(item);
        }
    }

    // Отпралвка и скачивание данных на сервер >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
    public void otTimeSet(View view) {
        myDate.setTime();
        myDate.setDate();
    }

    // Функция отпралвки данных на сервнр, только провека заполнения полей. В противном случае отпралвка >>>>>
    void onDataUpload() {

        // An empty sum stops the save with the same red snackbar that an unparsable sum shows.
        if (etSum.getText().length() == 0) {
            mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.fuel_err_summ_non), R.color.md_red_500, R.color.md_white_1000);
            return;
        } else {
            // Milliseconds are divided by 1000 and truncated to whole seconds before the value is
            // cast to int.
            iDateTime = (int) (myDate.dateAndTime.getTimeInMillis() / 1000);
            iComment = et_comment.getText().toString();
            iMyType = etMySvoe.getText().toString();
            // Double.parseDouble accepts "12.5" but throws on "12,5" or text, and that case stops
            // the save with the same error snackbar.
            try {
                iSumm = Double.parseDouble(etSum.getText().toString());
            } catch (NumberFormatException e) {
                mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.fuel_err_summ_non), R.color.md_red_500, R.color.md_white_1000);
                return;
            }

            // iType is reset as well, because the loop below appends to it.
            myItemType.clear();
            iType = "";

            // Each checkbox maps to a fixed code from 1 to 31 in declaration order. The decode
            // chain in MyItemDown.onPostExecute uses the same numbers, so both places must change
            // together.
            if (cb_other_led.isChecked()) {
                myItemType.add(1);
            }
            if (cb_other_massag.isChecked()) {
                myItemType.add(2);
            }
            if (cb_other_perchat.isChecked()) {
                myItemType.add(3);
            }
            if (cb_other_clock.isChecked()) {
                myItemType.add(4);
            }
            if (cb_other_antena.isChecked()) {
                myItemType.add(5);
            }
            if (cb_other_antir.isChecked()) {
                myItemType.add(6);
            }
            if (cb_other_bita.isChecked()) {
                myItemType.add(7);
            }
            if (cb_other_brelok.isChecked()) {
                myItemType.add(8);
            }
            if (cb_other_ventil.isChecked()) {
                myItemType.add(9);
            }
            if (cb_other_vioreg.isChecked()) {
                myItemType.add(10);
            }
            if (cb_other_gubka.isChecked()) {
                myItemType.add(11);
            }
            if (cb_other_derg.isChecked()) {
                myItemType.add(12);
            }
            if (cb_other_taxi.isChecked()) {
                myItemType.add(13);
            }
            if (cb_other_kamzadvid.isChecked()) {
                myItemType.add(14);
            }
            if (cb_other_kovrik.isChecked()) {
                myItemType.add(15);
            }
            if (cb_other_kompres.isChecked()) {
                myItemType.add(16);
            }
            if (cb_other_manom.isChecked()) {
                myItemType.add(17);
            }
            if (cb_other_instrum.isChecked()) {
                myItemType.add(18);
            }
            if (cb_other_navig.isChecked()) {
                myItemType.add(19);
            }
            if (cb_other_nakle.isChecked()) {
                myItemType.add(20);
            }
            if (cb_other_otchistit.isChecked()) {
                myItemType.add(21);
            }
            if (cb_other_kerher.isChecked()) {
                myItemType.add(22);
            }
            if (cb_other_prokovrik.isChecked()) {
                myItemType.add(23);
            }
            if (cb_other_pjlesos.isChecked()) {
                myItemType.add(24);
            }
            if (cb_other_siszaotugon.isChecked()) {
                myItemType.add(25);
            }
            if (cb_other_troynik.isChecked()) {
                myItemType.add(26);
            }
            if (cb_other_karta.isChecked()) {
                myItemType.add(27);
            }
            if (cb_other_fonar.isChecked()) {
                myItemType.add(28);
            }
            if (cb_other_holneon.isChecked()) {
                myItemType.add(29);
            }
            if (cb_other_shampun.isChecked()) {
                myItemType.add(30);
            }
            if (cb_other_shetka.isChecked()) {
                myItemType.add(31);
            }

            // Joins the codes with a trailing space each: checked codes 1, 5 and 31 give "1 5 31
            // ", which is trimmed below to "1 5 31".
            for (int i = 0; i < myItemType.size(); i++) {
                iType += String.valueOf(myItemType.get(i)) + " ";
            }

            // The last character is cut only when something was added; with no box checked iType
            // stays empty, and substring on "" would throw.
            if (myItemType.size() > 0)
                iType = iType.substring(0, iType.length() - 1);


            //  Событие:   idMyEvent
            idMyEvent = 0;
            // An empty event field leaves 0; any other text is parsed as an integer.
            if (etMyEventId.getText().length() != 0)
                idMyEvent = Integer.parseInt(etMyEventId.getText().toString());

            // A fresh task is created for each save because an AsyncTask instance can only be
            // executed once.
            myAddItem = new MyAddItem();
            myAddItem.execute(strUrl);
        }
    }

    // ======= Скачивание данных с сервера >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
    private class MyItemDown extends AsyncTask<String, String, String> {
        ProgressDialog pd;
        /**
         * The string "null" marks that no response body was read; onPostExecute skips JSON parsing
         * when the marker is still there.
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

        @Override
        protected String doInBackground(String... params) {
            String strUrl = params[0];
            // When offline, no connection is opened at all; the marker "null" is returned and the
            // connection snackbar follows in onPostExecute.
            if (!new ToolPortConnect().isOnline()) {
                goAlterDialog = true;
                return resultToDisplay;
            } else {
                goAlterDialog = false;
            }
            InputStream in = null;
            URL url = null;
            HttpURLConnection urlConnection = null;
            try {

                url = new URL(strUrl);
                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                    Log.d(getString(R.string.MyLog), "url = " + url);
                }

                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setReadTimeout(READ_TIMEOUT);
                urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
                // POST with output enabled, so the encoded parameters go in the request body
                // rather than in the URL.
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                // параметры
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("id_item", "" + ITEM_ID);
                String query = builder.build().getEncodedQuery();

                // The writer and stream are flushed and closed before the response is read, which
                // completes the request body.
                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                // connect is explicit here, although getOutputStream above has already opened the
                // connection; getInputStream then waits for the server's reply.
                urlConnection.connect();
                in = new BufferedInputStream(urlConnection.getInputStream());
            } catch (Exception e) {
                goAlterDialog = true;
                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                    Log.d(getString(R.string.MyLog), "Exception");
                }
            }
            // in stays null after any exception above, so the result keeps the "null" marker and
            // the connection message is shown.
            if (in != null) {
                try {
                    // The whole body is read as one UTF-8 string, so a large response is held in
                    // memory in full.
                    resultToDisplay = org.apache.commons.io.IOUtils.toString(in, "UTF-8");
                    in.close();
                } catch (IOException e) {
                    if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                        Log.d(getString(R.string.MyLog), "IOException");
                    }
                } finally {
                    // closeQuietly runs even after an IOException, so the stream is released
                    // without throwing again.
                    org.apache.commons.io.IOUtils.closeQuietly(in);
                }
            }
            // The connection is released on every path where it was opened, including after an
            // exception.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            return resultToDisplay;
        }

        /**
         * Runs on the UI thread with the string returned by doInBackground, which is the same
         * object as resultToDisplay.
         */
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The connection snackbar is shown before parsing; with the "null" marker nothing else
            // changes on screen.
            if (goAlterDialog)
                new ToolSnackbarLong(context, ll_back, getString(R.string.error_connect_text), R.color.md_lime_500, R.color.text_dark_primary);

            if (pd.isShowing()) {
                pd.cancel();
            }
            if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                Log.d(getString(R.string.MyLog), "resultToDisplay = " + resultToDisplay);
            }
            int otvet = 0;
            // Expects a JSON object with data.error. A value of 0 means failure and message.code
            // is shown; 1 means success and the record is in item. Any other value is only logged.
            if (!resultToDisplay.equals("null")) {
                JSONObject dataJsonObj = null;
                try {
                    dataJsonObj = new JSONObject(result);
                    JSONObject data = dataJsonObj.getJSONObject("data");
                    otvet = data.getInt("error");
                    if (otvet == 0) {
                        JSONObject message = dataJsonObj.getJSONObject("message");
                        ErrorCode = message.getString("code");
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

                        JSONObject myItem = dataJsonObj.getJSONObject("item");

                        // Skipped in copy mode, so the copy keeps the date-time already set by
                        // onCreate.
                        if (!COPY_TO_TEMPLATE) {
                            // Дата время
                            iDateTime = myItem.getInt("iDateTime");
                            // iDateTime is multiplied by a long 1000, so 1,500,000,000 seconds
                            // becomes 1,500,000,000,000 ms without int overflow; the label and
                            // myDate are both set.
                            tv_datetime.setText(DateUtils.formatDateTime(context, iDateTime * (long) 1000, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR));
                            myDate.dateAndTime.setTimeInMillis(iDateTime * (long) 1000);
                            // ====================================================================================================
                        }

                        // ============== хранимые значения =====================
                        iType = myItem.getString("iType");
                        iMyType = myItem.getString("iMyType");
                        iSumm = myItem.getDouble("iSumm");
                        iComment = myItem.getString("iComment");
                        // Событие
                        idMyEvent = myItem.getInt("idMyEvent");
                        // Reloads the event list with the saved event preselected; skipped when
                        // events are hidden in settings, and the saved id is then kept in etMyEventId directly.
                        if (SET_SHOW_EVENT)
                            new ToolEventLoad(context, etMyEventId, pb_event, ll_event_load, sp_event, idMyEvent);
                        else
                            etMyEventId.setText(String.valueOf(idMyEvent));

                        // The double is shown with its decimal part, so a stored 250 appears as
                        // "250.0".
                        etSum.setText(iSumm + "");
                        etMySvoe.setText(iMyType);
                        et_comment.setText(iComment);

                        // Unpacks the saved codes: "1 5 31" becomes [1, 5, 31] and checks the
                        // matching boxes. Boxes are only set, never cleared, and codes outside 1
                        // to 31 are ignored.
                        if (iType.length() != 0) {
                            // Splits on a single space, matching the format onDataUpload builds.
                            // Double spaces or non-numeric parts would make parseInt throw
                            // NumberFormatException, which is not caught here.
                            String[] strParse = iType.split(" ");
                            int[] intArray = new int[strParse.length];
                            for (int j = 0; j < strParse.length; j++) {
                                intArray[j] = Integer.parseInt(strParse[j]);
                            }

                            // Each code checks exactly one box through the same mapping of 1 to 31
                            // used when saving.
                            for (int i = 0; i < intArray.length; i++) {
                                if (intArray[i] == 1)
                                    cb_other_led.setChecked(true);
                                else if (intArray[i] == 2)
                                    cb_other_massag.setChecked(true);
                                else if (intArray[i] == 3)
                                    cb_other_perchat.setChecked(true);
                                else if (intArray[i] == 4)
                                    cb_other_clock.setChecked(true);
                                else if (intArray[i] == 5)
                                    cb_other_antena.setChecked(true);
                                else if (intArray[i] == 6)
                                    cb_other_antir.setChecked(true);
                                else if (intArray[i] == 7)
                                    cb_other_bita.setChecked(true);
                                else if (intArray[i] == 8)
                                    cb_other_brelok.setChecked(true);
                                else if (intArray[i] == 9)
                                    cb_other_ventil.setChecked(true);
                                else if (intArray[i] == 10)
                                    cb_other_vioreg.setChecked(true);
                                else if (intArray[i] == 11)
                                    cb_other_gubka.setChecked(true);
                                else if (intArray[i] == 12)
                                    cb_other_derg.setChecked(true);
                                else if (intArray[i] == 13)
                                    cb_other_taxi.setChecked(true);
                                else if (intArray[i] == 14)
                                    cb_other_kamzadvid.setChecked(true);
                                else if (intArray[i] == 15)
                                    cb_other_kovrik.setChecked(true);
                                else if (intArray[i] == 16)
                                    cb_other_kompres.setChecked(true);
                                else if (intArray[i] == 17)
                                    cb_other_manom.setChecked(true);
                                else if (intArray[i] == 18)
                                    cb_other_instrum.setChecked(true);
                                else if (intArray[i] == 19)
                                    cb_other_navig.setChecked(true);
                                else if (intArray[i] == 20)
                                    cb_other_nakle.setChecked(true);
                                else if (intArray[i] == 21)
                                    cb_other_otchistit.setChecked(true);
                                else if (intArray[i] == 22)
                                    cb_other_kerher.setChecked(true);
                                else if (intArray[i] == 23)
                                    cb_other_prokovrik.setChecked(true);
                                else if (intArray[i] == 24)
                                    cb_other_pjlesos.setChecked(true);
                                else if (intArray[i] == 25)
                                    cb_other_siszaotugon.setChecked(true);
                                else if (intArray[i] == 26)
                                    cb_other_troynik.setChecked(true);
                                else if (intArray[i] == 27)
                                    cb_other_karta.setChecked(true);
                                else if (intArray[i] == 28)
                                    cb_other_fonar.setChecked(true);
                                else if (intArray[i] == 29)
                                    cb_other_holneon.setChecked(true);
                                else if (intArray[i] == 30)
                                    cb_other_shampun.setChecked(true);
                                else if (intArray[i] == 31)
                                    cb_other_shetka.setChecked(true);

                            }
                        }
                    }

                } catch (JSONException e) {
                    // A malformed reply is only logged when LOG_VIEW is on; the user sees no
                    // message.
                    if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                        Log.d(getString(R.string.MyLog), "JSONException");
                    }
                }
            }

            // otvet stays 0 when nothing was parsed, so the log cannot tell a server error apart
            // from a missing reply.
            if (getResources().getBoolean(R.bool.LOG_VIEW))
                Log.d(getString(R.string.MyLog), "otvet = " + otvet);
        }
    }

    // ======== Выгрузка ДОБАВОЧНОЙ ИНФОРМАЦИИ на сервер >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
    private class MyAddItem extends AsyncTask<String, String, String> {
        ProgressDialog pd;
        String resultToDisplay = "null";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The done item stays disabled while the request runs, which blocks a second save
            // until onPostExecute enables it again.
            menuItemDone.setEnabled(false);
            pd = new ProgressDialog(context);
            pd.setTitle(getResources().getString(R.string.f_ogidayte));
            pd.setMessage(getResources().getString(R.string.f_operload));
            pd.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // получаем данные с внешнего ресурса
            String strUrl = params[0];
            // The offline path returns the "null" marker without a request, and onPostExecute
            // still re-enables the done item.
            if (!new ToolPortConnect().isOnline()) {
                goAlterDialog = true;
                return resultToDisplay;
            } else {
                goAlterDialog = false;
            }
            InputStream in = null;
            URL url = null;
            HttpURLConnection urlConnection = null;
            try {
                // Получаем параметы
                // Событие:  idMyEvent
                // Массив  iType
                // Стоимость iSumm
                // Коментарий  iComment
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

                // Создаем новый билдер и строим его параметрами
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("idMyEvent", "" + idMyEvent)
                        .appendQueryParameter("iType", iType)
                        .appendQueryParameter("iMyType", iMyType)
                        .appendQueryParameter("iSumm", iSumm + "")
                        .appendQueryParameter("iComment", iComment)
                        .appendQueryParameter("iDateTime", iDateTime + "");

                // Если редактирование то меняем флаг и передаем ID редактируемой записи,
                // иначе передаем ID машины
                if (COPY_TO_TEMPLATE || !EDIT) {
                    builder.appendQueryParameter("item_id_car_or_id", "" + myCarID);
                    builder.appendQueryParameter("item_edit", "0");
                } else if (EDIT) {
                    builder.appendQueryParameter("item_id_car_or_id", "" + ITEM_ID);
                    builder.appendQueryParameter("item_edit", "1");
                }

                // getEncodedQuery yields the form body without a leading "?", for example
                // "idMyEvent=0&iType=1%205&...".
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
                goAlterDialog = true;
                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                    Log.d(getString(R.string.MyLog), "Exception");
                }
            }
            // in stays null after any exception above, so the result keeps the "null" marker and
            // the connection message is shown.
            if (in != null) {
                try {
                    resultToDisplay = org.apache.commons.io.IOUtils.toString(in, "UTF-8");
                    in.close();
                } catch (IOException e) {
                    if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                        Log.d(getString(R.string.MyLog), "IOException");
                    }
                } finally {
                    org.apache.commons.io.IOUtils.closeQuietly(in);
                }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            return resultToDisplay;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (goAlterDialog)
                new ToolSnackbarLong(context, ll_back, getString(R.string.error_connect_text), R.color.md_lime_500, R.color.text_dark_primary);
            // Re-enabled before the result is parsed, so the user can retry after any failure,
            // including a connection failure.
            menuItemDone.setEnabled(true);

            if (pd.isShowing()) {
                pd.cancel();
            }
            if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                Log.d(getString(R.string.MyLog), "resultToDisplay = " + resultToDisplay);
            }
            int otvet = 0;
            // Same reply layout as the download: data.error is 0 for failure with message.code, or
            // 1 for success.
            if (!resultToDisplay.equals("null")) {
                JSONObject dataJsonObj = null;
                try {
                    dataJsonObj = new JSONObject(result);
                    JSONObject data = dataJsonObj.getJSONObject("data");
                    otvet = data.getInt("error");
                    if (otvet == 0) {
                        JSONObject message = dataJsonObj.getJSONObject("message");
                        ErrorCode = message.getString("code");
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
                        // On success the view scrolls back to the top and focus is cleared, so the
                        // next entry starts at the first field.
                        mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.save_done), R.color.md_green_500, R.color.md_white_1000);
                        // сбрасываем значение скролла
                        sv_body.scrollTo(0, 0);

                        etSum.clearFocus();
                        et_comment.clearFocus();
                        etMySvoe.clearFocus();

                        // After adding a new record or a copy, all 31 boxes and the text fields
                        // are cleared for another entry. In edit mode the saved values stay
                        // visible; the date-time and the event choice are never reset.
                        if (!EDIT) {
                            cb_other_led.setChecked(false);
                            cb_other_massag.setChecked(false);
                            cb_other_perchat.setChecked(false);
                            cb_other_clock.setChecked(false);
                            cb_other_antena.setChecked(false);
                            cb_other_antir.setChecked(false);
                            cb_other_bita.setChecked(false);
                            cb_other_brelok.setChecked(false);
                            cb_other_ventil.setChecked(false);
                            cb_other_vioreg.setChecked(false);
                            cb_other_gubka.setChecked(false);
                            cb_other_derg.setChecked(false);
                            cb_other_taxi.setChecked(false);
                            cb_other_kamzadvid.setChecked(false);
                            cb_other_kovrik.setChecked(false);
                            cb_other_kompres.setChecked(false);
                            cb_other_manom.setChecked(false);
                            cb_other_instrum.setChecked(false);
                            cb_other_navig.setChecked(false);
                            cb_other_nakle.setChecked(false);
                            cb_other_otchistit.setChecked(false);
                            cb_other_kerher.setChecked(false);
                            cb_other_prokovrik.setChecked(false);
                            cb_other_pjlesos.setChecked(false);
                            cb_other_siszaotugon.setChecked(false);
                            cb_other_troynik.setChecked(false);
                            cb_other_karta.setChecked(false);
                            cb_other_fonar.setChecked(false);
                            cb_other_holneon.setChecked(false);
                            cb_other_shampun.setChecked(false);
                            cb_other_shetka.setChecked(false);

                            etSum.setText("");
                            et_comment.setText("");
                            etMySvoe.setText("");
                        }
                    }
                } catch (JSONException e) {
                    if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                        Log.d(getString(R.string.MyLog), "JSONException");
                    }
                }
            }

            // Logs the parsed result code only when LOG_VIEW is on, for both the success and
            // failure paths.
            if (getResources().getBoolean(R.bool.LOG_VIEW))
                Log.d(getString(R.string.MyLog), "otvet = " + otvet);
        }
    }
}
