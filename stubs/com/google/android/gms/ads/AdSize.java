// Stand-in for AdMob's AdSize, written for this app: the one banner size it names.
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}
