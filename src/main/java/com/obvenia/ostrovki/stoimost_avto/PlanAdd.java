/*
 * Lets the user create a plan for the current car, edit an existing plan, or copy one as a
 * template, and saves the result on the server. onCreate reads the mode from the intent extras. In
 * edit or copy mode, MyPlanDown posts the plan id, parses the JSON reply and fills the name,
 * description, due date and switches. The switch listeners write 0/1 into the plan* fields, and
 * onDataUpload checks those fields and the text boxes before MyAddPlan posts everything as a form.
 * Both background tasks share goAlterDialog to report a failed connection, and both treat a
 * "data.error" of 1 as success and 0 as a server-side failure whose code is shown in a dialog.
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
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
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

/*
* Добавление планов в базу данных
*
* */
public class PlanAdd extends AppCompatActivity {

    /**
     * Used by both tasks as the read timeout of each request: 1000 * 60 * 5 = 300,000 ms.
     */
    private static final int  READ_TIMEOUT = 1000 * 60 * 5;  // 5 минут
    /**
     * Connect timeout with the same value, 300,000 ms, so a request can wait up to five minutes at
     * each stage before landing in the exception branch.
     */
    private static final int  CONNECT_TIMEOUT = 1000 * 60 * 5;  // 5 минут

    Context context;
    EditText et_description;
    AutoCompleteTextView et_name;
    ScrollView sv_body;
    /**
     * sw_set drives planStatus and the visibility of the due-date block. The other five switches
     * map one to one onto the category flags sent to the server.
     */
    Switch sw_dohod, sw_satratj, sw_servis, sw_set, sw_vnesh, sw_vnutr;
    TextView tv_datetime, et_date_do;
    MenuItem menuItemDone;
    Intent intent;
    LinearLayout ll_back, ll_plan_add_do;
    /**
     * Holds the creation date shown in tv_datetime. MyPlanDown overwrites its calendar from
     * date_add only when not copying.
     */
    ToolDataSet myDate;
    /**
     * Holds the due date. onDataUpload reads its dateAndTime calendar, and MyPlanDown writes it
     * from the server's date_to.
     */
    ToolDataDoSet myDateDo;
    MyAddPlan myAddPlan;
    MyPlanDown myPlanDown;
    ToolSnackbar mSnackbar;

    /**
     * Car id from the app preferences, 0 when none is stored. It is sent as plan_id_car_or_id
     * whenever a new plan is created, including a copy made from a template.
     */
    int myCarID = 0;
    String  planName = "";      //Наименование плана
    String  planDescription = "";  //Описание плана
    /**
     * Kept in step with sw_set by its listener and sent as plan_status.
     */
    int     planStatus = 0;         //Текущий статус плана: 0-выполняется, 1-закрыт
    int     planZatraty = 0;        //Входит ли план в список "Затраты": 0-нет, 1-да
    int     planDohody = 0;         //Входит ли план в список "Доходы": 0-нет, 1-да
    int     planService = 0;        //Входит ли план в список "Сервис": 0-нет, 1-да
    int     planVnutr = 0;          //Входит ли план в список "Внутренние": 0-нет, 1-да
    int     planVnesh = 0;          //Входит ли план в список "Внешние": 0-нет, 1-да
    /**
     * Taken from the intent. MyPlanDown sends it as id_item, in both edit and copy mode. MyAddPlan
     * sends it as plan_id_car_or_id only in edit mode.
     */
    int     planID = 0;              //ID редактируемого плана (используется при редактировании записи)

    /**
     * Filled from message.code of a failed reply and appended on a new line to the error dialog
     * text.
     */
    String ErrorCode = "";

    /**
     * Besides the title, this flag decides whether the plan is loaded first, whether the upload
     * sends planID with plan_edit=1, and whether the form is cleared after a successful save.
     */
    Boolean PLAN_EDIT = false;     //true - планы отображаются для редактирования

    //Настройки приложения
    private SharedPreferences mSettings;
    SharedPreferences.Editor editor;

    Toolbar toolbar = null;

    /**
     * Receives the form built by MyAddPlan.
     */
    String strUrl = ToolVars.SITE_URL + "/php/m/v3.0/plan_add";
    /**
     * Receives id_item from MyPlanDown and answers with one plan as JSON.
     */
    String strUrlDown = ToolVars.SITE_URL + "/php/m/v3.0/plan_down";

    /**
     * Unix time in seconds. It is filled in onDataUpload just before MyAddPlan starts and is sent
     * as plan_date_to.
     */
    int userDateTimeSec = 0; //Время и дата до которого выполняется план в секундах


    private static final String KEY_TITLE = "title";

    /**
     * Category number passed to ToolAutoTextLoad together with the first typed letter of the name.
     */
    private static final int CATEGORY_IT = 901;         //Категория для ToolAutoTextLoad
    /**
     * True when an existing plan is loaded only as a starting point. The data is fetched as in
     * edit mode, but the plan is saved as a new one under myCarID.
     */
    private Boolean COPY_TO_TEMPLATE = false;

    /**
     * Written in doInBackground of both tasks and read in their onPostExecute. It is reset to
     * false once the online check passes, then set to true if the request throws.
     */
    Boolean goAlterDialog = false;          //если не удалось установить связь с сервером - флаг в true, тогда будет показано уведомление

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plan_add);

        intent = this.getIntent();

        context = this;
        // The same preferences supply the car id and the car name shown as the toolbar subtitle.
        mSettings = getSharedPreferences(getString(R.string.APP_PREFERENCES), Context.MODE_PRIVATE);
        editor = mSettings.edit();

        myCarID = mSettings.getInt(getString(R.string.APP_PREFERENCES_GLOBAL_ID_CAR), 0);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setBackgroundColor(0xFF2196F3);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setSubtitle(mSettings.getString(getString(R.string.APP_PREFERENCES_CAR_NAME), ""));

        // When an extra is missing it keeps its default (false, 0, false), which gives the plain
        // add mode.
        if (intent != null) {

            //Принимаем состояние: редактируем план или добавляем новый
            PLAN_EDIT = intent.getBooleanExtra(getString(R.string.PLAN_ADD_AND_EDIT), false);

            //Принимаем ID плана (для редактирования)
            planID = intent.getIntExtra(getString(R.string.PLAN_EDIT_ID), 0);

            //Принимаем флаг копирования плана как шаблона
            COPY_TO_TEMPLATE = intent.getBooleanExtra(getString(R.string.PUTEXTRA_COPY), false);
        }

        if (PLAN_EDIT) {
            getSupportActionBar().setTitle(getResources().getString(R.string.f_plan_edit).toString());
        }

        context = this;
        tv_datetime = (TextView) findViewById(R.id.tv_datetime);
        et_date_do = (TextView) findViewById(R.id.et_date_do);
        ll_plan_add_do = (LinearLayout) findViewById(R.id.ll_plan_add_do);
        myDate = new ToolDataSet(context, tv_datetime);
        myDateDo = new ToolDataDoSet(context, et_date_do);
        sv_body = (ScrollView) findViewById(R.id.sv_body);
        ll_back = (LinearLayout) findViewById(R.id.ll_back);
        et_name = (AutoCompleteTextView) findViewById(R.id.et_name);
        et_description = (EditText) findViewById(R.id.et_description);

        // Only onTextChanged does work. The other two callbacks are required by TextWatcher.
        et_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //Если длина введенного текста одна буква ищем в базе данных похожие значения
                if (et_name.getText().length() == 1) {
                    // Fires only when the field holds exactly one character. Typing "a" starts a
                    // load and "ab" does not, while deleting back to one character starts another.
                    // A one-letter name set by MyPlanDown also triggers it.
                    new ToolAutoTextLoad(context, et_name, et_name.getText().toString(), CATEGORY_IT, 0).execute();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        sw_satratj = (Switch) findViewById(R.id.sw_satratj);
        sw_dohod = (Switch) findViewById(R.id.sw_dohod);
        sw_servis = (Switch) findViewById(R.id.sw_servis);
        sw_vnesh = (Switch) findViewById(R.id.sw_vnesh);
        sw_vnutr = (Switch) findViewById(R.id.sw_vnutr);

        //Устанавливаем начальные дату и время
        myDate.setInitialDateTime();
        // Gives the due-date picker its starting value. In edit and copy mode MyPlanDown replaces
        // it once the reply arrives.
        myDateDo.setInitialDateTime();

        sw_set = (Switch) findViewById(R.id.sw_set);
        // Checked means done: planStatus becomes 1 and the due-date block is hidden. The due date
        // is still sent with the form. Unchecked restores status 0 and shows the block.
        sw_set.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    buttonView.setText(getResources().getString(R.string.f_vjpolneno));
                    ll_plan_add_do.setVisibility(View.GONE);
                    planStatus = 1;
                } else if (!isChecked) {
                    buttonView.setText(getResources().getString(R.string.f_nevjpolneno));
                    ll_plan_add_do.setVisibility(View.VISIBLE);
                    planStatus = 0;
                }
            }
        });

        // Each category listener only mirrors its switch into its flag. onDataUpload refuses to
        // upload while all five flags are 0.
        sw_satratj.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    planZatraty = 1;
                } else if (!isChecked) {
                    planZatraty = 0;
                }
            }
        });

        sw_dohod.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    planDohody = 1;
                } else if (!isChecked) {
                    planDohody = 0;
                }
            }
        });

        sw_servis.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    planService = 1;
                } else if (!isChecked) {
                    planService = 0;
                }
            }
        });

        sw_vnesh.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    planVnesh = 1;
                } else if (!isChecked) {
                    planVnesh = 0;
                }
            }
        });

        sw_vnutr.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    planVnutr = 1;
                } else if (!isChecked) {
                    planVnutr = 0;
                }
            }
        });


        // The form is filled asynchronously. Until the reply arrives the fields show their initial
        // values. Copy mode, handled next, starts a separate MyPlanDown of its own.
        if (PLAN_EDIT) {
            //Запускаем поток загрузки данных плана с сервера
            myPlanDown = new MyPlanDown();
            myPlanDown.execute(strUrlDown);
        }

        //Добавляем шаблон, предварительно загружаем все данные
        if (COPY_TO_TEMPLATE) {
            //Меняем название страницы
            getSupportActionBar().setTitle(getResources().getString(R.string.f_pattern).toString());
            //Запускаем поток загрузки данных плана с сервера
            new MyPlanDown().execute(strUrlDown);
        }

    }

    /**
     * Only delegates to the default behaviour, which finishes the activity without saving.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_done, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.

        //Скрываем клавиатуру при нажатии кнопок
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // getCurrentFocus returns null when no view has focus, and hideSoftInputFromWindow needs
        // that view's window token.
        if (getCurrentFocus() != null) {
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }


        int id = item.getItemId();

        switch (id) {
            // The Up arrow closes the screen without uploading anything.
            case android.R.id.home:
                finish();
                return true;
            case R.id.menu_done:
                // Stored so MyAddPlan can disable and re-enable this item around the request.
                // onDataUpload is reached only through this case, so the field is set before the
                // task touches it.
                menuItemDone = item;
                this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); //Скрываем клавиатуру
                onDataUpload();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }


    //Загрузка данных на сервер
    void onDataUpload() {


        //Проверяем не пустое ли поле с названием плана
        if (et_name.getText().length() == 0) {
            // The checks run in order: name, then description, then categories. The first one that
            // fails shows a red snackbar and returns, so no request is made.
            mSnackbar = new ToolSnackbar(this.context, ll_back, getString(R.string.f_plan_err_name), R.color.md_red_500, R.color.md_white_1000);
            return;
        } else {
            planName = et_name.getText().toString();
        }

        //Проверяем не пустое ли поле с описанием плана
        if (et_description.getText().length() == 0) {
            mSnackbar = new ToolSnackbar(this.context, ll_back, getString(R.string.f_plan_err_discr), R.color.md_red_500, R.color.md_white_1000);
            return;
        } else {
            planDescription = et_description.getText().toString();
        }

        //Проверяем не ошибся ли пользователь в требованиях к записи (быть может он не указал категории записи к которой относится)
        if (planZatraty == 0 && planDohody == 0 && planService == 0 && planVnutr == 0 && planVnesh == 0) {
            // At least one of the five category switches must be on. Status alone is not enough.
            mSnackbar = new ToolSnackbar(this.context, ll_back, getString(R.string.f_plan_err_treb), R.color.md_red_500, R.color.md_white_1000);
            return;
        }

        //Определяем числовое время в секундах до которого пользователь установил выполнение плана
        userDateTimeSec = Integer.parseInt((myDateDo.dateAndTime.getTimeInMillis() / 1000) + "");

        //Запускаем поток обновления данных на сервере
        myAddPlan = new MyAddPlan();
        // userDateTimeSec was just taken from the due-date calendar by dividing milliseconds by
        // 1000 and parsing the result as an int. For example, 1,700,000,000,123 ms gives
        // 1,700,000,000 s. A value above 2,147,483,647 s makes parseInt throw. The task reads the
        // plan* fields on its worker thread.
        myAddPlan.execute(strUrl);

    }


    // Вызов диалога выбора даты окончания выполнения плана
    public void otDateSet(View v) {
        // Opens the due-date picker of myDateDo. It takes a View so it can serve as a click
        // handler.
        myDateDo.setDate();
    }


    /***********************************************************************************************
     * Получаем данные которые нужно редактировать
     **********************************************************************************************/

    private class MyPlanDown extends AsyncTask<String, String, String> {

        /**
         * Created in onPreExecute on the UI thread and cancelled in onPostExecute whatever the
         * outcome.
         */
        ProgressDialog pd;
        /**
         * "null" works as a marker. It stays unchanged when the device is offline or the request
         * fails, and onPostExecute then skips JSON parsing. A server body that is literally "null"
         * is treated the same way.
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

            // The only parameter is the plan_down address passed to execute.
            String url = params[0];   //Принимаем URL адрес с которым хотим соединиться

            //Проверяем доступность интернета
            ToolPortConnect connect = new ToolPortConnect();
            // When offline, the task returns the marker at once and flags goAlterDialog without
            // opening a connection.
            if (!connect.isOnline()) {
                goAlterDialog = true;
                return resultToDisplay;
            } else {
                goAlterDialog = false;
            }

            InputStream in = null;
            HttpURLConnection urlConnection = null;

            try {
                URL myurl = new URL(url);

                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                    Log.d(getString(R.string.MyLog), "url = " + url);
                }

                urlConnection = (HttpURLConnection) myurl.openConnection();
                urlConnection.setReadTimeout(READ_TIMEOUT);
                urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
                // A POST with a form body. setDoOutput(true) is needed before getOutputStream can
                // be used.
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                // The body is a single pair. For example, planID 42 gives "id_item=42".
                Uri.Builder builder = new Uri.Builder()       // передаваемые параметры и их значения
                        .appendQueryParameter("id_item", "" + planID);//id_item

                String query = builder.build().getEncodedQuery();

                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                // The body is written as UTF-8 and the streams are closed before the response is
                // opened, so the full request has been sent first.
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                urlConnection.connect();

                in = new BufferedInputStream(urlConnection.getInputStream());


            } catch (Exception e) {
                // Any failure from the URL, the connection, the write or opening the response ends
                // up here. in stays null, so the read below is skipped and the result keeps the
                // "null" marker.
                goAlterDialog = true;
                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                    Log.d(getString(R.string.MyLog), "Exception");
                }
            }

            if (in != null) {//Если соединение получено
                try {
                    // Reads the whole body as one UTF-8 string. If reading throws, resultToDisplay
                    // keeps the marker, and closeQuietly in finally closes the stream that
                    // in.close skipped.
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

            if (urlConnection != null) {
                // The connection is released whether or not the read succeeded.
                urlConnection.disconnect();
            }

            return resultToDisplay;
        }//doInBackground


        @Override
        protected void onPostExecute(String urlData) {
            super.onPostExecute(urlData);

            //Закрываем диалоговое окно
            if (pd.isShowing()) {
                // The dialog is closed before any result handling, so error dialogs and snackbars
                // are not covered by it.
                pd.cancel();
            }

            if (goAlterDialog) {
                // A connection problem only produces this snackbar. The form keeps whatever it
                // held.
                ToolSnackbarLong snackback = new ToolSnackbarLong(context, ll_back, getString(R.string.error_connect_text), R.color.md_lime_500, R.color.text_dark_primary);
            }

            if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                Log.d(getString(R.string.MyLog), "resultToDisplay = " + resultToDisplay);
            }

            int otvet = 0; //Ответ сервера

            // Tests the field rather than urlData. Both hold the same text because doInBackground
            // returns the field.
            if (!resultToDisplay.equals("null")) {

                //Разбираем JSON ответ сервера
                try {
                    JSONObject dataJsonObj = new JSONObject(urlData);
                    //Проверяем, пришли ли нам данные
                    otvet = dataJsonObj.getJSONObject("data").getInt("error");

                    // An error of 0 means the server refused, and its message.code is shown in a
                    // modal dialog. A value of 1 means the item is present. Any other value
                    // changes nothing.
                    if (otvet == 0) {

                        JSONObject errorMessage = dataJsonObj.getJSONObject("message");
                        ErrorCode = errorMessage.getString("code");

                        // формируем диалоговое окно
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);

                        builder.setTitle(getString(R.string.f_error)) // заголовок
                                .setMessage(getString(R.string.f_err_down) + "\n" + ErrorCode).setCancelable(false).setNegativeButton(getString(R.string.f_app_ok), // кнопка "ОК"
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });

                        AlertDialog alert = builder.create(); // создаем диалоговое окно

                        alert.show(); // показываем диалоговое окно

                    } else if (otvet == 1) {

                        //Переносим данные записи плана в соответствующие поля
                        JSONObject itemDetail = dataJsonObj.getJSONObject("item");

                        // All nine keys are read before any view is touched. If one is missing,
                        // the JSONException skips the whole fill and is only logged.
                        String pName = itemDetail.getString("name");
                        String pDiscr = itemDetail.getString("description");
                        long pDateMilDo = itemDetail.getLong("date_to");
                        int pStatus = itemDetail.getInt("status");
                        int pZatraty = itemDetail.getInt("zatratj");
                        int pDohody = itemDetail.getInt("dohodj");
                        int pService = itemDetail.getInt("services");
                        int pVnesh = itemDetail.getInt("vnesh");
                        int pVnutr = itemDetail.getInt("vnutr");


                        // A one-letter name here also triggers the suggestion load in the watcher.
                        et_name.setText(pName);
                        et_description.setText(pDiscr);
                        // setChecked calls the listeners above when the state changes. That is how
                        // planStatus, the category flags and the due-date block visibility follow
                        // the loaded plan. Any nonzero value counts as on.
                        if (pStatus == 0) {
                            sw_set.setChecked(false);

                        } else {
                            sw_set.setChecked(true);
                        }

                        if (pZatraty == 0) {
                            sw_satratj.setChecked(false);
                        } else {
                            sw_satratj.setChecked(true);
                        }

                        if (pDohody == 0) {
                            sw_dohod.setChecked(false);
                        } else {
                            sw_dohod.setChecked(true);
                        }


                        if (pService == 0) {
                            sw_servis.setChecked(false);
                        } else {
                            sw_servis.setChecked(true);
                        }

                        if (pVnesh == 0) {
                            sw_vnesh.setChecked(false);
                        } else {
                            sw_vnesh.setChecked(true);
                        }

                        if (pVnutr == 0) {
                            sw_vnutr.setChecked(false);
                        } else {
                            sw_vnutr.setChecked(true);
                        }

/*
* Определяем дату окончания выполения плана в милисекундах умножением на 1000,
* дата в милисекундах - то есть сколько милисекунд прошло с 01.01.1970г.
*/
                        long pDatemDo = pDateMilDo * 1000;
                        // date_to arrives in seconds. For example, 1,700,000,000 becomes
                        // 1,700,000,000,000 ms.
                        myDateDo.dateAndTime.setTimeInMillis(pDatemDo);

                        // In copy mode the creation date is not taken from the source plan, so the
                        // copy keeps the value set by setInitialDateTime.
                        if (!COPY_TO_TEMPLATE) {
                            long pDatem = itemDetail.getLong("date_add") * 1000;
                            myDate.dateAndTime.setTimeInMillis(pDatem);
                            tv_datetime.setText(DateUtils.formatDateTime(context, pDatem, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME));
                        }

                        // The due date is shown without the time of day, unlike the creation date
                        // above.
                        et_date_do.setText(DateUtils.formatDateTime(context, pDatemDo, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));

                    }


                } catch (JSONException e) {
                    if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                        Log.d(getString(R.string.MyLog), "JSONException");
                    }

                }   //json обработка

            }   //resultToDisplay

            if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                // otvet stays 0 when the parse was skipped or failed before the error value was
                // read.
                Log.d(getString(R.string.MyLog), "otvet = " + otvet);
            }


        }
    }

    /***********************************************************************************************
     * Загружаем данные на сервер
     **********************************************************************************************/
    private class MyAddPlan extends AsyncTask<String, String, String> {

        /**
         * Same progress dialog as in MyPlanDown, shown only for the duration of the upload.
         */
        ProgressDialog pd;
        String resultToDisplay = "null";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Disabled until onPostExecute so repeated taps on Done cannot start a second upload
            // while one is running.
            menuItemDone.setEnabled(false);

            pd = new ProgressDialog(context);
            pd.setTitle(getResources().getString(R.string.f_ogidayte));
            pd.setMessage(getResources().getString(R.string.f_operload));
            pd.show();
        }

        @Override
        protected String doInBackground(String... params) {

            String url = params[0];   //Принимаем URL адрес с которым хотим соединиться

            //Проверяем доступность интернета
            ToolPortConnect connect = new ToolPortConnect();
            // When offline, the task returns the marker without sending anything, and the snackbar
            // in onPostExecute reports it.
            if (!connect.isOnline()) {
                goAlterDialog = true;
                return resultToDisplay;
            } else {
                goAlterDialog = false;
            }

            InputStream in = null;
            HttpURLConnection urlConnection = null;

            try {
                URL myurl = new URL(url);

                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                    Log.d(getString(R.string.MyLog), "url = " + url);
                }

                urlConnection = (HttpURLConnection) myurl.openConnection();
                urlConnection.setReadTimeout(READ_TIMEOUT);
                urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                // Values come from the fields set by the listeners and by onDataUpload.
                // Uri.Builder percent-encodes them, so a name "Oil change" is sent as
                // "plan_name=Oil%20change".
                Uri.Builder builder = new Uri.Builder()       // передаваемые параметры и их значения
                        .appendQueryParameter("plan_name", planName)//plan_name
                        .appendQueryParameter("plan_description", planDescription)//plan_description
                        .appendQueryParameter("plan_date_to", userDateTimeSec + "") //plan_date_to
                        .appendQueryParameter("plan_status", planStatus + "")    //plan_status
                        .appendQueryParameter("plan_satrary", planZatraty + "")  //plan_satrary
                        .appendQueryParameter("plan_dohody", planDohody + "")    //plan_dohody
                        .appendQueryParameter("plan_service", planService + "")   //plan_service
                        .appendQueryParameter("plan_vnech", planVnesh + "")      //plan_vnech
                        .appendQueryParameter("plan_vnutr", planVnutr + "");      //plan_vnutr

                // Edit mode without copying sends planID with plan_edit=1, so the existing plan is
                // updated. Every other case, including a copy opened with the edit flag, sends
                // myCarID with plan_edit=0, so the server creates a new plan for the car.
                if (!COPY_TO_TEMPLATE && PLAN_EDIT) {
                    if (PLAN_EDIT) {
                        builder.appendQueryParameter("plan_id_car_or_id", planID + "");          //plan_id_car_or_id
                        builder.appendQueryParameter("plan_edit", "1");     //plan_edit
                    }
                } else {
                    builder.appendQueryParameter("plan_id_car_or_id", myCarID + "");          //plan_id_car_or_id
                    builder.appendQueryParameter("plan_edit", "0");     //plan_edit
                }

                String query = builder.build().getEncodedQuery();

                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                // The whole form goes out as one UTF-8 body, and the writer is closed before the
                // response stream is opened.
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                urlConnection.connect();

                in = new BufferedInputStream(urlConnection.getInputStream());


            } catch (Exception e) {
                // Any failure up to opening the response lands here. The result keeps "null" and
                // the snackbar is shown after the task.
                goAlterDialog = true;
                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                    Log.d(getString(R.string.MyLog), "Exception");
                }
            }

            if (in != null) {//Если соединение получено
                try {
                    // On a read failure the marker is kept and closeQuietly still releases the
                    // stream.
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

            if (urlConnection != null) {
                // The connection is released whether or not the body was read.
                urlConnection.disconnect();
            }

            return resultToDisplay;
        }//doInBackground


        @Override
        protected void onPostExecute(String urlData) {
            super.onPostExecute(urlData);

            //Если не удалось соединиться с сервером - определяем по флагу goAlterDialog
            if (goAlterDialog) {
                ToolSnackbarLong snackback = new ToolSnackbarLong(context, ll_back, getString(R.string.error_connect_text), R.color.md_lime_500, R.color.text_dark_primary);
            }

            // Re-enabled in every outcome, including offline, server refusal and unparsable
            // replies, so the user can try again.
            menuItemDone.setEnabled(true);

            //Закрываем диалоговое окно
            if (pd.isShowing()) {
                pd.cancel();
            }

            if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                Log.d(getString(R.string.MyLog), "resultToDisplay = " + resultToDisplay);
            }

            int otvet = 0; //Ответ сервера внесения в базу данных

            // Parsing is skipped when the request never returned a body.
            if (!resultToDisplay.equals("null")) {

                //Разбираем JSON ответ сервера
                try {
                    JSONObject dataJsonObj = new JSONObject(urlData);
                    //Проверяем, пришли ли нам данные
                    otvet = dataJsonObj.getJSONObject("data").getInt("error");

                    // Same reply format as plan_down. An error of 0 shows the server's code in a
                    // modal dialog with the save-error text.
                    if (otvet == 0) {

                        JSONObject errorMessage = dataJsonObj.getJSONObject("message");
                        ErrorCode = errorMessage.getString("code");

                        // формируем диалоговое окно
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);

                        builder.setTitle(getString(R.string.f_error)) // заголовок
                                .setMessage(getString(R.string.f_err_save) + "\n" + ErrorCode).setCancelable(false).setNegativeButton(getString(R.string.f_app_ok), // кнопка "ОК"
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });

                        AlertDialog alert = builder.create(); // создаем диалоговое окно

                        alert.show(); // показываем диалоговое окно

                    } else if (otvet == 1) {

                        // Success: a green snackbar, then the form is scrolled to the top and the
                        // text fields lose focus.
                        mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.save_done), R.color.md_green_500, R.color.md_white_1000);

                        sv_body.scrollTo(0, 0);         //Прокручиваем скролл вверх
                        et_name.clearFocus();       //Убираем фокус с поля ввода название плана
                        et_description.clearFocus();       //Убираем фокус с поля описания


                        // Whenever PLAN_EDIT is false, including a plain copy, the text and
                        // switches are reset for the next plan. setChecked(false) triggers the
                        // listeners, which set the flags that were on back to 0. Both dates keep
                        // their values. In edit mode the fields stay as they are, so another save
                        // updates the same planID.
                        if (!PLAN_EDIT) {       //Если режим добавления нового плана - очищаем все поля заново

                            //Очищаем все поля при добавлении нового плана
                            et_name.setText("");
                            et_description.setText("");
                            sw_set.setChecked(false);
                            sw_satratj.setChecked(false);
                            sw_dohod.setChecked(false);
                            sw_servis.setChecked(false);
                            sw_vnesh.setChecked(false);
                            sw_vnutr.setChecked(false);

                        }


                    }


                } catch (JSONException e) {
                    if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                        Log.d(getString(R.string.MyLog), "JSONException");
                    }

                }   //json обработка

            }   //resultToDisplay

            // The logged value is 1 after a successful save and 0 after a refusal or a skipped
            // parse.
            if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                Log.d(getString(R.string.MyLog), "otvet = " + otvet);
            }


        }
    }

}
