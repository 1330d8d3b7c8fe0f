package com.obvenia.ostrovki.stoimost_avto;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows one history record chosen by item id and category, and lets the user edit it, delete it or
 * copy it as a template from the menu. Pulling the list down reloads it.
 */
public class HisItem extends AppCompatActivity implements
        SwipeRefreshLayout.OnRefreshListener {

    private static String MyLog = "MyLogs";

    Toolbar toolbar = null;
    SwipeRefreshLayout mSwipeRefreshLayout;
    LinearLayout ll_list,ll_back;

    int myCarID = 0;
    int myId = 0;
    private SharedPreferences mSettings;
    SharedPreferences.Editor editor;

    Boolean onDown = true, goAlterDialog = false, ACTIVE_DB = false;
    Intent intent = null;
    Context context;

    int mITEM_ID = 0;
    int mCATEGORY_ID = 0;

    String ErrorCode;

    MyDownDB myDownDB;
    MyItemDelete myItemDelete;

    String strUrl = "https://caraccount.example/php/m/ver-45/hisitem";
    String strUrlDeleteHistory = "https://caraccount.example/php/m/ver-45/history_delete";

    // Константы таймавтов
    private static final int CONNECT_TIMEOUT = 300000;
    private static final int READ_TIMEOUT = 300000;

    TextView tv_not_found;

    ToolSnackbar mSnackbar;

    /**
     * 86400 is 24 * 60 * 60, the seconds in one day.
     */
    private final int DAY_SECONDS = 86400;

    int iPassazhirov = 0;
    int iBagazh = 0;
    int iEda = 0;
    int iZhivotnje = 0;
    int iKurit = 0;
    double iOdometrA = 0.0;
    double iOdometrB = 0.0;
    String iRaspologenie = "";
    int iPeriodDay = 0;
    String iPhone = "";
    String iOptions = "";
    String iMarshrutB = "";
    String iJobsMy = "";
    String iComment = "";
    double iVolume = 0.0;
    double iPrice = 0.0;
    int iFuelType = 0;
    double iTips = 0.0;
    int iFullBak = 0;
    String iUserType = "";
    int iOplata = 0;
    String iUserUtotchnenie = "";
    int iHranenie = 0;
    int iPeriodMonts = 0;
    int iPeriodKM = 0;
    String iJobs = "";
    String iMyJobs = "";
    String iDet = "";
    String iMyDet = "";
    double iSummDet = 0.0;
    int iCategory = 0;
    String iZapTchasti = "";
    String iRaboti = "";
    double iSumZapTchasti = 0.0;
    int iTypePar = 0;
    int iTypeTime = 0;
    int iColTime = 0;
    int iTypeInt = 0;
    int iNotifDays = 0;
    int iNotifKm = 0;
    int iTransponder = 0;
    String iTrassa = "";
    String iName = "";
    String iNalogName = "";
    double iOdometr = 0.0;
    int iNotif = 0;
    int iNotifMont = 0;
    String iType = "";
    String iMyType = "";
    String iComments = "";
    String iAddress = "";
    String iServiceName = "";
    String iServiceAddress = "";
    String iServiceNumNaryad = "";
    String iMarshrutA = "";
    String iDoc = "";
    String iNameStation = "";
    double iOstVBake = 0.0;
    String iNumNaryad = "";
    int iNotifOn = 0;
    double iZapasHoda = 0.0;
    double iMyRashod = 0.0;
    double iBakVolume = 0.0;
    int iServisON = 0;
    int iNotifDay = 0;

    String planDbname = "";
    String planDbdescription = "";
    int planDbdate_to = 0;
    int planDbstatus = 0;
    int planDbzatratj = 0;
    int planDbdohodj = 0;
    int planDbservices = 0;
    int planDbvnesh = 0;
    int planDbvnutr = 0;

    String rashodnikDbName = "";
    int rashodnikDbDateAdd = 0;
    int rashodnikDbAction = 1;
    double rashodnikDbOdometr = 0.0;
    int rashodnikDbNotifStatus = 1;
    int rashodnikDbNotifOdomStat = 0;
    int rashodnikDbNotifOdomCount = 0;
    int rashodnikDbNotifTimeStat = 0;
    int rashodnikDbNotifTimeCount = 0;
    int rashodnikDbNotifTimeType = 0;
    String rashodnikDbBarcode = "";
    double rashodnikDbrating = 0.0;
    int rashodnikDbratingsAll = 0;
    int rashodnikDbrat5 = 0;
    int rashodnikDbrat4 = 0;
    int rashodnikDbrat3 = 0;
    int rashodnikDbrat2 = 0;
    int rashodnikDbrat1 = 0;
    int rashodnikDbmyRate = 0;
    String rashodnikDbmyOtziv = "";

    int FILTR_IZNOS_MAX = 0;
    int FILTR_IZNOS_MIN = 0;
    double middleRashod = 0.0;

    int evID = 0;
    String evName = "";
    String evDesc = "";
    String evColor = "ff774433";
    int evDateFrom = 0;
    int evDateTo = 0;
    int evDateAdd = 0;
    int putIdEvent = 0;
    String EVENT_COLOR = "ffffff";
    String EVENT_NAME = "";
    int EVENT_ID = 0;
    Boolean SET_SHOW_EVENT = true;
    String iFuelDescript = "null";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.his_item);

        mSettings = getSharedPreferences(getString(R.string.APP_PREFERENCES), Context.MODE_PRIVATE);
        editor = mSettings.edit();
        // Both ids fall back to -1 when no car or user has been stored in the preferences yet.
        myCarID = mSettings.getInt(getString(R.string.APP_PREFERENCES_GLOBAL_ID_CAR), -1);
        myId = mSettings.getInt(getString(R.string.APP_PREFERENCES_GLOBAL_ID), -1);
        SET_SHOW_EVENT = mSettings.getBoolean(getString(R.string.APP_SHOW_EVENT), true);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setBackgroundColor(0xff2196f3);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setSubtitle(mSettings.getString(getString(R.string.APP_PREFERENCES_CAR_NAME),""));

        context = this;

        intent = getIntent();

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.myrefresh);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.blue,
                R.color.green, R.color.fiolet, R.color.red);

        ll_list = (LinearLayout) findViewById(R.id.ll_list);
        ll_back = (LinearLayout) findViewById(R.id.ll_back);
        tv_not_found = (TextView) findViewById(R.id.tv_not_found);

        // Missing extras stay 0, which the check below treats as "no record".
        if (intent!=null){
            // Получаем переданный ID
            mITEM_ID = intent.getIntExtra(getString(R.string.HISTORY_ITEM_ID_GO), 0);
            mCATEGORY_ID = intent.getIntExtra(getString(R.string.HISTORY_ITEM_CATEGORY_GO), 0);
            putIdEvent = intent.getIntExtra(getString(R.string.PUTEXTRA_EVENT), 0);
        }

        // Loading needs both the item id and the category. If either is 0, only the "not found"
        // text is shown and no request is sent.
        if (mITEM_ID!=0 && mCATEGORY_ID!=0){
            tv_not_found.setVisibility(View.GONE);
            myDownDB = new MyDownDB();
            myDownDB.execute(strUrl);
        }else{
            tv_not_found.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onRefresh() {

        // The rows already shown are cleared before a fresh load is started.
        ll_list.removeAllViews();

        // onDown is left false after any refresh, so it stays true only until the first
        // pull-to-refresh.
        onDown = false;
        myDownDB = new MyDownDB();
        myDownDB.execute(strUrl);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_hisitem, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        if (id == R.id.edit) {

            // MyCategoryGo maps the category to its editing screen; a null result means this
            // category has no screen.
            Class mClass = new MyCategoryGo().getClass(mCATEGORY_ID);

            if (mClass != null) {

                // This local Intent hides the field intent, which still holds the Intent that
                // opened this screen.
                Intent intent = new Intent(context, mClass);

                // Categories 901 and 902 read their id and mode from their own extra keys. Every
                // other category uses PUTEXTRA_ID with PUTEXTRA_EDIT.
                if (mCATEGORY_ID == 901){
                    intent.putExtra(getString(R.string.PLAN_EDIT_ID), mITEM_ID);
                    intent.putExtra(getString(R.string.PLAN_ADD_AND_EDIT), true);
                }else if (mCATEGORY_ID == 902){
                    intent.putExtra(getString(R.string.DET_EDIT_ID), mITEM_ID);
                    intent.putExtra(getString(R.string.DET_ADD_AND_EDIT), true);
                } else {
                    intent.putExtra(getString(R.string.PUTEXTRA_ID), mITEM_ID);
                    // Доабвить параметр, что это редактирование
                    intent.putExtra(getString(R.string.PUTEXTRA_EDIT), true);
                }
                startActivity(intent);
            } else {

                // With no screen for the category, nothing opens and an error message is passed to
                // ToolSnackbar instead.
                mSnackbar = new ToolSnackbar(
                        context, ll_back,
                        getString(R.string.f_err_his),
                        R.color.md_red_500,
                        R.color.md_white_1000);

            }

            // Returning true marks the item as handled, so the superclass is not called.
            return true;

        } else if (id == R.id.delete) {

            myItemDelete = new MyItemDelete();
            myItemDelete.execute(strUrlDeleteHistory+"");

            return true;

        } else if (id == R.id.copy) {

            // Logging only happens when the LOG_VIEW resource flag is on.
            if (getResources().getBoolean(R.bool.LOG_VIEW))
                Log.d(getString(R.string.MyLog), "Добавить по шаблону через меню");

            // Copying as a template needs the pro flag in the preferences. It defaults to false,
            // so an unset flag leads to the purchase dialog.
            if (mSettings.getBoolean(getString(R.string.APP_PREFERENCES_GLOBAL_PRO), false)) {
                // Открываем экран добавления по шаблону

                Class mClass = new MyCategoryGo().getClass(mCATEGORY_ID);

                if (mClass != null) {

                    Intent intent = new Intent(context, mClass);

                    // These are the same key choices as for editing, but each branch sets
                    // PUTEXTRA_COPY instead of the edit flag.
                    if (mCATEGORY_ID == 901){
                        intent.putExtra(getString(R.string.PLAN_EDIT_ID), mITEM_ID);
                        intent.putExtra(getString(R.string.PUTEXTRA_COPY), true);
                    }else if (mCATEGORY_ID == 902){
                        intent.putExtra(getString(R.string.DET_EDIT_ID), mITEM_ID);
                        intent.putExtra(getString(R.string.PUTEXTRA_COPY), true);
                    }else {
                        intent.putExtra(getString(R.string.PUTEXTRA_ID), mITEM_ID);
                        // Дабавить параметр, что это добавление по шаблону
                        intent.putExtra(getString(R.string.PUTEXTRA_COPY), true);
                    }

                    startActivity(intent);

                } else {


                    mSnackbar = new ToolSnackbar(
                            context, ll_back,
                            getString(R.string.f_err_his),
                            R.color.md_red_500,
                            R.color.md_white_1000);

                }

            } else {

                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                // The dialog cannot be dismissed by back or an outside tap, so the user must
                // choose cancel or buy.
                builder.setTitle(getString(R.string.f_pro_version))
                        .setMessage(getString(R.string.f_pro_text))
                        .setCancelable(false)
                        .setNegativeButton(getString(R.string.f_otmena),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                })
                        .setPositiveButton(getString(R.string.f_priobresti),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                        // HisItem.this.context is used because this code runs
                                        // inside an anonymous listener.
                                        Intent intent = new Intent(HisItem.this.context, ToolPaymentPro.class);
                                        startActivity(intent);

                                    }
                                });
                AlertDialog alert = builder.create();
                alert.show();

            }
            return true;

        } else if (id == android.R.id.home) {
            // The up arrow closes this screen rather than starting a parent activity.
            finish();
            return true;
        }

        // Menu items not handled above go to the default handling.
        return super.onOptionsItemSelected(item);
    }


}
