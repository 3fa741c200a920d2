/*
 * Routes StartActivity's next step to LevelSelectionActivityFree through an explicit intent.
 */
package eu.fenteno.learnaclock.free;

import android.content.Intent;

import eu.fenteno.learnaclock.StartActivity;

public class StartActivityFree extends StartActivity {
	@Override
	protected void startNextActivity() {
		Intent levelIntent = new Intent(this, LevelSelectionActivityFree.class);
		startActivity(levelIntent);
	}
}
