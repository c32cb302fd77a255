/*
 * A MediaPlayer that, when the device fingerprint starts with "generic", fakes playback instead of
 * calling the platform player. In that mode the duration is fixed at 10 000 ms, and the position
 * and playing flag live in fields. start schedules a timer that posts a message to a handler once
 * a second. The handler advances the position by 1000 ms and, once it reaches the duration, stops
 * and calls the stored completion listener. Otherwise each overridden call goes straight to the
 * platform MediaPlayer.
 */
package com.syrotia.android.voice;

import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class EmulatorMediaPlayer extends MediaPlayer {
	/**
	 * Held here only in emulated mode, where the platform player never runs and so could never
	 * report completion itself.
	 */
	private OnCompletionListener completionListener;
	boolean emulated = false;
	private Timer playbackTimer;
	private String logTag = "SyrotiaMediaPlayer";

	/**
	 * Fixed fake length in milliseconds; the handler ends playback once the position reaches it.
	 */
	private int emulatedDuration = 10 * 1000; // 10 seconds
	private boolean emulatedPlaying = false;
	/**
	 * Starts at 1 ms, and reset returns it there. Ticks take it to 1001, 2001 … 10001, so
	 * completion comes on the tenth tick, about nine seconds after start because the first tick
	 * runs at once.
	 */
	private int emulatedPosition = 1;

	/**
	 * Created with no Looper argument, so it is bound to the constructing thread's Looper and
	 * timer ticks are handled on that thread, not the timer thread.
	 */
	final Handler handler = new PlaybackHandler(this);

	public EmulatorMediaPlayer() {
		this.emulated = Build.FINGERPRINT.startsWith("generic");
	}

	/**
	 * Cancels any earlier timer so that calling start twice does not double the tick rate; ticks
	 * begin immediately and repeat every 1000 ms.
	 */
	private void startPlaybackTimer() {
		if (this.playbackTimer != null)
			this.playbackTimer.cancel();
		this.playbackTimer = new Timer("PlaybackTimer");
		PlaybackTask playbackTask = new PlaybackTask(this.handler);
		this.playbackTimer.scheduleAtFixedRate(playbackTask, 0, 1000);
	}

	protected void notifyCompletion() {
		if (this.completionListener != null)
			this.completionListener.onCompletion(this);
	}

	@Override
	public int getCurrentPosition() {
		if (this.emulated) {
			Log.d(this.logTag, "Preparing emulated player");
			return this.emulatedPosition;
		} else {
			return super.getCurrentPosition();
		}
	}

	@Override
	public int getDuration() {
		if (this.emulated) {
			Log.d(this.logTag, "getting duration in emulated player of " + this.emulatedDuration);
			return this.emulatedDuration;
		} else {
			return super.getDuration();
		}
	}

	@Override
	public boolean isPlaying() {
		if (this.emulated) {
			Log.d(this.logTag, "Preparing emulated player");
			return this.emulatedPlaying;
		} else {
			return super.isPlaying();
		}
	}

	@Override
	public void prepare() throws IOException {
		if (this.emulated) {
			Log.d(this.logTag, "Preparing emulated player");
		} else {
			super.prepare();
		}
	}

	@Override
	public void reset() {
		if (!this.emulated) {
			super.reset();
		} else {
			// Back to the state of a new player, so a later start plays from the beginning.
			stop();
			this.emulatedPosition = 1;
		}
	}

	/**
	 * In emulated mode there is no bounds check: a value at or past the duration completes on the
	 * next tick.
	 */
	@Override
	public void seekTo(int msec) {
		if (this.emulated) {
			Log.d(this.logTag, "Seeking in emulated player");
			this.emulatedPosition = msec;
		} else {
			super.seekTo(msec);
		}
	}

	/**
	 * In emulated mode the path is ignored, so a missing file raises nothing.
	 */
	@Override
	public void setDataSource(String path) throws IOException {
		if (!this.emulated) {
			super.setDataSource(path);
		}
	}

	@Override
	public void setOnCompletionListener(OnCompletionListener listener) {
		if (this.emulated) {
			Log.d(this.logTag, "Preparing emulated completion listener");
			this.completionListener = listener;
		} else {
			super.setOnCompletionListener(listener);
		}
	}

	@Override
	public void start() {
		if (this.emulated) {
			Log.d(this.logTag, "Starting emulated player");
			this.emulatedPlaying = true;
			startPlaybackTimer();
		} else {
			super.start();
		}
	}

	@Override
	public void stop() {
		if (this.emulated) {
			Log.d(this.logTag, "Stopping emulated player");
			this.emulatedPlaying = false;
			// The position is kept, so a later start resumes from it rather than from the
			// beginning.
			if (this.playbackTimer != null)
				this.playbackTimer.cancel();
		} else {
			super.stop();
		}
	}

	/**
	 * Static with a weak reference so that queued messages do not keep the player reachable.
	 */
	private static class PlaybackHandler extends Handler {
		private WeakReference<EmulatorMediaPlayer> player;

		public PlaybackHandler(EmulatorMediaPlayer player) {
			this.player = new WeakReference<EmulatorMediaPlayer>(player);
		}

		@Override
		public void handleMessage(Message m) {
			EmulatorMediaPlayer player = this.player.get();
			// Ticks already queued when stop ran are ignored, because the flag is then false.
			if (player.emulatedPlaying) {
				player.emulatedPosition += 1000;
				if (player.emulatedPosition >= player.emulatedDuration) {
					if (player.playbackTimer != null)
						player.playbackTimer.cancel();
					player.stop();
					player.notifyCompletion();
				}
			}
		}
	}

	/**
	 * Runs on the timer thread and only posts an empty message, so every change to player state
	 * happens on the handler's thread.
	 */
	private class PlaybackTask extends TimerTask {
		Handler handler;

		public PlaybackTask(Handler handler) {
			this.handler = handler;
		}

		@Override
		public void run() {
			Message m = this.handler.obtainMessage();
			this.handler.sendMessage(m);
		}
	}
}
