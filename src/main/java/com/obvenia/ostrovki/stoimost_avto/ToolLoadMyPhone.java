/*
 * Loads a picture from a content Uri off the main thread and shows it in an ImageView sized to a
 * 16:9 box across the screen width. The Uri string passed to execute goes to doInBackground.
 * AsyncTask delivers the resulting bitmap to onPostExecute on the UI thread, which applies the
 * layout, the bitmap and the image_load animation.
 */
package com.obvenia.ostrovki.stoimost_avto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.IOException;

public class ToolLoadMyPhone extends AsyncTask<String, Void, Bitmap> {
    ImageView bmImage;
    Animation animationImage;
    Context context;
    Display display;
    private static final int CONNECT_TIMEOUT = 300000;
    private static final int READ_TIMEOUT = 300000;
    public ToolLoadMyPhone(ImageView bmImage, Context context, Display display) {
        this.bmImage = bmImage;
        this.animationImage = AnimationUtils.loadAnimation(context, R.anim.image_load);
        this.context = context;
        this.display = display;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        // Only the first argument is used, so execute must be given at least one Uri string.
        String urldisplay = urls[0];
       if (context.getResources().getBoolean(R.bool.LOG_VIEW)) Log.d("MyLogs", "urldisplay = "+(urldisplay));
        Bitmap bitmap = null;
        try {
            Uri selectedImage = Uri.parse(urldisplay);
            bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), selectedImage);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        Point screenDimensions = new Point();
        display.getSize(screenDimensions);
        // 16:9 image height for the screen width, rounded
        int imageHeight = screenDimensions.x*9/16;
        imageHeight = (int) (imageHeight + 0.5);

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float scale = displayMetrics.density;
        if (context.getResources().getBoolean(R.bool.LOG_VIEW)) Log.d("MyLogs", "--> Ширина экрана = "+screenDimensions.x+"px | "+"Высота картинки = "+imageHeight+"px | scale = "+scale);

        // With a 1080 px wide screen, 1080*9/16 = 607, so the view fills the width and is 607 px
        // tall; CENTER_CROP then fills that box and crops whatever overflows.
        LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, imageHeight);
        bmImage.setLayoutParams(parms);
        bmImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

        bmImage.setImageBitmap(result);
        bmImage.setVisibility(View.VISIBLE);
        bmImage.startAnimation(animationImage);

    }
}
