/*
 * Maps each entry name in a folder to a Base64-encoded SHA-1 digest of its contents, with getHash
 * reading each file in 1 KB chunks.
 */
package splg.util.version;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

public class DefinitionHashes {
    public static Map<String, String> get(File folder) {
        // TreeMap keeps names sorted, and a path that is not a directory yields an empty map.
        Map<String, String> map = new TreeMap<String, String>();
        if (folder.isDirectory()) {
            for (File file : folder.listFiles()) {
                map.put(file.getName(), getHash(file));
            }
        }
        return map;
    }

    private static String getHash(File file) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] data = new byte[1024];
            try (InputStream fis = new BufferedInputStream(new FileInputStream(file))) {
                for(int read = fis.read(data); read != -1; read = fis.read(data)) {
                    md.update(data, 0, read);
                }
            }
            byte[] hashBytes = md.digest();
            return Base64.getEncoder().encodeToString(hashBytes);
        } catch (Exception e) {
            return "---";
        }
    }
}
