/*
 * Builds a File by nesting each path segment in order under the root; no segments returns the
 * root.
 */
package splg.util;

import java.io.File;

public class FilePath {
	
	public static File get(File root, String... path) {
		File f = root;
		for (int i = 0; i < path.length; i++) {
			f = new File(f, path[i]);
		}
		return f;
	}

	public static File get(String root, String... path) {
		return get(new File(root), path);
	}

}
