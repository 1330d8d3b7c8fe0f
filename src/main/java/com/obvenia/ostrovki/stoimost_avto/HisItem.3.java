package com.obvenia.ostrovki.stoimost_avto;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.LinearLayout;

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

public class HisItem extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    Context context;


    String ErrorCode;
    int myId;
    int putIdEvent;
    int mITEM_ID;
    int mCATEGORY_ID;


    Boolean onDown = true;
    Boolean goAlterDialog = false;
    Boolean ACTIVE_DB = false;

    ToolSnackbar mSnackbar;
    private static String MyLog = "MyLogs";

    LinearLayout ll_back;
    SwipeRefreshLayout mSwipeRefreshLayout;


    /**
     * Posts id_item and id_category to the URL given as params[0]. A reply with data.error of 1
     * shows a success snackbar and closes the activity, while 0 shows the server's message.code in
     * a dialog.
     */
    private class MyItemDelete extends AsyncTask<String, String, String> {

        /**
         * The literal text "null" is the sentinel for "no reply". It stays unchanged when offline,
         * when the request throws or when the body cannot be read, and onPostExecute skips parsing
         * on it.
         */
        String resultToDisplay = "null";
        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            if (onDown) {
                mSwipeRefreshLayout.setRefreshing(true);
            }
        }

        @Override
        protected String doInBackground(String... params) {

            // Callers must pass at least one argument, since an empty call throws here, before any
            // try block.
            String urlString = params[0]; // URL to call


            InputStream in = null;

            //Проверяем подключение интернета.
            ToolPortConnect iToolPortConnect = new ToolPortConnect();
            Boolean internetConnect;
            internetConnect = iToolPortConnect.isOnline();

            if (!internetConnect) {

                new ToolSnackbarLong(context, ll_back, getString(R.string.error_connect_text),
                        R.color.md_lime_500, R.color.text_dark_primary);

            }else {


                try {

                    URL url = new URL(urlString);

                    if (getResources().getBoolean(R.bool.LOG_VIEW))
                        Log.d(getString(R.string.MyLog), "url = " + url);

                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                    // The read timeout is in milliseconds, so 300000 is five minutes of waiting
                    // for reply data.
                    urlConnection.setReadTimeout(300000);
                    urlConnection.setReadTimeout(300000);
                    urlConnection.setRequestMethod("POST");//"POST" or "GET"
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);

                    // This builds a form-encoded body. With mITEM_ID 5 and mCATEGORY_ID 201 the
                    // query is "id_item=5&id_category=201".
                    Uri.Builder builder = new Uri.Builder()
                            .appendQueryParameter("id_item", mITEM_ID + "")
                            .appendQueryParameter("id_category", mCATEGORY_ID + "");

                    String query = builder.build().getEncodedQuery();
                    OutputStream os = urlConnection.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(query);
                    writer.flush();
                    // The body must be fully written and closed before getInputStream sends the
                    // request and waits for the reply.
                    writer.close();
                    os.close();

                    urlConnection.connect();

                    in = new BufferedInputStream(urlConnection.getInputStream());

                } catch (Exception e) {

                    if (getResources().getBoolean(R.bool.LOG_VIEW))
                        Log.d(getString(R.string.MyLog), "Exception");

                }


                if (null != in) {
                    try {
                        // Вытащим из ответа все данные


                        resultToDisplay = IOUtils.toString(in, "UTF-8");
                        in.close();


                    } catch (IOException e) {

                        if (getResources().getBoolean(R.bool.LOG_VIEW))
                            Log.d(getString(R.string.MyLog), "IOException");

                    }
                    //Конец обработки
                }
            }
            return resultToDisplay;
        }

        // трогаем UI
        @Override
        protected void onPostExecute(String jResults) {
            super.onPostExecute(jResults);

            if (goAlterDialog) {
                // Выводим SnackBar о том что нет интернета

                new ToolSnackbarLong(context, ll_back, getString(R.string.error_connect_text),
                        R.color.md_lime_500, R.color.text_dark_primary);
            }

            // This restores the default so the next task shows the refresh spinner again.
            onDown=true;
            mSwipeRefreshLayout.setRefreshing(false);

            int otvet = 0;

            if (getResources().getBoolean(R.bool.LOG_VIEW))
                Log.d(getString(R.string.MyLog), "resultToDisplay = " + resultToDisplay);

            // This compares the field rather than jResults, which is the same string because
            // doInBackground returns it.
            if (!resultToDisplay.equals("null")){

                try {


                    // Создание корневого JSONObject из JSON-строки.
                    JSONObject rootObject = new JSONObject(jResults);
                    //Получаем JSONObject из rootObject
                    JSONObject dataObject = rootObject.getJSONObject("data");
                    // Вытаскиваем значения полей в соответсвие используюя имя поля
                    otvet = dataObject.getInt("error");

                    // Only 0 and 1 are acted on. Any other error value falls through silently, and
                    // otvet keeps that value for the log below.
                    if (otvet == 0) {

                        // This runs only when the reply also has a message object with a code
                        // string. Otherwise it throws JSONException and no dialog appears.
                        JSONObject messageObject = rootObject.getJSONObject("message");

                        ErrorCode = messageObject.getString("code");

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);

                        builder.setTitle(getString(R.string.f_error))
                                .setMessage((getString(R.string.f_err_down)) + "\n" + ErrorCode)
                                .setNegativeButton(getString(R.string.f_app_ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });

                        AlertDialog alert = builder.create();
                        alert.show();


                    } else if (otvet == 1) {
                        // все ОК

                        mSnackbar = new ToolSnackbar(context, ll_back,
                                getString(R.string.f_plan_err_del),
                                R.color.md_green_500, R.color.md_white_1000);
                        finish();
                    }




                } catch (JSONException e) {

                    // A malformed reply or a missing data or error field ends up here. It is
                    // logged only and leaves the activity open.
                    if (getResources().getBoolean(R.bool.LOG_VIEW))
                        Log.d(getString(R.string.MyLog), "JSONException");

                }
            }

            if (getResources().getBoolean(R.bool.LOG_VIEW))
                Log.d(getString(R.string.MyLog), "otvet = " + otvet);

        }
    }


    /*class for choosing an activity that will run*/

    private class MyCategoryGo {
        /**
         * This takes an int, so it overloads Object.getClass() rather than overriding it.
         */
        public Class getClass(int ID) {

            // Only 101-108, 201-213, 901, 902 and 404 map to a class. Any other ID returns null,
            // which callers must check before starting an activity.
            return ID == 101 ? DohTaxi.class :
                    ID == 102 ? DohArenda.class :
                            ID == 103 ? DohKurer.class :
                                    ID == 104 ? DohLichVod.class :
                                            ID == 105 ? DohPR.class :
                                                    ID == 106 ? DohGruz.class :
                                                            ID == 107 ? DohJobs.class : //Подработка
                                                                    ID == 108 ? DohOther.class : //Прочие доходы
                                                                            ID == 201 ? RasToplivo.class : //Топливо
                                                                                    ID == 202 ? RasMoyka.class :
                                                                                            ID == 203 ? RasShtrafj.class :
                                                                                                    ID == 204 ? RasShinj.class :
                                                                                                            ID == 205 ? RasTO.class : // Техническое облуживание
                                                                                                                    ID == 206 ? RasRemont.class : // Ремонт авто
                                                                                                                            ID == 207 ? RasParkovka.class : // Парковка
                                                                                                                                    ID == 208 ? RasStrahovka.class : // Страховка
                                                                                                                                            ID == 209 ? RasDiagnostic.class : // Диагностика
                                                                                                                                                    ID == 210 ? RasDorogi.class : // Дороги
                                                                                                                                                            ID == 211 ? RasLising.class : // Лизинг
                                                                                                                                                                    ID == 212 ? RasNalog.class : // Налог
                                                                                                                                                                            ID == 213 ? RasOther.class : // Прочие расходы
                                                                                                                                                                                    ID == 901 ? PlanAdd.class :
                                                                                                                                                                                            ID == 902 ? RashodnikAdd.class :
                                                                                                                                                                                                    ID == 404 ? EventAdd.class :

                                                                                                                                                                                                            null;

        }

    }



    /**
     * Sends putIdEvent, myId, ITEM_ID and CATEGORY_ID to the URL in params[0] and returns the raw
     * reply, or the "null" sentinel when there is none.
     */
    private class MyDownDB extends AsyncTask<String, String, String>{


        String resultToDisplay = "null";
        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            // This marks a load as in progress from the UI thread, before the background work
            // starts.
            ACTIVE_DB = true;

            if (onDown) {
                mSwipeRefreshLayout.setRefreshing(true);
            }
        }

        @Override
        protected String doInBackground(String... params) {

            String urlString = params[0]; // URL to call


            InputStream in = null;

            //Проверяем подключение интернета.
            ToolPortConnect iToolPortConnect = new ToolPortConnect();
            Boolean internetConnect;
            internetConnect = iToolPortConnect.isOnline();

            if (!internetConnect) {

                new ToolSnackbarLong(context, ll_back, getString(R.string.error_connect_text),
                        R.color.md_lime_500, R.color.text_dark_primary);

            }else {


                try {

                    URL url = new URL(urlString);

                    if (getResources().getBoolean(R.bool.LOG_VIEW))
                        Log.d(getString(R.string.MyLog), "url = " + url);

                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                    urlConnection.setReadTimeout(300000);
                    urlConnection.setReadTimeout(300000);
                    urlConnection.setRequestMethod("POST");//"POST" or "GET"
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);

                    // These keys differ from those in MyItemDelete and are case-sensitive. With
                    // putIdEvent 3, myId 7, mITEM_ID 5 and mCATEGORY_ID 201 the body is
                    // "putIdEvent=3&myId=7&ITEM_ID=5&CATEGORY_ID=201".
                    Uri.Builder builder = new Uri.Builder()
                            .appendQueryParameter("putIdEvent", putIdEvent +"")
                            .appendQueryParameter("myId", myId + "")
                            .appendQueryParameter("ITEM_ID", mITEM_ID + "")
                            .appendQueryParameter("CATEGORY_ID", mCATEGORY_ID + "");

                    String query = builder.build().getEncodedQuery();

                    if (getResources().getBoolean(R.bool.LOG_VIEW))
                        Log.d(getString(R.string.MyLog), "query" + query);

                    OutputStream os = urlConnection.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(query);

                    writer.flush();
                    writer.close();
                    os.close();

                    urlConnection.connect();

                    in = new BufferedInputStream(urlConnection.getInputStream());

                } catch (Exception e) {

                    if (getResources().getBoolean(R.bool.LOG_VIEW))
                        Log.d(getString(R.string.MyLog), "Exception");

                }


                // A null stream means no reply was obtained, so the sentinel is returned as is.
                if (null != in) {
                    try {
                        // Вытащим из ответа все данные

                        resultToDisplay = IOUtils.toString(in, "UTF-8");
                        in.close();

                    } catch (IOException e) {

                        if (getResources().getBoolean(R.bool.LOG_VIEW))
                            Log.d(getString(R.string.MyLog), "IOException");

                    }
                    //Конец обработки
                }

            }
            return resultToDisplay;
        }


    }

}
