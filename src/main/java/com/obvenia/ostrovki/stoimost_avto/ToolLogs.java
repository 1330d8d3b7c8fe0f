/*
 * Sends a log text and a user id to the server's error-log endpoint as a form-encoded POST from a
 * background thread and returns the response body. When ToolPortConnect reports no connection,
 * nothing is sent, goAlterDialog is set and the result is an empty string.
 */
package com.obvenia.ostrovki.stoimost_avto;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;

public class ToolLogs extends AsyncTask<String, String, String> {
    private static final String urlStringErr=ToolVars.SITE_URL + "/php/m/ver-39/myerror_log";
    int idUser = 0;
    Boolean goAlterDialog = true;
    private static final int CONNECT_TIMEOUT = 300000;
    /**
     * Both timeouts are 300000 ms, five minutes each.
     */
    private static final int READ_TIMEOUT = 300000;

    public ToolLogs(int idUser){
        this.idUser = idUser;
    }

    @Override
    protected String doInBackground(String... arg) {
        String mylogs = arg[0];
        InputStream is = null;
        String message = "";
        ToolPortConnect tool = new ToolPortConnect();

        if (!tool.isOnline())
        {  goAlterDialog=true;        }
        else
        {  goAlterDialog=false;

        HttpURLConnection urlConn = null;
        try{URL url = new URL(urlStringErr);
            urlConn = (HttpURLConnection)url.openConnection();
            urlConn.setReadTimeout(READ_TIMEOUT);
            urlConn.setConnectTimeout(CONNECT_TIMEOUT);
            urlConn.setRequestMethod("POST");
            urlConn.setDoInput(true);
            urlConn.setDoOutput(true);
            // For idUser 7 and logs "a b" the body is id_user=7&mylogs=a%20b, percent-encoded by
            // Uri.Builder.
            Uri.Builder builder = new Uri.Builder()
               .appendQueryParameter("id_user", ""+idUser)
               .appendQueryParameter("mylogs", ""+mylogs);
               String query = builder.build().getEncodedQuery();
            OutputStream os = urlConn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os,"UTF-8"));
            try {
                writer.write(query);
                writer.flush();
            } finally {
                // Closing the writer before asking for the input stream finishes the request body.
                writer.close();
                os.close();
            }
            is = new BufferedInputStream(urlConn.getInputStream());
        } catch(Exception e1){
        }

        // Any failure while connecting or writing is swallowed and leaves is null, so the method
        // returns an empty message rather than throwing.
        if (is != null) {
            try{    message = IOUtils.toString(is, "UTF-8");  } catch(Exception e) {   } finally {   IOUtils.closeQuietly(is);   }
        }
        // The connection is released whenever it was opened, whether or not a response was read.
        if (urlConn != null) urlConn.disconnect();           }

        return message;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (goAlterDialog) {


        }
    }
}
