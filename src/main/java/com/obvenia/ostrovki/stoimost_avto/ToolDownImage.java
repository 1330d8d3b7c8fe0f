package com.obvenia.ostrovki.stoimost_avto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Loads a bitmap by URL into an ImageView and keeps a JPEG copy in CarAccount/cache on external
 * storage.
 */
public class ToolDownImage extends AsyncTask<String, Void, Bitmap> {

    private static final int CONNECT_TIMEOUT = 5 * 60 * 1000;
    private static final int READ_TIMEOUT = 5 * 60 * 1000;

    ImageView bmImage;
    Animation animationImage;

    public ToolDownImage(ImageView bmImage, Context context) {
        this.bmImage = bmImage;

        animationImage = AnimationUtils.loadAnimation(context, R.anim.image_load);

    }

    /**
     * Writes bit to fileImage, creating its folder. A write that fails, or a null bitmap, leaves
     * no file behind, so a later load downloads again instead of decoding a broken copy.
     */
    static void saveToCache(Bitmap bit, File fileImage) throws IOException {
        new File(fileImage.getParent()).mkdirs();
        FileOutputStream out = new FileOutputStream(fileImage);
        boolean saved = false;
        try {
            // The download is re-encoded as JPEG at quality 90, so the cached file is not a
            // byte copy of the original.
            boolean compressed = bit.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            saved = compressed;
        } finally {
            out.close();
            if (!saved) fileImage.delete();
        }
    }

    /**
     * Downloads and decodes the picture at url, closing the stream either way. Null when the
     * reply can't be decoded.
     */
    static Bitmap download(String url) throws IOException {
        InputStream in = new URL(url).openStream();
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
    }

    protected Bitmap doInBackground(String... urls) {
        String urldisplay = urls[0];
        Bitmap bit = null;
        try{

            // The cache key is the text after the last slash, so URLs with the same file name
            // share one cached file.
            String fileImageName = urldisplay.substring(urldisplay.lastIndexOf("/") + 1);

            File fileImage = new File(Environment.getExternalStorageDirectory() + "/CarAccount/cache/" + fileImageName);

            // A cached file is decoded without any network access.
            if(fileImage.exists()) {
                //Если файл существует в кэше для фото
                bit = BitmapFactory.decodeFile(fileImage.getPath());
            } else {
                //Если файла нет в кэше для фото
                bit = download(urldisplay);

                //Создадим файл
                saveToCache(bit, fileImage);

            }
            } catch (Exception e) {
            // If decoding succeeded but saving failed, the decoded bitmap is still returned.
            e.printStackTrace();
        }
        return bit;
    }

    /**
     * This runs on the UI thread, and result is null if nothing could be decoded.
     */
    protected void onPostExecute(Bitmap result) {
        bmImage.setImageBitmap(result);
        bmImage.startAnimation(animationImage);
        bmImage.getDrawingCache();
    }
}
