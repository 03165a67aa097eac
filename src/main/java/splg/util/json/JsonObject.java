/*
 * Holds a JSON object as a name-to-value map, offers typed getters that fall back to a default
 * only when a name is absent, and prints itself back as JSON text.
 */
package splg.util.json;

import java.util.LinkedHashMap;
import java.util.Map;

public class JsonObject extends JsonValue {

	/**
	 * LinkedHashMap keeps insertion order, so toString emits entries in the order they were added.
	 */
	public Map<String, JsonValue> entries = new LinkedHashMap<>();

	@Override
	public boolean isObject() {
		return true;
	}
	
	public String getString(String name, String def) {
		if (!entries.containsKey(name)) {
			return def;
		} else {
			return entries.get(name).asString().value;
		}
	}
	
	public String getString(String name) {
		if (!entries.containsKey(name)) {
			return "";
		} else {
			return entries.get(name).asString().value;
		}
	}

	public double getNumber(String name, double def) {
		if (!entries.containsKey(name)) {
			return def;
		} else {
			return entries.get(name).asNumber().value;
		}
	}

	public int getInt(String name, int def) {
		if (!entries.containsKey(name)) {
			return def;
		} else {
			// The cast truncates toward zero, e.g. 2.9 gives 2 and -2.9 gives -2.
			return (int)entries.get(name).asNumber().value;
		}
	}

	public boolean getBoolean(String name, boolean def) {
		if (!entries.containsKey(name)) {
			return def;
		} else {
			// A present value gives false unless its isTrue answers true.
			if (entries.get(name).isTrue()) {
				return true;
			} else {
				return false;
			}
		}
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder("{");
		if (!entries.isEmpty()) {
			for (String key : entries.keySet()) {
				// Keys escape backslash and quote; values print through their own toString.
				b.append("\"" + key.replace("\\", "\\\\").replace("\"", "\\\"") + "\": ");
				b.append(entries.get(key));
				b.append(", ");
			}
			// Drops the trailing ", " after the last entry; an empty map prints {}.
			b.setLength(b.length() - 2);
		}
		b.append("}");
		return b.toString();
	}
	
}
