/*
 * Posts this device's Firebase messaging token to the server together with the user id, phone
 * model and serial number. The constructor gathers these values on the calling thread.
 * doInBackground sends them as a form POST when online and returns the raw reply, or "null" when
 * nothing was read. onPostExecute does nothing with the result.
 */
package com.obvenia.ostrovki.stoimost_avto;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;

public class ToolFirebaseToken extends AsyncTask<String, String, String> {
    Context context;
    String strUrl = ToolVars.SITE_URL + "/php/m/ver-45/firebase"; //ссылка для отправки токена
    /**
     * Set to true only when the connectivity check fails before any request is made.
     */
    Boolean goAlterDialog = false;

    private static final int CONNECT_TIMEOUT = 300000;
    private static final int READ_TIMEOUT = 300000;

    /**
     * Values sent to the server. "none" stays only if a Build field cannot be read.
     */
    int myID = 0;
    String phoneModel = "none";
    String phoneSerial = "none";
    String refreshedToken = "";

    public ToolFirebaseToken (Context context, int myID) {
        this.context = context;
        this.myID = myID;

        phoneModel = android.os.Build.MODEL;
        phoneSerial = android.os.Build.SERIAL;
        // The token can be null if Firebase has not issued one yet. Concatenating it with "" then
        // sends the text "null".
        refreshedToken = FirebaseInstanceId.getInstance().getToken();

        if (this.context.getResources().getBoolean(R.bool.LOG_VIEW)) {
            Log.d("MyLogs", "phoneModel: " + phoneModel + "  phoneSerial: " + phoneSerial + " Refreshed token1 received: " + (refreshedToken != null));
        }
    }

    @Override
    protected String doInBackground(String... params) {
        InputStream is;
        String resultToDisplay = "null";
        String strUrlInternal = strUrl;

        if(new ToolPortConnect().isOnline()) {
            // When offline, the task returns "null" at once and makes no request.
            goAlterDialog = false;
        }else{
            goAlterDialog = true;
            return "null";
        }

        HttpURLConnection conn = null;

        try {
            URL url = new URL(strUrlInternal);

            if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
                Log.d("MyLogs", "url = " + url);
            }


            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT /* milliseconds */);
            conn.setReadTimeout(READ_TIMEOUT /* milliseconds */);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // Form-encoded body with user_id, phoneModel, phoneSerial and refreshedToken. It is
            // written and closed before the reply is read.
            String query = new Uri.Builder()
                    .appendQueryParameter("user_id", myID+"")
                    .appendQueryParameter("phoneModel", phoneModel+"")
                    .appendQueryParameter("phoneSerial", phoneSerial+"")
                    .appendQueryParameter("refreshedToken", refreshedToken+"")
                    .build().getEncodedQuery();

            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(query);
            writer.flush();
            writer.close();
            os.close();

            conn.connect();

            is = new BufferedInputStream(conn.getInputStream());
        } catch (Exception e) {
            is = null;

            if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
                Log.d("MyLogs", "Exception");
            }
        }


        if (is != null) {

            try {
                // Reads the whole reply as UTF-8. On an IOException the result stays "null".
                resultToDisplay = IOUtils.toString(is, "UTF-8");
                if(context.getResources().getBoolean(R.bool.LOG_VIEW)){Log.d("MyLogs", "tokenLoad(resultToDisplay) = " + resultToDisplay);}

                is.close();
            } catch (IOException e) {
                if(context.getResources().getBoolean(R.bool.LOG_VIEW)){Log.d("MyLogs", "IOException");}
            } finally {
                IOUtils.closeQuietly(is);
            }
        }

        if (conn != null) {
            conn.disconnect();
        }

        // Returns the server's raw text, or "null" after any failure to connect or read.
        return resultToDisplay;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
    }
}
