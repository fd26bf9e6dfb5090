/*
 * Classifies the host OS from the os.name property, opens links in the desktop browser, and picks
 * the per-OS game folder that getWorkingDirectory returns.
 */
package pl.dorrania.bootstrap.utils;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;
import java.util.Locale;

import pl.dorrania.bootstrap.Log;

public class OSUtils {
	public enum OS {
		WIN, MACOS, LINUX, UNKNOWN
	}

	public static OS getOS () {
		// Locale.ROOT keeps the lowercasing independent of the default locale; a missing property
		// gives "" and so UNKNOWN.
		String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
		if (name.contains("win")) {
			return OS.WIN;
		} else if (name.contains("mac")) {
			return OS.MACOS;
		} else if (name.contains("linux") || name.contains("unix")) {
			return OS.LINUX;
		}
		return OS.UNKNOWN;
	}

	public static boolean isWindows64Bit () {
		// Windows defines this variable only on a 64-bit system, so this tests the OS, not the
		// JVM's own bitness.
		return System.getenv("ProgramFiles(x86)") != null;
	}

	public static void openLink (URI uri) {
		try {
			Desktop.getDesktop().browse(uri);
		} catch (Exception e) {
			// Failures, including Desktop being unsupported on this platform, are logged and not
			// thrown.
			Log.error("Failed to open " + uri, e);
		}
	}

	/**
	 * The game folder that the launcher takes, by the usual layout on each OS.
	 */
	public static File getWorkingDirectory () {
		String userHome = System.getProperty("user.home", ".");
		switch (getOS()) {
			case WIN:
				String appData = System.getenv("APPDATA");
				// Without APPDATA the folder goes under the user's home instead.
				return new File(appData != null ? appData : userHome, ".minecraft");
			case MACOS:
				return new File(userHome, "Library/Application Support/minecraft");
			default:
				return new File(userHome, ".minecraft");
		}
	}
}
