/*
 * Checks internet reachability off the UI thread and reports the outcome in a dialog.
 * doInBackground tries a TCP connection to a public DNS server and returns whether it succeeded.
 * onPostExecute then runs on the UI thread, logs the result if enabled, and shows either a success
 * or an error dialog. Any arguments passed to execute are ignored by the check.
 */
package com.obvenia.ostrovki.stoimost_avto;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class ToolConnection extends AsyncTask<String, Void, Boolean> {
    private static final int CONNECT_TIMEOUT = 300000;
    private static final int READ_TIMEOUT = 300000;
    Class targetClass = null;
    Context context = null;
    String url = null;
    Void voidValue = null;

    /**
     * The context is kept for resources and for building the dialog, so it must be one that can
     * show a dialog, such as an Activity.
     */
    public ToolConnection(Context context, Class<? extends AsyncTask> targetClass, String url){
        this.targetClass = targetClass;
        this.context = context;
        this.url = url;
    }

    // Checks reachability by opening a TCP connection to a public DNS server.
    @Override
    protected Boolean doInBackground(String... params) {
        try {
            Socket sock = new Socket();
            SocketAddress sockaddr = new InetSocketAddress("8.8.8.8", 53);
            // Waits at most 5500 ms. A timeout throws SocketTimeoutException, which is an
            // IOException, so it returns false like any other connect failure.
            sock.connect(sockaddr, 5500);
            sock.close();
            return true;
        } catch (IOException e) { return false; }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Logging happens only when the LOG_VIEW boolean resource is true.
        if (context.getResources().getBoolean(R.bool.LOG_VIEW))
            Log.d("MyLogs", "------------ isOnline - " +result+ " -----------");

        // result is never null because doInBackground returns only true or false, so unboxing it
        // is safe here.
        if (result) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Успешно")
                        .setMessage("Интернет грузит")
                        .setPositiveButton(context.getString(R.string.f_app_ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // cancel closes the dialog; both dialogs only inform and
                                        // take no further action.
                                        dialog.cancel();
                                    }
                                });
                builder.create().show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // The error dialog's title and text come from string resources, while the success
            // dialog uses literal text.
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
}
