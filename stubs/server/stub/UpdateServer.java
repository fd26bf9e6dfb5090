/*
 * Stand-in for the update server, which can't be had here; not part of the bootstrap, it is built
 * with the tests. Over HTTPS on loopback, with a self-signed certificate for localhost that keytool
 * makes, it serves the mirror list, a release manifest computed from the files that it publishes,
 * the launcher jar (the stand-in launcher of stubs/launcher, compiled here), its .xz copy, a beat
 * patch from a previous launcher jar, and the JavaFX jars of a Maven repository folder.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.CRC32;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.tools.ToolProvider;

import joptsimple.OptionParser;
import joptsimple.OptionSet;
import joptsimple.OptionSpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.XZOutputStream;

import pl.dorrania.bootstrap.BootstrapConstants;
import pl.dorrania.bootstrap.utils.Checksum;

public class UpdateServer
{
    /** The name under which Bootstrap keeps the launcher jar in the game folder. */
    public static final String LAUNCHER_JAR = "sklauncher-fx.jar";
    public static final String PASSWORD = "changeit";
    private static final String LAUNCHER_SOURCE = "stubs/launcher/net/minecraft/launcher/Launcher.java";
    private static final String LAUNCHER_CLASS = "net/minecraft/launcher/Launcher.class";

    public volatile JSONObject servers;
    public volatile JSONObject manifest;
    /** The paths asked for, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private final File folder;
    private final File maven;
    private final HttpsServer server;

    public static void main(String[] args) throws Exception
    {
        OptionParser parser = new OptionParser();
        OptionSpec<Integer> port = parser.accepts("port").withRequiredArg().ofType(Integer.class).defaultsTo(8443);
        OptionSpec<File> folder = parser.accepts("folder", "keystore and published files").withRequiredArg().ofType(File.class).defaultsTo(new File("target/stub"));
        OptionSpec<File> maven = parser.accepts("maven", "Maven repository of the JavaFX jars").withRequiredArg().ofType(File.class).defaultsTo(new File("target/maven"));
        OptionSpec<String> label = parser.accepts("label", "build label of the stand-in launcher").withRequiredArg().defaultsTo("1");
        OptionSpec<File> previous = parser.accepts("previous", "previous launcher jar to patch from").withRequiredArg().ofType(File.class);
        OptionSpec<String> version = parser.accepts("version", "bootstrap version to announce").withRequiredArg().defaultsTo(BootstrapConstants.getVersionName());
        OptionSet options = parser.parse(args);

        UpdateServer server = new UpdateServer(options.valueOf(folder), options.valueOf(maven), options.valueOf(port));
        server.publish(options.valueOf(label), options.valueOf(previous), options.valueOf(version));
        System.out.println("Serving " + server.url("servers.json") + " until stopped");
    }

    public UpdateServer(File folder, File maven, int port) throws Exception
    {
        this.folder = folder;
        this.maven = maven;
        Files.createDirectories(folder.toPath());
        File keystore = new File(folder, "keystore.p12");
        if (!keystore.isFile())
        {
            String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
            Process process = new ProcessBuilder(keytool, "-genkeypair", "-keystore", keystore.getPath(), "-storepass", PASSWORD,
                    "-alias", "localhost", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "3650")
                    .inheritIO().start();
            if (process.waitFor() != 0)
                throw new IOException("keytool failed to make " + keystore);
        }

        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(keystore))
        {
            store.load(input, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String path)
    {
        return "https://localhost:" + server.getAddress().getPort() + "/" + path;
    }

    /**
     * Builds the launcher jar with the label, its .xz copy and, from a previous jar, a patch, and
     * publishes a manifest of them that announces the given bootstrap version.
     */
    public void publish(String label, File previous, String version) throws Exception
    {
        File jar = new File(folder, "launcher.jar");
        buildLauncher(jar, label);
        File xz = new File(folder, "launcher.jar.xz");
        try (OutputStream output = new XZOutputStream(new FileOutputStream(xz), new LZMA2Options()))
        {
            Files.copy(jar.toPath(), output);
        }

        JSONObject downloads = new JSONObject()
                .put("raw", new JSONObject().put("url", url("files/launcher.jar")).put("sha1", Checksum.sha1(jar)))
                .put("lzma", new JSONObject().put("url", url("files/launcher.jar.xz")).put("sha1", Checksum.sha1(xz)));
        JSONObject data = new JSONObject()
                .put("format", 2)
                .put("version", version)
                .put("update", new JSONObject().put("title", "Bootstrap " + version).put("header", "Bootstrap " + version + " is out, please update it.").put("url", url("update")))
                .put("files", new JSONObject().put(LAUNCHER_JAR, new JSONObject().put("downloads", downloads)))
                .put("javafx", new JSONObject().put("maven", url("maven/")).put("version", "21.0.12").put("modules", new JSONArray().put("javafx-base")));
        if (previous != null)
        {
            File patch = new File(folder, "launcher.bps");
            Files.write(patch.toPath(), encodePatch(Files.readAllBytes(previous.toPath()), Files.readAllBytes(jar.toPath())));
            data.put("patches", new JSONObject().put(Checksum.sha1(previous), new JSONObject().put("url", url("files/launcher.bps"))));
        }
        manifest = data;
        servers = new JSONObject().put("servers", new JSONObject().put("stand-in", url("manifest.json")));
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        byte[] body = null;
        if (path.equals("/servers.json"))
            body = servers.toString().getBytes(StandardCharsets.UTF_8);
        else if (path.equals("/manifest.json"))
            body = manifest.toString().getBytes(StandardCharsets.UTF_8);
        else if (path.startsWith("/files/"))
            body = read(new File(folder, path.substring(7)));
        else if (path.startsWith("/maven/"))
            body = read(new File(maven, path.substring(7)));

        if (body == null)
        {
            exchange.sendResponseHeaders(404, -1);
        } else
        {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    private static byte[] read(File file) throws IOException
    {
        return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
    }

    /**
     * Compiles the stand-in launcher into a jar whose manifest carries the label; the same label
     * gives the same bytes.
     */
    private static void buildLauncher(File jar, String label) throws IOException
    {
        File classes = new File(jar.getParentFile(), "classes");
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "8", "-d", classes.getPath(), LAUNCHER_SOURCE) != 0)
            throw new IOException("Failed to compile " + LAUNCHER_SOURCE);

        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, label);
        try (JarOutputStream output = new JarOutputStream(new FileOutputStream(jar)))
        {
            output.putNextEntry(entry("META-INF/MANIFEST.MF"));
            manifest.write(output);
            output.putNextEntry(entry(LAUNCHER_CLASS));
            Files.copy(new File(classes, LAUNCHER_CLASS).toPath(), output);
        }
    }

    private static JarEntry entry(String name)
    {
        JarEntry entry = new JarEntry(name);
        entry.setTime(1000000000000L);
        return entry;
    }

    /**
     * A plain beat patch: the runs where the target matches the source at the same offset are read
     * from the source, the rest written from the target.
     */
    static byte[] encodePatch(byte[] source, byte[] target)
    {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        output.write('B');
        output.write('P');
        output.write('S');
        output.write('1');
        writeNumber(output, source.length);
        writeNumber(output, target.length);
        writeNumber(output, 0);
        for (int offset = 0, end; offset < target.length; offset = end)
        {
            boolean matches = matches(source, target, offset);
            end = offset + 1;
            while (end < target.length && matches(source, target, end) == matches)
                end++;
            writeNumber(output, (long) (end - offset - 1) << 2 | (matches ? 0 : 1));
            if (!matches)
                output.write(target, offset, end - offset);
        }
        writeInt(output, crc(source));
        writeInt(output, crc(target));
        writeInt(output, crc(output.toByteArray()));
        return output.toByteArray();
    }

    private static boolean matches(byte[] source, byte[] target, int offset)
    {
        return offset < source.length && source[offset] == target[offset];
    }

    private static void writeNumber(ByteArrayOutputStream output, long number)
    {
        while (true)
        {
            int x = (int) (number & 0x7f);
            number >>= 7;
            if (number == 0)
            {
                output.write(0x80 | x);
                return;
            }
            output.write(x);
            number--;
        }
    }

    private static void writeInt(ByteArrayOutputStream output, long value)
    {
        for (int i = 0; i < 4; i++)
            output.write((int) (value >> (8 * i)));
    }

    private static long crc(byte[] bytes)
    {
        CRC32 crc = new CRC32();
        crc.update(bytes);
        return crc.getValue();
    }
}
