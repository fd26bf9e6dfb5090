/*
 * File, JSON and sleep helpers: create a file along with its folders, test whether text parses as
 * a JSON object, delete a path if present, and sleep without a checked exception.
 */
package pl.dorrania.bootstrap.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
	/**
	 * Creates the file, and its parent folders, when it is missing.
	 */
	public static void createRawFile (File file) throws IOException {
		File parent = file.getParentFile();
		// mkdirs is only tried, and its false result only counts as failure, when the parent is
		// absent.
		if (parent != null && !parent.exists() && !parent.mkdirs()) {
			throw new IOException("Unable to create directory: " + parent);
		}
		if (!file.exists() && !file.createNewFile()) {
			throw new IOException("Unable to create file: " + file);
		}
	}

	public static boolean isJSONValid (String data) {
		try {
			// Only a JSON object passes; a JSON array or a bare value makes the constructor throw,
			// which gives false.
			new JSONObject(data);
			return true;
		} catch (JSONException e) {
			return false;
		}
	}

	public static void deleteFile (Path path) throws IOException {
		Files.deleteIfExists(path);
	}

	public static void sleep (long duration, TimeUnit unit) {
		try {
			unit.sleep(duration);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so callers can still see it; the sleep simply ends
			// early.
			Thread.currentThread().interrupt();
		}
	}
}
