/*
 * Reads an input stream to its end, either into another stream or into a UTF-8 string through
 * StringUtils.getString.
 */
package pl.dorrania.bootstrap.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtils {
	public static String toString (InputStream input) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		copy(input, output);
		return StringUtils.getString(output.toByteArray());
	}

	public static void copy (InputStream input, OutputStream output) throws IOException {
		byte[] buffer = new byte[8192];
		int read;
		// read gives -1 only at end of stream, and each chunk is written as read; neither stream
		// is closed here.
		while ((read = input.read(buffer)) != -1) {
			output.write(buffer, 0, read);
		}
	}
}
