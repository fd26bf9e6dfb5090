/*
 * Holds the OS version read once at class load, or "" when the property is unset.
 */
package pl.dorrania.bootstrap.utils.fx;

public class RuntimeProperties {
	public static final String OS_VERSION = System.getProperty("os.version", "");
}
