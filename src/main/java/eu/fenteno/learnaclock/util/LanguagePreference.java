/*
 * A language list preference that offers only the languages for which a speech voice is available.
 * Opening it either uses a voice list handed in earlier or asks SpeechSupport to start the speech
 * engines, showing a progress dialog meanwhile. Both paths end in filtering the entries and
 * showing the list dialog, and closing the dialog releases the speech support.
 */
package eu.fenteno.learnaclock.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Toast;

import eu.fenteno.learnaclock.base.R;
import eu.fenteno.learnaclock.speech.SpeechSupport;
import eu.fenteno.learnaclock.speech.SupportedVoices;

import java.util.ArrayList;
import java.util.List;

public class LanguagePreference extends ListPreference {

	private static String TAG = "LanguagePreference";
	private SpeechSupport speechSupport = new SpeechSupport();
	private List<SupportedVoices> supportedVoices;
	
	public LanguagePreference(Context context) {
		super(context);
	}
	
	public LanguagePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Only this constructor loads the full language arrays from resources; the other two leave
	 * entries to XML attributes or later setup.
	 */
	public LanguagePreference(Context context, List<SupportedVoices> supportedVoices) {
		super(context);
		this.supportedVoices = supportedVoices;
		setEntries(R.array.pref_languages);
		setEntryValues(R.array.pref_languages_values);
	}

	public void setSupportedVoices(List<SupportedVoices> supportedVoices) {
		this.supportedVoices = supportedVoices;
	}

	/**
	 * Lets code open the list as if the preference had been clicked.
	 */
	public void show() {
        onClick();
    }
    
	@Override
	protected void onClick() {
		if(supportedVoices != null) {
			filterEntriesAndShowDilaog(supportedVoices);
		} else {
			// The progress dialog is indeterminate and cancelable; cancelling only closes it, and
			// the callbacks below still run and open the list.
			final ProgressDialog dialog = ProgressDialog.show(getContext(), getContext().getResources().getString(R.string.progress_language_title), 
															  getContext().getResources().getString(R.string.progress_language_text),
	                true, true, new DialogInterface.OnCancelListener() { 
				public void onCancel(DialogInterface dialog) { 
					
				} 
			});
			speechSupport.initAll(getContext(), new SpeechSupport.SpeechEnginesInitListener() {
				
				@Override
				public void speechEnginesInitialized(List<SupportedVoices> supportedVoices) {
					dialog.dismiss();
					filterEntriesAndShowDilaog(supportedVoices);
				}
				
				@Override
				public void speechEnginesInitFailed(List<SupportedVoices> supportedVoices) {
					dialog.dismiss();
					Toast toast = Toast.makeText(getContext(), getContext().getResources().getString(R.string.tts_engine_init_error), Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 0);
					toast.show();
					filterEntriesAndShowDilaog(supportedVoices);
				}
			});
		}
	}

	/**
	 * Keeps entries and values paired by index, ordered by the voice list, matching each voice's
	 * enum name against the values; values with no voice are dropped. Example: voices [B, A]
	 * against values [A, B, C] give [B, A]. The reduced arrays replace the current ones, so a
	 * second call filters the already reduced set.
	 */
	private void filterEntriesAndShowDilaog(List<SupportedVoices> _supportedVoices) {
		List<CharSequence> values = new ArrayList<CharSequence>();
		List<CharSequence> entries = new ArrayList<CharSequence>();
		
		for (SupportedVoices voice : _supportedVoices) {
			for (int i=0; i < getEntryValues().length; i++) {
				if(voice.name().equals(getEntryValues()[i])) {
					values.add(getEntryValues()[i]);
					entries.add(getEntries()[i]);
				}
			}
		}
		setEntries(entries.toArray(new CharSequence[entries.size()]));
		setEntryValues(values.toArray(new CharSequence[values.size()]));
		
		showDialog(null);
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		speechSupport.release();
	}
}
