/*
 * Shows and edits the app's settings: each switch or spinner writes its choice straight to
 * SharedPreferences, and the screen also drives three background jobs. onCreate finds the views,
 * reads the saved account and PRO flags, and attaches listeners before calling loadSettings.
 * loadSettings restores the saved values, lists the saved cars, and starts two tasks: one fetches
 * the notification status from the server, and one fills the fuel-type country spinner from a
 * cache table or the server. The iNotifStatusLoad flag keeps the notification switch from sending
 * requests while a task owns it. The goAlterDialog flag carries a connection failure from a
 * background thread to onPostExecute.
 */
package com.obvenia.ostrovki.stoimost_avto;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Settings extends AppCompatActivity {
    Context context;

    /**
     * 300000 ms is five minutes. All three network tasks apply both timeouts to every request.
     */
    private static final int CONNECT_TIMEOUT = 300000; // Таймаут соединения, мс
    private static final int READ_TIMEOUT = 300000; // Таймаут чтения, мс

    /**
     * One editor is created in onCreate and reused by every listener. Each change is saved at once
     * with apply(), so nothing has to be saved when the screen closes.
     */
    private SharedPreferences mSettings;
    SharedPreferences.Editor editor;

    /**
     * ll_back is the view passed to every snackbar. ll_double_export stays hidden until
     * loadSettings finds at least one car.
     */
    LinearLayout ll_back, ll_double_export;
    ProgressBar pb_set_cache, pb_load_notif, pb_fuel_type_desc;

    Switch sw_pr, sw_show_pro, sw_show_pr, sw_show_qr_fuel, sw_show_event, sw_show_notif;
    Spinner sp_fuel_type_desc, sp_hot_item;
    TextView tv_u_zap, tv_version;

    Intent intent;

    int myCarID = -1;


    Toolbar toolbar = null;
    Boolean goAlterDialog = false;
    /**
     * GLOBAL_PRO decides whether sw_show_pr may be turned off and whether sw_show_pro is visible.
     * The true defaults of the other flags match the getBoolean defaults in loadSettings.
     */
    Boolean GLOBAL_PRO = false, SHOW_PR_COMPANY = true, SHOW_USER_ICON_PRO = true, SHOW_PR_FOR_USER = true;
    Boolean SHOW_QR_FUEL = true, SHOW_EVENT = true;


    /**
     * Position of the selected entry in sp_hot_item. The default 8 matches the getInt default in
     * loadSettings.
     */
    int HOT_ITEM = 8;

    /**
     * Holds the name_id of every my_auto row. loadSettings fills it and onDoubleDB passes it to
     * BdUpload.
     */
    ArrayList<String> myAllCar = null;
    ToolSnackbar mSnackbar;

    /**
     * Parallel lists: entry i of iCountryName is the text shown in the spinner and entry i of
     * iCountryCode is the code saved for it. MyDownFuelTypeCountry always appends to both
     * together, so one spinner position indexes both lists.
     */
    List<String> iCountryName, iCountryCode;

    String version = "0";

    /**
     * Both endpoints take a form-encoded POST body. strUrlNotifChange is used by both notification
     * tasks, one to read the status and one to change it.
     */
    String
            strUrlDownCountryFuel = ToolVars.SITE_URL + "/php/m/ver-45/toplivo_down_fueltype_country", //загрузка типов топлива

            strUrlNotifChange = ToolVars.SITE_URL + "/php/m/ver-45/user_notif_change"; //вкл/выкл уведомления для пользователя

    /**
     * Code of the fuel-type country. It is sent as mylang when the list is fetched and is used to
     * preselect the spinner; onCreate replaces it with the saved value or the device country.
     */
    String iFuelTypeLang = "RU";

    /**
     * 1 means notifications on and 0 means off. The switch listener sets it before a change
     * request, and each notification task's onPostExecute sets it again to match the switch.
     */
    int iNotifStatus = 0;
    /**
     * Starts true, so switch changes before the first status load finishes send nothing. Each
     * notification task sets it in onPreExecute and clears it as its last step, so its own
     * setChecked calls never start another request.
     */
    Boolean iNotifStatusLoad = true;

    /**
     * User id from preferences, 0 when missing. Both notification requests send it.
     */
    int myId = 0;




    //Создание Активити
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);


        // The lists exist before any task starts, so MyDownFuelTypeCountry.onPreExecute can clear
        // them.
        iCountryName = new ArrayList<>();
        iCountryCode = new ArrayList<>();

        intent = getIntent();

        //Подключаем SharedPreferences, загружаем настройки
        mSettings = getSharedPreferences(getString(R.string.APP_PREFERENCES), Context.MODE_PRIVATE);
        editor = mSettings.edit();

        // Each of these reads falls back to 0 or false when the key has never been written.
        myCarID = mSettings.getInt(getString(R.string.APP_PREFERENCES_GLOBAL_ID_CAR), 0);
        GLOBAL_PRO = mSettings.getBoolean(getString(R.string.APP_PREFERENCES_GLOBAL_PRO), false);
        myId = mSettings.getInt(getString(R.string.APP_PREFERENCES_GLOBAL_ID), 0);


        ll_back = (LinearLayout)findViewById(R.id.ll_back);
        ll_double_export = (LinearLayout)findViewById(R.id.ll_double_export);

        //Получаем язык
        iFuelTypeLang = mSettings.getString(getString(R.string.DEFAULT_FUEL_TYPE_LANG), "UN");
        // "UN" is the default that means nothing has been saved yet, and the device country is
        // used instead; for example, locale ru_RU gives "RU". This fallback is not written back
        // here; the fuel spinner listener is what saves the key.
        if(iFuelTypeLang.equals("UN")){
            //если настройки языка нет, берем язык по умолчнию
            iFuelTypeLang = Locale.getDefault().getCountry().toUpperCase().toString();

            if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d("MyLogs", "iFuelTypeLang = " + iFuelTypeLang);
        }


        //установка тулбара и экшен бара
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The home arrow is handled in onOptionsItemSelected, which closes the screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setBackgroundColor(0xFF2196F3);
        getSupportActionBar().setHomeButtonEnabled(true);




        context = this;

        // The version label is a fixed string set here; it is not read from the package.
        version = "v 3.4";
        tv_version = (TextView)findViewById(R.id.tv_version);
        tv_version.setText(version);


        myAllCar = new ArrayList<>();


        sp_fuel_type_desc = (Spinner) findViewById(R.id.sp_fuel_type_desc);
        pb_fuel_type_desc = (ProgressBar)findViewById(R.id.pb_fuel_type_desc);

        sw_pr = (Switch)findViewById(R.id.sw_pr);
        sw_show_pro = (Switch)findViewById(R.id.sw_show_pro);
        sw_show_pr = (Switch)findViewById(R.id.sw_show_pr);
        sw_show_notif = (Switch) findViewById(R.id.sw_show_notif);
        pb_load_notif = (ProgressBar)findViewById(R.id.pb_load_notif);

        pb_set_cache = (ProgressBar)findViewById(R.id.pb_set_cache);

        sw_show_qr_fuel = (Switch)findViewById(R.id.sw_show_qr_fuel);

        sp_hot_item = (Spinner) findViewById(R.id.sp_hot_item);

        sw_show_event = (Switch)findViewById(R.id.sw_show_event);

        tv_u_zap = (TextView)findViewById(R.id.tv_u_zap);


        // The export block starts hidden; loadSettings shows it once my_auto has at least one row.
        ll_double_export.setVisibility(View.GONE);


        // Opens RegistrationUpdate with the PUTEXTRA_USER_UPDATE extra set to true.
        tv_u_zap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d("MyLogs", "Редактировать учетные данные");

                intent = new Intent(context, RegistrationUpdate.class);
                intent.putExtra(getString(R.string.PUTEXTRA_USER_UPDATE), true);
                startActivity(intent);
            }
        });



        // Each switch listener writes its own key as soon as it fires. The listeners are attached
        // before loadSettings, so the setChecked calls there can fire them, which only writes back
        // the value just read.
        sw_show_qr_fuel.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putBoolean(getString(R.string.SETTING_QR_FUEL), isChecked);

                editor.apply();
            }
        });

        sw_pr.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putBoolean(getString(R.string.APP_PREFERENS_SHOW_PR_COMPANY), isChecked);

                editor.apply();
            }
        });

        sw_show_pro.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putBoolean(getString(R.string.APP_PREFERENCES_USER_PRO_VIEW), isChecked);
                editor.apply();
            }
        });

        sw_show_event.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Turning events off also sets both event id keys to 0, saved in the same apply as
                // the flag.
                if(isChecked == false){
                    //нужно обнулить настройки активного события при выкл!!!
                    editor.putInt(getString(R.string.DEFAULT_EVENT_ID), 0);
                    editor.putInt(getString(R.string.DEFAULT_EVENT_ID_STAT), 0);

                }

                editor.putBoolean(getString(R.string.APP_SHOW_EVENT), isChecked);
                editor.apply();
            }
        });

        sw_show_pr.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // With PRO the switch is saved freely. Without PRO it cannot be turned off: the
                // dialog offers ToolPaymentPro and the switch is forced back on. Forcing it on
                // calls this listener again with isChecked true, which saves true.
                if(GLOBAL_PRO){

                    editor.putBoolean(getString(R.string.SETTING_PR_ACTIVE), isChecked);
                    editor.apply();

                }else{

                    if(isChecked == false){
                        //нет премиум версии

                        AlertDialog.Builder adb = new AlertDialog.Builder(context);
                        adb.setTitle(getString(R.string.f_pro_version))
                                .setMessage(getString(R.string.f_pro_text))
                                .setCancelable(false)
                                .setNegativeButton(getString(R.string.f_otmena), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                })
                                .setPositiveButton(getString(R.string.f_priobresti), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                        Intent intent = new Intent(context, ToolPaymentPro.class);
                                        startActivity(intent);
                                    }
                                });

                        AlertDialog alertDialog = adb.create();
                        alertDialog.show();

                        sw_show_pr.setChecked(true);

                    }else{

                        // The switch is already on at this point, so setChecked(true) changes
                        // nothing and does not call the listener again.
                        sw_show_pr.setChecked(true);

                        editor.putBoolean(getString(R.string.SETTING_PR_ACTIVE), isChecked);
                        editor.apply();

                    }
                }
            }
        });

        sw_show_notif.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if(iNotifStatusLoad){
                    //пока грузим статус, запрос к серверу не отсылаем
                    if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d("MyLogs", "-> загрузка статуса, не обновляем");

                }else{

                    if(isChecked) {
                        //добавить уведомление
                        if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d("MyLogs", "-> запуск");

                        // This value is read by TaskLoadUserNotifChange when it builds the request
                        // body.
                        iNotifStatus = 1;

                    }else{
                        //удалить уведомление
                        if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d("MyLogs", "-> остановка");

                        iNotifStatus = 0;
                    }


                    // The task turns the switch off until the server answers, and moves it back if
                    // the server does not confirm the change.
                    new TaskLoadUserNotifChange().execute();
                }

            }
        });

        //обрабатываем выбор в спинере
        sp_hot_item.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {

                // The position is saved as a plain int, and loadSettings restores it with
                // setSelection.
                HOT_ITEM = selectedItemPosition;

                editor.putInt(getString(R.string.SETTING_HOT_ITEM), HOT_ITEM);
                editor.apply();
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        //обрабатываем выбор типа в списке
        sp_fuel_type_desc.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {
                //выбор страны типа топлива

                iFuelTypeLang = iCountryCode.get(selectedItemPosition);

                editor.putString(getString(R.string.DEFAULT_FUEL_TYPE_LANG), iFuelTypeLang);
                editor.apply();
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });



        // Runs last, after every listener is attached, so restored values go through the same
        // handlers.
        loadSettings();
    }

    //загружаем сохранённые настройки
    void loadSettings(){

        // Started first. Its onPreExecute runs at once on the UI thread and turns the notification
        // switch off until the status arrives.
        new TaskLoadUserNotif().execute();


        // Each flag defaults to true when its key has never been saved.
        SHOW_PR_COMPANY = mSettings.getBoolean(getString(R.string.APP_PREFERENS_SHOW_PR_COMPANY), true);
        SHOW_USER_ICON_PRO = mSettings.getBoolean(getString(R.string.APP_PREFERENCES_USER_PRO_VIEW), true);
        SHOW_PR_FOR_USER = mSettings.getBoolean(getString(R.string.SETTING_PR_ACTIVE), true);

        SHOW_QR_FUEL = mSettings.getBoolean(getString(R.string.SETTING_QR_FUEL), true);
        SHOW_EVENT = mSettings.getBoolean(getString(R.string.APP_SHOW_EVENT), true);


        HOT_ITEM = mSettings.getInt(getString(R.string.SETTING_HOT_ITEM), 8);
        // setSelection fires the sp_hot_item listener, which saves the same position again.
        sp_hot_item.setSelection(HOT_ITEM);


        sw_pr.setChecked(SHOW_PR_COMPANY);
        sw_show_pro.setChecked(SHOW_USER_ICON_PRO);
        sw_show_pr.setChecked(SHOW_PR_FOR_USER);

        sw_show_qr_fuel.setChecked(SHOW_QR_FUEL);

        sw_show_event.setChecked(SHOW_EVENT);



        //показываем или скрываем опции для премиум версии
        if(GLOBAL_PRO){
            // The user-PRO icon switch is shown only to PRO users.
            sw_show_pro.setVisibility(View.VISIBLE);
        }else{
            sw_show_pro.setVisibility(View.GONE);
        }


        //получим список всех машин
        OldDBHelperAuto binder = new OldDBHelperAuto(this);
        // Reads the name_id column of every my_auto row. With zero rows the else branch empties
        // the list.
        SQLiteDatabase db = binder.getWritableDatabase();
        Cursor p_cursor = db.query("my_auto", null, null, null, null, null, null);
        if (p_cursor.moveToFirst()) {
            int nameIdIndex = p_cursor.getColumnIndex("name_id");

            do {
                String sName = p_cursor.getString(nameIdIndex);

                //добавляем машину в список
                myAllCar.add(sName);

            } while (p_cursor.moveToNext());
        } else {
            myAllCar.clear();
        }
        // The cursor and helper are closed before the export block is shown and the fuel task
        // starts.
        p_cursor.close();
        binder.close();


        //отображаем блок экспорта, если есть хотя бы одна машина
        if(!myAllCar.isEmpty()){
            ll_double_export.setVisibility(View.VISIBLE);
        }else{
            ll_double_export.setVisibility(View.GONE);
        }

        // AsyncTask.execute runs tasks one after another on a single background thread, so this
        // fetch starts after the notification status request finishes.
        new MyDownFuelTypeCountry().execute();
    }



    //Нажатие на Кнопка Назад.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home arrow is handled; every other item goes to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items, so the toolbar shows no menu items besides the
        // home arrow.
        return true;
    }



    /**
     * Sends the switch state in iNotifStatus for myId to the server. doInBackground returns 1 only
     * when data.error is 1, and 0 when offline, when the connection fails, or when the body is
     * unreadable or malformed.
     */
    private class TaskLoadUserNotifChange extends AsyncTask<String, String, Integer> {
        /**
         * "null" marks that no body was read. A body that is the text null is handled the same
         * way.
         */
        String resultToDisplay = "null";


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            //выкл переключатель, включаем индикатор загрузки
            iNotifStatusLoad = true;

            sw_show_notif.setEnabled(false);
            pb_load_notif.setVisibility(View.VISIBLE);
        }

        @Override
        protected Integer doInBackground(String... sParam) {
            InputStream in = null;
            HttpURLConnection conn = null;
            int otvet = 0;
            int result = 0;

            String str_url = strUrlNotifChange;

            ToolPortConnect checkInet = new ToolPortConnect();
            // When offline, the task returns 0 before opening a connection. goAlterDialog makes
            // onPostExecute pass error_connect_text to ToolSnackbarLong.
            if(!checkInet.isOnline()){
                //нет интернета
                goAlterDialog = true;
                return 0;
            }else goAlterDialog = false;



            try {
                //устанавливаем соединение
                URL url = new URL(str_url);
                if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "url = " + url);
                conn = (HttpURLConnection) url.openConnection();

                conn.setReadTimeout(READ_TIMEOUT);
                conn.setConnectTimeout(CONNECT_TIMEOUT);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // For example, myId 42 with iNotifStatus 1 gives the body
                // "userId=42&userNotifChange=1".
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("userId", "" + myId)
                        .appendQueryParameter("userNotifChange",  "" + iNotifStatus);
                String query = builder.build().getEncodedQuery();


                // Getting the output stream opens the connection itself, so the later connect()
                // call has no further effect.
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();


                conn.connect();


                in = new BufferedInputStream(conn.getInputStream());

            } catch (Exception e){
                // Any exception while connecting or sending sets goAlterDialog; `in` stays null,
                // so the body is skipped and the result stays 0.
                goAlterDialog = true;
                if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "Exception");
            }


            // A failure while reading the body is only logged. resultToDisplay stays "null", so
            // the result is 0 without the connection message.
            if(in != null) {
                try {
                    resultToDisplay = IOUtils.toString(in, "UTF-8");

                } catch (IOException e) {
                    if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "IOException");
                } finally {
                    IOUtils.closeQuietly(in);
                }
            }
            if(conn != null) conn.disconnect();



            if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "resultToDisplay = " + resultToDisplay);

            if (!resultToDisplay.equals("null")) {
                try {

                    JSONObject jsonMain = null;


                    // The expected body is {"data":{"error":N}}. Non-JSON text or a missing key
                    // throws JSONException, which is caught and leaves the result at 0.
                    jsonMain = new JSONObject(resultToDisplay);


                    JSONObject m;
                    m = jsonMain.getJSONObject("data");


                    otvet = m.getInt("error");
                    //успешным считается только ответ 1
                    if (otvet == 1) {
                        result = 1;
                    }

                } catch (JSONException e) {
                    otvet = 0;
                    if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "JSONException");
                }
            }

            if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "otvet = " + otvet);


            return result;
        }

        @Override
        protected void onPostExecute(Integer otvet) {
            super.onPostExecute(otvet);

            //если нет интернета, выводим сообщение
            if(goAlterDialog) {
                new ToolSnackbarLong(context, ll_back, getString(R.string.error_connect_text), R.color.md_lime_500, R.color.text_dark_primary);

            }

            // A result of 0 moves the switch back to the state it had before the request. For
            // example, the user turns it on (iNotifStatus 1) and the server fails, so the switch
            // goes off and iNotifStatus becomes 0. On result 1 neither branch runs and the switch
            // stays where the user put it.
            if(otvet==0 && iNotifStatus==1){
                //отмечаем выкл стутус
                sw_show_notif.setChecked(false);

                iNotifStatus = 0;

            }else if(otvet==0 && iNotifStatus==0){
                //отмечаем вкл статус
                sw_show_notif.setChecked(true);

                iNotifStatus = 1;
            }


            //гасим индикатор загрузки, включаем переключатель
            sw_show_notif.setEnabled(true);
            pb_load_notif.setVisibility(View.GONE);

            // Cleared last, after the setChecked calls above, so the listener skips them instead
            // of sending another request.
            iNotifStatusLoad = false;
        }
    }


    /**
     * Reads the saved notification state for myId from the same endpoint. doInBackground returns
     * item.userNotif when data.error is 1, and 0 on every other path.
     */
    private class TaskLoadUserNotif extends AsyncTask<String, String, Integer> {
        String resultToDisplay = "null";


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            //выкл переключатель, включаем индикатор загрузки
            iNotifStatusLoad = true;

            sw_show_notif.setEnabled(false);
            pb_load_notif.setVisibility(View.VISIBLE);
        }

        @Override
        protected Integer doInBackground(String... sParam) {
            InputStream in = null;
            HttpURLConnection conn = null;
            int otvet = 0;

            int userNotifStatus = 0;

            String str_url = strUrlNotifChange;

            ToolPortConnect checkInet = new ToolPortConnect();
            if(!checkInet.isOnline()){
                //нет интернета
                goAlterDialog = true;
                return 0;
            }else goAlterDialog = false;



            try {
                //устанавливаем соединение
                URL url = new URL(str_url);
                if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "url = " + url);
                conn = (HttpURLConnection) url.openConnection();

                conn.setReadTimeout(READ_TIMEOUT);
                conn.setConnectTimeout(CONNECT_TIMEOUT);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // The user id is sent under the key userNotifStatus; for example, myId 42 gives
                // "userNotifStatus=42".
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("userNotifStatus", "" + myId);
                String query = builder.build().getEncodedQuery();


                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();


                conn.connect();


                in = new BufferedInputStream(conn.getInputStream());

            } catch (Exception e){
                goAlterDialog = true;
                if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "Exception");
            }


            if(in != null) {
                try {
                    resultToDisplay = IOUtils.toString(in, "UTF-8");

                } catch (IOException e) {
                    if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "IOException");
                } finally {
                    IOUtils.closeQuietly(in);
                }
            }
            if(conn != null) conn.disconnect();



            if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "resultToDisplay = " + resultToDisplay);

            if (!resultToDisplay.equals("null")) {
                try {

                    JSONObject jsonMain = null;
                    JSONObject jsonItem = null;


                    jsonMain = new JSONObject(resultToDisplay);


                    JSONObject m;
                    m = jsonMain.getJSONObject("data");


                    // The status is read from a top-level "item" that sits next to "data", as in
                    // {"data":{"error":1},"item":{"userNotif":1}}.
                    otvet = m.getInt("error");
                    if (otvet == 1) {

                        jsonItem = jsonMain.getJSONObject("item");
                        userNotifStatus = jsonItem.getInt("userNotif");

                    }

                } catch (JSONException e) {
                    if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "JSONException");
                }
            }

            if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "otvet = " + otvet);


            // Every failure path returns 0, so a failed load shows the switch as off.
            return userNotifStatus;
        }

        @Override
        protected void onPostExecute(Integer otvet) {
            super.onPostExecute(otvet);

            //если нет интернета, выводим сообщение
            if(goAlterDialog) {
                new ToolSnackbarLong(context, ll_back, getString(R.string.error_connect_text), R.color.md_lime_500, R.color.text_dark_primary);

            }

            // Any nonzero status, such as 2, turns the switch on and sets iNotifStatus to 1. The
            // listener fires on setChecked but sends nothing, because iNotifStatusLoad is still
            // true.
            if(otvet==0) {
                //отмечаем выкл стутус
                sw_show_notif.setChecked(false);

                iNotifStatus = 0;

            }else{
                //отмечаем вкл статус
                sw_show_notif.setChecked(true);

                iNotifStatus = 1;
            }


            //гасим индикатор загрузки, включаем переключатель
            sw_show_notif.setEnabled(true);
            pb_load_notif.setVisibility(View.GONE);


            iNotifStatusLoad = false;
        }
    }

    /**
     * Fills the parallel country lists from table cache_fuel_country, sorted by fdesc. Only when
     * that table is empty does it ask the server with mylang and store each returned item back in
     * the table. doInBackground returns the number of entries added.
     */
    private class MyDownFuelTypeCountry extends AsyncTask<String, String, Integer> {
        String resultToDisplay = "null";


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            //обнуляем данные, выключаем спиннер, включаем индикатор загрузки
            sp_fuel_type_desc.setEnabled(false);
            pb_fuel_type_desc.setVisibility(View.VISIBLE);

            // The lists are cleared on the UI thread before the background fill, so running the
            // task again does not add duplicates.
            iCountryCode.clear();
            iCountryName.clear();
        }

        @Override
        protected Integer doInBackground(String... sParam) {
            InputStream in = null;
            HttpURLConnection conn = null;
            int otvet = 0;
            int k = 0;

            String str_url = strUrlDownCountryFuel;

            DBHelperCache dbHelperCache = new DBHelperCache(context);
            SQLiteDatabase db_cache = dbHelperCache.getWritableDatabase();

            Cursor p_cursor_cache_fuel_type = db_cache.query("cache_fuel_country", null, null, null, null, null, "fdesc");

            // A cache hit needs no network, and the server is not asked even if iFuelTypeLang has
            // changed since the cache was filled.
            if(p_cursor_cache_fuel_type.moveToFirst()){
                //берем данные из кэша

                if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d("MyLogs", "fuelTypeCache: Взяли из кэша");

                int fname = p_cursor_cache_fuel_type.getColumnIndex("fname");
                int fdesc = p_cursor_cache_fuel_type.getColumnIndex("fdesc");

                do{
                    String sfname =  p_cursor_cache_fuel_type.getString(fname);
                    String sfdesc =  p_cursor_cache_fuel_type.getString(fdesc);


                    //добавляем данные на спинер
                    iCountryName.add(sfdesc);
                    iCountryCode.add(sfname);
                    k++;


                } while(p_cursor_cache_fuel_type.moveToNext());


            }else{
                //берем данные из сети

                if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d("MyLogs", "fuelTypeCache: Записей нет");

                if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d("MyLogs", "fuelTypeCache: Грузим с сервака");


                //очищаем таблицу кэша
                db_cache.delete("cache_fuel_country", null, null);


                ToolPortConnect checkInet = new ToolPortConnect();
                if(!checkInet.isOnline()){
                    //нет интернета
                    goAlterDialog = true;
                    // Closes the cursor and database here because this early return skips the
                    // closing calls at the end.
                    p_cursor_cache_fuel_type.close();
                    db_cache.close();
                    return 0;
                }else goAlterDialog = false;



                try {
                    //устанавливаем соединение
                    URL url = new URL(str_url);
                    if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "url = " + url);
                    conn = (HttpURLConnection) url.openConnection();

                    conn.setReadTimeout(READ_TIMEOUT);
                    conn.setConnectTimeout(CONNECT_TIMEOUT);
                    conn.setRequestMethod("POST");
                    conn.setDoInput(true);
                    conn.setDoOutput(true);

                    // For example, iFuelTypeLang "RU" gives the body "mylang=RU".
                    Uri.Builder builder = new Uri.Builder()
                            .appendQueryParameter("mylang", "" + iFuelTypeLang);
                    String query = builder.build().getEncodedQuery();


                    OutputStream os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    writer.write(query);
                    writer.flush();
                    writer.close();
                    os.close();


                    conn.connect();


                    in = new BufferedInputStream(conn.getInputStream());

                } catch (Exception e){
                    // Unlike the notification tasks, a failed connection here does not set
                    // goAlterDialog; only the offline check does.
                    if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "Exception");
                }


                if(in != null) {
                    try {
                        resultToDisplay = IOUtils.toString(in, "UTF-8");

                    } catch (IOException e) {
                        if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "IOException");
                    } finally {
                        IOUtils.closeQuietly(in);
                    }
                }
                if(conn != null) conn.disconnect();



                if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "resultToDisplay = " + resultToDisplay);

                if (!resultToDisplay.equals("null")) {
                    try {

                        JSONObject jsonMain = null;
                        JSONArray jsonArray = null;
                        JSONObject jsonItem = null;


                        jsonMain = new JSONObject(resultToDisplay);


                        JSONObject m;
                        m = jsonMain.getJSONObject("data");


                        otvet = m.getInt("error");
                        // The expected body is
                        // {"data":{"error":1},"item":[{"fname":…,"fdesc":…},…]}. Server entries
                        // keep the response order, while cached ones come back sorted by fdesc.
                        if (otvet == 0) {

                            jsonMain.getJSONObject("message");

                        } else if (otvet == 1) {

                            jsonArray = jsonMain.getJSONArray("item");

                            // One ContentValues is reused for every row and cleared after each
                            // insert.
                            ContentValues cv = new ContentValues();
                            int i;
                            for (i = 0; i < jsonArray.length(); i++) {
                                jsonItem = jsonArray.getJSONObject(i);

                                String sfname = jsonItem.getString("fname");
                                String sfdesc = jsonItem.getString("fdesc");


                                //добавляем данные на спинер
                                iCountryCode.add(sfname);
                                iCountryName.add(sfdesc);

                                //обновляем базу
                                cv.put("fname", sfname);
                                cv.put("fdesc", sfdesc);
                                // If a later item throws JSONException, the rows already inserted
                                // stay in the table and the lists, and k counts them.
                                db_cache.insert("cache_fuel_country", null, cv);
                                cv.clear();


                                k++;

                            }
                        }

                    } catch (JSONException e) {
                        if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "JSONException");
                    }


                }

                if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "otvet = " + otvet);
            }

            // Both the cache path and the server path end here, so the cursor and database are
            // closed once.
            p_cursor_cache_fuel_type.close();
            db_cache.close();


            // k is 0 when offline, when the server reports an error, or when no items arrive.
            return k;
        }

        @Override
        protected void onPostExecute(Integer otvet) {
            super.onPostExecute(otvet);


            //если что то загрузилось добавляем элементы в спинер гасим индикатор, выключаем спинер
            if(otvet > 0){
                //добавляем данные на спинер

                // адаптер
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, iCountryName);
                sp_fuel_type_desc.setAdapter(adapter);
                sp_fuel_type_desc.setEnabled(true);

            }else{
                //ничего не забрали, просто гасим спинер
                sp_fuel_type_desc.setEnabled(false);
            }

            pb_fuel_type_desc.setVisibility(View.GONE);

            //устанавливаем текущую позицию
            sp_fuel_type_desc.setSelection(iCountryCode.indexOf(iFuelTypeLang));
        }
    }


    //очистка кэша
    class MyCacheClear extends AsyncTask<Void, Void, Long> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();


            pb_set_cache.setVisibility(View.VISIBLE);
        }

        @Override
        protected Long doInBackground(Void... sParam) {

            //очищаем файлы кэша
            long cacheSize = 0;
            // The folder /CarAccount/cache under external storage is created if missing, so
            // listFiles has a directory to read.
            File dir = new File(Environment.getExternalStorageDirectory(), "/CarAccount/cache");
            if (!dir.exists()) {
                dir.mkdirs();
            }

            File[] files = dir.listFiles();
            if(files != null) {
                // Only plain files are counted and deleted; subfolders are left alone. Each file's
                // length is added before delete is called, whatever delete returns.
                for (File f : files) {
                    if (f.isFile()) {
                        cacheSize = cacheSize + f.length();
                        f.delete();
                    }
                }
            }


            //очищаем кэш из базы
            DBHelperCache dbHelperCache = new DBHelperCache(context);
            SQLiteDatabase db_cache = dbHelperCache.getWritableDatabase();
            db_cache.delete("cache_fuel_type", null, null);
            db_cache.delete("cache_car_brand", null, null);
            // Emptying cache_fuel_country makes the next MyDownFuelTypeCountry run fetch the list
            // from the server.
            db_cache.delete("cache_fuel_country", null, null);

            db_cache.close();


            // Adds 4097 three times, 12291 in total, so an empty folder still reports 12291 bytes.
            return cacheSize + 4097 + 4097 + 4097;
        }

        @Override
        protected void onPostExecute(Long otvet) {
            super.onPostExecute(otvet);

            if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d("MyLogs", "Размер кэша = " + otvet);

            pb_set_cache.setVisibility(View.GONE);

            String sizeUnit = "B";
            double sizeValue = 0;

            // Values up to 1024 bytes leave sizeValue at 0. For example, 12291 gives 12291 / 1024 =
            // 12.003 → "12.00KB", and 2097152 gives "2.00MB".
            if(otvet > 1024 && otvet <= 1024 * 1024){
                sizeValue = otvet / 1024.0; //расчитываем
                sizeUnit = "KB";
            }else if(otvet > 1024 * 1024){
                sizeValue = otvet / (1024.0 * 1024); //расчитываем
                sizeUnit = "MB";
            }


            // BigDecimal rounds half up to two places. For example, 1500000 bytes gives 1500000 /
            // 1048576 = 1.4305, shown as "1.43MB" followed by the cache_size text.
            String item = new BigDecimal(sizeValue).setScale(2, BigDecimal.ROUND_HALF_UP) + sizeUnit +" " + getString(R.string.cache_size);

            // The ToolSnackbar created with the message is kept in mSnackbar.
            mSnackbar = new ToolSnackbar(context, ll_back, item, R.color.md_green_500, R.color.md_white_1000);

        }

    }

    /**
     * Takes the clicked View, the signature an XML onClick binding requires, and starts
     * MyCacheClear.
     */
    public void onCacheClear(View view) {

        new MyCacheClear().execute();

    }

    /**
     * Opens BdUpload with DB_LOAD_CAR_COUNT set to 1 and the list of car names filled by
     * loadSettings.
     */
    public void onDoubleDB(View view) {

        Intent intent = new Intent(getBaseContext(), BdUpload.class);

        intent.putExtra(getString(R.string.DB_LOAD_CAR_COUNT), 1);

        intent.putStringArrayListExtra(getString(R.string.DB_LOAD_CAR_ALL), myAllCar);

        startActivity(intent);

    }


}
