/*
 * Plays a list of asset files one after another on a MediaPlayer it is given, optionally with a
 * fixed gap between them. play opens the file at the current index, prepares and starts it, and
 * installs a completion callback that advances the index and calls play again. Only the last file
 * gets the caller's listener directly. The index is never reset, so one instance plays its list
 * once.
 */
package eu.fenteno.learnaclock.speech;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public class ChainPlayer {
	private static final String TAG = "ChainPlayer";
	private MediaPlayer.OnCompletionListener onCompletionListener;
	private MediaPlayer mediaPlayer;
	private List<String> files;
	private int index = 0;
	private AssetManager assetManager;
	private long pauseTime;

	public ChainPlayer(List<String> files, AssetManager assetManager, MediaPlayer mediaPlayer) {
		this.files = files;
		this.assetManager = assetManager;
		this.mediaPlayer = mediaPlayer;
	}

	/**
	 * Adapts the speech listener to MediaPlayer's callback type. A null argument leaves any
	 * earlier adapter unchanged.
	 */
	public void setOnCompletionListener(final OnSpeechCompletionListener onCompletionListener) {
		if(onCompletionListener != null) {
			this.onCompletionListener = new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					onCompletionListener.onCompletion();
				}
			};
		}
	}

	public void play() {
        try {
            if (mediaPlayer.isPlaying()) mediaPlayer.stop();
        } catch (IllegalStateException ise) {
            Log.e(TAG, "illegal state " + files.get(index), ise);
        }
		// Past the end of the list, which an empty list reaches on the first call, the listener
		// fires at once without opening any file.
		if(index >= files.size()) {
			if(onCompletionListener != null) {
				onCompletionListener.onCompletion(mediaPlayer);
			}
		} else {
			try {
				AssetFileDescriptor fd = assetManager.openFd(files.get(index));
				if (fd.getFileDescriptor().valid()) {
					try {
						mediaPlayer.reset();
						mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
						mediaPlayer.prepare();
					} catch (IllegalStateException ise) {
						Log.e(TAG, "illegal state " + files.get(index), ise);
					}
					fd.close();

					// The last file hands completion straight to the caller, and each earlier file
					// gets an intermediate callback that moves on to the next. For three files,
					// files 0 and 1 chain on and file 2's end reaches the listener.
					if (index == files.size() - 1) {
						mediaPlayer.setOnCompletionListener(onCompletionListener);
					} else {
						mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								index++;
								if (index < files.size()) {
									// pauseTime is in milliseconds: the next file starts after
									// that gap, posted to the completion callback's thread.
									if (pauseTime > 0) {
										new Handler().postDelayed(new Runnable() {
											@Override
											public void run() {
												play();
											}
										}, pauseTime);
									} else {
										play();
									}
								} else {
									if ( onCompletionListener != null) {
										onCompletionListener.onCompletion(mp);
									}
								}
							}
						});
					}
					try {
						mediaPlayer.start();
					} catch (IllegalStateException ise) {
						Log.e(TAG, "illegal state " + files.get(index), ise);
					}
				}
			} catch (FileNotFoundException fnfe) {
				Log.e(TAG, "File not found:" + fnfe.getMessage());
				if(onCompletionListener != null) {
					onCompletionListener.onCompletion(mediaPlayer);
				}
			} catch (IOException ioe) {
				Log.e(TAG, ioe.getMessage());
			}
		}
	}

	public void setPauseTime(long pauseTime) {
		this.pauseTime = pauseTime;
	}
}
