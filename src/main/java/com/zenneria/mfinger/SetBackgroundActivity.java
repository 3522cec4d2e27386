/*
 * Lets the user pick a lock screen background from nine built-in wallpapers or a cropped gallery
 * photo, with a preview in bg_image. Thumbnail clicks set selectedPosition to 0–8. A gallery pick
 * (request 0) goes through a crop activity (request 10) and sets selectedPosition to
 * wallpaperIds.length, which means a custom image. Pressing set stores the position under bgpos
 * and the resource id, or 0 for a custom image, in bgimage_pref, which LockActivity reads. For a
 * custom image it also stores the file path under bgimgpath.
 */
package com.zenneria.mfinger;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.img.crop.CropImageActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SetBackgroundActivity extends Activity implements View.OnClickListener {

	/**
	 * Index order matches the bg1 to bg9 thumbnails and selectedPosition; an index of length or
	 * more means a custom image.
	 */
	int[] wallpaperIds={R.drawable.wall1,R.drawable.wall2,R.drawable.wall3,R.drawable.wall4,R.drawable.wall5,R.drawable.wall6,R.drawable.wall7,R.drawable.wall8,R.drawable.wall9};
	ImageView backgroundImage,galleryView;
	ImageView wallOption1,wallOption2,wallOption3,wallOption4,wallOption5,wallOption6,wallOption7;
	ImageView wallOption8,wallOption9;
	Button setButton,cancelButton;
	int selectedPosition;
	/**
	 * Path of the chosen image, set only in onActivityResult and saved only when set is pressed
	 * with the custom selection.
	 */
	private String galleryImagePath;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_background);
		
		selectedPosition = PreferenceManager.getDefaultSharedPreferences(this).getInt("bgpos", 0);
		backgroundImage = (ImageView) findViewById(R.id.bg_image);
		// A stored position past the built-ins means a custom image, loaded from its saved path,
		// with the first wallpaper as fallback when no path is stored.
		if(selectedPosition >= wallpaperIds.length) {
			final String mPath = PreferenceManager.getDefaultSharedPreferences(this).getString("bgimgpath", "");
			if(!mPath.equals("")) {
				backgroundImage.setImageBitmap(BitmapFactory.decodeFile(mPath));
			} else {
				backgroundImage.setImageResource(wallpaperIds[0]);
			}
		}
		else {
			backgroundImage.setImageResource(wallpaperIds[selectedPosition]);
		}
		setButton = (Button) findViewById(R.id.set_bg);
		cancelButton = (Button) findViewById(R.id.bg_cancel);
		wallOption1 = (ImageView) findViewById(R.id.bg1);
		wallOption2 = (ImageView) findViewById(R.id.bg2);
		wallOption3 = (ImageView) findViewById(R.id.bg3);
		wallOption4 = (ImageView) findViewById(R.id.bg4);
		wallOption5 = (ImageView) findViewById(R.id.bg5);
		wallOption6 = (ImageView) findViewById(R.id.bg6);
		wallOption7 = (ImageView) findViewById(R.id.bg7);
		wallOption8 = (ImageView) findViewById(R.id.bg8);
		wallOption9 = (ImageView) findViewById(R.id.bg9);
		galleryView = (ImageView) findViewById(R.id.gallery);
		
		wallOption1.setOnClickListener(this);
		wallOption2.setOnClickListener(this);
		wallOption3.setOnClickListener(this);
		wallOption4.setOnClickListener(this);
		wallOption5.setOnClickListener(this);
		wallOption6.setOnClickListener(this);
		wallOption7.setOnClickListener(this);
		wallOption8.setOnClickListener(this);
		wallOption9.setOnClickListener(this);
		setButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		galleryView.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.gallery :
			try{
				Log.d("Main Activity", "Gallery");
                // Request code 0 lets onActivityResult tell this pick from a crop result (10); any
                // exception, such as having no gallery app, is swallowed.
                startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),0);
                Log.d("Main Activity", "Gallery Call Ended");
            }catch(Exception e){
            }
			break;
		case R.id.bg1:
			// Each thumbnail changes only the preview and selectedPosition; nothing is saved until
			// set is pressed.
			selectedPosition = 0;
			backgroundImage.setImageResource(R.drawable.wall1);
			break;
		case R.id.bg2:
			selectedPosition = 1;
			backgroundImage.setImageResource(R.drawable.wall2);
			break;
		case R.id.bg3:
			selectedPosition = 2;
			backgroundImage.setImageResource(R.drawable.wall3);
			break;
		case R.id.bg4:
			selectedPosition = 3;
			backgroundImage.setImageResource(R.drawable.wall4);
			break;
		case R.id.bg5:
			selectedPosition = 4;
			backgroundImage.setImageResource(R.drawable.wall5);
			break;
		case R.id.bg6:
			selectedPosition = 5;
			backgroundImage.setImageResource(R.drawable.wall6);
			break;
		case R.id.bg7:
			selectedPosition = 6;
			backgroundImage.setImageResource(R.drawable.wall7);
			break;
		case R.id.bg8:
			selectedPosition = 7;
			backgroundImage.setImageResource(R.drawable.wall8);
			break;
		case R.id.bg9:
			selectedPosition = 8;
			backgroundImage.setImageResource(R.drawable.wall9);
			break;
		case R.id.set_bg:
			Intent sendIntent = new Intent();
            sendIntent.putExtra("bgchange",true);
            // The result carries bgchange=true for whichever activity started this one.
            setResult(RESULT_OK, sendIntent);
            finish();
            PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("bgpos",selectedPosition).commit();
            // Built-ins store their resource id; the custom selection stores 0, which LockActivity
            // treats as a signal to load the file at bgimgpath.
            getSharedPreferences("bgimage_pref", MODE_WORLD_READABLE).edit().putInt("bgimage", selectedPosition < wallpaperIds.length ? wallpaperIds[selectedPosition] : 0).commit();
            
            // Only the custom index (9 with nine wallpapers) also stores the image path.
            if(selectedPosition == wallpaperIds.length) {
            	PreferenceManager.getDefaultSharedPreferences(this).edit().putString("bgimgpath",galleryImagePath).commit();
            }
			break;
		case R.id.bg_cancel:
			finish();
		}
	}
	
	 @Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		  super.onActivityResult(requestCode, resultCode, intent);
		  Log.d("Main Activity", "On Activity Result");
		  if (intent != null) {
			   // With both codes 10, the data extra holds a file path, which is saved, decoded and
			   // previewed.
			   if (requestCode == 10 && resultCode == 10) {
			    Bundle extra = intent.getExtras();
			    if (extra != null) {
			      Log.d("path",extra.getString("data"));
			      galleryImagePath = extra.getString("data");
			      selectedPosition = wallpaperIds.length;
			      Bitmap photo = BitmapFactory.decodeFile(extra.getString("data"));
			      ByteArrayOutputStream stream = new ByteArrayOutputStream();
			      photo.compress(Bitmap.CompressFormat.JPEG, 75, stream);
			      backgroundImage.setImageBitmap(photo);
			      // Scaled to bg1's current on-screen size so the gallery thumbnail matches the
			      // built-in ones.
			      Bitmap resizedBitmap = Bitmap.createScaledBitmap(photo, wallOption1.getWidth(), wallOption1.getHeight(), true);
			      galleryView.setImageBitmap(resizedBitmap);
			    }
			   } else if (requestCode == 10) {
			    Bundle extra = intent.getExtras();
			    if (extra != null) {
			     Bitmap photo = extra.getParcelable("data");
			     ByteArrayOutputStream stream = new ByteArrayOutputStream();
			     photo.compress(Bitmap.CompressFormat.JPEG, 75, stream);
			     
			     backgroundImage.setImageBitmap(photo);
			     // the lock screen reads the background from a file
			     try {
			      // The timestamped name gives each crop its own file, which LockActivity can then
			      // load by path.
			      File file = new File(getFilesDir(), "crop_" + System.currentTimeMillis() + ".jpg");
			      try (FileOutputStream out = new FileOutputStream(file)) {
			       out.write(stream.toByteArray());
			      }
			      galleryImagePath = file.getPath();
			      // The selection becomes custom only after the file is written; on IOException
			      // the previous selection stays.
			      selectedPosition = wallpaperIds.length;
			     } catch (IOException e) {
			      e.printStackTrace();
			     }
			    }
			   } else {
			    Uri uri = null;

				try {
					// Only a successful gallery pick yields a Uri; a cancelled pick leaves it null
					// and just logs.
					if (requestCode == 0 && resultCode == RESULT_OK && intent != null) {
						Log.d("Main Activity", "Gallery");
						uri = intent.getData();
					}
					if (uri == null) {
						Log.d("Main Activity", "Back");
					} else {
						Log.d("Main Activity", "Out");
						// The MediaStore DATA column gives the picture's file path, which both
						// crop routes need.
						String[] filePathColumn = { MediaStore.Images.Media.DATA };
						Cursor cursor = getContentResolver().query(uri,
								filePathColumn, null, null, null);
						String picturePath;
						try {
						cursor.moveToFirst();
						int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
						picturePath = cursor.getString(columnIndex);
						Log.d("Main Activity", picturePath);
						} finally {
						// The cursor is closed even if reading the path throws.
						cursor.close();
						}
						
						  DisplayMetrics metrics = new DisplayMetrics();
						  this.getWindowManager().getDefaultDisplay()
						    .getMetrics(metrics);
						  
						  // Aspect and output both use the screen's pixel size so the crop fits
						  // the display; for example, 1080x1920 gives a 1080:1920 frame of
						  // 1080x1920 px.
						  int screenHeight = metrics.heightPixels;
						  int screenWidth = metrics.widthPixels;
						  try{
						  Intent i = new Intent("com.android.camera.action.CROP");
						  // Targets the camera app's crop activity directly; if it cannot be
						  // started, the catch falls back to the bundled CropImageActivity with
						  // the same extras plus the Uri and path.
						  i.setClassName("com.android.camera", "com.android.camera.CropImage");
						  i.setData(Uri.fromFile(new File(picturePath)));
						  i.putExtra("crop", "true");
						  i.putExtra("aspectX", screenWidth);
						  i.putExtra("aspectY", screenHeight);
						  i.putExtra("outputX", screenWidth);
						  i.putExtra("outputY", screenHeight);
						  i.putExtra("noFaceDetection", true);  // no face detection
						  i.putExtra("return-data", true);
						  startActivityForResult(i, 10);
						  }catch(Exception e){
							  e.printStackTrace();
							  // Both crop routes use request code 10, so the same branch above
							  // handles either result.
							  Intent intentCrop = new Intent(this, CropImageActivity.class);
						        // pass the image Uri and path
						        intentCrop.putExtra("uri",uri);
						        intentCrop.putExtra("image-path",picturePath);
						        intentCrop.putExtra("crop", "true");
								  intentCrop.putExtra("aspectX", screenWidth);
								  intentCrop.putExtra("aspectY", screenHeight);
								  intentCrop.putExtra("outputX", screenWidth);
								  intentCrop.putExtra("outputY", screenHeight);
								  intentCrop.putExtra("noFaceDetection", true);  // no face detection
						        // start the activity - we handle returning in onActivityResult
						        startActivityForResult(intentCrop, 10); 
						  }
						  
					}
			} catch (Exception e) {
				// Any failure while querying or launching is only logged, and the preview stays
				// unchanged.
				e.printStackTrace();
				Log.d("Main Activity", "Exception");
			}
			   }
		  }
	 }

}
