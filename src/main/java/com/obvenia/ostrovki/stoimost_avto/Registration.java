/*
 * Runs a sign-up screen that checks six text fields as the user types and, when the toolbar's done
 * item is pressed, sends them to the server as a form POST. onCreate wires each field to a
 * TextWatcher that switches a tick or cross icon beside it. onOptionsItemSelected stores the menu
 * item and calls onRegis, which validates the fields again and either shows a red snackbar or
 * starts the MyReg AsyncTask. MyReg disables that menu item, posts the fields off the UI thread,
 * parses the JSON reply and then shows a success dialog that closes the activity, a
 * duplicate-login snackbar, or a failure dialog.
 */
package com.obvenia.ostrovki.stoimost_avto;

import android.app.Activity;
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
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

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

public class Registration extends AppCompatActivity {

    Context context;
    private SharedPreferences mSettings;

    EditText et_login, et_email, et_name, et_surname, et_pass, et_pass_to;
    ScrollView sv_body;
    RelativeLayout ll_back;
    ImageView iv_login, iv_email, iv_pass, iv_pass_to, iv_name, iv_surname;

    /**
     * Last texts of the two password fields, kept by their watchers so each watcher can compare
     * against the other field without reading it again; both start empty, so they match until one
     * is typed into.
     */
    String pass = "", pass_to = "";

    Toolbar toolbar = null;

    ToolSnackbar mSnackbar;

    /**
     * Snapshot of the form taken by onRegis; MyReg reads these fields on its worker thread, so
     * they must be filled before execute is called.
     */
    String regLogin = "";
    String regEMail = "";
    String regPass = "";
    String regPassTo = "";
    String regFirstName = "";
    String regSurName = "";
    /**
     * Server error code from the last reply whose data.error was 0; it lives on the activity and
     * is not reset, so a failure dialog can show a code from an earlier attempt.
     */
    String ErrorCode = "";
    /**
     * Set by MyReg.doInBackground when the device is offline and read in onPostExecute to show the
     * connection snackbar.
     */
    Boolean goAlterDialog = false;

    MyReg myreg;
    /**
     * Registration endpoint, built once from ToolVars.SITE_URL when the activity object is
     * created.
     */
    String strUrl = ToolVars.SITE_URL + "/php/m/ver-44/saveuser";
    private Boolean SERVER_OTVET = false;

    int loginORmail = 0;
    String regData = "";

    Intent myintent;

    /**
     * Done menu item, saved in onOptionsItemSelected before onRegis runs; MyReg enables and
     * disables it through this field, so it must be set before any MyReg is started.
     */
    MenuItem menuItemDone;

    /**
     * Read and connect timeouts in milliseconds: 300000 ms is five minutes each.
     */
    private static final int READ_TIMEOUT = 300000;
    private static final int CONNECT_TIMEOUT = 300000;

    /**
     * Language code read from preferences in onCreate, "EN" if none is stored, and sent to the
     * server as the mylanguage parameter.
     */
    String myLang = "EN";

    boolean isUpdate = false; //признак того что мы обновляем данные

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Включаем поддержку VectorDrawables:
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.registration);

        context = this;

        // Preferences are opened by a file name kept as a string resource, and the stored user
        // language is read from them on the next line.
        mSettings = context.getSharedPreferences(context.getString(R.string.APP_PREFERENCES), Context.MODE_PRIVATE);

        myLang = mSettings.getString(context.getString(R.string.APP_PREFERENCES_USER_LANGUAGE), "EN");

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Opaque ARGB colour: the leading FF is full alpha, so the toolbar background has no
        // transparency.
        toolbar.setBackgroundColor(0xFF2196F3);
        getSupportActionBar().setHomeButtonEnabled(true);

        myintent = getIntent();
        if (myintent != null) {
            // получаем признак того что пора обновить данные в активити
            isUpdate = myintent.getBooleanExtra(getString(R.string.PUTEXTRA_USER_UPDATE), false);
        }

        et_login = (EditText) findViewById(R.id.et_login);
        et_email = (EditText) findViewById(R.id.et_email);
        et_pass = (EditText) findViewById(R.id.et_pass);
        et_pass_to = (EditText) findViewById(R.id.et_pass_to);
        et_name = (EditText) findViewById(R.id.et_name);
        et_surname = (EditText) findViewById(R.id.et_surname);
        sv_body = (ScrollView) findViewById(R.id.sv_body);
        iv_login = (ImageView) findViewById(R.id.iv_login);
        iv_email = (ImageView) findViewById(R.id.iv_email);
        iv_pass = (ImageView) findViewById(R.id.iv_pass);
        iv_pass_to = (ImageView) findViewById(R.id.iv_pass_to);
        iv_name = (ImageView) findViewById(R.id.iv_name);
        iv_surname = (ImageView) findViewById(R.id.iv_surname);
        ll_back = (RelativeLayout) findViewById(R.id.ll_back);



        // с помощью TextWatcher, слушаем изменения в текстовом поле
        et_surname.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // Each watcher makes its icon visible on the first edit, so an untouched field shows
            // no tick or cross; the surname only needs one character.
            public void afterTextChanged(Editable s) {
                iv_surname.setVisibility(View.VISIBLE);
                if (et_surname.length() < 1) {
                    iv_surname.setImageDrawable(ContextCompat.getDrawable(getBaseContext(),R.drawable.im_false));
                }else iv_surname.setImageDrawable(ContextCompat.getDrawable(getBaseContext(),R.drawable.im_true));
            }
        });

        // с помощью TextWatcher, слушаем изменения в текстовом поле
        et_name.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void afterTextChanged(Editable s) {
                iv_name.setVisibility(View.VISIBLE);
                    if (et_name.length() < 1) {
                        iv_name.setImageDrawable(ContextCompat.getDrawable(getBaseContext(),R.drawable.im_false));
                    }else iv_name.setImageDrawable(ContextCompat.getDrawable(getBaseContext(),R.drawable.im_true));
                }
        });
        // с помощью TextWatcher, слушаем изменения в текстовом поле
        et_pass_to.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void afterTextChanged(Editable s) {
                iv_pass_to.setVisibility(View.VISIBLE);
                    // The repeat field is correct only when it equals the last text seen in the
                    // password field, e.g. "secret12" against "secret12" gives a tick.
                    pass_to = et_pass_to.getText().toString();
                    if (pass_to.equals(pass)) {
                        iv_pass_to.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.im_true));
                    } else {
                        iv_pass_to.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.im_false));
                    }
            }
        });
        // с помощью TextWatcher, слушаем изменения в текстовом поле
        et_pass.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void afterTextChanged(Editable s) {
                // The password is saved before the length check, so the repeat watcher compares
                // against it even while it is shorter than 8 characters.
                pass = et_pass.getText().toString();

                iv_pass.setVisibility(View.VISIBLE);
                // Fewer than 8 characters gives a cross, and the repeat icon is then left
                // unchanged; only at 8 or more is the repeat field checked again, so its icon
                // follows edits to the first password.
                if (et_pass.length() < 8) {
                    iv_pass.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.im_false));
                } else {
                    iv_pass.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.im_true));
                    if (pass_to.equals(pass)) {
                        iv_pass_to.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.im_true));
                    } else {
                        iv_pass_to.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.im_false));
                    }
                }
            }
        });
        // с помощью TextWatcher, слушаем изменения в текстовом поле
        et_login.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void afterTextChanged(Editable s) {
                iv_login.setVisibility(View.VISIBLE);
                // A login needs at least 5 characters, the same minimum onRegis applies.
                if (et_login.length() < 5) {
                    iv_login.setImageDrawable(ContextCompat.getDrawable(getBaseContext(),R.drawable.im_false));
                }else iv_login.setImageDrawable(ContextCompat.getDrawable(getBaseContext(),R.drawable.im_true));
            }
        });
        // с помощью TextWatcher, слушаем изменения в текстовом поле
        et_email.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void afterTextChanged(Editable s) {
                iv_email.setVisibility(View.VISIBLE);
                if (et_email.getText().toString().indexOf('@') > 0 &&
                        et_email.getText().toString().indexOf('.') > 0) {
                    iv_email.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.im_true));
                } else {
                    iv_email.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.im_false));
                }
            }
        });
    }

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

    /**
     * Hides the soft keyboard before either menu action so it does not cover the dialogs or
     * snackbars that follow.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // hide keyboard
        final InputMethodManager imn = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null) {
            imn.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home: {
                //вернуться к предыдущему окну
                finish();
                return true;
            }
            case R.id.menu_done: {
                //записываем в переменные данные для регистрации
                menuItemDone = item;
                // onRegis relies on menuItemDone having just been set, since MyReg.onPreExecute
                // calls setEnabled on it.
                onRegis();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads all six fields, then checks, in order: no required field empty, then lengths, matching
     * passwords and email shape; only when all pass does it start a new MyReg on strUrl, otherwise
     * it picks one snackbar message.
     */
    void onRegis(){
        //забираем реквизиты
        regLogin = et_login.getText().toString();
        regEMail = et_email.getText().toString();
        regPass = et_pass.getText().toString();
        regPassTo = et_pass_to.getText().toString();
        regFirstName = et_name.getText().toString();
        regSurName = et_surname.getText().toString();
        // The repeat password is not part of the empty check; an empty repeat field is caught
        // further down because it must equal the password.
        if (!(regLogin.equals("") || regEMail.equals("") || regPass.equals("")
                || regFirstName.equals("") || regSurName.equals(""))){
            //Проверка введенных данных
            if (regLogin.length() >= 5 && regPass.length() >= 8 && regEMail.length() >= 5 &&
                    regFirstName.length() >= 1 && regSurName.length() >= 1 && regPass.equals(regPassTo)
                    && regEMail.indexOf('@') >= 1 && regEMail.indexOf('.') >= 1) {
                myreg = new MyReg();
                myreg.execute(strUrl);
            } else {
                // Messages are chosen by the first failing rule, e.g. login "user1", password
                // "12345678", repeat "12345678", email "ab" gets past the login and password
                // checks and reaches the email message.
                if (regLogin.length() < 5) {
                    mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.login_not_long),
                            R.color.md_red_500, R.color.md_white_1000);
                } else if (regPass.length() < 8) {
                    mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.pass_not_long),
                            R.color.md_red_500, R.color.md_white_1000);
                } else if (regEMail.length() >= 5 && regEMail.indexOf('@') >= 1 && regEMail.indexOf('.') >= 1) {
                    if (regPass.equals(regPassTo)) {
                        mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.f_reg_notcorrect),
                                R.color.md_red_500, R.color.md_white_1000);
                    } else {
                        mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.pass_not_correct),
                                R.color.md_red_500, R.color.md_white_1000);
                    }
                } else {
                    mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.email_not_correct),
                            R.color.md_red_500, R.color.md_white_1000);
                }
            }
        } else {
            mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.f_pola_null),
                    R.color.md_red_500, R.color.md_white_1000);
        }

    }

    /**
     * Background task holding one registration request; a new instance is made for each press of
     * done, so otvet and resultToDisplay start at 0 and "null" every time.
     */
    private class MyReg extends AsyncTask<String, String, String> {

        ProgressDialog pd;
        AlertDialog.Builder builder;
        int otvet = 0;

        /**
         * The text "null" marks that no reply was read; onPostExecute compares against it rather
         * than against a null reference.
         */
        String resultToDisplay = "null";

       @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //Делаем кнопку неактивной, чтоб не нажимали
            menuItemDone.setEnabled(false);
            builder = new AlertDialog.Builder(Registration.this);
            pd = new ProgressDialog(Registration.this);
            pd.setTitle(getResources().getString(R.string.f_registr));
            pd.setMessage(getResources().getString(R.string.f_ogidayte));
            pd.show();
        }

        /**
         * Returns the raw reply body, or "null" when the device is offline, the connection fails
         * or reading fails; every exception is swallowed and only logged when the LOG_VIEW flag is
         * set.
         */
        @Override
        protected String doInBackground(String... params) {
            ToolPortConnect mToolPortConnect=new ToolPortConnect();
            // When offline, no connection is opened and the "null" result goes straight to
            // onPostExecute along with goAlterDialog set to true.
            if (!mToolPortConnect.isOnline()){
                goAlterDialog=true;
                return resultToDisplay;
            } else { goAlterDialog=false;}

            InputStream in = null;
            String endpoint = params[0];
            URL url = null;
            HttpURLConnection urlConnection = null;
            try {
                url = new URL(endpoint);
                if (getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "url = " + url);

                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setReadTimeout(READ_TIMEOUT);
                urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
                // setDoOutput(true) is required before getOutputStream can be used to write the
                // form body.
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                // This local Uri.Builder hides the AlertDialog.Builder field of the same name only
                // inside this method, and onPostExecute still uses the dialog builder. The encoded
                // query, e.g. "reg_login=user1&reg_email=a%40b.c&...", goes in the POST body, not
                // in the URL.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("reg_login", regLogin)
                        .appendQueryParameter("reg_email", regEMail)
                        .appendQueryParameter("reg_password", regPass)
                        .appendQueryParameter("reg_password_reped", regPassTo)
                        .appendQueryParameter("reg_firstname", regFirstName)
                        .appendQueryParameter("reg_surname", regSurName)
                        .appendQueryParameter("mylanguage", myLang);

                // Parameter values are percent-encoded by Uri.Builder, so an '@' in the email is
                // sent as %40 and the server receives a standard form-encoded body.
                String query = builder.build().getEncodedQuery();

                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                // The writer is closed before reading; the request body is finished here, and
                // getInputStream afterwards gets the server's reply.
                writer.close();
                os.close();
                urlConnection.connect();

                in = new BufferedInputStream(urlConnection.getInputStream());
            } catch (Exception e){
                if (getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "Exception");
                in = null;
            }

            if (in != null) {
                try {
                    // The whole body is read into one UTF-8 string; if this throws,
                    // resultToDisplay keeps "null".
                    resultToDisplay = IOUtils.toString(in, "UTF-8");
                } catch (IOException e1) {
                    if (getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "IOException");
                } finally {
                    IOUtils.closeQuietly(in);
                }
            }
            // The connection is released whether or not the read succeeded; urlConnection stays
            // null only if the URL could not be opened.
            if (urlConnection != null) urlConnection.disconnect();
            return resultToDisplay;
        }

        /**
         * Expects JSON shaped like {"data":{"error":1}} on success or
         * {"data":{"error":0},"message":{"code":"...","coreResp":1}} on failure; it first
         * re-enables the done item and closes the progress dialog.
         */
        @Override
        protected void onPostExecute(String strJSON) {
            super.onPostExecute(strJSON);

            // This snackbar only covers the offline case; the "null" result then also falls into
            // the failure-dialog branch below.
            if (goAlterDialog) {new ToolSnackbarLong(context, ll_back,getString(R.string.error_connect_text),
                    R.color.md_lime_500, R.color.text_dark_primary);
            }

            menuItemDone.setEnabled(true);

            if (pd.isShowing()){pd.cancel();}
            if (getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "resultToDisplay = " + resultToDisplay);

            int coreResp = 0;
            // The check uses the field, which holds the same string doInBackground returned as
            // strJSON.
            if (resultToDisplay.equals("null")) {
                otvet = 0;
                coreResp = 0;
            } else {
                try {
                    //получаем JSON
                    JSONObject dataJsonObj = new JSONObject(strJSON);

                    JSONObject data1 = dataJsonObj.getJSONObject("data");
                    // data.error drives the outcome: 1 is a successful registration, 0 a refusal;
                    // any other value leaves every branch below unmatched and nothing more is
                    // shown.
                    otvet = data1.getInt("error");
                    if (otvet == 0) {
                        JSONObject message = dataJsonObj.getJSONObject("message");
                        ErrorCode = message.getString("code");
                        // message is only read when error is 0; coreResp 1 is handled below as a
                        // login or email already in use.
                        coreResp = message.getInt("coreResp");
                    }
                } catch (JSONException e) {
                    if (getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "JSONException");
                        // A reply that is not the expected JSON leaves otvet at its initial 0 if
                        // data.error was never read, so it ends in the generic failure dialog.
                        coreResp = 0;
                }
            }

            if (getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "otvet = " + otvet);

            //Если регистрация не прошла, то просто сообщение об этом, если прошла, то выходим
            if (otvet == 1) {
                // The dialog cannot be dismissed by back or outside touch; its OK button is the
                // only way out, and it also closes the activity.
                builder.setTitle(getResources().getString(R.string.f_registr))
                        .setMessage(getResources().getString(R.string.f_reg_registraziya))
                        .setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.f_app_ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        //Сразу выйти
                                        ((Activity) context).finish();
                                    }
                                });
                AlertDialog alert = builder.create();
                alert.show();
            } else if (otvet == 0) {
                if (coreResp == 1) {
                    // coreResp 1 flags both the login and the email icons with a cross, since the
                    // reply does not say which of them clashes.
                    iv_login.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.im_false));
                    iv_email.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.im_false));

                    mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.login_up),
                            R.color.md_red_500, R.color.md_white_1000);
                } else {
                    // Other refusals, including the "null" result from a failed connection, show a
                    // dialog with the server's code on a second line, e.g. the failure text, then
                    // a newline, then ErrorCode.
                    builder.setTitle(getResources().getString(R.string.f_registr))
                            .setMessage(getResources().getString(R.string.f_reg_regisneuspeh)
                                            + "\n" + ErrorCode)
                            .setCancelable(false)
                            .setNegativeButton(getResources().getString(R.string.f_app_ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        }
    }
}
