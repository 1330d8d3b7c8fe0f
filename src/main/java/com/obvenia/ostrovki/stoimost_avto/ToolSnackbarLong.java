/*
 * Works like the plain snackbar helper: the Snackbar is shown immediately on construction, with
 * colours from resource ids, but it stays on screen for five seconds. The three constructors are
 * identical except for the anchor layout type. The Snackbar is kept in a field, so callers can
 * reach it after it is shown.
 */
package com.obvenia.ostrovki.stoimost_avto;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ToolSnackbarLong {

    Snackbar snackbar;

    public ToolSnackbarLong(Context context, LinearLayout ll, String s, int backColor, int textColor) {

        // LENGTH_LONG is only a starting value here; setDuration below replaces it before show.
        snackbar = Snackbar.make(ll, s, Snackbar.LENGTH_LONG);
        View sbView = snackbar.getView();
        sbView.setBackgroundColor(ContextCompat.getColor(context, backColor));
        TextView textView = (TextView) sbView.findViewById(android.support.design.R.id.snackbar_text);
        textView.setTextColor(ContextCompat.getColor(context, textColor));
        // Custom duration in milliseconds: the bar stays for 5000 ms, five seconds, instead of the
        // LENGTH_LONG preset.
        snackbar.setDuration(5000);
        snackbar.show();
    }

    public ToolSnackbarLong(Context context, RelativeLayout ll, String s, int backColor, int textColor) {

        snackbar = Snackbar.make(ll, s, Snackbar.LENGTH_LONG);
        View sbView = snackbar.getView();
        sbView.setBackgroundColor(ContextCompat.getColor(context, backColor));
        TextView textView = (TextView) sbView.findViewById(android.support.design.R.id.snackbar_text);
        textView.setTextColor(ContextCompat.getColor(context, textColor));
        snackbar.setDuration(5000);
        snackbar.show();
    }

    public ToolSnackbarLong(Context context, CoordinatorLayout ll, String s, int backColor, int textColor) {

        snackbar = Snackbar.make(ll, s, Snackbar.LENGTH_LONG);
        View sbView = snackbar.getView();
        sbView.setBackgroundColor(ContextCompat.getColor(context, backColor));
        TextView textView = (TextView) sbView.findViewById(android.support.design.R.id.snackbar_text);
        textView.setTextColor(ContextCompat.getColor(context, textColor));
        snackbar.setDuration(5000);
        snackbar.show();
    }
}
