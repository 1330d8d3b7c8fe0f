/*
 * Shows a screen with a green toolbar, a navigation drawer built by ToolMenu, a date and time
 * picker bound to tv_datetime, and a category spinner. The date menu action opens the picker
 * through setTime and setDate, while the save action and spinner selections are accepted with no
 * further effect.
 */
package com.obvenia.ostrovki.stoimost_avto;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

public class Dohod extends AppCompatActivity {

    private static final String KEY_TITLE = "title";

    private static final String FRAGMENT_DOHODJ_ARENDA = "arenda";
    private static final String FRAGMENT_DOHODJ_KURER = "kurer";
    private static final String FRAGMENT_DOHODJ_GRUZ = "gruz";
    private static final String FRAGMENT_DOHODJ_LITCHVODITEL = "litchvoditel";
    private static final String FRAGMENT_DOHODJ_TAXI = "taxi";
    private static final String FRAGMENT_DOHODJ_JOBS = "jobs";
    private static final String FRAGMENT_DOHODJ_REKLAMA = "reklama";
    private static final String FRAGMENT_DOHODJ_OTHER = "other";

    Toolbar toolbar = null;

    /**
     * Both timeouts are 300000 ms, five minutes each.
     */
    private static final int CONNECT_TIMEOUT = 300000;
    private static final int READ_TIMEOUT = 300000;

    ToolDataSet myDate;

    ToolMenu myMenu;

    private static final String DB_DOH_CATEGORY = "";

    TextView tv_datetime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.dohod);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setBackgroundColor(0xFF4CAF50);

        // ToolMenu gets the toolbar and saved state; its result field is the drawer that
        // onBackPressed checks.
        myMenu = new ToolMenu(toolbar, savedInstanceState, this);
        myMenu.onCreateMenu();

        //-------------Выбор даты--------------
        tv_datetime = (TextView) findViewById(R.id.tv_datetime);
        myDate = new ToolDataSet(this, tv_datetime);

        myDate.setInitialDateTime();

        Spinner mySpinner = (Spinner) findViewById(R.id.spinner_kat_dohod);
        // Both listener methods are empty, so choosing a category changes nothing on this screen.
        mySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }


    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only when result is null or already closed does the
        // activity handle back normally.
        if (myMenu.result != null && myMenu.result.isDrawerOpen()) {
            myMenu.result.closeDrawer();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_save, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //==================Кнопка список выбора "Дата"==================
        if (id == R.id.menu_date) {
            myDate.setTime();
            myDate.setDate();
            return true;
        } else if (id == R.id.menu_done) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
