// Stand-in for MPAndroidChart's Easing, written for this app.
package com.github.mikephil.charting.animation;

/** Only the easing names the app passes to animateY; the stand-in does not animate. */
public class Easing {
    public enum EasingOption { EaseOutQuad, EaseOutBack, EaseOutBounce }
}
