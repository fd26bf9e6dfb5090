/*
 * Holds the bootstrap's fixed version and the URLs the server list is fetched from. The version is
 * parsed as a semantic version once, at class load. The mirror list can be overridden at run time
 * through a system property.
 */
package pl.dorrania.bootstrap;

import com.github.zafarkhaja.semver.Version;

import java.net.URL;

import pl.dorrania.bootstrap.utils.URLUtils;

public class BootstrapConstants
{
    private static final Version version = Version.valueOf("3.2.8+build.1");
    private static final URL[] MIRROR_LIST = {
      URLUtils.constantURL("https://files.launcher.example/servers.json"),
      URLUtils.constantURL("https://bitbucket.org/example-user/launcher-mirror/downloads/servers.json")
    };

    /**
     * The system property bootstrap.mirror, when set, replaces the list with its one URL.
     */
    public static URL[] getMirrorList() {
        String mirror = System.getProperty("bootstrap.mirror");
        if (mirror != null) {
            return new URL[]{URLUtils.constantURL(mirror)};
        }
        // Without the property, every call returns the same shared array.
        return MIRROR_LIST;
    }

    public static Version getVersion() {
        return version;
    }

    public static String getVersionName() {
        return version.toString();
    }
}
