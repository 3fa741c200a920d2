package eu.fenteno.learnaclock;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import eu.fenteno.learnaclock.base.R;

/**
 * Base Activity for the first screen of the game. Shows an Image, e.g. the logo.
 * The user have only to click on the image to go ahead to the level selection.
 * If no unlock dialog is shown, it starts automatically the next activity
 * after 2 seconds. 
 */
public abstract class StartActivity extends BaseActivity {

    private static final String TAG = "StartActivity";

    private final Handler handler = new Handler();

    private final Runnable advance = new Runnable() {
        @Override
        public void run() {
            startNextActivity();
        }
    };

    // -----------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.start_activity);
        // Resources are initialised before any dialog or the next activity needs them.
        initResources();

        ImageView gridview = (ImageView)findViewById(R.id.imageViewLogo);
        // Tapping the logo starts the next activity at once, without waiting for the delay.
        gridview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                startNextActivity();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A non-null dialog replaces the automatic advance. Each resume without a dialog schedules
        // the start after 2000 ms; a pause ends it.
        Dialog dialog = askToUnlockFirstLevels();
        if (dialog != null) {
            dialog.show();
        } else {
            handler.postDelayed(advance, 2000);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(advance);
    }

    /**
     * Start the next Activity, the level selection.
     * Subclasses must implement this method.
     */
    protected abstract void startNextActivity();

    /**
     * If it should show a dialog message for unlocking the first level,
     * returns the dialog, otherwise returns null.
     * The default implementation returns null.
     * @return the Dialog to ask the user about unlocking the first level, or null
     *         otherwise.
     */
    protected Dialog askToUnlockFirstLevels() {
        // Returning null means the screen advances automatically after the delay.
        return null;
    }
}
