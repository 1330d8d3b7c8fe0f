// Stand-in for Google Play Billing's BillingClientStateListener, written for this app.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(int responseCode);

    void onBillingServiceDisconnected();
}
