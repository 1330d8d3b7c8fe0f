// Stand-in for AdMob's AdListener, written for this app: only the failure callback the stand-in AdView makes.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }
}
