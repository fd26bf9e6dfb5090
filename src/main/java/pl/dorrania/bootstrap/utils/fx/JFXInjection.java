/*
 * buildDependencyUrlsList fills a shared, ordered map from jar URL to local file.
 * areLocalDependenciesValid and getLocalDependencies then check the map against the disk and
 * download the entries that are missing, and ensureJavafxSupport appends every mapped jar to the
 * system class path. The map and the controller are static, so each new build replaces the list
 * for all later calls. Each Downloader gets whatever controller setController last stored.
 */
package pl.dorrania.bootstrap.utils.fx;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import pl.dorrania.bootstrap.Bootstrap;
import pl.dorrania.bootstrap.Log;
import pl.dorrania.bootstrap.downloader.Downloader;
import pl.dorrania.bootstrap.ui.IController;
import pl.dorrania.bootstrap.utils.JavaVersion;
import pl.dorrania.bootstrap.utils.OSUtils;
import pl.dorrania.bootstrap.utils.URLUtils;

/**
 * The JavaFX modules that the launcher needs, which Java 9+ no longer carries: their jars for this
 * OS and CPU, fetched from a Maven repository into the libraries directory.
 */
public class JFXInjection {
	/**
	 * LinkedHashMap keeps the modules' order, so downloads and class-path appends follow the list
	 * as given.
	 */
	private static final Map<URL, File> dependencies = new LinkedHashMap<>();
	private static IController controller;

	public static void buildDependencyUrlsList(String maven, String version, List<Object> modules) {
		dependencies.clear();
		File directory = Bootstrap.getCurrentInstance().getLibrariesDirectory();
		// For repository R, version 21.0.12 and module javafx-base on x64 Linux, the URL becomes
		// R/org/openjfx/javafx-base/21.0.12/javafx-base-21.0.12-linux.jar, saved under that file
		// name.
		String repository = maven.endsWith("/") ? maven : maven + "/";
		String classifier = getClassifier();
		for (Object module : modules) {
			// Modules are turned into names through toString, so any element type whose text is
			// the module name works.
			String name = module + "-" + version + "-" + classifier + ".jar";
			URL url = URLUtils.constantURL(repository + "org/openjfx/" + module + "/" + version + "/" + name);
			dependencies.put(url, new File(directory, name));
		}
	}

	public static boolean areLocalDependenciesValid() {
		// An empty map counts as valid, since allMatch is true when there are no elements.
		return dependencies.values().stream().allMatch(File::isFile);
	}

	public static void setController(IController controller) {
		JFXInjection.controller = controller;
	}

	public static void getLocalDependencies() {
		dependencies.forEach((url, file) -> {
			if (!file.isFile()) {
				// run is called directly, so the downloads happen one after another on the calling
				// thread. A file that is already present is neither fetched nor checked.
				new Downloader(controller, url, file).run();
			}
		});
	}

	/**
	 * On Java 9+, appends the jars to the application class loader, which the launcher's class
	 * loader delegates to; AccessPatcher.patch() must have opened its package first.
	 */
	public static void ensureJavafxSupport() {
		if (JavaVersion.get() < 9) {
			return;
		}
		ClassLoader loader = ClassLoader.getSystemClassLoader();
		try {
			// The method is looked up on the loader's runtime class, the JDK's internal
			// application class loader, and setAccessible succeeds only once that package is open.
			Method append = loader.getClass().getDeclaredMethod("appendToClassPathForInstrumentation", String.class);
			append.setAccessible(true);
			for (File file : dependencies.values()) {
				append.invoke(loader, file.getAbsolutePath());
				Log.println("Added " + file.getName() + " to the class path");
			}
		} catch (ReflectiveOperationException | RuntimeException e) {
			Log.error("Failed to add JavaFX to the class path", e);
		}
	}

	private static String getClassifier() {
		String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
		// Only ARM64 adds a suffix, and Windows ignores it. Any OS other than Windows and macOS,
		// UNKNOWN included, is treated as Linux, so macOS on aarch64 gives "mac-aarch64".
		String suffix = arch.equals("aarch64") || arch.equals("arm64") ? "-aarch64" : "";
		switch (OSUtils.getOS()) {
			case WIN:
				return "win";
			case MACOS:
				return "mac" + suffix;
			default:
				return "linux" + suffix;
		}
	}
}
