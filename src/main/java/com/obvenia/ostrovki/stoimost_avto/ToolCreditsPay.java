/*
 * Shows the in-app credit packs offered through the Play Billing client, lets the user buy one,
 * and reports each purchase to the app's server before consuming it. onCreate connects the
 * BillingClient; once setup succeeds, onDownLoadSku queries the six SKUs and buildItem adds one
 * clickable row per returned pack, each launching the billing flow for its SKU. The billing client
 * calls back onPurchasesUpdated, which posts each credit purchase to strUrl through a MyUserPay
 * task. When the server answers with error 1, the token it returns is consumed, and the consume
 * listener shows a confirmation and reloads the list.
 */
package com.obvenia.ostrovki.stoimost_avto;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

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

public class ToolCreditsPay extends AppCompatActivity implements PurchasesUpdatedListener {
    /**
     * SERVER_OTVET marks where the JSON payload begins inside the server's response body; the six
     * SKU ids are the only products queried and the only purchases forwarded to the server.
     */
    private static final String SERVER_OTVET = "MYSERVEROTVET",
                                SKU_CREDIT_50 = "credit00050",
                                SKU_CREDIT_100 = "credit00100",
                                SKU_CREDIT_500 = "credit00500",
                                SKU_CREDIT_1000 = "credit01000",
                                SKU_CREDIT_2500 = "credit02500",
                                SKU_CREDIT_5000 = "credit05000";

    /**
     * Both timeouts are 1000 * 60 * 5 = 300000 ms, that is five minutes, for connecting to and
     * reading from the payment endpoint.
     */
    private static final int CONNECT_TIMEOUT = 1000 * 60*5;
    private static final int READ_TIMEOUT = 1000 * 60*5;
    /**
     * Static purchase fields shared by every instance of the activity; onPurchasesUpdated
     * overwrites them for each credit purchase and hands their current values to a new MyUserPay.
     */
    private static String MY_TOKEN = "", MY_ORDERID = "", MY_PACKAGENAME = "", MY_SIGNATURE = "", MY_SKU = "";
    /**
     * Purchase time in whole seconds, taken from the millisecond timestamp divided by 1000.
     */
    private static int MY_PAY_TIME = 0;


    /**
     * Built in onCreate with this activity as its purchase listener; used for the SKU query, the
     * billing flow and consuming purchases.
     */
    private BillingClient mBillingClient;
    private SharedPreferences mSettings;
    SharedPreferences.Editor editor;
    ProgressBar pb;
    RelativeLayout rl_progress;
    Toolbar toolbar = null;
    Context context;
    ToolSnackbar mSnackbar;
    LinearLayout ll_list, ll_back;
    List<String> skuList;
    ScrollView scroll_list;
    /**
     * Written by MyUserPay on its background thread when the device reports no connection, and
     * read in onPostExecute on the UI thread to decide whether to show the connection warning.
     */
    Boolean goAlterDialog = false;
    /**
     * Runs after the server confirms a purchase and its token is consumed; on success it shows a
     * confirmation and rebuilds the pack list, while any non-OK response is silent.
     */
    ConsumeResponseListener listener;

    /**
     * Read from preferences in onCreate, defaulting to 0 when the keys are absent, and sent with
     * every payment report.
     */
    int myUserID = 0, myCompanyID = 0;
    /**
     * Endpoint that receives payment reports; ErrorCode keeps the code from the server's message
     * object when the server reports error 0.
     */
    String strUrl = ToolVars.SITE_URL + "/php/pay/user_pay", ErrorCode;
    boolean connectResult = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.tool_credits_pay);

        pb = (ProgressBar) findViewById(R.id.pb);
        rl_progress = (RelativeLayout) findViewById(R.id.rl_progress);

        mSettings = getSharedPreferences(getString(R.string.APP_PREFERENCES),Context.MODE_PRIVATE);
        editor = mSettings.edit();
        // User and company IDs are read once here, so every report made from this screen carries
        // the values present when it opened.
        myUserID = mSettings.getInt(getString(R.string.APP_PREFERENCES_GLOBAL_ID), 0);
        myCompanyID = mSettings.getInt(getString(R.string.APP_PREFERENCES_GLOBAL_COMPANY_ID), 0);

        /* =========================================================================================
        ***                                   Присваиваем тул бар
        =========================================================================================*/
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // setSupportActionBar must come before the getSupportActionBar calls so they configure
        // this toolbar.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // 0xFF3F51B5 is an ARGB value with alpha FF, so the toolbar color is fully opaque.
        toolbar.setBackgroundColor(0xFF3F51B5);
        // включаем назад
        getSupportActionBar().setHomeButtonEnabled(true);




        /* =========================================================================================
        ***                                  Присваиваем переменные
        =========================================================================================*/
        context = this;
        ll_list = (LinearLayout) findViewById(R.id.ll_list);
        ll_back = (LinearLayout) findViewById(R.id.ll_back);
        scroll_list = (ScrollView) findViewById(R.id.scroll_list);
        // The query list holds exactly the six credit SKUs, each added once.
        skuList = new ArrayList<String> ();

        skuList.add(SKU_CREDIT_50);
        skuList.add(SKU_CREDIT_100);
        skuList.add(SKU_CREDIT_500);
        skuList.add(SKU_CREDIT_1000);
        skuList.add(SKU_CREDIT_2500);
        skuList.add(SKU_CREDIT_5000);


        /* =========================================================================================
        ***                                             Билинг
        =========================================================================================*/
        // Создаём клиент
        mBillingClient = BillingClient.newBuilder(context).setListener(this).build();

        // The connection is asynchronous; the SKU list is only loaded once setup reports OK, so a
        // failed setup leaves the list empty with no dialog shown.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                if (responseCode == BillingClient.BillingResponse.OK) {
                    if (context.getResources().getBoolean(R.bool.LOG_VIEW)) Log.d("MyLogs", "^^ Подключение к серверу гугл для покупок");
                    onDownLoadSku();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A dropped connection is only logged; nothing here reconnects the client.
                if (context.getResources().getBoolean(R.bool.LOG_VIEW)) Log.d("MyLogs", "^^ Соединение с гуглом разорвано");
            }
        });
        listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(int responseCode, String purchaseToken) {
                if (responseCode == BillingClient.BillingResponse.OK) {
                    mSnackbar = mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.plat_snow_dost), R.color.md_green_500, R.color.md_white_1000);
                    onDownLoadSku();
                }
            }
        };


    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any menu items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The toolbar's up arrow arrives as android.R.id.home and closes the screen.
        if (itemId == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    // Загружаем список доступных покупок
    void onDownLoadSku(){
        // Shown before the asynchronous query and hidden at the end of the callback on every
        // branch.
        pb.setVisibility(View.VISIBLE);

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        // All six credits are one-time in-app products (INAPP), so a purchase has to be consumed
        // before the same pack can be bought again.
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

        mBillingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                // A null list with an OK code falls through to the error dialog branch;
                // removeAllViews before the loop keeps a reload after consumption from duplicating
                // rows.
                if (responseCode == BillingClient.BillingResponse.OK && skuDetailsList != null) {
                    // Удаляем все созданные элементы
                    ll_list.removeAllViews();
                    // Заполняем значения для каждой покупки
                    for (SkuDetails details : skuDetailsList) {
                        // Тут формируем список покупок
                        if (context.getResources().getBoolean(R.bool.LOG_VIEW)) Log.d("MyLogs", "Обрабатываем массив доступных покупок = " + details.getSku());
                        // Строим строку для вывода
                        String sku = details.getSku();
                        // getPrice is the formatted price string shown on the row;
                        // getPriceCurrencyCode gives the ISO currency code passed on as valute.
                        String price = details.getPrice();
                        String currencySymbol = details.getPriceCurrencyCode();
                        // Выводим
                        buildItem(sku, price, currencySymbol);
                    }

                } else if (responseCode == BillingClient.BillingResponse.USER_CANCELED) {
                    if (context.getResources().getBoolean(R.bool.LOG_VIEW)) Log.d("MyLogs", "Пользователь нажал отмену");
                    // Пользователь нажал кнопку отмена покупки,
                    // либо нажал кнопку отмены окна запроса данных пользователю
                } else {
                    // Прочие проблемы
                    // Показываем уведомление с ошибкой
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                // Заголовок
                    builder.setTitle(getString(R.string.f_error))
                // Текст
                    .setMessage(getString(R.string.error_pay))
                // Возможно ли закрыть окно как то иначе кроме кнопки
                    .setCancelable(false)
                // Кнопки
                    .setNegativeButton(getString(R.string.f_app_ok), new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int id) { dialog.cancel(); } });
                // Создаем диалог
                    AlertDialog alert = builder.create();
                // Показываем только если активити еще существует
                    if (context != null) alert.show();
                }
                pb.setVisibility(View.GONE);

            }
        });
    }

    void purckasheList(){
        mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
    }

    // Функция отрисовки покупки
    void buildItem(String myPay, String cena, String valute){
        // Inflated with ll_list as parent only for layout params (attach false); the view is added
        // to the list at the end of the method.
        View new_item = LayoutInflater.from(context).inflate(R.layout.credit_item, ll_list, false);

        LinearLayout ll_click = (LinearLayout) new_item.findViewById(R.id.ll_click);
        TextView tv_cred_count = (TextView) new_item.findViewById(R.id.tv_cred_count);
        TextView tv_cred_free = (TextView) new_item.findViewById(R.id.tv_cred_free);
        TextView tv_cred_sale = (TextView) new_item.findViewById(R.id.tv_cred_sale);
        TextView tv_cred_summ = (TextView) new_item.findViewById(R.id.tv_cred_summ);

        // The SKU is stored on the clickable row under a resource-id key so the click handler can
        // read back which pack was tapped.
        ll_click.setTag(R.integer.PURCHASE_TAG_SKU, myPay);

        // Counts, bonus and percent are fixed texts per SKU; only the price comes from Google
        // Play. Example: credit00500 shows 500, +40 FREE and 8%. A SKU not among the six keeps the
        // layout's default texts but still gets a click handler.
        if (myPay.equals(SKU_CREDIT_50)){
            tv_cred_count.setText("50");
            tv_cred_free.setText("+0 FREE");
            tv_cred_sale.setText("0%");
            tv_cred_summ.setText(cena);
        } else if (myPay.equals(SKU_CREDIT_100)) {
            tv_cred_count.setText("100");
            tv_cred_free.setText("+4 FREE");
            tv_cred_sale.setText("4%");
            tv_cred_summ.setText(cena);
        } else if (myPay.equals(SKU_CREDIT_500)) {
            tv_cred_count.setText("500");
            tv_cred_free.setText("+40 FREE");
            tv_cred_sale.setText("8%");
            tv_cred_summ.setText(cena);
        } else if (myPay.equals(SKU_CREDIT_1000)) {
            tv_cred_count.setText("1000");
            tv_cred_free.setText("+120 FREE");
            tv_cred_sale.setText("12%");
            tv_cred_summ.setText(cena);
        } else if (myPay.equals(SKU_CREDIT_2500)) {
            tv_cred_count.setText("2500");
            tv_cred_free.setText("+400 FREE");
            tv_cred_sale.setText("16%");
            tv_cred_summ.setText(cena);
        } else if (myPay.equals(SKU_CREDIT_5000)) {
            tv_cred_count.setText("5000");
            tv_cred_free.setText("+1000 FREE");
            tv_cred_sale.setText("20%");
            tv_cred_summ.setText(cena);
        }

        ll_click.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Получаем товар из тега
                String sella = v.getTag(R.integer.PURCHASE_TAG_SKU).toString();

                if (context.getResources().getBoolean(R.bool.LOG_VIEW)) Log.d("MyLogs", "Покупка кредитов");
                // Launches the Play purchase screen for the tapped SKU; the outcome arrives later
                // in onPurchasesUpdated, not here.
                BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSku(sella).setType(BillingClient.SkuType.INAPP).build();
                mBillingClient.launchBillingFlow((Activity) context, flowParams);
            }
        });
        // Добавляем
        ll_list.addView(new_item);
    }

    // Функция обработки выполненых покупок
    @Override
    public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
        if (context.getResources().getBoolean(R.bool.LOG_VIEW)) Log.d("MyLogs", "^^ Получаем список покупок");
        // Only an OK code with a non-null list is processed; each purchase whose SKU is one of the
        // six credits is reported to the server on its own AsyncTask.
        if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
            if (context.getResources().getBoolean(R.bool.LOG_VIEW)) Log.d("MyLogs", "^^ purchases = " + purchases.size());
            // save_orderID holds the previous credit purchase's order id, so only a repeat of the
            // id right before it is skipped: for orders A, A, B the second A is skipped, while for
            // A, B, A all three are sent.
            String save_orderID = "g";
            for (Purchase purchase : purchases) {
                // Обрабатываем только покупки кредитов
                if (purchase.getSku().equals(SKU_CREDIT_50) || purchase.getSku().equals(SKU_CREDIT_100) || purchase.getSku().equals(SKU_CREDIT_500) ||
                        purchase.getSku().equals(SKU_CREDIT_1000) || purchase.getSku().equals(SKU_CREDIT_2500) || purchase.getSku().equals(SKU_CREDIT_5000)) {
                    // Сохраняем значения
                    MY_TOKEN = purchase.getPurchaseToken();
                    MY_ORDERID = purchase.getOrderId();
                    MY_PACKAGENAME = purchase.getPackageName();
                    MY_SIGNATURE = "yes";
                    MY_SKU = purchase.getSku().toString();
                    // Milliseconds to seconds, narrowed to int; for example 1500000000123 ms
                    // becomes 1500000000.
                    MY_PAY_TIME = (int) (purchase.getPurchaseTime()/1000);

                    if (!MY_ORDERID.equals(save_orderID)){
                        // Отправляем серверу
                        new MyUserPay(MY_TOKEN, MY_ORDERID, MY_PACKAGENAME, MY_SIGNATURE, MY_SKU, MY_PAY_TIME).execute(strUrl);
                    } else {
                        if (context.getResources().getBoolean(R.bool.LOG_VIEW)) Log.d("MyLogs", "Повторная проверка, не проверяем");
                    }
                    save_orderID = MY_ORDERID;

                }
            }

        } else if (responseCode == BillingClient.BillingResponse.USER_CANCELED) {
            // Cancelling only logs; every other non-OK code shows a modal error dialog that back
            // cannot dismiss, only its OK button.
            if (context.getResources().getBoolean(R.bool.LOG_VIEW)) Log.d("MyLogs", "Пользователь нажал отмену");
            // Пользователь нажал кнопку отмена покупки,
            // либо нажал кнопку отмены окна запроса данных пользователю
        } else {
            // Прочие проблемы
            // Показываем уведомление с ошибкой
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // Заголовок
            builder.setTitle(getString(R.string.f_error))
                    // Текст
                    .setMessage(getString(R.string.error_pay))
                    // Возможно ли закрыть окно как то иначе кроме кнопки
                    .setCancelable(false)
                    // Кнопки
                    .setNegativeButton(getString(R.string.f_app_ok), new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int id) { dialog.cancel(); } });
            // Создаем диалог
            AlertDialog alert = builder.create();
            // Показываем только если активити еще существует
            if (context != null) alert.show();

        }
    }


    /* =========================================================================================
     ***                                          Запрос серверу
     =========================================================================================*/
    private class MyUserPay extends AsyncTask<String, String, String> {
        /**
         * resultToDisplay starts as the string "null" and stays so when offline, when the request
         * throws or when reading fails; onPostExecute tests it for that string. otvet receives the
         * server's error value.
         */
        String resultToDisplay = "null";
        int otvet = 0;
        String pay_token = "", pay_order = "", pay_package = "", pay_signature = "", pay_sku = "";
        int pay_time = 0;

        /**
         * Takes the purchase values as arguments so each task keeps its own values even after the
         * static fields are overwritten by the next purchase.
         */
        public MyUserPay(String pay_token, String pay_order, String pay_package, String pay_signature, String pay_sku, int pay_time){
            this.pay_token = pay_token;
            this.pay_order = pay_order;
            this.pay_package = pay_package;
            this.pay_signature = pay_signature;
            this.pay_sku = pay_sku;
            this.pay_time = pay_time;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the progress overlay unless it is already visible; onPostExecute hides it
            // again.
            if (rl_progress.getVisibility() != View.VISIBLE) rl_progress.setVisibility(View.VISIBLE);
        }


        @Override
        protected String doInBackground(String... params) {
            InputStream in = null;
            // Only the first parameter is used: the endpoint passed to execute.
            String urlString = params[0];

            ToolPortConnect mPortConnect = new ToolPortConnect();
            // Offline short-circuits with the "null" result and sets goAlterDialog so the UI
            // thread shows a connection warning.
            if (!mPortConnect.isOnline()) {
                goAlterDialog = true;
                return resultToDisplay;
            } else {
                goAlterDialog = false;
            }

            try {
                URL url = new URL(urlString);
                if (context.getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "url = " + url);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setReadTimeout(READ_TIMEOUT);
                urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
                // POST with both input and output enabled so the form body can be written and the
                // reply read.
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                // Uri.Builder is used only to get a URL-encoded query string such as
                // myUserID=12&myCompanyID=3&..., which becomes the POST body; my_type is always 1
                // here.
                Uri.Builder builder = new Uri.Builder().appendQueryParameter("myUserID", "" + myUserID)
                                                       .appendQueryParameter("myCompanyID", "" + myCompanyID)
                                                       .appendQueryParameter("MY_TOKEN", pay_token)
                                                       .appendQueryParameter("MY_ORDERID", pay_order)
                                                       .appendQueryParameter("MY_PACKAGENAME", pay_package)
                                                       .appendQueryParameter("MY_SIGNATURE", pay_signature)
                                                       .appendQueryParameter("MY_SKU", pay_sku)
                                                       .appendQueryParameter("MY_PAY_TIME", ""+ pay_time)
                                                       .appendQueryParameter("my_type", "1");
                String query = builder.build().getEncodedQuery();

                // The whole body is written, flushed and closed before the response stream is
                // requested.
                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                urlConnection.connect();

                in = new BufferedInputStream(urlConnection.getInputStream());
            } catch (Exception e) {
                // Any failure while opening, writing or requesting the response leaves in as null,
                // so the result stays "null".
                if (context.getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "Exception");
            }
            if (in != null) {
                try {
                    // Reads the whole body as UTF-8 text; a read error resets the result to
                    // "null".
                    resultToDisplay = IOUtils.toString(in, "UTF-8");
                    in.close();
                } catch (IOException e) {
                    if (context.getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "IOException");
                    resultToDisplay = "null";
                }
            }
            return resultToDisplay;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The overlay is hidden on every outcome, before the result is examined.
            rl_progress.setVisibility(View.GONE);



            // The warning is shown only when the task found no connection; flow then continues
            // into the "null" branch.
            if (goAlterDialog) new ToolSnackbarLong(context, ll_back, getString(R.string.error_connect_text), R.color.md_lime_500, R.color.text_dark_primary);

            // Tests the field rather than the result argument; both hold the same string because
            // doInBackground returns the field.
            if (resultToDisplay.equals("null")) {
                otvet = 0;
            } else {
                // The reply must contain the marker and be longer than 13 characters; everything
                // after the marker is parsed as JSON. Otherwise an error snackbar is shown and the
                // method returns before logging otvet.
                if (result.indexOf(SERVER_OTVET) > -1 && result.length() > 13) {
                    // Вытягиваем только ответ
                    resultToDisplay = result.substring(result.indexOf(SERVER_OTVET) + SERVER_OTVET.length());

                    // A malformed payload or a missing key throws JSONException, which is only
                    // logged, so no snackbar appears for it.
                    try {
                        // Обработка полученного json ответа
                        JSONObject dataJsonObj = new JSONObject(resultToDisplay);

                        /* =========================================================================================
                         ***                                   Извлекаем данные из ответа
                         =========================================================================================*/
                        JSONObject infos = dataJsonObj.getJSONObject("data");
                        // data.error decides the outcome: 0 shows an error and keeps message.code
                        // in ErrorCode, 1 shows the balance message and consumes the token in
                        // data.token, and any other value shows nothing.
                        otvet = infos.getInt("error");
                        if (otvet == 0){
                            JSONObject params = dataJsonObj.getJSONObject("message");
                            ErrorCode = params.getString("code");
                            mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.f_error)+"\n"+getString(R.string.f_err_down), R.color.md_red_500, R.color.md_white_1000);
                        } else if (otvet == 1){
                            mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.balance_app), R.color.md_green_500, R.color.md_white_1000);
                            // Списываем покупку
                            String myToken = infos.getString("token");
                            // Consuming lets the same pack be bought again; the result goes to
                            // listener, which reloads the list on success.
                            mBillingClient.consumeAsync(myToken, listener);
                        }

                    } catch (JSONException e) {
                        // Обработка ошибки
                        if (context.getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "^^ JSONException");

                    }
                } else {
                    // Ошибка
                    mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.f_error)+"\n"+getString(R.string.f_err_down), R.color.md_red_500, R.color.md_white_1000);
                    return;
                }
            }
            if (context.getResources().getBoolean(R.bool.LOG_VIEW)) Log.d(getString(R.string.MyLog), "otvet = " + otvet);



        }
    }
}
