package eu.fenteno.learnaclock.speech;

// listener get called when speech ends
public interface OnSpeechCompletionListener {
    /**
     * May run before the play call returns, because NoVoiceSpeechEngine calls it directly.
     */
    void onCompletion();
}
