/*
 * Loads autocomplete suggestions for an AutoCompleteTextView from the server. The constructor
 * stores the search text, category and item type, and reads the user id from preferences.
 * doInBackground posts these values and collects the "iStr" value of each row in the reply into
 * strArray. onPostExecute then attaches that list as the view's adapter and opens the dropdown.
 * strArray is created in the constructor and is the one list returned on every path, so the result
 * is never null. It is only empty when the device is offline, the request fails or the server
 * reports an error.
 */
package com.obvenia.ostrovki.stoimost_avto;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//ТУЛ ПОЛУЧЕНИЕ ТЕКСТА С СЕРВЕРА
public class ToolAutoTextLoad extends AsyncTask<String, Void, List<String>> {

    private static final String URL_PR_UNIVERSAL  =   ToolVars.SITE_URL + "/php/m/ver-44/auto_text_complete";

    /**
     * Five minutes each for connecting and for reading.
     */
    private static final int READ_TIMEOUT = 300000; /*milliseconds*/
    private static final int CONNECT_TIMEOUT = 300000; /*milliseconds*/

    Context context;
    AutoCompleteTextView autoCompleteTextView;
    /**
     * Filled by doInBackground and passed to onPostExecute as the task result.
     */
    List<String> strArray;
    int category = 0;
    int itemType = 0;

    String searhStr = "";
    private SharedPreferences mSettings;

    /**
     * Stays 0 when no global id has been stored; it is still sent as "0".
     */
    int idUser = 0;

    public ToolAutoTextLoad(Context c, AutoCompleteTextView acTextView,String searhString, int iCategory, int iItemType) {
        this.autoCompleteTextView = acTextView;
        this.context = c;
        this.category = iCategory;
        this.itemType = iItemType;
        this.searhStr = searhString;
        strArray = new ArrayList<>();

        //Вытащим наш id
        mSettings = context.getSharedPreferences(context.getString(R.string.APP_PREFERENCES), Context.MODE_PRIVATE);
        idUser = mSettings.getInt(context.getString(R.string.APP_PREFERENCES_GLOBAL_ID), 0);
    }

    /**
     * Always returns strArray, so its contents, not its presence, show whether the load succeeded.
     */
    @Override
    protected List<String> doInBackground(String... str) {
        InputStream is;
        HttpURLConnection conn1 = null;
        String resultToDisplay = "null";


        ToolPortConnect  tPortConnect = new ToolPortConnect();
        boolean isOnline = tPortConnect.isOnline();

        // When offline, the empty list is returned and onPostExecute leaves the view untouched.
        if(!isOnline)
            return strArray;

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


            // Four form fields go in the POST body; for example id 5, category 2, text "vol" and
            // type 1 encode as "idUser=5&iCategory=2&searhStr=vol&itemType=1", and non-ASCII
            // search text is percent-encoded.
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("idUser", ""+idUser)
                    .appendQueryParameter("iCategory", ""+category)
                    .appendQueryParameter("searhStr", ""+searhStr)
                    .appendQueryParameter("itemType", ""+itemType);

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
            // null, so parsing is skipped and the empty list is returned.
            if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
                Log.d(context.getString(R.string.MyLog), "Exception");
            }
            is = null;
        }


        if(is!=null) {
            try {
                resultToDisplay = IOUtils.toString(is, "UTF-8");
                // On success the stream is closed here, and closeQuietly in finally closes it
                // again, which also covers the failure path.
                is.close();
            } catch (IOException e) {
                if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
                    Log.d(context.getString(R.string.MyLog), "IOException");
                }
                resultToDisplay = "null";
            } finally {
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

        // Expected reply is {"data":{"error":n}}, plus either a "message" object with a "code"
        // when n is 0, or a "strArray" array of {"iStr":...} rows when n is 1; any other n adds
        // nothing.
        if(!resultToDisplay.equals("null")){
            try {
                jsonRootObject1 = new JSONObject(resultToDisplay);

                JSONObject jsonData = jsonRootObject1.getJSONObject("data");
                int err = jsonData.getInt("error");

                if (err == 0) {

                    //Ошибка загрузки данных
                    JSONObject jsonErrorMesage = jsonRootObject1.getJSONObject("message");

                    // The server's error code is only logged, and the list stays empty.
                    if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
                        Log.d(context.getString(R.string.MyLog), "Не удалось загрузить данные для автозаполнения - " + jsonErrorMesage.getString("code"));
                    }

                } else if (err == 1) {
                    //Все в порядке, загрузим данные
                    JSONArray jsonArray = jsonRootObject1.getJSONArray("strArray");

                    // Rows are added as they are parsed, so if row 3 of 5 lacks "iStr", the
                    // JSONException stops the loop and rows 1 and 2 are still returned and shown.
                    for(int i = 0; i< jsonArray.length();i++) {
                        JSONObject jsonRow = jsonArray.getJSONObject(i);
                        String newStr = jsonRow.getString("iStr");
                        strArray.add(newStr);
                    }

                }
            } catch (JSONException e) {
                if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
                    Log.d(context.getString(R.string.MyLog), "JSONException");
                }
            }
        }

        return  strArray;
    }


    @Override
    protected void onPostExecute(List<String> stringList) {

        // An empty list keeps the existing adapter and opens no dropdown; a non-empty list
        // replaces the adapter and opens the dropdown at once.
        if(context!=null)
            if(stringList!=null && stringList.size()>0){
                ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1,stringList);
                autoCompleteTextView.setAdapter(adapter);
                autoCompleteTextView.showDropDown();
            }

    }
}
