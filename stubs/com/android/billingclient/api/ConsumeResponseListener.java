// Stand-in for Google Play Billing's ConsumeResponseListener, written for this app.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(int responseCode, String purchaseToken);
}
