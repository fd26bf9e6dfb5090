/*
 * Bootstraps a desktop launcher in one pass driven from the constructor. It parses command-line
 * options, prepares the working, launcher and JavaFX library directories, and turns lines of a
 * VM-options file into system properties. It then loads a JSON manifest, either fetched from a
 * mirror or read from an encoded local cache, and keeps it in DATA. That manifest drives the later
 * steps in order: a version gate for the bootstrap itself, SHA-1 validation of launcher files and
 * JavaFX modules, chained binary patches, full downloads with optional XZ unpacking, and a
 * dependency download. Finally a separate thread loads the launcher jar in its own class loader
 * and calls its constructor reflectively.
 */
package pl.dorrania.bootstrap;

import net.md_5.jbeat.Patcher;
import org.json.JSONObject;
import org.tukaani.xz.XZInputStream;
import com.github.zafarkhaja.semver.Version;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Stream;

import joptsimple.ArgumentAcceptingOptionSpec;
import joptsimple.NonOptionArgumentSpec;
import joptsimple.OptionException;
import joptsimple.OptionParser;
import joptsimple.OptionSet;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

import pl.dorrania.bootstrap.downloader.Downloader;
import pl.dorrania.bootstrap.exceptions.FatalBootstrapError;
import pl.dorrania.bootstrap.ui.swing.AlertUtils;
import pl.dorrania.bootstrap.utils.Checksum;
import pl.dorrania.bootstrap.utils.IOUtils;
import pl.dorrania.bootstrap.utils.JavaVersion;
import pl.dorrania.bootstrap.utils.OSUtils;
import pl.dorrania.bootstrap.utils.RandomString;
import pl.dorrania.bootstrap.utils.StringUtils;
import pl.dorrania.bootstrap.utils.URLUtils;
import pl.dorrania.bootstrap.utils.Utils;
import pl.dorrania.bootstrap.utils.fx.AccessPatcher;
import pl.dorrania.bootstrap.utils.fx.JFXInjection;
import pl.dorrania.bootstrap.utils.fx.RuntimeProperties;

/**
 * One instance per run; the constructor does all the work, so main only needs to create it, and
 * other code reaches it through the static instance field.
 */
public class Bootstrap {
    /**
     * Main instance, you can get it through <code>Bootstrap.getCurrentInstance()</code>
     */
    private static Bootstrap instance;

    /**
     * User interface, bootstrap doesn't have any visual representation of its own, so it uses a separate UI
     * @see IUserInterface
     */
    private IUserInterface userInterface;
    /**
     * Set by --force; it makes initialize run the patch, update and dependency steps even when
     * checkUpdate reports that everything is current.
     */
    private boolean forceUpdate;
    /**
     * Non-option arguments, for example everything after '--', handed unchanged to the launcher's
     * constructor as its String[] argument.
     */
    private String[] remainderArgs;

    /**
     * Root for every other path; manifest file keys are resolved against it, and isInsideDirectory
     * uses it as the bound those keys must stay within.
     */
    private File workingDirectory;
    private File launcherDirectory;
    private File librariesDirectory;
    /**
     * Lies directly in the working directory, not in launcherDirectory, so the temporary copy
     * patchLauncher makes beside it is among the .tmp files that cleanLegacyFiles deletes on the
     * next run.
     */
    private File launcherJar;
    /**
     * Encoded copy of the last manifest fetched; it is written by saveLocalCache and used by
     * readLocalCache only when no mirror answers.
     */
    private File launcherData;

    /**
     * Parsed manifest; it stays null until readData succeeds, and isUpToDate, checkUpdate,
     * patchFiles and updateFiles all read it without a null check, so they must run after
     * readData.
     */
    private JSONObject DATA = null;

    public Bootstrap(String[] args) {
        // Assigned before anything else, so getCurrentInstance returns this object even when one
        // of the early returns below leaves the remaining fields unset.
        instance = this;

        ArgumentAcceptingOptionSpec<File> workingDirectoryOption;
        NonOptionArgumentSpec<String> nonOptions;
        OptionParser optionParser;
        OptionSet optionSet;

        optionParser = new OptionParser();
        // Unknown options are ignored instead of rejected, so the OptionException branch is
        // reached only when a known option is malformed, for example --workDir given without a
        // value.
        optionParser.allowsUnrecognizedOptions();
        optionParser.accepts("help", "Show help").forHelp();
        optionParser.accepts("force", "Force updating");
        // When --workDir is absent, OSUtils.getWorkingDirectory() supplies the directory, parsed
        // as a File.
        workingDirectoryOption = optionParser.accepts("workDir", "Optional").withRequiredArg().ofType(File.class).defaultsTo(OSUtils.getWorkingDirectory());
        nonOptions = optionParser.nonOptions();

        try {
            try {
                optionSet = optionParser.parse(args);
            } catch (OptionException e) {
                // Printing help ends construction here; no directories are created and initialize
                // never runs.
                optionParser.printHelpOn(System.out);
                System.out.println("(to pass in arguments to minecraft directly use: '--' followed by your arguments");
                return;
            }

            if (optionSet.has("help")) {
                optionParser.printHelpOn(System.out);
                return;
            }

        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        if (OSUtils.getOS() == OSUtils.OS.WIN) {
            String userName = System.getProperty("user.name", "User");
            // True only if every UTF-16 char of the name is below 128. For example, "Jan" passes
            // and "Łukasz" fails; the failure only warns and startup continues.
            boolean isAsciiOnly = userName.chars().allMatch(c -> c < 128);
            if (!isAsciiOnly) {
                Log.warn("[!] Your username in Windows contains non-ASCII characters, your name should contain only ASCII characters.\nThis may cause problems with starting the game or even the launcher!");
                AlertUtils.displayWarning("Warning", "Your username in Windows contains non-ASCII characters, your name should contain only letters and numbers.\nThis may cause problems with starting the game or even the launcher!");
            }
        }

        try {
            File bootstrapJar = new File(Bootstrap.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            // A path containing "!" followed by the separator, such as C:\a!\b.jar, clashes with
            // the "!/" separator used in jar: URLs, so startup stops. If the location cannot be
            // turned into a URI, the check is skipped instead.
            if (bootstrapJar.getAbsolutePath().contains("!" + File.separator)) {
                Log.warn("Due to java limitation, please do not run this jar in a folder ending with !");
                Log.warn(bootstrapJar.getAbsolutePath());
                AlertUtils.displayWarning("Warning", "Due to java limitation, please do not run this jar in a folder ending with !\n" + bootstrapJar.getAbsolutePath());
                return;
            }
        } catch (URISyntaxException e) {
            Log.error("Failed to get bootstrap jar path", e);
        }

        // The directory is first validated, then created: an existing non-directory is an Error,
        // and a missing directory must be created successfully.
        workingDirectory = optionSet.valueOf(workingDirectoryOption);
        if (workingDirectory.exists() && !workingDirectory.isDirectory()) {
            throw new Error("Invalid working directory: " + workingDirectory);
        }

        if (!workingDirectory.exists() && !workingDirectory.mkdirs()) {
            throw new Error("Unable to create directory: " + workingDirectory);
        }

        forceUpdate = optionSet.has("force");
        remainderArgs = optionSet.valuesOf(nonOptions).toArray(new String[0]);

        // Layout: the launcher jar sits in the working directory, while its data, logs, VM options
        // and patches sit in the launcher subdirectory.
        launcherDirectory = new File(workingDirectory, "sklauncher");
        launcherJar = new File(workingDirectory, "sklauncher-fx.jar");
        launcherData = new File(launcherDirectory, "sklauncher_data.bin");

        if (launcherDirectory.exists() && !launcherDirectory.isDirectory()) {
            throw new Error("Invalid directory: " + launcherDirectory);
        }

        if (!launcherDirectory.exists() && !launcherDirectory.mkdirs()) {
            throw new Error("Unable to create directory: " + launcherDirectory);
        }

        // JavaFX libraries get their own subdirectory, validated and created in the same way; it
        // is exposed through getLibrariesDirectory.
        librariesDirectory = new File(launcherDirectory, "javafx");

        if (librariesDirectory.exists() && !librariesDirectory.isDirectory()) {
            throw new Error("Invalid directory: " + librariesDirectory);
        }

        if (!librariesDirectory.exists() && !librariesDirectory.mkdirs()) {
            throw new Error("Unable to create directory: " + librariesDirectory);
        }

        File launcherLog = new File(launcherDirectory, "sklauncher_logs.txt");
        // The log file is set before the UI is created and before the version and system-property
        // lines below are written.
        Log.setLogFile(launcherLog);
        userInterface = selectUserInterface();
        userInterface.initializeFrame();
        Log.println("SKlauncher " + BootstrapConstants.getVersionName());
        // The date is formatted in a fixed German medium style, whatever the user's locale, so log
        // timestamps always have the same shape.
        Log.println(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.GERMAN).format(new Date()));
        String[] properties = new String[]{"os.name", "os.version", "os.arch", "java.version", "java.vendor", "sun.arch.data.model"};
        for (String property : properties) {
            Log.println("System.getProperty('" + property + "') == '" + System.getProperty(property) + "'");
        }
        // The VM options become system properties before initialize, so the network, UI and
        // launcher code that runs afterwards sees them.
        readVMOptions();
        initialize();
    }

    public static void main(String[] args) {
        new Bootstrap(args);
    }

    public static Bootstrap getCurrentInstance() {
        return instance;
    }

    private void readVMOptions() {
        File launcherVMOptions = new File(launcherDirectory, "sklauncher.vmoptions");
        // A missing file, or a path that is not a regular file, is replaced by the copy bundled as
        // a classpath resource before reading.
        if (!launcherVMOptions.exists() || !launcherVMOptions.isFile()) {
            extractVMOptions(launcherVMOptions);
        }
        Log.println("Reading VM options from " + launcherVMOptions);
        try (Stream<String> stream = Files.lines(Paths.get(launcherVMOptions.toURI()))) {
            // Only lines containing '=' are used, split at the first '='. For example, "a.b=x=y"
            // sets property "a.b" to "x=y". Lines without '=' are skipped.
            stream.filter(line -> line.contains("=")).forEach(line -> {
                String[] vmOptionSplit = line.split("=", 2);
                System.setProperty(vmOptionSplit[0], vmOptionSplit[1]);
                Log.println("System.setProperty('" + vmOptionSplit[0] + "', '" + vmOptionSplit[1] + "')");
            });
        } catch (IOException e) {
            AlertUtils.displayException("Error", e);
            // The file is deleted on a read failure, so the next run extracts a fresh copy from
            // the bundled resource.
            launcherVMOptions.delete();
        }
    }

    public void initialize() {
        cleanLegacyFiles();

        // Picks the manifest URL from the first usable mirror; if no mirror yields one, the empty
        // Optional makes readData fall back to the local cache.
        Optional<URL> mirrorUrl = getRemoteConfigUrl(0);
        // Any failure to obtain a manifest is fatal, because every later step reads DATA.
        if (!readData(mirrorUrl.orElse(null))) {
            Log.println("Failed to read data...");
            AlertUtils.displayWarning("Error", "Updater failed to read data. Please restart the launcher.");
            System.exit(1);
        }

        Log.println("Checking if launcher is up to date...");
        userInterface.getController().setProgressStatus("Checking if launcher is up to date...");
        // An outdated bootstrap exits here; the update dialog, if any, has already been shown by
        // isUpToDate.
        if (!isUpToDate()) {
            System.exit(1);
        }

        Log.println("Validating launcher files...");
        userInterface.getController().setProgressStatus("Validating launcher files...");
        // checkUpdate runs even when --force is given, so its JavaFX dependency list is built
        // before downloadDependencies needs it.
        if (!checkUpdate() || forceUpdate) {
            Log.println("Update is required!");
            userInterface.getController().setProgressStatus("Update is required!");

            // Patching runs first and may bring the jar to a newer hash. updateFiles then
            // downloads in full only the files whose hash still differs from the manifest.
            patchFiles();

            if (!updateFiles()) {
                Log.println("Failed to update files..");
                // The jar is deleted after a failed update, so the next run cannot start a partial
                // or mismatched launcher and must fetch it again.
                launcherJar.delete();
                System.exit(1);
            }

            downloadDependencies();
        }

        // The launcher starts on its own thread; any exception escaping startLauncher, including
        // FatalBootstrapError, is shown in a dialog and ends the process.
        Thread starting = new Thread(() -> {
            userInterface.getController().setProgressStatus("Starting the launcher...");
            userInterface.getController().setProgress(100.0D);
            Log.println("Starting the launcher..");

            try {
                startLauncher();
            } catch (Exception e) {
                AlertUtils.displayException("Fatal error", e);
                System.exit(1);
            }
        });
        starting.start();
    }

    private void cleanLegacyFiles() {
        // Fixed list of file names removed at startup; each is deleted only if it exists as a
        // regular file.
        File[] oldFiles = new File[]{
                new File(workingDirectory, "sklauncher.jar"),
                new File(launcherDirectory, "launcher.jar"),
                new File(launcherDirectory, "launcher.pack"),
                new File(launcherDirectory, "launcher.pack.lzma"),
                new File(launcherDirectory, "launcher.bps"),
                new File(launcherDirectory, "_IF_YOU_WANT_REINSTALL_LAUNCHER__DELETE_FILES_BELOW"),
                new File(launcherDirectory, "sklauncher.log"),
                new File(launcherDirectory, "sklauncher.data")
        };

        for (File file : oldFiles) {
            if (file.exists() && file.isFile()) {
                file.delete();
            }
        }

        // Removes .tmp files from the working directory, including copies patchLauncher scheduled
        // for deletion that were never removed.
        File[] tmpFiles = workingDirectory.listFiles((dir, name) -> name.endsWith(".tmp"));
        if (tmpFiles != null) {
            for (File file : tmpFiles) {
                file.delete();
            }
        }

        // Removes downloaded patch-<sha1>.bin files left in the launcher directory by patchFiles.
        File[] patchFiles = launcherDirectory.listFiles((dir, name) -> name.startsWith("patch-") && name.endsWith(".bin"));
        if (patchFiles != null) {
            for (File file : patchFiles) {
                file.delete();
            }
        }
    }

    private Optional<URL> getRemoteConfigUrl(int skipMirrors) {
        // Each mirror is asked for a JSON document with a "servers" object. The first server value
        // ending in ".json", in the key order org.json returns, becomes the manifest URL. A mirror
        // that throws, returns nothing, or lacks "servers" is skipped.
        for (URL url : BootstrapConstants.getMirrorList()) {
            JSONObject jsonObject;
            try {
                jsonObject = URLUtils.getJSONFromURL(url, false).orElse(null);
            } catch (Exception e) {
                Log.println("Mirror " + url + " is not valid.");
                continue;
            }

            if (jsonObject == null || !jsonObject.has("servers")) {
                Log.println("Mirror " + url + " is not valid.");
                continue;
            }

            JSONObject servers = jsonObject.getJSONObject("servers");
            for (String key : servers.keySet()) {
                Log.println("Checking mirror: " + key);
                String server = servers.getString(key);
                if (server.endsWith(".json")) {
                    Log.println("Using mirror: " + server);
                    return Optional.of(URLUtils.constantURL(server));
                }
            }
        }

        Log.println("No valid mirror found.");
        return Optional.empty();
    }

    private boolean readData(URL mirrorUrl) {
        // A mirror URL refreshes the cache from the network; a null URL means offline mode, where
        // only the cache is used.
        return mirrorUrl != null ? saveLocalCache(mirrorUrl) : readLocalCache();
    }

    private boolean saveLocalCache(URL url) {
        Optional<JSONObject> optional = URLUtils.getJSONFromURL(url);
        if (!optional.isPresent()) {
            Log.println("Updater failed to read remote data. Please restart the launcher.");
            return false;
        }

        JSONObject jsonObject = optional.get();
        if (!jsonObject.has("timestamp")) {
            // A timestamp in seconds is added when the manifest has none, so readLocalCache can
            // later check the age of the cached copy.
            jsonObject.put("timestamp", new Date().getTime() / 1000L);
        }

        // DATA is assigned before the write, so it is already set even when saving the cache fails
        // and this method returns false.
        DATA = jsonObject;
        // The JSON is MIME-Base64 encoded and then passed through StringUtils.reverseBytes;
        // readLocalCache applies reverseBytes again before decoding, so the two methods must stay
        // symmetric.
        byte[] encoded = Base64.getMimeEncoder().encode(StringUtils.getBytes(DATA.toString()));

        try {
            Log.println("Saving local cache...");
            Utils.createRawFile(launcherData);
            Files.write(launcherData.toPath(), StringUtils.reverseBytes(encoded));
            return true;
        } catch (Exception e) {
            Log.println("Local error 1");
            AlertUtils.displayException("Fatal error", e);
            e.printStackTrace();
            launcherData.delete();
            return false;
        }

    }

    private boolean readLocalCache() {
        if (launcherData.exists() && launcherData.length() > 0L) {
            // 1209600000 ms is 14 days; a cache file last modified longer ago than that is
            // discarded before it is parsed.
            if (new Date().getTime() - launcherData.lastModified() > 1209600000L) {
                Log.println("Local cached data is too old, deleting");
                launcherData.delete();
                return false;
            }

            try {
                // Decoding undoes saveLocalCache in reverse order: reverseBytes first, then the
                // MIME Base64 decode. Bad Base64 raises IllegalArgumentException, which the catch
                // below handles.
                byte[] bytesDecoded = Base64.getMimeDecoder().decode(StringUtils.reverseBytes(Files.readAllBytes(launcherData.toPath())));
                String data = StringUtils.getString(bytesDecoded);
                if (Utils.isJSONValid(data)) {
                    DATA = new JSONObject(data);
                    // the timestamp is stored in seconds
                    if (DATA.has("timestamp") && new Date().getTime() / 1000L - DATA.getLong("timestamp") > 1209600L) {
                        Log.println("Local cached data is too old, deleting...");
                        launcherData.delete();
                        return false;
                    }

                    return true;
                }
                Log.println("Local cached data is not valid, deleting...");
                launcherData.delete();
            } catch (IllegalArgumentException | IOException e) {
                Log.println("Local error 2");
                AlertUtils.displayException("Error", "Local cached data is not valid, deleting...", e);
                e.printStackTrace();
                launcherData.delete();
            }
            return false;
        } else {
            // Reached when the cache file is missing or empty; no file is deleted in this branch.
            Log.println("Server is offline, and local cached data is not valid, deleting...");
            return false;
        }
    }

    private boolean isUpToDate() {
        // Only manifest format 2 with a "version" field is accepted; any other shape stops
        // startup.
        if (!DATA.has("format") || DATA.getInt("format") != 2 || !DATA.has("version")) {
            Log.println("Updater failed to read version manifest. Please restart or update the launcher.");
            AlertUtils.displayError("Error", "Updater failed to read version manifest. Please restart or update the launcher.");
            return false;
        }

        Version remoteVersion = Version.valueOf(DATA.getString("version"));
        // Semantic versions are compared, so a bootstrap equal to or newer than the remote version
        // passes. For example, 1.2.0 against remote 1.3.0 fails and shows the manifest's "update"
        // title and header, opening its url if one is given.
        if (BootstrapConstants.getVersion().lessThan(remoteVersion)) {
            if (DATA.has("update")) {
                JSONObject update = DATA.getJSONObject("update");
                AlertUtils.displayWarning(update.getString("title"), update.getString("header"));
                if (update.has("url")) {
                    OSUtils.openLink(URLUtils.constantURI(update.getString("url")));
                }
                Log.println("Update available, please update the updater");
            } else {
                Log.println("Your updater is probably outdated. We can't tell");
            }

            return false;
        } else {
            Log.println("Updater is up to date");
            return true;
        }
    }

    private boolean checkUpdate() {
        boolean isExecutableUpToDate = false;
        // Each downloadable file must exist and match its raw SHA-1. The first missing or outdated
        // file stops the loop with false. The result is true only if at least one file was checked
        // and all checked files matched; skipped entries do not count.
        if (DATA.has("files")) {
            JSONObject filesObject = DATA.getJSONObject("files");
            for (String key : filesObject.keySet()) {
                JSONObject fileObject = filesObject.getJSONObject(key);

                if (!fileObject.has("downloads")) {
                    Log.println("File " + key + " is not downloadable, skipping");
                    continue;
                }

                JSONObject downloadsObject = fileObject.getJSONObject("downloads");
                JSONObject rawObject = downloadsObject.getJSONObject("raw");
                File localFile = new File(workingDirectory, key);
                // Keys are relative paths under the working directory; a key that resolves outside
                // it, such as "../x.jar", is skipped instead of being checked.
                if (!isInsideDirectory(workingDirectory, localFile)) {
                    Log.println("File " + key + " is outside the working directory, skipping");
                    continue;
                }
                if (!localFile.exists()) {
                    Log.println("File " + key + " is missing");
                    isExecutableUpToDate = false;
                    break;
                } else if (Checksum.equals(localFile, rawObject.getString("sha1"))) {
                    Log.println("File " + key + " is up to date");
                    isExecutableUpToDate = true;
                } else {
                    Log.println("File " + key + " is outdated");
                    isExecutableUpToDate = false;
                    break;
                }
            }
        }

        // JavaFX is handled only on Java 9 and later. The dependency URL list built here is used
        // later by areLocalDependenciesValid and by downloadDependencies.
        if (JavaVersion.get() >= 9 && DATA.has("javafx")) {
            JSONObject javafxObject = DATA.getJSONObject("javafx");
            String jfxUrl = javafxObject.getString("maven");
            String jfxVersion = javafxObject.getString("version");

            // On macOS 10.x, or on 32-bit Windows, the manifest's JavaFX version is replaced by
            // the fixed version 19.0.2.1.
            if ((OSUtils.getOS() == OSUtils.OS.MACOS && RuntimeProperties.OS_VERSION.startsWith("10.")) || (OSUtils.getOS() == OSUtils.OS.WIN && !OSUtils.isWindows64Bit()))
                jfxVersion = "19.0.2.1";

            List<Object> jfxModules = javafxObject.getJSONArray("modules").toList();
            JFXInjection.buildDependencyUrlsList(jfxUrl, jfxVersion, jfxModules);
            boolean areLocalDependenciesValid = JFXInjection.areLocalDependenciesValid();
            Log.println("JFX dependencies are " + (areLocalDependenciesValid ? "valid" : "invalid"));
            // Both the launcher files and the JavaFX modules must be valid for the update to be
            // skipped.
            return isExecutableUpToDate && areLocalDependenciesValid;
        }

        Log.println("Executable is " + (isExecutableUpToDate ? "up to date" : "outdated"));
        return isExecutableUpToDate;
    }

    private void patchFiles() {
        if (!launcherJar.exists()) {
            Log.println("Launcher jar is missing, skipping patching");
            return;
        }

        if (!DATA.has("patches")) {
            Log.println("No patches to apply, skipping patching");
            return;
        }

        JSONObject patchesObject = DATA.getJSONObject("patches");
        String checksum = Checksum.sha1(launcherJar);
        // Patches form a chain keyed by the jar's current SHA-1. For example, hash A selects a
        // patch that produces B, then B's entry is applied, and so on until no entry matches. The
        // loop also stops on a patch whose "algo" is set to a value other than 0.
        while (true) {
            if (!patchesObject.has(checksum)) {
                Log.println("No patches to apply, skipping patching");
                break;
            }
            Log.println("Patching launcher with " + checksum);
            JSONObject patchObject = patchesObject.getJSONObject(checksum);
            if (patchObject.has("algo") && patchObject.getInt("algo") != 0) {
                Log.println("Unsupported patch algorithm, skipping patching");
                break;
            }
            String patchUrl = patchObject.getString("url");
            // Each patch is stored as patch-<sha1>.bin in the launcher directory, and any stale
            // copy with that name is deleted first.
            File patchFile = new File(launcherDirectory, String.format("patch-%s.bin", checksum));
            if (patchFile.exists()) {
                patchFile.delete();
            }

            Downloader.Controller controller = new Downloader.Controller();
            // The download runs on another thread, and this thread blocks on the controller's
            // latch until the downloader signals completion.
            Thread thread = new Thread(new Downloader(userInterface.getController(), URLUtils.constantURL(patchUrl), patchFile, controller));
            thread.start();
            try {
                controller.hasDownloadedLatch.await();
            } catch (InterruptedException e) {
                AlertUtils.displayException("Error", "Failed to patch launcher", e);
                e.printStackTrace();
            }
            patchLauncher(launcherJar, patchFile);
            // Removing the applied entry from the in-memory manifest keeps the loop from applying
            // the same entry again if patching leaves the hash unchanged.
            patchesObject.remove(checksum);
            checksum = Checksum.sha1(launcherJar);
            Log.println("Launcher patched, new checksum is '" + checksum + "'");
        }
    }

    private boolean updateFiles() {
        userInterface.getController().setProgressStatus("Updating launcher files...");
        JSONObject filesObject = DATA.getJSONObject("files");
        for (String key : filesObject.keySet()) {
            JSONObject fileObject = filesObject.getJSONObject(key);
            if (!fileObject.has("downloads")) {
                Log.println("File " + key + " is not downloadable, skipping");
                continue;

            }

            JSONObject downloadsObject = fileObject.getJSONObject("downloads");
            JSONObject rawObject = downloadsObject.getJSONObject("raw");
            // An "lzma" entry means the file is fetched compressed and unpacked with an XZ decoder
            // into the final path.
            boolean isCompressed = downloadsObject.has("lzma");
            JSONObject lzmaObject = isCompressed ? downloadsObject.getJSONObject("lzma") : null;
            File localFile = new File(workingDirectory, key);
            // The compressed target, key plus ".xz" in the launcher directory, is checked as well
            // as the final path, so neither write can leave the working directory.
            if (!isInsideDirectory(workingDirectory, localFile)
                    || (isCompressed && !isInsideDirectory(workingDirectory, new File(launcherDirectory, key + ".xz")))) {
                Log.println("File " + key + " is outside the working directory, skipping");
                continue;
            }
            if (Checksum.equals(localFile, rawObject.getString("sha1"))) {
                Log.println("File " + key + " is up to date");

            } else {
                String remoteUrl = isCompressed ? lzmaObject.getString("url") : rawObject.getString("url");
                File targetFile = isCompressed ? new File(launcherDirectory, key + ".xz") : localFile;
                // Unlike the patch download, Downloader is run synchronously here on the calling
                // thread.
                new Downloader(userInterface.getController(), URLUtils.constantURL(remoteUrl), targetFile).run();
                // The downloaded file is checked against the hash matching its form: the lzma
                // SHA-1 for the compressed copy, the raw SHA-1 otherwise.
                if (Checksum.equals(targetFile, isCompressed ? lzmaObject.getString("sha1") : rawObject.getString("sha1"))) {
                    if (isCompressed) {
                        unpackFile(targetFile, localFile);
                    }

                    userInterface.getController().setProgressStatus("Comparing hashes...");
                    // The final file's raw SHA-1 is checked in both cases, which also catches
                    // unpacking that produced wrong output.
                    if (!Checksum.equals(localFile, rawObject.getString("sha1"))) {
                        Log.println("Provided hash for decompressed jar INVALID");
                        AlertUtils.displayError("Critical Error", "Decompressed files are invalid");
                        targetFile.delete();
                        return false;
                    }

                    Log.println("Provided hash for decompressed jar is VALID");
                } else {
                    Log.println("Provided hash for " + key + " is INVALID");
                    return false;
                }
            }
        }

        return true;
    }

    private static boolean isInsideDirectory(File base, File file) {
        // Both paths are made absolute and normalised before comparing, so "a/../../b" is
        // resolved. The base itself counts as outside, so a key of "" or "." is rejected.
        Path basePath = base.toPath().toAbsolutePath().normalize();
        Path filePath = file.toPath().toAbsolutePath().normalize();
        return filePath.startsWith(basePath) && !filePath.equals(basePath);
    }

    private boolean downloadDependencies() {
        // On Java 8 and earlier nothing is downloaded, and the method returns true in every case.
        if (JavaVersion.get() >= 9) {
            JFXInjection.setController(userInterface.getController());
            userInterface.getController().setProgressStatus("Downloading dependencies...");
            JFXInjection.getLocalDependencies();
            Log.println("Downloading dependencies... DONE");
        }

        return true;
    }

    private boolean unpackFile(File packedFile, File output) {
        Log.println("Unpacking files.. ");
        userInterface.getController().setProgressStatus("Unpacking downloaded file...");

        // The XZ stream is decoded into the output file. If that fails, both the packed file and
        // the partial output are deleted and false is returned; on success only the packed file is
        // removed.
        try (FileOutputStream out = new FileOutputStream(output);
             XZInputStream xzIn = new XZInputStream(Files.newInputStream(packedFile.toPath()))) {
            IOUtils.copy(xzIn, out);
        } catch (IOException e) {
            AlertUtils.displayException("Fatal error", "Updater failed to unpack launcher files", e);
            Log.println("Updater failed to unpack '" + packedFile.getName() + "' to '" + output.getName() + "'\n" + StringUtils.getStackTrace(e));
            packedFile.delete();
            output.delete();
            return false;
        }

        packedFile.delete();
        Log.println("Successfully unpacked file '" + packedFile.getName() + "' to '" + output.getName() + "'");
        return true;
    }

    private void patchLauncher(File file, File patch) {
        // Temporary name: the jar name plus four random alphanumeric chars plus ".tmp", in the
        // jar's own directory.
        File tempLauncher = new File(file.getParentFile(), file.getName() + RandomString.getAlphaNumericString(4) + ".tmp");

        userInterface.getController().setProgressStatus("Patching launcher...");
        try {
            Utils.deleteFile(tempLauncher.toPath());
            // The original is copied to the temporary file and then deleted, so the patcher can
            // read the old bytes and write the new jar to the original path.
            Files.copy(file.toPath(), tempLauncher.toPath());
            Utils.deleteFile(file.toPath());
        } catch (IOException e) {
            userInterface.getController().setProgressStatus("Updater failed to patch the launcher");
            Log.error("Failed to copy launcher", e);
            AlertUtils.displayException("Fatal error", "Updater failed to copy launcher", e);
            return;
        }
        Log.println("Patching launcher... ");

        try {
            // Patcher reads the patch and the old copy and writes the result to the original path.
            Patcher patcher = new Patcher(patch, tempLauncher, file);
            patcher.patch();

        } catch (Exception e) {
            userInterface.getController().setProgressStatus("Updater failed to patch the launcher");
            Log.error("Failed to patch launcher", e);
            // On failure the original path has already been deleted; the temporary copy and the
            // patch are removed only when the JVM exits.
            tempLauncher.deleteOnExit();
            patch.deleteOnExit();
            return;
        }

        userInterface.getController().setProgressStatus("Successfully patched launcher");
        Log.println("Successfully patched launcher");
        tempLauncher.deleteOnExit();
        patch.deleteOnExit();
    }

    private void startLauncher() throws FatalBootstrapError {
        if (!launcherJar.exists()) {
            throw new FatalBootstrapError("Unable to start: Launcher JAR does not exist");
        }

        // Access patching and the JavaFX setup run before the launcher class is loaded, so classes
        // the launcher links against can be resolved.
        AccessPatcher.patch();
        JFXInjection.ensureJavafxSupport();

        try {
            // A new class loader over the jar is created on every call, with the system class
            // loader as parent.
            Class<?> launcher = createLauncherClassLoader().loadClass("net.minecraft.launcher.Launcher");

            Constructor<?> c = launcher.getConstructor(File.class, Proxy.class, PasswordAuthentication.class, String[].class, Integer.class, boolean.class);

            Version version = BootstrapConstants.getVersion();
            // The version integer concatenates the digits of the three version parts. For example,
            // 2.1.3 becomes "213" and then 213, while 1.10.0 becomes 1100.
            c.newInstance(workingDirectory, Proxy.NO_PROXY, null, remainderArgs, Integer.valueOf(String.format("%d%d%d", version.getMajorVersion(), version.getMinorVersion(), version.getPatchVersion())), false);
            // The bootstrap window is hidden only after the launcher's constructor returns.
            userInterface.hideFrame();
        } catch (InvocationTargetException e) {
            AlertUtils.displayRawException("Fatal error", StringUtils.getStackTrace(e));
            System.exit(1);
        } catch (NoClassDefFoundError | Exception e) {
            throw new FatalBootstrapError("Unable to start: " + e);
        }

    }

    @Contract(" -> new")
    @NotNull
    private URLClassLoader createLauncherClassLoader() throws MalformedURLException {
        return new URLClassLoader(new URL[]{launcherJar.toURI().toURL()});
    }

    private void extractVMOptions(@NotNull File targetFile) {
        // Copies the bundled /sklauncher.vmoptions resource to the target path; an I/O error only
        // shows a dialog.
        try (InputStream input = Bootstrap.class.getResourceAsStream("/sklauncher.vmoptions");
             OutputStream output = Files.newOutputStream(targetFile.toPath())) {
            IOUtils.copy(input, output);
        } catch (IOException e) {
            AlertUtils.displayException("Fatal error", "Updater failed to extract VM options", e);
        }
    }

    @Contract(" -> new")
    @NotNull
    private IUserInterface selectUserInterface() {
        // Swing is the only interface created; the constructor calls initializeFrame on it before
        // logging starts.
        return new SwingUserInterface();
    }

    public File getWorkingDirectory() {
        return workingDirectory;
    }

    public File getLauncherDirectory() {
        return launcherDirectory;
    }

    public File getLibrariesDirectory() {
        return librariesDirectory;
    }

    public IUserInterface getUserInterface() {
        return userInterface;
    }
}
