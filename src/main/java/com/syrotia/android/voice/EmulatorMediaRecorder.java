/*
 * A MediaRecorder whose start and stop only log, and capture nothing, when the device fingerprint
 * contains "generic_x86"; otherwise both reach the platform recorder.
 */
package com.syrotia.android.voice;

import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;

public class EmulatorMediaRecorder extends MediaRecorder {
	boolean emulated = false;
	private String logTag = "SyrotiaMediaRecorder";

	public EmulatorMediaRecorder() {
		Log.e(this.logTag, Build.FINGERPRINT);
		this.emulated = Build.FINGERPRINT.contains("generic_x86");
	}

	@Override
	public void start() {
		if (this.emulated) {
			Log.d(this.logTag, "Starting emulated recording");
		} else {
			super.start();
		}
	}

	@Override
	public void stop() {
		if (this.emulated) {
			Log.d(this.logTag, "Stopping emulated recording");
		} else {
			super.stop();
		}
	}
}
