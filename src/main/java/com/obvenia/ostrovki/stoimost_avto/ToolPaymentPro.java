/*
 * Shows a screen for buying the Pro version. It has an animated decorative ring chart, a buy
 * button that appears once Google Play billing returns the product's price, and a server check of
 * each completed purchase. onCreate reads the user and company IDs from shared preferences, builds
 * the chart and opens the billing connection; a successful connection triggers onDownLoadSku,
 * whose callback fills the button through buildItem. A tap on the button runs onGoProVersion, Play
 * reports the result to onPurchasesUpdated, and each Pro purchase is posted by MyUserPay to the
 * site's payment script, whose marked JSON reply decides which snackbar appears. Purchase details
 * pass between these steps through static MY_ fields, which every instance of this screen shares.
 */
package com.obvenia.ostrovki.stoimost_avto;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ToolPaymentPro extends AppCompatActivity implements PurchasesUpdatedListener {
    /**
     * Both timeouts are in milliseconds when handed to HttpURLConnection, so 300000 allows five
     * minutes for connecting and five for reading the reply.
     */
    private static final int CONNECT_TIMEOUT = 300000; //таймаут соединения
    private static final int READ_TIMEOUT = 300000; //таймаут чтения

    /**
     * The only product ID in use: it is sent in the price query, launched in the purchase flow and
     * matched against incoming purchases.
     */
    private static final String SKU_PRO = "creditpro"; //PRODUCT-ID из Google play console
    Button bt_bye_pro;
    List<String> skuList;
    /**
     * Marker searched for in the payment script's reply; only the text after its first occurrence
     * is parsed as JSON.
     */
    private static final String SERVER_OTVET = "MYSERVEROTVET" ;
    private BillingClient mBillingClient;
    Context context;
    ProgressBar pb;
    RelativeLayout rl_progress;
    /**
     * Endpoint that MyUserPay posts to, with the IDs and purchase fields sent as a form-encoded
     * body.
     */
    String strUrl = ToolVars.SITE_URL + "/php/pay/user_pay";

    private PieChart pieChart;
    private PieData data;
    private PieDataSet set;
    private List<PieEntry> entries;
    private Legend legend;

    private SharedPreferences mSettings;
    int myCompanyID = 0;

    Toolbar toolbar = null;
    Intent intent;

    SharedPreferences.Editor editor;
    LinearLayout ll_back;

    ToolSnackbar mSnackbar;
    /**
     * Filled from message.code when the server reply carries error 0.
     */
    String ErrorCode; //Код ошибки при возврате ошибки от сервера

    /**
     * Set by MyUserPay on its background thread, then read in onPostExecute to decide whether to
     * show the connection snackbar.
     */
    Boolean goAlterDialog = false; //Нет соединения с интернетом
    boolean connectResult = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tool_payment_pro);

        pb = (ProgressBar) findViewById(R.id.pb); //Крутилка
        rl_progress = (RelativeLayout) findViewById(R.id.rl_progress); //Крутилка ProgressBar

        intent = getIntent();

        // Mode 0 is Context.MODE_PRIVATE. Both IDs read below stay 0 when their key is missing,
        // and they are sent to the server with every purchase check.
        mSettings = getSharedPreferences(getString(R.string.APP_PREFERENCES), 0);
        editor = mSettings.edit(); //Запускаем редактирование sharedpreferences

        ll_back = (LinearLayout) findViewById(R.id.ll_back); //Основной LinearLayout

        if (mSettings.contains(getString(R.string.APP_PREFERENCES_GLOBAL_COMPANY_ID))) {
            // Получаем номер ID компании
            myCompanyID = mSettings.getInt(getString(R.string.APP_PREFERENCES_GLOBAL_COMPANY_ID), 0);
        }

        if (mSettings.contains(getString(R.string.APP_PREFERENCES_GLOBAL_ID))) {
            // Получаем номер ID пользователя
            myUserID = mSettings.getInt(getString(R.string.APP_PREFERENCES_GLOBAL_ID), 0);
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar); //Header
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setBackgroundColor(0xFF2196F3);
        getSupportActionBar().setHomeButtonEnabled(true);

        // context must be set before onDiagramm runs, because the chart setup resolves colours and
        // text through it; moved below that call, it would still be null there.
        context = ToolPaymentPro.this;

        onDiagramm(); //Диаграмма

        ll_back = (LinearLayout) findViewById(R.id.ll_back); //Основной LinearLayout

        // The button stays hidden and disabled until Play answers, and only buildItem enables it.
        bt_bye_pro = (Button) findViewById(R.id.bt_bye_pro); //Кнопка купить Pro версию
        bt_bye_pro.setEnabled(false); //Кнопка Pro версии будет рабочей, если вернет результат OK при запросе списка покупок у Google
        bt_bye_pro.setVisibility(View.GONE); //Кнопка покупки пока не видна

        // The activity itself is the purchase listener, so every completed or cancelled flow
        // started by launchBillingFlow arrives in onPurchasesUpdated.
        mBillingClient = BillingClient.newBuilder(context).setListener(this).build();

        skuList = new ArrayList<>(); //Создаем массив для получения списка покупок

        //Запускаем подключение к серверу гугл для покупок
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@BillingClient.BillingResponse int billingResponse) {
                // Only an OK setup leads to the price query; with any other code the buy button
                // stays hidden and disabled.
                if (billingResponse == BillingClient.BillingResponse.OK) {
                    if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
                        Log.d("MyLogs", "^^ Подключение к серверу гугл для покупок"); //^^
                    }
                    onDownLoadSku(); //Запрашиваем данные о доступных покупках
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                // Only logs; nothing here reconnects.
                if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
                    Log.d("MyLogs", "^^ Соединение с гуглом разорвано"); //^^
                }
            }
        });

    }

    //Диаграмма PRO версии
    void onDiagramm() {

        //Получаем ID элемента графика
        pieChart = (PieChart) findViewById(R.id.chart);

        entries = new ArrayList<>();
        entries.clear();

        // Eight fixed decorative values summing to 240; 44, for example, is 44/240 of the ring, an
        // arc of 66 degrees.
        float[] yData = { 25, 44, 21, 36, 28, 17, 30, 39};

        for(int i = 0; i < yData.length; i++){
            // Labels are empty, and entry labels are switched off below, so no text is drawn on
            // the slices.
            entries.add(new PieEntry(yData[i], ""));
        }
        //Отключаем значения на блоке
        pieChart.setDrawEntryLabels(false);

        //Удаляем описание под диаграммой
        pieChart.getDescription().setEnabled(false);
        // Slices are sized by their share of the total either way; values are hidden on the data
        // further down, so these percentages are never drawn.
        pieChart.setUsePercentValues(true);

        //Отключаем касания
        pieChart.setTouchEnabled(false);

        //Удаляем лишний контур
        pieChart.setTransparentCircleRadius(0f);

        //Размер дырки в центре
        pieChart.setHoleRadius(80f);

        //Цвет дырки в центре
        pieChart.setHoleColor(ContextCompat.getColor(context, R.color.md_grey_100));

        // NOTE: The order of the entries when being added to the entries array determines their position around the center of
        // the chart.
        set = new PieDataSet(entries, " ");

        //Добавляем цвета
        set.setColors(new int[] { R.color.md_light_blue_200, R.color.md_light_green_200, R.color.md_orange_200, R.color.md_red_200, R.color.md_deep_purple_200, R.color.md_pink_200, R.color.md_lime_200, R.color.md_purple_200, R.color.md_indigo_200, R.color.md_brown_200, R.color.md_teal_200, R.color.md_amber_200, R.color.md_green_200}, context);

        // The colour array holds resource IDs resolved through context; with eight entries, the
        // first eight colours are used in order.
        data = new PieData(set);
        //Скрываем значения на диаграмме
        data.setDrawValues(false);
        pieChart.setData(data);

        //Основной текст установлен на кнопке, а слегка другой здесь
        pieChart.setCenterTextColor(ContextCompat.getColor(context, R.color.text_dark_secondary));

        //Текст в центре
        pieChart.setCenterText(context.getString(R.string.pro_desc_pro));
        pieChart.setCenterTextSize(20); //Размер текста в центре

        pieChart.setRotationEnabled(false); //Чтобы не крутилось

        legend = pieChart.getLegend();
        legend.setEnabled(false); //Выключаем под диаграммной

        //Включаем анимацию диаграммы заполнения
        pieChart.animateY(2000, Easing.EasingOption.EaseOutQuad);
    }

    /**
     * Behaves like the default back handling.
     */
    @Override
    public void onBackPressed() {
        // Настоящий вызов родительского метода
        super.onBackPressed();
    }

    //Восстанавливаем ActionBar Header
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the toolbar's home arrow is handled here, and it closes the screen; any other item
        // goes to the superclass, whose answer is returned.
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    //Запрашиваем список покупок у Google
    void onDownLoadSku() {
        // Hidden while the query runs; the callback below shows it again whatever the result, but
        // only buildItem enables it.
        bt_bye_pro.setVisibility(View.GONE); //Кнопка покупки пока не видна
        pb.setVisibility(View.VISIBLE); //Включаем "крутилку"

        if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
            Log.d("MyLogs", "^^ Запрашиваем данные о покупках"); //^^
        }

        //Удаляем все элементы
        skuList.clear();
        // The list is cleared first, so a repeated call still sends the single Pro ID rather than
        // duplicates.
        skuList.add(SKU_PRO); //Добавляем разрешенные покупки
        //Создаем объект, который уйдет серверу
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        //Заполняем список параметров для отпраки
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        //Посылаем запрос и ждем ответ
        mBillingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    // Runs when Play answers. On OK, each returned product goes to buildItem, so
                    // if several came back the last one would set the button text and MY_SKU.
                    @Override
                    public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                        //If billing response is OK
                        if (responseCode == BillingClient.BillingResponse.OK && skuDetailsList != null) {
                            //Проходим по списку покупок
                            for (SkuDetails skuDetails : skuDetailsList) {

                                if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
                                    Log.d("MyLogs", "Обрабатываем массив доступных покупок = " + skuDetails.getSku()); //^^
                                }

                                //Подготавливаем данные
                                String sku = skuDetails.getSku().toString();
                                String price = skuDetails.getPrice();
                                // The currency code is passed as the description argument, which
                                // buildItem does not use.
                                String description = skuDetails.getPriceCurrencyCode();

                                //Вызываем процедуру изменения кнопки в ответе от гугла
                                buildItem(sku, price, description);
                            }
                        }
                        //If response is user canceled
                        else if (responseCode == BillingClient.BillingResponse.USER_CANCELED) {
                            if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
                                Log.d("MyLogs", "Пользователь нажал отмену"); //^^
                            }
                        }

                        //"Крутилку" высключаем
                        bt_bye_pro.setVisibility(View.VISIBLE); //Кнопка покупки видна
                        // Reached for every response code, failures included, so the button
                        // reappears but stays disabled unless buildItem ran.
                        pb.setVisibility(View.GONE); //Выключаем "крутилку"
                    }
                });
    }

    //Устанавливаем надпись на кнопке и разрешаем активность кнопки
    void buildItem(String sku, String name, String description) {
        // The name parameter receives the formatted price from onDownLoadSku, so the label reads
        // the buy text, a line break, then the price.
        bt_bye_pro.setText(getString(R.string.priobresti_pro) + "\n" + name);
        bt_bye_pro.setEnabled(true);
        // MY_SKU is static, so the value outlives this instance; onPurchasesUpdated later sends it
        // to the server instead of the purchase's own SKU.
        MY_SKU = sku; //Приобретенный товар будет равен тому, что описано в google play console
    }

    //Ответ сервера гугла на покупку
    @Override
    public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
        if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
            Log.d("MyLogs", "Получаем список покупок"); //^^
        }
        // Only an OK code with a list goes further; USER_CANCELED just logs and any other code is
        // ignored.
        if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
            // Starts as a placeholder on each call, so a repeated order ID is caught only when it
            // directly follows the same ID among this call's Pro purchases.
            String lastOrderID = "g";
            //Проходим по списку покупок
            for (Purchase purchase : purchases) {
                if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
                    Log.d("MyLogs", "Обрабатываем массив покупок = " + purchase.getSku()); //^^
                }
                //Если это покупка PRO версии
                if (purchase.getSku().equals(SKU_PRO)) {
                    //Тогда получаем данные
                    MY_TOKEN = purchase.getPurchaseToken();
                    MY_ORDERID = purchase.getOrderId();
                    MY_PACKAGENAME = purchase.getPackageName();
                    // The signature field always carries the fixed text "yes".
                    MY_SIGNATURE = "yes";
                    // getPurchaseTime is in milliseconds, so dividing by 1000 gives seconds; for
                    // example, 1234567 ms becomes 1234 s before the cast to int.
                    MY_PAY_TIME = (int) (purchase.getPurchaseTime() / 1000);
                    //Достаем установленную глобальную переменную MY_SKU
                    if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
                        Log.d("MyLogs", "MY_PAY_TIME = " + MY_PAY_TIME + " MY_SKU = " + MY_SKU + " MY_SIGNATURE = " + MY_SIGNATURE + " MY_PACKAGENAME = " + MY_PACKAGENAME + " MY_ORDERID = " + MY_ORDERID + " MY_TOKEN = " + MY_TOKEN); //^^
                    }
                    if (!MY_ORDERID.equals(lastOrderID)) {
                        //Здесь проверяем, не повторился ли OrderID

                        //Проверим сервер на подлинность
                        new MyUserPay(MY_TOKEN, MY_ORDERID, MY_PACKAGENAME, MY_SIGNATURE, MY_SKU, MY_PAY_TIME).execute(strUrl);
                    }
                    else {
                        if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
                            Log.d("MyLogs", "Повторная проверка, не проверяем"); //^^
                        }
                    }
                    // Updated after either branch, so the next Pro purchase in the list is
                    // compared with this one.
                    lastOrderID = MY_ORDERID;
                }
            }
        }
        //If response is user canceled
        else if (responseCode == BillingClient.BillingResponse.USER_CANCELED) {
            if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
                Log.d("MyLogs", "Пользователь нажал отмену"); //^^
            }
        }
    }
    /**
     * Shared by all instances: buildItem sets MY_SKU and onPurchasesUpdated fills the rest.
     * MyUserPay receives copies, so a later purchase cannot change a check already started.
     */
    private static String MY_TOKEN = "";
    private static String MY_ORDERID = "";
    private static String MY_PACKAGENAME = "";
    private static String MY_SIGNATURE = "";
    private static String MY_SKU = "";
    /**
     * Stays 0 until a Pro purchase arrives.
     */
    private static int MY_PAY_TIME;
    //По нажатии на кнопку покупки Pro версии
    public void onGoProVersion(View v) {

        // Always requests SKU_PRO directly rather than MY_SKU; the outcome arrives in
        // onPurchasesUpdated.
        if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
            Log.d("MyLogs", "Покупка PRO версии"); //^^
        }

        //Добавляем намерение
        BillingFlowParams purchaseParams =
                BillingFlowParams.newBuilder()
                        .setSku(SKU_PRO) //ID товара в google play console
                        .setType(BillingClient.SkuType.INAPP)
                        .build();

        // Launch the in-app purchase flow on the main (UI) thread.
        mBillingClient.launchBillingFlow(ToolPaymentPro.this, purchaseParams);
    }

    /**
     * Read in onCreate from preferences and sent as myUserID in every check; it is 0 when the key
     * is absent.
     */
    int myUserID = 0;
    //Вызов меню в Header
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are added; returning true only lets the empty options menu be shown.
        return true;
    }

    //Проверяем ответ сервера на правильную покупку
    private class MyUserPay extends AsyncTask<String, String, String> {
        /**
         * The text "null" marks a missing reply: it stays unless a response body is read, and
         * onPostExecute tests for it.
         */
        String resultToDisplay = "null";

        /**
         * Holds data.error from the reply: 0 is an error, 1 turns on Pro, 2 takes no action. It
         * stays 0 when nothing could be parsed.
         */
        int otvet = 0;

        //Переменные
        String pay_token = "";
        String pay_order = "";
        String pay_package = "";
        String pay_signature = "";
        String pay_sku = "";
        int pay_time = 0;

        /**
         * Copies the purchase fields, so the check uses the values from the moment it was created.
         */
        public MyUserPay(String pay_token_input, String pay_order_input, String pay_package_input, String pay_signature_input, String pay_sku_input, int pay_time_input) {
            super();
            pay_token = pay_token_input;
            pay_order = pay_order_input;
            pay_package = pay_package_input;
            pay_signature = pay_signature_input;
            pay_sku = pay_sku_input;
            pay_time = pay_time_input;
        }

        //Перед закачкой можно нарисовать ProgressBar
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
                Log.d("MyLogs", "Проверка на сервере"); //^^
            }

            // Shown only if hidden. onPostExecute hides it, so when two checks overlap, the first
            // to finish removes it.
            if (rl_progress.getVisibility() != View.VISIBLE) {
                //Включаем крутилку с прозрачным фоном
                rl_progress.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected String doInBackground(String... args) {
            String result;

            ToolPortConnect myToolPortConnect = new ToolPortConnect();
            // This local shadows the activity field of the same name, which stays unchanged.
            boolean connectResult = myToolPortConnect.isOnline();

            if (connectResult == true) {
                goAlterDialog = false;
                //Продолжаем работу
            }
            else {
                // Returns at once with the "null" marker; goAlterDialog makes onPostExecute show
                // the connection snackbar.
                goAlterDialog = true;
                result = resultToDisplay;
                return result;
            }

            URL url;
            result = resultToDisplay;
            HttpURLConnection urlConnection = null;
            BufferedInputStream in = null;

            try {
                url = new URL(args[0]);

                if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
                    Log.d(getString(R.string.MyLog), "url = " + url);
                }

                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setReadTimeout(READ_TIMEOUT);
                urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
                // POST with output enabled; the fields travel in the form body written below, not
                // in the URL.
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                //Готовим данные на отправку
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("myUserID", myUserID + "")
                        .appendQueryParameter("myCompanyID", myCompanyID + "")
                        .appendQueryParameter("MY_TOKEN", pay_token)
                        .appendQueryParameter("MY_ORDERID", pay_order)
                        .appendQueryParameter("MY_PACKAGENAME", pay_package)
                        .appendQueryParameter("MY_SIGNATURE", pay_signature)
                        .appendQueryParameter("MY_SKU", pay_sku)
                        .appendQueryParameter("MY_PAY_TIME", pay_time + "")
                        .appendQueryParameter("my_type", "0");

                // Gives a URL-encoded form body such as
                // myUserID=5&myCompanyID=0&MY_TOKEN=...&my_type=0, which is written as UTF-8
                // below; my_type is always 0.
                String query = builder.build().getEncodedQuery();

                if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
                    Log.d("MyLogs", "query = " + query); //^^
                }

                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                // getOutputStream has already opened the connection, so connect() has no further
                // effect; getInputStream then waits for the reply within READ_TIMEOUT.
                urlConnection.connect();

                in = new BufferedInputStream(urlConnection.getInputStream());

            } catch (Exception e) {
                // Any failure here, such as a timeout or an error status from getInputStream,
                // leaves in null, so the result stays the "null" marker.
                if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
                    Log.d(getString(R.string.MyLog), "Exception");
                }
            }
            if (in != null) {
                try {
                    // The whole body is read as one UTF-8 string; a read failure resets it to the
                    // "null" marker.
                    result = IOUtils.toString(in, "UTF-8");
                    in.close();
                }
                catch (IOException e) {
                    if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
                        Log.d(getString(R.string.MyLog), "IOException");
                    }
                    result = "null";
                }
            }
            // Kept in the field because onPostExecute tests resultToDisplay while parsing result;
            // both hold the same text.
            resultToDisplay = result;
            return result;
        }

        //По окончании закачки можно убрать ProgressBar
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            //Выключаем крутилку с прозрачным фоном
            rl_progress.setVisibility(View.GONE);

            // Offline, the result is the "null" marker, so this connection snackbar is the only
            // message shown.
            if (goAlterDialog == true) {
                //Снекбар соединения
                new ToolSnackbarLong(context, ll_back,
                        getString(R.string.error_connect_text),
                        R.color.md_lime_500,
                        R.color.text_dark_primary);
            }

            if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
                Log.d(getString(R.string.MyLog), "resultToDisplay = " + resultToDisplay); //^^
            }

            //Обрабатываем полученный файл
            if (resultToDisplay.equals("null")) { //Нет ответа
                // A missing reply sets 0 without an error snackbar, whether the device was offline
                // or the request failed.
                otvet = 0;

            } else if ((result.indexOf(SERVER_OTVET) > -1) && (result.length() > SERVER_OTVET.length())) {
                // Определяем начало ответа JSONObject
                int pos = result.indexOf(SERVER_OTVET);

                //Находим сам JSON
                String NEWresult;
                // Example: with the 13-character marker at position 3, parsing starts at index 16,
                // right after it.
                NEWresult = result.substring(pos+SERVER_OTVET.length());

                //Приступаем к созданию JSON объекта
                if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
                    Log.d(getString(R.string.MyLog), "NEWresultToDisplay = " + NEWresult); //^^
                }
                JSONObject dataJsonObj;
                try {

                    dataJsonObj = new JSONObject(NEWresult);
                    // The reply must hold an object under "data" with an integer "error"; a
                    // missing key throws JSONException, which is only logged, and otvet stays 0.
                    JSONObject data = dataJsonObj.getJSONObject("data");

                    otvet = data.getInt("error");
                    if (otvet == 0) { //0 - ошибка
                        //Получаем сообщение об ошибке
                        JSONObject messageJson = dataJsonObj.getJSONObject("message");
                        // "message" sits at the top level beside "data". ErrorCode is stored,
                        // while the snackbar text below is fixed.
                        ErrorCode = messageJson.getString("code");

                        mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.f_error) + "\n" + getString(R.string.f_err_down), R.color.md_red_500, R.color.md_white_1000);

                    } else if (otvet == 1) {
                        //Получили Pro версию
                        mSnackbar = new ToolSnackbar(context, ll_back,
                                getString(R.string.pro_on),
                                R.color.md_green_500,
                                R.color.md_white_1000);

                    } else if (otvet == 2) {

                    }
                } catch (JSONException e) {
                    if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
                        Log.d(getString(R.string.MyLog), "^^ JSONException"); //^^
                    }
                }
            } else {
                // A reply with no marker, or nothing longer than it, counts as a server error;
                // return skips the final otvet log.
                mSnackbar = new ToolSnackbar(context, ll_back, getString(R.string.f_error) + "\n" + getString(R.string.f_err_down), R.color.md_red_500, R.color.md_white_1000);
                return;
            }

            if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
                Log.d(getString(R.string.MyLog), "otvet = " + otvet); //^^
            }

        }
    }

}
