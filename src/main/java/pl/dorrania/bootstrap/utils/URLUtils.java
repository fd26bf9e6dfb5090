/*
 * Fetches text or JSON from URLs and builds URI and URL constants. getJSONFromURL reads through
 * getStringFromURL, which opens a stream via makeConnection with fixed timeouts. A read failure
 * yields an empty Optional, after an alert and help hint if asked.
 */
package pl.dorrania.bootstrap.utils;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Optional;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

import pl.dorrania.bootstrap.downloader.Downloader;
import pl.dorrania.bootstrap.ui.swing.AlertUtils;

public class URLUtils {
	//Returns the content read from the URL, or an empty Optional if reading fails.
	public static Optional<String> getStringFromURL (URL url, boolean showError) {
		// try-with-resources closes the stream even when reading fails.
		try (InputStream inputStream = makeConnection(url)) {
			return Optional.of(IOUtils.toString(inputStream));
		} catch (Exception e) {
			if (showError) {
				AlertUtils.displayException("Error while reading from URL", e);
				Downloader.suggestHelp(e);
			}
			return Optional.empty();
		}
	}

	public static Optional<JSONObject> getJSONFromURL (URL url) {
		// Errors are shown by default. JSONObject::new runs after the try, so a parse failure
		// propagates instead of giving an empty Optional.
		return getStringFromURL(url, true).map(JSONObject::new);
	}

	public static Optional<JSONObject> getJSONFromURL (URL url, boolean showError) {
		return getStringFromURL(url, showError).map(JSONObject::new);
	}
	@Contract("_ -> new")
	@NotNull
	public static URI constantURI (String input) {
		try {
			return new URI(input);
		} catch (URISyntaxException e) {
			// Wrapping in an Error makes a malformed constant string fail hard instead of being
			// handled.
			throw new Error(e);
		}
	}
	@Contract("_ -> new")
	@NotNull
	public static URL constantURL (String input) {
		try {
			return new URL(input);
		} catch (MalformedURLException e) {
			throw new Error(e);
		}
	}

	/**
	 * The caller owns the returned stream and must close it.
	 */
	public static InputStream makeConnection (URL url) throws IOException {
		URLConnection conn = url.openConnection();
		conn.setConnectTimeout(15000); //15 secs
		conn.setReadTimeout(60000); //1 min
		return conn.getInputStream();
	}
}
