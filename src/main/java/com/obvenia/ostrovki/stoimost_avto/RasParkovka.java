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

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form for a parking expense of the car stored under APP_PREFERENCES_GLOBAL_ID_CAR. It holds type
 * Парковка or Стоянка, an hourly or daily unit count, sum, name, address, comment, time and an
 * optional linked event. The form opens blank, for editing (EDIT with ITEM_ID), or as a template
 * copy (COPY_TO_TEMPLATE), and saves through MyAddItem.
 */
public class RasParkovka extends AppCompatActivity {

    Toolbar toolbar = null;

    // Статус показа связанных событий
    private Boolean SET_SHOW_EVENT = true;
    // ИД выбранного связанного события
    int idMyEvent = 0;
    // Код ошибки от сервера
    String ErrorCode = "";
    // ИД Авто
    int myCarID = 0;
    // Флаг редактирования (передаваемый)
    Boolean EDIT = false;
    // ИД строки редактирования (передаваемый)
    int ITEM_ID = 0;
    // меню - элемент - выполнено
    MenuItem menuItemDone;
    // Реквизиты для добавления или редактирования
    int iDateTime = 0;
    // ссылка
    String strUrl = ToolVars.SITE_URL + "/php/m/ver-45/cos_parkovka_add";
    // ссылка
    String strUrlDown = ToolVars.SITE_URL + "/php/m/ver-45/cos_parkovka_down";
    
    /**
     * Set by either background task when offline or when its request fails, and read in that task's
     * onPostExecute to show the connection message.
     */
    Boolean goAlterDialog = false;

    // Интент в класс
    Intent intent;
    // Настройки
    private SharedPreferences mSettings;
    // Редактор настроек
    SharedPreferences.Editor editor;
    // Переменная для передачи Контекта в другие классы
    Context context;

    // Переменные для применения элементов интерфейса

    // Сумма расхода
    EditText etSum;
    // Комментарий
    EditText et_comment;
    // Строка автозаполнения Название Офиса
    AutoCompleteTextView etServiceName;
    // Строка автозаполнения Адрес Офиса
    AutoCompleteTextView etServiceAddress;
    // Класс сноубара
    ToolSnackbar mSnackbar;
    // Скрол бади
    ScrollView sv_body;
    // Линейка для зибражения закладки Калькулятора
    LinearLayout rl_calc;
    // Кнопка калькулятора
    ImageView iv_calc;

    // Переменная с типом добавления события "Парковка" = 0 или "Стоянка" = 1
    int iTypePar = 0;
    // Переменная с типом считания времяни стоянки Часовая = 0 или Суточная = 1
    int iTypeTime = 0;
    // Переменная количесвто единиц (дней или часов)
    int iColTime = 0;
    // Поле ввода количества единиц (дней или часов)
    EditText etDlit;
    // Переменная сумма паркоки
    double iSumm = 0;
    // Переменная название паркоки
    String iName = "";
    // Переменная названи улицы или адрес паркоки
    String iAddress = "";
    // Переменная коментарий
    String iComment = "";

    // Флаг копирования в шаблон
    private Boolean COPY_TO_TEMPLATE = false;

    TextView tv_datetime;
    // Дата и время записи
    ToolDataSet myDate;

    // Линейка Связанное событие
    LinearLayout ll_event;
    // Линейка Отстук
    LinearLayout ll_event_ots;
    // Основная линейка для сообщений
    LinearLayout ll_back;
    // Линейка загрузки связанных событий
    LinearLayout ll_event_load;
    LinearLayout ll_notif;
    LinearLayout ll_notif_otst;

    // Индикатор загрузки связанных событий
    ProgressBar pb_event;

    /**
     * Not part of the layout. ToolEventLoad receives this field, and onDataUpload reads the
     * selected event id from its text, where an empty text means 0.
     */
    EditText etMyEventId;
    // Переключатель
    Switch sw_to_notif;
    // Спинер
    Spinner sp_event;
    // Радио кнопка Парковка
    RadioButton rb_par;
    // Радио кнопка Стоянка
    RadioButton rb_stoyan;
    // Радио кнопка Часовая
    RadioButton rb_tchas;
    // Радио кнопка Суточная
    RadioButton rb_day;

    /**
     * These are the last tasks started. An AsyncTask instance can run only once, so every request
     * creates a new one.
     */
    MyAddItem myAddItem;
    MyItemDown myItemDown;

    // Категория для автозаполнения
    private static final int CATEGORY_IT = 207;
    // Переменная тайм-аута соеденения
    private static final int CONNECT_TIMEOUT = 300000;
    // Переменная тайм-аута считывания
    private static final int READ_TIMEOUT = 300000;
    private static final String KEY_TITLE = "title";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ras_parkovka);

        etDlit = (EditText) findViewById(R.id.etDlit);
        etSum = (EditText) findViewById(R.id.etSum);
        etServiceName = (AutoCompleteTextView) findViewById(R.id.etServiceName);
        etServiceAddress = (AutoCompleteTextView) findViewById(R.id.etServiceAddress);
        sv_body = (ScrollView) findViewById(R.id.sv_body);
        rl_calc = (LinearLayout) findViewById(R.id.rl_calc);
        iv_calc = (ImageView) findViewById(R.id.iv_calc);

        etServiceName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Если ввели автосокращение загрузить текст из списка
                if (etServiceName.getText().length() == 1) {
                    // This fires each time the text length becomes exactly 1, including when the
                    // user deletes back to one character, and starts a new ToolAutoTextLoad every
                    // time. context is assigned later in onCreate, but this code runs only on a
                    // text change, by which point it is set.
                    new ToolAutoTextLoad(context, etServiceName, etServiceName.getText().toString(), CATEGORY_IT, 0).execute();

                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        etServiceAddress.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Если ввели автосокращение загрузить текст из списка
                if (etServiceAddress.getText().length() == 1) {
                    // The rule is the same as for the name field. The two calls differ only in the
                    // target view and the last argument, 0 for the name and 1 for the address.
                    new ToolAutoTextLoad(context, etServiceAddress, etServiceAddress.getText().toString(), CATEGORY_IT, 1).execute();

                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Присваиваем интент
        intent = getIntent();
        // Настройки
        mSettings = getSharedPreferences(getString(R.string.APP_PREFERENCES), Context.MODE_PRIVATE);
        // Редактор настроек
        editor = mSettings.edit();
        // загрузка настроек
        myCarID = mSettings.getInt(getString(R.string.APP_PREFERENCES_GLOBAL_ID_CAR), 0);


        ll_back = (LinearLayout) findViewById(R.id.ll_back);
        // Присваиваем тулбар
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setBackgroundColor(0xFFF44336);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Must be set before ToolCalculator, ToolEventLoad, ToolDataSet and the progress dialogs,
        // which all receive this field.
        context = this;

        getSupportActionBar().setSubtitle(mSettings.getString(getString(R.string.APP_PREFERENCES_CAR_NAME), ""));

        // Запускаем класс калькулятор
        new ToolCalculator(context, rl_calc, etSum, iv_calc);
        // Проверка передаваемых интент
        if (intent != null) {
            // Присвоить передаваемый интент
            EDIT = intent.getBooleanExtra(getString(R.string.PUTEXTRA_EDIT), false);
            // Присвоить передаваемый интент
            ITEM_ID = intent.getIntExtra(getString(R.string.PUTEXTRA_ID), 0);
            // Проверка является ли запись копией шаблона
            COPY_TO_TEMPLATE = intent.getBooleanExtra(getString(R.string.PUTEXTRA_COPY), false);
        }


        // When the setting has never been saved, linked events are shown.
        SET_SHOW_EVENT = mSettings.getBoolean(getString(R.string.APP_SHOW_EVENT), true);



        ll_event_ots = (LinearLayout) findViewById(R.id.ll_event_ots);
        ll_event = (LinearLayout) findViewById(R.id.ll_event);
        pb_event = (ProgressBar) findViewById(R.id.pb_event);

        ll_event_load = (LinearLayout) findViewById(R.id.ll_event_load);
        sp_event = (Spinner) findViewById(R.id.sp_event);

        // Скрытое поле для ИД выбранного связанного события
        etMyEventId = new EditText(context);
        // Если показ события включен
        if (SET_SHOW_EVENT) {
            // Эелемент отображается
            ll_event_ots.setVisibility(View.VISIBLE);
            // Линейка событий отоброжается
            ll_event.setVisibility(View.VISIBLE);
            // Если откываем форму для редактирования или шаблона отключаем загрузку спинера связанных событий
            if(!EDIT&&!COPY_TO_TEMPLATE) {
                // Запускаем загрузку связанных событий
                new ToolEventLoad(context, etMyEventId, pb_event, ll_event_load, sp_event, 0);
            }
            // Если не включен показ событий
        }
        else
        {
            // линейка событий скрыта
            ll_event.setVisibility(View.GONE);
            // линейка отстука скрыта
            ll_event_ots.setVisibility(View.GONE);
        }



        // Если редактирование, то изменить заголовко тулбара
        if (EDIT) {
            getSupportActionBar().setTitle(getResources().getString(R.string.f_plan_edit).toString());
        }

        // Виво времени и даты
        tv_datetime = (TextView) findViewById(R.id.tv_datetime);
        // Дата и время записи
        myDate = new ToolDataSet(context, tv_datetime);
        // Заносим исходную дату и время
        myDate.setInitialDateTime();

        // Радио кнока Парковка
        rb_par = (RadioButton) findViewById(R.id.rb_par);
        // Радио кнока Стоянка
        rb_stoyan = (RadioButton) findViewById(R.id.rb_stoyan);
        // Радио кнока Часовая
        rb_tchas = (RadioButton) findViewById(R.id.rb_tchas);
        // Радио кнока Суточная
        rb_day = (RadioButton) findViewById(R.id.rb_day);

        // Обработчик переключений радио кнопки "Часовая"
        rb_tchas.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Если включено - присвоить нулевое значение - часовое.
                if (isChecked)
                {
                    // Присвоить нулевое значение - часовое.
                    iTypeTime = 0;
                }
            }
        });

        // Обработчик переключений радио кнопки "Суточная"
        rb_day.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Если включено - присвоить единичное значение - суточное.
                if (isChecked)
                {
                    // Присвоить единичное значение - суточное.
                    iTypeTime = 1;
                }
            }
        });

        // Переключатель Напоминание
        sw_to_notif = (Switch) findViewById(R.id.sw_to_notif);

        // Комментарий
        et_comment = (EditText) findViewById(R.id.et_comment);


        // Радио кнока Парковка
        rb_par.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Defaults the time type to hourly only for a new record. In edit or template mode,
            // the iTypeTime loaded by MyItemDown is left alone.
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Если включено - присвоить нулевое значение - парковка.
                if (isChecked)
                {
                    // Присвоить нулевое значение - парковка.
                    iTypePar = 0;
                    // Если не редактирование и не шаблон - то установить значение поумолчанию.
                    if(!EDIT && !COPY_TO_TEMPLATE) {
                        // Установить значение - часовой.
                        rb_tchas.setChecked(true);
                    }
                }
            }
        });

        // Радио кнока Стоянка
        rb_stoyan.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // The same rule applies: a new record switched to Стоянка defaults to daily.
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Если включено - присвоить единичное значение - стоянка.
                if (isChecked)
                {
                    // Присвоить единичное значение - стоянка.
                    iTypePar = 1;
                    // Если не редактирование и не шаблон - то установить значение поумолчанию.
                    if(!EDIT && !COPY_TO_TEMPLATE) {
                        // Установить значение - суточной.
                        rb_day.setChecked(true);
                    }
                }
            }
        });
        // Если передаваемое ЕДИТИРОВАНИЕ
        if(EDIT)
        {
            // Editing loads the record from the server. ToolEventLoad was skipped above for this
            // case and is started from MyItemDown with the stored idMyEvent instead.
            myItemDown = new MyItemDown();
            myItemDown.execute(strUrlDown);
        }
        // Если передаваемый признак КОПИРОВАНИЕ в шаблон
        if(COPY_TO_TEMPLATE) {
            // Если редактирование шаблона
            getSupportActionBar().setTitle(getResources().getString(R.string.f_pattern).toString());
            // Запустить загрузку события
            myItemDown = new MyItemDown();
            // When both EDIT and COPY_TO_TEMPLATE are set, this starts a second download alongside
            // the one above, and the template title replaces the edit title.
            myItemDown.execute(strUrlDown);
        }
    }

    @Override
    public void onBackPressed() {
        // Закрытие формы при нажатии на кнопку
        super.onBackPressed();
    }


    // Создание меню
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return true;
    }

    // Обработка меню
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Закрываем клавиатуру
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Without focus there is no window token to hide the keyboard from, so this step is
        // skipped.
        if(getCurrentFocus()!=null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        // Распознаем какое меню выбрали
        switch (item.getItemId()) {
            case android.R.id.home:
                // Закрыть активити
                finish();
                return true;
            case R.id.menu_date:
                // установливаем дату
                myDate.setTime();
                myDate.setDate();
                return true;

            // The item is stored before onDataUpload runs because MyAddItem disables it in
            // onPreExecute and re-enables it in onPostExecute. menuItemDone is assigned only here,
            // so an upload has to start from this menu item.
            case R.id.menu_done:
                // Присвоить меню
                menuItemDone = item;
                // установливаем готово
                onDataUpload();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Public with a single View parameter, the form Android requires for an onClick handler named
     * in layout XML.
     */
    public void otTimeSet(View view) {
        // установливаем дату
        myDate.setTime();
        myDate.setDate();

    }

    /**
     * Checks that duration and sum are non-empty and that the sum parses, then copies the form into
     * the fields MyAddItem sends. The duration must still parse: Integer.parseInt throws on input
     * such as "." or "1,5". idMyEvent is reset to 0 on every upload, so only the current
     * hidden field decides the linked event.
     */
    void onDataUpload(){
        // Проверка введено время
        if(etDlit.getText().length()==0){
            mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.err_par_time), R.color.md_red_500, R.color.md_white_1000);
            return;
        }
        // Проверка введена сумма
        if(etSum.getText().length()==0){
            mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.fuel_err_summ_non), R.color.md_red_500, R.color.md_white_1000);
            return;
        }


        // Получить время
        iDateTime = (int) (myDate.dateAndTime.getTimeInMillis() / 1000);

        // Переменная количесвто единиц (дней или часов)
        iColTime = Integer.parseInt(etDlit.getText().toString());
        // Переменная сумма паркоки
        try {
            iSumm = Double.parseDouble(etSum.getText().toString());
        } catch (NumberFormatException e) {
            mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.fuel_err_summ_non), R.color.md_red_500, R.color.md_white_1000);
            return;
        }
        // Переменная название паркоки
        iName = etServiceName.getText().toString();
        // Переменная названи улицы или адрес паркоки
        iAddress = etServiceAddress.getText().toString();
        // Переменная коментарий
        iComment = et_comment.getText().toString();


        // ИД связанного события
        idMyEvent = 0;
        // Если выбрано связанное событие
        if(etMyEventId.getText().length() != 0)
        {
            // ИД Спинера
            idMyEvent = Integer.parseInt(etMyEventId.getText().toString());
        }

        // Выполняем загрузку на сайт данных
        myAddItem = new MyAddItem();
        myAddItem.execute(strUrl);
    }

    // Загрузка записи с сервера
    private class MyItemDown extends AsyncTask<String, String, String> {
        // Определяем прогресс диалог при загрузке из сети
        ProgressDialog pd;

        // Результат вывода
        String resultToDisplay = "null";

        /**
         * Downloads the record ITEM_ID and fills the form. It is used for editing and for template
         * copies.
         */
        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            // Создаем диалог ожидания загрузки события
            pd = new ProgressDialog(context);
            pd.setTitle(getResources().getString(R.string.f_ogidayte));
            pd.setMessage(getResources().getString(R.string.f_operload));
            pd.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // Получаем адрес сервера
            String strUrl = params[0];

            // Переменная подключения
            ToolPortConnect PC = new ToolPortConnect();
            // When offline, the task returns the "null" sentinel unchanged and sets goAlterDialog
            // so that onPostExecute shows the connection message. goAlterDialog is one field
            // shared by MyItemDown and MyAddItem; it is written here on the worker thread and read
            // on the UI thread.
            if(!PC.isOnline()) {
                // Вывести оповещение об отсутствии подключения
                goAlterDialog = true;
                return resultToDisplay;
            }
            // Не выводить оповещение подключения к интернету
            goAlterDialog = false;

            // поток ответа сервера
            InputStream in = null;

            // адрес подключения
            URL url2;
            HttpURLConnection client = null;
                try {
                    url2 = new URL(strUrl);
                    // Лог сообщение
                    if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                        Log.d(getString(R.string.MyLog), "url = " + url2);
                    }
                    // создаем подключение по переданым данным
                    client = (HttpURLConnection) url2.openConnection();
                    // 300000 ms is five minutes for the read and again for the connect, and the
                    // progress dialog stays up for that whole time.
                    client.setReadTimeout(READ_TIMEOUT);    //milliseconds
                    client.setConnectTimeout(CONNECT_TIMEOUT);    //milliseconds
                    // определяем что передача данных будет через POST
                    client.setRequestMethod("POST");
                    // а также разрешим читать ответ от сервера
                    client.setDoInput(true);
                    // и разрешим передачу данных
                    client.setDoOutput(true);

                    // подготавливаем данные в нужной кодировке для отправки
                    Uri.Builder builder = new Uri.Builder()
                            .appendQueryParameter("id_item", "" + ITEM_ID);

                    // The form-encoded body has the single field id_item; for example, ITEM_ID 42
                    // gives "id_item=42".
                    String query = builder.build().getEncodedQuery();
                    // открываем соединение
                    OutputStream os = client.getOutputStream();
                    // пишем данные в соединение
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    writer.write(query);
                    writer.flush();
                    // закрываем соединение
                    writer.close();
                    // The body must be written and closed before the response is read.
                    // getOutputStream already opens the connection, so the later connect() call
                    // has no further effect.
                    os.close();
                    // осуществляем подключение
                    client.connect();
                    // если все нормально получаем ответ от сервера
                    // используем класс BufferedInputStream для считывания
                    // ответа с помощью специгального метода
                                            in = new BufferedInputStream(client.getInputStream());


                } catch (Exception e) {
                    goAlterDialog = true;
                    // Вывести сообщение Exception
                    if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                        // Any failure while connecting leaves in as null, so the task returns
                        // "null" with goAlterDialog true, and the connection message is shown.
                        Log.d(getString(R.string.MyLog), "Exception");
                    }
                }
                // если подключение было удачным
                // обрабатываем полученнные данные
                if (in != null) {
                    try {
                        // конвертируем полученные данные из полученного формата в string
                        resultToDisplay = IOUtils.toString(in, "UTF-8");
                        in.close();
                    } catch (IOException e) {
                        goAlterDialog = true;
                        // Вывести сообщение IOException
                        if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                            Log.d(getString(R.string.MyLog), "IOException");
                        }
                    } finally {
                        IOUtils.closeQuietly(in);
                    }
                }
                if (client != null) {
                    client.disconnect();
                }

            return resultToDisplay;
        }


        @Override
        protected void onPostExecute(String resultToDisplay) {
            super.onPostExecute(resultToDisplay);
            // Если отключен интернет - вывести сообщение
            if (goAlterDialog) {
                ToolSnackbarLong mSnackbarLong = new ToolSnackbarLong(context, ll_back, getString(R.string.error_connect_text), R.color.md_lime_500, R.color.text_dark_primary);
            }

            // Определяем переменную ответа от сервера
            int otvet = 0;

            // The dialog is closed on every outcome, before the response is examined.
            if(pd.isShowing()) {
                pd.cancel();
            }

            // Лог сообщение
            if(getResources().getBoolean(R.bool.LOG_VIEW)) {
                Log.d(getString(R.string.MyLog), "resultToDisplay = " + resultToDisplay);
            }
            // "null" is the sentinel for no response, and a body that is literally the text null
            // is treated the same way. Missing keys or non-JSON text throw JSONException, which is
            // only logged.
            if(!resultToDisplay.equals("null")){
                //Разбор полученного json oтвета
                try {
                    // Считываем строку в json объект
                    JSONObject object = new JSONObject(resultToDisplay);

                    // The protocol handled here: data.error 0 means the server refused, and
                    // message.code is shown in a dialog. 1 means success, and item holds the
                    // record. Any other value shows nothing.
                    otvet = object.getJSONObject("data").getInt("error");
                    if(otvet==0){
                        // Получим json объект
                        JSONObject message = object.getJSONObject("message");
                        // получаем код ошибки
                        ErrorCode = message.getString("code");

                        // Вывести диалог с кодом ошибки
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(getString(R.string.f_error)).setMessage(getString(R.string.f_err_down) + "\n" + ErrorCode).setCancelable(false)
                                .setNegativeButton(getString(R.string.f_app_ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                    else
                    if(otvet==1){
                        // Значит запись получена
                        // Получим json объект
                        JSONObject myItem = object.getJSONObject("item");
                        // 1 Устанавливаем время
                        // Проверка является ли запись копией шаблона

                        if(!COPY_TO_TEMPLATE) {
                            // A template copy skips the stored time, so the form keeps the time
                            // that setInitialDateTime set in onCreate. The int seconds are widened
                            // to long before multiplying by 1000, because 1,700,000,000 * 1000
                            // would overflow int.
                            iDateTime = myItem.getInt("iDateTime");
                            // Вывести время
                            tv_datetime.setText(DateUtils.formatDateTime(context, ((long) iDateTime) * 1000, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE));
                            // Занести время в класс даты
                            myDate.dateAndTime.setTimeInMillis(((long) iDateTime) * 1000);
                        }

                        // Переменная с типом добавления події "Парковка" или "Стоянка"
                        iTypePar = myItem.getInt("iTypePar");
                        // Переменная с типом считания времяни стоянки Часовая = 0 или Суточная = 1
                        iTypeTime = myItem.getInt("iTypeTime");
                        // Переменная количесвто единиц (дней или часов)
                        iColTime = myItem.getInt("iColTime");
                        // Переменная сумма паркоки
                        iSumm = myItem.getDouble("iSumm");
                        // Переменная название паркоки
                        iName = myItem.getString("iName");
                        // Переменная названи улицы или адрес паркоки
                        iAddress = myItem.getString("iAddress");
                        // Переменная коментарий
                        iComment = myItem.getString("iComment");
                        // Устанавливаем идентификацию связанного события
                        idMyEvent = myItem.getInt("idMyEvent");
                        // The hidden field keeps the stored id until the event list selects one, and with events hidden.
                        etMyEventId.setText(idMyEvent+"");

                        // Если показ события включен
                        if (SET_SHOW_EVENT)
                        {
                            // Проверяем связанное событие
                            new ToolEventLoad(context, etMyEventId, pb_event, ll_event_load, sp_event, idMyEvent);

                        }


                        // Переключатель Парковка или Стоянка
                        if(iTypePar==0){
                            // Checking the radios fires their listeners, which set iTypePar and
                            // iTypeTime again to the same values. The guards in those listeners
                            // keep them from switching the time type.
                            rb_par.setChecked(true);
                        }
                        else
                            rb_stoyan.setChecked(true);
                        // Переключатель Часовая или Суточная
                        if(iTypeTime==0){
                            // After the radios, the text fields are filled. etSum receives the
                            // double as text, so 150 becomes "150.0".
                            rb_tchas.setChecked(true);
                        }

                        else
                            rb_day.setChecked(true);

                        // устанавливаем кличество едениц
                        etDlit.setText(iColTime+"");
                        // устанавливаем суиму
                        etSum.setText(iSumm+"");
                        // Название сервиса
                        etServiceName.setText(iName);
                        // Адрес сервиса
                        etServiceAddress.setText(iAddress);
                        // Устанавливаем комментарий
                        et_comment.setText(iComment);
                    }

                } catch (JSONException e) {
                    // Вывести сообщение JSONException
                    if(getResources().getBoolean(R.bool.LOG_VIEW)) {
                        Log.d(getString(R.string.MyLog), "JSONException");
                    }
                }
            }
            // Лог сообщение
            if(getResources().getBoolean(R.bool.LOG_VIEW)) {
                Log.d(getString(R.string.MyLog), "otvet = " + otvet);
            }
        }
    }

    // Метод для добавления данных на сайт
    private class MyAddItem extends AsyncTask<String, String, String> {
        // Определяем прогресс диалог при загрузке из сети
        ProgressDialog pd;

        // Результат вывода
        String resultToDisplay = "null";

        /**
         * menuItemDone must already hold the done item, and only the menu_done path sets it.
         */
        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            // Выключить кнопку на время выполнения операций обмена
             menuItemDone.setEnabled(false);
            // Запуск круга системного
            pd = new ProgressDialog(context);
            pd.setTitle(getResources().getString(R.string.f_ogidayte));
            pd.setMessage(getResources().getString(R.string.f_operload));
            pd.show();

        }

        @Override
        protected String doInBackground(String... params) {
            // Получаем адрес сервера
            String strUrl = params[0];

            // Переменная подключения
            ToolPortConnect PC = new ToolPortConnect();
            if(!PC.isOnline()) {
                // Вывести оповещение об отсутствии подключения
                goAlterDialog = true;
                return resultToDisplay;
            }
            // Не выводить оповещение подключения к интернету
            goAlterDialog = false;

            // поток ответа сервера
            InputStream in = null;

            // адрес подключения
            URL url2;
            HttpURLConnection client = null;
            try {
                url2 = new URL(strUrl);
                // Лог сообщение
                if(getResources().getBoolean(R.bool.LOG_VIEW)) {
                    Log.d(getString(R.string.MyLog), "url = " + url2);
                }
                // создаем подключение по переданым данным
                client = (HttpURLConnection) url2.openConnection();
                client.setReadTimeout(READ_TIMEOUT);    //milliseconds
                client.setConnectTimeout(CONNECT_TIMEOUT);    //milliseconds
            // определяем что передача данных будет через POST
            client.setRequestMethod("POST");
            // а также разрешим читать ответ от сервера
            client.setDoInput(true);
            // и разрешим передачу данных
            client.setDoOutput(true);

            // подготавливаем данные в нужной кодировке для отправки
                Uri.Builder builder = new Uri.Builder()
                        // Идентификация события
                     .appendQueryParameter("idMyEvent", "" + idMyEvent)
                        // Переменная с типом добавления события "Парковка" или "Стоянка"
                    .appendQueryParameter("iTypePar", "" + iTypePar)
                        // Переменная с типом считания времяни стоянки Часовая = 0 или Суточная = 1
                    .appendQueryParameter("iTypeTime", "" + iTypeTime)
                        // Переменная количесвто единиц (дней или часов)
                    .appendQueryParameter("iColTime", "" + iColTime)
                        // Переменная сумма паркоки
                    .appendQueryParameter("iSumm", "" + iSumm)
                        // Переменная название паркоки
                    .appendQueryParameter("iName", iName)
                        // Переменная названи улицы или адрес паркоки
                    .appendQueryParameter("iAddress", iAddress)
                        // Переменная коментарий
                    .appendQueryParameter("iComment", iComment)
                .appendQueryParameter("iDateTime", "" + iDateTime);

                    // Если редактирование
                if(!COPY_TO_TEMPLATE&&EDIT)
                {
                    // This branch runs only when EDIT is true and COPY_TO_TEMPLATE is false. It
                    // sends the record id ITEM_ID with item_edit=1. Every other case, a new record
                    // or a template copy (even one opened with EDIT), takes the else branch and
                    // sends myCarID with item_edit=0.
                    if(EDIT)
                    {
                        // Передать идентификацию
                        builder.appendQueryParameter("item_id_car_or_id", "" + ITEM_ID);
                        // Передать идентификацию признак
                        builder.appendQueryParameter("item_edit", "1");
                    }
                }
                else
                {
                        // Передать ИД авто
                        builder.appendQueryParameter("item_id_car_or_id", "" + myCarID);
                        // Передать идентификацию признак
                        builder.appendQueryParameter("item_edit", "0");

                }

                // This builds a percent-encoded form body. iSumm goes out in Java double form, so
                // 150 becomes "iSumm=150.0", while iName, iAddress and iComment are encoded as
                // typed, empty text included.
                String query = builder.build().getEncodedQuery();
            // открываем соединение
            OutputStream os = client.getOutputStream();
            // пишем данные в соединение
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(query);
            writer.flush();
            // закрываем соединение
            writer.close();
            os.close();
            // осуществляем подключение
            client.connect();
            // если все нормально получаем ответ от сервера
            // используем класс BufferedInputStream для считывания
            // ответа с помощью специгального метода
            // getInputStream()
            in = new BufferedInputStream(client.getInputStream());

                } catch (Exception e) {
                    goAlterDialog = true;
                    // Вывести сообщение Exception
                    if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                        // A failed request returns "null" with the connection message, and
                        // onPostExecute shows it, re-enables the done item and closes the
                        // dialog.
                        Log.d(getString(R.string.MyLog), "Exception");
                    }
                }

            // если подключение было удачным
            // обрабатываем полученнные данные
            if (in != null) {
                try {
                    // конвертируем полученные данные из полученного формата в string
                    resultToDisplay = IOUtils.toString(in, "UTF-8");
                    in.close();
                } catch (IOException e) {
                    goAlterDialog = true;
                    // Вывести сообщение IOException
                    if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                        Log.d(getString(R.string.MyLog), "IOException");
                    }
                } finally {
                    IOUtils.closeQuietly(in);
                }
            }
            if (client != null) {
                client.disconnect();
            }


            return resultToDisplay;
        }

        @Override
        protected void onPostExecute(String resultToDisplay) {
            // Re-enables the done item on every outcome, including offline and failed requests, so
            // the user can save again.
            super.onPostExecute(resultToDisplay);
            // Если отключен интернет - вывести сообщение
            if (goAlterDialog) {
                ToolSnackbarLong mSnackbarLong = new ToolSnackbarLong(context, ll_back, getString(R.string.error_connect_text), R.color.md_lime_500, R.color.text_dark_primary);
            }

            // Включить кнопку после выполнения операций обмена
            menuItemDone.setEnabled(true);
            // Закрыть круг системный
            if(pd.isShowing()) {
                pd.cancel();
            }
            // Определяем переменную ответа от сервера
            int otvet = 0;

            // Лог сообщение
            if(getResources().getBoolean(R.bool.LOG_VIEW)) {
                Log.d(getString(R.string.MyLog), "resultToDisplay = " + resultToDisplay);
            }
            if(!resultToDisplay.equals("null")){
                //Разбор полученного json oтвета
                try {
                    // Считываем строку в json объект
                    JSONObject object = new JSONObject(resultToDisplay);

                    // This is the same protocol as in MyItemDown: 0 shows message.code in a dialog
                    // and 1 confirms the save. Other values are ignored apart from the log.
                    otvet = object.getJSONObject("data").getInt("error");
                    if(otvet==0){
                        // Получим json объект
                        JSONObject message = object.getJSONObject("message");
                        // получаем код ошибки
                        ErrorCode = message.getString("code");

                        // Вывести диалог с кодом ошибки
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(getString(R.string.f_error)).setMessage(getString(R.string.f_err_save) + "\n" + ErrorCode).setCancelable(false)
                                .setNegativeButton(getString(R.string.f_app_ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                    else
                    if(otvet==1){
                        // Вывести сообщение что экземпляр добавлен
                        mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.save_done), R.color.md_green_500, R.color.md_white_1000);
                        // Скролим в начало формы
                        sv_body.scrollTo(0, 0);
                        // Прячем клавиатуру с поля ввода
                        etDlit.clearFocus();
                        // Прячем клавиатуру с поля ввода
                        etSum.clearFocus();

                        // Снимаем фокус с комментария
                        et_comment.clearFocus();

                        etServiceName.clearFocus();
                        etServiceAddress.clearFocus();


                        // Если не признак редактирования
                        if(!EDIT) {
                            // Чистим поля
                            // Чистим
                            etDlit.setText("");
                            // Чистим
                            etSum.setText("");
                            // Чистим коментарий
                            et_comment.setText("");

                            // Only the text fields are emptied, and only when not editing, which
                            // includes template copies. Radio choices, date and linked event stay
                            // as they are for the next entry. In edit mode the saved values stay
                            // on screen, and another save sends the same ITEM_ID again.
                            etServiceName.setText("");
                            etServiceAddress.setText("");
                        }
                    }


                } catch (JSONException e) {
                    // Вывести сообщение JSONException
                    if(getResources().getBoolean(R.bool.LOG_VIEW)) {
                        Log.d(getString(R.string.MyLog), "JSONException");
                    }
                }
            }
            // Лог сообщение
            if(getResources().getBoolean(R.bool.LOG_VIEW)) {
                Log.d(getString(R.string.MyLog), "otvet = " + otvet);
            }
        }
    }
}
