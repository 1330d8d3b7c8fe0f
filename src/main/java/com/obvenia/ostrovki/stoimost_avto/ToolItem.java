/*
 * Wraps one prebuilt View so a list adapter can hand it out as a row.
 */
package com.obvenia.ostrovki.stoimost_avto;

import android.view.View;

public class ToolItem {
    View view;
    ToolItem(View view)
    {
        this.view = view;
    }
}
