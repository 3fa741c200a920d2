/*
 * Properties format version 1; getPropertiesInstance creates it for every stored version.
 */
package eu.fenteno.learnaclock.props;

public class PropertiesV1 extends AbstractProperties {
	public PropertiesV1() {
		super(1);
	}
}
