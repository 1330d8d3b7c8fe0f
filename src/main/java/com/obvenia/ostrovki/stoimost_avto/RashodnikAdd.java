/*
 * Shows a form for one item record of the current car (name, odometer, action, reminder by
 * distance or time, barcode, own rating and comment) and posts it as a form-encoded POST through
 * MyAdd. When the intent marks an edit or a copy, MyItemDown first fetches the stored item and
 * fills the fields; typing or scanning a barcode starts MyUserRating, which fetches the rating
 * summary for that barcode and draws it. The three AsyncTasks share the activity's i* fields,
 * ErrorCode and goAlterDialog, and all use the "null" string as the marker for no response. Saving
 * must go through onDataUpload, whose checks fill the i* fields before MyAdd reads them in the
 * background.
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
import android.support.v4.content.ContextCompat;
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
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RatingBar;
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
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.dm7.barcodescanner.zbar.ZBarScannerView;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class RashodnikAdd extends AppCompatActivity {

	/**
	 * Endpoint for MyAdd; each of the three URLs is passed to its task as args[0], and the task
	 * opens that address with POST.
	 */
	String strUrl = ToolVars.SITE_URL + "/php/m/ver-45/rashodnik_add";
	/**
	 * Endpoint for MyItemDown, which posts only id_item.
	 */
	String strUrlDown = ToolVars.SITE_URL + "/php/m/v3.0/rashodnik_down";
	/**
	 * Endpoint for MyUserRating, which posts the barcode and the user id.
	 */
	String strUrlUserRating = ToolVars.SITE_URL + "/php/m/v3.0/rashodnik_user_rating";

	LinearLayout ll_user_comm,
			ll_back, ll_user_ocenka, ll_ocenka,
			ll_period_odom, ll_potime,
			ll_progress5, ll_progress4, ll_progress3, ll_progress2, ll_progress1;

	TextView tv_datetime;
	TextView tv_user_ocenka, tv_users_kol,
			tv_5, tv_4, tv_3, tv_2, tv_1,
			tv_ruser, tv_ruser_comm, tv_ruserratetime;
	AutoCompleteTextView et_name;
	EditText et_odom, et_per_odom, et_per_time, et_barcode, et_userratecomments;
	ImageView iv_pr_1, iv_pr_2, iv_pr_3, iv_pr_4, iv_pr_5;

	CheckBox cb_odom, cb_potime;
	RadioButton rb_dney, rb_mesyac;
	ScrollView sv_body;
	Switch swVkl;
	RatingBar rat_bar_kachestvo;
	ProgressBar pb_load;
	Spinner sp_action;

	private SharedPreferences mSettings;
	SharedPreferences.Editor editor;

	MenuItem menuItemDone;

	ToolSnackbar mSnackbar;
	Context context;
	Toolbar toolbar = null;
	ToolDataSet myDate;

	MyAdd myAdd;
	MyItemDown myItemDown;
	Intent intent;

	/**
	 * Holds message.code from the last response whose data.error was 0, from any of the three
	 * tasks; the load and save failures show it in their alert text.
	 */
	String ErrorCode = "";
	/**
	 * Replaced in onCreate with the stored car id, whose default there is 0, so -1 is only seen
	 * before onCreate runs.
	 */
	int myCarID = -1;
	/**
	 * Read from the intent; it picks the title, starts the item load, sends item_edit=1 with detID
	 * on save, and keeps the form filled after a successful save.
	 */
	Boolean DET_EDIT = false; // новое или не новое значение
	/**
	 * Intent extra, default 0; posted as id_item when loading and as item_id_car_or_id when saving
	 * an edit.
	 */
	int detID = 0;
	String iName = "";
	/**
	 * Date in whole seconds since the epoch, taken from myDate at save time or from date_add when
	 * an edit is loaded.
	 */
	int iDateAdd = 0;
	/**
	 * Spinner position, posted as action and put back into the spinner with setSelection when an
	 * item is loaded.
	 */
	int iAction = 1;
	double iOdometr = 0;
	/**
	 * 1 while the switch is on, 0 when off; when 1, onDataUpload requires at least one of the
	 * distance and time reminders.
	 */
	int iNotifStatus = 1;
	/**
	 * Set to 1 or 0 only by the cb_odom listener; iNotifOdomCount receives the parsed distance
	 * period only while this is 1.
	 */
	int iNotifOdomStat = 0;
	int iNotifOdomCount = 0;
	/**
	 * Set to 1 or 0 only by the cb_potime listener; iNotifTimeCount receives the parsed time
	 * period only while this is 1.
	 */
	int iNotifTimeStat = 0;
	int iNotifTimeCount = 0;
	/**
	 * 0 when the day radio button is checked, 1 for the month one; posted as notif_time_type.
	 */
	int iNotifTimeType = 0;
	/**
	 * The current barcode text; the watcher sets it before each rating lookup, and it is posted on
	 * save and passed to the comments screen.
	 */
	String iBarcode = "";
	/**
	 * Also updated when the rating bar is set from code; 0 means no rating and blocks saving in
	 * onDataUpload.
	 */
	int iRating = 0;   	// оценка пользователя от 1 до 5 и отзыв
	String iUserCommentRate = "";
	/**
	 * User id from preferences (default 0), posted with the rating lookup and the save.
	 */
	int myUserID = 0;
	/**
	 * Receives data.error of the last rating response, so 1 after a successful lookup and 0 after
	 * a server error.
	 */
	int addBarCode = 0;

	// дополнительный фильтр для АвтоТекст
	private static final int CATEGORY_IT = 902;

	/**
	 * Intent extra; when true the loaded item's date is skipped and the save is sent with
	 * item_edit=0 and the car id, so the server gets a new record.
	 */
	private Boolean COPY_TO_TEMPLATE = false;

	//-----------------------
	private ZBarScannerView mScannerView;

	/**
	 * Public and static so its value outlives this screen while the scanner screen that onScaner
	 * starts is open; onScaner empties it first and onRestart consumes it.
	 */
	public static String SCANER_BARCODE_STR = "";
	//------------------------

	private static final int READ_TIMEOUT = 300000;
	/**
	 * Both timeouts are in milliseconds, so 300000 lets a connect or a read wait up to five
	 * minutes.
	 */
	private static final int CONNECT_TIMEOUT = 300000;
	private static final String KEY_TITLE = "title";

	/**
	 * Written in each task's doInBackground (true when offline or on any exception, false
	 * otherwise) and read in its onPostExecute to decide whether ToolNotDialog is shown.
	 */
	Boolean goAlterDialog = false;
	/**
	 * A fresh task is created for every lookup, because an AsyncTask instance can be executed only
	 * once.
	 */
	MyUserRating myUserRating;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.det_add);

		// The editor is kept in a field so MyAdd can store a higher odometer after a successful
		// save.
		mSettings = getSharedPreferences(getString(R.string.APP_PREFERENCES), Context.MODE_PRIVATE);
		editor = mSettings.edit();

		// тулбар
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// ARGB colour value with a fully opaque alpha byte.
		toolbar.setBackgroundColor(0xFF2196F3);
		getSupportActionBar().setHomeButtonEnabled(true);
		// The stored car name shows as the subtitle, or an empty string when none is saved.
		getSupportActionBar().setSubtitle(mSettings.getString(getString(R.string.APP_PREFERENCES_CAR_NAME), ""));

		intent = getIntent();

		context = this;
		// Both ids default to 0 when the preference is missing, and those zeros are then posted as
		// they are.
		myCarID = mSettings.getInt(getString(R.string.APP_PREFERENCES_GLOBAL_ID_CAR), 0);
		myUserID = mSettings.getInt(getString(R.string.APP_PREFERENCES_GLOBAL_ID), 0);

		tv_datetime = (TextView) findViewById(R.id.tv_datetime);
		// ToolDataSet writes the initial date and time into tv_datetime; its dateAndTime calendar
		// is later read by onDataUpload and overwritten by an edit load.
		myDate = new ToolDataSet(context, tv_datetime);
		myDate.setInitialDateTime();

		cb_odom = (CheckBox) findViewById(R.id.cb_odom);
		cb_potime = (CheckBox) findViewById(R.id.cb_potime);
		rb_dney = (RadioButton) findViewById(R.id.rb_dney);
		rb_mesyac = (RadioButton) findViewById(R.id.rb_mesyac);

		rat_bar_kachestvo = (RatingBar) findViewById(R.id.rat_bar_kachestvo);

		ll_period_odom = (LinearLayout) findViewById(R.id.ll_period_odom);
		ll_potime = (LinearLayout) findViewById(R.id.ll_potime);
		ll_user_ocenka = (LinearLayout) findViewById(R.id.ll_user_ocenka);

		//---------------------------------------------------------
		// подгрузка данных с сайта
		pb_load = (ProgressBar) findViewById(R.id.pb_load);
		tv_user_ocenka = (TextView) findViewById(R.id.tv_user_ocenka);
		tv_users_kol = (TextView) findViewById(R.id.tv_users_kol);
		tv_5 = (TextView) findViewById(R.id.tv_5);
		tv_4 = (TextView) findViewById(R.id.tv_4);
		tv_3 = (TextView) findViewById(R.id.tv_3);
		tv_2 = (TextView) findViewById(R.id.tv_2);
		tv_1 = (TextView) findViewById(R.id.tv_1);
		//---------------------------------------------------------
		et_name = (AutoCompleteTextView) findViewById(R.id.et_name);
		et_odom = (EditText) findViewById(R.id.et_odom);
		et_per_odom = (EditText) findViewById(R.id.et_per_odom);
		et_per_time = (EditText) findViewById(R.id.et_per_time);
		et_barcode = (EditText) findViewById(R.id.et_barcode);
		et_userratecomments = (EditText) findViewById(R.id.et_userratecomments);

		et_name.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Suggestions are loaded only when the text is exactly one character long, so
				// typing "ab" starts one load, with "a" and category 902, rather than one per key.
				if ((et_name.getText().length()) == 1) {

					new ToolAutoTextLoad(context, et_name,
							et_name.getText().toString(), CATEGORY_IT, 0).execute();

				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// The stored odometer float is cast to int before display, so 12345.7 appears as "12345".
		et_odom.setText("" + (int) mSettings.getFloat(getString(R.string.APP_PREFERENCES_GLOBAL_ODOMETR), 0));

		sp_action = (Spinner) findViewById(R.id.sp_action);

		ll_progress5 = (LinearLayout) findViewById(R.id.ll_progress5);
		ll_progress4 = (LinearLayout) findViewById(R.id.ll_progress4);
		ll_progress3 = (LinearLayout) findViewById(R.id.ll_progress3);
		ll_progress2 = (LinearLayout) findViewById(R.id.ll_progress2);
		ll_progress1 = (LinearLayout) findViewById(R.id.ll_progress1);

		ll_ocenka = (LinearLayout) findViewById(R.id.ll_ocenka);


		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		sv_body = (ScrollView) findViewById(R.id.sv_body);
		swVkl = (Switch) findViewById(R.id.swVkl);

		// Starting checked keeps the switch in line with the default iNotifStatus of 1; this call
		// happens before the listener is attached, so it does not run the listener.
		swVkl.setChecked(true);
		swVkl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				// Turning the switch off also unchecks both boxes, whose listeners then hide the
				// period rows, set both stat flags to 0 and empty the period fields, so a disabled
				// reminder is saved with zero flags.
				if (isChecked) {
					buttonView.setText(getResources().getString(R.string.f_vjkluchit));
					iNotifStatus = 1;

					cb_odom.setVisibility(View.VISIBLE);
					cb_potime.setVisibility(View.VISIBLE);
				} else if (!isChecked) {
					buttonView.setText(getResources().getString(R.string.f_vkluchit));
					iNotifStatus = 0;

					cb_odom.setVisibility(View.GONE);
					cb_potime.setVisibility(View.GONE);

					cb_odom.setChecked(false);
					cb_potime.setChecked(false);
				}
			}
		});

		cb_odom.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				// Unchecking clears the distance period text, so re-checking starts from an empty
				// field that onDataUpload will reject until filled.
				if (isChecked) {
					ll_period_odom.setVisibility(View.VISIBLE);
					iNotifOdomStat = 1;
				} else if (!isChecked) {
					ll_period_odom.setVisibility(View.GONE);
					iNotifOdomStat = 0;
					et_per_odom.setText("");
				}
			}
		});

		cb_potime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				// Same pattern as cb_odom for the time period row, flag and text.
				if (isChecked) {
					ll_potime.setVisibility(View.VISIBLE);
					iNotifTimeStat = 1;
				} else if (!isChecked) {
					ll_potime.setVisibility(View.GONE);
					iNotifTimeStat = 0;
					et_per_time.setText("");
				}
			}
		});

		rb_dney.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Only the checked event is handled; the paired button's checked event sets the
				// other value, so the uncheck event needs no action.
				if (isChecked) {
					iNotifTimeType = 0;
				}
			}
		});
		rb_mesyac.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					iNotifTimeType = 1;
				}
			}
		});


		et_barcode.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// пустое поле скрывает оценки, иначе подгружаем рейтинг по штрих-коду
				if (s.length() == 0) {
					ll_ocenka.setVisibility(View.GONE);
					ll_user_ocenka.setVisibility(View.GONE);

				} else {
					ll_ocenka.setVisibility(View.VISIBLE);
					// Runs on each non-empty change, including every typed character and every
					// setText from the scanner or a loaded item, and each run starts a new lookup
					// for the text at that moment.
					iBarcode = s.toString();
					onUsersRating();
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		rat_bar_kachestvo.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				// The float rating is truncated, so 3.5 stars become 3; the listener also runs
				// when code calls setRating, which keeps iRating in line with the bar.
				iRating = (int) rating;
			}
		});

		sp_action.setSelection(0);
		sp_action.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The list position itself is what gets posted as action.
				iAction = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});


		// Missing extras fall back to false and 0, which gives a blank form for a new record.
		if (intent != null) {
			DET_EDIT = intent.getBooleanExtra(getString(R.string.DET_ADD_AND_EDIT), false);
			detID = intent.getIntExtra(getString(R.string.DET_EDIT_ID), 0);

			COPY_TO_TEMPLATE = intent.getBooleanExtra(getString(R.string.PUTEXTRA_COPY), false);
		}

		// если ключ пришел true, то необходимо подгрузить весь выбранный итем
		if (DET_EDIT == true) {
			// For an edit the title changes and the stored item is fetched by detID before the
			// user changes anything.
			getSupportActionBar().setTitle(getResources().getString(R.string.f_redit).toString());

			myItemDown = new MyItemDown();
			myItemDown.execute(strUrlDown);
		}
		if (COPY_TO_TEMPLATE == true) {
			// A copy also fetches the stored item, but MyItemDown then skips its date and MyAdd
			// sends it as a new record.
			getSupportActionBar().setTitle(getResources().getString(R.string.f_pattern).toString());

			myItemDown = new MyItemDown();
			myItemDown.execute(strUrlDown);
		}
	}

	//===================================================

	// ====================== ссылка на удаление текста в одометре
	public void onClearOdom(View view) {
		// Takes a View so the layout can bind it as a click handler; the emptied field then fails
		// the odometer check until refilled.
		et_odom.setText("");
	}

	@Override
	public void onBackPressed() {
		// Only defers to the default back handling.
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true shows the menu that holds the home, done and date items handled below.
		getMenuInflater().inflate(R.menu.menu_save, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The keyboard is hidden before any action, when a view has focus, so it does not sit over
		// the snackbar or dialogs that follow.
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		if (getCurrentFocus() != null) {
			imm.hideSoftInputFromWindow(getCurrentFocus()
							.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}

		switch (item.getItemId()) {
			// задаем действие на домашнюю кнопку
			case android.R.id.home:
				this.finish();
				return true;

			case R.id.menu_done:
				// The done item must be stored before onDataUpload, because MyAdd disables it in
				// onPreExecute and enables it again in onPostExecute.
				menuItemDone = item;
				this.onDataUpload();
				return true;

			case R.id.menu_date:
				// Same two calls as otTimeSet, which offers the same date change from a click in
				// the layout.
				myDate.setTime();
				myDate.setDate();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	public void otTimeSet(View view) {
		// The new date and time live in myDate.dateAndTime, which onDataUpload turns into seconds.
		myDate.setTime();
		myDate.setDate();
	}

	//===================================================
	// ссылка на Загрузку данных на сервер
	void onDataUpload() {

		// проверку на заполненность Имени
		if (et_name.getText().length() == 0) {
			// Checks run in order: name, odometer, reminder periods, barcode, rating; the first
			// failure creates a red ToolSnackbar with its message and nothing is sent.
			mSnackbar = new ToolSnackbar(context,
					ll_back,
					getString(R.string.f_plan_err_name),
					R.color.md_red_500, R.color.md_white_1000);

		} else {
			iName = et_name.getText().toString();

			// проверку на заполненность одометра
			if (et_odom.getText().length() == 0) {
				mSnackbar = new ToolSnackbar(context,
						ll_back, getString(R.string.f_err_odom_no),
						R.color.md_red_500, R.color.md_white_1000);

			} else {
				// Text that is not a number makes parseDouble throw NumberFormatException, which
				// this method does not catch.
				iOdometr = Double.parseDouble(et_odom.getText().toString());

				// проверка на уведомление
				if (iNotifStatus == 1) {

					// A sum of 0 means the reminder is on but neither distance nor time is chosen,
					// so saving stops here.
					if ((iNotifOdomStat + iNotifTimeStat) == 0) {
						mSnackbar = new ToolSnackbar(context,
								ll_back,
								getString(R.string.f_err_notif_no),
								R.color.md_red_500, R.color.md_white_1000);

						return;
					} else {

						if (getResources().getBoolean(R.bool.LOG_VIEW)) {
							Log.d(getString(R.string.MyLog),
									"iNotifOdomStat = " + iNotifOdomStat
											+ " iNotifTimeStat = " + iNotifTimeStat
											+ " et_per_odom = " + et_per_odom.getText().length()
											+ " et_per_time = " + et_per_time.getText().length());
						}

						// проверка на уведомление Пробег
						if (iNotifOdomStat == 1) {
							// проверку на заполненность периода для одометра
							if (et_per_odom.getText().length() == 0) {
								mSnackbar = new ToolSnackbar(context,
										ll_back,
										getString(R.string.f_err_not_odom_no),
										R.color.md_red_500, R.color.md_white_1000);

								return;
							} else {
								// The period is parsed as int, so "5000" becomes 5000; it is kept
								// only while the distance reminder is checked.
								iNotifOdomCount = Integer.parseInt(et_per_odom.getText().toString());
							}
						}

						// проверка на уведомление Время
						if (iNotifTimeStat == 1) {
							// проверку на заполненность периода по времени
							if (et_per_time.getText().length() == 0) {
								mSnackbar = new ToolSnackbar(context,
										ll_back, getString(R.string.f_err_not_time_no),
										R.color.md_red_500, R.color.md_white_1000);

								return;
							} else {
								// Same rule for the time period, for example "6" with the month
								// radio button gives iNotifTimeCount 6 and iNotifTimeType 1.
								iNotifTimeCount = Integer.parseInt(et_per_time.getText().toString());
							}
						}
					}
				}

				// проверка на указание уже не повторяющегося штрих-кода
				if (et_barcode.getText().length() == 0) {
					// An empty barcode stops the save, with the f_unic_det message.
					mSnackbar = new ToolSnackbar(context,
							ll_back,
							getString(R.string.f_unic_det),
							R.color.md_red_500, R.color.md_white_1000);

				} else {
					// проверка указания рейтинга РейтингБар
					if (iRating == 0) {
						// iRating stays 0 until the bar is set by the user, by a rating lookup or
						// by a loaded item.
						mSnackbar = new ToolSnackbar(context,
								ll_back,
								getString(R.string.f_err_rating_no),
								R.color.md_red_500, R.color.md_white_1000);

					} else {
						// так как все данные заполнены, идем дальше и обрабатываем данные

						iDateAdd = Integer.parseInt("" + myDate.dateAndTime.getTimeInMillis() / 1000);
						iUserCommentRate = et_userratecomments.getText().toString();

						// Here iDateAdd already holds myDate's time divided by 1000, for example
						// 1500000000123 ms becomes 1500000000, and every field MyAdd posts has
						// been filled.
						myAdd = new MyAdd();
						myAdd.execute(strUrl);

					}
				}
			}
		}
	}

	//===================================================
	void onUsersRating() {
		// находим рейтинг всех пользователей по штрих-коду
		myUserRating = new MyUserRating();
		// Each call starts a separate task, so quick typing can leave several lookups running,
		// each updating the views when it ends.
		myUserRating.execute(strUrlUserRating);

	}

	// посмотреть все комментарии других пользователей по выбранному товару
	public void onSeeAllUserComments(View view) {
		// The comments screen gets the current barcode and RASHODNIK_SEARH set to false.
		Intent intentAllComments = new Intent(context, UserRatingsComments.class);
		intentAllComments.putExtra(getString(R.string.PUTEXTRA_BARCODE), iBarcode);
		intentAllComments.putExtra(getString(R.string.RASHODNIK_SEARH), false);
		startActivity(intentAllComments);
	}

	//===================================================
	// вызываем сканер штрих-кодов
	public void onScaner(View view) {

		if (getResources().getBoolean(R.bool.LOG_VIEW)) {
			Log.d(getString(R.string.MyLog), "--> сканер запущен");
		}
		// Emptying the shared value first means onRestart applies only a code produced during this
		// scan.
		SCANER_BARCODE_STR = "";
		Intent intentVar = new Intent(context, ToolBarcodeScaner.class);
		startActivity(intentVar);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Per the comment below, setting the barcode text here runs its watcher, and that starts
		// the rating lookup.
		if (getResources().getBoolean(R.bool.LOG_VIEW)) {
			Log.d(getString(R.string.MyLog), "::onRestart()");
		}
		// A non-empty value goes into the barcode field and starts the rating lookup. The value is
		// then cleared, so a later restart does not set it again.
		if (!SCANER_BARCODE_STR.equals("")) {
			et_barcode.setText(SCANER_BARCODE_STR);
			SCANER_BARCODE_STR = "";
		}

		if (getResources().getBoolean(R.bool.LOG_VIEW)) {
			Log.d(getString(R.string.MyLog), "SCANER_BARCODE_STR = " + SCANER_BARCODE_STR);
		}

	}

	@Override
	protected void onStart() {
		// Only logs the lifecycle call when R.bool.LOG_VIEW is set.
		super.onStart();

		if (getResources().getBoolean(R.bool.LOG_VIEW)) {
			Log.d(getString(R.string.MyLog), "::onStart()");
		}
	}

////////////////////////////////////////////////////////////////////////////////////////////

	private class MyUserRating extends AsyncTask<String, String, String> {

		/**
		 * The "null" text is the marker for no response; onPostExecute skips parsing when the
		 * value is still this.
		 */
		String resultToDisplay = "null";

		protected void onPreExecute() {
			super.onPreExecute();
			// The distribution block is hidden and the spinner shown until the new response is
			// drawn.
			ll_user_ocenka.setVisibility(View.GONE);
			pb_load.setVisibility(View.VISIBLE);
		}

		protected String doInBackground(String... args) {

			InputStream in = null;
			HttpURLConnection conn = null;
			String urlS = args[0];

			ToolPortConnect myPort = new ToolPortConnect();
			// When ToolPortConnect reports no connection, the task returns the marker at once and
			// sets goAlterDialog for onPostExecute.
			if (!myPort.isOnline()) {
				goAlterDialog = true;

				return resultToDisplay;
			} else {

				goAlterDialog = false;

				try {
					URL url = new URL(urlS);

					if (getResources().getBoolean(R.bool.LOG_VIEW)) {
						Log.d(getString(R.string.MyLog), "url = " + url);
					}

					// The request is a POST whose body is the form-encoded query written below.
					conn = (HttpURLConnection) url.openConnection();
					conn.setReadTimeout(READ_TIMEOUT);
					conn.setConnectTimeout(CONNECT_TIMEOUT);
					conn.setRequestMethod("POST");
					conn.setDoInput(true);
					conn.setDoOutput(true);

					// добавляем данные
					Uri.Builder builder = new Uri.Builder()
							.appendQueryParameter("barcode", "" + iBarcode)
							.appendQueryParameter("myid", "" + myUserID);
					// The encoded query looks like barcode=4601234567890&myid=7, with values
					// URL-encoded by Uri.Builder.
					String query = builder.build().getEncodedQuery();

					// открываем соединение
					OutputStream os = conn.getOutputStream();
					BufferedWriter writer = new BufferedWriter(
							new OutputStreamWriter(os, "UTF-8"));
					writer.write(query);
					writer.flush();
					writer.close();
					os.close();
					conn.connect();

					in = new BufferedInputStream(conn.getInputStream());

				} catch (Exception e) {
					// Any failure in the request, such as a bad address, a timeout or an HTTP
					// error stream, lands here and leaves in null, so the marker result is kept.
					goAlterDialog = true;

					if (getResources().getBoolean(R.bool.LOG_VIEW)) {
						Log.d(getString(R.string.MyLog), "Exception");
					}
				}

				if (in != null) {
					try {
						// Переводим поток данных в строку
						resultToDisplay = IOUtils.toString(in, "UTF-8"); // такой номер кодировки нужен для json
						in.close();

					} catch (IOException e) {

						if (getResources().getBoolean(R.bool.LOG_VIEW)) {
							Log.d(getString(R.string.MyLog), "IOException");
						}
					} finally {
						// Runs even when toString throws, so the stream is closed in both paths.
						IOUtils.closeQuietly(in);
					}
				}
				if (conn != null) {
					// The connection is released after the body has been read, or when no stream
					// was obtained.
					conn.disconnect();
				}
				return resultToDisplay;
			}
		} // закрываем doInBackground

		protected void onPostExecute(String resultToDisplay) {
			super.onPostExecute(resultToDisplay);

			// The offline dialog does not stop the method; with the marker result the parsing
			// below is skipped and only the spinner is hidden.
			if (goAlterDialog) {
				ToolNotDialog myND = new ToolNotDialog();
				myND.onDialogGo(context);
			}

			if (getResources().getBoolean(R.bool.LOG_VIEW)) {
				Log.d(getString(R.string.MyLog), "resultToDisplay = " + resultToDisplay);
			}

			int otvet = 0;

			if (!resultToDisplay.equals("null")) {

				try {
					JSONObject root = new JSONObject(resultToDisplay);
					// data.error 0 means a server error with message.code, 1 means success with
					// the rating, usercomm and myrate objects; any other value is only logged.
					otvet = root.getJSONObject("data").getInt("error");

					addBarCode = otvet;

					// A missing key in either branch throws JSONException, which skips the rest of
					// the drawing while the spinner is still hidden at the end.
					switch (otvet) {
						case 0:
							JSONObject jsonObject = root.getJSONObject("message");
							ErrorCode = jsonObject.getString("code");

							if (getResources().getBoolean(R.bool.LOG_VIEW)) {
								Log.d(getString(R.string.MyLog), "ОШИБКА = " + ErrorCode);
							}
							break;

						case 1:
							// поле рейтинга
							JSONObject jsonObject4 = root.getJSONObject("rating");
							double urating = jsonObject4.getDouble("rating");
							int ratingsall = jsonObject4.getInt("ratingsall");
							int rat5 = jsonObject4.getInt("rat5");
							int rat4 = jsonObject4.getInt("rat4");
							int rat3 = jsonObject4.getInt("rat3");
							int rat2 = jsonObject4.getInt("rat2");
							int rat1 = jsonObject4.getInt("rat1");

							// поле комментария другого пользователя
							JSONObject jsonObject5 = root.getJSONObject("usercomm");
							String ruser = jsonObject5.getString("ruser");
							int ruserrate = jsonObject5.getInt("ruserrate");
							// Seconds since the epoch, multiplied by 1000 before formatting, so
							// 1500000000 becomes 1500000000000 ms.
							long ruserratetime = jsonObject5.getInt("ruserratetime");
							String rusercomment = jsonObject5.getString("rusercomment");

							// поле Мой рейтинг и отзыв
							JSONObject jsonObject6 = root.getJSONObject("myrate");
							int mydetrate = jsonObject6.getInt("mydetrate");
							String myotziv = jsonObject6.getString("myotziv");

							ll_user_comm = (LinearLayout) findViewById(R.id.ll_user_comm);

							// With at least one rating for the barcode, one other user's comment
							// is shown and the user's own earlier rating and review are put into
							// the form.
							if (ratingsall > 0) {
								ll_user_comm.setVisibility(View.VISIBLE);

								// заполняем поле Моей оценки
								rat_bar_kachestvo.setRating(mydetrate);
								et_userratecomments.setText(myotziv);

								// поле КОММЕНТАРИЯ ПОЛЬЗОВАТЕЛЯ
								tv_ruser = (TextView) findViewById(R.id.tv_ruser);
								tv_ruser_comm = (TextView) findViewById(R.id.tv_ruser_comm);
								tv_ruserratetime = (TextView) findViewById(R.id.tv_ruserratetime);
								iv_pr_1 = (ImageView) findViewById(R.id.iv_pr_1);
								iv_pr_2 = (ImageView) findViewById(R.id.iv_pr_2);
								iv_pr_3 = (ImageView) findViewById(R.id.iv_pr_3);
								iv_pr_4 = (ImageView) findViewById(R.id.iv_pr_4);
								iv_pr_5 = (ImageView) findViewById(R.id.iv_pr_5);

								tv_ruser.setText(ruser);
								tv_ruserratetime.setText(DateUtils.formatDateTime(context,
										ruserratetime * 1000, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR));

								// The first ruserrate stars are filled and the rest grey, so 3
								// gives three coloured and two grey; a value outside 1 to 5 leaves
								// the images as they were.
								if (ruserrate == 1) {
									iv_pr_1.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.f_star));
									iv_pr_2.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.f_star_grey));
									iv_pr_3.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.f_star_grey));
									iv_pr_4.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.f_star_grey));
									iv_pr_5.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.f_star_grey));
								} else if (ruserrate == 2) {
									iv_pr_1.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.f_star));
									iv_pr_2.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.f_star));
									iv_pr_3.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.f_star_grey));
									iv_pr_4.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.f_star_grey));
									iv_pr_5.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.f_star_grey));
								} else if (ruserrate == 3) {
									iv_pr_1.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.f_star));
									iv_pr_2.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.f_star));
									iv_pr_3.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.f_star));
									iv_pr_4.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.f_star_grey));
									iv_pr_5.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.f_star_grey));
								} else if (ruserrate == 4) {
									iv_pr_1.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.f_star));
									iv_pr_2.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.f_star));
									iv_pr_3.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.f_star));
									iv_pr_4.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.f_star));
									iv_pr_5.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.f_star_grey));
								} else if (ruserrate == 5) {
									iv_pr_1.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.f_star));
									iv_pr_2.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.f_star));
									iv_pr_3.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.f_star));
									iv_pr_4.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.f_star));
									iv_pr_5.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.f_star));
								}

								// An empty comment hides its text view instead of showing a blank
								// line.
								if (rusercomment.length() != 0) {
									tv_ruser_comm.setVisibility(View.VISIBLE);
									tv_ruser_comm.setText(rusercomment);
								} else {
									tv_ruser_comm.setVisibility(View.GONE);
								}


							} else {
								ll_user_comm.setVisibility(View.GONE);
							}


							// The largest of the five counts is used as the full-length bar that
							// the others are scaled against.
							List<Integer> integers = new ArrayList<>();

							integers.add(rat5);
							integers.add(rat4);
							integers.add(rat3);
							integers.add(rat2);
							integers.add(rat1);

							int max = Collections.max(integers);

							BigDecimal bd = new BigDecimal(urating);
							// The average is shown with two decimals, rounded half up, so 3.456
							// becomes 3.46.
							bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);


							tv_user_ocenka.setText("" + bd);
							tv_users_kol.setText("" + ratingsall);

							// ширина полос в пикселях: максимум 150dp, минимум 1dp
							float logicalDensity5 = getResources().getDisplayMetrics().density;
							// 150dp and 1dp turned into pixels, rounded by adding 0.5; with
							// density 2.0 that gives 300 px and 2 px.
							int maxWidth5 = (int) (150 * logicalDensity5 + 0.5f);

							int minWidth5 = (int) (logicalDensity5 * 1 + 0.5f);

							// With every count 0 the block is hidden, which also avoids dividing
							// by a max of 0.
							if (max > 0) {

								ll_user_ocenka.setVisibility(View.VISIBLE);

								// --- 5 ---
								LinearLayout.LayoutParams lParams5 = new LinearLayout.LayoutParams((minWidth5) + (maxWidth5 * rat5) / max, LinearLayout.LayoutParams.MATCH_PARENT, 0);
								ll_progress5.setLayoutParams(lParams5);
								tv_5.setText("" + rat5);

								// --- 4 ---
								LinearLayout.LayoutParams lParams4 = new LinearLayout.LayoutParams(minWidth5 + ((maxWidth5 * rat4) / max), LinearLayout.LayoutParams.MATCH_PARENT, 0);
								ll_progress4.setLayoutParams(lParams4);
								tv_4.setText("" + rat4);

								// --- 3 ---
								LinearLayout.LayoutParams lParams3 = new LinearLayout.LayoutParams(minWidth5 + ((maxWidth5 * rat3) / max), LinearLayout.LayoutParams.MATCH_PARENT, 0);
								ll_progress3.setLayoutParams(lParams3);
								tv_3.setText("" + rat3);

								// --- 2 ---
								LinearLayout.LayoutParams lParams2 = new LinearLayout.LayoutParams(minWidth5 + ((maxWidth5 * rat2) / max), LinearLayout.LayoutParams.MATCH_PARENT, 0);
								ll_progress2.setLayoutParams(lParams2);
								tv_2.setText("" + rat2);

								// --- 1 ---
								LinearLayout.LayoutParams lParams1 = new LinearLayout.LayoutParams(minWidth5 + ((maxWidth5 * rat1) / max), LinearLayout.LayoutParams.MATCH_PARENT, 0);
								ll_progress1.setLayoutParams(lParams1);
								tv_1.setText("" + rat1);
							} else {
								ll_user_ocenka.setVisibility(View.GONE);
							}


							break;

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


			// The spinner is hidden in every case, including offline, a failed request and JSON
			// errors.
			pb_load.setVisibility(View.GONE);
		}
	}

	//==============================================
	private class MyItemDown extends AsyncTask<String, String, String> {

		/**
		 * Same "null" marker as in MyUserRating.
		 */
		String resultToDisplay = "null";
		ProgressDialog pd;

		protected void onPreExecute() {
			super.onPreExecute();
			// A progress dialog covers the form while the stored item loads.
			pd = new ProgressDialog(context);
			pd.setTitle(getResources().getString(R.string.f_ogidayte));
			pd.setMessage(getResources().getString(R.string.f_operload));
			pd.show();
		}

		protected String doInBackground(String... args) {

			InputStream in = null;
			HttpURLConnection conn = null;
			String urlS = args[0];

			ToolPortConnect myPort = new ToolPortConnect();
			if (!myPort.isOnline()) {
				goAlterDialog = true;

				return resultToDisplay;
			} else {
				goAlterDialog = false;

				try {
					URL url = new URL(urlS);

					if (getResources().getBoolean(R.bool.LOG_VIEW)) {
						Log.d(getString(R.string.MyLog), "url = " + url);
					}

					conn = (HttpURLConnection) url.openConnection();
					conn.setReadTimeout(READ_TIMEOUT);
					conn.setConnectTimeout(CONNECT_TIMEOUT);
					conn.setRequestMethod("POST");
					conn.setDoInput(true);
					conn.setDoOutput(true);

					// добавляем данные
					Uri.Builder builder = new Uri.Builder()
							.appendQueryParameter("id_item", "" + detID);
					// Only the item id is posted, as id_item=detID.
					String query = builder.build().getEncodedQuery();

					// открываем соединение
					OutputStream os = conn.getOutputStream();
					BufferedWriter writer = new BufferedWriter(
							new OutputStreamWriter(os, "UTF-8"));
					writer.write(query);
					writer.flush();
					writer.close();
					os.close();
					conn.connect();

					in = new BufferedInputStream(conn.getInputStream());

				} catch (Exception e) {
					goAlterDialog = true;

					if (getResources().getBoolean(R.bool.LOG_VIEW)) {
						Log.d(getString(R.string.MyLog), "Exception");
					}
				}

				if (in != null) {
					try {
						// Переводим поток данных в строку
						resultToDisplay = IOUtils.toString(in, "UTF-8"); // такой номер кодировки нужен для json
						in.close();

					} catch (IOException e) {

						if (getResources().getBoolean(R.bool.LOG_VIEW)) {
							Log.d(getString(R.string.MyLog), "IOException");
						}
					} finally {
						IOUtils.closeQuietly(in);
					}
				}
				if (conn != null) {
					conn.disconnect();
				}
				return resultToDisplay;
			}
		} // закрываем doInBackground

		protected void onPostExecute(String resultToDisplay) {
			super.onPostExecute(resultToDisplay);

			// The progress dialog is closed before any error or offline dialog appears.
			if (pd.isShowing()) {
				pd.cancel();
			}

			if (goAlterDialog) {
				ToolNotDialog myND = new ToolNotDialog();
				myND.onDialogGo(context);
			}

			if (getResources().getBoolean(R.bool.LOG_VIEW)) {
				Log.d(getString(R.string.MyLog), "resultToDisplay = " + resultToDisplay);
			}

			int otvet = 0;

			if (!resultToDisplay.equals("null")) {

				try {
					JSONObject root = new JSONObject(resultToDisplay);
					otvet = root.getJSONObject("data").getInt("error");

					switch (otvet) {
						case 0:
							JSONObject jsonObject = root.getJSONObject("message");
							ErrorCode = jsonObject.getString("code");

							// A load failure shows an alert with the server code that only its OK
							// button closes; the form keeps its defaults.
							AlertDialog.Builder builder = new AlertDialog.Builder(context);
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

							break;

						case 1:

							// The stored values are copied into the i* fields first and then into
							// the widgets below.
							JSONObject jsonObject2 = root.getJSONObject("item");
							iName = jsonObject2.getString("name");
							iAction = jsonObject2.getInt("action");
							iOdometr = jsonObject2.getDouble("odometr");
							iNotifStatus = jsonObject2.getInt("notif_status");
							iNotifOdomStat = jsonObject2.getInt("notif_odom_stat");
							iNotifOdomCount = jsonObject2.getInt("notif_odom_count");
							iNotifTimeStat = jsonObject2.getInt("notif_time_stat");
							iNotifTimeCount = jsonObject2.getInt("notif_time_count");
							iNotifTimeType = jsonObject2.getInt("notif_time_type");
							iBarcode = jsonObject2.getString("barcode");

							// A copy keeps the date set in onCreate, so the new record starts with
							// the current time, while an edit restores the original date.
							if (COPY_TO_TEMPLATE == false) {
								iDateAdd = jsonObject2.getInt("date_add");

								// The 1000L factor makes the product a long; 1500000000 * 1000 in
								// int math would overflow.
								long millisecond = iDateAdd * 1000L;
								myDate.dateAndTime.setTimeInMillis(millisecond);
								tv_datetime.setText(DateUtils.formatDateTime(context,
										myDate.dateAndTime.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR));

							}



							// восстанавливаем наши значения
							et_name.setText(iName);
							// iOdometr is a double, so the field shows a decimal form such as
							// "12345.0", which parseDouble reads back on save.
							et_odom.setText("" + iOdometr);
							// Selecting the position runs the spinner listener, which writes it to
							// iAction again.
							sp_action.setSelection(iAction);

							if (iNotifOdomStat == 1) {
								// setChecked runs the checkbox listeners, which show or hide the
								// period rows and set the stat flags before the period text is
								// filled.
								cb_odom.setChecked(true);
								et_per_odom.setText("" + iNotifOdomCount);
							} else {
								cb_odom.setChecked(false);
								et_per_odom.setText("");
							}

							if (iNotifTimeStat == 1) {
								cb_potime.setChecked(true);
								et_per_time.setText("" + iNotifTimeCount);
								// 0 selects days and 1 months; any other value leaves the radio
								// buttons as they are.
								if (iNotifTimeType == 0) {
									rb_dney.setChecked(true);
								} else if (iNotifTimeType == 1) {
									rb_mesyac.setChecked(true);
								}
							} else {
								cb_potime.setChecked(false);
								et_per_time.setText("");
							}

							if (!et_barcode.equals("")) {
								// Setting a non-empty barcode runs its watcher and starts a rating
								// lookup, which may then set the rating bar to the user's earlier
								// rating.
								et_barcode.setText("" + iBarcode);
							} else {
								et_barcode.setText("");
							}

							// The switch is handled last; when notif_status is 0, turning it off
							// unchecks the boxes restored above and clears their periods.
							if (iNotifStatus == 1) {
								swVkl.setChecked(true);
							} else {
								swVkl.setChecked(false);
							}


							break;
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

	//===================================================
	private class MyAdd extends AsyncTask<String, String, String> {

		String resultToDisplay = "null";
		ProgressDialog pd;

		protected void onPreExecute() {
			super.onPreExecute();

			// The done item stays disabled while the request runs, so a second tap cannot start
			// another save.
			menuItemDone.setEnabled(false);

			pd = new ProgressDialog(context);
			pd.setTitle(getResources().getString(R.string.f_ogidayte));
			pd.setMessage(getResources().getString(R.string.f_operload));
			pd.show();
		}

		protected String doInBackground(String... args) {

			InputStream in = null;
			HttpURLConnection conn = null;
			String urlS = args[0];

			ToolPortConnect myPort = new ToolPortConnect();
			if (!myPort.isOnline()) {
				goAlterDialog = true;

				return resultToDisplay;
			} else {
				goAlterDialog = false;

				try {
					URL url = new URL(urlS);

					if (getResources().getBoolean(R.bool.LOG_VIEW)) {
						Log.d(getString(R.string.MyLog), "url = " + url);
					}

					conn = (HttpURLConnection) url.openConnection();
					conn.setReadTimeout(READ_TIMEOUT);
					conn.setConnectTimeout(CONNECT_TIMEOUT);
					conn.setRequestMethod("POST");
					conn.setDoInput(true);
					conn.setDoOutput(true);

					// Добавляем данные
					Uri.Builder builder = new Uri.Builder()
							.appendQueryParameter("name", iName)
							.appendQueryParameter("forevCarID", "" + myCarID)
							.appendQueryParameter("date_add", "" + iDateAdd)
							.appendQueryParameter("action", "" + iAction)
							.appendQueryParameter("odometr", "" + iOdometr)
							.appendQueryParameter("notif_status", "" + iNotifStatus)
							.appendQueryParameter("notif_odom_stat", "" + iNotifOdomStat)
							.appendQueryParameter("notif_odom_count", "" + iNotifOdomCount)
							.appendQueryParameter("notif_time_stat", "" + iNotifTimeStat)
							.appendQueryParameter("notif_time_count", "" + iNotifTimeCount)
							.appendQueryParameter("notif_time_type", "" + iNotifTimeType)
							.appendQueryParameter("barcode", "" + iBarcode)
							.appendQueryParameter("rating", "" + iRating)
							.appendQueryParameter("comment", iUserCommentRate)
							.appendQueryParameter("user_id", "" + myUserID);

					// При цепляем базовые ID
					if (COPY_TO_TEMPLATE == true) {
						// Copy is checked first, so it wins over edit when both flags are set:
						// copy and new send the car id with item_edit=0, while edit sends detID
						// with item_edit=1.
						builder.appendQueryParameter("item_id_car_or_id", "" + myCarID);
						builder.appendQueryParameter("item_edit", "" + "0");
					} else if (DET_EDIT == true) {
						// Добавляем ID расходника и вид редактирования
						builder.appendQueryParameter("item_id_car_or_id", "" + detID);
						builder.appendQueryParameter("item_edit", "1");
					} else {
						builder.appendQueryParameter("item_id_car_or_id", "" + myCarID);
						builder.appendQueryParameter("item_edit", "0");
					}

					// Every value is URL-encoded by Uri.Builder, so a name with spaces or Cyrillic
					// letters survives the form body.
					String query = builder.build().getEncodedQuery();

					// открываем соединение
					OutputStream os = conn.getOutputStream();
					BufferedWriter writer = new BufferedWriter(
							new OutputStreamWriter(os, "UTF-8"));
					writer.write(query);
					writer.flush();
					writer.close();
					os.close();
					conn.connect();
					in = new BufferedInputStream(conn.getInputStream());

				} catch (Exception e) {
					goAlterDialog = true;

					if (getResources().getBoolean(R.bool.LOG_VIEW)) {
						Log.d(getString(R.string.MyLog), "Exception");
					}
				}

				if (in != null) {
					try {
						// Переводим поток данных в строку
						resultToDisplay = IOUtils.toString(in, "UTF-8"); // такой номер кодировки нужен для json
						in.close();

					} catch (IOException e) {

						if (getResources().getBoolean(R.bool.LOG_VIEW)) {
							Log.d(getString(R.string.MyLog), "IOException");
						}
					} finally {
						IOUtils.closeQuietly(in);
					}
				}
				if (conn != null) {
					conn.disconnect();
				}
				return resultToDisplay;
			}
		} // закрываем doInBackground

		protected void onPostExecute(String resultToDisplay) {
			super.onPostExecute(resultToDisplay);

			if (goAlterDialog) {
				ToolNotDialog myND = new ToolNotDialog();
				myND.onDialogGo(context);
			}

			// The done item is enabled again whatever the result, including offline and failed
			// requests.
			menuItemDone.setEnabled(true);

			if (pd.isShowing()) {
				pd.cancel();
			}

			if (getResources().getBoolean(R.bool.LOG_VIEW)) {
				Log.d(getString(R.string.MyLog), "resultToDisplay = " + resultToDisplay);
			}

			int otvet = 0;

			if (!resultToDisplay.equals("null")) {

				try {
					JSONObject root = new JSONObject(resultToDisplay);
					otvet = root.getJSONObject("data").getInt("error");

					switch (otvet) {
						case 0:
							JSONObject jsonObject = root.getJSONObject("message");
							ErrorCode = jsonObject.getString("code");

							// A save failure shows an alert with the server code that only OK
							// closes, and the form keeps the user's input.
							AlertDialog.Builder builder = new AlertDialog.Builder(context);
							builder.setTitle(getString(R.string.f_error))
									.setMessage(getString(R.string.f_err_save) + "\n" + ErrorCode)
									.setCancelable(false)
									.setNegativeButton(getString(R.string.f_app_ok),
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int id) {
													dialog.cancel();
												}
											});
							AlertDialog alert = builder.create();
							alert.show();

							break;

						case 1:

							// Success is reported with a green ToolSnackbar before the form is
							// reset.
							mSnackbar = new ToolSnackbar(context,
									ll_back,
									getString(R.string.f_done_save),
									R.color.md_green_500, R.color.md_white_1000);

							// Preferences store floats, so the double odometer is narrowed to
							// float.
							float dataOdometr = (float) iOdometr;

							// если ввели другую цифру Одометра и она больше сохраненной, переисываем в настройках
							if (iOdometr > mSettings.getFloat(getString(R.string.APP_PREFERENCES_GLOBAL_ODOMETR), 0)) {
								editor.putFloat(getString(R.string.APP_PREFERENCES_GLOBAL_ODOMETR), dataOdometr);
								editor.apply();
							}

							// The form scrolls to the top and loses focus so the next entry starts
							// at the name field.
							sv_body.scrollTo(0, 0);

							et_name.clearFocus();
							et_odom.clearFocus();
							et_per_odom.clearFocus();
							et_per_time.clearFocus();
							et_barcode.clearFocus();

							// New records reset the form; edits keep the saved values on screen.
							// Emptying the barcode hides the rating blocks, and setRating(0) sets
							// iRating back to 0 through its listener, so the next save needs a
							// fresh rating; the odometer is then refilled from the stored value.
							if (DET_EDIT == false) {
								////////////////////////////////////////////////
								et_name.setText("");
								et_odom.setText("");
								et_per_odom.setText("");
								et_per_time.setText("");
								et_barcode.setText("");
								et_userratecomments.setText("");

								swVkl.setChecked(true);
								cb_odom.setChecked(false);
								cb_potime.setChecked(false);

								rb_dney.setChecked(true);
								rb_mesyac.setChecked(false);

								rat_bar_kachestvo.setRating(0);

								// устанавливаем нынешний одометр

								et_odom.setText("" + (int) mSettings.getFloat(getString(R.string.APP_PREFERENCES_GLOBAL_ODOMETR), 0));
							}

							break;
					}

				} catch (JSONException e) {
					if (getResources().getBoolean(R.bool.LOG_VIEW)) {
						Log.d(getString(R.string.MyLog), "JSONException");
					}
				}
			}

			// otvet stays 0 when nothing was parsed, so the log line cannot tell an offline run
			// from a server error.
			if (getResources().getBoolean(R.bool.LOG_VIEW)) {
				Log.d(getString(R.string.MyLog), "otvet = " + otvet);
			}
		}
	}
}
