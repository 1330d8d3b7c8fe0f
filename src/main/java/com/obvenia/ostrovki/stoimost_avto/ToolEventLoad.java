/*
 * Loads the signed-in user's event list from the server and uses it to fill an event spinner that
 * writes the chosen event id into an EditText. Either constructor reads the user id from shared
 * preferences and starts the background task at once. The task posts that id, parses the JSON
 * reply into five parallel lists that begin with a "no event" placeholder, and can pick the event
 * running right now. On the UI thread the spinner is then filled, shown and preselected. The inner
 * adapter draws each row from the outer arrays, so those arrays must be built before the adapter
 * is attached.
 */
package com.obvenia.ostrovki.stoimost_avto;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//тул для обновления списка событий
public class ToolEventLoad {

    /**
     * Opened in the constructor only to read the stored global user id.
     */
    private SharedPreferences mSettings;

    //ссылка для загрузки списка событий
    private static final String strUrlPrUniversal = ToolVars.SITE_URL + "/php/m/ver-45/event_list_to";

    /**
     * 300000 ms is five minutes, applied separately to connecting and to reading the reply.
     */
    private static final int CONNECT_TIMEOUT = 300000;
    private static final int READ_TIMEOUT = 300000;

    /**
     * Falls back to 0 when no id is stored, and 0 is then posted as is.
     */
    int idUser = 0;

    /**
     * Counts only the events that came from the server, not the placeholder. It is the task's
     * result and is set back to 0 on a JSON error, which makes onPostExecute do nothing.
     */
    int sResult = 0;

    /**
     * Id of the event to preselect. 0 means none is chosen yet, which lets the task auto-pick the
     * current event unless filtr is true.
     */
    int selectIdEvent = 0;
    Boolean filtr = false;

    EditText editIdEvent;
    ProgressBar pbLoader;
    LinearLayout llEventNotNull;
    Spinner spListName;

    Context context;

    /**
     * Parallel lists: the same index describes one event in each list, and index 0 always holds
     * the placeholder.
     */
    List<Integer> eventIdArr;
    List<String> eventNameArr;
    List<String> eventColorArr;
    List<Integer> eventDateFromArr;
    List<Integer> eventDateToArr;

    /**
     * Array copies of the lists, built only when sResult > 0. The spinner adapter and the
     * selection listener index them by spinner position.
     */
    Integer arrayId[];
    String arrayName[];
    Integer arrayDateFrom[];
    Integer arrayDateTo[];
    String arrayColor[];

    //события в позиции 0 нет

    public ToolEventLoad(Context c, EditText et, ProgressBar pb, LinearLayout ll, Spinner sp, int selectIdEvent) {
        // The Context must be non-null here, because preferences and strings are read from it
        // before loading starts.
        this.selectIdEvent = selectIdEvent;
        editIdEvent = et;
        pbLoader = pb;
        llEventNotNull = ll;
        spListName = sp;
        context = c;

        eventIdArr = new ArrayList<Integer>();
        eventNameArr = new ArrayList<String>();
        eventColorArr = new ArrayList<String>();
        eventDateFromArr = new ArrayList<Integer>();
        eventDateToArr = new ArrayList<Integer>();

        mSettings = context.getSharedPreferences(context.getString(R.string.APP_PREFERENCES), Context.MODE_PRIVATE);
        idUser = mSettings.getInt(context.getString(R.string.APP_PREFERENCES_GLOBAL_ID), 0);

        // Loading starts as soon as the object is built. The views passed in are changed later on
        // the UI thread.
        new MyEventLoad().execute();
    }

    //для фильтра
    public ToolEventLoad(Context c, EditText et, ProgressBar pb, LinearLayout ll, Spinner sp, int selectIdEvent, Boolean filtr) {
        // Same as the first constructor, but filtr = true turns off the auto-pick of the current
        // event, so only an explicitly passed id gets preselected.
        this.selectIdEvent = selectIdEvent;
        editIdEvent = et;
        pbLoader = pb;
        llEventNotNull = ll;
        spListName = sp;
        this.filtr = filtr;
        context = c;

        eventIdArr = new ArrayList<Integer>();
        eventNameArr = new ArrayList<String>();
        eventColorArr = new ArrayList<String>();
        eventDateFromArr = new ArrayList<Integer>();
        eventDateToArr = new ArrayList<Integer>();

        mSettings = context.getSharedPreferences(context.getString(R.string.APP_PREFERENCES), Context.MODE_PRIVATE);
        idUser = mSettings.getInt(context.getString(R.string.APP_PREFERENCES_GLOBAL_ID), 0);

        new MyEventLoad().execute();
    }

    //онлайн загрузка всех событий
    private class MyEventLoad extends AsyncTask<String, String, Integer> {

        /**
         * Per-task state: the response stream, and the reply text with "null" used as the "nothing
         * read" marker.
         */
        InputStream is = null;
        String strUrl = strUrlPrUniversal;
        String resultToDisplay = "null";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... params) {
            // When offline, nothing is requested and the result stays 0, so the views are left
            // untouched.
            if(new ToolPortConnect().isOnline()) {

                HttpURLConnection conn = null;
                try {

                    URL url = new URL(strUrl);
                    if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
                        Log.d(context.getString(R.string.MyLog), "url = " + url);
                    }


                    conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(CONNECT_TIMEOUT /* milliseconds */);
                    conn.setReadTimeout(READ_TIMEOUT /* milliseconds */);
                    // Sends a form-encoded POST body such as idUser=42 and then reads the reply.
                    conn.setRequestMethod("POST");
                    conn.setDoInput(true);
                    conn.setDoOutput(true);

                    String query = new Uri.Builder()
                            .appendQueryParameter("idUser", "" + idUser)
                            .build().getEncodedQuery();

                    if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
                        Log.d(context.getString(R.string.MyLog), "query = " + query);
                    }


                    // The body has to be written and the stream closed before getInputStream is
                    // called, or the request goes out without its parameter.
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
                    // Any failure while connecting or sending leaves is null, which skips reading
                    // and parsing below.
                    if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
                        Log.d(context.getString(R.string.MyLog), "Exception");
                    }

                    is = null;
                }

                if (is != null) {

                    try {
                        // Reads the whole reply as UTF-8. On an IOException the reply falls back
                        // to the "null" marker.
                        resultToDisplay = IOUtils.toString(is, "UTF-8");
                        is.close();
                    } catch (IOException e) {
                        if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
                            Log.d(context.getString(R.string.MyLog), "IOException");
                        }
                        resultToDisplay = "null";
                    } finally {
                        // Closes the stream also when toString failed before the explicit close.
                        IOUtils.closeQuietly(is);
                    }
                }
                if (conn != null) {
                    conn.disconnect();
                }

                if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
                    Log.d(context.getString(R.string.MyLog), "resultToDisplay = " + resultToDisplay);
                }

                // Parses only a reply that was actually read. A body that is literally "null" is
                // treated the same as no reply.
                if (!resultToDisplay.equals("null")) {
                    JSONObject jobj2;
                    JSONObject mess;
                    JSONObject dataObj;

                    try {
                        jobj2 = new JSONObject(resultToDisplay);

                        dataObj = jobj2.getJSONObject("data");
                        // Flag 0 only logs the message code and adds no events. Flag 1 carries the
                        // events in strArray. Any other value adds nothing, so the result stays 0.
                        int errorFlag = dataObj.getInt("error");

                        if (errorFlag == 0) {
                            mess = jobj2.getJSONObject("message");
                            if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
                                Log.d(context.getString(R.string.MyLog), "Не удалось загрузить данные для автозаполнения - " + mess.getString("code"));
                            }
                        } else if (errorFlag == 1) {
                            final JSONArray jsonArray = jobj2.getJSONArray("strArray");

                            //событие нет
                            eventIdArr.add(0);
                            // The placeholder takes index 0 with id 0 and a white colour, so
                            // spinner position 0 means "no event" and maps back to id 0.
                            eventNameArr.add(context.getString(R.string.event_not));
                            eventColorArr.add("ffffff");
                            eventDateFromArr.add(0);
                            eventDateToArr.add(0);

                            // Current time in whole seconds. Event bounds are compared in seconds
                            // too, which is why the adapter multiplies them by 1000.
                            long tsLong = Calendar.getInstance().getTimeInMillis() / 1000;
                            int ts = (int) tsLong;

                            // Set to 1 after the first match, so only the earliest-listed running
                            // event is picked.
                            int cherezDateFrom = 0;

                            for (int i = 0; i < jsonArray.length(); i++) {
                                final JSONObject strOb = jsonArray.getJSONObject(i);

                                int eventId = strOb.getInt("eventId");
                                String eventName = strOb.getString("eventName");
                                String eventColor = strOb.getString("eventColor");
                                int eventDateFrom = strOb.getInt("eventDateFrom");
                                int eventDateTo = strOb.getInt("eventDateTo");

                                eventIdArr.add(eventId);
                                eventNameArr.add(eventName);
                                eventColorArr.add(eventColor);
                                eventDateFromArr.add(eventDateFrom);
                                eventDateToArr.add(eventDateTo);

                                //если фильтр не true, то выбирается событие текущее, если оно есть (и то, что выбрано через спинер сохраняется)
                                //если фильтр true, то фильтр показывает либо выбранное пользователем событие, либо все события
                                //а если это событие то тул автоматикой не занимается
                                if (selectIdEvent == 0 && !filtr && cherezDateFrom == 0) {
                                    // The window is half-open [from, to). With ts = 1000 and
                                    // events (500,900), (800,1200), (900,1500), the first ends
                                    // before now and the second matches and is selected, so the
                                    // third is never checked.
                                    if (ts >= eventDateFrom) {
                                        if (ts < eventDateTo) {
                                            //тут проверяем есть ли событие

                                            selectIdEvent = eventId;
                                            cherezDateFrom = 1;
                                        }
                                    }
                                }
                                // Counts every server event, matched or not.
                                sResult++;

                            }

                            // With no server events the arrays stay null and the result is 0, so
                            // the spinner is never given an adapter.
                            if (sResult > 0) {
                                arrayId = eventIdArr.toArray(new Integer[eventIdArr.size()]);
                                arrayName = eventNameArr.toArray(new String[eventNameArr.size()]);
                                arrayDateFrom = eventDateFromArr.toArray(new Integer[eventDateFromArr.size()]);
                                arrayDateTo = eventDateToArr.toArray(new Integer[eventDateToArr.size()]);
                                arrayColor = eventColorArr.toArray(new String[eventColorArr.size()]);
                            }
                        }
                    } catch (JSONException e) {
                        if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
                            Log.d(context.getString(R.string.MyLog), "JSONException");
                        }
                        // The lists may already hold part of the events here, but a result of 0
                        // stops them from being shown.
                        sResult = 0;
                    }
                }
            }else{
                return sResult;
            }

            return sResult;
        }

        @Override
        protected void onPostExecute(Integer eventCount) {
            // Runs on the UI thread. The loader is hidden and the content shown only when at least
            // one server event arrived; otherwise the progress bar stays visible.
            super.onPostExecute(eventCount);

            //если контекст не нулл и sResult - 1
            if (context != null && eventCount > 0) {

                //выкл pbLoader и вкл llEventNotNull
                pbLoader.setVisibility(View.GONE);
                // Reveals the block that holds the spinner once there is something to show.
                llEventNotNull.setVisibility(View.VISIBLE);

                // The adapter's items include the placeholder, so spinner positions match indexes
                // in the id, date and colour arrays.
                spListName.setAdapter(new ToolEventLoad.SpinnerAdapter(context, R.layout.event_spinner, arrayName));

                //событие выбранно
                if (eventIdArr.indexOf(selectIdEvent) != -1) {
                    // Maps the event id to its list position. For example, ids [0, 17, 23] with
                    // selectIdEvent = 23 select position 2. An id of 0 selects the placeholder.
                    spListName.setSelection(eventIdArr.indexOf(selectIdEvent));
                } else {
                    //событие не выбранно
                    spListName.setSelection(0);
                }

                spListName.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Writes the id at the chosen position into the field. Choosing the
                        // placeholder writes "0".
                        editIdEvent.setText("" + arrayId[position]);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            }
        }
    }

    //Адаптер для спинера
    public class SpinnerAdapter extends ArrayAdapter<String> {

        // инициализируем поля
        private String[] objects;

        /**
         * Keeps its own reference to the name array, because getCustomView reads names from it by
         * position.
         */
        public SpinnerAdapter(Context context, int textViewResourceId,
                              String[] objects) {
            super(context, textViewResourceId, objects);
            this.objects = objects;
        }

        // отображение в выпадающем списке
        @Override
        public View getDropDownView(int position, View cnvtView, @NonNull ViewGroup prnt) {
            // The open list and the closed spinner use the same row layout.
            return getCustomView(position, cnvtView, prnt);
        }

        // отображение при выборе
        @Override
        @NonNull
        public View getView(int pos, View cnvtView, @NonNull ViewGroup prnt) {
            return getCustomView(pos, cnvtView, prnt);
        }

        // всегда создаёт новое представление из кастомного файла и заполняет поля
        private View getCustomView(int position, View cnvtView, ViewGroup prnt) {
            // Inflates against the parent without attaching it, so the spinner can add the row
            // itself.
            LayoutInflater inflater = LayoutInflater.from(prnt.getContext());
            View rowView = inflater.inflate(R.layout.event_spinner, prnt, false);

            TextView main_text = (TextView) rowView.findViewById(R.id.tv_name);
            TextView time_text = (TextView) rowView.findViewById(R.id.tv_time);
            RelativeLayout rlColor = (RelativeLayout) rowView.findViewById(R.id.rl_color);

            main_text.setText(objects[position]);
            // Position 0 is the placeholder. It has no dates or colour, so the time text is
            // removed and the colour circle is hidden while still keeping its space.
            if (position == 0) {
                //если событие нет
                time_text.setVisibility(View.GONE);
                rlColor.setVisibility(View.INVISIBLE);
            } else {
                //если событие выбранно
                time_text.setText(DateUtils.formatDateTime(context, (long)arrayDateFrom[position] * 1000, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR)
                        + " - " + DateUtils.formatDateTime(context, (long)arrayDateTo[position] * 1000, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));
                // Colours are stored as bare hex digits, so "#" is added before parsing, e.g.
                // "ff0000" becomes "#ff0000". The dates above are cast to long before multiplying
                // by 1000, because a seconds value times 1000 can exceed the int range.
                rlColor.setBackground(new ToolCirchleFormLegend(Color.parseColor("#" + arrayColor[position])));
            }

            return rowView;
        }
    }
}
