/*
 * Runs a password-reset screen: the user types an email, and the Done menu action posts it, along
 * with the language saved in preferences, to a server endpoint from a background AsyncTask. The
 * task parses the server's JSON reply and then shows a success or failure panel plus a dialog.
 * onCreate must run first so that myLang and the views are set. onOptionsItemSelected stores the
 * Done menu item before downpass starts MyRePass, which disables that item while the request runs.
 * The activity fields iRePass, myLang, ErrorCode and goAlterDialog carry state between the UI
 * thread and the background thread.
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
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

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

public class RePassword extends AppCompatActivity {
    Toolbar toolbar = null;

    MenuItem menuItemDone;
    RelativeLayout ll_back;

    Context context;
    EditText et_email;
    /**
     * Email text copied from et_email in downpass just before the task starts; doInBackground
     * sends it as the iRePass form field.
     */
    String iRePass = "";
    /**
     * Endpoint address built once, when the field is initialised, from ToolVars.SITE_URL; MyRePass
     * receives it as params[0].
     */
    String strUrl = ToolVars.SITE_URL + "/php/m/v3.0/repassword";

    /**
     * Code text appended to the failure dialog; it is written only when the server reports error 0
     * with a message object, so otherwise it keeps whatever an earlier attempt stored.
     */
    String ErrorCode = "";
    LinearLayout ll_pass_ok;
    LinearLayout ll_pass_no;

    String myLang = "EN";

    private SharedPreferences mSettings;

    private static final int CONNECT_TIMEOUT = 5 * 60 * 1000; // 5 минут
    private static final int READ_TIMEOUT = 5 * 60 * 1000; // 5 минут

    ToolSnackbar mSnackbar;
    /**
     * Written on the background thread when the device is offline and read in onPostExecute to
     * show the connection snackbar.
     */
    Boolean goAlterDialog = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.re_password);
        context = this;

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setBackgroundColor(0xff2196f3);
        getSupportActionBar().setHomeButtonEnabled(true);

        ll_pass_ok = (LinearLayout) findViewById(R.id.ll_pass_ok);
        ll_pass_no = (LinearLayout) findViewById(R.id.ll_pass_no);
        et_email = (EditText) findViewById(R.id.et_email);
        ll_back = (RelativeLayout) findViewById(R.id.ll_back);

        mSettings = context.getSharedPreferences(context.getString(R.string.APP_PREFERENCES), Context.MODE_PRIVATE);
        // Falls back to "EN" when the preference is unset; the value is sent as the mylanguage
        // form field.
        myLang = mSettings.getString(context.getString(R.string.APP_PREFERENCES_USER_LANGUAGE), "EN");

    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    public void onSupport(View view) {
        Intent intent =  new Intent(this, com.obvenia.ostrovki.stoimost_avto.Support.class);
        startActivity(intent);
    }

    // создание меню
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_done, menu);
        return true;
    }

    // обработка события нажатия у меню
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // подавить клавиатуру
        InputMethodManager inputManager = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // With no focused view there is no window token to pass, so the keyboard is hidden only
        // when something has focus.
        if (getCurrentFocus() != null)
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            case R.id.menu_done:
                // Stored here because MyRePass disables this item in onPreExecute and re-enables
                // it in onPostExecute; starting the task without a prior menu tap would leave it
                // null.
                menuItemDone = item;
                downpass();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    void downpass() {
        // An empty field shows a red snackbar and sends no request.
        if (et_email.getText().length() == 0) {
            mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.repass_not_mail), R.color.md_red_500, R.color.md_white_1000);
        } else {
            iRePass = et_email.getText().toString();
            new MyRePass().execute(strUrl);
        }
    }


    private class MyRePass extends AsyncTask<String, String, String> {
        AlertDialog.Builder builder;
        ProgressDialog pd;
        /**
         * The string "null" is a sentinel meaning no answer; it survives being offline, a failed
         * connection or a failed read, and onPostExecute turns it into the failure branch.
         */
        String resultToDisplay = "null";
        /**
         * 1 means the reset succeeded and 0 means it failed; since a new task is created per
         * request, it starts at 0 each time.
         */
        int otvet = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            menuItemDone.setEnabled(false);
            builder = new AlertDialog.Builder(context);
            pd = new ProgressDialog(context);

            pd.setTitle(getResources().getString(R.string.zap_rass));
            pd.setMessage(getResources().getString(R.string.f_ogidayte));
            pd.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String vurl = params[0];

            ToolPortConnect fo = new ToolPortConnect();
            // When offline, the task returns the sentinel at once without opening a connection.
            if (!fo.isOnline()) {
                goAlterDialog = true;
                return resultToDisplay;
            } else
                goAlterDialog = false;

            InputStream in;
            HttpURLConnection urlConnection = null;
            final URL url;
            try {
                url = new URL(vurl);
                if (getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "url = " + url);

                urlConnection = (HttpURLConnection) url.openConnection();
                // Both timeouts are 60000 ms, i.e. one minute.
                urlConnection.setReadTimeout(60000);
                urlConnection.setConnectTimeout(60000);

                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("iRePass", iRePass)
                        .appendQueryParameter("mylanguage", myLang)
                        ;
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
                if (getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "Exception");
                in = null;
            }
            if (in != null) {
                try {
                    // Reads the whole response body as one UTF-8 string.
                    String sResponse = IOUtils.toString(in, "UTF-8");
                    resultToDisplay = sResponse;
                } catch (IOException e) {
                    if (getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "IOException");
                } finally {
                    IOUtils.closeQuietly(in);
                }
            }
            // Disconnects whenever a connection object was created, whether or not the read
            // succeeded.
            if (urlConnection != null) urlConnection.disconnect();
            return resultToDisplay;
        }


        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // The offline snackbar does not end the flow: the sentinel result still leads to the
            // failure panel and dialog below.
            if (goAlterDialog) {
                ToolSnackbarLong mSnackbar = new ToolSnackbarLong(context, ll_back, getString(R.string.error_connect_text), R.color.md_lime_500, R.color.text_dark_primary);
            }

            menuItemDone.setEnabled(true);

            if (getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "resultToDisplay = " + resultToDisplay);
            // result and resultToDisplay refer to the same string, because doInBackground returns
            // that field.
            if (resultToDisplay.equals("null")) {
                otvet = 0;
            } else {
                JSONObject json = null;
                try {
                    json = new JSONObject(result);
                    if (getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "json 1");
                    JSONObject dataJsonObj = json.getJSONObject("data");
                    if (getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "json 2");

                    // With {"data":{"error":1}}, otvet becomes 1 and the success path runs; with
                    // {"data":{"error":0},"message":{"code":"X"}}, otvet is 0 and X is shown in
                    // the dialog.
                    otvet = dataJsonObj.getInt("error");
                    if (otvet == 0) {
                        JSONObject messageJsonObj = json.getJSONObject("message");
                        ErrorCode = messageJsonObj.getString("code");
                    }

                } catch (JSONException e) {
                    // If parsing fails before error is read, otvet stays at its initial 0, so a
                    // malformed reply is reported as a failure.
                    if (getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "JSONException");
                }
            }

            // The progress dialog is closed before the result UI replaces it.
            if (pd.isShowing())pd.cancel();
            if (getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "otvet = " + otvet);

            // On success the ok panel replaces the failure panel, and the non-cancelable dialog
            // closes the whole screen when confirmed.
            if (otvet == 1) {
                ll_pass_ok.setVisibility(View.VISIBLE);
                ll_pass_no.setVisibility(View.GONE);

                builder.setTitle(getResources().getString(R.string.dostup_on))
                        .setMessage(getResources().getString(R.string.repass_on))
                        .setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.f_app_ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        ((Activity) context).finish();
                                        dialog.cancel();
                                    }
                                });
            } else if (otvet == 0) {
                // On failure the screen stays open, so the user can correct the email and tap Done
                // again.
                ll_pass_no.setVisibility(View.VISIBLE);
                ll_pass_ok.setVisibility(View.GONE);

                builder.setTitle(getResources().getString(R.string.dostup_on))
                        .setMessage(getResources().getString(R.string.repass_off)+"\n"+ErrorCode)
                        .setCancelable(false)
                        .setNegativeButton(getResources().getString(R.string.f_app_ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
            }
            // Once the user has left the screen, it has no window to show the result dialog on.
            if (isFinishing()) return;
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

}
