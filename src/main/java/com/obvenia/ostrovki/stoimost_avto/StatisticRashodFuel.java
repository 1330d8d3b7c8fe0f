/*
 * Fetches two statistic values, middleRashod and lastRashod, for the stored car, event and date
 * range, and shows them in a card inside a supplied container. The constructor reads those
 * settings from shared preferences and attaches the card at once, so it is on screen before any
 * data arrives. doInBackground posts the settings as a form body, parses the JSON reply into the
 * two fields and returns their sum. onPostExecute removes the card when that sum is not positive,
 * otherwise fills it through onBuildStatistic, and stops the swipe-refresh spinner either way.
 */
package com.obvenia.ostrovki.stoimost_avto;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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
import org.json.JSONException;
import org.json.JSONObject;

public class StatisticRashodFuel extends AsyncTask<String, String, Double> {

    private Context context;
    private SharedPreferences mSettings;
    private SharedPreferences.Editor editor;
    private String strUrl = ToolVars.SITE_URL + "/php/m/ver-45/statistic_rashod_fuel";
    private int myID = 0;
    private String myLang = "EN";
    private int myCarId = 0;
    private Boolean goAlterDialog = false;
    private int filtrDateFromInt = 0, filtrDateToInt = 0;
    private View item;
    private LinearLayout ll_content, ll_body, ll_body_filtr;
    private RelativeLayout rl_item;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * doInBackground fills these on the worker thread and onPostExecute reads them on the UI
     * thread, which AsyncTask runs after the background work completes; both stay 0.0 unless the
     * server reports success.
     */
    private double middleRashod = 0.0, lastRashod = 0.0;

    int idMyEvent = 0;

    private FloatingActionButton fab_go;
    private TextView tv_name, tv_value;
    private ProgressBar pb_load;

    private ImageView iv_filtr_on;

    /**
     * Both timeouts are 5 * 60 * 1000 = 300000 ms, so a stalled connect or read can keep the task
     * running for up to five minutes before the exception path returns 0.0.
     */
    private static final int READ_TIMEOUT = 5 * 60 * 1000;
    private static final int CONNECT_TIMEOUT = 5 * 60 * 1000;

    /**
     * The card is added to ll_content here, before execute is called, so the caller sees it while
     * loading; onPostExecute is the only place that takes it away again.
     */
    StatisticRashodFuel (Context context, LinearLayout ll_content, SwipeRefreshLayout mSwipeRefreshLayout) {

        this.context = context;
        this.ll_content = ll_content;

        mSettings = this.context.getSharedPreferences(this.context.getString(R.string.APP_PREFERENCES), Context.MODE_PRIVATE);
        editor = mSettings.edit();

        myID = mSettings.getInt(this.context.getString(R.string.APP_PREFERENCES_GLOBAL_ID), 0);

        myCarId = mSettings.getInt(this.context.getString(R.string.APP_PREFERENCES_GLOBAL_ID_CAR), 0);
        myLang = mSettings.getString(this.context.getString(R.string.APP_PREFERENCES_USER_LANGUAGE), "EN");

        // The filter bounds are stored as epoch milliseconds but sent as seconds, so each is
        // divided by 1000 and narrowed to int; when no filter is saved, the fixed default bounds
        // are used.
        filtrDateFromInt = (int) (mSettings.getLong(context.getString(R.string.FILTR_STATIS_PERIOD_FROM), 1262304000000L) / 1000);
        filtrDateToInt = (int) (mSettings.getLong(context.getString(R.string.FILTR_STATIS_PERIOD_TO), 1924991940000L) / 1000);

        this.mSwipeRefreshLayout = mSwipeRefreshLayout;

        idMyEvent = mSettings.getInt(this.context.getString(R.string.DEFAULT_EVENT_ID_STAT), 0);

        // Inflated with attachToRoot false and then added explicitly, so item holds the card's own
        // root view, which onPostExecute can remove by reference.
        this.item = LayoutInflater.from(this.context).inflate(R.layout.statistic_rashod_fuel, this.ll_content, false);

        this.ll_content.addView(this.item);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Double doInBackground(String... strings) {


        InputStream is = null;
        String resultToDisplay = "null";
        double fuelBurnStatistic = 0.0;

        String vhod_strUrl = strUrl;
        ToolPortConnect toolPortConnect = new ToolPortConnect();
        // When the device is offline nothing is sent and 0.0 is returned, which makes
        // onPostExecute drop the card.
        if (toolPortConnect.isOnline()) {
            goAlterDialog = false;
        } else {
            goAlterDialog = true;
            return 0.0;
        }

        HttpURLConnection connection = null;
        try {
            URL url = new URL(vhod_strUrl);

            if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
                Log.d(context.getString(R.string.MyLog), "url = " + url);
            }
            connection = (HttpURLConnection) url.openConnection();
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);

            // The parameters are URL-encoded into a string such as
            // idMyEvent=0&onStatisticCarId=12&fdatefrom=...&fdateto=..., which becomes the raw
            // POST body.
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("idMyEvent", idMyEvent + "")
                    .appendQueryParameter("onStatisticCarId", myCarId + "")
                    .appendQueryParameter("fdatefrom", filtrDateFromInt + "")
                    .appendQueryParameter("fdateto", filtrDateToInt + "");
            String query = builder.build().getEncodedQuery();

            if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
                Log.d(context.getString(R.string.MyLog), "query = " + query);
            }

            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(query);
            writer.flush();
            writer.close();
            os.close();

            connection.connect();
            is = new BufferedInputStream(connection.getInputStream());
        } catch (Exception e) {
            // Any failure while opening or sending leaves is null, so the reading step is skipped
            // and resultToDisplay keeps the "null" sentinel.
            if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
                Log.d(context.getString(R.string.MyLog), "Exception");
            }
        }

        if (is != null) {
            try {
                // resultToDisplay doubles as a sentinel: it stays at, or is reset to, "null" on
                // failure, and parsing below runs only when it differs from that string.
                resultToDisplay = IOUtils.toString(is, "UTF-8");
                is.close();
            } catch (IOException e) {
                if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
                    Log.d(context.getString(R.string.MyLog), "IOException");
                }
                resultToDisplay = "null";
                IOUtils.closeQuietly(is);
            }
        }
        if (connection != null) {
            connection.disconnect();
        }

        if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
            Log.d(context.getString(R.string.MyLog), "resultToDisplay = " + resultToDisplay);
        }

        // The reply must be an object with data.error. Error 0 means the server refused, and
        // message.code is only logged; error 1 means success, with item.middleRashod and
        // item.lastRashod. A missing key throws JSONException and leaves the return value at 0.0.
        if (!resultToDisplay.equals("null")) {
            JSONObject fuelBurnStatisticListViewJSONObj;
            int fuelBurnStatisticListViewJSONObjError = 0;

            try {
                fuelBurnStatisticListViewJSONObj = new JSONObject(resultToDisplay);
                JSONObject dataStat = fuelBurnStatisticListViewJSONObj.getJSONObject("data");

                fuelBurnStatisticListViewJSONObjError = dataStat.getInt("error");

                if (fuelBurnStatisticListViewJSONObjError == 0) {
                    JSONObject jsonObjectRespond = fuelBurnStatisticListViewJSONObj.getJSONObject("message");
                    String userlogstr = jsonObjectRespond.getString("code");

                    if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
                        Log.d(context.getString(R.string.MyLog), "Не удалось загрузить статистику расход топлива - " + userlogstr);
                    }

                } else if (fuelBurnStatisticListViewJSONObjError == 1) {
                    JSONObject itemStat = fuelBurnStatisticListViewJSONObj.getJSONObject("item");

                    middleRashod = itemStat.getDouble("middleRashod");
                    lastRashod = itemStat.getDouble("lastRashod");

                    // The sum serves only as a presence test for onPostExecute: 6.8 and 7.2 give
                    // 14.0 and the card is filled, while 0.0 and 0.0 give 0.0 and the card is
                    // removed.
                    fuelBurnStatistic = middleRashod + lastRashod;
                }

            } catch (JSONException e) {
                if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
                    Log.d(context.getString(R.string.MyLog), "JSONException");
                }
            }
        }

        return fuelBurnStatistic;
    }

    @Override
    protected void onPostExecute(Double fuelBurnStatisticPost) {
        super.onPostExecute(fuelBurnStatisticPost);

        // Written as "not greater than zero", so zero, negative sums and NaN all take the removal
        // branch.
        if (!(fuelBurnStatisticPost > 0.0)) {
            ll_content.removeView(item);

        } else {
            onBuildStatistic(middleRashod, lastRashod);
        }

        mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Looks up the card's views, swaps the progress bar for the body, and writes the first value
     * to tv_val_mid and the second to tv_val_last, each rounded to one decimal.
     */
    void onBuildStatistic (double priceAverage, double priceAccount) {

        fab_go = (FloatingActionButton) item.findViewById(R.id.fab_go);

        rl_item = (RelativeLayout) item.findViewById(R.id.rl_item);

        ll_body = (LinearLayout) item.findViewById(R.id.ll_body);
        ll_body_filtr = (LinearLayout) item.findViewById(R.id.ll_body_filtr);

        tv_name = (TextView) item.findViewById(R.id.tv_name);
        tv_value  = (TextView) item.findViewById(R.id.tv_val_mid);
        TextView tv_value_last  = (TextView) item.findViewById(R.id.tv_val_last);

        pb_load = (ProgressBar) item.findViewById(R.id.pb_load);

        pb_load.setVisibility(View.GONE);
        ll_body.setVisibility(View.VISIBLE);

        // new BigDecimal(double) keeps the double's exact binary value before rounding half up to
        // one decimal, so 7.25 shows as 7.3 and 8.04 as 8.0.
        BigDecimal priceAverageRound = new BigDecimal(priceAverage);
        BigDecimal priceAverageRoundRez = priceAverageRound.setScale(1, BigDecimal.ROUND_HALF_UP);
        BigDecimal priceAccountRound = new BigDecimal(priceAccount);
        BigDecimal priceAccountRoundRez = priceAccountRound.setScale(1, BigDecimal.ROUND_HALF_UP);

        tv_value.setText(priceAverageRoundRez+"");
        tv_value_last.setText(priceAccountRoundRez+"");

    }
}
