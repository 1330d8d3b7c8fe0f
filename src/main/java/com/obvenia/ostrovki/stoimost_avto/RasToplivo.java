/*
 * Runs the screen for entering one fuel fill-up for the car whose id is stored in preferences, as
 * a new record, as an edit of record ITEM_ID, or as a copy of it saved as a new record. On start
 * MyDownBak fetches the car's tanks. Choosing a tank sets the capacity and price and starts
 * MyDownFuelType, which fills the grade spinner from an SQLite cache or from the server; in edit
 * or copy mode MyDownBak also starts MyItemDown to load the stored record into the form. Text
 * watchers keep volume, price and sum consistent according to TYPE_EDIT, and a QR scan result can
 * prefill the sum and the date. Saving parses the form into the i* fields in onDataUpload;
 * MyAddItem posts them and, on success, stores the last price, odometer and tank remainder in
 * preferences. The tasks share the goAlterDialog flag and the i* fields, so the tank list must
 * load before the record, and the record before its grade.
 */
package com.obvenia.ostrovki.stoimost_avto;

import android.app.ProgressDialog;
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
import android.support.design.widget.FloatingActionButton;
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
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

/**
 * Inner AsyncTask classes read and write this activity's fields directly. View updates happen in
 * their onPreExecute and onPostExecute, which AsyncTask runs on the UI thread, while
 * doInBackground does the network and database work.
 */
public class RasToplivo extends AppCompatActivity {
    Context context;
    ToolSnackbar mSnackbar;
    /**
     * Preferences hold the selected car id and name, the highest saved odometer, the last price
     * and default grade for each fuel type 1 to 4, the last tank remainder and the volume checkbox
     * state. editor is one shared Editor, so a put staged anywhere is committed by the next apply
     * on it.
     */
    private SharedPreferences mSettings;
    SharedPreferences.Editor editor;
    Animation animationFiltrOn;
    Animation animationFiltrOff;

    Toolbar toolbar = null;
    ToolDataSet myDate;
    TextView tv_datetime;

    //ID авто из ставлю
    int myCarID = 0;

    /**
     * EDIT and ITEM_ID come from the launching intent. With EDIT set, the form loads record
     * ITEM_ID and saving sends it as an update, unless COPY_TO_TEMPLATE is also set, in which case
     * the save is an add.
     */
    Boolean EDIT = false;
    int ITEM_ID = 0;

    //переменные для данных
    int iDateTime = 0;
    /**
     * The i* fields hold the record being saved: onDataUpload fills them from the form, MyItemDown
     * fills them from a stored record, and MyAddItem posts them as form parameters. onDataUpload
     * does not set iFullBak or iFuelType; those come from the full-tank switch and the tank
     * spinner listeners.
     */
    double iOdometr = 0;
    double iVolume = 0;
    float iPrice = 0;
    double iSumm = 0;
    String iAddress = "";
    int iFuelType = 0;
    double iTips = 0;
    String iComment = "";
    int iFullBak = 0;
    String iNameStation = "";
    int iOstVBake = 0;

    EditText et_tchaevje, et_comments, et_sum;
    SeekBar seekBarOst;
    TextView tv_proc_ost, tv_lit_ost;

    /**
     * Capacity of the selected tank as sent by the server. The slider maximum and the full-tank
     * test use it, and it stays 0 until a tank is selected.
     */
    double carFull_bak = 0;
    /**
     * Integer part of carFull_bak once a tank is chosen, 60 before that; onDataUpload rejects a
     * remainder equal to it. A 45.5 tank gives 45.
     */
    int BAK_VOLUME = 60;
    Switch sw_bak_full;
    EditText etOdometr, etVolume, etCost;
    LinearLayout ll_back;

    /**
     * Code from the message object of the last reply whose data.error was 0; the error dialogs
     * append it to their text.
     */
    String ErrorCode = "";
    //Menu
    MenuItem menuItemDone;


    //DownLoad
    MyItemDown myItemDown;
    MyAddItem myAddItem;
    MyDownBak myDownBak;
    /**
     * Points at the most recently started grade task; each tank selection replaces it.
     */
    MyDownFuelType myDownFuelType;

    /**
     * Parallel lists rebuilt by MyDownBak: position i of the tank spinner has label myBakList[i],
     * fuel type myBakListType[i] and capacity myBakVolume[i]. The three are cleared and filled
     * together in the same order, and the tank listener indexes all of them by spinner position.
     */
    List<String> myBakList;
    List<Integer> myBakListType;
    List<Double> myBakVolume;

    //Тип обрабатываемых данных для автодополнения
    private static final int CATEGORY_IT = 201;
    /**
     * Both timeouts are 300000 ms, that is five minutes, for connecting and for reading; every
     * HTTP request in this class uses them.
     */
    private final static int CONNECT_TIMEOUT = 300000;
    private final static int READ_TIMEOUT = 300000;

    //EditText
    AutoCompleteTextView et_namefuel, et_namegjfuel;

    //Наши константы для надписей и кода JSON
    //map
    private static final String KEY_TITLE = "title";

    //QR
    public static String SCANER_QR_STR = "";

    /**
     * Created in code and never added to the layout. It is handed to ToolEventLoad, and
     * onDataUpload parses its text as the event id, using 0 when the text is empty.
     */
    EditText etMyEventId; //id meran
    ProgressBar pb_event;
    Spinner sp_event;

    //Условие события
    private Boolean SET_SHOW_EVENT = true;
    LinearLayout ll_event_ots, ll_event;
    LinearLayout ll_event_load;
    /**
     * Event id posted with the record; set from etMyEventId on save, or from the stored record in
     * MyItemDown.
     */
    int idMyEvent = 0;

    //Флаг отсутствия связи
    Boolean goAlterDialog = false;

    Intent intent;

    //Копирование в шаблон
    private Boolean COPY_TO_TEMPLATE = false;

    //1-Бензин
    //2-Дизель
    //3-Газ
    //4-Эл-во

    String strUrlDownBak = ToolVars.SITE_URL + "/php/m/v3.0/bak_load";

    /**
     * strUrl receives the save, strUrlDown returns one record by id, and strUrlDownFuelType
     * returns the grade list. All of them are called with POST and a form-encoded body.
     */
    String strUrl = ToolVars.SITE_URL + "/php/m/ver-45/toplivo_add";
    String strUrlDown = ToolVars.SITE_URL + "/php/m/ver-45/toplivo_down";
    String strUrlDownFuelType = ToolVars.SITE_URL + "/php/m/ver-45/toplivo_down_fueltype";

    LinearLayout ll_top_top;

    //Какое поле редактируется
    private int TYPE_EDIT = -1; // 0-volume, 1-prise, 2-summa

    //Volume Cancel CheckBox
    ScrollView sv_body;
    /**
     * Panel shown while the entered volume exceeds the tank capacity; the two animations set up in
     * onCreate toggle it.
     */
    LinearLayout ll_fulled_volume;
    CheckBox cb_volume;

    //QR-Code
    private String MY_QR_STR = "";
    FloatingActionButton fabt_qr;

    //ДОбавили для перечня заправок
    Spinner sp_fuel_type, sp_fuel_type_desc;
    ProgressBar pb_fuel_type_desc;
    /**
     * Grade names and ids for the grade spinner, aligned by index. MyDownFuelType replaces both
     * lists with its own when it finishes, with a placeholder of id 0 at index 0.
     */
    List<String> lFuelType;
    List<Integer> lFuelTypeId;
    /**
     * Selected grade id posted with the record; 0 is the placeholder entry.
     */
    int iFuelTypeDesc = 0;

    //Страна языка потребителя
    String iFuelTypeLang = "RU"; //Дефолтный язык

    /**
     * Binds views, reads intent extras and preferences, wires all listeners and, last, starts
     * MyDownBak. The listeners must be in place before that task finishes, because its tank
     * selection drives the rest of the loading.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ras_toplivo);

        animationFiltrOn = AnimationUtils.loadAnimation(this, R.anim.filtr_on);
        animationFiltrOff = AnimationUtils.loadAnimation(this, R.anim.filtr_off);


        lFuelType = new ArrayList<>();
        lFuelTypeId = new ArrayList<>();

        myBakList = new ArrayList<String>();
        myBakListType = new ArrayList<Integer>();
        myBakVolume = new ArrayList<Double>();
        context = this;
        intent = getIntent();
        mSettings = getSharedPreferences(getString(R.string.APP_PREFERENCES), Context.MODE_PRIVATE);
        editor = mSettings.edit();

        // 0 when no car has been chosen; it is posted as user_car_id and as the car of a new
        // record.
        myCarID = mSettings.getInt(getString(R.string.APP_PREFERENCES_GLOBAL_ID_CAR), 0);

        ll_back = (LinearLayout) findViewById(R.id.ll_back);

        //Язык потребителя
        iFuelTypeLang = mSettings.getString(getString(R.string.DEFAULT_FUEL_TYPE_LANG), "UN");
        // UN marks that no language is stored; the upper-cased country code of the device locale
        // is used instead. The result becomes the fcountry filter for the grade cache and the
        // mylang parameter of the grade request.
        if(iFuelTypeLang.equals("UN")){
            iFuelTypeLang = Locale.getDefault().getCountry().toUpperCase().toString();
            if(getResources().getBoolean(R.bool.LOG_VIEW)){Log.d("MyLogs", "iFuelTypeLang = " + iFuelTypeLang);}
        }

        //Toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setBackgroundColor(0xFFF44336);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setSubtitle(mSettings.getString(getString(R.string.APP_PREFERENCES_CAR_NAME), ""));

        // Missing extras keep the defaults: a new record, item id 0 and no copy.
        if (intent != null) {
            EDIT = intent.getBooleanExtra(getString(R.string.PUTEXTRA_EDIT), false);
            ITEM_ID = intent.getIntExtra(getString(R.string.PUTEXTRA_ID), 0);
            COPY_TO_TEMPLATE = intent.getBooleanExtra(getString(R.string.PUTEXTRA_COPY), false);
        }

        //Get Show Event
        SET_SHOW_EVENT = mSettings.getBoolean(getString(R.string.APP_SHOW_EVENT), true);
        ll_event_ots = (LinearLayout) findViewById(R.id.ll_event_ots);
        ll_event = (LinearLayout) findViewById(R.id.ll_event);
        pb_event = (ProgressBar) findViewById(R.id.pb_event);
        ll_event_load = (LinearLayout) findViewById(R.id.ll_event_load);
        sp_event = (Spinner) findViewById(R.id.sp_event);
        etMyEventId = new EditText(context); //Создаем обьект с нуливми параметрами
        // With events hidden no ToolEventLoad runs, etMyEventId stays empty, and onDataUpload
        // posts event id 0.
        if(SET_SHOW_EVENT){
            ll_event_ots.setVisibility(View.VISIBLE);
            ll_event.setVisibility(View.VISIBLE);
            if(!EDIT && !COPY_TO_TEMPLATE){
                // A new record starts its event list with event 0; edit and copy load the list in
                // MyItemDown with the record's event id instead.
                new ToolEventLoad(context, etMyEventId,  pb_event, ll_event_load, sp_event, 0);}
        } else {
            ll_event_ots.setVisibility(View.GONE);
            ll_event.setVisibility(View.GONE);
        }

        //Если мы редактируем
        if (EDIT) {
            getSupportActionBar().setTitle(this.getResources().getString(R.string.f_plan_edit).toString());
        }

        //Если это шаблон
        if (COPY_TO_TEMPLATE) {
            getSupportActionBar().setTitle(this.getResources().getString(R.string.f_pattern).toString());
        }


        //Время события
        tv_datetime = (TextView) findViewById(R.id.tv_datetime);
        // myDate holds the record's date and time; onDataUpload reads its dateAndTime as epoch
        // milliseconds, and qrLoaded and MyItemDown overwrite it.
        myDate = new ToolDataSet(context, tv_datetime);
        myDate.setInitialDateTime();

        sp_fuel_type_desc = (Spinner) findViewById(R.id.sp_fuel_type_desc);
        pb_fuel_type_desc = (ProgressBar) findViewById(R.id.pb_fuel_type_desc);


        etOdometr = (EditText) findViewById(R.id.etOdometr);
        etVolume = (EditText) findViewById(R.id.etVolume);
        etCost = (EditText) findViewById(R.id.etCost);
        et_sum = (EditText) findViewById(R.id.et_sum);
        et_tchaevje = (EditText) findViewById(R.id.et_tchaevje);
        et_namegjfuel = (AutoCompleteTextView) findViewById(R.id.et_namegjfuel);
        et_namefuel = (AutoCompleteTextView) findViewById(R.id.et_namefuel);
        et_comments = (EditText) findViewById(R.id.et_comment);

        sv_body = (ScrollView) findViewById(R.id.sv_body);
        ll_top_top = (LinearLayout) findViewById(R.id.ll_top_top);
        ll_fulled_volume = (LinearLayout) findViewById(R.id.ll_fulled_volume);

        //QR
        fabt_qr = (FloatingActionButton) findViewById(R.id.fabt_qr);

        //Это первый
        // приступим к множественному списку
        et_namegjfuel.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Suggestions are requested only when the text length becomes exactly 1, so one
                // ToolAutoTextLoad runs for the first character typed and not on every keystroke.
                // The last argument is 0 for this station name field and 1 for the address field.
                if (et_namegjfuel.getText().length() == 1) {
                    new ToolAutoTextLoad(context, et_namegjfuel, et_namegjfuel.getText().toString(), CATEGORY_IT, 0).execute();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        //Это второй
        // приступим к множественному списку
        et_namefuel.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (et_namefuel.getText().length() == 1) {
                    // Same single-character trigger as the station name field, tagged 1.
                    new ToolAutoTextLoad(context, et_namefuel, et_namefuel.getText().toString(), CATEGORY_IT, 1).execute();


                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        //QR
        if (mSettings.getBoolean(getString(R.string.SETTING_QR_FUEL), true)) {
            fabt_qr.setVisibility(View.VISIBLE);

        } else {
            fabt_qr.setVisibility(View.GONE);
        }

        //Сам спинер для бензина и так далее.
        sp_fuel_type = (Spinner) findViewById(R.id.sp_fuel_type);

        sw_bak_full = (Switch) findViewById(R.id.sw_bak_full);
        seekBarOst = (SeekBar) findViewById(R.id.seekBarOst);
        // Disabled until the tanks are loaded: MyDownBak enables it for a new record, and
        // MyItemDown enables it after selecting the stored tank.
        seekBarOst.setEnabled(false);

        tv_proc_ost = (TextView) findViewById(R.id.tv_proc_ost);
        tv_lit_ost = (TextView) findViewById(R.id.tv_lit_ost);


        // Starts from the highest odometer stored by earlier successful saves, printed as a float
        // string such as 12000.0.
        etOdometr.setText("" + mSettings.getFloat(getString(R.string.APP_PREFERENCES_GLOBAL_ODOMETR), 0));


        //Отключение объема
        cb_volume = (CheckBox) findViewById(R.id.cb_volume);
        // The checkbox state persists across launches. Unchecked disables the volume field, and
        // the price and sum watchers then derive volume as sum divided by price.
        cb_volume.setChecked(mSettings.getBoolean(getString(R.string.APP_PREFERENCES_FUEL_VOLUME), true));
        etVolume.setEnabled(mSettings.getBoolean(getString(R.string.APP_PREFERENCES_FUEL_VOLUME), true));
        cb_volume.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putBoolean(getString(R.string.APP_PREFERENCES_FUEL_VOLUME), isChecked);
                editor.apply();
                etVolume.setEnabled(isChecked);
            }
        });


        // The panel becomes visible when the show animation starts and is hidden when the hide
        // animation ends, so it stays visible for the whole of both animations.
        animationFiltrOn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                ll_fulled_volume.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });


        animationFiltrOff.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ll_fulled_volume.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        //Выбор бака
        sp_fuel_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner position indexes the parallel tank lists built by MyDownBak.
                iFuelType = myBakListType.get(position);
                carFull_bak = myBakVolume.get(position);
                // The price field starts from the last price saved for this fuel type after a
                // successful save, or 10.0 if none was saved yet; edit and copy keep the record's own.
                if (myBakListType.get(position) == 1){
                    //Бензин
                    iPrice = mSettings.getFloat(getString(R.string.LAST_LITR_PRISE_1), (float) 10.0);
                }else
                if (myBakListType.get(position) == 2){
                    //Дизель
                    iPrice = mSettings.getFloat(getString(R.string.LAST_LITR_PRISE_2), (float) 10.0);
                }else
                if (myBakListType.get(position) == 3){
                    //Газ
                    iPrice = mSettings.getFloat(getString(R.string.LAST_LITR_PRISE_3), (float) 10.0);
                }else
                if (myBakListType.get(position) == 4){
                    //Электричество
                    iPrice = mSettings.getFloat(getString(R.string.LAST_LITR_PRISE_4), (float) 10.0);
                }

                // In edit or copy mode the chain above still replaces iPrice with the stored
                // price, but etCost keeps the record's value, and onDataUpload reads the price
                // back from etCost.
                if (!EDIT && !COPY_TO_TEMPLATE) etCost.setText("" + iPrice);
                // Truncates the capacity: a 45.5 tank gives BAK_VOLUME 45, and the slider maximum
                // is 45 while the volume field is empty.
                BAK_VOLUME = (int) carFull_bak;
                seekBarOst.setMax(BAK_VOLUME);
                // With a volume entered, the slider range is what can remain after filling:
                // capacity 60 with 45 entered gives a maximum of 15. A new record assumes the tank
                // ends full and puts the slider at that maximum.
                if (etVolume.getText().length() != 0) {
                    double tmpVol = Float.parseFloat(etVolume.getText().toString());
                    seekBarOst.setMax((int) (carFull_bak - tmpVol));
                    if (EDIT || COPY_TO_TEMPLATE) {
                        seekBarOst.setProgress(iOstVBake);
                    } else {
                        seekBarOst.setProgress(seekBarOst.getMax());
                    }
                }

                // Each selection reloads the grades for the new iFuelType.
                myDownFuelType = new MyDownFuelType();
                myDownFuelType.execute();

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        //Считаем объем/сумму/цену
        etVolume.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A lone decimal point is skipped because Float.parseFloat throws on it.
                if (s.length() == 1 && s.toString().equals(".")) {
                    return;
                }
                if (cb_volume.isChecked()) {
                    // TYPE_EDIT names the field that last gained focus, and each watcher computes
                    // only when that field is its own, so a value written by one watcher does not
                    // flow back through the others. With volume focused, volume 40 and price 50
                    // give a sum of 2000.00, and the sum watcher triggered by that setText does
                    // nothing because TYPE_EDIT is 0.
                    if (TYPE_EDIT == 0) {
                        if (etVolume.getText().length() != 0 && etCost.getText().length() != 0) {
                            float tmpSumm = Float.parseFloat(etVolume.getText().toString()) * Float.parseFloat(etCost.getText().toString());
                            // BigDecimal takes the exact binary value of the float, and
                            // setScale(2, HALF_UP) rounds it to two places for display.
                            BigDecimal bd = new BigDecimal(tmpSumm);
                            et_sum.setText("" + bd.setScale(2, BigDecimal.ROUND_HALF_UP));
                        }
                    }else if (TYPE_EDIT == 1) {
                        //Цена по сумме
                    }else if (TYPE_EDIT == 2) {
                        //Объем по сумме
                    }
                }

                // Runs whether or not volume is derived, so the slider follows every volume
                // change, including values written by the price and sum watchers.
                if (etVolume.getText().length() != 0) {
                    double tmpVol = Float.parseFloat(etVolume.getText().toString());
                    seekBarOst.setMax((int) (carFull_bak - tmpVol));
                    if (EDIT || COPY_TO_TEMPLATE) {
                        seekBarOst.setProgress(iOstVBake);
                    } else {
                        seekBarOst.setProgress(seekBarOst.getMax());
                    }
                    // The visibility checks keep the animation from restarting on every keystroke:
                    // 65 in a 60 tank shows the panel once, and going back to 55 hides it once.
                    if (tmpVol > carFull_bak) {
                        if (ll_fulled_volume.getVisibility() != View.VISIBLE) {
                            ll_fulled_volume.startAnimation(animationFiltrOn);
                        }
                    } else {
                        if (ll_fulled_volume.getVisibility() != View.GONE) {
                            ll_fulled_volume.startAnimation(animationFiltrOff);
                        }
                    }
                }else{
                    // An empty volume restores the full capacity as the slider maximum without
                    // changing its progress.
                    seekBarOst.setMax((int) (carFull_bak));
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        //Цена
        etCost.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 1 && s.toString().equals(".")) {
                    return;
                }
                // With volume enabled and price focused, the sum becomes volume times price,
                // rounded the same way as in the volume watcher.
                if (cb_volume.isChecked()) {
                    if (TYPE_EDIT == 0) {
                        //Цена по сумме - не обрабатываем
                    }else if (TYPE_EDIT == 1) {
                        //Считаем сумму по цене
                        if (etVolume.getText().length() != 0 && etCost.getText().length() != 0) {
                            float tmpSumm = Float.parseFloat(etVolume.getText().toString()) * Float.parseFloat(etCost.getText().toString());
                            BigDecimal bd = new BigDecimal(tmpSumm);
                            et_sum.setText("" + bd.setScale(2, BigDecimal.ROUND_HALF_UP));
                        }
                    }else if (TYPE_EDIT == 2) {
                        //Считаем объем по цене
                    }
                } else {
                    //Считаем объем по сумме и цене
                    float tmpCom = 0;
                    // With volume disabled, volume is sum divided by price whatever field has
                    // focus; a sum of 1000 and a price of 50 give 20.00. A zero or empty price or
                    // sum leaves tmpCom at 0, so the volume shows 0.00.
                    if (s.length() != 0 && et_sum.getText().length() != 0) {
                        if(Float.parseFloat(s.toString())!=0){
                            tmpCom = Float.parseFloat(et_sum.getText().toString()) / Float.parseFloat(s.toString());
                        }
                    }
                    BigDecimal bd = new BigDecimal(tmpCom);
                    etVolume.setText("" + bd.setScale(2, BigDecimal.ROUND_HALF_UP));

                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        //Сумма
        et_sum.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 1 && s.toString().equals(".")) {
                    return;
                }

                // With volume enabled only a focused sum writes anything: volume becomes sum
                // divided by price, so a sum of 750 and a price of 50 give 15.00. A zero price is
                // skipped to avoid dividing by it.
                if (cb_volume.isChecked()) {
                    if (TYPE_EDIT == 0) {
                        //цена по сумме
                    }else if (TYPE_EDIT == 1) {
                        //Сумма по цене
                    }else if (TYPE_EDIT == 2) {
                        //Объем по сумме
                        if (et_sum.getText().length() != 0 && etCost.getText().length() != 0) {
                            if(Float.parseFloat(etCost.getText().toString())!=0){
                                float tmpSumm = Float.parseFloat(et_sum.getText().toString()) / Float.parseFloat(etCost.getText().toString());
                                BigDecimal bd = new BigDecimal(tmpSumm);
                                etVolume.setText("" + bd.setScale(2, BigDecimal.ROUND_HALF_UP));
                            }
                        }
                    }
                } else {
                    //Считаем объем
                    float tmpCom = 0;
                    // Same derivation as in the price watcher, using the new sum text s and the
                    // current price.
                    if (etCost.getText().length() != 0 && s.length() != 0) {
                        if(Float.parseFloat(etCost.getText().toString())!=0){
                            tmpCom = Float.parseFloat(s.toString()) / Float.parseFloat(etCost.getText().toString());
                        }
                    }
                    BigDecimal bd = new BigDecimal(tmpCom);
                    etVolume.setText("" + bd.setScale(2, BigDecimal.ROUND_HALF_UP));

                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        //Vol
        etVolume.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus sets TYPE_EDIT, the mode the watchers use. It keeps its last value after
                // focus leaves, and it is -1 until one of the three fields is first focused; while
                // it is -1 the checked-volume branches compute nothing.
                if (hasFocus) {
                    TYPE_EDIT = 0;
                    if(getResources().getBoolean(R.bool.LOG_VIEW)){Log.d("MyLogs", "TYPE_EDIT = " + TYPE_EDIT);}
                }
            }
        });

        //Price
        etCost.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    TYPE_EDIT = 1;
                    if(getResources().getBoolean(R.bool.LOG_VIEW)){Log.d("MyLogs", "TYPE_EDIT = " + TYPE_EDIT);}
                }
            }
        });

        //Sum
        et_sum.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    TYPE_EDIT = 2;
                    if(getResources().getBoolean(R.bool.LOG_VIEW)){Log.d("MyLogs", "TYPE_EDIT = " + TYPE_EDIT);}
                }
            }
        });


        // iFullBak mirrors the switch, which the slider listener and MyItemDown also set.
        sw_bak_full.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    iFullBak = 1;
                } else {
                    iFullBak = 0;
                }
            }
        });

        seekBarOst.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Edit and copy keep the record's remainder while the code clamps the slider.
                if (fromUser || (!EDIT && !COPY_TO_TEMPLATE)) iOstVBake = progress;
                // The percentage is progress times 100 divided by the capacity, truncated: 15 in a
                // 60 tank shows ~25%.
                tv_proc_ost.setText("~" + (int) ((progress * 100) / carFull_bak) + "%");
                tv_lit_ost.setText("~" + progress);
                if (etVolume.getText().length() != 0) {
                    double tmpVol = Float.parseFloat(etVolume.getText().toString());
                    // The +1 absorbs the fraction lost by truncating the volume. A remainder of 15
                    // with 44.6 entered gives 15 + 44 + 1 = 60, which is at least 60, so the tank
                    // counts as full; a remainder of 10 gives 55, and the switch turns off.
                    if ((progress + (int) tmpVol + 1) >= carFull_bak) {
                        sw_bak_full.setChecked(true);
                    } else {
                        sw_bak_full.setChecked(false);
                    }
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        //Поехали обрабатывать спинер с бензинками
        sp_fuel_type_desc.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A grade missing from the current list selects nothing, as Android's spinner does.
                if (position < 0) return;
                // Remembers the chosen grade as the default for the current fuel type.
                iFuelTypeDesc = lFuelTypeId.get(position);
                if(getResources().getBoolean(R.bool.LOG_VIEW)){Log.d("MyLogs", "iFuelTypeDesc = " + iFuelTypeDesc);}

                //Запоминаем, будем считать, что подряд не залил разную заправку
                if (iFuelType == 1){
                    //Бензин
                    editor.putInt(getString(R.string.DEFAULT_FUEL_TYPE_1), iFuelTypeDesc);
                }else if (iFuelType == 2){
                    //Дизель
                    editor.putInt(getString(R.string.DEFAULT_FUEL_TYPE_2), iFuelTypeDesc);
                }else if (iFuelType == 3){
                    //Газ
                    editor.putInt(getString(R.string.DEFAULT_FUEL_TYPE_3), iFuelTypeDesc);
                }else if (iFuelType == 4){
                    //Электричество
                    editor.putInt(getString(R.string.DEFAULT_FUEL_TYPE_4), iFuelTypeDesc);
                }

                // In edit or copy mode the put stays staged in the shared editor and is committed
                // by the next apply on it, such as the one after a successful save or a volume
                // checkbox change.
                if (!EDIT && !COPY_TO_TEMPLATE) {
                    editor.apply();
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // All further loading starts here: this task fills the tank spinner and, in edit or copy
        // mode, starts MyItemDown.
        myDownBak = new MyDownBak();
        myDownBak.execute(strUrlDownBak);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate menu to add items to action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Hides the soft keyboard before any menu action, including going back.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.menu_date:
                myDate.setTime();
                myDate.setDate();
                return true;
            case R.id.menu_done:
                //Запускаем сохранение
                menuItemDone = item;
                onDataUpload();

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    //Переключатель даты
    public void otTimeSet(View view) {
        // Same calls as the menu_date item, for use as a click handler from the layout.
        myDate.setTime();
        myDate.setDate();
    }

    //Кнопка запуска загрузки
    void onDataUpload() {
        // The checks run in form order and stop at the first empty field. Parsed values go into
        // the i* fields that MyAddItem posts. Text that cannot be parsed, such as a lone ".",
        // stops the save with an error snackbar.
        try {
        if (etOdometr.getText().length() == 0) {
            mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.fuel_err_odometr_non), R.color.md_red_500, R.color.md_white_1000);
            return;
        } else {
            iOdometr = Double.parseDouble(etOdometr.getText().toString());
        }
        //
        if (etVolume.getText().length() == 0) {
            mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.fuel_err_volume_non), R.color.md_red_500, R.color.md_white_1000);
            return;
        } else {
            iVolume = Double.parseDouble(etVolume.getText().toString());
        }
        //
        if (etCost.getText().length() == 0) {
            mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.fuel_err_price_non), R.color.md_red_500, R.color.md_white_1000);
            return;
        } else {
            iPrice = Float.parseFloat(etCost.getText().toString());
        }
        //
        if (et_sum.getText().length() == 0) {
            mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.fuel_err_summ_non), R.color.md_red_500, R.color.md_white_1000);
            return;
        } else {
            iSumm = Double.parseDouble(et_sum.getText().toString());
        }
        //
        if (seekBarOst.getProgress() == BAK_VOLUME) {
            mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.fuel_err_ost_non), R.color.md_red_500, R.color.md_white_1000);
            return;
        } else {
            iOstVBake = seekBarOst.getProgress();
        }

        //Время и дата
        iDateTime = (int) (myDate.dateAndTime.getTimeInMillis() / 1000);

        //Доб типо и адрес опционально
        //
        if (et_tchaevje.getText().length() != 0) {
            // Tips are optional; an empty field means 0.
            iTips = Double.parseDouble(et_tchaevje.getText().toString());
        } else {
            iTips = 0;
        }
        } catch (NumberFormatException e) {
            mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.f_error), R.color.md_red_500, R.color.md_white_1000);
            return;
        }
        // Station name, address and comment are optional and may be posted as empty strings.
        iNameStation = et_namegjfuel.getText().toString();
        iAddress = et_namefuel.getText().toString();
        iComment = et_comments.getText().toString();

        //Event ID
        idMyEvent = 0;
        // Empty event text leaves idMyEvent at 0.
        if(etMyEventId.getText().length() != 0){
            idMyEvent = Integer.parseInt(etMyEventId.getText().toString());
        }

        // Each save starts a new task that posts the values parsed above.
        myAddItem = new MyAddItem();
        myAddItem.execute(strUrl);

    }

    //Кнопка QR
    public void onQrGo(View view) {

        // Hides the soft keyboard before leaving for the scanner.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        if(getResources().getBoolean(R.bool.LOG_VIEW)){Log.d(getString(R.string.MyLog), "--> сканер запущен");}
        // Cleared before the scanner starts, so that onRestart acts only on a value that was set
        // while this screen was away.
        SCANER_QR_STR = "";
        Intent intent = new Intent(context, ToolBarcodeScaner.class);
        startActivity(intent);
    }

    /**
     * A non-empty SCANER_QR_STR on restart is treated as a scan result: it is copied to MY_QR_STR
     * for upload, parsed into the form, and then cleared so that a later restart does not apply it
     * again. qrLoaded reads the static string, so it may be cleared only after that call.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(getResources().getBoolean(R.bool.LOG_VIEW)){Log.d(getString(R.string.MyLog), "::onRestart()");}

        if(getResources().getBoolean(R.bool.LOG_VIEW)){Log.d(getString(R.string.MyLog), "SCANER_QR_STR = "+SCANER_QR_STR);}
        if(!SCANER_QR_STR.equals("")){

            // Longer results are cut to their first 99 characters plus a literal Y, so MY_QR_STR
            // holds at most 100 characters; a 150-character scan is stored as 100.
            if(SCANER_QR_STR.length()>100){
                this.MY_QR_STR = SCANER_QR_STR.substring(0, 99)+"Y";
            }else{
                this.MY_QR_STR = SCANER_QR_STR;
            }

            qrLoaded();
            SCANER_QR_STR = "";
        }
    }

    /**
     * Reads the sum from an s= parameter and the date and time from a t= parameter of
     * SCANER_QR_STR, each value ending at the next &. The sum and the date are handled
     * independently, and any parse failure shows an err_qr snackbar and leaves that part at its
     * fallback.
     */
    void qrLoaded(){
        //Парсим и узнаем сколько пришло

        String qSummaFrom ="";
        try {
            // indexOf returns -1 when s= is missing, and substring(-1) then throws, which lands in
            // the catch with qSummaFrom still empty.
            qSummaFrom = SCANER_QR_STR.substring(SCANER_QR_STR.indexOf("s="));
        } catch (Exception E) {
            //Error Summa
            mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.err_qr_summ), R.color.md_lime_500, R.color.text_dark_primary);
        }
        if(getResources().getBoolean(R.bool.LOG_VIEW)){Log.d("MyLogs", "qSummaFrom = " + qSummaFrom);}

        // A length over 2 means at least one character follows s=.
        if (qSummaFrom.length() > 2) {

            try {
                // s=125.50&x=1 gives 125.50. Without a following &, indexOf is -1, substring
                // throws, and the sum is treated as missing.
                qSummaFrom = qSummaFrom.substring(2, qSummaFrom.indexOf("&")); //дальше если нет &
            } catch (Exception E) {
                //Error Summa
                mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.err_qr_summ), R.color.md_lime_500, R.color.text_dark_primary);
                qSummaFrom = "";
            }
            if(getResources().getBoolean(R.bool.LOG_VIEW)){Log.d("MyLogs", "qSummaFromTo = " + qSummaFrom);}


            //Дальше парсим и добавляем
            float tmpSumm = 0;
            try {
                // An empty or non-numeric value falls back to 0, which the form shows as 0.0.
                tmpSumm = Float.parseFloat(qSummaFrom);
            } catch (Exception E) {
                //Error Summa
                mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.err_qr_summ), R.color.md_lime_500, R.color.text_dark_primary);
                tmpSumm = 0;
            }


            // Setting TYPE_EDIT to 2 first makes the sum watcher derive the volume from this sum
            // and the current price when volume is enabled: a sum of 125.5 with a price of 50
            // gives a volume of 2.51.
            TYPE_EDIT = 2;
            if (tmpSumm > 0) {
                et_sum.setText("" + tmpSumm);
            }else{
                et_sum.setText("0.0");
            }


        } else {
            //Error Summa
            mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.err_qr_summ), R.color.md_lime_500, R.color.text_dark_primary);
        }

        // The date part is found with the same search, this time for t=.
        String qDateFrom ="";
        try {
            qDateFrom = SCANER_QR_STR.substring(SCANER_QR_STR.indexOf("t="));
        } catch (Exception E) {
            //Error Data
            mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.err_qr_date), R.color.md_lime_500, R.color.text_dark_primary);
        }
        if(getResources().getBoolean(R.bool.LOG_VIEW)){Log.d("MyLogs", "qDateFrom = " + qDateFrom);}

        //Парсим дату и время
        //t=20190129T1245
        //t=20190129T124518
        if (qDateFrom.length() > 2) {

            try {
                // Takes the value between t= and the next &. A missing & clears it, and the empty
                // value then fails the length test below.
                qDateFrom = qDateFrom.substring(2, qDateFrom.indexOf("&")); //дальше если нет &
            } catch (Exception E) {
                //Error Data
                mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.err_qr_date), R.color.md_lime_500, R.color.text_dark_primary);
                qDateFrom = "";
            }
            if(getResources().getBoolean(R.bool.LOG_VIEW)){Log.d("MyLogs", "qDateFromTo = " + qDateFrom);}

            //Парсим дату и время
            if (qDateFrom.length() == 13 || qDateFrom.length() == 15) {
                // Accepted forms are 8 date digits in yyyyMMdd order, a T, and then 4 time digits
                // (13 characters in all) or 6 time digits (15 characters).
                String strDate = "";
                String strTime = "";
                strDate = qDateFrom.substring(0, 8);
                if(getResources().getBoolean(R.bool.LOG_VIEW)){Log.d("MyLogs", "qDateDate = " + strDate);}

                int mYear = 0;
                int mMonth = 0;
                int mDay = 0;
                try {
                    mYear = Integer.parseInt(strDate.substring(0, 4));
                    mMonth = Integer.parseInt(strDate.substring(4, 6)) - 1; // - для того что месяцы с 0
                    mDay = Integer.parseInt(strDate.substring(6));
                } catch (Exception E) {
                    //Error Data
                    mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.err_qr_date), R.color.md_lime_500, R.color.text_dark_primary);
                }
                // The date is applied and shown before the time is parsed, so a time that fails to
                // parse ends as 00:00:00 on the scanned date.
                myDate.dateAndTime.set(mYear, mMonth, mDay);
                //Ставим дату
                myDate.setInitialDateTime();


                //Обрезаем
                try {
                    // Text after the T; with the accepted lengths it has 4 or 6 characters.
                    strTime = qDateFrom.substring(qDateFrom.indexOf("T") + 1);
                } catch (Exception E) {
                    //Error Data
                    mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.err_qr_date), R.color.md_lime_500, R.color.text_dark_primary);
                }

                int mHour = 0;
                int mMinute = 0;
                int mSecond = 0;

                //Парсим время часы-минуты
                if(strTime.length()==4){
                    // HHmm form: seconds stay 0.
                    try {
                        mHour = Integer.parseInt(strTime.substring(0, 2));
                        mMinute = Integer.parseInt(strTime.substring(2, 4));
                    } catch (Exception E) {
                        //Error Data
                        mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.err_qr_date), R.color.md_lime_500, R.color.text_dark_primary);
                    }
                }else if(strTime.length()==6){

                    //Теперь и секунды
                    try {
                        mHour = Integer.parseInt(strTime.substring(0, 2));
                        mMinute = Integer.parseInt(strTime.substring(2, 4));
                        mSecond = Integer.parseInt(strTime.substring(4));
                    } catch (Exception E) {
                        //Error Data
                        mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.err_qr_date), R.color.md_lime_500, R.color.text_dark_primary);
                    }
                }

                // Sets all six fields together; any part that failed to parse stays 0.
                myDate.dateAndTime.set(mYear, mMonth, mDay, mHour, mMinute, mSecond);
                //Ставим время
                myDate.setInitialDateTime();

            } else {
                //Error Data
                mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.err_qr_date), R.color.md_lime_500, R.color.text_dark_primary);
            }
        } else {
            // No t= value was found at all.
            mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.err_qr_date), R.color.md_lime_500, R.color.text_dark_primary);
        }

    }

    //Вытаскиваем данные для самих типов бака
    private class MyDownFuelType extends AsyncTask<String, String, Integer> {

        /**
         * The string null is the no-response marker used by all four tasks; it remains when the
         * device is offline, the request fails, or the read fails.
         */
        String resultToDisplay = "null";
        // Each task fills its own lists, and only the task of the latest tank selection hands them
        // to the activity in onPostExecute, so an older task neither changes the list that the
        // spinner shows nor selects a grade from another tank's list.
        List<String> lFuelType = new ArrayList<>();
        List<Integer> lFuelTypeId = new ArrayList<>();

        /**
         * The placeholder with id 0 goes in first, so a stored default of 0, or a record without a
         * grade, selects index 0, and the list handed to the spinner has an entry even when
         * loading fails.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            sp_fuel_type_desc.setEnabled(false);
            pb_fuel_type_desc.setVisibility(View.VISIBLE);

            lFuelTypeId.add(0);
            lFuelType.add(getString(R.string.fuel_type_not_selection));

        }

        /**
         * Returns the number of grade rows read from the cache or written to it; 0 means nothing
         * was loaded.
         */
        @Override
        protected Integer doInBackground(String... params) {
            String URL1 = strUrlDownFuelType;
            InputStream in = null;
            int otvet = 0;
            //Количество загруженных заправок
            int count = 0;

            //Кэш
            DBHelperCache dbHelper = new DBHelperCache(context);
            // создаем базу данных
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            //Ищем в кэше записи по фильтру
            Cursor c = db.query("cache_fuel_type", null, "type_fuel = ? AND fcountry = ?", new String[] {"" + iFuelType, iFuelTypeLang}, null, null, "fname");

            // A cache hit for this fuel type and country skips the network entirely; its rows come
            // back sorted by fname.
            if (c.moveToFirst()) {
                if(getResources().getBoolean(R.bool.LOG_VIEW)){Log.d("MyLogs", "fuelTypeCache: Взяли из кэша");}

                int idColIndex = c.getColumnIndex("id_fuel");
                int nameColIndex = c.getColumnIndex("fname");

                do {
                    int id = c.getInt(idColIndex);
                    String name = c.getString(nameColIndex);

                    lFuelTypeId.add(id);
                    lFuelType.add(name);

                    count++;

                } while (c.moveToNext());


            } else { //Если в кэше нету данных/и проверка инета
                if(getResources().getBoolean(R.bool.LOG_VIEW)){Log.d("MyLogs", "fuelTypeCache: Записей нет");}
                if(getResources().getBoolean(R.bool.LOG_VIEW)){Log.d("MyLogs", "fuelTypeCache: Грузим с сервака");}

                // Offline with an empty cache ends with only the placeholder and a count of 0. The
                // cursor and database are closed here because this path returns early.
                if (!new ToolPortConnect().isOnline()) {
                    //Если не подключаемся, то обрываем в post
                    goAlterDialog = true;
                    c.close();
                    db.close();
                    return 0;

                } else {
                    goAlterDialog = false;
                    HttpURLConnection urlConnection = null;
                    try {
                        URL url = new URL(URL1);
                        if(getResources().getBoolean(R.bool.LOG_VIEW)){Log.d(getString(R.string.MyLog), "url = " + url);}
                        urlConnection = (HttpURLConnection) url.openConnection();
                        urlConnection.setReadTimeout(READ_TIMEOUT);
                        urlConnection.setConnectTimeout(CONNECT_TIMEOUT);

                        // The body carries only mylang. The reply is filtered by type_fuel below,
                        // so it may list several fuel types.
                        urlConnection.setRequestMethod("POST");
                        urlConnection.setDoInput(true);
                        urlConnection.setDoOutput(true);

                        //Доб данные
                        Uri.Builder builder = new Uri.Builder()
                                .appendQueryParameter("mylang", "" + iFuelTypeLang);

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
                        if(getResources().getBoolean(R.bool.LOG_VIEW)){Log.d(getString(R.string.MyLog), "Exception");}
                        in = null;
                    }
                    if (in != null) {
                        try {
                            resultToDisplay = IOUtils.toString(in, "UTF-8");
                            in.close();
                        } catch (IOException e) {
                            IOUtils.closeQuietly(in);

                            if(getResources().getBoolean(R.bool.LOG_VIEW)){Log.d(getString(R.string.MyLog), "IOException");}

                        }
                    }
                    if (urlConnection != null) urlConnection.disconnect();
                    if(getResources().getBoolean(R.bool.LOG_VIEW)){Log.d(getString(R.string.MyLog), "resultToDisplay = " + resultToDisplay);}

                    // Parsing is skipped when nothing was read.
                    if (!resultToDisplay.equals("null")) {

                        try {

                            JSONObject dataJsonObj = new JSONObject(resultToDisplay);
                            JSONObject data = dataJsonObj.getJSONObject("data");
                            // data.error is 1 on success, and 0 on a failure reported by the
                            // server with message.code.
                            otvet = data.getInt("error");

                            if (otvet == 0) {
                                JSONObject message = dataJsonObj.getJSONObject("message");
                                ErrorCode = message.getString("code");
                            } else if (otvet == 1) {

                                // On success the whole cache table is emptied and rewritten with
                                // every returned row, including other fuel types, so later
                                // selections of those types hit the cache.
                                JSONArray item = dataJsonObj.getJSONArray("item");

                                //Удаляем данные
                                db.delete("cache_fuel_type", null, null);

                                ContentValues cv = new ContentValues(); //Кэш

                                int type_fuel = 0;
                                int id_fuel = 0;
                                String fcountry = "";
                                String fname = "";
                                for (int i = 0; i < item.length(); i++) {
                                    JSONObject object = item.getJSONObject(i);

                                    type_fuel = object.getInt("type_fuel");
                                    id_fuel = object.getInt("id_fuel");
                                    fcountry = object.getString("fcountry");
                                    fname = object.getString("fname");

                                    //Фильтруем
                                    if(type_fuel == iFuelType){

                                        // Only rows of the current fuel type go into the list, in
                                        // server order, while count counts every row written to
                                        // the cache.
                                        lFuelTypeId.add(id_fuel);
                                        lFuelType.add(fname);

                                    }
                                    //Добавляем данные в кэш, даже если не соответствуют заданому фильтру, так как типы могу меняться
                                    cv.put("type_fuel", type_fuel);
                                    cv.put("id_fuel", id_fuel );
                                    cv.put("fcountry", fcountry);
                                    cv.put("fname", fname);

                                    // cv is reused across rows, hence the clear after each insert.
                                    db.insert("cache_fuel_type", null, cv);
                                    cv.clear();

                                    count++;
                                }

                            }
                        } catch (JSONException e) {
                            if(getResources().getBoolean(R.bool.LOG_VIEW)){Log.d(getString(R.string.MyLog), "JSONException");}

                        }
                    }

                    if(getResources().getBoolean(R.bool.LOG_VIEW)){Log.d(getString(R.string.MyLog), "otvet = " + otvet);}

                }

            }
            // The normal path closes the cursor and database after either the cache branch or the
            // network branch.
            c.close();
            //
            db.close();
            return count;
        }


        @Override
        protected void onPostExecute(Integer otvet) {
            //Type Cost
            super.onPostExecute(otvet);
            if (this != myDownFuelType) return;
            if(goAlterDialog){
                //Обрыв
            }
            //Заполняем адаптер
            RasToplivo.this.lFuelType = lFuelType;
            RasToplivo.this.lFuelTypeId = lFuelTypeId;
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, lFuelType);
            sp_fuel_type_desc.setAdapter(adapter);
            // Enabled only when the task read or cached at least one row.
            if(otvet>0){
             sp_fuel_type_desc.setEnabled(true);
            }else{
                sp_fuel_type_desc.setEnabled(false);
            }
            pb_fuel_type_desc.setVisibility(View.GONE);

            //Выбираем записанную раньше заправку
            if (!EDIT && !COPY_TO_TEMPLATE) {
                // New records select the grade last chosen for this fuel type. indexOf gives -1
                // when that id is not in the list, which the grade listener ignores.
                if (iFuelType == 1){
                    //Бензин
                    sp_fuel_type_desc.setSelection(lFuelTypeId.indexOf(mSettings.getInt(getString(R.string.DEFAULT_FUEL_TYPE_1), 0)));
                }else if (iFuelType == 2){
                    //Дизель
                    sp_fuel_type_desc.setSelection(lFuelTypeId.indexOf(mSettings.getInt(getString(R.string.DEFAULT_FUEL_TYPE_2), 0)));
                }else if (iFuelType == 3){
                    //Газ
                    sp_fuel_type_desc.setSelection(lFuelTypeId.indexOf(mSettings.getInt(getString(R.string.DEFAULT_FUEL_TYPE_3), 0)));
                }else if (iFuelType == 4){
                    //Электричество
                    sp_fuel_type_desc.setSelection(lFuelTypeId.indexOf(mSettings.getInt(getString(R.string.DEFAULT_FUEL_TYPE_4), 0)));
                }

            }else{
                // Edit and copy select the record's grade that MyItemDown loaded.
                sp_fuel_type_desc.setSelection(lFuelTypeId.indexOf(iFuelTypeDesc));
            }

        }
    }


    //! Отправляем запросы на получение настроек авто

    private class MyDownBak extends AsyncTask<String, String, String> {

        /**
         * The ProgressDialog is not cancelable and stays until onPostExecute closes it.
         */
        String resultToDisplay = "null";
        ProgressDialog pd;

        /**
         * The tank spinner stays disabled until a successful reply rebuilds it.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //Доб прогрессДиалог
            pd = new ProgressDialog(RasToplivo.this);
            pd.setTitle(getResources().getString(R.string.f_ogidayte));
            pd.setMessage(getResources().getString(R.string.f_operload));
            pd.setCancelable(false);
            pd.show();

            //await
            sp_fuel_type.setEnabled(false);

        }

        /**
         * Posts user_car_id and returns the raw reply, or null when offline or when the request or
         * read failed.
         */
        @Override
        protected String doInBackground(String... params) {
            String URL1 = params[0];
            InputStream in = null;

            if (!new ToolPortConnect().isOnline()) {

                //Если не подключаемся, то обрываем в post
                goAlterDialog = true;

            } else {

                goAlterDialog = false;
                HttpURLConnection urlConnection = null;
                try {
                    URL url = new URL(URL1);
                    if(getResources().getBoolean(R.bool.LOG_VIEW)){Log.d(getString(R.string.MyLog), "url = " + url);}
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setReadTimeout(READ_TIMEOUT);
                    urlConnection.setConnectTimeout(CONNECT_TIMEOUT);

                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);

                    //Доб данные
                    Uri.Builder builder = new Uri.Builder()
                            .appendQueryParameter("user_car_id", "" + myCarID);//типо id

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
                    // Any exception while connecting counts as a lost connection in onPostExecute.
                    goAlterDialog = true;
                    if(getResources().getBoolean(R.bool.LOG_VIEW)){Log.d(getString(R.string.MyLog), "Exception");}
                    in = null;
                }
                if (in != null) {
                    try {
                        resultToDisplay = IOUtils.toString(in, "UTF-8");
                        in.close();
                    } catch (IOException e) {
                        IOUtils.closeQuietly(in);
                        if(getResources().getBoolean(R.bool.LOG_VIEW)){Log.d(getString(R.string.MyLog), "IOException");}

                    }
                }
                if (urlConnection != null) urlConnection.disconnect();
            }
            return resultToDisplay;

        }

        /**
         * Runs on failure too: it shows the connection snackbar, closes the dialog, and then
         * parses the reply if there is one.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // goAlterDialog was set by this task's doInBackground when no connection was found or
            // the request failed.
            if (goAlterDialog) {
                //Обрыв связи
                new ToolSnackbarLong(context, ll_back, getString(R.string.error_connect_text), R.color.md_lime_500, R.color.text_dark_primary);

            }

            if (pd.isShowing()) {
                pd.cancel();
            }

            if(getResources().getBoolean(R.bool.LOG_VIEW)){Log.d(getString(R.string.MyLog), "resultToDisplay = " + resultToDisplay);}
            int otvet = 0;

            // JSON is parsed only when a reply was read; a parse error leaves the tank spinner
            // disabled.
            if (!resultToDisplay.equals("null")) {

                try {

                    JSONObject dataJsonObj = new JSONObject(result);
                    JSONObject data = dataJsonObj.getJSONObject("data");
                    otvet = data.getInt("error");

                    // A failure reported by the server shows a non-cancelable dialog whose OK
                    // button leaves for Statistic.
                    if (otvet == 0) {
                        JSONObject message = dataJsonObj.getJSONObject("message");
                        ErrorCode = message.getString("code");

                        AlertDialog.Builder builder = new AlertDialog.Builder(RasToplivo.this);
                        builder.setTitle(getString(R.string.f_error))
                                .setMessage(getString(R.string.fuel_error)+"\n"+ErrorCode)
                                .setCancelable(false)
                                .setNegativeButton(getString(R.string.f_app_ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                                Intent intent = new Intent(context, Statistic.class);
                                                // NEW_TASK with CLEAR_TASK starts Statistic in a
                                                // fresh task, removing this screen from the back
                                                // stack.
                                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                context.startActivity(intent);

                                            }
                                        });
                        AlertDialog alert = builder.create();
                        alert.show();

                    } else if (otvet == 1) {

                        // baks holds tankN flags, volumeN capacities, and last_bak, a fuel type to
                        // preselect or 0.
                        JSONObject item = dataJsonObj.getJSONObject("baks");
                        //bak1
                        int tank1 = item.getInt("tank1");
                        int tank2 = item.getInt("tank2");
                        int tank3 = item.getInt("tank3");
                        int tank4 = item.getInt("tank4");

                        double volume1 = item.getDouble("volume1");
                        double volume2 = item.getDouble("volume2");
                        double volume3 = item.getDouble("volume3");
                        double volume4 = item.getDouble("volume4");

                        int last_bak = item.getInt("last_bak");



                        // The lists are cleared and rebuilt together, in fuel type order 1 to 4.
                        myBakList.clear();
                        myBakListType.clear();
                        myBakVolume.clear();
                        // A flag of 1 adds that tank: tank1 = 1 and tank3 = 1 give positions 0 and
                        // 1 with types 1 and 3.
                        if (tank1 == 1) {
                            myBakList.add(RasToplivo.this.getString(R.string.f_benzin).toString() + " (V " + volume1 + ")");
                            myBakListType.add(1);
                            myBakVolume.add(volume1);
                        }
                        if (tank2 == 1) {
                            myBakList.add(RasToplivo.this.getString(R.string.f_diztoplivo).toString() + " (V " + volume2 + ")");
                            myBakListType.add(2);
                            myBakVolume.add(volume2);
                        }
                        if (tank3 == 1) {
                            myBakList.add(RasToplivo.this.getString(R.string.f_gaz).toString() + " (V " + volume3 + ")");
                            myBakListType.add(3);
                            myBakVolume.add(volume3);
                        }
                        if (tank4 == 1) {
                            myBakList.add(RasToplivo.this.getString(R.string.f_electrichestvo).toString() + " (V " + volume4 + ")");
                            myBakListType.add(4);
                            myBakVolume.add(volume4);
                        }

                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, myBakList);
                        sp_fuel_type.setAdapter(adapter);
                        sp_fuel_type.setEnabled(true);

//---------------------------ДАННЫЕ---------------------------------------------------------------
                        if (!EDIT && !COPY_TO_TEMPLATE) {

                            // last_bak 0 picks the first tank; any other value picks the tank of
                            // that fuel type, whose index is -1 when the car has no such tank.
                            if(last_bak == 0){
                                sp_fuel_type.setSelection(0);
                            }else {
                                sp_fuel_type.setSelection(myBakListType.indexOf(last_bak));
                            }

                            //Ставим позицию ползунка
                            seekBarOst.setProgress(mSettings.getInt(getString(R.string.FUEL_BAK_OSTATOK), 7));
                            // For a new record the slider starts from the remainder stored after
                            // the last successful save, or 7 if there is none, and becomes usable.
                            seekBarOst.setEnabled(true);

                        } else {
                            //Если редактируем или копируем
                            myItemDown = new MyItemDown();
                            // Edit and copy load the record only now, because selecting its tank
                            // needs myBakListType to be filled.
                            myItemDown.execute(strUrlDown);

                        }

                    }


                } catch (JSONException e) {
                    if(getResources().getBoolean(R.bool.LOG_VIEW)){Log.d(getString(R.string.MyLog), "JSONException");}

                }
            }
            if(getResources().getBoolean(R.bool.LOG_VIEW)){Log.d(getString(R.string.MyLog), "otvet = " + otvet);}
        }
    }


    //! Отправляем запросы на получение
/*
iOdometr - Пробег
iVolume - Объем
iPrice - Стоимость
iSumm - Сумма
iAddress - Адрес
iFuelType - Тип топлива: 1-Бензин; 2-ДТ; 3-Газ; 4-Электричество
iTips - Чаевые
iComment - Комментарий

int iFullBak - Бак полон
String iNameStation - Название заправки
int iOstVBake - Остаток в баке

*/

    private class MyItemDown extends AsyncTask<String, String, String> {

        String resultToDisplay = "null";
        ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            //Доб прогрессДиалог
            pd = new ProgressDialog(context);
            pd.setTitle(getResources().getString(R.string.f_ogidayte));
            pd.setMessage(getResources().getString(R.string.f_operload));
            pd.show();
        }

        /**
         * Posts id_item set to ITEM_ID and returns the raw reply, or null.
         */
        @Override
        protected String doInBackground(String... params) {
            String URL1 = params[0];
            InputStream in = null;

            if (!new ToolPortConnect().isOnline()) {

                //Если не подключаемся, то обрываем в post
                goAlterDialog = true;

            } else {

                goAlterDialog = false;
                HttpURLConnection urlConnection = null;
                try {
                    URL url = new URL(URL1);
                    if(getResources().getBoolean(R.bool.LOG_VIEW)){Log.d(getString(R.string.MyLog), "url = " + url);}
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setReadTimeout(READ_TIMEOUT);
                    urlConnection.setConnectTimeout(CONNECT_TIMEOUT);

                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);

                    //Доб данные
                    Uri.Builder builder = new Uri.Builder()
                            .appendQueryParameter("id_item", "" + ITEM_ID);//id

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
                    if(getResources().getBoolean(R.bool.LOG_VIEW)){Log.d(getString(R.string.MyLog), "Exception");}
                    in = null;
                }
                if (in != null) {
                    try {
                        resultToDisplay = IOUtils.toString(in, "UTF-8");
                        in.close();
                    } catch (IOException e) {
                        IOUtils.closeQuietly(in);
                        if(getResources().getBoolean(R.bool.LOG_VIEW)){Log.d(getString(R.string.MyLog), "IOException");}

                    }
                }
                if (urlConnection != null) urlConnection.disconnect();
            }
            return resultToDisplay;

        }

        /**
         * Same failure handling as MyDownBak, except that a failure reported by the server only
         * shows a dialog and keeps this screen open.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (goAlterDialog) {
                //Обрыв связи
                new ToolSnackbarLong(context, ll_back, getString(R.string.error_connect_text), R.color.md_lime_500, R.color.text_dark_primary);

            }

            if (pd.isShowing()) {
                pd.cancel();
            }

            if(getResources().getBoolean(R.bool.LOG_VIEW)){Log.d(getString(R.string.MyLog), "resultToDisplay = " + resultToDisplay);}
            int otvet = 0;

            if (!resultToDisplay.equals("null")) {

                try {

                    JSONObject dataJsonObj = new JSONObject(result);
                    JSONObject data = dataJsonObj.getJSONObject("data");
                    otvet = data.getInt("error");

                    if (otvet == 0) {
                        JSONObject message = dataJsonObj.getJSONObject("message");
                        ErrorCode = message.getString("code");

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(getString(R.string.f_error))
                                .setMessage(getString(R.string.f_err_down)+"\n"+ErrorCode)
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

                        // Copies every stored value into the i* fields first, and then into the
                        // views.
                        JSONObject item = dataJsonObj.getJSONObject("item");
                        iOdometr = item.getDouble("iOdometr");
                        iVolume = item.getDouble("iVolume");
                        iPrice = (float) item.getDouble("iPrice");
                        iSumm = item.getDouble("iSumm");
                        iAddress = item.getString("iAddress");
                        iFuelType = item.getInt("iFuelType");
                        iTips = item.getDouble("iTips");
                        iComment = item.getString("iComment");
                        iFullBak = item.getInt("iFullBak");
                        iNameStation = item.getString("iNameStation");

                        // Kept so that the tank listener can restore the slider to the stored
                        // remainder instead of its maximum.
                        iOstVBake = item.getInt("iOstVBake");

                        //ID Заправки из БД
                        iFuelTypeDesc = item.getInt("iFuelTypeDesc");

                        //Подгружаем время
                        if(!COPY_TO_TEMPLATE){
                            // A copy keeps the date set in onCreate. The cast to long happens
                            // before the multiplication by 1000, so epoch seconds become
                            // milliseconds without overflowing int.
                            iDateTime = item.getInt("iDateTime");
                            tv_datetime.setText(DateUtils.formatDateTime(context, (long) iDateTime*1000, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME));
                            myDate.dateAndTime.setTimeInMillis((long) iDateTime*1000);}

                        //EventId
                        idMyEvent = item.getInt("idMyEvent");
                        // The event list is loaded with the record's event selected only when
                        // events are shown.
                        if(SET_SHOW_EVENT){
                            new ToolEventLoad(context, etMyEventId,  pb_event, ll_event_load, sp_event, idMyEvent);
                        }


                        // Setting these texts runs the watchers. With volume enabled and TYPE_EDIT
                        // still -1 they compute nothing, so the stored volume, price and sum
                        // appear as saved, unless a focused field has already set TYPE_EDIT.
                        etOdometr.setText("" + iOdometr);
                        if (iFullBak == 1) {
                            sw_bak_full.setChecked(true);
                        } else {
                            sw_bak_full.setChecked(false);
                        }
                        // With volume disabled, volume is not set directly: the price watcher
                        // first derives it from the still empty sum as 0.00, and the sum watcher
                        // then recomputes it as sum over price, so 1000 and 50 give 20.00.
                        if(cb_volume.isChecked()){
                            etVolume.setText("" + iVolume);
                        }
                        etCost.setText("" + iPrice);
                        et_sum.setText("" + iSumm);
                        et_tchaevje.setText("" + iTips);
                        et_namegjfuel.setText(iNameStation);
                        et_namefuel.setText(iAddress);
                        et_comments.setText(iComment);

                        //Поехали подставлять тип заправки

                        if (EDIT || COPY_TO_TEMPLATE) {
                            //Тип бака
                            sp_fuel_type.setSelection(myBakListType.indexOf(iFuelType));
                            // Enabled only after the record's tank has been selected. That
                            // selection runs the tank listener, which, with EDIT or
                            // COPY_TO_TEMPLATE set, restores iOstVBake on the slider and reloads
                            // the grades so that iFuelTypeDesc can be selected once they arrive.
                            seekBarOst.setEnabled(true);

                        }

                    }


                } catch (JSONException e) {
                    if(getResources().getBoolean(R.bool.LOG_VIEW)){Log.d(getString(R.string.MyLog), "JSONException");}

                }
            }
            if(getResources().getBoolean(R.bool.LOG_VIEW)){Log.d(getString(R.string.MyLog), "otvet = " + otvet);}
        }
    }

    /**
     * Posts the i* fields and the QR text as one form-encoded request and, on success, updates the
     * preferences and resets the form.
     */
    private class MyAddItem extends AsyncTask<String, String, String> {

        String resultToDisplay = "null";
        ProgressDialog pd;

        /**
         * The save item is disabled while the request runs, so it cannot start a second request
         * until onPostExecute enables it again.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            menuItemDone.setEnabled(false);
            //Доб прогрессДиалог
            pd = new ProgressDialog(context);
            pd.setTitle(getResources().getString(R.string.f_ogidayte));
            pd.setMessage(getResources().getString(R.string.f_operload));
            pd.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String URL1 = params[0];
            InputStream in = null;

            if (!new ToolPortConnect().isOnline()) {

                //Если не подключаемся, то обрываем в post
                goAlterDialog = true;

            } else {

                goAlterDialog = false;
                HttpURLConnection urlConnection = null;
                try {
                    URL url = new URL(URL1);
                    if(getResources().getBoolean(R.bool.LOG_VIEW)){Log.d(getString(R.string.MyLog), "url = " + url);}
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setReadTimeout(READ_TIMEOUT);
                    urlConnection.setConnectTimeout(CONNECT_TIMEOUT);

                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);

                    //Доб данные
                    Uri.Builder builder = new Uri.Builder()
                            .appendQueryParameter("idMyEvent", "" + idMyEvent)//idMyEvent
                            .appendQueryParameter("iFuelTypeDesc", "" + iFuelTypeDesc)
                            .appendQueryParameter("forevCarID", "" + myCarID)
                            .appendQueryParameter("iOdometr", "" + iOdometr)
                            .appendQueryParameter("iVolume", "" + iVolume)
                            .appendQueryParameter("iPrice", "" + iPrice)
                            .appendQueryParameter("iSumm", "" + iSumm)
                            .appendQueryParameter("iAddress", iAddress)
                            .appendQueryParameter("iFuelType", "" + iFuelType)
                            .appendQueryParameter("iTips", "" + iTips)
                            .appendQueryParameter("iComment", iComment)
                            .appendQueryParameter("iFullBak", "" + iFullBak)
                            .appendQueryParameter("iNameStation", iNameStation)
                            .appendQueryParameter("iOstVBake", "" + iOstVBake)
                            .appendQueryParameter("iDateTime", "" + iDateTime)
                            .appendQueryParameter("iQr", "" + MY_QR_STR);

                    // Copies and new records are sent as adds with the car id; only a plain edit
                    // sends ITEM_ID with item_edit 1.
                    if (COPY_TO_TEMPLATE || !EDIT) {
                        builder.appendQueryParameter("item_id_car_or_id", "" + myCarID);
                        builder.appendQueryParameter("item_edit", "0"); //0 - добавляем
                    } else {
                        if (EDIT) {
                            builder.appendQueryParameter("item_id_car_or_id", "" + ITEM_ID);
                            builder.appendQueryParameter("item_edit", "1"); //1 - апдейтим
                        }
                    }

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
                    // Unlike the other tasks, a connection exception here does not set
                    // goAlterDialog; the null result then shows the save error instead.
                    if(getResources().getBoolean(R.bool.LOG_VIEW)){Log.d(getString(R.string.MyLog), "Exception");}
                    in = null;
                }
                if (in != null) {
                    try {
                        resultToDisplay = IOUtils.toString(in, "UTF-8");
                        in.close();
                    } catch (IOException e) {
                        IOUtils.closeQuietly(in);
                        if(getResources().getBoolean(R.bool.LOG_VIEW)){Log.d(getString(R.string.MyLog), "IOException");}

                    }
                }
                if (urlConnection != null) urlConnection.disconnect();
            }
            return resultToDisplay;

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (goAlterDialog) {
                //Обрыв связи
                new ToolSnackbarLong(context, ll_back, getString(R.string.error_connect_text), R.color.md_lime_500, R.color.text_dark_primary);

            } else if (resultToDisplay.equals("null")) {
                mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.f_err_save), R.color.md_red_500, R.color.md_white_1000);
            }
            // Enabled again whatever the outcome.
            menuItemDone.setEnabled(true);
            if (pd.isShowing()) {
                pd.cancel();
            }

            if(getResources().getBoolean(R.bool.LOG_VIEW)){Log.d(getString(R.string.MyLog), "resultToDisplay = " + resultToDisplay);}
            int otvet = 0;

            if (!resultToDisplay.equals("null")) {

                try {

                    JSONObject dataJsonObj = new JSONObject(result);
                    JSONObject data = dataJsonObj.getJSONObject("data");
                    otvet = data.getInt("error");

                    // A failure reported by the server keeps the form filled, so it can be saved
                    // again.
                    if (otvet == 0) {
                        JSONObject message = dataJsonObj.getJSONObject("message");
                        ErrorCode = message.getString("code");

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(getString(R.string.f_error))
                                .setMessage(getString(R.string.f_err_save)+"\n"+ErrorCode)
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
//Все отработало запускаем

                        editor.putInt(getString(R.string.FUEL_BAK_OSTATOK), seekBarOst.getProgress());

                        //Обновляем пробег, если он больше сохраненного
                        if (iOdometr > mSettings.getFloat(getString(R.string.APP_PREFERENCES_GLOBAL_ODOMETR), 0)) {
                            // The stored odometer only grows: with 12000 stored, a record at 11950
                            // leaves it unchanged.
                            editor.putFloat(getString(R.string.APP_PREFERENCES_GLOBAL_ODOMETR), (float) iOdometr);
                        }
                        //
                        //Запоминаем цену
                        //Выставляем последнюю цену на бензин
                        if (iFuelType == 1){
                            //Бензин
                            editor.putFloat(getString(R.string.LAST_LITR_PRISE_1), iPrice);
                        }else if (iFuelType == 2){
                            //Дизель
                            editor.putFloat(getString(R.string.LAST_LITR_PRISE_2), iPrice);
                        }
                        else if (iFuelType == 3){
                            //Газ
                            editor.putFloat(getString(R.string.LAST_LITR_PRISE_3), iPrice);
                        }
                        else if (iFuelType == 4){
                            //Электричество
                            editor.putFloat(getString(R.string.LAST_LITR_PRISE_4), iPrice);
                        }
                        //
                        editor.apply();
                        //Если не редактирование сбрасываем страничку
                        if (!EDIT) {
                            // Except when editing, the form is cleared for the next entry. Price,
                            // tank and grade stay as they are, and the odometer field shows the
                            // updated highest value; clearing the volume also resets the slider
                            // maximum to the full capacity.
                            et_namegjfuel.setText("");
                            et_namefuel.setText("");
                            et_tchaevje.setText("");
                            et_comments.setText("");
                            et_sum.setText("");
                            etVolume.setText("");
                            sw_bak_full.setChecked(false);
                            etOdometr.setText("" + mSettings.getFloat(getString(R.string.APP_PREFERENCES_GLOBAL_ODOMETR), 0));
                            // The QR text is cleared so that it is not attached to the next
                            // record.
                            MY_QR_STR = "";
                        }
                        mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.save_done), R.color.md_green_500, R.color.md_white_1000);
                        sv_body.scrollTo(0, 0);

                        //Убираем фокусы
                        et_tchaevje.clearFocus();
                        et_comments.clearFocus();
                        et_sum.clearFocus();
                        etCost.clearFocus();
                        etVolume.clearFocus();
                        et_namegjfuel.clearFocus();
                        et_namefuel.clearFocus();


                    }


                } catch (JSONException e) {
                    if(getResources().getBoolean(R.bool.LOG_VIEW)){Log.d(getString(R.string.MyLog), "JSONException");}
                    // A reply that is not the expected JSON counts as a failed save.
                    mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.f_err_save), R.color.md_red_500, R.color.md_white_1000);
                }
            }
            if(getResources().getBoolean(R.bool.LOG_VIEW)){Log.d(getString(R.string.MyLog), "otvet = " + otvet);}
        }
    }

}
