/*
 * Lets the user add a new vehicle or edit an existing one: a name, a starting odometer, a brand
 * chosen from a spinner, and up to four tank kinds, each with its own volume. The form values are
 * then posted to a server. onCreate reads the launch extras, wires the four switches and starts
 * MyDownCarMark. That task fills the brand lists from a local SQLite cache, or from the server
 * when the cache is empty. In edit mode its onPostExecute then starts MyDownCarParametr, which
 * fills the form from the stored car. The done menu item runs onDataUpload, which validates input
 * into the activity fields before MyAddAuto posts them. All three tasks share those fields,
 * including goAlterDialog.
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
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;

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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form state lives in plain fields rather than in a model object. The UI listeners, onDataUpload
 * and the three AsyncTask classes all read and write those same fields, so a value set in one
 * place is what the next step sends or shows.
 */
public class AutoAdd extends AppCompatActivity {

    // =================================================================================================
    // ======== Даунлоад ===============================================================================
    // =================================================================================================

    // ПОЛОЖЕНИЕ ТАЙМЕРОВ
    private static final int CONNECT_TIMEOUT = 1000 * 60 * 5;         //ТАЙМ АУТ ПОДКЛЮЧЕНИЯ
    /**
     * Both timeouts are 1000 * 60 * 5 = 300000 ms, which is five minutes. Every one of the three
     * requests uses the same pair.
     */
    private static final int READ_TIMEOUT = 1000 * 60 * 5;            //ТАЙМ АУТ СОЕДИНЕНИЯ
    private static final String KEY_TITLE = "title";

    // =================================================================================================
    // ======== Объявление переменных ==================================================================
    // =================================================================================================
    MyDownCarMark myDownCarMark;
    /**
     * Each task field is replaced by a fresh instance before every run, because an AsyncTask
     * instance can be executed only once.
     */
    MyAddAuto myAddAuto;
    MyDownCarParametr myCarParam;

    /**
     * iCarBrand and iCarBrandId are parallel lists: index i holds a brand's display name and its
     * numeric id. They must always grow together. The spinner adapter shows iCarBrand, so spinner
     * position i maps to iCarBrandId.get(i).
     */
    List<String> iCarBrand;
    List<Integer> iCarBrandId;

    //LAYOUT
    RelativeLayout rl_progress, ll_back;
    LinearLayout ll_last_odom, ll_benz, ll_diz, ll_gaz, ll_akk;
    ProgressBar pb_fuel_type_desc2;

    //ПЕРЕМЕННЫЕ
    EditText et_name, et_natchodom, etVolume1, etVolume2, etVolume3, etVolume4, et_lastodom;
    Spinner spiner_car_marka;
    Switch switchBenz, switchDiz, switchGaz, switchAkk;
    ScrollView sv_body;

    //ПОРТ
    private SharedPreferences mSettings;
    SharedPreferences.Editor editor;

    /**
     * Set from the launch intent in onCreate; when this flag is true, a different theme is applied
     * before the layout is inflated.
     */
    Boolean MY_ERST_AUTO = false;
    /**
     * Id of the car being edited; it defaults to 0 when the extra is absent and is copied into
     * myId in edit mode.
     */
    int MY_CAR_ID = 0;
    /**
     * Switches the whole screen between adding (insert) and editing (update). It controls the
     * last-odometer row, the title, the tableAction value and whether car parameters are
     * downloaded.
     */
    Boolean MY_CAR_EDIT = false;

    //ТОЛБАР
    Toolbar toolbar = null;

    //КОНТЕКСТ
    Context context;

    //SNACKBAR
    ToolSnackbar mSnackbar;

    // КОД ОШИБКИ
    String ErrorCode = "";

    // ИНТЕНТ
    Intent intent;

    // МЕНУ
    MenuItem menuItemDone ;

    // =================================================================================================
    // ======== СТРОКИ СОЕДИНЕНИЯ ======================================================================
    // =================================================================================================

    //---добавление авто
    String strUrl = ToolVars.SITE_URL + "/php/m/ver-45/autoadd";
    //---марки авто
    String strUrlDownMark = ToolVars.SITE_URL + "/php/m/ver-45/download_car_marka";
    //---параметры авто
    String strUrlDownCarParametr = ToolVars.SITE_URL + "/php/m/ver-45/download_car_param";

    // =================================================================================================
    // ======== ВХОДНЫЕ ПАРАМРТЫ ======================================================================
    // =================================================================================================
    int myId = 0;
    /**
     * Every value below is sent by MyAddAuto as a form parameter. myCarModel stays 1, because no
     * code in this class changes it.
     */
    String myCarName = "";
    double myCarOdometr = 0;
    /**
     * Default brand id that is preselected when adding, provided that id appears in the loaded
     * brand list.
     */
    int myCarMark = 103;
    int myCarModel = 1;
    double myCarOdometrFirst = 0;
    /**
     * The tank flags are 0 or 1. They are set by the switch listeners, and in edit mode also by
     * the downloaded parameters.
     */
    int myCarTank1 = 0;
    int myCarTank2 = 0;
    int myCarTank3 = 0;
    int myCarTank4 = 0;
    /**
     * Volumes are parsed from the text fields only for enabled tanks. Turning a switch off resets
     * its volume to 0.0, so a hidden tank always sends 0.0.
     */
    double myCarVolume1 = 0;
    double myCarVolume2 = 0;
    double myCarVolume3 = 0;
    double myCarVolume4 = 0;

    // =================================================================================================
    // ======== ДРУГОЕ =================================================================================
    // =================================================================================================
    Boolean goAlterDialog = false;

    /**
     * Assigned in onDataUpload just before posting, and sent as car_insert_type.
     */
    int tableAction = 0; // 0 -- insert 1 -- Update
    /**
     * Read from input only in edit mode; when adding, it stays 0.0 but is still posted.
     */
    double myCarOdomLast = 0.0;

    // =================================================================================================
    // ======== ПЕРЕГРУЗКА =============================================================================
    // =================================================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The intent extras are read before setTheme, because the theme choice depends on
        // MY_ERST_AUTO and has to be applied before setContentView.
        super.onCreate(savedInstanceState);

        //ИНТЕНТ
        intent = getIntent();

        //КОНТЕКСТ
        context = this;

        //НАСТРОЙКИ ПОРТА
        mSettings = getSharedPreferences(getString(R.string.APP_PREFERENCES), Context.MODE_PRIVATE);
        editor = mSettings.edit();

        iCarBrand = new ArrayList<>();
        iCarBrandId = new ArrayList<>();

        // ПОЛУЧЕНИЕ ПАРАМЕТРОВ ИЗ ИНТЕНТА
        if (intent != null) {
            //РИМ ВПЕРВЫЕ?
            MY_ERST_AUTO = intent.getBooleanExtra(getString(R.string.APP_PREFERENCES_ERST_AUTO), false);
            //ИД ТЕКУЩЕГО АВТО
            MY_CAR_ID = intent.getIntExtra(getString(R.string.APP_CAR_USER_CAR_ID), 0);
            //РИМ  РЕДАКТИРОВАНИЕ ?
            MY_CAR_EDIT = intent.getBooleanExtra(getString(R.string.APP_CAR_USER_CAR_EDIT), false);
            //ЛОГ
            if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                // Logging throughout this class only runs when the LOG_VIEW boolean resource is
                // true.
                Log.d(getString(R.string.MyLog), "MY_CAR_EDIT = " + MY_CAR_EDIT + "  MY_CAR_ID = " + MY_CAR_ID);
            }
        }
        // ПРОВЕРКА НА ТЕМУ
        if (MY_ERST_AUTO) {
            // setTheme only affects views inflated afterwards, which is why this call comes before
            // setContentView.
            setTheme(R.style.ThemeMyBlueStat);
        }
        // УСТАНОВКА ЛЭЯУТА
        setContentView(R.layout.add_auto);
        //ТОЛБАР
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar only after setSupportActionBar has been called
        // on the line above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // 0xff2196f3 is an ARGB value: the ff alpha byte makes it fully opaque.
        toolbar.setBackgroundColor(0xff2196f3);
        getSupportActionBar().setHomeButtonEnabled(true);


        ll_last_odom = (LinearLayout) findViewById(R.id.ll_last_odom);
        et_lastodom = (EditText) findViewById(R.id.et_lastodom);
        // The last-odometer row is shown only when editing, because onDataUpload requires that
        // field only in edit mode.
        if (MY_CAR_EDIT) {
            ll_last_odom.setVisibility(View.VISIBLE);
            getSupportActionBar().setTitle(getResources().getString(R.string.f_red_auro_name).toString());
            //ЕСЛИ РЕДАКТИРВАНИЕ
            myId = MY_CAR_ID;
        } else {
            ll_last_odom.setVisibility(View.GONE);
        }

        pb_fuel_type_desc2 = (ProgressBar) findViewById(R.id.pb_fuel_type_desc2);
        // ПЕРЕМЕННЫЕ
        et_name = (EditText) findViewById(R.id.et_name);
        et_natchodom = (EditText) findViewById(R.id.et_natchodom);
        //
        etVolume1 = (EditText) findViewById(R.id.etVolume1);
        etVolume2 = (EditText) findViewById(R.id.etVolume2);
        etVolume3 = (EditText) findViewById(R.id.etVolume3);
        etVolume4 = (EditText) findViewById(R.id.etVolume4);
        //
        switchBenz = (Switch) findViewById(R.id.switchBenz);
        switchDiz = (Switch) findViewById(R.id.switchDiz);
        switchGaz = (Switch) findViewById(R.id.switchGaz);
        switchAkk = (Switch) findViewById(R.id.switchAkk);
        // РЕЛАТИ
        sv_body = (ScrollView) findViewById(R.id.sv_body);

        ll_benz = (LinearLayout) findViewById(R.id.ll_benz);
        ll_diz = (LinearLayout) findViewById(R.id.ll_diz);
        ll_gaz = (LinearLayout) findViewById(R.id.ll_gaz);
        ll_akk = (LinearLayout) findViewById(R.id.ll_akk);
        ll_back = (RelativeLayout) findViewById(R.id.ll_back);
        rl_progress = (RelativeLayout) findViewById(R.id.rl_progress);
        //спинеры
        spiner_car_marka = (Spinner) findViewById(R.id.spiner_car_marka);
        // onItemSelected also fires when an adapter is first set and when setSelection is called
        // from code, so myCarMark follows programmatic selections too. Example: with iCarBrandId =
        // [5, 12, 103], choosing position 2 sets myCarMark to 103.
        spiner_car_marka.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                myCarMark = iCarBrandId.get(position);
                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                    Log.d("MyLogs", "myCarMark = " + myCarMark);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
        // ПЕРЕКЛЮЧАТЕЛИ
        switchBenz.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each tank switch follows this pattern: checking it shows the volume row and sets
                // the flag to 1. Unchecking it hides the row, clears the text and resets the
                // volume to 0.0, so no stale number is posted. setChecked(true) from code also
                // triggers this listener.
                if (isChecked) {
                    ll_benz.setVisibility(View.VISIBLE);
                    myCarTank1 = 1;
                } else {
                    ll_benz.setVisibility(View.GONE);
                    myCarTank1 = 0;
                    etVolume1.setText("");
                    myCarVolume1 = 0.0;
                }
            }
        });
        // The same pattern applies for tank 2, with myCarTank2, ll_diz and etVolume2.
        switchDiz.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    ll_diz.setVisibility(View.VISIBLE);
                    myCarTank2 = 1;
                } else {
                    ll_diz.setVisibility(View.GONE);
                    myCarTank2 = 0;
                    etVolume2.setText("");
                    myCarVolume2 = 0.0;
                }
            }
        });
        // The same pattern applies for tank 3, with myCarTank3, ll_gaz and etVolume3.
        switchGaz.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    ll_gaz.setVisibility(View.VISIBLE);
                    myCarTank3 = 1;
                } else {
                    ll_gaz.setVisibility(View.GONE);
                    myCarTank3 = 0;
                    etVolume3.setText("");
                    myCarVolume3 = 0.0;
                }
            }
        });
        // The same pattern applies for tank 4, with myCarTank4, ll_akk and etVolume4.
        switchAkk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    ll_akk.setVisibility(View.VISIBLE);
                    myCarTank4 = 1;
                } else {
                    ll_akk.setVisibility(View.GONE);
                    myCarTank4 = 0;
                    etVolume4.setText("");
                    myCarVolume4 = 0.0;
                }
            }
        });
        //
        onDownMarkAuto();

    }

    // =================================================================================================
    // ======== ПЕРЕГРУЗКА =============================================================================
    // =================================================================================================
    void onDownMarkAuto() {
        // Starts the brand load. Its completion handler chains the parameter download when
        // editing, so this is the first step of the edit flow as well.
        myDownCarMark = new MyDownCarMark();
        myDownCarMark.execute(strUrlDownMark);
    }

    @Override
    public void onBackPressed() {
        if (!MY_ERST_AUTO) {
            super.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    // =================================================================================================
    // ======== МЕНЮ ===================================================================================
    // =================================================================================================
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the menu that holds the done item; its id, R.id.menu_done, is handled in
        // onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.menu_done, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // скрываем клавиатуру
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // getCurrentFocus returns null when no view holds focus, so the window token is read only
        // when a focused view exists.
        if (getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        switch (item.getItemId()) {
            case android.R.id.home:
                // The home arrow closes the screen without posting anything.
                finish();
                return true;
            case R.id.menu_done:

                // Stored before onDataUpload because MyAddAuto disables this item in onPreExecute
                // and enables it again in onPostExecute.
                menuItemDone = item;
                onDataUpload();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // =================================================================================================
    // ======== ПРОВЕРКА НА ПУСТОТЫ ИЛИ ДУБЛИ =========================================================
    // =================================================================================================
    void onDataUpload() {

        // ПРОВЕРКА НАЗВАНИЯ

        myCarName = et_name.getText().toString();
        // ПРОВЕРКА НА НАЛИЧИЕ ТЕКСТА В ПОЛЕ ИМЕНИ
        if (myCarName != null && !myCarName.equals("")) {
            // The checks run in order: odometer, at least one tank, each enabled tank's volume,
            // then the last odometer in edit mode. The first failing check shows a snackbar and
            // returns, so no request is sent. Any parseDouble failure lands in the
            // NumberFormatException catch. Example: an odometer of "12a" gives the generic error
            // snackbar.
            try {
            // Only emptiness is checked here. Text made only of spaces passes this check, but
            // parseDouble then throws and the catch handles it.
            if (et_natchodom.getText().length() == 0) {
                mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.f_er_odom), R.color.md_red_500, R.color.md_white_1000);
                return;
            } else {
                //ПЕРЕНОС ОДОМЕТРА В ПЕРЕМЕННЫЕ ДЛЯ ПОСЛЕДУЮЩЕЙ ЗАПИСИ;
                myCarOdometrFirst = Double.parseDouble(et_natchodom.getText().toString());
                // Both the current and the first odometer are set to the entered value and posted
                // as two separate parameters.
                myCarOdometr = myCarOdometrFirst;
            }
            // With all four flags at 0, no tank is enabled, and saving is refused.
            if (myCarTank1 == 0 && myCarTank2 == 0 && myCarTank3 == 0 && myCarTank4 == 0) {
                mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.f_er_tank_er), R.color.md_red_500, R.color.md_white_1000);
                return;
            }
            // A volume is read only for a tank whose switch is on. A disabled tank keeps the 0.0
            // set by its switch listener or by the field's initial value.
            if (myCarTank1 == 1) {
                if (etVolume1.getText().length() == 0) {
                    mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.f_er_tank), R.color.md_red_500, R.color.md_white_1000);
                    return;
                } else {
                    myCarVolume1 = Double.parseDouble(etVolume1.getText().toString());
                }
            }
            if (myCarTank2 == 1) {
                if (etVolume2.getText().length() == 0) {
                    mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.f_er_tank), R.color.md_red_500, R.color.md_white_1000);
                    return;
                } else {
                    myCarVolume2 = Double.parseDouble(etVolume2.getText().toString());
                }
            }
            if (myCarTank3 == 1) {
                if (etVolume3.getText().length() == 0) {
                    mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.f_er_tank), R.color.md_red_500, R.color.md_white_1000);
                    return;
                } else {
                    myCarVolume3 = Double.parseDouble(etVolume3.getText().toString());
                }
            }
            if (myCarTank4 == 1) {
                if (etVolume4.getText().length() == 0) {
                    mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.f_er_tank), R.color.md_red_500, R.color.md_white_1000);
                    return;
                } else {
                    myCarVolume4 = Double.parseDouble(etVolume4.getText().toString());
                }
            }

            // ПРОВЕРЯЕМ КАК НАМ НАДО ПЕРЕИГРЫВАТЬ - ДОБАВЛЕНИЕ ИЛИ РЕДАКТИРОВАНИЕ

            if (MY_CAR_EDIT) {
                //ЕСЛИ РЕДАКТИРВАНИЕ
                myId = MY_CAR_ID;
                // Editing posts an update (tableAction 1) for the id received through the intent.
                tableAction = 1;
                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                    Log.d(getString(R.string.MyLog), "-- Обновляем  myId = " + myId);
                }
                //ОДОМЕТР
                if (et_lastodom.getText().length() == 0) {
                    // The last odometer is required only when editing; when adding, myCarOdomLast
                    // is sent as 0.0.
                    mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.last_set_odom_err), R.color.md_red_500, R.color.md_white_1000);
                    return;
                } else {
                    myCarOdomLast = Double.parseDouble(et_lastodom.getText().toString());
                }
                // ЗАВЕРШИЛИ ПРОВЕРКУ ОДОМЕТРА
            } else {
                //ЕСЛИ ДОБАВЛЕНИЕ
                myId = mSettings.getInt(getString(R.string.APP_PREFERENCES_GLOBAL_ID), 0);
                // When adding, the id comes from the preferences key APP_PREFERENCES_GLOBAL_ID,
                // defaulting to 0, and tableAction becomes 0 for insert.
                tableAction = 0;
                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                    Log.d(getString(R.string.MyLog), "-- Добавляем  myId = " + myId);
                }
            }
            } catch (NumberFormatException e) {
                // Reached when any numeric field cannot be parsed; nothing from this attempt is
                // posted.
                mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.f_error), R.color.md_red_500, R.color.md_white_1000);
                return;
            }


            // ЗАПИСЫВАЕМ В БАЗУ
            myAddAuto = new MyAddAuto();
            // Runs only after every check has passed. While the task runs, the done item stays
            // disabled, so a second tap cannot start a parallel post.
            myAddAuto.execute(strUrl);


        } else {
            // ЕСЛИ ОБМАНУЛИ
            mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.f_er_name), R.color.md_red_500, R.color.md_white_1000);
        }

    }

    // =================================================================================================
    // ======== ДАУНЛОАД ПАРАМЕТРОВ ====================================================================
    // =================================================================================================
    void onDownCarParamerts() {
        // Called only from MyDownCarMark.onPostExecute in edit mode, after the brand lists are
        // filled, so the saved brand id can be mapped to a spinner position.
        myCarParam = new MyDownCarParametr();
        myCarParam.execute(strUrlDownCarParametr);
    }
    // =================================================================================================
    // ======== АСИНКИ =================================================================================
    // =================================================================================================
    //ДОБАВЛЕНИЕ АВТОМОБИЛЯ
    private class MyAddAuto extends AsyncTask<String, String, String> {

        //Переменные
        String resultToDisplay = "null";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Disabling the done item here prevents duplicate posts until onPostExecute re-enables
            // it.
            menuItemDone.setEnabled(false);
            rl_progress.setVisibility(View.VISIBLE);
        }

        // ОСНОВНОЕ ТЕЛО
        protected String doInBackground(String... params) {
            // The caller passes strUrl as the only argument.
            String urlString = params[0]; // URL to call
            InputStream in = null;

            ToolPortConnect toolPortConnect = new ToolPortConnect();
            // When isOnline reports false, no request is made and resultToDisplay stays "null", so
            // onPostExecute skips parsing.
            if (!toolPortConnect.isOnline()) {
                // goAlterDialog is an activity field shared by all three tasks. Whichever task set
                // it last decides whether the connection snackbar shows.
                goAlterDialog = true;

            } else {
                goAlterDialog = false;
                HttpURLConnection conn = null;
                try {
                    URL url = new URL(urlString);
                    if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                        Log.d(getString(R.string.MyLog), "url = " + url);
                    }
                    // A POST with a form body; setDoOutput(true) is needed before getOutputStream
                    // can write that body.
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setReadTimeout(READ_TIMEOUT);
                    conn.setConnectTimeout(CONNECT_TIMEOUT);
                    conn.setRequestMethod("POST");
                    conn.setDoInput(true);
                    conn.setDoOutput(true);

                    // Builds a form-encoded body. getEncodedQuery joins the pairs with & and
                    // percent-encodes the values, so a name like My Car becomes
                    // car_myCarName=My%20Car. Numbers go out as their Java string form, for
                    // example 12000.0.
                    Uri.Builder builder = new Uri.Builder()
                            .appendQueryParameter("car_myId", "" + myId)
                            .appendQueryParameter("car_myCarName", myCarName)
                            .appendQueryParameter("car_myCarOdometr", "" + myCarOdometr)
                            .appendQueryParameter("car_myCarMark", "" + myCarMark)
                            .appendQueryParameter("car_myCarModel", "" + myCarModel)
                            .appendQueryParameter("car_myCarOdometrFirst", "" + myCarOdometrFirst)
                            .appendQueryParameter("car_myCarTank1", "" + myCarTank1)
                            .appendQueryParameter("car_myCarTank2", "" + myCarTank2)
                            .appendQueryParameter("car_myCarTank3", "" + myCarTank3)
                            .appendQueryParameter("car_myCarTank4", "" + myCarTank4)
                            .appendQueryParameter("car_myCarVolume1", "" + myCarVolume1)
                            .appendQueryParameter("car_myCarVolume2", "" + myCarVolume2)
                            .appendQueryParameter("car_myCarVolume3", "" + myCarVolume3)
                            .appendQueryParameter("car_myCarVolume4", "" + myCarVolume4)
                            .appendQueryParameter("myCarOdomLast", "" + myCarOdomLast)
                            .appendQueryParameter("car_insert_type", "" + tableAction); // 0 -- insert 1 -- Update
                    // getEncodedQuery returns only the key=value part, without a leading question
                    // mark.
                    String query = builder.build().getEncodedQuery();

                    // Closing the writer flushes the whole body before the response is requested.
                    OutputStream os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    writer.write(query);
                    writer.flush();
                    writer.close();
                    os.close();

                    // getOutputStream has already opened the connection, so connect() here has no
                    // further effect.
                    conn.connect();
                    in = new BufferedInputStream(conn.getInputStream());
                } catch (Exception e) {
                    // Any failure sets the flag and leaves the stream null: a bad URL, a timeout,
                    // or an error status that makes getInputStream throw. Reading is then skipped.
                    goAlterDialog = true;
                    if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                        Log.d(getString(R.string.MyLog), "Exception");
                    }
                }
                // чтение потока
                if (in != null) {
                    try {

                        // Reads the whole response body as one UTF-8 string.
                        resultToDisplay = org.apache.commons.io.IOUtils.toString(in, "UTF-8");

                        in.close();
                    } catch (IOException e) {
                        if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                            Log.d(getString(R.string.MyLog), "IOException");
                        }
                    } finally {
                        // Closing again after in.close() is harmless, and it also covers the path
                        // where toString threw.
                        IOUtils.closeQuietly(in);
                    }
                }
                // The connection is released whether or not a body was read.
                if (conn != null) {
                    conn.disconnect();
                }
            }
            // Returns either the body or the literal "null" string, which onPostExecute treats as
            // meaning no response.
            return resultToDisplay;

        }

        // действия после загрузки
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Runs on the UI thread, so views can be changed here directly.
            rl_progress.setVisibility(View.GONE);
            if (goAlterDialog) {


                // Shown when the device was offline or the request failed. Parsing is then
                // skipped below, because the result is still "null".
                ToolSnackbarLong mSnackbar = new ToolSnackbarLong(context, ll_back, getString(R.string.error_connect_text), R.color.md_lime_500, R.color.text_dark_primary);
            }
            // The done item is re-enabled on every outcome, so the user can retry after a failure.
            menuItemDone.setEnabled(true);
            if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                Log.d(getString(R.string.MyLog), "resultToDisplay = " + resultToDisplay);
            }
            // Expected body shape: {"data":{"error":n}}, plus {"message":{"code":...}} when n is
            // 0. Any other value of n leaves the screen as it is.
            int otvet = 0;
            //РАЗБОР РЕЗУЛЬТАТА ОТВЕТА СЕРВЕРА
            if (!resultToDisplay.equals("null")) {
                try {
                    JSONObject jsonRootObject = new JSONObject(result);

                    // -----------------------------------------------------------------------
                    // ---------- БЛОК ПОЛУЧЕНИЯ ОТВЕТА -------------------------------------
                    // -----------------------------------------------------------------------
                    JSONObject jsonData = jsonRootObject.getJSONObject("data");

                    otvet = jsonData.getInt("error"); //0 - есть ошибка; 1 - успешно.
                    // ПРОВЕРЯЕМ ОТВЕТ. засовываем то что надо.
                    if (otvet == 0) {
                        // ЕСТЬ ОШИБКА
                        JSONObject jsonError = jsonRootObject.getJSONObject("message");
                        // The server's error code is appended to the dialog message on its own
                        // line.
                        ErrorCode = jsonError.getString("code");

                        // setCancelable(false) means only the OK button closes the dialog.
                        AlertDialog.Builder builder = new AlertDialog.Builder(AutoAdd.this);

                        builder.setTitle(getString(R.string.f_error))
                                .setMessage(getString(R.string.f_error_addauto) + "\n" + ErrorCode)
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
                        //ВСЕ ОК

                        mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.save_done), R.color.md_green_500, R.color.md_white_1000);

                        if (MY_CAR_EDIT) {
                            // Both branches build the same intent. NEW_TASK together with
                            // CLEAR_TASK removes the existing activities, this form included, so
                            // Back cannot return to the saved form.
                            intent = new Intent(getBaseContext(), Statistic.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        } else {
                            intent = new Intent(getBaseContext(), Statistic.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        }

                        context.startActivity(intent);

                    }

                } catch (JSONException e) {
                    // Malformed JSON or a missing key is only logged; the user sees no message in
                    // that case.
                    if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                        Log.d(getString(R.string.MyLog), "JSONException");
                    }
                }

            }

            //ЛОГ
            if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                Log.d(getString(R.string.MyLog), "otvet = " + otvet);
            }
        }
    }

    /**
     * Takes a View argument and has an empty body, so calling it does nothing.
     */
    public void otTimeSet(View view) {
    }

    //ПАРАМЕТРЫ АВТО ЕСЛИ ЭТО РЕДАКТИРОВАНИЕ
    private class MyDownCarParametr extends AsyncTask<String, String, String> {

        //Переменные
        String resultToDisplay = "null";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress overlay stays up until onPostExecute hides it.
            rl_progress.setVisibility(View.VISIBLE);
        }

        // ОСНОВНОЕ ТЕЛО
        protected String doInBackground(String... params) {
            String urlString = params[0]; // URL to call
            InputStream in = null;

            ToolPortConnect toolPortConnect = new ToolPortConnect();
            // The offline path mirrors MyAddAuto: no request is made, and the result stays "null".
            if (!toolPortConnect.isOnline()) {
                goAlterDialog = true;

            } else {
                goAlterDialog = false;
                HttpURLConnection conn = null;
                try {
                    URL url = new URL(urlString);
                    if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                        Log.d(getString(R.string.MyLog), "url = " + url);
                    }
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setReadTimeout(READ_TIMEOUT);
                    conn.setConnectTimeout(CONNECT_TIMEOUT);
                    conn.setRequestMethod("POST");
                    conn.setDoInput(true);
                    conn.setDoOutput(true);

                    // The only parameter is the car id; in edit mode myId was set to MY_CAR_ID in
                    // onCreate.
                    Uri.Builder builder = new Uri.Builder()
                            .appendQueryParameter("car_parametrs_down", "" + myId);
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
                } catch (Exception e) {
                    goAlterDialog = true;
                    if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                        Log.d(getString(R.string.MyLog), "Exception");
                    }
                }
                // чтение потока
                if (in != null) {
                    try {

                        resultToDisplay = org.apache.commons.io.IOUtils.toString(in, "UTF-8");

                        in.close();
                    } catch (IOException e) {
                        if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                            Log.d(getString(R.string.MyLog), "IOException");
                        }
                    } finally {
                        IOUtils.closeQuietly(in);
                    }
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }
            return resultToDisplay;

        }

        // действия после загрузки
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            rl_progress.setVisibility(View.GONE);
            if (goAlterDialog) {
                ToolSnackbarLong mSnackbar = new ToolSnackbarLong(context, ll_back, getString(R.string.error_connect_text), R.color.md_lime_500, R.color.text_dark_primary);

            }

            if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                Log.d(getString(R.string.MyLog), "parametrs = " + resultToDisplay);
            }
            int otvet = 0;
            //РАЗБОР РЕЗУЛЬТАТА ОТВЕТА СЕРВЕРА
            if (!resultToDisplay.equals("null")) {

                // парсим JSON строку
                try {
                    // On success the root object carries "parametrs", with name, marka, fodom, t1
                    // to t4, v1 to v4 and myCarOdomLast. An error uses the same data and message
                    // shape as the add response.
                    JSONObject jsonRootObject = new JSONObject(result);

                    // -----------------------------------------------------------------------
                    // ---------- БЛОК ПОЛУЧЕНИЯ ОТВЕТА -------------------------------------
                    // -----------------------------------------------------------------------
                    JSONObject jsonData = jsonRootObject.getJSONObject("data");

                    otvet = jsonData.getInt("error"); //0 - есть ошибка; 1 - успешно.
                    // ПРОВЕРЯЕМ ОТВЕТ. засовываем то что надо.
                    if (otvet == 0) {
                        // ЕСТЬ ОШИБКА
                        JSONObject jsonError = jsonRootObject.getJSONObject("message");
                        ErrorCode = jsonError.getString("code");

                        AlertDialog.Builder builder = new AlertDialog.Builder(AutoAdd.this);

                        builder.setTitle(getString(R.string.f_error))
                                .setMessage(getString(R.string.f_error_adddown) + "\n" + ErrorCode)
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
                        //ВСЕ ОК
                        rl_progress.setVisibility(View.VISIBLE);
                        // Each getX call throws JSONException when its key is missing, so no
                        // further fields are read after the first missing one.
                        JSONObject car_parametrs = jsonRootObject.getJSONObject("parametrs");
                        myCarName = car_parametrs.getString("name").toString();
                        myCarMark = car_parametrs.getInt("marka");
                        myCarOdometrFirst = car_parametrs.getDouble("fodom");

                        myCarTank1 = car_parametrs.getInt("t1");
                        myCarTank2 = car_parametrs.getInt("t2");
                        myCarTank3 = car_parametrs.getInt("t3");
                        myCarTank4 = car_parametrs.getInt("t4");

                        myCarVolume1 = car_parametrs.getDouble("v1");
                        myCarVolume2 = car_parametrs.getDouble("v2");
                        myCarVolume3 = car_parametrs.getDouble("v3");
                        myCarVolume4 = car_parametrs.getDouble("v4");
                        //Последний одометр
                        myCarOdomLast = car_parametrs.getDouble("myCarOdomLast");
                        // The last odometer is shown in its field so it can be changed before
                        // saving; onDataUpload reads it back from there.
                        et_lastodom.setText("" + myCarOdomLast);
                        //УСТАНОВКА ПОЛУЧЕННЫХ ПАРАМЕТРВ В НУДНЫЕ ЯЧЕЙКИ.
                        et_name.setText(myCarName);
                        // The first odometer goes into the starting-odometer field. The downloaded
                        // values are written both to fields and to views, but onDataUpload
                        // reparses the views on save.
                        et_natchodom.setText("" + myCarOdometrFirst);
                        // setChecked(true) fires the switch listener, which shows the row and sets
                        // the flag to 1 again. The volume text is then filled in. Tanks with a 0
                        // flag leave their switches unchanged.
                        if (myCarTank1 == 1) {
                            switchBenz.setChecked(true);
                            etVolume1.setText("" + myCarVolume1);
                        }
                        if (myCarTank2 == 1) {
                            switchDiz.setChecked(true);
                            etVolume2.setText("" + myCarVolume2);
                        }
                        if (myCarTank3 == 1) {
                            switchGaz.setChecked(true);
                            etVolume3.setText("" + myCarVolume3);
                        }
                        if (myCarTank4 == 1) {
                            switchAkk.setChecked(true);
                            etVolume4.setText("" + myCarVolume4);
                        }
                        // indexOf turns the saved brand id into a list position, and the selection
                        // listener then sets myCarMark from it. Example: with iCarBrandId = [5,
                        // 12, 103] and marka 12, position 1 is selected.
                        spiner_car_marka.setSelection(iCarBrandId.indexOf(myCarMark));
                        rl_progress.setVisibility(View.GONE);

                    }

                } catch (JSONException e) {
                    if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                        Log.d(getString(R.string.MyLog), "JSONException");
                    }
                }

            }

            //ЛОГ
            if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                Log.d(getString(R.string.MyLog), "otvet = " + otvet);
            }
        }
    }

    //СПИСОК МАРОК АВТО
    private class MyDownCarMark extends AsyncTask<String, String, Integer> {

        //Переменные
        String resultToDisplay = "null";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner stays disabled while its lists are being rebuilt.
            spiner_car_marka.setEnabled(false);
            //PROGRESS
            pb_fuel_type_desc2.setVisibility(View.VISIBLE);

            //Очистка масивов при возможном перезапуске асинка
            iCarBrand.clear();
            // Both lists are cleared together on the UI thread before doInBackground refills them,
            // so a rerun cannot leave duplicates or unequal lengths.
            iCarBrandId.clear();
        }

        // ОСНОВНОЕ ТЕЛО
        protected Integer doInBackground(String... params) {
            // Counts the brands added to the lists. onPostExecute uses it to decide whether the
            // spinner gets an adapter.
            Integer otvet = 0;
            String urlString = params[0]; // URL to call
            InputStream in = null;

            //--------------
            // ПРОВЕРЯЕМ ЕСТЬ ЛИ ЗАПИСИ В БЕЗЕ
            //--------------
            // открываем подключение
            DBHelperCache dbHelperCache = new DBHelperCache(context);
            // подключаемся к БД
            SQLiteDatabase db = dbHelperCache.getWritableDatabase();


            // делаем запрос всех данных из таблицы cache_car_brand, получаем Cursor
            Cursor brandTypeCache = db.query("cache_car_brand", null, null, null, null, null, "fname");

            // Any cached row counts as a cache hit, and the server is contacted only when the
            // table is empty. A non-empty cache is never refreshed by this class. The query is
            // ordered by fname, so cached brands come out sorted by name.
            if (brandTypeCache.moveToFirst()) {

                //ЛОГ
                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                    Log.d("MyLogs", "brandTypeCache: Взяли из кэша");
                }
                // Column indexes are looked up once, outside the loop.
                int idId_brand = brandTypeCache.getColumnIndex("id_brand");
                int idFname = brandTypeCache.getColumnIndex("fname");
                // ПОЛУЧАЕМ ДАННЫЕ ИЗ БД

                do {
                    // Id and name are added in the same step, which keeps the two lists parallel.
                    int iId = brandTypeCache.getInt(idId_brand);
                    String fName = brandTypeCache.getString(idFname);
                    iCarBrandId.add(iId);
                    iCarBrand.add(fName);

                    //ПРИБАВИТЬ ШАГ
                    otvet++;

                } while (brandTypeCache.moveToNext());
            } else {

                //ЛОГ
                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                    Log.d("MyLogs", "brandTypeCache: Записей нет");
                    Log.d("MyLogs", "brandTypeCache: Грузим с серва");
                }
                //СТИРАЕМ ТАБЛИЦУ НА ВСЯКИЙ СЛУЧАЙ
                db.delete("cache_car_brand", null, null);

                // Reached only when the cache table is empty. The table is emptied first, so the
                // inserts below start from a clean table.
                ToolPortConnect toolPortConnect = new ToolPortConnect();
                if (!toolPortConnect.isOnline()) {
                    goAlterDialog = true;

                } else {
                    goAlterDialog = false;
                    HttpURLConnection conn = null;
                    try {
                        URL url = new URL(urlString);
                        if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                            Log.d(getString(R.string.MyLog), "url = " + url);
                        }
                        conn = (HttpURLConnection) url.openConnection();
                        conn.setReadTimeout(READ_TIMEOUT);
                        conn.setConnectTimeout(CONNECT_TIMEOUT);
                        conn.setRequestMethod("POST");
                        conn.setDoInput(true);
                        conn.setDoOutput(true);

                        // The body is the single pair car_marka_down=1.
                        Uri.Builder builder = new Uri.Builder()
                                .appendQueryParameter("car_marka_down", "1");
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
                    } catch (Exception e) {
                        goAlterDialog = true;
                        if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                            Log.d(getString(R.string.MyLog), "Exception");
                        }

                    }

                    // чтение потока
                    if (in != null) {
                        try {
                            // Read and parsed here on the background thread, because the results
                            // are also written into the cache within this same task.
                            resultToDisplay = IOUtils.toString(in, "UTF-8");
                            in.close();
                        } catch (IOException e) {
                            if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                Log.d(getString(R.string.MyLog), "IOException");
                            }
                        } finally {
                            IOUtils.closeQuietly(in);
                        }
                    }
                    if (conn != null) {
                        conn.disconnect();
                    }

                    //ЛОГ
                    if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                        Log.d(getString(R.string.MyLog), "resultToDisplay = " + resultToDisplay);
                    }
                    // парсим JSON строку
                    if (!resultToDisplay.equals("null")) {
                        try {
                            //ПОЛУЧАЕМ ЕЙСОНСТРИГ И ПАРСИМ
                            JSONObject jsonRootObject = new JSONObject(resultToDisplay);

                            // -----------------------------------------------------------------------
                            // ---------- БЛОК ПОЛУЧЕНИЯ ОТВЕТА -------------------------------------
                            // -----------------------------------------------------------------------
                            JSONObject jsonData = jsonRootObject.getJSONObject("data");

                            // With error 0, only ErrorCode is stored and no dialog is shown. otvet
                            // stays 0, so onPostExecute leaves the spinner disabled.
                            int error = jsonData.getInt("error"); //0 - есть ошибка; 1 - успешно.

                            // ПРОВЕРЯЕМ ОТВЕТ. засовываем то что надо.
                            if (error == 0) {
                                // ЕСТЬ ОШИБКА
                                JSONObject jsonError = jsonRootObject.getJSONObject("message");
                                ErrorCode = jsonError.getString("code");
                            } else if (error == 1) {
                                // ЕСЛИ ОШИБОК НЕТ, ТО ПАРСИМ ПОЛУЧЕННЫЕ ДАННЫЕ
                                //------------------------------------------------------------------------------------------
                                //РАБОТА С ПОЛУЧЕННЫМ ЕЙСОНОМ
                                //------------------------------------------------------------------------------------------
                                //СОЗДАЕМ МАССИВ ИЗ ДАННЫХ
                                JSONArray marki_array = jsonRootObject.getJSONArray("marks");
                                // One ContentValues object is reused for every row and cleared
                                // after each insert, so no column from the previous brand carries
                                // over.
                                ContentValues cv = new ContentValues();
                                // On this first load the lists keep the server's order. Later
                                // launches read the cache sorted by fname, so the spinner order
                                // can differ: server order [Zeta, Alpha] shows as [Alpha, Zeta]
                                // next time.
                                for (int i = 0; i < marki_array.length(); i++) {
                                    JSONObject car = marki_array.getJSONObject(i);
                                    String name = car.getString("name");
                                    int brandid = car.getInt("brandid");

                                    iCarBrand.add(name);
                                    iCarBrandId.add(brandid);

                                    //------------------------------------------------------------------------------------------
                                    //ЗАПИСЫВАЕМ В КЭШ

                                    cv.put("id_brand", brandid);
                                    cv.put("fname", name);
                                    // ЗАПИСЫВАЕМ В cache_car_brand
                                    db.insert("cache_car_brand", null, cv);
                                    cv.clear();


                                    //ПРИБАВИТЬ ШАГ
                                    otvet++;
                                }
                            }

                        } catch (JSONException e) {
                            if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                Log.d(getString(R.string.MyLog), "JSONException");
                            }
                        }

                    }
                }
            }

            // закрываем подключение к БД
            brandTypeCache.close();
            // The cursor is closed first, then the database, on both the cache path and the server
            // path.
            db.close();

            return otvet;
        }

        // действия после загрузки
        protected void onPostExecute(Integer otvet) {
            super.onPostExecute(otvet);
            // The same shared flag as in the other tasks; here it is set only when the cache was
            // empty and the server could not be reached.
            if (goAlterDialog) {


                ToolSnackbarLong mSnackbar = new ToolSnackbarLong(context, ll_back, getString(R.string.error_connect_text), R.color.md_lime_500, R.color.text_dark_primary);

            }
            // Zero brands can mean an empty cache while offline, a server error, or bad JSON. In
            // each of those cases the spinner stays disabled and keeps no adapter.
            if (otvet > 0) {
                // The adapter wraps iCarBrand directly, so spinner position i matches index i of
                // iCarBrandId.
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, iCarBrand);
                spiner_car_marka.setAdapter(adapter);
                spiner_car_marka.setEnabled(true);
                // When adding, the default myCarMark is preselected; in edit mode,
                // MyDownCarParametr selects the saved brand instead.
                if (!MY_CAR_EDIT) {
                    spiner_car_marka.setSelection(iCarBrandId.indexOf(myCarMark));
                }

            } else {
                spiner_car_marka.setEnabled(false);
            }

            // The parameter download starts after the spinner setup, whether or not any brands
            // were loaded.
            pb_fuel_type_desc2.setVisibility(View.GONE);
            if (MY_CAR_EDIT) {

                // ----- ПАРАМЕТРЫ БЕРЕМ -----
                onDownCarParamerts();
            }


        }
    }
}
