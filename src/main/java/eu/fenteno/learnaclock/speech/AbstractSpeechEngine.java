/*
 * Base for speech engines that play recorded sound assets through one shared MediaPlayer. init
 * must run first: it takes the context's AssetManager and creates the player, which playSoundFiles
 * later hands to a ChainPlayer. setLocaleInternal builds a Resources object bound to the selected
 * locale. setCurrentLocale stores the locale whose language code picks the per-language file
 * paths.
 */
package eu.fenteno.learnaclock.speech;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class AbstractSpeechEngine implements SpeechEngine {
	private static final String TAG = "AbstractSpeechEngine";
	public static final String MEDIA_EXTENSION_MP3 = "mp3";
	public static final String MEDIA_EXTENSION = "wav";
	protected MediaPlayer mediaPlayer;
	protected AssetManager assetManager;
	protected Resources resources;
	private Locale currentLocale;

	@Override
	public void release() {
		if(mediaPlayer != null) {
			mediaPlayer.release();
		}
	}

	/**
	 * Creates the player on first use. Later calls return the existing player to its idle state so
	 * it can take a new data source.
	 */
	public void reset() {
		if(mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
		} else {
			mediaPlayer.reset();
		}
	}

	@Override
	public void init(Context context) {
		assetManager = context.getAssets();
		reset();
	}

	protected final void setLocaleInternal(Context context, Locale selectedLocale) {
		resources = createResources(context, selectedLocale);
	}

	/**
	 * Returns a Resources view over the app's assets that uses the context's configuration with
	 * the locale replaced, so string lookups through it follow the selected language.
	 */
	public static Resources createResources(Context context, Locale selectedLocale) {
		Configuration conf = context.getResources().getConfiguration();
		conf.locale = selectedLocale;
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return new Resources(context.getAssets(), metrics, conf);
	}

	/**
	 * Null entries are skipped. If none remain, the listener is called at once, so a caller
	 * waiting for completion still gets its callback. pause is handed to the ChainPlayer as the
	 * gap between files.
	 */
	protected void playSoundFiles(final OnSpeechCompletionListener complListener, long pause, final SoundFile... text) {
		List<String> fileNames = new ArrayList<String>(text.length);
		for (int i = 0; i < text.length; i++) {
			if (text[i] != null) {
				String file = text[i].getFilepath(getCurrentLanguage());
				fileNames.add(file);
			}
		}
		if(fileNames.size() > 0) {
			ChainPlayer player = new ChainPlayer(fileNames, assetManager, mediaPlayer);
			player.setPauseTime(pause);
			if (complListener != null) {
				player.setOnCompletionListener(complListener);
			}
			player.play();
		} else if(complListener != null) {
			complListener.onCompletion();
		}
	}

	@Override
	public void stopPlay() {
		if(this.mediaPlayer != null) {
			// stop throws IllegalStateException in states where stopping isn't allowed, such as
			// idle; swallowing it lets stopPlay be called whether or not anything is playing.
			try {
				this.mediaPlayer.stop();
			} catch (IllegalStateException ise) {
			}
		}
	}

	public Locale getCurrentLocale() {
		return currentLocale;
	}

	public void setCurrentLocale(Locale currentLocale, Context context) {
		this.currentLocale = currentLocale;
	}

	/**
	 * Yields null when no locale has been set, and that null is what SoundFile.getFilepath then
	 * receives.
	 */
	protected String getCurrentLanguage() {
		return currentLocale == null ? null : getCurrentLocale().getLanguage();
	}

    @Override
    public float getDelayFactor() {
        return 1f;
    }
}
