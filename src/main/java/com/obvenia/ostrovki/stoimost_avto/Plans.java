/*
 * Shows a paged list of car plans loaded from a server, with a filter panel, swipe-to-refresh, a
 * side drawer and a popup menu on each row for edit, copy and delete. Each load runs MyDownDB:
 * onPreExecute reads the saved filter from SharedPreferences, doInBackground POSTs it with the
 * page offset, and onPostExecute parses the JSON, fills the db* fields one item at a time and
 * calls onBuildItem to append a row to ll_list. LIMIT_FROM, dbColl and ACTIVE_DB are shared with
 * the scroll listener, so it starts no second page request while one is pending and stops once the
 * offset reaches the server's total. Refresh, applying the filter or changing the car in the
 * drawer clear the list, reset the offset and cancel the pending load before starting again.
 * MyItemDelete POSTs one item id and, on success, removes that row and moves the offset back by
 * one.
 */
package com.obvenia.ostrovki.stoimost_avto;

import android.content.ActivityNotFoundException;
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
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.ads.AdSize;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the SwipeRefreshLayout listener. Listeners and each task's onPreExecute and
 * onPostExecute run on the UI thread. doInBackground reads myCarID, LIMIT_FROM and the filter
 * values prepared in onPreExecute from another thread.
 */
public class Plans extends AppCompatActivity implements
		SwipeRefreshLayout.OnRefreshListener
{
	// Универсальные переменные 
	TypedValue                  outValue;
	/**
	 * Set to this activity in onCreate. Inner listeners and tasks use it to build intents, dialogs
	 * and snackbars.
	 */
	Context                     context;
	/**
	 * Handed to ToolLoadPR after each loaded page.
	 */
	Display                     display;
	/**
	 * Holds the selected car id, the saved filter, and the ad and pro flags. MyDownDB reads the
	 * filter from here, not from the on-screen controls.
	 */
	private SharedPreferences   mSettings;
	/**
	 * One editor serves the whole activity; goFAB and the rate button write through it and call
	 * apply().
	 */
	SharedPreferences.Editor    editor;
	/**
	 * Car ids read when the drawer opens (OLD) and when it closes (NEW); a difference triggers a
	 * full reload.
	 */
	private int NEW_PROFILE_ID_CAR                  = 0;
	private int OLD_PROFILE_ID_CAR                  = 0;
	/**
	 * Owns the drawer; its result field is used for the drawer listener and for the back button.
	 */
	ToolMenu                    myMenu;
	Toolbar                     toolbar             = null;
	/**
	 * True from the start of the opening filter animation until the end of the closing one. The
	 * menu toggle and the back button use it to pick which animation to start.
	 */
	Boolean                     viewFiltr           = false;
	SwipeRefreshLayout mSwipeRefreshLayout;


	/**
	 * When true, onPreExecute of either task turns the spinner on itself. onRefresh clears it
	 * because the swipe gesture already shows the spinner, and each onPostExecute sets it back to
	 * true.
	 */
	Boolean                     onDown              = true;
	float                       scale               =   0;
	private static final long GO_RATE               = 20;

	// Кнопки
	FloatingActionButton fab;
	/**
	 * Add button shown while the filter is closed; fab, which applies the filter, takes its place
	 * while the panel is open.
	 */
	FloatingActionButton floatAB;
	/**
	 * Dismiss and accept buttons of the rate panel rl_rate.
	 */
	Button             bt_rate_off;
	Button             bt_rate_on;

	// разметка
	ScrollView         scroll_list;
	LinearLayout       ll_back;
	LinearLayout       ll_list;
	RelativeLayout     rl_rate;
	/**
	 * Static list, created anew in onCreate, cleared on every full reload and passed to ToolLoadPR
	 * with each page.
	 */
	static public List<Integer> noPrLoading;

	// анимация
	Animation          aRateOff;
	Animation          aRateOn;
	/**
	 * True while the rate panel is visible: set when aRateOn starts and cleared when aRateOff
	 * ends. While it is set, onBackPressed closes the panel.
	 */
	boolean            userRate             = false;

	// диалог при ошибке подключения
	Boolean             goAlterDialog       = false;

	/**
	 * Sent as car_id. Reread from preferences, with default -1, on every full reload.
	 */
	int         myCarID                     = 0;
	// Переменные для загрузки данных
	final int   LIMIT_PERIOD                = 15;
	/**
	 * Distance in pixels from the bottom of the list at which the scroll listener asks for the
	 * next page.
	 */
	final int   PROCENT_DOWNLOAD            = 450;
	/**
	 * Offset of the next page. Reset to 0 on a full reload, advanced by LIMIT_PERIOD after each
	 * page, and lowered by one for each deleted row.
	 */
	int         LIMIT_FROM                  = 0;
	int         LIMIT_STRANICA              = 1;
	/**
	 * Set in MyDownDB.onPreExecute and cleared at the end of its onPostExecute; the scroll
	 * listener starts no page while it is true.
	 */
	Boolean     ACTIVE_DB                   = false;
	/**
	 * Page endpoint. Every load POSTs the car, the offset and the filter to it.
	 */
	String      strUrl                      = ToolVars.SITE_URL + "/php/m/v3.0/plans_list";
	/**
	 * Holds message.code from the last error reply; it is shown in the error dialog.
	 */
	String      ErrorCode;
	/**
	 * Latest page task. refreshing and goFAB cancel it before starting a new one.
	 */
	MyDownDB    myDownDB;

	// переменные для работы с базой - разные блоки
	String      dbname                      = "";
	/**
	 * These db* fields hold one parsed item at a time: MyDownDB.onPostExecute overwrites them for
	 * each array element, and onBuildItem reads them to fill a row.
	 */
	String      dbdescription               = "";
	/**
	 * Arrives in seconds and is turned into milliseconds before the row is built, because
	 * DateUtils.formatDateTime takes milliseconds.
	 */
	long        dbdate_add                  = 0;
	int         dbdate_to                   = 0;
	int         dbstatus                    = 0;
	int         dbzatratj                   = 0;
	int         dbdohodj                    = 0;
	int         dbservices                  = 0;
	int         dbvnesh                     = 0;
	int         dbvnutr                     = 0;
	/**
	 * Total row count reported by the server as coll. It starts at 20, which lets the scroll check
	 * pass before any reply has set it, and drops by one per successful delete.
	 */
	int         dbColl                      = 20;
	int         dbID                        = 0;
	int         TYPE_PR2                    = 2;

	// Переменные для удаления элемента
	private static final int CONNECT_TIMEOUT= 300000;
	/**
	 * Both timeouts are 300000 ms, that is five minutes, one for connecting and one for reading.
	 */
	private static final int READ_TIMEOUT   = 300000;
	/**
	 * Delete endpoint; it receives the row id as id_item.
	 */
	String      strUrlDelete                = ToolVars.SITE_URL + "/php/m/v3.0/plan_delete";
	MyItemDelete myItemDelete;
	/**
	 * Id of the row whose popup menu was opened last; it is -1 until then.
	 */
	int         menuId                      = -1;
	/**
	 * Row view of that popup menu; MyItemDelete removes it from the list on success.
	 */
	View        ItemID                      = null;
	ToolSnackbar mSnackbar;

	// Переменные для фильтра
	private static final int CATEGORY_IT     = 901;          // Категория - планы
	/**
	 * Filter panel, shown and hidden only through animationFiltrOn and animationFiltrOff.
	 */
	RelativeLayout filtr;
	/**
	 * Filter bounds in seconds. MyDownDB.onPreExecute computes them from the saved millisecond
	 * values.
	 */
	int filtrDateFromInt                     = 0; // фильтр с даты 2010 01 01
	int filtrDateToInt                       = 0; // влоть до 2031 год
	/**
	 * Status set sent as fplans. onPreExecute chooses it from the saved status: 2 gives " (1)", 1
	 * gives " (0)" and 0 gives " (0, 1)". Any other value keeps the previous choice.
	 */
	String fPlans                            = " (0, 1)";
	String fCategories                       = "";
	/**
	 * Category flags sent to the server, copied from preferences in onPreExecute; each is 1 when
	 * its checkbox was checked at the last apply.
	 */
	int fzatratj                             = 1;
	int fdohodj                              = 1;
	int fservices                            = 1;
	int fvnesh                               = 1;
	int fvnutr                               = 1;
	/**
	 * Status chosen on screen, set by the radio listeners: 0 all, 1 off, 2 on. Only goFAB saves
	 * it.
	 */
	int rrb_filtr_plan                       = 0;
	/**
	 * Checkbox states as 1 or 0, kept current by the checkbox listeners and written to preferences
	 * only by goFAB.
	 */
	int ccb_filtr_cat_zatraty                = 1;  // включать по умолч
	int ccb_filtr_cat_dohody                 = 1;  // включать по умолч
	int ccb_filtr_cat_service                = 1;  // включать по умолч
	int ccb_filtr_cat_vnejob                 = 1;  // включать по умолч
	int ccb_filtr_cat_vnujob                 = 1;  // включать по умолч
	Animation           animationFiltrOff;
	Animation           animationFiltrOn;
	TextView            tv_filtr_date_from;
	TextView            tv_filtr_date_to;
	RadioButton         rb_filtr_plan_all;
	RadioButton         rb_filtr_plan_on;
	RadioButton         rb_filtr_plan_off;
	/**
	 * Date pickers bound to the two date TextViews; goFAB saves their dateAndTime calendars.
	 */
	ToolDataDoSet       filtrDateFrom;
	ToolDataDoSet       filtrDateTo;
	CheckBox cb_filtr_cat_dohody;
	CheckBox cb_filtr_cat_zatraty;
	CheckBox cb_filtr_cat_service;
	CheckBox cb_filtr_cat_vnejob;
	CheckBox cb_filtr_cat_vnujob;
	LinearLayout   ll_pr;               // разметка для рекламы

	//***ON CREATE************************
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.plans);

		// разные
		outValue  = new TypedValue();
		noPrLoading = new ArrayList<>();
		animationFiltrOn    = AnimationUtils.loadAnimation(this, R.anim.filtr_on);
		animationFiltrOff   = AnimationUtils.loadAnimation(this, R.anim.filtr_off);
		display = getWindowManager().getDefaultDisplay();
		mSettings   = getSharedPreferences(getString(R.string.APP_PREFERENCES), Context.MODE_PRIVATE);
		editor      = mSettings.edit();  // Подготовка записи
		// With no car chosen yet this is -1; the drawer listener reads the same key with default
		// 0.
		myCarID     = mSettings.getInt(getString(R.string.APP_PREFERENCES_GLOBAL_ID_CAR), -1);
		toolbar     = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		toolbar.setBackgroundColor(0xFF2196F3);


		// меню
		context     = this;
		// Created before the drawer listener below, which reaches the drawer through
		// myMenu.result.
		myMenu      = new ToolMenu(toolbar, savedInstanceState, context);
		myMenu.onCreateMenu();

		// Слушатель свайпа
		mSwipeRefreshLayout     = (SwipeRefreshLayout) findViewById(R.id.myrefresh);
		// The activity itself handles the swipe; see onRefresh.
		mSwipeRefreshLayout.setOnRefreshListener(this);
		mSwipeRefreshLayout.setColorSchemeResources(R.color.blue, R.color.green, R.color.fiolet, R.color.red);
		filtr                   = (RelativeLayout) findViewById(R.id.filtr);
		fab                     = (FloatingActionButton) findViewById(R.id.fab);
		floatAB                 = (FloatingActionButton)   findViewById(R.id.floatAB);
		ll_list                 = (LinearLayout) findViewById(R.id.ll_list);
		ll_back                 = (LinearLayout) findViewById(R.id.ll_back);
		scroll_list             = (ScrollView)   findViewById(R.id.scroll_list);
		rl_rate                 = (RelativeLayout) findViewById(R.id.rl_rate);
		bt_rate_off             = (Button)  findViewById(R.id.bt_rate_off);
		bt_rate_on              = (Button)  findViewById(R.id.bt_rate_on);
		aRateOn                 = AnimationUtils.loadAnimation(this, R.anim.rate_on);
		aRateOff                = AnimationUtils.loadAnimation(this, R.anim.rate_off);

		// Плавающие кнопки и цвета
		fab.setColorFilter(Color.argb(255, 255, 255, 255)); // цвет принудельно делаю белым по умолч
		floatAB.setColorFilter(Color.argb(255, 255, 255, 255)); // цвет принудельно делаю белым по умолч

		// разметка для рекламы
		ll_pr = (LinearLayout) findViewById(R.id.ll_pr);
		// Ads are shown unless SETTING_PR_ACTIVE has been stored as false; with no stored value
		// the default true applies.
		if (mSettings.getBoolean(getString(R.string.SETTING_PR_ACTIVE), true))
		{
			// Выводим обьявления - встроенное
			if (getResources().getBoolean(R.bool.LOG_VIEW))
				Log.d(getString(R.string.MyLog), "/***AdMob***/");
			new AdMobADS(context, ll_pr, AdSize.SMART_BANNER,
					getString(R.string.ADMOB_PROD_BANNER_ID_PLANS), "LL");
		}

    // Анимация для плавающей кнопки "просьба оценить возможности программы"
    bt_rate_off.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Only starts the hide animation; aRateOff's end listener hides the panel and clears
        // userRate.
        rl_rate.startAnimation(aRateOff);
      }
    });
    bt_rate_on.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        rl_rate.startAnimation(aRateOff);
        // Stores APP_USER_RATE_ON as false before leaving for the store page.
        editor.putBoolean(getString(R.string.APP_USER_RATE_ON), false);
        editor.apply();

        final String appPackageName = getPackageName();
        // Tries the market: URI first. If no activity handles it, ActivityNotFoundException leads
        // to opening the same page over https instead.
        try
        {
          startActivity(new Intent(Intent.ACTION_VIEW,
              Uri.parse("market://details?id=" + appPackageName)));
        }
        catch (ActivityNotFoundException anfe)
        {
          startActivity(new Intent(Intent.ACTION_VIEW,
              Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
      }
    });
    aRateOn.setAnimationListener(new Animation.AnimationListener()
    {
      @Override
      public void onAnimationStart(Animation animation)
      {
        userRate = true;
        rl_rate.setVisibility(View.VISIBLE);
      }

      @Override
      public void onAnimationEnd(Animation animation)
      {
      }

      @Override
      public void onAnimationRepeat(Animation animation)
      {
      }
    });
    aRateOff.setAnimationListener(new Animation.AnimationListener()
    {
      @Override
      public void onAnimationStart(Animation animation)
      {
      }

      @Override
      public void onAnimationEnd(Animation animation)
      {
        userRate = false;
        rl_rate.setVisibility(View.GONE);
      }

      @Override
      public void onAnimationRepeat(Animation animation)
      {
      }
    });


		// Обрабатываем - открытие фильтра - слушатель по анимке
		animationFiltrOn.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
				// The panel becomes visible when the animation starts, so it is drawn while it
				// slides in; floatAB is hidden at the same moment.
				filtr.setVisibility(View.VISIBLE);
				viewFiltr = true;
				floatAB.setVisibility(View.GONE);
				if(getResources().getBoolean(R.bool.LOG_VIEW))
					Log.d(getString(R.string.MyLog), "onAnimationStart");
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				if(getResources().getBoolean(R.bool.LOG_VIEW))
					Log.d(getString(R.string.MyLog), "onAnimationEnd");
				// The title and the apply button change only once the panel is fully open.
				toolbar.setTitle(getString(R.string.f_myfiltr));
				fab.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
				if(getResources().getBoolean(R.bool.LOG_VIEW))
					Log.d(getString(R.string.MyLog), "onAnimationRepeat");
			}
		});

		// Обрабатываем - закрытие фильтра - слушатель по анимке
		animationFiltrOff.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
				if(getResources().getBoolean(R.bool.LOG_VIEW))
					Log.d(getString(R.string.MyLog), "OFFonAnimationStart");
				// The apply button goes away as soon as closing starts, so it cannot be tapped
				// while the panel slides out.
				fab.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				// Only at the end of the closing animation does the panel go GONE, floatAB come
				// back and viewFiltr clear. Until then a back press or a menu tap still treats the
				// filter as open.
				toolbar.setTitle(getString(R.string.f_ras_plany));
				filtr.setVisibility(View.GONE);
				floatAB.setVisibility(View.VISIBLE);
				viewFiltr = false;
				if(getResources().getBoolean(R.bool.LOG_VIEW))
					Log.d(getString(R.string.MyLog), "OFFonAnimationEnd");
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
				if(getResources().getBoolean(R.bool.LOG_VIEW))
					Log.d(getString(R.string.MyLog), "OFFonAnimationRepeat");
			}
		});

		// Фильтры
		tv_filtr_date_from = (TextView) findViewById(R.id.tv_filtr_date_from);
		tv_filtr_date_to = (TextView) findViewById(R.id.tv_filtr_date_to);
		rb_filtr_plan_all = (RadioButton) findViewById(R.id.rb_filtr_plan_all);
		rb_filtr_plan_on = (RadioButton) findViewById(R.id.rb_filtr_plan_on);
		rb_filtr_plan_off = (RadioButton) findViewById(R.id.rb_filtr_plan_off);

		cb_filtr_cat_zatraty = (CheckBox) findViewById(R.id.cb_filtr_cat_zatraty);
		cb_filtr_cat_dohody = (CheckBox) findViewById(R.id.cb_filtr_cat_dohody);
		cb_filtr_cat_service = (CheckBox) findViewById(R.id.cb_filtr_cat_service);
		cb_filtr_cat_vnejob = (CheckBox) findViewById(R.id.cb_filtr_cat_vnejob);
		cb_filtr_cat_vnujob = (CheckBox) findViewById(R.id.cb_filtr_cat_vnujob);

		filtrDateFrom    = new ToolDataDoSet(context, tv_filtr_date_from);
		filtrDateTo     = new ToolDataDoSet(context, tv_filtr_date_to);
    /* 1262304000000 = 01.01.2010 00:00 UTC
       1924991940000 = 31.12.2030 23:59 UTC */

		// Устанавливаем значение
		filtrDateFrom.dateAndTime.setTimeInMillis(mSettings.getLong(getString(R.string.FILTR_PLAN_PERIOD_FROM), 1262304000000L));
		filtrDateTo.dateAndTime.setTimeInMillis(mSettings.getLong(getString(R.string.FILTR_PLAN_PERIOD_TO), 1924991940000L));
		filtrDateFrom.setInitialDateTime();
		filtrDateTo.setInitialDateTime();


		if(getResources().getBoolean(R.bool.LOG_VIEW))
			Log.d(getString(R.string.MyLog), "mSettings.getLong(getString(R.string.APP_PREFERENCES_USER_DATEADD) = "
					+ mSettings.getLong(getString(R.string.APP_PREFERENCES_USER_DATEADD), 0));

		// These checks read the separate ON and OFF keys. The block further down runs after them
		// and sets the radios again from FILTR_PLAN_STATUS_ALL, the key that goFAB saves.
		if (mSettings.getInt(getString(R.string.FILTR_PLAN_STATUS_ALL), 1) == 1)
			rb_filtr_plan_all.setChecked(true);
		if (mSettings.getInt(getString(R.string.FILTR_PLAN_STATUS_ON), 0) == 1)
			rb_filtr_plan_on.setChecked(true);
		if (mSettings.getInt(getString(R.string.FILTR_PLAN_STATUS_OFF), 0) == 1)
			rb_filtr_plan_off.setChecked(true);

		// Categories default to checked, because a missing key reads as 1.
		if(mSettings.getInt(getString(R.string.FILTR_PLAN_CATEGORY_ZATRATY), 1) == 1)
			cb_filtr_cat_zatraty.setChecked(true);
		else
			cb_filtr_cat_zatraty.setChecked(false);
		if(mSettings.getInt(getString(R.string.FILTR_PLAN_CATEGORY_DOHOGY), 1) == 1)
			cb_filtr_cat_dohody.setChecked(true);
		else
			cb_filtr_cat_dohody.setChecked(false);
		if(mSettings.getInt(getString(R.string.FILTR_PLAN_CATEGORY_SERVICE), 1) == 1)
			cb_filtr_cat_service.setChecked(true);
		else
			cb_filtr_cat_service.setChecked(false);
		if(mSettings.getInt(getString(R.string.FILTR_PLAN_CATEGORY_VNE_JOB), 1) == 1)
			cb_filtr_cat_vnejob.setChecked(true);
		else
			cb_filtr_cat_vnejob.setChecked(false);
		if(mSettings.getInt(getString(R.string.FILTR_PLAN_CATEGORY_VNU_JOB), 1) == 1)
			cb_filtr_cat_vnujob.setChecked(true);
		else
			cb_filtr_cat_vnujob.setChecked(false);

		// Другой вариант
		if (mSettings.getInt(getString(R.string.FILTR_PLAN_STATUS_ALL), 0) == 0)
			rb_filtr_plan_all.setChecked(true);
		else if (mSettings.getInt(getString(R.string.FILTR_PLAN_STATUS_ALL), 0) == 1)
			rb_filtr_plan_off.setChecked(true);
		else if (mSettings.getInt(getString(R.string.FILTR_PLAN_STATUS_ALL), 0) == 2)
			rb_filtr_plan_on.setChecked(true);
		// The state fields are loaded straight from preferences because the listeners below are
		// attached only after the setChecked calls above, so restoring the controls did not run
		// them. The radio block above maps 0, 1 and 2 to all, off and on, which matches the
		// listeners.
		rrb_filtr_plan = mSettings.getInt(getString(R.string.FILTR_PLAN_STATUS_ALL), 0);
		ccb_filtr_cat_zatraty = mSettings.getInt(getString(R.string.FILTR_PLAN_CATEGORY_ZATRATY), 1);
		ccb_filtr_cat_dohody = mSettings.getInt(getString(R.string.FILTR_PLAN_CATEGORY_DOHOGY), 1);
		ccb_filtr_cat_service = mSettings.getInt(getString(R.string.FILTR_PLAN_CATEGORY_SERVICE), 1);
		ccb_filtr_cat_vnejob = mSettings.getInt(getString(R.string.FILTR_PLAN_CATEGORY_VNE_JOB), 1);
		ccb_filtr_cat_vnujob = mSettings.getInt(getString(R.string.FILTR_PLAN_CATEGORY_VNU_JOB), 1);



		/*##############################
           ###      Слушатели       ###
           ##############################*/
		// фильтр
		rb_filtr_plan_all.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Status codes written by the three radio listeners are all 0, off 1 and on 2.
				// Only a check sets the code; an uncheck leaves it as it is.
				if (isChecked)
					rrb_filtr_plan = 0;
			}
		});
		rb_filtr_plan_on.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (isChecked) rrb_filtr_plan = 2;
			}
		});
		rb_filtr_plan_off.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (isChecked) rrb_filtr_plan = 1;
			}
		});


		cb_filtr_cat_zatraty.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Each checkbox keeps its ccb_* field at 1 when checked and 0 when not. Nothing
				// reaches preferences until goFAB.
				if (isChecked)
					ccb_filtr_cat_zatraty = 1;
				else
					ccb_filtr_cat_zatraty = 0;
			}
		});
		cb_filtr_cat_dohody.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (isChecked)
					ccb_filtr_cat_dohody = 1;
				else
					ccb_filtr_cat_dohody = 0;
			}
		});
		cb_filtr_cat_service.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (isChecked)
					ccb_filtr_cat_service = 1;
				else
					ccb_filtr_cat_service = 0;
			}
		});
		cb_filtr_cat_vnejob.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (isChecked)
					ccb_filtr_cat_vnejob = 1;
				else
					ccb_filtr_cat_vnejob = 0;
			}
		});
		cb_filtr_cat_vnujob.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (isChecked)
					ccb_filtr_cat_vnujob = 1;
				else
					ccb_filtr_cat_vnujob = 0;
			}
		});

		// Слушатели для тул-бара, при открытии смотрим машиу
		myMenu.result.getDrawerLayout().addDrawerListener(new DrawerLayout.DrawerListener()
		{
			@Override
			public void onDrawerOpened(View drawerView) {
				if(getResources().getBoolean(R.bool.LOG_VIEW)) {
					Log.d(getString(R.string.MyLog), "= Открылся");
				}
				// Records the car selected when the drawer opens, with default 0. NEW is set to
				// the same value, so a close without a change compares equal.
				OLD_PROFILE_ID_CAR = mSettings.getInt(getString(R.string.APP_PREFERENCES_GLOBAL_ID_CAR), 0);
				NEW_PROFILE_ID_CAR = OLD_PROFILE_ID_CAR;
				if(getResources().getBoolean(R.bool.LOG_VIEW)) {
					Log.d(getString(R.string.MyLog), "NEW_PROFILE_ID_CAR = " + NEW_PROFILE_ID_CAR + "  OLD_PROFILE_ID_CAR = " + OLD_PROFILE_ID_CAR);
				}
			}
			@Override
			public void onDrawerClosed(View drawerView) {
				if(getResources().getBoolean(R.bool.LOG_VIEW))
					Log.d(getString(R.string.MyLog), "= Закрылся");
				// Another car may have been picked in the drawer, so the id is read again and
				// compared.
				NEW_PROFILE_ID_CAR = mSettings.getInt(getString(R.string.APP_PREFERENCES_GLOBAL_ID_CAR), 0);
				if(getResources().getBoolean(R.bool.LOG_VIEW))
					Log.d(getString(R.string.MyLog), "NEW_PROFILE_ID_CAR = " + NEW_PROFILE_ID_CAR + "  OLD_PROFILE_ID_CAR = " + OLD_PROFILE_ID_CAR);
				if(NEW_PROFILE_ID_CAR != OLD_PROFILE_ID_CAR) //Если сменили машину
				{
					// onDown is set so MyDownDB turns the spinner on itself, since no swipe
					// started this reload.
					onDown = true;
					refreshing();
				}
				OLD_PROFILE_ID_CAR = NEW_PROFILE_ID_CAR;
			}
      @Override
      public void onDrawerSlide(View drawerView, float slideOffset) {}
      @Override
      public void onDrawerStateChanged(int newState) {}
		});

		// загружаем данные
		myDownDB = new MyDownDB();
		// The first page loads at once with LIMIT_FROM 0. onDown starts true, so the spinner
		// shows.
		myDownDB.execute(strUrl);

		// слушатель скрола списка для дозагрузки
		scroll_list.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener()
		{
			@Override
			public void onScrollChanged()
			{
				// Pixels left below the visible area. Example: content 3000 high, scrolled to
				// 1700, viewport 900 gives 3000 - (1700 + 900) = 400, which is within 450, so a
				// page is requested.
				int distanceToEnd = (scroll_list.getChildAt(0).getHeight() - (scroll_list.getScrollY()+ scroll_list.getHeight()));
				// Three checks: no page request pending, the bottom within PROCENT_DOWNLOAD
				// pixels, and the offset still below the server's total. execute() runs
				// onPreExecute on the UI thread before it returns, so ACTIVE_DB is already true
				// for the next scroll event.
				if (!ACTIVE_DB )
					if (distanceToEnd <= PROCENT_DOWNLOAD)
						if(LIMIT_FROM < dbColl) {
							myDownDB = new MyDownDB();
							myDownDB.execute(strUrl);
						}
			}
		});
	} //***END ONCREATE***


		/*******************************************
		 ***Method для Buttons Click
		 *******************************************/
		public void goFloatAB(View v)
		{
			startActivity(new Intent(this, PlanAdd.class));
		}

		public void onFiltrDateFrom(View v)
		{
			if(getResources().getBoolean(R.bool.LOG_VIEW))
				Log.d(getString(R.string.MyLog), "Фильтр с");
			// Only changes the picker. The date is saved, and used by loads, only when goFAB
			// applies the filter.
			filtrDateFrom.setDate();
		}

		public void onFiltrDateTo(View v)
		{
			if(getResources().getBoolean(R.bool.LOG_VIEW))
				Log.d(getString(R.string.MyLog), "Фильтр до");
			filtrDateTo.setDate();
		}

		/*#######################################
    ## Слушатель Refresh экрана for SwipeRefresh
    ########################################*/
		@Override
		public void onRefresh()
		{
			// The swipe has already turned the spinner on, so the task must not turn it on again;
			// refreshing does the reload.
			onDown = false;
			refreshing();
		}

		void refreshing()
		{
			// Full reload: the car id is read again, the list and the ad bookkeeping are cleared,
			// and paging restarts from offset 0.
			myCarID     = mSettings.getInt(getString(R.string.APP_PREFERENCES_GLOBAL_ID_CAR), -1);
			noPrLoading.clear();
			ll_list.removeAllViews(); // очищаем, при фильтре чтобы перегрузить данные
			LIMIT_FROM = 0;
			LIMIT_STRANICA = 1;
			// cancel(true) keeps the old task's onPostExecute from running, so its rows are not
			// appended to the cleared list. The new task sets ACTIVE_DB again in its own
			// onPreExecute.
			if (myDownDB != null) myDownDB.cancel(true);
			myDownDB = new MyDownDB();
			myDownDB.execute(strUrl); // перезагрузка
		}


		/*########################################
		 *  BACK BUTTON
		 ########################################*/
		// Для кнопки Назад для закрытие меню
		@Override
		public void onBackPressed()
		{
			// Back closes layers in order: the drawer, then the filter panel, then the rate panel.
			// Only with none of them open does the default back handling run.
			if (myMenu.result != null && myMenu.result.isDrawerOpen())
				myMenu.result.closeDrawer();
			else if(viewFiltr)
			{
				filtr.startAnimation(animationFiltrOff);
			}
			else if(userRate) {
        rl_rate.startAnimation(aRateOff);
      }
			else
				super.onBackPressed(); // Upper_Button - Up_Button - выход
		}

		/************Choose Action Bar***************/
		@Override
		public boolean onCreateOptionsMenu(Menu menu)
		{
			// Inflate the menu; this adds items to the action bar if it is present.
			getMenuInflater().inflate(R.menu.menu_list, menu);
			return true;
		}

		/******************************************
		 // Обработка нажатий на иконки из Action Bar
		 *******************************************/
		@Override
		public boolean onOptionsItemSelected(MenuItem item)
		{
			switch (item.getItemId())
			{
				case R.id.menu_add:
					// Adding from the toolbar passes ITEM_PARAM_STATUS, taken from the
					// ITEM_PARAM_STATUS_ADD resource.
					Intent intent = new Intent(context, PlanAdd.class);
					intent.putExtra(getString(R.string.ITEM_PARAM_STATUS), getResources().getBoolean(R.bool.ITEM_PARAM_STATUS_ADD));
					startActivity(intent);
					return true;
				case R.id.menu_filtr:
					if(getResources().getBoolean(R.bool.LOG_VIEW))
						Log.d(getString(R.string.MyLog), "menu_filtr");
					// The toggle follows viewFiltr, which stays true until the closing animation
					// ends.
					if (!viewFiltr) {
						filtr.startAnimation(animationFiltrOn);
					} else if (viewFiltr) {
						filtr.startAnimation(animationFiltrOff);
					}
					return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

  /*#########################################
   *  Refresh - применить Фильтр и обновить
   #########################################*/
  public void goFAB(View v)
  {
    // The closing animation only starts here. The rest of the method runs at once and does not
    // wait for it.
    filtr.startAnimation(animationFiltrOff);
    myCarID     = mSettings.getInt(getString(R.string.APP_PREFERENCES_GLOBAL_ID_CAR), -1);
    ll_list.removeAllViews(); // очищаем, при фильтре чтобы перегрузить данные
    LIMIT_FROM = 0;
    LIMIT_STRANICA = 1;
    // Set to true so the task shows the spinner itself.
    onDown = true;
    //Записываем данные фильтра
    editor.putInt(getString(R.string.FILTR_PLAN_STATUS_ALL), rrb_filtr_plan);
    editor.putInt(getString(R.string.FILTR_PLAN_CATEGORY_ZATRATY), ccb_filtr_cat_zatraty);
    editor.putInt(getString(R.string.FILTR_PLAN_CATEGORY_DOHOGY), ccb_filtr_cat_dohody);
    editor.putInt(getString(R.string.FILTR_PLAN_CATEGORY_SERVICE), ccb_filtr_cat_service);
    editor.putInt(getString(R.string.FILTR_PLAN_CATEGORY_VNE_JOB), ccb_filtr_cat_vnejob);
    editor.putInt(getString(R.string.FILTR_PLAN_CATEGORY_VNU_JOB), ccb_filtr_cat_vnujob);
    editor.putLong(getString(R.string.FILTR_PLAN_PERIOD_FROM), filtrDateFrom.dateAndTime.getTimeInMillis());
    editor.putLong(getString(R.string.FILTR_PLAN_PERIOD_TO), filtrDateTo.dateAndTime.getTimeInMillis());
    editor.apply();
    noPrLoading.clear();
    // Same cancellation as in refreshing, so no rows from the old filter reach the cleared list.
    if (myDownDB != null) myDownDB.cancel(true);
    myDownDB = new MyDownDB();
    myDownDB.execute(strUrl); // перезагрузка
  }






		//----------------------------------------
		//---- Plans METHOD BUILD ITEM LINEAR
		//----------------------------------------
		void onBuildItem()
		{
			// Create our new LinearLayout object for each view and assign the
			// design
			LayoutInflater inf = LayoutInflater.from(context);
			// Inflated with attachToRoot false; the row is added to ll_list explicitly at the end
			// of the method.
			View view = inf.inflate(R.layout.plan_item, this.ll_list, false);


			LinearLayout  llClick = (LinearLayout) view.findViewById(R.id.ll_click);
			ImageView     iv_menu = (ImageView)  view.findViewById(R.id.iv_menu);
			ImageView     iv_zatr = (ImageView)  view.findViewById(R.id.iv_zatr);
			ImageView     iv_doh = (ImageView)  view.findViewById(R.id.iv_doh);
			ImageView     iv_servis = (ImageView)  view.findViewById(R.id.iv_servis);
			ImageView     iv_vn_rab = (ImageView)  view.findViewById(R.id.iv_vn_rab);
			ImageView     iv_vnu_rab = (ImageView)  view.findViewById(R.id.iv_vnu_rab);
			RelativeLayout rl_status = (RelativeLayout) view.findViewById(R.id.rl_status);
			TextView tv_name_kat = (TextView)  view.findViewById(R.id.tv_name_kat);
			TextView      tv_name = (TextView)  view.findViewById(R.id.tv_name);
			TextView      tv_datetime = (TextView)  view.findViewById(R.id.tv_datetime);
			TextView      tv_descript = (TextView)  view.findViewById(R.id.tv_descript);

			// Every value comes from the db* fields, so MyDownDB must have set all of them for
			// this item before the call.
			tv_name.setText(dbname);
			// First letter of the name as a badge. The name must not be empty, because
			// substring(0, 1) throws on an empty string.
			tv_name_kat.setText(dbname.substring(0,1));
			tv_descript.setText(dbdescription);
			// dbdate_add is already in milliseconds here.
			tv_datetime.setText(DateUtils.formatDateTime(context, dbdate_add, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME ));
			// Status 1 gets the on background; any other value gets the off background.
			if(dbstatus == 1) {//Вкл
				rl_status.setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.zz_det_status_on));
			} else {//Выкл
				rl_status.setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.zz_det_status_off));
      }

			// Each category icon is shown only when its flag is exactly 1.
			if(dbzatratj == 1) {iv_zatr.setVisibility(View.VISIBLE);} else {iv_zatr.setVisibility(View.GONE);}
			if(dbdohodj == 1) {iv_doh.setVisibility(View.VISIBLE);} else {iv_doh.setVisibility(View.GONE);}
			if(dbservices == 1) {iv_servis.setVisibility(View.VISIBLE);} else {iv_servis.setVisibility(View.GONE);}
			if(dbvnesh == 1) {iv_vn_rab.setVisibility(View.VISIBLE);} else {iv_vn_rab.setVisibility(View.GONE);}
			if(dbvnutr == 1) {iv_vnu_rab.setVisibility(View.VISIBLE);} else {iv_vnu_rab.setVisibility(View.GONE);}

			// The id is kept as a tag on the view. The listener reads it back from the view it
			// receives, through toString and parseInt.
			llClick.setTag(R.integer.f_tag_item_id, dbID);
			llClick.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent(context, HisItem.class);
					int getIDItem = Integer.parseInt(v.getTag(R.integer.f_tag_item_id).toString());
					intent.putExtra(getString(R.string.HISTORY_ITEM_ID_GO), getIDItem);
					// Passes CATEGORY_IT (901) as the history category, together with the id.
					intent.putExtra(getString(R.string.HISTORY_ITEM_CATEGORY_GO), CATEGORY_IT);
					startActivity(intent);
				}
			});

			iv_menu.setTag(R.integer.f_tag_item_id, dbID);
			// Создаем конкстное меню на каждый итем свое
			iv_menu.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View v)
				{
					// menuId and ItemID are shared fields; a delete copies them when it starts.
					menuId         = Integer.parseInt(v.getTag(R.integer.f_tag_item_id).toString());
					// Walks three parents up from the icon to reach the row. MyItemDelete later
					// calls removeView with this view, which removes only a direct child of
					// ll_list, so this depends on the nesting in plan_item.
					View pr        = (View)v.getParent();
					View ppr       = (View)pr.getParent();
          ItemID         = (View)ppr.getParent();
          PopupMenu popupMenu = new PopupMenu(context, v);
          popupMenu.inflate(R.menu.popum_menu_history);
          popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
          {
            public boolean onMenuItemClick(MenuItem item)
            {
              switch (item.getItemId())
              {
                case R.id.rename:
                  if (getResources().getBoolean(R.bool.LOG_VIEW))
                    Log.d(getString(R.string.MyLog), "Редактирование через попуп меню");
                  Intent iEdit = new Intent(context, PlanAdd.class);
                  // Editing reuses PlanAdd, with the id and PLAN_ADD_AND_EDIT set to true.
                  iEdit.putExtra(getString(R.string.PLAN_EDIT_ID), menuId);
                  iEdit.putExtra(getString(R.string.PLAN_ADD_AND_EDIT), true);
                  startActivity(iEdit);
                  return true;
                case R.id.delete:
                  if (getResources().getBoolean(R.bool.LOG_VIEW))
                    Log.d(getString(R.string.MyLog), "Удалить через меню");
                  // A new task is made for each delete, since an AsyncTask can be executed only
                  // once.
                  myItemDelete = new MyItemDelete();
                  myItemDelete.execute(strUrlDelete);
                  return true;
                case R.id.copy:
                  if (getResources().getBoolean(R.bool.LOG_VIEW))
                    Log.d(getString(R.string.MyLog), "Добавить по шаблону");
                  // Copying as a template needs the pro flag. Without it, a dialog offers
                  // ToolPaymentPro instead.
                  if (mSettings.getBoolean(getString(R.string.APP_PREFERENCES_GLOBAL_PRO), false)) //если true
                  {
                    Intent iCopy = new Intent(context, PlanAdd.class);
                    iCopy.putExtra(getString(R.string.PLAN_EDIT_ID), menuId);
                    iCopy.putExtra(getString(R.string.PUTEXTRA_COPY), true);
                    startActivity(iCopy);
                  } else {
                    // setCancelable(false) leaves the two buttons as the only way to close the
                    // dialog.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(getString(R.string.f_pro_version))
                        .setMessage(getString(R.string.f_pro_text))
                        .setCancelable(false)
                        .setNegativeButton(getString(R.string.f_otmena),
                            new DialogInterface.OnClickListener() {
                              public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                              }
                            });
                    builder.setPositiveButton(getString(R.string.f_priobresti),
                        new DialogInterface.OnClickListener() {
                          public void onClick(DialogInterface dialog, int id) {
                            //Покупка приложения
                            Intent iIBuyPr = new Intent(context, ToolPaymentPro.class);
                            startActivity(iIBuyPr);
                          } //Покупка приложения
                        });
                    AlertDialog alert = builder.create();
                    alert.show();
                  }
                  return true;

                default:
                  // Returning false leaves any other item unhandled.
                  return false;
              }
            }
          });
          popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
            }
          });
          popupMenu.show();
        }
      });

			// Функция добавления элемента, который мы сгенерировали в ScrollView
			this.ll_list.addView(view);
		}


	/*##########################################
      ** Операции с базой
      ##########################################*/
		// Удалить запрос
		private class MyItemDelete extends AsyncTask<String, String, String> {
			/**
			 * Stays the string "null" unless a reply body was read; onPostExecute skips parsing in
			 * that case.
			 */
			String resultToDisplay= "null"; // результат закачки
			/**
			 * Used by doInBackground and onPostExecute in place of the shared menuId and ItemID.
			 */
			int delId; View delItem;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				delId = menuId; delItem = ItemID;
				if(onDown)
					mSwipeRefreshLayout.setRefreshing(true);
			}

			protected String doInBackground(String... args) {
				String urldisplay = args[0];
				InputStream in = null;

				ToolPortConnect connect = new ToolPortConnect();
				// When offline, no request is made: goAlterDialog is set and the result stays
				// "null".
				if(connect.isOnline())
				{
					goAlterDialog = false;
					// Делаем запрос к серверу и возвращаем полученный результат
					HttpURLConnection urlConnection = null;
					try {
						// The body is the form-encoded id_item, written to the output stream
						// before the response is read.
						URL url = new URL(urldisplay);
						if(getResources().getBoolean(R.bool.LOG_VIEW))
							Log.d(getString(R.string.MyLog), "url = " + url);
						urlConnection = (HttpURLConnection)url.openConnection();
						urlConnection.setReadTimeout(READ_TIMEOUT);
						urlConnection.setConnectTimeout(CONNECT_TIMEOUT);

						urlConnection.setRequestMethod("POST");
						// включаем вывод данных
						urlConnection.setDoInput(true);
						urlConnection.setDoOutput(true);

						// формируем параметры
						String query = new Uri.Builder()
								.appendQueryParameter("id_item", ""+delId)
								.build()
								.getEncodedQuery();

						// получаем поток и пишем в него параметры, закрываем поток
						OutputStream os = urlConnection.getOutputStream();
						BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
						writer.write(query);
						writer.flush();
						writer.close();
						os.close();

						// getOutputStream has already opened the connection, so this call adds
						// nothing.
						urlConnection.connect();

						// Отсюда можно получить ответ при желании
						in = new BufferedInputStream(urlConnection.getInputStream());
					} catch (Exception e) {
						// Any failure, from building the URL to getting the response, lands here:
						// goAlterDialog is set and in stays null, so no body is read.
						goAlterDialog = true;
						if(getResources().getBoolean(R.bool.LOG_VIEW))
							Log.d(getString(R.string.MyLog), "Exception");
					}
					if(in != null)
					{
						try {
							// Reads the whole body as UTF-8. If reading fails, resultToDisplay
							// keeps "null".
							resultToDisplay = IOUtils.toString(in, "UTF-8");
							in.close();
						} catch (IOException e) {
							if(getResources().getBoolean(R.bool.LOG_VIEW))
								Log.d(getString(R.string.MyLog), "IOException");
						}
					}
					// Disconnect runs whether or not a body was read.
					if(urlConnection != null)
						urlConnection.disconnect();
				}
				else
				{
					goAlterDialog = true;
				}

				return resultToDisplay;
			}

			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// Reset so that the next task shows the spinner itself.
				onDown = true;

				// Ошибка подключения
				if(goAlterDialog) {
					new ToolSnackbarLong(context, ll_back, getString(R.string.error_connect_text), R.color.md_lime_500, R.color.text_dark_primary);
				}

				mSwipeRefreshLayout.setRefreshing(false);
				int otvet = 0;
				if(getResources().getBoolean(R.bool.LOG_VIEW))
					Log.d(getString(R.string.MyLog), "resultToDisplay = " + resultToDisplay);
				// The reply carries data.error and, for error 0, message.code. Error 0 shows that
				// code in a dialog; error 1 means the item was deleted. A missing key or bad JSON
				// ends in JSONException and changes nothing.
				if(!resultToDisplay.equals("null")) // ответ пришел
				{
					// Парсинг ответа
					try {
						JSONObject jsonRootObject = new JSONObject(result);
						// Выталкиваем ошибку
						JSONObject jsonData = jsonRootObject.getJSONObject("data");
						otvet = jsonData.getInt("error");

						if(otvet == 0)
						{
							JSONObject jsonMessage = jsonRootObject.getJSONObject("message");
							ErrorCode = jsonMessage.getString("code");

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
						}
						else if(otvet == 1)
						{
              // Удаляем элемент
              ll_list.removeView(delItem);
              // One row fewer on screen and on the server, so the next offset and the total both
              // drop by one. Example: after two pages LIMIT_FROM is 30; one delete makes it 29, so
              // the next page starts at 29 and the row that moved up into position 29 is not
              // skipped.
              LIMIT_FROM--; dbColl--;
              mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.f_plan_err_del), R.color.md_green_500, R.color.md_white_1000);
            }
					}
					catch (JSONException e)
					{
						if(getResources().getBoolean(R.bool.LOG_VIEW))
							Log.d(getString(R.string.MyLog), "JSONException");
					}
				}
				if(getResources().getBoolean(R.bool.LOG_VIEW))
					Log.d(getString(R.string.MyLog), "otvet = " + otvet);
			}
		}

		// Закачать данные
		private class MyDownDB extends AsyncTask<String, String, String> {
			String resultToDisplay= "null"; // результат закачки

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// Saved millisecond bounds become seconds for fdatefrom and fdateto. For the
				// default start, 1262304000000 / 1000 = 1262304000, which fits in an int.
				filtrDateFromInt = (int)(mSettings.getLong(getString(R.string.FILTR_PLAN_PERIOD_FROM), 1262304000000L)/1000);
				filtrDateToInt = (int)(mSettings.getLong(getString(R.string.FILTR_PLAN_PERIOD_TO), 1924991940000L)/1000);
				if(getResources().getBoolean(R.bool.LOG_VIEW))
					Log.d(getString(R.string.MyLog), "filtrDateFromInt " + filtrDateFromInt);
				if(getResources().getBoolean(R.bool.LOG_VIEW))
					Log.d(getString(R.string.MyLog), "filtrDateToInt " + filtrDateToInt);

				// 2 вкл/ 1 выкл/ 0 все
        if (mSettings.getInt(getString(R.string.FILTR_PLAN_STATUS_ALL), 0) == 2)
          fPlans = " (1)";
        else if (mSettings.getInt(getString(R.string.FILTR_PLAN_STATUS_ALL), 0) == 1)
          fPlans = " (0)";
        else if (mSettings.getInt(getString(R.string.FILTR_PLAN_STATUS_ALL), 0) == 0)
          fPlans = " (0, 1)";

        // Filters come from preferences, so checkbox changes not yet applied with goFAB do not
        // affect this load.
        fzatratj = mSettings.getInt(getString(R.string.FILTR_PLAN_CATEGORY_ZATRATY), 1);
        fdohodj  = mSettings.getInt(getString(R.string.FILTR_PLAN_CATEGORY_DOHOGY), 1);
        fservices = mSettings.getInt(getString(R.string.FILTR_PLAN_CATEGORY_SERVICE), 1);
        fvnesh = mSettings.getInt(getString(R.string.FILTR_PLAN_CATEGORY_VNE_JOB), 1);
        fvnutr = mSettings.getInt(getString(R.string.FILTR_PLAN_CATEGORY_VNU_JOB), 1);

        // Set on the UI thread before execute() returns, so the scroll listener cannot start a
        // second page in the meantime.
        ACTIVE_DB = true;
        if(onDown)
          mSwipeRefreshLayout.setRefreshing(true);
      }

      protected String doInBackground(String... args)
      {
        String urldisplay = args[0];
        InputStream in = null;

        ToolPortConnect connect = new ToolPortConnect();
        // Same request path as MyItemDelete, with the car, the offset, LIMIT_PERIOD and the filter
        // values as the form body.
        if (connect.isOnline()) {
          goAlterDialog = false;
          // Делаем запрос к серверу и возвращаем полученный результат
          HttpURLConnection urlConnection = null;
          try {
            URL url = new URL(urldisplay);
            if (getResources().getBoolean(R.bool.LOG_VIEW))
              Log.d(getString(R.string.MyLog), "url = " + url);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(READ_TIMEOUT);
            urlConnection.setConnectTimeout(CONNECT_TIMEOUT);

            urlConnection.setRequestMethod("POST");
            // включаем вывод данных
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

            // формируем параметры
            String query = new Uri.Builder()
                .appendQueryParameter("car_id", "" + myCarID)
                .appendQueryParameter("limit_from", "" + LIMIT_FROM)
                .appendQueryParameter("limit", "" + LIMIT_PERIOD)
                .appendQueryParameter("fdatefrom", "" + filtrDateFromInt)
                .appendQueryParameter("fdateto", "" + filtrDateToInt)
                .appendQueryParameter("fplans", "" + fPlans)
                .appendQueryParameter("fzatratj", "" + fzatratj)
                .appendQueryParameter("fdohodj", "" + fdohodj)
                .appendQueryParameter("fservices", "" + fservices)
                .appendQueryParameter("fvnesh", "" + fvnesh)
                .appendQueryParameter("fvnutr", "" + fvnutr)
                .build()
                .getEncodedQuery();
            if (getResources().getBoolean(R.bool.LOG_VIEW))
              Log.d(getString(R.string.MyLog), "query" + query);
            // получаем поток и пишем в него параметры, закрываем поток
            OutputStream os = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(query);
            writer.flush();
            writer.close();
            os.close();

            urlConnection.connect();

            // Отсюда можно получить ответ при желании
            in = new BufferedInputStream(urlConnection.getInputStream());
          } catch (Exception e) {
            goAlterDialog = true;
            if (getResources().getBoolean(R.bool.LOG_VIEW))
              Log.d(getString(R.string.MyLog), "Exception");
          }
          if (in != null) {
            try {
              resultToDisplay = IOUtils.toString(in, "UTF-8");
              in.close();
            } catch (IOException e) {
              if (getResources().getBoolean(R.bool.LOG_VIEW))
                Log.d(getString(R.string.MyLog), "IOException");
            }
          }
          if (urlConnection != null)
            urlConnection.disconnect();
        }
        else
        {
          goAlterDialog = true;
        }

        return resultToDisplay;
      }

      /**
       * Runs on the UI thread. It shows connection and server errors, builds rows for a successful
       * page, and then releases the load guard and, after a page, advances the offset.
       */
      protected void onPostExecute(String result)
      {
        super.onPostExecute(result);
        onDown = true;

        // Ошибка подключения
        if(goAlterDialog)
        {
          new ToolSnackbarLong(context, ll_back, getString(R.string.error_connect_text), R.color.md_lime_500, R.color.text_dark_primary);
        }

        mSwipeRefreshLayout.setRefreshing(false);
        int otvet = 0;
        if(getResources().getBoolean(R.bool.LOG_VIEW))
          Log.d(getString(R.string.MyLog), "resultToDisplay = " + resultToDisplay);
        // With the "null" result nothing is built, otvet stays 0, and the offset does not move.
        if(resultToDisplay.equals("null")) // если пустой ответ
        {
        }
        else
        {
          // Парсинг ответа и построение элементов списка
          try {
            JSONObject jsonRootObject = new JSONObject(result);
            // Выталкиваем ошибку
            JSONObject jsonData = jsonRootObject.getJSONObject("data");
            // Error 0 means the server sent a message code to show; error 1 carries coll and the
            // item array.
            otvet = jsonData.getInt("error");

            if(otvet == 0)
            {
              JSONObject jsonMessage = jsonRootObject.getJSONObject("message");
              ErrorCode = jsonMessage.getString("code");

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
            }
            else if(otvet == 1)
            {
              // Определяем СКОЛЬКО ВСЕГО строк
              dbColl = jsonData.getInt("coll");

              /* итерируем по массиву разобранный  */
              JSONArray jsonArray = jsonRootObject.getJSONArray("item");
              for (int it = 0; it < jsonArray.length(); it++) {
                JSONObject jsonObject = jsonArray.getJSONObject(it);

                // getInt and getString throw JSONException on a missing key, which stops the loop.
                // Rows built so far stay, ToolLoadPR is not started, and otvet is already 1, so
                // the offset still advances.
                dbID         = jsonObject.getInt("id");
                dbname         = jsonObject.getString("name");
                dbdescription         = jsonObject.getString("description");
                dbdate_add         = jsonObject.getInt("date_add");
                dbdate_to         = jsonObject.getInt("date_to");
                dbstatus         = jsonObject.getInt("status");
                dbzatratj         = jsonObject.getInt("zatratj");
                dbdohodj         = jsonObject.getInt("dohodj");
                dbservices         = jsonObject.getInt("services");
                dbvnesh         = jsonObject.getInt("vnesh");
                dbvnutr         = jsonObject.getInt("vnutr");

                // Example: 1500000000 seconds becomes 1500000000000 ms. dbdate_add is a long, so
                // the product does not overflow.
                dbdate_add = dbdate_add*1000; // секунды PHP переводим в миллисекунды

                // шаг на экран
                onBuildItem();
              } // for
              // Runs once per loaded page, after that page's rows are in ll_list.
              new ToolLoadPR(context, ll_list, display, 1, noPrLoading).execute();
            }
          } catch (JSONException e) {
            if (getResources().getBoolean(R.bool.LOG_VIEW))
              Log.d(getString(R.string.MyLog), "JSONException");
          }
        }
        if (getResources().getBoolean(R.bool.LOG_VIEW))
          Log.d(getString(R.string.MyLog), "otvet = " + otvet);
        // The guard is released even after a failure. Because the offset then stays where it was,
        // the next scroll retries the same page.
        ACTIVE_DB = false;
        // The offset moves on by one page (LIMIT_PERIOD, 15) only after a request that returned a
        // page of items. For example, with coll = 40 the pages start at
        // 0, 15 and 30. After the third page LIMIT_FROM is 45, which is not below 40, so the
        // scroll listener stops loading more.
        if (otvet == 1)
          LIMIT_FROM = LIMIT_FROM + LIMIT_PERIOD;
      }
    }

	} // END ALL CLASS
