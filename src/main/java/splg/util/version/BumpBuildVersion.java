/*
 * Reads the major.minor.build version through Version, overwrites the version.txt resource file
 * with the build number raised by one, and prints the result.
 */
package splg.util.version;

import java.io.File;
import java.io.PrintWriter;
import java.net.URLDecoder;

public class BumpBuildVersion {
    public static void main(String... args) throws Exception {
        int major = Version.getMajor();
        int minor = Version.getMinor();
        int build = Version.getBuild();
        // A major of 0 means Version could not read the resource, so nothing is written.
        if (major == 0) {
            throw new RuntimeException("Cannot read version");
        }
        String path = Version.class.getResource("/version.txt").getFile();

        File file = new File(URLDecoder.decode(path, "UTF-8"));
        try (PrintWriter out = new PrintWriter(file)) {
            out.format("%d.%d.%d%n", major, minor, ++build);
        }
        System.out.format("Bumped build version to %d.%d.%d%n", major, minor, build);
    }
}
