/*
 * Builds random strings over the 62 ASCII letters and digits, each character drawn uniformly from
 * one shared java.util.Random.
 */
package pl.dorrania.bootstrap.utils;

import java.util.Random;

public class RandomString {
	private static final String ALPHA_NUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final Random random = new Random();

	public static String getAlphaNumericString (int length) {
		StringBuilder builder = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			// nextInt(62) gives 0..61, so every index into ALPHA_NUMERIC is valid.
			builder.append(ALPHA_NUMERIC.charAt(random.nextInt(ALPHA_NUMERIC.length())));
		}
		return builder.toString();
	}
}
