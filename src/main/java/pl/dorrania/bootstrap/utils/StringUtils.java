/*
 * Converts between strings and UTF-8 bytes, and offers small helpers for byte reversal,
 * stack-trace text and substring counting.
 */
package pl.dorrania.bootstrap.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

public class StringUtils {
	public static byte[] getBytes (String string) {
		return string.getBytes(StandardCharsets.UTF_8);
	}

	public static String getString (byte[] bytes) {
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/**
	 * A new array holding the bytes back to front.
	 */
	public static byte[] reverseBytes (byte[] bytes) {
		byte[] reversed = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			// Each byte goes to its mirror position: for length 3, reversed[0] takes bytes[2] and
			// reversed[1] takes bytes[1].
			reversed[i] = bytes[bytes.length - 1 - i];
		}
		return reversed;
	}

	public static String getStackTrace (Throwable throwable) {
		StringWriter writer = new StringWriter();
		throwable.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	public static int countMatches (String string, String part) {
		int count = 0;
		// Matches never overlap, because the next search starts past the end of the last match:
		// "aaaa" holds "aa" twice, not three times.
		for (int i = string.indexOf(part); i != -1; i = string.indexOf(part, i + part.length())) {
			count++;
		}
		return count;
	}
}
