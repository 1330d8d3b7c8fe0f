/*
 * Shows one promotion screen. onCreate reads the stored user ID and the item ID from the launching
 * intent, binds the views, then starts MyActionDown, which POSTs both IDs to the server off the
 * main thread. When the JSON reply arrives, onPostExecute does one of two things: it shows an
 * error dialog with the server's code, or it fills in the toolbar title, description, counts,
 * dates, days-left ring, winner line and PRO block and wires the rules and buy buttons. Connection
 * failures show a snackbar. onDestroy cancels the task, and Back closes the side drawer before
 * leaving.
 */
package com.obvenia.ostrovki.stoimost_avto;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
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
import java.util.Calendar;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that owns all screen state. Apart from iID, which is set in onCreate, the i-prefixed
 * fields are filled only in MyActionDown.onPostExecute from the server reply.
 */
public class ActionGiftOne extends AppCompatActivity {
    private SharedPreferences mSettings;

    Toolbar toolbar = null;
    /**
     * Endpoint that MyActionDown posts id_item and myID to; it is passed as the single execute
     * argument.
     */
    String strDown = ToolVars.SITE_URL + "/php/m/v3.0/action_down";
    String imgSrc = "https://unsplash.it/600/300/?random";

    String iName = "", iDescription = "", iCondition = "", iSrcImg = "", iUrlAdvert = "", iUrlSpecific = "";
    String iWinner = "";
    /**
     * The date fields hold Unix timestamps in seconds, as the code shows by subtracting them from
     * thisDay and multiplying by 1000 before formatting.
     */
    int iID = 0, iDateFrom = 0, iDateTo = 0, iWinnerId = 0, iStatus = 0, iActionShow = 0, iDateAdd = 0;
    int myPRO = 0, myID = 0, iCount = 0;

    /**
     * Current time in seconds since the epoch, not a day index. It is set once in onCreate, so the
     * days-left count uses the moment the screen was opened.
     */
    int thisDay = 0;

    static private String MyLog = "MyLogs";
    int ONE_DAY_MILLIS = 1000*60*60*24;
    /**
     * Seconds per day (86400), the divisor that turns second differences into whole days.
     */
    int ONE_DAY_SEC = 60*60*24;


    /**
     * Both timeouts are in milliseconds, so the request may wait up to five minutes to connect and
     * another five to read.
     */
    private static final int CONNECT_TIMEOUT = 300000;
    private static final int READ_TIMEOUT = 300000;

    private static int ITEM_CATEGORY;
    private static int ID;

    CoordinatorLayout main_content;
    CollapsingToolbarLayout collapsingToolbarLayout;
    AppBarLayout appbar;
    ImageView backdrop, iv_ostalos;

    String ErrorCode = "";
    /**
     * Kept as a field so onDestroy can cancel the running request and dismiss its dialog.
     */
    MyActionDown myActionDown;

    TextView tv_description, tv_dlya_utchastiya,
            tv_users_on, tv_vsego_users_on,
            tv_date_from, tv_date_to, tv_day_ost,
            tv_winner;

    LinearLayout ll_user_on, ll_user_off;
    Button bt_kupit, bt_pravila;

    ToolMenu myMenu;
    Intent intent;

    /**
     * Set in doInBackground when the device is offline or the request throws, and read in
     * onPostExecute to decide whether to show the connection snackbar.
     */
    Boolean goAlterDialog = false;

    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.action_gift_one);

        appbar = (AppBarLayout) findViewById(R.id.appbar);

        // Получаем ширину экрана
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        // 16:9 height in pixels for the screen width; the dp value below is only logged. Example:
        // a width of 1080 px gives 607 px, and with density 3.0 that is 607 / 3.0 + 0.5 = 202.8,
        // truncated to 202 dp.
        int height = width * 9 / 16;
        // Определяем плотность
        float scale = getResources().getDisplayMetrics().density;
        // Из пикселей в dp
        height = (int) ((height / scale) + 0.5f);

        if (getResources().getBoolean(R.bool.LOG_VIEW)) {
            Log.d(getString(R.string.MyLog), "Ширина экрана = " + width + "px | Высота картинки = " + height + "dp | scale = " + scale);
        }


        // Открываем настройки
        mSettings = getSharedPreferences(getString(R.string.APP_PREFERENCES), Context.MODE_PRIVATE);

        //* ↓ Номер нашей записи в БД
        myID = mSettings.getInt(getString(R.string.APP_PREFERENCES_GLOBAL_ID), 0);


        // Toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setElevation(0);


        // myID read above defaults to 0 when never saved, and iID is 0 when the extra is missing;
        // both are still posted as they are.
        intent = getIntent();
        if (intent != null)
            iID = intent.getIntExtra(getString(R.string.ITEM_ID), 0);


        collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);

        // Stored for the inner task and listeners, which need an activity context for dialogs,
        // snackbars and intents.
        context = this;

        // Левое меню
        myMenu = new ToolMenu(toolbar, savedInstanceState, context);
        // Builds the side drawer; its result field is what onBackPressed checks.
        myMenu.onCreateMenu();

        iv_ostalos = (ImageView) findViewById(R.id.iv_ostalos);
        backdrop = (ImageView) findViewById(R.id.backdrop);

        // Текущее время
        Calendar calendar = Calendar.getInstance();
        // Milliseconds divided by 1000 give seconds, matching the server's timestamps.
        thisDay = (int) (calendar.getTimeInMillis() / 1000);

        tv_description = (TextView) findViewById(R.id.tv_description);
        tv_dlya_utchastiya = (TextView) findViewById(R.id.tv_dlya_utchastiya);
        tv_users_on = (TextView) findViewById(R.id.tv_users_on);
        tv_vsego_users_on = (TextView) findViewById(R.id.tv_vsego_users_on);
        tv_date_from = (TextView) findViewById(R.id.tv_date_from);
        tv_date_to = (TextView) findViewById(R.id.tv_date_to);
        tv_day_ost = (TextView) findViewById(R.id.tv_day_ost);
        tv_winner = (TextView) findViewById(R.id.tv_winner);

        ll_user_on = (LinearLayout) findViewById(R.id.ll_user_on);
        ll_user_off = (LinearLayout) findViewById(R.id.ll_user_off);

        bt_kupit = (Button) findViewById(R.id.bt_kupit);
        bt_pravila = (Button) findViewById(R.id.bt_pravila);

        main_content = (CoordinatorLayout) findViewById(R.id.main_content);

        myActionDown = new MyActionDown();
        // The request starts only after every view is bound, because onPostExecute writes to these
        // views.
        myActionDown.execute(strDown);
    }

    public void onPravilaGo(View v) {

    }

    /**
     * Runs the POST off the main thread and returns the raw reply body. When nothing was read, it
     * returns the literal string "null", which onPostExecute treats as no data.
     */
    private class MyActionDown extends AsyncTask<String, String, String> {
        String resultToDisplay = "null";
        ProgressDialog pd;

        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog stays up until onPostExecute or onDestroy closes it.
            pd = new ProgressDialog(context);
            pd.setTitle(getResources().getString(R.string.f_ogidayte));
            pd.setMessage(getResources().getString(R.string.f_operload));
            pd.show();


        }

        protected String doInBackground(String... params) {
            String urlString = params[0];
            InputStream in = null;

            // The online check runs before any connection is made; when offline, the task returns
            // the "null" body at once and flags the snackbar.
            if (!(new ToolPortConnect().isOnline())) {
                goAlterDialog = true;
                return resultToDisplay;
            }

            goAlterDialog = false;
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(urlString);

                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                    Log.d(getString(R.string.MyLog), "url = " + url);
                }

                // Создать подключение
                urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setReadTimeout(READ_TIMEOUT);
                urlConnection.setConnectTimeout(CONNECT_TIMEOUT);

                // Для POST только - начало
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                // Переменные POST запроса
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("id_item", ""+iID)
                        .appendQueryParameter("myID", "" + myID);
                // Form-encoded body; for example, item 5 and user 12 give id_item=5&myID=12.
                String query = builder.build().getEncodedQuery();

                // Отправить параметры запроса

                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                // The body is fully written and the stream closed before getInputStream below
                // reads the reply.
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                urlConnection.connect();
                // Для POST только - конец

                in = new BufferedInputStream(urlConnection.getInputStream());
            } catch (Exception e) {
                // Any failure leaves in as null, so the read below is skipped and the result stays
                // "null".
                goAlterDialog = true;
                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                    Log.d(getString(R.string.MyLog), "Exception");
                }
            }
            try {
                if (in != null) {
                    // The whole reply is decoded as UTF-8 into one string.
                    resultToDisplay = IOUtils.toString(in, "UTF-8");
                    in.close();
                }

            } catch (IOException e) {
                // If reading fails, resultToDisplay keeps "null" and the stream is closed quietly;
                // goAlterDialog is not set here, so no snackbar appears.
                IOUtils.closeQuietly(in);
                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                    Log.d(getString(R.string.MyLog), "IOException");
                }
            }
            if (urlConnection != null) {
                // Runs on every path where a connection object was created, including after
                // exceptions.
                urlConnection.disconnect();
            }

            return resultToDisplay;
        }

        protected void onPostExecute(String resultToDisplay) {
            super.onPostExecute(resultToDisplay);

            // The snackbar only reports the failure; with a "null" body, the parsing below is
            // skipped.
            if (goAlterDialog) {
               new ToolSnackbarLong(
                       context, main_content, getString(R.string.error_connect_text),
                       R.color.md_lime_500,
                       R.color.text_dark_primary);
            }

            // The progress dialog is closed before any error dialog can be shown.
            if (pd.isShowing()) {
                pd.cancel();
            }

            if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                Log.d(getString(R.string.MyLog), "resultToDisplay = " + resultToDisplay);
            }

            int otvet = 0;

            // Parsing runs only when a body was received; the literal "null" is the no-data marker
            // from doInBackground.
            if(!resultToDisplay.equals("null")) {
                try {
                    JSONObject rootObject = new JSONObject(resultToDisplay);

                    // Ответ
                    JSONObject data = rootObject.getJSONObject("data");
                    // data.error selects the branch: 0 shows the error dialog with message.code, 1
                    // fills the screen, and any other value leaves the views unchanged.
                    otvet = data.getInt("error");
                    if (otvet==0) {
                        // Ошибка: показываем код из ответа сервера
                        JSONObject message = rootObject.getJSONObject("message");
                        ErrorCode = message.getString("code");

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
                    }
                    else if (otvet==1) {
                        // Данные акции получены
                        JSONObject item = rootObject.getJSONObject("item");
                        // Any missing key throws JSONException, which is only logged. Fields read
                        // before the missing key keep their new values, while the views stay
                        // unfilled.
                        iName = item.getString("name");
                        iDescription = item.getString("descript");
                        iDateFrom = item.getInt("date_from");
                        iDateTo = item.getInt("date_to");
                        iWinnerId = item.getInt("winner_id");
                        iSrcImg = item.getString("src_img");
                        iUrlAdvert = item.getString("url_advert");
                        iUrlSpecific = item.getString("url_specifik");
                        iStatus = item.getInt("status");
                        iActionShow = item.getInt("action_show");
                        iDateAdd = item.getInt("date_add");
                        myPRO = item.getInt("mypro");
                        iCount = item.getInt("count");
                        iWinner = item.getString("winner");
                        String myCondition = item.getString("my_condition");


                        // Whole days left, truncated toward zero by integer division. Example: 10
                        // days and 5 hours left is 882000 s / 86400 = 10; a past end date gives 0
                        // or a negative number.
                        int days_ost = (iDateTo - thisDay) / ONE_DAY_SEC;

                        tv_day_ost.setText(new ToolStringStyleKM().setMyStringStyle(days_ost, -1.0f));

                        // Campaign length in whole days; the division is done on ints and only the
                        // result becomes a float.
                        float nonull = (iDateTo - iDateFrom) / ONE_DAY_SEC;
                        float angl = 0;
                        // Share of the ring that remains, in degrees. Example: a 30-day campaign
                        // with 10 days left gives 10 * 360 / 30 = 120. Zero or negative days leave
                        // angl at 0.
                        if(days_ost>0) angl = (days_ost*360f) / nonull;
                        if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                            Log.d(getString(R.string.MyLog), "nonull = " + nonull + " angl = " + angl);
                        }

                        collapsingToolbarLayout.setTitle(iName);

                        tv_description.setText(iDescription);
                        // Both counters show the same count value from the reply.
                        tv_users_on.setText("" + iCount);
                        tv_vsego_users_on.setText("" + iCount);

                        // mypro equal to 1 shows the participant block; any other value shows the
                        // non-participant block with the server's condition text.
                        if (myPRO==1) {
                            ll_user_on.setVisibility(View.VISIBLE);
                            ll_user_off.setVisibility(View.GONE);
                        }
                        else {
                            ll_user_on.setVisibility(View.GONE);
                            ll_user_off.setVisibility(View.VISIBLE);
                            tv_dlya_utchastiya.setText(myCondition);
                        }

                        // Zero or negative angles are drawn as a 0-degree segment. The image path
                        // from the reply is then appended to the actions base URL and loaded into
                        // the backdrop.
                        if (angl>0) iv_ostalos.setBackground(new ToolSegmentPro(angl));
                        else iv_ostalos.setBackground(new ToolSegmentPro(0));

                        // Загружаем картинку с сайта
                        new ToolDownImage(backdrop, context)
                                .execute(getString(R.string.SITE_URL_ACTIONS) + iSrcImg
                                );
                        // The 1000l literal makes the multiplication long, so second timestamps of
                        // around 1.7 billion do not overflow int when turned into milliseconds.
                        tv_date_from.setText(DateUtils.formatDateTime(context, iDateFrom*1000l, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));
                        tv_date_to.setText(DateUtils.formatDateTime(context, iDateTo*1000l, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));

                        // A winner_id of 0 means no winner yet, so the line shows the draw label
                        // with the end date instead of a name.
                        if (iWinnerId != 0) {
                            tv_winner.setText(iWinner);
                        }
                        else {
                            tv_winner.setText(getString(R.string.action_winner).toString() + " " +
                                    DateUtils.formatDateTime(context, iDateTo * 1000l, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));
                        }


                        // Both listeners are attached only in the successful branch, after
                        // iUrlSpecific is known. This one opens that URL in whichever app handles
                        // ACTION_VIEW.
                        bt_pravila.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                Uri address = Uri.parse(iUrlSpecific);
                                Intent openlinkIntent = new Intent(Intent.ACTION_VIEW, address);
                                startActivity(openlinkIntent);
                            }
                        });

                        bt_kupit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                if (getResources().getBoolean(R.bool.LOG_VIEW)) {
                                    Log.d(getString(R.string.MyLog), "Покупаем PRO версию приложухи");
                                }
                                // Opens the payment screen; nothing in this activity reloads the
                                // data when the user returns.
                                startActivity(new Intent(context, ToolPaymentPro.class));
                            }
                        });
                    }
                } catch (JSONException e) {
                        // A parse failure is only logged; no dialog or snackbar tells the user.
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
    protected void onDestroy() {
        // cancel(true) interrupts the background thread and stops onPostExecute from touching
        // views of a destroyed activity. The dialog is dismissed here so its window is not leaked.
        if (myActionDown != null) {
            myActionDown.cancel(true);
            if (myActionDown.pd != null && myActionDown.pd.isShowing()) {
                myActionDown.pd.dismiss();
            }
        }
        super.onDestroy();
    }

    /**
     * Back first closes an open drawer and stops there; the activity finishes only when the drawer
     * is closed or was never created.
     */
    @Override
    public void onBackPressed() {
        /*** Закрыть меню по кнопке назад ***/
        if (myMenu.result != null)
            if (myMenu.result.isDrawerOpen()) {
                myMenu.result.closeDrawer();
            }
            else
                super.onBackPressed();
        else
            super.onBackPressed();
    }
}
