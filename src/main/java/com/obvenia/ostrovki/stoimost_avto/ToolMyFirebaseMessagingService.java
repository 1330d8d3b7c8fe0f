/*
 * Reads five values from incoming Firebase data messages and passes them, with the application
 * context, to a new ToolFirebaseMyNotif.
 */
package com.obvenia.ostrovki.stoimost_avto;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class ToolMyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Messages without data are skipped. Otherwise iCategory, sCarName, sParam1, sParam2 and
        // iParam1 must all be present, or toString throws NullPointerException, and iCategory and
        // iParam1 must hold decimal integers, or parseInt throws NumberFormatException.
        if (remoteMessage.getData().size() > 0) {
            int iCategory = Integer.parseInt(remoteMessage.getData().get("iCategory").toString());
            String sCarName = remoteMessage.getData().get("sCarName").toString();
            String sParam1 = remoteMessage.getData().get("sParam1").toString();
            String sParam2 = remoteMessage.getData().get("sParam2").toString();
            int iParam1 = Integer.parseInt(remoteMessage.getData().get("iParam1").toString());

            Context applicationContext = getApplicationContext();

            new ToolFirebaseMyNotif(applicationContext, iCategory, sCarName, sParam1, sParam2, iParam1);

        }
        RemoteMessage.Notification notification = remoteMessage.getNotification();

    }
}
