/*
 * Fetches one advertisement from the server in the background and shows it as a card inside the
 * supplied LinearLayout. The constructor reads the user id and language from shared preferences.
 * When prType is POKAZ it also inflates a hidden placeholder card and adds it at once; when prType
 * is 2 the card is inflated and appended only after data arrives. doInBackground posts the user
 * id, language and a parenthesised list of ids to exclude, then parses the JSON reply into the i*
 * fields, and onPostExecute hands them to onBuildItemPR when the returned id is positive. Clicks
 * on the card run one nested task that posts the ad id and open the ad link, while the bookmark
 * control runs a second nested task that adds or removes a bookmark; all three tasks share the
 * goAlterDialog and zakladkaAdd fields.
 */
package com.obvenia.ostrovki.stoimost_avto;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import java.util.List;
import java.util.Random;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The result type is the loaded ad id, and 0 means nothing is shown. The request URL comes from a
 * field rather than from the execute arguments, so whatever strings are passed to execute are not
 * read.
 */
public class ToolLoadPR extends AsyncTask<String, String, Integer> {

    private static final int PEREHOD             = 0;
    /**
     * prType equal to this value selects the placeholder-card mode; the other mode handled by
     * onBuildItemPR is the literal 2.
     */
    private static final int POKAZ               = 1;

    //Для загруки рекламных объявлений в режиме UNIVERSAL
    private String strUrlPrUniversalZakladka = ToolVars.SITE_URL + "/php/m/v3.0/pr_mystatistic_zakladka";
    private int zakladkaAdd = 0;    //1-добавить в закладки    0-удалить из закладок
    /**
     * Posted by MyZakladkaPerehodSee each time the user follows an ad, carrying only the ad id.
     */
    private String strUrlPrUniversalNakrutkaPerehodSee = ToolVars.SITE_URL + "/php/m/v3.0/pr_mystatistic_plus_perehod";
    /**
     * The endpoint doInBackground posts to when loading the ad.
     */
    private String strUrlPrUniversal = ToolVars.SITE_URL + "/php/m/v3.0/pr_mystatistic_universal";

    /**
     * Both timeouts are in milliseconds, so 300000 lets the connect phase and each blocking read
     * wait up to five minutes before the request falls into the catch path.
     */
    private static final int CONNECT_TIMEOUT    = 300000;
    private static final int READ_TIMEOUT       = 300000;

    private Context context;
    private LinearLayout ll_content;
    private SharedPreferences mSettings;
    private int myID = 0;
    private int iZak = 0;
    private Display display;
    private Random random;
    private int prType = 0;
    private String myLang = "EN";
    /**
     * Written on background threads by all three tasks. It is set true when no connection is
     * reported, and MyZakladkaAddDel also sets it after a request exception; the nested tasks show
     * ToolNotDialog in onPostExecute when it is true.
     */
    private Boolean goAlterDialog = false;

    /**
     * The exclusion list posted as "noload". It always has the form "(id,id,...)", and it is "(0)"
     * when there is nothing to exclude.
     */
    private String noPrLoaded = "(0)";
    /**
     * Filled only by the five-argument constructor; the four-argument path leaves it null.
     */
    private List<Integer> noLoad;
    private Boolean listPrNo = false;

    /**
     * In POKAZ mode this is the card inflated by the constructor. In mode 2 it stays null until
     * onBuildItemPR inflates a fresh card into it.
     */
    View item = null;
    /**
     * Assigned only in POKAZ mode. It stays hidden until onBuildItemPR fills the card and makes it
     * visible.
     */
    RelativeLayout ll_click;

    /**
     * These fields are written by doInBackground and read on the UI thread by onPostExecute. iId
     * stays 0 unless the server returned an item, and that 0 is what stops a card from being
     * built.
     */
    private int iId = 0;
    private String iName = "";
    private String iDescription = "";
    private String iImgUrl = "";
    private String iPrUrl = "";
    private int iZakladka = 0;
    private int iZakladkaID = 0;
    private int iZakladkaColl = 0;



    /**
     * Views may only be changed on the UI thread, and the POKAZ branch adds a view, so this
     * constructor must be called there. The preferences file and its keys are resource strings,
     * with 0 and "EN" as the defaults.
     */
    ToolLoadPR(Context context, LinearLayout ll_content, Display display, int prType) {
        this.context = context;
        this.ll_content = ll_content;
        mSettings = this.context.getSharedPreferences(this.context.getString(R.string.APP_PREFERENCES), Context.MODE_PRIVATE);
        this.display = display;
        random = new Random();
        this.prType = prType;
        myID = mSettings.getInt(this.context.getString(R.string.APP_PREFERENCES_GLOBAL_ID), 0);
        myLang = mSettings.getString(this.context.getString(R.string.APP_PREFERENCES_USER_LANGUAGE), "EN");

        noPrLoaded = "(0)";


        // The placeholder is inflated without attaching and then added explicitly. This fixes the
        // card's position in ll_content when the task is created, not when the download finishes,
        // and hiding ll_click keeps it empty until then.
        if (this.prType == POKAZ) {
            item = LayoutInflater.from(this.context).inflate(R.layout.zakladka_pr_item, this.ll_content, false);
            ll_click = (RelativeLayout) item.findViewById(R.id.ll_click);
            ll_click.setVisibility(View.GONE);
            this.ll_content.addView(item);
        }

    }






    /**
     * Same as the other constructor, but the ids in list are sent so the server excludes ads
     * already shown.
     */
    ToolLoadPR(Context context, LinearLayout ll_content, Display display, int prType, List<Integer> list) {
        // Delegating first resets noPrLoaded to "(0)" and sets up the views; the exclusion string
        // is then rebuilt below. A null list makes addAll throw NullPointerException.
        this(context, ll_content, display, prType);

        this.noLoad = new ArrayList<>();
        noLoad.addAll(list);
        if( this.context.getResources().getBoolean(R.bool.LOG_VIEW) ) {
            Log.d(this.context.getString(R.string.MyLog), "noLoad = " + this.noLoad.size());
        }

        // For example, the list [5, 12, 7] builds ",5,12,7" in the loop. substring(1) drops the
        // leading comma, which gives "(5,12,7)". An empty list keeps "(0)" instead.
        if(this.noLoad.size() > 0) {
            noPrLoaded = "";
            for(int i = 0; i < this.noLoad.size(); i++) {
                noPrLoaded = noPrLoaded + "," + String.valueOf(this.noLoad.get(i));
            }
            noPrLoaded = "("+noPrLoaded.substring(1)+")";
        } else {
            noPrLoaded = "(0)";
        }

    }



    @Override
    protected Integer doInBackground(String... params) {
        String urlToConnect = strUrlPrUniversal;
        String resultToDisplay = "null";

        InputStream inputStream = null;
        HttpURLConnection urlConnection = null;

        ToolPortConnect connects = new ToolPortConnect();
        //Проверим наличие подключения к интернет.
        Boolean isOnline = connects.isOnline();
        // With no connection it returns at once without a request. iId is still 0 here because
        // this method is the only writer, so onPostExecute builds nothing.
        if(!isOnline)  {
            goAlterDialog = true;
            return iId;
        } else {
            goAlterDialog = false;
            try {

                    URL url = new URL(urlToConnect);
                    if( context.getResources().getBoolean(R.bool.LOG_VIEW) ) {
                        Log.d(context.getString(R.string.MyLog), "url = " + url);
                    }
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setReadTimeout(READ_TIMEOUT);
                    urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);
                    // The body is a form-encoded query string. download_ad carries the user id
                    // read again from preferences, mylanguage carries the cached language, and
                    // noload carries the exclusion string built by the constructor.
                    Uri.Builder builder = new Uri.Builder()
                            .appendQueryParameter("download_ad", "" + mSettings.getInt(context.getString(R.string.APP_PREFERENCES_GLOBAL_ID), 0))
                            .appendQueryParameter("mylanguage", myLang)
                            .appendQueryParameter("noload", noPrLoaded);
                    String query = builder.build().getEncodedQuery();
                    if( context.getResources().getBoolean(R.bool.LOG_VIEW) ) {
                        Log.d(context.getString(R.string.MyLog), "query = " + query);
                    }
                    // The body has to be fully written and the writer closed before getInputStream
                    // is called. Reading the response is what completes the request.
                    OutputStream os = urlConnection.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(query);
                    writer.flush();
                    writer.close();
                    os.close();
                    urlConnection.connect();

                    // HttpURLConnection throws here for HTTP error statuses. That lands in the
                    // catch below with inputStream still null, so the result stays "null".
                    inputStream = new BufferedInputStream(urlConnection.getInputStream());

            } catch (Exception e1) {
                    if( context.getResources().getBoolean(R.bool.LOG_VIEW) ) {
                        Log.d(context.getString(R.string.MyLog), "Exception");
                    }
            }

            if (inputStream != null) {
                    try {
                        // The entire body is read as UTF-8. The stream is closed in finally
                        // whether or not the read succeeds.
                        resultToDisplay = IOUtils.toString(inputStream, "UTF-8");
                    } catch (IOException e) {
                        if( context.getResources().getBoolean(R.bool.LOG_VIEW) ) {
                            Log.d(context.getString(R.string.MyLog), "IOException");
                        }
                        resultToDisplay = "null";
                    } finally {
                        IOUtils.closeQuietly(inputStream);
                    }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        if( context.getResources().getBoolean(R.bool.LOG_VIEW) ) {
            Log.d(context.getString(R.string.MyLog), "resultToDisplay = " + resultToDisplay);
        }






        // The comparison is with the string "null", so a server body that is literally "null" is
        // also treated as no response.
        if (!resultToDisplay.equals("null")) {

            try {
                    JSONObject dataJsonObj = new JSONObject(resultToDisplay);
                // The expected reply is an object whose "data" holds an integer "error". When that
                // is 0, "message" carries a code that is only logged; when it is 1, "item" carries
                // the ad. Any other value does nothing, and iId remains 0.
                int error = dataJsonObj.getJSONObject("data").getInt("error");

                if (error == 0) {      //что-то пошло не так
                    JSONObject secondObj = dataJsonObj.getJSONObject("message");
                    if( context.getResources().getBoolean(R.bool.LOG_VIEW) ) {
                        Log.d(context.getString(R.string.MyLog), "Не удалось загрузить рекламное объявление - " + secondObj.getString("code"));
                    }
                } else if (error == 1) {     //данные вернулись

                    JSONObject item = dataJsonObj.getJSONObject("item");

                    // Keys are read in this order, and a missing key throws JSONException. That
                    // leaves the fields assigned before it set, and iId already nonzero when the
                    // method returns.
                    iId = item.getInt("iId");
                    iName = item.getString("iName");
                    iDescription = item.getString("iDescription");
                    iImgUrl = item.getString("iImgUrl");
                    iPrUrl = item.getString("iPrUrl");
                    iZakladka = item.getInt("iZakladka");
                    iZakladkaID = item.getInt("iZakladkaID");
                    iZakladkaColl = item.getInt("iZakladkaColl");

                    // Records the shown id in the static noPrLoading list of the host screen. The
                    // match uses the exact runtime class, so a subclass or any other context
                    // records nothing.
                    if( context.getClass() == History.class) {
                        History.noPrLoading.add(iId);
                    } else if ( context.getClass() == Rashodniki.class) {
                        Rashodniki.noPrLoading.add(iId);
                    } else if ( context.getClass() == Plans.class) {
                        Plans.noPrLoading.add(iId);
                    }

                }
                } catch (JSONException e2) {
                if( context.getResources().getBoolean(R.bool.LOG_VIEW) ) {
                    Log.d(context.getString(R.string.MyLog), "JSONException");
                }


            }
        }
        return iId;
    }

    @Override
    protected void onPostExecute(Integer iID) {
        super.onPostExecute(iID);

        if (goAlterDialog) {

        }
        // iID is the value doInBackground returned, the same as the iId field. A card is built
        // only for a positive id, so offline, failed or error replies leave the layout unchanged.
        if(iID > 0) {
            onBuildItemPR(iId, iName, iDescription, iImgUrl, iPrUrl, iZakladka, iZakladkaID, iZakladkaColl);
        }
    }


    /**
     * The parameters shadow the fields with the same names. POKAZ fills the card the constructor
     * already added, while mode 2 inflates a different layout and appends it. Both modes store the
     * URL and ids as view tags so the click listeners can read them from the clicked view.
     */
    void onBuildItemPR(int iId, String iName, String iDescription, String iImgUrl, String iPrUrl, int iZakladka, int iZakladkaID, int iZakladkaColl) {

        if (prType == POKAZ) {
            //Для типа POKAZ заполняем уже добавленный элемент
            ImageView menuIcon = (ImageView) item.findViewById(R.id.iv_menu);
            ImageView prImage = (ImageView) item.findViewById(R.id.iv_item_pr);
            TextView name = (TextView) item.findViewById(R.id.tv_name);
            TextView prDescription = (TextView) item.findViewById(R.id.tv_pr_description);
            Button see = (Button) item.findViewById(R.id.bt_see);
            RelativeLayout rlPrImage = (RelativeLayout) item.findViewById(R.id.rl_pr_image);
            RelativeLayout rlZakladka = (RelativeLayout) item.findViewById(R.id.rl_zakladka);
            LinearLayout ll_info = (LinearLayout) item.findViewById(R.id.ll_info);
            menuIcon.setVisibility(View.GONE);
            name.setText(iName);
            prDescription.setText(iDescription);

            Point sizeP = new Point();
            display.getSize(sizeP);
            int koefW = 16; int koefH = 9;
            int widthP = sizeP.x;
            double mC3;
            // This sets a 16:9 image area from the screen width. For a width of 1080, 9*1080/16
            // uses integer division and gives 607, so mC3 is 607.0 and mC2 becomes (int) 607.5,
            // which is 607.
            mC3 = (koefH * widthP)/koefW;
            int mC2 = (int) (mC3 + 0.5);
            RelativeLayout.LayoutParams newLayoutParams;
            newLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, mC2);
            // setLayoutParams replaces any rules defined in XML, so BELOW ll_info has to be added
            // again to keep the image under the text block.
            newLayoutParams.addRule(RelativeLayout.BELOW, R.id.ll_info);
            rlPrImage.setLayoutParams(newLayoutParams);
            // The server sends a path relative to the SITE_URL_ADS resource string, and the two
            // are joined here to form the image address.
            new ToolDownImagePRRelative(prImage, context, display).execute(context.getString(R.string.SITE_URL_ADS)+iImgUrl);
            if( context.getResources().getBoolean(R.bool.LOG_VIEW) ) {
                Log.d("MyLog", "----->>>> " + context.getString(R.string.SITE_URL_ADS) + iImgUrl);
            }
            //Добавим на кнопку обработчики
            see.setTag(R.integer.f_menu_url, iPrUrl);
            // setTag with a key requires an application resource id, which the R.integer ids are.
            // The listener reads the id and URL back from the view it receives.
            see.setTag(R.integer.f_pr_zakladka_item, iId);
            see.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each click first starts a task that posts the ad id to the click-through
                    // endpoint and does not wait for the reply. It then opens the ad URL with
                    // ACTION_VIEW.
                    new MyZakladkaPerehodSee(Integer.parseInt(v.getTag(R.integer.f_pr_zakladka_item).toString()), 0).execute(strUrlPrUniversalNakrutkaPerehodSee);
                    Uri webaddress = Uri.parse(v.getTag(R.integer.f_menu_url).toString());
                    Intent gotoWeb = new Intent(Intent.ACTION_VIEW, webaddress);
                    context.startActivity(gotoWeb);
                }
            });


            //Добавим на весь блок с данными для перехода обработчики
            ll_click.setTag(R.integer.f_menu_url, iPrUrl);
            // The whole data block gets the same tags and the same handler, so clicking anywhere
            // on it behaves like the see button.
            ll_click.setTag(R.integer.f_pr_zakladka_item, iId);
            ll_click.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new MyZakladkaPerehodSee(Integer.parseInt(v.getTag(R.integer.f_pr_zakladka_item).toString()), 0).execute(strUrlPrUniversalNakrutkaPerehodSee);
                    Uri webaddress = Uri.parse(v.getTag(R.integer.f_menu_url).toString());
                    Intent gotoWeb = new Intent(Intent.ACTION_VIEW, webaddress);
                    context.startActivity(gotoWeb);
                }
            });
            // The bookmark control appears only when iZakladka is 1. Its f_pr_zakladka_on tag
            // holds the existing bookmark id, or 0 when there is none, and f_pr_zakladka_item
            // always holds the ad id.
            if (iZakladka == 1) {
                //Переключатель закладки
                rlZakladka.setVisibility(View.VISIBLE);
                if (iZakladkaID > 0) {
                    rlZakladka.setBackground(ContextCompat.getDrawable(context, R.drawable.zx__zakladka_on));
                    rlZakladka.setTag(R.integer.f_pr_zakladka_on, iZakladkaID);
                    rlZakladka.setTag(R.integer.f_pr_zakladka_item, iId);
                } else {
                    rlZakladka.setBackground(ContextCompat.getDrawable(context, R.drawable.zx__zakladka_off));
                    rlZakladka.setTag(R.integer.f_pr_zakladka_on, 0);
                    rlZakladka.setTag(R.integer.f_pr_zakladka_item, iId);
                }
                iZak = iZakladkaID;
                rlZakladka.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The control stays disabled until MyZakladkaAddDel.onPostExecute enables
                        // it again, which blocks repeat requests. With bookmark id 37 the task
                        // sends 37 and removes it; with 0 it sends the ad id and adds one.
                        // zakladkaAdd must be set before execute because doInBackground reads it.
                        v.setEnabled(false);
                        if (Integer.parseInt(v.getTag(R.integer.f_pr_zakladka_on).toString()) > 0) {
                            v.setTag(R.integer.f_pr_zakladka_go, v.getTag(R.integer.f_pr_zakladka_on));
                            zakladkaAdd = 0;
                        } else {
                            v.setTag(R.integer.f_pr_zakladka_go, v.getTag(R.integer.f_pr_zakladka_item));
                            zakladkaAdd = 1;
                        }
                        new MyZakladkaAddDel(v, Integer.parseInt(v.getTag(R.integer.f_pr_zakladka_go).toString()), myID).execute(strUrlPrUniversalZakladka);

                    }
                });

            } else {
                // Without bookmark support the control is hidden and gets no listener.
                rlZakladka.setVisibility(View.GONE);
            }



        } else if (prType == 2) {
            //Если загрузим данные на тип доюавляем сам item в макет-контейнер
            item = LayoutInflater.from(context).inflate(R.layout.zakladka_history_pr_item, ll_content, false);
            // This layout has no image, so nothing is downloaded here. The card is appended at the
            // end of the method rather than reserved in advance.
            LinearLayout llClick = (LinearLayout) item.findViewById(R.id.ll_click);
            ImageView menuIcon = (ImageView) item.findViewById(R.id.iv_menu);
            TextView name = (TextView) item.findViewById(R.id.tv_name);
            TextView prDescription = (TextView) item.findViewById(R.id.tv_pr_description);
            LinearLayout llZakladka = (LinearLayout) item.findViewById(R.id.ll_zakladka);
            ImageView ivZakladka = (ImageView) item.findViewById(R.id.iv_zaklad);
            TextView tvZakladka = (TextView) item.findViewById(R.id.tv_zaklad);

            menuIcon.setVisibility(View.GONE);
            name.setText(iName);
            prDescription.setText(iDescription);

            //Добавим на весь блок с данными для перехода обработчики
            llClick.setTag(R.integer.f_menu_url, iPrUrl);
            llClick.setTag(R.integer.f_pr_zakladka_item, iId);
            llClick.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new MyZakladkaPerehodSee(Integer.parseInt(v.getTag(R.integer.f_pr_zakladka_item).toString()), 0).execute(strUrlPrUniversalNakrutkaPerehodSee);
                    Uri webaddress = Uri.parse(v.getTag(R.integer.f_menu_url).toString());
                    Intent gotoWeb = new Intent(Intent.ACTION_VIEW, webaddress);
                    context.startActivity(gotoWeb);
                }
            });
            // This mode works like the POKAZ toggle but shows a star icon and a counter. The
            // counter text holds iZakladkaColl, and MyZakladkaAddDel later parses it as an integer
            // and changes it by one.
            if (iZakladka == 1) {
                //Переключатель закладки
                llZakladka.setClickable(true);
                if (iZakladkaID > 0) {
                    ivZakladka.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.f_star_active));
                    tvZakladka.setTextColor(ContextCompat.getColor(context, R.color.md_orange_500));
                    llZakladka.setTag(R.integer.f_pr_zakladka_on, iZakladkaID);
                    llZakladka.setTag(R.integer.f_pr_zakladka_item, iId);
                } else {
                    ivZakladka.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.f_star));
                    tvZakladka.setTextColor(ContextCompat.getColor(context, R.color.text_dark_secondary));
                    llZakladka.setTag(R.integer.f_pr_zakladka_on, 0);
                    llZakladka.setTag(R.integer.f_pr_zakladka_item, iId);
                }
                tvZakladka.setText("" + iZakladkaColl);

                iZak = iZakladkaID;

                // The same add-or-remove choice as in POKAZ mode. The tags are written on the
                // container, and the task later finds the star and counter inside it.
                llZakladka.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.setEnabled(false);
                        if (Integer.parseInt(v.getTag(R.integer.f_pr_zakladka_on).toString()) > 0) {
                            v.setTag(R.integer.f_pr_zakladka_go, v.getTag(R.integer.f_pr_zakladka_on));
                            zakladkaAdd = 0;
                        } else {
                            v.setTag(R.integer.f_pr_zakladka_go, v.getTag(R.integer.f_pr_zakladka_item));
                            zakladkaAdd = 1;
                        }
                        new MyZakladkaAddDel(v, Integer.parseInt(v.getTag(R.integer.f_pr_zakladka_go).toString()), myID).execute(strUrlPrUniversalZakladka);

                    }
                });

            } else {
                // When iZakladka is not 1, the control is made non-clickable and no listener is
                // attached.
                llZakladka.setClickable(false);
            }



        }
        // POKAZ only reveals the placeholder that was added earlier. Mode 2 appends the newly
        // inflated card to the end of ll_content.
        if (prType == POKAZ) {
            //Для типа POKAZ показываем уже добавленный элемент
            ll_click.setVisibility(View.VISIBLE);
        } else {
            //Если загрузим данные на тип доюавляем сам item в макет-контейнер
            ll_content.addView(item);
        }

    }



    /**
     * Posts one ad id to the click-through endpoint. The reply is only logged and nothing in the
     * UI changes.
     */
    private class MyZakladkaPerehodSee extends AsyncTask<String, String, String> {
        int id = 0;
        int type = 0;

        MyZakladkaPerehodSee(int id, int type) {
            this.id = id;
            this.type = type;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


        @Override
        protected String doInBackground(String... arg0) {
            String urlToConnect = arg0[0];
            String resultToDisplay = "null";

            InputStream inputStream = null;
            HttpURLConnection urlConnection = null;

            ToolPortConnect connects = new ToolPortConnect();
            //Проверим наличие подключения к интернет. Если нет то покажем пользователю диалоговое окно.
            Boolean isOnline = connects.isOnline();
            // When offline it skips the request and returns "null", and onPostExecute then shows
            // the connection dialog.
            if(!isOnline)  {
                goAlterDialog = true;
                return "null";
            } else {
                goAlterDialog = false;

                try {
                    URL url = new URL(urlToConnect);
                    if( context.getResources().getBoolean(R.bool.LOG_VIEW) ) {
                        Log.d(context.getString(R.string.MyLog), "url = " + url);
                    }
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setReadTimeout(READ_TIMEOUT);
                    urlConnection.setConnectTimeout(CONNECT_TIMEOUT);

                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);

                    // The body carries only the ad id, under the key id_item_or_like.
                    Uri.Builder builder = new Uri.Builder()
                            .appendQueryParameter("id_item_or_like", "" + id);
                    String query = builder.build().getEncodedQuery();

                    OutputStream os = urlConnection.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(query);
                    writer.flush();
                    writer.close();
                    os.close();

                    urlConnection.connect();

                    inputStream = new BufferedInputStream(urlConnection.getInputStream());

                } catch (Exception e1) {
                    if( context.getResources().getBoolean(R.bool.LOG_VIEW) ) {
                        Log.d(context.getString(R.string.MyLog), "Exception");
                    }
                }

                if (inputStream != null) {
                    try {
                        resultToDisplay = IOUtils.toString(inputStream, "UTF-8");
                    } catch (IOException e) {
                        if( context.getResources().getBoolean(R.bool.LOG_VIEW) ) {
                            Log.d(context.getString(R.string.MyLog), "IOException");
                        }
                        resultToDisplay = "null";
                    } finally {
                        IOUtils.closeQuietly(inputStream);
                    }
                }
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }


            }

            return resultToDisplay;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);


            if (goAlterDialog) {
                new ToolNotDialog().onDialogGo(context);
            }

            if( context.getResources().getBoolean(R.bool.LOG_VIEW) ) {
                Log.d(context.getString(R.string.MyLog), "resultToDisplay = " + result);
            }


            int error = 0;

            // error starts at 0, so the final log shows 0 for a missing or unparsable reply as
            // well as for a failure code.
            if (!result.equals("null")) {

                try {
                    JSONObject dataJsonObj = new JSONObject(result);
                    error = dataJsonObj.getJSONObject("data").getInt("error");

                    if (error == 0) {      //что-то пошло не так
                        JSONObject secondObj = dataJsonObj.getJSONObject("message");
                        if( context.getResources().getBoolean(R.bool.LOG_VIEW) ) {
                            Log.d(context.getString(R.string.MyLog), "Не удалось накрутить счетчик - " + secondObj.getString("code"));
                        }
                    } else if (error == 1) {     //данные вернулись
                        if( context.getResources().getBoolean(R.bool.LOG_VIEW) ) {
                            Log.d(context.getString(R.string.MyLog), "Счетчик накручен успешно");
                        }
                    }
                } catch (JSONException e2) {
                    if( context.getResources().getBoolean(R.bool.LOG_VIEW) ) {
                        Log.d(context.getString(R.string.MyLog), "JSONException");
                    }
                }
            }

            if( context.getResources().getBoolean(R.bool.LOG_VIEW) ) {
                Log.d(context.getString(R.string.MyLog), "otvet = " + error);
            }

        }

    }




    /**
     * Adds or removes a bookmark for the control v. id is the ad id when adding and the existing
     * bookmark id when removing, and the direction comes from the shared zakladkaAdd field.
     */
    private class MyZakladkaAddDel extends AsyncTask<String, String, String> {
        int id = 0;
        int myId = 0;
        View v;

        MyZakladkaAddDel(View view, int id, int myId) {
            this.v = view;
            this.id = id;
            this.myId = myId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


        @Override
        protected String doInBackground(String... arg0) {
            String urlToConnect = arg0[0];
            String resultToDisplay = "null";

            InputStream inputStream = null;
            HttpURLConnection urlConnection = null;

            ToolPortConnect connects = new ToolPortConnect();
            //Проверим наличие подключения к интернет. Если нет то покажем пользователю диалоговое окно.
            Boolean isOnline = connects.isOnline();
            if(!isOnline)  {
                goAlterDialog = true;
                return "null";
            } else {
                goAlterDialog = false;

                try {
                    URL url = new URL(urlToConnect);
                    if( context.getResources().getBoolean(R.bool.LOG_VIEW) ) {
                        Log.d(context.getString(R.string.MyLog), "url = " + url);
                    }
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setReadTimeout(READ_TIMEOUT);
                    urlConnection.setConnectTimeout(CONNECT_TIMEOUT);

                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);

                    // The body always carries myId and id_item_or_like. item_add is 0 to remove or
                    // 1 to add, as chosen by the click handler just before execute.
                    Uri.Builder builder = new Uri.Builder()
                            .appendQueryParameter("myId", "" + myId);

                    if (zakladkaAdd == 0) {
                        builder.appendQueryParameter("id_item_or_like", "" + id)
                            .appendQueryParameter("item_add", "0");
                    } else {
                        builder.appendQueryParameter("id_item_or_like", "" + id)
                                .appendQueryParameter("item_add", "1");
                    }
                    String query = builder.build().getEncodedQuery();

                    OutputStream os = urlConnection.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(query);
                    writer.flush();
                    writer.close();
                    os.close();

                    urlConnection.connect();

                    inputStream = new BufferedInputStream(urlConnection.getInputStream());

                } catch (Exception e1) {
                    // In this task a failed request also sets goAlterDialog, so the dialog appears
                    // for errors as well as for a missing connection.
                    goAlterDialog = true;
                    if( context.getResources().getBoolean(R.bool.LOG_VIEW) ) {
                        Log.d(context.getString(R.string.MyLog), "Exception");
                    }
                }

                if (inputStream != null) {
                    try {
                        resultToDisplay = IOUtils.toString(inputStream, "UTF-8");
                    } catch (IOException e) {
                        if( context.getResources().getBoolean(R.bool.LOG_VIEW) ) {
                            Log.d(context.getString(R.string.MyLog), "IOException");
                        }
                        resultToDisplay = "null";
                    } finally {
                        IOUtils.closeQuietly(inputStream);
                    }
                }
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }


            }

            return resultToDisplay;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (goAlterDialog) {
                new ToolNotDialog().onDialogGo(context);
            }

            if( context.getResources().getBoolean(R.bool.LOG_VIEW) ) {
                Log.d(context.getString(R.string.MyLog), "resultToDisplay = " + result);
            }

            int error = 0;

            // On a missing reply, error 0 or a parse failure the control keeps its old look and
            // tags. The code after this block still enables it again.
            if (!result.equals("null")) {

                try {
                    JSONObject dataJsonObj = new JSONObject(result);
                    error = dataJsonObj.getJSONObject("data").getInt("error");

                    if (error == 0) {      //что-то пошло не так
                        JSONObject secondObj = dataJsonObj.getJSONObject("message");
                        if( context.getResources().getBoolean(R.bool.LOG_VIEW) ) {
                            Log.d(context.getString(R.string.MyLog), "Не удалось загрузить рекламное объявление - " + secondObj.getString("code"));
                        }
                    } else if (error == 1) {     //данные вернулись



                        // On an add, the reply's message code is stored as the new bookmark id.
                        // For example, a code of 37 goes into the tag, so the next click sends 37
                        // with item_add 0 and removes that bookmark.
                        if (prType == POKAZ) {
                            if (zakladkaAdd == 0) {
                                v.setBackground(ContextCompat.getDrawable(context, R.drawable.zx__zakladka_off));
                                v.setTag(R.integer.f_pr_zakladka_on, 0);
                            } else {
                                JSONObject secondObj = dataJsonObj.getJSONObject("message");
                                int code = secondObj.getInt("code");
                                v.setTag(R.integer.f_pr_zakladka_on, code);
                                v.setBackground(ContextCompat.getDrawable(context, R.drawable.zx__zakladka_on));
                            }
                        } else if (prType == 2) {
                            // The star and counter are looked up inside the clicked container. The
                            // counter is parsed from its displayed text and moved by one, so "4"
                            // becomes "5" on an add and "3" on a removal.
                            TextView tvZ = (TextView) v.findViewById(R.id.tv_zaklad);
                            ImageView ivZ = (ImageView) v.findViewById(R.id.iv_zaklad);
                            if (zakladkaAdd == 0) {
                                v.setTag(R.integer.f_pr_zakladka_on, 0);
                                ivZ.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.f_star));
                                tvZ.setTextColor(ContextCompat.getColor(context, R.color.text_dark_secondary));
                                tvZ.setText("" + (Integer.parseInt(tvZ.getText().toString()) - 1));
                            } else {
                                JSONObject secondObj = dataJsonObj.getJSONObject("message");
                                int code = secondObj.getInt("code");
                                v.setTag(R.integer.f_pr_zakladka_on, code);
                                ivZ.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.f_star_active));
                                tvZ.setTextColor(ContextCompat.getColor(context, R.color.md_orange_500));
                                tvZ.setText("" + (Integer.parseInt(tvZ.getText().toString()) + 1));
                            }

                        }

                    }
                } catch (JSONException e2) {
                    if( context.getResources().getBoolean(R.bool.LOG_VIEW) ) {
                        Log.d(context.getString(R.string.MyLog), "JSONException");
                    }
                }
            }

            // This runs whatever the outcome, including offline and parse failures, so the control
            // is always usable again once the task finishes.
            v.setEnabled(true);

            if( context.getResources().getBoolean(R.bool.LOG_VIEW) ) {
                Log.d(context.getString(R.string.MyLog), "otvet = " + error);
            }

        }

    }

}
