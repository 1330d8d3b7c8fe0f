/*
 * Lets a signed-in user change their email, their password, or their first name and surname, and
 * sends each change to the server. onCreate fills the fields from SharedPreferences and attaches
 * text watchers that show a tick or cross icon next to each field as the user types. Each of the
 * three save handlers checks its own fields, stores them in the reg* fields, sets typeUpdate and
 * starts a new MyReg task. MyReg posts a form-encoded request on a background thread, then parses
 * the JSON reply on the UI thread, updates the preferences and sets the icons. The handlers and
 * the task share typeUpdate and the reg* fields, so those values must be set before execute is
 * called.
 */
package com.obvenia.ostrovki.stoimost_avto;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class RegistrationUpdate extends AppCompatActivity {
    Context context;
    EditText et_pass_old,et_pass,et_pass_to,et_email,et_name,et_surname;
    ScrollView sv_body;
    Toolbar toolbar = null;
    Button b_email,b_pass,b_name;
    /**
     * pass and pass_to hold the latest text of the new-password and confirm fields, so each
     * watcher can compare against the other field. oldPass and the reg* values are taken when a
     * save button is pressed, then sent and saved by MyReg. ErrorCode receives message.code from a
     * failed reply.
     */
    String pass="", pass_to="", oldPass="", regEMail="", regPass="", regPassTo="", regFirstName="", regSurName="", ErrorCode ="";
    Intent myintent;
    /**
     * Set in doInBackground when ToolPortConnect reports no connection, and read in onPostExecute
     * to show the connection-error message.
     */
    Boolean goAlterDialog=false;
    ImageView iv_email,iv_pass_old,iv_pass,iv_pass_to,iv_name,iv_surname;
    /**
     * Both timeouts are in milliseconds: 300000 ms is five minutes for connecting and five minutes
     * for reading.
     */
    private static final int  READ_TIMEOUT   = 300000;
    private static final int  CONNECT_TIMEOUT= 300000;
    ToolSnackbar mSnackbar;
    LinearLayout ll_back;
    private SharedPreferences.Editor editor;
    MyReg myreg;
    /**
     * All three kinds of update post to this one URL, and the server tells them apart by the
     * typeupdate parameter.
     */
    String strUrl = ToolVars.SITE_URL + "/php/m/ver-44/saveuserupdate";
    private SharedPreferences mSettings;
    private Boolean SERVER_OTVET = false;
    int loginORmail = 0;
    String  regData="", myLang ="EN";
    boolean isUpdate = false;
    // 0 - email, 1 - password, 2 - first name and surname
    int typeUpdate = 0, userID = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration_update);
        context = RegistrationUpdate.this;
        mSettings = context.getSharedPreferences(context.getString(R.string.APP_PREFERENCES), Context.MODE_PRIVATE);
        editor = mSettings.edit();
        // The language defaults to "EN" and is sent with every request as mylanguage.
        myLang = mSettings.getString(context.getString(R.string.APP_PREFERENCES_USER_LANGUAGE),"EN");
        // Defaults to 0 when no global id is saved. It is sent as userID in every request.
        userID = mSettings.getInt(getString(R.string.APP_PREFERENCES_GLOBAL_ID), 0);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setBackgroundColor(0xFF2196F3);
        getSupportActionBar().setHomeButtonEnabled(true);
        myintent = getIntent();
        // isUpdate keeps its default of false when there is no Intent or when the extra is
        // missing.
        if(myintent!=null){isUpdate = myintent.getBooleanExtra(getString(R.string.PUTEXTRA_USER_UPDATE), false);}
        et_pass_old = (EditText) findViewById(R.id.et_pass_old);
        et_email = (EditText) findViewById(R.id.et_email);
        et_pass = (EditText) findViewById(R.id.et_pass);
        et_pass_to = (EditText) findViewById(R.id.et_pass_to);
        et_name = (EditText) findViewById(R.id.et_name);
        et_surname = (EditText) findViewById(R.id.et_surname);
        sv_body = (ScrollView) findViewById(R.id.sv_body);
        iv_email=(ImageView) findViewById(R.id.iv_email);
        iv_pass_old=(ImageView) findViewById(R.id.iv_pass_old);
        iv_pass=(ImageView) findViewById(R.id.iv_pass);
        iv_pass_to=(ImageView) findViewById(R.id.iv_pass_to);
        iv_name=(ImageView) findViewById(R.id.iv_name);
        iv_surname=(ImageView) findViewById(R.id.iv_surname);
        b_email = (Button) findViewById(R.id.b_email);
        b_pass = (Button) findViewById(R.id.b_pass);
        b_name = (Button) findViewById(R.id.b_name);
        ll_back = (LinearLayout) findViewById(R.id.ll_back);

        // These fields are filled before any watcher is attached, so these setText calls do not
        // make the check icons appear when the screen opens.
        et_email.setText(mSettings.getString(getString(R.string.APP_PREFERENCES_USER_EMAIL), ""));
        et_name.setText(mSettings.getString(getString(R.string.APP_PREFERENCES_USER_FIRSTNAME), ""));
        et_surname.setText(mSettings.getString(getString(R.string.APP_PREFERENCES_USER_SURNAME), ""));

        // Every watcher follows one pattern: afterTextChanged makes its icon visible, then picks
        // im_true or im_false. For the surname, any non-empty text gives im_true.
        et_surname.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void afterTextChanged(Editable edit_surname) {
                iv_surname.setVisibility(View.VISIBLE);
                if (et_surname.length() < 1){
                    iv_surname.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.im_false));
                }else{
                    iv_surname.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.im_true));
                }
            }
        });
        et_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void afterTextChanged(Editable edit_name) {
                iv_name.setVisibility(View.VISIBLE);
                if (et_name.length() < 1){
                    iv_name.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.im_false));
                }else{
                    iv_name.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.im_true));
                }
            }
        });
        // Compares against pass, which the new-password watcher keeps up to date. For example,
        // with pass "abcdefgh", typing "abcdefg" here shows a cross until the final "h" is typed.
        et_pass_to.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void afterTextChanged(Editable edit_pass_to) {
                iv_pass_to.setVisibility(View.VISIBLE);
                pass_to = et_pass_to.getText().toString();
                if (pass_to.equals(pass)){//быстрая обратка
                    iv_pass_to.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.im_true));
                }else{
                    iv_pass_to.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.im_false));
                }
            }
        });
        // pass is updated first, so the confirm watcher always compares against the latest text.
        // The confirm icon is checked again here only once the new password reaches 8 characters.
        // Below that, the confirm icon keeps its previous image.
        et_pass.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void afterTextChanged(Editable edit_pass) {
                pass = et_pass.getText().toString();
                iv_pass.setVisibility(View.VISIBLE);
                // The 8-character minimum is the same one onSavedPass checks before sending.
                if (et_pass.length() < 8){
                    iv_pass.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.im_false));
                }else{
                    iv_pass.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.im_true));
                    if (pass_to.equals(pass)){//быстрая обратка
                        iv_pass_to.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.im_true));
                    }else{
                        iv_pass_to.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.im_false));
                    }
                }
            }
        });
        et_pass_old.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void afterTextChanged(Editable edit_pass_old) {
                iv_pass_old.setVisibility(View.VISIBLE);
                if (et_pass_old.length() < 8){
                    iv_pass_old.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.im_false));
                }else{
                    iv_pass_old.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.im_true));
                }
            }
        });
        et_email.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void afterTextChanged(Editable edit_email) {
                iv_email.setVisibility(View.VISIBLE);
                if (et_email.length()<5||et_email.getText().toString().indexOf('@')<=0||et_email.getText().toString().indexOf('.')<=0){
                    iv_email.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.im_false));
                }else{
                    iv_email.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.im_true));
                }
            }
        });
    }

    /**
     * Returns true without inflating anything, so the options menu has no items. The up arrow is
     * handled in onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The keyboard is hidden before any item is handled. The up arrow (android.R.id.home)
        // closes this screen.
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null){imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);}
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onSavedEmail(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        // typeUpdate 0 makes MyReg send only reg_email and, on success, save only the email.
        typeUpdate = 0;
        loginORmail = 1;
        regEMail = et_email.getText().toString();
        // The same email rule as the watcher, with >=1 written instead of >0. If it fails, no
        // request is made and the red f_reg_notcorrect message is passed to a new ToolSnackbar.
        if (regEMail.length()>=5&&regEMail.indexOf('@')>=1&&regEMail.indexOf('.')>=1){
            // A new task is created on every press because an AsyncTask instance can be executed
            // only once.
            myreg = new MyReg();
            myreg.execute(strUrl);
        }else{
            mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.f_reg_notcorrect), R.color.md_red_500, R.color.md_white_1000);
        }
    }


    public void onSavedPass(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        typeUpdate = 1;
        oldPass = et_pass_old.getText().toString();
        regPass = et_pass.getText().toString();
        regPassTo = et_pass_to.getText().toString();

        // A request is sent only when the old password has at least 8 characters, the new one has
        // at least 8, and the confirmation matches exactly. For example, old "12345678" with new
        // and confirm both "abcdefgh" is sent.
        if (oldPass.length()>=8&&regPass.length()>=8&&regPass.equals(regPassTo)){
            myreg = new MyReg();
            myreg.execute(strUrl);
        }else{
            mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.f_reg_notcorrect), R.color.md_red_500, R.color.md_white_1000);
        }


    }

    public void onSavedUser(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        typeUpdate = 2;
        regFirstName= et_name.getText().toString();
        regSurName= et_surname.getText().toString();
        // Both the first name and the surname must be non-empty before typeUpdate 2 is sent.
        if (regFirstName.length()>=1&&regSurName.length()>=1){
            myreg = new MyReg();
            myreg.execute(strUrl);
        }else{
            mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.f_reg_notcorrect), R.color.md_red_500, R.color.md_white_1000);
        }


    }

    // Sends the selected update (typeUpdate) to the server and shows the result
    private class MyReg extends AsyncTask<String, String, String> {
        /**
         * otvet holds data.error from the reply: 1 means success and 0 means failure. It also
         * stays 0 when no reply was read. pd is the progress dialog shown while the request runs.
         */
        int otvet=0;ProgressDialog pd;
        /**
         * "null" is kept as a marker meaning no body was read. onPostExecute checks for it before
         * parsing.
         */
        String resultToDisplay = "null";
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // All three save buttons are disabled while a request runs, so typeUpdate and the reg*
            // fields cannot change underneath it. onPostExecute enables them again.
            b_email.setEnabled(false);
            b_pass.setEnabled(false);
            b_name.setEnabled(false);
            pd = new ProgressDialog(context);
            pd.setTitle(getResources().getString(R.string.update));
            pd.setMessage(getResources().getString(R.string.f_ogidayte));

            pd.show();
        }
        @Override
        protected String doInBackground(String... param) {
            InputStream in = null;
            HttpURLConnection conn = null;
            String strUrl = param[0];
            ToolPortConnect aWebSiteOnline = new ToolPortConnect();
            // The connection check runs first. When it fails, the task returns the "null" marker
            // without opening a connection.
            boolean aResult = aWebSiteOnline.isOnline();
            if (!aResult) {goAlterDialog=true;return resultToDisplay;}else {goAlterDialog=false;}
            try {
                URL url = new URL(strUrl);
                if (getResources().getBoolean(R.bool.LOG_VIEW)){Log.d(getString(R.string.MyLog), "url = "+url);}
                conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(READ_TIMEOUT);
                conn.setConnectTimeout(CONNECT_TIMEOUT);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                // Every request carries typeupdate, mylanguage and userID. The fields added below
                // depend on typeUpdate, so only the values for the chosen update are sent.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("typeupdate", typeUpdate + "")
                        .appendQueryParameter("mylanguage", myLang)
                        .appendQueryParameter("userID", userID+"");
                if (typeUpdate==0){
                    builder.appendQueryParameter("reg_email", regEMail);
                }else if (typeUpdate==1){
                    builder.appendQueryParameter("old_password", oldPass)
                            .appendQueryParameter("reg_password", regPass)
                            .appendQueryParameter("reg_password_reped", regPassTo);
                }else if (typeUpdate==2){
                    builder.appendQueryParameter("reg_firstname", regFirstName)
                            .appendQueryParameter("reg_surname", regSurName);
                }
                // getEncodedQuery gives a percent-encoded "key=value&key=value" string. Written as
                // UTF-8, it forms the POST body.
                String query = builder.build().getEncodedQuery();
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                // Calling getOutputStream has already connected, so this connect call has no
                // further effect.
                conn.connect();
                BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
                in = bis;
            }catch (Exception e){
                if (getResources().getBoolean(R.bool.LOG_VIEW)){Log.d(getString(R.string.MyLog), "Exception");}
            }
            if (in != null) {
                try {
                    // Reads the whole response body as UTF-8. closeQuietly closes the stream
                    // whether or not the read succeeded.
                    resultToDisplay = IOUtils.toString(in, "UTF-8");
                } catch (IOException e) {
                    if (getResources().getBoolean(R.bool.LOG_VIEW)){Log.d(getString(R.string.MyLog), "IOException");}
                } finally {IOUtils.closeQuietly(in);}
            }
            if (conn != null) {conn.disconnect();}
            return resultToDisplay;}
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // When offline, result is still "null", so otvet stays 0 and the failure branch below
            // also runs.
            if(goAlterDialog) {
                ToolSnackbarLong aToolSnackbar = new ToolSnackbarLong(context, ll_back, getString(R.string.error_connect_text), R.color.md_lime_500, R.color.text_dark_primary);
            }
            if (pd.isShowing()){pd.cancel();}
            b_email.setEnabled(true);
            b_pass.setEnabled(true);
            b_name.setEnabled(true);
            int coreResp = 0;
            if (getResources().getBoolean(R.bool.LOG_VIEW)){Log.d(getString(R.string.MyLog), "resultToDisplay = "+resultToDisplay);}
            // Expected reply shapes are {"data":{"error":1}} for success and
            // {"data":{"error":0},"message":{"code":"...","coreResp":2}} for failure. If parsing
            // throws after error was read, coreResp stays 0 and the generic failure message is
            // used.
            if (resultToDisplay.equals("null")) {otvet=0;}else{
                try {JSONObject data = new JSONObject(result);otvet = data.getJSONObject("data").getInt("error");
                    if (otvet==0){
                        JSONObject enter_error = data.getJSONObject("message");
                        ErrorCode = enter_error.getString("code");
                        coreResp = enter_error.getInt("coreResp");
                    }
                }
                catch (JSONException e) {if (getResources().getBoolean(R.bool.LOG_VIEW)){Log.d(getString(R.string.MyLog), "JSONException");}}
            }
            if (getResources().getBoolean(R.bool.LOG_VIEW)){Log.d(getString(R.string.MyLog), "otvet = "+otvet);}
            // Any otvet other than 0 or 1 skips both branches, so icons and messages stay as they
            // are.
            if (otvet == 1){
                mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.update_successfully), R.color.md_green_500, R.color.md_white_1000);
                if (typeUpdate==0){
                    editor.putString(getString(R.string.APP_PREFERENCES_USER_EMAIL), regEMail);
                    editor.apply();
                }else if (typeUpdate==1){
                    // The new password is written to preferences only when password saving is
                    // already switched on there.
                    if(mSettings.getBoolean(getString(R.string.APP_PREFERENCES_PASSWORD_SAVE), false)){
                        editor.putString(getString(R.string.APP_PREFERENCES_PASSWORD), regPass);
                        editor.apply();
                    }
                }else if (typeUpdate==2){
                    editor.putString(getString(R.string.APP_PREFERENCES_USER_FIRSTNAME), regFirstName);
                    editor.putString(getString(R.string.APP_PREFERENCES_USER_SURNAME), regSurName);
                    editor.apply();
                }
                // After a successful save all six icons are hidden, so the form looks untouched
                // until the user types again.
                iv_email.setVisibility(View.INVISIBLE);
                iv_pass_old.setVisibility(View.INVISIBLE);
                iv_pass.setVisibility(View.INVISIBLE);
                iv_pass_to.setVisibility(View.INVISIBLE);
                iv_name.setVisibility(View.INVISIBLE);
                iv_surname.setVisibility(View.INVISIBLE);
            }else if (otvet == 0){
                // On failure all icons are hidden first, then only the fields of the attempted
                // update get a red cross.
                iv_email.setVisibility(View.INVISIBLE);
                iv_pass_old.setVisibility(View.INVISIBLE);
                iv_pass.setVisibility(View.INVISIBLE);
                iv_pass_to.setVisibility(View.INVISIBLE);
                iv_name.setVisibility(View.INVISIBLE);
                iv_surname.setVisibility(View.INVISIBLE);
                if (typeUpdate==0){
                    iv_email.setVisibility(View.VISIBLE);
                    iv_email.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.im_false));
                }else if (typeUpdate==1){
                    iv_pass_old.setVisibility(View.VISIBLE);
                    iv_pass_old.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.im_false));
                }else if (typeUpdate==2){
                    iv_name.setVisibility(View.VISIBLE);
                    iv_surname.setVisibility(View.VISIBLE);
                    iv_name.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.im_false));
                    iv_surname.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.im_false));
                }
                // coreResp picks the message: 1 gives email_up, 2 gives old_pass_no, and anything
                // else gives update_not_successfully. For example, a password change answered with
                // error 0 and coreResp 2 marks the old-password field and shows old_pass_no.
                if (coreResp == 1) {
                    mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.email_up), R.color.md_red_500, R.color.md_white_1000);
                }else if (coreResp == 2) {
                    mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.old_pass_no), R.color.md_red_500, R.color.md_white_1000);
                }else {
                    mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.update_not_successfully), R.color.md_red_500, R.color.md_white_1000);
                }
            }
        }
    }

}
