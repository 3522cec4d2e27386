/*
 * Extends VideoView with a saved position, so playback can pause and later resume at the same
 * point, and exposes the ad's skip delay.
 */
package com.adsdk.core.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.VideoView;

import com.ads.interstitial.InterstitialAd;

/**
 * A video view for an ad's video that can pause at a position and resume
 * from it.
 */
public class SkippableVideoView extends VideoView {

	private final InterstitialAd ad;
	private int lastPausedPosition;
	private MediaPlayer mediaPlayer;

	public SkippableVideoView(Context context, InterstitialAd ad) {
		super(context);
		this.ad = ad;
	}

	public void saveAndPause() {
		// The position is read before pausing so that resumeFromSaved can seek back to it.
		lastPausedPosition = getCurrentPosition();
		pause();
	}

	public void resumeFromSaved() {
		// Seeking before start makes playback go on from the saved point; before any save, that
		// point is 0.
		seekTo(lastPausedPosition);
		start();
	}

	public int getLastPausedPosition() {
		return lastPausedPosition;
	}

	public void setLastPausedPosition(int position) {
		lastPausedPosition = position;
	}

	/**
	 * @return the seconds after which the ad allows a skip
	 */
	public int getSkipAllowTime() {
		return ad.getAllowSkip();
	}

	/**
	 * Keeps the player that the video's listeners were handed.
	 */
	public void setMediaPlayer(MediaPlayer player) {
		mediaPlayer = player;
	}
}
