/*
 * Entry screen for one car-maintenance record, saved to a server for the car id held in shared
 * preferences. onCreate binds the views and reads the edit, copy and item-id extras; in edit or
 * copy mode it starts MyItemDown, which posts the item id and fills the form from the JSON "item"
 * it gets back. Choosing menu_done runs onDataUpload, which checks and copies the form into the i*
 * fields, turns the checked boxes into numeric codes, and starts MyAddItem to post them. Both
 * tasks are inner classes sharing the i* fields, goAlterDialog and ErrorCode, and report the
 * server's data.error flag through dialogs or snackbars.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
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
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The form values are kept as instance fields rather than passed as task parameters, because the
 * inner AsyncTasks read them directly from the background thread; onDataUpload must finish filling
 * them before MyAddItem starts.
 */
public class RasTO extends AppCompatActivity {
	/**
	 * Both timeouts are in milliseconds as HttpURLConnection expects, so 300000 gives each connect
	 * and each read up to five minutes.
	 */
	private static final int		CONNECT_TIMEOUT			= 300000;
	private static final int		READ_TIMEOUT			= 300000;
	private static final String		KEY_TITLE				= "title";
	Intent							intent;
	LinearLayout					ll_back;
	/**
	 * Declaration order matters: the first twelve boxes are work types coded 1 to 12 and the rest
	 * are materials coded 1 to 13. onDataUpload encodes and MyItemDown decodes with this same
	 * mapping, so reordering or inserting a box means changing both.
	 */
	CheckBox						cbTo_to_cb_to_ar, cbToto_cb_to_pp,
		cbTof_to_cb_to_ts,
		cbTof_to_cb_to_torm,
		cbTof_to_cb_to_sdr,
		cbTof_to_cb_to_to,
		cbTof_to_cb_to_doie,
		cbTof_to_cb_to_mr,
		cbTof_to_cb_to_dikrd,
		cbTof_to_cb_to_shir,
		cbTof_to_cb_to_serr,
		cbTof_to_cb_to_svog,

		cbMatf_to_mat_cb_mat_to_ar,
		cbMatf_to_mat_cb_mat_to_vf,
		cbMatf_to_mat_cb_mat_to_mf,
		cbMatf_to_mat_cb_mat_to_tf,
		cbMatf_to_mat_cb_mat_to_fv,
		cbMatf_to_mat_cb_mat_to_tk,
		cbMatf_to_mat_cb_mat_to_svetchi,
		cbMatf_to_mat_cb_mat_to_rgrm,
		cbMatf_to_mat_cb_mat_to_lam,
		cbMatf_to_mat_cb_mat_to_vp,
		cbMatf_to_mat_cb_mat_to_mm,
		cbMatf_to_mat_cb_mat_to_oz,
		cbMatf_to_mat_cb_mat_to_tz;
	/**
	 * Reused for every save; onDataUpload clears both before adding codes, so each request carries
	 * only the boxes checked at that moment.
	 */
	List<Integer>					iJobsList, iDetList;
	ScrollView						sv_body;
	Switch							sw_to_notif;
	LinearLayout					ll_to_notif_on, rl_calc;
	ImageView						iv_calc;
	EditText						etOdometr, etNotifDay, etNotifKm, etSum,
		etJobSvoy, etMaterSvoe, etSumMat, et_comment, etMyEventId;
	AutoCompleteTextView			etServiceName, etServiceAddress,
		etServiceNaryd;
	LinearLayout					ll_event_ots, ll_event, ll_event_load;
	ProgressBar						pb_event;
	Spinner							sp_event;
	TextView						tv_datetime;
	RadioButton						rb_eto, rb_to;
	private SharedPreferences		mSettings;
	SharedPreferences.Editor		editor;
	ToolDataSet						myDate;
	/**
	 * Read from preferences in onCreate; when false the event section stays hidden and no
	 * ToolEventLoad runs, either at start or after a download.
	 */
	private Boolean					SET_SHOW_EVENT			= true;
	/**
	 * Sent as idMyEvent; reset to 0 on every save and then taken from the hidden etMyEventId
	 * field, so 0 means no event chosen.
	 */
	int								idMyEvent				= 0;
	ToolSnackbar					mSnackbar;
	/**
	 * Written by doInBackground and read by onPostExecute of whichever task ran last; true means
	 * the device was offline or the request threw, and a connection-error snackbar is shown.
	 */
	Boolean							goAlterDialog			= false;
	Toolbar							toolbar					= null;
	Context							context;
	MyItemDown						myItemDown;
	MyAddItem						myAddItem;
	/**
	 * Passed to every ToolAutoTextLoad call, with the last argument 0, 1 or 2 telling apart the
	 * service name, address and order-number fields.
	 */
	final static private int		CATEGORY_IT				= 205;
	/**
	 * Filled from message.code in a failed reply and appended to the error dialog text.
	 */
	String							ErrorCode				= "";
	int								myCarID					= 0;
	/**
	 * EDIT and ITEM_ID come from intent extras; ITEM_ID is the record to download and, in edit
	 * mode, the record to overwrite.
	 */
	Boolean							EDIT					= false;
	int								ITEM_ID					= 0;
	/**
	 * Seconds rather than milliseconds: onDataUpload divides the picker's time by 1000 and
	 * MyItemDown multiplies by 1000 again.
	 */
	int								iDateTime				= 0;
	String							strUrl					= ToolVars.SITE_URL + "/php/m/ver-45/cos_to_add";
	String							strUrlDown				= ToolVars.SITE_URL + "/php/m/ver-45/cos_to_down";
	/**
	 * 0 when rb_eto is checked, 1 when rb_to is checked; only the checked-true callbacks change
	 * it.
	 */
	int								iType					= 0;
	double							iOdometr				= 0;
	/**
	 * 1 while the reminder switch is on, else 0; the server gets it as iHranenie and MyItemDown
	 * uses it to restore the switch.
	 */
	int								iHranenie				= 0;
	int								iPeriodMonts			= 0;
	int								iPeriodKM				= 0;
	/**
	 * iJobs and iDet hold the encoded code lists sent to the server; on download they are split on
	 * single spaces back into codes.
	 */
	String							iJobs					= "";
	String							iMyJobs					= "";
	String							iDet					= "";
	String							iMyDet					= "";
	double							iSummDet				= 0;
	double							iSumm					= 0;
	String							iServiceName			= "";
	String							iServiceAddress			= "";
	String							iServiceNumNaryad		= "";
	String							iComment				= "";
	MenuItem						menuItemDone;
	/**
	 * When true the downloaded record is used as a template: its date is not copied and the save
	 * goes out as a new record, not an edit.
	 */
	private Boolean					COPY_TO_TEMPLATE		= false;

	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ras_to);
		intent = getIntent();
		// All persistent values used here, such as the car id, car name, last odometer and the
		// show-event flag, come from this private preferences file.
		mSettings = getSharedPreferences(getString(R.string.APP_PREFERENCES),
			Context.MODE_PRIVATE);
		editor = mSettings.edit();
		// Defaults to 0 when no car has been chosen; the value is sent unchanged as forevCarID.
		myCarID = mSettings.getInt(
			getString(R.string.APP_PREFERENCES_GLOBAL_ID_CAR), 0);

		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		// Created once here so the save path only needs to clear them.
		iJobsList = new ArrayList<Integer>();
		iDetList = new ArrayList<Integer>();

		// Виды работ
		cbTo_to_cb_to_ar = (CheckBox) findViewById(R.id.cbTo_to_cb_to_ar);
		cbToto_cb_to_pp = (CheckBox) findViewById(R.id.cbToto_cb_to_pp);
		cbTof_to_cb_to_ts = (CheckBox) findViewById(R.id.cbTof_to_cb_to_ts);
		cbTof_to_cb_to_torm = (CheckBox) findViewById(R.id.cbTof_to_cb_to_torm);
		cbTof_to_cb_to_sdr = (CheckBox) findViewById(R.id.cbTof_to_cb_to_sdr);
		cbTof_to_cb_to_to = (CheckBox) findViewById(R.id.cbTof_to_cb_to_to);
		cbTof_to_cb_to_doie = (CheckBox) findViewById(R.id.cbTof_to_cb_to_doie);
		cbTof_to_cb_to_mr = (CheckBox) findViewById(R.id.cbTof_to_cb_to_mr);
		cbTof_to_cb_to_dikrd = (CheckBox) findViewById(R.id.cbTof_to_cb_to_dikrd);
		cbTof_to_cb_to_shir = (CheckBox) findViewById(R.id.cbTof_to_cb_to_shir);
		cbTof_to_cb_to_serr = (CheckBox) findViewById(R.id.cbTof_to_cb_to_serr);
		cbTof_to_cb_to_svog = (CheckBox) findViewById(R.id.cbTof_to_cb_to_svog);

		// Материалы
		cbMatf_to_mat_cb_mat_to_ar = (CheckBox) findViewById(R.id.cbMatf_to_mat_cb_mat_to_ar);
		cbMatf_to_mat_cb_mat_to_vf = (CheckBox) findViewById(R.id.cbMatf_to_mat_cb_mat_to_vf);
		cbMatf_to_mat_cb_mat_to_mf = (CheckBox) findViewById(R.id.cbMatf_to_mat_cb_mat_to_mf);
		cbMatf_to_mat_cb_mat_to_tf = (CheckBox) findViewById(R.id.cbMatf_to_mat_cb_mat_to_tf);
		cbMatf_to_mat_cb_mat_to_fv = (CheckBox) findViewById(R.id.cbMatf_to_mat_cb_mat_to_fv);
		cbMatf_to_mat_cb_mat_to_tk = (CheckBox) findViewById(R.id.cbMatf_to_mat_cb_mat_to_tk);
		cbMatf_to_mat_cb_mat_to_svetchi = (CheckBox) findViewById(R.id.cbMatf_to_mat_cb_mat_to_svetchi);
		cbMatf_to_mat_cb_mat_to_rgrm = (CheckBox) findViewById(R.id.cbMatf_to_mat_cb_mat_to_rgrm);
		cbMatf_to_mat_cb_mat_to_lam = (CheckBox) findViewById(R.id.cbMatf_to_mat_cb_mat_to_lam);
		cbMatf_to_mat_cb_mat_to_vp = (CheckBox) findViewById(R.id.cbMatf_to_mat_cb_mat_to_vp);
		cbMatf_to_mat_cb_mat_to_mm = (CheckBox) findViewById(R.id.cbMatf_to_mat_cb_mat_to_mm);
		cbMatf_to_mat_cb_mat_to_oz = (CheckBox) findViewById(R.id.cbMatf_to_mat_cb_mat_to_oz);
		cbMatf_to_mat_cb_mat_to_tz = (CheckBox) findViewById(R.id.cbMatf_to_mat_cb_mat_to_tz);
		// Клавиатура
		sv_body = (ScrollView) findViewById(R.id.sv_body);
		rl_calc = (LinearLayout) findViewById(R.id.rl_calc);
		iv_calc = (ImageView) findViewById(R.id.iv_calc);
		etNotifDay = (EditText) findViewById(R.id.etNotifDay);
		etNotifKm = (EditText) findViewById(R.id.etNotifKm);

		etServiceName = (AutoCompleteTextView) findViewById(R.id.etServiceName);
		etServiceAddress = (AutoCompleteTextView) findViewById(R.id.etServiceAddress);
		etServiceNaryd = (AutoCompleteTextView) findViewById(R.id.etServiceNaryd);
		etSum = (EditText) findViewById(R.id.etSum);
		etSumMat = (EditText) findViewById(R.id.etSumMat);
		etMaterSvoe = (EditText) findViewById(R.id.etMaterSvoe);
		etJobSvoy = (EditText) findViewById(R.id.etJobSvoy);
		etOdometr = (EditText) findViewById(R.id.etOdometr);
		et_comment = (EditText) findViewById(R.id.et_comment);

		// Starts a suggestion load only when the text length becomes exactly 1, so typing "A" then
		// "Ab" queries once, for "A". Setting text from code also passes through this watcher, and
		// context is read only when the callback runs, after onCreate has set it.
		etServiceName.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start,
				int before, int count) {
				if (etServiceName.getText().length() == 1) {
					new ToolAutoTextLoad(context, etServiceName,
						etServiceName.getText().toString(), CATEGORY_IT,
						0).execute();
				}
			}

			public void beforeTextChanged(CharSequence s, int start,
				int count, int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});

		// Same one-character trigger as the service name, with field index 1.
		etServiceAddress.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start,
				int before, int count) {
				if (etServiceAddress.getText().length() == 1) {
					new ToolAutoTextLoad(context, etServiceAddress,
						etServiceAddress.getText().toString(),
						CATEGORY_IT, 1).execute();
				}
			}

			public void beforeTextChanged(CharSequence s, int start,
				int count, int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});

		// Same one-character trigger, with field index 2.
		etServiceNaryd.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start,
				int before, int count) {
				if (etServiceNaryd.getText().length() == 1) {
					new ToolAutoTextLoad(context, etServiceNaryd,
						etServiceNaryd.getText().toString(),
						CATEGORY_IT, 2).execute();
				}
			}

			public void beforeTextChanged(CharSequence s, int start,
				int count, int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});
		// Starts a new record at the highest odometer saved so far; a float of 0 shows as "0.0"
		// when nothing is stored.
		etOdometr.setText("" + mSettings.getFloat(
			getString(R.string.APP_PREFERENCES_GLOBAL_ODOMETR), 0f));

		rb_eto = (RadioButton) findViewById(R.id.rb_eto);
		rb_to = (RadioButton) findViewById(R.id.rb_to);
		// A radio group fires for both buttons on each change; only the button becoming checked
		// writes iType, so the unchecked callback is ignored.
		rb_eto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
				if (isChecked) {
					iType = 0;
				}
			}
		});
		rb_to.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
				if (isChecked) {
					iType = 1;
				}
			}
		});

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		toolbar.setBackgroundColor(0xFFF44336);
		getSupportActionBar().setHomeButtonEnabled(true);
		// context must be set before ToolCalculator, ToolEventLoad, ToolDataSet and the tasks
		// below use it.
		context = this;
		getSupportActionBar().setSubtitle(
			mSettings.getString(
				getString(R.string.APP_PREFERENCES_CAR_NAME),
				""));
		new ToolCalculator(context, rl_calc, etSum, iv_calc);

		// Missing extras fall back to a new record: EDIT false, ITEM_ID 0, COPY_TO_TEMPLATE false.
		if (intent != null) {
			EDIT = intent.getBooleanExtra(
				getString(R.string.PUTEXTRA_EDIT), false);
			ITEM_ID = intent.getIntExtra(
				getString(R.string.PUTEXTRA_ID), 0);
			COPY_TO_TEMPLATE = intent.getBooleanExtra(
				getString(R.string.PUTEXTRA_COPY), false);
		}
		SET_SHOW_EVENT = mSettings.getBoolean(
			getString(R.string.APP_SHOW_EVENT), true);

		ll_event_ots = (LinearLayout) findViewById(R.id.ll_event_ots);
		ll_event = (LinearLayout) findViewById(R.id.ll_event);
		pb_event = (ProgressBar) findViewById(R.id.pb_event);
		ll_event_load = (LinearLayout) findViewById(R.id.ll_event_load);
		sp_event = (Spinner) findViewById(R.id.sp_event);
		// Never placed in the layout; it only holds the chosen event id as text, and onDataUpload
		// parses it.
		etMyEventId = new EditText(context);

		// For a new record the event spinner is loaded now with id 0. In edit or copy mode it is
		// left empty here because MyItemDown loads it later with the record's saved event id.
		if (SET_SHOW_EVENT) {
			ll_event_ots.setVisibility(View.VISIBLE);
			ll_event.setVisibility(View.VISIBLE);
			if (EDIT == true || COPY_TO_TEMPLATE == true) {

			}
			else {
				new ToolEventLoad(context, etMyEventId, pb_event,
					ll_event_load, sp_event, 0);
			}
		}
		else {
			ll_event_ots.setVisibility(View.GONE);
			ll_event.setVisibility(View.GONE);
		}

		if (EDIT == true) {
			getSupportActionBar().setTitle(
				getResources().getString(R.string.f_plan_edit).toString());
		}
		tv_datetime = (TextView) findViewById(R.id.tv_datetime);
		// setInitialDateTime gives new records a starting date; MyItemDown overwrites dateAndTime
		// in edit mode.
		myDate = new ToolDataSet(context, tv_datetime);
		myDate.setInitialDateTime();

		sw_to_notif = (Switch) findViewById(R.id.sw_to_notif);
		ll_to_notif_on = (LinearLayout) findViewById(R.id.ll_to_notif_on);

		// Turning the switch off hides the period fields, clears them and sets iHranenie to 0;
		// turning it on only shows them and sets 1. MyItemDown and the post-save reset both rely
		// on this listener by calling setChecked.
		sw_to_notif
			.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
					if (isChecked) {
						ll_to_notif_on.setVisibility(View.VISIBLE);
						iHranenie = 1;
					}
					else {
						ll_to_notif_on.setVisibility(View.GONE);
						iHranenie = 0;
						etNotifDay.setText("");
						etNotifKm.setText("");
					}
				}
			});

		// Edit and copy both download the stored record; they differ later in whether the date is
		// copied and which id and item_edit flag the save sends.
		if (EDIT == true) {
			myItemDown = new MyItemDown();
			myItemDown.execute(strUrlDown);
		}
		if (COPY_TO_TEMPLATE == true) {
			getSupportActionBar().setTitle(
				getResources().getString(R.string.f_pattern).toString());
			myItemDown = new MyItemDown();
			myItemDown.execute(strUrlDown);
		}
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Закрываем окно
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_save, menu);
		return true;
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Hides the keyboard before any menu action.
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (super.getCurrentFocus() != null)
			inputManager
				.hideSoftInputFromWindow(
					super.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		// Handle item selection
		switch (item.getItemId()) {
		// Shows the time picker, then the date picker, both writing into myDate.
		case R.id.menu_date:
			myDate.setTime();
			myDate.setDate();
			return true;
		case R.id.menu_done:
			// Kept so MyAddItem can disable the button while posting and enable it again;
			// onDataUpload must be reached only through this path, because MyAddItem uses
			// menuItemDone without a null check.
			menuItemDone = item;
			onDataUpload();
			return true;
		case android.R.id.home:
			// Закрываем окно
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	public void otTimeSet(View v) {
		myDate.setTime();
		myDate.setDate();
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////////
	void onDataUpload() {
		// Данные проверяем
		if (etOdometr.getText().length() == 0) {
			mSnackbar = new ToolSnackbar(context, ll_back,
				getString(R.string.errornonodom), R.color.md_red_500,
				R.color.md_white_1000);
			return;
		}
		if (etSum.getText().length() == 0) {
			mSnackbar = new ToolSnackbar(context, ll_back,
				getString(R.string.fuel_err_summ_non),
				R.color.md_red_500, R.color.md_white_1000);
			return;
		}
		// With the reminder on, at least one of the month and kilometre periods is needed; either
		// one alone passes.
		if (sw_to_notif.isChecked() &&
			etNotifDay.getText().length() == 0 &&
			etNotifKm.getText().length() == 0) {
			mSnackbar = new ToolSnackbar(context, ll_back,
				getString(R.string.err_per_uvedom),
				R.color.md_red_500, R.color.md_white_1000);
			return;
		}

		// The prefilled value "12345.0" parses to 12345.0. Text that cannot be parsed, such as a
		// lone ".", stops the save with an error snackbar.
		try {
		iOdometr = Double.parseDouble(etOdometr.getText().toString());

		if (sw_to_notif.isChecked()) {
			if (etNotifDay.getText().length() != 0) {
				// Periods are parsed as whole numbers, so "1.5" throws and the catch below stops
				// the save; an empty field becomes 0.
				iPeriodMonts = Integer.parseInt(etNotifDay.getText()
					.toString());
			}
			else {
				iPeriodMonts = 0;
			}
			if (etNotifKm.getText().length() != 0) {
				iPeriodKM = Integer.parseInt(etNotifKm.getText()
					.toString());
			}
			else {
				iPeriodKM = 0;
			}
		}

		// Converts the picker's milliseconds to whole seconds, dropping the remainder: 90,061,500
		// ms becomes 90,061.
		iDateTime = (int) (myDate.dateAndTime.getTimeInMillis() / 1000);
		iMyJobs = etJobSvoy.getText().toString();
		iMyDet = etMaterSvoe.getText().toString();
		// An empty material sum is sent as 0.0, not treated as an error.
		if (etSumMat.getText().length() != 0) {
			iSummDet = Double.parseDouble(etSumMat.getText().toString());
		}
		else {
			iSummDet = 0;
		}
		iSumm = Double.parseDouble(etSum.getText().toString());
		} catch (NumberFormatException e) {
			mSnackbar = new ToolSnackbar(context, ll_back,
				getString(R.string.f_error),
				R.color.md_red_500, R.color.md_white_1000);
			return;
		}
		// Text fields go out as typed; an empty field is sent as an empty value.
		iServiceName = etServiceName.getText().toString();
		iServiceAddress = etServiceAddress.getText().toString();
		iServiceNumNaryad = etServiceNaryd.getText().toString();
		iComment = et_comment.getText().toString();

		iJobs = "";
		iDet = "";

		// Выполняемые работы
		iJobsList.clear();
		iDetList.clear();
		// Each checked job box adds its fixed code in order; checking the first, third and last
		// job boxes gives [1, 3, 12].
		if (cbTo_to_cb_to_ar.isChecked()) {
			iJobsList.add(1);
		}
		if (cbToto_cb_to_pp.isChecked()) {
			iJobsList.add(2);
		}
		if (cbTof_to_cb_to_ts.isChecked()) {
			iJobsList.add(3);
		}
		if (cbTof_to_cb_to_torm.isChecked()) {
			iJobsList.add(4);
		}
		if (cbTof_to_cb_to_sdr.isChecked()) {
			iJobsList.add(5);
		}
		if (cbTof_to_cb_to_to.isChecked()) {
			iJobsList.add(6);
		}
		if (cbTof_to_cb_to_doie.isChecked()) {
			iJobsList.add(7);
		}
		if (cbTof_to_cb_to_mr.isChecked()) {
			iJobsList.add(8);
		}
		if (cbTof_to_cb_to_dikrd.isChecked()) {
			iJobsList.add(9);
		}
		if (cbTof_to_cb_to_shir.isChecked()) {
			iJobsList.add(10);
		}
		if (cbTof_to_cb_to_serr.isChecked()) {
			iJobsList.add(11);
		}
		if (cbTof_to_cb_to_svog.isChecked()) {
			iJobsList.add(12);
		}

		// ToolList turns the code list into the string sent as iJobs; an empty list gives whatever
		// it returns for no items.
		iJobs = new ToolList().setObjects(iJobsList);
		// Закупленные материалы
		if (cbMatf_to_mat_cb_mat_to_ar.isChecked()) {
			iDetList.add(1);
		}
		if (cbMatf_to_mat_cb_mat_to_vf.isChecked()) {
			iDetList.add(2);
		}
		if (cbMatf_to_mat_cb_mat_to_mf.isChecked()) {
			iDetList.add(3);
		}
		if (cbMatf_to_mat_cb_mat_to_tf.isChecked()) {
			iDetList.add(4);
		}
		if (cbMatf_to_mat_cb_mat_to_fv.isChecked()) {
			iDetList.add(5);
		}
		if (cbMatf_to_mat_cb_mat_to_tk.isChecked()) {
			iDetList.add(6);
		}
		if (cbMatf_to_mat_cb_mat_to_svetchi.isChecked()) {
			iDetList.add(7);
		}
		if (cbMatf_to_mat_cb_mat_to_rgrm.isChecked()) {
			iDetList.add(8);
		}
		if (cbMatf_to_mat_cb_mat_to_lam.isChecked()) {
			iDetList.add(9);
		}
		if (cbMatf_to_mat_cb_mat_to_vp.isChecked()) {
			iDetList.add(10);
		}
		if (cbMatf_to_mat_cb_mat_to_mm.isChecked()) {
			iDetList.add(11);
		}
		if (cbMatf_to_mat_cb_mat_to_oz.isChecked()) {
			iDetList.add(12);
		}
		if (cbMatf_to_mat_cb_mat_to_tz.isChecked()) {
			iDetList.add(13);
		}
		iDet = new ToolList().setObjects(iDetList);

		// The hidden field holds the event id passed to ToolEventLoad; when it is empty, 0 is
		// sent.
		idMyEvent = 0;
		if (etMyEventId.getText().length() != 0) {
			idMyEvent = Integer.parseInt(etMyEventId.getText()
				.toString());
		}

		// A new task is created for each save because an AsyncTask instance can be executed only
		// once.
		myAddItem = new MyAddItem();
		myAddItem.execute(strUrl);

	}

	/**
	 * Posts the current record to strUrl as a form-encoded body and reads the whole reply as text.
	 * onPostExecute reports data.error: 0 shows a dialog with message.code, 1 confirms the save
	 * and, for a new record, resets the form.
	 */
	private class MyAddItem extends AsyncTask<String, String, String> {
		ProgressDialog	pd;
		/**
		 * The text "null" marks that no reply was read; onPostExecute parses only when the value
		 * differs.
		 */
		String			resultToDisplay	= "null";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Stops a second tap from sending the same record twice; onPostExecute enables it
			// again whatever the outcome.
			menuItemDone.setEnabled(false);
			pd = new ProgressDialog(context);
			pd.setTitle(getResources().getString(R.string.f_ogidayte));
			pd.setMessage(getResources().getString(R.string.f_operload));
			pd.show();
		}

		@Override
		protected String doInBackground(String... stringUrl) {
			String link = stringUrl[0];
			// When offline, returns the "null" marker with the error flag set, so no request is
			// made and no JSON is parsed.
			if (!new ToolPortConnect().isOnline()) {// Проверяем наличие
													// связи
				goAlterDialog = true;
				return resultToDisplay;
			}
			goAlterDialog = false;
			InputStream iStream = null;
			HttpURLConnection conn = null;
			try {
				URL url = new URL(link);
				if (getResources().getBoolean(R.bool.LOG_VIEW)) {
					Log.d(getString(R.string.MyLog), "url = " + url);
				}
				conn = (HttpURLConnection) url
					.openConnection();
				conn.setReadTimeout(READ_TIMEOUT);
				conn.setConnectTimeout(CONNECT_TIMEOUT);
				conn.setRequestMethod("POST");
				conn.setDoInput(true);
				conn.setDoOutput(true);
				// Uri.Builder percent-encodes each value, and numbers are turned into text with
				// Java's default formatting, so an odometer of 12345 is sent as iOdometr=12345.0.
				Uri.Builder builder = new Uri.Builder()
					.appendQueryParameter("idMyEvent", idMyEvent + "")
					.appendQueryParameter("forevCarID", myCarID + "")
					.appendQueryParameter("iType", iType + "")
					.appendQueryParameter("iOdometr", iOdometr + "")
					.appendQueryParameter("iHranenie", iHranenie + "")
					.appendQueryParameter("iPeriodMonts",
						iPeriodMonts + "")
					.appendQueryParameter("iPeriodKM", iPeriodKM + "")
					.appendQueryParameter("iJobs", iJobs)
					.appendQueryParameter("iMyJobs", iMyJobs)
					.appendQueryParameter("iDet", iDet)
					.appendQueryParameter("iMyDet", iMyDet)
					.appendQueryParameter("iSummDet", iSummDet + "")
					.appendQueryParameter("iSumm", iSumm + "")
					.appendQueryParameter("iServiceName", iServiceName)
					.appendQueryParameter("iServiceAddress",
						iServiceAddress)
					.appendQueryParameter("iServiceNumNaryad",
						iServiceNumNaryad)
					.appendQueryParameter("iComment", iComment)
					.appendQueryParameter("iDateTime", iDateTime + "");
				// Only a plain edit updates ITEM_ID with item_edit=1; a new record or a copied
				// template sends the car id with item_edit=0, so the server creates a new record.
				if (COPY_TO_TEMPLATE == false
					&& EDIT == true) {
					// Если редактирование

					if (EDIT == true) {
						builder.appendQueryParameter(
							"item_id_car_or_id", ITEM_ID + "");
						builder.appendQueryParameter("item_edit",
							"1");
					}
				}
				else {
					// Если новый шаблон или новая операция из списка
					builder.appendQueryParameter("item_id_car_or_id",
						myCarID + "");
					builder.appendQueryParameter("item_edit", "0");
				}
				// getEncodedQuery gives only the "a=1&b=2" part, with no leading '?', which is
				// what a form body needs.
				String query = builder.build().getEncodedQuery();
				// getOutputStream already opens the connection, so the later connect() changes
				// nothing; the body must be written before the reply is read.
				OutputStream os = conn.getOutputStream();
				BufferedWriter writer = new BufferedWriter(
					new OutputStreamWriter(os, "UTF-8"));
				writer.write(query);
				writer.flush();
				writer.close();
				os.close();
				conn.connect();
				// getInputStream throws for an HTTP error status, which lands in the catch below
				// like any other failure.
				iStream = new BufferedInputStream(conn.getInputStream());
			} catch (Exception e) {
				goAlterDialog = true;
				if (getResources().getBoolean(R.bool.LOG_VIEW)) {
					Log.d(getString(R.string.MyLog), "Exception");
				}
			}
			if (iStream != null) {
				try {
					// Reads the whole reply into one string as UTF-8; if the read fails, the
					// "null" marker stays and nothing is parsed.
					resultToDisplay = IOUtils.toString(iStream, "UTF-8");
					iStream.close();
				} catch (IOException e) {
					IOUtils.closeQuietly(iStream);
					if (getResources().getBoolean(R.bool.LOG_VIEW)) {
						Log.d(getString(R.string.MyLog),
							"IOException");
					}
				}
			}
			// Runs on both success and failure, so the connection is released either way.
			if (conn != null) {
				conn.disconnect();
			}
			return resultToDisplay;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (goAlterDialog) {
				new ToolSnackbarLong(context, ll_back, getString(
					R.string.error_connect_text),
					R.color.md_lime_500, R.color.text_dark_primary);
			}
			menuItemDone.setEnabled(true);
			// cancel closes the progress dialog opened in onPreExecute before any result dialog
			// appears.
			if (pd.isShowing()) {
				pd.cancel();
			}

			if (getResources().getBoolean(R.bool.LOG_VIEW)) {
				Log.d(getString(R.string.MyLog), "resultToDisplay = "
					+ resultToDisplay);
			}
			int otvet = 0;
			// result and resultToDisplay hold the same string, since doInBackground returns that
			// field.
			if (!resultToDisplay.equals("null")) {
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(result);
					// The reply must contain an object "data" with an int "error"; a missing key
					// or non-JSON text goes to the JSONException catch, which shows a save-error
					// snackbar.
					otvet = jsonObject.getJSONObject("data").getInt(
						"error");
					// A value of 0 means the server rejected the save; message.code is shown in a
					// dialog that only its OK button closes. Values other than 0 and 1 show
					// nothing apart from the log line.
					if (otvet == 0) {
						JSONObject jsonObjectMessage = jsonObject
							.getJSONObject("message");
						ErrorCode = jsonObjectMessage.getString("code");

						AlertDialog.Builder builder = new AlertDialog.Builder(
							context);
						builder.setTitle(getString(R.string.f_error))
							.setMessage(
								getString(R.string.f_err_save)
									+
									"\n" + ErrorCode)
							.setCancelable(false)
							.setNegativeButton(
								getString(R.string.f_app_ok),
								new DialogInterface.OnClickListener() {
									public void onClick(
										DialogInterface dialog,
										int id) {
										dialog.cancel();
									}
								});
						AlertDialog alert = builder.create();
						alert.show();
					}
					// On success the page scrolls to the top and focus leaves every text field, so
					// no field keeps the keyboard.
					if (otvet == 1) {
						mSnackbar = new ToolSnackbar(context, ll_back,
							getString(R.string.save_done),
							R.color.md_green_500,
							R.color.md_white_1000);

						sv_body.scrollTo(0, 0);
						etNotifDay.clearFocus();
						etNotifKm.clearFocus();
						etJobSvoy.clearFocus();
						etMaterSvoe.clearFocus();
						etSumMat.clearFocus();
						etSum.clearFocus();
						etServiceNaryd.clearFocus();
						et_comment.clearFocus();
						etServiceName.clearFocus();
						etServiceAddress.clearFocus();
						// Если значение одометра больше сохраненного –
						// значит оно более новое значение и его нужно
						// сохранить
						if (iOdometr > mSettings.getFloat(
							getString(R.string.APP_PREFERENCES_GLOBAL_ODOMETR),
							0)) {
							// сохраним
							editor.putFloat(
								getString(R.string.APP_PREFERENCES_GLOBAL_ODOMETR),
								(float) iOdometr);
							// apply writes in the background, but the in-memory value is updated
							// at once, so the getFloat below already sees it.
							editor.apply();
						}
						// Если создаем – очищаем
						if (EDIT == false) {
							// Prefills the next entry with the highest stored odometer rather than
							// clearing it; an edited record keeps its form as it is.
							etOdometr.setText(""
								+ mSettings.getFloat(
									getString(R.string.APP_PREFERENCES_GLOBAL_ODOMETR),
									0));
							etNotifDay.setText("");
							etNotifKm.setText("");
							etJobSvoy.setText("");
							etMaterSvoe.setText("");
							etSumMat.setText("");
							etSum.setText("");
							etServiceNaryd.setText("");
							et_comment.setText("");

							// Выполняемые работы
							cbTo_to_cb_to_ar.setChecked(false);
							cbToto_cb_to_pp.setChecked(false);
							cbTof_to_cb_to_ts.setChecked(false);
							cbTof_to_cb_to_torm.setChecked(false);
							cbTof_to_cb_to_sdr.setChecked(false);
							cbTof_to_cb_to_to.setChecked(false);
							cbTof_to_cb_to_doie.setChecked(false);
							cbTof_to_cb_to_mr.setChecked(false);
							cbTof_to_cb_to_dikrd.setChecked(false);
							cbTof_to_cb_to_shir.setChecked(false);
							cbTof_to_cb_to_serr.setChecked(false);
							cbTof_to_cb_to_svog.setChecked(false);

							// Материалы
							cbMatf_to_mat_cb_mat_to_ar.setChecked(false);
							cbMatf_to_mat_cb_mat_to_vf.setChecked(false);
							cbMatf_to_mat_cb_mat_to_mf.setChecked(false);
							cbMatf_to_mat_cb_mat_to_tf.setChecked(false);
							cbMatf_to_mat_cb_mat_to_fv.setChecked(false);
							cbMatf_to_mat_cb_mat_to_tk.setChecked(false);
							cbMatf_to_mat_cb_mat_to_svetchi
								.setChecked(false);
							cbMatf_to_mat_cb_mat_to_rgrm.setChecked(false);
							cbMatf_to_mat_cb_mat_to_lam.setChecked(false);
							cbMatf_to_mat_cb_mat_to_vp.setChecked(false);
							cbMatf_to_mat_cb_mat_to_mm.setChecked(false);
							cbMatf_to_mat_cb_mat_to_oz.setChecked(false);
							cbMatf_to_mat_cb_mat_to_tz.setChecked(false);
							// This fires the switch listener, which also hides and clears the
							// period fields.
							sw_to_notif.setChecked(false);
							etServiceName.setText("");
							etServiceAddress.setText("");
						}
					}
				} catch (JSONException e) {
					mSnackbar = new ToolSnackbar(context, ll_back,
						getString(R.string.f_err_save),
						R.color.md_red_500, R.color.md_white_1000);
					if (getResources().getBoolean(R.bool.LOG_VIEW)) {
						Log.d(getString(R.string.MyLog),
							"JSONException");
					}
				}
			}
			if (getResources().getBoolean(R.bool.LOG_VIEW)) {
				Log.d(getString(R.string.MyLog), "otvet = " + otvet);
			}
		}
	}

	// Классы для обновления
	private class MyItemDown extends AsyncTask<String, String, String> {
		ProgressDialog	pd;
		String			resultToDisplay	= "null";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(context);
			pd.setTitle(getResources().getString(R.string.f_ogidayte));
			pd.setMessage(getResources().getString(R.string.f_operload));
			pd.show();
		}

		@Override
		protected String doInBackground(String... stringUrl) {
			String link = stringUrl[0];
			if (!new ToolPortConnect().isOnline()) {// Проверяем наличие
													// связи
				goAlterDialog = true;
				return resultToDisplay;
			}
			goAlterDialog = false;
			InputStream iStream = null;
			HttpURLConnection conn = null;
			try {
				URL url = new URL(link);
				if (getResources().getBoolean(R.bool.LOG_VIEW)) {
					Log.d(getString(R.string.MyLog), "url = " + url);
				}
				conn = (HttpURLConnection) url
					.openConnection();
				conn.setReadTimeout(READ_TIMEOUT);
				conn.setConnectTimeout(CONNECT_TIMEOUT);
				conn.setRequestMethod("POST");
				conn.setDoInput(true);
				conn.setDoOutput(true);
				Uri.Builder builder = new Uri.Builder()
					.appendQueryParameter("id_item", ITEM_ID + "");
				String query = builder.build().getEncodedQuery();
				OutputStream os = conn.getOutputStream();
				BufferedWriter writer = new BufferedWriter(
					new OutputStreamWriter(os, "UTF-8"));
				writer.write(query);
				writer.flush();
				writer.close();
				os.close();
				conn.connect();
				iStream = new BufferedInputStream(conn.getInputStream());
			} catch (Exception e) {
				goAlterDialog = true;
				if (getResources().getBoolean(R.bool.LOG_VIEW)) {
					Log.d(getString(R.string.MyLog), "Exception");
				}
			}
			if (iStream != null) {
				try {
					resultToDisplay = IOUtils.toString(iStream, "UTF-8");
					iStream.close();
				} catch (IOException e) {
					IOUtils.closeQuietly(iStream);
					if (getResources().getBoolean(R.bool.LOG_VIEW)) {
						Log.d(getString(R.string.MyLog),
							"IOException");
					}
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
			return resultToDisplay;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (goAlterDialog) {
				new ToolSnackbarLong(context, ll_back, getString(
					R.string.error_connect_text),
					R.color.md_lime_500, R.color.text_dark_primary);
			}
			if (pd.isShowing()) {
				pd.cancel();
			}
			if (getResources().getBoolean(R.bool.LOG_VIEW)) {
				Log.d(getString(R.string.MyLog), "resultToDisplay = "
					+ resultToDisplay);
			}
			int otvet = 0;
			if (!resultToDisplay.equals("null")) {
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(result);
					otvet = jsonObject.getJSONObject("data").getInt(
						"error");
					// A rejected download shows the same kind of dialog as a rejected save, with
					// the download error text and message.code.
					if (otvet == 0) {
						JSONObject jsonObjectMessage = jsonObject
							.getJSONObject("message");
						ErrorCode = jsonObjectMessage.getString("code");

						AlertDialog.Builder builder = new AlertDialog.Builder(
							context);
						builder.setTitle(getString(R.string.f_error))
							.setMessage(
								getString(R.string.f_err_down)
									+
									"\n" + ErrorCode)
							.setCancelable(false)
							.setNegativeButton(
								getString(R.string.f_app_ok),
								new DialogInterface.OnClickListener() {
									public void onClick(
										DialogInterface dialog,
										int id) {
										dialog.cancel();
									}
								});
						AlertDialog alert = builder.create();
						alert.show();
					}
					if (otvet == 1) {
						JSONObject jsonItemObject = jsonObject
							.getJSONObject("item");
						// Чтение данных
						if (COPY_TO_TEMPLATE == false) {
							iDateTime = jsonItemObject
								.getInt("iDateTime");
							// The cast to long happens before multiplying, so the seconds are
							// turned into milliseconds without int overflow: 90061 becomes
							// 90,061,000 ms.
							tv_datetime.setText(DateUtils
								.formatDateTime(
									context,
									(long) (iDateTime) * 1000,
									DateUtils.FORMAT_SHOW_DATE |
										DateUtils.FORMAT_SHOW_YEAR |
										DateUtils.FORMAT_SHOW_TIME));
							myDate.dateAndTime
								.setTimeInMillis((long) (iDateTime) * 1000);
						}
						// Every key is read into fields before the views change, so a missing key
						// throws and leaves the form as it was, apart from the date already set
						// for an edit.
						iOdometr = jsonItemObject.getDouble("iOdometr");
						iType = jsonItemObject.getInt("iType");
						iHranenie = jsonItemObject.getInt("iHranenie");
						iPeriodMonts = jsonItemObject
							.getInt("iPeriodMonts");
						iPeriodKM = jsonItemObject.getInt("iPeriodKM");
						iJobs = jsonItemObject.getString("iJobs");
						iMyJobs = jsonItemObject.getString("iMyJobs");
						iDet = jsonItemObject.getString("iDet");
						iMyDet = jsonItemObject.getString("iMyDet");
						iSummDet = jsonItemObject.getDouble("iSummDet");
						iSumm = jsonItemObject.getDouble("iSumm");
						iServiceName = jsonItemObject
							.getString("iServiceName");
						iServiceAddress = jsonItemObject
							.getString("iServiceAddress");
						iServiceNumNaryad = jsonItemObject
							.getString("iServiceNumNaryad");
						iComment = jsonItemObject.getString("iComment");
						idMyEvent = jsonItemObject.getInt("idMyEvent");

						// The spinner is loaded here with the stored event id; onCreate skipped
						// this for edit and copy.
						if (SET_SHOW_EVENT) {
							new ToolEventLoad(context, etMyEventId,
								pb_event, ll_event_load,
								sp_event, idMyEvent);
						}
						// Any type other than 0 selects rb_to; the radio listeners then set iType
						// again to 0 or 1.
						if (iType == 0) {
							rb_eto.setChecked(true);
						}
						else {
							rb_to.setChecked(true);
						}
						etOdometr.setText(iOdometr + "");

						// Checking the switch fires its listener, which sets iHranenie and shows
						// or hides the period fields; the period texts are set after it, because
						// turning the switch off clears them.
						if (iHranenie == 1) {
							sw_to_notif.setChecked(true);
							etNotifDay.setText(iPeriodMonts + "");
							etNotifKm.setText(iPeriodKM + "");
						}
						else {
							sw_to_notif.setChecked(false);
							etNotifDay.setText("");
							etNotifKm.setText("");
						}
						etJobSvoy.setText(iMyJobs);
						etMaterSvoe.setText(iMyDet);
						// Numbers become text in Java's format, so a material sum of 0 shows as
						// "0.0".
						etSumMat.setText("" + iSummDet);
						etSum.setText("" + iSumm);
						etServiceName.setText(iServiceName);
						etServiceAddress.setText(iServiceAddress);
						etServiceNaryd.setText(iServiceNumNaryad);
						et_comment.setText(iComment);

						// Splits the stored codes on single spaces: "1 3 12" gives [1, 3, 12] and
						// checks the first, third and twelfth job boxes. An empty string skips
						// this block and leaves the boxes untouched.
						if (iJobs.length() != 0) {
							String[] numberArrays;
							numberArrays = iJobs.split(" ");
							int[] outputNumbers = new int[numberArrays.length];
							for (int i = 0; i < numberArrays.length; i++) {
								outputNumbers[i] = Integer
									.parseInt(numberArrays[i]);
							}
							// Узнаем, какие значения были отмечены и
							// ставим их
							// в чекбоксы
							cbTo_to_cb_to_ar.setChecked(false);
							cbToto_cb_to_pp.setChecked(false);
							cbTof_to_cb_to_ts.setChecked(false);
							cbTof_to_cb_to_torm.setChecked(false);
							cbTof_to_cb_to_sdr.setChecked(false);
							cbTof_to_cb_to_to.setChecked(false);
							cbTof_to_cb_to_doie.setChecked(false);
							cbTof_to_cb_to_mr.setChecked(false);
							cbTof_to_cb_to_dikrd.setChecked(false);
							cbTof_to_cb_to_shir.setChecked(false);
							cbTof_to_cb_to_serr.setChecked(false);
							cbTof_to_cb_to_svog.setChecked(false);
							for (int i = 0; i < outputNumbers.length; i++) {
								if (outputNumbers[i] == 1) {
									cbTo_to_cb_to_ar
										.setChecked(true);
								}
								else if (outputNumbers[i] == 2) {
									cbToto_cb_to_pp
										.setChecked(true);
								}
								else if (outputNumbers[i] == 3) {
									cbTof_to_cb_to_ts
										.setChecked(true);
								}
								else if (outputNumbers[i] == 4) {
									cbTof_to_cb_to_torm
										.setChecked(true);
								}
								else if (outputNumbers[i] == 5) {
									cbTof_to_cb_to_sdr
										.setChecked(true);
								}
								else if (outputNumbers[i] == 6) {
									cbTof_to_cb_to_to
										.setChecked(true);
								}
								else if (outputNumbers[i] == 7) {
									cbTof_to_cb_to_doie
										.setChecked(true);
								}
								else if (outputNumbers[i] == 8) {
									cbTof_to_cb_to_mr
										.setChecked(true);
								}
								else if (outputNumbers[i] == 9) {
									cbTof_to_cb_to_dikrd
										.setChecked(true);
								}
								else if (outputNumbers[i] == 10) {
									cbTof_to_cb_to_shir
										.setChecked(true);
								}
								else if (outputNumbers[i] == 11) {
									cbTof_to_cb_to_serr
										.setChecked(true);
								}
								else if (outputNumbers[i] == 12) {
									cbTof_to_cb_to_svog
										.setChecked(true);
								}
							}
						}
						// Same decoding for materials, with codes 1 to 13; any other code checks
						// nothing.
						if (iDet.length() != 0) {
							String[] numberArrays;
							numberArrays = iDet.split(" ");
							int[] outputNumbers = new int[numberArrays.length];
							for (int i = 0; i < numberArrays.length; i++) {
								outputNumbers[i] = Integer
									.parseInt(numberArrays[i]);
							}
							// Узнаем, какие значения были отмечены и
							// ставим их
							// в чекбоксы
							cbMatf_to_mat_cb_mat_to_ar.setChecked(false);
							cbMatf_to_mat_cb_mat_to_vf
								.setChecked(false);
							cbMatf_to_mat_cb_mat_to_mf
								.setChecked(false);
							cbMatf_to_mat_cb_mat_to_tf
								.setChecked(false);
							cbMatf_to_mat_cb_mat_to_fv
								.setChecked(false);
							cbMatf_to_mat_cb_mat_to_tk
								.setChecked(false);
							cbMatf_to_mat_cb_mat_to_svetchi
								.setChecked(false);
							cbMatf_to_mat_cb_mat_to_rgrm
								.setChecked(false);
							cbMatf_to_mat_cb_mat_to_lam
								.setChecked(false);
							cbMatf_to_mat_cb_mat_to_vp
								.setChecked(false);
							cbMatf_to_mat_cb_mat_to_mm
								.setChecked(false);
							cbMatf_to_mat_cb_mat_to_oz
								.setChecked(false);
							cbMatf_to_mat_cb_mat_to_tz
								.setChecked(false);
							for (int i = 0; i < outputNumbers.length; i++) {
								if (outputNumbers[i] == 1) {
									cbMatf_to_mat_cb_mat_to_ar
										.setChecked(true);
								}
								else if (outputNumbers[i] == 2) {
									cbMatf_to_mat_cb_mat_to_vf
										.setChecked(true);
								}
								else if (outputNumbers[i] == 3) {
									cbMatf_to_mat_cb_mat_to_mf
										.setChecked(true);
								}
								else if (outputNumbers[i] == 4) {
									cbMatf_to_mat_cb_mat_to_tf
										.setChecked(true);
								}
								else if (outputNumbers[i] == 5) {
									cbMatf_to_mat_cb_mat_to_fv
										.setChecked(true);
								}
								else if (outputNumbers[i] == 6) {
									cbMatf_to_mat_cb_mat_to_tk
										.setChecked(true);
								}
								else if (outputNumbers[i] == 7) {
									cbMatf_to_mat_cb_mat_to_svetchi
										.setChecked(true);
								}
								else if (outputNumbers[i] == 8) {
									cbMatf_to_mat_cb_mat_to_rgrm
										.setChecked(true);
								}
								else if (outputNumbers[i] == 9) {
									cbMatf_to_mat_cb_mat_to_lam
										.setChecked(true);
								}
								else if (outputNumbers[i] == 10) {
									cbMatf_to_mat_cb_mat_to_vp
										.setChecked(true);
								}
								else if (outputNumbers[i] == 11) {
									cbMatf_to_mat_cb_mat_to_mm
										.setChecked(true);
								}
								else if (outputNumbers[i] == 12) {
									cbMatf_to_mat_cb_mat_to_oz
										.setChecked(true);
								}
								else if (outputNumbers[i] == 13) {
									cbMatf_to_mat_cb_mat_to_tz
										.setChecked(true);
								}
							}
						}
					}
				} catch (JSONException e) {
					if (getResources().getBoolean(R.bool.LOG_VIEW)) {
						Log.d(getString(R.string.MyLog),
							"JSONException");
					}
				}

			}
			// otvet stays 0 when nothing was parsed, so the log line cannot tell "rejected" from
			// "no reply".
			if (getResources().getBoolean(R.bool.LOG_VIEW)) {
				Log.d(getString(R.string.MyLog), "otvet = " + otvet);
			}
		}

	}
}
