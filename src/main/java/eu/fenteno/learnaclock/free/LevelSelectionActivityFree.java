package eu.fenteno.learnaclock.free;

/**
 * {@link eu.fenteno.learnaclock.LevelSelectionActivity} for the free version
 *
 */
public class LevelSelectionActivityFree extends
		AbstractLevelSelectionActivityFree {

	/**
	 * Always false, so this variant reports IAB as unavailable.
	 */
	@Override
	protected boolean isIabAvailable() {
		return false;
	}
}
