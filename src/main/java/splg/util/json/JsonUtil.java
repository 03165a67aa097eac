/*
 * Builds single JSON "key": value fragments as text, escaping keys and string values.
 */
package splg.util.json;

public class JsonUtil {

	public static String kv(String key, boolean value) {
		return "\"" + escape(key) + "\": " + value + "";
	}

	public static String kv(String key, int value) {
		return "\"" + escape(key) + "\": " + value + "";
	}

	public static String kv(String key, String value) {
		// A null string value prints as unquoted JSON null.
		if (value == null) {
			return "\"" + escape(key) + "\": null";
		}
		return "\"" + escape(key) + "\": \"" + escape(value) + "\"";
	}
	
	public static String escape(String in) {
		// Backslashes are escaped first so that later escapes are not doubled; other control
		// characters are left as they are.
		return in
				.replace("\\", "\\\\")
				.replace("\"", "\\\"")
				.replace("\r", "\\r")
				.replace("\n", "\\n");
	}
	
}
