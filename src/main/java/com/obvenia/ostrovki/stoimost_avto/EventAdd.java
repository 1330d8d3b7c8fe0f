/*
 * Lets the user create an event, edit one, or start one from a template, with a name, description,
 * colour and from/to time range, and saves it by POSTing form-encoded fields to a server. onCreate
 * reads the edit/copy flags and event id from the launching Intent and fills defaults: now, now
 * plus two days, and a random colour. When editing or copying it also starts MyEventDown, whose
 * JSON reply later overwrites those defaults on the UI thread. The done menu item leads to
 * onDataUpload, which validates the views into the ev* fields and starts MyAddEvent to send them.
 * Both tasks share goAlterDialog and the ev* fields with the activity, and each signals "no reply"
 * by leaving its result as the string "null".
 */
package com.obvenia.ostrovki.stoimost_avto;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import eltos.simpledialogfragment.SimpleDialog;
import eltos.simpledialogfragment.color.SimpleColorDialog;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Random;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides hosting the form, the activity receives colour picker results through
 * SimpleDialog.OnDialogResultListener; onResult tells them apart from other dialogs by the
 * COLOR_DIALOG tag.
 */
public class EventAdd extends AppCompatActivity
                                implements SimpleDialog.OnDialogResultListener {
    private static final int CATEGORY_IT = 404;
    //таймаут 300 сеек.
    private static final int CONNECT_TIMEOUT = 300 * 1000;
    private static final int READ_TIMEOUT    = 300 * 1000;

    private static final String KEY_TITLE = "title";

    /**
     * 24*60*60 = 86,400 seconds; onCreate multiplies it by 2 and by 1000 to place the default end
     * two days after the start.
     */
    private static final int SEC_DAY = (24*60*60); //соекунды в сутках



    /**
     * Private preferences named by R.string.APP_PREFERENCES; in this class only the user id is
     * read from them.
     */
    private SharedPreferences mSettings;

    EditText et_name;
    EditText et_description;
    NestedScrollView scroll_list;
    TextView tv_filtr_date_from;
    TextView tv_filtr_date_to;

    /**
     * Each ToolDataDoSet is constructed with one of the two date text views; its dateAndTime holds
     * the chosen moment in milliseconds, which onDataUpload converts to seconds.
     */
    ToolDataDoSet filtrDateFrom;
    ToolDataDoSet filtrDateTo;
    RelativeLayout rl_color;

    /**
     * Assigned only when the done item is pressed, just before onDataUpload; that is the only path
     * that starts MyAddEvent, so it is set whenever MyAddEvent disables and re-enables it.
     */
    MenuItem menuItemDone;

    AppBarLayout appbar;
    CoordinatorLayout main_content;

    Toolbar toolbar = null;

    Context context;
    Intent intent;
    /**
     * User id from preferences, 0 when none is stored; it is sent as id_event_or_id when a new or
     * template event is saved.
     */
    int myID = 0;
    /**
     * Written on the background thread by whichever task runs, true when ToolPortConnect reports
     * no connection; onPostExecute reads it to show the connection snackbar instead of a failure
     * one.
     */
    Boolean goAlterDialog = false;
    /**
     * Filled from message.code of a server reply whose data.error is 0, then appended to the text
     * of the error dialog.
     */
    String ErrorCode = ""; //Код ошибки
    /**
     * strUrl receives saved events; strUrlDown returns one event looked up by evID.
     */
    String strUrl     = ToolVars.SITE_URL + "/php/m/ver-45/event_add";
    String strUrlDown = ToolVars.SITE_URL + "/php/m/ver-45/event_down";

    ToolSnackbar    mSnackbar;
    CollapsingToolbarLayout collapsing_toolbar;
    android.content.SharedPreferences.Editor editor;
    /**
     * Both flags come from Intent extras; when MyAddEvent chooses between create and edit, the
     * copy flag takes priority over the edit flag.
     */
    private Boolean COPY_TO_TEMPLATE = false;
    Boolean ITEM_EDIT = false;

    ImageView backdrop;

    /**
     * The event as last loaded from the server or validated from the form: dates in whole seconds,
     * colour as hex digits without '#'. The colour default is replaced by a random one in
     * onCreate.
     */
    int evID     = 0;
    String evName = "";
    String evDesc = "";
    String evColor = "ff774433";
    int evDateFrom = 0;
    int evDateTo   = 0;

    /**
     * Passed to the colour dialog's show call and matched in onResult, so results of any other
     * dialog are ignored.
     */
    String COLOR_DIALOG = "COLOR_DIALOG";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.event_add);

        intent = getIntent();
        context = this;
        //SharedPreferences
        mSettings = getSharedPreferences(getString(R.string.APP_PREFERENCES), Context.MODE_PRIVATE);
        editor = mSettings.edit();
        //ИД пользователя
        myID = mSettings.getInt(getString(R.string.APP_PREFERENCES_GLOBAL_ID), 0);
        main_content = (CoordinatorLayout) findViewById(R.id.main_content);
        appbar = (AppBarLayout) findViewById(R.id.appbar);
        collapsing_toolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        backdrop = (ImageView) findViewById(R.id.backdrop);
        //Вставили тулбар
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        scroll_list = (NestedScrollView)findViewById(R.id.scroll_list);
        setSupportActionBar(toolbar);
        //Кнопка возврат на пред страничку
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setHomeButtonEnabled(true);


        rl_color = (RelativeLayout) findViewById(R.id.rl_color);

        et_name = (EditText) findViewById(R.id.et_name);
        et_description = (EditText) findViewById(R.id.et_description);

        // Missing extras fall back to false and 0, so a plain launch opens an empty form for a new
        // event.
        if (intent != null) {
            ITEM_EDIT = intent.getBooleanExtra(getString(R.string.PUTEXTRA_EDIT), false);
            evID = intent.getIntExtra(getString(R.string.PUTEXTRA_ID), 0);
            COPY_TO_TEMPLATE  = intent.getBooleanExtra(getString(R.string.PUTEXTRA_COPY), false);
        }

        // Editing sets the edit title and fetches the event by evID; the fetch runs asynchronously
        // and fills the form only when its reply arrives.
        if(ITEM_EDIT) {
            //Редактировать
            getSupportActionBar().setTitle(getResources().getString(R.string.f_plan_edit).toString());
            //Закачка с сервера
            new MyEventDown().execute(strUrlDown);
        }
        //Всавить из шаблона
        if (COPY_TO_TEMPLATE) {
            // A template copy fetches the stored event the same way, but MyAddEvent later sends it
            // as a new event because COPY_TO_TEMPLATE is set.
            getSupportActionBar().setTitle(getResources().getString(R.string.f_pattern).toString());
            //Закачка с сервера
            new MyEventDown().execute(strUrlDown);
        }

        //filter date
        tv_filtr_date_from = (TextView) findViewById(R.id.tv_filtr_date_from);  //отбор даты от
        tv_filtr_date_to = (TextView) findViewById(R.id.tv_filtr_date_to);  //отбор даты до
        // Each date helper is given the context and the text view it belongs to.
        filtrDateFrom = new ToolDataDoSet(context, tv_filtr_date_from);
        filtrDateTo = new ToolDataDoSet(context, tv_filtr_date_to);
        //Отображаем в текст дату
        Calendar calendar = Calendar.getInstance();
        // These defaults are written after MyEventDown has been started, but that task's
        // onPostExecute runs on the UI thread only after onCreate returns, so loaded dates and
        // colour overwrite them.
        filtrDateFrom.dateAndTime.setTimeInMillis(calendar.getTimeInMillis());
        // 2 * 86,400 * 1000 = 172,800,000 ms, which still fits in int, so the end defaults to
        // exactly two days after the start.
        filtrDateTo.dateAndTime.setTimeInMillis(calendar.getTimeInMillis() + (2 * SEC_DAY * 1000) ); //Прибавить через обмчный метод
        filtrDateFrom.setInitialDateTime();
        filtrDateTo.setInitialDateTime();

        //Присваимаем цвет по умочанию
        Random rnd = new Random();
        // nextInt(170) gives 0..169, so each channel is 70..239 (hex 46..ef), always two hex
        // digits; the three parts make six digits, e.g. 70, 200, 239 give "46c8ef", which
        // parseColor reads as an opaque colour.
        int colorFone = rnd.nextInt(170) + 70;
        int colorText = rnd.nextInt(170) + 70;
        int colorPoint = rnd.nextInt(170) + 70;
        evColor = Integer.toHexString(colorFone) + Integer.toHexString(colorText) + Integer.toHexString(colorPoint);

        // Logging throughout the class happens only when the LOG_VIEW resource flag is true.
        if (getResources().getBoolean(R.bool.LOG_VIEW)) {
            Log.d(getString(R.string.MyLog), "evColor = " + evColor);
        }
        int colorCurren = Color.parseColor("#" + evColor);
        // The colour is shown as a ToolCirchleFormLegend drawable set as the background of
        // rl_color; the same step repeats wherever evColor changes.
        rl_color.setBackground(new ToolCirchleFormLegend(colorCurren));
    }


    //Выбор даты с
    public void onFiltrDateFrom(View v) {
        if (getResources().getBoolean(R.bool.LOG_VIEW)) {
            Log.d(getString(R.string.MyLog),"\u0424\u0438\u043b\u044c\u0442\u0440 \u0441");
        }
        // Hands the start value to its ToolDataDoSet; onDataUpload later reads the result from
        // dateAndTime.
        filtrDateFrom.setDate();
    }

    //Выбор даты до
    public void onFiltrDateTo(View v) {
        if (getResources().getBoolean(R.bool.LOG_VIEW)) {
            Log.d(getString(R.string.MyLog),"\u0424\u0438\u043b\u044c\u0442\u0440 \u0434\u043e");
        }
        // Hands the end value to its ToolDataDoSet; onDataUpload compares it with the start before
        // saving.
        filtrDateTo.setDate();
    }

    //Выбор цвета
    public void onColorPalette(View v) {
        // Opens the colour picker preset to the current evColor, with custom colours allowed; the
        // choice comes back through onResult under the COLOR_DIALOG tag.
        if (getResources().getBoolean(R.bool.LOG_VIEW)) {
            Log.d(getString(R.string.MyLog),"\u0412\u044b\u0431\u043e\u0440 \u0446\u0432\u0435\u0442\u0430");
        }
        // Создать диалог выбора
        SimpleColorDialog.build()
                .title(R.string.event_color)
                .colorPreset(Color.parseColor("#" + evColor))
                .allowCustom(true)
                .show(this, COLOR_DIALOG);
    }


    //описываем диалог палитры
    @Override
    public boolean onResult(@NonNull String dialogTag, int which, @NonNull Bundle extras) {
        // Событие будет перехвачено в диалоге
        if (which == BUTTON_POSITIVE && COLOR_DIALOG.equals(dialogTag)) {
            // The picked colour arrives as an int under "SimpleColorDialogcolor"; toHexString
            // turns it into ARGB digits, e.g. 0xff336699 gives "ff336699", which parseColor reads
            // as #AARRGGBB.
            if (extras != null) {
                //Выставили Цвет
                evColor = "" + Integer.toHexString(extras.getInt("SimpleColorDialogcolor"));
                int colorCurren = Color.parseColor("#" + evColor);
                rl_color.setBackground(new ToolCirchleFormLegend(colorCurren));
                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                    Log.d(getString(R.string.MyLog),"evColor = " + evColor);
                }
            }
            // Returning true marks the result as handled; any other button or tag returns false.
            return true;
        }
        return false;
    }

    //Обработчик нажатия кнопки Назад
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //Делаем меню
        getMenuInflater().inflate(R.menu.menu_done, menu);
        // The inflated menu supplies the menu_done item handled in onOptionsItemSelected.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //скрыть клавиатуру если вдруг открыта
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden before any menu action, but only when a view has focus, because
        // the window token is taken from that view.
        if (getCurrentFocus()!=null)
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        // Обработка выбора элемента
        int id = item.getItemId();
        switch (id) {
            //Обрабатываем нажатие стрелки
            case android.R.id.home:
                // The home arrow closes the screen without saving.
                this.finish();
                return true;
            //Done
            case R.id.menu_done:
                // Stored so MyAddEvent can disable this item during the save and re-enable it
                // afterwards.
                menuItemDone = item;
                // Keeps the soft keyboard hidden while the save runs.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                //Отправляем данные на сервер
                onDataUpload();
                return true;
            //Все остальное обраываем в родном методе
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    //отправляем данные в указанный файл на сервер PHP
    void onDataUpload() {
        //работаем с полями
        if(et_name.getText().length() == 0) {
            // An empty name stops the save with an error snackbar and nothing is sent.
            mSnackbar = new ToolSnackbar(context, main_content, getString(R.string.event_error_name),
                                R.color.md_red_500, R.color.md_white_1000);
            return;
        }else {
            evName = et_name.getText().toString();
        }
        // An empty description is sent as an empty string.
        if(et_description.getText().length() == 0){
            evDesc = "";
        }else{
            evDesc = et_description.getText().toString();
        }


        // Milliseconds divided by 1000 and cast to int drop the fraction, e.g. 90,061,500 ms
        // becomes 90,061 s.
        evDateFrom = (int)(filtrDateFrom.dateAndTime.getTimeInMillis()/1000L);
        evDateTo   = (int)(filtrDateTo.dateAndTime.getTimeInMillis()/1000L);

        // Equal times are rejected too, so the end must be at least one second after the start.
        if(evDateFrom >= evDateTo) {
            mSnackbar = new ToolSnackbar(context, main_content, getString(R.string.event_error_date),
                    R.color.md_red_500, R.color.md_white_1000);
            return;
        }

        //После всех проверок
        new EventAdd.MyAddEvent().execute(strUrl);
    }

    //Закачиваем событие с сервера
    private class MyEventDown extends AsyncTask<String, String, String> {
        /**
         * Loads one event by evID: a progress dialog in onPreExecute, the POST on a background
         * thread, then JSON parsed and copied into the views in onPostExecute.
         */
        ProgressDialog pd;
        /**
         * Stays "null" when offline, when the request fails or when reading fails; onPostExecute
         * treats that value as no reply.
         */
        String resultToDisplay = "null";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //Сново делаем видимым прогресс диалог
            pd = new ProgressDialog(context);
            pd.setTitle(getResources().getString(R.string.f_ogidayte));
            pd.setMessage(getResources().getString(R.string.f_operload));
            pd.show();
        }

        @Override
        protected String doInBackground(String... params) {
            InputStream in = null;
            HttpURLConnection urlConnection = null;
            // Generate Post Data
            //Параметры запросы пишем не в строку как в get а в переменную dataSend
            //Заносим в нее и секто безопасненько параметры

            String strUrl = params[0];
            // With no connection, no request is made, the flag is raised and the result stays
            // "null".
            if (new ToolPortConnect().isOnline()) {
                //есть связь
                goAlterDialog = false;
                try {
                    URL url = new URL(strUrl);
                    if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                        Log.d(getString(R.string.MyLog), "url = " + url);
                    }

                    // A POST with input and output enabled; its body is the single form field
                    // evID.
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setReadTimeout(READ_TIMEOUT);
                    urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);
                    //Параметры
                    Uri.Builder builder = new Uri.Builder()
                            .appendQueryParameter("evID", "" + evID);
                    // getEncodedQuery gives the pairs without a leading '?', e.g. "evID=42", which
                    // is written as the UTF-8 request body.
                    String query = builder.build().getEncodedQuery();
                    OutputStream os = urlConnection.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(query);
                    writer.flush();
                    writer.close();
                    os.close();
                    urlConnection.connect();
                    //Получаем данные с сайта и декодируем
                    in = new BufferedInputStream(urlConnection.getInputStream());
                } catch (Exception e) {
                    // Any failure here, including an error status that makes getInputStream throw,
                    // leaves in null, so the result stays "null".
                    if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                        Log.d(getString(R.string.MyLog), "Exception");
                    }
                }

                if(in != null){
                    try {
                        // The whole body is read as one UTF-8 string; if reading throws, the
                        // stream is closed quietly and the result keeps its "null" value.
                        resultToDisplay = IOUtils.toString(in, "UTF-8");
                        in.close();
                    } catch (IOException e) {
                        IOUtils.closeQuietly(in);
                        if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                            Log.d(getString(R.string.MyLog), "IOException");
                        }
                    }
                }
                // The connection is released both after success and after failure, once it has
                // been opened.
                if (urlConnection != null) urlConnection.disconnect();

            } else {
                goAlterDialog = true;
            }
            return resultToDisplay;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The progress dialog is closed before any message appears.
            if (pd.isShowing()){
                pd.cancel();
            }
            // Offline gives the connection snackbar; an online attempt with no reply gives the
            // download error. Both leave the result "null", and the else-if keeps the two messages
            // apart.
            if(goAlterDialog) {
                new ToolSnackbarLong(context, main_content, getString(R.string.error_connect_text),
                        R.color.md_lime_500, R.color.text_dark_primary);
            } else if(resultToDisplay.equals("null")) {
                new ToolSnackbarLong(context, main_content, getString(R.string.f_err_down),
                        R.color.md_red_500, R.color.md_white_1000);
            }
            if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                Log.d(getString(R.string.MyLog), "resultToDisplay = " + resultToDisplay);
            }
            int otvet = 0;
            JSONObject jsonRoot;
            JSONObject json_item;
            //Если вообще не удалось подкоючиться с сайтом
            if(!resultToDisplay.equals("null")) {
                try {
                    // Creating JSONObject
                    jsonRoot = new JSONObject(result);

                    // Expected shape: data.error, plus message.code on failure or item on success.
                    // An error value of 0 shows the server error, 1 fills the form, and any other
                    // value changes nothing but the log.
                    JSONObject jobjData = jsonRoot.getJSONObject("data");
                    //Ответ пришел что то пошло не так
                    otvet = jobjData.getInt("error");

                    if(otvet == 0){
                        //Ошибка на сервере
                        JSONObject jobjMessage = jsonRoot.getJSONObject("message");
                        // The server's code is shown under the download error text in a dialog
                        // that only its OK button closes.
                        ErrorCode = jobjMessage.getString("code");

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(getString(R.string.f_error))  // заголовок
                                .setMessage(getString(R.string.f_err_down) + "\n" + ErrorCode) // сообщение
                                .setCancelable(false)
                                .setNegativeButton(getString(R.string.f_app_ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });

                        AlertDialog alert = builder.create();
                        //Выводим сообщение
                        alert.show();
                    }else if(otvet == 1){
                        // The item gives the event in the same units as the ev* fields: dates in
                        // seconds, colour as hex digits.
                        json_item = jsonRoot.getJSONObject("item");
                        evID = json_item.getInt("evID");
                        evName = json_item.getString("evName");
                        evDesc = json_item.getString("evDesc");
                        evColor = json_item.getString("evColor");
                        evDateFrom = json_item.getInt("evDateFrom");
                        evDateTo = json_item.getInt("evDateTo");

                        //Выставляем все в поля
                        et_name.setText(evName);
                        et_description.setText(evDesc);

                        // The loaded colour is parsed with a '#' prefix, as the default and picked
                        // colours are.
                        int colorCurren = Color.parseColor("#" + evColor);
                        rl_color.setBackground(new ToolCirchleFormLegend(colorCurren));

                        //filter date from
                        filtrDateFrom.dateAndTime.setTimeInMillis(((long)evDateFrom * 1000L));
                        filtrDateTo.dateAndTime.setTimeInMillis(((long)evDateTo * 1000L));
                        filtrDateFrom.setInitialDateTime();
                        filtrDateTo.setInitialDateTime();
                    }

                } catch (JSONException e) {
                    // A missing key or malformed JSON stops parsing with only a log line; fields
                    // already copied keep their new values.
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


    //Сохраняем данные
    private class MyAddEvent extends AsyncTask<String, String, String> {
        /**
         * Sends the validated ev* fields to strUrl and keeps the done item disabled until the
         * reply is handled.
         */
        ProgressDialog pd;
        String resultToDisplay = "null";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Disabled so a second save cannot start while this one is running.
            menuItemDone.setEnabled(false);
            //Сново делаем видимым прогресс диалог
            pd = new ProgressDialog(context);
            pd.setTitle(getResources().getString(R.string.f_ogidayte));
            pd.setMessage(getResources().getString(R.string.f_operload));
            pd.show();
        }

        @Override
        protected String doInBackground(String... params) {
            InputStream in = null;
            HttpURLConnection urlConnection = null;
            // Generate Post Data
            //Параметры запросы пишем не в строку как в get а в переменную dataSend
            //Заносим в нее и секто безопасненько параметры

            String strUrl = params[0];
            if (new ToolPortConnect().isOnline()) {
                //есть связь
                goAlterDialog = false;
                try {
                    URL url = new URL(strUrl);
                    if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                        Log.d(getString(R.string.MyLog), "url = " + url);
                    }

                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setReadTimeout(READ_TIMEOUT);
                    urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);
                    //Параметры
                    Uri.Builder builder = new Uri.Builder()
                            .appendQueryParameter("evName", evName)
                            .appendQueryParameter("evDesc", evDesc)
                            .appendQueryParameter("evColor", evColor)
                            .appendQueryParameter("evDateFrom", "" + evDateFrom)
                            .appendQueryParameter("evDateTo", "" + evDateTo);
                    //Новая запись или шаблон записи
                    if (COPY_TO_TEMPLATE || !ITEM_EDIT) {
                        // A template copy, or any launch without the edit flag, is sent as a new
                        // event owned by myID with event_edit 0; only an edit that is not a copy
                        // sends evID with event_edit 1.
                        builder.appendQueryParameter("id_event_or_id", "" + myID);
                        builder.appendQueryParameter("event_edit", "0");
                    } else {
                        //Редактирование заметки
                        if(ITEM_EDIT) {
                            builder.appendQueryParameter("id_event_or_id", "" + evID);
                            builder.appendQueryParameter("event_edit", "1");
                        }
                    }
                    // The pairs are percent-encoded and joined with '&', e.g.
                    // "evName=Trip&evDesc=&evColor=46c8ef&evDateFrom=90061&evDateTo=262861&id_event_or_id=7&event_edit=0".
                    String query = builder.build().getEncodedQuery();

                    if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                        Log.d(getString(R.string.MyLog), "queryAdd = " + query);
                    }
                    OutputStream os = urlConnection.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(query);
                    writer.flush();
                    writer.close();
                    os.close();
                    urlConnection.connect();
                    //Получаем данные с сайта и декодируем
                    in = new BufferedInputStream(urlConnection.getInputStream());
                } catch (Exception e) {
                    if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                        Log.d(getString(R.string.MyLog), "Exception");
                    }
                }

                if(in != null){
                    try {
                        resultToDisplay = IOUtils.toString(in, "UTF-8");
                        in.close();
                    } catch (IOException e) {
                        IOUtils.closeQuietly(in);
                        if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                            Log.d(getString(R.string.MyLog), "IOException");
                        }
                    }
                }
                if (urlConnection != null) urlConnection.disconnect();

            } else {
                goAlterDialog = true;
            }
            return resultToDisplay;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The messages follow the download task, but with the save error text.
            if(goAlterDialog) {
                new ToolSnackbarLong(context, main_content, getString(R.string.error_connect_text),
                        R.color.md_lime_500, R.color.text_dark_primary);
            } else if(resultToDisplay.equals("null")) {
                new ToolSnackbarLong(context, main_content, getString(R.string.f_err_save),
                        R.color.md_red_500, R.color.md_white_1000);
            }
            // Re-enabled on every outcome, before the reply is parsed, so the user can retry.
            menuItemDone.setEnabled(true);  //возвращаем кнопку
            if (pd.isShowing()){
                pd.cancel();
            }
            if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                Log.d(getString(R.string.MyLog), "resultToDisplay = " + resultToDisplay);
            }
            int otvet = 0;
            JSONObject jsonRoot;

            //Если вообще не удалось подкоючиться с сайтом
            if(!resultToDisplay.equals("null")) {
                try {
                    // Creating JSONObject
                    jsonRoot = new JSONObject(result);

                    JSONObject jobjData = jsonRoot.getJSONObject("data");
                    //Ответ пришел что то пошло не так
                    otvet = jobjData.getInt("error");

                    // An error value of 0 shows the server's code in a dialog under the save error
                    // text.
                    if(otvet == 0){
                        //Ошибка на сервере
                        JSONObject jobjMessage = jsonRoot.getJSONObject("message");
                        ErrorCode = jobjMessage.getString("code");

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(getString(R.string.f_error))  // заголовок
                                .setMessage(getString(R.string.f_err_save) + "\n" + ErrorCode) // сообщение
                                .setCancelable(false)
                                .setNegativeButton(getString(R.string.f_app_ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });

                        AlertDialog alert = builder.create();
                        //Выводим сообщение
                        alert.show();
                    }else if(otvet == 1){
                        //Удачное сохраненеи
                        //Крассивый снэк бар
                        mSnackbar = new ToolSnackbar(context, main_content, getString(R.string.save_done),
                                R.color.md_green_500, R.color.md_white_1000);
                        // On success the form scrolls to the top and both text fields lose focus.
                        scroll_list.scrollTo(0, 0);
                        et_name.clearFocus();
                        et_description.clearFocus();
                        // After a new or copied event the name and description are cleared for the
                        // next entry, while colour and dates keep their values; an edit keeps
                        // everything as saved.
                        if(!ITEM_EDIT) {
                            et_name.setText("");
                            et_description.setText("");
                        }
                    }

                } catch (JSONException e) {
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


}
