/*
 * Shows an alert with the no-connection title and message and one OK button that only dismisses
 * it, built on the context the caller passes.
 */
package com.obvenia.ostrovki.stoimost_avto;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

/**
 * The no-connection dialog.
 */
public class ToolNotDialog {

    /**
     * The context has to be one a dialog can be shown on, such as an activity.
     */
    public void onDialogGo(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.error_connect))
                .setMessage(context.getString(R.string.error_connect_text))
                .setPositiveButton(context.getString(R.string.f_app_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        builder.create().show();
    }
}
