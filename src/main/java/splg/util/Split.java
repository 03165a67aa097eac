/*
 * Parses a bracketed list such as "[a, b]" into trimmed items split on the regular expression sep.
 * Null, blank or "[ ]" input gives an immutable empty list, and missing brackets throw
 * IllegalArgumentException.
 */
package splg.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Split {
	
	public static List<String> list(String sep, String list) {
		if (list == null) {
			return Collections.emptyList();
		}
		list = list.trim();
		if (list.equals("")) {
			return Collections.emptyList();
		}
		if (!list.startsWith("[")) {
			throw new IllegalArgumentException("List must start with [");
		}
		if (!list.endsWith("]")) {
			throw new IllegalArgumentException("List must end with ]");
		}
		list = list.substring(1, list.length() - 1);
		if (list.isBlank()) {
			return Collections.emptyList();
		}
		List<String> split = new ArrayList<>();
		String[] items = list.split(sep);
		for (String item : items) {
			split.add(item.trim());
		}
		return split;
	}

}
