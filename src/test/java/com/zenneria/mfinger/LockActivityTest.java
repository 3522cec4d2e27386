package com.zenneria.mfinger;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LockActivityTest {

	@Test
	public void smoke() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.zenneria.mfinger");
		List<ResolveInfo> infos = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
		System.out.println("launchers: " + infos.size());
		ActivityController<LockActivity> c = Robolectric.buildActivity(LockActivity.class).setup();
		LockActivity a = c.get();
		System.out.println("time=" + ((android.widget.TextView) a.findViewById(R.id.txttime)).getText());
		System.out.println("font=" + LockActivity.fontSize + " bar=" + LockActivity.bottomBarHeight);
		View fp = a.findViewById(R.id.imgFingerPrint);
		long t = android.os.SystemClock.uptimeMillis();
		fp.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		long start = System.currentTimeMillis();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		System.out.println("idle took " + (System.currentTimeMillis() - start));
		System.out.println("finishing=" + a.isFinishing());
	}
}
