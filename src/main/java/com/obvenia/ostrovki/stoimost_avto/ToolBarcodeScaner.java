/*
 * Full-screen activity that scans a barcode or QR code with the camera and passes the text back
 * through static fields. onCreate sets up the toolbar and adds a ZBarScannerView to ll_camera,
 * registering this activity as the handler for scan results. The camera runs only between onResume
 * and onPause. On the first decoded code, handleResult stores the contents in RashodnikAdd,
 * RasToplivo and UserRatingsComments and closes the activity, so callers read those fields once it
 * returns. Leaving through the Up button closes the activity without writing them.
 */
package com.obvenia.ostrovki.stoimost_avto;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.widget.FrameLayout;

import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

//Обертка для сканера ШтрихКода
public class ToolBarcodeScaner extends AppCompatActivity implements ZBarScannerView.ResultHandler {

    private static final int CONNECT_TIMEOUT = 300000; /*milliseconds*/
    private static final int READ_TIMEOUT = 300000; /*milliseconds*/


    private ZBarScannerView mScannerView;
    Context ctx;
    FrameLayout ll_camera;
    Toolbar toolbar;

    Boolean goAlterDialog = false;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.tool_barcode_scaner);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // setSupportActionBar has just installed the toolbar, so the action bar exists here;
        // enabling Up makes the home button reach onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setBackgroundColor(0xFF2196F3);


        ll_camera = (FrameLayout)findViewById(R.id.ll_camera);

        mScannerView = new ZBarScannerView(this);    // Programmatically initialize the scanner view

        ll_camera.addView(mScannerView);

        mScannerView.setResultHandler(this); 	// Register ourselves as a handler for scan results.


        // Lets the screen dim and lock while the scanner is open.
        mScannerView.setKeepScreenOn(false); //Сброс автомат блокировки
        mScannerView.setFlash(false); //Вспышка фонарика

        // The camera is started in onResume, each time the activity comes to the foreground. onPause stops it.
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getResources().getBoolean(R.bool.LOG_VIEW)) {
            Log.d(getString(R.string.MyLog), "::onResume");
        }
        // The camera is restarted on each return to the foreground because onPause releases it.
        mScannerView.startCamera();          	// Start camera on resume
    }

    @Override
    public void onPause() {
        super.onPause();

        if (getResources().getBoolean(R.bool.LOG_VIEW)) {
            Log.d(getString(R.string.MyLog), "::onPause");
        }

        mScannerView.stopCamera();           	// Stop camera on pause
    }

    @Override
    public void handleResult(Result rawResult) {

        if (getResources().getBoolean(R.bool.LOG_VIEW)) {
            Log.d(getString(R.string.MyLog), "::handleResult");
        }

        // The same text is written to all three fields regardless of which screen started the
        // scan, so whichever caller is waiting will find it.
        RashodnikAdd.SCANER_BARCODE_STR = rawResult.getContents();
        RasToplivo.SCANER_QR_STR = rawResult.getContents();

        UserRatingsComments.SCANER_BARCODE_STR = rawResult.getContents();

        finish();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (getResources().getBoolean(R.bool.LOG_VIEW)) {
            Log.d(getString(R.string.MyLog), "::onDestroy()");
        }

        mScannerView.stopCamera();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Up returns to the caller without a scan result; other items fall through to the default
        // handling.
        switch (item.getItemId()) {
            case android.R.id.home: {
                // действие по нажатию кнопки UP
                finish();// закрываем текущую активность
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
