/*
 * Shows the signed-in user's cars as a tappable list and hands a tapped car to AutoAdd for
 * editing. onCreate reads the user id from the app preferences, sets up the toolbar and the
 * ToolMenu drawer, then starts MyCarsDown, which posts that id to car_array off the main thread.
 * onPostExecute parses the JSON reply on the main thread. It either shows the server's error code
 * in a dialog or rebuilds ll_list with one TextView per car. onBackPressed checks that same drawer
 * before it leaves the screen.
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
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's car manager, opened from the drawer header. Lists the user's cars (car_array, as
 * ToolMenu loads them); a tap on a car opens AutoAdd in its edit mode for that car.
 */
public class AutoManager extends AppCompatActivity {

    /**
     * Opened in private mode under the app's preferences name and read only in onCreate, for the
     * user id.
     */
    private SharedPreferences mSettings;

    Context context;
    Toolbar toolbar = null;
    /**
     * Drawer and header built over the toolbar; onBackPressed null-checks its result field before
     * asking whether the drawer is open.
     */
    ToolMenu myMenu;
    /**
     * Root layout that anchors the no-connection snackbar.
     */
    LinearLayout ll_back;
    /**
     * Cleared and refilled with one row per car on each reply whose error field is 1.
     */
    LinearLayout ll_list;
    /**
     * car_array endpoint, posted with the form field user_id.
     */
    String strUrl = ToolVars.SITE_URL + "/php/m/v3.0/car_array";
    /**
     * -1 until onCreate reads the stored id; -1 is also the default when none is stored, and it is
     * then sent as is.
     */
    int myId = -1;
    /**
     * Server error code from message.code, shown under the error text in the dialog.
     */
    String ErrorCode;
    /**
     * Set on the background thread when offline or when the request throws, and read in
     * onPostExecute to decide on the connection snackbar.
     */
    Boolean goAlterDialog = false;

    /**
     * Five minutes in milliseconds: 5 * 60 * 1000 = 300000.
     */
    private static final int READ_TIMEOUT = 5 * 60 * 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auto_manager);

        context = this;
        mSettings = getSharedPreferences(getString(R.string.APP_PREFERENCES), MODE_PRIVATE);
        myId = mSettings.getInt(getString(R.string.APP_PREFERENCES_GLOBAL_ID), -1);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setBackgroundColor(0xff2196F3);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.f_manager_akk));
        // Built once the toolbar is the action bar; onBackPressed later reads this menu's result.
        myMenu = new ToolMenu(toolbar, savedInstanceState, context);
        myMenu.onCreateMenu();

        // Debug logging happens only when the LOG_VIEW resource flag is true.
        if (getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "Открыто: AutoManager");

        ll_back = (LinearLayout) findViewById(R.id.ll_back);
        ll_list = (LinearLayout) findViewById(R.id.ll_list);

        // The list stays empty until onPostExecute gets a reply whose error field is 1.
        new MyCarsDown().execute(strUrl);
    }

    @Override
    public void onBackPressed() {
        // Back closes the drawer first, and only then leaves the screen.
        if (myMenu.result != null && myMenu.result.isDrawerOpen()) {
            myMenu.result.closeDrawer();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the Up arrow enabled in onCreate, and it only finishes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads the user's cars and adds one row per car. The car's "id" is "<carId>_<odometer>";
     * the part before the first underscore is the car id AutoAdd edits.
     */
    private class MyCarsDown extends AsyncTask<String, String, String> {

        /**
         * Shown in onPreExecute and cancelled in onPostExecute whatever the outcome.
         */
        ProgressDialog pd;
        /**
         * Stays the literal "null" when offline or when nothing could be read, and onPostExecute
         * skips parsing in that case.
         */
        String resultToDisplay = "null";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before doInBackground, so the dialog is up before the
            // network call starts.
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
            if (goAlterDialog) return resultToDisplay;

            try {
                // params[0] is strUrl, passed in onCreate.
                URL url = new URL(params[0]);
                if (getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "url = " + url);
                connection = (HttpURLConnection) url.openConnection();
                // Only the read timeout is set here, and no connect timeout.
                connection.setReadTimeout(READ_TIMEOUT);
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                // setDoOutput(true) is required to write the form body below.
                connection.setDoOutput(true);

                // Builds a form body such as user_id=42; getEncodedQuery returns it without a
                // leading question mark.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("user_id", "" + myId);
                String query = builder.build().getEncodedQuery();

                OutputStream os = connection.getOutputStream();
                // Writes the body as UTF-8, and closing the writer pushes it out before the
                // response is read.
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                // getInputStream throws for an unreachable host or an HTTP error status, and the
                // catch below turns that into the snackbar.
                connection.connect();
                in = new BufferedInputStream(connection.getInputStream());
            } catch (Exception e) {
                // After any failure while sending, in stays null, so nothing is read and
                // resultToDisplay keeps "null".
                goAlterDialog = true;
                if (getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "Exception");
            }

            if (in != null) {
                try {
                    // Reads the whole reply as one UTF-8 string; if reading fails, resultToDisplay
                    // keeps "null".
                    resultToDisplay = IOUtils.toString(in, "UTF-8");
                } catch (IOException e) {
                    if (getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "IOException");
                } finally {
                    IOUtils.closeQuietly(in);
                }
            }
            // The offline branch returns before a connection exists, so disconnect only runs when
            // one was opened.
            if (connection != null) connection.disconnect();
            return resultToDisplay;
        }

        @Override
        protected void onPostExecute(String vhod) {
            super.onPostExecute(vhod);

            if (goAlterDialog) {
                new ToolSnackbarLong(context, ll_back, getString(R.string.error_connect_text), R.color.md_lime_500, R.color.text_dark_primary);
            }
            // The user can dismiss the progress dialog with back, so it is cancelled only while
            // still showing.
            if (pd.isShowing()) {
                pd.cancel();
            }
            if (getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "resultToDisplay = " + resultToDisplay);

            // Parsing runs only when a reply was read; otherwise the screen keeps whatever rows it
            // had.
            if (!resultToDisplay.equals("null")) {
                try {
                    JSONObject dataJsonObj = new JSONObject(vhod);
                    // data.error picks the branch: 0 shows the server's error dialog, 1 lists the
                    // cars, and any other value does nothing.
                    int otvet = dataJsonObj.getJSONObject("data").getInt("error");

                    if (otvet == 0) {
                        // If the reply lacks message.code, the JSONException is only logged and no
                        // dialog appears.
                        ErrorCode = dataJsonObj.getJSONObject("message").getString("code");
                        AlertDialog.Builder adb = new AlertDialog.Builder(context);
                        adb.setTitle(getString(R.string.f_error))
                                .setMessage(getString(R.string.f_car_error_auto_down) + "\n" + ErrorCode)
                                .setCancelable(false)
                                .setNegativeButton(getString(R.string.f_app_ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                        adb.create().show();
                    } else if (otvet == 1) {
                        JSONArray cars = dataJsonObj.getJSONArray("cars");
                        // Cleared first so that a reply replaces the rows instead of appending to
                        // them.
                        ll_list.removeAllViews();
                        for (int i = 0; i < cars.length(); i++) {
                            JSONObject car = cars.getJSONObject(i);
                            String db_car_id = car.getString("id");
                            // For an id such as "17_125000", indexOf('_') is 2 and substring(0, 2)
                            // gives 17; the odometer part after the underscore is dropped.
                            final int carId = Integer.parseInt(db_car_id.substring(0, db_car_id.indexOf('_')));

                            TextView tv_name = new TextView(context);
                            tv_name.setText(car.getString("car"));
                            tv_name.setTextSize(18);
                            tv_name.setPadding(32, 32, 32, 32);
                            // carId is a final local, so each listener captures its own row's id
                            // rather than the last one in the loop.
                            tv_name.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // AutoAdd's edit mode: it loads this car's parameters and
                                    // saves them as an update of carId.
                                    Intent intent = new Intent(context, AutoAdd.class);
                                    intent.putExtra(getString(R.string.APP_CAR_USER_CAR_EDIT), true);
                                    intent.putExtra(getString(R.string.APP_CAR_USER_CAR_ID), carId);
                                    startActivity(intent);
                                }
                            });
                            ll_list.addView(tv_name);
                        }
                    }
                } catch (JSONException e) {
                    // A malformed reply or a missing key is only logged, and rows added before the
                    // failure stay in the list.
                    if (getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "JSONException");
                }
            }
        }
    }
}
