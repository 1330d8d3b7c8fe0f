/*
 * Collects a support request, made of a message type, text and contact email, and posts it to the
 * server. onCreate builds a device, app-version and user-id description that is appended to each
 * sent message, caps the text field so both fit the length limit, and keeps a remaining-characters
 * counter updated. Pressing the send menu item runs goInDb, which enforces a ten-minute gap since
 * the last accepted request and validates the inputs before starting MySupportGo. That task blocks
 * the send item and shows a progress dialog while posting, then reports the server's answer in a
 * dialog and records the send time only on acceptance.
 */
package com.obvenia.ostrovki.stoimost_avto;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Support extends AppCompatActivity {

    private SharedPreferences mSettings;
    SharedPreferences.Editor editor;

    Context context;
    Spinner sp_type;
    TextView tv_lenght;
    String device = "", login = "", serviceDescript = "";
    /**
     * goInDb passes this endpoint to MySupportGo as its only execute parameter.
     */
    String strUrl = ToolVars.SITE_URL + "/php/m/v3.0/support_add";
    ToolSnackbar mSnackbar;
    LinearLayout ll_back;
    /**
     * Stored when the send item is pressed; MySupportGo disables it during the request and
     * re-enables it afterwards, so it must be set before the task starts.
     */
    MenuItem menuItemDone;

    MySupportGo mySupportGo;

    Toolbar toolbar = null;

    EditText et_message_support;
    EditText et_user_email;
    int messType = 0;
    /**
     * This limit is shared by the typed message and the appended serviceDescript; both the input
     * filter and the counter subtract the description length from it.
     */
    int maxLenght = 498;
    int  myID = -1;
    String userMessage = "";
    String userMail = "";
    String ErrorCode;
    String versionName = "";
    /**
     * 10 * 60 * 1000 = 600000 ms is the minimum gap goInDb requires between the last accepted send
     * and a new one.
     */
    static long TIMER_UPLOAD_TIME = 10 * 60 * 1000;
    /**
     * Set to the time of the press in goInDb but persisted only when the server accepts the
     * request, so a rejected or failed send does not start a new waiting period.
     */
    long thisUpload = 0;

    /**
     * The background task sets this when offline or when the connection throws, and onPostExecute
     * reads it to decide whether to show the connection-error snackbar.
     */
    Boolean goAlterDialog = false;

    private static final int READ_TIMEOUT = 5 * 60 * 1000;
    private static final int CONNECT_TIMEOUT = 5 * 60 * 1000;

    String myLang = "EN";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.support);

        mSettings = getSharedPreferences(getString(R.string.APP_PREFERENCES), MODE_PRIVATE);
        editor = mSettings.edit();

        context = this;

        // When no user id is stored, -1 is used, and it is sent as user_id unchanged.
        myID = mSettings.getInt(getString(R.string.APP_PREFERENCES_GLOBAL_ID), -1);
        myLang = mSettings.getString(context.getString(R.string.APP_PREFERENCES_USER_LANGUAGE), "EN");

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setBackgroundColor(0xff2196F3);

        getSupportActionBar().setHomeButtonEnabled(true);

        if (getResources().getBoolean(R.bool.LOG_VIEW)) {
            Log.d(getString(R.string.MyLog), "Открыто: Support");
        }

        tv_lenght = (TextView) findViewById(R.id.tv_lenght);
        sp_type = (Spinner) findViewById(R.id.sp_type);

        ll_back = (LinearLayout) findViewById(R.id.ll_back);

        et_user_email = (EditText) findViewById(R.id.et_user_email);

        // Position 5 is preselected, and goInDb refuses to send while messType is still 5, so the
        // user must choose another type first.
        sp_type.setSelection(5);

        userMail = mSettings.getString(getString(R.string.APP_PREFERENCES_USER_EMAIL), "");

        et_user_email.setText(userMail);

        sp_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {
                // getChildAt(0) is the view shown in the collapsed spinner, so recolouring it
                // keeps the chosen item readable as white text.
                messType = selectedItemPosition;
                ((TextView) parent.getChildAt(0)).setTextColor(Color.WHITE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        et_message_support = (EditText) findViewById(R.id.et_message_support);

        login = getResources().getString(R.string.support_my_id).toString() + ": " + myID;

        // The description combines SDK level, release, brand and model with labels from resources;
        // because it is appended to the message, its length counts against maxLenght.
        device = getResources().getString(R.string.support_oc_version).toString() + ": " + android.os.Build.VERSION.SDK_INT +
                getResources().getString(R.string.support_oc_relise).toString() + ": " + android.os.Build.VERSION.RELEASE +
                getResources().getString(R.string.support_brend).toString() + ": " + android.os.Build.BRAND +
                getResources().getString(R.string.support_model).toString() + ": " + android.os.Build.MODEL;

        versionName = getResources().getString(R.string.ver_app).toString() + ": 3.4";

        serviceDescript = device + " " + versionName + " " + login;

        tv_lenght.setText(getResources().getString(R.string.support_ostalos).toString() + ": " + (maxLenght - serviceDescript.length()));


        final InputFilter[] filterArray = new InputFilter[1];
        // The filter caps the typed message at maxLenght minus the description length. With a
        // 120-character description the message can hold 378 characters, and after goInDb adds two
        // newlines and the description the sent text is at most 500 characters.
        filterArray[0] = new InputFilter.LengthFilter(maxLenght - serviceDescript.length());
        et_message_support.setFilters(filterArray);

        et_message_support.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence charSequence, final int i, final int i2, final int i3) {
            }

            @Override
            public void onTextChanged(final CharSequence charSequence, final int i, final int i2, final int i3) {
                // The remaining count is recomputed from the full current text on every change,
                // e.g. 498 - (50 + 120) = 328 after typing 50 characters with a 120-character
                // description.
                tv_lenght.setText(getResources().getString(R.string.support_ostalos).toString() + ": " + (maxLenght - (charSequence.length() + serviceDescript.length())));
            }

            @Override
            public void afterTextChanged(final Editable editable) {
            }
        });
    }

    // Создаем меню
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_support, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The keyboard is hidden before any item is handled, so it also closes when the home
        // button is pressed.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        if (getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        switch (item.getItemId()) {
            case R.id.send:
                menuItemDone = item;
                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                    Log.d(getString(R.string.MyLog), "Нажата кнопка - БарОтправить");
                }
                // menuItemDone must be stored before this call because MySupportGo.onPreExecute
                // disables that same item.
                goInDb();
                return true;
            case android.R.id.home:
                this.finish();
                return true;
        }
        // Items other than send and home fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    void goInDb() {

        // With no stored time the default 0 makes the difference far larger than the limit, so the
        // first send passes the timer check.
        long lastUpload = mSettings.getLong(getString(R.string.SUPPORT_LAST_UPLOAD), 0);

        thisUpload = Calendar.getInstance().getTimeInMillis();

        // Example: an accepted send saved at time t makes a press at t + 300000 ms fail (300000 <
        // 600000), while a press at t + 600000 ms passes.
        if(thisUpload - lastUpload < TIMER_UPLOAD_TIME){
            // запрес не прошел по таймер
            mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.support_timer_notif), R.color.md_red_500, R.color.md_white_1000);
        } else{
            // запрос можно отправлять - время ограничения прошло

            if (et_message_support.getText().length() == 0) {
                mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.support_message_error), R.color.md_red_500, R.color.md_white_1000);
                et_message_support.setFocusable(true);
                return;
            } else {
                // The message is reread from the field on each press, so the description appended
                // below is never added twice, even if a later check returns early.
                userMessage = et_message_support.getText().toString();
            }

            if (et_user_email.getText().length() == 0) {
                mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.support_email_err), R.color.md_red_500, R.color.md_white_1000);
                return;
            } else {
                userMail = et_user_email.getText().toString();
                int atIndex = userMail.indexOf('@');
                int dotIndex = userMail.indexOf('.');

                if(atIndex <= 0 || dotIndex <= 0){
                    mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.email_contact_error), R.color.md_red_500, R.color.md_white_1000);
                    return;
                }
            }

            // Appended after validation but before the type check; an early return there does no
            // harm because the next press rebuilds userMessage from the field.
            userMessage = userMessage + "\n\n" + serviceDescript;

            if (messType == 5) {
                mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.supp_theme), R.color.md_red_500, R.color.md_white_1000);
                return;
            }

            // A new task is created for each send because an AsyncTask instance can be executed
            // only once.
            mySupportGo = new MySupportGo();
            mySupportGo.execute(strUrl);
        }
    }

    /**
     * Posts the support request and turns the JSON reply into a dialog; it reads userMessage,
     * userMail, messType, myID and myLang from the activity when the background work runs.
     */
    private class MySupportGo extends AsyncTask<String, String, String> {

        ProgressDialog pd;
        String resultToDisplay = "null";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Disabling the send item stops a second request from starting while this one is
            // running.
            menuItemDone.setEnabled(false);

            pd = new ProgressDialog(context);
            pd.setTitle(getResources().getString(R.string.f_ogidayte));
            pd.setMessage(getResources().getString(R.string.f_operload));
            // показываем диалог
            pd.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String strUrl = params[0];
            InputStream in = null;
            HttpURLConnection connection = null;

            ToolPortConnect toolPortConnect = new ToolPortConnect();
            if (toolPortConnect.isOnline()) {
                goAlterDialog = false;
            } else {
                goAlterDialog = true;
                // Returns the "null" sentinel without contacting the server, so onPostExecute only
                // shows the connection snackbar.
                return resultToDisplay;
            }

            try {

                URL url = new URL(strUrl);

                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                    Log.d(getString(R.string.MyLog), "url = " + url);
                }
                connection = (HttpURLConnection) url.openConnection();
                connection.setReadTimeout(READ_TIMEOUT);
                connection.setConnectTimeout(CONNECT_TIMEOUT);
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);

                // Составим параметры, которые пойдут в запросе и добавим их к request
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("user_id", myID + "")
                        .appendQueryParameter("user_message", userMessage)
                        .appendQueryParameter("message_type", messType + "")
                        .appendQueryParameter("user_email", userMail)
                        .appendQueryParameter("mylanguage", myLang);
                // The parameters become a URL-encoded string such as
                // user_id=7&user_message=...&message_type=2&user_email=...&mylanguage=EN, which
                // forms the POST body.
                String query = builder.build().getEncodedQuery();

                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                connection.connect();
                in = new BufferedInputStream(connection.getInputStream());
            } catch (Exception e) {
                // Any failure while connecting or sending marks the connection as failed; in stays
                // null, so the sentinel result is kept.
                goAlterDialog = true;
                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                    Log.d(getString(R.string.MyLog), "Exception");
                }
            }

            if (in != null) {
                try {
                    resultToDisplay = IOUtils.toString(in, "UTF-8");
                } catch (IOException e) {
                    if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                        Log.d(getString(R.string.MyLog), "IOException");
                    }
                } finally {
                    // closeQuietly runs whether or not reading succeeded, so the stream is
                    // released on both paths.
                    IOUtils.closeQuietly(in);
                }
            }
            if (connection != null) {
                connection.disconnect();
            }

            return resultToDisplay;
        }

        @Override
        protected void onPostExecute(String vhod) {
            super.onPostExecute(vhod);

            // The snackbar and the reply handling are independent; after a connection failure
            // resultToDisplay is still "null", so no dialog follows.
            if (goAlterDialog) {
                new ToolSnackbarLong(context, ll_back, getString(R.string.error_connect_text), R.color.md_lime_500, R.color.text_dark_primary);
            }

            // Re-enabled on every outcome so the user can retry; the ten-minute check in goInDb
            // applies only after an accepted send.
            menuItemDone.setEnabled(true);

            if (pd.isShowing()) {
                pd.cancel();
            }

            if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                Log.d(getString(R.string.MyLog), "resultToDisplay = " + resultToDisplay);
            }

            int otvet = 0;

            // vhod and resultToDisplay hold the same string here, because doInBackground returns
            // the field it filled.
            if (!resultToDisplay.equals("null")) {

                JSONObject dataJsonObj = null;

                try {
                    dataJsonObj = new JSONObject(vhod);
                    JSONObject data = dataJsonObj.getJSONObject("data");
                    // The server uses data.error 0 for a rejected request, shown with message.code
                    // as the reason, and 1 for an accepted one, where message.code is shown after
                    // the support_mes_zayavka text; any other value shows nothing.
                    otvet = data.getInt("error");

                    if (otvet == 0) {
                        JSONObject jsonObjectRespond = dataJsonObj.getJSONObject("message");
                        ErrorCode = jsonObjectRespond.getString("code");


                        android.support.v7.app.AlertDialog.Builder adb = new android.support.v7.app.AlertDialog.Builder(context);
                        adb.setTitle(getString(R.string.f_error))
                                .setMessage(getString(R.string.f_err_save) + "\n" + ErrorCode)
                                .setCancelable(false)
                                .setNegativeButton(getString(R.string.f_app_ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                        android.support.v7.app.AlertDialog alert = adb.create();
                        alert.show();
                    } else if (otvet == 1) {

                        // Saving thisUpload here, and only here, starts the ten-minute wait that
                        // goInDb checks.
                        editor.putLong(getString(R.string.SUPPORT_LAST_UPLOAD), thisUpload);
                        editor.apply();

                        JSONObject jsonObjectRespond = dataJsonObj.getJSONObject("message");
                        ErrorCode = jsonObjectRespond.getString("code");


                        // Clearing the field also triggers onTextChanged, so the counter returns
                        // to 498 minus the description length.
                        et_message_support.setText("");

                        android.support.v7.app.AlertDialog.Builder adb = new android.support.v7.app.AlertDialog.Builder(context);
                        adb.setTitle(getString(R.string.f_done_save))
                                .setMessage(getString(R.string.support_mes_zayavka) + ": "+ ErrorCode)
                                .setCancelable(false)
                                .setNegativeButton(getString(R.string.f_app_ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                        android.support.v7.app.AlertDialog alert = adb.create();
                        alert.show();
                    }
                } catch (JSONException e) {
                    // A malformed or incomplete reply is only logged: no dialog appears, and otvet
                    // keeps its last assigned value for the log below.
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }
}
