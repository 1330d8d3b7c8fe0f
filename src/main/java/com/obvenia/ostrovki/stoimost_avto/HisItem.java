/*
 * Loads one history record from the server and shows it as a single detailed card, with menu
 * actions to edit, delete or copy it. onCreate reads the item id, category and event id from the
 * launching Intent and, when both ids are non-zero, starts MyDownDB, which posts them to the
 * hisitem endpoint. Its onPostExecute resets every record field, copies the category's JSON keys
 * into them and calls onBuildItem once per element of the reply's item array; onBuildItem reads
 * only those shared fields, so each field must be written before the call that reads it.
 * MyItemDelete posts the same two ids to the delete endpoint and closes the screen on success, and
 * onRefresh clears the list and runs MyDownDB again. Both background tasks report connection
 * trouble through the shared goAlterDialog flag and stop the refresh spinner when they finish.
 */
package com.obvenia.ostrovki.stoimost_avto;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apmem.tools.layouts.FlowLayout;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one history record chosen by item id and category, and lets the user edit it, delete it or
 * copy it as a template from the menu. Pulling the list down reloads it.
 *
 * Activity that renders one history record as a full card. The caller loads the record into the
 * instance fields below and then calls onBuildItem, which reads those fields rather than taking
 * them as parameters.
 *
 * Activity that loads one item through MyDownDB and keeps every value the server may send for it
 * in plain fields. It also listens for swipe-to-refresh. The fields are meant to be read by
 * onBuildItem, which is called once per array element.
 */
@SuppressWarnings("deprecation")
public class HisItem extends AppCompatActivity implements
        SwipeRefreshLayout.OnRefreshListener {

    private static String MyLog = "MyLogs";

    Toolbar toolbar = null;
    /**
     * Spinner shared by both background tasks. Each task's onPreExecute turns it on only when
     * onDown is true, and each onPostExecute turns it off unconditionally, so the spinner always
     * stops once a task ends, whatever the reply was.
     */
    SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * ll_list is the container that onBuildItem appends each card to and that onRefresh empties
     * before reloading. ll_back serves only as the parent view handed to the snackbar helpers, so
     * snackbars anchor to it and not to the card list.
     */
    LinearLayout ll_list,ll_back;

    int myCarID = 0;
    /**
     * User id read from the global id preference, with -1 as the fallback when the key is missing.
     * MyDownDB posts it as the myId parameter, so a missing preference sends "-1" to the server
     * rather than omitting the field.
     */
    int myId = 0;
    /**
     * Private preference file named by R.string.APP_PREFERENCES. Besides the ids read in onCreate,
     * it supplies the PRO flag that gates the copy action and the global odometer that the
     * maintenance, diagnostic and consumable cards subtract from when they compute the kilometres
     * left.
     */
    private SharedPreferences mSettings;
    SharedPreferences.Editor editor;

    /**
     * onDown is set back to true when a load finishes. goAlterDialog, when true, makes
     * onPostExecute show a connection snackbar before anything is parsed.
     *
     * ACTIVE_DB is cleared at the end of onPostExecute, both after a normal parse and after a
     * JSONException.
     */
    Boolean onDown = true, goAlterDialog = false, ACTIVE_DB = false;
    /**
     * Launching Intent, kept by onCreate only to read the extras. The edit and copy branches of
     * onOptionsItemSelected declare their own local Intent variables, which shadow this field
     * inside those blocks.
     */
    Intent intent = null;
    /**
     * Set to this activity in onCreate, before any task starts. Dialog builders, layout inflaters,
     * tags, string helpers and snackbars all take it, and onPostExecute of both tasks depends on
     * it being set by the time they run.
     */
    Context context;

    /**
     * Record key taken from the Intent extras; 0 means the extra was absent, and onCreate skips
     * loading when either one is still 0. Both ids are posted by MyDownDB and MyItemDelete, and
     * mCATEGORY_ID also chooses the editor class, the layout and the JSON branch.
     */
    int mITEM_ID = 0;
    int mCATEGORY_ID = 0;

    /**
     * Text of message.code from a reply whose data.error is 0. Either task writes it just before
     * building the error dialog, which shows f_err_down followed by a line break and this code.
     */
    String ErrorCode;

    /**
     * Latest instances of the two tasks. A fresh object is created for every run, because an
     * AsyncTask instance can be executed only once and a second execute on it throws
     * IllegalStateException.
     */
    MyDownDB myDownDB;
    MyItemDelete myItemDelete;

    /**
     * Both endpoints are built from ToolVars.SITE_URL. strUrl is where MyDownDB posts putIdEvent,
     * myId, ITEM_ID and CATEGORY_ID to fetch the record; strUrlDeleteHistory is where MyItemDelete
     * posts id_item and id_category.
     */
    String strUrl = ToolVars.SITE_URL + "/php/m/ver-45/hisitem";
    String strUrlDeleteHistory = ToolVars.SITE_URL + "/php/m/ver-45/history_delete";

    // Константы таймавтов
    private static final int CONNECT_TIMEOUT = 300000;
    /**
     * Both timeouts are in milliseconds, as HttpURLConnection expects, so 300000 allows five
     * minutes to establish the connection and five minutes of silence on each read before a
     * SocketTimeoutException ends up in the task's catch block.
     */
    private static final int READ_TIMEOUT = 300000;

    /**
     * Shown by onCreate in place of a card when the Intent lacks the item id or the category;
     * hidden before the first load starts.
     */
    TextView tv_not_found;

    /**
     * Holds the last ToolSnackbar built by the menu handlers when a category has no editor, or by
     * MyItemDelete after a successful delete.
     */
    ToolSnackbar mSnackbar;

    /**
     * Seconds in one day. Countdown code multiplies a day count by it as int arithmetic, so a
     * period has to stay below 24856 days for the product to fit: 24855 × 86400 = 2147472000 is
     * the largest value under Integer.MAX_VALUE.
     */
    private final int DAY_SECONDS = 86400;

    /**
     * Each group of fields below holds one loaded record for a single item type. Int flags are
     * read as 0 or 1 unless a branch maps more codes.
     *
     * Item fields for the income and expense categories. Each category branch fills only its own
     * subset; the rest keep the defaults set just before the loop.
     */
    int iPassazhirov = 0;
    int iBagazh = 0;
    int iEda = 0;
    int iZhivotnje = 0;
    int iKurit = 0;
    /**
     * Start and end odometer of a rental or personal-driver record. A value of 0 counts as not
     * entered: either one non-zero shows the pair, and the distance row needs both non-zero.
     */
    double iOdometrA = 0.0;
    double iOdometrB = 0.0;
    /**
     * Space-separated integer codes for the advertising placement tags; the advertising branch
     * maps 1 to 7 to tag strings and ignores other numbers.
     */
    String iRaspologenie = "";
    /**
     * Countdown length in days for rental and advertising records, measured from the record's own
     * timestamp passed to onBuildItem as iTimeSeconds.
     */
    int iPeriodDay = 0;
    /**
     * Phone or number text for rental, courier, freight and personal-driver cards. It is passed
     * through ToolStringTag.codeString before display, and an empty string hides its row.
     */
    String iPhone = "";
    /**
     * Space-separated codes for courier and freight tags. The courier card maps 1 to 4, the
     * freight card only 1 and 2; any other number adds no tag.
     */
    String iOptions = "";
    /**
     * Route end point. Together with iMarshrutA it controls the address block, which hides only
     * when both are empty and otherwise shows f_hisitem_ne_ukazan in place of whichever end is
     * missing.
     */
    String iMarshrutB = "";
    /**
     * Free-text work description for the jobs income card, shown in its own view only when
     * non-empty.
     */
    String iJobsMy = "";
    /**
     * Comment for most categories. The leasing, tax and other-expense cards read iComments
     * instead, and the loader fills iComments for the other-expense category from the iComment
     * JSON key.
     */
    String iComment = "";
    /**
     * Fuel volume and unit price; the fuel card rounds both half-up to two decimals. iVolume also
     * adds to iOstVBake to give the tank level after filling.
     */
    double iVolume = 0.0;
    double iPrice = 0.0;
    /**
     * Fuel kind: 1 to 4 each select one label string, and any other value leaves whatever text the
     * layout declares.
     */
    int iFuelType = 0;
    /**
     * Tip amount for fuel and wash cards; exactly 0 hides the tip row, any other value is shown
     * with two decimals.
     */
    double iTips = 0.0;
    /**
     * Fuel fill flag: 1 shows the letter F on the fuel card, every other value shows E.
     */
    int iFullBak = 0;
    /**
     * User-typed wash description. When non-empty it is shown in tv_user_comment, otherwise that
     * view ends up hidden.
     */
    String iUserType = "";
    /**
     * Fine flag: 1 gives the status badge the status_on drawable, any other value status_off.
     */
    int iOplata = 0;
    String iUserUtotchnenie = "";
    /**
     * For tyre records, non-zero shows the checkbox and the countdown block; for maintenance
     * records it shows the reminder block and switches the badge to status_on.
     */
    int iHranenie = 0;
    /**
     * Countdown length used by the tyre, maintenance, insurance and tax cards. The card arithmetic
     * multiplies it by DAY_SECONDS, so the value is counted in days; insurance and tax records
     * fill it from the iNotifMont key.
     */
    int iPeriodMonts = 0;
    /**
     * Maintenance reminder distance in the same units as the odometer; 0 hides the kilometre
     * countdown row.
     */
    int iPeriodKM = 0;
    /**
     * Space-separated codes. The tyre and maintenance cards look each one up as a 1-based position
     * in their string arrays, while the jobs income card maps 1 to 10 in code.
     */
    String iJobs = "";
    String iMyJobs = "";
    /**
     * Space-separated codes for parts on tyre and maintenance cards, looked up 1-based in
     * f_list_shihi_det or f_list_to_det.
     */
    String iDet = "";
    String iMyDet = "";
    double iSummDet = 0.0;
    /**
     * Used directly as an index into R.array.f_kategory_remont without a range check, so it must
     * be a valid index for that array or the repair card throws ArrayIndexOutOfBoundsException.
     */
    int iCategory = 0;
    String iZapTchasti = "";
    String iRaboti = "";
    double iSumZapTchasti = 0.0;
    /**
     * Parking record: iTypePar 0 shows f_parkovka and anything else f_stoyan; iTypeTime 1 counts
     * iColTime with day words and any other value with hour words.
     */
    int iTypePar = 0;
    int iTypeTime = 0;
    int iColTime = 0;
    /**
     * Integer read from the JSON iType key, with a meaning per category: 0 or other for sticker or
     * magnet, the sun or snow icon for tyres, an index 0 to 18 into fine categories, 1 or 2 for
     * insurance, 0 or 1 for leasing.
     */
    int iTypeInt = 0;
    /**
     * Diagnostic reminder periods in days and in odometer units; each 0 hides its own countdown
     * row inside the reminder block.
     */
    int iNotifDays = 0;
    int iNotifKm = 0;
    int iTransponder = 0;
    String iTrassa = "";
    String iName = "";
    String iNalogName = "";
    double iOdometr = 0.0;
    /**
     * Reminder switch. Insurance, leasing and tax cards show the countdown only when it equals 1;
     * the diagnostic card shows its reminder block for any non-zero value.
     */
    int iNotif = 0;
    int iNotifMont = 0;
    /**
     * String form of the JSON iType key: space-separated codes for wash, diagnostic and
     * other-expense tags, each parsed with Integer.parseInt.
     */
    String iType = "";
    String iMyType = "";
    String iComments = "";
    String iAddress = "";
    /**
     * Service name, address and work-order number for tyre, maintenance and repair cards; the
     * address block hides only when all three are empty, and each non-empty one gets its own
     * visible line.
     */
    String iServiceName = "";
    String iServiceAddress = "";
    String iServiceNumNaryad = "";
    String iMarshrutA = "";
    String iDoc = "";
    /**
     * Fuel station name, shown in the same block as iAddress; the block hides only when both are
     * empty.
     */
    String iNameStation = "";
    /**
     * Fuel left before filling. The card adds iVolume to it for both the level text and the ring
     * angle.
     */
    double iOstVBake = 0.0;
    /**
     * Work-order number read only for diagnostic records; the diagnostic card uses it in place of
     * iServiceNumNaryad.
     */
    String iNumNaryad = "";
    /**
     * Tyre reminder flag, consulted only when iHranenie is non-zero: 0 selects status_off,
     * anything else status_on.
     */
    int iNotifOn = 0;
    /**
     * Fuel card range, own consumption and tank capacity. iBakVolume divides the tank level for
     * the ring angle and, with middleRashod, gives the full-tank range.
     */
    double iZapasHoda = 0.0;
    double iMyRashod = 0.0;
    double iBakVolume = 0.0;
    /**
     * Repair flag: 0 shows the ras_rem_sam string, any other value ras_rem_servis, both passed
     * through ToolStringTag.codeString.
     */
    int iServisON = 0;
    /**
     * Leasing countdown length in days, read from the iNotifDay key; kept apart from the
     * diagnostic iNotifDays.
     */
    int iNotifDay = 0;

    /**
     * Plan record, category 901. planDbdate_to is Unix seconds; status 1 selects status_on and
     * hides the countdown; each of the last five flags adds one tag when it equals 1.
     */
    String planDbname = "";
    String planDbdescription = "";
    int planDbdate_to = 0;
    int planDbstatus = 0;
    int planDbzatratj = 0;
    int planDbdohodj = 0;
    int planDbservices = 0;
    int planDbvnesh = 0;
    int planDbvnutr = 0;

    /**
     * Consumable record, category 902. Action and notification status default to 1, and the loader
     * resets them to 1 as well. The odometer reminder counts distance; the time reminder counts
     * days, or months when the time type is 1.
     */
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
    /**
     * Average rating, the total number of ratings, the counts per star from five down to one, and
     * the user's own rating, which fills that many star images from the first.
     */
    double rashodnikDbrating = 0.0;
    int rashodnikDbratingsAll = 0;
    int rashodnikDbrat5 = 0;
    int rashodnikDbrat4 = 0;
    int rashodnikDbrat3 = 0;
    int rashodnikDbrat2 = 0;
    int rashodnikDbrat1 = 0;
    int rashodnikDbmyRate = 0;
    /**
     * User's own review text, shown only when non-empty and only inside the rated branch, since
     * the whole row hides when no ratings exist.
     */
    String rashodnikDbmyOtziv = "";

    int FILTR_IZNOS_MAX = 0;
    int FILTR_IZNOS_MIN = 0;
    /**
     * Average consumption used on the fuel card to turn iBakVolume into a full-tank range for the
     * range ring; 0 skips that ring.
     */
    double middleRashod = 0.0;

    /**
     * Event record, category 404. The two date fields are Unix seconds, evDateAdd is the record
     * time, and evColor is hex text without '#' whose default has eight digits.
     */
    int evID = 0;
    String evName = "";
    String evDesc = "";
    String evColor = "ff774433";
    int evDateFrom = 0;
    int evDateTo = 0;
    int evDateAdd = 0;
    /**
     * Event id extra from the Intent, 0 when absent. MyDownDB posts it as putIdEvent alongside the
     * item id and category.
     */
    int putIdEvent = 0;
    /**
     * EVENT_COLOR is hex digits without '#', which is added before parsing. An EVENT_ID of 0 means
     * no event is linked.
     *
     * Event linked to an ordinary item. These are read for every category except 404, 901 and 902.
     */
    String EVENT_COLOR = "ffffff";
    String EVENT_NAME = "";
    int EVENT_ID = 0;
    /**
     * User preference, true by default. When false the linked-event badge stays hidden even when
     * EVENT_ID is non-zero.
     */
    Boolean SET_SHOW_EVENT = true;
    /**
     * Holds the literal text "null" when no description is known. The fuel card adds a tag only
     * when the value differs from that text, which also covers a JSON null, since Android's
     * getString renders it as "null".
     */
    String iFuelDescript = "null";

    /**
     * Reads ids from preferences and the Intent, sets up the toolbar and the swipe listener, then
     * starts the first load only when both mITEM_ID and mCATEGORY_ID are non-zero; otherwise only
     * tv_not_found is shown and the list stays empty.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.his_item);

        mSettings = getSharedPreferences(getString(R.string.APP_PREFERENCES), Context.MODE_PRIVATE);
        editor = mSettings.edit();
        // Missing preference keys fall back to -1 here; myId is later posted to the server as
        // text.
        myCarID = mSettings.getInt(getString(R.string.APP_PREFERENCES_GLOBAL_ID_CAR), -1);
        myId = mSettings.getInt(getString(R.string.APP_PREFERENCES_GLOBAL_ID), -1);
        // Read once per creation, so a preference change made elsewhere applies only after the
        // activity is created again.
        SET_SHOW_EVENT = mSettings.getBoolean(getString(R.string.APP_SHOW_EVENT), true);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null at this point only because setSupportActionBar ran on
        // the line above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setBackgroundColor(0xff2196f3);
        getSupportActionBar().setHomeButtonEnabled(true);
        // Subtitle is the stored car name, or an empty string when the preference has never been
        // set.
        getSupportActionBar().setSubtitle(mSettings.getString(getString(R.string.APP_PREFERENCES_CAR_NAME),""));

        // Must be assigned before the task below starts, because onPostExecute builds dialogs and
        // inflates views with it.
        context = this;

        intent = getIntent();

        // Registering this activity as the listener makes a pull-down gesture call onRefresh; the
        // colour list is only the spinner's animation colours.
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.myrefresh);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.blue,
                R.color.green, R.color.fiolet, R.color.red);

        ll_list = (LinearLayout) findViewById(R.id.ll_list);
        ll_back = (LinearLayout) findViewById(R.id.ll_back);
        tv_not_found = (TextView) findViewById(R.id.tv_not_found);

        // Each missing extra falls back to 0, which the check below treats as no record;
        // putIdEvent 0 is still posted as "0".
        if (intent!=null){
            // Получаем переданный ID
            mITEM_ID = intent.getIntExtra(getString(R.string.HISTORY_ITEM_ID_GO), 0);
            mCATEGORY_ID = intent.getIntExtra(getString(R.string.HISTORY_ITEM_CATEGORY_GO), 0);
            putIdEvent = intent.getIntExtra(getString(R.string.PUTEXTRA_EVENT), 0);
        }

        // Both ids must be non-zero; a missing category alone is enough to show tv_not_found and
        // start no request.
        if (mITEM_ID!=0 && mCATEGORY_ID!=0){
            tv_not_found.setVisibility(View.GONE);
            // tv_not_found is hidden before the task starts, so a reply with an empty item array
            // leaves the screen blank rather than showing the not-found text.
            myDownDB = new MyDownDB();
            myDownDB.execute(strUrl);
        }else{
            tv_not_found.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Called by SwipeRefreshLayout after a pull. ll_list is cleared first because onBuildItem only
     * appends, so a reload would otherwise stack a second card. onDown is set to false because the
     * layout is already showing its spinner, so onPreExecute skips turning it on; onPostExecute
     * sets the flag back to true. A pull also loads when onCreate skipped loading, posting the
     * zero ids.
     */
    @Override
    public void onRefresh() {

        ll_list.removeAllViews();

        onDown = false;
        myDownDB = new MyDownDB();
        myDownDB.execute(strUrl);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * The inflated menu supplies the edit, delete and copy items, whose ids onOptionsItemSelected
     * compares against.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_hisitem, menu);
        return true;
    }


    /**
     * Edit and copy open the editor class that MyCategoryGo returns for mCATEGORY_ID, passing the
     * item id under the key that editor family reads. Delete starts MyItemDelete, and home
     * finishes the activity. Each handled item returns true; other ids go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        if (id == R.id.edit) {

            // MyCategoryGo returns null for an unknown category, which leads to the error snackbar
            // below rather than an Intent for a null class.
            Class mClass = new MyCategoryGo().getClass(mCATEGORY_ID);

            if (mClass != null) {

                Intent intent = new Intent(context, mClass);

                // Plans and consumables use their own extra keys, PLAN_EDIT_ID or DET_EDIT_ID with
                // the matching ADD_AND_EDIT flag, while every other category shares PUTEXTRA_ID
                // and PUTEXTRA_EDIT.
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
                // Nothing reloads the card when the editor returns; the screen shows the old
                // values until the user pulls down to refresh.
                startActivity(intent);
            } else {

                // Built with the f_err_his text on a red background when the category has no
                // editor class.
                mSnackbar = new ToolSnackbar(
                        context, ll_back,
                        getString(R.string.f_err_his),
                        R.color.md_red_500,
                        R.color.md_white_1000);

            }

            return true;

        } else if (id == R.id.delete) {

            // Delete starts at once, with no confirmation step; the spinner, the reply handling
            // and the finish call all live in MyItemDelete.
            myItemDelete = new MyItemDelete();
            myItemDelete.execute(strUrlDeleteHistory+"");

            return true;

        } else if (id == R.id.copy) {

            // The log line appears only when the LOG_VIEW boolean resource is true, the same
            // switch used by every log call in this file.
            if (getResources().getBoolean(R.bool.LOG_VIEW))
                Log.d(getString(R.string.MyLog), "Добавить по шаблону через меню");

            // Copying needs the PRO flag from preferences, false by default; without it a dialog
            // offers ToolPaymentPro instead of opening the editor.
            if (mSettings.getBoolean(getString(R.string.APP_PREFERENCES_GLOBAL_PRO), false)) {
                // Открываем экран добавления по шаблону

                Class mClass = new MyCategoryGo().getClass(mCATEGORY_ID);

                if (mClass != null) {

                    Intent intent = new Intent(context, mClass);

                    // Copy sends the same id keys as edit but sets PUTEXTRA_COPY instead of the
                    // edit flag, for plans and consumables too.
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

                // Offers the purchase screen when the PRO flag is off.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                // setCancelable(false) stops the back key and outside touches from dismissing the
                // dialog, so the user must press one of the two buttons.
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

                                        // HisItem.this.context is this activity. The dialog button
                                        // dismisses the dialog by default after this handler
                                        // returns, while the payment screen starts on top.
                                        Intent intent = new Intent(HisItem.this.context, ToolPaymentPro.class);
                                        startActivity(intent);

                                    }
                                });
                AlertDialog alert = builder.create();
                alert.show();

            }
            return true;

        } else if (id == android.R.id.home) {
            // The toolbar's up arrow simply finishes this activity, returning to whatever screen
            // started it.
            finish();
            return true;
        }

        // Unhandled menu ids go to the superclass so the framework's default handling still runs.
        return super.onOptionsItemSelected(item);
    }


    /**
     * Inflates the detailed layout for typeItem without attaching it, fills it from the record
     * fields the loader has just set, and appends it to ll_list. iTimeSeconds is the record time
     * in Unix seconds, used for the date line and as the start of most countdowns; iSumma appears
     * only on ordinary income and expense cards. typeItem must match one of the codes below,
     * because any other leaves view null and the first findViewById throws NullPointerException.
     */
    void onBuildItem(int typeItem, int iTimeSeconds, double iSumma){

        View view = null;

        // Each R.integer lookup runs again for every comparison. Plan, consumable and event
        // layouts are chosen by the literal codes 901, 902 and 404, the same literals the loader
        // and MyCategoryGo use.
        if (typeItem == getResources().getInteger(R.integer.ITEM_DOHODJ_TAXI)) {
            view = (LayoutInflater.from(context)).inflate(R.layout.item_inc_taxi_full, ll_list, false);
        }  else if(typeItem == getResources().getInteger(R.integer.ITEM_DOHODJ_ARENDA)){
            view = (LayoutInflater.from(context)).inflate(R.layout.item_inc_arenda_full, ll_list, false);
        }  else if(typeItem == getResources().getInteger(R.integer.ITEM_DOHODJ_KURER)){
            view = (LayoutInflater.from(context)).inflate(R.layout.item_inc_kurer_full, ll_list, false);
        } else if(typeItem == getResources().getInteger(R.integer.ITEM_DOHODJ_LITCHVODITEL)){
            view = (LayoutInflater.from(context)).inflate(R.layout.item_inc_lvoditel_full, ll_list, false);
        }else if(typeItem == getResources().getInteger(R.integer.ITEM_DOHODJ_REKLAMA)){
            view = (LayoutInflater.from(context)).inflate(R.layout.item_inc_pr_full, ll_list, false);
        } else if(typeItem == getResources().getInteger(R.integer.ITEM_DOHODJ_GRUZ)){
            view = (LayoutInflater.from(context)).inflate(R.layout.item_inc_gruz_full, ll_list, false);
        } else if(typeItem == getResources().getInteger(R.integer.ITEM_DOHODJ_JOBS)){
            view = (LayoutInflater.from(context)).inflate(R.layout.item_inc_jobs_full, ll_list, false);
        } else if(typeItem == getResources().getInteger(R.integer.ITEM_DOHODJ_OTHER)){
            view = (LayoutInflater.from(context)).inflate(R.layout.item_inc_other_full, ll_list, false);
        } else if (typeItem == getResources().getInteger(R.integer.ITEM_RASHODJ_TOPLIVO)) {
            view = (LayoutInflater.from(context)).inflate(R.layout.item_cos_toplivo_full, ll_list, false);
        }else if (typeItem == getResources().getInteger(R.integer.ITEM_RASHODJ_MOYKA)) {
            view = (LayoutInflater.from(context)).inflate(R.layout.item_cos_moyka_full, ll_list, false);
        }  else if (typeItem == getResources().getInteger(R.integer.ITEM_RASHODJ_STRAF)) {
            view = (LayoutInflater.from(context)).inflate(R.layout.item_cos_strafy_full, ll_list, false);
        }  else if (typeItem == getResources().getInteger(R.integer.ITEM_RASHODJ_SHINJ)) {
            view = (LayoutInflater.from(context)).inflate(R.layout.item_cos_shiny_full, ll_list, false);
        }   else if (typeItem == getResources().getInteger(R.integer.ITEM_RASHODJ_TO)) {
            view = (LayoutInflater.from(context)).inflate(R.layout.item_cos_to_full, ll_list, false);
        }  else if (typeItem == getResources().getInteger(R.integer.ITEM_RASHODJ_REMONT)) {
            view = (LayoutInflater.from(context)).inflate(R.layout.item_cos_remont_full, ll_list, false);
        } else if (typeItem == getResources().getInteger(R.integer.ITEM_RASHODJ_STOYANKA)) {
            view = (LayoutInflater.from(context)).inflate(R.layout.item_cos_stoyanka_full, ll_list, false);
        } else if (typeItem == getResources().getInteger(R.integer.ITEM_RASHODJ_STRAHOVKA)) {
            view = (LayoutInflater.from(context)).inflate(R.layout.item_cos_strahovka_full, ll_list, false);
        } else if (typeItem == getResources().getInteger(R.integer.ITEM_RASHODJ_DIAGNOSTIC)) {
            view = (LayoutInflater.from(context)).inflate(R.layout.item_cos_diagnostic_full, ll_list, false);
        } else if (typeItem == getResources().getInteger(R.integer.ITEM_RASHODJ_PLATDOROGA)) {
            view = (LayoutInflater.from(context)).inflate(R.layout.item_cos_dorogi_full, ll_list, false);
        } else if (typeItem == getResources().getInteger(R.integer.ITEM_RASHODJ_LISING)) {
            view = (LayoutInflater.from(context)).inflate(R.layout.item_cos_lising_full, ll_list, false);
        } else if (typeItem == getResources().getInteger(R.integer.ITEM_RASHODJ_NALOG)) {
            view = (LayoutInflater.from(context)).inflate(R.layout.item_cos_nalog_full, ll_list, false);
        } else if (typeItem == getResources().getInteger(R.integer.ITEM_RASHODJ_OTHER)) {
            view = (LayoutInflater.from(context)).inflate(R.layout.item_cos_other_full, ll_list, false);
        } else if (typeItem == 901){
            view = (LayoutInflater.from(context)).inflate(R.layout.plan_item_full, ll_list, false);
        } else if (typeItem == 902){
            view = (LayoutInflater.from(context)).inflate(R.layout.rashodnik_item_full, ll_list, false);
        } else if (typeItem == 404){
            view = (LayoutInflater.from(context)).inflate(R.layout.event_item_full, ll_list, false);
        }

        // Looked up for every type, but only the fine, tyre, maintenance, plan and consumable
        // branches set its background or visibility.
        RelativeLayout rl_status = view.findViewById(R.id.rl_status);

//############## ОБЩАЯ ЧАСТ ######################################################################
        TextView tv_name_kat = view.findViewById(R.id.tv_name_kat);
        // tv_name gets the category title and tv_name_kat its first letter in upper case; plan,
        // consumable and event cards take both from the record's own name instead.
        TextView tv_name = view.findViewById(R.id.tv_name);
        TextView tv_datetime = view.findViewById(R.id.tv_datetime);

        // Plan, consumable and event layouts have no amount or linked-event badge, so those
        // lookups run only for ordinary categories.
        if (typeItem != 901 && typeItem != 902 && typeItem != 404) {
            // new BigDecimal(double) keeps the exact binary value of iSumma, and setScale(2,
            // ROUND_HALF_UP) then prints exactly two decimals, so 150.5 shows as 150.50 and 99 as
            // 99.00.
            TextView tv_summa = view.findViewById(R.id.tv_summa); tv_summa.setText("" + new BigDecimal(iSumma).setScale(2, BigDecimal.ROUND_HALF_UP)); //ОБЩАЯ ЧАСТЬ

            LinearLayout ll_event = view.findViewById(R.id.ll_event);
            RelativeLayout rl_event = view.findViewById(R.id.rl_event);
            TextView tv_event = view.findViewById(R.id.tv_event);
            // The badge needs both the preference and a non-zero EVENT_ID. EVENT_COLOR must be hex
            // that Color.parseColor accepts once '#' is added, six or eight digits, or parseColor
            // throws IllegalArgumentException.
            if (SET_SHOW_EVENT && EVENT_ID != 0) {
                rl_event.setBackground(new ToolCirchleFormLegend(Color.parseColor("#" + EVENT_COLOR)));
                tv_event.setText("" + EVENT_NAME); ll_event.setVisibility(View.VISIBLE);
            } else {
                ll_event.setVisibility(View.GONE);
            }
        }
        // The int seconds are widened to long before multiplying by 1000, so the milliseconds
        // cannot overflow int; the flags ask for date, year and time in the device's locale.
        tv_datetime.setText(DateUtils.formatDateTime(context, iTimeSeconds * 1000L, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME));

        if (typeItem == getResources().getInteger(R.integer.ITEM_DOHODJ_TAXI)) {
            tv_name.setText(getString(R.string.f_taxi).toString());
            // substring(0, 1) needs a non-empty title string; the one upper-case letter is the
            // category's round label, and the same pattern repeats in each ordinary branch.
            tv_name_kat.setText(getString(R.string.f_taxi).toString().substring(0, 1).toUpperCase());

            FlowLayout fl_tags = view.findViewById(R.id.fl_tags);
            TextView tv_passazhirov = view.findViewById(R.id.tv_passazhirov);
            LinearLayout ll_address = view.findViewById(R.id.ll_address);
            TextView tv_address_a = view.findViewById(R.id.tv_address_a);
            TextView tv_address = view.findViewById(R.id.tv_address);
            TextView tv_user_comment = view.findViewById(R.id.tv_user_comment);

            // Last decimal digit of the count, taken from its string form; for -3 the string is
            // "-3" and the digit is 3. Only that digit picks the word: 0 and 5 to 9 use
            // f_his_passazhir3, 1 uses f_his_passazhir1, and 2 to 4 use f_his_passazhir2, so 22
            // gives f_his_passazhir2 and 35 gives f_his_passazhir3.
            int myOkontchanie = Integer.parseInt(("" + iPassazhirov).toString().substring(("" + iPassazhirov).toString().length() - 1));
            if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                Log.d(getString(R.string.MyLog), "myOkontchanie = " + myOkontchanie);
            }
            if (myOkontchanie == 0) {
                tv_passazhirov.setText(iPassazhirov + " " + getString(R.string.f_his_passazhir3));
            } else if (myOkontchanie == 1) {
                tv_passazhirov.setText(iPassazhirov + " " + getString(R.string.f_his_passazhir1));
            } else if (myOkontchanie > 1 && myOkontchanie <= 4) {
                tv_passazhirov.setText(iPassazhirov + " " + getString(R.string.f_his_passazhir2));
            } else {
                tv_passazhirov.setText(iPassazhirov + " " + getString(R.string.f_his_passazhir3));
            }

            // The route block hides only when both ends are empty. Otherwise each end shows its
            // text, or f_hisitem_ne_ukazan when that one end is missing, so a route with only a
            // destination still shows two lines.
            if (iMarshrutB.equals("") && iMarshrutA.equals("")) {
                ll_address.setVisibility(View.GONE);
            } else {
                ll_address.setVisibility(View.VISIBLE);

                if (!iMarshrutA.equals("")) {
                    tv_address_a.setText(iMarshrutA);
                } else {tv_address_a.setText(getString(R.string.f_hisitem_ne_ukazan));}

                if (!iMarshrutB.equals("")) {
                    tv_address.setText(iMarshrutB);
                } else {tv_address.setText(getString(R.string.f_hisitem_ne_ukazan));}
            }

            // The sum is positive when any flag is set. Only a flag equal to exactly 1 adds its
            // tag, in the fixed order luggage, food, animals, smoking as the string names read, so
            // a flag of 2 would show the area with no tag for it.
            if ( (iBagazh + iEda + iZhivotnje + iKurit) > 0){
                fl_tags.setVisibility(View.VISIBLE);
                // Clearing first means the area holds only this record's tags, whatever the
                // inflated layout put there.
                fl_tags.removeAllViews();

                if (iBagazh == 1) {
                    fl_tags.addView(new ToolTag(context).setMyTag(getString(R.string.f_bagazh).toString(), fl_tags));
                }
                if (iEda == 1) {
                    fl_tags.addView(new ToolTag(context).setMyTag(getString(R.string.f_sedoy).toString(), fl_tags));
                }
                if (iZhivotnje == 1) {
                    fl_tags.addView(new ToolTag(context).setMyTag(getString(R.string.f_sgivotnymi).toString(), fl_tags));
                }
                if (iKurit == 1) {
                    fl_tags.addView(new ToolTag(context).setMyTag(getString(R.string.f_mognokurit).toString(), fl_tags));
                }

            } else {
                fl_tags.setVisibility(View.GONE);
            }

                // A comment row is visible only for non-empty text; the same show-or-hide pattern
                // repeats for comments, documents and free text in every branch below.
                if (!iComment.equals("")) {
                    tv_user_comment.setVisibility(View.VISIBLE);
                    tv_user_comment.setText(iComment);
                } else {
                    tv_user_comment.setVisibility(View.GONE);
                }

        } else if (typeItem == getResources().getInteger(R.integer.ITEM_DOHODJ_ARENDA)) {
            tv_name.setText(getString(R.string.f_arenda).toString());
            tv_name_kat.setText(getString(R.string.f_arenda).toString().substring(0, 1).toUpperCase());

            LinearLayout ll_nomer = view.findViewById(R.id.ll_nomer);
            TextView tv_nomer = view.findViewById(R.id.tv_nomer);

            HorizontalScrollView hsv_odom = view.findViewById(R.id.hsv_odom);
            TextView tv_odom_a = view.findViewById(R.id.tv_odom_a);
            TextView tv_odom_b = view.findViewById(R.id.tv_odom_b);

            LinearLayout ll_notif = view.findViewById(R.id.ll_notif);
            ImageView iv_time = view.findViewById(R.id.iv_time);
            TextView tv_time = view.findViewById(R.id.tv_time);

            LinearLayout ll_km = view.findViewById(R.id.ll_km);
            TextView tv_km = view.findViewById(R.id.tv_km);
            TextView tv_days = view.findViewById(R.id.tv_days);

            TextView tv_doc = view.findViewById(R.id.tv_doc);
            TextView tv_user_comment = view.findViewById(R.id.tv_user_comment);

            // The number goes through ToolStringTag.codeString before display; an empty iPhone
            // hides the whole row.
            if (!iPhone.equals("")) {
                ll_nomer.setVisibility(View.VISIBLE);
                tv_nomer.setText(new ToolStringTag(context).codeString(iPhone));
            } else {
                ll_nomer.setVisibility(View.GONE);
            }

            // myDays ends as the day count used for both the countdown text and the day word;
            // myUgol stays 0 unless the date countdown below runs.
            int myDays = 0;
            float myUgol = 0;

            ll_notif.setVisibility(View.VISIBLE);

            // 0 counts as not entered. Either reading alone shows the pair, and the distance row
            // needs both, so 12000.0 and 12350.5 show a distance of 350.5 printed by
            // Double.toString.
            if (iOdometrA != 0 || iOdometrB !=0) {
                hsv_odom.setVisibility(View.VISIBLE);
                tv_odom_a.setText("" + iOdometrA);
                tv_odom_b.setText("" + iOdometrB);

                if (iOdometrA != 0 && iOdometrB !=0) {
                    ll_km.setVisibility(View.VISIBLE);
                    tv_km.setText("" + (iOdometrB - iOdometrA));
                } else {
                    ll_km.setVisibility(View.GONE);
                }

            } else {
                hsv_odom.setVisibility(View.GONE);
                ll_km.setVisibility(View.GONE);
            }

            // With both odometer readings the card shows iPeriodDay itself and leaves the ring at
            // angle 0; without them it counts down from the record time instead.
            if (iOdometrA != 0 && iOdometrB != 0) {

                myDays = iPeriodDay; tv_time.setText(new ToolStringStyleKM().setMyStringStyle(myDays, -1));

            } else {

                // Current Unix time in whole seconds, matching the int record times it is compared
                // with.
                int myte = (int) (Calendar.getInstance().getTimeInMillis() / 1000);
                // Remaining seconds are the period minus the time since the record. With
                // iPeriodDay 30 and a record ten days old, 2592000 − 864000 = 1728000, so the
                // angle is 1728000 × 360 / 2592000 = 240 and myDays is 20. Zero or negative time
                // left shows "0" and leaves both at 0.
                if (iPeriodDay * DAY_SECONDS - (myte - iTimeSeconds) > 0) {
                    if (iPeriodDay != 0) {
                        // Multiplying by 360.0F turns the product into float before the division,
                        // so the angle keeps its fraction instead of being truncated by int
                        // division.
                        myUgol = ((iPeriodDay * DAY_SECONDS - (myte - iTimeSeconds)) * 360.0F) / (iPeriodDay * DAY_SECONDS);
                        myDays = (iPeriodDay * DAY_SECONDS - (myte - iTimeSeconds)) / DAY_SECONDS;
                        if (myDays != -1) {
                            tv_time.setText(new ToolStringStyleKM().setMyStringStyle(myDays, -1));
                        } else {
                            tv_time.setText("0");
                            myDays = 0;
                        }
                    } else {
                        tv_time.setText("0");
                    }
                } else {
                    tv_time.setText("0");
                }
            }

            // Clamped to 0..360 before the ring drawable is built; the same clamp follows every
            // countdown below.
            myUgol = myUgol <= 0 ? 0 : (myUgol >= 360 ? 360 : myUgol);
            iv_time.setBackground(new ToolSegmentPro(myUgol));

            // The day-word plurals follow the same last-digit rule. 0 and 5 to 9 use f_his_day6, 1
            // uses f_his_day4, and 2 to 4 use f_his_day5; 11 to 14 always use f_his_day6.
            int myOkontchanie = Integer.parseInt(("" + myDays).toString().substring(("" + myDays).toString().length() - 1));
            if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                Log.d(getString(R.string.MyLog), "myOkontchanie = " + myOkontchanie);
            }
            if (myOkontchanie == 0 || ToolStringStyleKM.isElevenToFourteen(myDays)) {
                tv_days.setText(getString(R.string.f_his_day6));
            } else if (myOkontchanie == 1) {
                tv_days.setText(getString(R.string.f_his_day4));
            } else if (myOkontchanie > 1 && myOkontchanie <= 4) {
                tv_days.setText(getString(R.string.f_his_day5));
            } else {
                tv_days.setText(getString(R.string.f_his_day6));
            }

                // Shown only when the record has comment text; an empty string hides the view.
                if (!iComment.equals("")) {
                    tv_user_comment.setVisibility(View.VISIBLE);
                    tv_user_comment.setText(iComment);
                } else {
                    tv_user_comment.setVisibility(View.GONE);
                }

            // Document text has its own view, separate from the comment, and hides when empty.
            if (!iDoc.equals("")) {
                tv_doc.setVisibility(View.VISIBLE);
                tv_doc.setText(iDoc);
            } else {
                tv_doc.setVisibility(View.GONE);
            }

        } else if (typeItem == getResources().getInteger(R.integer.ITEM_DOHODJ_KURER)) {
            tv_name.setText(getString(R.string.f_kurer).toString());
            tv_name_kat.setText(getString(R.string.f_kurer).toString().substring(0, 1).toUpperCase());

            LinearLayout ll_phone = view.findViewById(R.id.ll_phone);
            TextView tv_phone = view.findViewById(R.id.tv_phone);
            LinearLayout ll_address = view.findViewById(R.id.ll_address);
            TextView tv_address = view.findViewById(R.id.tv_address);
            FlowLayout fl_tags = view.findViewById(R.id.fl_tags);
            TextView tv_address_a = view.findViewById(R.id.tv_address_a);
            TextView tv_user_comment = view.findViewById(R.id.tv_user_comment);

            // The number goes through ToolStringTag.codeString before display; an empty iPhone
            // hides the row.
            if (!iPhone.equals("")) {
                ll_phone.setVisibility(View.VISIBLE);
                tv_phone.setText(new ToolStringTag(context).codeString(iPhone));
            } else {
                ll_phone.setVisibility(View.GONE);
            }

            // Same route rule as the taxi card: hidden only when both ends are empty, with
            // f_hisitem_ne_ukazan in place of a missing end.
            if (iMarshrutB.equals("") && iMarshrutA.equals("")) {
                ll_address.setVisibility(View.GONE);
            } else {
                ll_address.setVisibility(View.VISIBLE);

                if (!iMarshrutA.equals("")) {
                    tv_address_a.setText(iMarshrutA);
                } else {tv_address_a.setText(getString(R.string.f_hisitem_ne_ukazan));}

                if (!iMarshrutB.equals("")) {
                    tv_address.setText(iMarshrutB);
                } else {tv_address.setText(getString(R.string.f_hisitem_ne_ukazan));}
            }

            // An empty string hides the tag area. Otherwise codes 1 to 4 each add a tag in the
            // order they appear, so a repeated code adds a repeated tag and an unknown number adds
            // nothing.
            if (iOptions.length() != 0) {
                fl_tags.setVisibility(View.VISIBLE);
                fl_tags.removeAllViews();

                // split(" ") keeps leading and inner empty pieces, so text with a double space or
                // a leading space yields an empty token.
                String[] tokenTags = iOptions.split(" ");

                    // Every token must be an integer: Integer.parseInt throws
                    // NumberFormatException on an empty or non-numeric token, and the loader's
                    // handler catches only JSONException.
                    int[] intArray = new int[tokenTags.length];
                    for (int i = 0; i < tokenTags.length; i++) {
                        intArray[i] = Integer.parseInt(tokenTags[i]);
                    }

                    // The second pass walks the parsed codes in order; the advertising and jobs
                    // branches below do the parse and the mapping in one loop instead.
                    for (int i = 0; i < intArray.length; i++) {
                        if (intArray[i] == 1) {
                            fl_tags.addView(new ToolTag(context).setMyTag(getString(R.string.f_hrupkoe).toString(), fl_tags));
                        } else if (intArray[i] == 2) {
                            fl_tags.addView(new ToolTag(context).setMyTag(getString(R.string.f_srotchnoe).toString(), fl_tags));
                        } else if (intArray[i] == 3) {
                            fl_tags.addView(new ToolTag(context).setMyTag(getString(R.string.f_doki).toString(), fl_tags));
                        } else if (intArray[i] == 4) {
                            fl_tags.addView(new ToolTag(context).setMyTag(getString(R.string.f_moneu).toString(), fl_tags));
                        }
                    }

            } else {
                fl_tags.setVisibility(View.GONE);
            }

            if (!iComment.equals("")) {
                tv_user_comment.setVisibility(View.VISIBLE);
                tv_user_comment.setText(iComment);
            } else {
                tv_user_comment.setVisibility(View.GONE);
            }


        } else if (typeItem == getResources().getInteger(R.integer.ITEM_DOHODJ_LITCHVODITEL)) {
            tv_name.setText(getString(R.string.f_lichnj_voditel).toString());
            tv_name_kat.setText(getString(R.string.f_lichnj_voditel).toString().substring(0, 1).toUpperCase());

            LinearLayout ll_nomer = view.findViewById(R.id.ll_nomer);
            TextView tv_nomer = view.findViewById(R.id.tv_nomer);

            HorizontalScrollView hsv_odom = view.findViewById(R.id.hsv_odom);
            TextView tv_odom_a = view.findViewById(R.id.tv_odom_a);
            TextView tv_odom_b = view.findViewById(R.id.tv_odom_b);

            LinearLayout ll_km = view.findViewById(R.id.ll_km);
            TextView tv_km = view.findViewById(R.id.tv_km);

            TextView tv_user_comment = view.findViewById(R.id.tv_user_comment);
            TextView tv_shef_doc = view.findViewById(R.id.tv_shef_doc);

            if (!iPhone.equals("")) {
                ll_nomer.setVisibility(View.VISIBLE);
                tv_nomer.setText(new ToolStringTag(context).codeString(iPhone));
            } else {
                ll_nomer.setVisibility(View.GONE);
            }

            // Same odometer rule as the rental card: 0 means not entered, and the distance row
            // needs both readings non-zero.
            if (iOdometrA != 0 || iOdometrB !=0) {
                hsv_odom.setVisibility(View.VISIBLE);
                tv_odom_a.setText("" + iOdometrA);
                tv_odom_b.setText("" + iOdometrB);

                if (iOdometrA != 0 && iOdometrB !=0) {
                    ll_km.setVisibility(View.VISIBLE);
                    tv_km.setText("" + (iOdometrB - iOdometrA));
                } else {
                    ll_km.setVisibility(View.GONE);
                }

            } else {
                hsv_odom.setVisibility(View.GONE);
                ll_km.setVisibility(View.GONE);
            }

            if (!iComment.equals("")) {
                tv_user_comment.setVisibility(View.VISIBLE);
                tv_user_comment.setText(iComment);
            } else {
                tv_user_comment.setVisibility(View.GONE);
            }

            // Document text goes to tv_shef_doc in this layout; an empty string hides it.
            if (!iDoc.equals("")) {
                tv_shef_doc.setVisibility(View.VISIBLE);
                tv_shef_doc.setText(iDoc);
            } else {
                tv_shef_doc.setVisibility(View.GONE);
            }

            //ITEM_DOHODJ_REKLAMA
        } else if (typeItem == getResources().getInteger(R.integer.ITEM_DOHODJ_REKLAMA)) {
            tv_name.setText(getString(R.string.f_reklama_na_auto).toString());
            tv_name_kat.setText(getString(R.string.f_reklama_na_auto).toString().substring(0, 1).toUpperCase());

            TextView tv_nakleyka = view.findViewById(R.id.tv_nakleyka);

            LinearLayout ll_notif = view.findViewById(R.id.ll_notif);
            TextView tv_time = view.findViewById(R.id.tv_time);
            ImageView iv_time = view.findViewById(R.id.iv_time);

            FlowLayout fl_tags = view.findViewById(R.id.fl_tags);
            TextView tv_days = view.findViewById(R.id.tv_days);
            TextView tv_user_comment = view.findViewById(R.id.tv_user_comment);

            // 0 shows f_nakleyka; every other value of the int read from the iType key shows
            // f_magnit.
            if (iTypeInt == 0) {
                tv_nakleyka.setText(getString(R.string.f_nakleyka));
            } else {
                tv_nakleyka.setText(getString(R.string.f_magnit));
            }

            // An empty placement string hides the tags. Otherwise each code 1 to 7 adds one tag as
            // it is parsed, and other numbers add nothing; a non-numeric token throws
            // NumberFormatException.
            if (iRaspologenie.length() != 0) {
                fl_tags.setVisibility(View.VISIBLE);
                fl_tags.removeAllViews();

                String[] tokenTags = iRaspologenie.split(" ");

                int[] intArray = new int[tokenTags.length];
                for (int i = 0; i < tokenTags.length; i++) {
                    intArray[i] = Integer.parseInt(tokenTags[i]);

                    if (intArray[i] == 1) {
                        fl_tags.addView(new ToolTag(context).setMyTag(getString(R.string.f_pr_lobstek).toString(), fl_tags));
                    } else if (intArray[i] == 2) {
                        fl_tags.addView(new ToolTag(context).setMyTag(getString(R.string.f_pr_zadneesteklo).toString(), fl_tags));
                    } else if (intArray[i] == 3) {
                        fl_tags.addView(new ToolTag(context).setMyTag(getString(R.string.f_pr_bokovoeokno).toString(), fl_tags));
                    } else if (intArray[i] == 4) {
                        fl_tags.addView(new ToolTag(context).setMyTag(getString(R.string.f_pr_dvery).toString(), fl_tags));
                    } else if (intArray[i] == 5) {
                        fl_tags.addView(new ToolTag(context).setMyTag(getString(R.string.f_pr_kopot).toString(), fl_tags));
                    } else if (intArray[i] == 6) {
                        fl_tags.addView(new ToolTag(context).setMyTag(getString(R.string.f_pr_bagazhnik).toString(), fl_tags));
                    } else if (intArray[i] == 7) {
                        fl_tags.addView(new ToolTag(context).setMyTag(getString(R.string.f_pr_krjsha).toString(), fl_tags));
                    }

                }
            } else {
                fl_tags.setVisibility(View.GONE);
            }

            int myOkontchanie;

            ll_notif.setVisibility(View.VISIBLE);

                int myDays = 0;
                float myUgol = 0;

                // In this branch myDays holds remaining seconds, not days; it is divided by
                // DAY_SECONDS for both the countdown text and the day word. With 14 days left it
                // is 1209600, and myDays2 becomes 14.
                int myte = (int) (Calendar.getInstance().getTimeInMillis() / 1000);
                if (iPeriodDay * DAY_SECONDS - (myte - iTimeSeconds) > 0) {
                    // A period of 0 makes the remaining time non-positive, so this inner guard is
                    // reached only for a non-zero period.
                    if (iPeriodDay != 0) {
                        myUgol = ((iPeriodDay * DAY_SECONDS - (myte - iTimeSeconds)) * 360.0F) / (iPeriodDay * DAY_SECONDS);
                        myDays = (iPeriodDay * DAY_SECONDS - (myte - iTimeSeconds));
                        tv_time.setText(new ToolStringStyleKM().setMyStringStyle(myDays / DAY_SECONDS, -1));

                    } else {
                        tv_time.setText("0");
                    }
                } else {
                    tv_time.setText("0");
                }

            // Whole days left; 0 when the period has run out or was 0, which picks the zero form
            // of the day word.
            int myDays2 = myDays / DAY_SECONDS;
            myOkontchanie = Integer.parseInt(("" + myDays2).toString().substring(("" + myDays2).toString().length() - 1));
            if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                Log.d(getString(R.string.MyLog), "myOkontchanie = " + myOkontchanie);
            }
            if (myOkontchanie == 0 || ToolStringStyleKM.isElevenToFourteen(myDays2)) {
                tv_days.setText(getString(R.string.f_his_day6));
            } else if (myOkontchanie == 1) {
                tv_days.setText(getString(R.string.f_his_day4));
            } else if (myOkontchanie > 1 && myOkontchanie <= 4) {
                tv_days.setText(getString(R.string.f_his_day5));
            } else {
                tv_days.setText(getString(R.string.f_his_day6));
            }

            // Clamped to 0..360 before the ring drawable is built.
            myUgol = myUgol <= 0 ? 0 : (myUgol >= 360 ? 360 : myUgol);
            iv_time.setBackground(new ToolSegmentPro(myUgol));

            if (!iComment.equals("")) {
                tv_user_comment.setVisibility(View.VISIBLE);
                tv_user_comment.setText(iComment);
            } else {
                tv_user_comment.setVisibility(View.GONE);
            }

            //ITEM_DOHODJ_GRUZ
        } else if (typeItem == getResources().getInteger(R.integer.ITEM_DOHODJ_GRUZ)) {
            tv_name.setText(getString(R.string.f_grusoperevozki).toString());
            tv_name_kat.setText(getString(R.string.f_grusoperevozki).toString().substring(0, 1).toUpperCase());

            LinearLayout ll_phone = view.findViewById(R.id.ll_phone);
            TextView tv_phone = view.findViewById(R.id.tv_phone);
            LinearLayout ll_address = view.findViewById(R.id.ll_address);
            TextView tv_address = view.findViewById(R.id.tv_address);
            FlowLayout fl_tags = view.findViewById(R.id.fl_tags);
            TextView tv_address_a = view.findViewById(R.id.tv_address_a);
            TextView tv_user_comment = view.findViewById(R.id.tv_user_comment);

            if (!iPhone.equals("")) {
                ll_phone.setVisibility(View.VISIBLE);
                tv_phone.setText(new ToolStringTag(context).codeString(iPhone));
            } else {
                ll_phone.setVisibility(View.GONE);
            }

            if (iMarshrutB.equals("") && iMarshrutA.equals("")) {
                ll_address.setVisibility(View.GONE);
            } else {
                ll_address.setVisibility(View.VISIBLE);

                if (!iMarshrutA.equals("")) {
                    tv_address_a.setText(iMarshrutA);
                } else {tv_address_a.setText(getString(R.string.f_hisitem_ne_ukazan));}

                if (!iMarshrutB.equals("")) {
                    tv_address.setText(iMarshrutB);
                } else {tv_address.setText(getString(R.string.f_hisitem_ne_ukazan));}
            }

            // Freight maps only codes 1 and 2 to tags; any other code is parsed but adds nothing.
            if (iOptions.length() != 0) {
                fl_tags.setVisibility(View.VISIBLE);
                fl_tags.removeAllViews();

                String[] tokenTags = iOptions.split(" ");

                int[] intArray = new int[tokenTags.length];
                for (int i = 0; i < tokenTags.length; i++) {
                    intArray[i] = Integer.parseInt(tokenTags[i]);
                }

                // Second pass over the parsed codes, in their original order.
                for (int i = 0; i < intArray.length; i++) {
                    if (intArray[i] == 1) {
                        fl_tags.addView(new ToolTag(context).setMyTag(getString(R.string.f_hrupkoe).toString(), fl_tags));
                    } else if (intArray[i] == 2) {
                        fl_tags.addView(new ToolTag(context).setMyTag(getString(R.string.f_srotchnoe).toString(), fl_tags));
                    }
                }
            } else {
                fl_tags.setVisibility(View.GONE);
            }

                if (!iComment.equals("")) {
                    tv_user_comment.setVisibility(View.VISIBLE);
                    tv_user_comment.setText(iComment);
                } else {
                    tv_user_comment.setVisibility(View.GONE);
                }

            //ITEM_DOHODJ_JOBS
        } else if (typeItem == getResources().getInteger(R.integer.ITEM_DOHODJ_JOBS)) {
            tv_name.setText(getString(R.string.f_jobs_for_auto).toString());
            tv_name_kat.setText(getString(R.string.f_jobs_for_auto).toString().substring(0, 1).toUpperCase());

            FlowLayout fl_tags = view.findViewById(R.id.fl_tags);
            TextView tv_user_comment = view.findViewById(R.id.tv_user_comment);
            TextView tv_user_sam_jobs = view.findViewById(R.id.tv_user_sam_jobs);

            // The tag area is always visible on the jobs card; with no codes it holds one
            // f_his_ne_ukazano tag instead of hiding.
            fl_tags.setVisibility(View.VISIBLE);

            fl_tags.removeAllViews();
            // Codes 1 to 10 each add one tag as they are parsed; other numbers add nothing, and a
            // non-numeric token throws NumberFormatException.
            if (iJobs.length() != 0){
                String[] tokenTags = iJobs.split(" ");

                int[] intArray = new int[tokenTags.length];
                for (int i = 0; i < tokenTags.length; i++) {
                    intArray[i] = Integer.parseInt(tokenTags[i]);

                    if (intArray[i] == 1) {
                        fl_tags.addView(new ToolTag(context).setMyTag(getString(R.string.f_jobs_zemrab).toString(), fl_tags));
                    } else if (intArray[i] == 2) {
                        fl_tags.addView(new ToolTag(context).setMyTag(getString(R.string.f_jobs_transrab).toString(), fl_tags));
                    } else if (intArray[i] == 3) {
                        fl_tags.addView(new ToolTag(context).setMyTag(getString(R.string.f_jobs_sneg).toString(), fl_tags));
                    } else if (intArray[i] == 4) {
                        fl_tags.addView(new ToolTag(context).setMyTag(getString(R.string.f_jobs_vjvozmus).toString(), fl_tags));
                    } else if (intArray[i] == 5) {
                        fl_tags.addView(new ToolTag(context).setMyTag(getString(R.string.f_jobs_evacuator).toString(), fl_tags));
                    } else if (intArray[i] == 6) {
                        fl_tags.addView(new ToolTag(context).setMyTag(getString(R.string.f_jobs_vjrubkalesa).toString(), fl_tags));
                    } else if (intArray[i] == 7) {
                        fl_tags.addView(new ToolTag(context).setMyTag(getString(R.string.f_jobs_prokladkadorogi).toString(), fl_tags));
                    } else if (intArray[i] == 8) {
                        fl_tags.addView(new ToolTag(context).setMyTag(getString(R.string.f_jobs_ochistkador).toString(), fl_tags));
                    } else if (intArray[i] == 9) {
                        fl_tags.addView(new ToolTag(context).setMyTag(getString(R.string.f_jobs_otkachka).toString(), fl_tags));
                    } else if (intArray[i] == 10) {
                        fl_tags.addView(new ToolTag(context).setMyTag(getString(R.string.f_jobs_stroitdorog).toString(), fl_tags));
                    }
                }
            } else {
                fl_tags.addView(new ToolTag(context).setMyTag(getString(R.string.f_his_ne_ukazano).toString(), fl_tags));
            }

                // The user's own work text has its own view, hidden when empty.
                if (!iJobsMy.equals("")) {
                    tv_user_sam_jobs.setVisibility(View.VISIBLE);
                    tv_user_sam_jobs.setText(iJobsMy);
                } else {
                    tv_user_sam_jobs.setVisibility(View.GONE);
                }

                if (!iComment.equals("")) {
                    tv_user_comment.setVisibility(View.VISIBLE);
                    tv_user_comment.setText(iComment);
                } else {
                    tv_user_comment.setVisibility(View.GONE);
                }

        } else if (typeItem == getResources().getInteger(R.integer.ITEM_DOHODJ_OTHER)){
            tv_name.setText(getString(R.string.f_protchee).toString());
            tv_name_kat.setText(getString(R.string.f_protchee).toString().substring(0, 1).toUpperCase());

            TextView tv_comment = view.findViewById(R.id.tv_comment);
            // The comment is set with no visibility check, so an empty comment leaves the view
            // showing no text.
            tv_comment.setText(iComment);

        //ITEM_RASHODJ_TOPLIVO
        } else if (typeItem == getResources().getInteger(R.integer.ITEM_RASHODJ_TOPLIVO)) {
            tv_name.setText(getString(R.string.f_toplivo).toString());
            tv_name_kat.setText(getString(R.string.f_toplivo).toString().substring(0, 1).toUpperCase());

            TextView tv_full = view.findViewById(R.id.tv_full);
            TextView tv_fuel_type = view.findViewById(R.id.tv_fuel_type);
            TextView tv_volume = view.findViewById(R.id.tv_volume);
            TextView tv_price = view.findViewById(R.id.tv_price);
            TextView tv_odom = view.findViewById(R.id.tv_odom);

            LinearLayout ll_tchay = view.findViewById(R.id.ll_tchay);
            TextView tv_tchaevye = view.findViewById(R.id.tv_tchaevye);

                TextView tv_ost_v_bake = view.findViewById(R.id.tv_ost_v_bake);

                LinearLayout ll_my_rashod = view.findViewById(R.id.ll_my_rashod);
                ImageView iv_days = view.findViewById(R.id.iv_days);
                TextView tv_rashod = view.findViewById(R.id.tv_rashod);

                LinearLayout ll_zapas_hoda = view.findViewById(R.id.ll_zapas_hoda);
                TextView tv_zapas = view.findViewById(R.id.tv_zapas);
                ImageView iv_iznos = view.findViewById(R.id.iv_iznos);

                TextView tv_azs_name = view.findViewById(R.id.tv_azs_name);
                TextView tv_azs_address = view.findViewById(R.id.tv_azs_address);
                LinearLayout ll_address = view.findViewById(R.id.ll_address);

                TextView tv_user_comment = view.findViewById(R.id.tv_user_comment);

                FlowLayout fl_tag = view.findViewById(R.id.fl_tag);

                // Both are rounded half-up to two decimals; 42.125 prints as 42.13 only when the
                // double is stored at or above that value, since BigDecimal keeps the exact binary
                // value.
                tv_volume.setText(""+new BigDecimal(iVolume).setScale(2, BigDecimal.ROUND_HALF_UP));
                tv_price.setText(""+new BigDecimal(iPrice).setScale(2, BigDecimal.ROUND_HALF_UP));

                // Exactly 1 shows F; every other value, 0 included, shows E.
                if (iFullBak == 1) {
                    tv_full.setText("F");
                } else {
                    tv_full.setText("E");
                }

                // Codes 1 to 4 each pick one label; any other value leaves the layout's own text.
                if (iFuelType == 1) {
                    tv_fuel_type.setText(getString(R.string.f_benzin).toString());
                } else if (iFuelType == 2) {
                    tv_fuel_type.setText(getString(R.string.f_diztoplivo).toString());
                } else if (iFuelType == 3) {
                    tv_fuel_type.setText(getString(R.string.f_gaz).toString());
                } else if (iFuelType == 4) {
                    tv_fuel_type.setText(getString(R.string.f_electrichestvo).toString());
                }

                // The odometer is printed by Double.toString with no rounding, so 45210 shows as
                // 45210.0.
                tv_odom.setText(""+iOdometr);

                // Exactly 0 hides the tip row; any other value shows with two decimals.
                if (iTips != 0) {
                    ll_tchay.setVisibility(View.VISIBLE);
                    tv_tchaevye.setText(""+new BigDecimal(iTips).setScale(2, BigDecimal.ROUND_HALF_UP));
                } else {
                    ll_tchay.setVisibility(View.GONE);
                }

                if (!iComment.equals("")) {
                    tv_user_comment.setVisibility(View.VISIBLE);
                    tv_user_comment.setText(iComment);
                } else {
                    tv_user_comment.setVisibility(View.GONE);
                }

                // Tank level after filling: leftover plus the volume just bought, with one
                // decimal.
                tv_ost_v_bake.setText(""+new BigDecimal(iOstVBake+iVolume).setScale(1, BigDecimal.ROUND_HALF_UP));
                // Angle is that level's share of the tank: 10 left plus 30 bought in a 50 tank
                // gives 40 × 360 / 50 = 288 degrees.
                float myUgol = (float) ((iOstVBake+iVolume) * 360 / iBakVolume);
                iv_days.setBackground(new ToolSegmentPro(myUgol));

                // The station block hides only when both name and address are empty; each present
                // value then gets its own visible line.
                if (iAddress.equals("") && iNameStation.equals("")) {
                    ll_address.setVisibility(View.GONE);
                } else {
                    ll_address.setVisibility(View.VISIBLE);

                    if (!iNameStation.equals("")) {
                        tv_azs_name.setVisibility(View.VISIBLE);
                        tv_azs_name.setText(iNameStation);
                    } else {
                        tv_azs_name.setVisibility(View.GONE);
                    }

                    if (!iAddress.equals("")) {
                        tv_azs_address.setVisibility(View.VISIBLE);
                        tv_azs_address.setText(iAddress);
                    } else {
                        tv_azs_address.setVisibility(View.GONE);
                    }

                }

                // Own consumption shows with one decimal; exactly 0 hides the row.
                if (iMyRashod != 0) {
                    ll_my_rashod.setVisibility(View.VISIBLE);
                    tv_rashod.setText(""+new BigDecimal(iMyRashod).setScale(1, BigDecimal.ROUND_HALF_UP));
                } else {
                    ll_my_rashod.setVisibility(View.GONE);
                }

                // The range text is the double truncated to int before formatting, so 412.9 is
                // passed as 412.
                if (iZapasHoda != 0) {
                    ll_zapas_hoda.setVisibility(View.VISIBLE);
                    tv_zapas.setText(new ToolStringStyleKM().setMyStringStyle((int) iZapasHoda, -1));

                    // With no average consumption the range row still shows, but no ring
                    // background is set.
                    if (middleRashod != 0) {
                        // Full-tank range is iBakVolume / middleRashod × 100, and the angle is
                        // iZapasHoda's share of it: a 50 tank at 8 per 100 gives 625, and a range
                        // of 400 gives 400 × 360 / 625 = 230.4 degrees.
                        myUgol = (float) (((iBakVolume / middleRashod) * 100) );
                        myUgol = (float) ((iZapasHoda * 360) / (myUgol));

                        iv_iznos.setBackground(new ToolSegmentPro(myUgol));

                    }
                } else {
                    ll_zapas_hoda.setVisibility(View.GONE);
                }

            // Compared with the literal text "null"; any other string, an empty one included, adds
            // one tag_text view to fl_tag.
            if (!iFuelDescript.equals("null")){
                // A plain tag_text layout is inflated here instead of a ToolTag, with fl_tag as
                // the layout parent but not attached until addView.
                View view2 = (LayoutInflater.from(context)).inflate(R.layout.tag_text, fl_tag, false);
                TextView tag_text = view2.findViewById(R.id.tv_tag_text);
                tag_text.setText(""+iFuelDescript);
                fl_tag.addView(view2);
            }

        } else if (typeItem == getResources().getInteger(R.integer.ITEM_RASHODJ_MOYKA)) {
            tv_name.setText(getString(R.string.f_moyka).toString());
            tv_name_kat.setText(getString(R.string.f_moyka).toString().substring(0, 1).toUpperCase());

            TextView tv_user_comment = view.findViewById(R.id.tv_user_comment);

            FlowLayout fl_items = view.findViewById(R.id.fl_items);

            TextView tv_servis_name = view.findViewById(R.id.tv_servis_name);
            TextView tv_addr_name = view.findViewById(R.id.tv_addr_name);
            LinearLayout ll_addr = view.findViewById(R.id.ll_addr);

            TextView tv_user_comm = view.findViewById(R.id.tv_user_comm);

                TextView tv_typs = view.findViewById(R.id.tv_typs);
                LinearLayout ll_typs = view.findViewById(R.id.ll_typs);

                // Exactly 0 hides the tip row; any other value shows with two decimals.
                if (iTips != 0) {
                    ll_typs.setVisibility(View.VISIBLE);

                    tv_typs.setText(""+new BigDecimal(iTips).setScale(2, BigDecimal.ROUND_HALF_UP));
                } else {
                    ll_typs.setVisibility(View.GONE);
                }

            // With codes present, each code 1 to 6 adds one tag as it is parsed; other numbers add
            // nothing, and a non-numeric token throws NumberFormatException.
            if (iType.length() != 0){
                fl_items.setVisibility(View.VISIBLE); fl_items.removeAllViews();

                String[] tokenTags = iType.split(" ");

                int[] intArray = new int[tokenTags.length];
                for (int i = 0; i < tokenTags.length; i++) {
                    intArray[i] = Integer.parseInt(tokenTags[i]);

                    if (intArray[i] == 1) {
                        fl_items.addView(new ToolTag(context).setMyTag(getString(R.string.f_cb_moy_vneshmoy).toString(), fl_items));
                    } else if (intArray[i] == 2) {
                        fl_items.addView(new ToolTag(context).setMyTag(getString(R.string.f_cb_moy_stekla).toString(), fl_items));
                    } else if (intArray[i] == 3) {
                        fl_items.addView(new ToolTag(context).setMyTag(getString(R.string.f_cb_moy_salon).toString(), fl_items));
                    } else if (intArray[i] == 4) {
                        fl_items.addView(new ToolTag(context).setMyTag(getString(R.string.f_cb_moy_kovriki).toString(), fl_items));
                    } else if (intArray[i] == 5) {
                        fl_items.addView(new ToolTag(context).setMyTag(getString(R.string.f_cb_moy_bagach).toString(), fl_items));
                    } else  if (intArray[i] == 6) {
                        fl_items.addView(new ToolTag(context).setMyTag(getString(R.string.f_cb_moy_motor).toString(), fl_items));
                    }

                }
            } else {
                // With no codes the tag area hides and tv_user_comment is filled here, but the
                // block below runs next and settles its final text and visibility.
                fl_items.setVisibility(View.GONE);

                tv_user_comment.setVisibility(View.VISIBLE);
                if (!iUserType.equals("")) {
                    tv_user_comment.setText(iUserType);
                } else {
                    tv_user_comment.setText(getString(R.string.f_his_ne_ukazano).toString());
                }
            }

            // Runs after the tag block and decides the final state of tv_user_comment: shown with
            // iUserType when non-empty, hidden otherwise, whatever the branch above set.
            if (!iUserType.equals("")) {
                tv_user_comment.setVisibility(View.VISIBLE);
                tv_user_comment.setText(iUserType);
            } else {
                tv_user_comment.setVisibility(View.GONE);
            }

            // The record's comment goes to a separate view, tv_user_comm, hidden when empty.
            if (!iComment.equals("")) {
                tv_user_comm.setVisibility(View.VISIBLE);
                tv_user_comm.setText(iComment);
            } else {
                tv_user_comm.setVisibility(View.GONE);
            }

            // The wash place block hides only when both name and address are empty; each present
            // value gets its own line.
            if (iName.equals("") && iAddress.equals("")) {
                ll_addr.setVisibility(View.GONE);
            } else {
                ll_addr.setVisibility(View.VISIBLE);

                if (!iName.equals("")) {
                    tv_servis_name.setVisibility(View.VISIBLE);
                    tv_servis_name.setText(iName);
                } else {
                    tv_servis_name.setVisibility(View.GONE);
                }

                if (!iAddress.equals("")) {
                    tv_addr_name.setVisibility(View.VISIBLE);
                    tv_addr_name.setText(iAddress);
                } else {
                    tv_addr_name.setVisibility(View.GONE);
                }
            }

        } else if (typeItem == getResources().getInteger(R.integer.ITEM_RASHODJ_STRAF)) {
            tv_name.setText(getString(R.string.f_shtrafj).toString());
            tv_name_kat.setText(getString(R.string.f_shtrafj).toString().substring(0, 1).toUpperCase());

            TextView tv_categoriya = view.findViewById(R.id.tv_categoriya);
            TextView tv_utotchenie = view.findViewById(R.id.tv_utotchenie);
            TextView tv_user_comment = view.findViewById(R.id.tv_user_comment);

            // The status badge is always visible on fine cards.
            rl_status.setVisibility(View.VISIBLE);

            // Exactly 1 selects status_on; every other value selects status_off.
            if (iOplata == 1) {
                rl_status.setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.zz_det_status_on));
            } else {
                rl_status.setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.zz_det_status_off));
            }

            // The clarification text shows only when non-empty.
            if (!iUserUtotchnenie.equals("")) {
                tv_utotchenie.setText(iUserUtotchnenie);
                tv_utotchenie.setVisibility(View.VISIBLE);
            } else {
                tv_utotchenie.setVisibility(View.GONE);
            }

            // The category label is looked up by position in R.array.f_kategory_names.
            String[] myCategory = getResources().getStringArray(R.array.f_kategory_names);
            // Only indices 0 to 18 are looked up, so the array needs at least 19 entries; any
            // other value shows f_his_ne_ukazano.
            if (iTypeInt >= 0 && iTypeInt < 19) {
                tv_categoriya.setText(new ToolStringTag(context).codeString(myCategory[iTypeInt].toString()));
            } else {tv_categoriya.setText(getString(R.string.f_his_ne_ukazano).toString());}

            if (!iComment.equals("")) {
                tv_user_comment.setVisibility(View.VISIBLE);
                tv_user_comment.setText(iComment);
            } else {
                tv_user_comment.setVisibility(View.GONE);
            }

        } else if (typeItem == getResources().getInteger(R.integer.ITEM_RASHODJ_SHINJ)) {
            tv_name.setText(getString(R.string.f_shinomantag).toString());
            tv_name_kat.setText(getString(R.string.f_shinomantag).toString().substring(0, 1).toUpperCase());

            FlowLayout fl_jobs = view.findViewById(R.id.fl_jobs);
            FlowLayout fl_mater = view.findViewById(R.id.fl_mater);

            ImageView iv_his_shiny_mont = view.findViewById(R.id.iv_his_shiny_mont);
            TextView tv_tome_day = view.findViewById(R.id.tv_tome_day);

            TextView tv_odom = view.findViewById(R.id.tv_odom);
            ImageView iv_shiny_type = view.findViewById(R.id.iv_shiny_type);

            CheckBox cb_hran = view.findViewById(R.id.cb_hran);
            LinearLayout ll_hran_notif = view.findViewById(R.id.ll_hran_notif);

            TextView tv_servis_name = view.findViewById(R.id.tv_servis_name);
            TextView tv_addr_name = view.findViewById(R.id.tv_addr_name);
            TextView tv_num_nar = view.findViewById(R.id.tv_num_nar);
            LinearLayout ll_addr = view.findViewById(R.id.ll_addr);

            TextView tv_user_comment = view.findViewById(R.id.tv_user_comment);
            TextView tv_day_ost = view.findViewById(R.id.tv_day_ost);
            TextView tv_my_jobs = view.findViewById(R.id.tv_my_jobs);
            TextView tv_my_det = view.findViewById(R.id.tv_my_det);

                // 0 shows the f_sun drawable; every other value shows f_snow.
                if (iTypeInt == 0){
                    iv_shiny_type.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.f_sun));
                } else {
                    iv_shiny_type.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.f_snow));
                }

                // Odometer rounded half-up to one decimal, unlike the fuel card's raw
                // Double.toString.
                tv_odom.setText(""+new BigDecimal(iOdometr).setScale(1, BigDecimal.ROUND_HALF_UP));

                // With iHranenie 0 the checkbox and countdown are unchecked and hidden, and the
                // badge keeps whatever the layout gives it.
                if (iHranenie == 0){
                    ll_hran_notif.setVisibility(View.GONE);
                    cb_hran.setChecked(false);
                    cb_hran.setVisibility(View.GONE);

                } else {
                    ll_hran_notif.setVisibility(View.VISIBLE);
                    cb_hran.setChecked(true);
                    cb_hran.setVisibility(View.VISIBLE);

                    // The badge shows only for records with iHranenie set; iNotifOn then picks its
                    // drawable.
                    rl_status.setVisibility(View.VISIBLE);

                        // 0 selects status_off; any other value selects status_on.
                        if (iNotifOn == 0) {
                            rl_status.setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.zz_det_status_off));
                        } else {
                            rl_status.setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.zz_det_status_on));
                        }

                        int myTome = 0;
                        float myUgol = 0;

                        // Current Unix time in seconds, compared with the record time
                        // iTimeSeconds.
                        int myte = (int) (Calendar.getInstance().getTimeInMillis() / 1000);

                        // iPeriodMonts is multiplied by DAY_SECONDS, so the count is taken in
                        // days: 90 with a record 30 days old leaves 60 days, and an angle of
                        // 5184000 × 360 / 7776000 = 240.
                        if (iPeriodMonts * DAY_SECONDS - (myte - iTimeSeconds) > 0) {

                            if (iPeriodMonts != 0) {
                                // 360.0F forces float arithmetic so the angle keeps its fraction.
                                myUgol = ((iPeriodMonts * DAY_SECONDS - (myte - iTimeSeconds)) * 360.0F) / (iPeriodMonts * DAY_SECONDS);
                                myTome = (iPeriodMonts * DAY_SECONDS - (myte - iTimeSeconds));

                                tv_tome_day.setText(new ToolStringStyleKM().setMyStringStyle(myTome / DAY_SECONDS, -1));
                            } else {
                                tv_tome_day.setText("0");
                            }

                        } else {
                            tv_tome_day.setText("0");
                        }

                    int myOkontchanie;
                    // myTome changes here from seconds to whole days; when the time has run out it
                    // is still 0, which picks the zero form of the day word.
                    myTome = myTome / DAY_SECONDS;
                    myOkontchanie = Integer.parseInt(("" + myTome).toString().substring(("" + myTome).toString().length() - 1));
                    if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                        Log.d(getString(R.string.MyLog), "myOkontchanie = " + myOkontchanie);
                    }
                    if (myOkontchanie == 0 || ToolStringStyleKM.isElevenToFourteen(myTome)) {
                        tv_day_ost.setText(getString(R.string.f_his_day6));
                    } else if (myOkontchanie == 1) {
                        tv_day_ost.setText(getString(R.string.f_his_day4));
                    } else if (myOkontchanie > 1 && myOkontchanie <= 4) {
                        tv_day_ost.setText(getString(R.string.f_his_day5));
                    } else {
                        tv_day_ost.setText(getString(R.string.f_his_day6));
                    }

                    // Clamped to 0..360 before the ring drawable is built.
                    myUgol = myUgol <= 0 ? 0 : (myUgol >= 360 ? 360 : myUgol);
                    iv_his_shiny_mont.setBackground(new ToolSegmentPro(myUgol));
                }

            // Codes are 1-based positions in R.array.f_list_shihi_jobs, so code 3 shows element 2.
            // Zero, negative or too-large codes add an f_his_ne_ukazano tag instead.
            if (iJobs.length() != 0){
                fl_jobs.setVisibility(View.VISIBLE); fl_jobs.removeAllViews();

                    String[] tokenTags = iJobs.split(" ");

                    int[] intArray = new int[tokenTags.length];
                    for (int i = 0; i < tokenTags.length; i++) {
                        intArray[i] = Integer.parseInt(tokenTags[i]);

                        // The string array is fetched again for every token; it does not change
                        // between iterations.
                        String[] myArray = getResources().getStringArray(R.array.f_list_shihi_jobs);

                        // The bounds check keeps the index from 0 up to length − 1, so a code
                        // equal to the array length shows the last entry.
                        if (intArray[i] >0 && intArray[i] <= myArray.length) {
                            fl_jobs.addView(new ToolTag(context).setMyTag(myArray[intArray[i]-1].toString(), fl_jobs));
                        } else {
                            fl_jobs.addView(new ToolTag(context).setMyTag(getString(R.string.f_his_ne_ukazano).toString(), fl_jobs));
                        }
                    }
            } else {
                fl_jobs.setVisibility(View.GONE);
            }

            // The literal text "null" is treated like an empty string here, hiding the row.
            if (!iMyJobs.equals("") && !iMyJobs.equals("null")) {
                tv_my_jobs.setVisibility(View.VISIBLE);
                tv_my_jobs.setText(iMyJobs);
            } else {
                tv_my_jobs.setVisibility(View.GONE);
            }

            // Same lookup as the jobs tags, against R.array.f_list_shihi_det, with
            // f_his_ne_ukazano for out-of-range codes and NumberFormatException for non-numeric
            // ones.
            if (iDet.length() != 0) {
                fl_mater.setVisibility(View.VISIBLE);
                fl_mater.removeAllViews();

                String[] tokenTags = iDet.split(" ");

                int[] intArray = new int[tokenTags.length];
                for (int i = 0; i < tokenTags.length; i++) {
                    intArray[i] = Integer.parseInt(tokenTags[i]);

                    String[] myArray = getResources().getStringArray(R.array.f_list_shihi_det);

                    // The bounds check allows codes 1 to the array length; the tag uses position
                    // code − 1.
                    if (intArray[i] >0 && intArray[i] <= myArray.length) {
                        fl_mater.addView(new ToolTag(context).setMyTag(myArray[intArray[i]-1].toString(), fl_mater));
                    } else {
                        fl_mater.addView(new ToolTag(context).setMyTag(getString(R.string.f_his_ne_ukazano).toString(), fl_mater));
                    }

                }
            } else {
                fl_mater.setVisibility(View.GONE);
            }

            if (!iMyDet.equals("") && !iMyDet.equals("null")) {
                tv_my_det.setVisibility(View.VISIBLE);
                tv_my_det.setText(iMyDet);
            } else {
                tv_my_det.setVisibility(View.GONE);
            }

            if (!iComment.equals("")) {
                tv_user_comment.setVisibility(View.VISIBLE);
                tv_user_comment.setText(iComment);
            } else {
                tv_user_comment.setVisibility(View.GONE);
            }

            // The service block hides only when name, address and work-order number are all empty;
            // each present value gets its own line.
            if (iServiceName.equals("") && iServiceAddress.equals("") && iServiceNumNaryad.equals("")) {
                ll_addr.setVisibility(View.GONE);
            } else {
                ll_addr.setVisibility(View.VISIBLE);

                if (!iServiceName.equals("")) {
                    tv_servis_name.setVisibility(View.VISIBLE);
                    tv_servis_name.setText(iServiceName);
                } else {
                    tv_servis_name.setVisibility(View.GONE);
                }

                if (!iServiceAddress.equals("")) {
                    tv_addr_name.setVisibility(View.VISIBLE);
                    tv_addr_name.setText(iServiceAddress);
                } else {
                    tv_addr_name.setVisibility(View.GONE);
                }

                if (!iServiceNumNaryad.equals("")) {
                    tv_num_nar.setVisibility(View.VISIBLE);
                    tv_num_nar.setText(iServiceNumNaryad);
                } else {
                    tv_num_nar.setVisibility(View.GONE);
                }
            }

                //ITEM_RASHODJ_TO
        } else if (typeItem == getResources().getInteger(R.integer.ITEM_RASHODJ_TO)) {
            tv_name.setText(getString(R.string.f_to).toString());
            tv_name_kat.setText(getString(R.string.f_to).toString().substring(0, 1).toUpperCase());

            FlowLayout fl_jobs = view.findViewById(R.id.fl_jobs);
            FlowLayout fl_mater = view.findViewById(R.id.fl_mater);

            LinearLayout ll_notif = view.findViewById(R.id.ll_notif);
            LinearLayout ll_notif_day = view.findViewById(R.id.ll_notif_day);

            ImageView iv_days_shinj = view.findViewById(R.id.iv_days_shinj);
            TextView tv_timeday = view.findViewById(R.id.tv_timeday); //Дней ост.
            LinearLayout ll_notif_km = view.findViewById(R.id.ll_notif_km);

            ImageView iv_odom_shinj = view.findViewById(R.id.iv_odom_shinj);
            TextView tv_odom_notif = view.findViewById(R.id.tv_odom_notif);
            TextView tv_odom = view.findViewById(R.id.tv_odom);
            TextView tv_type = view.findViewById(R.id.tv_type);

            TextView tv_servis_name = view.findViewById(R.id.tv_service_name);
            TextView tv_addr_name = view.findViewById(R.id.tv_addr_name);
            TextView tv_num_nar = view.findViewById(R.id.tv_num_nar);
            LinearLayout ll_addr = view.findViewById(R.id.ll_addr);

            TextView tv_user_comment = view.findViewById(R.id.tv_user_comment);
                    TextView tv_my_jobs = view.findViewById(R.id.tv_my_jobs);
                    TextView tv_my_det = view.findViewById(R.id.tv_my_det);

            TextView tv_my_days_ost = view.findViewById(R.id.tv_days_ost);

                // 0 shows f_rb_eto; any other value shows f_rb_to.
                if (iTypeInt == 0) {
                    tv_type.setText(getString(R.string.f_rb_eto) );
                } else {
                    tv_type.setText(getString(R.string.f_rb_to) );
                }

                    // Odometer rounded half-up to one decimal.
                    tv_odom.setText("" + new BigDecimal(iOdometr).setScale(1, BigDecimal.ROUND_HALF_UP));

                    // The badge is always visible on maintenance cards; iHranenie below picks its
                    // drawable and whether the reminder block shows.
                    rl_status.setVisibility(View.VISIBLE);

                // With iHranenie 0 the reminder block hides and the badge is status_off; otherwise
                // the badge is status_on and each reminder row depends on its own period.
                if (iHranenie == 0){

                    ll_notif.setVisibility(View.GONE);
                    rl_status.setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.zz_det_status_off));

                } else {

                    ll_notif.setVisibility(View.VISIBLE);

                    rl_status.setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.zz_det_status_on));

                    // A 0 period hides the day row; otherwise the countdown below is measured from
                    // the record time.
                    if (iPeriodMonts != 0) {
                        ll_notif_day.setVisibility(View.VISIBLE);

                        int myTome = 0;
                        float myUgol = 0;

                        int myte = (int) (Calendar.getInstance().getTimeInMillis() / 1000);
                        // Same scheme as the tyre card: iPeriodMonts counts days, so 180 with a
                        // record 60 days old leaves 120 days and an angle of 240.
                        if (iPeriodMonts * DAY_SECONDS - (myte - iTimeSeconds) > 0) {

                            myUgol = ((iPeriodMonts * DAY_SECONDS - (myte - iTimeSeconds)) * 360.0F) / (iPeriodMonts * DAY_SECONDS);
                            myTome = (iPeriodMonts * DAY_SECONDS - (myte - iTimeSeconds));
                            tv_timeday.setText(new ToolStringStyleKM().setMyStringStyle(myTome / DAY_SECONDS, -1));
                        } else {
                            tv_timeday.setText("0");
                        }

                        // Whole days left, or 0 when time has run out, which picks the zero form
                        // of the day word.
                        int myDays2 = myTome / DAY_SECONDS;
                        int myOkontchanie;
                        myOkontchanie = Integer.parseInt(("" + myDays2).toString().substring(("" + myDays2).toString().length() - 1));
                        if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                            Log.d(getString(R.string.MyLog), "myOkontchanie = " + myOkontchanie);
                        }
                        if (myOkontchanie == 0 || ToolStringStyleKM.isElevenToFourteen(myDays2)) {
                            tv_my_days_ost.setText(getString(R.string.f_his_day6));
                        } else if (myOkontchanie == 1) {
                            tv_my_days_ost.setText(getString(R.string.f_his_day4));
                        } else if (myOkontchanie > 1 && myOkontchanie <= 4) {
                            tv_my_days_ost.setText(getString(R.string.f_his_day5));
                        } else {
                            tv_my_days_ost.setText(getString(R.string.f_his_day6));
                        }

                        myUgol = myUgol <= 0 ? 0 : (myUgol >= 360 ? 360 : myUgol);
                        iv_days_shinj.setBackground(new ToolSegmentPro(myUgol));
                    } else {
                        ll_notif_day.setVisibility(View.GONE);
                    }

                    // A 0 period hides the kilometre row; the inner check below repeats the same
                    // test.
                    if (iPeriodKM != 0) {
                        ll_notif_km.setVisibility(View.VISIBLE);

                        float myTome = 0;
                        float myUgol = 0;

                        // Current odometer comes from preferences as a float, defaulting to 0.
                        float kmTo = mSettings.getFloat(getString(R.string.APP_PREFERENCES_GLOBAL_ODOMETR), 0);

                        // Remaining distance is period − (current − record reading). With 10000,
                        // 53000 and 50000 it is 10000 − 3000 = 7000, for an angle of 7000 × 360 /
                        // 10000 = 252. A stored odometer of 0 leaves more than the period, and the
                        // clamp below holds the angle at 360.
                        if (iPeriodKM - (kmTo - (float) iOdometr) > 0) {
                            if (iPeriodKM != 0) {
                                myUgol = ((iPeriodKM - (kmTo - (float) iOdometr)) * 360) / iPeriodKM;
                                myTome = iPeriodKM - (kmTo - (float) iOdometr);

                                tv_odom_notif.setText(new ToolStringStyleKM().setMyStringStyle(-1, myTome));
                            } else {
                                tv_odom_notif.setText("0");
                            }
                        } else {
                            tv_odom_notif.setText("0");
                        }

                        // Clamped to 0..360 before the ring drawable is built.
                        myUgol = myUgol <= 0 ? 0 : (myUgol >= 360 ? 360 : myUgol);
                        iv_odom_shinj.setBackground(new ToolSegmentPro(myUgol));

                    } else {
                        ll_notif_km.setVisibility(View.GONE);
                    }
                }



                    // Codes are 1-based positions in R.array.f_list_to_jobs; out-of-range codes
                    // add f_his_ne_ukazano, and a non-numeric token throws NumberFormatException.
                    if (iJobs.length() != 0){
                        fl_jobs.setVisibility(View.VISIBLE); fl_jobs.removeAllViews();
                        String[] tokenTags = iJobs.split(" ");

                        int[] intArray = new int[tokenTags.length];
                        for (int i = 0; i < tokenTags.length; i++) {
                            intArray[i] = Integer.parseInt(tokenTags[i]);

                            String[] myArray = getResources().getStringArray(R.array.f_list_to_jobs);

                            // Allows codes from 1 up to the array length; the tag text is element
                            // code − 1.
                            if (intArray[i] >0 && intArray[i] <= myArray.length) {
                                fl_jobs.addView(new ToolTag(context).setMyTag(myArray[intArray[i]-1].toString(), fl_jobs));
                            } else {
                                fl_jobs.addView(new ToolTag(context).setMyTag(getString(R.string.f_his_ne_ukazano).toString(), fl_jobs));
                            }
                        }
                    } else {
                        fl_jobs.setVisibility(View.GONE);
                    }

                if (!iMyJobs.equals("")) {
                    tv_my_jobs.setVisibility(View.VISIBLE);
                    tv_my_jobs.setText(iMyJobs);
                } else {
                    tv_my_jobs.setVisibility(View.GONE);
                }

                    // Same lookup against R.array.f_list_to_det.
                    if (iDet.length() != 0) {
                        fl_mater.setVisibility(View.VISIBLE);
                        fl_mater.removeAllViews();

                        String[] tokenTags = iDet.split(" ");

                        int[] intArray = new int[tokenTags.length];
                        for (int i = 0; i < tokenTags.length; i++) {
                            intArray[i] = Integer.parseInt(tokenTags[i]);

                            String[] myArray = getResources().getStringArray(R.array.f_list_to_det);

                            if (intArray[i] >0 && intArray[i] <= myArray.length) {
                                fl_mater.addView(new ToolTag(context).setMyTag(myArray[intArray[i]-1].toString(), fl_mater));
                            } else {
                                fl_mater.addView(new ToolTag(context).setMyTag(getString(R.string.f_his_ne_ukazano).toString(), fl_mater));
                            }

                        }
                    } else {
                        fl_mater.setVisibility(View.GONE);
                    }

                if (!iMyDet.equals("")) {
                    tv_my_det.setVisibility(View.VISIBLE);
                    tv_my_det.setText(iMyDet);
                } else {
                    tv_my_det.setVisibility(View.GONE);
                }

                if (!iComment.equals("")) {
                    tv_user_comment.setVisibility(View.VISIBLE);
                    tv_user_comment.setText(iComment);
                } else {
                    tv_user_comment.setVisibility(View.GONE);
                }

                // The service block hides only when name, address and work-order number are all
                // empty.
                if (iServiceName.equals("") && iServiceAddress.equals("") && iServiceNumNaryad.equals("")) {
                    ll_addr.setVisibility(View.GONE);
                } else {
                    ll_addr.setVisibility(View.VISIBLE);

                    if (!iServiceName.equals("")) {
                        tv_servis_name.setVisibility(View.VISIBLE);
                        tv_servis_name.setText(iServiceName);
                    } else {
                        tv_servis_name.setVisibility(View.GONE);
                    }

                    if (!iServiceAddress.equals("")) {
                        tv_addr_name.setVisibility(View.VISIBLE);
                        tv_addr_name.setText(iServiceAddress);
                    } else {
                        tv_addr_name.setVisibility(View.GONE);
                    }

                    if (!iServiceNumNaryad.equals("")) {
                        tv_num_nar.setVisibility(View.VISIBLE);
                        tv_num_nar.setText(iServiceNumNaryad);
                    } else {
                        tv_num_nar.setVisibility(View.GONE);
                    }
                }
            //ITEM_RASHODJ_REMONT
        } else if (typeItem == getResources().getInteger(R.integer.ITEM_RASHODJ_REMONT)) {
            tv_name.setText(getString(R.string.f_remont).toString());
            tv_name_kat.setText(getString(R.string.f_remont).toString().substring(0, 1).toUpperCase());

            TextView tv_categoriya = view.findViewById(R.id.tv_categoriya);
            TextView tv_jobs = view.findViewById(R.id.tv_jobs);
            TextView tv_det = view.findViewById(R.id.tv_det);
            TextView tv_odom = view.findViewById(R.id.tv_odom);

            LinearLayout ll_sum_det = view.findViewById(R.id.ll_sum_det);
            TextView tv_cena_mat = view.findViewById(R.id.tv_cena_mat);

            LinearLayout ll_addr = view.findViewById(R.id.ll_addr);
            TextView tv_servis_name = view.findViewById(R.id.tv_service_name);
            TextView tv_addr = view.findViewById(R.id.tv_addr_name);
            TextView tv_num_naryad = view.findViewById(R.id.tv_num_nar);
            TextView tv_user_comment = view.findViewById(R.id.tv_user_comment);

            TextView tv_servis_on = view.findViewById(R.id.tv_servis_on);

                // Odometer rounded half-up to one decimal.
                tv_odom.setText(""+new BigDecimal(iOdometr).setScale(1, BigDecimal.ROUND_HALF_UP));

                // Exactly 0 hides the parts cost row; any other value shows with two decimals.
                if (iSumZapTchasti != 0){
                    ll_sum_det.setVisibility(View.VISIBLE);
                    tv_cena_mat.setText(""+ new BigDecimal(iSumZapTchasti).setScale(2, BigDecimal.ROUND_HALF_UP));
                } else {
                    ll_sum_det.setVisibility(View.GONE);
                }

                // iCategory is used as the array index with no range check, so it must be a valid
                // position in R.array.f_kategory_remont.
                String[] myCategory = getResources().getStringArray(R.array.f_kategory_remont);
                tv_categoriya.setText(new ToolStringTag(context).codeString(myCategory[iCategory]));

                // 0 shows ras_rem_sam and any other value ras_rem_servis, both through
                // ToolStringTag.codeString.
                if (iServisON == 0) {
                    tv_servis_on.setText(new ToolStringTag(context).codeString(getString(R.string.ras_rem_sam)));
                } else {
                    tv_servis_on.setText(new ToolStringTag(context).codeString(getString(R.string.ras_rem_servis)));
                }

                // Parts and work texts each hide when empty.
                if (!iZapTchasti.equals("")) {
                    tv_det.setVisibility(View.VISIBLE);
                    tv_det.setText(iZapTchasti);
                } else {
                    tv_det.setVisibility(View.GONE);
                }

                if (!iRaboti.equals("")) {
                    tv_jobs.setVisibility(View.VISIBLE);
                    tv_jobs.setText(iRaboti);
                } else {
                    tv_jobs.setVisibility(View.GONE);
                }

                if (!iComment.equals("")) {
                    tv_user_comment.setVisibility(View.VISIBLE);
                    tv_user_comment.setText(iComment);
                } else {
                    tv_user_comment.setVisibility(View.GONE);
                }

                // The service block hides only when name, address and work-order number are all
                // empty.
                if (iServiceName.equals("") && iServiceAddress.equals("") && iServiceNumNaryad.equals("")) {
                    ll_addr.setVisibility(View.GONE);
                } else {
                    ll_addr.setVisibility(View.VISIBLE);

                    if (!iServiceName.equals("")) {
                        tv_servis_name.setVisibility(View.VISIBLE);
                        tv_servis_name.setText(iServiceName);
                    } else {
                        tv_servis_name.setVisibility(View.GONE);
                    }

                    if (!iServiceAddress.equals("")) {
                        tv_addr.setVisibility(View.VISIBLE);
                        tv_addr.setText(iServiceAddress);
                    } else {
                        tv_addr.setVisibility(View.GONE);
                    }

                    if (!iServiceNumNaryad.equals("")) {
                        tv_num_naryad.setVisibility(View.VISIBLE);
                        tv_num_naryad.setText(iServiceNumNaryad);
                    } else {
                        tv_num_naryad.setVisibility(View.GONE);
                    }
                }

                //ITEM_RASHODJ_STOYANKA
        } else if (typeItem == getResources().getInteger(R.integer.ITEM_RASHODJ_STOYANKA)) {
            tv_name.setText(getString(R.string.f_stoyanka).toString());
            tv_name_kat.setText(getString(R.string.f_stoyanka).toString().substring(0, 1).toUpperCase());

            TextView tv_type = view.findViewById(R.id.tv_type);
            TextView tv_day = view.findViewById(R.id.tv_day);

            LinearLayout ll_addr = view.findViewById(R.id.ll_addr);
            TextView tv_servis_name = view.findViewById(R.id.tv_service_name);
            TextView tv_addr = view.findViewById(R.id.tv_addr_name);
            TextView tv_user_comment = view.findViewById(R.id.tv_user_comment);

                // 0 shows f_parkovka; any other value shows f_stoyan.
                if (iTypePar == 0) {
                    tv_type.setText(getString(R.string.f_parkovka));
                } else {
                    tv_type.setText(getString(R.string.f_stoyan));
                }

                // The same plural rule, 11 to 14 included, is applied to iColTime. It selects day
                // or hour forms depending on iTypeTime.
                int myOkontchanie = Integer.parseInt(("" + iColTime).toString().substring(("" + iColTime).toString().length() - 1));
                // The count and its word are joined into one string, e.g. 3 with iTypeTime 1
                // becomes "3" followed by a space and f_his_day2.
                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                    Log.d(getString(R.string.MyLog), "myOkontchanie = " + myOkontchanie);
                }
                if (iTypeTime == 1){ //дни
                    if (myOkontchanie == 0 || ToolStringStyleKM.isElevenToFourteen(iColTime)) {tv_day.setText(iColTime + " " + getString(R.string.f_his_day3));
                    } else if(myOkontchanie == 1){
                        tv_day.setText(iColTime + " " + getString(R.string.f_his_day1));
                    } else if(myOkontchanie > 1 && myOkontchanie <= 4){
                        tv_day.setText(iColTime + " "+getString(R.string.f_his_day2));
                    } else {
                        tv_day.setText(iColTime + " "+getString(R.string.f_his_day3));
                    }
                } else { //часы
                    if (myOkontchanie == 0 || ToolStringStyleKM.isElevenToFourteen(iColTime)) {tv_day.setText(iColTime + " " + getString(R.string.f_his_hour3));
                    } else if(myOkontchanie == 1){
                        tv_day.setText(iColTime + " " + getString(R.string.f_his_hour1));
                    } else if(myOkontchanie > 1 && myOkontchanie <= 4){
                        tv_day.setText(iColTime + " "+getString(R.string.f_his_hour2));
                    } else {
                        tv_day.setText(iColTime + " "+getString(R.string.f_his_hour3));
                    }
                }

                if (!iComment.equals("")) {
                    tv_user_comment.setVisibility(View.VISIBLE);
                    tv_user_comment.setText(iComment);
                } else {
                    tv_user_comment.setVisibility(View.GONE);
                }

                // The place block hides only when both name and address are empty.
                if (iName.equals("") && iAddress.equals("")) {
                    ll_addr.setVisibility(View.GONE);
                } else {
                    ll_addr.setVisibility(View.VISIBLE);

                    if (!iName.equals("")) {
                        tv_servis_name.setVisibility(View.VISIBLE);
                        tv_servis_name.setText(iName);
                    } else {
                        tv_servis_name.setVisibility(View.GONE);
                    }

                    if (!iAddress.equals("")) {
                        tv_addr.setVisibility(View.VISIBLE);
                        tv_addr.setText(iAddress);
                    } else {
                        tv_addr.setVisibility(View.GONE);
                    }

                }

                //ITEM_RASHODJ_STRAHOVKA
        } else if (typeItem == getResources().getInteger(R.integer.ITEM_RASHODJ_STRAHOVKA)) {
            tv_name.setText(getString(R.string.f_strahovha).toString());
            tv_name_kat.setText(getString(R.string.f_strahovha).toString().substring(0, 1).toUpperCase());

            TextView tv_type = view.findViewById(R.id.tv_type);

            LinearLayout ll_notif = view.findViewById(R.id.ll_notif);
            ImageView iv_notif_day = view.findViewById(R.id.iv_notif_day);
            TextView tv_notif_day = view.findViewById(R.id.tv_notif_day);

            TextView tv_odom = view.findViewById(R.id.tv_odom);

            LinearLayout ll_addr = view.findViewById(R.id.ll_addr);
            TextView tv_addr = view.findViewById(R.id.tv_addr_name);
            TextView tv_servis_name = view.findViewById(R.id.tv_service_name);
            TextView tv_user_comment = view.findViewById(R.id.tv_user_comment);

            TextView tv_ost_day = view.findViewById(R.id.tv_ost_day);

                // Odometer rounded half-up to one decimal.
                tv_odom.setText(""+new BigDecimal(iOdometr).setScale(1, BigDecimal.ROUND_HALF_UP));

                // 1 and 2 pick fixed labels; any other value shows the user's own type text, or
                // f_his_ne_ukazano when that is empty.
                if (iTypeInt == 1) {
                    tv_type.setText(new ToolStringTag(context).codeString(getString(R.string.f_osago)));
                } else if (iTypeInt == 2) {
                    tv_type.setText(new ToolStringTag(context).codeString(getString(R.string.f_casco)));
                } else {
                    if (!iMyType.equals("")){
                        tv_type.setText(new ToolStringTag(context).codeString(iMyType));
                    } else {tv_type.setText(getString(R.string.f_his_ne_ukazano).toString());}
                }

                // The countdown shows only when iNotif is exactly 1; its length is iPeriodMonts,
                // which the loader fills from the iNotifMont key.
                if (iNotif == 1) {
                    ll_notif.setVisibility(View.VISIBLE);

                        int myTome = 0;
                        float myUgol = 0;
                        int myte = (int) (Calendar.getInstance().getTimeInMillis() / 1000);
                        // Remaining seconds are the period in days times DAY_SECONDS minus the
                        // time since the record; 365 with a record 65 days old leaves 300 days.
                        if (iPeriodMonts * DAY_SECONDS - (myte - iTimeSeconds) > 0) {
                            if (iPeriodMonts != 0) {
                                myUgol = ((iPeriodMonts * DAY_SECONDS - (myte - iTimeSeconds)) * 360.0F) / (iPeriodMonts * DAY_SECONDS);
                                myTome = (iPeriodMonts * DAY_SECONDS - (myte - iTimeSeconds));
                                tv_notif_day.setText(new ToolStringStyleKM().setMyStringStyle(myTome / DAY_SECONDS, -1));
                            } else {
                                tv_notif_day.setText("0");
                            }
                        } else {
                            tv_notif_day.setText("0");
                        }

                        // Whole days left, or 0 when time has run out; the day word comes from the
                        // last digit of this number.
                        int myDays2 = myTome / DAY_SECONDS;
                        int myOkontchanie;
                        myOkontchanie = Integer.parseInt(("" + myDays2).toString().substring(("" + myDays2).toString().length() - 1));
                        if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                            Log.d(getString(R.string.MyLog), "myOkontchanie = " + myOkontchanie);
                        }
                        if (myOkontchanie == 0) {
                            tv_ost_day.setText(getString(R.string.f_his_day6));
                        } else if (myOkontchanie == 1) {
                            tv_ost_day.setText(getString(R.string.f_his_day4));
                        } else if (myOkontchanie > 1 && myOkontchanie <= 4) {
                            tv_ost_day.setText(getString(R.string.f_his_day5));
                        } else {
                            tv_ost_day.setText(getString(R.string.f_his_day6));
                        }

                    // Clamped to 0..360 before the ring drawable is built.
                    myUgol = myUgol <= 0 ? 0 : (myUgol >= 360 ? 360 : myUgol);
                    iv_notif_day.setBackground(new ToolSegmentPro(myUgol));

                } else {ll_notif.setVisibility(View.GONE);}

                if (!iComment.equals("")) {
                    tv_user_comment.setVisibility(View.VISIBLE);
                    tv_user_comment.setText(iComment);
                } else {
                    tv_user_comment.setVisibility(View.GONE);
                }

                // The place block hides only when both name and address are empty.
                if (iName.equals("") && iAddress.equals("")) {
                    ll_addr.setVisibility(View.GONE);
                } else {
                    ll_addr.setVisibility(View.VISIBLE);

                    if (!iName.equals("")) {
                        tv_servis_name.setVisibility(View.VISIBLE);
                        tv_servis_name.setText(iName);
                    } else {
                        tv_servis_name.setVisibility(View.GONE);
                    }

                    if (!iAddress.equals("")) {
                        tv_addr.setVisibility(View.VISIBLE);
                        tv_addr.setText(iAddress);
                    } else {
                        tv_addr.setVisibility(View.GONE);
                    }

                }

                //ITEM_RASHODJ_DIAGNOSTIC
        } else if (typeItem == getResources().getInteger(R.integer.ITEM_RASHODJ_DIAGNOSTIC)) {
            tv_name.setText(getString(R.string.f_diagnostika).toString());
            tv_name_kat.setText(getString(R.string.f_diagnostika).toString().substring(0, 1).toUpperCase());

            LinearLayout ll_notif = view.findViewById(R.id.ll_notif);
            LinearLayout ll_notif_day = view.findViewById(R.id.ll_notif_day);
            ImageView iv_days_diagnos = view.findViewById(R.id.iv_days_diagnos);
            TextView tv_time = view.findViewById(R.id.tv_time);
            LinearLayout ll_notif_km = view.findViewById(R.id.ll_notif_km);
            ImageView iv_odom_diagnos = view.findViewById(R.id.iv_odom_diagnos);
            TextView tv_km = view.findViewById(R.id.tv_km);
            TextView tv_odom = view.findViewById(R.id.tv_odom);
            FlowLayout fl_tags = view.findViewById(R.id.fl_tags);
            LinearLayout ll_addr = view.findViewById(R.id.ll_addr);
            TextView tv_servis_name = view.findViewById(R.id.tv_service_name);
            TextView tv_addr = view.findViewById(R.id.tv_addr_name);
            TextView tv_num_naryad = view.findViewById(R.id.tv_num_nar);
            TextView tv_user_comment = view.findViewById(R.id.tv_user_comment);

            TextView tv_day_ost = view.findViewById(R.id.tv_day_ost);

            TextView tv_user_type = view.findViewById(R.id.tv_user_type);

                // Odometer rounded half-up to one decimal.
                tv_odom.setText(""+new BigDecimal(iOdometr).setScale(1, BigDecimal.ROUND_HALF_UP));

                // Codes are 1-based positions in R.array.f_list_diagnostic; out-of-range codes add
                // nothing, and a non-numeric token throws NumberFormatException.
                if (iType.length() != 0) {
                    fl_tags.setVisibility(View.VISIBLE); fl_tags.removeAllViews();
                    String[] tokenTags = iType.split(" ");

                    int[] intArray = new int[tokenTags.length];
                    for (int i = 0; i < tokenTags.length; i++) {
                        intArray[i] = Integer.parseInt(tokenTags[i]);

                        String[] myArray = getResources().getStringArray(R.array.f_list_diagnostic);

                        // Allows codes from 1 up to the array length; the tag is element code − 1.
                        if (intArray[i] >0 && intArray[i] <= myArray.length) {
                            fl_tags.addView(new ToolTag(context).setMyTag(myArray[intArray[i]-1].toString(), fl_tags));
                        }

                    }
                } else {
                    // With no codes the area still becomes visible, holding whatever the inflated
                    // layout contains.
                    fl_tags.setVisibility(View.VISIBLE);

                }

                // The user's own diagnostic type text shows only when non-empty.
                if (!iMyType.equals("")) {
                    tv_user_type.setText(iMyType);
                    tv_user_type.setVisibility(View.VISIBLE);
                } else {
                    tv_user_type.setVisibility(View.GONE);
                }

                // iNotif 0 hides the whole reminder block; any other value shows it, and the day
                // and kilometre rows then depend on their own periods being non-zero.
                if (iNotif == 0){
                    ll_notif.setVisibility(View.GONE);
                } else {

                    ll_notif.setVisibility(View.VISIBLE);

                        // The day row uses iNotifDays, counted from the record time.
                        if (iNotifDays != 0) {
                            ll_notif_day.setVisibility(View.VISIBLE);

                            int myTome = 0;
                            float myUgol = 0;

                            int myte = (int) (Calendar.getInstance().getTimeInMillis() / 1000);
                            // With 30 days and a record 12 days old, 2592000 − 1036800 = 1555200
                            // seconds remain: 18 days and an angle of 216.
                            if (iNotifDays * DAY_SECONDS - (myte - iTimeSeconds) > 0) {
                                if (iNotifDays != 0) {
                                    myUgol = ((iNotifDays * DAY_SECONDS - (myte - iTimeSeconds)) * 360.0F) / (iNotifDays * DAY_SECONDS);
                                    myTome = (iNotifDays * DAY_SECONDS - (myte - iTimeSeconds));
                                    tv_time.setText(new ToolStringStyleKM().setMyStringStyle(myTome / DAY_SECONDS, -1));
                                } else {
                                    tv_time.setText("0");
                                }
                            } else {
                                tv_time.setText("0");
                            }
                            // Whole days left, or 0 when time has run out.
                            int myDays2 = myTome / DAY_SECONDS;
                            int myOkontchanie;
                            myOkontchanie = Integer.parseInt(("" + myDays2).toString().substring(("" + myDays2).toString().length() - 1));
                            if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                Log.d(getString(R.string.MyLog), "myOkontchanie = " + myOkontchanie);
                            }
                            if (myOkontchanie == 0) {
                                tv_day_ost.setText(""+getString(R.string.f_his_day6));
                            } else if (myOkontchanie == 1) {
                                tv_day_ost.setText(""+getString(R.string.f_his_day4));
                            } else if (myOkontchanie > 1 && myOkontchanie <= 4) {
                                tv_day_ost.setText(""+getString(R.string.f_his_day5));
                            } else {
                                tv_day_ost.setText(""+getString(R.string.f_his_day6));
                            }

                            myUgol = myUgol <= 0 ? 0 : (myUgol >= 360 ? 360 : myUgol);
                            iv_days_diagnos.setBackground(new ToolSegmentPro(myUgol));
                        } else {
                            ll_notif_day.setVisibility(View.GONE);
                        }


                        // The kilometre row uses iNotifKm and the stored global odometer.
                        if (iNotifKm != 0) {
                            ll_notif_km.setVisibility(View.VISIBLE);

                            float myTome = 0;
                            float myUgol = 0;

                            // Current odometer from preferences, defaulting to 0.
                            float kmTo = mSettings.getFloat(getString(R.string.APP_PREFERENCES_GLOBAL_ODOMETR), 0);
                            // Remaining distance is period − (current − record reading); 15000
                            // with readings 40000 and 46000 leaves 9000, for an angle of 216.
                            if (iNotifKm - (kmTo - (float) iOdometr) > 0) {
                                if (iNotifKm != 0) {
                                    myUgol = ((iNotifKm - (kmTo - (float) iOdometr)) * 360) / iNotifKm;
                                    myTome = iNotifKm - (kmTo - (float) iOdometr);

                                    tv_km.setText(new ToolStringStyleKM().setMyStringStyle(-1, myTome));
                                } else {
                                    tv_km.setText("0");
                                }
                            } else {
                                tv_km.setText("0");
                            }

                            myUgol = myUgol <= 0 ? 0 : (myUgol >= 360 ? 360 : myUgol);
                            iv_odom_diagnos.setBackground(new ToolSegmentPro(myUgol));


                        } else {
                            ll_notif_km.setVisibility(View.GONE);
                        }
                }

                if (!iComment.equals("")) {
                    tv_user_comment.setVisibility(View.VISIBLE);
                    tv_user_comment.setText(iComment);
                } else {
                    tv_user_comment.setVisibility(View.GONE);
                }

                // This card's work-order number comes from iNumNaryad, not iServiceNumNaryad; the
                // block hides only when all three values are empty.
                if (iName.equals("") && iAddress.equals("") && iNumNaryad.equals("")) {
                    ll_addr.setVisibility(View.GONE);
                } else {
                    ll_addr.setVisibility(View.VISIBLE);

                    if (!iName.equals("")) {
                        tv_servis_name.setVisibility(View.VISIBLE);
                        tv_servis_name.setText(iName);
                    } else {
                        tv_servis_name.setVisibility(View.GONE);
                    }

                    if (!iAddress.equals("")) {
                        tv_addr.setVisibility(View.VISIBLE);
                        tv_addr.setText(iAddress);
                    } else {
                        tv_addr.setVisibility(View.GONE);
                    }

                    if (!iNumNaryad.equals("")) {
                        tv_num_naryad.setVisibility(View.VISIBLE);
                        tv_num_naryad.setText(iNumNaryad);
                    } else {
                        tv_num_naryad.setVisibility(View.GONE);
                    }
                }

                //ITEM_RASHODJ_PLATDOROGA
        } else if (typeItem == getResources().getInteger(R.integer.ITEM_RASHODJ_PLATDOROGA)) {
            tv_name.setText(getString(R.string.f_plat_doroga).toString());
            tv_name_kat.setText(getString(R.string.f_plat_doroga).toString().substring(0, 1).toUpperCase());

            TextView tv_trassa = view.findViewById(R.id.tv_trassa);
            LinearLayout ll_transponder = view.findViewById(R.id.ll_transponder);
            TextView tv_user_comment = view.findViewById(R.id.tv_user_comment);

                //0 - нет, 1 - да
                if (iTransponder == 1) {
                    ll_transponder.setVisibility(View.VISIBLE); } else {
                    ll_transponder.setVisibility(View.GONE);
                }

                // The road name goes through ToolStringTag.codeString with no emptiness check.
                tv_trassa.setText(new ToolStringTag(context).codeString(iTrassa));

                // The comment shows only when non-empty.
                if (!iComment.equals("")) {
                    tv_user_comment.setVisibility(View.VISIBLE);
                    tv_user_comment.setText(iComment);
                } else {
                    tv_user_comment.setVisibility(View.GONE);
                }

        }  else if (typeItem == getResources().getInteger(R.integer.ITEM_RASHODJ_LISING)) {
            tv_name.setText(getString(R.string.lising_credit).toString());
            tv_name_kat.setText(getString(R.string.lising_credit).toString().substring(0, 1).toUpperCase());

            TextView tv_lising = view.findViewById(R.id.tv_lising);
            TextView tv_odom = view.findViewById(R.id.tv_odom);

            LinearLayout ll_text = view.findViewById(R.id.ll_text);
            LinearLayout ll_addr = view.findViewById(R.id.ll_addr);

            TextView tv_addr_name = view.findViewById(R.id.tv_addr_name);
            TextView tv_user_comment = view.findViewById(R.id.tv_user_comment);

            LinearLayout ll_notif = view.findViewById(R.id.ll_notif);
            ImageView iv_test_nalog = view.findViewById(R.id.iv_test_nalog);
            TextView tv_notif_day = view.findViewById(R.id.tv_notif_day);

            TextView tv_day_ost = view.findViewById(R.id.tv_day_ost);
            TextView tv_servis_name = view.findViewById(R.id.tv_service_name);

                // Odometer rounded half-up to one decimal.
                tv_odom.setText(""+new BigDecimal(iOdometr).setScale(1, BigDecimal.ROUND_HALF_UP));

                // 0 shows f_lising and 1 shows f_credit; any other value leaves the layout's text.
                if (iTypeInt == 0) {
                    tv_lising.setText(new ToolStringTag(context).codeString(getString(R.string.f_lising)));
                } else if(iTypeInt == 1) {
                    tv_lising.setText(new ToolStringTag(context).codeString(getString(R.string.f_credit)));
                }

                // The countdown shows only when iNotif is exactly 1; its length is iNotifDay in
                // days.
                if (iNotif == 1) {
                    ll_notif.setVisibility(View.VISIBLE);

                        int myTome = 0;
                        float myUgol = 0;
                        int myte = (int) (Calendar.getInstance().getTimeInMillis() / 1000);
                        // With 30 days and a record 20 days old, 864000 seconds remain: 10 days
                        // and an angle of 120.
                        if (iNotifDay * DAY_SECONDS - (myte - iTimeSeconds) > 0) {
                            if (iNotifDay != 0) {
                                myUgol = ((iNotifDay * DAY_SECONDS - (myte - iTimeSeconds)) * 360.0F) / (iNotifDay * DAY_SECONDS);
                                myTome = (iNotifDay * DAY_SECONDS - (myte - iTimeSeconds));
                                tv_notif_day.setText(new ToolStringStyleKM().setMyStringStyle(myTome / DAY_SECONDS, -1));
                            } else {
                                tv_notif_day.setText("0");
                            }
                        } else {
                            tv_notif_day.setText("0");
                        }

                        int myDays2 = myTome / DAY_SECONDS;
                        int myOkontchanie;
                        myOkontchanie = Integer.parseInt(("" + myDays2).toString().substring(("" + myDays2).toString().length() - 1));
                        if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                            Log.d(getString(R.string.MyLog), "myOkontchanie = " + myOkontchanie);
                        }
                        if (myOkontchanie == 0) {
                            tv_day_ost.setText(getString(R.string.f_his_day6));
                        } else if (myOkontchanie == 1) {
                            tv_day_ost.setText(getString(R.string.f_his_day4));
                        } else if (myOkontchanie > 1 && myOkontchanie <= 4) {
                            tv_day_ost.setText(getString(R.string.f_his_day5));
                        } else {
                            tv_day_ost.setText(getString(R.string.f_his_day6));
                        }

                        myUgol = myUgol <= 0 ? 0 : (myUgol >= 360 ? 360 : myUgol);
                    iv_test_nalog.setBackground(new ToolSegmentPro(myUgol));

                } else {ll_notif.setVisibility(View.GONE);}

                // Leasing reads iComments, which the loader fills from the iComments key.
                if (!iComments.equals("")) {
                    tv_user_comment.setVisibility(View.VISIBLE);
                    tv_user_comment.setText(iComments);
                } else {
                    tv_user_comment.setVisibility(View.GONE);
                }

                // The block hides only when both address and name are empty.
                if (iAddress.equals("") && iName.equals("")) {
                    ll_addr.setVisibility(View.GONE);
                } else {
                    ll_addr.setVisibility(View.VISIBLE);

                    if (!iAddress.equals("")) {
                        tv_addr_name.setVisibility(View.VISIBLE);
                        tv_addr_name.setText(iAddress);
                    } else {
                        tv_addr_name.setVisibility(View.GONE);
                    }

                    if (!iName.equals("")) {
                        tv_servis_name.setVisibility(View.VISIBLE);
                        tv_servis_name.setText(iName);
                    } else {
                        tv_servis_name.setVisibility(View.GONE);
                    }
                }

            //ITEM_RASHODJ_NALOG
            } else if (typeItem == getResources().getInteger(R.integer.ITEM_RASHODJ_NALOG)) {
                tv_name.setText(getString(R.string.f_nalog).toString());
                tv_name_kat.setText(getString(R.string.f_nalog).toString().substring(0, 1).toUpperCase());

                TextView tv_nalog_name = view.findViewById(R.id.tv_nalog_name);

                LinearLayout ll_notif = view.findViewById(R.id.ll_notif);
                ImageView iv_test_nalog = view.findViewById(R.id.iv_test_nalog);
                TextView tv_notif_day = view.findViewById(R.id.tv_notif_day);

                TextView tv_odom = view.findViewById(R.id.tv_odom);
                LinearLayout ll_addr = view.findViewById(R.id.ll_addr);
                TextView tv_servis_name = view.findViewById(R.id.tv_service_name);
                TextView tv_addr_name = view.findViewById(R.id.tv_addr_name);

                TextView tv_user_comment = view.findViewById(R.id.tv_user_comment);
                TextView tv_day_ost = view.findViewById(R.id.tv_day_ost);

                tv_odom.setText(""+new BigDecimal(iOdometr).setScale(1, BigDecimal.ROUND_HALF_UP));

                // The tax name goes through ToolStringTag.codeString with no emptiness check.
                tv_nalog_name.setText(new ToolStringTag(context).codeString(iNalogName));

                // The countdown shows only when iNotif is exactly 1; the loader fills iPeriodMonts
                // from the iNotifMont key.
                if (iNotif == 1) {
                    ll_notif.setVisibility(View.VISIBLE);

                        int myTome = 0;
                        float myUgol = 0;
                        int myte = (int) (Calendar.getInstance().getTimeInMillis() / 1000);
                        // Same arithmetic as insurance: the period in days times DAY_SECONDS,
                        // minus the time since the record.
                        if (iPeriodMonts * DAY_SECONDS - (myte - iTimeSeconds) > 0) {
                            if (iPeriodMonts != 0) {
                                myUgol = ((iPeriodMonts * DAY_SECONDS - (myte - iTimeSeconds)) * 360.0F) / (iPeriodMonts * DAY_SECONDS);
                                myTome = (iPeriodMonts * DAY_SECONDS - (myte - iTimeSeconds));
                                tv_notif_day.setText(new ToolStringStyleKM().setMyStringStyle(myTome / DAY_SECONDS, -1));
                            } else {
                                tv_notif_day.setText("0");
                            }
                        } else {
                            tv_notif_day.setText("0");
                        }

                        int myDays2 = myTome / DAY_SECONDS;
                        int myOkontchanie;
                        myOkontchanie = Integer.parseInt(("" + myDays2).toString().substring(("" + myDays2).toString().length() - 1));
                        if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                            Log.d(getString(R.string.MyLog), "myOkontchanie = " + myOkontchanie);
                        }
                        if (myOkontchanie == 0) {
                            tv_day_ost.setText(getString(R.string.f_his_day6));
                        } else if (myOkontchanie == 1) {
                            tv_day_ost.setText(getString(R.string.f_his_day4));
                        } else if (myOkontchanie > 1 && myOkontchanie <= 4) {
                            tv_day_ost.setText(getString(R.string.f_his_day5));
                        } else {
                            tv_day_ost.setText(getString(R.string.f_his_day6));
                        }

                    myUgol = myUgol <= 0 ? 0 : (myUgol >= 360 ? 360 : myUgol);
                    iv_test_nalog.setBackground(new ToolSegmentPro(myUgol));

                } else {ll_notif.setVisibility(View.GONE);}

                // Tax reads iComments, filled from the iComments key.
                if (!iComments.equals("")) {
                    tv_user_comment.setVisibility(View.VISIBLE);
                    tv_user_comment.setText(iComments);
                } else {
                    tv_user_comment.setVisibility(View.GONE);
                }

                if (iName.equals("") && iAddress.equals("")) {
                    ll_addr.setVisibility(View.GONE);
                } else {
                    ll_addr.setVisibility(View.VISIBLE);

                    if (!iName.equals("")) {
                        tv_servis_name.setVisibility(View.VISIBLE);
                        tv_servis_name.setText(iName);
                    } else {
                        tv_servis_name.setVisibility(View.GONE);
                    }

                    if (!iAddress.equals("")) {
                        tv_addr_name.setVisibility(View.VISIBLE);
                        tv_addr_name.setText(iAddress);
                    } else {
                        tv_addr_name.setVisibility(View.GONE);
                    }
                }

            } else if (typeItem == getResources().getInteger(R.integer.ITEM_RASHODJ_OTHER)) {
                tv_name.setText(getString(R.string.f_other).toString());
                tv_name_kat.setText(getString(R.string.f_other).toString().substring(0, 1).toUpperCase());

                TextView tv_user_comment = view.findViewById(R.id.tv_user_comment);
                FlowLayout fl_tags = view.findViewById(R.id.fl_tags);
                TextView tv_user_v = view.findViewById(R.id.tv_user_v);

                // Codes are 1-based positions in R.array.f_list_other; out-of-range codes add
                // nothing, and a non-numeric token throws NumberFormatException.
                if (iType.length() != 0) {
                    fl_tags.setVisibility(View.VISIBLE);
                    fl_tags.removeAllViews();
                    String[] tokenTags = iType.split(" ");

                    int[] intArray = new int[tokenTags.length];
                    for (int i = 0; i < tokenTags.length; i++) {
                        intArray[i] = Integer.parseInt(tokenTags[i]);

                        String[] myArray = getResources().getStringArray(R.array.f_list_other);

                        // Allows codes from 1 up to the array length; the tag is element code − 1.
                        if (intArray[i] >0 && intArray[i] <= myArray.length) {
                            fl_tags.addView(new ToolTag(context).setMyTag(myArray[intArray[i]-1].toString(), fl_tags));
                        }
                    }
                } else {
                    // With no codes the tag area hides completely.
                    fl_tags.setVisibility(View.GONE);
                }

                    // The user's own type text shows only when non-empty.
                    if (!iMyType.equals("")) {
                        tv_user_v.setText(iMyType);
                        tv_user_v.setVisibility(View.VISIBLE);
                    } else {
                        tv_user_v.setVisibility(View.GONE);
                    }

                    // This card shows iComments, which the loader fills from the iComment key for
                    // this category.
                    if (!iComments.equals("")) {
                        tv_user_comment.setVisibility(View.VISIBLE);
                        tv_user_comment.setText(iComments);
                    } else {
                        tv_user_comment.setVisibility(View.GONE);
                    }


            } else if (typeItem == 901){
                // Plan card, code 901. Its record time is date_add, so the countdown runs from
                // creation to planDbdate_to.
                TextView tv_descript = view.findViewById(R.id.tv_descript);
                FlowLayout fl_items = view.findViewById(R.id.fl_items);
                LinearLayout ll_time = view.findViewById(R.id.ll_time);

                    TextView tv_date_to = view.findViewById(R.id.tv_date_to);

                LinearLayout ll_notif = view.findViewById(R.id.ll_notif);
                ImageView iv_plan_ost = view.findViewById(R.id.iv_plan_ost);
                TextView tv_notif_day = view.findViewById(R.id.tv_notif_day);
                TextView tv_day_ost = view.findViewById(R.id.tv_day_ost);

                // planDbname must be non-empty, or substring(0, 1) throws
                // StringIndexOutOfBoundsException; here the letter is not upper-cased.
                tv_name.setText(planDbname); tv_name_kat.setText(planDbname.substring(0, 1));
                tv_descript.setText(planDbdescription);

                    // The target date shows date and year only, with no time.
                    tv_date_to.setText(DateUtils.formatDateTime(context, planDbdate_to * 1000L, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));

                // Status 1 selects status_on and hides the countdown; any other status shows it
                // with status_off.
                if (planDbstatus == 1) {
                    rl_status.setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.zz_det_status_on));
                    ll_notif.setVisibility(View.GONE);
                } else {
                    rl_status.setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.zz_det_status_off));
                    ll_notif.setVisibility(View.VISIBLE);

                        int myTome = 0;
                        float myUgol = 0;
                        // Current Unix time in seconds.
                        int myte = (int) (Calendar.getInstance().getTimeInMillis() / 1000);

                        // The span runs from the record time to date_to; floored at 0, so a target
                        // date before creation shows "0".
                        int mySpan = planDbdate_to - iTimeSeconds;
                        if (mySpan <0){mySpan = 0;}
                        // With a ten-day span and four days passed, 864000 − 345600 = 518400
                        // seconds remain: 6 days and an angle of 518400 × 360 / 864000 = 216.
                        if ( (mySpan - (myte - iTimeSeconds)) > 0) {
                            if (mySpan != 0) {
                                myUgol = (( mySpan - (myte - iTimeSeconds)) * 360.0F) / mySpan;
                                myTome = (mySpan - (myte - iTimeSeconds));
                                tv_notif_day.setText(new ToolStringStyleKM().setMyStringStyle(myTome / DAY_SECONDS, -1));
                            } else {
                                tv_notif_day.setText("0");
                            }
                        } else {
                            tv_notif_day.setText("0");
                        }

                        int myDays2 = myTome / DAY_SECONDS;
                        int myOkontchanie;
                        myOkontchanie = Integer.parseInt(("" + myDays2).toString().substring(("" + myDays2).toString().length() - 1));
                        if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                            Log.d(getString(R.string.MyLog), "myOkontchanie = " + myOkontchanie);
                        }
                        if (myOkontchanie == 0) {
                            tv_day_ost.setText(getString(R.string.f_his_day6));
                        } else if (myOkontchanie == 1) {
                            tv_day_ost.setText(getString(R.string.f_his_day4));
                        } else if (myOkontchanie > 1 && myOkontchanie <= 4) {
                            tv_day_ost.setText(getString(R.string.f_his_day5));
                        } else {
                            tv_day_ost.setText(getString(R.string.f_his_day6));
                        }

                        myUgol = myUgol <= 0 ? 0 : (myUgol >= 360 ? 360 : myUgol);
                        iv_plan_ost.setBackground(new ToolSegmentPro(myUgol));
                }

                // Each flag equal to exactly 1 adds one tag, in the order of the five fields; the
                // area is a freshly inflated view, so no earlier tags are present.
                if (planDbzatratj == 1) {
                    fl_items.addView(new ToolTag(context).setMyTag(getString(R.string.f_plan_zatrat).toString(), fl_items));
                }
                if (planDbdohodj == 1) {
                    fl_items.addView(new ToolTag(context).setMyTag(getString(R.string.f_plan_dohody).toString(), fl_items));
                }
                if (planDbservices == 1) {
                    fl_items.addView(new ToolTag(context).setMyTag(getString(R.string.f_plan_poseshe).toString(), fl_items));
                }
                if (planDbvnesh == 1) {
                    fl_items.addView(new ToolTag(context).setMyTag(getString(R.string.f_plan_vnesh_tun).toString(), fl_items));
                }
                if (planDbvnutr == 1){
                    fl_items.addView(new ToolTag(context).setMyTag(getString(R.string.f_plan_vnut_tun).toString(), fl_items));
                }

            } else if (typeItem == 902){
                // Consumable card, code 902: action, reminders by distance and time, a wear ring,
                // ratings and a barcode.
                TextView tv_action = view.findViewById(R.id.tv_action);

                LinearLayout ll_ostalos = view.findViewById(R.id.ll_ostalos);

                    LinearLayout ll_zday = view.findViewById(R.id.ll_zday);
                    LinearLayout ll_zput = view.findViewById(R.id.ll_zput);
                    LinearLayout ll_ziznos = view.findViewById(R.id.ll_ziznos);

                    ImageView iv_days = view.findViewById(R.id.iv_days);
                    ImageView iv_odom = view.findViewById(R.id.iv_odom);
                    ImageView iv_iznos = view.findViewById(R.id.iv_iznos);

                    TextView tv_ost_day = view.findViewById(R.id.tv_ost_day);
                    TextView tv_ost_km = view.findViewById(R.id.tv_ost_km);
                    TextView tv_ost_iznos = view.findViewById(R.id.tv_ost_iznos);

                    TextView tv_day_ost_text = view.findViewById(R.id.tv_day_ost_text);
                    TextView tv_str_barcode = view.findViewById(R.id.tv_str_barcode);
                    TextView tv_user_ocenka = view.findViewById(R.id.tv_user_ocenka);
                    TextView tv_users_kol = view.findViewById(R.id.tv_users_kol);

                    TextView tv_5 = view.findViewById(R.id.tv_5);
                    TextView tv_4 = view.findViewById(R.id.tv_4);
                    TextView tv_3 = view.findViewById(R.id.tv_3);
                    TextView tv_2 = view.findViewById(R.id.tv_2);
                    TextView tv_1 = view.findViewById(R.id.tv_1);

                    LinearLayout ll_progress5 = view.findViewById(R.id.ll_progress5);
                    LinearLayout ll_progress4 = view.findViewById(R.id.ll_progress4);
                    LinearLayout ll_progress3 = view.findViewById(R.id.ll_progress3);
                    LinearLayout ll_progress2 = view.findViewById(R.id.ll_progress2);
                    LinearLayout ll_progress1 = view.findViewById(R.id.ll_progress1);

                LinearLayout ll_ocenka = view.findViewById(R.id.ll_ocenka);

                    ImageView iv_pr_1 = view.findViewById(R.id.iv_pr_1);
                    ImageView iv_pr_2 = view.findViewById(R.id.iv_pr_2);
                    ImageView iv_pr_3 = view.findViewById(R.id.iv_pr_3);
                    ImageView iv_pr_4 = view.findViewById(R.id.iv_pr_4);
                    ImageView iv_pr_5 = view.findViewById(R.id.iv_pr_5);

                    TextView tv_ruser_comm = view.findViewById(R.id.tv_ruser_comm);
                    TextView tv_odometr = view.findViewById(R.id.tv_odometr);

                    Button bt_comm_all = view.findViewById(R.id.bt_comm_all);

                    LinearLayout ll_user_comm = view.findViewById(R.id.ll_user_comm);

                    // Opens UserRatingsComments for this item's barcode.
                    bt_comm_all.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(context, UserRatingsComments.class);
                            // The barcode field is read when the button is clicked, not when the
                            // listener is set, so a later load's value is what gets sent.
                            i.putExtra(getString(R.string.PUTEXTRA_BARCODE), rashodnikDbBarcode);
                            startActivity(i);
                        }
                    });

                    // rashodnikDbName must be non-empty, or substring(0, 1) throws
                    // StringIndexOutOfBoundsException.
                    tv_name.setText(rashodnikDbName);
                    tv_name_kat.setText(rashodnikDbName.substring(0, 1));
                    // Odometer printed by Double.toString, with no rounding.
                    tv_odometr.setText("" + rashodnikDbOdometr);

                    // 0 and 1 pick the first two action strings through codeString; other values
                    // leave the layout's text.
                    if (rashodnikDbAction == 0) {
                        tv_action.setText(new ToolStringTag(context).codeString(getString(R.string.f_det_ras_zamena)));
                    } else if (rashodnikDbAction == 1) {
                        tv_action.setText(new ToolStringTag(context).codeString(getString(R.string.f_det_ras_proverit)));
                    }
                    // A separate if, so action 2 also sets its string; values above 2 leave the
                    // layout's text.
                    if (rashodnikDbAction == 2) {
                        tv_action.setText(new ToolStringTag(context).codeString(getString(R.string.f_det_ras_napomnit)));
                    }

                // Status 0 hides all remaining-time rows and selects status_off; any other value
                // shows them with status_on.
                if (rashodnikDbNotifStatus == 0){
                    ll_ostalos.setVisibility(View.GONE); //Оставшиеся
                    rl_status.setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.zz_det_status_off)); // цвет красный или зеленый
                } else {
                    ll_ostalos.setVisibility(View.VISIBLE); //Оставшиеся
                    rl_status.setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.zz_det_status_on)); // цвет красный или зеленый

                    // Worn percent from each reminder; a reminder that is switched off leaves its
                    // value at 0 for the comparison below.
                    double myPercenteOdom = 0;
                    double myPercenteTime = 0;

                    // Odometer stat 0 hides the distance row; any other value computes it.
                    if (rashodnikDbNotifOdomStat == 0){
                        ll_zput.setVisibility(View.GONE); //ост до замены по пути
                    } else {
                        ll_zput.setVisibility(View.VISIBLE);

                        // Distance since the record: stored odometer minus the reading saved with
                        // the consumable.
                        double myOdom = mSettings.getFloat(getString(R.string.APP_PREFERENCES_GLOBAL_ODOMETR), 0) - rashodnikDbOdometr;

                        // Remaining distance, truncated to int: a count of 10000 with 4000 driven
                        // gives 6000.
                        int ostOdom = rashodnikDbNotifOdomCount - (int) myOdom;
                        // Values other than -1 go through setMyStringStyle, negatives included;
                        // only -1 shows "0".
                        if (ostOdom != -1){tv_ost_km.setText(new ToolStringStyleKM().setMyStringStyle(ostOdom, -1));} else {tv_ost_km.setText("0");}
                        if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                            Log.d(getString(R.string.MyLog), "ostOdom = " + ostOdom);
                        }
                        // Worn percent uses int division: 100 − 6000 × 100 / 10000 = 40. With
                        // nothing left it is capped at 100.
                        if (ostOdom > 0) {
                            myPercenteOdom = 100-((ostOdom * 100)/rashodnikDbNotifOdomCount);
                        } else {
                            myPercenteOdom = 100;
                        }

                        // 6000 × 360 / 10000 = 216 degrees; a negative angle is floored at 0, and
                        // no upper clamp is applied.
                        float ugolOdom = (ostOdom * 360.0F)/rashodnikDbNotifOdomCount;
                        ugolOdom = ugolOdom <= 0 ? 0 : ugolOdom;
                        iv_odom.setBackground(new ToolSegmentPro(ugolOdom));
                        if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                            Log.d(getString(R.string.MyLog), "ostOdom = " + ostOdom + " ugolOdom = " + ugolOdom);
                        }
                    }

                    // Time stat 0 hides the day row; any other value computes it.
                    if (rashodnikDbNotifTimeStat == 0){
                        ll_zday.setVisibility(View.GONE); //ост до замены по времени
                    } else {
                        ll_zday.setVisibility(View.VISIBLE);

                    // Time type 1 turns the count into days at 30.5 per unit, so 6 becomes 183.
                    // The field itself is rewritten; the loader reads it from JSON again before
                    // every call, so a refresh starts from the server value.
                    if (rashodnikDbNotifTimeType == 1) {
                        rashodnikDbNotifTimeCount = (int) (rashodnikDbNotifTimeCount * 30.5);
                    } // если месяцы -> переводим в дни
                    // Both times are in milliseconds: now, and the record time widened to long
                    // before multiplying by 1000.
                    long myCurrentTime = Calendar.getInstance().getTimeInMillis();
                    long tableNotifTime = iTimeSeconds * 1000L;

                    // Whole days elapsed come from integer division by 86400000 ms; ostTime is the
                    // count minus that and goes negative once overdue. With 180 and 45 elapsed it
                    // is 135.
                    int ostTime = (int)(rashodnikDbNotifTimeCount -(myCurrentTime - tableNotifTime)/(1000*60*60*24));
                    // Only -1 is replaced by "0"; other negative counts still go through
                    // setMyStringStyle.
                    if (ostTime != -1) {
                        tv_ost_day.setText(new ToolStringStyleKM().setMyStringStyle(ostTime, -1));
                    } else {
                        tv_ost_day.setText("0");
                    }

                    int myDays2 = ostTime;
                    int myOkontchanie  = 0;

                    // An ostTime of 0 goes straight to the zero form. Other values, negative ones
                    // included, use their last digit, and 11 to 14 the zero form.
                    if (myDays2 != 0) {
                        myOkontchanie = Integer.parseInt(("" + myDays2).toString().substring(("" + myDays2).toString().length() - 1));
                    } else {
                        myOkontchanie = 0;
                    }

                    if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                        Log.d(getString(R.string.MyLog), "myOkontchanie = " + myOkontchanie);
                    }
                    if (myOkontchanie == 0 || ToolStringStyleKM.isElevenToFourteen(myDays2)) {
                        tv_day_ost_text.setText(getString(R.string.f_his_day6));
                    } else if (myOkontchanie == 1) {
                        tv_day_ost_text.setText(getString(R.string.f_his_day4));
                    } else if (myOkontchanie > 1 && myOkontchanie <= 4) {
                        tv_day_ost_text.setText(getString(R.string.f_his_day5));
                    } else {
                        tv_day_ost_text.setText(getString(R.string.f_his_day6));
                    }

                        // ugolTime first holds the remaining seconds: 180 × 86400 − 45 × 86400 =
                        // 11664000.
                        float ugolTime = ((rashodnikDbNotifTimeCount * DAY_SECONDS) - ((myCurrentTime - tableNotifTime)/1000));

                        // Worn percent is 100 − 100 × 11664000 / 15552000 = 25; with no time left
                        // it is capped at 100.
                        if (ugolTime > 0){
                            myPercenteTime = 100-(100 * ugolTime)/(rashodnikDbNotifTimeCount * DAY_SECONDS);
                        } else {myPercenteTime = 100;}


                        // Turned into an angle of 11664000 × 360 / 15552000 = 270 degrees, then
                        // floored at 0.
                        ugolTime = (ugolTime * 360) / (rashodnikDbNotifTimeCount * DAY_SECONDS);
                        ugolTime = ugolTime <= 0 ? 0 : ugolTime;
                        iv_days.setBackground(new ToolSegmentPro(ugolTime));

                    }

                    // The wear row needs at least one reminder set to exactly 1. It shows the
                    // larger of the two percents, so whichever reminder is closer decides.
                    if ((rashodnikDbNotifOdomStat == 1) || (rashodnikDbNotifTimeStat == 1)){
                        ll_ziznos.setVisibility(View.VISIBLE);
                        float ugolPercente = 0;

                        // With 40 by distance and 25 by time it shows 40%; ties go to the time
                        // value, which is the same number.
                        if (myPercenteTime >= myPercenteOdom) {
                            tv_ost_iznos.setText("" + (new BigDecimal(myPercenteTime).setScale(0, BigDecimal.ROUND_HALF_UP)) + "%");
                            ugolPercente = (float) myPercenteTime;
                        } else {
                            tv_ost_iznos.setText("" + (new BigDecimal(myPercenteOdom ).setScale(0, BigDecimal.ROUND_HALF_UP)) + "%");
                            ugolPercente = (float) myPercenteOdom;
                        }

                        // The angle is the share not yet worn: 40% gives 360 − 144 = 216 degrees,
                        // floored at 0.
                        ugolPercente = 360 - ((ugolPercente * 360)/100);
                        ugolPercente = ugolPercente <= 0 ? 0 : ugolPercente;
                        iv_iznos.setBackground(new ToolSegmentPro(ugolPercente));

                        } else {ll_ziznos.setVisibility(View.GONE);}

                }

                // With no ratings at all, the user's review row hides entirely and the stars keep
                // the layout's images.
                if (rashodnikDbratingsAll > 0){

                    // Stars fill cumulatively: a rating of 3 fills the first three, and only
                    // exactly 5 fills the fifth.
                    if (rashodnikDbmyRate >= 1) {
                        iv_pr_1.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.f_star));
                    }
                    if  (rashodnikDbmyRate >= 2) {
                        iv_pr_2.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.f_star));
                    }
                    if  (rashodnikDbmyRate >= 3) {
                        iv_pr_3.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.f_star));
                    }
                    if  (rashodnikDbmyRate >= 4) {
                        iv_pr_4.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.f_star));
                    }
                    if  (rashodnikDbmyRate == 5) {
                        iv_pr_5.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.f_star));
                    }

                    // The review text shows only when non-empty.
                    if (rashodnikDbmyOtziv.length() != 0){
                        tv_ruser_comm.setVisibility(View.VISIBLE);
                        tv_ruser_comm.setText(rashodnikDbmyOtziv);
                    } else {
                        tv_ruser_comm.setVisibility(View.GONE);
                    }

                } else {ll_user_comm.setVisibility(View.GONE);}

                // The five counts are collected only so that Collections.max can find the largest,
                // which scales every bar.
                List<Integer> myList = new ArrayList<>();
                myList.add(rashodnikDbrat5);
                myList.add(rashodnikDbrat4);
                myList.add(rashodnikDbrat3);
                myList.add(rashodnikDbrat2);
                myList.add(rashodnikDbrat1);

                // Largest count across the five; 0 when no one has rated, which skips the bar
                // sizing below.
                int myRating = Collections.max(myList);

                // Average rating rounded half-up to two decimals; the total count follows
                // unformatted.
                tv_user_ocenka.setText(""+new BigDecimal(rashodnikDbrating).setScale(2, BigDecimal.ROUND_HALF_UP));
                tv_users_kol.setText("" + rashodnikDbratingsAll);

                // dp are converted to pixels with the screen density, rounding by +0.5: at 2.0,
                // 150dp is 300 px and 1dp is 2 px.
                float scale = getResources().getDisplayMetrics().density;
                int dpHeightInPx = (int) (150 * scale + 0.5f);
                int dpLeftInPx = (int) (1 * scale + 0.5f);

                // When every count is 0 the bars and their numbers keep their layout values.
                if (myRating > 0) {

                    // Width = count × 150dp / largest + 1dp in int arithmetic, so at density 2.0
                    // counts 10 and 5 with a largest of 10 give 302 and 152 px, and a zero count
                    // still gets 2 px.
                    ll_progress5.setLayoutParams( new LinearLayout.LayoutParams( (rashodnikDbrat5 * dpHeightInPx)/myRating + dpLeftInPx, ViewGroup.LayoutParams.MATCH_PARENT, 0.0f ) );
                    tv_5.setText(rashodnikDbrat5 + "");

                    ll_progress4.setLayoutParams( new LinearLayout.LayoutParams( (rashodnikDbrat4 * dpHeightInPx)/myRating + dpLeftInPx, ViewGroup.LayoutParams.MATCH_PARENT, 0.0f ) );
                    tv_4.setText(rashodnikDbrat4 + "");

                    ll_progress3.setLayoutParams( new LinearLayout.LayoutParams( (rashodnikDbrat3 * dpHeightInPx)/myRating + dpLeftInPx, ViewGroup.LayoutParams.MATCH_PARENT, 0.0f ) );
                    tv_3.setText(rashodnikDbrat3 + "");

                    ll_progress2.setLayoutParams( new LinearLayout.LayoutParams( (rashodnikDbrat2 * dpHeightInPx)/myRating + dpLeftInPx, ViewGroup.LayoutParams.MATCH_PARENT, 0.0f ) );
                    tv_2.setText(rashodnikDbrat2 + "");

                    ll_progress1.setLayoutParams( new LinearLayout.LayoutParams( (rashodnikDbrat1 * dpHeightInPx)/myRating + dpLeftInPx, ViewGroup.LayoutParams.MATCH_PARENT, 0.0f ) );
                    tv_1.setText(rashodnikDbrat1 + "");

                }

                // The barcode text is shown as stored, empty or not.
                tv_str_barcode.setText("" + rashodnikDbBarcode);

            } else if (typeItem == 404){
                TextView tv_descript = view.findViewById(R.id.tv_descript);
                FlowLayout fl_items = view.findViewById(R.id.fl_items);

                TextView tv_date_to = view.findViewById(R.id.tv_date_to);

                LinearLayout ll_notif = view.findViewById(R.id.ll_notif);
                ImageView iv_plan_ost = view.findViewById(R.id.iv_plan_ost);
                TextView tv_notif_day = view.findViewById(R.id.tv_notif_day);
                TextView tv_day_ost = view.findViewById(R.id.tv_day_ost);

                RelativeLayout rl_ev_color = view.findViewById(R.id.rl_ev_color);
                TextView tv_ev_from = view.findViewById(R.id.tv_ev_from);
                TextView tv_ev_to = view.findViewById(R.id.tv_ev_to);

                // evName must be non-empty, or substring(0, 1) throws
                // StringIndexOutOfBoundsException.
                tv_name.setText(evName); tv_name_kat.setText(evName.substring(0, 1));
                // The description view hides when the text is empty.
                if (evDesc.length()>0) {
                    tv_descript.setVisibility(View.VISIBLE);
                    tv_descript.setText(evDesc);
                } else {
                    tv_descript.setVisibility(View.GONE);
                }

                // Start and end show date and year only, converting seconds to milliseconds as
                // long.
                tv_ev_from.setText(DateUtils.formatDateTime(context, evDateFrom * 1000L, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));
                tv_ev_to.setText(DateUtils.formatDateTime(context, evDateTo * 1000L, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));

                // evColor gets a leading '#' and must be six or eight hex digits, or
                // Color.parseColor throws IllegalArgumentException.
                int evColorInt = Color.parseColor("#"+evColor);
                rl_ev_color.setBackground(new ToolCirchleFormLegend(evColorInt));

                    int myTome = 0;
                    float myUgol = 0;
                    // Current Unix time in seconds.
                    int myte = (int) (Calendar.getInstance().getTimeInMillis() / 1000);

                    // The countdown shows only while now lies strictly between the start and the
                    // end; before the start or after the end the block hides.
                    if ( (myte > evDateFrom) && (myte < evDateTo) ){
                        ll_notif.setVisibility(View.VISIBLE);
                        // With a seven-day event and two days passed, 604800 − 172800 = 432000
                        // seconds remain: 5 days and an angle of 432000 × 360 / 604800 ≈ 257.1.
                        int mySpan = evDateTo - evDateFrom;
                        if (mySpan <0){mySpan = 0;}
                        if ( (mySpan - (myte - evDateFrom)) > 0) {
                            if (mySpan != 0) {
                                myUgol = (( mySpan - (myte - evDateFrom)) * 360.0F) / mySpan;
                                myTome = (mySpan - (myte - evDateFrom));
                                tv_notif_day.setText(new ToolStringStyleKM().setMyStringStyle(myTome / DAY_SECONDS, -1));
                            } else {
                                myUgol = 0; tv_notif_day.setText("0");
                            }
                        } else {
                            myUgol = 0; tv_notif_day.setText("0");
                        }

                        // Whole days left; 0 picks the zero form of the day word.
                        int myDays2 = myTome / DAY_SECONDS;
                        int myOkontchanie;
                            myOkontchanie = Integer.parseInt(("" + myDays2).toString().substring(("" + myDays2).toString().length() - 1));

                        if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                            Log.d(getString(R.string.MyLog), "myOkontchanie = " + myOkontchanie);
                        }
                        if (myOkontchanie == 0) {
                            tv_day_ost.setText(getString(R.string.f_his_day6));
                        } else if (myOkontchanie == 1) {
                            tv_day_ost.setText(getString(R.string.f_his_day4));
                        } else if (myOkontchanie > 1 && myOkontchanie <= 4) {
                            tv_day_ost.setText(getString(R.string.f_his_day5));
                        } else {
                            tv_day_ost.setText(getString(R.string.f_his_day6));
                        }

                        myUgol = myUgol <= 0 ? 0 : (myUgol >= 360 ? 360 : myUgol);
                        iv_plan_ost.setBackground(new ToolSegmentPro(myUgol));
                    } else {
                        ll_notif.setVisibility(View.GONE);
                    }
            }

        // The card is appended after any earlier one, so a reply with several elements stacks
        // cards in array order; onRefresh clears the list before reloading.
        ll_list.addView(view);
    }


    /**
     * Background task that posts id_item and id_category to the delete endpoint and finishes the
     * activity when the reply's data.error is 1. It shares onDown and goAlterDialog with MyDownDB,
     * and the menu creates a new instance for every delete.
     */
    private class MyItemDelete extends AsyncTask<String, String, String> {

        /**
         * Stays "null" when there is no connection, the request throws, or reading the body fails;
         * onPostExecute then skips parsing.
         */
        String resultToDisplay = "null";
        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            // Shows the spinner only when onDown is true, which it is except while a pull-started
            // refresh is running.
            if (onDown) {
                mSwipeRefreshLayout.setRefreshing(true);
            }
        }

        @Override
        protected String doInBackground(String... params) {

            // The endpoint URL is the first argument given to execute.
            String urlString = params[0]; // URL to call


            InputStream in = null;
            HttpURLConnection urlConnection = null;

            //Проверяем подключение интернета.
            ToolPortConnect iToolPortConnect = new ToolPortConnect();
            Boolean internetConnect;
            // isOnline runs on the background thread. A false result sets goAlterDialog and skips
            // the request, leaving the reply as "null".
            internetConnect = iToolPortConnect.isOnline();

            if (!internetConnect) {

                goAlterDialog = true;

            }else {


                try {

                    // A malformed URL throws MalformedURLException, which the catch below handles
                    // like any other failure.
                    URL url = new URL(urlString);

                    if (getResources().getBoolean(R.bool.LOG_VIEW))
                        Log.d(getString(R.string.MyLog), "url = " + url);

                    urlConnection = (HttpURLConnection) url.openConnection();

                    // Both timeouts are five minutes in milliseconds.
                    urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
                    urlConnection.setReadTimeout(READ_TIMEOUT);
                    // POST with output enabled, so the form body is written to the request stream.
                    urlConnection.setRequestMethod("POST");//"POST" or "GET"
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);

                    // Uri.Builder percent-encodes the pairs, and getEncodedQuery yields the form
                    // body "id_item=…&id_category=…" without a leading '?'.
                    Uri.Builder builder = new Uri.Builder()
                            .appendQueryParameter("id_item", mITEM_ID + "")
                            .appendQueryParameter("id_category", mCATEGORY_ID + "");

                    // The body is written as UTF-8; closing the writer flushes it into the
                    // request.
                    String query = builder.build().getEncodedQuery();
                    OutputStream os = urlConnection.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(query);
                    writer.flush();
                    writer.close();
                    os.close();

                    // getOutputStream has already opened the connection, so connect adds nothing.
                    // getInputStream throws IOException for an HTTP error status, which lands in
                    // the catch and sets goAlterDialog.
                    urlConnection.connect();

                    in = new BufferedInputStream(urlConnection.getInputStream());

                } catch (Exception e) {

                    // Any failure while sending marks the connection error for onPostExecute; the
                    // reply stays "null".
                    goAlterDialog = true;
                    if (getResources().getBoolean(R.bool.LOG_VIEW))
                        Log.d(getString(R.string.MyLog), "Exception");

                }


                // Only reached with a stream when the request succeeded.
                if (null != in) {
                    try {
                        // Вытащим из ответа все данные


                        resultToDisplay = IOUtils.toString(in, "UTF-8");
                        // IOUtils.toString reads the whole body as UTF-8; closeQuietly in the
                        // finally closes the stream again without throwing.
                        in.close();


                    } catch (IOException e) {

                        if (getResources().getBoolean(R.bool.LOG_VIEW))
                            Log.d(getString(R.string.MyLog), "IOException");

                    } finally {
                        IOUtils.closeQuietly(in);
                    }
                    //Конец обработки
                }
                // Disconnecting releases the connection once the body has been read or the request
                // failed.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            // Either the body text or the "null" sentinel.
            return resultToDisplay;
        }

        // трогаем UI
        @Override
        protected void onPostExecute(String jResults) {
            super.onPostExecute(jResults);

            // On a connection failure the long snackbar helper is built with error_connect_text,
            // and the flag is cleared so the next task starts clean.
            if (goAlterDialog) {
                // Выводим SnackBar о том что нет интернета

                new ToolSnackbarLong(context, ll_back, getString(R.string.error_connect_text),
                        R.color.md_lime_500, R.color.text_dark_primary);
                goAlterDialog = false;
            }

            // The next task's onPreExecute will show the spinner again, and the spinner is stopped
            // here whatever the outcome.
            onDown=true;
            mSwipeRefreshLayout.setRefreshing(false);

            // Stays 0 when the reply is "null" or malformed, so the final log shows 0.
            int otvet = 0;

            if (getResources().getBoolean(R.bool.LOG_VIEW))
                Log.d(getString(R.string.MyLog), "resultToDisplay = " + resultToDisplay);

            // Compares the field, which holds the same text as jResults since doInBackground
            // returns it.
            if (!resultToDisplay.equals("null")){

                try {


                    // Создание корневого JSONObject из JSON-строки.
                    JSONObject rootObject = new JSONObject(jResults);
                    //Получаем JSONObject из rootObject
                    JSONObject dataObject = rootObject.getJSONObject("data");
                    // Вытаскиваем значения полей в соответсвие используюя имя поля
                    otvet = dataObject.getInt("error");

                    // data.error 0 means the server refused, with message.code as the reason shown
                    // in the dialog; 1 means deleted. Any other value does nothing, and a missing
                    // key throws JSONException, which is only logged.
                    if (otvet == 0) {

                        // The message object sits at the top level of the reply, beside data.
                        JSONObject messageObject = rootObject.getJSONObject("message");

                        ErrorCode = messageObject.getString("code");

                        // The error dialog has a single OK button that cancels it; the activity
                        // stays open.
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);

                        builder.setTitle(getString(R.string.f_error))
                                .setMessage((getString(R.string.f_err_down)) + "\n" + ErrorCode)
                                .setNegativeButton(getString(R.string.f_app_ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });

                        AlertDialog alert = builder.create();
                        alert.show();


                    } else if (otvet == 1) {
                        // все ОК

                        mSnackbar = new ToolSnackbar(context, ll_back,
                                getString(R.string.f_plan_err_del),
                                R.color.md_green_500, R.color.md_white_1000);
                        // Finishes right after the snackbar object is built, returning to the
                        // previous screen.
                        finish();
                    }




                } catch (JSONException e) {

                    if (getResources().getBoolean(R.bool.LOG_VIEW))
                        Log.d(getString(R.string.MyLog), "JSONException");

                }
            }

            // Logs the parsed data.error value, or 0 when nothing was parsed.
            if (getResources().getBoolean(R.bool.LOG_VIEW))
                Log.d(getString(R.string.MyLog), "otvet = " + otvet);

        }
    }


    /*class for choosing an activity that will run*/

    private class MyCategoryGo {
        /**
         * Maps a category code to its editor activity: 101 to 108 go to the Doh classes, 201 to
         * 213 to the Ras classes, 901, 902 and 404 to PlanAdd, RashodnikAdd and EventAdd, and
         * anything else to null. The codes are literals, while onBuildItem and the loader compare
         * mCATEGORY_ID with R.integer resources, so both pick the same category only when those
         * resources hold the same numbers.
         */
        public Class getClass(int ID) {

            // A chain of conditional expressions, checked in order; the first code that matches
            // returns its class.
            return ID == 101 ? DohTaxi.class :
                    ID == 102 ? DohArenda.class :
                            ID == 103 ? DohKurer.class :
                                    ID == 104 ? DohLichVod.class :
                                            ID == 105 ? DohPR.class :
                                                    ID == 106 ? DohGruz.class :
                                                            ID == 107 ? DohJobs.class : //Подработка
                                                                    ID == 108 ? DohOther.class : //Прочие доходы
                                                                            ID == 201 ? RasToplivo.class : //Топливо
                                                                                    ID == 202 ? RasMoyka.class :
                                                                                            ID == 203 ? RasShtrafj.class :
                                                                                                    ID == 204 ? RasShinj.class :
                                                                                                            ID == 205 ? RasTO.class : // Техническое облуживание
                                                                                                                    ID == 206 ? RasRemont.class : // Ремонт авто
                                                                                                                            ID == 207 ? RasParkovka.class : // Парковка
                                                                                                                                    ID == 208 ? RasStrahovka.class : // Страховка
                                                                                                                                            ID == 209 ? RasDiagnostic.class : // Диагностика
                                                                                                                                                    ID == 210 ? RasDorogi.class : // Дороги
                                                                                                                                                            ID == 211 ? RasLising.class : // Лизинг
                                                                                                                                                                    ID == 212 ? RasNalog.class : // Налог
                                                                                                                                                                            ID == 213 ? RasOther.class : // Прочие расходы
                                                                                                                                                                                    ID == 901 ? PlanAdd.class :
                                                                                                                                                                                            ID == 902 ? RashodnikAdd.class :
                                                                                                                                                                                                    ID == 404 ? EventAdd.class :

                                                                                                                                                                                                            null;

        }

    }


    /**
     * Sends putIdEvent, myId, ITEM_ID and CATEGORY_ID to the URL in params[0] and returns the raw
     * reply, or the "null" sentinel when there is none.
     *
     * Handles the server reply for one item. The reply is expected as {"data":{"error":n},
     * "message":{"code":...}, "item":[...]}. "message" and "item" sit at the top level beside
     * "data", not inside it.
     */
    private class MyDownDB extends AsyncTask<String, String, String> { // ДанИ об ЭЛЕМЕНТЕ
        /**
         * Each load creates a new task, so this always starts as the sentinel.
         */
        String resultToDisplay = "null";
        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            ACTIVE_DB = true;

            // Shows the spinner only when onDown is true; onRefresh sets it to false because the
            // swipe gesture is already showing it.
            if (onDown) {
                mSwipeRefreshLayout.setRefreshing(true);
            }
        }

        @Override
        protected String doInBackground(String... params) {

            // The endpoint URL is the first argument given to execute.
            String urlString = params[0]; // URL to call


            InputStream in = null;
            HttpURLConnection urlConnection = null;

            //Проверяем подключение интернета.
            ToolPortConnect iToolPortConnect = new ToolPortConnect();
            Boolean internetConnect;
            internetConnect = iToolPortConnect.isOnline();

            // A false result from isOnline sets goAlterDialog and skips the request, leaving the
            // reply as "null".
            if (!internetConnect) {

                // The flag is read on the UI thread in onPostExecute, after this background step
                // returns.
                goAlterDialog = true;

            }else {


                try {

                    URL url = new URL(urlString);

                    if (getResources().getBoolean(R.bool.LOG_VIEW))
                        Log.d(getString(R.string.MyLog), "url = " + url);

                    urlConnection = (HttpURLConnection) url.openConnection();

                    urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
                    urlConnection.setReadTimeout(READ_TIMEOUT);
                    urlConnection.setRequestMethod("POST");//"POST" or "GET"
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);

                    // Besides the two ids, putIdEvent and myId are posted; myId is "-1" when the
                    // preference is missing.
                    Uri.Builder builder = new Uri.Builder()
                            .appendQueryParameter("putIdEvent", putIdEvent +"")
                            .appendQueryParameter("myId", myId + "")
                            .appendQueryParameter("ITEM_ID", mITEM_ID + "")
                            .appendQueryParameter("CATEGORY_ID", mCATEGORY_ID + "");

                    // Uri.Builder percent-encodes the four pairs into a form body with no leading
                    // '?'.
                    String query = builder.build().getEncodedQuery();

                    if (getResources().getBoolean(R.bool.LOG_VIEW))
                        Log.d(getString(R.string.MyLog), "query" + query);

                    OutputStream os = urlConnection.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(query);

                    writer.flush();
                    writer.close();
                    os.close();

                    // getOutputStream already opened the connection; getInputStream throws
                    // IOException for an HTTP error status, which the catch turns into the
                    // connection-error flag.
                    urlConnection.connect();

                    in = new BufferedInputStream(urlConnection.getInputStream());

                } catch (Exception e) {

                    goAlterDialog = true;
                    if (getResources().getBoolean(R.bool.LOG_VIEW))
                        Log.d(getString(R.string.MyLog), "Exception");

                }


                // Only reached with a stream when the request succeeded; the body is read whole as
                // UTF-8.
                if (null != in) {
                    try {
                        // Вытащим из ответа все данные

                        resultToDisplay = IOUtils.toString(in, "UTF-8");
                        in.close();

                    } catch (IOException e) {

                        if (getResources().getBoolean(R.bool.LOG_VIEW))
                            Log.d(getString(R.string.MyLog), "IOException");

                    } finally {
                        IOUtils.closeQuietly(in);
                    }
                    //Конец обработки
                }
                // Releases the connection after reading or after a failure.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }

            }
            // Either the body text or the "null" sentinel.
            return resultToDisplay;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // On a connection failure the long snackbar helper is built with error_connect_text,
            // and the flag is cleared for the next run.
            if(goAlterDialog) {
                new ToolSnackbarLong(context, ll_back, getString(R.string.error_connect_text), R.color.md_lime_500, R.color.text_dark_primary);
                goAlterDialog = false;
            }

            // Restores the default so the next task shows the spinner itself, then stops the
            // current spinner.
            onDown = true;
            mSwipeRefreshLayout.setRefreshing(false);
            int otvet = 0; if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "resultToDisplay = " + resultToDisplay);

            // A "null" reply skips parsing entirely, so a failed load leaves the list as it was,
            // which is empty after onRefresh cleared it.
            if(!resultToDisplay.equals("null")){
                try {
                    // Преобразование данных в JSON
                    JSONObject myObj = new JSONObject(result);
                    // The data object must exist, or JSONException skips everything below.
                    JSONObject getObj = myObj.getJSONObject("data");
                    // 0 means the server refused and message.code holds the reason; 1 means the
                    // item array follows.
                    otvet = getObj.getInt("error");

                    // Считываем данные в соответствии с тем, какие получили
                    if(otvet == 0) { // Error

                        // The message object sits at the top level of the reply, beside data.
                        JSONObject myObjJsonError = myObj.getJSONObject("message");
                        ErrorCode = myObjJsonError.getString("code");

                        // Ошибка - выводим AlertDialog
                        AlertDialog.Builder ad = new AlertDialog.Builder(context);
                        ad.setTitle(getString(R.string.f_error));
                        ad.setMessage(getString(R.string.f_err_down) + "\n" + ErrorCode);
                        ad.setNegativeButton(getString(R.string.f_app_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int arg1) {
                                dialog.cancel();
                            }
                        });
                        ad.create().show();
                    }
                    else {
                        // Only 1 leads to parsing; any other value of data.error builds nothing.
                        if (otvet == 1) {
                            // Данные успешно получены!
                            JSONArray jsonMainArr = myObj.getJSONArray("item");
                            // Local copies of the ids, compared in every loop pass below.
                            int CATEGORY_ID = mCATEGORY_ID, ITEM_ID = mITEM_ID;

                            // Every record field returns to its declared default before the loop,
                            // so values from an earlier load or another category never reach this
                            // card. The defaults match the declarations, including 1 for
                            // rashodnikDbAction and rashodnikDbNotifStatus, the eight-digit
                            // evColor and the "null" text of iFuelDescript.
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

                            // Plan fields reset to empty text and 0, so a plan reply with missing
                            // flags shows no tags.
                            planDbname                              = "";
                            planDbdescription                       = "";
                            planDbdate_to                           = 0;
                            planDbstatus                            = 0;
                            planDbzatratj                           = 0;
                            planDbdohodj                            = 0;
                            planDbservices                          = 0;
                            planDbvnesh                             = 0;
                            planDbvnutr                             = 0;

                            // Consumable fields reset; action and notification status go back to
                            // 1, the other counts to 0.
                            rashodnikDbName                         = "";
                            rashodnikDbDateAdd                      = 0;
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

                            // Reset to 0, so the range ring is skipped unless the fuel reply
                            // supplies middleRashod.
                            middleRashod                            = 0;

                            evID                                    = 0;
                            evName                                  = "";
                            evDesc                                  = "";
                            evColor                                 = "ff774433";
                            evDateFrom                              = 0;
                            evDateTo                                = 0;
                            evDateAdd                               = 0;

                            // Linked-event fields reset to no event, so the badge stays hidden
                            // unless the reply names one.
                            EVENT_COLOR                             = "ffffff";
                            EVENT_NAME                              = "";
                            EVENT_ID                                = 0;

                            // Back to the "null" text, so the fuel description tag stays off
                            // unless the reply carries a description.
                            iFuelDescript                           = "null";

                            // Each array element is copied into the shared fields and rendered at
                            // once, so each card is built from its own element; within one
                            // category every element writes the same keys.
                            for(int j = 0; j < jsonMainArr.length(); j++) {
                                JSONObject jsonObj = jsonMainArr.getJSONObject(j);

                                // Every ordinary element must carry idMyEvent, evName and evColor;
                                // a missing key throws JSONException, which stops the loop and
                                // leaves any cards already built on screen.
                                if(CATEGORY_ID != 404 && CATEGORY_ID != 901 && CATEGORY_ID != 902) {
                                    EVENT_ID                    = jsonObj.getInt("idMyEvent");
                                    EVENT_NAME                  = jsonObj.getString("evName");
                                    EVENT_COLOR                 = jsonObj.getString("evColor");
                                }

                                // Each branch reads its keys with getInt, getDouble or getString,
                                // which throw JSONException on a missing key, then passes the
                                // record time and sum to onBuildItem.
                                if(CATEGORY_ID == getResources().getInteger(R.integer.ITEM_DOHODJ_TAXI)) {
                                    // Такси
                                    int     iDateTime           = jsonObj.getInt("iDateTime");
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
                                    // Rental records read the odometer pair as doubles and
                                    // iPeriodDay as an int; the card uses the period only when one
                                    // reading is missing.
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
                                    // The JSON iType key is read as an int here, while wash,
                                    // diagnostic and other-expense records read the same key as a
                                    // string into iType.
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
                                    // Only the comment is read beyond time and sum; the card shows
                                    // it without a visibility check.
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
                                    // The description arrives as text; a JSON null becomes the
                                    // text "null", which the card treats as no description.
                                    iFuelDescript               = jsonObj.getString("iFuelDescript");
                                    iZapasHoda                  = jsonObj.getDouble("iZapasHoda");
                                    iMyRashod                   = jsonObj.getDouble("iMyRashod");
                                    iBakVolume                  = jsonObj.getDouble("iBakVolume");
                                    // The average consumption must be in the same units the range
                                    // ring divides by; 0 skips the ring.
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
                                    // Tyre records read the iType key as an int into iTypeInt,
                                    // which picks the sun or snow icon.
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
                                    // Insurance reads iNotifMont into iPeriodMonts, the field its
                                    // card uses as the countdown length.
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
                                    iComments                   = jsonObj.getString("iComments");
                                    // Leasing reads iNotifDay as its countdown length and
                                    // iComments as its comment.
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
                                    // The other-expense card displays iComments, so the iComment
                                    // key is stored there.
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
                                    planDbvnutr                 = jsonObj.getInt("vnutr");
                                    // ---
                                    onBuildItem(CATEGORY_ID, iDateTime, 0);
                                } else if(CATEGORY_ID == 902) {
                                    // Список расходников
                                    int     iDateTime               = jsonObj.getInt("date_add");
                                    // Consumables also take their time from date_add, which starts
                                    // the time reminder, and pass 0 as the sum.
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
                                    evDateAdd                       = jsonObj.getInt("evDateAdd");
                                    // ---
                                    onBuildItem(CATEGORY_ID, evDateAdd, 0);
                                }

                            } // for
                        }

                    }

                } catch (JSONException e) {
                    // A parse error after some cards were built leaves those cards on screen and
                    // skips the remaining elements.
                    if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "JSONException");
                }
            }
            if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "otvet = " + otvet);

            ACTIVE_DB = false;
        }
    }

}
