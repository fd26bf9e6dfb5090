/*
 * Parses the running Java's major version out of the specification version property.
 */
package pl.dorrania.bootstrap.utils;

public class JavaVersion {
	/**
	 * The running Java's feature number: 8 for "1.8", 17 for "17".
	 */
	public static int get () {
		String version = System.getProperty("java.specification.version");
		// Before Java 9 the property reads like "1.8", so the "1." prefix is dropped to leave "8".
		if (version.startsWith("1.")) {
			version = version.substring(2);
		}
		int dot = version.indexOf('.');
		return Integer.parseInt(dot == -1 ? version : version.substring(0, dot));
	}
}
