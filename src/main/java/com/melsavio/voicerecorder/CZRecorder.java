/*
 * Wraps one MediaRecorder and one MediaPlayer behind a single state value. startRecording and
 * startPlayback call stop() first, so at most one of the two exists at a time. State changes and
 * errors go to the single listener, and a natural end of playback goes to the playbackCallbacks.
 * The last file and its length stay readable after stop() until the next startRecording clears
 * them.
 */
package com.melsavio.voicerecorder;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Records the microphone into a file under storagePath and plays recordings back.
 * States: 0 idle, 1 recording, 2 playing, 3 playback paused.
 */
public class CZRecorder implements MediaPlayer.OnCompletionListener {
	/**
	 * Computed once, when the class is loaded, from the external storage directory of that moment;
	 * later changes to that directory do not move it.
	 */
	public static String storagePath = Environment.getExternalStorageDirectory().getPath() + "/VoiceRecorder";

	public static final int IDLE_STATE = 0;
	public static final int RECORDING_STATE = 1;
	public static final int PLAYING_STATE = 2;
	public static final int PLAYING_PAUSED_STATE = 3;

	public static final int STORAGE_ACCESS_ERROR = 1;
	public static final int INTERNAL_ERROR = 2;

	public interface OnStateChangedListener {
		public void onStateChanged(int state);

		public void onError(int error);

		public void recordFinished();
	}

	public interface playbackCallback {
		public void onPlaybackFinished();
	}

	/** Wall-clock start of the last recording, in ms. */
	public long mSampleStart = 0;
	private long mSampleLength = 0;
	/**
	 * Null after a failed start, because startRecording clears it first and sets it only once
	 * recording has begun.
	 */
	private File mSampleFile;
	private int mState = IDLE_STATE;

	private MediaRecorder mRecorder;
	private MediaPlayer mPlayer;
	private OnStateChangedListener mListener;
	/**
	 * Each successful startPlayback adds its callback, even one already here, and only
	 * removeCallback takes it out.
	 */
	private final List<playbackCallback> mCallbacks = new ArrayList<playbackCallback>();

	public void setOnStateChangedListener(OnStateChangedListener listener) {
		mListener = listener;
	}

	public int state() {
		return mState;
	}

	public File sampleFile() {
		return mSampleFile;
	}

	/** Length of the last recording, in whole seconds. */
	public long sampleLength() {
		return mSampleLength;
	}

	/** Seconds recorded or played so far. */
	public long progress() {
		if (mState == RECORDING_STATE) {
			// Whole seconds since the start, truncated: 2999 ms gives 2.
			return (System.currentTimeMillis() - mSampleStart) / 1000;
		}
		return playbackProgress();
	}

	public long playbackProgress() {
		return mPlayer == null ? 0 : mPlayer.getCurrentPosition() / 1000;
	}

	/**
	 * The MediaRecorder setters must run in this order. On failure the recorder is released and
	 * the new file deleted, and the state stays where stop() left it.
	 */
	public void startRecording(int outputFormat, String fileName, Context context) {
		stop();
		mSampleFile = null;
		mSampleLength = 0;
		File dir = new File(storagePath);
		File file = new File(dir, fileName);
		try {
			// A folder that can't be made shows up here: createNewFile then throws, giving
			// STORAGE_ACCESS_ERROR. If the file already exists, createNewFile returns false and
			// recording goes on into that file.
			dir.mkdirs();
			file.createNewFile();
		} catch (IOException e) {
			setError(STORAGE_ACCESS_ERROR);
			return;
		}
		mRecorder = new MediaRecorder();
		try {
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(outputFormat);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			mRecorder.setOutputFile(file.getAbsolutePath());
			mRecorder.prepare();
			mRecorder.start();
		} catch (IOException | RuntimeException e) {
			mRecorder.release();
			mRecorder = null;
			file.delete();
			setError(INTERNAL_ERROR);
			return;
		}
		mSampleFile = file;
		mSampleStart = System.currentTimeMillis();
		setState(RECORDING_STATE);
	}

	/** Ends recording or playback, whichever runs. */
	public void stop() {
		stopPlayback();
		if (mRecorder == null) {
			return;
		}
		try {
			// MediaRecorder.stop throws when too little was captured; this is ignored so that the
			// recorder is still released and the listener told.
			mRecorder.stop();
		} catch (RuntimeException ignored) {
		}
		mRecorder.release();
		mRecorder = null;
		// Example: stopping 1100 ms after the start gives 1.
		mSampleLength = (System.currentTimeMillis() - mSampleStart) / 1000;
		setState(IDLE_STATE);
		// Called after the state is already idle, and only when a recorder was running; ending
		// playback alone never calls it.
		if (mListener != null) {
			mListener.recordFinished();
		}
	}

	public void startPlayback(String path, playbackCallback callback) {
		stop();
		mPlayer = new MediaPlayer();
		try {
			mPlayer.setDataSource(path);
			mPlayer.setOnCompletionListener(this);
			mPlayer.prepare();
			mPlayer.start();
		} catch (IOException | RuntimeException e) {
			mPlayer.release();
			mPlayer = null;
			setError(INTERNAL_ERROR);
			return;
		}
		// Added only after playback has really begun, so a failed start never leaves a callback
		// behind.
		mCallbacks.add(callback);
		setState(PLAYING_STATE);
	}

	public void pausePlayback() {
		if (mPlayer == null) {
			return;
		}
		mPlayer.pause();
		setState(PLAYING_PAUSED_STATE);
	}

	public void resumePlayback() {
		if (mPlayer == null) {
			return;
		}
		mPlayer.start();
		setState(PLAYING_STATE);
	}

	/**
	 * Callbacks are not told here; only a natural end, through onCompletion, tells them.
	 */
	public void stopPlayback() {
		if (mPlayer == null) {
			return;
		}
		mPlayer.stop();
		mPlayer.release();
		mPlayer = null;
		setState(IDLE_STATE);
	}

	public void removeCallback(playbackCallback callback) {
		mCallbacks.remove(callback);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// The player is released and the state set to idle before any callback runs, so a callback
		// that starts new playback keeps its player.
		stopPlayback();
		// Callbacks remove themselves while being told, so they are told from a copy.
		for (playbackCallback callback : new ArrayList<playbackCallback>(mCallbacks)) {
			callback.onPlaybackFinished();
		}
	}

	private void setState(int state) {
		mState = state;
		if (mListener != null) {
			mListener.onStateChanged(state);
		}
	}

	private void setError(int error) {
		if (mListener != null) {
			mListener.onError(error);
		}
	}
}
