/*
 * Handles Firebase instance-ID token refreshes by fetching the current registration token into a
 * local variable.
 */
package com.obvenia.ostrovki.stoimost_avto;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class ToolMyFirebaseInstanceIDService  extends FirebaseInstanceIdService {

  @Override
  public void onTokenRefresh() {
    String token = FirebaseInstanceId.getInstance().getToken();

  }

}
