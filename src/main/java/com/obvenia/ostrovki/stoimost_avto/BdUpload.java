/*
 * Uploads the car-expense records kept in older per-car SQLite databases to a server, sending one
 * HTTP POST for each car and one for each record. The launching Intent supplies the car names and
 * a car count, and onDbGo starts the MyDBUpload task. For each car, the task posts the car with
 * its starting odometer and reads the server's car id from the JSON reply. With that id it posts
 * every row of the income, fuel, wash, fine, tire, service, repair, parking, insurance and other
 * tables, plus this car's rows from a second database, each tagged with an ITEM_TYPE code. The
 * worker thread shares USPESHNO_PERENESENO, FOR_DATE_SEC_ADD and goAlterDialog with the UI-thread
 * methods; onPostExecute shows the outcome, and onDbOk or onDbNo then pick the next screen from
 * those counts.
 */
package com.obvenia.ostrovki.stoimost_avto;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Random;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * onDbGo, onDbOk and onDbNo are public and take a single View, the signature Android needs for
 * click handlers named in a layout's onClick attribute. The buttons in layout bd_upload are the
 * likely callers. All export work runs in the inner MyDBUpload task, while navigation away from
 * this screen goes through onMyCollAuto.
 */
public class BdUpload extends AppCompatActivity {

    /**
     * Set to this activity in onCreate. The background task uses it to build the package's
     * databases folder path and to open the OldDBHelper and OldDBNow helpers, and onPostExecute
     * passes it to ToolSnackbarLong.
     */
    Context context;

    private static final int CONNECT_TIMEOUT = 300000;
    private static final int READ_TIMEOUT = 300000;
    /**
     * Pause in milliseconds after every request and between tables, caught and ignored if
     * interrupted. A table with 10 rows therefore spends at least 10 × 200 = 2000 ms sleeping,
     * plus one more 200 ms pause once the table is done.
     */
    private static final long SLEEP_TIME = 200;

    /**
     * Assigned in onCreate from R.id.toolbar and installed as the support action bar there.
     */
    Toolbar toolbar = null;

    /**
     * Editor made once from mSettings in onCreate and reused. onPreExecute and onMyCollAuto both
     * write APP_PREFERENCES_BD as false through it and call apply, which commits in memory at once
     * and writes to disk asynchronously.
     */
    SharedPreferences.Editor editor;
    /**
     * Private preferences file named by the APP_PREFERENCES string resource; onCreate reads the
     * user id from it and the editor above writes to it.
     */
    private SharedPreferences mSettings;

    /**
     * Holds the launching Intent after onCreate. onMyCollAuto reuses the field for the Intent that
     * opens the next screen, so the launching Intent is no longer reachable through it after that.
     */
    Intent intent;

    /**
     * Both buttons are disabled in onPreExecute when an export starts, and no code in this class
     * enables them again.
     */
    Button but_no, but_yes;
    /**
     * Made visible by onPostExecute once the export ends, so it holds whatever the user sees after
     * the work is done.
     */
    LinearLayout ll_ok;
    /**
     * Receives the done or failed message chosen in onPostExecute.
     */
    TextView tv_ok;
    /**
     * Progress area shown in onPreExecute and hidden again in onPostExecute.
     */
    RelativeLayout rl_progress;

    /**
     * View handed to ToolSnackbarLong when the export stops because the device is offline.
     */
    RelativeLayout ll_back;
    /**
     * Written by doInBackground on the worker thread, true when the online check fails and false
     * otherwise, then read on the UI thread by onPostExecute. It is only ever assigned true or
     * false, so unboxing it in the if there has a value to work with.
     */
    Boolean goAlterDialog = false;

    /**
     * Car count from the Intent extra DB_LOAD_CAR_COUNT, 0 when absent. Only onMyCollAuto reads
     * it, to choose between the car-adding and statistics screens.
     */
    int myCarCount = 0;
    /**
     * Car names to export. Each name is passed to OldDBHelper to open that car's database, sent as
     * CAR_NAME, and used to filter the detals table.
     */
    ArrayList<String> myAllCar = null;

    ArrayList<String> basesName;

    /**
     * Latest export task. onDbGo makes a new instance on every call because an AsyncTask instance
     * can be executed only once.
     */
    MyDBUpload myDBUpload;

    /**
     * A car database is exported only when its version equals this value exactly. A database at
     * version 4 or 6 takes the outdated branch near the end of the car loop, and none of its rows
     * are sent.
     */
    private static final int DATABASE_VERSION = 5;

    /**
     * User id from preferences, 0 if none was saved. It is sent as the myUserID parameter of every
     * car request and given to each ToolLogs task.
     */
    int myUserID = 0;
    /**
     * Number of cars the server accepted, raised on the worker thread each time a car reply
     * carries error 1. onMyCollAuto tests it: with 3 cars sent and 1 accepted it is 1, so the
     * statistics screen opens even when myCarCount is 0.
     */
    int USPESHNO_PERENESENO = 0;
    /**
     * Counter added to every converted record date. It starts at 1, is raised before each record
     * in every table of every car, and is never reset here. If the first three exported records
     * all convert to the same value D, they go out as D+2, D+3 and D+4.
     */
    int FOR_DATE_SEC_ADD = 1;

    /**
     * Single endpoint for the whole export. onDbGo passes it to execute, doInBackground reads it
     * back as strings[0], and every car and record request posts to it, with ITEM_TYPE telling the
     * kinds apart.
     */
    String strUrlCar = ToolVars.SITE_URL + "/php/m/v3.0.1/upload_old_db";
    /**
     * Message prefixes for server logs, joined as prefix + " - " + item code + " - " + exception
     * message; car-level read errors also insert the reply text. errDataUpload marks a failed
     * request, errDataDownload a failed read of the reply, and errDataProc a JSON parse failure.
     */
    String errDataUpload = "Ошибка при отправке данных";
    String errDataDownload = "Ошибка при получении данных";
    String errDataProc = "Ошибка при разборе данных";
    /**
     * errNotFound covers non-IO exceptions while reading a reply; errNotFoundProc covers non-JSON
     * exceptions while parsing one.
     */
    String errNotFound = "Неизвестная ошибка";
    String errNotFoundProc = "Неизвестная ошибка разбора";

    /**
     * Prepares the screen only: it loads the user id, binds the views, sets up the toolbar and
     * reads the car data from the Intent. No export starts here; that waits for onDbGo.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The file name and entry keys come from string resources, so any other code that reads or
        // writes these settings must use the same resource keys to see the same values.
        mSettings = getSharedPreferences(getString(R.string.APP_PREFERENCES), MODE_PRIVATE);
        editor = mSettings.edit();

        context = this;

        // With no saved id this is 0, and 0 is then sent as myUserID and passed to ToolLogs
        // without any check.
        myUserID = mSettings.getInt(getString(R.string.APP_PREFERENCES_GLOBAL_ID), 0);

        // Must come before the findViewById calls below; before the layout is set they would find
        // no views and return null.
        setContentView(R.layout.bd_upload);

        // Both lists start empty. The car list is then replaced by the Intent's list below when an
        // Intent is present.
        myAllCar = new ArrayList<>();
        basesName = new ArrayList<>();

        //--САМ ТУЛБАР
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Must run before the getSupportActionBar calls that follow, which configure this toolbar
        // as the action bar.
        setSupportActionBar(toolbar);
        // Shows the up arrow; a tap on it reaches onOptionsItemSelected with the id
        // android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Sets the bar colour in code, so it takes the place of any background given in the
        // layout.
        toolbar.setBackgroundColor(0xFF2196F3);
        getSupportActionBar().setHomeButtonEnabled(true);
        //--САМ ТУЛБАР

        //--USER INTERFAEC
        ll_ok = (LinearLayout) findViewById(R.id.ll_ok);
        // These views are fields because the task's onPreExecute and onPostExecute change them
        // later.
        tv_ok = (TextView) findViewById(R.id.tv_ok);
        but_no = (Button) findViewById(R.id.but_no);
        but_yes = (Button) findViewById(R.id.but_yes);
        rl_progress = (RelativeLayout) findViewById(R.id.rl_progress);
        //--USER INTERFAEC

        ll_back = (RelativeLayout) findViewById(R.id.ll_back);

        //--ИНТЕНТ
        intent = getIntent();
        // Reads the extras only when an Intent is present; the keys are string resources that the
        // launching screen has to use as well.
        if (intent != null) {
            // A missing count leaves 0. onMyCollAuto then opens the car-adding screen unless at
            // least one car was accepted by the server.
            myCarCount = intent.getIntExtra(getString(R.string.DB_LOAD_CAR_COUNT), 0);
            // Replaces the empty list made above with the sender's list of car names.
            myAllCar = intent.getStringArrayListExtra(getString(R.string.DB_LOAD_CAR_ALL));
        }
    }

    /**
     * Returns true without inflating any items, so the menu contributes nothing and the only bar
     * action is the home arrow.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The home arrow simply finishes this activity. Unlike onDbOk and onDbNo, it leaves
        // APP_PREFERENCES_BD untouched and opens no other screen.
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        // Every other item gets the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Keeps the default back behaviour, which finishes the activity just as the home arrow
        // does.
        super.onBackPressed();
    }

    //--МОИ МЕТОДЫ
    public void onDbOk(View view) {
        // Same action as onDbNo: both leave this screen through onMyCollAuto, whether or not an
        // export ran.
        onMyCollAuto();
    }

    //Непосредственный запуск эспорта БД в ФОНЕ
    public void onDbGo(View view) {
        // With an empty car list nothing happens: no task starts, the spinner stays hidden and the
        // buttons stay enabled.
        if (!myAllCar.isEmpty()) {
            // A fresh task is needed for each run, since executing the same AsyncTask instance a
            // second time throws IllegalStateException.
            myDBUpload = new MyDBUpload();
            // The URL is the only parameter and arrives in doInBackground as strings[0].
            myDBUpload.execute(strUrlCar);
        }
    }

    //Нажата кнока НЕТ
    public void onDbNo(View view) {
        // Declining the export goes the same way as finishing it: clear the preference and move
        // on.
        onMyCollAuto();
    }

    //Настройки для перехода к ДОБАВЛЕНИЮ НОВОГО АВТО или к статистике общей
    void onMyCollAuto() {
        // Writes APP_PREFERENCES_BD as false before navigating, the same value onPreExecute writes
        // when an export starts.
        editor.putBoolean(getString(R.string.APP_PREFERENCES_BD), false);
        editor.apply();
        // The car-adding screen opens only when both the Intent's car count and the accepted-car
        // counter are 0 or less; otherwise statistics opens. Examples: count 0 with none accepted
        // gives AutoAdd; count 0 with 2 accepted, or count 3 with none accepted, gives Statistic.
        if (myCarCount <= 0 && USPESHNO_PERENESENO <= 0) {
            //Переходим к добавлению автомобиля
            intent = new Intent(getBaseContext(), AutoAdd.class);
            // Tells AutoAdd, through the APP_PREFERENCES_ERST_AUTO key, that it was opened from
            // this path with the value true.
            intent.putExtra(getString(R.string.APP_PREFERENCES_ERST_AUTO), true);
            // CLEAR_TASK together with NEW_TASK empties the current task before the new screen
            // starts, so Back from there does not come back here. CLEAR_TASK has no effect without
            // NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            //Переходим к статистике
            intent = new Intent(getBaseContext(), Statistic.class);
            // Same task-clearing flags as the AutoAdd branch, so either way this screen is left
            // behind.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    //--МОИ АСИНКИ

    private class MyDBUpload extends AsyncTask<String, String, String> {

        /**
         * Runs on the UI thread before doInBackground. It resets the export preference, locks both
         * buttons, shows the spinner and logs the start. The task's first type parameter carries
         * the URL and the last one the result string that onPostExecute tests against "null".
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //Убираем старое значение ЭКСПОРТА
            editor.putBoolean(getString(R.string.APP_PREFERENCES_BD), false);
            // apply commits to memory at once, so later reads of APP_PREFERENCES_BD already see
            // false while the disk write is still pending.
            editor.apply();
            //Взводим спиннер
            //Блочим кнопки
            but_no.setEnabled(false);
            // Locking the buttons here keeps onDbOk and onDbNo, if they are wired to them, from
            // navigating away while records are being sent.
            but_yes.setEnabled(false);
            rl_progress.setVisibility(View.VISIBLE);
            // The LOG_VIEW boolean resource gates only the local logcat lines; the server log on
            // the next line is sent either way.
            if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                Log.d("MyLogs", "EXPORT - начат");
            }
            // Starts a separate ToolLogs task, so this server log is sent independently of the
            // export itself.
            goServerLogs("Экспорт начат");
        }

        /**
         * Runs on a worker thread. It reports the database file names, checks the connection, then
         * exports each car and its records in turn. The result is the text of the last car's
         * reply, or "null" when the device is offline, the list is empty, or the last car's
         * request, read or version check failed. For example, with two cars where the first is
         * accepted and the second has an old version, the result is "null".
         */
        @Override
        protected String doInBackground(String... strings) {

            //Вход
            String strDataCars = "null";

            // Collects the names of the files in the databases folder for one server log line.
            String bdName = "";

            // Builds the app's database folder path: the system data directory, then /data/, the
            // package name and /databases/.
            File dir = new File(Environment.getDataDirectory() + "/data/" + context.getPackageName() + "/databases/");

            // Creates the folder if it is missing and does nothing if it already exists.
            dir.mkdirs();

            // listFiles returns null when the path is not a directory or cannot be read, hence the
            // null check before looping.
            File[] allFiles = dir.listFiles();

            if (allFiles != null) {
                for (File file : allFiles) {
                    // Only plain files count; subfolders are skipped.
                    if (file.isFile()) {
                        String sFileName = file.getName();
                        if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                            Log.d("MyLogs", "EXPORT - baseName - " + sFileName);
                        }
                        // Each name is followed by a comma and two spaces, so files a and b give
                        // "a,  b,  ", trailing separator included.
                        bdName = bdName + sFileName + ",  ";
                    }
                }
            }
            // Sent before the online check, so the file list reaches the log queue even when the
            // export then stops for lack of a connection.
            goServerLogs("DBs: " + bdName);

            // The endpoint passed by onDbGo; every request in this method posts to it.
            String urlUpload = strings[0];

            // ToolPortConnect decides, through isOnline, whether to go on at all.
            ToolPortConnect myPort = new ToolPortConnect();

            // When offline the flag is set and "null" returns before any database is opened, so
            // onPostExecute shows the snackbar and the failed text. Otherwise the flag is cleared,
            // so a value left from an earlier run on this activity does not carry over.
            if (!myPort.isOnline()){
                goAlterDialog=true;
                return strDataCars;}else{goAlterDialog=false;}

            if (!myAllCar.isEmpty()) {

                // Cars are exported one after another in list order, and each car's records go out
                // only after that car's own request has been answered.
                for (int iCar = 0; iCar < myAllCar.size(); iCar++) {

                    // Resetting the reply text for each car makes the final return value describe
                    // only the last car in the list.
                    strDataCars = "null";

                    // The name doubles as the key for this car's database and as the name_auto
                    // filter for the detals rows later.
                    String myNameCar = myAllCar.get(iCar);

                    // Stays 0 when the starting-odometer table has no rows, and 0.0 is then sent
                    // as CAR_ODOMETR.
                    float myAutoOdometr = 0;

                    // Opens this car's database through OldDBHelper, keyed by the car name.
                    OldDBHelper oldDBHelper = new OldDBHelper(context, myNameCar);
                    if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                        Log.d("MyLogs", "EXPORT - версия старой базы - " + oldDBHelper.getReadableDatabase().getVersion());
                    }
                    // Only a database reporting exactly DATABASE_VERSION is exported; any other
                    // version goes to the else branch at the end of the loop.
                    if (oldDBHelper.getReadableDatabase().getVersion() == DATABASE_VERSION) {

                        // The database is opened writable although it is only queried here.
                        SQLiteDatabase myDB = oldDBHelper.getWritableDatabase();
                        // Reads every row and column of natchalnyy_odometr, with no selection or
                        // order.
                        Cursor myCursor = myDB.query("natchalnyy_odometr", null, null, null, null, null, null);

                        // If there are several rows the loop keeps the last one's odometr value.
                        // Rows 1000 and then 1500 leave 1500; an empty table skips the loop and
                        // only logs.
                        if (myCursor.moveToFirst()) {
                            // The column index is looked up once, before the loop, and reused for
                            // each row.
                            int col_odometr = myCursor.getColumnIndex("odometr");
                            do {
                                myAutoOdometr = myCursor.getFloat(col_odometr);
                            } while (myCursor.moveToNext());
                        } else {
                            if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                Log.d("MyLogs", "EXPORT - начальный одометр не найден");
                            }
                        }
                        // The cursor, database and helper are all closed before the network call,
                        // so no database handle stays open while the car request may wait up to
                        // the timeouts.
                        myCursor.close();

                        myDB.close();
                        oldDBHelper.close();

                        //Сам поток
                        InputStream inputStream = null;
                        // Declared outside the try so the connection can be disconnected after the
                        // try whether the request succeeded or threw.
                        HttpURLConnection carConnection = null;

                        //Проверяем доступен адрес или нет
                        try {
                            //Получаем ссылку
                            URL url = new URL(urlUpload);

                            //Поток
                            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                            // Copies the new connection to the outer variable the disconnect call
                            // below uses.
                            carConnection = connection;

                            //Таймаут
                            connection.setReadTimeout(READ_TIMEOUT);
                            // READ_TIMEOUT limits reading and CONNECT_TIMEOUT limits connecting,
                            // here and in every request below. Both constants are 300000 ms.
                            connection.setConnectTimeout(CONNECT_TIMEOUT);

                            //Выбираем метод, стоит использовать тот же, что и в http-запросе
                            connection.setRequestMethod("POST");

                            //Публикуем данные
                            connection.setDoInput(true);
                            // DoOutput is what lets getOutputStream below write a request body;
                            // DoInput allows reading the reply.
                            connection.setDoOutput(true);


                                // The car request carries the user id, the car name, the odometer
                                // as float text (12345 becomes "12345.0") and ITEM_TYPE 0. A null
                                // name would be sent as the text "null" because of the + ""
                                // concatenation.
                                Uri.Builder builder = new Uri.Builder()
                                        .appendQueryParameter("myUserID", myUserID + "")
                                        .appendQueryParameter("CAR_NAME", myNameCar + "")
                                        .appendQueryParameter("CAR_ODOMETR", myAutoOdometr + "")
                                        .appendQueryParameter("ITEM_TYPE", 0 + "");
                                // getEncodedQuery joins the pairs as percent-encoded name=value
                                // pairs separated by &; that string becomes the POST body.
                                String query = builder.build().getEncodedQuery();

                            //Поток для отправки POST запроса
                            OutputStream os = connection.getOutputStream();
                            // The body is written as UTF-8, matching the UTF-8 the reply is later
                            // read with.
                            BufferedWriter writer = new BufferedWriter(
                                    new OutputStreamWriter(os, "UTF-8"));
                            // getOutputStream on the line above is where the connection is
                            // actually opened, so a connect timeout or refusal shows up as an
                            // exception there.
                            writer.write(query);

                            // flush pushes the buffered body out before the streams are closed;
                            // closing the output ends the request body.
                            writer.flush();
                            writer.close();
                            os.close();

                            // getInputStream waits for the reply and throws an IOException for
                            // HTTP error statuses. The catch then logs, and inputStream stays
                            // null, so the read step below is skipped.
                            inputStream = new BufferedInputStream(connection.getInputStream());
                        } catch (Exception e) {
                            //Если не удалось - вернется null
                            if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                Log.d("MyLogs", "EXPORT - Exception car");
                            }
                            // The car request logs item code 0, matching the ITEM_TYPE it sent,
                            // followed by the exception message.
                            goServerLog(errDataUpload + " - " + 0 + " - " + e.getMessage().toString());
                        }

                        //Получаем JSON с сервера (если не null)
                        if (inputStream != null) {
                            // Reads the whole reply as one UTF-8 string. An IOException or other
                            // failure keeps the text "null" and is logged with the text as it
                            // stood.
                            try {
                                //Получаем значение
                                strDataCars = IOUtils.toString(inputStream, "UTF-8");
                                //Закрываем поток
                                inputStream.close();
                            } catch (IOException e) {
                                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                    Log.d("MyLogs", "EXPORT - IOException car");
                                }
                                // The car-level read error also logs the reply text; since reading
                                // failed, that text is still "null".
                                goServerLog(errDataDownload + " - " + 0 + " - " + strDataCars + " - " + e.getMessage().toString());
                            } catch (Exception e) {
                                goServerLog(errNotFound + " - " + 0 + " - " + strDataCars + " - " + e.getMessage().toString());
                            } finally {
                                // closeQuietly runs on every path and ignores errors, which covers
                                // the case where the read threw before the explicit close.
                                IOUtils.closeQuietly(inputStream);
                            }
                        }
                        // Releases the car connection whether or not a reply was read.
                        if (carConnection != null) carConnection.disconnect();

                        // The string "null" marks a failed request or read, so a server reply that
                        // is literally null text is treated the same way and the car is skipped.
                        if (strDataCars.equals("null")) {
                            if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                Log.d("MyLogs", "EXPORT - ошибка при добавлении машина не добавлена");
                            }
                        } else {

                            // Stays 0 unless the reply names a car, and 0 later stops all record
                            // uploads for this car.
                            int idCar = 0;
                            //Разбираем JSON
                            try {
                                // The reply is expected to hold a data object with an int error,
                                // plus a message object with a code when error is 0, or a car
                                // object with an id when error is 1.
                                JSONObject JsonResponse = new JSONObject(strDataCars);
                                JSONObject JsonData = JsonResponse.getJSONObject("data");
                                int errorCar = JsonData.getInt("error");
                                //Если авто не добавлено
                                if (errorCar == 0) {
                                    // error 0 means the server refused the car; its message code
                                    // goes only to logcat, and idCar stays 0.
                                    JSONObject JsonMessage = JsonResponse.getJSONObject("message");
                                    if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                        Log.d("MyLogs", "EXPORT - ERROR_CODE = " + JsonMessage.getString("code"));
                                    }
                                }
                                //Если автомобиль добавлен
                                else {
                                    // Only error 1 yields a car id and raises the accepted-car
                                    // counter. Any other error value leaves idCar at 0 without
                                    // logging, and the car's records are skipped.
                                    if (errorCar == 1) {
                                        JSONObject JsonCar = JsonResponse.getJSONObject("car");
                                        // A missing car object or id throws JSONException before
                                        // the counter is raised, so the count and the id always
                                        // move together.
                                        idCar = JsonCar.getInt("id");
                                        USPESHNO_PERENESENO++;
                                    }
                                }
                            } catch (JSONException e) {
                                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                    Log.d("MyLogs", "EXPORT - JSONException car");
                                }
                                // Parse failures go to the server log with item code 0 and leave
                                // idCar at 0.
                                goServerLog(errDataProc + " - " + 0 + " - " + e.getMessage().toString());
                            } catch (Exception e) {
                                goServerLog(errNotFoundProc + " - " + 0 + " - " + e.getMessage().toString());
                            }

                            try {
                                // Pause after the car request before its records are sent; an
                                // interruption is swallowed.
                                Thread.sleep(SLEEP_TIME);
                            } catch (Exception e) {
                            }

                            //-----ДОХОДНЫЕ-----
                            int zapis_id = idCar;
                            // The car id is logged even when it is 0, which marks a car whose
                            // records are about to be skipped.
                            goServerLogs("ID_CAR = " + zapis_id);
                            // Records go out only under the server's id for this car. A refused or
                            // unparsed car sends none of its table rows and none of its detals
                            // rows.
                            if (zapis_id != 0) {

                                //Получение ВСЕХ ЗАПИСЕЙ
                                OldDBHelper oldDBHelperDOHOD = new OldDBHelper(context, myNameCar);
                                // A second helper for the same car name is opened here, and this
                                // one database stays open across all ten record tables until it is
                                // closed after the last table.
                                SQLiteDatabase myDBDOHOD = oldDBHelperDOHOD.getWritableDatabase();

                                // Marks in logcat the start of the income records, the first of
                                // the ten tables sent under this car id.
                                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                    Log.d("MyLogs", "EXPORT доходов начат");
                                }
                                // Reads every row of dohod. The four column indexes are looked up
                                // once per table, and every row of the loop uses them.
                                Cursor myCursorDOHOD = myDBDOHOD.query("dohod", null, null, null, null, null, null);
                                if (myCursorDOHOD.moveToFirst()) {
                                    int colData = myCursorDOHOD.getColumnIndex("data");
                                    int colSpisok = myCursorDOHOD.getColumnIndex("is_spisok");
                                    int colKomment = myCursorDOHOD.getColumnIndex("komments");
                                    int colSumma = myCursorDOHOD.getColumnIndex("summa");

                                    // Each pass sends one row and waits for its reply before
                                    // moving on, so a slow server slows the whole export row by
                                    // row.
                                    do {
                                        //Вход
                                        String strDataItem = "null";

                                        //Чтобы дата не повторяась - слегка ее меняем
                                        FOR_DATE_SEC_ADD++;
                                        // onConvert turns the stored date text into an int, and
                                        // the counter just raised is added to it. With the counter
                                        // now at 6 and a converted value D, the request carries
                                        // D+6.
                                        int convertInt = new ToolConvertOldDate().onConvert(myCursorDOHOD.getString(colData));
                                        convertInt = convertInt + FOR_DATE_SEC_ADD;
                                        // The list label decides ITEM_TYPE below; the comment and
                                        // sum are sent as stored.
                                        String is_spisok = myCursorDOHOD.getString(colSpisok);
                                        String komment = myCursorDOHOD.getString(colKomment);
                                        float summa_ = myCursorDOHOD.getFloat(colSumma);

                                        // The label list is read from resources again for every
                                        // row, and its first five entries decide the code.
                                        String[] kategor_dohod = getResources().getStringArray(R.array.kategor_dohod);
                                        int idSpisok = idCar;
                                        // Labels are compared in array order: equal to entry 0
                                        // gives 101, entry 1 gives 102, and so on up to entry 4
                                        // giving 105. Any other label gives 108. A null label
                                        // throws a NullPointerException at this equals call.
                                        if (is_spisok.equals(kategor_dohod[0].toString())) {
                                            idSpisok = 101;
                                        } else if (is_spisok.equals(kategor_dohod[1].toString())) {
                                            idSpisok = 102;
                                        } else if (is_spisok.equals(kategor_dohod[2].toString())) {
                                            idSpisok = 103;
                                        } else if (is_spisok.equals(kategor_dohod[3].toString())) {
                                            idSpisok = 104;
                                        } else if (is_spisok.equals(kategor_dohod[4].toString())) {
                                            idSpisok = 105;
                                        } else {
                                            idSpisok = 108;
                                        }

                                        //Сам поток
                                        inputStream = null;
                                        // Declared before the try so disconnect after the try
                                        // reaches it even when the request fails partway.
                                        HttpURLConnection connection = null;

                                        //Проверяем доступен адрес или нет
                                        try {
                                            //Получаем ссылку
                                            URL url = new URL(urlUpload);

                                            //Поток
                                            connection = (HttpURLConnection) url.openConnection();

                                            //Таймаут
                                            connection.setReadTimeout(READ_TIMEOUT);
                                            // Each record opens its own connection to the same
                                            // URL; none is reused between records.
                                            connection.setConnectTimeout(CONNECT_TIMEOUT);

                                            //Выбираем метод, стоит использовать тот же, что и в http-запросе
                                            connection.setRequestMethod("POST");

                                            //Публикуем данные
                                            connection.setDoInput(true);
                                            // With DoOutput set, the connection sends the record
                                            // as a POST body, as for the car request.
                                            connection.setDoOutput(true);

                                            // Income rows send the category code as ITEM_TYPE, the
                                            // shifted date, comment, sum and car id. This table
                                            // uses the key summ for the amount, while the other
                                            // tables send summa.
                                            Uri.Builder builder = new Uri.Builder()
                                                    .appendQueryParameter("ITEM_TYPE", idSpisok + "")
                                                    .appendQueryParameter("date", convertInt + "")
                                                    .appendQueryParameter("comment", komment + "")
                                                    .appendQueryParameter("summ", summa_ + "")
                                                    .appendQueryParameter("idCar", zapis_id + "");
                                            // Produces the percent-encoded body string that the
                                            // writer sends as UTF-8.
                                            String query = builder.build().getEncodedQuery();

                                            //Поток для отправки POST запроса
                                            OutputStream os = connection.getOutputStream();
                                            BufferedWriter writer = new BufferedWriter(
                                                    new OutputStreamWriter(os, "UTF-8"));
                                            // Writing the query sends this record's fields; the
                                            // reply is read only after the streams are closed.
                                            writer.write(query);

                                            writer.flush();
                                            writer.close();
                                            os.close();

                                            // As for the car request, an HTTP error status throws
                                            // here and leaves inputStream null.
                                            inputStream = new BufferedInputStream(connection.getInputStream());
                                        } catch (Exception e) {
                                            //Если не удалось - вернется null
                                            if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                                Log.d("MyLogs", "EXPORT - Exception item");
                                            }
                                            // The item code logged here is the category code sent
                                            // as ITEM_TYPE, from 101 to 105 or 108.
                                            goServerLog(errDataUpload + " - " + idSpisok + " - " + e.getMessage().toString());
                                        }

                                        //Получаем JSON с сервера (если не null)
                                        if (inputStream != null) {
                                            // Reads the record reply as UTF-8; a failure keeps
                                            // "null" and logs the category code.
                                            try {
                                                //Получаем значение
                                                strDataItem = IOUtils.toString(inputStream, "UTF-8");
                                                //Закрываем поток
                                                inputStream.close();
                                            } catch (IOException e) {
                                                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                                    Log.d("MyLogs", "EXPORT - IOException item");
                                                }
                                                goServerLog(errDataDownload + " - " + idSpisok + " - " + e.getMessage().toString());
                                            } catch (Exception e) {
                                                goServerLog(errNotFound + " - " + idSpisok + " - " + e.getMessage().toString());
                                            } finally {
                                                IOUtils.closeQuietly(inputStream);
                                            }
                                        }
                                        // Disconnects whether the read succeeded or not, before
                                        // the reply is parsed.
                                        if (connection != null) connection.disconnect();

                                        // A missing reply is only logged to logcat; the loop goes
                                        // on with the next row, so one failed record does not stop
                                        // the export.
                                        if (strDataItem.equals("null")) {
                                            if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                                Log.d("MyLogs", "EXPORT - ошибка входящего потока");
                                            }
                                        } else {
                                            //Разбираем JSON
                                            try {
                                                // Record replies share the car reply's data.error
                                                // layout, but the values only steer logging here.
                                                JSONObject JsonResponse = new JSONObject(strDataItem);
                                                JSONObject JsonData = JsonResponse.getJSONObject("data");
                                                int errorCar = JsonData.getInt("error");
                                                //Если запись не добавлена
                                                if (errorCar == 0) {
                                                    // A refused record is logged with its code and then
                                                    // skipped; nothing retries it.
                                                    JSONObject JsonMessage = JsonResponse.getJSONObject("message");
                                                    if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                                        Log.d("MyLogs", "EXPORT - запись не добавлена - ERROR_CODE = " + JsonMessage.getString("code"));
                                                    }
                                                }
                                                //Если запись добавлена
                                                else {
                                                    // An accepted record is only logged; nothing counts
                                                    // records, so the final message depends on the car
                                                    // replies alone.
                                                    if (errorCar == 1) {
                                                        if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                                            Log.d("MyLogs", "EXPORT - запись добавлена");
                                                        }
                                                    }
                                                }
                                            } catch (JSONException e) {
                                                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                                    Log.d("MyLogs", "EXPORT - JSONException item");
                                                }
                                                // Parse failures are logged with the category code,
                                                // and the loop continues with the next row.
                                                goServerLog(errDataProc + " - " + idSpisok + " - " + e.getMessage().toString());
                                            } catch (Exception e) {
                                                goServerLog(errNotFoundProc + " - " + idSpisok + " - " + e.getMessage().toString());
                                            }
                                        }

                                        try {
                                            // Pause after every income row, whatever happened to
                                            // its request.
                                            Thread.sleep(SLEEP_TIME);
                                        } catch (Exception e) {
                                        }

                                    } while (myCursorDOHOD.moveToNext());
                                } else {
                                    if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                        Log.d("MyLogs", "EXPORT - доходных записей нет");
                                    }
                                }
                                // Only the cursor closes here; the database stays open for the
                                // next tables.
                                myCursorDOHOD.close();


                                try {
                                    // Pause between the income and fuel tables.
                                    Thread.sleep(SLEEP_TIME);
                                } catch (Exception e) {
                                }


                                //-----ЗАПРАВКИ-----
                                //Получение ВСЕХ ЗАПИСЕЙ
                                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                    // Marks in logcat the start of the fuel records.
                                    Log.d("MyLogs", "EXPORT топлива начат");
                                }
                                // Reads every row of mytable_top from the same open database.
                                Cursor myCursorTOP = myDBDOHOD.query("mytable_top", null, null, null, null, null, null);
                                if (myCursorTOP.moveToFirst()) {
                                    // Five columns are used: the date, the amount filled, the
                                    // price per unit, the odometer and the total paid.
                                    int colData = myCursorTOP.getColumnIndex("data");
                                    int colZapravleno = myCursorTOP.getColumnIndex("zapravleno");
                                    int colZenaZaL = myCursorTOP.getColumnIndex("zena_za_l");
                                    int colOdometr = myCursorTOP.getColumnIndex("odometr");
                                    int colSumma = myCursorTOP.getColumnIndex("summa_k_oplate");

                                    // One POST per fuel row, sent with the fixed ITEM_TYPE 201.
                                    do {
                                        //Вход
                                        String strDataItem = "null";

                                        // Raised before the date is converted, so the first fuel
                                        // row comes right after the last income row in the counter
                                        // sequence.
                                        FOR_DATE_SEC_ADD++;
                                        // Same date conversion and shift as the income rows.
                                        int convertInt = new ToolConvertOldDate().onConvert(myCursorTOP.getString(colData));
                                        convertInt = convertInt + FOR_DATE_SEC_ADD;
                                        // All four values are read as floats and sent in Java's
                                        // float text form, so 40 becomes "40.0".
                                        float zapravleno = myCursorTOP.getFloat(colZapravleno);
                                        float zena_za_l = myCursorTOP.getFloat(colZenaZaL);
                                        float odometr = myCursorTOP.getFloat(colOdometr);
                                        float summa_ = myCursorTOP.getFloat(colSumma);

                                        //Сам поток
                                        inputStream = null;
                                        // A new connection for each fuel row, kept outside the try
                                        // for the disconnect.
                                        HttpURLConnection connection = null;

                                        //Проверяем доступен адрес или нет
                                        try {
                                            //Получаем ссылку
                                            URL url = new URL(urlUpload);

                                            //Поток
                                            connection = (HttpURLConnection) url.openConnection();

                                            //Таймаут
                                            connection.setReadTimeout(READ_TIMEOUT);
                                            // Every fuel request posts to the same endpoint as the
                                            // car and income requests.
                                            connection.setConnectTimeout(CONNECT_TIMEOUT);

                                            //Выбираем метод, стоит использовать тот же, что и в http-запросе
                                            connection.setRequestMethod("POST");

                                            //Публикуем данные
                                            connection.setDoInput(true);
                                            // DoOutput is set before the body is written, as in
                                            // every request here.
                                            connection.setDoOutput(true);

                                            // The fuel request sends ITEM_TYPE 201 with the date,
                                            // volume, price, odometer, summa and the car id the
                                            // server returned.
                                            Uri.Builder builder = new Uri.Builder()
                                                    .appendQueryParameter("ITEM_TYPE", 201 + "")
                                                    .appendQueryParameter("date", convertInt + "")
                                                    .appendQueryParameter("volume", zapravleno + "")
                                                    .appendQueryParameter("price", zena_za_l + "")
                                                    .appendQueryParameter("odometr", odometr + "")
                                                    .appendQueryParameter("summa", summa_ + "")
                                                    .appendQueryParameter("idCar", zapis_id + "");
                                            // Encoded in the same name=value&... form as the other
                                            // requests.
                                            String query = builder.build().getEncodedQuery();

                                            //Поток для отправки POST запроса
                                            OutputStream os = connection.getOutputStream();
                                            BufferedWriter writer = new BufferedWriter(
                                                    new OutputStreamWriter(os, "UTF-8"));
                                            // The fuel row's fields go out in the POST body,
                                            // written as UTF-8.
                                            writer.write(query);

                                            writer.flush();
                                            writer.close();
                                            os.close();

                                            // A fuel reply with an HTTP error status throws here,
                                            // and the row is only logged.
                                            inputStream = new BufferedInputStream(connection.getInputStream());
                                        } catch (Exception e) {
                                            //Если не удалось - вернется null
                                            if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                                Log.d("MyLogs", "EXPORT - Exception item");
                                            }
                                            // Fuel failures are logged with code 201.
                                            goServerLog(errDataUpload + " - " + 201 + " - " + e.getMessage().toString());
                                        }

                                        //Получаем JSON с сервера (если не null)
                                        if (inputStream != null) {
                                            // Reads the fuel reply; failures keep "null" and are
                                            // logged with 201.
                                            try {
                                                //Получаем значение
                                                strDataItem = IOUtils.toString(inputStream, "UTF-8");
                                                //Закрываем поток
                                                inputStream.close();
                                            } catch (IOException e) {
                                                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                                    Log.d("MyLogs", "EXPORT - IOException item");
                                                }
                                                goServerLog(errDataDownload + " - " + 201 + " - " + e.getMessage().toString());
                                            } catch (Exception e) {
                                                goServerLog(errNotFound + " - " + 201 + " - " + e.getMessage().toString());
                                            } finally {
                                                IOUtils.closeQuietly(inputStream);
                                            }
                                        }
                                        // Releases the fuel connection before the reply is
                                        // checked.
                                        if (connection != null) connection.disconnect();

                                        // An empty or failed fuel reply is logged, and the loop
                                        // continues.
                                        if (strDataItem.equals("null")) {
                                            if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                                Log.d("MyLogs", "EXPORT - ошибка входящего потока");
                                            }
                                        } else {
                                            //Разбираем JSON
                                            try {
                                                // Parses the fuel reply in the same way as the
                                                // income replies; the result only affects logging.
                                                JSONObject JsonResponse = new JSONObject(strDataItem);
                                                JSONObject JsonData = JsonResponse.getJSONObject("data");
                                                int errorCar = JsonData.getInt("error");
                                                //Если запись не добавлена
                                                if (errorCar == 0) {
                                                    JSONObject JsonMessage = JsonResponse.getJSONObject("message");
                                                    if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                                        Log.d("MyLogs", "EXPORT - запись не добавлена - ERROR_CODE = " + JsonMessage.getString("code"));
                                                    }
                                                }
                                                //Если запись добавлена
                                                else {
                                                    // error 1 marks an accepted fuel row, which is only
                                                    // logged.
                                                    if (errorCar == 1) {
                                                        if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                                            Log.d("MyLogs", "EXPORT - запись добавлена");
                                                        }
                                                    }
                                                }
                                            } catch (JSONException e) {
                                                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                                    Log.d("MyLogs", "EXPORT - JSONException item");
                                                }
                                                goServerLog(errDataProc + " - " + 201 + " - " + e.getMessage().toString());
                                            } catch (Exception e) {
                                                goServerLog(errNotFoundProc + " - " + 201 + " - " + e.getMessage().toString());
                                            }
                                        }

                                        try {
                                            // Pause after every fuel row.
                                            Thread.sleep(SLEEP_TIME);
                                        } catch (Exception e) {
                                        }

                                    } while (myCursorTOP.moveToNext());
                                } else {
                                    // A car with no fuel rows only logs and moves on to the wash
                                    // table.
                                    if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                        Log.d("MyLogs", "EXPORT - заправок нет");
                                    }
                                }
                                // Closes the fuel cursor while the database stays open.
                                myCursorTOP.close();


                                try {
                                    // Pause between the fuel and wash tables.
                                    Thread.sleep(SLEEP_TIME);
                                } catch (Exception e) {
                                }


                                //-----МОЙКА-----
                                //Получение ВСЕХ ЗАПИСЕЙ
                                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                    // Marks in logcat the start of the wash records.
                                    Log.d("MyLogs", "EXPORT мойки начат");
                                }
                                // Reads every row of mytable_moy.
                                Cursor myCursorMOI = myDBDOHOD.query("mytable_moy", null, null, null, null, null, null);
                                if (myCursorMOI.moveToFirst()) {
                                    // Uses the date, the total paid, the wash type and the
                                    // own-supplies column.
                                    int colData = myCursorMOI.getColumnIndex("data");
                                    int colSumma = myCursorMOI.getColumnIndex("summa_k_oplate");
                                    int colMyType = myCursorMOI.getColumnIndex("tip_moyki");
                                    int colMyOwn = myCursorMOI.getColumnIndex("svoy_nabor");

                                    // One POST per wash row, sent with ITEM_TYPE 202.
                                    do {
                                        //Вход
                                        String strDataItem = "null";

                                        // The counter keeps climbing across tables, so wash dates
                                        // are shifted further than every fuel date before them.
                                        FOR_DATE_SEC_ADD++;
                                        // Date text converted and shifted, as in the other tables.
                                        int convertInt = new ToolConvertOldDate().onConvert(myCursorMOI.getString(colData));
                                        convertInt = convertInt + FOR_DATE_SEC_ADD;
                                        // The sum is read as a float and the two descriptive
                                        // columns as strings.
                                        float summa_ = myCursorMOI.getFloat(colSumma);
                                        // The two text columns are joined into one parameter below
                                        // rather than sent separately.
                                        String moyka = myCursorMOI.getString(colMyType);
                                        String own = myCursorMOI.getString(colMyOwn);

                                        //Сам поток
                                        inputStream = null;
                                        // A new connection for each wash row.
                                        HttpURLConnection connection = null;

                                        //Проверяем доступен адрес или нет
                                        try {
                                            //Получаем ссылку
                                            URL url = new URL(urlUpload);

                                            //Поток
                                            connection = (HttpURLConnection) url.openConnection();

                                            //Таймаут
                                            connection.setReadTimeout(READ_TIMEOUT);
                                            // Same endpoint as every other request in this export.
                                            connection.setConnectTimeout(CONNECT_TIMEOUT);

                                            //Выбираем метод, стоит использовать тот же, что и в http-запросе
                                            connection.setRequestMethod("POST");

                                            //Публикуем данные
                                            connection.setDoInput(true);
                                            // DoOutput is set before the body is written.
                                            connection.setDoOutput(true);

                                            // mytype is the wash type and the own-supplies value
                                            // joined with one space, so "A" and "B" give "A B",
                                            // and a null column adds the text "null". The rest are
                                            // ITEM_TYPE 202, the date, summa and the car id.
                                            Uri.Builder builder = new Uri.Builder()
                                                    .appendQueryParameter("ITEM_TYPE", 202 + "")
                                                    .appendQueryParameter("date", convertInt + "")
                                                    .appendQueryParameter("mytype", moyka + " " + own)
                                                    .appendQueryParameter("summa", summa_ + "")
                                                    .appendQueryParameter("idCar", zapis_id + "");
                                            // Encoded as the POST body for the wash request.
                                            String query = builder.build().getEncodedQuery();

                                            //Поток для отправки POST запроса
                                            OutputStream os = connection.getOutputStream();
                                            BufferedWriter writer = new BufferedWriter(
                                                    new OutputStreamWriter(os, "UTF-8"));
                                            // The wash row's fields go out in the body.
                                            writer.write(query);

                                            writer.flush();
                                            writer.close();
                                            os.close();

                                            // A failed wash request leaves inputStream null.
                                            inputStream = new BufferedInputStream(connection.getInputStream());
                                        } catch (Exception e) {
                                            //Если не удалось - вернется null
                                            if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                                Log.d("MyLogs", "EXPORT - Exception item");
                                            }
                                            // Wash failures are logged with code 202.
                                            goServerLog(errDataUpload + " - " + 202 + " - " + e.getMessage().toString());
                                        }

                                        //Получаем JSON с сервера (если не null)
                                        if (inputStream != null) {
                                            // Reads the wash reply as UTF-8; a failure keeps
                                            // "null".
                                            try {
                                                //Получаем значение
                                                strDataItem = IOUtils.toString(inputStream, "UTF-8");
                                                //Закрываем поток
                                                inputStream.close();
                                            } catch (IOException e) {
                                                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                                    Log.d("MyLogs", "EXPORT - IOException item");
                                                }
                                                goServerLog(errDataDownload + " - " + 202 + " - " + e.getMessage().toString());
                                            } catch (Exception e) {
                                                goServerLog(errNotFound + " - " + 202 + " - " + e.getMessage().toString());
                                            } finally {
                                                IOUtils.closeQuietly(inputStream);
                                            }
                                        }
                                        // Disconnects the wash connection before parsing.
                                        if (connection != null) connection.disconnect();

                                        // A missing wash reply only produces a logcat line.
                                        if (strDataItem.equals("null")) {
                                            if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                                Log.d("MyLogs", "EXPORT - ошибка входящего потока");
                                            }
                                        } else {
                                            //Разбираем JSON
                                            try {
                                                // The wash reply's result is logged only, whether
                                                // accepted or refused.
                                                JSONObject JsonResponse = new JSONObject(strDataItem);
                                                JSONObject JsonData = JsonResponse.getJSONObject("data");
                                                int errorCar = JsonData.getInt("error");
                                                //Если запись не добавлена
                                                if (errorCar == 0) {
                                                    JSONObject JsonMessage = JsonResponse.getJSONObject("message");
                                                    if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                                        Log.d("MyLogs", "EXPORT - запись не добавлена - ERROR_CODE = " + JsonMessage.getString("code"));
                                                    }
                                                }
                                                //Если запись добавлена
                                                else {
                                                    if (errorCar == 1) {
                                                        if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                                            Log.d("MyLogs", "EXPORT - запись добавлена");
                                                        }
                                                    }
                                                }
                                            } catch (JSONException e) {
                                                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                                    Log.d("MyLogs", "EXPORT - JSONException item");
                                                }
                                                goServerLog(errDataProc + " - " + 202 + " - " + e.getMessage().toString());
                                            } catch (Exception e) {
                                                goServerLog(errNotFoundProc + " - " + 202 + " - " + e.getMessage().toString());
                                            }
                                        }

                                        try {
                                            // Pause after every wash row.
                                            Thread.sleep(SLEEP_TIME);
                                        } catch (Exception e) {
                                        }

                                    } while (myCursorMOI.moveToNext());
                                } else {
                                    if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                        Log.d("MyLogs", "EXPORT - записей нет");
                                    }
                                }
                                // Closes the wash cursor.
                                myCursorMOI.close();


                                try {
                                    // Pause between the wash and fines tables.
                                    Thread.sleep(SLEEP_TIME);
                                } catch (Exception e) {
                                }


                                //-----ШТРАФЫ-----
                                //Получение ВСЕХ ЗАПИСЕЙ
                                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                    // Marks in logcat the start of the fines records.
                                    Log.d("MyLogs", "EXPORT штрафов начат");
                                }
                                // Reads every row of mytable_sht.
                                Cursor myCursorSHT = myDBDOHOD.query("mytable_sht", null, null, null, null, null, null);
                                if (myCursorSHT.moveToFirst()) {
                                    // Uses the sum, the paid mark, the comment, the category label
                                    // and the date.
                                    int colSUM = myCursorSHT.getColumnIndex("summa_k_oplate");
                                    int colOTM = myCursorSHT.getColumnIndex("otmetka");
                                    int colKOM = myCursorSHT.getColumnIndex("komments");
                                    int colKAT = myCursorSHT.getColumnIndex("kategory");
                                    int colDATE = myCursorSHT.getColumnIndex("data");

                                    // One POST per fine, sent with ITEM_TYPE 203.
                                    do {
                                        //Вход
                                        String strDataItem = "null";

                                        // The counter goes on rising from where the wash rows left
                                        // it.
                                        FOR_DATE_SEC_ADD++;
                                        // Converts and shifts the fine's date.
                                        int convertInt = new ToolConvertOldDate().onConvert(myCursorSHT.getString(colDATE));
                                        convertInt = convertInt + FOR_DATE_SEC_ADD;
                                        // The sum is a float; the mark, comment and category are
                                        // text.
                                        float justSUM = myCursorSHT.getFloat(colSUM);
                                        String justOTM = myCursorSHT.getString(colOTM);
                                        String justKOM = myCursorSHT.getString(colKOM);
                                        String justKAT = myCursorSHT.getString(colKAT);

                                        // Paid flag sent as 0 or 1.
                                        int isOplaceno = 0;
                                        // Only the exact text "oplatcheno" gives 1; any other
                                        // mark, null included, gives 0, since the constant is on
                                        // the left of equals.
                                        if ("oplatcheno".equals(justOTM)) isOplaceno = 1;

                                        // Category labels from resources, compared in order; the
                                        // index of the first equal label becomes the code sent.
                                        String[] mas_kateg = getResources().getStringArray(R.array.kategory_names);
                                        // 17 is the code kept when no label matches; a label equal
                                        // to entry 17 also gives 17.
                                        int idASHT = 17;
                                        // A label equal to entry 3 gives 3, entry 12 gives 12, and
                                        // so on through entry 17. A null label throws a
                                        // NullPointerException at this first equals.
                                        if (justKAT.equals(mas_kateg[0])) {
                                            idASHT = 0;
                                        } else if (justKAT.equals(mas_kateg[1])) {
                                            idASHT = 1;
                                        } else if (justKAT.equals(mas_kateg[2])) {
                                            idASHT = 2;
                                        } else if (justKAT.equals(mas_kateg[3])) {
                                            idASHT = 3;
                                        } else if (justKAT.equals(mas_kateg[4])) {
                                            idASHT = 4;
                                        } else if (justKAT.equals(mas_kateg[5])) {
                                            idASHT = 5;
                                        } else if (justKAT.equals(mas_kateg[6])) {
                                            idASHT = 6;
                                        } else if (justKAT.equals(mas_kateg[7])) {
                                            idASHT = 7;
                                        } else if (justKAT.equals(mas_kateg[8])) {
                                            idASHT = 8;
                                        } else if (justKAT.equals(mas_kateg[9])) {
                                            idASHT = 9;
                                        } else if (justKAT.equals(mas_kateg[10])) {
                                            idASHT = 10;
                                        } else if (justKAT.equals(mas_kateg[11])) {
                                            idASHT = 11;
                                        } else if (justKAT.equals(mas_kateg[12])) {
                                            idASHT = 12;
                                        } else if (justKAT.equals(mas_kateg[13])) {
                                            idASHT = 13;
                                        } else if (justKAT.equals(mas_kateg[14])) {
                                            idASHT = 14;
                                        } else if (justKAT.equals(mas_kateg[15])) {
                                            idASHT = 15;
                                        } else if (justKAT.equals(mas_kateg[16])) {
                                            idASHT = 16;
                                        } else if (justKAT.equals(mas_kateg[17])) {
                                            idASHT = 17;
                                        }

                                        //Сам поток
                                        inputStream = null;
                                        // A new connection for each fine.
                                        HttpURLConnection connection = null;

                                        //Проверяем доступен адрес или нет
                                        try {
                                            //Получаем ссылку
                                            URL url = new URL(urlUpload);

                                            //Поток
                                            connection = (HttpURLConnection) url.openConnection();

                                            //Таймаут
                                            connection.setReadTimeout(READ_TIMEOUT);
                                            // Same endpoint and timeouts as the other requests.
                                            connection.setConnectTimeout(CONNECT_TIMEOUT);

                                            //Выбираем метод, стоит использовать тот же, что и в http-запросе
                                            connection.setRequestMethod("POST");

                                            //Публикуем данные
                                            connection.setDoInput(true);
                                            // DoOutput is set before the body is written.
                                            connection.setDoOutput(true);

                                            // The fine request sends ITEM_TYPE 203 with the date,
                                            // the comment as opisanie, summa, the category code,
                                            // the paid flag and the car id.
                                            Uri.Builder builder = new Uri.Builder()
                                                    .appendQueryParameter("ITEM_TYPE", 203 + "")
                                                    .appendQueryParameter("date", convertInt + "")
                                                    .appendQueryParameter("opisanie", justKOM + "")
                                                    .appendQueryParameter("summa", justSUM + "")
                                                    .appendQueryParameter("categori_shtraf", idASHT + "")
                                                    .appendQueryParameter("oplacheno", isOplaceno + "")
                                                    .appendQueryParameter("idCar", zapis_id + "");
                                            // Encoded as the POST body.
                                            String query = builder.build().getEncodedQuery();

                                            //Поток для отправки POST запроса
                                            OutputStream os = connection.getOutputStream();
                                            BufferedWriter writer = new BufferedWriter(
                                                    new OutputStreamWriter(os, "UTF-8"));
                                            writer.write(query);

                                            writer.flush();
                                            writer.close();
                                            os.close();

                                            // A failed fine request leaves inputStream null.
                                            inputStream = new BufferedInputStream(connection.getInputStream());
                                        } catch (Exception e) {
                                            //Если не удалось - вернется null
                                            if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                                Log.d("MyLogs", "EXPORT - Exception item");
                                            }
                                            // Fine failures are logged with code 203.
                                            goServerLog(errDataUpload + " - " + 203 + " - " + e.getMessage().toString());
                                        }

                                        //Получаем JSON с сервера (если не null)
                                        if (inputStream != null) {
                                            // Reads the fine reply; failures keep "null".
                                            try {
                                                //Получаем значение
                                                strDataItem = IOUtils.toString(inputStream, "UTF-8");
                                                //Закрываем поток
                                                inputStream.close();
                                            } catch (IOException e) {
                                                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                                    Log.d("MyLogs", "EXPORT - IOException item");
                                                }
                                                goServerLog(errDataDownload + " - " + 203 + " - " + e.getMessage().toString());
                                            } catch (Exception e) {
                                                goServerLog(errNotFound + " - " + 203 + " - " + e.getMessage().toString());
                                            } finally {
                                                IOUtils.closeQuietly(inputStream);
                                            }
                                        }
                                        // Disconnects before the fine reply is checked.
                                        if (connection != null) connection.disconnect();

                                        // A missing fine reply is only logged.
                                        if (strDataItem.equals("null")) {
                                            if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                                Log.d("MyLogs", "EXPORT - ошибка входящего потока");
                                            }
                                        } else {
                                            //Разбираем JSON
                                            try {
                                                // The fine reply is parsed for logging only.
                                                JSONObject JsonResponse = new JSONObject(strDataItem);
                                                JSONObject JsonData = JsonResponse.getJSONObject("data");
                                                int errorCar = JsonData.getInt("error");
                                                //Если запись не добавлена
                                                if (errorCar == 0) {
                                                    JSONObject JsonMessage = JsonResponse.getJSONObject("message");
                                                    if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                                        Log.d("MyLogs", "EXPORT - запись не добавлена - ERROR_CODE = " + JsonMessage.getString("code"));
                                                    }
                                                }
                                                //Если запись добавлена
                                                else {
                                                    if (errorCar == 1) {
                                                        if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                                            Log.d("MyLogs", "EXPORT - запись добавлена");
                                                        }
                                                    }
                                                }
                                            } catch (JSONException e) {
                                                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                                    Log.d("MyLogs", "EXPORT - JSONException item");
                                                }
                                                goServerLog(errDataProc + " - " + 203 + " - " + e.getMessage().toString());
                                            } catch (Exception e) {
                                                goServerLog(errNotFoundProc + " - " + 203 + " - " + e.getMessage().toString());
                                            }
                                        }

                                        try {
                                            // Pause after every fine.
                                            Thread.sleep(SLEEP_TIME);
                                        } catch (Exception e) {
                                        }

                                    } while (myCursorSHT.moveToNext());
                                } else {
                                    if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                        Log.d("MyLogs", "EXPORT - записей нет");
                                    }
                                }
                                // Closes the fines cursor.
                                myCursorSHT.close();

                                try {
                                    // Pause between the fines and tire tables.
                                    Thread.sleep(SLEEP_TIME);
                                } catch (Exception e) {
                                }


                                //-----ШИНОМОНТАЖ-----
                                //Получение ВСЕХ ЗАПИСЕЙ
                                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                    // Marks in logcat the start of the tire-service records.
                                    Log.d("MyLogs", "EXPORT шиномонтажа начат");
                                }
                                // Reads every row of mytable_shi.
                                Cursor myCursorSHI = myDBDOHOD.query("mytable_shi", null, null, null, null, null, null);
                                if (myCursorSHI.moveToFirst()) {
                                    // Uses the sum, the date, the repair type, the materials and
                                    // the period.
                                    int colSUM = myCursorSHI.getColumnIndex("summa_k_oplate");
                                    int colDATE = myCursorSHI.getColumnIndex("data");
                                    int colTIP_R = myCursorSHI.getColumnIndex("tip_remonta");
                                    int colRASH_M = myCursorSHI.getColumnIndex("rash_mat");
                                    int colPERIOD = myCursorSHI.getColumnIndex("period");

                                    // One POST per tire row, sent with ITEM_TYPE 204.
                                    do {
                                        //Вход
                                        String strDataItem = "null";

                                        // The counter keeps rising across tables.
                                        FOR_DATE_SEC_ADD++;
                                        // Converts and shifts the tire row's date.
                                        int convertInt = new ToolConvertOldDate().onConvert(myCursorSHI.getString(colDATE));
                                        convertInt = convertInt + FOR_DATE_SEC_ADD;
                                        // The sum is a float; the repair type and materials are
                                        // text.
                                        float justSUM = myCursorSHI.getFloat(colSUM);
                                        String tip_remonta = myCursorSHI.getString(colTIP_R);
                                        String rash_mat = myCursorSHI.getString(colRASH_M);
                                        // Read as an int; only its sign matters below.
                                        int period_for = myCursorSHI.getInt(colPERIOD);
                                        int prin = 0;
                                        // Any period above 0 sends hranenie as 1, so 3 gives 1
                                        // while 0 or a negative value gives 0.
                                        if (period_for > 0) prin = 1;

                                        //Сам поток
                                        inputStream = null;
                                        // A new connection for each tire row.
                                        HttpURLConnection connection = null;

                                        //Проверяем доступен адрес или нет
                                        try {
                                            //Получаем ссылку
                                            URL url = new URL(urlUpload);

                                            //Поток
                                            connection = (HttpURLConnection) url.openConnection();

                                            //Таймаут
                                            connection.setReadTimeout(READ_TIMEOUT);
                                            // Same endpoint and timeouts.
                                            connection.setConnectTimeout(CONNECT_TIMEOUT);

                                            //Выбираем метод, стоит использовать тот же, что и в http-запросе
                                            connection.setRequestMethod("POST");

                                            //Публикуем данные
                                            connection.setDoInput(true);
                                            // DoOutput is set before the body is written.
                                            connection.setDoOutput(true);

                                            // The tire request sends ITEM_TYPE 204 with the date,
                                            // the repair type as jobs, the materials, summa, the 0
                                            // or 1 hranenie flag and the car id.
                                            Uri.Builder builder = new Uri.Builder()
                                                    .appendQueryParameter("ITEM_TYPE", 204 + "")
                                                    .appendQueryParameter("date", convertInt + "")
                                                    .appendQueryParameter("jobs", tip_remonta + "")
                                                    .appendQueryParameter("material", rash_mat + "")
                                                    .appendQueryParameter("summa", justSUM + "")
                                                    .appendQueryParameter("hranenie", prin + "")
                                                    .appendQueryParameter("idCar", zapis_id + "");
                                            // Encoded as the POST body.
                                            String query = builder.build().getEncodedQuery();

                                            //Поток для отправки POST запроса
                                            OutputStream os = connection.getOutputStream();
                                            BufferedWriter writer = new BufferedWriter(
                                                    new OutputStreamWriter(os, "UTF-8"));
                                            writer.write(query);

                                            writer.flush();
                                            writer.close();
                                            os.close();

                                            // A failed tire request leaves inputStream null.
                                            inputStream = new BufferedInputStream(connection.getInputStream());
                                        } catch (Exception e) {
                                            //Если не удалось - вернется null
                                            if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                                Log.d("MyLogs", "EXPORT - Exception item");
                                            }
                                            // Tire failures are logged with code 204.
                                            goServerLog(errDataUpload + " - " + 204 + " - " + e.getMessage().toString());
                                        }

                                        //Получаем JSON с сервера (если не null)
                                        if (inputStream != null) {
                                            // Reads the tire reply; failures keep "null".
                                            try {
                                                //Получаем значение
                                                strDataItem = IOUtils.toString(inputStream, "UTF-8");
                                                //Закрываем поток
                                                inputStream.close();
                                            } catch (IOException e) {
                                                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                                    Log.d("MyLogs", "EXPORT - IOException item");
                                                }
                                                goServerLog(errDataDownload + " - " + 204 + " - " + e.getMessage().toString());
                                            } catch (Exception e) {
                                                goServerLog(errNotFound + " - " + 204 + " - " + e.getMessage().toString());
                                            } finally {
                                                IOUtils.closeQuietly(inputStream);
                                            }
                                        }
                                        // Disconnects before the tire reply is checked.
                                        if (connection != null) connection.disconnect();

                                        // A missing tire reply is only logged.
                                        if (strDataItem.equals("null")) {
                                            if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                                Log.d("MyLogs", "EXPORT - ошибка входящего потока");
                                            }
                                        } else {
                                            //Разбираем JSON
                                            try {
                                                // The tire reply is parsed for logging only.
                                                JSONObject JsonResponse = new JSONObject(strDataItem);
                                                JSONObject JsonData = JsonResponse.getJSONObject("data");
                                                int errorCar = JsonData.getInt("error");
                                                //Если запись не добавлена
                                                if (errorCar == 0) {
                                                    JSONObject JsonMessage = JsonResponse.getJSONObject("message");
                                                    if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                                        Log.d("MyLogs", "EXPORT - запись не добавлена - ERROR_CODE = " + JsonMessage.getString("code"));
                                                    }
                                                }
                                                //Если запись добавлена
                                                else {
                                                    if (errorCar == 1) {
                                                        if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                                            Log.d("MyLogs", "EXPORT - запись добавлена");
                                                        }
                                                    }
                                                }
                                            } catch (JSONException e) {
                                                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                                    Log.d("MyLogs", "EXPORT - JSONException item");
                                                }
                                                goServerLog(errDataProc + " - " + 204 + " - " + e.getMessage().toString());
                                            } catch (Exception e) {
                                                goServerLog(errNotFoundProc + " - " + 204 + " - " + e.getMessage().toString());
                                            }
                                        }

                                        try {
                                            // Pause after every tire row.
                                            Thread.sleep(SLEEP_TIME);
                                        } catch (Exception e) {
                                        }

                                    } while (myCursorSHI.moveToNext());
                                } else {
                                    if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                        Log.d("MyLogs", "EXPORT - записей нет");
                                    }
                                }
                                // Closes the tire cursor.
                                myCursorSHI.close();


                                try {
                                    // Pause between the tire and service tables.
                                    Thread.sleep(SLEEP_TIME);
                                } catch (Exception e) {
                                }


                                //-----ТО-----
                                //Получение ВСЕХ ЗАПИСЕЙ
                                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                    // Marks in logcat the start of the service records.
                                    Log.d("MyLogs", "EXPORT ТО начат");
                                }
                                // Reads every row of mytable_to, which has the widest set of
                                // columns sent here.
                                Cursor myCursorTO = myDBDOHOD.query("mytable_to", null, null, null, null, null, null);
                                if (myCursorTO.moveToFirst()) {
                                    // Nine column indexes are looked up once for the whole table.
                                    int colSUM = myCursorTO.getColumnIndex("summa_k_oplate");
                                    int colDATE = myCursorTO.getColumnIndex("data");
                                    int colTIP_T = myCursorTO.getColumnIndex("tip_to");
                                    int colODO = myCursorTO.getColumnIndex("odometr");
                                    int colRAB = myCursorTO.getColumnIndex("tip_rabot");
                                    int colZCHAST = myCursorTO.getColumnIndex("z_tchasti");
                                    int colNAME_S = myCursorTO.getColumnIndex("name_service");
                                    int colADRES = myCursorTO.getColumnIndex("adres");
                                    int colNOM_N = myCursorTO.getColumnIndex("nomer_naryada");

                                    // One POST per service row, sent with ITEM_TYPE 205.
                                    do {
                                        //Вход
                                        String strDataItem = "null";

                                        // The counter keeps rising across tables.
                                        FOR_DATE_SEC_ADD++;
                                        // Converts and shifts the service row's date.
                                        int convertInt = new ToolConvertOldDate().onConvert(myCursorTO.getString(colDATE));
                                        convertInt = convertInt + FOR_DATE_SEC_ADD;
                                        // The sum and odometer are floats; the other seven values
                                        // are text.
                                        float justSUM = myCursorTO.getFloat(colSUM);
                                        String tip_to = myCursorTO.getString(colTIP_T);
                                        // Sent below as the odometr parameter.
                                        float probig = myCursorTO.getFloat(colODO);
                                        String tip_rabot = myCursorTO.getString(colRAB);
                                        String z_tchasti = myCursorTO.getString(colZCHAST);
                                        String name_service = myCursorTO.getString(colNAME_S);
                                        String adres = myCursorTO.getString(colADRES);
                                        String nomer_naryada = myCursorTO.getString(colNOM_N);
                                        // Service kind sent as 0 or 1, starting at 0.
                                        int t_ogo = 0;
                                        // The daily-service label keeps 0. A type starting with
                                        // "ТО" in Cyrillic or "TO" in Latin letters gives 1, so
                                        // "ТО-2" gives 1. Anything else, null included, stays 0;
                                        // the null check comes before startsWith.
                                        if ("Ежедневное обслуживание".equals(tip_to)) t_ogo = 0;
                                        else if (tip_to != null && (tip_to.startsWith("ТО") || tip_to.startsWith("TO")))
                                            t_ogo = 1;

                                        //Сам поток
                                        inputStream = null;
                                        // A new connection for each service row.
                                        HttpURLConnection connection = null;

                                        //Проверяем доступен адрес или нет
                                        try {
                                            //Получаем ссылку
                                            URL url = new URL(urlUpload);

                                            //Поток
                                            connection = (HttpURLConnection) url.openConnection();

                                            //Таймаут
                                            connection.setReadTimeout(READ_TIMEOUT);
                                            // Same endpoint and timeouts.
                                            connection.setConnectTimeout(CONNECT_TIMEOUT);

                                            //Выбираем метод, стоит использовать тот же, что и в http-запросе
                                            connection.setRequestMethod("POST");

                                            //Публикуем данные
                                            connection.setDoInput(true);
                                            // DoOutput is set before the body is written.
                                            connection.setDoOutput(true);

                                            // The service request sends ITEM_TYPE 205 with the
                                            // date, the 0 or 1 kind, the odometer, the jobs, the
                                            // parts as material, the service name, address, order
                                            // number, summa and the car id. Each null text column
                                            // is sent as "null".
                                            Uri.Builder builder = new Uri.Builder()
                                                    .appendQueryParameter("ITEM_TYPE", 205 + "")
                                                    .appendQueryParameter("date", convertInt + "")
                                                    .appendQueryParameter("itypeto", t_ogo + "")
                                                    .appendQueryParameter("odometr", probig + "")
                                                    .appendQueryParameter("jobs", tip_rabot + "")
                                                    .appendQueryParameter("material", z_tchasti + "")
                                                    .appendQueryParameter("iservisname", name_service + "")
                                                    .appendQueryParameter("address", adres + "")
                                                    .appendQueryParameter("naryad", nomer_naryada + "")
                                                    .appendQueryParameter("summa", justSUM + "")
                                                    .appendQueryParameter("idCar", zapis_id + "");
                                            // Encoded as the POST body.
                                            String query = builder.build().getEncodedQuery();

                                            //Поток для отправки POST запроса
                                            OutputStream os = connection.getOutputStream();
                                            BufferedWriter writer = new BufferedWriter(
                                                    new OutputStreamWriter(os, "UTF-8"));
                                            writer.write(query);

                                            writer.flush();
                                            writer.close();
                                            os.close();

                                            // A failed service request leaves inputStream null.
                                            inputStream = new BufferedInputStream(connection.getInputStream());
                                        } catch (Exception e) {
                                            //Если не удалось - вернется null
                                            if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                                Log.d("MyLogs", "EXPORT - Exception item");
                                            }
                                            // Service failures are logged with code 205.
                                            goServerLog(errDataUpload + " - " + 205 + " - " + e.getMessage().toString());
                                        }

                                        //Получаем JSON с сервера (если не null)
                                        if (inputStream != null) {
                                            // Reads the service reply; failures keep "null".
                                            try {
                                                //Получаем значение
                                                strDataItem = IOUtils.toString(inputStream, "UTF-8");
                                                //Закрываем поток
                                                inputStream.close();
                                            } catch (IOException e) {
                                                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                                    Log.d("MyLogs", "EXPORT - IOException item");
                                                }
                                                goServerLog(errDataDownload + " - " + 205 + " - " + e.getMessage().toString());
                                            } catch (Exception e) {
                                                goServerLog(errNotFound + " - " + 205 + " - " + e.getMessage().toString());
                                            } finally {
                                                IOUtils.closeQuietly(inputStream);
                                            }
                                        }
                                        // Disconnects before the service reply is checked.
                                        if (connection != null) connection.disconnect();

                                        // A missing service reply is only logged.
                                        if (strDataItem.equals("null")) {
                                            if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                                Log.d("MyLogs", "EXPORT - ошибка входящего потока");
                                            }
                                        } else {
                                            //Разбираем JSON
                                            try {
                                                // The service reply is parsed for logging only.
                                                JSONObject JsonResponse = new JSONObject(strDataItem);
                                                JSONObject JsonData = JsonResponse.getJSONObject("data");
                                                int errorCar = JsonData.getInt("error");
                                                //Если запись не добавлена
                                                if (errorCar == 0) {
                                                    JSONObject JsonMessage = JsonResponse.getJSONObject("message");
                                                    if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                                        Log.d("MyLogs", "EXPORT - запись не добавлена - ERROR_CODE = " + JsonMessage.getString("code"));
                                                    }
                                                }
                                                //Если запись добавлена
                                                else {
                                                    if (errorCar == 1) {
                                                        if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                                            Log.d("MyLogs", "EXPORT - запись добавлена");
                                                        }
                                                    }
                                                }
                                            } catch (JSONException e) {
                                                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                                    Log.d("MyLogs", "EXPORT - JSONException item");
                                                }
                                                goServerLog(errDataProc + " - " + 205 + " - " + e.getMessage().toString());
                                            } catch (Exception e) {
                                                goServerLog(errNotFoundProc + " - " + 205 + " - " + e.getMessage().toString());
                                            }
                                        }

                                        try {
                                            // Pause after every service row.
                                            Thread.sleep(SLEEP_TIME);
                                        } catch (Exception e) {
                                        }

                                    } while (myCursorTO.moveToNext());
                                } else {
                                    if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                        Log.d("MyLogs", "EXPORT - записей нет");
                                    }
                                }
                                // Closes the service cursor.
                                myCursorTO.close();


                                try {
                                    // Pause between the service and repair tables.
                                    Thread.sleep(SLEEP_TIME);
                                } catch (Exception e) {
                                }


                                //-----РЕМОНТ-----
                                //Получение ВСЕХ ЗАПИСЕЙ
                                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                    // Marks in logcat the start of the repair records.
                                    Log.d("MyLogs", "EXPORT ремонт начат");
                                }
                                // Reads every row of mytable_zch; here the amount comes from the
                                // zena column.
                                Cursor myCursorZCH = myDBDOHOD.query("mytable_zch", null, null, null, null, null, null);
                                if (myCursorZCH.moveToFirst()) {
                                    // Uses the price, the date, the category, the name and the
                                    // work columns.
                                    int colSUM = myCursorZCH.getColumnIndex("zena");
                                    int colDATE = myCursorZCH.getColumnIndex("data");
                                    int colKAT = myCursorZCH.getColumnIndex("kategory");
                                    int colNAM = myCursorZCH.getColumnIndex("name");
                                    int colRAB = myCursorZCH.getColumnIndex("rabotyy");

                                    // One POST per repair row, sent with ITEM_TYPE 206.
                                    do {
                                        //Вход
                                        String strDataItem = "null";

                                        // The counter keeps rising across tables.
                                        FOR_DATE_SEC_ADD++;
                                        // Converts and shifts the repair row's date.
                                        int convertInt = new ToolConvertOldDate().onConvert(myCursorZCH.getString(colDATE));
                                        convertInt = convertInt + FOR_DATE_SEC_ADD;
                                        // The price is a float; the category, name and work are
                                        // text.
                                        float justSUM = myCursorZCH.getFloat(colSUM);
                                        String justKAT = myCursorZCH.getString(colKAT);
                                        String justNAM = myCursorZCH.getString(colNAM);
                                        String justRAB = myCursorZCH.getString(colRAB);

                                        // Category code starts at 7, the same code "protchee" maps
                                        // to, so an unknown label and that label send the same
                                        // value.
                                        int idAKAT = 7;
                                        // Fixed labels map in order to 0 through 7: "kusov" gives
                                        // 0, "dvigatel" 1, up to "protchee" 7. Constants sit on
                                        // the left of equals, so a null category falls through to
                                        // 7 without an exception.
                                        if ("kusov".equals(justKAT)) {
                                            idAKAT = 0;
                                        } else if ("dvigatel".equals(justKAT)) {
                                            idAKAT = 1;
                                        } else if ("transmissiya".equals(justKAT)) {
                                            idAKAT = 2;
                                        } else if ("shassi".equals(justKAT)) {
                                            idAKAT = 3;
                                        } else if ("elektro".equals(justKAT)) {
                                            idAKAT = 4;
                                        } else if ("tuning".equals(justKAT)) {
                                            idAKAT = 5;
                                        } else if ("sisupr".equals(justKAT)) {
                                            idAKAT = 6;
                                        } else if ("protchee".equals(justKAT)) {
                                            idAKAT = 7;
                                        }

                                        //Сам поток
                                        inputStream = null;
                                        // A new connection for each repair row.
                                        HttpURLConnection connection = null;

                                        //Проверяем доступен адрес или нет
                                        try {
                                            //Получаем ссылку
                                            URL url = new URL(urlUpload);

                                            //Поток
                                            connection = (HttpURLConnection) url.openConnection();

                                            //Таймаут
                                            connection.setReadTimeout(READ_TIMEOUT);
                                            // Same endpoint and timeouts.
                                            connection.setConnectTimeout(CONNECT_TIMEOUT);

                                            //Выбираем метод, стоит использовать тот же, что и в http-запросе
                                            connection.setRequestMethod("POST");

                                            //Публикуем данные
                                            connection.setDoInput(true);
                                            // DoOutput is set before the body is written.
                                            connection.setDoOutput(true);

                                            // The repair request sends ITEM_TYPE 206 with the
                                            // date, the name as material, the work as jobs, the
                                            // category code, summa and the car id.
                                            Uri.Builder builder = new Uri.Builder()
                                                    .appendQueryParameter("ITEM_TYPE", 206 + "")
                                                    .appendQueryParameter("date", convertInt + "")
                                                    .appendQueryParameter("material", justNAM + "")
                                                    .appendQueryParameter("jobs", justRAB + "")
                                                    .appendQueryParameter("category_remont", idAKAT + "")
                                                    .appendQueryParameter("summa", justSUM + "")
                                                    .appendQueryParameter("idCar", zapis_id + "");
                                            // Encoded as the POST body.
                                            String query = builder.build().getEncodedQuery();

                                            //Поток для отправки POST запроса
                                            OutputStream os = connection.getOutputStream();
                                            BufferedWriter writer = new BufferedWriter(
                                                    new OutputStreamWriter(os, "UTF-8"));
                                            writer.write(query);

                                            writer.flush();
                                            writer.close();
                                            os.close();

                                            // A failed repair request leaves inputStream null.
                                            inputStream = new BufferedInputStream(connection.getInputStream());
                                        } catch (Exception e) {
                                            //Если не удалось - вернется null
                                            if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                                Log.d("MyLogs", "EXPORT - Exception item");
                                            }
                                            // Repair failures are logged with code 206.
                                            goServerLog(errDataUpload + " - " + 206 + " - " + e.getMessage().toString());
                                        }

                                        //Получаем JSON с сервера (если не null)
                                        if (inputStream != null) {
                                            // Reads the repair reply; failures keep "null".
                                            try {
                                                //Получаем значение
                                                strDataItem = IOUtils.toString(inputStream, "UTF-8");
                                                //Закрываем поток
                                                inputStream.close();
                                            } catch (IOException e) {
                                                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                                    Log.d("MyLogs", "EXPORT - IOException item");
                                                }
                                                goServerLog(errDataDownload + " - " + 206 + " - " + e.getMessage().toString());
                                            } catch (Exception e) {
                                                goServerLog(errNotFound + " - " + 206 + " - " + e.getMessage().toString());
                                            } finally {
                                                IOUtils.closeQuietly(inputStream);
                                            }
                                        }
                                        // Disconnects before the repair reply is checked.
                                        if (connection != null) connection.disconnect();

                                        // A missing repair reply is only logged.
                                        if (strDataItem.equals("null")) {
                                            if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                                Log.d("MyLogs", "EXPORT - ошибка входящего потока");
                                            }
                                        } else {
                                            //Разбираем JSON
                                            try {
                                                // The repair reply is parsed for logging only.
                                                JSONObject JsonResponse = new JSONObject(strDataItem);
                                                JSONObject JsonData = JsonResponse.getJSONObject("data");
                                                int errorCar = JsonData.getInt("error");
                                                //Если запись не добавлена
                                                if (errorCar == 0) {
                                                    JSONObject JsonMessage = JsonResponse.getJSONObject("message");
                                                    if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                                        Log.d("MyLogs", "EXPORT - запись не добавлена - ERROR_CODE = " + JsonMessage.getString("code"));
                                                    }
                                                }
                                                //Если запись добавлена
                                                else {
                                                    if (errorCar == 1) {
                                                        if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                                            Log.d("MyLogs", "EXPORT - запись добавлена");
                                                        }
                                                    }
                                                }
                                            } catch (JSONException e) {
                                                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                                    Log.d("MyLogs", "EXPORT - JSONException item");
                                                }
                                                goServerLog(errDataProc + " - " + 206 + " - " + e.getMessage().toString());
                                            } catch (Exception e) {
                                                goServerLog(errNotFoundProc + " - " + 206 + " - " + e.getMessage().toString());
                                            }
                                        }

                                        try {
                                            // Pause after every repair row.
                                            Thread.sleep(SLEEP_TIME);
                                        } catch (Exception e) {
                                        }

                                    } while (myCursorZCH.moveToNext());
                                } else {
                                    if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                        Log.d("MyLogs", "EXPORT - записей нет");
                                    }
                                }
                                // Closes the repair cursor.
                                myCursorZCH.close();


                                try {
                                    // Pause between the repair and parking tables.
                                    Thread.sleep(SLEEP_TIME);
                                } catch (Exception e) {
                                }


                                //-----ПАРКОВКА-----
                                //Получение ВСЕХ ЗАПИСЕЙ
                                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                    // Marks in logcat the start of the parking records.
                                    Log.d("MyLogs", "EXPORT стоянка начат");
                                }
                                // Reads every row of mytable_par.
                                Cursor myCursorPAR = myDBDOHOD.query("mytable_par", null, null, null, null, null, null);
                                if (myCursorPAR.moveToFirst()) {
                                    // Uses the category, the hours, the total paid and the date.
                                    int colKAT = myCursorPAR.getColumnIndex("kategory");
                                    int colTCH = myCursorPAR.getColumnIndex("tchasov");
                                    int colSUM = myCursorPAR.getColumnIndex("summa_k_oplate");
                                    int colDATE = myCursorPAR.getColumnIndex("data");

                                    // One POST per parking row, sent with ITEM_TYPE 207.
                                    do {
                                        //Вход
                                        String strDataItem = "null";

                                        // The counter keeps rising across tables.
                                        FOR_DATE_SEC_ADD++;
                                        // Converts and shifts the parking row's date.
                                        int convertInt = new ToolConvertOldDate().onConvert(myCursorPAR.getString(colDATE));
                                        convertInt = convertInt + FOR_DATE_SEC_ADD;
                                        // Sum and hours are both read as floats, so 2 hours is
                                        // sent as "2.0".
                                        float justSUM = myCursorPAR.getFloat(colSUM);
                                        String justKAT = myCursorPAR.getString(colKAT);
                                        float justTCH = myCursorPAR.getFloat(colTCH);

                                        // Parking kind sent as 0 or 1, starting at 0.
                                        int id_par = 0;
                                        // Only "stoyanka" gives 1. "parkovka", any other label and
                                        // null all keep 0, because the constants sit on the left
                                        // of equals.
                                        if (!"parkovka".equals(justKAT)) {
                                            if ("stoyanka".equals(justKAT)) {
                                                id_par = 1;
                                            }
                                        }

                                        //Сам поток
                                        inputStream = null;
                                        // A new connection for each parking row.
                                        HttpURLConnection connection = null;

                                        //Проверяем доступен адрес или нет
                                        try {
                                            //Получаем ссылку
                                            URL url = new URL(urlUpload);

                                            //Поток
                                            connection = (HttpURLConnection) url.openConnection();

                                            //Таймаут
                                            connection.setReadTimeout(READ_TIMEOUT);
                                            // Same endpoint and timeouts.
                                            connection.setConnectTimeout(CONNECT_TIMEOUT);

                                            //Выбираем метод, стоит использовать тот же, что и в http-запросе
                                            connection.setRequestMethod("POST");

                                            //Публикуем данные
                                            connection.setDoInput(true);
                                            // DoOutput is set before the body is written.
                                            connection.setDoOutput(true);

                                            // The parking request sends ITEM_TYPE 207 with the
                                            // date, the hours, the 0 or 1 kind as typepar, summa
                                            // and the car id.
                                            Uri.Builder builder = new Uri.Builder()
                                                    .appendQueryParameter("ITEM_TYPE", 207 + "")
                                                    .appendQueryParameter("date", convertInt + "")
                                                    .appendQueryParameter("tchasov", justTCH + "")
                                                    .appendQueryParameter("typepar", id_par + "")
                                                    .appendQueryParameter("summa", justSUM + "")
                                                    .appendQueryParameter("idCar", zapis_id + "");
                                            // Encoded as the POST body.
                                            String query = builder.build().getEncodedQuery();

                                            //Поток для отправки POST запроса
                                            OutputStream os = connection.getOutputStream();
                                            BufferedWriter writer = new BufferedWriter(
                                                    new OutputStreamWriter(os, "UTF-8"));
                                            writer.write(query);

                                            writer.flush();
                                            writer.close();
                                            os.close();

                                            // A failed parking request leaves inputStream null.
                                            inputStream = new BufferedInputStream(connection.getInputStream());
                                        } catch (Exception e) {
                                            //Если не удалось - вернется null
                                            if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                                Log.d("MyLogs", "EXPORT - Exception item");
                                            }
                                            // Parking failures are logged with code 207.
                                            goServerLog(errDataUpload + " - " + 207 + " - " + e.getMessage().toString());
                                        }

                                        //Получаем JSON с сервера (если не null)
                                        if (inputStream != null) {
                                            // Reads the parking reply; failures keep "null".
                                            try {
                                                //Получаем значение
                                                strDataItem = IOUtils.toString(inputStream, "UTF-8");
                                                //Закрываем поток
                                                inputStream.close();
                                            } catch (IOException e) {
                                                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                                    Log.d("MyLogs", "EXPORT - IOException item");
                                                }
                                                goServerLog(errDataDownload + " - " + 207 + " - " + e.getMessage().toString());
                                            } catch (Exception e) {
                                                goServerLog(errNotFound + " - " + 207 + " - " + e.getMessage().toString());
                                            } finally {
                                                IOUtils.closeQuietly(inputStream);
                                            }
                                        }
                                        // Disconnects before the parking reply is checked.
                                        if (connection != null) connection.disconnect();

                                        // A missing parking reply is only logged.
                                        if (strDataItem.equals("null")) {
                                            if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                                Log.d("MyLogs", "EXPORT - ошибка входящего потока");
                                            }
                                        } else {
                                            //Разбираем JSON
                                            try {
                                                // The parking reply is parsed for logging only.
                                                JSONObject JsonResponse = new JSONObject(strDataItem);
                                                JSONObject JsonData = JsonResponse.getJSONObject("data");
                                                int errorCar = JsonData.getInt("error");
                                                //Если запись не добавлена
                                                if (errorCar == 0) {
                                                    JSONObject JsonMessage = JsonResponse.getJSONObject("message");
                                                    if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                                        Log.d("MyLogs", "EXPORT - запись не добавлена - ERROR_CODE = " + JsonMessage.getString("code"));
                                                    }
                                                }
                                                //Если запись добавлена
                                                else {
                                                    if (errorCar == 1) {
                                                        if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                                            Log.d("MyLogs", "EXPORT - запись добавлена");
                                                        }
                                                    }
                                                }
                                            } catch (JSONException e) {
                                                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                                    Log.d("MyLogs", "EXPORT - JSONException item");
                                                }
                                                goServerLog(errDataProc + " - " + 207 + " - " + e.getMessage().toString());
                                            } catch (Exception e) {
                                                goServerLog(errNotFoundProc + " - " + 207 + " - " + e.getMessage().toString());
                                            }
                                        }

                                        try {
                                            // Pause after every parking row.
                                            Thread.sleep(SLEEP_TIME);
                                        } catch (Exception e) {
                                        }

                                    } while (myCursorPAR.moveToNext());
                                } else {
                                    if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                        Log.d("MyLogs", "EXPORT - записей нет");
                                    }
                                }
                                // Closes the parking cursor.
                                myCursorPAR.close();


                                try {
                                    // Pause between the parking and insurance tables.
                                    Thread.sleep(SLEEP_TIME);
                                } catch (Exception e) {
                                }


                                //-----СТРАХОВКА-----
                                //Получение ВСЕХ ЗАПИСЕЙ
                                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                    // Marks in logcat the start of the insurance records.
                                    Log.d("MyLogs", "EXPORT страховка начат");
                                }
                                // Reads every row of mytable_str.
                                Cursor myCursorSTR = myDBDOHOD.query("mytable_str", null, null, null, null, null, null);
                                if (myCursorSTR.moveToFirst()) {
                                    // Uses the insurer name, the address, the total paid and the
                                    // date.
                                    int colNAM = myCursorSTR.getColumnIndex("name_strah");
                                    int colADR = myCursorSTR.getColumnIndex("adres");
                                    int colSUM = myCursorSTR.getColumnIndex("summa_k_oplate");
                                    int colDATE = myCursorSTR.getColumnIndex("data");

                                    // One POST per insurance row, sent with ITEM_TYPE 208.
                                    do {
                                        //Вход
                                        String strDataItem = "null";

                                        // The counter keeps rising across tables.
                                        FOR_DATE_SEC_ADD++;
                                        // Converts and shifts the insurance row's date.
                                        int convertInt = new ToolConvertOldDate().onConvert(myCursorSTR.getString(colDATE));
                                        convertInt = convertInt + FOR_DATE_SEC_ADD;
                                        // The sum is a float; the address and name are text and
                                        // are sent as stored.
                                        float justSUM = myCursorSTR.getFloat(colSUM);
                                        String justADR = myCursorSTR.getString(colADR);
                                        String justNAM = myCursorSTR.getString(colNAM);

                                        //Сам поток
                                        inputStream = null;
                                        // A new connection for each insurance row.
                                        HttpURLConnection connection = null;

                                        //Проверяем доступен адрес или нет
                                        try {
                                            //Получаем ссылку
                                            URL url = new URL(urlUpload);

                                            //Поток
                                            connection = (HttpURLConnection) url.openConnection();

                                            //Таймаут
                                            connection.setReadTimeout(READ_TIMEOUT);
                                            // Same endpoint and timeouts.
                                            connection.setConnectTimeout(CONNECT_TIMEOUT);

                                            //Выбираем метод, стоит использовать тот же, что и в http-запросе
                                            connection.setRequestMethod("POST");

                                            //Публикуем данные
                                            connection.setDoInput(true);
                                            // DoOutput is set before the body is written.
                                            connection.setDoOutput(true);

                                            // The insurance request sends ITEM_TYPE 208 with the
                                            // date, the address, the insurer name as name_str,
                                            // summa and the car id.
                                            Uri.Builder builder = new Uri.Builder()
                                                    .appendQueryParameter("ITEM_TYPE", 208 + "")
                                                    .appendQueryParameter("date", convertInt + "")
                                                    .appendQueryParameter("address", justADR + "")
                                                    .appendQueryParameter("name_str", justNAM + "")
                                                    .appendQueryParameter("summa", justSUM + "")
                                                    .appendQueryParameter("idCar", zapis_id + "");
                                            // Encoded as the POST body.
                                            String query = builder.build().getEncodedQuery();

                                            //Поток для отправки POST запроса
                                            OutputStream os = connection.getOutputStream();
                                            BufferedWriter writer = new BufferedWriter(
                                                    new OutputStreamWriter(os, "UTF-8"));
                                            writer.write(query);

                                            writer.flush();
                                            writer.close();
                                            os.close();

                                            // A failed insurance request leaves inputStream null.
                                            inputStream = new BufferedInputStream(connection.getInputStream());
                                        } catch (Exception e) {
                                            //Если не удалось - вернется null
                                            if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                                Log.d("MyLogs", "EXPORT - Exception item");
                                            }
                                            // Insurance failures are logged with code 208.
                                            goServerLog(errDataUpload + " - " + 208 + " - " + e.getMessage().toString());
                                        }

                                        //Получаем JSON с сервера (если не null)
                                        if (inputStream != null) {
                                            // Reads the insurance reply; failures keep "null".
                                            try {
                                                //Получаем значение
                                                strDataItem = IOUtils.toString(inputStream, "UTF-8");
                                                //Закрываем поток
                                                inputStream.close();
                                            } catch (IOException e) {
                                                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                                    Log.d("MyLogs", "EXPORT - IOException item");
                                                }
                                                goServerLog(errDataDownload + " - " + 208 + " - " + e.getMessage().toString());
                                            } catch (Exception e) {
                                                goServerLog(errNotFound + " - " + 208 + " - " + e.getMessage().toString());
                                            } finally {
                                                IOUtils.closeQuietly(inputStream);
                                            }
                                        }
                                        // Disconnects before the insurance reply is checked.
                                        if (connection != null) connection.disconnect();

                                        // A missing insurance reply is only logged.
                                        if (strDataItem.equals("null")) {
                                            if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                                Log.d("MyLogs", "EXPORT - ошибка входящего потока");
                                            }
                                        } else {
                                            //Разбираем JSON
                                            try {
                                                // The insurance reply is parsed for logging only.
                                                JSONObject JsonResponse = new JSONObject(strDataItem);
                                                JSONObject JsonData = JsonResponse.getJSONObject("data");
                                                int errorCar = JsonData.getInt("error");
                                                //Если запись не добавлена
                                                if (errorCar == 0) {
                                                    JSONObject JsonMessage = JsonResponse.getJSONObject("message");
                                                    if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                                        Log.d("MyLogs", "EXPORT - запись не добавлена - ERROR_CODE = " + JsonMessage.getString("code"));
                                                    }
                                                }
                                                //Если запись добавлена
                                                else {
                                                    if (errorCar == 1) {
                                                        if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                                            Log.d("MyLogs", "EXPORT - запись добавлена");
                                                        }
                                                    }
                                                }
                                            } catch (JSONException e) {
                                                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                                    Log.d("MyLogs", "EXPORT - JSONException item");
                                                }
                                                goServerLog(errDataProc + " - " + 208 + " - " + e.getMessage().toString());
                                            } catch (Exception e) {
                                                goServerLog(errNotFoundProc + " - " + 208 + " - " + e.getMessage().toString());
                                            }
                                        }

                                        try {
                                            // Pause after every insurance row.
                                            Thread.sleep(SLEEP_TIME);
                                        } catch (Exception e) {
                                        }

                                    } while (myCursorSTR.moveToNext());
                                } else {
                                    if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                        Log.d("MyLogs", "EXPORT - записей нет");
                                    }
                                }
                                // Closes the insurance cursor.
                                myCursorSTR.close();


                                try {
                                    // Pause before the last table of this database.
                                    Thread.sleep(SLEEP_TIME);
                                } catch (Exception e) {
                                }


                                //-----ПРОЧЕЕ-----
                                //Получение ВСЕХ ЗАПИСЕЙ
                                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                    // Marks in logcat the start of the other-expense records.
                                    Log.d("MyLogs", "EXPORT прочее начат");
                                }
                                // Reads every row of mytable, the last table of the per-car
                                // database.
                                Cursor myCursorPR = myDBDOHOD.query("mytable", null, null, null, null, null, null);
                                if (myCursorPR.moveToFirst()) {
                                    // Uses only the name, the date and the price.
                                    int colNAM = myCursorPR.getColumnIndex("name");
                                    int colDATE = myCursorPR.getColumnIndex("data");
                                    int colSUM = myCursorPR.getColumnIndex("zena");

                                    // One POST per row, sent with ITEM_TYPE 213.
                                    do {
                                        //Вход
                                        String strDataItem = "null";

                                        // The counter keeps rising across tables.
                                        FOR_DATE_SEC_ADD++;
                                        // Converts and shifts the row's date.
                                        int convertInt = new ToolConvertOldDate().onConvert(myCursorPR.getString(colDATE));
                                        convertInt = convertInt + FOR_DATE_SEC_ADD;
                                        // The price from zena is sent as summa, and the name as
                                        // stored.
                                        float justSUM = myCursorPR.getFloat(colSUM);
                                        String justNAM = myCursorPR.getString(colNAM);

                                        //Сам поток
                                        inputStream = null;
                                        // A new connection for each row.
                                        HttpURLConnection connection = null;

                                        //Проверяем доступен адрес или нет
                                        try {
                                            //Получаем ссылку
                                            URL url = new URL(urlUpload);

                                            //Поток
                                            connection = (HttpURLConnection) url.openConnection();

                                            //Таймаут
                                            connection.setReadTimeout(READ_TIMEOUT);
                                            // Same endpoint and timeouts.
                                            connection.setConnectTimeout(CONNECT_TIMEOUT);

                                            //Выбираем метод, стоит использовать тот же, что и в http-запросе
                                            connection.setRequestMethod("POST");

                                            //Публикуем данные
                                            connection.setDoInput(true);
                                            // DoOutput is set before the body is written.
                                            connection.setDoOutput(true);

                                            // This request sends ITEM_TYPE 213 with the date, the
                                            // name, summa and the car id.
                                            Uri.Builder builder = new Uri.Builder()
                                                    .appendQueryParameter("ITEM_TYPE", 213 + "")
                                                    .appendQueryParameter("date", convertInt + "")
                                                    .appendQueryParameter("name", justNAM + "")
                                                    .appendQueryParameter("summa", justSUM + "")
                                                    .appendQueryParameter("idCar", zapis_id + "");
                                            // Encoded as the POST body.
                                            String query = builder.build().getEncodedQuery();

                                            //Поток для отправки POST запроса
                                            OutputStream os = connection.getOutputStream();
                                            BufferedWriter writer = new BufferedWriter(
                                                    new OutputStreamWriter(os, "UTF-8"));
                                            writer.write(query);

                                            writer.flush();
                                            writer.close();
                                            os.close();

                                            // A failed request leaves inputStream null.
                                            inputStream = new BufferedInputStream(connection.getInputStream());
                                        } catch (Exception e) {
                                            //Если не удалось - вернется null
                                            if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                                Log.d("MyLogs", "EXPORT - Exception item");
                                            }
                                            // Failures in this table are logged with code 213.
                                            goServerLog(errDataUpload + " - " + 213 + " - " + e.getMessage().toString());
                                        }

                                        //Получаем JSON с сервера (если не null)
                                        if (inputStream != null) {
                                            // Reads the reply; failures keep "null".
                                            try {
                                                //Получаем значение
                                                strDataItem = IOUtils.toString(inputStream, "UTF-8");
                                                //Закрываем поток
                                                inputStream.close();
                                            } catch (IOException e) {
                                                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                                    Log.d("MyLogs", "EXPORT - IOException item");
                                                }
                                                goServerLog(errDataDownload + " - " + 213 + " - " + e.getMessage().toString());
                                            } catch (Exception e) {
                                                goServerLog(errNotFound + " - " + 213 + " - " + e.getMessage().toString());
                                            } finally {
                                                IOUtils.closeQuietly(inputStream);
                                            }
                                        }
                                        // Disconnects before the reply is checked.
                                        if (connection != null) connection.disconnect();

                                        // A missing reply is only logged.
                                        if (strDataItem.equals("null")) {
                                            if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                                Log.d("MyLogs", "EXPORT - ошибка входящего потока");
                                            }
                                        } else {
                                            //Разбираем JSON
                                            try {
                                                // The reply is parsed for logging only.
                                                JSONObject JsonResponse = new JSONObject(strDataItem);
                                                JSONObject JsonData = JsonResponse.getJSONObject("data");
                                                int errorCar = JsonData.getInt("error");
                                                //Если запись не добавлена
                                                if (errorCar == 0) {
                                                    JSONObject JsonMessage = JsonResponse.getJSONObject("message");
                                                    if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                                        Log.d("MyLogs", "EXPORT - запись не добавлена - ERROR_CODE = " + JsonMessage.getString("code"));
                                                    }
                                                }
                                                //Если запись добавлена
                                                else {
                                                    if (errorCar == 1) {
                                                        if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                                            Log.d("MyLogs", "EXPORT - запись добавлена");
                                                        }
                                                    }
                                                }
                                            } catch (JSONException e) {
                                                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                                    Log.d("MyLogs", "EXPORT - JSONException item");
                                                }
                                                goServerLog(errDataProc + " - " + 213 + " - " + e.getMessage().toString());
                                            } catch (Exception e) {
                                                goServerLog(errNotFoundProc + " - " + 213 + " - " + e.getMessage().toString());
                                            }
                                        }

                                        try {
                                            // Pause after every row of this table.
                                            Thread.sleep(SLEEP_TIME);
                                        } catch (Exception e) {
                                        }

                                    } while (myCursorPR.moveToNext());
                                } else {
                                    if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                        Log.d("MyLogs", "EXPORT - записей нет");
                                    }
                                }
                                // Closes the last cursor of the per-car database.
                                myCursorPR.close();

                                // The per-car database and its helper are closed only after all
                                // ten tables, which is why each table above could reuse myDBDOHOD.
                                myDBDOHOD.close();
                                oldDBHelperDOHOD.close();

                                try {
                                    // Pause before moving to the second database.
                                    Thread.sleep(SLEEP_TIME);
                                } catch (Exception e) {
                                }

                                //--Переходим к БАЗЕ всех расходов
                                OldDBNow oldDBHelperNow = new OldDBNow(context);

                                //Если у работника расходов версия 3
                                if (oldDBHelperNow.getReadableDatabase().getVersion() == 3){
                                    // The second database is read only when it reports version 3;
                                    // any other version skips its rows. The helper is still closed
                                    // after the if.
                                    SQLiteDatabase myDBNOW = oldDBHelperNow.getWritableDatabase();

                                    //Получение ВСЕХ ЗАПИСЕЙ
                                    if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                        // Marks in logcat the start of this car's rows from the
                                        // detals table.
                                        Log.d("MyLogs", "EXPORT расходников начат");
                                    }
                                    // Unlike the per-car tables, this one holds rows for several
                                    // cars, so only rows whose name_auto equals this car's name
                                    // are read. The name is bound through selectionArgs rather
                                    // than pasted into the SQL.
                                    Cursor myCursorDETAL = myDBNOW.query("detals", null, "name_auto = ?", new String[]{myNameCar}, null, null, null);
                                    if (myCursorDETAL.moveToFirst()) {
                                        // Ten column indexes are looked up once for this car's
                                        // rows.
                                        int colName_d = myCursorDETAL.getColumnIndex("name_detals");
                                        int colStatus = myCursorDETAL.getColumnIndex("status");
                                        int colDataAdd = myCursorDETAL.getColumnIndex("data_add");
                                        int colOdometrAdd = myCursorDETAL.getColumnIndex("odometr_add");
                                        int colPeriodData = myCursorDETAL.getColumnIndex("period_data");
                                        int colMecDay = myCursorDETAL.getColumnIndex("mec_day");
                                        int colPeriodOdometr = myCursorDETAL.getColumnIndex("period_odometr");
                                        int colDeystvie = myCursorDETAL.getColumnIndex("deystvie");
                                        int colPoData = myCursorDETAL.getColumnIndex("po_data");
                                        int colPoOdometr = myCursorDETAL.getColumnIndex("po_odometr");

                                        // One POST per detals row, sent with ITEM_TYPE 902.
                                        do {

                                            //Вход
                                            String strDataItem = "null";

                                            // The counter also covers these rows, continuing from
                                            // the last per-car table.
                                            FOR_DATE_SEC_ADD++;
                                            // The date comes from data_add and gets the same
                                            // conversion and shift as the other tables.
                                            int convertInt = new ToolConvertOldDate().onConvert(myCursorDETAL.getString(colDataAdd));
                                            convertInt = convertInt + FOR_DATE_SEC_ADD;
                                            String justDEYSTVIE = myCursorDETAL.getString(colDeystvie);
                                            String justName = myCursorDETAL.getString(colName_d);
                                            // The odometer at adding is a float; the periods,
                                            // status and limits are ints.
                                            float justODOMETR_ADD = myCursorDETAL.getFloat(colOdometrAdd);
                                            int justPERIOD_DATA = myCursorDETAL.getInt(colPeriodData);
                                            int justMEC_DAY = myCursorDETAL.getInt(colMecDay);
                                            // The period is read as a float and truncated toward
                                            // zero by the int cast, so 7500.9 is sent as 7500.
                                            int justPERIOD_ODOMETR = (int) myCursorDETAL.getFloat(colPeriodOdometr);
                                            int justSTATUS_ = myCursorDETAL.getInt(colStatus);
                                            int justPO_DATA = myCursorDETAL.getInt(colPoData);
                                            int justPO_ODOMETR = myCursorDETAL.getInt(colPoOdometr);

                                            // Action labels from resources: entry 0 gives 0, entry
                                            // 1 gives 1, and anything else keeps 2. A null action
                                            // throws a NullPointerException at the first equals.
                                            String[] detals_deys = getResources().getStringArray(R.array.detals_deys);
                                            // 2 is the code for any action label that matches
                                            // neither entry.
                                            int us_mon_deyst = 2;
                                            if (justDEYSTVIE.equals(detals_deys[0].toString())) {
                                                us_mon_deyst = 0;
                                            } else if (justDEYSTVIE.equals(detals_deys[1].toString())) {
                                                us_mon_deyst = 1;
                                            }

                                            // nextInt(5) returns 0 to 4, so randPro is 1 to 5,
                                            // drawn anew from a new Random for each row.
                                            int justRandPro = new Random().nextInt(5) + 1;

                                            //Сам поток
                                            inputStream = null;
                                            // A new connection for each detals row.
                                            HttpURLConnection connection = null;

                                            //Проверяем доступен адрес или нет
                                            try {
                                                //Получаем ссылку
                                                URL url = new URL(urlUpload);

                                                //Поток
                                                connection = (HttpURLConnection) url.openConnection();

                                                //Таймаут
                                                connection.setReadTimeout(READ_TIMEOUT);
                                                // Same endpoint and timeouts.
                                                connection.setConnectTimeout(CONNECT_TIMEOUT);

                                                //Выбираем метод, стоит использовать тот же, что и в http-запросе
                                                connection.setRequestMethod("POST");

                                                //Публикуем данные
                                                connection.setDoInput(true);
                                                // DoOutput is set before the body is written.
                                                connection.setDoOutput(true);

                                                // This request uses upper-case keys: the shifted
                                                // date as DATA_ADD, the action code as myaction, the
                                                // name, the odometer, the date and odometer periods,
                                                // mec_day as STATUS_TIME, the status, the two
                                                // limits, the random value and the car id as idCar.
                                                Uri.Builder builder = new Uri.Builder()
                                                        .appendQueryParameter("ITEM_TYPE", 902 + "")
                                                        .appendQueryParameter("DATA_ADD", convertInt + "")
                                                        .appendQueryParameter("myaction", us_mon_deyst + "")
                                                        .appendQueryParameter("NAME", justName + "")
                                                        .appendQueryParameter("ODOM_ADD", justODOMETR_ADD + "")
                                                        .appendQueryParameter("TIME_PER", justPERIOD_DATA + "")
                                                        .appendQueryParameter("STATUS_TIME", justMEC_DAY + "")
                                                        .appendQueryParameter("ODOM_PER", justPERIOD_ODOMETR + "")
                                                        .appendQueryParameter("mySTATUS", justSTATUS_ + "")
                                                        .appendQueryParameter("PO_TIME", justPO_DATA + "")
                                                        .appendQueryParameter("PO_ODOM", justPO_ODOMETR + "")
                                                        .appendQueryParameter("randPro", justRandPro + "")
                                                        .appendQueryParameter("idCar", zapis_id + "");
                                                // Encoded as the POST body.
                                                String query = builder.build().getEncodedQuery();

                                                //Поток для отправки POST запроса
                                                OutputStream os = connection.getOutputStream();
                                                BufferedWriter writer = new BufferedWriter(
                                                        new OutputStreamWriter(os, "UTF-8"));
                                                writer.write(query);

                                                writer.flush();
                                                writer.close();
                                                os.close();

                                                // A failed request leaves inputStream null.
                                                inputStream = new BufferedInputStream(connection.getInputStream());
                                            } catch (Exception e) {
                                                //Если не удалось - вернется null
                                                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                                    Log.d("MyLogs", "EXPORT - Exception item");
                                                }
                                                // Failures for these rows are logged with code 902.
                                                goServerLog(errDataUpload + " - " + 902 + " - " + e.getMessage().toString());
                                            }

                                            //Получаем JSON с сервера (если не null)
                                            if (inputStream != null) {
                                                // Reads the reply; failures keep "null".
                                                try {
                                                    //Получаем значение
                                                    strDataItem = IOUtils.toString(inputStream, "UTF-8");
                                                    //Закрываем поток
                                                    inputStream.close();
                                                } catch (IOException e) {
                                                    if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                                        Log.d("MyLogs", "EXPORT - IOException item");
                                                    }
                                                    goServerLog(errDataDownload + " - " + 902 + " - " + e.getMessage().toString());
                                                } catch (Exception e) {
                                                    goServerLog(errNotFound + " - " + 902 + " - " + e.getMessage().toString());
                                                } finally {
                                                    IOUtils.closeQuietly(inputStream);
                                                }
                                            }
                                            // Disconnects before the reply is checked.
                                            if (connection != null) connection.disconnect();

                                            // A missing reply is only logged.
                                            if (strDataItem.equals("null")) {
                                                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                                    Log.d("MyLogs", "EXPORT - ошибка входящего потока");
                                                }
                                            } else {
                                                //Разбираем JSON
                                                try {
                                                    // The reply is parsed for logging only.
                                                    JSONObject JsonResponse = new JSONObject(strDataItem);
                                                    JSONObject JsonData = JsonResponse.getJSONObject("data");
                                                    int errorCar = JsonData.getInt("error");
                                                    //Если запись не добавлена
                                                    if (errorCar == 0) {
                                                        JSONObject JsonMessage = JsonResponse.getJSONObject("message");
                                                        if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                                            Log.d("MyLogs", "EXPORT - запись не добавлена - ERROR_CODE = " + JsonMessage.getString("code"));
                                                        }
                                                    }
                                                    //Если запись добавлена
                                                    else {
                                                        if (errorCar == 1) {
                                                            if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                                                Log.d("MyLogs", "EXPORT - запись добавлена");
                                                            }
                                                        }
                                                    }
                                                } catch (JSONException e) {
                                                    if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                                        Log.d("MyLogs", "EXPORT - JSONException item");
                                                    }
                                                    goServerLog(errDataProc + " - " + 902 + " - " + e.getMessage().toString());
                                                } catch (Exception e) {
                                                    goServerLog(errNotFoundProc + " - " + 902 + " - " + e.getMessage().toString());
                                                }
                                            }

                                            try {
                                                // Pause after every detals row.
                                                Thread.sleep(SLEEP_TIME);
                                            } catch (Exception e) {
                                            }

                                        } while (myCursorDETAL.moveToNext());
                                    } else {
                                        if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                            // A car with no matching detals rows only writes this
                                            // logcat line and goes on.
                                            Log.d("MyLogs", "EXPORT - доходных записей нет");
                                        }
                                    }
                                    // Closes the detals cursor and then the database opened inside
                                    // the version check.
                                    myCursorDETAL.close();

                                    myDBNOW.close();
                                }

                                // Closes the helper whether or not its version was 3.
                                oldDBHelperNow.close();
                            }
                        }
                    }
                    //Если база данных устаревшая
                    else {
                        // An outdated car database is closed without sending anything. Its reply
                        // text stays "null", so if it is the last car the whole run reports
                        // failure.
                        oldDBHelper.close();
                        if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                            Log.d("MyLogs", "EXPORT - устарелая база");
                        }
                        // Outdated databases are also reported to the server log, without the car
                        // name.
                        goServerLogs("EXPORT - устарелая база");
                    }
                }
            }
            //END Вход

            //Выход
            return strDataCars;
        }

        /**
         * Runs on the UI thread with the value doInBackground returned. It logs the end, shows a
         * snackbar when the run stopped offline, sets the status text, hides the spinner and shows
         * the result area.
         */
        @Override
        protected void onPostExecute(String resultToDisplay) {
            super.onPostExecute(resultToDisplay);
            if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                Log.d("MyLogs", "EXPORT - окончен");
            }
            // Sent whatever the outcome, as the counterpart of the start log in onPreExecute.
            goServerLogs("EXPORT - окончен");
            // Offline runs show the connection-error snackbar, anchored on ll_back. The text set
            // in either branch is then set again by the result check below, which runs last.
            if (goAlterDialog) {
                new ToolSnackbarLong(context, ll_back, getString(R.string.error_connect_text), R.color.md_lime_500, R.color.text_dark_primary);
                tv_ok.setText(getResources().getString(R.string.zaversheno_neuspeshno));
            } else {
                tv_ok.setText(getResources().getString(R.string.f_db_zaver));
            }
            if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                Log.d("MyLogs", "EXPORT - resultToDisplay = " + resultToDisplay);
            }
            // The text the user ends up seeing depends on the last car's reply alone: "null" shows
            // the failed message, any other reply the done message, even when that reply refused
            // the car.
            if (resultToDisplay.equals("null")) {
                tv_ok.setText(getResources().getString(R.string.zaversheno_neuspeshno));
            } else {
                tv_ok.setText(getResources().getString(R.string.f_db_zaver));
            }
            // Hides the spinner and shows the result area. The buttons were disabled in
            // onPreExecute and stay disabled.
            rl_progress.setVisibility(View.GONE);
            ll_ok.setVisibility(View.VISIBLE);
        }
    }

    //Отправляем лог на сервер
    void goServerLog(String error) {
        // Starts a new ToolLogs task for the current user id with the message as its only
        // argument; this one is used for error messages.
        new ToolLogs(myUserID).execute(error);
    }

    //Отправляем лог на сервер
    void goServerLogs(String logsOnServer) {
        // Same call as goServerLog, used for progress lines; each call starts its own ToolLogs
        // task.
        new ToolLogs(myUserID).execute(logsOnServer);
    }
}
