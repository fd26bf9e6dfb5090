/*
 * Drives Bootstrap.main against UpdateServer and checks three things: the launcher's lines in the
 * log, the files left in the game folder, and the paths the server recorded. Before each test,
 * @BeforeEach republishes launcher label 1 with no patch and resets the mirror property. A test
 * then edits the live manifest, the mirror or the game folder before running. The server, the temp
 * folder and the system properties are static and shared, so a change that publish does not undo
 * carries over to later tests.
 */
package pl.dorrania.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import pl.dorrania.bootstrap.utils.Checksum;
import pl.dorrania.bootstrap.utils.StringUtils;
import stub.UpdateServer;

/**
 * Runs the bootstrap in-process, through main, against the stand-in update server on loopback.
 * It needs a display (Xvfb). The first run that starts the launcher must be the one that checks
 * the JavaFX injection: once injected, JavaFX stays on this JVM's class path.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BootstrapTest
{
    /**
     * The console stream as it was before any run; run and the help test put System.out back to it
     * afterwards.
     */
    private static final PrintStream CONSOLE = System.out;
    private static UpdateServer server;

    @TempDir
    static Path temp;

    @BeforeAll
    static void startServer() throws Exception
    {
        // Port 0 lets the system pick a free port, and url() reports the port actually bound.
        server = new UpdateServer(new File("target/test-stub"), new File("target/maven"), 0);
        // The default SSL context reads these properties when first built, so they are set before
        // any HTTPS connection and make this JVM trust the server's self-signed certificate.
        System.setProperty("javax.net.ssl.trustStore", "target/test-stub/keystore.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", UpdateServer.PASSWORD);
    }

    @BeforeEach
    void publish() throws Exception
    {
        // This rewrites launcher.jar, its .xz copy and the manifest, but launcher.bps only when a
        // previous jar is given.
        server.publish("1", null, BootstrapConstants.getVersionName());
        // Drops the previous test's requests, so each test sees only its own.
        server.requests.clear();
        // Bootstrap takes its mirror list address from this property, and tests that point it
        // elsewhere are reset here.
        System.setProperty("bootstrap.mirror", server.url("servers.json"));
    }

    /** Runs the bootstrap in the game folder until the launcher has started and the splash is hidden; gives the log. */
    private static String run(File game, String... args) throws Exception
    {
        // --workDir goes first so that each run targets its own game folder: run(game, "--",
        // "one") passes [--workDir, game, --, one].
        String[] all = new String[args.length + 2];
        all[0] = "--workDir";
        all[1] = game.getPath();
        System.arraycopy(args, 0, all, 2, args.length);
        try
        {
            // main can return before the launcher has written its lines, so the log is polled up
            // to 300 times, 100 ms apart, about 30 seconds in all.
            Bootstrap.main(all);
            File log = new File(game, "sklauncher/sklauncher_logs.txt");
            for (int i = 0; i < 300; i++, Thread.sleep(100))
            {
                String text = new String(Files.readAllBytes(log.toPath()));
                // (?s) lets .* span lines. The JavaFX line, loaded or not, comes last from the
                // launcher, and the hidden frame shows the bootstrap's window is gone.
                if (text.matches("(?s).*Stand-in launcher (loaded|found no).*")
                        && !((SwingUserInterface) Bootstrap.getCurrentInstance().getUserInterface()).getFrame().isVisible())
                    return text;
            }
            throw new AssertionError("The launcher did not start in " + game);
        } finally
        {
            System.setOut(CONSOLE);
        }
    }

    private static boolean requested(String prefix)
    {
        // True when any recorded path starts with the prefix: "/files/" matches
        // "/files/launcher.jar.xz".
        return server.requests.stream().anyMatch(path -> path.startsWith(prefix));
    }

    @Test
    void helpOrAWorkDirWithoutFolderPrintsTheOptions()
    {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        System.setOut(new PrintStream(output, true));
        try
        {
            Bootstrap.main(new String[]{"--help"});
            // --workDir with no value must print the options too, rather than start a run.
            Bootstrap.main(new String[]{"--workDir"});
        } finally
        {
            System.setOut(CONSOLE);
        }
        // Each of the two calls prints the options once, hence two matches of each.
        assertEquals(2, StringUtils.countMatches(output.toString(), "--workDir <File>"));
        assertEquals(2, StringUtils.countMatches(output.toString(), "--force"));
    }

    @Test
    @Order(1)
    void firstRunInstallsTheLauncherWithJavaFXAndStartsIt() throws Exception
    {
        File game = temp.resolve("install").toFile();
        // Arguments after -- reach the launcher unchanged, as [one, two].
        String log = run(game, "--", "one", "two");

        assertTrue(log.contains("Stand-in launcher 1 in " + game));
        assertTrue(log.contains("Stand-in launcher arguments [one, two], bootstrap version 328"));
        // Only the injected javafx-base jar can supply this class to the launcher.
        assertTrue(log.contains("Stand-in launcher loaded javafx.beans.property.SimpleStringProperty"));
        // The installed jar must hash to the manifest's raw sha1 even though it came from the .xz
        // copy, which checks decompression end to end.
        String sha1 = server.manifest.getJSONObject("files").getJSONObject(UpdateServer.LAUNCHER_JAR)
                .getJSONObject("downloads").getJSONObject("raw").getString("sha1");
        assertEquals(sha1, Checksum.sha1(new File(game, UpdateServer.LAUNCHER_JAR)));
        // With both downloads offered, the .xz one is fetched and the raw jar is not.
        assertTrue(server.requests.contains("/files/launcher.jar.xz"));
        assertFalse(server.requests.contains("/files/launcher.jar"));
        // Exactly one Linux javafx-base jar of the manifest's version is stored, matching the
        // single module the manifest lists.
        assertEquals(1, new File(game, "sklauncher/javafx").list((dir, name) -> name.startsWith("javafx-base-21.0.12-linux")).length);
        assertTrue(new File(game, "sklauncher/sklauncher_data.bin").length() > 0);
        // The bootstrap sets this property on the JVM it runs in, which is this test's JVM.
        assertEquals("true", System.getProperty("java.net.preferIPv4Stack"));
    }

    @Test
    void secondRunDownloadsNothingAndForceOnAnEmptyFolderFetchesJavaFX() throws Exception
    {
        File game = temp.resolve("again").toFile();
        // The first run installs everything; clearing the log leaves only the next two runs to be
        // checked.
        run(game);
        server.requests.clear();
        run(game);
        run(game, "--force");
        // Neither a plain rerun nor --force on an installed folder fetches the launcher or JavaFX
        // again.
        assertFalse(requested("/files/") || requested("/maven/"));

        File empty = temp.resolve("force").toFile();
        run(empty, "--force");
        // In a fresh folder, --force still leaves exactly one file in the javafx folder: the one
        // module listed.
        assertEquals(1, new File(empty, "sklauncher/javafx").list().length);
    }

    @Test
    void patchesThePreviousLauncherOrDownloadsItWhenThePatchCantBeHad() throws Exception
    {
        File game = temp.resolve("patch").toFile();
        // previous.jar copies the published label-1 jar before publish overwrites launcher.jar
        // with label 2.
        File previous = temp.resolve("previous.jar").toFile();
        Files.createDirectories(game.toPath());
        Files.copy(new File("target/test-stub/launcher.jar").toPath(), previous.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // With this jar installed, its sha1 matches the key under "patches", so the bootstrap can
        // patch instead of downloading.
        Files.copy(previous.toPath(), new File(game, UpdateServer.LAUNCHER_JAR).toPath());
        // Publishing label 2 from the previous jar writes launcher.bps and lists it under that
        // jar's sha1.
        server.publish("2", previous, BootstrapConstants.getVersionName());

        String log = run(game);
        assertTrue(log.contains("Stand-in launcher 2 in " + game));
        assertTrue(server.requests.contains("/files/launcher.bps"));
        // Neither the jar nor its .xz copy is fetched, since both paths start with
        // /files/launcher.jar.
        assertFalse(requested("/files/launcher.jar"));

        // a patch that can't be had: the whole jar is downloaded instead
        File missing = temp.resolve("patch-missing").toFile();
        Files.createDirectories(missing.toPath());
        Files.copy(previous.toPath(), new File(missing, UpdateServer.LAUNCHER_JAR).toPath());
        // With the file gone the server answers 404 for the patch. The next setup passes no
        // previous jar, so the patch is not written again.
        Files.delete(new File("target/test-stub/launcher.bps").toPath());
        // The timeout bounds the fallback. The result must still be label 2, now from a full
        // download.
        assertTrue(assertTimeoutPreemptively(Duration.ofSeconds(60), () -> run(missing)).contains("Stand-in launcher 2 in " + missing));
    }

    @Test
    void usesTheLocalCacheWhenNoMirrorNamesAServer() throws Exception
    {
        File game = temp.resolve("cache").toFile();
        // A first run installs the launcher that the later runs must start without reaching the
        // server.
        run(game);

        // Nothing is expected to listen on port 1, so the mirror list can't be read, yet the
        // installed launcher must still start.
        System.setProperty("bootstrap.mirror", "https://localhost:1/servers.json");
        assertTrue(run(game, "--", "offline").contains("Stand-in launcher arguments [offline]"));

        System.setProperty("bootstrap.mirror", server.url("servers.json"));
        // The mirror list now names a manifest.txt address instead of the manifest.json one.
        server.servers = new JSONObject().put("servers", new JSONObject().put("stand-in", server.url("manifest.txt")));
        server.requests.clear();
        // "no json" is a single argument containing a space, so the launcher prints [no json].
        String log = run(game, "--", "no json");
        assertTrue(log.contains("No valid mirror found."));
        assertTrue(log.contains("Stand-in launcher arguments [no json]"));
        // Every request is recorded, 404s included, so this shows the bootstrap never fetched the
        // manifest.txt address at all.
        assertFalse(requested("/manifest"));
    }

    @Test
    void skipsAKeyOutsideTheGameFolderAndKeepsARawDownload() throws Exception
    {
        // server.manifest is the object the server serves, so these edits change its next
        // responses.
        JSONObject files = server.manifest.getJSONObject("files");
        JSONObject downloads = files.getJSONObject(UpdateServer.LAUNCHER_JAR).getJSONObject("downloads");
        // Without lzma only the raw download remains, so the jar must come from
        // /files/launcher.jar.
        downloads.remove("lzma");
        // A key that climbs out of the game folder reuses the same downloads; with the game at
        // rules/game, it would land at rules/outside.jar, checked below.
        files.put("../outside.jar", new JSONObject().put("downloads", downloads));

        File game = temp.resolve("rules/game").toFile();
        assertTrue(run(game).contains("Stand-in launcher 1 in " + game));
        assertTrue(server.requests.contains("/files/launcher.jar"));
        assertFalse(temp.resolve("rules/outside.jar").toFile().exists());
    }

    @Test
    void stopsWithoutStartingALauncherWhoseDownloadHasTheWrongHash() throws Exception
    {
        JSONObject downloads = server.manifest.getJSONObject("files").getJSONObject(UpdateServer.LAUNCHER_JAR).getJSONObject("downloads");
        // With lzma removed the raw jar is the only download, so its sha1 is the one checked.
        downloads.remove("lzma");
        downloads.getJSONObject("raw").put("sha1", "0000000000000000000000000000000000000000");

        // in its own JVM, as the failure ends in System.exit
        File game = temp.resolve("wrong-hash").toFile();
        // The child gets this JVM's class path, and the mirror and trust store as system
        // properties on its command line.
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "-Dbootstrap.mirror=" + server.url("servers.json"),
                "-Djavax.net.ssl.trustStore=target/test-stub/keystore.p12", "-Djavax.net.ssl.trustStorePassword=" + UpdateServer.PASSWORD,
                Bootstrap.class.getName(), "--workDir", game.getPath())
                .redirectErrorStream(true).redirectOutput(temp.resolve("wrong-hash.txt").toFile()).start();
        try
        {
            // waitFor gives false if the child still runs after 60 seconds. Exit code 1 and the
            // absent jar show the bootstrap stopped before installing.
            assertTrue(process.waitFor(60, TimeUnit.SECONDS));
            assertEquals(1, process.exitValue());
            assertFalse(new File(game, UpdateServer.LAUNCHER_JAR).exists());
        } finally
        {
            // Kills the child in every case, including after a timeout; once it has exited this
            // has no effect.
            process.destroyForcibly();
        }
    }

    @Test
    void appliesTheVmOptionsAndRemovesLegacyFiles() throws Exception
    {
        File game = temp.resolve("legacy").toFile();
        File launcherFolder = new File(game, "sklauncher");
        Files.createDirectories(launcherFolder.toPath());
        // The line splits at its first = only, so the property bootstrap.test.option gets the
        // value 4=2, asserted below.
        Files.write(new File(launcherFolder, "sklauncher.vmoptions").toPath(), "bootstrap.test.option=4=2\n".getBytes());
        File[] legacy = {new File(game, "sklauncher.jar"), new File(game, "old.tmp"),
                new File(launcherFolder, "launcher.jar"), new File(launcherFolder, "patch-123.bin")};
        for (File file : legacy)
            assertTrue(file.createNewFile());

        run(game);
        assertEquals("4=2", System.getProperty("bootstrap.test.option"));
        for (File file : legacy)
            assertFalse(file.exists(), file.getName());
    }
}
