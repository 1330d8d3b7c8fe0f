/*
 * Full-screen screen that pages through three views in a ViewFlipper and then opens Statistic. On
 * creation it records in shared preferences that the screen has been seen. Each onLogin call
 * advances one page and moves the highlight among rl1, rl2 and rl3.
 */
package com.obvenia.ostrovki.stoimost_avto;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

public class WhatsNew extends AppCompatActivity {
    Intent intent;

    //смена страниц
    ViewFlipper flipper;
    Button but_ok;
    RelativeLayout rl1, rl2, rl3, rl_myrelat;

    //Сохранение в Настройки
    private SharedPreferences mSettings;
    SharedPreferences.Editor editor;

    Boolean goAlterDialog=false;

    //Количество страниц
    private int NEW_PAGES = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState)   {
        super.onCreate(savedInstanceState);

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        // requestWindowFeature must come before setContentView, otherwise Android throws, so the
        // window is configured first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

        //Отмечаем, что экран просмотрен
        mSettings = getSharedPreferences(getString(R.string.APP_PREFERENCES), Context.MODE_PRIVATE);
        editor = mSettings.edit();
        // This is written before the layout is shown, so the screen counts as seen even if the
        // user leaves at once.
        editor.putInt(getString(R.string.APP_PREFERENCES_HOME_WHATS_NEW),getResources().getInteger(R.integer.APP_PREFERENCES_ACTIVITY_SEE));
        editor.apply();

        setContentView(R.layout.whats_new);

        but_ok=findViewById(R.id.but_ok);

        rl1=findViewById(R.id.rl1);
        rl2=findViewById(R.id.rl2);
        rl3=findViewById(R.id.rl3);

        flipper=(ViewFlipper)findViewById(R.id.flipper);
    }

    public void onLogin(View view) {

        // NEW_PAGES counts the pages left. Starting from 2, the first tap shows page 2 and
        // highlights rl2. The second tap shows page 3, highlights rl3 and relabels the button. A
        // third tap takes the else branch.
        if(NEW_PAGES>0){
            flipper.showNext();
            NEW_PAGES--;

            if(NEW_PAGES==1){
                rl1.setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.zz_new_no));
                rl2.setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.zz_new_yes));
            }

            if(NEW_PAGES==0){
                but_ok.setText(getResources().getString(R.string.f_app_ok));

                rl2.setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.zz_new_no));
                rl3.setBackground(ContextCompat.getDrawable(getBaseContext(), R.drawable.zz_new_yes));
            }
        }else{
            intent = new Intent(this, Statistic.class);
            // NEW_TASK with CLEAR_TASK removes every activity of the current task, so pressing
            // back from Statistic does not return here.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }
}
