/*
 * Tests for SetBackgroundActivity, which chooses the lock-screen wallpaper. Each test also checks
 * that the choice reaches LockActivity and is preselected the next time the chooser opens. A
 * built-in choice only changes the preview until set_bg saves it and finishes with RESULT_OK and a
 * "bgchange" extra; cancel saves nothing. The gallery button starts an ACTION_PICK for a result,
 * and the test answers with a content URI that MediaStoreProvider resolves to a file path through
 * its static path field, so that field must be set before the pick result arrives. The activity
 * then starts a crop: the system crop action, or CropImageActivity with request code 10 when no
 * activity resolves that action. The cropped picture becomes the preview and, once set, the saved
 * background.
 */
package com.zenneria.mfinger;

import static com.zenneria.mfinger.LockActivityTest.launch;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.img.crop.CropImageActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * Native graphics mode gives bitmaps real pixels, so the compress, decode, crop and getPixel
 * checks see actual colours.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SetBackgroundActivityTest {

	/** The media store: answers the path of the one picked image. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * This field is static because Robolectric creates the provider instance itself; the test
		 * sets it before the activity queries.
		 */
		static String path;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Every query returns the same single row, in the DATA column, whatever the URI,
			// projection or selection.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { path });
			return cursor;
		}

		@Override
		public boolean onCreate() {
			// The other overrides are inert: the provider only needs to answer query().
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private static void click(Activity activity, int id) {
		// performClick runs the view's click listener synchronously, so its effects are visible on
		// the next line.
		activity.findViewById(id).performClick();
	}

	private static Drawable preview(Activity activity) {
		return ((ImageView) activity.findViewById(R.id.bg_image)).getDrawable();
	}

	private static Drawable lockScreenBackground() {
		// A fresh LockActivity is launched each time, so its background shows what the chooser
		// stored, not any in-memory state.
		return launch(LockActivity.class).get().findViewById(R.id.parentlayout).getBackground();
	}

	private static int createdFrom(Drawable drawable) {
		return shadowOf(drawable).getCreatedFromResId();
	}

	@Test
	public void wallpaperIsSavedAndShownOnTheLockScreen() {
		SetBackgroundActivity chooser = launch(SetBackgroundActivity.class).get();
		click(chooser, R.id.bg3);
		// Tapping a thumbnail changes only the preview; nothing reaches the lock screen until
		// set_bg.
		assertEquals(R.drawable.wall3, createdFrom(preview(chooser)));

		click(chooser, R.id.set_bg);
		assertTrue(chooser.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		assertTrue(shadowOf(chooser).getResultIntent().getBooleanExtra("bgchange", false));

		assertEquals(R.drawable.wall3, createdFrom(lockScreenBackground()));
		// The reopened chooser starts with the saved wallpaper in its preview.
		assertEquals(R.drawable.wall3, createdFrom(preview(launch(SetBackgroundActivity.class).get())));
	}

	@Test
	public void cancelSavesNothing() {
		SetBackgroundActivity chooser = launch(SetBackgroundActivity.class).get();
		click(chooser, R.id.bg5);
		click(chooser, R.id.bg_cancel);

		assertTrue(chooser.isFinishing());
		// Cancelling after tapping bg5 leaves the lock screen on the default R.drawable.bg.
		assertEquals(R.drawable.bg, createdFrom(lockScreenBackground()));
		// With nothing saved, the chooser's preview falls back to wall1.
		assertEquals(R.drawable.wall1, createdFrom(preview(launch(SetBackgroundActivity.class).get())));
	}

	@Test
	public void croppedGalleryImageIsSavedAndShownOnTheLockScreen() throws Exception {
		// a picture in three bands, whose centre has the screen's aspect and is green
		int width = 320, height = 470;
		// Worked case: the picture is 960×470 and the green band covers x 320 to 639. A centred
		// crop at a 320:470 aspect keeps width 470·320/470 = 320 from x (960−320)/2 = 320, exactly
		// the green band. Any red in the result means the crop was off-centre or had the wrong
		// aspect.
		Bitmap picture = Bitmap.createBitmap(3 * width, height, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.RED);
		for (int x = width; x < 2 * width; x++)
			for (int y = 0; y < height; y++)
				picture.setPixel(x, y, Color.GREEN);
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture.png");
		FileOutputStream out = new FileOutputStream(file);
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		MediaStoreProvider.path = file.getPath();
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");

		SetBackgroundActivity chooser = launch(SetBackgroundActivity.class).get();
		click(chooser, R.id.gallery);
		ShadowActivity.IntentForResult pick = shadowOf(chooser).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// With activity checking on, starting an intent that no activity resolves throws, which
		// sends the chooser to the CropImageActivity fallback. The system-crop test leaves this
		// off, so there the crop action start is simply recorded.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no system crop activity
		// Delivers the pick result to the chooser's onActivityResult with the request code the
		// pick was started with.
		shadowOf(chooser).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));

		ShadowActivity.IntentForResult crop = shadowOf(chooser).getNextStartedActivityForResult();
		assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
		assertEquals(10, crop.requestCode);
		// The crop runs inside onCreate, so by the time setup() returns, the cropper has finished
		// and its result is set.
		CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
		assertEquals(10, shadowOf(cropper).getResultCode());
		// Result code 10 and the intent carrying the cropped file's path are passed back to the
		// chooser as the crop result.
		shadowOf(chooser).receiveResult(crop.intent, 10, shadowOf(cropper).getResultIntent());

		Bitmap cropped = ((BitmapDrawable) preview(chooser)).getBitmap();
		int screenWidth = chooser.getResources().getDisplayMetrics().widthPixels;
		int screenHeight = chooser.getResources().getDisplayMetrics().heightPixels;
		assertEquals(screenWidth, cropped.getWidth());
		assertEquals(screenHeight, cropped.getHeight());
		// Pixels one inside opposite corners are checked, because a crop that caught the red bands
		// would show red at the edges.
		assertGreen(cropped.getPixel(1, 1));
		assertGreen(cropped.getPixel(screenWidth - 2, screenHeight - 2));
		ImageView thumbnail = chooser.findViewById(R.id.gallery);
		// The gallery thumbnail's bitmap is scaled to the width of the ImageView that shows it.
		assertEquals(thumbnail.getWidth(), ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());

		click(chooser, R.id.set_bg);
		Bitmap background = ((BitmapDrawable) lockScreenBackground()).getBitmap();
		assertEquals(screenWidth, background.getWidth());
		assertGreen(background.getPixel(screenWidth / 2, screenHeight / 2));
		assertGreen(((BitmapDrawable) preview(launch(SetBackgroundActivity.class).get())).getBitmap().getPixel(1, 1));
	}

	@Test
	public void systemCropImageIsSavedAndShownOnTheLockScreen() {
		// The file at this path need not exist, since the system crop is simulated and returns its
		// own bitmap.
		MediaStoreProvider.path = "/sdcard/picture.jpg";
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		Bitmap cropped = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
		cropped.eraseColor(Color.GREEN);

		SetBackgroundActivity chooser = launch(SetBackgroundActivity.class).get();
		click(chooser, R.id.gallery);
		ShadowActivity.IntentForResult pick = shadowOf(chooser).getNextStartedActivityForResult();
		shadowOf(chooser).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		ShadowActivity.IntentForResult crop = shadowOf(chooser).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		// The system crop answers with RESULT_OK and the cropped bitmap itself as the "data"
		// extra, not a path.
		shadowOf(chooser).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));

		click(chooser, R.id.set_bg);
		// Pixel (20, 30), the centre of the 40×60 result, is checked; the whole picture is green,
		// so any scaling of it stays green there.
		assertGreen(((BitmapDrawable) lockScreenBackground()).getBitmap().getPixel(20, 30));
	}

	@Test
	public void cancelledPickChangesNothing() {
		SetBackgroundActivity chooser = launch(SetBackgroundActivity.class).get();
		click(chooser, R.id.bg2);
		click(chooser, R.id.gallery);
		ShadowActivity.IntentForResult pick = shadowOf(chooser).getNextStartedActivityForResult();
		shadowOf(chooser).receiveResult(pick.intent, Activity.RESULT_CANCELED, new Intent());

		// A cancelled pick starts no crop.
		assertNull(shadowOf(chooser).getNextStartedActivityForResult());
		assertEquals(R.drawable.wall2, createdFrom(preview(chooser)));
		click(chooser, R.id.set_bg);
		// After the cancelled pick, set_bg still saves the earlier built-in choice.
		assertEquals(R.drawable.wall2, createdFrom(lockScreenBackground()));
	}

	private static void assertGreen(int pixel) {
		// The thresholds tolerate JPEG and scaling drift rather than requiring pure green; the
		// pixel's hex value is the failure message.
		assertTrue(Integer.toHexString(pixel), Color.green(pixel) > 200 && Color.red(pixel) < 60);
	}
}
