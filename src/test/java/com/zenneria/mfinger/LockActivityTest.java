/*
 * Robolectric tests drive LockActivity as a lock screen. They check the window flags and keyguard
 * state at launch, the clock and date text, the drawn hint label, hold-to-unlock timing with
 * vibration, an early release, vibration turned off, and volume-down presses. Every test starts
 * the activity through launch(), then sends touches or key presses and moves the main looper's
 * clock forward with idle() so delayed callbacks run in test time. vibrated() reads back how long
 * the vibrator was last told to run. SetBackgroundActivityTest imports launch() too, so it serves
 * any activity class.
 */
package com.zenneria.mfinger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowSystem;

@RunWith(RobolectricTestRunner.class)
public class LockActivityTest {

	/** Starts the activity that the manifest's launcher entry names LockActivity. */
	static <T extends android.app.Activity> ActivityController<T> launch(Class<T> activity) {
		Application app = RuntimeEnvironment.getApplication();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// Only activities answering a MAIN/LAUNCHER intent in this package are searched. A class
		// with no launcher intent filter in the manifest therefore fails with the AssertionError
		// below instead of being built directly.
		for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
			if (info.activityInfo.name.equals(activity.getName())) {
				// Copies the launcher intent and makes it explicit, so the activity sees the same
				// action and category a real launch would give it.
				Intent intent = new Intent(main).setClassName(app, info.activityInfo.name);
				// setup() runs the activity through create, start, postCreate, resume and visible,
				// so views are laid out and sized before the test reads them.
				return Robolectric.buildActivity(activity, intent).setup();
			}
		}
		throw new AssertionError(activity.getName() + " has no launcher entry");
	}

	private static void idle(long millis) {
		// Advances the main looper's clock by millis and runs every task due in that span. For
		// example, idle(900) and then idle(200) fire anything posted for up to 1100 ms after the
		// touch.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static void touch(View view, int action) {
		long now = SystemClock.uptimeMillis();
		// The down time and event time are equal, and the point (10, 10) sits inside the view, so
		// its touch listener receives the event.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
	}

	private static long vibrated() {
		Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
		// This is the duration of the last vibrate call, and stays 0 when vibrate was never
		// called, which the tests that expect no vibration rely on.
		return shadowOf(vibrator).getMilliseconds();
	}

	@Test
	public void opensFromTheLauncher() {
		ActivityController<LockActivity> controller = launch(LockActivity.class);
		// Window focus is delivered after setup so that anything the activity does on gaining
		// focus has run before the checks.
		LockActivity activity = controller.windowFocusChanged(true).get();

		int flags = activity.getWindow().getAttributes().flags;
		assertTrue((flags & WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD) != 0);
		assertTrue((flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
		// A disabled shadow lock shows that disableKeyguard was called on the activity's static
		// keyguardLock.
		assertFalse(shadowOf(LockActivity.keyguardLock).isEnabled());
		assertTrue(activity.getWindow().hasFeature(android.view.Window.FEATURE_NO_TITLE));

		// The resource the drawable was loaded from. R.drawable.bg is what shows when no wallpaper
		// has been chosen.
		assertEquals(R.drawable.bg, shadowOf(activity.findViewById(R.id.parentlayout).getBackground()).getCreatedFromResId());
		// The expected text is built from Robolectric's clock with the same "h:mm aa" pattern,
		// giving text such as "2:05 PM".
		assertEquals(android.text.format.DateFormat.format("h:mm aa", ShadowSystem.currentTimeMillis()).toString(),
				((TextView) activity.findViewById(R.id.txttime)).getText().toString());
		assertEquals(new SimpleDateFormat("EEEE, MMMM dd").format(new Date()),
				((TextView) activity.findViewById(R.id.txtdate)).getText().toString());
		assertTrue(activity.findViewById(R.id.imgFingerPrint).getBackground() instanceof AnimationDrawable);

		// the label is drawn with the font size for the density, over the middle of the bottom bar
		View label = activity.findViewById(R.id.maskedText);
		// The bitmap is sized to the label's laid-out bounds so that draw() records its drawText
		// calls on the shadow canvas.
		Canvas canvas = new Canvas(Bitmap.createBitmap(label.getWidth(), label.getHeight(), Bitmap.Config.ARGB_8888));
		label.draw(canvas);
		ShadowCanvas.TextHistoryEvent text = shadowOf(canvas).getDrawnTextEvent(0);
		assertEquals("Hold your finger to unlock", text.text);
		assertEquals(24f, text.paint.getTextSize(), 0f);
		// For a bottom bar 100 px high, the text's baseline must be at y = 50 + 12 = 62.
		assertEquals(activity.findViewById(R.id.imgBottomBar).getHeight() / 2 + 12, text.y, 0f);
	}

	@Test
	public void holdingTheFingerprintUnlocks() {
		LockActivity activity = launch(LockActivity.class).get();
		View fingerprint = activity.findViewById(R.id.imgFingerPrint);

		touch(fingerprint, MotionEvent.ACTION_DOWN);
		// At 900 ms of holding, the unlock has not fired yet.
		idle(900);
		assertFalse(activity.isFinishing());
		idle(200);
		// By 1100 ms the unlock has started with a 40 ms vibration, so the hold threshold lies
		// between 900 and 1100 ms.
		assertEquals(40, vibrated());
		// the unlock animation's callback outlives a garbage collection
		WeakReference<Object> collected = new WeakReference<Object>(new Object());
		// The loop runs only until a collection has cleared the fresh weak reference, which proves
		// a GC happened before the rest of the animation runs.
		while (collected.get() != null)
			System.gc();
		idle(500);
		assertTrue(activity.isFinishing());
		// The exit animation recorded by overridePendingTransition.
		assertEquals(R.anim.fadeout, shadowOf(activity).getPendingTransitionExitAnimationResourceId());
	}

	@Test
	public void liftingTheFingerEarlyLeavesTheScreenLocked() {
		LockActivity activity = launch(LockActivity.class).get();
		View fingerprint = activity.findViewById(R.id.imgFingerPrint);

		touch(fingerprint, MotionEvent.ACTION_DOWN);
		idle(500);
		// The finger is released at 500 ms, before the 900 ms that the hold test shows is still
		// too early.
		touch(fingerprint, MotionEvent.ACTION_UP);
		// Waiting a further 2000 ms would let any unlock that was still pending fire, so the
		// asserts below prove it was cancelled.
		idle(2000);
		assertFalse(activity.isFinishing());
		assertEquals(0, vibrated());
	}

	@Test
	public void unlocksWithoutVibratingWhenVibrationIsOff() {
		// Written before launch, and committed synchronously, so the activity already sees
		// vibration turned off when it starts.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("cb_vibrate", false).commit();
		LockActivity activity = launch(LockActivity.class).get();

		touch(activity.findViewById(R.id.imgFingerPrint), MotionEvent.ACTION_DOWN);
		// A single 2000 ms step covers both the hold threshold and the unlock animation.
		idle(2000);
		assertTrue(activity.isFinishing());
		assertEquals(0, vibrated());
	}

	@Test
	public void thirdVolumeDownPressUnlocks() {
		LockActivity activity = launch(LockActivity.class).get();
		KeyEvent press = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);

		// onKeyDown is called directly, bypassing key dispatch. The same event object is reused
		// for all three presses.
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, press);
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, press);
		assertFalse(activity.isFinishing());
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, press);
		assertTrue(activity.isFinishing());
	}
}
