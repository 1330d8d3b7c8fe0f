/*
 * Shows a coloured, long-duration Snackbar as soon as it is constructed. The three constructors do
 * the same work and differ only in the layout type passed as the anchor. backColor and textColor
 * are colour resource ids resolved through ContextCompat, not ARGB values.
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

public class ToolSnackbar {

    Snackbar snackbar;

    public ToolSnackbar(Context context, LinearLayout ll, String s, int backColor, int textColor) {
        // Snackbar.make searches up from the given view for a suitable parent, so any view inside
        // the screen works as the anchor.
        snackbar = Snackbar.make(ll, s, Snackbar.LENGTH_LONG);
        View sbView = snackbar.getView();
        sbView.setBackgroundColor(ContextCompat.getColor(context, backColor));
        // The message TextView is found by the design library's snackbar_text id so that its
        // colour can be changed.
        TextView textView = (TextView) sbView.findViewById(android.support.design.R.id.snackbar_text);
        textView.setTextColor(ContextCompat.getColor(context, textColor));
        snackbar.show();
    }

    public ToolSnackbar(Context context, RelativeLayout ll, String s, int backColor, int textColor) {
        snackbar = Snackbar.make(ll, s, Snackbar.LENGTH_LONG);
        View sbView = snackbar.getView();
        sbView.setBackgroundColor(ContextCompat.getColor(context, backColor));
        TextView textView = (TextView) sbView.findViewById(android.support.design.R.id.snackbar_text);
        textView.setTextColor(ContextCompat.getColor(context, textColor));
        snackbar.show();
    }

    public ToolSnackbar(Context context, CoordinatorLayout ll, String s, int backColor, int textColor) {
        snackbar = Snackbar.make(ll, s, Snackbar.LENGTH_LONG);
        View sbView = snackbar.getView();
        sbView.setBackgroundColor(ContextCompat.getColor(context, backColor));
        TextView textView = (TextView) sbView.findViewById(android.support.design.R.id.snackbar_text);
        textView.setTextColor(ContextCompat.getColor(context, textColor));
        snackbar.show();
    }
}
