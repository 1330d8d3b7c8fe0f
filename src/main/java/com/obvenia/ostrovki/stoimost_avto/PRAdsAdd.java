/*
 * Form for creating, editing or copying one ad of the user's advertising company, sent to the
 * backend as a POST form. onCreate reads the user and company ids from preferences and the mode
 * flags from the intent. In edit or copy mode it starts MyPrAdsGo in load mode, which fills the
 * fields from prads_down. The done menu item checks the name and budget, then starts MyPrAdsGo in
 * save mode, which posts every field to prads_add and, on success, restarts PRAds. Both modes
 * share the offline check, the progress dialog and the error dialog built from message.code.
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
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;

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

/**
 * Adds one ad of the user's advertising company. With PUTEXTRA_ID and PUTEXTRA_EDIT the ad is
 * loaded (prads_down) and saved as an update of that id; with PUTEXTRA_COPY it is loaded and saved
 * as a new ad. The picture is the name of an image under SITE_URL_ADS, shown with ToolDownImagePR.
 */
public class PRAdsAdd extends AppCompatActivity {

    /**
     * Opened in private mode and read only in onCreate, for the user and company ids.
     */
    private SharedPreferences mSettings;

    Context context;
    Toolbar toolbar = null;
    LinearLayout ll_back;
    /**
     * Form fields; their text is read directly on the background thread when the save request is
     * built.
     */
    EditText et_name, et_description, et_link, et_image, et_budget;
    /**
     * Sent as zakladka "1" when checked and "0" otherwise.
     */
    Switch sw_zakladka;
    ImageView iv_image;
    /**
     * Set on each tap of the done item, so the save task can disable it while the request runs and
     * enable it again afterwards.
     */
    MenuItem menuItemDone;

    String strUrl = ToolVars.SITE_URL + "/php/m/v3.0/prads_add";
    String strUrlDown = ToolVars.SITE_URL + "/php/m/v3.0/prads_down";

    /**
     * ITEM_EDIT sends ID as prads_id on save, while COPY_TO_TEMPLATE only loads, so a copy is
     * saved with prads_id 0.
     */
    boolean ITEM_EDIT = false, COPY_TO_TEMPLATE = false;
    /**
     * ID is 0 when the intent lacks it, and myID and iCompanyID are -1 when no value is stored.
     */
    int ID = 0, myID = -1, iCompanyID = -1;
    /**
     * Parsed from et_budget just before each save, after the name check passes.
     */
    double budget = 0;
    String ErrorCode;
    /**
     * Set on the background thread when offline or when the request throws, and read in
     * onPostExecute for the connection snackbar.
     */
    Boolean goAlterDialog = false;

    /**
     * Five minutes in milliseconds: 5 * 60 * 1000 = 300000.
     */
    private static final int READ_TIMEOUT = 5 * 60 * 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pradsadd);

        context = this;
        mSettings = getSharedPreferences(getString(R.string.APP_PREFERENCES), MODE_PRIVATE);
        myID = mSettings.getInt(getString(R.string.APP_PREFERENCES_GLOBAL_ID), -1);
        // -1 when no company id is stored; it is sent as id_company.
        iCompanyID = mSettings.getInt(getString(R.string.APP_PREFERENCES_GLOBAL_COMPANY_ID), -1);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setBackgroundColor(0xff2196F3);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.reklam_objyav));

        if (getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "Открыто: PRAdsAdd");

        ll_back = (LinearLayout) findViewById(R.id.ll_back);
        et_name = (EditText) findViewById(R.id.et_name);
        et_description = (EditText) findViewById(R.id.et_description);
        et_link = (EditText) findViewById(R.id.et_link);
        et_image = (EditText) findViewById(R.id.et_image);
        et_budget = (EditText) findViewById(R.id.et_budget);
        sw_zakladka = (Switch) findViewById(R.id.sw_zakladka);
        iv_image = (ImageView) findViewById(R.id.iv_image);

        Intent intent = getIntent();
        // Without an intent, both flags stay false and ID stays 0, so the form opens empty for a
        // new ad.
        if (intent != null) {
            ITEM_EDIT = intent.getBooleanExtra(getString(R.string.PUTEXTRA_EDIT), false);
            ID = intent.getIntExtra(getString(R.string.PUTEXTRA_ID), 0);
            COPY_TO_TEMPLATE = intent.getBooleanExtra(getString(R.string.PUTEXTRA_COPY), false);
        }

        // If both flags are set, the copy title wins because it is set last.
        if (ITEM_EDIT) getSupportActionBar().setTitle(getString(R.string.f_plan_edit));
        if (COPY_TO_TEMPLATE) getSupportActionBar().setTitle(getString(R.string.f_pattern));
        // Load mode never touches menuItemDone, which is still null at this point because the done
        // item has not been tapped yet.
        if (ITEM_EDIT || COPY_TO_TEMPLATE) new MyPrAdsGo(true).execute(strUrlDown);
    }

    // Кнопка "Показать" - картинка по имени с сервера рекламы
    public void goImage(View v) {
        // With an empty name nothing is fetched and the preview keeps its current image; otherwise
        // the typed name is appended unchanged to SITE_URL_ADS.
        if (et_image.getText().length() > 0) {
            new ToolDownImagePR(iv_image, this, getWindowManager().getDefaultDisplay())
                    .execute(getString(R.string.SITE_URL_ADS) + et_image.getText().toString());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_done, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The keyboard is hidden before any item is handled, including Up.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.menu_done:
                menuItemDone = item;
                // A name made only of spaces counts as empty after trim and stops the save.
                if (et_name.getText().toString().trim().length() == 0) {
                    new ToolSnackbar(context, ll_back, getString(R.string.f_plan_err_name), R.color.md_red_500, R.color.md_white_1000);
                    return true;
                }
                try {
                    // Text that Double.parseDouble rejects, including an empty field or "12,5",
                    // stops the save with a snackbar; "12.5" gives 12.5.
                    budget = Double.parseDouble(et_budget.getText().toString());
                } catch (NumberFormatException e) {
                    new ToolSnackbar(context, ll_back, getString(R.string.fuel_err_summ_non), R.color.md_red_500, R.color.md_white_1000);
                    return true;
                }
                // Save mode posts to prads_add, and the form stays as typed until the reply comes
                // back.
                new MyPrAdsGo(false).execute(strUrl);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * down = true: prads_down loads the ad ID into the form; false: prads_add saves the form
     * (prads_id = ID in edit mode, 0 for a new ad or a copy).
     */
    private class MyPrAdsGo extends AsyncTask<String, String, String> {

        /**
         * true loads the ad into the form; false saves the form.
         */
        boolean down;
        ProgressDialog pd;
        /**
         * Stays the literal "null" when offline or when nothing could be read, and onPostExecute
         * then skips parsing.
         */
        String resultToDisplay = "null";

        MyPrAdsGo(boolean down) {
            this.down = down;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Disabled so that a second tap cannot start a second save while this one runs.
            if (!down) menuItemDone.setEnabled(false);
            pd = new ProgressDialog(context);
            pd.setTitle(getResources().getString(R.string.f_ogidayte));
            pd.setMessage(getResources().getString(R.string.f_operload));
            pd.show();
        }

        @Override
        protected String doInBackground(String... params) {
            InputStream in = null;
            HttpURLConnection connection = null;

            // Offline: the "null" sentinel, and onPostExecute shows the connection snackbar.
            goAlterDialog = !new ToolPortConnect().isOnline();
            // Offline returns before any connection is opened.
            if (goAlterDialog) return resultToDisplay;

            try {
                URL url = new URL(params[0]);
                if (getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "url = " + url);
                connection = (HttpURLConnection) url.openConnection();
                connection.setReadTimeout(READ_TIMEOUT);
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);

                Uri.Builder builder = new Uri.Builder();
                // Load mode sends only the ad id.
                if (down) {
                    builder.appendQueryParameter("prads_id", "" + ID);
                } else {
                    // Edit mode updates ID, while a new ad and a copy both send 0. budget goes as
                    // a Java double text, so 1500 is sent as "1500.0".
                    builder.appendQueryParameter("prads_id", "" + (ITEM_EDIT ? ID : 0))
                            .appendQueryParameter("id_company", "" + iCompanyID)
                            .appendQueryParameter("user_id", "" + myID)
                            .appendQueryParameter("name", et_name.getText().toString())
                            .appendQueryParameter("description", et_description.getText().toString())
                            .appendQueryParameter("link", et_link.getText().toString())
                            .appendQueryParameter("image", et_image.getText().toString())
                            .appendQueryParameter("zakladka", sw_zakladka.isChecked() ? "1" : "0")
                            .appendQueryParameter("budget", "" + budget);
                }
                // Encodes every value, so spaces or non-Latin text in the fields reach the body
                // escaped.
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
                if (getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "Exception");
                // After any failure while sending, in stays null, so nothing is read and
                // resultToDisplay keeps "null".
                goAlterDialog = true;
            }

            if (in != null) {
                try {
                    // Reads the whole reply as one UTF-8 string; if reading fails, resultToDisplay
                    // keeps "null".
                    resultToDisplay = IOUtils.toString(in, "UTF-8");
                    in.close();
                } catch (IOException e) {
                    if (getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "IOException");
                } finally {
                    IOUtils.closeQuietly(in);
                    // in is non-null only once connection has been assigned, so connection cannot
                    // be null here.
                    connection.disconnect();
                }
            }
            return resultToDisplay;
        }

        @Override
        protected void onPostExecute(String vhod) {
            super.onPostExecute(vhod);

            if (goAlterDialog) {
                new ToolSnackbarLong(context, ll_back, getString(R.string.error_connect_text), R.color.md_lime_500, R.color.text_dark_primary);
            }
            // Re-enabled whatever the outcome, so the user can retry after an error reply or a
            // lost connection.
            if (!down) menuItemDone.setEnabled(true);
            // The user can dismiss the progress dialog with back, so it is cancelled only while
            // still showing.
            if (pd.isShowing()) {
                pd.cancel();
            }
            if (getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "resultToDisplay = " + resultToDisplay);

            if (!resultToDisplay.equals("null")) {
                try {
                    JSONObject dataJsonObj = new JSONObject(vhod);
                    // 0 shows an error dialog whose text depends on the mode; 1 fills the form in
                    // load mode or confirms the save; any other value does nothing.
                    int otvet = dataJsonObj.getJSONObject("data").getInt("error");

                    if (otvet == 0) {
                        // If message.code is missing, the JSONException is only logged and no
                        // dialog appears.
                        ErrorCode = dataJsonObj.getJSONObject("message").getString("code");
                        AlertDialog.Builder adb = new AlertDialog.Builder(context);
                        adb.setTitle(getString(R.string.f_error))
                                .setMessage(getString(down ? R.string.f_err_down : R.string.f_err_save) + "\n" + ErrorCode)
                                .setCancelable(false)
                                .setNegativeButton(getString(R.string.f_app_ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                        adb.create().show();
                    } else if (otvet == 1 && down) {
                        // The ad sits under item. A missing key stops the filling at that field,
                        // and the fields set before it keep their new text.
                        JSONObject item = dataJsonObj.getJSONObject("item");
                        et_name.setText(item.getString("name"));
                        et_description.setText(item.getString("description"));
                        et_link.setText(item.getString("link"));
                        et_image.setText(item.getString("image"));
                        // zakladka 1 turns the switch on, and any other number turns it off.
                        sw_zakladka.setChecked(item.getInt("zakladka") == 1);
                        // Shown as the server's text; it is parsed into budget again only on the
                        // next save.
                        et_budget.setText(item.getString("budget"));
                        // goImage ignores its view argument and reads et_image, so the loaded
                        // picture name is previewed at once.
                        goImage(iv_image);
                    } else if (otvet == 1) {
                        new ToolSnackbar(context, ll_back, getString(R.string.save_done), R.color.md_green_500, R.color.md_white_1000);
                        // PRAds loads its list only when it starts, so it is started anew to show
                        // the saved ad; CLEAR_TASK closes this form.
                        Intent intent = new Intent(getBaseContext(), PRAds.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        context.startActivity(intent);
                    }
                } catch (JSONException e) {
                    // A malformed reply is only logged; the form and the menu item stay as they
                    // are.
                    if (getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "JSONException");
                }
            }
        }
    }
}
