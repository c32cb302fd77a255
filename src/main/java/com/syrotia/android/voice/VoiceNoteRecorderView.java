/*
 * Builds a record/play/stop panel and drives an EmulatorMediaRecorder and an EmulatorMediaPlayer
 * against files in one folder. The panel comes from a layout resource found by name, or else is
 * built in code. Setting the path or either file name recomputes the full paths and whether a
 * playback file exists. That result sets the buttons and seek bar and, when playback is available,
 * reads the duration through a throwaway player. Recording and playback each run a Timer whose
 * task posts to a handler that updates the seek bar or the elapsed-time text. The recording,
 * playing and playbackAvailable flags are shared by every click handler and decide what Stop does.
 */
package com.syrotia.android.voice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syrotia.android.mynotetaker.R;
import com.syrotia.android.mynotetaker.export.NoteManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class VoiceNoteRecorderView extends LinearLayout {
	/**
	 * May be null; every call through it is guarded.
	 */
	protected RecordingListener listener;
	/**
	 * Drawable ids looked up by name; getIdentifier gives 0 when a name is missing, and the
	 * set*ButtonState methods then leave the button icons alone.
	 */
	private int playDrawableId, playDisabledDrawableId;
	private int recordDrawableId, recordDisabledDrawableId;
	private int stopDrawableId, stopDisabledDrawableId;
	/**
	 * Built once in buildLayout; Yes runs startRecording and Cancel does nothing.
	 */
	private AlertDialog.Builder replaceDialog;
	private SeekBar seekBar;
	private Button playButton, recordButton, stopButton, cancelButton;
	private TextView timeIndicator;
	private Context context;
	/**
	 * Used here only to lock the orientation in startRecording and to unlock it afterwards.
	 */
	private NoteManager orientationLocker;

	private BroadcastReceiver storageReceiver;
	private Timer seekBarTimer;
	private final Handler seekBarHandler = new SeekBarHandler(this);
	private Timer recordingTimer;
	private final Handler recordingHandler = new RecordingHandler(this);
	private EmulatorMediaRecorder recorder;
	private EmulatorMediaPlayer player;
	/**
	 * Whole seconds, taken from the duration in milliseconds divided by 1000, so 12 345 ms gives
	 * 12.
	 */
	private int recordingLength;
	private String recordingFilePath;
	private String pathToRecordings;
	private String recordingFileName;
	private String playbackFileName;
	private String playbackFilePath;
	private boolean playbackAvailable;
	private boolean recording;
	private boolean playing;
	/**
	 * Milliseconds, written by the seek bar as progress × 100 (progress 57 gives 5700) and used by
	 * startPlayback to seek before starting.
	 */
	private int playbackPosition;
	private int layoutId;
	private Date recordingStartTime;

	/**
	 * The setters run before init, so updateFilePaths finds playButton still null and skips the
	 * widget updates; init then applies the computed state through updateButtonStates.
	 */
	public VoiceNoteRecorderView(Context context, String pathToRecording, String recordingFileName, String playbackFileName) {
		super(context);
		this.context = context;
		this.orientationLocker = new NoteManager(context);
		registerStorageReceiver();
		setPathToRecording(pathToRecording);
		setRecordingFileName(recordingFileName);
		setPlaybackFileName(playbackFileName);
		init();
	}

	/**
	 * The position is divided by 10 because it is in seek-bar units of 100 ms: progress 57 with
	 * recordingLength 12 shows "Time: 5 / 12 seconds".
	 */
	private void showRecordingTime(int position) {
		StringBuilder sb = new StringBuilder();
		sb.append("Time: ");
		sb.append(position / 10);
		sb.append(" / ");
		sb.append(this.recordingLength);
		sb.append(" seconds");
		this.timeIndicator.setText(sb.toString());
	}

	private boolean fileExists(String filename) {
		File file = new File(filename);
		return file.exists();
	}

	/**
	 * A layoutId of 0, meaning no media_record_layout resource exists, makes buildLayout build the
	 * views in code.
	 */
	private void getViewReferences() {
		layoutId = this.context.getResources().getIdentifier("media_record_layout", "layout", context.getPackageName());
		this.context.getResources().getIdentifier("cancel_button", "drawable", context.getPackageName());
		playDrawableId = this.context.getResources().getIdentifier("play_button", "drawable", context.getPackageName());
		playDisabledDrawableId = this.context.getResources().getIdentifier("play_button_disabled", "drawable", context.getPackageName());
		recordDrawableId = this.context.getResources().getIdentifier("record_button", "drawable", context.getPackageName());
		recordDisabledDrawableId = this.context.getResources().getIdentifier("record_button_disabled", "drawable", context.getPackageName());
		stopDrawableId = this.context.getResources().getIdentifier("stop_button", "drawable", context.getPackageName());
		stopDisabledDrawableId = this.context.getResources().getIdentifier("stop_button_disabled", "drawable", context.getPackageName());
	}

	/**
	 * Only the code-built branch creates a cancel button; after inflation cancelButton stays null,
	 * which is why setListeners checks it.
	 */
	private void buildLayout() {
		if (layoutId > 0) {
			LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(layoutId, this);
			this.recordButton = findViewById(R.id.record_button);
			this.playButton = findViewById(R.id.play);
			this.stopButton = findViewById(R.id.stop);
			this.seekBar = findViewById(R.id.seekbar);
			this.timeIndicator = findViewById(R.id.recordingTimeIndicator);
		} else {
			((Activity) this.context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			this.setBackgroundColor(Color.WHITE);
			this.setOrientation(VERTICAL);
			LinearLayout.LayoutParams wrapperLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
			wrapperLayoutParams.setMargins(5, 5, 5, 5);

			LinearLayout wrapperLayout = new LinearLayout(this.context);
			wrapperLayout.setOrientation(VERTICAL);
			wrapperLayout.setBackgroundColor(Color.BLACK);
			wrapperLayout.setLayoutParams(wrapperLayoutParams);

			addView(wrapperLayout);
			LinearLayout horizontalLayout = new LinearLayout(this.context);
			wrapperLayout.setGravity(Gravity.CENTER);
			wrapperLayout.addView(horizontalLayout);
			this.recordButton = new Button(this.context);
			this.recordButton.setText("Record");
			this.playButton = new Button(this.context);
			this.playButton.setText("Play");
			this.stopButton = new Button(this.context);
			this.stopButton.setText("Stop");
			this.cancelButton = new Button(this.context);
			this.cancelButton.setText("Cancel");

			horizontalLayout.addView(this.recordButton);
			horizontalLayout.addView(this.playButton);
			horizontalLayout.addView(this.stopButton);
			horizontalLayout.addView(this.cancelButton);

			// Zero widths with weights 1, 6 and 1 give the seek bar 6/8, or 75%, of the row and
			// each spacer 12.5%.
			LayoutParams scaleLayout = new LinearLayout.LayoutParams(0, 0, 1f);
			LayoutParams seekBarLayout = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 6f);
			LinearLayout.LayoutParams secondLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

			LinearLayout secondLayout = new LinearLayout(this.context);
			secondLayout.setLayoutParams(secondLayoutParams);

			View leftSpacer = new View(this.context);
			leftSpacer.setLayoutParams(scaleLayout);
			View rightSpacer = new View(this.context);
			rightSpacer.setLayoutParams(scaleLayout);

			this.seekBar = new SeekBar(this.context);
			this.seekBar.setLayoutParams(seekBarLayout);
			this.seekBar.setThumbOffset(16);

			secondLayout.addView(leftSpacer);
			secondLayout.addView(this.seekBar);
			secondLayout.addView(rightSpacer);

			wrapperLayout.addView(secondLayout);

			this.timeIndicator = new TextView(this.context);
			this.timeIndicator.setText("No recording available.");
			this.timeIndicator.setTextColor(Color.WHITE);
			this.timeIndicator.setGravity(Gravity.CENTER);
			wrapperLayout.addView(this.timeIndicator);
		}

		this.replaceDialog = new AlertDialog.Builder(this.context);
		this.replaceDialog.setMessage("Do you wish to replace the recording that is already saved?").setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				startRecording();
			}
		}).setTitle("Replace recording");

		// Must come after both branches, since it needs the buttons and seek bar they assign.
		setListeners();
	}

	/**
	 * Any state other than MEDIA_MOUNTED shows a dialog whose OK button reports onCancel to the
	 * listener.
	 */
	private void checkStorageState() {
		Log.v("Note Voice Recorder", "Checking storage state to ensure the app can take photos and recordings");
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			Log.v("Note Voice Recorder", "Storage state is ready");
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
			builder.setMessage(
					"Your SD card or storage is not present and ready, but is reported as \""
							+ state
							+ "\".  Sorry, but recordings can not be made unless the card is ready.")
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							if (listener != null) {
								VoiceNoteRecorderView.this.listener.onCancel();
							}
						}
					}).setTitle("SD Card issues");
			builder.show();
		}
	}

	private void setListeners() {
		if (this.cancelButton != null) {
			this.cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (VoiceNoteRecorderView.this.listener != null) {
						VoiceNoteRecorderView.this.listener.onCancel();
					}
				}
			});
		}
		this.recordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An existing playback file is overwritten only after the replace dialog's Yes.
				if (playbackAvailable) {
					replaceDialog.show();
				} else {
					startRecording();
				}
			}
		});

		this.playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startPlayback();
			}
		});

		this.stopButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Recording takes precedence; playback is stopped only when no recording is
				// running.
				if (recording) {
					stopRecording();
				} else if (playing) {
					stopPlayback();
				}
			}
		});

		this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (playing) {
					startPlayback();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Stopping cancels the seek-bar timer so its ticks do not fight the drag. Setting
				// playing back to true lets onStopTrackingTouch know to resume, and Play and
				// Record are disabled again after stopPlayback enabled them.
				if (playing) {
					stopPlayback();
					playing = true;
					setPlayButtonState(false);
					setRecordButtonState(false);
				}
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				showRecordingTime(progress);
				playbackPosition = progress * 100;
			}
		});
	}

	/**
	 * The resource lookup must precede buildLayout, which branches on layoutId, and the button
	 * states need the built views.
	 */
	private void init() {
		getViewReferences();
		buildLayout();
		updateButtonStates();
	}

	private void updateFilePaths() {
		Log.v("Note Voice Recorder", "Setting path for new recordings");

		// A missing folder or playback name clears availability, and the block below cannot set it
		// again.
		if (getPathToRecordings() == null || getPlaybackFileName() == null) {
			playbackAvailable = false;
		}

		if (getPathToRecordings() != null) {
			File folder = new File(getPathToRecordings());
			if (!folder.exists()) {
				Log.v("Note Voice Recorder", "Creating folders for " + folder.getPath());
				// If mkdirs fails, the fallback creates the folder two levels up instead.
				boolean created = folder.mkdirs();
				Log.v("Note Voice Recorder", "Folder " + folder.getPath() + " successfully created? : " + created);
				if (!created) {
					created = folder.getParentFile().getParentFile().mkdirs();
					Log.v("Note Voice Recorder",
							"Folder " + folder.getParentFile().getParentFile().getPath() + " successfully created? : "
									+ created);
				}
			}
			// Android's media scanner skips folders containing a .nomedia file, which keeps the
			// recordings out of media libraries; failure to create it is only printed.
			File noMediaFile = new File(getPathToRecordings(), ".nomedia");
			if (!noMediaFile.exists()) {
				try {
					noMediaFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (getRecordingFileName() != null) {
				this.recordingFilePath = getPathToRecordings() + File.separator + getRecordingFileName();
			}
			if (getPlaybackFileName() != null) {
				this.playbackFilePath = getPathToRecordings() + File.separator + getPlaybackFileName();
				// Availability is decided purely by whether the file exists on disk.
				this.playbackAvailable = fileExists(this.playbackFilePath);
			}

			// Null until init has built the views, which happens when the constructor calls the
			// setters.
			if (this.playButton != null) {
				setPlayButtonState(this.playbackAvailable);
				setSeekBarState(this.playbackAvailable);
			}
		}
	}

	/**
	 * Uses a throwaway player only to read lengths: a duration of 12 345 ms gives recordingLength
	 * 12 and a seek-bar maximum of 123 tenths. The player is then stopped, reset and released;
	 * exceptions are only printed.
	 */
	private void loadPlaybackInfo() {
		try {
			createPlayer();
			player.prepare();
			this.recordingLength = this.player.getDuration() / 1000;
			this.seekBar.setMax(this.player.getDuration() / 100);
			this.seekBar.setProgress(this.player.getCurrentPosition() / 100);
			showRecordingTime(this.player.getCurrentPosition());
			this.player.stop();
			this.player.reset();
			this.player.release();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void createPlayer() {
		this.player = new EmulatorMediaPlayer();

		Toast toast;
		try {
			Log.d("Note Voice Recorder", "Setting playback to " + this.playbackFilePath);

			// A failure here shows a toast, but the player is still kept and given its completion
			// listener, so callers go on to prepare it.
			this.player.setDataSource(this.playbackFilePath);
		} catch (IllegalArgumentException e) {
			toast = Toast.makeText(this.context, "Sorry, there is an unknown issue with the filename.  Please let us know so we can fix this.", Toast.LENGTH_LONG);
			toast.show();
		} catch (IllegalStateException e) {
			toast = Toast.makeText(this.context, "Sorry, the media player is not in a ready state.  Please let us know so we can fix this.", Toast.LENGTH_LONG);
			toast.show();
		} catch (IOException e) {
			e.printStackTrace();
			toast = Toast.makeText(this.context, "Sorry, there's an I/O exception while setting up the media player.  Please let us know so we can fix this.", Toast.LENGTH_SHORT);
			toast.show();
		}

		this.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				stopPlayback();
				showRecordingTime(recordingLength);
				seekBar.setProgress(seekBar.getMax());
				// After the bar, whose listener sets the position, so Play starts from the top.
				playbackPosition = 0;
			}
		});
	}

	private void createRecorder() {
		this.recorder = new EmulatorMediaRecorder();
		// MediaRecorder needs the source set before the output format and the format before the
		// encoder; this gives 3GPP files with AMR narrowband audio.
		this.recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		this.recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		this.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		this.recorder.setOutputFile(this.recordingFilePath);
	}

	private void startRecordingTimer() {
		// A new Timer per recording, first tick immediately and then once a second; stopRecording
		// cancels it.
		this.recordingTimer = new Timer("RecordingTimer");
		RecordingTask recordingTask = new RecordingTask(this.recordingHandler);
		this.recordingTimer.scheduleAtFixedRate(recordingTask, 0, 1000);
	}

	private void startSeekBarTimer() {
		this.seekBarTimer = new Timer("SeekBarTimer");
		SeekBarTask seekBarTask = new SeekBarTask(this.seekBarHandler);
		// A tick every 50 ms, or 20 a second, which is twice the seek bar's 100 ms resolution.
		this.seekBarTimer.scheduleAtFixedRate(seekBarTask, 0, 50);
	}

	private void setPlayButtonState(boolean enabled) {
		this.playButton.setEnabled(enabled);
		if (this.playDrawableId > 0) {
			int state = enabled ? playDrawableId : this.playDisabledDrawableId;
			this.playButton.setCompoundDrawablesWithIntrinsicBounds(0, state, 0, 0);
		}
	}

	private void setRecordButtonState(boolean enabled) {
		this.recordButton.setEnabled(enabled);
		if (this.recordDrawableId > 0) {
			int state = enabled ? recordDrawableId : this.recordDisabledDrawableId;
			this.recordButton.setCompoundDrawablesWithIntrinsicBounds(0, state, 0, 0);
		}
	}

	/**
	 * INVISIBLE keeps the bar's space in the layout. The time text stays visible while recording
	 * even when the bar is hidden. Each call with enabled true and a playback file present also
	 * reloads the duration through loadPlaybackInfo.
	 */
	private void setSeekBarState(boolean enabled) {
		this.seekBar.setEnabled(enabled);
		if (enabled) {
			this.seekBar.setVisibility(VISIBLE);
		} else {
			this.seekBar.setVisibility(INVISIBLE);
		}
		if (enabled || this.recording) {
			this.timeIndicator.setVisibility(VISIBLE);
		} else {
			this.timeIndicator.setVisibility(INVISIBLE);
		}
		if (enabled && this.playbackAvailable) {
			loadPlaybackInfo();
		}
	}

	private void setStopButtonState(boolean enabled) {
		this.stopButton.setEnabled(enabled);
		if (this.stopDrawableId > 0) {
			int state = enabled ? stopDrawableId : this.stopDisabledDrawableId;
			this.stopButton.setCompoundDrawablesWithIntrinsicBounds(0, state, 0, 0);
		}
	}

	/**
	 * Static with weak references so that queued ticks do not keep the view reachable.
	 */
	private static class SeekBarHandler extends Handler {
		private final WeakReference<VoiceNoteRecorderView> viewRef;

		private SeekBarHandler(VoiceNoteRecorderView view) {
			this.viewRef = new WeakReference<VoiceNoteRecorderView>(view);
		}

		@Override
		public void handleMessage(Message message) {
			VoiceNoteRecorderView view = this.viewRef.get();
			// Player milliseconds become seek-bar tenths, so 5750 ms gives progress 57.
			int progress = view.player.getCurrentPosition() / 100;
			view.seekBar.setProgress(progress);
			view.showRecordingTime(progress);
		}
	}

	private class SeekBarTask extends TimerTask {
		Handler handler;

		public SeekBarTask(Handler handler) {
			this.handler = handler;
		}

		@Override
		public void run() {
			Message m = handler.obtainMessage();
			handler.sendMessage(m);
		}
	}

	private static class RecordingHandler extends Handler {
		private final WeakReference<VoiceNoteRecorderView> viewRef;

		private RecordingHandler(VoiceNoteRecorderView view) {
			this.viewRef = new WeakReference<VoiceNoteRecorderView>(view);
		}

		@Override
		public void handleMessage(Message message) {
			VoiceNoteRecorderView view = this.viewRef.get();
			// Ticks queued before stopRecording are ignored once recording is false.
			if (view.recording) {
				Date current = new Date();
				// Whole seconds since recordingStartTime, truncated, so 12 800 ms shows "Recorded
				// 12 seconds.".
				int time = (int) ((current.getTime() - view.recordingStartTime.getTime()) / 1000);

				StringBuilder sb = new StringBuilder();
				sb.append("Recorded ");
				sb.append(time);
				sb.append(" seconds.");
				view.timeIndicator.setText(sb.toString());
			}
		}
	}

	private class RecordingTask extends TimerTask {
		Handler handler;

		public RecordingTask(Handler handler) {
			this.handler = handler;
		}

		@Override
		public void run() {
			Message m = handler.obtainMessage();
			handler.sendMessage(m);
		}
	}

	/**
	 * Media mount and removal broadcasts carry file URIs, so the filter needs the "file" scheme to
	 * match them. The state is also checked once immediately. Each registration should be matched
	 * by unregisterStorageReceiver.
	 */
	public void registerStorageReceiver() {
		this.storageReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.i("test", "Storage: " + intent.getData());
				checkStorageState();
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_REMOVED);
		filter.addDataScheme("file");
		this.context.registerReceiver(this.storageReceiver, filter);
		checkStorageState();
	}

	/**
	 * Record is enabled only once a recording path has been computed, and Stop starts disabled.
	 */
	public void updateButtonStates() {
		setRecordButtonState(this.recordingFilePath != null);
		setPlayButtonState(this.playbackAvailable);
		setSeekBarState(this.playbackAvailable);
		setStopButtonState(false);
	}

	/**
	 * Each playback uses a new player, after releasing the previous one. It is prepared
	 * synchronously, the seek-bar timer is started, and then it seeks and starts.
	 */
	public void startPlayback() {
		try {
			// The player of the last playback is done with.
			if (player != null) {
				player.release();
			}
			createPlayer();
			playing = true;
			setPlayButtonState(false);
			setStopButtonState(true);
			setRecordButtonState(false);
			player.prepare();
			startSeekBarTimer();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			Toast toast = Toast.makeText(this.context, "Can't start the media player.  The SD card is likely full.", Toast.LENGTH_LONG);
			toast.show();
		}
		// A position of 0, as after completion or a new recording, skips the seek so playback
		// starts from the beginning.
		if (playbackPosition > 0) {
			player.seekTo(playbackPosition);
		}
		player.start();
		if (listener != null) {
			listener.onPlaybackStarted();
		}
	}

	public void startRecording() {
		try {
			Log.e("Note Voice Recorder", "Stopping rotation");
			// The orientation is locked before recording so that a rotation does not recreate the
			// activity mid-recording.
			orientationLocker.lockOrientation((Activity) context);
			createRecorder();
			recorder.prepare();
			// Set before stopPlayback and before setSeekBarState(false) below, so the time text
			// stays visible while the bar is hidden.
			recording = true;
			stopPlayback();

			try {
				timeIndicator.setText("Starting to record");
				recorder.start();
				recordingStartTime = new Date();
				startRecordingTimer();

				if (listener != null) {
					listener.onRecordingStarted();
				}
			} catch (IllegalStateException e) {
				Toast toast = Toast.makeText(
						context,
						"Sorry, there's an unknown error while trying to record.  Please let us know so we can fix this.",
						Toast.LENGTH_LONG);
				toast.show();
				// Nothing is recording: the recorder goes and the buttons and orientation stay free.
				recording = false;
				recorder.release();
				orientationLocker.unlockOrientation((Activity) context);
				return;
			}
			setPlayButtonState(false);
			setStopButtonState(true);
			setRecordButtonState(false);
			setSeekBarState(false);
		} catch (IllegalStateException e) {
			Toast toast = Toast.makeText(context, "Sorry, there's an error preparing the recorder.  Is your SD card full?", Toast.LENGTH_LONG);
			toast.show();
		} catch (IOException e) {
			Toast toast = Toast.makeText(context, "Sorry, there's an error writing the recording.  Is your SD card full?", Toast.LENGTH_LONG);
			toast.show();
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing unless playing. Play and Record are re-enabled and playbackPosition is left as
	 * the bar set it, so the next Play resumes there.
	 */
	public void stopPlayback() {
		if (playing) {
			playing = false;
			setPlayButtonState(true);
			setStopButtonState(false);
			setRecordButtonState(true);

			// stop is called only while the player reports playing, which skips it after
			// completion.
			if (player.isPlaying()) {
				player.stop();
			}
			if (seekBarTimer != null) {
				seekBarTimer.cancel();
			}
			if (listener != null) {
				listener.onPlaybackStopped();
			}
		}
	}

	public void stopRecording() {
		if (recording) {
			recorder.stop();
			recorder.release();

			// The finished recording becomes the playback file, and recording is cleared before
			// setSeekBarState so the time text's visibility follows only the bar.
			playbackAvailable = true;
			recording = false;
			playbackFilePath = recordingFilePath;
			playbackFileName = recordingFileName;

			setRecordButtonState(true);
			setPlayButtonState(true);
			setStopButtonState(false);
			setSeekBarState(true);

			playbackPosition = 0;
			showRecordingTime(0);

			if (recordingTimer != null) {
				recordingTimer.cancel();
			}

			// This reload makes recordingLength current before it is passed to onRecordingSaved.
			loadPlaybackInfo();
			orientationLocker.unlockOrientation((Activity) context);
			Log.e("Note Voice Recorder", "Starting rotation");
			if (listener != null) {
				listener.onRecordingSaved(recordingLength);
			}
		}
	}

	public void unregisterStorageReceiver() {
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered; it is caught, so a repeated call only logs.
		try {
			this.context.unregisterReceiver(this.storageReceiver);
		} catch (IllegalArgumentException iae) {
			Log.v("Note Voice Recorder", "Unregistering media watcher");
		}
	}

	/**
	 * onRecordingSaved receives the length in whole seconds.
	 */
	public interface RecordingListener {
		void onPlaybackStarted();

		void onPlaybackStopped();

		void onRecordingStarted();

		void onRecordingSaved(int recordingLength);

		void onCancel();
	}

	/**
	 * Retrieve the pathToRecordings
	 * 
	 * @return pathToRecordings
	 */
	public String getPathToRecordings() {
		return this.pathToRecordings;
	}

	/**
	 * Retrieve the playback filename
	 * 
	 * @return playbackFileName
	 */
	public String getPlaybackFileName() {
		return this.playbackFileName;
	}

	/**
	 * Retrieve the recording filename
	 * 
	 * @return recordingFileName
	 */
	public String getRecordingFileName() {
		return this.recordingFileName;
	}

	/**
	 * Whole seconds, as last read by loadPlaybackInfo.
	 */
	public int getRecordingLength() {
		return this.recordingLength;
	}

	public void setOnMediaRecorderListener(RecordingListener listener) {
		this.listener = listener;
	}

	/**
	 * Assign the recordings path on disk.
	 * 
	 * @param pathToRecording
	 *            pathToRecording
	 */
	public void setPathToRecording(String pathToRecording) {
		this.pathToRecordings = pathToRecording;
		updateFilePaths();
	}

	/**
	 * Assign the playback filename
	 * 
	 * @param playbackFileName
	 *            playbackFileName
	 */
	public void setPlaybackFileName(String playbackFileName) {
		// Stopping an active recording first makes it the playback file, and the new name then
		// replaces it.
		if (playing) {
			stopPlayback();
		}
		if (recording) {
			stopRecording();
		}

		this.playbackFileName = playbackFileName;
		updateFilePaths();
	}

	/**
	 * Assign the recording filename
	 * 
	 * @param recordingFileName
	 *            recordingFileName
	 */
	public void setRecordingFileName(String recordingFileName) {
		// Takes effect at the next createRecorder; a null name leaves the previous
		// recordingFilePath in place, since updateFilePaths only sets the path for a non-null
		// name.
		this.recordingFileName = recordingFileName;
		updateFilePaths();
	}
}
