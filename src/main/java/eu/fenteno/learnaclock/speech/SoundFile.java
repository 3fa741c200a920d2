/*
 * Names a sound asset by folder and file name, and may also carry text for it, either as an
 * Android string resource id or as a literal string. getFilepath adds a language folder to the
 * asset path only for entries that carry text. getAsStringResource resolves that text, using the
 * resource id first.
 */
package eu.fenteno.learnaclock.speech;

import android.content.res.Resources;

public abstract class SoundFile {
	// the text of a sound file comes either from a string resource id or from stringValue
	private String filename;
	private String path;

	/**
	 * -1 means no resource id; isResource and getAsStringResource treat any id of 0 or more as
	 * set.
	 */
	private int stringResourceId = -1;
	private String stringValue;

	public SoundFile(String filename, String path) {
		this.filename = filename;
		this.path = path;
	}

	public SoundFile(String filename, String path, int id) {
		this.filename = filename;
		this.path = path;
		this.stringResourceId = id;
	}

	public SoundFile(String filename, String path, String stringValue) {
		this.filename = filename;
		this.path = path;
		this.stringValue = stringValue;
	}

	public String getFilepath(String language) {
		// Example with language "de", path "hours" and file "one.ogg": an entry that carries text
		// gives sounds/de/hours/one.ogg, and any other gives sounds/hours/one.ogg.
		return (isResource()) ? "sounds/" + language + '/' + path + '/' + filename : "sounds/" + path + '/' + filename;
	}

	public int getResourceId() {
		return stringResourceId;
	}

	public boolean isResource() {
		return stringResourceId >= 0 || stringValue != null;
	}

	public String getStringValue() {
		return stringValue;
	}

	public String getAsStringResource(Resources res) {
		// With neither an id nor a string value set, this returns null.
		return (stringResourceId >= 0) ? res.getString(stringResourceId) : stringValue;
	}

}
