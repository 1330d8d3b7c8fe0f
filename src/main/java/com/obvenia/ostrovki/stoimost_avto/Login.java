/*
 * Runs the login screen. On creation it initializes ads, records the device language and bumps a
 * launch counter in shared preferences, then either sends the saved credentials straight to the
 * server (autologin) or shows the login form. MyAutorizire posts the login and password in the
 * background, parses the JSON reply into the activity's fields (otvet, ErrorCode, profile values)
 * and then calls saveUserData on the UI thread. saveUserData branches on autoOrButton and otvet;
 * on success it persists the profile and calls onDbReport, which picks the next screen from the
 * server's car count, preference flags and rows left in an older local SQLite table. autoOrButton
 * must be set before onAutorisireDB runs, because the reply handler reads it only after the task
 * finishes.
 */
package com.obvenia.ostrovki.stoimost_avto;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.MobileAds;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

//---------------------------------------------------------------------------
//              ЭКРАН АВТОРИЗАЦИИ
//---------------------------------------------------------------------------

public class Login extends AppCompatActivity {
    //-------- Блок соединения с базой ------------------------------------
    private static final int READ_TIMEOUT = 300000;
    /**
     * Both values are in milliseconds: 300000 ms is 5 minutes. Connecting may wait that long, and
     * each read on the connection may wait that long again, while the progress dialog stays on
     * screen.
     */
    private static final int CONNECT_TIMEOUT = 300000;

    //---------------------------------------------------------------------------
    //              ПЕРЕМЕННЫЕ
    //---------------------------------------------------------------------------
    MyAutorizire mya; //асинхронный процесс
    /**
     * Holds the credentials for the next request: either read from preferences for autologin or
     * copied from the form by onAutorisire. doInBackground reads them on the worker thread.
     */
    String myPass = "", myLogin = ""; // для вывода
    /**
     * Stays -1 until a successful reply sets the server's user id. It is then written to
     * preferences and passed to the push token helper.
     */
    int myId = -1;
    String userFirstName = "", userSurName = "", userEmail = "";
    /**
     * Company id from the reply's id_company, saved to preferences on success.
     */
    int iCompanyID = 0;

    //---------------------------------------------------------------------------
    //              БЛОК ПЕРЕМЕННЫХ ДЛЯ СОХРАНЕНИЯ НАСТРОЕК
    //---------------------------------------------------------------------------
    private SharedPreferences mSettings; // переменная для настроек
    private String lang; // для хранения языка
    SharedPreferences.Editor editor; // настройки редактора

    //---------------------------------------------------------------------------
    //              ПЕРЕМЕННЫЕ ДЛЯ ПЕРЕДАЧИ / ПОЛУЧЕНИЯ ДАННЫХ С БД
    //---------------------------------------------------------------------------
    String strUrl = ToolVars.SITE_URL + "/php/m/v3.0/autorisire"; // ссылка на скрипт вычитки значений из БД
    /**
     * Set in onPostExecute: 2 when the device is offline or no body was read, otherwise the
     * server's data.error integer. saveUserData treats 1 as success, 2 as a connection problem and
     * any other value as rejected credentials. If JSON parsing throws, the field keeps its
     * previous value, which is 0 on a first attempt.
     */
    int otvet = 0; // код 2 - проблемы соединения; 1 - успешно; 0 - не успешно
    /**
     * Filled from message.code only when the server reports error 0. It is appended under the
     * failure text in the snackbar.
     */
    String ErrorCode = "";
    /**
     * Registration time in milliseconds, derived from the reply's seconds value. It is null until
     * a successful reply, and saveUserData unboxes it only on the otvet == 1 path.
     */
    Long dateAdd;
    /**
     * Starts true, so a reply is handled as autologin unless onAutorisire has set it to false.
     * Nothing sets it back to true.
     */
    Boolean autoOrButton = true; // чтобы отрабатывал автологин, а не кнопка
    /**
     * myCarCount decides in onDbReport whether the user is sent to AutoAdd (0) or onward.
     * myDateAdd holds the raw seconds from the reply.
     */
    int myCarCount = 0, myDateAdd = 0;
    /**
     * PRO flag from the reply's ipro field. When it is false, onDbReport stores the upgrade
     * notification values.
     */
    Boolean iPRO = false;
    //---------------------------------------------------------------------------
    //              ПЕРЕМЕННЫЕ  ДЛЯ ЭЛЕМЕНТОВ ФОРМЫ
    //---------------------------------------------------------------------------
    //Elements forma

    EditText et_login, et_pass;
    /**
     * Bound only after setContentView(R.layout.login). In the autologin path these views stay null
     * until saveUserData loads the layout after a failed reply.
     */
    RelativeLayout ll_back;
    CheckBox cb_pass;
    LinearLayout ll_exp_desc;

    //---------------------------------------------------------------------------
    //              ПЕРЕМЕННЫЕ  ДЛЯ ПЕРЕХОДОВ
    //---------------------------------------------------------------------------
    Intent intent;
    /**
     * Activity reference used for ads, snackbars and the push token helper.
     */
    Context context;
    /**
     * Set by doInBackground when the connectivity check fails. onPostExecute maps it to otvet 2
     * without looking at the result string.
     */
    Boolean goAlterDialog = false;

    //---------------------------------------------------------------------------
    //              ПЕРЕМЕННЫЕ  ДЛЯ ПЕРЕДАЧИ В АКТИВИТИ РЕПОРТА
    //---------------------------------------------------------------------------
    ArrayList<String> myAllCar = null;
    //=======================================================================
    //              МЕТОД ПРИ СОЗДАНИИ ДЕЙСТВИЙ
    //=======================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) { //главный метод
        // The window flags below are set before any setContentView call, which
        // requestWindowFeature requires; the form layout is loaded later or, on autologin, not at
        // all.
        super.onCreate(savedInstanceState);
        //=======================================================================
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        context = this;
        // The ADMOB_PROD boolean resource selects the test or production ad app id.
        if (!getResources().getBoolean(R.bool.ADMOB_PROD)) {
            MobileAds.initialize(context, getString(R.string.ADMOB_TEST_APP_ID));
        } else {
            MobileAds.initialize(context, getString(R.string.ADMOB_PROD_APP_ID));
        }
        // Created here so onDbReport can append car names from the old table.
        myAllCar = new ArrayList<>();
        //=======================================================================
        //Убираем заголовок
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Убираем статус бар
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //убираем прозрачность панели навигации
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

        //====================================================================================
        // Считываем и сохраняем настройки
        //====================================================================================
        mSettings = getSharedPreferences(getString(R.string.APP_PREFERENCES), Context.MODE_PRIVATE); // Получаем доступ к настройкам
        editor = mSettings.edit();
        // ======================== ЯЗЫК =================================
        lang = Locale.getDefault().getLanguage().toUpperCase().toString();
        // ======================== РЕЙТ =================================
        long toApp = mSettings.getLong(getString(R.string.APP_USER_RATE), 0);
        if (getResources().getBoolean(R.bool.LOG_VIEW)) {
            Log.d(getString(R.string.MyLog), "Language = " + lang + "  toApp = " + toApp);
        }
        //====================================================================================
        // Сохраняем настройки
        //====================================================================================
        editor.putString(getString(R.string.APP_PREFERENCES_USER_LANGUAGE), lang);
        editor.putLong(getString(R.string.APP_USER_RATE), (toApp + 1));
        editor.apply();

        //====================================================================================
        // АВТОЛОГИН
        //====================================================================================

        if (mSettings.getBoolean(getString(R.string.APP_PREFERENCES_PASSWORD_SAVE), false) == getResources().getBoolean(R.bool.APP_PREFERENCES_PASSWORD_SAVE_ON)) {
            // Autologin runs only when the saved-password flag equals the ON resource value and
            // both stored strings are non-empty. In that case no layout is set, so only the
            // progress dialog is visible while the request runs.
            if (!mSettings.getString(getString(R.string.APP_PREFERENCES_LOGIN), "").equals("") && !mSettings.getString(getString(R.string.APP_PREFERENCES_PASSWORD), "").equals("")) {
                //выполняем получение данных из бд без отрисовки экрана
                myLogin = mSettings.getString(getString(R.string.APP_PREFERENCES_LOGIN), "");
                myPass = mSettings.getString(getString(R.string.APP_PREFERENCES_PASSWORD), "");
                // autoOrButton is still true here, so the reply goes through the autologin branch
                // of saveUserData.
                onAutorisireDB();
            } else {
                //иначе
                setContentView(R.layout.login); // загружаем layout
                // и находим элементы
                cb_pass = (CheckBox) findViewById(R.id.cb_pass);
                et_login = (EditText) findViewById(R.id.et_login);
                et_pass = (EditText) findViewById(R.id.et_pass);
                ll_exp_desc = (LinearLayout) findViewById(R.id.ll_exp_desc);
                ll_back = (RelativeLayout) findViewById(R.id.ll_back);
                // textDB sets ll_exp_desc, so it must run after the views are bound.
                textDB(); //Проверка наличия записей в старой версии
            }
        } else {
            //иначе
            setContentView(R.layout.login); // загружаем layout
            // и находим элементы
            cb_pass = (CheckBox) findViewById(R.id.cb_pass);
            et_login = (EditText) findViewById(R.id.et_login);
            et_pass = (EditText) findViewById(R.id.et_pass);
            ll_exp_desc = (LinearLayout) findViewById(R.id.ll_exp_desc);
            ll_back = (RelativeLayout) findViewById(R.id.ll_back);

            // Same binding and old-table check as the branch above, used when autologin is off.
            textDB(); //Проверка наличия записей в старой версии
        }
    }

    //=======================================================================
    //              МЕТОД ЗАПУСКА АВТОРИЗАЦИИ В БД
    //=======================================================================
    void onAutorisireDB() {
        // A fresh task is created on each call because an AsyncTask instance can be executed only
        // once.
        mya = new MyAutorizire();
        mya.execute(strUrl);
    }

    //=======================================================================
    //              МЕТОД ВОССТАНОВЛЕНИЯ ПАРОЛЯ
    //=======================================================================
    public void onRePass(View view) {
        // Hides the soft keyboard, when a view has focus, before opening the password recovery
        // screen.
        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null) {
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        // Recovery opens on top of this screen, so Back returns to the form.
        intent = new Intent(getBaseContext(), RePassword.class);
        startActivity(intent);
    }

    //=======================================================================
    //              МЕТОД  РЕГИСТРАЦИИ
    //=======================================================================
    public void onRegistration(View view) {
        // Hides the keyboard, then opens registration on top of the login screen.
        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null) {
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        intent = new Intent(getBaseContext(), Registration.class);
        startActivity(intent);
    }

    //=======================================================================
    //              МЕТОД  АВТОРИЗАЦИИ
    //=======================================================================
    public void onAutorisire(View view) {
        // Button login: hides the keyboard and marks the attempt as manual, so saveUserData
        // honours the checkbox and keeps the form on failure.
        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null) {
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        //вход по кнопке, а не автологин
        autoOrButton = false;
        //подставляем
        myLogin = et_login.getText().toString();
        // Values are sent as typed; empty fields are not checked here and go to the server as
        // empty parameters.
        myPass = et_pass.getText().toString();
        //вызываем php скрипт
        onAutorisireDB();
    }
    //=======================================================================
    //              МЕТОД ПРОВЕРКИ НАЛИЧИЯ ЗАПИСЕЙ В ТАБЛИЦЕ АВТО
    //=======================================================================
    void textDB(){
        // Counts the rows of the old my_auto table by stepping the cursor. The ll_exp_desc banner
        // is shown only when there is at least one row and APP_PREFERENCES_BD is true (true when
        // unset). For example, 3 rows with the flag unset show it; 0 rows hide it whatever the
        // flag says.
        OldDBHelperAuto myDataBaseHelper = new OldDBHelperAuto(this);
        SQLiteDatabase dbUser = myDataBaseHelper.getWritableDatabase(); //получаем базу
        Cursor cursor = dbUser.query("my_auto", null, null, null, null, null, null);
        int rezult = 0, idColIndex;
        // moveToFirst returns false on an empty table, which leaves the count at 0.
        if (cursor.moveToFirst()) {
            idColIndex = cursor.getColumnIndex("name_id");
            do {
                rezult++;
            } while (cursor.moveToNext());
        } else {
            rezult = 0;
        }
        cursor.close();
        myDataBaseHelper.close();
        if (rezult > 0) {
            if (!mSettings.getBoolean(getString(R.string.APP_PREFERENCES_BD), true)) {
                ll_exp_desc.setVisibility(View.GONE);
            } else {
                ll_exp_desc.setVisibility(View.VISIBLE);
            }
        } else {
            ll_exp_desc.setVisibility(View.GONE);
        }
    }
    //=======================================================================
    //              МЕТОД ОБРАБОТКИ ОТВЕТА
    //=======================================================================
    void saveUserData(){
        // Two paths. Autologin has no form on screen, so failures must build it first. Button
        // login already shows the form and only needs a snackbar on failure.
        if (autoOrButton) {
            //переходим в гул меню
            if (otvet == 1) { //если пользователь водит корректные данные
                //если все в норме, то идем дальше в гл. меню приложухи
                editor.putString(getString(R.string.APP_PREFERENCES_LOGIN), myLogin);
                editor.putString(getString(R.string.APP_PREFERENCES_PASSWORD), myPass);
                editor.putInt(getString(R.string.APP_PREFERENCES_GLOBAL_ID), myId);
                editor.putString(getString(R.string.APP_PREFERENCES_USER_EMAIL), userEmail);
                editor.putString(getString(R.string.APP_PREFERENCES_USER_FIRSTNAME), userFirstName);
                editor.putString(getString(R.string.APP_PREFERENCES_USER_SURNAME), userSurName);
                // Saves the registration time in milliseconds, as computed in onPostExecute.
                editor.putLong(getString(R.string.APP_PREFERENCES_USER_DATEADD), (long) (dateAdd));
                editor.putInt(getString(R.string.APP_PREFERENCES_GLOBAL_COMPANY_ID), iCompanyID);
                editor.putBoolean(getString(R.string.APP_PREFERENCES_GLOBAL_PRO), iPRO);
                editor.apply();
                // onDbReport chooses and starts the next screen, clearing the task.
                onDbReport();
            } else if (otvet == 2) {
                // Connection failure during autologin: the layout was never loaded, so it is
                // loaded and bound here. The saved login and password are put back into the fields
                // and the checkbox is ticked, so a retry by button keeps saving them.
                setContentView(R.layout.login); // загружаем layout
                // и находим элементы для восстановления позиций и значений
                cb_pass = (CheckBox) findViewById(R.id.cb_pass);
                et_login = (EditText) findViewById(R.id.et_login);
                et_pass = (EditText) findViewById(R.id.et_pass);
                ll_exp_desc = (LinearLayout) findViewById(R.id.ll_exp_desc);
                ll_back = (RelativeLayout) findViewById(R.id.ll_back);
                //возвращаем в поля те значения, которые ввел пользоваетль, так как произошла
                //ошибка связи
                et_login.setText(myLogin);
                et_pass.setText(myPass);
                //выставляем нашу галочку
                cb_pass.setChecked(true);
                //пишем оповещание
                new ToolSnackbarLong(context, ll_back, getString(R.string.error_connect_text), R.color.md_lime_500, R.color.text_dark_primary);
                // Sets the old-data banner, as on a normal form load.
                textDB();
            } else {
                // Rejected autologin: the form is shown and the saved-password flag is set to the
                // OFF resource value, so the next launch shows the form instead of retrying. The
                // stored login and password strings are left unchanged.
                setContentView(R.layout.login); // загружаем layout
                // и находим элементы для восстановления позиций и значений
                cb_pass = (CheckBox) findViewById(R.id.cb_pass);
                et_login = (EditText) findViewById(R.id.et_login);
                et_pass = (EditText) findViewById(R.id.et_pass);
                ll_exp_desc = (LinearLayout) findViewById(R.id.ll_exp_desc);
                ll_back = (RelativeLayout) findViewById(R.id.ll_back);

                textDB(); //Проверка наличия записей в старой версии

                editor.putBoolean(getString(R.string.APP_PREFERENCES_PASSWORD_SAVE), getResources().getBoolean(R.bool.APP_PREFERENCES_PASSWORD_SAVE_OFF));
                editor.apply();
                //пишем оповещание
                new ToolSnackbarLong(context, ll_back, getString(R.string.f_reg_aotoris) + "\n" + ErrorCode, R.color.md_lime_500, R.color.text_dark_primary);
            }
        } else {
            // Successful button login: the form's checkbox decides whether the credentials are
            // kept for autologin.
            if (otvet == 1) { //если пользователь водит корректные данные
                //если все в норме, то идем дальше в гл. меню приложухи
                if (cb_pass.isChecked()) {
                    editor.putBoolean(getString(R.string.APP_PREFERENCES_PASSWORD_SAVE), getResources().getBoolean(R.bool.APP_PREFERENCES_PASSWORD_SAVE_ON));
                    editor.putString(getString(R.string.APP_PREFERENCES_LOGIN), myLogin);
                    editor.putString(getString(R.string.APP_PREFERENCES_PASSWORD), myPass);
                } else {
                    editor.putBoolean(getString(R.string.APP_PREFERENCES_PASSWORD_SAVE), getResources().getBoolean(R.bool.APP_PREFERENCES_PASSWORD_SAVE_OFF));
                    editor.putString(getString(R.string.APP_PREFERENCES_LOGIN), "");
                    editor.putString(getString(R.string.APP_PREFERENCES_PASSWORD), "");
                }
                // The profile fields are saved whatever the checkbox state.
                editor.putString(getString(R.string.APP_PREFERENCES_USER_EMAIL), userEmail);
                editor.putString(getString(R.string.APP_PREFERENCES_USER_FIRSTNAME), userFirstName);
                editor.putString(getString(R.string.APP_PREFERENCES_USER_SURNAME), userSurName);
                editor.putInt(getString(R.string.APP_PREFERENCES_GLOBAL_ID), myId);
                editor.putLong(getString(R.string.APP_PREFERENCES_USER_DATEADD), (long) (dateAdd));
                editor.putInt(getString(R.string.APP_PREFERENCES_GLOBAL_COMPANY_ID), iCompanyID);
                editor.putBoolean(getString(R.string.APP_PREFERENCES_GLOBAL_PRO), iPRO);
                editor.apply();
                onDbReport();
            } else if (otvet == 2) {
                //пишем оповещание
                new ToolSnackbarLong(context, ll_back, getString(R.string.error_connect_text), R.color.md_lime_500, R.color.text_dark_primary);
            } else {
                //пишем оповещание
                new ToolSnackbarLong(context, ll_back, getString(R.string.f_reg_aotoris) + "\n" + ErrorCode, R.color.md_lime_500, R.color.text_dark_primary);
            }
        }
    }
    //=======================================================================
    //              МЕТОД ОБРАБОТКИ ОПРЕДЕЛЕНИЯ ДАЛЬНЕИГО РЕПОРТА
    //=======================================================================
    void onDbReport() {
        // For non-PRO users, stores a random value from 1 to 5: nextInt(5) yields 0..4, so 0
        // becomes 1 and 4 becomes 5. It also sets the SETTING_PR_ACTIVE flag.
        if (!iPRO){
            Random random = new Random();
            int rand = random.nextInt(5) + 1;
            editor.putInt(getString(R.string.APP_UPGRADE_NOTIF),rand);
            editor.putBoolean(getString(R.string.SETTING_PR_ACTIVE),true);
            editor.apply();
        }
        // APP_PREFERENCES_BD false means the old table has already been handled. It defaults to
        // true, so on a first run the table is read below.
        if (!mSettings.getBoolean(getString(R.string.APP_PREFERENCES_BD), true)) { //falce
            //переходим в гл меню
            if (myCarCount == 0) {
                //едем в авто чтобы его добавили
                intent = new Intent(getBaseContext(), AutoAdd.class);
                // A server car count of zero sends the user to AutoAdd, with an extra set to true.
                intent.putExtra(getString(R.string.APP_PREFERENCES_ERST_AUTO), true);
            } else {
                // With cars present, PR_ONOFF (false when unset) chooses between Statistic and PR.
                if (!mSettings.getBoolean(getString(R.string.APP_PREFERENCES_PR_ONOFF), false)) { //если выключен переходим в статистику
                    intent = new Intent(getBaseContext(), Statistic.class);
                } else { // если включен переходим в управление
                    intent = new Intent(getBaseContext(), PR.class);
                }
            }
        } else { // бд помнит
            // Reads the name_id column of every row in the old my_auto table into myAllCar.
            OldDBHelperAuto myDataBaseHelper = new OldDBHelperAuto(this);
            SQLiteDatabase dbUser = myDataBaseHelper.getWritableDatabase(); //получаем базу
            Cursor cursor = dbUser.query("my_auto", null, null, null, null, null, null);
            int idColIndex;
            if (cursor.moveToFirst()) {
                //извлекаем name_id
                idColIndex = cursor.getColumnIndex("name_id");
                do {
                    String nameAuto = cursor.getString(idColIndex);
                    myAllCar.add(nameAuto);
                } while (cursor.moveToNext());
            } else {
                // Reached only when the table has no rows, which leaves the list empty for the
                // check below.
                myAllCar.clear();
            }
            cursor.close();
            myDataBaseHelper.close();

            // Leftover rows send the user to BdUpload, with the server car count and the old names
            // as extras.
            if (!myAllCar.isEmpty()) { //true - не пуст, false - пуст
                //переходим в выгрузку со старых данных
                //передаем данные в следующий экран
                intent = new Intent(getBaseContext(), BdUpload.class);
                intent.putExtra(getString(R.string.DB_LOAD_CAR_COUNT), myCarCount);
                intent.putStringArrayListExtra(getString(R.string.DB_LOAD_CAR_ALL), myAllCar);

            } else { // бд пуста выздовим экшен с 1 авто и за новых и старых ползователей
                // No old rows: the flag is set to false, so later logins skip this table query and
                // use the same car-count routing as the first branch.
                editor.putBoolean(getString(R.string.APP_PREFERENCES_BD), false);
                editor.apply();
                if (myCarCount == 0) {
                    //едем в авто чтобы его добавили
                    intent = new Intent(getBaseContext(), AutoAdd.class);
                    intent.putExtra(getString(R.string.APP_PREFERENCES_ERST_AUTO), true);
                } else {
                    if (!mSettings.getBoolean(getString(R.string.APP_PREFERENCES_PR_ONOFF), false)) { //если выключен переходим в статистику
                        intent = new Intent(getBaseContext(), Statistic.class);
                    } else { // если включен переходим в управление
                        intent = new Intent(getBaseContext(), PR.class);
                    }
                }
            }
        }
        // NEW_TASK with CLEAR_TASK removes the login screen from the back stack, so Back from the
        // next screen does not return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
    //=======================================================================
    //              МЕТОД(кнопка) ОПРЕДЕЛЕНИЯ.сшибки ДАННЫХ
    //=======================================================================
    public void onDateGoConvert(View view) {
    }
    //=======================================================================
    //             КЛАСС ПО АВТОРИЗАЦИИ В ПРИЛОЖЕНИИ ЧЕРЕЗ БД
    //=======================================================================
    private class MyAutorizire extends AsyncTask<String, String, String> { //Тип класса, который мы передаем,процесс, результат.
        /**
         * Created and shown in onPreExecute on the UI thread, and cancelled in onPostExecute
         * before the reply is handled.
         */
        ProgressDialog pd;
        /**
         * The literal string "null" marks "no body". It is returned when the device is offline,
         * when the request throws or when reading fails. onPostExecute treats an exact "null" as a
         * connection problem, including a server body that is exactly that text.
         */
        String resultToDisplay = "null";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pd = new ProgressDialog(Login.this);
            pd.setTitle(getResources().getString(R.string.f_autorisaziya));
            pd.setMessage(getResources().getString(R.string.f_ogidayte));
            pd.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // params[0] is strUrl, passed by onAutorisireDB.
            String web_Adress = params[0]; //сылка на адрес файла (загрузка)
            ToolPortConnect toolPortConnect = new ToolPortConnect();
            // When offline, returns without any request. goAlterDialog carries the reason to
            // onPostExecute.
            if (!toolPortConnect.isOnline()) {
                goAlterDialog = true;
                return resultToDisplay;
            }
            goAlterDialog = false;
            InputStream in = null;
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(web_Adress);
                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                    Log.d(getString(R.string.MyLog), "url = " + url);
                }
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setReadTimeout(READ_TIMEOUT);
                urlConnection.setConnectTimeout(CONNECT_TIMEOUT);

                // POST with a form-encoded body. Uri.Builder percent-encodes the values, so a
                // login "a b" is sent as user_login=a%20b&user_password=..., with the pairs joined
                // by &.
                urlConnection.setRequestMethod("POST"); //стандарт передачи данных
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("user_login", myLogin)
                        .appendQueryParameter("user_password", myPass);
                String query = builder.build().getEncodedQuery();
                // The body is written and the stream closed before the response is requested;
                // getOutputStream already opens the connection.
                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                bufferedWriter.write(query);
                bufferedWriter.flush();
                bufferedWriter.close();
                os.close();

                urlConnection.connect(); // присоединиться

                in = new BufferedInputStream(urlConnection.getInputStream());
            } catch (Exception e) {
                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                    Log.d(getString(R.string.MyLog), "Exception");
                }
            }
            if (in != null) {
                try {
                    // Reads the whole response body as one UTF-8 string for JSON parsing.
                    resultToDisplay = IOUtils.toString(in, "UTF-8");
                    in.close();
                } catch (IOException e1) {
                    IOUtils.closeQuietly(in);
                    if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                        Log.d(getString(R.string.MyLog), "IOException");
                    }
                    // A failed read resets the result to the "null" marker, even if part of the
                    // body had arrived.
                    resultToDisplay = "null";
                }
            }
            if (urlConnection != null) {
                // Runs on every path where a connection object was created, including failed ones.
                urlConnection.disconnect();
            }
            return resultToDisplay;

        }

        @Override
        protected void onPostExecute(String resultToDisplay) {
            super.onPostExecute(resultToDisplay);
            // The dialog is closed before the result is handled, so the snackbar or next screen is
            // not covered.
            if (pd.isShowing()) {
                pd.cancel();
            }
            if (goAlterDialog) {
                otvet = 2;
            } else {
                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                    Log.d(getString(R.string.MyLog), "resultToDisplay = " + resultToDisplay);
                }
                // An exact "null" is mapped to otvet 2, the same as being offline.
                if (resultToDisplay.equals("null")) {
                    //проблемы коннекта
                    otvet = 2;
                } else {
                    JSONObject json = null;
                    JSONObject dataJsonObj = null;
                    try {
                        // Expected shape: an object whose "data" object has an integer "error",
                        // plus "message" with "code" when error is 0, or "user" with the profile
                        // fields when error is 1.
                        json = new JSONObject(resultToDisplay);
                        if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                            Log.d(getString(R.string.MyLog), "json 1");
                        }

                        dataJsonObj = json.getJSONObject("data");
                        if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                            Log.d(getString(R.string.MyLog), "json 2");
                        }
                        //получаем ошибку или нет
                        otvet = dataJsonObj.getInt("error");
                        //если ошибка = 0
                        if (otvet == 0) {
                            //значит пользователь ошибся
                            JSONObject dataJsonObjErr = json.getJSONObject("message");
                            // Only read for error 0. Other values besides 0 and 1 keep ErrorCode
                            // as it was and fall into the failure branch of saveUserData.
                            ErrorCode = dataJsonObjErr.getString("code");
                        } else if (otvet == 1) { //а если ок, то значит получим данные и сохраним их
                            JSONObject dataJsonObjErr = json.getJSONObject("user");
                            myId = dataJsonObjErr.getInt("id"); //получим id юзера
                            userEmail = dataJsonObjErr.getString("email"); //получим email
                            userFirstName = dataJsonObjErr.getString("firstname"); //получим firstname
                            userSurName = dataJsonObjErr.getString("surname"); //получим surname
                            myCarCount = dataJsonObjErr.getInt("carcount"); // получаем количество автомобилей
                            myDateAdd = dataJsonObjErr.getInt("dateadd"); // получаем дату регистрации
                            iCompanyID = dataJsonObjErr.getInt("id_company"); // получаем id компании
                            int iPRO_int = dataJsonObjErr.getInt("ipro"); // получаем признак PRO
                            // Seconds to milliseconds. The cast to long comes before the
                            // multiplication: 1500000000 * 1000 would overflow int, but as long it
                            // gives 1500000000000.
                            dateAdd = (long) (myDateAdd) * 1000;
                            // Values other than 0 or 1 leave iPRO unchanged, false by default.
                            if(iPRO_int == 1){
                                iPRO=true;
                            }else if(iPRO_int==0){
                                iPRO=false;
                            }
                            //Токены для push уведомлений
                            ToolFirebaseToken toolFirebaseToken = new ToolFirebaseToken(context, myId);
                            toolFirebaseToken.execute();
                        }

                    } catch (JSONException e) {
                        // Parse errors are only logged. otvet keeps whatever it held when the
                        // exception was thrown, and saveUserData still runs with it.
                        if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                            Log.d(getString(R.string.MyLog), "JSONException");
                        }
                    }
                }
            }
            // saveUserData then acts on otvet and the fields set above, on the UI thread.
            if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                Log.d(getString(R.string.MyLog), "otvet = " + otvet);
            }
            //========================================
            //Сохраняем данные пользователя
            //========================================
            saveUserData();
        }
    }

}
