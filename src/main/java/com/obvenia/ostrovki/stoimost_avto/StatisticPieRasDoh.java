/*
 * Fetches the expense and income totals for the chosen car, event and date range from the server,
 * then shows them as a card with a pie chart, rounded figures and a net-profit line inside a given
 * container. The constructor reads the settings and adds the card to the container straight away.
 * doInBackground posts those settings and parses the JSON reply into iRashod, iDohod and the pie
 * entries. onPostExecute runs on the UI thread and reads that shared state. It either fills the
 * card through onBuildStatistic or removes it when the total is not positive, and it always stops
 * the swipe-refresh spinner.
 */
package com.obvenia.ostrovki.stoimost_avto;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class StatisticPieRasDoh extends AsyncTask<String, String, Float> {

    private View item;
    private ImageView iv_filtr_on;
    private ProgressBar pb_load;
    /**
     * Endpoint that receives the form-encoded POST built in doInBackground.
     */
    private String strUrlPrUniversal = ToolVars.SITE_URL + "/php/m/ver-45/mystatistic_pie_ras_doh";
    private String myLang = "EN";
    private int myID = 0;
    private SharedPreferences.Editor editor;
    private SharedPreferences mSettings;
    private Context context;
    private LinearLayout ll_content;
    private CheckBox cb_chis_pribyl;
    private LinearLayout ll_body_ch;
    private TextView tv_name;
    private LinearLayout ll_body;
    private LinearLayout ll_body_filtr;
    /**
     * Set to true in doInBackground when there is no connection, and reset to false once a
     * connection is found.
     */
    private Boolean goAlterDialog = false;
    private RelativeLayout rl_item;
    /**
     * Tracks whether the card shows the settings panel (true) or a data body (false); flipped by
     * the filter icon listener.
     */
    private boolean filtr = false;
    private int myCarId = 0;
    /**
     * Expense and income totals parsed from the reply; they stay 0 when the request or parsing
     * fails.
     */
    private float iRashod = 0;
    private float iDohod = 0;
    private PieChart pieChart;
    private PieDataSet set;
    private PieData data;
    /**
     * Filled on the background thread and later read on the UI thread by onBuildStatistic when it
     * builds the PieDataSet.
     */
    private List<PieEntry> entries;
    private Legend l;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Period bounds in seconds, sent as the fdatefrom and fdateto parameters.
     */
    private int filtrDateFromInt = 0;
    private int filtrDateToInt = 0;
    /**
     * Both timeouts are in milliseconds and are passed to HttpURLConnection as they are.
     */
    private static final int READ_TIMEOUT = 300000; // 5 min
    private static final int CONNECT_TIMEOUT = 300000; // 5 min

    int idMyEvent = 0;


    /**
     * Reads the user, car, language, event and period settings, then inflates the card and
     * attaches it at once, so the card is already in the container while the request runs.
     */
    StatisticPieRasDoh(Context context, LinearLayout ll_content, SwipeRefreshLayout mSwipeRefreshLayout){
        this.context = context;
        this.ll_content = ll_content;

        mSettings = this.context.getSharedPreferences(this.context.getString(R.string.APP_PREFERENCES), Context.MODE_PRIVATE);
        editor = mSettings.edit();//редактор настроек
        myID = mSettings.getInt(this.context.getString(R.string.APP_PREFERENCES_GLOBAL_ID), 0);
        myCarId = mSettings.getInt(this.context.getString(R.string.APP_PREFERENCES_GLOBAL_ID_CAR), 0);
        myLang = mSettings.getString(this.context.getString(R.string.APP_PREFERENCES_USER_LANGUAGE), "EN");
        entries = new ArrayList<>();
        entries.clear(); // очищаем
        // Preferences store milliseconds; dividing by 1000 gives seconds that fit in an int, e.g.
        // the default 1262304000000 becomes 1262304000.
        filtrDateFromInt = (int) (mSettings.getLong(this.context.getString(R.string.FILTR_STATIS_PERIOD_FROM), 1262304000000L) / 1000); // период по умолчанию с начала 2010 года
        filtrDateToInt = (int) (mSettings.getLong(this.context.getString(R.string.FILTR_STATIS_PERIOD_TO), 1924991940000L) / 1000); // период по умолчанию до конца 2030 года
        this.mSwipeRefreshLayout = mSwipeRefreshLayout;
        idMyEvent = mSettings.getInt(this.context.getString(R.string.DEFAULT_EVENT_ID_STAT), 0);

        // Inflated with attachToRoot false so that the explicit addView below is the only place
        // the card is attached.
        item = LayoutInflater.from(this.context).inflate(R.layout.statistic_pie_ras_doh, this.ll_content, false);
        iv_filtr_on = (ImageView) item.findViewById(R.id.iv_filtr_on);
        // Kept disabled until onBuildStatistic enables it after the data has arrived.
        iv_filtr_on.setEnabled(false);

        this.ll_content.addView(item);

    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    /**
     * Returns iRashod + iDohod on success, and 0 when offline or on any network, read or JSON
     * failure; onPostExecute relies on that 0 to drop the card.
     */
    @Override
    protected Float doInBackground(String... par1) {

        float itogStat = 0;
        // Sentinel text; the reply is parsed only when this has been replaced by the server body.
        String resultToDisplay = "null";// строка с результатом работы php файла
        String strUrl = strUrlPrUniversal;

        // проверяем наличие интернета
        ToolPortConnect chkResoursePortal = new ToolPortConnect();
        Boolean ch = chkResoursePortal.isOnline();
        // Returning 0 here skips the request entirely.
        if (!ch) { // если подключения нет то выходим из метода
            goAlterDialog = true;
            return itogStat;
        }
        goAlterDialog = false;

        //параметры для POST запроса передебм так
        String param1 = "idMyEvent";
        String idMyEventStr = ""+idMyEvent;
        String param2 = "onStatisticCarId";
        String onStatisticCarIdString = ""+myCarId;
        String param3 = "fdatefrom";
        String fdatefromString = ""+filtrDateFromInt;
        String param4 = "fdateto";
        String fdatetoString = ""+filtrDateToInt;


        /**Пытаемся подключиться к серверу и получаем ответ*/
        // будем пытаться читать строку ответа от сервера и считать ее в result
        InputStream is = null;  // поток для чтения
        String result;
        HttpURLConnection insideConnect = null;

        try {
            URL urlType = new URL(strUrl);
            if (context.getResources().getBoolean(R.bool.LOG_VIEW)){  Log.d(context.getString(R.string.MyLog), "url = "+urlType);  }

            insideConnect = (HttpURLConnection) urlType.openConnection();
            insideConnect.setReadTimeout(READ_TIMEOUT /* milliseconds */);
            insideConnect.setConnectTimeout(CONNECT_TIMEOUT /* milliseconds */);
            insideConnect.setRequestMethod("POST");
            insideConnect.setDoInput(true);
            insideConnect.setDoOutput(true);

            // Builds the form body from the four settings, e.g.
            // idMyEvent=5&onStatisticCarId=12&fdatefrom=...&fdateto=....
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter(param1, idMyEventStr)
                    .appendQueryParameter(param2, onStatisticCarIdString)
                    .appendQueryParameter(param3, fdatefromString)
                    .appendQueryParameter(param4, fdatetoString);
            String query = builder.build().getEncodedQuery(); // закодированные параметры в адерсной строке
            if (context.getResources().getBoolean(R.bool.LOG_VIEW)){  Log.d(context.getString(R.string.MyLog), "query = "+query);  }

            // The body must be written and the stream closed before reading the response;
            // getOutputStream already opens the connection, so the later connect() call has no
            // further effect.
            OutputStream os = insideConnect.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(query);
            writer.flush();
            writer.close();
            os.close();

            insideConnect.connect();
            is = new BufferedInputStream(insideConnect.getInputStream());
        }
        catch(Exception e1) {
            if (context.getResources().getBoolean(R.bool.LOG_VIEW)){  Log.d(context.getString(R.string.MyLog), "Exception");  }
            is = null;
        }

        if (is != null) {
            try {
                // Reads the whole response body as one UTF-8 string.
                result = IOUtils.toString(is, "UTF-8"); // переводим ответ с сервера в строку чтобы начать парсить.
                is.close();
                resultToDisplay = result;
            } catch (IOException e) {
                if (context.getResources().getBoolean(R.bool.LOG_VIEW)){  Log.d(context.getString(R.string.MyLog), "IOException");  }
                resultToDisplay = "null";
            } finally {
                IOUtils.closeQuietly(is);
            }
        }
        if (insideConnect != null) {
            // Released whether or not the read succeeded.
            insideConnect.disconnect();
        }

        if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
            Log.d(context.getString(R.string.MyLog), "resultToDisplay = "+resultToDisplay);
        }

        if (!resultToDisplay.equals("null")) {
            JSONObject json = null;
            try {
                json = new JSONObject(resultToDisplay);
                // Only data.error equal to 1 leads to the totals; 0 just logs message.code, and
                // any other value falls through with itogStat still 0.
                int error = json.getJSONObject("data").getInt("error"); // проверяем статус
                if (error == 0) { // ошибка
                    JSONObject messageError = json.getJSONObject("message"); // создаем отдельный json с сообщением об ошибке
                    if (context.getResources().getBoolean(R.bool.LOG_VIEW)){  Log.d(context.getString(R.string.MyLog), "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0437\u0430\u0433\u0440\u0443\u0437\u0438\u0442\u044c \u0434\u0430\u043d\u043d\u044b\u0435 \u0434\u043b\u044f \u0434\u0438\u0430\u0433\u0440\u0430\u043c\u043c\u044b \u0434\u043e\u0445\u043e\u0434\u043e\u0432 - "+messageError.getString("code"));  }
                } else if (error == 1) { // все окей)
                    JSONObject messageData = json.getJSONObject("item"); // создаем отдельный json с данными

                    // Both fields must be present, or a JSONException skips the rest and the
                    // method returns 0.
                    iRashod = (float) messageData.getDouble("iRashod");
                    iDohod = (float) messageData.getDouble("iDohod");

                    // Only positive totals become slices, so a zero side gives a single-slice pie.
                    if (iRashod>0) {
                        entries.add(new PieEntry(iRashod, context.getString(R.string.f_rashody)));
                    }
                    if (iDohod>0) {
                        entries.add(new PieEntry(iDohod, context.getString(R.string.f_dohody)));
                    }
                    // Example: iRashod 30.5 and iDohod 100 return 130.5, which makes onPostExecute
                    // build the card.
                    itogStat = iRashod + iDohod;
                }

            } catch (JSONException e) {
                if (context.getResources().getBoolean(R.bool.LOG_VIEW)){  Log.d(context.getString(R.string.MyLog), "JSONException");  }
            }

        }
        return itogStat;
    }
    @Override
    protected void onPostExecute(Float itog) {
        super.onPostExecute(itog);

        // A total of 0 (no data, offline or an error) removes the card that the constructor added.
        if (itog>0) {
            onBuildStatistic(iRashod, iDohod);
        }else{ // если данных нет
            ll_content.removeView(item); // убираем item из общего окна
        }
        // Runs on both branches, so the refresh indicator never stays on.
        mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Called only from onPostExecute with the parsed totals. It binds the card's views, fills the
     * plain and net-profit bodies and the chart, and wires the checkbox and the filter icon.
     */
    void onBuildStatistic(float iRashod, float iDohod){


        rl_item = (RelativeLayout) item.findViewById(R.id.rl_item);
        ll_body = (LinearLayout) item.findViewById(R.id.ll_body);
        ll_body_filtr = (LinearLayout) item.findViewById(R.id.ll_body_filtr);
        tv_name = (TextView) item.findViewById(R.id.tv_name);
        pieChart = (PieChart) item.findViewById(R.id.chart);

        TextView tv_ras = (TextView) item.findViewById(R.id.tv_ras);
        TextView tv_doh = (TextView) item.findViewById(R.id.tv_doh);
        cb_chis_pribyl = (CheckBox) item.findViewById(R.id.cb_chis_pribyl);
        ll_body_ch = (LinearLayout) item.findViewById(R.id.ll_body_ch);
        TextView tv_ch = (TextView) item.findViewById(R.id.tv_ch);
        TextView tv_ras_ch = (TextView) item.findViewById(R.id.tv_ras_ch);
        TextView tv_doh_ch = (TextView) item.findViewById(R.id.tv_doh_ch);

        pb_load = (ProgressBar) item.findViewById(R.id.pb_load);
        // Data is ready, so the loading indicator is hidden and the filter icon becomes usable.
        pb_load.setVisibility(View.GONE);
        iv_filtr_on.setEnabled(true);

        // Registered before setChecked below, so that call writes the stored flag back unchanged;
        // later taps only persist the flag, and the visible body switches when the settings panel
        // is closed.
        cb_chis_pribyl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                editor.putBoolean(context.getString(R.string.STATISTIC_CHISTAYA_PRIBYL), b).apply();
            }
        });

        // The stored net-profit flag chooses which body is shown first; when the flag is absent it
        // defaults to the plain body.
        if (mSettings.getBoolean(context.getString(R.string.STATISTIC_CHISTAYA_PRIBYL), false)){
            cb_chis_pribyl.setChecked(true);
            ll_body.setVisibility(View.GONE);
            ll_body_ch.setVisibility(View.VISIBLE);
        }else{ // по умолчанию обычный вид, даже если не задали в настройках
            cb_chis_pribyl.setChecked(false);
            ll_body_ch.setVisibility(View.GONE);
            ll_body.setVisibility(View.VISIBLE);
        }

        // BigDecimal takes the exact binary value of the float and rounds it half-up to 2 places,
        // e.g. 30.5f becomes "30.50".
        BigDecimal bigDecimal = new BigDecimal(iRashod);
        tv_ras.setText(bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP)+""); // округляем до 2 знаков после запятой

        tv_ras_ch.setText(bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP)+""); // округляем до 2 знаков после запятой

        bigDecimal = new BigDecimal(iDohod);
        tv_doh.setText(bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP)+""); // округляем до 2 знаков после запятой
        tv_doh_ch.setText(bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP)+""); // округляем до 2 знаков после запятой
        // Net result is income minus expense, e.g. 100 - 30.5 = 69.5, shown as "+69.50" in green.
        bigDecimal = new BigDecimal(iDohod - iRashod);
        if ((iDohod-iRashod)>0){
            tv_ch.setText("+"+bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP));
            tv_ch.setTextColor(ContextCompat.getColor(context, R.color.md_green_200));
        }else if ((iDohod-iRashod)<0){
            tv_ch.setText(bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP)+"");
            tv_ch.setTextColor(ContextCompat.getColor(context, R.color.md_red_200));
        }else{
            // An exact zero is shown as "0" rather than "0.00", in a neutral color.
            tv_ch.setText("0");
            tv_ch.setTextColor(ContextCompat.getColor(context, R.color.text_dark_secondary));
        }



        // форматируем. отображаем проценты
        pieChart.setDrawEntryLabels(false);// будем ли в диаграмме отображать их название ?
        pieChart.getDescription().setEnabled(false);// отключаем нижинию надпись
        // Slice values would be turned into percentages, but drawing of values is switched off
        // further down.
        pieChart.setUsePercentValues(true);// отображаем проценты в диаграмме
        pieChart.setTouchEnabled(false);// запрещаем обводить диаграмму
        pieChart.setTransparentCircleRadius(0f);// убираем плотный кольцевой контур

        // Стиль диаграммы
        set = new PieDataSet(entries, " "); // название набора данных - пробел
        // Colors are applied to entries by position: expense red, income green (alone when there is no expense slice).
        set.setColors(iRashod > 0 ? new int[]{R.color.md_red_200, R.color.md_green_200} : new int[]{R.color.md_green_200}, context); // палитра сегментов
        data = new PieData(set); // данные заносим в схему

        // Прорисовка данных в диаграмме данных
        data.setValueTextSize(12f); // размер текста
        data.setDrawValues(false); // отображение процентов на диаграмме в блоке
        data.setValueTextColor(ContextCompat.getColor(context, R.color.text_dark_secondary)); // цвет текста

        pieChart.setData(data); // данные заносим

        pieChart.setRotationEnabled(false); // запрет вращения !

        // Расшифровка диаграммы
        l = pieChart.getLegend();
        l.setEnabled (false); // расшифровка под графиком ?

        // Forces a redraw with the new data.
        pieChart.invalidate();

        // Toggles between the settings panel and whichever data body the stored net-profit flag
        // selects.
        iv_filtr_on.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!filtr){
                    filtr = true;
                    tv_name.setText(""+context.getString(R.string.stat_taxi_set));
                    iv_filtr_on.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.f_z_settings_pink));
                    ll_body.setVisibility(View.GONE);
                    ll_body_ch.setVisibility(View.GONE);
                    ll_body_filtr.setVisibility(View.VISIBLE);
                }else{ // если в настроечном режиме закрываем
                    filtr = false;
                    tv_name.setText(""+context.getString(R.string.ras_doh));
                    iv_filtr_on.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.f_z_settings_dark));
                    ll_body_filtr.setVisibility(View.GONE);
                    // Reads the flag again from preferences, so a checkbox change made while the
                    // panel was open takes effect here.
                    if (mSettings.getBoolean(context.getString(R.string.STATISTIC_CHISTAYA_PRIBYL), false)){
                        ll_body_ch.setVisibility(View.VISIBLE);
                    }else{
                        ll_body.setVisibility(View.VISIBLE);
                    }
                }
            }
        });


    }


}
