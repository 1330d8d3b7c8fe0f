/*
 * Fetches a picture on a background thread, either from a file cache on external storage or by
 * downloading and then caching it. It shows the picture in an ImageView inside a RelativeLayout,
 * resized to the full display width at a 16:9 height and cropped to fill. Caching and downloading
 * go through ToolDownImage's static helpers.
 */
package com.obvenia.ostrovki.stoimost_avto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;

public class ToolDownImagePRRelative extends AsyncTask<String, Void, Bitmap>{

	private static final int CONNECT_TIMEOUT = 5 * 60 * 1000;
	private static final int READ_TIMEOUT = 5 * 60 * 1000;
	private static final String LOG_TAG = "MyLogs";

	ImageView bmImage;
	Display display;
	Context context;
	Context contextApp;
	Animation animationImage;

	public ToolDownImagePRRelative(ImageView bmImage, Context context, Display display) {
		this.bmImage = bmImage;
	
		animationImage = AnimationUtils.loadAnimation(context, R.anim.image_load); 
		
		this.context = context;
		this.display = display;

		contextApp = this.context.getApplicationContext();
	}

	protected Bitmap doInBackground(String... urls) {
		String urldisplay = urls[0];
		Bitmap bit = null;
		try{

			// A URL with no slash gives lastIndexOf -1, so the whole string becomes the file name.
			String fileImageName = urldisplay.substring(urldisplay.lastIndexOf("/") + 1);
			if(context.getResources().getBoolean(R.bool.LOG_VIEW))
				Log.d(LOG_TAG, "FILE NAME -> " + fileImageName);

			File fileImage = new File(Environment.getExternalStorageDirectory() + "/CarAccount/cache/" + fileImageName);
			
			// Existence alone decides; saveToCache deletes a file whose write failed, so a failed
			// save leaves nothing here.
			if(fileImage.exists()) {
				
				//Если файл существует в кэше для фото
				if(context.getResources().getBoolean(R.bool.LOG_VIEW))
					Log.d(LOG_TAG, "FILE -> есть в кэше");

				bit = BitmapFactory.decodeFile(fileImage.getPath());
				
			} else {
				
				//Если файла нет в кэше для фото
				if(context.getResources().getBoolean(R.bool.LOG_VIEW))
					Log.d(LOG_TAG, "FILE -> нет в кэше");

				bit = ToolDownImage.download(urldisplay);
				// Returning here keeps saveToCache from being called with a null bitmap; the null
				// still reaches onPostExecute.
				if (bit == null)
					return null;

				//Создадим файл
				// The cached copy is JPEG at quality 90 and is not the original bytes.
				ToolDownImage.saveToCache(bit, fileImage);
				
			}
		} catch (Exception e) {
			// A bad URL, a network error or unwritable storage is printed and swallowed, and the
			// task still returns bit.
			e.printStackTrace();
		}

		return bit;
	}

	protected void onPostExecute(Bitmap result) {

		//Создаем точку (x, y) и равняем с размерами экрана
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		
		//Записываем значение в высоту (height) пропорцию для 16 на 9
		int height = ((width * 9) /16);

		float scaleDens = context.getResources().getDisplayMetrics().density;
		// A display width of 720 gives height 720*9/16 = 405 pixels.
		int heightPx = (int) (height + 0.5f);

		if(context.getResources().getBoolean(R.bool.LOG_VIEW))
			Log.d(LOG_TAG, "--> Ширина экрана = " + width + "px | " +
				"Высота картинки = " + heightPx + "px | " +
				"scale = " + scaleDens);

		//Заменяем параметры RelativeLayout
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, heightPx);
		// RelativeLayout params suit a RelativeLayout parent and drop any earlier rules or margins
		// on the view.
		bmImage.setLayoutParams(layoutParams);
		bmImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

		bmImage.setImageBitmap(result);
		// The animation starts even when result is null.
		bmImage.startAnimation(animationImage);
	}
}
