/*
 * Adds a statistics card whose header icon toggles it between a report body and a filter form. The
 * background step returns the fixed text "null" without any network access. onPostExecute logs
 * that text, then inflates the card, wires its two click handlers, and appends it to ll_content.
 * Each tap flips filtr and switches the title text and color, the icon, the header color, the
 * visibility of fab_go, and which of ll_body and ll_body_filtr is shown.
 */
package com.obvenia.ostrovki.stoimost_avto;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

//! ----------------------------------отображение расхода-----------------------------

public class StatisticPattern extends AsyncTask<String, String, String> {

    private int myID = 0;
    private Context context;
    private FloatingActionButton fab_go; //! кнопка фильтра
    private RelativeLayout rl_item; //! Все меню.
    private LinearLayout ll_body;          //! Основное тело отчета
    private LinearLayout ll_body_filtr;          //! Основываное тело фильтра
    private TextView tv_name;
    private LinearLayout ll_content;       //! Основной контейнер
    private ImageView iv_filtr_on;

    private String myLang = "EN";

    private Boolean goAlterDialog = false;

    /**
     * It starts false, so the first tap on iv_filtr_on turns the filter view on.
     */
    private boolean filtr = false;

    private SharedPreferences mSettings;

    private static final int CONNECT_TIMEOUT = 1000 * 300; //constant indicating connection timeout
    private static final int READ_TIMEOUT    = 1000 * 300; //constant indicating reading data timeout

    /**
     * Only reads settings; unlike the background step's result, the card itself is not added until
     * onPostExecute calls onBuildStatistic.
     */
    StatisticPattern(Context context, LinearLayout ll_content) {
        this.context = context;
        this.ll_content = ll_content;

        this.mSettings = this.context.getSharedPreferences(this.context.getString(R.string.APP_PREFERENCES), Context.MODE_PRIVATE);
        this.myID = mSettings.getInt(this.context.getString(R.string.APP_PREFERENCES_GLOBAL_ID), 0);
        this.myLang = mSettings.getString(this.context.getString(R.string.APP_PREFERENCES_USER_LANGUAGE), "EN");
    }

    /**
     * The arguments passed to execute are ignored, and the result is the constant "null".
     */
    @Override
    protected String doInBackground(String... strURl) {
        String resultToDisplay = "null";

        return resultToDisplay;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
            Log.d(context.getString(R.string.MyLog), "resultToDisplay = " + result);
        }


        // The card is built whatever the result string holds.
        onBuildStatistic();


        if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
            Log.d(context.getString(R.string.MyLog), "otvet = " + 0);
        }
    }


    /**
     * Each call inflates and appends a new card and points the view fields at that newest card.
     */
    void onBuildStatistic(){
        View item = null;

        item = LayoutInflater.from(this.context).inflate(R.layout.statistic_pattern, this.ll_content, false);

        // ссылки на элементы по ID
        iv_filtr_on = (ImageView) item.findViewById(R.id.iv_filtr_on);
        fab_go = (FloatingActionButton) item.findViewById(R.id.fab_go);
        rl_item = (RelativeLayout) item.findViewById(R.id.rl_item);
        ll_body = (LinearLayout) item.findViewById(R.id.ll_body);
        ll_body_filtr= (LinearLayout) item.findViewById(R.id.ll_body_filtr);
        tv_name = (TextView) item.findViewById(R.id.tv_name);

        // A tap on fab_go only writes a log entry when LOG_VIEW is on.
        fab_go.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (context.getResources().getBoolean(R.bool.LOG_VIEW)) {
                    Log.d("MyLogs", "фильтр в статистике");
                }
            }
        });

        //Нажатие на фильтр Расход ------------------------------------------------------------------------------
        iv_filtr_on.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The two branches set the same views to opposite states; a view added to one
                // branch needs its counterpart in the other, or toggling back would leave it in
                // the wrong state.
                if (filtr == false) { //! Включяем фильтр ----------------------------------------------------

                    filtr = true;
                    tv_name.setTextColor(ContextCompat.getColor(context, R.color.text_dark_primary));
                    tv_name.setText(""+context.getString(R.string.foltr_pro));
                    iv_filtr_on.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.f_filtr_pro_pink));
                    fab_go.setVisibility(View.VISIBLE);

                    rl_item.setBackgroundColor(ContextCompat.getColor(context, R.color.md_white_1000));
                    ll_body.setVisibility(View.GONE);
                    ll_body_filtr.setVisibility(View.VISIBLE);
                } else { //! Выключаем фильтр -----------------------------------------------------------------

                    filtr = false;
                    tv_name.setTextColor(ContextCompat.getColor(context, R.color.text_light_secondary));
                    tv_name.setText(""+context.getString(R.string.foltr_pro_name));
                    iv_filtr_on.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.f_filtr_pro_white));
                    fab_go.setVisibility(View.GONE);

                    rl_item.setBackgroundColor(ContextCompat.getColor(context, R.color.md_blue_500));
                    ll_body_filtr.setVisibility(View.GONE);
                    ll_body.setVisibility(View.VISIBLE);
                }
            }
        });

        // The card is appended only after both listeners are wired.
        this.ll_content.addView(item);

    }

}
