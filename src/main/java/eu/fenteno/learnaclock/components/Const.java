/*
 * Holds one shared string constant that names a schema namespace.
 */
package eu.fenteno.learnaclock.components;

public class Const {
    public static final String CUSTOM_SCHEMA_NAMESPACE = "http://fenteno.eu/schema/android";
}
