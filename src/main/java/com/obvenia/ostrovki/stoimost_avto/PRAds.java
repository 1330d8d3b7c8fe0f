/*
 * Shows a company's advertisement list. It first asks the server for the company's status, then
 * pages through the company's ads 15 at a time, building one row per ad with its own action menu.
 * Control runs onCreateOptionsMenu → MyPrCompanyLoad → MyDownDB → onBuildItem, and the scroll
 * listener and goFAB start further MyDownDB pages. goFAB saves filter choices to
 * SharedPreferences, and MyDownDB reads them back before each request, so the preferences carry
 * the filter from the panel to the query. The tasks share activity fields: the paging offset,
 * flags that block overlapping loads, and the row id and view picked from a popup menu, which the
 * delete and restatus tasks act on.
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
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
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

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the UI state together with the paging and filter state that the inner AsyncTasks read and
 * write. Their onPreExecute and onPostExecute steps run on the main thread. Among the activity
 * fields, doInBackground writes only goAlterDialog.
 */
public class PRAds extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    Toolbar toolbar = null;

    Context context;
    LinearLayout ll_list, ll_back;
    /**
     * Holds the latest ToolSnackbar made for a message and is reassigned on each new one.
     */
    ToolSnackbar mSnackbar;

    /**
     * Preferences file named by R.string.APP_PREFERENCES. It stores the selected car and company
     * ids and every saved filter value, and MyDownDB builds its query from it.
     */
    private SharedPreferences mSettings;
    /**
     * One editor, opened in onCreate and reused. goFAB writes all filter keys through it and then
     * calls apply, which makes them visible to the next mSettings read at once.
     */
    SharedPreferences.Editor editor;

    /**
     * Date pickers bound to the two date labels. goFAB saves their dateAndTime values as
     * milliseconds.
     */
    ToolDataDoSet filtrDateFrom, filtrDateTo;

    /**
     * Builds the navigation drawer on the toolbar. onBackPressed checks its result drawer before
     * anything else.
     */
    ToolMenuPR myMenu;

    SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * fab is shown only after the filter panel finishes opening and is hidden as soon as it starts
     * closing. floatAB opens the add screen and is hidden while the panel is open or while the
     * company status is 2 or -1.
     */
    FloatingActionButton fab, floatAB;
    /**
     * The filter panel. Only the two animation listeners change its visibility.
     */
    RelativeLayout filtr;
    TypedValue outValue;

    TextView tv_filtr_date_from, tv_filtr_date_to;

    /**
     * The last list task started, kept so that onRefresh and goFAB can cancel it.
     */
    MyDownDB myDownDB;
    MyItemDelete myItemDelete;

    CheckBox cb_status_1, cb_status_2, cb_status_3, cb_status_4, cb_status_5, cb_status_6;
    ScrollView scroll_list;
    EditText et_prosmotr_from, et_prosmotr_to, et_perehod_from, et_perehod_to, et_zakladki_from, et_zakladki_to, et_budget_from, et_budget_to;

    /**
     * Five minutes each (1000 × 60 × 5 = 300000 ms), set on every request made by the four tasks.
     */
    private static final int CONNECT_TIMEOUT  = 1000 * 60 * 5;
    private static final int READ_TIMEOUT = 1000 * 60 * 5;
    /**
     * viewFiltr is true from the start of the opening animation until the end of the closing one.
     * onDown decides whether a task's onPreExecute turns the refresh spinner on. onRefresh clears
     * it because the swipe gesture has already shown the spinner.
     */
    Boolean viewFiltr = false, onDown = true;
    float scale = 0;

    Animation animationFiltrOn, animationFiltrOff;
    /**
     * iCompanyID is sent with both the company-status request and the list request. It is -1 when
     * no company id is stored.
     */
    int myCarID = 0, iCompanyID;
    /**
     * LIMIT_PERIOD is the page size sent as limit, and also the step added to LIMIT_FROM after
     * each successful page. PROCENT_DOWNLOAD is a distance in pixels: when the unseen part of the
     * list below the viewport is this short or shorter, the scroll listener asks for the next
     * page.
     */
    final int LIMIT_PERIOD = 15, PROCENT_DOWNLOAD = 450;
    /**
     * Last error code from the server, shown in the error dialogs of all four tasks.
     */
    String ErrorCode;

    // параметры фильра для API
    int iColl = 20;
    /**
     * One flag per ad status 1 to 6, with 1 meaning include and 0 meaning exclude. The checkbox
     * listeners set them, goFAB saves them, and MyDownDB reloads them from preferences before
     * building FILTR_STATUS.
     */
    int FILTR_STAT1 = 1, FILTR_STAT2 = 1, FILTR_STAT3 = 1;
    int FILTR_STAT4 = 1, FILTR_STAT5 = 1, FILTR_STAT6 = 1;
    /**
     * Status list sent to the server, built in MyDownDB.onPreExecute as text such as " (1,3) ".
     */
    String FILTR_STATUS = "";

    /**
     * Set by whichever task's doInBackground ran last. It is true when the device was offline or
     * the request threw, and false otherwise; onPostExecute then shows the connection-error
     * snackbar when it is true.
     */
    Boolean goAlterDialog = false;
    /**
     * Lower and upper bounds for the ZAK, POK, PER and BUD filters. goFAB parses them from the
     * edit fields, and MyDownDB sends them as the matching FILTR_* query parameters.
     */
    int FILTR_ZAK_MIN = 0, FILTR_ZAK_MAX = 0;
    int FILTR_POK_MIN = 0, FILTR_POK_MAX = 0;
    int FILTR_PER_MIN = 0, FILTR_PER_MAX = 0;
    int FILTR_BUD_MIN = 0, FILTR_BUD_MAX = 0;

    /**
     * Offset sent as limit_from. It counts rows requested, not rows drawn: after three full pages
     * it is 45.
     */
    int LIMIT_FROM = 0, LIMIT_STRANICA = 1;
    /**
     * True while a MyDownDB page request is between onPreExecute and onPostExecute. The scroll
     * listener checks it so that only one page is requested at a time.
     */
    Boolean ACTIVE_DB = false;

    /**
     * Copies the saved filter into the FILTR_STATn fields and the panel widgets. A missing key
     * falls back to all statuses checked and to bounds of 0 to 99999.
     */
    void onSettingDown(){
        FILTR_STAT1 = mSettings.getInt(getString(R.string.FILTR_PR_STATUS_1), 1);
        FILTR_STAT2 = mSettings.getInt(getString(R.string.FILTR_PR_STATUS_2), 1);
        FILTR_STAT3 = mSettings.getInt(getString(R.string.FILTR_PR_STATUS_3), 1);
        FILTR_STAT4 = mSettings.getInt(getString(R.string.FILTR_PR_STATUS_4), 1);
        FILTR_STAT5 = mSettings.getInt(getString(R.string.FILTR_PR_STATUS_5), 1);
        FILTR_STAT6 = mSettings.getInt(getString(R.string.FILTR_PR_STATUS_6), 1);
        if(FILTR_STAT1 == 1) cb_status_1.setChecked(true); else cb_status_1.setChecked(false);
        if(FILTR_STAT2 == 1) cb_status_2.setChecked(true); else cb_status_2.setChecked(false);
        if(FILTR_STAT3 == 1) cb_status_3.setChecked(true); else cb_status_3.setChecked(false);
        if(FILTR_STAT4 == 1) cb_status_4.setChecked(true); else cb_status_4.setChecked(false);
        if(FILTR_STAT5 == 1) cb_status_5.setChecked(true); else cb_status_5.setChecked(false);
        if(FILTR_STAT6 == 1) cb_status_6.setChecked(true); else cb_status_6.setChecked(false);

        // Bounds are shown as text; goFAB later parses this same text back with Integer.parseInt.
        et_budget_from.setText(""+mSettings.getInt(getString(R.string.FILTR_PR_BUDZHET_MIN), 0));
        et_budget_to.setText(""+mSettings.getInt(getString(R.string.FILTR_PR_BUDZHET_MAX), 99999));
        et_prosmotr_from.setText(""+mSettings.getInt(getString(R.string.FILTR_PR_POKAZ_MIN), 0));
        et_prosmotr_to.setText(""+mSettings.getInt(getString(R.string.FILTR_PR_POKAZ_MAX), 99999));
        et_perehod_from.setText(""+mSettings.getInt(getString(R.string.FILTR_PR_PEREHOD_MIN), 0));
        et_perehod_to.setText(""+mSettings.getInt(getString(R.string.FILTR_PR_PEREHOD_MAX), 99999));
        et_zakladki_from.setText(""+mSettings.getInt(getString(R.string.FILTR_PR_ZKLADKA_MIN), 0));
        et_zakladki_to.setText(""+mSettings.getInt(getString(R.string.FILTR_PR_ZKLADKA_MAX), 99999));
    }

    /**
     * The View parameter matches the signature of a layout onClick handler. The request is passed
     * to the from-date ToolDataDoSet.
     */
    public void onFiltrDateFrom(View v) {
        // Logging throughout is gated by the LOG_VIEW boolean resource.
        if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "Фильтр с");
        filtrDateFrom.setDate();
    }

    public void onFiltrDateTo(View v) {
        if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "Фильтр до");
        filtrDateTo.setDate();
    }

    /**
     * Swipe-to-refresh restarts from the company status check rather than from the list itself.
     * That way the add controls and the row status labels follow any change in company status.
     */
    @Override
    public void onRefresh() {
        myCarID = mSettings.getInt(getString(R.string.APP_PREFERENCES_GLOBAL_ID_CAR), -1);
        // Cancelling the running page load stops AsyncTask from calling its onPostExecute, so it
        // cannot add rows to the list cleared on the next line.
        if(myDownDB != null) myDownDB.cancel(true);
        ll_list.removeAllViews();
        LIMIT_FROM = 0;
        LIMIT_STRANICA = 1;
        onDown = false; // запрет на закрытие и запуск рефрешшка
        new MyPrCompanyLoad().execute(strUrlCompanyDown); // обновление
    }

    /**
     * Back closes things in order: first the open drawer, then the filter panel through its
     * closing animation, and only then the activity.
     */
    @Override
    public void onBackPressed() {
        // myMenu.result is checked for null before asking whether the drawer is open.
        if ((myMenu.result != null) && (myMenu.result.isDrawerOpen())) {
            myMenu.result.closeDrawer();
        } else if(viewFiltr){
            filtr.startAnimation(animationFiltrOff);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Opens PRAdsAdd with no extras, unlike the toolbar add item, which passes ITEM_PARAM_STATUS.
     */
    public void goFloatAB(View v){
        Intent intent_call = new Intent(this, PRAdsAdd.class);
        startActivity(intent_call);
    }

    /**
     * The first load starts here rather than in onCreate. adsAdd is found first, because
     * MyPrCompanyLoad's onPostExecute shows or hides that item. Each time the menu is created, a
     * new company load starts.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_list, menu);
        adsAdd = menu.findItem(R.id.menu_add);
        onDown = true;
        new MyPrCompanyLoad().execute(strUrlCompanyDown); // обновление
        return true;
    }

    /**
     * Toolbar add item, set in onCreateOptionsMenu and enabled or hidden according to the company
     * status.
     */
    MenuItem adsAdd;

    /**
     * Hides the soft keyboard before any item action, so it does not remain over the filter panel
     * or the next screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        InputMethodManager inputManager =
                (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (this.getCurrentFocus() != null) {
            inputManager.hideSoftInputFromWindow(
                    this.getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS
            );
        }

        Intent myIntent;

        switch (item.getItemId()) {
            case R.id.menu_filtr:
                if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "menu_filtr");
                // Only starts an animation; the listeners change viewFiltr. Because viewFiltr
                // turns true as opening starts, a second tap during opening starts the closing
                // animation at once.
                if (!viewFiltr) {
                    filtr.startAnimation(animationFiltrOn);
                } else {
                    if(viewFiltr) filtr.startAnimation(animationFiltrOff);
                }
                return true;

            // Opens PRAdsAdd with ITEM_PARAM_STATUS set from the ITEM_PARAM_STATUS_ADD boolean
            // resource.
            case R.id.menu_add:
                myIntent = new Intent(context, PRAdsAdd.class);
                myIntent.putExtra(getString(R.string.ITEM_PARAM_STATUS), getResources().getBoolean(R.bool.ITEM_PARAM_STATUS_ADD));
                startActivity(myIntent);
                return true;

        }
        // Items not handled above fall through to the base implementation.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opening sequence: the panel becomes visible, viewFiltr turns true and floatAB hides as soon
     * as the animation starts. The toolbar title and fab change only when it ends.
     */
    Animation.AnimationListener animationFiltrOnListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation arg0) {
            filtr.setVisibility(View.VISIBLE);
            viewFiltr = true;
            if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "onAnimationStart");

            floatAB.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation arg0) {
            if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "onAnimationRepeat");
        }

        @Override
        public void onAnimationEnd(Animation arg0) {
            if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "onAnimationEnd");
            toolbar.setTitle(getString(R.string.f_myfiltr));
            fab.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Closing sequence, the mirror of the opening one. fab goes at the start, but the panel is
     * hidden and viewFiltr cleared only at the end. So during the animation, onBackPressed and the
     * filter item still see the panel as open.
     */
    Animation.AnimationListener animationFiltrOffListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation arg0) {
            if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "OFFonAnimationStart");
            fab.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation arg0) {
            if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "OFFonAnimationRepeat");
        }

        @Override
        public void onAnimationEnd(Animation arg0) {
            toolbar.setTitle(getString(R.string.f_objyavleniya));
            filtr.setVisibility(View.GONE);

            // floatAB comes back only for a loaded company status other than 2; -1 is the value
            // before the company load succeeds.
            if(iCompanyStatus != 2 && iCompanyStatus != -1) floatAB.setVisibility(View.VISIBLE);

            viewFiltr = false;

            if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "OFFonAnimationEnd");
        }
    };

    /**
     * Validates and applies the filter. At least one status must be checked and all eight bound
     * fields must be non-empty, and each rule has its own red snackbar message when it fails. A
     * valid filter is saved to preferences and the list is reloaded from offset 0.
     */
    public void goFAB(View v){
        InputMethodManager inputManager =
                (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (this.getCurrentFocus() != null) {
            inputManager.hideSoftInputFromWindow(
                    this.getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS
            );
        }

        if(!cb_status_1.isChecked() && !cb_status_2.isChecked() && !cb_status_3.isChecked()
                && !cb_status_4.isChecked() && !cb_status_5.isChecked() && !cb_status_6.isChecked()
                ){
            mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.f_filtr_pr_non), R.color.md_red_500, R.color.md_white_1000);
        } else if(et_prosmotr_from.getText().length() != 0 && et_prosmotr_to.getText().length() != 0
                && et_perehod_from.getText().length() != 0 && et_perehod_to.getText().length() != 0
                && et_zakladki_from.getText().length() != 0 && et_zakladki_to.getText().length() != 0
                && et_budget_from.getText().length() != 0 && et_budget_to.getText().length() != 0
                ){
            // Closing starts first; the reload below does not wait for the animation to finish.
            filtr.startAnimation(animationFiltrOff);

            // скидываем все параметры на начальные и запускаем запрос по фильтру
            myCarID = mSettings.getInt(getString(R.string.APP_PREFERENCES_GLOBAL_ID_CAR), -1);
            iCompanyID = mSettings.getInt(getString(R.string.APP_PREFERENCES_GLOBAL_COMPANY_ID), -1);

            // Stops an in-flight page so that its rows are not appended to the fresh list.
            if(myDownDB != null) myDownDB.cancel(true);
            ll_list.removeAllViews();
            LIMIT_FROM = 0;
            LIMIT_STRANICA = 1;
            // onDown is true here so that MyDownDB shows the spinner, unlike in onRefresh, where
            // the gesture already shows it.
            onDown = true;

            // The branch condition ensures that none of these texts is empty when parsed.
            FILTR_ZAK_MIN = Integer.parseInt(et_zakladki_from.getText().toString());
            FILTR_ZAK_MAX = Integer.parseInt(et_zakladki_to.getText().toString());
            FILTR_POK_MIN = Integer.parseInt(et_prosmotr_from.getText().toString());
            FILTR_POK_MAX = Integer.parseInt(et_prosmotr_to.getText().toString());
            FILTR_PER_MIN = Integer.parseInt(et_perehod_from.getText().toString());
            FILTR_PER_MAX = Integer.parseInt(et_perehod_to.getText().toString());
            FILTR_BUD_MIN = Integer.parseInt(et_budget_from.getText().toString());
            FILTR_BUD_MAX = Integer.parseInt(et_budget_to.getText().toString());

            // Dates are stored in milliseconds; MyDownDB divides them by 1000 to send seconds.
            editor.putLong(getString(R.string.FILTR_PR_PERIOD_FROM), filtrDateFrom.dateAndTime.getTimeInMillis());
            editor.putLong(getString(R.string.FILTR_PR_PERIOD_TO), filtrDateTo.dateAndTime.getTimeInMillis());

            editor.putInt(getString(R.string.FILTR_PR_STATUS_1), FILTR_STAT1);
            editor.putInt(getString(R.string.FILTR_PR_STATUS_2), FILTR_STAT2);
            editor.putInt(getString(R.string.FILTR_PR_STATUS_3), FILTR_STAT3);
            editor.putInt(getString(R.string.FILTR_PR_STATUS_4), FILTR_STAT4);
            editor.putInt(getString(R.string.FILTR_PR_STATUS_5), FILTR_STAT5);
            editor.putInt(getString(R.string.FILTR_PR_STATUS_6), FILTR_STAT6);

            editor.putInt(getString(R.string.FILTR_PR_ZKLADKA_MIN), FILTR_ZAK_MIN);
            editor.putInt(getString(R.string.FILTR_PR_ZKLADKA_MAX), FILTR_ZAK_MAX);
            editor.putInt(getString(R.string.FILTR_PR_PEREHOD_MIN), FILTR_PER_MIN);
            editor.putInt(getString(R.string.FILTR_PR_PEREHOD_MAX), FILTR_PER_MAX);
            editor.putInt(getString(R.string.FILTR_PR_POKAZ_MIN), FILTR_POK_MIN);
            editor.putInt(getString(R.string.FILTR_PR_POKAZ_MAX), FILTR_POK_MAX);
            editor.putInt(getString(R.string.FILTR_PR_BUDZHET_MIN), FILTR_BUD_MIN);
            editor.putInt(getString(R.string.FILTR_PR_BUDZHET_MAX), FILTR_BUD_MAX);

            // apply updates the in-memory preferences immediately, so MyDownDB.onPreExecute, run
            // by execute below, reads these new values.
            editor.apply();

            myDownDB = new MyDownDB();
            myDownDB.execute(strUrl);
        } else {
            mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.filtr_mm_rp_err), R.color.md_red_500, R.color.md_white_1000);
        }
    }

    /**
     * Sets up views, settings and listeners. It starts no network request itself; the first one
     * comes from onCreateOptionsMenu.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.prads);
        this.animationFiltrOn = AnimationUtils.loadAnimation(this, R.anim.filtr_on);
        this.animationFiltrOff = AnimationUtils.loadAnimation(this, R.anim.filtr_off);

        // The company id is read here and read again in goFAB; the company and list tasks send
        // whatever value is current.
        mSettings = getSharedPreferences(getString(R.string.APP_PREFERENCES), Context.MODE_PRIVATE);
        editor = mSettings.edit();
        myCarID = mSettings.getInt(getString(R.string.APP_PREFERENCES_GLOBAL_ID_CAR), -1);
        iCompanyID = mSettings.getInt(getString(R.string.APP_PREFERENCES_GLOBAL_COMPANY_ID), -1);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setBackgroundColor(0xFF3F51B5);

        this.context = this;

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.myrefresh);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.blue, R.color.green, R.color.fiolet, R.color.red);

        // The drawer helper receives the toolbar and savedInstanceState and builds its menu right
        // away.
        myMenu = new ToolMenuPR(toolbar, savedInstanceState, context);
        myMenu.onCreateMenu();

        floatAB = (FloatingActionButton) findViewById(R.id.floatAB);

        filtr = (RelativeLayout) this.findViewById(R.id.filtr);

        fab = (FloatingActionButton) findViewById(R.id.fab);
        // The icons of both floating buttons are tinted opaque white.
        fab.setColorFilter(Color.argb(255, 255, 255, 255));

        floatAB.setColorFilter(Color.argb(255, 255, 255, 255));

        tv_filtr_date_from = (TextView) findViewById(R.id.tv_filtr_date_from);
        tv_filtr_date_to = (TextView) findViewById(R.id.tv_filtr_date_to);
        filtrDateFrom = new ToolDataDoSet(context, tv_filtr_date_from);
        filtrDateTo = new ToolDataDoSet(context, tv_filtr_date_to);

        // The same default constants appear in MyDownDB.onPreExecute. Keep both pairs equal, or
        // the panel and the query disagree when no dates are saved.
        filtrDateFrom.dateAndTime.setTimeInMillis(mSettings.getLong(getString(R.string.FILTR_PR_PERIOD_FROM), 1262304000000L));
        filtrDateTo.dateAndTime.setTimeInMillis(mSettings.getLong(getString(R.string.FILTR_PR_PERIOD_TO), 1924991940000L));

        filtrDateFrom.setInitialDateTime();
        filtrDateTo.setInitialDateTime();

        cb_status_1 = (CheckBox) findViewById(R.id.cb_status_1);
        cb_status_2 = (CheckBox) findViewById(R.id.cb_status_2);
        cb_status_3 = (CheckBox) findViewById(R.id.cb_status_3);
        cb_status_4 = (CheckBox) findViewById(R.id.cb_status_4);
        cb_status_5 = (CheckBox) findViewById(R.id.cb_status_5);
        cb_status_6 = (CheckBox) findViewById(R.id.cb_status_6);

        et_prosmotr_from = (EditText) findViewById(R.id.et_prosmotr_from);
        et_prosmotr_to = (EditText) findViewById(R.id.et_prosmotr_to);
        et_perehod_from = (EditText) findViewById(R.id.et_perehod_from);
        et_perehod_to = (EditText) findViewById(R.id.et_perehod_to);
        et_zakladki_from = (EditText) findViewById(R.id.et_zakladki_from);
        et_zakladki_to = (EditText) findViewById(R.id.et_zakladki_to);
        et_budget_from = (EditText) findViewById(R.id.et_budget_from);
        et_budget_to = (EditText) findViewById(R.id.et_budget_to);

        // ll_list is the row container inside scroll_list. The scroll listener takes scroll_list's
        // first child as the full content height.
        scroll_list = (ScrollView) findViewById(R.id.scroll_list);
        ll_list = (LinearLayout) findViewById(R.id.ll_list);
        ll_back = (LinearLayout) this.findViewById(R.id.ll_back);

        // функции смены фильтров
        cb_status_1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Each status checkbox sets its flag to 1 when checked and 0 when cleared. Nothing is
            // saved or requested until goFAB runs.
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    FILTR_STAT1 = 1;
                } else {
                    FILTR_STAT1 = 0;
                }
            }
        });
        cb_status_2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    FILTR_STAT2 = 1;
                } else {
                    FILTR_STAT2 = 0;
                }
            }
        });
        cb_status_3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    FILTR_STAT3 = 1;
                } else {
                    FILTR_STAT3 = 0;
                }
            }
        });
        cb_status_4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    FILTR_STAT4 = 1;
                } else {
                    FILTR_STAT4 = 0;
                }
            }
        });
        cb_status_5.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    FILTR_STAT5 = 1;
                } else {
                    FILTR_STAT5 = 0;
                }
            }
        });
        cb_status_6.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    FILTR_STAT6 = 1;
                } else {
                    FILTR_STAT6 = 0;
                }
            }
        });


        // Without these listeners the animations would still play, but viewFiltr, the panel
        // visibility and the buttons would never change.
        animationFiltrOn.setAnimationListener(animationFiltrOnListener);
        animationFiltrOff.setAnimationListener(animationFiltrOffListener);

        if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), " --> до настроек");
        // Runs after the checkbox listeners are attached, so each setChecked that changes a box
        // also passes through its listener, which sets the same flag value just read.
        onSettingDown();
        if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), " --> после настроек");

        // следим за прокручиванием
        scroll_list.getViewTreeObserver().addOnScrollChangedListener(
                new ViewTreeObserver.OnScrollChangedListener() {
                    // Called on every scroll step, so the guards below keep it from starting
                    // overlapping page loads.
                    @Override
                    public void onScrollChanged() {
                        // сколько осталось прокрутить до конца списка
                        int diff = scroll_list.getChildAt(0).getHeight() - (scroll_list.getScrollY() + scroll_list.getHeight());

                        // загрузка последующих статей
                        if(iCompanyStatus != -1 && loadADS >= 1 && !ACTIVE_DB && diff <= PROCENT_DOWNLOAD && LIMIT_FROM < iColl ){
                            onDown = true;
                            myDownDB = new MyDownDB();
                            myDownDB.execute(strUrl);
                        }
                    }
                });
    }

    /**
     * Endpoints under ToolVars.SITE_URL for list pages, delete, status change and company status.
     * Each is called with POST and form-encoded parameters.
     */
    String strUrl = ToolVars.SITE_URL + "/php/m/v3.0/prads_list";
    String strUrlDelete = ToolVars.SITE_URL + "/php/m/v3.0/prads_delete";
    String strUrlRestatus = ToolVars.SITE_URL + "/php/m/v3.0/prads_restatus";
    String strUrlCompanyDown = ToolVars.SITE_URL + "/php/m/v3.0/company_status";

    /**
     * Count of successful list responses. The scroll listener waits until it is at least 1, so
     * paging starts only after a first page.
     */
    int loadADS = 0;

    /**
     * Fetches one page of ads with the saved filter and appends a row for each ad. It is started
     * after the company load, by the scroll listener and by goFAB.
     */
    private class MyDownDB extends AsyncTask<String, String, String> {
        /**
         * Starts as the text "null", which onPostExecute treats as no response. It is replaced
         * only when a body has been read.
         */
        String resultToDisplay = "null";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // индикатор запуска (если идет обновление)
            if(onDown) mSwipeRefreshLayout.setRefreshing(true);

            // Milliseconds are divided by 1000 and cast to int, giving seconds. The defaults match
            // those in onCreate.
            filtrDateFromInt = (int) (mSettings.getLong(getString(R.string.FILTR_PR_PERIOD_FROM), 1262304000000L)/1000);
            filtrDateToInt = (int) (mSettings.getLong(getString(R.string.FILTR_PR_PERIOD_TO), 1924991940000L)/1000);
            // Filter values come from preferences, not from the panel widgets, so only a filter
            // saved by goFAB affects the request. Flags changed on the checkboxes but not yet
            // saved are overwritten here.
            FILTR_STAT1 = mSettings.getInt(getString(R.string.FILTR_PR_STATUS_1), 1);
            FILTR_STAT2 = mSettings.getInt(getString(R.string.FILTR_PR_STATUS_2), 1);
            FILTR_STAT3 = mSettings.getInt(getString(R.string.FILTR_PR_STATUS_3), 1);
            FILTR_STAT4 = mSettings.getInt(getString(R.string.FILTR_PR_STATUS_4), 1);
            FILTR_STAT5 = mSettings.getInt(getString(R.string.FILTR_PR_STATUS_5), 1);
            FILTR_STAT6 = mSettings.getInt(getString(R.string.FILTR_PR_STATUS_6), 1);

            FILTR_ZAK_MIN = mSettings.getInt(getString(R.string.FILTR_PR_ZKLADKA_MIN), 0);
            FILTR_ZAK_MAX = mSettings.getInt(getString(R.string.FILTR_PR_ZKLADKA_MAX), 99999);
            FILTR_POK_MIN = mSettings.getInt(getString(R.string.FILTR_PR_POKAZ_MIN), 0);
            FILTR_POK_MAX = mSettings.getInt(getString(R.string.FILTR_PR_POKAZ_MAX), 99999);
            FILTR_PER_MIN = mSettings.getInt(getString(R.string.FILTR_PR_PEREHOD_MIN), 0);
            FILTR_PER_MAX = mSettings.getInt(getString(R.string.FILTR_PR_PEREHOD_MAX), 99999);
            FILTR_BUD_MIN = mSettings.getInt(getString(R.string.FILTR_PR_BUDZHET_MIN), 0);
            FILTR_BUD_MAX = mSettings.getInt(getString(R.string.FILTR_PR_BUDZHET_MAX), 99999);

            // Builds the status list. With statuses 1 and 3 checked, " (" grows to " (1,3,", the
            // trailing comma is cut and ") " is added, giving " (1,3) ".
            FILTR_STATUS = " (";
            if(FILTR_STAT1 == 1) FILTR_STATUS += "1,";
            if(FILTR_STAT2 == 1) FILTR_STATUS += "2,";
            if(FILTR_STAT3 == 1) FILTR_STATUS += "3,";
            if(FILTR_STAT4 == 1) FILTR_STATUS += "4,";
            if(FILTR_STAT5 == 1) FILTR_STATUS += "5,";
            if(FILTR_STAT6 == 1) FILTR_STATUS += "6,";
            if(!FILTR_STATUS.equals("")){
                // удаляем последний символ который запятая
                FILTR_STATUS = FILTR_STATUS.substring(0, FILTR_STATUS.length()-1);
                FILTR_STATUS += ") ";
            } else {
                FILTR_STATUS = "(1,2,3,4,5,6)";
            }

            ACTIVE_DB = true; // запрет дополнительных запросов

        }

        /**
         * Returns the response body, or the text "null" when the device is offline, the request
         * threw, or reading failed.
         */
        @Override
        protected String doInBackground(String... params) {

            String urlString = params[0]; // URL для запроса
            InputStream in = null;
            HttpURLConnection urlConnection = null;

            // The offline check comes first, so no connection is opened in that case;
            // goAlterDialog then tells onPostExecute to show the snackbar.
            if(!new ToolPortConnect().isOnline()){
                goAlterDialog = true;
                return resultToDisplay;
            } else {
                goAlterDialog = false;
            }

            try {
                // создаем URL
                URL url = new URL(urlString);
                if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "url = "+ url);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setReadTimeout(READ_TIMEOUT);
                urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                // Parameters go form-encoded into the POST body, not the URL: first paging, then
                // the period in seconds, the status list and the eight bounds.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("company_id", ""+iCompanyID)
                        .appendQueryParameter("limit_from", ""+LIMIT_FROM)
                        .appendQueryParameter("limit", ""+LIMIT_PERIOD)
                        // параметры фильтра
                        .appendQueryParameter("fdatefrom", ""+ filtrDateFromInt)
                        .appendQueryParameter("fdateto", ""+ filtrDateToInt)
                        .appendQueryParameter("FILTR_STATUS", FILTR_STATUS)
                        .appendQueryParameter("FILTR_ZAK_MIN", ""+ FILTR_ZAK_MIN)
                        .appendQueryParameter("FILTR_ZAK_MAX", ""+ FILTR_ZAK_MAX)
                        .appendQueryParameter("FILTR_POK_MIN", ""+ FILTR_POK_MIN)
                        .appendQueryParameter("FILTR_POK_MAX", ""+ FILTR_POK_MAX)
                        .appendQueryParameter("FILTR_PER_MIN", ""+ FILTR_PER_MIN)
                        .appendQueryParameter("FILTR_PER_MAX", ""+ FILTR_PER_MAX)
                        .appendQueryParameter("FILTR_BUD_MIN", ""+ FILTR_BUD_MIN)
                        .appendQueryParameter("FILTR_BUD_MAX", ""+ FILTR_BUD_MAX)
                        ;

                // getEncodedQuery gives percent-encoded key=value pairs joined by &, which are
                // written as the body.
                String query = builder.build().getEncodedQuery();
                if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "query"+ query);

                // The body is written and its streams closed before getInputStream, which waits
                // for the response.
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
                // Any failure, including an HTTP error status that makes getInputStream throw,
                // leaves in null and marks a connection error.
                goAlterDialog = true;
                if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "Exception");
            }

            if (in != null) {
                try {
                    // IOUtils.toString reads the whole body as UTF-8 text.
                    resultToDisplay = IOUtils.toString(in, "UTF-8");
                    in.close();
                } catch (IOException e) {
                    IOUtils.closeQuietly(in);
                    if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "IOException");
                    resultToDisplay = "null";
                }
            }
            // The connection is released on every path that opened one.
            if (urlConnection != null) urlConnection.disconnect();
            return resultToDisplay;
        }

        /**
         * Parses a JSON object whose data.error decides the case. With error 0, message.code is
         * shown in a dialog; with error 1, the response carries coll and an item array. Any other
         * value, unparsable text or the "null" result adds no rows and leaves the offset
         * unchanged.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if(goAlterDialog) new ToolSnackbarLong(context, ll_back, getString(R.string.error_connect_text), R.color.md_lime_500, R.color.text_dark_primary);
            // onDown returns to true after every finished page, so later loads show the spinner.
            onDown = true;

            // тормозим индикатор запуска ОБНОВЛЕНИЯ
            mSwipeRefreshLayout.setRefreshing(false);

            if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "resultToDisplay = "+ result);

            int otvet = 0;

            if(!result.equals("null")){

                try {
                    JSONObject jsonRootObject = new JSONObject(result);
                    JSONObject data = jsonRootObject.getJSONObject("data"); // получаем данные о ошибке
                    otvet = data.getInt("error"); // извлекаем ошибку

                    if(otvet == 0) {
                        // если есть что показать в message
                        JSONObject message = jsonRootObject.getJSONObject("message"); // получаем данные о последнем сообщении
                        ErrorCode = message.getString("code"); // извлекаем данные сообщения

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(getString(R.string.f_error))
                                .setMessage(getString(R.string.f_err_down) + "\n" + ErrorCode)
                                .setNegativeButton(getString(R.string.f_app_ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                        AlertDialog alert = builder.create();
                        alert.show();

                     } else if(otvet==1){

                        // coll is the server-side total, the bound the scroll listener pages up
                        // to.
                        iColl = data.getInt("coll"); // количество всего объявлений
                        JSONArray item = jsonRootObject.getJSONArray("item"); // список объявлений

                        // перебираем объявления и печатаем
                        for (int i = 0; i < item.length(); i++) {

                            // Each ad's values go into the shared i* fields, which onBuildItem
                            // reads, so all of them must be set before that call.
                            JSONObject jsonObject = item.getJSONObject(i); // получаем данные i-го объявления
                            iID = jsonObject.getInt("iID"); // извлекаем ID объявления
                            iName = jsonObject.getString("iName"); // извлекаем название объявления
                            iStatus = jsonObject.getInt("iStatus"); // извлекаем Status объявления
                            iDateAdd = jsonObject.getInt("iDateAdd"); // извлекаем Дату публикации объявления
                            iShow = jsonObject.getInt("iShow"); // извлекаем Кол-во показов
                            iStar = jsonObject.getInt("iStar"); // извлекаем Кол-во закладок
                            iFollow = jsonObject.getInt("iFollow"); // извлекаем Кол-во переходов на сайт
                            iBalance = jsonObject.getDouble("iBalance"); // извлекаем Баланс объявления

                            // Seconds from the server become milliseconds for DateUtils. iDateAdd
                            // is a long, so the multiplication is done in long: 100 becomes
                            // 100000.
                            iDateAdd = iDateAdd*1000; // пробразовываем TIME в нужный для JAVA

                            onBuildItem();
                        }
                        loadADS+=1; // отмечаем, что список загружен хотя бы раз

                    }

                } catch (JSONException e) {
                    if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "JSONException");
                }
            }

            if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "otvet = "+ otvet);

            ACTIVE_DB = false; // разрешаем делать запросы
            // The offset moves forward by one page only after a successful list response. It is
            // reset to 0 only by onRefresh and goFAB, which also clear the list.
            if(otvet == 1) LIMIT_FROM = LIMIT_FROM + LIMIT_PERIOD;
        }
    }

    /**
     * Row view picked by the last popup-menu tap. MyItemDelete removes it, and MyItemRestatus
     * updates its status label.
     */
    View ItemID = null;


    /**
     * Deletes the ad whose id is in menuId and, on success, removes the ItemID row from the list.
     * Both fields are read as the task runs, so they refer to the last row whose menu icon was
     * tapped.
     */
    private class MyItemDelete extends AsyncTask<String, String, String> {
        String resultToDisplay = "null";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // индикатор запуска (если идет обновление)
            if(onDown) mSwipeRefreshLayout.setRefreshing(true);
        }

        /**
         * Same POST pattern as MyDownDB but with the single id_item parameter. It returns "null"
         * when offline or on failure.
         */
        @Override
        protected String doInBackground(String... params) {
            String urlString = params[0]; // URL для запроса
            InputStream in = null;
            HttpURLConnection urlConnection = null;

            if(!new ToolPortConnect().isOnline()){
                goAlterDialog = true;
                return resultToDisplay;
            } else {
                goAlterDialog = false;
            }

            try {
                // создаем URL
                URL url = new URL(urlString);
                if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "url = "+ url);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setReadTimeout(READ_TIMEOUT);
                urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("id_item", ""+menuId);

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
                if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "Exception");
            }

            if (in != null) {
                try {
                    resultToDisplay = IOUtils.toString(in, "UTF-8");
                    in.close();
                } catch (IOException e) {
                    IOUtils.closeQuietly(in);
                    if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "IOException");
                }
            }
            if (urlConnection != null) urlConnection.disconnect();
            return resultToDisplay;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if(goAlterDialog) new ToolSnackbarLong(context, ll_back, getString(R.string.error_connect_text), R.color.md_lime_500, R.color.text_dark_primary);

            onDown = true;

            // тормозим индикатор запуска ОБНОВЛЕНИЯ
            mSwipeRefreshLayout.setRefreshing(false);
            if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "resultToDisplay = "+ result);

            int otvet = 0;

            if(!result.equals("null")){

                try {
                    JSONObject jsonRootObject = new JSONObject(result);
                    JSONObject data = jsonRootObject.getJSONObject("data"); // получаем данные о ошибке
                    otvet = data.getInt("error"); // извлекаем ошибку

                    // Same response layout as the list: error 0 shows message.code, and error 1
                    // means the row can be removed.
                    if(otvet == 0) {
                        // если есть что показать в message
                        JSONObject message = jsonRootObject.getJSONObject("message"); // получаем данные о последнем сообщении
                        ErrorCode = message.getString("code"); // извлекаем данные сообщения

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(getString(R.string.f_error))
                                .setMessage(getString(R.string.f_err_down) + "\n" + ErrorCode)
                                .setNegativeButton(getString(R.string.f_app_ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                        AlertDialog alert = builder.create();
                        alert.show();

                     } else if(otvet==1){

                        // если есть запись
                        ll_list.removeView(ItemID);
                        // invalidate asks ll_list to redraw without the removed row.
                        ll_list.invalidate();

                        mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.f_plan_err_del), R.color.md_green_500, R.color.md_white_1000);

                    }

                } catch (JSONException e) {
                    if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "JSONException");
                }
            }

            if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "otvet = "+ otvet);
        }
    }

    /**
     * Fetches the company's status. A success response sets iCompanyStatus and the add controls
     * and then starts the list load, so no page is fetched when this call fails.
     */
    private class MyPrCompanyLoad extends AsyncTask<String, String, String> {
        String resultToDisplay = "null";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(onDown) mSwipeRefreshLayout.setRefreshing(true); // индикатор запуска (если идет обновление)
        }
        /**
         * Same POST pattern as the other tasks; only the company id is sent.
         */
        @Override
        protected String doInBackground(String... params) {
            String urlString = params[0];
            InputStream in = null;
            HttpURLConnection urlConnection = null;
            if(!new ToolPortConnect().isOnline()){
                goAlterDialog = true;
                return resultToDisplay;
            } else {
                goAlterDialog = false;
            }

            try {
                URL url = new URL(urlString);
                if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "url = "+ url);

                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setReadTimeout(READ_TIMEOUT);
                urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                // The company id goes under the key myCompanyID, unlike company_id in the list
                // request.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("myCompanyID", ""+iCompanyID);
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
                if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "Exception");
            }

            if (in != null) {
                try {
                    resultToDisplay = IOUtils.toString(in, "UTF-8");
                    in.close();
                } catch (IOException e) {
                    IOUtils.closeQuietly(in);
                    if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "IOException");
                }
            }
            if (urlConnection != null) urlConnection.disconnect();
            return resultToDisplay;
        }

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);

            if(goAlterDialog) new ToolSnackbarLong(context, ll_back, getString(R.string.error_connect_text), R.color.md_lime_500, R.color.text_dark_primary);
            // The spinner stops here even on success. MyDownDB turns it on again, because onDown
            // is set to true before it starts.
            mSwipeRefreshLayout.setRefreshing(false); // тормозим индикатор запуска ОБНОВЛЕНИЯ

            if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "resultToDisplay = "+ result);

            int otvet = 0;

            if(!result.equals("null")){

                try {
                    JSONObject jsonRootObject = new JSONObject(result);
                    JSONObject data = jsonRootObject.getJSONObject("data"); // получаем данные о ошибке
                    otvet = data.getInt("error"); // извлекаем ошибку

                    if(otvet == 0) {
                        JSONObject message = jsonRootObject.getJSONObject("message"); // получаем данные о последнем сообщении
                        ErrorCode = message.getString("code"); // извлекаем данные сообщения

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        // Unlike the other tasks' error dialogs, this one cannot be dismissed by
                        // back or by outside taps; only its button closes it.
                        builder.setTitle(getString(R.string.f_error))
                                .setMessage(getString(R.string.f_err_down) + "\n" + ErrorCode)
                                .setCancelable(false)
                                .setNegativeButton(getString(R.string.f_app_ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                        AlertDialog alert = builder.create();
                        alert.show();

                    } else if(otvet==1){
                        JSONObject item = jsonRootObject.getJSONObject("item");

                            // Status 2 blocks ad creation: floatAB and the add item are hidden,
                            // and rows built afterwards show prcomblock instead of their own
                            // status.
                            iCompanyStatus = item.getInt("iStatus"); // извлекаем статус компании (для проверки создания объявления)

                            if(iCompanyStatus == 2){

                                floatAB.setVisibility(View.GONE);
                                adsAdd.setEnabled(false);
                                adsAdd.setVisible(false);
                            } else {
                                // floatAB stays hidden while the filter panel is open; the closing
                                // listener restores it later.
                                if(!viewFiltr) floatAB.setVisibility(View.VISIBLE);
                                adsAdd.setEnabled(true);
                                adsAdd.setVisible(true);
                            }

                        onDown = true; // Запуск рефрешшка
                        // The list load chains from here, so both the first load and every refresh
                        // pass through the company check first.
                        myDownDB = new MyDownDB();
                        myDownDB.execute(strUrl);

                    }

                } catch (JSONException e) {
                    if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "JSONException");
                }
            }
            if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "otvet = "+ otvet);
        }
    }

    /**
     * Sends menuId to the restatus endpoint. On success it relabels the ItemID row with the status
     * 4 text and color, the same ones onBuildItem uses for status 4.
     */
    private class MyItemRestatus extends AsyncTask<String, String, String> {
        String resultToDisplay = "null";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // индикатор запуска (если идет обновление)
            if(onDown) mSwipeRefreshLayout.setRefreshing(true);
        }

        @Override
        protected String doInBackground(String... params) {
            String urlString = params[0]; // URL для запроса
            InputStream in = null;
            HttpURLConnection urlConnection = null;

            if(!new ToolPortConnect().isOnline()){
                goAlterDialog = true;
                return resultToDisplay;
            } else {
                goAlterDialog = false;
            }

            try {
                // создаем URL
                URL url = new URL(urlString);
                if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "url = "+ url);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setReadTimeout(READ_TIMEOUT);
                urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("id_item", ""+menuId);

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
                if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "Exception");
            }

            if (in != null) {
                try {
                    resultToDisplay = IOUtils.toString(in, "UTF-8");
                    in.close();
                } catch (IOException e) {
                    IOUtils.closeQuietly(in);
                    if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "IOException");
                }
            }
            if (urlConnection != null) urlConnection.disconnect();
            return resultToDisplay;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if(goAlterDialog) new ToolSnackbarLong(context, ll_back, getString(R.string.error_connect_text), R.color.md_lime_500, R.color.text_dark_primary);

            onDown = true;

            // тормозим индикатор запуска ОБНОВЛЕНИЯ
            mSwipeRefreshLayout.setRefreshing(false);
            if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "resultToDisplay = "+ result);

            int otvet = 0;

            if(!result.equals("null")){

                try {
                    JSONObject jsonRootObject = new JSONObject(result);
                    JSONObject data = jsonRootObject.getJSONObject("data"); // получаем данные о ошибке
                    otvet = data.getInt("error"); // извлекаем ошибку

                    if(otvet == 0) {
                        // если есть что показать в message
                        JSONObject message = jsonRootObject.getJSONObject("message"); // получаем данные о последнем сообщении
                        ErrorCode = message.getString("code"); // извлекаем данные сообщения

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(getString(R.string.f_error))
                                .setMessage(getString(R.string.f_err_down) + "\n" + ErrorCode)
                                .setNegativeButton(getString(R.string.f_app_ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                        AlertDialog alert = builder.create();
                        alert.show();

                    } else if(otvet == 1){

                         // МЕНЯЕМ ОТОБРАЖЕНИЕ СТАТУСА
                        TextView tv_status = (TextView) ItemID.findViewById(R.id.tv_status);
                        // The label is found inside ItemID, so ItemID must be the row view that
                        // contains tv_status.
                        tv_status.setText(getString(R.string.f_status_a) + " " + getString(R.string.ads_status_4));
                        tv_status.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.md_light_blue_500));
                        mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.zapis_otkl), R.color.md_green_500, R.color.md_white_1000);

                    }

                } catch (JSONException e) {
                    if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "JSONException");
                }
            }

            if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "otvet = "+ otvet);
        }
    }

    /**
     * Ad id of the row whose menu was opened last, or -1 before any. The delete and restatus tasks
     * send it as id_item, and the copy and edit actions pass it as PUTEXTRA_ID.
     */
    int menuId = -1;

    /**
     * Period bounds in seconds, computed in MyDownDB.onPreExecute and sent as fdatefrom and
     * fdateto.
     */
    int filtrDateFromInt = 0, filtrDateToInt = 0;

    /**
     * Inflates one pr_item row from the current i* fields and appends it to ll_list. It is called
     * once per ad in MyDownDB.onPostExecute. The inflate takes ll_list for layout params but does
     * not attach the row, so the addView at the end does that.
     */
    void onBuildItem(){
        View view = LayoutInflater.from(context).inflate(R.layout.pr_item, ll_list, false);

        LinearLayout ll_click = (LinearLayout) view.findViewById(R.id.ll_click);

        TextView tv_name = (TextView) view.findViewById(R.id.tv_name);
        TextView tv_datetime = (TextView) view.findViewById(R.id.tv_datetime);
        TextView tv_status = (TextView) view.findViewById(R.id.tv_status);
        ImageView iv_menu = (ImageView) view.findViewById(R.id.iv_menu);
        TextView tv_pokaz = (TextView) view.findViewById(R.id.tv_pokaz);
        TextView tv_perehod = (TextView) view.findViewById(R.id.tv_perehod);
        TextView tv_zakladka = (TextView) view.findViewById(R.id.tv_zakladka);
        TextView tv_balance = (TextView) view.findViewById(R.id.tv_balance);

        tv_name.setText(iName);

        // iDateAdd is already in milliseconds here; the date, year and time are shown.
        tv_datetime.setText(DateUtils.formatDateTime(context, iDateAdd, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME));

        // When the company has status 2, every row gets the prcomblock label. Otherwise statuses 1
        // to 6 each get their own string and color, and any other value leaves tv_status as
        // inflated.
        if(iCompanyStatus != 2) {
            if (iStatus == 1) {
                tv_status.setText(getString(R.string.f_status_a)+" "+ getString(R.string.ads_status_1));
                tv_status.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.md_yellow_500));
            } else if (iStatus == 2) {
                tv_status.setText(getString(R.string.f_status_a) + " " + getString(R.string.ads_status_2));
                tv_status.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.md_green_500));
            } else if (iStatus == 3) {
                tv_status.setText(getString(R.string.f_status_a) + " " + getString(R.string.ads_status_3));
                tv_status.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.md_red_500));
            } else if (iStatus == 4) {
                tv_status.setText(getString(R.string.f_status_a) + " " + getString(R.string.ads_status_4));
                tv_status.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.md_light_blue_500));
            } else if (iStatus == 5) {
                tv_status.setText(getString(R.string.f_status_a) + " " + getString(R.string.ads_status_5));
                tv_status.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.md_purple_500));
            } else if (iStatus == 6) {
                tv_status.setText(getString(R.string.f_status_a) + " " + getString(R.string.ads_status_6));
                tv_status.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.md_deep_orange_500));
            }
        } else {
            tv_status.setText(getString(R.string.prcomblock));
            tv_status.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.md_deep_orange_500));
        }


        tv_pokaz.setText(new ToolStringStyleKM().setMyStringStyle(iShow, -1.0));
        tv_perehod.setText(new ToolStringStyleKM().setMyStringStyle(iFollow, -1.0));
        tv_zakladka.setText(new ToolStringStyleKM().setMyStringStyle(iStar, -1.0));
        // Balance is rounded half-up to one decimal: 12.25 shows as 12.3 and 7 as 7.0.
        tv_balance.setText(""+new BigDecimal(iBalance).setScale(1, BigDecimal.ROUND_HALF_UP));

        // Id and status travel in the icon's tags, because by the time the icon is tapped the i*
        // fields hold the last ad's values.
        iv_menu.setTag(R.integer.f_tag_item_id, iID);
        iv_menu.setTag(R.integer.f_tag_status_id, iStatus);

        iv_menu.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {

                // The tag is read back as text and parsed, giving this row's id whatever rows were
                // built later.
                menuId = Integer.parseInt(v.getTag(R.integer.f_tag_item_id).toString());

                if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "menuId = "+ menuId);

                // находим разметку
                View rl = (View)v.getParent();
                // Walks three parents up from the icon to the row. The pr_item nesting must keep
                // this depth for delete and restatus to act on the right view.
                View ll = (View)rl.getParent();
                ItemID = (View)ll.getParent();

                // A new popup is built on each tap, so its enabled items reflect the company
                // status at that moment.
                PopupMenu popupMenu = new PopupMenu(context, v);
                popupMenu.inflate(R.menu.popup_menu_pr);

                MenuItem item_rename = popupMenu.getMenu().findItem(R.id.rename);
                MenuItem item_restatus = popupMenu.getMenu().findItem(R.id.restatus);
                MenuItem item_copy = popupMenu.getMenu().findItem(R.id.copy);

                // Rename, restatus and copy are disabled together when no company status has
                // loaded (-1), when the company has status 2, or when the ad has status 6.
                // Otherwise only restatus is disabled, and only for status 4, the status the
                // restatus task sets. Delete is not changed here.
                int status = Integer.parseInt(v.getTag(R.integer.f_tag_status_id).toString());

                // Проверка статусов

                if(iCompanyStatus == -1 || iCompanyStatus == 2 || status == 6){
                    // если у пользователя нет компании или заблокированна компания
                    // скрываем возможность редактировать
                    item_rename.setEnabled(false);
                    // скрываем возможность включить объявления если оно отклоеннно
                    item_restatus.setEnabled(false);
                    // скрываем возможность скопировать объявление
                    item_copy.setEnabled(false);

                } else {
                    // если параметры позволяют
                    item_rename.setEnabled(true);
                    if(status == 4) item_restatus.setEnabled(false); else item_restatus.setEnabled(true);
                    item_copy.setEnabled(true);
                }

                // Замена стандартного OnClickListener
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {

                            case R.id.copy:
                                if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "Добавить по шаблону");

                                // Copy needs the APP_PREFERENCES_GLOBAL_PRO flag. Without it, a
                                // dialog offers ToolPaymentPro instead of opening PRAdsAdd.
                                if(mSettings.getBoolean(getString(R.string.APP_PREFERENCES_GLOBAL_PRO), false)) {
                                    // отправляем Intent
                                    Intent intent_call = new Intent(context, PRAdsAdd.class);
                                    // Copy and rename differ only in the flag extra: PUTEXTRA_COPY
                                    // here, PUTEXTRA_EDIT for rename.
                                    intent_call.putExtra(getString(R.string.PUTEXTRA_ID), menuId);
                                    intent_call.putExtra(getString(R.string.PUTEXTRA_COPY), true); // создаем по шоблону

                                    startActivity(intent_call);
                                } else { // если нет PRO-версии
                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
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
                                                            Intent intent_call =
                                                                    new Intent(context, ToolPaymentPro.class);
                                                            startActivity(intent_call);
                                                        }
                                                    });
                                    AlertDialog alert = builder.create();
                                    alert.show();
                                }

                                return true;
                            case R.id.rename:
                                if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "Редактирование через попуп меню");
                                // отправляем Intent
                                Intent intent_call = new Intent(context, PRAdsAdd.class);
                                intent_call.putExtra(getString(R.string.PUTEXTRA_ID), menuId);
                                intent_call.putExtra(getString(R.string.PUTEXTRA_EDIT), true);
                                startActivity(intent_call);

                                return true;
                            case R.id.restatus:
                                if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "Изменить статус через меню");

                                // The task reads menuId and ItemID, both set when this popup was
                                // opened.
                                new MyItemRestatus().execute(strUrlRestatus);

                                return true;

                            case R.id.delete:
                                if(getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "Удалить через меню");
                                // The request starts as soon as the item is tapped, and the task
                                // is kept in myItemDelete.
                                myItemDelete = new MyItemDelete();
                                myItemDelete.execute(strUrlDelete);
                                return true;

                            default:
                                return false;
                        }
                    }
                });

                popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                    @Override
                    public void onDismiss(PopupMenu menu) {
                    }
                });

                // Показываем PopupMenu
                popupMenu.show();
            }

        });

        // ll_click carries the ad id under the same tag key as the icon.
        ll_click.setTag(R.integer.f_tag_item_id, iID);

        // Rows are appended in response order, so each page follows the previous one.
        ll_list.addView(view);
    }


    // переменные из API
    String iName = "";
    /**
     * Per-ad values parsed in MyDownDB.onPostExecute and used by onBuildItem; at any moment they
     * hold only the ad being built.
     */
    int iID = 0;
    int iStatus = 0, iShow = 0;
    /**
     * -1 until MyPrCompanyLoad succeeds. It is read by the scroll listener, the closing listener,
     * onBuildItem and the popup menu.
     */
    int iCompanyStatus = -1;
    /**
     * A long, so that seconds times 1000 fits without overflow.
     */
    long iDateAdd = 0;
    int iStar = 0, iFollow = 0;
    double iBalance = 0;
}
