// Stand-in for Google Play Billing's Purchase, written for this app: made only when a test sets BillingClient.testPaid.
package com.android.billingclient.api;

/**
 * Takes its fields directly, unlike the library's Purchase, which parses them from JSON and a
 * signature.
 */
public class Purchase {
    private final String orderId;
    private final String purchaseToken;
    private final String sku;
    private final String packageName;
    private final long purchaseTime;

    Purchase(String orderId, String purchaseToken, String sku, String packageName, long purchaseTime) {
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
        this.sku = sku;
        this.packageName = packageName;
        this.purchaseTime = purchaseTime;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getSku() {
        return sku;
    }

    public String getPackageName() {
        return packageName;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }
}
