/*
 * Computes a file's SHA-1 as a lowercase hex string and compares it with an expected hash. equals
 * checks its inputs, then calls sha1(File), which hands off to sha1(Path). Failures are logged and
 * become false or null instead of exceptions.
 */
package pl.dorrania.bootstrap.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Formatter;

import org.jetbrains.annotations.Nullable;

import pl.dorrania.bootstrap.Log;

public class Checksum {
	public static boolean equals (File file, String hash) {
		if (file == null || !file.exists()) {
			Log.println("File '" + (file != null ? file.getAbsolutePath() : "null") + "' doesn't exist!");
			return false;
		} else if (hash == null || hash.isEmpty()) {
			Log.println("Hash is null or empty!");
			return false;
		}
		String fileHash = sha1(file);
		// The comparison is case-sensitive, so an uppercase expected hash never matches the
		// lowercase output.
		boolean equals = hash.equals(fileHash);
		Log.println("Checksum check: '" + (fileHash != null ? fileHash : "null") + (equals ? "' == '" : "' != '") + hash + "'?");
		return equals;
	}
	@Nullable
	public static String sha1 (File file) {
		return sha1(file.toPath());
	}
	@Nullable
	public static String sha1 (Path path) {
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
			try (InputStream is = new BufferedInputStream(Files.newInputStream(path))) {
				byte[] buffer = new byte[1024];
				int read;
				// Reads 1024-byte chunks and feeds only the bytes actually read to the digest, so
				// the whole file is never held in memory.
				while ((read = is.read(buffer)) != -1) {
					messageDigest.update(buffer, 0, read);
				}
			}
			try (Formatter formatter = new Formatter()) {
				for (byte byteValue : messageDigest.digest()) {
					// Each signed byte becomes two lowercase hex digits (for example -1 gives
					// "ff"), so a SHA-1 digest yields 40 characters.
					formatter.format("%02x", byteValue);
				}
				return formatter.toString();
			}
		} catch (NoSuchAlgorithmException | IOException e) {
			Log.println("Error while calculating SHA1 hash:\n" + StringUtils.getStackTrace(e));
			e.printStackTrace();
		}
		return null;
	}
}
