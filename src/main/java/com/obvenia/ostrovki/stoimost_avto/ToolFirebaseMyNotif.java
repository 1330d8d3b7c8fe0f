/*
 * Builds and posts one local notification per object, using a numeric type code and a few string
 * and int parameters. The constructor prepares a shared builder that opens Login when tapped, then
 * calls onSend at once. onSend maps the type code and int parameter to a ticker, title and text
 * taken from string resources, and makes an id from the current time. sendNotif finishes the
 * notification in big-text style and posts it through the NotificationManager.
 */
package com.obvenia.ostrovki.stoimost_avto;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.util.Calendar;

public class ToolFirebaseMyNotif extends Application {
    Context context;
    NotificationManager notificationManager;
    Notification notification;
    /**
     * Replaced on every send with an id made from the current time, so each post gets its own slot
     * rather than replacing the previous one.
     */
    int NOTIF_ID = 0;

    Resources res;
    Notification.Builder itembuilder;

    /**
     * Needs a Context whose resources and notification service are used from the start. Creating
     * the object posts the notification.
     */
    public ToolFirebaseMyNotif(Context context, int noticaton_id, String string_param_1, String string_param_2, String string_param_3, int int_param) {
        if(context.getResources().getBoolean(R.bool.LOG_VIEW)){Log.d("MyLogs", "SendMyMessageForUser");}

        this.context = context;

        Intent notificationIntent = new Intent(this.context, Login.class);
        // Tapping opens Login as a new task and clears the app's existing task.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // PendingIntent – при нажатии откроется
        PendingIntent contentIntent = PendingIntent.getActivity(this.context,0,notificationIntent, 0);
        // Обращаемся к сервису с уведомлениями
        notificationManager = (NotificationManager)
                this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        res = this.context.getResources();
        itembuilder = new Notification.Builder(this.context);

        // Shared settings: the notification opens Login, uses the small and large icons, and
        // disappears once tapped.
        itembuilder
                .setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.f_car_notify)
                .setLargeIcon(BitmapFactory.decodeResource(res, R.mipmap.launther_v3))
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_DEFAULT);

        // The string parameters are passed on in a different order. Inside onSend, string_param_1
        // is the constructor's second string, string_param_2 its third, and string_param_3 its
        // first.
        onSend(noticaton_id, string_param_2, string_param_3, string_param_1, int_param);
    }

    /**
     * When no branch matches a type code, ticker, title and text all stay empty, but the
     * notification is still posted.
     */
    void onSend(int noticaton_id, String string_param_1, String string_param_2, String string_param_3, int int_param) {

        String ticker = "";
        String details = "";
        String headers = "";
        String bigText = "";

        // For these codes the title is string_param_3 followed by the section name in parentheses,
        // and the text states what is due.
        if (noticaton_id == 901) {
            ticker = res.getString(R.string.f_plany);
            details = string_param_3 + " (" + res.getString(R.string.f_plany) + ")";
            headers = string_param_1 + ": " + res.getString(R.string.vjpolnen_prosroch);
        } else if (noticaton_id == 102) {
            ticker = res.getString(R.string.f_arenda);
            details = string_param_3 + " (" + res.getString(R.string.f_arenda) + ")";
            headers = "" + res.getString(R.string.arenda_full);
        } else if (noticaton_id == 105) {
            ticker = res.getString(R.string.f_reklama_na_auto);
            details = string_param_3 + " (" + res.getString(R.string.f_reklama_na_auto) + ")";
            headers = "" + res.getString(R.string.period_pr_full);
        } else if (noticaton_id == 203) {
            ticker = res.getString(R.string.f_shtrafj);
            details = string_param_3 + " (" + res.getString(R.string.f_shtrafj) + ")";
            // For code 203 the int parameter is printed as a number after the fine label.
            headers = res.getString(R.string.straf_no) + " " + int_param;
        } else if (noticaton_id == 204) {
            String shina_in = "";
            // 0 and 1 choose the tyre season. Any other value leaves an empty word at the end of
            // the text.
            if (int_param == 0) {
                shina_in = res.getString(R.string.f_letnee);
            } else if (int_param == 1) {
                shina_in = res.getString(R.string.f_zimnee);
            }
            ticker = res.getString(R.string.f_shinomantag);
            details = string_param_3 + " (" + res.getString(R.string.f_shinomantag) + ")";
            headers = res.getString(R.string.shinj_zabrat) + " " + shina_in;
        } else if (noticaton_id == 208) {
            String strahovka_in = "";
            // 1 and 2 pick a built-in insurance type, while 3 uses the name passed in
            // string_param_1.
            if (int_param == 1) {
                strahovka_in = res.getString(R.string.f_osago);
            } else if (int_param == 2) {
                strahovka_in = res.getString(R.string.f_casco);
            } else if (int_param == 3) {
                strahovka_in = string_param_1;
            }
            ticker = res.getString(R.string.f_strahovha);
            details = string_param_3 + " (" + res.getString(R.string.f_strahovha) + ")";
            headers = res.getString(R.string.str_prodl) + " " + strahovka_in;
        } else if (noticaton_id == 212) {
            ticker = res.getString(R.string.f_nalog);
            details = string_param_3 + " (" + res.getString(R.string.f_nalog) + ")";
            headers = res.getString(R.string.nalog_pora) + " " + string_param_1;
        } else if (noticaton_id == 205) {
            String to_in = "";
            if (int_param == 0) {
                to_in = res.getString(R.string.f_rb_eto);
            } else if (int_param == 1) {
                to_in = res.getString(R.string.f_rb_to);
            }
            ticker = res.getString(R.string.f_to);
            details = string_param_3 + " (" + res.getString(R.string.f_to) + ")";
            headers = res.getString(R.string.sroch_to) + " " + to_in;
        } else if (noticaton_id == 209) {
            ticker = res.getString(R.string.f_diagnostika);
            details = string_param_3 + " (" + res.getString(R.string.f_diagnostika) + ")";
            headers = "" + res.getString(R.string.diagnos_go);
        } else if (noticaton_id == 902) {
            String ras_ras_ac = "";
            if (int_param == 0) {
                ras_ras_ac = res.getString(R.string.ras_act_0);
            } else if (int_param == 1) {
                ras_ras_ac = res.getString(R.string.ras_act_1);
            } else if (int_param == 2) {
                ras_ras_ac = res.getString(R.string.ras_act_2);
            }
            ticker = res.getString(R.string.f_ras_rashodnik);
            details = string_param_3 + " (" + res.getString(R.string.f_ras_rashodnik) + ")";
            headers = "" + ras_ras_ac + " " + string_param_1;
        } else if (noticaton_id == 211) {
            ticker = res.getString(R.string.lising_credit);
            if (int_param == 0) {
                details = string_param_3 + " (" + res.getString(R.string.f_lising) + ")";
            } else if (int_param == 1) {
                details = string_param_3 + " (" + res.getString(R.string.f_credit) + ")";
            }
            headers = "" + res.getString(R.string.f_tipe_pay);
        }

        // A separate check for codes 800 and 1. These do not use the shared title pattern and set
        // the title and text directly.
        if (noticaton_id == 800) {
            ticker = res.getString(R.string.f_pr_reklamnaya_kompaniya);
            if (int_param == 0 || int_param == 1) {
                details = res.getString(R.string.rek_com_razblok);
                headers = "";
            } else if (int_param == 2) {
                details = res.getString(R.string.rek_com_zablok);
                headers = string_param_1;
            }
        } else if (noticaton_id == 1) {
            ticker = res.getString(R.string.reklam_objyav);

            if (int_param == 2) {
                details = string_param_1;
                headers = res.getString(R.string.reklam_objyav_activ_mes);
            } else if (int_param == 3) {
                details = string_param_1 + " - " + res.getString(R.string.ads_status_3);
                headers = string_param_2;
            } else if (int_param == 5) {
                details = string_param_1;
                headers = res.getString(R.string.ads_status_5);
            } else if (int_param == 6) {
                details = string_param_1 + " - " + res.getString(R.string.ads_status_6);
                headers = string_param_2;
            } else {
                // Other statuses for code 1 leave the title empty and set the text to bigText,
                // which is still empty here.
                headers = bigText;
            }
        }

        Calendar c = Calendar.getInstance();
        // Joins hour, minute, second and millisecond without padding, so 14:05:09.123 gives
        // "1459123", which is 1459123.
        NOTIF_ID = Integer.parseInt(""+ c.get(Calendar.HOUR_OF_DAY) + c.get(Calendar.MINUTE) + c.get(Calendar.SECOND) + c.get(Calendar.MILLISECOND));
        if(context.getResources().getBoolean(R.bool.LOG_VIEW)) {Log.d("MyLogs","NOTIF_ID = " + NOTIF_ID);}

        sendNotif(NOTIF_ID, ticker, details, headers);
    }

    /**
     * The type code is ignored here. The id passed in is the time-based NOTIF_ID.
     */
    void sendNotif(int noticaton_id, String ticker, String details, String headers) {
        itembuilder
                // + строка в статус баре
                .setTicker(ticker)
                // Дата в сообщении
                .setWhen(System.currentTimeMillis())
                // Заголовок сообщения
                .setContentTitle(details)
                // Текст сообщения
                .setContentText(headers);


        // The text line also becomes the expanded big text, so long messages can be read in full.
        notification = new Notification.BigTextStyle(itembuilder).bigText(headers)
                .build();

        // Adds the default vibration and sound on top of the builder settings.
        notification.defaults |= Notification.DEFAULT_VIBRATE|Notification.DEFAULT_SOUND;

        // Ставим флаг, чтобы уведомление пропало после нажатия
        notification.flags |= Notification.FLAG_AUTO_CANCEL|Notification.FLAG_SHOW_LIGHTS;

        // Отправляем
        notificationManager.notify(noticaton_id, notification);
    }
}
