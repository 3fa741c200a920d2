/*
 * Declares one boolean check on a preference key string, with the rule left to implementations.
 */
package eu.fenteno.learnaclock.util;

public interface QuarterConfiguration {
	public boolean isNotPrefQuartervorKey(String key);
}
