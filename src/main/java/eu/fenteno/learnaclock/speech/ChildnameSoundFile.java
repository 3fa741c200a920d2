/*
 * Builds the sound file for the child's name chosen in preferences. The stored value names the wav
 * asset in the "names" folder, and its position in the values array picks the display name, with
 * "!" appended, from the parallel names array. Returns null when no name is stored; a value that
 * matches no entry leaves the text null.
 */
package eu.fenteno.learnaclock.speech;

import android.content.SharedPreferences;
import android.content.res.Resources;

import eu.fenteno.learnaclock.base.R;

public class ChildnameSoundFile extends SoundFile {
	private static final String TAG = "ChidnameSoundFile";

	private ChildnameSoundFile(String filename, String stringValue) {
		super(filename, "names", stringValue);
	}

	public static ChildnameSoundFile createNameFile(SharedPreferences pref, Resources resources) {
		ChildnameSoundFile file = null;
		String value = pref.getString("pref_childnames_key", null);
		if(value != null && value.length() != 0) {
			String[] values = resources.getStringArray(R.array.pref_childnames_values);
			String childName = null;
			for(int i = 0; i < values.length; i++) {
				if(value.equals(values[i])) {
					childName = resources.getStringArray(R.array.pref_childnames)[i] + "!";
					break;
				}
			}
			file = new ChildnameSoundFile(value + "." + AbstractSpeechEngine.MEDIA_EXTENSION, childName);
		}
		return file;
	}
}
