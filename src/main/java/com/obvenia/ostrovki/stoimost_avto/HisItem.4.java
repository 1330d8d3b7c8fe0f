package com.obvenia.ostrovki.stoimost_avto;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.LinearLayout;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that loads one item through MyDownDB and keeps every value the server may send for it
 * in plain fields. It also listens for swipe-to-refresh. The fields are meant to be read by
 * onBuildItem, which is called once per array element.
 */
public class HisItem extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    private static String MyLog					= "MyLogs";
    String ErrorCode;
    LinearLayout ll_back;
    /**
     * onDown is set back to true when a load finishes. goAlterDialog, when true, makes
     * onPostExecute show a connection snackbar before anything is parsed.
     */
    Boolean onDown                              = true, goAlterDialog = false;
    Context context;
    /**
     * ACTIVE_DB is cleared at the end of onPostExecute, both after a normal parse and after a
     * JSONException.
     */
    Boolean ACTIVE_DB = false;
    SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Item fields for the income and expense categories. Each category branch fills only its own
     * subset; the rest keep the defaults set just before the loop.
     */
    int     iPassazhirov, iBagazh, iEda, iZhivotnje, iKurit;
    double  iOdometrA, iOdometrB;
    String  iRaspologenie;
    int     iPeriodDay;
    String  iPhone, iOptions, iMarshrutB, iJobsMy, iComment;
    double  iVolume, iPrice;
    int     iFuelType;
    double  iTips;
    int     iFullBak, iOplata;
    String  iUserType,
            iUserUtotchnenie;
    int     iHranenie, iPeriodMonts, iPeriodKM;
    String  iJobs, iMyJobs,
            iDet, iMyDet;
    double  iSummDet;
    int     iCategory;
    String  iZapTchasti, iRaboti;
    double  iSumZapTchasti;
    int     iTypePar, iTypeTime, iColTime;
    int     iTypeInt, iNotifDays, iNotifKm, iTransponder;
    String  iTrassa, iName, iNalogName;
    double  iOdometr;
    int     iNotif, iNotifMont;
    String  iType, iMyType, iComments, iAddress,
            iServiceName, iServiceAddress, iServiceNumNaryad,
            iMarshrutA, iDoc, iNameStation;
    double  iOstVBake;
    String  iNumNaryad;
    int     iNotifOn;
    double  iZapasHoda, iMyRashod, iBakVolume;
    int     mITEM_ID, mCATEGORY_ID, iServisON, iNotifDay;

    /**
     * Plan fields, filled only when the category is 901.
     */
    String  planDbname, planDbdescription;
    int     planDbdate_to, planDbstatus, planDbzatratj, planDbdohodj, planDbservices, planDbvnesh, planDbvnutr;

    /**
     * Consumable fields, filled only when the category is 902.
     */
    String  rashodnikDbName;
    int     rashodnikDbDateAdd, rashodnikDbAction, rashodnikDbNotifStatus, rashodnikDbNotifOdomStat,
            rashodnikDbNotifOdomCount, rashodnikDbNotifTimeStat, rashodnikDbNotifTimeCount,
            rashodnikDbNotifTimeType, rashodnikDbratingsAll, rashodnikDbrat5, rashodnikDbrat4,
            rashodnikDbrat3, rashodnikDbrat2, rashodnikDbrat1, rashodnikDbmyRate;
    double  rashodnikDbOdometr, rashodnikDbrating;
    String  rashodnikDbBarcode, rashodnikDbmyOtziv;
    double  middleRashod;

    /**
     * Event fields, filled only when the category is 404.
     */
    int evID;
    String evName, evDesc, evColor;
    int evDateFrom, evDateTo, evDateAdd;

    /**
     * Event linked to an ordinary item. These are read for every category except 404, 901 and 902.
     */
    String  EVENT_COLOR, EVENT_NAME;
    int     EVENT_ID;

    String  iFuelDescript;

    /**
     * Handles the server reply for one item. The reply is expected as {"data":{"error":n},
     * "message":{"code":...}, "item":[...]}. "message" and "item" sit at the top level beside
     * "data", not inside it.
     */
    private class MyDownDB extends AsyncTask<String, String, String> { // ДанИ об ЭЛЕМЕНТЕ
        /**
         * The literal string "null" marks that no reply text is available; onPostExecute skips all
         * parsing while it holds that value.
         */
        String resultToDisplay = "null";

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // The snackbar is shown before parsing and does not stop it, so a reply can still be
            // processed after the warning.
            if(goAlterDialog)
                new ToolSnackbarLong(context, ll_back, getString(R.string.error_connect_text), R.color.md_lime_500, R.color.text_dark_primary);

            // Refresh state is reset before parsing. The spinner therefore stops even if the JSON
            // below is malformed.
            onDown = true;
            mSwipeRefreshLayout.setRefreshing(false);
            // otvet starts at 0, which is the same value the server uses for an error. The log at
            // the end therefore prints 0 both for an error reply and for a reply that was never
            // parsed or failed before "error" was read.
            int otvet = 0; if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "resultToDisplay = " + resultToDisplay);

            // The check is on resultToDisplay, but the text parsed below is result. Both must be
            // set for a reply to be processed.
            if(!resultToDisplay.equals("null")){
                try {
                    // Преобразование данных в JSON
                    JSONObject myObj = new JSONObject(result);
                    // getJSONObject and getInt throw JSONException when the key is missing or of
                    // the wrong type. That jumps to the catch below with nothing built.
                    JSONObject getObj = myObj.getJSONObject("data");
                    // "error" is a status code rather than an error flag: 0 means failure, 1 means
                    // success. Any other value is ignored silently.
                    otvet = getObj.getInt("error");

                    // Считываем данные в соответствии с тем, какие получили
                    if(otvet == 0) { // Error

                        // The code is read with getString, so a numeric code from the server is
                        // shown as its decimal text.
                        JSONObject myObjJsonError = myObj.getJSONObject("message");
                        ErrorCode = myObjJsonError.getString("code");

                        // Ошибка - выводим AlertDialog
                        AlertDialog.Builder ad = new AlertDialog.Builder(context);
                        ad.setTitle(getString(R.string.f_error));
                        ad.setMessage(getString(R.string.f_err_down) + "\n" + ErrorCode);
                        ad.setNegativeButton(getString(R.string.f_app_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int arg1) {
                                // The dialog only informs the user; closing it triggers no retry.
                                dialog.cancel();
                            }
                        });
                        ad.create().show();
                    }
                    else {
                        // Only status 1 builds items. The reset below also happens only here, so
                        // an error reply leaves the previous load's values in place.
                        if (otvet == 1) {
                            // Данные успешно получены!
                            JSONArray jsonMainArr = myObj.getJSONArray("item");
                            // The category is captured once, so every element of this reply is
                            // decoded by the same branch.
                            int CATEGORY_ID = mCATEGORY_ID, ITEM_ID = mITEM_ID;

                            // Reset every field before the loop so a value from an earlier load
                            // cannot show up under a category that does not set it. The reset runs
                            // once per reply, not per element. Within one reply, a field that a
                            // branch does not assign keeps whatever the previous element left.
                            // Every branch assigns the same set each time, so this only matters if
                            // branches are changed.
                            iPassazhirov                            = 0;
                            iBagazh                                 = 0;
                            iEda                                    = 0;
                            iZhivotnje                              = 0;
                            iKurit                                  = 0;
                            iOdometrA                               = 0;
                            iOdometrB                               = 0;
                            iRaspologenie                           = "";
                            iPeriodDay                              = 0;
                            iPhone                                  = "";
                            iOptions                                = "";
                            iMarshrutB                              = "";
                            iJobsMy                                 = "";
                            iComment                                = "";
                            iVolume                                 = 0;
                            iPrice                                  = 0;
                            iFuelType                               = 0;
                            iTips                                   = 0;
                            iFullBak                                = 0;
                            iUserType                               = "";
                            iOplata                                 = 0;
                            iUserUtotchnenie                        = "";
                            iHranenie                               = 0;
                            iPeriodMonts                            = 0;
                            iPeriodKM                               = 0;
                            iJobs                                   = "";
                            iMyJobs                                 = "";
                            iDet                                    = "";
                            iMyDet                                  = "";
                            iSummDet                                = 0;
                            iCategory                               = 0;
                            iZapTchasti                             = "";
                            iRaboti                                 = "";
                            iSumZapTchasti                          = 0;
                            iTypePar                                = 0;
                            iTypeTime                               = 0;
                            iColTime                                = 0;
                            iTypeInt                                = 0;
                            iNotifDays                              = 0;
                            iNotifKm                                = 0;
                            iTransponder                            = 0;
                            iTrassa                                 = "";
                            iName                                   = "";
                            iNalogName                              = "";
                            iOdometr                                = 0;
                            iNotif                                  = 0;
                            iNotifMont                              = 0;
                            iType                                   = "";
                            iMyType                                 = "";
                            iComments                               = "";
                            iAddress                                = "";
                            iServiceName                            = "";
                            iServiceAddress                         = "";
                            iServiceNumNaryad                       = "";
                            iMarshrutA                              = "";
                            iDoc                                    = "";
                            iNameStation                            = "";
                            iOstVBake                               = 0;
                            iNumNaryad                              = "";
                            iNotifOn                                = 0;
                            iZapasHoda                              = 0;
                            iMyRashod                               = 0;
                            iBakVolume                              = 0;
                            iServisON                               = 0;
                            iNotifDay                               = 0;

                            planDbname                              = "";
                            planDbdescription                       = "";
                            planDbdate_to                           = 0;
                            planDbstatus                            = 0;
                            planDbzatratj                           = 0;
                            planDbdohodj                            = 0;
                            planDbservices                          = 0;
                            planDbvnesh                             = 0;
                            planDbvnutr                             = 0;

                            rashodnikDbName                         = "";
                            rashodnikDbDateAdd                      = 0;
                            // Consumable action and notification status default to 1, not 0. These
                            // are the values seen for a 902 reply whose array is empty.
                            rashodnikDbAction                       = 1;
                            rashodnikDbOdometr                      = 0;
                            rashodnikDbNotifStatus                  = 1;
                            rashodnikDbNotifOdomStat                = 0;
                            rashodnikDbNotifOdomCount               = 0;
                            rashodnikDbNotifTimeStat                = 0;
                            rashodnikDbNotifTimeCount               = 0;
                            rashodnikDbNotifTimeType                = 0;
                            rashodnikDbBarcode                      = "";
                            rashodnikDbrating                       = 0;
                            rashodnikDbratingsAll                   = 0;
                            rashodnikDbrat5                         = 0;
                            rashodnikDbrat4                         = 0;
                            rashodnikDbrat3                         = 0;
                            rashodnikDbrat2                         = 0;
                            rashodnikDbrat1                         = 0;
                            rashodnikDbmyRate                         = 0;
                            rashodnikDbmyOtziv                         = "";

                            middleRashod                            = 0;

                            evID                                    = 0;
                            evName                                  = "";
                            evDesc                                  = "";
                            // Default event colour used when no 404 element overwrites it. It is
                            // stored as text and passed on unchanged.
                            evColor                                 = "ff774433";
                            evDateFrom                              = 0;
                            evDateTo                                = 0;
                            evDateAdd                               = 0;

                            // Default linked-event colour. It is a different string from evColor's
                            // default, so the two defaults are not interchangeable.
                            EVENT_COLOR                             = "ffffff";
                            EVENT_NAME                              = "";
                            EVENT_ID                                = 0;

                            // The default is the four-letter string "null", not a Java null. Only
                            // the fuel branch replaces it, so any check for "no description" has
                            // to compare against that text.
                            iFuelDescript                           = "null";

                            // Elements are handled in array order, and onBuildItem is called once
                            // for each. If one element throws, the elements before it have already
                            // been built and the rest are skipped.
                            for(int j = 0; j < jsonMainArr.length(); j++) {
                                JSONObject jsonObj = jsonMainArr.getJSONObject(j);

                                // For every ordinary category each element must carry idMyEvent,
                                // evName and evColor. A missing key aborts the whole remaining
                                // list, not just the link.
                                if(CATEGORY_ID != 404 && CATEGORY_ID != 901 && CATEGORY_ID != 902) {
                                    EVENT_ID                    = jsonObj.getInt("idMyEvent");
                                    EVENT_NAME                  = jsonObj.getString("evName");
                                    EVENT_COLOR                 = jsonObj.getString("evColor");
                                }

                                // The categories form an if/else chain over resource integers, so
                                // the first match wins. If two resource values were equal, the
                                // later branch could never run. A category matching no branch
                                // still reads the event keys above but builds nothing.
                                if(CATEGORY_ID == getResources().getInteger(R.integer.ITEM_DOHODJ_TAXI)) {
                                    // Такси
                                    int     iDateTime           = jsonObj.getInt("iDateTime");
                                    // iDateTime and iSumm are local to each branch and go straight
                                    // to onBuildItem rather than into fields.
                                    double  iSumm               = jsonObj.getDouble("iSumm");
                                    iPassazhirov                = jsonObj.getInt("iPassazhirov");
                                    iBagazh                     = jsonObj.getInt("iBagazh");
                                    iEda                        = jsonObj.getInt("iEda");
                                    iZhivotnje                  = jsonObj.getInt("iZhivotnje");
                                    iKurit                      = jsonObj.getInt("iKurit");
                                    iMarshrutA                  = jsonObj.getString("iMarshrutA");
                                    iMarshrutB                  = jsonObj.getString("iMarshrutB");
                                    iComment                    = jsonObj.getString("iComment");
                                    // ---
                                    onBuildItem(CATEGORY_ID, iDateTime, iSumm);
                                } else if(CATEGORY_ID == getResources().getInteger(R.integer.ITEM_DOHODJ_ARENDA)) {
                                    // Аренда
                                    int     iDateTime           = jsonObj.getInt("iDateTime");
                                    double  iSumm               = jsonObj.getDouble("iSumm");
                                    iPhone                      = jsonObj.getString("iPhone");
                                    iOdometrA                   = jsonObj.getDouble("iOdometrA");
                                    iOdometrB                   = jsonObj.getDouble("iOdometrB");
                                    iPeriodDay                  = jsonObj.getInt("iPeriodDay");
                                    iDoc                        = jsonObj.getString("iDoc");
                                    iComment                    = jsonObj.getString("iComment");
                                    // ---
                                    onBuildItem(CATEGORY_ID, iDateTime, iSumm);
                                } else if(CATEGORY_ID == getResources().getInteger(R.integer.ITEM_DOHODJ_KURER)) {
                                    // Курьер
                                    int     iDateTime           = jsonObj.getInt("iDateTime");
                                    double  iSumm               = jsonObj.getDouble("iSumm");
                                    iPhone                      = jsonObj.getString("iPhone");
                                    iOptions                    = jsonObj.getString("iOptions");
                                    iMarshrutA                  = jsonObj.getString("iMarshrutA");
                                    iMarshrutB                  = jsonObj.getString("iMarshrutB");
                                    iComment                    = jsonObj.getString("iComment");
                                    // ---
                                    onBuildItem(CATEGORY_ID, iDateTime, iSumm);
                                } else if(CATEGORY_ID == getResources().getInteger(R.integer.ITEM_DOHODJ_LITCHVODITEL)) {
                                    // Личный извозчик
                                    int iDateTime               = jsonObj.getInt("iDateTime");
                                    double iSumm                = jsonObj.getDouble("iSumm");
                                    iPhone                      = jsonObj.getString("iPhone");
                                    iOdometrA                   = jsonObj.getDouble("iOdometrA");
                                    iOdometrB                   = jsonObj.getDouble("iOdometrB");
                                    iDoc                        = jsonObj.getString("iDoc");
                                    iComment                    = jsonObj.getString("iComment");
                                    // ---
                                    onBuildItem(CATEGORY_ID, iDateTime, iSumm);
                                } else if(CATEGORY_ID == getResources().getInteger(R.integer.ITEM_DOHODJ_REKLAMA)) {
                                    // Реклама
                                    int iDateTime               = jsonObj.getInt("iDateTime");
                                    double iSumm                = jsonObj.getDouble("iSumm");
                                    // Here the JSON key "iType" is read as a number into iTypeInt.
                                    // Categories that read it as text use iType instead. The same
                                    // key therefore carries different types per category. getInt
                                    // truncates a fractional value, so 2.9 becomes 2.
                                    iTypeInt                    = jsonObj.getInt("iType");
                                    iRaspologenie               = jsonObj.getString("iRaspologenie");
                                    iPeriodDay                  = jsonObj.getInt("iPeriodDay");
                                    iComment                    = jsonObj.getString("iComment");
                                    // ---
                                    onBuildItem(CATEGORY_ID, iDateTime, iSumm);
                                } else if(CATEGORY_ID == getResources().getInteger(R.integer.ITEM_DOHODJ_GRUZ)) {
                                    // Перевозка груза
                                    int     iDateTime           = jsonObj.getInt("iDateTime");
                                    double  iSumm               = jsonObj.getDouble("iSumm");
                                    iPhone                      = jsonObj.getString("iPhone");
                                    iOptions                    = jsonObj.getString("iOptions");
                                    iMarshrutA                  = jsonObj.getString("iMarshrutA");
                                    iMarshrutB                  = jsonObj.getString("iMarshrutB");
                                    iComment                    = jsonObj.getString("iComment");
                                    // ---
                                    onBuildItem(CATEGORY_ID, iDateTime, iSumm);
                                } else if(CATEGORY_ID == getResources().getInteger(R.integer.ITEM_DOHODJ_JOBS)) {
                                    // Работы
                                    int     iDateTime           = jsonObj.getInt("iDateTime");
                                    double  iSumm               = jsonObj.getDouble("iSumm");
                                    iComment                    = jsonObj.getString("iComment");
                                    iJobs                       = jsonObj.getString("iJobs");
                                    iJobsMy                     = jsonObj.getString("iJobsMy");
                                    // ---
                                    onBuildItem(CATEGORY_ID, iDateTime, iSumm);
                                } else if(CATEGORY_ID == getResources().getInteger(R.integer.ITEM_DOHODJ_OTHER)) {
                                    // Другие доходы
                                    int     iDateTime           = jsonObj.getInt("iDateTime");
                                    double  iSumm               = jsonObj.getDouble("iSumm");
                                    iComment                = jsonObj.getString("iComment");
                                    // ---
                                    onBuildItem(CATEGORY_ID, iDateTime, iSumm);
                                } else if(CATEGORY_ID == getResources().getInteger(R.integer.ITEM_RASHODJ_TOPLIVO)) {
                                    // Расход топлива
                                    int     iDateTime           = jsonObj.getInt("iDateTime");
                                    double  iSumm               = jsonObj.getDouble("iSumm");
                                    iVolume                     = jsonObj.getDouble("iVolume");
                                    iPrice                      = jsonObj.getDouble("iPrice");
                                    iOdometr                    = jsonObj.getDouble("iOdometr");
                                    iAddress                    = jsonObj.getString("iAddress");
                                    iFuelType                   = jsonObj.getInt("iFuelType");
                                    iTips                       = jsonObj.getDouble("iTips");
                                    iComment                    = jsonObj.getString("iComment");
                                    iFullBak                    = jsonObj.getInt("iFullBak");
                                    iNameStation                = jsonObj.getString("iNameStation");
                                    iOstVBake                   = jsonObj.getDouble("iOstVBake");
                                    // Only the fuel branch reads iFuelDescript, middleRashod,
                                    // iZapasHoda, iMyRashod and iBakVolume. Other categories leave
                                    // the defaults set above.
                                    iFuelDescript               = jsonObj.getString("iFuelDescript");
                                    iZapasHoda                  = jsonObj.getDouble("iZapasHoda");
                                    iMyRashod                   = jsonObj.getDouble("iMyRashod");
                                    iBakVolume                  = jsonObj.getDouble("iBakVolume");
                                    // middleRashod is taken as sent by the server and not computed
                                    // from volume and odometer here.
                                    middleRashod                = jsonObj.getDouble("middleRashod");
                                    // ---
                                    onBuildItem(CATEGORY_ID, iDateTime, iSumm);
                                } else if(CATEGORY_ID == getResources().getInteger(R.integer.ITEM_RASHODJ_MOYKA)) {
                                    // Мойка
                                    int     iDateTime           = jsonObj.getInt("iDateTime");
                                    double  iSumm               = jsonObj.getDouble("iSumm");
                                    iName                       = jsonObj.getString("iName");
                                    iAddress                    = jsonObj.getString("iAddress");
                                    iComment                    = jsonObj.getString("iComment");
                                    iUserType                   = jsonObj.getString("iUserType");
                                    // Car wash reads "iType" as text, unlike fines, tyres or
                                    // maintenance. If the server sends a number, getString returns
                                    // its text form.
                                    iType                       = jsonObj.getString("iType");
                                    iTips                       = jsonObj.getDouble("iTips");
                                    // ---
                                    onBuildItem(CATEGORY_ID, iDateTime, iSumm);
                                } else if(CATEGORY_ID == getResources().getInteger(R.integer.ITEM_RASHODJ_STRAF)) {
                                    // Штраф
                                    int     iDateTime           = jsonObj.getInt("iDateTime");
                                    double  iSumm               = jsonObj.getDouble("iSumm");
                                    iOplata                     = jsonObj.getInt("iOplata");
                                    iUserUtotchnenie            = jsonObj.getString("iUserUtotchnenie");
                                    iTypeInt                    = jsonObj.getInt("iType");
                                    iComment                    = jsonObj.getString("iComment");
                                    // ---
                                    onBuildItem(CATEGORY_ID, iDateTime, iSumm);
                                } else if(CATEGORY_ID == getResources().getInteger(R.integer.ITEM_RASHODJ_SHINJ)) {
                                    // Шины
                                    int     iDateTime           = jsonObj.getInt("iDateTime");
                                    double  iSumm               = jsonObj.getDouble("iSumm");
                                    iOdometr                    = jsonObj.getDouble("iOdometr");
                                    iTypeInt                    = jsonObj.getInt("iType");
                                    iHranenie                   = jsonObj.getInt("iHranenie");
                                    iPeriodMonts                = jsonObj.getInt("iPeriodMonts");
                                    iJobs                       = jsonObj.getString("iJobs");
                                    iMyJobs                     = jsonObj.getString("iMyJobs");
                                    iDet                        = jsonObj.getString("iDet");
                                    iMyDet                      = jsonObj.getString("iMyDet");
                                    iSummDet                    = jsonObj.getDouble("iSummDet");
                                    iServiceName                = jsonObj.getString("iServiceName");
                                    iServiceAddress             = jsonObj.getString("iServiceAddress");
                                    iServiceNumNaryad           = jsonObj.getString("iServiceNumNaryad");
                                    iComment                    = jsonObj.getString("iComment");
                                    // iNotifOn is read only for tyres. Maintenance uses the same
                                    // set of keys but does not touch it.
                                    iNotifOn                    = jsonObj.getInt("iNotifOn");
                                    // ---
                                    onBuildItem(CATEGORY_ID, iDateTime, iSumm);
                                } else if(CATEGORY_ID == getResources().getInteger(R.integer.ITEM_RASHODJ_TO)) {
                                    // ТО
                                    int     iDateTime           = jsonObj.getInt("iDateTime");
                                    double  iSumm               = jsonObj.getDouble("iSumm");
                                    iOdometr                    = jsonObj.getDouble("iOdometr");
                                    iTypeInt                    = jsonObj.getInt("iType");
                                    iHranenie                   = jsonObj.getInt("iHranenie");
                                    iPeriodMonts                = jsonObj.getInt("iPeriodMonts");
                                    // iPeriodKM is read only for maintenance. The tyre branch
                                    // otherwise reads the same keys, but there it keeps its reset
                                    // value of 0.
                                    iPeriodKM                   = jsonObj.getInt("iPeriodKM");
                                    iJobs                       = jsonObj.getString("iJobs");
                                    iMyJobs                     = jsonObj.getString("iMyJobs");
                                    iDet                        = jsonObj.getString("iDet");
                                    iMyDet                      = jsonObj.getString("iMyDet");
                                    iSummDet                    = jsonObj.getDouble("iSummDet");
                                    iServiceName                = jsonObj.getString("iServiceName");
                                    iServiceAddress             = jsonObj.getString("iServiceAddress");
                                    iServiceNumNaryad           = jsonObj.getString("iServiceNumNaryad");
                                    iComment                    = jsonObj.getString("iComment");
                                    // ---
                                    onBuildItem(CATEGORY_ID, iDateTime, iSumm);
                                } else if(CATEGORY_ID == getResources().getInteger(R.integer.ITEM_RASHODJ_REMONT)) {
                                    // Ремонт
                                    int     iDateTime           = jsonObj.getInt("iDateTime");
                                    double  iSumm               = jsonObj.getDouble("iSumm");
                                    iCategory                   = jsonObj.getInt("iCategory");
                                    iOdometr                    = jsonObj.getDouble("iOdometr");
                                    iZapTchasti                 = jsonObj.getString("iZapTchasti");
                                    iRaboti                     = jsonObj.getString("iRaboti");
                                    iSumZapTchasti              = jsonObj.getDouble("iSumZapTchasti");
                                    iServiceName                = jsonObj.getString("iServiceName");
                                    iServiceAddress             = jsonObj.getString("iServiceAddress");
                                    iServiceNumNaryad           = jsonObj.getString("iServiceNumNaryad");
                                    iComment                    = jsonObj.getString("iComment");
                                    // iServisON is read only for repairs.
                                    iServisON                   = jsonObj.getInt("iServisON");
                                    // ---
                                    onBuildItem(CATEGORY_ID, iDateTime, iSumm);
                                } else if(CATEGORY_ID == getResources().getInteger(R.integer.ITEM_RASHODJ_STOYANKA)) {
                                    // Стоянка
                                    int     iDateTime           = jsonObj.getInt("iDateTime");
                                    double  iSumm               = jsonObj.getDouble("iSumm");
                                    iTypePar                    = jsonObj.getInt("iTypePar");
                                    iTypeTime                   = jsonObj.getInt("iTypeTime");
                                    iColTime                    = jsonObj.getInt("iColTime");
                                    iName                       = jsonObj.getString("iName");
                                    iAddress                    = jsonObj.getString("iAddress");
                                    iComment                    = jsonObj.getString("iComment");
                                    // ---
                                    onBuildItem(CATEGORY_ID, iDateTime, iSumm);
                                } else if(CATEGORY_ID == getResources().getInteger(R.integer.ITEM_RASHODJ_STRAHOVKA)) {
                                    // Страховка
                                    int     iDateTime           = jsonObj.getInt("iDateTime");
                                    double  iSumm               = jsonObj.getDouble("iSumm");
                                    iTypeInt                    = jsonObj.getInt("iType");
                                    iMyType                     = jsonObj.getString("iMyType");
                                    iNotif                      = jsonObj.getInt("iNotif");
                                    iOdometr                    = jsonObj.getDouble("iOdometr");
                                    // The key "iNotifMont" is stored in iPeriodMonts, not in the
                                    // field named iNotifMont, so iNotifMont stays 0 for this
                                    // category. Readers of the insurance period must use
                                    // iPeriodMonts.
                                    iPeriodMonts                = jsonObj.getInt("iNotifMont");
                                    iName                       = jsonObj.getString("iName");
                                    iAddress                    = jsonObj.getString("iAddress");
                                    iComment                    = jsonObj.getString("iComment");
                                    // ---
                                    onBuildItem(CATEGORY_ID, iDateTime, iSumm);
                                } else if(CATEGORY_ID == getResources().getInteger(R.integer.ITEM_RASHODJ_DIAGNOSTIC)) {
                                    // Диагностика авто
                                    int     iDateTime           = jsonObj.getInt("iDateTime");
                                    double  iSumm               = jsonObj.getDouble("iSumm");
                                    iOdometr                    = jsonObj.getDouble("iOdometr");
                                    // Diagnostics reads "iType" as text. It also reads
                                    // "iNumNaryad", which is a different key and field from
                                    // iServiceNumNaryad used by tyres, maintenance and repairs.
                                    iType                       = jsonObj.getString("iType");
                                    iMyType                     = jsonObj.getString("iMyType");
                                    iNotif                      = jsonObj.getInt("iNotif");
                                    iNotifDays                  = jsonObj.getInt("iNotifDays");
                                    iNotifKm                    = jsonObj.getInt("iNotifKm");
                                    iName                       = jsonObj.getString("iName");
                                    iAddress                    = jsonObj.getString("iAddress");
                                    iNumNaryad                  = jsonObj.getString("iNumNaryad");
                                    iComment                    = jsonObj.getString("iComment");
                                    // ---
                                    onBuildItem(CATEGORY_ID, iDateTime, iSumm);
                                } else if(CATEGORY_ID == getResources().getInteger(R.integer.ITEM_RASHODJ_PLATDOROGA)) {
                                    // Плата за проезд
                                    int     iDateTime           = jsonObj.getInt("iDateTime");
                                    double  iSumm               = jsonObj.getDouble("iSumm");
                                    iTransponder                = jsonObj.getInt("iTransponder");
                                    iTrassa                     = jsonObj.getString("iTrassa");
                                    iComment                    = jsonObj.getString("iComment");
                                    // ---
                                    onBuildItem(CATEGORY_ID, iDateTime, iSumm);
                                } else if(CATEGORY_ID == getResources().getInteger(R.integer.ITEM_RASHODJ_LISING)) {
                                    // Лизинг
                                    int     iDateTime           = jsonObj.getInt("iDateTime");
                                    double  iSumm               = jsonObj.getDouble("iSumm");
                                    iOdometr                    = jsonObj.getDouble("iOdometr");
                                    iName                       = jsonObj.getString("iName");
                                    iAddress                    = jsonObj.getString("iAddress");
                                    // Leasing and taxes read the plural key "iComments" into
                                    // iComments. Most other categories read "iComment" into
                                    // iComment.
                                    iComments                   = jsonObj.getString("iComments");
                                    // iNotifDay, the singular name, is read only for leasing.
                                    // iNotifDays is the diagnostics field.
                                    iNotifDay                   = jsonObj.getInt("iNotifDay");
                                    iNotif                      = jsonObj.getInt("iNotif");
                                    iTypeInt                    = jsonObj.getInt("iType");
                                    // ---
                                    onBuildItem(CATEGORY_ID, iDateTime, iSumm);
                                } else if(CATEGORY_ID == getResources().getInteger(R.integer.ITEM_RASHODJ_NALOG)) {
                                    // Налоги, госпошлины
                                    int     iDateTime           = jsonObj.getInt("iDateTime");
                                    double  iSumm               = jsonObj.getDouble("iSumm");
                                    iNalogName                  = jsonObj.getString("iNalogName");
                                    iOdometr                    = jsonObj.getDouble("iOdometr");
                                    iNotif                      = jsonObj.getInt("iNotif");
                                    // As with insurance, "iNotifMont" lands in iPeriodMonts.
                                    iPeriodMonts                = jsonObj.getInt("iNotifMont");
                                    iName                       = jsonObj.getString("iName");
                                    iAddress                    = jsonObj.getString("iAddress");
                                    iComments                   = jsonObj.getString("iComments");
                                    // ---
                                    onBuildItem(CATEGORY_ID, iDateTime, iSumm);
                                } else if(CATEGORY_ID == getResources().getInteger(R.integer.ITEM_RASHODJ_OTHER)) {
                                    // Другие расходы
                                    int     iDateTime           = jsonObj.getInt("iDateTime");
                                    double  iSumm               = jsonObj.getDouble("iSumm");
                                    iType                       = jsonObj.getString("iType");
                                    iMyType                     = jsonObj.getString("iMyType");
                                    // Here the singular key "iComment" is stored in the plural
                                    // field iComments, so iComment keeps its reset value for this
                                    // category.
                                    iComments                   = jsonObj.getString("iComment");
                                    // ---
                                    onBuildItem(CATEGORY_ID, iDateTime, iSumm);
                                } else if(CATEGORY_ID == 901) {
                                    // Список планов
                                    int     iDateTime           = jsonObj.getInt("date_add");
                                    planDbname                  = jsonObj.getString("name");
                                    planDbdescription           = jsonObj.getString("description");
                                    planDbdate_to               = jsonObj.getInt("date_to");
                                    planDbstatus                = jsonObj.getInt("status");
                                    planDbzatratj               = jsonObj.getInt("zatratj");
                                    planDbdohodj                = jsonObj.getInt("dohodj");
                                    planDbservices              = jsonObj.getInt("services");
                                    planDbvnesh                 = jsonObj.getInt("vnesh");
                                    // Plan cost, income and related counters are read with getInt,
                                    // so fractional values from the server are truncated.
                                    planDbvnutr                 = jsonObj.getInt("vnutr");
                                    // ---
                                    onBuildItem(CATEGORY_ID, iDateTime, 0);
                                } else if(CATEGORY_ID == 902) {
                                    // Список расходников
                                    int     iDateTime               = jsonObj.getInt("date_add");
                                    rashodnikDbName                 = jsonObj.getString("name");
                                    rashodnikDbAction               = jsonObj.getInt("action");
                                    rashodnikDbOdometr              = jsonObj.getDouble("odometr");
                                    rashodnikDbNotifStatus          = jsonObj.getInt("notif_status");
                                    rashodnikDbNotifOdomStat        = jsonObj.getInt("notif_odom_stat");
                                    rashodnikDbNotifOdomCount       = jsonObj.getInt("notif_odom_count");
                                    rashodnikDbNotifTimeStat        = jsonObj.getInt("notif_time_stat");
                                    rashodnikDbNotifTimeCount       = jsonObj.getInt("notif_time_count");
                                    rashodnikDbNotifTimeType        = jsonObj.getInt("notif_time_type");
                                    rashodnikDbBarcode              = jsonObj.getString("barcode");
                                    rashodnikDbrating               = jsonObj.getDouble("rating");
                                    rashodnikDbratingsAll           = jsonObj.getInt("ratingsall");
                                    rashodnikDbrat5                 = jsonObj.getInt("rat5");
                                    rashodnikDbrat4                 = jsonObj.getInt("rat4");
                                    rashodnikDbrat3                 = jsonObj.getInt("rat3");
                                    rashodnikDbrat2                 = jsonObj.getInt("rat2");
                                    rashodnikDbrat1                 = jsonObj.getInt("rat1");
                                    // mydetrate and myotziv are the current user's own rating and
                                    // review. They are stored beside the totals, not merged into
                                    // them.
                                    rashodnikDbmyRate               = jsonObj.getInt("mydetrate");
                                    rashodnikDbmyOtziv               = jsonObj.getString("myotziv");
                                    // ---
                                    onBuildItem(CATEGORY_ID, iDateTime, 0);
                                } else if(CATEGORY_ID == 404) {
                                    // Список событий
                                    evID                            = jsonObj.getInt("evID");
                                    evName                          = jsonObj.getString("evName");
                                    evDesc                          = jsonObj.getString("evDesc");
                                    evColor                         = jsonObj.getString("evColor");
                                    evDateFrom                      = jsonObj.getInt("evDateFrom");
                                    evDateTo                        = jsonObj.getInt("evDateTo");
                                    // evDateAdd is both stored and passed to onBuildItem as the
                                    // date, with a sum of 0.
                                    evDateAdd                       = jsonObj.getInt("evDateAdd");
                                    // ---
                                    onBuildItem(CATEGORY_ID, evDateAdd, 0);
                                }

                            } // for
                        }

                    }

                } catch (JSONException e) {
                    // Only JSONException is caught. Fields already assigned by a partly parsed
                    // element stay set, and items built before the failure remain. Any other
                    // exception leaves the method before ACTIVE_DB is cleared.
                    if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "JSONException");
                }
            }
            // Logged on every path that reaches here, including the one where parsing was skipped.
            if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "otvet = " + otvet);

            // Cleared last, after all onBuildItem calls for this reply have run.
            ACTIVE_DB = false;
        }
    }

}
