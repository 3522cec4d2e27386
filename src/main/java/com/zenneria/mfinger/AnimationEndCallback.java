/*
 * Wraps another Drawable.Callback so an AnimationDrawable still draws and schedules its frames as
 * usual. It also watches each invalidation for the moment the animation's last frame becomes
 * current, and then calls onLastFrame once. Subclasses supply onLastFrame. The wrapped callback
 * may be null, and then forwarding is skipped.
 */
package com.zenneria.mfinger;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;

public abstract class AnimationEndCallback implements Drawable.Callback {
    private boolean finished = false;
    private Drawable lastFrame;
    private Drawable.Callback callback;

    public AnimationEndCallback(AnimationDrawable animation, Drawable.Callback callback) {
        this.lastFrame = animation.getFrame(animation.getNumberOfFrames() - 1);
        this.callback = callback;

    }

    @Override
    public void invalidateDrawable(Drawable who) {
        if (callback != null) {
            callback.invalidateDrawable(who);
        }
        // Forwarding comes first so the final frame is still drawn. The finished flag keeps
        // onLastFrame to one call even when the last frame is invalidated again.
        if (!finished && lastFrame != null && lastFrame.equals(who.getCurrent())) {
            finished = true;
            onLastFrame();
        }
    }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        if (callback != null) {
            callback.scheduleDrawable(who, what, when);
        }
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
        if (callback != null) {
            callback.unscheduleDrawable(who, what);
        }
    }

    public abstract void onLastFrame();

}
