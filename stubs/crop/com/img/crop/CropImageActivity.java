/*
 * Stand-in for the crop activity of an image-cropping library that no registry
 * serves. SetBackgroundActivity starts it when the system has no crop activity.
 * It crops the image at "image-path", centred, to the aspect aspectX:aspectY,
 * scales it to outputX by outputY, writes it to a file of the app's and answers
 * result code 10 with that file's path under "data".
 */
package com.img.crop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CropImageActivity extends Activity {

	public static final int RESULT_CROPPED = 10;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		Bitmap source = BitmapFactory.decodeFile(intent.getStringExtra("image-path"));
		if (source == null) {
			finish();
			return;
		}
		int aspectX = intent.getIntExtra("aspectX", 1);
		int aspectY = intent.getIntExtra("aspectY", 1);
		int width = source.getWidth();
		int height = source.getHeight();
		if ((long) width * aspectY > (long) height * aspectX) {
			width = (int) ((long) height * aspectX / aspectY);
		} else {
			height = (int) ((long) width * aspectY / aspectX);
		}
		Bitmap cropped = Bitmap.createBitmap(source, (source.getWidth() - width) / 2,
				(source.getHeight() - height) / 2, width, height);
		Bitmap scaled = Bitmap.createScaledBitmap(cropped, intent.getIntExtra("outputX", width),
				intent.getIntExtra("outputY", height), true);
		File out = new File(getFilesDir(), "crop_" + System.currentTimeMillis() + ".jpg");
		try {
			FileOutputStream stream = new FileOutputStream(out);
			scaled.compress(Bitmap.CompressFormat.JPEG, 90, stream);
			stream.close();
		} catch (IOException e) {
			finish();
			return;
		}
		setResult(RESULT_CROPPED, new Intent().putExtra("data", out.getAbsolutePath()));
		finish();
	}
}
