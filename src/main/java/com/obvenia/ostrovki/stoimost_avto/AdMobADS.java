/*
 * Builds a banner AdView from a given context, size and ad unit ID, adds it to a LinearLayout or a
 * RelativeLayout and starts loading an ad. Each constructor stores the context, size, ID and its
 * one container, then calls setADS. setADS swaps in the test banner ID from resources unless the
 * ADMOB_PROD flag is true, picks the container by the "LL" or "RL" tag and sends a request. The
 * listener acts only on load failures, writing a message per error code when the LOG_VIEW flag is
 * on.
 */
package com.obvenia.ostrovki.stoimost_avto;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class AdMobADS extends AppCompatActivity {

    /**
     * Holds the caller's unit ID, but setADS overwrites it with the test banner ID whenever
     * ADMOB_PROD is false.
     */
    String adID = "";
    /**
     * Tag passed to setADS: "LL" selects ll_content, "RL" selects rl_content, and any other value
     * leaves the view unattached.
     */
    String typeLLRL = "";
    AdView adView;
    AdSize adSize;

    private Context context;

    private LinearLayout ll_content;
    private RelativeLayout rl_content;

    // Конструктор с параметром LinearLayout
    AdMobADS(Context context, LinearLayout ll_content, AdSize adSize, String adID,
             String typeLLRL) {
        // Only ll_content is set here, so the caller must pass "LL" for the view to land in this
        // container.
        this.context = context;
        this.adSize = adSize;
        this.adID = adID;
        this.ll_content = ll_content;

        setADS(typeLLRL);
    }

    // Конструктор с параметром RelativeLayout
    AdMobADS(Context context, RelativeLayout rl_content, AdSize adSize, String adID, String
            typeLLRL) {
        // Only rl_content is set here, so the caller must pass "RL" to match.
        this.context = context;
        this.adSize = adSize;
        this.adID = adID;
        this.rl_content = rl_content;

        setADS(typeLLRL);
    }

    public void setADS(String typeLLRL) {

        // Stored before the branch below, which reads the field rather than the parameter.
        this.typeLLRL = typeLLRL;

        // Определение Adview

        if (!context.getResources().getBoolean(R.bool.ADMOB_PROD)) {
            // Тестовый Adview
            adID = context.getString(R.string.ADMOB_TEST_BANNER_ID);
        }

        // Функциональный для вывода на экран
        adView = new AdView(context);
        // Size and unit ID are set before the request below is sent.
        adView.setAdSize(adSize);
        adView.setAdUnitId(adID);

        // Выбираем в какой контейнер добавить Adview
        if (this.typeLLRL.equals("LL")) {
            // The view is attached before loadAd, so the banner appears in this container once an
            // ad arrives.
            ll_content.addView(adView);
        } else if (this.typeLLRL.equals("RL")) {
            rl_content.addView(adView);
        }
        // A default request with no targeting options is built for each call.
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        adView.setAdListener(new AdListener() {

            public void onAdLoaded() {
                // Код, который будет вызван, если реклама
                // была успешно получена

            }

            // Each known AdRequest error code maps to its own log text; nothing is retried.
            public void onAdFailedToLoad(int errorCode) {
                // Код, который будет вызван, если запрос рекламного объявления
                // завершился неудачно (возможно, из-за проблемы подключения).
                // Объект errorCode - целое число, которое указывает
                // на причину ошибки.
                if (errorCode == AdRequest.ERROR_CODE_INTERNAL_ERROR) {
                    // Внутренняя ошибка;
                    if (context.getResources().getBoolean(R.bool.LOG_VIEW))
                        Log.d(context.getString(R.string.MyLog), "ADS: " +
                                "Что-то случилось внутри; например, с сервера объявлений был " +
                                "получен неверный ответ");
                } else if (errorCode == AdRequest.ERROR_CODE_INVALID_REQUEST) {
                    // Ошибка с запросом на рекламное объявление;
                    if (context.getResources().getBoolean(R.bool.LOG_VIEW))
                        Log.d(context.getString(R.string.MyLog), "ADS: " +
                                "Запрос объявления был недействительным; например, " +
                                "идентификатор рекламного блока был неправильным");
                } else if (errorCode == AdRequest.ERROR_CODE_NETWORK_ERROR) {
                    if (context.getResources().getBoolean(R.bool.LOG_VIEW))
                        Log.d(context.getString(R.string.MyLog), "ADS: " +
                                "Не удалось выполнить запрос объявления из-за подключения к " +
                                "сети");
                } else if (errorCode == AdRequest.ERROR_CODE_NO_FILL) {
                    if (context.getResources().getBoolean(R.bool.LOG_VIEW))
                        Log.d(context.getString(R.string.MyLog), "ADS: " +
                                "Запрос объявления был успешным, но объявление не было получено " +
                                "из-за отсутствия инвентаря объявлений");
                } else {
                    // Codes not matched above are logged as the raw number, for example "ADS:
                    // errorCode =7".
                    if (context.getResources().getBoolean(R.bool.LOG_VIEW))
                        Log.d(context.getString(R.string.MyLog), "ADS: " +
                                "errorCode =" + errorCode);
                }
            }

            public void onAdOpened() {
                // Переход с AdActivity
            }

            public void onAdLeftApplication() {
                // Переход на другое приложение (Google Play);
            }

            public void onAdClosed() {
                // Возврат к приложению

            }
        });
    }
}
