// Stand-in for AdMob's MobileAds, written for this app: ads are not shown, so initialising does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String appId) {
    }
}
