/*
 * Reads the first line of the version.txt classpath resource as the version string and splits it
 * on dots into numeric major, minor and build parts; a missing or unreadable resource yields ---,
 * which every part reports as 0.
 */
package splg.util.version;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Pattern;

public class Version {
    public static void main(String[] args) {
        System.out.println(get());
    }

    public static String get() {
        try {
            InputStream is = Version.class.getResourceAsStream("/version.txt");
            if (is == null) {
                return "---";
            }

            BufferedReader in = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String result = in.readLine();
            if (result != null) {
                return result;
            }
        } catch (Exception e) {
        }
        return "---";
    }

    public static int getMajor() {
        return getPart(0);
    }

    public static int getMinor() {
        return getPart(1);
    }

    public static int getBuild() {
        return getPart(2);
    }

    public static int getPart(int x) {
        if (x < 0 || x > 2) {
            throw new IllegalStateException("part must be between 0 and 2");
        }
        String ver = get();
        if (ver.equals("---")) {
            return 0;
        }

        // Quoting the dot keeps split from treating it as a regex wildcard; for 1.4.27, part 2
        // parses to 27.
        String[] parts = ver.split(Pattern.quote("."));
        return Integer.parseInt(parts[x]);
    }
}
