/*
 * Loads a picture for an ImageView off the main thread and shows it as a full-width 16:9 banner.
 * doInBackground looks for a cached file under CarAccount/cache on external storage, named by the
 * URL's last path segment. If that file is absent, it downloads the picture through
 * ToolDownImage.download and stores a copy with ToolDownImage.saveToCache. onPostExecute then runs
 * on the main thread, sizes the view from the display width and shows the bitmap with the
 * image_load animation.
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
import android.widget.LinearLayout;

import java.io.File;

public class ToolDownImagePR extends AsyncTask<String, Void, Bitmap> {

	private static final int CONNECT_TIMEOUT = 5 * 60 * 1000;
	private static final int READ_TIMEOUT = 5 * 60 * 1000;
	private static final String LOG_TAG = "MyLogs";

	ImageView bmImage;
	Display display;
	Context context;
	Animation animationImage;

	public ToolDownImagePR(ImageView bmImage, Context context, Display display) {
		this.bmImage = bmImage;

		animationImage = AnimationUtils.loadAnimation(context, R.anim.image_load);

		this.context = context;
		this.display = display;
	}

	protected Bitmap doInBackground(String... urls) {
		String urldisplay = urls[0];
		Bitmap bit = null;
		try{

			// For "a/b/car.jpg" this gives "car.jpg", so different URLs ending in the same name
			// share one cache file.
			String fileImageName = urldisplay.substring(urldisplay.lastIndexOf("/") + 1);
			if(context.getResources().getBoolean(R.bool.LOG_VIEW))
				Log.d(LOG_TAG, "FILE NAME -> " + fileImageName);

			File fileImage = new File(Environment.getExternalStorageDirectory() + "/CarAccount/cache/" + fileImageName);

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
				// A reply that can't be decoded skips caching and posts null, which clears the
				// image.
				if (bit == null)
					return null;

				//Создадим файл
				ToolDownImage.saveToCache(bit, fileImage);

			}

		} catch (Exception e) {
			// Any failure is only printed; if the download worked but the save failed, the bitmap
			// is still shown.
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
		// With a display 1080 pixels wide, height is 1080*9/16 = 607 after integer division, and
		// heightPx stays 607.
		int heightPx = (int) (height + 0.5f);

		if(context.getResources().getBoolean(R.bool.LOG_VIEW))
			Log.d(LOG_TAG, "--> Ширина экрана = " + width + "px | " +
					"Высота картинки = " + heightPx + "px | " +
					"scale = " + scaleDens);
		
		//Заменяем параметры LinearLayout
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, heightPx);
		// These params replace any earlier ones on the view, margins included, and are
		// LinearLayout params for a LinearLayout parent.
		bmImage.setLayoutParams(layoutParams);
		bmImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

		bmImage.setImageBitmap(result);
		bmImage.startAnimation(animationImage);
	}
}
