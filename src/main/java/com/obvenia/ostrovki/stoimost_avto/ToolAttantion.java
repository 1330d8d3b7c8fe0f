/*
 * Fetches a warning from the server in the background and shows it in a banner. The constructor
 * reads the user's language from preferences. doInBackground posts that language and parses the
 * JSON reply into servMessage and servMessageType. onPostExecute then runs on the UI thread and
 * shows or hides ll_attantion depending on the returned code. The two phases share state only
 * through those two fields, which doInBackground must fill before onPostExecute reads them. A
 * result of 0 always hides the banner, whether it comes from being offline, a failed request,
 * unparsable JSON or an error code from the server.
 */
package com.obvenia.ostrovki.stoimost_avto;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.util.Log;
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
import org.json.JSONException;
import org.json.JSONObject;

//Сервис получения предупреждения
public class ToolAttantion extends AsyncTask<String, Void, Integer> {

    /**
     * Every warning request goes to this single endpoint under the shared site root.
     */
    private static final String URL_PR_UNIVERSAL  =   ToolVars.SITE_URL + "/php/m/ver-44/serv_attantion";


    /**
     * 300000 ms is five minutes, applied separately to connecting and to each read.
     */
    private static final int READ_TIMEOUT = 300000; /*milliseconds*/
    private static final int CONNECT_TIMEOUT = 300000; /*milliseconds*/

    Context context;
    TextView tv_attantion;
    LinearLayout ll_attantion;

    String  servMessage;
    int servMessageType;

    private SharedPreferences mSettings;

    /**
     * Default "EN" is used until the constructor reads the stored language, which falls back to
     * the same "EN" when none is saved.
     */
    String userLang = "EN";

    public ToolAttantion(Context c, TextView attantion, LinearLayout ll_a) {
        this.context = c;
        this.tv_attantion = attantion;
        this.ll_attantion = ll_a;
        mSettings = context.getSharedPreferences(context.getString(R.string.APP_PREFERENCES), Context.MODE_PRIVATE);
        userLang = mSettings.getString(context.getString(R.string.APP_PREFERENCES_USER_LANGUAGE), "EN");
    }

    /**
     * The task result is the server's error code, where 0 means there is nothing to show.
     */
    @Override
    protected Integer doInBackground(String... str) {
        InputStream is;
        HttpURLConnection conn1 = null;
        // The literal "null" marks that no body was received; it stays when the connection or the
        // read fails, and a body that is exactly "null" is treated the same way.
        String resultToDisplay = "null";


        ToolPortConnect  tPortConnect = new ToolPortConnect();
        boolean isOnline = tPortConnect.isOnline();


        int err = 0;

        // When offline, 0 is returned at once without touching the network, so the banner is
        // hidden.
        if(!isOnline)
            return err;


        try {
            URL url = new URL(URL_PR_UNIVERSAL);


            if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
                Log.d(context.getString(R.string.MyLog), "url = "+url);
            }

            conn1 = (HttpURLConnection) url.openConnection();
            conn1.setReadTimeout(READ_TIMEOUT);
            conn1.setConnectTimeout(CONNECT_TIMEOUT);
            conn1.setRequestMethod("POST");
            conn1.setDoInput(true);
            conn1.setDoOutput(true);


            // The language goes in the POST body as a single form-encoded field, for example
            // "userLang=EN".
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("userLang", ""+userLang);
            String query = builder.build().getEncodedQuery();

            if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
                Log.d(context.getString(R.string.MyLog), "query = " + query);
            }

            // The body has to be written and closed before getInputStream, which sends the request
            // and waits for the reply.
            OutputStream os = conn1.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(query);
            writer.flush();
            writer.close();
            os.close();

            conn1.connect();
            is = new BufferedInputStream(conn1.getInputStream());

        } catch (Exception e ) {
            // A failure while building, sending or opening the reply ends up here; is becomes
            // null, so the read is skipped and the result stays "null".
            if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
                Log.d(context.getString(R.string.MyLog), "Exception");
            }
            is = null;
        }


        if(is!=null) {
            try {
                resultToDisplay = IOUtils.toString(is, "UTF-8");
            } catch (IOException e) {
                if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
                    Log.d(context.getString(R.string.MyLog), "IOException");
                }
                resultToDisplay = "null";
            } finally {
                // The stream is closed whether or not the read succeeded.
                IOUtils.closeQuietly(is);
            }
        }

        if (conn1 != null) {
            conn1.disconnect();
        }

        if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
            Log.d(context.getString(R.string.MyLog), "resultToDisplay = "+resultToDisplay);
        }


        JSONObject jsonRootObject1 = null;

        // Expected reply shape: {"data":{"error":n}} plus {"att":{"attMes":...,"attMesType":...}}
        // when n is 1.
        if(!resultToDisplay.equals("null")){
            try {
                jsonRootObject1 = new JSONObject(resultToDisplay);

                JSONObject jsonData = jsonRootObject1.getJSONObject("data");
                int errServ = jsonData.getInt("error");

                if (errServ == 0) {

                    //Ошибка загрузки данных
                    JSONObject jsonMessage = jsonRootObject1.getJSONObject("message");

                } else if (errServ == 1) {

                    //Все в порядке, загрузим данные
                    JSONObject jsonATT = jsonRootObject1.getJSONObject("att");

                    servMessage = jsonATT.getString("attMes");
                    servMessageType = jsonATT.getInt("attMesType");
                }

                // Only reached if every key read above exists; a missing key throws JSONException
                // and leaves err at 0, so a reply with error 1 but no "att" object hides the
                // banner.
                err = errServ;
            } catch (JSONException e) {
                if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
                    Log.d(context.getString(R.string.MyLog), "JSONException");
                }
            }
        }


        return  err;
    }


    protected void onPostExecute(Integer response) {

        // Any positive code shows the banner; types 0, 1 and 2 tint it red, yellow and light
        // green, and any other type keeps its current background.
        if(context!=null && response !=null && response >0){
            ll_attantion.setVisibility(View.VISIBLE);
            tv_attantion.setText(servMessage);

            if(servMessageType==0)
                ll_attantion.setBackgroundColor(ContextCompat.getColor(context, R.color.md_red_100));
            else if(servMessageType==1)
                ll_attantion.setBackgroundColor(ContextCompat.getColor(context, R.color.md_yellow_100));
            else if(servMessageType==2)
                ll_attantion.setBackgroundColor(ContextCompat.getColor(context, R.color.md_light_green_100));
        }
        else
            ll_attantion.setVisibility(View.GONE);
    }
}
